// Stand-in for com.zoho.mickeyclient.action.ActionContext, the host web client's action context, not served by any registry: a type only.
package com.zoho.mickeyclient.action;

public class ActionContext {
}
