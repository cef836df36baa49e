// Stand-in for com.calvodex.appgateway.cli.components.probe.AgServerAPI, the maker's application-gateway server API: the gateway engine is not written yet.
package com.calvodex.appgateway.cli.components.probe;

import com.calvodex.appgateway.shared.constants.AgServerState;
import com.calvodex.appgateway.shared.dataobjects.result.BooleanResultObject;
import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;

public class AgServerAPI {
    /** resultData() is the AGServerDetails. */
    public static ResultObject<Object> getServerDetails(long gatewayId) {
        throw new UnsupportedOperationException("AgServerAPI.getServerDetails");
    }

    public static AgServerState getServerState(long gatewayId) {
        throw new UnsupportedOperationException("AgServerAPI.getServerState");
    }

    public static BooleanResultObject deleteServer(long gatewayId) {
        throw new UnsupportedOperationException("AgServerAPI.deleteServer");
    }
}
