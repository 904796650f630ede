package tallevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import tallevik.db.CacheEntry;
import tallevik.db.RecordInfo;

/** J5, J6, J7, J8 and J13 on a keypad phone, against the score server replacement. */
public class DataViewsTest extends KeypadPhone {

    String source(int row) throws Exception {
        // Reads the private source field of the row's runtime class, which holds the '}'-separated
        // text the row was built from.
        return (String) Emulator.field(engine.listView.getItem(row), "source");
    }

    @Test
    public void liveShowsTheGameInfoAndLineupRowsAndFollowsLaterStamps() {
        // menuView(0, 0) fires entry 0 of row 0 of the menu view. The test expects message type
        // 3021, a row of type 98 followed by a row of type 114, and game info starting "2 live".
        Emulator.menuView(0, 0);
        assertEquals(3021, engine.messageType);
        assertEquals(98, engine.listView.getItem(0).getType());
        assertEquals(114, engine.listView.getItem(1).getType());
        assertTrue(engine.dataStore.gameInfo.startsWith("2 live"));
        long stamp = engine.dataStore.gameStamp;

        // Moving the start back one hour makes the server's answers newer. Once a later stamp
        // arrives, the cache entry for key 1 must show the server's current minute followed by an
        // apostrophe.
        Emulator.scores.started -= 3600 * 1000;
        Emulator.waitFor("a later stamp", () -> engine.dataStore.gameStamp > stamp);
        CacheEntry arsenal = (CacheEntry) engine.layout.cache.get(new Integer(1));
        assertEquals(Emulator.scores.minute() + "'", arsenal.status);
        assertEquals(114, engine.listView.getItem(1).getType());
    }

    @Test
    public void commentaryFillsTheTeamViewAndPollingAddsLines() throws Exception {
        // Action 55 on the first row of type 109 opens the team view with commentary. The wait
        // ends once at least one commentary line has arrived.
        Emulator.focus(engine.mainList, 109, 0);
        Emulator.menu(55);
        Emulator.waitFor("the commentary", () -> engine.scrollList.getItemCount() > 0);
        assertSame(engine.teamScreen, engine.currentState);
        assertEquals(111, engine.statusItems[0].getType());
        assertEquals(103, engine.scrollList.getItem(0).getType());
        int lines = engine.scrollList.getItemCount();

        // A shift of sixty hours makes the next poll add lines. Action 58 then must move focus to
        // the last line.
        Emulator.scores.started -= 60 * 3600 * 1000;
        Emulator.waitFor("new lines", () -> engine.scrollList.getItemCount() > lines);
        Emulator.settle();
        Emulator.menu(58);
        assertEquals(engine.scrollList.getItemCount() - 1, engine.scrollList.saveState().focusIndex);
    }

    @Test
    public void rowCommandsShowTheRowsOfTheirLabelAndBackRestoresTheList() throws Exception {
        // Each of the three actions on the same row of type 109 shows a list whose first source
        // names both teams. Back must restore focus to that row.
        int[] actions = {50, 48, 49};
        for (int action : actions) {
            Emulator.focus(engine.mainList, 109, 0);
            Emulator.menu(action);
            assertTrue(source(0).matches("0}Arsenal .*Chelsea}}0}"));
            assertTrue(engine.listView.getItemCount() > 2);
            Emulator.command(engine.backCommand);
            assertEquals(109, engine.mainList.getFocusedItem().getType());
        }

        // This is a two-level drill-down: action 52 opens the league, and action 47 on the third
        // row of type 107 opens that team's players. Each Back restores the focus of the level it
        // returns to.
        Emulator.focus(engine.mainList, 107, 0);
        Emulator.menu(52);
        assertEquals("0}Premier League}}0}", source(0));
        Emulator.focus(engine.listView, 107, 2);
        assertEquals("Liverpool", engine.listView.getFocusedItem().getLabel());
        Emulator.menu(47);
        assertEquals("0}Liverpool players}}0}", source(0));
        Emulator.command(engine.backCommand);
        assertEquals("Liverpool", engine.listView.getFocusedItem().getLabel());
        Emulator.command(engine.backCommand);
        assertEquals(107, engine.mainList.getFocusedItem().getType());

        Emulator.menuView(0, 1);
        Emulator.key(Canvas.FIRE);
        Emulator.waitFor("the news rows", () -> engine.listView.getItemCount() > 0 && engine.listView.getItem(0).getType() == 102);
        // The news rows become selectable once painted: focus sits on the banner below them.
        Emulator.key(Canvas.UP);
        Emulator.key(Canvas.UP);
        // Two presses of UP from the banner land on the row labelled "1". Action 78 then opens its
        // article.
        assertEquals("1", engine.listView.getFocusedItem().getLabel());
        Emulator.menu(78);
        assertTrue(String.join(" ", (String[]) engine.listView.getItem(0).getModel()).startsWith("Henry fit for Chelsea."));
    }

    @Test
    public void fixturesShowResultsAndFixturesAndASecondVisitUsesTheCache() throws Exception {
        // The response count is saved after the first visit. A second visit through Back and FIRE
        // must show the same rows with the count unchanged, proving the data came from the cache.
        Emulator.menuView(1, 1);
        assertEquals("Results", source(0));
        assertEquals(110, engine.listView.getItem(1).getType());
        int answered = Emulator.scores.answered;
        Emulator.command(engine.backCommand);
        Emulator.key(Canvas.FIRE);
        assertEquals("Results", source(0));
        assertEquals(answered, Emulator.scores.answered);
    }

    @Test
    public void eventsShowMessageAndLinksAndALinkAsksThenOpens() throws Exception {
        // FIRE on the second row of type 109 opens the events view. The wait needs no active
        // screen and a first row of type 37.
        Emulator.focus(engine.mainList, 109, 1);
        Emulator.key(Canvas.FIRE);
        Emulator.waitFor("the events view", () -> engine.activeScreen == null && engine.currentList.getItemCount() > 0
                && engine.currentList.getItem(0).getType() == 37);
        assertEquals(38, engine.currentList.getItem(1).getType());
        Emulator.focus(engine.currentList, 39, 0);
        assertEquals("http://server.example/tickets", ((RecordInfo) engine.currentList.getFocusedItem().getModel()).link);
        // FIRE on a link row asks first. Yes records the link and ends the MIDlet.
        Emulator.key(Canvas.FIRE);
        assertSame(engine.confirmScreen, engine.activeScreen);
        Emulator.command(engine.yesCommand);
        assertEquals("[http://server.example/tickets]", Emulator.platformRequests.toString());
        assertTrue(Emulator.ended());
    }
}
