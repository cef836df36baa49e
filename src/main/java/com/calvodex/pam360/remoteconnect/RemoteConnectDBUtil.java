/*
 * Reads and writes remote-connect records through PersistenceHandler: per-user enable flags kept
 * in two separate access tables, one-time session tokens, connection details looked up by resource
 * and account, and per-session logon settings. Every method is static and builds its own query or
 * DataObject, so no state is shared beyond the logger. Tokens follow a set order: addSessionToken
 * stores an encrypted token and returns its id. authenticateRCOneTimeSessionToken later matches
 * the plain token by that id, resource and account, and deletes the row through
 * invalidateRCOneTimeSessionToken when the token mismatches or has expired.
 */
package com.calvodex.pam360.remoteconnect;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.mobileapi.PMPAPIException;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConnectDBUtil
{
	private static Logger logger = Logger.getLogger(RemoteConnectDBUtil.class.getName());
	/**
	 * Upserts the single access row for one user: an UPDATE query on the existing row when a
	 * lookup finds one, otherwise a new row inserted through a fresh DataObject. Both branches set
	 * the flag to true, so the return is true whenever no exception escapes.
	 */
	public static boolean updateUserRemoteConnectAccessStatus(Long userId, boolean status) throws Exception {
		boolean isRemoteConnectStatusUpdated = false;
		Column column = new Column("PAM_USERSREMOTECONNECTACCESSDETAILS","USER_ID");
		Criteria crit = new Criteria(column , userId, QueryConstants.EQUAL);
		DataObject dataObj = PersistenceHandler.getObjects("PAM_USERSREMOTECONNECTACCESSDETAILS",crit);
		// The lookup result is used only to choose between update and insert; the update reuses
		// the same criteria rather than the fetched row.
		if(dataObj.containsTable("PAM_USERSREMOTECONNECTACCESSDETAILS"))
		{
			UpdateQueryImpl query=new UpdateQueryImpl("PAM_USERSREMOTECONNECTACCESSDETAILS");
			query.setCriteria(crit);
			query.setUpdateColumn("ENABLED", status);
			PersistenceHandler.persistence.update(query); 
			isRemoteConnectStatusUpdated = true;
		}
		else
		{
			DataObject dobj = PersistenceHandler.getNewDO();
			Row actionRow = new Row("PAM_USERSREMOTECONNECTACCESSDETAILS");
			actionRow.set("USER_ID",userId);
			actionRow.set("ENABLED",status);
			dobj.addRow(actionRow);
			PersistenceHandler.persistence.update(dobj);
			isRemoteConnectStatusUpdated = true;
		}
		return isRemoteConnectStatusUpdated;
	}

	/**
	 * Returns false when the user has no access row, so absence means not allowed; when a row
	 * exists its ENABLED value is unboxed directly.
	 */
	public static boolean isRemoteConnectAccessAllowed(Long userId) throws Exception {
		boolean isRemoteConnectAccessAllowed = false;
		DataObject obj = PersistenceHandler.getObjects("PAM_USERSREMOTECONNECTACCESSDETAILS","USER_ID",userId);
		if(obj.containsTable("PAM_USERSREMOTECONNECTACCESSDETAILS")) {
			Row row = obj.getRow("PAM_USERSREMOTECONNECTACCESSDETAILS");
			isRemoteConnectAccessAllowed = (Boolean) row.get("ENABLED");
		}
		return isRemoteConnectAccessAllowed;
	}

	/**
	 * Inserts one token row for a resource, account and user, storing the token encrypted and
	 * stamping CREATED_TIME with the current time, which the expiry check in
	 * authenticateRCOneTimeSessionToken compares against.
	 */
	public static Long addSessionToken(long resourceId,long accountId, long userId, String authToken) throws Exception 
	{
		Long tokenId = -1L;
    	DataObject dObj = PersistenceHandler.getNewDO();
        Row tokenRow = new Row("PAM_RCLinuxSessionTokens");
        tokenRow.set("RESOURCE_ID", resourceId);
        tokenRow.set("ACCOUNT_ID", accountId);
        tokenRow.set("USER_ID", userId);
        tokenRow.set("AUTHTOKEN", PasstrixCryptoUtil.encrypt(authToken));
        tokenRow.set("CREATED_TIME", new Timestamp(System.currentTimeMillis()));
        dObj.addRow(tokenRow);
        PersistenceHandler.update(dObj);
        // The returned id is whatever TOKEN_ID the row holds after the update call, replacing the
        // -1 default; callers pass this id back when authenticating.
        tokenId = (Long)tokenRow.get("TOKEN_ID");
        return tokenId;
	}
	
	/**
	 * Lists the applications linked to an operating-system name. The query joins application
	 * connections to their resource types and then to the resource-system table, and keeps only
	 * rows whose OPERATINGSYSTEM equals resType. Each row becomes an object with AppId, AppName
	 * and FilePath, and the array is empty when nothing matches.
	 */
	public static JSONArray fetchApplicationDetails(String resType) throws DataAccessException {
		JSONArray resultJson = new JSONArray();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PAM_ApplicationConnection"));
		selectQuery.addSelectColumn(Column.getColumn("PAM_ApplicationConnection", "*"));
		selectQuery.addJoin(new Join("PAM_ApplicationConnection", "PAM_RESOURCETYPESFORAPP",
				new String[] { "APPID" }, new String[] { "APPID" }, "PAM_ApplicationConnection", "PAM_RESOURCETYPESFORAPP", Join.INNER_JOIN));
		selectQuery.addJoin(new Join("PAM_RESOURCETYPESFORAPP", "Ptrx_ResourceSystem",
				new String[] { "RESOURCE_TYPE" }, new String[] { "OSID" }, "PAM_RESOURCETYPESFORAPP", "Ptrx_ResourceSystem", Join.INNER_JOIN));
		Criteria criteria = new Criteria( Column.getColumn("Ptrx_ResourceSystem", "OPERATINGSYSTEM"), resType, QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		DataObject dobj = PersistenceHandler.persistence.get(selectQuery);
		Iterator iterator = dobj.getRows("PAM_ApplicationConnection");
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			JSONObject json = new JSONObject();
			json.put("AppId", row.get("APPID"));
			json.put("AppName", row.get("APP_NAME"));
			json.put("FilePath", row.get("FILE_PATH"));
			resultJson.put(json);
		}
		return resultJson;
	}
	/**
	 * Looks up the operating-system name of a resource through its resource-system membership and
	 * returns true only for Linux, Windows or WindowsDomain, compared case-insensitively. It
	 * returns false when no membership row exists, and a resId that is not numeric makes
	 * Long.parseLong throw.
	 */
	private static boolean verifyWinSCPResource(String resId) throws DataAccessException {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Ptrx_ResourceSystem"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_ResourceSystem", "OSID"));
		selectQuery.addSelectColumn(Column.getColumn("Ptrx_ResourceSystem", "OPERATINGSYSTEM"));
		selectQuery.addJoin(new Join("Ptrx_ResourceSystem", "Ptrx_ResourceSystemMembers", new String[] { "OSID" }, new String[] { "OSID" }, "Ptrx_ResourceSystem", "Ptrx_ResourceSystemMembers", Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("Ptrx_ResourceSystemMembers", "RESOURCEID"),Long.parseLong(resId), QueryConstants.EQUAL);
		selectQuery.setCriteria(criteria);
		DataObject dobj = PersistenceHandler.persistence.get(selectQuery);
		if (dobj.containsTable("Ptrx_ResourceSystem")) {
			Row row = dobj.getRow("Ptrx_ResourceSystem");
			String resType = (String) row.get("OPERATINGSYSTEM");
			if (resType.equalsIgnoreCase("Linux") || resType.equalsIgnoreCase("Windows") || resType.equalsIgnoreCase("WindowsDomain")) {
				return true;
			}
		}
		return false;
	}

/**
 * Builds a Port, DBName and ConnectionMode object for a resource and account, with each value
 * starting as an empty string. For the three operating systems accepted by the resource-type
 * check, only SSHPORT is read from the resource table. For any other resource, PORT and PROMPTS
 * come from the resource sync row and the default database from the account row.
 */
public static JSONObject fetchPortAndDBDetails(String resId,String accId) throws Exception {
	String port ="";
	String dbName ="";
	String connectionMode="";
	JSONObject result = new JSONObject();
	if(!verifyWinSCPResource(resId)) {
		DataObject dObj = PersistenceHandler.getObjects("Ptrx_ResourceSync", "RESOURCEID",Long.parseLong(resId));
		if (dObj != null && dObj.containsTable("Ptrx_ResourceSync")) {
			Row row = dObj.getRow("Ptrx_ResourceSync");
			// String.valueOf on a null column value yields the text "null", not "", so a row that
			// exists with an empty PORT gives Port "null".
			port = String.valueOf(row.get("PORT"));
			connectionMode= String.valueOf(row.get("PROMPTS"));
		}
		DataObject dObj2 = PersistenceHandler.getObjects("Ptrx_AccDefaultDatabase", "ACCOUNTID",Long.parseLong(accId));
		if (dObj2 != null && dObj2.containsTable("Ptrx_AccDefaultDatabase")) {
			Row row = dObj2.getRow("Ptrx_AccDefaultDatabase");
			dbName = String.valueOf(row.get("DEFAULTDATABASE"));
		}
	}
	else {
		DataObject dObj = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID",Long.parseLong(resId));
		if (dObj != null && dObj.containsTable("Ptrx_Resource")) {
			Row row = dObj.getRow("Ptrx_Resource");
			port = String.valueOf(row.get("SSHPORT"));
		}
	}
	// Missing rows leave the initial empty strings, so every key is always present; for the SSH
	// branch DBName and ConnectionMode stay "".
	result.put("Port", port);
	result.put("DBName", dbName);
	result.put("ConnectionMode", connectionMode);
	return result;
}

	/**
	 * Validates a one-time token for a given token id, resource and account, and returns the
	 * matching DataObject on success without deleting the row. A null token, an empty token or the
	 * literal text "null" in any case is rejected before any lookup. All failures surface as
	 * PMPAPIException, and the outer catch rethrows unchanged.
	 */
	public static DataObject authenticateRCOneTimeSessionToken(String appToken, long resourceId,long accountId, long tokenId) throws Exception
	 {
		 try
		 {
			 if (appToken == null || "".equals(appToken) || "null".equalsIgnoreCase(appToken))
			 {
				 logger.log(Level.INFO, "one time token is null or empty. Unable to authenticate the remote connect session token.");
				 throw new PMPAPIException("one time token in the request is invalid. Unable to authenticate the One Time remote connect session token.");
			 }
			// All three ids must match, so a valid token presented with a different resource or
			// account finds no row and fails as not associated.
			Criteria crit = new Criteria (new Column("PAM_RCLinuxSessionTokens","TOKEN_ID"), tokenId, QueryConstants.EQUAL);
			crit = crit.and (new Criteria (new Column("PAM_RCLinuxSessionTokens","RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
			crit = crit.and (new Criteria (new Column("PAM_RCLinuxSessionTokens","ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			DataObject dataObj = PersistenceHandler.getObjects("PAM_RCLinuxSessionTokens",crit);
			 if (dataObj == null || dataObj.isEmpty())
			 {
				 logger.log(Level.INFO, "one time token not present for user for remote connect  - auth fail - return false");
				 throw new PMPAPIException("one time token received is not associated to any user or resource. Authentication failed for remote connect one time token.");
			 }
			 Row tokenRow = dataObj.getFirstRow("PAM_RCLinuxSessionTokens");
			 // The stored token is decrypted through PMPAPI's handler and compared exactly,
			 // case-sensitively, with the request value.
			 String authTokenInDB = PMPAPI.getInstance().getPMPED().decryptPassword(tokenRow.getString("AUTHTOKEN"));
			 if (!appToken.equals(authTokenInDB))
			 {
				 // A mismatch deletes the token row before throwing, so a wrong guess consumes the
				 // token and a later correct attempt also fails.
				 invalidateRCOneTimeSessionToken(dataObj);
				 logger.log(Level.INFO, "one time token mismatch. Unable to authenticate the remote connect session token.");
				 throw new PMPAPIException("one time token from request mismatched. Unable to authenticate the One Time remote connect session token.");
			 }
			 // The lifetime comes from the auth.remote_connect.timeInSecs property, defaulting to
			 // 30. A value that fails to parse is logged and the 30 is kept.
			 int maxTimeInSec = 30;
			 try
			 {
				 maxTimeInSec = Integer.parseInt(PasstrixliteUtil.getSystemProperty("auth.remote_connect.timeInSecs", "30").trim());
			 }
			 catch(Exception exp)
			 {
				 logger.log(Level.SEVERE, exp.getMessage(), exp);
			 }
			 long createdTime = ((Timestamp)tokenRow.get("CREATED_TIME")).getTime();
			 long currentTime = new Timestamp(System.currentTimeMillis()).getTime();
			 // Elapsed time is truncated to whole seconds before comparing. With a limit of 30, a
			 // token 29999 ms old gives 29 and passes, while one 30000 ms old gives 30 and is
			 // deleted as expired.
			 if (((currentTime - createdTime)/1000) >= maxTimeInSec)
			 {
				 invalidateRCOneTimeSessionToken(dataObj);
				 logger.log(Level.INFO, "one time token is expired. Unable to authenticate the remote connect session token.");
				 throw new PMPAPIException("one time token in the request is expired. Unable to authenticate the One Time remote connect session token.");
			 }
			 return dataObj;
		 }
		 catch(Exception exp)
		 {
			 throw exp;
		 }
	 }

	/**
	 * Marks every PAM_RCLinuxSessionTokens row held in the given DataObject for deletion (the null
	 * criteria selects all of them) and then persists the change. It expects a DataObject fetched
	 * from the token table, such as the one returned by authenticateRCOneTimeSessionToken.
	 */
	public static void invalidateRCOneTimeSessionToken(DataObject dObj) throws Exception 
	{
		try
		{
			dObj.deleteRows("PAM_RCLinuxSessionTokens", (Criteria)null);
			PersistenceHandler.persistence.update(dObj);
		}
		catch(Exception exp)
		{
			throw exp;
		}
	}
	/**
	 * Returns three logon attributes: a system id and a client taken from the resource attribute
	 * row, and a language taken from the account attribute row. As with the port lookup, missing
	 * rows leave "" and null column values become "null". A non-numeric resId or accId throws
	 * NumberFormatException.
	 */
	public static JSONObject fetchSapLogonDetails(String resId,String accId) throws Exception {
		String sapSystemId ="";
		String sapClientId ="";
		String lang="";
		JSONObject result = new JSONObject();
		DataObject dObj = PersistenceHandler.getObjects("Ptrx_SAPLogonResourceAttribute", "RESOURCEID",Long.parseLong(resId));
		if (dObj != null && dObj.containsTable("Ptrx_SAPLogonResourceAttribute")) {
			Row row = dObj.getRow("Ptrx_SAPLogonResourceAttribute");
			sapSystemId = String.valueOf(row.get("SID"));
			sapClientId = String.valueOf(row.get("CLIENT"));
		}
		dObj = PersistenceHandler.getObjects("Ptrx_SAPLogonAccountAttribute", "ACCOUNTID",Long.parseLong(accId));
		if (dObj != null && dObj.containsTable("Ptrx_SAPLogonAccountAttribute")) {
			Row row = dObj.getRow("Ptrx_SAPLogonAccountAttribute");
			lang = String.valueOf(row.get("SAPLanguage"));
		}
		result.put("SapSID", sapSystemId);
		result.put("SapClient", sapClientId);
		result.put("SapLanguage", lang);
		return result;
	}

	/**
	 * Sets one flag value for many users with a single persist. Existing rows for all listed ids
	 * are fetched with one IN query. Each user's row is then found in memory and either updated or
	 * added as a new row, and the whole DataObject is written at the end.
	 */
	public static void updateRemoteConnectAccessStatusInBulk(List<Long> userData, boolean status) {
		try
		{
			Column column = Column.getColumn("PAM_USERSREMOTECONNECTACCESSDETAILS", "USER_ID");
			DataObject dataObject = PersistenceHandler.getObjects("PAM_USERSREMOTECONNECTACCESSDETAILS", new Criteria(column, userData.toArray(), QueryConstants.IN));
			userData.stream().forEach(userId ->{
				Row row = null;
				try {
					// The per-user lookup runs against the already fetched DataObject, not the
					// database, so this loop issues no further queries.
					row = dataObject.getRow("PAM_USERSREMOTECONNECTACCESSDETAILS", new Criteria(column, userId, QueryConstants.EQUAL));
					Row updateRow = row == null ? new Row("PAM_USERSREMOTECONNECTACCESSDETAILS") : row;
					updateRow.set("USER_ID", userId);
					updateRow.set("ENABLED", status);
					if(row == null) {
						dataObject.addRow(updateRow);
					}
					else {
						dataObject.updateRow(updateRow);
					}
				} catch (DataAccessException exp) {
					// A data-access failure for one user is logged and the loop continues, so that
					// user is skipped while the others are still written.
					logger.log(Level.SEVERE, "error while updating the remote connect access status in bulk" + exp.getMessage(), exp);
				}
			});
			// Failures of the fetch or of this final write are caught below and only logged; the
			// caller gets no signal that nothing was saved.
			PersistenceHandler.update(dataObject);
		}
		catch(Exception exp) {
			logger.log(Level.SEVERE, "Error while updating the remote connect access status in bulk" + exp.getMessage(), exp);
		}
	}

	/**
	 * Same upsert-in-bulk sequence as the method above, applied to the second per-user access
	 * table, with the same logging-only error handling.
	 */
	public static void updateRemoteConnectProxyAccessStatusInBulk(List<Long> userData, boolean status) {
		try
		{
			Column column = Column.getColumn("PAM_USERSRCTUNNELAPIACCESSDETAILS", "USER_ID");
			DataObject dataObject = PersistenceHandler.getObjects("PAM_USERSRCTUNNELAPIACCESSDETAILS", new Criteria(column, userData.toArray(), QueryConstants.IN));
			userData.stream().forEach(userId ->{
				Row row = null;
				try {
					row = dataObject.getRow("PAM_USERSRCTUNNELAPIACCESSDETAILS", new Criteria(column, userId, QueryConstants.EQUAL));
					Row updateRow = row == null ? new Row("PAM_USERSRCTUNNELAPIACCESSDETAILS") : row;
					updateRow.set("USER_ID", userId);
					updateRow.set("ENABLED", status);
					if(row == null) {
						dataObject.addRow(updateRow);
					}
					else {
						dataObject.updateRow(updateRow);
					}
				} catch (DataAccessException exp) {
					logger.log(Level.SEVERE, "error while updating the remote connect access status in bulk" + exp.getMessage(), exp);
				}
			});
			PersistenceHandler.update(dataObject);
		}
		catch(Exception exp) {
			logger.log(Level.SEVERE, "Error while updating the remote connect access status in bulk" + exp.getMessage(), exp);
		}
	}

	/**
	 * Returns the ids of users whose access flag equals status. The left join from AaaUser keeps
	 * users with no access row, whose ENABLED is then null. On any exception the failure is logged
	 * and an empty list is returned.
	 */
	public static List<Long> getRemoteConnectAccessOnStatus(boolean status) {
		List<Long> usersArray= new ArrayList<Long>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
			selectQuery.addJoin(new Join("AaaUser","PAM_USERSREMOTECONNECTACCESSDETAILS", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PAM_USERSREMOTECONNECTACCESSDETAILS",  "ENABLED"));
			Column column = Column.getColumn("PAM_USERSREMOTECONNECTACCESSDETAILS", "ENABLED");
			Criteria criteria = new Criteria(column, status, QueryConstants.EQUAL);
			// users without an access row count as disabled
			if(!status) {
				criteria = criteria.or(new Criteria(column, null, QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);
			DataObject dataObject = PersistenceHandler.persistence.get(selectQuery);
			dataObject.getRowsAsStream("AaaUser").forEach(row -> usersArray.add(row.getLong("USER_ID")));
			return usersArray;
		}catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage());
			return new ArrayList<>();
		}
	}
	
	/**
	 * Same query as the method above over the second access table. When status is false, users
	 * without a row are included through the null match. On any exception it logs and returns null
	 * rather than an empty list, so callers must check for null.
	 */
	public static List<Long> getRemoteConnectProxyAccessOnStatus(boolean status) {
		List<Long> usersArray= new ArrayList<Long>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
			selectQuery.addJoin(new Join("AaaUser","PAM_USERSRCTUNNELAPIACCESSDETAILS", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			selectQuery.addSelectColumn(Column.getColumn("PAM_USERSRCTUNNELAPIACCESSDETAILS", "ENABLED"));
			Column column = Column.getColumn("PAM_USERSRCTUNNELAPIACCESSDETAILS", "ENABLED");
			Criteria criteria = new Criteria(column, status, QueryConstants.EQUAL);
			if(!status) {
				criteria = criteria.or(new Criteria(column, null, QueryConstants.EQUAL));
			}
			selectQuery.setCriteria(criteria);
			DataObject dataObject = PersistenceHandler.persistence.get(selectQuery);
			dataObject.getRowsAsStream("AaaUser").forEach(row -> usersArray.add(row.getLong("USER_ID")));
			return usersArray;
		}catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage());
			return null;
		}
	}

	/**
	 * Inserts one session-info row carrying the audit id, media and recorder types, autologon type
	 * and the encoding settings (version, fps, bitrate). It returns the CONNECTION_ID the row
	 * holds after the update, replacing the -1 default.
	 */
	public static Long addRemoteConnectSessionDetails( Long auditId, Long mediaType, Long recorderType, Long autoLogonType, int version, int fps, int bitrate) throws Exception {
		Long connectionId = -1L;
		DataObject dObj = PersistenceHandler.getNewDO();
		Row connectionRow = new Row("PAM_REMOTE_CONNECT_SESSION_INFO");
		connectionRow.set("AUDITID", auditId);
		connectionRow.set("MEDIA_TYPE", mediaType);
		connectionRow.set("RECORDER_TYPE", recorderType);
		connectionRow.set("BITRATE", bitrate);
		connectionRow.set("FPS", fps);
		connectionRow.set("VERSION", version);
		connectionRow.set("CONNECTION_AUTOLOGON_TYPE", autoLogonType);
		dObj.addRow(connectionRow);
		PersistenceHandler.update(dObj);
		connectionId = (Long)connectionRow.get("CONNECTION_ID");
		return connectionId;
	}

	/**
	 * Returns 0 when no session-info row exists for the audit id. When several rows exist, only
	 * the first value is taken.
	 */
	public static Long getAutoLogonType(Long auditId) throws Exception {
		Long connectionType = 0L;
		DataObject obj = PersistenceHandler.getObjects("PAM_REMOTE_CONNECT_SESSION_INFO", "AUDITID", auditId);
		if (obj.containsTable("PAM_REMOTE_CONNECT_SESSION_INFO")) {

			connectionType = (Long) obj.getFirstValue("PAM_REMOTE_CONNECT_SESSION_INFO", "CONNECTION_AUTOLOGON_TYPE");
		}
		return connectionType;
	}

	/**
	 * Same insert as addRemoteConnectSessionDetails, except that the target table name is supplied
	 * at run time by MSPUtil rather than fixed.
	 */
	public static Long addRemoteConnectSessionRecordingDetails( Long auditId, Long mediaType, Long recorderType, Long autoLogonType, int version, int fps, int bitrate) throws Exception {
		Long connectionId = -1L;
		String rcTableName = MSPUtil.getRemoteConnectRecordingSessionInfoTableName();
		DataObject dObj = PersistenceHandler.getNewDO();
		Row connectionRow = new Row(rcTableName);
		connectionRow.set("AUDITID", auditId);
		connectionRow.set("MEDIA_TYPE", mediaType);
		connectionRow.set("RECORDER_TYPE", recorderType);
		connectionRow.set("BITRATE", bitrate);
		connectionRow.set("FPS", fps);
		connectionRow.set("VERSION", version);
		connectionRow.set("CONNECTION_AUTOLOGON_TYPE", autoLogonType);
		dObj.addRow(connectionRow);
		PersistenceHandler.update(dObj);
		connectionId = (Long)connectionRow.get("CONNECTION_ID");
		return connectionId;
	}

	/**
	 * Reads the autologon type from the table named by MSPUtil, so it pairs with
	 * addRemoteConnectSessionRecordingDetails. It returns 0 when no row exists for the audit id.
	 */
	public static Long getAutoLogonTypeForSession(Long auditId) throws Exception {
		Long connectionType = 0L;
		String rcTableName = MSPUtil.getRemoteConnectRecordingSessionInfoTableName();
		DataObject obj = PersistenceHandler.getObjects(rcTableName, "AUDITID", auditId);
		if (obj.containsTable(rcTableName)) {
			connectionType = (Long) obj.getFirstValue(rcTableName, "CONNECTION_AUTOLOGON_TYPE");
		}
		return connectionType;
	}
	
}
