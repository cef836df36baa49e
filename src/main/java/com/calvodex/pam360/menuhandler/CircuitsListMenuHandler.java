/*
 * Builds the JSON that an Ember front end uses to draw the row menus of the circuit, circuit
 * schedule and bridge lists. getExtraOptions starts from the base menu details and adds, for each
 * known menu item id, icon classes, action names and localized labels, reading row values from the
 * TransformerContext. handleMenuItem runs after the superclass's visibility check and hides grant
 * or revoke depending on the row's access type. Three static methods turn request parameters into
 * arrays of action descriptors; each descriptor carries a title, an emberAction, usually a role
 * name, and often a dialog URL with encoded ids. The only state read from outside is the bridge
 * status map held by the bridge list controller.
 */
package com.calvodex.pam360.menuhandler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.HomeTabViewUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;
import com.adventnet.passtrix.role.Roles;
import com.calvodex.pam360.client.controller.ZohoCircuitsBridgeListController;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, so every method works only from its arguments and static helpers.
 */
public class CircuitsListMenuHandler extends PMPEmberMenuHandler{

	

	/**
	 * Left empty, so the handler keeps no per-view state; later calls read what they need from
	 * their own ViewContext and TransformerContext.
	 */
	public void initMenuHandler(ViewContext vc) {

	}

	@Override
	public JSONObject getExtraOptions(String menuItemId, ViewContext vc, TransformerContext tc) throws Exception {

		// Starts from the superclass's details, so its keys survive unless a case below overwrites
		// them; menuClass and menuWidth are derived from the item id, e.g. CircuitGrantMenu gives
		// CircuitGrantMenuclass and CircuitGrantMenuwidth.
		JSONObject menuDetails = super.getExtraOptions(menuItemId, vc, tc);
		String toolTip = null;
		String cssClass, action, displayName, executeCircuitAction;

		menuDetails.put("menuClass", menuItemId+"class");
		menuDetails.put("menuWidth", menuItemId+"width");
		// Any exception inside the switch, such as a failed message lookup or an unexpected row
		// value type, is printed and swallowed, so the caller still gets whatever details were
		// filled in rather than an error.
		try {
			HttpServletRequest request = vc.getRequest();
			Long userID = PersistenceHandler.getUserId(request);
			ResourceUtils.isSuperAdmin(userID);
			// An item id not listed here adds nothing beyond the superclass keys plus menuClass
			// and menuWidth.
			switch(menuItemId) {
			case "CircuitsListActionsMenuItem" : 
				toolTip = I18NUserUtil.getMsg("jsp.search.share.ResourceActions");
				cssClass = "icon-pta-actions iconlf mar35imp";
				action = "userViewAction";
				executeCircuitAction = "executeAction";
				menuDetails.put("cssClass", cssClass);
		        menuDetails.put("action", action);
		        menuDetails.put("displayName", I18NUserUtil.getMsg("java.pta.circuit.execute.column.name"));
		        menuDetails.put("cssClass2", "hand grant");
				break;
				case "ScheduleCircuitActionMenu" : 
					// On a slave server no keys are added, so this item keeps only the base
					// details and gets no action.
					if(!ClientUtil.isSlave()) {
						cssClass = "icon-edit iconlf mar35imp";
						action = "userViewAction";
						menuDetails.put("cssClass", cssClass);
						menuDetails.put("action", action);
					}
					break;
				// Unlike the actions item, this one sets executeCircuitAction and puts the play
				// icon under cssClass2, with no cssClass or action key.
				case "CircuitsListExecuteMenuItem" : 
					toolTip = I18NUserUtil.getMsg("jsp.search.share.ResourceActions");
					cssClass = "icon-pta-play iconlf mar35imp";
					executeCircuitAction = "executeAction";
					menuDetails.put("executeCircuitAction", executeCircuitAction);
					menuDetails.put("displayName", I18NUserUtil.getMsg("java.pta.circuit.execute.column.name"));
					menuDetails.put("cssClass2", cssClass);
					
					break;
				case "CircuitScheduleToggleItem" :
					if(!ClientUtil.isSlave()) {
						// ADMIN_STATUS 3 marks an active schedule
						Integer adminStatus = (Integer) tc.getAssociatedPropertyValue("ADMIN_STATUS");
						String scheduleActiveText;
						// Any status other than 3, e.g. 1 or 0, is labelled disabled and gives
						// isActive "false".
						if(adminStatus == 3){
							scheduleActiveText = I18NUserUtil.getMsg("java.admin.ManageAgents.Active");
						}else{
							scheduleActiveText = I18NUserUtil.getMsg("java.PMPUtils.disabled");
						}
						cssClass = "toggle-slider";
						action = "invokeMenuAction";
						menuDetails.put("cssClass", cssClass);
						menuDetails.put("scheduleActiveText", scheduleActiveText);
						// isActive is sent as the string "true" or "false", not as a JSON boolean.
						menuDetails.put("isActive", (adminStatus == 3)?"true":"false");
						menuDetails.put("action", action);
					}
					break;
				case "BridgeListActionsMenuItem" : 
					toolTip = I18NUserUtil.getMsg("jsp.search.share.ResourceActions");
					cssClass = "icon-pta-actions iconlf mar35imp";
					action = "userViewAction";
					menuDetails.put("cssClass", cssClass);
					menuDetails.put("action", action);
					menuDetails.put("displayName", I18NUserUtil.getMsg("java.pta.circuit.execute.column.name"));
					menuDetails.put("cssClass2", "hand grant");
					break;

				case "BridgeListStatusMenuItem" :
					// The status comes from the controller's static bridgeStatusMap, keyed by the
					// row's BRIDGEID; a bridge absent from that map is shown with the localized
					// Unknown text.
					Long bridgeId = (Long) tc.getAssociatedPropertyValue("BRIDGEID");
					toolTip = I18NUserUtil.getMsg("jsp.search.share.ResourceActions");
					String bridgeStatus = ZohoCircuitsBridgeListController.bridgeStatusMap.getOrDefault(bridgeId, I18NUserUtil.getMsg("java.ImportResourcesAction.Unknown"));
					menuDetails.put("bridgeStatus", bridgeStatus);
					menuDetails.put("cssClass2", "hand grant");
					break;
					
				// The grant and revoke items only set label, clickability and classes here;
				// whether each one appears is decided in handleMenuItem.
				case "CircuitGrantMenu" : 
					displayName = I18NUserUtil.getMsg("pmp.usersharing.Grant");
					menuDetails.put("displayName", displayName);
					menuDetails.put("clickable", true);
					menuDetails.put("cssClass", "hand grant" );

					break;
				case "CircuitRevokeMenu" : 
					displayName = I18NUserUtil.getMsg("pmp.usersharing.Revoke");
					menuDetails.put("displayName", displayName);
					menuDetails.put("clickable", true);
					menuDetails.put("cssClass", "hand revoke parentClass" );

					break;

			}

		}catch(Exception ex) {
			ex.printStackTrace();
		}

		return menuDetails;

	}

	/**
	 * Returns null, so no extra rendering attributes are supplied for the menu.
	 */
	public JSONObject getRenderingAttrForMenu(ViewContext vc, TransformerContext tc) throws Exception {

		return null;

	}

	@Override
	public int handleMenuItem(String menuItemName, ViewContext vc, TransformerContext tc) {
		// Only a superclass result of 1 counts as visible; any other value is returned unchanged,
		// so the access check below can only hide an item, never reveal one the superclass hid.
		int superHandleMenuItemReturnValue = super.handleMenuItem(menuItemName, vc, tc);

		if(superHandleMenuItemReturnValue != 1) {
			return superHandleMenuItemReturnValue;
		}
		// Grant is shown only without access, revoke only with access
		if ("CircuitGrantMenu".equals(menuItemName)) {
			// ACCESSTYPE is compared with the localized No Access message, so the check matches
			// only when the row holds exactly that translated string.
			String access = (String) tc.getAssociatedPropertyValue("ACCESSTYPE");
			if (!access.equals(I18NUserUtil.getI18NMsg("jsp.admin.users.ResourceUsersShareView.No_Access"))) {
				return 0;
			}
		}else if("CircuitRevokeMenu".equals(menuItemName)) {
			String access = (String) tc.getAssociatedPropertyValue("ACCESSTYPE");
			if (access.equals(I18NUserUtil.getI18NMsg("jsp.admin.users.ResourceUsersShareView.No_Access"))) {
				return 0;
			}
		}

		// Every other item name, and grant or revoke rows that pass their check, stay visible.
		return 1;

	}

	/**
	 * Builds a circuit row's action list in fixed order: preview, then edit, rename, share,
	 * snapshot and delete; throws IllegalArgumentException at once on a null request.
	 */
	public static JSONArray getCircuitsTableActions(HttpServletRequest request) throws JSONException, Exception {
		if(request == null)
			throw new IllegalArgumentException("request cannot be null");

		JSONArray circuitActionsArray = new JSONArray();
		JSONObject circuitActionDetails = new JSONObject();
		String url;

		// read the circuit identifiers from the request
		String circuitId =  request.getParameter("CIRCUITID");
		String pamCircuitId =  request.getParameter("PAMCIRCUITID");
		// userId comes from the authenticated credential, not from the request, and ownerId from
		// the stored circuit; PAMCIRCUITID must parse as a long, or parseLong throws and the
		// method fails before any entry is built.
		Long userId = AuthUtil.getUserCredential().getUserId();
		Long ownerId = ZohoCircuitIntegrationUtils.getCircuitOwnerId(Long.valueOf(Long.parseLong(pamCircuitId)));
				
		// Preview process menu
		circuitActionDetails.put("title", I18NUserUtil.getMsg("java.pta.actions.preview.process.menu"));
		circuitActionDetails.put("action", "invokeMenuAction");
		circuitActionDetails.put("roleName", "ExecutePTAProcess");
		circuitActionDetails.put("emberAction", "passCircuitData");
		// circuitId is JavaScript-encoded because it is handed to the passCircuitData action as
		// data, whereas ids placed into URLs below are URL-encoded.
		circuitActionDetails.put("circuitId", PasstrixliteUtil.encodeJavaScript(circuitId));
		circuitActionDetails.put("isReadOnly", true);
		circuitActionsArray.put(circuitActionDetails);
		
		// the remaining actions are only for the circuit owner with the manage role
		if(!request.isUserInRole(Roles.FeatureRole.get("ManagePTAProcess").roleName) || !userId.equals(ownerId)){
			return circuitActionsArray;
		}
				
		// A fresh JSONObject is needed for each entry, because JSONArray.put stores the object
		// itself and reusing it would alter entries already added.
		circuitActionDetails = new JSONObject();
		circuitActionDetails.put("title", I18NUserUtil.getMsg("java.pta.actions.edit.process.menu"));
		circuitActionDetails.put("action", "invokeMenuAction");
		circuitActionDetails.put("roleName", "ManagePTAProcess");
		circuitActionDetails.put("emberAction", "passCircuitData");
		circuitActionDetails.put("circuitId", PasstrixliteUtil.encodeJavaScript(circuitId));
		// Same emberAction as the preview; it differs only by isReadOnly false and the manage
		// role.
		circuitActionDetails.put("isReadOnly", false);
		circuitActionsArray.put(circuitActionDetails);

		// Edit name & description menu
		circuitActionDetails = new JSONObject();
		url = "/AddCircuitDialogView.ec?CIRCUITID=" + PasstrixliteUtil.encodeURL(circuitId);
		circuitActionDetails.put("title", I18NUserUtil.getMsg("java.pta.actions.edit.name.menu"));
		circuitActionDetails.put("url", url);
		circuitActionDetails.put("action", "invokeMenuAction");
		circuitActionDetails.put("roleName", "ManagePTAProcess");
		circuitActionDetails.put("emberAction", "showUserActionInDialog");
		circuitActionDetails.put("width", "900");
		circuitActionsArray.put(circuitActionDetails);

		//Share process menu
		circuitActionDetails = new JSONObject();
		String circuitName = ZohoCircuitIntegrationUtils.getCircuitName(Long.parseLong(pamCircuitId));
		// The circuit name is HTML-attribute-encoded once and reused in both the dialog title and
		// the grant message, while the owner name is HTML-encoded separately when the title is
		// built.
		String encodedCircuitName = PasstrixliteUtil.encodeHTMLAttribute(circuitName);
		String circuitOwner = PersistenceHandler.getUserName(ZohoCircuitIntegrationUtils.getCircuitOwnerId(circuitId));
		I18NUserUtil.getMsg("jsp.admin.users.UserSharing.To_share_the_resource");
		// url and params carry the same operation type and circuit id, but only url adds
		// PAMCIRCUITID.
		circuitActionDetails.put("url", "CircuitToUserSharedFilterTable.ec?OPERATIONTYPE=circuitUserShare&CIRCUITID=" + PasstrixliteUtil.encodeURL(circuitId)+ "&PAMCIRCUITID="+PasstrixliteUtil.encodeURL(pamCircuitId));
		circuitActionDetails.put("params", "OPERATIONTYPE=circuitUserShare&" + "CIRCUITID=" + PasstrixliteUtil.encodeURL(circuitId)); 
		circuitActionDetails.put("emberAction", "UserPerfShare");
		JSONObject dialogConfig = HomeTabViewUtils.getUserPerfDialogJson(I18NUserUtil.getMsg("java.UserViewUtils.Share_Owned_By_To_Other_Users",new Object[] { encodedCircuitName , PasstrixliteUtil.encodeHTML(circuitOwner)}));
		circuitActionDetails.put("dialogConfig", dialogConfig);
		circuitActionDetails.put("shareGrantMessage", I18NUserUtil.getMsg("java.pta.Grant_Permission_message_accounts.description",new Object[] { encodedCircuitName })); 
		// This entry takes its role name from the FeatureRole lookup, while the other entries use
		// the literal ManagePTAProcess.
		circuitActionDetails.put("roleName", Roles.FeatureRole.get("ManagePTAProcess").roleName);
		circuitActionDetails.put("title", I18NUserUtil.getMsg("java.GeneralTransformer.Share_to_Users"));
		circuitActionDetails.put("action", "invokeMenuAction");
		circuitActionDetails.put("width", "700");
		circuitActionDetails.put("category", "share");
		circuitActionsArray.put(circuitActionDetails);
		
		//Process snapshot menu
		circuitActionDetails = new JSONObject();
		url = "/ProcessSnapshot.ec?PAMCIRCUITID=" + PasstrixliteUtil.encodeURL(pamCircuitId);
		circuitActionDetails.put("title", I18NUserUtil.getMsg("java.pta.actions.process_snapshot.title"));
		circuitActionDetails.put("url", url);
		circuitActionDetails.put("action", "invokeMenuAction");
		circuitActionDetails.put("roleName", "ManagePTAProcess");
		circuitActionDetails.put("emberAction", "showUserActionInDialog");
		circuitActionDetails.put("width", "900");
		circuitActionsArray.put(circuitActionDetails);

		// Delete menu
		circuitActionDetails = new JSONObject();
		url = "/DeleteCircuit.ec?CIRCUITID=" + PasstrixliteUtil.encodeURL(circuitId);
		circuitActionDetails.put("title", I18NUserUtil.getMsg("java.pta.actions.delete.menu"));
		circuitActionDetails.put("url", url);
		circuitActionDetails.put("action", "invokeMenuAction");
		circuitActionDetails.put("roleName", "ManagePTAProcess");
		circuitActionDetails.put("emberAction", "showUserActionInDialog");
		circuitActionDetails.put("width", "900");
		circuitActionsArray.put(circuitActionDetails);

		return circuitActionsArray;
	}
	
	/**
	 * Returns exactly two entries for a schedule row, edit then delete, both opening dialogs at
	 * URLs built from PAMCIRCUITID; no role or ownership check is made here, and a null request
	 * throws IllegalArgumentException.
	 */
	public static JSONArray getCircuitsScheduleActions(HttpServletRequest request) throws JSONException, Exception {
		if(request == null)
			throw new IllegalArgumentException("request cannot be null");

		JSONArray circuitActionsArray = new JSONArray();
		JSONObject circuitActionDetails = new JSONObject();

		// read the circuit identifier from the request
		String circuitId =  request.getParameter("PAMCIRCUITID");

		// Edit schedule menu
		circuitActionDetails.put("onMouseOverMethod", "Tip('" + I18NUserUtil.getMsg("jsp.ViewScheduleDetails.edit_schedule") + "',this);");
		circuitActionDetails.put("onMouseOutMethod", "UnTip(this);" );
		circuitActionDetails.put("url", "/AddCircuitsSchedule.ec?PAMCIRCUITID=" + PasstrixliteUtil.encodeURL(circuitId) );
		circuitActionDetails.put("action","invokeMenuAction");
		circuitActionDetails.put("emberAction","showUserActionInDialog");
		String iconClass = "icon-edit iconlf";
		circuitActionDetails.put("cssClass", iconClass);
		circuitActionDetails.put("title", I18NUserUtil.getMsg("Edit"));
		circuitActionDetails.put("width", "900");
		circuitActionsArray.put(circuitActionDetails);

		// Delete schedule menu
		circuitActionDetails = new JSONObject();
		circuitActionDetails.put("onMouseOverMethod", "Tip('" + I18NUserUtil.getMsg("java.schedule_delete") + "',this);" );
		circuitActionDetails.put("onMouseOutMethod", "UnTip(this);" );
		circuitActionDetails.put("url", "/DeleteCircuitsScheduleConfirm.ec?PAMCIRCUITID=" + PasstrixliteUtil.encodeURL(circuitId) );
		circuitActionDetails.put("action","invokeMenuAction");
		circuitActionDetails.put("emberAction","showUserActionInDialog");
		// The delete entry reuses the edit icon class and opens a narrower dialog, 300 against 900
		// for edit.
		circuitActionDetails.put("cssClass", iconClass);
		circuitActionDetails.put("title", I18NUserUtil.getMsg("Delete"));
		circuitActionDetails.put("width", "300");
		circuitActionsArray.put(circuitActionDetails);
		
		return circuitActionsArray;
	}
	
	/**
	 * Builds four entries for a bridge row in fixed order: update key, upgrade, change primary and
	 * hostname restriction; each carries the ManagePTAProcess role name, and a null request throws
	 * IllegalArgumentException.
	 */
	public static JSONArray getBridgeTableActionsList(HttpServletRequest request) throws JSONException, Exception {
		if(request == null) {
			throw new IllegalArgumentException("request cannot be null");
		}
		JSONArray bridgeActionsArray = new JSONArray();
		String url;
		
		String bridgeId = request.getParameter("BRIDGEID");
		// Looked up once and passed only to the change-primary entry, so the front end can tell
		// whether this bridge is already the primary one.
		boolean isPrimary = ZohoCircuitIntegrationUtils.isPrimaryBridge(bridgeId);
		
		//update bridge key
		JSONObject bridgeActionDetails = new JSONObject();
		bridgeActionDetails.put("title",I18NUserUtil.getMsg("java.pta.bridge.actions.update_key.menu.item"));
		bridgeActionDetails.put("action", "invokeMenuAction");
		bridgeActionDetails.put("roleName", "ManagePTAProcess");
		bridgeActionDetails.put("emberAction", "regenerateAPIKey");
		// The bridge id is URL-encoded here too, even though it is sent as a plain field rather
		// than inside a URL.
		bridgeActionDetails.put("bridgeId", PasstrixliteUtil.encodeURL(bridgeId));
		bridgeActionDetails.put("width", "900");
		bridgeActionsArray.put(bridgeActionDetails);
		
		//Upgrade bridge
		bridgeActionDetails = new JSONObject();
		bridgeActionDetails.put("title",I18NUserUtil.getMsg("java.pta.bridge.actions.upgrade.menu.item"));
		bridgeActionDetails.put("action", "invokeMenuAction");
		bridgeActionDetails.put("roleName", "ManagePTAProcess");
		bridgeActionDetails.put("emberAction", "upgradeQntrlBridge");
		bridgeActionDetails.put("bridgeId", PasstrixliteUtil.encodeURL(bridgeId));
		bridgeActionDetails.put("width", "900");
		bridgeActionsArray.put(bridgeActionDetails);
		
		//Change primary bridge
		bridgeActionDetails = new JSONObject();
		bridgeActionDetails.put("title",I18NUserUtil.getMsg("java.pta.bridge.actions.change_primary.menu.item"));
		bridgeActionDetails.put("action", "invokeMenuAction");
		bridgeActionDetails.put("bridgeId", PasstrixliteUtil.encodeURL(bridgeId));
		bridgeActionDetails.put("roleName", "ManagePTAProcess");
		bridgeActionDetails.put("emberAction", "setBridgeAsPrimary");
		bridgeActionDetails.put("isPrimaryBridge", isPrimary);
		bridgeActionDetails.put("width", "900");
		bridgeActionsArray.put(bridgeActionDetails);
		
		//Hostname restriction
		bridgeActionDetails = new JSONObject();
		// Only this entry opens a dialog; the three before it call dedicated Ember actions with
		// the bridge id instead of a URL.
		url = "/QntrlBridgeHostnameRestriction.ec?bridgeId=" + PasstrixliteUtil.encodeURL(bridgeId);
		bridgeActionDetails.put("title",I18NUserUtil.getMsg("java.pta.bridge.menu.hostname_allow.menu.item"));
		bridgeActionDetails.put("url", url);
		bridgeActionDetails.put("action", "invokeMenuAction");
		bridgeActionDetails.put("roleName", "ManagePTAProcess");
		bridgeActionDetails.put("emberAction", "showUserActionInDialog");
		bridgeActionDetails.put("width", "900");
		bridgeActionsArray.put(bridgeActionDetails);
				
		return bridgeActionsArray;
	}

}
