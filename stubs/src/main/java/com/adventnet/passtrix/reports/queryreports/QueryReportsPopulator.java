// Stand-in for com.adventnet.passtrix.reports.queryreports.QueryReportsPopulator, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.reports.queryreports;

import com.adventnet.passtrix.reports.CustomReportDetails;

import java.util.HashMap;

public class QueryReportsPopulator {

    /** Whether report titles are stored as i18n keys; the host sets it before populating. */
    public static boolean isI18n = false;

    public static void populateReportsFromModuleHandler(HashMap<Long, CustomReportDetails> reports, String reportType) {
        throw new UnsupportedOperationException("QueryReportsPopulator.populateReportsFromModuleHandler");
    }
}
