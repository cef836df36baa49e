// Stand-in for com.adventnet.passtrix.utils.LandingServerUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

import org.json.JSONArray;

public class LandingServerUtils {

    public static boolean isLandingServerResource(Long resourceId) {
        throw new UnsupportedOperationException("LandingServerUtils.isLandingServerResource");
    }

    public static Long getAssociatedLandingServerId(Long resourceId) {
        throw new UnsupportedOperationException("LandingServerUtils.getAssociatedLandingServerId");
    }

    public static JSONArray getLandingServerSequence(Long resourceId, Long accountId, Long landingServerId, Long landingAccountId, String protocol) {
        throw new UnsupportedOperationException("LandingServerUtils.getLandingServerSequence");
    }
}
