// Stand-in for com.adventnet.passtrix.mq.AGNotificationImpl, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.mq;

public class AGNotificationImpl {
    public static boolean isValidAGServer() {
        throw new UnsupportedOperationException("AGNotificationImpl.isValidAGServer");
    }
}
