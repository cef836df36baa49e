// Stand-in for com.adventnet.passtrix.appgateway.general.AppgatewayUIUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.appgateway.general;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.calvodex.appgateway.cli.admin.AgPersistence;

import java.util.Collections;
import java.util.List;

public class AppgatewayUIUtils {
    // Resource operating systems a gateway cannot serve: host data not known here, so no OS is excluded.
    public static final List<String> UNSUPPORTED_APPGATEWAY_LIST = Collections.emptyList();
    public static final List<String> LINUX_UNSUPPORTED_APPGATEWAY_LIST = Collections.emptyList();

    /** Audits the failure of a gateway task (APPGATEWAYTASKDETAILS) on its resource and account: expired with the cause, or its gateway disabled (null cause). */
    public static void captureResourceAudit(Long gatewayId, Long taskId, String cause) {
        List<Object[]> task = AgPersistence.query("SELECT RESOURCEID, ACCOUNTID FROM APPGATEWAYTASKDETAILS WHERE TASK_ID = ?", taskId);
        Long resourceId = task.isEmpty() ? null : (Long) task.get(0)[0], accountId = task.isEmpty() ? null : (Long) task.get(0)[1];
        String na = I18NUserUtil.getMsg("java.AddAccountAction.NA"), gatewayName = getAppGatewayName(gatewayId);
        try {
            PersistenceHandler.appgatewayResourceAudit(resourceId == null ? na : PersistenceHandler.getResourceName(resourceId), accountId == null ? na : PMPUtils.getAccountName(accountId),
                    I18NUserUtil.getMsg("java.PMPPDFTheme.System"), null, AuditConstants.getI18NMsg("java.AuditConstants.appGatewayTaskFailed"),
                    cause != null ? cause : I18NUserUtil.getMsg("java.AuditConstants.AppGateway_Disabled_Reason", gatewayName), gatewayName);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Records the logged-in user as the one who started the task. */
    public static void mapTaskIdUserId(Long uiTaskId) {
        AgPersistence.update("INSERT INTO AppGatewayTaskUserMapping (TASK_ID, USER_ID) VALUES (?, ?) ON CONFLICT (TASK_ID) DO UPDATE SET USER_ID = EXCLUDED.USER_ID", uiTaskId, MSPUtil.getLoggedInUserId());
    }

    public static String getAppGatewayName(Long gatewayId) {
        return (String) AgPersistence.value("SELECT SERVERNAME FROM AppGatewayServerDetails WHERE SERVERID = ?", gatewayId);
    }
}
