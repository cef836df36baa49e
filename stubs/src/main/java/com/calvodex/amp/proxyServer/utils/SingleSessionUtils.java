// Stand-in for com.calvodex.amp.proxyServer.utils.SingleSessionUtils, the maker's AMP HTTPS gateway session helper: only the members this module calls.
package com.calvodex.amp.proxyServer.utils;

import com.calvodex.amp.pam.AMPPAMConnector;

import java.net.URI;

public class SingleSessionUtils {
    /** The path (and query) of the resource's target URL, without the leading "/"; "" for none. */
    public static String getConnectionPathForFirstTime(Long resourceId) {
        try {
            String url = AMPPAMConnector.ampPamAccess.getTargetUrl(resourceId);
            URI uri = url == null ? URI.create("") : URI.create(url);
            String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceFirst("^/", "");
            return uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
