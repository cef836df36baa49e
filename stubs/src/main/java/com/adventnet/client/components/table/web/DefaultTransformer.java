// Stand-in for com.adventnet.client.components.table.web.DefaultTransformer, the host web client's base cell renderer, not served by any registry: only the members this module calls or overrides.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {

    /** Renders the cell's own value as its VALUE, and its column's configured ICON. */
    public void renderCell(TransformerContext context) throws Exception {
        context.getRenderedAttributes().put("ICON", context.getColumnConfigRow().get("ICON"));
        context.getRenderedAttributes().put("VALUE", context.getAssociatedPropertyValue(context.getPropertyName()));
    }
}
