/*
 * Drives the app on an emulated keypad phone against a replacement score server, through the menu
 * tabs: news lists, settings and unsubscribing, a form whose combo choices go into a request,
 * leaving for an outside page, and the banner and teaser rows. Class setup picks the keypad device
 * and a default team once. Each test calls start, which rewrites the server's layout row before
 * the MIDlet starts, and end stops the emulator and clears the server's clients and connections so
 * no test inherits another's state. The source and count helpers read the current list of the
 * running engine.
 */
package tallevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;


/** J9, J10, J11, J14 and J15 on a keypad phone, against the score server replacement. */
public class MenuTabsTest {
    /**
     * A copy of the server's layout row taken once when the class loads, so layout can restore
     * every field before applying a test's overrides; without it one test's changes would carry
     * into the next.
     */
    static final String[] LAYOUT = Emulator.scoresLayout();
    ScoresCanvas engine;

    @BeforeClass
    public static void stubs() throws Exception {
        Emulator.device = "org/microemu/device/default/keypad.xml";
        Emulator.stubs("defaultTeam", "Arsenal");
    }

    /** Starts on the main view with these layout fields (index in the layout row, value, ...). */
    void start(String... layout) {
        // The layout row is written before the MIDlet starts, so the answers it gets at start
        // already carry these values.
        layout(layout);
        engine = Emulator.startOnMainView();
    }

    /**
     * Restores the default row, then applies the arguments as index and value pairs; for example
     * layout("10", "3") sets field 10 to "3" and leaves every other field at its default. An odd
     * number of arguments throws on layout[i + 1].
     */
    static void layout(String... layout) {
        String[] row = Emulator.scores.rows("layout").get(0);
        // Copies row.length fields, so LAYOUT must be at least as long as the server's row.
        System.arraycopy(LAYOUT, 0, row, 0, row.length);
        for (int i = 0; i < layout.length; i += 2)
            row[Integer.parseInt(layout[i])] = layout[i + 1];
    }

    @After
    public void end() {
        Emulator.end();
        // The next test's phone starts subscribed again.
        Emulator.scores.clients.clear();
        // Open server connections are dropped too, so the next test starts with none.
        Emulator.scores.dropConnections();
    }

    /**
     * Reads the private source field of a row in the current list by reflection; the tests compare
     * it with the record text the row was built from.
     */
    String source(int row) throws Exception {
        return (String) Emulator.field(engine.currentList.getItem(row), "source");
    }

    /**
     * Scans every row of the current list and counts those of the given type; an empty list gives
     * 0.
     */
    int count(int type) {
        int n = 0;
        for (int i = 0; i < engine.currentList.getItemCount(); i++)
            if (engine.currentList.getItem(i).getType() == type)
                n++;
        return n;
    }

    @Test
    public void newsShowsMyTeamAllTeamsAndTheOtherTeamList() throws Exception {
        start();
        // The trailing space in the expected "My Team " title is part of the row's label.
        Emulator.menuView(0, 1);
        assertEquals("My Team ", engine.currentList.getItem(0).getTitle());
        Emulator.fire();
        // My Team's list has two rows of type 102; the all-teams list, one row down, has five.
        assertEquals(2, count(102));
        Emulator.command(engine.backCommand);
        Emulator.key(Canvas.DOWN);
        Emulator.fire();
        assertEquals(5, count(102));
        Emulator.command(engine.backCommand);
        Emulator.key(Canvas.DOWN);
        Emulator.fire();
        assertEquals(1, count(105));
        // The server's answer count is noted before going back and opening the other team list
        // again; an unchanged count shows the second opening made no new request.
        int answered = Emulator.scores.answered;
        Emulator.command(engine.backCommand);
        Emulator.fire();
        assertEquals(1, count(105));
        assertEquals(answered, Emulator.scores.answered);
    }

    @Test
    public void settingsShowTeamStatsAndAccountAndUnsubscribeEndsTheSubscription() throws Exception {
        start();
        Emulator.menuView(2, 0);
        Emulator.fire();
        // The team stats and account views each show their record text in the first row.
        assertEquals("0}Arsenal, Premier League}}0}", source(0));
        Emulator.command(engine.backCommand);
        Emulator.key(Canvas.DOWN);
        Emulator.fire();
        assertEquals("0}Team: Arsenal}}0}0}0}0}0}", source(0));
        // Focuses the Unsubscribe row, of type 14, in the account view; firing it shows the ok box
        // with the confirmation.
        Emulator.focus(engine.currentList, 14, 0);
        assertEquals("Unsubscribe", engine.currentList.getFocusedItem().getTitle());
        Emulator.fire();
        assertSame(engine.okScreen, engine.activeScreen);
        assertEquals("You have unsubscribed from Tallevik.", String.join(" ", (String[]) engine.errorItems[0].getModel()));
        Emulator.command(engine.okCommand);
        assertNull(engine.activeScreen);
        assertEquals(14, engine.currentList.getItem(0).getType());
        // With the subscription ended, the server's next answer asks to activate, which waitFor
        // polls for.
        Emulator.waitFor("the activation question (-6)", () -> engine.activeScreen == engine.confirmScreen);
    }

    @Test
    public void formSendsTheButtonsRequestWithTheCombosChoices() throws Exception {
        start();
        Emulator.menuView(0, 1);
        Emulator.key(Canvas.DOWN);
        Emulator.key(Canvas.DOWN);
        Emulator.fire();
        Emulator.focus(engine.currentList, 105, 0);
        // The combo's choice lives in its TeamEntry model: after two steps right and one back, its
        // score is 2.
        Emulator.key(Canvas.RIGHT);
        Emulator.key(Canvas.RIGHT);
        Emulator.key(Canvas.LEFT);
        assertEquals("team", ((tallevik.db.TeamEntry) engine.currentList.getFocusedItem().getModel()).name);
        assertEquals(2, ((tallevik.db.TeamEntry) engine.currentList.getFocusedItem().getModel()).score);
        // Firing the row of type 115 sends the form; the answer's single row of type 102 names
        // Chelsea, showing the combo choice went into the request.
        Emulator.focus(engine.currentList, 115, 0);
        Emulator.fire();
        assertEquals(1, count(102));
        assertTrue(source(0).contains("}Chelsea}"));
    }

    @Test
    public void kestrelFootballAsksBeforeLeaving() {
        start();
        Emulator.menuView(1, 0);
        // The link is not followed at once: a confirm box comes first, and No closes it and keeps
        // the app running.
        assertSame(engine.confirmScreen, engine.activeScreen);
        Emulator.command(engine.noCommand);
        assertNull(engine.activeScreen);
        assertFalse(Emulator.ended());
        // FIRE on the still focused entry asks again, and Yes hands the football link to the
        // platform and ends the MIDlet.
        Emulator.key(Canvas.FIRE);
        Emulator.command(engine.yesCommand);
        assertEquals("http://server.example/football", Emulator.platformRequests.remove(0));
        assertTrue(Emulator.ended());
    }

    @Test
    public void bannerRowOpensTheSponsorImageWhoseLinkLeavesTheApp() throws Exception {
        start();
        assertTrue(engine.bannerImage != null);
        // Focuses the banner row, of type 26, on the main list.
        Emulator.focus(engine.mainList, 26, 0);
        // Cancel while the image loads drops it: the view stays when it comes.
        Emulator.scores.settings.put("answerDelay", "1000");
        Emulator.key(Canvas.FIRE);
        assertSame(engine.cancelScreen, engine.activeScreen);
        Emulator.command(engine.cancelCommand);
        assertNull(engine.activeScreen);
        // Sleeps past the 1000 ms delay so the late answer arrives; the view staying on mainScreen
        // shows a cancelled load is discarded.
        Thread.sleep(1500);
        // The delay is reset so the next request in this test is answered at once.
        Emulator.scores.settings.put("answerDelay", "0");
        assertSame(engine.mainScreen, engine.currentState);
        // Firing again loads the image and switches to continueScreen, whose focused row of type
        // 40 carries the sponsor link.
        Emulator.fire();
        assertSame(engine.continueScreen, engine.currentState);
        assertEquals(40, engine.currentList.getFocusedItem().getType());
        Emulator.key(Canvas.FIRE);
        Emulator.command(engine.yesCommand);
        assertEquals("http://server.example/sponsor-page", Emulator.platformRequests.remove(0));
        assertTrue(Emulator.ended());
    }

    @Test
    public void teaserShowsTheLinksViewAndAMissingUpgradeTeaserAsksToUpgrade() {
        // Layout field 10 set to "1" makes the start go on to the links view.
        start("10", "1");
        Emulator.waitFor("the links view", () -> engine.currentState == engine.continueScreen);
        assertEquals(40, engine.currentList.getFocusedItem().getType());
        // The emulator is ended here so the second start below runs with the new layout.
        Emulator.end();

        // Teaser 3 has no image: the upgrade mode asks to upgrade before the main view loads its banner.
        layout("10", "3");
        // Emulator.start instead of startOnMainView, since this start stops on the upgrade box
        // before the main view.
        Emulator.start();
        Emulator.waitFor("the upgrade box", () -> TallevikApp.instance.engine != null && TallevikApp.instance.engine.activeScreen == TallevikApp.instance.engine.okScreen);
        // The new MIDlet has its own engine; the old reference belongs to the ended one.
        engine = TallevikApp.instance.engine;
        Emulator.command(engine.okCommand);
        assertEquals("http://server.example/upgrade", Emulator.platformRequests.remove(0));
        assertTrue(Emulator.ended());
    }
}
