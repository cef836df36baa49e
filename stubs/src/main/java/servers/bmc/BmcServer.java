// Replacement for the ticketing service (the service desk on its cloud platform): its SOAP login and its service-request REST call, over HTTPS
// on loopback with a certificate made at start, which trust() imports into the product's trust store as an administrator would. A user logs in with the password followed by the security token; each login opens a session
// whose id the REST call sends as its bearer token. Service requests are kept as they are PUT to their path ({"Fields": [{Name, Type, Value}]}).
package servers.bmc;

import com.adventnet.mfw.TrustStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class BmcServer {
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> requests = new ConcurrentHashMap<>();
    private final HttpsServer server;
    private Certificate certificate;

    /** Listens on 127.0.0.1:port (0: a free port). */
    public BmcServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSigned()));
        server.createContext("/services/Soap/u/35.0", this::login);
        server.createContext("/services/apexrest/BMCServiceDesk/1.0/ServiceRequest/", this::serviceRequest);
        server.start();
    }

    public void addUser(String name, String password, String securityToken) {
        secrets.put(name, password + securityToken);
    }

    public void putServiceRequest(String id, JSONArray fields) {
        requests.put(id, fields);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void login(HttpExchange ex) throws IOException {
        String user, secret;
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(in.readAllBytes()));
            user = d.getElementsByTagNameNS("*", "username").item(0).getTextContent();
            secret = d.getElementsByTagNameNS("*", "password").item(0).getTextContent();
        } catch (Exception e) {
            user = secret = null;
        }
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns=\"urn:partner.soap.sforce.com\"><soapenv:Body>%s</soapenv:Body></soapenv:Envelope>";
        if (secret != null && secret.equals(secrets.get(user))) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            send(ex, 200, "text/xml", String.format(envelope, "<loginResponse><result><sessionId>" + session + "</sessionId><userName>" + user
                    + "</userName></result></loginResponse>"));
        } else {
            send(ex, 500, "text/xml", String.format(envelope, "<soapenv:Fault><faultcode>INVALID_LOGIN</faultcode>"
                    + "<faultstring>INVALID_LOGIN: Invalid username, password, security token; or user locked out.</faultstring></soapenv:Fault>"));
        }
    }

    private void serviceRequest(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !sessions.containsKey(auth.substring(7))) {
            send(ex, 401, "application/json", "[{\"errorCode\":\"INVALID_SESSION_ID\",\"message\":\"Session expired or invalid\"}]");
        } else if ("PUT".equals(ex.getRequestMethod())) {
            try (InputStream in = ex.getRequestBody()) {
                putServiceRequest(id, new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("Fields"));
            }
            send(ex, 200, "application/json", new JSONObject().put("Success", true).toString());
        } else if (requests.containsKey(id)) {
            send(ex, 200, "application/json", new JSONObject().put("Success", true).put("Result", new JSONObject().put("Fields", requests.get(id))).toString());
        } else {
            send(ex, 404, "application/json", new JSONObject().put("Success", false).put("ErrorMessage", "No service request " + id).toString());
        }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    /** Imports the certificate into the product's trust store. */
    public void trust() throws Exception {
        TrustStore.add("bmc-" + getPort(), certificate);
    }

    /** A TLS context with a key and self-signed certificate for 127.0.0.1 made by the JDK's keytool. */
    private SSLContext selfSigned() throws Exception {
        File file = File.createTempFile("bmc", ".p12");
        file.delete();
        file.deleteOnExit();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-alias", "bmc", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
                .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, "changeit".toCharArray());
        }
        certificate = store.getCertificate("bmc");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /** Started by OutsideServers: port PAM360_BMC_PORT (default free), users PAM360_BMC_USERS ("name:password:token,..."). */
    public static String start() throws Exception {
        String port = System.getProperty("PAM360_BMC_PORT", System.getenv().getOrDefault("PAM360_BMC_PORT", "0"));
        BmcServer server = new BmcServer(Integer.parseInt(port));
        for (String user : System.getProperty("PAM360_BMC_USERS", System.getenv().getOrDefault("PAM360_BMC_USERS", "")).split(",")) {
            String[] u = user.split(":", 3);
            if (u.length == 3) {
                server.addUser(u[0], u[1], u[2]);
            }
        }
        server.trust();
        return "127.0.0.1:" + server.getPort() + " users " + server.secrets.keySet();
    }
}
