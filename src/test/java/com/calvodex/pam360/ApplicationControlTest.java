package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.request;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.pam.PAMConnector;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import servers.acp.AcpServer;

/** The application-control integration against the replacement of its server. */
class ApplicationControlTest {
    /**
     * This server's endpoint for validating ticket ids.
     */
    static final String TICKET_API = "/restapi/json/v1/acp/validateTicketId";
    AcpServer acp;
    String pamToken;

    @BeforeEach
    void trustedServer() throws Exception {
        // Removing the saved row first makes every test start unintegrated. pamToken is user 1's
        // API token.
        sql("DELETE FROM Ptrx_IntegrationAppDetails WHERE APPNAME = 'ACP'");
        pamToken = (String) sql("SELECT AUTHTOKEN FROM Ptrx_UserAPIToken WHERE USER_ID = 1").get(0).get("AUTHTOKEN");
        // Port 0 picks a free port, and "acp-token" is the token this server accepts. The third
        // test leaves out trust(), and enabling then fails.
        acp = new AcpServer(0, "acp-token", "admin");
        acp.trust();
    }

    /**
     * The port is an Object, so a non-numeric value such as "none" can be sent.
     */
    JSONObject enable(Object port, String acpToken, String pamToken) throws Exception {
        return new JSONObject(post("/PAMIntegrationServlet", "requestType", "enableACPIntegration", "HOST", "127.0.0.1", "PORT", String.valueOf(port), "ACPAUTHTOKEN", acpToken, "PAMAUTHTOKEN", pamToken));
    }

    boolean saved() throws Exception {
        return !sql("SELECT 1 FROM Ptrx_IntegrationAppDetails WHERE APPNAME = 'ACP'").isEmpty();
    }

    @Test
    void enableOpenTheTabLogOutAndDisable() throws Exception {
        JSONObject enabled = enable(acp.getPort(), "acp-token", pamToken);
        // Success answers statusCode 20000, and the server receives the admin's token as
        // pamAuthKey.
        assertEquals(20000, enabled.getInt("statusCode"), enabled.toString());
        assertEquals(pamToken, acp.linked().getString("pamAuthKey"));
        assertEquals(acp.getPort(), sql("SELECT APPPORT FROM Ptrx_IntegrationAppDetails WHERE APPNAME = 'ACP'").get(0).get("APPPORT"));
        // Enabling again with an empty ACP token is taken as an edit and succeeds.
        JSONObject edited = enable(acp.getPort(), "", pamToken);
        assertEquals("java.acp.Integration_Enabled_Successfully", edited.getString("message"), edited.toString());

        JSONObject tab = new JSONObject(post("/PAMIntegrationServlet", "requestType", "getACPTabViewJson"));
        // The ticket is the run of hex digits between "ticket=" and the next "&" in the tab URL.
        String ticket = tab.getString("url").replaceAll(".*ticket=([0-9a-f]+)&.*", "$1");
        assertTrue(tab.getBoolean("isUserWithMERole"), tab.toString());
        HttpURLConnection web = (HttpURLConnection) new URL(tab.getString("url")).openConnection();
        // Opening the tab URL makes the server validate the ticket and open a session for admin.
        // On failure the error body becomes the assertion message.
        assertEquals(200, web.getResponseCode(), new String(web.getErrorStream() == null ? new byte[0] : web.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("admin", acp.session(ticket));
        // Validating the ticket directly answers "-" as the domain name.
        JSONObject details = new JSONObject(request("POST", TICKET_API + "?ticketId=" + ticket, "admin", "admin")[1]).getJSONObject("operation").getJSONObject("details");
        assertEquals("-", details.getString("domainName"));
        // An unknown ticket answers with code 53001.
        assertTrue(request("POST", TICKET_API + "?ticketId=none", "admin", "admin")[1].contains("53001"));

        // Logging out by the session id mapped to the ticket ends the session on the server.
        PAMConnector.pamAccess.logoutACPSession((Long) sql("SELECT SESSION_ID FROM PAM_ACP_TICKETID_MAPPING WHERE TICKETID = ?", ticket).get(0).get("SESSION_ID"));
        assertNull(acp.session(ticket));

        // Disabling removes the saved row and unlinks the server. The old ticket then answers HTTP
        // 403 with statusCode 53000.
        JSONObject disabled = new JSONObject(post("/PAMIntegrationServlet", "requestType", "disableACPIntegration"));
        assertTrue(disabled.getBoolean("status"), disabled.toString());
        assertFalse(saved());
        assertNull(acp.linked());
        String[] off = request("POST", TICKET_API + "?ticketId=" + ticket, "admin", "admin");
        assertEquals("403 53000", off[0] + " " + new JSONObject(off[1]).getJSONObject("operation").getJSONObject("result").getInt("statusCode"));
    }

    @Test
    void answerCodesBecomeMessagesAndOnlySuccessIsSaved() throws Exception {
        // An empty PAM token gives Payload_Missing, and a wrong ACP token gives Enable_Failed;
        // neither is saved.
        assertEquals("java.acp.Integration_Failed_Since_Payload_Missing", enable(acp.getPort(), "acp-token", "").getString("message"));
        assertEquals("java.acp.Integration_Enable_Failed", enable(acp.getPort(), "wrong-token", pamToken).getString("message"));
        assertFalse(saved());
        assertTrue(enable(acp.getPort(), "acp-token", pamToken).getBoolean("status"));
        // Only the local row is deleted while the server stays linked. A second enable is
        // therefore refused as already integrated, and nothing is saved.
        sql("DELETE FROM Ptrx_IntegrationAppDetails WHERE APPNAME = 'ACP'");
        JSONObject again = enable(acp.getPort(), "acp-token", pamToken);
        assertEquals("false java.acp.Integration_Failed_Since_PAM_Already_Integrated", again.get("status") + " " + again.getString("message"));
        assertFalse(saved());

        // A non-numeric port gives status false.
        assertEquals(Boolean.FALSE, enable("none", "acp-token", pamToken).get("status"));
    }

    @Test
    void unreachableOrUntrustedServersAreNotSaved() throws Exception {
        int closed;
        // The socket is closed after the block, so nothing listens on its port.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        AcpServer untrusted = new AcpServer(0, "acp-token", "admin");
        // A closed port and an untrusted server both fail with Exception_in_Integrating, and the
        // untrusted server is never linked.
        for (int port : new int[] {closed, untrusted.getPort()}) {
            JSONObject result = enable(port, "acp-token", pamToken);
            assertEquals("false java.acp.Exception_in_Integrating", result.get("status") + " " + result.getString("message"));
        }
        assertNull(untrusted.linked());
        assertFalse(saved());
    }
}
