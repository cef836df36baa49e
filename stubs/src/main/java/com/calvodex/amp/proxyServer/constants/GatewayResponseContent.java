// Stand-in for com.calvodex.amp.proxyServer.constants.GatewayResponseContent, the maker's AMP HTTPS gateway response pages: the gateway engine is not written yet.
package com.calvodex.amp.proxyServer.constants;

public class GatewayResponseContent {
    public static void initialize() {
        throw new UnsupportedOperationException("GatewayResponseContent.initialize");
    }
}
