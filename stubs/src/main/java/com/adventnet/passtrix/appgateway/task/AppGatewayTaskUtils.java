// Stand-in for com.adventnet.passtrix.appgateway.task.AppGatewayTaskUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.appgateway.task;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

public class AppGatewayTaskUtils {
    /** The gateway exists and the resource has an operating system to run its tasks for. */
    public static boolean isAGSupported(String osType, Long gatewayId) throws DataAccessException {
        return osType != null && gatewayId != null && PersistenceHandler.getObjects("AppGatewayServerDetails", "SERVERID", gatewayId).containsTable("AppGatewayServerDetails");
    }
}
