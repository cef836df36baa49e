// Stand-in for com.adventnet.passtrix.AccessControlUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import java.util.ArrayList;

public class AccessControlUtils {

    public static Long getAccessControlId(Long accountId) {
        throw new UnsupportedOperationException("AccessControlUtils.getAccessControlId");
    }

    public static Long getPasswdReqID(Long passwdId, Long userId) {
        throw new UnsupportedOperationException("AccessControlUtils.getPasswdReqID");
    }

    public static ArrayList<String> getAccessControlAdmins(Long accessControlId) {
        throw new UnsupportedOperationException("AccessControlUtils.getAccessControlAdmins");
    }

    public static ArrayList<String> getAccessControlAdmins(Long accessControlId, boolean asUserIds) {
        throw new UnsupportedOperationException("AccessControlUtils.getAccessControlAdmins");
    }

    public static ArrayList<String> getAccessControlGroupAdminNames(Long accessControlId) {
        throw new UnsupportedOperationException("AccessControlUtils.getAccessControlGroupAdminNames");
    }
}
