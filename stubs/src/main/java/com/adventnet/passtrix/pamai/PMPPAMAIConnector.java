// Stand-in for com.adventnet.passtrix.pamai.PMPPAMAIConnector, a class of the host server that no registry serves: the hook through which
// the host reaches the AI module (the host's start installs the AI module stand-in, com.calvodex.pamai.connector.PAMCommonAccessUtil).
package com.adventnet.passtrix.pamai;

public class PMPPAMAIConnector {
    public interface PMPPAMAIAccess {
        boolean isAIEnabledFeature(String featureName);
    }

    public static PMPPAMAIAccess pmpPamAIAccess;
}
