// Stand-in for com.adventnet.passtrix.client.util.SQLPasswordUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.util;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

public class SQLPasswordUtil {

    /** The database resource's port (Ptrx_ResourceSync.PORT); null when none is stored. */
    public static Long getPort(String resourceId) throws DataAccessException {
        Object port = PersistenceHandler.getObjects("Ptrx_ResourceSync", "RESOURCEID", Long.valueOf(resourceId)).getFirstValue("Ptrx_ResourceSync", "PORT");
        return port == null ? null : ((Number) port).longValue();
    }
}
