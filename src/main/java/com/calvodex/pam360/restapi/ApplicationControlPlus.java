/*
 * Checks an ACP ticket id for the logged-in caller and returns a JSON result. Caller details go
 * into one JSONObject, which first drives the shared pre-validation checks for the ACP_Integration
 * feature role, with the operation allowed on a slave server. The checks then require a usable
 * ticket id and an enabled ACP integration before ACPIntegrationUtil.validateAcpTicketId gets the
 * same object with ticketId added. A disabled integration or a failed validation is written to the
 * user audit, and any exception yields a generic 50000 error.
 */
package com.calvodex.pam360.restapi;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.restapi.utils.RestAPIUtils;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.calvodex.pam360.applicationcontrolplus.ACPConstants;
import com.calvodex.pam360.integration.ACPIntegrationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path(value = "/{outputformat}/v1/acp")
public class ApplicationControlPlus {
    
    private static Logger logger = Logger.getLogger(ApplicationControlPlus.class.getName());
    
    @Context
    HttpServletRequest request;

    @POST
    @Path(value = "/validateTicketId")
    public Response validateTicketId(@PathParam (value = "outputformat") String outputFormat,@QueryParam(value="ticketId") String ticketId) throws Exception{

        String operationName = "VALIDATE_ACP_TICKETID";

        try{
            // The same requestParams object is reused for the pre-checks and, after ticketId is
            // added, for the ticket validation.
            JSONObject requestParams = new JSONObject();
            Long loggedInUserId = Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));
            String loggedInUserName = PMPUtils.getUserName(loggedInUserId);
            String ipAddress = ClientUtil.getRemoteHost(request);
            int clientType = PMPAPIUtil.getClientType(request);
            requestParams.put("LOGGEDINUSERID", loggedInUserId);
            requestParams.put("loggedInUserName", loggedInUserName);
            requestParams.put("ipAddress", ipAddress);
            requestParams.put("clientType", clientType);
            requestParams.put("isOperationAllowedInSlave", true);
            requestParams.put("featureRoleName", "ACP_Integration");

            JSONObject result = RestAPIUtils.preValidationChecks(requestParams);

            // A failed pre-check result is returned unchanged, so its own error code and status
            // reach the client.
            if(!result.getBoolean("status")){
                return JSONOutputUtils.getResponse(result, operationName);
            }

            // A ticket id that StringUtil.isValid rejects gives error code 40006 with HTTP 400,
            // and nothing is audited for it.
            if(!StringUtil.isValid(ticketId)){
                result = JSONOutputUtils.setErrorStatus(I18NUserUtil.getMsg("java.acp.Valid_Ticketid_Needed"), 40006, Response.Status.BAD_REQUEST);
                return JSONOutputUtils.getResponse(result, operationName);
            }

            // A disabled integration is audited as a failed ticket validation before the 53000
            // FORBIDDEN response is returned.
            if(!ACPIntegrationUtil.isIntegrationEnabled("ACP")) {
                PersistenceHandler.userAudit(loggedInUserName, loggedInUserName, ipAddress, AuditConstants.ticketIDValidationFailed, ACPConstants.ACP_INTEGRATION_DISABLED, null, "Ptrx_UserAudit", clientType);
                result = JSONOutputUtils.setErrorStatus(ACPConstants.ACP_INTEGRATION_DISABLED, 53000, Response.Status.FORBIDDEN);
                return JSONOutputUtils.getResponse(result, operationName);
            }

            requestParams.put("ticketId", ticketId);
            result = ACPIntegrationUtil.validateAcpTicketId(requestParams);

            // optBoolean yields false when "status" is missing, so a result without that key is
            // also audited as a failure.
            if(!result.optBoolean("status")){
                PersistenceHandler.userAudit(loggedInUserName, loggedInUserName, ipAddress, AuditConstants.ticketIDValidationFailed, result.optString("message"), null, "Ptrx_UserAudit", clientType);
            }

            return JSONOutputUtils.getResponse(result, operationName);

        }
        catch(Exception exception){
            logger.log(Level.INFO, "Exception while validating ticket id for ACP iframe loading", exception);

            JSONObject result = JSONOutputUtils.setErrorStatus(ACPConstants.VALIDATE_TICKETID_FAILURE_MESSAGE, 50000, Response.Status.INTERNAL_SERVER_ERROR);
            return JSONOutputUtils.getResponse(result, operationName);
        }

    }

}
