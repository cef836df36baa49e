// Stand-in for com.adventnet.passtrix.resourcegroup.ResourceGroupUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.resourcegroup;

import com.adventnet.passtrix.I18NUserUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import org.json.JSONObject;

/** The dynamic resource-group criteria form: labels ("Table@COLUMN" -> display name) and operators (ResourceGroupDBUtil's names). */
public class ResourceGroupUtils {
    /** Label -> the pattern its values must match: no label of the resource criteria has one here. */
    public static HashMap<String, JSONObject> getConditionalFieldsAndItsRegex() {
        return new HashMap<>();
    }

    public static ArrayList<JSONObject> getValueAndDisplayNamesForLabels(LinkedHashMap<String, String> labels) {
        ArrayList<JSONObject> list = new ArrayList<>();
        labels.forEach((value, name) -> list.add(new JSONObject().put("value", value).put("displayName", name)));
        return list;
    }

    public static ArrayList<JSONObject> getValueAndDisplayNamesForOperators(String[] operators) {
        ArrayList<JSONObject> list = new ArrayList<>();
        for (String op : operators) {
            list.add(new JSONObject().put("value", op).put("displayName", I18NUserUtil.getMsg("java.resource.group.dynamic.group.operator." + op)));
        }
        return list;
    }
}
