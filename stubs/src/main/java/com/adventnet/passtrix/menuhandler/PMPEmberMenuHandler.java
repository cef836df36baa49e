// Stand-in for com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler, the host server's base menu handler (no registry serves it):
// the methods the module's menu handlers override and the web client stand-in calls.
package com.adventnet.passtrix.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import org.json.JSONObject;

public abstract class PMPEmberMenuHandler {
    public abstract void initMenuHandler(ViewContext viewContext);

    public abstract JSONObject getRenderingAttrForMenu(ViewContext viewContext, TransformerContext transformerContext) throws Exception;

    // Plain default: no extra options of the base's own.
    public JSONObject getExtraOptions(String menuItemId, ViewContext viewContext, TransformerContext transformerContext) throws Exception {
        return new JSONObject();
    }

    // Plain default: 1 shows the item; subclasses hide items by returning 0.
    public int handleMenuItem(String menuItemId, ViewContext viewContext, TransformerContext transformerContext) {
        return 1;
    }
}
