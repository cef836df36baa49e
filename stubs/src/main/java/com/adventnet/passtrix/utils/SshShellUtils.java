// Stand-in for com.adventnet.passtrix.utils.SshShellUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

public class SshShellUtils {

    public static boolean isETMEnable() {
        throw new UnsupportedOperationException("SshShellUtils.isETMEnable");
    }
}
