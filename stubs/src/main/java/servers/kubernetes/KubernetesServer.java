// A small working replacement of a cluster's Kubernetes API server (the core v1 paths the module calls, and the creates that fill it):
// HTTPS on loopback with the replacements' self-signed certificate made at start and imported into the product's trust store (servers.Tls),
// a bearer token it checks, and namespaces and secrets kept in memory.
package servers.kubernetes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import servers.Tls;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class KubernetesServer {
    private final Map<String, JSONObject> namespaces = new TreeMap<>();
    private final Map<String, Map<String, JSONObject>> secrets = new TreeMap<>();
    private final String token;
    private final HttpsServer server;
    private long version;

    /** Starts on the loopback port (0: a free one), accepting the token (null: a random one). */
    public static KubernetesServer start(int port, String token) throws Exception {
        return new KubernetesServer(port, token == null ? UUID.randomUUID().toString() : token);
    }

    private KubernetesServer(int port, String token) throws Exception {
        this.token = token;
        for (String ns : new String[] {"default", "kube-system", "kube-public", "kube-node-lease"}) {
            namespaces.put(ns, stamp(new JSONObject().put("metadata", new JSONObject().put("name", ns)), "Namespace", null).put("status", new JSONObject().put("phase", "Active")));
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "kubernetes-api");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        Tls.trust("kubernetes-" + getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getURL() {
        return "https://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public String toString() {
        return getURL() + " (bearer token " + token + ")";
    }

    private JSONObject stamp(JSONObject object, String kind, String namespace) {
        JSONObject meta = object.optJSONObject("metadata");
        meta.put("resourceVersion", String.valueOf(++version)).putOpt("namespace", namespace);
        if (!meta.has("uid")) {
            meta.put("uid", UUID.randomUUID().toString()).put("creationTimestamp", Instant.now().toString().replaceAll("\\.\\d+", ""));
        }
        return object.put("apiVersion", "v1").put("kind", kind);
    }

    private static JSONObject list(String kind, Iterable<JSONObject> items) {
        JSONArray array = new JSONArray();
        items.forEach(array::put);
        return new JSONObject().put("apiVersion", "v1").put("kind", kind).put("metadata", new JSONObject()).put("items", array);
    }

    private static JSONObject status(int code, String reason, String message) {
        return new JSONObject().put("apiVersion", "v1").put("kind", "Status").put("metadata", new JSONObject()).put("status", "Failure")
                .put("message", message).put("reason", reason).put("code", code);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().replaceAll("/+$", "").split("/");
        String method = ex.getRequestMethod();
        Object answer;
        int code = 200;
        synchronized (this) {
            JSONObject body = "GET".equals(method) ? null : new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String ns = p.length > 4 && "namespaces".equals(p[3]) ? p[4] : null, name = p.length == 7 ? p[6] : null;
            Map<String, JSONObject> inNs = ns == null ? null : secrets.computeIfAbsent(ns, k -> new TreeMap<>());
            boolean secretPath = p.length > 5 && "secrets".equals(p[5]);
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                answer = status(code = 401, "Unauthorized", "Unauthorized");
            } else if (p.length == 2 && "healthz".equals(p[1])) {
                answer = "ok";
            } else if (p.length < 4 || !"api".equals(p[1]) || !"v1".equals(p[2]) || p.length > 7 || p.length == 5 && ns == null) {
                answer = status(code = 404, "NotFound", "the server could not find the requested resource");
            } else if (p.length == 4 && "secrets".equals(p[3]) && "GET".equals(method)) {
                answer = list("SecretList", () -> secrets.values().stream().flatMap(m -> m.values().stream()).iterator());
            } else if (p.length == 4 && "namespaces".equals(p[3]) && "GET".equals(method)) {
                answer = list("NamespaceList", namespaces.values());
            } else if (p.length == 4 && "namespaces".equals(p[3]) && "POST".equals(method)) {
                String created = body.getJSONObject("metadata").getString("name");
                answer = namespaces.containsKey(created) ? status(code = 409, "AlreadyExists", "namespaces \"" + created + "\" already exists")
                        : namespaces.computeIfAbsent(created, k -> stamp(body, "Namespace", null).put("status", new JSONObject().put("phase", "Active")));
                code = code == 200 ? 201 : code;
            } else if (!secretPath) {
                // Deleting a namespace, or any path under a namespace other than its secrets, ends
                // in this 405, while the Kubernetes API server deletes namespaces and serves the
                // other resource types.
                answer = status(code = 405, "MethodNotAllowed", "the server does not allow this method on the requested resource");
            } else if (p.length == 6 && "GET".equals(method)) {
                answer = list("SecretList", inNs.values());
            } else if (!namespaces.containsKey(ns)) {
                answer = status(code = 404, "NotFound", "namespaces \"" + ns + "\" not found");
            } else if (p.length == 6 && "POST".equals(method)) {
                String created = body.getJSONObject("metadata").getString("name");
                answer = inNs.containsKey(created) ? status(code = 409, "AlreadyExists", "secrets \"" + created + "\" already exists")
                        : inNs.computeIfAbsent(created, k -> stamp(body.put("type", body.optString("type", "Opaque")), "Secret", ns));
                code = code == 200 ? 201 : code;
            } else if (p.length == 7 && !inNs.containsKey(name)) {
                answer = status(code = 404, "NotFound", "secrets \"" + name + "\" not found");
            } else if (p.length == 7 && "GET".equals(method)) {
                answer = inNs.get(name);
            } else if (p.length == 7 && "PUT".equals(method)) {
                // The resourceVersion in the PUT body is overwritten by stamp and never compared,
                // and a metadata.name that differs from the path is stored under the path's name,
                // whereas the Kubernetes API server answers 409 Conflict for a stale version and
                // 400 for a name mismatch.
                body.getJSONObject("metadata").put("uid", inNs.get(name).getJSONObject("metadata").getString("uid"));
                answer = stamp(body, "Secret", ns);
                inNs.put(name, (JSONObject) answer);
            } else {
                // Deleting or patching a secret ends in this 405 here, although the Kubernetes API
                // server supports both.
                answer = status(code = 405, "MethodNotAllowed", "the server does not allow this method on the requested resource");
            }
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer instanceof String ? "text/plain; charset=utf-8" : "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
