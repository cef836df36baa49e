/*
 * Drives the host's AI integration requests and views over HTTP, and calls the connector's menu
 * builders directly, checking the JSON each returns. The AI tests post form pairs to
 * /PAMWebApiServlet through ai, then read the dialog and card views to see what was stored. The
 * menu test builds a proxy request and checks the menus returned for different roles and
 * parameters. All tests share the running TestServer and its database, so enabled apps and
 * inserted rows persist between tests. The card assertions depend on each app's fixed position in
 * the AIApps list.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.post;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.passtrix.pam.PAMConnector;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** AI integrations (PAMWebApiServlet request types, the AI views, the AI module's cold-start features) and the resource and account menus the host asks PAMConnector.homeTab for. */
class AIMenuTest {
    /**
     * Eight characters of a random UUID, appended to keys, vendor, model and resource names so
     * this run's values can be told apart from other rows in the shared database.
     */
    private static final String SUFFIX = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Arguments are name, value pairs passed straight to post. A name may repeat, as
     * SELECTEDFEATUREIDS does below, to send several values. The body must be one JSON object, or
     * the constructor throws.
     */
    private static JSONObject ai(String... form) throws Exception {
        return new JSONObject(post("/PAMWebApiServlet", form));
    }

    /**
     * Posts with no form fields, so any parameters ride in the path's query string; the body is
     * parsed as one JSON object.
     */
    private static JSONObject view(String path) throws Exception {
        return new JSONObject(post(path));
    }

    @Test
    void cloudAppIsEnabledWithFeaturesShownTestedAndDisabled() throws Exception {
        // Feature ids are looked up by name rather than fixed, ordered by id so ids.get(0) is the
        // lower one. They are stored as strings because the form takes strings.
        List<Object> ids = new ArrayList<>();
        for (Map<String, Object> f : sql("SELECT FEATUREID FROM PAMAI_Feature WHERE FEATURENAME IN ('Policy Suggestion', 'Recorded Telnet Session Summary') ORDER BY FEATUREID")) {
            ids.add(f.get("FEATUREID").toString());
        }
        JSONObject enabled = ai("requestType", "enableAIIntegration", "AINAME", "anthropic", "AIKEY", "key-" + SUFFIX, "SELECTEDFEATUREIDS", (String) ids.get(0),
                "SELECTEDFEATUREIDS", (String) ids.get(1));
        assertTrue(enabled.getBoolean("status"), enabled.toString());
        // The enable message doubles as the audit reason, so exactly one user audit row with it
        // shows the enable was audited once.
        assertEquals(1, sql("SELECT * FROM Ptrx_UserAudit WHERE REASON = ?", enabled.getString("message")).size());

        JSONObject dialog = view("/AIIntegrationDialogView.ec?APPNAME=anthropic");
        // isEnabled comes back as the string "true", not a boolean, so the list compares strings.
        assertEquals(List.of("true", "jsp.admin.editaiapi.aiapi_key_div_message", "CLOUD_VENDOR"), List.of(dialog.get("isEnabled"), dialog.get("appToken"), dialog.get("aiCategory")));
        // Collects module names in dialog order and, across all modules, the names of features
        // flagged isSelected. The expected selection follows module order, not the id order used
        // when enabling.
        List<String> selected = new ArrayList<>(), modules = new ArrayList<>();
        for (Object m : dialog.getJSONArray("aiFeatureList")) {
            modules.add(((JSONObject) m).getString("MODULENAME"));
            for (Object f : ((JSONObject) m).getJSONArray("FEATURELIST")) {
                if (((JSONObject) f).getBoolean("isSelected")) {
                    selected.add(((JSONObject) f).getString("FEATURENAME"));
                }
            }
        }
        assertEquals(List.of("Remote Sessions", "Cloud Entitlements"), modules);
        assertEquals(List.of("Recorded Telnet Session Summary", "Policy Suggestion"), selected);
        JSONArray cards = view("/AIIntegrations.ec").getJSONArray("AIApps");
        // Card 2 is this app; once enabled, its MAIN_CLASS gains the extra "enabled" class.
        assertEquals(List.of("anthropic", "ci_integ enabled"), List.of(cards.getJSONObject(2).get("ID"), cards.getJSONObject(2).get("MAIN_CLASS")));

        // Testing succeeds only for the enabled app. After disabling, the dialog reports "false",
        // and enabling another app with an empty key fails.
        assertTrue(ai("requestType", "testAIIntegration", "AINAME", "anthropic").getBoolean("status"));
        assertFalse(ai("requestType", "testAIIntegration", "AINAME", "deepseek").getBoolean("status"));
        assertTrue(ai("requestType", "disableAIIntegration", "AINAME", "anthropic").getBoolean("status"));
        assertEquals("false", view("/AIIntegrationDialogView.ec?APPNAME=anthropic").get("isEnabled"));
        assertFalse(ai("requestType", "enableAIIntegration", "AINAME", "deepseek", "AIKEY", "").getBoolean("status"));
    }

    @Test
    void selfHostedAppNeedsAnHttpsBaseUrlAndKeepsItsVendorAndModel() throws Exception {
        // The base URL points at the test server's own port over https; the test call below
        // expects it to be reached.
        String base = "https://127.0.0.1:" + TestServer.port();
        // Both request types reject a plain http base URL with the same message key.
        for (String type : new String[] {"enableLocalLLMAIIntegration", "testLocalLLMAIIntegration"}) {
            assertEquals("java.AI_integrations.https_required", ai("requestType", type, "AINAME", "Others", "AIBASEURL", "http://127.0.0.1:1").getString("message"));
        }
        assertTrue(ai("requestType", "testLocalLLMAIIntegration", "AINAME", "Others", "AIBASEURL", base).getBoolean("status"));
        // An https scheme alone is not enough: when the call to the base URL fails, status is
        // false.
        assertFalse(ai("requestType", "testLocalLLMAIIntegration", "AINAME", "qwen", "AIBASEURL", "https://127.0.0.1:1").getBoolean("status"));
        // MODELNAME packs vendor and model joined by ":::". The saved message names only the
        // vendor part, so "VendorAbc12345:::model-abc12345" gives "VendorAbc12345 integration
        // saved".
        JSONObject saved = ai("requestType", "enableLocalLLMAIIntegration", "AINAME", "Others", "AIBASEURL", base, "MODELNAME", "Vendor" + SUFFIX + ":::model-" + SUFFIX);
        assertEquals("Vendor" + SUFFIX + " integration saved", saved.getString("message"));

        JSONObject dialog = view("/AIIntegrationDialogView.ec?APPNAME=Others");
        // The dialog splits that value back into customVendorName and localLLMModelName.
        // isLocalLLM is a real boolean here, unlike isEnabled above.
        assertEquals(List.of(true, "Vendor" + SUFFIX, "model-" + SUFFIX, base), List.of(dialog.get("isLocalLLM"), dialog.get("customVendorName"), dialog.get("localLLMModelName"), dialog.get("baseURL")));
        // toList turns each model entry into a map, hence the casts. The saved model must be
        // listed with isSelected true.
        assertTrue(dialog.getJSONArray("modelNames").toList().stream().anyMatch(m -> ((Map<?, ?>) m).get("MODELNAME").equals("model-" + SUFFIX) && Boolean.TRUE.equals(((Map<?, ?>) m).get("isSelected"))));
        JSONArray cards = view("/AIIntegrations.ec").getJSONArray("AIApps");
        // Card 10 is the custom app showing the saved vendor name; card 6 carries the header flag
        // for the self-hosted group.
        assertEquals("Vendor" + SUFFIX, cards.getJSONObject(10).getString("CUSTOM_VENDOR_NAME"));
        assertTrue(cards.getJSONObject(6).getBoolean("selfHostedHeader"));
    }

    /**
     * The proxy answers only three methods: getParameter from the map, isUserInRole from the given
     * roles, and the USER_ID attribute with the admin login's user id. Every other call returns
     * null, and a null returned for a method with a primitive return type throws when unboxed.
     */
    private static HttpServletRequest hostRequest(Map<String, String> params, String... roles) throws Exception {
        Object userId = sql("SELECT USER_ID FROM AaaLogin WHERE NAME = 'admin'").get(0).get("USER_ID");
        return (HttpServletRequest) Proxy.newProxyInstance(AIMenuTest.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
            case "getParameter" -> params.get((String) a[0]);
            case "isUserInRole" -> List.of(roles).contains(a[0]);
            case "getAttribute" -> "USER_ID".equals(a[0]) ? userId : null;
            default -> null;
        });
    }

    /**
     * Flattens each item to "title|url". optString turns a missing key into an empty string, so an
     * item with no url ends in "|".
     */
    private static List<String> titles(JSONArray menu) {
        List<String> titles = new ArrayList<>();
        menu.forEach(i -> titles.add(((JSONObject) i).optString("title") + "|" + ((JSONObject) i).optString("url")));
        return titles;
    }

    @Test
    void menusCarryTheModuleItemsTheUserHoldsTheRolesFor() throws Exception {
        // Both OS names must exist for the PTRX_OSTYPE values used below; ON CONFLICT keeps reruns
        // from failing.
        sql("INSERT INTO Ptrx_ResourceSystem (OPERATINGSYSTEM) VALUES ('Linux'), ('Kubernetes') ON CONFLICT DO NOTHING");
        long lnx = insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", "menu-lnx-" + SUFFIX, "DNSNAME", "lnx.example");
        // Each account gets its own password row with a null PASSWORD; the inner insert's returned
        // id becomes PASSWDID.
        long acc = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", lnx, "LOGINNAME", "ops", "PASSWDID", insert("Ptrx_Passwords", "PASSWDID", "PASSWORD", null));
        // This second account is flagged ISEPHEMERAL, which later reduces the account menu to one
        // action.
        long eph = insert("Ptrx_Account", "ACCOUNTID", "RESOURCEID", lnx, "LOGINNAME", "tmp", "ISEPHEMERAL", true, "PASSWDID", insert("Ptrx_Passwords", "PASSWDID", "PASSWORD", null));
        // The map is mutable so later steps can change the account type, account, OS and menu item
        // name in place.
        Map<String, String> p = new HashMap<>(Map.of("PTRX_RID", String.valueOf(lnx), "PTRX_AID", String.valueOf(acc), "PTRX_OSTYPE", "Linux", "PTRX_DNSN", "lnx.example",
                "PTRX_RNAME", "menu-lnx", "PTRX_ATYPE", "owned", "menuItemName", "ResourceActionsPasswordViewItem"));
        // The entry expected for the SelfServicePrivilegeElevationForLinux role, keyed to the
        // Linux resource id.
        String sspe = "java.role.self_service_privilege_elevation|/SSPEAccountSelectLinux.ec?RESOURCEID=" + lnx;

        // With that role the resource menu includes the entry; with no roles, only a single item
        // with no URL is left.
        assertTrue(titles(PAMConnector.homeTab.getResourceMenuHomeTab(hostRequest(p, "SelfServicePrivilegeElevationForLinux"))).contains(sspe));
        assertEquals(List.of("pmp.vct.sAdd_Accounts|"), titles(PAMConnector.homeTab.getResourceMenuHomeTab(hostRequest(p))));

        // With all three roles on an owned account, the menu also holds the download item, whose
        // URL carries server name localhost and the test server's port, and the secret association
        // item.
        List<String> account = titles(PAMConnector.homeTab.getResourceActionsMenuJson(hostRequest(p, "AllUsers", "SelfServicePrivilegeElevationForLinux", "Secret_Association")));
        assertTrue(account.containsAll(List.of(sspe, "java.admin.Download.Account.Details|/AccountDetailsDownloadDialog.ec?RESOURCEID=" + lnx + "&ACCOUNTID=" + acc
                + "&SERVERNAME=localhost&SERVERPORT=" + TestServer.port(), "java.role.language.category.Container_Platforms_K8s_Secret_Association|/AddSecretMapping.ec?resourceId="
                + lnx + "&accountId=" + acc)), account.toString());
        // A readonly account type drops the entry even though the role is held.
        p.put("PTRX_ATYPE", "readonly");
        assertFalse(titles(PAMConnector.homeTab.getResourceActionsMenuJson(hostRequest(p, "SelfServicePrivilegeElevationForLinux"))).contains(sspe));

        // For the ephemeral account under the account menu item, the menu shrinks to the single
        // ephemeral action.
        p.put("menuItemName", "AccountActionsPasswordViewItem");
        p.put("PTRX_AID", String.valueOf(eph));
        assertEquals(List.of("java.ephemeral.menu.action|"), titles(PAMConnector.homeTab.getResourceActionsMenuJson(hostRequest(p))));
        // A Kubernetes resource with an unrecognised menu item name yields only the secret history
        // item, whose title is two keys joined without a separator.
        p.put("PTRX_OSTYPE", "Kubernetes");
        p.put("menuItemName", "other");
        assertEquals(List.of("java.admin.integrations.Container_Platforms_Kubernetes.Secret_Historyjava.GeneralTransformer._History|"),
                titles(PAMConnector.homeTab.getResourceActionsMenuJson(hostRequest(p))));
    }
}
