// Stand-in for the host server's query API (com.adventnet.ds.query), not served by any registry: only the members this module calls, translated to PostgreSQL SQL.
package com.adventnet.ds.query;

public interface Query {
}
