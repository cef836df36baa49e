// Stand-in for com.adventnet.passtrix.appgateway.task.AGTaskDispatcher, the host's dispatch of tasks to the application gateway mapped with a
// resource, which no registry serves: the task is recorded (APPGATEWAYTASKDETAILS), the gateway runs it (a DomainJITTask does the directory
// work of DomainJITActions) and hands the result to the result handler registered for the task's type, as the gateway engine does.
package com.adventnet.passtrix.appgateway.task;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.actions.DomainJITActions;
import com.adventnet.passtrix.appgateway.general.AppGatewayMappingUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.appgateway.cli.AgAPI;
import com.calvodex.appgateway.cli.components.task.AgTaskAPI;
import com.calvodex.appgateway.cli.resources.dto.AgTaskResultDO;
import com.calvodex.appgateway.cli.resources.interfaces.work.AppgatewayTaskResult;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.json.JSONObject;

public class AGTaskDispatcher {
    private static final AGTaskDispatcher INSTANCE = new AGTaskDispatcher();

    public static AGTaskDispatcher getInstance() {
        return INSTANCE;
    }

    public CompletableFuture<String> dispatchJobToAppGatewayWithCompletableFutureTask(Long accountId, Long resourceId, JSONObject taskData, String taskName) throws DataAccessException {
        String randomId = UUID.randomUUID().toString();
        CompletableFuture<String> future = AgTaskAPI.addFutureTask(randomId);
        dispatchJobToAppGatewayWithoutProp(accountId, resourceId, taskData.put("randomId", randomId), taskName);
        return future;
    }

    public void dispatchJobToAppGatewayWithoutProp(Long accountId, Long resourceId, JSONObject taskData, String taskName) throws DataAccessException {
        if (!"DomainJITTask".equals(taskName)) {
            throw new UnsupportedOperationException("AGTaskDispatcher: task " + taskName);
        }
        String na = I18NUtil.getMsg("java.AddAccountAction.NA");
        taskData.put("accountId", accountId).put("resourceId", resourceId).put("orgId", MSPUtil.getOrgIdFromThreadLocal()).put("loginUser", na).put("ipAddress", na);
        Long gatewayId = AppGatewayMappingUtils.getGatewayIdMappedWithResource(resourceId);
        Row task = new Row("APPGATEWAYTASKDETAILS");
        task.set("SERVERID", gatewayId);
        task.set("STATUS", "RUNNING");
        task.set("TASK_START_TIME", System.currentTimeMillis());
        DataObject dobj = PersistenceHandler.getNewDO();
        dobj.addRow(task);
        PersistenceHandler.update(dobj);
        JSONObject output;
        try {
            output = new DomainJITActions(taskData).executeNativeConnector().put("isJitAccessDone", true);
        } catch (Exception e) {
            output = new JSONObject().put("isJitAccessDone", false).put("isErrorOrException", true).put("exceptionName", String.valueOf(e.getMessage()));
        }
        task.set("STATUS", output.getBoolean("isJitAccessDone") ? "SUCCESS" : "FAILED");
        dobj.updateRow(task);
        PersistenceHandler.update(dobj);
        for (AppgatewayTaskResult handler : AgAPI.resultHandlers) {
            if (taskName.equals(handler.taskTypeName())) {
                handler.postProcessResult(new AgTaskResultDO(task.getLong("TASK_ID"), gatewayId, taskData, output));
            }
        }
    }
}
