/*
 * Drives the tunnel REST jobs end to end. An SshServer from servers.ssh plays the SSH host, a
 * Ptrx_Resource row points at its port, and account rows holding encrypted passwords decide how
 * the server logs in there. createTunnelServer opens a connection and records it in
 * PAM_SSHMapping, and createTunnel opens a local port forwarded through that connection.
 * destroyTunnel and destroyTunnelServer undo them; each job answers an HTTP status and a message
 * key. The host resource and the SSH users are set up once in @BeforeAll and shared by all tests,
 * while each test inserts its own account rows.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.request;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.mobileapi.PMPAPIConstants;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import servers.ssh.SshServer;

/** The tunnel REST jobs against the SSH server replacement: the target is the started server itself. */
class TunnelTest {
    /**
     * The job name, with a path argument for the destroy jobs, is appended to this prefix.
     */
    static final String API = "/restapi/json/v1/tunnel/";
    static SshServer ssh;
    static long host;

    @BeforeAll
    static void sshHost() throws Exception {
        // Set before any tunnel is created, so the value is in place when tunnels open their local
        // ports.
        System.setProperty("sshtunnel.tunnelapi.bindaddress", "127.0.0.1");
        ssh = new SshServer(0);
        // One SSH user has a password and one has an empty password; the empty one lets a login by
        // ACCOUNTNAME succeed.
        ssh.addUser("tun", "pw-1");
        ssh.addUser("own", "");
        // The host row records the SSH server's actual port, and it is shared with user 1.
        host = shared(insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "tunnel-host", "DNSNAME", "127.0.0.1", "SSHPORT", ssh.getPort()));
    }

    static long shared(long resourceId) throws Exception {
        // Gives user 1 complete permission on the resource.
        sql("INSERT INTO Ptrx_ResourceUserShare (RESOURCEID, USER_ID, PERMISSION) VALUES (?, 1, 'complete')", resourceId);
        return resourceId;
    }

    static long account(String name, String password) throws Exception {
        // The password is stored encrypted with PasstrixCryptoUtil, and the account's PASSWDID
        // links to it.
        long pw = insert("Ptrx_Passwords", "PASSWDID", "PASSWORD", com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil.encrypt(password));
        return insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", host, "LOGINNAME", name, "PASSWDID", pw);
    }

    static String[] call(String user, String method, String job, String details) throws Exception {
        // Each user name doubles as its password, which holds for admin and tunnelbob here.
        // Details are wrapped as INPUT_DATA {"operation":{"Details":...}}, and null details send
        // no form at all, as the DELETE jobs use.
        return details == null ? request(method, API + job, user, user, new String[0]) : request(method, API + job, user, user, "INPUT_DATA", "{\"operation\":{\"Details\":" + details + "}}");
    }

    static JSONObject op(String[] response) {
        return new JSONObject(response[1]).getJSONObject("operation");
    }

    static String message(String[] response) {
        // Joins status and message key, for example "400 java.restapi.tunnel.no_connection", so
        // one assertion checks both.
        return response[0] + " " + op(response).getJSONObject("result").getString("message");
    }

    @Test
    void bytesGoThroughAnOpenedTunnelUntilItsCreatorClosesIt() throws Exception {
        long acc = account("tun", "pw-1");
        // The tunnel target is the HTTP server under test, so bytes through the tunnel land on its
        // HTTP listener.
        long target = shared(insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "tunnel-target", "DNSNAME", "127.0.0.1", "SSHPORT", TestServer.port()));
        String[] server = call("admin", "POST", "createTunnelServer", "{\"RESOURCEID\":\"" + host + "\",\"ACCOUNTID\":\"" + acc + "\"}");
        long sshId = op(server).getJSONObject("Details").getLong("SSHID");
        assertEquals(1, sql("SELECT * FROM PAM_SSHMapping WHERE SSHID = ? AND ACCOUNTID = ?", sshId, acc).size());

        String[] tunnel = call("admin", "POST", "createTunnel", "{\"TARGETRESOURCEID\":\"" + target + "\",\"SSHID\":\"" + sshId + "\",\"PROTOCOL\":\"SSH\"}");
        int port = op(tunnel).getJSONObject("Details").getInt("PORT");
        try (Socket s = new Socket("127.0.0.1", port)) {
            // A bare HTTP/1.0 request without a login. The first 12 bytes of the reply must be the
            // server's 401 status line, which proves data crossed the tunnel both ways.
            s.getOutputStream().write("GET /PAMWebApiServlet HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("HTTP/1.1 401", new String(s.getInputStream().readNBytes(12), StandardCharsets.US_ASCII));
        }

        // tunnelbob is a complete login holding the AutoLogon role, so its destroy attempt is
        // refused only for not being the creator.
        long bob = insert("AaaUser", "USER_ID", "FIRST_NAME", "tunnelbob");
        long login = insert("AaaLogin", "LOGIN_ID", "USER_ID", bob, "NAME", "tunnelbob");
        long bobAccount = insert("AaaAccount", "ACCOUNT_ID", "LOGIN_ID", login);
        sql("INSERT INTO AaaPassword (LOGIN_ID, PASSWORD) VALUES (?, encode(sha256(convert_to('tunnelbob', 'UTF8')), 'hex'))", login);
        sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = 'AutoLogon'", bobAccount);
        assertEquals("400 java.restapi.tunnel.only_creator_can_destroy", message(call("tunnelbob", "DELETE", "destroyTunnel/" + port, null)));

        assertEquals("200 java.restapi.tunnel.tunnel_closed", message(call("admin", "DELETE", "destroyTunnel/" + port, null)));
        // After the close nothing accepts on the port, so connecting throws.
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        // Closing the last tunnel also removed the connection's mapping row.
        assertTrue(sql("SELECT * FROM PAM_SSHMapping WHERE SSHID = ?", sshId).isEmpty());
    }

    @Test
    void aConnectionWithoutTunnelsIsClosedAlsoAfterARestart() throws Exception {
        long acc = account("tun", "pw-1");
        long sshId = op(call("admin", "POST", "createTunnelServer", "{\"RESOURCEID\":\"" + host + "\",\"ACCOUNTID\":\"" + acc + "\"}")).getJSONObject("Details").getLong("SSHID");
        // A mapping row with no live connection behind it; its ACCOUNTID, acc + 1000, is not an
        // account this test created.
        long stale = insert("PAM_SSHMapping", "SSHID", "RESOURCEID", host, "ACCOUNTID", acc + 1000);
        for (long id : new long[] {sshId, stale}) {
            // A live connection and a bare row are both answered connection_closed, and both rows
            // are removed.
            assertEquals("200 java.restapi.tunnel.connection_closed", message(call("admin", "DELETE", "destroyTunnelServer/" + id, null)));
            assertTrue(sql("SELECT * FROM PAM_SSHMapping WHERE SSHID = ?", id).isEmpty());
        }
        // Destroying the same SSHID again finds nothing and answers 400.
        assertEquals("400 java.restapi.tunnel.no_connection", message(call("admin", "DELETE", "destroyTunnelServer/" + sshId, null)));
    }

    @Test
    void wrongPasswordsAndOwnAccountsLogInAsGiven() throws Exception {
        long wrong = account("tun", "not-pw-1");
        // A failed SSH login writes no mapping row.
        assertEquals("400 java.restapi.tunnel.authentication_failure", message(call("admin", "POST", "createTunnelServer", "{\"RESOURCEID\":\"" + host + "\",\"ACCOUNTID\":\"" + wrong + "\"}")));
        assertTrue(sql("SELECT * FROM PAM_SSHMapping WHERE ACCOUNTID = ?", wrong).isEmpty());

        // ACCOUNTNAME without ACCOUNTID logs in as that SSH user; "own" has an empty password, so
        // this succeeds.
        String[] own = call("admin", "POST", "createTunnelServer", "{\"RESOURCEID\":\"" + host + "\",\"ACCOUNTNAME\":\"own\"}");
        // A login by name is stored with ACCOUNTID -1, compared as a Long.
        assertEquals(-1L, sql("SELECT ACCOUNTID FROM PAM_SSHMapping WHERE SSHID = ?", op(own).getJSONObject("Details").getLong("SSHID")).get(0).get("ACCOUNTID"));
        // By name, the SSH user "tun", who has a password, cannot log in.
        assertEquals("400 java.restapi.tunnel.authentication_failure", message(call("admin", "POST", "createTunnelServer", "{\"RESOURCEID\":\"" + host + "\",\"ACCOUNTNAME\":\"tun\"}")));
    }

    @Test
    void switchedOffApiAndRemoteConnectProtocolsAreRefused() throws Exception {
        // Cleared in finally, so a failed assertion cannot leave the API switched off for later
        // tests.
        System.setProperty("sshtunnel.tunnelapi.enable", "false");
        try {
            assertEquals("200 java.restapi.tunnel.not_enabled", message(call("admin", "POST", "createTunnelServer", "{\"RESOURCEID\":\"" + host + "\",\"ACCOUNTNAME\":\"own\"}")));
        } finally {
            System.clearProperty("sshtunnel.tunnelapi.enable");
        }
        // Built by hand to put an unknown PROTOCOL into the details.
        String body = "INPUT_DATA=" + URLEncoder.encode("{\"operation\":{\"Details\":{\"RESOURCEID\":\"" + host + "\",\"ACCOUNTNAME\":\"own\",\"PROTOCOL\":\"FTP\"}}}", StandardCharsets.UTF_8);
        // request() only sends Basic login, so this call sends user 1's stored AUTHTOKEN and a
        // clientType header instead.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.port() + API + "createTunnelServer"))
                .header("AUTHTOKEN", (String) sql("SELECT AUTHTOKEN FROM Ptrx_UserAPIToken WHERE USER_ID = 1").get(0).get("AUTHTOKEN")).header("clientType", "19")
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("400 java.restapi.tunnel.enter_valid_protocol", message(new String[] {String.valueOf(r.statusCode()), r.body()}));
    }

    @Test
    void aUserHoldingABlockedRoleIsRefusedAndAnotherGetsTheTunnelServer() throws Exception {
        String details = "{\"RESOURCEID\":\"" + host + "\",\"ACCOUNTID\":\"" + account("tun", "pw-1") + "\"}";
        // ON CONFLICT DO NOTHING makes the insert harmless when the role already exists.
        sql("INSERT INTO AaaRole (NAME) VALUES ('Auditor') ON CONFLICT DO NOTHING");
        // RPAHelpdeskTest.user is given the login name and the roles AutoLogon and Auditor.
        RPAHelpdeskTest.user("tunnel-auditor", "AutoLogon", "Auditor");
        // Listing Auditor here blocks every holder of that role; the finally block removes the
        // setting again.
        System.setProperty("api.restapi.password_access.block_for_roles", "Auditor");
        try {
            assertEquals("401 " + PMPAPIConstants.USER_NOT_PERMITTED, message(call("tunnel-auditor", "POST", "createTunnelServer", details)));
            // The same details from admin, who does not hold Auditor, still get a mapping row.
            String[] server = call("admin", "POST", "createTunnelServer", details);
            assertEquals(1, sql("SELECT * FROM PAM_SSHMapping WHERE SSHID = ?", op(server).getJSONObject("Details").getLong("SSHID")).size());
        } finally {
            System.clearProperty("api.restapi.password_access.block_for_roles");
        }
    }
}
