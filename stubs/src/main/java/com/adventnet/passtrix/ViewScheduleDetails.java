// Stand-in for com.adventnet.passtrix.ViewScheduleDetails, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.db.api.RelationalAPI;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;

public class ViewScheduleDetails {

    // Keeps the schedule instance's display name (Ptrx_ScheduleDisplayName).
    public static void addScheduleDisplayName(Long instanceId, String displayName, int typeId, boolean isNew) throws SQLException {
        RelationalAPI.getInstance().executeUpdate("INSERT INTO Ptrx_ScheduleDisplayName (INSTANCEID, DISPLAYNAME) VALUES (?, ?) ON CONFLICT (INSTANCEID) DO UPDATE SET DISPLAYNAME = EXCLUDED.DISPLAYNAME", Arrays.asList(instanceId, displayName));
    }

    // The name the audit gives the schedule instance: its display name.
    public static String getResAuditSchDisplayName(Long instanceId) {
        return (String) PMPUtils.lookup("Ptrx_ScheduleDisplayName", "INSTANCEID", instanceId, "DISPLAYNAME");
    }

    // Display text of a schedule's next run, e.g. "Mar 05, 2024 09:30 AM".
    public static String getScheduleExecutionTime(Timestamp time) {
        return new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(time);
    }
}
