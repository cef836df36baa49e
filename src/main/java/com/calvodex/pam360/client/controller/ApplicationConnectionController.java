/*
 * Builds the JSON model for the application connection views. The list page gets its title, helper
 * text and table view. The edit dialog is prefilled from request parameters with the resource
 * types the application is associated with and the full categorised type list. Every view name,
 * known or not, gets the CSRF cookie value under pmpcp.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.resourcetype.ResourceTypeUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.pam360.utils.ApplicationConnectionUtils;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ApplicationConnectionController extends DefaultViewController {
    @Override
    public void updateViewModel(ViewContext viewCtx) throws Exception {
        super.updateViewModel(viewCtx);
    }

    public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
        HttpServletRequest request = viewContext.getRequest();
        String viewName = viewContext.getModel().getViewName();
        JSONObject modelJSON = new JSONObject();
        // Read once before the switch and added at the end, so the default branch returns a model
        // holding only pmpcp.
        String pmpcp = SecurityUtil.getCSRFCookie(request);


        HashMap requestProperties = new HashMap<>();
        requestProperties.put("viewName", viewName);
        requestProperties.put("requestObject", request);

        // These parameters are read for every view, though only EditConnection uses them.
        String appName = request.getParameter("APPNAME");
        String appVersion = request.getParameter("APPVERSION");
        String filePath = request.getParameter("FILEPATH");
        String appId = request.getParameter("APPID");
        switch (viewName) {

            case "AppConnection":
                modelJSON.put("templateName", "components/AppCredential");
                modelJSON.put("layoutName", "components/AppConnectionLayout");
                modelJSON.put("pageTitle", I18NUtil.getMsg("jsp.admin.admin.Auto_LogonBR_Helper"));
                modelJSON.put("helpText", I18NUtil.getMsg("java.AutologonHelper.HelpText"));
                modelJSON.put("tableView", "AutoLogonHelper");

                break;

            case "EditConnection":
                modelJSON.put("templateName", "components/AppCredential");
                modelJSON.put("layoutName", "components/ConfigureAppDialog");
                modelJSON.put("pageTitle", "java.admin.AppConnection");
                // APPID must be present and numeric here, since Long.valueOf throws on null or bad
                // text. It is parsed again for the associated type lookup.
                modelJSON.put("appId", Long.valueOf(appId));
                modelJSON.put("appName", appName);
                modelJSON.put("appVersion", appVersion);
                modelJSON.put("filePath", filePath);

                ApplicationConnectionUtils appConnection = new ApplicationConnectionUtils();
                modelJSON.put("associatedResourceTypes", appConnection.getAssociatedResourceTypes(Long.valueOf(appId)));
                modelJSON.put("ResourceTypes", ResourceTypeUtil.getCategorisedResourceTypesAsJSON(false, null));

                break;

            default:

                break;
        }
        modelJSON.put("pmpcp", pmpcp);
        return modelJSON;
    }

}
