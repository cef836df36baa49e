// Stand-in for com.adventnet.authentication.util.AuthUtil, the host server's login helper, not served by any registry: only the members this module calls.
package com.adventnet.authentication.util;

import com.adventnet.authentication.Credential;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AuthUtil {

    private static final ThreadLocal<Credential> CREDENTIAL = new ThreadLocal<>();

    /** The credential of the user this thread works for (set by the login filter or setUserCredential), or null. */
    public static Credential getUserCredential() {
        return CREDENTIAL.get();
    }

    public static void setUserCredential(Credential credential) {
        CREDENTIAL.set(credential);
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostName();
        }
    }
}
