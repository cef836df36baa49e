/*
 * Builds JSON models for the HTTPS proxy server, remote-connect proxy and AD group views by
 * switching on the view name, adding the layoutName and templateName the client renders with. Data
 * comes from the jump server config, the current user's resource list or the JIT group data. The
 * CSRF cookie is added as pmpcp last, after every case.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.pam360.elevation.DomainJITUtils;
import com.calvodex.pam360.remoteconnect.RemoteConnectProxyUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class Pam360ClientViewController extends DefaultViewController {

	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		super.updateViewModel(viewCtx);
	}

	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		HttpServletRequest request = viewContext.getRequest();
		String viewName = viewContext.getModel().getViewName();
		JSONObject modelJSON = new JSONObject();
		String pmpcp = SecurityUtil.getCSRFCookie(request);
		HashMap requestProperties = new HashMap();
		requestProperties.put("viewName", viewName);
		requestProperties.put("requestObject", request);

		Long userId = PasstrixliteUtil.getUserId();
		// userId comes from PasstrixliteUtil.getUserId() without the request and is used only by
		// the remote-connect case.
		switch (viewName) {
		case "HttpsProxyServer":
			modelJSON = HttpJumpServerUtil.getInstance().getJumpServerConfig();
			modelJSON.put("layoutName", "https-proxy-server");
			modelJSON.put("templateName", "components/subForm");
			break;		
		
		case "RemoteConnectProxyServer":
			modelJSON = RemoteConnectProxyUtil.getResourcesListForUser(userId);
			modelJSON.put("layoutName", "remote-connect-proxy-server");
			modelJSON.put("templateName", "components/subForm");
			break;
		// This view only sets paging flags, with both page links disabled; the group data itself
		// is loaded in ADGroupsResult.
		case "ADGroupsView":
			modelJSON.put("layoutName", "ad-groups");
			modelJSON.put("templateName", "components/adGroups");
			modelJSON.put("isViewRequest", true);
			modelJSON.put("lastPage", "disabled");
			modelJSON.put("firstPage", "disabled");
			break;
		case "ADGroupsResult":
			modelJSON = DomainJITUtils.getJITGroupsViewData(request);
			modelJSON.put("layoutName", "ad-groups");
			modelJSON.put("templateName", "components/adGroups");
			break;
		// Unknown view names still return a JSON object, carrying a Wrong Request message and
		// pmpcp.
		default:
			modelJSON.put("message", "Wrong Request");
			break;
		}
		modelJSON.put("pmpcp", pmpcp);
		return modelJSON;
	}
}
