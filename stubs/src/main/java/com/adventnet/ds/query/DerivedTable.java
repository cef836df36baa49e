// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

public class DerivedTable extends Table {
    final SelectQuery subQuery;

    public DerivedTable(String alias, SelectQuery subQuery) {
        super(alias, alias);
        this.subQuery = subQuery;
    }
}
