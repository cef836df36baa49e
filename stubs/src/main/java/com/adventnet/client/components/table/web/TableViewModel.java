// Stand-in for com.adventnet.client.components.table.web.TableViewModel, the host web client's model of a table view, not served by any registry: only the members this module calls.
package com.adventnet.client.components.table.web;

import com.adventnet.beans.rangenavigator.NavigationModel;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.mfw.WebClientServlet;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The fetched page of a table view: column names, rows (values by name), each column's config row and transformer, and the paging model. */
public class TableViewModel {

    final List<String> columns;
    final List<Map<String, Object>> rows;
    final Map<String, Row> columnConfigs;
    final Map<String, DefaultTransformer> transformers;
    private final Object tableModel;
    private final TableTransformerContext transformerContext;

    public TableViewModel(List<String> columns, List<Map<String, Object>> rows, Map<String, Row> columnConfigs,
            Map<String, DefaultTransformer> transformers, Object tableModel, TableTransformerContext transformerContext) {
        this.columns = columns;
        this.rows = rows;
        this.columnConfigs = columnConfigs;
        this.transformers = transformers;
        this.tableModel = tableModel;
        this.transformerContext = transformerContext;
    }

    public Object getTableModel() {
        return tableModel;
    }

    public TableTransformerContext getTableTransformerContext() {
        return transformerContext;
    }

    public TableIterator getNewTableIterator() {
        return new TableIterator(this);
    }

    /**
     * Runs a table view's SQL (its parameters in order; items: its query's select items, so that a value is also named TABLE.COLUMN)
     * with the view's search (SEARCH_COLUMN, SEARCH_VALUE: comma-separated, each a contains match), date range (START_DATE to END_DATE,
     * "yyyy-MM-dd HH:mm:ss", on the time column its registration names as timeColumn) and page (_PL rows, -1 or none
     * for all; from row _FI, 1-based, else page _PN). The columns are the view's registered ones (each a config row: COLUMNALIAS,
     * TRANSFORMER, ICON, MENU), else every column of the result.
     */
    public static TableViewModel fetch(ViewContext viewCtx, String sql, List<Object> params, List<Column> items) throws Exception {
        JSONObject view = WebClientServlet.view(viewCtx.getModel().getViewName());
        StringBuilder from = new StringBuilder(" FROM (").append(sql).append(") t WHERE 1 = 1");
        Object searchColumns = viewCtx.getURLStateParameter("SEARCH_COLUMN"), searchValues = viewCtx.getURLStateParameter("SEARCH_VALUE");
        if (searchColumns != null && searchValues != null) {
            String[] names = searchColumns.toString().split(","), values = searchValues.toString().split(",");
            for (int i = 0; i < names.length && i < values.length; i++) {
                if (!names[i].matches("\\w+")) {
                    throw new IllegalArgumentException("Bad search column " + names[i]);
                }
                from.append(" AND CAST(t.").append(names[i]).append(" AS TEXT) ILIKE ?");
                params.add("%" + values[i] + "%");
            }
        }
        String timeColumn = view.optString("timeColumn", null);
        Object start = viewCtx.getURLStateParameter("START_DATE"), end = viewCtx.getURLStateParameter("END_DATE");
        if (timeColumn != null && start != null && end != null) {
            from.append(" AND t.").append(timeColumn).append(" BETWEEN ? AND ?");
            params.add(Timestamp.valueOf(start.toString()));
            params.add(Timestamp.valueOf(end.toString()));
        }
        RelationalAPI api = RelationalAPI.getInstance();
        long total = ((Number) api.executeQuery("SELECT COUNT(*)" + from, params).getRows().get(0)[0]).longValue();
        int pageLength = number(viewCtx, "_PL", -1), first = viewCtx.getURLStateParameter("_FI") != null ? number(viewCtx, "_FI", 1) - 1
                : (number(viewCtx, "_PN", 1) - 1) * Math.max(pageLength, 0);
        DataSet result = api.executeQuery("SELECT *" + from + (pageLength > 0 ? " LIMIT " + pageLength : "") + " OFFSET " + Math.max(first, 0), params);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] values : result.getRows()) {
            Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 0; i < values.length; i++) {
                if (i < items.size() && items.get(i).getTableAlias() != null) {
                    row.put(items.get(i).getTableAlias() + "." + items.get(i).getColumnName(), values[i]);
                }
            }
            for (int i = 0; i < values.length; i++) {
                row.putIfAbsent(result.getLabels().get(i), values[i]);
            }
            rows.add(row);
        }
        JSONArray registered = view.optJSONArray("columns");
        if (registered == null) {
            registered = new JSONArray();
            for (String label : result.getLabels()) {
                registered.put(new JSONObject().put("COLUMNALIAS", label));
            }
        }
        List<String> columns = new ArrayList<>();
        Map<String, Row> configs = new HashMap<>();
        Map<String, DefaultTransformer> transformers = new HashMap<>();
        for (int i = 0; i < registered.length(); i++) {
            JSONObject column = registered.getJSONObject(i);
            String name = column.getString("COLUMNALIAS");
            Row config = new Row("ACColumnConfiguration");
            column.keySet().forEach(key -> config.set(key, column.get(key)));
            columns.add(name);
            configs.put(name, config);
            if (column.has("TRANSFORMER")) {
                transformers.put(name, (DefaultTransformer) WebClientUtil.createInstance(column.getString("TRANSFORMER")));
            }
        }
        return new TableViewModel(columns, rows, configs, transformers, new NavigationModel(total), new TableTransformerContext(viewCtx));
    }

    private static int number(ViewContext viewCtx, String name, int def) {
        Object value = viewCtx.getURLStateParameter(name);
        return value == null ? def : Integer.parseInt(value.toString().trim());
    }

    /** The page as JSON: ROWS, each cell by column name its rendered attributes (a MENU column's cell: that menu for the row), and TOTAL. */
    public JSONObject toJSON() throws Exception {
        JSONArray out = new JSONArray();
        TableIterator iterator = getNewTableIterator();
        while (iterator.nextRow()) {
            JSONObject row = new JSONObject();
            while (iterator.nextColumn()) {
                iterator.initTransCtxForCurrentCell("Cell");
                String menu = transformerContext.getColumnConfigRow().getString("MENU");
                row.put(transformerContext.getPropertyName(), menu != null ? WebClientServlet.menu(menu, transformerContext.getViewContext(), transformerContext)
                        : new JSONObject(transformerContext.getRenderedAttributes()));
            }
            out.put(row);
        }
        return new JSONObject().put("ROWS", out).put("TOTAL", ((NavigationModel) tableModel).getTotalRecordsCount());
    }

    /** The column names, then each row's rendered VALUEs (as the table's transformers render them). */
    public List<List<Object>> values() throws Exception {
        List<List<Object>> out = new ArrayList<>();
        out.add(new ArrayList<>(columns));
        TableIterator iterator = getNewTableIterator();
        while (iterator.nextRow()) {
            List<Object> row = new ArrayList<>();
            while (iterator.nextColumn()) {
                iterator.initTransCtxForCurrentCell("Cell");
                row.add(transformerContext.getRenderedAttributes().get("VALUE"));
            }
            out.add(row);
        }
        return out;
    }
}
