/*
 * Tests the bot integration end to end against the shared TestServer and its database. Helpers
 * seed users straight into the tables, enable the integration through PAMIntegrationServlet, add
 * bots, and read row ids back by name. The tests then drive approval, listing, editing and
 * deletion over HTTP and check the rows that result. Host-side calls on PAMConnector.pamAccess are
 * checked for token and host validation, app-name lookup and trap ids. A ticketing implementation,
 * loaded by reflection, is run against a local BmcServer stub. Several tests call appId(), so
 * enabling the integration must report success again when it is already enabled.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.request;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.pam.PAMAccessInterface;
import com.adventnet.passtrix.pam.PAMConnector;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;
import com.calvodex.ts.TicketingSystemInterface;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import servers.bmc.BmcServer;

/** RPA bots (PAMIntegrationServlet, views, tables, menu, approval action, the host's token and host checks), SNMP trap ids, and the ticket checks of BMCImpl. */
class RPAHelpdeskTest {
    /**
     * Eight characters of a random UUID, appended to every user and bot name. Lookups by name,
     * such as firstRow and the RPAUSERNAME query in addBot, then match only this run's rows even
     * though the database is shared.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Builds the AaaUser, AaaLogin, AaaAccount chain from the ids each insert returns, and answers
     * the USER_ID rather than the login or account id.
     */
    static long user(String name, String... roles) throws Exception {
        long id = insert("AaaUser", "USER_ID", "FIRST_NAME", name);
        long login = insert("AaaLogin", "LOGIN_ID", "USER_ID", id, "NAME", name);
        long account = insert("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", login);
        // The stored password is the hex SHA-256 of the user's own name, so each user signs in
        // with its name as password; manage() relies on this by passing the name twice.
        sql("INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (?, encode(sha256(convert_to(?, 'UTF8')), 'hex'))", login, name);
        // Roles are matched with NAME = ANY(?), so a role name with no match adds no row and
        // raises no error.
        sql("INSERT INTO AaaAuthorizedRole SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ANY(?)", account, roles);
        // The CTE creates the contact row and links it to the user in one statement. The address
        // is the name plus a fixed domain, which is what the approval-mail assertion later looks
        // up in Ptrx_SentMail.
        sql("WITH c AS (INSERT INTO AaaContactInfo (EMAILID) VALUES (?) RETURNING CONTACTINFO_ID) INSERT INTO AaaUserContactInfo SELECT ?, CONTACTINFO_ID FROM c", name + "@example.test", id);
        return id;
    }

    /**
     * Turns every argument into text with String.valueOf, so a null becomes the text "null". For
     * example, addBot sends VALIDITY=null for a bot that never expires. The arguments are
     * alternating names and values, and the reply must be a JSON object.
     */
    private static JSONObject api(Object... form) throws Exception {
        String[] f = new String[form.length];
        for (int i = 0; i < form.length; i++) {
            f[i] = String.valueOf(form[i]);
        }
        return new JSONObject(post("/PAMIntegrationServlet", f));
    }

    /**
     * Posts as the given user, with that user's name as the password, and parses element 1 of
     * request's result as the JSON reply.
     */
    private static JSONObject manage(String user, String type, long rpaUser, long owner) throws Exception {
        return new JSONObject(request("POST", "/ManageRPARequest.do", user, user, "MANAGETYPE", type, "APPNAME", "Automation Anywhere", "RPAUSERID",
                String.valueOf(rpaUser), "USERID", String.valueOf(owner))[1]);
    }

    /**
     * Searches the view by RPAUSERNAME as admin and takes the first row. It throws when no row
     * matches, so every call also asserts that the bot is listed.
     */
    private static JSONObject firstRow(String view, String bot) throws Exception {
        return new JSONObject(request("GET", view, "admin", "admin", "SEARCH_COLUMN", "RPAUSERNAME", "SEARCH_VALUE", bot)[1]).getJSONArray("ROWS").getJSONObject(0);
    }

    /**
     * Enables the integration, then reads its APPID back by app name rather than trusting the
     * reply to carry it.
     */
    private static long appId() throws Exception {
        assertTrue(api("requestType", "enableRPAIntegration").getBoolean("status"));
        return ((Number) sql("SELECT APPID FROM Ptrx_IntegrationAppDetails WHERE APPNAME = 'Automation Anywhere'").get(0).get("APPID")).longValue();
    }

    /**
     * An empty RPAUSERID makes this an add rather than an edit. The host and token are derived
     * from the bot name, and later checks depend on that: isRPAHostNameExists uses "host-" + bot
     * and validateRPAAppTokenInfo uses "tok-" + bot. A null validity selects NeverExpires,
     * otherwise ExpiresOn with that date.
     */
    private static long addBot(long appId, long owner, String bot, String validity) throws Exception {
        JSONObject added = api("requestType", "automationAnywhereAddUser", "RPAUSERID", "", "USERID", owner, "RPAUSERNAME", bot, "HOSTNAME", "host-" + bot,
                "APPTOKEN", "tok-" + bot, "EXPIRYOPTION", validity == null ? "NeverExpires" : "ExpiresOn", "VALIDITY", validity, "APPID", appId, "APPNAME", "Automation Anywhere");
        assertTrue(added.getBoolean("status"), added.toString());
        return ((Number) sql("SELECT RPAUSERID FROM PAM_RPAIntegration WHERE RPAUSERNAME = ?", bot).get(0).get("RPAUSERID")).longValue();
    }

    @Test
    void botAddedForAnotherUserWaitsIsListedApprovedByAThirdUserWithAMailAndDeleted() throws Exception {
        // Three parties are involved: the owner, a separate approver, and admin, who adds the bot
        // through the servlet and so appears as CREATEDBY.
        String bot = "mbot-" + SUFFIX, owner = "rpa-owner-" + SUFFIX, approver = "rpa-approver-" + SUFFIX;
        long ownerId = user(owner, "AllUsers"), approverId = user(approver, "AllUsers"), app = appId();
        long rpaUser = addBot(app, ownerId, bot, "2031-02-03");
        assertTrue(api("requestType", "checkIfUserNameExists", "RPAUSERNAME", bot, "APPID", app).getBoolean("status"));
        assertTrue(api("requestType", "isRPAHostNameExists", "HOSTNAME", "host-" + bot, "USERID", ownerId, "APPID", app).getBoolean("status"));
        // The host check is per host name, so a name that was never added answers false for the
        // same user and app.
        assertFalse(api("requestType", "isRPAHostNameExists", "HOSTNAME", "other", "USERID", ownerId, "APPID", app).getBoolean("status"));

        JSONObject row = firstRow("/AutomationAnywhereFullView.ec", bot);
        // A newly added bot shows its expiry date and the approval text "Waiting for Approval".
        assertEquals(List.of("2031-02-03", "Waiting for Approval"), List.of(row.getJSONObject("VALIDITY").get("VALUE"), row.getJSONObject("APPROVALSTATUS").get("VALUE")));
        assertEquals(4, row.getJSONObject("ACTIONS").getJSONArray("items").length());
        assertEquals("admin", firstRow("/AutomationAnywhereManageRequest.ec", bot).getJSONObject("CREATEDBY").get("VALUE"));

        assertTrue(manage(approver, "APPROVE", rpaUser, ownerId).getBoolean("success"));
        // Compares the values in select order, APPROVALSTATUS then APPROVER_ID, so it depends on
        // the row map keeping column order. Approval stores true and the approver's USER_ID.
        assertEquals(List.of(true, approverId), List.copyOf(sql("SELECT APPROVALSTATUS, APPROVER_ID FROM PAM_RPAIntegration WHERE RPAUSERID = ?", rpaUser).get(0).values()));
        // The mail goes to the owner's contact address, not the approver's, and names both of
        // them.
        assertEquals("Hello " + owner + ", your Automation Anywhere bot request has been approved by " + approver + ".",
                sql("SELECT CONTENT FROM Ptrx_SentMail WHERE TOADDRESS = ?", owner + "@example.test").get(0).get("CONTENT"));
        assertEquals("Approved", firstRow("/AutomationAnywhereFullView.ec", bot).getJSONObject("APPROVALSTATUS").get("VALUE"));

        // Deletion removes the integration row itself, as the empty select that follows confirms.
        assertTrue(api("requestType", "AADeleteUser", "APPNAME", "Automation Anywhere", "RPAUSERID", rpaUser).getBoolean("status"));
        assertTrue(sql("SELECT * FROM PAM_RPAIntegration WHERE RPAUSERID = ?", rpaUser).isEmpty());
    }

    @Test
    void approvalIsRefusedToTheCreatorAndForAnAdminsBotAndARejectedNewRequestIsRemoved() throws Exception {
        // admin2 holds the Administrator role, while plain and the approver hold only AllUsers.
        long app = appId(), plain = user("rpa-plain-" + SUFFIX, "AllUsers"), admin2 = user("rpa-admin-" + SUFFIX, "Administrator");
        String approver = "rpa-checker-" + SUFFIX;
        user(approver, "AllUsers");
        long plainBot = addBot(app, plain, "pbot-" + SUFFIX, null), adminBot = addBot(app, admin2, "abot-" + SUFFIX, null);

        // Both bots were added through the servlet as admin, so admin is their creator, and an
        // approval by admin is refused with "Approval Failed".
        JSONObject self = manage("admin", "APPROVE", plainBot, plain);
        assertEquals(List.of(false, "Approval Failed"), List.of(self.getBoolean("success"), self.getString("message")));
        // A plain user cannot approve a bot whose owner is an Administrator, and the refusal
        // leaves APPROVALSTATUS false.
        assertFalse(manage(approver, "APPROVE", adminBot, admin2).getBoolean("success"));
        assertEquals(false, sql("SELECT APPROVALSTATUS FROM PAM_RPAIntegration WHERE RPAUSERID = ?", adminBot).get(0).get("APPROVALSTATUS"));

        // Passing the existing RPAUSERID turns the add into an edit, here with a new host and an
        // empty token. The bot then stays unapproved, and a REJECT removes its row entirely rather
        // than marking it rejected.
        assertTrue(api("requestType", "automationAnywhereAddUser", "RPAUSERID", plainBot, "USERID", plain, "RPAUSERNAME", "pbot-" + SUFFIX, "HOSTNAME", "host2-" + SUFFIX,
                "APPTOKEN", "", "EXPIRYOPTION", "NeverExpires", "APPID", app, "APPNAME", "Automation Anywhere").getBoolean("status"));
        assertTrue(manage(approver, "REJECT", plainBot, plain).getBoolean("success"));
        assertTrue(sql("SELECT * FROM PAM_RPAIntegration WHERE RPAUSERID = ?", plainBot).isEmpty());
    }

    @Test
    void rpaViewsShowTheAppStateTheBotAndTheCsrfValue() throws Exception {
        long app = appId(), owner = user("rpa-viewer-" + SUFFIX, "AllUsers"), rpaUser = addBot(app, owner, "vbot-" + SUFFIX, "2032-05-06");
        // A raw HttpClient is used because this request needs a Cookie header; the pmpcc value is
        // expected back in the reply as pmpcp.
        HttpRequest.Builder get = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.port() + "/AutomationAnywhereEditUser.ec?ACTION_SOURCE=AutomationAnywhereFullView&RPAUSERID=" + rpaUser))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes())).header("Cookie", "pmpcc=csrf-" + SUFFIX);
        JSONObject edit = new JSONObject(HttpClient.newHttpClient().send(get.build(), HttpResponse.BodyHandlers.ofString()).body());
        // appId is read with getLong so that an Integer from the parser still compares equal to
        // the long id.
        assertEquals(List.of("csrf-" + SUFFIX, "vbot-" + SUFFIX, "2032-05-06", "rpa-viewer-" + SUFFIX, app, true),
                List.of(edit.get("pmpcp"), edit.get("rpaUserName"), edit.get("validity"), edit.get("userName"), edit.getLong("appId"), edit.get("isEdit")));
        // userList entries come back as maps, and the owner must appear among them under the key
        // "name".
        assertTrue(edit.getJSONArray("userList").toList().stream().anyMatch(u -> ("rpa-viewer-" + SUFFIX).equals(((java.util.Map<?, ?>) u).get("name"))));
        assertTrue(new JSONObject(post("/RPAIntegration.ec")).getBoolean("AutomationAnywhereStatus"));
    }

    @Test
    void hostChecksTokensHostsAppNamesAndTrapIds() throws Exception {
        long app = appId(), owner = user("rpa-host-" + SUFFIX, "AllUsers");
        // The expiry date is already in the past when the bot is added, which shows whether token
        // validation looks at validity.
        long past = addBot(app, owner, "hbot-" + SUFFIX, "2020-01-01");
        PAMAccessInterface host = PAMConnector.pamAccess;
        // An unapproved bot's token is refused by throwing. Once the row is marked approved, the
        // same token validates and returns the owner and a VALIDITY in epoch milliseconds that
        // lies before now.
        assertThrows(Exception.class, () -> host.validateRPAAppTokenInfo(app, "tok-hbot-" + SUFFIX));
        sql("UPDATE PAM_RPAIntegration SET APPROVALSTATUS = true WHERE RPAUSERID = ?", past);
        JSONObject token = host.validateRPAAppTokenInfo(app, "tok-hbot-" + SUFFIX);
        assertEquals(owner, token.getLong("USER_ID"));
        assertTrue(token.getLong("VALIDITY") < System.currentTimeMillis());
        // A token that matches no bot throws instead of returning an empty object.
        assertThrows(Exception.class, () -> host.validateRPAAppTokenInfo(app, "wrong"));

        assertTrue(host.validateRPAHostInfo("localhost", "127.0.0.1"));
        assertFalse(host.validateRPAHostInfo("10.9.8.7", "127.0.0.1"));
        // App ids are passed as strings: "17" and "16" resolve to the two app names listed.
        assertEquals(List.of("Cortex XSOAR", "Automation Anywhere"), List.of(host.getRPAAppNameWithId("17"), host.getRPAAppNameWithId("16")));
        assertEquals(".1.3.6.1.4.1.2162.100.4.1.2.10013", host.getPamSnmpTrapOID(PAMAuditConstants.rpaRequestApproved));
        // An operation name with no trap id answers null rather than throwing.
        assertNull(host.getPamSnmpTrapOID("not an operation"));
    }

    /**
     * Enables both integrations, then asks the add-user view for each app's id by ACTION_SOURCE.
     * Every id must resolve back to the matching app name through the host lookup, so the view and
     * the host agree on ids.
     */
    @Test
    void enabledAppsKeepTheIdsTheHostNamesThemBy() throws Exception {
        assertTrue(api("requestType", "enableCortexIntegration").getBoolean("status"));
        appId();
        for (String[] app : new String[][] {{"AutomationAnywhereFullView", "Automation Anywhere"}, {"CortexXSOARFullView", "Cortex XSOAR"}}) {
            long id = new JSONObject(request("GET", "/AutomationAnywhereAddUser.ec", "admin", "admin", "ACTION_SOURCE", app[0])[1]).getLong("appId");
            assertEquals(app[1], PAMConnector.pamAccess.getRPAAppNameWithId(String.valueOf(id)));
        }
    }

    /**
     * Each "id|column|value|operator" string becomes a JSON array of its fields. The pipe is
     * escaped because split takes a regular expression; without the escape, the string would split
     * into single characters.
     */
    private static JSONArray criteria(String... c) {
        JSONArray a = new JSONArray();
        for (String s : c) {
            a.put(new JSONArray(s.split("\\|")));
        }
        return a;
    }

    @Test
    void ticketChecksLogInToTheTicketingServiceAndEvaluateTheThreeCriteriaSets() throws Exception {
        // Port 0 lets the stub choose a free port, which getPort() reports for the host map.
        BmcServer desk = new BmcServer(0);
        desk.trust();
        desk.addUser("agent", "pw", "TOKEN");
        // The host map entries point both the login host and desk.test at the stub's local port.
        System.setProperty("PAM360_HOST_MAP", "login.salesforce.com=127.0.0.1:" + desk.getPort() + ",desk.test=127.0.0.1:" + desk.getPort());
        // Upserts on APP_NAME, so a second run replaces the encrypted client id and secret instead
        // of failing on the existing row.
        sql("INSERT INTO Ptrx_HelpDeskApps VALUES ('BMC', ?, ?) ON CONFLICT (APP_NAME) DO UPDATE SET CLIENT_ID = EXCLUDED.CLIENT_ID, CLIENT_SECRET = EXCLUDED.CLIENT_SECRET",
                PasstrixCryptoUtil.encrypt("agent"), PasstrixCryptoUtil.encrypt("pw"));
        // SR-7 carries a status of "Opened", a requester of "jdoe" and urgent set to true; the
        // criteria below are evaluated against these values.
        desk.putServiceRequest("SR-7", new JSONArray("[{Name: status, Type: string, Value: Opened}, {Name: requester, Type: string, Value: jdoe}, {Name: urgent, Type: boolean, Value: true}]"));
        TicketingSystemInterface ts = (TicketingSystemInterface) Class.forName("com.calvodex.pam360.helpdesk.BMCImpl").getDeclaredConstructor().newInstance();

        // An existing ticket answers Success TRUE, and an unknown one (SR-8) answers null rather
        // than an object with Success false.
        org.json.simple.JSONObject ticket = ts.helpdeskCheck("BMC", "https://desk.test", "TOKEN", "SR-7", "view");
        assertEquals(Boolean.TRUE, ticket.get("Success"));
        assertNull(ts.helpdeskCheck("BMC", "https://desk.test", "TOKEN", "SR-8", "view"));

        Properties credentials = new Properties(), pmp = new Properties();
        credentials.setProperty("AUTHTOKEN", "TOKEN");
        credentials.setProperty("TICKETINGSYSTEMURL", "https://desk.test");
        pmp.setProperty("USERNAME", "jdoe");
        // The criteria are built with org.json and then reparsed into an org.json.simple object,
        // because the check takes that type.
        org.json.simple.JSONObject all = (org.json.simple.JSONObject) new org.json.simple.parser.JSONParser().parse(new JSONObject()
                .put("ISPMPTICKETCRITERIA", true).put("PMPTICKETCRITERIA", "C1").put("PMPTICKETCRITERIACOLUMNS", criteria("C1|USERNAME|requester|equals"))
                .put("ISTICKETVALUECRITERIA", true).put("TICKETVALUECRITERIA", "V1 and (V2 or V3)")
                .put("TICKETVALUECRITERIACOLUMNS", criteria("V1|status|Open|starts with", "V2|urgent|false|equals", "V3|requester|doe|contains"))
                .put("ISHDTICKETCRITERIA", true).put("HDTICKETCRITERIA", "H1").put("HDTICKETCRITERIACOLUMNS", criteria("H1|requester|USERNAME|not equals")).toString());
        // C1: requester jdoe equals USERNAME jdoe, so satisfied. V1 holds because "Opened" starts
        // with "Open"; V2 fails because urgent is true, not false; V3 holds because "jdoe"
        // contains "doe". V1 and (false or true) is true, so satisfied. H1: jdoe is not unequal to
        // jdoe, so failed. One failed set makes the result false.
        assertFalse(ts.checkViewHelpDeskRequest("SR-7", pmp, credentials, all, "BMC", 1L, 1L));
        // Holds the outcome of each criteria set from the most recent check, keyed by message
        // keys.
        Properties statuses = ts.getRequestProperties();
        assertEquals(List.of("jsp.admin.HelpDeskIntegrate.satisfied", "jsp.admin.HelpDeskIntegrate.satisfied", "jsp.admin.HelpDeskIntegrate.failed"),
                List.of(statuses.get("jsp.admin.HelpDeskIntegrate.Criteria_PMP_HelpDesk"), statuses.get("jsp.admin.HelpDeskIntegrate.Criteria_HelpDesk"),
                        statuses.get("jsp.admin.HelpDeskIntegrate.Criteria_HelpDesk_PMP")));

        all.put("ISHDTICKETCRITERIA", false);
        // With the H set switched off, only the two satisfied sets remain, so the check passes and
        // the ticket's subject entry is added to the properties.
        assertTrue(ts.checkViewHelpDeskRequest("SR-7", pmp, credentials, all));
        assertTrue(ts.getRequestProperties().containsKey("jsp.admin.HelpDeskIntegrate.TicketId_Subject"));
        // V1 and V2 becomes true and false, so the check fails.
        all.put("TICKETVALUECRITERIA", "V1 and V2");
        assertFalse(ts.checkViewHelpDeskRequest("SR-7", pmp, credentials, all));
        // A token the stub does not know makes the check answer false instead of throwing.
        credentials.setProperty("AUTHTOKEN", "WRONG");
        assertFalse(ts.checkViewHelpDeskRequest("SR-7", pmp, credentials, all));
    }
}
