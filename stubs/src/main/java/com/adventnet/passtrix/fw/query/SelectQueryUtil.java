// Stand-in for com.adventnet.passtrix.fw.query.SelectQueryUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.fw.query;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

public class SelectQueryUtil implements AutoCloseable {
    public DataSet execute(SelectQuery query) {
        throw new UnsupportedOperationException("SelectQueryUtil.execute");
    }

    @Override
    public void close() {
        // Holds no connection until execute is written.
    }
}
