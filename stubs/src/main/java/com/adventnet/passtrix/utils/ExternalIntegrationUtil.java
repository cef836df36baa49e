// Stand-in for com.adventnet.passtrix.utils.ExternalIntegrationUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

public class ExternalIntegrationUtil {

    public static JSONObject validateExternalAppUserName(String loginName, String appName) {
        throw new UnsupportedOperationException("ExternalIntegrationUtil.validateExternalAppUserName");
    }

    /** The integration's Ptrx_IntegrationAppDetails row (column name -> value), or null when it has none. */
    public static JSONObject getIntegrationAppDetailsAsJson(String appName) throws Exception {
        Row row = PMPAPIUtil.getIntegrationAppDOWithAppName(appName).getFirstRow("Ptrx_IntegrationAppDetails");
        if (row == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Object column : row.getColumns()) {
            json.put((String) column, row.get((String) column));
        }
        return json;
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
