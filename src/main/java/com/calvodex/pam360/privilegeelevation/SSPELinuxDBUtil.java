/*
 * Reads and writes the database rows that tie Linux resources and accounts to privileged elevation
 * accounts and to command groups, and checks commands against those groups. Mapping writes build
 * Row objects in a fresh DataObject and persist them with one update call, while deletes use
 * column Criteria. The allow checks load a target's group ids and expand each group through
 * CommandControlUtils into a set of command strings. They then test exact membership and write a
 * resource audit entry when a command is refused. The write helpers log and rethrow failures,
 * while the delete-all and allow-check methods log them and return false.
 */
package com.calvodex.pam360.privilegeelevation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.calvodex.amp.utils.CommandControlUtils;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.zoho.mickey.ds.Records;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSPELinuxDBUtil {
    /**
     * Messages are logged under SSPrivilegeElevationUtil's class name rather than this class's.
     */
    private static final Logger LOGGER = Logger.getLogger(SSPrivilegeElevationUtil.class.getName());

	/**
	 * Resource-level elevation is stored by SSPrivilegeElevationUtil; this method only forwards
	 * the four arguments and its result.
	 */
	public static boolean updatePrivilegedAccountForResource(Long resourceID,Long privilegedAccountID,Long domainResourceID, String accountType) throws Exception {
		return SSPrivilegeElevationUtil.updateResElevationAccountDetails(resourceID, privilegedAccountID, domainResourceID, accountType);
	}

	/**
	 * Replaces the account's elevation mapping: every PAM_SSPEAccountElevationAccount row for the
	 * local account is deleted, then one new row with the privileged account, domain resource and
	 * type is inserted.
	 */
	public static boolean updatePrivilegedAccountForAccount(Long accountID, Long privilegedAccountID, Long domainResourceID, String accountType) throws DataAccessException {
		
		boolean isDBUpdateSuccess = false;
		DataObject elevationDobj = PersistenceHandler.getNewDO();
		Criteria criteria = new Criteria(Column.getColumn("PAM_SSPEAccountElevationAccount", "ACCOUNTID_LOCAL"), accountID, QueryConstants.EQUAL);
		try {
			// The delete and the insert are separate persistence calls, so if the insert below
			// fails, the old row is already gone and the method throws.
			PersistenceHandler.persistence.delete(criteria);
		}
		catch(Exception e) {			
			LOGGER.severe(" Exception from updateResElevationAccountDetails "+ e);
			throw e;
		}
		try {
			Row elevationRow = new Row("PAM_SSPEAccountElevationAccount");
			elevationRow.set("ACCOUNTID_LOCAL", accountID);
	        elevationRow.set("ACCOUNTID_PRIVILEGED", privilegedAccountID);
	        elevationRow.set("DOMAINRESOURCEID", domainResourceID);
	        elevationRow.set("ACCOUNTTYPE", accountType);
			elevationDobj.addRow(elevationRow);
			PersistenceHandler.persistence.update(elevationDobj);
			// Reached only after the update succeeds; every failure rethrows, so this method
			// returns true or throws.
			isDBUpdateSuccess = true;
		}catch(Exception e) {			
			LOGGER.severe(" Exception from addPrivilegedAccountForAccount "+ e);
			throw e;
		}
		return isDBUpdateSuccess;
	}

    /**
     * Add Privileged Command Groups Mapping for Linux Resources
     * 
     * @param resourceId Long
     * @param commandGroupIds List<Long>
     * @return true when the mapping is stored
     * @throws DataAccessException
     */
	public static boolean addCommandGroupsMappingForResource(long resourceId, List<Long> commandGroupIds) throws DataAccessException {
		
		boolean isDBUpdateSuccess = false;
		DataObject commandsDobj = PersistenceHandler.getNewDO();
	
		try {
			// Rows are only added and never compared with existing mappings. An empty list
			// persists an empty DataObject and still returns true. A null list throws here, and
			// the exception is rethrown after logging.
			for (Long commandGroupId : commandGroupIds) {
				Row elevationRow = new Row("PAM_SSPEResourceCommandGroup");
				elevationRow.set("RESOURCE_ID", resourceId);
				elevationRow.set("COMMAND_GROUP_ID", commandGroupId);
				commandsDobj.addRow(elevationRow);
			}
			PersistenceHandler.persistence.update(commandsDobj);
			isDBUpdateSuccess = true;
		} catch(Exception e) {			
			LOGGER.severe(" Exception from addCommandGroupsMappingForResource "+ e);
			throw e;
		}
		return isDBUpdateSuccess;
	}


    /**
     * Add Privileged Command Groups Mapping for Linux Accounts
     * 
     * @param accountId Long
     * @param commandGroupIds List<Long>
     * @return true when the mapping is stored
     * @throws DataAccessException
     */
    public static boolean addCommandGroupsMappingForAccount(long accountId, List<Long> commandGroupIds) throws DataAccessException {
		
		boolean isDBUpdateSuccess = false;
		DataObject commandsDobj = PersistenceHandler.getNewDO();
	
		try {
			// Same append-only pattern as the resource variant, keyed by ACCOUNT_ID in
			// PAM_SSPEAccountCommandGroup.
			for (Long commandGroupId : commandGroupIds) {
				Row elevationRow = new Row("PAM_SSPEAccountCommandGroup");
				elevationRow.set("ACCOUNT_ID", accountId);
				elevationRow.set("COMMAND_GROUP_ID", commandGroupId);
				commandsDobj.addRow(elevationRow);
			}
			PersistenceHandler.persistence.update(commandsDobj);
			isDBUpdateSuccess = true;
		} catch(Exception e) {			
			LOGGER.severe(" Exception from addCommandGroupsMappingForAccount "+ e);
			throw e;
		}
		return isDBUpdateSuccess;
	}
	
	/**
	 * Deletes only the listed group mappings for the resource.
	 */
	public static boolean deleteCommandGroupMappingForResource(long resourceId, String[] commandGroupIds) throws DataAccessException {
		return deleteCommandGroupMappingForResource(resourceId, commandGroupIds, false);
	}
	/**
	 * With noCommandGroupIdCheck true, every mapping of the resource is removed and
	 * commandGroupIds is ignored, so null is accepted. Otherwise rows must match both the resource
	 * id and one of the ids in the IN list.
	 */
	public static boolean deleteCommandGroupMappingForResource(long resourceId, String[] commandGroupIds, boolean noCommandGroupIdCheck) throws DataAccessException {

		boolean isDBUpdate = false;
		try {
			Criteria deleteResourceCriteria = new Criteria(Column.getColumn("PAM_SSPEResourceCommandGroup", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);

			if (noCommandGroupIdCheck) {
				PersistenceHandler.persistence.delete(deleteResourceCriteria);
			} else {
				Criteria deleteCommandsCriteria =  new Criteria(Column.getColumn("PAM_SSPEResourceCommandGroup", "COMMAND_GROUP_ID"), commandGroupIds, QueryConstants.IN);
				Criteria combinedCriteria =  deleteResourceCriteria.and(deleteCommandsCriteria);
				PersistenceHandler.persistence.delete(combinedCriteria);
			}
		} catch(Exception e) {			
			LOGGER.severe(" Exception from deleteCommandGroupMappingForResource "+ e);
			throw e;
		}
		// The flag is not set in either branch, so this returns false after a completed delete;
		// only an escaping exception reports failure.
		return isDBUpdate;
	}

	public static boolean deleteCommandGroupMappingForAccount(long accountId, String[] commandGroupIds) throws DataAccessException {
		return deleteCommandGroupMappingForAccount(accountId, commandGroupIds, false);
	}
	/**
	 * Same two modes as the resource variant, applied to PAM_SSPEAccountCommandGroup.
	 */
	public static boolean deleteCommandGroupMappingForAccount(long accountId, String[] commandGroupIds, boolean noCommandGroupIdCheck) throws DataAccessException {

		boolean isDBUpdate = false;
		try {
			Criteria deleteAccountCriteria = new Criteria(Column.getColumn("PAM_SSPEAccountCommandGroup", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);

			if (noCommandGroupIdCheck) {
				PersistenceHandler.persistence.delete(deleteAccountCriteria);
			} else {
				Criteria deleteCommandsCriteria =  new Criteria(Column.getColumn("PAM_SSPEAccountCommandGroup", "COMMAND_GROUP_ID"), commandGroupIds, QueryConstants.IN);
				Criteria combinedCriteria =  deleteAccountCriteria.and(deleteCommandsCriteria);
				PersistenceHandler.persistence.delete(combinedCriteria);
				// Only the filtered branch sets the flag, so a whole-account delete returns false
				// even when it completes.
				isDBUpdate =true;
			}
		} catch(Exception e) {			
			LOGGER.severe(" Exception from deleteCommandGroupMappingForAccount "+ e);
			throw e;
		}
		return isDBUpdate;
	}

	public static List<Long> getMappedCommandGroupIdsForResource(long resourceId) throws DataAccessException {

		Criteria resourceIdCriteria = new Criteria(Column.getColumn("PAM_SSPEResourceCommandGroup", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
		// Each matching record contributes its COMMAND_GROUP_ID. No mappings yields an empty list,
		// and the allow checks then refuse every command.
		Query query = QueryConstructor.get("PAM_SSPEResourceCommandGroup",resourceIdCriteria);

		List<Long> commandGroups = Records.query(query).stream().map(mapping ->mapping.getLong("COMMAND_GROUP_ID")).collect(Collectors.toList());

		return commandGroups;		
	}

	public static List<JSONObject> getMappedCommandGroupIdsAndNamesForResource(long resourceId) throws DataAccessException {

		Criteria resourceIdCriteria = new Criteria(Column.getColumn("PAM_SSPEResourceCommandGroup", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
		SelectQuery selectQuery = new SelectQueryImpl(new Table("PAM_SSPEResourceCommandGroup"));
		selectQuery.setCriteria(resourceIdCriteria);
		// The join on COMMAND_GROUP_ID brings in COMMAND_GROUP_NAME from AMP_COMMANDS_GROUP for
		// each mapping row.
		Join join = new Join(new Table("PAM_SSPEResourceCommandGroup"), new Table("AMP_COMMANDS_GROUP"), new String[] { "COMMAND_GROUP_ID" },new String[] { "COMMAND_GROUP_ID" }, 1);
		selectQuery.addJoin(join);

		// Each record becomes one object; for example, group 12 named "Basic" gives
		// {"commandGroupId":12,"commandGroupName":"Basic"}.
		List<JSONObject> commandGroups = Records.query(selectQuery).stream().map(mapping ->{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("commandGroupId", mapping.getLong("COMMAND_GROUP_ID"));
			jsonObject.put("commandGroupName",mapping.getString("COMMAND_GROUP_NAME"));
			return jsonObject;
		}).collect(Collectors.toList());

		return commandGroups;		
	}

	public static List<Long> getMappedCommandGroupIdsForAccount(long accountId) throws DataAccessException {

		Criteria accountIdCriteria = new Criteria(Column.getColumn("PAM_SSPEAccountCommandGroup", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		// Account mappings live in their own table and are never merged with the resource's
		// mappings here.
		Query query = QueryConstructor.get("PAM_SSPEAccountCommandGroup",accountIdCriteria);

		List<Long> commandGroups = Records.query(query).stream().map(mapping ->mapping.getLong("COMMAND_GROUP_ID")).collect(Collectors.toList());

		return commandGroups;		
	}
	
	public static List<JSONObject> getMappedCommandGroupIdsAndNamesForAccount(long accountId) throws DataAccessException {

		Criteria resourceIdCriteria = new Criteria(Column.getColumn("PAM_SSPEAccountCommandGroup", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
		SelectQuery selectQuery = new SelectQueryImpl(new Table("PAM_SSPEAccountCommandGroup"));
		selectQuery.setCriteria(resourceIdCriteria);
		// Same name-lookup join as the resource variant, starting from the account mapping table.
		Join join = new Join(new Table("PAM_SSPEAccountCommandGroup"), new Table("AMP_COMMANDS_GROUP"), new String[] { "COMMAND_GROUP_ID" },new String[] { "COMMAND_GROUP_ID" }, 1);
		selectQuery.addJoin(join);

		List<JSONObject> commandGroups = Records.query(selectQuery).stream().map(mapping ->{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("commandGroupId", mapping.getLong("COMMAND_GROUP_ID"));
			jsonObject.put("commandGroupName",mapping.getString("COMMAND_GROUP_NAME"));
			return jsonObject;
		}).collect(Collectors.toList());

		return commandGroups;		
	}
	
	public static JSONObject getSelectedSSPEAccountForAccount(String accountId) throws DataAccessException {
		
		JSONObject result = new JSONObject();
		
        // accountId arrives as a String and is compared directly against ACCOUNTID_LOCAL.
        Criteria accountIdCriteria = new Criteria(Column.getColumn("PAM_SSPEAccountElevationAccount", "ACCOUNTID_LOCAL"),
                accountId, QueryConstants.EQUAL);
        SelectQuery privAcccountQuery = new SelectQueryImpl(Table.getTable("PAM_SSPEAccountElevationAccount"));
        privAcccountQuery.addSelectColumn(new Column("PAM_SSPEAccountElevationAccount", "ACCOUNTID_LOCAL"));
        privAcccountQuery.addSelectColumn(new Column("PAM_SSPEAccountElevationAccount", "ACCOUNTID_PRIVILEGED"));
        privAcccountQuery.addSelectColumn(new Column("PAM_SSPEAccountElevationAccount", "DOMAINRESOURCEID"));
        privAcccountQuery.addSelectColumn(new Column("PAM_SSPEAccountElevationAccount", "ACCOUNTTYPE"));
        privAcccountQuery.addSelectColumn(new Column("PAM_SSPEAccountElevationAccount", "SSPELASTPINGTIME"));
        privAcccountQuery.setCriteria(accountIdCriteria);

        DataObject privAcccountdObj = PersistenceHandler.persistence.get(privAcccountQuery);
        // Any size other than -1 is taken as a match and only the first row is read; otherwise the
        // result carries just IS_SUCCESS false.
        if(privAcccountdObj.size("PAM_SSPEAccountElevationAccount") != -1){
        	Row row = privAcccountdObj.getFirstRow("PAM_SSPEAccountElevationAccount");
            Long accountID = (Long)row.get("ACCOUNTID_PRIVILEGED");
            Long domainResourceID = (Long)row.get("DOMAINRESOURCEID");
            String accountType = (String)row.get("ACCOUNTTYPE");
            String sspeLastPingTime = (String)row.get("SSPELASTPINGTIME");
            Long accountIdLocal = (Long)row.get("ACCOUNTID_LOCAL");
	        result.put("IS_SUCCESS", true);
            result.put("ACCOUNTID",accountID);
            result.put("DOMAINRESOURCEID",domainResourceID);
            // Only the account type is HTML-encoded, while the ids and ping time are put as read;
            // callers must use the key ACCOUNTYPE as spelled.
            result.put("ACCOUNTYPE", PasstrixliteUtil.encodeHTML(accountType));
            result.put("SSPELASTPINGTIME", sspeLastPingTime);
            result.put("ACCOUNTIDLOCAL", accountIdLocal);
        }
        else{
        	result.put("IS_SUCCESS", false);
        }
        return result;
	}


	public static boolean deletePrivilgedAccountForResource(Long resourceIDLongValue) {

		boolean isSuccess = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("PAM_ResElevationAccounts", "RESOURCEID"), resourceIDLongValue, QueryConstants.EQUAL);
			// The null id array is never read, because noCommandGroupIdCheck is true and every
			// command-group mapping of the resource is deleted before the PAM_ResElevationAccounts
			// rows.
			deleteCommandGroupMappingForResource(resourceIDLongValue, null, true);
			PersistenceHandler.persistence.delete(criteria);
			isSuccess = true;
		} catch(Exception ex) {
			// Any failure is logged and reported as false, and since the two deletes are separate,
			// a failure in the second leaves the first done.
			LOGGER.severe(" Exception during clearSSPEDetails "+ ex);
		}
		return isSuccess;
	}


	public static boolean deletePrivilgedAccountForAccount(Long accountId) {
		
		boolean isSuccess = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("PAM_SSPEAccountElevationAccount", "ACCOUNTID_LOCAL"), accountId, QueryConstants.EQUAL);
			// Here the elevation row is removed first and the command-group mappings second, the
			// reverse of the resource variant.
			PersistenceHandler.persistence.delete(criteria);
			deleteCommandGroupMappingForAccount(accountId, null, true);
			isSuccess = true;
		} catch(Exception ex) {
			LOGGER.severe(" Exception during clearSSPEDetails "+ ex);
		}
		return isSuccess;
	}

	public static boolean isCommandAllowedForResource(Long resourceId, String command, String ipAddress) {
		boolean result = false;
		try {
			// Resource checks use only resource-level groups; account mappings are not consulted.
			List<Long> commandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForResource(resourceId);
			boolean isCommandAllowed = isCommandinCommandGroups(command, commandGroupIds);
			// A refusal writes a resource audit entry whose reason is the unauthorized-command
			// constant, " - ", and the command, attributed to "System" with no account name.
			if (!isCommandAllowed) {
				String reason = PAMAuditConstants.unauthorizedCommandExecuted + " - " + command;
				PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId), null, "N/A", ipAddress,
				PAMAuditConstants.unauthorizedCommandExecuted, reason, "System", null);
			}
			return isCommandAllowed;
		} catch(Exception ex) {
			// Any exception, including one from the lookup or the audit write, is logged and
			// yields false, so errors deny the command.
			LOGGER.severe(" Exception during isCommandAllowedForResource "+ ex);			
		}
		return result;
	}

	public static boolean isCommandAllowedForAccount(Long resourceId,Long accountId, String command, String ipAddress) {
		boolean result = false;
		try {
			List<Long> commandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForAccount(accountId);
			boolean isCommandAllowed = isCommandinCommandGroups(command, commandGroupIds);
			if (!isCommandAllowed) {
				String reason = PAMAuditConstants.unauthorizedCommandExecuted + " - " + command;
				// The account name is the first element of the array returned for the account's
				// password id.
				PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId), PersistenceHandler.getAccountName(PersistenceHandler.getPasswordId(accountId))[0], "N/A", ipAddress,
				PAMAuditConstants.unauthorizedCommandExecuted, reason, "System",null);
			}
			return isCommandAllowed;
		} catch(Exception ex) {
			LOGGER.severe(" Exception during isCommandAllowedForAccount "+ ex);			
		}
		return result;
	}


	/**
	 * Builds the union of commands from all groups and tests exact string equality. With groups
	 * holding "ls" and "cat", "ls" passes but "ls -l" and " ls" fail. An empty group list always
	 * gives false.
	 */
	public static boolean isCommandinCommandGroups(String command, List<Long> commandGroupIds) {

		HashSet<String> allowedCommands = new HashSet<String>();
		
		for(Long commandGroupId: commandGroupIds) {
			List<JSONObject> commandDetails = new ArrayList<JSONObject>();
			JSONObject commandsJson = CommandControlUtils.getCommandsForCommandGroup(commandGroupId);
            // Only the presence of the isSuccess key is checked, not its value, and a group whose
            // JSON lacks it contributes nothing.
            if (commandsJson.has("isSuccess")) {
                JSONArray commandsArray = commandsJson.getJSONArray("commands");
                for (int iterator = 0; iterator < commandsArray.length(); iterator++) {
                    JSONObject commandJson = commandsArray.getJSONObject(iterator);
                    if (commandJson.has("command")) {
                        allowedCommands.add(commandJson.getString("command"));
                    }
                }
            }
		}

		return allowedCommands.contains(command);
	}

	/**
	 * Returns the set of commands reachable through the resource's groups, in no defined order.
	 */
	public static HashSet<String> getCommandsAsListConfiguredForResource(Long resourceId) throws DataAccessException {
		List<Long> commandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForResource(resourceId);
		return getCommandsAsListinCommandGroups(commandGroupIds);
	}

	public static HashSet<String> getCommandsAsListConfiguredForAccount(Long accountId) throws DataAccessException {
		List<Long> commandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForAccount(accountId);
		return getCommandsAsListinCommandGroups(commandGroupIds);
	}

	
	/**
	 * Joins the resource's command set into one newline-terminated string.
	 */
	public static String getCommandsAsNewlinedStringConfiguredForResource(Long resourceId) throws DataAccessException {
		List<Long> commandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForResource(resourceId);
		return convertListToNewlinedString(getCommandsAsListinCommandGroups(commandGroupIds));
	}

	public static String getCommandsAsNewlinedStringConfiguredForAccount(Long accountId) throws DataAccessException {
		List<Long> commandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForAccount(accountId);
		return convertListToNewlinedString(getCommandsAsListinCommandGroups(commandGroupIds));
	}

	/**
	 * Each command is followed by a newline, including the last. So {"ls","cat"} yields two lines
	 * each ending in "\n", and an empty set yields an empty string. Line order follows HashSet
	 * iteration and is not sorted.
	 */
	public static String convertListToNewlinedString(HashSet<String> commands) {
		StringBuilder resultBuilder = new StringBuilder();
		for(String command : commands) {
			resultBuilder.append(command+"\n");
		}
		return resultBuilder.toString();
	}

	/**
	 * Same expansion as isCommandinCommandGroups but returns the set itself, so a command shared
	 * by several groups appears once.
	 */
	public static HashSet<String> getCommandsAsListinCommandGroups(List<Long> commandGroupIds){
		HashSet<String> allowedCommands = new HashSet<String>();
		
		for(Long commandGroupId: commandGroupIds) {
			List<JSONObject> commandDetails = new ArrayList<JSONObject>();
			JSONObject commandsJson = CommandControlUtils.getCommandsForCommandGroup(commandGroupId);
            if (commandsJson.has("isSuccess")) {
                JSONArray commandsArray = commandsJson.getJSONArray("commands");
                for (int iterator = 0; iterator < commandsArray.length(); iterator++) {
                    JSONObject commandJson = commandsArray.getJSONObject(iterator);
                    if (commandJson.has("command")) {
                        allowedCommands.add(commandJson.getString("command"));
                    }
                }
            }
		}
        return allowedCommands;		
	}
	
	/**
	 * Collects numeric commandId values instead of command strings; entries without commandId are
	 * skipped, and ids repeated across groups collapse into one.
	 */
	public static HashSet<Long> getCommandIdsAsListinCommandGroups(List<Long> commandGroupIds){
		HashSet<Long> allowedCommands = new HashSet<Long>();
		
		for(Long commandGroupId: commandGroupIds) {
			List<JSONObject> commandDetails = new ArrayList<JSONObject>();
			JSONObject commandsJson = CommandControlUtils.getCommandsForCommandGroup(commandGroupId);
            if (commandsJson.has("isSuccess")) {
                JSONArray commandsArray = commandsJson.getJSONArray("commands");
                for (int iterator = 0; iterator < commandsArray.length(); iterator++) {
                    JSONObject commandJson = commandsArray.getJSONObject(iterator);
                    if (commandJson.has("commandId")) {
                        allowedCommands.add(commandJson.getLong("commandId"));
                    }
                }
            }
		}
        return allowedCommands;		
	}

}
