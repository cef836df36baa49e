// Stand-in for com.calvodex.appgateway.cli.components.task.AgTaskPersistence, the maker's application-gateway task store: the gateway engine is not written yet.
package com.calvodex.appgateway.cli.components.task;

import java.util.Map;

public class AgTaskPersistence {
    /** Gateway id -> the version the gateway reported. */
    public static Map<Long, Double> fetchAgVersionDetails() {
        throw new UnsupportedOperationException("AgTaskPersistence.fetchAgVersionDetails");
    }
}
