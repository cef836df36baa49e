/*
 * Stores Kubernetes clusters, namespaces, secrets, secret keys and secret-to-account mappings in
 * the database, and mirrors each namespace as a resource and each secret as a file-based account.
 * A cluster is saved first, with its service token encrypted, after a live connection test
 * whenever the token changes. saveNamespaceAndSecrets then walks a map from namespace names to
 * secret names: it creates or finds the namespace row, creates its resource, saves each fetched
 * secret encrypted, and creates or refreshes its account. A row is deleted again when its resource
 * or account yields no id. Secret rotation writes the new value to the cluster, then to the
 * database, then into the account file with a history entry. All methods are static, and all
 * shared state lives in the database tables they read and write.
 */
package com.calvodex.pam360.containerplatforms.kubernetes.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.fw.logging.Logger;
import com.adventnet.passtrix.utils.ResourceDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.containerplatforms.ContainerPlatformClientUtil;
import com.calvodex.pam360.containerplatforms.kubernetes.utils.KubernetesUtils;
import com.calvodex.pam360.runnable.SecretsSyncJob;
import com.calvodex.passtrix.framework.Threads.PMPJSON;
import com.calvodex.passtrix.framework.Threads.PMPRunnablePriority;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the logger is held between calls; every method queries and updates the persistence layer
 * directly.
 */
public class K8sDataProcessor {

	private static final Logger LOGGER = Logger.getLogger(K8sDataProcessor.class.getName());

	/**
	 * Save the cluster details for user with its name, host, owner and
	 * secret in encrypted format
	 * 
	 * @param clusterDetails
	 * @return
	 */
	public static JSONObject saveClusterDetails(JSONObject clusterDetails) {
		// Reads clusterName, hostName, serviceToken, userId and isEdit, plus userName and
		// ipAddress on success. getString and getLong throw if any of these keys is missing.
		JSONObject responseJson = new JSONObject();
		String clusterName = clusterDetails.getString("clusterName");
		String clusterHost = clusterDetails.getString("hostName");
		String clusterServiceToken = clusterDetails.getString("serviceToken");
		Long clusterOwner = clusterDetails.getLong("userId"); 
		boolean isClusterEdit = clusterDetails.getBoolean("isEdit");
		boolean isTokenModified = true;
		// Stays 0 until a row is saved, so early failure responses report clusterId 0 to the
		// client; in edit mode it is set to the edited id below.
		Long clusterId = new Long(0);
		
		// When the submitted token equals this fixed placeholder text, the token is treated as
		// unchanged. That skips the connection test and leaves the stored encrypted token
		// untouched on edit.
		if(clusterServiceToken.equals("--- Service Token Available ---")) {
			isTokenModified = false;
		}
		
		if(isTokenModified) {
			// Testing connection before saving the cluster details
			boolean isTestSuccess = K8sCore.testK8sConnections(clusterDetails).getBoolean("success");
			// A failed test returns before any database access, so a bad new token is never
			// stored.
			if(!isTestSuccess) {		
				responseJson.put("success", false);
				responseJson.put("message", "Test Cluster failed when saving the cluster details.");
				responseJson.put("clientData", new JSONObject().put("clusterId", clusterId)); // For the notification message
				return responseJson;
			}
		}
		
		// Adding looks a cluster up by name, so a duplicate name finds a row and falls into the
		// rejecting branch below; editing replaces this with a lookup by id.
		Criteria addClusterCrit = new Criteria(Column.getColumn("PAM_Kube_Clusters", "CLUSTER_NAME"), clusterDetails.getString("clusterName") , QueryConstants.EQUAL);
		
		if(isClusterEdit) {
			clusterId = clusterDetails.getLong("clusterId");
			addClusterCrit = new Criteria(Column.getColumn("PAM_Kube_Clusters", "CLUSTER_ID"), clusterId , QueryConstants.EQUAL);
		}
		
		try { 
			DataObject clusterDetailsDo = PersistenceHandler.getObjects("PAM_Kube_Clusters", addClusterCrit);
			
			// No matching row means insert. This branch also runs in edit mode when no row has the
			// given id, so that edit inserts a new cluster instead.
			if(clusterDetailsDo.isEmpty()) {
				Row addClusterRow = new Row("PAM_Kube_Clusters");
				addClusterRow.set("CLUSTER_NAME", clusterName);
				addClusterRow.set("HOSTNAME", clusterHost);
				// The owner is set only on insert; editing keeps the original owner.
				addClusterRow.set("CLUSTER_OWNER_ID" , clusterOwner);
				addClusterRow.set("SERVICE_ACCOUNT_TOKEN", PasstrixCryptoUtil.encrypt(clusterServiceToken));
				clusterDetailsDo.addRow(addClusterRow);
			}
			else if(isClusterEdit){
				// Name and host are overwritten on edit; the token is re-encrypted only when a new
				// one was submitted.
				Row addClusterRow = clusterDetailsDo.getFirstRow("PAM_Kube_Clusters");
				addClusterRow.set("CLUSTER_NAME", clusterName);
				addClusterRow.set("HOSTNAME", clusterHost);
				if(isTokenModified) {
					addClusterRow.set("SERVICE_ACCOUNT_TOKEN", PasstrixCryptoUtil.encrypt(clusterServiceToken));
				}
				clusterDetailsDo.updateRow(addClusterRow);
				
			}
			else {
				// Reached only when adding and a cluster with this name already exists.
				responseJson.put("success", false);
				responseJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Cluster_Name_Exists" , new Object[0]));
				responseJson.put("clientData", new JSONObject().put("clusterId", 0L));
				return responseJson;
			}
			// update returns the persisted object, which carries the generated CLUSTER_ID for an
			// insert or the same id for an edit.
			clusterId = (PersistenceHandler.persistence.update(clusterDetailsDo)).getFirstRow("PAM_Kube_Clusters").getLong("CLUSTER_ID");
			
			if(clusterId != 0) {
				responseJson.put("success", true);
				responseJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Cluster_Details_Saved" , new Object[0]));
				responseJson.put("clientData", new JSONObject().put("clusterId", clusterId));
				
				// The first successful save enables the Kubernetes app if it is off; success was
				// just put as true, so the flag passed is true.
				if(!ContainerPlatformClientUtil.isAppEnabled("Kubernetes")) {
					enableKubernetesIntegration(responseJson.optBoolean("success"), clusterDetails.getString("userName"), clusterDetails.getString("ipAddress"));
				}
				
				// One audit entry per save, typed as modified or added by isEdit.
				PersistenceHandler.resourceAudit(clusterName, "N/A", clusterDetails.getString("userName"), clusterDetails.getString("ipAddress"), (isClusterEdit) ? PAMAuditConstants.k8sClusterModified : PAMAuditConstants.k8sClusterAdded);
			}	
			
			return responseJson;
		}
		catch(Exception ex) {
			// Any persistence or encryption failure ends here; clusterId is the edit id or still
			// 0.
			responseJson.put("success", false);
			responseJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing" , new Object[0]));
			responseJson.put("clientData", new JSONObject().put("clusterId", clusterId));
		}
		
		return responseJson;
	}
	
	/**
	 * Cluster details are read before the delete so the name is still available for the audit
	 * after the row is gone. Exceptions propagate to the caller. No ownership check happens here;
	 * isClusterDeleteAllowed is the separate check for that.
	 */
	public static JSONObject deleteCluster(Long clusterId, String loginUser, String ipAddress) throws Exception {
		JSONObject deleteResult = new JSONObject();
		JSONObject clusterDetails = KubernetesUtils.getClusterDetails(clusterId);
		Criteria deleteCrit = new Criteria(Column.getColumn("PAM_Kube_Clusters", "CLUSTER_ID"), clusterId,
				QueryConstants.EQUAL);
		PersistenceHandler.persistence.delete(deleteCrit);
		deleteResult.put("success", true);
		deleteResult.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Cluster_Deleted" , new Object[0]));
		PersistenceHandler.resourceAudit(clusterDetails.getString("clusterName"), "N/A", loginUser, ipAddress, PAMAuditConstants.k8sClusterDeleted);
		return deleteResult;
	}
	
	/**
	 * success is true when a row matches both the cluster id and the user as owner, or when the
	 * user is a super admin. For example, user 5 who does not own cluster 3 and is not a super
	 * admin gets false. Exceptions propagate.
	 */
	public static JSONObject isClusterDeleteAllowed(Long clusterId, Long loggedInUserId) throws Exception {
		JSONObject deleteResult = new JSONObject();
		Criteria deleteCrit = new Criteria(Column.getColumn("PAM_Kube_Clusters", "CLUSTER_ID"), clusterId, QueryConstants.EQUAL);
		deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("PAM_Kube_Clusters", "CLUSTER_OWNER_ID"), loggedInUserId, QueryConstants.EQUAL));
		DataObject isClusterAllowed = PersistenceHandler.getObjects("PAM_Kube_Clusters", deleteCrit);

		if (!isClusterAllowed.isEmpty()) {
			deleteResult.put("success", true);
			deleteResult.put("message", I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Edit_Cluster_No_Access", new Object[0]));
		}
		else {
			deleteResult.put("success", false);
			deleteResult.put("message", I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Edit_Cluster_No_Access", new Object[0]));
		}

		// The super admin check runs after the ownership query and overrides its result; the
		// message already set is kept.
		boolean isSuperAdmin = ResourceUtils.isSuperAdmin(loggedInUserId);

		if(isSuperAdmin) {
			deleteResult.put("success", true);
		}
		return deleteResult;
	}
	
	/**
	 * Enable the kubernetes integration
	 * 
	 * @param status
	 */
	private static void enableKubernetesIntegration(boolean status, String loginUserName, String ipAddress) {
		// Does nothing when status is false. Errors are only logged, so a failure here never
		// changes the cluster save result that called it.
		if (status) {
			try {
				Criteria appNameCrit = new Criteria(Column.getColumn("PAM_Container_Platform_Apps", "APPNAME"), "Kubernetes",
						QueryConstants.EQUAL, false);
				DataObject kubeConfDo = PersistenceHandler.getObjects("PAM_Container_Platform_Apps", appNameCrit);
				// Sets STATUS true on the first app row found; when no row exists, the update and
				// audit below still run.
				if (!kubeConfDo.isEmpty()) {
					Row kubeRow = kubeConfDo.getFirstRow("PAM_Container_Platform_Apps");
					kubeRow.set("STATUS", true);
					kubeConfDo.updateRow(kubeRow);
				}
				PersistenceHandler.persistence.update(kubeConfDo);
				
				String reason = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Integration_Enabled" ,new Object[0]);
				PersistenceHandler.resourceAudit("N/A", "N/A", loginUserName, ipAddress, PAMAuditConstants.containerPlatformIntegration, reason);
				
				LOGGER.log(Level.INFO, "Kubernetes Integration Successfully enabled");
			}
			catch(Exception exx) {
				LOGGER.log(Level.SEVERE, I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing" , new Object[0]));
				LOGGER.log(Level.SEVERE, exx.getMessage(), exx);
			}
		}
	}
	
	/**
	 * Disable the kubernetes integration
	 * 
	 */
	public static void disableKubernetesIntegration(String loginUser, String ipAddress) {
		// Mirrors the enable path with STATUS false; any exception is logged and swallowed, so
		// callers get no failure signal.
		try {
			Criteria appNameCrit = new Criteria(Column.getColumn("PAM_Container_Platform_Apps", "APPNAME"), "Kubernetes",
					QueryConstants.EQUAL, false);
			DataObject kubeConfDo = PersistenceHandler.getObjects("PAM_Container_Platform_Apps", appNameCrit);
			if (!kubeConfDo.isEmpty()) {
				Row kubeRow = kubeConfDo.getFirstRow("PAM_Container_Platform_Apps");
				kubeRow.set("STATUS", false);
				kubeConfDo.updateRow(kubeRow);
			}
			PersistenceHandler.persistence.update(kubeConfDo);
			
			String reason = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Integration_Disabled" ,new Object[0]);
			PersistenceHandler.resourceAudit("N/A", "N/A", loginUser, ipAddress, PAMAuditConstants.containerPlatformIntegration, reason);
			
			LOGGER.log(Level.INFO, "Kubernetes Integration Successfully disabled.");
		}
		catch(Exception exx) {
			LOGGER.log(Level.SEVERE, I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing" , new Object[0]));
			LOGGER.log(Level.SEVERE, exx.getMessage(), exx);
		}
	}
	
	/**
	 * Save namespace and secrets into DB 
	 * Create resource and accounts for the kubernetes secrets
	 * 
	 * @param secretsNamespaceMap
	 * @param clusterDetails
	 * @return
	 */
	public static JSONObject saveNamespaceAndSecrets(Map<String, List> secretsNamespaceMap, JSONObject clusterDetails, Long clusterId, String userName, String ipAddress, boolean isSync) {
		// Processes each namespace with at least one secret name; namespaces with an empty list
		// are skipped entirely. namespaceArray collects one saveNamespace result per processed
		// namespace. secretsArray collects one array of secret results per namespace that has a
		// resource. success is put as true regardless of the per-item outcomes.
		JSONObject responseJson = new JSONObject();
		JSONArray namespaceArray = new JSONArray();
		JSONArray secretsArray = new JSONArray();
		secretsNamespaceMap.forEach((key, val) -> {
			JSONObject savedNsJson = new JSONObject();
			
			String namespaceName = (String) key;
			ArrayList secretsList = (ArrayList) val;
			
			// Both ids start at 0, which marks no resource or namespace; secrets are only saved
			// when resourceId ends up non-zero.
			Long resourceId = new Long(0);
			Long namespaceId = new Long(0);
			
			if (!secretsList.isEmpty()) { // Adding a condition to create resource and accounts and add namespace only if 
										// secrets exist in the given namespace
				savedNsJson = saveNamespace(namespaceName, clusterId);
				namespaceId = savedNsJson.getLong("namespaceId");
				namespaceArray.put(savedNsJson);
				
				// A new namespace gets a fresh resource. An existing one reuses the resource
				// already linked to it. The exception path of saveNamespace reports new with
				// success false and id 0, so the guard below skips it.
				boolean isNewNamespace = savedNsJson.getBoolean("isNewNamespace");
				
				if(isNewNamespace) {
					if(savedNsJson.getBoolean("success") && namespaceId != null && namespaceId != 0 ) {  // Saving the namespace
						// The resource is named namespace, dash, cluster name; for namespace dev
						// in cluster prod it is dev-prod.
						resourceId = createK8sResource(namespaceName, clusterDetails, userName, ipAddress); // creating container platform based resource
						
						if(resourceId != 0 && resourceId != null) {
							updateResourceIdForNamespace(namespaceId, resourceId);
						}
						else {
							// When no resource id comes back, for example because that resource
							// name already exists, the namespace row is removed so a later run
							// starts over.
							deleteNamespace(namespaceId);
						}	
					}
				}
				else {
					
					try {
						// The stored namespace record supplies its linked resource id; on a failed
						// lookup or exception resourceId stays 0, and this namespace's secrets are
						// skipped.
						JSONObject namespaceDetails = KubernetesUtils.getNamespaceDetails(namespaceId);
						
						JSONObject namespaceJson = new JSONObject();
						
						if(namespaceDetails.getBoolean("success")) {
							namespaceJson = namespaceDetails.getJSONObject("namespaceDetails");
							resourceId = namespaceJson.getLong("namespaceResId");
						}
						else {
							LOGGER.log(Level.SEVERE, namespaceDetails.getString("message"));
						}
					}
					catch(Exception ex) {
						LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
					}
				}
			}
			// Reached for new namespaces only after a resource was created and linked, and for
			// existing ones only after their resource id was read.
			if(resourceId != 0 && resourceId != null && !secretsList.isEmpty()) {  // Adding the secrets (accounts) to the resource
				JSONArray secretsRespArray = saveSecretAndCreateAccount(namespaceName, secretsList, clusterDetails, clusterId, namespaceId, resourceId, userName, ipAddress, isSync);
				secretsArray.put(secretsRespArray);
			}
		});
		responseJson.put("namespaceArray", namespaceArray);
		responseJson.put("secretsArray", secretsArray);
		responseJson.put("success", true);
		responseJson.put("message", "Namespace and Secrets saved.");
		
		return responseJson;
	}
	
	/**
	 * Delete the namespace
	 * if failed to add secrets as accounts into resource
	 * @param namespaceId
	 */
	private static JSONObject deleteNamespace(Long namespaceId) {
		// Deletes the namespace row by id; failures are logged and reported in the returned JSON.
		JSONObject deleteResult = new JSONObject();
		try {
			Criteria deleteCrit = new Criteria(Column.getColumn("PAM_Kube_Namespaces", "NAMESPACE_ID"), namespaceId, QueryConstants.EQUAL);
			PersistenceHandler.persistence.delete(deleteCrit);
			deleteResult.put("success", true);
			deleteResult.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Namespace_Deleted" , new Object[0]));
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception when deleting namespace");
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			deleteResult.put("success", false);
			deleteResult.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing" , new Object[0]));
		}
		return deleteResult;
	}

	/**
	 * Get the secrets and namespaces for the given cluster details
	 * 
	 * @param clusterJson
	 * @return
	 */
	public static JSONObject getSecretsAndNamespaces(JSONObject clusterJson) {
		// Returns an empty object unless the cluster JSON is non-empty with a non-zero clusterId.
		// Otherwise it holds the secrets fetched through K8sCore and the cluster id.
		JSONObject resultJson = new JSONObject();
		if ((clusterJson.length() != 0) && (clusterJson != null) && (clusterJson.getLong("clusterId") != 0)) {
			resultJson.put("secretsAndNamespaceArray", K8sCore.fetchAndLoadAllSecrets(clusterJson));
			resultJson.put("clusterId", clusterJson.getLong("clusterId"));
		}
		return resultJson;
	}
	
	/**
	 * Create container platform based resource
	 * 
	 * @param namespaceName
	 * @param clusterDetails
	 * @param userName
	 * @param ipAddress
	 * @return
	 */
	private static Long createK8sResource(String namespaceName, JSONObject clusterDetails, String userName, String ipAddress) {
		// Returns the new resource id, or 0 when a resource with the same name already exists or
		// creation throws. An existing resource is never reused here.
		Long resourceId = new Long(0);
			
		try {
			ResourceDetails kubeResource = new ResourceDetails();
			
			String clusterName = clusterDetails.getString("clusterName");
			String resName = namespaceName + "-" + clusterName; // name - namespace + clustername
			clusterDetails.getString("hostName");
			String resDescription = "Resource added from Cluster - "+ clusterName;
			
			// Check for resource name already exists
			boolean isExists = PersistenceHandler.isResourceExists(resName.trim());
			
			// The resource carries no DNS name or URL and empty attribute maps; only name,
			// description, type and the acting user and address are set.
			kubeResource.setResourceName(resName);
			kubeResource.setDnsName("");
			kubeResource.setDescription(resDescription);
			kubeResource.setResourceType("Kubernetes");
			kubeResource.setLoginUser(userName);
			kubeResource.setIpAddress(ipAddress);
			kubeResource.setResourceHash(new HashMap<>());
			kubeResource.setResAddnlFileHash(new HashMap<>());
			kubeResource.setResourceURL("");
			LOGGER.log(Level.FINEST, "K8sDataProcessor.createK8sResource -> Creating resource = "+resName);
			
			if(!isExists) {
				PersistenceHandler.addResource(kubeResource);
				// The id is not returned by addResource, so it is looked up by the resource name
				// just added.
				resourceId = PersistenceHandler.getResourceId(resName, null);
			}
			else {
				LOGGER.log(Level.FINEST, "Resource name already exists...");
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return resourceId;
	}
	
	/**
	 * Save the namespace in DB
	 * 
	 * @param namespaceName
	 * @param clusterID
	 * @return namespace id and status of the save
	 */
	private static JSONObject saveNamespace(String namespaceName, Long clusterID) {
		// Looks the namespace up by name within the cluster. A new namespace returns
		// isNewNamespace true and success true. An existing one returns its id with isNewNamespace
		// false and success false, and callers use isNewNamespace rather than success to tell
		// these apart. On an exception it returns id 0, isNewNamespace true and success false.
		JSONObject namespaceJson = new JSONObject();
		Long namespaceId = new Long(0);
		try {
			DataObject nameSpaceDo = KubernetesUtils.getNamespaceDo(namespaceName, clusterID);
			
			if(nameSpaceDo.isEmpty()) {
				Row addNamespace = new Row("PAM_Kube_Namespaces");
				addNamespace.set("NAMESPACE_NAME", namespaceName);
				addNamespace.set("CLUSTER_ID", clusterID);
				nameSpaceDo.addRow(addNamespace);
				
				// The id comes from the row in the object returned by update, since it is
				// generated on insert.
				namespaceId = (PersistenceHandler.persistence.update(nameSpaceDo)).getFirstRow("PAM_Kube_Namespaces")
						.getLong("NAMESPACE_ID");
				LOGGER.log(Level.FINEST, "K8sDataProcessor.saveNamespace -> namespaceId = "+namespaceId);
				namespaceJson.put("namespaceId", namespaceId);
				namespaceJson.put("isNewNamespace", true);
				namespaceJson.put("success", true);
				namespaceJson.put("message", "Namespace Added successfully");
				LOGGER.log(Level.FINEST, namespaceName +" - Namespace added successfully");
			}
			else {
				namespaceId = nameSpaceDo.getFirstRow("PAM_Kube_Namespaces").getLong("NAMESPACE_ID");
				namespaceJson.put("namespaceId", namespaceId);
				namespaceJson.put("isNewNamespace", false);
				namespaceJson.put("success", false);
				namespaceJson.put("message", "Namespace already exists");
				LOGGER.log(Level.FINEST, "Namespace already exists - " + namespaceName );
			}
		}
		catch(Exception exception) {
			LOGGER.log(Level.SEVERE, "Exception in adding namespace");
			LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
			namespaceJson.put("namespaceId", namespaceId);
			namespaceJson.put("isNewNamespace", true);
			namespaceJson.put("success", false);
			namespaceJson.put("message", "Failed to add Namespace");
		}
		return namespaceJson;
	}
	
	/**
	 * Update the resource id for the particular namespace 
	 * 
	 * @param namespaceID
	 * @param resourceId
	 */
	private static void updateResourceIdForNamespace(Long namespaceID, Long resourceId) {
		// Links the namespace row to its resource. It does nothing if the row no longer exists,
		// and failures are only logged.
		try {
			DataObject getNamespace = PersistenceHandler.getObjects("PAM_Kube_Namespaces", new Criteria(Column.getColumn("PAM_Kube_Namespaces", "NAMESPACE_ID"), namespaceID, QueryConstants.EQUAL));
			if(!getNamespace.isEmpty()) {
				Row nameSpaceRow = getNamespace.getFirstRow("PAM_Kube_Namespaces");
				nameSpaceRow.set("RESOURCE_ID", resourceId);
				getNamespace.updateRow(nameSpaceRow);
				PersistenceHandler.persistence.update(getNamespace);
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Unable to update resource ID for the given namespace...");
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Save each secret of the namespace and create or update its account
	 *
	 * @param namespaceName
	 * @param secretsList
	 * @param clusterDetails
	 * @param clusterId
	 * @param namespaceId
	 * @param resourceId
	 * @param userName
	 * @param ipAddress
	 * @param isSync
	 * @return
	 */
	private static JSONArray saveSecretAndCreateAccount(String namespaceName, ArrayList secretsList, JSONObject clusterDetails, Long clusterId, Long namespaceId, Long resourceId, String userName, String ipAddress, boolean isSync) {
		// For each secret name, the secret is fetched live from the cluster; an empty result is
		// skipped and leaves no entry in the returned array. A new secret gets an account, the
		// account link and its key names; if no account id comes back, the secret row is deleted.
		// An existing secret with a linked account has its account file refreshed, plus its key
		// names when the secret has data.
		JSONArray secretArray = new JSONArray();
		secretsList.forEach(secret -> {
			JSONObject secretResponse = new JSONObject();
			Long secretId = new Long(0);
			Long accountId = new Long(0);
			JSONObject secretJson = K8sCore.fetchSecretFromNamespace(namespaceName, (String) secret, clusterDetails);
			if(!secretJson.isEmpty()) {
				// The secret is saved before the account is created, so deleteSecret is needed to
				// undo it when account creation yields no id.
				secretResponse = saveSecret((String) secret, secretJson, namespaceId, clusterId); // Adding the secret into db
				
				boolean isNewSecret = secretResponse.getBoolean("isNewSecret");
				secretId = secretResponse.getLong("secretId");
				
				if(isNewSecret && secretId != 0 && secretId != null) {
					accountId = createK8sAccount((String) secret, secretJson, namespaceName, resourceId, userName, ipAddress);
					if(accountId != 0 && accountId != null) {
						updateAccountIdForSecret(accountId,secretId);
						// Key names are read from the secret's data object; only names not already
						// stored for this secret are inserted.
						addAllKeysFromSecret(secretId, secretJson);
					}
					else {
						deleteSecret(secretId);
					}
				}
				else if(!isNewSecret && secretId != 0 && secretId != null) {
					// A secret row whose ACCOUNT_ID is 0 or unset gets only the database update
					// from saveSecret and no account change.
					accountId = secretResponse.getLong("secretAccId");
					if( (accountId != null) && (accountId != 0) ) {
						// isSync selects the audit reason and whether a password history row is
						// written.
						updateSecretJsonForAccount((String) secret, namespaceName, accountId, resourceId, secretJson, userName, ipAddress, isSync);
						if(secretJson.has("data")) {
							addAllKeysFromSecret(secretId, secretJson);
						}
					}
				}
				secretArray.put(secretResponse);
			}
		});
		return secretArray;
	}
	
	/**
	 * Update the account ID for the particular secret in DB
	 * 
	 * @param accountId
	 * @param secretId
	 */
	private static void updateAccountIdForSecret(Long accountId, Long secretId) {
		// Writes the account id onto the secret row found by secret id; nothing happens if that
		// row is gone, and errors are only logged.
		try {
			DataObject secretDo = KubernetesUtils.getSecretDoWithSecretId(secretId);
			if(!secretDo.isEmpty()) {
				Row secretRow = secretDo.getFirstRow("PAM_Kube_Secrets");
				secretRow.set("ACCOUNT_ID", accountId);
				secretDo.updateRow(secretRow);
				PersistenceHandler.persistence.update(secretDo);
				LOGGER.log(Level.FINEST, "Account ID successfully updated for the secret");
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in updating account ID for the secret");
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Add the particular secret in DB, or update it if it already exists
	 * 
	 * @param secretName
	 * @param secretJson
	 * @param namespaceId
	 * @param clusterId
	 * @return secret id and status of the save
	 */
	private static JSONObject saveSecret(String secretName, JSONObject secretJson, Long namespaceId, Long clusterId) {
		// Looks the secret up by name, cluster and namespace, and stores the whole fetched JSON
		// encrypted. A new row returns isNewSecret true. An existing row is overwritten and
		// returns its linked account id as secretAccId, with success false but isNewSecret false.
		// An exception returns isNewSecret false and secretAccId 0, so the caller does nothing
		// further.
		JSONObject secretResultJson = new JSONObject();
		Long secretId = new Long(0);
		try {
			DataObject secretDo = KubernetesUtils.getSecretDo(secretName, clusterId, namespaceId);
			if(secretDo.isEmpty()) {
				Row secretRow = new Row("PAM_Kube_Secrets");
				secretRow.set("SECRET_NAME", secretName);
				secretRow.set("NAMESPACE_ID", namespaceId);
				secretRow.set("CLUSTER_ID", clusterId);
				secretRow.set("SECRET_JSON", PasstrixCryptoUtil.encrypt(secretJson.toString())); // Encrypting the secret before persisting it to DB
				secretDo.addRow(secretRow);
				
				// SECRET_ID is generated on insert and read back from the object update returns.
				secretId = (PersistenceHandler.persistence.update(secretDo)).getFirstRow("PAM_Kube_Secrets")
						.getLong("SECRET_ID");
				
				secretResultJson.put("secretId", secretId);
				secretResultJson.put("isNewSecret", true);
				secretResultJson.put("success", true);
				secretResultJson.put("message", "Secret added into DB");
			}
			else {
				Row secretRow = secretDo.getFirstRow("PAM_Kube_Secrets");
				secretId = secretRow.getLong("SECRET_ID");
				secretRow.set("SECRET_JSON", PasstrixCryptoUtil.encrypt(secretJson.toString())); // Encrypting the secret before persisting it to DB
				secretDo.updateRow(secretRow);
				PersistenceHandler.persistence.update(secretDo);
				
				secretResultJson.put("secretId", secretId);
				secretResultJson.put("secretAccId", secretRow.getLong("ACCOUNT_ID"));
				secretResultJson.put("isNewSecret", false);
				secretResultJson.put("success", false);
				secretResultJson.put("message", "Secret updated into DB");
			}
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			LOGGER.log(Level.SEVERE, "Exception in adding secret into DB...");
			secretResultJson.put("secretId", secretId);
			secretResultJson.put("secretAccId", 0L);
			secretResultJson.put("isNewSecret", false);
			secretResultJson.put("success", false);
			secretResultJson.put("message", "Exception in adding secret into DB");
		}
		return secretResultJson;
	}
	
	/**
	 * Create account for the secret......
	 * 
	 * @param secretName
	 * @param password
	 * @param namespaceName
	 * @param resourceId
	 * @param userName
	 * @param ipAddress
	 * @return
	 */
	private static Long createK8sAccount(String secretName, JSONObject password, String namespaceName, Long resourceId, String userName, String ipAddress) {
		// Turns the secret JSON into an in-memory file named after the secret with a .json suffix
		// and adds it as a certificate-style account on the resource. The id is then looked up by
		// resource and secret name, because the add only reports a boolean. An exception leaves
		// the id at 0, which the caller treats as failure.
		Long accountId = new Long(0);
		String resourceName = PersistenceHandler.getResourceName(resourceId);
		try {
			String str = password.toString();
			// getBytes uses the platform default charset.
			InputStream fileInputStream = new ByteArrayInputStream(str.getBytes());
			String fileName = secretName + ".json";
			HashMap<String, InputStream> accFileHash = new HashMap<>();
			HashMap valueHash = new HashMap();
			LOGGER.log(Level.FINEST, "K8sDataProcessor.createK8sAccount -> Creating account = "+secretName);
			boolean result = ResourceUtils.AddCertificateAccount(resourceId, secretName, fileInputStream, fileName, "Secret added from Namespace - "+namespaceName, valueHash, accFileHash);
			LOGGER.log(Level.FINEST, "K8sDataProcessor.createK8sAccount -> isAccount created = "+result);
			
			accountId = PersistenceHandler.getAccountId(resourceId, secretName);
			
			// The audit entry is written after the id lookup whatever the add reported, as long as
			// nothing threw.
			PersistenceHandler.resourceAudit(resourceName, secretName, userName, ipAddress, PAMAuditConstants.k8sSecretAdded, "Secret added from Namespace - "+namespaceName);
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return accountId;
	}
	
	/**
	 * Delete the secret from DB
	 * if the secrets are failed to add as account
	 * @param secretId
	 * @return
	 */
	private static JSONObject deleteSecret(Long secretId) {
		// Deletes the secret row by id; the result JSON reports success or failure without
		// rethrowing.
		JSONObject deleteResult = new JSONObject();
		try {
			Criteria deleteCrit = new Criteria(Column.getColumn("PAM_Kube_Secrets", "SECRET_ID"), secretId, QueryConstants.EQUAL);
			PersistenceHandler.persistence.delete(deleteCrit);
			deleteResult.put("success", true);
			deleteResult.put("message", "Secret deleted successfully");
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception when deleting secret");
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			deleteResult.put("success", false);
			deleteResult.put("message", "Secret deletion failed");
		}
		return deleteResult;
	}
	
	/**
	 * Add all the unique keys of the given secret
	 * 
	 * @param secretId
	 * @param secretJson
	 */
	private static void addAllKeysFromSecret(Long secretId, JSONObject secretJson) {
		// Collects only the key names of the data object; values are not stored here.
		// getJSONObject throws if data is absent.
		JSONObject secretData = secretJson.getJSONObject("data");
		Iterator<String> itr = secretData.keys();
		ArrayList<String> secretKeys = new ArrayList<>();
		while (itr.hasNext()) {
			String key = itr.next();
			LOGGER.log(Level.FINEST, "K8sDataProcessor.getAllKeysFromSecret -> key = "+key);
			secretKeys.add(key);
		}
		addSecretKeys(secretId, secretKeys);
	}
	
	/**
	 * Add the unique secret keys present inside the given secret
	 * 
	 * @param secertId
	 * @param secretKeys
	 */
	private static void addSecretKeys(Long secertId, ArrayList secretKeys) {
		// Each key is inserted only when no row exists for this secret and key name, so repeated
		// syncs add no duplicates. Keys no longer present in the cluster are not removed here. A
		// failure on one key is logged and the rest continue.
		secretKeys.forEach(secretKey -> {
			DataObject secretKeysDo = KubernetesUtils.getSecretKeysDo(secertId, (String) secretKey);
			try {
				if (secretKeysDo.isEmpty()) {
					Row secertKeyRow = new Row("PAM_Kube_Secret_Keys");
					secertKeyRow.set("SECRET_KEY_NAME", secretKey);
					secertKeyRow.set("SECRET_ID", secertId);
					secretKeysDo.addRow(secertKeyRow);
					PersistenceHandler.persistence.update(secretKeysDo);
				}
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			}
		});
	}
	
	/**
	 * Update the secret json into account
	 * 
	 * @param secretName
	 * @param namespaceName
	 * @param accountId
	 * @param resourceId
	 * @param password
	 */
	private static void updateSecretJsonForAccount(String secretName, String namespaceName, Long accountId, Long resourceId, JSONObject password, String loginName, String ipAddress, boolean isSync) {
		
		// The audit reason differs for syncs, while the history note is always the reset reason;
		// both texts include the namespace name.
		Long passwdId = PersistenceHandler.getPasswordId(accountId);
		String str = password.toString();
		InputStream fileInputStream = new ByteArrayInputStream(str.getBytes());
		String fileName = secretName + ".json";
		
		try {
			String reason = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Secret_Update_Reason", new String[] {namespaceName});
			if(isSync) { // Show a different message in case the secrets are synced
				reason = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Secret_Update_Sync_Reason", new String[] {namespaceName});
			}
			String historyReason = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Secret_Update_On_Reset_Reason", new String[] {namespaceName});
			// Exceptions from the account update are logged here, not passed to
			// saveSecretAndCreateAccount.
			updateAccountJson(passwdId, accountId, resourceId, fileInputStream, fileName, historyReason, loginName, ipAddress, reason, isSync);
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in updating secret json into account");
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Update the secret json into account
	 * 
	 * @param secretName
	 * @param namespaceName
	 * @param accountId
	 * @param resourceId
	 * @param password
	 * @param loginName
	 * @param ipAddress
	 * @param reason
	 */
	private static void updateSecretJsonForAccount(String secretName, String namespaceName, Long accountId, Long resourceId, JSONObject password, String loginName, String ipAddress, String reason) {
		
		// This variant takes an explicit audit reason and always passes isSync false, so a
		// password history row is written.
		Long passwdId = PersistenceHandler.getPasswordId(accountId);
		String str = password.toString();
		InputStream fileInputStream = new ByteArrayInputStream(str.getBytes());
		String fileName = secretName + ".json";
		
		try {
			String historyReason = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Secret_Update_On_Reset_Reason", new String[] {namespaceName});
			updateAccountJson(passwdId, accountId, resourceId, fileInputStream, fileName, historyReason, loginName, ipAddress, reason, false);
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception in updating secret json into account");
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Replaces the account's stored file with the new secret JSON. The current file and its name
	 * are read first, so that, outside sync mode, a history row can keep the old file encrypted
	 * with status 9. The new file is then written encrypted, the expiry status set to Valid, and
	 * an audit entry written. That audit id is attached to the history row before it is persisted.
	 */
	private static void updateAccountJson(Long passwdId, Long accountId, Long resourceId, InputStream fileInputStream, String filename, String historyReason, String loginName, String ipAddress, String reason,
			boolean isSync) throws Exception {
		InputStream oldIn = ResourceUtils.getCertificate(passwdId);
		String oldFileName = ResourceUtils.getCertificateFileName(passwdId);

		Long currentTime = System.currentTimeMillis();
		DataObject passwordHistory = PersistenceHandler.getNewDO();
		Row oldPass = new Row("Ptrx_PasswordHistory");

		if (!isSync) {
			oldPass.set("PASSWORD", "NA");
			oldPass.set("RESOURCEID", resourceId);
			oldPass.set("ACCOUNTID", accountId);
			if (historyReason == null) {
				historyReason = "-";
			}
			oldPass.set("NOTES", historyReason);
			oldPass.set("MODIFIEDBY", loginName);
			oldPass.set("IPADDRESS", ipAddress);
			oldPass.set("TIMESTAMP", new Timestamp(currentTime.longValue()));
			oldPass.set("CERTIFICATE", PasstrixCryptoUtil.encrypt(oldIn));
			oldPass.set("FILENAME", oldFileName);
			oldPass.set("STATUS", 9);
		}

		Criteria crit = new Criteria(new Column("Ptrx_CertBasedAuthen", "PASSWDID"), passwdId, QueryConstants.EQUAL);
		DataObject dataObj = PersistenceHandler.getObjects("Ptrx_CertBasedAuthen", crit);
		Row passwd = null;
		// A row for this password id is updated in place; otherwise a new row is inserted when
		// both stream and filename are present, which holds for both callers here since they build
		// them.
		if (dataObj.containsTable("Ptrx_CertBasedAuthen")) {
			passwd = dataObj.getFirstRow("Ptrx_CertBasedAuthen");
			passwd.set("FILENAME", filename);
			passwd.set("CERTIFICATE", PasstrixCryptoUtil.encrypt(fileInputStream));
			dataObj.updateRow(passwd);
		} else if (fileInputStream != null && filename != null) {
			passwd = new Row("Ptrx_CertBasedAuthen");
			passwd.set("PASSWDID", passwdId);
			passwd.set("CERTIFICATE", PasstrixCryptoUtil.encrypt(fileInputStream));
			passwd.set("FILENAME", filename);
			dataObj.addRow(passwd);
		}

		PersistenceHandler.update(dataObj);
		// Marks the account valid after the new file is stored.
		ResourceUtils.updateExpiryStatus(accountId, "Valid");

		String hostName = PersistenceHandler.getResourceName(resourceId);
		String account = PMPUtils.getAccountName(accountId);
		DataObject auditDO = PersistenceHandler.resourceAudit(hostName, account, loginName, ipAddress, PAMAuditConstants.k8sSecretUpdated, reason);

		String auditTableName = MSPUtil.getAuditTableName();
		// The audit must be written before the history row is persisted so the row can carry
		// AUDITID; the audit table name is looked up rather than fixed.
		if (auditDO.containsTable(auditTableName)) {
			Long auditId = (Long) auditDO.getFirstValue(auditTableName, "AUDITID");
			oldPass.set("AUDITID", auditId);
		}

		// In sync mode no row is added to passwordHistory.
		if (!isSync) {
			passwordHistory.addRow(oldPass);
		}
		PersistenceHandler.update(passwordHistory);
	}
	
	/**
	 * Remove the deleted secret keys / mappings from DB
	 * 
	 * @param mappingDetails
	 * @return
	 */
	public static JSONObject removeDeletedMappingDetails(Map<String, Object> mappingDetails) {
		// resourceId and accountId arrive as strings and are parsed; a missing or non-numeric
		// value throws. Each entry of deletedMappingJson gets the account context and the secret
		// id derived from its kubeSeckeyId, then is removed. success is true if at least one
		// removal succeeded. With three entries where the first fails and the second succeeds, the
		// result is success and the third is still removed. An empty JSON gives failure.
		JSONObject resultJson = new JSONObject();
		Long resourceId = Long.valueOf((String)mappingDetails.get("resourceId"));
		Long accountId = Long.valueOf((String)mappingDetails.get("accountId"));
		JSONObject deletedMappingJson = (JSONObject) mappingDetails.getOrDefault("deletedMappingJson", new JSONObject());
		
		boolean isMappingDeleted = false;
		if(deletedMappingJson.length() > 0) {
			Iterator<String> mappingsItr = deletedMappingJson.keys();
			while(mappingsItr.hasNext()) {
				String mappingKey = mappingsItr.next();
				JSONObject mappedJson = deletedMappingJson.getJSONObject(mappingKey);
				mappedJson.put("resourceId", resourceId);
				mappedJson.put("accountId", accountId);
				mappedJson.put("userName", mappingDetails.get("userName"));
				mappedJson.put("ipAddress", mappingDetails.get("ipAddress"));
				mappedJson.put("secretId", KubernetesUtils.getSecretId(Long.valueOf(mappedJson.getLong("kubeSeckeyId"))));
				// Once a removal has succeeded, later results are ignored, but every entry is
				// still processed.
				if(!isMappingDeleted) {
					isMappingDeleted = removeMappingDetails(mappedJson).getBoolean("success");
				}
				else {
					removeMappingDetails(mappedJson);
				}
			}
		}
		if(isMappingDeleted) {
			resultJson.put("success", true);
			resultJson.put("message", "Mappings deleted successfully");
		}
		else {
			resultJson.put("success", false);
			resultJson.put("message", "Mapping deletion failed");
		}
		return resultJson;
	}
	
	/**
	 * Delete the given mapping details
	 * 
	 * @param detailsJSON
	 * @return
	 */
	private static JSONObject removeMappingDetails(JSONObject detailsJSON) {
		// Deletes mapping rows matching all six ids: resource, account, Kubernetes resource,
		// Kubernetes account, secret and secret key. Names are resolved before the delete for the
		// audit, which names the Kubernetes account.
		JSONObject resultJson = new JSONObject();
		String loginUser = detailsJSON.getString("userName");
		String ipAddress = detailsJSON.getString("ipAddress");
		
		String hostName = PersistenceHandler.getResourceName(detailsJSON.getLong("resourceId"));
		String account = PMPUtils.getAccountName(detailsJSON.getLong("accountId"));
		
		String kubeAccName = PMPUtils.getAccountName(detailsJSON.getLong("kubeAccId"));
		
		LOGGER.log(Level.FINEST, "K8sDataProcessor.removeMappingDetails -> detailsJSON = "+detailsJSON);
		
		Criteria secretMapping = new Criteria(Column.getColumn("PAM_Kube_Secrets_Mapping", "RESOURCE_ID"), detailsJSON.getLong("resourceId"), QueryConstants.EQUAL).and(new Criteria(
				Column.getColumn("PAM_Kube_Secrets_Mapping", "ACCOUNT_ID"), detailsJSON.getLong("accountId"), QueryConstants.EQUAL)
						.and(new Criteria(
								Column.getColumn("PAM_Kube_Secrets_Mapping", "KUBE_RES_RESOURCE_ID"), detailsJSON.getLong("kubeResId"),
								QueryConstants.EQUAL)
								.and(new Criteria(Column.getColumn("PAM_Kube_Secrets_Mapping", "KUBE_RES_ACCOUNT_ID"),
										detailsJSON.getLong("kubeAccId"), QueryConstants.EQUAL)
										.and(new Criteria(
												Column.getColumn("PAM_Kube_Secrets_Mapping", "SECRET_ID"),
												detailsJSON.getLong("secretId"), QueryConstants.EQUAL)
												.and(new Criteria(
														Column.getColumn("PAM_Kube_Secrets_Mapping", "SECRET_KEYS_ID"),
														detailsJSON.getLong("kubeSeckeyId"), QueryConstants.EQUAL))))));
		try {
			// A delete that matches no rows still reports success and writes the audit entry, as
			// long as nothing throws.
			PersistenceHandler.persistence.delete(secretMapping);
			resultJson.put("success", true);
			PersistenceHandler.resourceAudit(hostName, account, loginUser, ipAddress, PAMAuditConstants.secretAssociation, I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Mapping_Deleted" , new String[] {kubeAccName}));
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception when deleting mapping details.");
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			resultJson.put("success", false);
			resultJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing" , new Object[0]));
		}
		return resultJson;
	}
	
	/**
	 * Add the created mapping details in DB Update the mapping details if already
	 * exists
	 * 
	 * @param mappingDetails
	 * @return
	 */
	public static JSONObject addCreatedMappingDetails(Map<String, Object> mappingDetails) {
		// Same shape as removeDeletedMappingDetails: ids are parsed from strings, each entry is
		// enriched with the account context and its derived secret id, and saved. The result is
		// success when at least one save succeeded, and failure when mappingJson is empty.
		JSONObject resultJson = new JSONObject();
		Long resourceId = Long.valueOf((String)mappingDetails.get("resourceId"));
		Long accountId = Long.valueOf((String)mappingDetails.get("accountId"));
		JSONObject mappingJson = (JSONObject) mappingDetails.getOrDefault("mappingJson", new JSONObject());
		
		boolean isMapped = false;
		
		if(mappingJson.length() > 0) {
			Iterator<String> mappingsItr = mappingJson.keys();
			while (mappingsItr.hasNext()) {
				String mappingKey = mappingsItr.next();
				JSONObject mappedJson = mappingJson.getJSONObject(mappingKey);
				mappedJson.put("resourceId", resourceId);
				mappedJson.put("accountId", accountId);
				mappedJson.put("userName", mappingDetails.get("userName"));
				mappedJson.put("ipAddress", mappingDetails.get("ipAddress"));
				mappedJson.put("secretId", KubernetesUtils.getSecretId(Long.valueOf(mappedJson.getLong("kubeSeckeyId"))));
				if (!isMapped) {
					isMapped = saveMappingDetails(mappedJson).getBoolean("success");
				} else {
					saveMappingDetails(mappedJson);
				}
			}
		}
		if(isMapped) {
			resultJson.put("success", true);
			resultJson.put("message", "Mappings added successfully");
		}
		else {
			resultJson.put("success", false);
			resultJson.put("message", "Mapping creation failed");
		}
		return resultJson;
	}
	
	/**
	 * Looks for a row matching all six ids. If none exists, one is inserted and audited as
	 * created. If one exists, the same six values it matched are written back and it is audited as
	 * updated. The audit is written before the persistence update, and success is only set once
	 * that update returns.
	 */
	private static JSONObject saveMappingDetails(JSONObject detailsJSON) {
		LOGGER.log(Level.FINEST, "K8sDataProcessor.saveMappingDetails -> detailsJSON = "+detailsJSON);
		JSONObject resultJson = new JSONObject();
		String loginUser = detailsJSON.getString("userName");
		String ipAddress = detailsJSON.getString("ipAddress");
		
		String hostName = PersistenceHandler.getResourceName(detailsJSON.getLong("resourceId"));
		String account = PMPUtils.getAccountName(detailsJSON.getLong("accountId"));
		
		String kubeAccName = PMPUtils.getAccountName(detailsJSON.getLong("kubeAccId"));
		
		Criteria secretMapping = new Criteria(Column.getColumn("PAM_Kube_Secrets_Mapping", "RESOURCE_ID"), detailsJSON.getLong("resourceId"), QueryConstants.EQUAL).and(new Criteria(
				Column.getColumn("PAM_Kube_Secrets_Mapping", "ACCOUNT_ID"), detailsJSON.getLong("accountId"), QueryConstants.EQUAL)
						.and(new Criteria(
								Column.getColumn("PAM_Kube_Secrets_Mapping", "KUBE_RES_RESOURCE_ID"), detailsJSON.getLong("kubeResId"),
								QueryConstants.EQUAL)
								.and(new Criteria(Column.getColumn("PAM_Kube_Secrets_Mapping", "KUBE_RES_ACCOUNT_ID"),
										detailsJSON.getLong("kubeAccId"), QueryConstants.EQUAL)
										.and(new Criteria(
												Column.getColumn("PAM_Kube_Secrets_Mapping", "SECRET_ID"),
												detailsJSON.getLong("secretId"), QueryConstants.EQUAL)
												.and(new Criteria(
														Column.getColumn("PAM_Kube_Secrets_Mapping", "SECRET_KEYS_ID"),
														detailsJSON.getLong("kubeSeckeyId"), QueryConstants.EQUAL))))));
		try {
			DataObject saveMapping = PersistenceHandler.getObjects("PAM_Kube_Secrets_Mapping", secretMapping);
			if(saveMapping.isEmpty()) {
				Row saveMap = new Row("PAM_Kube_Secrets_Mapping");
				saveMap.set("RESOURCE_ID", detailsJSON.getLong("resourceId"));
				saveMap.set("ACCOUNT_ID", detailsJSON.getLong("accountId"));
				saveMap.set("KUBE_RES_RESOURCE_ID", detailsJSON.getLong("kubeResId"));
				saveMap.set("KUBE_RES_ACCOUNT_ID", detailsJSON.getLong("kubeAccId"));
				saveMap.set("SECRET_ID", detailsJSON.getLong("secretId"));
				saveMap.set("SECRET_KEYS_ID", detailsJSON.getLong("kubeSeckeyId"));
				saveMapping.addRow(saveMap);
				resultJson.put("message", "Mapping added successfully");
				PersistenceHandler.resourceAudit(hostName, account, loginUser, ipAddress, PAMAuditConstants.secretAssociation, I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Mapping_Created" , new String[] {kubeAccName}));
			}
			else {
				Row updateMapping = saveMapping.getFirstRow("PAM_Kube_Secrets_Mapping");
				updateMapping.set("RESOURCE_ID", detailsJSON.getLong("resourceId"));
				updateMapping.set("ACCOUNT_ID", detailsJSON.getLong("accountId"));
				updateMapping.set("KUBE_RES_RESOURCE_ID", detailsJSON.getLong("kubeResId"));
				updateMapping.set("KUBE_RES_ACCOUNT_ID", detailsJSON.getLong("kubeAccId"));
				updateMapping.set("SECRET_ID", detailsJSON.getLong("secretId"));
				updateMapping.set("SECRET_KEYS_ID", detailsJSON.getLong("kubeSeckeyId"));
				saveMapping.updateRow(updateMapping);
				resultJson.put("message", "Mapping updated successfully");
				PersistenceHandler.resourceAudit(hostName, account, loginUser, ipAddress, PAMAuditConstants.secretAssociation, I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Mapping_Updated_1" , new String[] {kubeAccName}));
			}
			PersistenceHandler.persistence.update(saveMapping);
			resultJson.put("success", true);
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception when updating or adding mapping details.");
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			resultJson.put("success", false);
			resultJson.put("message", "Unable to add or update mapping");
		}
		return resultJson;
	}
	
	/**
	 * Remove all mapping details for the given account from DB
	 * 
	 * @param detailsJSON
	 * @return
	 */
	public static JSONObject clearK8sAccountMapping(JSONObject detailsJSON) {
		// Deletes every mapping row for this resource and account pair, whichever secrets or keys
		// they point to.
		JSONObject resultJson = new JSONObject();
		try {
			Criteria removeSecretMapping = new Criteria(Column.getColumn("PAM_Kube_Secrets_Mapping", "RESOURCE_ID"),detailsJSON.getLong("resourceId"), QueryConstants.EQUAL).and(new Criteria(
					Column.getColumn("PAM_Kube_Secrets_Mapping", "ACCOUNT_ID"), detailsJSON.getLong("accountId"), QueryConstants.EQUAL));
			PersistenceHandler.persistence.delete(removeSecretMapping);
			resultJson.put("success", true);
			resultJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Mapping_Cleared" , new Object[0]));
		}
		catch (Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			resultJson.put("success", false);
			resultJson.put("message", I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing" , new Object[0]));
		}
		return resultJson;
	}
	
	/**
	 * Update the secret JSON
	 * 
	 * @param updateDetails
	 * @throws Exception
	 */
	public static void updateSecret(JSONObject updateDetails) throws Exception {
		// Rotates one key of a secret. It fetches the live secret, replaces that key's value with
		// the new password, and pushes the secret back to the cluster. After that, the database
		// copy and the account file are updated, with a history row. Nothing is written or audited
		// when the secret is empty, has no data, or lacks the key. Exceptions from reading the
		// inputs or the cluster details propagate.
		String namespaceName = updateDetails.getString("namespaceName");
		String secretName = updateDetails.getString("secretName");
		Long clusterId = updateDetails.getLong("clusterId");
		Long namespaceId = updateDetails.getLong("namespaceId");
		String secKeyName = updateDetails.getString("secKeyName");
		String newPassword = updateDetails.getString("newPassword");
		Long kubeResId = updateDetails.getLong("kubeResId");
		Long kubeAccId = updateDetails.getLong("kubeAccId");
		
		String loginUser = updateDetails.getString("userName");
		String ipAddress = updateDetails.getString("ipAddress");
		
		JSONObject clusterDetails = KubernetesUtils.getClusterDetails(clusterId);
		
		JSONObject secretJson = K8sCore.fetchSecretFromNamespace(namespaceName, secretName, clusterDetails);
		
		String hostName = PersistenceHandler.getResourceName(kubeResId);
		String account = PMPUtils.getAccountName(kubeAccId);
		
		if(!secretJson.isEmpty() && secretJson.has("data")) {
			// Replace the value of that password key with the new one
			JSONObject dataJson = secretJson.getJSONObject("data");
			if(dataJson.has(secKeyName)) {
				// Kubernetes secret data values are base64; a new password abc is stored as YWJj.
				// getBytes uses the platform default charset.
				String base64EncodedPasswd = new String(Base64.encodeBase64(newPassword.getBytes()));
				dataJson.put(secKeyName, base64EncodedPasswd);
				secretJson.put("data", dataJson);
				
				//Update the secret JSON inside namespace
				JSONObject updatedSecretJson = K8sCore.updateSecretIntoNamespace(namespaceName, secretName, clusterId, secretJson);
				
				// Update the secret JSON in DB and Account
				if(!updatedSecretJson.isEmpty()) {
					// Save the audit message for secret rotation
					PersistenceHandler.resourceAudit(hostName, account, loginUser, ipAddress, PAMAuditConstants.secretRotation, "Secret successfully updated into mapped secret.");
					// The returned JSON from the cluster is what gets stored, so the database and
					// account hold the cluster's version rather than the locally edited one; the
					// save result is not checked.
					saveSecret(secretName, updatedSecretJson, namespaceId, clusterId);
					String reason = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Secret_Update_On_Reset_Reason", new String[] {namespaceName});
					updateSecretJsonForAccount(secretName, namespaceName, kubeAccId, kubeResId, updatedSecretJson, loginUser, ipAddress, reason);
				}
				else {
					// Save the audit message for secret rotation
					PersistenceHandler.resourceAudit(hostName, account, loginUser, ipAddress, PAMAuditConstants.secretRotation, I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Secret_Rotation_Failed" , new Object[0]));
				}
			}
		}
	}
	
	/**
	 * Post a job to sync the secrets / namespaces / clusters in threads
	 * 
	 * @param namespaceSecrets
	 * @param clusterDetails
	 * @param loginUser
	 * @param ipAddress
	 * @return
	 */
	public static JSONObject syncSecrets(Map<String, List> namespaceSecrets, JSONObject clusterDetails, String loginUser, String ipAddress) {
		// Packs the acting user, address, cluster details and namespace-to-secrets map into job
		// properties and posts a SecretsSyncJob. The call returns as soon as the job is posted,
		// without waiting for it to run. If posting throws, the error is logged and an empty JSON
		// without a success key is returned.
		JSONObject resultJson = new JSONObject();
		
		Long.valueOf(clusterDetails.getLong("clusterId"));
		
		try {
			PMPJSON jobProperties = new PMPJSON();
			jobProperties.put("LOGIN_USER", loginUser);
			jobProperties.put("IPADDRESS", ipAddress);
			jobProperties.put("CLUSTER_DETAILS", clusterDetails);
			jobProperties.putMap("NAMESPACE_SECRETS", namespaceSecrets);
			SecretsSyncJob secretsSyncJob = new SecretsSyncJob(jobProperties);
			// The job is posted with anonymous priority.
			secretsSyncJob.setPriority(PMPRunnablePriority.ANONYMOUS);
			PasstrixAPIFactory.getThreadsApi().postNewJob(secretsSyncJob, 1L);
			resultJson.put("success", true);
			resultJson.put("message", I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Cluster_Sync_Started" , new Object[0]));
		}
		catch(Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			LOGGER.log(Level.SEVERE,I18NUserUtil.getI18NMsg("java.admin.Integrations.Container_Platforms.Kubernetes.Exception_in_Processing" , new Object[0]));
		}
		
		return resultJson;
	}
}
