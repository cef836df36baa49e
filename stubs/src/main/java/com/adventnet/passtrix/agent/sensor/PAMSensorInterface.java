// Stand-in for com.adventnet.passtrix.agent.sensor.PAMSensorInterface, the host server's interface (no registry serves it) that the module
// implements in com.calvodex.pam360.agent.sensor.PAMSensorImpl and the host calls through PAMConnector.pamSensor: the methods that class implements.
package com.adventnet.passtrix.agent.sensor;

import com.adventnet.passtrix.agent.entity.Agent;
import com.adventnet.passtrix.sessionsummary.entity.SummaryInfo;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public interface PAMSensorInterface {
    String getSessionEventMappingsTableName();
    String getOrgSessionEventMappingsTableName();
    String getAgentSessionMappingsTableName();
    String getOrgAgentSessionMappingsTableName();
    String getSessionEventsTableName();
    String getOrgSessionEventsTableName();
    void deleteAgentSessionMapping(Long agentId);
    Response addNewSession(HttpServletRequest request, Agent agent) throws Exception;
    Response remapSession(HttpServletRequest request);
    Response handleServerTime();
    Response sessionEnded(HttpServletRequest request, Agent agent);
    Response handleAddEvents(HttpServletRequest request);
    SummaryInfo handleWinEventsReadInputData(SummaryInfo summaryInfo);
    boolean isRemoteConnectRecordingEnabledGlobally();
}
