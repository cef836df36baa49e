// Stand-in for com.adventnet.passtrix.client.util.SQLPasswordUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.util;

public class SQLPasswordUtil {

    public static Long getPort(String resourceId) {
        throw new UnsupportedOperationException("SQLPasswordUtil.getPort");
    }
}
