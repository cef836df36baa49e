/*
 * Handles web API requests for the HTTPS jump server, AI integrations and application gateways;
 * each public static method takes the servlet request and returns a JSONObject or JSONArray for
 * the client. A typical method reads request parameters or a parsed JSON body and hands the real
 * work to a platform utility. It then writes a user or resource audit entry and packs a status and
 * message into the response. The jump-server and trust-store operations first call
 * throwExceptionInRoOrDemoServer, which aborts with an exception on read-only or demo servers. AI
 * integration methods catch their own failures and turn them into status false plus a localized
 * message, while most gateway methods let parse errors reach the caller.
 */
package com.calvodex.pam360;

import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.NestedGroupUtils;
import com.adventnet.passtrix.PMPReportUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ProductUtil;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.agent.utils.AgentDBUtil;
import com.adventnet.passtrix.appgateway.general.AppGatewayMappingUtils;
import com.adventnet.passtrix.appgateway.general.AppgatewayUIUtils;
import com.adventnet.passtrix.appgateway.probe.AppGatewayServerUtils;
import com.adventnet.passtrix.appgateway.task.AppGatewayTaskUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.mq.AGNotificationImpl;
import com.adventnet.passtrix.resourcegroup.utils.ResourceGroupDBUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.user.controller.UserFilter;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.LandingServerUtils;
import com.adventnet.passtrix.utils.ResourceDetails;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.proxyServer.HttpsTargetConnectionUtil;
import com.calvodex.amp.proxyServer.entity.TrustStoreUpdateDetails;
import com.calvodex.appgateway.cli.components.probe.AgServerAPI;
import com.calvodex.appgateway.cli.components.probe.AgServerPersistence;
import com.calvodex.appgateway.shared.constants.AgServerState;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.dataobjects.result.BooleanResultObject;
import com.calvodex.appgateway.shared.dataobjects.result.ResultObject;
import com.calvodex.pam360.ai.utils.AIIntegrationUIUtil;
import com.calvodex.pam360.client.controller.AppGatewayTableController;
import com.calvodex.pam360.client.controller.AppGatewayUIController;
import com.calvodex.pam360.connector.PAMAIConnector;
import com.calvodex.pam360.elevation.DomainJITUtils;
import com.calvodex.pam360.integration.ADMPIntegrationUtil;
import com.calvodex.pam360.proxyserver.HttpsProxyUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MultiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class PAMWebApiRequestMethods {

	private static Logger logger = Logger.getLogger(PAMWebApiRequestMethods.class.getName());
	
	/**
	 * Imports a certificate into the HTTPS trust store and writes one audit entry for each message
	 * the import reports. On any exception it writes a single failure audit entry instead.
	 */
	public static JSONObject UpdateHttpsTrustStore(HttpServletRequest request) throws Exception {
		throwExceptionInRoOrDemoServer();
		TrustStoreUpdateDetails trustStoreUpdateDetails = new TrustStoreUpdateDetails();
		String certificateName = request.getParameter("certificateName");
		String trustStorePath = request.getParameter("trustStorePath");
		String userName = PasstrixliteUtil.getLoginName();
		String operationType= PAMAuditConstants.httpsCertificateAddedToKeystore;
	    String ipAddress = ClientUtil.getRemoteHost(request);
	    // Status starts false, so the branch where both inputs are missing returns a failure
	    // response without calling the importer.
	    trustStoreUpdateDetails.setStatus(false);
		try {
	        // The certificate check does not trim while the path check does, so a path of only
	        // spaces counts as missing but a certificate name of only spaces counts as present.
	        boolean hasCertificate = certificateName != null && !certificateName.isEmpty();
	        boolean hasTrustStorePath = trustStorePath != null && !trustStorePath.trim().isEmpty();
	        trustStoreUpdateDetails.addAuditMessage(I18NUtil.getMsg("java.pam.https_proxy_server.certificate_imported_successfuly"));
	        
	        // Only the case where both inputs are absent is rejected here; either one alone is
	        // enough to attempt the import, which reads its own parameters from the request.
	        if (!hasCertificate && !hasTrustStorePath) {
	        	trustStoreUpdateDetails.setMessage(I18NUtil.getMsg("java.pam.https_proxy_server.certificate_feild_cannot_be_empty"));
	        }else {
	        	// The returned details object replaces the local one, so the message added above
	        	// is not carried over and only the importer's own audit messages are written
	        	// below.
	        	trustStoreUpdateDetails = HttpsTargetConnectionUtil.importCertificateIntoTrustStore(request);
	        	if (trustStoreUpdateDetails.isStatus()) {
	        		// Audit entries are written only when the importer reports success, one per
	        		// message in its list.
	        		for(String auditMessage : trustStoreUpdateDetails.getAuditMessage()) {
		        		PersistenceHandler.userAudit(userName, I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), ipAddress, operationType, auditMessage);
	        		}
				}
	        }
        } catch (Exception e) {
        	// Any exception marks the response as failed and switches the audit operation to the
        	// failed-to-add constant before writing one generic failure entry.
        	logger.log(Level.SEVERE, e.getMessage(), e);
        	trustStoreUpdateDetails.setStatus(false);
        	trustStoreUpdateDetails.setMessage(I18NUtil.getMsg("java.pam.https_proxy_server.unable_to_Update_truststore"));
    		operationType = PAMAuditConstants.httpsCertificateFailedToAdd;
    		PersistenceHandler.userAudit(userName, I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), ipAddress, operationType, I18N.getMsg("java.https_gatewayserver.truststore_certificate_not_imported.audit", new Object[0]));
		}
		// The response JSON is built by the details object from whatever status and message it
		// holds at this point.
		return trustStoreUpdateDetails.getFinalResponse();
	}

	/**
	 * Stops the jump server and returns the stop call's result under jumpServerStatus. The stop
	 * audit entry is written whatever that result says.
	 */
	public static JSONObject stopHttpsProxyServer(HttpServletRequest request) throws Exception{
		throwExceptionInRoOrDemoServer();
		String userName = PasstrixliteUtil.getLoginName();
	    String ipAddress = ClientUtil.getRemoteHost(request);
	    
	    JSONObject json = new JSONObject();
	    json.put("jumpServerStatus", HttpJumpServerUtil.getInstance().stopJumpServer(true));
	    
	    String operationType= AMPAuditConstants.jumpServerStopped;
	    PersistenceHandler.userAudit(userName, I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), ipAddress, operationType);
	    return json;
	}
	
	/**
	 * Starts the jump server and audits either the running state or the start failure, depending
	 * on the result.
	 */
	public static JSONObject startHttpsProxyServer(HttpServletRequest request) throws Exception{
		throwExceptionInRoOrDemoServer();
		JSONObject json = new JSONObject();
		
		String userName = PasstrixliteUtil.getLoginName();
	    String ipAddress = ClientUtil.getRemoteHost(request);
	    json.put("jumpServerStatus", HttpJumpServerUtil.getInstance().startJumpServer(true));
	    
	    // The start result must be a JSON object with an isSuccess flag and, on failure, an
	    // errorMessage string that becomes the audit detail. A missing key raises JSONException to
	    // the caller after the server has already been asked to start.
	    if(json.getJSONObject("jumpServerStatus").getBoolean("isSuccess")) {
	    	String operationType= AMPAuditConstants.jumpServerRunning;
	    	PersistenceHandler.userAudit(userName, I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), ipAddress, operationType);
	    }else {
	    	String operationType= AMPAuditConstants.jumpServerStartServerFailed;
	    	PersistenceHandler.userAudit(userName, I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), ipAddress, operationType, json.getJSONObject("jumpServerStatus").getString("errorMessage"));
	    }
	    return json;
	}

	/**
	 * Returns the gateway connection details for one resource, or an add-on response when the
	 * resource records gateway sessions and the current web session has no associated add-on
	 * session.
	 */
	public static JSONObject getTargetConnectionDetails(HttpServletRequest request) throws Exception {
		String ipAddress = ClientUtil.getRemoteHost(request);
		
		// RESOURCE_ID must be present and numeric; otherwise parseLong throws
		// NumberFormatException and nothing below runs.
		Long resourceId = Long.parseLong(request.getParameter("RESOURCE_ID"));
		String jSessionSSO = (String) request.getSession().getAttribute("JSESSIONIDSSO");
		
		ResourceDetails resourceDetails = ResourceUtils.getResourceDetails(resourceId);
		Long webSessionId = AuditUtils.getSessionIdFromSSO(jSessionSSO);
		// Example: recording on and no add-on session gives the add-on response; recording off
		// always falls through to the connection details below.
		if(resourceDetails.getGatewaySessionRecording() && !PMPUtils.isWebSessionAssociateWithAddonSession(webSessionId)) {
			return HttpsProxyUtil.getGatewayResponseForAddon();
		}
		return HttpsProxyUtil.getGatewayConnectionDetailsJson(resourceId, jSessionSSO, ipAddress, 1, null);
	}

	/**
	 * Guards the jump-server and trust-store operations. The read-only check comes first, so a
	 * server that is both read-only and demo reports the read-only message.
	 */
	private static void throwExceptionInRoOrDemoServer() throws Exception {
		if(ClientUtil.isROServer()) {
			throw new Exception("This operation cannot be performed in RO server");
		}else if(ClientUtil.isDemo) {
			throw new Exception("This operation cannot be performed in Demo server");
		}
	}

	/**
	 * Returns the security groups selected for an access control entry as a string under
	 * securityGroups. The source depends on the product name parameter.
	 */
	public static JSONObject getSelectedSecurityGroups(HttpServletRequest request) throws Exception {
		String elevateProductName = request.getParameter("elevateProductName");
		Long accesscontrolId = Long.valueOf(request.getParameter("accesscontrolId"));

		String secGroups;
		// Only "PAM", in any letter case, selects the JIT groups; any other value, including a
		// missing parameter, goes to the ADMP lookup because equalsIgnoreCase(null) returns false.
		if("PAM".equalsIgnoreCase(elevateProductName)){
			secGroups = DomainJITUtils.getJITSelectedGroups(DomainJITUtils.getJITSelectedGroupListId(accesscontrolId)).toString();
		}else{
			secGroups = ADMPIntegrationUtil.getADMPSelectedGroups(accesscontrolId);
		}
		JSONObject json = new JSONObject().put("securityGroups",secGroups);
		return json;
	}

	/**
	 * Adds or updates a cloud AI integration from the JSON body, then writes two resource audit
	 * entries on success: one for the change and one for the privacy notice.
	 */
	public static JSONObject enableAIIntegration(HttpServletRequest request) throws Exception {
		Long userId = PersistenceHandler.getUserId(request);
		String opsUserName = PMPUtils.getUserName(userId);
		String ipAddress = ClientUtil.getRemoteHost(request);
		JSONObject aiDetailsJSON = UserFilter.parseRequestObject(request);
		JSONObject result = new JSONObject();
		String appName = "";
		try {
			// ISEDIT defaults to false when absent, so a body without it is treated as a new
			// integration.
			boolean isUpdate = aiDetailsJSON.optBoolean("ISEDIT");
			// getString throws JSONException when AIKEY or AINAME is missing. The catch below then
			// reports failure, with appName possibly still empty in the message.
			String apiKey = aiDetailsJSON.getString("AIKEY");
			String appNameString = aiDetailsJSON.getString("AINAME");
			appName = AIIntegrationUIUtil.getAppDisplayName(appNameString);
			// A new integration needs a key that StringUtil.isValid accepts. Edits skip this
			// check, though AIKEY must still be present for getString above.
			if(!isUpdate && !StringUtil.isValid(apiKey)){
				result.put("status",false);
				result.put("message",I18NUserUtil.getMsg("pki.dashboardsetting.updatefailed", new Object[0]));
				return result;
			}
			// The resolved display name is added to the body so the connector receives it together
			// with the submitted fields.
			aiDetailsJSON.put("aiDisplayName", appName);
			result = PAMAIConnector.pamAIAccess.addAIConfigDetails(aiDetailsJSON);
			// Audit entries are written only when the connector reports status true, and the first
			// one reuses the connector's message as its detail.
			if(result.optBoolean("status", false)) {
				String moduleName = I18NUtil.getMsg("java.AddAccountAction.NA");
				String operationType = isUpdate ? AuditConstants.aiIntegrationModified : AuditConstants.aiIntegrationEnabled;

				// Audit operation for Add/ Update a new AI Integration
				PersistenceHandler.resourceAudit(moduleName, I18NUtil.getMsg("java.AddAccountAction.NA"), opsUserName, ipAddress, operationType, result.getString("message"));

				String privacyNoticeOperationType = AuditConstants.aiIntegPrivacyNotice;

				// Audit operation for Add/ Update a new AI Integration PRIVACY NOTICE
				PersistenceHandler.resourceAudit(moduleName, I18NUtil.getMsg("java.AddAccountAction.NA"), opsUserName, ipAddress, privacyNoticeOperationType,
						I18NUserUtil.getMsg("java.AuditConstants.aiIntegPrivacyNoticeReason", new String[]{appName}));
			}
			if(result.isEmpty()){
				return result;
			}
		} catch (Exception ex) {
			// Any failure, including a missing message key in the connector result, overwrites the
			// result with status false and the localized update-failed text naming the app.
			result.put("status",false);
			result.put("message",I18NUserUtil.getMsg("java.webApi.External_integrations.App_update_failed", new String[]{appName}));
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Adds or updates a locally hosted LLM integration. Unlike the cloud variant, the key is
	 * optional and the base URL must use HTTPS.
	 */
	public static JSONObject enableLocalLLMAIIntegration(HttpServletRequest request) throws Exception {
		Long userId = PersistenceHandler.getUserId(request);
		String opsUserName = PMPUtils.getUserName(userId);
		String ipAddress = ClientUtil.getRemoteHost(request);
		JSONObject aiDetailsJSON = UserFilter.parseRequestObject(request);
		JSONObject result = new JSONObject();
		String appName = "";
		try {
			boolean isUpdate = aiDetailsJSON.optBoolean("ISEDIT");
			// optString makes both the key and the base URL optional at parse time, defaulting to
			// empty strings rather than throwing.
			String apiKey = aiDetailsJSON.optString("AIKEY", "");
			String baseUrl = aiDetailsJSON.optString("AIBASEURL", "");
			if (baseUrl.isEmpty() || !baseUrl.startsWith("https://")) {
				result.put("status", false);
				result.put("message", I18NUserUtil.getMsg("java.AI_integrations.https_required", new Object[0]));
				return result;
			}
			String appNameString = aiDetailsJSON.getString("AINAME");
			appName = AIIntegrationUIUtil.getAppDisplayName(appNameString);
			// For the "Others" app the display name comes from MODELNAME when it contains ":::".
			// Example: "MyModel:::v1:::x" splits with a limit of 2 into "MyModel" and "v1:::x", so
			// "MyModel" is used.
			if ("Others".equals(appNameString)) {
				String modelNameValue = aiDetailsJSON.optString("MODELNAME", "");
				if (modelNameValue.contains(":::")) {
					appName = modelNameValue.split(":::", 2)[0];
				}
			}
			// An empty key is accepted; only a non-empty key on a new integration must pass
			// StringUtil.isValid.
			if(!isUpdate && !apiKey.isEmpty() && !StringUtil.isValid(apiKey)){
				result.put("status",false);
				result.put("message",I18NUserUtil.getMsg("pki.dashboardsetting.updatefailed", new Object[0]));
				return result;
			}
			aiDetailsJSON.put("aiDisplayName", appName);
			result = PAMAIConnector.pamAIAccess.addLocalLLMAIConfigDetails(aiDetailsJSON);
			// As in the cloud variant, the two audit entries are written only when the connector
			// reports status true.
			if(result.optBoolean("status", false)) {
				String moduleName = I18NUtil.getMsg("java.AddAccountAction.NA");
				String operationType = isUpdate ? AuditConstants.aiIntegrationModified : AuditConstants.aiIntegrationEnabled;

				// Audit operation for Add/ Update a new AI Integration
				PersistenceHandler.resourceAudit(moduleName, I18NUtil.getMsg("java.AddAccountAction.NA"), opsUserName, ipAddress, operationType, result.getString("message"));

				String privacyNoticeOperationType = AuditConstants.aiIntegPrivacyNotice;

				// Audit operation for Add/ Update a new AI Integration PRIVACY NOTICE
				PersistenceHandler.resourceAudit(moduleName, I18NUtil.getMsg("java.AddAccountAction.NA"), opsUserName, ipAddress, privacyNoticeOperationType,
						I18NUserUtil.getMsg("java.AuditConstants.aiIntegPrivacyNoticeReason", new String[]{appName}));
			}
			if(result.isEmpty()){
				return result;
			}
		} catch (Exception ex) {
			result.put("status",false);
			result.put("message",I18NUserUtil.getMsg("java.webApi.External_integrations.App_update_failed", new String[]{appName}));
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Tests a cloud AI integration with the submitted settings and returns the connector's result.
	 * The audit entry is written for every test that returns, whether it succeeded or not.
	 */
	public static JSONObject testAIIntegration(HttpServletRequest request) throws Exception {
		JSONObject aiDetailsJSON = UserFilter.parseRequestObject(request);
		JSONObject result = new JSONObject();
		String appName = "";
		try {
			String opsUserName = PMPUtils.getUserName(PersistenceHandler.getUserId(request));
			String ipAddress = ClientUtil.getRemoteHost(request);
			String appNameString = aiDetailsJSON.getString("AINAME");
			appName = AIIntegrationUIUtil.getAppDisplayName(appNameString);
			aiDetailsJSON.put("aiDisplayName", appName);
			// The test runs before the audit call, so a connector exception skips the audit and
			// goes to the catch below.
			result = PAMAIConnector.pamAIAccess.testAIConfigDetails(aiDetailsJSON);
			PersistenceHandler.resourceAudit(I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"),
					opsUserName, ipAddress, AuditConstants.aiTestConnectionOperation, I18NUserUtil.getMsg("java.AuditConstants.aiTestConnection", new String[]{appName}));
			if(result.isEmpty()){
				return result;
			}
		} catch (Exception ex) {
			// Failures are reported with a fixed test-connection-failed message that does not name
			// the app.
			result.put("status",false);
			result.put("message",I18NUserUtil.getMsg("java.webApi.AI_integrations.AI_Test_Connection_failed", new Object[0]));
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Tests a local LLM integration and applies the same HTTPS base URL rule as
	 * enableLocalLLMAIIntegration before contacting the connector.
	 */
	public static JSONObject testLocalLLMAIIntegration(HttpServletRequest request) throws Exception {
		JSONObject aiDetailsJSON = UserFilter.parseRequestObject(request);
		JSONObject result = new JSONObject();
		String appName = "";
		try {
			String opsUserName = PMPUtils.getUserName(PersistenceHandler.getUserId(request));
			String ipAddress = ClientUtil.getRemoteHost(request);
			String baseUrl = aiDetailsJSON.optString("AIBASEURL", "");
			// Rejected URLs return before the test and before any audit entry is written.
			if (baseUrl.isEmpty() || !baseUrl.startsWith("https://")) {
				result.put("status", false);
				result.put("message", I18NUserUtil.getMsg("java.AI_integrations.https_required", new Object[0]));
				return result;
			}
			String appNameString = aiDetailsJSON.getString("AINAME");
			appName = AIIntegrationUIUtil.getAppDisplayName(appNameString);
			aiDetailsJSON.put("aiDisplayName", appName);
			result = PAMAIConnector.pamAIAccess.testLocalLLMAIConfigDetails(aiDetailsJSON);
			PersistenceHandler.resourceAudit(I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"),
					opsUserName, ipAddress, AuditConstants.aiTestConnectionOperation, I18NUserUtil.getMsg("java.AuditConstants.aiTestConnection", new String[]{appName}));
			if(result.isEmpty()){
				return result;
			}
		} catch (Exception ex) {
			result.put("status",false);
			result.put("message",I18NUserUtil.getMsg("java.webApi.AI_integrations.AI_Test_Connection_failed", new Object[0]));
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Disables an AI integration named in the JSON body and audits the disable using the
	 * connector's message.
	 */
	public static JSONObject disableAIIntegration(HttpServletRequest request) throws Exception {
		Long userId = PersistenceHandler.getUserId(request);
		String opsUserName = PMPUtils.getUserName(userId);
		String ipAddress = ClientUtil.getRemoteHost(request);
		JSONObject aiDetailsJSON = UserFilter.parseRequestObject(request);
		JSONObject result = new JSONObject();
		String appName = "";
		try {
			String appNameString = aiDetailsJSON.getString("AINAME");
			appName = AIIntegrationUIUtil.getAppDisplayName(appNameString);
			aiDetailsJSON.put("aiDisplayName", appName);
			result = PAMAIConnector.pamAIAccess.disableAIIntegration(aiDetailsJSON);

			String moduleName = I18NUtil.getMsg("java.AddAccountAction.NA");
			String operationType = AuditConstants.aiIntegrationDisabled;
			// The audit is written whatever status the connector returned. If its result lacks a
			// message key, getString throws and the catch overwrites the result with a failure
			// after the disable call has already run.
			PersistenceHandler.resourceAudit(moduleName, I18NUtil.getMsg("java.AddAccountAction.NA"), opsUserName, ipAddress, operationType, result.getString("message"));

			if(result.isEmpty()){
				return result;
			}
		} catch (Exception ex) {
			result.put("status",false);
			result.put("message",I18NUserUtil.getMsg("java.webApi.External_integrations.App_update_failed", new String[]{appName}));
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}
		return result;
	}

	/**
	 * Builds the action menu for one row of the application gateway table. Each entry is either
	 * active, with a url or emberAction, or disabled, with a tooltip explaining why.
	 */
	public static JSONObject doAppGatewayActions(HttpServletRequest request) throws Exception {
		JSONObject result = new JSONObject();
		String actionSource = request.getParameter("ACTION_SOURCE");
		// The ACTION_SOURCE parameter must match exactly; anything else, including a missing
		// value, returns only a "Wrong Request" message and no data key.
		if (!"AppGatewayTable".equals(actionSource)) {
			result.put("message", "Wrong Request");
			return result;
		}
		String actionName = request.getParameter("actionName");
		JSONArray menuArray = new JSONArray();
		JSONObject menuObj = new JSONObject();
		// The gateway feature role decides whether the key copy and config download entries can be
		// active.
		boolean isAllowed = request.isUserInRole(Roles.FeatureRole.get("ApplicationGateway").roleName);
		// gatewayId is parsed before the switch, so a missing or non-numeric id throws even for
		// action names that build nothing.
		Long gatewayId = Long.parseLong(request.getParameter("gatewayId"));
		boolean isValidAGServer = AGNotificationImpl.isValidAGServer();
		// A null actionName makes the String switch throw NullPointerException. Only "menuPopup"
		// builds entries; any other name returns an empty data array.
		switch (actionName) {
			case "menuPopup":
				menuObj.put("title", I18NUtil.getMsg("view.application_gateway.actions_menu_popup.associate_resource"));
				menuObj.put("rolename", "ApplicationGateway");
				AgServerState state = AgServerAPI.getServerState(gatewayId);
				String gatewayState = AgServerState.getString(state.get());
				// The state is compared as localized text, so both sides must come from the same
				// locale for the pending-verification case to be detected.
				if (gatewayState.equals(I18NUserUtil.getMsg("java.application_gateway.pending_verification", new Object[0]))) {
					String msg = I18NUserUtil.getMsg("java.application_gateway.associate.pending_verification", new Object[0]);
					// A gateway pending verification gets a disabled association entry with a
					// tooltip instead of the association dialog URL.
					menuObj.put("class", "disable");
					menuObj.put("onMouseOverMethod", "Tip('" + msg + "',this);");
					menuObj.put("onMouseOutMethod", "UnTip(this);");
				} else {
					menuObj.put("url", "/AssociateToAppGateway.ec?requestType=Resource&gatewayId=" + gatewayId);
					menuObj.put("emberAction", "showUserActionInDialog");
					menuObj.put("width", "1300");
					menuObj.put("category", "association");
				}
				// Each entry is appended, then menuObj is replaced with a fresh object so later
				// keys do not leak into entries already added.
				menuArray.put(menuObj);
				menuObj = new JSONObject();
				// The live task monitor entry has no condition and is always active.
				menuObj.put("title", I18NUtil.getMsg("view.application_gateway.actions_menu_popup.live_task_monitor"));
				menuObj.put("rolename", "ApplicationGateway");
				menuObj.put("url", "/AppGatewayTaskMonitor.ec?gatewayId=" + gatewayId);
				menuObj.put("emberAction", "showUserActionInDialog");
				menuObj.put("width", "1300");
				menuArray.put(menuObj);
				menuObj = new JSONObject();
				menuObj.put("title", I18NUtil.getMsg("view.application_gateway.dialog.edit_gateway_engine"));
				menuObj.put("rolename", "ApplicationGateway");
				// When this server is not a valid gateway server, editing is disabled and the
				// tooltip shows the secondary-server message.
				if(!isValidAGServer) {
					menuObj.put("class", "disable");
					menuObj.put("onMouseOverMethod", "Tip('" + I18NUserUtil.getMsg("java.application_gateway.secondary_server", new Object[0]) + "',this);");
					menuObj.put("onMouseOutMethod", "UnTip(this);");
				} else {
					menuObj.put("url", "/EditAppGatewayDialog.ec?gatewayId=" + gatewayId);
					menuObj.put("emberAction", "showUserActionInDialog");
					menuObj.put("width", "700");
				}
				menuArray.put(menuObj);
				menuObj = new JSONObject();
				menuObj.put("title", I18NUtil.getMsg("view.application_gateway.menu_popup.copy_gateway_key"));
				menuObj.put("rolename", "ApplicationGateway");
				// Copying the key needs both the feature role and an available OTP for the
				// gateway. Only then is the server validity check applied; otherwise the entry
				// shows the download-disabled tooltip.
				if (isAllowed && AppGatewayUIController.isOTPAvailable(gatewayId)) {
					if(!isValidAGServer) {
						menuObj.put("class", "disable");
						menuObj.put("onMouseOverMethod", "Tip('" + I18NUserUtil.getMsg("java.application_gateway.secondary_server", new Object[0]) + "',this);");
						menuObj.put("onMouseOutMethod", "UnTip(this);");
					} else {
						menuObj.put("gatewayId", gatewayId);
						menuObj.put("emberAction", "copyConfigKeyToClipboard");
						menuObj.put("category", "gatewayKey");
					}
				} else {
					menuObj.put("class", "disable");
					menuObj.put("onMouseOverMethod", "Tip('" + I18NUserUtil.getMsg("java.application_gateway_configKey_download_disabled", new Object[0]) + "',this);");
					menuObj.put("onMouseOutMethod", "UnTip(this);");
				}
				menuArray.put(menuObj);
				menuObj = new JSONObject();
				// The download entry follows the same three-way rule as the copy entry, but
				// rolename is set only in its active branch.
				menuObj.put("title", I18NUtil.getMsg("view.application_gateway.menu_popup.download_config_file"));
				if (isAllowed && AppGatewayUIController.isOTPAvailable(gatewayId)) {
					if(!isValidAGServer) {
						menuObj.put("class", "disable");
						menuObj.put("onMouseOverMethod", "Tip('" + I18NUserUtil.getMsg("java.application_gateway.secondary_server", new Object[0]) + "',this);");
						menuObj.put("onMouseOutMethod", "UnTip(this);");
					} else {
						menuObj.put("rolename", "ApplicationGateway");
						menuObj.put("gatewayId", gatewayId);
						menuObj.put("emberAction", "downloadConfigKey");
						menuObj.put("category", "gatewayKey");
					}
				} else {
					menuObj.put("class", "disable");
					menuObj.put("onMouseOverMethod", "Tip('" + I18NUserUtil.getMsg("java.application_gateway_configKey_download_disabled", new Object[0]) + "',this);");
					menuObj.put("onMouseOutMethod", "UnTip(this);");
				}
				menuArray.put(menuObj);
				break;
		}
		// The menu entries go under data in display order: associate, task monitor, edit, copy
		// key, download config.
		result.put("data", menuArray);
		return result;
	}

	/**
	 * Returns the gateway configuration key under gatewayKey. The result is an empty object when
	 * the caller lacks the gateway role or no OTP is available for the gateway.
	 */
	public static JSONObject getAppGatewayConfigKey(HttpServletRequest request) {
		JSONObject result = new JSONObject();

		if (request.isUserInRole(Roles.FeatureRole.get("ApplicationGateway").roleName)) {
			long gatewayId = Long.parseLong(request.getParameter("gatewayId"));

			if(AppGatewayUIController.isOTPAvailable(gatewayId)) {
				// The details are cast from the generic result data, so a failed lookup whose data
				// is not an AGServerDetails surfaces here as an exception.
				AGServerDetails agServerDetails = (AGServerDetails) AgServerAPI.getServerDetails(gatewayId).resultData();
				// The remote URLs are rebuilt as this server's host name, a colon, and a port
				// before the key is generated. Example: host name h with an HTTP port of 8443
				// gives "h:8443".
				agServerDetails.setRemotePrimaryHostHttpUrl(agServerDetails.getPamHostName() + ":" + ClientUtil.getServerPort());
				agServerDetails.setRemotePrimaryHostWssUrl(agServerDetails.getPamHostName() + ":" + AppGatewayServerUtils.getWssPort());
				JSONObject additionalInformation = new JSONObject();
				additionalInformation.put("appName", ProductUtil.getProductName());
				// The product name goes into the additional information so the generated
				// configuration string carries it.
				String gatewayKey = agServerDetails.getConfigurationString(additionalInformation);
				result.put("gatewayKey", gatewayKey);
			} 
		}
		return result;
	}

	/**
	 * Maps each posted resource to one gateway in turn and reports the status and message of the
	 * last mapping call only.
	 */
	public static JSONObject bulkAppGatewayResourceAssociation(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		// getParameterValues returns null when no resourceId is posted, which makes the for-each
		// loop throw NullPointerException.
		String[] resourceIds = request.getParameterValues("resourceId");
		long gatewayId = Long.parseLong(request.getParameter("gatewayId"));
		ResultObject<Boolean> resultObject = null;
		for (String resourceId : resourceIds) {
			resultObject = AppGatewayMappingUtils.bulkMapResourceToGateway(gatewayId, Long.parseLong(resourceId));
		}
		// With a valid last result, its status and message are copied into the response; otherwise
		// the response stays empty.
		if(MSPUtil.isValid(resultObject)) {
			result.put("status", resultObject.status());
			result.put("message", resultObject.message());
		}
		return result;
	}

	/**
	 * Associates or disassociates many resources with a gateway in one call. Resources come from a
	 * dynamic criteria filter or from the caller's accessible resources, and an audit entry is
	 * written for each one.
	 */
	public static JSONObject bulkGatewayResourceAssociation(HttpServletRequest request) throws Exception {
		JSONObject result = new JSONObject();
		String associationMode = request.getParameter("associationMode");
		String requestType = request.getParameter("requestType");
		try {
			Long gatewayId = Long.parseLong(request.getParameter("gatewayId"));
			Long userId = PersistenceHandler.getUserId(request);
			Criteria dynamicGroupCriteria = null;
			// In criteria mode the expression and rows are turned into a Criteria. A bad
			// expression returns the validation message, while a criRows value that is not JSON
			// object text fails earlier and goes to the outer catch.
			if ("criteria".equals(associationMode)) {
				String criExp = request.getParameter("criExp");
				String criRowsStr = request.getParameter("criRows");
				JSONObject criRows = new JSONObject(criRowsStr);
				try {
					dynamicGroupCriteria = ResourceGroupDBUtil.getDynamicGroupCriteria(criExp, criRows, false, true, null);
				}
				catch (Exception e) {
					result.put("status", "Exception");
					result.put("message", I18NUserUtil.getMsg("java.resource.criteria.validcriteria_Exception", new Object[0]));
					return result;
				}
			}
			// A disabled gateway rejects both association and disassociation before any resource
			// is fetched.
			if (!AppGatewayServerUtils.isGatewayEnabled(gatewayId)) {

				result.put("status", "Exception");

				String msg = I18NUserUtil.getMsg("java.application_gateway.associate.disable", new Object[0]);
				result.put("message", msg);

				return result;
			}
			boolean isAssociation = true;
			// The caller's accessible resources at the "complete" access level, together with the
			// optional criteria and the request type, decide which resource ids are acted on.
			long[] resourceIdsArr = AppGatewayTableController.getResourcesArr(userId, "complete");
			List<Long> resourceIds = AppGatewayMappingUtils.fetchResourcIdsForAssociation(dynamicGroupCriteria, userId, gatewayId, requestType, resourceIdsArr);
			
			// Existing rows are updated first and only resources not returned by the update are
			// inserted. Example: ids [1,2,3] with the update returning [2] inserts [1,3].
			if ("bulkGatewayResourceAssociation".equals(requestType)) {
				List<Long> lreturn = AppGatewayMappingUtils.updateGatewayAssociation(resourceIds, gatewayId);
				List<Long> insertrelatedList = resourceIds.stream().filter(res -> !lreturn.contains(res)).collect(Collectors.toList());
				AppGatewayMappingUtils.addGatewayAssociation(insertrelatedList, gatewayId);
				result.put("status", "Success");
				result.put("message", I18NUserUtil.getMsg("java.application_gateway.bulkresource_associated", new Object[0]));
			}
			else if ("bulkGatewayResourceDisassociation".equals(requestType)) {
				AppGatewayMappingUtils.disassociateBulkResourceGateway(resourceIds, gatewayId);
				result.put("status", "Success");
				result.put("message", I18NUserUtil.getMsg("java.application_gateway.bulkresource_dissociated", new Object[0]));
				isAssociation = false;
			}
			// An audit entry is written for every fetched resource. isAssociation stays true
			// unless the disassociation branch ran.
			for(Long resourceId : resourceIds) {
				AppGatewayMappingUtils.appGatewayAssociationAudit(gatewayId, resourceId, isAssociation);
			}
		}
		catch (Exception e) {

			// Errors are reported as status "Exception" with an association message when the
			// request type is association and a disassociation message otherwise.
			if ("bulkGatewayResourceAssociation".equals(requestType)) {
				result.put("status", "Exception");
				result.put("message", I18NUserUtil.getMsg("java.application_gateway.resource_association.failed", new Object[0]));
			}
			else {
				result.put("status", "Exception");
				result.put("message", I18NUserUtil.getMsg("java.application_gateway.resource_disassociation.failed", new Object[0]));
			}
		}
		
		return result;
	}
    
	/**
	 * Removes each posted resource from the gateway in turn and, like the association variant,
	 * reports only the last call's status and message.
	 */
	public static JSONObject bulkAppGatewayResourceDisassociation(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		ResultObject<Boolean> resultObject = null;
		String[] resourceIds = request.getParameterValues("resourceId");
		long gatewayId = Long.parseLong(request.getParameter("gatewayId"));
		for (String resourceId : resourceIds) {
			resultObject = AppGatewayMappingUtils.undoResourceToGateway(gatewayId, Long.parseLong(resourceId));
		}
		if(MSPUtil.isValid(resultObject)) {
			result.put("status", resultObject.status());
			result.put("message", resultObject.message());
		}
		return result;
	}
	
	/**
	 * Defaults the resource-to-gateway flag to false.
	 */
	public static JSONObject toggleAppGatewayResourceAssociation(HttpServletRequest request) {
		return toggleAppGatewayResourceAssociation(request, false);
	}
	
	/**
	 * Maps or unmaps each posted resource against one gateway, passing the flag to every mapping
	 * call.
	 */
	public static JSONObject toggleAppGatewayResourceAssociation(HttpServletRequest request, boolean resourceToAGAssociation) {
		JSONObject result = new JSONObject();
		
		String[] resourceIds = request.getParameterValues("resourceId");
		long gatewayId = 0;
		ResultObject<Boolean> res = null;
		// The gatewayId parameter must be present because equals is called on it; an empty string
		// leaves the id at 0 and passes 0 to every mapping call.
		if (!request.getParameter("gatewayId").equals("")) {
			gatewayId = Long.parseLong(request.getParameter("gatewayId"));
		}
		for (String resourceId : resourceIds) {
			res = AppGatewayMappingUtils.mapResourceToGateway(gatewayId, Long.parseLong(resourceId), resourceToAGAssociation);
		}
		// res is read after the loop, so at least one resourceId is required, and only the last
		// mapping result is reported.
		result.put("status", res.status());
		result.put("message", res.message());
		return result;
	}

	/**
	 * Flips a gateway between enabled and disabled, updating both its server state and its active
	 * flag, and audits the change. The response is always an empty object.
	 */
	public static JSONObject toggleAppGatewayStatus(HttpServletRequest request) {
		JSONObject result = new JSONObject();
		long gatewayId = Long.parseLong(request.getParameter("appGatewayId"));
		try {
			String gatewayName = AppgatewayUIUtils.getAppGatewayName(gatewayId);
			// The current enabled state picks the direction: enabled becomes DISABLED with active
			// false, and anything else becomes ENABLED with active true.
			if (AppGatewayServerUtils.isGatewayEnabled(gatewayId)) {
				AgServerPersistence.updateServerStatus(gatewayId, AgServerState.DISABLED.get());
				AgServerPersistence.updateActiveState(false, gatewayId);
				
				String ipAddress = ClientUtil.getRemoteHost(request);
				String userName = PasstrixliteUtil.getLoginName();
				PersistenceHandler.resourceAudit(gatewayName, I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), userName, ipAddress, AuditConstants.appGatewayDisabled, I18NUserUtil.getMsg("java.AuditConstants.AppGateway_Disabled_Reason", new Object[]{gatewayName}));
			}
			else {
				AgServerPersistence.updateServerStatus(gatewayId, AgServerState.ENABLED.get());
				AgServerPersistence.updateActiveState(true, gatewayId);
				
				String ipAddress = ClientUtil.getRemoteHost(request);
				String userName = PasstrixliteUtil.getLoginName();
				PersistenceHandler.resourceAudit(AppgatewayUIUtils.getAppGatewayName(Long.valueOf(gatewayId)), I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), userName, ipAddress, AuditConstants.appGatewayEnabled, I18NUserUtil.getI18NMsg("java.AuditConstants.AppGateway_Enabled_Reason", new Object[]{gatewayName}));
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while updating App Gateway status change", e);
		}
		return result;
	}

	/**
	 * Deletes every gateway id posted under the "gatewayId[]" parameter name and returns an empty
	 * object.
	 */
	public static JSONObject deleteAppGateway(HttpServletRequest request) throws Exception {

		JSONObject result = new JSONObject();
		String ipAddress = ClientUtil.getRemoteHost(request);
		String userName = PasstrixliteUtil.getLoginName();

		String[] gatewayIdList = request.getParameterValues("gatewayId[]");
		for (String gatewayId : gatewayIdList) {
			// The name is read before deletion so the audit entry can still name the gateway
			// afterwards.
			String gatewayName = AppgatewayUIUtils.getAppGatewayName(Long.parseLong(gatewayId));
			BooleanResultObject deleteResult = AgServerAPI.deleteServer(Long.parseLong(gatewayId));
			// Only successful deletions are audited; a failed deletion is skipped silently and the
			// loop continues with the next id.
			if(deleteResult.status()){
				PersistenceHandler.resourceAudit(gatewayName, I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), userName, ipAddress, AuditConstants.appGatewayDeleted);
			}
		}
		return result;
	}

	/**
	 * Returns the data for the gateway detail slider: name, host name and the names of the mapped
	 * resources.
	 */
	public static JSONObject fetchAppGatewaySliderDetails(HttpServletRequest request) throws Exception {
		JSONObject result = new JSONObject();
		long gatewayId = Long.parseLong(request.getParameter("appGatewayId"));
		AGServerDetails agServerDetails = (AGServerDetails) AgServerAPI.getServerDetails(gatewayId).resultData();
		result.put("gatewayName", agServerDetails.serverName());
		result.put("hostName", agServerDetails.hostName());
		// associatedDomains is always an empty string.
		result.put("associatedDomains" , "");
		JSONArray associatedResources = new JSONArray();
		ArrayList<Long> resourceIds = AppGatewayMappingUtils.getMappedResourceIdList(gatewayId);
		for (long resourceId : resourceIds) {
			JSONObject resourceJson = new JSONObject();
			resourceJson.put("resourceName", PersistenceHandler.getResourceName(resourceId));
			associatedResources.put(resourceJson);
		}
		result.put("associatedResources", associatedResources);
		// The flag lets the client tell an empty resource list apart without counting the array.
		result.put("isResourceListAvailable", !resourceIds.isEmpty() );
		return  result;
	}



	/**
	 * Checks whether a gateway can serve a resource of the given OS type and reports agent or
	 * landing-server associations that affect that.
	 */
	public static JSONObject isAppGatewaySupported(HttpServletRequest request) throws Exception {
		JSONObject result = new JSONObject();
		long gatewayId = Long.parseLong(request.getParameter("appGatewayId"));
		Long resourceId = null;
		if(request.getParameter("resourceId") != null) {
			resourceId = Long.parseLong(request.getParameter("resourceId"));
		}
		String osType = request.getParameter("osType");
		boolean isAgentAssociated = false;
		boolean isLandingServerAssociated = false;
		boolean isOSSupported = AppGatewayTaskUtils.isAGSupported(osType, gatewayId);
		// osSupported is added only when false, so clients must treat its absence as supported;
		// status always carries the same value.
		if(!isOSSupported) {
			result.put("osSupported", isOSSupported);
		}
		// resourceId is optional; when absent or not positive, no association checks run and both
		// flags stay false.
		if(resourceId != null && resourceId > 0) {
			isLandingServerAssociated = LandingServerUtils.isLandingServerResource(resourceId);
			// The agent check runs only for resources that are not landing servers, so at most one
			// of the two association keys is ever added.
			if(!isLandingServerAssociated && AgentDBUtil.isResourceAgentAssociated(resourceId)) {
				isAgentAssociated = true;
			}
		}
		if(isAgentAssociated) {
			result.put("agentAssociated", isAgentAssociated);
		}
		if(isLandingServerAssociated) {
			result.put("landingServerAssociated", isLandingServerAssociated);
		}
		result.put("status", isOSSupported);
  
		return result;
	}
	
	/**
	 * Lists the caller's Linux resources that are accessible up to the "complete" permission
	 * level, as objects with resName and resId.
	 */
	public static JSONArray getAccessibleResList()throws Exception{
		JSONArray accessibleResNames = new JSONArray();
		Long userId = PasstrixliteUtil.getUserId();
		MultiMap resAndAccListMap = NestedGroupUtils.getAllResourcesForUserUptoAccessPermissionLevel(userId, "complete");
		Set resSet = resAndAccListMap.keySet();
		Iterator resIterator = resSet.iterator();
		while (resIterator.hasNext()) {
			// Keys of the multimap are turned into strings and parsed as longs, so each key must
			// print as a plain number.
			String resId = resIterator.next().toString();
			Long lngResourceId = Long.parseLong(resId);
			String osType = PersistenceHandler.getOSType(lngResourceId);
			// The OS type match ignores letter case, so "LINUX" and "linux" are both included.
			if (osType.equalsIgnoreCase("Linux")) {
				String resName = PersistenceHandler.getResourceName(lngResourceId);
				JSONObject resDetail = new JSONObject();
				resDetail.put("resName", resName);
				resDetail.put("resId", lngResourceId);
				accessibleResNames.put(resDetail);
			}
		}
		return accessibleResNames;
	}
	
	/**
	 * Lists the accounts the current user can access on one resource, read from a Hashtable keyed
	 * by an index suffix.
	 */
	public static JSONArray getAccountsForResource(Long lngResourceId)throws Exception{
		Hashtable accDetails = PMPReportUtils.getUserResAccDetails(PasstrixliteUtil.getUserId(),new Long(lngResourceId));
		JSONArray accessibleAccNames = new JSONArray();
		// The loop assumes three entries per account and reads only the accName and accId keys.
		// Example: 9 entries give indexes 0 to 2, reading accName0/accId0 through accName2/accId2.
		for (int i = 0 ; i < accDetails.size()/3 ; i++) {
			String key = "accName"+i;
			String keyId = "accId"+i;
			String accName = (String) accDetails.get(key);
			Long accountId = (Long) accDetails.get(keyId);
	        JSONObject resDetail = new JSONObject();
			resDetail.put("accName", accName);
			resDetail.put("accId", accountId);
			accessibleAccNames.put(resDetail);
		}
		return accessibleAccNames;
	}
	
	/**
	 * Wraps the accessible Linux resource list under accessibleResNames; the request itself is not
	 * read.
	 */
	public static JSONObject getResourceList(HttpServletRequest request)throws Exception{
		JSONArray accessibleResNames = getAccessibleResList();
		JSONObject result = new JSONObject().put("accessibleResNames", accessibleResNames);
		return result;
	}
	
}
