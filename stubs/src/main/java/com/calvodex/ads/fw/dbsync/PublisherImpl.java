// Stand-in for com.calvodex.ads.fw.dbsync.PublisherImpl, the maker's ADS database-sync publisher base: the event is built here, publishing it is not written yet.
package com.calvodex.ads.fw.dbsync;

import com.adventnet.persistence.Row;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PublisherImpl {
    protected JSONArray eventRows = new JSONArray();
    protected JSONObject currentRow;

    public void addRow(Row row) throws Exception {
        throw new UnsupportedOperationException("PublisherImpl.addRow");
    }

    public void addRow(Row row, List<String> columnList) throws Exception {
        throw new UnsupportedOperationException("PublisherImpl.addRow");
    }

    protected boolean canPublish(String moduleName) {
        throw new UnsupportedOperationException("PublisherImpl.canPublish");
    }

    protected JSONObject constructColumn(Row row, JSONObject columnSyncDetails) {
        throw new UnsupportedOperationException("PublisherImpl.constructColumn");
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
