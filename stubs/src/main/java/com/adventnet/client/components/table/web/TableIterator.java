// Stand-in for com.adventnet.client.components.table.web.TableIterator, the host web client's cell walker over a table view, not served by any registry: only the members this module calls.
package com.adventnet.client.components.table.web;

public class TableIterator {

    private static final DefaultTransformer DEFAULT = new DefaultTransformer();
    private final TableViewModel model;
    private int row = -1;
    private int column = -1;

    TableIterator(TableViewModel model) {
        this.model = model;
    }

    public boolean nextRow() {
        column = -1;
        return ++row < model.rows.size();
    }

    public boolean nextColumn() {
        return ++column < model.columns.size();
    }

    public void setCurrentColumn(int column) {
        this.column = column;
    }

    /** Points the table's transformer context at the current cell; for "Cell" the column's transformer renders it, for "Header" only the column is set. */
    public void initTransCtxForCurrentCell(String type) throws Exception {
        String name = model.columns.get(column);
        TableTransformerContext ctx = model.getTableTransformerContext();
        ctx.setCell(row, model.rows.get(row), name, model.columnConfigs.get(name));
        if ("Cell".equals(type)) {
            model.transformers.getOrDefault(name, DEFAULT).renderCell(ctx);
        }
    }
}
