// Stand-in for com.adventnet.passtrix.ed.PMPAPI, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.ed;

import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

public class PMPAPI {
    private static final PMPAPI INSTANCE = new PMPAPI();
    private final PMPED pmpED = new PMPED();

    // The host's encrypt/decrypt helper; values it reads were written with PasstrixCryptoUtil.encrypt.
    public static class PMPED {
        public String decryptPassword(String encrypted) {
            return PasstrixCryptoUtil.decrypt(encrypted);
        }
    }

    public static PMPAPI getInstance() {
        return INSTANCE;
    }

    public PMPED getPMPED() {
        return pmpED;
    }
}
