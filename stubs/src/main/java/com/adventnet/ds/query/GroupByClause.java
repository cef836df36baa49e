// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
    final List<GroupByColumn> columns;

    public GroupByClause(List<GroupByColumn> columns) {
        this.columns = new ArrayList<>(columns);
    }
}
