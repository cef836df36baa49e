// Stand-in for com.adventnet.passtrix.appgateway.task.AppGatewayTaskUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.appgateway.task;

import com.adventnet.passtrix.appgateway.general.AppgatewayUIUtils;
import com.calvodex.appgateway.cli.components.probe.AgServerPersistence;

public class AppGatewayTaskUtils {
    /** Whether the gateway serves resources of the OS: not in the unsupported list (the Linux one for a Linux gateway). */
    public static boolean isAGSupported(String osType, Long gatewayId) {
        return !("Linux".equalsIgnoreCase(AgServerPersistence.getOsTypeOfAppGateway(gatewayId)) ? AppgatewayUIUtils.LINUX_UNSUPPORTED_APPGATEWAY_LIST
                : AppgatewayUIUtils.UNSUPPORTED_APPGATEWAY_LIST).contains(osType);
    }
}
