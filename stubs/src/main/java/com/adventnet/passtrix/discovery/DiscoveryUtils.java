// Stand-in for com.adventnet.passtrix.discovery.DiscoveryUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.discovery;

import java.util.Hashtable;

public class DiscoveryUtils {
    public static String getDomainName(Long resourceId) {
        throw new UnsupportedOperationException("DiscoveryUtils.getDomainName");
    }

    public static Hashtable<String, Object> getDomainDetails(String domainName) {
        throw new UnsupportedOperationException("DiscoveryUtils.getDomainDetails");
    }
}
