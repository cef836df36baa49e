// Replacement of the circuits service's on-premises bridge: joins an organization of the circuits API (registering its host, port, system
// and version), keeps the credentials it is given (the server's API key, which a circuit's credential step sends back when it asks the
// server for a password: POST /vault/password), and relays requests to the cloud: POST /rest/api_v1/circuits?_url=<target>&_method=<method>
// &<more query> goes to the target with that method.
package servers.circuits;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class BridgeServer extends Replacement {
    public static final String VERSION = "1.0.0";
    private static final String[] RELAYED_HEADERS = {"Authorization", "Content-Type", "X-ZOHO-SERVICE", "qntrl_new_app_version", "qntrl-new-app-version"};
    private final String api;
    private final HttpClient http = HttpClient.newHttpClient();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    /** Credential id -> {name, type, api_key, append_type, param_name, service}. */
    private final Map<Long, JSONObject> credentials = new ConcurrentHashMap<>();

    /** Starts one more bridge: arguments the circuits API's base URL and the loopback port (0: a free one). */
    public static void main(String[] args) throws Exception {
        System.out.println("circuits-bridge " + new BridgeServer(args[0]).start(Integer.parseInt(args[1])));
    }

    /** A bridge that joins organizations of the circuits API at this base URL. */
    public BridgeServer(String api) {
        this.api = api;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String path = req.getPathInfo();
        try {
            if (path.equals("/rest/api_v1/circuits")) {
                relay(req, res);
            } else if (path.equals("/join") && req.getMethod().equals("POST")) {
                String form = "host_name=127.0.0.1&port=" + req.getLocalPort() + "&host_os=" + URLEncoder.encode(System.getProperty("os.name"), StandardCharsets.UTF_8) + "&version=" + VERSION;
                HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(api + "/blueprint/api/" + URLEncoder.encode(String.valueOf(req.getParameter("org")), StandardCharsets.UTF_8) + "/bridge/register"))
                        .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
                send(res, r.statusCode(), new JSONObject(r.body()));
            } else if (path.startsWith("/account/api/credential") && req.getMethod().equals("POST")) {
                Long id = path.length() > 24 ? Long.valueOf(path.substring(24)) : ids.incrementAndGet();
                if (path.length() > 24 && !credentials.containsKey(id)) {
                    send(res, 404, error("credential_not_found"));
                    return;
                }
                JSONObject credential = new JSONObject().put("service", req.getHeader("X-SERVICE-NAME"));
                for (String name : new String[] {"name", "type", "api_key", "append_type", "param_name"}) {
                    credential.put(name, req.getParameter(name));
                }
                credentials.put(id, credential);
                send(res, 200, new JSONObject().put("data", new JSONObject().put("id", id).put("name", credential.get("name"))));
            } else if (path.equals("/vault/password") && req.getMethod().equals("POST")) {
                vault(req, res);
            } else {
                send(res, 404, error("not_found"));
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void relay(HttpServletRequest req, HttpServletResponse res) throws IOException, InterruptedException {
        Map<String, String> params = query(req.getQueryString());
        String target = params.remove("_url"), method = params.remove("_method");
        if (target == null || method == null || !req.getMethod().equals("POST")) {
            send(res, 400, error("invalid_relay"));
            return;
        }
        StringBuilder url = new StringBuilder(target);
        params.forEach((k, v) -> url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        byte[] body = req.getInputStream().readAllBytes();
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url.toString())).method(method.toUpperCase(), body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        for (String h : RELAYED_HEADERS) {
            if (req.getHeader(h) != null) {
                b.header(h, req.getHeader(h));
            }
        }
        HttpResponse<byte[]> r = http.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
        res.setStatus(r.statusCode());
        res.setContentType(r.headers().firstValue("Content-Type").orElse("application/json"));
        res.getOutputStream().write(r.body());
    }

    /** A circuit's credential step: asks the server at pam_url for the password of account on resource mapped to circuit, sending the server's API key as it was told to (header param_name). */
    private void vault(HttpServletRequest req, HttpServletResponse res) throws IOException, InterruptedException {
        JSONObject key = credentials.values().stream().filter(c -> "pam_api_key".equals(c.opt("name"))).findAny().orElse(null);
        if (key == null) {
            send(res, 404, error("no_pam_api_key"));
            return;
        }
        JSONObject details = new JSONObject().put("RESOURCENAME", req.getParameter("resource")).put("ACCOUNTNAME", req.getParameter("account")).put("CIRCUITID", req.getParameter("circuit"));
        String form = "INPUT_DATA=" + URLEncoder.encode(new JSONObject().put("operation", new JSONObject().put("Details", details)).toString(), StandardCharsets.UTF_8);
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(req.getParameter("pam_url") + "/restapi/json/v1/integrations/pta/password")).header(key.getString("param_name"), key.getString("api_key"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        res.setStatus(r.statusCode());
        res.getWriter().write(r.body());
    }
}
