// Stand-in for com.adventnet.passtrix.oauthexternal.MSGraphAuthCodeDetails, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.oauthexternal;

/** The authorization code and grant type sent to the Microsoft token endpoint. */
public final class MSGraphAuthCodeDetails {

    private final String authCodeValue, grantType;

    public MSGraphAuthCodeDetails(String authCodeValue, String grantType) {
        this.authCodeValue = authCodeValue;
        this.grantType = grantType;
    }

    public String getAuthCodeValue() { return authCodeValue; }
    public String getGrantType() { return grantType; }
}
