// Stand-in for com.adventnet.passtrix.AuditConstants, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix;

// Audit operation types are the messages of their java.AuditConstants.* keys (as the query reports match them).
public class AuditConstants {

    public static String accessForbidden = getI18NMsg("java.AuditConstants.accessForbidden");
    public static String accountElevated = getI18NMsg("java.AuditConstants.accountElevated");
    public static String accountElevationFailed = getI18NMsg("java.AuditConstants.accountElevationFailed");
    public static String accountElevationRevokeFailed = getI18NMsg("java.AuditConstants.accountElevationRevokeFailed");
    public static String accountElevationRevoked = getI18NMsg("java.AuditConstants.accountElevationRevoked");
    public static String aiIntegPrivacyNotice = getI18NMsg("java.AuditConstants.aiIntegPrivacyNotice");
    public static String aiIntegrationDisabled = getI18NMsg("java.AuditConstants.aiIntegrationDisabled");
    public static String aiIntegrationEnabled = getI18NMsg("java.AuditConstants.aiIntegrationEnabled");
    public static String aiIntegrationModified = getI18NMsg("java.AuditConstants.aiIntegrationModified");
    public static String aiTestConnectionOperation = getI18NMsg("java.AuditConstants.aiTestConnectionOperation");
    public static String appGatewayDeleted = getI18NMsg("java.AuditConstants.appGatewayDeleted");
    public static String appGatewayDisabled = getI18NMsg("java.AuditConstants.appGatewayDisabled");
    public static String appGatewayEnabled = getI18NMsg("java.AuditConstants.appGatewayEnabled");
    public static String applicationDetailsModified = getI18NMsg("java.AuditConstants.applicationDetailsModified");
    public static String harmfulContentEntered = getI18NMsg("java.AuditConstants.harmfulContentEntered");
    public static String mESettingsUpdateFailed = getI18NMsg("java.AuditConstants.mESettingsUpdateFailed");
    public static String mESettingsUpdated = getI18NMsg("java.AuditConstants.mESettingsUpdated");
    public static String passwordRetrieved = getI18NMsg("java.AuditConstants.passwordRetrieved");
    public static String policyChanged = getI18NMsg("java.AuditConstants.policyChanged");
    public static String scheduleCreated = getI18NMsg("java.AuditConstants.scheduleCreated");
    public static String scheduleDeleted = getI18NMsg("java.AuditConstants.scheduleDeleted");
    public static String scheduleModified = getI18NMsg("java.AuditConstants.scheduleModified");
    public static String sensorNewWindowsSessionStarted = getI18NMsg("java.AuditConstants.sensorNewWindowsSessionStarted");
    public static String sensorSessionMonitored = getI18NMsg("java.AuditConstants.sensorSessionMonitored");
    public static String sspeAuthorizedAppPrivilegeElevated = getI18NMsg("java.AuditConstants.sspeAuthorizedAppPrivilegeElevated");
    public static String sspeUnauthorizedAppElevationTriggered = getI18NMsg("java.AuditConstants.sspeUnauthorizedAppElevationTriggered");
    public static String ticketIDValidationFailed = getI18NMsg("java.AuditConstants.ticketIDValidationFailed");

    public static String getI18NMsg(String key) {
        return I18NUserUtil.getMsg(key);
    }
}
