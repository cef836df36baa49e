// Replacement for the application-control server: the link to one PAM server (enable, modify, disable; the Authorization header must carry
// the API token this server issued), the users it knows, and the web-client sessions it opens for a PAM ticket once PAM's REST API
// (validateTicketId, called with the linked PAM's API key) vouches for it. Answer codes: 20000 done, 10004 already linked, 10005 not linked,
// 10006 a parameter missing.
package servers.acp;

import com.sun.net.httpserver.Headers;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONObject;

import servers.HttpsReplacement;

public class AcpServer extends HttpsReplacement {
    private final String token;
    private final Set<String> users = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, String> sessions = new HashMap<>();
    private JSONObject pam;

    /** Listens on the loopback port (0: a free one), accepting the token and knowing the users ("name" for PAM's own users, "DOMAIN\name"). */
    public AcpServer(int port, String token, String... users) throws Exception {
        super(port);
        this.token = token;
        this.users.addAll(Arrays.asList(users));
    }

    @Override
    protected Object[] answer(String path, Map<String, String> p, Headers headers) throws Exception {
        if ("/logout.do".equals(path)) {
            return sessions.remove(p.getOrDefault("ticket", "")) == null ? reply(404, "Failed", null) : reply(200, "Success", 20000);
        }
        if ("/webclient".equals(path)) {
            return open(p.getOrDefault("ticket", ""));
        }
        if (!"/PAMDCRequestServlet".equals(path)) {
            return reply(404, "Failed", null);
        }
        if (!token.equals(headers.getFirst("Authorization"))) {
            return reply(401, "Failed", null);
        }
        String action = p.getOrDefault("action", "");
        if ("integratePAM".equals(action) && pam != null) {
            return reply(200, "Failed", 10004);
        }
        if (!"integratePAM".equals(action) && pam == null) {
            return reply(200, "Failed", 10005);
        }
        switch (action) {
            case "integratePAM":
            case "modifyPAMIntegration":
                for (String name : new String[] {"serverName", "serverPort", "pamAuthKey"}) {
                    if (p.getOrDefault(name, "").isBlank()) {
                        return reply(200, "Failed", 10006);
                    }
                }
                pam = new JSONObject(p);
                return reply(200, "Success", 20000);
            case "disablePAMIntegration":
                pam = null;
                sessions.clear();
                return reply(200, "Success", 20000);
            case "validatePAMUser":
                String user = p.getOrDefault("userName", ""), domain = p.getOrDefault("userDomain", "-");
                if (user.isBlank()) {
                    return reply(200, "Failed", 10006);
                }
                return users.contains("-".equals(domain) ? user : domain + "\\" + user) ? reply(200, "Success", 20000) : reply(200, "Failed", null);
            default:
                return reply(200, "Failed", 10006);
        }
    }

    /** Opens the web client's session for the ticket when the linked PAM server says whose it is. */
    private Object[] open(String ticket) throws Exception {
        if (pam == null) {
            return reply(200, "Failed", 10005);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + pam.getString("serverName") + ":" + pam.getString("serverPort")
                + "/restapi/json/v1/acp/validateTicketId?ticketId=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8)))
                .header("AUTHTOKEN", pam.getString("pamAuthKey")).POST(HttpRequest.BodyPublishers.noBody()).build();
        JSONObject operation = new JSONObject(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body()).getJSONObject("operation");
        JSONObject result = operation.getJSONObject("result");
        if (result.optInt("statusCode") != 20000) {
            return new Object[] {401, new JSONObject().put("status", "Failed").put("message", result.opt("message"))};
        }
        JSONObject user = operation.getJSONObject("details");
        sessions.put(ticket, user.getString("userName"));
        return new Object[] {200, new JSONObject(user.toMap()).put("status", "Success").put("statusCode", 20000)};
    }

    private static Object[] reply(int status, String outcome, Integer code) {
        return new Object[] {status, new JSONObject().put("status", outcome).putOpt("statusCode", code)};
    }

    /** The user of the web-client session the ticket opened, or null. */
    public synchronized String session(String ticket) {
        return sessions.get(ticket);
    }

    /** The linked PAM server's serverName, serverPort and pamAuthKey, or null. */
    public synchronized JSONObject linked() {
        return pam;
    }

    /** Started by OutsideServers: port PAM360_ACP_PORT (default free), token PAM360_ACP_TOKEN (default random), users PAM360_ACP_USERS ("a,DOMAIN\b"). */
    public static String start() throws Exception {
        AcpServer server = new AcpServer(Integer.parseInt(setting("PAM360_ACP_PORT", "0")), setting("PAM360_ACP_TOKEN", UUID.randomUUID().toString()),
                setting("PAM360_ACP_USERS", "").split(","));
        server.trust();
        return "127.0.0.1:" + server.getPort() + " token " + server.token + " users " + server.users;
    }
}
