/*
 * Turns HTTP requests from the integration settings screens into JSON replies for the browser, one
 * static method per action: enabling or disabling vulnerability-scanner, SIEM/syslog, ADMP, ELA,
 * UEBA and ACP links, managing scanner mappings, and building analytics side-panel trees. Most
 * methods follow one path: read request parameters, take the login user and client host for
 * auditing, call a helper class that does the real work, then choose a localized message and fill
 * flags such as status, isCloseDialog, isDisable, id and className for the dialog that sent the
 * request. Several methods catch every exception, log it and return whatever JSON they had built
 * so far. The methods share no mutable state beyond the logger.
 */
package com.calvodex.pam360;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.EventLoggingUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.integrations.ads.ADSIntegrationUtil;
import com.adventnet.passtrix.integrations.siem.SiemIntegrationUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.ExternalIntegrationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.pam360.integration.ACPIntegrationUtil;
import com.calvodex.pam360.integration.ADMPIntegrationUtil;
import com.calvodex.pam360.integration.AnalyticPlusIntegrationUtil;
import com.calvodex.pam360.integration.Log360UEBAIntegrationUtil;
import com.calvodex.pam360.utils.VulnerabilityScannerIntegrationUtil;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PAMIntegrationUtil {
	
	/**
	 * Used by the methods that catch exceptions, most at SEVERE so failures reach the server log
	 * while a JSON reply still goes back.
	 */
	private static final Logger LOG = Logger.getLogger(PAMIntegrationUtil.class.getName());

	/**
	 * Common method to enable Nexpose integration.
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static JSONObject enableNexposeIntegration(HttpServletRequest request) throws Exception {
		// Fetches USERNAME, PASSWORD and URL from the request and checks the credentials against
		// the scanner before storing anything, so settings that cannot log in are never saved.
		JSONObject json = new JSONObject();
		String nexposeUsername = request.getParameter("USERNAME");
		String nexposePassword = request.getParameter("PASSWORD");
		String nexposeURL = request.getParameter("URL");
		String loginUser = PasstrixliteUtil.getUserName(request);
		String ipAddress = ClientUtil.getRemoteHost(request);
		String message = I18NUtil.getMsg("java.Api.External_App_Settings_updated", new String[]{"InsightVM"});
		// The login user must be accepted as an external-app user for the scanner; its userId is
		// what the saved settings are tied to.
		JSONObject validateUserJson=ExternalIntegrationUtil.validateExternalAppUserName(loginUser,"InsightVM");
		if(validateUserJson.getBoolean("status")) {
			Long nexposeUserId = (Long)validateUserJson.get("userId");
			// Only when this live login succeeds are the settings persisted; otherwise
			// isNexposeUpdated stays false and the update-failed message is used.
			boolean isNexposeUserImported = VulnerabilityScannerIntegrationUtil.accessNexpose(nexposeUsername, nexposePassword, nexposeURL);
			boolean isNexposeUpdated = false;
	        if (!isNexposeUserImported) {
	            message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.App_update_failed", new String[]{"InsightVM"});
	        } else {
	        	isNexposeUpdated = VulnerabilityScannerIntegrationUtil.updateVulnerabilityScannerIntegrationDetails(nexposeUserId, nexposeUsername, nexposePassword, nexposeURL, loginUser, ipAddress, "InsightVM");
	        }
	        if(!isNexposeUpdated) {
	        	message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.App_update_failed", new String[]{"InsightVM"});
	        }
	        json.put("message", message);
	        // A successful save closes the dialog and leaves the toggle enabled; a failure keeps
	        // the dialog open so the user can correct the values.
	        if(isNexposeUpdated) {
	            json.put("isCloseDialog",true);
	            json.put("isDisable",false);
	        } else {
	        	json.put("isCloseDialog",false);
	            json.put("isDisable",true);
	        }
	        json.put("id", "InsightVM");
	        json.put("isVulScanner",true);
	        json.put("status", isNexposeUpdated);
	        json.put("className","vs_integ enabled");
		} else {			
			// The rejected attempt is audited with the validator's own message, and the
			// validator's JSON is returned unchanged, so this reply lacks the id and className
			// keys that the success path adds.
			PersistenceHandler.resourceAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), nexposeUsername, loginUser, ipAddress, PAMAuditConstants.vulnerabilitySettingsUpdateFailed, validateUserJson.getString("message"));
			return validateUserJson;
		}
		return json;
	} 

	/**
	 * Common method to disable Nexpose integration.
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static JSONObject disableVulnerabilityScannerIntegration(HttpServletRequest request) throws Exception {
		// APPNAME picks which scanner to turn off and is echoed back as id, so one method serves
		// every scanner type.
		JSONObject json = new JSONObject();
		String appName = request.getParameter("APPNAME");
		String loginUser = PasstrixliteUtil.getUserName(request);
		String ipAddress = ClientUtil.getRemoteHost(request);
		String message = I18N.getMsg("java.Api.External_App_Disable", new String[]{appName});
		boolean isNexposeUpdated = VulnerabilityScannerIntegrationUtil.disableVulnerabilityScannerIntegrationDetails(loginUser, ipAddress, appName);
		if (!isNexposeUpdated) {
        	message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.App_update_failed", new String[]{appName});
        }
		json.put("message", message);
		json.put("status",isNexposeUpdated);
		json.put("id", appName);
		// Every outcome resets the tile to its unconfigured look ("vs_integ configure"), even when
		// disabling failed.
		json.put("isCloseDialog",false);
		json.put("isDisable",true);
		json.put("isVulScanner",true);
		json.put("className","vs_integ configure");
		return json;
	} 

	/**
	 * Common method to create InsightVM Mapping.
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static JSONObject createNexposeMapping(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		boolean status=true;
		// SELECTIVEOSTYPES may hold several values, and all of them are mapped to the single
		// scanner service named by NEXPOSESERVICE.
		String[] selectedServices = request.getParameterValues("SELECTIVEOSTYPES");
		String nexposeService = request.getParameter("NEXPOSESERVICE");
		String loginUser = PasstrixliteUtil.getUserName(request);
		String ipAddress = ClientUtil.getRemoteHost(request);
		JSONObject isMapped=VulnerabilityScannerIntegrationUtil.createNexposeResourceMapping(selectedServices, nexposeService);
		String message;
	    // A null result means the helper could not act at all and is treated as a creation
	    // failure.
	    if(isMapped!=null) {
	    	boolean isEdited = (Boolean)isMapped.get("isEdited");
	    	boolean isMappingCreated = (Boolean)isMapped.get("result");
	    	String resourceName = "";
	    	int count =0;
	    	// The helper returns either a resourceName (one resource mapped) or a count (several).
	    	// With no resourceName and a count of 3, the message becomes the
	    	// "Mapping_Created_Multiple" text filled with "3".
	    	if(isMapped.has("resourceName")) {
	    		resourceName = (String)isMapped.get("resourceName");
	    	} else {
	    		count = (int)isMapped.get("count");
	    	}
	    	if("".equals(resourceName)) {
	    		message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Mapping_Created_Multiple", new String[] {String.valueOf(count)});
	    	} else {
	    		message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Mapping_Created", new String[] {resourceName});
	    	}
	        // A failed result replaces any created or updated text; the updated messages apply
	        // only when the helper reports an edit of an existing mapping that succeeded.
	        if (!isMappingCreated) {
	        	message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Mapping_Creation_Failed");
	        	status=false;
	        } else if(isEdited && isMappingCreated) {
	        	if("".equals(resourceName)) {
	        		message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Mapping_Updated_Multiple", new String[] {String.valueOf(count)});
	        	} else {
	        		message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Mapping_Updated", new String[] {resourceName});
	        	}
	        	status=true;
	        }
	    } else {
	    	message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Mapping_Creation_Failed");
        	status=false;
	    }
        // The audit runs on every outcome, success or failure, and is filed under the service's
        // display name looked up from its id.
        String resName=VulnerabilityScannerIntegrationUtil.getServiceName(new String[] {nexposeService});
    	PersistenceHandler.resourceAudit(resName, I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, ipAddress, PAMAuditConstants.nexposeResourceMappingCreated, message);
        json.put("message", message);
		json.put("status",status);
		return json;
	}

	/**
	 * Common method to Delete InsightVM Mapping.
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static JSONObject deleteNexposeRowMapping(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String nexposeService = request.getParameter("SERVICEID");
		String loginUser = PasstrixliteUtil.getUserName(request);
		String ipAddress = ClientUtil.getRemoteHost(request);
		String message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Mapping_Deleted");
		// SERVICEID identifies the scanner service whose mapping row is removed, and the same id
		// is resolved to a name for the audit entry.
		boolean isMappingDeleted = VulnerabilityScannerIntegrationUtil.deleteNexposeRowMapping(nexposeService);
		if (!isMappingDeleted) {
        	message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Mapping_Deletion_Failed");
        }
        String resName=VulnerabilityScannerIntegrationUtil.getServiceName(new String[] {nexposeService});
    	PersistenceHandler.resourceAudit(resName, I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, ipAddress, PAMAuditConstants.nexposeResourceMappingDeleted, message);
		json.put("message", message);
		json.put("status",isMappingDeleted);
		return json;
	}

	/**
	 * Common method to fetch InsightVM details.
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static JSONObject fetchNexposeDetails(HttpServletRequest request, String appName) throws Exception {
		JSONObject json = new JSONObject();
		// The stored settings for appName supply the URL, user name and an encrypted token. The
		// token is decrypted here so the scanner login can be tried again with it.
		JSONObject nexposeDetails = ExternalIntegrationUtil.getIntegrationAppDetailsAsJson(appName);
		String userName = (String) nexposeDetails.get("USERNAME");
		String nexposeURL = (String) nexposeDetails.get("APPURL");
		String password = PasstrixCryptoUtil.decrypt((String) nexposeDetails.get("APPTOKEN"));
		String message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Nexpose_Details_Fetched");
		boolean isMappingFetched = VulnerabilityScannerIntegrationUtil.accessNexpose(userName, password, nexposeURL);
		if (!isMappingFetched) {
        	message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Nexpose_Details_Fetch_Failed");
        }
		// The services list is added even when the login test failed, so the page can still draw
		// its table; status tells the two cases apart.
		json.put("services", VulnerabilityScannerIntegrationUtil.getCredentials(request));
		json.put("message", message);
		json.put("status",isMappingFetched);
		return json;
	}

	/**
	 * Common method to create Nexpose Account Mapping.
	 * @param request
	 * @return
	 */
	public static JSONObject saveNexposeAccountMapping(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		try {
			// All five ids must be present and numeric; a missing or malformed one throws
			// NumberFormatException, which the catch below turns into a plain failure reply.
			Long resID = Long.parseLong(request.getParameter("RESOURCEID"));
			Long accID = Long.parseLong(request.getParameter("ACCOUNTID"));
			Long nexID = Long.parseLong(request.getParameter("NEXPOSEID"));
			Long serID = Long.parseLong(request.getParameter("SERVICEID"));
			Long oldAccID = Long.parseLong(request.getParameter("OLDACCOUNTID"));

			// The helper reports three flags: result (saved), isCredentialPresent (a mapping
			// already existed for the credential) and isEdited (an existing mapping was changed).
			JSONObject isAccountMappingCreated = VulnerabilityScannerIntegrationUtil.saveNexposeAccountMapping(resID,accID,nexID,serID,oldAccID);
			boolean result = (boolean) isAccountMappingCreated.get("result");
			boolean isPresent = (boolean) isAccountMappingCreated.get("isCredentialPresent");
			boolean isEdited = (boolean) isAccountMappingCreated.get("isEdited");
			String loginUser = PasstrixliteUtil.getUserName(request);
			String ipAddress = ClientUtil.getRemoteHost(request);
			String resName=PersistenceHandler.getResourceName(Long.parseLong(request.getParameter("RESOURCEID")));
			String accName=PMPUtils.getAccountName(Long.parseLong(request.getParameter("ACCOUNTID")));
			String credName = VulnerabilityScannerIntegrationUtil.getCredentialName(Long.parseLong(request.getParameter("NEXPOSEID")));
			String message=I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Nexpose_Account_Mapped",new String[]{accName,credName});
			// result, present and edited all true gives the "updated" text. result false, present
			// true and edited false means the mapping already exists, and that case gets its own
			// failure text.
			if(result && isPresent && isEdited) {
				message=I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Nexpose_Account_Mapping_Updated",new String[]{accName,credName});
			} else if(!result && isPresent && !isEdited) {
				message=I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Nexpose_Account_Mapping_Failed_Exists");
			}
			// The condition is false only for result false, isPresent true and isEdited false, the
			// "already exists" case, so that is the only outcome that skips the audit.
			if(result || (!isPresent || isEdited)) {
				PersistenceHandler.resourceAudit(resName, accName, loginUser, ipAddress, PAMAuditConstants.insightVMAccountMappingCreated, message);
			}
			json.put("message", message);
			json.put("status",result);
		} catch (Exception e) {
			// This catch covers parsing and lookup errors alike, and its reply carries a fixed
			// English message instead of a localized one.
			e.printStackTrace();
			json.put("message", "InsightVM Account Mapping Failed");
			json.put("status",false);
		}
		return json;
	}

	/**
	 * Common method to delete Nexpose Account Mapping.
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static JSONObject clearNexposeAccountMapping(HttpServletRequest request) throws Exception {
		JSONObject json = new JSONObject();
		String message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Nexpose_Account_Cleared");
		// A missing or non-numeric ACCOUNTID throws before anything is cleared, and the exception
		// goes to the caller because this method declares it.
		Long accountID = Long.parseLong(request.getParameter("ACCOUNTID"));
		boolean isAccountMappingDeleted = VulnerabilityScannerIntegrationUtil.clearNexposeAccountMapping(accountID);
		if (!isAccountMappingDeleted) {
			message = I18N.getMsg("java.webApi.Vulnerability_Scanner_Integrations.Nexpose_Account_Clear_Failed");
		}
		// RESOURCEID is used only to name the audit entry and is parsed after the clear, so a bad
		// value here fails once the mapping is already gone.
		String resName=PersistenceHandler.getResourceName(Long.parseLong(request.getParameter("RESOURCEID")));
		String loginUser = PasstrixliteUtil.getUserName(request);
		String ipAddress = ClientUtil.getRemoteHost(request);
		PersistenceHandler.resourceAudit(resName, I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, ipAddress, PAMAuditConstants.insightVMAccountMappingDeleted, message);
		json.put("message", message);
		json.put("status",isAccountMappingDeleted);
		return json;
	}

	/**
	 * Common method to enable SIEM integration.
	 * @param request
	 * @return
	 */
	public static JSONObject configureSIEMIntegration(HttpServletRequest request){
		JSONObject json = new JSONObject();
		try 
		{
			// Without APP_ID, appId is null. Any other value must parse as a long or the catch
			// below returns an empty object.
			Long appId = request.getParameter("APP_ID") == null ? null : Long.valueOf(request.getParameter("APP_ID"));
			String syslogAppName = request.getParameter("APPNAME");
			String syslogHost = request.getParameter("HOST");
			// PORT is required. A missing or non-numeric value throws, and the method returns the
			// empty JSON created at the start.
			int syslogPort = Integer.parseInt(request.getParameter("PORT"));
			String syslogProtocol = request.getParameter("PROTOCOL");
			String syslogFacility = request.getParameter("FACILITY");
			String syslogToken = request.getParameter("IMMUTABLE_ID");
			String syslogFormat = request.getParameter("SYSLOGSTANDARD");
			String streamName = request.getParameter("STREAMNAME");
			String baseUrl = request.getParameter("DCR_BASE_URL");
			String accountId = request.getParameter("ACCOUNTID");
			// The helper's reply replaces the local object entirely, so the client sees exactly
			// the keys the helper chose.
			json = EventLoggingUtils.syslogConfigSetting(syslogAppName,syslogHost,syslogPort, syslogFacility, syslogProtocol,syslogToken, syslogFormat,appId, baseUrl, streamName ,accountId);
		} catch (Exception e) 
		{
			// Errors are only logged, so the caller receives an empty JSONObject with no status
			// key and must treat that as a failure.
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
		return json;
	}

	/**
	 * Common method to disable SIEM integration.
	 * @param request
	 * @return
	 */
	public static JSONObject disableSIEMIntegration(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		try 
		{
			String syslogAppName = request.getParameter("APPNAME");
			// A missing ISREMOVE, or any value other than "true" in any letter case, parses to
			// false and selects disable instead of remove.
			boolean isRemove = Boolean.parseBoolean(request.getParameter("ISREMOVE"));
			// Removing deletes the syslog configuration, while disabling goes through
			// EventLoggingUtils and switches it off.
			json = isRemove ? SiemIntegrationUtil.removeSyslogConfigSetting(syslogAppName) : EventLoggingUtils.disableSyslogConfigSetting(syslogAppName);
		} catch (Exception e) 
		{
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
		return json;
	}
	
	/**
	 * Disable ADMP Integration
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public static JSONObject disableADMPIntegration(HttpServletRequest request) throws Exception {		
		JSONObject json = new JSONObject();
		boolean status = true;
		String message = I18NUserUtil.getMsg("java.Api.External_App_Disable", new String[]{I18NUserUtil.getMsg("java.integrations.ADMP")});
		String loginUser=PasstrixliteUtil.getUserName(request);
	   	String ipAddress=ClientUtil.getRemoteHost(request);
		try {
			// Disabling goes ahead only when no active selected groups remain; any row in
			// PAM_ADMP_ActiveSelectedGroups blocks it with the "disable failed" message.
			DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_ActiveSelectedGroups", null);
			if(dob.isEmpty()) {
				// These deletes carry no criteria, so each one empties its whole table before the
				// app's own settings row is removed.
				PersistenceHandler.persistence.delete(new DeleteQueryImpl("PAM_ADMP_SelectedGroups"));
				PersistenceHandler.persistence.delete(new DeleteQueryImpl("PAM_ADMP_DomainDetails"));
				PersistenceHandler.persistence.delete(new DeleteQueryImpl("PAM_ADMP_FeaturesList"));
				PersistenceHandler.persistence.delete(new DeleteQueryImpl("Ptrx_ADMP_DomainDetails"));
				// Only the integration-details row whose APPNAME equals the ADMP app name string
				// is deleted, and that string must match the one the enable path stores.
				Criteria cr = new Criteria(new Column("Ptrx_IntegrationAppDetails","APPNAME"), "CalvoDex ADManager Plus", 0);
				PersistenceHandler.delete(cr);
				// Each of the three outcomes (cleared, blocked, exception) writes an audit entry,
				// success under mESettingsUpdated and the other two under mESettingsUpdateFailed.
				PersistenceHandler.resourceAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, ipAddress, AuditConstants.mESettingsUpdated, message);
			} else {
				message = I18NUserUtil.getMsg("java.admp.audit.disable.failed", new String[]{I18NUserUtil.getMsg("java.integrations.ADMP")});
				status = false;
				PersistenceHandler.resourceAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, ipAddress, AuditConstants.mESettingsUpdateFailed, message);
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			message = I18NUserUtil.getMsg("java.webApi.External_integrations.App_update_failed", new String[]{I18NUserUtil.getMsg("java.integrations.ADMP")});
			status = false;
			PersistenceHandler.resourceAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, ipAddress, AuditConstants.mESettingsUpdateFailed, message);
		}
		// The reply always resets the tile to unconfigured with isDisable true, whatever the
		// outcome, and status tells the page whether the clear happened.
		json.put("message", message);
		json.put("status", status);
		json.put("id", "ADMP");
		json.put("className","ci_integ configure");
		json.put("isDisable",true);
		return json;
	}
	
    /**
    * Update the ADMP Integration Data into PAMP
    * @param request
    * @return
    * @throws JSONException
    * @throws Exception
    */
	public static JSONObject enableADMPIntegration(HttpServletRequest request) throws JSONException, Exception {
		JSONObject json=new JSONObject();
		boolean status = false;
		// The reply starts as a failure and stays that way if the helper throws, because the catch
		// below only logs.
		String message = I18NUserUtil.getMsg("java.webApi.External_integrations.App_update_failed", new String[]{I18NUserUtil.getMsg("java.integrations.ADMP")});
		I18NUserUtil.getMsg("java.admp.integration.failed");	
		String loginUser=PasstrixliteUtil.getUserName(request);
	   	String ipAddress=ClientUtil.getRemoteHost(request);
	   	try {
	   		String admpHost=request.getParameter("HOST");
	        String admpPort=request.getParameter("PORT");
	        // The helper returns a pair of strings: element 0 is the outcome word and element 1
	        // the message shown to the user. Only an exact "success" sets status true.
	        String[] result = ADMPIntegrationUtil.updateADMPIntegrationDetailsInPMP(admpHost, admpPort, "CalvoDex ADManager Plus", loginUser, ipAddress);
        	message = result[1];
	        status = "success".equals(result[0]) ? true : false;
	   	} catch (Exception e) {			
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
	   	// The enabled look and closing flags are sent whether or not status is true, so the page
	   	// relies on status to show the real result.
	   	json.put("message",message);
	    json.put("id","ADMP");
	    json.put("status",status);
	    json.put("isDisable",false);
	    json.put("isCloseDialog",true);
	    json.put("className","ci_integ enabled");
		return json;
	}
	
	//ELA
	public static JSONObject enableELAIntegration(HttpServletRequest request) {
	    JSONObject json=new JSONObject();
	    try 
	    {
				// HOST and PORT are used as given, without checks, both to build the probe URL and
				// later as the syslog target host.
				String adsfHostname = request.getParameter("HOST");
		    String adsfPort = request.getParameter("PORT");
		    String appTagName = "ELA";
		    boolean isHTTPS = Boolean.parseBoolean(request.getParameter("HTTPS"));
		    // failType starts at 1, so plain HTTP skips the liveness probe and goes straight to
		    // saving the settings; only HTTPS is probed first.
		    int failType = 1;
		    if(isHTTPS)
			{
			    StringBuilder url = new StringBuilder("https://");
			    url.append(adsfHostname);
				url.append(":");
				url.append(adsfPort);		
				failType = ADSIntegrationUtil.checkServerIsAlive(url.toString());
			}
			// The helper's JSON, including its own status and message, becomes the reply on this
			// path.
			if(failType == 1)	//Connection Established successfully
			{
			    json = ADSIntegrationUtil.configureADSFProductDetails(request, isHTTPS ? "HTTPS" : "HTTP","CalvoDex EventLog Analyzer");
			    if((boolean)json.get("status") && "ELA".equals(appTagName))
			    {
				// When syslog forwarding is already set up, its stored port, protocol and facility
				// from the first saved entry are reused and only the host is changed to the new
				// one.
				if(EventLoggingUtils.isSyslogConfigured("ELA"))
				{
				    JSONArray syslogCred = EventLoggingUtils.getSyslogSettingCredential("ELA");
				    if(syslogCred != null)
				    {
					JSONObject jsonobj = (JSONObject)syslogCred.get(0);
					int collectorPort = Integer.parseInt(jsonobj.get("PORT").toString());
					String collectorProtocol = (String)jsonobj.get("PROTOCOL");
					String collectorFacility = (String)jsonobj.get("FACILITY_NAME");
					// Each call here sends an empty token, the RFC_3164 format and a null app id,
					// so an existing entry is rewritten with these values.
					EventLoggingUtils.syslogConfigSetting("ELA", adsfHostname, collectorPort, collectorFacility, collectorProtocol,"", "RFC_3164",null);
				    }
				}
				else 
					EventLoggingUtils.syslogConfigSetting("ELA", adsfHostname, 514, "AUTH", "TCP","", "RFC_3164",null);
			    }
			// The reply also reports whether the saved product is hosted on another machine, read
			// back from the settings just stored.
			JSONObject elaData = ADSIntegrationUtil.getProductDetailsFromADSF("ELA");
			json.put("isremote", elaData.get("IS_REMOTELY_HOSTED"));
			    return json;
			}
			// A probe result of 2 gives the host-not-found message and 3 the SSL-not-found
			// message; any other value except 1 gives the generic update-failed text.
			if(failType == 2)
		    {
		    	json.put("message",I18NUtil.getMsg("java.integrations.UEBA.hostNotFound",new String[]{"CalvoDex EventLog Analyzer"}));
		    }
		    else if(failType == 3)
		    {
		    	json.put("message",I18NUtil.getMsg("java.integrations.UEBA.sslNotfound",new String[]{"CalvoDex EventLog Analyzer"}));
		    }
		    else
		    	json.put("message",I18NUserUtil.getMsg("java.webApi.External_integrations.App_update_failed",new String[]{"CalvoDex EventLog Analyzer"}));
		    // The failure reply keeps the dialog open and the tile unconfigured.
		    json.put("id","ELA");
		    json.put("status",false);
		    json.put("isDisable",false);
		    json.put("isCloseDialog",false);
		    json.put("className","ci_integ configure"); 		
		    return json;
		
	    }
	    catch(Exception e) 
	    {
		// An exception, including one thrown by the helpers above, only logs, and the method
		// returns whatever JSON had been assigned by then.
		LOG.log(Level.SEVERE, e.getMessage(), e);
	    }
	    return json;
	}
	public static JSONObject disableELAIntegration(HttpServletRequest request) 
	{
	    JSONObject json=new JSONObject();
	    try 
	    {
		String appTagName = "ELA";
		// The protocol argument is always "HTTPS" here, whatever protocol the integration was
		// enabled with.
		json = ADSIntegrationUtil.disableADSFProductDetails(request,appTagName,"HTTPS");	
	    } 
	    catch (Exception e) 
	    {
	    	LOG.log(Level.SEVERE, e.getMessage(), e);
	    }
	    return json;
	}
	/**
	 * Get Analytics Plus Dashboards JSON.
	 * @param request
	 * @return
	 */
	public static JSONObject getAnalyticsPlusTabLeftViewJson(HttpServletRequest request) {
		JSONObject responseJson  = new JSONObject();
		try {
			// The reply is a one-node tree, a "Dashboard" parent whose CHILD list holds every
			// synced dashboard, for the analytics side panel.
			ArrayList<JSONObject> dashboardDetailsArray = AnalyticPlusIntegrationUtil.getAnalyticsPlusDashboardsDetails();
			if(dashboardDetailsArray.size()>0) {
				JSONObject dashboardJson = new JSONObject();
				dashboardJson.put("NAME", I18N.getMsg("mc.tutorial.Dashboard"));
				dashboardJson.put("CHILD", dashboardDetailsArray);
				JSONArray resultArray = new JSONArray();
				resultArray.put(dashboardJson);
				responseJson.put("isDataSynced", true);
				responseJson.put("responseData", resultArray);
				responseJson.put("defaultView",AnalyticPlusIntegrationUtil.getDefaultAnalyticsPlusDashboardId());
				JSONObject analyticsJson=AnalyticPlusIntegrationUtil.getAnalyticsPlusDetails();
				// The redirect is the stored URL followed by "/workspace/" and the DBID; a URL U
				// with DBID 7 gives "U/workspace/7".
				responseJson.put("redirectURL", analyticsJson.get("URL")+"/workspace/"+analyticsJson.get("DBID"));
			} else {
				// With no dashboards, isDataSynced is false and the panel falls back to the
				// quick-view page.
				responseJson.put("isDataSynced",false);
				responseJson.put("defaultView","MEAnalyticsQuickView"); //No I18N
			}
			responseJson.put("status",true);
		}catch(Exception e) {
			// On an exception isDataSynced may never be set. getAdvancedAnalyticsLeftView then
			// fails when it reads that key and returns its partly built reply.
			LOG.log(Level.SEVERE, e.getMessage(), e);
			responseJson.put("status",false);
		}
		return responseJson;
	}
	
	/**
	 * Get Analytics Plus integration details.
	 * @param request
	 * @return
	 */
	public static JSONObject getAnalyticsPlusDetails(HttpServletRequest request) {
		JSONObject responseJson  = new JSONObject();
		try {
			JSONObject analyticsJson=AnalyticPlusIntegrationUtil.getAnalyticsPlusDetails();
			// A null details object is read as "not integrated", and status still stays true
			// because the lookup itself worked.
			if(analyticsJson!=null) {
				responseJson.put("isIntegrated", true);
				responseJson.put("responseData", analyticsJson);
			} else {
				responseJson.put("isIntegrated", false);
			}
			responseJson.put("status",true);
		}catch(Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			responseJson.put("status",false);
		}
		return responseJson;
	}
	
	/**
	 * sync Analytics Plus Dashboards.
	 * @param request
	 * @return
	 */
	public static JSONObject syncAnalyticsPlusReports(HttpServletRequest request) throws Exception {
		JSONObject responseJson  = new JSONObject();
		try {
			// Success returns at once with the new default dashboard id. A false result or an
			// exception falls through to the single failure reply below.
			boolean isSynced = AnalyticPlusIntegrationUtil.syncDashBoardsFromAnalyticsPlus();
			if(isSynced) {
				responseJson.put("responseData", I18NUserUtil.getMsg("java.AnalyticsPlus.Sync_success"));	
				responseJson.put("defaultView",AnalyticPlusIntegrationUtil.getDefaultAnalyticsPlusDashboardId());
				responseJson.put("status",true);
				return responseJson;
			}
		}catch(Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
		responseJson.put("responseData", I18NUserUtil.getMsg("java.AnalyticsPlus.Sync_failure"));
		responseJson.put("status",false);		
		return responseJson;
	}
	
	/**
     * UEBA Integration
     * Enables the Log360 UEBA integration.
     */
	public static JSONObject enableUEBAIntegartion(HttpServletRequest request) throws Exception
	{
	    // The reply starts in its failure form, so every early return and exception path sends an
	    // unconfigured tile with status false.
	    JSONObject json = new JSONObject();
	    json.put("id","LOG360UEBA");
	    json.put("status",false);
	    json.put("isDisable",false);
	    json.put("isCloseDialog",false);
	    json.put("className","ci_integ configure");  	    
	    try 
	    {
		String adsfHostname = request.getParameter("HOST");
		String adsfPort = request.getParameter("PORT");
		// Remoteness is decided by comparing canonical host names. A HOST that resolves to a
		// different canonical name than this machine gives 1 (remote), the same name gives 2
		// (local).
		String localHostCN = InetAddress.getLocalHost().getCanonicalHostName();
		// If HOST cannot be resolved, getByName throws UnknownHostException and the handler below
		// answers with the host-not-found message.
		int isRemotelyHosted = !InetAddress.getByName(adsfHostname).getCanonicalHostName().equalsIgnoreCase(localHostCN)?1:2;
		JSONObject uebaData = ADSIntegrationUtil.getProductDetailsFromADSF("LOG360UEBA");
		boolean isUpdate = true;
		String uebaHost = "";
		String uebaPort = "";
		// 0 means no stored UEBA settings. Otherwise the stored IS_REMOTELY_HOSTED flag maps true
		// to 1 and false to 2, the same coding as isRemotelyHosted.
		int isUebaRemote = 0;
		if(uebaData!=null)
		{
			uebaHost = (String)uebaData.get("HOST");
			uebaPort = ((Integer)uebaData.get("PORT")).toString();
			isUebaRemote = (Boolean)uebaData.get("IS_REMOTELY_HOSTED")?1:2;
		}
		// Nothing is saved when host, port and remoteness all match the stored record. Ports
		// compare as strings, so a stored 8443 against a request "08443" counts as a change.
		if(adsfHostname.equals(uebaHost) && adsfPort.equals(uebaPort) && isUebaRemote!=0 && isUebaRemote==isRemotelyHosted )
		{
		    isUpdate = false;
		}
		if(isUpdate)
		{
			// The liveness probe always uses HTTPS, because this integration is configured only
			// over HTTPS.
			StringBuilder url = new StringBuilder("https://");
			url.append(adsfHostname);
			url.append(":");
			url.append(adsfPort);
			int failType = ADSIntegrationUtil.checkServerIsAlive(url.toString());
			if(failType == 1)	//Establish 
			{
				// On success the preset failure fields are dropped and the helper's JSON becomes
				// the reply.
				json = new JSONObject();
			    json = ADSIntegrationUtil.configureADSFProductDetails(request, "HTTPS","CalvoDex Log360 UEBA");
			    // The report URLs are updated to the new host and port right after the settings
			    // are saved, so report links point to the new server.
			    Log360UEBAIntegrationUtil.updateLog360UEBAUrlforReports(adsfHostname, adsfPort);
			    JSONObject uebaData1 = ADSIntegrationUtil.getProductDetailsFromADSF("LOG360UEBA");
			    json.put("isremote", uebaData1.get("IS_REMOTELY_HOSTED"));
			    return json;
			}
			else
			{
				if(failType == 2)
				{
					json.put("message",I18NUtil.getMsg("java.integrations.UEBA.hostNotFound",new String[]{"CalvoDex Log360 UEBA"}));
				}
				else if(failType == 3)
			    {
						json.put("message",I18NUtil.getMsg("java.integrations.UEBA.sslNotfound",new String[]{"CalvoDex Log360 UEBA"}));
			    }
			    else
			    	json.put("message",I18NUserUtil.getMsg("java.webApi.External_integrations.App_update_failed",new String[]{"CalvoDex Log360 UEBA"}));
			}
		}
		else
		{
			// An unchanged configuration still returns status false, with the no-change message.
			json.put("message",I18NUtil.getMsg("java.integrations.general.No_Data_Change"));
		}
		return json;
	    }
	    catch(UnknownHostException ex)
	    {
			// Resolution failures get their own message, while every other exception below gets
			// the generic update-failed message.
			json.put("message",I18NUtil.getMsg("java.integrations.UEBA.hostNotFound",new String[]{"CalvoDex Log360 UEBA"}));
			LOG.log(Level.SEVERE, ex.getMessage(), ex);
			return json;
	    }
	    catch(Exception e) 
	    {
			json.put("message",I18NUserUtil.getMsg("java.webApi.External_integrations.App_update_failed",new String[]{"CalvoDex Log360 UEBA"}));
			LOG.log(Level.SEVERE, e.getMessage(), e);
			return json;
	    }
	}
	
	/**
     * UEBA Disable Integration
     * Disables the Log360 UEBA integration and clears its reports.
     */
	public static JSONObject disableUEBAIntegration(HttpServletRequest request) 
	{
	    JSONObject json = new JSONObject();
	    try 
	    {
			String appTagName = "LOG360UEBA";
			String loginUser=PasstrixliteUtil.getUserName(request);
			String ipAddress=ClientUtil.getRemoteHost(request);
			// The extra cleanup runs only when the helper's status is true, so a failed disable
			// leaves the integration record and stored reports in place.
			json = ADSIntegrationUtil.disableADSFProductDetails(request,appTagName,"HTTPS");
			if((boolean)json.get("status"))
			{
				ExternalIntegrationUtil.disableExternalIntegrationDetails(loginUser, ipAddress,appTagName );
				// Every UEBA report row is deleted, not just the rows of one report, so the side
				// panel shows no UEBA reports afterwards.
				PersistenceHandler.persistence.delete(new DeleteQueryImpl("PAM_Log360UEBA_Reports"));
			}
	    }
	    catch (Exception e) 
	    {	
	    	LOG.log(Level.SEVERE, e.getMessage(), e);
	    }
	    return json;
	}
	
	/**
     * ELA/UEBA Integration
     * Disables the ADSF product integration named in the request.
     */
	public static JSONObject remoteDisableADSFIntegration(HttpServletRequest request) 
	{	    
	    JSONObject json = new JSONObject();
	    try 
	    {
			// APPNAME picks which product to disable; the UEBA-only cleanup below runs only when
			// it equals "LOG360UEBA".
			String appTagName = request.getParameter("APPNAME");
			String loginUser=PasstrixliteUtil.getUserName(request);
			String ipAddress=ClientUtil.getRemoteHost(request);
			json = ADSIntegrationUtil.disableADSFProductDetails(request,appTagName,"HTTPS");
			// isCloseDialog is set to true after the helper returns, so the dialog closes whether
			// or not the disable succeeded.
			json.put("isCloseDialog",true);
			if((boolean)json.get("status") && appTagName.equals("LOG360UEBA"))
			{
				ExternalIntegrationUtil.disableExternalIntegrationDetails(loginUser, ipAddress,appTagName );
				PersistenceHandler.persistence.delete(new DeleteQueryImpl("PAM_Log360UEBA_Reports"));
			}
	    }
	    catch (Exception e) 
	    {	
	    	LOG.log(Level.SEVERE, e.getMessage(), e);
	    }
	    return json;
	}
	
	/**
	 * get Left View of Advanced Analytics
	 * @param request
	 * @return
	 */
	public static JSONObject getAdvancedAnalyticsLeftView(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		try {
			// Both panels are built by their own methods, each of which catches its own errors,
			// and are nested under ME_ANALYTICS and ME_UEBA.
			JSONObject meAnalyticsJson = getAnalyticsPlusTabLeftViewJson(request);
			json.put("ME_ANALYTICS",meAnalyticsJson);
			JSONObject uebaJson = getUEBALeftViewJson();
			json.put("ME_UEBA",uebaJson);
			// The section counts as integrated when either source has synced data; if both are
			// false the page shows its setup view.
			if((boolean)meAnalyticsJson.get("isDataSynced") || (boolean)uebaJson.get("isDataSynced")) 
				json.put("isIntegrated",true);
			else
				json.put("isIntegrated",false);
			json.put("isUebaInteg", (boolean)uebaJson.get("isDataSynced"));
			json.put("isAplusInteg", (boolean)meAnalyticsJson.get("isDataSynced"));
			// Role flags come from the request's roles, so a user can see a panel's data yet lack
			// the feature role that the page checks.
			if(request.isUserInRole(Roles.FeatureRole.get("ME_Analytics").roleName)) {
				json.put("ME_ANALYTICS_ROLE",true);
			} else {
				json.put("ME_ANALYTICS_ROLE",false);
			}
			if(request.isUserInRole(Roles.FeatureRole.get("ME_Log360UEBA").roleName)) {
				json.put("ME_UEBA_ROLE",true);
			} else {
				json.put("ME_UEBA_ROLE",false);
			}
			return json;
		} catch(Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
		return json;
	}
	
	/**
	 * Get UEBA Report Details json
	 * @return
	 */
	public static JSONObject getUEBALeftViewJson() {
		JSONObject uebaJson  = new JSONObject();
		try {
			// The stored product details serve only as a presence check and are replaced by a
			// fresh object, so none of their keys reach the client.
			uebaJson = ADSIntegrationUtil.getProductDetailsFromADSF("LOG360UEBA");
			if(uebaJson != null) 
			{
				uebaJson = new JSONObject();
				ArrayList<JSONObject> reportDetailsArray = Log360UEBAIntegrationUtil.getLog360UEBAReportDetailsDetails();
				// Synced reports are shown as a one-node tree under a "Reports" parent, the same
				// shape the analytics panel uses.
				if(reportDetailsArray.size()>0) 
				{
					JSONObject reportJSON = new JSONObject();
					reportJSON.put("NAME", I18N.getMsg("pmp.acd.Reports"));
					reportJSON.put("CHILD", reportDetailsArray);
					JSONArray resultArray = new JSONArray();
					resultArray.put(reportJSON);
					uebaJson.put("isDataSynced", true);
					uebaJson.put("responseData", resultArray);
					uebaJson.put("defaultView",Log360UEBAIntegrationUtil.getDefaultLog360UEBAReportId());
					// Unlike the analytics panel, the redirect URL here comes from the ADSF
					// product record rather than from a separate details object.
					uebaJson.put("redirectURL",ADSIntegrationUtil.getProductURLFromADSF("LOG360UEBA"));
				} else {
					uebaJson.put("isDataSynced",false);
					uebaJson.put("defaultView","MEUEBAQuickView"); //No I18N
				}
			}
			else {
				// With no UEBA product configured, the panel falls back to the quick-view page,
				// just as when no reports are synced.
				uebaJson = new JSONObject();
				uebaJson.put("isDataSynced",false);
				uebaJson.put("defaultView","MEUEBAQuickView"); //No I18N
			}
			uebaJson.put("status",true);
			return uebaJson;
		}catch(Exception e) {
			// After an exception, status false is put on whichever object uebaJson held at that
			// moment.
			LOG.log(Level.SEVERE, e.getMessage(), e);
			uebaJson.put("status",false);
		}
		// Reached only after an exception: not synced, status false.
		return uebaJson.put("isDataSynced",false);
	}
	
	/**
	 * This method is used for configuring PAM360 with ACP
	 * @param request as HttpServletRequest
	 * @return the JSONObject status of ACP Integration
	 * @throws Exception 
	 */
	public static JSONObject enableACPIntegration(HttpServletRequest request) throws Exception
	{
		// The reply starts as a failure, and that object is returned on every path unless the
		// helper returns a non-empty result.
		JSONObject json = new JSONObject();
		json.put("status",false);
		json.put("message","Failed to integrate ACP");
		json.put("isCloseDialog",true);
		json.put("id","ACP");
		try
		{
			// The PAM server's own host and port are sent along, taken from its access URL;
			// URI.getPort gives -1 when that URL has no explicit port.
			Long userId = PersistenceHandler.getUserId(request);
			String userName = PasstrixliteUtil.getUserName(request);
			String ipAddress = ClientUtil.getRemoteHost(request);
			JSONObject acpDetails = new JSONObject();
			acpDetails.put("userId",userId);
			acpDetails.put("userName",userName);
			String serverDetail = PersistenceHandler.getAccessURLWithOutOrg();
			URI uri = new URI(serverDetail);  
			acpDetails.put("pamHostName",uri.getHost());
			acpDetails.put("pamPort",uri.getPort());
			acpDetails.put("acpHostname",request.getParameter("HOST"));
			String acpPort = request.getParameter("PORT");
			// A non-numeric PORT throws NumberFormatException and ends in the catch below. A
			// missing PORT leaves acpPort out of acpDetails and puts the update-failed message
			// into json.
			if(acpPort != null) acpDetails.put("acpPort",Integer.parseInt(acpPort));
			else
			{
				json.put("status",false);
				json.put("message",I18NUserUtil.getMsg("pki.dashboardsetting.updatefailed"));
			}
			String acpAuthToken = request.getParameter("ACPAUTHTOKEN");
			// StringUtil.isValid decides whether a token counts as supplied; a token that fails it
			// only changes the preset reply's message.
			if(!StringUtil.isValid(acpAuthToken))
			{
				json.put("status",false);
				json.put("message",I18NUserUtil.getMsg("pki.dashboardsetting.updatefailed"));
			}
			acpDetails.put("acpAuthtoken",acpAuthToken);
			String pamAuthToken = request.getParameter("PAMAUTHTOKEN");
			if(!StringUtil.isValid(pamAuthToken))
			{
				json.put("status",false);
				json.put("message",I18NUserUtil.getMsg("pki.dashboardsetting.updatefailed"));
			}
			acpDetails.put("pamAuthtoken",pamAuthToken);
			acpDetails.put("ipAddress",ipAddress);
			// An empty result from the helper is treated as "no answer" and gives the preset
			// failure reply; any other result goes back to the client as is.
			JSONObject integStatus = ACPIntegrationUtil.updateACPIntegrationDetails(acpDetails);
			if(integStatus.isEmpty()) return json;
			else return integStatus;
		}
		catch(Exception e)
		{
			// Only the message is replaced here; status false and the dialog flags stay from the
			// preset reply.
			json.put("message",I18NUserUtil.getMsg("java.webApi.External_integrations.App_update_failed",new String[]{"ACP"}));
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
		return json;
	}
	
	
	public static JSONObject validateSIEMDetails(HttpServletRequest request) throws Exception 
	{
		JSONObject json = new JSONObject();
		json.put("status",false);
		String appId =request.getParameter("APPID");
		String appName = request.getParameter("APPNAME");
		// isOthers is false unless the parameter is "true" in any letter case; it is passed
		// straight through to the name check.
		boolean isOthers = Boolean.parseBoolean(request.getParameter("isOthers"));
		try 
		{
			boolean isExists = SiemIntegrationUtil.syslogAppNameExists(appName,appId,isOthers);
			// status true means the name is already taken. The message is set whenever the check
			// runs, so the caller should read it only when status is true.
			json.put("status", isExists);
			json.put("message", I18NUserUtil.getMsg("java.SIEM.syslog.Appname_already_exists"));
		}
		catch (Exception e) 
		{
			// A failed check is logged at INFO and returns status false with no message, so the
			// page treats it the same as a free name.
			LOG.log(Level.INFO, "Exception in validateSIEMDetails..", e);
		}
		return json;
	}
	
	public static JSONObject constructJSONForSIEMLayoutView(boolean isAppIntegrated,String appName,String title,String icon,String iconText) throws Exception
	{
		JSONObject menuDetails = new JSONObject();
		// Each field is encoded for the place the page uses it: the app name for HTML attributes
		// and JavaScript, the title for JavaScript, the icon text for HTML; ICON_CLASS goes in
		// unencoded.
		menuDetails.put("CLASS", isAppIntegrated ? "ci_integ enabled" : "ci_integ configure");
		menuDetails.put("IS_INTEGRATED", isAppIntegrated);
		menuDetails.put("APP_NAME", PasstrixliteUtil.encodeHTMLAttribute(appName));
		menuDetails.put("JS_ENCODED_APP_NAME", PasstrixliteUtil.encodeJavaScript(appName));
		menuDetails.put("TITLE", PasstrixliteUtil.encodeJavaScript(title));
		menuDetails.put("ICON_CLASS", icon);
		menuDetails.put("ICON_TEXT", PasstrixliteUtil.encodeHTML(iconText));
		menuDetails.put("DIALOG_BOX_VALUE", isAppIntegrated ? I18NUserUtil.getMsg("jsp.UsrGrpTwoFactorSetting.Disable") : I18NUserUtil.getMsg("java.SIEM_Integrations.Enable"));
		// Both URLs end with "APPNAME=", so the page must append the app name; integrated apps
		// open the disable confirmation and the others the setup dialog.
		menuDetails.put("DIALOG_BOX_URL", (isAppIntegrated ? "/DisableConfirmDialog.ec?APPNAME=":"/SIEMIntegrationDialog.ec?APPNAME="));
		// The more-options menu and its panel are shown only for integrated apps; otherwise the
		// "disable" and "hide" classes grey out and hide them.
		menuDetails.put("ADV_CLASS", (isAppIntegrated ? "icon-more-vertical":"icon-more-vertical disable"));
		menuDetails.put("ADV_VIEW_IS_ENABLE", (isAppIntegrated ? "option_box":"option_box hide"));
		return menuDetails;
	}
	
}
