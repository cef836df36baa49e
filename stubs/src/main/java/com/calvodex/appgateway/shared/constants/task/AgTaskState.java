// Stand-in for com.calvodex.appgateway.shared.constants.task.AgTaskState, the application-gateway task states: only those this module uses (stored by name).
package com.calvodex.appgateway.shared.constants.task;

public enum AgTaskState {
    COMPLETED
}
