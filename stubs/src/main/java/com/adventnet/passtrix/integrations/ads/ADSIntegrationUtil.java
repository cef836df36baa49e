// Stand-in for com.adventnet.passtrix.integrations.ads.ADSIntegrationUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.integrations.ads;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import javax.net.ssl.SSLException;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class ADSIntegrationUtil {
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

    public static JSONObject configureADSFProductDetails(HttpServletRequest request, String protocol, String productName) {
        throw new UnsupportedOperationException("ADSIntegrationUtil.configureADSFProductDetails");
    }

    public static JSONObject disableADSFProductDetails(HttpServletRequest request, String appTagName, String protocol) {
        throw new UnsupportedOperationException("ADSIntegrationUtil.disableADSFProductDetails");
    }

    public static JSONObject getProductDetailsFromADSF(String appTagName) {
        throw new UnsupportedOperationException("ADSIntegrationUtil.getProductDetailsFromADSF");
    }

    public static String getProductURLFromADSF(String appTagName) {
        throw new UnsupportedOperationException("ADSIntegrationUtil.getProductURLFromADSF");
    }
}
