/*
 * Drives the HTTPS gateway of the in-process server in three ways: form posts to the web API
 * servlet, the HttpsProxyServer.ec view that reports the configured port and running state, and
 * direct calls on the access interface the gateway module uses. Helpers seed users, resources,
 * shares and sessions straight into the shared database with TestServer.sql and insert. Audit
 * counts are read before and after an action, because other tests add rows to the same tables.
 * Tests that start the gateway stop it again before they end.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.port;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.calvodex.amp.pam.AMPPAMAccessInterface;
import com.calvodex.amp.pam.AMPPAMConnector;
import com.calvodex.amp.proxyServer.entity.GSSessionDetails;
import com.predic8.membrane.core.exchange.Exchange;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.regex.Matcher;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The HTTPS gateway: PAMWebApiServlet requests, the HttpsProxyServer view and the AMP module's calls on AMPPAMConnector.ampPamAccess. */
class HttpsGatewayTest {
    static final String API = "/PAMWebApiServlet";

    /**
     * Base-36 text of the nanosecond clock, so names built in one run differ from call to call.
     */
    static String unique() {
        return Long.toString(System.nanoTime(), 36);
    }

    static int audits(String table, String operation) throws Exception {
        // Counts the table's audit rows whose operation id resolves to the named operation type;
        // callers compare a count taken before an action with one taken after it.
        return sql("SELECT 1 FROM " + table + " a JOIN Ptrx_AuditConfiguration c ON c.CONF_ID = a.OPERATIONTYPE WHERE c.OPERATION_TYPE = ?", operation).size();
    }

    /** A user (password: its name) with the roles; answers {user id, account id}. */
    static long[] user(String name, String... roles) throws Exception {
        // The login name is the given name, and AaaPassword below stores the hex SHA-256 of that
        // same name, which makes the password equal the name.
        long userId = insert("AaaUser", "USER_ID", "FIRST_NAME", name), login = insert("AaaLogin", "LOGIN_ID", "USER_ID", userId, "NAME", name);
        long account = insert("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", login);
        sql("INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (?, encode(sha256(convert_to(?, 'UTF8')), 'hex'))", login, name);
        for (String role : roles) {
            // Roles are looked up by name, so an unknown role name inserts nothing instead of
            // failing.
            sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ?", account, role);
        }
        // The second value is the AaaAccount id, which AaaAccSession rows refer to, not a
        // Ptrx_Account id.
        return new long[] {userId, account};
    }

    /** A resource of the OS with the URL and one account, shared with the admin (complete); answers {resource, account}. */
    static long[] resource(String os, String url) throws Exception {
        // ON CONFLICT lets repeated calls reuse one row per OS name; the member row below finds it
        // by that name.
        sql("INSERT INTO Ptrx_ResourceSystem (OPERATINGSYSTEM) VALUES (?) ON CONFLICT DO NOTHING", os);
        long res = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "gw-" + unique(), "RESOURCEURL", url);
        sql("INSERT INTO Ptrx_ResourceSystemMembers (RESOURCEID, OSID) SELECT ?, OSID FROM Ptrx_ResourceSystem WHERE OPERATINGSYSTEM = ?", res, os);
        // Only user 1 gets a share, so users made with user() start with no access to the
        // resource.
        sql("INSERT INTO Ptrx_ResourceUserShare (RESOURCEID, USER_ID, PERMISSION) VALUES (?, 1, 'complete')", res);
        return new long[] {res, insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", res, "LOGINNAME", "root")};
    }

    static AMPPAMAccessInterface amp() throws Exception {
        // port() is called first so the shared server is running before the static accessor is
        // read.
        port();
        return AMPPAMConnector.ampPamAccess;
    }

    @Test
    void configureStartAndStopTheJumpServer() throws Exception {
        // 70000 is above the largest TCP port, 65535, so the update is refused.
        assertFalse(new JSONObject(post(API, "requestType", "updateJumpServerConfiguration", "jumpServerPort", "70000")).getBoolean("status"));
        int stopped = audits("Ptrx_Audit", "HTTPS Gateway Server Stopped");
        // Holding a bound socket keeps the configured port busy, so the start inside this block
        // must fail.
        try (ServerSocket taken = new ServerSocket(0)) {
            assertTrue(new JSONObject(post(API, "requestType", "updateJumpServerConfiguration", "jumpServerPort", "" + taken.getLocalPort())).getBoolean("status"));
            assertEquals(taken.getLocalPort(), new JSONObject(post("/HttpsProxyServer.ec")).getInt("jumpServerPort"));
            JSONObject failed = new JSONObject(post(API, "requestType", "startHttpsProxyServer")).getJSONObject("jumpServerStatus");
            assertFalse(failed.getBoolean("isSuccess"));
            // The failed start is audited with the returned error message as its reason, found
            // here by exact match.
            assertEquals(1, sql("SELECT 1 FROM Ptrx_Audit WHERE REASON = ?", failed.getString("errorMessage")).size());
        }
        // The socket was closed when the try ended, so the same port is free now and the start
        // succeeds.
        assertTrue(new JSONObject(post(API, "requestType", "startHttpsProxyServer")).getJSONObject("jumpServerStatus").getBoolean("isSuccess"));
        assertTrue(new JSONObject(post("/HttpsProxyServer.ec")).getBoolean("isServerRunning"));
        post(API, "requestType", "stopHttpsProxyServer");
        assertFalse(new JSONObject(post("/HttpsProxyServer.ec")).getBoolean("isServerRunning"));
        // The count was taken before the try, so exactly the one stop just requested is added.
        assertEquals(stopped + 1, audits("Ptrx_Audit", "HTTPS Gateway Server Stopped"));
    }

    @Test
    void targetConnectionOpensAGatewaySessionOfTheWebSession() throws Exception {
        long[] app = resource("Linux", "https://app.example.test:8443/portal/login?lang=en");
        post(API, "requestType", "stopHttpsProxyServer");
        // With the gateway off, the connection details hold only the running flag.
        assertEquals("{\"isServerRunning\":false}", new JSONObject(post(API, "requestType", "getTargetConnectionDetails", "RESOURCE_ID", "" + app[0])).getJSONObject("connectionDetails").toString());
        post(API, "requestType", "startHttpsProxyServer");
        JSONObject details = new JSONObject(post(API, "requestType", "getTargetConnectionDetails", "RESOURCE_ID", "" + app[0])).getJSONObject("connectionDetails");
        post(API, "requestType", "stopHttpsProxyServer");
        // Group 1 of the pattern is the gateway connection id and group 2 the path and query of
        // the resource URL after its first slash, here portal/login?lang=en.
        Matcher m = amp().getHttpsGatewayServerConnectionUrlPattern().matcher(details.getString("urlPath"));
        assertTrue(m.matches(), details.toString());
        assertEquals("portal/login?lang=en", m.group(2));
        assertEquals(app[0], amp().getResourceIdFromGatewayConnectionId(m.group(1)));
        // Opening the connection writes one user audit under the resource's generated name, with
        // reason REASON_TBC and CLIENTTYPE 1.
        assertEquals(1, sql("SELECT 1 FROM Ptrx_UserAudit WHERE RESOURCENAME = ? AND REASON = 'REASON_TBC' AND CLIENTTYPE = 1", sql("SELECT RESOURCENAME FROM Ptrx_Resource WHERE RESOURCEID = ?", app[0]).get(0).get("RESOURCENAME")).size());

        // Once session recording is switched on for the resource, the same request answers status
        // false.
        sql("UPDATE Ptrx_Resource SET GATEWAY_SESSION_RECORDING = true WHERE RESOURCEID = ?", app[0]);
        assertFalse(new JSONObject(post(API, "requestType", "getTargetConnectionDetails", "RESOURCE_ID", "" + app[0])).getBoolean("status"));
    }

    @Test
    void trustStoreTakesTheCertificatesOfAFile() throws Exception {
        File dir = Files.createTempDirectory("w10").toFile(), cert = new File(dir, "app.pem");
        // keytool from the running JDK creates a self-signed key pair under a fresh subject name
        // and then exports its certificate as PEM text.
        String keytool = System.getProperty("java.home") + "/bin/keytool", store = new File(dir, "k.p12").getPath(), cn = "CN=gw" + unique();
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-dname", cn, "-keystore", store, "-storepass", "secret1", "-alias", "a").start().waitFor());
        assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-rfc", "-keystore", store, "-storepass", "secret1", "-alias", "a", "-file", cert.getPath()).start().waitFor());
        assertTrue(new JSONObject(post(API, "requestType", "UpdateHttpsTrustStore", "trustStorePath", cert.getPath())).getBoolean("status"));
        // The certificate is stored with the subject name, the cn string, as its alias, and one
        // audit reason mentions that name.
        assertEquals(1, sql("SELECT 1 FROM AMP_HTTPS_GATEWAY_TRUSTED_CERTS WHERE ALIAS = ?", cn).size());
        assertEquals(1, sql("SELECT 1 FROM Ptrx_Audit WHERE REASON LIKE ?", "%" + cn + "%").size());

        int failed = audits("Ptrx_Audit", "pam.jump_server.Certificate_failed_To_Added");
        // This call passes certificateName instead of trustStorePath; a file that doesn't exist
        // fails and adds one failure audit.
        assertFalse(new JSONObject(post(API, "requestType", "UpdateHttpsTrustStore", "certificateName", new File(dir, "none.pem").getPath())).getBoolean("status"));
        assertEquals(failed + 1, audits("Ptrx_Audit", "pam.jump_server.Certificate_failed_To_Added"));
    }

    @Test
    void readOnlyAndDemoServersRefuseGatewayChanges() throws Exception {
        String running = post("/HttpsProxyServer.ec");
        try {
            ClientUtil.isDemo = true;
            // In demo mode the start request gets an empty body, and the last assertion shows the
            // gateway state is unchanged.
            assertEquals("", post(API, "requestType", "startHttpsProxyServer"));
            ClientUtil.isDemo = false;
            ClientUtil.isROServer = true;
            assertEquals("", post(API, "requestType", "UpdateHttpsTrustStore", "certificateName", "/etc/hostname"));
        } finally {
            // The flags are static and shared with the in-process server, so they are reset even
            // when an assertion fails; left set, they would affect later tests.
            ClientUtil.isDemo = ClientUtil.isROServer = false;
        }
        assertEquals(running, post("/HttpsProxyServer.ec"));
    }

    @Test
    void gatewayChecksResourceAccessByShareLevelAndRole() throws Exception {
        long[] app = resource("Linux", "https://app.example.test/"), reader = user("gwr" + unique());
        Exchange exchange = new Exchange("10.0.0.9");
        // A refusal with an exchange also sets a 400 response on it and writes a user audit with
        // the exchange's remote address and the user's login name.
        assertFalse(amp().isHttpsResourceAccessible(exchange, app[0], reader[0]));
        assertEquals(400, exchange.getResponse().getStatusCode());
        assertEquals(1, sql("SELECT 1 FROM Ptrx_UserAudit WHERE IPADDRESS = '10.0.0.9' AND OPERATEDBY = ?", sql("SELECT NAME FROM AaaLogin WHERE USER_ID = ?", reader[0]).get(0).get("NAME")).size());
        // A read-only share on the resource's one account is enough to reach the resource.
        sql("INSERT INTO Ptrx_AccountUserShare (ACCOUNTID, USER_ID, PERMISSION) VALUES (?, ?, 'readonly')", app[1], reader[0]);
        assertTrue(amp().isHttpsResourceAccessible(app[0], reader[0]));
        long owner = user("gwo" + unique())[0];
        assertFalse(amp().isHttpsResourceAccessible(app[0], owner));
        // A resource owner has access without any share.
        sql("INSERT INTO Ptrx_ResourceOwner (RESOURCEID, OWNERID) VALUES (?, ?)", app[0], owner);
        assertTrue(amp().isHttpsResourceAccessible(app[0], owner));

        // Access alone is not the feature role: without HttpsProxyConnection the check fails with
        // a 400 on the exchange, while a user who has only that role passes.
        assertFalse(amp().isUserHasFeatureRole(exchange = new Exchange("10.0.0.9"), app[0], reader[0]));
        assertEquals(400, exchange.getResponse().getStatusCode());
        assertTrue(amp().isUserHasFeatureRole(new Exchange("10.0.0.9"), app[0], user("gwf" + unique(), "HttpsProxyConnection")[0]));
    }

    @Test
    void gatewayConnectionIdsBelongToTheirLoginSession() throws Exception {
        long[] app = resource("Linux", "https://app.example.test/start/"), u = user("gws" + unique());
        // A login session is two rows, AaaAccSession for the account and AaaAccHttpSession with
        // the SSO id that the gateway calls take.
        long session = (Long) sql("INSERT INTO AaaAccSession (ACCOUNT_ID) VALUES (?) RETURNING SESSION_ID", u[1]).get(0).get("SESSION_ID");
        String sso = "sso-" + unique();
        sql("INSERT INTO AaaAccHttpSession (SESSION_ID, SSO_ID) VALUES (?, ?)", session, sso);
        // An unknown SSO id gives details with an empty connection id, not null or an exception.
        assertEquals("", amp().createGatewaySession(app[0], "no-such-sso").getConnectionId());
        GSSessionDetails gs = amp().createGatewaySession(app[0], sso);
        // The resource URI is the URL path without its slashes: /start/ becomes start.
        assertEquals("start", gs.getResourceUri());
        // Matching ignores the case of prefix and id, but an id one character short no longer
        // matches.
        assertTrue(amp().getHttpsGatewayServerConnectionUrlPattern().matcher("/gs_" + gs.getConnectionId().toUpperCase() + "_/x").matches());
        assertFalse(amp().getHttpsGatewayServerConnectionUrlPattern().matcher("/GS_" + gs.getConnectionId().substring(1) + "_/x").matches());
        // A connection id is valid only together with the SSO id it was created for; another SSO
        // id, or a 64-character id never issued, is rejected.
        assertTrue(amp().isgatewayConnectionIdValid(gs.getConnectionId(), sso, null));
        assertFalse(amp().isgatewayConnectionIdValid(gs.getConnectionId(), "other", null));
        assertFalse(amp().isgatewayConnectionIdValid("f".repeat(64), sso, null));
        assertNull(amp().getResourceIdFromGatewayConnectionId("f".repeat(64)));
        // The session lists this connection with uri GS_, the id and _/; an unknown session id
        // answers status NOTFOUND.
        assertEquals("[{\"resourceId\":" + app[0] + ",\"uri\":\"GS_" + gs.getConnectionId() + "_/\"}]", amp().getHttpsGatewayConnectionDetails(session).data().toString());
        assertEquals("NOTFOUND", amp().getHttpsGatewayConnectionDetails(-1L).status().name());
        assertTrue(amp().isTargetConnectionValid(app[0], sso));
        assertFalse(amp().isTargetConnectionValid(app[0], "other"));
        // The target URL drops the trailing slash of the stored resource URL.
        assertEquals("https://app.example.test/start", amp().getTargetUrl(app[0]));
    }
}
