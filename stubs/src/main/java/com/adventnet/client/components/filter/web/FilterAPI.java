// Stand-in for com.adventnet.client.components.filter.web.FilterAPI, the host web client's view filter helper, not served by any registry: only the members this module calls.
package com.adventnet.client.components.filter.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;

public class FilterAPI {

    /** The filter selected for the view; needs the web client's filter configuration. */
    public static FilterModel getFilterModel(ViewContext viewCtx) {
        throw new UnsupportedOperationException("FilterAPI.getFilterModel");
    }

    public static Criteria getFilterCriteria(FilterModel filterModel) {
        return filterModel.getCriteria();
    }
}
