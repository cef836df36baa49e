// Stand-in for com.calvodex.ads.fw.dbsync.ExecutorImpl, the maker's ADS database-sync executor base: applying a synced row is not written yet.
package com.calvodex.ads.fw.dbsync;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExecutorImpl {
    public String execute(JSONObject jsonRow) {
        throw new UnsupportedOperationException("ExecutorImpl.execute");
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
