// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

public class Operation {
    public enum operationType {
        SUBTRACT("-"), MULTIPLY("*");
        final String sql;

        operationType(String sql) {
            this.sql = sql;
        }
    }
}
