// Stand-in for com.calvodex.appgateway.cli.components.probe.AgServerAPI, the maker's application-gateway server API: the gateways in AppGatewayServerDetails.
package com.calvodex.appgateway.cli.components.probe;

import com.calvodex.appgateway.cli.admin.AgPersistence;
import com.calvodex.appgateway.shared.constants.AgServerState;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.dataobjects.result.BooleanResultObject;
import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;

import java.util.List;

public class AgServerAPI {
    /** resultData() is the AGServerDetails (with its one-time password), null for no such gateway. */
    public static ResultObject<Object> getServerDetails(long gatewayId) {
        List<Object[]> rows = AgPersistence.query("SELECT s.SERVERNAME, s.HOSTNAME, s.DESCRIPTION, s.PAMHOSTNAME, c.OTP FROM AppGatewayServerDetails s"
                + " LEFT JOIN AppGatewayServerConfiguration c ON c.SERVERID = s.SERVERID WHERE s.SERVERID = ?", gatewayId);
        if (rows.isEmpty()) {
            return new ResultObject<>(false, "No application gateway " + gatewayId, null);
        }
        Object[] r = rows.get(0);
        return new ResultObject<>(true, null, new AGServerDetails(gatewayId, (String) r[0], (String) r[1], (String) r[2], (String) r[3], (String) r[4]));
    }

    public static AgServerState getServerState(long gatewayId) {
        Object code = AgServerPersistence.getGatewayStatus(gatewayId).resultData();
        for (AgServerState state : AgServerState.values()) {
            if (code != null && state.get() == ((Number) code).intValue()) {
                return state;
            }
        }
        throw new IllegalArgumentException("No state for application gateway " + gatewayId);
    }

    /** Removes the gateway with its configuration and its resource and connection mappings. */
    public static BooleanResultObject deleteServer(long gatewayId) {
        AgPersistence.update("DELETE FROM Ptrx_AppGatewayResMapping WHERE GATEWAYID = ?", gatewayId);
        AgPersistence.update("DELETE FROM Ptrx_AppGatewayConnectionResMapping WHERE GATEWAYID = ?", gatewayId);
        boolean deleted = AgPersistence.update("DELETE FROM AppGatewayServerDetails WHERE SERVERID = ?", gatewayId) > 0;
        return new BooleanResultObject(deleted, deleted ? null : "No application gateway " + gatewayId);
    }
}
