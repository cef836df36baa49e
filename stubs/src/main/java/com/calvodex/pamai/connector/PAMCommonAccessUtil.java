// Stand-in for com.calvodex.pamai.connector.PAMCommonAccessUtil, the maker's AI module implementation of PAMAIAccessInterface:
// keeps the configured AI apps, their models and the module's AI features in PAMAI_App, PAMAI_Model and PAMAI_Feature. The AI vendors
// are not reached: a cloud vendor's test checks that an API key is there, a self-hosted one's that its base URL's host and port answer.
package com.calvodex.pamai.connector;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PAMCommonAccessUtil implements PAMAIAccessInterface, com.adventnet.passtrix.pamai.PMPPAMAIConnector.PMPPAMAIAccess {
    private static final PAMCommonAccessUtil INSTANCE = new PAMCommonAccessUtil();

    public static PAMCommonAccessUtil getInstance() {
        return INSTANCE;
    }

    private static List<Object[]> rows(String sql, Object... params) {
        try {
            return RelationalAPI.getInstance().executeQuery(sql, Arrays.asList(params)).getRows();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static JSONObject answer(boolean status, String message) {
        return new JSONObject().put("status", status).put("message", message);
    }

    /** The features the module's AI summaries and suggestions offer, by module. */
    @Override
    public void populatePAMFeatureList() {
        String[][] features = {{"Policy Suggestion", "Cloud Entitlements"}, {"Policy Remediation Summary", "Cloud Entitlements"},
            {"Recorded Legacy SSH Session Summary", "Remote Sessions"}, {"Recorded Telnet Session Summary", "Remote Sessions"},
            {"Recorded Windows Events Session Summary", "Remote Sessions"}};
        for (String[] f : features) {
            rows("INSERT INTO PAMAI_Feature (FEATURENAME, MODULENAME) VALUES (?, ?) ON CONFLICT DO NOTHING RETURNING FEATUREID", (Object[]) f);
        }
    }

    @Override
    public JSONArray getPAMAIFeatureList() {
        JSONArray features = new JSONArray();
        for (Object[] r : rows("SELECT FEATUREID, FEATURENAME, MODULENAME FROM PAMAI_Feature ORDER BY FEATUREID")) {
            features.put(new JSONObject().put("FEATUREID", r[0]).put("FEATURENAME", r[1]).put("MODULENAME", r[2]));
        }
        return features;
    }

    @Override
    public Set<String> getConfiguredAIApps() {
        Set<String> apps = new LinkedHashSet<>();
        rows("SELECT APPNAME FROM PAMAI_App WHERE STATUS ORDER BY APPNAME").forEach(r -> apps.add((String) r[0]));
        return apps;
    }

    @Override
    public JSONObject getAIAppDetailAsJson(String appName) {
        JSONObject detail = new JSONObject();
        for (Object[] r : rows("SELECT STATUS, AUTHTOKEN, BASEURL, LOCALLLMMODELNAME, MODELID, SELECTEDFEATUREIDS, CUSTOMVENDORNAME FROM PAMAI_App WHERE APPNAME = ?", appName)) {
            JSONArray features = new JSONArray();
            for (String id : r[5] == null || r[5].toString().isEmpty() ? new String[0] : r[5].toString().split(",")) {
                features.put(Long.valueOf(id));
            }
            detail.put("STATUS", r[0]).put("AUTHTOKEN", r[1] == null ? "" : r[1]).put("BASEURL", r[2]).put("LOCALLLMMODELNAME", r[3]).put("MODELID", r[4])
                    .put("SELECTEDFEATUREIDS", features).put("CUSTOMVENDORNAME", r[6]);
        }
        return detail;
    }

    @Override
    public JSONArray getAIModelNames(String appName) {
        JSONArray models = new JSONArray();
        for (Object[] r : rows("SELECT MODELID, MODELNAME FROM PAMAI_Model WHERE APPNAME = ? ORDER BY MODELID", appName)) {
            models.put(new JSONObject().put("MODELID", r[0]).put("MODELNAME", r[1]));
        }
        return models;
    }

    @Override
    public JSONObject addAIConfigDetails(JSONObject aiDetails) {
        return save(aiDetails, null, null, aiDetails.optString("MODELNAME"));
    }

    /** MODELNAME is the model's name; for "Others" the vendor's name, ":::", then the model's. */
    @Override
    public JSONObject addLocalLLMAIConfigDetails(JSONObject aiDetails) {
        String[] model = aiDetails.optString("MODELNAME").split(":::", 2);
        boolean others = "Others".equals(aiDetails.getString("AINAME")) && model.length == 2;
        return save(aiDetails, aiDetails.getString("AIBASEURL"), others ? model[0] : null, model[model.length - 1]);
    }

    /** Adds or edits the app (an empty key on edit keeps the stored one), its model and its selected features. */
    private JSONObject save(JSONObject aiDetails, String baseUrl, String vendor, String modelName) {
        String app = aiDetails.getString("AINAME"), key = aiDetails.optString("AIKEY");
        Object modelId = aiDetails.has("MODELID") ? Long.valueOf(aiDetails.get("MODELID").toString()) : null;
        if (!modelName.isEmpty()) {
            rows("INSERT INTO PAMAI_Model (APPNAME, MODELNAME) VALUES (?, ?) ON CONFLICT DO NOTHING RETURNING MODELID", app, modelName);
            modelId = rows("SELECT MODELID FROM PAMAI_Model WHERE APPNAME = ? AND MODELNAME = ?", app, modelName).get(0)[0];
        }
        Object features = aiDetails.opt("SELECTEDFEATUREIDS");
        List<String> ids = new ArrayList<>();
        (features instanceof JSONArray ? ((JSONArray) features).toList() : features == null ? List.of() : List.of(features.toString().split(",")))
                .forEach(id -> ids.add(String.valueOf(Long.parseLong(id.toString().trim()))));
        rows("INSERT INTO PAMAI_App (APPNAME, STATUS, AUTHTOKEN, BASEURL, LOCALLLMMODELNAME, MODELID, SELECTEDFEATUREIDS, CUSTOMVENDORNAME) VALUES (?, true, ?, ?, ?, ?, ?, ?)"
                + " ON CONFLICT (APPNAME) DO UPDATE SET STATUS = true, AUTHTOKEN = coalesce(EXCLUDED.AUTHTOKEN, PAMAI_App.AUTHTOKEN), BASEURL = EXCLUDED.BASEURL,"
                + " LOCALLLMMODELNAME = EXCLUDED.LOCALLLMMODELNAME, MODELID = EXCLUDED.MODELID, SELECTEDFEATUREIDS = EXCLUDED.SELECTEDFEATUREIDS,"
                + " CUSTOMVENDORNAME = EXCLUDED.CUSTOMVENDORNAME RETURNING APPNAME", app, key.isEmpty() ? null : PasstrixCryptoUtil.encrypt(key), baseUrl,
                baseUrl == null ? null : modelName, modelId, String.join(",", ids), vendor);
        return answer(true, aiDetails.optString("aiDisplayName", app) + " integration saved");
    }

    @Override
    public JSONObject testAIConfigDetails(JSONObject aiDetails) {
        String name = aiDetails.optString("aiDisplayName");
        boolean keyed = !aiDetails.optString("AIKEY").isEmpty() || !getAIAppDetailAsJson(aiDetails.getString("AINAME")).optString("AUTHTOKEN").isEmpty();
        return answer(keyed, keyed ? name + ": API key present" : name + ": no API key given");
    }

    @Override
    public JSONObject testLocalLLMAIConfigDetails(JSONObject aiDetails) {
        URI url = URI.create(aiDetails.getString("AIBASEURL"));
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 443 : url.getPort()), 5000);
            return answer(true, url.getHost() + " answers");
        } catch (Exception e) {
            return answer(false, url.getHost() + " does not answer: " + e.getMessage());
        }
    }

    @Override
    public JSONObject disableAIIntegration(JSONObject aiDetails) {
        boolean found = !rows("UPDATE PAMAI_App SET STATUS = false WHERE APPNAME = ? AND STATUS RETURNING APPNAME", aiDetails.getString("AINAME")).isEmpty();
        return answer(found, aiDetails.optString("aiDisplayName") + (found ? " integration disabled" : " is not enabled"));
    }

    /** True when an enabled AI app has the named feature selected (the host asks through PMPPAMAIConnector). */
    @Override
    public boolean isAIEnabledFeature(String featureName) {
        return !rows("SELECT 1 FROM PAMAI_App a JOIN PAMAI_Feature f ON f.FEATURENAME = ? WHERE a.STATUS AND f.FEATUREID::text = ANY(string_to_array(a.SELECTEDFEATUREIDS, ','))", featureName).isEmpty();
    }
}
