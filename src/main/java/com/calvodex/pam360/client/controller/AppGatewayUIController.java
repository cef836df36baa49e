/*
 * Builds the JSON model for each Application Gateway page and dialog. It picks a branch by view
 * name and fills it from gateway server details, gateway-to-resource mappings, role checks and
 * system properties. getModelAsJSON is the single entry point, and the static helpers below supply
 * the delete summary, the dynamic criteria form and the bulk association result. Two branches
 * replace the whole model with a helper's result before adding their own keys. Every branch,
 * including the fallback, ends by adding the CSRF cookie value under pmpcp.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.appgateway.general.AppGatewayMappingUtils;
import com.adventnet.passtrix.appgateway.probe.AppGatewayServerUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.resourcegroup.ResourceGroupUtils;
import com.adventnet.passtrix.resourcegroup.utils.ResourceGroupDBUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.calvodex.appgateway.cli.admin.AgPersistence;
import com.calvodex.appgateway.cli.components.probe.AgServerAPI;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.pam360.AGPAMAccessUtil;
import com.calvodex.pam360.PAMWebApiRequestMethods;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View controller with no instance state beyond a static logger, so one instance can serve every
 * gateway view listed in getModelAsJSON.
 */
public class AppGatewayUIController extends DefaultViewController {

    private static final Logger LOGGER = Logger.getLogger(AppGatewayUIController.class.getName());
    
    /**
     * Returns a new JSON object on each call, and an unknown view name yields only a message and
     * the CSRF value. Request parameters are parsed without checks, so a missing or non-numeric
     * gatewayId raises NumberFormatException out of this method.
     */
    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
    	HttpServletRequest httpRequest = viewContext.getRequest();
        String viewName = viewContext.getModel().getViewName();
        JSONObject modelJson = new JSONObject();
        switch (viewName) {
            case "AppGatewayHomePage":
            	boolean isAllowed = true;
            	String cssClass = "uni_button";
                // isWelcomePage is true when the AppGatewayServerDetails table has no rows at all.
                modelJson.put("isWelcomePage", isTableEmpty());
                modelJson.put("templateName", "appGatewayHomePage");
                //Check RW permission
                if(!httpRequest.isUserInRole(Roles.FeatureRole.get("ApplicationGateway").roleName)) {
                	isAllowed = false;
                	String title	= I18NUserUtil.getMsg("java.ResourceAction.ReadOnlyPermission");
                	modelJson.put("onMouseOverMethod", title);
                	modelJson.put("onMouseOutMethod", "UnTip(this);");
                	cssClass = "uni_button_disabled";
                }
                
                // This check runs even when the role check already failed, and both checks set the
                // same tooltip key. A read-only user on a server that fails isValidAGServer
                // therefore sees the secondary-server message, not the read-only one. Only this
                // check adds disabled.
                if(!AGPAMAccessUtil.getInstance().isValidAGServer()) {
                	isAllowed = false;
                	modelJson.put("disabled", "true");
                	modelJson.put("onMouseOverMethod", I18NUserUtil.getMsg("java.application_gateway.secondary_server"));
                	modelJson.put("onMouseOutMethod", "UnTip(this);");
                	cssClass = "uni_button_disabled";
                }
                
                //Pass isAllowed result to this parameter...
                modelJson.put("isAllowed", isAllowed);
                // isAllowed is false and class is uni_button_disabled if either check failed; both
                // keep their defaults only when both checks pass.
                modelJson.put("class", cssClass);
                
                break;

            case "AddAppGatewayDialog":
                modelJson.put("isChecked", false);
                modelJson.put("resCssClass", "hide");
                // The add dialog starts with the resource mapping unchecked and its section
                // hidden, and prefills the current server's host name.
                modelJson.put("productHostName", PasstrixliteUtil.getServerName());
                modelJson.put("templateName", "appgatewayDialog");
                modelJson.put("layoutName", "appGatewayAddDialog");
                break;

            case "EditAppGatewayDialog":
                long appGatewayId = Long.parseLong(httpRequest.getParameter("gatewayId"));
                // resultData is cast straight to AGServerDetails, so the lookup must hold server
                // details for this id or the cast fails.
                AGServerDetails agServerDetails = (AGServerDetails) AgServerAPI.getServerDetails(appGatewayId).resultData();
                String gatewayName = agServerDetails.serverName();
                String hostName = agServerDetails.hostName();
                String description = agServerDetails.description();
                // productHostName here comes from the stored gateway record, while the add dialog
                // uses the current server name.
                String pamHostName = agServerDetails.getPamHostName();

                HashMap<String, Long> resDetails = AppGatewayMappingUtils.getAGMappedConnectionDetails(appGatewayId);

                modelJson.put("gatewayId", appGatewayId);
                modelJson.put("templateName", "appgatewayDialog");
                modelJson.put("layoutName", "appGatewayEditDialog");

                // A null map means no resource account is mapped to this gateway. Otherwise its
                // resourceId and accountId entries drive the checked state, the resolved names,
                // and the account list for that resource.
                if (resDetails != null) {
                    modelJson.put("isChecked", true);
                    modelJson.put("resId", resDetails.get("resourceId"));
                    modelJson.put("accId", resDetails.get("accountId"));
                    modelJson.put("resName", PersistenceHandler.getResourceName(resDetails.get("resourceId")));
                    modelJson.put("accName", PMPUtils.getAccountName(resDetails.get("accountId")));
                    modelJson.put("resCssClass", "");
                    modelJson.put("accessibleResNames", PAMWebApiRequestMethods.getAccessibleResList());
                    modelJson.put("accessibleAccNames", PAMWebApiRequestMethods.getAccountsForResource(resDetails.get("resourceId")));
                } else {
                	modelJson.put("isChecked", false);
                	modelJson.put("resCssClass", "hide");
                }
                modelJson.put("gatewayName", gatewayName);
                modelJson.put("hostName", hostName);
                modelJson.put("description", description);
                modelJson.put("productHostName", pamHostName);
                break;

            case "AppGatewayDownloadConfigDialog":
                long gatewayId = Long.parseLong(httpRequest.getParameter("gatewayId"));
                AGServerDetails agServerDetails1 = (AGServerDetails) AgServerAPI.getServerDetails(gatewayId).resultData();
                
                String confKey = agServerDetails1.getConfigurationString(null);
                // Only seven characters of the configuration string are shown, taken from index 98
                // up to 105 and wrapped in asterisks. A string shorter than 105 characters makes
                // substring throw.
                String asteriskEncodedConfKey = "******" + confKey.substring(98, 105) + "*****";

                modelJson.put("gatewayId", gatewayId);
                modelJson.put("gatewayName", agServerDetails1.serverName());
                modelJson.put("gatewayKeyEncoded", asteriskEncodedConfKey);
                modelJson.put("templateName", "appgatewayDialog");
                modelJson.put("layoutName", "appGatewayDownloadConfigDialog");


                break;

            case "DeleteAppGatewayDialog":
                String[] appGatewayIdArr = httpRequest.getParameterValues("gatewayIds");
                // canDelete is derived from the same array the dialog lists, so deletion is
                // blocked when any selected gateway still has mapped resources.
                JSONArray deleteModel = getDeleteModel(appGatewayIdArr);
                modelJson.put("deleteModel", deleteModel);
                modelJson.put("canDelete",isDeleteAllowed(deleteModel));
                modelJson.put("templateName", "appgatewayDialog");
                modelJson.put("layoutName", "appGatewayDeleteDialog");

                break;

            case "AssociateToAppGateway":

                String requestType = httpRequest.getParameter("requestType");
                long appGatewayId1 = Long.parseLong(httpRequest.getParameter("gatewayId"));
                AGServerDetails agServerDetails2 = (AGServerDetails) AgServerAPI.getServerDetails(appGatewayId1).resultData();
                String appGatewayName = agServerDetails2.serverName();

                // requestType values other than Resource and Domain leave associationType unset.
                if ("Resource".equals(requestType)) {
                    modelJson.put("associationType", "Resource");
                } else if ("Domain".equals(requestType)) {
                    modelJson.put("associationType", "Domain");
                }
                // Passed as a ready query-string fragment, for example gatewayId=42, rather than
                // as the bare number.
                modelJson.put("gatewayIdParam", "gatewayId=" + appGatewayId1);
                modelJson.put("gatewayName", appGatewayName);
                modelJson.put("templateName", "appgatewayDialog");
                modelJson.put("layoutName", "appGatewayAssociationDialog");


                break;

            case "AppGatewayTaskMonitor":

                long appGatewayId2 = Long.parseLong(httpRequest.getParameter("gatewayId"));
                AGServerDetails agServerDetails3 = (AGServerDetails) AgServerAPI.getServerDetails(appGatewayId2).resultData();
                String appGatewayName1 = agServerDetails3.serverName();

                // Unlike the edit and download dialogs, gatewayId here holds fragment text such as
                // gatewayId=42, not a number.
                modelJson.put("gatewayId", "gatewayId=" + appGatewayId2);
                modelJson.put("gatewayName", appGatewayName1);
                modelJson.put("templateName", "appgatewayDialog");
                modelJson.put("layoutName", "appGatewayTaskMonitorDialog");
                break;
                
            case "BulkGatewayResourceCriteria":
            	
            	// requestType and gatewayId are the variables declared in earlier cases. Locals in
            	// a switch share one block scope, so these assignments reuse them without new
            	// declarations.
            	requestType  = httpRequest.getParameter("requestType");
            	gatewayId      = Long.parseLong(httpRequest.getParameter("gatewayId"));
            	// When the toggle is off for this gateway, the integrate message is prepared and
            	// the form is not built.
            	boolean isToggleEnable = AppGatewayServerUtils.isToggleEnabled(gatewayId);
            	String message = null;
            	
            	if(!isToggleEnable) {
                	message = I18NUserUtil.getMsg("java.application_gateway.integrate_to_activate");
            	}
            	//Check RW permission
            	if(!httpRequest.isUserInRole(Roles.FeatureRole.get("ApplicationGateway").roleName)) {
            		// The role check runs after the toggle check, so a read-only user gets the
            		// read-only message even when the toggle is also off.
            		isToggleEnable = false;
                	message = I18NUserUtil.getMsg("java.ResourceAction.ReadOnlyPermission");
                }
            	
            	if(!isToggleEnable) {
            		modelJson.put("errorMes", message);
            	} else {
            		// On success the whole model is replaced by the criteria form data, and the
            		// keys added below go onto that new object.
            		modelJson = getAppGatewayResourceCriteriaData();
            	}
            	modelJson.put("templateName", "BulkGatewayResourceCriteria");
            	modelJson.put("layoutName", "bulk-gateway-resource-criteria");
            	
                // isAssociate is left out when requestType matches neither bulk value.
                if("bulkGatewayResourceAssociation".equals(requestType)) {
                 	modelJson.put("isAssociate", true);
                } else if("bulkGatewayResourceDisassociation".equals(requestType)) {
                 	modelJson.put("isAssociate", false);
                }
             	modelJson.put("requestType", requestType);
             	modelJson.put("gatewayId", gatewayId);
             	
            	break;
            	
            case "BulkGatewayResourceResult":
            	
            	requestType = httpRequest.getParameter("requestType");
            	gatewayId      = Long.parseLong(httpRequest.getParameter("gatewayId"));
            	AGServerDetails agServerDetails4 = (AGServerDetails) AgServerAPI.getServerDetails(gatewayId).resultData();
            	appGatewayName = agServerDetails4.serverName();
            	// Replaces modelJson with the association result. optString gives an empty string
            	// when resourceCount is absent, for example after an error or an unrecognised
            	// associationMode.
            	modelJson = getBulkResourceAssociationResult(httpRequest);
            	String resourceCount = modelJson.optString("resourceCount");
            	
            	modelJson.put("templateName", "BulkGatewayResourceResult");
            	modelJson.put("layoutName", "bulk-gateway-resource-result");
            	modelJson.put("gatewayId", gatewayId);
            	modelJson.put("gatewayName", appGatewayName);
            	
            	// Holds the values for the result text in a fixed order: resource count first,
            	// then gateway name.
            	ArrayList<String> i18NList = new ArrayList<>(2);
            	i18NList.add(resourceCount);
            	i18NList.add(appGatewayName);
            	modelJson.put("I18NTextList", i18NList);
            	
            	if("bulkGatewayResourceAssociation".equals(requestType)) {
            		modelJson.put("isAssociate", true);
            	} else if("bulkGatewayResourceDisassociation".equals(requestType)) {
            		modelJson.put("isAssociate", false);
            	}
                
            	break;

            default:
                modelJson.put("message", "Wrong Request");
                break;
        }
        // Added after the switch so it is present on every model, including the ones replaced by
        // helper results.
        modelJson.put("pmpcp", SecurityUtil.getCSRFCookie(httpRequest));
        return modelJson;
    }
    
    /**
     * Returns false as soon as any gateway has one or more mapped resources, and true for an empty
     * array. Each element must be a JSONObject with an integer resourceCount, as getDeleteModel
     * builds it.
     */
    private boolean isDeleteAllowed(JSONArray deleteModel)
    {
    	for(Object appGateway : deleteModel)
    	{
    		int resourceCount = ((JSONObject) appGateway).getInt("resourceCount");
    		if(resourceCount > 0)
    			return false;
    	}
    	return true;
    }

    /**
     * Looks at the whole AppGatewayServerDetails table and is used only to choose the welcome
     * view.
     */
    private static boolean isTableEmpty() throws Exception {
        return PersistenceHandler.getTable("AppGatewayServerDetails").isEmpty();
    }

    /**
     * Builds one entry per requested id holding its id, name and number of mapped resources. Any
     * failure, including a non-numeric id, is logged at INFO without the cause and rethrown
     * unchecked. One bad id therefore fails the whole dialog rather than skipping that gateway.
     */
    private static JSONArray getDeleteModel(String[] appGatewayIdArr) {

        JSONArray responseJsonArr = new JSONArray();

        for (String gatewayId : appGatewayIdArr) {
            try {
                long appGatewayId = Long.parseLong(gatewayId);
                AGServerDetails agServerDetails = (AGServerDetails) AgServerAPI.getServerDetails(appGatewayId).resultData();

                Long resourceCount = (long) AppGatewayMappingUtils.getMappedResourceIdList(appGatewayId).size();
                JSONObject dataJson = new JSONObject();


                dataJson.put("gatewayId", appGatewayId);
                dataJson.put("gatewayName", agServerDetails.serverName());
                dataJson.put("resourceCount", resourceCount);

                responseJsonArr.put(dataJson);

            } catch (Exception e) {
                LOGGER.log(Level.INFO, ">>>>>Exception while deleting Application gateway");
                throw new RuntimeException(e);
            }
        }
        return responseJsonArr;
    }
    /**
     * Looks up configuration rows whose serverid matches the given id. It reports true only when
     * the fetched data object holds the AppGatewayServerConfiguration table, and rethrows a
     * DataAccessException unchecked.
     */
    public static boolean isOTPAvailable(Long appgatewayId) {
    	try {
            Criteria criteria = new Criteria(Column.getColumn("AppGatewayServerConfiguration", "serverid"),  appgatewayId, 0);

            DataObject dataObject = AgPersistence.getDataObject("AppGatewayServerConfiguration", criteria);
        
            if (!dataObject.containsTable("AppGatewayServerConfiguration")) {
                return false;
            }
            
            return true;
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
    }
    /*
     * Builds the form data (labels, operators and limits) for the Application Gateway dynamic resource criteria view.
     * */
    public static JSONObject getAppGatewayResourceCriteriaData() {
    	JSONObject bulkGatewayAssociationCriteriaFormJSON = new JSONObject();
        try {
        	// Only these six operators are offered, and this array is handed to the display-name
        	// lookup as is.
        	String[] operatorsNeeded = {"CONTAINS", "NOT_CONTAINS", "EQUAL", "NOT_EQUAL", "STARTS_WITH", "ENDS_WITH"};
            HashMap<String, JSONObject> ConditionalLabels = ResourceGroupUtils.getConditionalFieldsAndItsRegex();
            // Labels come from the fixed map built below, so the form offers only those five
            // resource fields.
            LinkedHashMap<String, String> criteriaLabelsJSON = getDisplayNameOfCriteriaGroupLabelNames();
            ArrayList<JSONObject> allLabels = ResourceGroupUtils.getValueAndDisplayNamesForLabels(criteriaLabelsJSON);
            ArrayList<JSONObject> allOperators = ResourceGroupUtils.getValueAndDisplayNamesForOperators(operatorsNeeded);
            int maxNumOfLevel = 2, maxNumOfConditions = 20;
            try {
                maxNumOfLevel = Integer.valueOf(PasstrixliteUtil.getSystemProperty("max.dynamic.criteria.level", "3"));
                maxNumOfConditions = Integer.valueOf(PasstrixliteUtil.getSystemProperty("max.dynamic.criteria.conditions", "20"));
                // The configured level is kept only if it is 3, 4 or 5, and is stored one lower:
                // the default 3 gives 2, 5 gives 4, and 2 or 6 fall back to 2. Conditions must be
                // from 1 to 100, else 20. A non-numeric property jumps to the catch, which sets
                // conditions to 20 and level to 2.
                maxNumOfLevel = maxNumOfLevel <= 5 && maxNumOfLevel > 2 ? maxNumOfLevel - 1 : 2;
                maxNumOfConditions = maxNumOfConditions >= 1 && maxNumOfConditions <= 100 ? maxNumOfConditions : 20;
            } catch (Exception exp) {
                maxNumOfConditions = 20;
                maxNumOfLevel = 2;
            }
            bulkGatewayAssociationCriteriaFormJSON.put("isOprEdit", false);
            // resGrpID is a fixed value here and is not read from the request.
            bulkGatewayAssociationCriteriaFormJSON.put("resGrpID", 301);
            bulkGatewayAssociationCriteriaFormJSON.put("labelsJSONArray", allLabels);
            bulkGatewayAssociationCriteriaFormJSON.put("conditionedLabels", ConditionalLabels);
            bulkGatewayAssociationCriteriaFormJSON.put("operatorsJSONArray", allOperators);
            bulkGatewayAssociationCriteriaFormJSON.put("isSlave", false);
            bulkGatewayAssociationCriteriaFormJSON.put("maxNumOfLevel", maxNumOfLevel);
            bulkGatewayAssociationCriteriaFormJSON.put("maxNumOfConditions", maxNumOfConditions);
            // isSlave is switched to true when either the general slave check or the MSSQL slave
            // flag holds.
            if (ClientUtil.isSlave() || ClientUtil.isMSSQLSlave) {
            	bulkGatewayAssociationCriteriaFormJSON.put("isSlave", true);
            }
        } catch (Exception exception) {
        	// On any failure the partially filled object is still returned with errorMes added,
        	// and the exception is logged with its stack.
        	bulkGatewayAssociationCriteriaFormJSON.put("errorMes", "error in passing parameters");
        	LOGGER.log(Level.INFO, exception.getMessage(),exception);
        }
        return bulkGatewayAssociationCriteriaFormJSON;
    }
    /**
     * Reads the bulk form, gets the resource ids the current user can reach, and lets
     * AppGatewayMappingUtils fill resultObj for association or disassociation. Mode all passes no
     * criteria. Mode criteria builds one from criExp and criRows and skips the lookup if it is not
     * valid. Any other mode fetches nothing but still echoes requestType and associationMode.
     */
    public static JSONObject getBulkResourceAssociationResult(HttpServletRequest request) {
    	JSONObject resultObj = new JSONObject();
    	try {
    		String criteriaExpression = request.getParameter("criExp");
    		String criteriaRowsStr    = request.getParameter("criRows");
    		String requestType = request.getParameter("requestType");
    		String associationMode = request.getParameter("associationMode");
    		Long userId = PersistenceHandler.getUserId(request);
    		Long gatewayId = Long.parseLong(request.getParameter("gatewayId"));

    		// Any requestType other than the disassociation value, including a missing one, is
    		// treated as association.
    		boolean isAssociation = true;
    		if("bulkGatewayResourceDisassociation".equals(requestType)){
    			isAssociation = false;
    		}
    		// The resource ids are fetched before the mode check, so they are read even for modes
    		// that fetch nothing.
    		long[] resourceIdArr = AppGatewayTableController.getResourcesArr(userId, "complete");
    		if ("all".equals(associationMode)) {

    			AppGatewayMappingUtils.fetchResourceDetailsForAssociation(null, userId, resultObj, isAssociation, gatewayId, resourceIdArr);

    		} else if ("criteria".equals(associationMode))
    		{
    			JSONObject criteriaRows = new JSONObject(criteriaRowsStr);
    			Criteria criteria = ResourceGroupDBUtil.getDynamicGroupCriteria(criteriaExpression, criteriaRows, false, true,null);

    			if (MSPUtil.isValid(criteria))
    			{
    				AppGatewayMappingUtils.fetchResourceDetailsForAssociation(criteria, userId, resultObj, isAssociation, gatewayId, resourceIdArr);
    			}

    			// The criteria inputs are echoed back whether or not the built criteria was valid.
    			resultObj.put("criExp", criteriaExpression);
    			resultObj.put("criRows", criteriaRows);
    		}
    		resultObj.put("requestType", requestType);
    		resultObj.put("associationMode", associationMode);
    	}catch(Exception e){
    		// Nothing is logged here. The result gets a fixed message and isError, plus whatever
    		// resultObj held before the failure.
    		resultObj.put("exceptionMsg","Error occurred");
    		resultObj.put("isError",true);
    	}

    	// These flags are added after the try, so they appear on both successful and error
    	// results.
    	resultObj.put("isDemo", ClientUtil.isDemo);
    	resultObj.put("isSlave", false);

    	if (ClientUtil.isSlave() || ClientUtil.isMSSQLSlave) { 
    		resultObj.put("isSlave", true);
    	}
    	return resultObj;
    }
    /*
     * For Application Gateway Dynamic Resource Criteria, the required fields and label names.
     */
    public static LinkedHashMap<String, String> getDisplayNameOfCriteriaGroupLabelNames(){
    	// Keys are a table and a column joined by @. LinkedHashMap keeps this insertion order,
    	// which sets the order in which the labels reach the form.
    	LinkedHashMap<String, String> commonResourceLabel = new LinkedHashMap<String, String> ();
    	commonResourceLabel.put("Ptrx_Resource@RESOURCENAME", I18NUserUtil.getI18NMsg("java.resource.group.dynamic.group.label.resource_name"));
        commonResourceLabel.put("Ptrx_Resource@IPADDRESS", I18NUserUtil.getI18NMsg("java.resource.group.dynamic.group.label.dns_name"));
        commonResourceLabel.put("Ptrx_ResourceSystem@OPERATINGSYSTEM", I18NUserUtil.getI18NMsg("java.resource.group.dynamic.group.label.resource.type"));
        commonResourceLabel.put("Ptrx_Resource@RESOURCEDESC", I18NUserUtil.getI18NMsg("java.resource.group.dynamic.group.label.resource.description"));
        commonResourceLabel.put("Ptrx_Resource@DOMAINNAME", I18NUserUtil.getI18NMsg("java.resource.group.dynamic.group.label.domain.name"));
      return commonResourceLabel;
    } 
}
