// Stand-in for com.adventnet.passtrix.remote.EphemeralUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.remote;

public class EphemeralUtils {
    public static boolean isAccountEphemeral(Long accountId) {
        throw new UnsupportedOperationException("EphemeralUtils.isAccountEphemeral");
    }
}
