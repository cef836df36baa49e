// Stand-in for com.adventnet.passtrix.AccessControlUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccessException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AccessControlUtils {

    /** The access control the account is under (Ptrx_AccessControlAccounts); null if none. */
    public static Long getAccessControlId(Long accountId) {
        return (Long) PMPUtils.lookup("Ptrx_AccessControlAccounts", "ACCOUNTID", accountId, "ACCESSCONTROL_ID");
    }

    /** The user's latest request (Ptrx_RequestRelease) for the password, or null. */
    public static Long getPasswdReqID(Long passwdId, Long userId) throws java.sql.SQLException {
        return com.adventnet.db.api.RelationalAPI.getInstance().executeQuery("SELECT MAX(REQUESTID) AS REQUESTID FROM Ptrx_RequestRelease WHERE PASSWDID = ? AND USER_ID = ?", java.util.List.of(passwdId, userId)).getRows().get(0)[0] instanceof Long id ? id : null;
    }

    public static ArrayList<String> getAccessControlAdmins(Long accessControlId) throws DataAccessException {
        return getAccessControlAdmins(accessControlId, false);
    }

    /** The access control's admins (Ptrx_AccessControlAdmins): their user ids, or their login names. */
    public static ArrayList<String> getAccessControlAdmins(Long accessControlId, boolean asUserIds) throws DataAccessException {
        ArrayList<String> admins = new ArrayList<>();
        PersistenceHandler.getObjects("Ptrx_AccessControlAdmins", "ACCESSCONTROL_ID", accessControlId).getRowsAsStream("Ptrx_AccessControlAdmins")
                .forEach(r -> admins.add(asUserIds ? r.getString("USER_ID") : PersistenceHandler.getUserName(r.getLong("USER_ID"))));
        return admins;
    }

    /** The login names of the members of the user groups that are the access control's admins (Ptrx_AccessControlGroupAdmins). */
    public static ArrayList<String> getAccessControlGroupAdminNames(Long accessControlId) throws SQLException {
        ArrayList<String> names = new ArrayList<>();
        try (DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT DISTINCT l.NAME FROM Ptrx_AccessControlGroupAdmins g JOIN Ptrx_UserGroupMembers m"
                + " ON m.GROUPID = g.GROUPID JOIN AaaLogin l ON l.USER_ID = m.USER_ID WHERE g.ACCESSCONTROL_ID = ?", List.of(accessControlId))) {
            while (ds.next()) {
                names.add(ds.getAsString("NAME"));
            }
        }
        return names;
    }
}
