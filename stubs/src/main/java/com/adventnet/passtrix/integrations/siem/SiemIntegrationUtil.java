// Stand-in for com.adventnet.passtrix.integrations.siem.SiemIntegrationUtil, a class of the host server that no registry serves: only the members this module calls.
// Works on the syslog / SIEM targets EventLoggingUtils keeps (Ptrx_SyslogSettings).
package com.adventnet.passtrix.integrations.siem;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.utils.I18NUtil;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SiemIntegrationUtil {
    public static JSONObject removeSyslogConfigSetting(String syslogAppName) throws SQLException {
        boolean done = RelationalAPI.getInstance().executeUpdate("DELETE FROM Ptrx_SyslogSettings WHERE APPNAME = ?", List.of(syslogAppName)) > 0;
        return new JSONObject().put("id", syslogAppName).put("status", done)
                .put("message", I18NUtil.getMsg(done ? "java.Api.External_App_Disable" : "java.webApi.External_integrations.App_update_failed", syslogAppName));
    }

    /** Whether another target (not appId's) already has the name, in any letter case. */
    public static boolean syslogAppNameExists(String appName, String appId, boolean isOthers) throws SQLException {
        return RelationalAPI.getInstance().executeQuery("SELECT 1 FROM Ptrx_SyslogSettings WHERE LOWER(APPNAME) = LOWER(?) AND APP_ID <> ?",
                Arrays.asList(appName, appId == null || appId.isEmpty() ? -1L : Long.valueOf(appId))).next();
    }
}
