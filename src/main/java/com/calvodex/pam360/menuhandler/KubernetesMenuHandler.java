/*
 * Decorates the per-row menu items of a cluster list with icons, tooltips, enablement flags and
 * displayed values. getExtraOptions starts from the base handler's JSON, adds class and width
 * keys, then switches on the item ID. Edit, fetch and sync are disabled unless the request user
 * owns the row's cluster or is a super admin. The namespace item shows the cluster name, and the
 * status item runs a live connection test. Row data comes from the TransformerContext's associated
 * property values.
 */
package com.calvodex.pam360.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;
import com.calvodex.pam360.containerplatforms.kubernetes.core.K8sCore;
import com.calvodex.pam360.containerplatforms.kubernetes.utils.KubernetesUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class KubernetesMenuHandler extends PMPEmberMenuHandler {
	@Override
	public JSONObject getExtraOptions(String menuItemId, ViewContext viewContext,
			TransformerContext transformerContext) throws Exception {
		// Called outside the try, so an exception from the base handler propagates instead of
		// being printed; every key put below adds to or overwrites this JSON.
		JSONObject menuDetails = super.getExtraOptions(menuItemId, viewContext, transformerContext);

		String title = null;
		// Put before the try so these keys survive a later failure; item ID "EditK8sCluster"
		// yields "EditK8sClusterclass" and "EditK8sClusterwidth".
		menuDetails.put("menuClass", menuItemId + "class");
		menuDetails.put("menuWidth", menuItemId + "width");

		try {
			HttpServletRequest request = viewContext.getRequest();
			// Read once for all cases; the owner checks below compare this ID with the row's owner
			// ID.
			Long userID = PersistenceHandler.getUserId(request);
			boolean isSuperAdmin = ResourceUtils.isSuperAdmin(userID);
			switch (menuItemId) {
				case "EditK8sCluster":
					menuDetails.put("menuIcon", "hand icon-edit iconlf normal");
					title = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Edit_Cluster");
					menuDetails.put("actionTriggerEnabled", true);
					// When the owner ID is null, equals returns false and only a super admin keeps
					// the item enabled. Failing the check swaps in the disabled icon, the
					// no-access message and actionTriggerEnabled false.
					Long ownerId = (Long) transformerContext.getAssociatedPropertyValue("PAM_KUBE_CLUSTERS.CLUSTER_OWNER_ID");
					// Only the cluster owner or a super admin may edit
					if (!userID.equals(ownerId)) {
						if (!isSuperAdmin) {
							menuDetails.put("menuIcon", "icon-edit iconlf normal disable");
							title = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Edit_Cluster_No_Access");
							menuDetails.put("actionTriggerEnabled", false);
						}
					}
					// Built after the check so the tooltip shows whichever message the check left
					// in title.
					menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
					menuDetails.put("onMouseOutMethod", "UnTip(this);");
					break; 

				case "DeleteK8sCluster":
					menuDetails.put("menuIcon", "hand icon-delete iconlf normal");
					title = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Delete_Cluster");
					// Delete has no ownership check here, unlike edit, fetch and sync.
					menuDetails.put("actionTriggerEnabled", true);
					menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
					menuDetails.put("onMouseOutMethod", "UnTip(this);");
					break;

				case "FetchK8sSecrets":
					menuDetails.put("menuIcon", "hand icon-import iconlf normal");
					title = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Fetch_Secrets");
					menuDetails.put("actionTriggerEnabled", true);
					Long ownerId1 = (Long) transformerContext.getAssociatedPropertyValue("PAM_KUBE_CLUSTERS.CLUSTER_OWNER_ID");
					// Same owner-or-super-admin rule as edit, with its own disabled icon and
					// message.
					if (!userID.equals(ownerId1)) {
						if (!isSuperAdmin) {
							menuDetails.put("menuIcon", "icon-import iconlf normal disable");
							title = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Fetch_Cluster_No_Access");
							menuDetails.put("actionTriggerEnabled", false);
						}
					}
					menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
					menuDetails.put("onMouseOutMethod", "UnTip(this);");
					break;

				case "SyncK8sSecrets":
					menuDetails.put("menuIcon", "hand icon-refresh iconlf normal");
					title = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Sync_Secrets");
					menuDetails.put("actionTriggerEnabled", true);
					Long ownerId2 = (Long) transformerContext.getAssociatedPropertyValue("PAM_KUBE_CLUSTERS.CLUSTER_OWNER_ID");
					// Same owner-or-super-admin rule; the disabled tooltip uses the manage-access
					// message.
					if (!userID.equals(ownerId2)) {
						if (!isSuperAdmin) {
							menuDetails.put("menuIcon", "icon-refresh iconlf normal disable");
							title = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Manage_Kubernetes_No_Access");
							menuDetails.put("actionTriggerEnabled", false);
						}
					}
					menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
					menuDetails.put("onMouseOutMethod", "UnTip(this);");
					break;

				case "ViewNamespaceAndClustersMenuItem" :
					Long clusterId = (Long) transformerContext.getAssociatedPropertyValue("PAM_KUBE_CLUSTERS.CLUSTER_ID");

					String clusterName = (String) transformerContext.getAssociatedPropertyValue("PAM_KUBE_CLUSTERS.CLUSTER_NAME");

					// The secrets check only decides actionTriggerEnabled. With secrets it is set
					// true; without them the key keeps whatever the base handler gave. The tooltip
					// is identical in both branches.
					boolean isSecretAvailable = KubernetesUtils.doesClusterHasSecrets(clusterId);
					if (isSecretAvailable) {
						title = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Namespace_and_Secrets");
						menuDetails.put("actionTriggerEnabled", true);
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					} else {
						title = I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Namespace_and_Secrets");
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					menuDetails.put("value", PasstrixliteUtil.encodeHTMLAttribute(clusterName));
					break;
			
				case "TestClusterStatus" :
					Long clusterIdTest = (Long) transformerContext.getAssociatedPropertyValue("PAM_KUBE_CLUSTERS.CLUSTER_ID");
					// An empty details object counts as Inactive with no connection attempt.
					// Otherwise the test's success flag picks Active or Inactive, and the test
					// runs each time the item is rendered. getBoolean throws when success is
					// missing or not boolean; the catch below absorbs that, and no status keys are
					// set.
					JSONObject clusterDetails = KubernetesUtils.getClusterDetails(clusterIdTest);
					String status = "Inactive";
					if(!clusterDetails.isEmpty())
					{
						JSONObject testClusterResponse = K8sCore.testK8sConnections(clusterDetails);
						boolean isTestSuccess = testClusterResponse.getBoolean("success");
						status = isTestSuccess ? "Active" : "Inactive";
					}
					
					// An inactive cluster stays clickable so the connection can be retested
					if(status.equals("Inactive")) {
						menuDetails.put("actionTriggerEnabled", true);
						menuDetails.put("cssClass", "hand reddot_kube");
						menuDetails.put("textCssClass", "hand reddot_kube_text");
						menuDetails.put("clickable", true);
					}
					else {
						menuDetails.put("actionTriggerEnabled", false);
						menuDetails.put("cssClass", "hand greendot_kube");
						menuDetails.put("textCssClass", "hand greendot_kube_text");
						menuDetails.put("clickable", false);
					}
					// The literal status word serves as both tooltip and displayed value.
					menuDetails.put("onMouseOverMethod", "Tip('" + status + "',this);");
					menuDetails.put("onMouseOutMethod", "UnTip(this);");
					menuDetails.put("value", status);
					break;
				
			}
		} catch (Exception ex) {
			// Printed, not rethrown, so the menu renders with whatever keys were put before the
			// failure.
			ex.printStackTrace();
		}
		return menuDetails;
	}

	public JSONObject getRenderingAttrForMenu(ViewContext viewContext, TransformerContext transformerContext) throws Exception {
		// No extra rendering attributes are supplied for this menu.
		return null;
	}

	public void initMenuHandler(ViewContext viewContext) {

	}

}
