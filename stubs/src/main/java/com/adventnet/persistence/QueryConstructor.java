// Stand-in for the host server's persistence API (com.adventnet.persistence), not served by any registry: data objects stored in PostgreSQL over JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SQL;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

public class QueryConstructor {
    /** SELECT every column of the table WHERE criteria (all rows for null); other tables the criteria names are joined over their foreign key with it. */
    public static SelectQuery get(String table, Criteria criteria) {
        SelectQuery q = new SelectQueryImpl(Table.getTable(table));
        q.addSelectColumn(Column.getColumn(table, "*"));
        for (String other : criteria == null ? java.util.Set.<String>of() : SQL.tables(criteria)) {
            if (!other.equalsIgnoreCase(table)) {
                q.addJoin(RelationalAPI.getInstance().foreignKeyJoin(table, other));
            }
        }
        q.setCriteria(criteria);
        return q;
    }
}
