// Stand-in for com.adventnet.passtrix.TrashHandler, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;

import java.sql.Timestamp;

public class TrashHandler {

    public static boolean isResourceExist(Long primaryId, String trashTable, String idColumn, Long trashType) {
        throw new UnsupportedOperationException("TrashHandler.isResourceExist");
    }

    public static void moveToTrash(DataObject trashDataObject, String tableName, String[] childTables, Criteria criteria, Join[] joins, Timestamp deletedTime, String[] tables,
            Long[] trashTypes, Long deletedBy, Long ownerId, Long primaryId, Object parentId, String displayData, Object extra) {
        throw new UnsupportedOperationException("TrashHandler.moveToTrash");
    }

    public static void updateTrash(String tableName, Long trashType, Criteria criteria, Timestamp deletedTime, Long deletedBy, Long ownerId, Long primaryId, String displayData) {
        throw new UnsupportedOperationException("TrashHandler.updateTrash");
    }
}
