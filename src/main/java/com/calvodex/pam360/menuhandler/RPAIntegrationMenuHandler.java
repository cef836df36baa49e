/*
 * Sets icons, tooltips, display names and enablement for the edit, delete, approve and reject
 * items of a list view. After the base handler's JSON gets class and width keys, each case
 * branches on ClientUtil.isSlave(). When it is false, the item is enabled with its own icon or
 * anchor class and tooltip. When it is true, the item gets a disabled class and a not-permitted
 * tooltip. Errors inside the switch are printed and the partial JSON is returned.
 */
package com.calvodex.pam360.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class RPAIntegrationMenuHandler extends PMPEmberMenuHandler{
	@Override
	public JSONObject getExtraOptions(String menuItemId, ViewContext viewContext, TransformerContext transformerContext) throws Exception{
		JSONObject menuDetails = super.getExtraOptions(menuItemId, viewContext, transformerContext);
		String title = null;
		// Put before the try so these keys remain even if a case below throws.
		menuDetails.put("menuClass", menuItemId + "class");
		menuDetails.put("menuWidth", menuItemId + "width");

		try{
			HttpServletRequest request = viewContext.getRequest();
			PersistenceHandler.getUserId(request);

			switch(menuItemId){
				case "AAEditMenuItem":
					if(!ClientUtil.isSlave()) {
						menuDetails.put("menuIcon", "hand icon-edit iconlf normal");
						title = I18NUserUtil.getMsg("java.GeneralTransformer.Edit_User");
						menuDetails.put("actionTriggerEnabled", true);
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					else{
						// Disabled state uses cssClass here, leaving any menuIcon from the base
						// handler untouched and actionTriggerEnabled unset.
						menuDetails.put("cssClass", "icon-edit iconlf normal disable");
						title = I18NUserUtil.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to");
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					break;

				case "AADeleteMenuItem":
					if(!ClientUtil.isSlave()) {
						menuDetails.put("menuIcon", "hand icon-delete iconlf normal");
						title = I18NUserUtil.getMsg("pmp.mid.Delete_User");
						menuDetails.put("actionTriggerEnabled", true);
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					else{
						menuDetails.put("cssClass", "icon-delete iconlf normal disable");
						title = I18NUserUtil.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to");
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					break;

				case "ApproveRequest":
					if(!ClientUtil.isSlave()) {
						title = I18NUserUtil.getMsg("java.Transformer.Organization.Approve_Request");
						// Approve and reject render as anchors: they set action to
						// invokeMenuAction, an anchorClass instead of menuIcon, and a localized
						// displayName separate from the tooltip.
						menuDetails.put("action", "invokeMenuAction");
						menuDetails.put("anchorClass", "hand grant");
						menuDetails.put("actionTriggerEnabled", true);
						menuDetails.put("displayName", I18NUserUtil.getMsg("java.ListenerTransformer.Approve"));
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					else{
						// Overwrites anchorClass with a disabled class and leaves action and
						// actionTriggerEnabled unset, so the item cannot invoke the menu action.
						menuDetails.put("anchorClass", "icon-delete iconlf normal disable");
						title = I18NUserUtil.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to");
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					break;

				case "RejectRequest":
					if(!ClientUtil.isSlave()) {
						title = I18NUserUtil.getMsg("java.Transformer.Organization.Reject_Request");
						// Mirrors approve, with the revoke anchor class and the reject labels.
						menuDetails.put("action", "invokeMenuAction");
						menuDetails.put("anchorClass", "hand revoke");
						menuDetails.put("actionTriggerEnabled", true);
						menuDetails.put("displayName", I18NUserUtil.getMsg("java.OrganizationTransformer.Reject"));
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					else{
						menuDetails.put("anchorClass", "icon-delete iconlf normal disable");
						title = I18NUserUtil.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to");
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					break;
			}
		}
		catch(Exception ex){
			// Printed, not rethrown, so the menu still renders with the keys already put.
			ex.printStackTrace();
		}
		return menuDetails;
	}

	public JSONObject getRenderingAttrForMenu(ViewContext viewContext, TransformerContext transformerContext) throws Exception{
		// No extra rendering attributes are supplied for this menu.
		return null;
	}

	public void initMenuHandler(ViewContext viewContext){

	}
}
