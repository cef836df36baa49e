/*
 * Exposes two POST endpoints under a path whose first segment selects the output format: one runs
 * a stored process (a "circuit") by name for the calling user, the other returns an account's
 * password to a caller arriving as one specific integration app. Both read the caller id from the
 * LOGGEDINUSERID request attribute, pack user, IP, client type and the raw INPUT_DATA into one
 * JSON object, run shared pre-validation, then read their mandatory keys from that same object.
 * Problems are reported through numeric response codes, and any exception thrown inside the try
 * blocks is logged and turned into a 50000 response.
 */
package com.calvodex.pam360.restapi.integrations.pta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIConstants;
import com.adventnet.passtrix.mobileapi.PMPAPIException;
import com.adventnet.passtrix.mobileapi.PMPAPIJSONUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.restapi.utils.RestAPIUtils;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.integration.pta.QntrlDataCache;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;

import org.json.JSONObject;

@Path("/{outputformat}/v1/integrations/pta")
public class PrivilegedTaskAutomation
{
    /**
     * Shared by both endpoints; caught exceptions are logged at INFO with their stack trace.
     */
    private static Logger logger = Logger.getLogger(PrivilegedTaskAutomation.class.getName());
    
    /**
     * Injected per request by JAX-RS; both endpoints read the caller id, remote host, client type
     * and APP_NAME from it.
     */
    @Context
    HttpServletRequest request;
    
    @POST
    @Path("/privileged-process-execution")
    public String executePTAProcess(@PathParam("outputformat") final String outputFormat, @FormParam("INPUT_DATA") final String inputData) throws PMPAPIException, Exception {
        final String operationName = "EXECUTE_PTA_PROCESS";
        final JSONObject requestParams = new JSONObject();
        JSONObject jsonObj  = null;
     	// Parsed before the try block, so a missing or non-numeric attribute throws out of the
     	// method instead of producing the 50000 response.
     	final Long loggedInUserId = Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));
        final String ipAddress = ClientUtil.getRemoteHost(request);
        final String loggedInUserName = PMPUtils.getUserName(loggedInUserId);
        try
        {
            requestParams.put("LOGGEDINUSERID", loggedInUserId);
            requestParams.put("loggedInUserName", loggedInUserName);
            requestParams.put("ipAddress", ipAddress);
            requestParams.put("clientType", PMPAPIUtil.getClientType(this.request));
            requestParams.put("inputData", inputData);
            // A failed check returns its own statusCode. The mandatory keys below are read from
            // requestParams, not from inputData, so they have to be present on that object after
            // this call.
            final JSONObject result = RestAPIUtils.preValidationChecks(requestParams);
            if (!result.getBoolean("status")) {
                return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false, result.getInt("statusCode"));
            }
            
            if (!requestParams.has("PROCESS_NAME")) {
                return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUtil.getMsg("java.api.organization.mandatoryParam", new String[] { "PROCESS_NAME" }), false, 40010);
            }
            // Leading and trailing spaces are dropped before the lookup; PROCESS_INPUT below is
            // passed on as given.
            final String circuitName = requestParams.getString("PROCESS_NAME").trim();
            
            if (!requestParams.has("PROCESS_INPUT")) {
                return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUtil.getMsg("java.api.organization.mandatoryParam", new String[] { "PROCESS_INPUT" }), false, 40010);
            }
            final String circuitInputData = requestParams.getString("PROCESS_INPUT");
            
            QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
            qntrlDataCache.getString("workspaceId");
            qntrlDataCache.getString("orgName");
            ZohoCircuitIntegrationUtils.getPrimaryBridgeURL();
            
            // Only the first row is used, so when several circuits share a name the first row
            // returned decides the owner and ids.
            Criteria circuitNameCriteria = new Criteria(Column.getColumn("PAM_ZohoCircuits", "CIRCUITNAME"), circuitName, 0);
            DataObject circuitObject = PersistenceHandler.getObjects("PAM_ZohoCircuits", circuitNameCriteria);
            
            // A lookup that finds nothing has no circuits table in the result and leads to the
            // 40005 response.
            if (circuitObject.containsTable("PAM_ZohoCircuits")) {
                Row circuitRow = circuitObject.getFirstRow("PAM_ZohoCircuits");
                String circuitId = circuitRow.getString("CIRCUITID");
                Long circuitOwnerId = circuitRow.getLong("OWNERID");
                Long pamCircuitId = circuitRow.getLong("PAMCIRCUITID");
                
                // The owner's name, not the caller's, goes to executeCircuit as the login user;
                // the caller id is passed separately.
                String loginUser = PersistenceHandler.getUserName(circuitOwnerId);
                
                // The owner test comes first, so isCircuitAccessible is only consulted for
                // non-owners; a denied caller gets 40003.
                if (!loggedInUserId.equals(circuitOwnerId) && !ZohoCircuitIntegrationUtils.isCircuitAccessible(pamCircuitId, loggedInUserId)) {
                    return PMPAPIUtil.getInstance().getResponse(true, operationName, PMPAPIConstants.PTA_EXECUTE_FAILURE_MESSAGE, false, 40003);
                }
                else {
                    // The final two arguments are a localized not-applicable text and false.
                    ZohoCircuitIntegrationUtils.executeCircuit(pamCircuitId, circuitId, circuitName, circuitInputData, loggedInUserId, circuitOwnerId, loginUser, ipAddress, I18NUserUtil.getI18NMsg("java.AddAccountAction.NA", new Object[0]), false);
                    return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUserUtil.getMsg("java.pta.Success_execute_pta_process.api.success", new Object[0]), true);
                }
            }
            else {
                return PMPAPIUtil.getInstance().getResponse(true, operationName, PMPAPIConstants.PTA_EXECUTE_FAILURE_MESSAGE, false, 40005);
            }
        }
        catch (Exception exception) {
            // Covers failures in the lookup, the access check and the execution alike; all get
            // code 50000 with the same failure message.
            PrivilegedTaskAutomation.logger.log(Level.INFO, exception.getMessage(), exception);
            return PMPAPIUtil.getInstance().getResponse(true, operationName, PMPAPIConstants.PTA_EXECUTE_FAILURE_MESSAGE, false, 50000);
        }
    }
    
    @POST
    @Path("/password")
    public String getPasswordFromName(@PathParam("outputformat") final String outputFormat, @FormParam("INPUT_DATA") final String inputData) throws Exception {
        final String operationName = "GET PASSWORD";
        String requestUrl = "";
        final JSONObject requestParams = new JSONObject();
        JSONObject jsonObj  = null;
        final Long loggedInUserId = Long.parseLong((String)request.getAttribute("LOGGEDINUSERID"));
        final String ipAddress = ClientUtil.getRemoteHost(request);
        final String loggedInUserName = PMPUtils.getUserName(loggedInUserId);
        try {
        requestParams.put("LOGGEDINUSERID", loggedInUserId);
        requestParams.put("loggedInUserName", loggedInUserName);
        requestParams.put("ipAddress", ipAddress);
        requestParams.put("clientType", PMPAPIUtil.getClientType(this.request));
        requestParams.put("inputData", inputData);
        final JSONObject result = RestAPIUtils.preValidationChecks(requestParams);
        if (!result.getBoolean("status")) {
            return PMPAPIUtil.getInstance().getResponse(true, PMPAPIConstants.INPUT_FORMAT_ERROR, PMPAPIConstants.INPUT_FORMAT_ERROR_MESSAGE, false, result.getInt("statusCode"));
        }
        // Optional; null means the type is taken from the resource's stored operating system
        // below.
        String resourceType = null;
        if (requestParams.has("RESOURCETYPE")) {
            resourceType = requestParams.getString("RESOURCETYPE");
        }
		    if (!requestParams.has("RESOURCENAME")) {
                return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUtil.getMsg("java.api.organization.mandatoryParam", new String[] { "RESOURCENAME" }), false, 40010);
            }
        final String resourceName = requestParams.getString("RESOURCENAME");
		    if (!requestParams.has("ACCOUNTNAME")) {
                return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUtil.getMsg("java.api.organization.mandatoryParam", new String[] { "ACCOUNTNAME" }), false, 40010);
            }
        final String accountName = requestParams.getString("ACCOUNTNAME");
		    if (!requestParams.has("CIRCUITID")) {
                return PMPAPIUtil.getInstance().getResponse(true, operationName, I18NUtil.getMsg("java.api.organization.mandatoryParam", new String[] { "CIRCUITID" }), false, 40010);
            }
        final String circuitId = requestParams.getString("CIRCUITID");
        final Object appName = request.getAttribute("APP_NAME");
        // Calling equals on the literal means a missing attribute (null) just fails the check.
        if ("QNTRL".equals(appName)) {
                // Keeps insertion order, so the response lists PASSWORD before DOMAINNAME.
                final Map outputDataHash = new LinkedHashMap<>();
				        if (ZohoCircuitIntegrationUtils.checkAccountCircuitOwnerAssociation(accountName, resourceName, circuitId)) {
                    String password = ZohoCircuitIntegrationUtils.checkAndGetProcessMappedPassword(resourceName, accountName, circuitId);
                    outputDataHash.put("PASSWORD", password);
                    // The database lookup runs when no type was given or the given type is Windows
                    // or WindowsDomain; any other given type skips it and only the password is
                    // returned. Example: RESOURCETYPE Linux gives no query, while an absent
                    // RESOURCETYPE gives a query in which the stored OPERATINGSYSTEM decides.
                    if (resourceType == null || "WindowsDomain".equals(resourceType) || "Windows".equals(resourceType)) {
                        final SelectQuery resourceQuery = new SelectQueryImpl(Table.getTable("Ptrx_Resource"));
                        resourceQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME"));
                        resourceQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "DOMAINNAME"));
                        resourceQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID"));
                        // Resource is joined to its system membership and then to the system row
                        // so OPERATINGSYSTEM comes back in the same query.
                        resourceQuery.addJoin(new Join(new Table("Ptrx_Resource"), new Table("Ptrx_ResourceSystemMembers"), new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 2));
                        resourceQuery.addJoin(new Join(new Table("Ptrx_ResourceSystemMembers"), new Table("Ptrx_ResourceSystem"), new String[] { "OSID" }, new String[] { "OSID" }, 2));
                        resourceQuery.addSelectColumn(Column.getColumn("Ptrx_ResourceSystem", "OSID"));
            		        resourceQuery.addSelectColumn(Column.getColumn("Ptrx_ResourceSystem", "OPERATINGSYSTEM"));
                        resourceQuery.setCriteria(new Criteria(new Column("Ptrx_Resource", "RESOURCENAME"), resourceName, 0));
                        final DataObject resourceObject = PersistenceHandler.persistence.get(resourceQuery);
                        if (resourceObject.containsTable("Ptrx_Resource")) {
                            Row resourceRow = resourceObject.getFirstRow("Ptrx_Resource");
							              Row resourceTypeRow = resourceObject.getFirstRow("Ptrx_ResourceSystem");
                            // The stored operating system replaces a caller-supplied type, so a
                            // request that said Windows for a resource stored as another system
                            // gets no DOMAINNAME.
                            resourceType = resourceTypeRow.getString("OPERATINGSYSTEM");
                            if ("WindowsDomain".equals(resourceType) || "Windows".equals(resourceType)) { 
                                final String domainName = resourceRow.getString("DOMAINNAME");
								                // A null or empty domain leaves DOMAINNAME out of
								                // the response instead of sending a blank value; it
								                // is only logged.
								                if (domainName != null && !domainName.isEmpty()) {
									                  outputDataHash.put("DOMAINNAME", domainName);
								                } else {
                                PrivilegedTaskAutomation.logger.log(Level.INFO, "Domain name for WindowsDomain resource {0} not found", resourceName);
                                }

                            }
                        }
                        else {
                            // A missing resource is not treated as an error; the password is still
                            // returned.
                            PrivilegedTaskAutomation.logger.log(Level.INFO, "Resource {0} not found", resourceName);
                        }
                    }
                    final String circuitOwner = ZohoCircuitIntegrationUtils.getCircuitOwner(circuitId);
                    // Recorded for every retrieval that passes the association check, whether or
                    // not the resource lookup found a row, with the circuit owner as the acting
                    // user and the caller's IP.
                    PersistenceHandler.resourceAudit(resourceName, accountName, circuitOwner, ipAddress, AuditConstants.passwordRetrieved, I18NUtil.getMsg("java.PMPUtils.Password_Retrieved"), circuitOwner, null, 21);
                    return PMPAPIJSONUtil.getInstance().getJSONResponse(operationName, outputDataHash, requestUrl, PMPAPIConstants.PASSWORD_SUCCESS_MESSAGE);
                }
                return PMPAPIUtil.getInstance().getResponse(true, operationName, PMPAPIConstants.USER_NOT_PERMITTED, false, 40003);
            }
        // Reached when APP_NAME does not match; the caller gets the same 40003 response as a
        // failed association check.
        return PMPAPIUtil.getInstance().getResponse(true, operationName, PMPAPIConstants.USER_NOT_PERMITTED, false, 40003);
        }
        catch (Exception exception) {
            PrivilegedTaskAutomation.logger.log(Level.INFO, exception.getMessage(), exception);
            // Exceptions from the lookups, the audit or response building yield 50000 with the
            // password failure message.
            return PMPAPIUtil.getInstance().getResponse(true, operationName, PMPAPIConstants.PASSWORD_FAILURE_MESSAGE, false, 50000);
        }
    }
}
