// Stand-in for com.calvodex.appgateway.cli.components.probe.AgServerUtils, the maker's application-gateway connection registry: the gateways marked connected (ISCONNECTED).
package com.calvodex.appgateway.cli.components.probe;

import com.calvodex.appgateway.cli.admin.AgPersistence;

import java.util.ArrayList;

public class AgServerUtils {
    public static ArrayList<Long> getConnectedGatewayIds() {
        ArrayList<Long> ids = new ArrayList<>();
        AgPersistence.query("SELECT SERVERID FROM AppGatewayServerDetails WHERE ISCONNECTED").forEach(r -> ids.add((Long) r[0]));
        return ids;
    }
}
