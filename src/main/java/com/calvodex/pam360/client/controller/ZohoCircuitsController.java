/*
 * Builds the JSON models that drive the circuit-integration pages and dialogs of the web client,
 * one model per view name. getModelAsJSON picks a branch by the view name and fills the model from
 * request parameters, the OAuth app status, workspace values cached in QntrlDataCache, and rows of
 * the PAM_ZohoCircuits tables. Each branch names the client layout and template to render. The
 * scheduling dialog uses getCircuitScheduleDetails and getJSONObjectArray to build its dropdown
 * lists. Every model except the schedule edit case also gets the CSRF cookie value as its last
 * step.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.dataUtility.PasstrixClientDataController;
import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.integration.pta.QntrlDataCache;
import com.calvodex.pam360.integration.pta.Region;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsApp;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * View controller whose real work is done in getModelAsJSON; updateViewModel only defers to the
 * parent controller.
 */
public class ZohoCircuitsController extends DefaultViewController {
    @Override
    public void updateViewModel(final ViewContext viewCtx) throws Exception {
        super.updateViewModel(viewCtx);
    }

    /**
     * Returns the model for the current view, chosen by the view name in the context's model. Most
     * branches start from an empty JSONObject. The two configure views start from the data
     * returned by PasstrixClientDataController. A view name not handled by the switch gets only
     * the pmpcp entry. Parse errors on numeric request parameters are thrown to the caller.
     */
    public JSONObject getModelAsJSON(final ViewContext viewContext) throws Exception {
        HttpServletRequest request = viewContext.getRequest();
        String viewName = viewContext.getModel().getViewName();
        JSONObject modelJSON = new JSONObject();
        // Read once up front so every branch can end with the same CSRF value under "pmpcp",
        // including the early return in the schedule edit case.
        String pmpcp = SecurityUtil.getCSRFCookie(request);

        // Raw map holding the view name and the request, handed to
        // PasstrixClientDataController.getViewData by the configure branches.
        HashMap requestProperties = new HashMap();
        requestProperties.put("viewName", viewName);
        requestProperties.put("requestObject", request);

        String appName = "ZohoCircuits";
        String userName = "";
        userName = PasstrixliteUtil.getUserName(request);

        // The numeric user id is used for ownership lookups and is also embedded as a
        // "USERID=<id>" string, for example "USERID=42", in several models.
        Long userId = PersistenceHandler.getUserId(userName);
        JSONObject processTabModel;
        switch (viewName) {
            case "ZohoCircuitsConfigureView":
                boolean isAppEnabled = OAuthAppUtils.getOAuthAppDetailsStatus(appName);
                // Replaces the empty model with the generic view data, so every key added below
                // extends that object rather than a fresh one.
                modelJSON = (PasstrixClientDataController.getViewData(requestProperties));
                modelJSON.put("USERID", "USERID=" + userId);
                modelJSON.put("ISAPPENABLED", isAppEnabled);
                modelJSON.put("CIRCUITBUILDERVIEW", false);
                modelJSON.put("ISBRIDGECONFIGURED", ZohoCircuitIntegrationUtils.isBridgeConfigured());

                // isManagePTARole is true only when the current user's credential holds the role
                // mapped to the ManagePTAProcess feature. The user view below always sets it to
                // false.
                if (AuthUtil.getUserCredential().getRoles().contains(Roles.FeatureRole.get("ManagePTAProcess").roleName)) {
                    processTabModel = new JSONObject();
                    processTabModel.put("isManagePTARole", true);
                } else {
                    processTabModel = new JSONObject();
                    processTabModel.put("isManagePTARole", false);
                }

                processTabModel.put("layoutName", "components/pta-process-tab");
                processTabModel.put("USERID", "USERID=" + userId);
                modelJSON.put("processTabModel", processTabModel);

                // Client credentials, cached workspace values and the config, executions and
                // bridge-download sub-models are added only when the app is enabled. Otherwise
                // only blank credentials are set, so the template still finds both keys.
                if (isAppEnabled) {
                    ZohoCircuitsApp app = (ZohoCircuitsApp) ZohoCircuitIntegrationUtils.getAppDetails(appName);
                    modelJSON.put("CLIENTID", app.getClientId());
                    modelJSON.put("CLIENTSECRET", app.getClientSecret());

                    // Workspace id and org name come from the in-memory QntrlDataCache, not from
                    // the database, so they reflect whatever the cache holds when the page is
                    // built.
                    QntrlDataCache qntrDataCache = QntrlDataCache.getInstance();
                    JSONObject configTabModel = new JSONObject();
                    configTabModel.put("layoutName", "components/pta-config-tab");

                    JSONObject executionsTabModel = new JSONObject();
                    executionsTabModel.put("layoutName", "components/pta-executions-tab");
                    modelJSON.put("executionsTabModel", executionsTabModel);

                    JSONObject qntrlData = new JSONObject();
                    qntrlData.put("pamServerURL", PersistenceHandler.getAccessURL());
                    qntrlData.put("workspaceId", qntrDataCache.get("workspaceId"));
                    qntrlData.put("orgName", qntrDataCache.get("orgName"));
                    qntrlData.put("qntrlAPIDomain", ZohoCircuitIntegrationUtils.getQntrlAPIDomain());
                    // The bridge version shown to the client is read from the system property
                    // qntrl.bridge.version.
                    qntrlData.put("bridgeVersion", PasstrixliteUtil.getSystemProperty("qntrl.bridge.version"));
                    modelJSON.put("qntrlData", qntrlData);

                    JSONObject scriptListModel = new JSONObject();
                    scriptListModel.put("layoutName", "components/pta-config-scripts-tab");
                    configTabModel.put("scriptListModel", scriptListModel);

                    JSONObject bridgeListModel = new JSONObject();
                    bridgeListModel.put("layoutName", "components/pta-config-bridge-tab");
                    configTabModel.put("bridgeListModel", bridgeListModel);
                    modelJSON.put("configTabModel", configTabModel);

                    JSONObject bridgeDownloadModel = new JSONObject();
                    bridgeDownloadModel.put("layoutName", "components/pta-bridge-download");
                    modelJSON.put("bridgeDownloadModel", bridgeDownloadModel);
                } else {
                    modelJSON.put("CLIENTID", "");
                    modelJSON.put("CLIENTSECRET", "");
                }

                // Fixed list of three tabs, named tab1 to tab3, placed under the "application"
                // router. The list does not depend on the app state.
                JSONObject tab1 = new JSONObject();
                tab1.put("name", "tab1");
                tab1.put("title", "Tab 1");

                JSONObject tab2 = new JSONObject();
                tab2.put("name", "tab2");
                tab2.put("title", "Tab 2");

                JSONObject tab3 = new JSONObject();
                tab3.put("name", "tab3");
                tab3.put("title", "Tab 3");

                JSONArray tabs = new JSONArray();
                tabs.put(tab1);
                tabs.put(tab2);
                tabs.put(tab3);

                JSONObject tabModel = new JSONObject();
                tabModel.put("routerName", "application");
                tabModel.put("tabs", tabs);

                modelJSON.put("tabModel", tabModel);


                modelJSON.put("REDIRECTURL", OAuthAppUtils.getRedirectURLForOAuth("ZohoCircuits", "PAM360"));
                // The same random UUID goes into both the model and the HTTP session. A later
                // OAuth redirect can then be checked against the value held in the session. Each
                // render of this view overwrites the session value.
                UUID authCodeState = UUID.randomUUID(); //generating for cross check for redirecting

                modelJSON.put("AUTHCODESTATE", authCodeState.toString());
                request.getSession().setAttribute("AUTHCODESTATE", authCodeState.toString());
                modelJSON.put("REGIONS", Region.getRegionsForClient());
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/zoho-circuits-configure");
                break;
            case "ZohoCircuitConfigureDialogView":
                modelJSON = (PasstrixClientDataController.getViewData(requestProperties));
                // Same credential rule as the configure view: real client id and secret when the
                // app is enabled, empty strings otherwise.
                if (OAuthAppUtils.getOAuthAppDetailsStatus(appName)) {
                    ZohoCircuitsApp app = (ZohoCircuitsApp) ZohoCircuitIntegrationUtils.getAppDetails(appName);
                    modelJSON.put("CLIENTID", app.getClientId());
                    modelJSON.put("CLIENTSECRET", app.getClientSecret());

                } else {
                    modelJSON.put("CLIENTID", "");
                    modelJSON.put("CLIENTSECRET", "");
                }

                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/ZohoCircuitsConfigureDialog");
                break;
            case "ZohoCircuitsBridgeConfig":
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/zoho-circuits-bridge-config");
                break;
            case "ZohoCircuitsAuditView":
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/zoho-circuits-audit");
                break;
            case "AddCircuitDialogView":
                QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
                String workspaceId = qntrlDataCache.getString("workspaceId");
                String orgName = qntrlDataCache.getString("orgName");
                String circuitId = request.getParameter("CIRCUITID");
                // Without a CIRCUITID parameter the dialog opens for a new circuit and the name
                // and description keys are left out. If the id matches no row, the keys are also
                // left out.
                if (circuitId != null) {
                    Criteria criteria = new Criteria(new Column("PAM_ZohoCircuits", "CIRCUITID"), circuitId, 0);
                    DataObject circuitDO = PersistenceHandler.getObjects("PAM_ZohoCircuits", criteria);
                    if (circuitDO.containsTable("PAM_ZohoCircuits")) {
                        Row circuitRow = circuitDO.getFirstRow("PAM_ZohoCircuits");
                        String circuitName = (String) circuitRow.get("CIRCUITNAME");
                        String description = (String) circuitRow.get("DESCRIPTION");
                        modelJSON.put("CIRCUITNAME", circuitName);
                        modelJSON.put("CIRCUITDESCRIPTION", description);
                        modelJSON.put("CIRCUITID", circuitId);
                    }
                }

                modelJSON.put("WORKSPACEID", workspaceId);
                modelJSON.put("ORGANIZATIONNAME", orgName);
                modelJSON.put("QNTRLAPIDOMAIN", ZohoCircuitIntegrationUtils.getQntrlAPIDomain());
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/addCircuitDialog");
                break;
            case "DeleteCircuit":
                qntrlDataCache = QntrlDataCache.getInstance();
                workspaceId = qntrlDataCache.getString("workspaceId");
                orgName = qntrlDataCache.getString("orgName");
                circuitId = request.getParameter("CIRCUITID");
                modelJSON.put("CIRCUITID", circuitId);
                modelJSON.put("WORKSPACEID", workspaceId);
                modelJSON.put("ORGANIZATIONNAME", orgName);
                modelJSON.put("QNTRLAPIDOMAIN", ZohoCircuitIntegrationUtils.getQntrlAPIDomain());
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/deleteCircuitConfirm");
                break;
            case "DeleteCircuitsScheduleConfirm":
                modelJSON.put("layoutName", "components/delete-schedule-zoho-circuit");
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("PAMCIRCUITID", request.getParameter("PAMCIRCUITID"));
                break;
            case "AddCircuitsSchedule":
                modelJSON.put("layoutName", "components/Schedule-Report-Circuit-Dialog");
                modelJSON.put("templateName", "components/ScheduleDialogTemp");
                JSONObject menuDetails = new JSONObject();
                // A missing PAMCIRCUITID means a new schedule. A value that is present but not
                // numeric throws NumberFormatException.
                Long pamCircuitId = request.getParameter("PAMCIRCUITID") != null ? Long.parseLong(request.getParameter("PAMCIRCUITID")) : null;
                if (pamCircuitId != null) {
                    // Edit mode takes its dropdown state from the stored schedule and returns at
                    // once, after adding pmpcp itself. None of the hourly defaults below are
                    // applied in this case.
                    menuDetails = getCircuitScheduleDetails(pamCircuitId);
                    String executionInput = ZohoCircuitIntegrationUtils.getExecutionInputJSONString(pamCircuitId);
                    modelJSON.put("executionInput", executionInput);
                    modelJSON.put("displaydata", menuDetails);
                    modelJSON.put("IS_EDIT", true);

                    Criteria criteria = new Criteria(new Column("PAM_ZohoCircuits", "PAMCIRCUITID"), pamCircuitId, 0);
                    DataObject circuitDO = PersistenceHandler.getObjects("PAM_ZohoCircuits", criteria);
                    if (circuitDO.containsTable("PAM_ZohoCircuits")) {
                        Row circuitRow = circuitDO.getFirstRow("PAM_ZohoCircuits");
                        String circuitName = (String) circuitRow.get("CIRCUITNAME");
                        String description = (String) circuitRow.get("DESCRIPTION");
                        modelJSON.put("CIRCUITNAME", circuitName);
                        modelJSON.put("CIRCUITDESCRIPTION", description);
                        modelJSON.put("PAMCIRCUITID", pamCircuitId);
                    }
                    modelJSON.put("pmpcp", pmpcp);
                    return modelJSON;
                } else {
                    modelJSON.put("IS_EDIT", false);
                    // For a new schedule the user picks from the names of the circuits owned by
                    // the current user.
                    menuDetails.put("ProcessNames", ZohoCircuitIntegrationUtils.getAllOwnedCircuitNames(userId));
                }
                // Defaults for a new schedule: hourly mode with an interval of 1, the monthly tab
                // hidden, and day-of-month choices 1 to 28 with day 1 selected.
                menuDetails.put("hourly", true);
                menuDetails.put("schtab1", "");
                menuDetails.put("hourlyInterval", 1);
                menuDetails.put("hourlyStartDate", "");
                menuDetails.put("monthly", false);
                menuDetails.put("schtab2", "hide");
                menuDetails.put("dayOfMonth", getJSONObjectArray(1, 28, 1, false, 1));
                Calendar cal = new GregorianCalendar();
                int currMin = cal.get(Calendar.MINUTE);
                int currHrs = cal.get(Calendar.HOUR_OF_DAY);
                // Rounds the current minute up to the next 5-minute mark, wrapping at 60. For
                // example, minute 12 gives (2+1)*5 = 15, minute 50 gives 55, and minute 57 gives
                // 60 % 60 = 0.
                int selectMin = ((currMin / 5) + 1) * 5 % 60;
                // The hour moves forward only when the minute wrapped, which happens exactly when
                // currMin is 55 or more. For example, 23:57 selects 00 for the hour and 00 for the
                // minute.
                int selectHrs = ((currMin >= 55) ? ((currHrs + 1) % 24) : currHrs);
                // The raw current minute and hour are sent alongside the rounded selection, so the
                // client sees both the actual time and the proposed slot.
                menuDetails.put("min", currMin);
                menuDetails.put("hrs", currHrs);
                menuDetails.put("hours", getJSONObjectArray(0, 23, 1, true, selectHrs));
                menuDetails.put("minutes", getJSONObjectArray(0, 55, 5, true, selectMin));
                modelJSON.put("displaydata", menuDetails);
                break;
            case "ZohoCircuitsUserView":
                // The workspace data and a process tab model are added only when the app is
                // enabled. In the user view the process tab never grants the manage role.
                isAppEnabled = OAuthAppUtils.getOAuthAppDetailsStatus(appName);
                if (isAppEnabled) {
                    JSONObject qntrlData = new JSONObject();
                    qntrlDataCache = QntrlDataCache.getInstance();
                    workspaceId = qntrlDataCache.getString("workspaceId");
                    orgName = qntrlDataCache.getString("orgName");
                    qntrlData.put("pamServerURL", PersistenceHandler.getAccessURL());
                    qntrlData.put("workspaceId", workspaceId);
                    qntrlData.put("orgName", orgName);
                    qntrlData.put("qntrlAPIDomain", ZohoCircuitIntegrationUtils.getQntrlAPIDomain());
                    modelJSON.put("qntrlData", qntrlData);
                    processTabModel = new JSONObject();
                    processTabModel.put("isManagePTARole", false);
                    processTabModel.put("layoutName", "components/pta-process-tab");
                    processTabModel.put("USERID", "USERID=" + userId);
                    modelJSON.put("processTabModel", processTabModel);
                }
                modelJSON.put("ISAPPENABLED", isAppEnabled);
                modelJSON.put("ISBRIDGECONFIGURED", ZohoCircuitIntegrationUtils.isBridgeConfigured());
                modelJSON.put("USERID", "USERID=" + userId);
                modelJSON.put("layoutName", "components/zoho-circuits-user-view");
                modelJSON.put("templateName", "components/subForm");
                break;
            case "QntrlExecutionLogs":
                // Both parameters are required here. A missing PAMCIRCUITID fails in
                // Long.parseLong before any data is read.
                pamCircuitId = Long.parseLong(request.getParameter("PAMCIRCUITID"));
                String executionId = request.getParameter("EXECUTIONID");
                isAppEnabled = OAuthAppUtils.getOAuthAppDetailsStatus(appName);
                if (isAppEnabled) {
                    JSONObject qntrlData = new JSONObject();
                    try {
                        // If the circuit lookup throws DataAccessException, the model is marked
                        // CIRCUITABSENT and no qntrlData is added. The page then renders with only
                        // the layout keys.
                        Row circuitRow = ZohoCircuitIntegrationUtils.getCircuitDetails(pamCircuitId);
                        circuitId = circuitRow.getString("CIRCUITID");
                        qntrlDataCache = QntrlDataCache.getInstance();
                        workspaceId = qntrlDataCache.getString("workspaceId");
                        orgName = qntrlDataCache.getString("orgName");
                        qntrlData.put("pamServerURL", PersistenceHandler.getAccessURL());
                        qntrlData.put("workspaceId", workspaceId);
                        qntrlData.put("orgName", orgName);
                        qntrlData.put("circuitId", circuitId);
                        qntrlData.put("executionId", executionId);
                        qntrlData.put("qntrlAPIDomain", ZohoCircuitIntegrationUtils.getQntrlAPIDomain());
                        modelJSON.put("qntrlData", qntrlData);
                    } catch (DataAccessException exception) {
                        modelJSON.put("CIRCUITABSENT", true);
                    }
                }
                modelJSON.put("layoutName", "components/pta-execution-logs");
                modelJSON.put("templateName", "components/subForm");
                break;
            case "TransferProcessOwnershipView":
                String parentViewName = request.getParameter("parentViewName");
                String menuId = request.getParameter("menuId");
                modelJSON.put("menuId", menuId);
                modelJSON.put("viewName", viewName);
                // Lists the users holding the ManagePTAProcess feature role and removes the
                // current user, so ownership can only be moved to someone else. If no one else is
                // left, otherAdminsPresent is false and no ADMINS list is sent.
                Map<Long, String[]> ptaManagers = PMPUserUtil.getUsersContainingFeatureRole("ManagePTAProcess", true);
                ptaManagers.remove(userId);
                boolean otherPTAManagersPresent = !ptaManagers.isEmpty();
                modelJSON.put("otherAdminsPresent", otherPTAManagersPresent);

                if (otherPTAManagersPresent) {
                    JSONArray ptaManagersArray = new JSONArray();
                    for (Map.Entry<Long, String[]> entry : ptaManagers.entrySet()) {
                        JSONObject ptaManagerObject = new JSONObject();
                        Long adminId = entry.getKey();

                        if (!userId.equals(adminId)) {
                            ptaManagerObject.put("id", adminId);
                            ptaManagerObject.put("value", adminId);
                            ptaManagerObject.put("display", entry.getValue()[0] + " - " + entry.getValue()[0]);
                            ptaManagersArray.put(ptaManagerObject);
                        }
                    }

                    modelJSON.put("ADMINS", ptaManagersArray);
                }
                // parentViewName comes straight from the request and is passed through
                // encodeJavaScript before it is placed in the model.
                modelJSON.put("parentViewName", PasstrixliteUtil.encodeJavaScript(parentViewName));
                modelJSON.put("layoutName", "components/transfer-process-ownership");
                modelJSON.put("templateName", "components/subForm");
                break;
            case "ListCompleteOwnedProcesses":
                String loginUser = PasstrixliteUtil.getUserName(request);
                Long adminId = PersistenceHandler.getUserId(loginUser);
                // Collects the selected circuit ids. More than 1000 ids are rejected before any
                // parsing, and any non-numeric id throws NumberFormatException.
                String[] pamCircuitStrings = request.getParameterValues("PAMCIRCUITID");
                String description = request.getParameter("description");
                Long[] pamCircuits = null;

                if (pamCircuitStrings != null) {
                    int MAX_CIRCUITS = 1000;
                    if (pamCircuitStrings.length > MAX_CIRCUITS) {
                        throw new IllegalArgumentException("Too many circuit IDs provided.");
                    }
                    pamCircuits = new Long[pamCircuitStrings.length];

                    for (int i = 0; i < pamCircuitStrings.length; i++) {
                        pamCircuits[i] = Long.parseLong(pamCircuitStrings[i]);
                    }
                }

                // Keeps only the selected ids that the current user owns. For example, a selection
                // of 5, 7 and 9 with owned ids 5 and 9 leaves 5 and 9, so circuits owned by others
                // are never listed.
                ArrayList<Long> ownedCircuitIds = ZohoCircuitIntegrationUtils.getAllOwnedCircuitIds(adminId);
                ArrayList<Long> selectedPamCircuits = new ArrayList<>(Arrays.asList(pamCircuits));
                selectedPamCircuits.retainAll(ownedCircuitIds);

                // Loads the kept circuits by id and lists their names under "display" entries. The
                // description parameter is echoed back only when at least one row is found.
                Criteria criteria = new Criteria(new Column("PAM_ZohoCircuits", "PAMCIRCUITID"), selectedPamCircuits.toArray(new Long[0]), 8);
                DataObject circuitDO = PersistenceHandler.getObjects("PAM_ZohoCircuits", criteria);

                if (circuitDO.containsTable("PAM_ZohoCircuits")) {
                    JSONArray processNamesArray = new JSONArray();
                    Iterator iterator = circuitDO.getRows("PAM_ZohoCircuits");
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        String processName = (String) row.get("CIRCUITNAME");
                        JSONObject processNameObject = new JSONObject();
                        processNameObject.put("display", processName);
                        processNamesArray.put(processNameObject);
                    }
                    modelJSON.put("PROCESSES", processNamesArray);
                    modelJSON.put("description", description);
                }
                modelJSON.put("layoutName", "components/list-owned-selected-processes");
                modelJSON.put("templateName", "components/subForm");
                break;
            case "ProcessSnapshot":
                pamCircuitId = Long.parseLong(request.getParameter("PAMCIRCUITID"));
                // The last execution id is added only when one exists. Name, owner and circuit id
                // are then looked up from the same PAMCIRCUITID.
                executionId = ZohoCircuitIntegrationUtils.getLastExecutionId(pamCircuitId);
                if (executionId != null) {
                    modelJSON.put("EXECUTIONID", executionId);
                }
                String circuitName = ZohoCircuitIntegrationUtils.getCircuitName(pamCircuitId);
                Long ownerid = ZohoCircuitIntegrationUtils.getCircuitOwnerId(pamCircuitId);
                String ownerName = PMPUtils.getUserName(ownerid);
                circuitId = ZohoCircuitIntegrationUtils.getCircuitIdFromPamCircuitId(pamCircuitId);

                modelJSON.put("CIRCUITNAME", circuitName);
                modelJSON.put("OWNER", ownerName);
                // PAMCIRCUITID is stored as a "key=value" string, for example "PAMCIRCUITID=17",
                // in the same form as the USERID entries.
                modelJSON.put("PAMCIRCUITID", "PAMCIRCUITID=" + pamCircuitId);
                modelJSON.put("CIRCUITID", circuitId);
                modelJSON.put("layoutName", "components/pta-process-snapshot");
                modelJSON.put("templateName", "components/subForm");
                break;
            case "LastExecutionView":
                // Unlike the execution-logs view, this branch takes the circuit and execution ids
                // straight from the request, without a database lookup and without checking that
                // the app is enabled.
                executionId = request.getParameter("EXECUTIONID");
                circuitId = request.getParameter("CIRCUITID");
                qntrlDataCache = QntrlDataCache.getInstance();
                workspaceId = qntrlDataCache.getString("workspaceId");
                orgName = qntrlDataCache.getString("orgName");
                JSONObject qntrlData = new JSONObject();
                qntrlData.put("circuitId", circuitId);
                qntrlData.put("executionId", executionId);
                qntrlData.put("workspaceId", workspaceId);
                qntrlData.put("orgName", orgName);

                modelJSON.put("qntrlData", qntrlData);
                modelJSON.put("layoutName", "components/pta-last-execution");
                modelJSON.put("templateName", "components/subForm");
                break;
            case "UpdatePAMURLInBridge":
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/pta-bridge-url-update");
                break;
            case "RegenerateQntrlBridgeAPIKey":
                String bridgeId = request.getParameter("bridgeId");
                modelJSON.put("BRIDGEID", bridgeId);
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/pta-config-bridge-regen");
                break;
            case "UpgradeQntrlBridge":
                bridgeId = request.getParameter("bridgeId");
                modelJSON.put("BRIDGEID", bridgeId);
                // bridgeId must be numeric here, because it is parsed before the bridge details
                // are read.
                Long bridgeIdLong = Long.parseLong(bridgeId);
                JSONObject bridgeDetails = ZohoCircuitIntegrationUtils.getBridgeDetails(bridgeIdLong);
                String bridgeCurrentVersion = bridgeDetails.getString("VERSION");
                // The latest version is a static value held by ZohoCircuitsBridgeListController.
                // When it is null, "Unknown" is used instead, which differs from any real current
                // version and so reports an upgrade as required.
                String bridgeLatestVersion = (ZohoCircuitsBridgeListController.latestBridgeVersion == null) ? "Unknown" : ZohoCircuitsBridgeListController.latestBridgeVersion;

                // An upgrade is reported as not needed only when the latest version string equals
                // the bridge's stored VERSION exactly. Otherwise both versions are passed into the
                // localized message.
                if (bridgeLatestVersion.equals(bridgeCurrentVersion)) {
                    modelJSON.put("UPGRADEMESSAGE", I18NUserUtil.getMsg("java.pta.bridge.upgradeMessage.notneeded.description", new Object[0]));
                    modelJSON.put("UPGRADEREQUIRED", false);
                } else {
                    modelJSON.put("UPGRADEMESSAGE", I18NUserUtil.getMsg("java.pta.bridge.upgradeMessage.description", new Object[]{bridgeCurrentVersion, bridgeLatestVersion}));
                    modelJSON.put("UPGRADEREQUIRED", true);
                }
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/pta-config-bridge-upgrade");
                break;
            case "QntrlBridgeHostnameRestriction":
                bridgeId = request.getParameter("bridgeId");
                String hostNameCSV = ZohoCircuitIntegrationUtils.getBridgeHostNameCSV(bridgeId);
                // A bridge with no stored host names gets an empty CSV, so the dialog always
                // receives a string.
                if (hostNameCSV == null) {
                    hostNameCSV = "";
                }
                modelJSON.put("BRIDGEID", bridgeId);
                modelJSON.put("HOSTNAMECSV", hostNameCSV);
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/pta-config-bridge-hostname-restrict");
                break;
            case "DisablePTAConfirm":
                modelJSON.put("templateName", "components/subForm");
                modelJSON.put("layoutName", "components/pta-disable-integ-confirm");
                break;
        }

        modelJSON.put("pmpcp", pmpcp);
        return modelJSON;
    }

    /**
     * Builds dropdown options from start to end, inclusive, in steps of dif, which must be
     * positive for the loop to end. The "value" field is always zero-padded to two digits.
     * "dispVal" matches it only when appendZero is true, else it is the plain number. Only the
     * entry whose number equals selVal is marked selected, so a selVal off the step grid selects
     * nothing. For example, (0, 55, 5, true, 15) yields "00" to "55" with "15" selected.
     */
    public static JSONArray getJSONObjectArray(int start, int end, int dif, boolean appendZero, int selVal) {
        JSONArray arr = new JSONArray();
        for (int index = start; index <= end; index += dif) {
            JSONObject obj = new JSONObject();
            String value = (index < 10) ? "0" + index : "" + index;
            String dispVal = (appendZero ? value : "" + index);
            boolean selected = index == selVal;
            obj.put("value", value);
            obj.put("dispVal", dispVal);
            obj.put("selected", selected);
            arr.put(obj);
        }
        return arr;
    }


    /**
     * Rebuilds the scheduling dialog state for an existing circuit from its row in
     * PAM_ZohoCircuitsScheduleTask and the scheduler API. It fills the same keys that the
     * new-schedule defaults use. It returns an empty object when no schedule row exists, and only
     * the first row is read.
     */
    public static JSONObject getCircuitScheduleDetails(Long pamCircuitId) throws Exception {
        JSONObject menuDetails = new JSONObject();

        SelectQuery autoQuery = new SelectQueryImpl(Table.getTable("PAM_ZohoCircuitsScheduleTask"));
        autoQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "PAMCIRCUITID"));
        autoQuery.setCriteria(new Criteria(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "PAMCIRCUITID"), pamCircuitId, 0));
        autoQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "SCHEDULETYPE"));
        autoQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "SCHEDULECIRCUIT_TYPE"));
        autoQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "SKIP_FREQUENCY"));

        autoQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "TASKINSTANCE_ID"));
        DataObject dataObj1 = PersistenceHandler.persistence.get(autoQuery);
        if (dataObj1.containsTable("PAM_ZohoCircuitsScheduleTask")) {

            Iterator iterator = dataObj1.getRows("PAM_ZohoCircuitsScheduleTask");
            if (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // Any SCHEDULETYPE other than "Hourly" is treated as monthly. The schtab1 and
                // schtab2 values hide whichever tab does not match.
                boolean schType = row.get("SCHEDULETYPE").equals("Hourly");

                menuDetails.put("ProcessNames", row.getString("SCHEDULECIRCUIT_TYPE"));
                menuDetails.put("instanceId", pamCircuitId);
                menuDetails.put("hourly", schType);
                menuDetails.put("schtab1", schType ? "" : "hide");
                // A null SKIP_FREQUENCY falls back to an hourly interval of 1, the same as the
                // default for a new schedule.
                menuDetails.put("hourlyInterval", row.get("SKIP_FREQUENCY") != null ? row.get("SKIP_FREQUENCY") : 1);
                menuDetails.put("hourlyStartDate", "");
                menuDetails.put("monthly", !schType);
                menuDetails.put("schtab2", schType ? "hide" : "");

                // The next run time is fetched from the scheduler by the task instance id. It
                // gives both the month/day/year string and the calendar that supplies the hour and
                // minute selections.
                Long instanceID = row.getLong("TASKINSTANCE_ID");
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                Timestamp temp = PasstrixAPIFactory.getSchedulerAPI().getScheduleTimeByInstanceId(instanceID);
                Date dat = new Date(temp.getTime());
                cal.setTime(new Date(temp.getTime()));
                menuDetails.put("SimpleDateFormat", sdf.format(dat));

                // The day of month is read from the calendar linked to the instance's schedule id.
                // When the status is not "Success", no dayOfMonth list is added.
                JSONObject calDet = PasstrixAPIFactory.getSchedulerAPI().getCalendarbySchId(PasstrixAPIFactory.getSchedulerAPI().getScheduleIdByInstanceId(instanceID));
                if ("Success".equals(calDet.get("status"))) {
                    menuDetails.put("dayOfMonth", getJSONObjectArray(1, 28, 1, false, (int) calDet.get("DAYOFMONTH")));
                }
                menuDetails.put("min", cal.get(Calendar.MINUTE));
                menuDetails.put("hrs", cal.get(Calendar.HOUR_OF_DAY));
                // The hour list selects the stored hour. The minute list selects an entry only
                // when the stored minute is a multiple of 5, because the options run 00 to 55 in
                // steps of 5.
                menuDetails.put("hours", getJSONObjectArray(0, 23, 1, true, cal.get(Calendar.HOUR_OF_DAY)));
                menuDetails.put("minutes", getJSONObjectArray(0, 55, 5, true, cal.get(Calendar.MINUTE)));
            }


        }
        return menuDetails;
    }
}
