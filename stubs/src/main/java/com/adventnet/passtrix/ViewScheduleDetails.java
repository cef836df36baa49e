// Stand-in for com.adventnet.passtrix.ViewScheduleDetails, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class ViewScheduleDetails {

    public static void addScheduleDisplayName(Long instanceId, String displayName, int typeId, boolean isNew) {
        throw new UnsupportedOperationException("ViewScheduleDetails.addScheduleDisplayName");
    }

    public static String getResAuditSchDisplayName(Long instanceId) {
        throw new UnsupportedOperationException("ViewScheduleDetails.getResAuditSchDisplayName");
    }

    // Display text of a schedule's next run, e.g. "Mar 05, 2024 09:30 AM".
    public static String getScheduleExecutionTime(Timestamp time) {
        return new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(time);
    }
}
