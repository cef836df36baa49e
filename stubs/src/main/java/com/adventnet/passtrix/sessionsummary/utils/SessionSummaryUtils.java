// Stand-in for com.adventnet.passtrix.sessionsummary.utils.SessionSummaryUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.sessionsummary.utils;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

public class SessionSummaryUtils {
    // The session's AI summary is stored (Ptrx_SessionSummary).
    public static boolean isSummaryPresent(Long auditId) throws DataAccessException {
        return PersistenceHandler.getObjects("Ptrx_SessionSummary", "AUDITID", auditId).containsTable("Ptrx_SessionSummary");
    }
}
