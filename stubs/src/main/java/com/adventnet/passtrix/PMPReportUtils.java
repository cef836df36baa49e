// Stand-in for com.adventnet.passtrix.PMPReportUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import java.util.ArrayList;
import java.util.Hashtable;

public class PMPReportUtils {

    /** The audit purge settings (Ptrx_Configuration keys ending AUDIT_PURGE, e.g. RESOURCE_AUDIT_PURGE) and their values. */
    public static Hashtable<String, String> getAuditPurgeSettingReport() throws java.sql.SQLException {
        Hashtable<String, String> settings = new Hashtable<>();
        for (Object[] row : com.adventnet.db.api.RelationalAPI.getInstance().executeQuery("SELECT CONFKEY, CONFVALUE FROM Ptrx_Configuration WHERE CONFKEY LIKE ? AND CONFVALUE IS NOT NULL", java.util.List.of("%AUDIT_PURGE")).getRows()) {
            settings.put((String) row[0], (String) row[1]);
        }
        return settings;
    }

    public static Hashtable getUserResAccDetails(Long userId, Long resourceId) {
        throw new UnsupportedOperationException("PMPReportUtils.getUserResAccDetails");
    }

    public static ArrayList<Long> getAccountSharedUsers(Long accountId, Long resourceId, String permission, boolean includeGroups, boolean includeResourceLevel) {
        throw new UnsupportedOperationException("PMPReportUtils.getAccountSharedUsers");
    }
}
