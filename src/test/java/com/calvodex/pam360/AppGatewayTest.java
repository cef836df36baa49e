/*
 * Drives application gateways three ways: through the web API servlet at HttpsGatewayTest.API,
 * through the .ec view endpoints, and directly through AGPAMConnector.agPamAccess. api turns its
 * first argument into the requestType. gateway makes a uniquely named gateway and enables it with
 * one toggle, because a new one starts disabled. resource answers [0] as the resource id and [1]
 * as its account id. Tests share the database without cleanup, so unique names and per-id queries
 * keep them apart. The static ClientUtil.isROServer flag is restored in a finally block.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.HttpsGatewayTest.API;
import static com.calvodex.pam360.HttpsGatewayTest.audits;
import static com.calvodex.pam360.HttpsGatewayTest.resource;
import static com.calvodex.pam360.HttpsGatewayTest.unique;
import static com.calvodex.pam360.HttpsGatewayTest.user;
import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.port;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.request;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.calvodex.appgateway.cli.components.probe.AGPAMAccessInterface;
import com.calvodex.appgateway.cli.components.probe.AGPAMConnector;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Application gateways: PAMWebApiServlet requests, views, tables and menus, and the gateway engine's calls on AGPAMConnector.agPamAccess. */
class AppGatewayTest {

    /**
     * The first argument becomes the value of requestType, and the rest are name/value pairs. For
     * example, api("addAppGateway", "gatewayName", "x") posts
     * requestType=addAppGateway&gatewayName=x. The answer must parse as a JSON object.
     */
    static JSONObject api(String... form) throws Exception {
        String[] f = new String[form.length + 1];
        f[0] = "requestType";
        System.arraycopy(form, 0, f, 1, form.length);
        return new JSONObject(post(API, f));
    }

    /** A new gateway, enabled when asked (the way a toggle enables it); answers its id. */
    static long gateway(boolean enabled) throws Exception {
        // The toggle flips the state, and a new gateway has ISENABLED false, so a single toggle
        // enables it.
        long id = api("addAppGateway", "gatewayName", "ag-" + unique(), "hostName", "ag.example.test").getLong("gatewayId");
        if (enabled) {
            api("toggleAppGatewayStatus", "appGatewayId", "" + id);
        }
        return id;
    }

    /**
     * Lists the gateways a resource is mapped to; an empty list means it is not associated.
     */
    static List<Map<String, Object>> mapping(long resource) throws Exception {
        return sql("SELECT GATEWAYID FROM Ptrx_AppGatewayResMapping WHERE RESOURCEID = ?", resource);
    }

    @Test
    void addEditToggleAndDeleteAGateway() throws Exception {
        long[] ls = resource("Linux", null);
        String name = "ag-" + unique();
        // An empty gateway name is refused with status false.
        assertFalse(api("addAppGateway", "gatewayName", "", "hostName", "h").getBoolean("status"));
        // Giving resId and accId creates the gateway through a landing server. It starts with
        // STATUS 1 and ISENABLED false, and its configuration row gets an OTP.
        long id = api("addAppGateway", "gatewayName", name, "hostName", "h1.example.test", "resId", "" + ls[0], "accId", "" + ls[1]).getLong("gatewayId");
        assertEquals(Map.of("STATUS", 1L, "ISENABLED", false), sql("SELECT STATUS, ISENABLED FROM AppGatewayServerDetails WHERE SERVERID = ?", id).get(0));
        assertEquals(1, sql("SELECT 1 FROM AppGatewayServerConfiguration WHERE SERVERID = ? AND OTP IS NOT NULL", id).size());
        assertTrue(api("editAppGateway", "gatewayId", "" + id, "gatewayName", name, "hostName", "h2.example.test", "description", "east").getBoolean("status"));
        assertEquals(List.of(Map.of("HOSTNAME", "h2.example.test", "DESCRIPTION", "east")), sql("SELECT HOSTNAME, DESCRIPTION FROM AppGatewayServerDetails WHERE SERVERID = ?", id));
        // Editing creates no connection mapping for the gateway.
        assertTrue(sql("SELECT 1 FROM Ptrx_AppGatewayConnectionResMapping WHERE GATEWAYID = ?", id).isEmpty());

        JSONObject status = api("getAppGatewayStatus", "gatewayId", "" + id);
        // A new gateway is pending verification and inactive. One toggle makes it active and
        // audits "Application gateway <name> enabled"; a second toggle reports it disabled.
        assertEquals("java.application_gateway.pending_verification|false", status.getString("state") + "|" + status.getBoolean("isActive"));
        api("toggleAppGatewayStatus", "appGatewayId", "" + id);
        assertTrue(api("getAppGatewayStatus", "gatewayId", "" + id).getBoolean("isActive"));
        assertEquals(1, sql("SELECT 1 FROM Ptrx_UserAudit WHERE REASON = ?", "Application gateway " + name + " enabled").size());
        api("toggleAppGatewayStatus", "appGatewayId", "" + id);
        assertEquals("java.PMPUtils.disabled", api("getAppGatewayStatus", "gatewayId", "" + id).getString("state"));

        // The audit count is taken before deleting, so the check holds whatever earlier tests
        // deleted. The "gatewayId[]" field takes a list of ids.
        int deleted = audits("Ptrx_UserAudit", "java.AuditConstants.appGatewayDeleted");
        api("deleteAppGateway", "gatewayId[]", "" + id);
        assertTrue(sql("SELECT 1 FROM AppGatewayServerDetails WHERE SERVERID = ?", id).isEmpty());
        assertEquals(deleted + 1, audits("Ptrx_UserAudit", "java.AuditConstants.appGatewayDeleted"));
    }

    @Test
    void resourcesAreAssociatedWithEnabledGatewaysOnly() throws Exception {
        long gw = gateway(true), off = gateway(false);
        long[] a = resource("Linux", null), b = resource("Windows", null);
        // Associating a resource with a disabled gateway fails. With an enabled gateway it
        // succeeds, and sessions for the resource then connect through the gateway.
        assertFalse(api("toggleAppGatewayResourceAssociation", "gatewayId", "" + off, "resourceId", "" + a[0]).getBoolean("status"));
        assertTrue(api("toggleAppGatewayResourceAssociation", "gatewayId", "" + gw, "resourceId", "" + a[0]).getBoolean("status"));
        assertTrue(api("isSessionConnectViaAG", "RESOURCE_ID", "" + a[0]).getBoolean("status"));
        JSONObject slider = api("ag-slider", "appGatewayId", "" + gw);
        assertEquals(sql("SELECT RESOURCENAME FROM Ptrx_Resource WHERE RESOURCEID = ?", a[0]).get(0).get("RESOURCENAME"), slider.getJSONArray("associatedResources").getJSONObject(0).getString("resourceName"));
        // Toggling the same pair again removes the mapping.
        api("toggleAppGatewayResourceAssociation", "gatewayId", "" + gw, "resourceId", "" + a[0]);
        assertTrue(mapping(a[0]).isEmpty());
        assertFalse(api("isSessionConnectViaAG", "RESOURCE_ID", "" + a[0]).getBoolean("status"));

        // After the repeated call the resource maps to gw. An empty gatewayId then removes the
        // mapping.
        api("resourceToAppGatewayAssociation", "gatewayId", "" + gw, "resourceId", "" + b[0]);
        api("resourceToAppGatewayAssociation", "gatewayId", "" + gw, "resourceId", "" + b[0]);
        assertEquals(gw, mapping(b[0]).get(0).get("GATEWAYID"));
        api("resourceToAppGatewayAssociation", "gatewayId", "", "resourceId", "" + b[0]);
        assertTrue(mapping(b[0]).isEmpty());

        assertTrue(api("bulkAppGatewayResourceAssociation", "gatewayId", "" + gw, "resourceId", "" + a[0], "resourceId", "" + b[0]).getBoolean("status"));
        assertEquals(2, sql("SELECT 1 FROM Ptrx_AppGatewayResMapping WHERE GATEWAYID = ?", gw).size());
        api("bulkAppGatewayResourceDisassociation", "gatewayId", "" + gw, "resourceId", "" + a[0]);
        assertEquals(List.of(Map.of("RESOURCEID", b[0])), sql("SELECT RESOURCEID FROM Ptrx_AppGatewayResMapping WHERE GATEWAYID = ?", gw));
        // Resource a was dissociated twice, once by the toggle and once by the bulk call, so two
        // audit rows name it.
        assertEquals(2, sql("SELECT 1 FROM Ptrx_UserAudit u JOIN Ptrx_AuditConfiguration c ON c.CONF_ID = u.OPERATIONTYPE WHERE c.OPERATION_TYPE = 'java.AuditConstants.appGatewayResourceDissociated'"
                + " AND u.RESOURCENAME = (SELECT RESOURCENAME FROM Ptrx_Resource WHERE RESOURCEID = ?)", a[0]).size());
    }

    @Test
    void bulkAssociationTakesTheCriteriaOfCompletelySharedResources() throws Exception {
        // db is first associated with the other gateway, to show that a criteria match moves it.
        long gw = gateway(true), other = gateway(true);
        String tag = "crit" + unique();
        long[] web = resource("Linux", null), db = resource("Linux", null), win = resource("Windows", null), notShared = resource("Linux", null);
        for (long[] r : new long[][] {web, db, win, notShared}) {
            sql("UPDATE Ptrx_Resource SET RESOURCEDESC = ? WHERE RESOURCEID = ?", tag, r[0]);
        }
        // Downgrading the share of notShared to 'modify' leaves it out of the criteria result. win
        // is left out by the OS criterion.
        sql("UPDATE Ptrx_ResourceUserShare SET PERMISSION = 'modify' WHERE RESOURCEID = ?", notShared[0]);
        api("bulkAppGatewayResourceAssociation", "gatewayId", "" + other, "resourceId", "" + db[0]);
        // criExp refers to rows by their keys "1" and "2". The upper-cased tag still matches under
        // EQUAL, and "lin" matches Linux under STARTS_WITH, so only web and db qualify.
        String rows = new JSONObject().put("1", new JSONObject().put("label", "Ptrx_Resource@RESOURCEDESC").put("operator", "EQUAL").put("value", tag.toUpperCase()))
                .put("2", new JSONObject().put("label", "Ptrx_ResourceSystem@OPERATINGSYSTEM").put("operator", "STARTS_WITH").put("value", "lin")).toString();
        // The preview endpoint counts the matches before anything is associated.
        JSONObject preview = new JSONObject(post("/BulkGatewayResourceResult.ec", "requestType", "bulkGatewayResourceAssociation", "gatewayId", "" + gw, "associationMode", "criteria", "criExp", "(1 AND 2)", "criRows", rows));
        assertEquals(2, preview.getInt("resourceCount"), preview.toString());
        assertEquals("Success", api("bulkGatewayResourceAssociation", "gatewayId", "" + gw, "associationMode", "criteria", "criExp", "(1 AND 2)", "criRows", rows).getString("status"));
        assertEquals(List.of(Map.of("RESOURCEID", web[0]), Map.of("RESOURCEID", db[0])), sql("SELECT RESOURCEID FROM Ptrx_AppGatewayResMapping WHERE GATEWAYID = ? ORDER BY RESOURCEID", gw));
        // db now has a single mapping row, the one to gw, so its mapping to the other gateway is
        // gone.
        assertEquals(1, sql("SELECT 1 FROM Ptrx_AppGatewayResMapping WHERE RESOURCEID = ?", db[0]).size());

        // The unbalanced expression "1 AND" is refused with the invalid-criteria message.
        assertEquals("java.resource.criteria.validcriteria_Exception", api("bulkGatewayResourceAssociation", "gatewayId", "" + gw, "associationMode", "criteria", "criExp", "1 AND", "criRows", rows).getString("message"));
        // While gw is disabled, bulk disassociation is refused; after re-enabling it, mode "all"
        // clears every mapping of gw.
        api("toggleAppGatewayStatus", "appGatewayId", "" + gw);
        assertEquals("java.application_gateway.associate.disable", api("bulkGatewayResourceDisassociation", "gatewayId", "" + gw, "associationMode", "all").getString("message"));
        api("toggleAppGatewayStatus", "appGatewayId", "" + gw);
        assertEquals("Success", api("bulkGatewayResourceDisassociation", "gatewayId", "" + gw, "associationMode", "all").getString("status"));
        assertTrue(sql("SELECT 1 FROM Ptrx_AppGatewayResMapping WHERE GATEWAYID = ?", gw).isEmpty());
    }

    @Test
    void configKeyNeedsTheRoleAndAOneTimePassword() throws Exception {
        long gw = gateway(true);
        // The config key is Base64 of a JSON object whose otp equals the stored OTP, along with
        // the http and wss addresses and the app name.
        JSONObject key = new JSONObject(new String(Base64.getDecoder().decode(api("getAppGatewayConfigKey", "gatewayId", "" + gw).getString("gatewayKey")), StandardCharsets.UTF_8));
        assertEquals(sql("SELECT OTP FROM AppGatewayServerConfiguration WHERE SERVERID = ?", gw).get(0).get("OTP"), key.getString("otp"));
        assertEquals("localhost:" + port() + "|localhost:1212|PAM360", key.getString("httpUrl") + "|" + key.getString("wssUrl") + "|" + key.getString("appName"));
        String name = "agu" + unique();
        user(name);
        // A fresh user made by user(name), sending name as both login and password, gets an empty
        // object rather than the key.
        assertEquals("{}", request("POST", API, name, name, "requestType", "getAppGatewayConfigKey", "gatewayId", "" + gw)[1]);
        JSONArray menu = api("appGatewayActions", "ACTION_SOURCE", "AppGatewayTable", "actionName", "menuPopup", "gatewayId", "" + gw).getJSONArray("data");
        // In the row menu, item 3 is the copy-config-key action.
        assertEquals("copyConfigKeyToClipboard", menu.getJSONObject(3).getString("emberAction"));
        // The dialog masks the key as six asterisks, seven visible characters and five asterisks.
        assertTrue(new JSONObject(post("/AppGatewayDownloadConfigDialog.ec", "gatewayId", "" + gw)).getString("gatewayKeyEncoded").matches("\\*{6}.{7}\\*{5}"));

        // Without the configuration row, the key answer is "{}" and menu item 3 is disabled.
        sql("DELETE FROM AppGatewayServerConfiguration WHERE SERVERID = ?", gw);
        assertEquals("{}", api("getAppGatewayConfigKey", "gatewayId", "" + gw).toString());
        menu = api("appGatewayActions", "ACTION_SOURCE", "AppGatewayTable", "actionName", "menuPopup", "gatewayId", "" + gw).getJSONArray("data");
        assertEquals("disable", menu.getJSONObject(3).getString("class"));
        // An ACTION_SOURCE other than AppGatewayTable answers "Wrong Request".
        assertEquals("Wrong Request", api("appGatewayActions", "ACTION_SOURCE", "Other", "gatewayId", "" + gw).getString("message"));
    }

    @Test
    void secondaryServerCannotEditOrAddGateways() throws Exception {
        long gw = gateway(true);
        assertTrue(new JSONObject(post("/AppGatewayHomePage.ec")).getBoolean("isAllowed"));
        try {
            // The flag is static and shared by all tests, so the finally block must reset it. If
            // it stayed true, later tests would see a secondary server.
            ClientUtil.isROServer = true;
            JSONObject home = new JSONObject(post("/AppGatewayHomePage.ec"));
            assertEquals("false|java.application_gateway.secondary_server", home.getBoolean("isAllowed") + "|" + home.getString("onMouseOverMethod"));
            JSONArray menu = api("appGatewayActions", "ACTION_SOURCE", "AppGatewayTable", "actionName", "menuPopup", "gatewayId", "" + gw).getJSONArray("data");
            // As a secondary server, menu items 2 and 4 and the first toolbar item are disabled,
            // and isValidAGServer is false.
            assertEquals("disable|disable", menu.getJSONObject(2).getString("class") + "|" + menu.getJSONObject(4).getString("class"));
            assertTrue(new JSONObject(post("/menu/AppGatewayToolbarMenu")).getJSONArray("items").getJSONObject(0).getBoolean("disabled"));
            assertFalse(AGPAMConnector.agPamAccess.isValidAGServer());
        } finally {
            ClientUtil.isROServer = false;
        }
        assertTrue(AGPAMConnector.agPamAccess.isValidAGServer());
    }

    @Test
    void gatewaySupportAndConnectableResources() throws Exception {
        long gw = gateway(true);
        long[] ls = resource("Linux", null), agent = resource("Linux", null), win = resource("Windows", null);
        // ls is listed in Ptrx_LandingServerOrder, and agent is mapped to an agent that is not
        // disassociated. isAppGatewaySupported reports which of these makes each one supported.
        sql("INSERT INTO Ptrx_LandingServerOrder (RESOURCEID) VALUES (?)", ls[0]);
        sql("INSERT INTO Ptrx_AgentAuthTokenMapping (AGENT_ID, RESOURCEID) VALUES (?, ?)", insert("Ptrx_AgentInfo", "AGENT_ID", "IS_DISASSOCIATED", false), agent[0]);
        assertEquals(Map.of("landingServerAssociated", true, "status", true), api("isAppGatewaySupported", "appGatewayId", "" + gw, "resourceId", "" + ls[0], "osType", "Linux").toMap());
        assertEquals(Map.of("agentAssociated", true, "status", true), api("isAppGatewaySupported", "appGatewayId", "" + gw, "resourceId", "" + agent[0], "osType", "Linux").toMap());
        // The connection list includes the agent-backed resource but not the Windows one, which
        // has neither a landing server nor an agent.
        String list = api("getResourceListForAGConnection").toString();
        assertTrue(list.contains("\"resId\":" + agent[0]) && !list.contains("\"resId\":" + win[0]), list);

        // An unassociated resource offers "associate" as its first action. The landing-server
        // resource is absent from the table, so its TOTAL is 0.
        JSONObject all = new JSONObject(post("/AppGatewayResourcesTable.ec", "gatewayId", "" + gw, "SEARCH_COLUMN", "RESOURCEID", "SEARCH_VALUE", "" + win[0]));
        assertEquals("pmp.application_gateway.manage_resources.associate", all.getJSONArray("ROWS").getJSONObject(0).getJSONObject("appGatewayId").getJSONArray("items").getJSONObject(0).getString("displayName"));
        assertEquals(0, new JSONObject(post("/AppGatewayResourcesTable.ec", "gatewayId", "" + gw, "SEARCH_COLUMN", "RESOURCEID", "SEARCH_VALUE", "" + ls[0])).getInt("TOTAL"));
        api("toggleAppGatewayResourceAssociation", "gatewayId", "" + gw, "resourceId", "" + win[0]);
        // gw is fresh, so after associating win the "Associated Resources" filter counts exactly
        // one.
        assertEquals(1, new JSONObject(post("/AppGatewayResourcesTable.ec", "gatewayId", "" + gw, "SELFILTER", "Associated Resources")).getInt("TOTAL"));
    }

    @Test
    void gatewayViewsTablesAndMenus() throws Exception {
        long gw = gateway(true);
        long[] ls = resource("Linux", null);
        String name = "ag-" + unique();
        // viaLs is created through a landing server and never enabled. Its edit dialog shows the
        // account id and the accessible account "root".
        long viaLs = api("addAppGateway", "gatewayName", name, "hostName", "ls.example.test", "resId", "" + ls[0], "accId", "" + ls[1]).getLong("gatewayId");
        JSONObject edit = new JSONObject(post("/EditAppGatewayDialog.ec", "gatewayId", "" + viaLs));
        assertEquals(ls[1] + "|root", edit.getLong("accId") + "|" + edit.getJSONArray("accessibleAccNames").getJSONObject(0).getString("accName"));
        assertEquals("gatewayId=" + gw, new JSONObject(post("/AppGatewayTaskMonitor.ec", "gatewayId", "" + gw)).getString("gatewayId"));
        assertEquals("Resource", new JSONObject(post("/AssociateToAppGateway.ec", "requestType", "Resource", "gatewayId", "" + gw)).getString("associationType"));
        // The criteria dialog offers six operators for an active gateway. For viaLs it answers
        // with the integrate-to-activate error instead.
        assertEquals(6, new JSONObject(post("/BulkGatewayResourceCriteria.ec", "requestType", "bulkGatewayResourceAssociation", "gatewayId", "" + gw)).getJSONArray("operatorsJSONArray").length());
        assertEquals("java.application_gateway.integrate_to_activate", new JSONObject(post("/BulkGatewayResourceCriteria.ec", "requestType", "x", "gatewayId", "" + viaLs)).getString("errorMes"));
        assertEquals("localhost", new JSONObject(post("/AddAppGatewayDialog.ec")).getString("productHostName"));
        api("toggleAppGatewayResourceAssociation", "gatewayId", "" + gw, "resourceId", "" + ls[0]);
        // The delete dialog is asked after a resource was associated with gw, and it answers
        // canDelete false.
        JSONObject del = new JSONObject(post("/DeleteAppGatewayDialog.ec", "gatewayIds", "" + gw, "gatewayIds", "" + viaLs));
        assertFalse(del.getBoolean("canDelete"));

        JSONArray viaLsRows = new JSONObject(post("/AppGatewayTable.ec", "SELFILTER", "Via LS", "SEARCH_COLUMN", "SERVERNAME", "SEARCH_VALUE", name)).getJSONArray("ROWS");
        assertEquals(1, viaLsRows.length());
        JSONArray items = viaLsRows.getJSONObject(0).getJSONObject("appGatewayId").getJSONArray("items");
        // A pending gateway shows the pending icon in item 0 and a yellow dot in item 3.
        assertEquals("gateway-status gateway-pending|dot-yellow", items.getJSONObject(0).getString("iconClass") + "|" + items.getJSONObject(3).getString("statusClass"));
        assertEquals(0, new JSONObject(post("/AppGatewayTable.ec", "SELFILTER", "Via AG", "SEARCH_COLUMN", "SERVERNAME", "SEARCH_VALUE", name)).getInt("TOTAL"));

        // Three tasks have start times 1, 2 and 3. The "Failed" filter counts one, and the search
        // lists the WORK_CREATED task, the latest, first.
        sql("INSERT INTO APPGATEWAYTASKDETAILS (SERVERID, STATUS, TASK_START_TIME) VALUES (?, 'FAILED', 1), (?, 'COMPLETED', 2), (?, 'WORK_CREATED', 3)", gw, gw, gw);
        JSONObject failed = new JSONObject(post("/AppGatewayTaskStatusTable.ec", "gatewayId", "" + gw, "SELFILTER", "Failed"));
        assertEquals("1|FAILED", failed.getInt("TOTAL") + "|" + failed.getJSONArray("ROWS").getJSONObject(0).getJSONObject("STATUS").getString("VALUE"));
        JSONArray live = new JSONObject(post("/AppGatewayTaskStatusTable.ec", "gatewayId", "" + gw, "SEARCH_COLUMN", "SERVERID", "SEARCH_VALUE", "" + gw)).getJSONArray("ROWS");
        assertEquals("WORK_CREATED", live.getJSONObject(0).getJSONObject("STATUS").getString("VALUE"));
    }

    @Test
    void engineCallsAuditTasksAndKnowThisServer() throws Exception {
        port();
        AGPAMAccessInterface ag = AGPAMConnector.agPamAccess;
        long gw = gateway(true);
        long[] res = resource("Linux", null);
        // The task row names a resource and account, so the audits below can name the resource.
        long task = insert("APPGATEWAYTASKDETAILS", "TASK_ID", "SERVERID", gw, "STATUS", "WORK_CREATED", "RESOURCEID", res[0], "ACCOUNTID", res[1]);
        String cause = "expired " + unique();
        ag.resourceAuditForTaskExpiry(gw, task, cause);
        ag.resourceAuditForAGDisabled(gw, task);
        // Both the expiry audit and the disabled audit are written under login root with a gateway
        // name, one of them with the given cause as reason.
        assertEquals(2, sql("SELECT 1 FROM Ptrx_UserAudit WHERE LOGINNAME = 'root' AND (REASON = ? OR REASON LIKE 'Application gateway % disabled') AND GATEWAYNAME IS NOT NULL AND RESOURCENAME = (SELECT RESOURCENAME FROM Ptrx_Resource WHERE RESOURCEID = ?)", cause, res[0]).size());
        ag.userAuditForUnAuthorizedAccess(gw, (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> "getRemoteAddr".equals(m.getName()) ? "10.9.8.7" : null));
        // Unauthorized access lands in Ptrx_Audit with that address and the gateway's name in the
        // reason.
        assertEquals(1, sql("SELECT 1 FROM Ptrx_Audit WHERE IPADDRESS = '10.9.8.7' AND REASON LIKE ?", "%" + sql("SELECT SERVERNAME FROM AppGatewayServerDetails WHERE SERVERID = ?", gw).get(0).get("SERVERNAME") + "%").size());

        // The connector reports the Ptrx_ServerInfo id of the server named localhost.
        assertEquals(sql("SELECT SERVERID FROM Ptrx_ServerInfo WHERE SERVERNAME = 'localhost'").get(0).get("SERVERID"), ag.getCurrentPamServerId());
        assertTrue(ag.isAGVersionMatched(1.0));
        assertFalse(ag.isAGVersionMatched(1.1));
        // The salt is the same on every call and is an HmacSHA512 key.
        assertEquals(ag.getSaltForAuthToken(), ag.getSaltForAuthToken());
        assertEquals("HmacSHA512", ag.getSaltForAuthToken().getAlgorithm());
        assertFalse(ag.isAppGatewayDisabledInEmergencyMeasures());
    }
}
