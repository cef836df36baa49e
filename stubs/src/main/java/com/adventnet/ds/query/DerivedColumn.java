// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

/** A sub-select used as a value: (SELECT ...), e.g. the right side of an IN / NOT IN criteria. */
public class DerivedColumn extends Column {
    final SelectQuery subQuery;

    public DerivedColumn(String alias, SelectQuery subQuery) {
        super(null, null, alias);
        this.subQuery = subQuery;
    }
}
