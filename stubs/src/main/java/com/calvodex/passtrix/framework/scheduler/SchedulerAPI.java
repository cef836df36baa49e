// Stand-in for the host server's scheduler API (returned by PasstrixAPIFactory.getSchedulerAPI): the host scheduler is not written yet.
package com.calvodex.passtrix.framework.scheduler;

import java.sql.Timestamp;

import org.json.JSONObject;

public class SchedulerAPI {
    public Long createSchedule(ScheduleContext context) {
        throw new UnsupportedOperationException("SchedulerAPI.createSchedule");
    }

    public boolean isScheduleAvailableInSchedule(String scheduleName, int scheduleType, boolean orgSpecific) {
        throw new UnsupportedOperationException("SchedulerAPI.isScheduleAvailableInSchedule");
    }

    public void deleteScheduleBySchName(String scheduleName, boolean orgSpecific, int scheduleType) {
        throw new UnsupportedOperationException("SchedulerAPI.deleteScheduleBySchName");
    }

    public void updateAdminStatus(Object first, Long taskInstanceId, int adminStatus, Object last) {
        throw new UnsupportedOperationException("SchedulerAPI.updateAdminStatus");
    }

    public void updateScheduleName(String oldName, String newName) {
        throw new UnsupportedOperationException("SchedulerAPI.updateScheduleName");
    }

    public String getScheduleNameByInstanceId(Long instanceId) {
        throw new UnsupportedOperationException("SchedulerAPI.getScheduleNameByInstanceId");
    }

    public Long getScheduleIdByInstanceId(Long instanceId) {
        throw new UnsupportedOperationException("SchedulerAPI.getScheduleIdByInstanceId");
    }

    public Timestamp getScheduleTimeByInstanceId(Long instanceId) {
        throw new UnsupportedOperationException("SchedulerAPI.getScheduleTimeByInstanceId");
    }

    public JSONObject getCalendarbySchId(Long scheduleId) {
        throw new UnsupportedOperationException("SchedulerAPI.getCalendarbySchId");
    }
}
