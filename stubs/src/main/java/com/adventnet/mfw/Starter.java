// Stand-in for com.adventnet.mfw.Starter, the host server's start class, not served by any registry: it does the host's part of a start and no more
// (the host and module tables with the fresh-install rows, the module's services from its registration, Jetty with the module's web.xml behind the host's login).
package com.adventnet.mfw;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.service.Service;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.reports.QueryReportHandler;
import com.adventnet.passtrix.reports.queryreports.QueryReportServlet;
import com.adventnet.passtrix.reports.queryreports.QueryReportsPopulator;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;
import com.calvodex.pam360.reports.queryreports.PAM360QueryReportUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class Starter {
    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());
    private static final List<Service> SERVICES = new ArrayList<>();
    private static Server server;

    public static String setting(String name, String def) {
        String v = System.getProperty(name, System.getenv(name));
        return v == null || v.isEmpty() ? def : v;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(setting("PAM360_PORT", "8282")));
        server.join();
    }

    /** Starts the server on the port (0 for a free one) and returns the port it listens on. */
    public static synchronized int start(int port) throws Exception {
        File home = new File(setting("server.home", setting("PAM360_HOME", "pam360-home"))).getAbsoluteFile();
        new File(home, "conf").mkdirs();
        install(home, "webapps/PAM360/k8s/pam360-config.yaml");
        System.setProperty("server.home", home.getPath());
        System.setProperty("server.dir", home.getPath());
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(TrustStore.socketFactory());
        new File(home, "qntrl").mkdirs();
        for (String jar : new String[] {"QntrlProxy.jar", "QntrlCredential.jar"}) { // the circuits bridge modules the host ships (stand-ins: empty jars)
            File module = new File(home, "qntrl/" + jar);
            if (!module.exists()) {
                new java.util.jar.JarOutputStream(new java.io.FileOutputStream(module), new java.util.jar.Manifest()).close();
            }
        }

        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(setting("PAM360_BIND", "127.0.0.1"));
        connector.setPort(port);
        server.addConnector(connector);
        connector.open();
        String serverName = setting("PAM360_SERVER_NAME", "localhost");
        int localPort = connector.getLocalPort();

        ClientUtil.SERVERNAME = serverName;
        ClientUtil.SERVERPORT = String.valueOf(localPort);
        createTables(serverName, localPort);
        HostRedirect.install();
        JSONObject registration = new JSONObject(resource("conf/module.json"));
        JSONArray services = registration.getJSONArray("services");
        for (int i = 0; i < services.length(); i++) {
            Service service = (Service) Class.forName(services.getString(i)).getDeclaredConstructor().newInstance();
            service.create(null);
            service.start();
            SERVICES.add(service);
        }
        JSONArray reports = registration.optJSONArray("queryreports");
        for (int i = 0; reports != null && i < reports.length(); i++) {
            ((QueryReportHandler) Class.forName(reports.getString(i)).getDeclaredConstructor().newInstance()).populateReports();
        }
        PAM360QueryReportUtils.createPAM360QueryReports(QueryReportsPopulator.isI18n);
        com.adventnet.passtrix.pam.PAMConnector.pamAccess.addPAMFallbackAction(); // the module's gateway result handlers
        com.adventnet.passtrix.pamai.PMPPAMAIConnector.pmpPamAIAccess = com.calvodex.pamai.connector.PAMCommonAccessUtil.getInstance(); // the AI module's hook
        PasstrixAPIFactory.getSchedulerAPI().startTaskEngine(registration.optJSONObject("tasks"), Integer.parseInt(setting("PAM360_TASK_INTERVAL", "60")));

        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        context.setResourceBase(home.getPath());
        context.setDescriptor(Starter.class.getClassLoader().getResource("WEB-INF/web.xml").toExternalForm());
        context.setParentLoaderPriority(true);
        context.setThrowUnavailableOnStartupException(true);
        context.addFilter(new FilterHolder(new LoginFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        ServletHolder webClient = new ServletHolder(new WebClientServlet());
        for (String path : new String[] {"*.ec", "*.do", "/menu/*"}) {
            context.addServlet(webClient, path);
        }
        context.addServlet(QueryReportServlet.class, "/QueryReports");
        context.addServlet(com.adventnet.passtrix.client.util.ExchangeOnlineAuthServlet.class, "/ExchangeOnlineAuth");
        ServletHolder adsf = new ServletHolder(new com.calvodex.pmp.adsf.ADSFServlet());
        context.addServlet(adsf, "/ADSFRequest");
        context.addServlet(adsf, "/ADSFDBSync");
        server.setHandler(context);
        server.start();
        LOGGER.info("Server started on http://" + connector.getHost() + ":" + localPort + "/");
        return localPort;
    }

    public static synchronized void stop() throws Exception {
        for (Service service : SERVICES) {
            service.stop();
            service.destroy();
        }
        SERVICES.clear();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** The host tells its web client the server is up; here the web client is served by Jetty already, so this only logs. */
    public static void openWebClient() {
        LOGGER.info("Web client ready");
    }

    /** Creates the host and module tables if absent; on the first start (no user table yet) adds the host's fresh-install rows. */
    private static void createTables(String serverName, int port) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
            boolean cold;
            try (ResultSet rs = c.getMetaData().getTables(null, null, "aaauser", null)) {
                cold = !rs.next();
            }
            st.execute(resource("conf/host-schema.sql"));
            st.execute(resource("conf/pam360-schema.sql"));
            if (cold) {
                st.execute(resource("conf/host-data.sql"));
            }
            try (java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO Ptrx_Configuration (CONFKEY, CONFVALUE) VALUES (?, ?) ON CONFLICT (CONFKEY) DO UPDATE SET CONFVALUE = EXCLUDED.CONFVALUE")) {
                for (String[] kv : new String[][] {{"SERVER_NAME", serverName}, {"SERVER_PORT", String.valueOf(port)}}) {
                    ps.setString(1, kv[0]);
                    ps.setString(2, kv[1]);
                    ps.executeUpdate();
                }
            }
            RelationalAPI.getInstance().executeUpdate(c, "INSERT INTO Ptrx_ServerInfo (SERVERNAME) VALUES (?) ON CONFLICT DO NOTHING", List.of(serverName));
            PersistenceInitializer.setColdStart(cold);
        }
    }

    /** Lays out a file the module ships (a classpath resource) under the server home, as the product's install does; an existing one is kept. */
    private static void install(File home, String path) throws Exception {
        File file = new File(home, path);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            java.nio.file.Files.writeString(file.toPath(), resource(path));
        }
    }

    static String resource(String path) throws Exception {
        URL url = Starter.class.getClassLoader().getResource(path);
        if (url == null) {
            throw new IllegalStateException("missing resource " + path);
        }
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
