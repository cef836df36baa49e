// Stand-in for com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils, a class of the host server that no registry serves: only the members
// this module calls. A result is {status (boolean), message, statusCode, httpStatus[, details]}; getResponse writes it in the REST API's
// {"operation": {"name", "result": {"status": "Success"|"Failed", "message", "statusCode"}[, "details"]}} form with the HTTP status.
package com.adventnet.passtrix.restapi.utils.common;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.json.JSONObject;

public class JSONOutputUtils {
    public static JSONObject setSuccessStatus(String message, int statusCode, Response.Status httpStatus, JSONObject details) {
        return result(true, message, statusCode, httpStatus).put("details", details);
    }

    public static JSONObject setErrorStatus(String message, int statusCode, Response.Status httpStatus) {
        return result(false, message, statusCode, httpStatus);
    }

    public static Response getResponse(JSONObject result, String operationName) {
        JSONObject outcome = new JSONObject().put("status", result.optBoolean("status") ? "Success" : "Failed")
                .put("message", result.opt("message")).put("statusCode", result.opt("statusCode"));
        JSONObject operation = new JSONObject().put("name", operationName).put("result", outcome).putOpt("details", result.opt("details"));
        return Response.status(result.optInt("httpStatus", Response.Status.OK.getStatusCode()))
                .type(MediaType.APPLICATION_JSON).entity(new JSONObject().put("operation", operation).toString()).build();
    }

    private static JSONObject result(boolean status, String message, int statusCode, Response.Status httpStatus) {
        return new JSONObject().put("status", status).put("message", message).put("statusCode", statusCode)
                .put("httpStatus", httpStatus.getStatusCode());
    }
}
