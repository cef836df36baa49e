// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void addSortColumns(List<SortColumn> sortColumns);

    void setRange(Range range);

    void setGroupByClause(GroupByClause groupBy);

    void setDistinct(boolean distinct);

    /** A copy that can be changed without changing this query. */
    Object clone();
}
