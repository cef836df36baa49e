// Stand-in for com.adventnet.passtrix.client.util.PrivacySettingUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.util;

public class PrivacySettingUtil {

    /** The privacy setting that blocks the application gateway is off on a fresh install. */
    public static boolean isAppGatewayBlocked = false;
}
