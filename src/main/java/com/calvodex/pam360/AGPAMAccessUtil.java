package com.calvodex.pam360;

import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPThreadLocal;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.appgateway.general.AppgatewayUIUtils;
import com.adventnet.passtrix.appgateway.probe.AppGatewayServerUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.PrivacySettingUtil;
import com.adventnet.passtrix.mq.AGNotificationImpl;
import com.adventnet.passtrix.server.util.ServerUtil;
import com.calvodex.appgateway.cli.components.probe.AGPAMAccessInterface;
import com.calvodex.appgateway.cli.components.versioning.AgCLIVersioning;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

/**
 * Adapter that exposes PAM-side audit, version, server and organization helpers to the app gateway
 * through AGPAMAccessInterface.
 */
public class AGPAMAccessUtil implements AGPAMAccessInterface {

    private static AGPAMAccessUtil instance = null;

    public static AGPAMAccessUtil getInstance(){

        if(instance==null){
            instance = new AGPAMAccessUtil();
        }return instance;
    }

    private static final Logger LOGGER = Logger.getLogger(AGPAMAccessUtil.class.getName());

    public void resourceAuditForTaskExpiry(Long gatewayId, Long taskId, String cause) {
        AppgatewayUIUtils.captureResourceAudit(gatewayId, taskId, cause);
    }

    public void resourceAuditForAGDisabled(Long gatewayId, Long taskId) {
        AppgatewayUIUtils.captureResourceAudit(gatewayId, taskId, null);
    }

    public void mapTaskIdAndUserId(Long uiTaskId) {
        AppgatewayUIUtils.mapTaskIdUserId(uiTaskId);
    }

    /**
     * The decrypted gateway key's UTF-8 bytes become the HMAC-SHA512 key as they are, so a
     * 32-character ASCII key gives a 32-byte key. An empty decrypted string makes SecretKeySpec
     * throw IllegalArgumentException.
     */
    public SecretKey getSaltForAuthToken() {
        String decryptedSalt = PasstrixCryptoUtil.decrypt(AppGatewayServerUtils.getAppGatewayEncKey());
        byte[] saltBytes = decryptedSalt.getBytes(StandardCharsets.UTF_8);
        return new SecretKeySpec(saltBytes, "HmacSHA512");
    }

    /**
     * Any exception is logged and reported as false, so callers only ever get true or false.
     */
    public boolean isValidAGServer(){
        try{
            boolean isValidAGServer = AGNotificationImpl.isValidAGServer();
            if (isValidAGServer) {
                return true;
            }
        }catch(Exception e) {
            LOGGER.log(Level.INFO, "Exception while checking isValidAGServer()"+e.getMessage());
        }
        LOGGER.log(Level.INFO, "Current server is not a primary server");
        return false;
    }
    /**
     * On any exception this returns 0L instead of throwing.
     */
    public Long getCurrentPamServerId(){
        try{
            Long serverId = ServerUtil.getServerId(ClientUtil.getServerName());
            LOGGER.log(Level.INFO,"getCurrentPamServerId: returning pamServerId={0}", serverId);
            return serverId;
        }catch(Exception e){
            LOGGER.log(Level.INFO,"Exception while getting current PAM server ID: " + e.getMessage());
        }
        return 0L;
    }

    /**
     * Matches only by Double equality against the supported list, so 2.1 must appear exactly as
     * 2.1. Any exception is logged and treated as a mismatch.
     */
    public boolean isAGVersionMatched(Double agVersion){
        try{
            ArrayList<Double> pamAGVersion = AgCLIVersioning.getSupportedVersion();
            if(pamAGVersion.contains(agVersion)){
                return true;
            }
        }catch(Exception e){
            LOGGER.log(Level.INFO,"Exception while checking isValidAGServer()" +e.getMessage());
        }LOGGER.log(Level.INFO,"Appgateway server version and PAM supported appgateway version mismatched." );
        return false;
    }

    /**
     * Unlike the checks above, a failure here is rethrown as a RuntimeException rather than read
     * as false.
     */
    public boolean isAppGatewayDisabledInEmergencyMeasures() {
        try {
            if(!PrivacySettingUtil.isAppGatewayBlocked) {
                return false;
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The audit is recorded under the localized system user name, and the reason text carries the
     * gateway name. Any failure is rethrown unchecked.
     */
    public void userAuditForUnAuthorizedAccess(Long appGatewayId, HttpServletRequest request) {
        try{
            String appGatewayName = AppgatewayUIUtils.getAppGatewayName(appGatewayId);
            String userName = I18NUserUtil.getMsg("java.PMPPDFTheme.System");
            String ipAddr = ClientUtil.getRemoteHost(request);
            PersistenceHandler.userAudit("N/A", userName, ipAddr, AuditConstants.accessForbidden, I18NUserUtil.getMsg("java.auditreason.invalidGatewayId.unauthorizedAccess", appGatewayName));
        } catch (Exception exception){
            throw new RuntimeException(exception);
        }
    }

    /**
     * Binds the current thread to the task's organization and keeps organization filtering on. A
     * null orgId is stored as the text "null".
     */
    public void setOrgProps(Long taskId) {
        Long orgId = MSPUtil.getOrgIdForGivenId(taskId);
        PMPThreadLocal.setOrganization(String.valueOf(orgId));
        PMPThreadLocal.setSkipOrganizationFilter("false");
    }
}
