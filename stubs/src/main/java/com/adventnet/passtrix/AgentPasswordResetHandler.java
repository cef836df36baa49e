// Stand-in for com.adventnet.passtrix.AgentPasswordResetHandler, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

public class AgentPasswordResetHandler {

    public static Long getResourceIDFromAgentName(String agentId) {
        throw new UnsupportedOperationException("AgentPasswordResetHandler.getResourceIDFromAgentName");
    }
}
