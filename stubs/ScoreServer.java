// Stands in for the game's score server (a plain stand-in, not the real one); the JVM's http.proxyHost/http.proxyPort point the game at it.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers the four score-server calls the game makes (GameScreen.submitRequest, GameView.fetchLeaderboard).
 * Requests come either as proxy requests (absolute URI, any host) or as plain paths; only the path and
 * query are looked at. Replies carry no trailing newline.
 * Usage: java ScoreServer [port]   (default 8088, bound to 127.0.0.1)
 */
public class ScoreServer implements HttpHandler {
    private final Map<String, String> passwords = new HashMap<String, String>();        // name -> password
    private final Map<String, Integer> best = new LinkedHashMap<String, Integer>();     // name -> best score, first-come order

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        System.out.println("ScoreServer listening on 127.0.0.1:" + port);
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
        String reply;
        int status = 200;
        if (path.endsWith("/app/api2/register.jsp")) {
            reply = register(q.get("u"));
        } else if (path.endsWith("/app/api2/checklogin.jsp")) {
            String p = passwords.get(q.get("u"));
            reply = p != null && p.equals(q.get("p")) ? "OK" : "ERROR";
        } else if (path.endsWith("/app/api2/hs.jsp")) {
            reply = highScore(q.get("u"), q.get("s"));
        } else if (path.endsWith("/app/api2/leaderboard.jsp")) {
            reply = leaderboard(q.get("p"), q.get("s"));
        } else {
            status = 404;
            reply = "ERROR";
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply);
        byte[] body = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** OK$NAME$PASSWORD$ : GameScreen.parseResponse(1) reads the text between the 1st/2nd and 2nd/3rd '$'. */
    private String register(String u) {
        // The login entry (GameScreen.charTable) can type A-Z and 0-9; keep names to 7 characters.
        StringBuffer base = new StringBuffer();
        String src = u == null ? "" : u.toUpperCase();
        for (int i = 0; i < src.length() && base.length() < 7; i++) {
            char c = src.charAt(i);
            if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') base.append(c);
        }
        if (base.length() == 0) base.append("PLAYER");
        String name = base.toString();
        for (int n = 2; passwords.containsKey(name); n++) {
            String suffix = String.valueOf(n);
            name = base.substring(0, Math.min(base.length(), 7 - suffix.length())) + suffix;
        }
        String password = String.valueOf(1000 + ((name.hashCode() * 31 + passwords.size()) & 0x7fffffff) % 9000);
        passwords.put(name, password);
        return "OK$" + name + "$" + password + "$";
    }

    private String highScore(String u, String s) {
        if (u == null || !passwords.containsKey(u)) return "ERROR";
        int score;
        try {
            score = Integer.parseInt(s.trim());
        } catch (Exception e) {
            return "ERROR";
        }
        Integer old = best.get(u);
        if (old == null || score > old.intValue()) best.put(u, Integer.valueOf(score));
        return "OK";
    }

    /** OK$TOTAL#name$score#...# : GameView.parseLeaderboard needs a '#' after every score; pages start at 1. */
    private String leaderboard(String p, String s) {
        int page, size;
        try {
            page = Integer.parseInt(p.trim());
            size = s == null ? 5 : Integer.parseInt(s.trim());
        } catch (Exception e) {
            return "ERROR$-1#";
        }
        if (page < 1 || size < 1) return "ERROR$-1#";
        List<Map.Entry<String, Integer>> rows = new ArrayList<Map.Entry<String, Integer>>(best.entrySet());
        Collections.sort(rows, new Comparator<Map.Entry<String, Integer>>() {   // stable: ties keep first-come order
            public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        StringBuffer out = new StringBuffer("OK$").append(rows.size()).append('#');
        for (int i = (page - 1) * size; i < rows.size() && i < page * size; i++)
            out.append(rows.get(i).getKey()).append('$').append(rows.get(i).getValue()).append('#');
        return out.toString();
    }

    /** Decodes %XX only: the game never encodes a space as '+', and a raw '+' can be a typed character. */
    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k.replace("+", "%2B"), "UTF-8"), URLDecoder.decode(v.replace("+", "%2B"), "UTF-8"));
            } catch (IllegalArgumentException e) {
                q.put(k, v);
            }
        }
        return q;
    }
}
