package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.pam.PAMConnector;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import servers.circuits.AccountsServer;
import servers.circuits.BridgeServer;
import servers.circuits.CircuitsApiServer;

/** Privileged task automation against the circuits replacements: set-up first, then the jobs that rest on it, in order. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CircuitsTest {
    /**
     * One client shared by every request; it is not set to follow redirects, so 302 responses
     * reach location() as they are.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Basic credentials of the built-in admin login, sent by web() and by the list-page GETs.
     */
    private static final String ADMIN = "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8));
    private static AccountsServer accounts;
    private static CircuitsApiServer api;
    /**
     * bridge is the one registered as primary first; bridge2 joins the org at setup but is saved
     * only in the bridge-management test, which makes it primary.
     */
    private static BridgeServer bridge, bridge2;
    /**
     * Filled in by the first two tests and read by all later ones; each stays null until the test
     * that sets it has run.
     */
    private static String pam, org, redirect, clientId, clientSecret, circuitId, name, bobToken;
    private static long pamCircuitId, bob;
    /**
     * A copy-on-write list because the bridge's servlet threads append to it while the test thread
     * streams over it.
     */
    private static final List<String> bridgeQueries = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void servers() throws Exception {
        accounts = new AccountsServer(61); // refreshed 60 s before expiry, so from a second after issue on
        accounts.start(0);
        api = new CircuitsApiServer(accounts);
        api.start(0);
        // Anonymous subclass that logs each incoming query string before normal handling, so the
        // refresh test can inspect what the primary bridge was sent.
        bridge = new BridgeServer(api.url()) {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
                // String.valueOf turns a request without a query string into the text "null"
                // rather than a null element.
                bridgeQueries.add(String.valueOf(req.getQueryString()));
                super.service(req, res);
            }
        };
        bridge.start(0);
        bridge2 = new BridgeServer(api.url());
        bridge2.start(0);
        System.setProperty("qntrl.accounts.domain", accounts.url());
        System.setProperty("qntrl.api.domain", api.url());
        pam = "http://localhost:" + TestServer.port();
        redirect = pam + "/pam360redirect/ZohoCircuits";
    }

    /**
     * Sends a form-encoded body built from name/value pairs, even for GET. The optional header is
     * added only when header is non-null.
     */
    private static HttpResponse<String> call(String method, String url, String header, String value, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        // Keys are sent as given and only values are URL-encoded. An odd trailing element has no
        // partner and is dropped by the i + 1 bound.
        for (int i = 0; i + 1 < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded");
        return HTTP.send((header == null ? b : b.header(header, value)).method(method, HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Fails with the response body as the message unless the reply is a 302, then returns its
     * Location header, throwing if it is absent.
     */
    private static String location(HttpResponse<String> r) {
        assertEquals(302, r.statusCode(), r.body());
        return r.headers().firstValue("Location").orElseThrow();
    }

    private static JSONObject web(String requestType, String... params) throws Exception {
        return webAs("Authorization", ADMIN, requestType, params);
    }

    /**
     * Prepends requestType to the caller's pairs, so ("x", "1") becomes requestType=<type>&x=1.
     * The reply body must be a JSON object.
     */
    private static JSONObject webAs(String header, String value, String requestType, String... params) throws Exception {
        String[] form = new String[params.length + 2];
        form[0] = "requestType";
        form[1] = requestType;
        System.arraycopy(params, 0, form, 2, params.length);
        return new JSONObject(call("POST", pam + "/PAMWebApiServlet", header, value, form).body());
    }

    private static JSONObject execute(String token, String process) throws Exception {
        // Produces
        // {"operation":{"Details":{"PROCESS_NAME":process,"PROCESS_INPUT":{"host":"srv1"}}}}, sent
        // as the single INPUT_DATA form field.
        String input = new JSONObject().put("operation", new JSONObject().put("Details", new JSONObject().put("PROCESS_NAME", process).put("PROCESS_INPUT", new JSONObject().put("host", "srv1")))).toString();
        // The caller's API token goes in the AUTHTOKEN header, and only operation.result is
        // returned, so status and statusCode are read from there.
        return new JSONObject(call("POST", pam + "/restapi/json/v1/integrations/pta/privileged-process-execution", "AUTHTOKEN", token, "INPUT_DATA", input).body()).getJSONObject("operation").getJSONObject("result");
    }

    /**
     * Asks the primary bridge for an account password with no auth header. The bridge itself must
     * reach the server at pam_url, so allow-list and API-key changes show up here.
     */
    private static HttpResponse<String> vault(String resource, String account) throws Exception {
        return call("POST", bridge.url() + "/vault/password", null, null, "pam_url", pam, "resource", resource, "account", account, "circuit", circuitId);
    }

    /**
     * The table argument may carry a WHERE clause, which callers use. Only the first row counts,
     * and a null column comes back as "null".
     */
    private static String stored(String column, String table) throws Exception {
        return String.valueOf(sql("SELECT " + column + " FROM " + table).get(0).get(column));
    }

    /**
     * Runs the OAuth consent flow and org creation, proves a bridge cannot join before the
     * on-premise step, then saves bridge as primary. Finally it checks what was persisted.
     */
    @Test
    @Order(1)
    void setUpAuthorizesCreatesTheOrgAndRegistersThePrimaryBridge() throws Exception {
        assertEquals(1, sql("SELECT 1 FROM Ptrx_IntegModule WHERE MODULENAME = 'PTA'").size());
        JSONObject client = new JSONObject(call("POST", accounts.url() + "/oauth/v2/clients", null, null, "redirect_uri", redirect).body());
        clientId = client.getString("client_id");
        clientSecret = client.getString("client_secret");
        assertEquals(accounts.url(), web("saveZohoCircuitsAppDetails", "clientId", clientId, "clientSecret", clientSecret, "region", "EU").getString("accountsDomain"));
        // The accounts server answers the authorize GET with a 302 to the redirect URL carrying
        // the code.
        String code = location(call("GET", accounts.url() + "/oauth/v2/auth?response_type=code&scope=x&client_id=" + clientId + "&redirect_uri=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8), null, null));
        // Following that redirect as admin exchanges the code and answers with another 302 to the
        // org's on-premise setup URL.
        String onPremise = location(call("GET", code, "Authorization", ADMIN));
        // Takes the path segment between /blueprint/ and /onpremise/ as the org id.
        org = onPremise.replaceAll(".*/blueprint/(.*)/onpremise/.*", "$1");
        // Before the on-premise URL has been visited, the bridge's join for this org is refused
        // with 403.
        assertEquals(403, call("POST", bridge.url() + "/join", null, null, "org", org).statusCode());
        assertTrue(location(call("GET", onPremise, null, null)).startsWith(pam + "/PassTrixMain.cc"));
        // Both bridges join here; only bridge is saved now, and bridge2 is saved in the
        // bridge-management test.
        for (BridgeServer b : new BridgeServer[] {bridge, bridge2}) {
            assertEquals(200, call("POST", b.url() + "/join", null, null, "org", org).statusCode());
        }
        assertTrue(web("saveZohoCircuitsBridgeDetails", "bridgeURL", bridge.url(), "isPrimary", "true").getBoolean("isSuccess"));
        // The integration row keeps its settings as a JSON text column, holding org name, bridge
        // URL and module ids.
        JSONObject other = new JSONObject(stored("OTHER", "Ptrx_IntegAppDetails"));
        assertEquals(org, other.getString("orgName"));
        assertEquals(bridge.url(), other.getString("bridgeURL"));
        assertTrue(other.has("restModuleId") && other.has("credModuleId"));
        assertEquals("true", stored("ENABLED", "Ptrx_IntegAppDetails"));
        assertEquals(true, sql("SELECT ISPRIMARYBRIDGE FROM PAM_CircuitBridgeDetails WHERE BRIDGEURL = ?", bridge.url()).get(0).get("ISPRIMARYBRIDGE"));
        assertEquals(bridge.url(), PAMConnector.pamAccess.getPrimaryBridgeURL());
        // JP resolves to the local accounts URL too, because of the system property set at
        // startup; an unknown code such as XX throws instead.
        assertEquals(accounts.url(), PAMConnector.pamAccess.getAccountsDomainForRegionCode("JP"));
        assertThrows(IllegalArgumentException.class, () -> PAMConnector.pamAccess.getAccountsDomainForRegionCode("XX"));
    }

    /**
     * Creates the circuit and a second API user, then checks that REST execution succeeds for the
     * owner and for a user only while the circuit is shared with them.
     */
    @Test
    @Order(2)
    void restExecutionRunsOwnedOrSharedCircuitsOnly() throws Exception {
        // Runs an authorization-code grant as a plain user. The code is cut from the redirect
        // Location by dropping everything up to "code=".
        String user = new JSONObject(call("POST", accounts.url() + "/oauth/v2/token", null, null, "grant_type", "authorization_code", "client_id", clientId, "client_secret", clientSecret, "redirect_uri", redirect,
                "code", location(call("GET", accounts.url() + "/oauth/v2/auth?response_type=code&client_id=" + clientId + "&redirect_uri=" + URLEncoder.encode(redirect, StandardCharsets.UTF_8), null, null)).replaceAll(".*code=", ""))
                .body()).getString("access_token");
        String workspace = new JSONObject(stored("OTHER", "Ptrx_IntegAppDetails")).getString("workspaceId");
        // Creates the circuit in the API server under the stored org and workspace, and keeps the
        // returned id for later tests.
        circuitId = new JSONObject(call("POST", api.url() + "/qntrl/api/v2/" + org + "/" + workspace + "/circuits", "Authorization", "Zoho-oauthtoken " + user, "name", "Restart").body()).getJSONObject("data").getString("id");
        // A random suffix keeps the name unique, since execution looks circuits up by name.
        name = "Restart " + UUID.randomUUID();
        // Owner 1 is the admin whose API token is read a few lines below.
        pamCircuitId = insert("PAM_ZohoCircuits", "PAMCIRCUITID", "CIRCUITID", circuitId, "CIRCUITNAME", name, "OWNERID", 1L, "ISSCHEDULED", false);
        bob = insert("AaaUser", "USER_ID", "FIRST_NAME", "bob");
        insert("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", insert("AaaLogin", "LOGIN_ID", "USER_ID", bob, "NAME", "bob-" + bob));
        // The token is a UUID with the dashes removed, and bobToken is assigned inside the call.
        insert("Ptrx_UserAPIToken", "USER_ID", "USER_ID", bob, "AUTHTOKEN", bobToken = UUID.randomUUID().toString().replace("-", ""));
        String admin = stored("AUTHTOKEN", "Ptrx_UserAPIToken WHERE USER_ID = 1");

        // The name is padded with spaces and still runs, so the process name is trimmed before
        // lookup.
        assertEquals("Success", execute(admin, " " + name + " ").getString("status"));
        // A REST run leaves exactly one audit row with EXECUTIONTYPE 1 and an execution id; a
        // scheduled run in the schedule test records type 2.
        assertEquals(1, sql("SELECT 1 FROM PAM_CircuitAudit WHERE PAMCIRCUITID = ? AND EXECUTIONTYPE = 1 AND EXECUTIONID IS NOT NULL", pamCircuitId).size());
        // An unknown process name returns 40005, while a known circuit that bob neither owns nor
        // shares returns 40003.
        assertEquals(40005, execute(admin, "no such process").getInt("statusCode"));
        assertEquals(40003, execute(bobToken, name).getInt("statusCode"));
        assertEquals(1, new JSONArray(call("POST", pam + "/PAMWebApiServlet", "AUTHTOKEN", bobToken, "requestType", "getZohoCircuitsTableActionsList", "CIRCUITID", circuitId, "PAMCIRCUITID", "" + pamCircuitId).body()).length());
        assertTrue(web("grantShareCircuit", "PAMCIRCUITID", "" + pamCircuitId, "USER_ID", "" + bob).getBoolean("IS_SUCCESS"));
        assertEquals("Success", execute(bobToken, name).getString("status"));
        // The nanosecond clock modulo one billion gives a language id unlikely to clash with
        // existing rows between runs.
        long language = System.nanoTime() % 1_000_000_000;
        // Switches the admin's profile to that language, so the role name is shown through the
        // mapping inserted next.
        sql("INSERT INTO AaaUserProfile (USER_ID, LANGUAGEID) VALUES (1, ?) ON CONFLICT (USER_ID) DO UPDATE SET LANGUAGEID = EXCLUDED.LANGUAGEID", language);
        sql("INSERT INTO Ptrx_LanguageMapping VALUES (?, 'ManagePTAProcess', 'PTA manager')", language);
        // The role must imply itself and be granted to bob's account, and bob needs a contact row
        // and a user-details row, before the shared-users table lists him.
        sql("INSERT INTO AaaImpliedRole SELECT ROLE_ID, ROLE_ID FROM AaaRole WHERE NAME = 'ManagePTAProcess' ON CONFLICT DO NOTHING");
        sql("INSERT INTO AaaAuthorizedRole SELECT a.ACCOUNT_ID, r.ROLE_ID FROM AaaAccount a JOIN AaaLogin l ON l.LOGIN_ID = a.LOGIN_ID, AaaRole r WHERE l.USER_ID = ? AND r.NAME = 'ManagePTAProcess'", bob);
        sql("WITH c AS (INSERT INTO AaaContactInfo (EMAILID) VALUES ('bob@example.com') RETURNING CONTACTINFO_ID) INSERT INTO AaaUserContactInfo SELECT ?, CONTACTINFO_ID FROM c", bob);
        insert("Ptrx_UserDetails", "USERID", "USERID", bob);
        // The first row of the shared-users list for this circuit must be bob, showing the mapped
        // role name and a revoke action.
        JSONObject shared = new JSONObject(call("GET", pam + "/CircuitToUserSharedFilterTable.ec?SELFILTER=SHAREDUSERS&PAMCIRCUITID=" + pamCircuitId, "Authorization", ADMIN).body()).getJSONArray("ROWS").getJSONObject(0);
        assertEquals("PTA manager", shared.getJSONObject("ROLEDISPLAYNAME").getString("VALUE"));
        assertEquals("CircuitRevokeMenu", shared.getJSONObject("ACTIONS").getJSONArray("items").getJSONObject(0).getString("menuItemId"));
        assertTrue(web("revokeShareCircuit", "PAMCIRCUITID", "" + pamCircuitId, "USER_ID", "" + bob).getBoolean("IS_SUCCESS"));
        // After revoking, bob is back to 40003.
        assertEquals(40003, execute(bobToken, name).getInt("statusCode"));
    }

    /**
     * Creates two Windows-style resources, one owned by admin and one by bob, maps them to the
     * circuit, and fetches passwords through the bridge. It then checks the hostname allow-list
     * and API-key regeneration.
     */
    @Test
    @Order(3)
    void bridgeGetsMappedPasswordsFromAllowedHostsOnly() throws Exception {
        long[] ids = new long[2];
        for (int i = 0; i < 2; i++) {
            long resource = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "win-" + UUID.randomUUID(), "DOMAINNAME", "CORP");
            insert("Ptrx_ResourceOwner", "RESOURCEID", "RESOURCEID", resource, "OWNERID", i == 0 ? 1L : bob);
            // Each password is stored encrypted and differs by index: the admin's resource gets
            // S3cret!0 and bob's gets S3cret!1.
            long password = insert("Ptrx_Passwords", "PASSWDID", "PASSWORD", PasstrixCryptoUtil.encrypt("S3cret!" + i));
            ids[i] = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", resource, "LOGINNAME", "svc", "PASSWDID", password);
        }
        String mine = stored("RESOURCENAME", "Ptrx_Resource WHERE RESOURCEID = (SELECT RESOURCEID FROM Ptrx_Account WHERE ACCOUNTID = " + ids[0] + ")");
        String bobs = stored("RESOURCENAME", "Ptrx_Resource WHERE RESOURCEID = (SELECT RESOURCEID FROM Ptrx_Account WHERE ACCOUNTID = " + ids[1] + ")");
        // %s takes the resource name. The circuit id and account name "svc" are fixed.
        String mapping = "[{\"circuit_id\":\"" + circuitId + "\",\"resource_name\":\"%s\",\"account_name\":\"svc\"}]";
        // Admin mapping bob's resource fails while mapping an owned one succeeds; bob, by API
        // token, also cannot map his own resource.
        assertEquals("FAILURE", web("savePTAResourceMapping", "customData", String.format(mapping, bobs)).getString("response"));
        assertEquals("SUCCESS", web("savePTAResourceMapping", "customData", String.format(mapping, mine)).getString("response"));
        assertEquals("FAILURE", webAs("AUTHTOKEN", bobToken, "savePTAResourceMapping", "customData", String.format(mapping, bobs)).getString("response"));
        // The bridge returns the decrypted password under operation.Details.PASSWORD, and the
        // direct connector call yields the same value.
        assertEquals("S3cret!0", new JSONObject(vault(mine, "svc").body()).getJSONObject("operation").getJSONObject("Details").getString("PASSWORD"));
        assertEquals("S3cret!0", PAMConnector.pamAccess.checkAndGetProcessMappedPassword(mine, "svc", circuitId));
        // Bob's resource has no saved mapping, so the bridge gets 40003 in operation.result.
        assertEquals(40003, new JSONObject(vault(bobs, "svc").body()).getJSONObject("operation").getJSONObject("result").getInt("statusCode"));

        String bridgeId = stored("BRIDGEID", "PAM_CircuitBridgeDetails WHERE BRIDGEURL = '" + bridge.url() + "'");
        // A four-name list is rejected, while a single address is accepted.
        assertFalse(web("allowBridgeHostnames", "bridgeId", bridgeId, "hostNamesCSV", "a,b,c,d").getBoolean("IS_SUCCESS"));
        assertTrue(web("allowBridgeHostnames", "bridgeId", bridgeId, "hostNamesCSV", "192.0.2.1").getBoolean("IS_SUCCESS"));
        // Once the allow-list holds only that other address, the bridge's password request gets
        // 401.
        assertEquals(401, vault(mine, "svc").statusCode());
        // Saving an empty list succeeds, and the bridge is then served again, as the last line of
        // this test shows.
        assertTrue(web("allowBridgeHostnames", "bridgeId", bridgeId, "hostNamesCSV", "").getBoolean("IS_SUCCESS"));
        String key = stored("APPTOKEN", "Ptrx_IntegrationAppDetails WHERE APPNAME = 'QNTRL'");
        // The stored app token changes, yet the bridge still gets 200 afterwards.
        assertTrue(web("regenerateAPIKey", "bridgeId", bridgeId).getBoolean("IS_SUCCESS"));
        assertNotEquals(key, stored("APPTOKEN", "Ptrx_IntegrationAppDetails WHERE APPNAME = 'QNTRL'"));
        assertEquals(200, vault(mine, "svc").statusCode());
    }

    /**
     * Saves an hourly schedule for the circuit, checks that only the admin may change it, forces
     * it due, runs the scheduler once, and deletes it.
     */
    @Test
    @Order(4)
    void scheduleRunsOnTimeAsTheOwner() throws Exception {
        // Hourly every 2 hours, starting at 1:05, with input host srv2.
        String[] form = {"PROCESSNAME", name, "inputJSON", "{\"host\":\"srv2\"}", "scheduleType", "Hourly", "hourlyInterval", "2", "hrs", "1", "min", "5"};
        assertFalse(webAs("AUTHTOKEN", bobToken, "saveZohoCircuitsScheduleDetails", form).getBoolean("isSuccess"));
        assertTrue(web("saveZohoCircuitsScheduleDetails", form).getBoolean("isSuccess"));
        // Saving again for the same circuit fails, since one schedule already exists.
        assertFalse(web("saveZohoCircuitsScheduleDetails", form).getBoolean("isSuccess"));
        String instance = stored("TASKINSTANCE_ID", "PAM_ZohoCircuitsScheduleTask WHERE PAMCIRCUITID = " + pamCircuitId);
        JSONObject edit = new JSONObject(call("GET", pam + "/AddCircuitsSchedule.ec?PAMCIRCUITID=" + pamCircuitId, "Authorization", ADMIN).body());
        assertEquals(name, edit.getString("CIRCUITNAME"));
        assertEquals("{\"host\":\"srv2\"}", edit.getString("executionInput"));
        // Bob's toggle fails and the stored status stays 3. The admin's toggle sent with status 3
        // stores 4, and sending 4 brings it back.
        assertFalse(webAs("AUTHTOKEN", bobToken, "toggleScheduleActivity", "TASKINSTANCE_ID", instance, "ADMIN_STATUS", "3").getBoolean("IS_SUCCESS"));
        assertEquals("3", stored("ADMIN_STATUS", "Task_Input WHERE INSTANCE_ID = " + instance));
        assertTrue(web("toggleScheduleActivity", "TASKINSTANCE_ID", instance, "ADMIN_STATUS", "3").getBoolean("IS_SUCCESS"));
        assertEquals("4", stored("ADMIN_STATUS", "Task_Input WHERE INSTANCE_ID = " + instance));
        assertTrue(web("toggleScheduleActivity", "TASKINSTANCE_ID", instance, "ADMIN_STATUS", "4").getBoolean("IS_SUCCESS"));
        // Moves the next run a minute into the past so the scheduler treats it as due right away.
        sql("UPDATE Task_Input SET SCHEDULE_TIME = now() - interval '1 minute' WHERE INSTANCE_ID = " + instance);
        PasstrixAPIFactory.getSchedulerAPI().runDueTasks();
        assertEquals(1, sql("SELECT 1 FROM PAM_CircuitAudit WHERE PAMCIRCUITID = ? AND EXECUTIONTYPE = 2", pamCircuitId).size());
        // After the run, the next time is more than an hour ahead, consistent with the two-hour
        // interval.
        assertEquals(1, sql("SELECT 1 FROM Task_Input WHERE INSTANCE_ID = " + instance + " AND SCHEDULE_TIME > now() + interval '1 hour'").size());
        // Only the admin's delete succeeds, and it removes the task input row.
        assertFalse(webAs("AUTHTOKEN", bobToken, "deleteZohoCircuitsSchedule", "PAMCIRCUITID", "" + pamCircuitId).getBoolean("IS_SUCCESS"));
        assertTrue(web("deleteZohoCircuitsSchedule", "PAMCIRCUITID", "" + pamCircuitId).getBoolean("IS_SUCCESS"));
        assertEquals(0, sql("SELECT 1 FROM Task_Input WHERE INSTANCE_ID = " + instance).size());
    }

    /**
     * Lets the stored access token reach its refresh window, then triggers a call that needs it,
     * and checks the token was renewed through the primary bridge.
     */
    @Test
    @Order(5)
    void expiredTokenIsRefreshedThroughThePrimaryBridge() throws Exception {
        String token = stored("TOKENVALUE", "Ptrx_IntegAppTokens WHERE TOKENNAME = 'access_token'");
        // 1.1 s passes the one-second mark after which the accounts server's tokens are due for
        // refresh.
        Thread.sleep(1100);
        assertTrue(web("upgradeQntrlBridge", "bridgeId", stored("BRIDGEID", "PAM_CircuitBridgeDetails WHERE BRIDGEURL = '" + bridge.url() + "'")).getBoolean("IS_SUCCESS"));
        assertNotEquals(token, stored("TOKENVALUE", "Ptrx_IntegAppTokens WHERE TOKENNAME = 'access_token'"));
        // At least one request through the bridge had "oauth" in its query, and no logged query
        // carried client_secret or refresh_token.
        assertTrue(bridgeQueries.stream().anyMatch(q -> q.contains("oauth")) && bridgeQueries.stream().noneMatch(q -> q.contains("client_secret") || q.contains("refresh_token")));
    }

    /**
     * Saves bridge2, moves the primary role to it, checks that only unregistered bridges can be
     * deleted, disables bridge2, and checks the bridge list statuses.
     */
    @Test
    @Order(6)
    void bridgesAreAddedMadePrimaryDisabledAndOnlyUnregisteredOnesDeleted() throws Exception {
        assertTrue(web("saveZohoCircuitsBridgeDetails", "bridgeURL", bridge2.url(), "isPrimary", "false").getBoolean("isSuccess"));
        String second = stored("BRIDGEID", "PAM_CircuitBridgeDetails WHERE BRIDGEURL = '" + bridge2.url() + "'");
        assertTrue(web("setBridgeAsPrimary", "bridgeId", second).getBoolean("IS_SUCCESS"));
        // The third entry of the bridge's action list carries the primary flag.
        assertTrue(new JSONArray(call("POST", pam + "/PAMWebApiServlet", "Authorization", ADMIN, "requestType", "getBridgeTableActionsList", "BRIDGEID", second).body()).getJSONObject(2).getBoolean("isPrimaryBridge"));
        // Changing the primary also rewrites the bridge URL in the integration settings, and
        // exactly one row stays primary.
        assertEquals(bridge2.url(), new JSONObject(stored("OTHER", "Ptrx_IntegAppDetails")).getString("bridgeURL"));
        assertEquals(1, sql("SELECT 1 FROM PAM_CircuitBridgeDetails WHERE ISPRIMARYBRIDGE").size());
        // The saved bridge cannot be deleted by URL.
        assertFalse(web("deleteQntrlBridge", "bridgeURL", bridge.url()).getBoolean("IS_SUCCESS"));
        // This bridge joins the org but is never saved, so deleting it succeeds once; a second
        // attempt finds nothing and fails.
        BridgeServer third = new BridgeServer(api.url());
        third.start(0);
        call("POST", third.url() + "/join", null, null, "org", org);
        assertTrue(web("deleteQntrlBridge", "bridgeURL", third.url()).getBoolean("IS_SUCCESS"));
        assertFalse(web("deleteQntrlBridge", "bridgeURL", third.url()).getBoolean("IS_SUCCESS"));
        assertTrue(web("disableBridge", "bridgeId", second).getBoolean("IS_SUCCESS"));
        assertTrue(web("updatePAMURLInBridge", "pamURL", pam).getBoolean("IS_SUCCESS"));
        JSONArray rows = new JSONObject(call("GET", pam + "/ZohoCircuitsBridgeList.ec", "Authorization", ADMIN).body()).getJSONArray("ROWS");
        for (Object row : rows) {
            JSONObject r = (JSONObject) row;
            // The item at index 1 of each row's actions holds the status: the disabled bridge2
            // reads Disabled and the other reads Running.
            assertEquals(r.getJSONObject("BRIDGEID").get("VALUE").toString().equals(second) ? "Disabled" : "Running",
                    r.getJSONObject("ACTIONS").getJSONArray("items").getJSONObject(1).getString("bridgeStatus"));
        }
        // Only the two saved bridges are listed; the joined-then-deleted third one is not.
        assertEquals(2, rows.length());
    }

    /**
     * Covers circuit list and name lookups, audit of a browser run, access-control and approval
     * mapping, ownership transfer to bob, and disabling then re-enabling the integration.
     */
    @Test
    @Order(7)
    void circuitListsAuditAndOwnershipTransfer() throws Exception {
        assertFalse(web("checkZohoCircuitsList").getBoolean("isEmpty"));
        // getCircuitList maps the server-side circuit id, as a string key, to the circuit name.
        assertEquals(name, web("getCircuitList").getString("" + pamCircuitId));
        assertFalse(web("circuitNameExists", "circuitName", name).getBoolean("IS_SUCCESS"));
        // Audits a run reported from the browser, stored under the calling admin's user id 1.
        assertTrue(web("auditPTAActions", "circuitid", circuitId, "executionid", "browser-run").getBoolean("IS_SUCCESS"));
        assertEquals(1, sql("SELECT 1 FROM PAM_CircuitAudit WHERE EXECUTIONID = 'browser-run' AND USERID = 1").size());
        // The nanosecond clock serves as a control id unlikely to repeat; the request-release row
        // ties bob to a throwaway password.
        long control = System.nanoTime(), password = insert("Ptrx_Passwords", "PASSWDID", "PASSWORD", "x");
        insert("Ptrx_RequestRelease", "REQUESTID", "PASSWDID", password, "USER_ID", bob);
        // Registered with bob as the user, the lookup gives null; registered again with user 1,
        // the circuit's owner, it gives the check-in circuit name.
        PAMConnector.pamAccess.addCircuitDetailsForAccessControl(control, null, pamCircuitId, pamCircuitId, bob, true, null);
        assertEquals(null, PAMConnector.pamAccess.getCircuitDetailsForAccessControl(control, true));
        PAMConnector.pamAccess.addCircuitDetailsForAccessControl(control, null, pamCircuitId, pamCircuitId, 1L, true, null);
        assertEquals(name, PAMConnector.pamAccess.getCircuitDetailsForAccessControl(control, true).getString("CHECKINCIRCUITNAME"));
        // The approval mapping is keyed by password and user, and returns the check-out circuit
        // name.
        PAMConnector.pamAccess.addCircuitDetailsForAccessMapping(password, bob, pamCircuitId, pamCircuitId, 1L);
        assertEquals(name, PAMConnector.pamAccess.getCircuitDetailsForApprovalMapping(password, bob).getString("CHECKOUTCIRCUITNAME"));
        // After the transfer, bob's own circuit list totals one.
        assertTrue(web("transferProcessOwnership", "admin", "" + bob, "PAMCIRCUITID", "" + pamCircuitId).getBoolean("IS_SUCCESS"));
        assertEquals(1, new JSONObject(call("GET", pam + "/CircuitsList.ec", "AUTHTOKEN", bobToken).body()).getInt("TOTAL"));
        // Re-enabling at the end leaves the integration enabled for anything run after this class.
        assertTrue(web("disablePTAIntegration").getBoolean("IS_SUCCESS"));
        assertEquals("false", stored("ENABLED", "Ptrx_IntegAppDetails"));
        assertTrue(web("enablePTAIntegration").getBoolean("IS_SUCCESS"));
    }
}
