// Stand-in for com.calvodex.appgateway.cli.resources.dto.AgTaskResultDO, the application-gateway engine's task result: a plain data holder.
package com.calvodex.appgateway.cli.resources.dto;

import org.json.JSONObject;

public record AgTaskResultDO(Long taskId, Long appGatewayServerId, JSONObject taskJson, JSONObject workOutputData) {
}
