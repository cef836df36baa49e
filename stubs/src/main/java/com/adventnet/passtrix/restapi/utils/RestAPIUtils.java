// Stand-in for com.adventnet.passtrix.restapi.utils.RestAPIUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.restapi.utils;

import com.adventnet.passtrix.mobileapi.PMPAPIConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.adventnet.passtrix.role.util.PMPUserUtil;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class RestAPIUtils {
    /**
     * Copies the Details entries of the request's INPUT_DATA (requestParams "inputData", JSON; unparsable input throws) into requestParams; answers
     * {status: true}, or a 403 error status when the caller lacks the feature role named in featureRoleName.
     */
    public static JSONObject preValidationChecks(JSONObject requestParams) {
        String role = requestParams.optString("featureRoleName", null);
        if (role != null && !PMPUserUtil.isUserWithFeatureRole(requestParams.getLong("LOGGEDINUSERID"), role)) {
            return JSONOutputUtils.setErrorStatus(PMPAPIConstants.USER_NOT_PERMITTED, 40003, Response.Status.FORBIDDEN);
        }
        if (requestParams.has("inputData")) {
            PMPAPIUtil.getInstance().getAsProperties(true, new JSONObject(requestParams.getString("inputData")), null, "Details").forEach((k, v) -> requestParams.put((String) k, v));
        }
        return new JSONObject().put("status", true);
    }
}
