// Stand-in for com.adventnet.passtrix.role.util.PMPUserUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.role.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class PMPUserUtil {
    /** Whether the user's account holds the role (AaaAuthorizedRole). */
    public static boolean isUserWithFeatureRole(Long userId, String roleName) {
        try {
            return RelationalAPI.getInstance().executeQuery("SELECT 1 FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID"
                    + " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE l.USER_ID = ? AND r.NAME = ?", List.of(userId, roleName)).next();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static boolean isUserWithAdminTypeRole(Long userId) {
        throw new UnsupportedOperationException("PMPUserUtil.isUserWithAdminTypeRole");
    }

    public static String getUserRoleDisplayName(Long userId) {
        throw new UnsupportedOperationException("PMPUserUtil.getUserRoleDisplayName");
    }

    public static Map<Long, String[]> getUsersContainingFeatureRole(String roleName, boolean flag) {
        throw new UnsupportedOperationException("PMPUserUtil.getUsersContainingFeatureRole");
    }

    public static Map<Long, String[]> getUsersContainingFeatureRole(String roleName, boolean flag1, boolean flag2) {
        throw new UnsupportedOperationException("PMPUserUtil.getUsersContainingFeatureRole");
    }
}
