/*
 * Drives the session sensor the way an agent does, through PAMConnector.pamSensor, and reads
 * results back through SensorWebApiServlet and direct table queries. Each test builds its own
 * agent, resource and session ids from a shared counter, so tests do not depend on each other's
 * rows. A logon either creates its own unmanaged audit and recording, or attaches to an earlier
 * password-retrieval audit whose id the client name carries. Later events, end states, remaps and
 * paged queries all find the session through its instance id's audit mapping.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.request;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.agent.entity.Agent;
import com.adventnet.passtrix.agent.sensor.PAMSensorInterface;
import com.adventnet.passtrix.pam.PAMConnector;
import com.adventnet.passtrix.sessionsummary.entity.SummaryInfo;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The session sensor as the host's agent endpoints call it (PAMConnector.pamSensor) and SensorWebApiServlet. */
class SensorTest {
    /**
     * Seeded with the current time so ids and names differ between runs. Each agent() call takes
     * two values, one for the agent and one for its resource name.
     */
    static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    static final long MIN = 60_000L;
    static PAMSensorInterface sensor;

    @BeforeAll
    static void start() throws Exception {
        TestServer.port();
        sensor = PAMConnector.pamSensor;
    }

    /**
     * Takes key/value pairs. An odd count throws when reading the missing value of the last key.
     */
    static HttpReqWrapper req(String... kv) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        return new HttpReqWrapper("/agent", params, new HashMap<>());
    }

    /**
     * Assumes the entity is a JSON string; other entity types fail the cast.
     */
    static JSONObject body(Response r) {
        return new JSONObject((String) r.getEntity());
    }

    /**
     * Session 2 for account bob on domain CORP. clientName decides the case: a P- prefix links the
     * logon to a retrieval audit, and other names make it unmanaged.
     */
    static Response logon(Agent agent, String sid, long time, String clientName) throws Exception {
        JSONObject event = new JSONObject().put("SessionId", 2).put("DomainName", "CORP").put("AccountName", "bob").put("SessionInstanceId", sid)
                .put("Time", time).put("ClientIpAddress", "10.1.1.1").put("ClientName", clientName);
        return sensor.addNewSession(req("event", event.toString()), agent);
    }

    /**
     * A fresh resource for every agent keeps sessions and agent mappings of different calls apart.
     */
    static Agent agent() throws Exception {
        return new Agent(IDS.incrementAndGet(), insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "ws-" + IDS.incrementAndGet()));
    }

    /**
     * Value of the first column of the first row, so it suits single-column queries. An empty
     * result throws.
     */
    static Object one(String query, Object... params) throws Exception {
        return sql(query, params).get(0).values().iterator().next();
    }

    static long auditOf(String sid) throws Exception {
        // The instance id is cast to uuid in SQL, so it must be a well-formed UUID string.
        return (Long) one("SELECT AUDITID FROM PAM_SessionEventMappings WHERE SESSION_INSTANCE_ID = ?::uuid", sid);
    }

    static Response events(String sid, JSONObject... events) {
        JSONArray a = new JSONArray();
        for (JSONObject e : events) {
            // Stamps every event with the session's instance id, changing the caller's objects.
            a.put(e.put("SessionInstanceId", sid));
        }
        return sensor.handleAddEvents(req("events", a.toString()));
    }

    static JSONObject event(String type, long time) {
        return new JSONObject().put("Type", type).put("Time", time);
    }

    /** A password-retrieval audit row of an account on a resource recording RDP sessions or not. */
    static long retrieval(boolean recorded, long time, Integer clientType) throws Exception {
        // The resource's recording flag decides whether a linked logon may push events.
        long res = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "srv-" + IDS.incrementAndGet(), "RDP_SESSION_RECORDING", recorded);
        long acc = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", res, "LOGINNAME", "alice");
        // DO UPDATE rather than DO NOTHING, so RETURNING yields the existing configuration id when
        // the operation type is already there.
        Object op = one("INSERT INTO Ptrx_AuditConfiguration (OPERATION_TYPE) VALUES (?) ON CONFLICT (OPERATION_TYPE) DO UPDATE SET OPERATION_TYPE = EXCLUDED.OPERATION_TYPE RETURNING CONF_ID", AuditConstants.passwordRetrieved);
        return insert("Ptrx_UserAudit", "AUDITID", "RESOURCENAME", "srv", "LOGINNAME", "alice", "ACCOUNTID", acc, "OPERATIONTYPE", op, "LASTACCESSEDTIME", new Timestamp(time), "CLIENTTYPE", clientType);
    }

    /**
     * A logon whose client name carries no audit gets its own audit and a live Windows recording,
     * stores events, and ends up completed after a logoff event.
     */
    @Test
    void unmanagedSessionIsRecordedItsEventsStoredAndLogoffCompletesIt() throws Exception {
        Agent agent = agent();
        String sid = UUID.randomUUID().toString();
        long t = System.currentTimeMillis();
        Response r = logon(agent, sid, t, "WS1");
        assertEquals(200, r.getStatus(), (String) r.getEntity());
        long group = body(r).getJSONObject("data").getLong("EventGroupId");
        // Repeating the same logon returns the same event group instead of creating a second one.
        assertEquals(group, body(logon(agent, sid, t, "WS1")).getJSONObject("data").getLong("EventGroupId"));
        long audit = auditOf(sid);
        assertEquals(List.of("WIN", true), List.copyOf(sql("SELECT TYPE, ISALIVE FROM Ptrx_RecordedSessionInfo WHERE AUDITID = ?", audit).get(0).values()));
        // The login name is built as domain, backslash, account, and the access time is the
        // logon's Time.
        assertEquals("CORP\\bob", one("SELECT LOGINNAME FROM Ptrx_UserAudit WHERE AUDITID = ?", audit));
        assertEquals(new Timestamp(t), one("SELECT LASTACCESSEDTIME FROM Ptrx_UserAudit WHERE AUDITID = ?", audit));
        // State 0 after logon becomes 1 once the SessionLogoff event arrives.
        assertEquals(0, one("SELECT SESSION_STATE FROM PAM_SessionEventMappings WHERE EVENTS_GROUP_ID = ?", group));
        assertEquals(group, one("SELECT EVENTS_GROUP_ID FROM PAM_AgentSessionMappings WHERE AGENT_ID = ?", agent.getAgentId()));

        // One foreground user process, the sensor's own logger, one background process, and the
        // logoff, timed one millisecond apart.
        r = events(sid, event("ProcessCreation", t + 1).put("ProcessName", "notepad.exe").put("IsBackground", false),
                event("ProcessCreation", t + 2).put("ProcessName", "SessionLogger.exe").put("IsBackground", false),
                event("ProcessCreation", t + 3).put("ProcessName", "svc.exe").put("IsBackground", true),
                event("SessionLogoff", t + 4));
        assertTrue(body(r).getBoolean("status"));
        // Events for an unknown instance id still get status true, and the count stays at the four
        // stored for this group.
        assertTrue(body(events(UUID.randomUUID().toString(), event("SessionLogon", t))).getBoolean("status"));
        assertEquals(4L, one("SELECT COUNT(*) FROM PAM_SessionEvents WHERE EVENTS_GROUP_ID = ?", group));
        assertEquals(1, one("SELECT SESSION_STATE FROM PAM_SessionEventMappings WHERE EVENTS_GROUP_ID = ?", group));

        // With default filters only notepad.exe's creation and the logoff come back; the logger
        // and the background process are left out.
        JSONObject page = new JSONObject(post("/SensorWebApiServlet", "RequestType", "getSessionEvents", "auditId", String.valueOf(audit))).getJSONObject("data");
        assertEquals("[\"ProcessCreation\",\"SessionLogoff\"]", types(page), page.toString());
        assertEquals(2, page.getInt("total"));
        // Turning both process flags off and filtering to ProcessCreation returns all three
        // creations.
        page = new JSONObject(post("/SensorWebApiServlet", "RequestType", "getSessionEvents", "auditId", String.valueOf(audit), "isHideSensorEvents", "false",
                "isShowOnlyUserStartedProcesses", "false", "eventsFilter", "ProcessCreation")).getJSONObject("data");
        assertEquals(3, page.getJSONArray("events").length());

        // The text log holds the events' contents but not the SessionInstanceId key added to each
        // event.
        String log = sensor.handleWinEventsReadInputData(new SummaryInfo(audit)).getTextSessionLog();
        assertTrue(log.contains("notepad.exe") && !log.contains("SessionInstanceId"), log);

        JSONObject meta = new JSONObject(post("/SensorWebApiServlet", "RequestType", "getSessionMetaInfo", "auditId", String.valueOf(audit))).getJSONObject("data");
        assertEquals("COMPLETED", meta.getString("sessionState"));
        // startTime is the logon's Time.
        assertEquals(t, meta.getLong("startTime"));
        assertEquals("CORP\\bob", meta.getString("accountName"));
    }

    static String types(JSONObject page) {
        JSONArray types = new JSONArray();
        page.getJSONArray("events").forEach(e -> types.put(((JSONObject) e).getString("Type")));
        return types.toString();
    }

    /**
     * Upserts the global recording setting for connections as the string "true" or "false".
     */
    static void recording(String on) throws Exception {
        sql("INSERT INTO Ptrx_Configuration (CONFKEY, CONFVALUE) VALUES ('REMOTE_CONNECT_SESSION_RECORDING', ?) ON CONFLICT (CONFKEY) DO UPDATE SET CONFVALUE = EXCLUDED.CONFVALUE", on);
    }

    /**
     * A logon whose client name is "P-" plus a retrieval audit id in base 36 is linked to that
     * retrieval. For example, audit 1000 gives "P-rs", since 1000 = 27 × 36 + 28.
     */
    @Test
    void managedSessionNeedsARecordedPasswordRetrievalWithinTenMinutes() throws Exception {
        recording("false");
        // Five minutes back keeps both probes, ten minutes either side of t, before the current
        // time.
        long t = System.currentTimeMillis() - 5 * MIN;
        long audit = retrieval(true, t, null);
        String p = "P-" + Long.toString(audit, 36);
        String late = UUID.randomUUID().toString(), sid = UUID.randomUUID().toString();
        // Ten minutes and one millisecond after the retrieval is too late, so the logon gets a
        // different audit. Exactly ten minutes before still links.
        assertEquals(200, logon(agent(), late, t + 10 * MIN + 1, p).getStatus());
        assertNotEquals(audit, auditOf(late));
        assertEquals(200, logon(agent(), sid, t - 10 * MIN, p).getStatus());
        assertEquals(audit, auditOf(sid));
        // A linked session adds no recording row of its own to the retrieval audit, and a second
        // session for the same audit is refused with 400.
        assertTrue(sql("SELECT * FROM Ptrx_RecordedSessionInfo WHERE AUDITID = ?", audit).isEmpty());
        Response again = logon(agent(), UUID.randomUUID().toString(), t, p);
        assertEquals(400, again.getStatus());
        assertEquals("audit id already exists", body(again).getString("message"));

        // With global recording off and the resource not recording, the push is refused with 403.
        // A retrieval with client type 19 is refused too, even on a recording resource.
        Response off = logon(agent(), UUID.randomUUID().toString(), t, "P-" + Long.toString(retrieval(false, t, null), 36));
        assertEquals(403, off.getStatus());
        assertEquals("EventPushNotAllowed", body(off).getString("message"));
        assertEquals(403, logon(agent(), UUID.randomUUID().toString(), t, "P-" + Long.toString(retrieval(true, t, 19), 36)).getStatus());

        // 1000 above the largest audit id makes an id with no row yet.
        long missing = (Long) one("SELECT MAX(AUDITID) + 1000 FROM Ptrx_UserAudit");
        Response wait = logon(agent(), UUID.randomUUID().toString(), System.currentTimeMillis(), "P-" + Long.toString(missing, 36));
        // A current logon naming a missing audit is told to retry after 60 seconds. The same id
        // with a logon 16 minutes old is accepted with 200 instead.
        assertEquals(429, wait.getStatus());
        assertEquals(60, body(wait).getInt("retryAfter"));
        assertEquals(200, logon(agent(), UUID.randomUUID().toString(), System.currentTimeMillis() - 16 * MIN, "P-" + Long.toString(missing, 36)).getStatus());
        // An event with only a SessionId is rejected with 400.
        assertEquals(400, sensor.addNewSession(req("event", "{\"SessionId\":1}"), agent()).getStatus());
    }

    /**
     * Sends end states for three sessions of one agent and checks that the first state recorded
     * for a session is kept.
     */
    @Test
    void endedDroppedAndStoppedSessionsLeavePendingOnce() throws Exception {
        Agent agent = agent();
        String a = UUID.randomUUID().toString(), b = UUID.randomUUID().toString(), c = UUID.randomUUID().toString();
        for (String sid : List.of(a, b, c)) {
            logon(agent, sid, System.currentTimeMillis(), "WS");
        }
        assertEquals(200, sensor.sessionEnded(req("sessionInstanceId", a, "sessionState", "SESSION_ENDED"), agent).getStatus());
        // The dropped state sent after the ended one does not change session a, which reads 2
        // below.
        sensor.sessionEnded(req("sessionInstanceId", a, "sessionState", "SESSION_DROPPED"), agent);
        // The lower-case state name is still accepted, giving state 3 for session b.
        sensor.sessionEnded(req("sessionInstanceId", b, "sessionState", "session_dropped"), agent);
        // With no instance id, the sensor-stopped state applies to the agent's session c, which
        // was not yet ended.
        sensor.sessionEnded(req("sessionState", "SENSOR_STOPPED"), agent);
        String states = "SELECT SESSION_STATE, ISALIVE, LENGTH FROM PAM_SessionEventMappings m JOIN Ptrx_RecordedSessionInfo r ON r.AUDITID = m.AUDITID WHERE SESSION_INSTANCE_ID = ?::uuid";
        // Ended gives state 2, a dead recording and length 1; sensor-stopped gives 4 with the same
        // recording values.
        assertEquals(List.of(2, false, 1L), List.copyOf(sql(states, a).get(0).values()));
        assertEquals(3, sql(states, b).get(0).get("SESSION_STATE"));
        assertEquals(List.of(4, false, 1L), List.copyOf(sql(states, c).get(0).values()));
        // An end without an instance id, or with a PENDING state, gets 400.
        assertEquals(400, sensor.sessionEnded(req("sessionState", "SESSION_ENDED"), agent).getStatus());
        assertEquals(400, sensor.sessionEnded(req("sessionInstanceId", a, "sessionState", "PENDING"), agent).getStatus());

        sensor.deleteAgentSessionMapping(agent.getAgentId());
        assertTrue(sql("SELECT * FROM PAM_AgentSessionMappings WHERE AGENT_ID = ?", agent.getAgentId()).isEmpty());
    }

    @Test
    void remapMovesTheSessionToAnotherAuditAndDropsItsOwnRecording() throws Exception {
        String sid = UUID.randomUUID().toString();
        logon(agent(), sid, System.currentTimeMillis(), "WS");
        long old = auditOf(sid), audit = retrieval(true, System.currentTimeMillis(), null);
        // Remapping points the session's mapping at the retrieval audit and removes the recording
        // row of the audit it had.
        assertTrue(body(sensor.remapSession(req("auditId", String.valueOf(audit), "sessionInstanceId", sid))).getBoolean("status"));
        assertEquals(audit, auditOf(sid));
        assertTrue(sql("SELECT * FROM Ptrx_RecordedSessionInfo WHERE AUDITID = ?", old).isEmpty());
        // A malformed instance id gets 400.
        assertEquals(400, sensor.remapSession(req("auditId", "1", "sessionInstanceId", "not-a-uuid")).getStatus());
    }

    @Test
    void serverTimeTableNamesAndGlobalRecording() throws Exception {
        long before = System.currentTimeMillis();
        // The server time must fall between the clock readings taken before and after the call.
        long time = body(sensor.handleServerTime()).getLong("serverTime");
        assertTrue(time >= before && time <= System.currentTimeMillis());
        // Each returned table name must be valid in a COUNT query; a wrong name makes sql throw.
        for (String table : List.of(sensor.getSessionEventMappingsTableName(), sensor.getOrgSessionEventMappingsTableName(), sensor.getAgentSessionMappingsTableName(),
                sensor.getOrgAgentSessionMappingsTableName(), sensor.getSessionEventsTableName(), sensor.getOrgSessionEventsTableName())) {
            sql("SELECT COUNT(*) FROM " + table);
        }
        recording("true");
        assertTrue(sensor.isRemoteConnectRecordingEnabledGlobally());
        recording("false");
        assertFalse(sensor.isRemoteConnectRecordingEnabledGlobally());
    }

    /**
     * Stores twelve window-title events holding a unique word, a backslash path and a quoted
     * index, then pages forward and back by cursor and checks search and session counts.
     */
    @Test
    void eventsAndSessionsPageByCursorBothWaysAndSearchEscapedText() throws Exception {
        String sid = UUID.randomUUID().toString(), word = "tok" + IDS.incrementAndGet();
        logon(agent(), sid, System.currentTimeMillis(), "WS");
        long t = System.currentTimeMillis();
        JSONObject[] evs = new JSONObject[12];
        for (int i = 0; i < 12; i++) {
            evs[i] = event("ActiveWindow", t + i).put("Title", word + " C:\\dir \"" + i + "\"");
        }
        events(sid, evs);
        String audit = String.valueOf(auditOf(sid));
        // A page size of 5 still yields 10 events, and only the first page carries the total of
        // 12.
        JSONObject first = page("auditId", audit, "search", word, "pageSize", "5");
        assertEquals(10, first.getJSONArray("events").length());
        assertEquals(12, first.getInt("total"));
        // From the first page's cursor the remaining two of the twelve come back.
        JSONObject next = page("auditId", audit, "search", word, "cursorId", first.get("cursorId").toString(), "cursorTime", first.get("cursorTime").toString());
        assertEquals(2, next.getJSONArray("events").length());
        assertFalse(next.has("total"));
        // Descending from the last event, with a large page, returns the other eleven newest
        // first, so the first is t + 10.
        JSONObject back = page("auditId", audit, "search", word, "pageSize", "500", "isAscending", "false", "cursorId", next.get("cursorId").toString(),
                "cursorTime", next.get("cursorTime").toString());
        assertEquals(11, back.getJSONArray("events").length());
        assertEquals(t + 10, back.getJSONArray("events").getJSONObject(0).getLong("Time"));
        // The search is case-insensitive and matches the backslash and quotes literally, picking
        // out the single title with index 7.
        assertEquals(1, page("auditId", audit, "search", word.toUpperCase() + " c:\\dir \"7\"").getJSONArray("events").length());
        // A search text holding a backslash escape sequence still gets 200.
        assertEquals("200", request("POST", "/SensorWebApiServlet", "admin", "admin", "RequestType", "getSessionEvents", "search", "\\u0024")[0]);
        // Without a RequestType the servlet answers 500 with status false.
        String[] noType = request("POST", "/SensorWebApiServlet", "admin", "admin");
        assertEquals("500", noType[0]);
        assertFalse(new JSONObject(noType[1]).getBoolean("status"));

        // The unmanaged session holding the word is the only match, and the counts report 0
        // managed and 1 unmanaged.
        JSONObject sessions = new JSONObject(post("/SensorWebApiServlet", "RequestType", "getSessions", "search", word, "eventsCategory", "unmanaged")).getJSONObject("data");
        assertEquals(1, sessions.getJSONArray("sessions").length());
        assertEquals("unmanaged", sessions.getJSONArray("sessions").getJSONObject(0).getString("category"));
        assertEquals(List.of(0L, 1L), List.of(sessions.getLong("managedCount"), sessions.getLong("unmanagedCount")));
        assertEquals(0, new JSONObject(post("/SensorWebApiServlet", "RequestType", "getSessions", "search", word, "eventsCategory", "managed"))
                .getJSONObject("data").getJSONArray("sessions").length());
    }

    /**
     * Prepends RequestType=getSessionEvents to the given pairs and returns the reply's data
     * object.
     */
    static JSONObject page(String... params) throws Exception {
        String[] form = new String[params.length + 2];
        form[0] = "RequestType";
        form[1] = "getSessionEvents";
        System.arraycopy(params, 0, form, 2, params.length);
        return new JSONObject(post("/SensorWebApiServlet", form)).getJSONObject("data");
    }
}
