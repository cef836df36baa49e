// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

public class SortColumn {
    final Column column;
    final boolean ascending;
    final Boolean nullsFirst;

    public SortColumn(Column column, boolean ascending) {
        this(column, ascending, true, null);
    }

    public SortColumn(String table, String column, boolean ascending) {
        this(Column.getColumn(table, column), ascending);
    }

    /** Text sorts in the database's collation whatever caseSensitive says (a DISTINCT query may only sort by its own columns); nullsFirst null keeps the default. */
    public SortColumn(Column column, boolean ascending, boolean caseSensitive, Boolean nullsFirst) {
        this.column = column;
        this.ascending = ascending;
        this.nullsFirst = nullsFirst;
    }
}
