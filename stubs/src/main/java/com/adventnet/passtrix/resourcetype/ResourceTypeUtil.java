// Stand-in for com.adventnet.passtrix.resourcetype.ResourceTypeUtil, the host server's resource-type helper (no registry serves it) that the module
// extends in com.calvodex.pam360.PAMResourceTypeUtil and the host calls through PAMConnector.resourceTypes.
package com.adventnet.passtrix.resourcetype;

import java.util.List;
import org.json.JSONObject;

public class ResourceTypeUtil {
    protected ResourceTypeUtil() {
    }

    public List<String> getPMPDefaultReourceTypes() {
        throw new UnsupportedOperationException("ResourceTypeUtil.getPMPDefaultReourceTypes");
    }

    public static JSONObject getCategorisedResourceTypesAsJSON(boolean flag, String filter) {
        throw new UnsupportedOperationException("ResourceTypeUtil.getCategorisedResourceTypesAsJSON");
    }
}
