// Stand-in for com.adventnet.passtrix.utils.PMPOfflineUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

public class PMPOfflineUtils {

    public static boolean updateBoxNetAuthCode(String authCode, Long userId) {
        throw new UnsupportedOperationException("PMPOfflineUtils.updateBoxNetAuthCode");
    }
}
