// Stand-in for com.adventnet.passtrix.oauthexternal.MSGraphBearerToken, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.oauthexternal;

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

    @Override
    public JSONObject getAccessTokenFromCode(MSGraphAuthCodeDetails authCode) throws Exception {
        throw new UnsupportedOperationException("MSGraphBearerToken.getAccessTokenFromCode");
    }

    @Override
    public JSONObject refreshAccessToken(Void input) throws Exception {
        throw new UnsupportedOperationException("MSGraphBearerToken.refreshAccessToken");
    }
}
