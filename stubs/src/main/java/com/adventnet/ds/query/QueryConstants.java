// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

public class QueryConstants {
    public static final int EQUAL = 0, NOT_EQUAL = 1, LIKE = 2, NOT_LIKE = 3, GREATER_EQUAL = 4, GREATER_THAN = 5,
            LESS_EQUAL = 6, LESS_THAN = 7, IN = 8, NOT_IN = 9, CONTAINS = 10, NOT_CONTAINS = 11, STARTS_WITH = 12,
            ENDS_WITH = 13, BETWEEN = 14;
}
