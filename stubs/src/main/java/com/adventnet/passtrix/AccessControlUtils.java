// Stand-in for com.adventnet.passtrix.AccessControlUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;

import java.util.ArrayList;

public class AccessControlUtils {

    /** The access control the account is under (Ptrx_AccessControlAccounts); null if none. */
    public static Long getAccessControlId(Long accountId) {
        return (Long) PMPUtils.lookup("Ptrx_AccessControlAccounts", "ACCOUNTID", accountId, "ACCESSCONTROL_ID");
    }

    public static Long getPasswdReqID(Long passwdId, Long userId) {
        throw new UnsupportedOperationException("AccessControlUtils.getPasswdReqID");
    }

    public static ArrayList<String> getAccessControlAdmins(Long accessControlId) {
        throw new UnsupportedOperationException("AccessControlUtils.getAccessControlAdmins");
    }

    /** The access control's admins (Ptrx_AccessControlAdmins): their user ids, or their login names. */
    public static ArrayList<String> getAccessControlAdmins(Long accessControlId, boolean asUserIds) throws DataAccessException {
        ArrayList<String> admins = new ArrayList<>();
        PersistenceHandler.getObjects("Ptrx_AccessControlAdmins", "ACCESSCONTROL_ID", accessControlId).getRowsAsStream("Ptrx_AccessControlAdmins")
                .forEach(r -> admins.add(asUserIds ? r.getString("USER_ID") : PersistenceHandler.getUserName(r.getLong("USER_ID"))));
        return admins;
    }

    public static ArrayList<String> getAccessControlGroupAdminNames(Long accessControlId) {
        throw new UnsupportedOperationException("AccessControlUtils.getAccessControlGroupAdminNames");
    }
}
