/*
 * Holds string constants shared by the container platform code. They cover view and action
 * identifiers, the JSON keys written on each app entry and on the page result, the CSS class
 * strings that style the integration cards, and a log message. The private constructor throws, so
 * the class cannot be instantiated, even reflectively.
 */
package com.calvodex.pam360.containerplatforms;

public class ContainerPlatformConstants {
    private ContainerPlatformConstants() {
        throw new IllegalStateException("Utility Class");
    }

    public static final String CONTAINER_PLATFORM_LAYOUT = "ContainerPlatforms";
    public static final String KUBERNETES_FULLVIEW = "KubernetesLayout";
    public static final String TEST_KUBERNETES_CLUSTER= "TestKubernetesCluster";
    public static final String LIST_NAMESPACE_WITH_SECRETS = "ListNamespacesAndSecrets";
    public static final String DELETE_CLUSTER = "DeleteCluster";
    public static final String VIEW_NAMESPACE_AND_SECRETS = "ViewNamespaceAndClusters";
    public static final String ADD_SECRET_MAPPING = "AddSecretMapping";
    public static final String SHOW_K8_RESOURCE_MAPPINGS = "ShowK8sResourceMapping";


    /**
     * These keys name the fields of the per-app JSON objects built from the database rows. The app
     * name under this key also selects the logo and the permission check.
     */
    public static final String APPNAME = "appName";
    public static final String APPID = "appId";
    public static final String STATUS = "appStatus";
    public static final String MAIN_CLASS = "MAIN_CLASS";
    public static final String ENABLE_CLASS = "ENABLE_CLASS";
    public static final String EDIT_CLASS = "EDIT_CLASS";
    public static final String LOGO = "LOGO";
    public static final String APP_DETAILS_ARRAY = "containerAppDetails";
    /**
     * Holds two class names with a leading space. It is used both for demo mode and for users
     * without view permission.
     */
    public static final String DEMO_STYLES = " disable disabled";
    public static final String IS_APP_ALLOWED = "isAppAllowed";
    public static final String HOVER_MSG = "HoverMsg";



    public static final String INTEG_ENABLED = "ci_integ enabled";
    public static final String INTEG_CONFIGURE = "ci_integ configure";
    /**
     * Used to hide whichever of the enable or edit controls does not apply to an app's status.
     */
    public static final String INTEG_HIDE = "hide";
    public static final String KUBE_LOGO = "kube helpdesk_app_logo";
    public static final String CLIENT_LOADING_EXCEPTION="Exception in constructing Container Platform UI";
    

}
