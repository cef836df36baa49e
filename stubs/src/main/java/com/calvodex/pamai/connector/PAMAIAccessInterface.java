// Stand-in for com.calvodex.pamai.connector.PAMAIAccessInterface, the maker's AI module hook: every member has a body (the module makes an empty instance); PAMCommonAccessUtil implements it.
package com.calvodex.pamai.connector;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public interface PAMAIAccessInterface {
    default Set<String> getConfiguredAIApps() {
        throw new UnsupportedOperationException("PAMAIAccessInterface.getConfiguredAIApps");
    }

    default JSONObject getAIAppDetailAsJson(String appName) {
        throw new UnsupportedOperationException("PAMAIAccessInterface.getAIAppDetailAsJson");
    }

    /** [{MODELID, ...}] */
    default JSONArray getAIModelNames(String appName) {
        throw new UnsupportedOperationException("PAMAIAccessInterface.getAIModelNames");
    }

    default JSONArray getPAMAIFeatureList() {
        throw new UnsupportedOperationException("PAMAIAccessInterface.getPAMAIFeatureList");
    }

    /** The add/test/disable calls answer {status, message}. */
    default JSONObject addAIConfigDetails(JSONObject aiDetails) {
        throw new UnsupportedOperationException("PAMAIAccessInterface.addAIConfigDetails");
    }

    default JSONObject addLocalLLMAIConfigDetails(JSONObject aiDetails) {
        throw new UnsupportedOperationException("PAMAIAccessInterface.addLocalLLMAIConfigDetails");
    }

    default JSONObject testAIConfigDetails(JSONObject aiDetails) {
        throw new UnsupportedOperationException("PAMAIAccessInterface.testAIConfigDetails");
    }

    default JSONObject testLocalLLMAIConfigDetails(JSONObject aiDetails) {
        throw new UnsupportedOperationException("PAMAIAccessInterface.testLocalLLMAIConfigDetails");
    }

    default JSONObject disableAIIntegration(JSONObject aiDetails) {
        throw new UnsupportedOperationException("PAMAIAccessInterface.disableAIIntegration");
    }

    /** Cold-start defaults of the AI module's own tables: PAMCommonAccessUtil adds the feature list; no default models or prompts are known here. */
    default void populateAIDefaultModels() {
    }

    default void populatePAMFeatureList() {
    }

    default void populatePAMAIDefaultFeaturePrompt() {
    }
}
