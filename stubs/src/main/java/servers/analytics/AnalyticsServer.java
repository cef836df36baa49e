// Replacement for the analytics server's API (HTTPS, /api/<mail>[/<database>/<view>]?ZOHO_ACTION=..&authtoken=..): its accounts, their
// databases and dashboards, named by id and answered as asked (database name, owned dashboards, a dashboard's view URL).
package servers.analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.Tls;

public class AnalyticsServer {
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** database id -> {owner, name}; dashboard id -> {database, name, key}. */
    private final Map<Long, String[]> databases = new ConcurrentSkipListMap<>(), dashboards = new ConcurrentSkipListMap<>();
    private final AtomicLong ids = new AtomicLong(1000);
    private final HttpsServer server;

    /** Listens on 127.0.0.1:port (0: a free port). */
    public AnalyticsServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void addAccount(String mail, String authToken) {
        tokens.put(mail, authToken);
    }

    /** Answers the new database's id. */
    public long addDatabase(String owner, String name) {
        long id = ids.incrementAndGet();
        databases.put(id, new String[] {owner, name});
        return id;
    }

    /** Answers the new dashboard's id. */
    public long addDashboard(long databaseId, String name) {
        long id = ids.incrementAndGet();
        dashboards.put(id, new String[] {String.valueOf(databaseId), name, UUID.randomUUID().toString().replace("-", "")});
        return id;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().substring(5).split("/");
            Map<String, String> q = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String mail = path[0], action = q.getOrDefault("ZOHO_ACTION", "");
            JSONObject response = new JSONObject().put("uri", exchange.getRequestURI().getPath()).put("action", action);
            if (!tokens.containsKey(mail) || !tokens.get(mail).equals(q.get("authtoken"))) {
                send(exchange, 401, response.put("error", error(401, "Invalid authtoken")));
                return;
            }
            if ("GETDATABASENAME".equals(action) && path.length == 1) {
                String[] db = databases.get(q.getOrDefault("DBID", "").matches("\\d{1,18}") ? Long.valueOf(q.get("DBID")) : null);
                if (db == null || !db[0].equals(mail)) {
                    send(exchange, 400, response.put("error", error(400, "No database with id " + q.get("DBID"))));
                    return;
                }
                response.put("result", new JSONObject().put("dbname", db[1]));
            } else if ("GETDASHBOARDS".equals(action) && path.length == 1) {
                JSONArray list = new JSONArray();
                dashboards.forEach((id, d) -> {
                    String[] db = databases.get(Long.valueOf(d[0]));
                    if (db[0].equals(mail)) {
                        list.put(new JSONObject().put("id", String.valueOf(id)).put("name", d[1]).put("dbName", db[1]));
                    }
                });
                response.put("result", new JSONObject().put("dashboards", list));
            } else if ("GETVIEWURL".equals(action) && path.length == 3) {
                String db = URLDecoder.decode(path[1], StandardCharsets.UTF_8), view = URLDecoder.decode(path[2], StandardCharsets.UTF_8);
                Map.Entry<Long, String[]> found = dashboards.entrySet().stream().filter(e -> e.getValue()[1].equals(view)
                        && databases.get(Long.valueOf(e.getValue()[0]))[0].equals(mail) && databases.get(Long.valueOf(e.getValue()[0]))[1].equals(db)).findFirst().orElse(null);
                if (found == null) {
                    send(exchange, 400, response.put("error", error(400, "No view " + view + " in database " + db)));
                    return;
                }
                response.put("result", new JSONObject().put("viewurl", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/open-view/" + found.getKey() + "?ZOHO_VIEW_KEY=" + found.getValue()[2]));
            } else {
                send(exchange, 400, response.put("error", error(400, "Unsupported action " + action)));
                return;
            }
            send(exchange, 200, response);
        }
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static void send(HttpExchange exchange, int status, JSONObject response) throws IOException {
        byte[] bytes = new JSONObject().put("response", response).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * Started by OutsideServers: port PAM360_ANALYTICS_PORT (default free), accounts PAM360_ANALYTICS_USERS ("mail:authtoken,..."), dashboards
     * PAM360_ANALYTICS_DASHBOARDS ("mail/database/dashboard,...", a database made on its first mention).
     */
    public static String start() throws Exception {
        AnalyticsServer server = new AnalyticsServer(Integer.parseInt(setting("PAM360_ANALYTICS_PORT", "0")));
        for (String user : setting("PAM360_ANALYTICS_USERS", "").split(",")) {
            if (user.contains(":")) {
                server.addAccount(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
            }
        }
        Map<String, Long> made = new HashMap<>();
        for (String d : setting("PAM360_ANALYTICS_DASHBOARDS", "").split(",")) {
            String[] f = d.split("/", 3);
            if (f.length == 3) {
                server.addDashboard(made.computeIfAbsent(f[0] + "/" + f[1], k -> server.addDatabase(f[0], f[1])), f[2]);
            }
        }
        Tls.trust("analytics-" + server.getPort());
        return "https://127.0.0.1:" + server.getPort() + " accounts " + server.tokens.keySet() + " databases (mail/name=DBID) " + made;
    }

    private static String setting(String name, String def) {
        return System.getProperty(name, System.getenv().getOrDefault(name, def));
    }
}
