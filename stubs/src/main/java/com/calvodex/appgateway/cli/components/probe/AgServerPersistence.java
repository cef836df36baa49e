// Stand-in for com.calvodex.appgateway.cli.components.probe.AgServerPersistence, the maker's application-gateway server store: the gateway engine is not written yet.
package com.calvodex.appgateway.cli.components.probe;

import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;

public class AgServerPersistence {
    /** resultData() is the stored status code (Long; AgServerState codes). */
    public static ResultObject<Object> getGatewayStatus(long gatewayId) {
        throw new UnsupportedOperationException("AgServerPersistence.getGatewayStatus");
    }

    public static void updateServerStatus(long gatewayId, int status) {
        throw new UnsupportedOperationException("AgServerPersistence.updateServerStatus");
    }

    public static void updateActiveState(boolean active, long gatewayId) {
        throw new UnsupportedOperationException("AgServerPersistence.updateActiveState");
    }

    public static String getOsTypeOfAppGateway(long gatewayId) {
        throw new UnsupportedOperationException("AgServerPersistence.getOsTypeOfAppGateway");
    }
}
