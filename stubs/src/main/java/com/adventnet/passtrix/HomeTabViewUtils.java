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

    // The host's own resource menu: here its items that modules refer to (by title).
    public JSONArray getResourceMenuHomeTab(HttpServletRequest request) throws Exception {
        return items(I18NUserUtil.getMsg("pmp.vct.sAdd_Accounts"));
    }

    private static JSONArray items(String... titles) {
        JSONArray menu = new JSONArray();
        for (String title : titles) {
            menu.put(new JSONObject().put("title", title));
        }
        return menu;
    }

    public JSONArray getResourceActionsMenuJson(HttpServletRequest request) throws Exception {
        return checkRoleNameAndExcludeMenu(getResourceActionsMenuJsonExcludeRoleCheck(request), request);
    }

    // The host's own account menu, before the role check: here its items that modules refer to (by title).
    public static JSONArray getResourceActionsMenuJsonExcludeRoleCheck(HttpServletRequest request) {
        return items(I18NUserUtil.getMsg("pmp.mid.Copy_Account"), I18NUserUtil.getMsg("pmp.mid.Move_Account"), I18NUserUtil.getMsg("pmp.vct.sAdd_Accounts"),
                I18NUserUtil.getMsg("java.GeneralTransformer.Edit_Account"), I18NUserUtil.getMsg("java.ChartController.Password") + I18NUserUtil.getMsg("java.GeneralTransformer._History"));
    }

    // The configuration of the user-permission (share) dialog: its title.
    public static JSONObject getUserPerfDialogJson(String message) {
        return new JSONObject().put("title", message);
    }

    // The user's access to the resource or account as the menus are asked with it, in plain ("owned", "complete", "modify", "readonly" or the owner's id).
    public String getAccessType(String accessType) {
        return accessType;
    }

    // Keeps the menu items whose roleName (if any) the requesting user holds; an empty item (a module's place kept for an item the user does not get) is none.
    public JSONArray checkRoleNameAndExcludeMenu(JSONArray menu, HttpServletRequest request) {
        JSONArray allowed = new JSONArray();
        for (Object item : menu) {
            String roleName = item instanceof JSONObject ? ((JSONObject) item).optString("roleName", null) : null;
            if (!(item instanceof JSONObject && ((JSONObject) item).isEmpty()) && (roleName == null || request.isUserInRole(roleName))) {
                allowed.put(item);
            }
        }
        return allowed;
    }
}
