// Stand-in for the host server's login (not served by any registry): HTTP Basic against the host's user tables, the user's API token in the AUTHTOKEN header,
// or an integration's API key in the token header (its user; request attribute APP_NAME; a circuits bridge's key only from the bridge's host or allowed host names);
// gives the request its principal, roles and the user id attributes the module reads (USER_ID, LOGGEDINUSERID), and answers 401 otherwise.
package com.adventnet.mfw;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.pam.PAMConnector;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class LoginFilter implements Filter {
    private static final String USER = "SELECT l.USER_ID, l.NAME, a.ACCOUNT_ID FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID ";
    private static final String BY_PASSWORD = USER + "JOIN AaaPassword p ON p.LOGIN_ID = l.LOGIN_ID WHERE l.NAME = ? AND p.PASSWORD = encode(sha256(convert_to(?, 'UTF8')), 'hex')";
    private static final String BY_TOKEN = USER + "JOIN Ptrx_UserAPIToken t ON t.USER_ID = l.USER_ID WHERE t.AUTHTOKEN = ?";
    private static final String BY_APP_TOKEN = USER.replace("a.ACCOUNT_ID", "a.ACCOUNT_ID, i.APPNAME, i.OTHER_APP_DETAILS") + "JOIN Ptrx_IntegrationAppDetails i ON i.USERID = l.USER_ID WHERE i.APPTOKEN = ?";
    private static final String ROLES = "SELECT r.NAME FROM AaaAuthorizedRole ar JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE ar.ACCOUNT_ID = ?";

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        Credential credential;
        try {
            credential = authenticate(request);
        } catch (Exception e) {
            throw new ServletException(e);
        }
        if (credential == null) {
            HttpServletResponse response = (HttpServletResponse) res;
            response.setHeader("WWW-Authenticate", "Basic realm=\"pam360\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        request.setAttribute("USER_ID", credential.getUserId());
        request.setAttribute("LOGGEDINUSERID", String.valueOf(credential.getUserId()));
        AuthUtil.setUserCredential(credential);
        try {
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public Principal getUserPrincipal() {
                    return credential::getLoginName;
                }

                @Override
                public String getRemoteUser() {
                    return credential.getLoginName();
                }

                @Override
                public boolean isUserInRole(String role) {
                    return credential.getRoles().contains(role);
                }

                @Override
                public HttpSession getSession() {
                    return getSession(true);
                }

                /** A web session gets the user's login session (JSESSIONIDSSO), as at the host's login. */
                @Override
                public HttpSession getSession(boolean create) {
                    HttpSession session = super.getSession(create);
                    if (session != null && session.getAttribute("JSESSIONIDSSO") == null) {
                        session.setAttribute("JSESSIONIDSSO", loginSession(credential, session.getId()));
                    }
                    return session;
                }
            }, res);
        } finally {
            AuthUtil.setUserCredential(null);
        }
    }

    /** Records the login session (AaaAccSession, AaaAccHttpSession with the SSO id); answers the SSO id. */
    private static String loginSession(Credential credential, String ssoId) {
        try {
            RelationalAPI.getInstance().executeUpdate("WITH s AS (INSERT INTO AaaAccSession (ACCOUNT_ID) VALUES (?) RETURNING SESSION_ID)"
                    + " INSERT INTO AaaAccHttpSession (SESSION_ID, SSO_ID) SELECT SESSION_ID, ? FROM s", List.of(credential.getAccountId(), ssoId));
            return ssoId;
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Credential authenticate(HttpServletRequest request) throws Exception {
        String token = request.getHeader("AUTHTOKEN");
        String basic = request.getHeader("Authorization"), appToken = request.getHeader("token");
        String[] args;
        if (token != null) {
            args = new String[] {BY_TOKEN, token};
        } else if (appToken != null) {
            args = new String[] {BY_APP_TOKEN, PMPAPIUtil.getAPIEncryptedAuthToken(appToken, "SHA-512")};
        } else if (basic != null && basic.regionMatches(true, 0, "Basic ", 0, 6)) {
            String[] pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            args = new String[] {BY_PASSWORD, pair[0], pair.length > 1 ? pair[1] : ""};
        } else {
            return null;
        }
        try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(args[0])) {
            for (int i = 1; i < args.length; i++) {
                ps.setString(i, args[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                long userId = rs.getLong(1), accountId = rs.getLong(3);
                if (args[0] == BY_APP_TOKEN) {
                    request.setAttribute("APP_NAME", rs.getString(4));
                    if ("QNTRL".equals(rs.getString(4)) && !fromBridge(new JSONObject(new String(rs.getBytes(5), StandardCharsets.UTF_8)).getLong("BRIDGEID"), ClientUtil.getRemoteHost(request))) {
                        return null;
                    }
                }
                String name = rs.getString(2);
                List<String> roles = new ArrayList<>();
                try (PreparedStatement rp = c.prepareStatement(ROLES)) {
                    rp.setLong(1, accountId);
                    try (ResultSet rr = rp.executeQuery()) {
                        while (rr.next()) {
                            roles.add(rr.getString(1));
                        }
                    }
                }
                return new Credential(userId, accountId, name, roles);
            }
        }
    }

    /** Whether the address is the bridge's host or one of its allowed host names (asked of the module, as the host does). */
    private static boolean fromBridge(Long bridgeId, String address) throws Exception {
        String allowed = PAMConnector.pamAccess.getBridgeAllowedHostNames(bridgeId);
        for (String host : (allowed == null || allowed.isEmpty() ? PAMConnector.pamAccess.getBridgeHost(bridgeId) : allowed).split(",")) {
            if (InetAddress.getByName(host.trim()).getHostAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }
}
