// Stand-in for the host server's record API (com.zoho.mickey.ds), not served by any registry: query results over JDBC on PostgreSQL.
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;

import java.sql.SQLException;
import java.util.stream.Stream;

/** The result lines of a select query (read when query() runs). */
public class Records {
    private final DataSet data;

    private Records(DataSet data) {
        this.data = data;
    }

    public static Records query(Query query) throws DataAccessException {
        try {
            return new Records(RelationalAPI.getInstance().executeQuery((SelectQuery) query));
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public Stream<Record> stream() {
        return data.getRows().stream().map(values -> new Record(data.getLabels(), values));
    }
}
