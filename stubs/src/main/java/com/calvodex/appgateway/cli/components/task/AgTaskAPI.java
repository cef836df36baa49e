// Stand-in for com.calvodex.appgateway.cli.components.task.AgTaskAPI, the maker's application-gateway task API: the futures of dispatched tasks, by random id.
package com.calvodex.appgateway.cli.components.task;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class AgTaskAPI {
    static final Map<String, CompletableFuture<String>> FUTURES = new ConcurrentHashMap<>();

    /** A new future for the task dispatched with this random id, dropped once it completes. */
    public static CompletableFuture<String> addFutureTask(String randomId) {
        CompletableFuture<String> future = new CompletableFuture<>();
        FUTURES.put(randomId, future);
        future.whenComplete((r, e) -> FUTURES.remove(randomId));
        return future;
    }

    /** The future waiting for the task dispatched with this random id; null if none. */
    public static CompletableFuture<String> getValidFutureTask(String randomId) {
        return FUTURES.get(randomId);
    }
}
