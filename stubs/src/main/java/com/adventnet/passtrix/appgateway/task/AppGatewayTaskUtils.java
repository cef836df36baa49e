// Stand-in for com.adventnet.passtrix.appgateway.task.AppGatewayTaskUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.appgateway.task;

public class AppGatewayTaskUtils {
    public static boolean isAGSupported(String osType, Long gatewayId) {
        throw new UnsupportedOperationException("AppGatewayTaskUtils.isAGSupported");
    }
}
