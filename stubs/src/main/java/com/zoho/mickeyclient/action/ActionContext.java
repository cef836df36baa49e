// Stand-in for com.zoho.mickeyclient.action.ActionContext, the host web client's action context, not served by any registry: the registered method of the action.
package com.zoho.mickeyclient.action;

public class ActionContext {
    private final String method;

    public ActionContext(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }
}
