/*
 * Seeds one resource with two accounts, a user and SSH command groups once, then each test adds
 * rows for one report family and runs reports through the /QueryReports endpoint as admin. Each
 * result is reduced by run() to its header and its "qr" rows, sorted, and compared with expected
 * text. The static ids from seed() are shared by every test, and nothing here removes inserted
 * rows. The last test calls the handler classes directly to check the id block each one accepts.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.request;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.reports.CustomReportDetails;
import com.adventnet.passtrix.reports.QueryReportHandler;
import com.calvodex.pam360.reports.queryreports.CloudEntitlementsReports;
import com.calvodex.pam360.reports.queryreports.RemoteConnect;
import com.calvodex.pam360.reports.queryreports.SSHCommandControl;
import com.calvodex.pam360.reports.queryreports.SelfServicePrivilege;
import com.calvodex.pam360.reports.queryreports.ZeroTrust;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The module's query reports, registered at start, listed and run from the started server over seeded rows (only rows naming "qr" are read). */
class QueryReportsTest {
    /**
     * Computed once at class load, so the rows inserted and the expected strings built from
     * Timestamp.toString use the same instants in every test.
     */
    static final Timestamp DAY1 = ago(1), DAY2 = ago(2);
    static long res, root, bob, fs, zed;

    static Timestamp ago(int days) {
        // withNano(0) drops fractional seconds, so the stored value has no fraction that the
        // database could round and the printed form stays predictable.
        return Timestamp.valueOf(LocalDateTime.now().minusDays(days).withNano(0));
    }

    static long conf(String operation) throws Exception {
        // The no-op DO UPDATE makes RETURNING yield the existing row's CONF_ID on a conflict,
        // whereas DO NOTHING would return no row and get(0) would fail; the Number cast accepts
        // whatever integer type the driver returns.
        return ((Number) sql("INSERT INTO Ptrx_AuditConfiguration (OPERATION_TYPE) VALUES (?) ON CONFLICT (OPERATION_TYPE) DO UPDATE SET OPERATION_TYPE = EXCLUDED.OPERATION_TYPE RETURNING CONF_ID", operation).get(0).get("CONF_ID")).longValue();
    }

    static long audit(Object... columnsAndValues) throws Exception {
        List<Object> cv = new ArrayList<>(List.of("RESOURCENAME", "qr-lin", "LOGINNAME", "root", "OPERATEDBY", "admin", "IPADDRESS", "10.0.0.9"));
        // Caller arguments must alternate column name and value; they are appended after the
        // defaults, and the new AUDITID is returned so it can serve as a PARENT_AUDIT_ID.
        cv.addAll(List.of(columnsAndValues));
        return insert("Ptrx_UserAudit", "AUDITID", cv.toArray());
    }

    /** The report's headers, then its rows that name "qr", sorted, one JSON array a line. */
    static String run(long reportId) throws Exception {
        String[] r = request("GET", "/QueryReports", "admin", "admin", "reportId", String.valueOf(reportId));
        // The body is passed as the assertion message, so a failing status shows the server's
        // response text.
        assertEquals("200", r[0], r[1]);
        JSONObject report = new JSONObject(r[1]);
        List<String> rows = new ArrayList<>();
        for (Object row : report.getJSONArray("rows")) {
            // A row is kept if any cell contains "qr" anywhere in its JSON text, e.g. ["File
            // System","qr-files","Enabled"] passes only through its description.
            if (row.toString().contains("qr")) {
                rows.add(row.toString());
            }
        }
        // Sorting compares JSON text, so ["qr-lin","qr-bob",...] comes before
        // ["qr-lin","root",...]; the header is inserted afterwards so it always stays first.
        Collections.sort(rows);
        rows.add(0, report.getJSONArray("headers").toString());
        return String.join("\n", rows);
    }

    @BeforeAll
    static void seed() throws Exception {
        res = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "qr-lin");
        root = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", res, "LOGINNAME", "root");
        bob = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", res, "LOGINNAME", "qr-bob");
        // The first name "zed" lacks "qr", so the zero-trust reports must show the login "qr-zed"
        // for their rows to pass the filter.
        zed = insert("AaaUser", "USER_ID", "FIRST_NAME", "zed");
        insert("AaaLogin", "LOGIN_ID", "USER_ID", zed, "NAME", "qr-zed");
        long ls = insert("AMP_SSH_COMMANDS", "COMMAND_ID", "COMMAND_NAME", "qr-list", "COMMAND", "ls", "DESCRIPTION", "lists");
        // Auditing is true here and false for qr-net, which has no description; report 1201
        // expects these to become "Enabled" and "Disabled", with null for the missing description.
        fs = insert("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID", "COMMAND_GROUP_NAME", "File System", "DESCRIPTION", "qr-files", "AUDIT_COMMAND_EXECUTION", true);
        insert("AMP_COMMANDS_GROUP", "COMMAND_GROUP_ID", "COMMAND_GROUP_NAME", "qr-net", "AUDIT_COMMAND_EXECUTION", false);
        insert("AMP_COMMANDS_GROUP_MEMBERS", "COMMAND_ID", "COMMAND_GROUP_ID", fs, "COMMAND_ID", ls);
    }

    @Test
    void sshCommandControlReportsListAndRun() throws Exception {
        // The listing response is an object keyed by the requested category name.
        JSONArray listed = new JSONObject(request("GET", "/QueryReports", "admin", "admin", "category", "SSH Command Control")[1]).getJSONArray("SSH Command Control");
        assertEquals(9, listed.length());
        // Expects nine reports in this category, with the ninth carrying id 1208.
        assertEquals(1208, listed.getJSONObject(8).getLong("reportId"));
        // Both accounts and the resource are mapped to the same group, so the account and resource
        // reports each reach command qr-list through it.
        insert("AMP_ACCOUNT_COMMAND_GROUP_MAPPING", "ACCOUNT_ID", "ACCOUNT_ID", root, "COMMAND_GROUP_ID", fs);
        insert("AMP_ACCOUNT_COMMAND_GROUP_MAPPING", "ACCOUNT_ID", "ACCOUNT_ID", bob, "COMMAND_GROUP_ID", fs);
        insert("AMP_RESOURCE_COMMAND_GROUP_MAPPING", "RESOURCE_ID", "RESOURCE_ID", res, "COMMAND_GROUP_ID", fs);
        insert("AMP_RES_GROUP_COMMAND_GROUP_MAPPING", "GROUP_ID", "GROUP_ID", insert("PTRX_RESOURCEGROUP", "GROUPID", "GROUPNAME", "qr-group"), "COMMAND_GROUP_ID", fs);
        // The operation type is looked up by message key, so the audit rows carry exactly the text
        // the server resolves for that key.
        long executed = conf(I18N.getMsg("amp.audit.operation_type.ssh_session.command_control.command_executed"));
        // The parent session row dated DAY2 is the only row that report 1208 expects.
        long session = audit("LASTACCESSEDTIME", DAY2);
        // Report 1207 expects "ls -l", the text between "Command " and " executed" in this reason.
        audit("PARENT_AUDIT_ID", session, "OPERATIONTYPE", executed, "LASTACCESSEDTIME", DAY1, "REASON", "Command ls -l executed");
        // This 40-day-old row, with command rm, is expected to be absent from report 1207.
        audit("OPERATIONTYPE", executed, "LASTACCESSEDTIME", ago(40), "REASON", "Command rm executed");

        // The shared trailing cells already include the row's closing bracket, so each expected
        // row is a prefix followed by cmd.
        String cmd = "\"qr-list\",\"ls\",\"lists\"]";
        assertEquals("[\"Command Name\",\"Command\",\"Description\"]\n[" + cmd, run(1200));
        assertEquals("[\"Command Group Name\",\"Description\",\"Auditing\"]\n[\"File System\",\"qr-files\",\"Enabled\"]\n[\"qr-net\",null,\"Disabled\"]", run(1201));
        assertEquals("[\"Command Group Name\",\"Command Name\",\"Command\",\"Description\"]\n[\"File System\"," + cmd, run(1202));
        assertEquals("[\"Resource Name\",\"Account Name\",\"Command Name\",\"Command\",\"Description\"]\n[\"qr-lin\",\"qr-bob\"," + cmd + "\n[\"qr-lin\",\"root\"," + cmd, run(1203));
        assertEquals("[\"Resource Name\",\"Command Name\",\"Command\",\"Description\"]\n[\"qr-lin\"," + cmd, run(1204));
        assertEquals("[\"Resource Group Name\",\"Command Name\",\"Command\",\"Description\"]\n[\"qr-group\"," + cmd, run(1205));
        assertEquals("[\"Resource Name\",\"Account Name\",\"Command Name\",\"Command\",\"Description\"]\n[\"qr-lin\",\"root\"," + cmd, run(1206));
        assertEquals("[\"Resource Name\",\"Account Name\",\"User Name\",\"Command\",\"Time Stamp\"]\n[\"qr-lin\",\"root\",\"admin\",\"ls -l\",\"" + DAY1 + "\"]", run(1207));
        assertEquals("[\"Resource Name\",\"User Account\",\"Operated By\",\"IP Address\",\"Accessed Time\"]\n[\"qr-lin\",\"root\",\"admin\",\"10.0.0.9\",\"" + DAY2 + "\"]", run(1208));
    }

    @Test
    void selfServicePrivilegeReportsRun() throws Exception {
        // Account bob elevates to root, which reports 1400 and 1401 show in the "Run As" column.
        insert("PAM_SSPEAccountElevationAccount", "ACCOUNTID_LOCAL", "ACCOUNTID_LOCAL", bob, "ACCOUNTID_PRIVILEGED", root);
        insert("PAM_SSPEAccountCommandGroup", "ACCOUNT_ID", "ACCOUNT_ID", bob, "COMMAND_GROUP_ID", fs);
        insert("PAM_SSPEResourceCommandGroup", "RESOURCE_ID", "RESOURCE_ID", res, "COMMAND_GROUP_ID", fs);
        insert("PAM_ResElevationAccounts", "RESOURCEID", "RESOURCEID", res, "ACCOUNTID", root);
        long unauthorized = conf(PAMAuditConstants.unauthorizedCommandExecuted);
        audit("OPERATIONTYPE", unauthorized, "LASTACCESSEDTIME", DAY1, "REASON", "qr-reason");
        // Report 1402 expects only the DAY1 row, so this six-day-old row must fall outside what
        // that report reads.
        audit("OPERATIONTYPE", unauthorized, "LASTACCESSEDTIME", ago(6), "REASON", "qr-old");

        assertEquals("[\"Resource Name\",\"Account Name\",\"Run As\",\"Command Name\",\"Command\"]\n[\"qr-lin\",\"qr-bob\",\"root\",\"qr-list\",\"ls\"]", run(1400));
        assertEquals("[\"Resource Name\",\"Run As\",\"Command Name\",\"Command\"]\n[\"qr-lin\",\"root\",\"qr-list\",\"ls\"]", run(1401));
        // These headers are raw column names, unlike the labelled headers of the other reports.
        assertEquals("[\"RESOURCENAME\",\"ACCOUNTNAME\",\"IPADDRESS\",\"LASTACCESSEDTIME\",\"OPERATIONTYPE\",\"REASON\"]\n[\"qr-lin\",\"root\",\"10.0.0.9\",\"" + DAY1 + "\",\""
                + PAMAuditConstants.unauthorizedCommandExecuted + "\",\"qr-reason\"]", run(1402));
    }

    @Test
    void zeroTrustReportsRunTheirPostgreSQLText() throws Exception {
        // 40 × 86,400,000 ms is 3,456,000,000, beyond the int range, so the 40L literal keeps the
        // product in long arithmetic.
        long now = System.currentTimeMillis(), old = now - 40L * 86400000;
        long a1 = insert("Ptrx_AgentInfo", "AGENT_ID", "AGENT_NAME", "qr-agent1", "AGENT_TYPE", 3);
        long a2 = insert("Ptrx_AgentInfo", "AGENT_ID", "AGENT_NAME", "qr-agent2", "AGENT_TYPE", 1);
        long a3 = insert("Ptrx_AgentInfo", "AGENT_ID", "AGENT_NAME", "qr-agent3", "IPADDRESS", "10.0.0.8", "OSTYPE", "Linux", "IS_ZT_ENABLED", true);
        long a4 = insert("Ptrx_AgentInfo", "AGENT_ID", "AGENT_NAME", "qr-agent4", "IPADDRESS", "qr-off", "IS_ZT_ENABLED", false);
        // Last ping times are now for agent1 and agent4, 40 days ago for agent2 and one hour ago
        // for agent3; report 1600 expects agent1 Active and agent2 Inactive.
        for (long[] a : new long[][] {{a1, now}, {a2, old}, {a3, now - 3600000}, {a4, now}}) {
            insert("Ptrx_AgentPingStatus", "AGENT_ID", "AGENT_ID", a[0], "LASTUPDATETIME", a[1]);
        }
        // Agents 1 and 2 are tied to user zed, while agents 3 and 4 below are tied to resource
        // qr-lin.
        for (long a : new long[] {a1, a2}) {
            insert("Ptrx_UserAgentAuthTokenMapping", "AGENT_ID", "AGENT_ID", a, "USER_ID", zed);
        }
        for (long a : new long[] {a3, a4}) {
            insert("Ptrx_AgentOwnerMapping", "AGENT_ID", "AGENT_ID", a);
            insert("Ptrx_AgentAuthTokenMapping", "AGENT_ID", "AGENT_ID", a, "RESOURCEID", res);
            insert("Ptrx_ResourceAgentPort", "AGENT_ID", "AGENT_ID", a, "SCHEDULETIME", 3600);
        }
        insert("Ptrx_UserAgentPort", "AGENT_ID", "AGENT_ID", a1, "USERID", zed, "SCHEDULETIME", 600);
        insert("PTRX_USERTRUSTSCORE", "USER_ID", "USER_ID", zed, "SCORE", 20, "LAST_UPDATE_TIME", DAY1);
        insert("Ptrx_DeviceTrustScore", "RESOURCE_ID", "RESOURCE_ID", res, "SCORE", 45, "LAST_UPDATE_TIME", DAY1);
        long violation = conf(I18N.getMsg("java.AuditConstants.ZeroTrustViolation"));
        // Report 1603 expects a count of 2 with DAY1 as the latest, so the 31-day-old violation
        // must not be counted.
        for (Timestamp t : new Timestamp[] {DAY1, DAY2, ago(31)}) {
            audit("OPERATIONTYPE", violation, "LASTACCESSEDTIME", t);
        }

        assertEquals("[\"User Name\",\"Agent Name\",\"Score\",\"Status\"]\n[\"qr-zed\",\"qr-agent1\",20,\"Active\"]\n[\"qr-zed\",\"qr-agent2\",20,\"Inactive\"]", run(1600));
        // old / 1000 * 1000 truncates to whole seconds, e.g. 1,234,567 ms becomes 1,234,000,
        // matching a report that prints no milliseconds.
        assertEquals("[\"User Name\",\"Agent Name\",\"Last Updated Time\",\"Score\",\"OS Type\"]\n[\"qr-zed\",\"qr-agent2\",\"" + new Timestamp(old / 1000 * 1000) + "\",20,\"Windows\"]", run(1601));
        // Agent4's IP "qr-off" would pass the "qr" filter, so this checks that the agent with zero
        // trust disabled is left out.
        assertEquals("[\"Resource Name\",\"DNS Name / IP Address\",\"OS Type\",\"Status\"]\n[\"qr-lin\",\"10.0.0.8\",\"Linux\",\"Active\"]", run(1602));
        assertEquals("[\"Account Name\",\"Resource Name\",\"Count\",\"Recently Violated On\"]\n[\"root\",\"qr-lin\",2,\"" + DAY1 + "\"]", run(1603));
        String device = "[\"Resource Name\",\"Score\",\"Last Updated Time\"]", user = "[\"User Name\",\"Score\",\"Last Updated Time\"]";
        // Device score 45 is expected only in report 1605 and user score 20 only in report 1607;
        // every other score report must return just its header.
        assertEquals(device, run(1604));
        assertEquals(device + "\n[\"qr-lin\",45,\"" + DAY1 + "\"]", run(1605));
        assertEquals(device, run(1606));
        assertEquals(user + "\n[\"qr-zed\",20,\"" + DAY1 + "\"]", run(1607));
        assertEquals(user, run(1608));
        assertEquals(user, run(1609));
    }

    @Test
    void cloudEntitlementReportsRun() throws Exception {
        // The two sync statuses back reports 1810 and 1811, each of which expects exactly one of
        // these accounts.
        long acc = insert("ciem_cloud_accounts", "uid", "account_name", "qr-aws", "sync_status", "paused");
        insert("ciem_cloud_accounts", "uid", "account_name", "qr-aws2", "sync_status", "failed");
        // The explicit uids tie each identity to its entity_uid in the risk rows below; the role
        // row has no resources value.
        insert("ciem_aws_iam_user", "uid", "uid", 71001, "arn", "arn:u", "services", "s3", "resources", "bucket");
        insert("ciem_aws_iam_group", "uid", "uid", 71002, "arn", "arn:g", "services", "iam", "resources", "all");
        insert("ciem_aws_iam_role", "uid", "uid", 71003, "arn", "arn:r", "services", "ec2");
        Object[][] risks = {{71001, "USER", "qr-user", "Inactive User", "Inactive", 1}, {71001, "USER", "qr-user", "No MFA", "MFA", 1},
            {71001, "USER", "qr-user", "Non-Rotated Password", "PASSWORD", 1}, {71001, "USER", "qr-user", "Excessive Privileges", "Privilege", 1},
            {71001, "USER", "qr-user", "Non-Rotated Access Key", "AccessKey", 1}, {71001, "USER", "qr-user", "Shadow Admin", "Privilege", 1},
            {71002, "GROUP", "qr-group", "No MFA", "MFA", 1}, {71003, "ROLE", "qr-role", "Inactive Role", "Inactive", 1},
            {71003, "ROLE", "qr-role", "Shadow Admin", "Privilege", 1}, {71003, "ROLE", "qr-role", "Excessive Privileges", "Privilege", 0}};
        for (Object[] r : risks) {
            // Each risk row belongs to account qr-aws and names the identity by uid, type and
            // name; the last role risk has percentage 0.
            insert("ciem_aws_risk_active", "entity_uid", "aws_auth_uid", acc, "entity_uid", r[0], "entity_type", r[1], "entity_name", r[2], "risk_name", r[3], "risk_type", r[4], "percentage", r[5]);
        }

        String h = "[\"Account Name\",\"Identity Type\",\"Identity Name\",\"ARN\",\"Services\",\"Resources\"]", hn = "[\"Account Name\",\"Identity Name\",\"Identity Type\",\"ARN\",\"Services\",\"Resources\"]";
        String u = "\n[\"qr-aws\",\"USER\",\"qr-user\",\"arn:u\",\"s3\",\"bucket\"]", g = "\n[\"qr-aws\",\"GROUP\",\"qr-group\",\"arn:g\",\"iam\",\"all\"]", r = "\n[\"qr-aws\",\"ROLE\",\"qr-role\",\"arn:r\",\"\",\"\"]";
        assertEquals(h + u, run(1800));
        assertEquals(h, run(1801));
        assertEquals(h + r.replace("\"\",\"\"", "\"ec2\",\"\""), run(1802));
        assertEquals(h + g, run(1803));
        assertEquals(hn + "\n[\"qr-aws\",\"qr-user\",\"USER\",\"arn:u\",\"s3\",\"bucket\"]", run(1804));
        assertEquals(hn + "\n[\"qr-aws\",\"qr-role\",\"ROLE\",\"arn:r\",\"\",\"\"]", run(1805));
        // The expected rows follow the sorted JSON text, which puts GROUP before ROLE and ROLE
        // before USER.
        assertEquals(h + g + u, run(1807));
        assertEquals(h + u, run(1808));
        // Report 1809 is expected to return each role row and each user row twice.
        assertEquals(h + r + r + u + u, run(1809));
        assertEquals("[\"Account Name\",\"Event Retrieval Status\"]\n[\"qr-aws\",\"paused\"]", run(1810));
        assertEquals("[\"Account Name\",\"Event Retrieval Status\"]\n[\"qr-aws2\",\"failed\"]", run(1811));
    }

    @Test
    void remoteConnectReportsRun() throws Exception {
        long role = insert("AaaRole", "ROLE_ID", "NAME", "qr-auditor");
        // Two translations exist for the same role; the expected "QR Auditor" is the text from
        // LANGUAGEID 1.
        sql("INSERT INTO Ptrx_LanguageMapping (LANGUAGEID, BASELANGUAGE, TRANSLATEDLANGUAGE) VALUES (1, 'qr-auditor', 'QR Auditor'), (2, 'qr-auditor', 'QR Prufer')");
        for (String name : new String[] {"qr-on", "qr-off", "qr-none"}) {
            long user = insert("AaaUser", "USER_ID", "FIRST_NAME", name, "LAST_NAME", "Q");
            long account = insert("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", insert("AaaLogin", "LOGIN_ID", "USER_ID", user, "NAME", name));
            insert("AaaAuthorizedRole", "ROLE_ID", "ACCOUNT_ID", account, "ROLE_ID", role);
            insert("AaaUserContactInfo", "USER_ID", "USER_ID", user, "CONTACTINFO_ID", insert("AaaContactInfo", "CONTACTINFO_ID", "EMAILID", name + "@x", "LANDLINE", "1"));
            // qr-none gets no access row, yet report 2001 expects it as "Disabled" together with
            // qr-off.
            if (!name.equals("qr-none")) {
                insert("PAM_USERSREMOTECONNECTACCESSDETAILS", "USER_ID", "USER_ID", user, "ENABLED", name.equals("qr-on"));
            }
        }
        // A fixed start time makes the formatted output predictable: 14:30 renders as "02:30 PM".
        Timestamp start = Timestamp.valueOf("2026-01-05 14:30:00");
        long rdp = audit("LUSER", "qr-luser", "REASON", "why", "LASTACCESSEDTIME", start, "HELPDESKREQUESTID", "T-1", "CLIENTTYPE", 19);
        long ssh = audit("LUSER", "qr-luser", "REASON", "why", "LASTACCESSEDTIME", start, "HELPDESKREQUESTID", "T-2", "CLIENTTYPE", 1);
        // This audit has no reason and a recorded length of -1, and neither session report is
        // expected to include it.
        long broken = audit("LUSER", "qr-luser", "LASTACCESSEDTIME", start, "CLIENTTYPE", 18);
        for (Object[] s : new Object[][] {{rdp, "RC_RDP", 10}, {ssh, "RC_SSH", 10}, {broken, "RC_RDP", -1}}) {
            insert("Ptrx_RecordedSessionInfo", "AUDITID", "AUDITID", s[0], "TYPE", s[1], "LENGTH", s[2]);
        }
        insert("PTRX_SSHMESSAGE", "MSGID", "AUDITID", rdp);
        insert("PTRX_SSHMESSAGE", "MSGID", "AUDITID", rdp);
        // The child "Session Ended" row supplies the RDP session's end time, shown as "03:45 PM";
        // the SSH session has no such row and expects null.
        audit("PARENT_AUDIT_ID", rdp, "OPERATIONTYPE", conf("Session Ended"), "LASTACCESSEDTIME", Timestamp.valueOf("2026-01-05 15:45:00"));
        long os = insert("Ptrx_ResourceSystem", "OSID", "OPERATINGSYSTEM", "qr-MySQL");
        long db = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "qr-db", "RESOURCEDESC", "sales");
        insert("Ptrx_ResourceSystemMembers", "RESOURCEID", "RESOURCEID", db, "OSID", os);
        // The INSERT ... SELECT adds one row per application connection with that name, or none if
        // it is absent; report 2004 expects qr-db from this mapping.
        sql("INSERT INTO PAM_RESOURCETYPESFORAPP (APPID, RESOURCE_TYPE) SELECT APPID, ? FROM PAM_ApplicationConnection WHERE APP_NAME = 'DBeaver'", os);

        String h = "[\"User Name\",\"Full Name\",\"Role\",\"Remote Connect Access\",\"MailId\",\"Landline No\"]";
        assertEquals(h + "\n[\"qr-on\",\"qr-on Q\",\"QR Auditor\",\"Enabled\",\"qr-on@x\",\"1\"]", run(2000));
        assertEquals(h + "\n[\"qr-none\",\"qr-none Q\",\"QR Auditor\",\"Disabled\",\"qr-none@x\",\"1\"]\n[\"qr-off\",\"qr-off Q\",\"QR Auditor\",\"Disabled\",\"qr-off@x\",\"1\"]", run(2001));
        String s = "[\"Resource Name\",\"User Account\",\"Operated By\",\"IP Address\",\"User Name\",\"Reason\",\"Session Protocol\",\"Session Start Time\",\"Session End Time\",\"Ticket ID\",\"Client Type\"]\n"
                + "[\"qr-lin\",\"root\",\"admin\",\"10.0.0.9\",\"qr-luser\",\"why\",";
        assertEquals(s + "\"RDP - Remote Connect\",\"Jan 05,2026 02:30 PM\",\"Jan 05,2026 03:45 PM\",\"T-1\",\"Remote Connect \"]", run(2002));
        assertEquals(s + "\"SSH - Remote Connect\",\"Jan 05,2026 02:30 PM\",null,\"T-2\",\"Web Client\"]", run(2003));
        assertEquals("[\"Resource Name\",\"Resource Type\",\"Description\"]\n[\"qr-db\",\"qr-MySQL\",\"sales\"]", run(2004));
        // Reports 2005 to 2011 are all expected to return only the resource header for this data.
        for (long id = 2005; id <= 2011; id++) {
            assertEquals("[\"Resource Name\",\"Resource Type\",\"Description\"]", run(id));
        }
    }

    @Test
    void kubernetesSecretMappingReportIsCreatedAtStartAndRuns() throws Exception {
        long kube = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "qr-kube");
        long sa = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", kube, "LOGINNAME", "qr-sa");
        // The secret key belongs to the secret, and the mapping row links account root on qr-lin
        // to account qr-sa on qr-kube.
        long secret = insert("PAM_Kube_Secrets", "SECRET_ID", "SECRET_NAME", "db-secret");
        long key = insert("PAM_Kube_Secret_Keys", "SECRET_KEYS_ID", "SECRET_KEY_NAME", "password", "SECRET_ID", secret);
        insert("PAM_Kube_Secrets_Mapping", "SECRET_ID", "RESOURCE_ID", res, "ACCOUNT_ID", root, "KUBE_RES_RESOURCE_ID", kube, "KUBE_RES_ACCOUNT_ID", sa, "SECRET_ID", secret, "SECRET_KEYS_ID", key);

        // The only report in this category is taken from the listing rather than from a fixed id.
        JSONArray listed = new JSONObject(request("GET", "/QueryReports", "admin", "admin", "category", "Resources")[1]).getJSONArray("Resources");
        assertEquals(1, listed.length());
        assertEquals("[\"Resource Name\",\"Account Name\",\"Kubernetes Resource Name\",\"Kubernetes Account Name\",\"Mapped Kubernetes Secert Key\"]\n[\"qr-lin\",\"root\",\"qr-kube\",\"qr-sa\",\"password\"]",
                run(listed.getJSONObject(0).getLong("reportId")));
        // An id that no handler knows is expected to return status 404.
        assertEquals("404", request("GET", "/QueryReports", "admin", "admin", "reportId", "99999")[0]);
    }

    @Test
    void eachHandlerKeepsOnlyIdsOfItsOwnBlock() {
        Object[][] handlers = {{new SSHCommandControl(), 1200L}, {new SelfServicePrivilege(), 1400L}, {new ZeroTrust(), 1600L}, {new CloudEntitlementsReports(), 1800L}, {new RemoteConnect(), 2000L}};
        for (Object[] h : handlers) {
            QueryReportHandler handler = (QueryReportHandler) h[0];
            long start = (Long) h[1];
            Map<Long, CustomReportDetails> reports = handler.getReportsHashMap();
            // Each handler's preloaded ids must lie in [start, start + 200), e.g. 1200 to 1399 for
            // SSHCommandControl.
            assertTrue(reports.keySet().stream().allMatch(id -> id >= start && id < start + 200), reports.keySet().toString());
            for (long id : new long[] {start - 1, start + 199, start + 201}) {
                // With start 1200 these calls pass 1199, 1399 and 1401, and only 1399 is expected
                // to be kept; passing null details shows that the id alone decides acceptance.
                handler.mapReportDetails(id, null);
            }
            // The map fetched before the calls is read again afterwards, so this expects
            // getReportsHashMap to return the map the handler updates.
            assertEquals(List.of(false, true, false), List.of(reports.containsKey(start - 1), reports.containsKey(start + 199), reports.containsKey(start + 201)), handler.getClass().getName());
        }
    }
}
