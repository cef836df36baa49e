// The HTTPS replacements' key: one self-signed certificate for 127.0.0.1 and localhost a run, made by the JDK's keytool; trust() imports it
// into the product's trust store as an administrator would (com.adventnet.mfw.TrustStore: give the server and the replacements the same PAM360_HOME).
package servers;

import com.adventnet.mfw.TrustStore;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Tls {
    private static SSLContext context;
    private static Certificate certificate;

    /** A server-side TLS context with that key. */
    public static synchronized SSLContext context() throws Exception {
        if (context == null) {
            KeyStore store = selfSigned();
            certificate = store.getCertificate("outside");
            context = context(store);
        }
        return context;
    }

    /** A new key with a self-signed certificate for 127.0.0.1 and localhost (alias "outside", password "changeit"), made by the JDK's keytool. */
    static KeyStore selfSigned() throws Exception {
        File file = File.createTempFile("outside-servers", ".p12");
        file.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.getPath(), "-storetype", "PKCS12",
                "-storepass", "changeit", "-alias", "outside", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
                .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance(file, "changeit".toCharArray());
        file.delete();
        return store;
    }

    /** A server-side TLS context with the store's key. */
    static SSLContext context(KeyStore store) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        return tls;
    }

    /** Imports the certificate into the product's trust store under the alias. */
    public static void trust(String alias) throws Exception {
        context();
        TrustStore.add(alias, certificate);
    }
}
