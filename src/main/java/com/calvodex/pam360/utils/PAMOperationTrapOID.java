/*
 * Maps audit operation names to numeric SNMP trap suffixes, which PamSnmpTrapOID appends to its
 * base OID to build a full trap OID. The map is filled once in the static initializer when the
 * class is first loaded, and read through getOidForOperation.
 */
package com.calvodex.pam360.utils;

import com.calvodex.pam360.PAMAuditConstants;

import java.util.HashMap;

public class PAMOperationTrapOID {
    /**
     * Keyed by the operation strings from PAMAuditConstants; the value is only the trailing number
     * of the OID, not the full OID.
     */
    public static HashMap<String, Long> operationToOidMap = new HashMap<>();

    static {
        // Numbers run consecutively from 10001 to 10060 across all entries, one per operation, so
        // no two shown entries share a number and the next free one is 10061.
        operationToOidMap.put(PAMAuditConstants.vulnerabilitySettingsUpdated, 10001L);
        operationToOidMap.put(PAMAuditConstants.vulnerabilitySettingsUpdateFailed, 10002L);
        operationToOidMap.put(PAMAuditConstants.nexposeResourceMappingCreated, 10003L);
        operationToOidMap.put(PAMAuditConstants.nexposeResourceMappingDeleted, 10004L);
        operationToOidMap.put(PAMAuditConstants.insightVMAccountMappingCreated, 10005L);
        operationToOidMap.put(PAMAuditConstants.insightVMAccountMappingDeleted, 10006L);
        // If two constants held the same string, the later put would replace the earlier mapping,
        // and the earlier number could never be returned.
        operationToOidMap.put(PAMAuditConstants.insightVMPasswordUpdate, 10007L);

        // RPA operations	
        operationToOidMap.put(PAMAuditConstants.rpaUserAdded, 10008L);
        operationToOidMap.put(PAMAuditConstants.rpaUserUpdated, 10009L);
        operationToOidMap.put(PAMAuditConstants.rpaUserDeleted, 10010L);
        operationToOidMap.put(PAMAuditConstants.rpaEnabled, 10011L);
        operationToOidMap.put(PAMAuditConstants.rpaDisabled, 10012L);
        // Approval and rejection of a request get separate numbers, so trap receivers can tell the
        // two outcomes apart.
        operationToOidMap.put(PAMAuditConstants.rpaRequestApproved, 10013L);
        operationToOidMap.put(PAMAuditConstants.rpaRequestRejected, 10014L);

        // UEBA Operations
        operationToOidMap.put(PAMAuditConstants.uebaAuditFetched, 10015L);
        operationToOidMap.put(PAMAuditConstants.uebaAuditFetchFailed, 10016L);

        //Privileged Account
        operationToOidMap.put(PAMAuditConstants.configurePrivilegeAccount, 10017L);
        operationToOidMap.put(PAMAuditConstants.resourcePrivilegeAccountPasswordRetrieved, 10018L);
        operationToOidMap.put(PAMAuditConstants.resourcePrivilegeAccountPasswordRetrievalFailed, 10019L);

        //sspe
        operationToOidMap.put(PAMAuditConstants.sspeAuthorizedAppPrivilegeElevationTriggered, 10020L);
        operationToOidMap.put(PAMAuditConstants.sspeAuthorizedAppPrivilegeElevationFailed, 10021L);
        operationToOidMap.put(PAMAuditConstants.sspeManageApplicationList, 10022L);

        // This entry sits between groups; its number follows directly on 10022, keeping the
        // sequence unbroken.
        operationToOidMap.put(PAMAuditConstants.httpsCertificateFailedToAdd, 10023L);

        //RC Proxy Configuration
        operationToOidMap.put(PAMAuditConstants.rcProxyServerConfigured, 10024L);

        //k8s Integration
        operationToOidMap.put(PAMAuditConstants.k8sClusterAdded, 10025L);
        operationToOidMap.put(PAMAuditConstants.k8sClusterDeleted, 10026L);
        operationToOidMap.put(PAMAuditConstants.k8sClusterModified, 10027L);

        operationToOidMap.put(PAMAuditConstants.k8sSecretAdded, 10028L);
        operationToOidMap.put(PAMAuditConstants.k8sSecretUpdated, 10029L);

        operationToOidMap.put(PAMAuditConstants.containerPlatformIntegration, 10030L);

        operationToOidMap.put(PAMAuditConstants.secretAssociation, 10031L);
        operationToOidMap.put(PAMAuditConstants.secretRotation, 10032L);

        operationToOidMap.put(PAMAuditConstants.clusterSync, 10033L);

        //SSPE
        operationToOidMap.put(PAMAuditConstants.selfServicePrivilegeElevationConfigured, 10034L);
        operationToOidMap.put(PAMAuditConstants.selfServicePrivilegeElevationRemoved, 10035L);
        operationToOidMap.put(PAMAuditConstants.selfServicePrivilegeElevationModified, 10036L);
        operationToOidMap.put(PAMAuditConstants.unauthorizedCommandExecuted, 10037L);

        // Certificate addition success is numbered well after the failure entry at 10023, because
        // numbers follow insertion order here rather than topic.
        operationToOidMap.put(PAMAuditConstants.httpsCertificateAddedToKeystore, 10038L);

        operationToOidMap.put(PAMAuditConstants.acpIntegrationEnabled,10039L);
        operationToOidMap.put(PAMAuditConstants.acpIntegrationModified,10040L);
        operationToOidMap.put(PAMAuditConstants.acpIntegrationDisabled,10041L);

        // Single-entry groups still take the next consecutive number, here 10042 after 10041.
        operationToOidMap.put(PAMAuditConstants.admpPasswordResetTriggered,10042L);
        
        operationToOidMap.put(PAMAuditConstants.addedNewPrivilegedProcess, 10043L);
        operationToOidMap.put(PAMAuditConstants.editedPrivilegedProcess, 10044L);
        operationToOidMap.put(PAMAuditConstants.deletedNewPrivilegedProcess, 10045L);
        operationToOidMap.put(PAMAuditConstants.sharedPrivilegedProcess, 10046L);
        operationToOidMap.put(PAMAuditConstants.revokedPrivilegedProcess, 10047L);

        // Success and failure outcomes of each bridge action are adjacent pairs, e.g. 10049 and
        // 10050 for API key regeneration.
        operationToOidMap.put(PAMAuditConstants.registeredBridge, 10048L);
        operationToOidMap.put(PAMAuditConstants.regenerateBridgeAPIKeySuccess, 10049L);
        operationToOidMap.put(PAMAuditConstants.regenerateBridgeAPIKeyFailure, 10050L);
        operationToOidMap.put(PAMAuditConstants.bridgeUpgradeSuccess, 10051L);
        operationToOidMap.put(PAMAuditConstants.bridgeUpgradeFailure, 10052L);
        operationToOidMap.put(PAMAuditConstants.bridgeSetPrimarySuccess, 10053L);
        operationToOidMap.put(PAMAuditConstants.bridgeSetPrimaryFailure, 10054L);
        operationToOidMap.put(PAMAuditConstants.allowHostNamesSuccess, 10055L);
        operationToOidMap.put(PAMAuditConstants.allowHostNamesFailure, 10056L);
        operationToOidMap.put(PAMAuditConstants.taskAuditProcessExecute, 10057L);
        operationToOidMap.put(PAMAuditConstants.executedPrivilegedProcess, 10058L);
        operationToOidMap.put(PAMAuditConstants.executePrivilegedProcessFailed, 10059L);
        // The final entry; keep new numbers above this one so existing receivers keep matching
        // their OIDs.
        operationToOidMap.put(PAMAuditConstants.bridgeUpdateURLSuccess, 10060L);
    }

    /**
     * Returns null for any operation not in the map, including null; PamSnmpTrapOID relies on that
     * null to fall back to other lookups.
     */
    public static Long getOidForOperation(String operationType) {
        return operationToOidMap.get(operationType);
    }
}
