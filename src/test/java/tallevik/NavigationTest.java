/*
 * Checks navigation on a keypad phone with no pointer events: switching tabs, the popup menu of
 * the focused row, a menu closed by an arriving answer, scrolling help, cancelling a wait, and the
 * exit question and idle timeout. The engine field is inherited from KeypadPhone, and the tests
 * drive it from the main view only through keys, soft keys and commands. menuActions reads the
 * action stored in each popup entry.
 */
package tallevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import tallevik.db.TeamEntry;
import tallevik.interfaces.Panel;
import tallevik.ui.listitems.ListItem;

/** J3, J4, J12, J17 and J18 on a keypad phone (no pointer events), with its keys and soft keys. */
public class NavigationTest extends KeypadPhone {

    /**
     * Collects one number per popup entry, the score of the TeamEntry held in the entry's private
     * data field and read by reflection; tests compare the array's printed form with the expected
     * actions in order.
     */
    int[] menuActions() throws Exception {
        int[] actions = new int[engine.menuList.getItemCount()];
        for (int i = 0; i < actions.length; i++)
            actions[i] = ((TeamEntry) Emulator.field(engine.menuList.getItem(i), "data")).score;
        return actions;
    }

    @Test
    public void tabsSwitchBetweenTheTeamAndMenuViews() {
        // UP from the main list shows the tab overlay; RIGHT moves to the menu tab's screen with
        // the overlay still shown, and DOWN hides it and hands the keys back to the list.
        Emulator.key(Canvas.UP);
        assertTrue(engine.mainScreen.isOverlayShown());
        Emulator.key(Canvas.RIGHT);
        assertSame(engine.mainListScreen, engine.currentState);
        assertTrue(engine.mainListScreen.isOverlayShown());
        Emulator.key(Canvas.DOWN);
        assertFalse(engine.mainListScreen.isOverlayShown());
        assertEquals("Live!", ((ListItem) engine.mainList.getItem(0)).getSelectedEntry().value);
        assertEquals("Kestrel Football", ((ListItem) engine.mainList.getItem(1)).getSelectedEntry().value);
        assertEquals("Settings", ((ListItem) engine.mainList.getItem(2)).getSelectedEntry().value);
        // RIGHT on the first row changes its selected entry from Live! to News, and LEFT brings
        // Live! back.
        Emulator.key(Canvas.RIGHT);
        assertEquals("News", ((ListItem) engine.mainList.getItem(0)).getSelectedEntry().value);
        Emulator.key(Canvas.LEFT);
        assertEquals("Live!", ((ListItem) engine.mainList.getItem(0)).getSelectedEntry().value);

        // Returning to the team tab needs UP to the overlay first; LEFT then switches back to
        // mainScreen.
        Emulator.key(Canvas.UP);
        Emulator.key(Canvas.LEFT);
        assertSame(engine.mainScreen, engine.currentState);
    }

    @Test
    public void popupMenuOffersTheFocusedRowsCommandsAndRunsTheChosenOne() throws Exception {
        // Two DOWN steps from the tab row focus the row of type 109, whose popup offers eight
        // actions.
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.DOWN);
        assertEquals(109, engine.mainList.getFocusedItem().getType());
        Emulator.command(engine.menuCommand);
        assertSame(engine.menuPopup, engine.activeScreen);
        assertEquals("[55, 50, 47, 48, 49, 29, 46, 15]", java.util.Arrays.toString(menuActions()));
        Emulator.command(engine.backCommand);
        assertNull(engine.activeScreen);

        Emulator.command(engine.menuCommand);
        // Six DOWN steps move from the first entry to the seventh, action 46, which opens the
        // detail screen showing the info rows.
        for (int i = 0; i < 6; i++)
            Emulator.key(Canvas.DOWN);
        Emulator.command(engine.chooseCommand);
        assertNull(engine.activeScreen);
        assertSame(engine.detailScreen, engine.currentState);
        assertSame(engine.infoItems[0], engine.listView.getItem(0));
    }

    @Test
    public void anAnswerUnderTheOpenMenuClosesItAndTheNextMenuRunsOnTheRefreshedRow() throws Exception {
        // An answer arriving while the menu is open closes it; the next menu must act on the row
        // rebuilt from that answer, so action 55 sets message type 3030.
        Emulator.menuView(0, 0);
        Emulator.focus(engine.listView, 114, 0);
        Emulator.command(engine.menuCommand);
        Emulator.waitForAnswer();
        assertNull(engine.activeScreen);
        Emulator.menu(55);
        assertEquals(3030, engine.messageType);
    }

    @Test
    public void helpShowsTheWholeTextAndScrolls() throws Exception {
        // The tab row's menu: Select Live!, Go To Main Menu, Help, Close menu.
        Emulator.command(engine.menuCommand);
        // Two DOWN steps go from Select Live! to Help.
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.DOWN);
        Emulator.command(engine.chooseCommand);
        Panel help = engine.listView.getItem(0);
        assertSame(engine.helpText, ((ListItem) help).getModel());
        // Each DOWN scrolls the help text one step, so two give scroll 2, and UP takes it back to
        // 1.
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.DOWN);
        assertEquals(2, Emulator.field(help, "scroll"));
        Emulator.key(Canvas.UP);
        assertEquals(1, Emulator.field(help, "scroll"));
    }

    @Test
    public void cancelOnTheWaitScreenDropsTheRequest() {
        // A 1500 ms answer delay keeps the wait screen up long enough to press Cancel.
        Emulator.scores.settings.put("answerDelay", "1500");
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.DOWN);
        Emulator.command(engine.menuCommand);
        Emulator.command(engine.chooseCommand);
        assertSame(engine.cancelScreen, engine.activeScreen);
        Emulator.command(engine.cancelCommand);
        assertNull(engine.activeScreen);
        // waitForAnswer lets the delayed answer arrive; staying on mainScreen with no commentary
        // shows it was ignored.
        Emulator.waitForAnswer();
        // The delay is reset so it does not slow the rest of the test.
        Emulator.scores.settings.put("answerDelay", "0");
        assertSame(engine.mainScreen, engine.currentState);
        assertNull(engine.dataStore.commentary);
    }

    @Test
    public void exitAsksFirstAndTenIdleMinutesEndTheApp() throws Exception {
        Emulator.command(engine.exitCommand);
        assertSame(engine.confirmScreen, engine.activeScreen);
        Emulator.command(engine.noCommand);
        assertNull(engine.activeScreen);
        assertFalse(Emulator.ended());
        Emulator.command(engine.exitCommand);
        Emulator.command(engine.yesCommand);
        assertTrue(Emulator.ended());

        // Back on the choice view (the list of -2) asks the same: ServerAnswersTest.
        engine = Emulator.startOnMainView();
        // startTime is private in TallevikApp, so it is set by reflection to ten minutes ago; the
        // app then ends on its own, which waitFor polls for.
        java.lang.reflect.Field startTime = TallevikApp.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        startTime.setLong(TallevikApp.instance, System.currentTimeMillis() - 10 * 60 * 1000);
        Emulator.waitFor("the idle app to end", Emulator::ended);
    }
}
