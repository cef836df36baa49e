// Stand-in for com.adventnet.passtrix.role.util.PMPUserUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.role.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.role.Roles;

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

    /** Whether the user holds the Administrator role. */
    public static boolean isUserWithAdminTypeRole(Long userId) {
        return isUserWithFeatureRole(userId, "Administrator");
    }

    /** The name of the user's role: of the roles their account holds, the first (by ROLE_ID) that is no feature role (Roles.FeatureRole), else the first; null for none. */
    public static String getUserRoleDisplayName(Long userId) {
        try {
            List<Object[]> roles = RelationalAPI.getInstance().executeQuery("SELECT r.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID"
                    + " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE l.USER_ID = ? ORDER BY r.NAME = ANY(?), r.ROLE_ID LIMIT 1", List.of(userId, Roles.FeatureRole.keySet().toArray(new String[0]))).getRows();
            return roles.isEmpty() ? null : (String) roles.get(0)[0];
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The users whose account holds the role: user id -> {login name}. */
    public static Map<Long, String[]> getUsersContainingFeatureRole(String roleName, boolean flag) throws SQLException {
        Map<Long, String[]> users = new java.util.LinkedHashMap<>();
        for (Object[] user : RelationalAPI.getInstance().executeQuery("SELECT l.USER_ID, l.NAME FROM AaaLogin l JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID"
                + " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE r.NAME = ? ORDER BY l.NAME", List.of(roleName)).getRows()) {
            users.put((Long) user[0], new String[] {(String) user[1]});
        }
        return users;
    }

    /** User id -> {full name, login name} of the users holding the role. */
    public static Map<Long, String[]> getUsersContainingFeatureRole(String roleName, boolean flag1, boolean flag2) {
        Map<Long, String[]> users = new java.util.LinkedHashMap<>();
        try {
            for (Object[] r : RelationalAPI.getInstance().executeQuery("SELECT l.USER_ID, concat_ws(' ', u.FIRST_NAME, u.MIDDLE_NAME, u.LAST_NAME), l.NAME FROM AaaLogin l"
                    + " JOIN AaaUser u ON u.USER_ID = l.USER_ID JOIN AaaAccount a ON a.LOGIN_ID = l.LOGIN_ID JOIN AaaAuthorizedRole ar ON ar.ACCOUNT_ID = a.ACCOUNT_ID"
                    + " JOIN AaaRole r ON r.ROLE_ID = ar.ROLE_ID WHERE r.NAME = ? ORDER BY l.NAME", List.of(roleName)).getRows()) {
                users.put(((Number) r[0]).longValue(), new String[] {(String) r[1], (String) r[2]});
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return users;
    }
}
