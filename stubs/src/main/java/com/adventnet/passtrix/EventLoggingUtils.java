// Stand-in for com.adventnet.passtrix.EventLoggingUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventLoggingUtils {

    public static JSONObject syslogConfigSetting(String appName, String host, int port, String facility, String protocol, String token, String format, Long appId) {
        throw new UnsupportedOperationException("EventLoggingUtils.syslogConfigSetting");
    }

    public static JSONObject syslogConfigSetting(String appName, String host, int port, String facility, String protocol, String token, String format, Long appId, String baseUrl, String streamName, String accountId) {
        throw new UnsupportedOperationException("EventLoggingUtils.syslogConfigSetting");
    }

    public static JSONObject disableSyslogConfigSetting(String appName) {
        throw new UnsupportedOperationException("EventLoggingUtils.disableSyslogConfigSetting");
    }

    public static boolean isSyslogConfigured(String appName) {
        throw new UnsupportedOperationException("EventLoggingUtils.isSyslogConfigured");
    }

    public static JSONArray getSyslogSettingCredential(String appName) {
        throw new UnsupportedOperationException("EventLoggingUtils.getSyslogSettingCredential");
    }
}
