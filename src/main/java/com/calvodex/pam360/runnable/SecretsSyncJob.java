/*
 * Resyncs a cluster's namespaces and secrets in the background, then writes a cluster-sync audit
 * record. It reads the cluster details, the namespace-to-secrets map, the login user and the IP
 * from its properties. It calls saveNamespaceAndSecrets with the sync flag true. It audits success
 * only when the result holds a non-empty "secretsArray", and failure otherwise. If an exception
 * occurs first, no audit is written and only a SEVERE line is logged.
 */
package com.calvodex.pam360.runnable;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.fw.thread.DefaultPMPRunnable;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.containerplatforms.kubernetes.core.K8sDataProcessor;
import com.calvodex.passtrix.framework.Threads.PMPJSON;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SecretsSyncJob extends DefaultPMPRunnable {
    private static final Logger LOGGER = Logger.getLogger(SecretsSyncJob.class.getName());

    public SecretsSyncJob(PMPJSON paramJSON) {
        super(paramJSON);
    }

    @Override
    public void run() {
        try {
            JSONObject clusterDetails = properties.optJSONObject("CLUSTER_DETAILS");
            Map<String, List> namespaceSecrets = properties.getMap("NAMESPACE_SECRETS");
            String loginUser = properties.optString("LOGIN_USER", null);
            String ipAddress = properties.optString("IPADDRESS", null);
            // clusterId and clusterName must both be present in the details; getLong or getString
            // throw otherwise, and the job ends without an audit.
            Long clusterID = clusterDetails.getLong("clusterId");
            String clusterName = clusterDetails.getString("clusterName");
            LOGGER.log(Level.INFO, "K8sDataProcessor.syncSecrets -> Sync started");
            JSONObject syncResult = K8sDataProcessor.saveNamespaceAndSecrets(namespaceSecrets, clusterDetails, clusterID, loginUser, ipAddress, true);
            // For example, {"secretsArray":[]} and a result with no such key both audit as failed,
            // while an array holding one secret audits as success.
            if (syncResult.has("secretsArray")) {
                if (syncResult.getJSONArray("secretsArray").length() != 0)
                    PersistenceHandler.resourceAudit(clusterName, "N/A", loginUser, ipAddress, PAMAuditConstants.clusterSync, I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Cluster_Sync_Success", new Object[0]));
                else
                    PersistenceHandler.resourceAudit(clusterName, "N/A", loginUser, ipAddress, PAMAuditConstants.clusterSync, I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Cluster_Sync_Failed", new Object[0]));
            } else {
                PersistenceHandler.resourceAudit(clusterName, "N/A", loginUser, ipAddress, PAMAuditConstants.clusterSync, I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Cluster_Sync_Failed", new Object[0]));
            }
            // Reached only when the sync and the audit finished without throwing.
            LOGGER.log(Level.INFO, "K8sDataProcessor.syncSecrets -> Sync completed");
        } catch (Exception exception) {
            LOGGER.severe("Error while running SecretsSync");
        }
    }
}
