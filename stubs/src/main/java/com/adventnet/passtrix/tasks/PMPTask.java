// Stand-in for com.adventnet.passtrix.tasks.PMPTask, the host server's base for scheduled tasks (no registry serves it): the methods the
// module's tasks implement and the task engine stand-in calls.
package com.adventnet.passtrix.tasks;

import com.adventnet.taskengine.TaskExecutionException;

public abstract class PMPTask {
    public enum Call_Execute_Task_For {
        SKIP_ORG_FILTER
    }

    public abstract boolean executePMPTask(Long instanceId) throws Exception;

    public abstract String getTaskName();

    public abstract Call_Execute_Task_For getExecutionOrgMode();

    public abstract String getTaskOperationType();

    public abstract boolean recordTaskAudit();

    public abstract void stopTask() throws TaskExecutionException;
}
