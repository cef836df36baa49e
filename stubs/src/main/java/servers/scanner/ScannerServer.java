// Replacement for the vulnerability scanner's REST API (v3, HTTPS, HTTP Basic login): its shared scan credentials, each with the service
// it logs in to, read and replaced as asked. Secrets are kept but, as the scanner does, the password never answered.
package servers.scanner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

import servers.Tls;

public class ScannerServer {
    private static final String PATH = "/api/3/shared_credentials";
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Map<Long, JSONObject> credentials = new ConcurrentSkipListMap<>();
    private final AtomicLong ids = new AtomicLong();
    private final HttpsServer server;

    /** Listens on 127.0.0.1:port (0: a free port). */
    public ScannerServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void addUser(String name, String password) {
        users.put(name, password);
    }

    /** Adds a shared credential {name, account: {service, username, password, ...}, ...}; answers its id. */
    public long addCredential(JSONObject credential) {
        long id = ids.incrementAndGet();
        credentials.put(id, new JSONObject(credential.toString()).put("id", id));
        return id;
    }

    /** The stored credential, secrets included. */
    public JSONObject getCredential(long id) {
        return credentials.get(id);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String[] login = auth != null && auth.startsWith("Basic ") ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : null;
            if (login == null || login.length < 2 || !login[1].equals(users.get(login[0]))) {
                send(exchange, 401, error(401, "Authentication failed"));
                return;
            }
            String rest = exchange.getRequestURI().getPath().substring(PATH.length());
            String method = exchange.getRequestMethod();
            if (rest.isEmpty() || "/".equals(rest)) {
                if (!"GET".equals(method)) {
                    send(exchange, 405, error(405, "Method not allowed"));
                    return;
                }
                JSONArray resources = new JSONArray();
                credentials.values().forEach(c -> resources.put(shown(c)));
                // Every credential comes back in one response with no page object, and page or
                // size query parameters are never read.
                send(exchange, 200, new JSONObject().put("resources", resources).put("links", links(PATH)));
                return;
            }
            long id = rest.substring(1).matches("\\d{1,18}") ? Long.parseLong(rest.substring(1)) : -1;
            JSONObject credential = credentials.get(id);
            if (credential == null) {
                send(exchange, 404, error(404, "Shared credential " + rest.substring(1) + " not found"));
            } else if ("GET".equals(method)) {
                send(exchange, 200, shown(credential));
            } else if ("PUT".equals(method)) {
                JSONObject update = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject account = update.optJSONObject("account");
                if (account == null || !credential.getJSONObject("account").optString("service").equals(account.optString("service"))) {
                    send(exchange, 400, error(400, "The service of a shared credential cannot be changed"));
                    return;
                }
                credentials.put(id, update.put("id", id));
                send(exchange, 200, new JSONObject().put("links", links(PATH + "/" + id)));
            } else {
                // DELETE ends in this 405, and so does POST to the collection above, so
                // credentials can only be added through addCredential, whereas the scanner's API
                // creates and deletes shared credentials.
                send(exchange, 405, error(405, "Method not allowed"));
            }
        }
    }

    /** The credential as the scanner answers it: without the account's password. */
    private static JSONObject shown(JSONObject credential) {
        JSONObject copy = new JSONObject(credential.toString());
        if (copy.optJSONObject("account") != null) {
            copy.getJSONObject("account").remove("password");
        }
        return copy.put("links", links(PATH + "/" + credential.getLong("id")));
    }

    private static JSONArray links(String path) {
        return new JSONArray().put(new JSONObject().put("href", path).put("rel", "self"));
    }

    private static JSONObject error(int status, String message) {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * Started by OutsideServers: port PAM360_SCANNER_PORT (default free), users PAM360_SCANNER_USERS ("name:password,..."), shared credentials
     * PAM360_SCANNER_CREDENTIALS ("name:service:username:password,...").
     */
    public static String start() throws Exception {
        ScannerServer server = new ScannerServer(Integer.parseInt(setting("PAM360_SCANNER_PORT", "0")));
        for (String user : setting("PAM360_SCANNER_USERS", "").split(",")) {
            if (user.contains(":")) {
                server.addUser(user.substring(0, user.indexOf(':')), user.substring(user.indexOf(':') + 1));
            }
        }
        for (String c : setting("PAM360_SCANNER_CREDENTIALS", "").split(",")) {
            String[] f = c.split(":", 4);
            if (f.length == 4) {
                server.addCredential(new JSONObject().put("name", f[0]).put("account", new JSONObject().put("service", f[1]).put("username", f[2]).put("password", f[3])));
            }
        }
        Tls.trust("scanner-" + server.getPort());
        return "https://127.0.0.1:" + server.getPort() + " users " + server.users.keySet() + " credentials " + server.credentials.keySet();
    }

    private static String setting(String name, String def) {
        return System.getProperty(name, System.getenv().getOrDefault(name, def));
    }
}
