// Stand-in for com.adventnet.passtrix.sessionsummary.utils.SessionSummaryUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.sessionsummary.utils;

public class SessionSummaryUtils {
    public static boolean isSummaryPresent(Long auditId) {
        throw new UnsupportedOperationException("SessionSummaryUtils.isSummaryPresent");
    }
}
