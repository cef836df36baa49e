// Stand-in for com.adventnet.passtrix.restapi.utils.RestAPIUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.restapi.utils;

import com.adventnet.passtrix.mobileapi.PMPAPIUtil;

import org.json.JSONObject;

public class RestAPIUtils {
    /** Copies the Details entries of the request's INPUT_DATA (requestParams "inputData", JSON; unparsable input throws) into requestParams; answers {status: true}. */
    public static JSONObject preValidationChecks(JSONObject requestParams) {
        if (requestParams.has("inputData")) {
            PMPAPIUtil.getInstance().getAsProperties(true, new JSONObject(requestParams.getString("inputData")), null, "Details").forEach((k, v) -> requestParams.put((String) k, v));
        }
        return new JSONObject().put("status", true);
    }
}
