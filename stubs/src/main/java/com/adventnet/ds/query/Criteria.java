// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A condition: column, value (a plain value, null, an array or collection for IN / NOT_IN / BETWEEN, another Column,
 * or a DerivedColumn sub-select) and a QueryConstants comparator; or two criteria joined by AND / OR.
 * LIKE patterns use * (any run) and ? (one character); \* and \? stand for themselves.
 */
public class Criteria {
    final Column column;
    final Object value;
    final int comparator;
    final boolean caseSensitive;
    final Criteria left, right;
    final String join;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = this.right = null;
        this.join = null;
    }

    private Criteria(Criteria left, String join, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.join = join;
    }

    /** A new criteria; and(null) gives this one. */
    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    /** The first column the criteria names (the table a criteria-only delete works on). */
    public Column getColumn() {
        return column != null ? column : left.getColumn();
    }

    @Override
    public String toString() {
        return SQL.criteria(this);
    }

    /** Evaluates the criteria on a row in memory (columns by name, whatever their table). */
    public boolean matches(Row row) {
        if (join != null) {
            return "AND".equals(join) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object v = row.get(column.name);
        Object val = value instanceof Column && ((Column) value).isPlain() ? row.get(((Column) value).name) : value;
        List<Object> vals = SQL.values(val);
        switch (comparator) {
            case QueryConstants.EQUAL:
                return vals != null ? in(v, vals) : eq(v, val);
            case QueryConstants.NOT_EQUAL:
                return vals != null ? !in(v, vals) : !eq(v, val);
            case QueryConstants.IN:
                return in(v, vals);
            case QueryConstants.NOT_IN:
                return v != null && !in(v, vals);
            case QueryConstants.GREATER_EQUAL:
                return cmp(v, val) >= 0 && v != null && val != null;
            case QueryConstants.GREATER_THAN:
                return cmp(v, val) > 0 && v != null && val != null;
            case QueryConstants.LESS_EQUAL:
                return cmp(v, val) <= 0 && v != null && val != null;
            case QueryConstants.LESS_THAN:
                return cmp(v, val) < 0 && v != null && val != null;
            case QueryConstants.BETWEEN:
                return v != null && cmp(v, vals.get(0)) >= 0 && cmp(v, vals.get(1)) <= 0;
            default:
                if (v == null || val == null) {
                    return false;
                }
                String regex = SQL.likeRegex(SQL.likePattern(comparator, val.toString()));
                boolean m = java.util.regex.Pattern.compile(regex, (caseSensitive ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE) | java.util.regex.Pattern.DOTALL).matcher(v.toString()).matches();
                return SQL.negated(comparator) != m;
        }
    }

    private boolean in(Object v, List<Object> vals) {
        return v != null && vals.stream().anyMatch(x -> eq(v, x));
    }

    private boolean eq(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number || a instanceof Number && b instanceof String || a instanceof String && b instanceof Number) {
            try {
                return cmp(a, b) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (a instanceof String || b instanceof String || b instanceof Enum) {
            String x = String.valueOf(a), y = b instanceof Enum ? ((Enum<?>) b).name() : String.valueOf(b);
            return caseSensitive ? x.equals(y) : x.equalsIgnoreCase(y);
        }
        return a instanceof byte[] && b instanceof byte[] ? Arrays.equals((byte[]) a, (byte[]) b) : Objects.equals(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int cmp(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof java.util.Date && b instanceof java.util.Date) {
            return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
        }
        return a.getClass().isInstance(b) && a instanceof Comparable ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
