/*
 * Stores and reads remote-connect settings through PersistenceHandler: a per-user flag in
 * PAM_USERSRCTUNNELAPIACCESSDETAILS, and one proxy server setup split between PAM_RCPROXYINFO
 * (proxy name, address and user) and PAM_RCProxyServerResourceMapping (which proxy points at which
 * resource and account). updateProxyServerDetails reads RESOURCEID and ACCOUNTID from a request
 * and passes them to updateAllProxyDetails, which creates or reuses a proxy info row and then
 * writes the mapping through updateRCProxyInfoWithNewEntry and updateProxyIdAccountIdMapping.
 * Blank ids instead delete the proxy info rows. getConfiguredProxyResourceIdAccountId reads the
 * first mapping row back, and getResourcesListForUser uses it to mark the stored choice among the
 * user's Windows and Linux resources. Most methods catch exceptions, log them and return false or
 * a partly filled result instead of throwing.
 */
package com.calvodex.pam360.remoteconnect;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.NestedGroupUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.MultiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteConnectProxyUtil {
	
	private static Logger logger = Logger.getLogger(RemoteConnectProxyUtil.class.getName());
	
	/**
	 * Check is Remote Connect Tunnel Access Allowed
	 * @param userId	-	user id to check
	 * @return true if tunnel API access is enabled for the user
	 * @throws Exception
	 */
	public static boolean isRCTunnelAccessAllowed(Long userId) throws Exception {
		
		boolean isRemoteConnectAccessAllowed = false;
		// A user with no row leaves the table absent from the DataObject, so the method keeps its
		// default of false.
		DataObject obj = PersistenceHandler.getObjects("PAM_USERSRCTUNNELAPIACCESSDETAILS", "USER_ID", userId);
		if(obj.containsTable("PAM_USERSRCTUNNELAPIACCESSDETAILS")) {
			Row row = obj.getRow("PAM_USERSRCTUNNELAPIACCESSDETAILS");
			// Only one row per user is read; unlike the methods below, lookup errors here are not
			// caught and reach the caller.
			isRemoteConnectAccessAllowed = (Boolean) row.get("ENABLED");
		}
		
		return isRemoteConnectAccessAllowed;
	}
	
	/**
	 * To update User RC tunnel API Access Details
	 * 
	 * @param userId	-	user id to enable or disable query permission
	 * @param status	-	status
	 * 
	 * @return boolean value	-	based on update success or failure
	 */
	public static boolean updateUserRCTunnelApiAccessStatus(long userId,boolean status) {
		boolean result=false;
		try {
			Column column = new Column("PAM_USERSRCTUNNELAPIACCESSDETAILS", "USER_ID");
			Criteria crit = new Criteria(column, Long.valueOf(userId), 0);
			DataObject dataObj = PersistenceHandler.getObjects("PAM_USERSRCTUNNELAPIACCESSDETAILS", crit);
			// An existing row has only ENABLED changed, through an update query with the same
			// criteria; otherwise a new row is inserted, so repeated calls flip the flag instead
			// of adding duplicate rows.
			if (dataObj.containsTable("PAM_USERSRCTUNNELAPIACCESSDETAILS")) {
				UpdateQueryImpl query = new UpdateQueryImpl("PAM_USERSRCTUNNELAPIACCESSDETAILS");
				query.setCriteria(crit);
				query.setUpdateColumn("ENABLED", status);
				PersistenceHandler.persistence.update(query);
			} else {
				DataObject dobj = PersistenceHandler.getNewDO();
				Row actionRow = new Row("PAM_USERSRCTUNNELAPIACCESSDETAILS");
				actionRow.set("USER_ID", userId);
				actionRow.set("ENABLED", status);
				dobj.addRow(actionRow);
				PersistenceHandler.persistence.update(dobj);
			}
			// True is reached only when no exception was thrown; any persistence failure is logged
			// and reported as false.
			result = true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(),e);
		}
		return result;
	}
	
	/**
	 * Check is RC Proxy Server Configured for given resource
	 * 
	 * @param resourceId - ResourceID
	 * @return 			 - Resource configured or not
	*/
	public static boolean isResourceConfiguredForRCProxyServer(long resourceId) {
		
		try {
			// Any mapping row with this RESOURCE_ID gives true; a lookup failure also gives false,
			// so callers cannot tell an error from "not configured".
			Criteria criteria = new Criteria(new Column("PAM_RCProxyServerResourceMapping", "RESOURCE_ID"), Long.valueOf(resourceId), 0);
			DataObject dObj = PersistenceHandler.getObjects("PAM_RCProxyServerResourceMapping", criteria);
			if (!dObj.containsTable("PAM_RCProxyServerResourceMapping"))
				return false;

			return true;
		} catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return false;
	}
	
	/**
	 * Check is RC Proxy Server Configured for given Account
	 * 
	 * @param accountId - AccountID
	 * @return 			 - Account configured or not
	*/
	public static boolean isAccountConfiguredForRCProxyServer(long accountId) {
		
		try {
			// Same check as isResourceConfiguredForRCProxyServer, but matched on ACCOUNT_ID
			// instead of RESOURCE_ID.
			Criteria criteria = new Criteria(new Column("PAM_RCProxyServerResourceMapping", "ACCOUNT_ID"), Long.valueOf(accountId), 0);
			DataObject dObj = PersistenceHandler.getObjects("PAM_RCProxyServerResourceMapping", criteria);
			if (!dObj.containsTable("PAM_RCProxyServerResourceMapping"))
				return false;

			return true;
		} catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return false;
	}
	
	/**
     * To get List of Windows/Linux resources available for the user (Used in RC_Proxy Setiings)
     * 
     * @param userId - UserId for feteching accessible resources
     * 
     * @return JSONObject
     * 				{ "resDetails": [ { "resId": "3100000000185005", "resName": "TestResource5" }, {...},
     * 								{...}...]
     * 
     * 				  "isOldResAvailable" : isValidWithProperRCProxySetting,
     * 				   
     * 				  If Old highlighted res/acc available then,
     * 				  "OLDRESID"   : highlightedResId,
     * 				  "OLDRESNAME" : resName,
     * 				  "OLDACCID"   : highlightedAccId,
     * 				  "OLDACCNAME" : accName
     * 
     * 		}
    */
	public static JSONObject getResourcesListForUser(Long userId) {
		
		JSONObject modalJson = new JSONObject();
		try {
			MultiMap allAccessibleResources = NestedGroupUtils.getAllResourcesForUserUptoAccessPermissionLevel(userId, "complete");
			JSONArray resDetails = new JSONArray();
			// Keys of the map are resource ids. A key that does not parse as a long throws, and
			// the catch returns whatever modalJson holds at that point.
			Set keySet = allAccessibleResources.keySet();
			Iterator keyIterator = keySet.iterator();
			while (keyIterator.hasNext()) {
				String key = keyIterator.next().toString();
				Long resId = Long.parseLong(key);
				String resType = PersistenceHandler.getOSType(resId);

			// To filter Windows and Linux only
				if (resType.equalsIgnoreCase("Windows")||
					resType.equalsIgnoreCase("Linux")
					) {
					// The name is looked up only for resources that pass the Windows/Linux filter.
					String resName = PersistenceHandler.getResourceName(resId);
					JSONObject resDetail = new JSONObject();
					resDetail.put("resName", resName);
					resDetail.put("resId", resId);
					resDetails.put(resDetail);
				}
			}
			modalJson.put("resDetails", resDetails);

			boolean isOldResAvailable=true;
			// To Highlight Existing Configuration Details
			JSONObject proxyConfiguredDetails = getConfiguredProxyResourceIdAccountId();
			// getConfiguredProxyResourceIdAccountId always puts both keys, with -1 meaning no
			// configuration. For example, with no mapping row both strings are "-1",
			// isOldResAvailable becomes false and no OLD* keys are added.
			String proxyAccountIdStr = (String) proxyConfiguredDetails.get("ACCOUNTID").toString();
			String proxyResIdStr = (String) proxyConfiguredDetails.get("RESOURCEID").toString();
			if ((proxyAccountIdStr == null) || (proxyAccountIdStr.equals("-1")) || (proxyResIdStr == null) || (proxyResIdStr.equals("-1"))) {
				isOldResAvailable = false;
			} else {
				// With a stored mapping, for example ACCOUNTID 42, both ids are parsed and their
				// names looked up, so the page can highlight the saved resource and account.
				long proxyAccountId = Long.parseLong(proxyAccountIdStr);
				long proxyResId = Long.parseLong(proxyResIdStr);
				String proxyResName = PersistenceHandler.getResourceName(proxyResId);
				String proxyAccNAme = PMPUtils.getAccountName(proxyAccountId);
				
				modalJson.put("OLDRESID", proxyResId);
				modalJson.put("OLDRESNAME", proxyResName);
				modalJson.put("OLDACCID", proxyAccountId);
				modalJson.put("OLDACCNAME", proxyAccNAme);
			
			}
			// Written last, so if an earlier step throws, this key is missing from the returned
			// JSON.
			modalJson.put("isOldResAvailable", isOldResAvailable);
				
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return modalJson;
		
	}
	
	/**
     * To save RC Proxy Info Details
     * 
     * @param request	-	servletRequest which contains resId, accId and userId
     * 
     * @return JSONObject -> used to show information for admin
     * 
    */
	public static JSONObject updateProxyServerDetails(HttpServletRequest request) throws Exception {
		
		// These checks run outside the try, so RO and demo servers get an exception thrown to the
		// caller, not a JSON failure response.
		if (ClientUtil.isROServer()) {
			throw new Exception("This operation cannot be performed in RO server");
		}
		if (ClientUtil.isDemo) {
			throw new Exception("This operation cannot be performed in Demo server");
		}
	
		boolean status;
		String resourceIdText;
		String accountIdText;
		JSONObject response = new JSONObject();
		try {
			resourceIdText = request.getParameter("RESOURCEID");
			accountIdText = request.getParameter("ACCOUNTID");
			String ipAddress = ClientUtil.getRemoteHost(request);
			String userName = PasstrixliteUtil.getUserName(request);
			
			// Both ids must be non-blank to save. If either is missing or blank, for example
			// RESOURCEID "5" and ACCOUNTID "", the whole proxy setup is deleted instead.
			if((resourceIdText!=null) && (accountIdText!=null) && !(resourceIdText.trim().isEmpty()) && !(accountIdText.trim().isEmpty())) {
				
				// A non-numeric id throws NumberFormatException, which the catch turns into
				// IS_SUCCESS false with the exception message.
				long resourceId = Long.parseLong(resourceIdText);
				long accountId	= Long.parseLong(accountIdText);
				
				Long loggedInUserId =  PersistenceHandler.getUserId(request);
				status = RemoteConnectProxyUtil.updateAllProxyDetails(resourceId, accountId, loggedInUserId);
				
				// An audit entry is written only for a successful save; the delete path records
				// none.
				if(status) {
					String resourceName = PersistenceHandler.getResourceName(resourceId);
					PersistenceHandler.resourceAudit(
							I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"),
							I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"),
							userName,
							ipAddress,
							PAMAuditConstants.rcProxyServerConfigured,
							I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.AuditConstants.rc_proxyserver_configuredReason", new String[]{resourceName}));
				}
				
			}else {
					// Delete entries -- for unselect -- or else delete option
					status = deleteExistingRCProxyDetails();
			}
			
			String message = status ? I18NUtil.getMsg("java.admin.remote_connect.proxy_updated") :  I18NUtil.getMsg("java.admin.remote_connect.proxy_update_failed");
			response.put("IS_SUCCESS", status);
			response.put("MESSAGE", message);
		
		} catch (Exception e) {
			response.put("IS_SUCCESS", false);
			response.put("MESSAGE", e.getMessage());
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return response;
	}
	
	/**
    * Get AccountId and resoruceId -- if resourceId and AccountId -1, then not configured
    * 
    * @return json{RESOURCEID, ACCOUNTID} 
   */
	public static JSONObject getConfiguredProxyResourceIdAccountId() {
		
		JSONObject result = new JSONObject();
		// The -1 defaults are set before the lookup so they remain when there is no mapping row or
		// the lookup fails.
		result.put("RESOURCEID", -1);
		result.put("ACCOUNTID", -1);
		
		try {
			
			// A null criteria fetches every mapping row, but only the first is used.
			DataObject dObj = PersistenceHandler.getObjects("PAM_RCProxyServerResourceMapping", null);
			if (dObj.containsTable("PAM_RCProxyServerResourceMapping")) {
				Row row = dObj.getFirstRow("PAM_RCProxyServerResourceMapping");
				long accountId = row.getLong("ACCOUNT_ID");
				// The resource id is derived from the account through ResourceUtils, not read from
				// the mapping's RESOURCE_ID column.
				long resourceID = ResourceUtils.getResourceIdFromAccountId(accountId);
				result.put("RESOURCEID", resourceID);
				result.put("ACCOUNTID", accountId);
				return result;
			}
			logger.log(Level.FINEST, I18N.getMsg("java.remote_connect_proxy.not_configured"));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;

		
	}
	
	/**
     * Check whether any RC Proxy Server mapping exists in "PAM_RCProxyServerResourceMapping"
    */
	public static boolean isRCProxyServerConfigured() {
		
		boolean status = false;
		try {
			// Any non-zero number of PROXY_ID values counts as configured; an error falls through
			// to false.
			int count = PersistenceHandler.getRowCount("PAM_RCProxyServerResourceMapping", "PROXY_ID");
			return (count == 0) ? false : true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		return status;
	}
	
	public static boolean updateAllProxyDetails(long resourceId, long accountId, long userId) throws Exception {

		boolean result = false;
		try {
			String resourceName = PersistenceHandler.getResourceName(resourceId);
			String dnsName = PersistenceHandler.getDNSName(resourceId);
			// The resource's DNS name becomes the proxy's address in every branch below.
			DataObject dObj = PersistenceHandler.getObjects("PAM_RCProxyServerResourceMapping", (Criteria) null);
			
			// Proxy Mapping Details not yet added
			if (!dObj.containsTable("PAM_RCProxyServerResourceMapping")) {
				
				// With no mapping yet, the first existing PAM_RCPROXYINFO row is reused if there
				// is one, and it keeps its PROXY_ID.
				DataObject dOBjInfo = PersistenceHandler.getObjects("PAM_RCPROXYINFO", (Criteria) null);
				if (dOBjInfo.containsTable("PAM_RCPROXYINFO")) {
					// Proxy Info details are configured
					long proxyId = Long.parseLong(dOBjInfo.getFirstRow("PAM_RCPROXYINFO").get("PROXY_ID").toString());
					updateRCProxyInfoWithNewEntry(proxyId, userId, dnsName);
					// In this branch the mapping is written whatever updateRCProxyInfoWithNewEntry
					// returned; the existing-mapping branch below stops when it returns false.
					result = updateProxyIdAccountIdMapping(proxyId, resourceId, accountId);
					return result;
				
				}else {
					// Proxy Info details not yet configured
					Row proxyRow = new Row("PAM_RCPROXYINFO");
					// A newly created proxy is named after the resource, while
					// updateRCProxyInfoWithNewEntry later names proxies after their address.
					proxyRow.set("PROXY_NAME", resourceName);
					proxyRow.set("IPADDRESS", dnsName);
					proxyRow.set("USER_ID", Long.valueOf(userId));
					dObj.addRow(proxyRow);
					PersistenceHandler.update(dObj);
					// PROXY_ID is read back from dObj after the update, which is where the id of
					// the newly inserted row is taken from.
					proxyRow = dObj.getFirstRow("PAM_RCPROXYINFO");
					long proxyId = proxyRow.getLong("PROXY_ID");
					result = updateProxyIdAccountIdMapping(proxyId, resourceId, accountId);
					return result;
	
				}		
			
			// Proxy Mapping Details exists
			} else {
	
				// The existing mapping's PROXY_ID is kept, then every mapping row is deleted, so
				// after the rewrite the table holds exactly one mapping.
				long proxyId = Long.parseLong(dObj.getFirstRow("PAM_RCProxyServerResourceMapping").get("PROXY_ID").toString());
				dObj.deleteRows("PAM_RCProxyServerResourceMapping", (Criteria) null);
				PersistenceHandler.update(dObj);
				// If the info update fails, false is returned with the old mapping rows already
				// deleted.
				if(!updateRCProxyInfoWithNewEntry(proxyId, userId, dnsName)) {
					return result;
				}
				// Because the mapping rows were just deleted, this call takes the insert branch of
				// updateProxyIdAccountIdMapping.
				return updateProxyIdAccountIdMapping(proxyId, resourceId, accountId);
				
	
			}
			
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;

	}
	
	
	// Delete PAM_RCPROXYINFO entries whose PROXY_ID lies in the current org's id range
	   private static boolean deleteExistingRCProxyDetails()
	   {
	      try
	      {
	         // The org comes from the thread-local context, so the delete applies to the org of
	         // the current request thread.
	         Long currentOrgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
	         Long[] orgIdRange = MSPUtil.getIdRangeForOrg(currentOrgId);
	         PersistenceHandler.delete(new Criteria(Column.getColumn("PAM_RCPROXYINFO", "PROXY_ID"), orgIdRange, 14));
	         // True whenever no exception is thrown, including when no rows matched the range.
	         return true;
	      } catch (Exception exception) {
	         logger.log(Level.WARNING, "unable to delete RC proxy conf", exception);
	      }
	      return false;
	   }
	   
	public static boolean updateRCProxyInfoWithNewEntry(long proxyId, long userId, String ipaddress) {

		boolean result = false;
		try {

			Criteria criteria = new Criteria(new Column("PAM_RCPROXYINFO", "PROXY_ID"), Long.valueOf(proxyId), 0);
			DataObject dObj = PersistenceHandler.getObjects("PAM_RCPROXYINFO", criteria);
			// If no info row has this proxyId, nothing is written and the method still returns
			// true.
			if (dObj.containsTable("PAM_RCPROXYINFO")) {
				Row proxyRow = dObj.getFirstRow("PAM_RCPROXYINFO");
				// PROXY_NAME is replaced only by a non-empty address, but IPADDRESS is always set.
				// For example, ipaddress "" keeps the old name and stores "" as the address.
				if (ipaddress != null && !"".equals(ipaddress)) {
					proxyRow.set("PROXY_NAME", ipaddress);
				}
				proxyRow.set("USER_ID", Long.valueOf(userId));
				proxyRow.set("IPADDRESS", ipaddress);
				dObj.updateRow(proxyRow);
				PersistenceHandler.update(dObj);
			}
			
			result = true;
		}catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
		
	}
	
public static boolean updateProxyIdAccountIdMapping(long proxyId, long resourceId, long accountId) {
		
		boolean result = false;
		try {
			
			// Rows are looked up by PROXY_ID: the first match is rewritten in place, otherwise a
			// new mapping row is inserted.
			Criteria criteria1 = new Criteria(new Column("PAM_RCProxyServerResourceMapping", "PROXY_ID"), Long.valueOf(proxyId), 0);
			DataObject dObj = PersistenceHandler.getObjects("PAM_RCProxyServerResourceMapping", criteria1);
			if (dObj.containsTable("PAM_RCProxyServerResourceMapping")) {
				// already exists -- update Mapping PROXY_ID, ACCOUNT_ID, RESOURCE_ID
				Row mappingRow = dObj.getFirstRow("PAM_RCProxyServerResourceMapping");
				// PROXY_ID is set to the value already matched, so only ACCOUNT_ID and RESOURCE_ID
				// actually change.
				mappingRow.set("PROXY_ID", Long.valueOf(proxyId));
				mappingRow.set("ACCOUNT_ID", Long.valueOf(accountId));
				mappingRow.set("RESOURCE_ID", Long.valueOf(resourceId));
				dObj.updateRow(mappingRow);
				PersistenceHandler.update(dObj);
			} else {
				//new entry
				Row mappingRow = new Row("PAM_RCProxyServerResourceMapping");
				mappingRow.set("PROXY_ID", Long.valueOf(proxyId));
				mappingRow.set("ACCOUNT_ID", Long.valueOf(accountId));
				mappingRow.set("RESOURCE_ID", Long.valueOf(resourceId));
				dObj.addRow(mappingRow);
				PersistenceHandler.update(dObj);
			
			}           
         result = true;
			
		}catch(Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
	}
	
	
}
