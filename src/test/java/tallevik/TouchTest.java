/*
 * Drives a started engine with emulated taps and checks each effect on its state. Taps on the tab
 * row switch between the main and list screens. A first tap on a match row focuses it and a second
 * tap grows it to two text lines. Taps at the right edge near the bottom scroll the list. Taps in
 * the bottom strip open, then close, the menu popup.
 */
package tallevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tallevik.interfaces.Panel;

/** J19 on a touch phone: taps on rows, the right edge, the soft-button strip; and J3's taps on the tab halves. */
public class TouchTest {

    @Test
    public void tapsFocusFireScrollAndActAsSoftKeys() throws Exception {
        // defaultTeam is the setting ScoreServer.client reads to give a new phone a team; without
        // it, requests past the version and subscription checks answer -2 with the team list.
        Emulator.stubs("defaultTeam", "Arsenal");
        ScoresCanvas engine = Emulator.startOnMainView();
        int textHeight = engine.layout.getTextHeight(1, 0);

        // y = 5 lies in the tab row; the right half selects the list screen and the left half
        // returns to the main screen.
        Emulator.tap(engine.screenWidth - 20, 5);
        assertSame(engine.mainListScreen, engine.currentState);
        Emulator.tap(20, 5);
        assertSame(engine.mainScreen, engine.currentState);

        // The match row (109, event 1001) lies under the tab row and the caption.
        int matchY = engine.tabHeight + engine.mainList.getItem(0).getHeight() + engine.mainList.getItem(1).getHeight() + 2;
        // The +2 moves the tap just past the top edge of the third item, so it lands inside that
        // row.
        Panel match = engine.mainList.getItem(2);
        Emulator.tap(40, matchY);
        assertSame(match, engine.mainList.getFocusedItem());
        assertEquals(textHeight, match.getHeight());
        Emulator.tap(40, matchY);
        assertEquals(engine.layout.getTextHeight(2, 0), match.getHeight());

        // Both are private fields read by reflection; the test compares their sum before and after
        // the scrolling taps.
        int first = (Integer) Emulator.field(engine.mainList, "firstVisible") + (Integer) Emulator.field(engine.mainList, "scrollDirection");
        // x = screenWidth - 2 is the right edge, and y sits 5 pixels above the bottom strip.
        Emulator.tap(engine.screenWidth - 2, engine.screenHeight - engine.layout.padding - 5);
        Emulator.tap(engine.screenWidth - 2, engine.screenHeight - engine.layout.padding - 5);
        Emulator.tap(engine.screenWidth - 2, engine.screenHeight - engine.layout.padding - 5);
        assertTrue(first != (Integer) Emulator.field(engine.mainList, "firstVisible") + (Integer) Emulator.field(engine.mainList, "scrollDirection"));

        // screenHeight - padding + 4 falls inside the soft-button strip, whose height is padding;
        // the left end opens the menu and the right end closes it.
        Emulator.tap(10, engine.screenHeight - engine.layout.padding + 4);
        assertSame(engine.menuPopup, engine.activeScreen);
        Emulator.tap(engine.screenWidth - 10, engine.screenHeight - engine.layout.padding + 4);
        assertEquals(null, engine.activeScreen);
    }
}
