/*
 * Wraps self-service privilege elevation store calls in request-level helpers that check string
 * parameters, parse them to long IDs, call SSPrivilegeElevationUtil or SSPELinuxDBUtil, and reply
 * with a JSONObject holding a localized message and a status flag. Each method starts from a
 * failure message and replaces it only after the store call reports success, so a caught exception
 * falls back to the failure text. Several methods write a resource audit entry after their try
 * block, so the audit runs whether the store call succeeded or threw. The Linux variants reconcile
 * command group mappings by comparing the requested IDs with those already stored.
 */
package com.calvodex.pam360.privilegeelevation;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.calvodex.pam360.PAMAuditConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

/**
 * Holds no state besides the logger, and every method is static and builds its own JSONObject per
 * call.
 */
public class SSPERequestUtil {

	private static final Logger LOGGER = Logger.getLogger(SSPrivilegeElevationUtil.class.getName());

	/**
	 * The accountType value selects LOCAL or DOMAIN validation. The account ID is looked up by
	 * name, and allowed file IDs are mapped only after the account update succeeds. Any other
	 * accountType leaves isValidDetails false, so nothing is written and the fail message is
	 * returned.
	 */
	public static JSONObject addSSPEDetails(String resourceID, String accountName, String domainResourceID, String accountType, String[] allowedFiles, String ipAddress, Long loggedinUserId) throws Exception {
		String loginUser = PMPUtils.getUserName(loggedinUserId);

		JSONObject json = new JSONObject();
		String message = I18N.getMsg("java.sspeaddition.fail");
		// Keeps the generic fail text unless the valid-details branch reformats it, so validation
		// failures are audited with that text rather than with the specific validation message.
		String auditMessage = message;
		boolean isSuccess = false;
		boolean isValidDetails = false;
		boolean isLocal = false;
		// Stays -1 when validation fails or parsing throws, and that -1 is still passed to
		// getResourceName for the audit.
		Long resourceIDLongValue = -1L;
		try {
			if (accountType == null) {
				message = I18N.getMsg("java.sspeaddition.accounttype");
				isSuccess = false;
			} else if ("LOCAL".equals(accountType)) {
				if (accountName == null) {
					message = I18N.getMsg("java.PMPAPIUtils.Account_name");
					isSuccess = false;
				} else {
					isValidDetails = true;
				}
				// Set even when accountName is null, but it is only read inside the isValidDetails
				// branch, so it has no effect when validation fails.
				isLocal = true;
			} else if ("DOMAIN".equals(accountType)) {
				if (accountName == null || domainResourceID == null) {
					message = I18N.getMsg("java.PMPAPIUtils.Resource_name_and_account_name");
					isSuccess = false;
					isValidDetails = false;
				} else {
					isValidDetails = true;
				}
			}

			if (isValidDetails) {
				resourceIDLongValue = Long.parseLong(resourceID);

				// Parsed for LOCAL accounts too, so callers must send a numeric value here, such
				// as -1, or the parse throws and the failure path runs.
				Long domainResourceIDLongValue = Long.parseLong(domainResourceID);
				// A value of -1 is stored as 0. For example, a LOCAL request with domainResourceID
				// "-1" records 0 as the domain resource.
				if (domainResourceIDLongValue.longValue() == -1) {
					domainResourceIDLongValue = 0L;
				}

				Long accountIDLongValue = -1L;
				// A DOMAIN account is looked up by name under the domain resource ID, while a
				// LOCAL one is looked up under the target resource itself.
				if ("DOMAIN".equals(accountType)) {
					accountIDLongValue = PersistenceHandler.getAccountId(domainResourceIDLongValue, accountName);
				} else {
					accountIDLongValue = PersistenceHandler.getAccountId(resourceIDLongValue, accountName);
				}
				isSuccess = SSPrivilegeElevationUtil.updateResElevationAccountDetails(resourceIDLongValue, accountIDLongValue, domainResourceIDLongValue, accountType);

				if (isSuccess) {
					ArrayList<Long> allowedFileList = new ArrayList<Long>();
					// Null or empty allowedFiles yields an empty list, which is still passed to
					// the mapping call. A non-numeric entry throws NumberFormatException and goes
					// to the failure path after the account update has already been saved.
					if ((allowedFiles != null) && (allowedFiles.length != 0)) {
						for (int i = 0; i < allowedFiles.length; i++) {
							allowedFileList.add(Long.parseLong(allowedFiles[i]));
						}
					}
					SSPrivilegeElevationUtil.addApplicationResourceMapping(resourceIDLongValue, allowedFileList);
					message = I18N.getMsg("java.sspeaddition.success");
					isSuccess = true;
				}

				if (isLocal) {
					auditMessage = String.format("%s - %s", accountName, message);
				} else {
					// The audit text reads domain\account - message. The doubled backslash in the
					// Java literal puts one backslash into the format, which prints it as-is.
					auditMessage = String.format("%s\\%s - %s", PersistenceHandler.getResourceDomain(domainResourceIDLongValue), accountName, message);
				}

			}
		} catch (Exception e) {
			LOGGER.severe(String.format("Exception %s ResourceID : [%s] accountName: [%s] domainResourceID: [%s] accountType: [%s]", e.getMessage(), resourceID, accountName, domainResourceID, accountType));

			message = I18N.getMsg("java.sspeaddition.fail");
			isSuccess = false;
		}
		// Runs outside the try, so validation failures and caught exceptions are audited too. An
		// exception thrown here or by getUserName reaches the caller, since the method declares
		// throws Exception.
		PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceIDLongValue), accountName, loginUser, ipAddress, PAMAuditConstants.configurePrivilegeAccount, auditMessage);

		json.put("message", message);
		json.put("status", isSuccess);

		return json;
	}

	/**
	 * Reads the stored elevation configuration for one resource and returns it under data,
	 * together with message and status. The status copies the IS_SUCCESS flag inside the returned
	 * data, and no audit entry is written.
	 */
	public static JSONObject getSSPEDetails(String resourceID, String ipAddress, Long loggedinUserId) throws Exception {
		String loginUser = PMPUtils.getUserName(loggedinUserId);

		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();
		String message = I18N.getMsg("java.ssperetrieve.fail");
		boolean isSuccess = false;
		boolean isValidDetails = false;
		Long resourceIDLongValue = -1L;
		try {
			resourceIDLongValue = Long.parseLong(resourceID);
			data = SSPrivilegeElevationUtil.getResElevationAccount(resourceIDLongValue);
			// getBoolean throws if IS_SUCCESS is missing, which sends control to the catch; in
			// that case data is never put into the reply.
			isSuccess = data.getBoolean("IS_SUCCESS");
			json.put("data", data);

			if (isSuccess) {
				message = I18N.getMsg("java.ssperetrieve.success");
				isSuccess = true;
			}
		} catch (Exception e) {
			LOGGER.severe(String.format("Exception %s resourceID : [%s]", e.getMessage(), resourceID));

			message = I18N.getMsg("java.ssperetrieve.fail");
			isSuccess = false;
		}
		json.put("message", message);
		json.put("status", isSuccess);

		return json;
	}

	/**
	 * Removes a resource's elevation configuration and audits the outcome under
	 * configurePrivilegeAccount with no account name. The audit runs after the try, so failures
	 * are recorded as well.
	 */
	public static JSONObject clearSSPEDetails(String resourceID, String ipAddress, Long loggedinUserId) throws Exception {
		String loginUser = PMPUtils.getUserName(loggedinUserId);

		JSONObject json = new JSONObject();
		String message = I18N.getMsg("java.sspeclear.fail");
		boolean isSuccess = false;
		boolean isValidDetails = false;
		Long ResourceIDLongValue = -1L;
		try {
			ResourceIDLongValue = Long.parseLong(resourceID);
			isSuccess = SSPrivilegeElevationUtil.clearSSPEDetails(ResourceIDLongValue);

			if (isSuccess) {
				message = I18N.getMsg("java.sspeclear.success");
				isSuccess = true;
			}
		} catch (Exception e) {
			LOGGER.severe(String.format("Exception %s resourceID : [%s]", e.getMessage(), resourceID));

			message = I18N.getMsg("java.sspeclear.fail");
			isSuccess = false;
		}
		PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(ResourceIDLongValue), null, loginUser, ipAddress, PAMAuditConstants.configurePrivilegeAccount, message);

		json.put("message", message);
		json.put("status", isSuccess);

		return json;
	}

	/**
	 * Adds an application entry, or updates it when isEdit is true. It needs a non-empty name and
	 * file name and a 64-character sha256sum. An existing name blocks an add but not an edit.
	 * Everything, the audit included, sits inside the try, and the reply uses the ISSUCCESS and
	 * MESSAGE keys.
	 */
	public static JSONObject addApplicationDetails(String applicationID, String appname, String appfilename, String sha256sum, boolean isEdit, String ipAddress, Long loggedinUserId) {
		JSONObject json = new JSONObject();
		boolean isSuccess = false;
		String message = "";

		try {
			String loginUser = PMPUtils.getUserName(loggedinUserId);
			message = I18N.getMsg("java.application.add.fail");

			// Nulls are checked first so that the isEmpty and length calls in the next step only
			// run on non-null values.
			boolean isValid = (appname != null) && (appfilename != null) && (sha256sum != null);

			if (isValid) {
				// Length is the only check on the hash here: any 64-character string passes, for
				// example 64 copies of the letter z.
				isValid = (!appname.isEmpty()) && (!appfilename.isEmpty()) && (sha256sum.length() == 64);
			}

			// Sets the hash message separately from isValid, so it appears whenever the length is
			// wrong; the duplicate-name message below can overwrite it.
			if (sha256sum.length() != 64) {
				message = I18N.getMsg("java.application.add.Enter_a_valid_sha256");
			}

			boolean isExists = SSPrivilegeElevationUtil.isAppNameAlreadyExists(appname);

			if (isExists && !isEdit) {
				isSuccess = false;
				message = I18N.getMsg("java.application.add.uniqueappname");
			}
			// Message priority is duplicate name over hash length, and success overrides both only
			// when the store call returns true.
			if (isValid && (!isExists || isEdit)) {
				isSuccess = SSPrivilegeElevationUtil.addApplicationDetails(applicationID, appname, appfilename, sha256sum, isEdit);

				if (isSuccess) {
					message = I18N.getMsg("java.application.add.success");
				}
			}
			// Audited under the application name. Because this is inside the try, an exception
			// before this point skips the audit and the reply keeps whatever message was set so
			// far.
			PersistenceHandler.resourceAudit(appname, null, loginUser, ipAddress, PAMAuditConstants.sspeManageApplicationList, message);
		} catch (Exception ex) {
			LOGGER.severe(String.format("Exception during addApplicationDetails %s applicationid : [%s]|[%s]", ex.getMessage(), appname, appfilename));
		}
		// If getUserName throws, message is still the empty string when the reply is built.
		json.put("ISSUCCESS", isSuccess);
		json.put("MESSAGE", message);

		return json;
	}

	/**
	 * Deletes one application by ID, first fetching its details to get the name for the audit. A
	 * non-positive ID skips both the lookup and the delete, leaving the fail message and an empty
	 * application name in the audit.
	 */
	public static JSONObject deleteApplicationDetails(Long applicationid, String ipAddress, Long loggedinUserId) {

		JSONObject json = new JSONObject();
		Boolean isSuccess = false;
		String message = "";
		String appname = "";
		try {
			String loginUser = PMPUtils.getUserName(loggedinUserId);
			message = I18N.getMsg("java.application.clear.fail");
			if (applicationid > 0) {
				JSONObject appdata = SSPrivilegeElevationUtil.getApplicationDetails(applicationid);
				// Both the key's presence and its value are checked, so a reply without ISSUCCESS
				// counts as not found instead of throwing; the cast requires the value to be a
				// Boolean.
				if (appdata.has("ISSUCCESS") && (boolean) appdata.get("ISSUCCESS")) {
					appname = (String) appdata.get("APPNAME");
					isSuccess = SSPrivilegeElevationUtil.deleteApplicationDetails(applicationid);
					if (isSuccess) {
						message = I18N.getMsg("java.application.clear.success");
					}
				}
			}
			PersistenceHandler.resourceAudit(appname, null, loginUser, ipAddress, PAMAuditConstants.sspeManageApplicationList, message);
		} catch (Exception ex) {
			LOGGER.severe(String.format("Exception during deleteApplicationDetails %s applicationid : [%s]", ex.getMessage(), applicationid));
		}
		json.put("ISSUCCESS", isSuccess);
		json.put("MESSAGE", message);
		return json;
	}

	/**
	 * Deletes each ID in turn through deleteApplicationDetails, so each one gets its own audit
	 * entry, and reports success only if every delete succeeded. For input ["3","0"], the second
	 * ID fails the positive check, so ISSUCCESS is false while application 3 stays deleted. An
	 * empty array gives true with the success message.
	 */
	public static JSONObject deleteApplicationsDetails(String[] applicationIdArrayString, String ipAddress, Long loggedinUserId) {

		JSONObject returnObject = new JSONObject();
		boolean isSuccess = true;
		boolean result;
		String message = "";
		try {
			message = I18N.getMsg("java.application.clear.fail");
			for (String applicationID : applicationIdArrayString) {
				JSONObject returnJSON = deleteApplicationDetails(Long.parseLong(applicationID), ipAddress, loggedinUserId);
				result = (boolean) returnJSON.get("ISSUCCESS");
				// The loop continues after a failure, so later IDs are still attempted; a
				// non-numeric ID throws and stops the loop, and the earlier deletes stay in place.
				isSuccess = isSuccess && result;
			}
			if (isSuccess) {
				message = I18N.getMsg("java.application.clear.success");
			}
		} catch (Exception ex) {
			LOGGER.severe(String.format("Exception during deleteApplicationsDetails %s", ex.getMessage()));
			isSuccess = false;
		}

		returnObject.put("ISSUCCESS", isSuccess);
		returnObject.put("MESSAGE", message);
		return returnObject;
	}

	/**
	 * A null or empty name gives ISSUCCESS false with no ISEXIST key; otherwise ISEXIST carries
	 * the store's answer. If the store call throws, the returned object has neither key.
	 */
	public static JSONObject isAppNameAlreadyExists(String appname) {

		JSONObject json = new JSONObject();

		try {
			if ((appname == null) || (appname.length() == 0)) {
				json.put("ISSUCCESS", false);
			} else {
				boolean isExists = SSPrivilegeElevationUtil.isAppNameAlreadyExists(appname);
				json.put("ISEXIST", isExists);
				json.put("ISSUCCESS", true);
			}
		} catch (Exception ex) {
			LOGGER.severe(String.format("Exception during isAppNameAlreadyExists %s", ex.getMessage()));
		}

		return json;

	}

	/**
	 * Sets a LOCAL privileged account on a resource and makes its command group mappings equal to
	 * commandGroupIds. Any accountType other than LOCAL leaves isValidDetails false, so nothing is
	 * written and the fail message is returned. domainResourceID appears only in the log line.
	 */
	public static JSONObject addSSPEDetailsOfLinuxForResource(String resourceID, String reqAccountId, String accountName, String accountType, String domainResourceID, String[] commandGroupIds, String ipAddress,
			Long loggedinUserId) throws Exception {

		String loginUser = PMPUtils.getUserName(loggedinUserId);

		JSONObject json = new JSONObject();
		String message = I18N.getMsg("java.sspeaddition.fail");
		String auditMessage = message;
		boolean isSuccess = false;
		boolean isValidDetails = false;
		boolean isLocal = false;
		Long resourceIDLongValue = -1L;
		try {
			if (accountType == null) {
				message = I18N.getMsg("java.sspeaddition.accounttype");
				isSuccess = false;
			} else {
				if ("LOCAL".equals(accountType)) {
					if (accountName == null) {
						message = I18N.getMsg("java.PMPAPIUtils.Account_name");
						isSuccess = false;
					} else {
						isValidDetails = true;
					}
					isLocal = true;
				} else {
					isValidDetails = false;
				}

				if (isValidDetails) {
					resourceIDLongValue = Long.parseLong(resourceID);
					// The account is resolved by name on this resource, and reqAccountId must be
					// numeric, since a failed parse goes to the catch.
					long privilegedAccountId = PersistenceHandler.getAccountId(resourceIDLongValue, accountName);
					// The requested account must match the one stored for this name
					if (privilegedAccountId != Long.parseLong(reqAccountId))
						throw new IllegalArgumentException("account id present in request differs from the account id present in database");
					// -1 is passed as the domain resource because only LOCAL accounts reach this
					// call.
					boolean isAccountConfigureSuccess = SSPELinuxDBUtil.updatePrivilegedAccountForResource(resourceIDLongValue, privilegedAccountId, -1L, accountType);

					if (isAccountConfigureSuccess) {
						List<Long> exisitingCommandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForResource(resourceIDLongValue);
						// commandGroupIds must be non-null. Each entry is parsed, and a
						// non-numeric entry throws after the account update has already been
						// saved.
						List<Long> newCommandGroupIds = Stream.of(commandGroupIds).map(Long::parseLong).collect(Collectors.toList());
						ArrayList<Long> addMappingList = new ArrayList<Long>(newCommandGroupIds);
						ArrayList<Long> deleteMappinglist = new ArrayList<Long>(exisitingCommandGroupIds);

						// These are set differences against the stored mapping. With stored
						// [1,2,3] and requested [2,4], addMappingList becomes [4] and
						// deleteMappinglist becomes [1,3], so 2 is left untouched. An empty
						// request removes every stored group.
						addMappingList.removeAll(exisitingCommandGroupIds);
						deleteMappinglist.removeAll(newCommandGroupIds);
						// The delete call takes the IDs as strings, so the remaining Long values
						// are converted with String.valueOf.
						String[] deleteMappinglistStringArray = deleteMappinglist.stream().map(groupId -> String.valueOf(groupId)).collect(Collectors.toList()).toArray(new String[deleteMappinglist.size()]);
						SSPELinuxDBUtil.addCommandGroupsMappingForResource(resourceIDLongValue, addMappingList);
						SSPELinuxDBUtil.deleteCommandGroupMappingForResource(resourceIDLongValue, deleteMappinglistStringArray);
						message = I18N.getMsg("java.sspeaddition.success");
						isSuccess = true;
						// Only the success path adds the account name to auditMessage; failures
						// are audited with the generic fail text.
						auditMessage = String.format("%s - %s", accountName, message);
					}

				}
			}
		} catch (Exception ex) {
			LOGGER.severe(String.format("Exception %s ResourceID : [%s] accountName: [%s] domainResourceID: [%s] accountType: [%s]", ex.getMessage(), resourceID, accountName, domainResourceID, accountType));

			message = I18N.getMsg("java.sspeaddition.fail");
			isSuccess = false;
		}
		PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceIDLongValue), accountName, loginUser, ipAddress, PAMAuditConstants.configurePrivilegeAccount, auditMessage);

		json.put("message", message);
		json.put("status", isSuccess);

		return json;
	}

	/**
	 * Follows the same flow as the resource variant, but the privileged account and command group
	 * mappings attach to one local account on the resource. resourceid, localAccountId,
	 * accountType and privilegedAccountName must all be non-null; otherwise the account-type
	 * message is returned.
	 */
	public static JSONObject addSSPEDetailsOfLinuxForAccount(String resourceid, String localAccountId, String reqPrivilegedAccountId, String privilegedAccountName, String accountType, String domainResourceID,
			String[] commandGroupIds, String ipAddress, Long loggedinUserId) throws Exception {

		String loginUser = PMPUtils.getUserName(loggedinUserId);

		JSONObject json = new JSONObject();
		String message = I18N.getMsg("java.sspeaddition.fail");
		String auditMessage = message;
		boolean isSuccess = false;
		boolean isValidDetails = false;
		boolean isLocal = false;
		Long resourceIDLongValue = -1L;
		Long localAccountIdLongValue = -1L;
		Long privilegedAccountIdLongValue = -1L;

		try {
			if ((resourceid != null) && (localAccountId != null) && (accountType != null) && (privilegedAccountName != null)) {

				resourceIDLongValue = Long.parseLong(resourceid);

				if ("LOCAL".equals(accountType)) {
					if (privilegedAccountName == null) {
						message = I18N.getMsg("java.PMPAPIUtils.Account_name");
						isSuccess = false;
					} else {
						isValidDetails = true;
						localAccountIdLongValue = Long.parseLong(localAccountId);
						privilegedAccountIdLongValue = PersistenceHandler.getAccountId(resourceIDLongValue, privilegedAccountName);
					}
				} else {
					isValidDetails = false;
				}

				if (isValidDetails) {
					resourceIDLongValue = Long.parseLong(resourceid);
					long privilegedAccountId = PersistenceHandler.getAccountId(resourceIDLongValue, privilegedAccountName);
					// The requested account must match the one stored for this name
					if (privilegedAccountId != Long.parseLong(reqPrivilegedAccountId))
						throw new IllegalArgumentException("account id present in request differs from the account id present in database");
					// The stored account type is always the literal LOCAL, matching the only
					// branch that reaches this call.
					boolean isAccountConfigureSuccess = SSPELinuxDBUtil.updatePrivilegedAccountForAccount(localAccountIdLongValue, privilegedAccountId, -1L, "LOCAL");

					if (isAccountConfigureSuccess) {
						// Reconciled the same way as the resource variant, but keyed by the local
						// account ID rather than the resource ID.
						List<Long> exisitingCommandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForAccount(localAccountIdLongValue);
						List<Long> newCommandGroupIds = Stream.of(commandGroupIds).map(Long::parseLong).collect(Collectors.toList());
						ArrayList<Long> addMappingList = new ArrayList<Long>(newCommandGroupIds);
						ArrayList<Long> deleteMappinglist = new ArrayList<Long>(exisitingCommandGroupIds);

						addMappingList.removeAll(exisitingCommandGroupIds);
						deleteMappinglist.removeAll(newCommandGroupIds);
						String[] deleteMappinglistStringArray = deleteMappinglist.stream().map(groupId -> String.valueOf(groupId)).collect(Collectors.toList()).toArray(new String[deleteMappinglist.size()]);
						SSPELinuxDBUtil.addCommandGroupsMappingForAccount(localAccountIdLongValue, addMappingList);
						SSPELinuxDBUtil.deleteCommandGroupMappingForAccount(localAccountIdLongValue, deleteMappinglistStringArray);
						message = I18N.getMsg("java.sspeaddition.success");
						isSuccess = true;
						auditMessage = String.format("%s - %s", privilegedAccountName, message);
					}

				}
			} else {
				message = I18N.getMsg("java.sspeaddition.accounttype");
				isSuccess = false;
			}
		} catch (Exception e) {
			LOGGER.severe(String.format("Exception %s ResourceID : [%s] accountName: [%s] domainResourceID: [%s] accountType: [%s]", e.getMessage(), resourceid, localAccountId, domainResourceID, accountType));

			message = I18N.getMsg("java.sspeaddition.fail");
			isSuccess = false;
		}
		// Audit against the local account's name rather than the privileged account
		String[] localAccountNames = localAccountId == null ? null : PersistenceHandler.getAccountName(PersistenceHandler.getPasswordId(Long.valueOf(localAccountId)));
		// Falls back to N/A when localAccountId was null or no name came back.
		String localAccountName = (localAccountNames != null && localAccountNames.length != 0) ? localAccountNames[0] : "N/A";
		PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceIDLongValue), localAccountName, loginUser, ipAddress, PAMAuditConstants.configurePrivilegeAccount, auditMessage);

		json.put("message", message);
		json.put("status", isSuccess);

		return json;
	}

	/**
	 * Removes a resource's privileged account setting and audits it under
	 * selfServicePrivilegeElevationRemoved, unlike the non-Linux clear, which uses
	 * configurePrivilegeAccount.
	 */
	public static JSONObject clearSSPEDetailsOfLinuxForResource(String resourceID, String ipAddress, Long loggedinUserId) throws Exception {
		String loginUser = PMPUtils.getUserName(loggedinUserId);

		JSONObject json = new JSONObject();
		String message = I18N.getMsg("java.sspeclear.fail");
		boolean isSuccess = false;
		boolean isValidDetails = false;
		Long ResourceIDLongValue = -1L;
		try {
			ResourceIDLongValue = Long.parseLong(resourceID);
			isSuccess = SSPELinuxDBUtil.deletePrivilgedAccountForResource(ResourceIDLongValue);

			if (isSuccess) {
				message = I18N.getMsg("java.sspeclear.success");
				isSuccess = true;
			}
		} catch (Exception e) {
			LOGGER.severe(String.format("Exception %s resourceID : [%s]", e.getMessage(), resourceID));

			message = I18N.getMsg("java.sspeclear.fail");
			isSuccess = false;
		}
		PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(ResourceIDLongValue), null, loginUser, ipAddress, PAMAuditConstants.selfServicePrivilegeElevationRemoved, message);

		json.put("message", message);
		json.put("status", isSuccess);

		return json;
	}

	/**
	 * Clears the privileged account of one account by accountid; resourceid is parsed only to name
	 * the resource in the audit. If resourceid fails to parse, accountid is never processed and
	 * the audit uses -1.
	 */
	public static JSONObject clearSSPEDetailsOfLinuxForAccount(String resourceid, String accountid, String ipAddress, Long loggedinUserId) throws Exception {
		String loginUser = PMPUtils.getUserName(loggedinUserId);

		JSONObject json = new JSONObject();
		String message = I18N.getMsg("java.sspeclear.fail");
		boolean isSuccess = false;
		boolean isValidDetails = false;
		Long ResourceIDLongValue = -1L;
		try {
			ResourceIDLongValue = Long.parseLong(resourceid);
			isSuccess = SSPELinuxDBUtil.deletePrivilgedAccountForAccount(Long.parseLong(accountid));

			if (isSuccess) {
				message = I18N.getMsg("java.sspeclear.success");
				isSuccess = true;
			}
		} catch (Exception e) {
			LOGGER.severe(String.format("Exception %s resourceID : [%s]", e.getMessage(), resourceid));

			message = I18N.getMsg("java.sspeclear.fail");
			isSuccess = false;
		}
		PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(ResourceIDLongValue), null, loginUser, ipAddress, PAMAuditConstants.selfServicePrivilegeElevationRemoved, message);

		json.put("message", message);
		json.put("status", isSuccess);

		return json;
	}

}
