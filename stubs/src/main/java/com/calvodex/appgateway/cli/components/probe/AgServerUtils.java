// Stand-in for com.calvodex.appgateway.cli.components.probe.AgServerUtils, the maker's application-gateway connection registry: the gateway engine is not written yet.
package com.calvodex.appgateway.cli.components.probe;

import java.util.ArrayList;

public class AgServerUtils {
    public static ArrayList<Long> getConnectedGatewayIds() {
        throw new UnsupportedOperationException("AgServerUtils.getConnectedGatewayIds");
    }
}
