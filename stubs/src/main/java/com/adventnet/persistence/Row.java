// Stand-in for the host server's persistence API (com.adventnet.persistence), not served by any registry: data objects stored in PostgreSQL over JDBC.
package com.adventnet.persistence;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** One row of a table: column values by name (any letter case), plus what was last read from or written to the database. */
public class Row {
    public static final int NONE = 0, INSERT = 1, UPDATE = 2, DELETE = 3;
    final String table, originalTable;
    final Map<String, Object> values = new LinkedHashMap<>();
    Map<String, Object> stored;
    int operation = NONE;

    public Row(String table) {
        this(table, table);
    }

    Row(String table, String originalTable) {
        this.table = table;
        this.originalTable = originalTable;
    }

    private static String key(String column) {
        return column.toUpperCase(Locale.ROOT);
    }

    public Object get(String column) {
        return values.get(key(column));
    }

    public void set(String column, Object value) {
        values.put(key(column), value);
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof byte[] ? new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8) : v.toString();
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Number ? Long.valueOf(((Number) v).longValue()) : Long.valueOf(v.toString().trim());
    }

    public Integer getInt(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : Integer.valueOf(v.toString().trim());
    }

    public Boolean getBoolean(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Boolean ? (Boolean) v : v instanceof Number ? ((Number) v).intValue() != 0 : Boolean.valueOf(v.toString().trim());
    }

    public Timestamp getTimestamp(String column) {
        Object v = get(column);
        return v == null ? null : v instanceof Timestamp ? (Timestamp) v : v instanceof java.util.Date ? new Timestamp(((java.util.Date) v).getTime())
                : v instanceof Number ? new Timestamp(((Number) v).longValue()) : Timestamp.valueOf(v.toString());
    }

    /** The names of the columns the row holds, upper-case. */
    public List getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public String getOriginalTableName() {
        return originalTable;
    }

    /** The column's value as last read from or written to the database (null for a row not stored yet). */
    public Object getOriginalValue(String column) {
        return stored == null ? null : stored.get(key(column));
    }

    /** The change pending on the row: NONE, INSERT, UPDATE or DELETE. */
    public int getOperationIndex() {
        return operation;
    }

    /** Columns whose value differs from what was last stored. */
    List<String> changedColumns() {
        List<String> changed = new ArrayList<>();
        values.forEach((k, v) -> {
            Object s = stored == null ? null : stored.get(k);
            if (!(v instanceof byte[] && s instanceof byte[] ? Arrays.equals((byte[]) v, (byte[]) s) : java.util.Objects.equals(v, s))) {
                changed.add(k);
            }
        });
        return changed;
    }

    void markStored() {
        stored = new LinkedHashMap<>(values);
        operation = NONE;
    }

    Row copy() {
        Row r = new Row(table, originalTable);
        r.values.putAll(values);
        r.stored = stored == null ? null : new LinkedHashMap<>(stored);
        r.operation = operation;
        return r;
    }

    @Override
    public String toString() {
        return table + values;
    }
}
