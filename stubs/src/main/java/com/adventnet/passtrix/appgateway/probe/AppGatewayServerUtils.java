// Stand-in for com.adventnet.passtrix.appgateway.probe.AppGatewayServerUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.appgateway.probe;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.appgateway.general.AppGatewayMappingUtils;
import com.adventnet.persistence.DataAccessException;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class AppGatewayServerUtils {
    public static boolean getAppGatewayConnectedStatus(Long gatewayId) {
        throw new UnsupportedOperationException("AppGatewayServerUtils.getAppGatewayConnectedStatus");
    }

    public static boolean isGatewayEnabled(Long gatewayId) {
        throw new UnsupportedOperationException("AppGatewayServerUtils.isGatewayEnabled");
    }

    public static boolean isToggleEnabled(Long gatewayId) {
        throw new UnsupportedOperationException("AppGatewayServerUtils.isToggleEnabled");
    }

    /** Whether the gateway the resource is mapped with is disabled (AppGatewayServerDetails.ISENABLED false). */
    public static boolean isGatewayDisabled(Long resourceId) throws DataAccessException {
        Long gatewayId = AppGatewayMappingUtils.getGatewayIdMappedWithResource(resourceId);
        return gatewayId != null && Boolean.FALSE.equals(PersistenceHandler.getObjects("AppGatewayServerDetails", "SERVERID", gatewayId).getFirstValue("AppGatewayServerDetails", "ISENABLED"));
    }

    public static String getAppGatewayEncKey() {
        throw new UnsupportedOperationException("AppGatewayServerUtils.getAppGatewayEncKey");
    }

    public static String getWssPort() {
        throw new UnsupportedOperationException("AppGatewayServerUtils.getWssPort");
    }

    public static JSONObject addNewServerDetails(HttpServletRequest request) {
        throw new UnsupportedOperationException("AppGatewayServerUtils.addNewServerDetails");
    }

    public static JSONObject editServerDetails(HttpServletRequest request) {
        throw new UnsupportedOperationException("AppGatewayServerUtils.editServerDetails");
    }

    public static JSONObject getAppGatewayStatus(HttpServletRequest request) {
        throw new UnsupportedOperationException("AppGatewayServerUtils.getAppGatewayStatus");
    }
}
