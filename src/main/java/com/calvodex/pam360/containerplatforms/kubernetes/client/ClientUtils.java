/*
 * Builds the JSON models behind the Kubernetes integration screens. Each public method reads
 * string parameters from a request map, fetches cluster, mapping or account data through
 * KubernetesUtils, K8sCore, K8sDataProcessor and PMPUtils, and returns a JSONObject. That object
 * holds view data plus templateName and layoutName keys that choose the template and layout. Most
 * methods catch exceptions, log them and still set those keys in a finally block, so a view can be
 * drawn; loadNamespaceAndSecrets, loadSecretMappingView and loadK8AccountsResourceMapping have no
 * such guard and pass exceptions to the caller. The class also opens the downloadable YAML config
 * as a stream and checks whether an account has a secret mapping row; it keeps no state beyond its
 * logger.
 */
package com.calvodex.pam360.containerplatforms.kubernetes.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ProductUtil;
import com.adventnet.passtrix.security.PMPCodeViolationCheck;
import com.calvodex.pam360.containerplatforms.ContainerPlatformClientUtil;
import com.calvodex.pam360.containerplatforms.kubernetes.core.K8sCore;
import com.calvodex.pam360.containerplatforms.kubernetes.core.K8sDataProcessor;
import com.calvodex.pam360.containerplatforms.kubernetes.utils.KubernetesUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientUtils {
    private static final Logger LOGGER = Logger.getLogger(ClientUtils.class.getName());

    /**
     * Throwing here means the class cannot be instantiated, even through reflection, so it is only
     * used through its static methods.
     */
    private ClientUtils() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Load Kubernetes cluster integrations view
     *
     * @param requestParams Map - parameters required for rendering the view
     * @return JSONObject having required details for rendering of a particular
     *         view
     */
    public static JSONObject loadKubernetesView(Map<String, Object> requestParams) {
        // Delegates with both flags false, which gives the plain list view: no cluster lookup and
        // loadFile left true.
        return loadKubernetesView(requestParams, false, false);
    }

    /**
     * Load Kubernetes cluster integrations view
     *
     * @param requestParams Map - parameters required for rendering the view
     * @param isFromTable   boolean - True if these actions are invoked through table
     * @param isEdit        boolean - True if edit view
     * @return JSONObject having required details for rendering of a particular
     *         view
     */
    public static JSONObject loadKubernetesView(Map<String, Object> requestParams, boolean isFromTable, boolean isEdit) {
        // The defaults set below describe the list view; the isEdit branch overrides loadFile and
        // isEdit afterwards, so the defaults must be written first.
        JSONObject resultJson = new JSONObject();
        try {
            boolean isConfigured = ContainerPlatformClientUtil.isAppEnabled("Kubernetes");
            boolean isAnyClusterPresent = KubernetesUtils.isAnyClusterPresent();

            // isEnabled is true only when the Kubernetes app is enabled and at least one cluster
            // exists; either check alone leaves the view disabled.
            resultJson.put("isEnabled", isConfigured && isAnyClusterPresent);
            resultJson.put("loadFile", true);
            resultJson.put("isEdit", false);
            resultJson.put("isFromTable", isFromTable);
            resultJson.put("isAddView", false);
            resultJson.put("isTestSuccess", false);

            if (isEdit) {
                resultJson.put("loadFile", false);
                resultJson.put("isEdit", true);
                // clusterId must be a numeric string, since Long.valueOf throws
                // NumberFormatException otherwise, which the catch below logs, leaving only the
                // defaults and page keys.
                Long clusterId = Long.valueOf((String) requestParams.get("clusterId"));
                // A cluster id of 0 skips the lookup, so the edit view opens without
                // clusterDetails, hostName or hostPort.
                if (clusterId != null && clusterId != 0L) {
                    JSONObject clusterDetails = KubernetesUtils.getClusterDetails(clusterId);
                    // The stored token is replaced by a placeholder text before the details go to
                    // the view, so the real token is not sent to the page while the form still
                    // shows that one exists.
                    if(!isNullOrEmptyString(clusterDetails.getString("serviceToken"))) {
                        clusterDetails.put("serviceToken", "--- Service Token Available ---");
                    }
                    if(!isNullOrEmptyString(clusterDetails.getString("hostName"))) {
                        String hostDetails = clusterDetails.getString("hostName");
                        String hostName = hostDetails.substring(hostDetails.indexOf("https://") + 8, hostDetails.lastIndexOf(":"));
                        String hostPort = hostDetails.split(":")[2];
                        resultJson.put("hostName", hostName);
                        resultJson.put("hostPort", hostPort);
                    }
                    resultJson.put("clusterDetails", clusterDetails);
                }
            }

            // The titles are always fetched, so the add, edit, test and fetch screens share one
            // model and each shows its own localized title.
            resultJson.put("pageTitle", I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Clusters", new Object[0]));
            resultJson.put("editPageTitle", I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Edit", new Object[0]));
            resultJson.put("addPageTitle", I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Add", new Object[0]));
            resultJson.put("testPageTitle", I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Test_Results", new Object[0]));
            resultJson.put("fetchPageTitle", I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Fetched_Secrets", new Object[0]));

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in constructing Container Platform UI");
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            // The finally block sets the template and layout even after an exception, so the
            // caller always gets a renderable response, perhaps with only the defaults.
            resultJson.put("templateName", "components/containerPlatform");
            resultJson.put("layoutName", "components/kubernetes-layout");
        }
        return resultJson;
    }

    /**
     * Test Kubernetes cluster details
     *
     * @param requestParams Map - parameters required for rendering the view
     * @return JSONObject having required details for rendering of a particular
     *         view
     */
    public static JSONObject testKubernetesCluster(Map<String, Object> requestParams) {
        JSONObject resultJson = new JSONObject();
        try {
            // Requests from the clusters table carry only a clusterId, so the tests are run here
            // against the stored cluster; requests from other sources must already carry the
            // hostCheck, healthCheck and secretFetch results.
            if (requestParams.containsKey("ACTION_SOURCE")) {
                String actionSrc = (String) requestParams.get("ACTION_SOURCE");
                if (actionSrc.equals("K8sClustersTable")) {
                    Long clusterId = Long.valueOf((String) requestParams.get("clusterId"));
                    JSONObject clusterJson = KubernetesUtils.getClusterDetails(clusterId);
                    JSONObject testResult = K8sCore.testK8sConnections(clusterJson);
                    // The test results replace the request map and are converted to strings, so
                    // the parseBoolean calls below read them the same way as request parameters.
                    requestParams = jsonObjectToHashMap(testResult.getJSONObject("testClusterJson"));
                }
            }
            JSONObject clientData = new JSONObject();
            // Boolean.parseBoolean returns false for a missing key (null) or any text other than
            // "true" in any case, so an absent check reads as failed.
            clientData.put("isHostOk", Boolean.parseBoolean((String) requestParams.get("hostCheck")));
            clientData.put("hostMessage", Boolean.parseBoolean((String) requestParams.get("hostCheck"))
                    ? I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Test_HostCheck_Success", new Object[0])
                    : I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Test_HostCheck_Failure", new Object[0]));
            clientData.put("healthMessage", Boolean.parseBoolean((String) requestParams.get("healthCheck"))
                    ? I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Test_HealthCheck_Success", new Object[0])
                    : I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Test_HealthCheck_Failure", new Object[0]));
            clientData.put("secretMessage", Boolean.parseBoolean((String) requestParams.get("secretFetch"))
                    ? I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Test_SecretCheck_Success", new Object[0])
                    : I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Test_SecretCheck_Failure", new Object[0]));
            clientData.put("isHealthOk", Boolean.parseBoolean((String) requestParams.get("healthCheck")));
            clientData.put("isSecretOk", Boolean.parseBoolean((String) requestParams.get("secretFetch")));
            resultJson.put("clientData", clientData);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in constructing Container Platform UI");
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            // On failure the view gets an empty clientData object rather than none, so the
            // template still finds the key.
            resultJson.put("clientData", new JSONObject());
        } finally {
            resultJson.put("templateName", "components/containerPlatform");
            resultJson.put("layoutName", "components/testKubernetesCluster");
        }
        return resultJson;
    }

    /**
     * List Kubernetes's namespaces and their secrets
     *
     * @param requestParams Map - parameters required for rendering the view
     * @return JSONObject having required details for rendering of a particular
     *         view
     */
    public static JSONObject listNamespaceWithSecrets(Map<String, Object> requestParams) {
        JSONObject resultJson = new JSONObject();
        try {
            // Only a super admin or the cluster owner may list namespaces and secrets; the access
            // check also supplies the response to return when access is denied.
            JSONObject accessStatus = KubernetesUtils.isSuperAdminOrClusterOwner(requestParams);
            boolean isAccessible = accessStatus.getBoolean("superAdminOrClusterOwner");
            if (!isAccessible) {
                // The denied response is accessStatus itself; the finally block below still runs,
                // but it writes the template keys into resultJson, which is not returned here, so
                // this response has no templateName or layoutName.
                return accessStatus;
            }
            Long clusterId = Long.valueOf((String) requestParams.get("clusterId"));
            JSONObject clusterDetails = KubernetesUtils.getClusterDetails(clusterId);
            // resultJson is replaced by the processor's result, so the clusterId and template keys
            // are added to that object rather than to the empty one made above.
            resultJson = K8sDataProcessor.getSecretsAndNamespaces(clusterDetails);

            resultJson.put("clusterId", clusterId);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in constructing Container Platform UI");
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            resultJson.put("templateName", "components/containerPlatform");
            resultJson.put("layoutName", "components/listNamespaceWithSecrets");
        }
        return resultJson;
    }

    /**
     * Show Kubernetes cluster deletion view
     *
     * @param requestParams Map - parameters required for rendering the view
     * @return JSONObject having required details for rendering of a particular
     *         view
     */
    public static JSONObject loadDeleteClusterView(Map<String, Object> requestParams) {
        JSONObject resultJson = new JSONObject();
        try {
            Long clusterId = Long.valueOf((String) requestParams.get("clusterId"));
            Long userId = Long.valueOf((String) requestParams.get("userId"));
            // The check takes both the cluster and the requesting user, so whether deletion is
            // allowed can differ per user; only its success flag is passed on.
            JSONObject deleteEligible = K8sDataProcessor.isClusterDeleteAllowed(clusterId, userId);
            JSONObject clusterDetails = KubernetesUtils.getClusterDetails(clusterId);
            resultJson.put("clusterId", clusterId);
            resultJson.put("isDeleteAllowed", deleteEligible.getBoolean("success"));
            resultJson.put("clusterName", clusterDetails.getString("clusterName"));
        } catch (Exception ex) {
            // Any failure, including a missing or non-numeric clusterId or userId, shows the view
            // with deletion disallowed, so a failed check never offers deletion.
            resultJson.put("isDeleteAllowed", false);
            LOGGER.log(Level.SEVERE, "Exception in constructing Container Platform UI");
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            resultJson.put("templateName", "components/containerPlatform");
            resultJson.put("layoutName", "components/deleteCluster");
        }
        return resultJson;
    }

    /**
     * Method to load the namespace and secrets right pane
     *
     * @param requestParams Map - parameters required for rendering the view
     * @return JSONObject having required details for rendering of a particular
     *         view
     */
    public static JSONObject loadNamespaceAndSecrets(Map<String, Object> requestParams) {
        JSONObject resultJson = new JSONObject();

        // No try block here: a bad clusterId or a missing hostName or clusterName key throws to
        // the caller.
        Long clusterId = Long.valueOf((String) requestParams.get("clusterId"));
        JSONObject clusterDetails = KubernetesUtils.getClusterDetails(clusterId);
        resultJson.put("hostName", clusterDetails.getString("hostName"));
        resultJson.put("clusterName", clusterDetails.getString("clusterName"));
        // The table view gets its filter as a query string, for id 42 the text "clusterId=42".
        resultJson.put("tableViewParam", "clusterId=" + clusterId);
        resultJson.put("templateName", "components/containerPlatform");
        resultJson.put("currentViewName", "NamespaceAndSecretsTable");
        resultJson.put("layoutName", "components/viewNamespaceAndClusters");

        return resultJson;
    }

    /**
     * To load the account to Kubernetes secret mapping view
     *
     * @param requestParams Map - parameters required for rendering the view
     * @return JSONObject having required details for rendering of a particular
     *         view
     */
    public static JSONObject loadSecretMappingView(Map<String, Object> requestParams) {
        JSONObject resultJson = new JSONObject();
        JSONObject mappingDataJson = new JSONObject();
        // Both ids must be numeric strings, since this method has no exception handling.
        Long accountId = Long.valueOf((String) requestParams.get("accountId"));
        Long resourceId = Long.valueOf((String) requestParams.get("resourceId"));
        String accountName = PMPUtils.getAccountName(accountId);
        JSONObject mappingDetails = KubernetesUtils.getMappingDetailsIfMapped(resourceId, accountId);
        boolean isMappingPresent = mappingDetails.getBoolean("isMappingPresent");
        mappingDataJson.put("accountId", accountId);
        mappingDataJson.put("resourceId", resourceId);
        mappingDataJson.put("isMapped", isMappingPresent);
        mappingDataJson.put("accountName", accountName);
        // A mapped account shows its existing mapping; an unmapped one gets the resources to
        // choose from and single-entry placeholder lists for the account and secret key pickers.
        if (isMappingPresent) {
            mappingDataJson.put("mappedNameDetails", mappingDetails.getJSONArray("mappedNamesArray"));
            mappingDataJson.put("mappedIdsObject", mappingDetails.getJSONObject("mappedIdsObject"));
        } else {
            mappingDataJson.put("kubeResArray", KubernetesUtils.loadKubernetesResourceForMapping(requestParams));
            JSONObject dummyObj = new JSONObject();
            dummyObj.put("accName", "--- Select Account ---");
            // The placeholders use id "0" as the not-selected value for the pickers.
            dummyObj.put("accID", "0");
            mappingDataJson.put("kubeAccountArray", new JSONArray().put(dummyObj));
            dummyObj = new JSONObject();
            dummyObj.put("secKeyName", "--- Select Secret Key ---");
            dummyObj.put("secKeyId", "0");
            mappingDataJson.put("kubeSecretArray", new JSONArray().put(dummyObj));
        }
        resultJson.put("templateName", "components/subForm");
        resultJson.put("mappingDetails", mappingDataJson);
        resultJson.put("layoutName", "components/accountSecretMapping");

        return resultJson;
    }

    /**
     * To convert the json object to hashmap
     *
     * @param json JSONObject to convert; values are stored as strings.
     * @return parsedHashMap HashMap.
     */
    private static HashMap<String, Object> jsonObjectToHashMap(JSONObject json) {
        HashMap<String, Object> parsedHashMap = new HashMap<>();
        Iterator<?> keys = json.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            // String.valueOf turns every value into text, so a boolean true becomes "true", which
            // the parseBoolean calls in testKubernetesCluster depend on; JSONObject.NULL becomes
            // the text "null".
            String value = String.valueOf(json.get(key));
            parsedHashMap.put(key, value);
        }
        return parsedHashMap;
    }

    /**
     * Method to check string is null or empty
     *
     * @param dataToCheck string to check is null or empty
     * @return boolean true if string is null or empty
     */
    public static boolean isNullOrEmptyString(String dataToCheck) {
        // A string of only spaces is not empty, so it returns false.
        return dataToCheck == null || dataToCheck.isEmpty();
    }

    /**
     * Downloads the Kubernetes configuration YAML
     *
     * @param requestParams Map - holds the user name and IP address of the requester
     * @return JSONObject contains YAML InputStream and other information
     */
    public static JSONObject downloadYAMLConfig(Map<String, Object> requestParams) {
        JSONObject resultObj = new JSONObject();
        // The name is set before the try so the finally block can report it even when an exception
        // occurs.
        String fileName = "pam360-config.yaml";
        try {
            String userName = (String) requestParams.get("userName");
            String ipAddress = (String) requestParams.get("ipAddress");
            // Set configuration YAML file path and location
            String home = PasstrixliteUtil.getSystemProperty("server.dir");
            // configFileDir and filePath are built from the same parts, filePath with the file
            // name appended, so the access check below compares the file against its own
            // directory.
            String configFileDir = home + File.separator + "webapps" + File.separator + ProductUtil.getHomeDirectory() + File.separator + "k8s" + File.separator;
            String filePath = home + File.separator + "webapps" + File.separator + ProductUtil.getHomeDirectory() + File.separator + "k8s" + File.separator + fileName;

            // Security condition check
            if (!PMPCodeViolationCheck.isFileAccessAllowed(configFileDir, filePath, false)) {
                PersistenceHandler.userAudit("System", userName, ipAddress, AuditConstants.accessForbidden, "Tried to access unauthorized file " + configFileDir + " while downloading k8s yaml file");
                throw new Exception("Incorrect path or correct access permission for file absent");
            }

            File initialFile = new File(filePath);
            // getInputStream writes success, message and the stream into resultObj, so a
            // successful call leaves those keys set by it.
            getInputStream(initialFile, resultObj);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            resultObj.put("message", "Exception in File loading");
            resultObj.put("success", false);
        } finally {
            // fileName is added in every case, including failures, so the caller always has a name
            // for the response.
            resultObj.put("fileName", fileName);
        }
        return resultObj;
    }

    /**
     * Gets YAML file's input stream
     *
     * @param initialFile File object
     * @param resultObj   JSONObject the stream and status are put into
     */
    private static void getInputStream(File initialFile, JSONObject resultObj) {
        try {
            // The stream is left open and handed back inside resultObj, so whoever reads
            // fileInputStream must close it.
            InputStream targetStream = new DataInputStream(new FileInputStream(initialFile));
            resultObj.put("message", "File loaded");
            resultObj.put("success", true);
            resultObj.put("fileInputStream", targetStream);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            resultObj.put("message", "File loading failed.");
            resultObj.put("success", false);
            // A missing or unreadable file leaves success false and fileInputStream set to null
            // rather than absent.
            resultObj.put("fileInputStream", (Collection) null);
        }
    }

    /**
     * Turns the ACCOUNTID array into a repeated query string; this method has no try block.
     */
    public static JSONObject loadK8AccountsResourceMapping(Map<String, Object> requestParams) {
        JSONObject resultJson = new JSONObject();

        // ACCOUNTID must hold a String array, since a single String value fails this cast.
        String[] accountIds = (String[]) requestParams.get("ACCOUNTID");
        LOGGER.log(Level.SEVERE, "[DEBUG] : ClientUtils.loadK8AccountsResourceMapping -> accountIds = {0}", Arrays.asList(accountIds).toString());
        String accIdParams = "";
        if (accountIds.length > 0) {
            // Every id but the last is followed by "&"; for ["11", "12", "13"] the result is
            // "kubeAccountArray=11&kubeAccountArray=12&kubeAccountArray=13".
            for (int size = 0; size < accountIds.length - 1; size++) {
                accIdParams += "kubeAccountArray=" + accountIds[size] + "&";
            }
            // Adding the last id outside the loop avoids a trailing "&"; an empty array skips both
            // steps and leaves the text empty.
            accIdParams += "kubeAccountArray=" + accountIds[accountIds.length - 1];
        }
        LOGGER.log(Level.SEVERE, "[DEBUG] : ClientUtils.loadK8AccountsResourceMapping -> accIdParams = {0}", accIdParams);

        resultJson.put("kubeAccountArray", accIdParams);
        resultJson.put("templateName", "components/containerPlatform");
        resultJson.put("layoutName", "components/showK8sResourceMappings");

        return resultJson;
    }

    /**
     * Returns true only when at least one PAM_Kube_Secrets_Mapping row is found for the account
     * id; a non-numeric id or a failed query is logged and returns false.
     */
    public static boolean doesAccountHasMapping(String accountId) {
        try {
            // Long.valueOf throws NumberFormatException for a non-numeric id; the catch below
            // turns it into false.
            Criteria accountMapping = new Criteria(Column.getColumn("PAM_Kube_Secrets_Mapping", "ACCOUNT_ID"), Long.valueOf(accountId), 0);
            return !PersistenceHandler.getObjects("PAM_Kube_Secrets_Mapping", accountMapping).isEmpty();
        } catch (Exception noacc) {
            LOGGER.log(Level.SEVERE, noacc.getMessage(), noacc);
            return false;
        }
    }

}
