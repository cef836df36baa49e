// Stand-in for com.adventnet.passtrix.PMPReportUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMPReportUtils {

    public static Hashtable<String, String> getAuditPurgeSettingReport() {
        throw new UnsupportedOperationException("PMPReportUtils.getAuditPurgeSettingReport");
    }

    public static Hashtable getUserResAccDetails(Long userId, Long resourceId) {
        throw new UnsupportedOperationException("PMPReportUtils.getUserResAccDetails");
    }

    public static ArrayList<Long> getAccountSharedUsers(Long accountId, Long resourceId, String permission, boolean includeGroups, boolean includeResourceLevel) {
        throw new UnsupportedOperationException("PMPReportUtils.getAccountSharedUsers");
    }
}
