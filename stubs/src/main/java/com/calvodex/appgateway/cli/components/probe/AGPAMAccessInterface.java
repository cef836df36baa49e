// Stand-in for com.calvodex.appgateway.cli.components.probe.AGPAMAccessInterface, the hook through which the application-gateway engine calls this module: the methods AGPAMAccessUtil implements.
package com.calvodex.appgateway.cli.components.probe;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;

public interface AGPAMAccessInterface {
    void resourceAuditForTaskExpiry(Long gatewayId, Long taskId, String cause);
    void resourceAuditForAGDisabled(Long gatewayId, Long taskId);
    void mapTaskIdAndUserId(Long uiTaskId);
    SecretKey getSaltForAuthToken();
    boolean isValidAGServer();
    Long getCurrentPamServerId();
    boolean isAGVersionMatched(Double agVersion);
    boolean isAppGatewayDisabledInEmergencyMeasures();
    void userAuditForUnAuthorizedAccess(Long appGatewayId, HttpServletRequest request);
    void setOrgProps(Long taskId);
}
