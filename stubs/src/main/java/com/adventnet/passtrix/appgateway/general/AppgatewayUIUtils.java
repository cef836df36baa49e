// Stand-in for com.adventnet.passtrix.appgateway.general.AppgatewayUIUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.appgateway.general;

import java.util.Collections;
import java.util.List;

public class AppgatewayUIUtils {
    // Resource operating systems a gateway cannot serve: host data not known here, so no OS is excluded.
    public static final List<String> UNSUPPORTED_APPGATEWAY_LIST = Collections.emptyList();
    public static final List<String> LINUX_UNSUPPORTED_APPGATEWAY_LIST = Collections.emptyList();

    public static void captureResourceAudit(Long gatewayId, Long taskId, String cause) {
        throw new UnsupportedOperationException("AppgatewayUIUtils.captureResourceAudit");
    }

    public static void mapTaskIdUserId(Long uiTaskId) {
        throw new UnsupportedOperationException("AppgatewayUIUtils.mapTaskIdUserId");
    }

    public static String getAppGatewayName(Long gatewayId) {
        throw new UnsupportedOperationException("AppgatewayUIUtils.getAppGatewayName");
    }
}
