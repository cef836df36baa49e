// Stand-in for com.adventnet.passtrix.I18NUserUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.i18n.I18N;

public class I18NUserUtil {

    // The message of key from the resource bundle (the key itself when no bundle has it), with args formatted in.
    public static String getMsg(String key, Object... args) {
        return I18N.getMsg(key, args);
    }

    public static String getI18NMsg(String key, Object... args) {
        return getMsg(key, args);
    }
}
