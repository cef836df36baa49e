// Stand-in for com.adventnet.passtrix.security.AuthorizationUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.security;

import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.role.util.PMPUserUtil;

import javax.servlet.ServletRequest;

// Resources are not shared here: a user holding the Administrator role reaches every resource and account at any access level, other users none.
public class AuthorizationUtil {
    public static String[] getParameterValues(ServletRequest request, String name) {
        return request.getParameterValues(name);
    }

    public static boolean isResourceAccessible(Long userId, String accessLevel, Long resourceId) {
        return ResourceUtils.isResourceExists(resourceId) && PMPUserUtil.isUserWithFeatureRole(userId, "Administrator");
    }

    public static boolean isAccountAccessible(Long userId, String accessLevel, Long accountId) {
        return ResourceUtils.getResourceIdFromAccountId(accountId) != null && PMPUserUtil.isUserWithFeatureRole(userId, "Administrator");
    }
}
