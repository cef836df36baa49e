/*
 * Supplies the select query and filter criteria for Ember table views. Only the ZTAgentListTable
 * view gets a query, built by ZeroTrustAgentTable, and every other view name yields null.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.components.filter.web.FilterAPI;
import com.adventnet.client.components.filter.web.FilterModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberTableController;
import com.calvodex.pam360.entity.agents.ZeroTrustAgentTable;

import java.util.Optional;

public class CSRTableQueryController extends PMPEmberTableController {
    @Override
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewContext) {
        String viewName = viewContext.getModel().getViewName();
        // A null view name, or any name other than ZTAgentListTable, returns null.
        if (viewName != null) {
            switch (viewName) {
                case "ZTAgentListTable":
                    return ZeroTrustAgentTable.getQuery(viewContext);
                default:
            }
        }
        return null;
    }
    
    public static Criteria getFilterCriteria(ViewContext viewCtx) throws Exception {
        // A filter model stored in the transient state FILTERMODEL takes priority over the one
        // from FilterAPI. orElse evaluates getFilterModel even when the transient one exists. Null
        // is returned when neither source gives a model.
        FilterModel filterModel = Optional.ofNullable((FilterModel) viewCtx.getTransientState("FILTERMODEL"))
            .orElse(FilterAPI.getFilterModel(viewCtx));
        if (filterModel != null) {
            return FilterAPI.getFilterCriteria(filterModel);
        }
        return null;
    }
}
