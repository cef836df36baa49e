// Stand-in for com.calvodex.appgateway.cli.components.probe.AgServerAPI, the maker's application-gateway server API: the gateway engine is not written yet.
package com.calvodex.appgateway.cli.components.probe;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.calvodex.appgateway.shared.constants.AgServerState;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.dataobjects.result.BooleanResultObject;
import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;

public class AgServerAPI {
    /** resultData() is the AGServerDetails. */
    public static ResultObject<Object> getServerDetails(long gatewayId) {
        try {
            Row row = PersistenceHandler.getObjects("AppGatewayServerDetails", "SERVERID", gatewayId).getFirstRow("AppGatewayServerDetails");
            return row == null ? new ResultObject<>(false, "No such gateway", null)
                    : new ResultObject<>(true, null, new AGServerDetails((String) row.get("SERVERNAME"), null, null, ClientUtil.getServerName()));
        } catch (DataAccessException e) {
            return new ResultObject<>(false, e.getMessage(), null);
        }
    }

    public static AgServerState getServerState(long gatewayId) {
        throw new UnsupportedOperationException("AgServerAPI.getServerState");
    }

    public static BooleanResultObject deleteServer(long gatewayId) {
        throw new UnsupportedOperationException("AgServerAPI.deleteServer");
    }
}
