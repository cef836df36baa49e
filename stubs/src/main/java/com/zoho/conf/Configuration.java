// Stand-in for com.zoho.conf.Configuration, the host server's settings store, not served by any registry: only the members this module calls.
package com.zoho.conf;

import java.util.concurrent.ConcurrentHashMap;

public class Configuration {

    private static final ConcurrentHashMap<String, String> PROPERTIES = new ConcurrentHashMap<>();

    public static void setProperty(String key, String value) {
        PROPERTIES.put(key, value);
    }

    public static String getProperty(String key) {
        return PROPERTIES.get(key);
    }
}
