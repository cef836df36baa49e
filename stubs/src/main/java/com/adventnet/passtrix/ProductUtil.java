// Stand-in for com.adventnet.passtrix.ProductUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

public class ProductUtil {

    public static String getProductName() {
        return "PAM360";
    }

    // The product's web application directory under <server.dir>/webapps.
    public static String getHomeDirectory() {
        return "PAM360";
    }
}
