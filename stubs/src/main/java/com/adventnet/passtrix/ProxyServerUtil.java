// Stand-in for com.adventnet.passtrix.ProxyServerUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.mfw.Starter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class ProxyServerUtil {

    /** The product's trust store: a PKCS12 file (setting PAM360_TRUSTSTORE, default <server home>/conf/truststore.p12) of certificates trusted besides the JDK's. */
    public static File trustStore() {
        return new File(Starter.setting("PAM360_TRUSTSTORE", new File(Starter.setting("server.home", Starter.setting("PAM360_HOME", "pam360-home")), "conf/truststore.p12").getPath()));
    }

    public static char[] trustStorePassword() {
        return Starter.setting("PAM360_TRUSTSTORE_PASSWORD", "changeit").toCharArray();
    }

    // This stand-in keeps no outbound proxy settings, so the connection is direct; it trusts the JDK's certificates and the product's trust store.
    public static HttpsURLConnection getHTTPSURLConnection(URL url) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"))) {
                trusted.load(in, null);
            }
            if (trustStore().exists()) {
                KeyStore own = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(trustStore())) {
                    own.load(in, trustStorePassword());
                }
                for (String alias : Collections.list(own.aliases())) {
                    trusted.setCertificateEntry("pam360-" + alias, own.getCertificate(alias));
                }
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            connection.setSSLSocketFactory(ssl.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        return connection;
    }
}
