// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

public class Table {
    final String name, alias;

    public Table(String name) {
        this(name, name);
    }

    public Table(String name, String alias) {
        this.name = name;
        this.alias = alias == null ? name : alias;
    }

    public static Table getTable(String name) {
        return new Table(name);
    }

    public String getTableName() {
        return name;
    }

    public String getTableAlias() {
        return alias;
    }
}
