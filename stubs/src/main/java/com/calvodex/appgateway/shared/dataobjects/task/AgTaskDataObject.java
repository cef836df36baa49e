// Stand-in for com.calvodex.appgateway.shared.dataobjects.task.AgTaskDataObject, the application-gateway engine's task: a plain data holder.
package com.calvodex.appgateway.shared.dataobjects.task;

import org.json.JSONObject;

public record AgTaskDataObject(Long appGatewayServerId, JSONObject taskJson) {
}
