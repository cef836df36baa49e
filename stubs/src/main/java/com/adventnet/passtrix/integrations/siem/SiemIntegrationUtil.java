// Stand-in for com.adventnet.passtrix.integrations.siem.SiemIntegrationUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.integrations.siem;

import org.json.JSONObject;

public class SiemIntegrationUtil {
    public static JSONObject removeSyslogConfigSetting(String syslogAppName) {
        throw new UnsupportedOperationException("SiemIntegrationUtil.removeSyslogConfigSetting");
    }

    public static boolean syslogAppNameExists(String appName, String appId, boolean isOthers) {
        throw new UnsupportedOperationException("SiemIntegrationUtil.syslogAppNameExists");
    }
}
