/*
 * Tests remote connect from three sides: the REST API under RC, authenticated by the AUTHTOKEN and
 * clientType headers; direct calls on PAMConnector.pamAccess; and form posts to PAMWebApiServlet.
 * Helpers give each user an API token equal to its name, create resource types by name, and create
 * resources with one account, optionally shared read-only, each under a unique name. Tests that
 * change system properties or ClientUtil flags restore them in finally blocks.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.port;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIException;
import com.adventnet.passtrix.pam.PAMAccessInterface;
import com.adventnet.passtrix.pam.PAMConnector;
import com.adventnet.persistence.DataObject;
import com.calvodex.pam360.remoteconnect.RemoteConnectUtil;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Remote connect and application connections: the REST API with a user's token, the host's connector calls, the PAMWebApiServlet requests. */
class RemoteConnectTest {
    private static final String RC = "/restapi/json/v1/remoteconnect/";

    /**
     * port()'s result is discarded. It is called so that whatever setup it triggers happens before
     * the static pamAccess is read.
     */
    private static PAMAccessInterface pam() throws Exception {
        port();
        return PAMConnector.pamAccess;
    }

    /**
     * Base-36 text of System.nanoTime(), which keeps generated names short and distinct within a
     * run.
     */
    private static String unique() {
        return Long.toString(System.nanoTime(), 36);
    }

    /** A new user with an API token (the name); answers the user id. */
    private static long user(String name) throws Exception {
        // The user gets a login and an account but no password or roles; its only credential is
        // the API token, which equals the name.
        long userId = insert("AaaUser", "USER_ID", "FIRST_NAME", name);
        insert("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", insert("AaaLogin", "LOGIN_ID", "USER_ID", userId, "NAME", name));
        sql("INSERT INTO Ptrx_UserAPIToken (USER_ID, AUTHTOKEN) VALUES (?, ?)", userId, name);
        return userId;
    }

    private static long os(String name) throws Exception {
        // ON CONFLICT DO NOTHING makes this repeatable, and the select that follows returns the id
        // of either the new row or the one already there.
        sql("INSERT INTO Ptrx_ResourceSystem (OPERATINGSYSTEM) VALUES (?) ON CONFLICT DO NOTHING", name);
        return ((Number) sql("SELECT OSID FROM Ptrx_ResourceSystem WHERE OPERATINGSYSTEM = ?", name).get(0).get("OSID")).longValue();
    }

    /** A resource of that system with one account, shared read-only with the user when one is given; answers {resource, account}. */
    private static long[] resource(String system, Long sharedWith) throws Exception {
        String name = "rc-" + unique();
        // SSHPORT 2022 is the value the port-details check expects for a resource with no sync
        // row.
        long res = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", name, "DNSNAME", name + ".example", "SSHPORT", 2022);
        sql("INSERT INTO Ptrx_ResourceSystemMembers (RESOURCEID, OSID) VALUES (?, ?)", res, os(system));
        if (sharedWith != null) {
            sql("INSERT INTO Ptrx_ResourceUserShare (RESOURCEID, USER_ID, PERMISSION) VALUES (?, ?, 'readonly')", res, sharedWith);
        }
        return new long[] {res, insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", res, "LOGINNAME", "root")};
    }

    private static String[] api(String method, String path, String token, int clientType, String... form) throws Exception {
        StringBuilder q = new StringBuilder();
        // Reads the form as name/value pairs and ignores a trailing name that has no value. Values
        // are URL-encoded, names are not.
        for (int i = 0; i + 1 < form.length; i += 2) {
            q.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        boolean get = "GET".equals(method);
        // A GET carries the query in the URL with no body; any other method sends the same text as
        // a form body.
        HttpRequest r = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port() + RC + path + (get ? "?" + q : "")))
                .header("AUTHTOKEN", token).header("clientType", String.valueOf(clientType)).header("Content-Type", get ? "text/plain" : "application/x-www-form-urlencoded")
                .method(method, get ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(q.toString())).build();
        HttpResponse<String> s = HttpClient.newHttpClient().send(r, HttpResponse.BodyHandlers.ofString());
        return new String[] {String.valueOf(s.statusCode()), s.body()};
    }

    /**
     * Asserts a 200 status, showing the body if it fails, and unwraps operation.Details.
     */
    private static JSONObject details(String[] response) {
        assertEquals("200", response[0], response[1]);
        return new JSONObject(response[1]).getJSONObject("operation").getJSONObject("Details");
    }

    @Test
    void restDetailsOfApplicationsPortsAndSapLogon() throws Exception {
        String token = "rc" + unique();
        long user = user(token);
        String appType = "RcOS" + unique();
        // The app is linked to a resource type made only for this test, so the list for that type
        // holds this app alone and index 0 is it.
        long app = insert("PAM_ApplicationConnection", "APPID", "APP_NAME", "app " + appType, "FILE_PATH", "C:\\a.exe");
        sql("INSERT INTO PAM_RESOURCETYPESFORAPP (APPID, RESOURCE_TYPE) VALUES (?, ?)", app, os(appType));
        JSONObject apps = details(api("GET", "get-application-details", token, 3, "ResType", appType));
        assertEquals(app, apps.getJSONArray("ApplicationDetails").getJSONObject(0).getLong("AppId"), apps.toString());

        // The Linux resource has no sync row, so its port comes from SSHPORT and its DBName is
        // empty, giving "2022|". The database resource reads its port and ConnectionMode from its
        // sync row and its DBName from the account's default database, giving "3306|sales|ssl".
        long[] linux = resource("Linux", user), db = resource("MySQL", user);
        sql("INSERT INTO Ptrx_ResourceSync (RESOURCEID, PORT, PROMPTS) VALUES (?, 3306, 'ssl')", db[0]);
        sql("INSERT INTO Ptrx_AccDefaultDatabase (ACCOUNTID, DEFAULTDATABASE) VALUES (?, 'sales')", db[1]);
        JSONObject port = details(api("GET", "get-portanddb-details", token, 3, "ResId", "" + linux[0], "AccId", "" + linux[1])).getJSONObject("portJson");
        assertEquals("2022|", port.getString("Port") + "|" + port.getString("DBName"));
        port = details(api("GET", "get-portanddb-details", token, 3, "ResId", "" + db[0], "AccId", "" + db[1])).getJSONObject("portJson");
        assertEquals("3306|sales|ssl", port.getString("Port") + "|" + port.getString("DBName") + "|" + port.getString("ConnectionMode"));

        sql("INSERT INTO Ptrx_SAPLogonResourceAttribute (RESOURCEID, SID, CLIENT) VALUES (?, 'PRD', '100')", db[0]);
        sql("INSERT INTO Ptrx_SAPLogonAccountAttribute (ACCOUNTID, SAPLANGUAGE) VALUES (?, 'EN')", db[1]);
        JSONObject sap = details(api("GET", "get-saplogon-details", token, 3, "ResId", "" + db[0], "AccId", "" + db[1])).getJSONObject("sapJson");
        assertEquals("PRD|100|EN", sap.getString("SapSID") + "|" + sap.getString("SapClient") + "|" + sap.getString("SapLanguage"));

        long[] notShared = resource("Linux", null);
        // A resource not shared with the token's user is refused with 401 rather than an empty
        // result.
        assertEquals("401", api("GET", "get-saplogon-details", token, 3, "ResId", "" + notShared[0], "AccId", "" + notShared[1])[0]);

        JSONObject conf = details(api("GET", "get-user-configuration", token, 3));
        // A user with no configuration rows reads RECORDING_TYPE "0" and
        // IS_NOW_REQUEST_ACCESS_DISABLED "false".
        assertEquals("0|false", conf.getString("RECORDING_TYPE") + "|" + conf.getString("IS_NOW_REQUEST_ACCESS_DISABLED"), conf.toString());
    }

    @Test
    void sessionTokenIsForTheRemoteConnectClientAndAuthenticatesOnce() throws Exception {
        String token = "rc" + unique();
        long user = user(token);
        long[] linux = resource("Linux", user);
        String input = new JSONObject().put("operation", new JSONObject().put("Details", new JSONObject().put("RESOURCEID", linux[0]).put("ACCOUNTID", linux[1]))).toString();
        // clientType 3 is refused, and 19 is also refused while the user lacks remote connect
        // access; only 19 with access granted gets a token.
        assertEquals("401", api("POST", "get-session-token", token, 3, "INPUT_DATA", input)[0]);
        assertFalse(pam().isRemoteConnectAccessAllowed(user));
        assertEquals("401", api("POST", "get-session-token", token, 19, "INPUT_DATA", input)[0]);

        assertTrue(pam().updateUserRemoteConnectAccessStatus(user, true));
        assertTrue(pam().isRemoteConnectAccessAllowed(user));
        JSONObject issued = details(api("POST", "get-session-token", token, 19, "INPUT_DATA", input));
        String authToken = issued.getString("AUTHTOKEN");
        long tokenId = issued.getLong("TOKENID");
        // The stored token is the encrypted form of the one handed out, so the two differ and
        // decrypting the stored value gives the original back.
        String stored = (String) sql("SELECT AUTHTOKEN FROM PAM_RCLinuxSessionTokens WHERE TOKEN_ID = ?", tokenId).get(0).get("AUTHTOKEN");
        assertNotEquals(authToken, stored);
        assertEquals(authToken, PasstrixCryptoUtil.decrypt(stored));

        // Authentication answers the mapping, and invalidating it deletes the token row, so a
        // second authentication with the same values throws.
        DataObject mapping = pam().authenticateRCOneTimeSessionToken(authToken, linux[0], linux[1], tokenId);
        pam().invalidateRCOneTimeSessionToken(mapping);
        assertTrue(sql("SELECT 1 FROM PAM_RCLinuxSessionTokens WHERE TOKEN_ID = ?", tokenId).isEmpty());
        assertThrows(PMPAPIException.class, () -> pam().authenticateRCOneTimeSessionToken(authToken, linux[0], linux[1], tokenId));
    }

    @Test
    void aWrongOrExpiredTokenIsRefusedAndDropped() throws Exception {
        long[] linux = resource("Linux", null);
        // A token is issued and then presented with the wrong value "0". The failure both throws
        // and deletes the row.
        long wrong = (Long) RemoteConnectUtil.generateLinuxSessionToken(linux[0], linux[1], 1).get("TOKEN_ID");
        assertThrows(PMPAPIException.class, () -> pam().authenticateRCOneTimeSessionToken("0", linux[0], linux[1], wrong));
        assertTrue(sql("SELECT 1 FROM PAM_RCLinuxSessionTokens WHERE TOKEN_ID = ?", wrong).isEmpty());

        java.util.HashMap issued = RemoteConnectUtil.generateLinuxSessionToken(linux[0], linux[1], 1);
        long tokenId = (Long) issued.get("TOKEN_ID");
        // The token is backdated by 60 seconds. With the timeout property at 120, it is still
        // accepted, and that successful check does not delete it.
        sql("UPDATE PAM_RCLinuxSessionTokens SET CREATED_TIME = CREATED_TIME - INTERVAL '60 seconds' WHERE TOKEN_ID = ?", tokenId);
        System.setProperty("auth.remote_connect.timeInSecs", "120");
        try {
            assertFalse(pam().authenticateRCOneTimeSessionToken((String) issued.get("AUTHTOKEN"), linux[0], linux[1], tokenId).isEmpty());
        } finally {
            System.clearProperty("auth.remote_connect.timeInSecs");
        }
        // With the property cleared, the same 60-second-old token is refused with a message
        // containing "expired" and its row is deleted, so the window without the property is
        // shorter than 60 seconds.
        Exception expired = assertThrows(PMPAPIException.class, () -> pam().authenticateRCOneTimeSessionToken((String) issued.get("AUTHTOKEN"), linux[0], linux[1], tokenId));
        assertTrue(expired.getMessage().contains("expired"), expired.getMessage());
        assertTrue(sql("SELECT 1 FROM PAM_RCLinuxSessionTokens WHERE TOKEN_ID = ?", tokenId).isEmpty());
    }

    @Test
    void accessStatusesPerUserAndInBulk() throws Exception {
        long u1 = user("rc" + unique()), u2 = user("rc" + unique()), none = user("rc" + unique());
        assertFalse(pam().isRCTunnelAccessAllowed(u1));
        assertTrue(pam().updateUserRCTunnelApiAccessStatus(u1, true));
        assertTrue(pam().isRCTunnelAccessAllowed(u1));
        // The proxy bulk update also turns off u1's tunnel flag, so both calls act on the same
        // status.
        pam().updateRemoteConnectProxyAccessStatusInBulk(List.of(u1, u2), false);
        assertFalse(pam().isRCTunnelAccessAllowed(u1));
        // none was never updated yet is listed as off, so a user with no status counts as off.
        assertTrue(pam().getRemoteConnectProxyAccessOnStatus(false).containsAll(List.of(u1, u2, none)));

        pam().updateRemoteConnectAccessStatusInBulk(List.of(u1, u2), true);
        pam().updateRemoteConnectAccessStatusInBulk(List.of(u1), false);
        List<Long> on = pam().getRemoteConnectAccessOnStatus(true), off = pam().getRemoteConnectAccessOnStatus(false);
        // The later bulk call overrides the earlier one for u1 only, leaving u2 on. The lists are
        // joined into the failure message.
        assertTrue(on.contains(u2) && !on.contains(u1) && off.containsAll(List.of(u1, none)), on + " / " + off);
    }

    @Test
    void sessionDetailsKeepTheAutoLogonType() throws Exception {
        // nanoTime gives an audit id no earlier run has used, and recorded is the id just after
        // it.
        long audit = System.nanoTime(), recorded = audit + 1;
        // The fourth argument, 3L, is what getRemoteConnectAutoLogonType reads back for this audit
        // id. An audit id with no row answers 0 rather than throwing.
        long connection = pam().addRemoteConnectSessionDetails(audit, 1L, 2L, 3L, 1, 15, 512);
        assertEquals(audit, ((Number) sql("SELECT AUDITID FROM PAM_REMOTE_CONNECT_SESSION_INFO WHERE CONNECTION_ID = ?", connection).get(0).get("AUDITID")).longValue());
        assertEquals(3L, pam().getRemoteConnectAutoLogonType(audit));
        assertEquals(0L, pam().getRemoteConnectAutoLogonType(audit + 2));
        // The recording variant stores its own auto-logon type, 4, under the recorded id.
        pam().addRemoteConnectRecordingSessionDetails(recorded, 1L, 2L, 4L, 1, 15, 512);
        assertEquals(4L, pam().getRemoteConnectAutoLogonTypeForSession(recorded));
    }

    @Test
    void proxyServerIsSetChangedRefusedOnReadOnlyOrDemoAndCleared() throws Exception {
        long[] first = resource("Linux", null), second = resource("Windows", null);
        JSONObject set = new JSONObject(post("/PAMWebApiServlet", "requestType", "updateRemoteConnectProxyServer", "RESOURCEID", "" + first[0], "ACCOUNTID", "" + first[1]));
        assertTrue(set.getBoolean("IS_SUCCESS"), set.toString());
        assertTrue(pam().isRCProxyServerConfigured() && pam().isResourceConfiguredForRCProxyServer(first[0]) && pam().isAccountConfiguredForRCProxyServer(first[1]));

        // A second update replaces the first proxy rather than adding one, so PAM_RCPROXYINFO
        // keeps a single row.
        post("/PAMWebApiServlet", "requestType", "updateRemoteConnectProxyServer", "RESOURCEID", "" + second[0], "ACCOUNTID", "" + second[1]);
        assertFalse(pam().isResourceConfiguredForRCProxyServer(first[0]));
        assertTrue(pam().isAccountConfiguredForRCProxyServer(second[1]));
        assertEquals(1, sql("SELECT 1 FROM PAM_RCPROXYINFO").size());

        // Pass 0 sets the read-only flag and pass 1 the demo flag. Each refuses the update with an
        // empty body and leaves the proxy configured. The finally block resets both flags before
        // the assertion runs.
        for (int refused = 0; refused < 2; refused++) {
            ClientUtil.isROServer = refused == 0;
            ClientUtil.isDemo = refused == 1;
            try {
                assertEquals("", post("/PAMWebApiServlet", "requestType", "updateRemoteConnectProxyServer", "RESOURCEID", "", "ACCOUNTID", ""));
            } finally {
                ClientUtil.isROServer = ClientUtil.isDemo = false;
            }
            assertTrue(pam().isRCProxyServerConfigured());
        }

        // A blank RESOURCEID (" ") clears the proxy, answers IS_SUCCESS true and empties the
        // table.
        assertTrue(new JSONObject(post("/PAMWebApiServlet", "requestType", "updateRemoteConnectProxyServer", "RESOURCEID", " ", "ACCOUNTID", "")).getBoolean("IS_SUCCESS"));
        assertFalse(pam().isRCProxyServerConfigured());
        assertTrue(sql("SELECT 1 FROM PAM_RCPROXYINFO").isEmpty());
    }

    @Test
    void applicationConnectionSavesPathAndResourceTypes() throws Exception {
        String u = unique();
        long app = insert("PAM_ApplicationConnection", "APPID", "APP_NAME", "app " + u, "FILE_PATH", "");
        long a = os("A" + u), b = os("B" + u), c = os("C" + u);
        // SELECTEDRESOURCETYPE lists type names separated by commas; they are saved as OSIDs along
        // with the file path.
        String saved = post("/PAMWebApiServlet", "requestType", "SaveApplicationCredentialDetails", "APPID", "" + app, "FILEPATH", "D:\\app.exe",
                "SELECTEDRESOURCETYPE", "A" + u + ",B" + u, "isNewSelected", "false");
        assertTrue(new JSONObject(saved).getBoolean("output"), saved);
        String types = "SELECT RESOURCE_TYPE FROM PAM_RESOURCETYPESFORAPP WHERE APPID = ? ORDER BY RESOURCE_TYPE";
        // The rows are ordered by RESOURCE_TYPE, so the expected list assumes os() gave A, B and C
        // ascending ids in call order.
        assertEquals(List.of(a, b), sql(types, app).stream().map(r -> ((Number) r.get("RESOURCE_TYPE")).longValue()).toList());
        assertEquals("D:\\app.exe", sql("SELECT FILE_PATH FROM PAM_ApplicationConnection WHERE APPID = ?", app).get(0).get("FILE_PATH"));

        post("/PAMWebApiServlet", "requestType", "SaveApplicationCredentialDetails", "APPID", "" + app, "FILEPATH", "D:\\app.exe",
                "SELECTEDRESOURCETYPE", "B" + u + ",C" + u, "isNewSelected", "false");
        // The second save replaces the whole set, dropping A and adding C, instead of merging with
        // what was saved before.
        assertEquals(List.of(b, c), sql(types, app).stream().map(r -> ((Number) r.get("RESOURCE_TYPE")).longValue()).toList());
        // An unknown APPID with isNewSelected true is refused with output false.
        assertFalse(new JSONObject(post("/PAMWebApiServlet", "requestType", "SaveApplicationCredentialDetails", "APPID", "-7", "FILEPATH", "x", "isNewSelected", "true")).getBoolean("output"));
        assertEquals("PAM_RESOURCETYPESFORAPP", pam().getResourceTypeforAPPTableName().getString("Table"));
    }

    @Test
    void viewsOfApplicationConnectionsAndTheProxyServer() throws Exception {
        String u = unique();
        long app = insert("PAM_ApplicationConnection", "APPID", "APP_NAME", "app " + u, "FILE_PATH", "");
        long type = os("A" + u);
        sql("INSERT INTO PAM_RESOURCETYPESFORAPP (APPID, RESOURCE_TYPE) VALUES (?, ?)", app, type);
        JSONObject edit = new JSONObject(TestServer.request("GET", "/EditConnection.ec", "admin", "admin", "APPID", "" + app, "APPNAME", "app " + u)[1]);
        // The edit view lists the associated type names and also maps every type name to its id.
        assertEquals(List.of("A" + u), edit.getJSONArray("associatedResourceTypes").toList());
        assertEquals(type, edit.getJSONObject("ResourceTypes").getLong("A" + u));
        assertEquals("AutoLogonHelper", new JSONObject(TestServer.request("GET", "/AppConnection.ec", "admin", "admin")[1]).getString("tableView"));

        // All three resources are shared with user 1. The Windows and database resources are then
        // raised to complete permission, while the Linux one stays read-only.
        long[] windows = resource("Windows", 1L), linuxReadOnly = resource("Linux", 1L), database = resource("MySQL", 1L);
        sql("UPDATE Ptrx_ResourceUserShare SET PERMISSION = 'complete' WHERE RESOURCEID IN (?, ?)", windows[0], database[0]);
        post("/PAMWebApiServlet", "requestType", "updateRemoteConnectProxyServer", "RESOURCEID", "" + windows[0], "ACCOUNTID", "" + windows[1]);
        JSONObject proxy = new JSONObject(TestServer.request("GET", "/RemoteConnectProxyServer.ec", "admin", "admin")[1]);
        String listed = proxy.getJSONArray("resDetails").toString();
        // Only the Windows resource is offered for the proxy. The read-only Linux resource is left
        // out, and so is the database one despite its complete permission. The matches assume
        // resId is the last key of each serialized entry.
        assertTrue(listed.contains("\"resId\":" + windows[0] + "}") && !listed.contains(":" + linuxReadOnly[0] + "}") && !listed.contains(":" + database[0] + "}"), listed);
        // OLDACCID reports the account currently set as the proxy.
        assertEquals(windows[1], proxy.getLong("OLDACCID"), proxy.toString());
    }
}
