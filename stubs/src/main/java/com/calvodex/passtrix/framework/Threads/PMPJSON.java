// Stand-in for com.calvodex.passtrix.framework.Threads.PMPJSON, the host's job-properties holder: a JSONObject that also carries maps of lists.
package com.calvodex.passtrix.framework.Threads;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PMPJSON extends JSONObject {
    private final Map<String, Map<String, List>> maps = new HashMap<>();

    public PMPJSON putMap(String key, Map<String, List> value) {
        maps.put(key, value);
        return this;
    }

    public Map<String, List> getMap(String key) {
        return maps.get(key);
    }
}
