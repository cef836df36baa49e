/*
 * Connects this server to a remote ADMP server so that a domain account can be added to Active
 * Directory groups when access is elevated and removed from them again on revocation. Connection
 * details, per-access-control settings, auth tokens and active elevation sessions are all kept in
 * persistence tables, and the ADMP URL is always rebuilt from the single stored integration row,
 * so registration must come before any other call. addADMPActions gets or reuses a token, adds the
 * groups, then records domain details, an active session and the groups it added.
 * removeADMPActions reads that session back, refreshes the token if needed, removes exactly those
 * groups and deletes the session. All HTTP traffic passes through getResultFromADMP, which hands
 * back text instead of throwing; the file also syncs ADMP domains and forwards domain password
 * resets.
 */
package com.calvodex.pam360.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.integrations.ads.ADSIntegrationUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.amazonaws.util.IOUtils;
import com.calvodex.ads.fw.api.RestAPIKey;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.elevation.DomainJITCore;
import com.calvodex.pam360.elevation.DomainJITUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class to utilize the ADMP server API for group elevation/delegation
 *
 */


public class ADMPIntegrationUtil {

    /**
     * Shared class logger; most failures below are logged here and swallowed, and the method
     * returns a fallback value instead of rethrowing.
     */
    private static Logger log = Logger.getLogger(ADMPIntegrationUtil.class.getName());

    /**
     * Returns a two-element array: [0] is "success" or "failure" and [1] is a localized message
     * for the caller to show. The server is probed first, and only probe result 1 leads to
     * registration and saving.
     */
    public static String[] updateADMPIntegrationDetailsInPMP(final String hostname, final String port, final String appName, final String loginUser, String ipAddress) throws Exception {
        int failType = ADSIntegrationUtil.checkServerIsAlive(getADMPServerUrl(hostname, port));
        // Defaulting [0] to "failure" means the probe-failure branches below only have to fill in
        // the message.
        String[] reason = new String[2];
        reason[0] = "failure";
        if (failType == 1) {
            boolean isUpdated = false;
            try {
                // The remote registration runs before anything local is touched. If it throws,
                // control jumps to the catch block, so the stored row stays exactly as it was.
                updateADMPDetails(getADMPServerUrl(hostname, port));
                // Finds the integration row by its fixed application name. This same criteria is
                // used in several methods below, and each of them reads only the first matching
                // row.
                Criteria crit = new Criteria(new Column("Ptrx_IntegrationAppDetails", "APPNAME"), "CalvoDex ADManager Plus", 0);
                DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
                // The user id is resolved up front because the update branch and the insert branch
                // both store it.
                Long userId = PersistenceHandler.getUserId(loginUser);
                if (dataObj.containsTable("Ptrx_IntegrationAppDetails")) {
                    Row admpRow = dataObj.getFirstRow("Ptrx_IntegrationAppDetails");
                    Long oldUserId = (Long) admpRow.get("USERID");

                    String appurl = (String) admpRow.get("APPURL");
                    // The port is read through toString because the stored value is compared as
                    // text with the incoming port string.
                    String appport = admpRow.get("APPPORT").toString();

                    // isUpdated turns true only when the host or port really changes. For example,
                    // a stored host "h1" with port 8443, saved again as "h1" and 9443, sets only
                    // APPPORT and marks the row changed.
                    if (!appurl.equals(hostname)) {
                        admpRow.set("APPURL", hostname);
                        isUpdated = true;
                    }
                    if (!appport.equals(port)) {
                        admpRow.set("APPPORT", port);
                        isUpdated = true;
                    }
                    // The owning user is replaced only when an old owner exists, differs from the
                    // caller and host or port changed. Re-saving identical values as another user
                    // keeps the original owner.
                    if (oldUserId != null && !oldUserId.equals(userId) && isUpdated) {
                        admpRow.set("USERID", userId);
                    }
                    // The "updated" message is set even when nothing changed, so an unchanged save
                    // still reports success with that text.
                    reason[1] = I18N.getMsg("java.resourceaudit.setting.admpupdated");
                    // This only marks the row in the in-memory DataObject; the database write
                    // happens below, and only when isUpdated is true.
                    dataObj.updateRow(admpRow);
                } else {
                    // A new integration row always counts as a change, so the insert is both
                    // persisted and audited.
                    isUpdated = true;
                    Row admpRow = new Row("Ptrx_IntegrationAppDetails");
                    // A freshly generated API key is stored in encrypted form together with a salt
                    // value.
                    admpRow.set("APPTOKEN", PMPAPIUtil.getEncryptedAuthToke(PMPAPIUtil.generateAPIKey()));
                    admpRow.set("SALT", PMPAPIUtil.getDBSaltValue());
                    admpRow.set("APPNAME", "CalvoDex ADManager Plus");
                    admpRow.set("USERID", userId);
                    admpRow.set("APPPORT", port);
                    admpRow.set("APPURL", hostname);
                    dataObj.addRow(admpRow);
                    reason[1] = I18N.getMsg("java.resourceaudit.setting.admpadded");
                }
                // Persisting and auditing are skipped when host and port matched the stored
                // values, so no audit entry appears for a no-op save.
                if (isUpdated) {
                    PersistenceHandler.update(dataObj);
                    PersistenceHandler.resourceAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, ipAddress, AuditConstants.mESettingsUpdated, reason[1]);
                }
                // Success is reported even when nothing was written, provided that no step threw.
                reason[0] = "success";

            } catch (Exception e) {
                // This path covers a failed remote registration, a database error or a failed
                // audit write on the success path.
                reason[0] = "failure";
                log.log(Level.WARNING, e.getMessage(), e);
                try {
                    // The failure audit is itself guarded so that an audit error cannot hide the
                    // original exception; either way the message below is set.
                    PersistenceHandler.resourceAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUtil.getMsg("java.AddAccountAction.NA"), loginUser, ipAddress, AuditConstants.mESettingsUpdateFailed, I18N.getMsg("java.AuditConstants.Reason_External_Integration_Update_Failed"));
                } catch (Exception ex) {
                    log.log(Level.WARNING, e.getMessage(), e);
                }
                reason[1] = I18NUserUtil.getMsg("java.webApi.External_integrations.App_update_failed", new String[]{"CalvoDex ADManager Plus"});
            }
        } else if (failType == 2) {
            // Probe results 2 and 3 each choose their own message key; every other non-1 result
            // falls through to the generic update-failed message.
            reason[1] = I18NUtil.getMsg("java.integrations.ADMP.hostNotFound", new String[]{"CalvoDex ADManager Plus"});

        } else if (failType == 3) {
            reason[1] = I18NUtil.getMsg("java.integrations.ADMP.ssl.cert.notfound", new String[]{"CalvoDex ADManager Plus"});
        } else {
            reason[1] = I18NUserUtil.getMsg("java.webApi.External_integrations.App_update_failed", new String[]{"CalvoDex ADManager Plus"});
        }
        return reason;
    }

    /**
     * Tells ADMP how to reach this server by calling its ProductConfig servlet. The host and port
     * are taken from this server's own access URL, and the protocol is always sent as https.
     */
    private static void updateADMPDetails(String admpUrl) throws Exception {
        String pmpUrl = PersistenceHandler.getAccessURLWithOutOrg();
        URIBuilder uriBuilder = new URIBuilder(pmpUrl);
        // URL.getPort returns -1 when the access URL has no explicit port, and that value would
        // then be sent as "-1".
        URL url = uriBuilder.build().toURL();

        // Every query value passes through encodeParamUTF8, so spaces in the product names go out
        // as "+".
        String addUrl = admpUrl + "/servlet/ProductConfig?appName=" + encodeParamUTF8("CalvoDex ADManager Plus")
                + "&host=" + encodeParamUTF8(url.getHost())
                + "&port=" + encodeParamUTF8(url.getPort())
                + "&protocol=https&product=" + encodeParamUTF8("CalvoDex PAM360");
        log.log(Level.FINEST, "[ADMP][ADD DETAILS OF PAM][URL]: " + addUrl, "");
        String data = getResultFromADMP(addUrl, "GET");
        // getResultFromADMP returns an exception's message text instead of throwing, so this
        // case-sensitive "Success" substring test is the only thing that tells success from
        // failure. A null or empty reply counts as failure.
        if (data != null && !"".equals(data) && data.indexOf("Success") != -1) {
            log.log(Level.SEVERE, "[ADMP][INTEGRATION]: PAM details added in ADManagerplus server, the response str : " + data);
        } else {
            log.log(Level.SEVERE, "[ADMP][INTEGRATION][FAILURE]: PAM details failed to add ADManagerplus server, the response str : " + data);
            // Throwing here makes the caller's catch block record the failure and skip the local
            // save.
            throw new RejectedExecutionException("Cannot ADD PAM360 server Details in ADMAnager Plus server");
        }
    }

    /**
     * Returns HOST and PORT from the stored integration row, or null when there is no row or the
     * read fails; isADMPConfigured treats null as "not configured".
     */
    public static JSONObject getADMPIntegrationDetailsasJson(String appName) {
        JSONObject appDetails = null;
        try {
            Criteria crit = new Criteria(new Column("Ptrx_IntegrationAppDetails", "APPNAME"), "CalvoDex ADManager Plus", 0);
            DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
            if (!dataObj.isEmpty()) {
                final Row appRow = dataObj.getFirstRow("Ptrx_IntegrationAppDetails");
                appDetails = new JSONObject();
                appDetails.put("HOST", (String) appRow.get("APPURL"));
                appDetails.put("PORT", appRow.get("APPPORT").toString());
            }
        } catch (Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
            return null;
        }
        return appDetails;
    }

    public static String getADMPServerUrl(String hostname, String port) {
        return "https://" + hostname + ":" + port;
    }

    /**
     * Reads host and port from the stored integration row and returns an empty string when no row
     * exists or the read fails.
     */
    private static String getADMPServerUrl() {
        String url = "";
        try {
            Criteria crit = new Criteria(new Column("Ptrx_IntegrationAppDetails", "APPNAME"), "CalvoDex ADManager Plus", 0);
            DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
            if (!dataObj.isEmpty()) {
                final Row admpRow = dataObj.getFirstRow("Ptrx_IntegrationAppDetails");
                url = getADMPServerUrl((String) admpRow.get("APPURL"), admpRow.get("APPPORT").toString());
            }
        } catch (Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
        return url;
    }

    /**
     * Resolves the resource's domain name and then uses the domain-based overload.
     */
    private static String getADMPBasicParams(final Long resourceId) throws Exception {
        return getADMPBasicParams(PersistenceHandler.getResourceDomain(resourceId));
    }

    /**
     * Builds the three query parameters that most ADMP API calls need: product name, handshake key
     * and domain name. A null domain or key is encoded as an empty value.
     */
    private static String getADMPBasicParams(final String domainName) throws Exception {
        return "PRODUCT_NAME=" + encodeParamUTF8("CalvoDex PAM360")
                + "&HANDSHAKE_KEY=" + encodeParamUTF8(getHandShakeKey())
                + "&domainName=" + encodeParamUTF8(domainName);

    }

    /**
     * The key is fetched only when an integration row exists. It returns null when there is no
     * row, which encodeParamUTF8 turns into an empty value, and "" when the lookup fails.
     */
    private static String getHandShakeKey() {
        String key = null;
        try {
            final Criteria crit = new Criteria(new Column("Ptrx_IntegrationAppDetails", "APPNAME"), "CalvoDex ADManager Plus", 0);
            final DataObject dataObj = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);
            if (!dataObj.isEmpty()) {
                // The instance is obtained, and its return value discarded, before the static key
                // is read.
                RestAPIKey.getInstance();
                key = RestAPIKey.getKey();
            }
            return key;
        } catch (Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
            return "";
        }
    }

    private static String getADMPUrlWithParams(final String action, final String params) throws Exception {
        String url = getADMPServerUrl();
        if (!"".equals(params)) {
            url = url + "/" + (action) + "?" + params;
        } else {
            url = "";
        }
        return url;
    }

    private static String getADMPUrlWithBasicParams(final Long resId, final String action) throws Exception {

        // Adds the basic parameters for the resource's domain to the given action path.
        return getADMPUrlWithParams(action, getADMPBasicParams(resId));
    }

    private static String getADMPUrlWithBasicParams(final String domainName, final String action) throws Exception {

        // Same as the overload above, but the domain name is passed in directly.
        return getADMPUrlWithParams(action, getADMPBasicParams(domainName));
    }

    public static String getResultFromADMP(final String serverurl, final String reqMethod) {
        // Sends the request without a body; the query string in the URL carries all parameters.
        return getResultFromADMP(serverurl, reqMethod, null);
    }

    /** A body that is not null goes as the request's form. */
    public static String getResultFromADMP(final String serverurl, final String reqMethod, final String body) {
        // The result ends up as the response body for status 200 or 201, an empty string for any
        // other status, or the caught exception's message, which Java allows to be null.
        String response = null;
        URL url = null;
        HttpsURLConnection urlConnection = null;
        try {
            // URIBuilder parses the string first, so a malformed URL fails here and is caught by
            // the generic handler below.
            final URIBuilder uriBuilder = new URIBuilder(serverurl);
            url = uriBuilder.build().toURL();
            // The cast means a non-https URL would throw a ClassCastException, which is also
            // caught; every URL built in this file starts with https.
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setRequestMethod(reqMethod);
            // The connect and read timeouts are each 60 seconds, so a host that does not answer
            // blocks the caller for at most about that long per phase.
            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setDoInput(true);
            urlConnection.setDefaultUseCaches(true);
            // setDoOutput must come before getOutputStream, otherwise HttpURLConnection throws
            // ProtocolException. The form body is written in UTF-8 before connect is called.
            if (body != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = urlConnection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            urlConnection.connect();
            final int responseCode = urlConnection.getResponseCode();
            log.log(Level.FINEST, "[ADMP][INTEG][RESPONSE CODE] :" + responseCode);
            String responseString = "";
            // Only 200 and 201 bodies are read. Error bodies from other statuses are dropped, so
            // callers see "".
            if (responseCode == 200 || responseCode == 201) {
                final InputStream is = urlConnection.getInputStream();
                final StringBuilder sb = new StringBuilder();
                // Lines are joined without separators and decoded with the platform default
                // charset, so a reply of "a\nb" becomes "ab". JSON still parses after this, but
                // line breaks are lost.
                final BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String eachLine = null;
                while ((eachLine = br.readLine()) != null) {
                    sb.append(eachLine);
                }
                responseString = sb.toString();
                br.close();
                is.close();
            }
            response = responseString;
            log.log(Level.FINEST, "[ADMP][INTEG][RESPONSE STRING] :" + response);
        } catch (final MalformedURLException e) {
            log.log(Level.WARNING, e.getMessage(), e);
            // A malformed URL is handled the same way as any other failure: it is logged and its
            // message becomes the return value.
            response = e.getMessage();
        } catch (final Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
            response = e.getMessage();
        }
        log.log(Level.FINEST, "[ADMP][INTEG][RESPONSE STRING] Before Return function :" + response);
        return response;
    }

    /**
     * Looks up the stored domain details row that an active session points to. If ADMP says the
     * stored token is no longer valid, it gets a new token from the access control's approval
     * admins and saves both the token and its owner. The stored token is returned whether or not
     * regeneration worked, and null when there is no row.
     */
    private static String getADMPAuthKeyatRemove(final Long admpIntegId) {
        String authToken = null;
        Long accessControlId = null;
        try {
            final DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_DomainDetails", "ADMPINTEGID", admpIntegId, true);
            if (!dob.isEmpty()) {
                final Row dataRow = dob.getFirstRow("PAM_ADMP_DomainDetails");
                authToken = dataRow.get("AUTHTOKEN").toString();
                if (checkAuthTokenisValid(authToken) != 0) {
                    accessControlId = (Long) dataRow.get("ACCESSCONTROL_ID");
                    // dataArr[0] is the new token and dataArr[1] is the admin login name it was
                    // issued for; the owner's user id is resolved from that name.
                    final String[] dataArr = generateNewADMPAuthToken(accessControlId, getAllAprovalAdminNames(accessControlId));
                    if (dataArr[0] != null && !"".equals(dataArr[0])) {
                        dataRow.set("AUTHTOKEN", dataArr[0]);
                        dataRow.set("USERID", PersistenceHandler.getUserId(dataArr[1]));
                        dob.updateRow(dataRow);
                        PersistenceHandler.update(dob);
                        authToken = dataArr[0];
                    }
                }
            }
        } catch (final Exception e) {
            log.log(Level.WARNING, "[ADMP][AUTH][NEW KEY][FAILED][REMOVAL]: New generation of auth key from admp is failed");
            log.log(Level.WARNING, e.getMessage(), e);
        }
        return authToken;
    }

    /*
    0 -> still admited
    1 -> not admited
     */
    private static int checkAuthTokenisValid(final String authToken) {
        // The status starts at 0, so a failed call or an unknown reply counts as still valid. Only
        // the two ERROR_CODE values checked below turn it into 1.
        int status = 0;
        String data = "No response";
        try {
            // The parameters start with "&" so the string is never empty and getADMPUrlWithParams
            // does not blank the URL. The query then reads "?&AuthToken=…".
            final String url = getADMPUrlWithParams("RestAPI/ValidateAuthToken", "&" + "AuthToken" + "=" + encodeParamUTF8(authToken));
            data = getResultFromADMP(url, "POST");
            // The substring check comes before JSON parsing. A reply that mentions ERROR_CODE but
            // is not a JSON object throws, which is caught, and the status stays 0.
            if (data.indexOf("ERROR_CODE") != -1) {
                final Long val = new Long(new JSONObject(data).getLong("ERROR_CODE"));
                if (val != null && val.equals(1115L)) {
                    status = 1;
                } else if (val != null && val.equals(1114L)) {
                    status = 1;
                }
            } else if (data.indexOf("status") != -1) {
                final Long val = new Long(new JSONObject(data).getLong("status"));
                if (val.equals(1L)) {
                    status = 0;
                }
            }
        } catch (final Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
        // Only replies judged invalid are logged, together with the raw ADMP text, to help trace
        // why a token was replaced.
        if (status == 1) {
            log.log(Level.WARNING, "[ADMP][AUTHTOKEN][VALIDATE][ERROR]: The ADMP Server says : " + data);
        }
        return status;
    }

    /**
     * Returns [token, adminName]. A stored token is reused only while its owner is still an
     * approval admin and ADMP still accepts it; otherwise a new one is generated. With no approval
     * admins, both elements stay null.
     */
    private static String[] getADMPAuthKeyatAdd(final Long resourceId, final Long userId, final ArrayList<String> aprovalAdmins, final Long accessControlId) {
        String[] datArr = new String[2];
        try {

            final DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_DomainDetails", "ACCESSCONTROL_ID", accessControlId, true);
            if (!aprovalAdmins.isEmpty()) {
                if (!dob.isEmpty()) {
                    final Row dr = dob.getFirstRow("PAM_ADMP_DomainDetails");
                    final String userName = PMPUtils.getUserName((Long) dr.get("USERID"));
                    // A null user name, or an owner who is no longer in the approvers list, sends
                    // control to the branch that deletes the row.
                    if (userName != null && aprovalAdmins.contains(userName)) {
                        datArr[0] = dr.get("AUTHTOKEN").toString();
                        datArr[1] = userName;
                        if (checkAuthTokenisValid(datArr[0]) != 0) {
                            datArr = generateNewADMPAuthToken(resourceId, aprovalAdmins);
                        }
                    } else {
                        // The outdated row is deleted and persisted before a new token is
                        // requested, so it is gone even if generation fails. addADMPDomainDetails
                        // inserts a fresh row after a successful elevation.
                        dob.deleteRow(dr);
                        PersistenceHandler.update(dob);
                        datArr = generateNewADMPAuthToken(resourceId, aprovalAdmins);
                    }
                } else {
                    datArr = generateNewADMPAuthToken(resourceId, aprovalAdmins);
                }
            }
            else{
                log.log(Level.WARNING,"[ADMP][AUTHTOKEN][ADD][ERROR] : No approval admins can be found for the resource");
            }
        } catch (final Exception e) {
            log.log(Level.WARNING, "[ADMP][AUTH][NEW KEY][FAILED]: New generation of auth key from admp is failed");
            log.log(Level.WARNING, e.getMessage(), e);
        }
        return datArr;
    }

    private static String[] generateNewADMPAuthToken(final Long resId, final ArrayList<String> adminNames) {
        final String[] datArr = new String[2];
        try {
            String userDomainName = "";
            for (final String count : adminNames) {
                String loginName = count; // full name
                String value = count;
                if (count.contains("\\")) {
                    // Splitting with limit 2 keeps later backslashes in the short name:
                    // "CORP\\alice" gives "alice", and "CORP\\a\\b" gives "a\\b".
                    final String[] temp = count.split("\\\\", 2); // short name
                    value = temp[1];
                }
                userDomainName = ResourceUtils.getUserDomainName(loginName);
                String key = null;
                if (userDomainName != null && !"@MSP".equalsIgnoreCase(userDomainName)) {
                    // The ADMP domain is the text before the last "@MSP": "CORP@MSP" gives "CORP",
                    // and "X@MSP@MSP" gives "X@MSP".
                    final int lastIndex = userDomainName.lastIndexOf("@MSP");
                    if (lastIndex != -1) {
                        // The full login name was used for the domain lookup above, while only the
                        // short name is sent to ADMP as loginName.
                        key = generateNewADMPAuthToken(getADMPUrlWithBasicParams(userDomainName.substring(0, lastIndex), "RestAPI/GetAuthToken") + "&" + "loginName" + "=" + encodeParamUTF8(value));
                    }
                }
                if (key != null && !"".equals(key)) {
                    datArr[0] = key;
                    datArr[1] = loginName;
                    return datArr;
                }
            }
        } catch (final Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Parses the GetAuthToken reply. Non-JSON text, such as "" or an exception message from
     * getResultFromADMP, throws JSONException from this method because the parse happens before
     * the try.
     */
    private static String generateNewADMPAuthToken(final String url) throws Exception {
        String data;
        final JSONObject result;
        result = new JSONObject(getResultFromADMP(url, "GET"));
        try {
            // The token is taken from AuthTicket only when LoginStatusMessage equals "Success",
            // ignoring case. A missing key throws, is caught, and yields null.
            if (result == null || !"Success".equalsIgnoreCase(result.get("LoginStatusMessage").toString())) {
                data = null;
            } else {
                data = result.get("AuthTicket").toString();
            }
        } catch (final Exception e) {
            log.log(Level.WARNING, "[ADMP][AUTHKEY][NEW][RESPONSE]:AD MAnager Plus says     " + result.toString());
            data = null;
        }
        return data;
    }

    /**
     * Keeps one feature row per access control, inserting it or updating it. GROUPELEVATION is
     * written only when the map is non-empty, and a non-empty map without a "GroupElevation" key
     * makes the unboxing throw, so nothing is saved.
     */
    public static void addADMPFeatures(final HashMap<String, Boolean> admpFeaturesList, final Long accessControlId) {
        try {
            final DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_FeaturesList", "ACCESSCONTROL_ID", accessControlId);
            Row dataRow = null;
            if (dob.isEmpty()) {
                dataRow = new Row("PAM_ADMP_FeaturesList");
            } else {
                dataRow = dob.getFirstRow("PAM_ADMP_FeaturesList");
            }
            dataRow.set("ACCESSCONTROL_ID", accessControlId);
            if (!admpFeaturesList.isEmpty()) {
                if (admpFeaturesList.get("GroupElevation")) {
                    dataRow.set("GROUPELEVATION", true);
                } else {
                    dataRow.set("GROUPELEVATION", false);
                }
            }
            // isEmpty still reflects the state before addRow because the row has not been added
            // yet, so this picks the same branch as the check above.
            if (dob.isEmpty()) {
                dob.addRow(dataRow);
            } else {
                dob.updateRow(dataRow);
            }
            PersistenceHandler.update(dob);
        } catch (Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }


    /**
     * Stores the chosen group string for an access control exactly as given, inserting or updating
     * the single row. It then writes a policy-changed audit that names the resource and the
     * groups.
     */
    public static void addADMPSelectedGRoups(final String grpNames, final Long resId, final Long accessControlId) {
        try {
            DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_SelectedGroups", "ACCESSCONTROL_ID", accessControlId);
            String grpnames = grpNames;
            if (dob.isEmpty()) {
                Row dataRow = new Row("PAM_ADMP_SelectedGroups");
                dataRow.set("ACCESSCONTROL_ID", accessControlId);
                dataRow.set("GROUPNAMES", grpnames);
                dob.addRow(dataRow);
                PersistenceHandler.update(dob);
            } else {
                Row dataRow = dob.getFirstRow("PAM_ADMP_SelectedGroups");
                dataRow.set("ACCESSCONTROL_ID", accessControlId);
                dataRow.set("GROUPNAMES", grpnames);
                dob.updateRow(dataRow);
                PersistenceHandler.update(dob);
            }
            // The audit is written only after the update succeeded; a persistence error skips it
            // through the catch block.
            PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resId), I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.policyChanged, I18NUtil.getMsg("jsp.admin.ADMP.groups.selected.added", new String[]{grpnames}));
        } catch (Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * Records which groups were added during one active session, keyed by the session id, so
     * removal later takes away exactly these groups. An existing entry for the same session is
     * overwritten.
     */
    private static void addADMPActiveSelectedGRoups(final Long sessionId, final String grpNames) {
        try {
            DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_ActiveSelectedGroups", "ADMPACTIVESESSIONID", sessionId);
            Row dataRow = new Row("PAM_ADMP_ActiveSelectedGroups");
            dataRow.set("ADMPACTIVESESSIONID", sessionId);
            dataRow.set("GROUPNAMES", grpNames);
            if (dob.isEmpty()) {
                log.log(Level.FINEST, "[ADMP][GROUP ELEVATION ACTIVE]: Entry Added in Table");
                log.log(Level.FINEST, "[ADMP][GROUP ELEVATION ACTIVE]: The elevation data is added in active session [" + sessionId + "][GroupNames]: " + grpNames + ".");
                dob.addRow(dataRow);
            } else {
                log.log(Level.INFO, "[ERROR][ADMP][GROUP ELEVATION]: The updation is done, already exisisting session is overrridden for the session[" + sessionId + "]: GROUPS DATA CHANGED");
                log.log(Level.FINEST, "[ERROR][ADMP][GROUP ELEVATION][NAMES]: The Exsisting DataObject \n" + dob + "\n\tCurrent Row to be updated\n" + dataRow);
                dob.updateRow(dataRow);
            }
            PersistenceHandler.update(dob);
        } catch (Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * GROUPNAMES is read as a stream and turned into a string. It returns "" when there is no row,
     * the value is null or reading fails.
     */
    private static String getADMPActiveSelectedGroups(final Long sessionId) {
        String data = "";
        try {
            final DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_ActiveSelectedGroups", "ADMPACTIVESESSIONID", sessionId);
            if (!dob.isEmpty()) {
                final Row rx = dob.getFirstRow("PAM_ADMP_ActiveSelectedGroups");
                final InputStream ioData = (InputStream) rx.get("GROUPNAMES");
                if (ioData != null) {
                    data = IOUtils.toString(ioData);
                }
            }
        } catch (final Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
            data = "";
        }
        return data;
    }

    /**
     * Same stream read as above, but for the configured selection of an access control rather than
     * an active session; addADMPActions and getADMPIntegrationData both use it.
     */
    public static String getADMPSelectedGroups(final Long accessControlId) {
        String data = "";
        try {
            final DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_SelectedGroups", "ACCESSCONTROL_ID", accessControlId);
            if (!dob.isEmpty()) {
                final Row rx = dob.getFirstRow("PAM_ADMP_SelectedGroups");
                final InputStream ioData = (InputStream) rx.get("GROUPNAMES");
                if (ioData != null) {
                    data = IOUtils.toString(ioData);
                }
            }
        } catch (final Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
            data = "";
        }
        return data;
    }

    /**
     * Keeps one active-session row per elevated account, so a second elevation of the same account
     * overwrites the first. It returns the generated session id, or null on failure.
     */
    private static Long addADMPActiveSessions(final Long integId, final Long elevateAccounId, final String domainName, final String accName) {
        Long value = null;
        try {
            DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_ActiveSessions", "ACCOUNTID", elevateAccounId, true);
            final Row dataRow = dob.isEmpty() ? new Row("PAM_ADMP_ActiveSessions") : dob.getFirstRow("PAM_ADMP_ActiveSessions");
            dataRow.set("ACCOUNTID", elevateAccounId);
            dataRow.set("ACCOUNTNAME", accName);
            dataRow.set("ADMPINTEGID", integId);
            dataRow.set("DOMAIN_NAME", domainName);
            if (dob.isEmpty()) {
                log.log(Level.INFO, "[ADMP][ACTIVE SESSION DETAILS][SESSION ID]: " + integId + " New Session Started.");
                dob.addRow(dataRow);
            } else {
                log.log(Level.INFO, "[ADMP][ACTIVE SESSION DETAILS][SESSION ID]: " + integId + " Exsisting ADMP Active Session Details details modified");
                log.log(Level.FINEST, "[ERROR][ADMP][ACTIVE SESSION DETAILS]:", "The updation is done, already exisisting session is overrridden for the account[" + elevateAccounId + "]: " + PMPUtils.getAccountName(elevateAccounId) + ".");
                dob.updateRow(dataRow);
            }

            // The DataObject returned by update is reassigned because it carries the generated
            // ADMPACTIVESESSIONID that is read on the next line.
            dob = PersistenceHandler.update(dob);
            value = (Long) dob.getFirstRow("PAM_ADMP_ActiveSessions").get("ADMPACTIVESESSIONID");
        } catch (final Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
        return value;
    }

    /**
     * Keeps one domain-details row per access control, holding the token and its owner. It returns
     * the generated ADMPINTEGID so the session row can point to it, or null on failure.
     */
    private static Long addADMPDomainDetails(final Long resourceId, final Long userId, final String authKey, final Long accessControlId) {
        Long value = null;
        try {
            DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_DomainDetails", "ACCESSCONTROL_ID", accessControlId, true);
            final Row dataRow = dob.isEmpty() ? new Row("PAM_ADMP_DomainDetails") : dob.getFirstRow("PAM_ADMP_DomainDetails");
            dataRow.set("ACCESSCONTROL_ID", accessControlId);
            dataRow.set("USERID", userId);
            dataRow.set("AUTHTOKEN", authKey);
            if (dob.isEmpty()) {
                log.log(Level.FINE, "[ADMP][DOMAIN DETAILS]: New Entry Added.");
                dob.addRow(dataRow);
            } else {
                log.log(Level.FINE, "[ADMP][DOMAIN DETAILS]: Exsisting ADMP details modified");
                dob.updateRow(dataRow);
            }
            dob = PersistenceHandler.update(dob);
            value = (Long) dob.getFirstRow("PAM_ADMP_DomainDetails").get("ADMPINTEGID");
            dob = null;
        } catch (final Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
        return value;
    }

    /**
     * Deletes the active session by its id. It returns false only when the delete throws.
     */
    private static boolean deleteActiveADMPSessions(final Long sessionId) {
        try {
            final Criteria cr = new Criteria(new Column("PAM_ADMP_ActiveSessions", "ADMPACTIVESESSIONID"), sessionId, 0);
            PersistenceHandler.delete(cr);
            return true;
        } catch (final Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns the account's active-session row, or null. A lookup failure also gives null, which
     * removeADMPActions treats as "nothing to revoke".
     */
    private static Row getActiveADMPSessions(final Long accountId) {
        try {
            final DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_ActiveSessions", "ACCOUNTID", accountId, true);
            if (!dob.isEmpty()) {
                final Row dtaRw = dob.getFirstRow("PAM_ADMP_ActiveSessions");
                if (dtaRw != null) {
                    return dtaRw;
                }
            }
        } catch (final Exception e) {
            // no active session is reported on lookup failure
        }
        return null;
    }

    /**
     * Asks ADMP to add one account to the given groups. groups must be the inside of a JSON array,
     * such as "\"G1\",\"G2\"", because it is wrapped in brackets below. The account name is placed
     * unescaped inside a JSON string before URL encoding.
     */
    private static boolean elevateADMPAccount(final String basicParams, final String resourceName, final String elevateAccountName, final String groups) {
        try {
            String url = getADMPUrlWithParams("ADMPAPI/AddRemoveGroups", basicParams);
            if (url == null || "".equals(url)) {
                return false;
            }
            String data = null;
            url = url + "&" + "inputFormat" + "=" + encodeParamUTF8("[{\"sAMAccountName\":\"" + elevateAccountName + "\"}]");
            url = url + "&" + "addGroup" + "=";
            url = url + encodeParamUTF8("[" + groups + "]");
            data = getResultFromADMP(url, "POST");
            // Anything other than a JSON array reply fails, including "" and exception text. On
            // success, only the first element's status and statusMessage are checked, and an
            // elevation audit is written.
            if (!data.startsWith("[")) {
                log.log(Level.INFO, "[ADMP GROUP ELEVATION][ERROR][RESPONSE]:", data);
                return false;
            }
            int val = Integer.parseInt(new JSONArray(data).getJSONObject(0).get("status").toString());
            final String statusMessage = new JSONArray(data).getJSONObject(0).get("statusMessage").toString();
            // Success needs status 1 and a statusMessage without the word "Error"; any other reply
            // is logged as partial and returns false.
            if (val == 1 && statusMessage.indexOf("Error") == -1) {
                PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevated, I18N.getMsg("java.admp.audit.group.elevated", new String[]{groups}));
                return true;
            } else {
                log.log(Level.INFO, "[ADMP GROUP ELEVATION][PARTIAL][RESPONSE]:" + data);
                return false;
            }
        } catch (final Exception e) {
            log.log(Level.INFO, e.getMessage(), e);
            return false;
        }
    }


    /**
     * The mirror of elevateADMPAccount: the same request with removeGroup instead of addGroup. It
     * writes a revoke audit on full success.
     */
    private static boolean delegateADMPAccount(final String basicParams, final String resourceName, final String elevatedAccountName, final String groups) {
        try {
            String url = getADMPUrlWithParams("ADMPAPI/AddRemoveGroups", basicParams);
            if (url == null || "".equals(url)) {
                return false;
            }
            String data = null;
            url = url + "&" + "inputFormat" + "=" + encodeParamUTF8("[{\"sAMAccountName\":\"" + elevatedAccountName + "\"}]");
            url = url + "&" + "removeGroup" + "=";
            url = url + encodeParamUTF8("[" + groups + "]");
            data = getResultFromADMP(url, "POST");
            if (!data.startsWith("[")) {
                log.log(Level.INFO, "[ADMP GROUP DELEGATION][ERROR][RESPONSE]: " + data);
                return false;
            }
            int val = Integer.parseInt(new JSONArray(data).getJSONObject(0).get("status").toString());
            final String statusMessage = new JSONArray(data).getJSONObject(0).get("statusMessage").toString();
            if (val == 1 && statusMessage.indexOf("Error") == -1) {
                PersistenceHandler.resourceAudit(resourceName, elevatedAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationRevoked, I18N.getMsg("java.admp.audit.group.delegated", new String[]{groups}));
                return true;
            } else {
                log.log(Level.INFO, "[ADMP][GROUP DELEGATION][PARTIAL/FAILED]: The ADManager plus failed to remove all GPO that are elevated, Possible reasons : The selected GPO can contain the basic GPO or tries to remove all GPO from the account, Network error between ADMP->AD or PAM->ADMP, The account/domain is deleted from ADManagerPlus ");
                // A reply containing "partially successful" is audited as a failed revoke but
                // still returns true, so the caller does not retry with the old account name or
                // flag a failure.
                if (data.indexOf("partially successful") != -1) {
                    PersistenceHandler.resourceAudit(resourceName, elevatedAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationRevokeFailed, I18N.getMsg("java.admp.audit.group.delegated.partial"));
                    return true;
                }
            }
        } catch (final Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Fetches one page of AD groups for the resource's domain, using search text, FROM_INDEX,
     * RANGE and the current selection. This call sends no handshake key. The raw reply is
     * returned, or a fixed fallback text when the reply is empty or the call throws.
     */
    public static String getADMPGroupList(final Long resId, final Long index, final Long range, final String search, String selectedGroups) {
        try {
            final String uri = getADMPServerUrl() + "/servlet/GetADGroupListPage?PRODUCT_NAME=" + encodeParamUTF8("CalvoDex PAM360")
                    + "&searchText=" + encodeParamUTF8(search) + "&FROM_INDEX=" + encodeParamUTF8(index) + "&RANGE=" + encodeParamUTF8(range) + "&selectedGroups=" + encodeParamUTF8(selectedGroups)
                    + "&domainName=" + encodeParamUTF8(PMPUtils.getDomainName(resId));
            final String data = getResultFromADMP(uri, "POST");
            // I18N.getMsg is given a whole sentence as its key, so the returned text depends on
            // that lookup.
            return (data != null && !"".equals(data)) ? data : I18N.getMsg("The AD MAnager Plus Server can't be reached / no data available");
        } catch (final Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
            return "ADMP Server Error !";
        }
    }

    /**
     * Returns true when the access control has no ADMP feature row, when no groups are left to
     * add, or when elevation succeeded. Every failure returns false after an elevation-failed
     * audit.
     */
    public static boolean addADMPActions(final Long domainUserId, final Long resourceId, final Long elevateAccounId, final Long accessControlId, Long fetchGrpResourceId) {
        log.log(Level.FINE, "[ADMP] : Entered into add ADMPAction Method");
        Long sessionId = null;
        Long accountId = null;
        final String resourceName = PersistenceHandler.getResourceName(resourceId);
        String fetchGroupResourceName = PersistenceHandler.getResourceName(fetchGrpResourceId);
        final String elevateAccountName = PMPUtils.getAccountName(elevateAccounId);
        try {
            // The feature row's presence is the switch: with no row, the method does nothing and
            // reports success.
            final Row dRow = isADMPConfiguredResource(accessControlId);
            if (dRow != null) {
                String params = getADMPBasicParams(resourceId);
                final ArrayList<String> approvalAdmins = getAllAprovalAdminNames(accessControlId);
                // A token is obtained before GROUPELEVATION is checked, so ADMP may be asked for a
                // token even when the feature is switched off.
                String[] dataArr = getADMPAuthKeyatAdd(resourceId, domainUserId, approvalAdmins, accessControlId);
                String memberMachineGroupNames = null;

                String groupNames = getADMPSelectedGroups(accessControlId);
                // Elevation needs GROUPELEVATION set, a two-element token array and non-empty
                // strings. A null GROUPELEVATION value makes the unboxing throw, which lands in
                // the catch block.
                if ((Boolean) dRow.get("GROUPELEVATION") && dataArr != null && dataArr.length == 2 && !"".equals(dataArr[1]) && !"".equals(dataArr[0])) {
                    params = params + "&" + "AuthToken" + "=" + dataArr[0];
                    // This machine-group mode runs only when the system property is "true"
                    // (default "false") and the group-fetch resource differs from the target. The
                    // configured groups are narrowed to those that also appear on the member
                    // machine, fetched with the remote password-reset account's credentials.
                    if ("true".equalsIgnoreCase(PasstrixliteUtil.getSystemProperty("ADMP.elevate.groups.in.connection", "false")) && !resourceId.equals(fetchGrpResourceId)) {
                        List<String> adminDetails = DomainJITUtils.getRemotePasswordResetAccount(resourceId);
                        String adminAccountName = adminDetails.get(0);
                        String adminPassword = adminDetails.get(1);
                        String domainName = PMPUtils.getDomainName(resourceId);
                        if (!adminDetails.isEmpty()) {
                            memberMachineGroupNames = DomainJITCore.getMemberMachineGroupToElevate(ResourceUtils.getDNSName(fetchGrpResourceId), adminAccountName, adminPassword, domainName, "ADMP", resourceId);
                            log.log(Level.FINE, "[ADMP] : Machine Groups are Fetched - {0}", memberMachineGroupNames);
                        }
                        // An empty result means no configured group applies to that machine. The
                        // failure is audited under the group-fetch resource's name, not the
                        // target's.
                        groupNames = DomainJITUtils.getCommonGroupforElevation(groupNames, memberMachineGroupNames);
                        if (groupNames.isEmpty()) {
                            PersistenceHandler.resourceAudit(fetchGroupResourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationFailed, I18N.getMsg("java.no.matching.machine.groups"));
                            return false;
                        }
                        // Square brackets are stripped because elevateADMPAccount wraps the list
                        // in its own brackets; leaving them would nest the arrays.
                        groupNames = groupNames.replaceAll("\\[", "").replaceAll("\\]", "");
                    }
                    // With no groups left, ADMP is not called and the method still returns true.
                    if (groupNames != null && !"".equals(groupNames)) {
                        if (elevateADMPAccount(params, resourceName, elevateAccountName, groupNames)) {
                            // The order matters: the domain-details id is needed by the session
                            // row, and the session id is needed to store the added groups that
                            // removal later reads.
                            Long integId = addADMPDomainDetails(resourceId, PersistenceHandler.getUserId(dataArr[1]), dataArr[0], accessControlId);
                            sessionId = addADMPActiveSessions(integId, elevateAccounId, PersistenceHandler.getResourceDomain(resourceId), elevateAccountName);
                            addADMPActiveSelectedGRoups(sessionId, groupNames);
                        } else {
                            PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationFailed, I18N.getMsg("java.admp.audit.group.elevated.failed"));
                            return false;
                        }
                    }
                } else {
                    PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationFailed, I18N.getMsg("java.admp.audit.group.elevated.failed"));
                    return false;
                }
            }
            return true;
        } catch (final Exception e) {
            // The audit in the catch block is guarded so that an audit failure only logs and the
            // method still returns false.
            try {
                PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationFailed, I18N.getMsg("java.admp.audit.group.elevated.failed"));
            } catch (final Exception le) {
                log.log(Level.WARNING, e.getMessage(), le);
            }
            log.log(Level.WARNING, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Returns true when the account has no active session, or after the session is handled, even
     * if the delegation failed. It returns false when no token is available or no groups were
     * recorded, and in both cases the session row is kept.
     */
    public static boolean removeADMPActions(final Long resourceId, final Long elevateAccounId, final Long accessControlId) {
        final String resourceName = PersistenceHandler.getResourceName(resourceId);
        final String elevateAccountName = PMPUtils.getAccountName(elevateAccounId);

        Row rw;
        String authKey;
        String params;
        String elevateGroups = null;
        String activeElevateAccountName = null;
        boolean isAccountNameModified = false;
        try {
            log.log(Level.FINE, "[ADMP] : Entered into remove ADMPAction Method");
            rw = getActiveADMPSessions(elevateAccounId);
            if (rw == null) {
                return true;
            } else {
                // The groups come from the active session record, not from the current selection,
                // so later edits to the selection do not change what gets removed.
                elevateGroups = getADMPActiveSelectedGroups((Long) rw.get("ADMPACTIVESESSIONID"));
                activeElevateAccountName = rw.get("ACCOUNTNAME").toString();
                // A mismatch means the account was renamed after elevation; the old name is kept
                // so the removal can be retried with it.
                if (!activeElevateAccountName.equals(elevateAccountName)) {
                    isAccountNameModified = true;
                    log.log(Level.WARNING, "[ADMP][GROUP DELEGATION][ACCOUNT][NAME] : The account name in active name and current name is different, accid:" + elevateAccounId);
                }
                // The token is looked up through the domain-details id stored on the session and
                // may be refreshed on the way.
                authKey = getADMPAuthKeyatRemove((Long) rw.get("ADMPINTEGID"));

                params = getADMPBasicParams(resourceId);
                if (authKey == null || "".equals(authKey)) {
                    return false;
                } else {
                    params = params + "&" + "AuthToken" + "=" + authKey;
                }
                if (elevateGroups != null && !"".equals(elevateGroups)) {
                    boolean failed = false;
                    // The current account name is tried first; the name stored on the session is
                    // tried only when the names differ and the first attempt failed.
                    if (delegateADMPAccount(params, resourceName, elevateAccountName, elevateGroups)) {
                        log.log(Level.FINE, "[ADMP][GROUP DELEGATION][SUCCESS] : The elevated groups are delegated sucessfully " + resourceId);
                    } else {
                        if (isAccountNameModified) {
                            if (delegateADMPAccount(params, resourceName, activeElevateAccountName, elevateGroups)) {
                                log.log(Level.FINE, "[ADMP][GROUP DELEGATION][ACCOUNT][CURENT FAILED][OLD SUCCESS] : Current pmp name is failed and using active account name is success accid:" + elevateAccounId);
                            } else {
                                log.log(Level.INFO, "[ADMP][GROUP DELEGATION][FAILURE] : The elevated groups are delegated failed/partial " + resourceId);
                                PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationRevokeFailed, I18N.getMsg("java.admp.audit.group.delegated.failed"));
                                failed = true;
                            }
                        } else {
                            log.log(Level.INFO, "[ADMP][GROUP DELEGATION][FAILURE] : The elevated groups are delegated failed/partial " + resourceId);
                            PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationRevokeFailed, I18N.getMsg("java.admp.audit.group.delegated.failed"));
                            failed = true;
                        }
                    }
                    // A failed revoke is handed to handleAccessRevokeFailure with an empty third
                    // argument and the current account name.
                    if (failed) {
                        DomainJITUtils.handleAccessRevokeFailure(accessControlId, "ADMP", "", elevateAccountName);
                    }
                    // The session is deleted whether or not delegation worked, so a later call
                    // finds no session and returns true without retrying.
                    deleteActiveADMPSessions((Long) rw.get("ADMPACTIVESESSIONID"));
                } else {
                    return false;
                }
            }
            return true;
        } catch (final Exception e) {
            log.log(Level.INFO, e.getMessage(), e);
            try {
                PersistenceHandler.resourceAudit(resourceName, elevateAccountName, I18NUtil.getMsg("java.AddAccountAction.NA"), I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationRevokeFailed, I18N.getMsg("java.admp.audit.group.delegated.failed"));
                return false;
            } catch (final Exception le) {
                log.log(Level.WARNING, le.getMessage(), le);
                return false;
            }
        }
    }

    /**
     * For each id it resolves the account, its resource and its access control, then runs
     * removeADMPActions. The try wraps the whole loop, so one exception stops the remaining ids.
     */
    public static void removeADMPatAccResDelete(final String[] passIds, final String loginUser, final String ipAddress, final Long deleteType) {
        try {
            log.log(Level.FINE, "[ADMP] : Entered into delete [account] ADMPAction Method");
            for (String id : passIds) {
                Long elevateAccounId = ResourceUtils.getAccountId(Long.valueOf(id));
                Long resourceId = ResourceUtils.getResourceIdFromAccountId(elevateAccounId);
                removeADMPActions(resourceId, elevateAccounId, AccessControlUtils.getAccessControlId(elevateAccounId));
            }
        } catch (final Exception e) {
            log.log(Level.INFO, e.getMessage(), e);
        }
    }

    /**
     * True when the integration row exists and could be read.
     */
    public static boolean isADMPConfigured() {
        JSONObject json = getADMPIntegrationDetailsasJson("");
        if (json == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Merges direct admins with group admins: group admins who are already in the direct list are
     * removed first, and the direct admins keep their lead. For example, [a,b] and [b,c] give
     * [a,b,c], and token generation then tries a first.
     */
    public static ArrayList<String> getAllAprovalAdminNames(final Long accessControlId) throws Exception {
        ArrayList<String> admins = AccessControlUtils.getAccessControlAdmins(accessControlId);
        ArrayList<String> groupAdmins = AccessControlUtils.getAccessControlGroupAdminNames(accessControlId);
        groupAdmins.removeAll(admins);
        admins.addAll(groupAdmins);
        return admins;
    }

    /**
     * Returns elevateGroupEnable and elevatedGroupsName for the access control, or an empty map
     * when there is no feature row or the read fails.
     */
    public static HashMap<String, Object> getADMPIntegrationData(Long accessControlId) {
        HashMap<String, Object> dataMap = new HashMap<String, Object>();
        try {
            final DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_FeaturesList", "ACCESSCONTROL_ID", accessControlId);
            if (!dob.isEmpty()) {
                Row rx = dob.getFirstRow("PAM_ADMP_FeaturesList");
                final Boolean grpVal = (Boolean) rx.get("GROUPELEVATION");
                dataMap.put("elevateGroupEnable", grpVal);
                dataMap.put("elevatedGroupsName", ADMPIntegrationUtil.getADMPSelectedGroups(accessControlId));

            }
        } catch (Exception e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
        return dataMap;
    }


    /**
     * null becomes ""; any other value is converted with toString and form-encoded, so "CORP
     * ADMIN" becomes "CORP+ADMIN" and a JSONArray becomes encoded JSON text.
     */
    private static String encodeParamUTF8(final Object data) throws UnsupportedEncodingException {
        if (data != null) {
            return URLEncoder.encode(data.toString(), "UTF-8");
        }
        return "";
    }

    /**
     * Returns the access control's feature row or null. The returned row also supplies
     * GROUPELEVATION to addADMPActions.
     */
    public static Row isADMPConfiguredResource(Long ctrlId) {
        try {
            DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_FeaturesList", "ACCESSCONTROL_ID", ctrlId, true);
            if (dob.isEmpty()) {
                return null;
            } else {
                return dob.getFirstRow("PAM_ADMP_FeaturesList");
            }
        } catch (Exception ex) {
            log.log(Level.WARNING, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * Needs a stored integration row. It calls the DomainSettings action with mTCall=getDomains
     * and returns the DOMAINS array only when STATUS is SUCCESS (ignoring case) and the array is
     * non-empty. It returns null otherwise, including when the reply is not JSON.
     */
    public static JSONArray fetchAdmpDomainDetails() {
        JSONObject result;
        try {
            JSONObject productDetails = ADMPIntegrationUtil.getADMPIntegrationDetailsasJson("ADMP");
            if (productDetails != null) {
                final String url = ADMPIntegrationUtil.getADMPUrlWithParams("RestAPI/DomainSettings", "mTCall=getDomains&PRODUCT_NAME=" + encodeParamUTF8("CalvoDex PAM360") + "&HANDSHAKE_KEY=" + encodeParamUTF8(ADMPIntegrationUtil.getHandShakeKey()));
                result = new JSONObject(ADMPIntegrationUtil.getResultFromADMP(url, "POST"));
                if (result != null) {
                    JSONObject responseJson = new JSONObject(result.toString());
                    if ("SUCCESS".equalsIgnoreCase(responseJson.optString("STATUS"))) {
                        JSONArray domains = responseJson.getJSONArray("DOMAINS");
                        if (domains.length() > 0) {
                            return domains;
                        }
                    }
                }
                log.log(Level.FINEST, "response text : " + result);
            }
        } catch (final Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Syncs the local domain table with the list from ADMP in one write: each domain is inserted
     * or updated by DOMAIN_FLAT_NAME, then rows whose name is not in the list are deleted. A
     * missing DOMAIN_FLAT_NAME or DOMAIN_NAME throws before the write, so nothing changes and
     * false is returned.
     */
    public static boolean updateAdmpDomainDetailsInPMP(JSONArray admpDomainDetails, String loggedInUser, String ipAddress) {
        try {
            DataObject domainDO = PersistenceHandler.getObjects("Ptrx_ADMP_DomainDetails", null);
            ArrayList<String> domainNameList = new ArrayList<String>();

            for (int i = 0; i < admpDomainDetails.length(); i++) {
                JSONObject domainDetail = admpDomainDetails.getJSONObject(i);
                String domainName = domainDetail.getString("DOMAIN_FLAT_NAME");
                // The lookup searches the in-memory DataObject, so a flat name repeated in one
                // reply finds the row added a moment earlier and updates it.
                Row rw_admpDomainDetails = domainDO.getRow("Ptrx_ADMP_DomainDetails", new Criteria(new Column("Ptrx_ADMP_DomainDetails", "DOMAINNAME"), domainName, 0));
                if (rw_admpDomainDetails == null) {
                    rw_admpDomainDetails = new Row("Ptrx_ADMP_DomainDetails");
                    rw_admpDomainDetails.set("DOMAINNAME", domainDetail.getString("DOMAIN_FLAT_NAME"));
                    rw_admpDomainDetails.set("DISPLAY_NAME", domainDetail.getString("DOMAIN_NAME"));
                    // USER_NAME is optional and stored as "" when absent.
                    rw_admpDomainDetails.set("USERNAME", domainDetail.optString("USER_NAME", ""));
                    domainDO.addRow(rw_admpDomainDetails);
                } else {
                    rw_admpDomainDetails.set("DOMAINNAME", domainDetail.getString("DOMAIN_FLAT_NAME"));
                    rw_admpDomainDetails.set("DISPLAY_NAME", domainDetail.getString("DOMAIN_NAME"));
                    rw_admpDomainDetails.set("USERNAME", domainDetail.optString("USER_NAME", ""));
                    domainDO.updateRow(rw_admpDomainDetails);
                }
                domainNameList.add(domainName);
            }
            // drop domains that ADMP no longer reports
            domainDO.deleteRows("Ptrx_ADMP_DomainDetails", new Criteria(new Column("Ptrx_ADMP_DomainDetails", "DOMAINNAME"), domainNameList.toArray(), 9));
            // This single update both applies the upserts above and performs the deletions queued
            // on the DataObject.
            PersistenceHandler.persistence.update(domainDO);

            PersistenceHandler.resourceAudit(I18NUtil.getMsg("java.CustomImportResourcesAction.Not_Applicable"), I18NUtil.getMsg("java.AddAccountAction.NA"), loggedInUser, ipAddress, AuditConstants.mESettingsUpdated, I18NUserUtil.getMsg("java.resource.ADMP_Domain_details_saved.toast.success"));

            return true;

        } catch (final Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Lists every stored ADMP domain as JSON. SELECTED is added only to the row whose DOMAIN_ID
     * equals the given id, so a null id marks none. An error partway through returns the rows
     * built so far.
     */
    public static JSONArray getAdmpDomainDetails(Long selectedDomainId) {
        JSONArray domainArray = new JSONArray();
        try {
            DataObject dataObj = PersistenceHandler.getObjects("Ptrx_ADMP_DomainDetails", null);
            if (dataObj.containsTable("Ptrx_ADMP_DomainDetails")) {
                Iterator iter = dataObj.getRows("Ptrx_ADMP_DomainDetails");
                while (iter.hasNext()) {
                    Row rw_domainDetail = (Row) iter.next();
                    JSONObject domainDetail = new JSONObject();
                    Long domainId = (Long) rw_domainDetail.get("DOMAIN_ID");
                    domainDetail.put("DOMAIN_ID", domainId);
                    domainDetail.put("DOMAIN_NAME", rw_domainDetail.get("DOMAINNAME"));
                    domainDetail.put("DISPLAY_NAME", rw_domainDetail.get("DISPLAY_NAME"));
                    domainDetail.put("USERNAME", rw_domainDetail.get("USERNAME"));
                    if (domainId.equals(selectedDomainId)) {
                        domainDetail.put("SELECTED", true);
                    }
                    domainArray.put(domainDetail);
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
        return domainArray;
    }

    /**
     * Returns DOMAIN_ID, RESOURCE_ID and ACCOUNT_ID from the resource's mapping row, or an empty
     * object when there is none or the read fails.
     */
    public static JSONObject getADMPDomainMappingDetails(String resourceId) {
        JSONObject domainMapping = new JSONObject();
        try {
            DataObject dataObj = PersistenceHandler.getObjects("Ptrx_ADMP_PMP_DomainMapping", new Criteria(new Column("Ptrx_ADMP_PMP_DomainMapping", "RESOURCEID"), resourceId, 0));
            if (dataObj.containsTable("Ptrx_ADMP_PMP_DomainMapping")) {
                Row rw_domainMapping = dataObj.getFirstRow("Ptrx_ADMP_PMP_DomainMapping");
                domainMapping.put("DOMAIN_ID", rw_domainMapping.get("DOMAIN_ID"));
                domainMapping.put("RESOURCE_ID", rw_domainMapping.get("RESOURCEID"));
                domainMapping.put("ACCOUNT_ID", rw_domainMapping.get("ACCOUNTID"));
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
        return domainMapping;
    }

    /**
     * Keeps one mapping per resource: an existing row gets the new domain and account, otherwise a
     * new row is inserted. It returns true once the write succeeds.
     */
    public static boolean updateADMPDomainMapping(Long domainId, Long resourceId, Long accountId) {
        Criteria crit = new Criteria(new Column("Ptrx_ADMP_PMP_DomainMapping", "RESOURCEID"), resourceId, 0);
        try {
            DataObject dataObj = PersistenceHandler.getObjects("Ptrx_ADMP_PMP_DomainMapping", crit);
            Row admpRow;
            if (dataObj.containsTable("Ptrx_ADMP_PMP_DomainMapping")) {
                admpRow = dataObj.getFirstRow("Ptrx_ADMP_PMP_DomainMapping");
                admpRow.set("DOMAIN_ID", domainId);
                admpRow.set("RESOURCEID", resourceId);
                admpRow.set("ACCOUNTID", accountId);
                dataObj.updateRow(admpRow);
            } else {
                admpRow = new Row("Ptrx_ADMP_PMP_DomainMapping");
                admpRow.set("DOMAIN_ID", domainId);
                admpRow.set("RESOURCEID", resourceId);
                admpRow.set("ACCOUNTID", accountId);
                dataObj.addRow(admpRow);
            }
            PersistenceHandler.update(dataObj);
            return true;
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Deletes every mapping row for the resource. It returns true whenever the delete does not
     * throw, even when no rows matched.
     */
    public static boolean deleteADMPDomainMapping(Long resourceId) {
        try {
            Criteria criteria = new Criteria(new Column("Ptrx_ADMP_PMP_DomainMapping", "RESOURCEID"), resourceId, 0);
            PersistenceHandler.persistence.delete(criteria);
            return true;
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Forwards a new domain password to ADMP when an integration exists and the resource and
     * account pair is mapped to an ADMP domain. It returns true only when ADMP replies with STATUS
     * SUCCESS; every other path returns false.
     */
    public static boolean updateDomainPasswordInADMP(Long resourceId, Long accountId, String password) {
        boolean isResetDone = false;
        log.log(Level.FINEST, "Going to check whether ADMP details configured for password reset ");
        JSONObject productDetails = ADMPIntegrationUtil.getADMPIntegrationDetailsasJson("CalvoDex ADManager Plus");
        if (productDetails != null) {
            SelectQuery query = new SelectQueryImpl(new Table("Ptrx_ADMP_DomainDetails"));
            query.addSelectColumn(new Column("Ptrx_ADMP_DomainDetails", "*"));
            // Only domains that have a mapping row are joined, and the criteria below narrows them
            // to this resource and account.
            query.addJoin(new Join("Ptrx_ADMP_DomainDetails", "Ptrx_ADMP_PMP_DomainMapping", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, 2));

            Criteria crit = new Criteria(new Column("Ptrx_ADMP_PMP_DomainMapping", "RESOURCEID"), resourceId, 0);
            crit = crit.and(new Criteria(new Column("Ptrx_ADMP_PMP_DomainMapping", "ACCOUNTID"), accountId, 0));
            query.setCriteria(crit);

            String userName = PMPUtils.getAccountName(accountId);
            try {
                DataObject dataObj = PersistenceHandler.persistence.get(query);
                log.log(Level.FINEST, "Checking whether ADMP domain mapping done for this resource : " + dataObj);
                if (dataObj.containsTable("Ptrx_ADMP_DomainDetails")) {
                    log.log(Level.FINEST, "Going to update password in ADMP server");
                    Row admpRow = dataObj.getFirstRow("Ptrx_ADMP_DomainDetails");
                    String domainName = (String) admpRow.get("DOMAINNAME");
                    // The user name sent to ADMP is the one stored with the ADMP domain, not this
                    // server's account name, and the audits below use it too.
                    userName = (String) admpRow.get("USERNAME");
                    JSONArray domainArray = new JSONArray();
                    JSONObject domainDetails = new JSONObject();
                    domainDetails.put("DOMAIN_NAME", domainName);
                    domainDetails.put("USER_NAME", userName);
                    domainDetails.put("USER_PASSWORD", password);
                    domainArray.put(domainDetails);

                    // The form body is built from a Properties map holding a single DOMAINS field.
                    // Each pair is written as "&name=value", and substring(1) later drops the
                    // first "&", so the body reads "DOMAINS=%5B%7B…".
                    final Properties param = new Properties();
                    param.put("DOMAINS", domainArray);

                    StringBuilder params = new StringBuilder();
                    final Enumeration keys = param.keys();
                    while (keys.hasMoreElements()) {
                        final String paramName = (String) keys.nextElement();
                        params.append("&" + paramName + "=" + encodeParamUTF8(param.get(paramName)));
                    }

                    // The handshake key travels in the query string, while the password travels
                    // only in the POST body.
                    String url = getADMPUrlWithParams("RestAPI/DomainSettings", "mTCall=updateDomainSettings&PRODUCT_NAME=" + encodeParamUTF8("CalvoDex PAM360") + "&HANDSHAKE_KEY=" + encodeParamUTF8(getHandShakeKey()));
                    boolean isResetStatus = isResetNotifyToADMP(url, "POST", params.substring(1));
                    // Both outcomes write the same audit type with "localhost" as the address;
                    // only the reason message differs.
                    if (!isResetStatus) {
                        PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId), PMPUtils.getAccountName(accountId), userName, "localhost", PAMAuditConstants.admpPasswordResetTriggered, I18NUserUtil.getMsg("java.AuditConstants.ADMP_Reset_Trigerred_failed.reason.audit"));
                    } else {
                        PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId), PMPUtils.getAccountName(accountId), userName, "localhost", PAMAuditConstants.admpPasswordResetTriggered, I18NUserUtil.getMsg("java.AuditConstants.ADMP_Reset_Trigerred.operation.audit"));
                        isResetDone = true;
                        return isResetDone;
                    }
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, "Exception while updating password in ADMP", e);
            }
        }
        return isResetDone;
    }

    /**
     * Parses ADMP's reply and returns true only when STATUS is SUCCESS, ignoring case. A non-JSON
     * reply, such as "" from an error status, throws during parsing and gives false.
     */
    private static boolean isResetNotifyToADMP(String url, String reqMethod, String body) {
        JSONObject result;
        try {
            result = new JSONObject(ADMPIntegrationUtil.getResultFromADMP(url, reqMethod, body));
            if (result == null) {
                return false;
            } else {
                JSONObject responseJson = new JSONObject(result.toString());
                return "SUCCESS".equalsIgnoreCase(responseJson.optString("STATUS"));
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Exception while updating password in ADMP", e);
        }
        return false;
    }
}
