// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

/** Start is the 0-based offset of the first row, count the number of rows (0 or less: no limit). */
public class Range {
    final int start, count;

    public Range(int start, int count) {
        this.start = start;
        this.count = count;
    }
}
