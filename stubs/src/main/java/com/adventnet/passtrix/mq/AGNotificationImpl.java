// Stand-in for com.adventnet.passtrix.mq.AGNotificationImpl, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.mq;

public class AGNotificationImpl {
    /** The gateways are served by this server unless it is a read-only (secondary) one. */
    public static boolean isValidAGServer() {
        return !com.adventnet.passtrix.client.util.ClientUtil.isROServer();
    }
}
