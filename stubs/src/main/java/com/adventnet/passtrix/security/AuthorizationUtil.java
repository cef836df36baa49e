// Stand-in for com.adventnet.passtrix.security.AuthorizationUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.security;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;

import java.sql.SQLException;
import java.util.Arrays;

import javax.servlet.ServletRequest;

// Sharing lives in the host tables Ptrx_ResourceUserShare and Ptrx_AccountUserShare: a user reaches a resource or account at a level
// when it is shared with them at that level or a higher one (readonly < modify < complete); a resource share covers its accounts.
public class AuthorizationUtil {
    public static final String AT_LEVEL = " array_position(ARRAY['readonly','modify','complete'], PERMISSION::text) >= array_position(ARRAY['readonly','modify','complete'], ?::text)";

    public static String[] getParameterValues(ServletRequest request, String name) {
        return request.getParameterValues(name);
    }

    public static boolean isResourceAccessible(Long userId, String accessLevel, Long resourceId) {
        return shared("SELECT 1 FROM Ptrx_ResourceUserShare WHERE USER_ID = ? AND RESOURCEID = ? AND" + AT_LEVEL, userId, resourceId, accessLevel);
    }

    public static boolean isAccountAccessible(Long userId, String accessLevel, Long accountId) {
        return shared("SELECT 1 FROM Ptrx_AccountUserShare WHERE USER_ID = ? AND ACCOUNTID = ? AND" + AT_LEVEL + " UNION ALL SELECT 1 FROM Ptrx_ResourceUserShare s JOIN Ptrx_Account a ON a.RESOURCEID = s.RESOURCEID WHERE s.USER_ID = ? AND a.ACCOUNTID = ? AND" + AT_LEVEL,
                userId, accountId, accessLevel, userId, accountId, accessLevel);
    }

    private static boolean shared(String sql, Object... params) {
        try (DataSet ds = RelationalAPI.getInstance().executeQuery(sql, Arrays.asList(params))) {
            return ds.next();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
