// Stand-in for com.calvodex.appgateway.cli.components.probe.AgServerPersistence, the maker's application-gateway server store: the gateways in AppGatewayServerDetails.
package com.calvodex.appgateway.cli.components.probe;

import com.calvodex.appgateway.cli.admin.AgPersistence;
import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;

public class AgServerPersistence {
    /** resultData() is the stored status code (Long; AgServerState codes), null for no such gateway. */
    public static ResultObject<Object> getGatewayStatus(long gatewayId) {
        Object status = AgPersistence.value("SELECT STATUS FROM AppGatewayServerDetails WHERE SERVERID = ?", gatewayId);
        return new ResultObject<>(status != null, null, status);
    }

    public static void updateServerStatus(long gatewayId, int status) {
        AgPersistence.update("UPDATE AppGatewayServerDetails SET STATUS = ? WHERE SERVERID = ?", (long) status, gatewayId);
    }

    public static void updateActiveState(boolean active, long gatewayId) {
        AgPersistence.update("UPDATE AppGatewayServerDetails SET ISENABLED = ? WHERE SERVERID = ?", active, gatewayId);
    }

    public static String getOsTypeOfAppGateway(long gatewayId) {
        return (String) AgPersistence.value("SELECT OSTYPE FROM AppGatewayServerDetails WHERE SERVERID = ?", gatewayId);
    }
}
