// Stand-in for com.adventnet.client.components.table.web.TableTransformerContext, the host web client's rendering context of a table cell, not served by any registry.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

public class TableTransformerContext extends TransformerContext {

    public TableTransformerContext(ViewContext viewContext) {
        super(viewContext);
    }
}
