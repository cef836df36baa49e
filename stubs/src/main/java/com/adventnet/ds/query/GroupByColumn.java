// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

public class GroupByColumn {
    final Column column;

    /** Groups by the column itself whatever caseSensitive says, so that the same column may be selected. */
    public GroupByColumn(Column column, boolean caseSensitive) {
        this.column = column;
    }
}
