// Stand-in for com.adventnet.passtrix.PMPThreadLocal, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

// Per-thread request context: the organisation the current thread works for.
public class PMPThreadLocal {
    private static final ThreadLocal<String> ORGANIZATION = new ThreadLocal<>();
    private static final ThreadLocal<String> SKIP_ORGANIZATION_FILTER = new ThreadLocal<>();

    public static void setOrganization(String orgId) {
        ORGANIZATION.set(orgId);
    }

    public static String getOrganization() {
        return ORGANIZATION.get();
    }

    public static void setSkipOrganizationFilter(String skip) {
        SKIP_ORGANIZATION_FILTER.set(skip);
    }
}
