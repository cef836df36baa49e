/*
 * Pushes a changed account password into every Kubernetes secret mapped to that account, in the
 * background. It does nothing unless at least one cluster exists. It then fetches the mapping for
 * the resource and account pair. For each entry under "mappedIdsObject" it builds the secret
 * update details, adds the new password, user name and IP, and calls
 * K8sDataProcessor.updateSecret. The whole loop sits in one try, so an exception in one update
 * skips the remaining entries and is logged at SEVERE.
 */
package com.calvodex.pam360.runnable;

import com.adventnet.passtrix.fw.thread.DefaultPMPRunnable;
import com.calvodex.pam360.containerplatforms.kubernetes.core.K8sDataProcessor;
import com.calvodex.pam360.containerplatforms.kubernetes.utils.KubernetesUtils;
import com.calvodex.passtrix.framework.Threads.PMPJSON;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PasswordToK8sSecretsUpdateJob extends DefaultPMPRunnable {
    private static final Logger LOGGER = Logger.getLogger(PasswordToK8sSecretsUpdateJob.class.getName());

    public PasswordToK8sSecretsUpdateJob(PMPJSON paramJSON) {
        super(paramJSON);
    }

    @Override
    public void run() {
        LOGGER.log(Level.FINEST, "Going to start update namespace and secrets thread");
        try {
            // This guard avoids the mapping lookup entirely when no cluster is configured.
            if (KubernetesUtils.isAnyClusterPresent()) {
                Long resourceId = properties.optLongObject("RESOURCE_ID", null);
                Long accountId = properties.optLongObject("ACCOUNT_ID", null);
                String newPassword = properties.optString("NEW_PASSWORD", null);
                String loginName = properties.optString("USER_NAME", null);
                String ipAddress = properties.optString("IPADDRESS", null);
                JSONObject mappingDetails = KubernetesUtils.getMappingDetailsIfMapped(resourceId, accountId);
                // getBoolean throws if "isMappingPresent" is absent, which ends the job through
                // the catch.
                boolean isMappingPresent = mappingDetails.getBoolean("isMappingPresent");
                String logStr = "KubernetesUtils.updatePasswordToK8sSecret -> isMappingPresent = " + isMappingPresent;
                LOGGER.log(Level.FINEST, logStr);
                if (isMappingPresent) {
                    JSONObject mappingJsonWithId = mappingDetails.getJSONObject("mappedIdsObject");
                    // An empty object means the flag is set but there is no secret to update.
                    if (!mappingJsonWithId.isEmpty()) {
                        Iterator<String> mappingsItr = mappingJsonWithId.keys();
                        // Keys of an org.json JSONObject come back in no guaranteed order, so
                        // secrets are updated in arbitrary order.
                        while (mappingsItr.hasNext()) {
                            String mappingKey = mappingsItr.next();
                            JSONObject mappedJson = mappingJsonWithId.getJSONObject(mappingKey);
                            JSONObject updateJson = KubernetesUtils.getSecretUpdateDetails(mappedJson);
                            // The same password, user and IP go into each entry's details,
                            // replacing any same-named keys returned by getSecretUpdateDetails.
                            updateJson.put("newPassword", newPassword);
                            updateJson.put("userName", loginName);
                            updateJson.put("ipAddress", ipAddress);
                            K8sDataProcessor.updateSecret(updateJson);
                        }
                    }

                }
            }
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Error while update namespace and secrets", exception);
        }

    }
}
