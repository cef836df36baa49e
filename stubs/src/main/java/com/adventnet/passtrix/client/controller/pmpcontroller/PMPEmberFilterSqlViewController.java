// Stand-in for com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberFilterSqlViewController, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.controller.pmpcontroller;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.mfw.WebClientServlet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Base controller of table views whose rows come from an SQL string. */
public class PMPEmberFilterSqlViewController extends DefaultViewController {

    /** The view's registered "sql" (null when it has none). */
    public String getSQLString(ViewContext viewCtx) throws Exception {
        return WebClientServlet.view(viewCtx.getModel().getViewName()).optString("sql", null);
    }

    /** Runs the view's SQL with its paging and search into a TableViewModel. */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        viewCtx.setViewModel(TableViewModel.fetch(viewCtx, getSQLString(viewCtx), new ArrayList<>(), List.of()));
    }

    @Override
    public JSONObject getModelAsJSON(ViewContext viewCtx) throws Exception {
        return ((TableViewModel) viewCtx.getViewModel(true)).toJSON();
    }
}
