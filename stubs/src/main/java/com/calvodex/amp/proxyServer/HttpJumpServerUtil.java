// Stand-in for com.calvodex.amp.proxyServer.HttpJumpServerUtil, the maker's AMP HTTPS gateway (jump server): the gateway engine is not written yet.
package com.calvodex.amp.proxyServer;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class HttpJumpServerUtil {
    private static final HttpJumpServerUtil INSTANCE = new HttpJumpServerUtil();

    public static HttpJumpServerUtil getInstance() {
        return INSTANCE;
    }

    public static void createHttpsKeyStore() {
        throw new UnsupportedOperationException("HttpJumpServerUtil.createHttpsKeyStore");
    }

    public static void createHttpsTrustStore() {
        throw new UnsupportedOperationException("HttpJumpServerUtil.createHttpsTrustStore");
    }

    public static void populateJumpServerConfigWithDefaultValue(boolean isSecure) {
        throw new UnsupportedOperationException("HttpJumpServerUtil.populateJumpServerConfigWithDefaultValue");
    }

    public static JSONObject updateJumpServerConfig(HttpServletRequest request) {
        throw new UnsupportedOperationException("HttpJumpServerUtil.updateJumpServerConfig");
    }

    public static Boolean isJumpServerRunning(boolean isSecure) {
        throw new UnsupportedOperationException("HttpJumpServerUtil.isJumpServerRunning");
    }

    public static int getJumpServerPort(boolean isSecure) {
        throw new UnsupportedOperationException("HttpJumpServerUtil.getJumpServerPort");
    }

    public void initJumpServers() {
        throw new UnsupportedOperationException("HttpJumpServerUtil.initJumpServers");
    }

    /** Returns {isSuccess, errorMessage?}. */
    public JSONObject startJumpServer(boolean isSecure) {
        throw new UnsupportedOperationException("HttpJumpServerUtil.startJumpServer");
    }

    public JSONObject stopJumpServer(boolean isSecure) {
        throw new UnsupportedOperationException("HttpJumpServerUtil.stopJumpServer");
    }

    public JSONObject getJumpServerConfig() {
        throw new UnsupportedOperationException("HttpJumpServerUtil.getJumpServerConfig");
    }
}
