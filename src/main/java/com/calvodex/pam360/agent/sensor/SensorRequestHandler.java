/*
 * Serves the endpoints through which a Windows session agent reports logons, event batches and
 * session ends, plus the reads that list those sessions and their events for display and for AI
 * summaries. A logon goes through addNewSession. It ties the logon either to an existing
 * password-retrieval audit row (managed) or to newly written audit and recorded-session rows
 * (unmanaged). It then stores a session-event mapping keyed by the agent's SessionInstanceId and
 * returns the generated EVENTS_GROUP_ID. Later batches in handleAddEvents resolve that instance id
 * back to the group id, and sessionEnded or a SessionLogoff event moves the mapping's
 * SESSION_STATE on from PENDING. fetchSessionEvents and fetchSessions share one join chain and one
 * filter builder, and page through results with a time-plus-id cursor.
 */
package com.calvodex.pam360.agent.sensor;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.adapters.ColumnFunctionConstants;
import com.adventnet.passtrix.agent.entity.Agent;
import com.adventnet.passtrix.pamai.PMPPAMAIConnector;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.sessionrecording.constants.SessionRecordingConstants;
import com.adventnet.passtrix.sessionsummary.entity.SummaryInfo;
import com.adventnet.passtrix.sessionsummary.utils.SessionSummaryUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.remoteconnect.RemoteConnectUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.zoho.mickey.ds.Records;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members. The audit, recorded-session, session-event-mapping, session-events
 * and agent-session-mapping table names are fetched from MSPUtil at the start of each method
 * instead of being kept in fields.
 */
public class SensorRequestHandler {

    private static final Logger LOGGER = Logger.getLogger(SensorRequestHandler.class.getName());

    // this should not be leaked to agent; if so, we have to add this to the response
    private static final Integer MAX_WAIT_GRACE_MINUTES = 15;
    // this time will be added to the response
    private static final Integer MAX_AGENT_WAIT_MINUTES = 1;

    /**
     * Both helpers put status false and the message in a JSON body; prepareResponse differs only
     * in letting the caller pick the HTTP status, such as 403 or 500.
     */
    private static Response prepareBadResponse(String message) {
        return Response.status(Response.Status.BAD_REQUEST).entity(new JSONObject().put("status", false).put("message", message).toString()).type(MediaType.APPLICATION_JSON).build();
    }

    private static Response prepareResponse(Response.Status status, String message) {
        return Response.status(status).entity(new JSONObject().put("status", false).put("message", message).toString()).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Finds the audit id of a session by Windows session id and resource instead of by client
     * name. It keeps mapping rows for that session id and resource that have no END_TIME or end
     * after the logon, sorts them by a NEAREST_DIFF function of START_TIME against the logon time,
     * and returns the first row's AUDITID, or null when nothing matches.
     */
    @Deprecated
    private static Long isPAMSession(Long resourceId, Long windowsSessionId, Timestamp logonEventTimestamp) throws Exception {
        String windowsSessionIdTableName = MSPUtil.getWindowsSessionIdTableName();
        String userAuditTableName = MSPUtil.getAuditTableName();

        SelectQuery selectQuery = new SelectQueryImpl(new Table(windowsSessionIdTableName));
        selectQuery.addSelectColumn(Column.getColumn(windowsSessionIdTableName, "AUDITID"));
        selectQuery.addJoin(new Join(windowsSessionIdTableName, userAuditTableName, new String[]{"AUDITID"}, new String[]{"AUDITID"}, 1));

        Criteria equalToWindowsSessionId = new Criteria(Column.getColumn(windowsSessionIdTableName, "WINDOWS_SESSION_ID"), windowsSessionId, 0);
        Criteria equalToResourceId = new Criteria(Column.getColumn(userAuditTableName, "RESOURCEID"), resourceId, 0);
        Criteria endTimeIsNotNull = new Criteria(Column.getColumn(windowsSessionIdTableName, "END_TIME"), null, 1);
        Criteria endTimeIsNull = new Criteria(Column.getColumn(windowsSessionIdTableName, "END_TIME"), null, 0);
        Criteria endTimeGreaterThanEventTime = new Criteria(Column.getColumn(windowsSessionIdTableName, "END_TIME"), logonEventTimestamp, 5);

        // The logon time is passed to the function as Timestamp.toString() text. The result is
        // typed FLOAT and aliased so the ascending sort below can use it, and Range(0, 1) keeps
        // just the single nearest row.
        Column nearestStartTimeDiffColumn = Column.createFunction("NEAREST_DIFF", new Object[]{Column.getColumn(windowsSessionIdTableName, "START_TIME"), logonEventTimestamp.toString()});
        nearestStartTimeDiffColumn.setDataType("FLOAT");
        nearestStartTimeDiffColumn.setColumnAlias("NEAREST_DIFF");

        Criteria resourceCriteria = equalToWindowsSessionId.and(equalToResourceId);
        // A row passes the time check when END_TIME is set and later than the logon event, or when
        // END_TIME is null, meaning the session is still open.
        Criteria timeCriteria = endTimeIsNotNull.and(endTimeGreaterThanEventTime).or(endTimeIsNull);

        Criteria criteria = resourceCriteria.and(timeCriteria);
        selectQuery.setCriteria(criteria);
        selectQuery.addSortColumn(new SortColumn(nearestStartTimeDiffColumn, true));
        selectQuery.setRange(new Range(0, 1));

        DataObject dataObject = PersistenceHandler.persistence.get(selectQuery);
        // An empty result carries no table in the DataObject, so containsTable is the not-found
        // test used throughout this class; getFirstRow is reached only when a row came back.
        if (dataObject.containsTable(windowsSessionIdTableName)) {
            Row row = dataObject.getFirstRow(windowsSessionIdTableName);
            return row.getLong("AUDITID");
        }

        return null;
    }

    /**
     * Carries the outcome of findManagedSessionAuditId. When isWaitForAuditRow is true, only
     * auditId is set and the other fields stay null; when it is false, every field comes from the
     * audit row. Lombok generates the builder and getters, and because the flag is a boxed Boolean
     * its getter is getIsWaitForAuditRow, which addNewSession unboxes.
     */
    @Builder
    @Getter
    private static class ManagedSessionResult {

        private Long auditId;

        private String resourceName;

        private String accountName;

        private Long accountId; // Audit Table AccountID

        /**
         * Copied from CLIENTTYPE; addNewSession refuses one specific value unless session
         * recording is mandatory.
         */
        private Integer clientType;

        private Boolean isWaitForAuditRow; // if there is scope for audit row to be replicated
    }

    /**
     * Decides whether a logon belongs to a session opened through password retrieval. It returns
     * empty for an unmanaged session. It returns a wait result when the referenced audit row is
     * not there yet but the logon is recent. Otherwise it returns the audit details, provided the
     * row is a password retrieval whose time is close to the logon. DataAccessException
     * propagates, and addNewSession treats it as unmanaged.
     */
    private static Optional<ManagedSessionResult> findManagedSessionAuditId(JSONObject logonEvent)
            throws DataAccessException {

        String auditTableName = MSPUtil.getAuditTableName();

        long parsedAuditId;
        // The audit id can arrive encoded in ClientName: the text after P- is read as a base-36
        // long, so P-10 gives 36 and P-ZZ gives 35*36+35 = 1295. Characters outside 0-9 and A-Z
        // (either case), or a value too large for a long, throw NumberFormatException, and the
        // logon ends as unmanaged without trying the AuditId field.
        String clientName = logonEvent.optString("ClientName");
        if (clientName != null && clientName.startsWith("P-")) {
            try {
                String encodedAuditId = clientName.substring(2);
                parsedAuditId = Long.parseLong(encodedAuditId, 36);
            } catch (NumberFormatException exception) {
                LOGGER.log(Level.FINE, "Exception occurred during parsing auditId from clientName", exception);
                return Optional.empty();
            }
        } else {
            LOGGER.log(Level.FINE, "client name is not present or does not start with `P-`");
            // Without the prefix, the plain AuditId field is used; a missing or unparseable
            // AuditId yields -1, which the check below rejects.
            parsedAuditId = logonEvent.optLong("AuditId", -1L);
        }

        // Zero and negative ids stop here; the prefix path can also produce a negative, since
        // parseLong accepts a sign and P--Z parses to -35.
        if (parsedAuditId <= 0L) {
            // may be overflowed
            LOGGER.log(Level.FINE, "auditId is not valid (<=0L), may be overflowed");
            return Optional.empty();
        }

        // Reads the single audit row with this AUDITID. OPERATIONTYPE and LASTACCESSEDTIME drive
        // the checks below, and the remaining columns fill the managed result.
        SelectQuery fetchAuditRow = new SelectQueryImpl(new Table(auditTableName));
        fetchAuditRow.addSelectColumn(Column.getColumn(auditTableName, "AUDITID", auditTableName + "_AUDITID"));
        fetchAuditRow
                .addSelectColumn(Column.getColumn(auditTableName, "RESOURCENAME", auditTableName + "_RESOURCENAME"));
        fetchAuditRow.addSelectColumn(Column.getColumn(auditTableName, "LOGINNAME", auditTableName + "_LOGINNAME"));
        fetchAuditRow.addSelectColumn(
                Column.getColumn(auditTableName, "LASTACCESSEDTIME", auditTableName + "_LASTACCESSEDTIME"));
        fetchAuditRow
                .addSelectColumn(Column.getColumn(auditTableName, "OPERATIONTYPE", auditTableName + "_OPERATIONTYPE"));
        fetchAuditRow.addSelectColumn(Column.getColumn(auditTableName, "ACCOUNTID", auditTableName + "_ACCOUNTID"));
        fetchAuditRow.addSelectColumn(Column.getColumn(auditTableName, "CLIENTTYPE", auditTableName + "_CLIENTTYPE"));

        fetchAuditRow.setCriteria(
                new Criteria(Column.getColumn(auditTableName, "AUDITID"), parsedAuditId, 0));

        DataObject dataObject = PersistenceHandler.persistence.get(fetchAuditRow);

        if (!dataObject.containsTable(auditTableName)) {
            LOGGER.log(Level.FINE, "audit table row not found for auditId: {0}", parsedAuditId);

            // With no audit row yet, the logon's own Time in epoch ms decides. The 15 grace
            // minutes are 15*60*1000 = 900000 ms, so an event 600000 ms old gets a wait result and
            // one 1000000 ms old is treated as unmanaged. An event time ahead of the server clock
            // gives a negative difference and also waits.
            long eventTimeMs = logonEvent.getLong("Time");
            long currentTimeMs = System.currentTimeMillis();
            long diffMs = currentTimeMs - eventTimeMs;

            if (diffMs < (MAX_WAIT_GRACE_MINUTES * 60 * 1000L)) { // 15 min
                return Optional.of(ManagedSessionResult.builder()
                        .auditId(parsedAuditId).isWaitForAuditRow(true).build());
            }

            LOGGER.log(Level.INFO, "times up; grace period is over, making as unmanaged session audit: {0}", parsedAuditId);

            return Optional.empty();
        }
        Row auditRow = dataObject.getFirstRow(auditTableName);

        // Only rows whose OPERATIONTYPE equals the id of AuditConstants.passwordRetrieved count;
        // Objects.equals is false when either side is null, so such rows are unmanaged too.
        Long passwordRetrievedOperationId = AuditUtils.getAuditOperationTypeId(AuditConstants.passwordRetrieved);
        if (!Objects.equals(passwordRetrievedOperationId, auditRow.getLong("OPERATIONTYPE"))) {
            LOGGER.log(Level.FINE, "audit operation type is not password retrieved for auditId: {0}", parsedAuditId);
            return Optional.empty();
        }

        Timestamp startTime = auditRow.getTimestamp("LASTACCESSEDTIME");

        long eventTimeMs = logonEvent.getLong("Time");
        long startTimeMs = startTime.getTime();
        // Now check does eventTimeMs is in between (startTimeMs-10 min) and (startTimeMs + 10 min)
        long allowedDiffMs = 10 * 60 * 1000L; // 10 min
        // Both ends of the window are inclusive: with LASTACCESSEDTIME at 5000000 ms, logon times
        // from 4400000 to 5600000 pass and 5600001 fails.
        if (eventTimeMs < startTimeMs - allowedDiffMs || eventTimeMs > startTimeMs + allowedDiffMs) {
            LOGGER.log(Level.FINE, "windows session id is matched, but not within allowed time difference (10min)");
            return Optional.empty();
        }

        // isWaitForAuditRow false is what sends addNewSession into its managed branch, reusing
        // this audit row instead of creating a new one.
        return Optional.of(ManagedSessionResult.builder()
                .auditId(parsedAuditId)
                .resourceName(auditRow.getString("RESOURCENAME"))
                .accountName(auditRow.getString("LOGINNAME"))
                .accountId(auditRow.getLong("ACCOUNTID"))
                .clientType(auditRow.getInt("CLIENTTYPE"))
                .isWaitForAuditRow(false)
                .build());
    }

    /**
     * Registers a logon reported by an agent and answers with the EventGroupId that later event
     * batches are filed under. The steps run in this order: validate the event JSON, and return
     * the existing group if this SessionInstanceId is already mapped. Then classify the logon as
     * managed or unmanaged and apply the recording permission checks. Unmanaged sessions get audit
     * and recorded-session rows. Last come the mapping, the agent link and a session-monitored
     * audit entry. Database errors other than the one caught around classification propagate as
     * exceptions.
     */
    public static Response addNewSession(HttpServletRequest request, Agent agent) throws Exception {
        // parse params
        String longEventJsonString = request.getParameter("event");
        if (longEventJsonString == null) {
            return prepareBadResponse("event parameter not found");
        }
        JSONObject logonEvent;
        try {
            logonEvent = new JSONObject(longEventJsonString);
        } catch (JSONException jsonException) {
            return prepareBadResponse("unable to parse event");
        }
        // Each required field has its own 400 message. With -1 as the optLong fallback, a
        // SessionId or Time of exactly -1 is rejected like a missing one. The null fallback of
        // optString rejects a missing or JSON-null string.
        if (!logonEvent.has("SessionId") || logonEvent.optLong("SessionId", -1) == -1) {
            return prepareBadResponse("SessionId not found");
        }
        if (!logonEvent.has("DomainName") || logonEvent.optString("DomainName", null) == null) {
            return prepareBadResponse("DomainName not found");
        }
        if (!logonEvent.has("AccountName") || logonEvent.optString("AccountName", null) == null) {
            return prepareBadResponse("AccountName not found");
        }
        if (!logonEvent.has("SessionInstanceId") || logonEvent.optString("SessionInstanceId", null) == null) {
            return prepareBadResponse("SessionInstanceId not found");
        }
        if (!logonEvent.has("Time") || logonEvent.optLong("Time", -1) == -1) {
            return prepareBadResponse("Time not found");
        }
        // Time is epoch milliseconds; this Timestamp becomes the mapping's START_TIME and the
        // LASTACCESSEDTIME of the audit rows added below.
        final Timestamp timestamp;
        try {
            long timestampMs = logonEvent.getLong("Time");
            timestamp = new Timestamp(timestampMs);
        } catch (Exception exception) {
            return prepareBadResponse("unable to parse Time");
        }

        //create new WIN session if not exists
        String sesionEventMappingsTableName = MSPUtil.getSessionEventMappingsTableName();
        String agentSessionMappingsTableName = MSPUtil.getAgentSessionMappingsTableName();
        String recordedSessionTableName = MSPUtil.getRecordedSessionTableName();
        String auditTableName = MSPUtil.getAuditTableName();

        // A repeated report for an already mapped SessionInstanceId gets the stored group id back,
        // so it creates no second mapping or audit entry.
        DataObject sessionEventMappingDO = PersistenceHandler.getObjects(sesionEventMappingsTableName, "SESSION_INSTANCE_ID", logonEvent.getString("SessionInstanceId"));
        if (sessionEventMappingDO.containsTable(sesionEventMappingsTableName)) {
            Long eventGroupId = sessionEventMappingDO.getFirstRow(sesionEventMappingsTableName).getLong("EVENTS_GROUP_ID");

            return Response.ok().entity(new JSONObject()
                    .put("status", true)
                    .put("data", new JSONObject().put("EventGroupId", eventGroupId))
                    .toString()
            ).type(MediaType.APPLICATION_JSON).build();
        }

        // A ClientIpAddress of N/A in any letter case counts as absent; absent addresses are
        // written to audit rows as the localized NA text.
        String ipAddress = null;
        if (logonEvent.has("ClientIpAddress")) {
            ipAddress = logonEvent.getString("ClientIpAddress");
            if ("N/A".equalsIgnoreCase(ipAddress)) {
                ipAddress = null;
            }
        }

        boolean isManagedSession = false;
        Long auditId = null;
        String resourceName = null;
        String accountName = null;
        Long accountId = null;
        Integer clientType = null;

        // A DataAccessException during classification is logged and the logon continues as
        // unmanaged; any other exception from findManagedSessionAuditId leaves this method.
        Optional<ManagedSessionResult> mayBeAuditId = Optional.empty();
        try {
            mayBeAuditId = findManagedSessionAuditId(logonEvent);
        } catch (DataAccessException exception) {
            LOGGER.log(Level.SEVERE, "DataAccessException occurred during finding managed session audit id, so mapping it as unmanaged", exception);
        }

        // A pending audit row answers HTTP 429 with retryAfter in seconds: MAX_AGENT_WAIT_MINUTES
        // of 1 gives 60. Nothing is written, so a later repeat of the logon runs the whole
        // classification again.
        if (mayBeAuditId.isPresent() && mayBeAuditId.get().getIsWaitForAuditRow()) {
            LOGGER.log(Level.INFO, "Session is reported as managed session, but waiting for audit row to be replicated; so asking agent to wait, auditId: " + mayBeAuditId.get().getAuditId());
            return Response.status(429).entity(
                    new JSONObject()
                            .put("status", false)
                            .put("retryAfter", MAX_AGENT_WAIT_MINUTES * 60)
                            .toString()
            ).type(MediaType.APPLICATION_JSON).build();
        }
        // managed session
        else if (mayBeAuditId.isPresent()) {
            // Managed sessions reuse the password-retrieval audit row's id, resource name and
            // login name, so no new audit or recorded-session row is written for them below.
            isManagedSession = true;
            auditId = mayBeAuditId.get().getAuditId();
            resourceName = mayBeAuditId.get().getResourceName();
            accountName = mayBeAuditId.get().getAccountName();
            accountId = mayBeAuditId.get().getAccountId();
            clientType = mayBeAuditId.get().getClientType();
        } else { // unmanaged session
            // Unmanaged sessions take the agent's resource name, and the account becomes domain,
            // backslash, account name from the event; for example, CORP and alice give CORP\alice.
            resourceName = PersistenceHandler.getResourceName(agent.getResourceId());
            accountName = logonEvent.getString("DomainName") + "\\" + logonEvent.getString("AccountName");
        }

        // Both checks apply only to managed sessions, since clientType and accountId stay null
        // otherwise. A CLIENTTYPE of 19 is refused unless session recording is mandatory, and so
        // is an account whose RDP recording is off. Both answer 403 with EventPushNotAllowed and
        // write nothing.
        if (clientType != null && clientType == 19 && !RemoteConnectUtil.isSessionRecordingMandatory()) {
            return prepareResponse(Response.Status.FORBIDDEN, "EventPushNotAllowed");
        }
        if (accountId != null && !PMPUtils.isRDPRecordingEnabled(accountId)) {
            LOGGER.log(Level.FINEST, "Session is identified as managed session, but RDP recording is not allowed");
            return prepareResponse(Response.Status.FORBIDDEN, "EventPushNotAllowed");
        }

        DataObject sessionEventDataObject;
        if (!isManagedSession) {
            // if not managed session, create a new entry in audit table
            LOGGER.log(Level.FINEST, "Session is identified as unmanaged session, resourceId: {0}, windowsSessionId: {1}",
                    new Object[]{agent.getResourceId(), logonEvent.getLong("SessionId")});

            // An unmanaged logon gets a fresh sensorNewWindowsSessionStarted audit entry. Its id
            // becomes the session's auditId, and its LASTACCESSEDTIME is rewritten to the logon
            // time, the column fetchSessions sorts and pages sessions by.
            DataObject resourceAuditDO = PersistenceHandler.resourceAudit(resourceName, accountName,
                    I18NUtil.getMsg("java.AddAccountAction.NA"),
                    ipAddress != null ? ipAddress : I18NUtil.getMsg("java.AddAccountAction.NA"),
                    AuditConstants.sensorNewWindowsSessionStarted,
                    I18NUserUtil.getMsg("java.audit.sensor.new_windows_session_started.reason.audit", new Object[0])
            );
            if (resourceAuditDO != null && resourceAuditDO.containsTable(auditTableName)) {
                Row row = resourceAuditDO.getFirstRow(auditTableName);
                auditId = row.getLong("AUDITID");

                // the audit time is set to the logon event time
                row.set("LASTACCESSEDTIME", timestamp);

                resourceAuditDO.updateRow(row);
                PersistenceHandler.persistence.update(resourceAuditDO);
            }

            // Marks this as a live WIN session with placeholder file name TMP; sessionEnded later
            // sets ISALIVE false, and updateAllSessionState matches on ISALIVE true and TYPE WIN.
            Row row = new Row(recordedSessionTableName);
            row.set("AUDITID", auditId);
            row.set("FILENAME", "TMP");
            row.set("TYPE", "WIN");
            row.set("ISALIVE", true);
            row.set("ISSPARKSSH", false);

            DataObject dataObject = PersistenceHandler.getNewDO();
            dataObject.addRow(row);
            PersistenceHandler.update(dataObject);
        } else {
            LOGGER.log(Level.FINEST, "Session is identified as managed session, resourceId: {0}, windowsSessionId: {1}, auditId: {2}", new Object[]{agent.getResourceId(), logonEvent.getLong("SessionId"), auditId});
        }

        // Looked up by auditId: this method adds a mapping only when the audit id has none, so a
        // managed logon whose audit row already maps another SessionInstanceId is refused with
        // 400.
        sessionEventDataObject = PersistenceHandler.getObjects(sesionEventMappingsTableName, "AUDITID", auditId);

        if (!sessionEventDataObject.containsTable(sesionEventMappingsTableName)) {
            Row row = new Row(sesionEventMappingsTableName);
            row.set("AUDITID", auditId);
            row.set("START_TIME", timestamp);
            row.set("SESSION_STATE", SessionState.PENDING.getIdentifier());
            // The state starts as PENDING, which sessionEnded and updateAllSessionState require
            // before moving it on. A SessionInstanceId not in UUID form makes UUID.fromString
            // throw IllegalArgumentException out of this method.
            row.set("SESSION_INSTANCE_ID", UUID.fromString(logonEvent.getString("SessionInstanceId")));

            sessionEventDataObject.addRow(row);

            // EVENTS_GROUP_ID is read from the DataObject that add returns. That id links the
            // agent mapping row and is the EventGroupId returned to the agent.
            DataObject addedSessionEventDO = PersistenceHandler.persistence.add(sessionEventDataObject);

            Long eventGroupId = addedSessionEventDO.getFirstRow(sesionEventMappingsTableName).getLong("EVENTS_GROUP_ID");

            // updateAllSessionState joins through this agent-session row to end all of an agent's
            // pending sessions when its sensor stops.
            Row agentSessionMappingRow = new Row(agentSessionMappingsTableName);
            agentSessionMappingRow.set("AGENT_ID", agent.getAgentId());
            agentSessionMappingRow.set("EVENTS_GROUP_ID", eventGroupId);

            DataObject agentSessionMappingDO = PersistenceHandler.getNewDO();
            agentSessionMappingDO.addRow(agentSessionMappingRow);
            PersistenceHandler.persistence.add(agentSessionMappingDO);

            // A second audit entry, sensorSessionMonitored, records that monitoring began and is
            // again stamped with the logon time; a null result or one without the audit table is
            // skipped and the request still succeeds.
            DataObject sessionMonitoredAuditDO = PersistenceHandler.resourceAudit(resourceName, accountName,
                    I18NUtil.getMsg("java.AddAccountAction.NA"),
                    ipAddress != null ? ipAddress : I18NUtil.getMsg("java.AddAccountAction.NA"),
                    AuditConstants.sensorSessionMonitored,
                    I18NUserUtil.getMsg("java.audit.sensor.session_is_monitored.reason.audit", new Object[0])
            );
            if (sessionMonitoredAuditDO != null && sessionMonitoredAuditDO.containsTable(auditTableName)) {
                Row sessionMonitoredAuditrow = sessionMonitoredAuditDO.getFirstRow(auditTableName);
                sessionMonitoredAuditrow.set("LASTACCESSEDTIME", timestamp);
                sessionMonitoredAuditDO.updateRow(sessionMonitoredAuditrow);
                PersistenceHandler.persistence.update(sessionMonitoredAuditDO);
            }

            return Response.ok().entity(new JSONObject()
                    .put("status", true)
                    .put("data", new JSONObject().put("EventGroupId", eventGroupId))
                    .toString()
            ).type(MediaType.APPLICATION_JSON).build();
        } else {
            // there is already a session mapping for this audit id
            return prepareBadResponse("audit id already exists");
        }
    }

    /**
     * Handles an agent's end-of-session report. SESSION_DROPPED and SESSION_ENDED close the one
     * session named by sessionInstanceId and store the reported state. SENSOR_STOPPED closes every
     * pending session linked to the calling agent. Any other parsed state gets 400, and any
     * exception becomes a 500 with unable to update.
     */
    public static Response sessionEnded(HttpServletRequest request, Agent agent) {
        String sessionInstanceId = request.getParameter("sessionInstanceId");
        SessionState sessionState = SessionState.parseState(request.getParameter("sessionState"));

        try {
            switch (sessionState) {
                case SESSION_DROPPED:
                case SESSION_ENDED:
                    if (sessionInstanceId == null || sessionInstanceId.isEmpty()) {
                        return prepareBadResponse("session instance id is not found, cannot proceed");
                    }
                    // Only a mapping still in PENDING moves to the reported state, so a session
                    // already COMPLETED by a logoff event keeps that state; its recorded-session
                    // row is closed either way.
                    updateSessionState(sessionInstanceId, SessionState.PENDING, sessionState);
                    break;

                case SENSOR_STOPPED:
                    // No instance id is needed here; the calling agent's id selects the sessions.
                    updateAllSessionState(agent.getAgentId(), SessionState.PENDING, SessionState.SENSOR_STOPPED);
                    break;

                default:
                    return prepareResponse(Response.Status.BAD_REQUEST, "session state is invalid, cannot proceed");
            }

            return Response.ok()
                    .entity(new JSONObject().put("status", true).toString())
                    .type(MediaType.APPLICATION_JSON).build();
        } catch (Exception exception) {
            return prepareResponse(Response.Status.INTERNAL_SERVER_ERROR, "unable to update");
        }
    }

    /**
     * Runs two updates in sequence. First, the WIN recorded-session row joined by AUDITID to the
     * mapping with this instance id gets ISALIVE false and LENGTH 1. Then the mapping's
     * SESSION_STATE becomes toState only where it still equals fromState. If the second update
     * throws, the first has already been applied.
     */
    private static void updateSessionState(String sessionInstanceId, SessionState fromState, SessionState toState) throws DataAccessException {
        String sessionEventMappingsTableName = MSPUtil.getSessionEventMappingsTableName();
        String recordedSessionTableName = MSPUtil.getRecordedSessionTableName();

        UpdateQuery updateRecordedSessionInfo = new UpdateQueryImpl(recordedSessionTableName);
        updateRecordedSessionInfo.addJoin(new Join(recordedSessionTableName, sessionEventMappingsTableName, new String[]{"AUDITID"}, new String[]{"AUDITID"}, 1));

        Criteria matchSessionInstanceId = new Criteria(Column.getColumn(sessionEventMappingsTableName, "SESSION_INSTANCE_ID"), sessionInstanceId, 0);
        Criteria isAgentSessionCriteria = new Criteria(Column.getColumn(recordedSessionTableName, "TYPE"), "WIN", 0);

        updateRecordedSessionInfo.setCriteria(matchSessionInstanceId.and(isAgentSessionCriteria));
        // handleGetSessionMetaInfo reads ISALIVE and LENGTH; it builds a videoUrl only for rows
        // that are not alive with length above 0 and of type RDP or RC_RDP, so these WIN rows get
        // none.
        updateRecordedSessionInfo.setUpdateColumn("ISALIVE", false);
        updateRecordedSessionInfo.setUpdateColumn("LENGTH", 1);

        UpdateQuery updateSessionEventMapping = new UpdateQueryImpl(sessionEventMappingsTableName);

        Criteria matchSessionState = new Criteria(Column.getColumn(sessionEventMappingsTableName, "SESSION_STATE"), fromState.getIdentifier(), 0);

        updateSessionEventMapping.setCriteria(matchSessionInstanceId.and(matchSessionState));
        updateSessionEventMapping.setUpdateColumn("SESSION_STATE", toState.getIdentifier());

        PersistenceHandler.persistence.update(updateRecordedSessionInfo);
        PersistenceHandler.persistence.update(updateSessionEventMapping);
    }

    /**
     * The same two-step close as updateSessionState, but scoped to an agent. The recorded-session
     * update walks recorded session, mapping and agent-session mapping, and touches only that
     * agent's alive WIN rows. The mapping update moves that agent's fromState mappings to toState.
     */
    private static void updateAllSessionState(Long agentId, SessionState fromState, SessionState toState) throws DataAccessException {
        String sessionEventMappingsTableName = MSPUtil.getSessionEventMappingsTableName();
        String recordedSessionTableName = MSPUtil.getRecordedSessionTableName();
        String agentSessionMappingsTableName = MSPUtil.getAgentSessionMappingsTableName();

        UpdateQuery updateRecordedSessionInfo = new UpdateQueryImpl(recordedSessionTableName);
        updateRecordedSessionInfo.addJoin(new Join(recordedSessionTableName, sessionEventMappingsTableName, new String[]{"AUDITID"}, new String[]{"AUDITID"}, 1));
        updateRecordedSessionInfo.addJoin(new Join(sessionEventMappingsTableName, agentSessionMappingsTableName, new String[]{"EVENTS_GROUP_ID"}, new String[]{"EVENTS_GROUP_ID"}, 1));

        Criteria matchAgentId = new Criteria(Column.getColumn(agentSessionMappingsTableName, "AGENT_ID"), agentId, 0);
        Criteria matchAliveSession = new Criteria(Column.getColumn(recordedSessionTableName, "ISALIVE"), true, 0);
        Criteria matchAgentSessions = new Criteria(Column.getColumn(recordedSessionTableName, "TYPE"), "WIN", 0);

        updateRecordedSessionInfo.setCriteria(matchAgentId.and(matchAliveSession).and(matchAgentSessions));
        updateRecordedSessionInfo.setUpdateColumn("ISALIVE", false);
        updateRecordedSessionInfo.setUpdateColumn("LENGTH", 1);

        UpdateQuery updateSessionEventMapping = new UpdateQueryImpl(sessionEventMappingsTableName);
        updateSessionEventMapping.addJoin(new Join(sessionEventMappingsTableName, agentSessionMappingsTableName, new String[]{"EVENTS_GROUP_ID"}, new String[]{"EVENTS_GROUP_ID"}, 1));

        Criteria matchSessionState = new Criteria(Column.getColumn(sessionEventMappingsTableName, "SESSION_STATE"), fromState.getIdentifier(), 0);

        updateSessionEventMapping.setCriteria(matchAgentId.and(matchSessionState));
        updateSessionEventMapping.setUpdateColumn("SESSION_STATE", toState.getIdentifier());

        PersistenceHandler.persistence.update(updateRecordedSessionInfo);
        PersistenceHandler.persistence.update(updateSessionEventMapping);
    }

    /**
     * Returns the server's current epoch milliseconds, the same unit as the event Time values the
     * agent sends.
     */
    public static Response handleServerTime() {
        return Response.ok().entity(new JSONObject()
                .put("status", true)
                .put("serverTime", System.currentTimeMillis())
                .toString()
        ).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Stores a batch of events posted as a JSON array. Events are filed under the EVENTS_GROUP_ID
     * of their SessionInstanceId's mapping. Events without an instance id or a numeric Time, or
     * whose instance id has no mapping, are dropped silently, and the response still reports
     * success.
     */
    public static Response handleAddEvents(HttpServletRequest request) {
        JSONObject responseData = new JSONObject();
        responseData.put("status", false);

        String eventsString = request.getParameter("events");
        if (eventsString == null) {
            responseData.put("message", "events parameter is not found");
            return Response.status(Response.Status.BAD_REQUEST).entity(responseData.toString()).type(MediaType.APPLICATION_JSON).build();
        }
        final JSONArray events;
        try {
            events = new JSONArray(eventsString);
        } catch (JSONException jsonException) {
            responseData.put("message", "unable to parse events");
            return Response.status(Response.Status.BAD_REQUEST).entity(responseData.toString()).type(MediaType.APPLICATION_JSON).build();
        }

        String sessionEventMappingsTableName = MSPUtil.getSessionEventMappingsTableName();
        String sessionEventsTableName = MSPUtil.getSessionEventsTableName();

        // Per-request caches: eventGroupIdMap keeps the group id of each instance id already
        // looked up, and sessionNotRegisteredMap keeps instance ids found unmapped, so a batch of
        // 200 events from one session costs one mapping lookup.
        HashMap<String, Long> eventGroupIdMap = new HashMap<>();
        HashMap<String, Boolean> sessionNotRegisteredMap = new HashMap<>();

        try {
            DataObject sessionEventsDO = PersistenceHandler.getNewDO();

            // Instance ids that sent a SessionLogoff in this batch; after the events are stored,
            // their mappings are set to COMPLETED.
            Set<String> completedSessionInstanceIds = new HashSet<>();

            for (int i = 0; i < events.length(); i++) {
                // getJSONObject throws for an element that is not an object; the outer catch then
                // answers 500, and nothing from the batch is stored because the write comes after
                // the loop.
                JSONObject event = events.getJSONObject(i);

                final String sessionInstanceId;
                try {
                    sessionInstanceId = event.getString("SessionInstanceId");
                } catch (JSONException jsonException) {
                    continue; // if sessionId not found, skip this event
                }

                // Checked before Time is parsed, so later events of an unmapped session skip both
                // the Time parse and the lookup.
                if (sessionNotRegisteredMap.containsKey(sessionInstanceId)) {
                    continue;
                }

                final Timestamp eventTimestamp;
                try {
                    long timestampMs = event.getLong("Time");
                    eventTimestamp = new Timestamp(timestampMs);
                } catch (Exception exception) {
                    continue; // if Time not found or not number, skip this event
                }

                if (!eventGroupIdMap.containsKey(sessionInstanceId)) {
                    // fill the eventGroupIdMap
                    DataObject sessionEventMappingsDO = PersistenceHandler.getObjects(
                            sessionEventMappingsTableName,
                            "SESSION_INSTANCE_ID",
                            sessionInstanceId
                    );

                    // No mapping exists for this instance id, for example when addNewSession
                    // answered its logon with 403 or 429. It is remembered so its other events in
                    // the batch are skipped without another query.
                    if (!sessionEventMappingsDO.containsTable(sessionEventMappingsTableName)) {
                        // if session not registered, skip
                        sessionNotRegisteredMap.put(sessionInstanceId, true);
                        continue;
                    }

                    Row row = sessionEventMappingsDO.getFirstRow(sessionEventMappingsTableName);
                    Long eventsGroupId = row.getLong("EVENTS_GROUP_ID");
                    eventGroupIdMap.put(sessionInstanceId, eventsGroupId);
                }

                Long eventGroupId = eventGroupIdMap.get(sessionInstanceId);

                // a logoff event marks the session as completed
                if ("SessionLogoff".equals(event.optString("Type"))) {
                    // The logoff event itself is still stored below; only its session's state
                    // changes afterwards.
                    completedSessionInstanceIds.add(sessionInstanceId);
                }

                Row row = new Row(sessionEventsTableName);
                row.set("EVENTS_GROUP_ID", eventGroupId);
                row.set("TIME", eventTimestamp);
                // The instance id is removed before storing, since the session is known through
                // EVENTS_GROUP_ID; fetchSessionEvents adds EventGroupId and AuditId back when
                // reading, and the rest of the event is kept verbatim in EVENT_DATA.
                event.remove("SessionInstanceId");
                row.set("EVENT_DATA", event.toString());
                sessionEventsDO.addRow(row);
            }

            // All kept rows go out in one update call after the loop; a batch where every event
            // was skipped still calls it with an empty DataObject.
            PersistenceHandler.update(sessionEventsDO);

            // Update to Completed state
            try {
                UpdateQuery updateQuery = new UpdateQueryImpl(sessionEventMappingsTableName);
                updateQuery.setUpdateColumn("SESSION_STATE", SessionState.COMPLETED.getIdentifier());
                // ORs one SESSION_INSTANCE_ID equality per logged-off session; for example, two
                // logoffs give id1 OR id2. With no logoff the Optional is empty and no update
                // runs. Unlike sessionEnded, no current-state condition is added, so whatever
                // state the mapping holds becomes COMPLETED.
                Optional<Criteria> mayBeCriteria = completedSessionInstanceIds.stream()
                        .map(sid -> new Criteria(Column.getColumn(sessionEventMappingsTableName, "SESSION_INSTANCE_ID"),
                                sid, 0))
                        .reduce(Criteria::or);
                if (mayBeCriteria.isPresent()) {
                    updateQuery.setCriteria(mayBeCriteria.get());
                    PersistenceHandler.persistence.update(updateQuery);
                }
            } catch (Exception exception) {
                // Only logged: the events are already stored, and the response still reports
                // success.
                LOGGER.log(Level.WARNING, "unable to update session state to completed for ended sessions", exception);
            }

        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "error during adding events, ", exception);
            responseData.put("message", "error during adding events");
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(responseData.toString()).type(MediaType.APPLICATION_JSON).build();
        }

        responseData.put("status", true);
        return Response.ok().entity(responseData.toString()).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Writes the header data a session viewer needs for one auditId. This covers session type and
     * liveness, start time, names from the audit row, the user's language, AI summary flags and
     * permissions, and a videoUrl for finished RDP recordings. Each lookup has its own try block,
     * so a failed step leaves its fields at the defaults set here and the response still reports
     * status true.
     */
    public static void handleGetSessionMetaInfo(HttpServletRequest request, HttpServletResponse response) {
        String SessionEventMappingsTableName = MSPUtil.getSessionEventMappingsTableName();
        String recordedSessionTableName = MSPUtil.getRecordedSessionTableName();
        String userAuditTableName = MSPUtil.getAuditTableName();

        JSONObject responseJson = new JSONObject();
        JSONObject responseData = new JSONObject();
        responseJson.put("data", responseData);
        Long auditId = null;
        Boolean isAISummaryConfigured = false;
        boolean isMSPOrg = false;
        Boolean isAISummaryAlreadyGenerated = false;
        String type = "WIN";
        Long length = -1L;
        Boolean isSparkSSH = false;
        Long startTime = -1L;
        // The localized NA text is the default for the name and address fields when no row is
        // found.
        String NahText = I18NUtil.getMsg("java.AddAccountAction.NA");
        String resourceName = NahText;
        String accountName = NahText;
        String ipAddress = NahText;
        String pmpLoginName = NahText;
        String languageCode = "en";
        Long userId = PersistenceHandler.getUserId(request);
        SessionState sessionState = SessionState.UNKNOWN;
        Boolean isSessionAlive = false;

        try {
            languageCode = I18NUtil.getUserLanguageCode(userId);
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "unable to find user language code, setting default to en", exception);
        }
        try {
            isAISummaryConfigured = PMPPAMAIConnector.pmpPamAIAccess.isAIEnabledFeature("Recorded Windows Events Session Summary");
            // isMSPOrg compares the thread's org id with the MSP org id as strings. If the AI
            // feature check throws first, isMSPOrg is never evaluated and stays false, which makes
            // isDisableAI true.
            isMSPOrg = MSPUtil.getOrgIdFromThreadLocal().equals(MSPUtil.getMSPOrgId().toString());
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "unable to find if the win events ai summary is enabled or not", exception);
        }
        // A missing or non-numeric auditId leaves it null. None of the database fields are then
        // filled, and the later put of a null value makes org.json leave auditId out of data.
        try {
            auditId = Long.parseLong(request.getParameter("auditId"));
        } catch (Exception exception) {
            LOGGER.log(Level.WARNING, "unable to parse request param, auditId", exception);
        }

        if (auditId != null) {
            try {
                isAISummaryAlreadyGenerated = SessionSummaryUtils.isSummaryPresent(auditId);
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE,"unable to find is AISummary Already Generated", exception);
            }
            try {
                SelectQuery selectQuery = new SelectQueryImpl(new Table(recordedSessionTableName));
                selectQuery.addSelectColumn(Column.getColumn(recordedSessionTableName, "AUDITID"));
                selectQuery.addSelectColumn(Column.getColumn(recordedSessionTableName, "TYPE"));
                selectQuery.addSelectColumn(Column.getColumn(recordedSessionTableName, "LENGTH"));
                selectQuery.addSelectColumn(Column.getColumn(recordedSessionTableName, "ISSPARKSSH"));
                selectQuery.addSelectColumn(Column.getColumn(recordedSessionTableName, "ISALIVE"));
                selectQuery.addSelectColumn(Column.getColumn(userAuditTableName, "AUDITID"));
                selectQuery.addSelectColumn(Column.getColumn(userAuditTableName, "RESOURCENAME"));
                selectQuery.addSelectColumn(Column.getColumn(userAuditTableName, "IPADDRESS"));
                selectQuery.addSelectColumn(Column.getColumn(userAuditTableName, "USERNAME"));
                selectQuery.addSelectColumn(Column.getColumn(userAuditTableName, "LOGINNAME"));
                selectQuery.addSelectColumn(Column.getColumn(userAuditTableName, "OPERATEDBY"));
                selectQuery.addSelectColumn(Column.getColumn(SessionEventMappingsTableName, "AUDITID"));
                selectQuery.addSelectColumn(Column.getColumn(SessionEventMappingsTableName, "EVENTS_GROUP_ID"));
                selectQuery.addSelectColumn(Column.getColumn(SessionEventMappingsTableName, "START_TIME"));
                selectQuery.addSelectColumn(Column.getColumn(SessionEventMappingsTableName, "SESSION_STATE"));
                selectQuery.addJoin(new Join(recordedSessionTableName, SessionEventMappingsTableName, new String[]{"AUDITID"}, new String[]{"AUDITID"}, 1));
                selectQuery.addJoin(new Join(recordedSessionTableName, userAuditTableName, new String[]{"AUDITID"}, new String[]{"AUDITID"}, 1));

                selectQuery.setCriteria(new Criteria(Column.getColumn(recordedSessionTableName, "AUDITID"), auditId, 0));

                DataObject dataObject = PersistenceHandler.persistence.get(selectQuery);
                // getRow fetches the mapping and audit rows joined to the recorded-session row. A
                // missing mapping row leaves startTime at -1 and passes null to parseState. A
                // missing audit row makes getString throw, which is caught after type, length and
                // liveness were already set.
                if (dataObject.containsTable(recordedSessionTableName)) {
                    Row recordedSessionInfoRow = dataObject.getFirstRow(recordedSessionTableName);
                    Row sessionEventMapRow = dataObject.getRow(SessionEventMappingsTableName, recordedSessionInfoRow);
                    Row userAuditRow = dataObject.getRow(userAuditTableName, recordedSessionInfoRow);

                    type = recordedSessionInfoRow.getString("TYPE");
                    length = recordedSessionInfoRow.getLong("LENGTH");
                    isSparkSSH = recordedSessionInfoRow.getBoolean("ISSPARKSSH");
                    isSessionAlive = recordedSessionInfoRow.getBoolean("ISALIVE");

                    Timestamp time = (sessionEventMapRow != null) ? sessionEventMapRow.getTimestamp("START_TIME") : null;
                    if (time != null) {
                        startTime = time.getTime();
                    }

                    Integer sessionStateNumber = (sessionEventMapRow != null) ? sessionEventMapRow.getInt("SESSION_STATE") : null;
                    sessionState = SessionState.parseState(sessionStateNumber);
                    resourceName = userAuditRow.getString("RESOURCENAME");
                    accountName = userAuditRow.getString("LOGINNAME");
                    ipAddress = userAuditRow.getString("IPADDRESS");
                    pmpLoginName = userAuditRow.getString("OPERATEDBY");
                }
            } catch (Exception exception) {
                LOGGER.log(Level.SEVERE, "unable to fetch audit meta info", exception);
            }
        }

        responseData.put("auditId", auditId);
        responseData.put("isAISummaryConfigured", isAISummaryConfigured);
        responseData.put("isAISummaryAlreadyGenerated", isAISummaryAlreadyGenerated);
        responseData.put("type", type);
        responseData.put("length", length);
        responseData.put("isSparkSSH", isSparkSSH);
        responseData.put("startTime", startTime);
        responseData.put("resourceName", resourceName);
        responseData.put("accountName", accountName);
        responseData.put("ipAddress", ipAddress);
        responseData.put("pmpLoginName", pmpLoginName);
        responseData.put("languageCode", languageCode);
        // AI is disabled in three cases: the org is not the MSP org, or the AI summary feature is
        // off and the user lacks User_Artificial_Intelligence, or the user has neither
        // RemoteSessionRecording nor User_Artificial_Intelligence. For example, in the MSP org
        // with the feature on, a user with only RemoteSessionRecording gets false.
        responseData.put("isDisableAI", !isMSPOrg ||
                (!isAISummaryConfigured &&
                !request.isUserInRole(Roles.FeatureRole.get("User_Artificial_Intelligence").roleName)) ||
                (!request.isUserInRole(Roles.FeatureRole.get("RemoteSessionRecording").roleName) &&
                !request.isUserInRole(Roles.FeatureRole.get("User_Artificial_Intelligence").roleName)));
        responseData.put("isRegenerateEnabled", request.isUserInRole(Roles.FeatureRole.get("User_Artificial_Intelligence").roleName));
        responseData.put("isAIConfigureEnabled", request.isUserInRole(Roles.FeatureRole.get("Manage_Artificial_Intelligence").roleName));
        responseData.put("sessionState", sessionState.getValue());
        responseData.put("isSessionAlive", isSessionAlive);
        // Length stays -1 unless the row was found, so auditId is non-null whenever a URL is
        // formatted with %d. Only RDP and RC_RDP types get a URL, each pointing to its own player
        // path.
        if (!isSessionAlive && length > 0) {
            if ("RDP".equals(type)) {
                responseData.put("videoUrl", String.format("RDPPlayer.cc?showTitleBar=false&auditId=%d&type=%s&isSparkSSH=%s", auditId, type, isSparkSSH ? "true" : "false"));
            } else if ("RC_RDP".equals(type)) {
                responseData.put("videoUrl", String.format("/servlet/getSessionRecording?AUDIT_ID=%d", auditId));
            }
        }

        response.setContentType(MediaType.APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        responseJson.put("status", true); //No I18N
        writeOutputResponse(response, responseJson.toString());
    }

    // remaps the sessionEventsMap and recordedSession when they get out of sync
    public static Response remapSession(HttpServletRequest request) {
        // Repoints the session-event mapping of a sessionInstanceId to another auditId, then
        // deletes the WIN recorded-session row of the audit id it pointed to before. It answers
        // success without changes when no mapping exists for the instance id, when the mapping
        // already points at auditId, or when auditId has no audit row. Parse failures give 400,
        // and any exception in the lookups or updates gives 500.
        String sessionEventMappingsTableName = MSPUtil.getSessionEventMappingsTableName();
        String recordedSessionTableName = MSPUtil.getRecordedSessionTableName();
        String auditTableName = MSPUtil.getAuditTableName();

        String auditIdParam = request.getParameter("auditId");
        String sessionInstanceIdParam = request.getParameter("sessionInstanceId");

        JSONObject responseData = new JSONObject();
        responseData.put("status", false);
        long auditId;
        try {
            auditId = Long.parseLong(auditIdParam);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "unable to parse auditId", exception);
            responseData.put("message", "unable to parse auditId");
            return Response.status(Response.Status.BAD_REQUEST).entity(responseData.toString()).type(MediaType.APPLICATION_JSON).build();
        }
        UUID sessionInstanceId;
        try {
            sessionInstanceId = UUID.fromString(sessionInstanceIdParam);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "unable to parse sessionInstanceId", exception);
            responseData.put("message", "unable to parse sessionInstanceId");
            return Response.status(Response.Status.BAD_REQUEST).entity(responseData.toString()).type(MediaType.APPLICATION_JSON).build();
        }
        try {
            DataObject sessionEventsMapDO = PersistenceHandler.getObjects(
                    sessionEventMappingsTableName,
                    new Criteria(Column.getColumn(sessionEventMappingsTableName, "SESSION_INSTANCE_ID"), sessionInstanceId, 0)
            );
            if (sessionEventsMapDO.containsTable(sessionEventMappingsTableName)) {
                Row sessionEventsMapRow = sessionEventsMapDO.getFirstRow(sessionEventMappingsTableName);
                Long presentAuditId = sessionEventsMapRow.getLong("AUDITID");
                // presentAuditId is unboxed for the comparison with the primitive auditId, so a
                // mapping with a null AUDITID throws here and ends in the 500 branch.
                if (presentAuditId == auditId) {
                    // no mapping changed required
                    responseData.put("status", true);
                    return Response.ok().entity(responseData.toString()).type(MediaType.APPLICATION_JSON).build();
                }

                // check if the auditId alraedy in audit
                DataObject auditTableRecDO = PersistenceHandler.getObjects(auditTableName, "AUDITID", auditId);
                // The target must already exist in the audit table. Events stay attached to the
                // mapping by EVENTS_GROUP_ID, so changing its AUDITID moves the whole event
                // history to the new audit entry.
                if (auditTableRecDO.containsTable(auditTableName)) {
                    // update the sessionEventsMap
                    sessionEventsMapRow.set("AUDITID", auditId);
                    sessionEventsMapDO.updateRow(sessionEventsMapRow);

                    PersistenceHandler.update(sessionEventsMapDO);
                    // after mapping is remapped, remove the previous auditId's record from the recorded session
                    DeleteQuery deleteWrongRecordedSession = new DeleteQueryImpl(recordedSessionTableName);
                    // Only the old audit id's WIN recorded-session row is deleted; the old audit
                    // entry is left in place. The mapping update runs first, so a failing delete
                    // leaves the mapping already moved and answers 500.
                    deleteWrongRecordedSession.setCriteria(
                            new Criteria(Column.getColumn(recordedSessionTableName, "AUDITID"), presentAuditId, 0)
                                    .and(new Criteria(Column.getColumn(recordedSessionTableName, "TYPE"), "WIN", 0))
                    );
                    PersistenceHandler.persistence.delete(deleteWrongRecordedSession);
                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "unable to check and remap, recorded-session <-> events", exception);
            responseData.put("message", "unable to update");
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(responseData.toString()).type(MediaType.APPLICATION_JSON).build();
        }

        responseData.put("status", true);
        return Response.ok().entity(responseData.toString()).type(MediaType.APPLICATION_JSON).build();
    }

    /**
     * Parses as a double and truncates toward zero, so 12.9 gives 12, 1e3 gives 1000 and -7.5
     * gives -7; text that does not parse gives empty, while NaN parses and becomes 0.
     */
    private static Optional<Long> tryNumeric(String number) {
        try {
            return Optional.of(Double.valueOf(Double.parseDouble(number)).longValue());
        } catch (Exception exception) {
            return Optional.empty();
        }
    }

    /**
     * Copies the request parameters into SessionParams and hands them to fetchSessionEvents; the
     * raw strings go to the setters, which decide how missing values are read. A request without
     * cursorId is a first page, so it alone asks for the total row count. A failed fetch still
     * writes its JSON body, with HTTP 500.
     */
    public static void handleGetSessionEvents(HttpServletRequest request, HttpServletResponse response) {
        SessionParams sessionParams = new SessionParams();

        sessionParams.setAuditId(request.getParameter("auditId")); // this is required

        // optional
        sessionParams.setSearchText(request.getParameter("search"));
        sessionParams.setEventsFilter(request.getParameter("eventsFilter"));
        sessionParams.setPageSize(request.getParameter("pageSize"));

        sessionParams.setCursorId(request.getParameter("cursorId"));
        sessionParams.setCursorTime(request.getParameter("cursorTime"));
        sessionParams.setAscending(request.getParameter("isAscending"));
        sessionParams.setTotalRowCountNeeded(sessionParams.getCursorId() == null);
        sessionParams.setHideSensorEvents(request.getParameter("isHideSensorEvents"));
        sessionParams.setShowOnlyUserStartedProcesses(request.getParameter("isShowOnlyUserStartedProcesses"));

        JSONObject payload = fetchSessionEvents(sessionParams);

        if (!payload.optBoolean("status", false)) {
            response.setStatus(500);
        }

        response.setContentType(MediaType.APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        writeOutputResponse(response, payload.toString());
    }

    /**
     * Adds the join chain shared by the event query and the three session queries. Events join the
     * mapping by EVENTS_GROUP_ID, the mapping joins recorded sessions by AUDITID, and those join
     * audit rows by AUDITID. Criteria from addSessionEventsCriteria can then refer to columns of
     * any of these tables.
     */
    private static void addSessionEventsJoins(SelectQuery selectQuery, SessionParams sessionParams) {
        String sessionEventMappingsTableName = MSPUtil.getSessionEventMappingsTableName();
        String sessionEventsTableName = MSPUtil.getSessionEventsTableName();
        String recordedSessionTableName = MSPUtil.getRecordedSessionTableName();
        String userAuditTableName = MSPUtil.getAuditTableName();

        selectQuery.addJoin(new Join(
                sessionEventsTableName, sessionEventMappingsTableName, new String[]{"EVENTS_GROUP_ID"}, new String[]{"EVENTS_GROUP_ID"}, 1
        ));
        selectQuery.addJoin(new Join(
                sessionEventMappingsTableName, recordedSessionTableName, new String[]{"AUDITID"}, new String[]{"AUDITID"}, 1
        ));
        selectQuery.addJoin(new Join(
                recordedSessionTableName, userAuditTableName, new String[]{"AUDITID"}, new String[]{"AUDITID"}, 1
        ));
    }

    /**
     * Replaces each escape made of a backslash, the letter u and four hex digits with the
     * character it names, and leaves other text as it is. quoteReplacement keeps a resulting
     * backslash or dollar sign from being read as a group reference by appendReplacement.
     */
    public static String unescapeUnicode(String input) {
        Pattern pattern = Pattern.compile("\\\\u[0-9a-fA-F]{4}");
        Matcher matcher = pattern.matcher(input);
        StringBuffer decodedString = new StringBuffer();

        while (matcher.find()) {
            String unicodeSequence = matcher.group();
            // The four hex digits are parsed in base 16 into one UTF-16 char. Two escapes forming
            // a surrogate pair therefore become two chars that together still form the one
            // character.
            char unicodeChar = (char) Integer.parseInt(unicodeSequence.substring(2), 16);
            matcher.appendReplacement(decodedString, Matcher.quoteReplacement(Character.toString(unicodeChar)));
        }

        matcher.appendTail(decodedString);

        return decodedString.toString();
    }

    /**
     * Builds the WHERE clause shared by the event and session queries from SessionParams. It can
     * match the auditId, run a free-text search, filter by event type, hide events from the
     * sensor's own process, and hide background processes. Each part is an Optional; absent parts
     * are dropped and the rest are ANDed and set on the query. With none present, the query's
     * criteria are left untouched. The JSON_* function columns read attributes from inside the
     * EVENT_DATA JSON text.
     */
    private static void addSessionEventsCriteria(SelectQuery selectQuery, SessionParams sessionParams) {
        // Util tables
        String sessionEventsTableName = MSPUtil.getSessionEventsTableName();
        String recordedSessionTableName = MSPUtil.getRecordedSessionTableName();

        // Attributes searched as text, with a contains-style pattern against their lower-cased
        // values.
        List<String> textAttributes = Arrays.asList(
                "DomainName",
                "AccountName",
                "ProtocolType",
                "ProcessName",
                "ExecutablePath",
                "KeyStroke",
                "Characters",
                "Title",
                "Command",
                "CommandLine"
        );

        // Attributes compared for equality when the search text parses as a number.
        List<String> numberAttributes = Arrays.asList(
                "ProcessId",
                "SessionId"
        );
        // The event Type values the eventsFilter parameter can select; a Type missing from this
        // list cannot be filtered for.
        List<String> filterNames = Arrays.asList(
                "SessionLogon",
                "SessionLogoff",
                "ProcessCreation",
                "ProcessTermination",
                "CommandLine",
                "ActiveWindow",
                "KeyStroke"
        );
        String agentFilePrefix = "SessionLogger";
        // When sensor events are hidden, events whose ProcessName or ExecutablePath contains
        // sessionlogger, compared in lower case, are removed.
        List<String> agentPrefixAreaAttributes = Arrays.asList(
                "ProcessName",
                "ExecutablePath"
        );

        Optional<Criteria> mayBeAuditIdCriteria = Optional.empty();
        Optional<Criteria> mayBeSearchCriteria = Optional.empty();
        Optional<Criteria> mayBeFilterCriteria = Optional.empty();
        Optional<Criteria> mayBeIgnoreAgentEventsCriteria = Optional.empty();
        Optional<Criteria> mayBeShowOnlyUserStartedProcessesCriteria = Optional.empty();

        mayBeAuditIdCriteria = sessionParams.getAuditId() != null
                ? Optional.of(new Criteria(Column.getColumn(
                recordedSessionTableName,
                "AUDITID",
                recordedSessionTableName + "_AUDITID"
        ), sessionParams.getAuditId(), 0))
                : Optional.empty();

        if (sessionParams.getSearchText() != null && !sessionParams.getSearchText().trim().isEmpty()) {
            String loweredSearchText = sessionParams.getSearchText().trim().toLowerCase();
            // The text is trimmed and lower-cased to match the JSON_TEXT_LOWER values. escapeJava
            // then escapes backslashes, quotes and control characters and turns non-ASCII
            // characters into backslash-u escapes, which unescapeUnicode turns back. The net
            // effect: c:\temp becomes c:\\temp, while an accented letter stays as it is.
            String escapedEncodedSearchText = StringEscapeUtils.escapeJava(loweredSearchText);
            String unicodeTranslatedSearchText = unescapeUnicode(escapedEncodedSearchText);
            // Literal * and ? are backslash-escaped before the text is wrapped in *, so a search
            // for a*b becomes the pattern *a\*b* and matches those three characters anywhere in
            // the value.
            String starEscapedSearchText = unicodeTranslatedSearchText.replace("*", "\\*");
            String questionEscapedSearchText = starEscapedSearchText.replace("?", "\\?");
            String processedSearchText = "*" + questionEscapedSearchText + "*";

            Optional<Criteria> mayBeTextAttributesCriteria = textAttributes.stream()
                    .map(attributeName -> {
                        Column attributeColumn = Column.createFunction(
                                "JSON_TEXT_LOWER",
                                new Object[]{
                                        Column.getColumn(sessionEventsTableName, "EVENT_DATA"),
                                        ColumnFunctionConstants.encodeJsonAttributeName(attributeName)
                                }
                        );
                        attributeColumn.setDataType("CHAR");
                        attributeColumn.setColumnAlias(attributeName);
                        return attributeColumn;
                    }).map(attributeColumn -> new Criteria(
                            attributeColumn, /* criteria col */
                            processedSearchText, /* search value */
                            2, /* like */
                            false
                    )).reduce(Criteria::or);

            // A numeric search such as 4120 adds ProcessId = 4120 OR SessionId = 4120, and that is
            // ORed with the text matches, so events containing 4120 in any text attribute also
            // match.
            Optional<Long> mayBeNumberSearch = tryNumeric(sessionParams.getSearchText());

            Optional<Criteria> mayBeNumberAttributeCriteria = mayBeNumberSearch.isPresent()
                    ? numberAttributes.stream().map(attributeName -> {
                Column attributeColumn = Column.createFunction(
                        "JSON_INTEGER",
                        new Object[]{
                                Column.getColumn(sessionEventsTableName, "EVENT_DATA"),
                                ColumnFunctionConstants.encodeJsonAttributeName(attributeName)
                        }
                );
                attributeColumn.setDataType("INTEGER");
                attributeColumn.setColumnAlias(attributeName);
                return attributeColumn;
            }).map(attributeColumn -> new Criteria(
                    attributeColumn, /* criteria col */
                    mayBeNumberSearch.get(), /* search value */
                    0
            )).reduce(Criteria::or)
                    : Optional.empty();

            mayBeSearchCriteria = Stream.of(mayBeTextAttributesCriteria, mayBeNumberAttributeCriteria)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .reduce(Criteria::or);
        }

        // Each listed type that the eventsFilter value contains becomes a Type equality, and these
        // are ORed; if eventsFilter names none of them, no type condition is added and all types
        // are returned.
        mayBeFilterCriteria = filterNames.stream().filter(sessionParams.getEventsFilter()::contains).map(eventType -> {
            Column attributeColumn = Column.createFunction(
                    "JSON_TEXT",
                    new Object[]{
                            Column.getColumn(sessionEventsTableName, "EVENT_DATA"),
                            ColumnFunctionConstants.encodeJsonAttributeName("Type") // Type String
                    }
            );
            attributeColumn.setDataType("CHAR");
            attributeColumn.setColumnAlias("Type");
            return new Criteria(
                    attributeColumn, /* criteria col */
                    eventType, /* search value */
                    0
            );
        }).reduce(Criteria::or);

        if (sessionParams.getHideSensorEvents()) {
            mayBeIgnoreAgentEventsCriteria = agentPrefixAreaAttributes.stream().map(attributeName -> {
                Column attributeColumn = Column.createFunction(
                        "JSON_TEXT_LOWER",
                        new Object[]{
                                Column.getColumn(sessionEventsTableName, "EVENT_DATA"),
                                ColumnFunctionConstants.encodeJsonAttributeName(attributeName)
                        }
                );
                attributeColumn.setDataType("CHAR");
                attributeColumn.setColumnAlias(attributeName);
                return attributeColumn;
            }).map(attributeColumn -> {
                // For one attribute, an event passes when the value is missing or does not match
                // *sessionlogger*. The two attributes are ANDed, so either one naming
                // sessionlogger hides the event.
                return new Criteria(
                        attributeColumn, /* criteria col */
                        null, /* search value */
                        0
                ).or(new Criteria(
                        attributeColumn, /* criteria col */
                        ("*" + agentFilePrefix + "*").toLowerCase(), /* search value */
                        3, /* not like */
                        false
                ));
            }).reduce(Criteria::and);
        }

        if (sessionParams.getShowOnlyUserStartedProcesses()) {
            Column attributeColumn = Column.createFunction("JSON_BOOLEAN", new Object[]{
                    Column.getColumn(sessionEventsTableName, "EVENT_DATA"),
                    ColumnFunctionConstants.encodeJsonAttributeName("IsBackground")
            });
            attributeColumn.setDataType("BOOLEAN");
            attributeColumn.setColumnAlias("IsBackground");
            // Keeps events whose IsBackground is missing or false, so events that carry no such
            // attribute stay visible.
            mayBeShowOnlyUserStartedProcessesCriteria = Optional.of(new Criteria(attributeColumn, null, 0)
                    .or(new Criteria(attributeColumn, false, 0))
            );
        }

        // The five optional parts are ANDed; for example, an auditId plus a search gives auditId
        // AND (text OR number matches).
        Optional<Criteria> mayBeCriteria = Stream.of(
                mayBeAuditIdCriteria,
                mayBeSearchCriteria,
                mayBeFilterCriteria,
                mayBeIgnoreAgentEventsCriteria,
                mayBeShowOnlyUserStartedProcessesCriteria
        ).filter(Optional::isPresent).map(Optional::get).reduce(Criteria::and);

        mayBeCriteria.ifPresent(selectQuery::setCriteria);
    }

    /**
     * Returns one page of events as JSON. The body starts with status false and an empty events
     * array, so any exception returns that body with the echo fields filled; success sets status
     * true. The data carries cursorId and cursorTime of the last row for the caller to send back
     * for the next page, plus total when isTotalRowCountNeeded is set.
     */
    public static JSONObject fetchSessionEvents(SessionParams sessionParams) {
        // Util tables
        String sessionEventMappingsTableName = MSPUtil.getSessionEventMappingsTableName();
        String sessionEventsTableName = MSPUtil.getSessionEventsTableName();
        String recordedSessionTableName = MSPUtil.getRecordedSessionTableName();

        JSONObject responseJson = new JSONObject();
        JSONObject responseData = new JSONObject();
        responseJson.put("status", false);
        responseJson.put("data", responseData);
        responseData.put("events", new JSONArray());
        responseData.put("search", sessionParams.getSearchText());
        responseData.put("eventsFilter", sessionParams.getEventsFilter());
        responseData.put("auditId", sessionParams.getAuditId());
        responseData.put("isHideSensorEvents", sessionParams.getHideSensorEvents());
        responseData.put("isShowOnlyUserStartedProcesses", sessionParams.getShowOnlyUserStartedProcesses());

        // searchEncoded is the HTML-encoded search text; search itself is echoed as received.
        responseData.put("searchEncoded", PasstrixliteUtil.encodeHTML(sessionParams.getSearchText()));

        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table(sessionEventsTableName)); // Main table
            selectQuery.addSelectColumn(Column.getColumn(sessionEventsTableName, "EVENT_ID", sessionEventsTableName + "_EVENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn(sessionEventsTableName, "EVENTS_GROUP_ID", sessionEventsTableName + "_EVENTS_GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn(sessionEventsTableName, "TIME", sessionEventsTableName + "_TIME"));
            selectQuery.addSelectColumn(Column.getColumn(sessionEventsTableName, "EVENT_DATA", sessionEventsTableName + "_EVENT_DATA"));
            selectQuery.addSelectColumn(Column.getColumn(sessionEventMappingsTableName, "AUDITID", sessionEventMappingsTableName + "_AUDITID"));
            selectQuery.addSelectColumn(Column.getColumn(sessionEventMappingsTableName, "EVENTS_GROUP_ID", sessionEventMappingsTableName + "_EVENTS_GROUP_ID"));
            selectQuery.addSelectColumn(Column.getColumn(recordedSessionTableName, "AUDITID", recordedSessionTableName + "_AUDITID")); // for Specific auditId filter
            // total starts at 0 so that an empty first page still reports it; TOTAL_ROW_COUNT is a
            // function column present on each row, and each record below writes the same value
            // again.
            if (sessionParams.isTotalRowCountNeeded()) {
                responseData.put("total", 0);
                Column totalRowCount = Column.createFunction("TOTAL_ROW_COUNT", new Object[]{});
                totalRowCount.setDataType("BIGINT");
                totalRowCount.setColumnAlias("TOTAL_ROW_COUNT");
                selectQuery.addSelectColumn(totalRowCount);
            }
            // The mapping's START_TIME is selected only when an auditId is given, and is then
            // returned as data.startTime.
            if (sessionParams.getAuditId() != null) {
                selectQuery.addSelectColumn(Column.getColumn(sessionEventMappingsTableName, "START_TIME", sessionEventMappingsTableName + "_START_TIME"));
            }
            addSessionEventsJoins(selectQuery, sessionParams);
            addSessionEventsCriteria(selectQuery, sessionParams);

            if (sessionParams.getCursorId() != null && sessionParams.getCursorTime() != null) {
                Criteria timeCriteria = new Criteria(Column.getColumn(sessionEventsTableName, "TIME", sessionEventsTableName + "_TIME"), sessionParams.getCursorTime(), sessionParams.getAscending() ? 5 : 7);
                Criteria timeEqualCriteria = new Criteria(Column.getColumn(
                        sessionEventsTableName,
                        "TIME",
                        sessionEventsTableName + "_TIME"
                ), sessionParams.getCursorTime(), 0);
                Criteria cursorIdCriteria = new Criteria(Column.getColumn(sessionEventsTableName, "EVENT_ID", sessionEventsTableName + "_EVENT_ID"), sessionParams.getCursorId(), sessionParams.getAscending() ? 5 : 7);

                // Keyset paging: a row must have a TIME beyond cursorTime, or the same TIME and an
                // EVENT_ID beyond cursorId, with the comparison direction chosen by isAscending.
                // This mirrors the TIME then EVENT_ID sort below, so events sharing a timestamp
                // are neither repeated nor skipped across pages.
                Criteria cursorCriteria = timeCriteria.or(timeEqualCriteria.and(cursorIdCriteria));
                // setCriteria replaces, so the filter criteria already on the query are read back
                // and ANDed with the cursor condition.
                selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(cursorCriteria) : cursorCriteria);
            }

            selectQuery.addSortColumn(new SortColumn(Column.getColumn(sessionEventsTableName, "TIME", sessionEventsTableName + "_TIME"), sessionParams.getAscending()));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(sessionEventsTableName, "EVENT_ID", sessionEventsTableName + "_EVENT_ID"), sessionParams.getAscending()));

            // Page size is clamped to 10..100: 5 gives 10, 50 stays 50, and 500 gives 100. The
            // range always starts at 0 because the cursor, not an offset, selects the page.
            int clampedPageSize = Math.max(sessionParams.getPageSize(), 10);
            clampedPageSize = Math.min(clampedPageSize, 100); // min:10, max:100
            selectQuery.setRange(new Range(0, clampedPageSize));

            JSONArray events = responseData.getJSONArray("events");

            // try-with-resources closes the record stream; each record becomes one event JSON, in
            // sort order.
            try (Stream<com.zoho.mickey.ds.Record> recordStream = Records.query(selectQuery).stream()) {
                recordStream.forEach(record -> {
                    if (sessionParams.isTotalRowCountNeeded()) {
                        responseData.put("total", record.getLong("TOTAL_ROW_COUNT"));
                    }

                    // getTime throws if the mapping's START_TIME is null, which turns the whole
                    // fetch into the status false body.
                    if (sessionParams.getAuditId() != null) {
                        Timestamp startTime = record.getTimestamp(sessionEventMappingsTableName + "_START_TIME");
                        responseData.put("startTime", startTime.getTime());
                    }

                    String jsonString = record.getString(sessionEventsTableName + "_EVENT_DATA");

                    // EVENT_DATA is parsed back to JSON and given EventId, EventGroupId, Time in
                    // epoch ms (-1 when null) and AuditId. These overwrite any same-named keys
                    // stored from the agent, such as its own Time.
                    JSONObject eventJson = new JSONObject(jsonString);
                    eventJson.put("EventId", record.getLong(sessionEventsTableName + "_EVENT_ID"));
                    eventJson.put("EventGroupId", record.getLong(sessionEventsTableName + "_EVENTS_GROUP_ID"));

                    Timestamp time = record.getTimestamp(sessionEventsTableName + "_TIME");
                    eventJson.put("Time", time != null ? time.getTime() : -1L);

                    // AuditId comes from the mapping, so after remapSession the new audit id is
                    // reported.
                    eventJson.put("AuditId", record.getLong(sessionEventMappingsTableName + "_AUDITID"));

                    // Overwritten on every record, so after the loop they hold the last row's
                    // EventId and Time, the position to continue from.
                    responseData.put("cursorId", eventJson.getLong("EventId"));
                    responseData.put("cursorTime", eventJson.getLong("Time"));

                    // HTML encoding runs after the extra fields are added and covers every
                    // top-level string value; numbers, booleans and nested objects or arrays are
                    // left as they are.
                    eventJson.keySet().forEach(key -> {
                        Object value = eventJson.get(key);
                        if (value instanceof String) {
                            eventJson.put(key, PasstrixliteUtil.encodeHTML(String.valueOf(value)));
                        }
                    });

                    events.put(eventJson);
                });
            }

            responseJson.put("status", true); // No I18N
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "failed to fetch events", exception);
        }

        return responseJson;
    }

    /**
     * Same parameter handling as handleGetSessionEvents, plus eventsCategory and without auditId;
     * fetchSessions does the work, and a failed fetch writes its body with HTTP 500.
     */
    public static void handleGetSessions(HttpServletRequest request, HttpServletResponse response) {
        SessionParams sessionParams = new SessionParams();

        // optional
        sessionParams.setSearchText(request.getParameter("search"));
        sessionParams.setEventsFilter(request.getParameter("eventsFilter"));
        sessionParams.setEventsCategory(request.getParameter("eventsCategory"));
        sessionParams.setPageSize(request.getParameter("pageSize"));

        sessionParams.setCursorId(request.getParameter("cursorId"));
        sessionParams.setCursorTime(request.getParameter("cursorTime"));
        sessionParams.setAscending(request.getParameter("isAscending"));
        sessionParams.setTotalRowCountNeeded(sessionParams.getCursorId() == null);
        sessionParams.setHideSensorEvents(request.getParameter("isHideSensorEvents"));
        sessionParams.setShowOnlyUserStartedProcesses(request.getParameter("isShowOnlyUserStartedProcesses"));

        JSONObject payload = fetchSessions(sessionParams);

        if (!payload.optBoolean("status", false)) {
            response.setStatus(500);
        }

        response.setContentType(MediaType.APPLICATION_JSON);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());

        writeOutputResponse(response, payload.toString());
    }

    /**
     * Lists sessions that have at least one event matching the shared filters, one row per audit
     * entry, paged by LASTACCESSEDTIME then AUDITID. When a total is requested, it also runs two
     * COUNT_DISTINCT queries over audit ids, one per category, and reports managedCount,
     * unmanagedCount and their sum. Like fetchSessionEvents, it starts from a status false body
     * and sets true only when every query succeeds.
     */
    public static JSONObject fetchSessions(SessionParams sessionParams) {
        String sessionEventsTableName = MSPUtil.getSessionEventsTableName();
        String recordedSessionTableName = MSPUtil.getRecordedSessionTableName();
        String userAuditTableName = MSPUtil.getAuditTableName();

        JSONObject responseJson = new JSONObject();
        JSONObject responseData = new JSONObject();
        responseJson.put("status", false);
        responseJson.put("data", responseData);
        responseData.put("sessions", new JSONArray());
        responseData.put("eventsFilter", sessionParams.getEventsFilter());
        // Any category other than ALL and MANAGED is echoed as unmanaged.
        responseData.put("eventsCategory", sessionParams.getEventsCategory() == SessionParams.EventsCategory.ALL ? "all" : sessionParams.getEventsCategory() == SessionParams.EventsCategory.MANAGED ? "managed" : "unmanaged");
        responseData.put("search", sessionParams.getSearchText());
        responseData.put("isHideSensorEvents", sessionParams.getHideSensorEvents());
        responseData.put("isShowOnlyUserStartedProcesses", sessionParams.getShowOnlyUserStartedProcesses());

        try {
            // Built from UNMANAGED_SESSION_TYPES with one criterion per type on recorded-session
            // TYPE, joined by AND; it is the condition applied for the managed category and for
            // managedCount, and the one built from MANAGED_SESSION_TYPES serves the unmanaged
            // side.
            Optional<Criteria> removeUnManagedCriteria = SessionRecordingConstants.UNMANAGED_SESSION_TYPES
                    .stream()
                    .map(type -> new Criteria(Column.getColumn(recordedSessionTableName, "TYPE", "TYPE"), type, 1))
                    .reduce(Criteria::and);

            Optional<Criteria> removeManagedCriteria = SessionRecordingConstants.MANAGED_SESSION_TYPES
                    .stream()
                    .map(type -> new Criteria(Column.getColumn(recordedSessionTableName, "TYPE", "TYPE"), type, 1))
                    .reduce(Criteria::and);

            // handleGetSessions requests counts only when no cursorId was sent. The counts ignore
            // eventsCategory, so both numbers are reported whichever category is selected.
            // COUNT_DISTINCT on AUDITID counts sessions, not events: a session with 300 matching
            // events adds 1.
            if (sessionParams.isTotalRowCountNeeded()) {
                SelectQuery managedCountQuery = new SelectQueryImpl(new Table(sessionEventsTableName));
                Column managedCountColumn = Column.createFunction("COUNT_DISTINCT", new Object[]{Column.getColumn(userAuditTableName, "AUDITID")});
                managedCountColumn.setDataType("BIGINT");
                managedCountColumn.setColumnAlias(userAuditTableName + "_AUDITID");
                managedCountQuery.addSelectColumn(managedCountColumn);
                addSessionEventsJoins(managedCountQuery, sessionParams);
                addSessionEventsCriteria(managedCountQuery, sessionParams);
                // The filter criteria are read back and ANDed with the category condition, because
                // setCriteria replaces whatever was set before.
                managedCountQuery.setCriteria(managedCountQuery.getCriteria() != null ? managedCountQuery.getCriteria().and(removeUnManagedCriteria.orElse(null)) : removeUnManagedCriteria.orElse(null));

                SelectQuery unmanagedCountQuery = new SelectQueryImpl(new Table(sessionEventsTableName));
                Column unmanagedCountColumn = Column.createFunction("COUNT_DISTINCT", new Object[]{Column.getColumn(userAuditTableName, "AUDITID")});
                unmanagedCountColumn.setDataType("BIGINT");
                unmanagedCountColumn.setColumnAlias(userAuditTableName + "_AUDITID");
                unmanagedCountQuery.addSelectColumn(unmanagedCountColumn);
                addSessionEventsJoins(unmanagedCountQuery, sessionParams);
                addSessionEventsCriteria(unmanagedCountQuery, sessionParams);
                unmanagedCountQuery.setCriteria(unmanagedCountQuery.getCriteria() != null ? unmanagedCountQuery.getCriteria().and(removeManagedCriteria.orElse(null)) : removeManagedCriteria.orElse(null));

                try (Stream<com.zoho.mickey.ds.Record> recordStream = Records.query(managedCountQuery).stream()) {
                    recordStream.forEach(record -> {
                        responseData.put("managedCount", record.getLong(1));
                    });
                }

                try (Stream<com.zoho.mickey.ds.Record> recordStream = Records.query(unmanagedCountQuery).stream()) {
                    recordStream.forEach(record -> {
                        responseData.put("unmanagedCount", record.getLong(1));
                    });
                }
                // optLong with 0 covers a count query that returned no record; for example, 12
                // managed and 5 unmanaged give a totalCount of 17.
                responseData.put("totalCount", responseData.optLong("managedCount", 0L) + responseData.optLong("unmanagedCount", 0L));
            }

            SelectQuery selectQuery = new SelectQueryImpl(new Table(sessionEventsTableName));
            // DISTINCT over the audit and recorded-session columns collapses the many matching
            // event rows of one session into a single row.
            selectQuery.setDistinct(true);
            selectQuery.addSelectColumn(Column.getColumn(userAuditTableName, "AUDITID", userAuditTableName + "_AUDITID"));
            selectQuery.addSelectColumn(Column.getColumn(userAuditTableName, "RESOURCENAME", userAuditTableName + "_RESOURCENAME"));
            selectQuery.addSelectColumn(Column.getColumn(userAuditTableName, "LOGINNAME", userAuditTableName + "_LOGINNAME"));
            selectQuery.addSelectColumn(Column.getColumn(userAuditTableName, "OPERATEDBY", userAuditTableName + "_OPERATEDBY"));
            selectQuery.addSelectColumn(Column.getColumn(userAuditTableName, "IPADDRESS", userAuditTableName + "_IPADDRESS"));
            selectQuery.addSelectColumn(Column.getColumn(userAuditTableName, "LASTACCESSEDTIME", userAuditTableName + "_LASTACCESSEDTIME"));
            selectQuery.addSelectColumn(Column.getColumn(recordedSessionTableName, "TYPE", recordedSessionTableName + "_TYPE"));

            addSessionEventsJoins(selectQuery, sessionParams);
            addSessionEventsCriteria(selectQuery, sessionParams);

            // ALL adds no category condition, so both kinds are listed together.
            if (sessionParams.getEventsCategory() == SessionParams.EventsCategory.MANAGED) {
                selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(removeUnManagedCriteria.orElse(null)) : removeUnManagedCriteria.orElse(null));
            } else if (sessionParams.getEventsCategory() == SessionParams.EventsCategory.UNMANAGED) {
                selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(removeManagedCriteria.orElse(null)) : removeManagedCriteria.orElse(null));
            }

            // Same keyset scheme as the event query, on LASTACCESSEDTIME and AUDITID; for
            // unmanaged sessions LASTACCESSEDTIME is the logon time set in addNewSession.
            if (sessionParams.getCursorId() != null && sessionParams.getCursorTime() != null) {
                Criteria timeCriteria = new Criteria(Column.getColumn(userAuditTableName, "LASTACCESSEDTIME", userAuditTableName + "_LASTACCESSEDTIME"), sessionParams.getCursorTime(), sessionParams.getAscending() ? 5 : 7);
                Criteria timeEqualCriteria = new Criteria(Column.getColumn(userAuditTableName, "LASTACCESSEDTIME", userAuditTableName + "_LASTACCESSEDTIME"), sessionParams.getCursorTime(), 0);
                Criteria cursorIdCriteria = new Criteria(Column.getColumn(userAuditTableName, "AUDITID", userAuditTableName + "_AUDITID"), sessionParams.getCursorId(), sessionParams.getAscending() ? 5 : 7);
                Criteria cursorCriteria = timeCriteria.or(timeEqualCriteria.and(cursorIdCriteria));
                selectQuery.setCriteria(selectQuery.getCriteria() != null ? selectQuery.getCriteria().and(cursorCriteria) : cursorCriteria);
            }

            selectQuery.addSortColumn(new SortColumn(Column.getColumn(userAuditTableName, "LASTACCESSEDTIME", userAuditTableName + "_LASTACCESSEDTIME"), sessionParams.getAscending()));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn(userAuditTableName, "AUDITID", userAuditTableName + "_AUDITID"), sessionParams.getAscending()));

            int clampedPageSize = Math.max(sessionParams.getPageSize(), 10);
            clampedPageSize = Math.min(clampedPageSize, 100); // min:10, max:100
            selectQuery.setRange(new Range(0, clampedPageSize));

            JSONArray sessions = responseData.getJSONArray("sessions");

            try (Stream<com.zoho.mickey.ds.Record> recordStream = Records.query(selectQuery).stream()) {
                recordStream.forEach(record -> {
                    JSONObject sessionJson = new JSONObject();
                    sessionJson.put("auditId", record.getLong(userAuditTableName + "_AUDITID"));
                    sessionJson.put("resourceName", record.getString(userAuditTableName + "_RESOURCENAME"));
                    sessionJson.put("accountName", record.getString(userAuditTableName + "_LOGINNAME"));
                    sessionJson.put("pmpLoginName", record.getString(userAuditTableName + "_OPERATEDBY"));
                    sessionJson.put("ipAddress", record.getString(userAuditTableName + "_IPADDRESS"));

                    Timestamp lastAccessedTime = record.getTimestamp(userAuditTableName + "_LASTACCESSEDTIME");
                    // A null LASTACCESSEDTIME is sent as JSON null.
                    sessionJson.put("lastAccessedTime", lastAccessedTime != null ? lastAccessedTime.getTime() : JSONObject.NULL);

                    String type = record.getString(recordedSessionTableName + "_TYPE");
                    // The category is worked out per row from the two type lists: managed,
                    // unmanaged, or unknown for a type in neither list; a null type is looked up
                    // as the empty string.
                    String category = SessionRecordingConstants.MANAGED_SESSION_TYPES.contains(type != null ? type : "") ? "managed" : SessionRecordingConstants.UNMANAGED_SESSION_TYPES.contains(type != null ? type : "") ? "unmanaged" : "unknown";
                    sessionJson.put("category", category);

                    // Rewritten for each row, so after the loop the cursor names the last session
                    // on the page.
                    responseData.put("cursorId", sessionJson.has("auditId") ? sessionJson.getLong("auditId") : JSONObject.NULL);
                    responseData.put("cursorTime", sessionJson.has("lastAccessedTime") ? sessionJson.getLong("lastAccessedTime") : JSONObject.NULL);

                    // Every top-level string field is HTML-encoded before it is returned; auditId
                    // and lastAccessedTime are numbers and stay as they are.
                    sessionJson.keySet().forEach(key -> {
                        Object value = sessionJson.get(key);
                        if (value instanceof String) {
                            sessionJson.put(key, PasstrixliteUtil.encodeHTML(String.valueOf(value)));
                        }
                    });
                    sessions.put(sessionJson);
                });
            }
            responseJson.put("status", true);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "failed to fetch sessions", exception);
        }

        return responseJson;
    }

    /**
     * Prints the text to the servlet writer; an IOException is only logged, and the status and
     * headers the caller set stay as they were.
     */
    private static void writeOutputResponse(HttpServletResponse response, String responseText) {
        try {
            response.getWriter().print(responseText);
        } catch (IOException ioException) {
            LOGGER.log(Level.WARNING, "[sensor] failed to write response text", ioException);
        }
    }

    /**
     * Supplies the event log text for an AI summary of a Windows events session. It runs
     * fetchSessionEvents for the summary's auditId with only the page size also set, and stores
     * the cleaned event array as the text session log. fetchSessionEvents clamps the requested 200
     * to 100, so one page of at most 100 events is summarised, with string values already
     * HTML-encoded.
     */
    public static SummaryInfo handleWinEventsReadInputData(SummaryInfo summaryInfo) {
        SessionParams sessionParams = new SessionParams();
        sessionParams.setAuditId(summaryInfo.getAuditId());
        sessionParams.setPageSize(200);

        JSONObject response = fetchSessionEvents(sessionParams);

        String eventsArray = processEvents(response);

        // Only a non-empty log is stored, so an empty or failed fetch leaves summaryInfo's text
        // session log as it was.
        if (eventsArray != null && !eventsArray.isEmpty()) {
            summaryInfo.setTextSessionLog(eventsArray);
        }

        return summaryInfo;
    }

    /**
     * Turns the fetchSessionEvents payload into a JSON array string, removing the Origin,
     * SessionInstanceId and ClientName keys from each event in place. A missing data object, a
     * missing events array or an empty array gives the empty string.
     */
    private static String processEvents(JSONObject response) {
        // Retrieve the 'data' object from the response
        JSONObject data = response.optJSONObject("data", null);
        if (data == null) {
            return "";
        }

        // Retrieve the 'events' array from the 'data' object
        JSONArray eventsArray = data.optJSONArray("events", null);
        if (eventsArray == null) {
            return "";
        }

        // Each element is cast to JSONObject, which holds for arrays built by fetchSessionEvents,
        // where every entry is an event object.
        eventsArray.forEach(event -> {
            JSONObject eventObject = (JSONObject) event;
            eventObject.remove("Origin");
            eventObject.remove("SessionInstanceId");
            eventObject.remove("ClientName");
        });

        return eventsArray.isEmpty() ? "" : eventsArray.toString();
    }
}
