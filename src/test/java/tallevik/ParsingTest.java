/*
 * Unit checks of the text protocol: how Tokenizer reads '}'-separated fields, how ServerResponse
 * handles error codes, stamps and live records, and how SocketClient splits a request string.
 * Answers are parsed as request id, code and message, then the code's own fields. One
 * ImageTextRenderer and one ServerResponse are shared across the tests, so flags and the cache
 * carry over between parses, and the tests reset what they depend on.
 */
package tallevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import tallevik.db.CacheEntry;
import tallevik.db.ServerResponse;
import tallevik.db.Tokenizer;
import tallevik.interfaces.DataSink;
import tallevik.ui.ImageTextRenderer;

/** Rules of the parsing that J1, J2 and J20 rest on: Tokenizer, ServerResponse, SocketClient's request split. */
public class ParsingTest {
    /**
     * The response writes live entries into ui's cache, so the tests read the merge and the reset
     * through ui.cache.
     */
    static ImageTextRenderer ui;
    static ServerResponse response;

    @BeforeClass
    public static void device() {
        // The renderer needs the emulator's device for its fonts.
        Emulator.start();
        ui = new ImageTextRenderer(176, 220);
        response = new ServerResponse(ui);
    }

    @Test
    public void tokenizerReadsFieldsEmptyFieldsEndAndRemainder() {
        // Two separators in a row give an empty field, so the reads get 12, an empty string, abc
        // and 7, leaving rest and x.
        Tokenizer t = new Tokenizer("12}}abc}7}rest}x}");
        assertEquals(12, t.readInt());
        assertEquals("", t.readString());
        assertEquals("abc", t.readString());
        assertEquals(7L, t.readLong());
        // remainder returns the unread text without consuming it, since the two reads after it
        // still get rest and x.
        assertEquals("rest}x}", t.remainder());
        t.readString();
        t.readString();
        assertTrue(t.isAtEnd());
        // Past the end, string reads give null, number reads 0 and remainder null; a null input
        // counts as at end from the start.
        assertNull(t.readString());
        assertEquals(0, t.readInt());
        assertNull(t.remainder());
        assertTrue(new Tokenizer(null).isAtEnd());
    }

    /**
     * Parses the answer and returns whatever parseResponse throws, failing the test when nothing
     * is thrown; the null return is never reached because fail throws.
     */
    static Exception thrown(String answer) {
        try {
            response.parseResponse(answer);
        } catch (Exception e) {
            return e;
        }
        fail("no exception for " + answer);
        return null;
    }

    @Test
    public void errorCodesThrowWhatTheirHandlersRead() {
        // Code -1 throws a plain exception carrying the message and leaves fatal unset.
        Exception e = thrown("1001}-1}No such team.}");
        assertFalse(e instanceof ScoreException);
        assertEquals("No such team.", e.getMessage());
        assertFalse(response.fatal);
        // Code -3 sets fatal, which stays set across parses, so the test clears it before going
        // on.
        thrown("1001}-3}Refused.}");
        assertTrue(response.fatal);
        response.fatal = false;
        // The -2 answer lists a count and then that many names, read into entries; Chelsea, at
        // index 1, gets score 2.
        ScoreException s = (ScoreException) thrown("1001}-2}Choose.}2}Arsenal}Chelsea}");
        assertFalse(s.retryable);
        assertEquals(0, s.code);
        assertEquals("Chelsea", response.entries[1].name);
        assertEquals(2, response.entries[1].score);
        assertTrue(((ScoreException) thrown("1001}-4}Retry?}")).retryable);
        // Code -5 keeps the records after the message as formRecords and throws code 1; code -6
        // throws code 2 and keeps its next field and count as extra and extraCount.
        assertEquals(1, ((ScoreException) thrown("2052}-5}Choose.}105}3}a}0}106}5}2052}")).code);
        assertEquals("105}3}a}0}106}5}2052}", response.formRecords);
        assertEquals(2, ((ScoreException) thrown("1001}-6}Ended.}150p}1}")).code);
        assertEquals("150p", response.extra);
        assertEquals(1, response.extraCount);
    }

    @Test
    public void stampsSetChangedOnlyWhenANonZeroStampAdvances() throws Exception {
        // The first stamp, 5, sets stampUpdated but not changed; no stamp, or the same stamp 5
        // again, leaves stampUpdated false.
        response.parseResponse("1001}0}}5}200}8}Loading}");
        assertTrue(response.stampUpdated);
        assertFalse(response.changed);
        assertEquals("200}8}Loading}", response.mainRecords);
        response.parseResponse("1001}0}}");
        assertFalse(response.stampUpdated);
        response.parseResponse("1001}0}}5}x}");
        assertFalse(response.stampUpdated);
        // A higher stamp, 6, sets changed; a non-zero code with a message does not throw and keeps
        // the message.
        response.parseResponse("1001}100}Hello}6}y}");
        assertTrue(response.changed);
        assertEquals("y}", response.mainRecords);
        assertEquals("Hello", response.message);
    }

    @Test
    public void liveFirstStampKeepsRecordsLaterOnesMergeTheCacheAnd2010Resets() throws Exception {
        // Live answers carry a game info field before the stamp; the first stamp, 31, keeps its
        // records as liveRecords without setting changed.
        response.parseResponse("3021}0}}1 live}");
        assertEquals("1 live", response.gameInfo);
        assertFalse(response.gameUpdated);
        response.parseResponse("3021}0}}1 live}31}114}2}x}");
        assertEquals("114}2}x}", response.liveRecords);
        assertFalse(response.changed);
        // A later stamp, 32, merges its entries into ui.cache under their numbers, here keys 1 and
        // 2, and sets changed.
        response.parseResponse("3021}0}}2 live}32}0}0}1}1}31'}1-0}257}0}0}2}1}31'}0-0}1}");
        assertTrue(response.changed);
        CacheEntry first = (CacheEntry) ui.cache.get(new Integer(1));
        assertEquals("1-0", first.score);
        assertEquals(257, first.flags);
        // Stamp 33 updates the CacheEntry under key 1 in place, so the reference taken earlier now
        // shows flags 1.
        response.parseResponse("3021}0}}2 live}33}0}0}2}1}32'}1-0}1}");
        assertEquals(1, first.flags);
        assertEquals("32'", ((CacheEntry) ui.cache.get(new Integer(2))).status);

        // Answer 2010 clears both stamps, the live records and the cache, and marks the response
        // dirty.
        response.parseResponse("2010}0}}");
        assertEquals(0, response.gameStamp);
        assertEquals(0, response.stamp);
        assertNull(response.liveRecords);
        assertTrue(ui.cache.isEmpty());
        assertTrue(response.dirty);
    }

    static Object field(SocketClient c, String name) throws Exception {
        Field f = SocketClient.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(c);
    }

    @Test
    public void requestSplitsIntoIdAndPayloadAfterTheCid() throws Exception {
        // The SocketClient constructor needs a DataSink; these empty methods drop anything it
        // reports.
        DataSink ignored = new DataSink() {
            public void showText(String text, boolean showErrors) {}
            public void showBytes(byte[] data, boolean allowErrors, int opcode) {}
            public void showError(String error, boolean showErrors) {}
        };
        // The MTYPE value becomes requestId and all text after the CID value becomes cidPayload,
        // whatever that value's length: a 32-character hex id and the text cid-request split the
        // same way.
        SocketClient c = new SocketClient("MTYPE=3030&CID=0123456789abcdef0123456789abcdef&TIME=4&PARAM=Arsenal", ignored, true);
        assertEquals(3030, field(c, "requestId"));
        assertEquals("&TIME=4&PARAM=Arsenal", field(c, "cidPayload"));
        c = new SocketClient("MTYPE=1001&CID=cid-request&TIME=0", ignored, true);
        assertEquals(1001, field(c, "requestId"));
        assertEquals("&TIME=0", field(c, "cidPayload"));
    }
}
