// Stand-in for com.adventnet.passtrix.PMPNotificationUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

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

    public static Hashtable getSharedResourceName(Long userId, HttpServletRequest request) {
        throw new UnsupportedOperationException("PMPNotificationUtils.getSharedResourceName");
    }
}
