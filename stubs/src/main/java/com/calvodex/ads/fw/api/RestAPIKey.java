// Stand-in for com.calvodex.ads.fw.api.RestAPIKey, the maker's ADS framework REST hand-shake key: the host's key store is not written yet.
package com.calvodex.ads.fw.api;

public class RestAPIKey {
    private static final RestAPIKey INSTANCE = new RestAPIKey();

    public static RestAPIKey getInstance() {
        return INSTANCE;
    }

    public static String getKey() {
        throw new UnsupportedOperationException("RestAPIKey.getKey");
    }
}
