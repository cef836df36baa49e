// Stand-in for com.zoho.mickeyclient.action.Action, the host web client's request action base, not served by any registry: only the members this module calls.
package com.zoho.mickeyclient.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Action {

    /** Handles the request; the base dispatches to the public method (request, response) that the action's registration names. */
    public void execute(ActionContext actionCtx, HttpServletRequest request, HttpServletResponse response) throws Exception {
        getClass().getMethod(actionCtx.getMethod(), HttpServletRequest.class, HttpServletResponse.class).invoke(this, request, response);
    }
}
