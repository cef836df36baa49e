// Stand-in for com.calvodex.appgateway.cli.admin.AgPersistence, the maker's application-gateway persistence helper: reads through the host's persistence.
package com.calvodex.appgateway.cli.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

public class AgPersistence {
    public static DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceHandler.getObjects(tableName, criteria);
    }
}
