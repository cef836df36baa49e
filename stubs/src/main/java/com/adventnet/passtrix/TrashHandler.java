// Stand-in for com.adventnet.passtrix.TrashHandler, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

/** The trash: one Ptrx_Trash row per (PRIMARYID, TRASHTYPE), TRASHDATA the JSON array of the table rows moved into it (deleted from their table). */
public class TrashHandler {

    private static Criteria entry(String trashTable, String idColumn, Long primaryId, Long trashType) {
        return new Criteria(Column.getColumn(trashTable, idColumn), primaryId, 0).and(new Criteria(Column.getColumn(trashTable, "TRASHTYPE"), String.valueOf(trashType), 0));
    }

    public static boolean isResourceExist(Long primaryId, String trashTable, String idColumn, Long trashType) {
        try {
            return PersistenceHandler.getObjects(trashTable, entry(trashTable, idColumn, primaryId, trashType)).containsTable(trashTable);
        } catch (DataAccessException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** Moves the table rows the criteria matches into a new trash entry of trashTypes[0]. */
    public static void moveToTrash(DataObject trashDataObject, String tableName, String[] childTables, Criteria criteria, Join[] joins, Timestamp deletedTime, String[] tables,
            Long[] trashTypes, Long deletedBy, Long ownerId, Long primaryId, Object parentId, String displayData, Object extra) {
        Row trash = new Row("Ptrx_Trash");
        trash.set("PRIMARYID", primaryId);
        trash.set("TRASHTYPE", String.valueOf(trashTypes[0]));
        trash.set("TRASHDATA", "[]");
        save(trash, tableName, criteria, deletedTime, deletedBy, ownerId, displayData);
    }

    /** Moves the table rows the criteria matches into the existing trash entry. */
    public static void updateTrash(String tableName, Long trashType, Criteria criteria, Timestamp deletedTime, Long deletedBy, Long ownerId, Long primaryId, String displayData) {
        try {
            save(PersistenceHandler.getObjects("Ptrx_Trash", entry("Ptrx_Trash", "PRIMARYID", primaryId, trashType)).getFirstRow("Ptrx_Trash"), tableName, criteria, deletedTime, deletedBy, ownerId, displayData);
        } catch (DataAccessException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static void save(Row trash, String tableName, Criteria criteria, Timestamp deletedTime, Long deletedBy, Long ownerId, String displayData) {
        try {
            JSONArray data = new JSONArray(trash.getString("TRASHDATA"));
            PersistenceHandler.getObjects(tableName, criteria).getRowsAsStream(tableName).forEach(r -> {
                JSONObject row = new JSONObject();
                for (Object c : r.getColumns()) {
                    row.put((String) c, r.get((String) c));
                }
                data.put(row);
            });
            trash.set("TRASHDATA", data.toString());
            trash.set("DELETEDTIME", deletedTime);
            trash.set("DELETEDBY", deletedBy);
            trash.set("OWNERID", ownerId);
            trash.set("DISPLAYDATA", displayData);
            DataObject dobj = PersistenceHandler.getNewDO();
            if (trash.get("TRASHID") == null) {
                dobj.addRow(trash);
            } else {
                dobj.updateRow(trash);
            }
            PersistenceHandler.update(dobj);
            PersistenceHandler.delete(criteria);
        } catch (DataAccessException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
