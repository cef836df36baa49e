// Stand-in for com.adventnet.passtrix.client.controller.LicenseController, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.controller;

import com.adventnet.passtrix.utils.PMPLicenseUtil;

public class LicenseController {

    /** The stand-in is unlicensed, so the stored edition is the free edition. */
    public static String getEditionFromDB() {
        return PMPLicenseUtil.FREE;
    }
}
