// Stand-in for com.adventnet.passtrix.resourcegroup.ResourceGroupUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.resourcegroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import org.json.JSONObject;

public class ResourceGroupUtils {
    public static HashMap<String, JSONObject> getConditionalFieldsAndItsRegex() {
        throw new UnsupportedOperationException("ResourceGroupUtils.getConditionalFieldsAndItsRegex");
    }

    public static ArrayList<JSONObject> getValueAndDisplayNamesForLabels(LinkedHashMap<String, String> labels) {
        throw new UnsupportedOperationException("ResourceGroupUtils.getValueAndDisplayNamesForLabels");
    }

    public static ArrayList<JSONObject> getValueAndDisplayNamesForOperators(String[] operators) {
        throw new UnsupportedOperationException("ResourceGroupUtils.getValueAndDisplayNamesForOperators");
    }
}
