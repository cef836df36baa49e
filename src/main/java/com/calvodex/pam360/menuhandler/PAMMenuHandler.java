/*
 * Sets icons, tooltips and enablement for the menu items of a vulnerability-scanner service view
 * and an application-details view. getExtraOptions extends the base handler's JSON with class and
 * width keys, then switches on the item ID. The four mapping items look up whether the row's
 * service ID has a mapping. Every case first checks ClientUtil.isSlave(); when it is true, the
 * item gets a disabled cssClass and a not-permitted tooltip, and actionTriggerEnabled is never
 * set. Errors inside the switch are printed, and the partly filled JSON is returned.
 */
package com.calvodex.pam360.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;
import com.calvodex.pam360.utils.VulnerabilityScannerIntegrationUtil;

import org.json.JSONObject;

public class PAMMenuHandler extends PMPEmberMenuHandler {

	@Override
	public JSONObject getExtraOptions(String menuItemId, ViewContext viewContext, TransformerContext transformerContext) throws Exception {

		JSONObject menuDetails = super.getExtraOptions(menuItemId, viewContext, transformerContext);
		String title = null;

		// Put before the try so these keys remain even if a case below throws.
		menuDetails.put("menuClass", menuItemId + "class");
		menuDetails.put("menuWidth", menuItemId + "width");

		try {
			// Shared by the four mapping cases; each case reassigns both from the current row
			// before reading them.
			boolean isMappingPresent = false;
			Long serviceID = null;
			switch (menuItemId) {

				case "ViewNexposeMappingRowMenu":
					serviceID = (Long) transformerContext.getAssociatedPropertyValue("PAM_NEXPOSESERVICES.SERVICE_ID");
					// View is enabled only when a mapping exists. Without one, the icon gets the
					// disable class and this handler leaves actionTriggerEnabled as the base
					// handler set it.
					isMappingPresent = VulnerabilityScannerIntegrationUtil.findMapping(serviceID);
					if (!ClientUtil.isSlave()) {
						if (isMappingPresent) {
							menuDetails.put("menuIcon", "hand icon-computer iconcen iconlf normal");
							title = I18NUserUtil.getMsg("java.GeneralTransformer.View_Mapping");
							menuDetails.put("actionTriggerEnabled", true);
							menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
							menuDetails.put("onMouseOutMethod", "UnTip(this);");
						} else {
							menuDetails.put("menuIcon", "hand icon-computer iconcen iconlf normal disable");
							title = I18NUserUtil.getMsg("java.GeneralTransformer.View_Mapping");
							menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
							menuDetails.put("onMouseOutMethod", "UnTip(this);");
						}
					} else {
						// On the isSlave branch the disabled class goes into cssClass rather than
						// menuIcon, so any menuIcon from the base handler is left as is.
						menuDetails.put("cssClass", "icon-computer iconlf normal disable");
						title = I18NUserUtil.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to");
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}

					break;

				case "DeleteNexposeMappingRowMenu":
					serviceID = (Long) transformerContext.getAssociatedPropertyValue("PAM_NEXPOSESERVICES.SERVICE_ID");
					// Same rule as view: enabled only when the service already has a mapping.
					isMappingPresent = VulnerabilityScannerIntegrationUtil.findMapping(serviceID);
					if (!ClientUtil.isSlave()) {
						if (isMappingPresent) {
							menuDetails.put("menuIcon", "hand icon-delete iconlf normal");
							title = I18NUserUtil.getMsg("java.GeneralTransformer.Delete_Mapping");
							menuDetails.put("actionTriggerEnabled", true);
							menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
							menuDetails.put("onMouseOutMethod", "UnTip(this);");
						} else {
							menuDetails.put("menuIcon", "hand icon-delete iconlf normal disable");
							title = I18NUserUtil.getMsg("java.GeneralTransformer.Delete_Mapping");
							menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
							menuDetails.put("onMouseOutMethod", "UnTip(this);");
						}
					} else {
						menuDetails.put("cssClass", "icon-delete iconlf normal disable");
						title = I18NUserUtil.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to");
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					break;

				case "AddNexposeMappingMenu":
					serviceID = (Long) transformerContext.getAssociatedPropertyValue("PAM_NEXPOSESERVICES.SERVICE_ID");
					isMappingPresent = VulnerabilityScannerIntegrationUtil.findMapping(serviceID);
					// Configure is enabled on any server where isSlave is false, whether or not a
					// mapping exists.
					if (!ClientUtil.isSlave()) {
						menuDetails.put("menuIcon", "hand icon-setting-two iconlf normal");
						title = I18NUserUtil.getMsg("java.GeneralTransformer.Configure_Mapping");
						menuDetails.put("actionTriggerEnabled", true);
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					} else {
						menuDetails.put("cssClass", "icon-setting-two iconlf normal disable");
						title = I18NUserUtil.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to");
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					break;

				case "NexposeMappingConfigStatusMenu":
					serviceID = (Long) transformerContext.getAssociatedPropertyValue("PAM_NEXPOSESERVICES.SERVICE_ID");
					// The status item only switches icon and tooltip between present and not
					// found. It never sets actionTriggerEnabled, so it serves as an indicator
					// rather than an action.
					isMappingPresent = VulnerabilityScannerIntegrationUtil.findMapping(serviceID);
					if (!ClientUtil.isSlave()) {
						if (isMappingPresent) {
							menuDetails.put("menuIcon", "hand icon-set-default-line iconlf normal");
							title = I18NUserUtil.getMsg("java.GeneralTransformer.Mapping_Present");
							menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
							menuDetails.put("onMouseOutMethod", "UnTip(this);");
						} else {
							menuDetails.put("menuIcon", "hand icon-set-default-line iconlf normal disable");
							title = I18NUserUtil.getMsg("java.GeneralTransformer.Mapping_Not_Found");
							menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
							menuDetails.put("onMouseOutMethod", "UnTip(this);");
						}
					} else {
						menuDetails.put("cssClass", "icon-set-default-line iconlf normal disable");
						title = I18NUserUtil.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to");
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					break;

				case "EditApplicationDetailsMenuItem":
					// Depends only on the isSlave check, not on any row data.
					if (!ClientUtil.isSlave()) {
						menuDetails.put("menuIcon", "hand icon-edit iconlf normal");
						title = I18NUserUtil.getMsg("java.GeneralTransformer.Edit_application_data");
						menuDetails.put("actionTriggerEnabled", true);
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					} else {
						menuDetails.put("cssClass", "icon-edit iconlf normal disable");
						title = I18NUserUtil.getMsg("java.GeneralTransformer.Slave_is_not_permitted_to");
						menuDetails.put("onMouseOverMethod", "Tip('" + title + "',this);");
						menuDetails.put("onMouseOutMethod", "UnTip(this);");
					}
					break;
			}
		}

		 catch (Exception ex) {
		 // Printed, not rethrown, so the caller still gets the JSON with the keys put before the
		 // failure.
		 ex.printStackTrace();
		 }

		return menuDetails;
	}

	public JSONObject getRenderingAttrForMenu(ViewContext viewContext, TransformerContext transformerContext) throws Exception {
		// No extra rendering attributes are supplied for this menu.
		return null;
	}

	public void initMenuHandler(ViewContext viewContext) {

	}

}
