// Stand-in for com.adventnet.passtrix.agent.AgentUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.agent;

public class AgentUtil {
    // Agent OS types (Ptrx_AgentInfo.OSTYPE) the agent list filters on: [0] Windows, [1] Windows domain, [2] Linux.
    public static final String[] agentSupportedSyncTypes = {"Windows", "WindowsDomain", "Linux"};
    private static final AgentUtil INSTANCE = new AgentUtil();

    public static AgentUtil getInstance() {
        return INSTANCE;
    }

    public String getAgentId(String ipAddress, String agentName) {
        throw new UnsupportedOperationException("AgentUtil.getAgentId");
    }
}
