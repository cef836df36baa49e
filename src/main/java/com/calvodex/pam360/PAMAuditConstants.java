package com.calvodex.pam360;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.ResourceBundle;

/**
 * Localized audit messages, resolved once when the class initializes. Changing the locale later
 * does not change these values.
 */
public class PAMAuditConstants {

    /**
     * These fields rely on AuditConstants.getI18NMsg, so what happens on a missing key is decided
     * there and not by this class's fallback.
     */
    public static String vulnerabilitySettingsUpdated = AuditConstants.getI18NMsg("java.PAMAuditConstants.Vulnerability_Scanner_Integrations_Settings_Updated");
    public static String vulnerabilitySettingsUpdateFailed = AuditConstants.getI18NMsg("java.PAMAuditConstants.Vulnerability_Scanner_Integrations_Settings_Update_Failed");
    public static String nexposeResourceMappingCreated = AuditConstants.getI18NMsg("java.PAMAuditConstants.Nexpose_Resource_Mapping_Created");
    public static String nexposeResourceMappingDeleted = AuditConstants.getI18NMsg("java.PAMAuditConstants.Nexpose_Resource_Mapping_Deleted");

    public static String insightVMPasswordUpdate = AuditConstants.getI18NMsg("java.PAMAuditConstants.InsightVM_Password_Update");
    public static String insightVMAccountMappingCreated = AuditConstants.getI18NMsg("java.PAMAuditConstants.InsightVM_Account_Mapping_Created");
    public static String insightVMAccountMappingDeleted = AuditConstants.getI18NMsg("java.PAMAuditConstants.InsightVM_Account_Mapping_Deleted");

    public static String rpaUserAdded = AuditConstants.getI18NMsg("java.PAMAuditConstants.Robotic_Process_Integration_User_Added");
    public static String rpaUserUpdated = AuditConstants.getI18NMsg("java.PAMAuditConstants.Robotic_Process_Integration_User_Updated");
    public static String rpaUserDeleted = AuditConstants.getI18NMsg("java.PAMAuditConstants.Robotic_Process_Integration_User_Deleted");
    public static String rpaEnabled = AuditConstants.getI18NMsg("java.PAMAuditConstants.Robotic_Process_Integration_Enabled");
    public static String rpaDisabled = AuditConstants.getI18NMsg("java.PAMAuditConstants.Robotic_Process_Integration_Disabled");
    public static String rpaRequestApproved = AuditConstants.getI18NMsg("java.PAMAuditConstants.Robotic_Process_Integration_User_Request_Approved");
    public static String rpaRequestRejected = AuditConstants.getI18NMsg("java.PAMAuditConstants.Robotic_Process_Integration_User_Request_Rejected");

    public static String uebaAuditFetched = AuditConstants.getI18NMsg("java.PAMAuditConstants.integrations.UEBA.Audits_Fetched");

    public static String uebaAuditFetchFailed = AuditConstants.getI18NMsg("java.PAMAuditConstants.integrations.UEBA.Audits_FetchFailed");

    public static String configurePrivilegeAccount = AuditConstants.getI18NMsg("jsp.resources.CreateResource.Configure_Privilege_Accounts");

    public static String resourcePrivilegeAccountPasswordRetrieved = AuditConstants.getI18NMsg("java.PersistenceHandler.Resource_Elevation_Account_Retrieved");

    public static String resourcePrivilegeAccountPasswordRetrievalFailed = AuditConstants.getI18NMsg("java.sspe.Resource_Elevation_Account_Retrieved_Failed");

    public static String sspeAuthorizedAppPrivilegeElevationTriggered = AuditConstants.getI18NMsg("java.sspe.AuthorizedAppPrivilegeElevationTriggered");

    public static String sspeAuthorizedAppPrivilegeElevationFailed = AuditConstants.getI18NMsg("java.sspe.AuthorizedAppPrivilegeElevationFailed");

    public static String sspeManageApplicationList = AuditConstants.getI18NMsg("java.AuditConstants.manageapplicationlist");

    public static String httpsCertificateAddedToKeystore = AuditConstants.getI18NMsg("amp.jump_server.server_certificate_added");

    public static String httpsCertificateFailedToAdd = AuditConstants.getI18NMsg("pam.jump_server.Certificate_failed_To_Added");


    /**
     * From here on, fields use this class's own getI18NMsg. A lookup failure prints a stack trace
     * and stores the raw key, and that raw key then appears in audit text.
     */
    public static String k8sClusterAdded = getI18NMsg("java.admin.Kubernetes_Audit_Constants.Cluster_Added");
    public static String k8sClusterModified = getI18NMsg("java.admin.Kubernetes_Audit_Constants.Cluster_Modified");
    public static String k8sClusterDeleted = getI18NMsg("java.admin.Kubernetes_Audit_Constants.Cluster_Deleted");

    public static String k8sSecretAdded = getI18NMsg("java.admin.Kubernetes_Audit_Constants.Secret_Added");
    public static String k8sSecretUpdated = getI18NMsg("java.admin.Kubernetes_Audit_Constants.Secret_Updated");

    public static String containerPlatformIntegration = getI18NMsg("java.admin.ContainerPlatForms_Audit_Constants.Integration");
    public static String secretAssociation = getI18NMsg("java.admin.Kubernetes_Audit_Constants.Secret_Association");
    public static String secretRotation = getI18NMsg("java.admin.Kubernetes_Audit_Constants.Secret_Rotation");
    public static String clusterSync = getI18NMsg("java.admin.Kubernetes_Audit_Constants.Cluster_Sync");

    public static String selfServicePrivilegeElevationConfigured = getI18NMsg("java.AuditConstants.selfServicePrivilegeElevationConfigured");
    public static String selfServicePrivilegeElevationRemoved = getI18NMsg("java.AuditConstants.selfServicePrivilegeElevationRemoved");
    public static String selfServicePrivilegeElevationModified = getI18NMsg("java.AuditConstants.selfServicePrivilegeElevationModified");
    public static String unauthorizedCommandExecuted = getI18NMsg("java.AuditConstants.unauthorizedCommandExecuted");

    public static String acpIntegrationEnabled = getI18NMsg("java.PAMAuditConstants.Acp_integration_Enabled");
    public static String acpIntegrationModified = getI18NMsg("java.PAMAuditConstants.Acp_integration_Updated");
    public static String acpIntegrationDisabled = getI18NMsg("java.PAMAuditConstants.Acp_integration_Disabled");

    public static String rcTunnelAccessEnabled = getI18NMsg("java.AuditConstants.rc_tunnelaccess_enabled");

    public static String rcTunnelAccessDisabled = getI18NMsg("java.AuditConstants.rc_tunnelaccess_disabled");

    public static String rcProxyServerConfigured = getI18NMsg("java.AuditConstants.rc_proxyserver_configured");

    public static String rcProxyServerConfiguredReason = getI18NMsg("java.AuditConstants.rc_proxyserver_configuredReason");

    /**
     * This field uses the AuditConstants lookup again rather than the local helper.
     */
    public static String admpPasswordResetTriggered = AuditConstants.getI18NMsg("java.AuditConstants.ADMP_Reset_Trigerred.operation.audit");

//    Privilege Process Manager Audit Constants
//    process crud
    public static String addedNewPrivilegedProcess = getI18NMsg("java.pta.addedNewPrivilegedProcess.operation.audit");
    public static String editedPrivilegedProcess = getI18NMsg("java.pta.editedPrivilegedProcess.operation.audit");
    public static String deletedNewPrivilegedProcess = getI18NMsg("java.pta.deletedNewPrivilegedProcess.operation.audit");
//    share or group process
    public static String sharedPrivilegedProcess = getI18NMsg("java.pta.sharedPrivilegedProcess.operation.audit");
    public static String revokedPrivilegedProcess = getI18NMsg("java.pta.revokedPrivilegedProcess.operation.audit");
//    manage bridges
    public static String registeredBridge = getI18NMsg("java.pta.registeredBridge.operation.audit");
    public static String regenerateBridgeAPIKeySuccess = getI18NMsg("java.pta.regenerateBridgeAPIKey.success.operation.audit");
    public static String regenerateBridgeAPIKeyFailure = getI18NMsg("java.pta.regenerateBridgeAPIKey.failed.operation.audit");
    public static String bridgeUpgradeSuccess = getI18NMsg("java.pta.bridgeUpgrade.success.operation.audit");
    public static String bridgeUpgradeFailure = getI18NMsg("java.pta.bridgeUpgrade.failed.operation.audit");
    public static String bridgeSetPrimarySuccess = getI18NMsg("java.pta.setPrimary.success.operation.audit");
    public static String bridgeSetPrimaryFailure = getI18NMsg("java.pta.setPrimary.failed.operation.audit");
    public static String bridgeUpdateURLSuccess = getI18NMsg("java.pta.updateURL.success.operation.audit");
    public static String allowHostNamesSuccess = getI18NMsg("java.pta.allowHostNames.success.operation.audit");
    public static String allowHostNamesFailure = getI18NMsg("java.pta.allowHostNames.failure.operation.audit");
//    scheduled tasks
    public static String taskAuditProcessExecute = getI18NMsg("java.pta.schdeule_process.audit");
//    execute process
    public static String executedPrivilegedProcess = getI18NMsg("java.pta.execution_triggered.operation.audit");
    public static String executePrivilegedProcessFailed = getI18NMsg("java.pta.execution_trigger_failed.operation.audit");


    /**
     * Never throws. On any lookup failure it returns the key itself so the audit still has some
     * text.
     */
    public static String getI18NMsg(String key) {
        try {
            return I18NUtil.getMsg(key);
        } catch (Exception ex) {
            ex.printStackTrace();
            return key;
        }
    }

    /**
     * Reads the key from the default resource bundle and passes params along with it. It has the
     * same fallback to the raw key on failure.
     */
    public static String getI18NMsg(String key, String []params) {
        try {
            ResourceBundle rb = I18NUtil.getDefaultResourceBundle();
            return I18NUtil.getMsg(rb, key,params);
        } catch (Exception ex) {
            ex.printStackTrace();
            return key;
        }
    }

}
