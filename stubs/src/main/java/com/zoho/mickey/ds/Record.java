// Stand-in for the host server's record API (com.zoho.mickey.ds), not served by any registry: query results over JDBC on PostgreSQL.
package com.zoho.mickey.ds;

import java.sql.Timestamp;
import java.util.List;

/** One result line: values by label (the column's alias, else its name; any letter case) or by 1-based index. */
public class Record {
    private final List<String> labels;
    private final Object[] values;

    Record(List<String> labels, Object[] values) {
        this.labels = labels;
        this.values = values;
    }

    public Object get(int index) {
        return values[index - 1];
    }

    public Object get(String label) {
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).equalsIgnoreCase(label)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("No column " + label + " in " + labels);
    }

    private static Long toLong(Object v) {
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    public Long getLong(int index) {
        return toLong(get(index));
    }

    public Long getLong(String label) {
        return toLong(get(label));
    }

    public String getString(String label) {
        Object v = get(label);
        return v == null ? null : v.toString();
    }

    public Timestamp getTimestamp(String label) {
        Object v = get(label);
        return v == null || v instanceof Timestamp ? (Timestamp) v : new Timestamp(((java.util.Date) v).getTime());
    }
}
