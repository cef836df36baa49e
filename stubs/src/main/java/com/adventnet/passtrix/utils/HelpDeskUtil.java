// Stand-in for com.adventnet.passtrix.utils.HelpDeskUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

public class HelpDeskUtil {

    public static boolean checkValid(String value, String matchType, String compareTo) {
        throw new UnsupportedOperationException("HelpDeskUtil.checkValid");
    }
}
