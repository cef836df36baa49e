// Stand-in for com.adventnet.passtrix.agent.utils.AgentDBUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.agent.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.SQLException;
import java.util.List;

public class AgentDBUtil {
    /** Whether an agent not disassociated is installed on the resource (Ptrx_AgentAuthTokenMapping, Ptrx_AgentInfo). */
    public static boolean isResourceAgentAssociated(Long resourceId) throws SQLException {
        return RelationalAPI.getInstance().executeQuery("SELECT 1 FROM Ptrx_AgentAuthTokenMapping m JOIN Ptrx_AgentInfo a ON a.AGENT_ID = m.AGENT_ID"
                + " WHERE m.RESOURCEID = ? AND a.IS_DISASSOCIATED IS NOT TRUE", List.of(resourceId)).next();
    }
}
