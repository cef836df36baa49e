// Stand-in for com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil, a host server class not served by any registry: only the members this module calls.
package com.adventnet.servicedesk.asset.util;

public class WorkStationDiscoverUtil {

    private static final WorkStationDiscoverUtil INSTANCE = new WorkStationDiscoverUtil();

    public static WorkStationDiscoverUtil getInstance() {
        return INSTANCE;
    }
}
