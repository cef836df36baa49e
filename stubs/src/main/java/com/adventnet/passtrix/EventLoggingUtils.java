// Stand-in for com.adventnet.passtrix.EventLoggingUtils, a class of the host server that no registry serves: only the members this module calls.
// The syslog / SIEM targets are kept in Ptrx_SyslogSettings, one row an app name. Saving one first sends it a syslog line (TCP/TLS: over a
// connection, which must open; UDP: one datagram); a log-ingestion target (DCR_BASE_URL) must answer HTTP at its URL.
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.passtrix.integrations.ads.ADSIntegrationUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventLoggingUtils {
    private static final List<String> FACILITIES = List.of("KERN", "USER", "MAIL", "DAEMON", "AUTH", "SYSLOG", "LPR", "NEWS", "UUCP", "CRON", "AUTHPRIV", "FTP");

    public static JSONObject syslogConfigSetting(String appName, String host, int port, String facility, String protocol, String token, String format, Long appId) {
        return syslogConfigSetting(appName, host, port, facility, protocol, token, format, appId, null, null, null);
    }

    /** Saves the target (appId given: that row; else the app name's row, added when new) once it is reached; {status, message, id, APP_ID}. */
    public static JSONObject syslogConfigSetting(String appName, String host, int port, String facility, String protocol, String token, String format, Long appId, String baseUrl, String streamName, String accountId) {
        JSONObject json = new JSONObject().put("id", appName).put("status", false);
        boolean reached = baseUrl != null && !baseUrl.isEmpty() ? ADSIntegrationUtil.checkServerIsAlive(baseUrl) == 1 : send(host, port, protocol, facility, format, appName);
        if (!reached) {
            return json.put("message", I18NUtil.getMsg("java.webApi.External_integrations.App_update_failed", appName));
        }
        List<Object> values = Arrays.asList(appName, host, port, facility, protocol, token, format, baseUrl, streamName, accountId, appId);
        update(appId != null ? "UPDATE Ptrx_SyslogSettings SET APPNAME = ?, HOST = ?, PORT = ?, FACILITY_NAME = ?, PROTOCOL = ?, TOKEN = ?, FORMAT = ?, BASE_URL = ?,"
                + " STREAM_NAME = ?, ACCOUNTID = ?, ENABLED = TRUE WHERE APP_ID = ?" : "INSERT INTO Ptrx_SyslogSettings (APPNAME, HOST, PORT, FACILITY_NAME, PROTOCOL, TOKEN,"
                + " FORMAT, BASE_URL, STREAM_NAME, ACCOUNTID, ENABLED) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, TRUE) ON CONFLICT (APPNAME) DO UPDATE SET HOST = EXCLUDED.HOST,"
                + " PORT = EXCLUDED.PORT, FACILITY_NAME = EXCLUDED.FACILITY_NAME, PROTOCOL = EXCLUDED.PROTOCOL, TOKEN = EXCLUDED.TOKEN, FORMAT = EXCLUDED.FORMAT,"
                + " BASE_URL = EXCLUDED.BASE_URL, STREAM_NAME = EXCLUDED.STREAM_NAME, ACCOUNTID = EXCLUDED.ACCOUNTID, ENABLED = TRUE", appId != null ? values : values.subList(0, 10));
        try (DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT APP_ID FROM Ptrx_SyslogSettings WHERE APPNAME = ?", List.of(appName))) {
            return json.put("status", ds.next()).put("APP_ID", ds.getAsLong("APP_ID")).put("message", I18NUtil.getMsg("java.Api.External_App_Settings_updated", appName));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** One syslog line to the target; false when it cannot be sent. */
    private static boolean send(String host, int port, String protocol, String facility, String format, String appName) {
        String name = String.valueOf(facility).toUpperCase(Locale.ROOT);
        int code = name.matches("LOCAL[0-7]") ? 16 + name.charAt(5) - '0' : Math.max(FACILITIES.indexOf(name), 1);
        String pri = "<" + (code * 8 + 6) + ">";
        try {
            String self = InetAddress.getLocalHost().getHostName();
            String line = "RFC_5424".equalsIgnoreCase(format) ? pri + "1 " + ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) + " " + self + " " + appName + " - - - Syslog settings saved"
                    : pri + ZonedDateTime.now().format(DateTimeFormatter.ofPattern("MMM d HH:mm:ss", Locale.ENGLISH)) + " " + self + " " + appName + ": Syslog settings saved";
            byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
            if ("UDP".equalsIgnoreCase(protocol)) {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port));
                }
                return true;
            }
            try (Socket socket = "TLS".equalsIgnoreCase(protocol) ? HttpsURLConnection.getDefaultSSLSocketFactory().createSocket() : new Socket()) {
                socket.connect(new InetSocketAddress(host, port), 10000);
                OutputStream out = socket.getOutputStream();
                out.write(bytes);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static JSONObject disableSyslogConfigSetting(String appName) {
        boolean done = update("UPDATE Ptrx_SyslogSettings SET ENABLED = FALSE WHERE APPNAME = ?", List.of(appName)) > 0;
        return new JSONObject().put("id", appName).put("status", done).put("message", I18NUtil.getMsg(done ? "java.Api.External_App_Disable" : "java.webApi.External_integrations.App_update_failed", appName));
    }

    public static boolean isSyslogConfigured(String appName) {
        return getSyslogSettingCredential(appName) != null;
    }

    /** [{PORT, PROTOCOL, FACILITY_NAME}] of the app's target, or null when there is none. */
    public static JSONArray getSyslogSettingCredential(String appName) {
        try (DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT PORT, PROTOCOL, FACILITY_NAME FROM Ptrx_SyslogSettings WHERE APPNAME = ?", List.of(appName))) {
            JSONArray rows = null;
            while (ds.next()) {
                rows = (rows == null ? new JSONArray() : rows).put(new JSONObject().put("PORT", ds.getValue("PORT")).put("PROTOCOL", ds.getValue("PROTOCOL")).put("FACILITY_NAME", ds.getValue("FACILITY_NAME")));
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static int update(String sql, List<Object> params) {
        try {
            return RelationalAPI.getInstance().executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
