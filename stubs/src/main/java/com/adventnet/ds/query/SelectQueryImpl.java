// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery, Cloneable {
    final Table table;
    List<Column> columns = new ArrayList<>();
    List<Join> joins = new ArrayList<>();
    List<SortColumn> sorts = new ArrayList<>();
    Criteria criteria;
    Range range;
    GroupByClause groupBy;
    boolean distinct;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sorts.add(sortColumn);
    }

    public void addSortColumns(List<SortColumn> sortColumns) {
        sorts.addAll(sortColumns);
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void setGroupByClause(GroupByClause groupBy) {
        this.groupBy = groupBy;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public SelectQueryImpl clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.columns = new ArrayList<>(columns);
            q.joins = new ArrayList<>(joins);
            q.sorts = new ArrayList<>(sorts);
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return SQL.select(this, null);
    }
}
