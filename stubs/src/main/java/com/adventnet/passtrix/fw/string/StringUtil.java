// Stand-in for com.adventnet.passtrix.fw.string.StringUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.fw.string;

public class StringUtil {
    // A value is valid when it is not null and not blank.
    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
