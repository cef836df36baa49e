// Stand-in for com.calvodex.amp.proxyServer.provider.InterceptorProvider, the maker's AMP HTTPS gateway interceptors: only the members this module calls.
package com.calvodex.amp.proxyServer.provider;

import com.calvodex.amp.pam.AMPPAMConnector;
import com.calvodex.amp.proxyServer.entity.GSSessionDetails;

public class InterceptorProvider {
    public static void initializeInterceptor() {
        throw new UnsupportedOperationException("InterceptorProvider.initializeInterceptor");
    }

    /** Returns the gateway URL path of the new session ("/GS_<connection id>_/<first path>"), "" when the SSO id has no login session. */
    public static String createHttpsGatewaySession(Long resourceId, String jSessionSSO, Long accountId) throws Exception {
        GSSessionDetails session = AMPPAMConnector.ampPamAccess.createGatewaySession(resourceId, jSessionSSO);
        return session.getConnectionId().isEmpty() ? "" : "/GS_" + session.getConnectionId() + "_/" + session.getResourceUri();
    }
}
