// Stand-in for com.adventnet.passtrix.agent.utils.AgentDBUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.agent.utils;

public class AgentDBUtil {
    public static boolean isResourceAgentAssociated(Long resourceId) {
        throw new UnsupportedOperationException("AgentDBUtil.isResourceAgentAssociated");
    }
}
