/*
 * Exposes four REST endpoints under /{outputformat}/v1/tunnel that open and close remote
 * connections to stored resources and port-forwarding tunnels over them. createTunnelServer checks
 * access to a resource and account, gets the account password and opens a connection whose SSHID
 * it returns. createTunnel takes that SSHID plus a target resource and returns a local PORT and
 * BIND_ADDRESS, and destroyTunnel and destroyTunnelServer close the port and the SSHID. Every
 * handler checks the global tunnel switch first, then the AutoLogon feature role, then per-user
 * tunnel access for client type 19, before it calls TunnelAPIUtil. The only shared state is the
 * injected request, which supplies the logged-in user id and the client type.
 */
package com.calvodex.pam360.restapi;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIJSONUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIPasswordUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;
import org.w3c.dom.Element;

@Path("/{outputformat}/v1/tunnel")
public class Tunnel
{
    /**
     * Static and shared by every request. It is used only for diagnostics and never affects the
     * responses.
     */
    private static Logger logger = Logger.getLogger(Tunnel.class.getName());
    /**
     * Injected per request by the JAX-RS runtime. Every handler expects its LOGGEDINUSERID
     * attribute to be a decimal string, because Long.parseLong throws NumberFormatException on
     * null or non-numeric text. That exception propagates out of the handler because each method
     * declares throws Exception.
     */
    @Context
    HttpServletRequest request;
    
    /**
     * Checks run in this order, each returning early: tunnel switch, JSON parse, AutoLogon role,
     * RESOURCEID, account identity, protocol for client type 19, blocked roles, per-user access
     * for client type 19, resource and account read access, account-to-resource membership,
     * password retrieval, then the connection attempt. The caller reuses the returned SSHID in
     * createTunnel and destroyTunnelServer.
     */
    @POST
    @Path("/createTunnelServer")
    public Response createTunnelServer(@PathParam("outputformat") String outputFormat, @FormParam("INPUT_DATA") String inputData) throws Exception{
        final String operationName = "Create Tunnel Server";
        String requestUrl = "";
        Properties detailsProp = new Properties();
        Element inputXML = null;
        JSONObject jsonObj = null;
        String outputMsg  = "";
        String message = "";
        // A disabled tunnel API is reported with HTTP 200 and a failure body, not an error status,
        // so clients must read the body to see it.
        if (!TunnelAPIUtil.isTunnelAPIEnabled()) {
            message = I18N.getMsg("java.restapi.tunnel.not_enabled", new Object[0]);
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            
            return Response.status(Response.Status.OK).entity(outputMsg).build();
        }
        // When INPUT_DATA is absent, jsonObj stays null and detailsProp stays an empty Properties.
        // The RESOURCEID check below then rejects the request with 400.
        if (inputData != null) {
            try {
                jsonObj = new JSONObject(inputData.trim());
            }
            catch (Exception ex) {
                outputMsg = PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
                logger.log(Level.SEVERE, "INPUT_FORMAT_ERROR at createTunnelServer", ex.toString());
                return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
            }
        }
        
        // inputXML is never assigned in this method, so only JSON input reaches getAsProperties.
        // The fields are read from its "Details" section.
        if (jsonObj != null || inputXML != null) {
        	detailsProp = PMPAPIUtil.getInstance().getAsProperties(true, jsonObj, inputXML, "Details");
        }
        
        String ipAddress = ClientUtil.getRemoteHost(request);
        int clientType = PMPAPIUtil.getClientType(request);
        Long userId = Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));
        String userName = PMPUtils.getUserName(userId);
        String auditTableName = MSPUtil.getAuditTableName();
        // The role check comes before any field validation, so a user without AutoLogon gets 401
        // even for malformed input.
        if (!PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("AutoLogon").roleName)) {
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, PMPAPIConstants.USER_NOT_PERMITTED, false);
            return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
        }

        // checking for valid resourceId and accountId
        String resId = detailsProp.getProperty("RESOURCEID");
        if (resId == null || resId.equals("")) {
            
            message = I18N.getMsg("java.restapi.tunnel.enter_valid_resourceId", new Object[0]);
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            logger.log(Level.SEVERE, I18N.getMsg("java.api.invalid_resource_id", new Object[0]));
            return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
        }
        String accName = detailsProp.getProperty("ACCOUNTNAME");
        String accId = detailsProp.getProperty("ACCOUNTID");
        
        // Selects the logged-in-user account mode, which identifies the account by name instead of
        // by id. Example: ACCOUNTNAME "admin" with no ACCOUNTID, or with ACCOUNTID "-1", gives
        // true and accountId -1. ACCOUNTNAME "admin" with ACCOUNTID "42" gives false, and id 42 is
        // used.
        boolean isLoggedInUserAccount = StringUtil.isValid(accName) && (!StringUtil.isValid(accId) || "-1".equals(accId));
        // This rejects the request only when ACCOUNTID is missing or empty and name mode does not
        // apply. A non-numeric ACCOUNTID passes here and fails later in Long.parseLong.
        if ((accId == null || accId.equals("")) && !isLoggedInUserAccount) {
            message = I18N.getMsg("java.restapi.tunnel.enter_valid_accountId", new Object[0]);
            
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
        }
        String protocol = detailsProp.getProperty("PROTOCOL");
        // Only client type 19 is limited to RDP or SSH. Other clients pass any PROTOCOL, including
        // null, through to establishSSHConnection.
        if (clientType == 19 && !"RDP".equals(protocol) && !"SSH".equals(protocol)) {
            message = I18N.getMsg("java.restapi.tunnel.enter_valid_protocol", new Object[0]);
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
        }
        // These parses run only after the checks above have ensured the strings are present.
        // Non-numeric text still throws NumberFormatException.
        Long resourceId = Long.parseLong(resId);
        Long accountId = isLoggedInUserAccount ? -1L : Long.parseLong(accId);
        
        // An optional comma-separated list of role display names that are barred from this API.
        // When the property is unset the whole check is skipped.
        String blockedRoleProperty = PasstrixliteUtil.getSystemProperty("api.restapi.password_access.block_for_roles");
        
        if( blockedRoleProperty != null ){
            // The case-insensitive TreeSet makes "Auditor,guest" block a user whose role display
            // name is "GUEST". Entries are not trimmed, so spaces around commas become part of the
            // names.
            Set<String> userrolesTree = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            Collections.addAll(userrolesTree, blockedRoleProperty.split(","));
            
            String roleDisplayName = PMPUserUtil.getUserRoleDisplayName(userId);               
            
            if ( userrolesTree.contains(roleDisplayName) ) {                
                message = PMPAPIConstants.USER_NOT_PERMITTED;
                // The forbidden access is written to the audit table before the 401 is returned,
                // so blocked attempts stay on record.
                com.adventnet.passtrix.PersistenceHandler.userAudit(
                com.adventnet.passtrix.I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable", new Object[0]), userName, ipAddress,
                AuditConstants.accessForbidden, com.adventnet.passtrix.utils.I18NUtil.getMsg("java.AccessControlAction.Access_to_this_view_has_been_forbidden"), null, auditTableName, 3);
                
                outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                
                return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
            }
        }
     
       
        //checking for individual Omp tunnel user access  
        if(clientType == 19 ){
            // Unlike the other failures, a user without tunnel access here gets HTTP 200 and a
            // JSON body with SSHID -1. A client must check for that value.
            if (!TunnelAPIUtil.isTunnelAPIEnabledForUser(userId)) {
                message=com.adventnet.i18n.I18N.getMsg("java.remote_connect.tunnelapi.useraccessdenied");
                HashMap output = new HashMap();
                output.put("SSHID", -1);
                outputMsg = PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, output, requestUrl, message);
                return Response.status(Response.Status.OK).entity(outputMsg).build();
            }
        }
    
        // Resource and account read access are both required. In name mode the account check is
        // skipped. If either check fails, control falls through to the generic 401 at the end of
        // the method.
        if (AuthorizationUtil.isResourceAccessible(userId, "readonly", resourceId)) {
            if (isLoggedInUserAccount || AuthorizationUtil.isAccountAccessible(userId, "readonly", accountId)) {
                PersistenceHandler.getOSType(resourceId);
                ArrayList resAccountIds = com.adventnet.passtrix.PMPNotificationUtils.getResAccountIds(resourceId);
                // The account must be one of the resource's accounts unless it is a domain
                // account. A null account list skips this membership check.
                if ((!isLoggedInUserAccount) && resAccountIds != null && (!resAccountIds.contains(accountId)) && !TunnelAPIUtil.isDomainAccount(accountId) ) {
                    message = PMPAPIConstants.RESOURCENOTFOUND_MESSAGE;
                    
                    outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                    return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
                }
                
                // When no password id exists, name mode goes on with an empty password, and an
                // id-based account is rejected with 400 in the else branch.
                Long passwdId = PersistenceHandler.getPasswordId(accountId);
                String password = "";
                if (passwdId != null) {
                    // These extra properties are added to the caller's details before
                    // getAccountPasswordMap reads them, so it sees the user, password id, app name
                    // and requestFrom header.
                    detailsProp.setProperty("LOGGEDINUSERID", (String)request.getAttribute("LOGGEDINUSERID"));
                    detailsProp.setProperty("PASSWDID", passwdId.toString());
                    if (request.getAttribute("APP_NAME") != null) {
                        detailsProp.setProperty("APP_NAME", (String)request.getAttribute("APP_NAME"));
                    }
                    String reqFrom = (String)request.getHeader("requestFrom");
                    if (reqFrom != null) {
                        detailsProp.setProperty("REQUESTFROM", reqFrom);
                    }
                    
                    Map outputDataHash = new HashMap();
                    try {
                    	outputDataHash = PMPAPIPasswordUtil.getInstance().getAccountPasswordMap(detailsProp, request);
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, I18N.getMsg("java.restapi.tunnel.password_retrieve_error", new Object[0]), ex);
                        message = I18N.getMsg("java.restapi.tunnel.password_retrieve_error", new Object[0]);
                        
                        outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                        
                        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputMsg).build();
                    }
                    
                    // PASSWORD holds either the secret or one of the fixed sentinel strings tested
                    // below. Reason and ticket sentinels give 400, and the access-denied and
                    // "[Request]" sentinels give 401. Any other value is treated as the password.
                    password = (String) outputDataHash.get("PASSWORD");
                    if ("REASON REQUIRED".equals(password)) {
                        message = PMPAPIConstants.PASSWORD_REASON_MESSAGE;
                        outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                        return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
                    }
                    else if ("TICKET ID REQUIRED".equals(password)) {
                        message = PMPAPIConstants.PASSWORD_HELPDESK_REQUEST_ID_MESSAGE;
                        outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                        return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
                    }
                    else if ("TICKET ID CORRECT REQUIRED".equals(password)) {
                        message = PMPAPIConstants.PASSWORD_HELPDESK_REQUEST_ID_CORRECT_MESSAGE;
                        outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                        return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
                    }
                    else if ("ACCESS DENIED".equals(password)) {
                        message = PMPAPIConstants.USER_NOT_PERMITTED + " - " + com.adventnet.passtrix.I18NUserUtil.getMsg("java.PMPAPIConstants.Resource_Not_Found",new Object[0]);
                        outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                        return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
                    }
                    else if ("ACCESS DENIED HELPDESK".equals(password)) {
                        message = PMPAPIConstants.USER_NOT_PERMITTED_HELPDESK;
                        outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                        return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
                    }
                    else if ("ACCESS DENIED HELPDESK_ADMIN".equals(password)) {
                        message = PMPAPIConstants.USER_NOT_PERMITTED_HELPDESK_ADMIN;
                        outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                        return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
                    }
                    else if ("[Request]".equals(password)) {
                        message = I18N.getMsg("java.restapi.tunnel.request_password", new Object[0]);
                        
                        outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                        
                        return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
                    }
                    
                    // The audit entry is written only after every sentinel has been ruled out, so
                    // it records real retrievals only.
                    String resourceName = PersistenceHandler.getResourceName(resourceId);
                    // For id-based accounts the stored account name replaces any ACCOUNTNAME from
                    // the input. That stored name is what gets audited and passed to
                    // establishSSHConnection. In name mode the caller's name is kept.
                    accName = (accountId.longValue() != -1L) ? com.adventnet.passtrix.PMPUtils.getAccountName(accountId) : accName;
                    String accountName = accName;
                    String reason = I18N.getMsg("java.restapi.tunnel.password_retrieved", new Object[0]);
                    PersistenceHandler.resourceAudit(resourceName, accountName, userName, ipAddress, AuditConstants.passwordRetrieved, reason, null, null, auditTableName, clientType);
                }
                else {
                    if (!isLoggedInUserAccount) {
                        message = PMPAPIConstants.RESOURCENOTFOUND_MESSAGE;
                        outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                        return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
                    }
                }
                
                try {
			        // The result map is expected to carry RESULT as a Boolean, SSHID as a Long and
			        // MESSAGE. A missing RESULT throws NullPointerException on unboxing, which the
			        // catch below turns into a 500.
			        HashMap result = TunnelAPIUtil.establishSSHConnection(resourceId, accountId, password, userId, clientType, protocol, accName);
                    if ((Boolean) result.get("RESULT")) {
                        HashMap output2 = new HashMap();
                        Long sshId = (Long) result.get("SSHID");
                        output2.put("SSHID", sshId);
                        
                        message = (String) result.get("MESSAGE");
                        
                        outputMsg = PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, output2, requestUrl, message);
                        return Response.status(Response.Status.OK).entity(outputMsg).build();
                    }
                    
		            // A false RESULT gives 400 with the utility's own message. It is logged only
		            // at FINEST.
		            message = (String)result.get("MESSAGE");
			
                    outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
			
                    logger.log(Level.FINEST, message);
                    return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
                }
		        catch (Exception ex) {
			        logger.log(Level.SEVERE, I18N.getMsg("java.restapi.tunnel.connection_failed", new Object[0]), ex);
			
			        // The exception text is appended to the key prefix. An exception message
			        // "timeout" looks up "java.restapi.tunnel.connection_failed.timeout", so each
			        // distinct failure text needs its own resource key.
			        message = I18N.getMsg("java.restapi.tunnel.connection_failed." + ex.getMessage(), new Object[0]);
			        
                    outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
			
                    return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputMsg).build();
		        }
	        }
        }
	
        // Reached only when the resource or account access check fails. Every other path has
        // already returned.
        message = I18N.getMsg("java.role.you_do_not_have_enough_permission", new Object[0]);
        
        outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
        
        return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
    }
    
    /**
     * Closes a connection opened by createTunnelServer, identified by the SSHID path segment.
     * There is no field validation here. The caller's user id goes to disconnectSSHConnection
     * together with the SSHID.
     */
    @DELETE
    @Path("/destroyTunnelServer/{sshid}")
    public Response destroyTunnelServer(@PathParam("outputformat") String outputFormat, @PathParam("sshid") Long sshId) throws Exception {
        final String operationName = "Destroy Tunnel Server ";
        String outputMsg = "";
        String message = "";
        String requestUrl = "";
        if (!TunnelAPIUtil.isTunnelAPIEnabled()) {
            message=com.adventnet.i18n.I18N.getMsg("java.restapi.tunnel.not_enabled");
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            return Response.status(Response.Status.OK).entity(outputMsg).build();
        }

        int clientType = PMPAPIUtil.getClientType(request);

        Long userId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        if (!PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("AutoLogon").roleName)) {
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, PMPAPIConstants.USER_NOT_PERMITTED, false);
            return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
        }
        //checking for individual Omp tunnel user access  
        if(clientType == 19 ){
            // Here a user without tunnel access gets 401, whereas createTunnelServer answers the
            // same case with 200 and SSHID -1.
            if (!TunnelAPIUtil.isTunnelAPIEnabledForUser(userId)) {
                message = com.adventnet.i18n.I18N.getMsg("java.remote_connect.tunnelapi.useraccessdenied");
                outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
                return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
            }
        }

        try {
            // The return value is a status string. Only the exact text "SUCCESS" counts as
            // success, and any other text is sent back to the client as the error message.
            message = TunnelAPIUtil.disconnectSSHConnection(userId, sshId);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, I18N.getMsg("java.restapi.tunnel.disconnect_failed", new Object[0]), ex);
            message = I18N.getMsg("java.restapi.tunnel.disconnect_failed", new Object[0]);
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputMsg).build();
        }
        // On success the raw status is replaced by a translated message, and the response is built
        // with its success flag set to true.
        if ("SUCCESS".equals(message)) {
            message = com.adventnet.i18n.I18N.getMsg("java.restapi.tunnel.connection_closed");
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, true);
            return Response.status(Response.Status.OK).entity(outputMsg).build();
        }
        
            // A non-SUCCESS status from disconnectSSHConnection becomes a 400 carrying that status
            // text.
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
    }
    
    
    /**
     * Opens a forwarding tunnel to TARGETRESOURCEID through the connection named by SSHID and
     * returns the PORT and BIND_ADDRESS that were allocated. The role and per-user checks come
     * before field validation here, unlike createTunnelServer.
     */
    @POST
    @Path("/createTunnel")
    public Response createTunnel(@PathParam("outputformat") String outputFormat, @FormParam("INPUT_DATA") String inputData) throws Exception{
        final String operationName = "Create Tunnel";
        String requestUrl = "";
        String message = "FAILURE";
        String outputMsg  = "";
        // As in the other handlers, a disabled tunnel API answers with HTTP 200 and a failure
        // body.
        if (!TunnelAPIUtil.isTunnelAPIEnabled()) {
            message = I18N.getMsg("java.restapi.tunnel.not_enabled", new Object[0]);
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            logger.log(Level.FINEST,"Tunnel disabled");
            return Response.status(Response.Status.OK).entity(outputMsg).build();
        }
        
        Properties detailsProp = new Properties();
        Element inputXML = null;
        JSONObject jsonObj = null;
        if (inputData != null) {
            try {
                jsonObj = new JSONObject(inputData.trim());
            }
            catch (Exception ex) {
                outputMsg = PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
                logger.log(Level.SEVERE, "INPUT_FORMAT_ERROR at createTunnel: " + jsonObj, ex);
                return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
            }
        }
        
        // As in createTunnelServer, only JSON input is converted, and the fields come from the
        // "Details" section.
        if (jsonObj != null || inputXML != null) {
        	detailsProp = PMPAPIUtil.getInstance().getAsProperties(true, jsonObj, inputXML, "Details");
        }
        int clientType = PMPAPIUtil.getClientType(request);
        Long userId = Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));
        if (!PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("AutoLogon").roleName)) {
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, PMPAPIConstants.USER_NOT_PERMITTED, false);
            logger.log(Level.FINEST,"User not permitted for remote connections");
            return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
        }
           //checking for individual Omp tunnel user access  
        if(clientType == 19 ){
            // A denied client of type 19 gets HTTP 200 with PORT -1 in the JSON body rather than
            // an error status.
            if (!TunnelAPIUtil.isTunnelAPIEnabledForUser(userId)) {
                message = com.adventnet.i18n.I18N.getMsg("java.remote_connect.tunnelapi.useraccessdenied");
                HashMap output = new HashMap();
                output.put("PORT",new Integer(-1));
                outputMsg = PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, output, requestUrl, message);
                return Response.status(Response.Status.OK).entity(outputMsg).build();
            }
        }
        
        // TARGETRESOURCEID, SSHID and PROTOCOL are each required and non-empty. No resource access
        // check or protocol whitelist is applied in this method itself.
        String resId = detailsProp.getProperty("TARGETRESOURCEID");
        if (resId == null || resId.equals("")) {
            message = I18N.getMsg("java.restapi.tunnel.enter_valid_target_resourceId", new Object[0]);
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            logger.log(Level.FINEST, message);
            return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
        }
        // Long.valueOf throws NumberFormatException on non-numeric input, and it propagates out of
        // the handler.
        Long targetResourceId = Long.valueOf(resId);
        
        String sshConId = detailsProp.getProperty("SSHID");
        if (sshConId == null || sshConId.equals("")) {
            message = I18N.getMsg("java.restapi.tunnel.enter_sshId", new Object[0]);
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            logger.log(Level.FINEST, message);
            return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
        }
        Long sshId = Long.valueOf(sshConId);

        String protocol = detailsProp.getProperty("PROTOCOL");
        if (protocol == null || protocol.equals("")) {
            message = I18N.getMsg("java.restapi.tunnel.enter_protocol", new Object[0]);
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            logger.log(Level.FINEST, message);
            return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
        }
        
        HashMap result = new HashMap();
        try {
            // Any exception from createTunnel is reported as the local-forwarding range error with
            // status 500, whatever its cause, and it is logged only at FINEST.
            result = TunnelAPIUtil.createTunnel(userId, targetResourceId, sshId, protocol);
            logger.log(Level.FINEST, "Message from create tunnel "+ result.get("MESSAGE"));
            logger.log(Level.FINEST, "Result from create tunnel "+ result.get("RESULT"));
            
        }catch(Exception ex){
            logger.log(Level.FINEST, I18N.getMsg("java.restapi.tunnel.local_forwarding_range_error", new Object[0]), ex);
            message = I18N.getMsg("java.restapi.tunnel.local_forwarding_range_error", new Object[0]);
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputMsg).build();
        }
       
        // A true RESULT requires PORT as an Integer in the map. A missing PORT would throw
        // NullPointerException on unboxing, and that exception is outside the try block.
        if ((Boolean) result.get("RESULT")) {
            HashMap output2 = new HashMap();
            message = (String) result.get("MESSAGE");
            int port = (Integer) result.get("PORT");
            String bindAddress = (String) result.get("BIND_ADDRESS");
	        
            output2.put("PORT", port);
            output2.put("BIND_ADDRESS",bindAddress);
            
            outputMsg = PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, output2, requestUrl, message);
            return Response.status(Response.Status.OK).entity(outputMsg).build();
        }
	    // A false RESULT gives 400 with the utility's MESSAGE.
	    message = (String) result.get("MESSAGE");
        logger.log(Level.FINEST,"Failed in create tunnel "+message );
        outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
        return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
    }
    
    /**
     * Closes a tunnel by the local port returned from createTunnel. The caller's user id goes to
     * destroyTunnel together with the port number.
     */
    @DELETE
    @Path("/destroyTunnel/{portno}")
    public Response destroyTunnel(@PathParam("outputformat") String outputFormat, @PathParam("portno") int port) throws Exception {
	    final String operationName = "Destroy Tunnel ";
	    String outputMsg = "";
	    String message = "";
        String requestUrl = "";
        if (!TunnelAPIUtil.isTunnelAPIEnabled()) {
            message = I18N.getMsg("java.restapi.tunnel.not_enabled", new Object[0]);
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            return Response.status(Response.Status.OK).entity(outputMsg).build();
        }

        Long userId = Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));

        // The client type is read before the role check but only used for the per-user tunnel
        // check.
        int clientType = PMPAPIUtil.getClientType(request);
        if (!PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("AutoLogon").roleName)) {
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, PMPAPIConstants.USER_NOT_PERMITTED, false);
            return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
        }
        //checking for individual Omp tunnel user access  
        if(clientType == 19 ){
            if (!TunnelAPIUtil.isTunnelAPIEnabledForUser(userId)) {
                message = I18N.getMsg("java.remote_connect.tunnelapi.useraccessdenied", new Object[0]);
                outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
		        return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
            }
        }

        try {
            // This follows the same contract as disconnectSSHConnection: the exact text "SUCCESS"
            // means the tunnel was closed, and any other text is the error message.
            message = TunnelAPIUtil.destroyTunnel(userId, port);
        }
        catch (Exception ex) {
            logger.log(Level.FINEST, I18N.getMsg("java.restapi.tunnel.destroy_port_error", new Object[0]) + ex);
            // The raw exception message is appended to the translated text and returned to the
            // client with status 500.
            message = I18N.getMsg("java.restapi.tunnel.destroy_port_error", new Object[0]) + ex.getMessage();
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputMsg).build();
        }
        if ("SUCCESS".equals(message)) {
            
             message = I18N.getMsg("java.restapi.tunnel.tunnel_closed", new Object[0]);
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, true);
            return Response.status(Response.Status.OK).entity(outputMsg).build();
        }
        // A non-SUCCESS status becomes a 400 carrying the status text returned by destroyTunnel.
        outputMsg = PMPAPIUtil.getInstance().getResponse(true, operationName, message, false);
        return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
    }

}
