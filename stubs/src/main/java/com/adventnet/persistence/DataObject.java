// Stand-in for the host server's persistence API (com.adventnet.persistence), not served by any registry: data objects stored in PostgreSQL over JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Rows grouped by table (one Row per primary key), with the changes made to them (addRow, updateRow, deleteRow)
 * until Persistence.update/add writes them. A query's result also remembers which rows came back together.
 */
public class DataObject {
    final Map<String, List<Row>> tables = new LinkedHashMap<>();
    final List<Row> deleted = new ArrayList<>();
    final List<Row[]> links = new ArrayList<>();

    private List<Row> rows(String table) {
        return tables.getOrDefault(table.toUpperCase(Locale.ROOT), List.of());
    }

    public boolean isEmpty() {
        return tables.values().stream().allMatch(List::isEmpty);
    }

    public boolean containsTable(String table) {
        return !rows(table).isEmpty();
    }

    /** The number of the table's rows, -1 if it has none. */
    public int size(String table) {
        int n = rows(table).size();
        return n == 0 ? -1 : n;
    }

    public Iterator<Row> getRows(String table) {
        return new ArrayList<>(rows(table)).iterator();
    }

    public Iterator<Row> getRows(String table, Criteria criteria) {
        return getRowsAsStream(table).filter(r -> criteria == null || criteria.matches(r)).iterator();
    }

    public Stream<Row> getRowsAsStream(String table) {
        return new ArrayList<>(rows(table)).stream();
    }

    /** The table's first row, null if none. */
    public Row getFirstRow(String table) {
        List<Row> l = rows(table);
        return l.isEmpty() ? null : l.get(0);
    }

    public Row getRow(String table) {
        return getFirstRow(table);
    }

    /** The first of the table's rows the criteria matches, null if none. */
    public Row getRow(String table, Criteria criteria) {
        Iterator<Row> it = getRows(table, criteria);
        return it.hasNext() ? it.next() : null;
    }

    /** The table's row that came back in the same result line as the given row, null if none. */
    public Row getRow(String table, Row related) {
        for (Row[] line : links) {
            if (java.util.Arrays.stream(line).anyMatch(r -> r == related)) {
                for (Row r : line) {
                    if (r.table.equalsIgnoreCase(table)) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    public Object getFirstValue(String table, String column) {
        Row r = getFirstRow(table);
        return r == null ? null : r.get(column);
    }

    /** Adds a row to insert; its unset database-generated columns get a UniqueValueHolder that the insert fills in. */
    public void addRow(Row row) throws DataAccessException {
        try {
            for (String col : RelationalAPI.getInstance().getGeneratedColumns(row.originalTable)) {
                if (row.get(col) == null) {
                    row.set(col, new UniqueValueHolder(row.originalTable, col));
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        row.operation = Row.INSERT;
        add(row);
    }

    void add(Row row) {
        tables.computeIfAbsent(row.table.toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(row);
    }

    /** Marks a row as changed (a row not in this object yet is taken in). */
    public void updateRow(Row row) {
        if (rows(row.table).stream().noneMatch(r -> r == row)) {
            add(row);
        }
        if (row.operation != Row.INSERT) {
            row.operation = Row.UPDATE;
        }
    }

    public void deleteRow(Row row) {
        List<Row> l = tables.get(row.table.toUpperCase(Locale.ROOT));
        if (l != null) {
            l.removeIf(r -> r == row);
        }
        if (row.stored != null || row.operation == Row.UPDATE) {
            row.operation = Row.DELETE;
            deleted.add(row);
        }
    }

    /** Deletes the table's rows the criteria matches (all of them for null). */
    public void deleteRows(String table, Criteria criteria) {
        getRows(table, criteria).forEachRemaining(this::deleteRow);
    }

    public DataObject dataClone() {
        DataObject d = new DataObject();
        Map<Row, Row> copies = new java.util.IdentityHashMap<>();
        tables.forEach((t, l) -> d.tables.put(t, l.stream().map(r -> copies.computeIfAbsent(r, Row::copy)).collect(Collectors.toList())));
        deleted.forEach(r -> d.deleted.add(r.copy()));
        links.forEach(line -> d.links.add(java.util.Arrays.stream(line).map(r -> copies.getOrDefault(r, r)).toArray(Row[]::new)));
        return d;
    }

    @Override
    public String toString() {
        return tables.toString();
    }
}
