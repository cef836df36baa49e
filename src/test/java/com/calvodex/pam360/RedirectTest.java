/*
 * Tests the OAuth return endpoints through one cookie-keeping client signed in as admin. It reads
 * each 302's Location instead of following it, then checks the stored code or token.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** Where a browser comes back after an OAuth consent (/pam360redirect/*), with its session cookie. */
class RedirectTest {
    /**
     * The CookieManager carries the session cookie from one response to the next request.
     * HttpClient's default redirect policy is NEVER, so each 302 reaches the caller instead of
     * being followed.
     */
    private static final HttpClient BROWSER = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /** GETs the path (or URL) as admin; answers the 302's Location. */
    private static String redirect(String path) throws Exception {
        // A path starting with "/" is sent to the local server; anything else, such as a Location
        // taken from an earlier redirect, is used as a full URL.
        HttpResponse<String> r = BROWSER.send(HttpRequest.newBuilder(URI.create(path.startsWith("/") ? "http://localhost:" + TestServer.port() + path : path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, r.statusCode(), r.body());
        return r.headers().firstValue("Location").orElseThrow();
    }

    @Test
    void boxKeepsTheUsersCode() throws Exception {
        // The code from the query string is stored under USER_ID 1, and the browser is sent to the
        // server root.
        assertEquals("http://localhost:" + TestServer.port(), redirect("/pam360redirect/BOX?code=box-1"));
        assertEquals("box-1", sql("SELECT AUTHCODE FROM Ptrx_BoxNetAuth WHERE USER_ID = 1").get(0).get("AUTHCODE"));
    }

    @Test
    void exchangeOnlineKeepsTheMailAppsToken() throws Exception {
        // The app row carries an encrypted secret under the MAIL module. The finally block deletes
        // it even when an assertion fails.
        long app = insert("Ptrx_IntegAppDetails", "APPID", "APPNAME", "MicrosoftEO", "CLIENTID", "eo-client", "CLIENTSECRET", PasstrixCryptoUtil.encrypt("eo-secret"),
                "MODULEID", sql("SELECT MODULEID FROM Ptrx_IntegModule WHERE MODULENAME = 'MAIL'").get(0).get("MODULEID"));
        try {
            // Two hops: the auth start answers a redirect that is itself requested, and that
            // second request redirects to the admin page after storing an access token.
            assertEquals("http://localhost:" + TestServer.port() + "/PassTrixMain.cc#/admin/adminMain", redirect(redirect("/ExchangeOnlineAuth")));
            assertEquals(1, sql("SELECT 1 FROM Ptrx_IntegAppTokens WHERE APPID = ? AND TOKENNAME = 'access_token'", app).size());
        } finally {
            sql("DELETE FROM Ptrx_IntegAppDetails WHERE APPID = ?", app);
        }
    }

    @Test
    void circuitsWithARefusedCodeGoesBackToTheConfigureView() throws Exception {
        // A refused code sends the browser back to the configure view instead of raising an error.
        assertEquals("http://localhost:" + TestServer.port() + "/PassTrixMain.cc#/admin/ZohoCircuitsConfigureView/nonJSP", redirect("/pam360redirect/ZohoCircuits?code=refused"));
    }
}
