/*
 * These tests send the SSPE requests of PAMWebApiServlet over HTTP through TestServer. They seed
 * rows straight into the database with insert and sql, then check both the JSON answer and the
 * PAM_ResElevationAccounts table. The first test must run its calls in order, because add writes
 * the row that get reads and clear removes. The second test shows two levels of refusal: a missing
 * or wrong login gets HTTP 401 at the login, while a valid login without the role passes it and is
 * refused inside the servlet with status 200 and a message key.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.request;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The started server runs the SSPE job through PAMWebApiServlet behind the host login. */
class StartAndLoginTest {

    @Test
    void sspeDetailsAreAddedReadAndClearedByAnAdmin() throws Exception {
        // The account row points at the generated resource key; the check after the add shows the
        // servlet resolved ACCOUNTNAME on that resource to this account.
        long resourceId = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "win-srv-1", "DNSNAME", "win-srv-1.example");
        long accountId = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", resourceId, "LOGINNAME", "elevator");
        String res = String.valueOf(resourceId);

        JSONObject added = new JSONObject(post("/PAMWebApiServlet", "requestType", "addSSPEDetails", "RESOURCEID", res, "ACCOUNTNAME", "elevator", "DOMAINRESOURCEID", "-1"));
        // The whole answer is the failure message, so a refusal shows its reason.
        assertTrue(added.getBoolean("status"), added.toString());
        // getObject may give Integer or Long depending on the column type, so the value goes
        // through Number.
        assertEquals(accountId, ((Number) sql("SELECT ACCOUNTID FROM PAM_ResElevationAccounts WHERE RESOURCEID = ?", resourceId).get(0).get("ACCOUNTID")).longValue());

        JSONObject read = new JSONObject(post("/PAMWebApiServlet", "requestType", "getSSPEDetails", "RESOURCEID", res));
        assertEquals(accountId, read.getJSONObject("data").getLong("ACCOUNTID"), read.toString());

        // Clear takes only the resource, and the empty query after it shows every mapping row of
        // that resource is gone.
        JSONObject cleared = new JSONObject(post("/PAMWebApiServlet", "requestType", "clearSSPEData", "RESOURCEID", res));
        assertTrue(cleared.getBoolean("status"), cleared.toString());
        assertTrue(sql("SELECT * FROM PAM_ResElevationAccounts WHERE RESOURCEID = ?", resourceId).isEmpty());
    }

    @Test
    void requestsNeedCredentialsAndTheRole() throws Exception {
        // A null user sends no Authorization header at all.
        assertEquals("401", request("POST", "/PAMWebApiServlet", null, null, "requestType", "getSSPEDetails", "RESOURCEID", "1")[0]);
        assertEquals("401", request("POST", "/PAMWebApiServlet", "admin", "wrong", "requestType", "getSSPEDetails", "RESOURCEID", "1")[0]);

        // These four rows make a complete login the server accepts: user, login, account, and a
        // password stored as the hex SHA-256 of its text. No role row is added, so the role check
        // must fail.
        long userId = insert("AaaUser", "USER_ID", "FIRST_NAME", "guest");
        long loginId = insert("AaaLogin", "LOGIN_ID", "USER_ID", userId, "NAME", "guest");
        insert("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", loginId);
        sql("INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (?, encode(sha256(convert_to('guest', 'UTF8')), 'hex'))", loginId);
        String[] denied = request("POST", "/PAMWebApiServlet", "guest", "guest", "requestType", "getSSPEDetails", "RESOURCEID", "1");
        assertEquals("200", denied[0]);
        assertEquals("java.sspe.rolecheck.failed", new JSONObject(denied[1]).getString("message"));
    }
}
