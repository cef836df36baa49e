/*
 * Saves a chosen set of Kubernetes namespaces and secrets for one cluster in the background. Its
 * inputs come from the properties JSON passed to the constructor. It looks up the cluster details
 * by id and passes them to K8sDataProcessor.saveNamespaceAndSecrets, along with the map and the
 * acting user and IP, with the sync flag set to false. It logs the returned success flag and
 * message at FINEST. Any exception is caught and logged at SEVERE, so none escapes the running
 * thread.
 */
package com.calvodex.pam360.runnable;

import com.adventnet.passtrix.fw.thread.DefaultPMPRunnable;
import com.calvodex.pam360.containerplatforms.kubernetes.core.K8sDataProcessor;
import com.calvodex.pam360.containerplatforms.kubernetes.utils.KubernetesUtils;
import com.calvodex.passtrix.framework.Threads.PMPJSON;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class NameSpaceAndSecretsSaveJob extends DefaultPMPRunnable {
    private static final Logger LOGGER = Logger.getLogger(NameSpaceAndSecretsSaveJob.class.getName());

    public NameSpaceAndSecretsSaveJob(PMPJSON paramJSON) {
        super(paramJSON);
    }

    @Override
    public void run() {
        try {
            Map<String, List> secretsNamespacesMap = properties.getMap("SECRETS_NAMESPACES_MAP");
            // Missing keys give null from these opt calls rather than throwing, and a null cluster
            // id is passed on unchanged to getClusterDetails.
            Long clusterId = properties.optLongObject("CLUSTER_ID", null);
            String userName = properties.optString("USER_NAME", null);
            String ipAddress = properties.optString("IPADDRESS", null);
            LOGGER.log(Level.INFO, "Going to start save namespace and secrets thread");
            JSONObject clusterDetails  = KubernetesUtils.getClusterDetails(clusterId);
            // The trailing false marks this as a plain save; SecretsSyncJob calls the same method
            // with true for a resync.
            JSONObject resultJson = K8sDataProcessor.saveNamespaceAndSecrets(secretsNamespacesMap, clusterDetails, clusterId, userName, ipAddress, false);
            // getBoolean and getString throw if the result lacks "success" or "message", which
            // sends control to the catch block.
            String log1 = "K8sDataProcessor.saveDataInThread -> resultJson = success = " + resultJson.getBoolean("success");
            String log2 = "K8sDataProcessor.saveDataInThread -> resultJson = message = " + resultJson.getString("message");
            String log3 = "K8sDataProcessor.saveDataInThread -> resultJson = " + resultJson;
            LOGGER.log(Level.FINEST, log1);
            LOGGER.log(Level.FINEST, log2);
            LOGGER.log(Level.FINEST, log3);

        } catch (Exception exception) {
            LOGGER.severe("Error while saving namespace and secrets");
            LOGGER.log(Level.SEVERE, "Exception in saveDataInThread  : " +exception.getMessage(), exception);
        }
    }
}
