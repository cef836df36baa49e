// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** UPDATE table SET ... WHERE criteria; with joins, the rows are those the joined select finds. */
public class UpdateQueryImpl implements UpdateQuery {
    final String table;
    final Map<String, Object> values = new LinkedHashMap<>();
    final List<Join> joins = new ArrayList<>();
    Criteria criteria;

    public UpdateQueryImpl(String table) {
        this.table = table;
    }

    public void setUpdateColumn(String column, Object value) {
        values.put(column, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }
}
