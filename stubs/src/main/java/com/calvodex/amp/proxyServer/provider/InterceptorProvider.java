// Stand-in for com.calvodex.amp.proxyServer.provider.InterceptorProvider, the maker's AMP HTTPS gateway interceptors: the gateway engine is not written yet.
package com.calvodex.amp.proxyServer.provider;

public class InterceptorProvider {
    public static void initializeInterceptor() {
        throw new UnsupportedOperationException("InterceptorProvider.initializeInterceptor");
    }

    /** Returns the gateway URL path of the new session. */
    public static String createHttpsGatewaySession(Long resourceId, String jSessionSSO, Long accountId) {
        throw new UnsupportedOperationException("InterceptorProvider.createHttpsGatewaySession");
    }
}
