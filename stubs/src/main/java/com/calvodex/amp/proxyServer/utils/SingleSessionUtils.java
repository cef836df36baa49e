// Stand-in for com.calvodex.amp.proxyServer.utils.SingleSessionUtils, the maker's AMP HTTPS gateway session helper: the gateway engine is not written yet.
package com.calvodex.amp.proxyServer.utils;

public class SingleSessionUtils {
    public static String getConnectionPathForFirstTime(Long resourceId) {
        throw new UnsupportedOperationException("SingleSessionUtils.getConnectionPathForFirstTime");
    }
}
