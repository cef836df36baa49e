// Stand-in for com.adventnet.passtrix.utils.PMPLicenseUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

public class PMPLicenseUtil {

    /** The stand-in is unlicensed: it always runs as the free edition. */
    public static final String FREE = "Free";

    public static String getLicenseUserType() {
        return FREE;
    }

    public static boolean isFreeLicense(String licenseUserType) {
        return FREE.equalsIgnoreCase(licenseUserType);
    }
}
