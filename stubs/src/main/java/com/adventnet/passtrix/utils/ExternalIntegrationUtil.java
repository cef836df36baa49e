// Stand-in for com.adventnet.passtrix.utils.ExternalIntegrationUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

import org.json.JSONObject;

public class ExternalIntegrationUtil {

    public static JSONObject validateExternalAppUserName(String loginName, String appName) {
        throw new UnsupportedOperationException("ExternalIntegrationUtil.validateExternalAppUserName");
    }

    public static JSONObject getIntegrationAppDetailsAsJson(String appName) {
        throw new UnsupportedOperationException("ExternalIntegrationUtil.getIntegrationAppDetailsAsJson");
    }

    public static JSONObject getIntegratedProductParamValues(String appName) {
        throw new UnsupportedOperationException("ExternalIntegrationUtil.getIntegratedProductParamValues");
    }

    public static void updateIntegratedProductParamValue(String appName, String paramName, String paramValue, boolean encrypt) {
        throw new UnsupportedOperationException("ExternalIntegrationUtil.updateIntegratedProductParamValue");
    }

    public static void removeIntegratedProductParamValues(String appName) {
        throw new UnsupportedOperationException("ExternalIntegrationUtil.removeIntegratedProductParamValues");
    }

    public static void disableExternalIntegrationDetails(String loginUser, String ipAddress, String appTagName) {
        throw new UnsupportedOperationException("ExternalIntegrationUtil.disableExternalIntegrationDetails");
    }
}
