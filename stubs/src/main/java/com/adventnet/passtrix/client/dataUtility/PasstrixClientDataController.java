// Stand-in for com.adventnet.passtrix.client.dataUtility.PasstrixClientDataController, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.dataUtility;

import java.util.HashMap;

import org.json.JSONObject;

public class PasstrixClientDataController {

    /** The view's common model data: its name. */
    public static JSONObject getViewData(HashMap requestProperties) {
        return new JSONObject().put("viewName", requestProperties.get("viewName"));
    }
}
