// Stand-in for com.calvodex.appgateway.cli.components.task.AgTaskPersistence, the maker's application-gateway task store: gateway versions from AppGatewayServerDetails.
package com.calvodex.appgateway.cli.components.task;

import com.calvodex.appgateway.cli.admin.AgPersistence;

import java.util.HashMap;
import java.util.Map;

public class AgTaskPersistence {
    /** Gateway id -> the version the gateway reported. */
    public static Map<Long, Double> fetchAgVersionDetails() {
        Map<Long, Double> versions = new HashMap<>();
        AgPersistence.query("SELECT SERVERID, VERSION FROM AppGatewayServerDetails").forEach(r -> versions.put((Long) r[0], (Double) r[1]));
        return versions;
    }
}
