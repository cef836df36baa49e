// Stand-in for com.adventnet.passtrix.appgateway.postprocessor.AGFallbackCommonService, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.appgateway.postprocessor;

public class AGFallbackCommonService {
    public void setOrgIdInThreadLocal(String orgId) {
        com.adventnet.passtrix.PMPThreadLocal.setOrganization(orgId);
    }
}
