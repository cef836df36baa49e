// Stand-in for com.adventnet.passtrix.pamai.PMPPAMAIConnector, a class of the host server that no registry serves: the hook through which
// the host reaches the AI module (not part of this module, so nothing here assigns it).
package com.adventnet.passtrix.pamai;

public class PMPPAMAIConnector {
    public interface PMPPAMAIAccess {
        boolean isAIEnabledFeature(String featureName);
    }

    public static PMPPAMAIAccess pmpPamAIAccess;
}
