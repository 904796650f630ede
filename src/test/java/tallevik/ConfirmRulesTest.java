/*
 * Tests how ScoresCanvas handles the OK command and the Yes/No answers of its confirm modes, on a
 * keypad phone that KeypadPhone starts on the main view for each test. The helpers set private
 * boolean flags and call the private showConfirm by reflection, then give the UI time to settle.
 * Each test then sends commands through Emulator and checks engine fields, the recorded platform
 * requests and whether the MIDlet ended.
 */
package tallevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import tallevik.db.TeamEntry;

/** Rules that J16 rests on: the order of handleResume (OK) and the Yes/No branches of each confirm mode. */
public class ConfirmRulesTest extends KeypadPhone {

    @Before
    @Override
    public void start() {
        super.start();
        // platformRequests is static and outlives each start. Clearing it after startup lets tests
        // compare the whole list against a single expected URL.
        Emulator.platformRequests.clear();
    }

    /**
     * getDeclaredField finds only fields declared in ScoresCanvas itself, so the name must be one
     * of its own private booleans.
     */
    void set(String name, boolean value) throws Exception {
        Field f = ScoresCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setBoolean(engine, value);
    }

    void confirm(int mode) throws Exception {
        Method m = ScoresCanvas.class.getDeclaredMethod("showConfirm", String.class, int.class);
        m.setAccessible(true);
        // The question text is fixed; only the mode number changes the branch under test, and
        // settle leaves the dialog up before the next command.
        m.invoke(engine, "Sure?", mode);
        Emulator.settle();
    }

    /** Help, from the tab row's menu: a view above the main view, for goBack to leave. */
    void help() throws Exception {
        // Action 46 in the popup menu stands for Help. The assertion proves the main view was
        // left, so a later OK can be seen to return to it.
        Emulator.menu(46);
        assertSame(engine.detailScreen, engine.currentState);
    }

    @Test
    public void okOpensTheUpgradeBeforeAFatalExit() throws Exception {
        // With both a required upgrade and a fatal answer set, OK must still request the upgrade
        // link before the MIDlet ends.
        engine.layout.teaserLink = "http://server.example/upgrade";
        engine.upgradeRequired = true;
        engine.dataStore.fatal = true;
        Emulator.command(engine.okCommand);
        assertEquals("[http://server.example/upgrade]", Emulator.platformRequests.toString());
        assertTrue(Emulator.ended());
    }

    @Test
    public void okExitsOnAFatalAnswerBeforeStartingThePendingTimer() {
        // A fatal answer takes precedence: the MIDlet ends with the timer never started and no
        // link requested.
        engine.dataStore.fatal = true;
        engine.startTimerPending = true;
        Emulator.command(engine.okCommand);
        assertTrue(Emulator.ended());
        assertFalse(engine.timerRunning);
        assertTrue(Emulator.platformRequests.isEmpty());
    }

    @Test
    public void okStartsThePendingTimerThenReloadsBeforeRedrawing() throws Exception {
        // Leaving the main view first shows that OK both starts the timer and returns to
        // mainScreen.
        help();
        engine.startTimerPending = true;
        set("reloadPending", true);
        set("redrawPending", true);
        Emulator.command(engine.okCommand);
        assertTrue(engine.timerRunning);
        assertSame(engine.mainScreen, engine.currentState);
        // redrawPending is still set after the first OK, so the reload took that pass. The second
        // OK clears the redraw.
        assertTrue((Boolean) Emulator.field(engine, "redrawPending"));
        Emulator.command(engine.okCommand);
        assertFalse((Boolean) Emulator.field(engine, "redrawPending"));
        assertSame(engine.mainScreen, engine.currentState);
    }

    @Test
    public void exitAndLinkQuestionsLeaveOnYesAndStayOnNo() throws Exception {
        // Mode 1 and openLink both close on No without ending the MIDlet. Once teaserId is 2 with
        // a teaser link, Yes on mode 1 requests that link and ends.
        confirm(1);
        Emulator.command(engine.noCommand);
        assertNull(engine.activeScreen);
        engine.openLink("http://server.example/x");
        Emulator.command(engine.noCommand);
        assertNull(engine.activeScreen);
        assertFalse(Emulator.ended());
        engine.layout.teaserId = 2;
        engine.layout.teaserLink = "http://server.example/status";
        confirm(1);
        Emulator.command(engine.yesCommand);
        assertEquals("[http://server.example/status]", Emulator.platformRequests.toString());
        assertTrue(Emulator.ended());

        // The MIDlet has ended, so it is restarted; start also clears the recorded requests before
        // the openLink Yes case.
        start();
        engine.openLink("http://server.example/x");
        Emulator.command(engine.yesCommand);
        assertEquals("[http://server.example/x]", Emulator.platformRequests.toString());
        assertTrue(Emulator.ended());
    }

    @Test
    public void retryAndActivationQuestionsSend140OnYes() throws Exception {
        // Yes on mode 4 sends opcode 140 and waits for the OK box. No on mode 4 closes the dialog
        // with no error. Yes on mode 5 also sends 140, and the server's error text appears in
        // errorItems.
        confirm(4);
        Emulator.command(engine.yesCommand);
        Emulator.waitFor("the answer of 140", () -> engine.activeScreen == engine.okScreen);
        assertEquals(140, engine.dataStore.opcode);
        Emulator.command(engine.okCommand);
        confirm(4);
        Emulator.command(engine.noCommand);
        assertNull(engine.activeScreen);
        assertFalse(engine.errorShown);
        confirm(5);
        Emulator.command(engine.yesCommand);
        Emulator.waitFor("the answer of 140", () -> engine.activeScreen == engine.okScreen);
        assertEquals("Your payment could not be taken, so your subscription stays ended.", String.join(" ", (String[]) engine.errorItems[0].getModel()));
    }

    @Test
    public void teamAndActivationQuestionsExitOnNo() throws Exception {
        // A single entry whose score is 1. Yes on mode 2 opens the choice list, whose row 0 has
        // type 14.
        engine.dataStore.entries = new TeamEntry[] {new TeamEntry("Arsenal", 1)};
        confirm(2);
        Emulator.command(engine.yesCommand);
        assertEquals(14, engine.listView.getItem(0).getType());
        int[] exits = {2, 5};
        for (int mode : exits) {
            confirm(mode);
            Emulator.command(engine.noCommand);
            assertTrue(Emulator.ended());
            // Each No ends the MIDlet, so it restarts before the next mode. The last restart
            // leaves a running MIDlet for the @After end.
            start();
        }
    }

    @Test
    public void teamListWithoutTextOpensTheChoiceListWithoutAQuestion() {
        // The answer goes straight to showText with showErrors true. The test expects no dialog, a
        // choice row at index 1 with score 2, and errorShown set.
        engine.showText("1001}-2}}2}Arsenal}Chelsea}", true);
        assertNull(engine.activeScreen);
        assertEquals(14, engine.listView.getItem(1).getType());
        assertEquals(2, ((TeamEntry) engine.listView.getItem(1).getModel()).score);
        assertTrue(engine.errorShown);
    }
}
