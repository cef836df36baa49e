// Stand-in for com.adventnet.passtrix.ProxyServerUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ProxyServerUtil {

    // This stand-in keeps no outbound proxy settings, so the connection is direct.
    public static HttpsURLConnection getHTTPSURLConnection(URL url) throws IOException {
        return (HttpsURLConnection) url.openConnection();
    }
}
