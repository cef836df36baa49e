// Stand-in for com.adventnet.beans.rangenavigator.NavigationModel, the host's paging model of a table, not served by any registry: only the members this module calls.
package com.adventnet.beans.rangenavigator;

public class NavigationModel {

    private final long totalRecordsCount;

    public NavigationModel(long totalRecordsCount) {
        this.totalRecordsCount = totalRecordsCount;
    }

    public long getTotalRecordsCount() {
        return totalRecordsCount;
    }
}
