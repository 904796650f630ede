/*
 * Replacement for the score server that the client reaches at socket://server.example:1973,
 * written from the client code (SocketClient, ServerResponse, ScoresCanvas, ListItem). Every answer
 * is computed from the request, a data file (stubs/scores.txt) and the server's clock, on which the
 * live matches advance. The state of each phone (its team, subscription and consents) is kept per
 * CID.
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScoreServer {
    public static final int PORT = 1973;
    static final String REQUEST_CID = "cid-request";
    // Row flag bits that offer the client's row commands (see Logger).
    static final int COMMENTARY = 1, LIVE_COMMENTARY = 2, LEAGUE_TABLE = 4, MATCH_DETAILS = 8, PLAYER_STATS = 16,
            MATCH_STATS = 32, LINEUP = 64, NEWS_ITEM = 128, NEW_GOAL = 256;
    static final int FOCUS = 2051740, UNFOCUS = 15132390, WHITE = 16777215;

    final Map<String, List<String[]>> data = new HashMap<String, List<String[]>>();
    public final Map<String, String> settings = new HashMap<String, String>();
    public final Map<String, Client> clients = new ConcurrentHashMap<String, Client>();
    final List<Socket> open = Collections.synchronizedList(new ArrayList<Socket>());
    public long started = System.currentTimeMillis();
    public volatile int answered;
    ServerSocket server;

    /** What the server knows of one phone. */
    static class Client {
        String team;
        boolean subscribed = true;
        boolean told;
        String refused;
        List<String> consents = new ArrayList<String>();
    }

    static class Answer {
        final int code;
        final String text, payload;

        Answer(int code, String text, String payload) {
            this.code = code;
            this.text = text;
            this.payload = payload;
        }
    }

    public ScoreServer(String dataFile) throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), "UTF-8"));
        for (String line; (line = r.readLine()) != null; ) {
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("setting"))
                settings.put(f[1], f[2]);
            else
                rows(f[0]).add(f);
        }
        r.close();
    }

    public List<String[]> rows(String kind) {
        List<String[]> l = data.get(kind);
        if (l == null)
            data.put(kind, l = new ArrayList<String[]>());
        return l;
    }

    int setting(String name) {
        return Integer.parseInt(settings.get(name));
    }

    public ScoreServer start(int port) throws IOException {
        server = new ServerSocket(port);
        new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        final Socket s = server.accept();
                        open.add(s);
                        new Thread(new Runnable() {
                            public void run() {
                                serve(s);
                            }
                        }).start();
                    }
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }).start();
        return this;
    }

    /** Closes every open connection; the server goes on listening. */
    public void dropConnections() {
        synchronized (open) {
            for (Socket s : open)
                try { s.close(); } catch (IOException e) {}
            open.clear();
        }
    }

    public void stop() {
        try { server.close(); } catch (IOException e) {}
        dropConnections();
    }

    static String newCid() {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        while (sb.length() < 32)
            sb.append(Integer.toHexString(random.nextInt(16)));
        return sb.toString();
    }

    Client client(String cid) {
        Client c = clients.get(cid);
        if (c == null) {
            c = new Client();
            String team = settings.get("defaultTeam");
            if (team != null && team.length() > 0)
                c.team = team;
            clients.put(cid, c);
        }
        return c;
    }

    /** The handshake, then one answer for each request, until the phone or dropConnections closes it. */
    void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] sent = new byte[32];
            in.readFully(sent);
            String cid = new String(sent, "ISO-8859-1");
            String hello = in.readUTF();
            String version = hello.substring(hello.lastIndexOf('&') + 1);
            if (cid.startsWith(REQUEST_CID))
                cid = newCid();
            out.write(cid.getBytes("ISO-8859-1"));
            out.flush();
            Client c = client(cid);
            while (true) {
                int mtype = in.readShort();
                Map<String, String> params = params(in.readUTF());
                Answer a = answer(cid, c, version, mtype, params);
                try { Thread.sleep(setting("answerDelay")); } catch (InterruptedException e) {}
                out.writeShort(a.code);
                out.writeUTF(a.text);
                out.writeUTF(a.payload);
                out.flush();
                answered++;
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            open.remove(s);
            try { s.close(); } catch (IOException e) {}
        }
    }

    static Map<String, String> params(String text) {
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                p.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return p;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0)
                return d;
        }
        return 0;
    }

    /** The match minute on the server's clock: startMinute, then one a secondsPerMinute, up to 90. */
    public int minute() {
        long elapsed = (System.currentTimeMillis() - started) / 1000 / setting("secondsPerMinute");
        return (int) Math.min(90, setting("startMinute") + elapsed);
    }

    /** The stamp of the live data: it moves with every match minute. */
    long stamp() {
        return minute() + 1;
    }

    static long time(Map<String, String> p) {
        String t = p.get("TIME");
        return t == null || t.length() == 0 ? 0 : Long.parseLong(t);
    }

    Answer answer(String cid, Client c, String version, int mtype, Map<String, String> p) {
        if (compareVersions(version, settings.get("minVersion")) < 0)
            return new Answer(-3, "This version of Tallevik is no longer supported. Please download the new version.", "");
        if (mtype == 140)
            return choice(cid, c, p);
        if (mtype == 141) {
            if (!"true".equals(p.get("sub")))
                return new Answer(-1, "Nothing to change.", "");
            c.subscribed = false;
            // Code 100: the client shows the text in its OK box.
            return new Answer(100, "You have unsubscribed from Tallevik.", "");
        }
        if (!c.subscribed)
            return new Answer(-6, "Your subscription has ended. Do you want to subscribe again?", "150p}1}");
        if (c.team == null)
            return new Answer(-2, "Please choose your team.", teamList());
        try {
            switch (mtype) {
                case 1001: return main(c, version, time(p));
                case 3021: return live(time(p));
                case 3030: return commentary(p.get("PARAM"), time(p));
                case 1020: return new Answer(0, "", leagueTable(league(p.get("PARAM"))));
                case 2000: return new Answer(0, "", teamStats(c.team));
                case 2020: return new Answer(0, "", squad(c.team));
                case 2052: return fixtures(p.get("competition"));
                case 2061: return new Answer(0, "", matches(team(param(p, "team")), null));
                case 3060: return new Answer(0, "", matchStats(match(p.get("PARAM"))));
                case 3070: return new Answer(0, "", lineup(match(p.get("PARAM"))));
                case 3080: return new Answer(0, "", players(team(p.get("PARAM"))));
                case 3091: return new Answer(0, "", matchDetails(match(p.get("PARAM"))));
                case 3100: return new Answer(0, "", newsList(c, p));
                case 3110: return newsItem(c, p.get("PARAM"));
                case 3120: return new Answer(0, "", events());
                case 3140: return new Answer(0, "", otherTeams());
                case 143: return account(c);
            }
            return new Answer(-1, "Unknown request " + mtype + ".", "");
        } catch (IllegalArgumentException e) {
            return new Answer(-1, e.getMessage(), "");
        }
    }

    Answer choice(String cid, Client c, Map<String, String> p) {
        if (p.containsKey("CHOICE")) {
            int n = Integer.parseInt(p.get("CHOICE"));
            List<String[]> teams = rows("team");
            if (n < 1 || n > teams.size())
                return new Answer(-1, "There is no such team.", "");
            c.team = teams.get(n - 1)[1];
            return new Answer(0, "Your team is now " + c.team + ".", "");
        }
        if ("1".equals(p.get("EX")) && c.refused != null) {
            c.consents.add(c.refused);
            c.refused = null;
            return new Answer(0, "Thank you. The item is now yours to read.", "");
        }
        if ("1".equals(p.get("ACTIVATE"))) {
            if (!Billing.charge(cid, "subscription"))
                return new Answer(0, "Your payment could not be taken, so your subscription stays ended.", "");
            c.subscribed = true;
            return new Answer(0, "Welcome back to Tallevik.", "");
        }
        return new Answer(-1, "Nothing to confirm.", "");
    }

    // Records: type}length}content, the length counting the characters of content.

    static void raw(StringBuilder sb, int type, CharSequence content) {
        sb.append(type).append('}').append(content.length()).append('}').append(content);
    }

    static void record(StringBuilder sb, int type, Object... fields) {
        StringBuilder content = new StringBuilder();
        for (Object f : fields)
            content.append(f).append('}');
        raw(sb, type, content);
    }

    static void caption(StringBuilder sb, String text) {
        raw(sb, 103, text);
    }

    static void header(StringBuilder sb, String text) {
        record(sb, 112, 0, text, "", 0);
    }

    String teamList() {
        StringBuilder sb = new StringBuilder().append(rows("team").size()).append('}');
        for (String[] t : rows("team"))
            sb.append(t[1]).append('}');
        return sb.toString();
    }

    String[] find(String kind, int field, String value) {
        for (String[] r : rows(kind))
            if (r[field].equalsIgnoreCase(value))
                return r;
        return null;
    }

    static String param(Map<String, String> p, String name) {
        return p.containsKey(name) ? p.get(name) : p.get("PARAM");
    }

    /** A team by name, or by its number in the team list (the form's choice). */
    String[] team(String name) {
        if (name == null)
            throw new IllegalArgumentException("No team was given.");
        String[] t = find("team", 1, name);
        if (t == null && name.matches("[0-9]+") && Integer.parseInt(name) >= 1 && Integer.parseInt(name) <= rows("team").size())
            t = rows("team").get(Integer.parseInt(name) - 1);
        if (t == null)
            throw new IllegalArgumentException("There is no team called " + name + ".");
        return t;
    }

    /** A match by id, or the current match of a team: live, else the last played, else the next. */
    String[] match(String label) {
        String[] m = label == null ? null : find("match", 1, label);
        if (m != null)
            return m;
        String team = team(label)[1];
        String[] last = null, next = null;
        for (String[] r : rows("match")) {
            if (!r[2].equals(team) && !r[3].equals(team))
                continue;
            if (r[7].equals("live"))
                return r;
            if (r[7].length() > 0)
                last = r;
            else if (next == null)
                next = r;
        }
        if (last == null && next == null)
            throw new IllegalArgumentException(team + " has no matches.");
        return last != null ? last : next;
    }

    /** A league by name, or the league of a team or of a match. */
    String league(String label) {
        if (label != null && find("team", 2, label) != null)
            return find("team", 2, label)[2];
        if (label != null && find("match", 1, label) != null)
            label = find("match", 1, label)[2];
        return team(label)[2];
    }

    boolean live(String[] m) {
        return m[7].equals("live");
    }

    /** The score of a match: a live one counts the goals up to the clock's minute. */
    String score(String[] m, int upTo) {
        if (!live(m))
            return m[7].length() > 0 ? m[7] : "v";
        int home = 0, away = 0;
        for (String[] e : rows("event"))
            if (e[1].equals(m[1]) && e[3].equals("1") && Integer.parseInt(e[2]) <= upTo) {
                if (e[4].equals(m[2]))
                    home++;
                else
                    away++;
            }
        return home + "-" + away;
    }

    String status(String[] m, int minute) {
        if (!live(m))
            return m[6];
        return minute >= 90 ? "FT" : minute + "'";
    }

    int kind(String[] m, int minute) {
        if (!live(m))
            return m[7].length() > 0 ? 2 : 0;
        return minute >= 90 ? 2 : 1;
    }

    boolean goalSince(String[] m, long since, int minute) {
        for (String[] e : rows("event"))
            if (e[1].equals(m[1]) && e[3].equals("1") && Integer.parseInt(e[2]) >= since && Integer.parseInt(e[2]) <= minute)
                return true;
        return false;
    }

    String[] layout() {
        return rows("layout").get(0);
    }

    void layoutRecord(StringBuilder sb) {
        String[] l = layout();
        Object[] fields = new Object[15];
        System.arraycopy(l, 1, fields, 0, 15);
        record(sb, 99, fields);
    }

    // The main view: the layout, the team's match, league position, last result and fixtures.
    Answer main(Client c, String version, long time) {
        int code = 0;
        String text = "";
        if (!c.told && compareVersions(version, settings.get("latestVersion")) < 0) {
            c.told = true;
            code = 100;
            text = "Tallevik " + settings.get("latestVersion") + " is available. Download it from the Kestrel football pages.";
        }
        long stamp = stamp();
        if (stamp <= time)
            return new Answer(code, text, "");
        int minute = minute();
        StringBuilder sb = new StringBuilder().append(stamp).append('}');
        layoutRecord(sb);
        caption(sb, c.team + " today");
        String[] m = match(c.team);
        record(sb, 109, 0, COMMENTARY | MATCH_DETAILS | PLAYER_STATS | MATCH_STATS | LINEUP, m[1],
                live(m) ? "statuson" : "fulltime", m[2], m[3], m[2] + " v " + m[3], m[5], "HT",
                live(m) ? score(m, Math.min(45, minute)) : "", status(m, minute), score(m, minute), 1001, 0);
        String[] t = team(c.team);
        int position = table(t[2]).indexOf(t) + 1;
        record(sb, 107, 1, position + ". " + t[1], t[2], 0, points(t) + " pts", "", 0, UNFOCUS, WHITE, WHITE, FOCUS,
                LEAGUE_TABLE | PLAYER_STATS, t[1]);
        for (String[] r : rows("match"))
            if ((r[2].equals(c.team) || r[3].equals(c.team)) && !live(r) && r[7].length() > 0)
                record(sb, 102, 0, MATCH_DETAILS | MATCH_STATS, r[1], "fulltime", r[2] + " v " + r[3], r[6],
                        r[5], r[7], 0, 0, 0, 0, 1001, 0);
        record(sb, 109, 0, 0, "", "", "Match day", "tickets & travel", "", "", "", "", "", "", 75, 0);
        record(sb, 108, 0, "Live now", "", 0, 0, 0, 0, 0);
        for (String[] r : rows("match"))
            if (live(r))
                record(sb, 110, r[1], 0, 0, r[2] + " v " + r[3], r[5], kind(r, minute), status(r, minute),
                        score(r, minute), COMMENTARY | LIVE_COMMENTARY | MATCH_DETAILS | MATCH_STATS | LINEUP, r[1]);
        return new Answer(code, text, sb.toString());
    }

    String gameInfo(int minute) {
        int n = 0;
        for (String[] r : rows("match"))
            if (live(r))
                n++;
        return n + " live, " + (minute >= 90 ? "full time" : minute + "'");
    }

    // The lineup view: first the live rows and their events, then cache entries for each later stamp.
    Answer live(long time) {
        int minute = minute();
        long stamp = stamp();
        StringBuilder sb = new StringBuilder().append(gameInfo(minute)).append('}');
        if (stamp <= time)
            return new Answer(0, "", sb.toString());
        sb.append(stamp).append('}');
        for (String[] r : rows("match")) {
            if (!live(r))
                continue;
            int flags = COMMENTARY | MATCH_DETAILS | MATCH_STATS | LINEUP;
            if (time == 0) {
                record(sb, 114, r[1], 0, 0, r[2] + " v " + r[3], r[5], kind(r, minute), status(r, minute),
                        score(r, minute), flags, r[1]);
                eventRows(sb, r, minute);
            } else {
                if (goalSince(r, time, minute))
                    flags |= NEW_GOAL;
                sb.append("0}0}").append(r[1]).append('}').append(kind(r, minute)).append('}')
                        .append(status(r, minute)).append('}').append(score(r, minute)).append('}').append(flags).append('}');
            }
        }
        return new Answer(0, "", sb.toString());
    }

    void eventRows(StringBuilder sb, String[] m, int minute) {
        for (String[] e : rows("event"))
            if (e[1].equals(m[1]) && Integer.parseInt(e[2]) <= minute)
                record(sb, 104, e[3], e[4], e[2] + "'", e[5], e[6], 0, 0, 0, 0);
    }

    // Commentary for one team's match, or for every live match: the status row, then the lines newer
    // than the client's stamp, newest first.
    Answer commentary(String team, long time) {
        int minute = minute();
        long stamp = stamp();
        if (stamp <= time)
            return new Answer(0, "", "");
        List<String[]> matches = new ArrayList<String[]>();
        if (team == null) {
            for (String[] r : rows("match"))
                if (live(r))
                    matches.add(r);
        } else
            matches.add(match(team));
        StringBuilder sb = new StringBuilder().append(stamp).append('}');
        String[] first = matches.isEmpty() ? null : matches.get(0);
        if (first != null)
            record(sb, 111, first[1], 0, 0, team == null ? gameInfo(minute) : first[2] + " v " + first[3], first[5],
                    kind(first, minute), status(first, minute), score(first, minute), 0, first[1]);
        List<String[]> lines = rows("comment");
        for (int i = lines.size() - 1; i >= 0; i--) {
            String[] l = lines.get(i);
            int at = Integer.parseInt(l[2]);
            for (String[] m : matches)
                if (l[1].equals(m[1]) && at >= time && (at <= minute || !live(m)))
                    record(sb, 103, at + "'", (team == null ? m[2] + " v " + m[3] + ": " : "") + l[3]);
        }
        return new Answer(0, "", sb.toString());
    }

    int points(String[] t) {
        return 3 * Integer.parseInt(t[4]) + Integer.parseInt(t[5]);
    }

    List<String[]> table(String league) {
        List<String[]> l = new ArrayList<String[]>();
        for (String[] t : rows("team"))
            if (t[2].equals(league))
                l.add(t);
        Collections.sort(l, (a, b) -> points(b) - points(a));
        return l;
    }

    String leagueTable(String league) {
        StringBuilder sb = new StringBuilder();
        header(sb, league);
        int pos = 1;
        for (String[] t : table(league))
            record(sb, 107, pos, pos++ + ". " + t[1], "P" + t[3] + " W" + t[4] + " D" + t[5] + " L" + t[6], 0,
                    points(t) + " pts", "", 0, UNFOCUS, WHITE, WHITE, FOCUS, PLAYER_STATS, t[1]);
        return sb.toString();
    }

    String teamStats(String team) {
        String[] t = team(team);
        StringBuilder sb = new StringBuilder();
        header(sb, t[1] + ", " + t[2]);
        String[] names = {"Played", "Won", "Drawn", "Lost", "Goals for", "Goals against"};
        for (int i = 0; i < names.length; i++)
            record(sb, 108, 0, names[i] + ": " + t[3 + i], "", 0, 0, 0, 0, 0);
        record(sb, 107, 1, (table(t[2]).indexOf(t) + 1) + ". " + t[1], t[2], 0, points(t) + " pts", "", 0,
                UNFOCUS, WHITE, WHITE, FOCUS, LEAGUE_TABLE, t[1]);
        return sb.toString();
    }

    String squad(String team) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : rows("player"))
            if (p[1].equals(team))
                record(sb, 100, p[2], p[3]);
        record(sb, 200, "Loading");
        return sb.toString();
    }

    Answer fixtures(String competition) {
        List<String[]> competitions = rows("competition");
        if (competitions.size() > 1 && competition == null) {
            StringBuilder sb = new StringBuilder();
            StringBuilder combo = new StringBuilder().append("competition}").append(competitions.size()).append('}');
            for (String[] c : competitions)
                combo.append(c[2]).append('}').append(c[1]).append('}');
            raw(sb, 105, combo);
            record(sb, 106, 2052);
            return new Answer(-5, "Please choose a competition.", sb.toString());
        }
        if (competition != null && find("competition", 1, competition) == null)
            return new Answer(-1, "There is no such competition.", "");
        return new Answer(0, "", matches(null, competition));
    }

    /** Results, then fixtures, of one team or competition (null: all). */
    String matches(String[] team, String competition) {
        StringBuilder sb = new StringBuilder();
        for (int pass = 0; pass < 2; pass++) {
            caption(sb, pass == 0 ? "Results" : "Fixtures");
            for (String[] r : rows("match")) {
                boolean played = r[7].length() > 0 && !live(r);
                if (played != (pass == 0) || (competition != null && !r[4].equals(competition))
                        || (team != null && !r[2].equals(team[1]) && !r[3].equals(team[1])))
                    continue;
                record(sb, 110, r[1], 0, 0, r[2] + " v " + r[3], r[5], played ? 2 : 0, r[6], played ? r[7] : "",
                        MATCH_DETAILS | (played ? MATCH_STATS : 0), r[1]);
            }
        }
        return sb.toString();
    }

    String matchStats(String[] m) {
        StringBuilder sb = new StringBuilder();
        header(sb, m[2] + " v " + m[3]);
        for (String[] s : rows("stat"))
            if (s[1].equals(m[1]))
                record(sb, 107, 1, s[2], m[2] + " - " + m[3], 0, s[3] + " - " + s[4], "", 0, UNFOCUS, WHITE, WHITE,
                        FOCUS, 0, m[1]);
        return sb.toString();
    }

    String lineup(String[] m) {
        StringBuilder sb = new StringBuilder();
        header(sb, m[2] + " v " + m[3]);
        for (String[] p : rows("player"))
            if (p[1].equals(m[2]) || p[1].equals(m[3]))
                record(sb, 100, p[2], p[3] + " (" + p[1] + ")");
        return sb.toString();
    }

    String players(String[] t) {
        StringBuilder sb = new StringBuilder();
        header(sb, t[1] + " players");
        for (String[] p : rows("player"))
            if (p[1].equals(t[1]))
                record(sb, 110, p[2], 0, 0, p[3], p[4] + " #" + p[2], 0, p[5] + " goals", "", 0, p[3]);
        return sb.toString();
    }

    String matchDetails(String[] m) {
        StringBuilder sb = new StringBuilder();
        int minute = minute();
        header(sb, m[2] + " " + score(m, minute) + " " + m[3]);
        record(sb, 108, 0, m[5], "", 0, 0, 0, 0, 0);
        record(sb, 108, 0, m[6] + ", " + find("competition", 1, m[4])[2], "", 0, 0, 0, 0, 0);
        eventRows(sb, m, live(m) ? minute : 90);
        return sb.toString();
    }

    // News: PARAM 0 the user's team, 1 all teams; team=n the n-th team of the other-team form.
    String newsList(Client c, Map<String, String> p) {
        String team = p.containsKey("team") ? team(p.get("team"))[1] : "0".equals(p.get("PARAM")) ? c.team : null;
        if (team == null && !"1".equals(p.get("PARAM")))
            throw new IllegalArgumentException("There is no such news choice.");
        StringBuilder sb = new StringBuilder();
        for (String[] n : rows("news"))
            if (team == null || n[2].equals(team))
                record(sb, 102, 0, NEWS_ITEM, n[1], "", n[5], n[3], n[2], "", 0, 0, 0, 0, 78, 0);
        return sb.toString();
    }

    Answer newsItem(Client c, String id) {
        String[] n = id == null ? null : find("news", 1, id);
        if (n == null)
            return new Answer(-1, "There is no such news item.", "");
        if (n[4].equals("1") && !c.consents.contains(n[1])) {
            c.refused = n[1];
            return new Answer(-4, "This is a premium item. Do you want to read it?", "");
        }
        return new Answer(0, "", n[5] + ". " + n[6] + "}");
    }

    String events() {
        String[] e = rows("events").get(0);
        List<String[]> links = rows("link");
        StringBuilder sb = new StringBuilder().append(e[1]).append('}').append(e[2]).append('}').append(links.size()).append('}');
        for (String[] l : links)
            sb.append(l[1]).append('}').append(l[2]).append('}').append(l[3]).append('}').append(l[4]).append('}');
        return sb.toString();
    }

    String otherTeams() {
        StringBuilder sb = new StringBuilder();
        caption(sb, "Choose a team");
        StringBuilder combo = new StringBuilder().append("team}").append(rows("team").size()).append('}');
        int i = 1;
        for (String[] t : rows("team"))
            combo.append(t[1]).append('}').append(i++).append('}');
        raw(sb, 105, combo);
        record(sb, 37);
        record(sb, 115, 3100);
        return sb.toString();
    }

    Answer account(Client c) {
        StringBuilder sb = new StringBuilder().append(c.subscribed ? 1 : 0).append('}');
        record(sb, 108, 0, "Team: " + c.team, "", 0, 0, 0, 0, 0);
        for (String[] a : rows("account"))
            record(sb, 108, 0, a[1] + ": " + a[2], "", 0, 0, 0, 0, 0);
        return new Answer(0, "", sb.toString());
    }
}
