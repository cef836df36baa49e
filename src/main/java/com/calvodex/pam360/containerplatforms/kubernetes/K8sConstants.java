/*
 * Holds the strings the Kubernetes integration shares: request-type values that KubernetesServlet
 * matches against its requestType parameter, Kubernetes API paths, and placeholder tokens for
 * building paths for one namespace or one secret.
 */
package com.calvodex.pam360.containerplatforms.kubernetes;

public class K8sConstants {
	
	
    /**
     * Each value must equal a requestType the client sends, since the servlet's switch compares
     * them exactly.
     */
    public static final String TEST_KUBE_CONNECTION = "testConfiguration";
    public static final String CHECK_CLUSTER_NAME = "checkClusterName";
    public static final String SAVE_KUBE_CLUSTER = "saveClusterDetails";
    public static final String SAVE_KUBE_NAMESPACE_AND_SECRETS = "saveNamespaceAndSecerts";
    public static final String GET_KUBE_CLUSTER_ADD_MODEL = "getAddClusterModel";
    public static final String GET_KUBE_CLUSTER_EDIT_MODEL = "getEditClusterModel";
    public static final String DELETE_K8S_CLUSTER = "deleteClusterDetails";
    public static final String LOAD_K8S_RESOURCES = "loadKubernetesResources";
    public static final String LOAD_K8S_ACCOUNTS = "loadKubernetesAccounts";
    public static final String LOAD_K8S_SECRET_KEYS = "loadKubernetesSecrets";
    public static final String SAVE_K8S_ACCOUNT_MAPPING = "saveK8sClusterMapping";
    public static final String CLEAR_K8S_ACCOUNT_MAPPING = "clearK8sAccountMapping";
    public static final String DOWNLOAD_CONFIG_FILE = "downloadConfigFile";
    public static final String SYNC_SECRETS = "syncSecrets";

    /**
     * Paths relative to the cluster host: the health check, then cluster-wide secret and namespace
     * listings.
     */
    public static final String KUBERNETES_HEALTHZ_API = "/healthz";
	public static final String KUBERNETES_GET_ALL_SECRETS_API = "/api/v1/secrets";
	public static final String KUBERNETES_GET_ALL_NAMESPACE_API = "/api/v1/namespaces";
	
	/**
	 * Templates whose tokens equal NAMESPACE_HOLDER and SECRET_HOLDER, so replacing those tokens
	 * yields a concrete path; unlike the others, these two fields are not final.
	 */
	public static String kubernetes_Get_All_Secrets_From_A_Namespace_Api = "/api/v1/namespaces/%NAME_SPACE_NAME%/secrets";
	public static String kubernetes_Get_A_Secrets_From_A_Namespace_Api = "/api/v1/namespaces/%NAME_SPACE_NAME%/secrets/%SECRET_NAME%";
	
	public static final String NAMESPACE_HOLDER = "%NAME_SPACE_NAME%";
	public static final String SECRET_HOLDER = "%SECRET_NAME%";
	
	
	/**
	 * Throwing here blocks instantiation, even through reflection.
	 */
	private K8sConstants() {
		
		throw new IllegalStateException("Utility Class");
		
	}
	
	
}
