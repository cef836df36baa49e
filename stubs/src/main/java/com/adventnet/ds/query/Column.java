// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

/** A table column, or (when fn/op is set, or in the subclasses) an expression. */
public class Column {
    String table, name, alias, dataType;
    int type;
    String fn;
    Operation.operationType op;
    Object[] args;

    public Column(String table, String name) {
        this.table = table;
        this.name = name;
    }

    public Column(String table, String name, String alias) {
        this(table, name);
        this.alias = alias;
    }

    public static Column getColumn(String table, String name) {
        return new Column(table, name);
    }

    public static Column getColumn(String table, String name, String alias) {
        return new Column(table, name, alias);
    }

    /** Named functions: see SQL.FUNCTIONS; any other name is called as NAME(args). Arguments that are not columns are values. */
    public static Column createFunction(String fn, Object[] args) {
        Column c = new Column(null, null);
        c.fn = fn.toUpperCase();
        c.args = args == null ? new Object[0] : args;
        return c;
    }

    public static Column createOperation(Operation.operationType op, Object left, Object right) {
        Column c = new Column(null, null);
        c.op = op;
        c.args = new Object[]{left, right};
        return c;
    }

    boolean isPlain() {
        return name != null && fn == null && op == null;
    }

    public String getTableAlias() {
        return table;
    }

    public String getColumnName() {
        return name;
    }

    public void setColumnAlias(String alias) {
        this.alias = alias;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** java.sql.Types of the column's values. */
    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return SQL.expr(this);
    }
}
