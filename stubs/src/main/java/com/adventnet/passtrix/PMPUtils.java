// Stand-in for com.adventnet.passtrix.PMPUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import javax.servlet.http.HttpServletRequest;

public class PMPUtils {

    // First value of valueColumn in the table row whose keyColumn equals key, or null when there is no such row.
    static Object lookup(String table, String keyColumn, Object key, String valueColumn) {
        if (key == null) {
            return null;
        }
        try {
            DataObject dobj = PersistenceHandler.getObjects(table, keyColumn, key);
            return dobj.containsTable(table) ? dobj.getFirstValue(table, valueColumn) : null;
        } catch (DataAccessException e) {
            throw new IllegalStateException("Reading " + table + "." + valueColumn + " for " + keyColumn + "=" + key, e);
        }
    }

    // A server setting (Ptrx_Configuration CONFKEY -> CONFVALUE); null when not set.
    public static String getConfiguration(String name) {
        return (String) lookup("Ptrx_Configuration", "CONFKEY", name, "CONFVALUE");
    }

    public static boolean isSettingEnabled(String name) {
        return "true".equalsIgnoreCase(getConfiguration(name));
    }

    public static String getAccountName(Long accountId) {
        return (String) lookup("Ptrx_Account", "ACCOUNTID", accountId, "LOGINNAME");
    }

    public static String getUserName(Long userId) {
        return PersistenceHandler.getUserName(userId);
    }

    public static String getDomainName(Long resourceId) {
        return PersistenceHandler.getResourceDomain(resourceId);
    }

    public static String getresourceURL(Long resourceId) {
        return (String) lookup("Ptrx_Resource", "RESOURCEID", resourceId, "RESOURCEURL");
    }

    public static Long getUserIdFromSession(HttpServletRequest request) {
        return PersistenceHandler.getUserId(request);
    }

    // The name audits give the user: the login name.
    public static String getUserAuditName(Long userId) {
        return getUserName(userId);
    }

    public static String getOSName(Long resourceTypeId) {
        return (String) lookup("Ptrx_ResourceSystem", "OSID", resourceTypeId, "OPERATINGSYSTEM");
    }

    // The OS type's icon (Ptrx_ResourceSystem.ICON); null when it has none.
    public static String getOsIcon(String osType) {
        return (String) lookup("Ptrx_ResourceSystem", "OPERATINGSYSTEM", osType, "ICON");
    }

    /** The resource's SSHPORT, 22 when not set. */
    public static int getSSHPort(String resourceId) {
        Object port = lookup("Ptrx_Resource", "RESOURCEID", Long.valueOf(resourceId), "SSHPORT");
        return port == null ? 22 : ((Number) port).intValue();
    }

    /** The resource's connection port (Ptrx_ResourceSync.PORT). */
    public static int getResourcePort(String resourceId) {
        return ((Number) lookup("Ptrx_ResourceSync", "RESOURCEID", Long.valueOf(resourceId), "PORT")).intValue();
    }

    public static boolean isNowRequestOptionDisabled() {
        return isSettingEnabled("NOW_REQUEST_OPTION_DISABLED");
    }

    public static String getDefaultPasswordRequestOption() {
        return getConfiguration("DEFAULT_PASSWORD_REQUEST_OPTION");
    }

    // RDP sessions of the account's resource are recorded (Ptrx_Resource.RDP_SESSION_RECORDING).
    public static boolean isRDPRecordingEnabled(Long accountId) {
        Object resourceId = lookup("Ptrx_Account", "ACCOUNTID", accountId, "RESOURCEID");
        return resourceId != null && Boolean.TRUE.equals(lookup("Ptrx_Resource", "RESOURCEID", resourceId, "RDP_SESSION_RECORDING"));
    }

    /** Whether the web session is tied to a browser add-on session (Ptrx_AddonSessionDetails). */
    public static boolean isWebSessionAssociateWithAddonSession(Long webSessionId) {
        return lookup("Ptrx_AddonSessionDetails", "WEB_SESSION_ID", webSessionId, "WEB_SESSION_ID") != null;
    }

    // Evaluates an expression of true/false, !, &&, || and parentheses.
    public static boolean evaluateBooleanExpression(String expression) {
        String s = expression.replaceAll("\\s+", "");
        int[] pos = {0};
        boolean value = orExpr(s, pos);
        if (pos[0] != s.length()) {
            throw new IllegalArgumentException("Not a boolean expression: " + expression);
        }
        return value;
    }

    private static boolean orExpr(String s, int[] pos) {
        boolean value = andExpr(s, pos);
        while (s.startsWith("||", pos[0])) {
            pos[0] += 2;
            value |= andExpr(s, pos);
        }
        return value;
    }

    private static boolean andExpr(String s, int[] pos) {
        boolean value = operand(s, pos);
        while (s.startsWith("&&", pos[0])) {
            pos[0] += 2;
            value &= operand(s, pos);
        }
        return value;
    }

    private static boolean operand(String s, int[] pos) {
        if (s.startsWith("!", pos[0])) {
            pos[0]++;
            return !operand(s, pos);
        }
        if (s.startsWith("(", pos[0])) {
            pos[0]++;
            boolean value = orExpr(s, pos);
            if (!s.startsWith(")", pos[0])) {
                throw new IllegalArgumentException("Unbalanced parentheses in: " + s);
            }
            pos[0]++;
            return value;
        }
        for (String literal : new String[] {"true", "false"}) {
            if (s.startsWith(literal, pos[0])) {
                pos[0] += literal.length();
                return "true".equals(literal);
            }
        }
        throw new IllegalArgumentException("Not a boolean expression: " + s);
    }
}
