/*
 * Builds the JSON models for the RPA integration screens: the integration menu, the add/edit and
 * delete dialogs for RPA users, the account details download dialog and the manage-request view.
 * getModelAsJSON branches on the view name. For the user and request dialogs it also branches on
 * the ACTION_SOURCE parameter, which selects between the Automation Anywhere and Cortex XSOAR
 * apps. Every returned object starts with the CSRF cookie under pmpcp, and a view name matching no
 * branch returns only that.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.utils.RPAIntegrationUtil;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RPAIntegrationController extends DefaultViewController {
	
	private static Logger logger = Logger.getLogger(RPAIntegrationUtil.class.getName());

	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception {
		super.updateViewModel(viewCtx);
	}

	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		HttpServletRequest request = viewContext.getRequest();
		String viewName = viewContext.getModel().getViewName();
		String actionSource = request.getParameter("ACTION_SOURCE");
		JSONObject menuDetails = new JSONObject();
		menuDetails.put("pmpcp", SecurityUtil.getCSRFCookie(request));
		String demoClass 	= "";

		if (ClientUtil.isDemo) {
			demoClass 	= " disable disabled";
		}

		// Each integration's enabled flag picks both its CSS class and whether its full view is
		// shown; a disabled integration gets the configure class.
		if ("RPAIntegration".equals(viewName)) {

			boolean isAutomationAnywhereEnabled = RPAIntegrationUtil.isAutomationAnywhereEnabled();
			boolean isCortexEnabled = RPAIntegrationUtil.isCortexXSOAREnabled();

			if(isAutomationAnywhereEnabled){
				menuDetails.put("AA_className", "vs_integ enabled");
				menuDetails.put("showAAFullView", true);
			} else{
				menuDetails.put("AA_className", "vs_integ configure");
				menuDetails.put("showAAFullView", false);
			}
			
			if(isCortexEnabled){
				menuDetails.put("Cortex_className", "vs_integ enabled");
				menuDetails.put("showCortexFullView", true);
			} else{
				menuDetails.put("Cortex_className", "vs_integ configure");
				menuDetails.put("showCortexFullView", false);
			}

			// Both apps start outside the table view; these flags are always false on the menu.
			menuDetails.put("isAATableView", false);
			menuDetails.put("isCortexTableView", false);

			menuDetails.put("AutomationAnywhereStatus", isAutomationAnywhereEnabled);
			menuDetails.put("CortexXSOARStatus", isCortexEnabled);
			menuDetails.put("templateName", "components/subForm");
			menuDetails.put("layoutName", "components/rpaIntegrationLayout");
		} else if ("AutomationAnywhereAddUser".equals(viewName) || "AutomationAnywhereEditUser".equals(viewName)) {
			try {
				menuDetails.put("templateName", "components/subForm");
				menuDetails.put("layoutName", "components/automationanywhere-add-user");
				menuDetails.put("isEdit", false);
				menuDetails.put("className", "pmp_trow");
				menuDetails.put("neverExpires", "checked");
				menuDetails.put("generateAction", I18N.getMsg("java.admin.Generate_App_Token"));
				menuDetails.put("generateActionButton", I18N.getMsg("java.admin.App_Token_Generate"));

				if ("AutomationAnywhereEditUser".equals(viewName)) {
					menuDetails.put("isEdit", true);
					menuDetails.put("className", "hide");
					menuDetails.put("generateAction", I18N.getMsg("java.admin.Regenerate_App_Token"));
					menuDetails.put("generateActionButton", I18N.getMsg("java.admin.App_Token_Regenerate"));
				}

				String rpaUserId	=	request.getParameter("RPAUSERID");

				// get technicians list
				Map<Long, String[]> users = PMPUserUtil.getUsersContainingFeatureRole(Roles.FeatureRole.get("AllUsers").roleName, false, true);
				// The map holds every user with the AllUsers feature role; each entry becomes an
				// id and name pair, the name taken from the second element of the value array.
				JSONArray rpaUserDetails = new JSONArray();
				for (Map.Entry<Long, String[]> tech : users.entrySet()) {
					JSONObject userObj = new JSONObject();
					userObj.put("id", tech.getKey());
					userObj.put("name", tech.getValue()[1]);
					rpaUserDetails.put(userObj);
				}

				DataObject appDO = null;
				// Only the two known action sources load an app record; for any other source,
				// appName and appId stay out of the model.
				if("AutomationAnywhereFullView".equals(actionSource)){
					appDO = PMPAPIUtil.getIntegrationAppDOWithAppName("Automation Anywhere");
					menuDetails.put("appName", "Automation Anywhere");
				} else if("CortexXSOARFullView".equals(actionSource)){
					appDO = PMPAPIUtil.getIntegrationAppDOWithAppName("Cortex XSOAR");
					menuDetails.put("appName", "Cortex XSOAR");
				}

				if(appDO != null){
					Row rw = appDO.getFirstRow("Ptrx_IntegrationAppDetails");
					Long appId = (Long)rw.get("APPID");
					menuDetails.put("appId", appId);
				}

				// org.json drops a key put with a null value, so rpaUserId is absent from the
				// model when the RPAUSERID parameter is missing.
				menuDetails.put("rpaUserId", rpaUserId);
				menuDetails.put("userList", rpaUserDetails);

				if(rpaUserId != null){
					JSONObject userDetails = RPAIntegrationUtil.getAutomationAnywhereUserDetails(rpaUserId);
					menuDetails.put("rpaUserName", userDetails.get("rpaUserName"));
					menuDetails.put("hostName", userDetails.get("hostName"));

					// A validity of -1 is treated as never expiring. Any other value is formatted
					// as epoch milliseconds in the default time zone, so 0 gives 1970-01-01 under
					// UTC, and it sets the expiresOn option.
					Long expTime = (Long)userDetails.get("validity");
					if(expTime != -1L){
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");     
						String expiryTime = dateFormat.format(expTime);

						menuDetails.put("validity", expiryTime);
						menuDetails.put("expiresOn", "checked");
					} else {
						menuDetails.put("neverExpires", "checked");
					}
					
					Long userId = (Long)userDetails.get("userId");
					String userName = PMPUtils.getUserName(userId);

					menuDetails.put("userId", userId);
					menuDetails.put("userName", userName);
				}
			} catch (Exception e) {
				logger.log(Level.FINEST, e.getMessage(), e);
			}

		} else if("AutomationAnywhereDeleteUser".equals(viewName)){
			menuDetails.put("templateName", "components/subForm");
			menuDetails.put("layoutName", "components/automationanywhere-delete-user");

			if("AutomationAnywhereFullView".equals(actionSource)){
				menuDetails.put("appName", "Automation Anywhere");
			} else if("CortexXSOARFullView".equals(actionSource)){
				menuDetails.put("appName", "Cortex XSOAR");
			}
	
			// The delete dialog gets the ids and names only when the lookup returns at least one
			// name.
			String[] userIds = AuthorizationUtil.getParameterValues(request, "RPAUSERID");
			if (userIds.length > 0) {
				String[] rpaUserNames = RPAIntegrationUtil.getUserDetailsToDelete(userIds);
				if(rpaUserNames.length > 0){
					menuDetails.put("rpaUserIds", userIds);
					menuDetails.put("rpaUserNames", rpaUserNames);
				}
			}			
			
		} else if("AccountDetailsDownloadDialog".equals(viewName)){
			menuDetails.put("templateName", "components/subForm");
			menuDetails.put("layoutName", "components/download-account-details");

			String resourceId = request.getParameter("RESOURCEID");
			String accountId = request.getParameter("ACCOUNTID");
			String serverName	=	request.getParameter("SERVERNAME");
			String serverPort	=	request.getParameter("SERVERPORT");
			
			// The resource name is looked up from ACCOUNTID rather than RESOURCEID. A missing or
			// non-numeric ACCOUNTID throws NumberFormatException out of this method, since this
			// branch has no catch.
			String resourceName = PersistenceHandler.getResourceName(ResourceUtils.getResourceIdFromAccountId(Long.parseLong(accountId)));
			String accountName = PMPUtils.getAccountName(Long.parseLong(accountId));

			menuDetails.put("resourceId", resourceId);
			menuDetails.put("accountId", accountId);
			menuDetails.put("serverName", serverName);
			menuDetails.put("serverPort", serverPort);

			menuDetails.put("resourceName", resourceName);
			menuDetails.put("accountName", accountName);

		} else if("ManageRequest".equals(viewName)){
			menuDetails.put("templateName", "components/subForm");
			menuDetails.put("layoutName", "components/manage-request-layout");

			Long userId = PersistenceHandler.getUserId(request);
			String param = null;
			menuDetails.put("userId", userId);
			// viewParam becomes an APPNAME filter for the selected app; with no known action
			// source it stays null, and org.json leaves the key out.
			if("AutomationAnywhereFullView".equals(actionSource)){
				param = "APPNAME=Automation Anywhere";
			} else if("CortexXSOARFullView".equals(actionSource)){
				param = "APPNAME=Cortex XSOAR";
			}

			menuDetails.put("viewParam", param);

		}

		return menuDetails;
	}
}
