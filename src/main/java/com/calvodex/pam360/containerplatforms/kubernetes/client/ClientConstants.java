package com.calvodex.pam360.containerplatforms.kubernetes.client;

/**
 * Keys shared by the Kubernetes client code for request parameters and JSON fields. Each value
 * must match what the other side sends or reads, so renaming one breaks that link silently.
 */
public class ClientConstants 
{
	
	public static final String CLUSTER_NAME = "clusterName"; //No I18N
	public static final String CLUSTER_HOST_NAME = "hostName"; //No I18N
	public static final String CLUSTER_SERVICE_TOKEN = "serviceToken"; //No I18N
	/**
	 * KubernetesServlet sets this key from the session after parsing, so handlers never see a
	 * client-supplied value.
	 */
	public static final String USER_ID = "userId"; //No I18N
	public static final String IS_CLUSTER_EDIT = "isEdit"; //No I18N
	public static final String IS_TOKEN_EDITED = "isTokenEdited"; //No I18N
	public static final String KUBERNETES_HEALTHZ_API_STATUS = "ok"; //No I18N
	public static final String KUBERNETES_HOST_CHECK = "hostCheck"; //No I18N
	public static final String KUBERNETES_HEALTH_CHECK = "healthCheck"; //No I18N
	public static final String KUBERNETES_SECRET_FETCH_CHECK = "secretFetch"; //No I18N
	public static final String CLUSTER_STATUS_ACTIVE = "Active"; //No I18N
	public static final String CLUSTER_STATUS_INACTIVE = "Inactive"; //No I18N
	public static final String IS_DELETE_ALLOWED = "isDeleteAllowed"; //No I18N
	public static final String SERVICE_TOKEN_AVAILABLE = "--- Service Token Available ---"; //No I18N
	/**
	 * KubernetesServlet parses this parameter into a JSONArray before any handler sees it.
	 */
	public static final String SELECTED_SECRETS_AND_NAMESPACES = "secretsAndNamespaces"; //No I18N
	public static final String KUBE_RESOURCE_ADDED_DESCRIPTION = "Resource added from Cluster - "; //No I18N
	public static final String KUBE_ACCOUNT_ADDED_NOTES = "Secret added from Namespace - "; //No I18N
	public static final String NAMESPACE_NAME = "namespaceName"; //No I18N
	public static final String NAMESPACE_RES_ID = "namespaceResId"; //No I18N
	public static final String SECRET_NAME = "secretName"; //No I18N
	public static final String SECRET_ACC_ID = "secretAccId"; //No I18N
	public static final String IS_NEW_NAMESPACE = "isNewNamespace"; //No I18N
	public static final String IS_NEW_SECRET = "isNewSecret"; //No I18N
	public static final String RESOURCE_ID = "resourceId"; //No I18N
	public static final String ACCOUNT_ID = "accountId"; //No I18N
	public static final String KUBE_RES_ID = "kubeResId"; //No I18N
	public static final String KUBE_ACC_ID = "kubeAccId"; //No I18N
	public static final String KUBE_SEC_ACC_ID = "secretAccountId"; //No I18N
	public static final String KUBE_SECRET_KEY_ID = "kubeSeckeyId"; //No I18N
	public static final String KUBE_RES_NAME = "resName"; //No I18N
	public static final String KUBE_ACC_NAME = "accName"; //No I18N
	public static final String SECRET_KEY_NAME = "secKeyName"; //No I18N
	public static final String SECRET_KEY_ID = "secKeyId"; //No I18N
	public static final String MAPPING_DIV_ID = "divId"; //No I18N
	public static final String KUBE_SECRET_MAPPING_PRESENT = "isMappingPresent"; //No I18N
	public static final String KUBE_MAPPED_NAMES_ARRAY = "mappedNamesArray"; //No I18N
	public static final String KUBE_MAPPED_IDS_OBJECT = "mappedIdsObject"; //No I18N
	public static final String CURRENT_VIEW = "currentViewName"; //No I18N
	public static final String IS_SUPERADMIN_OR_CLUSTER_OWNER = "superAdminOrClusterOwner"; //No I18N
	public static final String CLIENT_DATA_JSON = "clientData"; //No I18N
	public static final String KUBE_API_RESPONSE_JSON = "kubeResponseJson"; //No I18N
	public static final String TEST_CLUSTER_JSON = "testClusterJson"; //No I18N
	public static final String KUBE_CLUSTER_DETAILS = "clusterDetails"; //No I18N
	public static final String KUBE_CLUSTER_NAMESPACE_DETAILS = "namespaceDetails"; //No I18N
	public static final String KUBE_MAPPING_DETAILS = "mappingDetails"; //No I18N
	/**
	 * KubernetesServlet parses this and the next key into JSONObjects, and it lists them again as
	 * literals that must match.
	 */
	public static final String K8S_MAPPING_JSON = "mappingJson"; //No I18N
	public static final String K8S_DELETED_MAPPING_JSON = "deletedMappingJson"; //No I18N
	/**
	 * The value here is an InputStream, not text. The servlet streams it, or removes it before
	 * serialising the JSON.
	 */
	public static final String FILE_INPUT_STREAM = "fileInputStream"; //No I18N
	public static final String IS_SELECTED = "isSelected"; //No I18N
	public static final String KUBE_SECRET_ARRAY = "kubeSecretArray"; //No I18N
	public static final String KUBE_ACCOUNT_ARRAY = "kubeAccountArray"; //No I18N
	public static final String ADD_MAPPING_RESULT = "addResult"; //No I18N
	public static final String REMOVE_MAPPING_RESULT = "removeResult"; //No I18N
	public static final String CLUSTER_ID = "clusterId"; //No I18N
	public static final String NAMESPACE_ID = "namespaceId"; //No I18N
	public static final String SECRET_ID = "secretId"; //No I18N
	/**
	 * Field names from the Kubernetes secret list response: an "items" array whose entries hold
	 * "metadata.name", "type" and "data". Values in "data" are base64-encoded.
	 */
	public static final String SECRET_ITEMS = "items"; //No I18N
	public static final String SECRET_METADATA = "metadata"; //No I18N
	public static final String SECRET_TYPE = "type"; //No I18N
	public static final String SECRET_METADATA_NAME = "name"; //No I18N
	public static final String SECRET_DATA = "data"; //No I18N
	/**
	 * Namespaces that Kubernetes itself creates in every cluster.
	 */
	public static final String NAMESPACE_KUBE_NODE = "kube-node-lease"; // No I18N
	public static final String NAMESPACE_KUBE_PUBLIC = "kube-public"; // No I18N
	public static final String NAMESPACE_KUBE_SYSTEM = "kube-system"; // No I18N
	/**
	 * The secret type Kubernetes assigns to service account token secrets.
	 */
	public static final String KUBE_SERVICE_ACCOUNT_TOKEN = "kubernetes.io/service-account-token"; // No I18N
	public static final String KUBE_CLIENT_TEMPLATE = "components/containerPlatform"; //No I18N
	public static final String CLIENT_LOADING_EXCEPTION = "Exception in constructing Container Platform UI"; //No I18N
	
}
