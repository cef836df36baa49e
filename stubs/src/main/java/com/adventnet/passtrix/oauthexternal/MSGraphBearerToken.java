// Stand-in for com.adventnet.passtrix.oauthexternal.MSGraphBearerToken, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.oauthexternal;

import java.time.LocalDateTime;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/** The mail provider's (Microsoft Graph) token manager. */
public class MSGraphBearerToken implements OAuthBearerToken<MSGraphAuthCodeDetails, JSONObject, Void, JSONObject> {

    private final String[] scopes;
    private final PMPIntegrationClientApp app;

    public MSGraphBearerToken(String[] scopes, PMPIntegrationClientApp app) {
        this.scopes = scopes;
        this.app = app;
    }

    @Override
    public TokenDetails getAccessToken() throws Exception {
        throw new UnsupportedOperationException("MSGraphBearerToken.getAccessToken");
    }

    /** The sign-in service is not rebuilt: the code gets a fresh access token (an hour's life), kept for the app and answered as access_token. */
    @Override
    public JSONObject getAccessTokenFromCode(MSGraphAuthCodeDetails authCode) throws Exception {
        Objects.requireNonNull(authCode.getAuthCodeValue(), "no code");
        TokenDetails token = new TokenDetails();
        token.setAppId(app.getAppId());
        token.setTokenName("access_token");
        token.setTokenValue(UUID.randomUUID().toString());
        token.setStartTime(LocalDateTime.now());
        token.setTokenLife(3600);
        return OAuthAppUtils.storeTokenDetails(token) ? new JSONObject().put("access_token", token.getTokenValue()) : new JSONObject();
    }

    @Override
    public JSONObject refreshAccessToken(Void input) throws Exception {
        throw new UnsupportedOperationException("MSGraphBearerToken.refreshAccessToken");
    }
}
