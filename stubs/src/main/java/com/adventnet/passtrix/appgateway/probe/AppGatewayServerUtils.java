// Stand-in for com.adventnet.passtrix.appgateway.probe.AppGatewayServerUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.appgateway.probe;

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

    public static boolean isGatewayDisabled(Long resourceId) {
        throw new UnsupportedOperationException("AppGatewayServerUtils.isGatewayDisabled");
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
