// Stand-in for com.adventnet.passtrix.integrations.ads.ADSFConnector, a class of the host server that no registry serves: the hook through which
// the host reaches its integrated-products framework (not part of this module, so nothing here assigns it).
package com.adventnet.passtrix.integrations.ads;

import java.util.Properties;

public class ADSFConnector {
    public interface MEOneAccess {
        boolean isProductIntegrated(String productName);
        String getProductURL(String productName);
        boolean testConnection(String productUrl);
        String getRESTAPIresponse(Long productId, String operation, Properties parameters);
    }

    public static MEOneAccess meoneAccess;
}
