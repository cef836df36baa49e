// Stand-in for com.zoho.mickeyclient.action.ActionForward, the host web client's forward result, not served by any registry: a type only.
package com.zoho.mickeyclient.action;

public class ActionForward {
}
