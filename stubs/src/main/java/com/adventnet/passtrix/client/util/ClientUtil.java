// Stand-in for com.adventnet.passtrix.client.util.ClientUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import javax.servlet.http.HttpServletRequest;

/** The web client's server settings and request helpers. */
public class ClientUtil {

    /** The server's host name and web port; the starter may set them. */
    public static String SERVERNAME = System.getProperty("pam360.server.name", "localhost");
    public static String SERVERPORT = System.getProperty("pam360.server.port", "8282");

    /** A plain stand-alone install: not a demo, not a read-only (secondary) server. */
    public static boolean isDemo = false;
    public static boolean isROServer = false;
    public static boolean isSlave = false;
    public static boolean isMSSQLSlave = false;

    public static String getServerName() {
        return SERVERNAME;
    }

    public static String getServerPort() {
        return SERVERPORT;
    }

    public static boolean isROServer() {
        return isROServer;
    }

    public static boolean isSlave() {
        return isSlave;
    }

    public static boolean isSlaveServer() {
        return isSlave;
    }

    public static String getRemoteHost(HttpServletRequest request) {
        return getRemoteHost(request.getRemoteAddr());
    }

    /** The address in the form the server compares: the IPv6 loopback as 127.0.0.1, others unchanged. */
    public static String getRemoteHost(String address) {
        return "0:0:0:0:0:0:0:1".equals(address) || "::1".equals(address) ? "127.0.0.1" : address;
    }

    /** Escapes single quotes for a value placed in an SQL string literal. */
    public static String checkAndEscapeSQLValueString(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /** Escapes single quotes for a search value placed in an SQL string literal. */
    public static String escapeSpecialCharacters(String value) {
        return checkAndEscapeSQLValueString(value);
    }

    public static void sendMail(String[] toAddress, String subject, String content, String[] attachments, String contentType) throws DataAccessException {
        sendMail(toAddress, subject, content, attachments, contentType, false);
    }

    /** Records the mail in Ptrx_SentMail (no mail server is reached from here). */
    public static void sendMail(String[] toAddress, String subject, String content, String[] attachments, String contentType, boolean flag) throws DataAccessException {
        Row row = new Row("Ptrx_SentMail");
        row.set("TOADDRESS", String.join(",", toAddress));
        row.set("SUBJECT", subject);
        row.set("CONTENT", content);
        row.set("CONTENTTYPE", contentType);
        row.set("SENTTIME", new java.sql.Timestamp(System.currentTimeMillis()));
        DataObject dobj = PersistenceHandler.getNewDO();
        dobj.addRow(row);
        PersistenceHandler.update(dobj);
    }

    /** Writes the server's mail settings (the one Ptrx_MailSettings row): the user and password only with authentication "on"; the connection security TLS, SSL or else NEVER. */
    public static void updateMailServerSettings(String serverName, String port, String userName, String password, String fromMailId, String authEnabled,
            String accessUrl, String connectionType, String a, String b, String provider, boolean[] flags) throws Exception {
        DataObject settings = PersistenceHandler.getTable("Ptrx_MailSettings");
        Row row = settings.isEmpty() ? new Row("Ptrx_MailSettings") : settings.getFirstRow("Ptrx_MailSettings");
        boolean auth = "on".equalsIgnoreCase(authEnabled), tls = "TLS".equalsIgnoreCase(connectionType), ssl = "SSL".equalsIgnoreCase(connectionType);
        row.set("MAILSERVER", serverName);
        row.set("PORT", port == null || port.isEmpty() ? null : Integer.valueOf(port));
        row.set("USERNAME", auth ? userName : null);
        row.set("PASSWORD", auth ? password : null);
        row.set("SENDERMAIL", fromMailId);
        row.set("PROVIDER", provider);
        row.set("TLS", tls);
        row.set("SSL", ssl);
        row.set("NEVER", !tls && !ssl);
        if (settings.isEmpty()) {
            settings.addRow(row);
        } else {
            settings.updateRow(row);
        }
        PersistenceHandler.persistence.update(settings);
    }
}
