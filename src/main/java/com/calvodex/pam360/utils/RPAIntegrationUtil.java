/*
 * Manages how external automation apps connect to the system. Each app has an on/off flag and a
 * generated token in Ptrx_IntegrationAppDetails, and each user's bot registration is a row in
 * PAM_RPAIntegration. Every static method reads request parameters or arguments, queries or
 * changes rows through PersistenceHandler, writes an audit entry and returns a JSONObject or flag.
 * A registration runs through an approval cycle: automationAnywhereAddUser creates or edits a row
 * and may stage host or token changes in TEMP_ columns, manageRequest approves or rejects it, and
 * validateRPAAppTokenInfo and validateRPAHostInfo check incoming calls against approved rows. No
 * state is kept between calls except the shared logger.
 */
package com.calvodex.pam360.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIException;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RPAIntegrationUtil {

	/**
	 * Every method shares this logger. Nearly all failures are logged here at INFO and then
	 * reported to the caller as a false status or an empty result, not rethrown.
	 */
	private static Logger logger = Logger.getLogger(RPAIntegrationUtil.class.getName());

	/**
	 * Method used to create application name and token in DB when enable add app
	 *
	 *
	 * @param request
	 * @return message, appName and status of the operation
	 */
	public static JSONObject enableRPAIntegration(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		String message = null;
		try {
			// The failure text is loaded first so that, if any later step throws, the catch block
			// still returns a meaningful message. If this lookup itself fails, message stays null.
			message = I18N.getMsg("java.admin.Automation_Anywhere_Enable_Failed");
			Long loggedinUserId = PersistenceHandler.getUserId(request);
			String loginUser = PMPUtils.getUserName(loggedinUserId);
			String ipAddress = ClientUtil.getRemoteHost(request);
			// The app is looked up by its fixed APPNAME string, so one registration row per app is
			// expected, and only the first matching row is ever read or changed.
			Criteria crit = new Criteria(Column.getColumn("Ptrx_IntegrationAppDetails", "APPNAME"), "Automation Anywhere", 0);
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
			// containsTable is false when the query found no row. That is how a first-time enable
			// is told apart from re-enabling an app that is already registered.
			if (!dataObj.containsTable("Ptrx_IntegrationAppDetails")) { //checking whether the app is already registered
				Row row = new Row("Ptrx_IntegrationAppDetails");
				row.set("APPNAME", "Automation Anywhere");
				// A new API key is generated and stored only in encrypted form with a salt, and
				// only on first enable. Later enables keep the existing token and just set the
				// flag.
				row.set("APPTOKEN", PMPAPIUtil.getEncryptedAuthToke(PMPAPIUtil.generateAPIKey()));	
				row.set("SALT", PMPAPIUtil.getDBSaltValue());
				row.set("ISINTEGRATIONENABLED", true);
				dataObj.addRow(row);
				PersistenceHandler.persistence.add(dataObj);

			}
			else {
				Row row = dataObj.getFirstRow("Ptrx_IntegrationAppDetails");
				row.set("ISINTEGRATIONENABLED", true);
				dataObj.updateRow(row);
				PersistenceHandler.persistence.update(dataObj);
			}
			// The audit entry is written for both the insert and the update path, and only after
			// persistence succeeded, so a failed write produces no audit record.
			PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUserUtil.getMsg("java.AddAccountAction.NA"),
							loginUser, ipAddress, PAMAuditConstants.rpaEnabled, I18NUtil.getMsg("java.PAMAuditConstants.Automation_Anywhere_Integration_Enabled"));
			message = I18N.getMsg("java.admin.Automation_Anywhere_Enabled");
			json.put("message", message);
			json.put("appName", "Automation Anywhere");
			json.put("status", true);
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "Failed to enable automation anywhere" + e.getMessage(), e);
			json.put("message", message);
			json.put("status", false);
		}
		return json;
	}

	/**
	 * Method used to disable the existing Automation Anywhere integration
	 *
	 *
	 * @param request
	 * @return message, appName and status of the operation
	 */
	public static JSONObject disableRPAIntegration(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		String message = null;
		try {
			message = I18N.getMsg("java.admin.Automation_Anywhere_Disable_Failed");
			Long loggedinUserId = PersistenceHandler.getUserId(request);
			String loginUser = PMPUtils.getUserName(loggedinUserId);
			String ipAddress = ClientUtil.getRemoteHost(request);
			// Disabling an app that was never registered changes nothing and writes no audit
			// entry, yet still reaches the success message below.
			Criteria crit = new Criteria(Column.getColumn("Ptrx_IntegrationAppDetails", "APPNAME"), "Automation Anywhere", 0);
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
			if (dataObj.containsTable("Ptrx_IntegrationAppDetails")) { //checking whether the app is registered
				Row row = dataObj.getFirstRow("Ptrx_IntegrationAppDetails");
				row.set("ISINTEGRATIONENABLED", false);
				dataObj.updateRow(row);
				PersistenceHandler.persistence.update(dataObj);
				PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUserUtil.getMsg("java.AddAccountAction.NA"),
								loginUser, ipAddress, PAMAuditConstants.rpaDisabled, I18NUtil.getMsg("java.PAMAuditConstants.Automation_Anywhere_Integration_Disabled"));
			}
			message = I18N.getMsg("java.admin.Automation_Anywhere_Disabled");
			json.put("message", message);
			json.put("appName", "Automation Anywhere");
			json.put("status", true);
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "Failed to disable automation anywhere" + e.getMessage(), e);
			json.put("message", message);
			json.put("status", false);
		}
		return json;
	}


	/** Checking whether the Automation Anywhere integration is enabled or not
	 * 
	 * @return true if the integration is enabled
	 */
	public static boolean isAutomationAnywhereEnabled() {
		boolean status = false;
		try {
			// Returns false when no row exists for the app or when reading it fails. The cast
			// unboxes the stored flag, so a null ISINTEGRATIONENABLED throws, is caught, and also
			// gives false.
			Criteria crit = new Criteria(Column.getColumn("Ptrx_IntegrationAppDetails", "APPNAME"), "Automation Anywhere", 0);
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
			if (dataObj.containsTable("Ptrx_IntegrationAppDetails")) { //checking whether the app is registered
				Row row = dataObj.getFirstRow("Ptrx_IntegrationAppDetails");
				status = (boolean)row.get("ISINTEGRATIONENABLED");
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
		}
		return status;
	}
	
	
	/** Method used to get RPA user details
	 * 
	 * @param rpaUserId
	 * @return appId, userId, rpaUserName, hostName, validity and approvalStatus of the RPA user
	 */
	public static JSONObject getAutomationAnywhereUserDetails(String rpaUserId) {
		JSONObject userDetailJson = new JSONObject();
		try {
			// Rows are keyed by RPAUSERID and only the first match is reported. When nothing
			// matches or any error occurs, the caller gets an empty JSONObject, not null.
			Criteria crit = new Criteria(Column.getColumn("PAM_RPAIntegration", "RPAUSERID"), rpaUserId, 0);
			DataObject dataObj = PersistenceHandler.getObjects("PAM_RPAIntegration", crit);
			if (!dataObj.isEmpty()) {
				Row getUserDetail = dataObj.getFirstRow("PAM_RPAIntegration");
				// org.json drops a key whose value is null, so unset columns simply do not appear
				// in the result.
				userDetailJson.put("appId", getUserDetail.get("APP_ID"));
				userDetailJson.put("userId", getUserDetail.get("USER_ID")); 
				userDetailJson.put("rpaUserName", getUserDetail.get("RPAUSERNAME")); 
				userDetailJson.put("hostName", getUserDetail.get("HOSTNAME"));
				userDetailJson.put("validity", getUserDetail.get("VALIDITY"));
				userDetailJson.put("approvalStatus", getUserDetail.get("APPROVALSTATUS"));
			} 
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "Error in fetching Automation Anywhere user details "+ e.getMessage(), e);
		}
		return userDetailJson;
	}


	/** Method used to get list of RPA userNames
	 * 
	 * @param userId
	 * @return RPA user names of the given RPA user ids
	 */
	public static String[] getUserDetailsToDelete(String[] userId) {
		// The output array has one slot per input id, filled in input order through
		// getAutomationAnywhereUserDetails.
		String[] rpaUserNames = new String[userId.length];
		int index = 0;
		try {
			for (String id : userId) {
				JSONObject AAUserDetail = getAutomationAnywhereUserDetails(id);
				// getString throws when the key is missing, for example when an id matches no row.
				// The catch is outside the loop, so filling stops there: with ids {a, b, c} where
				// b is unknown, the result is {nameOfA, null, null}.
				rpaUserNames[index++] = AAUserDetail.getString("rpaUserName");
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "Error in fetching user details"+e.getMessage(), e);
		}
		return rpaUserNames;
	}
	
	/**
	 * Method used to create or update user details of Automation Anywhere application
	 * 
	 * @param request
	 * @return message and status of the operation
	 */
	public static JSONObject automationAnywhereAddUser(HttpServletRequest request) throws JSONException, Exception {
		JSONObject json = new JSONObject();
		String message = null;
		try {
			message = I18N.getMsg("java.admin.Automation_Anywhere_Add_User_Failed");
			// All inputs come from request parameters. A missing or non-numeric USERID or APPID
			// makes parseLong throw, which is caught below and reported with the failure message.
			String rpaUserId = request.getParameter("RPAUSERID");
			Long userId = Long.parseLong(request.getParameter("USERID"));
			String rpaUserName = request.getParameter("RPAUSERNAME");
			String hostName = request.getParameter("HOSTNAME");
			String appToken = request.getParameter("APPTOKEN");
			String encryptedAuthToken = null;
			// The raw app token is never stored; only its SHA-512 form from
			// getAPIEncryptedAuthToken is kept, the same transform validateRPAAppTokenInfo applies
			// before its lookup. A missing or invalid token leaves encryptedAuthToken null.
			if(MSPUtil.isValid(appToken)) {
				encryptedAuthToken = PMPAPIUtil.getAPIEncryptedAuthToken(appToken, "SHA-512");
			}
			String apiExpiryVal = request.getParameter("EXPIRYOPTION");
			Long appId = Long.parseLong(request.getParameter("APPID")); 
			String appName = request.getParameter("APPNAME");
			Long loggedinUserId = PasstrixliteUtil.getUserId();
			String loginUser = PMPUtils.getUserName(loggedinUserId);
			String ipAddress = ClientUtil.getRemoteHost(request);
			// The value -1 marks a registration that never expires. Otherwise VALIDITY holds the
			// epoch milliseconds of midnight, in the JVM default time zone, of the yyyy-MM-dd date
			// sent in the VALIDITY parameter.
			Long expiryTime = -1L;
			String userName = PMPUtils.getUserName(userId);
			boolean approvalStatus = false;
			if (!"NeverExpires".equals(apiExpiryVal)) {
				String date = request.getParameter("VALIDITY");
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				// A missing or malformed VALIDITY parameter throws here, so the whole call fails
				// and no row is written.
				Date stDate = dateFormat.parse(date);
				expiryTime = stDate.getTime();
			}
			// An empty RPAUSERID field becomes null before the lookup below. The result of that
			// lookup decides between inserting a new registration and updating an existing one.
			if("".equals(rpaUserId)) {
				rpaUserId = null;
			}	

			// A registration a user creates for themselves is approved at once. One created for
			// another user starts unapproved and waits for manageRequest.
			if (userId.equals(loggedinUserId)) {
				approvalStatus = true;
			}
			Criteria crit = new Criteria(Column.getColumn("PAM_RPAIntegration", "RPAUSERID"), rpaUserId, 0);
			DataObject dataObj = PersistenceHandler.getObjects("PAM_RPAIntegration", crit);
			if (dataObj.isEmpty()) {
				Row row = new Row("PAM_RPAIntegration");
				row.set("USER_ID", userId);
				row.set("APP_ID", appId);
				row.set("HOSTNAME", hostName);
				row.set("RPAUSERNAME", rpaUserName);
				row.set("USER_APPTOKEN", encryptedAuthToken);
				row.set("VALIDITY", expiryTime);
				row.set("APPROVALSTATUS", approvalStatus);
				// CREATEDBY records who submitted the row, and manageRequest refuses approval by
				// that same user, so a submitter cannot decide their own request. APPROVER_ID is
				// also preset to the submitter here.
				row.set("CREATEDBY", loggedinUserId);
				row.set("APPROVER_ID", loggedinUserId);
				dataObj.addRow(row);
				PersistenceHandler.persistence.add(dataObj);
				PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), userName, loginUser,
								ipAddress, PAMAuditConstants.rpaUserAdded, I18N.getMsg("java.PAMAuditConstants.Robotic_Process_Integration_User_Added_Reason", appName));
				message = I18N.getMsg("java.admin.Automation_Anywhere_Add_User_Success");
				if(userId.equals(loggedinUserId)) {
					// The self-approval note is appended only on insert; edits never add it.
					message += I18N.getMsg("java.admin.RPA_Auto_Approval_For_Self");
				}

			} else {
				Row row = dataObj.getFirstRow("PAM_RPAIntegration");
				// On update, the owner and the current approval flag come from the stored row, not
				// the request. A USERID in the request therefore cannot move an existing
				// registration to another user.
				userId = (Long) row.get("USER_ID");
				userName = PMPUtils.getUserName(userId);
				approvalStatus = (boolean)row.get("APPROVALSTATUS");
				String existingHostName = (String) row.get("HOSTNAME");
				// A row counts as a new request when it was never approved and holds no staged
				// TEMP_ values. Such a row may be edited directly because no approved values are
				// being replaced.
				boolean isNewRequest = !approvalStatus && !MSPUtil.isValid(row.get("TEMP_HOSTNAME")) && !MSPUtil.isValid(row.get("TEMP_USERAPPTOKEN"));
				// changes made for another user to an approved record are kept pending until approved
				if(MSPUtil.isValid(appToken)) {
					// For another user's row that is approved or already pending, a new token is
					// only staged in TEMP_USERAPPTOKEN. The row drops back to unapproved until
					// manageRequest copies the token over.
					if (!userId.equals(loggedinUserId) && !isNewRequest) {
						approvalStatus = false;
						row.set("TEMP_USERAPPTOKEN", encryptedAuthToken);
					}
				}
				// Example: an approved row owned by user 5 is edited by user 7 with a new host. 5
				// differs from 7 and isNewRequest is false, so the host goes to TEMP_HOSTNAME,
				// HOSTNAME keeps the old value and APPROVALSTATUS becomes false.
				if (!existingHostName.equals(hostName) && !userId.equals(loggedinUserId) && !isNewRequest) {
					approvalStatus = false;
					row.set("TEMP_HOSTNAME", hostName);
				}
				// When owners edit their own row, or anyone edits a new request, host and token go
				// straight into the live columns. An owner's own edit also keeps the stored
				// approval flag unchanged.
				if ((userId.equals(loggedinUserId) || isNewRequest) && !existingHostName.equals(hostName)) {
					row.set("HOSTNAME", hostName);
				}
				if ((userId.equals(loggedinUserId) || isNewRequest) && MSPUtil.isValid(appToken)) {
					row.set("USER_APPTOKEN", encryptedAuthToken);
				}
				// Name and validity are always written directly, with no staging, whoever makes
				// the edit.
				row.set("RPAUSERNAME",rpaUserName);
				row.set("VALIDITY", expiryTime);
				row.set("APPROVALSTATUS", approvalStatus);
				// The editor becomes CREATEDBY, so manageRequest will refuse approval from whoever
				// made the latest edit.
				row.set("CREATEDBY", loggedinUserId);
				dataObj.updateRow(row);
				PersistenceHandler.persistence.update(dataObj);
				PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), userName, loginUser,
								ipAddress, PAMAuditConstants.rpaUserUpdated, I18N.getMsg("java.PAMAuditConstants.Robotic_Process_Integration_User_Updated_Reason", appName));
				message = I18N.getMsg("java.admin.Automation_Anywhere_Edit_User_Success");
			}			
			json.put("message",  message);
			json.put("status", true);
		}
		catch(Exception e) {
			logger.log(java.util.logging.Level.INFO, "Failed to add RPA user" + e.getMessage(),e);
			json.put("message",  message);
			json.put("status", false);
		}
		return json;

	}

	/**
	 * Method used to delete RPA user detail
	 * @param request
	 * @return status of user(s) delete operation
	 */
	public static JSONObject automationAnywhereDeleteUser(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		String message = null;
		try {
			String appName = request.getParameter("APPNAME"); 
			message = I18N.getMsg("java.admin.Automation_Anywhere_Delete_User_Failed");
			Long loggedinUserId = PasstrixliteUtil.getUserId();
			String loginUser = PMPUtils.getUserName(loggedinUserId);
			String ipAddress = ClientUtil.getRemoteHost(request);
			String rpaserIds[] = request.getParameterValues("RPAUSERID");
			// All submitted ids are passed as one array, so every matching registration is removed
			// in a single delete call. One audit entry covers the whole batch, whatever the count.
			Criteria cr = new Criteria(Column.getColumn("PAM_RPAIntegration", "RPAUSERID"), rpaserIds, 8);
			PersistenceHandler.persistence.delete(cr);
			PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), loginUser,
							ipAddress, PAMAuditConstants.rpaUserDeleted, I18N.getMsg("java.PAMAuditConstants.Robotic_Process_Integration_User_Deleted_Reason", appName));
			message = I18N.getMsg("java.admin.Automation_Anywhere_Delete_User_Success");
			json.put("message", message);
			json.put("status", true);
			logger.log(java.util.logging.Level.FINEST , "User(s) deleted successfully");
		}
		catch(Exception e) {
			logger.log(java.util.logging.Level.INFO, "Failed to delete user(s)" + e.getMessage(), e);
			json.put("message", message);
			json.put("status", false);
		}
		return json;

	}  

	/**
	 * Method used to approve or reject RPA user requests
	 * @param loggedinUserId
	 * @param userId
	 * @param rpaUserId
	 * @param manageType
	 * @param appName
	 * @param ipAddress
	 * @return approvalStatus according to the managetype(approve/reject)
	 * @throws Exception
	 */
	public static boolean manageRequest(Long loggedinUserId, Long userId, Long rpaUserId, String manageType, String appName, String ipAddress) throws Exception { 
		boolean approvalStatus=false;
		try{
			String loginUser = PMPUtils.getUserName(loggedinUserId);
			// The method returns true only when the row was found and then approved or rejected. A
			// missing row, a blocked approver or any caught error gives false.
			Criteria crit = new Criteria(Column.getColumn("PAM_RPAIntegration", "RPAUSERID"), rpaUserId, 0);
			DataObject dataObj = PersistenceHandler.getObjects("PAM_RPAIntegration", crit);
			if(dataObj.isEmpty()){
				return approvalStatus;
			}
			Row row=dataObj.getFirstRow("PAM_RPAIntegration");
			Long storedUserId = (Long)row.get("USER_ID");
			Long createdBy = (Long)row.get("CREATEDBY");

			// The user who last created or edited the row may not decide on it. This check runs
			// before the role check, so it applies even to an admin owner who edited their own
			// row.
			if (loggedinUserId.equals(createdBy)) {
				logger.log(java.util.logging.Level.WARNING, "RPA self-approval blocked: user {0} attempted to approve their own pending request (rpaUserId={1})", new Object[]{loggedinUserId, rpaUserId});
				return false;
			}

			// A request for a user with an admin-type role may be decided only by that user. A
			// request for any other user may be decided by anyone who passed the check above.
			boolean isUserWithAdminTypeRole = PMPUserUtil.isUserWithAdminTypeRole(storedUserId);
			if(!isUserWithAdminTypeRole || loggedinUserId.equals(storedUserId)){

				if("APPROVE".equals(manageType)) {

					// Approving copies any staged host and token into the live columns and clears
					// the TEMP_ columns. After that, automationAnywhereAddUser no longer treats
					// the row as new or pending.
					if (MSPUtil.isValid(row.get("TEMP_HOSTNAME"))) {
						row.set("HOSTNAME", row.get("TEMP_HOSTNAME"));
					}
					if (MSPUtil.isValid(row.get("TEMP_USERAPPTOKEN"))) {
						row.set("USER_APPTOKEN", row.get("TEMP_USERAPPTOKEN"));
					}
					row.set("APPROVALSTATUS", true);
					row.set("APPROVER_ID", loggedinUserId);
					row.set("TEMP_HOSTNAME", null);
					row.set("TEMP_USERAPPTOKEN", null);
					dataObj.updateRow(row);
					// The owner is notified by mail only when someone else approved the request.
					if(!storedUserId.equals(loggedinUserId)){
						String[] toAddress = {PersistenceHandler.getEmail(storedUserId)};
						String message = I18NUserUtil.getMsg("java.admin.Notify_User_In_Mail_For_RPA", PMPUtils.getUserName(storedUserId), appName, PMPUtils.getUserName(loggedinUserId));
						String subject = I18NUserUtil.getMsg("java.admin.RPA_User_Creation.Alert_Subject");
						ClientUtil.sendMail(toAddress, subject, message, null, "text/html;charset=UTF-8");
					}					
					PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), loginUser,
									ipAddress, PAMAuditConstants.rpaRequestApproved, I18N.getMsg("java.PAMAuditConstants.Robotic_Process_Integration_User_Request_Approved_Reason", appName));
				} else {
					// a new request is removed; a pending edit is discarded and the approved values are kept
					if (!MSPUtil.isValid(row.get("TEMP_HOSTNAME")) && !MSPUtil.isValid(row.get("TEMP_USERAPPTOKEN"))) {
						dataObj.deleteRow(row);
					} else {
						// A rejected edit returns the row to approved with its earlier live host
						// and token. Those columns were not overwritten while another user's
						// change was staged.
						row.set("APPROVALSTATUS", true);
						row.set("APPROVER_ID", loggedinUserId);
						row.set("TEMP_HOSTNAME", null);
						row.set("TEMP_USERAPPTOKEN", null);
						dataObj.updateRow(row);
					}
					PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), loginUser,
									ipAddress, PAMAuditConstants.rpaRequestRejected, I18N.getMsg("java.PAMAuditConstants.Robotic_Process_Integration_User_Request_Rejected_Reason", appName));
				}
				// This one update call writes whatever change the branch made to dataObj: either
				// the edited row or the deleted row.
				PersistenceHandler.persistence.update(dataObj);
				approvalStatus= true;
			}else{
				logger.log(java.util.logging.Level.WARNING, "RPA approval blocked: request for admin user {0} must be approved by that user only, not {1}", new Object[]{storedUserId, loggedinUserId});
				
				return false;
			}
		}catch(Exception e) {
			logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
		}
		return approvalStatus;
	}

	/**
	 * Method used to validate app token
	 * @param rpaAppId
	 * @param appToken
	 * @return USER_ID, HOSTNAME and VALIDITY of the user owning the token
	 * @throws Exception
	 */
	public static JSONObject validateRPAAppTokenInfo(Long rpaAppId, String appToken) throws Exception {
		JSONObject json = new JSONObject();
		try {
			// The literal string "null" is rejected along with a missing or empty token.
			if (appToken == null || ("".equals(appToken) || ("null".equalsIgnoreCase(appToken)))) {
				logger.log(java.util.logging.Level.INFO, "App Token is null or empty. Unable to authenticate.");
				throw new PMPAPIException("App Token in the request is invalid. Unable to authenticate.");
			}
			// The incoming token is hashed with the same SHA-512 helper automationAnywhereAddUser
			// uses, so it can be compared with the stored USER_APPTOKEN. Staged tokens in
			// TEMP_USERAPPTOKEN are not searched, and only rows for this app id with
			// APPROVALSTATUS true can match.
			appToken = PMPAPIUtil.getAPIEncryptedAuthToken(appToken, "SHA-512");
			Criteria criteria = new Criteria(new Column("PAM_RPAIntegration", "USER_APPTOKEN"), appToken,0);
			criteria = criteria.and(new Criteria(new Column("PAM_RPAIntegration", "APP_ID"), rpaAppId, 0));
			criteria = criteria.and(new Criteria(new Column("PAM_RPAIntegration", "APPROVALSTATUS"), true, 0));
			DataObject dataObj = PersistenceHandler.getObjects("PAM_RPAIntegration", criteria);
			if(dataObj==null || dataObj.isEmpty()){
				logger.log(java.util.logging.Level.INFO, "App Token not present for user - auth fail - return false");
				throw new PMPAPIException("App token received is not associated to any user. Authentication failed.");
			}

			if(!dataObj.isEmpty()){
				Row row = dataObj.getFirstRow("PAM_RPAIntegration");
				// The caller gets the owner, the approved host and VALIDITY, which is -1 or epoch
				// milliseconds. Neither host nor expiry is checked here.
				json.put("USER_ID", row.get("USER_ID"));
				json.put("HOSTNAME", row.get("HOSTNAME"));
				json.put("VALIDITY", row.get("VALIDITY"));
			}
			return json;
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
			// Every error is logged and rethrown, including the PMPAPIException for a bad token.
			// Unlike most methods here, this one reports failure by throwing.
			throw e;
		}
	}

	/**
	 * Method used to validate the host
	 * @param remoteHost
	 * @param dnsName
	 * @return succes status(ipFlag)
	 */
	public static boolean validateRPAHostInfo(String remoteHost, String dnsName) {
		boolean ipFlag = false;
		try {
			// An exact string match passes without any name resolution.
			if (dnsName != null && remoteHost != null && dnsName.equals(remoteHost)) {
				ipFlag = true;
			} else {
				InetAddress dnsIp = null;
				InetAddress remoteIp = null;
				// If remoteHost cannot be resolved, the outer catch leaves the result false. A
				// failure to resolve dnsName is caught separately and also leaves false.
				remoteIp 		= InetAddress.getByName(remoteHost);
				try {
					// Resolved addresses match when they are equal or when both are loopback
					// addresses. Two different local names for the same machine are therefore
					// accepted.
					dnsIp 	= InetAddress.getByName(dnsName);
					//local
					if ((dnsName != null && remoteHost != null && dnsName.equals(remoteHost))
									|| (remoteIp != null && dnsIp != null && remoteIp.equals(dnsIp))
									|| (remoteIp != null && dnsIp != null && remoteIp.isLoopbackAddress() && dnsIp.isLoopbackAddress())) {
						ipFlag = true;
					}
				} catch(Exception ex) {
					logger.log(java.util.logging.Level.INFO, ex.getMessage());
				}
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
		}
		return ipFlag;
	}

	public static JSONObject isRPAUserNameExists(HttpServletRequest request) {

		JSONObject json = new JSONObject();

		try {
			String rpaUserName = request.getParameter("RPAUSERNAME");
			String appId = request.getParameter("APPID");
			// status is preset to false so that a failed query still yields a well-formed answer.
			// true means the name is already used under that app id, by any user.
			json.put("status", false);
			Criteria criteria = new Criteria(new Column("PAM_RPAIntegration", "RPAUSERNAME"), rpaUserName, 0);
			criteria = criteria.and(new Criteria(new Column("PAM_RPAIntegration", "APP_ID"), appId, 0));
			DataObject dataObj = PersistenceHandler.getObjects("PAM_RPAIntegration", criteria);
			if(!dataObj.isEmpty()) {
				json.put("status", true);
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
			json.put("status", false);
		}
		return json;
	}
	
	public static JSONObject isRPAHostNameExists(HttpServletRequest request) {

		JSONObject json = new JSONObject();

		try {
			String hostName = request.getParameter("HOSTNAME");
			// The host check is limited to one user and one app, so the same host may be
			// registered for different users. A missing or non-numeric USERID is caught and
			// reported as false.
			Long userId   = Long.parseLong(request.getParameter("USERID"));
			String appId = request.getParameter("APPID");
			json.put("status", false);
			Criteria criteria = new Criteria(new Column("PAM_RPAIntegration", "HOSTNAME"), hostName, 0);
			criteria = criteria.and(new Criteria(new Column("PAM_RPAIntegration", "USER_ID"), userId, 0));
			criteria = criteria.and(new Criteria(new Column("PAM_RPAIntegration", "APP_ID"), appId, 0));
			DataObject dataObj = PersistenceHandler.getObjects("PAM_RPAIntegration", criteria);
			if(!dataObj.isEmpty()) {
				json.put("status", true);
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
			json.put("status", false);
		}
		return json;
	}
	
	public static String getRPAAppNameWithId(String rpaAppId) throws Exception {
		String rpaAppName = "Automation Anywhere";
		
		// Any id other than the two listed cases, including "16", yields the default name set
		// above. A null rpaAppId makes the string switch throw NullPointerException, which reaches
		// the caller.
		switch (rpaAppId) {
		case "16":
			rpaAppName = "Automation Anywhere";
			break;
		case "17":
			rpaAppName = "Cortex XSOAR";
		}
		return rpaAppName;
	}
	
	/**
	 * Method used to create application name and token in DB when enable add app
	 *
	 *
	 * @param request
	 * @return message, appName and status of the operation
	 */
	public static JSONObject enableCortexIntegration(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		String message = null;
		try {
			// Works like enableRPAIntegration, but for the second app name. Both methods write the
			// same rpaEnabled audit type and differ only in APPNAME, audit reason and messages.
			message = I18N.getMsg("java.admin.Cortex_Integration_Enable_Failed");
			Long loggedinUserId = PersistenceHandler.getUserId(request);
			String loginUser = PMPUtils.getUserName(loggedinUserId);
			String ipAddress = ClientUtil.getRemoteHost(request);
			Criteria crit = new Criteria(Column.getColumn("Ptrx_IntegrationAppDetails", "APPNAME"), "Cortex XSOAR", 0);
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
			if (!dataObj.containsTable("Ptrx_IntegrationAppDetails")) { //checking whether the app is already registered
				Row row = new Row("Ptrx_IntegrationAppDetails");
				row.set("APPNAME", "Cortex XSOAR");
				row.set("APPTOKEN", PMPAPIUtil.getEncryptedAuthToke(PMPAPIUtil.generateAPIKey()));	
				row.set("SALT", PMPAPIUtil.getDBSaltValue());
				row.set("ISINTEGRATIONENABLED", true);
				dataObj.addRow(row);
				PersistenceHandler.persistence.add(dataObj);

			}
			else {
				Row row = dataObj.getFirstRow("Ptrx_IntegrationAppDetails");
				row.set("ISINTEGRATIONENABLED", true);
				dataObj.updateRow(row);
				PersistenceHandler.persistence.update(dataObj);
			}
			PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUserUtil.getMsg("java.AddAccountAction.NA"),
							loginUser, ipAddress, PAMAuditConstants.rpaEnabled, I18NUtil.getMsg("java.PAMAuditConstants.Cortex_Integration_Enabled"));
			message = I18N.getMsg("java.admin.Cortex_Integration_Enabled");
			json.put("message", message);
			json.put("appName", "Cortex XSOAR");
			json.put("status", true);
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "Failed to enable Cortex XSOAR Integration" + e.getMessage(), e);
			json.put("message", message);
			json.put("status", false);
		}
		return json;
	}
	
	/**
	 * Method used to disable existing Cortex XSOAR integration
	 *
	 *
	 * @param request
	 * @return message, appName and status of the operation
	 */
	public static JSONObject disableCortexIntegration(HttpServletRequest request) {
		JSONObject json = new JSONObject();
		String message = null;
		try {
			message = I18N.getMsg("java.admin.Cortex_Integration_Disable_Failed");
			Long loggedinUserId = PersistenceHandler.getUserId(request);
			String loginUser = PMPUtils.getUserName(loggedinUserId);
			String ipAddress = ClientUtil.getRemoteHost(request);
			// As in disableRPAIntegration, an unregistered app is left unchanged and unaudited,
			// but the call still reports success.
			Criteria crit = new Criteria(Column.getColumn("Ptrx_IntegrationAppDetails", "APPNAME"), "Cortex XSOAR", 0);
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
			if (dataObj.containsTable("Ptrx_IntegrationAppDetails")) { //checking whether the app is registered
				Row row = dataObj.getFirstRow("Ptrx_IntegrationAppDetails");
				row.set("ISINTEGRATIONENABLED", false);
				dataObj.updateRow(row);
				PersistenceHandler.persistence.update(dataObj);
				PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUserUtil.getMsg("java.AddAccountAction.NA"),
								loginUser, ipAddress, PAMAuditConstants.rpaDisabled, I18NUtil.getMsg("java.PAMAuditConstants.Cortex_Integration_Disabled"));
			}
			message = I18N.getMsg("java.admin.Cortex_Integration_Disabled");
			json.put("message", message);
			json.put("appName", "Cortex XSOAR");
			json.put("status", true);
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, "Failed to disable Cortex XSOAR Integration" + e.getMessage(), e);
			json.put("message", message);
			json.put("status", false);
		}
		return json;
	}

	/** Checking whether the Cortex XSOAR integration is enabled or not
	 * 
	 * @return true if the integration is enabled
	 */
	public static boolean isCortexXSOAREnabled() {
		boolean status = false;
		try {
			// Mirrors isAutomationAnywhereEnabled for the second app's row. It returns false when
			// the row is missing, the flag is null or the read fails.
			Criteria crit = new Criteria(Column.getColumn("Ptrx_IntegrationAppDetails", "APPNAME"), "Cortex XSOAR", 0);
			DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
			if (dataObj.containsTable("Ptrx_IntegrationAppDetails")) { //checking whether the app is registered
				Row row = dataObj.getFirstRow("Ptrx_IntegrationAppDetails");
				status = (boolean)row.get("ISINTEGRATIONENABLED");
			}
		} catch (Exception e) {
			logger.log(java.util.logging.Level.INFO, e.getMessage(), e);
		}
		return status;
	}
	
}
