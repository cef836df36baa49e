// Stand-in for com.calvodex.passtrix.framework.persistence.PasstrixliteUtil, a class of the host server that no registry serves: only the members this module calls.
// Settings are JVM system properties; the current user comes from the host's thread credential or the request's login.
package com.calvodex.passtrix.framework.persistence;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.calvodex.passtrix.framework.Threads.ThreadsAPI;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringEscapeUtils;

public class PasstrixliteUtil {

    public static String getSystemProperty(String key) {
        return System.getProperty(key);
    }

    public static String getSystemProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public static ThreadsAPI getThreadsApi() {
        return ThreadsAPI.getInstance();
    }

    public static String getServerName() {
        return ClientUtil.getServerName();
    }

    public static boolean isCredentialAvailable() {
        return AuthUtil.getUserCredential() != null;
    }

    public static Long getUserId() {
        return AuthUtil.getUserCredential().getUserId();
    }

    public static String getLoginName() {
        return AuthUtil.getUserCredential().getLoginName();
    }

    public static String getUserName(HttpServletRequest request) {
        return request.getRemoteUser();
    }

    public static Object getSessionDataTypeAttribute(HttpServletRequest request, String name) {
        HttpSession session = request.getSession(false);
        return session == null ? null : session.getAttribute(name);
    }

    public static String encodeHTML(String value) {
        return value == null ? null : StringEscapeUtils.escapeHtml4(value);
    }

    public static String encodeHTMLAttribute(String value) {
        return value == null ? null : StringEscapeUtils.escapeHtml4(value).replace("'", "&#39;");
    }

    public static String encodeJavaScript(String value) {
        return value == null ? null : StringEscapeUtils.escapeEcmaScript(value);
    }

    public static String encodeURL(String value) {
        return value == null ? null : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
