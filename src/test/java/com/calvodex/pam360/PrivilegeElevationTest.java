/*
 * Tests self-service privilege elevation from both sides. Administrators configure it by posting
 * PAMWebApiServlet request types and opening the .ec views as admin. The host side then reads that
 * configuration through PAMConnector.pamAccess to pick commands, check them and hand out
 * passwords. Helpers insert resources, encrypted accounts, applications and command groups with
 * SUFFIX-tagged names, then read results back as plain SQL values or as audit rows in the form
 * "operation|reason". Most tests configure first and then query the same rows, so each assertion
 * depends on the writes before it.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.request;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.pam.PAMAccessInterface;
import com.adventnet.passtrix.pam.PAMConnector;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Self-service privilege elevation: the PAMWebApiServlet request types and the host's calls through PAMConnector.pamAccess. */
class PrivilegeElevationTest {
    /**
     * SUFFIX keeps names unique per run. SHA_A is lower-case and SHA_B upper-case, so checksum
     * comparisons are exercised in both cases; the agent test later passes SHA_A upper-cased and
     * is accepted.
     */
    private static final String SUFFIX = "-" + System.nanoTime(), SHA_A = "a".repeat(64), SHA_B = "B".repeat(64);

    /**
     * Turns every value into a string, so ids and ints can be passed directly. Names and values
     * alternate, and a repeated name sends a multi-valued parameter.
     */
    private static JSONObject api(Object... form) throws Exception {
        String[] f = new String[form.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = String.valueOf(form[i]);
        }
        return new JSONObject(post("/PAMWebApiServlet", f));
    }

    private static long resource(String name) throws Exception {
        // DOMAINNAME is the upper-cased bare name. Resource "corp" therefore yields the
        // "CORP\\domadm" seen in the Windows audit.
        return insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", name + SUFFIX, "DOMAINNAME", name.toUpperCase());
    }

    private static long account(long resourceId, String name) throws Exception {
        // Stores the password encrypted as "<name>-pw". The agent test expects it back decrypted
        // as "elevadm-pw".
        long pw = insert("Ptrx_Passwords", "PASSWDID", "PASSWORD", PasstrixCryptoUtil.encrypt(name + "-pw"));
        return insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", resourceId, "LOGINNAME", name, "PASSWDID", pw);
    }

    private static long app(String name, String file, String sha) throws Exception {
        assertTrue(api("requestType", "addApplicationDetails", "APPLICATIONNAME", name + SUFFIX, "APPLICATIONFILENAME", file, "SHA256SUM", sha).getBoolean("ISSUCCESS"));
        // Reads APPID by the suffixed name. The cast to Long relies on the column being bigint.
        return (Long) sql("SELECT APPID FROM PAM_SSPEAPPLIST WHERE APPNAME = ?", name + SUFFIX).get(0).get("APPID");
    }

    /** A command group of new commands; answers its id. */
    private static long group(boolean audit, String... commands) throws Exception {
        // Every group in a run gets the same name "group"+SUFFIX, so they are told apart only by
        // id. Each command's name and text are both the given string.
        long g = insert("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID", "COMMAND_GROUP_NAME", "group" + SUFFIX, "AUDIT_COMMAND_EXECUTION", audit);
        for (String c : commands) {
            sql("INSERT INTO AMP_COMMANDS_GROUP_MEMBERS VALUES (?, ?)", g, insert("AMP_SSH_COMMANDS", "COMMAND_ID", "COMMAND_NAME", c, "COMMAND", c));
        }
        return g;
    }

    private static List<Object> values(String sql, Object... params) throws Exception {
        // The first column of each row, unconverted, in query order.
        return sql(sql, params).stream().map(r -> r.values().iterator().next()).toList();
    }

    private static void os(long resourceId, String os) throws Exception {
        // The OS row is shared between resources. ON CONFLICT makes a repeat add only the member
        // link.
        sql("INSERT INTO Ptrx_ResourceSystem (OPERATINGSYSTEM) VALUES (?) ON CONFLICT DO NOTHING", os);
        sql("INSERT INTO Ptrx_ResourceSystemMembers SELECT ?, OSID FROM Ptrx_ResourceSystem WHERE OPERATINGSYSTEM = ?", resourceId, os);
    }

    private static JSONObject view(String path) throws Exception {
        // GETs the path as admin and parses the body element of the response.
        return new JSONObject(request("GET", path, "admin", "admin")[1]);
    }

    private static JSONObject find(JSONArray array, String key, long id) {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getLong(key) == id) {
                return array.getJSONObject(i);
            }
        }
        throw new AssertionError(key + " " + id + " not in " + array);
    }

    /** "operation|reason" of the resource's audit rows, oldest first. */
    private static List<Object> audits(String resourceName) throws Exception {
        // Joins each audit's operation id to its configuration, so the rows read as message keys.
        return values("SELECT c.OPERATION_TYPE || '|' || a.REASON FROM Ptrx_UserAudit a JOIN Ptrx_AuditConfiguration c ON c.CONF_ID = a.OPERATIONTYPE WHERE a.RESOURCENAME = ? ORDER BY a.AUDITID", resourceName);
    }

    @Test
    void windowsDomainAccountReplacesTheRowAndAllowedFilesSyncOnThatResourceOnly() throws Exception {
        long win = resource("win"), other = resource("win-other"), domain = resource("corp");
        long local = account(win, "localadm"), domainAdmin = account(domain, "domadm");
        // win also has a local account named domadm. The DOMAIN request below must pick the domain
        // resource's domadm instead.
        account(win, "domadm");
        long a = app("editor", "C:\\apps\\editor.exe", SHA_A), b = app("tool", "tool.exe", SHA_B);
        // An existing mapping on another resource. The later writes on win must not change it.
        sql("INSERT INTO PAM_RESOURCEAPPMAPPING (APPID, RESOURCEID) VALUES (?, ?)", a, other);
        String appsOf = "SELECT APPID FROM PAM_RESOURCEAPPMAPPING WHERE RESOURCEID = ? ORDER BY APPID";

        assertTrue(api("requestType", "addSSPEDetails", "RESOURCEID", win, "ACCOUNTNAME", "domadm", "DOMAINRESOURCEID", domain, "ACCOUNTTYPE", "DOMAIN", "ALLOWEDFILES", a, "ALLOWEDFILES", b).getBoolean("status"));
        JSONObject data = api("requestType", "getSSPEDetails", "RESOURCEID", win).getJSONObject("data");
        // The DOMAIN request resolves ACCOUNTID to domainAdmin on the domain resource and keeps
        // the type.
        assertEquals(List.of(domainAdmin, domain, "DOMAIN"), List.of(data.getLong("ACCOUNTID"), data.getLong("DOMAINRESOURCEID"), data.getString("ACCOUNTYPE")));
        assertEquals(List.of(a, b), values(appsOf, win));

        assertTrue(api("requestType", "addSSPEDetails", "RESOURCEID", win, "ACCOUNTNAME", "localadm", "DOMAINRESOURCEID", -1, "ACCOUNTTYPE", "LOCAL", "ALLOWEDFILES", b).getBoolean("status"));
        // Switching to LOCAL leaves a single row. A DOMAINRESOURCEID of -1 is stored as 0 here,
        // while the Linux form keeps -1.
        assertEquals(List.of(List.of(local, 0L)), sql("SELECT ACCOUNTID, DOMAINRESOURCEID FROM PAM_ResElevationAccounts WHERE RESOURCEID = ?", win).stream().map(r -> List.copyOf(r.values())).toList());
        assertEquals(List.of(b), values(appsOf, win));
        assertEquals(List.of(a), values(appsOf, other));

        assertTrue(api("requestType", "clearSSPEData", "RESOURCEID", win).getBoolean("status"));
        assertEquals(List.of(), values(appsOf, win));
        assertEquals(List.of(a), values(appsOf, other));
        // The first audit for win is the domain addition, which names the account as
        // DOMAINNAME\\login.
        assertEquals("jsp.resources.CreateResource.Configure_Privilege_Accounts|CORP\\domadm - java.sspeaddition.success", audits("win" + SUFFIX).get(0));
    }

    @Test
    void applicationListIsAddedEditedCheckedAndDeleted() throws Exception {
        long id = app("viewer", "viewer.exe", SHA_A);
        String name = "viewer" + SUFFIX;
        // A second add with an existing name is refused, whatever the file or checksum.
        assertEquals("java.application.add.uniqueappname", api("requestType", "addApplicationDetails", "APPLICATIONNAME", name, "APPLICATIONFILENAME", "v.exe", "SHA256SUM", SHA_B).getString("MESSAGE"));
        // A checksum that is not 64 characters long is refused with its own message.
        assertEquals("java.application.add.Enter_a_valid_sha256", api("requestType", "addApplicationDetails", "APPLICATIONNAME", "x" + SUFFIX, "APPLICATIONFILENAME", "x.exe", "SHA256SUM", "abc").getString("MESSAGE"));
        assertTrue(api("requestType", "isAppNameAlreadyExists", "APPLICATIONNAME", name).getBoolean("ISEXIST"));
        assertFalse(api("requestType", "isAppNameAlreadyExists", "APPLICATIONNAME", "x" + SUFFIX).getBoolean("ISEXIST"));

        // Passing APPLICATIONID turns the add into an edit of the same row. Reusing the row's own
        // name is then allowed.
        assertTrue(api("requestType", "addApplicationDetails", "APPLICATIONID", id, "APPLICATIONNAME", name, "APPLICATIONFILENAME", "viewer2.exe", "SHA256SUM", SHA_B).getBoolean("ISSUCCESS"));
        assertEquals(List.of("viewer2.exe|" + SHA_B), values("SELECT APPFILENAME || '|' || SHA256SUM FROM PAM_SSPEAPPLIST WHERE APPID = ?", id));

        // Id 0 matches no application, so the batch reports failure. The real id is still deleted.
        JSONObject deleted = api("requestType", "deleteApplicationDetails", "APPLICATIONID", id, "APPLICATIONID", 0);
        assertFalse(deleted.getBoolean("ISSUCCESS"));
        assertTrue(sql("SELECT * FROM PAM_SSPEAPPLIST WHERE APPID = ?", id).isEmpty());
        // The fourth audit under the application's name records the clear for this delete.
        assertEquals("java.AuditConstants.manageapplicationlist|java.application.clear.success", audits(name).get(3));
    }

    @Test
    void linuxCommandGroupsFollowTheRequestAtResourceAndAccountLevel() throws Exception {
        long lnx = resource("lnx"), root = account(lnx, "root"), alice = account(lnx, "alice");
        long g1 = group(false), g2 = group(false), g3 = group(false);
        String groupsOf = "SELECT COMMAND_GROUP_ID FROM PAM_SSPEResourceCommandGroup WHERE RESOURCE_ID = ? ORDER BY 1";
        assertTrue(api("requestType", "addSSPEDetailsOfLinuxForResource", "RESOURCEID", lnx, "PRIVILEGE_ACCOUNT_NAME", "root", "PRIVILEGE_ACCOUNT_ID", root, "ACCOUNTTYPE", "LOCAL", "COMMANDGROUPIDS", g1, "COMMANDGROUPIDS", g2).getBoolean("status"));
        assertTrue(api("requestType", "addSSPEDetailsOfLinuxForResource", "RESOURCEID", lnx, "PRIVILEGE_ACCOUNT_NAME", "root", "PRIVILEGE_ACCOUNT_ID", root, "ACCOUNTTYPE", "LOCAL", "COMMANDGROUPIDS", g2, "COMMANDGROUPIDS", g3).getBoolean("status"));
        // The second resource-level post replaces g1,g2 with g2,g3.
        assertEquals(List.of(g2, g3), values(groupsOf, lnx));
        // The Linux resource form stores DOMAINRESOURCEID as -1 for a LOCAL account.
        assertEquals(List.of(-1L), values("SELECT DOMAINRESOURCEID FROM PAM_ResElevationAccounts WHERE RESOURCEID = ?", lnx));
        // An id that does not belong to the named account (alice's id with "root") is refused.
        assertFalse(api("requestType", "addSSPEDetailsOfLinuxForResource", "RESOURCEID", lnx, "PRIVILEGE_ACCOUNT_NAME", "root", "PRIVILEGE_ACCOUNT_ID", alice, "ACCOUNTTYPE", "LOCAL", "COMMANDGROUPIDS", g1).getBoolean("status"));
        // DOMAIN is refused for the Linux form. Neither refusal changes the stored groups.
        assertFalse(api("requestType", "addSSPEDetailsOfLinuxForResource", "RESOURCEID", lnx, "PRIVILEGE_ACCOUNT_NAME", "root", "PRIVILEGE_ACCOUNT_ID", root, "ACCOUNTTYPE", "DOMAIN", "COMMANDGROUPIDS", g1).getBoolean("status"));
        assertEquals(List.of(g2, g3), values(groupsOf, lnx));

        assertTrue(api("requestType", "addSSPEDetailsOfLinuxForAccount", "RESOURCEID", lnx, "ACCOUNTID_LOCAL", alice, "PRIVILEGE_ACCOUNT_NAME", "root", "PRIVILEGE_ACCOUNT_ID", root, "ACCOUNTTYPE", "LOCAL", "COMMANDGROUPIDS", g1).getBoolean("status"));
        // The account-level form links alice to root as her privileged account and stores her own
        // group.
        assertEquals(List.of(root), values("SELECT ACCOUNTID_PRIVILEGED FROM PAM_SSPEAccountElevationAccount WHERE ACCOUNTID_LOCAL = ?", alice));
        assertEquals(List.of(g1), values("SELECT COMMAND_GROUP_ID FROM PAM_SSPEAccountCommandGroup WHERE ACCOUNT_ID = ?", alice));
        // The newest audit for the resource names the local account, alice, not the privileged
        // one.
        assertEquals("alice", values("SELECT LOGINNAME FROM Ptrx_UserAudit WHERE RESOURCENAME = ? ORDER BY AUDITID DESC", "lnx" + SUFFIX).get(0));

        // The account clear removes only alice's rows. The resource rows go only with the resource
        // clear after it.
        assertTrue(api("requestType", "clearSSPEDataOfLinuxForAccount", "RESOURCEID", lnx, "ACCOUNTID", alice).getBoolean("status"));
        assertTrue(sql("SELECT * FROM PAM_SSPEAccountCommandGroup WHERE ACCOUNT_ID = ?", alice).isEmpty());
        assertTrue(sql("SELECT * FROM PAM_SSPEAccountElevationAccount WHERE ACCOUNTID_LOCAL = ?", alice).isEmpty());
        assertTrue(api("requestType", "clearSSPEDataOfLinuxForResource", "RESOURCEID", lnx).getBoolean("status"));
        assertEquals(List.of(), values(groupsOf, lnx));
        assertTrue(sql("SELECT * FROM PAM_ResElevationAccounts WHERE RESOURCEID = ?", lnx).isEmpty());
    }

    @Test
    void linuxAccountLevelFormWithoutTheAccountIsRefusedAndAudited() throws Exception {
        long lnx = resource("lnx-noacc"), root = account(lnx, "root"), g1 = group(false);
        // The highest audit id before the request, or 0 when there are none. Only rows written
        // after it are checked below.
        long lastAudit = (Long) values("SELECT COALESCE(MAX(AUDITID), 0) FROM Ptrx_UserAudit").get(0);
        // The account-level form without ACCOUNTID_LOCAL.
        JSONObject answer = api("requestType", "addSSPEDetailsOfLinuxForAccount", "RESOURCEID", lnx, "PRIVILEGE_ACCOUNT_NAME", "root", "PRIVILEGE_ACCOUNT_ID", root, "ACCOUNTTYPE", "LOCAL", "COMMANDGROUPIDS", g1);
        assertEquals("java.sspeaddition.accounttype", answer.getString("message"));
        assertFalse(answer.getBoolean("status"));
        assertTrue(sql("SELECT * FROM PAM_SSPEAccountCommandGroup WHERE COMMAND_GROUP_ID = ?", g1).isEmpty());
        // Exactly one audit row was written, with login N/A and the failure reason.
        assertEquals(List.of("N/A|java.sspeaddition.fail"), values("SELECT LOGINNAME || '|' || REASON FROM Ptrx_UserAudit WHERE AUDITID > ?", lastAudit));
    }

    @Test
    void hostGetsElevationCommandsWithAccountGroupsWinningAndDeniedCommandsAudited() throws Exception {
        long lnx = resource("lnx-cmd"), root = account(lnx, "root"), alice = account(lnx, "alice"), bob = account(lnx, "bob");
        // files is not audited and is attached to alice. power is audited and attached to the
        // resource. Both are mapped to the resource in AMP_RESOURCE_COMMAND_GROUP_MAPPING.
        long files = group(false, "ls", "cat /etc/hosts"), power = group(true, "reboot");
        sql("INSERT INTO PAM_SSPEResourceCommandGroup VALUES (?, ?)", lnx, power);
        sql("INSERT INTO PAM_SSPEAccountCommandGroup VALUES (?, ?)", alice, files);
        sql("INSERT INTO AMP_RESOURCE_COMMAND_GROUP_MAPPING VALUES (?, ?), (?, ?)", lnx, files, lnx, power);
        sql("INSERT INTO PAM_SSPEAccountElevationAccount (ACCOUNTID_LOCAL, ACCOUNTID_PRIVILEGED, DOMAINRESOURCEID, ACCOUNTTYPE) VALUES (?, ?, -1, 'LOCAL')", alice, root);
        PAMAccessInterface host = PAMConnector.pamAccess;

        JSONObject forAlice = host.getSSPCommands(alice, lnx, "admin"), forBob = host.getSSPCommands(bob, lnx, "admin");
        // alice has an account-level group, so she gets only its commands, each prefixed
        // "pamelevate " and separated by newlines. The resource's reboot is not included.
        assertEquals(Set.of("pamelevate ls", "pamelevate cat /etc/hosts"), Set.of(forAlice.getString("COMMANDS").split("\n")));
        assertEquals("", forAlice.getString("AUDIT_REQUIRED_COMMANDS"));
        // bob has no account group and falls back to the resource group. reboot is audited, so it
        // also appears in AUDIT_REQUIRED_COMMANDS.
        assertEquals(List.of("pamelevate reboot", "pamelevate reboot"), List.of(forBob.getString("COMMANDS"), forBob.getString("AUDIT_REQUIRED_COMMANDS")));
        assertEquals(2, host.getSSPCommandsAsSet(alice, lnx).size());
        // alice's privileged account is the root row inserted above.
        assertEquals(root, host.getSelectedSSPEAccountForAccount(String.valueOf(alice)).getLong("ACCOUNTID"));

        assertTrue(host.isCommandAllowedForAccount(lnx, alice, "ls", "10.0.0.9"));
        // The account check uses alice's own groups only, so reboot is refused for her.
        assertFalse(host.isCommandAllowedForAccount(lnx, alice, "reboot", "10.0.0.9"));
        assertTrue(host.isCommandAllowedForResource(lnx, "reboot", "10.0.0.9"));
        // "ls -l" is in no group of the resource, so it is refused. Each refusal is audited, as
        // the next assertion shows.
        assertFalse(host.isCommandAllowedForResource(lnx, "ls -l", "10.0.0.9"));
        String denied = "java.AuditConstants.unauthorizedCommandExecuted|java.AuditConstants.unauthorizedCommandExecuted - ";
        // Only the two refused commands appear in the resource's audit, in the order they were
        // tried.
        assertEquals(List.of(denied + "reboot", denied + "ls -l"), audits("lnx-cmd" + SUFFIX));
    }

    @Test
    void agentGetsThePasswordOnlyForAnAllowedFileAndTheResourceRowGoesToTrash() throws Exception {
        long win = resource("agent-win"), admin = account(win, "elevadm");
        long setup = app("setup", "C:\\installers\\setup.exe", SHA_A);
        String agent = "WS" + SUFFIX;
        // Registers an agent by name and IP and maps it to the Windows resource. Passing -1 as the
        // resource then lets the lookup go through the agent.
        sql("INSERT INTO Ptrx_AgentAuthTokenMapping VALUES (?, ?)", insert("Ptrx_AgentInfo", "AGENT_ID", "AGENT_NAME", agent, "IPADDRESS", "10.1.1.5"), win);
        assertTrue(api("requestType", "addSSPEDetails", "RESOURCEID", win, "ACCOUNTNAME", "elevadm", "DOMAINRESOURCEID", -1, "ALLOWEDFILES", setup).getBoolean("status"));
        PAMAccessInterface host = PAMConnector.pamAccess;
        assertEquals(admin, host.getResElevationAccountID(win).getLong("ACCOUNTID"));

        // The stored name is a full path, yet "setup.exe" matches. The upper-cased checksum also
        // matches the lower-case stored one, and the reply carries the decrypted password.
        JSONObject ok = new JSONObject(host.getPrivilegeAccPassword("10.1.1.5", agent, "install", "jdoe", "jdoe", "setup.exe", SHA_A.toUpperCase(), -1L));
        assertEquals(List.of(true, "elevadm", "elevadm-pw"), List.of(ok.getBoolean("IS_SUCCESS"), ok.getString("ACCOUNTNAME"), ok.getString("PASSWORD")));
        // A different checksum is refused and the reply has no password.
        JSONObject refused = new JSONObject(host.getPrivilegeAccPassword("10.1.1.5", agent, "install", "jdoe", "jdoe", "setup.exe", SHA_B, win));
        assertFalse(refused.getBoolean("IS_SUCCESS") || refused.has("PASSWORD"));
        // The password request stamped SSPELASTPINGTIME on the elevation row.
        assertEquals(1, sql("SELECT * FROM PAM_ResElevationAccounts WHERE RESOURCEID = ? AND SSPELASTPINGTIME IS NOT NULL", win).size());
        // Status "0" is audited as elevated and "5" as failed, each with its operation text.
        host.updateApplicationElevationStatus("10.1.1.5", agent, "install", "jdoe", "jdoe", "elevadm", "setup.exe", "0");
        host.updateApplicationElevationStatus("10.1.1.5", agent, "exit 5", "jdoe", "jdoe", "elevadm", "setup.exe", "5");
        // All five audits are filed under the agent name, in order: the trigger, the account
        // retrieval, the refusal, then the two status reports.
        assertEquals(List.of("java.sspe.AuthorizedAppPrivilegeElevationTriggered|setup.exe", "java.PersistenceHandler.Resource_Elevation_Account_Retrieved|install",
                "java.AuditConstants.sspeUnauthorizedAppElevationTriggered|installjava.agent.sspe.exeallowed.auditmessage",
                "java.AuditConstants.sspeAuthorizedAppPrivilegeElevated|setup.exe", "java.sspe.AuthorizedAppPrivilegeElevationFailed|exit 5"), audits(agent));

        Timestamp now = new Timestamp(System.currentTimeMillis());
        // The first call moves the elevation row to trash and reports true.
        assertTrue(host.updateReselevationTrash(PersistenceHandler.getNewDO(), now, 1L, 1L, win, "agent-win", false));
        assertTrue(sql("SELECT * FROM PAM_ResElevationAccounts WHERE RESOURCEID = ?", win).isEmpty());
        sql("INSERT INTO PAM_ResElevationAccounts (RESOURCEID, ACCOUNTID) VALUES (?, ?)", win, admin);
        // After the row is re-inserted, the call reports false. The trash row for the resource
        // still holds a two-element JSON array.
        assertFalse(host.updateReselevationTrash(PersistenceHandler.getNewDO(), now, 1L, 1L, win, "agent-win", false));
        String trash = (String) values("SELECT TRASHDATA FROM Ptrx_Trash WHERE PRIMARYID = ?", win).get(0);
        assertEquals(2, new JSONArray(trash).length());
    }

    @Test
    void requestsWithoutTheRoleOrWithoutAnAccountNameAreRefused() throws Exception {
        String user = "norole" + SUFFIX;
        // A login with no role. Its password is stored as the hex SHA-256 of the name, so the user
        // signs in with its own name as the password.
        long loginId = insert("AaaLogin", "LOGIN_ID", "USER_ID", insert("AaaUser", "USER_ID", "FIRST_NAME", user), "NAME", user);
        insert("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", loginId);
        sql("INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (?, encode(sha256(convert_to(?, 'UTF8')), 'hex'))", loginId, user);
        for (String type : List.of("addSSPEDetails", "clearSSPEData", "addApplicationDetails", "deleteApplicationDetails", "addSSPEDetailsOfLinuxForResource",
                "clearSSPEDataOfLinuxForResource", "addSSPEDetailsOfLinuxForAccount", "clearSSPEDataOfLinuxForAccount")) {
            // Every write type is refused with the role-check message before any other field is
            // read. The type is passed as the failure message.
            assertEquals("java.sspe.rolecheck.failed", new JSONObject(request("POST", "/PAMWebApiServlet", user, user, "requestType", type, "RESOURCEID", "1")[1]).getString("message"), type);
        }
        // The name check is read-only and succeeds without the role.
        assertTrue(new JSONObject(request("POST", "/PAMWebApiServlet", user, user, "requestType", "isAppNameAlreadyExists", "APPLICATIONNAME", "none")[1]).getBoolean("ISSUCCESS"));

        long win = resource("noname");
        // No ACCOUNTNAME gives the account-name message.
        assertEquals("java.PMPAPIUtils.Account_name", api("requestType", "addSSPEDetails", "RESOURCEID", win, "DOMAINRESOURCEID", -1).getString("message"));
        // A DOMAIN type without DOMAINRESOURCEID gives the resource-and-account message instead.
        assertEquals("java.PMPAPIUtils.Resource_name_and_account_name", api("requestType", "addSSPEDetails", "RESOURCEID", win, "ACCOUNTNAME", "a", "ACCOUNTTYPE", "DOMAIN").getString("message"));
        assertEquals("java.PMPAPIUtils.Account_name", api("requestType", "addSSPEDetailsOfLinuxForResource", "RESOURCEID", win, "ACCOUNTTYPE", "LOCAL").getString("message"));
        // None of the refused requests stored an elevation row.
        assertTrue(sql("SELECT * FROM PAM_ResElevationAccounts WHERE RESOURCEID = ?", win).isEmpty());
    }

    @Test
    void elevationFormsShowTheStoredAccountFilesAndCommandGroups() throws Exception {
        long win = resource("form-win"), domain = resource("form-corp"), lnx = resource("form-lnx");
        os(win, "Windows");
        os(domain, "WindowsDomain");
        os(lnx, "Linux");
        account(win, "localadm");
        account(domain, "domadm");
        long root = account(lnx, "root"), alice = account(lnx, "alice"), bob = account(lnx, "bob");
        long a = app("form-app", "f.exe", SHA_A), g1 = group(false), g2 = group(false);
        // The replies are not checked. The views below show what these three posts stored.
        api("requestType", "addSSPEDetails", "RESOURCEID", win, "ACCOUNTNAME", "domadm", "DOMAINRESOURCEID", domain, "ACCOUNTTYPE", "DOMAIN", "ALLOWEDFILES", a);
        api("requestType", "addSSPEDetailsOfLinuxForResource", "RESOURCEID", lnx, "PRIVILEGE_ACCOUNT_NAME", "root", "PRIVILEGE_ACCOUNT_ID", root, "ACCOUNTTYPE", "LOCAL", "COMMANDGROUPIDS", g1);
        api("requestType", "addSSPEDetailsOfLinuxForAccount", "RESOURCEID", lnx, "ACCOUNTID_LOCAL", alice, "PRIVILEGE_ACCOUNT_NAME", "root", "PRIVILEGE_ACCOUNT_ID", root, "ACCOUNTTYPE", "LOCAL", "COMMANDGROUPIDS", g2);

        JSONObject windows = view("/SSPEAccountSelect.ec?RESOURCEID=" + win);
        // A stored configuration opens the Windows form in update mode with the domain-account
        // section shown.
        assertEquals(List.of("components/addSspeAccount", "mc.components.Update", "display:inline"), List.of(windows.getString("layoutName"), windows.getString("buttonText"), windows.getString("DomainAccountStyle")));
        assertTrue(new JSONArray("[{ACCOUNTNAME:domadm,ISSELECTED:true}]").similar(windows.getJSONArray("SSPEDomainUserAccounts")));
        // The domain resource chosen above is marked selected among the domain resources.
        assertTrue(find(windows.getJSONArray("SSPEDomainResources"), "ResourceID", domain).getBoolean("IsSelected"));
        assertTrue(find(windows.getJSONArray("ALLOWEDFILELIST"), "APPID", a).getBoolean("ISSELECTED"));

        JSONObject linux = view("/SSPEAccountSelectLinux.ec?RESOURCEID=" + lnx);
        // A resource-level view: root is selected and g1 is the first associated group.
        assertEquals(List.of("RESOURCE", "root", g1), List.of(linux.getString("LEVEL"), linux.getString("selectedAccountName"), linux.getJSONArray("associatedCommandGroups").getJSONObject(0).getLong("commandGroupId")));
        // The local accounts list alice and bob but not root, the selected privileged account.
        assertTrue(new JSONArray("[{accountName:alice,accountId:" + alice + "},{accountName:bob,accountId:" + bob + "}]").similar(linux.getJSONArray("localAccounts")));
        JSONObject forAccount = view("/SSPEAccountSelectForAccount.ec?RESOURCEID=" + lnx + "&ACCOUNTID=" + alice);
        // The account-level view for alice reports her id and g2, not the resource's g1.
        assertEquals(List.of("ACCOUNT", String.valueOf(alice), g2), List.of(forAccount.getString("LEVEL"), forAccount.getString("ID"), forAccount.getJSONArray("associatedCommandGroups").getJSONObject(0).getLong("commandGroupId")));
        // Only one local account is listed here. The asserted count shows the list is narrower
        // than on the resource view.
        assertEquals(1, forAccount.getJSONArray("localAccounts").length());
    }

    @Test
    void applicationListViews() throws Exception {
        long id = app("view-app", "v.exe", SHA_A);
        assertEquals("components/ManageApplicationListDetails", view("/ManageApplicationListDetailsView.ec").getString("layoutName"));
        assertTrue(view("/addApplicationDetails.ec").getBoolean("addApplicationDetails"));
        JSONObject edit = view("/EditApplicationData.ec?APPID=" + id);
        assertEquals(List.of("view-app" + SUFFIX, "v.exe", SHA_A, String.valueOf(id)), List.of(edit.getString("APPNAME"), edit.getString("APPFILENAME"), edit.getString("SHA256SUM"), edit.getString("appID")));
        // The delete view echoes each APPID parameter as a string in request order, including 7,
        // which matches no application.
        assertEquals("[\"" + id + "\",\"7\"]", view("/deleteApplicationDetails.ec?APPID=" + id + "&APPID=7").getJSONArray("appID").toString());
    }
}
