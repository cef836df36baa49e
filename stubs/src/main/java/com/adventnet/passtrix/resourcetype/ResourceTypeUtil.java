// Stand-in for com.adventnet.passtrix.resourcetype.ResourceTypeUtil, the host server's resource-type helper (no registry serves it) that the module
// extends in com.calvodex.pam360.PAMResourceTypeUtil and the host calls through PAMConnector.resourceTypes.
package com.adventnet.passtrix.resourcetype;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

import java.util.List;
import org.json.JSONObject;

public class ResourceTypeUtil {
    protected ResourceTypeUtil() {
    }

    /** The host's own resource types: the names in Ptrx_ResourceSystem of its fresh install (ISDEFAULT), not those a resource's import added. */
    public List<String> getPMPDefaultReourceTypes() {
        try {
            return PersistenceHandler.getObjects("Ptrx_ResourceSystem", new Criteria(Column.getColumn("Ptrx_ResourceSystem", "ISDEFAULT"), true, 0)).getRowsAsStream("Ptrx_ResourceSystem").map(r -> r.getString("OPERATINGSYSTEM")).toList();
        } catch (DataAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every resource type (Ptrx_ResourceSystem), its name -> OSID; the host tables here keep no categories. */
    public static JSONObject getCategorisedResourceTypesAsJSON(boolean flag, String filter) throws DataAccessException {
        JSONObject types = new JSONObject();
        PersistenceHandler.getTable("Ptrx_ResourceSystem").getRowsAsStream("Ptrx_ResourceSystem").forEach(r -> types.put(r.getString("OPERATINGSYSTEM"), r.get("OSID")));
        return types;
    }
}
