/*
 * Exercises the directory-group elevation integration against an AdmpServer created here. The
 * host's side is called directly through PAMConnector.pamAccess and, for enabling and disabling,
 * over HTTP through the integration servlet. directory runs once: it sets the shared key on both
 * sides, seeds domain CORP with technician alice and two groups, and adds the matching host user
 * and a resource in CORP. enabled posts the enable request before every test, so each test starts
 * configured even after one disables it. account then builds a fresh access control per test;
 * resource, alice and the access-control counter are static and shared by all tests.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.pam.PAMAccessInterface;
import com.adventnet.passtrix.pam.PAMConnector;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import servers.admp.AdmpServer;

/** The AD management integration against the replacement of its server; the host's calls go through PAMConnector.pamAccess. */
class AdManagementTest {
    /**
     * Both group names, each quoted and comma-joined. This is the form addADMPSelectedGRoups
     * takes, and it comes back unchanged from getADMPIntegrationData and the selected-groups
     * request.
     */
    static final String GROUPS = "\"Domain Admins\",\"Backup Operators\"";
    static AdmpServer admp;
    static PAMAccessInterface pam;
    static long resource, alice;
    /**
     * Access control ids come from pre-incrementing this counter, so the first is 913001. They are
     * only referenced by the account and admin link rows, never inserted as rows of their own.
     */
    static long accessControl = 913000;

    @BeforeAll
    static void directory() throws Exception {
        // Touches the test server before any insert below; the returned port is not used.
        TestServer.port();
        // The same key string goes to the server's constructor and to PAM360_ADS_KEY, so both
        // sides hold the same value.
        System.setProperty("PAM360_ADS_KEY", "ads-key-1");
        admp = new AdmpServer(0, "ads-key-1");
        admp.trust();
        admp.addDomain("CORP", "corp.example.com", "administrator", "Old-pw1");
        admp.addTechnician("CORP", "alice");
        admp.addGroup("CORP", "Domain Admins");
        admp.addGroup("CORP", "Backup Operators");
        alice = insert("AaaUser", "USER_ID", "FIRST_NAME", "alice");
        // alice's host login uses the CORP\name form, and she is the approving admin passed to
        // account in most tests.
        insert("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", insert("AaaLogin", "LOGIN_ID", "USER_ID", alice, "NAME", "CORP\\alice", "DOMAINNAME", "CORP@MSP"));
        resource = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "admp-dc", "DOMAINNAME", "CORP");
        pam = PAMConnector.pamAccess;
    }

    @BeforeEach
    void enabled() throws Exception {
        // Re-enabling before each test undoes the disable in
        // enableAddsThenUpdatesAndDisableWaitsForActiveGroups, whatever order the tests run in.
        post("/PAMIntegrationServlet", "requestType", "enableADMPIntegration", "HOST", "127.0.0.1", "PORT", String.valueOf(admp.getPort()));
    }

    /** A new access control approved by the given admins, its group elevation on for the groups, and an account under it: {account, access control, password}. */
    static long[] account(String name, Long... admins) throws Exception {
        // ac is a fresh id from the counter; the password row holds a plain "x".
        long ac = ++accessControl, password = insert("Ptrx_Passwords", "PASSWDID", "PASSWORD", "x");
        long account = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", resource, "LOGINNAME", name, "PASSWDID", password);
        sql("INSERT INTO Ptrx_AccessControlAccounts (ACCOUNTID, ACCESSCONTROL_ID) VALUES (?, ?)", account, ac);
        // With no admins passed, the access control has no approver, which
        // withoutAnApprovingTechnicianNothingIsElevated relies on.
        for (Long admin : admins) {
            sql("INSERT INTO Ptrx_AccessControlAdmins (ACCESSCONTROL_ID, USER_ID) VALUES (?, ?)", ac, admin);
        }
        // Group elevation is switched on for the access control, then the GROUPS string is stored
        // against the resource and that access control.
        pam.addADMPFeatures(new HashMap<>(Map.of("GroupElevation", true)), ac);
        pam.addADMPSelectedGRoups(GROUPS, resource, ac);
        return new long[] {account, ac, password};
    }

    @Test
    void groupsAreElevatedAtConnectionAndRemovedAfter() throws Exception {
        long[] a = account("svc1", alice);
        // The TreeMap sorts the keys, so the map's toString has a fixed order for the string
        // comparison.
        assertEquals("{elevateGroupEnable=true, elevatedGroupsName=" + GROUPS + "}", new java.util.TreeMap<>(pam.getADMPIntegrationData(a[1])).toString());
        JSONObject selected = new JSONObject(post("/PAMWebApiServlet", "requestType", "getSelectedSecurityGroups", "elevateProductName", "ADMP", "accesscontrolId", String.valueOf(a[1])));
        assertEquals(GROUPS, selected.getString("securityGroups"));
        // The search for "admins" matches one group only, and that group comes back SELECTED
        // because it is in the quoted list passed last.
        JSONObject list = new JSONObject(pam.getADMPGroupList(resource, 1L, 10L, "admins", "\"Domain Admins\""));
        assertEquals("[{\"SELECTED\":true,\"NAME\":\"Domain Admins\"}]", list.getJSONArray("GROUPS").toString());

        // Elevation puts the account's login name into the chosen groups on the server and records
        // an active session row. Removal takes it out again and deletes that row.
        assertTrue(pam.addADMPActions(alice, resource, a[0], a[1], resource));
        assertEquals(Set.of("svc1"), admp.members("CORP", "Backup Operators"));
        assertEquals(1, sql("SELECT 1 FROM PAM_ADMP_ActiveSessions WHERE ACCOUNTID = ?", a[0]).size());
        assertTrue(pam.removeADMPActions(resource, a[0], a[1]));
        assertEquals(Set.of(), admp.members("CORP", "Domain Admins"));
        assertTrue(sql("SELECT 1 FROM PAM_ADMP_ActiveSessions WHERE ACCOUNTID = ?", a[0]).isEmpty());
    }

    @Test
    void onlyTheMemberMachinesGroupsAreElevated() throws Exception {
        long[] a = account("svc5", alice);
        // The resource takes the domain's DNS name and gains a reset account whose password is
        // stored encrypted with PasstrixCryptoUtil and linked through Ptrx_WinPasswordSync.
        sql("UPDATE Ptrx_Resource SET DNSNAME = 'corp.example.com' WHERE RESOURCEID = ?", resource);
        long reset = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", resource, "LOGINNAME", "resetadm", "PASSWDID", insert("Ptrx_Passwords", "PASSWDID", "PASSWORD", PasstrixCryptoUtil.encrypt("Reset-pw1")));
        sql("INSERT INTO Ptrx_WinPasswordSync (RESOURCEID, ACCOUNTID) VALUES (?, ?) ON CONFLICT DO NOTHING", resource, reset);
        for (String g : new String[] {"Domain Admins", "Backup Operators"}) {
            // Both groups are recorded in Directory_Group for the domain. Their GUIDs are built
            // from the names, so a rerun conflicts and the insert is skipped.
            sql("INSERT INTO Directory_Group (GUID, DOMAINDNS, NAME) VALUES (?, 'corp.example.com', ?) ON CONFLICT DO NOTHING", "admp-" + g, g);
        }
        long machine = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "admp-ws", "DNSNAME", "admp-ws.corp.example.com", "DOMAINNAME", "CORP");
        // Only Backup Operators is placed in the workstation's local Administrators group, so
        // elevating against admp-ws must add the account to that group alone.
        PamCppConnect.userToLocalGroup("admp-ws.corp.example.com", "x", "", "CORP\\Backup Operators", "Administrators", true, "", false);
        // The property is set only around addADMPActions and cleared in finally, so later tests
        // run without it even if the call throws.
        System.setProperty("ADMP.elevate.groups.in.connection", "true");
        try {
            assertTrue(pam.addADMPActions(alice, resource, a[0], a[1], machine));
        } finally {
            System.clearProperty("ADMP.elevate.groups.in.connection");
        }
        assertEquals(Set.of("svc5"), admp.members("CORP", "Backup Operators"));
        assertEquals(Set.of(), admp.members("CORP", "Domain Admins"));
        assertTrue(pam.removeADMPActions(resource, a[0], a[1]));
        assertEquals(Set.of(), admp.members("CORP", "Backup Operators"));
    }

    @Test
    void revokeRetriesARenamedAccountAndDeletingTheAccountRevokes() throws Exception {
        long[] renamed = account("svc2", alice), deleted = account("svc3", alice);
        // Both accounts are elevated, then one is renamed in the database, so its removal must
        // handle a login name that no longer matches the one elevated.
        pam.addADMPActions(alice, resource, renamed[0], renamed[1], resource);
        pam.addADMPActions(alice, resource, deleted[0], deleted[1], resource);
        sql("UPDATE Ptrx_Account SET LOGINNAME = 'svc2-new' WHERE ACCOUNTID = ?", renamed[0]);
        // The sent-mail count is taken before the removal and must be unchanged after it.
        long mails = sql("SELECT 1 FROM Ptrx_SentMail").size();
        assertTrue(pam.removeADMPActions(resource, renamed[0], renamed[1]));
        assertEquals(mails, sql("SELECT 1 FROM Ptrx_SentMail").size());
        // The delete path takes password ids as strings, so deleted[2] identifies the deleted
        // account. Afterwards no group members and no session rows remain for either account.
        pam.removeADMPatAccResDelete(new String[] {String.valueOf(deleted[2])}, "admin", "127.0.0.1", 1L);
        assertEquals(Set.of(), admp.members("CORP", "Domain Admins"));
        assertTrue(sql("SELECT 1 FROM PAM_ADMP_ActiveSessions WHERE ACCOUNTID IN (?, ?)", renamed[0], deleted[0]).isEmpty());
    }

    @Test
    void withoutAnApprovingTechnicianNothingIsElevated() throws Exception {
        // No admins are passed, so addADMPActions returns false, no group changes, and one failure
        // audit row is written under the account's login name.
        long[] a = account("svc4");
        assertFalse(pam.addADMPActions(alice, resource, a[0], a[1], resource));
        assertEquals(Set.of(), admp.members("CORP", "Domain Admins"));
        assertEquals(1, sql("SELECT 1 FROM Ptrx_UserAudit WHERE LOGINNAME = 'svc4' AND REASON = 'java.admp.audit.group.elevated.failed'").size());
    }

    @Test
    void enableAddsThenUpdatesAndDisableWaitsForActiveGroups() throws Exception {
        // Deleting the app row first makes the next enable an add, not an update.
        sql("DELETE FROM Ptrx_IntegrationAppDetails WHERE APPNAME = 'CalvoDex ADManager Plus'");
        JSONObject added = new JSONObject(post("/PAMIntegrationServlet", "requestType", "enableADMPIntegration", "HOST", "127.0.0.1", "PORT", String.valueOf(admp.getPort())));
        assertEquals("true java.resourceaudit.setting.admpadded", added.get("status") + " " + added.get("message"));
        // After the add, the server's product record holds the host's port.
        assertEquals(String.valueOf(TestServer.port()), admp.product().getString("port"));
        // A second enable with a different host name reports an update.
        JSONObject updated = new JSONObject(post("/PAMIntegrationServlet", "requestType", "enableADMPIntegration", "HOST", "localhost", "PORT", String.valueOf(admp.getPort())));
        assertEquals("java.resourceaudit.setting.admpupdated", updated.get("message"));
        // This second server shares the key but is never trusted, so enabling against its port
        // fails with the certificate message.
        String untrusted = String.valueOf(new AdmpServer(0, "ads-key-1").getPort());
        assertEquals("java.integrations.ADMP.ssl.cert.notfound", new JSONObject(post("/PAMIntegrationServlet", "requestType", "enableADMPIntegration", "HOST", "127.0.0.1", "PORT", untrusted)).get("message"));

        // A session with a selected-groups row blocks disabling: status is false and the
        // integration stays configured. Once the session row is deleted, disable succeeds and
        // isADMPConfigured turns false.
        long session = insert("PAM_ADMP_ActiveSessions", "ADMPACTIVESESSIONID", "ACCOUNTNAME", "busy");
        sql("INSERT INTO PAM_ADMP_ActiveSelectedGroups (ADMPACTIVESESSIONID, GROUPNAMES) VALUES (?, 'x')", session);
        assertFalse(new JSONObject(post("/PAMIntegrationServlet", "requestType", "disableADMPIntegration")).getBoolean("status"));
        assertTrue(pam.isADMPConfigured());
        sql("DELETE FROM PAM_ADMP_ActiveSessions WHERE ADMPACTIVESESSIONID = ?", session);
        assertTrue(new JSONObject(post("/PAMIntegrationServlet", "requestType", "disableADMPIntegration")).getBoolean("status"));
        assertFalse(pam.isADMPConfigured());
    }

    @Test
    void domainsSyncMapToResourcesAndTakePasswordUpdates() throws Exception {
        admp.addDomain("LAB", "lab.example.com", "labadmin", "Lab-pw1");
        // Syncing after LAB is added, and again after it is removed, leaves one domain. The second
        // sync therefore drops domains the server no longer lists.
        assertTrue(pam.updateAdmpDomainDetailsInPMP(pam.fetchAdmpDomainDetails(), "admin", "127.0.0.1"));
        admp.removeDomain("LAB");
        assertTrue(pam.updateAdmpDomainDetailsInPMP(pam.fetchAdmpDomainDetails(), "admin", "127.0.0.1"));
        // null lists every domain; passing CORP's id returns it marked SELECTED.
        JSONArray domains = pam.getAdmpDomainDetails(null);
        assertEquals(1, domains.length(), domains.toString());
        long corp = domains.getJSONObject(0).getLong("DOMAIN_ID");
        assertTrue(pam.getAdmpDomainDetails(corp).getJSONObject(0).getBoolean("SELECTED"));

        long account = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", resource, "LOGINNAME", "administrator");
        // Mapping to an id 1000 above CORP's still returns true. The later mapping to CORP is the
        // one getADMPDomainMappingDetails reports.
        assertTrue(pam.updateADMPDomainMapping(corp + 1000, resource, account));
        assertTrue(pam.updateADMPDomainMapping(corp, resource, account));
        assertEquals(corp, pam.getADMPDomainMappingDetails(String.valueOf(resource)).getLong("DOMAIN_ID"));
        // The password update reaches the server, where CORP's stored USER_PASSWORD becomes the
        // new value.
        assertTrue(pam.updateDomainPasswordInADMP(resource, account, "New-pw2"));
        assertEquals("New-pw2", admp.domain("CORP").getString("USER_PASSWORD"));
        // After the mapping is deleted, the details for the resource are empty.
        assertTrue(pam.deleteADMPDomainMapping(resource));
        assertTrue(pam.getADMPDomainMappingDetails(String.valueOf(resource)).isEmpty());
    }
}
