// Stand-in for com.adventnet.taskengine.TaskExecutionException, the host task engine's exception, not served by any registry.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {

    public TaskExecutionException(String message) {
        super(message);
    }
}
