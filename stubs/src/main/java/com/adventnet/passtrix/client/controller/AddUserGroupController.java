// Stand-in for com.adventnet.passtrix.client.controller.AddUserGroupController, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.controller;

import com.adventnet.passtrix.MSPUtil;

public class AddUserGroupController {

    // SQL criteria keeping the ids of the named id column (MSPCRITERIA_PTRXAGENTID: agents) in the current org's id range.
    public static String getMSPCriteria(String criteriaName) {
        if (!"MSPCRITERIA_PTRXAGENTID".equals(criteriaName)) {
            throw new UnsupportedOperationException("AddUserGroupController.getMSPCriteria " + criteriaName);
        }
        Long[] range = MSPUtil.getIdRangeForOrg(Long.valueOf(MSPUtil.getOrgIdFromThreadLocal()));
        return "(Ptrx_AgentInfo.AGENT_ID BETWEEN " + range[0] + " AND " + range[1] + ")";
    }
}
