// Stand-in for com.adventnet.passtrix.resourcetype.ResourceTypeUtil, the host server's resource-type helper (no registry serves it) that the module
// extends in com.calvodex.pam360.PAMResourceTypeUtil and the host calls through PAMConnector.resourceTypes.
package com.adventnet.passtrix.resourcetype;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

import java.util.List;
import org.json.JSONObject;

public class ResourceTypeUtil {
    protected ResourceTypeUtil() {
    }

    public List<String> getPMPDefaultReourceTypes() {
        throw new UnsupportedOperationException("ResourceTypeUtil.getPMPDefaultReourceTypes");
    }

    /** Every resource type (Ptrx_ResourceSystem), its name -> OSID; the host tables here keep no categories. */
    public static JSONObject getCategorisedResourceTypesAsJSON(boolean flag, String filter) throws DataAccessException {
        JSONObject types = new JSONObject();
        PersistenceHandler.getTable("Ptrx_ResourceSystem").getRowsAsStream("Ptrx_ResourceSystem").forEach(r -> types.put(r.getString("OPERATINGSYSTEM"), r.get("OSID")));
        return types;
    }
}
