// Stand-in for com.adventnet.passtrix.HomeTabViewUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

// The host's builder of the resource and account action menus; modules subclass it to add their items.
public class HomeTabViewUtils {
    // Names of the request parameters the menus are called with.
    public static final String iPTRX_RID = "PTRX_RID";
    public static final String iPTRX_AID = "PTRX_AID";
    public static final String iPTRX_OSTYPE = "PTRX_OSTYPE";
    public static final String iPTRX_RURL = "PTRX_RURL";
    public static final String iPTRX_DNSN = "PTRX_DNSN";
    public static final String iPTRX_RNAME = "PTRX_RNAME";
    public static final String iPTRX_ATYPE = "PTRX_ATYPE";
    public static final String iSAT = "SAT";

    public JSONArray getResourceMenuHomeTab(HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException("HomeTabViewUtils.getResourceMenuHomeTab");
    }

    public JSONArray getResourceActionsMenuJson(HttpServletRequest request) throws Exception {
        return checkRoleNameAndExcludeMenu(getResourceActionsMenuJsonExcludeRoleCheck(request), request);
    }

    public static JSONArray getResourceActionsMenuJsonExcludeRoleCheck(HttpServletRequest request) {
        throw new UnsupportedOperationException("HomeTabViewUtils.getResourceActionsMenuJsonExcludeRoleCheck");
    }

    // The configuration of the user-permission (share) dialog: its title.
    public static JSONObject getUserPerfDialogJson(String message) {
        return new JSONObject().put("title", message);
    }

    public String getAccessType(String accessType) {
        throw new UnsupportedOperationException("HomeTabViewUtils.getAccessType");
    }

    // Keeps the menu items whose roleName (if any) the requesting user holds.
    public JSONArray checkRoleNameAndExcludeMenu(JSONArray menu, HttpServletRequest request) {
        JSONArray allowed = new JSONArray();
        for (Object item : menu) {
            String roleName = item instanceof JSONObject ? ((JSONObject) item).optString("roleName", null) : null;
            if (roleName == null || request.isUserInRole(roleName)) {
                allowed.put(item);
            }
        }
        return allowed;
    }
}
