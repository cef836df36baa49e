/*
 * Serves self-service privilege elevation requests from agents. getPrivilegeAccountPassword
 * resolves the agent's resource and checks the requested application against that resource's
 * allowed file names and SHA-256 sums. On a match it returns the elevation account's name, domain
 * and password as a JSON string, auditing each outcome. updateApplicationElevationStatus later
 * records the result of the elevation as reported by the agent. deleteAgentSessionMapping removes
 * an agent's session mapping rows. All methods are static, share only the logger, and mostly log
 * failures rather than throw them.
 */
package com.calvodex.pam360.agent;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AgentPasswordResetHandler;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.privilegeelevation.SSPrivilegeElevationUtil;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Utility class for agents
 */
public class AgentUtil {

    public static final String ACCOUNT_PATTREN = "ALLOW_ACCOUNT_PATTERN";
    private static Logger logger = Logger.getLogger(AgentUtil.class.getName());

    /**
     * For the given resource, returns the user (i.e., privileged user) credentials allowed for the requesting application elevation
     * filename
     *
     * @param ipAddress - ipAddress of the resource
     * @param agentName - AgentName
     * @param reason    - reason of the request
     * @param userName  - user name of the resource owner
     * @param loggedinuser - user name of the resource owner
     * @param filename  - Application file path name
     * @param hashvalue - SHA256 hash version of file
     * @param resId     - Resource Id
     */
    public static String getPrivilegeAccountPassword(String ipAddress,String agentName,String reason,String userName,String loggedinuser,String filename,String hashvalue,Long resId) throws Exception {
        Long resourceId = resId;
        // A resId of -1 means the caller did not know the resource. The first lookup is by agent
        // name, and that result is replaced by the resource mapped to the agent's unique ID when
        // one exists.
        if(resourceId == -1L){
            resourceId = PersistenceHandler.getResourceId(agentName, null);
            String uniqueAgentID = com.adventnet.passtrix.agent.AgentUtil.getInstance().getAgentId(ipAddress, agentName);
            Long agentRescId = AgentPasswordResetHandler.getResourceIDFromAgentName(uniqueAgentID);
            if (agentRescId != null) {
                resourceId = agentRescId;
            }
        }
        JSONObject data= SSPrivilegeElevationUtil.getResElevationAccount(resourceId);
        // The agent time is updated before the file check, so rejected requests update it too.
        SSPrivilegeElevationUtil.updateSSPEAgentTime(resourceId);
        Long accountId = -1L;
        Long domainResourceID = -1L;
        String domainResourceName =null;
        String[] accountNameArray=null ;
        String accountName = null;
        String passwd = null;
        JSONObject retunrObject = new JSONObject();
        // The reply starts as a failure with the not-configured reason, and that is what a caught
        // exception returns unless later fields were already set.
        retunrObject.put("IS_SUCCESS", false);
        retunrObject.put("REASON", I18N.getMsg("java.agent.sspe.agentnotconfigured", new Object[0]));
        try {
            // A rejected application gets its own reason and an unauthorized-elevation audit. The
            // account name is looked up only for that audit, and the method returns early, before
            // the retrieval audit below and without any account fields.
            if(!isFileAllowedForExecution(resourceId, filename,hashvalue)){
                retunrObject.put("REASON", I18N.getMsg("java.agent.sspe.exeallowed.clientresponse", new Object[0]));
                reason = reason + I18N.getMsg("java.agent.sspe.exeallowed.auditmessage", new Object[0]);
                if(data.has("ACCOUNTID")){
                    accountId = (Long) data.get("ACCOUNTID");
                    Long passwdId = PersistenceHandler.getPasswordId(accountId);
                    accountNameArray = PersistenceHandler.getAccountName(passwdId);
                    if (accountNameArray != null && accountNameArray.length > 0){
                        accountName=  accountNameArray[0];
                    }
                }
                PersistenceHandler.resourceAudit(agentName,accountName,loggedinuser,ipAddress, AuditConstants.sspeUnauthorizedAppElevationTriggered, reason);
                return retunrObject.toString();
            }
            // org.json get throws if ACCOUNTID or DOMAINRESOURCEID is missing, which sends control
            // to the catch and leaves the failure reply in place.
            accountId = (Long) data.get("ACCOUNTID");
            domainResourceID = (Long) data.get("DOMAINRESOURCEID");
            domainResourceName = PersistenceHandler.getResourceDomain(domainResourceID);
            Long passwdId = PersistenceHandler.getPasswordId(accountId);
            accountNameArray = PersistenceHandler.getAccountName(passwdId);
            if (accountNameArray != null && accountNameArray.length > 0){
                accountName=  accountNameArray[0];
            }
            passwd = PersistenceHandler.getPassword(passwdId);
            retunrObject.put("IS_SUCCESS", true);
            retunrObject.put("REASON", I18N.getMsg("java.PersistenceHandler.Resource_Elevation_Account_Retrieved", new Object[0]));
            // org.json drops a key put with a null value, so a null domain leaves DOMAINNAME out;
            // the log below reports that case as a local account.
            retunrObject.put("DOMAINNAME", domainResourceName);
            if (accountName!=null){
                retunrObject.put("ACCOUNTNAME", accountName);
            }

           
            retunrObject.put("PASSWORD",passwd);
            PersistenceHandler.resourceAudit(agentName,accountName,loggedinuser,ipAddress, PAMAuditConstants.sspeAuthorizedAppPrivilegeElevationTriggered, filename);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            reason = reason + I18N.getMsg("java.agent.sspe.agentnotconfigured", new Object[0]);
        }
        // This audit runs after success or after a caught exception, but not after the early
        // return. On an exception, the reason carries the appended not-configured text.
        PersistenceHandler.resourceAudit(agentName,accountName,loggedinuser,ipAddress, PAMAuditConstants.resourcePrivilegeAccountPasswordRetrieved, reason);
        logger.log(Level.FINEST, "Privileged Account for "+agentName);
        logger.log(Level.FINEST, "ACCOUNTNAME :"+accountName);
        logger.log(Level.FINEST, "DOMAINNAME :"+(domainResourceName==null?"Local Account":domainResourceName));
        return retunrObject.toString();
    }
       /**
     * @param resourceId
     * @param filename
     * @param hashvalue of Application
     * @return true if filename is Allowed for execution
     */
    private static boolean isFileAllowedForExecution(Long resourceId, String filename,String hashvalue) {
        // A file is allowed when its APPFILENAME contains the requested filename as a substring
        // and its SHA256SUM equals the hash ignoring case; the first match ends the loop. Example:
        // a stored name ending in app.exe with a matching hash allows the filename "app.exe". A
        // null hashvalue never matches.
        boolean isFileAllowed = false;
        List<JSONObject> filelist = SSPrivilegeElevationUtil.getApplicationDetailsResourceMappingList(resourceId);
        Iterator fileIterator = filelist.iterator();
        while(fileIterator.hasNext()){
            JSONObject files = (JSONObject)fileIterator.next();
            if(files.has("APPFILENAME") && files.get("APPFILENAME").toString().contains(filename) && files.has("SHA256SUM")){
                if(files.get("SHA256SUM") != null && files.get("SHA256SUM").toString().equalsIgnoreCase(hashvalue)){
                    isFileAllowed = true;
                    break;
                }
            }
        }
        return isFileAllowed;
    }
    
    /**
     * update the resource elevation status
     *
     * @param ipAddress - ipAddress of the resource
     * @param agentName - AgentName
     * @param reason    - reason of the request
     * @param userName  - user name of the resource owner
     * @param loggedinuser - user name of the resource owner
     * @param accountName - name of the elevation account
     * @param filename  - Application file path name
     * @param value     - elevation result, 0 on success
     */
    public static void updateApplicationElevationStatus(String ipAddress,String agentName,String reason,String userName,String loggedinuser,String accountName,String filename,String value) throws Exception {
        try {
            // A value of "0" is audited as elevated, with the filename. Any other integer, for
            // example "5", is audited as failed, with the reason. A non-numeric or null value
            // throws NumberFormatException, which is only logged, so no audit is written.
            int valueInt = Integer.parseInt(value);
           if(valueInt==0){
              PersistenceHandler.resourceAudit(agentName,accountName,loggedinuser,ipAddress, AuditConstants.sspeAuthorizedAppPrivilegeElevated, filename);
           }
           else{
               PersistenceHandler.resourceAudit(agentName,accountName,loggedinuser,ipAddress, PAMAuditConstants.sspeAuthorizedAppPrivilegeElevationFailed, reason);       
           }
        } catch (Exception ex) {
           logger.log(Level.SEVERE, ex.toString());
        }
    }
    /*
    * Delete all agent-session mappings for the given agent ID.
    * @param agentId Agent ID
    */
    public static void deleteAgentSessionMapping(Long agentId) {
        try {
            // The -1 check stops a delete by that id. A null agentId throws on unboxing here and
            // is caught below.
            if(agentId == -1) {
                logger.severe("Skipping deletion of agent session mappings for agentId -1 to avoid accidental mass deletions.");
                return;
            }
            String agentSessionMappingsTableName = MSPUtil.getAgentSessionMappingsTableName();
            // The criterion matches every row whose AGENT_ID equals agentId, in the table whose
            // name MSPUtil returns.
            Criteria matchByAgentId = new Criteria(Column.getColumn(agentSessionMappingsTableName,"AGENT_ID"), agentId, QueryConstants.EQUAL); // No I18N
            PersistenceHandler.delete(matchByAgentId);
        }
        catch(Exception exception) {
            // The failure is logged and not rethrown, so the caller cannot tell whether the rows
            // were removed.
            logger.severe("Exception when deleting deleting agent session mappings, possible dangling data points: "+exception);
        }
    }
}
