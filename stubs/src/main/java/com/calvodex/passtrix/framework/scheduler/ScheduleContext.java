// Stand-in for com.calvodex.passtrix.framework.scheduler.ScheduleContext, the host scheduler's schedule description: a plain data holder.
package com.calvodex.passtrix.framework.scheduler;

public class ScheduleContext {
    private String scheduleName;
    private String workFlowName;
    private String scheduleType;

    public String getScheduleName() { return scheduleName; }
    public void setScheduleName(String scheduleName) { this.scheduleName = scheduleName; }
    public String getWorkFlowName() { return workFlowName; }
    public void setWorkFlowName(String workFlowName) { this.workFlowName = workFlowName; }
    public String getScheduleType() { return scheduleType; }
    public void setScheduleType(String scheduleType) { this.scheduleType = scheduleType; }
}
