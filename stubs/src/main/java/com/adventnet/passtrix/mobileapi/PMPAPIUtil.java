// Stand-in for com.adventnet.passtrix.mobileapi.PMPAPIUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.mobileapi;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;
import org.w3c.dom.Element;

/** Helpers of the host's REST API: response bodies, input parsing and API keys. */
public class PMPAPIUtil {

    private static final PMPAPIUtil INSTANCE = new PMPAPIUtil();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern XSS = Pattern.compile("<\\s*/?\\s*(script|iframe|object|embed|svg|img|body|style|link|meta|form)\\b|javascript\\s*:|\\bon[a-z]+\\s*=", Pattern.CASE_INSENSITIVE);

    public static PMPAPIUtil getInstance() {
        return INSTANCE;
    }

    /** {"operation":{"name":..,"result":{"status":"Success"|"Failed","message":..}}}, or the same as XML. */
    public String getResponse(boolean isJson, String operationName, String message, boolean success) {
        return response(isJson, operationName, message, success, null);
    }

    /** As above, with "statusCode" in the result. */
    public String getResponse(boolean isJson, String operationName, String message, boolean success, int statusCode) {
        return response(isJson, operationName, message, success, statusCode);
    }

    static JSONObject operation(String operationName, String message, boolean success, Integer statusCode) {
        JSONObject result = new JSONObject().put("status", success ? "Success" : "Failed").put("message", message);
        if (statusCode != null) {
            result.put("statusCode", statusCode);
        }
        return new JSONObject().put("name", operationName).put("result", result);
    }

    private static String response(boolean isJson, String operationName, String message, boolean success, Integer statusCode) {
        JSONObject operation = operation(operationName, message, success, statusCode);
        if (isJson) {
            return new JSONObject().put("operation", operation).toString();
        }
        JSONObject result = operation.getJSONObject("result");
        StringBuilder xml = new StringBuilder("<operation name=\"").append(StringEscapeUtils.escapeXml10(operationName)).append("\"><result>");
        for (String key : new String[] {"status", "message", "statusCode"}) {
            if (result.has(key)) {
                xml.append('<').append(key).append('>').append(StringEscapeUtils.escapeXml10(String.valueOf(result.get(key)))).append("</").append(key).append('>');
            }
        }
        return xml.append("</result></operation>").toString();
    }

    /** The entries of INPUT_DATA's {"operation":{section:{...}}} (or a top-level {section:{...}}) as strings. */
    public Properties getAsProperties(boolean isJson, JSONObject json, Element xml, String section) {
        if (!isJson || json == null) {
            throw new UnsupportedOperationException("PMPAPIUtil.getAsProperties(XML input)");
        }
        JSONObject operation = json.optJSONObject("operation");
        JSONObject details = operation != null && operation.has(section) ? operation.optJSONObject(section) : json.optJSONObject(section);
        Properties properties = new Properties();
        if (details != null) {
            for (String key : details.keySet()) {
                properties.setProperty(key, String.valueOf(details.get(key)));
            }
        }
        return properties;
    }

    /** The client type the caller names in its "clientType" header (19 the remote-connect client), else 3, a plain API client. */
    public static int getClientType(HttpServletRequest request) {
        String type = request.getHeader("clientType");
        return type != null && type.trim().matches("\\d{1,9}") ? Integer.parseInt(type.trim()) : 3;
    }

    /** True, with a user audit entry, when the input carries script or markup that a page would run. */
    public static boolean validateXSSInput(String input, String loginName, String ipAddress) throws DataAccessException {
        if (input == null || !XSS.matcher(input).find()) {
            return false;
        }
        PersistenceHandler.userAudit(loginName, loginName, ipAddress, AuditConstants.harmfulContentEntered, input);
        return true;
    }

    public static String generateAPIKey() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    /** The hex digest of the token with the given algorithm; the same token always gives the same value, so it can be looked up. */
    public static String getAPIEncryptedAuthToken(String token, String algorithm) {
        try {
            return Hex.encodeHexString(MessageDigest.getInstance(algorithm).digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(algorithm, e);
        }
    }

    public static String getEncryptedAuthToke(String token) {
        return getAPIEncryptedAuthToken(token, "SHA-512");
    }

    /** A fresh random salt for the row that stores a token hash. */
    public static String getDBSaltValue() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return Base64.getEncoder().encodeToString(salt);
    }

    /** The Ptrx_IntegrationAppDetails row of the named integration. */
    public static DataObject getIntegrationAppDOWithAppName(String appName) throws Exception {
        return PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", new Criteria(Column.getColumn("Ptrx_IntegrationAppDetails", "APPNAME"), appName, 0));
    }
}
