// Stand-in for com.calvodex.ads.fw.dbsync.PublisherImpl, the maker's ADS database-sync publisher base: the event is built here (a configured module's row
// as its synced columns), publishing it is not written yet.
package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublisherImpl {
    protected JSONArray eventRows = new JSONArray();
    protected JSONObject currentRow;

    /** A row of a configured module (conf/dbsync.json) becomes an event row of its synced columns; a row of another table gives none. */
    public void addRow(Row row) throws Exception {
        addEventRow(row, row.getColumns(), false);
    }

    /** As addRow(row), of the listed columns and the module's unique ones. */
    public void addRow(Row row, List<String> columnList) throws Exception {
        addEventRow(row, columnList, true);
    }

    private void addEventRow(Row row, List<?> columnList, boolean withUniqueColumns) {
        String tableName = row.getOriginalTableName(), moduleName = DBSyncModulesContainer.getTableModuleMap().get(tableName);
        if (canPublish(moduleName)) {
            List<Object> columns = new ArrayList<>(columnList);
            if (withUniqueColumns) {
                DBSyncModulesContainer.getUniqueTableColumnsForModule(moduleName).stream().filter(c -> !columns.contains(c)).forEach(columns::add);
            }
            createRow(moduleName, row.getOperationIndex());
            for (Object columnName : columns) {
                JSONObject columnSyncDetails = DBSyncModulesContainer.getColumnSyncDetails(tableName, columnName.toString());
                if (columnSyncDetails != null) {
                    JSONObject column = constructColumn(row, columnSyncDetails);
                    addColumn(column.getString("NAME"), column.optString("VALUE", null), column.optString("ORIGINAL_VALUE", null));
                }
            }
            addRowtoEvent();
        }
    }

    /** True for a module of the sync configuration. */
    protected boolean canPublish(String moduleName) {
        return DBSyncModulesContainer.tableOf(moduleName) != null;
    }

    /** The row's synced column as its module column NAME, its VALUE and its ORIGINAL_VALUE (before the pending change), as text. */
    protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) {
        String column = columnSyncDetails.getString("COLUMN_NAME");
        return new JSONObject().put("NAME", columnSyncDetails.getString("MODULE_COLUMN_NAME")).put("VALUE", Objects.toString(row.get(column), null))
                .put("ORIGINAL_VALUE", Objects.toString(row.getOriginalValue(column), null));
    }

    protected void createRow(String moduleName, int operation) {
        currentRow = new JSONObject().put("MODULE_NAME", moduleName).put("OPERATION", operation).put("COLUMNS", new JSONArray());
    }

    protected void addColumn(String name, String value, String originalValue) {
        currentRow.getJSONArray("COLUMNS").put(new JSONObject().put("NAME", name).put("VALUE", value).put("ORIGINAL_VALUE", originalValue));
    }

    protected void addRowtoEvent() {
        eventRows.put(currentRow);
        currentRow = null;
    }
}
