// Stand-in for com.calvodex.ads.fw.api.RestAPIKey, the maker's ADS framework REST hand-shake key: the key is a setting.
package com.calvodex.ads.fw.api;

public class RestAPIKey {
    private static final RestAPIKey INSTANCE = new RestAPIKey();

    public static RestAPIKey getInstance() {
        return INSTANCE;
    }

    /** The key shared with the AD products (setting PAM360_ADS_KEY), null when none is set. */
    public static String getKey() {
        return com.adventnet.mfw.Starter.setting("PAM360_ADS_KEY", null);
    }
}
