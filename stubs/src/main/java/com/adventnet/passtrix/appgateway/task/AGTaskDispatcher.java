// Stand-in for com.adventnet.passtrix.appgateway.task.AGTaskDispatcher, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.appgateway.task;

import java.util.concurrent.CompletableFuture;
import org.json.JSONObject;

public class AGTaskDispatcher {
    private static final AGTaskDispatcher INSTANCE = new AGTaskDispatcher();

    public static AGTaskDispatcher getInstance() {
        return INSTANCE;
    }

    public CompletableFuture<String> dispatchJobToAppGatewayWithCompletableFutureTask(Long accountId, Long resourceId, JSONObject taskData, String taskName) {
        throw new UnsupportedOperationException("AGTaskDispatcher.dispatchJobToAppGatewayWithCompletableFutureTask");
    }

    public void dispatchJobToAppGatewayWithoutProp(Long accountId, Long resourceId, JSONObject taskData, String taskName) {
        throw new UnsupportedOperationException("AGTaskDispatcher.dispatchJobToAppGatewayWithoutProp");
    }
}
