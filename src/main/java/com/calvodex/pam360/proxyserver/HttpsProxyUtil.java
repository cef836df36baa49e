/*
 * Gates and tracks HTTPS gateway connections to resources. A user may reach a resource if they own
 * it, if it is shared read-only with them, if one of its accounts is shared with them, and if they
 * hold the gateway feature role. Each gateway session is stored as one row per resource and login
 * session, and is found again by its hashed connection id or by login session.
 * createGatewaySession inserts the row, hashes the SESSION_ID the database generated into 64 hex
 * digits, and writes that back as GATEWAY_CONNECTION_ID. Request paths carry the same digits
 * between "/GS_" and "_/", so every lookup by connection id depends on this format.
 */
package com.calvodex.pam360.proxyserver;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPReportUtils;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.pam.AMPPAMConnector;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.proxyServer.HttpsTargetConnectionUtil;
import com.calvodex.amp.proxyServer.entity.GSSessionDetails;
import com.calvodex.amp.proxyServer.provider.InterceptorProvider;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIConstants;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse;
import com.calvodex.amp.restapi.utils.HttpsGatewayAPIUtils;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Response;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpsProxyUtil {

    private static Logger logger = Logger.getLogger(HttpsProxyUtil.class.getName());
    /**
     * Group 1 captures the 64-hex connection id, and the "GS" prefix may be in any case. Group 2
     * captures the rest of the path, which may be empty; for example "/gs_<64
     * hex>_/app/index.html" gives group 2 "app/index.html".
     */
    private static String connectionUrlPattern = "\\/[gG][sS]_([a-fA-F0-9]{64})_\\/(.*)";
    /**
     * Compiled once and shared by all callers; a Pattern can be used from many threads, and each
     * call to matcher() gives a separate Matcher.
     */
    private static Pattern connectionUrlPatternObject = Pattern.compile(connectionUrlPattern);

    /**
     * Access passes when the resource is shared at any level or the user owns it. On denial it
     * sets a bad-request page on the exchange and returns false. The audit entry is written only
     * when the resource still exists, so an unknown resource id is denied without an audit row.
     */
    public static boolean isResourceAccessibleForUser(Exchange exchange, Long resourceId, Long userId) throws Exception {
        if (!isResourceSharedAtAnyLevel(userId, resourceId) && !ResourceUtils.isResourceOwner(resourceId, userId)) {
            logger.log(Level.SEVERE, "[HttpsProxyUtil]: Resource is not shared with the user " + resourceId);
            exchange.setResponse(Response.badRequest(I18NUtil.getMsg("java.https_gatewayserver.bad_request_page_messages.Invalid_Resource_access")).build());
            if (ResourceUtils.isResourceExists(resourceId)) {
                PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId), I18NUserUtil.getMsg("java.AddAccountAction.NA"),
                        PMPUtils.getUserName(userId), exchange.getRemoteAddrIp(), AMPAuditConstants.TARGET_CONNECTION_ACCESS_DENIED,
                        I18NUtil.getMsg("java.audit_reason.Https_proxy.UnAuthorised_access"));
            } else {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Same ownership-or-sharing rule as the overload above, but with no response and no audit, for
     * callers that report the denial themselves.
     */
    public static boolean isResourceAccessibleForUser(Long resourceId, Long userId) throws Exception {
        if (!isResourceSharedAtAnyLevel(userId, resourceId) && !ResourceUtils.isResourceOwner(resourceId, userId)) {
            return false;
        }
        return true;
    }

    /**
     * Valid only when the user model for this SSO id has a userId and an isActive of true. A
     * missing key, a false flag or any exception from the lookup all give false, so callers get no
     * exception from here.
     */
    public static boolean isValid(String ssoId) {
        try {
            JSONObject userModel = HttpsTargetConnectionUtil.getUserModel(ssoId);
            Long userId = userModel.has("userId") ? userModel.getLong("userId") : null;
            if (userId == null) {
                logger.log(Level.SEVERE, "TargetConnectionValidator.isValid - userId cannot be null");
                return false;
            }
            // An absent isActive key counts as inactive.
            boolean isConnectionActive = userModel.has("isActive") ? userModel.getBoolean("isActive") : false;
            if (isConnectionActive) {
                return true;
            }
            logger.log(Level.SEVERE, "TargetConnectionValidator.isValid - Connection is inactive / closed");
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Resource-level read-only access is checked first. Otherwise each account of the resource is
     * scanned, and the first account whose read-only shared users include this user returns true.
     * So sharing a single account is enough to open the whole resource, at the cost of one sharing
     * query per account until a match.
     */
    public static boolean isResourceSharedAtAnyLevel(Long userId, Long resourceId) throws Exception {
        if (AuthorizationUtil.isResourceAccessible(userId, "readonly", resourceId)) {
            return true;
        }
        if (ResourceUtils.hasAccounts(resourceId)) {
            ArrayList accids = PMPNotificationUtils.getResAccountIds(resourceId);
            if (accids != null) {
                for (int iterator = 0; iterator < accids.size(); iterator++) {
                    if (PMPReportUtils.getAccountSharedUsers((Long) accids.get(iterator), resourceId, "readonly", false, true).contains(userId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Requires the HttpsProxyConnection feature role. On failure it sets a bad-request page,
     * audits the denial and returns false. Unlike isResourceAccessibleForUser, the audit here does
     * not first check that the resource exists.
     */
    public static boolean httpsProxyAccessRoleCheck(Exchange exchange, Long resourceId, Long userId) throws Exception {
        if (!PMPUserUtil.isUserWithFeatureRole(userId, Roles.FeatureRole.get("HttpsProxyConnection").roleName)) {
            logger.log(Level.SEVERE, "[HttpsProxyUtil]: User doesn't have access to Https gateway connections " + resourceId);
            exchange.setResponse(Response.badRequest(I18NUtil.getMsg("java.https_gatewayserver.bad_request_page_messages.Invalid_Gateway_connection_access")).build());
            PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId), I18NUserUtil.getMsg("java.AddAccountAction.NA"),
                    PMPUtils.getUserName(userId), exchange.getRemoteAddrIp(), AMPAuditConstants.TARGET_CONNECTION_ACCESS_DENIED,
                    I18NUtil.getMsg("java.audit_reason.Https_proxy.UnAuthorised_role_access"));
            return false;
        } else {
            return true;
        }
    }

    /**
     * The SSO id is resolved to the numeric login-session id first. When that id is null, nothing
     * is written and the returned details carry an empty connection id and no resource URI, so
     * callers must treat "" as failure.
     */
    public static GSSessionDetails createGatewaySession(Long resourceId, String jSessionId) throws Exception {

        DataObject gatewaySessionDO = PersistenceHandler.getNewDO();
        Long JsessionId = AuditUtils.getSessionIdFromSSO(jSessionId);
        GSSessionDetails gsSessionDetails = new GSSessionDetails();
        if (JsessionId == null) {
            gsSessionDetails.setConnectionId("");
            return gsSessionDetails;
        }
        Row gatewayConnectionDetailRow = new Row("AMP_HTTPS_GATEWAY_SESSION_DETAILS");
        gatewayConnectionDetailRow.set("RESOURCE_ID", resourceId);
        gatewayConnectionDetailRow.set("JSESSION_ID", JsessionId);
        gatewaySessionDO.addRow(gatewayConnectionDetailRow);
        // The updated DataObject returned here holds the generated SESSION_ID; reassigning it is
        // what lets getFirstValue below read that id.
        gatewaySessionDO = PersistenceHandler.update(gatewaySessionDO);

        Long generatedConnectionId = (Long) gatewaySessionDO.getFirstValue("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "SESSION_ID");
        // Example: SESSION_ID 42 becomes the SHA-256 hex of the string "42", which is 64 lowercase
        // hex characters and so matches group 1 of the URL pattern.
        String gatewayConnectionId = generateGatewaySessionId(generatedConnectionId);

        // A second write is needed because the hash can only be computed after the insert has
        // produced the id; until this update runs, the row has no connection id.
        UpdateQueryImpl query = new UpdateQueryImpl("AMP_HTTPS_GATEWAY_SESSION_DETAILS");
        Column column = new Column("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "SESSION_ID");
        Criteria crit = new Criteria(column, generatedConnectionId, 0);
        query.setCriteria(crit);
        query.setUpdateColumn("GATEWAY_CONNECTION_ID", gatewayConnectionId);
        PersistenceHandler.persistence.update(query);

        // The path for the first request through the gateway, returned with the connection id so
        // the caller can build the full gateway URL.
        String resourceUrl = AMPPAMConnector.ampPamAccess.getConnectionPathForFirstTime(resourceId);
        gsSessionDetails.setResourceUri(resourceUrl);
        gsSessionDetails.setConnectionId(gatewayConnectionId);
        return gsSessionDetails;
    }

    /**
     * Returns RESOURCE_ID from the first row whose connection id matches, or null when nothing
     * matches or the query throws; the error is logged at INFO.
     */
    public static Long getGatewayResourceId(String gatewayConnectionId) {
        try {
            SelectQueryImpl queryImpl = getBasicResourceIdFromGSIDQuery(gatewayConnectionId);
            DataObject ResourceDetails = PersistenceHandler.persistence.get(queryImpl);
            Iterator iterator = ResourceDetails.getRows("AMP_HTTPS_GATEWAY_SESSION_DETAILS");
            if (!iterator.hasNext()) {
                return null;
            }
            Row row = (Row) iterator.next();
            return row.getLong("RESOURCE_ID");
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Lists every gateway session of one login session. A null result gives INTERNALERROR, a
     * result without the session table gives NOTFOUND, and otherwise OK with the array. Any
     * exception gives INTERNALERROR with an empty array.
     */
    public static HttpsGatewayAPIResponse getHttpsGatewayConnectionDetails(Long jSessionId) {

        try {

            SelectQueryImpl queryImpl = getConnectionDetailsFromSessionId(jSessionId);
            DataObject resourceDetails = PersistenceHandler.persistence.get(queryImpl);

            if (resourceDetails == null) {
                return HttpsGatewayAPIUtils.getApiResponse(HttpsGatewayAPIConstants.INTERNALERROR);
            }

            if (!resourceDetails.containsTable("AMP_HTTPS_GATEWAY_SESSION_DETAILS")) {
                return HttpsGatewayAPIUtils.getApiResponse(HttpsGatewayAPIConstants.NOTFOUND);
            }

            JSONArray connection = getConnectionArray(resourceDetails);
            return HttpsGatewayAPIUtils.getApiResponse(connection, HttpsGatewayAPIConstants.OK);
        } catch (Exception exception) {
            logger.log(Level.INFO, exception.getMessage(), exception);
            return HttpsGatewayAPIUtils.getApiResponse(new JSONArray(), HttpsGatewayAPIConstants.INTERNALERROR);
        }
    }

    /**
     * Each row becomes {resourceId, uri}, where uri is "GS_" + connection id + "_/". That is the
     * path segment the URL pattern matches once a leading slash is added.
     */
    private static JSONArray getConnectionArray(DataObject resourceDetails) throws Exception {

        JSONArray connections = new JSONArray();
        resourceDetails.getRowsAsStream("AMP_HTTPS_GATEWAY_SESSION_DETAILS").forEach(connectionRow -> {

            JSONObject jsonObject = new JSONObject()
                    .put("resourceId", connectionRow.getLong("RESOURCE_ID"))
                    .put("uri", "GS_" + connectionRow.getString("GATEWAY_CONNECTION_ID") + "_/");
            connections.put(jsonObject);
        });

        return connections;
    }

    private static SelectQueryImpl addResourceDetailsJoinToQuery(SelectQueryImpl queryImpl) {

        queryImpl.addSelectColumn(new Column("Ptrx_Resource", "RESOURCEID"));
        queryImpl.addSelectColumn(new Column("Ptrx_Resource", "RESOURCEURL"));

        queryImpl.addJoin(new Join("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "Ptrx_Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCEID"}, 2));
        return queryImpl;
    }

    /**
     * Used by getGatewayResourceId; it selects only the columns of the session table, with no
     * resource join.
     */
    private static SelectQueryImpl getBasicResourceIdFromGSIDQuery(String gatewayConnectionId) {

        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AMP_HTTPS_GATEWAY_SESSION_DETAILS"));
        queryImpl.addSelectColumn(new Column("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "RESOURCE_ID"));
        queryImpl.addSelectColumn(new Column("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "SESSION_ID"));
        queryImpl.addSelectColumn(new Column("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "GATEWAY_CONNECTION_ID"));

        queryImpl.setCriteria(new Criteria(new Column("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "GATEWAY_CONNECTION_ID"), gatewayConnectionId, 0));

        return queryImpl;
    }

    /**
     * Deterministic, so the same session id always gives the same 64-character lowercase hex
     * string; that is why the stored value and the value in the URL agree.
     */
    private static String generateGatewaySessionId(Long generatedSessionId) {
        return DigestUtils.sha256Hex(String.valueOf(generatedSessionId));
    }

    /**
     * True only when the connection id exists and the login session joined to it has exactly this
     * SSO id. This ties a gateway URL to the session that created it. A missing row, a mismatch, a
     * null ssoId or an exception all give false.
     */
    public static boolean isgatewayConnectionIdValid(String gatewayConnectionId, String ssoId) {
        DataObject gatewayConnectionRow = getGatewayConnectionRow(gatewayConnectionId);
        try {
            return !(gatewayConnectionRow == null || !gatewayConnectionRow.getRow("AaaAccHttpSession")
                    .getString("SSO_ID")
                    .equals(ssoId));
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Joins the session row to AaaAccHttpSession on JSESSION_ID = SESSION_ID, so the caller can
     * read the owning SSO_ID. Returns null when no gateway row matches or the query fails.
     */
    private static DataObject getGatewayConnectionRow(String gatewayConnectionId) {

        try {

            SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AMP_HTTPS_GATEWAY_SESSION_DETAILS"));
            queryImpl.addSelectColumn(Column.getColumn("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "*"));
            queryImpl.addSelectColumn(Column.getColumn("AaaAccHttpSession", "*"));
            queryImpl.addJoin(new Join("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "AaaAccHttpSession", new String[]{"JSESSION_ID"}, new String[]{"SESSION_ID"}, 2));
            queryImpl.setCriteria(new Criteria(new Column("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "GATEWAY_CONNECTION_ID"), gatewayConnectionId, 0));

            DataObject ResourceDetails = PersistenceHandler.persistence.get(queryImpl);
            if (!ResourceDetails.containsTable("AMP_HTTPS_GATEWAY_SESSION_DETAILS")) {
                return null;
            }
            return ResourceDetails;

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return null;
    }

    /**
     * The alphanumeric id is mapped to the internal org id. Only a valid org is stored as the
     * current organization for this thread, so later calls on the same thread see it. A null or
     * invalid id returns false and leaves the thread-local unchanged.
     */
    public static boolean isOrgInCookieValid(String orgAlphaNumId) {

        if (orgAlphaNumId != null) {
            String orgId = OrganizationUtil.getOrgId(orgAlphaNumId);
            if (!MSPUtil.isValid(orgId)) {
                return false;
            }
            PMPThreadLocal.setOrganization(orgId);
            return true;
        }
        return false;
    }

    public static Pattern getConnectionUrlPattern() {
        return connectionUrlPatternObject;
    }

    /**
     * The result always has isServerRunning. Only when the jump server runs does it add port,
     * server name and URL path, create the session, write the audit row and store the current org.
     * When the server is down, no session or audit is created.
     */
    public static JSONObject getGatewayConnectionDetailsJson(Long resourceId, String jSessionSSO, String ipAddress, int clientType, Long accountId) throws Exception {
        JSONObject json = new JSONObject();
        JSONObject connectionDetails = new JSONObject();

        String gatewaySessionUrlPath = "";

        Boolean serverStatus = HttpJumpServerUtil.isJumpServerRunning(true);
        connectionDetails.put("isServerRunning", serverStatus);
        if (serverStatus) {
            connectionDetails.put("jumpServerPort", HttpJumpServerUtil.getJumpServerPort(true));
            connectionDetails.put("serverName", ClientUtil.getServerName());
            connectionDetails.put("urlPath", "");

            gatewaySessionUrlPath = InterceptorProvider.createHttpsGatewaySession(resourceId, jSessionSSO, accountId);
            connectionDetails.put("urlPath", gatewaySessionUrlPath);

            String userName = AuthUtil.getUserCredential().getLoginName();
            String resourceName = PersistenceHandler.getResourceName(resourceId);
            String operationType = AMPAuditConstants.proxyConnectionAccessed;
            String accountName = I18NUserUtil.getMsg("java.AddAccountAction.NA");
            // Without an account id, the audit records the localized NA text as the account name.
            if (accountId != null) {
                accountName = PMPUtils.getAccountName(accountId);
            }

            PersistenceHandler.resourceAudit(resourceName, accountName, userName, ipAddress, operationType, "REASON_TBC", clientType);

            // Stores the thread's current org against this login session so later gateway requests
            // on the session can find which organization it belongs to.
            MSPUtil.setCurrentOrgIdAgainstSessioInDB(jSessionSSO, MSPUtil.getOrgIdFromThreadLocal());

        }
        json.put("connectionDetails", connectionDetails);
        return json;
    }

    /**
     * Matches on the numeric JSESSION_ID rather than the SSO string; callers holding an SSO id
     * must resolve it first.
     */
    private static SelectQueryImpl getConnectionDetailsFromSessionId(Long jSessionId) {

        SelectQueryImpl queryImpl = new SelectQueryImpl(new Table("AMP_HTTPS_GATEWAY_SESSION_DETAILS"));
        queryImpl.addSelectColumn(new Column("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "RESOURCE_ID"));
        queryImpl.addSelectColumn(new Column("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "SESSION_ID"));
        queryImpl.addSelectColumn(new Column("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "GATEWAY_CONNECTION_ID"));
        queryImpl.setCriteria(new Criteria(new Column("AMP_HTTPS_GATEWAY_SESSION_DETAILS", "JSESSION_ID"), jSessionId, 0));

        return queryImpl;
    }

    /**
     * Fixed reply with status false and the localized message about enabling session recording; it
     * does no lookup.
     */
    public static JSONObject getGatewayResponseForAddon() throws Exception {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("status", false);
        jsonObject.put("message", I18NUserUtil.getMsg("jsp.gateway.sesssionRecording.enable"));
        return jsonObject;

    }

}
