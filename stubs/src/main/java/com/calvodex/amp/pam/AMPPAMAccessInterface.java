// Stand-in for com.calvodex.amp.pam.AMPPAMAccessInterface, the hook through which the maker's AMP module calls this module: the methods AMPAccessUtil implements.
package com.calvodex.amp.pam;

import com.adventnet.ds.query.SelectQueryImpl;
import com.calvodex.amp.proxyServer.entity.GSSessionDetails;
import com.calvodex.amp.restapi.entity.HttpsGatewayAPIResponse;
import com.predic8.membrane.core.exchange.Exchange;

import java.util.function.Function;
import java.util.regex.Pattern;

public interface AMPPAMAccessInterface {
    boolean isHttpsResourceAccessible(Exchange exchange, Long resourceId, Long userId) throws Exception;
    boolean isHttpsResourceAccessible(Long resourceId, Long userId) throws Exception;
    boolean isTargetConnectionValid(Long resourceId, String ssoId) throws Exception;
    String getTargetUrl(Long resourceId) throws Exception;
    boolean isUserHasFeatureRole(Exchange exchange, Long resourceId, Long userId) throws Exception;
    int getDefaultProxyPort(Boolean isSecure);
    Long getResourceIdFromGatewayConnectionId(String gatewayConnectionId);
    boolean isgatewayConnectionIdValid(String gatewayConnectionId, String ssoId, String orgAlphaNumId);
    Pattern getHttpsGatewayServerConnectionUrlPattern();
    GSSessionDetails createGatewaySession(Long resourceId, String jSessionId) throws Exception;
    String getConnectionPathForFirstTime(Long resourceId);
    Function<SelectQueryImpl, SelectQueryImpl> getResourceDetailsJoin();
    String getProxyResourceTable();
    String getProxyResourceUrlcolumn();
    HttpsGatewayAPIResponse getHttpsGatewayConnectionDetails(Long jSessionId);
    Function<SelectQueryImpl, SelectQueryImpl> getCurrentOrgDetailsJoin();
    String getCurrentOrgTable();
}
