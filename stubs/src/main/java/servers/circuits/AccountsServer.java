// Replacement of the circuits service's OAuth accounts server: its developer console registers clients, the user's consent gives an
// authorization code, and the token endpoint exchanges codes and refresh tokens for access tokens that expire after tokenLife seconds.
package servers.circuits;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AccountsServer extends Replacement {
    private final long tokenLife;
    private final AtomicLong users = new AtomicLong(System.currentTimeMillis());
    private final Map<String, JSONObject> clients = new ConcurrentHashMap<>(), codes = new ConcurrentHashMap<>(), refreshTokens = new ConcurrentHashMap<>(), accessTokens = new ConcurrentHashMap<>();

    public AccountsServer(long tokenLife) {
        this.tokenLife = tokenLife;
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
        switch (req.getMethod() + " " + req.getPathInfo()) {
            case "POST /oauth/v2/clients": {
                String id = "1000." + newToken();
                JSONObject client = new JSONObject().put("client_id", id).put("client_secret", newToken()).put("redirect_uri", req.getParameter("redirect_uri")).put("zuid", users.incrementAndGet());
                clients.put(id, client);
                send(res, 200, client);
                return;
            }
            case "GET /oauth/v2/auth": {
                JSONObject client = clients.get(String.valueOf(req.getParameter("client_id")));
                String redirect = req.getParameter("redirect_uri");
                if (client == null || !client.getString("redirect_uri").equals(redirect) || !"code".equals(req.getParameter("response_type"))) {
                    send(res, 400, error("invalid_client"));
                    return;
                }
                String code = newToken(), state = req.getParameter("state");
                codes.put(code, new JSONObject().put("client_id", client.get("client_id")).put("redirect_uri", redirect).put("scope", String.valueOf(req.getParameter("scope"))).put("zuid", client.get("zuid")));
                // This redirects at once with the code, skipping the sign-in and consent page that
                // a real OAuth authorization endpoint shows the user first.
                res.sendRedirect(redirect + "?code=" + code + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
                return;
            }
            case "POST /oauth/v2/token":
                token(req, res);
                return;
            default:
                send(res, 404, error("not_found"));
        }
    }

    private void token(HttpServletRequest req, HttpServletResponse res) throws IOException {
        String clientId = String.valueOf(req.getParameter("client_id")), grantType = String.valueOf(req.getParameter("grant_type"));
        JSONObject client = clients.get(clientId);
        if (client == null || !client.getString("client_secret").equals(req.getParameter("client_secret"))) {
            send(res, 401, error("invalid_client"));
            return;
        }
        JSONObject grant;
        String refresh = null;
        if ("authorization_code".equals(grantType)) {
            grant = codes.remove(String.valueOf(req.getParameter("code")));
            if (grant != null && grant.get("redirect_uri").equals(req.getParameter("redirect_uri")) && grant.get("client_id").equals(clientId)) {
                // Every successful code exchange yields a refresh token here, while the real
                // accounts server only issues one when offline access was requested.
                refreshTokens.put(refresh = newToken(), grant);
            }
        } else if ("refresh_token".equals(grantType)) {
            grant = refreshTokens.get(String.valueOf(req.getParameter("refresh_token")));
        } else {
            send(res, 400, error("unsupported_grant_type"));
            return;
        }
        if (grant == null || !grant.get("client_id").equals(clientId) || "authorization_code".equals(grantType) && refresh == null) {
            send(res, 400, error("invalid_code"));
            return;
        }
        String access = newToken();
        accessTokens.put(access, new JSONObject(grant.toString()).put("expires", System.currentTimeMillis() + tokenLife * 1000));
        JSONObject answer = new JSONObject().put("access_token", access).put("expires_in", tokenLife).put("token_type", "Bearer").put("scope", grant.get("scope"));
        send(res, 200, refresh == null ? answer : answer.put("refresh_token", refresh));
    }

    /** The user an unexpired access token was issued to, or null. */
    public Long user(String accessToken) {
        JSONObject token = accessToken == null ? null : accessTokens.get(accessToken);
        return token == null || token.getLong("expires") < System.currentTimeMillis() ? null : token.getLong("zuid");
    }
}
