// Stand-in for com.adventnet.passtrix.organization.OrganizationUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.organization;

import com.adventnet.passtrix.PersistenceHandler;

public class OrganizationUtil {
    private static final OrganizationUtil INSTANCE = new OrganizationUtil();

    public static OrganizationUtil getInstance() {
        return INSTANCE;
    }

    public String getOrgLoginUrl(Long orgId) {
        throw new UnsupportedOperationException("OrganizationUtil.getOrgLoginUrl");
    }

    /** The organisation's display name (Ptrx_OrgDetails), null if it has none. */
    public static String getOrgDisplayName(String orgId) throws Exception {
        return (String) PersistenceHandler.getObjects("Ptrx_OrgDetails", "ORG_ID", Long.valueOf(orgId)).getFirstValue("Ptrx_OrgDetails", "DISPLAY_NAME");
    }

    public static String getOrgId(String orgAlphaNumId) {
        throw new UnsupportedOperationException("OrganizationUtil.getOrgId");
    }
}
