// Stand-in for com.adventnet.client.components.table.web.TableViewModel, the host web client's model of a table view, not served by any registry: only the members this module calls.
package com.adventnet.client.components.table.web;

import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Map;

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
}
