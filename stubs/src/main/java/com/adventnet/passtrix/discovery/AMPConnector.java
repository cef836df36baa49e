// Stand-in for com.adventnet.passtrix.discovery.AMPConnector, a class of the host server that no registry serves: the hook through which
// the host reaches the AMP module (not part of this module, so nothing here assigns it).
package com.adventnet.passtrix.discovery;

public class AMPConnector {
    public interface AMPAccess {
        String getAmpSnmpTrapOID(String operationType);
    }

    public static AMPAccess ampAccess;
}
