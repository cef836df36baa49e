// Stand-in for com.adventnet.passtrix.oauthexternal.OAuthAppUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.oauthexternal;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.sql.Timestamp;
import java.util.List;

/** The OAuth client apps (table Ptrx_IntegAppDetails: APPID, APPNAME, CLIENTID, CLIENTSECRET (encrypted), ENABLED, OTHER) and their tokens (Ptrx_IntegAppTokens, values encrypted). */
public class OAuthAppUtils {

    private static final String APPS = "Ptrx_IntegAppDetails", TOKENS = "Ptrx_IntegAppTokens";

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

    /** Adds the named app (not enabled until its authorization succeeds) or replaces its client and other details. */
    public static void storeAppDetails(String appName, String clientId, String clientSecret, String otherDetails) throws Exception {
        DataObject dobj = PersistenceHandler.getObjects(APPS, new Criteria(Column.getColumn(APPS, "APPNAME"), appName, 0));
        boolean exists = dobj.containsTable(APPS);
        Row row = exists ? dobj.getFirstRow(APPS) : new Row(APPS);
        row.set("APPNAME", appName);
        row.set("CLIENTID", clientId);
        row.set("CLIENTSECRET", PasstrixCryptoUtil.encrypt(clientSecret));
        row.set("OTHER", otherDetails);
        if (exists) {
            dobj.updateRow(row);
        } else {
            row.set("ENABLED", false);
            dobj.addRow(row);
        }
        PersistenceHandler.update(dobj);
    }

    /** The server's OAuth redirect URL of the app, served by the module's /pam360redirect servlet. */
    public static String getRedirectURLForOAuth(String appName, String productName) {
        return PersistenceHandler.getAccessURL() + "/pam360redirect/" + appName;
    }

    /** The id of the app serving the integration module (Ptrx_IntegAppDetails.MODULEID). */
    public static long getIntegAppIdForModuleId(Long moduleId) throws Exception {
        return (Long) getFirstRowColumnValue(APPS, "MODULEID", moduleId, 0, "APPID");
    }

    /** The stored token of the app, or null when none is stored. */
    public static TokenDetails getTokenDetails(Long appId, String tokenName) throws Exception {
        DataObject dobj = PersistenceHandler.getObjects(TOKENS, new Criteria(Column.getColumn(TOKENS, "APPID"), appId, 0).and(new Criteria(Column.getColumn(TOKENS, "TOKENNAME"), tokenName, 0)));
        if (!dobj.containsTable(TOKENS)) {
            return null;
        }
        Row row = dobj.getFirstRow(TOKENS);
        TokenDetails token = new TokenDetails();
        token.setAppId(appId);
        token.setTokenName(tokenName);
        token.setTokenValue(PasstrixCryptoUtil.decrypt(row.getString("TOKENVALUE")));
        token.setStartTime(row.getTimestamp("STARTTIME").toLocalDateTime());
        token.setTokenLife(row.getLong("TOKENLIFE"));
        return token;
    }

    /** Adds or replaces each token (by app and name); false when any fails. */
    public static boolean storeTokenDetails(List<TokenDetails> tokens) {
        return tokens.stream().allMatch(OAuthAppUtils::storeTokenDetails);
    }

    public static boolean storeTokenDetails(TokenDetails token) {
        try {
            DataObject dobj = PersistenceHandler.getObjects(TOKENS, new Criteria(Column.getColumn(TOKENS, "APPID"), token.getAppId(), 0).and(new Criteria(Column.getColumn(TOKENS, "TOKENNAME"), token.getTokenName(), 0)));
            boolean exists = dobj.containsTable(TOKENS);
            Row row = exists ? dobj.getFirstRow(TOKENS) : new Row(TOKENS);
            row.set("APPID", token.getAppId());
            row.set("TOKENNAME", token.getTokenName());
            row.set("TOKENVALUE", PasstrixCryptoUtil.encrypt(token.getTokenValue()));
            row.set("STARTTIME", Timestamp.valueOf(token.getStartTime()));
            row.set("TOKENLIFE", token.getTokenLife());
            if (exists) {
                dobj.updateRow(row);
            } else {
                dobj.addRow(row);
            }
            PersistenceHandler.update(dobj);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
