// Stand-in for com.adventnet.passtrix.restapi.utils.RestAPIUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.restapi.utils;

import org.json.JSONObject;

public class RestAPIUtils {
    public static JSONObject preValidationChecks(JSONObject requestParams) {
        throw new UnsupportedOperationException("RestAPIUtils.preValidationChecks");
    }
}
