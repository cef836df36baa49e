// Stand-in for com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler, the maker's ADS framework auth-token hook: the host's implementation is not written yet.
package com.calvodex.ads.fw.authorization.authtoken;

import com.adventnet.authentication.Credential;

public class ADSAuthTokenHandler {
    public interface ADSAuthTokenInterface {
        Credential constructCredential(String userName, String serviceName, String domainName);
    }

    public static ADSAuthTokenInterface getADSAuthTokenInterface() {
        throw new UnsupportedOperationException("ADSAuthTokenHandler.getADSAuthTokenInterface");
    }
}
