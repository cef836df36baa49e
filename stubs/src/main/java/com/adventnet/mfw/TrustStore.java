// Stand-in for the host server's trust store (not served by any registry): a PKCS12 file of the certificates an administrator imported
// (setting PAM360_TRUSTSTORE, default <server home>/conf/truststore.p12, password PAM360_TRUSTSTORE_PASSWORD), trusted by the server's
// outgoing HTTPS connections besides the JDK's certificates.
package com.adventnet.mfw;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustStore {
    private TrustStore() {
    }

    public static File file() {
        return new File(Starter.setting("PAM360_TRUSTSTORE", new File(Starter.setting("server.home", Starter.setting("PAM360_HOME", "pam360-home")), "conf/truststore.p12").getPath()));
    }

    private static char[] password() {
        return Starter.setting("PAM360_TRUSTSTORE_PASSWORD", "changeit").toCharArray();
    }

    private static KeyStore load() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        if (!file().exists()) {
            store.load(null, null);
            return store;
        }
        try (InputStream in = new FileInputStream(file())) {
            store.load(in, password());
        }
        return store;
    }

    /** Imports the certificate under the alias. */
    public static synchronized void add(String alias, Certificate certificate) throws Exception {
        KeyStore store = load();
        store.setCertificateEntry(alias, certificate);
        file().getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file())) {
            store.store(out, password());
        }
    }

    /** Sockets trusting the JDK's certificates and the store's, read at each handshake, so a certificate imported while the server runs counts at once. */
    static SSLSocketFactory socketFactory() throws GeneralSecurityException {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                current().checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                current().checkServerTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return ssl.getSocketFactory();
    }

    private static synchronized X509TrustManager current() throws CertificateException {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType()), own = load();
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts"))) {
                trusted.load(in, null);
            }
            for (String alias : Collections.list(own.aliases())) {
                trusted.setCertificateEntry("pam360-" + alias, own.getCertificate(alias));
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            return (X509TrustManager) tmf.getTrustManagers()[0];
        } catch (Exception e) {
            throw new CertificateException(e);
        }
    }
}
