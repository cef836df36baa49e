/*
 * Handles the outcome of gateway tasks of type "DomainJITTask", which list, add or remove a user's
 * domain groups for just-in-time elevation. Each entry point first copies the task JSON, the work
 * output and the gateway id into instance fields, and sets the org id in a thread local; the
 * no-argument helpers then read those fields. A successful result is dispatched by operationName
 * either to a group-list builder, to elevation or revocation bookkeeping with audits, or to a
 * member-machine group string. Failures, errors and exceptions record a failed audit where
 * possible. A waiting CompletableFuture, looked up by the task's randomId, is completed with the
 * result or completed exceptionally.
 */
package com.calvodex.pam360.applicationgateway.fallback.jit;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.appgateway.postprocessor.AGFallbackCommonService;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.appgateway.cli.components.probe.AgServerAPI;
import com.calvodex.appgateway.cli.components.task.AgTaskAPI;
import com.calvodex.appgateway.cli.resources.dto.AgTaskResultDO;
import com.calvodex.appgateway.cli.resources.interfaces.work.AppgatewayTaskResult;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskDataObject;
import com.calvodex.pam360.elevation.DomainJITUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainJITGroupsFallback implements AppgatewayTaskResult {

	private static final Logger LOGGER = Logger.getLogger(DomainJITGroupsFallback.class.getName());
	/**
	 * Server id used to look up the gateway's display name for audits; set by each entry point
	 * before any helper reads it.
	 */
	private Long gatewayId = 0L;
	private int status;
	/**
	 * Task input JSON; accountId, resourceId, operationName, loginUser, ipAddress, orgId, randomId
	 * and the nested "data" object are read from it.
	 */
	JSONObject inputDO;
	/**
	 * Work output of the task, holding the "result" object and status flags; null on both error
	 * paths.
	 */
	JSONObject resultDO;
	AGFallbackCommonService fallbackCommonService = new AGFallbackCommonService();

	/**
	 * A task that fails to execute has no result, so resultDO is cleared here and the audit reason
	 * falls back to "Unknown Exception".
	 */
	@Override
	public void handleTaskExecutionError(AgTaskDataObject agTaskDataObject) {
		try {
			this.gatewayId = agTaskDataObject.appGatewayServerId();
			this.inputDO = agTaskDataObject.taskJson();
			this.resultDO = null;
			// The org id goes into the thread local before addFailedAudit runs, so the audit
			// writes happen in that context.
			fallbackCommonService.setOrgIdInThreadLocal(this.inputDO.optString("orgId"));
			addFailedAudit();
		} catch (Exception e) {
			LOGGER.log(Level.FINEST, e.getMessage());
		} finally {
			// Runs even when the audit throws, so a caller blocked on the future for this randomId
			// is released with an exception.
			String randomId = this.inputDO.optString("randomId");
			CompletableFuture<String> future = AgTaskAPI.getValidFutureTask(randomId);
			if(MSPUtil.isValid(future)) {
				future.completeExceptionally(new Exception());
			}
		}
	}

	/**
	 * A failed sub-task is handled exactly like a failed execution: no result is kept, a failed
	 * audit is recorded, and the future is completed exceptionally.
	 */
	@Override
	public void handleSubTaskErrorPostProcess(AgTaskDataObject agTaskDataObject) {
		try {
			this.gatewayId = agTaskDataObject.appGatewayServerId();
			this.inputDO = agTaskDataObject.taskJson();
			this.resultDO = null;
			fallbackCommonService.setOrgIdInThreadLocal(this.inputDO.optString("orgId"));
			addFailedAudit();
		} catch (Exception e) {
			LOGGER.log(Level.FINEST, e.getMessage());
		} finally {
			String randomId = this.inputDO.optString("randomId");
			CompletableFuture<String> future = AgTaskAPI.getValidFutureTask(randomId);
			if(MSPUtil.isValid(future)) {
				future.completeExceptionally(new Exception());
			}
		}
	}

	/**
	 * Routes a finished task by its flags and operationName, and completes the waiting future with
	 * the result or an exception.
	 */
	@Override
	public void postProcessResult(AgTaskResultDO agTaskResultDO) {
		JSONObject resultObj = null;
		this.inputDO = agTaskResultDO.taskJson();

		String randomId = this.inputDO.optString("randomId");
		// The future is looked up before the try so the catch block can still complete it
		// exceptionally when parsing or processing throws.
		CompletableFuture<String> future = AgTaskAPI.getValidFutureTask(randomId);
		try {
			LOGGER.log(Level.INFO, "handling postprocess job in DomainJITGroupFallback");
			this.resultDO = agTaskResultDO.workOutputData();
			this.gatewayId = agTaskResultDO.appGatewayServerId();
			fallbackCommonService.setOrgIdInThreadLocal(this.inputDO.optString("orgId"));
			String operationType = this.inputDO.getString("operationName");
			agTaskResultDO.taskId();
			// getBoolean throws when the flag is missing, which lands in the catch below and
			// completes the future exceptionally without writing a failed audit.
			if (this.resultDO.getBoolean("isJitAccessDone")) {
				// Only this branch and the member-machine branch complete the future; the add and
				// remove branches only write audits and session records, and an unrecognized
				// operationName does nothing.
				if("group-listAllUserGroups".equals(operationType)) {
					resultObj = processUserGroupResultDetails();
					if(MSPUtil.isValid(future) ) {
						future.complete(resultObj.toString());
					}
				} else if("group-addUserToGroups".equals(operationType)) {
					processElevateAccountResult();
				} else if("group-removeUserFromGroups".equals(operationType)) {
					processDelegateAccountResult();
				} else if("group-listDomainGroupsInWindowsLocalGroup".equals(operationType)) {
					String result = processMemberMachineGroupResult();
					if(MSPUtil.isValid(future) ) {
						future.complete(result);
					}
				}
			} else if(this.resultDO.getBoolean("isErrorOrException")) {
				addFailedAudit();
				if(MSPUtil.isValid(future) ) {
					future.completeExceptionally(new Exception());
				}
			}else{
				addFailedAudit();
				if(MSPUtil.isValid(future) ) {
					future.completeExceptionally(new Exception());
				}
			}

		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(),exception);
			if(MSPUtil.isValid(future) ) {
				future.completeExceptionally(new Exception());
			}
		}
	}

	@Override
	public String taskTypeName() {
		return "DomainJITTask";
	}

	/**
	 * accountId, groupGUID and taskAuditId are optional and become null when absent. The other
	 * input keys and the gateway lookup sit outside the try, so a missing key throws to the
	 * calling entry point, which only logs it.
	 */
	private void addFailedAudit() {
		Long accountId = this.inputDO.has("accountId") ? this.inputDO.getLong("accountId") : null;
		Long resourceId = this.inputDO.getLong("resourceId");
		String groupGuid = this.inputDO.has("groupGUID") ? this.inputDO.getString("groupGUID") : null;
		String operationType = this.inputDO.getString("operationName");
		String gatewayName = ((AGServerDetails) AgServerAPI.getServerDetails(this.gatewayId).resultData()).serverName();
		// no result is available when the task itself failed to execute
		String reason = this.resultDO != null && this.resultDO.has("exceptionName") ? this.resultDO.getString("exceptionName") : "Unknown Exception";
		String loginUser = this.inputDO.getString("loginUser");
		String ipAddress = this.inputDO.getString("ipAddress");
		Long taskAuditId = this.inputDO.has("taskAuditId") ? this.inputDO.getLong("taskAuditId") : null;
		try {
			// With a groupGUID the reason names the resolved groups, and the audit type follows
			// the operation; for operations other than add or remove, auditType stays null.
			if(MSPUtil.isValid(groupGuid)) {
				String failedGroups = DomainJITUtils.getJITGroupNameFromSelectedGroups(groupGuid);

				String auditType = null;
				if("group-addUserToGroups".equals(operationType)) {
					auditType = AuditConstants.accountElevationFailed;
				} else if("group-removeUserFromGroups".equals(operationType)) {
					auditType = AuditConstants.accountElevationRevokeFailed;
				}
				PersistenceHandler.appgatewayResourceAudit(PersistenceHandler.getResourceName(resourceId), PMPUtils.getAccountName(accountId), loginUser, ipAddress, auditType, I18N.getMsg("jsp.AccessPolicy.JIT_Elevation_Failure", new Object[]{failedGroups}), gatewayName, taskAuditId);
			} else {
				// Without a groupGUID the audit is always recorded as an elevation failure, with
				// the exception name or "Unknown Exception" as the reason.
				PersistenceHandler.appgatewayResourceAudit(PersistenceHandler.getResourceName(resourceId), PMPUtils.getAccountName(accountId), loginUser, ipAddress, AuditConstants.accountElevationFailed, reason, gatewayName, taskAuditId);
			}
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage());
			LOGGER.log(Level.FINEST, exception.getMessage(),exception);
		}
	}

	/**
	 * The groups already held come from data.existingGroup in the task input and are matched
	 * against the groups the gateway returned.
	 */
	public JSONObject processUserGroupResultDetails() {
		JSONArray existingGroups = this.inputDO.getJSONObject("data").getJSONArray("existingGroup");
		return processUserGroupResultDetails(this.resultDO, existingGroups);
	}
	/**
	 * result.groups arrives as a JSON string and is parsed here. Each entry maps name, dn, guid
	 * and ou, and isExist is an exact name match against the existing set. For example, existing
	 * ["Admins"] and a returned group named "Admins" with guid g1 give
	 * {name:"Admins",guid:"g1",isExist:true,...} in "groups". approxSize is passed through as
	 * text.
	 */
	public JSONObject processUserGroupResultDetails(JSONObject obj, JSONArray existingGroupsArray){
		Set<String> existingGroup = (Set<String>) existingGroupsArray.toList().stream()
				.map(Object::toString)
				.collect(Collectors.toSet());

		JSONObject resultObj = new JSONObject();
		JSONArray groups = new JSONArray();
		JSONObject result = obj.getJSONObject("result");
		// optString gives "" when groups is absent, and parsing "" as a JSONArray throws.
		String groupsString = result.optString("groups");
		String approxSize = result.optString("approxSize");
		JSONArray groupArray = new JSONArray(groupsString);
		for (int i = 0; i < groupArray.length(); i++) {
			JSONObject groupObject = groupArray.getJSONObject(i);

			String name = groupObject.getString("name");
			String distinguishedName = groupObject.getString("distinguishedName");
			String guid = groupObject.getString("guid");
			String orgUnit = groupObject.getString("ou");
			
			JSONObject groupProps = new JSONObject();
			groupProps.put("name", name);
			groupProps.put("dn", distinguishedName);
			groupProps.put("guid", guid);
			groupProps.put("ou", orgUnit);
			groupProps.put("isExist", existingGroup.contains(name));
			groups.put(groupProps);
		}

		resultObj.put("groups", groups);
		resultObj.put("approxSize", approxSize);

		return resultObj;
	}

	/**
	 * Supplies the ids from the task input and the gateway name from the server lookup to the
	 * four-argument overload.
	 */
	public void processElevateAccountResult() {
		Long accountId = this.inputDO.getLong("accountId");
		Long resourceId = this.inputDO.getLong("resourceId");
		String gatewayName = ((AGServerDetails) AgServerAPI.getServerDetails(this.gatewayId).resultData()).serverName();
		processElevateAccountResult(resourceId, accountId, gatewayName, this.resultDO);
	}

	/**
	 * Splits result.groupsStatus into succeeded and failed GUIDs, stores the succeeded ones
	 * against a new active session, and writes one audit for each non-empty side. Exceptions are
	 * only logged.
	 */
	public void processElevateAccountResult(Long resourceId, Long accountId, String gatewayName, JSONObject obj) {
		try {
			ArrayList<String> activeSessionsGuid = new ArrayList<>();
			String successGroups = "";
			String failedGroups = "";
			JSONObject result = obj.getJSONObject("result");
			// The active session is created before groupsStatus is read, so it exists even if the
			// later parsing fails.
			Long activeSessionId = DomainJITUtils.addJITActiveSessions(accountId, resourceId);
			JSONArray groupArray = result.getJSONArray("groupsStatus");

			StringBuilder groupsSuccessGUID = new StringBuilder();
			StringBuilder groupsFailedGUID = new StringBuilder();

			for (int i = 0; i < groupArray.length(); i++) {
				JSONObject groupData = groupArray.getJSONObject(i);
				String status = groupData.getString("status");
				String guid = groupData.getString("groupGUID");

				// Status is compared case-insensitively; any value other than SUCCESS counts as a
				// failure.
				if ("SUCCESS".equalsIgnoreCase(status)) {
					activeSessionsGuid.add(guid);
					groupsSuccessGUID.append(guid).append(",");
				} else {
					groupsFailedGUID.append(guid).append(",");
				}
			}

			// Drops the trailing comma left by the loop, so "g1,g2," becomes "g1,g2"; an empty
			// builder stays "".
			if (groupsFailedGUID.length() > 0) {
				groupsFailedGUID.setLength(groupsFailedGUID.length() - 1);
			}
			if (groupsSuccessGUID.length() > 0) {
				groupsSuccessGUID.setLength(groupsSuccessGUID.length() - 1);
			}
			failedGroups = DomainJITUtils.getJITGroupNameFromSelectedGroups(groupsFailedGUID.toString());
			successGroups = DomainJITUtils.getJITGroupNameFromSelectedGroups(groupsSuccessGUID.toString());
			// Only the succeeded GUIDs are linked to the session, so revocation later covers only
			// groups actually granted.
			DomainJITUtils.addJITActiveSelectedGroups(activeSessionsGuid, activeSessionId);

			// Names are resolved from the GUID lists, so a side with no GUIDs is expected to give
			// "" and skip its audit. The gateway-tagged audit is used only when gatewayName passes
			// isValid.
			if (!successGroups.isEmpty()) {
				if (MSPUtil.isValid(gatewayName)) {
					PersistenceHandler.appgatewayResourceAudit(PersistenceHandler.getResourceName(resourceId),
							PMPUtils.getAccountName(accountId),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							AuditConstants.accountElevated,
							I18N.getMsg("jsp.AccessPolicy.JIT_Elevation_Success", new Object[] { successGroups }),
							gatewayName);
				} else {
					PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),
							PMPUtils.getAccountName(accountId),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							AuditConstants.accountElevated,
							I18N.getMsg("jsp.AccessPolicy.JIT_Elevation_Success",new Object[] { successGroups }));
				}
			}

			if (!failedGroups.isEmpty()) {
				if (MSPUtil.isValid(gatewayName)) {
					PersistenceHandler.appgatewayResourceAudit(PersistenceHandler.getResourceName(resourceId),
							PMPUtils.getAccountName(accountId),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							AuditConstants.accountElevationFailed,
							I18N.getMsg("jsp.AccessPolicy.JIT_Elevation_Failure", new Object[] { failedGroups }),
							gatewayName);
				} else {
					PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),
							PMPUtils.getAccountName(accountId),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							AuditConstants.accountElevationFailed,
							I18N.getMsg("jsp.AccessPolicy.JIT_Elevation_Failure", new Object[] {failedGroups}));
				}
			}

		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, String.format("Exception - DomainJITUtils - elevateAccount - %s \n%s", ex.getMessage(), ex));
		}
	}


	/**
	 * The GUIDs being revoked come from data.groupGUID and are used only when the gateway reports
	 * no per-group status.
	 */
	public void processDelegateAccountResult()  {
		Long accountId = this.inputDO.getLong("accountId");
		Long resourceId = this.inputDO.getLong("resourceId");
		String gatewayName = ((AGServerDetails) AgServerAPI.getServerDetails(this.gatewayId).resultData()).serverName();
		String activeSelectedGroupsGUID = this.inputDO.getJSONObject("data").getString("groupGUID");

		processDelegateAccountResult(resourceId, accountId, gatewayName, activeSelectedGroupsGUID, this.resultDO);
	}
	/**
	 * Mirrors the elevation tally for revocation. Names are resolved against the active selected
	 * groups rather than the selected groups. Any failure also triggers handleAccessRevokeFailure.
	 */
	public void processDelegateAccountResult(Long resourceId, Long accountId, String gatewayName, String activeSelectedGroupsGUID, JSONObject obj)  {
		try {
			String successGroups = "";
			String failedGroups = "";
			JSONObject result = obj.getJSONObject("result");
			JSONArray groupArray = result.getJSONArray("groupsStatus");

			// An empty groupsStatus treats every requested group as failed, so successGroups stays
			// "" and only the failure audit is written.
			if(!groupArray.isEmpty()) {
				StringBuilder groupsFailedGUID = new StringBuilder();
				StringBuilder groupsSuccessGUID = new StringBuilder();
				for (int i = 0; i < groupArray.length(); i++) {
					JSONObject groupData = groupArray.getJSONObject(i);
					String status = groupData.getString("status");
					String guid = groupData.getString("groupGUID");

					if("SUCCESS".equalsIgnoreCase(status)) {
						groupsSuccessGUID.append(guid).append(",");
					} else {
						groupsFailedGUID.append(guid).append(",");
					}
				}

				if (groupsFailedGUID.length() > 0) {
					groupsFailedGUID.setLength(groupsFailedGUID.length() - 1);
				}
				if (groupsSuccessGUID.length() > 0) {
					groupsSuccessGUID.setLength(groupsSuccessGUID.length() - 1);
				}
				failedGroups = DomainJITUtils.getJITGroupNameFromActiveSelectedGroups(groupsFailedGUID.toString());
				successGroups = DomainJITUtils.getJITGroupNameFromActiveSelectedGroups(groupsSuccessGUID.toString());
			} else {
				failedGroups = DomainJITUtils.getJITGroupNameFromActiveSelectedGroups(activeSelectedGroupsGUID);
			}

			// The account's active sessions are removed whatever the per-group outcome, before the
			// audits are written.
			DomainJITUtils.removeJITActiveSessions(accountId);

			if (!successGroups.isEmpty()) {
				if (MSPUtil.isValid(gatewayName)) {
					PersistenceHandler.appgatewayResourceAudit(PersistenceHandler.getResourceName(resourceId),
							PMPUtils.getAccountName(accountId),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							AuditConstants.accountElevationRevoked,
							I18N.getMsg("jsp.AccessPolicy.JIT_Revoke_Success", new Object[] { successGroups }),
							gatewayName);
				} else {
					PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),
							PMPUtils.getAccountName(accountId),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							AuditConstants.accountElevationRevoked,
							I18N.getMsg("jsp.AccessPolicy.JIT_Revoke_Success",new Object[] { successGroups }));
				}
			}

			if (!failedGroups.isEmpty()) {
				if (MSPUtil.isValid(gatewayName)) {
					PersistenceHandler.appgatewayResourceAudit(PersistenceHandler.getResourceName(resourceId),
							PMPUtils.getAccountName(accountId),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							AuditConstants.accountElevationRevokeFailed,
							I18N.getMsg("jsp.AccessPolicy.JIT_Revoke_Failure", new Object[] { failedGroups }),
							gatewayName);
				} else {
					PersistenceHandler.resourceAudit(PersistenceHandler.getResourceName(resourceId),
							PMPUtils.getAccountName(accountId),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							I18NUtil.getMsg("java.AddAccountAction.NA"),
							AuditConstants.accountElevationRevokeFailed,
							I18N.getMsg("jsp.AccessPolicy.JIT_Revoke_Failure", new Object[] { failedGroups }));
				}

				// The failure handler receives the access-control id for the account, the source
				// "PAM", the failed group names and the account name.
				Long accessControlId = AccessControlUtils.getAccessControlId(accountId);
				String elevatedAccountName = PMPUtils.getAccountName(accountId);
				DomainJITUtils.handleAccessRevokeFailure(accessControlId, "PAM", failedGroups, elevatedAccountName);
			}
		} catch (Exception ex){
			LOGGER.log(Level.SEVERE, String.format("Exception - DomainJITUtils - delegateAccount - %s \n%s", ex.getMessage(), ex));
		}
	}

	/**
	 * The product name comes from data.productName and selects the output format.
	 */
	public String processMemberMachineGroupResult() {
		String productName = this.inputDO.getJSONObject("data").getString("productName");
		return processMemberMachineGroupResult(productName, this.resultDO);
	}

	/**
	 * "PAM" yields GUIDs and "ADMP" yields quoted names, as the ADMP selected groups are stored, matched
	 * case-insensitively. For example, groups {n1,g1},{n2,g2} give "g1,g2" for PAM and "\"n1\",\"n2\"" for ADMP.
	 * Any other product name yields "".
	 */
	public String processMemberMachineGroupResult(String productName, JSONObject obj) {
		JSONObject result = obj.getJSONObject("result");
		String groupsString = result.optString("groups");
		// As with the group listing, the groups string is parsed here, and an absent value throws.
		JSONArray groupArray = new JSONArray(groupsString);
		StringBuilder response = new StringBuilder();
		for (int i = 0; i < groupArray.length(); i++) {
			JSONObject groupObject = groupArray.getJSONObject(i);

			String name = groupObject.getString("name");
			String guid = groupObject.getString("guid");
			if("PAM".equalsIgnoreCase(productName)) {
				response.append(guid).append(",");
			} else if("ADMP".equalsIgnoreCase(productName)) {
				response.append('"').append(name).append("\",");
			}
		}

		// Removes the single trailing comma, so "g1,g2," becomes "g1,g2"; with no groups, or an
		// unmatched product, the result is "".
		if(response.length() > 0) {
			response.setLength(response.length() - 1);
		}
		return response.toString();
	}
}
