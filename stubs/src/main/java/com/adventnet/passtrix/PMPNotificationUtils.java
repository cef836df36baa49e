// Stand-in for com.adventnet.passtrix.PMPNotificationUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class PMPNotificationUtils {

    // Ids of the resource's accounts (Ptrx_Account rows of the resource).
    public static ArrayList<Long> getResAccountIds(Long resourceId) throws DataAccessException {
        ArrayList<Long> ids = new ArrayList<>();
        DataObject dobj = PersistenceHandler.getObjects("Ptrx_Account", "RESOURCEID", resourceId);
        if (dobj.containsTable("Ptrx_Account")) {
            for (Iterator<?> rows = dobj.getRows("Ptrx_Account"); rows.hasNext();) {
                ids.add((Long) ((Row) rows.next()).get("ACCOUNTID"));
            }
        }
        return ids;
    }

    /** The resources the user sees (every resource: the stand-in has no sharing), four keys each: resName<i>, resId<i>, osType<i>, dnsName<i> ("" for none). */
    public static Hashtable getSharedResourceName(Long userId, HttpServletRequest request) {
        Hashtable<String, Object> table = new Hashtable<>();
        try (DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT r.RESOURCENAME, r.RESOURCEID, COALESCE(s.OPERATINGSYSTEM, ''), COALESCE(r.DNSNAME, '') FROM Ptrx_Resource r"
                + " LEFT JOIN Ptrx_ResourceSystemMembers m ON m.RESOURCEID = r.RESOURCEID LEFT JOIN Ptrx_ResourceSystem s ON s.OSID = m.OSID ORDER BY r.RESOURCENAME", List.of())) {
            int i = 0;
            for (Object[] r : ds.getRows()) {
                table.put("resName" + i, r[0]);
                table.put("resId" + i, r[1]);
                table.put("osType" + i, r[2]);
                table.put("dnsName" + i++, r[3]);
            }
            return table;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
