// Stand-in for com.adventnet.client.components.filter.web.FilterAPI, the host web client's view filter helper, not served by any registry: only the members this module calls.
package com.adventnet.client.components.filter.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.WebClientServlet;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterAPI {

    /** The view's registered filter ("filters": {"<name>": [column, value, comparator]}) that SELFILTER selects; null when none is. */
    public static FilterModel getFilterModel(ViewContext viewCtx) throws Exception {
        Object name = viewCtx.getURLStateParameter("SELFILTER");
        JSONObject filters = WebClientServlet.view(viewCtx.getModel().getViewName()).optJSONObject("filters");
        JSONArray filter = name == null || filters == null ? null : filters.optJSONArray(name.toString());
        return filter == null ? null : new FilterModel(new Criteria(Column.getColumn(null, filter.getString(0)), filter.get(1), filter.getInt(2)));
    }

    public static Criteria getFilterCriteria(FilterModel filterModel) {
        return filterModel.getCriteria();
    }
}
