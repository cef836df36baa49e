// Stand-in for com.adventnet.passtrix.AgentPasswordResetHandler, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;

public class AgentPasswordResetHandler {

    /** The resource the agent is registered for (Ptrx_AgentAuthTokenMapping.RESOURCEID), null if none. */
    public static Long getResourceIDFromAgentName(String agentId) {
        try {
            Object id = agentId == null ? null : PersistenceHandler.getObjects("Ptrx_AgentAuthTokenMapping", "AGENT_ID", Long.valueOf(agentId)).getFirstValue("Ptrx_AgentAuthTokenMapping", "RESOURCEID");
            return id == null ? null : ((Number) id).longValue();
        } catch (DataAccessException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
