// Stand-in for com.adventnet.passtrix.fw.query.SelectQueryUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.fw.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.SQLException;

public class SelectQueryUtil implements AutoCloseable {
    public DataSet execute(SelectQuery query) throws SQLException {
        return RelationalAPI.getInstance().executeQuery(query);
    }

    @Override
    public void close() {
        // The result is read in full by execute, so no connection stays open.
    }
}
