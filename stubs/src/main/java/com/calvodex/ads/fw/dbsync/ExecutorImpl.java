// Stand-in for com.calvodex.ads.fw.dbsync.ExecutorImpl, the maker's ADS database-sync executor base: a synced row is applied to its module's table (conf/dbsync.json).
package com.calvodex.ads.fw.dbsync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecutorImpl {
    /** Applies the row to its module's table, matched on the unique columns: OPERATION 3 deletes, others add or update it. Answers "success" or the failure. */
    public String execute(JSONObject jsonRow) {
        try {
            String module = jsonRow.getString("MODULE_NAME"), table = DBSyncModulesContainer.tableOf(module);
            if (table == null) {
                return "No sync table for " + module;
            }
            JSONObject values = getRowDetails(jsonRow), columns = DBSyncModulesContainer.columns(table);
            Criteria match = null;
            for (String column : DBSyncModulesContainer.getUniqueTableColumnsForModule(module)) {
                Criteria c = new Criteria(Column.getColumn(table, column), values.opt(columns.getString(column)), 0);
                match = match == null ? c : match.and(c);
            }
            DataObject dobj = PersistenceHandler.getObjects(table, match);
            if (jsonRow.getInt("OPERATION") == Row.DELETE) {
                dobj.deleteRows(table, null);
            } else {
                Row row = dobj.isEmpty() ? new Row(table) : dobj.getFirstRow(table);
                columns.keySet().stream().filter(c -> values.has(columns.getString(c))).forEach(c -> row.set(c, values.isNull(columns.getString(c)) ? null : values.get(columns.getString(c))));
                if (dobj.isEmpty()) {
                    dobj.addRow(row);
                } else {
                    dobj.updateRow(row);
                }
            }
            PersistenceHandler.persistence.update(dobj);
            return "success";
        } catch (Exception e) {
            return String.valueOf(e.getMessage());
        }
    }

    /** The row's COLUMNS [{NAME, VALUE}] as NAME -> VALUE. */
    protected JSONObject getRowDetails(JSONObject jsonRow) {
        JSONObject details = new JSONObject();
        JSONArray columns = jsonRow.getJSONArray("COLUMNS");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            details.put(column.getString("NAME"), column.opt("VALUE"));
        }
        return details;
    }
}
