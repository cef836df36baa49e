// Stand-in for com.adventnet.passtrix.utils.ExternalIntegrationUtil, a class of the host server that no registry serves: only the members this module calls.
// An integrated product is its Ptrx_IntegrationAppDetails row; its named parameters are kept in Ptrx_IntegrationAppParams (encrypted where asked).
package com.adventnet.passtrix.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ExternalIntegrationUtil {
    /** The feature role a user needs to set up each product. */
    private static final Map<String, String> ROLES = Map.of("InsightVM", "Vulnerability_Integration");

    /** {status, userId, message}: status true when the login user holds the product's integration role. */
    public static JSONObject validateExternalAppUserName(String loginName, String appName) {
        Long userId = PersistenceHandler.getUserId(loginName);
        boolean allowed = userId != null && PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get(ROLES.get(appName)).roleName);
        return new JSONObject().put("status", allowed).put("userId", userId)
                .put("message", allowed ? "" : I18NUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access"));
    }

    /** The integration's Ptrx_IntegrationAppDetails row (column name -> value), or null when it has none. */
    public static JSONObject getIntegrationAppDetailsAsJson(String appName) throws Exception {
        Row row = PMPAPIUtil.getIntegrationAppDOWithAppName(appName).getFirstRow("Ptrx_IntegrationAppDetails");
        if (row == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        for (Object column : row.getColumns()) {
            json.put((String) column, row.get((String) column));
        }
        return json;
    }

    /** The product's parameters by name (decrypted), or null when it has none. */
    public static JSONObject getIntegratedProductParamValues(String appName) {
        try (DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT p.PARAMNAME, p.PARAMVALUE, p.ISENCRYPTED FROM Ptrx_IntegrationAppParams p"
                + " JOIN Ptrx_IntegrationAppDetails a ON a.APPID = p.APPID WHERE a.APPNAME = ?", List.of(appName))) {
            JSONObject json = null;
            while (ds.next()) {
                String value = ds.getAsString("PARAMVALUE");
                json = (json == null ? new JSONObject() : json).put(ds.getAsString("PARAMNAME"),
                        value != null && Boolean.TRUE.equals(ds.getValue("ISENCRYPTED")) ? PasstrixCryptoUtil.decrypt(value) : value);
            }
            return json;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Sets one parameter, adding the product's row (integration enabled) when there is none yet. */
    public static void updateIntegratedProductParamValue(String appName, String paramName, String paramValue, boolean encrypt) {
        try {
            RelationalAPI db = RelationalAPI.getInstance();
            db.executeUpdate("INSERT INTO Ptrx_IntegrationAppDetails (APPNAME, ISINTEGRATIONENABLED) SELECT ?, TRUE"
                    + " WHERE NOT EXISTS (SELECT 1 FROM Ptrx_IntegrationAppDetails WHERE APPNAME = ?)", List.of(appName, appName));
            db.executeUpdate("INSERT INTO Ptrx_IntegrationAppParams (APPID, PARAMNAME, PARAMVALUE, ISENCRYPTED) SELECT APPID, ?, ?, ?"
                    + " FROM Ptrx_IntegrationAppDetails WHERE APPNAME = ? ON CONFLICT (APPID, PARAMNAME) DO UPDATE SET PARAMVALUE = EXCLUDED.PARAMVALUE,"
                    + " ISENCRYPTED = EXCLUDED.ISENCRYPTED", Arrays.asList(paramName, encrypt && paramValue != null ? PasstrixCryptoUtil.encrypt(paramValue) : paramValue, encrypt, appName));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void removeIntegratedProductParamValues(String appName) {
        try {
            RelationalAPI.getInstance().executeUpdate("DELETE FROM Ptrx_IntegrationAppParams WHERE APPID IN"
                    + " (SELECT APPID FROM Ptrx_IntegrationAppDetails WHERE APPNAME = ?)", List.of(appName));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Marks the product's row disabled. */
    public static void disableExternalIntegrationDetails(String loginUser, String ipAddress, String appTagName) {
        try {
            RelationalAPI.getInstance().executeUpdate("UPDATE Ptrx_IntegrationAppDetails SET ISINTEGRATIONENABLED = FALSE WHERE APPNAME = ?", List.of(appTagName));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
