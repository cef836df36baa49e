// Stand-in for com.adventnet.passtrix.reports.QueryReportHandler, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.reports;

import java.util.HashMap;

/** A module's block of built-in query reports, which the host builds, registers and lists through these calls. */
public interface QueryReportHandler {

    void constructReports();

    void mapReportDetails(Long reportId, CustomReportDetails crd);

    void populateReports();

    HashMap<Long, CustomReportDetails> getReportsHashMap();
}
