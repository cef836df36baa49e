/*
 * Handles a request to approve or reject an RPA request. It reads the decision and IDs from
 * request parameters and passes them, with the caller's user ID and remote host, to
 * RPAIntegrationUtil.manageRequest. It answers through WebViewAPI.sendResponse with the outcome
 * and a message.
 */
package com.calvodex.pam360.client.action;

import com.adventnet.client.view.web.WebViewAPI;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.calvodex.pam360.utils.RPAIntegrationUtil;
import com.zoho.mickeyclient.action.Action;
import com.zoho.mickeyclient.action.ActionContext;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ManageRPARequest extends Action {
    private static Logger logger = Logger.getLogger(ManageRPARequest.class.getName());

    @Override
    public void execute(ActionContext actionCtx, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String manageType = request.getParameter("MANAGETYPE");
        String appName = request.getParameter("APPNAME");
        // Any MANAGETYPE other than exactly "APPROVE", including a missing one, is treated as a
        // rejection for every message chosen here.
        String successMsg = "APPROVE".equals(manageType)
                ? I18NUserUtil.getMsg("java.admin.RPA_Request_approved_successfully", new Object[]{appName})
                : I18NUserUtil.getMsg("java.admin.RPA_Request_rejected_successfully", new Object[]{appName});

        boolean approvalStatus;
        try {
            Long loggedinUserId = PersistenceHandler.getUserId(request);
            String ipAddress = ClientUtil.getRemoteHost(request);
            // A missing or non-numeric RPAUSERID or USERID makes parseLong throw, which lands in
            // the catch below and yields a failure response.
            Long rpaUserId = Long.parseLong(request.getParameter("RPAUSERID"));
            Long userId = Long.parseLong(request.getParameter("USERID"));
            approvalStatus = RPAIntegrationUtil.manageRequest(loggedinUserId, userId, rpaUserId, manageType, appName, ipAddress);
            if (!approvalStatus) {
                // A false result replaces the localized success text with a plain failure message,
                // and approvalStatus false is still sent below.
                successMsg = "APPROVE".equals(manageType) ? "Approval Failed" : "Rejection Failed";
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, "Exception occured while handling ManageOrganization Approve-Reject process.");
            WebViewAPI.sendResponse(request, response, false, "Exception occured while handling ManageOrganization Approve-Reject process.", null);
            // Returning here keeps the final sendResponse from running, so only one response is
            // written.
            return;
        }

        WebViewAPI.sendResponse(request, response, approvalStatus, successMsg, null);
    }
}
