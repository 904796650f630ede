/*
 * Tests lower-level rules behind the menu-tab views without a score server: the combo row,
 * HttpFetcher, ad URLs and the soft-button flag. Setup runs once for the class. It starts the
 * MIDlet and a local HttpServer that answers "body" with status 200, 404 for /gone, and no
 * Content-Length for /chunked. fetch runs one HttpFetcher GET against that server and collects
 * what its DataSink receives.
 */
package tallevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import tallevik.db.TeamEntry;
import tallevik.interfaces.DataSink;
import tallevik.ui.ImageTextRenderer;
import tallevik.ui.listitems.ListItem;

/** Rules that the menu-tab jobs (J9 to J11, J14, J15) rest on: combos, HttpFetcher, ad URLs, soft buttons. */
public class FormRulesTest {
    static TallevikApp app;
    static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        // No identification server: the MIDlet stops at its error alert, with its device up.
        app = Emulator.start();
        // Port 0 lets the system choose a free port; fetch reads it back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] body = "body".getBytes();
            boolean missing = x.getRequestURI().getPath().equals("/chunked");
            // With com.sun HttpServer, a response length of 0 selects chunked encoding, so
            // /chunked arrives without a Content-Length header.
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/gone") ? 404 : 200, missing ? 0 : body.length);
            OutputStream out = x.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void comboChoiceWrapsAtBothEndsAndPairsTheLabelWithItsScore() {
        // handleKey(2) from the first choice wraps to the last (Mar, 13), and key 5 from the last
        // wraps to the first (11). The model pairs the label "month" with the chosen number.
        ListItem combo = new ListItem(new ImageTextRenderer(176, 220), 105, "month}3}Jan}11}Feb}12}Mar}13}");
        assertEquals(1, combo.handleKey(2, null));
        TeamEntry chosen = (TeamEntry) combo.getModel();
        assertEquals("month", chosen.name);
        assertEquals(13, chosen.score);
        combo.handleKey(5, null);
        assertEquals(11, ((TeamEntry) combo.getModel()).score);
        combo.handleKey(5, null);
        assertEquals(12, ((TeamEntry) combo.getModel()).score);
    }

    /** What HttpFetcher hands its listener for one GET. */
    static Vector<Object> fetch(String path, boolean binary) {
        Vector<Object> got = new Vector<Object>();
        new HttpFetcher(false, "http://127.0.0.1:" + server.getAddress().getPort() + path, null, "PSP", new DataSink() {
            public void showText(String text, boolean showErrors) { got.add("text:" + text); }
            public void showBytes(byte[] data, boolean allowErrors, int opcode) { got.add(data == null ? "no image" : "image"); }
            // Only the first five characters of an error are kept, so the assertions depend only
            // on the message's opening word.
            public void showError(String error, boolean showErrors) { got.add("error:" + error.substring(0, 5)); }
        }, binary, false, app, 0);
        // The wait ends at the first callback. The exact one-element toString comparisons then
        // also catch any extra callback that arrived by then.
        Emulator.waitFor("the fetch", () -> !got.isEmpty());
        return got;
    }

    @Test
    public void fetcherGivesNoImageOrTheErrorTextUnlessA200WithContentLength() {
        // Binary fetches yield an image only for a 200 with a length. Text fetches yield the body
        // in that case and the error text otherwise.
        assertEquals("[image]", fetch("/ok", true).toString());
        assertEquals("[no image]", fetch("/gone", true).toString());
        assertEquals("[no image]", fetch("/chunked", true).toString());
        assertEquals("[text:body]", fetch("/ok", false).toString());
        assertEquals("[error:Oops,]", fetch("/gone", false).toString());
        assertEquals("[error:Oops,]", fetch("/chunked", false).toString());
    }

    @Test
    public void adUrlsAndSoftButtons() {
        String cid = "CID=" + app.getCid();
        // Indexes 0, 1 and 2 give the advert, sponsor and teaser URLs carrying the CID. Index 7
        // gives the advert URL again.
        assertEquals("http://server.example/tallevik/advert?" + cid, app.getAdUrl(0));
        assertEquals("http://server.example/tallevik/sponsor?" + cid, app.getAdUrl(1));
        assertEquals("http://server.example/tallevik/teaser?" + cid, app.getAdUrl(2));
        assertEquals("http://server.example/tallevik/advert?" + cid, app.getAdUrl(7));
        // Without a SOFT_BUTTONS property hasSoftButtons is false; suppressSoftButtons then turns
        // it true.
        assertNull(app.getAppProperty("SOFT_BUTTONS"));
        assertFalse(app.hasSoftButtons());
        app.suppressSoftButtons();
        assertTrue(app.hasSoftButtons());
    }
}
