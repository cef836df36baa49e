/*
 * Builds the per-row options for gateway menu items, starting from the inherited options JSON and
 * adding keys chosen by menuId. The added keys are element ids, client-side script strings, CSS
 * classes and display values. They are worked out from the gateway's live connection, its stored
 * status and version, its server state and the user's role. Most cases read the row's appGatewayId
 * from transformerContext and query the gateway utilities on each call, so nothing is cached
 * between rows.
 */
package com.calvodex.pam360.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.appgateway.probe.AppGatewayServerUtils;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.appgateway.cli.components.probe.AgServerAPI;
import com.calvodex.appgateway.cli.components.probe.AgServerPersistence;
import com.calvodex.appgateway.cli.components.probe.AgServerUtils;
import com.calvodex.appgateway.cli.components.task.AgTaskPersistence;
import com.calvodex.appgateway.cli.components.versioning.AgCLIVersioning;
import com.calvodex.appgateway.shared.constants.AgServerState;
import com.calvodex.pam360.AGPAMAccessUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class AppGatewayMenuHandler extends PMPEmberMenuHandler {

	private static final Logger LOGGER = Logger.getLogger(AppGatewayMenuHandler.class.getName());

	/**
	 * The body is empty, so every option is computed per call in getExtraOptions.
	 */
	public void initMenuHandler(ViewContext viewContext) {

	}

	@Override
	public JSONObject getExtraOptions(String menuId, ViewContext vComponentCtx, TransformerContext transformerContext)
			throws Exception {
		// Starting from the superclass result keeps its entries; a put below replaces only keys
		// with the same name.
		JSONObject extraOptionJson = super.getExtraOptions(menuId, vComponentCtx, transformerContext);
		HttpServletRequest request = vComponentCtx.getRequest();
		switch (menuId) {
		case "AppGatewayDetailsSliderMenuItem":
			int rowIndex = transformerContext.getRowIndex();
			// The element id is tied to the row, e.g. row 3 gives "appGatewayStatusId_3", and the
			// same id is passed into the mouse-out script so the client can find that element.
			String appGatewayStatusIdValue = "appGatewayStatusId_" + rowIndex;
			long appGatewayId = (long) transformerContext.getAssociatedPropertyValue("appGatewayId");
			// Status holds localized text, so the icon check below compares it against the same
			// localized message rather than a flag.
			String status = AppGatewayServerUtils.getAppGatewayConnectedStatus(appGatewayId)
					? I18NUserUtil.getMsg("java.application_gateway.connected", new Object[0])
					: I18NUserUtil.getMsg("java.application_gateway.disconnected", new Object[0]);
			AgServerState appGatewayState = AgServerAPI.getServerState(appGatewayId);
			String state = AgServerState.getString(appGatewayState.get());

			extraOptionJson.put("id", appGatewayStatusIdValue);
			// This builds a script string with the quoted element id and a numeric gateway id,
			// e.g. showAppGatewayStatus('appGatewayStatusId_3',42).
			extraOptionJson.put("onMouseOutMethod_setTimeout", "showAppGatewayStatus('" + appGatewayStatusIdValue
					+ "'," + appGatewayId + ")");
			extraOptionJson.put("onMouseOutMethod", "hideAppgatewayInfo()");
			extraOptionJson.put("onClickMethod", "stopProp(event)");

			// Pending verification is checked first, so it wins over a live connection. Otherwise
			// a connected gateway gets "connected" and any other gets "not-connected".
			String iconClass = state
					.equalsIgnoreCase(I18NUserUtil.getMsg("java.application_gateway.pending_verification", new Object[0]))
							? "gateway-status gateway-pending"
							: (I18NUserUtil.getMsg("java.application_gateway.connected", new Object[0])).equals(status)
									? "gateway-status connected"
									: "gateway-status not-connected";
			extraOptionJson.put("iconClass", iconClass);
			extraOptionJson.put("isActionTag", true);
			break;

		case "AppGatewayVersionMenuItem":
			int versionIndex = transformerContext.getRowIndex();
			String appGatewayStatusId = "appGatewayStatusId_" + versionIndex;
			extraOptionJson.put("id", appGatewayStatusId);
			appGatewayId = (long) transformerContext.getAssociatedPropertyValue("appGatewayId");
			// The map is keyed by gateway id and holds stored version numbers; it is fetched again
			// for every row rendered.
			Map<Long, Double> versionDetailsMap = AgTaskPersistence.fetchAgVersionDetails();
			// A gateway older than the current CLI version gets an upgrade tooltip and icon, and
			// its version text is still added below.
			if (versionDetailsMap.get(appGatewayId) < AgCLIVersioning.getVersion()) {
				String versionUpgradeText = I18NUserUtil.getMsg("java.application_gateway.versionUpgradeText", new Object[0]);
				extraOptionJson.put("onMouseOverMethod", "Tip('" + versionUpgradeText + "',this);");
				extraOptionJson.put("onMouseOutMethod", "UnTip(this);");
				String versionUpgradeIconClass = "appgateway-upgrade";
				extraOptionJson.put("iconClass", versionUpgradeIconClass);
			}
			Double gatewayversion = versionDetailsMap.get(appGatewayId);
			String version1;
			// Two number formats are handled: values of 1000 or more are read as packed digits,
			// smaller ones as a decimal number.
			if (gatewayversion >= 1000) {
				// Versions stored as integers like 1234 are shown as 1.2.3.4
				version1 = String.valueOf(gatewayversion.longValue());
				while (version1.length() < 4) {
					version1 = "0" + version1;
				}
				version1 = version1.charAt(0) + "." + version1.charAt(1) + "." + version1.charAt(2) + "."
						+ version1.charAt(3);
			} else {
				// One decimal place is kept, e.g. 6.0 is shown as "6.0".
				version1 = String.format("%.1f", gatewayversion);
			}
			extraOptionJson.put("version", version1);
			break;
		case "AppGatewayActionsMenuItem":
			extraOptionJson.put("cssClass", "icon-pam360-gateways");
			extraOptionJson.put("action", "userActionDefaultMenuAction");
			break;
		 case "AppGatewayStatusToggleMenuItem":
       
			 appGatewayId = (long) transformerContext.getAssociatedPropertyValue("appGatewayId");
		       // The enabled flag drives isActive and the Active/Inactive label, while the toggle
		       // flag decides whether the integrate tooltip is shown.
		       boolean appGatewayStatus = AppGatewayServerUtils.isGatewayEnabled(appGatewayId);
		       boolean isToggleEnable = AppGatewayServerUtils.isToggleEnabled(appGatewayId);
		       if (!isToggleEnable)   
		       {
			 String toggleInfo = I18NUserUtil.getMsg("java.application_gateway.integrate_to_activate", new Object[0]); 
	             extraOptionJson.put("onMouseOverMethod", "Tip('" + toggleInfo + "',this);");
	             extraOptionJson.put("onMouseOutMethod", "UnTip(this);");
		       }
		       // This runs after the integrate check, so a user without the ApplicationGateway
		       // role gets the toggle forced off and the read-only tooltip replaces any earlier
		       // one.
		       if(!request.isUserInRole(Roles.FeatureRole.get("ApplicationGateway").roleName))
		       {
		         isToggleEnable = false;
			String message = I18NUserUtil.getMsg("java.ResourceAction.ReadOnlyPermission", new Object[0]); 
	             extraOptionJson.put("onMouseOverMethod", "Tip('" + message + "',this);");
	             extraOptionJson.put("onMouseOutMethod", "UnTip(this);");
		      }
		String getConnectedServerStatus;       
		// Live connection is judged by membership in the connected-id list, which gives a green or
		// red dot.
		ArrayList<Long> connectedGatewayIds = AgServerUtils.getConnectedGatewayIds();
		getConnectedServerStatus = connectedGatewayIds.contains(appGatewayId) ? "Connected" : "disconnected";
		String statusDotClass = getConnectedServerStatus.equals("Connected") ? "dot-green" : "dot-red";
		// A stored status of 1 overrides the live result with the pending-verification text and a
		// yellow dot, whatever the connection state.
		Long statusFromDB = (Long) AgServerPersistence.getGatewayStatus(appGatewayId).resultData();
	        if (statusFromDB == 1) {
	            getConnectedServerStatus = I18NUtil.getMsg("java.application_gateway.pending_verification");
	            statusDotClass = "dot-yellow";
	        }
	     extraOptionJson.put("isToggleEnable",isToggleEnable);
	     extraOptionJson.put("appGatewayId",appGatewayId);
	     extraOptionJson.put("isActive", appGatewayStatus);
	     // The label comes only from the enabled flag, not from the connection status shown beside
	     // it.
	     extraOptionJson.put("displayValue",appGatewayStatus?"Active":"Inactive");
		extraOptionJson.put("status", getConnectedServerStatus);
		extraOptionJson.put("statusClass", statusDotClass);
		break;
		case "AppGatewayEditActionMenuItem":
			extraOptionJson.put("action", "invokeUrlShowInDialog");
			String editClass = "icon-edit";
		
		       if(!request.isUserInRole(Roles.FeatureRole.get("ApplicationGateway").roleName))
		       {
			// The disable marker is appended to the base class, giving "icon-edit disable" for
			// users without the role.
			editClass = editClass+" disable";
			String message = I18NUserUtil.getMsg("java.ResourceAction.ReadOnlyPermission", new Object[0]); 
	             extraOptionJson.put("onMouseOverMethod", "Tip('" + message + "',this);");
	             extraOptionJson.put("onMouseOutMethod", "UnTip(this);");
		      }
                  extraOptionJson.put("class",editClass);
			break;

		case "AppGatewayResourcesStatusMenuItem":
			// The boxed Long cast lets null mean that the row is not associated with any gateway.
			Long associatedGatewayId = (Long) transformerContext.getAssociatedPropertyValue("appGatewayId");
			HttpServletRequest httpRequest = vComponentCtx.getRequest();
			// The gateway being managed comes from the request, not from the row. The gatewayId
			// parameter must be a numeric string, or parseLong throws and the exception leaves
			// this method.
			long gatewayId = Long.parseLong(httpRequest.getParameter("gatewayId"));
			AgServerState appGatewayState1 = AgServerAPI.getServerState(gatewayId);
			String state1 = AgServerState.getString(appGatewayState1.get());
			// Branch order matters: a disabled gateway with an unassociated row, or a gateway
			// pending verification, gets the disabled associate label. Otherwise an associated row
			// offers disassociate and the rest offer associate. E.g. a disabled gateway with an
			// associated row falls through to disassociate.
			if ((state1.equals(I18NUserUtil.getMsg("java.PMPUtils.disabled", new Object[0])) && associatedGatewayId == null)
					|| state1.equals(I18NUserUtil.getMsg("java.application_gateway.pending_verification", new Object[0]))) {
				extraOptionJson.put("class", "prlabel appgateway-disable");
				// Only the disabled and pending-verification states reach this line, so the choice
				// is between exactly those two messages.
				String disableMsg = state1.equals(I18NUserUtil.getMsg("java.PMPUtils.disabled", new Object[0]))
						? I18NUserUtil.getMsg("java.application_gateway.associate.disable", new Object[0])
						: I18NUserUtil.getMsg("java.application_gateway.associate.pending_verification", new Object[0]);
				// These tooltip keys end in "1", unlike the other cases, so they do not replace
				// onMouseOverMethod or onMouseOutMethod from the superclass.
				extraOptionJson.put("onMouseOverMethod1", "Tip('" + disableMsg + "',this);");
				extraOptionJson.put("onMouseOutMethod1", "UnTip(this);");
				extraOptionJson.put("displayName", "Associate");
			} else if (associatedGatewayId != null) {
				extraOptionJson.put("disable", false);
				extraOptionJson.put("class", "prlabel appgateway-dissociate");
				extraOptionJson.put("displayName",
						I18NUserUtil.getMsg("pmp.application_gateway.manage_resources.disassociate", new Object[0]));
			} else {
				extraOptionJson.put("disable", false);
				extraOptionJson.put("class", "prlabel appgateway-associate");
				extraOptionJson.put("displayName",
						I18NUserUtil.getMsg("pmp.application_gateway.manage_resources.associate", new Object[0]));
			}
			break;
		case "AppGatewayStateMenuItem":
			appGatewayId = (long) transformerContext.getAssociatedPropertyValue("appGatewayId");
			AgServerState appGatewayState2 = AgServerAPI.getServerState(appGatewayId);
			// The state is passed as its display string, so the client receives text rather than a
			// numeric code.
			extraOptionJson.put("state", AgServerState.getString(appGatewayState2.get()));
			break;

		case "AddGatewayMenuItem":
			// When this server is not a valid gateway server, the item is disabled and a
			// secondary-server tooltip explains why; Delete below uses the same check.
			if(!AGPAMAccessUtil.getInstance().isValidAGServer()) {
				extraOptionJson.put("disabled",true);
				extraOptionJson.put("onMouseOverMethod", "Tip('" + I18NUserUtil.getMsg("java.application_gateway.secondary_server", new Object[0]) + "',this);");
				extraOptionJson.put("onMouseOutMethod", "UnTip(this);");
			}
			break;
			
		case "DeleteGatewayMenuItem":
			if(!AGPAMAccessUtil.getInstance().isValidAGServer()) {
				extraOptionJson.put("disabled",true);
				extraOptionJson.put("onMouseOverMethod", "Tip('" + I18NUserUtil.getMsg("java.application_gateway.secondary_server", new Object[0]) + "',this);");
				extraOptionJson.put("onMouseOutMethod", "UnTip(this);");
			}
			break;

		default:
			// An unrecognised menuId still returns the inherited options, plus this message key.
			extraOptionJson.put("message", "Wrong Request");
		}
		return extraOptionJson;
	}

	/**
	 * Always returns null, so no rendering attributes are supplied for menus.
	 */
	public JSONObject getRenderingAttrForMenu(ViewContext vComponentCtx, TransformerContext transformerContext)
			throws Exception {
		return null;
	}
	
	
	
}
