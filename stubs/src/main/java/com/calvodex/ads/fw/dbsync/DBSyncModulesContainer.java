// Stand-in for com.calvodex.ads.fw.dbsync.DBSyncModulesContainer, the maker's ADS database-sync configuration: read from conf/dbsync.json
// ({table: {"module": module name, "unique": [table columns], "columns": {table column: module column}}}).
package com.calvodex.ads.fw.dbsync;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class DBSyncModulesContainer {
    private static final JSONObject TABLES;

    static {
        try (InputStream in = DBSyncModulesContainer.class.getClassLoader().getResourceAsStream("conf/dbsync.json")) {
            TABLES = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, String> getTableModuleMap() {
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        TABLES.keySet().forEach(table -> map.put(table, TABLES.getJSONObject(table).getString("module")));
        return map;
    }

    /** {COLUMN_NAME, MODULE_COLUMN_NAME} of a synced column of the table; null when it is not synced. */
    public static JSONObject getColumnSyncDetails(String tableName, String columnName) {
        String table = TABLES.keySet().stream().filter(t -> t.equalsIgnoreCase(tableName)).findFirst().orElse(null);
        String module = table == null ? null : TABLES.getJSONObject(table).getJSONObject("columns").optString(columnName.toUpperCase(), null);
        return module == null ? null : new JSONObject().put("COLUMN_NAME", columnName).put("MODULE_COLUMN_NAME", module);
    }

    public static List<String> getUniqueTableColumnsForModule(String moduleName) {
        List<String> unique = new ArrayList<>();
        TABLES.getJSONObject(tableOf(moduleName)).getJSONArray("unique").forEach(c -> unique.add((String) c));
        return unique;
    }

    /** The table a module syncs, null for none. */
    static String tableOf(String moduleName) {
        return TABLES.keySet().stream().filter(t -> TABLES.getJSONObject(t).getString("module").equals(moduleName)).findFirst().orElse(null);
    }

    /** The table's synced columns: table column -> module column. */
    static JSONObject columns(String table) {
        return TABLES.getJSONObject(table).getJSONObject("columns");
    }
}
