/*
 * Extends the parent Ember menu handler so that two agent menu items get extra rendering options.
 * getExtraOptions starts from the parent's JSON and adds class and width keys for every item. For
 * the actions item it adds an icon and an action. For the status item it adds read-only status
 * text built from the row's IS_DISASSOCIATED and STATUS properties. handleMenuItem defers to the
 * parent.
 */
package com.calvodex.pam360.menuhandler;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;
import com.adventnet.passtrix.utils.I18NUtil;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ZTAgentMenuHandler extends PMPEmberMenuHandler{
    
    @Override
    public int handleMenuItem(String menuItemId, ViewContext context, TransformerContext contxt) {
        // Both branches hand back the parent's value, so any result, including 1, passes through
        // unchanged.
        int superHandleMenuItemReturnValue = super.handleMenuItem(menuItemId, context, contxt);
        if(superHandleMenuItemReturnValue != 1) {
            return superHandleMenuItemReturnValue;
        }
        return 1;
    }

    @Override
    public JSONObject getExtraOptions(String menuItemId, ViewContext viewContext,
            TransformerContext transformerContext) throws Exception {
        JSONObject menuDetails = super.getExtraOptions(menuItemId, viewContext, transformerContext);
        String title = null;
        // These keys are the item id plus a suffix; for example, "ztAgentActionsMenuItem" gives
        // menuClass "ztAgentActionsMenuItemclass" and menuWidth "ztAgentActionsMenuItemwidth".
        menuDetails.put("menuClass", menuItemId+"class");
        menuDetails.put("menuWidth", menuItemId+"width");
        try {
            HttpServletRequest request = viewContext.getRequest();
            PersistenceHandler.getUserId(request);
            String actionName = "";
            switch (menuItemId) {
            case "ztAgentActionsMenuItem":
            {
                String src = "/themes/passtrix/images/agent-action.svg";
                String cssClass = "display:inline-block; mar15imp";
                menuDetails.put("isIconImage", "true");
                menuDetails.put("menuIcon", src);
                menuDetails.put("cssClass", cssClass);
                menuDetails.put("action", "userActionDefaultMenuAction");
                break;
            }
            case "ztAgentStatusMenuItem":
                // The status item is display-only; its content is two localized labels and one dot
                // CSS class.
                menuDetails.put("clickable", "false");
                String disassociationStatus = I18NUtil.getMsg("java.agent.ManageAgents_Associated");
                String activeStatus  = I18NUtil.getMsg("java.admin.ManageAgents.Active");
                // Both casts unbox the row's associated properties; a missing or wrongly typed
                // value throws, is caught below, and the options are returned without the status
                // keys.
                boolean isDisassociated = (boolean)transformerContext.getAssociatedPropertyValue("IS_DISASSOCIATED");
                if(isDisassociated) {
                    disassociationStatus = I18NUtil.getMsg("java.agent.ManageAgents_Disssociated");
                }
                int statusValue = (int)transformerContext.getAssociatedPropertyValue("STATUS");
                String isActiveCss = "dot-inactive";
                if(isDisassociated) {
                    disassociationStatus = I18NUtil.getMsg("java.agent.ManageAgents_Disssociated");
                }
                if(statusValue != 1) {
                    activeStatus = I18NUtil.getMsg("java.admin.ManageAgents.Inactive");
                }
                // The dot gets "dot-active" only for an associated, active agent. With STATUS 1
                // and not disassociated it is "dot-active". A disassociated agent with STATUS 1
                // shows the Active label but keeps "dot-inactive".
                if(!isDisassociated && statusValue == 1) {
                    isActiveCss = "dot-active";
                }
                menuDetails.put("disassociationStatus", disassociationStatus);
                menuDetails.put("activeStatus", activeStatus);
                menuDetails.put("isActiveCss", isActiveCss);
                break;
            default:
                break;
            }
        } catch (Exception ex) {
            // Failures are only printed, and the caller still receives menuDetails with whatever
            // keys were set before the error.
            ex.printStackTrace();
        }
        return menuDetails;
    }

    public JSONObject getRenderingAttrForMenu(ViewContext viewContext, TransformerContext transformerContext)
            throws Exception {
        // Returns an empty object, so this handler adds no rendering attributes of its own.
        JSONObject menuDetails = new JSONObject();
        
        return menuDetails;
    }

    public void initMenuHandler(ViewContext viewContext) {
    }
    
}
