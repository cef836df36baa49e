/*
 * Saves the Analytics Plus integration settings posted as JSON and then queues a sync job. The raw
 * INPUT_DATA is checked for harmful content, parsed into a JSONObject and turned into Properties
 * from its "Details" entry. Only a caller with the ME_Integration feature role gets its values
 * written: seven integration parameters, then the app host and port row. After the writes a
 * SyncAnalyticsPlusJob is posted. Format errors always answer in JSON, while the success and
 * denial responses follow the outputformat path segment.
 */
package com.calvodex.pam360.restapi;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIException;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.ExternalIntegrationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.runnable.SyncAnalyticsPlusJob;
import com.calvodex.passtrix.framework.Threads.PMPRunnablePriority;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.json.JSONObject;
import org.w3c.dom.Element;

@Path(value = "/{outputformat}/v1/analytics")
public class Analytics {
    
	@Context
    HttpServletRequest request;
	

    
    @POST
    @Path(value = "/updateAnalyticsPlusDetails")
    public String updateAnalyticsPlusDetails(@PathParam(value = "outputformat") String outputFormat, @FormParam(value = "INPUT_DATA") String inputData) throws PMPAPIException, Exception {
        String operation_name = "UPDATE_ANALYTICSPLUS_DETAILS";
        // The caller's id comes from the LOGGEDINUSERID request attribute, which must hold a
        // numeric string for parseLong to succeed.
        Long userId = Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));
        Properties detailsProp = new Properties();
        Element inputXML = null;
        JSONObject jsonObj = null;

        // When INPUT_DATA is absent, jsonObj stays null and the check below returns an input
        // format error.
        if(inputData != null) {
            try {
                String ipAddress = ClientUtil.getRemoteHost(request);
                String userName = PMPUtils.getUserName(userId);
                PMPAPIUtil.getInstance();
				// The harmful-content check runs on the raw text before parsing, so flagged input
				// never reaches the JSON parser.
				boolean isXssInput = PMPAPIUtil.validateXSSInput(inputData, userName, ipAddress);
                if (isXssInput) {
                    return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, AuditConstants.harmfulContentEntered ,false);
                }
                jsonObj = new JSONObject(inputData.trim());
            } catch (Exception ex) {
                return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
            }

        }

        if(jsonObj != null || inputXML != null) {
            detailsProp = PMPAPIUtil.getInstance().getAsProperties(true, jsonObj, inputXML, "Details");
        }
        
        if(jsonObj == null) {
            return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false);
        }
        
        boolean isJson = false;
        // The comparison is exact after trimming, so "JSON" in upper case selects the non-JSON
        // response form.
        if("json".equals(outputFormat.trim())) {
            isJson = true;
        }
        
        String message = I18N.getMsg("java.Rebrand.Successfully_updated_the_changes");
        // Without this feature role nothing is written and the caller gets the not-permitted
        // message.
        if(PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("ME_Integration").roleName)) {
        	ExternalIntegrationUtil.updateIntegratedProductParamValue("Analytics Plus", "DBNAME", detailsProp.getProperty("DBNAME"), false);
        	ExternalIntegrationUtil.updateIntegratedProductParamValue("Analytics Plus", "DBID", detailsProp.getProperty("DBID"), false);
        	ExternalIntegrationUtil.updateIntegratedProductParamValue("Analytics Plus", "MAILID", detailsProp.getProperty("MAILID"), false);
        	// Only the auth token is written with the final flag set to true; the other six
        	// parameters pass false.
        	ExternalIntegrationUtil.updateIntegratedProductParamValue("Analytics Plus", "AUTHTOKEN", detailsProp.getProperty("ANALYTICS_AUTHTOKEN"), true);
        	ExternalIntegrationUtil.updateIntegratedProductParamValue("Analytics Plus", "KEYTOKEN",detailsProp.getProperty("ANALYTICS_KEYTOKEN"), false);
        	ExternalIntegrationUtil.updateIntegratedProductParamValue("Analytics Plus", "CONNDBINFOID", detailsProp.getProperty("ANALYTICS_CONNDBINFOID"), false);
        	ExternalIntegrationUtil.updateIntegratedProductParamValue("Analytics Plus", "SERVICENAME", detailsProp.getProperty("ANALYTICS_SERVICENAME"), false);
                String hostName = detailsProp.getProperty("ANALYTICS_HOSTNAME");
                String port     = detailsProp.getProperty("ANALYTICS_PORT");
                // Host and port are updated together only when both are present; if either is
                // missing, the stored URL and port stay as they were.
                if(hostName != null && port != null) {
                    DataObject appDO = PMPAPIUtil.getIntegrationAppDOWithAppName("Analytics Plus");
                    Row rw = appDO.getFirstRow("Ptrx_IntegrationAppDetails");
                    rw.set("APPURL", hostName);
                    rw.set("APPPORT", port);
                    // updateRow only marks the row changed inside the DataObject; the persistence
                    // update on the next line is what writes it to the database.
                    appDO.updateRow(rw);
                    PersistenceHandler.persistence.update(appDO);
                }
                // The sync job is queued only after all parameters and the host and port row have
                // been written.
                SyncAnalyticsPlusJob syncAnalyticsPlusJob = new SyncAnalyticsPlusJob();
                syncAnalyticsPlusJob.setPriority(PMPRunnablePriority.ANONYMOUS);
                PasstrixAPIFactory.getThreadsApi().postNewJob(syncAnalyticsPlusJob , 1L);
        	return PMPAPIUtil.getInstance().getResponse(isJson, operation_name, message, true);
        } else {
        	// The denial text joins the USER_NOT_PERMITTED constant and a localized access message
        	// with " - ".
        	message = PMPAPIConstants.USER_NOT_PERMITTED + " - " + I18NUserUtil.getMsg("java.AccessControlAction.You_are_not_allowed_to_access");
            return PMPAPIUtil.getInstance().getResponse(isJson, operation_name, message, false);
        }
        
    }
    
}
