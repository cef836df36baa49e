// Stand-in for com.adventnet.passtrix.oauthexternal.OAuthAppUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.oauthexternal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.List;

/** The OAuth client apps (table Ptrx_IntegAppDetails: APPID, APPNAME, CLIENTID, CLIENTSECRET, ENABLED) and their tokens. */
public class OAuthAppUtils {

    private static final String APPS = "Ptrx_IntegAppDetails";

    /** resultColumn of the first row of table whose column compares to value with the comparator; null when no row matches. */
    public static Object getFirstRowColumnValue(String table, String column, Object value, int comparator, String resultColumn) throws Exception {
        DataObject dobj = PersistenceHandler.getObjects(table, new Criteria(Column.getColumn(table, column), value, comparator));
        return dobj.containsTable(table) ? dobj.getFirstRow(table).get(resultColumn) : null;
    }

    public static Long getAppIdFromName(String appName) throws Exception {
        return (Long) getFirstRowColumnValue(APPS, "APPNAME", appName, 0, "APPID");
    }

    /** Whether the named app is configured and enabled. */
    public static boolean getOAuthAppDetailsStatus(String appName) throws Exception {
        return Boolean.TRUE.equals(getFirstRowColumnValue(APPS, "APPNAME", appName, 0, "ENABLED"));
    }

    public static void updateOAuthAppDetailsStatus(Long appId, boolean enabled) throws Exception {
        DataObject dobj = PersistenceHandler.getObjects(APPS, new Criteria(Column.getColumn(APPS, "APPID"), appId, 0));
        Row row = dobj.getFirstRow(APPS);
        row.set("ENABLED", enabled);
        dobj.updateRow(row);
        PersistenceHandler.update(dobj);
    }

    public static void storeAppDetails(String appName, String clientId, String clientSecret, String otherDetails) {
        throw new UnsupportedOperationException("OAuthAppUtils.storeAppDetails");
    }

    public static String getRedirectURLForOAuth(String appName, String productName) {
        throw new UnsupportedOperationException("OAuthAppUtils.getRedirectURLForOAuth");
    }

    public static long getIntegAppIdForModuleId(Long moduleId) {
        throw new UnsupportedOperationException("OAuthAppUtils.getIntegAppIdForModuleId");
    }

    public static TokenDetails getTokenDetails(Long appId, String tokenName) {
        throw new UnsupportedOperationException("OAuthAppUtils.getTokenDetails");
    }

    public static boolean storeTokenDetails(List<TokenDetails> tokens) {
        throw new UnsupportedOperationException("OAuthAppUtils.storeTokenDetails");
    }

    public static boolean storeTokenDetails(TokenDetails token) {
        throw new UnsupportedOperationException("OAuthAppUtils.storeTokenDetails");
    }
}
