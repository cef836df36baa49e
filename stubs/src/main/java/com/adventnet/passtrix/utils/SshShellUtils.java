// Stand-in for com.adventnet.passtrix.utils.SshShellUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

public class SshShellUtils {

    /** Whether SSH connections offer encrypt-then-MAC algorithms: setting sshshell.etm.enable (default true). */
    public static boolean isETMEnable() {
        return Boolean.parseBoolean(PasstrixliteUtil.getSystemProperty("sshshell.etm.enable", "true"));
    }
}
