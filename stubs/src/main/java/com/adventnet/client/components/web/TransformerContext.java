// Stand-in for com.adventnet.client.components.web.TransformerContext, the host web client's per-cell rendering context, not served by any registry: only the members this module calls.
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Map;

/** The cell being rendered: its row's values by name, its property (column) name and config row, and the attributes rendered for it. */
public class TransformerContext {

    private final ViewContext viewContext;
    private final HashMap<String, Object> renderedAttributes = new HashMap<>();
    private Map<String, Object> rowValues = new HashMap<>();
    private String propertyName;
    private Row columnConfigRow;
    private int rowIndex = -1;

    public TransformerContext(ViewContext viewContext) {
        this.viewContext = viewContext;
    }

    /** Moves to a cell; the rendered attributes start empty. */
    public void setCell(int rowIndex, Map<String, Object> rowValues, String propertyName, Row columnConfigRow) {
        this.rowIndex = rowIndex;
        this.rowValues = rowValues;
        this.propertyName = propertyName;
        this.columnConfigRow = columnConfigRow;
        renderedAttributes.clear();
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public HashMap<String, Object> getRenderedAttributes() {
        return renderedAttributes;
    }

    public Object getAssociatedPropertyValue(String name) {
        return rowValues.get(name);
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Row getColumnConfigRow() {
        return columnConfigRow;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
