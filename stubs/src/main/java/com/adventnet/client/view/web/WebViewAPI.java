// Stand-in for com.adventnet.client.view.web.WebViewAPI, the host web client's view helper, not served by any registry: only the members this module calls.
package com.adventnet.client.view.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class WebViewAPI {

    /** Writes the status response of an ajax action: {"success": .., "message": .., "data": ..} as JSON. */
    public static void sendResponse(HttpServletRequest request, HttpServletResponse response, boolean success, String message,
            Object data) throws IOException {
        JSONObject json = new JSONObject();
        json.put("success", success);
        json.put("message", message);
        if (data != null) {
            json.put("data", data);
        }
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json.toString());
    }
}
