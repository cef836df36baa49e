/*
 * Raw SQL text for query reports in this package; the protected constant is read by
 * PAM360QueryReportUtils in the same package.
 */
package com.calvodex.pam360.reports.queryreports;

public class PAM360QueryReportConstants {
	
	/**
	 * The inner KUBEBASE subquery resolves each secret mapping to its secret key name and the
	 * Kubernetes resource and account names; the outer joins then add the names of the mapped
	 * resource and account, so each row pairs one account with one Kubernetes secret key.
	 */
	protected static final String K8S_MAPPING = "select resourcename as \"Resource Name\",loginname as \"Account Name\",KUBEBASE.KRES as \"Kubernetes Resource Name\", KUBEBASE.KACC as \"Kubernetes Account Name\",KUBEBASE.secret_key_name as \"Mapped Kubernetes Secert Key\" from ( select resourcename as KRES,loginname as KACC,secret_name, secret_key_name, pam_kube_secrets_mapping.resource_id, pam_kube_secrets_mapping.account_id from pam_kube_secrets_mapping inner join pam_kube_secrets on pam_kube_secrets.secret_id=pam_kube_secrets_mapping.secret_id inner join pam_kube_secret_keys on pam_kube_secret_keys.secret_keys_id=pam_kube_secrets_mapping.secret_keys_id inner join ptrx_resource on ptrx_resource.resourceid=pam_kube_secrets_mapping.kube_res_resource_id inner join ptrx_account on ptrx_account.accountid=pam_kube_secrets_mapping.kube_res_account_id) as KUBEBASE inner join ptrx_resource on ptrx_resource.resourceid=KUBEBASE.resource_id inner join ptrx_account on ptrx_account.accountid=KUBEBASE.account_id";

}
