// Stand-in for com.adventnet.passtrix.ROPersistenceHandler, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

public class ROPersistenceHandler {

    public static boolean isCertificateType(long resourceId) {
        // Every call throws UnsupportedOperationException in this stub instead of returning a
        // boolean, so any code path that reaches this check fails here.
        throw new UnsupportedOperationException("ROPersistenceHandler.isCertificateType");
    }
}
