// Stand-in for com.adventnet.passtrix.mq.AGNotificationImpl, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.mq;

import com.adventnet.passtrix.client.util.ClientUtil;

public class AGNotificationImpl {
    /** Gateways are served by the primary server, not by a read-only (secondary) one. */
    public static boolean isValidAGServer() {
        return !ClientUtil.isROServer();
    }
}
