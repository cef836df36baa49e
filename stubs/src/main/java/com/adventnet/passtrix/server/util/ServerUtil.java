// Stand-in for com.adventnet.passtrix.server.util.ServerUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.server.util;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;

public class ServerUtil {
    /** The id of the server of that name (Ptrx_ServerInfo, where each start records its server), null if none. */
    public static Long getServerId(String serverName) throws DataAccessException {
        return (Long) PersistenceHandler.getObjects("Ptrx_ServerInfo", "SERVERNAME", serverName).getFirstValue("Ptrx_ServerInfo", "SERVERID");
    }
}
