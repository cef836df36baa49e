// Stand-in for com.calvodex.appgateway.cli.admin.AgPersistence, the maker's application-gateway persistence helper: reads through the host's persistence.
package com.calvodex.appgateway.cli.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class AgPersistence {
    public static DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        return PersistenceHandler.getObjects(tableName, criteria);
    }

    /** The rows of a query with parameters (the gateway stand-ins' own SQL). */
    public static List<Object[]> query(String sql, Object... params) {
        try {
            return RelationalAPI.getInstance().executeQuery(sql, Arrays.asList(params)).getRows();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** The first column of the first row, null if none. */
    public static Object value(String sql, Object... params) {
        List<Object[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public static int update(String sql, Object... params) {
        try {
            return RelationalAPI.getInstance().executeUpdate(sql, Arrays.asList(params));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
