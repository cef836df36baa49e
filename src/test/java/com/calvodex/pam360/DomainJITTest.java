/*
 * Checks just-in-time AD group elevation in three ways: through PAMConnector.pamAccess, through
 * the .ec views and through PAMWebApiServlet, over directory tables filled by SQL. Each test
 * builds its own Domain, whose nanoTime tag makes resource, DNS and group GUIDs unique, so the
 * tests share the database without depending on order. The tests create the resource, accounts and
 * groups, optionally configure the access control or a gateway, call elevation, revocation or
 * listing, and then check Directory_GroupMember rows, Ptrx_UserAudit reasons and sent mail. Two
 * tests set the ADMP.elevate.groups.in.connection property only around their calls and clear it in
 * finally.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.pam.PAMAccessInterface;
import com.adventnet.passtrix.pam.PAMConnector;
import com.calvodex.appgateway.cli.AgAPI;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskDataObject;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Just-in-time AD group elevation through the installed connector, the views and PAMWebApiServlet, over the directory stand-in. */
class DomainJITTest {

    /** A domain resource whose reset account is CORPn\admin, with groups (name, guid) in its directory, and an account jdoe under an access control. */
    static final class Domain {
        /**
         * The tag also serves as the resource name, and its upper-case form is the Windows domain
         * name that member machines use.
         */
        final String tag = "jit" + System.nanoTime(), dns = tag + ".example", name = tag.toUpperCase();
        /**
         * A random access control id below 2^40; one test uses ac + 1 as a second id.
         */
        final long res, account, ac = ThreadLocalRandom.current().nextLong(1L << 40);

        /**
         * The admin account is recorded in Ptrx_WinPasswordSync as the domain's reset account.
         * jdoe is placed under the access control, and each group is stored with GUID tag + name
         * and DN CN=name in OU Groups.
         */
        Domain(String... groups) throws Exception {
            res = resource(tag, "WindowsDomain", name);
            sql("INSERT INTO Ptrx_WinPasswordSync (RESOURCEID, ACCOUNTID) VALUES (?, ?)", res, account(res, "admin"));
            account = account(res, "jdoe");
            sql("INSERT INTO Ptrx_AccessControlAccounts (ACCOUNTID, ACCESSCONTROL_ID) VALUES (?, ?)", account, ac);
            for (String g : groups) {
                sql("INSERT INTO Directory_Group (GUID, DOMAINDNS, NAME, DN, OU) VALUES (?, ?, ?, ?, 'Groups')", tag + g, dns, g, "CN=" + g);
            }
        }

        /**
         * Builds the selection JSON in the same name/dn/guid shape and GUIDs as the constructor's
         * directory rows, so the selected groups can be matched to them.
         */
        String selected(String... groups) {
            JSONArray a = new JSONArray();
            for (String g : groups) {
                a.put(new JSONObject().put("name", g).put("dn", "CN=" + g).put("guid", tag + g));
            }
            return a.toString();
        }

        /** Selects the groups for the access control, with product PAM and group elevation on. */
        void configure(String... groups) throws Exception {
            // Generates the list id from ac for both arguments, then maps the control to product
            // PAM and turns group elevation on; elevation is tested against all three.
            jit().addJITSelectedGroupInDB(selected(groups), jit().generateJITSelectedGroupListId(ac, ac));
            jit().updateJITProductMappingTable(ac, ac, "PAM");
            sql("INSERT INTO PAM_ADMP_FeaturesList (ACCESSCONTROL_ID, GROUPELEVATION) VALUES (?, true)", ac);
        }

        /**
         * Names of the groups in this domain that jdoe belongs to, sorted so the tests can compare
         * whole lists.
         */
        List<String> members() throws Exception {
            return sql("SELECT g.NAME FROM Directory_GroupMember m JOIN Directory_Group g ON g.GUID = m.GUID WHERE g.DOMAINDNS = ? AND m.MEMBER = 'jdoe' ORDER BY 1", dns)
                    .stream().map(r -> (String) r.get("NAME")).collect(Collectors.toList());
        }

        /**
         * An enabled gateway mapped to the resource; after this, tests check that the work went
         * through it, as in APPGATEWAYTASKDETAILS.
         */
        long gateway() throws Exception {
            long gw = insert("AppGatewayServerDetails", "SERVERID", "SERVERNAME", "gw-" + tag, "ISENABLED", true);
            sql("INSERT INTO Ptrx_AppGatewayResMapping (RESOURCEID, GATEWAYID) VALUES (?, ?)", res, gw);
            return gw;
        }
    }

    static PAMAccessInterface jit() throws Exception {
        // port() is called only for its effect; its return value is discarded before pamAccess is
        // returned.
        TestServer.port();
        return PAMConnector.pamAccess;
    }

    static long resource(String name, String os, String domain) throws Exception {
        long id = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", name, "DNSNAME", name + ".example", "DOMAINNAME", domain);
        // Operating system rows are shared across resources; ON CONFLICT keeps one per name, and
        // the membership row looks up its OSID by name.
        sql("INSERT INTO Ptrx_ResourceSystem (OPERATINGSYSTEM) VALUES (?) ON CONFLICT DO NOTHING", os);
        sql("INSERT INTO Ptrx_ResourceSystemMembers (RESOURCEID, OSID) SELECT ?, OSID FROM Ptrx_ResourceSystem WHERE OPERATINGSYSTEM = ?", id, os);
        return id;
    }

    static long account(long resourceId, String name) throws Exception {
        long pw = insert("Ptrx_Passwords", "PASSWDID", "PASSWORD", PasstrixCryptoUtil.encrypt("Secret\"1"));
        return insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", resourceId, "LOGINNAME", name, "PASSWDID", pw);
    }

    /**
     * Reasons of the audits for one resource and operation type, in insertion order, so tests can
     * assert an exact sequence.
     */
    static List<String> audits(String resourceName, String operation) throws Exception {
        return sql("SELECT a.REASON FROM Ptrx_UserAudit a JOIN Ptrx_AuditConfiguration c ON c.CONF_ID = a.OPERATIONTYPE WHERE a.RESOURCENAME = ? AND c.OPERATION_TYPE = ? ORDER BY a.AUDITID",
                resourceName, operation).stream().map(r -> (String) r.get("REASON")).collect(Collectors.toList());
    }

    @Test
    void groupsAreListedNativelyAndThroughTheGateway() throws Exception {
        Domain d = new Domain("Sales Admins", "Admins Backup", "Helpdesk");
        // Searching "Admins" with Sales Admins selected returns only that group, with its OU,
        // isExist true and approxSize as the string "1". similar() ignores key order.
        JSONObject listed = jit().getADGroupsList(new JSONArray(d.selected("Sales Admins")), d.res, "Admins");
        assertTrue(new JSONObject().put("groups", new JSONArray().put(new JSONObject().put("name", "Sales Admins").put("dn", "CN=Sales Admins")
                .put("guid", d.tag + "Sales Admins").put("ou", "Groups").put("isExist", true))).put("approxSize", "1").similar(listed), listed.toString());
        long gw = d.gateway();
        // With a gateway mapped, the same listing must come back unchanged and the gateway task
        // must be recorded as SUCCESS.
        assertTrue(listed.similar(jit().getADGroupsList(new JSONArray(d.selected("Sales Admins")), d.res, "Admins")));
        assertEquals("SUCCESS", sql("SELECT STATUS FROM APPGATEWAYTASKDETAILS WHERE SERVERID = ?", gw).get(0).get("STATUS"));
    }

    @Test
    void theViewSearchesWithSpecialCharacters() throws Exception {
        Domain d = new Domain("Ops (EU) *\\", "Ops (US)");
        // Parentheses, asterisk and backslash are special in LDAP search filters. The search must
        // match the first group literally and not "Ops (US)", while an empty search returns both
        // groups.
        JSONObject view = new JSONObject(post("/ADGroupsResult.ec", "RESOURCEID", String.valueOf(d.res), "jitSelectedGroups", "[]", "SEARCH", "(EU) *\\"));
        assertEquals("Ops (EU) *\\", view.getJSONArray("adgroups").getJSONObject(0).getString("name"), view.toString());
        assertEquals(2, new JSONObject(post("/ADGroupsResult.ec", "RESOURCEID", String.valueOf(d.res), "jitSelectedGroups", "[]", "SEARCH", "")).getJSONArray("adgroups").length());
        assertEquals("ad-groups", new JSONObject(post("/ADGroupsView.ec")).getString("layoutName"));
    }

    @Test
    void selectedGroupsAreSavedCopiedAndServed() throws Exception {
        Domain d = new Domain();
        long other = d.ac + 1;
        Long listId = jit().generateJITSelectedGroupListId(d.ac, d.ac);
        jit().addJITSelectedGroupInDB(d.selected("G1", "G2"), listId);
        // Adding to the same list a second time replaces its content, so G2 and G3 are served.
        jit().addJITSelectedGroupInDB(d.selected("G2", "G3"), listId);
        // Generating with the control and the other id returns the same list id. Afterwards the
        // list is found under the other id only, and the original control reports -1.
        assertEquals(listId, jit().generateJITSelectedGroupListId(d.ac, other));
        assertEquals(-1L, jit().getJITSelectedGroupListId(d.ac));
        assertTrue(new JSONArray(d.selected("G2", "G3")).similar(jit().getJITSelectedGroups(jit().getJITSelectedGroupListId(other))));
        jit().updateJITProductMappingTable(other, other, "PAM");
        assertEquals("PAM", jit().getJITConfigurationType(other));
        // A control without a product mapping reports an empty configuration type.
        assertEquals("", jit().getJITConfigurationType(d.ac));
        sql("INSERT INTO PAM_ADMP_FeaturesList (ACCESSCONTROL_ID, GROUPELEVATION) VALUES (?, true)", other);
        assertTrue(jit().isDomainJITConfigured(other));
        // Elevation must be turned on before the servlet serves the selected groups for product
        // "pam".
        JSONObject served = new JSONObject(post("/PAMWebApiServlet", "requestType", "getSelectedSecurityGroups", "elevateProductName", "pam", "accesscontrolId", String.valueOf(other)));
        assertTrue(new JSONArray(d.selected("G2", "G3")).similar(new JSONArray(served.getString("securityGroups"))), served.toString());
    }

    @Test
    void anAccountIsElevatedAtConnectionAndRevokedWithTheAdminsMailedOnFailure() throws Exception {
        Domain d = new Domain("G1", "G2");
        d.configure("G1", "G2");
        long userId = insert("AaaUser", "USER_ID", "FIRST_NAME", d.tag);
        insert("AaaLogin", "LOGIN_ID", "USER_ID", userId, "NAME", d.tag);
        long contact = insert("AaaContactInfo", "CONTACTINFO_ID", "EMAILID", d.tag + "@example.com");
        sql("INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (?, ?)", userId, contact);
        sql("INSERT INTO Ptrx_AccessControlAdmins (ACCESSCONTROL_ID, USER_ID) VALUES (?, ?)", d.ac, userId);
        // An approved release request for jdoe's password; the elevation below runs on top of it.
        sql("INSERT INTO Ptrx_RequestRelease (PASSWDID, USER_ID, APRROVEDUSERID) SELECT PASSWDID, 1, 1 FROM Ptrx_Account WHERE ACCOUNTID = ?", d.account);
        // The property is cleared in finally so the other tests never see it set.
        System.setProperty("ADMP.elevate.groups.in.connection", "true");
        try {
            jit().addADGroupElevationActions(d.res, d.account, 1L, d.res);
        } finally {
            System.clearProperty("ADMP.elevate.groups.in.connection");
        }
        assertEquals(List.of("G1", "G2"), d.members());
        assertEquals(List.of("Elevated to the groups G1,G2"), audits(d.tag, "java.AuditConstants.accountElevated"));

        // Removing jdoe from G2 by hand makes revoking that group fail. Revocation must still
        // remove G1, audit the failure separately, clear the active session and mail the control's
        // admin the account and failed group.
        sql("DELETE FROM Directory_GroupMember WHERE GUID = ?", d.tag + "G2");
        jit().delegateAccount(d.res, d.account);
        assertEquals(List.of(), d.members());
        assertEquals(List.of("Revoked from the groups G1"), audits(d.tag, "java.AuditConstants.accountElevationRevoked"));
        assertEquals(List.of("Revoke from the groups G2 failed"), audits(d.tag, "java.AuditConstants.accountElevationRevokeFailed"));
        assertTrue(sql("SELECT * FROM PAM_JIT_ActiveSessions WHERE ACCOUNTID = ?", d.account).isEmpty());
        String mail = (String) sql("SELECT CONTENT FROM Ptrx_SentMail WHERE TOADDRESS = ?", d.tag + "@example.com").get(0).get("CONTENT");
        assertTrue(mail.contains("Hello " + d.tag) && mail.contains("jdoe") && mail.contains("G2"), mail);
    }

    @Test
    void onlyGroupsOfTheMemberMachineAreElevated() throws Exception {
        Domain d = new Domain("G1", "G2");
        d.configure("G1", "G2");
        long member = resource(d.tag + "ws", "Windows", d.name);
        // Only the first workstation gets DOMAIN\G2 in its local Administrators group. Elevating
        // against the bare machine adds nothing and audits java.no.matching.machine.groups, while
        // the member machine gets G2 alone.
        PamCppConnect.userToLocalGroup(d.tag + "ws.example", "x\\admin", "", d.name + "\\G2", "Administrators", true, "", false);
        long bare = resource(d.tag + "ws2", "Windows", d.name);
        System.setProperty("ADMP.elevate.groups.in.connection", "true");
        try {
            jit().elevateAccount(d.res, d.account, d.ac, bare);
            assertEquals(List.of(), d.members());
            assertEquals(List.of("java.no.matching.machine.groups"), audits(d.tag, "java.AuditConstants.accountElevationFailed"));
            jit().elevateAccount(d.res, d.account, d.ac, member);
        } finally {
            System.clearProperty("ADMP.elevate.groups.in.connection");
        }
        assertEquals(List.of("G2"), d.members());
    }

    @Test
    void anUnsetJITTypeBecomesADMPOnlyWhenADMPIsIntegrated() throws Exception {
        Domain d = new Domain();
        sql("INSERT INTO Ptrx_RequestRelease (PASSWDID, USER_ID, APRROVEDUSERID) SELECT PASSWDID, 1, 1 FROM Ptrx_Account WHERE ACCOUNTID = ?", d.account);
        // Whether the ADManager Plus integration row already exists decides the expected type:
        // ADMP if it does, PAM if not.
        boolean admp = !sql("SELECT 1 FROM Ptrx_IntegrationAppDetails WHERE APPNAME = 'CalvoDex ADManager Plus'").isEmpty();
        jit().addADGroupElevationActions(d.res, d.account, 1L, d.res);
        assertEquals(admp ? "ADMP" : "PAM", jit().getJITConfigurationType(d.ac));
        if (!admp) {
            // Without the integration, the row is added and the control's product mapping deleted,
            // so the next elevation sets the type again. The row is removed in finally, which
            // leaves the database as before.
            long app = insert("Ptrx_IntegrationAppDetails", "APPID", "APPNAME", "CalvoDex ADManager Plus", "APPURL", "127.0.0.1", "APPPORT", 1);
            sql("DELETE FROM PAM_JIT_Product_Mapping WHERE ACCESSCONTROL_ID = ?", d.ac);
            try {
                jit().addADGroupElevationActions(d.res, d.account, 1L, d.res);
            } finally {
                sql("DELETE FROM Ptrx_IntegrationAppDetails WHERE APPID = ?", app);
            }
            assertEquals("ADMP", jit().getJITConfigurationType(d.ac));
        }
    }

    @Test
    void aGatewayTaskFailureIsAuditedWithItsOwnReason() throws Exception {
        Domain d = new Domain("G1");
        d.configure("G1");
        d.gateway();
        // Account id -1 makes the gateway request fail while it is being built, and the JSON
        // exception's message is audited as the reason.
        jit().elevateAccount(d.res, -1L, d.ac, d.res);
        String failure = "java.AuditConstants.accountElevationFailed";
        assertEquals(List.of("JSONObject[\"accountName\"] not found."), audits(d.tag, failure));
        // Calls the DomainJITTask result handler's error path directly, with the resource's
        // gateway id and a minimal task payload. It must add a second failure audit with the
        // reason "Unknown Exception".
        AgAPI.resultHandlers.stream().filter(h -> "DomainJITTask".equals(h.taskTypeName())).findFirst().get().handleTaskExecutionError(new AgTaskDataObject(
                (Long) sql("SELECT GATEWAYID FROM Ptrx_AppGatewayResMapping WHERE RESOURCEID = ?", d.res).get(0).get("GATEWAYID"),
                new JSONObject().put("operationName", "group-addUserToGroups").put("resourceId", d.res).put("loginUser", "admin").put("ipAddress", "127.0.0.1").put("randomId", "none")));
        assertEquals("Unknown Exception", audits(d.tag, failure).get(1));
    }
}
