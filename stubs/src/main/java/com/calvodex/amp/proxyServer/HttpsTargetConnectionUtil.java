// Stand-in for com.calvodex.amp.proxyServer.HttpsTargetConnectionUtil, the maker's AMP HTTPS gateway target helper: the gateway engine is not written yet.
package com.calvodex.amp.proxyServer;

import com.calvodex.amp.proxyServer.entity.TrustStoreUpdateDetails;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class HttpsTargetConnectionUtil {
    public static String trimHttpConnectionUrl(String url) {
        throw new UnsupportedOperationException("HttpsTargetConnectionUtil.trimHttpConnectionUrl");
    }

    public static JSONObject getUserModel(String ssoId) {
        throw new UnsupportedOperationException("HttpsTargetConnectionUtil.getUserModel");
    }

    public static TrustStoreUpdateDetails importCertificateIntoTrustStore(HttpServletRequest request) {
        throw new UnsupportedOperationException("HttpsTargetConnectionUtil.importCertificateIntoTrustStore");
    }
}
