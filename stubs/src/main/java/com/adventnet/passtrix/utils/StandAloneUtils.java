// Stand-in for com.adventnet.passtrix.utils.StandAloneUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

public class StandAloneUtils {

    /** The stand-in server is an on-premises install, never the cloud service. */
    public static final boolean IS_CLOUD = false;
}
