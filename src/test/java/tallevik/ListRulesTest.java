/*
 * Tests ScrollableList, TabBar and wrapText directly, drawing on an ImageTextRenderer of 176 by
 * 220 and an offscreen image's Graphics. The emulator is started once for the fonts. The listener
 * records every index passed to onSelected in selected, so each test asserts the exact sequence of
 * notifications. rows(n) builds n rows of type 100 labelled 1 to n.
 */
package tallevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import tallevik.interfaces.IntListener;
import tallevik.interfaces.Panel;
import tallevik.ui.ImageTextRenderer;
import tallevik.ui.LayoutState;
import tallevik.ui.ScrollableList;
import tallevik.ui.TabBar;
import tallevik.ui.listitems.ListItem;

/** Rules that the navigation jobs (J3, J4, J12, J19) rest on: ScrollableList, TabBar, wrapText. */
public class ListRulesTest {
    static ImageTextRenderer skin;
    static Graphics g;
    /**
     * JUnit creates a new instance for each test, so this list starts empty in each one.
     */
    final Vector<Integer> selected = new Vector<Integer>();
    final IntListener listener = new IntListener() {
        public void onSelected(int i) { selected.add(i); }
    };

    @BeforeClass
    public static void device() {
        // The renderer needs the emulator's device for its fonts.
        Emulator.start();
        skin = new ImageTextRenderer(176, 220);
        g = Image.createImage(176, 220).getGraphics();
    }

    static Panel[] rows(int n) {
        Panel[] p = new Panel[n];
        for (int i = 0; i < n; i++)
            p[i] = new ListItem(skin, 100, (i + 1) + "}row}");
        return p;
    }

    @Test
    public void focusStepsThenScrollsAndStopsAtTheEnds() {
        int row = skin.getTextHeight(1, 0);
        // The list is three and a half rows tall, so focus steps through the visible rows and then
        // scrolls. At the last row saveState reports scrollDirection 1, and a further focusNext
        // leaves focus on row 4.
        ScrollableList list = new ScrollableList(0, 0, 176, row * 3 + row / 2, skin, listener, null);
        Panel[] items = rows(5);
        list.setItems(items, -1, false, null);
        list.draw(g);
        list.focusNext();
        assertSame(items[1], list.getFocusedItem());
        list.focusNext();
        list.draw(g);
        list.focusNext();
        list.draw(g);
        list.focusNext();
        list.draw(g);
        assertSame(items[4], list.getFocusedItem());
        LayoutState s = list.saveState();
        assertEquals(1, s.scrollDirection);
        list.focusNext();
        assertSame(items[4], list.getFocusedItem());

        // Key 1 on a device without a pointer reports 53 to the listener. With hasPointer true the
        // same key adds nothing, so selected stays "[53]".
        skin.hasPointer = false;
        list.setItems(items, -1, false, null);
        list.handleKey(1);
        assertEquals("[53]", selected.toString());
        skin.hasPointer = true;
        list.handleKey(1);
        assertEquals("[53]", selected.toString());
    }

    @Test
    public void setItemsRestoresASavedStateElseFocusesTheFirstSelectableRow() {
        ScrollableList list = new ScrollableList(0, 0, 176, 100, skin, listener, null);
        Panel[] items = rows(4);
        // Row 0 has type 38, which the test expects to be skipped, so focus lands on row 1. Fresh
        // rows with no saved state focus index 0. Passing the saved state restores both the
        // focused row 2 and the first visible row.
        items[0] = new ListItem(skin, 38, "text", 0);
        list.setItems(items, -1, false, null);
        assertSame(items[1], list.getFocusedItem());
        list.draw(g);
        list.focusNext();
        LayoutState s = list.saveState();
        list.setItems(rows(4), -1, false, null);
        assertEquals(0, list.saveState().focusIndex);
        list.setItems(items, -1, false, s);
        assertSame(items[2], list.getFocusedItem());
        assertEquals(s.firstVisible, list.saveState().firstVisible);
    }

    @Test
    public void insertItemShiftsTheRowsFromItsPosition() {
        ScrollableList list = new ScrollableList(0, 0, 176, 100, skin, listener, null);
        Panel[] items = rows(3);
        list.setItems(items, -1, false, null);
        Panel x = rows(1)[0], y = rows(1)[0];
        // Inserting at 1 shifts the old rows 1 and 2 to 2 and 3. Position 4 then equals the count,
        // so y is appended at the end.
        list.insertItem(x, 1);
        list.insertItem(y, 4);
        assertEquals(5, list.getItemCount());
        assertSame(items[0], list.getItem(0));
        assertSame(x, list.getItem(1));
        assertSame(items[2], list.getItem(3));
        assertSame(y, list.getItem(4));
    }

    @Test
    public void tabBarKeysNotifyOnlyOnAChangeAndTapsOnlyOnTheOtherHalf() {
        TabBar tabs = new TabBar(0, 0, 176, 24, skin, listener);
        // Six of the seven keys are consumed, but only four notifications are expected, in the
        // order 57, 57, 56, 54. Key 1 is refused.
        assertTrue(tabs.handleKey(2));
        assertTrue(tabs.handleKey(5));
        assertTrue(tabs.handleKey(5));
        assertTrue(tabs.handleKey(8));
        assertTrue(tabs.handleKey(2));
        assertTrue(tabs.handleKey(6));
        assertFalse(tabs.handleKey(1));
        assertEquals("[57, 57, 56, 54]", selected.toString());

        selected.clear();
        tabs.handlePointer(40, 10);
        // A y of 30 lies below the 24-pixel bar. Of the four taps inside the bar, before and after
        // setTabData, only two notify: 29 and then 37.
        tabs.handlePointer(120, 30);
        tabs.handlePointer(120, 10);
        tabs.setTabData(null, "Main", null, 1);
        tabs.handlePointer(120, 10);
        tabs.handlePointer(40, 10);
        assertEquals("[29, 37]", selected.toString());
    }

    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndTheWidth() {
        int w = skin.getLabelWidth("aaaa bbbb");
        // A width one pixel wider than "aaaa bbbb" fits those two words, so the break falls at the
        // following space.
        assertArrayEquals(new String[] {"aaaa bbbb", "cccc"}, skin.wrapText("aaaa bbbb cccc", w + 1));
        assertArrayEquals(new String[] {"aa", "bb"}, skin.wrapText("aa\nbb", 176));
        // A space on an earlier line is no break point for a long word after the newline.
        assertEquals("a b", skin.wrapText("a b\nabcdefghijklmnopqrstuvwxyz", skin.getLabelWidth("abcdefghij"))[0]);
        // An empty string yields zero lines. A word wider than the limit is cut into several
        // pieces that rejoin to the original.
        assertEquals(0, skin.wrapText("", 176).length);
        String[] word = skin.wrapText("abcdefghijklmnopqrstuvwxyz", skin.getLabelWidth("abcdefghij"));
        assertTrue(word.length > 1);
        assertEquals("abcdefghijklmnopqrstuvwxyz", String.join("", word));
    }
}
