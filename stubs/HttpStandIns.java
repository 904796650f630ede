/*
 * Plain stand-ins for the HTTP servers that the client names and that can't be had here: the
 * operator page (operator.example), the identification service (identity.example, a sign-in
 * service) and the image service (server.example, an ad service). One HTTP server answers for all
 * three; the JVM's http.proxyHost/http.proxyPort setting sends the client's requests to it.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpStandIns implements HttpHandler {
    public static final int PORT = 18080;
    final List<String[]> barred, images;
    final Map<String, String> settings;
    HttpServer server;

    /**
     * barred: the data file's barred rows, whose CIDs the identification stand-in refuses; images:
     * its image rows, the advert, sponsor and teaser ids that have an image (others answer 404);
     * settings: the score server's, whose answerDelay holds these answers back too.
     */
    public HttpStandIns(List<String[]> barred, List<String[]> images, Map<String, String> settings) {
        this.barred = barred;
        this.images = images;
        this.settings = settings;
    }

    public HttpStandIns start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = ScoreServer.params(x.getRequestURI().getQuery() == null ? "" : x.getRequestURI().getQuery());
        try { Thread.sleep(Integer.parseInt(settings.get("answerDelay"))); } catch (InterruptedException e) {}
        if (path.equals("/userinfo/index.jsp")) {
            send(x, 200, "text/html", "<html><body>Network: 3GUK</body></html>".getBytes("UTF-8"));
        } else if (path.equals("/947/tallevik/ps-client")) {
            String cid = q.get("CID");
            for (String[] b : barred)
                if (b[1].equals(cid)) {
                    send(x, 200, "text/plain", "0}-3}This phone may not use Tallevik.}".getBytes("UTF-8"));
                    return;
                }
            x.getResponseHeaders().set("x-cid-response", cid == null || cid.startsWith(ScoreServer.REQUEST_CID) ? ScoreServer.newCid() : cid);
            send(x, 200, "text/plain", "0}0}OK}".getBytes("UTF-8"));
        } else if (path.startsWith("/tallevik/") && hasImage(path.substring(10), q.containsKey("AID") ? q.get("AID") : q.get("theid"))) {
            int w = number(q.get(q.containsKey("SCREEN") ? "SCREEN" : "width"), 32);
            int h = number(q.get("height"), path.startsWith("/tallevik/advert") ? 24 : 32);
            send(x, 200, "image/png", png(w, h));
        } else {
            send(x, 404, "text/plain", "Not found".getBytes("UTF-8"));
        }
    }

    boolean hasImage(String kind, String id) {
        for (String[] i : images)
            if (i[1].equals(kind) && i[2].equals(id))
                return true;
        return false;
    }

    static int number(String s, int fallback) {
        return s == null ? fallback : Integer.parseInt(s);
    }

    static byte[] png(int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }
}
