// Stand-in for com.adventnet.passtrix.oauthexternal.PMPIntegrationClientApp, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.oauthexternal;

/** An OAuth client registration of an integration. */
public interface PMPIntegrationClientApp {

    String getAppName();

    String getClientId();

    String getClientSecret();

    String getRedirectURL();

    Long getAppId();
}
