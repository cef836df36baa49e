// Base of the circuits service replacements (accounts server, circuits API, on-premises bridge): one servlet on a loopback port, multipart forms parsed.
package servers.circuits;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

abstract class Replacement extends HttpServlet {
    private Server server;

    /** Starts on the loopback port (0: a free one) and answers the base URL. */
    public String start(int port) throws Exception {
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(this);
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static void send(HttpServletResponse res, int status, JSONObject body) throws IOException {
        res.setStatus(status);
        res.setContentType("application/json;charset=utf-8");
        res.getWriter().write(body.toString());
    }

    static JSONObject error(String code) {
        return new JSONObject().put("error", code);
    }

    /** The decoded query parameters, first value of each. */
    static Map<String, String> query(String queryString) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : queryString == null ? new String[0] : queryString.split("&")) {
            String[] kv = pair.split("=", 2);
            params.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }
}
