/*
 * Provides REST endpoints for remote connect sessions and their lookup data. The token endpoint
 * parses the JSON INPUT_DATA and requires RESOURCEID and ACCOUNTID. It then checks the client
 * type, the user's remote connect access and read-only access to both the resource and the account
 * before RemoteConnectUtil issues a Linux session token. The port/DB and SAP logon lookups take
 * ResId and AccId query parameters, run the same read-only access check and then query
 * RemoteConnectDBUtil. The application-details and user-configuration endpoints return data
 * without such checks, and every endpoint wraps its output with the same JSON response helpers and
 * an explicit HTTP status.
 */
package com.calvodex.pam360.restapi;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIException;
import com.adventnet.passtrix.mobileapi.PMPAPIJSONUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.pam.PAMConnector;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.pam360.remoteconnect.RemoteConnectDBUtil;
import com.calvodex.pam360.remoteconnect.RemoteConnectUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

@Path(value = "/{outputformat}/v1/remoteconnect")
public class RemoteConnectAPI {
	private static Logger logger = Logger.getLogger(RemoteConnectAPI.class.getName());
    @Context
	HttpServletRequest request;

    @POST
	@Path(value = "/get-session-token")
    public Response generateAuthTokenForRCLinuxSession(@PathParam(value = "outputformat") String outputFormat, @FormParam(value = "INPUT_DATA") String inputData) throws Exception {
        String operation_name = "GET_SESSION_TOKEN";
        String message = "";
        String outputMsg = "";
        String requestUrl = "";
        Properties detailsProp = new Properties();
        Element inputXML = null;
        JSONObject jsonObj = null;
        Long userId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        String loginUser = PMPUtils.getUserName(userId);
        String ipAddress = ClientUtil.getRemoteHost(request);
        int clientType = PMPAPIUtil.getClientType(request);
        boolean status = false;
        // Blank or missing input skips parsing, so detailsProp stays empty and the RESOURCEID
        // check below returns 400.
        if ((inputData != null) && !(inputData.trim()).equals("")) {
            try {
                PMPAPIUtil.getInstance();
				// The harmful-content check runs before parsing, and a hit returns 400 with the
				// harmful-content message.
				boolean isXssInput = PMPAPIUtil.validateXSSInput(inputData, loginUser, ipAddress);
                if (isXssInput) {
                    outputMsg = PMPAPIUtil.getInstance().getResponse(true, operation_name, AuditConstants.harmfulContentEntered, status);
                    return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
                }
                jsonObj = new JSONObject(inputData.trim());

            } catch (Exception ex) {
                outputMsg = PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE,false);
				logger.log(Level.SEVERE  ,"INPUT_FORMAT_ERROR: ",ex.toString());
                return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
            }
        }

        if (jsonObj != null || inputXML != null) {
            detailsProp = PMPAPIUtil.getInstance().getAsProperties(true, jsonObj, inputXML, "Details");
        }
        String resId = detailsProp.getProperty("RESOURCEID");
		// Both a missing key and an empty string count as an invalid resource id.
		if ((resId == null) || ("").equals(resId)) {
            message = I18N.getMsg("java.restapi.tunnel.enter_valid_resourceId");
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operation_name, message, status);
			logger.log(Level.SEVERE ,I18N.getMsg("java.api.invalid_resource_id"));
            return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
        }
        String accId = detailsProp.getProperty("ACCOUNTID");

		if ((accId == null) || ("").equals(accId)) {
            message = I18N.getMsg("java.restapi.tunnel.enter_valid_accountId");
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operation_name, message, status);
            return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
		}
        // The ids are checked only for presence, so a non-numeric value such as "abc" makes
        // parseLong throw here, and the exception leaves the method.
        Long resourceId = Long.parseLong(resId);
        Long accountId = Long.parseLong(accId);
        // Only requests whose client type equals 19 continue; any other client gets 401.
        if (clientType != 19) {
            message = I18N.getMsg("java.role.you_do_not_have_enough_permission");
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operation_name, message, false);
            return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
        }
        if (!PAMConnector.pamAccess.isRemoteConnectAccessAllowed(userId)) {
            message = PMPAPIConstants.AUTHENTICATION_NOT_ALLOWED_REMOTECONNECT;
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operation_name, message, false);
            return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
		}
		// Both read-only checks must pass, and && skips the account check when the resource check
		// already fails.
		if (!(AuthorizationUtil.isResourceAccessible(userId, "readonly", resourceId) && AuthorizationUtil.isAccountAccessible(userId, "readonly", accountId))) {
            message = I18N.getMsg("java.role.you_do_not_have_enough_permission");
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operation_name, message, status);
            return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
		}
        // The result map is read for STATUS, and then for AUTHTOKEN, TOKEN_ID and MESSAGE on
        // success or MESSAGE alone on failure.
        HashMap resultMap = RemoteConnectUtil.generateLinuxSessionToken(resourceId, accountId, userId);
        boolean isSuccess = (Boolean) resultMap.get("STATUS");
        String authToken;
        long tokenId;
        if (isSuccess) {
            // The success body carries TOKENID and AUTHTOKEN, with the message taken from the
            // token generator.
            HashMap output = new HashMap();
            authToken = (String) resultMap.get("AUTHTOKEN");
            tokenId = (Long) resultMap.get("TOKEN_ID");
            message = (String) resultMap.get("MESSAGE");
            output.put("TOKENID", tokenId);
            output.put("AUTHTOKEN", authToken);
            outputMsg = PMPAPIJSONUtil.getInstance().getJSONResponse(operation_name, output, requestUrl, message);
            return Response.status(Response.Status.OK).entity(outputMsg).build();
        } else {
            message = (String) resultMap.get("MESSAGE");
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operation_name, message, status);
            return Response.status(Response.Status.BAD_REQUEST).entity(outputMsg).build();
        }
    }

    @GET
    @Path(value = "/get-application-details")
    public Response getAppDetailsWithRestype(@PathParam(value = "outputformat") String outputFormat) throws DataAccessException {
        String operation_name = "GETAPPDETAILSWITHRESTYPE";
        String requestUrl = "";
        // ResType is passed to the lookup exactly as received and is null when the query parameter
        // is absent.
        String resType = request.getParameter("ResType");
        JSONArray arrObj = RemoteConnectDBUtil.fetchApplicationDetails(resType);
        HashMap output = new HashMap();
        output.put("ApplicationDetails", arrObj);
        String message = "Fetched Application Details Successfully";
        String outputmsg = PMPAPIJSONUtil.getInstance().getJSONResponse(operation_name, output, requestUrl, message);
        return Response.status(Response.Status.OK).entity(outputmsg).build();

	}

    @GET
    @Path(value = "/get-portanddb-details")
    public Response getPortAndDBDetails(@PathParam(value = "outputformat") String outputFormat) throws Exception {
        String resId = request.getParameter("ResId");
        String accId = request.getParameter("AccId");

        String operation_name = "GETPORTANDDBDETAILS";

        Long userId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        // A missing or non-numeric ResId or AccId makes Long.valueOf throw before any permission
        // answer is built.
        if (!(AuthorizationUtil.isResourceAccessible(userId, "readonly", Long.valueOf(resId)) && AuthorizationUtil.isAccountAccessible(userId, "readonly", Long.valueOf(accId)))) {
            String message = I18N.getMsg("java.role.you_do_not_have_enough_permission");
            String outputMsg = PMPAPIUtil.getInstance().getResponse(true, operation_name, message, false);
            return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
        }
        String requestUrl = "";
        // The lookup receives the original string ids, not the parsed Long values used for the
        // access check.
        JSONObject result = RemoteConnectDBUtil.fetchPortAndDBDetails(resId, accId);
        HashMap output = new HashMap();
        output.put("portJson", result);
        String message = "Fetched Port and DBName Successfully";
        String outputmsg = PMPAPIJSONUtil.getInstance().getJSONResponse(operation_name, output, requestUrl, message);
        return Response.status(Response.Status.OK).entity(outputmsg).build();
	}

	@GET
    @Path(value = "/get-user-configuration")
	public Response getConfigurationDetailsForUser(@PathParam(value = "outputformat") String outputFormat) throws PMPAPIException {
        String operation_name = "GET_USER_CONFIGURATIONS";
        Long loggedUserId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        String outputMsg = "";
        String message = "SUCCESS";
        try {
            String ffmpegPath = PasstrixliteUtil.getSystemProperty("ffmpeg.client.path", "").trim();
	        java.util.Map recordedConfig = RemoteConnectUtil.getRecordingSettings();
	        HashMap responseObject = new HashMap();

	        // The recording settings go in first and the global remote connect settings second, so
	        // on a duplicate key the global value wins.
	        responseObject.putAll(recordedConfig);
            responseObject.putAll(RemoteConnectUtil.getGlobalSettingsForRemoteConnect());
            outputMsg = PMPAPIJSONUtil.getInstance().getJSONResponse(operation_name, responseObject, "", message);
            return Response.status(Response.Status.OK).entity(outputMsg).build();
        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception while getting user configurations for Remote Connect", exp);
            outputMsg = PMPAPIUtil.getInstance().getResponse(true, operation_name, exp.getMessage(), false);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(outputMsg).build();
        }

	}

    @GET
    @Path(value = "/get-saplogon-details")
    public Response getSapLogonDetails(@PathParam(value = "outputformat") String outputFormat) throws Exception {

        String resId = request.getParameter("ResId");
        String accId = request.getParameter("AccId");

        String operation_name = "GETSAPLOGONDETAILS";

        Long userId = Long.parseLong((String) request.getAttribute("LOGGEDINUSERID"));
        // The access rule matches the port and DB lookup: read-only access to both the resource
        // and the account, otherwise 401.
        if (!(AuthorizationUtil.isResourceAccessible(userId, "readonly", Long.valueOf(resId)) && AuthorizationUtil.isAccountAccessible(userId, "readonly", Long.valueOf(accId)))) {
            String message = I18N.getMsg("java.role.you_do_not_have_enough_permission");
            String outputMsg = PMPAPIUtil.getInstance().getResponse(true, operation_name, message, false);
            return Response.status(Response.Status.UNAUTHORIZED).entity(outputMsg).build();
        }
        String requestUrl = "";
        // The SAP logon data is returned under the "sapJson" key.
        JSONObject result = RemoteConnectDBUtil.fetchSapLogonDetails(resId, accId);
        HashMap output = new HashMap();
        output.put("sapJson", result);
        String message = "Fetched Sap Logon Details Successfully";
        String outputmsg = PMPAPIJSONUtil.getInstance().getJSONResponse(operation_name, output, requestUrl, message);
        return Response.status(Response.Status.OK).entity(outputmsg).build();
    }

}
