// The HTTPS replacements' key: one self-signed certificate for 127.0.0.1 and localhost, made by the JDK's keytool on first use and kept in
// a PKCS12 file that also holds the JDK's trusted certificates, so a client JVM given it as javax.net.ssl.trustStore trusts both.
package servers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Tls {
    public static final String PASSWORD = "changeit";

    /** The key store: PAM360_OUTSIDE_TLS, default pam360-outside-servers.p12 in the temporary folder. */
    public static synchronized File file() throws Exception {
        String path = System.getProperty("PAM360_OUTSIDE_TLS", System.getenv().getOrDefault("PAM360_OUTSIDE_TLS",
                new File(System.getProperty("java.io.tmpdir"), "pam360-outside-servers.p12").getPath()));
        File file = new File(path);
        if (!file.exists()) {
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", path,
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "outside-servers", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost").inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed to make " + path);
            }
            KeyStore store = KeyStore.getInstance(file, PASSWORD.toCharArray());
            KeyStore jdk = KeyStore.getInstance(Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts").toFile(), PASSWORD.toCharArray());
            for (String alias : Collections.list(jdk.aliases())) {
                store.setCertificateEntry("jdk-" + alias, jdk.getCertificate(alias));
            }
            store.setCertificateEntry("outside-servers-trusted", store.getCertificate("outside-servers"));
            try (OutputStream out = new FileOutputStream(file)) {
                store.store(out, PASSWORD.toCharArray());
            }
        }
        return file;
    }

    /** A server-side TLS context with that key. */
    public static SSLContext context() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(file(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
