// Stand-in for the outside servers the app talks to: the Marzban panel (PanelApi), the subscription
// links it hands out (SubscriptionFetcher) and the exit-IP lookup (IpInfoFetcher), written from what
// those classes ask. Its users, links and ISP come from a data file (users.properties beside it).
// Run: java stubs/server/PanelServer.java stubs/server/users.properties 8080   (port 0 = any free one)
// Tests start it in-process: PanelServer.start(0, Path.of("stubs/server/users.properties")).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PanelServer {

    public static void main(String[] args) throws IOException {
        Path data = Path.of(args.length > 0 ? args[0] : "stubs/server/users.properties");
        HttpServer server = start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, data);
        int port = server.getAddress().getPort();
        System.out.println("Panel URL:        http://127.0.0.1:" + port);
        System.out.println("IP lookup:        -Dalsarix.ipInfoUrl=http://127.0.0.1:" + port + "/ip");
    }

    /** Binds 127.0.0.1:[port] (0 = any free port), serves the users of [dataFile] and returns the started server. */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        Properties data = new Properties();
        try (Reader r = Files.newBufferedReader(dataFile)) {
            data.load(r);
        }
        Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> username
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        // POST api/admin/token, form fields username and password.
        server.createContext("/api/admin/token", ex -> {
            Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String user = form.getOrDefault("username", "");
            String password = data.getProperty(user + ".password");
            if (!"POST".equals(ex.getRequestMethod()) || password == null || !password.equals(form.get("password"))) {
                send(ex, 401, "{\"detail\":\"Incorrect username or password\"}", null);
                return;
            }
            String token = UUID.randomUUID().toString();
            // Tokens here are random UUIDs kept in memory with no expiry, whereas Marzban issues
            // JWTs that lapse after a set time.
            tokens.put(token, user);
            send(ex, 200, "{\"access_token\":" + str(token) + ",\"token_type\":\"bearer\"}", null);
        });

        // GET api/user/{username} with "Authorization: Bearer <token>" of that user.
        server.createContext("/api/user/", ex -> {
            String user = decode(ex.getRequestURI().getPath().substring("/api/user/".length()));
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            // Only a token issued under the same name as the path passes. In Marzban the token
            // belongs to an admin and can read any user.
            if (!auth.startsWith("Bearer ") || !user.equals(tokens.get(auth.substring(7)))) {
                send(ex, 401, "{\"detail\":\"Not authenticated\"}", null);
                return;
            }
            long used = num(data, user, "upload") + num(data, user, "download");
            long limit = num(data, user, "total");
            long expire = num(data, user, "expire");
            boolean hasSub = Boolean.parseBoolean(data.getProperty(user + ".subscription"));
            // This link ends in the plain username, while Marzban's subscription URLs end in a
            // signed token.
            String subUrl = hasSub ? "http://" + ex.getRequestHeaders().getFirst("Host") + "/sub/" + user : null;
            List<String> quoted = new ArrayList<>();
            for (String link : links(data, user)) quoted.add(str(link));
            send(ex, 200, "{\"username\":" + str(user)
                    + ",\"status\":" + str(data.getProperty(user + ".status", "active"))
                    + ",\"used_traffic\":" + used
                    + ",\"data_limit\":" + (limit > 0 ? limit : "null")
                    + ",\"expire\":" + (expire > 0 ? expire : "null")
                    + ",\"subscription_url\":" + str(subUrl)
                    + ",\"links\":[" + String.join(",", quoted) + "]}", null);
        });

        // The subscription_url above: the links as a base64 body, usage in subscription-userinfo.
        server.createContext("/sub/", ex -> {
            String user = decode(ex.getRequestURI().getPath().substring("/sub/".length()));
            if (!Boolean.parseBoolean(data.getProperty(user + ".subscription"))) {
                send(ex, 404, "Not found", null);
                return;
            }
            // Marzban picks the output format from the client's User-Agent; this stub always
            // returns base64 of the newline-joined raw links.
            String body = Base64.getEncoder().encodeToString(
                    String.join("\n", links(data, user)).getBytes(StandardCharsets.UTF_8));
            String info = "upload=" + num(data, user, "upload") + "; download=" + num(data, user, "download")
                    + "; total=" + num(data, user, "total") + "; expire=" + num(data, user, "expire");
            send(ex, 200, body, info);
        });

        // The exit-IP lookup: the caller's address and the data file's ISP.
        server.createContext("/ip", ex -> {
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            send(ex, 200, "{\"ip\":" + str(ip) + ",\"connection\":{\"isp\":" + str(data.getProperty("isp", "")) + "}}", null);
        });

        server.start();
        return server;
    }

    private static List<String> links(Properties data, String user) {
        String all = data.getProperty(user + ".links", "").trim();
        return all.isEmpty() ? List.of() : List.of(all.split("\\s+"));
    }

    private static long num(Properties data, String user, String key) {
        return Long.parseLong(data.getProperty(user + "." + key, "0").trim());
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) out.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String str(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, String body, String userInfo) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        boolean json = body.startsWith("{");
        ex.getResponseHeaders().set("Content-Type", json ? "application/json" : "text/plain; charset=utf-8");
        if (userInfo != null) ex.getResponseHeaders().set("subscription-userinfo", userInfo);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
