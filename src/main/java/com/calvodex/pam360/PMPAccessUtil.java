/*
 * Gives callers one entry point into many privileged-access features: ADMP and local group
 * elevation, domain JIT, privilege elevation, remote connect and its proxy, circuit integration,
 * Kubernetes secrets, RPA, vulnerability scanners and log forwarding. Callers get the shared
 * object through getInstance and then call its methods. Nearly every method passes its arguments
 * unchanged to a static helper and returns that helper's result. The class holds no state besides
 * the lazily created instance and a logger. Error handling differs by method: some let exceptions
 * through, some log and rethrow, and others log and return null, false or an empty string, so
 * callers must check for those values.
 */
package com.calvodex.pam360;

import com.adventnet.passtrix.azuread.MicrosoftSentinelLogIngestionClient;
import com.adventnet.passtrix.pam.PAMAccessInterface;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.appgateway.cli.AgAPI;
import com.calvodex.pam360.agent.AgentUtil;
import com.calvodex.pam360.applicationgateway.fallback.jit.DomainJITGroupsFallback;
import com.calvodex.pam360.containerplatforms.ContainerPlatformClientUtil;
import com.calvodex.pam360.containerplatforms.kubernetes.client.ClientUtils;
import com.calvodex.pam360.containerplatforms.kubernetes.utils.KubernetesUtils;
import com.calvodex.pam360.elevation.DomainJITCore;
import com.calvodex.pam360.elevation.DomainJITUtils;
import com.calvodex.pam360.elevation.LocalGroupElevation;
import com.calvodex.pam360.integration.ACPIntegrationUtil;
import com.calvodex.pam360.integration.ADMPIntegrationUtil;
import com.calvodex.pam360.integration.AnalyticPlusIntegrationUtil;
import com.calvodex.pam360.integration.pta.QntrlDataCache;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;
import com.calvodex.pam360.privilegeelevation.SSPELinuxDBUtil;
import com.calvodex.pam360.privilegeelevation.SSPrivilegeElevationUtil;
import com.calvodex.pam360.proxyserver.HttpsProxyUtil;
import com.calvodex.pam360.remoteconnect.RemoteConnectDBUtil;
import com.calvodex.pam360.remoteconnect.RemoteConnectProxyUtil;
import com.calvodex.pam360.remoteconnect.RemoteConnectUtil;
import com.calvodex.pam360.utils.ApplicationConnectionUtils;
import com.calvodex.pam360.utils.PAMUtil;
import com.calvodex.pam360.utils.PamSnmpTrapOID;
import com.calvodex.pam360.utils.RPAIntegrationUtil;
import com.calvodex.pam360.utils.VulnerabilityScannerIntegrationUtil;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PMPAccessUtil implements PAMAccessInterface {

	/**
	 * Private, so getInstance is the only way to obtain an object; the constructor does no work,
	 * so creating one has no side effects.
	 */
	private PMPAccessUtil() {
		
	}
	
	/**
	 * Holds the shared object once getInstance has been called; it stays null until the first
	 * call.
	 */
	private static PMPAccessUtil instance = null;
	/**
	 * Shared logger for the catch blocks below; methods log at SEVERE or INFO depending on the
	 * call and attach the exception, so the stack trace is kept.
	 */
	private static Logger logger = Logger.getLogger(PMPAccessUtil.class.getName());
	
	/**
	 * Creates the object on the first call and returns that same object on every later call.
	 */
	public static PMPAccessUtil getInstance(){
		if (instance == null) {
			instance = new PMPAccessUtil();
		}
		
		return instance;
	}
	
	/**
	 * Pushes a reset password only to the vulnerability scanner integrations;
	 * updateRemotePasswordsForIntegrationApps also updates Kubernetes secrets, and
	 * updateLocalPasswordsForIntegrationApps updates only the secrets.
	 */
	public void updateRemotePasswordsForVulScanners(JSONObject resetMap, String loginName, String ipAddress, String hostName, String account) {
		VulnerabilityScannerIntegrationUtil.updateRemotePasswordsForVulScanners(resetMap,loginName,ipAddress,hostName, account);
	}

	/**
	 * Updates the scanners first and then the Kubernetes secrets, with the same five arguments;
	 * nothing is caught here, so an unchecked exception from the scanner step stops the secret
	 * step from running.
	 */
	public void updateRemotePasswordsForIntegrationApps(JSONObject resetMap, String loginName, String ipAddress,String hostName, String account) {
		VulnerabilityScannerIntegrationUtil.updateRemotePasswordsForVulScanners(resetMap,loginName,ipAddress,hostName, account);
		KubernetesUtils.updatePasswordToK8sSecrets(resetMap, loginName, ipAddress, hostName, account);
	}

	public String getADMPGroupList(Long resId, Long index, Long range, String search, String selectedGroups) {

		return ADMPIntegrationUtil.getADMPGroupList(resId, index, range, search, selectedGroups);
	}

	/**
	 * Returns the helper's success flag; no exception is caught here, so failures surface to the
	 * caller unless the helper handles them itself.
	 */
	@Override
	public boolean addADMPActions(Long domainUserId, Long resourceId, Long elevateAccounId, Long accessControlId, Long fetchGrpResourceId) {
		return ADMPIntegrationUtil.addADMPActions(domainUserId, resourceId, elevateAccounId, accessControlId, fetchGrpResourceId);
	}

	public boolean removeADMPActions(Long resourceId, Long elevateAccounId, Long accessControlId) {
		return ADMPIntegrationUtil.removeADMPActions(resourceId, elevateAccounId, accessControlId);
	}

    /**
     * Takes password IDs as strings, while the local-group counterpart
     * removeLocalGroupatAccResDelete takes a Long array; both also forward the deleting user, the
     * client IP and the delete type.
     */
    public void removeADMPatAccResDelete(String[] passIds, String loginUser, String ipAddress, Long deleteType) {
		ADMPIntegrationUtil.removeADMPatAccResDelete(passIds, loginUser, ipAddress, deleteType);
	}

	public void addADMPFeatures(HashMap<String, Boolean> admpFeaturesList, Long accessControlId) {
		ADMPIntegrationUtil.addADMPFeatures(admpFeaturesList, accessControlId);
	}

    public void addADMPSelectedGRoups(String admpGrpElevationList, Long resId, Long accessControlId) {
		ADMPIntegrationUtil.addADMPSelectedGRoups(admpGrpElevationList, resId, accessControlId);
    }

	/**
	 * Interface method; this class keeps no cached answer, so each call asks the helper again.
	 */
	@Override
	public boolean isADMPConfigured() {
		return ADMPIntegrationUtil.isADMPConfigured();
	}

	/**
	 * Returns a raw HashMap, so keys and value types are unchecked here and callers must know what
	 * the helper puts in.
	 */
	public HashMap getADMPIntegrationData(Long accessControlId) {
		return ADMPIntegrationUtil.getADMPIntegrationData(accessControlId);
	}

	public JSONObject getADMPIntegrationDetailsasJson(String pmpAppAdmp) {
		return ADMPIntegrationUtil.getADMPIntegrationDetailsasJson(pmpAppAdmp);
	}

	public JSONArray fetchAdmpDomainDetails() {
		return ADMPIntegrationUtil.fetchAdmpDomainDetails();
	}

	/**
	 * Forwards the logged-in user and IP along with the domain list and returns the helper's
	 * success flag.
	 */
	public boolean updateAdmpDomainDetailsInPMP(JSONArray admpDomainList,String loggedInUser,String ipAddress) {
		return ADMPIntegrationUtil.updateAdmpDomainDetailsInPMP(admpDomainList,loggedInUser,ipAddress);
	}

	public JSONArray getAdmpDomainDetails(Long resourceId) {
		return ADMPIntegrationUtil.getAdmpDomainDetails(resourceId);
	}

	public JSONObject getADMPDomainMappingDetails(String resId){
		return ADMPIntegrationUtil.getADMPDomainMappingDetails(resId);
	}

	public boolean updateADMPDomainMapping(Long resourceId,Long admpAcessControlId,Long accessControlId){
		return ADMPIntegrationUtil.updateADMPDomainMapping(resourceId,admpAcessControlId,accessControlId);
	}

	/**
	 * Passes the password straight through; this class neither logs nor stores it.
	 */
	public boolean updateDomainPasswordInADMP(Long resourceId,Long accountId,String password){
		return ADMPIntegrationUtil.updateDomainPasswordInADMP(resourceId,accountId,password);
	}

	public boolean deleteADMPDomainMapping(Long admpAccessControlId) {
		return ADMPIntegrationUtil.deleteADMPDomainMapping(admpAccessControlId);
	}

	public String getADMPSelectedGroups(Long accessControlId) {
		return ADMPIntegrationUtil.getADMPSelectedGroups(accessControlId);
	}

	/**
	 * Delegates to removeAnalyticsPlusReports; the InPAM suffix exists only in this method's name.
	 */
	public void removeAnalyticsPlusReportsInPAM() {
		AnalyticPlusIntegrationUtil.removeAnalyticsPlusReports();
	}

	public boolean validateRPAHostInfo(String rpaHost, String remoteHost) {
		return RPAIntegrationUtil.validateRPAHostInfo(rpaHost, remoteHost);
	}

	/**
	 * Logs the failure at INFO with its stack trace and rethrows the same exception, so the
	 * failure is recorded and callers still see it.
	 */
	public JSONObject validateRPAAppTokenInfo(Long rpaId, String token) throws Exception {
		try{
			return RPAIntegrationUtil.validateRPAAppTokenInfo(rpaId, token);
		}catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * Unlike validateRPAAppTokenInfo, a failure here is logged and swallowed and the method
	 * returns null, so a null result means either a helper failure or a null name from the helper.
	 */
	public String getRPAAppNameWithId(String rpaResourceId) {
		try{
			return RPAIntegrationUtil.getRPAAppNameWithId(rpaResourceId);
		}catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return null;
	}

	/**
	 * The local group elevation methods below all pass through to LocalGroupElevation.
	 */
	public HashMap getLocalGroupData(Long accessControleId){
		return LocalGroupElevation.getLocalGroupData(accessControleId);
	}

	public String getLocalSelectedGroups(Long accessControlId){
		return LocalGroupElevation.getLocalSelectedGroups(accessControlId);
	}

	public String getLocalGroupList(Long resourceId, String sortingOrder, boolean sorting){
		return LocalGroupElevation.getLocalGroupList(resourceId, sortingOrder, sorting);
	}

	public void addLocalGroupFeatures(HashMap<String, Boolean> localFeaturesList,Long accessControlId){
		LocalGroupElevation.addLocalGroupFeatures(localFeaturesList, accessControlId);
	}

	public void addLocalSelectedGroups(String localGrpElevationList, Long accessControlId){
		LocalGroupElevation.addLocalSelectedGroups(localGrpElevationList, accessControlId);
	}

	/**
	 * Returns the helper's flag; clientType is an int code forwarded unchanged, and the remove
	 * counterpart below takes the same resource, account and client type but no domain user.
	 */
	public boolean addLocalGroupActions(Long domainUserId, Long resourceId, Long elevateAccounId, int clientType){
		return LocalGroupElevation.addLocalGroupActions(domainUserId, resourceId, elevateAccounId, clientType);
	}

	public boolean removeLocalGroupActions(Long resourceId, Long elevateAccounId, int clientType){
		return LocalGroupElevation.removeLocalGroupActions(resourceId, elevateAccounId,clientType);
	}

	/**
	 * Takes password IDs as a Long array, unlike the ADMP variant, which takes strings.
	 */
	public void removeLocalGroupatAccResDelete(Long[] passIds, String loginUser, String ipAddress,Long deleteType, int clientType){
		LocalGroupElevation.removeLocalGroupatAccResDelete(passIds, loginUser, ipAddress, deleteType, clientType);
	}

	public void updateActiveLSPSession(Long accessControlId) {
		LocalGroupElevation.updateActiveLSPSession(accessControlId);
	}

	/**
	 * The no-argument overload and the long overload below reach different helper methods; the
	 * long parameter cannot hold null, so passing a null Long throws NullPointerException on
	 * unboxing at the call site.
	 */
	public void deleteActiveLSPSession() {
		LocalGroupElevation.deleteActiveLSPSession();
	}

	public void deleteActiveLSPSession(long accessControlId) {
		LocalGroupElevation.deleteActiveLSPSession(accessControlId);
	}

	/**
	 * Lookup errors are printed to standard error, not to the logger, and null is returned; the
	 * local starts at null so that the failure path returns it.
	 */
	public String getPamSnmpTrapOID(String trapOID){
		String resourceString = null;
		try {
			resourceString = PamSnmpTrapOID.getTrapOID(trapOID);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resourceString;
	}
	
	/**
	 * Failures are logged at SEVERE and yield null, so a null result covers both a failed lookup
	 * and a helper that returned null.
	 */
	@Override
	public JSONObject getResElevationAccountID(Long resourceID){
		try {
			return SSPrivilegeElevationUtil.getResElevationAccount(resourceID);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns an empty string, not null, when the helper throws, so callers need to test for empty
	 * to detect a failure.
	 */
	public String getPrivilegeAccPassword(String IP, String agent, String gAccount, String userName, String loginUser,
			String hashValue, String machineID, Long accId) {
		try {
			return AgentUtil.getPrivilegeAccountPassword(IP, agent, gAccount, userName, loginUser, hashValue,
					machineID, accId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return "";
	}

	/**
	 * Exceptions are logged and swallowed, so the caller gets no signal whether the status update
	 * happened.
	 */
	public void updateApplicationElevationStatus(String ipAddress, String agentVersion, String executionMode, String essManagedId, String login, String executionContext, String applicationPath,String controlId) {
		try {
			AgentUtil.updateApplicationElevationStatus(ipAddress, agentVersion, executionMode, essManagedId, login,
					executionContext, applicationPath, controlId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
	}

	/**
	 * Returns the helper's boxed Boolean; no exception is caught here.
	 */
	public Boolean updateReselevationTrash(DataObject trashDataObject, Timestamp delTime, Long groupId, Long deletedBybyId, Long resourceId, String resName, Boolean isAudit) {
		return SSPrivilegeElevationUtil.updateReselevationTrash(trashDataObject,delTime,groupId,deletedBybyId,resourceId,resName,isAudit);
	}

	/**
	 * Starts from false so that a thrown exception yields false; a false result therefore means
	 * either that the helper reported no update or that it failed.
	 */
	public boolean updateUserRemoteConnectAccessStatus(Long userId, boolean isActive) {
		boolean isRemoteConnectStatusUpdated = false;
		try {
			isRemoteConnectStatusUpdated = RemoteConnectUtil.updateUserRemoteConnectAccessStatus(userId, isActive);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return isRemoteConnectStatusUpdated;
	}

	/**
	 * Returns false when the check throws, so an error ends in access being refused.
	 */
	@Override
	public boolean isRemoteConnectAccessAllowed(Long userId) {
		try {
			return RemoteConnectUtil.isRemoteConnectAccessAllowed(userId);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return false;
	}

	/**
	 * Hands the JSON array straight to the log ingestion client; nothing is caught, so any
	 * exception the client throws reaches the caller.
	 */
	public void sendMessageToSentinel(JSONArray sentinelRAWLog) {
		MicrosoftSentinelLogIngestionClient.sendLogsToSentinel(sentinelRAWLog);
	}

	public void updateLocalPasswordsForIntegrationApps(JSONObject resetMap, String loginName, String ipAddress,String hostName, String account){
		KubernetesUtils.updatePasswordToK8sSecrets(resetMap, loginName, ipAddress, hostName, account);
	}

	/**
	 * True only when the Kubernetes app is enabled and the account has no mapping. Example: app
	 * enabled and account mapped gives true && !true, which is false. If the app is disabled the
	 * result is false, and doesAccountHasMapping is not called, because && stops at the first
	 * false.
	 */
	public boolean isK8sEnabled(String accountId) {
		return (ContainerPlatformClientUtil.isAppEnabled("Kubernetes") && !ClientUtils.doesAccountHasMapping(accountId));
	}
	
	/**
	 * Forwards to prePopulateTable and lets any exception through.
	 */
	public void PrepopulatePAMTables() throws Exception {
		PAMUtil.prePopulateTable();
	}

	/**
	 * Resource-level check; the account-level check below adds an account ID, and both forward the
	 * command and working directory as given.
	 */
	public boolean isCommandAllowedForResource(Long resourceID, String command, String workingDirectory) {
		return SSPELinuxDBUtil.isCommandAllowedForResource(resourceID , command, workingDirectory);
	}

	public boolean isCommandAllowedForAccount(Long resourceID, Long accountID, String command, String workingDirectory) {
		return SSPELinuxDBUtil.isCommandAllowedForAccount(resourceID , accountID , command, workingDirectory);
	}

	/**
	 * Takes the resource ID as a String; failures are logged and give null.
	 */
	public JSONObject getSelectedSSPEAccountForAccount(String resourceID) {
		try {
			return SSPELinuxDBUtil.getSelectedSSPEAccountForAccount(resourceID);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return null;
	}

	public JSONObject getSSPCommands(Long userID, Long accountResourceID, String resourceID) {
		try {
			return SSPrivilegeElevationUtil.getSSPCommands(userID ,accountResourceID, resourceID);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return null;
	}

	/**
	 * Returns null, not an empty set, on failure, so callers that iterate the result must check
	 * for null first.
	 */
	public HashSet<Long> getSSPCommandsAsSet(Long userID, Long accountResourceID) {
		try {
			return SSPrivilegeElevationUtil.getSSPCommandsAsSet(userID ,accountResourceID);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return null;
	}

	/**
	 * Logs failures at INFO rather than SEVERE and returns null; clientType and reliabilityLevel
	 * are forwarded unchanged.
	 */
	public JSONObject getGatewayConnectionDetailsJson(Long userID, String resourceID, String agentName, int clientType, Long reliabilityLevel) {
		try {
			return HttpsProxyUtil.getGatewayConnectionDetailsJson(userID, resourceID, agentName, clientType, reliabilityLevel);
		} catch (Exception exp) {
			logger.log(Level.INFO, exp.getMessage(), exp);
		}
		return null;
	}

	public void logoutACPSession(Long auditResourceId) {
		ACPIntegrationUtil.logoutACPSession(auditResourceId);
	}

	/**
	 * Method to check whether RemoteConnect Tunnel access is allowed for the given user or not
	 * @param userId
	 * @return true if RCTunnel access will be allowed and false if access will not be allowed
	 */
	public boolean isRCTunnelAccessAllowed(Long userId) {
		// Starts at false, so an exception during the check denies tunnel access.
		boolean isRemoteConnectTunnelAccessAllowed = false;
		try {
			isRemoteConnectTunnelAccessAllowed = RemoteConnectProxyUtil.isRCTunnelAccessAllowed(userId);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return isRemoteConnectTunnelAccessAllowed;
	}

	/**
	 * userId is a primitive long, so a null Long from the caller fails with NullPointerException
	 * before this try block runs; a helper failure returns false.
	 */
	public boolean updateUserRCTunnelApiAccessStatus(long userId, boolean isRCTunnelApiAccessAllowed) {
		boolean isRCTunnelApiAccessSet = false;
		try {
			isRCTunnelApiAccessSet = RemoteConnectProxyUtil.updateUserRCTunnelApiAccessStatus(userId, isRCTunnelApiAccessAllowed);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return isRCTunnelApiAccessSet;
	}

	/**
	 * This method and the two after it share one shape: start at false, ask
	 * RemoteConnectProxyUtil, log at SEVERE on error and return the flag, so false also stands for
	 * a failed check.
	 */
	public boolean isRCProxyServerConfigured() {
		boolean isRCProxyServerConfigured = false;
		try {
			isRCProxyServerConfigured = RemoteConnectProxyUtil.isRCProxyServerConfigured();
		} catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return isRCProxyServerConfigured;
	}

	public boolean isResourceConfiguredForRCProxyServer(long resourceId) {
		boolean isResourceConfiguredForRCProxyServer = false;
		try {
			isResourceConfiguredForRCProxyServer = RemoteConnectProxyUtil.isResourceConfiguredForRCProxyServer(resourceId);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return isResourceConfiguredForRCProxyServer;
	}

	public boolean isAccountConfiguredForRCProxyServer(long accountId) {
		boolean isAccountConfiguredForRCProxyServer = false;
		try {
			isAccountConfiguredForRCProxyServer = RemoteConnectProxyUtil.isAccountConfiguredForRCProxyServer(accountId);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, exp.getMessage(), exp);
		}
		return isAccountConfiguredForRCProxyServer;
	}

	public JSONObject getADGroupsList(JSONArray jsonselectedgrouparray, Long resType, String GrpName) {
		return DomainJITCore.getADGroupsList(jsonselectedgrouparray, resType, GrpName);
	}

	/**
	 * Interface method; memberMachineResId and fbActionId are forwarded to the JIT core, and
	 * nothing is caught, so failures reach the caller.
	 */
	@Override
	public void elevateAccount(Long resId, Long accId, Long memberMachineResId, Long fbActionId) {
		DomainJITCore.elevateAccount(resId, accId, memberMachineResId, fbActionId);
	}

	public void delegateAccount(Long resId, Long accId) {
		DomainJITCore.delegateAccount(resId, accId);
	}

	/**
	 * Declares throws Exception, so callers must handle or declare it; the helper's exceptions
	 * pass through unchanged.
	 */
	public Long generateJITSelectedGroupListId(Long oldaccessControlId, Long accessControlId) throws Exception {
		return DomainJITUtils.generateJITSelectedGroupListId(oldaccessControlId, accessControlId);
	}

	public void addJITSelectedGroupInDB(String groupList, Long listID) throws Exception {
		DomainJITUtils.addJITSelectedGroupInDB(groupList, listID);
	}

	@Override
	public void updateJITProductMappingTable(Long oldaccesscontrolid, Long accesscontrolid, String jitType) {
		DomainJITUtils.updateJITProductMappingTable(oldaccesscontrolid, accesscontrolid,jitType);
	}

	@Override
	public String getJITConfigurationType(Long accesscontrolId) {
		return DomainJITUtils.getJITConfigurationType(accesscontrolId);
	}

	@Override
	public boolean isDomainJITConfigured(Long accesscontrolId) {
		return DomainJITUtils.isDomainJITConfigured(accesscontrolId);
	}

	public Long getJITSelectedGroupListId(Long accessControlId) {
		return DomainJITUtils.getJITSelectedGroupListId(accessControlId);
	}

	public JSONArray getJITSelectedGroups(Long groupListId) {
		return DomainJITUtils.getJITSelectedGroups(groupListId);
	}

	public void addADGroupElevationActions(Long loginAccountId, Long selectedDomainAccountId, Long memberMachineId,Long selectedDomainResId) throws Exception { 
		DomainJITUtils.addADGroupElevationActions(loginAccountId, selectedDomainAccountId, memberMachineId, selectedDomainResId);
	}

	/**
	 * Registers a new DomainJITGroupsFallback with the gateway through
	 * registerResultHandler.accept; each call creates and registers another handler object.
	 */
	public void addPAMFallbackAction() {
		AgAPI.registerResultHandler.accept(new DomainJITGroupsFallback());
	}

	/**
	 * The circuit methods that follow forward to the circuit integration helper; most of them
	 * declare throws Exception and let failures through untouched.
	 */
	public String checkAndGetProcessMappedPassword(String name, String host, String operationType)	throws Exception {
		return ZohoCircuitIntegrationUtils.checkAndGetProcessMappedPassword(name, host, operationType);
	}

	@Override
	public Long getPAMCircuitIdFromInstanceId(Long pamCircuitInstanceId) throws Exception {
		return ZohoCircuitIntegrationUtils.getPAMCircuitIdFromInstanceId(pamCircuitInstanceId);
	}

	public String getExecutionInputJSONString(Long userId) throws Exception {
		return ZohoCircuitIntegrationUtils.getExecutionInputJSONString(userId);
	}

	public Row getCircuitDetails(Long circuitID) throws Exception {
		return ZohoCircuitIntegrationUtils.getCircuitDetails(circuitID);
	}

	public void auditPTAActions(Long pamCircuitInstanceId, String installationNo, String accountIdName, Long actionId,
			Long requestedUserId, String circuitName, boolean isCheckout) {
		ZohoCircuitIntegrationUtils.auditPTAActions(pamCircuitInstanceId, installationNo, accountIdName, actionId, requestedUserId, circuitName, isCheckout);
	}

	@Override
	public String getPrimaryBridgeURL() throws Exception {
		return ZohoCircuitIntegrationUtils.getPrimaryBridgeURL();
	}

	public boolean isAccountUsedForPTA(Long accountId) throws Exception {
		return ZohoCircuitIntegrationUtils.isAccountUsedForPTA(accountId);
	}

	public boolean isResourceUsedForPTA(Long resourceId) throws Exception {
		return ZohoCircuitIntegrationUtils.isResourceUsedForPTA(resourceId);
	}

	/**
	 * Returns whatever array the helper builds from the deleted resource IDs; the input array is
	 * handed over as is.
	 */
	public Long[] filterPTAResourceIds(Long[] deletedResourceId) throws Exception {
		return ZohoCircuitIntegrationUtils.filterPTAResourceIds(deletedResourceId);
	}

	public boolean isPTAOwner(Long ownerId) {
		return ZohoCircuitIntegrationUtils.isPTAOwner(ownerId);
	}

	@Override
	public String getBridgeHost(Long bridgeResourceId) throws Exception {
		return ZohoCircuitIntegrationUtils.getBridgeHost(bridgeResourceId);
	}

	public String getBridgeAllowedHostNames(Long bridgeResourceId) throws Exception {
		return ZohoCircuitIntegrationUtils.getBridgeAllowedHostNames(bridgeResourceId);
	}

	@Override
	public String getAccountsDomainForRegionCode(String countryCode) {
		return ZohoCircuitIntegrationUtils.getAccountsDomainForRegionCode(countryCode);
	}

	/**
	 * Reads from the cache singleton instead of the helper and returns the object that
	 * getQntrlDataCopy gives.
	 */
	public JSONObject getQntrlDataFromCache() {
		QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
		return qntrlDataCache.getQntrlDataCopy();
	}

	public String getQntrlAccessTokenValue() throws Exception {
		return ZohoCircuitIntegrationUtils.getQntrlAccessTokenValue();
	}

	public void executeCircuitForSchedule(Long pamCircuitId) throws Exception {
		ZohoCircuitIntegrationUtils.executeCircuitForSchedule(pamCircuitId);
	}
	public void addCircuitDetailsForAccessMapping(Long resId,Long accId,Long checkoutCirId,Long checkinCirId,Long groupID)throws Exception{
		ZohoCircuitIntegrationUtils.addCircuitDetailsForAccessMapping(resId, accId, checkoutCirId, checkinCirId, groupID);
	}

	public  JSONObject getCircuitDetailsForApprovalMapping(Long accountId, Long accessControlId) throws Exception {
			return ZohoCircuitIntegrationUtils.getCircuitDetailsForApprovalMapping(accountId,accessControlId);
	}

	/**
	 * Delegates to getOwnedCircuits, so the result holds the circuits the helper reports for this
	 * user as owner.
	 */
	public JSONObject getAccessibleCircuits(Long userId) throws Exception {
		return ZohoCircuitIntegrationUtils.getOwnedCircuits(userId);
	}

	public JSONObject getCircuitDetailsForAccessControl(Long accessControlId,boolean isPersonal){
		return ZohoCircuitIntegrationUtils.getCircuitDetailsForAccessControl(accessControlId,isPersonal);
	}

	public void addCircuitDetailsForAccessControl(Long accessControlId, Long accId, Long checkOutCircuitId, Long checkinCircuitId, Long loginAccountGroupID, boolean isPersonal, JSONObject privilegeIdMapper) throws Exception{
		ZohoCircuitIntegrationUtils.addCircuitDetailsForAccessControl(accessControlId,accId,checkOutCircuitId,checkinCircuitId,loginAccountGroupID,isPersonal,privilegeIdMapper);
	}

	/**
	 * resourceId, accountId and loginAccGroupId are primitive longs, so null Long arguments fail
	 * on unboxing before the helper runs.
	 */
	public void addPrivilegeByCircuit(Long userId,long resourceId,long accountId,long loginAccGroupId,Long deleteType,boolean isCheckedInCircuit) {
		ZohoCircuitIntegrationUtils.addPrivilegeByCircuit(userId,resourceId,accountId,loginAccGroupId,deleteType,isCheckedInCircuit);
	}

	/**
	 * Creates a fresh ApplicationConnectionUtils on each call, because
	 * getResourceTypeforAPPTableName is called on an instance, and returns its JSON directly.
	 */
	public JSONObject getResourceTypeforAPPTableName() {
		ApplicationConnectionUtils applicationConnectionUtils = new ApplicationConnectionUtils();
		return applicationConnectionUtils.getResourceTypeforAPPTableName();
	}

	/**
	 * Forwards the token, user, account and audit session ID to the helper; its exceptions pass
	 * through.
	 */
	public DataObject authenticateRCOneTimeSessionToken(String sessionToken, long userId, long accountId, long auditParameterSessionId) throws Exception {
		return RemoteConnectDBUtil.authenticateRCOneTimeSessionToken(sessionToken, userId, accountId, auditParameterSessionId);
	}

	public void invalidateRCOneTimeSessionToken(DataObject oneTimeSessionTokenMapping) throws Exception {
		RemoteConnectDBUtil.invalidateRCOneTimeSessionToken(oneTimeSessionTokenMapping);
	}

	/**
	 * isOnStatus selects which access state to list; the proxy variant below does the same for
	 * proxy access.
	 */
	public List<Long> getRemoteConnectAccessOnStatus(boolean isOnStatus) {
		return RemoteConnectDBUtil.getRemoteConnectAccessOnStatus(isOnStatus);
	}

	public List<Long> getRemoteConnectProxyAccessOnStatus(boolean isOnStatus) {
		return RemoteConnectDBUtil.getRemoteConnectProxyAccessOnStatus(isOnStatus);
	}

	/**
	 * Each bulk update takes a list of user IDs and applies one target state to all of them.
	 */
	public void updateRemoteConnectAccessStatusInBulk(List<Long> userIdList, boolean isOn) {
		RemoteConnectDBUtil.updateRemoteConnectAccessStatusInBulk(userIdList, isOn);
	}

	public void updateRemoteConnectProxyAccessStatusInBulk(List<Long> userIdList, boolean isOn) {
		RemoteConnectDBUtil.updateRemoteConnectProxyAccessStatusInBulk(userIdList, isOn);
	}

	/**
	 * Three Long IDs are followed by three int IDs and an int resourceId; all seven are forwarded
	 * in order, so the argument order must match the helper's.
	 */
	public Long addRemoteConnectSessionDetails(Long sessionAuditParameterId, Long remoteConnectUserId, Long userSessionId, Long passwordId, int GDIProxyMapId, int ServiceTunnelMapId, int resourceId) throws Exception {
		return RemoteConnectDBUtil.addRemoteConnectSessionDetails(sessionAuditParameterId, remoteConnectUserId, userSessionId, passwordId, GDIProxyMapId, ServiceTunnelMapId, resourceId);
	}

	/**
	 * Forwards to getAutoLogonType with a session ID, while
	 * getRemoteConnectAutoLogonTypeForSession below passes a user ID.
	 */
	public Long getRemoteConnectAutoLogonType(Long sessionId) throws Exception {
		return RemoteConnectDBUtil.getAutoLogonType(sessionId);
	}

	/**
	 * Takes the same arguments as addRemoteConnectSessionDetails but forwards to
	 * addRemoteConnectSessionRecordingDetails.
	 */
	public Long addRemoteConnectRecordingSessionDetails(Long sessionAuditParameterId, Long remoteConnectUserId, Long userSessionId, Long passwordId, int GDIProxyMapId, int ServiceTunnelMapId, int resourceId) throws Exception {
		return RemoteConnectDBUtil.addRemoteConnectSessionRecordingDetails(sessionAuditParameterId, remoteConnectUserId, userSessionId, passwordId, GDIProxyMapId, ServiceTunnelMapId, resourceId);
	}

	public Long getRemoteConnectAutoLogonTypeForSession(Long userId)throws Exception {
		return RemoteConnectDBUtil.getAutoLogonTypeForSession(userId);
	}

}
