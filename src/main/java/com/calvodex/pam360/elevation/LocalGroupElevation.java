/*
 * Stores local group elevation settings for each access control id and active sessions for each
 * account in persistence tables. It uses them to add an account to local groups on a resource and
 * later remove it. Elevation checks the GROUPELEVATION flag and the stored comma-separated group
 * names, resolves connection credentials, and calls PamCppConnect.userToLocalGroup with the add
 * flag set. It then records a session row plus the groups requested and the ones the account
 * already held. Revocation finds that session by account id, calls the same connector with the add
 * flag cleared and the already-held list, and deletes the session only on success.
 */
package com.calvodex.pam360.elevation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.discovery.DiscoveryUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.ResourceDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.WorkStationDiscoverUtil;
import com.calvodex.pam360.PamCppConnect;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local group elevation: stores the configured groups and elevates / revokes
 * accounts in the local groups of a resource.
 */
public class LocalGroupElevation {

	private static Logger log = Logger.getLogger(LocalGroupElevation.class.getName());
	/**
	 * Set once by the static initializer below; it stays null if getInstance throws, because that
	 * exception is only printed.
	 */
	public static WorkStationDiscoverUtil util = null;

	static {
		try {
			util = WorkStationDiscoverUtil.getInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Provide LocalGroup Data
	 * 
	 * @param accessControlID - access control id of the configuration
	 * @return data - localgroup data map of Local group
	 * 
	 */
	public static HashMap<String, Object> getLocalGroupData(final Long accessControlID) {
		// An empty map means either no feature row exists or the lookup failed; both keys are only
		// present when a row was found.
		HashMap<String, Object> dataMap = new HashMap<String, Object>();
		try {
			DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_FeaturesList", "ACCESSCONTROL_ID",
					accessControlID);
			if (!dob.isEmpty()) {
				Row rx = dob.getFirstRow("PAM_LOCALGROUP_FeaturesList");
				Boolean grpVal = (Boolean) rx.get("GROUPELEVATION");
				dataMap.put("elevateGroupEnable", grpVal);
				// The group string comes from getLocalGroupSelectedGroups, so it is "" rather than
				// null when nothing is stored.
				dataMap.put("elevatedGroupsName",
						getLocalGroupSelectedGroups(accessControlID));
			}
		} catch (Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
		return dataMap;
	}

	/**
	 * Returns the GROUPNAMES stream of the first PAM_LOCALGROUP_SelectedGroups row as a String. It
	 * returns "" for no row, a null column or any exception, so callers test for "" rather than
	 * null.
	 */
	public static String getLocalGroupSelectedGroups(final Long accessControlID) {
		String data = "";
		try {
			DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_SelectedGroups", "ACCESSCONTROL_ID",
					accessControlID);
			if (!dob.isEmpty()) {
				Row rx = dob.getFirstRow("PAM_LOCALGROUP_SelectedGroups");
				java.io.InputStream ioData = (java.io.InputStream) rx.get("GROUPNAMES");
				if (ioData != null) {
					// The stream is read through PasstrixCryptoUtil.safeToByteArray, and
					// IOUtils.toString(byte[]) then decodes the bytes with the platform default
					// charset.
					data = IOUtils.toString(PasstrixCryptoUtil.safeToByteArray(ioData, 4111111L));
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
			return "";
		}
		return data;
	}

	/**
	 * Reads the same table and column with the same "" fallbacks as getLocalGroupSelectedGroups,
	 * so both return the same string for a given id.
	 */
	public static String getLocalSelectedGroups(final Long accessControlID) {
		String data = "";
		try {
			DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_SelectedGroups", "ACCESSCONTROL_ID",
					accessControlID);
			if (!dob.isEmpty()) {
				Row rx = dob.getFirstRow("PAM_LOCALGROUP_SelectedGroups");
				java.io.InputStream ioData = (java.io.InputStream) rx.get("GROUPNAMES");
				if (ioData != null) {
					data = IOUtils.toString(PasstrixCryptoUtil.safeToByteArray(ioData, 4111111L));
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
			return "";
		}
		return data;
	}

	/**
	 * Provide LocalGroup with users
	 * 
	 * @param resourceId - resourceId of the resource
	 * @return return localgroup and users in json format
	 * 
	 */
	public static String getLocalGroupList(final Long resourceId, String selectedGroups, final boolean isGetFrmDB) {
		JSONObject result = new JSONObject();
		try {
			// The cached JSON is used as is unless it is "" or isGetFrmDB is true; only then are
			// the groups fetched from the resource and the cache rewritten.
			String groupWithUsers = getLocalGroupWithUsers(resourceId);
			if ("".equals(groupWithUsers) || isGetFrmDB) {

				final String domainName = DiscoveryUtils.getDomainName(resourceId);
				final String dnsName = PersistenceHandler.getDNSName(resourceId);
				Hashtable<String, List<String>> userGroup = null;
				JSONObject[] idNamePair = null;
				String userName = null;
				String password = null;
				final HashMap winProps = PersistenceHandler.getWindowsDomainProperties(resourceId);
				// When the resource's Windows properties say windowsdomain, the user prefix
				// becomes the domain of the resource whose id is the second element returned by
				// isWinPasswordSyncConfigured. Otherwise the prefix stays the DNS name.
				final boolean isDomainSync = "windowsdomain".equals(winProps.get("ACCOUNTTYPE"));
				String syncDomainName = dnsName;
				if (isDomainSync) {
					Long[] syncDetails = ResourceUtils.isWinPasswordSyncConfigured(resourceId, true);
					String tempDomainName = PersistenceHandler.getResourceDomain(syncDetails[1]);
					syncDomainName = syncDomainName.equals(tempDomainName) ? syncDomainName : tempDomainName;
				}
				password = (String) winProps.get("USERPASSWORD");
				userName = (String) winProps.get("USERNAME");
				// For example, dnsName "srv01" and USERNAME "admin" give "srv01\admin"; a missing
				// USERNAME leaves userName null.
				userName = (userName != null) ? syncDomainName + "\\" + userName : null;

				// Domain details replace the resource password whenever the domain name is
				// non-blank or no user name exists. The domain login only replaces userName if it
				// has no backslash and MSPUtil.isValid accepts the domain; for example, domain
				// "CORP" and login "svc" give "corp\svc".
				if (userName == null || (domainName != null && !domainName.trim().equals(""))) {
					final Hashtable resHash = DiscoveryUtils.getDomainDetails(domainName);
					String loginName = (String) resHash.get("LOGINNAME");
					password = (String) resHash.get("PASSWORD");
					if (!loginName.contains("\\") && MSPUtil.isValid(domainName)) {
						userName = domainName.toLowerCase() + "\\" + loginName;
					}
				}
				// Every double quote is replaced by the literal token PMP_DQ_CHAR before the
				// password reaches the connector. A null password throws here and ends in the
				// NullPointerException handler below.
				password = password.replaceAll("\"", "PMP_DQ_CHAR");
				// With no DNS name or no user name, no "data" key is set and "{}" is still cached
				// and used.
				if (dnsName != null && userName != null) {
					ArrayList<JSONObject> groupArray = new ArrayList<JSONObject>();
					userGroup = PamCppConnect.getAllLocalGroupsWithUsers(dnsName, userName, password);
					Set<String> keys = userGroup.keySet();
					// Each group becomes {groupName, users, selected:false}; the order follows the
					// Hashtable key set.
					for (final String groupName : keys) {
						JSONObject idNamePairs = new JSONObject();
						idNamePairs.put("groupName", groupName);
						idNamePairs.put("users", userGroup.get(groupName));
						idNamePairs.put("selected", false);
						groupArray.add(idNamePairs);
					}
					idNamePair = groupArray.toArray(new JSONObject[0]);
					result.put("data", idNamePair);
				}
				// This is the only writer of the cache, so cached entries always carry
				// selected:false; selections are applied afterwards and never stored.
				addLocalGroupWithUsers(resourceId, result.toString());
				groupWithUsers = result.toString();
			}
			// An empty selection returns the list untouched. A null selectedGroups throws at split
			// below and the method returns null.
			if ("".equals(selectedGroups)) {
				return groupWithUsers;
			}

			// Matching is exact and case sensitive on each comma-separated name, with no trimming.
			// For example, "Administrators, Users" marks "Administrators" but not "Users", because
			// the second name is " Users". If the JSON has no "data" key, get throws and the
			// method returns null.
			List<String> groupSelect = Arrays.asList(selectedGroups.split(","));
			JSONObject editedResult = new JSONObject(groupWithUsers);
			JSONArray groupArray = (JSONArray) editedResult.get("data");
			for (int i = 0; i < groupArray.length(); i++) {
				final JSONObject itemArr = (JSONObject) groupArray.get(i);
				if (groupSelect.contains(itemArr.get("groupName"))) {
					itemArr.put("selected", true);
				}
			}
			final JSONObject selectedGroupResult = new JSONObject();
			selectedGroupResult.put("data", groupArray);
			return selectedGroupResult.toString();
		} catch (NullPointerException ex) {
			log.log(Level.WARNING,
					"Unable to fetch local groups due to error in credentials / no local groups for the resource");
		} catch (Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		} catch (Error er) {
			log.log(Level.INFO, "Error occured in getLocalGroupList dll {0}", er.getMessage());
		}
		// Every handler falls through to here. A null return therefore means failure, distinct
		// from "{}" or a group list.
		return null;
	}

	/**
	 * Add localGroupFeatures to database table
	 * 
	 * @param admpFeaturesList - contains the list of Elevation Features
	 * @param accessControlID  - access control id of the configuration
	 * 
	 */
	public static void addLocalGroupFeatures(final HashMap<String, Boolean> admpFeaturesList,
			final Long accessControlID) {
		try {
			final DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_FeaturesList", "ACCESSCONTROL_ID",
					accessControlID);
			Row dataRow = null;
			// Keeps one feature row per access control id, creating it on first save and updating
			// it afterwards.
			if (dob.isEmpty()) {
				dataRow = new Row("PAM_LOCALGROUP_FeaturesList");
			} else {
				dataRow = dob.getFirstRow("PAM_LOCALGROUP_FeaturesList");
			}
			dataRow.set("ACCESSCONTROL_ID", accessControlID);

			// An empty map leaves GROUPELEVATION as it was. A non-empty map without the
			// GroupElevation key throws on unboxing, so the failure is logged and nothing is
			// saved.
			if (!admpFeaturesList.isEmpty()) {
				if (admpFeaturesList.get("GroupElevation")) {
					dataRow.set("GROUPELEVATION", true);
				} else {
					dataRow.set("GROUPELEVATION", false);
				}
			}
			if (dob.isEmpty()) {
				dob.addRow(dataRow);
			} else {
				dob.updateRow(dataRow);
			}
			PersistenceHandler.update(dob);
		} catch (Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/**
	 * Upserts the comma-separated group names exactly as given, with no validation or
	 * de-duplication. getLocalGroupSelectedGroups reads them back as a stream.
	 */
	public static void addLocalSelectedGroups(final String grpNames, final Long accessControlID) {
		try {
			DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_SelectedGroups", "ACCESSCONTROL_ID",
					accessControlID);
			if (dob.isEmpty()) {
				final Row dataRow = new Row("PAM_LOCALGROUP_SelectedGroups");
				dataRow.set("ACCESSCONTROL_ID", accessControlID);
				dataRow.set("GROUPNAMES", grpNames);
				dob.addRow(dataRow);
				PersistenceHandler.update(dob);
			} else {
				Row dataRow = dob.getFirstRow("PAM_LOCALGROUP_SelectedGroups");
				dataRow.set("ACCESSCONTROL_ID", accessControlID);
				dataRow.set("GROUPNAMES", grpNames);
				dob.updateRow(dataRow);
				PersistenceHandler.update(dob);
			}
		} catch (Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/**
	 * add the accountId and it's associated delegation group properties to a table
	 * of elevated groups.
	 * 
	 * @param accesscontrolId
	 * @param resourceId
	 * @param elevateAccounId
	 * @param clientType
	 * @return true if nothing had to be elevated or the elevation succeeded
	 */
	public static boolean addLocalGroupActions(final Long accesscontrolId, final Long resourceId,
			final Long elevateAccounId, final int clientType) {
		log.log(Level.FINE, "[Local Group Elevation] : Entered into add LocalGroupAction Method");
		final String resourceName = PersistenceHandler.getResourceName(resourceId);
		final String elevateAccountName = PMPUtils.getAccountName(elevateAccounId);
		try {
			// A null GROUPELEVATION value throws on unboxing here and ends in the catch, which
			// audits a failure.
			Row dRow = isLocalGroupConfiguredResource(accesscontrolId);
			if (dRow == null || !((Boolean) dRow.get("GROUPELEVATION"))) {
				return true;
			}
			// The "" fallback of getLocalGroupSelectedGroups covers both no stored groups and a
			// read failure, and each of these returns true without touching the resource.
			final String groupNames = getLocalGroupSelectedGroups(accesscontrolId);

			if (groupNames == null || "".equals(groupNames)) {
				return true;
			}
			/**
			 * Code to add the values to the elevated account details table and elevate the
			 * configured account to the specified group name
			 */
			if (elevateLocalAccount(resourceId, elevateAccountName, groupNames, elevateAccounId, clientType)) {
				return true;
			}
			// This generic failure audit is written for every false result. It comes on top of any
			// specific audit elevateLocalAccount already wrote.
			PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"),
					I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationFailed,
					I18N.getMsg("java.admp.audit.group.elevated.failed", new Object[0]), null, null, clientType);

			return false;
		} catch (Exception e) {
			// The audit is wrapped in its own try, so an audit failure is only logged and false is
			// still returned.
			try {
				PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"),
						I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationFailed,
						I18N.getMsg("java.admp.audit.group.elevated.failed", new Object[0]), null, null, clientType);
			} catch (Exception le) {
				log.log(Level.WARNING, e.getMessage(), le);
			}
			log.log(Level.WARNING, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * check if data is available in PAM_LOCALGROUP_FeaturesList table
	 * 
	 * @param accesscontrolId
	 */
	public static Row isLocalGroupConfiguredResource(final Long accesscontrolId) {
		try {
			final DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_FeaturesList", "ACCESSCONTROL_ID",
					accesscontrolId, true);
			// Returns the raw feature row, or null when it is absent or the lookup fails; callers
			// read GROUPELEVATION from it.
			if (dob.isEmpty()) {
				return null;
			}
			return dob.getFirstRow("PAM_LOCALGROUP_FeaturesList");
		} catch (final Exception ex) {
			log.log(Level.WARNING, ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * elevate the user with the specific group name
	 * 
	 * @param resourceId
	 * @param elevateAccountName
	 * @param groups
	 * @param elevateAccounId
	 * @param clientType
	 * @return true for success, false for failure
	 */
	private static boolean elevateLocalAccount(final Long resourceId, String elevateAccountName, final String groups,
			final Long elevateAccounId, final int clientType) {

		try {
			final String dnsName = PersistenceHandler.getDNSName(resourceId);
			final String domainName = DiscoveryUtils.getDomainName(resourceId);
			String resourceName = PersistenceHandler.getResourceName(resourceId);
			String userName = null;
			String password = null;
			// The sync type only decides below whether the account name gets a domain prefix.
			String res_syncType = PersistenceHandler.getSyncType(resourceId);
			Boolean isSSL = false;
			boolean isWinDomain = "windowsdomain".equals(res_syncType);
			final HashMap winProps = PersistenceHandler.getWindowsDomainProperties(resourceId);
			final boolean isDomainSync = "windowsdomain".equals(winProps.get("ACCOUNTTYPE"));
			String syncDomainName = dnsName;
			if (isDomainSync) {
				Long[] syncDetails = ResourceUtils.isWinPasswordSyncConfigured(resourceId, true);
				String tempDomainName = PersistenceHandler.getResourceDomain(syncDetails[1]);
				syncDomainName = syncDomainName.equals(tempDomainName) ? syncDomainName : tempDomainName;
			}
			password = (String) winProps.get("USERPASSWORD");
			// The name is built even when USERNAME is absent, and string concatenation then puts
			// the text "null" after the backslash. Here the domain-detail fallback is triggered by
			// a missing password or a non-blank domain.
			userName = syncDomainName + "\\" + winProps.get("USERNAME");

			if (password == null || (domainName != null && !domainName.trim().equals(""))) {
				final Hashtable resHash = DiscoveryUtils.getDomainDetails(domainName);
				final String loginName = (String) resHash.get("LOGINNAME");
				password = (String) resHash.get("PASSWORD");
				// isSSL changes from false only when domain details are used; a missing ISSSL
				// entry makes it null.
				isSSL = (Boolean) resHash.get("ISSSL");
				if (!loginName.contains("\\") && MSPUtil.isValid(domainName)) {
					userName = domainName.toLowerCase() + "\\" + loginName;
				}
			}
			// Returns before any connector call and without an audit entry; addLocalGroupActions
			// writes the failure audit.
			if (dnsName == null || password == null) {
				log.log(Level.FINEST, "In Elevate Accounts, given parameter are null");
				return false;
			}
			password = password.replaceAll("\"", "PMP_DQ_CHAR");
			if (isWinDomain) {
				// For windowsdomain resources the account is qualified as domain/name, for example
				// "CORP/jdoe". This prefixed name is what the session row stores.
				elevateAccountName = domainName + "/" + elevateAccountName;
			}
			// The true flag selects adding to the groups. The empty string sits where revocation
			// passes the already-held groups.
			Hashtable<String, List<Integer>> result = PamCppConnect.userToLocalGroup(dnsName, userName, password,
					elevateAccountName, groups, true, "", isSSL);
			// A null result is audited as a failure of the whole elevation, with no group named.
			if (result == null) {
				PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"),
						I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationFailed,
						I18N.getMsg("java.admp.audit.group.elevated.failed", new Object[0]), null, null, clientType);
				return false;
			}
			Set<String> keys = result.keySet();
			Iterator<String> itr = keys.iterator();
			int errorflag = 0;
			String alreadyAvailableGroup = "";
			String errorGroups = "";
			while (itr.hasNext()) {
				String groupName = itr.next();
				List<Integer> groupDetails = result.get(groupName);
				// Each group maps to two integers. [0,0] marks the group as failed, and a second
				// value of 1 marks a group the account already held. For example,
				// {"Administrators":[1,0], "Remote Desktop Users":[0,1]} gives no errors and
				// alreadyAvailableGroup "Remote Desktop Users". A list shorter than two throws and
				// the method returns false.
				if ((groupDetails.get(0) == 0) && (groupDetails.get(1) == 0)) {
					errorflag = 1;
					errorGroups += groupName + ",";
					log.log(Level.INFO, "Account cant be elevated in this group - {0}", groupName);
				} else if (groupDetails.get(1) == 1) {
					alreadyAvailableGroup += groupName + ",";
				}
			}
			alreadyAvailableGroup = removeLastComma(alreadyAvailableGroup);
			errorGroups = removeLastComma(errorGroups);
			// A single failed group fails the whole call. No session row is then written, so a
			// later removeLocalGroupActions finds nothing to revoke from this attempt.
			if (errorflag == 1) {
				PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"),
						I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationFailed,
						I18N.getMsg("java.lsp.audit.group.elevated.failed", new Object[] { errorGroups }), null, null,
						clientType);
				return false;
			}
			Long sessionId = null;
			// The session row is keyed by account id, so re-elevating the same account updates its
			// existing row and keeps its id.
			sessionId = addLocalGroupActiveSessions(elevateAccounId, elevateAccountName);
			// Both the requested list and the already-held subset are stored, so revocation can
			// pass the subset back to the connector.
			addLocalGroupActiveSelectedGRoups(sessionId, groups, alreadyAvailableGroup);
			String reasonAudit = "";
			// The second message form also names the groups the account already held.
			if ("".equals(alreadyAvailableGroup)) {
				reasonAudit = I18N.getMsg("java.admp.audit.group.elevated", new Object[] { groups });

			} else {
				reasonAudit = I18N.getMsg("java.lsp.audit.group.elevated", new Object[] { groups, alreadyAvailableGroup });
			}
			PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"),
					I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevated, reasonAudit, null, null,
					clientType);

			return true;
		} catch (Exception e) {
			// Errors are caught along with Exceptions, and both end in false with no audit written
			// here.
			log.log(Level.INFO, e.getMessage(), e);
		} catch (Error er) {
			log.log(Level.INFO, "Error occured in elevateLocalAccount dll {0}", er.getMessage());
		}
		return false;
	}

	/**
	 * return String by removing last comma
	 * 
	 * @param giveString
	 */
	public static String removeLastComma(String giveString) {
		// Strips only one trailing comma: "a,b," becomes "a,b" and "a,," becomes "a,". An empty
		// string is returned unchanged, and null throws.
		if (giveString.endsWith(",")) {
			giveString = giveString.substring(0, giveString.length() - 1);
		}
		return giveString;
	}

	/**
	 * add to ActiveSessions
	 * 
	 * @param elevateAccounId
	 * @param accName
	 */
	private static Long addLocalGroupActiveSessions(Long elevateAccounId, String accName) {
		Row dataRow;
		Long value = null;
		try {
			DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_ActiveSessions", "ACCOUNTID",
					elevateAccounId, true);
			// Keeps at most one row per account by reusing the first existing row; otherwise a new
			// row is created.
			dataRow = dob.isEmpty() ? new Row("PAM_LOCALGROUP_ActiveSessions")
					: dob.getFirstRow("PAM_LOCALGROUP_ActiveSessions");
			dataRow.set("ACCOUNTID", elevateAccounId);
			dataRow.set("ACCOUNTNAME", accName);
			if (dob.isEmpty()) {
				dob.addRow(dataRow);
			} else {
				dob.updateRow(dataRow);
			}
			// The id is read from the DataObject that update returns, not from dataRow. Any
			// failure returns null.
			dob = PersistenceHandler.update(dob);
			value = (Long) dob.getFirstRow("PAM_LOCALGROUP_ActiveSessions").get("LOCALGROUPACTIVESESSIONID");
		} catch (final Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
		return value;
	}

	/**
	 * Writes one row per session with the requested and already-held lists. An existing row is
	 * replaced through updateRow with a fresh Row carrying the same session id.
	 */
	private static void addLocalGroupActiveSelectedGRoups(final Long sessionId, final String grpNames,
			final String alreadyAvailableGroup) {
		try {
			final DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_ActiveSelectedGroups",
					"LOCALGROUPACTIVESESSIONID", sessionId);
			final Row dataRow = new Row("PAM_LOCALGROUP_ActiveSelectedGroups");
			dataRow.set("LOCALGROUPACTIVESESSIONID", sessionId);
			dataRow.set("GROUPNAMES", grpNames);
			dataRow.set("AVAILABLEGROUPNAMES", alreadyAvailableGroup);
			if (dob.isEmpty()) {
				dob.addRow(dataRow);
			} else {
				dob.updateRow(dataRow);
			}
			PersistenceHandler.update(dob);
		} catch (final Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
	}

	public static boolean removeLocalGroupActions(final Long resourceId, final Long elevateAccounId,
			final int clientType) {

		String resourceName = PersistenceHandler.getResourceName(resourceId);
		/**
		 * taking the current pmp account name and passing it to the code
		 */
		String elevateAccountName = PMPUtils.getAccountName(elevateAccounId);
		try {
			log.log(Level.FINE, "[ADMP] : Entered into remove ADMPAction Method");

			// No active session means nothing is left to revoke, and that counts as success.
			final Row rw = getActiveLocalGroupSessions(elevateAccounId);
			boolean isAccountNameModified = false;
			boolean revoked = false;
			if (rw == null) {
				return true;
			}
			// Both lists are read from the same PAM_LOCALGROUP_ActiveSelectedGroups row of this
			// session.
			String elevateGroups = getLocalGroupActiveSelectedGroups((Long) rw.get("LOCALGROUPACTIVESESSIONID"));
			String alreadyAvailableGroups = getLocalGroupActiveAvailableSelectedGroups(
					(Long) rw.get("LOCALGROUPACTIVESESSIONID"));
			// without the "domain/" prefix stored for windowsdomain resources: the revoke adds it again
			String activeElevateAccountName = rw.get("ACCOUNTNAME").toString().replaceFirst("^.*/", "");
			// take active name and current name and action asccordingly.
			if (!activeElevateAccountName.equals(elevateAccountName)) {
				isAccountNameModified = true;
				log.log(Level.WARNING,
						"[ADMP][GROUP DELEGATION][ACCOUNT][NAME] : The account name in active name and current name is different, accid:"
								+ elevateAccounId);
			}

			// A session with no stored groups returns false without an audit entry and keeps its
			// row.
			if (elevateGroups == null || "".equals(elevateGroups)) {
				return false;
			}
			/**
			 * Code to remove the account form the elevated group name and removing the
			 * values form the elevated account details table
			 */
			if (delegateLocalGroupAccount(resourceId, elevateAccountName, elevateGroups, alreadyAvailableGroups,
					clientType)) {
				revoked = true;
				log.log(Level.FINE,
						"[ADMP][GROUP DELEGATION][SUCCESS] : The elevated groups are delegated sucessfully "
								+ resourceId);
			} else {
				// The retry uses the stored name with its "domain/" part removed.
				// delegateLocalGroupAccount adds the prefix back for windowsdomain resources.
				if (isAccountNameModified) {
					if (delegateLocalGroupAccount(resourceId, activeElevateAccountName, elevateGroups,
							alreadyAvailableGroups, clientType)) {
						revoked = true;
						log.log(Level.FINE,
								"[ADMP][GROUP DELEGATION][ACCOUNT][CURENT FAILED][OLD SUCCESS] : Current pmp name is failed and using active account name is success accid:"
										+ elevateAccounId);
					} else {
						log.log(Level.INFO,
								"[ADMP][GROUP DELEGATION][FAILURE] : The elevated groups are delegated failed/partial "
										+ resourceId);
						// This audit comes after any entry delegateLocalGroupAccount already wrote
						// for the failed attempts.
						PersistenceHandler.resourceAudit(resourceName, elevateAccountName,
								I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"),
								AuditConstants.accountElevationRevokeFailed,
								I18N.getMsg("java.admp.audit.group.delegated.failed", new Object[0]), null, null,
								clientType);
					}
				} else {
					log.log(Level.INFO,
							"[ADMP][GROUP DELEGATION][FAILURE] : The elevated groups are delegated failed/partial "
									+ resourceId);
					PersistenceHandler.resourceAudit(resourceName, elevateAccountName,
							I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"),
							AuditConstants.accountElevationRevokeFailed,
							I18N.getMsg("java.admp.audit.group.delegated.failed", new Object[0]), null, null,
							clientType);
				}
			}
			// The session row is deleted only after a successful removal, so a failed
			// revocation keeps the row and can be attempted again.
			if (revoked) {
				deleteActiveLocalGroupSessions((Long) rw.get("LOCALGROUPACTIVESESSIONID"));
			}
			// true is returned even when revocation failed and was audited. Only a missing group
			// list or an exception returns false.
			return true;
		} catch (final Exception e) {
			log.log(Level.INFO, e.getMessage(), e);
			try {
				PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"),
						I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationRevokeFailed,
						I18N.getMsg("java.admp.audit.group.delegated.failed", new Object[0]), null, null, clientType);
			} catch (Exception le) {
				log.log(Level.WARNING, le.getMessage(), le);
			}
			return false;
		}
	}

	/**
	 * Provide data of elevated groups of LocalGroups
	 * 
	 * @param accountId - elevatedAccountID of the account
	 * @return row related to elevated accountId table
	 */
	private static Row getActiveLocalGroupSessions(final Long accountId) {
		try {

			// Every failure returns null, including lookup exceptions, which are not logged; the
			// caller treats null as no session.
			DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_ActiveSessions", "ACCOUNTID", accountId,
					true);
			if (dob.isEmpty()) {
				return null;
			}

			Row dtaRw = dob.getFirstRow("PAM_LOCALGROUP_ActiveSessions");
			if (dtaRw == null) {
				return null;
			}
			return dtaRw;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the GROUPNAMES stream of the session's selected-groups row as text, or "" on no row,
	 * a null column or an error.
	 */
	private static String getLocalGroupActiveSelectedGroups(Long sessionId) {
		String data = "";
		try {
			DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_ActiveSelectedGroups",
					"LOCALGROUPACTIVESESSIONID", sessionId);
			if (!dob.isEmpty()) {
				Row rx = dob.getFirstRow("PAM_LOCALGROUP_ActiveSelectedGroups");
				java.io.InputStream ioData = (java.io.InputStream) rx.get("GROUPNAMES");
				if (ioData != null) {
					data = IOUtils.toString(PasstrixCryptoUtil.safeToByteArray(ioData, 4111111L));
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
			return "";
		}
		return data;
	}

	/**
	 * AVAILABLEGROUPNAMES holds the groups the account already held at elevation time, or "" when
	 * there were none.
	 */
	private static String getLocalGroupActiveAvailableSelectedGroups(Long sessionId) {
		String data = "";
		try {
			DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_ActiveSelectedGroups",
					"LOCALGROUPACTIVESESSIONID", sessionId);
			if (!dob.isEmpty()) {
				Row rx = dob.getFirstRow("PAM_LOCALGROUP_ActiveSelectedGroups");
				java.io.InputStream ioData = (java.io.InputStream) rx.get("AVAILABLEGROUPNAMES");
				if (ioData != null) {
					data = IOUtils.toString(PasstrixCryptoUtil.safeToByteArray(ioData, 4111111L));
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
			return "";
		}
		return data;
	}
	/**
	 * perform the delegation of the account from the elevated group name
	 * 
	 * @param resourceId
	 * @param elevatedAccountName
	 * @param groups
	 * @param alreadyAvailableGroup
	 * @param clientType
	 * @return true for success, false for failure
	 */
	private static boolean delegateLocalGroupAccount(final Long resourceId, String elevatedAccountName,
			final String groups, final String alreadyAvailableGroup, final int clientType) {
		try {
			// Name, domain, DNS and sync type come from one ResourceDetails lookup. Credential
			// resolution then follows the same steps as elevateLocalAccount.
			final ResourceDetails rDetails = ResourceUtils.getResourceDetails(resourceId);
			final String resourceName = rDetails.getResourceName();
			final String domainName = rDetails.getDomainName();
			final String dnsName = rDetails.getDnsName();
			String userName = null;
			String password = null;
			Boolean isSSL = false;
			String errorGroups = "";
			final String res_syncType = rDetails.getResourceSyncType();
			boolean isWinDomain = "windowsdomain".equals(res_syncType);
			final HashMap winProps = PersistenceHandler.getWindowsDomainProperties(resourceId);
			final boolean isDomainSync = "windowsdomain".equals(winProps.get("ACCOUNTTYPE"));
			String syncDomainName = dnsName;
			if (isDomainSync) {
				Long[] syncDetails = ResourceUtils.isWinPasswordSyncConfigured(resourceId, true);
				String tempDomainName = PersistenceHandler.getResourceDomain(syncDetails[1]);
				syncDomainName = syncDomainName.equals(tempDomainName) ? syncDomainName : tempDomainName;
			}
			password = (String) winProps.get("USERPASSWORD");
			userName = syncDomainName + "\\" + winProps.get("USERNAME");
			// The same fallback applies: domain details replace the password when it is missing or
			// the domain is non-blank, and isSSL is taken from them.
			if (password == null || (domainName != null && !domainName.trim().equals(""))) {
				final Hashtable resHash = DiscoveryUtils.getDomainDetails(domainName);
				final String loginName = (String) resHash.get("LOGINNAME");
				password = (String) resHash.get("PASSWORD");
				isSSL = (Boolean) resHash.get("ISSSL");
				if (!loginName.contains("\\") && MSPUtil.isValid(domainName)) {
					userName = domainName.toLowerCase() + "\\" + loginName;
				}
			}
			if ((dnsName == null) || (password == null)) {
				return false;
			}
			password = password.replaceAll("\"", "PMP_DQ_CHAR");
			if (isWinDomain) {
				// This matches the prefix added on elevation, so a windowsdomain account is
				// removed as "domain/name".
				elevatedAccountName = domainName + "/" + elevatedAccountName;
			}
			// The false flag selects removal, and the already-held groups are passed along with
			// the full list.
			final Hashtable<String, List<Integer>> result = PamCppConnect.userToLocalGroup(dnsName, userName, password,
					elevatedAccountName, groups, false, alreadyAvailableGroup, isSSL);
			if (result == null) {
				PersistenceHandler.resourceAudit(resourceName, elevatedAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"),
						I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationRevokeFailed,
						I18N.getMsg("java.admp.audit.group.delegated.failed", new Object[0]), null, null, clientType);
				return false;
			}

			final Set<String> keys = result.keySet();
			final Iterator<String> itr = keys.iterator();
			int errorflag = 0;
			while (itr.hasNext()) {
				final String groupName = itr.next();
				final List<Integer> groupDetails = result.get(groupName);
				// Uses the same [0,0] failure test as elevation; the second value is not inspected
				// otherwise.
				if ((groupDetails.get(0) == 0) && (groupDetails.get(1) == 0)) {
					errorflag = 1;
					log.log(Level.INFO, "Account cant be reverted from this group - {0}", groupName);
					errorGroups += groupName + ",";
				}
			}
			if (errorflag == 1) {
				errorGroups = removeLastComma(errorGroups);
				PersistenceHandler.resourceAudit(resourceName, elevatedAccountName,I18NUtil.getMsg("java.AddAccountAction.NA"),
						I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationRevokeFailed,
						I18N.getMsg("java.lsp.audit.group.elevated.failed", new Object[] { errorGroups }),
						null, null, clientType);
				// This method audits its own failures, and removeLocalGroupActions audits again
				// whenever it gets false back.
				return false;
			}
			String reasonAudit = "";
			if ("".equals(alreadyAvailableGroup)) {
				reasonAudit = I18N.getMsg("java.admp.audit.group.delegated", new Object[] { groups });
			} else {
				reasonAudit = I18N.getMsg("java.local.audit.group.delegated",
						new Object[] { groups, alreadyAvailableGroup });
			}
			PersistenceHandler.resourceAudit(resourceName, elevatedAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"),
					I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationRevoked,
					reasonAudit, null, null, clientType);
			return true;
		} catch (final Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		} catch (Error er) {
			log.log(Level.INFO, "Error occured in delegateLocalGroupAccount dll {0}", er.getMessage());
		}
		return false;
	}

	/**
	 * delete the data form table Local Group Active Sessions
	 * 
	 * @param sessionId
	 */
	private static void deleteActiveLocalGroupSessions(final Long sessionId) {
		try {
			// Deletes by session id, so a later removeLocalGroupActions for the account finds no
			// session and returns true.
			final Criteria cr = new Criteria(
					new Column("PAM_LOCALGROUP_ActiveSessions", "LOCALGROUPACTIVESESSIONID"),
					sessionId, 0);
			PersistenceHandler.delete(cr);
		} catch (final Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
	}
	/**
	 * Returns the cached JSON of groups and their users for a resource, or "" when it is absent or
	 * unreadable; "" makes getLocalGroupList fetch afresh.
	 */
	private static String getLocalGroupWithUsers(Long resourceId) {
		String data = "";
		try {
			DataObject dob = PersistenceHandler.getObjects("PAM_ALLLOCALGROUPS", "RESOURCEID", resourceId);
			if (!dob.isEmpty()) {
				Row rx = dob.getFirstRow("PAM_ALLLOCALGROUPS");
				java.io.InputStream ioData = (java.io.InputStream) rx.get("GROUPNAMES");
				if (ioData != null) {
					data = IOUtils.toString(PasstrixCryptoUtil.safeToByteArray(ioData, 4111111L));
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
			return "";
		}
		return data;
	}
	/**
	 * Upserts the cached JSON for the resource, replacing any earlier list in full.
	 */
	private static void addLocalGroupWithUsers(Long resourceId, final String grpNames) {
		try {
			DataObject dob = PersistenceHandler.getObjects("PAM_ALLLOCALGROUPS", "RESOURCEID", resourceId);
			final Row dataRow = new Row("PAM_ALLLOCALGROUPS");
			dataRow.set("RESOURCEID", resourceId);
			dataRow.set("GROUPNAMES", grpNames);

			if (dob.isEmpty()) {
				dob.addRow(dataRow);
			} else {
				dob.updateRow(dataRow);
			}
			PersistenceHandler.update(dob);
		} catch (final Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/**
	 * remove the elevated account from local groups when the accounts or resources
	 * of the given password ids are deleted.
	 * 
	 * @param passIds
	 * @param loginUser
	 * @param ipAddress
	 * @param deleteType
	 * @param clientType
	 */
	public static void removeLocalGroupatAccResDelete(final Long[] passIds, final String loginUser,
			final String ipAddress, final Long deleteType, final int clientType) {
		try {
			log.log(Level.FINE, "[ADMP] : Entered into delete [account] ADMPAction Method");
			// The try surrounds the whole loop, so an exception for one id stops processing of the
			// remaining ids.
			for (Long id : passIds) {
				final Long elevateAccounId = ResourceUtils.getAccountId(id);
				final Long resourceId = ResourceUtils.getResourceIdFromAccountId(elevateAccounId);
				removeLocalGroupActions(resourceId, elevateAccounId, clientType);
			}
		} catch (Exception e) {
			log.log(Level.INFO, e.getMessage(), e);
		}
	}

	/**
	 * Modify status of elevated account while checkIN operation of account.
	 * 
	 * @param accId
	 */
	public static void updateActiveLSPSession(final Long accId) {
		try {
			// Marks the account's session as checked in, and deleteActiveLSPSession() later
			// revokes every session so marked.
			DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_ActiveSessions", "ACCOUNTID", accId);
			final Row dataRow = dob.isEmpty() ? new Row("PAM_LOCALGROUP_ActiveSessions") : dob.getFirstRow("PAM_LOCALGROUP_ActiveSessions");
			dataRow.set("ISCHECKIN", true);
			// With no existing session the new row is never added, so no session is created for
			// the account.
			if (!dob.isEmpty()) {
				dob.updateRow(dataRow);
			}
			PersistenceHandler.update(dob);
		} catch (final Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/**
	 * delete active LSP checkIn status sessions from Local Group Active Sessions table
	 */
	public static void deleteActiveLSPSession() {
		try {
			// Revokes each checked-in session with client type 1. A successful revoke deletes its
			// own row, while failed ones stay flagged for the next call.
			DataObject dob = PersistenceHandler.getObjects("PAM_LOCALGROUP_ActiveSessions", "ISCHECKIN",
					Boolean.valueOf(true));
			if (!dob.isEmpty()) {
				final Iterator<Row> iters = dob.getRows("PAM_LOCALGROUP_ActiveSessions");
				while (iters.hasNext()) {
					final Row rx = iters.next();
					final Long accid = (Long) rx.get("ACCOUNTID");
					// An exception while resolving one account stops the loop for the rest of the
					// rows.
					final Long rescID = ResourceUtils.getResourceIdFromAccountId(accid);
					removeLocalGroupActions(rescID, accid, 1);
				}
			}
		} catch (final Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
	}

	/**
	 * delete accountId from Local Group Active Sessions table
	 * 
	 * @param accId
	 */
	public static void deleteActiveLSPSession(final long accId) {
		try {
			// Deletes the account's session row without any connector call, so
			// removeLocalGroupActions afterwards finds no session for this account.
			Criteria crit = new Criteria(new Column("PAM_LOCALGROUP_ActiveSessions", "ACCOUNTID"), Long.valueOf(accId),
					0);
			PersistenceHandler.delete(crit);
		} catch (final Exception e) {
			log.log(Level.WARNING, e.getMessage(), e);
		}
	}
}
