package com.calvodex.pam360.elevation;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.actions.DomainJITActions;
import com.adventnet.passtrix.agent.utils.AgentDBUtil;
import com.adventnet.passtrix.appgateway.general.AppGatewayMappingUtils;
import com.adventnet.passtrix.appgateway.probe.AppGatewayServerUtils;
import com.adventnet.passtrix.appgateway.task.AGTaskDispatcher;
import com.adventnet.passtrix.appgateway.task.AppGatewayTaskUtils;
import com.adventnet.passtrix.mq.AGNotificationImpl;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.LandingServerUtils;
import com.google.gson.Gson;
import com.calvodex.pam360.applicationgateway.fallback.jit.DomainJITGroupsFallback;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainJITCore {

	private static Logger log = Logger.getLogger(DomainJITUtils.class.getName());

	public static JSONObject getADGroupsList(JSONArray jitUISelectedGroups, Long resourceId, String search) {

		JSONObject tempDataObject = new JSONObject();
		JSONObject domainDataObject = new JSONObject();
		JSONObject resultObj = new JSONObject();
		JSONArray existingGroup = new JSONArray();
		Gson gson = new Gson();

		for (int i = 0; i < jitUISelectedGroups.length(); i++) {
			existingGroup.put(jitUISelectedGroups.getJSONObject(i).getString(DomainJITConstants.NAME));
		}

		List<String> adminDetails = DomainJITUtils.getRemotePasswordResetAccount(resourceId);
		if (adminDetails != null) {
			String adminAccountName = adminDetails.get(0);
			String adminPassword = adminDetails.get(1);
			String dnsName = ResourceUtils.getDNSName(resourceId);
			String criteria = String.format(DomainJITConstants.FETCHADGROUPCRITERIA, escapeFilterValue(search));

			tempDataObject.put(DomainJITConstants.OPERATION_NAME, DomainJITConstants.FETCHUSERGROUP);
			tempDataObject.put(DomainJITConstants.DATA, domainDataObject);
			domainDataObject.put(DomainJITConstants.DNSNAME, DomainJITConstants.LDAP + dnsName);
			domainDataObject.put(DomainJITConstants.USERNAME, adminAccountName);
			domainDataObject.put(DomainJITConstants.CRITERIA, criteria);
			domainDataObject.put(DomainJITConstants.EXISTINGGROUP, existingGroup);

			try {
				if (!AppGatewayMappingUtils.isResourceMappedwithGateway(resourceId)) {
					domainDataObject.put(DomainJITConstants.PASSWORD, adminPassword);
					DomainJITActions domainJITActions = new DomainJITActions(tempDataObject);
					JSONObject jsonObject = domainJITActions.executeNativeConnector();

					DomainJITGroupsFallback taskResult = new DomainJITGroupsFallback();
					resultObj = taskResult.processUserGroupResultDetails(jsonObject, existingGroup);
				} else {
					String osType = PersistenceHandler.getOSType(resourceId);
					boolean isAGSupported = AppGatewayTaskUtils.isAGSupported(osType,
							AppGatewayMappingUtils.getGatewayIdMappedWithResource(resourceId));
					boolean isLandingServerResource = LandingServerUtils.isLandingServerResource(resourceId);
					boolean isAgentResource = AgentDBUtil.isResourceAgentAssociated(resourceId);
					if (isAGSupported && !isLandingServerResource && !isAgentResource) {
						if (AppGatewayServerUtils.isGatewayDisabled(resourceId)) {
							String message = I18NUserUtil.getMsg("jsp.xmlhttp.AjaxResponse.AppGateway_disabled");
							throw new Exception(message);
						}
						CompletableFuture<String> future = AGTaskDispatcher.getInstance()
								.dispatchJobToAppGatewayWithCompletableFutureTask(null, resourceId, tempDataObject,
										"DomainJITTask");
						int waitingSeconds = Integer.parseInt(PasstrixliteUtil
								.getSystemProperty("ag.jit.response.waiting.time", "20")
								.trim());
						if (!AGNotificationImpl.isValidAGServer()) {
							waitingSeconds = Integer.parseInt(PasstrixliteUtil.getSystemProperty(
									"ag.jit.response.waiting.time.in.appscaling", "45").trim());
						}
						try {
							String result = future.get(waitingSeconds, TimeUnit.SECONDS);
							resultObj = new JSONObject(result);
						} catch (TimeoutException e) {
							log.log(Level.SEVERE, String.format("Exception - DomainJITCore - Timeout - %s", e.getMessage()));
							throw e;
						} catch (Exception e) {
							throw e;
						}
					}
				}
			} catch (Exception ex) {
				log.log(Level.SEVERE,
						String.format("Exception - DomainJITCore - getADGroupsList - %s \n%s", ex.getMessage(), ex));
			}
		}
		return resultObj;
	}

	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				sb.append("\\5c");
				break;
			case '(':
				sb.append("\\28");
				break;
			case ')':
				sb.append("\\29");
				break;
			case '\u0000':
				sb.append("\\00");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
	

	public static void elevateAccount(Long resourceId, final Long accountId, final Long accessControlId, Long memberMachineResourceId) {

		try {
			JSONObject dob = new JSONObject();
			JSONObject dataObject = new JSONObject();
			Gson gson = new Gson();
			List<Long> successList = new ArrayList<>();
			String successGroups = DomainJITConstants.EMPTYSTRING;
			String failedGroups = DomainJITConstants.EMPTYSTRING;

			List<String> adminDetails = DomainJITUtils.getRemotePasswordResetAccount(resourceId);
			if (adminDetails != null) {
				String adminAccountName = adminDetails.get(0);
				String adminPassword = adminDetails.get(1);
				String dnsName = ResourceUtils.getDNSName(resourceId);
				String domainName = PMPUtils.getDomainName(resourceId);
				String memberResourceName = ResourceUtils.getDNSName(memberMachineResourceId);
				String accountName = PMPUtils.getAccountName(accountId);

				Long selectedGroupListId = DomainJITUtils.getJITSelectedGroupListId(accessControlId);
				String selectedGroupsGUID = DomainJITUtils.getJITSelectedGroupsGuid(selectedGroupListId);

				if (selectedGroupsGUID.isEmpty()) {
					return;
				} else {

					// Elevating ADMP groups to gain access to the target machine.
					if ("true"
							.equalsIgnoreCase(
									PasstrixliteUtil.getSystemProperty("ADMP.elevate.groups.in.connection", "false"))
							&& !resourceId.equals(memberMachineResourceId)) {

						String memberMachineGroups = getMemberMachineGroupToElevate(memberResourceName, adminAccountName,
								adminPassword, domainName, DomainJITConstants.PAM, resourceId);
						selectedGroupsGUID = DomainJITUtils.getCommonGroupforElevation(selectedGroupsGUID,
								memberMachineGroups);

						if (selectedGroupsGUID.isEmpty()) {
							PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),
									accountName, I18NUtil.getMsg("java.AddAccountAction.NA"),
									I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationFailed,
									I18N.getMsg("java.no.matching.machine.groups"));
							return;
						}

					}
				}
				
				dob.put(DomainJITConstants.OPERATION_NAME, DomainJITConstants.ADDUSERTOGROUPS);
				dob.put(DomainJITConstants.DATA, dataObject);
				dataObject.put(DomainJITConstants.DNSNAME, DomainJITConstants.LDAP + dnsName);
				dataObject.put(DomainJITConstants.USERNAME, adminAccountName);
				dataObject.put(DomainJITConstants.ACCOUNTNAME, accountName);
				dataObject.put(DomainJITConstants.GROUPGUID, selectedGroupsGUID);

				if (AppGatewayMappingUtils.isResourceMappedwithGateway(resourceId)) {
					String osType = PersistenceHandler.getOSType(resourceId);
					boolean isAGSupported = AppGatewayTaskUtils.isAGSupported(osType,
							AppGatewayMappingUtils.getGatewayIdMappedWithResource(resourceId));
					boolean isLandingServerResource = LandingServerUtils.isLandingServerResource(resourceId);
					boolean isAgentResource = AgentDBUtil.isResourceAgentAssociated(resourceId);
					if (isAGSupported && !isLandingServerResource && !isAgentResource) {
						if (AppGatewayServerUtils.isGatewayDisabled(resourceId)) {
							String message = I18NUserUtil.getMsg("jsp.xmlhttp.AjaxResponse.AppGateway_disabled");
							PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),
									PMPUtils.getAccountName(accountId), I18NUtil.getMsg("java.AddAccountAction.NA"),
									I18NUtil.getMsg("java.AddAccountAction.NA"),
									AuditConstants.accountElevationFailed, message);
							return;
						}
						AGTaskDispatcher.getInstance().dispatchJobToAppGatewayWithoutProp(accountId, resourceId, dob,
								"DomainJITTask");
					}
				} else {
					dataObject.put(DomainJITConstants.PASSWORD, adminPassword);
					DomainJITActions domainJITActions = new DomainJITActions(dob);
					JSONObject jsonObject = domainJITActions.executeNativeConnector();

					DomainJITGroupsFallback taskResult = new DomainJITGroupsFallback();
					taskResult.processElevateAccountResult(resourceId, accountId, DomainJITConstants.EMPTYSTRING, jsonObject);
				}
			} else {
				Long selectedGroupListId = DomainJITUtils.getJITSelectedGroupListId(accessControlId);
				String selectedGroupsGUID = DomainJITUtils.getJITSelectedGroupsGuid(selectedGroupListId);
				failedGroups = DomainJITUtils.getJITGroupNameFromSelectedGroups(selectedGroupsGUID);
			}

			if (!successGroups.isEmpty()) {
				PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),
						PMPUtils.getAccountName(accountId), I18NUtil.getMsg("java.AddAccountAction.NA"),
						I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevated, I18N.getMsg(
								"jsp.AccessPolicy.JIT_Elevation_Success", new Object[] { successGroups }));
			}
			if (!failedGroups.isEmpty()) {
				PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),
						PMPUtils.getAccountName(accountId), I18NUtil.getMsg("java.AddAccountAction.NA"),
						I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationFailed, I18N.getMsg(
								"jsp.AccessPolicy.JIT_Elevation_Failure", new Object[] { failedGroups }));
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE,
					String.format("Exception - DomainJITUtils - elevateAccount - %s \n%s", ex.getMessage(), ex));
		}
	}

	public static void delegateAccount(Long resourceId, final Long accountId) {

		try {
			JSONObject dob = new JSONObject();
			JSONObject dataObject = new JSONObject();
			Gson gson = new Gson();
			String failedGroups = DomainJITConstants.EMPTYSTRING;
			String successGroups = DomainJITConstants.EMPTYSTRING;

			List<String> adminDetails = DomainJITUtils.getRemotePasswordResetAccount(resourceId);
			Long activeSessionId = DomainJITUtils.getJITActiveSessionId(accountId);
			String activeSelectedGroupsGUID = DomainJITUtils.getJITActiveSelectedGroupsGuid(activeSessionId);

			if (adminDetails != null && !activeSelectedGroupsGUID.isEmpty()) {
				String adminAccountName = adminDetails.get(0);
				String adminPassword = adminDetails.get(1);
				String dnsName = ResourceUtils.getDNSName(resourceId);

				dob.put(DomainJITConstants.OPERATION_NAME, DomainJITConstants.REMOVEUSERFROMGROUPS);
				dob.put(DomainJITConstants.DATA, dataObject);
				dataObject.put(DomainJITConstants.DNSNAME, DomainJITConstants.LDAP + dnsName);
				dataObject.put(DomainJITConstants.USERNAME, adminAccountName);
				dataObject.put(DomainJITConstants.ACCOUNTNAME, PMPUtils.getAccountName(accountId));
				dataObject.put(DomainJITConstants.GROUPGUID, activeSelectedGroupsGUID);

				if (AppGatewayMappingUtils.isResourceMappedwithGateway(resourceId)) {
					String osType = PersistenceHandler.getOSType(resourceId);
					boolean isAGSupported = AppGatewayTaskUtils.isAGSupported(osType,
							AppGatewayMappingUtils.getGatewayIdMappedWithResource(resourceId));
					boolean isLandingServerResource = LandingServerUtils.isLandingServerResource(resourceId);
					boolean isAgentResource = AgentDBUtil.isResourceAgentAssociated(resourceId);
					if (isAGSupported && !isLandingServerResource && !isAgentResource) {
						if (AppGatewayServerUtils.isGatewayDisabled(resourceId)) {
							String message = I18NUserUtil.getMsg("jsp.xmlhttp.AjaxResponse.AppGateway_disabled");
							PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),
									PMPUtils.getAccountName(accountId), I18NUtil.getMsg("java.AddAccountAction.NA"),
									I18NUtil.getMsg("java.AddAccountAction.NA"),
									AuditConstants.accountElevationRevokeFailed, message);
							return;
						}
						AGTaskDispatcher.getInstance().dispatchJobToAppGatewayWithoutProp(accountId, resourceId, dob,
								"DomainJITTask");
					}
				} else {
					dataObject.put(DomainJITConstants.PASSWORD, adminPassword);
					DomainJITActions domainJITActions = new DomainJITActions(dob);
					JSONObject jsonObject = domainJITActions.executeNativeConnector();
					DomainJITGroupsFallback taskResult = new DomainJITGroupsFallback();
					taskResult.processDelegateAccountResult(resourceId, accountId, DomainJITConstants.EMPTYSTRING,
							activeSelectedGroupsGUID, jsonObject);
				}
			} else {
				failedGroups = DomainJITUtils.getJITGroupNameFromActiveSelectedGroups(activeSelectedGroupsGUID);
			}

			if (!successGroups.isEmpty()) {
				PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),
						PMPUtils.getAccountName(accountId), I18NUtil.getMsg("java.AddAccountAction.NA"),
						I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationRevoked,
						I18N.getMsg("jsp.AccessPolicy.JIT_Revoke_Success", new Object[] { successGroups }));
			}
			if (!failedGroups.isEmpty()) {
				PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),
						PMPUtils.getAccountName(accountId), I18NUtil.getMsg("java.AddAccountAction.NA"),
						I18NUtil.getMsg("java.AddAccountAction.NA"), AuditConstants.accountElevationRevokeFailed,
						I18N.getMsg("jsp.AccessPolicy.JIT_Revoke_Failure", new Object[] { failedGroups }));
			
				Long accessControlId = AccessControlUtils.getAccessControlId(accountId);
				String elevatedAccountName = PMPUtils.getAccountName(accountId);
				DomainJITUtils.handleAccessRevokeFailure(accessControlId, DomainJITConstants.PAM, failedGroups,
						elevatedAccountName);
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE,
					String.format("Exception - DomainJITUtils - delegateAccount - %s \n%s", ex.getMessage(), ex));
		}
	}
	
	public static String getMemberMachineGroupToElevate(String memberResourceName, String account, String password, String domainName,
			String productName, Long domainResId) {

		JSONObject dataObject = new JSONObject();
		JSONObject dob = new JSONObject();
		Gson gson = new Gson();
		String result = DomainJITConstants.EMPTYSTRING;

		String dnsName = ResourceUtils.getDNSName(domainResId);
		
		try {
			dob.put(DomainJITConstants.OPERATION_NAME, DomainJITConstants.FETCHDOMAINGROUPINLOCALGROUP);
			dob.put(DomainJITConstants.DATA, dataObject);
			dataObject.put(DomainJITConstants.DNSNAME, DomainJITConstants.LDAP+dnsName);
			dataObject.put(DomainJITConstants.USERNAME, account);
			dataObject.put(DomainJITConstants.RESOURCENAME, memberResourceName);
			dataObject.put(DomainJITConstants.DOMAINNAME, domainName);
			dataObject.put(DomainJITConstants.PRODUCTNAME, productName);

			if (AppGatewayMappingUtils.isResourceMappedwithGateway(domainResId)) {
				String osType = PersistenceHandler.getOSType(domainResId);
				boolean isAGSupported = AppGatewayTaskUtils.isAGSupported(osType,
						AppGatewayMappingUtils.getGatewayIdMappedWithResource(domainResId));
				boolean isLandingServerResource = LandingServerUtils.isLandingServerResource(domainResId);
				boolean isAgentResource = AgentDBUtil.isResourceAgentAssociated(domainResId);
				if (isAGSupported && !isLandingServerResource && !isAgentResource) {
					if (AppGatewayServerUtils.isGatewayDisabled(domainResId)) {
						String message = I18NUserUtil.getMsg("jsp.xmlhttp.AjaxResponse.AppGateway_disabled");
						throw new Exception(message);
					}
					CompletableFuture<String> future = AGTaskDispatcher.getInstance()
							.dispatchJobToAppGatewayWithCompletableFutureTask(null, domainResId, dob, "DomainJITTask");
					int waitingSeconds = Integer.parseInt(PasstrixliteUtil
							.getSystemProperty("ag.jit.response.waiting.time", "20")
							.trim());
					if (!AGNotificationImpl.isValidAGServer()) {
						waitingSeconds = Integer.parseInt(PasstrixliteUtil.getSystemProperty(
								"ag.jit.response.waiting.time.in.appscaling", "45").trim());
					}
					try {
						result = future.get(waitingSeconds, TimeUnit.SECONDS);
					} catch (TimeoutException e) {
						throw e;
					} catch (Exception e) {
						throw e;
					}
				}
			} else {
				dataObject.put(DomainJITConstants.PASSWORD, password);
				DomainJITActions domainJITActions = new DomainJITActions(dob);
				JSONObject jsonObject = domainJITActions.executeNativeConnector();

				DomainJITGroupsFallback taskResult = new DomainJITGroupsFallback();
				result = taskResult.processMemberMachineGroupResult(productName, jsonObject);
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE, String.format("Exception - DomainJITUtils - getMemberMachineGroupToElevate - %s \n%s", ex.getMessage(), ex));
		}
		return result;
	}

}
