// Stand-in for com.adventnet.passtrix.integrations.ads.ADSIntegrationUtil, a class of the host server that no registry serves: only the members this module calls.
// The integrated products (log analyzer, UEBA) are kept in Ptrx_ADSFProducts, one row a tag.
package com.adventnet.passtrix.integrations.ads;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.passtrix.utils.I18NUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLException;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ADSIntegrationUtil {
    private static final Map<String, String> TAGS = Map.of("CalvoDex EventLog Analyzer", "ELA", "CalvoDex Log360 UEBA", "LOG360UEBA");

    // 1 when the server answers at url, 2 when its host is unknown, 3 on an SSL failure, 0 on any other failure.
    public static int checkServerIsAlive(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.getResponseCode();
            return 1;
        } catch (UnknownHostException e) {
            return 2;
        } catch (SSLException e) {
            return 3;
        } catch (IOException | RuntimeException e) {
            return 0;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Keeps the product's host, port and protocol (HOST, PORT of the request) under its tag, replacing earlier ones; answers the settings page's JSON. */
    public static JSONObject configureADSFProductDetails(HttpServletRequest request, String protocol, String productName) throws Exception {
        String host = request.getParameter("HOST"), tag = TAGS.get(productName);
        boolean remote = !InetAddress.getByName(host).getCanonicalHostName().equalsIgnoreCase(InetAddress.getLocalHost().getCanonicalHostName());
        RelationalAPI.getInstance().executeUpdate("INSERT INTO Ptrx_ADSFProducts (TAG, PRODUCTNAME, HOST, PORT, PROTOCOL, IS_REMOTELY_HOSTED) VALUES (?, ?, ?, ?, ?, ?)"
                + " ON CONFLICT (TAG) DO UPDATE SET HOST = EXCLUDED.HOST, PORT = EXCLUDED.PORT, PROTOCOL = EXCLUDED.PROTOCOL, IS_REMOTELY_HOSTED = EXCLUDED.IS_REMOTELY_HOSTED",
                List.of(tag, productName, host, Integer.parseInt(request.getParameter("PORT")), protocol, remote));
        return new JSONObject().put("status", true).put("message", I18NUtil.getMsg("java.Api.External_App_Settings_updated", productName)).put("id", tag)
                .put("isCloseDialog", true).put("isDisable", false).put("className", "ci_integ enabled");
    }

    /** Forgets the product; status false when it was not configured. */
    public static JSONObject disableADSFProductDetails(HttpServletRequest request, String appTagName, String protocol) throws Exception {
        DataSet ds = RelationalAPI.getInstance().executeQuery("DELETE FROM Ptrx_ADSFProducts WHERE TAG = ? RETURNING PRODUCTNAME", List.of(appTagName));
        boolean removed = ds.next();
        return new JSONObject().put("status", removed).put("message", removed ? I18NUtil.getMsg("java.Api.External_App_Disable", ds.getAsString("PRODUCTNAME"))
                : I18NUtil.getMsg("java.webApi.External_integrations.App_update_failed", appTagName))
                .put("id", appTagName).put("isCloseDialog", true).put("isDisable", removed).put("className", removed ? "ci_integ configure" : "ci_integ enabled");
    }

    /** {PRODUCT_ID, PRODUCTNAME, HOST, PORT (Integer), PROTOCOL, IS_REMOTELY_HOSTED} of the product, or null when it is not configured. */
    public static JSONObject getProductDetailsFromADSF(String appTagName) throws SQLException {
        return product("TAG", appTagName);
    }

    static JSONObject product(String column, Object value) throws SQLException {
        try (DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT PRODUCT_ID, PRODUCTNAME, HOST, PORT, PROTOCOL, IS_REMOTELY_HOSTED FROM Ptrx_ADSFProducts WHERE "
                + column + " = ?", List.of(value))) {
            JSONObject json = ds.next() ? new JSONObject() : null;
            for (int i = 0; json != null && i < ds.getLabels().size(); i++) {
                json.put(ds.getLabels().get(i), ds.getValue(ds.getLabels().get(i)));
            }
            return json;
        }
    }

    /** protocol://host:port of the product, or null. */
    public static String getProductURLFromADSF(String appTagName) throws SQLException {
        return url(getProductDetailsFromADSF(appTagName));
    }

    static String url(JSONObject product) {
        return product == null ? null : product.getString("PROTOCOL").toLowerCase() + "://" + product.getString("HOST") + ":" + product.getInt("PORT");
    }
}
