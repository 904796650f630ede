/*
 * Plays through the score server's answer codes as a keypad user meets them: the team question and
 * the fatal refusal, a version notice, a form request, an error box, a paid item, and an ended
 * subscription whose payment is refused. Class setup picks the keypad device and stubs a server
 * setting. Tests change a server setting just around the step that needs it and restore it at
 * once, and end stops the emulator and clears clients and connections so the next start is
 * subscribed again.
 */
package tallevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** J16: each answer code of the score server, as a user meets it on a keypad phone. */
public class ServerAnswersTest {
    ScoresCanvas engine;

    @BeforeClass
    public static void stubs() throws Exception {
        Emulator.device = "org/microemu/device/default/keypad.xml";
        Emulator.stubs("secondsPerMinute", "3600");
    }

    @After
    public void end() {
        Emulator.end();
        Emulator.scores.clients.clear();
        Emulator.scores.dropConnections();
    }

    /** Starts the MIDlet and waits for its first box or question. */
    void startUntil(String what, boolean question) {
        Emulator.start();
        // Waits until the MIDlet has created its engine and that engine shows the confirm box or
        // the ok box, as asked, then keeps the engine for the test.
        Emulator.waitFor(what, () -> TallevikApp.instance.engine != null
                && TallevikApp.instance.engine.activeScreen == (question ? TallevikApp.instance.engine.confirmScreen : TallevikApp.instance.engine.okScreen));
        engine = TallevikApp.instance.engine;
    }

    /**
     * The text of the box shown: the lines of the first error item's model joined with spaces.
     */
    String boxText() {
        return String.join(" ", (String[]) engine.errorItems[0].getModel());
    }

    @Test
    public void teamChoiceThenTheFatalRefusal() {
        startUntil("the team question (-2)", true);
        assertEquals("Please choose your team.", boxText());
        // Answering No to the team question ends the app.
        Emulator.command(engine.noCommand);
        assertTrue(Emulator.ended());

        startUntil("the team question (-2)", true);
        // Yes opens the six-row team list; Back asks again, and No there returns to the list,
        // where one DOWN chooses Chelsea.
        Emulator.command(engine.yesCommand);
        assertEquals(6, engine.currentList.getItemCount());
        Emulator.command(engine.backCommand);
        assertSame(engine.confirmScreen, engine.activeScreen);
        Emulator.command(engine.noCommand);
        Emulator.key(Canvas.DOWN);
        Emulator.fire();
        assertEquals("Your team is now Chelsea.", boxText());
        Emulator.command(engine.okCommand);
        Emulator.waitFor("the main view", () -> engine.dataStore.mainRecords != null);
        assertSame(engine.mainScreen, engine.currentState);

        // A higher minVersion makes the next poll refuse this version; it is restored once the box
        // is up so later starts are not refused.
        Emulator.scores.settings.put("minVersion", "2.0.0");
        Emulator.waitFor("the refusal (-3)", () -> engine.activeScreen == engine.okScreen);
        Emulator.scores.settings.put("minVersion", "1.0.0");
        assertTrue(boxText().startsWith("This version of Tallevik is no longer supported."));
        Emulator.command(engine.okCommand);
        assertTrue(Emulator.ended());
    }

    @Test
    public void noticeFormErrorBoxAndPremiumRetry() throws Exception {
        Emulator.scores.settings.put("defaultTeam", "Arsenal");
        // A newer latestVersion makes the start show a notice first, and OK then lets the main
        // view load.
        Emulator.scores.settings.put("latestVersion", "1.1.0");
        startUntil("the notice (100)", false);
        Emulator.scores.settings.put("latestVersion", "1.0.0");
        assertTrue(boxText().startsWith("Tallevik 1.1.0 is available."));
        Emulator.command(engine.okCommand);
        assertTrue(engine.dataStore.mainRecords != null);

        // A second competition is added just for this request, so the server asks to choose
        // through a form; it is removed at once so later requests are unaffected.
        String[] cup = {"competition", "2", "Cup"};
        Emulator.scores.rows("competition").add(cup);
        Emulator.menuView(1, 1);
        Emulator.scores.rows("competition").remove(cup);
        assertSame(engine.okScreen, engine.activeScreen);
        assertEquals("Please choose a competition.", boxText());
        Emulator.command(engine.okCommand);
        assertEquals(105, engine.currentList.getItem(0).getType());
        Emulator.focus(engine.currentList, 106, 0);
        // Action 40 on the row of type 106 sends the form, and the answer's first row reads
        // Results.
        Emulator.menu(40);
        assertEquals("Results", Emulator.field(engine.currentList.getItem(0), "source"));

        Emulator.command(engine.backCommand);
        Emulator.command(engine.backCommand);
        Emulator.key(Canvas.UP);
        Emulator.key(Canvas.UP);
        Emulator.key(Canvas.LEFT);
        Emulator.key(Canvas.DOWN);
        Emulator.focus(engine.mainList, 107, 0);
        Emulator.menu(52);
        Emulator.focus(engine.listView, 107, 5);
        // The sixth team row is taken off the server so the team request gets an error box, then
        // put back; after OK the box closes and focus stays on the Fulham row.
        String[] fulham = Emulator.scores.rows("team").remove(5);
        Emulator.menu(47);
        Emulator.scores.rows("team").add(fulham);
        assertSame(engine.okScreen, engine.activeScreen);
        assertEquals("There is no team called Fulham.", boxText());
        Emulator.command(engine.okCommand);
        assertNull(engine.activeScreen);
        assertEquals("Fulham", engine.listView.getFocusedItem().getLabel());

        Emulator.command(engine.backCommand);
        Emulator.menuView(0, 1);
        Emulator.fire();
        Emulator.key(Canvas.UP);
        assertEquals("4", engine.listView.getFocusedItem().getLabel());
        // The fourth news item is paid: action 78 asks first and Yes buys it, and the same action
        // afterwards shows its Exclusive text.
        Emulator.menu(78);
        assertSame(engine.confirmScreen, engine.activeScreen);
        Emulator.command(engine.yesCommand);
        Emulator.waitFor("the answer of 140 EX=1", () -> engine.activeScreen == engine.okScreen);
        assertEquals("Thank you. The item is now yours to read.", boxText());
        Emulator.command(engine.okCommand);
        Emulator.menu(78);
        assertTrue(String.join(" ", (String[]) engine.listView.getItem(0).getModel()).startsWith("Exclusive"));
    }

    @Test
    public void endedSubscriptionAsksToActivateWhichBillingRefuses() {
        Emulator.scores.settings.put("defaultTeam", "Arsenal");
        engine = Emulator.startOnMainView();
        // Unsubscribing from the account view makes the server ask to activate; the refused
        // payment leads back to the same question, and No there ends the app.
        Emulator.menuView(2, 0);
        Emulator.key(Canvas.DOWN);
        Emulator.fire();
        Emulator.focus(engine.currentList, 14, 0);
        Emulator.fire();
        Emulator.command(engine.okCommand);
        Emulator.waitFor("the activation question (-6)", () -> engine.activeScreen == engine.confirmScreen);
        assertEquals("Your subscription has ended. Do you want to subscribe again?", boxText());
        Emulator.command(engine.yesCommand);
        Emulator.waitFor("the answer of 140 ACTIVATE=1", () -> engine.activeScreen == engine.okScreen);
        assertEquals("Your payment could not be taken, so your subscription stays ended.", boxText());
        Emulator.command(engine.okCommand);
        Emulator.waitFor("the activation question (-6)", () -> engine.activeScreen == engine.confirmScreen);
        Emulator.command(engine.noCommand);
        assertTrue(Emulator.ended());
    }
}
