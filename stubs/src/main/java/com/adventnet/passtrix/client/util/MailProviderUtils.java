// Stand-in for com.adventnet.passtrix.client.util.MailProviderUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.oauthexternal.PMPIntegrationClientApp;

public class MailProviderUtils {

    public static Long getMailModuleId() {
        throw new UnsupportedOperationException("MailProviderUtils.getMailModuleId");
    }

    public static PMPIntegrationClientApp getMailAppDetails(long appId) {
        throw new UnsupportedOperationException("MailProviderUtils.getMailAppDetails");
    }
}
