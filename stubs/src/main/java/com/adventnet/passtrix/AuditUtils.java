// Stand-in for com.adventnet.passtrix.AuditUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditUtils {

    // CONF_ID of the audit operation type (Ptrx_AuditConfiguration.OPERATION_TYPE); null when it is not configured.
    public static Long getAuditOperationTypeId(String operationType) {
        Object id = PMPUtils.lookup("Ptrx_AuditConfiguration", "OPERATION_TYPE", operationType, "CONF_ID");
        return id == null ? null : ((Number) id).longValue();
    }

    /** The host's session of the request's login (AaaAccSession, named by the web session's id in AaaAccHttpSession), begun on first need. */
    public static Long getSessionId(HttpServletRequest request) throws Exception {
        String ssoId = request.getSession(true).getId();
        Object id = PMPUtils.lookup("AaaAccHttpSession", "SSO_ID", ssoId, "SESSION_ID");
        if (id != null) {
            return ((Number) id).longValue();
        }
        DataObject dobj = PersistenceHandler.getNewDO();
        Row session = new Row("AaaAccSession");
        session.set("ACCOUNT_ID", AuthUtil.getUserCredential().getAccountId());
        dobj.addRow(session);
        Long sessionId = PersistenceHandler.update(dobj).getFirstRow("AaaAccSession").getLong("SESSION_ID");
        Row http = new Row("AaaAccHttpSession");
        http.set("SESSION_ID", sessionId);
        http.set("SSO_ID", ssoId);
        dobj = PersistenceHandler.getNewDO();
        dobj.addRow(http);
        PersistenceHandler.update(dobj);
        return sessionId;
    }

    /** The login session (AaaAccHttpSession.SESSION_ID) of the single sign-on id; null if none. */
    public static Long getSessionIdFromSSO(String ssoId) {
        return (Long) PMPUtils.lookup("AaaAccHttpSession", "SSO_ID", ssoId, "SESSION_ID");
    }

    /**
     * The audit ("resource": the resource audit, "user": the user audit) between the times (epoch ms), after lastAuditId when given, oldest
     * first, from row from (0-based), at most size rows: {"AUDITS": [{column: value (times epoch ms), OPERATION: its name}]}; or {"COUNT": n}.
     */
    public static HashMap getAuditJson(Integer from, Integer size, Object searchColumn, String auditType, Object searchValue, Long lastAuditId, Object filter, Long startTime, Long endTime, boolean isCount) throws SQLException {
        String table = "resource".equalsIgnoreCase(auditType) ? MSPUtil.getAuditTableName() : "user".equalsIgnoreCase(auditType) ? PersistenceHandler.USER_AUDIT_TABLE : null;
        if (table == null) {
            throw new IllegalArgumentException("Unknown audit type " + auditType);
        }
        List<Object> params = new ArrayList<>(List.of(new Timestamp(startTime), new Timestamp(endTime)));
        String where = " FROM " + table + " a LEFT JOIN Ptrx_AuditConfiguration c ON c.CONF_ID = a.OPERATIONTYPE WHERE a.LASTACCESSEDTIME BETWEEN ? AND ?";
        if (lastAuditId != null) {
            where += " AND a.AUDITID > ?";
            params.add(lastAuditId);
        }
        HashMap<String, Object> result = new LinkedHashMap<>();
        if (isCount) {
            try (DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT COUNT(*) AS N" + where, params)) {
                ds.next();
                result.put("COUNT", ds.getAsLong("N"));
            }
            return result;
        }
        params.addAll(Arrays.asList(size, from));
        JSONArray audits = new JSONArray();
        try (DataSet ds = RelationalAPI.getInstance().executeQuery("SELECT a.*, c.OPERATION_TYPE AS OPERATION" + where + " ORDER BY a.AUDITID LIMIT ? OFFSET ?", params)) {
            while (ds.next()) {
                JSONObject audit = new JSONObject();
                for (String label : ds.getLabels()) {
                    Object value = ds.getValue(label);
                    audit.put(label, value instanceof Timestamp ? ((Timestamp) value).getTime() : value);
                }
                audits.put(audit);
            }
        }
        result.put("AUDITS", audits);
        return result;
    }
}
