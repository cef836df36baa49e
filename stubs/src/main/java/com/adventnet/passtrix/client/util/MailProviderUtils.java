// Stand-in for com.adventnet.passtrix.client.util.MailProviderUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.adventnet.passtrix.oauthexternal.PMPIntegrationClientApp;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

public class MailProviderUtils {

    /** The mail module's id (Ptrx_IntegModule MAIL). */
    public static Long getMailModuleId() throws Exception {
        return (Long) OAuthAppUtils.getFirstRowColumnValue("Ptrx_IntegModule", "MODULENAME", "MAIL", 0, "MODULEID");
    }

    /** The mail provider's OAuth app (its Ptrx_IntegAppDetails row), redirected to /pam360redirect/AzureOAuth. */
    public static PMPIntegrationClientApp getMailAppDetails(long appId) throws Exception {
        Row row = PersistenceHandler.getObjects("Ptrx_IntegAppDetails", "APPID", appId).getFirstRow("Ptrx_IntegAppDetails");
        String clientSecret = PasstrixCryptoUtil.decrypt(row.getString("CLIENTSECRET"));
        return new PMPIntegrationClientApp() {
            public String getAppName() { return row.getString("APPNAME"); }
            public String getClientId() { return row.getString("CLIENTID"); }
            public String getClientSecret() { return clientSecret; }
            public String getRedirectURL() { return OAuthAppUtils.getRedirectURLForOAuth("AzureOAuth", null); }
            public Long getAppId() { return appId; }
        };
    }
}
