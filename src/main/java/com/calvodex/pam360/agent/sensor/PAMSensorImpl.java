/*
 * Gives the agent one shared sensor object that answers the sensor interface. It returns fixed
 * table names, each with an Org-prefixed variant, and hands every session call (add, remap, end,
 * add events, server time, Windows event input) straight to static methods on
 * SensorRequestHandler. Agent mapping deletion goes to AgentUtil, and the recording flag comes
 * from RemoteConnectUtil. The only state kept is the single instance itself.
 */
package com.calvodex.pam360.agent.sensor;

import com.adventnet.passtrix.agent.entity.Agent;
import com.adventnet.passtrix.agent.sensor.PAMSensorInterface;
import com.adventnet.passtrix.fw.logging.Logger;
import com.adventnet.passtrix.sessionsummary.entity.SummaryInfo;
import com.calvodex.pam360.agent.AgentUtil;
import com.calvodex.pam360.remoteconnect.RemoteConnectUtil;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

public class PAMSensorImpl implements PAMSensorInterface
{
    /**
     * Private so that callers must go through getInstance.
     */
    private PAMSensorImpl()
    {
    }

    private static PAMSensorImpl instance = null;
    private static final Logger LOGGER = Logger.getLogger(PAMSensorImpl.class.getName());

    /**
     * Creates the instance on the first call and returns that same object on every later call;
     * there is no locking around the null check.
     */
    public static PAMSensorImpl getInstance()
    {
        if(instance == null) {
            instance = new PAMSensorImpl();
        }
        return instance;
    }

    /**
     * The table-name methods come in pairs: a plain name and an "Org" variant of the same table,
     * each a fixed literal.
     */
    @Override
    public String getSessionEventMappingsTableName()
    {
        return "PAM_SessionEventMappings";
    }

    @Override
    public String getOrgSessionEventMappingsTableName()
    {
        return "PAM_OrgSessionEventMappings";
    }

    @Override
    public String getAgentSessionMappingsTableName()
    {
        return "PAM_AgentSessionMappings";
    }

    @Override
    public String getOrgAgentSessionMappingsTableName()
    {
        return "PAM_OrgAgentSessionMappings";
    }

    @Override
    public String getSessionEventsTableName()
    {
        return "PAM_SessionEvents";
    }

    @Override
    public String getOrgSessionEventsTableName()
    {
        return "PAM_OrgSessionEvents";
    }

    @Override
    public void deleteAgentSessionMapping(Long agentId)
    {
        AgentUtil.deleteAgentSessionMapping(agentId);
    }

    /**
     * Unlike the other delegating methods, this one declares Exception, so failures from the
     * handler reach the caller unchanged.
     */
    @Override
    public Response addNewSession(HttpServletRequest request, Agent agent) throws Exception
    {
        return SensorRequestHandler.addNewSession(request, agent);
    }

    @Override
    public Response remapSession(HttpServletRequest request)
    {
        return SensorRequestHandler.remapSession(request);
    }

    @Override
    public Response handleServerTime()
    {
        return SensorRequestHandler.handleServerTime();
    }

    @Override
    public Response sessionEnded(HttpServletRequest request, Agent agent)
    {
        return SensorRequestHandler.sessionEnded(request, agent);
    }

    @Override
    public Response handleAddEvents(HttpServletRequest request)
    {
        return SensorRequestHandler.handleAddEvents(request);
    }

    @Override
    public SummaryInfo handleWinEventsReadInputData(SummaryInfo summaryInfo)
    {
        return SensorRequestHandler.handleWinEventsReadInputData(summaryInfo);
    }

    /**
     * Recording counts as enabled globally exactly when remote-connect session recording is
     * mandatory.
     */
    @Override
    public boolean isRemoteConnectRecordingEnabledGlobally()
    {
        return RemoteConnectUtil.isSessionRecordingMandatory();
    }
}
