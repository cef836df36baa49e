/*
 * Keeps per-resource privilege elevation data in three tables: the elevation account of a resource
 * in PAM_ResElevationAccounts, a catalogue of applications with name, file name and SHA-256
 * checksum in PAM_SSPEAPPLIST, and links between resources and catalogue entries in
 * PAM_RESOURCEAPPMAPPING. Every method is static and there is no mutable shared state, so calls
 * are independent. The one ordering the code relies on is that clearSSPEDetails removes a
 * resource's application links through addApplicationResourceMapping before it deletes the account
 * row. Most methods catch their own exceptions, log them and report failure through a boolean, a
 * JSON success flag or an empty list instead of throwing. The two command methods pick command
 * groups for an account or resource and turn them into pamelevate command lines or raw command
 * ids.
 */
package com.calvodex.pam360.privilegeelevation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.TrashConstant;
import com.adventnet.passtrix.TrashHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.utils.CommandControlUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SSPrivilegeElevationUtil {
    public static final String SSPEACTIVE = "1";
    public static final String SSPEINACTIVE = "0";
    private static final Logger LOGGER = Logger.getLogger(SSPrivilegeElevationUtil.class.getName());

    /**
     * Replaces the resource's elevation account: it first deletes every PAM_ResElevationAccounts
     * row for resourceID, then inserts one new row with the four given values. A failed delete is
     * only logged and the insert is still tried. The steps are separate persistence calls, so if
     * the insert fails after the delete succeeded, the resource is left with no elevation row and
     * false is returned.
     */
    public static boolean updateResElevationAccountDetails(Long resourceID, Long accountID, Long domainResourceID, String accountType) throws Exception {
        boolean isDBUpdateSuccess = false;
        DataObject elevationDobj = PersistenceHandler.getNewDO();
        Criteria criteria = new Criteria(Column.getColumn("PAM_ResElevationAccounts","RESOURCEID"), resourceID , 0);
        try
        {
            PersistenceHandler.persistence.delete(criteria);
        }
        catch (Exception e)
        {
            LOGGER.severe(" Exception from updateResElevationAccountDetails " + e);
        }
        try {
            Row elevationRow = new Row("PAM_ResElevationAccounts");
            elevationRow.set("RESOURCEID",resourceID);
            elevationRow.set("ACCOUNTID",accountID);
            elevationRow.set("DOMAINRESOURCEID",domainResourceID);
            elevationRow.set("ACCOUNTTYPE",accountType);
            elevationDobj.addRow(elevationRow);
            PersistenceHandler.persistence.update(elevationDobj);
            isDBUpdateSuccess = true;
        } catch (Exception e) {
            LOGGER.severe(" Exception from updateResElevationAccountDetails " + e);
        }
        return isDBUpdateSuccess;
    }

    /**
     * Reads the first elevation row for resourceId into a JSON object with IS_SUCCESS, ACCOUNTID,
     * DOMAINRESOURCEID and the HTML-encoded account type under the key ACCOUNTYPE. Any size other
     * than -1 counts as a hit. On the else branch or on any exception only IS_SUCCESS=false is
     * set, so callers must check that flag before reading the other keys.
     */
    public static JSONObject getResElevationAccount(Long resourceId) throws Exception {
        JSONObject json = new JSONObject();
        try {
            SelectQuery privAcccountQuery = new SelectQueryImpl(Table.getTable("PAM_ResElevationAccounts"));
            privAcccountQuery.addSelectColumn(new Column("PAM_ResElevationAccounts","ACCOUNTID"));
            privAcccountQuery.addSelectColumn(new Column("PAM_ResElevationAccounts","RESOURCEID"));
            privAcccountQuery.addSelectColumn(new Column("PAM_ResElevationAccounts","DOMAINRESOURCEID"));
            privAcccountQuery.addSelectColumn(new Column("PAM_ResElevationAccounts","ACCOUNTTYPE"));
            privAcccountQuery.addSelectColumn(new Column("PAM_ResElevationAccounts","ALLOWEDFILELIST"));
            privAcccountQuery.setCriteria(new Criteria(Column.getColumn("PAM_ResElevationAccounts", "RESOURCEID"), resourceId, 0));
            DataObject privAcccountdObj = PersistenceHandler.persistence.get(privAcccountQuery);
            if(privAcccountdObj.size("PAM_ResElevationAccounts")!=-1) {
                Row row = privAcccountdObj.getFirstRow("PAM_ResElevationAccounts");
                Long accountID= (Long) row.get("ACCOUNTID");
                Long domainResourceID= (Long) row.get("DOMAINRESOURCEID");
                String accountType= (String) row.get("ACCOUNTTYPE");
                json.put("IS_SUCCESS",true);
                json.put("ACCOUNTID",accountID);
                json.put("DOMAINRESOURCEID",domainResourceID);
                json.put("ACCOUNTYPE", PasstrixliteUtil.encodeHTML(accountType));
            }
            else
            {
                json.put("IS_SUCCESS",false);
            }
        } catch (Exception e) {
            LOGGER.severe(" Exception from getResElevationAccountID " + e);
            json.put("IS_SUCCESS",false);
        }
        return json;
    }

    /**
     * Stamps SSPELASTPINGTIME with the current time on every elevation row of the resource and
     * saves them in one update. It returns true even when the resource has no elevation row,
     * because isSuccess is set outside the containsTable check; false only follows an exception.
     */
    public static boolean updateSSPEAgentTime(Long resourceId)
    {
        boolean isSuccess = false;
        try{
            SelectQuery privAcccountQuery = new SelectQueryImpl(Table.getTable("PAM_ResElevationAccounts"));
            privAcccountQuery.addSelectColumn(new Column("PAM_ResElevationAccounts","ACCOUNTID"));
            privAcccountQuery.addSelectColumn(new Column("PAM_ResElevationAccounts","RESOURCEID"));
            privAcccountQuery.addSelectColumn(new Column("PAM_ResElevationAccounts","DOMAINRESOURCEID"));
            privAcccountQuery.addSelectColumn(new Column("PAM_ResElevationAccounts","ACCOUNTTYPE"));
            privAcccountQuery.addSelectColumn(new Column("PAM_ResElevationAccounts","ALLOWEDFILELIST"));
            privAcccountQuery.addSelectColumn(new Column("PAM_ResElevationAccounts","SSPELASTPINGTIME"));
            privAcccountQuery.setCriteria(new Criteria(Column.getColumn("PAM_ResElevationAccounts", "RESOURCEID"), resourceId, 0));
            DataObject privAcccountdObj = PersistenceHandler.persistence.get(privAcccountQuery);
            if(privAcccountdObj.containsTable("PAM_ResElevationAccounts")){
                Iterator<Row> privAccountiterator = privAcccountdObj.getRows("PAM_ResElevationAccounts");
                while (privAccountiterator.hasNext()) {
                    Row privAccountrow = privAccountiterator.next();
                    privAccountrow.set("SSPELASTPINGTIME", new Timestamp(System.currentTimeMillis()));
                    privAcccountdObj.updateRow(privAccountrow);
                }
                PersistenceHandler.update(privAcccountdObj);
            }
            isSuccess = true;
        }catch (Exception ex) {
            LOGGER.severe(" Exception during clearSSPEDetails " + ex);
        }
        return isSuccess;
    }


    /**
     * Unlinks the resource from all catalogue applications first: passing an empty list makes
     * addApplicationResourceMapping delete every current link and add none. It then deletes the
     * elevation account rows. The mapping helpers log and swallow their own failures, so a failed
     * unlink does not make the returned flag false.
     */
    public static boolean clearSSPEDetails(Long resourceId) throws Exception
    {
        boolean isSuccess = false;
        try {
            Criteria criteria = new Criteria(Column.getColumn("PAM_ResElevationAccounts", "RESOURCEID"), resourceId, 0);
            addApplicationResourceMapping(resourceId, new ArrayList<>());
            PersistenceHandler.persistence.delete(criteria);
            isSuccess = true;
        } catch (Exception ex) {
            LOGGER.severe(" Exception during clearSSPEDetails " + ex);
        }
        return isSuccess;
    }

    /**
     * With isEdit true, overwrites name, file name and checksum of the catalogue row whose APPID
     * equals appID. With isEdit false, it inserts a new row, leaves APPID unset here and ignores
     * appID. It returns true whenever no exception was thrown.
     */
    public static boolean addApplicationDetails(String appID, String appname, String appfilename, String sha256sum,boolean isEdit) throws DataAccessException {
        boolean isDBUpdateSuccess = false;
        DataObject applicationDobj = PersistenceHandler.getNewDO();
        try {
        	if(isEdit) {
        		UpdateQuery appDetailsUpdate = new UpdateQueryImpl("PAM_SSPEAPPLIST");
        		appDetailsUpdate.setUpdateColumn("APPNAME",appname);
        		appDetailsUpdate.setUpdateColumn("APPFILENAME",appfilename);
        		appDetailsUpdate.setUpdateColumn("SHA256SUM",sha256sum);
        		appDetailsUpdate.setCriteria(new Criteria(new Column("PAM_SSPEAPPLIST","APPID"),appID,0));
        		PersistenceHandler.persistence.update(appDetailsUpdate);
        	}
        	else
        	{
	            Row applicationRow = new Row("PAM_SSPEAPPLIST");
	            applicationRow.set("APPNAME",appname);
	            applicationRow.set("APPFILENAME",appfilename);
	            applicationRow.set("SHA256SUM",sha256sum);
	            applicationDobj.addRow(applicationRow);
	            PersistenceHandler.persistence.update(applicationDobj);
        	}
            isDBUpdateSuccess = true;
        } catch (Exception e) {
            LOGGER.severe(" Exception from addApplicationDetails " + e);
        }
        return isDBUpdateSuccess;
    }

    /**
     * Deletes the catalogue row with the given APPID. This method issues no delete against
     * PAM_RESOURCEAPPMAPPING, so links to the application are not removed here.
     */
    public static boolean deleteApplicationDetails(Long applicationid) throws Exception
    {
        boolean isSuccess = false;
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("PAM_SSPEAPPLIST", "APPID"), applicationid, 0);
            PersistenceHandler.getObjects("PAM_SSPEAPPLIST", criteria);
            PersistenceHandler.persistence.delete(criteria);
            isSuccess = true;
        }
        catch(Exception ex){
            LOGGER.severe(" Exception during deleteApplicationDetails " + ex);
        }
        return isSuccess;
    }

    /**
     * Starts with ISSUCCESS=false so the returned object carries the flag on every path, including
     * exceptions. This method uses the key ISSUCCESS, while getResElevationAccount and the
     * mapping-status list use IS_SUCCESS.
     */
    public static JSONObject getApplicationDetails(Long appId)
    {
        JSONObject json = new JSONObject();
        json.put("ISSUCCESS",false);
        try {
            SelectQuery getApplicationQuery = new SelectQueryImpl(Table.getTable("PAM_SSPEAPPLIST"));
            getApplicationQuery.addSelectColumn(new Column("PAM_SSPEAPPLIST","APPID"));
            getApplicationQuery.addSelectColumn(new Column("PAM_SSPEAPPLIST","APPNAME"));
            getApplicationQuery.addSelectColumn(new Column("PAM_SSPEAPPLIST","APPFILENAME"));
            getApplicationQuery.addSelectColumn(new Column("PAM_SSPEAPPLIST","SHA256SUM"));
            getApplicationQuery.setCriteria(new Criteria(Column.getColumn("PAM_SSPEAPPLIST", "APPID"),appId,0));
            DataObject getApplicationObject = PersistenceHandler.persistence.get(getApplicationQuery);
            if(getApplicationObject.size("PAM_SSPEAPPLIST")!=-1)
            {
                Row row = getApplicationObject.getFirstRow("PAM_SSPEAPPLIST");
                String appName=(String)row.get("APPNAME");
                String appFileName=(String)row.get("APPFILENAME");
                String hashValue=(String)row.get("SHA256SUM");
                json.put("ISSUCCESS",true);
                json.put("APPNAME",appName);
                json.put("APPFILENAME",appFileName);
                json.put("SHA256SUM",hashValue);
            }
            else
            {
                json.put("ISSUCCESS",false);
            }
        }catch (Exception e)
        {
            LOGGER.severe(" Exception from getResElevationAccountID "+ e);
            json.put("ISSUCCESS",false);
        }
        return json;
    }

    /**
     * Parses the string id and delegates to the Long overload. A non-numeric or null id such as
     * "12a" makes Long.parseLong throw NumberFormatException, which is logged, and an empty object
     * with no ISSUCCESS key is returned, so callers should treat a missing flag as failure.
     */
    public static JSONObject getApplicationDetails(String appId) {
        JSONObject json = new JSONObject();
        try
        {
            Long appIDLongValue = Long.parseLong(appId);
            json=getApplicationDetails(appIDLongValue);
        }
        catch (Exception ex) {
            LOGGER.severe(" Exception from getApplicationDetails " + ex);
        }
        return json;
    }


    /**
     * Inserts one resource-to-application link. Any insert failure is logged and swallowed, so the
     * caller gets no signal.
     */
    public static void addNewApplicationResourceMapping(long resourceid, long appid)
    {
        try {
            DataObject applicationMappingDobj = PersistenceHandler.getNewDO();
            Row applicationRow = new Row("PAM_RESOURCEAPPMAPPING");
            applicationRow.set("APPID", appid);
            applicationRow.set("RESOURCEID", resourceid);
            applicationMappingDobj.addRow(applicationRow);
            PersistenceHandler.persistence.update(applicationMappingDobj);
        } catch (Exception e) {
            LOGGER.severe(" Exception from addApplicationResourceMapping " + e);
        }
    }

    /**
     * Inserts each id in turn with separate persistence calls. A failure on one id does not stop
     * the rest, and an id repeated in the list is inserted once per occurrence.
     */
    public static void addNewApplicationResourceMapping(long resourceid, ArrayList<Long> appidlist)
    {

        for(long appid:appidlist){
            addNewApplicationResourceMapping(resourceid,appid);
        }
    }
 /**
  * Removes only the link matching both appid and resourceid; requiring both columns keeps other
  * resources' links to the same application.
  */
 public static void deleteApplicationResourceMapping(long resourceid, long appid)
    {
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("PAM_RESOURCEAPPMAPPING", "APPID"), appid, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("PAM_RESOURCEAPPMAPPING", "RESOURCEID"), resourceid, 0));
            PersistenceHandler.persistence.delete(criteria);
        }
        catch(Exception ex){
            LOGGER.severe(" Exception during deleteApplicationResourceMapping " + ex);
        }
    }

    /**
     * Deletes each listed link separately; failures are logged per id and the loop continues.
     */
    public static void deleteApplicationResourceMapping(long resourceid, ArrayList<Long> appidlist)
    {
        for(Long appid:appidlist){
            deleteApplicationResourceMapping(resourceid,appid);
        }
    }




/**
 * Makes the stored links of a resource equal the given list by set difference. For example, stored
 * [1, 2] and requested [2, 3] give addMappingList [3] and deleteMappinglist [1], and link 2 is
 * left untouched. An empty appidlist deletes every stored link, which clearSSPEDetails depends on.
 */
public static void addApplicationResourceMapping(Long resourceid,ArrayList<Long> appidlist)
{

    // Bring the stored mappings in line with the given list: add missing ones, remove ones no longer listed
    ArrayList<Long> oldappidlist=getApplicationResourceMappingList(resourceid);

    // Both lists are copied before removeAll, because the second difference needs the unmodified
    // appidlist and oldappidlist.
    ArrayList<Long> addMappingList = new ArrayList<Long>(appidlist);
       ArrayList<Long> deleteMappinglist = new ArrayList<Long>(oldappidlist);
    // removeAll drops every element equal to any stored id, so ids that are already linked are not
    // inserted again.
    addMappingList.removeAll(oldappidlist);
    deleteMappinglist.removeAll(appidlist);
    addNewApplicationResourceMapping(resourceid,addMappingList);
    deleteApplicationResourceMapping(resourceid,deleteMappinglist);



}

    /**
     * Lists every catalogue application, not only the linked ones, each with its details, APPID
     * and an ISSELECTED flag that tells whether it is linked to the resource. The flag costs one
     * extra query per application through isAppMappedtoTheResource. On an exception, the entries
     * collected so far are returned.
     */
    public static ArrayList<JSONObject> getApplicationDetailswithResourceMappingStatus(long resourceid)
    {
        ArrayList<JSONObject> list = new ArrayList();
        try
        {
            JSONObject json = new JSONObject();
            SelectQuery getApplicationQuery = new SelectQueryImpl(Table.getTable("PAM_SSPEAPPLIST"));
            getApplicationQuery.addSelectColumn(new Column("PAM_SSPEAPPLIST", "APPID"));
            getApplicationQuery.addSelectColumn(new Column("PAM_SSPEAPPLIST", "APPNAME"));
            getApplicationQuery.addSelectColumn(new Column("PAM_SSPEAPPLIST", "APPFILENAME"));
            getApplicationQuery.addSelectColumn(new Column("PAM_SSPEAPPLIST", "SHA256SUM"));
            DataObject getApplicationObject = PersistenceHandler.persistence.get(getApplicationQuery);
            if (getApplicationObject.size("PAM_SSPEAPPLIST") != -1) {
                Iterator<Row> itr = getApplicationObject.getRows("PAM_SSPEAPPLIST");
                while(itr.hasNext())
                {
                    Row row = itr.next();
                    Long appID=(Long)row.get("APPID");
                    String appName = (String) row.get("APPNAME");
                    String appFileName = (String) row.get("APPFILENAME");
                    String hashValue = (String) row.get("SHA256SUM");
                    json.put("IS_SUCCESS", true);
                    json.put("APPNAME", appName);
                    json.put("APPFILENAME", appFileName);
                    json.put("SHA256SUM", hashValue);
                    json.put("APPID",appID);
                    json.put("ISSELECTED",isAppMappedtoTheResource(resourceid,appID));
                    list.add(json);
                    // A fresh object per row is needed; reusing the one already added would make
                    // every list entry the same, last-written object.
                    json = new JSONObject();
                }

            }
        }catch(Exception e){
            LOGGER.severe(" Exception from getApplicationDetailswithResourceMappingStatus " + e );
        }
        return list;
    }

    /**
     * Reports a link as present when the query result contains the mapping table for the given
     * resource and application pair. Lookup errors are logged and read as not mapped.
     */
    public static boolean isAppMappedtoTheResource(long resourceid,long appid)
    {
        boolean isMapped = false;
        try {

            Criteria criteria1 = new Criteria(Column.getColumn("PAM_RESOURCEAPPMAPPING", "RESOURCEID"), resourceid, 0);
            Criteria criteria2 = new Criteria(Column.getColumn("PAM_RESOURCEAPPMAPPING", "APPID"), appid, 0);
            Criteria criteria3= criteria1.and(criteria2);
            DataObject getApplicationObject = PersistenceHandler.getObjects("PAM_RESOURCEAPPMAPPING", criteria3);
            if(getApplicationObject.containsTable("PAM_RESOURCEAPPMAPPING"))
            {
                isMapped = true;
            }


        } catch (Exception e) {
            LOGGER.severe(" Exception from isAppMappedtoTheResource " + e);
        }
        return isMapped;
    }

    /**
     * Returns the APPIDs linked to the resource in result order. An absent table and a failed
     * lookup both yield an empty list, so callers cannot tell them apart.
     */
    public static ArrayList<Long> getApplicationResourceMappingList(long resourceid)
    {
        ArrayList<Long> list = new ArrayList();
        try {
            DataObject getApplicationObject = PersistenceHandler.getObjects("PAM_RESOURCEAPPMAPPING", new Criteria(Column.getColumn("PAM_RESOURCEAPPMAPPING", "RESOURCEID"), resourceid, 0));
            if (getApplicationObject.containsTable("PAM_RESOURCEAPPMAPPING")) {
                Iterator itr = getApplicationObject.getRows("PAM_RESOURCEAPPMAPPING");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long appID = (Long) row.get("APPID");
                     list.add(appID);
                }
            }
        } catch (Exception e) {
            LOGGER.severe(" Exception from getResElevationAccountID " + e);
        }
        return list;
    }

    /**
     * Looks up full details for each linked application, one query per link. An entry whose
     * catalogue row is gone carries ISSUCCESS=false rather than being dropped.
     */
    public static ArrayList<JSONObject> getApplicationDetailsResourceMappingList(long resourceid)
    {
        ArrayList<JSONObject> list = new ArrayList();
        try {
            DataObject getApplicationObject = PersistenceHandler.getObjects("PAM_RESOURCEAPPMAPPING", new Criteria(Column.getColumn("PAM_RESOURCEAPPMAPPING", "RESOURCEID"), resourceid, 0));
            if (getApplicationObject.containsTable("PAM_RESOURCEAPPMAPPING")) {
                Iterator itr = getApplicationObject.getRows("PAM_RESOURCEAPPMAPPING");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    Long appID = (Long) row.get("APPID");
                    JSONObject json=getApplicationDetails(appID);
                    list.add(json);
                }
            }
        } catch (Exception e) {
            LOGGER.severe(" Exception from getApplicationDetailsResourceMappingList " + e);
        }
        return list;
    }

	/**
	 * Uses -1 as the not-found marker: appID keeps it unless a row with exactly this APPNAME is
	 * read. Any exception also returns false, so a failed lookup reads as the name being free.
	 */
	public static boolean isAppNameAlreadyExists(String appname) {
		boolean isAppNameAlreadyExists = false;
		Long appID=-1L;
		try {
		SelectQuery  selectQuery = new SelectQueryImpl(new Table("PAM_SSPEAPPLIST"));
		selectQuery.addSelectColumn(new Column("PAM_SSPEAPPLIST","APPID"));
		selectQuery.addSelectColumn(new Column("PAM_SSPEAPPLIST", "APPNAME"));
		Criteria critera1  = new Criteria(new Column("PAM_SSPEAPPLIST", "APPNAME"), appname, 0);
		selectQuery.setCriteria(critera1);
		DataObject applicationDO = PersistenceHandler.persistence.get(selectQuery);
        if(applicationDO != null && applicationDO.containsTable("PAM_SSPEAPPLIST")) {
            Row row = applicationDO.getFirstRow("PAM_SSPEAPPLIST");
            appID = (Long)row.get("APPID");
        }
        if(appID==-1L) {
        	isAppNameAlreadyExists=false;
        } 
        else {
        	isAppNameAlreadyExists=true;
        }
		}
		catch(Exception e) {
			LOGGER.severe(" Exception from isAppNameAlreadyExists " + e);
		}
		return isAppNameAlreadyExists;
	}


    /**
     * If the trash has no entry yet for this resource under the elevation-account type, the
     * resource's elevation rows are moved through trashDataObject and the flag is raised.
     * Otherwise the existing trash entry is refreshed with the new time, deleter, owner and
     * display text. The flag is only ever set to true here, never cleared, so a caller passing it
     * through several such calls learns whether any of them added a row. On an exception it comes
     * back unchanged.
     */
    public static Boolean updateReselevationTrash(DataObject trashDataObject, Timestamp timestamp, Long deleteById, Long ownerId, Long resourceId, String displayData, Boolean isNewRowAdded) {
        try {
            Criteria criteria = new Criteria(new Column("PAM_ResElevationAccounts","RESOURCEID"), resourceId, 0);
            if (!TrashHandler.isResourceExist(resourceId, "Ptrx_Trash", "PRIMARYID", TrashConstant.PAM_RESELEVATIONACCOUNTS)) {
                TrashHandler.moveToTrash(trashDataObject,"PAM_ResElevationAccounts",new String[]{},criteria,new Join[]{},timestamp,new String[]{"PAM_ResElevationAccounts"},new Long[]{TrashConstant.PAM_RESELEVATIONACCOUNTS},deleteById,ownerId,resourceId,null, displayData,null);
                if (!isNewRowAdded) isNewRowAdded =true;
            } else {
                TrashHandler.updateTrash("PAM_ResElevationAccounts", TrashConstant.PAM_RESELEVATIONACCOUNTS, criteria, timestamp, deleteById, ownerId, resourceId, displayData);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE,exp.getMessage(),exp);
        }
        return isNewRowAdded;
    }

	/**
	 * Takes the command groups mapped to the account and falls back to those of the resource only
	 * when the account has none. Each command id in those groups is kept only if the
	 * level-computed commands for this user contain it, keyed by the id as a string. COMMANDS and
	 * AUDIT_REQUIRED_COMMANDS are set only when some group was found; otherwise the object is
	 * empty. With groups but no matching commands, both keys hold empty strings.
	 */
	public static JSONObject getSSPCommands(Long accountId, Long resourceId, String userName) throws DataAccessException {
		JSONObject sspCommandObj = new JSONObject();
		String sspCommands = "";
		String auditRequiredSSPCommands = "";
		JSONObject commandControlObj = CommandControlUtils.getLevelComputedCommands(accountId, resourceId, userName);
    	List<Long> commandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForAccount(accountId);
        if(commandGroupIds == null || commandGroupIds.isEmpty()) {
        	commandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForResource(resourceId);
        }
        if(commandGroupIds != null && commandGroupIds.size()>0) {
        	HashSet<Long> commandIdsForSSP = SSPELinuxDBUtil.getCommandIdsAsListinCommandGroups(commandGroupIds);
        	if(commandIdsForSSP != null && commandIdsForSSP.size()>0) {
        		for(Long commandId : commandIdsForSSP) {
        			if(commandControlObj.has(String.valueOf(commandId))) {
        				JSONObject commandObj = commandControlObj.getJSONObject(String.valueOf(commandId));
        				final String command = commandObj.getString("COMMAND");
        				// Builds newline-separated lines. For kept commands "ls" and "cat",
        				// COMMANDS becomes "pamelevate ls\npamelevate cat", with the order
        				// following HashSet iteration rather than any sort.
        				if(sspCommands.isEmpty()) {
        					sspCommands = "pamelevate "+ command;
        				}else {
        					sspCommands = sspCommands.concat(("\npamelevate "+ command));
        				}
        				// Only commands flagged AUDIT_COMMAND_EXECUTION go into the second list,
        				// with the same prefix and separator. The first entry is written without a
        				// newline while MSPUtil.isValid rejects the current text.
        				if(commandObj.getBoolean("AUDIT_COMMAND_EXECUTION")) {
        					if(!MSPUtil.isValid(auditRequiredSSPCommands)) {
        						auditRequiredSSPCommands = "pamelevate "+ command;
        					}
        					else {
        						auditRequiredSSPCommands = auditRequiredSSPCommands.concat(("\npamelevate "+ command));
        					}
        				}
        			}
        		}
        	}
    		sspCommandObj.put("COMMANDS", sspCommands);
    		sspCommandObj.put("AUDIT_REQUIRED_COMMANDS", auditRequiredSSPCommands);
        }
		return sspCommandObj;
	}

	/**
	 * Uses the same group selection as getSSPCommands, but returns the raw command ids of those
	 * groups without filtering them against the level-computed commands. The result is null when
	 * neither the account nor the resource has a group, so callers must null-check it.
	 */
	public static HashSet<Long> getSSPCommandsAsSet(Long accountId, Long resourceId) throws DataAccessException {
		HashSet<Long> commandIdsForSSP = null;
		CommandControlUtils.getLevelComputedCommands(accountId, resourceId, "");
    	List<Long> commandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForAccount(accountId);
        if(commandGroupIds == null || commandGroupIds.isEmpty()) {
        	commandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForResource(resourceId);
        }
        if(commandGroupIds != null && commandGroupIds.size()>0) {
        	commandIdsForSSP = SSPELinuxDBUtil.getCommandIdsAsListinCommandGroups(commandGroupIds);
        }
		return commandIdsForSSP;
	}
	
	
	
}
