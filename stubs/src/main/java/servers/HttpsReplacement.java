// Base of the HTTPS replacements: an HttpsServer on loopback with a self-signed certificate made at start (keytool; localhost and 127.0.0.1),
// which trust() imports into the product's trust store as an administrator would; each request is answered from its path, query and form body.
package servers;

import com.adventnet.mfw.TrustStore;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public abstract class HttpsReplacement {
    private final HttpsServer server;
    private final Certificate certificate;

    protected HttpsReplacement(int port) throws Exception {
        KeyStore store = Tls.selfSigned();
        certificate = store.getCertificate("outside");
        SSLContext ssl = Tls.context(store);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::exchange);
        server.start();
    }

    /** Answers {HTTP status, body} to a request for the path with the query's parameters and the headers. */
    protected abstract Object[] answer(String path, Map<String, String> params, Headers headers) throws Exception;

    private synchronized void exchange(HttpExchange exchange) throws IOException {
        Object[] reply;
        try {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if ("application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                query = (query == null ? "" : query + "&") + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            }
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.indexOf('=') > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
                }
            }
            reply = answer(exchange.getRequestURI().getPath(), params, exchange.getRequestHeaders());
        } catch (Exception e) {
            reply = new Object[] {500, new JSONObject().put("status", "Failed").put("message", String.valueOf(e))};
        }
        byte[] body = String.valueOf(reply[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) reply[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Imports the certificate into the product's trust store. */
    public void trust() throws Exception {
        TrustStore.add(getClass().getSimpleName().toLowerCase() + "-" + getPort(), certificate);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    protected static String setting(String name, String def) {
        return System.getProperty(name, System.getenv().getOrDefault(name, def));
    }
}
