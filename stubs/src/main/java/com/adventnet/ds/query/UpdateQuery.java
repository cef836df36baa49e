// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

public interface UpdateQuery extends Query {
    void setUpdateColumn(String column, Object value);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);
}
