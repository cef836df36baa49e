// Stand-in for com.adventnet.passtrix.edition.FeatureEditionMapper, a class of the host server that no registry serves: only the members this module calls.
// Answers as the unlicensed free edition; no other edition is known here.
package com.adventnet.passtrix.edition;

import com.adventnet.passtrix.utils.PMPLicenseUtil;

public class FeatureEditionMapper {
    private static final String FREE_EDITION = PMPLicenseUtil.FREE;
    private static final byte FREE_EDITION_NUMBER = 0;

    public static boolean isPAM() {
        return true;
    }

    public static byte getCurrentEdition() {
        return FREE_EDITION_NUMBER;
    }

    public static byte getEditionNumber(String edition) {
        if (FREE_EDITION.equalsIgnoreCase(edition)) {
            return FREE_EDITION_NUMBER;
        }
        throw new UnsupportedOperationException("FeatureEditionMapper.getEditionNumber(" + edition + ")");
    }
}
