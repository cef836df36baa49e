// Stand-in for com.adventnet.passtrix.utils.LandingServerUtils, a class of the host server that no registry serves: only the members this module calls.
// A Ptrx_LandingServerOrder row marks a resource reached through a landing server: LANDINGSERVERID with the account LANDINGACCOUNTID is its first hop.
package com.adventnet.passtrix.utils;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;

public class LandingServerUtils {

    private static Row order(Long resourceId) throws DataAccessException {
        return PersistenceHandler.getObjects("Ptrx_LandingServerOrder", "RESOURCEID", resourceId).getFirstRow("Ptrx_LandingServerOrder");
    }

    public static boolean isLandingServerResource(Long resourceId) throws DataAccessException {
        return order(resourceId) != null;
    }

    public static Long getAssociatedLandingServerId(Long resourceId) throws DataAccessException {
        Row row = order(resourceId);
        return row == null ? null : (Long) row.get("LANDINGSERVERID");
    }

    /** The hops to the resource: [{RESOURCEID1, ACCOUNTID1}] for its landing server. */
    public static JSONArray getLandingServerSequence(Long resourceId, Long accountId, Long landingServerId, Long landingAccountId, String protocol) throws DataAccessException {
        return new JSONArray().put(new JSONObject().put("RESOURCEID1", landingServerId).put("ACCOUNTID1", order(resourceId).get("LANDINGACCOUNTID")));
    }
}
