/*
 * Serves one HTTP endpoint that picks an integration handler from the requestType parameter and
 * writes that handler's JSONObject back as the JSON body. GET and POST both go into getMethod, so
 * the HTTP verb never changes which handler runs. Each case passes the whole request to a static
 * handler in PAMIntegrationUtil, RPAIntegrationUtil, ACPIntegrationUtil or
 * ExternalIntegrationUtil, which reads any further parameters itself and returns the reply. The
 * servlet keeps no per-request state; its only field is the logger.
 */
package com.calvodex.pam360.integration;

import com.adventnet.passtrix.utils.ExternalIntegrationUtil;
import com.calvodex.pam360.PAMIntegrationUtil;
import com.calvodex.pam360.utils.RPAIntegrationUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PAMIntegrationServlet extends HttpServlet {

    /**
     * Shared by all requests and used only to record exceptions caught during dispatch.
     */
    private static Logger logger = Logger.getLogger(PAMIntegrationServlet.class.getName());

    /**
     * Delegates to getMethod so that POST and GET share one dispatch path and one response format.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        getMethod(req, res);
    }

    /**
     * Same delegation as doPost, so every requestType below, including the enable, disable, save
     * and delete ones, can also be reached by GET.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        getMethod(req, res);
    }

    /**
     * Reads requestType, runs the matching handler and writes its JSON. With no requestType
     * nothing is written, so the body stays empty. Any exception from a handler or from writing is
     * logged at SEVERE and not rethrown.
     */
    protected void getMethod(ServletRequest req, ServletResponse res) throws IOException, ServletException {

        try {
            HttpServletRequest request = (HttpServletRequest) req;
            HttpServletResponse response = (HttpServletResponse) res;
            response.setContentType("application/json");
            // Set before getWriter is first called, because the writer's encoding is fixed from
            // the charset at that point and later changes have no effect.
            response.setCharacterEncoding("UTF-8");
            String reqType = request.getParameter("requestType");
            // Starts empty, so getIntegrationDetails with an APPNAME other than InsightVM writes
            // {} instead of handler output.
            JSONObject json = new JSONObject();
            if (reqType != null) {
                switch (reqType) {
                    case "enableNexposeIntegration":
                        json = PAMIntegrationUtil.enableNexposeIntegration(request);
                        break;
                    case "disableVulnerabilityScannerIntegration":
                        json = PAMIntegrationUtil.disableVulnerabilityScannerIntegration(request);
                        break;
                    case "getIntegrationDetails":
                        // Only InsightVM is answered. A request without APPNAME throws here, lands
                        // in the catch below and gets an empty body.
                        if(request.getParameter("APPNAME").equals("InsightVM")){
                            json = ExternalIntegrationUtil.getIntegrationAppDetailsAsJson("InsightVM");
                        }
                        break;
                    case "createNexposeMapping":
                        json = PAMIntegrationUtil.createNexposeMapping(request);
                        break;
                    case "deleteNexposeRowMapping":
                        json = PAMIntegrationUtil.deleteNexposeRowMapping(request);
                        break;
                    case "fetchNexposeDetails":
                        // Passes the fixed app name InsightVM, the same single name that
                        // getIntegrationDetails accepts.
                        json = PAMIntegrationUtil.fetchNexposeDetails(request, "InsightVM");
                        break;
                    case "saveNexposeAccountMapping":
                        json = PAMIntegrationUtil.saveNexposeAccountMapping(request);
                        break;
                    case "clearNexposeAccountMapping":
                        json = PAMIntegrationUtil.clearNexposeAccountMapping(request);
                        break;
                    case "enableSIEMIntegration":
                        json = PAMIntegrationUtil.configureSIEMIntegration(request);
                        break;
                    case "disableSIEMIntegration":
                        json = PAMIntegrationUtil.disableSIEMIntegration(request);
                        break;
                    case "enableELAIntegration":
                        json = PAMIntegrationUtil.enableELAIntegration(request);
                        break;
                    case "disableELAIntegration":
                        json = PAMIntegrationUtil.disableELAIntegration(request);
                        break;
                    case "enableADMPIntegration":
                        json = PAMIntegrationUtil.enableADMPIntegration(request);
                        break;
                    case "disableADMPIntegration":
                        json = PAMIntegrationUtil.disableADMPIntegration(request);
                        break;
                    case "getAnalyticsPlusTabLeftViewJson":
                        json = PAMIntegrationUtil.getAdvancedAnalyticsLeftView(request);
                        break;
                    case "getAnalyticsPlusDetails":
                        json = PAMIntegrationUtil.getAnalyticsPlusDetails(request);
                        break;
                    case "syncAnalyticsPlusReports":
                        json = PAMIntegrationUtil.syncAnalyticsPlusReports(request);
                        break;
                    case "automationAnywhereAddUser":
                        json = RPAIntegrationUtil.automationAnywhereAddUser(request);
                        break;
                    case "AADeleteUser":
                        json = RPAIntegrationUtil.automationAnywhereDeleteUser(request);
                        break;
                    case "enableRPAIntegration":
                        json = RPAIntegrationUtil.enableRPAIntegration(request);
                        break;
                    case "disableRPAIntegration":
                        json = RPAIntegrationUtil.disableRPAIntegration(request);
                        break;
                    case "checkIfUserNameExists":
                        json = RPAIntegrationUtil.isRPAUserNameExists(request);
                        break;
                    case "isRPAHostNameExists":
                        json = RPAIntegrationUtil.isRPAHostNameExists(request);
                        break;
                    case "enableUEBAIntegration":
                        json = PAMIntegrationUtil.enableUEBAIntegartion(request);
                        break;
                    case "disableUEBAIntegration":
                        json = PAMIntegrationUtil.disableUEBAIntegration(request);
                        break;
                    case "enableCortexIntegration":
                        json = RPAIntegrationUtil.enableCortexIntegration(request);
                        break;
                    case "disableCortexIntegration":
                        json = RPAIntegrationUtil.disableCortexIntegration(request);
                        break;
                    // Enabling ACP goes through PAMIntegrationUtil, while disabling it and the tab
                    // view go through ACPIntegrationUtil.
                    case "enableACPIntegration":
                        json = PAMIntegrationUtil.enableACPIntegration(request);
                        break;
                    case "disableACPIntegration":
                        json = ACPIntegrationUtil.disableACPIntegration(request);
                        break;
                    case "getACPTabViewJson":
                        json = ACPIntegrationUtil.getACPTabViewJson(request);
                        break;
                    case "remoteDisableUEBAIntegration":
                        json = PAMIntegrationUtil.remoteDisableADSFIntegration(request);
                        break;
		    case "validateSyslogAppName":
                json = PAMIntegrationUtil.validateSIEMDetails(request);
                break;
                    default:
                        // An unknown requestType still gets a JSON reply, {"message":"Wrong
                        // Request"}. No status is set, so the container's default status applies.
                        json.put("message", "Wrong Request");
                        break;
                }
                response.getWriter().write(json.toString());
            }
        } catch (Exception ex) {
            // Only the message and stack trace are logged. The response is left as it stands,
            // possibly empty, and no status code signals the failure.
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }

    }
}
