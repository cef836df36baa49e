// Stand-in for the host server's database access (com.adventnet.db.api.RelationalAPI), not served by any registry: JDBC on PostgreSQL.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SQL;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connections (URL, user and password from the system properties or environment variables PAM360_DB_URL,
 * PAM360_DB_USER, PAM360_DB_PASSWORD; default jdbc:postgresql://localhost:5432/pam360 as postgres), statement
 * execution and the tables' columns, keys and generated columns read from the database metadata (cached).
 */
public class RelationalAPI {
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    private final Map<String, List<String>> columns = new ConcurrentHashMap<>(), keys = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> generated = new ConcurrentHashMap<>(), blobs = new ConcurrentHashMap<>();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    private static String setting(String name, String def) {
        String v = System.getProperty(name, System.getenv(name));
        return v == null ? def : v;
    }

    /** A new connection (the caller closes it). Strings are sent untyped, so the database converts them to the column's type. */
    public Connection getConnection() throws SQLException {
        Properties p = new Properties();
        p.setProperty("user", setting("PAM360_DB_USER", "postgres"));
        p.setProperty("password", setting("PAM360_DB_PASSWORD", ""));
        p.setProperty("stringtype", "unspecified");
        return DriverManager.getConnection(setting("PAM360_DB_URL", "jdbc:postgresql://localhost:5432/pam360"), p);
    }

    /** The SQL that running the query executes, with the values written inline. */
    public String getSelectSQL(Query query) {
        return SQL.select((SelectQuery) query, null);
    }

    public DataSet executeQuery(SelectQuery query) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = SQL.select(query, params);
        return executeQuery(sql, params);
    }

    public DataSet executeQuery(String sql, List<Object> params) throws SQLException {
        try (Connection c = getConnection()) {
            return executeQuery(c, sql, params);
        }
    }

    public DataSet executeQuery(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<String> labels = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                labels.add(md.getColumnLabel(i).toUpperCase(Locale.ROOT));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[labels.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = readValue(rs.getObject(i + 1));
                }
                rows.add(row);
            }
            return new DataSet(labels, rows);
        }
    }

    public int executeUpdate(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = prepare(c, sql, params)) {
            return ps.executeUpdate();
        }
    }

    public int executeUpdate(String sql, List<Object> params) throws SQLException {
        try (Connection c = getConnection()) {
            return executeUpdate(c, sql, params);
        }
    }

    private static PreparedStatement prepare(Connection c, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            Object v = jdbcValue(params.get(i));
            if (v == null) {
                ps.setNull(i + 1, Types.NULL);
            } else {
                ps.setObject(i + 1, v);
            }
        }
        return ps;
    }

    /** A value as JDBC takes it: generated-key holders give their value, enums their name, dates a Timestamp, UUIDs their text. */
    public static Object jdbcValue(Object v) {
        if (v instanceof UniqueValueHolder) {
            v = ((UniqueValueHolder) v).getValue();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        return v instanceof Character || v instanceof java.util.UUID ? v.toString() : v;
    }

    /** Driver-specific values (json, xml, ...) as text; the rest as JDBC gives them. */
    private static Object readValue(Object v) {
        return v != null && v.getClass().getName().startsWith("org.postgresql.") ? v.toString() : v;
    }

    /** The inner join of a table to another over the foreign key between them (either way). */
    public Join foreignKeyJoin(String table, String other) {
        try (Connection c = getConnection()) {
            for (boolean refersToOther : new boolean[]{true, false}) {
                List<String> pk = new ArrayList<>(), fk = new ArrayList<>();
                try (ResultSet rs = c.getMetaData().getCrossReference(null, c.getSchema(), (refersToOther ? other : table).toLowerCase(Locale.ROOT),
                        null, c.getSchema(), (refersToOther ? table : other).toLowerCase(Locale.ROOT))) {
                    while (rs.next()) {
                        pk.add(rs.getString("PKCOLUMN_NAME"));
                        fk.add(rs.getString("FKCOLUMN_NAME"));
                    }
                }
                if (!pk.isEmpty()) {
                    return new Join(table, other, (refersToOther ? fk : pk).toArray(new String[0]), (refersToOther ? pk : fk).toArray(new String[0]), Join.INNER_JOIN);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No foreign key between " + table + " and " + other);
    }

    /** The table's column names, upper-case, in table order; empty if there is no such table. */
    public List<String> getColumns(String table) throws SQLException {
        load(table);
        return columns.getOrDefault(table.toLowerCase(Locale.ROOT), List.of());
    }

    /** The primary key's columns, upper-case (empty if none). */
    public List<String> getPrimaryKeys(String table) throws SQLException {
        load(table);
        return keys.getOrDefault(table.toLowerCase(Locale.ROOT), List.of());
    }

    /** The columns whose values the database generates (identity or serial). */
    public Set<String> getGeneratedColumns(String table) throws SQLException {
        load(table);
        return generated.getOrDefault(table.toLowerCase(Locale.ROOT), Set.of());
    }

    /** The columns of the host's BLOB type (text the persistence layer reads back as an InputStream). */
    public Set<String> getBlobColumns(String table) throws SQLException {
        load(table);
        return blobs.getOrDefault(table.toLowerCase(Locale.ROOT), Set.of());
    }

    private void load(String table) throws SQLException {
        String t = table.toLowerCase(Locale.ROOT);
        if (columns.containsKey(t)) {
            return;
        }
        try (Connection c = getConnection()) {
            DatabaseMetaData md = c.getMetaData();
            String schema = c.getSchema();
            List<String> cols = new ArrayList<>(), pk = new ArrayList<>();
            Set<String> gen = new LinkedHashSet<>(), blob = new LinkedHashSet<>();
            String esc = md.getSearchStringEscape();
            try (ResultSet rs = md.getColumns(null, schema, t.replace("_", esc + "_"), null)) {
                while (rs.next()) {
                    String name = rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT);
                    cols.add(name);
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                        gen.add(name);
                    }
                    if ("blob".equalsIgnoreCase(rs.getString("TYPE_NAME"))) {
                        blob.add(name);
                    }
                }
            }
            if (cols.isEmpty()) {
                return;
            }
            try (ResultSet rs = md.getPrimaryKeys(null, schema, t)) {
                String[] byPosition = new String[cols.size()];
                while (rs.next()) {
                    byPosition[rs.getInt("KEY_SEQ") - 1] = rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT);
                }
                for (String k : byPosition) {
                    if (k != null) {
                        pk.add(k);
                    }
                }
            }
            keys.put(t, Collections.unmodifiableList(pk));
            generated.put(t, Collections.unmodifiableSet(gen));
            blobs.put(t, Collections.unmodifiableSet(blob));
            columns.put(t, Collections.unmodifiableList(cols));
        }
    }
}
