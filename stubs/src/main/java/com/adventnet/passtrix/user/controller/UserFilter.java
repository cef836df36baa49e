// Stand-in for com.adventnet.passtrix.user.controller.UserFilter, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.user.controller;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class UserFilter {
    /** The request's parameters as a JSON object: a parameter sent once as its value, one sent more often as an array of its values. */
    public static JSONObject parseRequestObject(HttpServletRequest request) {
        JSONObject json = new JSONObject();
        request.getParameterMap().forEach((name, values) -> json.put(name, values.length == 1 ? values[0] : new org.json.JSONArray(values)));
        return json;
    }
}
