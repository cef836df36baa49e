// Stand-in for the host server's persistence API (com.adventnet.persistence), not served by any registry: data objects stored in PostgreSQL over JDBC.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.SQL;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Reads DataObjects with select queries and writes their changes as INSERT / UPDATE / DELETE (one transaction per call). */
public class Persistence {
    private final RelationalAPI api = RelationalAPI.getInstance();

    /** Runs the query and groups each result line's columns by table: one Row per table and primary key (or per distinct values where the key is not selected). */
    public DataObject get(SelectQuery query) throws DataAccessException {
        try {
            List<Column> items = SQL.selectItems(query);
            Map<String, Table> tables = SQL.tables(query);
            String base = tables.keySet().iterator().next();
            Map<String, List<Integer>> byTable = new LinkedHashMap<>();
            for (int i = 0; i < items.size(); i++) {
                Column c = items.get(i);
                if (c.getColumnName() != null) {
                    byTable.computeIfAbsent(c.getTableAlias() == null ? base : c.getTableAlias().toUpperCase(Locale.ROOT), k -> new ArrayList<>()).add(i);
                }
            }
            List<Object> params = new ArrayList<>();
            DataSet ds = api.executeQuery(SQL.select(query, params), params);
            DataObject dobj = new DataObject();
            Map<String, Map<List<Object>, Row>> seen = new LinkedHashMap<>();
            for (Object[] line : ds.getRows()) {
                List<Row> linked = new ArrayList<>();
                for (Map.Entry<String, List<Integer>> e : byTable.entrySet()) {
                    Table t = tables.get(e.getKey());
                    String alias = t == null ? e.getKey() : t.getTableAlias(), name = t == null || t instanceof DerivedTable ? alias : t.getTableName();
                    Row row = new Row(alias, name);
                    java.util.Set<String> blobs = t instanceof DerivedTable ? java.util.Set.of() : api.getBlobColumns(name);
                    for (int i : e.getValue()) {
                        String col = items.get(i).getColumnName();
                        row.set(col, line[i] instanceof byte[] ? new java.io.ByteArrayInputStream((byte[]) line[i]) // BYTEA (BLOB written as byte[]) too reads back as an InputStream
                                : line[i] instanceof String && blobs.contains(col.toUpperCase(Locale.ROOT)) ? new java.io.ByteArrayInputStream(((String) line[i]).getBytes(java.nio.charset.StandardCharsets.UTF_8)) : line[i]);
                    }
                    if (row.values.values().stream().allMatch(v -> v == null)) {
                        continue;
                    }
                    List<String> pk = t instanceof DerivedTable ? List.of() : api.getPrimaryKeys(name);
                    List<Object> key = new ArrayList<>(pk.isEmpty() || !row.values.keySet().containsAll(pk) ? row.values.values() : pk.stream().map(row::get).toList());
                    Row known = seen.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).putIfAbsent(key, row);
                    if (known == null) {
                        row.markStored();
                        dobj.add(row);
                    }
                    linked.add(known == null ? row : known);
                }
                dobj.links.add(linked.toArray(new Row[0]));
            }
            return dobj;
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    /** All columns of the table's rows the criteria matches (all rows for null). */
    public DataObject get(String table, Criteria criteria) throws DataAccessException {
        return get(QueryConstructor.get(table, criteria));
    }

    /** Inserts the object's added rows (and writes its other changes); generated keys are set on the rows. */
    public DataObject add(DataObject dobj) throws DataAccessException {
        return update(dobj);
    }

    /** Writes the object's pending changes: deletes, then inserts and updates in row order. Returns the object, with generated keys set. */
    public DataObject update(DataObject dobj) throws DataAccessException {
        try (Connection c = api.getConnection()) {
            c.setAutoCommit(false);
            try {
                for (Row r : dobj.deleted) {
                    List<Object> p = new ArrayList<>();
                    String where = where(r, p);
                    api.executeUpdate(c, "DELETE FROM " + r.originalTable + where, p);
                }
                for (List<Row> rows : dobj.tables.values()) {
                    for (Row r : rows) {
                        if (r.operation == Row.INSERT) {
                            insert(c, r);
                        } else if (r.operation == Row.UPDATE) {
                            List<String> changed = r.changedColumns();
                            if (!changed.isEmpty()) {
                                List<Object> p = new ArrayList<>();
                                StringBuilder sql = new StringBuilder("UPDATE ").append(r.originalTable).append(" SET ");
                                for (String col : changed) {
                                    sql.append(p.isEmpty() ? "" : ", ").append(col).append(" = ?");
                                    p.add(r.values.get(col));
                                }
                                sql.append(where(r, p));
                                api.executeUpdate(c, sql.toString(), p);
                            }
                        }
                    }
                }
                c.commit();
            } catch (SQLException | RuntimeException e) {
                c.rollback();
                throw e;
            }
            dobj.deleted.clear();
            dobj.tables.values().forEach(l -> l.forEach(Row::markStored));
            return dobj;
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private void insert(Connection c, Row r) throws SQLException {
        List<String> cols = new ArrayList<>();
        List<Object> p = new ArrayList<>();
        r.values.forEach((k, v) -> {
            if (v != null && !(v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null)) {
                cols.add(k);
                p.add(v);
            }
        });
        String sql = "INSERT INTO " + r.originalTable + (cols.isEmpty() ? " DEFAULT VALUES" : " (" + String.join(", ", cols) + ") VALUES ("
                + String.join(", ", java.util.Collections.nCopies(cols.size(), "?")) + ")") + " RETURNING *";
        DataSet back = api.executeQuery(c, sql, p);
        Object[] values = back.getRows().get(0);
        for (int i = 0; i < values.length; i++) {
            Object old = r.values.get(back.getLabels().get(i));
            if (old instanceof UniqueValueHolder) {
                ((UniqueValueHolder) old).setValue(values[i]);
            }
            r.values.put(back.getLabels().get(i), values[i]);
        }
    }

    /** WHERE on the row's stored primary key (or on all its stored values when the table has no key or the row lacks it). */
    private String where(Row r, List<Object> p) throws SQLException {
        Map<String, Object> from = r.stored != null ? r.stored : r.values;
        List<String> pk = api.getPrimaryKeys(r.originalTable);
        StringBuilder sb = new StringBuilder();
        for (String col : pk.isEmpty() || !from.keySet().containsAll(pk) ? new ArrayList<>(from.keySet()) : pk) {
            Object v = from.get(col);
            sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(col).append(v == null ? " IS NULL" : " = ?");
            if (v != null) {
                p.add(v);
            }
        }
        return sb.toString();
    }

    public int update(UpdateQuery query) throws DataAccessException {
        List<Object> p = new ArrayList<>();
        return run(SQL.update(query, p), p);
    }

    public int delete(DeleteQuery query) throws DataAccessException {
        List<Object> p = new ArrayList<>();
        return run(SQL.delete(query, p), p);
    }

    /** Deletes the rows of the criteria's table that it matches. */
    public int delete(Criteria criteria) throws DataAccessException {
        List<Object> p = new ArrayList<>();
        return run(SQL.delete(criteria, p), p);
    }

    /** Deletes the row (by its primary key) from the database. */
    public void delete(Row row) throws DataAccessException {
        try {
            List<Object> p = new ArrayList<>();
            String where = where(row, p);
            api.executeUpdate("DELETE FROM " + row.originalTable + where, p);
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private int run(String sql, List<Object> params) throws DataAccessException {
        try {
            return api.executeUpdate(sql, params);
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
        }
    }
}
