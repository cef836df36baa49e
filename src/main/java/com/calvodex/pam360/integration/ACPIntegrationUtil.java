/*
 * Connects PAM to an ACP server: it keeps the ACP host, port and both tokens in one
 * Ptrx_IntegrationAppDetails row, calls ACP's PAMDCRequestServlet over HTTPS, and ties HTTP
 * sessions to ticket ids in PAM_ACP_TICKETID_MAPPING. updateACPIntegrationDetails and
 * disableACPIntegration write or delete the settings row only after ACP's reply reports success.
 * getACPTabViewJson creates or reuses the session's ticket, checks the logged-in user with ACP and
 * builds the iframe URL. validateAcpTicketId later maps that ticket back through the session to
 * the user, and logoutACPSession sends the ticket to ACP's logout. Every remote call goes through
 * doPostAPICall, which reduces the reply to status and statusCode fields.
 */
package com.calvodex.pam360.integration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ProxyServerUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.restapi.utils.common.JSONOutputUtils;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.utils.ExternalIntegrationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.applicationcontrolplus.ACPConstants;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Holds only static methods and a logger, so all shared state lives in the two database tables
 * named above.
 */
public class ACPIntegrationUtil {

    private static Logger logger = Logger.getLogger(ACPIntegrationUtil.class.getName());

    /**
     * Saves the ACP settings from acpDetails and tells ACP to enable or modify the integration. It
     * reads the keys acpHostname, acpPort, pamAuthtoken, acpAuthtoken, userId, userName,
     * ipAddress, pamHostName and pamPort. It returns status, message and fields for the
     * integration dialog.
     */
    public static JSONObject updateACPIntegrationDetails(JSONObject acpDetails) throws Exception {
        // When true, ACP receives the integratePAM action; when false, modifyPAMIntegration. It is
        // set when there is no saved row or when the saved host or port differs from the request.
        boolean isIntegrate = false;
        JSONObject acpResponseDetails = new JSONObject();
        try {
            Criteria integCriteria = new Criteria(Column.getColumn("Ptrx_IntegrationAppDetails", "APPNAME"), "ACP", 0);
            DataObject integrationDetails = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", integCriteria);
            if (integrationDetails.containsTable("Ptrx_IntegrationAppDetails")) {
                Row acpRow = integrationDetails.getFirstRow("Ptrx_IntegrationAppDetails");
                String acpHostname = (String) acpRow.get("APPURL");
                // Example: saved host h1 and requested host h2 set isIntegrate, so ACP is asked to
                // integrate again rather than modify.
                if (!acpHostname.equals(acpDetails.getString("acpHostname"))) {
                    isIntegrate= true;
                }
                Integer acpPort = (Integer) acpRow.get("APPPORT");
                if (acpPort != acpDetails.getInt("acpPort")) {
                   isIntegrate = true;
                }

                // A blank token in the request keeps the stored one, so an edit can leave the
                // token fields empty.
                if (StringUtil.isValid(acpDetails.getString("pamAuthtoken"))) {
                    acpRow.set("APPTOKEN", PMPAPIUtil.getEncryptedAuthToke(acpDetails.getString("pamAuthtoken")));
                }
                if (StringUtil.isValid(acpDetails.getString("acpAuthtoken"))) {
                    acpRow.set("EXTERNALAPPTOKEN", PasstrixCryptoUtil.encrypt(acpDetails.getString("acpAuthtoken")));
                } else {
                    // Fills the blank ACP token from the stored encrypted value, so the ACP call
                    // below still sends an Authorization header.
                    acpDetails.put("acpAuthtoken",PasstrixCryptoUtil.decrypt((String) acpRow.get("EXTERNALAPPTOKEN")));
                }
                acpRow.set("APPNAME", "ACP");
                acpRow.set("SALT", PMPAPIUtil.getDBSaltValue());
                acpRow.set("APPURL", acpDetails.getString("acpHostname"));
                acpRow.set("APPPORT", acpDetails.getInt("acpPort"));
                acpRow.set("USERID", acpDetails.getLong("userId"));
                acpRow.set("USERNAME", acpDetails.getString("userName"));
                acpRow.set("ISINTEGRATIONENABLED", true);


                // Only stages the change in the DataObject; the database write happens further
                // down, and only if ACP reports success.
                integrationDetails.updateRow(acpRow);
            } else {
                // A first-time setup has no stored tokens to fall back on, so both tokens are
                // taken from the request as given.
                isIntegrate = true;
                Row acpRow = new Row("Ptrx_IntegrationAppDetails");
                acpRow.set("APPTOKEN", PMPAPIUtil.getEncryptedAuthToke(acpDetails.getString("pamAuthtoken")));
                acpRow.set("EXTERNALAPPTOKEN", PasstrixCryptoUtil.encrypt(acpDetails.getString("acpAuthtoken")));
                acpRow.set("APPNAME", "ACP");
                acpRow.set("SALT", PMPAPIUtil.getDBSaltValue());
                acpRow.set("APPURL", acpDetails.getString("acpHostname"));
                acpRow.set("APPPORT", acpDetails.getInt("acpPort"));
                acpRow.set("USERID", acpDetails.getLong("userId"));
                acpRow.set("USERNAME", acpDetails.getString("userName"));
                acpRow.set("ISINTEGRATIONENABLED", true);
                integrationDetails.addRow(acpRow);
            }

            if (isIntegrate) {
                String reqUrl = constructAcpUrlToEnableIntegration(acpDetails);
                acpResponseDetails = doPostAPICall(reqUrl, acpDetails.getString("acpAuthtoken"));
            } else {
                String reqUrl = constructAcpUrlToEditIntegration(acpDetails);
                acpResponseDetails = doPostAPICall(reqUrl, acpDetails.getString("acpAuthtoken"));
            }

            // Turns ACP's numeric statusCode into a localized message; for example, 10004 gives
            // the already-integrated message. If doPostAPICall failed before reading a reply,
            // there is no statusCode key and its generic message stays.
            if (acpResponseDetails.has("statusCode")) {
                acpResponseDetails.put("message",handleIntegrateCallResponseMessage((Integer) acpResponseDetails.get("statusCode")));
            }
            // Persists the staged or new row only on success, so an ACP rejection leaves the
            // stored settings unchanged.
            if (!acpResponseDetails.isEmpty() && (Boolean)acpResponseDetails.get("status")) {
                PersistenceHandler.update(integrationDetails);
            }
            // Default success reply for the case where the response object came back with no keys.
            if(acpResponseDetails.isEmpty()){
                acpResponseDetails.put("status",true);
                acpResponseDetails.put("message",I18NUserUtil.getI18NMsg("java.acp.Integration_Enabled_Successfully"));
            }
            // Dialog and tile fields for the UI; they are set whatever the outcome.
            acpResponseDetails.put("isCloseDialog", true);
            acpResponseDetails.put("isDisable", false);
            acpResponseDetails.put("className", "ci_integ enabled");
            acpResponseDetails.put("id", "ACP");
            String operationType ;
            String auditMessage;

            // Both branches use the same message keys. Only the audit operation type tells an
            // enable from a modify.
            if(isIntegrate){
                operationType = PAMAuditConstants.acpIntegrationEnabled;
                auditMessage = (Boolean) acpResponseDetails.get("status") ? I18NUserUtil.getMsg("java.PAMAuditConstants.Acp_integration_Enabled") : I18NUserUtil.getI18NMsg("java.acp.Integration_Enable_Failed");
            } else {
                operationType = PAMAuditConstants.acpIntegrationModified;
                auditMessage = (Boolean) acpResponseDetails.get("status") ? I18NUserUtil.getMsg("java.PAMAuditConstants.Acp_integration_Enabled") : I18NUserUtil.getI18NMsg("java.acp.Integration_Enable_Failed");
            }

            // The audit entry is written on both success and failure, with the message chosen from
            // status above.
            PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUserUtil.getMsg("java.AddAccountAction.NA"), acpDetails.getString("userName"), acpDetails.getString("ipAddress"), operationType, auditMessage);

        } catch (Exception e) {
            // Any failure here, such as a missing JSON key, a database or crypto error, forces
            // status false with the generic message. Keys already put on the response stay.
            logger.log(Level.SEVERE,  "Exception occured while updating ACP  details : " + e.getMessage(), e);
            acpResponseDetails.put("status", false);
            acpResponseDetails.put("message", I18NUserUtil.getI18NMsg("java.acp.Exception_in_Integrating"));
        }
        return acpResponseDetails;
    }

    /**
     * Sends a POST without a body; every parameter travels in the URL. The returned status is true
     * only when the reply's JSON status field equals the string Success. statusCode comes from the
     * reply body, not from HTTP. On any exception the result has status false and a message but no
     * statusCode.
     */
    private static JSONObject doPostAPICall(String requestUrl, String acpAuthtoken) {
        int statusCode = 500;
        JSONObject responseObject = new JSONObject();
        try {
            URL url = new URL(requestUrl);
            HttpsURLConnection connection = ProxyServerUtil.getHTTPSURLConnection(url);
            // The token is sent as the raw Authorization value; a blank token sends no header at
            // all, as the logout call relies on.
            if (StringUtil.isValid(acpAuthtoken)) {
                connection.setRequestProperty("Authorization", acpAuthtoken);
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");

            // statusCode is used only to choose the stream to read. The result carries the code
            // from the reply body instead.
            statusCode = connection.getResponseCode();
            BufferedReader reader;

            // HttpURLConnection throws from getInputStream for error codes, so ACP's JSON error
            // body has to be read from the error stream.
            if (statusCode >= 400) {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream(), StandardCharsets.UTF_8));
            } else {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            }
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }

            String jsonContent = stringBuilder.toString();

            // A reply that is not JSON throws here and ends up in the catch block with status
            // false.
            JSONObject responseJson = new JSONObject(jsonContent);
            if (responseJson.has("status") && ("Success").equals(responseJson.get("status"))) {
                responseObject.put("status", true);
            } else {
                responseObject.put("status", false);
            }
            // Example: a reply of {"status":"Success","statusCode":20000} gives status true and
            // statusCode 20000. A reply with no statusCode gives 0 through optInt.
            responseObject.put("statusCode", responseJson.optInt("statusCode"));
            reader.close();
        } catch (Exception exception) {
            logger.log(Level.SEVERE, exception.getMessage());
            logger.log(Level.SEVERE, "ACPIntegrationUtil.doPostAPICall -> Failed to get the details from API");
            responseObject.put("status", false);
            responseObject.put("message", I18NUserUtil.getI18NMsg("java.acp.Exception_in_Integrating"));
        }
        return responseObject;
    }

    /**
     * Reports status true whenever any HTTP response arrives, whatever its code, and puts the HTTP
     * code in statusCode without reading the body. On an exception, status is not set and only
     * message is added.
     */
    private static JSONObject doGetAPICall(String requestUrl, String acpAuthtoken) {
        int statusCode = 500;
        JSONObject responseObject = new JSONObject();
        try {
            URL url = new URL(requestUrl);
            HttpsURLConnection connection = ProxyServerUtil.getHTTPSURLConnection(url);
            if (StringUtil.isValid(acpAuthtoken)) {
                connection.setRequestProperty("Authorization", acpAuthtoken);
            }
            connection.setRequestMethod("GET");
            statusCode = connection.getResponseCode();
            responseObject.put("status", true);
            responseObject.put("statusCode", statusCode);
        } catch (Exception exception) {
            logger.log(Level.SEVERE, exception.getMessage());
            logger.log(Level.SEVERE, "ACPIntegrationUtil.doGetAPICall -> Failed to get the details from API");
            responseObject.put("message", I18NUserUtil.getI18NMsg("java.acp.Exception_in_Integrating"));
        }
        return responseObject;
    }

    /**
     * Maps ACP's reply codes to localized messages: 20000 is success and 10001 to 10006 are the
     * specific failures. Any other value, including the 0 given by a missing statusCode, gets the
     * generic failure text. A null argument throws NullPointerException when the switch unboxes
     * it.
     */
    public static String handleIntegrateCallResponseMessage(Integer statusCode) {
        String responseMessage;
        switch (statusCode) {

            case 20000:
                responseMessage = I18NUserUtil.getI18NMsg("java.acp.Integration_Enabled_Successfully");
                break;

            case 10001:
                responseMessage = I18NUserUtil.getI18NMsg("java.acp.Integration_Failed_Since_DC_Cloud_MSP_Version");
                break;

            case 10002:
                responseMessage = I18NUserUtil.getI18NMsg("java.acp.Integration_Failed_Since_ACP_Not_Enabled_In_DC");
                break;

            case 10003:
                responseMessage = I18NUserUtil.getI18NMsg("java.acp.Integration_Failed_Since_Error_Occurred_Modifying_PAM_Data_In_DC");
                break;

            case 10004:
                responseMessage = I18NUserUtil.getI18NMsg("java.acp.Integration_Failed_Since_PAM_Already_Integrated");
                break;

            case 10005:
                responseMessage = I18NUserUtil.getI18NMsg("java.acp.Integration_Failed_Since_PAM_Not_Integrated");
                break;

            case 10006:
                responseMessage = I18NUserUtil.getI18NMsg("java.acp.Integration_Failed_Since_Payload_Missing");
                break;

            default:
                responseMessage = I18NUserUtil.getI18NMsg("java.acp.Integration_Enable_Failed");
                break;
        }
        return responseMessage;
    }

    /**
     * Builds the integratePAM request from the ACP host and port plus PAM's own host, port and
     * token. Values are appended as they are, without URL encoding.
     */
    public static String constructAcpUrlToEnableIntegration(JSONObject acpDetails) {
        StringBuilder reqUrl = new StringBuilder();
        reqUrl.append("https://").append(acpDetails.getString("acpHostname")).append(":").append(acpDetails.getInt("acpPort"))
                .append("/PAMDCRequestServlet?action=integratePAM&serverName=").append(acpDetails.getString("pamHostName"))
                .append("&serverPort=").append(acpDetails.getInt("pamPort")).append("&pamAuthKey=").append(acpDetails.getString("pamAuthtoken"));
        return reqUrl.toString();
    }

    /**
     * Identical to the enable URL except for the modifyPAMIntegration action; keep the two
     * parameter lists in step.
     */
    public static String constructAcpUrlToEditIntegration(JSONObject acpDetails){
        StringBuilder reqUrl = new StringBuilder();
        reqUrl.append("https://").append(acpDetails.getString("acpHostname")).append(":").append(acpDetails.getInt("acpPort"))
                .append("/PAMDCRequestServlet?action=modifyPAMIntegration&serverName=").append(acpDetails.getString("pamHostName"))
                .append("&serverPort=").append(acpDetails.getInt("pamPort")).append("&pamAuthKey=").append(acpDetails.getString("pamAuthtoken"));
        return reqUrl.toString();
    }

    /**
     * Builds the ACP tab state for the logged-in user. With no saved ACP row, only status false
     * and isUserWithMERole are returned. Otherwise the session's ticket is made or reused, the
     * user is checked with ACP, and the iframe url is added when ACP accepts. An exception is
     * logged and whatever was built so far is returned, possibly without isUserWithMERole.
     */
    public static JSONObject getACPTabViewJson(HttpServletRequest request) {
        JSONObject status = new JSONObject();
        status.put("status", false);
        Long loggedInUserId = PersistenceHandler.getUserId(request);
        try {
            Criteria crit = new Criteria(Column.getColumn("Ptrx_IntegrationAppDetails", "APPNAME"), "ACP", 0);
            DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
            if (dataObj.containsTable("Ptrx_IntegrationAppDetails")) {
                Row row = dataObj.getFirstRow("Ptrx_IntegrationAppDetails");
                String appurl = (String) row.get("APPURL");
                int appPort = (Integer) row.get("APPPORT");
                String acpAuthToken = PasstrixCryptoUtil.decrypt((String) row.get("EXTERNALAPPTOKEN"));
                status.put("status", (Boolean) row.get("ISINTEGRATIONENABLED"));

                // A fresh token is drawn on every call, but it is used only when the session has
                // no ticket row yet.
                String randomId = MSPUtil.getRandomToken();

                //Reuse the ticket id already generated for this session, if any
                Long sessionId = AuditUtils.getSessionId(request);
                DataObject acpTicketDataObj = PersistenceHandler.getObjects("PAM_ACP_TICKETID_MAPPING", new Criteria(Column.getColumn("PAM_ACP_TICKETID_MAPPING", "SESSION_ID"), sessionId, 0));
                if (acpTicketDataObj.containsTable("PAM_ACP_TICKETID_MAPPING")) {
                    Row ticketRow = acpTicketDataObj.getFirstRow("PAM_ACP_TICKETID_MAPPING");
                    randomId = (String) ticketRow.get("TICKETID");
                } else {
                    Row ticketRow = new Row("PAM_ACP_TICKETID_MAPPING");
                    ticketRow.set("SESSION_ID", sessionId);
                    ticketRow.set("TICKETID", randomId);
                    acpTicketDataObj.addRow(ticketRow);
                }
                // Persists the mapping in both cases. A reused row is written back unchanged, so
                // the ticket stays stable for the session.
                PersistenceHandler.persistence.update(acpTicketDataObj);

                // An empty result, meaning no AaaLogin row, skips validation and leaves status as
                // the stored ISINTEGRATIONENABLED value.
                JSONObject userDetails = getACPUserName(loggedInUserId);
                if (!userDetails.isEmpty()) {
                    String validateUser = constructAcpUrlToValidateUser(appurl, appPort, userDetails.getString("userName"), userDetails.getString("domainName"));
                    // Replaces the whole status object with ACP's reply, dropping the enabled flag
                    // read earlier.
                    status = doPostAPICall(validateUser, acpAuthToken);
                    // Needs both a Success status and code 20000 before the user gets an iframe
                    // URL.
                    if (status.optBoolean("status") && status.optInt("statusCode") == 20000) {
                        status.put("url", constructAcpUrlToLoadIframe(appurl, appPort, randomId));
                    }
                    // Forced to true even when ACP rejected the user, so the caller can tell the
                    // two outcomes apart only by whether url is present.
                    status.put("status", true);
                }
            }
            status.put("isUserWithMERole", PMPUserUtil.isUserWithFeatureRole(loggedInUserId, Roles.FeatureRole.get("ACP_Integration").roleName));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return status;
    }

    /**
     * Builds the validatePAMUser request. A user with no domain arrives here with domainName "-"
     * from getACPUserName, and that value is sent as it is.
     */
    public static String constructAcpUrlToValidateUser(String appurl, int appPort, String userName, String domainName) {
        StringBuilder reqUrl = new StringBuilder();
        reqUrl.append("https://").append(appurl).append(":").append(appPort).append("/PAMDCRequestServlet")
                .append("?action=").append("validatePAMUser").append("&userName=").append(userName)
                .append("&userDomain=").append(domainName);
        return reqUrl.toString();
    }

    /**
     * The ticket and flags must stay before the '#', because everything after it is a fragment and
     * not part of the query.
     */
    public static String constructAcpUrlToLoadIframe(String appurl, int appPort, String randomId) {
        StringBuilder reqUrl = new StringBuilder();
        reqUrl.append("https://").append(appurl).append(":").append(appPort).append("/webclient?ticket=")
                .append(randomId).append("&isPam=true&pname=PAM#/uems/appcontrol/dashboard");

        return reqUrl.toString();
    }

    /**
     * Works for any integration name, not only ACP. It returns false when no row is found and when
     * any exception is thrown, including a null ISINTEGRATIONENABLED being unboxed.
     */
    public static boolean isIntegrationEnabled(String appName) {
        boolean status = false;
        try {
            Criteria crit = new Criteria(Column.getColumn("Ptrx_IntegrationAppDetails", "APPNAME"), appName, 0);
            DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
            if (dataObj.containsTable("Ptrx_IntegrationAppDetails")) {
                Row row = dataObj.getFirstRow("Ptrx_IntegrationAppDetails");
                status = (Boolean) row.get("ISINTEGRATIONENABLED");
            }
        } catch (Exception exception) {
            logger.log(Level.INFO, exception.getMessage(), exception);
        }
        return status;
    }

    /**
     * Resolves a ticket sent back by ACP to the PAM user who owns it. It goes from the ticket to
     * the session, then to the user, then to the user details. A missing ticketId becomes an empty
     * string through optString. An unknown ticket gets error code 53001, still with HTTP OK.
     * Database exceptions propagate to the caller.
     */
    public static JSONObject validateAcpTicketId(JSONObject requestParams) throws Exception {
        String ticketId = requestParams.optString("ticketId");
        Criteria crit = new Criteria(Column.getColumn("PAM_ACP_TICKETID_MAPPING", "TICKETID"), ticketId, 0);
        DataObject dataObj = PersistenceHandler.getObjects("PAM_ACP_TICKETID_MAPPING", crit);
        if (dataObj.containsTable("PAM_ACP_TICKETID_MAPPING")) {
            Row row = dataObj.getFirstRow("PAM_ACP_TICKETID_MAPPING");
            Long sessionId = row.getLong("SESSION_ID");
            // getUserId returns null when the session row is gone, and that null is passed on to
            // getACPUserName as is.
            Long userId = getUserId(sessionId);

            return JSONOutputUtils.setSuccessStatus(ACPConstants.VALIDATE_TICKETID_SUCCESS_MESSAGE, 20000, Response.Status.OK, getACPUserName(userId));
        } else {
            return JSONOutputUtils.setErrorStatus(ACPConstants.INVALID_TICKETID, 53001, Response.Status.OK);
        }

    }

    /**
     * Follows the session to the user through the chain AaaAccHttpSession, AaaAccSession,
     * AaaAccount, AaaLogin, joined on SESSION_ID, ACCOUNT_ID and LOGIN_ID. It returns the first
     * USER_ID found, or null when the chain yields no AaaLogin row.
     */
    public static Long getUserId(Long sessionId) throws Exception {
        SelectQuery select = new SelectQueryImpl(Table.getTable("AaaAccHttpSession"));

        select.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
        select.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        select.addSelectColumn(Column.getColumn("AaaLogin", "*"));

        select.addJoin(new Join("AaaAccHttpSession", "AaaAccSession", new String[]{"SESSION_ID"}, new String[]{"SESSION_ID"}, 2));
        select.addJoin(new Join("AaaAccSession", "AaaAccount", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, 2));
        select.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
        select.setCriteria(new Criteria(Column.getColumn("AaaAccHttpSession", "SESSION_ID"), sessionId, 0));
        logger.log(Level.FINEST, "ACPIntegrationUtil.getUserId - Select query - " + RelationalAPI.getInstance().getSelectSQL(select));
        DataObject dobj = PersistenceHandler.persistence.get(select);
        if (dobj.containsTable("AaaLogin")) {
            return (Long) dobj.getFirstValue("AaaLogin", "USER_ID");
        }
        return null;
    }

    /**
     * Returns the user name and domain in the form ACP expects, or an empty object when there is
     * no AaaLogin row for userId. Callers test isEmpty before reading it.
     */
    public static JSONObject getACPUserName(Long userId) throws Exception {
        JSONObject userDetailsJson = new JSONObject();
        Criteria loginTableCriteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0);
        DataObject userDetailsObject = PersistenceHandler.getObjects("AaaLogin", loginTableCriteria);
        if (userDetailsObject.containsTable("AaaLogin")) {
            Row temp = userDetailsObject.getFirstRow("AaaLogin");
            String userName = (String) temp.get("NAME");
            String domainName = (String) temp.get("DOMAINNAME");
            // The organisation display name gets an "@" prefix so it can be compared directly with
            // DOMAINNAME.
            String orgDispName = "@" + OrganizationUtil.getOrgDisplayName(MSPUtil.getOrgIdFromThreadLocal());
            // Worked example: DOMAINNAME "corp@x" and NAME "corp\alice" give domainName "corp" and
            // userName "alice". No domain, or one equal to "@" plus the org display name, becomes
            // "-". A NAME whose prefix differs from the domain is left whole.
            if (domainName == null || orgDispName.equals(domainName)) {
                domainName = "-";
            } else if ((domainName != null) && (!"".equals(domainName)) && (domainName.contains("@"))) {
                domainName = domainName.split("@")[0];
                if (userName.indexOf("\\") != -1) {
                    int lDomainName = userName.indexOf("\\");
                    String domain = userName.substring(0, lDomainName);
                    if (domainName.equals(domain)) {
                        userName = userName.substring(lDomainName + 1);
                    }
                }
            }
            userDetailsJson.put("userName", userName);
            userDetailsJson.put("domainName", domainName);
        }
        return userDetailsJson;
    }

    /**
     * Asks ACP to drop the integration and, only if ACP reports success, deletes the saved ACP row
     * and writes an audit entry. The reply starts as a failure with a failure message. With no
     * stored ACP details, no call is made and that failure stands.
     */
    public static JSONObject disableACPIntegration(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        json.put("status", false);
        json.put("message", I18N.getMsg("java.acp.Integration_Disable_Failed"));
        try {
            Long loggedinUserId  = PersistenceHandler.getUserId(request);
            String loginUserName = PMPUtils.getUserName(loggedinUserId);
            String ipAddress = ClientUtil.getRemoteHost(request);
            JSONObject appDetails = ExternalIntegrationUtil.getIntegrationAppDetailsAsJson("ACP");
            if (appDetails != null) {
                String reqUrl = ACPIntegrationUtil.constructAcpUrlToDisableIntegration(appDetails.getString("APPURL"), appDetails.getInt("APPPORT"));
                // Replaces the default reply, so a rejected call returns ACP's status false
                // without the failure message set above.
                json = ACPIntegrationUtil.doPostAPICall(reqUrl, PasstrixCryptoUtil.decrypt(appDetails.getString("EXTERNALAPPTOKEN")));
            }
            if ((Boolean) json.getBoolean("status")) {
                Criteria crit = new Criteria(Column.getColumn("Ptrx_IntegrationAppDetails", "APPNAME"), "ACP", 0);
                DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
                if (dataObj.containsTable("Ptrx_IntegrationAppDetails")) {
                    Row row = dataObj.getFirstRow("Ptrx_IntegrationAppDetails");
                    // After the delete, isIntegrationEnabled("ACP") and getACPTabViewJson find no
                    // row and report the integration as off.
                    PersistenceHandler.persistence.delete(row);
                    PersistenceHandler.resourceAudit(I18NUserUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUserUtil.getMsg("java.AddAccountAction.NA"), loginUserName, ipAddress, PAMAuditConstants.acpIntegrationDisabled, I18NUtil.getMsg("java.PAMAuditConstants.Acp_integration_Disabled"));
                }
                json.put("status", true);
                json.put("message", I18N.getMsg("java.acp.Integration_Disabled_Successfully"));
            }
            // UI fields are added on both outcomes; an exception skips them and returns the reply
            // as it stood.
            json.put("id", "ACP");
            json.put("className", "ci_integ configure");
            json.put("isDisable", true);
            json.put("isCloseDialog", true);
        } catch (Exception exception) {
            logger.log(Level.INFO, "Failed to disable ACP Integration" + exception.getMessage(), exception);
        }
        return json;
    }

    /**
     * The disable request carries no PAM details. ACP identifies the caller only by the stored ACP
     * token sent as Authorization.
     */
    public static String constructAcpUrlToDisableIntegration(String appUrl, int appPort) {
        StringBuilder reqUrl = new StringBuilder();
        reqUrl.append("https://").append(appUrl).append(":").append(appPort)
                .append("/PAMDCRequestServlet?action=disablePAMIntegration");
        return reqUrl.toString();
    }

    /**
     * Ends the ACP web session tied to a PAM session, if there is one. It returns quietly when the
     * session has no ticket row or when no ACP details are stored. The reply is ignored and the
     * mapping row is left in place. Exceptions are only logged.
     */
    public static void logoutACPSession(Long sessionId) {
        try {
            String ticketId =checkIfValidACPSessionExists(sessionId);
            if(ticketId == null){
                return;
            }
            JSONObject appDetails = ExternalIntegrationUtil.getIntegrationAppDetailsAsJson("ACP");
            if (appDetails != null) {
                String reqUrl = ACPIntegrationUtil.constructAcpLogoutUrl(appDetails.getString("APPURL"), appDetails.getInt("APPPORT"),ticketId);
                // An empty token means doPostAPICall sends no Authorization header; ACP gets only
                // the ticket in the URL.
                ACPIntegrationUtil.doPostAPICall(reqUrl, "");
            }
        }catch (Exception exception){
            logger.log(Level.INFO,"Exception occurred during ACP logout", exception.getMessage());
        }
    }

    /**
     * Builds the dcpamlogout request; the ticket is appended unencoded at the end of the query.
     */
    public static String constructAcpLogoutUrl(String appUrl, int appPort,String ticketId) {
        StringBuilder reqUrl = new StringBuilder();
        reqUrl.append("https://").append(appUrl).append(":").append(appPort)
                .append("/logout.do?action=dcpamlogout&isPam=true&ticket=").append(ticketId);
        return reqUrl.toString();
    }

    /**
     * Returns the ticket of the first mapping row for the session, or null when there is none.
     * Only the row's presence is checked; nothing here asks ACP whether the ticket is still
     * active.
     */
    public static String checkIfValidACPSessionExists(Long sessionId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("PAM_ACP_TICKETID_MAPPING", "SESSION_ID"), sessionId, 0);
        DataObject dataObj = PersistenceHandler.getObjects("PAM_ACP_TICKETID_MAPPING", crit);
        if (dataObj.containsTable("PAM_ACP_TICKETID_MAPPING")) {
            Row row = dataObj.getFirstRow("PAM_ACP_TICKETID_MAPPING");
            return row.getString("TICKETID");
        }
        return null;
    }
}
