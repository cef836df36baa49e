package com.calvodex.pam360;

import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.calvodex.amp.pam.AMPPAMAccessInterface;
import com.calvodex.amp.proxyServer.HttpsTargetConnectionUtil;
import com.calvodex.amp.proxyServer.entity.GSSessionDetails;
import com.calvodex.amp.proxyServer.utils.SingleSessionUtils;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse;
import com.calvodex.pam360.proxyserver.HttpsProxyUtil;
import com.predic8.membrane.core.exchange.Exchange;

import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Adapter that exposes PAM's HTTPS proxy helpers to AMP through AMPPAMAccessInterface.
 */
public class AMPAccessUtil implements AMPPAMAccessInterface {
    private AMPAccessUtil() {}

    private static AMPAccessUtil instance = null;

    /**
     * Lazily creates the single instance. The constructor is private, so this is the only way to
     * obtain one.
     */
    public static AMPAccessUtil getInstance() {
        if (instance == null) {
            instance = new AMPAccessUtil();
        }
        return instance;
    }
    @Override
    public boolean isHttpsResourceAccessible(Exchange exchange, Long resourceId, Long userId) throws Exception {
        return HttpsProxyUtil.isResourceAccessibleForUser(exchange, resourceId, userId);
    }
    @Override
    public boolean isHttpsResourceAccessible(Long resourceId, Long userId) throws Exception {
        return HttpsProxyUtil.isResourceAccessibleForUser(resourceId, userId);
    }
    @Override
    public boolean isTargetConnectionValid(Long resourceId, String ssoId) throws Exception {
        return HttpsProxyUtil.isValid(ssoId);
    }
    @Override
    public String getTargetUrl(Long resourceId) throws Exception {
        return HttpsTargetConnectionUtil.trimHttpConnectionUrl(PMPUtils.getresourceURL(resourceId));
    }
    @Override
    public boolean isUserHasFeatureRole(Exchange exchange,Long resourceId, Long userId) throws Exception {
        return HttpsProxyUtil.httpsProxyAccessRoleCheck(exchange,resourceId, userId);
    }

    /**
     * Secure proxies use 8285 and others use 8286. A null isSecure throws NullPointerException
     * when it is unboxed.
     */
    @Override
    public int getDefaultProxyPort(Boolean isSecure) {
        return isSecure ? 8285 : 8286;
    }
    @Override
    public Long getResourceIdFromGatewayConnectionId(String gatewayConnectionId) {
        return HttpsProxyUtil.getGatewayResourceId(gatewayConnectionId);
    }

    /**
     * The cookie's organization is checked only when MSP is enabled. If that check fails, the
     * connection-id check is skipped.
     */
    @Override
    public boolean isgatewayConnectionIdValid(String gatewayConnectionId, String ssoId, String orgAlphaNumId) {

        if(MSPUtil.isMSPEnabled && !HttpsProxyUtil.isOrgInCookieValid(orgAlphaNumId)){
                return false;
        }return HttpsProxyUtil.isgatewayConnectionIdValid(gatewayConnectionId,ssoId);
    }
    @Override
    public Pattern getHttpsGatewayServerConnectionUrlPattern(){
        return HttpsProxyUtil.getConnectionUrlPattern();
    }
    @Override
    public GSSessionDetails createGatewaySession(Long resourceId, String jSessionId) throws Exception {
        return HttpsProxyUtil.createGatewaySession(resourceId,jSessionId);
    }
    @Override
    public String getConnectionPathForFirstTime(Long resourceId){
        return SingleSessionUtils.getConnectionPathForFirstTime(resourceId);
    }

    /**
     * This delegates to the pam360.proxyserver SingleSessionUtils, not to the imported AMP
     * SingleSessionUtils.
     */
    @Override
    public Function<SelectQueryImpl, SelectQueryImpl> getResourceDetailsJoin() {
        return com.calvodex.pam360.proxyserver.SingleSessionUtils.getResourceDetailsJoin();
    }

    /**
     * These literal names have to match the table and column used by the resource join returned
     * above.
     */
    @Override
    public String getProxyResourceTable() {
        return  "Ptrx_Resource";
    }

    @Override
    public String getProxyResourceUrlcolumn() {
        return  "RESOURCEURL";
    }

    @Override
    public HttpsGatewayAPIResponse getHttpsGatewayConnectionDetails(Long jSessionId) {
       return HttpsProxyUtil.getHttpsGatewayConnectionDetails(jSessionId);
    }

    @Override
    public Function<SelectQueryImpl, SelectQueryImpl> getCurrentOrgDetailsJoin() {
        return com.calvodex.pam360.proxyserver.SingleSessionUtils.getCurrentOrgDetailsJoin();
    }

    /**
     * Must name the same table that getCurrentOrgDetailsJoin joins.
     */
    @Override
    public String getCurrentOrgTable() {
        return "PTRX_CURRENTORGINSESSION";
    }

}
