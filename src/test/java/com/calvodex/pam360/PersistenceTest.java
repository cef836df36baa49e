/*
 * Checks the module's SQL on PostgreSQL end to end, either by posting requests to the servlets or
 * by calling library code, and then reading the tables back through TestServer.sql. TAG is built
 * from nanoTime and prefixes every name, so each run's rows can be told apart from earlier data in
 * the same database. Inserts go through TestServer.insert, which returns the generated key that
 * later requests and queries use.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.request;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.I18NUserUtil;
import com.calvodex.pam360.client.controller.ZohoCircuitsShareController;
import com.calvodex.pam360.remoteconnect.RemoteConnectUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The module's own queries and writes on PostgreSQL: criteria, joins, derived columns, paging and generated keys. */
class PersistenceTest {
    /**
     * Prefixes resource, application, audit and user names so that queries and filters can pick
     * out this run's rows.
     */
    private static final String TAG = "p" + System.nanoTime();

    /**
     * Returns the first column of each row converted to long. Integer and bigint columns then both
     * compare equal to List.of(...) of Longs. A null or non-numeric value would throw.
     */
    private static List<Object> column(String sql, Object... params) throws Exception {
        return sql(sql, params).stream().map(r -> r.values().iterator().next()).map(v -> (Object) ((Number) v).longValue()).toList();
    }

    /**
     * Adds an application through the servlet with a 64-character checksum, then reads its APPID
     * back by the unique name.
     */
    private static long app(String name) throws Exception {
        post("/PAMWebApiServlet", "requestType", "addApplicationDetails", "APPLICATIONNAME", name, "APPLICATIONFILENAME", name + ".exe", "SHA256SUM", "a".repeat(64));
        return ((Number) sql("SELECT APPID FROM PAM_SSPEAPPLIST WHERE APPNAME = ?", name).get(0).get("APPID")).longValue();
    }

    @Test
    void applicationMappingsAreReplacedAndClearedPerResource() throws Exception {
        long res = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", TAG + "-win"), other = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", TAG + "-win2");
        insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", res, "LOGINNAME", "admin");
        insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", other, "LOGINNAME", "admin");
        long a1 = app(TAG + "a1"), a2 = app(TAG + "a2");
        String mapped = "SELECT APPID FROM PAM_RESOURCEAPPMAPPING WHERE RESOURCEID = ? ORDER BY APPID";
        // Maps other first, so that mapping res afterwards must leave other's rows untouched
        // (checked at the end).
        for (long r : new long[] {other, res}) {
            // an unknown application fails alone; the others are mapped
            assertTrue(new JSONObject(post("/PAMWebApiServlet", "requestType", "addSSPEDetails", "RESOURCEID", "" + r, "ACCOUNTNAME", "admin", "DOMAINRESOURCEID", "-1",
                    "ALLOWEDFILES", "" + a1, "ALLOWEDFILES", "" + a2, "ALLOWEDFILES", "-7")).getBoolean("status"));
        }
        // The unknown id -7 left no row, and the two known apps are mapped in APPID order.
        assertEquals(List.of(a1, a2), column(mapped, res));

        // A second post replaces the mapping rather than adding to it: only a2 remains.
        post("/PAMWebApiServlet", "requestType", "addSSPEDetails", "RESOURCEID", "" + res, "ACCOUNTNAME", "admin", "DOMAINRESOURCEID", "-1", "ALLOWEDFILES", "" + a2);
        assertEquals(List.of(a2), column(mapped, res));
        assertTrue(new JSONObject(post("/PAMWebApiServlet", "requestType", "clearSSPEData", "RESOURCEID", "" + res)).getBoolean("status"));
        assertEquals(List.of(), column(mapped, res));
        // Clearing res does not touch the resource mapped in the first loop round.
        assertEquals(List.of(a1, a2), column(mapped, other));
    }

    @Test
    void linuxCommandGroupsAreReplacedAndCleared() throws Exception {
        long res = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", TAG + "-lin");
        long acc = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", res, "LOGINNAME", "root");
        String byResource = "SELECT COMMAND_GROUP_ID FROM PAM_SSPEResourceCommandGroup WHERE RESOURCE_ID = ? ORDER BY 1";
        String byAccount = "SELECT COMMAND_GROUP_ID FROM PAM_SSPEAccountCommandGroup WHERE ACCOUNT_ID = ? ORDER BY 1";
        // Posts {1,2} and then {2,3} at both resource and account level. The result 2,3 rather
        // than 1,2,3 shows that each post replaces the set.
        for (String[] groups : new String[][] {{"1", "2"}, {"2", "3"}}) {
            for (String type : new String[] {"addSSPEDetailsOfLinuxForResource", "addSSPEDetailsOfLinuxForAccount"}) {
                assertTrue(new JSONObject(post("/PAMWebApiServlet", "requestType", type, "RESOURCEID", "" + res, "ACCOUNTID_LOCAL", "" + acc, "PRIVILEGE_ACCOUNT_NAME", "root",
                        "PRIVILEGE_ACCOUNT_ID", "" + acc, "ACCOUNTTYPE", "LOCAL", "COMMANDGROUPIDS", groups[0], "COMMANDGROUPIDS", groups[1])).getBoolean("status"));
            }
        }
        assertEquals(List.of(2L, 3L), column(byResource, res));
        assertEquals(List.of(2L, 3L), column(byAccount, acc));
        // The account-level form named acc as its own privileged account, and that id is stored.
        assertEquals(acc, ((Number) sql("SELECT ACCOUNTID_PRIVILEGED FROM PAM_SSPEAccountElevationAccount WHERE ACCOUNTID_LOCAL = ?", acc).get(0).get("ACCOUNTID_PRIVILEGED")).longValue());

        // The account clear is posted after the resource clear. The UNION query below shows that
        // both elevation-account tables end up empty.
        post("/PAMWebApiServlet", "requestType", "clearSSPEDataOfLinuxForResource", "RESOURCEID", "" + res);
        post("/PAMWebApiServlet", "requestType", "clearSSPEDataOfLinuxForAccount", "RESOURCEID", "" + res, "ACCOUNTID", "" + acc);
        assertEquals(List.of(), column(byResource, res));
        assertEquals(List.of(), column(byAccount, acc));
        assertTrue(sql("SELECT 1 FROM PAM_ResElevationAccounts WHERE RESOURCEID = ? UNION ALL SELECT 1 FROM PAM_SSPEAccountElevationAccount WHERE ACCOUNTID_LOCAL = ?", res, acc).isEmpty());
    }

    @Test
    void sessionsArePagedByTheirCursor() throws Exception {
        // A single statement with data-modifying CTEs. It creates twelve audits named TAG1..TAG12,
        // timed one minute apart after 2031-01-01, each with a WIN recorded session, an event
        // mapping and a ProcessCreation event whose AccountName is the upper-cased TAG.
        sql("WITH a AS (INSERT INTO Ptrx_UserAudit (RESOURCENAME, LASTACCESSEDTIME) SELECT ? || g, timestamp '2031-01-01' + g * interval '1 minute' FROM generate_series(1, 12) g RETURNING AUDITID), "
                + "r AS (INSERT INTO Ptrx_RecordedSessionInfo (AUDITID, TYPE) SELECT AUDITID, 'WIN' FROM a), m AS (INSERT INTO PAM_SessionEventMappings (AUDITID) SELECT AUDITID FROM a RETURNING EVENTS_GROUP_ID) "
                + "INSERT INTO PAM_SessionEvents (EVENTS_GROUP_ID, TIME, EVENT_DATA) SELECT EVENTS_GROUP_ID, now(), ? FROM m", TAG, "{\"AccountName\": \"" + TAG.toUpperCase() + "\", \"Type\": \"ProcessCreation\"}");
        JSONObject first = new JSONObject(request("GET", "/SensorWebApiServlet", "admin", "admin", "RequestType", "getSessions", "search", TAG, "pageSize", "10")[1]).getJSONObject("data");
        // All twelve match the search and all count as unmanaged. A page size of 10 caps the first
        // page.
        assertEquals(12, first.getInt("totalCount"));
        assertEquals(12, first.getInt("unmanagedCount"));
        assertEquals(10, first.getJSONArray("sessions").length());
        // Sessions run in time order, so TAG1 (g=1) comes first, even though TAG10 would sort
        // before TAG2 as text.
        assertEquals(TAG + "1", first.getJSONArray("sessions").getJSONObject(0).getString("resourceName"));
        // Passing the last page's cursorId and cursorTime resumes after the tenth session, leaving
        // only g=11 and g=12.
        JSONObject next = new JSONObject(request("GET", "/SensorWebApiServlet", "admin", "admin", "RequestType", "getSessions", "search", TAG, "pageSize", "10",
                "cursorId", "" + first.get("cursorId"), "cursorTime", "" + first.get("cursorTime"))[1]).getJSONObject("data");
        assertEquals(List.of(TAG + "11", TAG + "12"), next.getJSONArray("sessions").toList().stream().map(s -> ((Map<?, ?>) s).get("resourceName")).toList());
    }

    private static long user(String name) throws Exception {
        return ((Number) sql("WITH u AS (INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID), l AS (INSERT INTO AaaLogin (USER_ID, NAME) SELECT USER_ID, ? FROM u RETURNING LOGIN_ID), "
                + "a AS (INSERT INTO AaaAccount (LOGIN_ID) SELECT LOGIN_ID FROM l RETURNING ACCOUNT_ID), r AS (INSERT INTO AaaAuthorizedRole SELECT ACCOUNT_ID, ROLE_ID FROM a, AaaRole WHERE NAME = 'ManagePTAProcess'), "
                + "d AS (INSERT INTO Ptrx_UserDetails (USERID) SELECT USER_ID FROM u), c AS (INSERT INTO AaaContactInfo (EMAILID) VALUES (? || '@example.com') RETURNING CONTACTINFO_ID), "
                + "x AS (INSERT INTO AaaUserContactInfo SELECT USER_ID, CONTACTINFO_ID FROM u, c) SELECT USER_ID FROM u", name, name, name).get(0).get("USER_ID")).longValue();
    }

    /** The circuit share view's query (left joins, a CASE column, owner and sharing sub-selects) run as its SQL text. */
    @Test
    void circuitShareQueryListsUsersByAccess() throws Exception {
        long owner = user(TAG + "owner"), shared = user(TAG + "shared");
        user(TAG + "other");
        // The self-implied role row may already exist from earlier runs. ON CONFLICT keeps the
        // insert from failing.
        sql("INSERT INTO AaaImpliedRole SELECT ROLE_ID, ROLE_ID FROM AaaRole WHERE NAME = 'ManagePTAProcess' ON CONFLICT DO NOTHING");
        // A per-run language key that fits in int. It maps ManagePTAProcess to the label "PTA
        // manager", which the query's role column shows.
        int lang = (int) (System.nanoTime() % 1_000_000_000);
        sql("INSERT INTO Ptrx_LanguageMapping VALUES (?, 'ManagePTAProcess', 'PTA manager')", lang);
        long circuit = insert("PAM_ZohoCircuits", "PAMCIRCUITID", "CIRCUITID", TAG, "OWNERID", owner);
        sql("INSERT INTO PAM_CircuitUserShare VALUES (?, ?, ?, 'shared')", circuit, shared, owner);
        Map<String, Map<Object, Object>> byFilter = new HashMap<>();
        for (String filter : new String[] {"ALLUSERS", "NOACCESS", "SHAREDUSERS"}) {
            // The query object is turned into its PostgreSQL text and run raw, so the joins, CASE
            // and sub-selects are checked as the database sees them.
            String text = RelationalAPI.getInstance().getSelectSQL(ZohoCircuitsShareController.getCircuitToUserSharedFilterTableViewSQLQuery(filter, circuit, "" + lang));
            Map<Object, Object> rows = new TreeMap<>();
            // Other logins exist in the database, so only this run's users are kept. Each value is
            // "ACCESSTYPE/ROLEDISPLAYNAME".
            sql(text).stream().filter(r -> r.get("LOGINNAME").toString().startsWith(TAG)).forEach(r -> rows.put(r.get("LOGINNAME"), r.get("ACCESSTYPE") + "/" + r.get("ROLEDISPLAYNAME")));
            byFilter.put(filter, rows);
        }
        String yes = I18NUserUtil.getMsg("java.admin.users.Shared_To_User.column.value", new Object[0]) + "/PTA manager";
        String no = I18NUserUtil.getMsg("jsp.admin.users.ResourceUsersShareView.No_Access", new Object[0]) + "/PTA manager";
        // The owner appears under no filter. The shared user counts as shared, and the third user
        // has no access.
        assertEquals(Map.of(TAG + "other", no, TAG + "shared", yes), byFilter.get("ALLUSERS"));
        assertEquals(Map.of(TAG + "other", no), byFilter.get("NOACCESS"));
        assertEquals(Map.of(TAG + "shared", yes), byFilter.get("SHAREDUSERS"));
    }

    @Test
    void linuxSessionTokenIdIsTheGeneratedKey() throws Exception {
        long res = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", TAG + "-rc");
        // The returned TOKEN_ID must be the key the insert generated for this resource's row.
        HashMap<?, ?> token = RemoteConnectUtil.generateLinuxSessionToken(res, 5, 1);
        Map<String, Object> row = sql("SELECT TOKEN_ID, AUTHTOKEN FROM PAM_RCLinuxSessionTokens WHERE RESOURCE_ID = ?", res).get(0);
        assertEquals(((Number) row.get("TOKEN_ID")).longValue(), token.get("TOKEN_ID"));
        // The stored AUTHTOKEN differs from the returned one, which must be present.
        assertTrue(!row.get("AUTHTOKEN").equals(token.get("AUTHTOKEN")) && token.get("AUTHTOKEN") != null);
    }
}
