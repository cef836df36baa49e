/*
 * Answers the browser's JSON calls that configure privilege elevation, application lists,
 * gateways, proxies, AI integration and process-automation circuits, choosing the operation from
 * the requestType parameter. GET and POST are handled the same way: both go to getMethod, which
 * sets JSON headers, reads the caller's user id and remote host, and runs one switch case. Most
 * cases hand the whole request to a helper class and keep the JSONObject it returns. One write at
 * the end sends that object, except for three cases that write a JSONArray and return early. Any
 * exception is logged and leaves the response body empty.
 */
package com.calvodex.pam360;

import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.appgateway.general.AppGatewayMappingUtils;
import com.adventnet.passtrix.appgateway.probe.AppGatewayServerUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.pam360.integration.pta.PTAWebAPIRequestMethods;
import com.calvodex.pam360.privilegeelevation.SSPERequestUtil;
import com.calvodex.pam360.remoteconnect.RemoteConnectProxyUtil;
import com.calvodex.pam360.utils.ApplicationConnectionUtils;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAMWebApiServlet extends HttpServlet {

	/**
	 * Used only by the catch block in getMethod, which records every failure at SEVERE level.
	 */
	private static Logger logger = Logger.getLogger(PAMWebApiServlet.class.getName());

	/**
	 * Sends POST to the same handler as GET, so a client may use either method for every
	 * requestType.
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.getMethod(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		this.getMethod(request, response);
	}

	/**
	 * Takes the generic servlet types and casts them, so it only works when called with HTTP
	 * request and response objects, as doGet and doPost do. A failed cast is caught below like any
	 * other exception.
	 */
	protected void getMethod(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		try {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			HttpServletResponse httpResponse = (HttpServletResponse) response;
			// Content type and charset are set before any call to getWriter, because a writer
			// already obtained keeps the encoding it started with.
			httpResponse.setContentType("application/json");
			httpResponse.setCharacterEncoding("UTF-8");

			String reqType = httpRequest.getParameter("requestType");
			// Along with the remote host, this value gates every case: if either is null, the
			// switch is skipped and the caller gets "Wrong Request".
			Long loggedinUserId = PersistenceHandler.getUserId(httpRequest);
			String ipAddress = ClientUtil.getRemoteHost(httpRequest);

			// These application parameters are read for every request but used only by the
			// application-list cases; they are null when absent.
			String appname = request.getParameter("APPLICATIONNAME");
			String appfilename = request.getParameter("APPLICATIONFILENAME");
			String sha256sum = request.getParameter("SHA256SUM");
			String applicationid = request.getParameter("APPLICATIONID");
			// Unlike applicationid on the line above, which holds a single value, this collects
			// every APPLICATIONID value for the bulk delete case.
			String ids[] = AuthorizationUtil.getParameterValues(request, "APPLICATIONID");
			JSONObject json = new JSONObject();

			// With no requestType, nothing is written at all: the caller receives the JSON headers
			// and an empty body.
			if (reqType != null) {
				if (ipAddress != null && loggedinUserId != null) {

					switch (reqType) {

						// The privilege-elevation cases below check a container role first.
						// Without the role, json keeps its empty object plus a localized
						// "message", and no helper is called.
						case "addSSPEDetails":
							if (httpRequest.isUserInRole("PasswordReset_Remote")) {
								String resourceid = request.getParameter("RESOURCEID");
								String accountname = request.getParameter("ACCOUNTNAME");
								String domainResourceID = request.getParameter("DOMAINRESOURCEID");
								String accountType = request.getParameter("ACCOUNTTYPE");
								String[] allowedFiles = AuthorizationUtil.getParameterValues(request, "ALLOWEDFILES");

								// An absent ACCOUNTTYPE is sent to the helper as "LOCAL". The
								// Linux cases further down pass their ACCOUNTTYPE on unchanged,
								// even when it is null.
								if (accountType == null) {
									accountType = "LOCAL";
								}

								json = SSPERequestUtil.addSSPEDetails(resourceid, accountname, domainResourceID, accountType, allowedFiles, ipAddress, loggedinUserId);
							} else {
								json.put("message", I18N.getMsg("java.sspe.rolecheck.failed"));
							}
							break;

						case "getSSPEDetails":
							if (httpRequest.isUserInRole("PasswordReset_Remote")) {
								String resourceid = request.getParameter("RESOURCEID");

								json = SSPERequestUtil.getSSPEDetails(resourceid, ipAddress, loggedinUserId);
							} else {
								json.put("message", I18N.getMsg("java.sspe.rolecheck.failed"));
							}
							break;

						case "clearSSPEData":
							if (httpRequest.isUserInRole("PasswordReset_Remote")) {
								String resourceid = request.getParameter("RESOURCEID");

								json = SSPERequestUtil.clearSSPEDetails(resourceid, ipAddress, loggedinUserId);
							} else {
								json.put("message", I18N.getMsg("java.sspe.rolecheck.failed"));
							}
							break;

						case "addApplicationDetails":
							if (httpRequest.isUserInRole("ManageApplicationList")) {

								// The boolean handed to the helper records only whether
								// APPLICATIONID was supplied: APPLICATIONID=42 gives true, while
								// no such parameter gives false with a null id.
								if (applicationid != null) {
									json = SSPERequestUtil.addApplicationDetails(applicationid, appname, appfilename, sha256sum, true, ipAddress, loggedinUserId);
								} else {
									json = SSPERequestUtil.addApplicationDetails(applicationid, appname, appfilename, sha256sum, false, ipAddress, loggedinUserId);
								}
							} else {
								json.put("message", I18N.getMsg("java.sspe.rolecheck.failed"));
							}
							break;

						case "deleteApplicationDetails":
							if (httpRequest.isUserInRole("ManageApplicationList")) {
								json = SSPERequestUtil.deleteApplicationsDetails(ids, ipAddress, loggedinUserId);
							} else {
								json.put("message", I18N.getMsg("java.sspe.rolecheck.failed"));
							}
							break;

						// Only the application name is passed, and unlike the cases around it, no
						// role is checked before the call.
						case "isAppNameAlreadyExists":
							json = SSPERequestUtil.isAppNameAlreadyExists(appname);
							break;

						// The Linux cases require a different role from the ones above, read the
						// privileged account from PRIVILEGE_ACCOUNT_NAME and PRIVILEGE_ACCOUNT_ID,
						// and pass every COMMANDGROUPIDS value as an array.
						case "addSSPEDetailsOfLinuxForResource":
							if (httpRequest.isUserInRole("SelfServicePrivilegeElevationForLinux")) {
								String resourceid = request.getParameter("RESOURCEID");
								String accountname = request.getParameter("PRIVILEGE_ACCOUNT_NAME");
								String accountId = request.getParameter("PRIVILEGE_ACCOUNT_ID");
								String domainResourceID = request.getParameter("DOMAINRESOURCEID");
								String accountType = request.getParameter("ACCOUNTTYPE");

								String[] commandGroupIds = AuthorizationUtil.getParameterValues(request, "COMMANDGROUPIDS");

								json = SSPERequestUtil.addSSPEDetailsOfLinuxForResource(resourceid, accountId, accountname, accountType, domainResourceID, commandGroupIds, ipAddress, loggedinUserId);
							} else {
								json.put("message", I18N.getMsg("java.sspe.rolecheck.failed"));
							}
							break;

						case "clearSSPEDataOfLinuxForResource":
							if (httpRequest.isUserInRole("SelfServicePrivilegeElevationForLinux")) {
								String resourceid = request.getParameter("RESOURCEID");

								json = SSPERequestUtil.clearSSPEDetailsOfLinuxForResource(resourceid, ipAddress, loggedinUserId);
							} else {
								json.put("message", I18N.getMsg("java.sspe.rolecheck.failed"));
							}
							break;

						// At account level, both the local account (ACCOUNTID_LOCAL) and the
						// privileged account are sent, with the privileged id placed before its
						// name in the argument list.
						case "addSSPEDetailsOfLinuxForAccount":
							if (httpRequest.isUserInRole("SelfServicePrivilegeElevationForLinux")) {
								String resourceid = request.getParameter("RESOURCEID");
								String localAccountId = request.getParameter("ACCOUNTID_LOCAL");
								String privilegedAccountName = request.getParameter("PRIVILEGE_ACCOUNT_NAME");
								String privilegedAccountId = request.getParameter("PRIVILEGE_ACCOUNT_ID");
								String domainResourceID = request.getParameter("DOMAINRESOURCEID");
								String accountType = request.getParameter("ACCOUNTTYPE");

								String[] commandGroupIds = AuthorizationUtil.getParameterValues(request, "COMMANDGROUPIDS");

								json = SSPERequestUtil.addSSPEDetailsOfLinuxForAccount(resourceid, localAccountId, privilegedAccountId, privilegedAccountName, accountType, domainResourceID, commandGroupIds, ipAddress, loggedinUserId);
							} else {
								json.put("message", I18N.getMsg("java.sspe.rolecheck.failed"));
							}
							break;

						// Clearing at account level reads the parameter ACCOUNTID, not
						// ACCOUNTID_LOCAL as the add case above does.
						case "clearSSPEDataOfLinuxForAccount":
							if (httpRequest.isUserInRole("SelfServicePrivilegeElevationForLinux")) {
								String resourceid = request.getParameter("RESOURCEID");
								String accountid = request.getParameter("ACCOUNTID");
								json = SSPERequestUtil.clearSSPEDetailsOfLinuxForAccount(resourceid, accountid, ipAddress, loggedinUserId);
							} else {
								json.put("message", I18N.getMsg("java.sspe.rolecheck.failed"));
							}
							break;

						// From here on, most cases pass the whole request to a helper, which reads
						// its own parameters. This method checks no role for them; it only
						// requires the user id and remote host tested above.
						case "getTargetConnectionDetails":
							json = PAMWebApiRequestMethods.getTargetConnectionDetails(httpRequest);
							break;

						case "startHttpsProxyServer":
							json = PAMWebApiRequestMethods.startHttpsProxyServer(httpRequest);
							break;

						case "stopHttpsProxyServer":
							json = PAMWebApiRequestMethods.stopHttpsProxyServer(httpRequest);
							break;

						case "updateJumpServerConfiguration":
							json = HttpJumpServerUtil.updateJumpServerConfig(httpRequest);
							break;

						case "UpdateHttpsTrustStore":
							json = PAMWebApiRequestMethods.UpdateHttpsTrustStore(httpRequest);
							break;

						case "updateRemoteConnectProxyServer":
							json = RemoteConnectProxyUtil.updateProxyServerDetails(httpRequest);
							break;

						case "appGatewayActions":
							json = PAMWebApiRequestMethods.doAppGatewayActions(httpRequest);
							break;

						case "addAppGateway":
							json = AppGatewayServerUtils.addNewServerDetails(httpRequest);
							break;

						case "deleteAppGateway":
							json = PAMWebApiRequestMethods.deleteAppGateway(httpRequest);
							break;

						case "editAppGateway":
							json = AppGatewayServerUtils.editServerDetails(httpRequest);
							break;

						case "getAppGatewayConfigKey":
							json = PAMWebApiRequestMethods.getAppGatewayConfigKey(httpRequest);
							break;

						case "toggleAppGatewayResourceAssociation":
							json = PAMWebApiRequestMethods.toggleAppGatewayResourceAssociation(httpRequest);
							break;

						case "resourceToAppGatewayAssociation":
							// Calls the same helper as the case above, with an extra true
							// argument.
							json = PAMWebApiRequestMethods.toggleAppGatewayResourceAssociation(httpRequest, true);
							break;

						case "bulkAppGatewayResourceAssociation":
							json = PAMWebApiRequestMethods.bulkAppGatewayResourceAssociation(httpRequest);
							break;

						case "bulkAppGatewayResourceDisassociation":
							json = PAMWebApiRequestMethods.bulkAppGatewayResourceDisassociation(httpRequest);
							break;

						case "bulkGatewayResourceAssociation":
							json = PAMWebApiRequestMethods.bulkGatewayResourceAssociation(httpRequest);
							break;

						case "bulkGatewayResourceDisassociation":
							json = PAMWebApiRequestMethods.bulkGatewayResourceAssociation(httpRequest);
							break;

						case "toggleAppGatewayStatus":
							json = PAMWebApiRequestMethods.toggleAppGatewayStatus(httpRequest);
							break;
							
						// The request type is matched exactly as written, hyphen included, like
						// every other case label.
						case "ag-slider":
							json = PAMWebApiRequestMethods.fetchAppGatewaySliderDetails(httpRequest);
							break;

						case "getAppGatewayStatus":
							json = AppGatewayServerUtils.getAppGatewayStatus(httpRequest);
							break;

						case "getSelectedSecurityGroups":
							json = PAMWebApiRequestMethods.getSelectedSecurityGroups(httpRequest);
							break;

						case "enableAIIntegration":
							json = PAMWebApiRequestMethods.enableAIIntegration(httpRequest);
							break;

						case "enableLocalLLMAIIntegration":
							json = PAMWebApiRequestMethods.enableLocalLLMAIIntegration(httpRequest);
							break;

						case "testAIIntegration":
							json = PAMWebApiRequestMethods.testAIIntegration(httpRequest);
							break;

						case "testLocalLLMAIIntegration":
							json = PAMWebApiRequestMethods.testLocalLLMAIIntegration(httpRequest);
							break;

						case "disableAIIntegration":
							json = PAMWebApiRequestMethods.disableAIIntegration(httpRequest);
							break;

						// The circuit, schedule and bridge cases from here to getCircuitList all
						// delegate to PTAWebAPIRequestMethods with the full request.
						case "saveZohoCircuitsAppDetails":
							json = PTAWebAPIRequestMethods.saveZohoCircuitsAppDetails(httpRequest);
							break;

						case "saveZohoCircuitsBridgeDetails":
							json = PTAWebAPIRequestMethods.saveZohoCircuitsBridgeDetails(httpRequest);
							break;

						case "getZohoCircuitsTableActionsList":
							// This array is written directly, and the return skips the single
							// JSONObject write at the end. The variable is declared in this case
							// but is in scope for the whole switch, so the two later array cases
							// assign to it. Moving or removing this declaration stops those cases
							// from compiling.
							JSONArray jsonArray = PTAWebAPIRequestMethods.getZohoCircuitsTableActionsList(httpRequest);
							response.getWriter().write(jsonArray.toString());
							return;

						case "grantShareCircuit":
							json = PTAWebAPIRequestMethods.grantShareCircuit(httpRequest);
							break;

						case "revokeShareCircuit":
							json = PTAWebAPIRequestMethods.revokeShareCircuit(httpRequest);
							break;

						case "checkZohoCircuitsList":
							json = PTAWebAPIRequestMethods.checkZohoCircuitsList(httpRequest);
							break;

						case "saveZohoCircuitsScheduleDetails":
							json = PTAWebAPIRequestMethods.saveZohoCircuitsScheduleDetails(httpRequest);
							break;

						case "deleteZohoCircuitsSchedule":
							json = PTAWebAPIRequestMethods.deleteZohoCircuitsScheduleDetails(httpRequest);
							break;

						case "auditPTAActions":
							json = PTAWebAPIRequestMethods.auditPTAActions(httpRequest);
							break;

						case "savePTAResourceMapping":
							json = PTAWebAPIRequestMethods.saveCircuitResourceMapping(httpRequest);
							break;

						case "getZohoCircuitsScheduleActionsList":
							// This reuses the jsonArray declared in the
							// getZohoCircuitsTableActionsList case, and also returns early after
							// writing.
							jsonArray = PTAWebAPIRequestMethods.getZohoCircuitsScheduleActionsList(httpRequest);
							response.getWriter().write(jsonArray.toString());
							return;

						case "transferProcessOwnership":
							json = PTAWebAPIRequestMethods.transferProcessOwnership(httpRequest);
							break;

						case "toggleScheduleActivity":
							json = PTAWebAPIRequestMethods.toggleScheduleActivity(httpRequest);
							break;

						case "deleteQntrlBridge":
							json = PTAWebAPIRequestMethods.deleteQntrlBridge(httpRequest);
							break;

						case "circuitNameExists":
							json = PTAWebAPIRequestMethods.circuitNameExists(httpRequest);
							break;

						case "getBridgeTableActionsList":
							jsonArray = PTAWebAPIRequestMethods.getBridgeTableActionsList(httpRequest);
							response.getWriter().write(jsonArray.toString());
							return;

						case "disableBridge":
							json = PTAWebAPIRequestMethods.disableBridge(httpRequest);
							break;

						case "regenerateAPIKey":
							json = PTAWebAPIRequestMethods.regenerateAPIKey(httpRequest);
							break;

						case "upgradeQntrlBridge":
							json = PTAWebAPIRequestMethods.upgradeQntrlBridge(httpRequest);
							break;

						case "setBridgeAsPrimary":
							json = PTAWebAPIRequestMethods.setBridgeAsPrimary(httpRequest);
							break;

						case "updatePAMURLInBridge":
							json = PTAWebAPIRequestMethods.updatePAMURLInBridge(httpRequest);
							break;

						case "allowBridgeHostnames":
							json = PTAWebAPIRequestMethods.allowBridgeHostnames(httpRequest);
							break;

						case "disablePTAIntegration":
							json = PTAWebAPIRequestMethods.disablePTAIntegration(httpRequest);
							break;

						case "enablePTAIntegration":
							json = PTAWebAPIRequestMethods.enablePTAIntegration(httpRequest);
							break;

						case "getCircuitList":
							json = PTAWebAPIRequestMethods.getOwnedCircuits(httpRequest);
							break;

						case "SaveApplicationCredentialDetails":

							// A missing or non-numeric APPID makes parseLong throw. The catch
							// below logs the exception and nothing is written.
							Long appId = Long.parseLong(request.getParameter("APPID"));
							String filePath = request.getParameter("FILEPATH");
							// Uses the principal's name rather than the numeric user id checked
							// above. A request with no principal throws here and goes to the
							// catch.
							String userName = httpRequest.getUserPrincipal().getName();
							// Computes the same remote host as ipAddress, by the same call.
							String ipAddressApp = ClientUtil.getRemoteHost((HttpServletRequest) request);
							String[] selectedResourceTypes = AuthorizationUtil.getParameterValues(request, "SELECTEDRESOURCETYPE");
							String isNewSelected = request.getParameter("isNewSelected");
							ApplicationConnectionUtils appConnection = new ApplicationConnectionUtils();
							// The helper's return value is wrapped under the "output" key instead
							// of replacing json.
							json.put("output", appConnection.SaveAppCredentialDetails(appId, filePath, selectedResourceTypes, isNewSelected, userName, ipAddressApp));
							break;

						case "isAppGatewaySupported":
							json = PAMWebApiRequestMethods.isAppGatewaySupported(httpRequest);
							break;

						case "getResourceListForAGConnection":
							json = PAMWebApiRequestMethods.getResourceList(httpRequest);
							break;

						case "isSessionConnectViaAG":
							// Parsed to a primitive long, so a missing or non-numeric RESOURCE_ID
							// fails the same way as APPID above. The boolean result is returned
							// under "status".
							long resId = Long.parseLong(request.getParameter("RESOURCE_ID"));
							json.put("status", AppGatewayMappingUtils.isConnectViaAG(resId));
							break;

						// An unknown requestType gets the same "Wrong Request" message as a
						// request missing the user id or remote host.
						default:
							json.put("message", "Wrong Request");
							break;
					}

				} else {
					json.put("message", "Wrong Request");
				}
				// This is the single write for all JSONObject cases, including role failures and
				// "Wrong Request". It runs only when requestType was present.
				response.getWriter().write(json.toString());
			}
			return;
		} catch (Exception ex) {
			// The exception is logged with its stack trace and not rethrown. Any output already
			// written stays, and otherwise the caller gets an empty body with whatever status the
			// container assigns by default.
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}

	}

}
