// Stand-in for com.adventnet.passtrix.AuditUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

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

    public static HashMap getAuditJson(Integer from, Integer size, Object searchColumn, String auditType, Object searchValue, Long lastAuditId, Object filter, Long startTime, Long endTime, boolean isCount) {
        throw new UnsupportedOperationException("AuditUtils.getAuditJson");
    }
}
