// Stand-in for com.adventnet.passtrix.server.util.ServerUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.server.util;

public class ServerUtil {
    public static Long getServerId(String serverName) {
        throw new UnsupportedOperationException("ServerUtil.getServerId");
    }
}
