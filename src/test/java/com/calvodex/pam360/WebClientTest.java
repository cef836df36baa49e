/*
 * Requests the web client's .ec views, /menu paths and .do actions as admin through TestServer and
 * checks the JSON they answer. Each test seeds the rows its view reads with insert, reading
 * admin's USER_ID where rows must belong to the logged-in user. The get helper fails on any status
 * but 200 and shows the body as the reason.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.request;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The web client stand-in serves the module's registered views, table views, menus and actions behind the host login. */
class WebClientTest {

    /**
     * Params go into the query string, because request puts a GET form there.
     */
    private static JSONObject get(String path, String... params) throws Exception {
        String[] r = request("GET", path, "admin", "admin", params);
        assertEquals("200", r[0], r[1]);
        return new JSONObject(r[1]);
    }

    private static long adminId() throws Exception {
        // Rows must carry admin's real USER_ID for the views to treat them as the logged-in user's
        // own.
        return ((Number) sql("SELECT USER_ID FROM AaaLogin WHERE NAME = 'admin'").get(0).get("USER_ID")).longValue();
    }

    @Test
    void viewIsServedFromItsControllerAndUnknownViewsAreNotFound() throws Exception {
        JSONObject view = get("/AppConnection.ec");
        assertEquals("components/AppCredential", view.getString("templateName"));
        assertEquals("AutoLogonHelper", view.getString("tableView"));
        // An unregistered view gets 404, while a registered view without a login gets 401.
        assertEquals("404", request("GET", "/NoSuchView.ec", "admin", "admin")[0]);
        assertEquals("401", request("GET", "/AppConnection.ec", null, null)[0]);
    }

    @Test
    void scheduleTableListsTheUsersCircuitSchedulesThroughTheTransformer() throws Exception {
        // A random circuit ID keeps the search value unique, so rows from other tests do not match
        // it.
        String circuit = "c-" + UUID.randomUUID();
        long mine = insert("PAM_ZohoCircuits", "PAMCIRCUITID", "CIRCUITID", circuit, "OWNERID", adminId());
        // The same search also matches this circuit, but its owner is not admin, so it must not be
        // counted.
        long others = insert("PAM_ZohoCircuits", "PAMCIRCUITID", "CIRCUITID", circuit + "-x", "OWNERID", -1L);
        // Each entry is {circuit key, REPEAT_FREQUENCY, SKIP_FREQUENCY}.
        Object[][] schedules = {{mine, "Daily", 3}, {mine, "MONTHLY", 0}, {others, "Daily", 0}};
        for (Object[] s : schedules) {
            // Each schedule is a chain in which every insert's key feeds the next: Calendar,
            // Task_Input, the circuit task mapping, then the creator mapping.
            long calendar = insert("Calendar", "SCHEDULE_ID", "REPEAT_FREQUENCY", s[1], "SKIP_FREQUENCY", s[2]);
            long task = insert("Task_Input", "INSTANCE_ID", "SCHEDULE_ID", calendar, "SCHEDULE_TIME", Timestamp.valueOf("2030-03-05 09:30:00"), "ADMIN_STATUS", 3);
            insert("PAM_ZohoCircuitsScheduleTask", "TASKINSTANCE_ID", "TASKINSTANCE_ID", task, "PAMCIRCUITID", s[0]);
            insert("Ptrx_ScheduleUserMapping", "INSTANCEID", "INSTANCEID", task, "CREATEDUSERFULLNAME", "Admin");
        }
        // With _PL 1 and _PN 2, ROWS holds a single row while TOTAL still counts both of admin's
        // schedules, and the other owner's schedule is excluded.
        JSONObject page = get("/ZohoCircuitsScheduleList.ec", "SEARCH_COLUMN", "CIRCUITID", "SEARCH_VALUE", circuit, "_PL", "1", "_PN", "2");
        assertEquals(2, page.getLong("TOTAL"));
        assertEquals(1, page.getJSONArray("ROWS").length());
        Set<String> repeats = new HashSet<>();
        for (Object o : get("/ZohoCircuitsScheduleList.ec", "SEARCH_COLUMN", "CIRCUITID", "SEARCH_VALUE", circuit).getJSONArray("ROWS")) {
            JSONObject row = (JSONObject) o;
            repeats.add(row.getJSONObject("Schedule_Type").getString("VALUE"));
            // Every row's time is formatted by the transformer from the same SCHEDULE_TIME.
            assertEquals("Mar 05, 2030 09:30 AM", row.getJSONObject("SCHEDULE_TIME").getString("VALUE"));
            assertEquals(circuit, row.getJSONObject("CIRCUITID").getString("VALUE"));
        }
        // Daily with SKIP_FREQUENCY 3 becomes "Runs once in 4 days", i.e. skip + 1. MONTHLY gives
        // the message key unresolved.
        assertEquals(Set.of("Runs once in 4 days", "java.ScheduleListTransformer.runs_every_month"), repeats);
    }

    @Test
    void menuHoldsTheItemsItsHandlerKeeps() throws Exception {
        JSONArray items = get("/menu/ZTAgentMenu").getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("/themes/passtrix/images/agent-action.svg", items.getJSONObject(0).getString("menuIcon"));
        assertEquals("ztAgentStatusMenuItemclass", items.getJSONObject(1).getString("menuClass"));
        // The second menu item is answered without an activeStatus field.
        assertFalse(items.getJSONObject(1).has("activeStatus"));
    }

    @Test
    void actionBlocksApprovingOnesOwnRpaRequest() throws Exception {
        // The RPA request is both for admin and created by admin.
        long rpaUser = insert("PAM_RPAIntegration", "RPAUSERID", "USER_ID", adminId(), "HOSTNAME", "bot-host", "APPROVALSTATUS", false, "CREATEDBY", adminId());
        JSONObject answer = new JSONObject(post("/ManageRPARequest.do", "MANAGETYPE", "APPROVE", "APPNAME", "Automation Anywhere", "RPAUSERID", String.valueOf(rpaUser), "USERID", String.valueOf(adminId())));
        assertEquals("Approval Failed", answer.getString("message"));
        // The refused approval leaves APPROVALSTATUS false in the table as well.
        assertEquals(false, sql("SELECT APPROVALSTATUS FROM PAM_RPAIntegration WHERE RPAUSERID = ?", rpaUser).get(0).get("APPROVALSTATUS"));
        // A non-numeric RPAUSERID for REJECT answers success false.
        assertFalse(new JSONObject(post("/ManageRPARequest.do", "MANAGETYPE", "REJECT", "RPAUSERID", "none")).getBoolean("success"));
    }
}
