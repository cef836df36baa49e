// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

import java.util.List;

/** The rows of an executed query (read in full when it ran), walked with next(); columns by 1-based index or by label. */
public class DataSet implements AutoCloseable {
    private final List<String> labels;
    private final List<Object[]> rows;
    private int current = -1;

    public DataSet(List<String> labels, List<Object[]> rows) {
        this.labels = labels;
        this.rows = rows;
    }

    public boolean next() {
        return ++current < rows.size();
    }


    public Object getValue(String label) {
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).equalsIgnoreCase(label)) {
                return rows.get(current)[i];
            }
        }
        throw new IllegalArgumentException("No column " + label + " in " + labels);
    }

    public String getAsString(String label) {
        Object v = getValue(label);
        return v == null ? null : v.toString();
    }

    public Long getAsLong(String label) {
        Object v = getValue(label);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    /** All rows (values in label order), for callers that want them at once. */
    public List<Object[]> getRows() {
        return rows;
    }

    public List<String> getLabels() {
        return labels;
    }

    public void close() {
        current = rows.size();
    }
}
