// Stand-in for com.adventnet.passtrix.agent.utils.AgentDBUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.agent.utils;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

public class AgentDBUtil {
    /** Whether an agent is installed for the resource (Ptrx_AgentAuthTokenMapping). */
    public static boolean isResourceAgentAssociated(Long resourceId) throws DataAccessException {
        return PersistenceHandler.getObjects("Ptrx_AgentAuthTokenMapping", "RESOURCEID", resourceId).containsTable("Ptrx_AgentAuthTokenMapping");
    }
}
