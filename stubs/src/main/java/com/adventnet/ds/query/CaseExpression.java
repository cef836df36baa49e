// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** CASE WHEN criteria THEN value ... ELSE value END, selected under its alias. Values may be columns (e.g. nested cases). */
public class CaseExpression extends Column {
    final List<Object[]> whens = new ArrayList<>();
    Object elseValue;

    public CaseExpression(String alias) {
        super(null, null, alias);
    }

    public void addWhen(Criteria when, Object value) {
        whens.add(new Object[]{when, value});
    }

    public void elseVal(Object value) {
        elseValue = value;
    }
}
