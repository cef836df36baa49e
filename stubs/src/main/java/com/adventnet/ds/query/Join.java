// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1, INNER_JOIN = 2;
    final Table base, ref;
    final String[] baseCols, refCols;
    final Criteria on;
    final int type;

    public Join(Table base, Table ref, String[] baseCols, String[] refCols, int type) {
        this.base = base;
        this.ref = ref;
        this.baseCols = baseCols;
        this.refCols = refCols;
        this.on = null;
        this.type = type;
    }

    public Join(String base, String ref, String[] baseCols, String[] refCols, int type) {
        this(new Table(base), new Table(ref), baseCols, refCols, type);
    }

    public Join(String base, String ref, String[] baseCols, String[] refCols, String baseAlias, String refAlias, int type) {
        this(new Table(base, baseAlias), new Table(ref, refAlias), baseCols, refCols, type);
    }

    public Join(Table base, Table ref, Criteria on, int type) {
        this.base = base;
        this.ref = ref;
        this.baseCols = this.refCols = null;
        this.on = on;
        this.type = type;
    }
}
