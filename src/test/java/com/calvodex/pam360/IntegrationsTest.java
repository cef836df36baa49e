/*
 * Exercises the integration servlet and related endpoints of the in-process server against local
 * listeners: a raw TCP socket for syslog, HTTP or HTTPS echo servers built by listener(), and the
 * analytics replacement. listener() answers every POST with the path and decoded form it received,
 * so a test can read back exactly what the server forwarded. Each enable is paired with a disable
 * or removal in a finally block, because the settings live in the shared database and server.
 * HTTPS listeners need trust() first so the server accepts their certificate.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.pam.PAMConnector;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import servers.Tls;
import servers.analytics.AnalyticsServer;

/** The SIEM, log analyzer, UEBA and analytics jobs: against the analytics replacement and listeners started here. */
class IntegrationsTest {

    /** Imports the replacements' certificate into the started server's trust store. */
    static void trust() throws Exception {
        TestServer.port();
        Tls.trust("integrations-test");
    }

    static JSONObject call(String... form) throws Exception {
        // Every integration request goes to one servlet and is selected by requestType; the answer
        // is parsed as a JSON object.
        return new JSONObject(TestServer.post("/PAMIntegrationServlet", form));
    }

    /** An HTTP(S) listener on a free port: GET answers 200, POST answers {"path", "form"} and is kept in got. */
    static HttpServer listener(boolean https, List<String> got) throws Exception {
        // Port 0 on the loopback address takes a free port, which tests read back through
        // getAddress().
        HttpServer server = https ? HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0) : HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (https) {
            ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
        }
        server.createContext("/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // got keeps the raw, still URL-encoded body, while the response built below carries it
            // decoded.
            got.add(x.getRequestURI().getPath() + " " + body);
            byte[] out = new JSONObject().put("path", x.getRequestURI().getPath()).put("form", URLDecoder.decode(body, StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        return server;
    }

    @Test
    void syslogTargetsAreSavedOnlyWhenReachedAndNamedOnce() throws Exception {
        // A backlog of 1 is enough, since the server makes a single connection to test the target.
        try (ServerSocket target = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            String[] siem = {"requestType", "enableSIEMIntegration", "APPNAME", "SiemT", "HOST", "127.0.0.1", "PORT", "" + target.getLocalPort(), "PROTOCOL", "TCP",
                "FACILITY", "AUTH", "SYSLOGSTANDARD", "RFC_3164"};
            // Enabling connects to the target, and status is true only when that works, as the
            // closed-port case further down shows.
            JSONObject saved = call(siem);
            assertTrue(saved.getBoolean("status"));
            try (Socket s = target.accept()) {
                // The first line follows RFC 3164: priority 38 is facility AUTH (4) times 8 plus
                // severity 6, and the app name comes after the header.
                assertTrue(new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine().matches("<38>.* SiemT: .*"));
            }
            // The name check ignores case: siemt finds SiemT, and the answer is true without APPID
            // but false when the saved target's own APP_ID is passed.
            assertTrue(call("requestType", "validateSyslogAppName", "APPNAME", "siemt", "isOthers", "true").getBoolean("status"));
            assertFalse(call("requestType", "validateSyslogAppName", "APPNAME", "siemt", "APPID", "" + saved.getLong("APP_ID"), "isOthers", "true").getBoolean("status"));
            // Without ISREMOVE the row stays with ENABLED false; with ISREMOVE it is deleted,
            // which the final query confirms.
            assertTrue(call("requestType", "disableSIEMIntegration", "APPNAME", "SiemT").getBoolean("status"));
            assertEquals(false, sql("SELECT ENABLED FROM Ptrx_SyslogSettings WHERE APPNAME = 'SiemT'").get(0).get("ENABLED"));
            assertTrue(call("requestType", "disableSIEMIntegration", "APPNAME", "SiemT", "ISREMOVE", "true").getBoolean("status"));
        }
        int closed;
        // A port is bound and released at once, so nothing listens on it.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // An unreachable target is refused, and no row is saved for it.
        assertFalse(call("requestType", "enableSIEMIntegration", "APPNAME", "SiemDown", "HOST", "127.0.0.1", "PORT", "" + closed, "PROTOCOL", "TCP",
                "FACILITY", "AUTH", "SYSLOGSTANDARD", "RFC_3164").getBoolean("status"));
        assertTrue(sql("SELECT * FROM Ptrx_SyslogSettings WHERE APPNAME IN ('SiemT', 'SiemDown')").isEmpty());
    }

    @Test
    void sentinelGetsTheLogsThroughTheConnector() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        HttpServer dcr = listener(false, got);
        try {
            // PORT and PROTOCOL are filled in, but the logs go to DCR_BASE_URL, which points at
            // the plain HTTP listener.
            assertTrue(call("requestType", "enableSIEMIntegration", "APPNAME", "SentinelT", "HOST", "127.0.0.1", "PORT", "443", "PROTOCOL", "HTTPS",
                    "DCR_BASE_URL", "http://127.0.0.1:" + dcr.getAddress().getPort(), "IMMUTABLE_ID", "dcr-1", "STREAMNAME", "Custom-PAM").getBoolean("status"));
            // The send is called on the connector directly, so the listener's last recorded POST
            // is the one it caused.
            PAMConnector.pamAccess.sendMessageToSentinel(new JSONArray().put(new JSONObject().put("Operation", "login")));
            // The path is built from IMMUTABLE_ID and STREAMNAME, and the body is the JSON array
            // unchanged.
            assertEquals("/dataCollectionRules/dcr-1/streams/Custom-PAM [{\"Operation\":\"login\"}]", got.get(got.size() - 1));
        } finally {
            // Removal and stop run even on failure, so the target doesn't stay configured for
            // other tests.
            call("requestType", "disableSIEMIntegration", "APPNAME", "SentinelT", "ISREMOVE", "true");
            dcr.stop(0);
        }
    }

    @Test
    void logAnalyzerAnswersSessionDataOnceIntegrated() throws Exception {
        HttpServer ela = listener(false, new CopyOnWriteArrayList<>());
        try {
            String port = "" + ela.getAddress().getPort();
            assertEquals("{\"isIntegrated\":false}", TestServer.post("/SessionDataProviderServlet", "REQUEST_TYPE", "isElaIntegrated"));
            // HTTPS true against the plain HTTP listener fails, and the same settings with HTTPS
            // false succeed.
            assertFalse(call("requestType", "enableELAIntegration", "HOST", "127.0.0.1", "PORT", port, "HTTPS", "true").getBoolean("status"));
            assertTrue(call("requestType", "enableELAIntegration", "HOST", "127.0.0.1", "PORT", port, "HTTPS", "false").getBoolean("status"));
            // Compared as maps, so the key order of the JSON text doesn't matter.
            assertEquals(new JSONObject("{\"isIntegrated\":true,\"isReachable\":true}").toMap(),
                    new JSONObject(TestServer.post("/SessionDataProviderServlet", "REQUEST_TYPE", "isElaIntegrated")).toMap());
            // getData is forwarded to the listener, and the answer is the listener's echo of the
            // path and the decoded form.
            JSONObject data = new JSONObject(TestServer.post("/SessionDataProviderServlet", "REQUEST_TYPE", "getData", "TYPE", "SSH", "SESSION_ID", "42"));
            assertEquals("/RestAPI/GET_SESSION_ACTIVITY_INFO", data.getString("path"));
            // The forwarded form is request= followed by a JSON object holding SESSION_ID and
            // TYPE.
            JSONObject forwarded = new JSONObject(data.getString("form").substring("request=".length()));
            assertEquals("42", forwarded.getString("SESSION_ID"));
            assertEquals("SSH", forwarded.getString("TYPE"));
        } finally {
            assertTrue(call("requestType", "disableELAIntegration").getBoolean("status"));
            ela.stop(0);
        }
    }

    @Test
    void uebaReportsFollowItsHostAndAnUnchangedHostIsSkipped() throws Exception {
        // trust() is needed because this listener serves HTTPS with the replacements' certificate.
        trust();
        HttpServer ueba = listener(true, new CopyOnWriteArrayList<>());
        try {
            String port = "" + ueba.getAddress().getPort();
            // A .invalid host never resolves, so enabling fails with the host-not-found message.
            assertEquals("The host of CalvoDex Log360 UEBA is not found", call("requestType", "enableUEBAIntegration", "HOST", "no-such-host.invalid", "PORT", port).getString("message"));
            assertTrue(call("requestType", "enableUEBAIntegration", "HOST", "127.0.0.1", "PORT", port).getBoolean("status"));
            // Report URLs are built from the entered host and port.
            assertEquals("https://127.0.0.1:" + port + "/index.html#/reportmax/pam360_user", sql("SELECT URL FROM PAM_Log360UEBA_Reports WHERE NAME = 'User Anomaly'").get(0).get("URL"));
            // Saving the same host and port again is skipped with the No_Data_Change message.
            JSONObject skipped = call("requestType", "enableUEBAIntegration", "HOST", "127.0.0.1", "PORT", port);
            assertEquals("java.integrations.general.No_Data_Change", skipped.getString("message"));
            JSONObject view = call("requestType", "getAnalyticsPlusTabLeftViewJson");
            assertTrue(view.getBoolean("isUebaInteg"));
            assertEquals("https://127.0.0.1:" + port, view.getJSONObject("ME_UEBA").getString("redirectURL"));
        } finally {
            assertTrue(call("requestType", "disableUEBAIntegration").getBoolean("status"));
            ueba.stop(0);
        }
        // Disabling deletes every stored report and clears the flag in the left view.
        assertTrue(sql("SELECT * FROM PAM_Log360UEBA_Reports").isEmpty());
        assertFalse(call("requestType", "getAnalyticsPlusTabLeftViewJson").getBoolean("isUebaInteg"));
    }

    @Test
    void aUebaLookupErrorLeavesTheAnalyticsLeftViewWhole() throws Exception {
        // Renaming the table makes the lookup behind the left view fail; the finally block undoes
        // it because the database is shared.
        sql("ALTER TABLE Ptrx_ADSFProducts RENAME TO Ptrx_ADSFProducts_Off");
        try {
            JSONObject view = call("requestType", "getAnalyticsPlusTabLeftViewJson");
            // Only the ME_UEBA part reports the failure, and the rest of the view, such as
            // ME_ANALYTICS_ROLE, is still built.
            assertFalse(view.getJSONObject("ME_UEBA").getBoolean("status"));
            assertFalse(view.getBoolean("isUebaInteg"));
            assertTrue(view.getBoolean("ME_ANALYTICS_ROLE"));
        } finally {
            sql("ALTER TABLE Ptrx_ADSFProducts_Off RENAME TO Ptrx_ADSFProducts");
        }
    }

    @Test
    void analyticsDashboardsOfTheConfiguredDatabaseAreSynced() throws Exception {
        trust();
        // The replacement runs on a free port; the account, the two databases and their dashboards
        // are the data it serves.
        AnalyticsServer analytics = new AnalyticsServer(0);
        analytics.addAccount("ana@example.com", "ana-token");
        long db = analytics.addDatabase("ana@example.com", "PAM Data");
        analytics.addDashboard(db, "Overview");
        analytics.addDashboard(analytics.addDatabase("ana@example.com", "Other"), "Sales");
        // DBID names the PAM Data database while DBNAME says old, and the assertion further down
        // shows the stored name comes from the database itself.
        String details = "{\"operation\":{\"Details\":{\"DBNAME\":\"old\",\"DBID\":\"" + db + "\",\"MAILID\":\"ana@example.com\",\"ANALYTICS_AUTHTOKEN\":\"ana-token\","
                + "\"ANALYTICS_KEYTOKEN\":\"k\",\"ANALYTICS_CONNDBINFOID\":\"c\",\"ANALYTICS_SERVICENAME\":\"PAM\",\"ANALYTICS_HOSTNAME\":\"127.0.0.1\",\"ANALYTICS_PORT\":\"" + analytics.getPort() + "\"}}}";
        String r = TestServer.post("/restapi/json/v1/analytics/updateAnalyticsPlusDetails", "INPUT_DATA", details);
        assertEquals("Success", new JSONObject(r).getJSONObject("operation").getJSONObject("result").getString("status"));
        // The report sync ends after the update returns, so the table is polled up to 100 times at
        // 100 ms, about 10 s.
        for (int i = 0; i < 100 && sql("SELECT * FROM PAM_AnalyticsPlus_Reports").isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Only the configured database's dashboard is synced; Sales, in the other database, is
        // not.
        assertEquals(List.of(Map.of("NAME", "Overview")), sql("SELECT NAME FROM PAM_AnalyticsPlus_Reports"));
        assertEquals("PAM Data", call("requestType", "getAnalyticsPlusDetails").getJSONObject("responseData").getString("DBNAME"));

        analytics.addDashboard(db, "Logins");
        // A manual sync picks up the dashboard added since, so the first left-view node has 2
        // children.
        assertTrue(call("requestType", "syncAnalyticsPlusReports").getBoolean("status"));
        JSONObject view = call("requestType", "getAnalyticsPlusTabLeftViewJson");
        assertTrue(view.getBoolean("isAplusInteg"));
        assertEquals(2, view.getJSONObject("ME_ANALYTICS").getJSONArray("responseData").getJSONObject(0).getJSONArray("CHILD").length());

        // Removal clears both the reports and the integration.
        PAMConnector.pamAccess.removeAnalyticsPlusReportsInPAM();
        assertTrue(sql("SELECT * FROM PAM_AnalyticsPlus_Reports").isEmpty());
        assertFalse(call("requestType", "getAnalyticsPlusDetails").getBoolean("isIntegrated"));
    }

    @Test
    void uebaFetchCountsAndPagesTheAuditsOfATimeRangeAtMostAThousandAtATime() throws Exception {
        // 1001 user audits all share one timestamp, one hour after start.
        sql("INSERT INTO Ptrx_UserAudit (RESOURCENAME, LASTACCESSEDTIME) SELECT 'ueba-' || g, TIMESTAMP '2001-02-03 04:00:00' FROM generate_series(1, 1001) g");
        // end is start plus 7200000 ms, two hours, so every inserted row falls inside the range.
        long start = java.sql.Timestamp.valueOf("2001-02-03 03:00:00").getTime(), end = start + 7200000;
        String range = "/UEBAFetchAction.do?auditType=resource&startTime=" + start + "&endTime=" + end;
        JSONObject count = new JSONObject(TestServer.request("GET", range + "&isCount=true", "admin", "admin")[1]);
        assertEquals(1001, count.getJSONObject("operation").getJSONObject("Details").getInt("COUNT"));
        // Asking for 5000 still gives 1000 rows, the most one page returns.
        JSONArray page = new JSONObject(TestServer.request("GET", range + "&isCount=false&size=5000", "admin", "admin")[1]).getJSONObject("operation").getJSONObject("Details").getJSONArray("AUDITS");
        assertEquals(1000, page.length());
        long last = page.getJSONObject(999).getLong("AUDITID");
        // Continuing after the last id of the first page leaves 1001 - 1000 = 1 row, ueba-1001.
        JSONArray rest = new JSONObject(TestServer.request("GET", range + "&isCount=false&lastAuditId=" + last, "admin", "admin")[1]).getJSONObject("operation").getJSONObject("Details").getJSONArray("AUDITS");
        assertEquals("ueba-1001", rest.getJSONObject(0).getString("RESOURCENAME"));
        assertEquals(1, rest.length());
    }
}
