/*
 * Checks the rules behind the data views directly on an engine started on the main view: rows
 * built from a result string, the layout record, event rows, cache flags on type 114 rows, and
 * what ListItem.handleKey returns and reports. The engine and an off-screen Graphics are shared by
 * the tests, while selected and its listener belong to each test instance.
 */
package tallevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import tallevik.db.CacheEntry;
import tallevik.db.RecordInfo;
import tallevik.interfaces.IntListener;
import tallevik.interfaces.Panel;
import tallevik.ui.listitems.ListItem;

/** Rules that the data views (J5 to J8, J13) rest on: parseResult, buildEventList, the cache in type 114 rows, ListItem.handleKey. */
public class RowRulesTest {
    static ScoresCanvas engine;
    static Graphics g;
    /**
     * JUnit makes a new instance for each test, so each test gets an empty vector; the listener
     * appends every value a row reports.
     */
    final Vector<Integer> selected = new Vector<Integer>();
    final IntListener listener = new IntListener() {
        public void onSelected(int i) { selected.add(i); }
    };

    @BeforeClass
    public static void start() throws Exception {
        Emulator.stubs("defaultTeam", "Arsenal");
        engine = Emulator.startOnMainView();
        // An off-screen 176 by 220 image gives the Graphics that the tests draw rows on before
        // checking them.
        g = Image.createImage(176, 220).getGraphics();
    }

    /**
     * Builds one record as type, content length and content, the form parseResult reads;
     * record(13, "x}") gives "13}2}x}".
     */
    static String record(int type, String content) {
        return type + "}" + content.length() + "}" + content;
    }

    @Test
    public void parseResultMakesARowOfEachKnownRecordReadsTheLayoutAndAddsTheBanner() {
        // The menu and config rows are passed in to frame the parsed rows.
        Panel[] menu = { new ListItem(engine.layout, 103, "menu") };
        Panel[] config = { new ListItem(engine.layout, 103, "config") };
        String layout = "Title}1}2}3}link}hint}4}name}subtitle}5}teaser}status}Team}9}kestrel}";
        String result = record(100, "1}a}") + record(99, layout) + record(13, "x}") + record(200, "Loading}");
        assertTrue(engine.bannerImage != null);
        // Record 99 fills engine.layout instead of making a row and record 13 makes none, so the
        // rows are menu, 100, 200, config and, with the banner flag and an image present, a type
        // 26 banner row: five in all.
        Panel[] rows = engine.parseResult(menu, result, config, true);
        assertEquals(5, rows.length);
        assertEquals(menu[0], rows[0]);
        assertEquals(100, rows[1].getType());
        assertEquals(200, rows[2].getType());
        assertEquals(config[0], rows[3]);
        assertEquals(26, rows[4].getType());
        assertEquals("Title", engine.layout.title);
        assertEquals(3, engine.layout.advertId);
        assertEquals("link", engine.layout.advertLink);
        assertEquals(4, engine.layout.sponsorId);
        assertEquals("subtitle", engine.layout.sponsorLink);
        assertEquals(5, engine.layout.teaserId);
        assertEquals("status", engine.layout.teaserLink);
        assertEquals("Team", engine.layout.goToLabel);
        assertEquals(60, engine.refreshSeconds);
        assertEquals("kestrel", engine.layout.aboutLink);
        // Without menu, config or banner only the two data rows remain; the five-argument form
        // with true and false returns three.
        assertEquals(2, engine.parseResult(null, result, null, false).length);
        assertEquals(3, engine.parseResult(null, result, null, true, false).length);
    }

    @Test
    public void buildEventListPlacesIconLinesAndLinksWithTheirEnds() {
        // With a leading 1 the list starts with a type 37 row; the two events follow, first and
        // last marking the ends of the list, and an event's final field becomes its trailingIcon.
        engine.dataStore.events = "1}Message}2}info}One}http://one}}newgoal}Two}http://two}info}";
        engine.buildEventList();
        assertEquals(4, engine.eventItems.length);
        assertEquals(37, engine.eventItems[0].getType());
        assertEquals(38, engine.eventItems[1].getType());
        RecordInfo one = (RecordInfo) engine.eventItems[2].getModel(), two = (RecordInfo) engine.eventItems[3].getModel();
        assertEquals("info", one.icon);
        assertEquals("http://one", one.link);
        assertEquals(1, one.first);
        assertEquals(0, one.last);
        assertEquals(0, two.first);
        assertEquals(1, two.last);
        assertEquals("info", two.trailingIcon);

        // With a leading 0 no type 37 row is made, so the single event follows the type 38 row and
        // the list has two.
        engine.dataStore.events = "0}Message}1}info}One}http://one}}";
        engine.buildEventList();
        assertEquals(2, engine.eventItems.length);
        assertEquals(38, engine.eventItems[0].getType());
    }

    @Test
    public void cacheEntryOverridesTheFlagsOfItsType114RowOnly() {
        // Both rows carry key 7 and flags 1; only the type 114 row takes flags 33 from the cache
        // entry under key 7.
        String row = "7}0}0}A v B}Cup}1}10'}0-0}1}7}";
        ListItem live = new ListItem(engine.layout, 114, row), plain = new ListItem(engine.layout, 110, row);
        CacheEntry e = new CacheEntry();
        e.key = 7;
        e.status = "11'";
        e.score = "1-0";
        e.flags = 33;
        engine.layout.cache.put(new Integer(7), e);
        // The flags are checked after drawing both rows.
        live.drawItem(g, 0, 0, true);
        plain.drawItem(g, 0, 0, true);
        assertEquals(33, live.getFlags());
        assertEquals(1, plain.getFlags());
    }

    @Test
    public void chooseTogglesRowsOfEvent1001AndSendsOtherEvents() {
        // A row with event 1001 toggles its height: key 8 expands it and returns 2, key 2
        // collapses it and returns 1, key 5 expands it again and returns 1.
        ListItem row = new ListItem(engine.layout, 102, "0}0}x}}main}1'}detail}0-0}0}0}0}0}1001}0}");
        int collapsed = row.getHeight();
        assertEquals(2, row.handleKey(8, listener));
        assertTrue(row.getHeight() > collapsed);
        assertEquals(1, row.handleKey(2, listener));
        assertEquals(collapsed, row.getHeight());
        assertEquals(1, row.handleKey(5, listener));
        assertTrue(row.getHeight() > collapsed);

        // With event 75, key 8 returns 3 and reports 75; a caption row of type 103 returns 3 and
        // reports 42 for key 2 and 43 for key 5, giving the order in selected.
        ListItem events = new ListItem(engine.layout, 102, "0}0}x}}main}1'}detail}0-0}0}0}0}0}75}0}");
        events.drawItem(g, 0, 0, true);
        assertEquals(3, events.handleKey(8, listener));
        ListItem caption = new ListItem(engine.layout, 103, "Today");
        assertEquals(3, caption.handleKey(2, listener));
        assertEquals(3, caption.handleKey(5, listener));
        assertEquals("[75, 42, 43]", selected.toString());
    }
}
