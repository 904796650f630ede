package tallevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tallevik.interfaces.Panel;

/** J2: the main view shows the 1001 answer's rows and follows its stamp when polled. */
public class MainViewTest {

    @Test
    public void mainViewShowsRowsAndRebuildsOnlyOnANewerStamp() throws Exception {
        Emulator.stubs("defaultTeam", "Arsenal", "secondsPerMinute", "3600");
        ScoresCanvas engine = Emulator.startOnMainView();
        // The tab row first, then the answer's records: caption, match row, league position, ...
        assertEquals(103, engine.mainList.getItem(1).getType());
        assertEquals(109, engine.mainList.getItem(2).getType());
        assertEquals(107, engine.mainList.getItem(3).getType());
        long stamp = engine.dataStore.stamp;
        Panel row = engine.mainList.getItem(2);

        Emulator.waitForAnswer();
        assertEquals(stamp, engine.dataStore.stamp);
        assertSame(row, engine.mainList.getItem(2));

        Emulator.scores.started -= 3600 * 1000;
        Emulator.waitForAnswer();
        assertTrue(engine.dataStore.stamp > stamp);
        assertTrue(engine.dataStore.changed);
        assertNotSame(row, engine.mainList.getItem(2));
    }
}
