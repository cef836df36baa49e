/*
 * Builds the container platform integrations page model from rows of the
 * PAM_Container_Platform_Apps table. getContainerPlatformAppDetails reads rows, either all of them
 * or those matching one app name, into JSON objects holding id, name and status.
 * loadContainerPlatformView decorates each object with CSS class strings, a logo and a permission
 * flag, then wraps them with template and layout names. The other helpers reuse the same query to
 * list the app names or report whether one app is enabled. Every method catches and logs its
 * exceptions and returns an empty or default result instead of throwing.
 */
package com.calvodex.pam360.containerplatforms;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.role.Roles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContainerPlatformClientUtil {

    private static final Logger LOGGER = Logger.getLogger(ContainerPlatformClientUtil.class.getName());

    /**
     * For an enabled app, the enable control is hidden and the edit control shows; for a disabled
     * app it is the reverse. In demo mode the visible control carries " disable disabled". A user
     * without view permission gets that disabled styling whatever the demo setting, plus a hover
     * message.
     */
    public static JSONObject loadContainerPlatformView(HttpServletRequest httpServletRequest) {
        JSONObject resultJson = new JSONObject();
        try {
            String demoClass = "";
            if (ClientUtil.isDemo) {
                demoClass = ContainerPlatformConstants.DEMO_STYLES;
            }

            String noAccessMsg=I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Manage_Kubernetes_No_Access", new Object[0]);
            JSONArray appDetailsArray = ContainerPlatformClientUtil.getAllContainerPlatformAppDetails();
            JSONArray appConfigsArray = new JSONArray();

            if (appDetailsArray.length() > 0) {
                Iterator appNameItr = appDetailsArray.iterator();
                // The lambda needs an effectively final copy of demoClass, which is reassigned
                // above.
                String finalDemoClass = demoClass;
                StreamSupport.stream(((Iterable<JSONObject>) () -> appNameItr).spliterator(), false)
                        .forEach(appDetails -> {
                            // A missing or non-boolean status throws here. That aborts the loop
                            // and skips the put below, so the result then lacks
                            // containerAppDetails but still gets the template keys.
                            boolean appStatus = appDetails.getBoolean(ContainerPlatformConstants.STATUS);
                            String appName = appDetails.getString(ContainerPlatformConstants.APPNAME);
                            appDetails.put(ContainerPlatformConstants.MAIN_CLASS,
                                    appStatus ? ContainerPlatformConstants.INTEG_ENABLED : ContainerPlatformConstants.INTEG_CONFIGURE);
                            appDetails.put(ContainerPlatformConstants.ENABLE_CLASS, appStatus ? ContainerPlatformConstants.INTEG_HIDE : finalDemoClass);
                            appDetails.put(ContainerPlatformConstants.EDIT_CLASS, appStatus ? finalDemoClass : ContainerPlatformConstants.INTEG_HIDE);
                            appDetails.put(ContainerPlatformConstants.LOGO, ContainerPlatformClientUtil.getAppLogo(appName));
                            boolean isAppAllowed = ContainerPlatformClientUtil.isViewPermitted(appName, httpServletRequest);
                            appDetails.put(ContainerPlatformConstants.IS_APP_ALLOWED, isAppAllowed);
                            if (!isAppAllowed) {
                                appDetails.put(ContainerPlatformConstants.ENABLE_CLASS, appStatus ? ContainerPlatformConstants.INTEG_HIDE : ContainerPlatformConstants.DEMO_STYLES);
                                appDetails.put(ContainerPlatformConstants.EDIT_CLASS, appStatus ? ContainerPlatformConstants.DEMO_STYLES : ContainerPlatformConstants.INTEG_HIDE);
                                appDetails.put(ContainerPlatformConstants.HOVER_MSG, noAccessMsg);
                            }
                            appConfigsArray.put(appDetails);
                        });
            }
            resultJson.put(ContainerPlatformConstants.APP_DETAILS_ARRAY, appConfigsArray);

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, ContainerPlatformConstants.CLIENT_LOADING_EXCEPTION);
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        } finally {
            // Runs in finally so the template and layout names are present even when building the
            // app list failed.
            resultJson.put("templateName", "components/subForm");
            resultJson.put("layoutName", "components/container-platforms-layout");
        }
        return resultJson;
    }

    public static JSONArray getAllContainerPlatformAppDetails() {
        // A null name leaves the criteria below unset, so the query carries no name filter.
        return getContainerPlatformAppDetails(null);
    }

    public static JSONArray getContainerPlatformAppDetails(String platformAppName) {
        JSONArray appList = new JSONArray();
        try {
            Criteria appNameCrit=null;
            // A null or empty name means no criteria; any other value restricts the rows to that
            // exact app name.
            if(!"".equals(platformAppName) && platformAppName!=null) {
                // comparator 0: equality match
                appNameCrit = new Criteria(Column.getColumn("PAM_Container_Platform_Apps", "APPNAME"), platformAppName, 0, false);
            }
            // Each row becomes a JSON object keyed by the constants that loadContainerPlatformView
            // and the other helpers read back.
            PersistenceHandler.getObjects("PAM_Container_Platform_Apps", appNameCrit).getRowsAsStream("PAM_Container_Platform_Apps").forEach(appRow -> {
                JSONObject appDetails = new JSONObject();
                appDetails.put(ContainerPlatformConstants.APPID,appRow.get("APP_ID"));
                appDetails.put(ContainerPlatformConstants.APPNAME,appRow.get("APPNAME"));
                appDetails.put(ContainerPlatformConstants.STATUS,appRow.get("STATUS"));

                appList.put(appDetails);
            });
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception in getting all apps for Container Platform UI");
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return appList;
    }

    /**
     * Only Kubernetes has a logo class; any other app gets an empty string.
     */
    private static String getAppLogo(String appName) {
        if ("Kubernetes".equals(appName)) {
            return ContainerPlatformConstants.KUBE_LOGO;
        } else {
            return "";
        }
    }

    /**
     * Only Kubernetes can be permitted, and only for users holding the Manage_Clusters feature
     * role. Every other app name returns false and so gets the no-access styling.
     */
    private static boolean isViewPermitted(String appName, HttpServletRequest httpServletRequest) {

        if ("Kubernetes".equals(appName)) {
            return httpServletRequest.isUserInRole(Roles.FeatureRole.get("Manage_Clusters").roleName);
        }
        return false;
    }

    /**
     * Returns an empty list when there are no apps, or when any entry lacks a string name, because
     * getString throws and the catch keeps the empty list.
     */
    protected static List<String> getAllContainerPlatformAppNames(){
        List<String> appNameList = new ArrayList<>();
        try{
            JSONArray appNames=ContainerPlatformClientUtil.getAllContainerPlatformAppDetails();
            if(appNames.length()>0){
                Iterator appNameItr=appNames.iterator();
                appNameList= StreamSupport.stream(((Iterable<JSONObject>) () -> appNameItr).spliterator(), false)
                        .map(appList -> appList.getString(ContainerPlatformConstants.APPNAME)).collect(Collectors.toList());
            }
        }
        catch (Exception ex){
            LOGGER.log(Level.SEVERE, "Exception in getting all apps for Container Platform UI");
            LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
        }
        return appNameList;
    }

    /**
     * If no row matches, get(0) on the empty array throws and the catch returns false. A null or
     * empty name queries all apps and returns the first app's status.
     */
    public static boolean isAppEnabled(String appName){
        try {
            return ((JSONObject)ContainerPlatformClientUtil.getContainerPlatformAppDetails(appName).get(0)).getBoolean(ContainerPlatformConstants.STATUS);
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Exception in getting enabled app.");
            LOGGER.log(Level.SEVERE, ex.getMessage(),ex);
            return false;
        }
    }


}
