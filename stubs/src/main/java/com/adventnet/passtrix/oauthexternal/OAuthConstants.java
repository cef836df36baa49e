// Stand-in for com.adventnet.passtrix.oauthexternal.OAuthConstants, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.oauthexternal;

public class OAuthConstants {

    /** The scopes asked of the circuits OAuth server. */
    public static final String[] CIRCUITS_SCOPES = {"CIRCUITS_SCOPES"};
}
