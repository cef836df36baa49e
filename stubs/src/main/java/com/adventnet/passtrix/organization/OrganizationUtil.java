// Stand-in for com.adventnet.passtrix.organization.OrganizationUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.organization;

public class OrganizationUtil {
    private static final OrganizationUtil INSTANCE = new OrganizationUtil();

    public static OrganizationUtil getInstance() {
        return INSTANCE;
    }

    public String getOrgLoginUrl(Long orgId) {
        throw new UnsupportedOperationException("OrganizationUtil.getOrgLoginUrl");
    }

    public static String getOrgDisplayName(String orgId) {
        throw new UnsupportedOperationException("OrganizationUtil.getOrgDisplayName");
    }

    public static String getOrgId(String orgAlphaNumId) {
        throw new UnsupportedOperationException("OrganizationUtil.getOrgId");
    }
}
