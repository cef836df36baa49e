// Stand-in for com.adventnet.passtrix.agent.AgentUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

public class AgentUtil {
    // Agent OS types (Ptrx_AgentInfo.OSTYPE) the agent list filters on: [0] Windows, [1] Windows domain, [2] Linux.
    public static final String[] agentSupportedSyncTypes = {"Windows", "WindowsDomain", "Linux"};
    private static final AgentUtil INSTANCE = new AgentUtil();

    public static AgentUtil getInstance() {
        return INSTANCE;
    }

    /** The AGENT_ID of the Ptrx_AgentInfo row with that name and address, null if none. */
    public String getAgentId(String ipAddress, String agentName) {
        Criteria c = new Criteria(Column.getColumn("Ptrx_AgentInfo", "AGENT_NAME"), agentName, 0).and(new Criteria(Column.getColumn("Ptrx_AgentInfo", "IPADDRESS"), ipAddress, 0));
        try {
            Object id = PersistenceHandler.getObjects("Ptrx_AgentInfo", c).getFirstValue("Ptrx_AgentInfo", "AGENT_ID");
            return id == null ? null : id.toString();
        } catch (DataAccessException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
