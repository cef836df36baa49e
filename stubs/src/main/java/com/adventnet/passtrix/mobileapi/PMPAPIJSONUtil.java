// Stand-in for com.adventnet.passtrix.mobileapi.PMPAPIJSONUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.mobileapi;

import java.util.Map;

import org.json.JSONObject;

/** Builds the JSON body of a successful REST API response carrying data. */
public class PMPAPIJSONUtil {

    private static final PMPAPIJSONUtil INSTANCE = new PMPAPIJSONUtil();

    public static PMPAPIJSONUtil getInstance() {
        return INSTANCE;
    }

    /** {"operation":{"name":..,"result":{"status":"Success","message":..},"Details":{data}}} */
    public String getJSONResponse(String operationName, Map data, String requestUrl, String message) {
        JSONObject operation = PMPAPIUtil.operation(operationName, message, true, null);
        operation.put("Details", data == null ? new JSONObject() : new JSONObject(data));
        return new JSONObject().put("operation", operation).toString();
    }

    public String iterateAndGetJSONResponse(String operationName, Map data, String requestUrl, String message, boolean flag) {
        if (flag) {
            throw new UnsupportedOperationException("PMPAPIJSONUtil.iterateAndGetJSONResponse(true)");
        }
        return getJSONResponse(operationName, data, requestUrl, message);
    }
}
