// Stand-in for com.calvodex.appgateway.cli.components.task.AgTaskAPI, the maker's application-gateway task API: the gateway engine is not written yet.
package com.calvodex.appgateway.cli.components.task;

import java.util.concurrent.CompletableFuture;

public class AgTaskAPI {
    /** The future waiting for the task dispatched with this random id. */
    public static CompletableFuture<String> getValidFutureTask(String randomId) {
        throw new UnsupportedOperationException("AgTaskAPI.getValidFutureTask");
    }
}
