// Stand-in for com.adventnet.passtrix.agent.entity.Agent, a class of the host server that no registry serves: the agent data holder the sensor calls get.
package com.adventnet.passtrix.agent.entity;

public class Agent {
    private Long agentId;
    private Long resourceId;

    public Agent(Long agentId, Long resourceId) {
        this.agentId = agentId;
        this.resourceId = resourceId;
    }

    public Long getAgentId() { return agentId; }
    public void setAgentId(Long agentId) { this.agentId = agentId; }
    public Long getResourceId() { return resourceId; }
    public void setResourceId(Long resourceId) { this.resourceId = resourceId; }
}
