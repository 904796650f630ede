package tallevik;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tallevik.ui.listitems.ListItem;

/** J20: a dropped connection is retried once on a new one; with the server gone, the error box shows. */
public class ConnectionFailureTest {

    @Test
    public void droppedConnectionIsRetriedAndAGoneServerShowsTheErrorBox() throws Exception {
        Emulator.stubs("defaultTeam", "Arsenal");
        ScoresCanvas engine = Emulator.startOnMainView();

        Emulator.scores.dropConnections();
        Emulator.waitForAnswer();
        assertNull(engine.activeScreen);

        Emulator.scores.stop();
        // Live! from the menu view: a request of the user's, which shows its failure.
        Emulator.tap(engine.screenWidth - 10, 5);
        Emulator.waitFor("the menu view", () -> engine.currentList.getItemCount() > 2);
        Emulator.tap(30, engine.tabHeight + 20);
        Emulator.tap(30, engine.tabHeight + 20);
        Emulator.waitFor("the error box", () -> engine.activeScreen == engine.okScreen);
        String[] lines = (String[]) ((ListItem) engine.errorItems[0]).getModel();
        assertTrue(String.join(" ", lines).startsWith("Oops, there appears to be a connection error."));
    }
}
