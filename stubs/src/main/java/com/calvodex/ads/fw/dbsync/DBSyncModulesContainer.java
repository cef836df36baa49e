// Stand-in for com.calvodex.ads.fw.dbsync.DBSyncModulesContainer, the maker's ADS database-sync configuration: the sync configuration is not written yet.
package com.calvodex.ads.fw.dbsync;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DBSyncModulesContainer {
    public static Map<String, String> getTableModuleMap() {
        throw new UnsupportedOperationException("DBSyncModulesContainer.getTableModuleMap");
    }

    public static JSONObject getColumnSyncDetails(String tableName, String columnName) {
        throw new UnsupportedOperationException("DBSyncModulesContainer.getColumnSyncDetails");
    }

    public static List<String> getUniqueTableColumnsForModule(String moduleName) {
        throw new UnsupportedOperationException("DBSyncModulesContainer.getUniqueTableColumnsForModule");
    }
}
