/*
 * Integration tests that drive PAMIntegrationServlet against an in-process ScannerServer, which
 * holds scanner logins and credentials, and check the database rows and scanner state each request
 * leaves behind. The @BeforeAll start boots the scanner, registers login nx and seeds two
 * credentials, one ssh and one cifs; every test shares these static fields. The call helper posts
 * form pairs through TestServer and turns the reply into JSON. The map and service helpers build
 * account-to-credential mappings on top of call. Most tests call enable themselves rather than
 * relying on another test having left the integration on.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.pam.PAMConnector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import servers.scanner.ScannerServer;

/** The vulnerability scanner jobs against the scanner replacement. */
class ScannerIntegrationTest {
    /**
     * Shared by all tests; created with port 0, so the real port is read back through getPort when
     * the URL is built.
     */
    static ScannerServer scanner;
    static String url;
    /**
     * Id of the seeded ssh credential, kept so the fetch test can map an account to it.
     */
    static long sshCredential;

    @BeforeAll
    static void start() throws Exception {
        IntegrationsTest.trust();
        scanner = new ScannerServer(0);
        scanner.addUser("nx", "nx-pw");
        url = "https://127.0.0.1:" + scanner.getPort();
        // Only the ssh id is stored; the cifs credential is seeded so that an unfiltered fetch
        // sees a second service.
        sshCredential = scanner.addCredential(new JSONObject("{\"name\":\"scan-ssh\",\"account\":{\"service\":\"ssh\",\"username\":\"root\",\"password\":\"old\"}}"));
        scanner.addCredential(new JSONObject("{\"name\":\"scan-cifs\",\"account\":{\"service\":\"cifs\",\"username\":\"Administrator\",\"password\":\"old\"}}"));
    }

    static JSONObject call(String... form) throws Exception {
        String body = TestServer.post("/PAMIntegrationServlet", form);
        // An empty reply becomes null; getIntegrationDetails answers this way when the integration
        // is off, and the tests assert exactly that null.
        return body.isEmpty() ? null : new JSONObject(body);
    }

    static JSONObject enable(String password) throws Exception {
        // The URL is sent with a trailing slash, while the first test expects APPURL to come back
        // without it.
        return call("requestType", "enableNexposeIntegration", "USERNAME", "nx", "PASSWORD", password, "URL", url + "/");
    }

    static long service(String name) throws Exception {
        // Looks the service id up by name; get(0) throws when no row matches, and the cast expects
        // the column to arrive as a Long.
        return (Long) sql("SELECT SERVICE_ID FROM PAM_NEXPOSESERVICES WHERE SERVICE_NAME = ?", name).get(0).get("SERVICE_ID");
    }

    /**
     * Returns {resourceId, accountA, accountB}, so index 1 or 2 picks an account and index 0 is
     * always the resource.
     */
    static long[] resourceWithAccounts(String name) throws Exception {
        long res = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", name);
        return new long[] {res, insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", res, "LOGINNAME", name + "-a"), insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", res, "LOGINNAME", name + "-b")};
    }

    /**
     * The account index selects from resourceWithAccounts' array, and the service is always ssh.
     * oldAccount is -1 for a credential with no mapping yet; otherwise it must name the account
     * that currently holds the credential.
     */
    static JSONObject map(long[] ids, int account, long nexposeId, long oldAccount) throws Exception {
        return call("requestType", "saveNexposeAccountMapping", "RESOURCEID", "" + ids[0], "ACCOUNTID", "" + ids[account], "NEXPOSEID", "" + nexposeId,
                "SERVICEID", "" + service("ssh"), "OLDACCOUNTID", "" + oldAccount);
    }

    @Test
    void enablingNeedsTheScannerLoginAndDisablingForgetsIt() throws Exception {
        // Disabling first gives the test a known starting state whatever ran before it.
        call("requestType", "disableVulnerabilityScannerIntegration", "APPNAME", "InsightVM");
        // The scanner rejects the wrong password, so nothing is stored and the details lookup
        // below still yields null.
        JSONObject bad = enable("wrong");
        assertFalse(bad.getBoolean("status"));
        assertEquals("Could not update the InsightVM settings", bad.getString("message"));
        assertEquals(null, call("requestType", "getIntegrationDetails", "APPNAME", "InsightVM"));

        assertTrue(enable("nx-pw").getBoolean("status"));
        JSONObject details = call("requestType", "getIntegrationDetails", "APPNAME", "InsightVM");
        assertEquals(url, details.getString("APPURL"));
        assertEquals("nx", details.getString("USERNAME"));

        JSONObject off = call("requestType", "disableVulnerabilityScannerIntegration", "APPNAME", "InsightVM");
        assertEquals("InsightVM integration disabled", off.getString("message"));
        assertEquals(null, call("requestType", "getIntegrationDetails", "APPNAME", "InsightVM"));
        // Turns the integration back on so later tests find it enabled.
        enable("nx-pw");
    }

    @Test
    void onlyAUserWithTheScannerRoleEnablesIt() throws Exception {
        enable("nx-pw");
        // Builds a user with a login, an account and a hex SHA-256 password row, but grants no
        // scanner role.
        long user = insert("AaaUser", "USER_ID", "FIRST_NAME", "scanviewer");
        long login = insert("AaaLogin", "LOGIN_ID", "USER_ID", user, "NAME", "scanviewer");
        insert("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", login);
        sql("INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (?, encode(sha256(convert_to('sv-pw', 'UTF8')), 'hex'))", login);
        String[] r = TestServer.request("POST", "/PAMIntegrationServlet", "scanviewer", "sv-pw", "requestType", "enableNexposeIntegration",
                "USERNAME", "nx", "PASSWORD", "nx-pw", "URL", "https://127.0.0.1:1");
        assertFalse(new JSONObject(r[1]).getBoolean("status"));
        // The refused request pointed at port 1, so APPURL still equal to url shows the stored
        // settings were left untouched.
        assertEquals(url, sql("SELECT APPURL FROM Ptrx_IntegrationAppDetails WHERE APPNAME = 'InsightVM'").get(0).get("APPURL"));
    }

    @Test
    void fetchListsTheServiceCredentialsWithTheirMappedAccounts() throws Exception {
        enable("nx-pw");
        long[] ids = resourceWithAccounts("scan-fetch");
        // -1 as the old account because the seeded credential has no mapping yet.
        assertTrue(map(ids, 1, sshCredential, -1).getBoolean("status"));
        JSONObject fetched = call("requestType", "fetchNexposeDetails", "SERVICEID", "" + service("ssh"));
        assertTrue(fetched.getBoolean("status"));
        JSONArray services = fetched.getJSONArray("services");
        assertEquals(1, services.length());
        assertEquals("scan-ssh", services.getJSONObject(0).getString("NAME"));
        assertEquals(ids[1], services.getJSONObject(0).getLong("ACCOUNTID"));
        // Without SERVICEID the fetch is not narrowed to ssh and is expected to list two services.
        assertEquals(2, call("requestType", "fetchNexposeDetails").getJSONArray("services").length());
    }

    @Test
    void osTypesMapToAServiceShownByItsRowMenu() throws Exception {
        // Adds two OS types so they can be selected for the mapping.
        sql("INSERT INTO Ptrx_ResourceSystem (OPERATINGSYSTEM) VALUES ('ScanOS-1'), ('ScanOS-2')");
        String as400 = "" + service("as400");
        // SELECTIVEOSTYPES is repeated to send two values; the message counts both.
        JSONObject made = call("requestType", "createNexposeMapping", "SELECTIVEOSTYPES", "ScanOS-1", "SELECTIVEOSTYPES", "ScanOS-2", "NEXPOSESERVICE", as400);
        assertEquals("Credential service mapped to 2 resource types", made.getString("message"));
        // With a mapping in place the view item's icon has no disable suffix.
        assertEquals("hand icon-computer iconcen iconlf normal", rowMenu("ViewNexposeMappingRowMenu").getString("menuIcon"));

        // Posting again with only ScanOS-2 replaces the earlier set, leaving a single mapping row
        // for as400.
        JSONObject edited = call("requestType", "createNexposeMapping", "SELECTIVEOSTYPES", "ScanOS-2", "NEXPOSESERVICE", as400);
        assertEquals("Credential service mapping updated to ScanOS-2", edited.getString("message"));
        assertEquals(1, sql("SELECT * FROM PAM_NEXPOSEOSMAPPING WHERE SERVICE_ID = ?", Long.valueOf(as400)).size());

        assertTrue(call("requestType", "deleteNexposeRowMapping", "SERVICEID", as400).getBoolean("status"));
        JSONObject view = rowMenu("ViewNexposeMappingRowMenu");
        // After the delete the icon gains a disable suffix and the item no longer carries
        // actionTriggerEnabled.
        assertEquals("hand icon-computer iconcen iconlf normal disable", view.getString("menuIcon"));
        assertFalse(view.has("actionTriggerEnabled"));
    }

    static JSONObject rowMenu(String item) throws Exception {
        // Searches the services list for as400 and reads the action items of the first row.
        JSONArray rows = new JSONObject(TestServer.post("/NexposeServices.ec", "SEARCH_COLUMN", "SERVICE_NAME", "SEARCH_VALUE", "as400")).getJSONArray("ROWS");
        for (Object i : rows.getJSONObject(0).getJSONObject("ACTIONS").getJSONArray("items")) {
            if (item.equals(((JSONObject) i).getString("menuItemId"))) {
                return (JSONObject) i;
            }
        }
        // Fails with the requested menu item id when the first row has no such item.
        throw new AssertionError(item);
    }

    @Test
    void aMappedCredentialMovesOnlyFromItsCurrentAccount() throws Exception {
        enable("nx-pw");
        long credential = scanner.addCredential(new JSONObject("{\"name\":\"scan-edit\",\"account\":{\"service\":\"ssh\",\"username\":\"u\",\"password\":\"p\"}}"));
        long[] ids = resourceWithAccounts("scan-edit");
        // The first mapping names account a and the credential in its message.
        assertEquals("Account scan-edit-a mapped to the credential scan-edit", map(ids, 1, credential, -1).getString("message"));
        // Moving the credential to account b fails while -1 is given as the old account, and
        // succeeds once the current holder, account a, is named.
        assertFalse(map(ids, 2, credential, -1).getBoolean("status"));
        assertTrue(map(ids, 2, credential, ids[1]).getBoolean("status"));
        assertEquals(ids[2], sql("SELECT ACCOUNTID FROM PAM_NEXPOSEACCOUNTMAPPING WHERE NEXPOSE_ID = ?", credential).get(0).get("ACCOUNTID"));

        // Clearing by account and resource removes the credential's only mapping row.
        assertTrue(call("requestType", "clearNexposeAccountMapping", "ACCOUNTID", "" + ids[2], "RESOURCEID", "" + ids[0]).getBoolean("status"));
        assertTrue(sql("SELECT * FROM PAM_NEXPOSEACCOUNTMAPPING WHERE NEXPOSE_ID = ?", credential).isEmpty());
    }

    @Test
    void aPasswordResetReachesTheMappedScannerCredential() throws Exception {
        enable("nx-pw");
        long credential = scanner.addCredential(new JSONObject("{\"name\":\"scan-reset\",\"account\":{\"service\":\"ssh\",\"username\":\"r\",\"password\":\"old\"}}"));
        long[] ids = resourceWithAccounts("scan-reset");
        map(ids, 1, credential, -1);
        // Calls the access layer directly with the new password, as a reset of account a would.
        // The expected result is the scanner credential carrying N3w-pw and one audit row naming
        // the credential.
        PAMConnector.pamAccess.updateRemotePasswordsForVulScanners(new JSONObject().put("resourceId", ids[0]).put("accountId", ids[1]).put("newPassword", "N3w-pw"),
                "admin", "127.0.0.1", "scan-reset", "scan-reset-a");
        assertEquals("N3w-pw", scanner.getCredential(credential).getJSONObject("account").getString("password"));
        assertEquals(1, sql("SELECT * FROM Ptrx_UserAudit WHERE RESOURCENAME = 'scan-reset' AND REASON = 'Password updated in the credential scan-reset'").size());
    }
}
