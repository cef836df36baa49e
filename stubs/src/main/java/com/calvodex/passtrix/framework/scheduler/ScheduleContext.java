// Stand-in for com.calvodex.passtrix.framework.scheduler.ScheduleContext, the host scheduler's schedule description: a plain data holder.
package com.calvodex.passtrix.framework.scheduler;

import java.sql.Timestamp;

public class ScheduleContext {
    private String scheduleName;
    private String workFlowName;
    private String scheduleType;
    private String repeatFrequency;
    private Integer skipFrequency, dayOfMonth;
    private Timestamp scheduleTime;

    public String getScheduleName() { return scheduleName; }
    public void setScheduleName(String scheduleName) { this.scheduleName = scheduleName; }
    public String getWorkFlowName() { return workFlowName; }
    public void setWorkFlowName(String workFlowName) { this.workFlowName = workFlowName; }
    public String getScheduleType() { return scheduleType; }
    public void setScheduleType(String scheduleType) { this.scheduleType = scheduleType; }
    public String getRepeatFrequency() { return repeatFrequency; }
    public void setRepeatFrequency(String repeatFrequency) { this.repeatFrequency = repeatFrequency; }
    public Integer getSkipFrequency() { return skipFrequency; }
    public void setSkipFrequency(Integer skipFrequency) { this.skipFrequency = skipFrequency; }
    public Integer getDayOfMonth() { return dayOfMonth; }
    public void setDayOfMonth(Integer dayOfMonth) { this.dayOfMonth = dayOfMonth; }
    public Timestamp getScheduleTime() { return scheduleTime; }
    public void setScheduleTime(Timestamp scheduleTime) { this.scheduleTime = scheduleTime; }
}
