// Stand-in for com.adventnet.passtrix.integrations.ads.ADSFConnector, a class of the host server that no registry serves: the hook through which
// the host reaches its integrated-products framework, here the products ADSIntegrationUtil keeps, asked over HTTP(S) at their URL.
package com.adventnet.passtrix.integrations.ads;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class ADSFConnector {
    public interface MEOneAccess {
        boolean isProductIntegrated(String productName);
        String getProductURL(String productName);
        boolean testConnection(String productUrl);
        String getRESTAPIresponse(Long productId, String operation, Properties parameters);
    }

    public static MEOneAccess meoneAccess = new MEOneAccess() {
        public boolean isProductIntegrated(String productName) {
            return getProductURL(productName) != null;
        }

        public String getProductURL(String productName) {
            try {
                return ADSIntegrationUtil.url(ADSIntegrationUtil.product("PRODUCTNAME", productName));
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }

        public boolean testConnection(String productUrl) {
            return ADSIntegrationUtil.checkServerIsAlive(productUrl) == 1;
        }

        /** POSTs the parameters as a form to <product URL>/RestAPI/<operation>; answers the body of a 2xx answer. */
        public String getRESTAPIresponse(Long productId, String operation, Properties parameters) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(ADSIntegrationUtil.url(ADSIntegrationUtil.product("PRODUCT_ID", productId)) + "/RestAPI/" + operation).openConnection();
                StringBuilder form = new StringBuilder();
                parameters.forEach((k, v) -> form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(k.toString(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(v.toString(), StandardCharsets.UTF_8)));
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setConnectTimeout(10000);
                c.setReadTimeout(60000);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (c.getResponseCode() / 100 != 2) {
                    throw new IOException(operation + " answered HTTP " + c.getResponseCode());
                }
                return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException | java.sql.SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    };
}
