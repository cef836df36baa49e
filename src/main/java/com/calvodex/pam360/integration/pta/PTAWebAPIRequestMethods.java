/*
 * Static handlers for the web API of the privileged-process (circuit) integration. Each takes the
 * servlet request, reads named parameters, hands the work to the integration utility class, the
 * bridge connector, the menu handler or the persistence layer, and answers with a JSON object or
 * array. Most handlers catch exceptions and report the outcome as a success flag and message
 * instead of throwing. Several read parameters, the caller or bridge details before their try
 * block, so failures there reach the caller. Shared state is the org name and workspace id held by
 * the singleton data cache, plus the circuit, share, audit and resource-mapping tables.
 */
package com.calvodex.pam360.integration.pta;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.adventnet.passtrix.oauthexternal.OAuthBearerToken;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsAuthCodeDetails;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsBearerToken;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;
import com.calvodex.pam360.menuhandler.CircuitsListMenuHandler;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PTAWebAPIRequestMethods {

  private static Logger logger = Logger.getLogger(PTAWebAPIRequestMethods.class.getName());

  /**
   * Stores the OAuth client id and secret under the "ZohoCircuits" app key, with a JSON extra that
   * holds only the region code. It then returns the accounts domain of that region so the client
   * can go on to authorization. Any exception from storing or from the region lookup gives
   * isSuccess false and a fixed message.
   */
  public static JSONObject saveZohoCircuitsAppDetails(HttpServletRequest httpRequest)
      throws Exception {
    JSONObject jsonObject = new JSONObject();
    // The flag starts true and only the catch block turns it false, so a response without
    // "message" means success.
    jsonObject.put("isSuccess", true);
    try {
      String clientId = httpRequest.getParameter("clientId");
      String clientSecret = httpRequest.getParameter("clientSecret");
      String regionCode = httpRequest.getParameter("region");
      JSONObject newQntrlData = new JSONObject();
      // The region travels to the store call as serialized JSON, not as its own argument, so
      // readers of the stored app details must parse this extra to get it back.
      newQntrlData.put("regionCode",regionCode);
      OAuthAppUtils.storeAppDetails("ZohoCircuits", clientId, clientSecret, newQntrlData.toString());
      // The lookup runs after storing, so the app details stay saved even when the lookup throws
      // and the response reports failure.
      Region region = Region.getRegionFromCode(regionCode);
      jsonObject.put("accountsDomain",region.getAccountsDomain());
    } catch (Exception exception) {
      jsonObject.put("isSuccess", false);
      jsonObject.put("message", "Failed to create integration");
      logger.log(Level.INFO, exception.getMessage(), exception);
    }
    return jsonObject;
  }

  /**
   * Registers a bridge URL in one of two ways. A primary bridge has its custom modules created
   * with the URL. Any other bridge runs the post-bridge steps against the cached org name and
   * workspace id, with false as the last flag. The user name and remote host are read before the
   * try block, so an exception there reaches the caller.
   */
  public static JSONObject saveZohoCircuitsBridgeDetails(HttpServletRequest httpRequest)
      throws Exception {
    JSONObject jsonObject = new JSONObject();
    String loginUser = PasstrixliteUtil.getUserName(httpRequest);
    String ipAddress = ClientUtil.getRemoteHost(httpRequest);
    jsonObject.put("isSuccess", true);
    try {
      String bridgeURL = httpRequest.getParameter("bridgeURL");
      String isPrimary = httpRequest.getParameter("isPrimary");
      // The match is exact and case-sensitive, so "True" or "1" takes the non-primary branch. If
      // the parameter is missing, equals throws inside the try and the response carries isSuccess
      // false.
      if(isPrimary.equals("true")){
        ZohoCircuitIntegrationUtils.createCustomModules(loginUser, ipAddress,bridgeURL);
      }
      else{
          // The org name and workspace id come from the shared cache, not from the request, so
          // they must already be cached when a non-primary bridge is added.
          QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
          String workspaceId = qntrlDataCache.getString("workspaceId");
          String orgName = qntrlDataCache.getString("orgName");
          ZohoCircuitIntegrationUtils.performPostBridgeOperations(loginUser, ipAddress,bridgeURL,orgName,workspaceId,false);
        }
    } catch (Exception exception) {
      jsonObject.put("isSuccess", false);
      logger.log(Level.SEVERE, exception.getMessage(), exception);
    }
    return jsonObject;
  }

  /**
   * Returns the row actions the menu handler builds for the circuits table. Any exception is
   * printed and null is returned, so callers must accept a null array.
   */
  public static JSONArray getZohoCircuitsTableActionsList(HttpServletRequest request) {
    try {
      return CircuitsListMenuHandler.getCircuitsTableActions(request);
    } catch (JSONException exception) {
      exception.printStackTrace();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    return null;
  }

  /**
   * Shares a circuit with one user, records the logged-in user as the sharer, and writes a
   * resource audit naming the circuit and the user it was shared with. The response uses
   * IS_SUCCESS and a localized MESSAGE. A missing or non-numeric PAMCIRCUITID or USER_ID throws
   * NumberFormatException and takes the failure path.
   */
  public static JSONObject grantShareCircuit(HttpServletRequest httpRequest) {
    try {
      long circuitId = Long.parseLong(httpRequest.getParameter("PAMCIRCUITID"));
      Long userId = Long.parseLong(httpRequest.getParameter("USER_ID"));
      String loggedInUser = PasstrixliteUtil.getUserName(httpRequest);
      Long loggedInUserId = PersistenceHandler.getUserId(loggedInUser);
      // The share is stored before the name lookups and the audit. If a later step throws, the
      // share is already stored but the response still reports failure.
      ZohoCircuitIntegrationUtils.circuitUserShare(circuitId, userId, loggedInUserId);
      String circuitName = ZohoCircuitIntegrationUtils.getCircuitName(circuitId);
      String sharedUser = PersistenceHandler.getUserName(userId);

      String ipAddress = ClientUtil.getRemoteHost(httpRequest);
      // The audit resource name is the circuit name with "(Privileged Process)" appended, for
      // example "Backup(Privileged Process)". The shared user's name goes in the last argument.
      PersistenceHandler.resourceAudit(
            circuitName + "(Privileged Process)",
            null,
            loggedInUser,
            ipAddress,
            PAMAuditConstants.sharedPrivilegedProcess,
            "",
            sharedUser);

      JSONObject responseJSON = new JSONObject();
      responseJSON.put("IS_SUCCESS", true);
      responseJSON.put("MESSAGE", I18NUserUtil.getMsg("java.pta.share.successful.toast.success"));
      return responseJSON;
    } catch (Exception exception) {
      exception.printStackTrace();
      JSONObject responseJSON = new JSONObject();
      responseJSON.put("IS_SUCCESS", false);
      String failureMessage = null;
      // The localized failure text is fetched inside its own try, so a failing message lookup
      // still returns a response with a fixed English fallback.
      try {
        failureMessage = I18NUserUtil.getMsg("java.pta.share.fail.toast.fail");
      } catch (Exception innerException) {
        logger.info("I18NgetMsg failure message failed in grantShareCircuit");
        failureMessage = "Privileged task sharing failed";
      }
      responseJSON.put("MESSAGE", failureMessage);
      return responseJSON;
    }
  }

  /**
   * Removes one user's share of a circuit and audits the revoke under the circuit name and the
   * affected user. Unlike the grant, it passes no id for the logged-in user to the revoke call.
   */
  public static JSONObject revokeShareCircuit(HttpServletRequest httpRequest) {
    try {
      long circuitId = Long.parseLong(httpRequest.getParameter("PAMCIRCUITID"));
      Long userId = Long.parseLong(httpRequest.getParameter("USER_ID"));
      // The revoke runs before the name lookups and the audit, so a later failure reports
      // IS_SUCCESS false even though the share is already removed.
      ZohoCircuitIntegrationUtils.circuitUserShareRevoke(circuitId, userId);
      String circuitName = ZohoCircuitIntegrationUtils.getCircuitName(circuitId);
      String loggedinuser = PasstrixliteUtil.getUserName(httpRequest);
      String sharedUser = PersistenceHandler.getUserName(userId);
      String ipAddress = ClientUtil.getRemoteHost(httpRequest);
      
      PersistenceHandler.resourceAudit(
            circuitName + "(Privileged Process)", null, loggedinuser, ipAddress,
                                         PAMAuditConstants.revokedPrivilegedProcess, "",
                                         sharedUser);
      JSONObject responseJSON = new JSONObject();
      responseJSON.put("IS_SUCCESS", true);
      responseJSON.put("MESSAGE", I18NUserUtil.getMsg("java.pta.revoke.successful.toast.success"));
      return responseJSON;
    } catch (Exception exception) {
      // Only the exception message is logged here, without the stack trace.
      logger.info(exception.getMessage());
      JSONObject responseJSON = new JSONObject();
      responseJSON.put("IS_SUCCESS", false);
      String failureMessage = null;
      try {
        failureMessage = I18NUserUtil.getMsg("java.pta.revoke.fail.toast.fail");
      } catch (Exception innerException) {
        logger.info("I18NgetMsg failure message failed in revokeShareCircuit");
        failureMessage = "Privileged task revoke failed";
      }
      responseJSON.put("MESSAGE", failureMessage);
      return responseJSON;
    }
  }

    /**
     * Hands schedule saving to the schedule class, and its returned object becomes the whole
     * response. If that call throws, the assignment never happens, so the initial object is the
     * one marked false.
     */
    public static JSONObject saveZohoCircuitsScheduleDetails(HttpServletRequest httpRequest) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("isSuccess", true);
      try {
        jsonObject = ScheduleCircuits.ScheduleCircuitSaveAction(httpRequest);
      } catch (Exception exception) {
        jsonObject.put("isSuccess", false);
        logger.log(Level.INFO, exception.getMessage(), exception);
      }
      return jsonObject;
    }
    /**
     * Deletes a circuit's schedule only when the logged-in user owns the circuit. PAMCIRCUITID may
     * be absent, in which case the owner lookup gets null. A user id that differs from the owner
     * id ends the call with IS_SUCCESS false and a localized message. The ownership check runs
     * outside the try, so exceptions from it reach the caller.
     */
    public static JSONObject deleteZohoCircuitsScheduleDetails(HttpServletRequest httpRequest) throws Exception {
        JSONObject jsonObject = new JSONObject();
        String ipAddress = ClientUtil.getRemoteHost(httpRequest);
        Long pamCircuitId = httpRequest.getParameter(
            "PAMCIRCUITID") != null ? Long.parseLong(httpRequest.getParameter("PAMCIRCUITID")) : null;
        Long loginUserId = PersistenceHandler.getUserId(httpRequest);
        Long circuitOwnerId = ZohoCircuitIntegrationUtils.getCircuitOwnerId(pamCircuitId);
        // The check is id equality. If the owner lookup yields null, equals returns false and the
        // request is refused.
        if(!loginUserId.equals(circuitOwnerId)){
            jsonObject.put("IS_SUCCESS", false);
            jsonObject.put("MESSAGE", I18NUserUtil.getMsg(
                "java.pta.Schedule_deleted_Failed.toast.fail"));
          logger.log(Level.FINEST,"User who triggered schedule delete action is not process owner");
          return jsonObject;
        }
        try{
          // The utility's result replaces the response object, so its keys define the success
          // reply.
          jsonObject = ZohoCircuitIntegrationUtils.deleteZohoCircuitsScheduleDetails(ipAddress,pamCircuitId,loginUserId);
        }catch(Exception exception){
            jsonObject.put("IS_SUCCESS", false);
            logger.log(Level.INFO, exception.getMessage(), exception);
        }
        return jsonObject;
    }
  /**
   * Returns the schedule row actions from the menu handler, or null after printing any exception.
   */
  public static JSONArray getZohoCircuitsScheduleActionsList(HttpServletRequest request) {
    try {
        return CircuitsListMenuHandler.getCircuitsScheduleActions(request);
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reports in isEmpty what the utility's list check returns. A failure gives isSuccess false and
   * leaves isEmpty out.
   */
  public static JSONObject checkZohoCircuitsList(HttpServletRequest httpRequest) throws Exception {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("isSuccess", true);
        try{
          boolean isEmpty = ZohoCircuitIntegrationUtils.checkZohoCircuitsList();
          jsonObject.put("isEmpty" , isEmpty);
        }catch(Exception exception){
          jsonObject.put("isSuccess", false);
          logger.log(Level.INFO, exception.getMessage(), exception);
        }
        return jsonObject;
    }

  /**
   * Replaces the resource-account mappings of a circuit from the customData parameter, a JSON
   * array of objects with resource_name, account_name and circuit_id. The answer is
   * {"response":"SUCCESS"} or {"response":"FAILURE"}, and a missing parameter gives FAILURE. For
   * example, two rows that both carry circuit_id "42" first clear every mapping of that circuit's
   * PAM id, then store one mapping per row.
   */
  public static JSONObject saveCircuitResourceMapping(HttpServletRequest httpRequest){
      JSONObject responseObject = new JSONObject();
      try{
            String stateData = httpRequest.getParameter("customData");
            if(stateData != null){

              try {
                JSONArray jsonArray = new JSONArray(stateData);
                if(jsonArray != null && !jsonArray.isEmpty()){
                // Only the first element decides which circuit's old mappings are cleared and
                // whose ownership is checked.
                JSONObject stateObject = jsonArray.getJSONObject(0);
                if(stateObject != null && !stateObject.isEmpty()){
                    String circuitId = stateObject.getString("circuit_id");
                    if(circuitId == null || circuitId.isEmpty()){
                       throw new Exception("State Data Object received without circuitId");
                    }
                    Long pamCircuitId = ZohoCircuitIntegrationUtils.getPAMCircuitId(circuitId);
                    // Ownership is checked before anything is deleted, so a non-owner gets FAILURE
                    // with the mappings unchanged.
                    if(!ZohoCircuitIntegrationUtils.checkOwnership(circuitId, PersistenceHandler.getUserId(httpRequest))){
                      return responseObject.put("response","FAILURE");
                    }
                    Criteria resourceCircuitMapCriteria = new Criteria(
                    new Column("PAM_ResourceCircuitMapping", "PAMCIRCUITID"), pamCircuitId,
                    QueryConstants.EQUAL);
                    DataObject resourceCircuitMapObject = PersistenceHandler.getObjects(
                    "PAM_ResourceCircuitMapping", resourceCircuitMapCriteria);
                    // Rows are deleted only when matches exist. The persistence update is what
                    // writes the deletion to the database.
                    if (resourceCircuitMapObject.containsTable("PAM_ResourceCircuitMapping")) {
                        resourceCircuitMapObject.deleteRows("PAM_ResourceCircuitMapping", resourceCircuitMapCriteria);
                        PersistenceHandler.persistence.update(resourceCircuitMapObject);
                    }
                }
              }
                // Every element, including the first, is checked on its own for an
                // account-circuit-owner association before it is stored. If an element fails, the
                // loop returns FAILURE, and the earlier deletes and stored rows are not undone
                // here.
                for (int i = 0; i < jsonArray.length(); i++) {
                try {
                      JSONObject jsonObject = jsonArray.getJSONObject(i);
                      String resourceName = jsonObject.getString("resource_name");
                      String accountName = jsonObject.getString("account_name");
                      String circuitId = jsonObject.getString("circuit_id");

                      if(!ZohoCircuitIntegrationUtils.checkAccountCircuitOwnerAssociation(accountName,resourceName,circuitId)){
                        return responseObject.put("response","FAILURE");
                      }

                      // The resource is found by name alone, with null as the second argument. The
                      // account is then found within that resource.
                      Long resourceId = PersistenceHandler.getResourceId(resourceName,null);
                      Long accountId = PersistenceHandler.getAccountId(resourceId,accountName);
                      // The PAM circuit id is worked out again for each element, so an element may
                      // name a different circuit than the first. Only the first circuit's mappings
                      // were cleared.
                      Long pamCircuitId = ZohoCircuitIntegrationUtils.getPAMCircuitId(circuitId);
                      ZohoCircuitIntegrationUtils.storeCircuitResourceMapping(resourceId,accountId,pamCircuitId);
                      
                    } 
                    catch (Exception exception) {
                    exception.printStackTrace();
                    return responseObject.put("response","FAILURE");
                  }
                 }                
              } catch (JSONException e) {
                    e.printStackTrace();
                }

                return responseObject.put("response","SUCCESS");
            }
          return responseObject.put("response","FAILURE");
          }
    catch(Exception exception){
      // The outer catch logs at FINEST, so these failures show only with fine-grained logging on.
      logger.log(Level.FINEST,"Exception when saving circuit resourse mapping",exception);
        return responseObject.put("response","FAILURE");
    }
    }
  /**
   * Records one execution of a circuit. It looks up the circuit row by the circuitid parameter,
   * writes a resource audit for the executing user, then writes the circuit's own audit with the
   * execution id, the executor and the owner. The response starts as IS_SUCCESS false and turns
   * true only after both audits succeed.
   */
  public static JSONObject auditPTAActions(HttpServletRequest httpRequest){
    JSONObject responseObject = new JSONObject().put("IS_SUCCESS", false);
    try {
      String loginUser = PasstrixliteUtil.getUserName(httpRequest);
      Long userId = PersistenceHandler.getUserId(loginUser);
      String ipAddress = ClientUtil.getRemoteHost(httpRequest);
      String circuitId = httpRequest.getParameter("circuitid");
      String executionId = httpRequest.getParameter("executionid");

      // The PAM id, name and owner all come from this single row, so the two audits always
      // describe the same circuit.
      Row circuitRow = ZohoCircuitIntegrationUtils.getCircuitDetails(circuitId);
      Long pamCircuitId = circuitRow.getLong("PAMCIRCUITID");
      String circuitName = circuitRow.getString("CIRCUITNAME");
      Long ownerId = circuitRow.getLong("OWNERID");
      PersistenceHandler.resourceAudit(
          circuitName + "(Privileged Process)",
          null,
          loginUser,
          ipAddress,
          PAMAuditConstants.executedPrivilegedProcess,
          I18NUserUtil.getI18NMsg("java.AddAccountAction.NA"));

      ZohoCircuitIntegrationUtils.auditPTAActions(pamCircuitId, executionId, circuitName, userId, ownerId, loginUser);
      responseObject.put("IS_SUCCESS", true);
    } catch (Exception exception) {
      logger.log(Level.INFO, exception.getMessage(), exception);
    }
    return responseObject;
  }

  /**
   * Moves ownership of the selected circuits from the logged-in user to the user given in "admin".
   * It updates the owner in the circuits table, the sharer in the share table, and the owner in
   * the circuit audit table. Each update is limited to the selected ids and to rows that still
   * carry the caller's id. Failures return IS_SUCCESS false with the exception's own message.
   */
  public static JSONObject transferProcessOwnership(HttpServletRequest httpRequest) {
    try {
      String loginUser = PasstrixliteUtil.getUserName(httpRequest);
      Long adminId = PersistenceHandler.getUserId(loginUser);
      Long targetAdminId = Long.parseLong(httpRequest.getParameter("admin"));
      String[] pamCircuitStrings = httpRequest.getParameterValues("PAMCIRCUITID");
      Long[] pamCircuits = null; // Initialize outside the if block for later use

      if (pamCircuitStrings != null) {
          // The request may carry at most 1000 PAMCIRCUITID values. A longer list throws before
          // any id is parsed or any table is touched.
          final int MAX_CIRCUITS = 1000;

          // Validate the length of pamCircuitStrings
          if (pamCircuitStrings.length > MAX_CIRCUITS) {
          throw new IllegalArgumentException("Too many circuit IDs provided.");
          }
         pamCircuits = new Long[pamCircuitStrings.length]; // Initialize array

  // Process each string in pamCircuitStrings
  for (int i = 0; i < pamCircuitStrings.length; i++) {
    // A non-numeric id throws NumberFormatException and ends in the failure response before any
    // update.
    pamCircuits[i] = Long.parseLong(pamCircuitStrings[i]);
}
      }

      ArrayList<Long> ownedCircuitIds = ZohoCircuitIntegrationUtils.getAllOwnedCircuitIds(adminId);
      ArrayList<Long> selectedPamCircuits = new ArrayList<>(Arrays.asList(pamCircuits));
      // retainAll drops every selected id the caller does not own. For example, ids 5, 7 and 9
      // with owned ids 5 and 9 narrow the updates to 5 and 9.
      selectedPamCircuits.retainAll(ownedCircuitIds);


      UpdateQuery update = new UpdateQueryImpl("PAM_ZohoCircuits");
      Criteria updateCriteria = new Criteria(
          Column.getColumn("PAM_ZohoCircuits", "PAMCIRCUITID"),
          selectedPamCircuits.toArray(new Long[0]),
          QueryConstants.IN);
      // The extra owner filter keeps the update to rows whose owner is still the caller, even
      // after the id filter.
      updateCriteria = updateCriteria.and(
          new Criteria(
              Column.getColumn("PAM_ZohoCircuits", "OWNERID"),
              adminId,
              QueryConstants.EQUAL));

      update.setCriteria(updateCriteria);
      update.setUpdateColumn("OWNERID", targetAdminId);
      PersistenceHandler.persistence.update(update);

      // Shares the caller made on these circuits are moved to the new owner, so they stay tied to
      // whoever owns the circuit.
      update = new UpdateQueryImpl("PAM_CircuitUserShare");
      updateCriteria = new Criteria(
          Column.getColumn("PAM_CircuitUserShare", "PAMCIRCUITID"),
          selectedPamCircuits.toArray(new Long[0]),
          QueryConstants.IN);
      updateCriteria = updateCriteria.and(
          new Criteria(
              Column.getColumn("PAM_CircuitUserShare", "SHAREDBY"),
              adminId,
              QueryConstants.EQUAL));
      update.setCriteria(updateCriteria);
      update.setUpdateColumn("SHAREDBY", targetAdminId);
      PersistenceHandler.persistence.update(update);

      // Audit rows of these circuits also take the new owner, so owner-based audit queries follow
      // the transfer.
      update = new UpdateQueryImpl("PAM_CircuitAudit");
      updateCriteria = new Criteria(
          Column.getColumn("PAM_CircuitAudit", "PAMCIRCUITID"),
          selectedPamCircuits.toArray(new Long[0]),
          QueryConstants.IN);
      updateCriteria = updateCriteria.and(
          new Criteria(
              Column.getColumn("PAM_CircuitAudit", "OWNERID"),
              adminId,
              QueryConstants.EQUAL));
      update.setCriteria(updateCriteria);
      update.setUpdateColumn("OWNERID", targetAdminId);
      // The three updates run as separate calls. If a later one throws, the earlier ones stay
      // applied and the response reports failure.
      PersistenceHandler.persistence.update(update);

      JSONObject responseObject = new JSONObject();
      responseObject.put("IS_SUCCESS", true);
      responseObject.put("MESSAGE", "Process Ownership Transfer Successful");
      return responseObject;

    } catch (Exception exception) {
      JSONObject responseObject = new JSONObject();
      responseObject.put("IS_SUCCESS", false);
      responseObject.put("MESSAGE", exception.getMessage());
      return responseObject;
    }
  }

  /**
   * Flips the admin status of a scheduled task instance that belongs to a circuit the caller owns.
   * A current status of 3 selects the disable messages and writes 4. Any other value selects the
   * enable messages and writes 3. Both parameters are parsed before the try, so a missing or
   * non-numeric value throws to the caller.
   */
  public static JSONObject toggleScheduleActivity(HttpServletRequest httpRequest){
    Long taskInstanceId = Long.parseLong(httpRequest.getParameter("TASKINSTANCE_ID"));
    Integer adminStatus  = Integer.parseInt(httpRequest.getParameter("ADMIN_STATUS"));

    // Both localized messages are resolved before the work runs, so the failure path needs no
    // further lookup.
    String successMessage = I18NUserUtil.getI18NMsg(
        (adminStatus == 3)
        ? "java.pta.schedule.disable.toast.success"
        : "java.pta.schedule.enable.toast.success");
    String failureMessage = I18NUserUtil.getI18NMsg(
        (adminStatus == 3)
        ? "java.pta.schedule.disable.toast.failure"
        : "java.pta.schedule.enable.toast.failure");

    try {
      Long pamCircuitId = ZohoCircuitIntegrationUtils.getPAMCircuitIdFromInstanceId(taskInstanceId);
      // The owner is resolved through the circuit linked to the task instance. A mismatch throws
      // and takes the failure response.
      if (!PersistenceHandler.getUserId(httpRequest).equals(ZohoCircuitIntegrationUtils.getCircuitOwnerId(pamCircuitId))) {
        throw new Exception("User who toggled the schedule is not process owner");
      }
      PasstrixAPIFactory.getSchedulerAPI().updateAdminStatus(null, taskInstanceId, (adminStatus == 3)? 4 : 3, null);
      JSONObject responseObject = new JSONObject();
      responseObject.put("IS_SUCCESS", true);
      responseObject.put("MESSAGE", successMessage);
      return responseObject;
    } catch (Exception exception) {
      JSONObject responseObject = new JSONObject();
      responseObject.put("IS_SUCCESS", false);
      responseObject.put("MESSAGE", failureMessage);
      return responseObject;
    }
  }

  /**
   * Deletes a bridge that the caller picks by URL. It fetches the bridge list for the cached org
   * and workspace, finds the entry whose URL matches, and refuses when the utility reports that
   * bridge id as existing. Otherwise it sends a stop command, then the delete. Success needs an
   * "is_deleted" value of true in the delete response.
   */
  public static JSONObject deleteQntrlBridge(HttpServletRequest httpRequest){
    try{
      JSONObject responseObject = new JSONObject();
      String responseMessage = I18NUserUtil.getMsg("java.pta.bridge_delete.toast.success");
      String bridgeURL = httpRequest.getParameter("bridgeURL");
      QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
      String orgName = qntrlDataCache.getString("orgName");
      String workspaceId = qntrlDataCache.getString("workspaceId");
      JSONObject bridgeInfo = QntrlConnector.getBridgeInfo(orgName, workspaceId);
      logger.finest("bridgeInfo : " + bridgeInfo.toString());
      // The id comes from the remote bridge record that matches the URL, not from a request
      // parameter.
      JSONObject bridgeData = ZohoCircuitIntegrationUtils.getBridgeDataCurrentBridge(bridgeInfo,bridgeURL);
      String bridgeId = bridgeData.getString("id");
      if(ZohoCircuitIntegrationUtils.isExistingBridge(bridgeId)){
        responseObject.put("IS_SUCCESS", false);
        responseObject.put("MESSAGE", I18NUserUtil.getMsg("java.pta.registered_bridge_delete.toast.fail"));
        return responseObject;
      }
      // The stop command is sent before the delete, and its response is only logged. Neither its
      // content nor its outcome changes whether the delete is tried.
      JSONObject executeCommandResponse = QntrlConnector.executeCommandForBridge(orgName, bridgeId, "stop");
      logger.finest("stop bridge response: " + executeCommandResponse.toString());
      JSONObject deleteBridgeResponse = QntrlConnector.deleteQntrlBridge(orgName, bridgeId);
      logger.finest("delete bridge response: " + deleteBridgeResponse.toString());
      // A delete response without the key, or with false, gives the localized failure message, not
      // an exception.
      if (deleteBridgeResponse.has("is_deleted") && deleteBridgeResponse.getBoolean("is_deleted")) {
          responseObject.put("IS_SUCCESS", true);
          responseObject.put("MESSAGE", responseMessage);
      } else {
          responseObject.put("IS_SUCCESS", false);
          responseObject.put("MESSAGE", I18NUserUtil.getMsg("java.pta.bridge_delete.toast.fail"));
      }
      return responseObject;
    } catch(Exception exception){
      logger.log(Level.INFO, exception.getMessage(), exception);
      JSONObject responseObject = new JSONObject();
      responseObject.put("IS_SUCCESS", false);
      responseObject.put("MESSAGE", I18NUserUtil.getI18NMsg("java.pta.bridge_delete.toast.fail"));
      return responseObject;
      }
  }
  /**
   * Checks whether a circuit name is already taken by exact equality on the name column.
   * IS_SUCCESS true means the name is free. Lookup errors give IS_SUCCESS false with an empty
   * message, which callers cannot tell apart from a taken name by the flag alone.
   */
  public static JSONObject circuitNameExists(HttpServletRequest httpRequest){
    JSONObject responseObject = new JSONObject();
    try{
      String circuitName = httpRequest.getParameter("circuitName");
      DataObject circuitsObject = PersistenceHandler.getObjects("PAM_ZohoCircuits", new Criteria(Column.getColumn("PAM_ZohoCircuits", "CIRCUITNAME"),circuitName,QueryConstants.EQUAL));
      // The table is present in the result only when at least one row matched, so its presence
      // means the name is in use.
      if(circuitsObject.containsTable("PAM_ZohoCircuits")){
        responseObject.put("IS_SUCCESS",false);
        responseObject.put("MESSAGE",I18NUserUtil.getI18NMsg("java.pta.process_name_exists.toast.fail"));
      }
      else{
        responseObject.put("IS_SUCCESS",true);
        responseObject.put("MESSAGE","Process Name Available");
      } 
      return responseObject;
    }
    catch(Exception exception){
      logger.log(Level.INFO, exception.getMessage(), exception);
      responseObject.put("IS_SUCCESS", false);
      responseObject.put("MESSAGE", "");
      return responseObject;
    }
  }
 

  /**
   * Returns the bridge table's row actions, or null after logging any exception.
   */
  public static JSONArray getBridgeTableActionsList(HttpServletRequest httpRequest){
      try{
          return CircuitsListMenuHandler.getBridgeTableActionsList(httpRequest); 
      }
      catch(Exception exception){
        logger.log(Level.INFO, exception.getMessage(), exception);
      }
      return null;
  }

  /**
   * Disables the bridge named by bridgeId for the cached org and workspace. The success and
   * failure messages are fixed English text, not localized keys.
   */
  public static JSONObject disableBridge(HttpServletRequest httpRequest){
    JSONObject responseObject = new JSONObject();
    try{
      String bridgeId = httpRequest.getParameter("bridgeId");
      QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
      String orgName = qntrlDataCache.getString("orgName");
      String workspaceId = qntrlDataCache.getString("workspaceId");
      QntrlConnector.disableBridge(orgName, workspaceId, bridgeId);
      responseObject.put("IS_SUCCESS",true);
      responseObject.put("MESSAGE","Bridge Disabled Successfully");
      return responseObject;
    }
    catch(Exception exception){
      logger.log(Level.INFO, exception.getMessage(), exception);
      responseObject.put("IS_SUCCESS",false);
      responseObject.put("MESSAGE","Bridge Disable Failed");
      return responseObject;
    }
  }

  /**
   * Issues a new API key for a stored bridge and audits the result under the bridge host. The
   * bridge record, its URL and the caller are read before the try. A missing or non-numeric
   * bridgeId, a missing record or a malformed URL therefore throws to the caller and writes no
   * audit.
   */
  public static JSONObject regenerateAPIKey (HttpServletRequest httpRequest) throws Exception{
  JSONObject responseObject = new JSONObject();
  String bridgeId = httpRequest.getParameter("bridgeId");
  Long bridgeIdLong = Long.parseLong(bridgeId);
  JSONObject bridgeDetails = ZohoCircuitIntegrationUtils.getBridgeDetails(bridgeIdLong);
  Long credentialId = bridgeDetails.getLong("CREDENTIALID");
  String bridgeURL = bridgeDetails.getString("BRIDGEURL");

  URL url = new URL(bridgeURL);
  String hostname = url.getHost();

  String ipAddress = ClientUtil.getRemoteHost(httpRequest);
  // The login name comes from the current authenticated credential, not from the request, so this
  // must run on a thread that carries that credential.
  String loggedinuser = AuthUtil.getUserCredential().getLoginName();
  try{
      QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
      String orgName = qntrlDataCache.getString("orgName");
      String workspaceId = qntrlDataCache.getString("workspaceId");
      // A bearer token is fetched on each call, and its access token value is passed on with the
      // org, workspace, bridge id, URL and credential id.
      OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject> zohoCircuitToken = ZohoCircuitsBearerToken.getToken();
      String accessToken = zohoCircuitToken.getAccessToken().getTokenValue();
      ZohoCircuitIntegrationUtils.regenerateAPIKey(orgName,workspaceId,accessToken,bridgeIdLong,bridgeURL,credentialId);
      PersistenceHandler.resourceAudit(
        hostname + "(Bridge)",
        I18NUserUtil.getMsg("java.AddAccountAction.NA"),
        loggedinuser,
        ipAddress,
        PAMAuditConstants.regenerateBridgeAPIKeySuccess);
        responseObject.put("IS_SUCCESS",true);
        responseObject.put("MESSAGE",I18NUserUtil.getI18NMsg("java.pta.api_key_regeneration.toast.success"));
        return responseObject;
      }
    catch(Exception exception){
            logger.log(Level.INFO, exception.getMessage(), exception);
            // The failure is audited with its own constant before the failure response, so every
            // regeneration attempt that reaches the try leaves an audit record.
            PersistenceHandler.resourceAudit(
              hostname + "(Bridge)",
              I18NUserUtil.getMsg("java.AddAccountAction.NA"),
              loggedinuser,
              ipAddress,
              PAMAuditConstants.regenerateBridgeAPIKeyFailure);
              responseObject.put("IS_SUCCESS",false);
              responseObject.put("MESSAGE",I18NUserUtil.getI18NMsg("java.pta.api_key_regeneration.toast.fail"));
              return responseObject;
    }
  }

  /**
   * Asks the connector to upgrade the bridge named by bridgeId, using a fresh access token, the
   * cached org and the workspace. It audits success or failure under the bridge host, the same way
   * key regeneration does. Lookups before the try throw to the caller.
   */
  public static JSONObject upgradeQntrlBridge (HttpServletRequest httpRequest) throws Exception{
    JSONObject responseObject = new JSONObject();
    String bridgeId = httpRequest.getParameter("bridgeId");
    Long bridgeIdLong = Long.parseLong(bridgeId);
    JSONObject bridgeDetails = ZohoCircuitIntegrationUtils.getBridgeDetails(bridgeIdLong);
    Long credentialId = bridgeDetails.getLong("CREDENTIALID");
    String bridgeURL = bridgeDetails.getString("BRIDGEURL");

    URL url = new URL(bridgeURL);
    String hostname = url.getHost();

    String ipAddress = ClientUtil.getRemoteHost(httpRequest);
    String loggedinuser = AuthUtil.getUserCredential().getLoginName();
    try{
        QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
        String orgName = qntrlDataCache.getString("orgName");
        String workspaceId = qntrlDataCache.getString("workspaceId");
        OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject> zohoCircuitToken = ZohoCircuitsBearerToken.getToken();
        String accessToken = zohoCircuitToken.getAccessToken().getTokenValue();
        // Only the org, workspace, token and numeric bridge id are sent. The upgrade call itself
        // receives neither the URL nor the credential id.
        QntrlConnector.upgradeQntrlBridge(orgName,workspaceId,accessToken,bridgeIdLong);
        PersistenceHandler.resourceAudit(
          hostname + "(Bridge)",
          I18NUserUtil.getMsg("java.AddAccountAction.NA"),
          loggedinuser,
          ipAddress,
          PAMAuditConstants.bridgeUpgradeSuccess);
          responseObject.put("IS_SUCCESS",true);
          responseObject.put("MESSAGE",I18NUserUtil.getI18NMsg("java.pta.bridge_upgrade.toast.success"));
          return responseObject;
        }
      catch(Exception exception){
              logger.log(Level.INFO, exception.getMessage(), exception);
              PersistenceHandler.resourceAudit(
                hostname + "(Bridge)",
                I18NUserUtil.getMsg("java.AddAccountAction.NA"),
                loggedinuser,
                ipAddress,
                PAMAuditConstants.bridgeUpgradeFailure);
                responseObject.put("IS_SUCCESS",false);
                responseObject.put("MESSAGE",I18NUserUtil.getI18NMsg("java.pta.bridge_upgrade.toast.fail"));
                return responseObject;
      }
    }

  /**
   * Makes the stored bridge named by bridgeId the primary one, passing its stored URL along, and
   * audits the result under the bridge host. No cached org data or token is needed here.
   */
  public static JSONObject setBridgeAsPrimary (HttpServletRequest httpRequest) throws Exception{
    JSONObject responseObject = new JSONObject();
    String bridgeId = httpRequest.getParameter("bridgeId");
    Long bridgeIdLong = Long.parseLong(bridgeId);
    JSONObject bridgeDetails = ZohoCircuitIntegrationUtils.getBridgeDetails(bridgeIdLong);
    Long credentialId = bridgeDetails.getLong("CREDENTIALID");
    String bridgeURL = bridgeDetails.getString("BRIDGEURL");

    URL url = new URL(bridgeURL);
    String hostname = url.getHost();

    String ipAddress = ClientUtil.getRemoteHost(httpRequest);
    String loggedinuser = AuthUtil.getUserCredential().getLoginName();
    try{
        ZohoCircuitIntegrationUtils.setBridgeAsPrimary(bridgeIdLong,bridgeURL);
        PersistenceHandler.resourceAudit(
          hostname + "(Bridge)",
          I18NUserUtil.getMsg("java.AddAccountAction.NA"),
          loggedinuser,
          ipAddress,
          PAMAuditConstants.bridgeSetPrimarySuccess);
          responseObject.put("IS_SUCCESS",true);
          responseObject.put("MESSAGE",I18NUserUtil.getI18NMsg("java.pta.primary_bridge_change.toast.success"));
          return responseObject;
        }
      catch(Exception exception){
              logger.log(Level.INFO, exception.getMessage(), exception);
              PersistenceHandler.resourceAudit(
                hostname + "(Bridge)",
                I18NUserUtil.getMsg("java.AddAccountAction.NA"),
                loggedinuser,
                ipAddress,
                PAMAuditConstants.bridgeSetPrimaryFailure);
                responseObject.put("IS_SUCCESS",false);
                responseObject.put("MESSAGE",I18NUserUtil.getI18NMsg("java.pta.primary_bridge_change.toast.fail"));
                return responseObject;
      }
    }

  /**
   * Sends a new pamURL to the bridge configuration for the cached org and workspace. The remote
   * host and login name go to the utility, and this handler writes no audit of its own.
   */
  public static JSONObject updatePAMURLInBridge(HttpServletRequest httpRequest) throws Exception {
    JSONObject responseObject = new JSONObject();
    String ipAddress = ClientUtil.getRemoteHost(httpRequest);
    String loggedinuser = AuthUtil.getUserCredential().getLoginName();
    try{
      String pamURL = httpRequest.getParameter("pamURL");
      QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
      String orgName = qntrlDataCache.getString("orgName");
      String workspaceId = qntrlDataCache.getString("workspaceId");
      ZohoCircuitIntegrationUtils.updatePAMURLInBridge(orgName,workspaceId,pamURL,ipAddress,loggedinuser);
      responseObject.put("IS_SUCCESS",true);
      responseObject.put("MESSAGE",I18NUserUtil.getI18NMsg("java.pta.URL_update.toast.success"));
      return responseObject;
    }
    catch(Exception exception){
      logger.log(Level.INFO, exception.getMessage(), exception);
      responseObject.put("IS_SUCCESS",false);
      responseObject.put("MESSAGE",I18NUserUtil.getI18NMsg("java.pta.URL_update.toast.fail"));
      return responseObject;
    }
  }

  /**
   * Passes the hostNamesCSV parameter as given, together with the bridgeId string, to the utility
   * that sets the allowed hostnames. It audits success or failure under the host of the bridge's
   * stored URL.
   */
  public static JSONObject allowBridgeHostnames(HttpServletRequest httpRequest) throws Exception{
    JSONObject responseObject = new JSONObject();
    String bridgeId = httpRequest.getParameter("bridgeId");
    Long bridgeIdLong = Long.parseLong(bridgeId);
    JSONObject bridgeDetails = ZohoCircuitIntegrationUtils.getBridgeDetails(bridgeIdLong);
    Long credentialId = bridgeDetails.getLong("CREDENTIALID");
    String bridgeURL = bridgeDetails.getString("BRIDGEURL");

    URL url = new URL(bridgeURL);
    String hostname = url.getHost();

    String ipAddress = ClientUtil.getRemoteHost(httpRequest);
    String loggedinuser = AuthUtil.getUserCredential().getLoginName();
    try{
        String hostNamesCSV = httpRequest.getParameter("hostNamesCSV");
        // The raw bridgeId string is passed here, while the parsed number was used only to load
        // the bridge record.
        ZohoCircuitIntegrationUtils.allowBridgeHostnames(hostNamesCSV,bridgeId);
        PersistenceHandler.resourceAudit(
          hostname + "(Bridge)",
          I18NUserUtil.getMsg("java.AddAccountAction.NA"),
          loggedinuser,
          ipAddress,
          PAMAuditConstants.allowHostNamesSuccess);
          responseObject.put("IS_SUCCESS",true);
          responseObject.put("MESSAGE",I18NUserUtil.getI18NMsg("java.pta.allow_hostname.toast.success"));
          return responseObject;
        }
      catch(Exception exception){
              logger.log(Level.INFO, exception.getMessage(), exception);
              PersistenceHandler.resourceAudit(
                hostname + "(Bridge)",
                I18NUserUtil.getMsg("java.AddAccountAction.NA"),
                loggedinuser,
                ipAddress,
                PAMAuditConstants.allowHostNamesFailure);
                responseObject.put("IS_SUCCESS",false);
                responseObject.put("MESSAGE",I18NUserUtil.getI18NMsg("java.pta.allow_hostname.toast.fail"));
                return responseObject;
      }
    }
  /**
   * Turns the whole integration off through the utility and answers with fixed English messages.
   */
  public static JSONObject disablePTAIntegration(HttpServletRequest httpRequest){
    JSONObject responseObject = new JSONObject();
    try{
      ZohoCircuitIntegrationUtils.disablePTAIntegration();
      responseObject.put("IS_SUCCESS",true);
      responseObject.put("MESSAGE","Integration disabled");
      return responseObject;
    }
    catch(Exception exception){
      logger.log(Level.INFO, exception.getMessage(), exception);
      responseObject.put("IS_SUCCESS",false);
      responseObject.put("MESSAGE","Integration disable failed");
      return responseObject;
    }
  }
  /**
   * The counterpart of the disable handler. It turns the integration on and uses the same response
   * shape.
   */
  public static JSONObject enablePTAIntegration(HttpServletRequest httpRequest){
    JSONObject responseObject = new JSONObject();
    try{
      ZohoCircuitIntegrationUtils.enablePTAIntegration();
      responseObject.put("IS_SUCCESS",true);
      responseObject.put("MESSAGE","Integration Enabled");
      return responseObject;
    }
    catch(Exception exception){
      logger.log(Level.INFO, exception.getMessage(), exception);
      responseObject.put("IS_SUCCESS",false);
      responseObject.put("MESSAGE","Integration enable failed");
      return responseObject;
    }
  }
  /**
   * Returns the circuits owned by the logged-in user as the utility builds them. Exceptions are
   * not caught here and reach the caller.
   */
  public static JSONObject getOwnedCircuits(HttpServletRequest request) throws Exception{
    Long loggedInUserId = PersistenceHandler.getUserId(request);
    return ZohoCircuitIntegrationUtils.getOwnedCircuits(loggedInUserId);
    }
}
