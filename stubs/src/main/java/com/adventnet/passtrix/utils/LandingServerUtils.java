// Stand-in for com.adventnet.passtrix.utils.LandingServerUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import org.json.JSONArray;

public class LandingServerUtils {

    /** Whether the resource is reached through landing servers (Ptrx_LandingServerOrder). */
    public static boolean isLandingServerResource(Long resourceId) throws DataAccessException {
        return PersistenceHandler.getObjects("Ptrx_LandingServerOrder", "RESOURCEID", resourceId).containsTable("Ptrx_LandingServerOrder");
    }

    public static Long getAssociatedLandingServerId(Long resourceId) {
        throw new UnsupportedOperationException("LandingServerUtils.getAssociatedLandingServerId");
    }

    public static JSONArray getLandingServerSequence(Long resourceId, Long accountId, Long landingServerId, Long landingAccountId, String protocol) {
        throw new UnsupportedOperationException("LandingServerUtils.getLandingServerSequence");
    }
}
