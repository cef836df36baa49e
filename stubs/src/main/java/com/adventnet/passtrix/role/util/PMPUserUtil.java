// Stand-in for com.adventnet.passtrix.role.util.PMPUserUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.role.util;

import java.util.Map;

public class PMPUserUtil {
    public static boolean isUserWithFeatureRole(Long userId, String roleName) {
        throw new UnsupportedOperationException("PMPUserUtil.isUserWithFeatureRole");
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
