// Stand-in for com.adventnet.passtrix.MSPUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.security.SecureRandom;
import java.util.HexFormat;

// The server runs as a single organisation (not MSP): one default org owns every id, tables have their plain names.
public class MSPUtil {
    public static boolean isMSPEnabled = false;
    static final Long DEFAULT_ORG_ID = 1L;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isValid(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof CharSequence) {
            return !value.toString().trim().isEmpty();
        }
        return true;
    }

    public static Long getMSPOrgId() {
        return DEFAULT_ORG_ID;
    }

    public static String getOrgIdFromThreadLocal() {
        String orgId = PMPThreadLocal.getOrganization();
        return isValid(orgId) ? orgId : DEFAULT_ORG_ID.toString();
    }

    public static Long getOrgIdForGivenId(Long id) {
        return DEFAULT_ORG_ID;
    }

    // {first, last} id of the org's id range: the single org owns all ids.
    public static Long[] getIdRangeForOrg(Long orgId) {
        return new Long[] {0L, Long.MAX_VALUE};
    }

    // Single org: every session resolves to the default org, so there is nothing to record.
    public static void setCurrentOrgIdAgainstSessioInDB(String ssoId, String orgId) {
        if (isMSPEnabled) {
            throw new UnsupportedOperationException("MSPUtil.setCurrentOrgIdAgainstSessioInDB");
        }
    }

    // null when no user is logged in on this thread.
    public static Long getLoggedInUserId() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getUserId();
    }

    // URL-safe random token (32 hex characters).
    public static String getRandomToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    public static String getAuditTableName() {
        return "Ptrx_UserAudit";
    }

    public static String getRecordedSessionTableName() {
        return "Ptrx_RecordedSessionInfo";
    }

    public static String getWindowsSessionIdTableName() {
        return "Ptrx_WindowsSessionId";
    }

    public static String getRemoteConnectRecordingSessionInfoTableName() {
        return "PAM_REMOTE_CONNECT_SESSION_INFO";
    }

    public static String getSessionEventMappingsTableName() {
        return "PAM_SessionEventMappings";
    }

    public static String getAgentSessionMappingsTableName() {
        return "PAM_AgentSessionMappings";
    }

    public static String getSessionEventsTableName() {
        return "PAM_SessionEvents";
    }
}
