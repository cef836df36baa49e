// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {
    final String table;
    Criteria criteria;

    public DeleteQueryImpl(String table) {
        this.table = table;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
}
