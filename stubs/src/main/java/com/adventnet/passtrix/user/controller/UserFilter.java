// Stand-in for com.adventnet.passtrix.user.controller.UserFilter, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.user.controller;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class UserFilter {
    public static JSONObject parseRequestObject(HttpServletRequest request) {
        throw new UnsupportedOperationException("UserFilter.parseRequestObject");
    }
}
