// Stand-in for com.adventnet.client.components.filter.web.FilterModel, the host web client's selected view filter, not served by any registry.
package com.adventnet.client.components.filter.web;

import com.adventnet.ds.query.Criteria;

public class FilterModel {

    private final Criteria criteria;

    public FilterModel(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
