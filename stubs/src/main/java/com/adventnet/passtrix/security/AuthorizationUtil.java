// Stand-in for com.adventnet.passtrix.security.AuthorizationUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.security;

import javax.servlet.ServletRequest;

public class AuthorizationUtil {
    public static String[] getParameterValues(ServletRequest request, String name) {
        return request.getParameterValues(name);
    }

    public static boolean isResourceAccessible(Long userId, String accessLevel, Long resourceId) {
        throw new UnsupportedOperationException("AuthorizationUtil.isResourceAccessible");
    }

    public static boolean isAccountAccessible(Long userId, String accessLevel, Long accountId) {
        throw new UnsupportedOperationException("AuthorizationUtil.isAccountAccessible");
    }
}
