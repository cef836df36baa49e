// Stand-in for com.adventnet.passtrix.AuditUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class AuditUtils {

    // CONF_ID of the audit operation type (Ptrx_AuditConfiguration.OPERATION_TYPE); null when it is not configured.
    public static Long getAuditOperationTypeId(String operationType) {
        Object id = PMPUtils.lookup("Ptrx_AuditConfiguration", "OPERATION_TYPE", operationType, "CONF_ID");
        return id == null ? null : ((Number) id).longValue();
    }

    public static Long getSessionId(HttpServletRequest request) {
        throw new UnsupportedOperationException("AuditUtils.getSessionId");
    }

    /** The login session (AaaAccHttpSession.SESSION_ID) of the single sign-on id; null if none. */
    public static Long getSessionIdFromSSO(String ssoId) {
        return (Long) PMPUtils.lookup("AaaAccHttpSession", "SSO_ID", ssoId, "SESSION_ID");
    }

    public static HashMap getAuditJson(Integer from, Integer size, Object searchColumn, String auditType, Object searchValue, Long lastAuditId, Object filter, Long startTime, Long endTime, boolean isCount) {
        throw new UnsupportedOperationException("AuditUtils.getAuditJson");
    }
}
