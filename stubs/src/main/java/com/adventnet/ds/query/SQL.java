// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: the translation of the query objects to PostgreSQL SQL.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Renders the query objects as SQL. With a parameter list the values become JDBC parameters (?) appended to it;
 * without one (null) they are written inline as SQL literals. Identifiers are written unquoted.
 * Functions: COUNT_DISTINCT(x), TOTAL_ROW_COUNT(), NEAREST_DIFF(timestampColumn, timestampText) (seconds apart),
 * JSON_TEXT / JSON_TEXT_LOWER (the value's JSON text, escapes kept) / JSON_INTEGER / JSON_BOOLEAN(jsonColumn, key); any other name is called as NAME(args).
 */
public final class SQL {
    private static final Map<String, String> FUNCTIONS = Map.of(
            "COUNT_DISTINCT", "COUNT(DISTINCT {0})",
            "TOTAL_ROW_COUNT", "COUNT(*) OVER ()",
            "NEAREST_DIFF", "ABS(EXTRACT(EPOCH FROM ({0} - CAST({1} AS TIMESTAMP))))",
            "JSON_TEXT", "(CAST({0} AS JSONB) ->> CAST({1} AS TEXT))",
            "JSON_TEXT_LOWER", "LOWER(CAST(CAST({0} AS JSONB) -> CAST({1} AS TEXT) AS TEXT))",
            "JSON_INTEGER", "(CASE WHEN JSONB_TYPEOF(CAST({0} AS JSONB) -> CAST({1} AS TEXT)) = 'number' THEN CAST(CAST({0} AS JSONB) ->> CAST({1} AS TEXT) AS NUMERIC) END)",
            "JSON_BOOLEAN", "(CASE WHEN JSONB_TYPEOF(CAST({0} AS JSONB) -> CAST({1} AS TEXT)) = 'boolean' THEN CAST(CAST({0} AS JSONB) ->> CAST({1} AS TEXT) AS BOOLEAN) END)");
    private static final Pattern ARG = Pattern.compile("\\{(\\d)\\}");

    private final StringBuilder sb = new StringBuilder();
    private final List<Object> params;

    private SQL(List<Object> params) {
        this.params = params;
    }

    public static String select(SelectQuery q, List<Object> params) {
        SQL s = new SQL(params);
        s.select((SelectQueryImpl) q);
        return s.sb.toString();
    }

    public static String update(UpdateQuery uq, List<Object> params) {
        UpdateQueryImpl q = (UpdateQueryImpl) uq;
        SQL s = new SQL(params);
        s.sb.append("UPDATE ").append(q.table).append(" SET ");
        String sep = "";
        for (Map.Entry<String, Object> e : q.values.entrySet()) {
            s.sb.append(sep).append(e.getKey()).append(" = ");
            s.value(e.getValue());
            sep = ", ";
        }
        s.where(q.table, q.joins, q.criteria);
        return s.sb.toString();
    }

    public static String delete(DeleteQuery dq, List<Object> params) {
        DeleteQueryImpl q = (DeleteQueryImpl) dq;
        SQL s = new SQL(params);
        s.sb.append("DELETE FROM ").append(q.table);
        s.where(q.table, List.of(), q.criteria);
        return s.sb.toString();
    }

    /** DELETE FROM the table of the criteria's first column WHERE criteria. */
    public static String delete(Criteria c, List<Object> params) {
        DeleteQueryImpl q = new DeleteQueryImpl(c.getColumn().table);
        q.setCriteria(c);
        return delete(q, params);
    }

    static String expr(Column c) {
        SQL s = new SQL(null);
        s.expr(c, false);
        return s.sb.toString();
    }

    static String criteria(Criteria c) {
        SQL s = new SQL(null);
        s.crit(c);
        return s.sb.toString();
    }

    /** The select list with * expanded to one plain column per table column, in the order of the SELECT. */
    public static List<Column> selectItems(SelectQuery sq) {
        SelectQueryImpl q = (SelectQueryImpl) sq;
        List<Column> in = q.columns.isEmpty() ? List.of(Column.getColumn(null, "*")) : q.columns, out = new ArrayList<>();
        Map<String, Table> tables = tables(q);
        for (Column c : in) {
            if (c.isPlain() && "*".equals(c.name)) {
                for (Table t : c.table == null ? tables.values() : List.of(tables.getOrDefault(c.table.toUpperCase(Locale.ROOT), new Table(c.table)))) {
                    for (String col : columnsOf(t)) {
                        out.add(Column.getColumn(t.alias, col));
                    }
                }
            } else {
                out.add(c);
            }
        }
        return out;
    }

    /** The tables of a select (FROM and joins), by upper-case alias. */
    public static Map<String, Table> tables(SelectQuery sq) {
        SelectQueryImpl q = (SelectQueryImpl) sq;
        Map<String, Table> m = new LinkedHashMap<>();
        m.put(q.table.alias.toUpperCase(Locale.ROOT), q.table);
        for (Join j : q.joins) {
            m.putIfAbsent(j.base.alias.toUpperCase(Locale.ROOT), j.base);
            m.putIfAbsent(j.ref.alias.toUpperCase(Locale.ROOT), j.ref);
        }
        return m;
    }

    /** The tables (or aliases) that a criteria's columns name. */
    public static java.util.Set<String> tables(Criteria c) {
        java.util.Set<String> s = new java.util.LinkedHashSet<>();
        if (c.join != null) {
            s.addAll(tables(c.left));
            s.addAll(tables(c.right));
        } else if (c.column.table != null) {
            s.add(c.column.table);
        }
        return s;
    }

    /** The name a select item comes back under: its alias, else its column name. */
    public static String label(Column c) {
        return c.alias != null ? c.alias : c.isPlain() ? c.name : c.fn != null ? c.fn : "COLUMN";
    }

    private static List<String> columnsOf(Table t) {
        if (t instanceof DerivedTable) {
            return selectItems(((DerivedTable) t).subQuery).stream().map(SQL::label).toList();
        }
        try {
            List<String> cols = RelationalAPI.getInstance().getColumns(t.name);
            if (cols.isEmpty()) {
                throw new IllegalStateException("No table " + t.name + " in the database");
            }
            return cols;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void select(SelectQueryImpl q) {
        sb.append(q.distinct ? "SELECT DISTINCT " : "SELECT ");
        String sep = "";
        for (Column c : selectItems(q)) {
            sb.append(sep);
            expr(c, false);
            if (c.alias != null) {
                sb.append(" AS ").append(c.alias);
            }
            sep = ", ";
        }
        sb.append(" FROM ");
        from(q.table, q.joins);
        if (q.criteria != null) {
            sb.append(" WHERE ");
            crit(q.criteria);
        }
        if (q.groupBy != null && !q.groupBy.columns.isEmpty()) {
            sb.append(" GROUP BY ");
            sep = "";
            for (GroupByColumn g : q.groupBy.columns) {
                sb.append(sep);
                expr(g.column, false);
                sep = ", ";
            }
        }
        if (!q.sorts.isEmpty()) {
            sb.append(" ORDER BY ");
            sep = "";
            for (SortColumn s : q.sorts) {
                sb.append(sep);
                expr(s.column, false);
                sb.append(s.ascending ? " ASC" : " DESC");
                if (s.nullsFirst != null) {
                    sb.append(s.nullsFirst ? " NULLS FIRST" : " NULLS LAST");
                }
                sep = ", ";
            }
        }
        if (q.range != null) {
            if (q.range.count > 0) {
                sb.append(" LIMIT ").append(q.range.count);
            }
            if (q.range.start > 0) {
                sb.append(" OFFSET ").append(q.range.start);
            }
        }
    }

    private void from(Table t, List<Join> joins) {
        table(t);
        for (Join j : joins) {
            sb.append(j.type == Join.LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
            table(j.ref);
            sb.append(" ON ");
            if (j.on != null) {
                crit(j.on);
            } else {
                for (int i = 0; i < j.baseCols.length; i++) {
                    sb.append(i > 0 ? " AND " : "").append(j.base.alias).append('.').append(j.baseCols[i])
                            .append(" = ").append(j.ref.alias).append('.').append(j.refCols[i]);
                }
            }
        }
    }

    private void table(Table t) {
        if (t instanceof DerivedTable) {
            sb.append('(');
            select((SelectQueryImpl) ((DerivedTable) t).subQuery);
            sb.append(") ").append(t.alias);
        } else {
            sb.append(t.name);
            if (!t.alias.equals(t.name)) {
                sb.append(' ').append(t.alias);
            }
        }
    }

    private void where(String table, List<Join> joins, Criteria c) {
        if (!joins.isEmpty()) {
            sb.append(" WHERE ").append(table).append(".ctid IN (SELECT ").append(table).append(".ctid FROM ");
            from(new Table(table), joins);
            if (c != null) {
                sb.append(" WHERE ");
                crit(c);
            }
            sb.append(')');
        } else if (c != null) {
            sb.append(" WHERE ");
            crit(c);
        }
    }

    private void expr(Column c, boolean lower) {
        if (lower) {
            sb.append("LOWER(");
        }
        if (c instanceof CaseExpression) {
            sb.append("CASE");
            for (Object[] w : ((CaseExpression) c).whens) {
                sb.append(" WHEN ");
                crit((Criteria) w[0]);
                sb.append(" THEN ");
                value(w[1]);
            }
            sb.append(" ELSE ");
            value(((CaseExpression) c).elseValue);
            sb.append(" END");
        } else if (c instanceof DerivedColumn) {
            sb.append('(');
            select((SelectQueryImpl) ((DerivedColumn) c).subQuery);
            sb.append(')');
        } else if (c.op != null) {
            sb.append('(');
            value(c.args[0]);
            sb.append(' ').append(c.op.sql).append(' ');
            value(c.args[1]);
            sb.append(')');
        } else if (c.fn != null) {
            function(c);
        } else {
            sb.append(c.table != null ? c.table + "." : "").append(c.name);
        }
        if (lower) {
            sb.append(')');
        }
    }

    private void function(Column c) {
        String[] text = new String[c.args.length];
        List<List<Object>> argParams = new ArrayList<>();
        for (int i = 0; i < c.args.length; i++) {
            SQL s = new SQL(params == null ? null : new ArrayList<>());
            s.value(c.args[i]);
            text[i] = s.sb.toString();
            argParams.add(s.params);
        }
        String template = FUNCTIONS.get(c.fn);
        if (template == null) {
            StringBuilder t = new StringBuilder(c.fn).append('(');
            for (int i = 0; i < c.args.length; i++) {
                t.append(i > 0 ? ", " : "").append('{').append(i).append('}');
            }
            template = t.append(')').toString();
        }
        java.util.regex.Matcher m = ARG.matcher(template);
        int last = 0;
        while (m.find()) {
            int i = Integer.parseInt(m.group(1));
            sb.append(template, last, m.start()).append(text[i]);
            if (params != null) {
                params.addAll(argParams.get(i));
            }
            last = m.end();
        }
        sb.append(template.substring(last));
    }

    private void value(Object v) {
        if (v instanceof Column) {
            expr((Column) v, false);
        } else if (params == null) {
            sb.append(literal(v));
        } else {
            params.add(v);
            sb.append('?');
        }
    }

    private void crit(Criteria c) {
        if (c.join != null) {
            sb.append('(');
            crit(c.left);
            sb.append(' ').append(c.join).append(' ');
            crit(c.right);
            sb.append(')');
            return;
        }
        Object v = c.value;
        List<Object> vals = values(v);
        int cmp = c.comparator;
        if (vals != null && cmp == QueryConstants.EQUAL) {
            cmp = QueryConstants.IN;
        } else if (vals != null && cmp == QueryConstants.NOT_EQUAL) {
            cmp = QueryConstants.NOT_IN;
        }
        boolean lower = !c.caseSensitive && (v instanceof String || vals != null && vals.stream().allMatch(x -> x instanceof String));
        switch (cmp) {
            case QueryConstants.EQUAL, QueryConstants.NOT_EQUAL, QueryConstants.GREATER_EQUAL, QueryConstants.GREATER_THAN,
                    QueryConstants.LESS_EQUAL, QueryConstants.LESS_THAN -> {
                expr(c.column, lower && cmp <= 1);
                if (v == null && cmp <= 1) {
                    sb.append(cmp == 0 ? " IS NULL" : " IS NOT NULL");
                    return;
                }
                sb.append(new String[]{" = ", " <> ", "", "", " >= ", " > ", " <= ", " < "}[cmp]);
                if (lower && cmp <= 1) {
                    sb.append("LOWER(");
                    value(v);
                    sb.append(')');
                } else {
                    value(v);
                }
            }
            case QueryConstants.IN, QueryConstants.NOT_IN -> {
                if (vals != null && vals.isEmpty()) {
                    sb.append(cmp == QueryConstants.IN ? "1 = 0" : "1 = 1");
                    return;
                }
                expr(c.column, lower);
                sb.append(cmp == QueryConstants.IN ? " IN (" : " NOT IN (");
                if (v instanceof DerivedColumn) {
                    select((SelectQueryImpl) ((DerivedColumn) v).subQuery);
                } else {
                    String sep = "";
                    for (Object x : vals != null ? vals : List.of(v)) {
                        sb.append(sep).append(lower ? "LOWER(" : "");
                        value(x);
                        sb.append(lower ? ")" : "");
                        sep = ", ";
                    }
                }
                sb.append(')');
            }
            case QueryConstants.BETWEEN -> {
                expr(c.column, false);
                sb.append(" BETWEEN ");
                value(vals.get(0));
                sb.append(" AND ");
                value(vals.get(1));
            }
            case QueryConstants.LIKE, QueryConstants.NOT_LIKE, QueryConstants.CONTAINS, QueryConstants.NOT_CONTAINS,
                    QueryConstants.STARTS_WITH, QueryConstants.ENDS_WITH -> {
                expr(c.column, false);
                sb.append(negated(cmp) ? " NOT" : "").append(c.caseSensitive ? " LIKE " : " ILIKE ");
                value(v == null ? null : likePattern(cmp, String.valueOf(v)));
            }
            default -> throw new IllegalArgumentException("Unsupported comparator " + cmp);
        }
    }

    /** An array (other than byte[]) or a collection as a list; null for any other value. */
    static List<Object> values(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        if (v != null && v.getClass().isArray() && !(v instanceof byte[])) {
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                l.add(Array.get(v, i));
            }
            return l;
        }
        return null;
    }

    static boolean negated(int cmp) {
        return cmp == QueryConstants.NOT_LIKE || cmp == QueryConstants.NOT_CONTAINS;
    }

    /** The SQL LIKE pattern (backslash escapes) for the API's pattern or plain text. */
    static String likePattern(int cmp, String v) {
        StringBuilder p = new StringBuilder();
        boolean wild = cmp == QueryConstants.LIKE || cmp == QueryConstants.NOT_LIKE;
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (wild && ch == '\\' && i + 1 < v.length() && (v.charAt(i + 1) == '*' || v.charAt(i + 1) == '?')) {
                p.append(v.charAt(++i));
            } else if (wild && (ch == '*' || ch == '?')) {
                p.append(ch == '*' ? '%' : '_');
            } else {
                p.append(ch == '%' || ch == '_' || ch == '\\' ? "\\" : "").append(ch);
            }
        }
        boolean any = cmp == QueryConstants.CONTAINS || cmp == QueryConstants.NOT_CONTAINS;
        return (any || cmp == QueryConstants.ENDS_WITH ? "%" : "") + p + (any || cmp == QueryConstants.STARTS_WITH ? "%" : "");
    }

    static String likeRegex(String pattern) {
        StringBuilder r = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            if (ch == '\\' && i + 1 < pattern.length()) {
                r.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else {
                r.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
            }
        }
        return r.toString();
    }

    /** A value as an SQL literal. */
    public static String literal(Object v) {
        v = RelationalAPI.jdbcValue(v);
        if (v == null) {
            return "NULL";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : v.toString().toUpperCase(Locale.ROOT);
        }
        if (v instanceof byte[]) {
            StringBuilder h = new StringBuilder("'\\x");
            for (byte b : (byte[]) v) {
                h.append(String.format("%02x", b));
            }
            return h.append('\'').toString();
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }
}
