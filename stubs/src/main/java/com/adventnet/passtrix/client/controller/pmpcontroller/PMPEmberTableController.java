// Stand-in for com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberTableController, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.controller.pmpcontroller;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SQL;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.WebClientServlet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Base controller of table views whose rows come from a select query. */
public class PMPEmberTableController extends DefaultViewController {

    /** The view's registered base query: its "select" ([table, column ("*" for all), alias?] each), else every column, of its "table" with its "joins" ([table, joined table, column, joined column, join type] each); null when it names no table. */
    protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
        JSONObject view = WebClientServlet.view(viewCtx.getModel().getViewName());
        if (!view.has("table")) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable(view.getString("table")));
        JSONArray joins = view.optJSONArray("joins");
        for (int i = 0; joins != null && i < joins.length(); i++) {
            JSONArray j = joins.getJSONArray(i);
            query.addJoin(new Join(j.getString(0), j.getString(1), new String[] {j.getString(2)}, new String[] {j.getString(3)}, j.getInt(4)));
        }
        JSONArray select = view.optJSONArray("select");
        for (int i = 0; select != null && i < select.length(); i++) {
            Column c = Column.getColumn(select.getJSONArray(i).getString(0), select.getJSONArray(i).getString(1));
            c.setColumnAlias(select.getJSONArray(i).optString(2, null));
            query.addSelectColumn(c);
        }
        return query;
    }

    /** Runs the view's query with its paging and search into a TableViewModel. */
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        SelectQuery query = fetchAndCacheSelectQuery(viewCtx);
        List<Object> params = new ArrayList<>();
        viewCtx.setViewModel(TableViewModel.fetch(viewCtx, SQL.select(query, params), params, SQL.selectItems(query)));
    }

    @Override
    public JSONObject getModelAsJSON(ViewContext viewCtx) throws Exception {
        return ((TableViewModel) viewCtx.getViewModel(true)).toJSON();
    }
}
