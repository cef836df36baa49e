/*
 * Handles client requests for the Kubernetes integration: it validates input, enforces the
 * super-admin-or-cluster-owner rule and decodes Base64 service tokens before handing work to
 * K8sCore, K8sDataProcessor and KubernetesUtils. Every public method takes the raw request map and
 * returns a JSONObject carrying at least "success" and usually "message". When the access check
 * fails, the access-status object itself is returned unchanged. Namespace and secret saving is
 * queued as a background job, while deletion, sync and mapping changes run inline and write audit
 * entries through the processors or PersistenceHandler.
 */
package com.calvodex.pam360.containerplatforms.kubernetes.client;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.containerplatforms.kubernetes.core.K8sCore;
import com.calvodex.pam360.containerplatforms.kubernetes.core.K8sDataProcessor;
import com.calvodex.pam360.containerplatforms.kubernetes.utils.KubernetesUtils;
import com.calvodex.pam360.runnable.NameSpaceAndSecretsSaveJob;
import com.calvodex.passtrix.framework.Threads.PMPJSON;
import com.calvodex.passtrix.framework.Threads.PMPRunnablePriority;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientDataProcessor {

	private static final Logger LOGGER = Logger.getLogger(ClientDataProcessor.class.getName());
	
	/**
	 * Validates the cluster fields, resolves the real service token and runs a live connection
	 * test, returning either the validation failure, an access failure or the K8sCore test result.
	 */
	public static JSONObject testConnectivity(Map<String, Object> requestParams) {
		JSONObject validateDetails = checkValidClusterDetails(requestParams);
		JSONObject resultJson;
		if (validateDetails.getBoolean("success")) {
			// Boolean.parseBoolean yields false for a missing value or anything other than "true"
			// (case-insensitive), so such requests take the add path.
			boolean isEdit = Boolean.parseBoolean((String) requestParams.get("isEdit"));
			JSONObject paramsJson = new JSONObject()
										.put("hostName", requestParams.get("hostName"))
										.put("isEdit", requestParams.get("isEdit"))
										.put("serviceToken", requestParams.get("serviceToken"));
			if(isEdit) {
				Long clusterId = Long.valueOf((String) requestParams.get("clusterId"));
				// The placeholder text stands in for a token the client never received; the token
				// cannot be null here because validation already rejected empty tokens.
				if(requestParams.get("serviceToken").equals("--- Service Token Available ---")) {
					// Reading the stored token requires owner rights, so the access check must
					// come before getClusterDetails.
					JSONObject accessStatus = KubernetesUtils.isSuperAdminOrClusterOwner(requestParams);
					if (!accessStatus.getBoolean("superAdminOrClusterOwner")) {
						return accessStatus;
					}
					JSONObject clusterDetails =	KubernetesUtils.getClusterDetails(clusterId);
					paramsJson.put("serviceToken", clusterDetails.getString("serviceToken"));
				} else {
					try {
						// The token arrives Base64-encoded and is turned into a String with the
						// platform default charset; for example "YWJj" becomes "abc".
						String serviceToken = new String (Base64.getDecoder().decode( (String) requestParams.get("serviceToken") ));
						paramsJson.put("serviceToken", serviceToken);
					} catch (Exception ex) {
						LOGGER.log(Level.SEVERE, "ClientDataProcessor.testConnectivity -> Exception in decoding the service token in edit phase");
						paramsJson.put("serviceToken", "");
					}
				}
			} else {
				try {
					String serviceToken = new String (Base64.getDecoder().decode( (String) requestParams.get("serviceToken") ));
					paramsJson.put("serviceToken", serviceToken);
				} catch (Exception ex) {
					LOGGER.log(Level.SEVERE, "ClientDataProcessor.testConnectivity -> Exception in decoding the service token");
					paramsJson.put("serviceToken", "");
				}
			}
			resultJson = K8sCore.testK8sConnections(paramsJson); 
		} else {
			resultJson = validateDetails;
		}
		return resultJson;
	}
	
	/**
	 * Deletes a cluster after the access check and turns off the Kubernetes integration when the
	 * last cluster is gone.
	 */
	public static JSONObject deleteClusterDetails(Map<String, Object> requestParams) {
		
		JSONObject accessStatus = KubernetesUtils.isSuperAdminOrClusterOwner(requestParams);
		boolean isAccessible = accessStatus.getBoolean("superAdminOrClusterOwner");
		if (isAccessible) {
			JSONObject resultJson;
			resultJson = new JSONObject();
			try {
				// A missing or non-numeric clusterId makes Long.valueOf throw
				// NumberFormatException, which the catch below turns into the
				// Exception_in_Processing message.
				Long clusterId = Long.valueOf((String) requestParams.get("clusterId"));
				String ipAddress = (String) requestParams.get("ipAddress"); 
				String loginUser = (String) requestParams.get("userName");
				// An id of zero is rejected with Error_in_Processing without calling the
				// processor.
				if (clusterId != null && clusterId!= 0) {
					resultJson = K8sDataProcessor.deleteCluster(clusterId, loginUser, ipAddress);
					/**
					 * Disable kubernetes system integration
					 * if no clusters are there
					 */
					if(resultJson.getBoolean("success")) {
						// The cluster count is checked only after a successful delete, so the
						// cluster just removed is no longer counted.
						if(!KubernetesUtils.isAnyClusterPresent()) {
							K8sDataProcessor.disableKubernetesIntegration(loginUser, ipAddress);
						}
					}
				} else {
					resultJson.put("success", false);
					resultJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Error_in_Processing"));
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				resultJson.put("success", false);
				resultJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing"));
			}
			return resultJson;
		} else {
			return accessStatus;
		}
	}
	
	/**
	 * Saves a new or edited cluster. For edits the access check runs before the validation result
	 * is looked at, so a denied user gets the access status even when the input is also invalid.
	 */
	public static JSONObject saveClusterDetails(Map<String, Object> requestParams) {
		JSONObject validateDetails = checkValidClusterDetails(requestParams);
		boolean isClusterEdit = Boolean.parseBoolean((String) requestParams.get("isEdit"));
		if(isClusterEdit) {
			JSONObject accessStatus = KubernetesUtils.isSuperAdminOrClusterOwner(requestParams);
			boolean isAccessible = accessStatus.getBoolean("superAdminOrClusterOwner");
			if (!isAccessible) {
				return accessStatus;
			}
		}
		if (validateDetails.getBoolean("success")) {
			JSONObject clusterDetails = new JSONObject()
											.put("hostName", requestParams.get("hostName"))
											.put("serviceToken", requestParams.get("serviceToken"))
											.put("clusterName", requestParams.get("clusterName"))
											.put("clusterId", requestParams.get("clusterId"))
											.put("isEdit", requestParams.get("isEdit"))
											.put("userId", requestParams.get("userId"))
											.put("ipAddress", requestParams.get("ipAddress"))
											.put("userName", requestParams.get("userName"));
			// The placeholder is passed on unchanged in clusterDetails, leaving
			// K8sDataProcessor.saveClusterDetails to handle the stored token.
			if (requestParams.get("serviceToken").equals("--- Service Token Available ---")) {
				/**
				 * Do Nothing
				 */
			} else {
				try {
					String serviceToken = new String(Base64.getDecoder().decode((String) requestParams.get("serviceToken")));
					clusterDetails.put("serviceToken", serviceToken);
				} catch (Exception ex) {
					// As in testConnectivity, a decoding failure becomes an empty token rather
					// than an error response.
					LOGGER.log(Level.SEVERE, "ClientDataProcessor.saveClusterDetails -> Exception in decoding the service token");
					clusterDetails.put("serviceToken", "");
				}
			}
			return K8sDataProcessor.saveClusterDetails(clusterDetails);
		}
		return validateDetails;
	}
	
	/**
	 * @param requestParams
	 * @return Success Json if no cluster name matches.
	 * 			Else a failure Json saying the cluster name already exists
	 */
	public static JSONObject checkClusterNameExists(Map<String, Object> requestParams) {
		JSONObject resultJson = new JSONObject();
		Criteria addClusterCrit = new Criteria(Column.getColumn("PAM_Kube_Clusters", "CLUSTER_NAME"), requestParams.get("clusterName"), 0);
		try {
			DataObject clusterDetailsDo = PersistenceHandler.getObjects("PAM_Kube_Clusters", addClusterCrit);
			if (clusterDetailsDo.isEmpty()) {
				resultJson.put("success", true);
				resultJson.put("message", "Cluster Name not present");
			} else {
				resultJson.put("success", false);
				resultJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Cluster_Name_Exists"));
			}
		} catch (Exception ex) {
			resultJson.put("success", false);
			resultJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing"));
		}	
		return resultJson;
	}
	
	/**
	 * Queues the fetching and saving of the selected namespaces and secrets for a cluster, then
	 * returns at once.
	 */
	public static JSONObject saveNamespaceAndSecrets(Map<String, Object> requestParams) {
		JSONObject accessStatus = KubernetesUtils.isSuperAdminOrClusterOwner(requestParams);
		boolean isAccessible = accessStatus.getBoolean("superAdminOrClusterOwner");
		if (isAccessible) {
			JSONArray secertsNamespaces = (JSONArray) requestParams.get("secretsAndNamespaces");
			// Long.parseLong throws on a missing or non-numeric clusterId, and nothing here
			// catches it.
			Long clusterId = Long.parseLong((String) requestParams.get("clusterId"));
			String userName = (String) requestParams.get("userName");
			String ipAddress = (String) requestParams.get("ipAddress");
			Map<String, List> secretsNameSpacesMap = getNamespaceSecretMap(secertsNamespaces);
			LOGGER.log(Level.FINEST, "ClientDataProcessor.saveNamespaceAndSecrets -> secretsNameSpacesMap = {0} ", secretsNameSpacesMap);
			PMPJSON jobProperties = new PMPJSON();
			jobProperties.put("CLUSTER_ID", clusterId);
			jobProperties.putMap("SECRETS_NAMESPACES_MAP", secretsNameSpacesMap);
			jobProperties.put("USER_NAME", userName);
			jobProperties.put("IPADDRESS", ipAddress);
			// The job receives the cluster id, the namespace-to-secrets map, the user and the IP
			// through jobProperties, under the keys set above.
			NameSpaceAndSecretsSaveJob job = new NameSpaceAndSecretsSaveJob(jobProperties);
			job.setPriority(PMPRunnablePriority.ANONYMOUS);
			// The success response below only means the job was posted; problems during the save
			// do not show up in this result.
			PasstrixAPIFactory.getThreadsApi().postNewJob(job, 1L);
			JSONObject resultJson = new JSONObject();
			resultJson.put("success", true);
			resultJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Fetch_Started"));
			return resultJson;	
		} else {
			return accessStatus;
		}
	}
	
	/**
	 * Turns an array of JSON strings into one map from namespace to secret list. For example
	 * ["{\"ns1\":[\"a\",\"b\"]}", "{\"ns2\":[\"c\"]}"] gives {ns1=[a, b], ns2=[c]}. An empty array
	 * gives an empty map.
	 */
	private static Map<String, List> getNamespaceSecretMap(JSONArray secretsNamespacesArray){
		HashMap<String, List> secretsNameSpacesMap = new HashMap<>();
		if(!secretsNamespacesArray.isEmpty()) {
			Iterator<Object> secretNamespacesItr = secretsNamespacesArray.iterator();
			while(secretNamespacesItr.hasNext()) {
				// Each element must be a String holding a JSON object; any other element type
				// throws ClassCastException.
				String jsonStr = (String) secretNamespacesItr.next();
				JSONObject namespaceSecret = new JSONObject(jsonStr);
				Iterator<String> namespaceName = namespaceSecret.keys();
				while (namespaceName.hasNext()) {
					String namespace = namespaceName.next();
					JSONArray secretArray = namespaceSecret.getJSONArray(namespace);
					// HashMap.put replaces earlier entries, so when a namespace appears in two
					// elements only the last secret list is kept.
					secretsNameSpacesMap.put(namespace, secretArray.toList());
				}
			}
		}	
		return secretsNameSpacesMap;
	}
	
	/**
	 * Validation check whether the input data is modified
	 * when it is added or edited in client 
	 */
	private static JSONObject checkValidClusterDetails(Map<String, Object> requestParams) {
		JSONObject responseJson = new JSONObject();
		String clusterName = (String)requestParams.get("clusterName");
		String hostName = (String)requestParams.get("hostName");
		String serviceToken = (String)requestParams.get("serviceToken");
		if( ClientUtils.isNullOrEmptyString(clusterName) || ClientUtils.isNullOrEmptyString(hostName) || ClientUtils.isNullOrEmptyString(serviceToken)) {
			LOGGER.log(Level.SEVERE, "Invalid data sent or modified in the request");
			responseJson.put("message" , I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Invalid_Data"));
			responseJson.put("success" , false);
		} else {
			responseJson.put("success", true);
		}
		return responseJson;
	}

	/**
	 * Loads the kubernetes accounts for mapping
	 */
	public static JSONObject loadKubernetesResourceAccount(Map<String, Object> requestParams) {
		return KubernetesUtils.loadKubernetesAccountsForMapping(requestParams);
	}
	
	/**
	 * Lists the keys of the Kubernetes secret linked to the given account id.
	 */
	public static JSONObject loadSecretKeysOfSecret(Map<String, Object> requestParams) {
		JSONObject resultJson = new JSONObject();
		JSONObject secretKeyJson = new JSONObject();
		try {
			// A missing or non-numeric secretAccountId throws NumberFormatException and is handled
			// by the catch below.
			Long secretAccountId = Long.valueOf((String) requestParams.get("secretAccountId"));
			SelectQuery getSecretKeys = new SelectQueryImpl(Table.getTable("PAM_Kube_Secret_Keys"));
			getSecretKeys.addSelectColumn(Column.getColumn("PAM_Kube_Secrets", "*"));
			getSecretKeys.addSelectColumn(Column.getColumn("PAM_Kube_Secret_Keys", "*"));
			// The join on SECRET_ID lets the criteria filter key rows by the owning secret's
			// ACCOUNT_ID.
			getSecretKeys.addJoin(new Join("PAM_Kube_Secret_Keys", "PAM_Kube_Secrets", new String[]{  new String("SECRET_ID") }, new String[] { new String("SECRET_ID") },
					2));
			getSecretKeys.setCriteria(new Criteria(Column.getColumn("PAM_Kube_Secrets", "ACCOUNT_ID"), secretAccountId, 0));
			DataObject getSecretKeysDo = PersistenceHandler.persistence.get(getSecretKeys);
			JSONArray secKeysArr = new JSONArray();
			 getSecretKeysDo.getRowsAsStream("PAM_Kube_Secret_Keys").forEach(accountRow -> {
				JSONObject secKeyObj = new JSONObject();
				secKeyObj.put("secKeyName", accountRow.getString("SECRET_KEY_NAME"));
				secKeyObj.put("secKeyId", accountRow.getLong("SECRET_KEYS_ID"));
				secKeyObj.put("isSelected", false);
				secKeysArr.put(secKeyObj);
				// Keys in this map are the SECRET_KEYS_ID values as strings, and values are the
				// key names passed through encodeHTMLAttribute, so they can be placed in HTML
				// attributes.
				secretKeyJson.put(String.valueOf(accountRow.getLong("SECRET_KEYS_ID")), PasstrixliteUtil.encodeHTMLAttribute(accountRow.getString("SECRET_KEY_NAME")));
			});
			resultJson.put("kubeSecretArray", secKeysArr);
			resultJson.put("success", true);
			resultJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Error_in_Processing"));
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			JSONObject dummyObj = new JSONObject();
			dummyObj.put("secKeyName", "--- Select Secret Key ---");
			dummyObj.put("secKeyId", "0");
			resultJson.put("kubeSecretArray", new JSONArray().put(dummyObj));
			resultJson.put("success", false);
			resultJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing"));
		}
		// The returned object is the id-to-name map. An account with no keys, or an exception
		// before any row is read, gives an empty object.
		return secretKeyJson;
	}
	
	/**
	 * Applies one edit of account-to-secret-key mappings by first removing deselected mappings and
	 * then adding new ones, reporting both sub-results.
	 */
	public static JSONObject saveMappingDetails(Map<String, Object> requestParams) {
		JSONObject resultJson = new JSONObject();
		// Both calls always run, so a failed removal does not stop the additions.
		JSONObject removeResult = K8sDataProcessor.removeDeletedMappingDetails(requestParams);
		JSONObject addResult = K8sDataProcessor.addCreatedMappingDetails(requestParams);
		// Success needs only one side to succeed; for example a failed add with a successful
		// remove still reports success with the Mapping_Updated message.
		boolean isSuccess = (addResult.getBoolean("success") || removeResult.getBoolean("success"))?true:false;
		resultJson.put("addResult", addResult);
		resultJson.put("removeResult", removeResult);
		resultJson.put("success", isSuccess);
		resultJson.put("message", isSuccess? I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Mapping_Updated"):I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Error_in_Processing"));
		return resultJson;
	}
	
	/**
	 * Clears all secret mappings for one resource account and records the outcome in the resource
	 * audit.
	 */
	public static JSONObject clearK8sAccountMapping(Map<String, Object> requestParams ) {
		// Id parsing happens outside the try, so bad ids propagate as NumberFormatException before
		// anything is cleared.
		Long resId = Long.valueOf((String) requestParams.get("resourceId"));
		Long accId = Long.valueOf((String) requestParams.get("accountId"));
		JSONObject resultJson = K8sDataProcessor.clearK8sAccountMapping(new JSONObject().put("resourceId", resId).put("accountId", accId));
		boolean isCleared = resultJson.getBoolean("success");
		// Name lookups and auditing happen after the clear; if they throw, the error is only
		// logged and the clear result is still returned.
		try {
			String loginUser = (String) requestParams.get("userName");
			String ipAddress = (String) requestParams.get("ipAddress");
			String hostName = PersistenceHandler.getResourceName(resId);
			String account = PMPUtils.getAccountName(accId);
			if(isCleared) {
				PersistenceHandler.resourceAudit(hostName,
						account,
						loginUser,
						ipAddress,
						PAMAuditConstants.secretAssociation,
						I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Mapping_Cleared"));
			} else {
				PersistenceHandler.resourceAudit(hostName,
						account,
						loginUser,
						ipAddress,
						PAMAuditConstants.secretAssociation,
						"Failed to clear all secret mappings. Kindly check logs");
				LOGGER.log(Level.SEVERE, I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Error_in_Processing"));
				LOGGER.log(Level.SEVERE, resultJson.toString());
			}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing"));
			LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
			LOGGER.log(Level.SEVERE, resultJson.toString());
		}
		return resultJson;
	}
	
	public static JSONObject loadKubernetesResource(Map<String, Object> requestParams){
		return KubernetesUtils.loadKubernetesResourceForMapping(requestParams);
	}
	
	/**
	 * Checks access, tests the connection to a stored cluster and then syncs its secrets. The
	 * response always carries clusterId.
	 */
	public static JSONObject syncSecretsFromCluster(Map<String, Object> requestParams) {
		
		JSONObject accessStatus = KubernetesUtils.isSuperAdminOrClusterOwner(requestParams);
		boolean isAccessible = accessStatus.getBoolean("superAdminOrClusterOwner");
		if (isAccessible) {
			JSONObject resultJson = new JSONObject();
			Long clusterId = Long.valueOf((String)requestParams.get("clusterId")) ;  
			String loginUser = (String)requestParams.get("userName");
			String ipAddress = (String)requestParams.get("ipAddress");
			// The cluster details and the namespaces to sync are loaded before the try, so
			// failures there are not caught here.
			JSONObject clusterDetails = KubernetesUtils.getClusterDetails(clusterId);
			Map<String, List> syncSecretsNamespaces = KubernetesUtils.getSyncSecretsNamespaces(clusterDetails);
			String respMsg = "";
			try {
				respMsg = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Cluster_Sync_Started");
				JSONObject testResult = K8sCore.testK8sConnections(clusterDetails);
				String clusterName = clusterDetails.getString("clusterName");
				// A failed connection test still returns success true with the sync-started
				// message; the failure is recorded only in the log and the Cluster_Sync_Failed
				// audit entry.
				if (!testResult.getBoolean("success")) {
					LOGGER.log(Level.SEVERE, "ClientDataProcessor.syncSecretsFromCluster -> Test cluster failed in sync task.. So qutting further sync");
					resultJson.put("clusterId", clusterId);
					resultJson.put("success", true);
					resultJson.put("message", respMsg);
					PersistenceHandler.resourceAudit(clusterName, "N/A", loginUser, ipAddress, PAMAuditConstants.clusterSync,
							I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Cluster_Sync_Failed"));
					return resultJson;
				}
				// The sync result replaces the response built so far, and clusterId is added to it
				// afterwards.
				resultJson = K8sDataProcessor.syncSecrets(syncSecretsNamespaces, clusterDetails, loginUser,
						ipAddress);
				resultJson.put("clusterId", clusterId);
				return resultJson;
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
				LOGGER.log(Level.SEVERE, "ClientDataProcessor.syncSecretsFromCluster -> Exception in test cluster of sync task");
				resultJson.put("clusterId", clusterId);
				resultJson.put("success", true);
				resultJson.put("message", respMsg);
			}
			return resultJson;
		} else {
			return accessStatus;
		}
	}
	
}
