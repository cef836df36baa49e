// Stand-in for com.adventnet.passtrix.PMPReportUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.security.AuthorizationUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PMPReportUtils {

    /** The audit purge settings (Ptrx_Configuration keys ending AUDIT_PURGE, e.g. RESOURCE_AUDIT_PURGE) and their values. */
    public static Hashtable<String, String> getAuditPurgeSettingReport() throws java.sql.SQLException {
        Hashtable<String, String> settings = new Hashtable<>();
        for (Object[] row : com.adventnet.db.api.RelationalAPI.getInstance().executeQuery("SELECT CONFKEY, CONFVALUE FROM Ptrx_Configuration WHERE CONFKEY LIKE ? AND CONFVALUE IS NOT NULL", java.util.List.of("%AUDIT_PURGE")).getRows()) {
            settings.put((String) row[0], (String) row[1]);
        }
        return settings;
    }

    /** The resource's accounts the user reaches (see AuthorizationUtil), three keys each: accName<i>, accId<i>, resId<i>. */
    public static Hashtable getUserResAccDetails(Long userId, Long resourceId) throws SQLException {
        Hashtable<String, Object> table = new Hashtable<>();
        List<Object[]> rows = RelationalAPI.getInstance().executeQuery("SELECT DISTINCT a.LOGINNAME, a.ACCOUNTID FROM Ptrx_Account a JOIN (SELECT ACCOUNTID, USER_ID, PERMISSION FROM Ptrx_AccountUserShare"
                + " UNION ALL SELECT a2.ACCOUNTID, r.USER_ID, r.PERMISSION FROM Ptrx_ResourceUserShare r JOIN Ptrx_Account a2 ON a2.RESOURCEID = r.RESOURCEID) s ON s.ACCOUNTID = a.ACCOUNTID"
                + " WHERE a.RESOURCEID = ? AND s.USER_ID = ? ORDER BY a.LOGINNAME", List.of(resourceId, userId)).getRows();
        for (int i = 0; i < rows.size(); i++) {
            table.put("accName" + i, rows.get(i)[0]);
            table.put("accId" + i, rows.get(i)[1]);
            table.put("resId" + i, resourceId);
        }
        return table;
    }

    /** The users the account is shared with at the level or a higher one (includeResourceLevel: also through its resource's shares). */
    public static ArrayList<Long> getAccountSharedUsers(Long accountId, Long resourceId, String permission, boolean includeGroups, boolean includeResourceLevel) throws SQLException {
        ArrayList<Long> users = new ArrayList<>();
        RelationalAPI.getInstance().executeQuery("SELECT USER_ID FROM Ptrx_AccountUserShare WHERE ACCOUNTID = ? AND" + AuthorizationUtil.AT_LEVEL
                + (includeResourceLevel ? " UNION SELECT USER_ID FROM Ptrx_ResourceUserShare WHERE RESOURCEID = ? AND" + AuthorizationUtil.AT_LEVEL : ""),
                includeResourceLevel ? List.of(accountId, permission, resourceId, permission) : List.of(accountId, permission)).getRows().forEach(r -> users.add((Long) r[0]));
        return users;
    }
}
