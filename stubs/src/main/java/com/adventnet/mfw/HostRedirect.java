// Part of the host stand-in's start (Starter): points the outside host names the code fixes at this machine. Setting PAM360_HOST_MAP,
// "host=127.0.0.1:port,...": an https URL to a named host goes to that address instead (whose certificate the trust store holds).
package com.adventnet.mfw;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class HostRedirect extends URLStreamHandler {
    private static boolean installed;
    private final URL base;

    private HostRedirect(URL base) {
        this.base = base;
    }

    /** base, made before the factory is set, keeps the JDK's own https handler, which every connection goes through. */
    static synchronized void install() throws IOException {
        if (!installed) {
            URL base = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new HostRedirect(base) : null);
            installed = true;
        }
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        return openConnection(u, null);
    }

    @Override
    protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
        String to = null;
        for (String entry : Starter.setting("PAM360_HOST_MAP", "").split(",")) {
            if (entry.startsWith(u.getHost() + "=")) {
                to = entry.substring(entry.indexOf('=') + 1);
            }
        }
        URL target = new URL(base, to == null ? u.toString() : "https://" + to + u.getFile());
        return proxy == null ? target.openConnection() : target.openConnection(proxy);
    }

    @Override
    protected int getDefaultPort() {
        return 443;
    }
}
