// Stand-in for com.calvodex.appgateway.cli.resources.interfaces.work.AppgatewayTaskResult, the application-gateway engine's result-handler hook: the methods this module's handlers implement.
package com.calvodex.appgateway.cli.resources.interfaces.work;

import com.calvodex.appgateway.cli.resources.dto.AgTaskResultDO;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskDataObject;

public interface AppgatewayTaskResult {
    void handleTaskExecutionError(AgTaskDataObject agTaskDataObject);
    void handleSubTaskErrorPostProcess(AgTaskDataObject agTaskDataObject);
    void postProcessResult(AgTaskResultDO agTaskResultDO);
    String taskTypeName();
}
