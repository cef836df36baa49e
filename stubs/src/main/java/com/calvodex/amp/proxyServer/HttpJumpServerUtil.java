// Stand-in for com.calvodex.amp.proxyServer.HttpJumpServerUtil, the maker's AMP HTTPS gateway (jump server): no proxy is served here; its configuration and
// running state are kept in Ptrx_Configuration (HTTPS_GATEWAYSERVER_PORT, HTTPS_GATEWAYSERVER_STATUS, the key the host's start reads).
package com.calvodex.amp.proxyServer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.PMPUtils;
import com.calvodex.amp.pam.AMPPAMConnector;

import java.io.IOException;
import java.net.ServerSocket;
import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class HttpJumpServerUtil {
    private static final HttpJumpServerUtil INSTANCE = new HttpJumpServerUtil();

    public static HttpJumpServerUtil getInstance() {
        return INSTANCE;
    }

    private static void set(String key, String value) {
        try {
            RelationalAPI.getInstance().executeUpdate("INSERT INTO Ptrx_Configuration (CONFKEY, CONFVALUE) VALUES (?, ?) ON CONFLICT (CONFKEY) DO UPDATE SET CONFVALUE = EXCLUDED.CONFVALUE", List.of(key, value));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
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

    /** jumpServerPort (1-65535) -> {status, message}. */
    public static JSONObject updateJumpServerConfig(HttpServletRequest request) {
        String port = request.getParameter("jumpServerPort");
        if (port == null || !port.trim().matches("\\d{1,5}") || Integer.parseInt(port.trim()) < 1 || Integer.parseInt(port.trim()) > 65535) {
            return new JSONObject().put("status", false).put("message", "Invalid port " + port);
        }
        set("HTTPS_GATEWAYSERVER_PORT", port.trim());
        return new JSONObject().put("status", true).put("message", "HTTPS gateway configuration updated");
    }

    public static Boolean isJumpServerRunning(boolean isSecure) {
        return PMPUtils.isSettingEnabled("HTTPS_GATEWAYSERVER_STATUS");
    }

    /** The configured port, else the module's default for the kind. */
    public static int getJumpServerPort(boolean isSecure) {
        String port = PMPUtils.getConfiguration("HTTPS_GATEWAYSERVER_PORT");
        return port != null ? Integer.parseInt(port) : AMPPAMConnector.ampPamAccess.getDefaultProxyPort(isSecure);
    }

    public void initJumpServers() {
        throw new UnsupportedOperationException("HttpJumpServerUtil.initJumpServers");
    }

    /** Returns {isSuccess, errorMessage?}: the port must be free on this machine. */
    public JSONObject startJumpServer(boolean isSecure) {
        int port = getJumpServerPort(isSecure);
        try (ServerSocket probe = new ServerSocket(port)) {
            set("HTTPS_GATEWAYSERVER_STATUS", "true");
            return new JSONObject().put("isSuccess", true);
        } catch (IOException e) {
            return new JSONObject().put("isSuccess", false).put("errorMessage", "Port " + port + " is not available: " + e.getMessage());
        }
    }

    public JSONObject stopJumpServer(boolean isSecure) {
        set("HTTPS_GATEWAYSERVER_STATUS", "false");
        return new JSONObject().put("isSuccess", true);
    }

    /** {jumpServerPort, isServerRunning}. */
    public JSONObject getJumpServerConfig() {
        return new JSONObject().put("jumpServerPort", getJumpServerPort(true)).put("isServerRunning", isJumpServerRunning(true));
    }
}
