// Stand-in for com.adventnet.passtrix.resourcegroup.utils.ResourceGroupDBUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.resourcegroup.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ResourceGroupDBUtil {
    private static final Map<String, Integer> OPERATORS = Map.of("CONTAINS", QueryConstants.CONTAINS, "NOT_CONTAINS", QueryConstants.NOT_CONTAINS, "EQUAL", QueryConstants.EQUAL,
            "NOT_EQUAL", QueryConstants.NOT_EQUAL, "STARTS_WITH", QueryConstants.STARTS_WITH, "ENDS_WITH", QueryConstants.ENDS_WITH);

    /**
     * The criteria of a dynamic group: criteriaRows {"<n>": {"label": "Table@COLUMN", "operator": "CONTAINS" ..., "value": ..}} (case-insensitive matches) joined
     * as the expression says, e.g. "1 AND (2 OR 3)". A malformed expression, row, label or operator throws.
     */
    public static Criteria getDynamicGroupCriteria(String criteriaExpression, JSONObject criteriaRows, boolean flag1, boolean flag2, Long id) {
        List<String> tokens = List.of(criteriaExpression.replace("(", " ( ").replace(")", " ) ").trim().toUpperCase().split("\\s+"));
        int[] pos = {0};
        Criteria c = or(tokens, pos, criteriaRows);
        if (pos[0] != tokens.size()) {
            throw new IllegalArgumentException("Bad criteria expression " + criteriaExpression);
        }
        return c;
    }

    private static Criteria or(List<String> t, int[] pos, JSONObject rows) {
        Criteria c = and(t, pos, rows);
        while (pos[0] < t.size() && "OR".equals(t.get(pos[0]))) {
            pos[0]++;
            c = c.or(and(t, pos, rows));
        }
        return c;
    }

    private static Criteria and(List<String> t, int[] pos, JSONObject rows) {
        Criteria c = term(t, pos, rows);
        while (pos[0] < t.size() && "AND".equals(t.get(pos[0]))) {
            pos[0]++;
            c = c.and(term(t, pos, rows));
        }
        return c;
    }

    private static Criteria term(List<String> t, int[] pos, JSONObject rows) {
        String tok = t.get(pos[0]++);
        if ("(".equals(tok)) {
            Criteria c = or(t, pos, rows);
            if (!")".equals(t.get(pos[0]++))) {
                throw new IllegalArgumentException("Unbalanced criteria expression");
            }
            return c;
        }
        JSONObject row = rows.getJSONObject(tok);
        String[] label = row.getString("label").split("@");
        Integer op = OPERATORS.get(row.getString("operator"));
        if (label.length != 2 || !label[0].matches("\\w+") || !label[1].matches("\\w+") || op == null) {
            throw new IllegalArgumentException("Bad criteria row " + row);
        }
        return new Criteria(Column.getColumn(label[0], label[1]), row.getString("value"), op, false);
    }
}
