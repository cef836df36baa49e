// Stand-in for com.zoho.mickeyclient.action.Action, the host web client's request action base, not served by any registry: only the members this module calls.
package com.zoho.mickeyclient.action;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class Action {

    /** Handles the request; the base dispatches to the action's named method, which needs the web client. */
    public void execute(ActionContext actionCtx, HttpServletRequest request, HttpServletResponse response) throws Exception {
        throw new UnsupportedOperationException("Action.execute");
    }
}
