/*
 * Builds the JSON model for two AI integration screens, chosen by the view name: a provider list
 * and a configuration dialog for one provider. The list walks the supported-app enum in
 * declaration order and marks the apps the connector reports as configured. It then appends any
 * configured name that is not in the enum as an enabled self-hosted entry. The dialog merges the
 * stored app details, the model list and the feature list (grouped by module) with display names
 * and links from AIIntegrationUIUtil.
 */
package com.calvodex.pam360.ai.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.calvodex.pam360.ai.utils.AIIntegrationUIUtil;
import com.calvodex.pam360.connector.PAMAIConnector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AIIntegrationsUIController extends DefaultViewController {

	/**
	 * Declaration order is display order: all cloud vendors come first, then the self-hosted apps,
	 * which is where the list's single header flag lands.
	 */
	public enum AISUPPORTEDAPPS {

	   OPENAI("openai", Category.CLOUD_VENDOR), AzureOpenAI("azure_oai", Category.CLOUD_VENDOR),
	   ANTHROPIC("anthropic", Category.CLOUD_VENDOR), DEEPSEEK("deepseek", Category.CLOUD_VENDOR),
	   SILICONFLOW("siliconflow", Category.CLOUD_VENDOR), GOOGLEAI("google_ai", Category.CLOUD_VENDOR),
	   QWEN("qwen", Category.SELF_HOSTED), LLAMA3("llama3", Category.SELF_HOSTED),
	   MISTRAL("mistral", Category.SELF_HOSTED), PHI3("phi3", Category.SELF_HOSTED),
	   /**
	    * Its name is capitalised, and the controller compares it case-sensitively with "Others".
	    */
	   OTHERS("Others", Category.SELF_HOSTED);

	   public enum Category {
	      CLOUD_VENDOR, SELF_HOSTED
	   }

	   private final String ainame;
	   private final Category category;

	   AISUPPORTEDAPPS(String ainame, Category category) {
		  this.ainame = ainame;
		  this.category = category;
	   }

	   public String getAIName() {
		  return ainame;
	   }

	   public Category getCategory() {
		  return category;
	   }
	   
	   /**
	    * Matches case-insensitively against each app's name and returns the first match's
	    * category, so "OpenAI" finds OPENAI. A null or unknown name yields null.
	    */
	   public static Category getCategoryByAIName(String aiName) {
		    		  
		    if (aiName == null) {
		      return null;
		    }
		    for (AISUPPORTEDAPPS app : AISUPPORTEDAPPS.values()) {
		         if (app.getAIName().equalsIgnoreCase(aiName)) {
		            return app.getCategory();
		         }
		    }
		    return null;
		 }
	   
	}

	/**
	 * Adds nothing to the default view model; all screen data comes from getModelAsJSON.
	 */
	@Override
	public void updateViewModel(ViewContext viewCtx) throws Exception {

		super.updateViewModel(viewCtx);

	}

	/**
	 * ISPAM and NON_MSP are set for every view. Any view name other than the two handled ones gets
	 * only those two keys.
	 */
	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception {
		HttpServletRequest request = viewContext.getRequest();
		String viewName = viewContext.getModel().getViewName();
		JSONObject menuDetails = new JSONObject();
		menuDetails.put("ISPAM", FeatureEditionMapper.isPAM());
		menuDetails.put("NON_MSP", !MSPUtil.isMSPEnabled);
		// The CSRF cookie is read for every view but is sent only in the dialog model, as pmpcp.
		String pmpcp = SecurityUtil.getCSRFCookie(request);

		if ("AIIntegrations".equals(viewName)) {
			JSONArray allAIApps = new JSONArray();
			// The set may be null, so every use below is null-guarded and null counts as nothing
			// configured.
			Set<String> configuredAIProviders = PAMAIConnector.pamAIAccess.getConfiguredAIApps();
			// Collects every enum name so the second loop can recognise configured providers that
			// the enum does not list.
			Set<String> supportedAIProviders = new HashSet<>();
			boolean selfHostedHeaderAdded = false;
			for (AISUPPORTEDAPPS aiSupportedApp : AISUPPORTEDAPPS.values()) {
				String aiName = aiSupportedApp.getAIName();
				supportedAIProviders.add(aiName);
				boolean isEnabled = configuredAIProviders != null && configuredAIProviders.contains(aiName);

				JSONObject aiAppStyle = AIIntegrationUIUtil.getAllStyleUrlId(isEnabled, aiName);

				// Exactly one of these two flags is true, because the enum has only two
				// categories.
				boolean isCloudVendor = aiSupportedApp.getCategory() == AISUPPORTEDAPPS.Category.CLOUD_VENDOR;
				boolean isSelfHosted = aiSupportedApp.getCategory() == AISUPPORTEDAPPS.Category.SELF_HOSTED;
				aiAppStyle.put("isSelfHosted", isSelfHosted);
				aiAppStyle.put("isCloudVendor", isCloudVendor);

				// Add header flag only for the first SELF_HOSTED app
				if (isSelfHosted && !selfHostedHeaderAdded) {
					aiAppStyle.put("selfHostedHeader", true);
					selfHostedHeaderAdded = true;
				}

				// Send the custom vendor name for a configured Others app
				if ("Others".equals(aiName) && isEnabled) {
					JSONObject othersDetail = PAMAIConnector.pamAIAccess.getAIAppDetailAsJson(aiName);
					String customVendorName = othersDetail.optString("CUSTOMVENDORNAME", "");
					if (!customVendorName.isEmpty()) {
						aiAppStyle.put("CUSTOM_VENDOR_NAME", customVendorName);
					}
				}
				allAIApps.put(aiAppStyle);
			}
			// Custom providers follow all enum entries, in the set's iteration order, always
			// enabled and self-hosted.
			if (configuredAIProviders != null) {
				for (String customAI : configuredAIProviders) {
					if (!supportedAIProviders.contains(customAI)) {
						JSONObject aiAppStyle = AIIntegrationUIUtil.getAllStyleUrlId(true, customAI);
						aiAppStyle.put("isSelfHosted", true);
						aiAppStyle.put("isCloudVendor", false);
						// Header flag for the first custom local LLM if none was added yet
						if (!selfHostedHeaderAdded) {
							aiAppStyle.put("selfHostedHeader", true);
							selfHostedHeaderAdded = true;
						}
						allAIApps.put(aiAppStyle);
					}
				}
			}
			
			menuDetails.put("AIApps", allAIApps);
			menuDetails.put("templateName", "components/AIIntegrationsLayout");
			menuDetails.put("layoutName", "components/AIIntegrationsView");
		} else if ("AIIntegrationDialogView".equals(viewName)) {
			// The raw parameter feeds every lookup below and is echoed back as APPNAME.
			String appName = request.getParameter("APPNAME");
			
			boolean isConfigured = false;
			String appToken = "";
			JSONArray modelNames = new JSONArray();
			JSONArray groupedArray = new JSONArray();

			JSONObject aIDetails = PAMAIConnector.pamAIAccess.getAIAppDetailAsJson(appName);
			// A missing STATUS counts as not configured.
			isConfigured = aIDetails.has("STATUS") ? aIDetails.getBoolean("STATUS") : false;
			// This holds a localised message, not the stored token. It is set only when the app is
			// configured and a non-empty AUTHTOKEN exists, so the key itself never reaches the
			// page.
			appToken = ((isConfigured
					&& (aIDetails.has("AUTHTOKEN") && !"".equals(aIDetails.getString("AUTHTOKEN"))))
							? I18NUserUtil.getMsg("jsp.admin.editaiapi.aiapi_key_div_message") : "");
			// String.valueOf turns a null category into "null". For example, "azure_oai" gives
			// "CLOUD_VENDOR", while a custom name gives "null" and so is not treated as a local
			// LLM below.
			String aiCategory = String.valueOf(AISUPPORTEDAPPS.getCategoryByAIName(appName));
			String baseURL = aIDetails.has("BASEURL") ? aIDetails.getString("BASEURL") : "";
			String localLLMModelName = aIDetails.has("LOCALLLMMODELNAME") ? aIDetails.getString("LOCALLLMMODELNAME") : "";	

			modelNames = PAMAIConnector.pamAIAccess.getAIModelNames(appName);
			JSONArray featureList = PAMAIConnector.pamAIAccess.getPAMAIFeatureList();
			// Mark selected model
			modelNames.forEach(model -> {
				JSONObject jsonObject1 = (JSONObject) model;
				boolean isSelected = aIDetails.optLong("MODELID") == jsonObject1.getLong("MODELID");
				jsonObject1.put("isSelected", isSelected);
			});

			// Fallback: If none selected and not configured, select recommended one
			if (!isConfigured) {
				boolean anySelected = false;
				for (Object model : modelNames) {
					if (((JSONObject) model).optBoolean("isSelected", false)) {
						anySelected = true;
						break;
					}
				}
				if (!anySelected) {
					for (Object model : modelNames) {
						JSONObject jsonObject1 = (JSONObject) model;
						if (jsonObject1.optBoolean("isRecommended", false)) {
							jsonObject1.put("isSelected", true);
							break;
						}
					}
				}
			}

			// Insertion order decides module order: these two groups always come first, even when
			// empty, and other modules follow in the order they are first seen.
			Map<String, List<JSONObject>> groupedFeatures = new LinkedHashMap<>();

			// Pre-populate category order
			groupedFeatures.put("Remote Sessions", new ArrayList<>());
			groupedFeatures.put("Cloud Entitlements", new ArrayList<>());

			// When the key is present, each FEATUREID string is parsed to a Long and looked up in
			// the stored ids. A missing FEATUREID parses as 0, and a non-numeric one throws
			// NumberFormatException.
			if (aIDetails.has("SELECTEDFEATUREIDS")) {
				JSONArray selectedFeatureIds = aIDetails.optJSONArray("SELECTEDFEATUREIDS");
				for (Object feature : featureList) {
					JSONObject jsonObject1 = (JSONObject) feature;
					boolean isSelected = (selectedFeatureIds != null
							&& selectedFeatureIds.toList().contains(Long.parseLong(jsonObject1.optString("FEATUREID", "0"))));
					jsonObject1.put("isSelected", isSelected);
					jsonObject1.put("FEATURECONCERN", AIIntegrationUIUtil.getFeatureConsern(jsonObject1.optString("FEATURENAME")));
					jsonObject1.put("DATAPRIVACYCONCERN", AIIntegrationUIUtil.getFeatureDatAPrivacyConsern(jsonObject1.optString("FEATURENAME"), appName));
					String moduleName = jsonObject1.optString("MODULENAME");
					groupedFeatures.computeIfAbsent(moduleName, k -> new ArrayList<>()).add(jsonObject1);
				}

				// The counter is an AtomicInteger because the lambda needs an effectively final
				// holder, and ITER becomes the zero-based position of each module (0 for Remote
				// Sessions).
				AtomicInteger iter = new AtomicInteger();
				groupedFeatures.forEach((module, features) -> {
					JSONObject moduleJson = new JSONObject();
					moduleJson.put("MODULENAME", module);
					moduleJson.put("ITER", iter.get());
					moduleJson.put("FEATURELIST", new JSONArray(features));
					moduleJson.put("MODULECONCERN", AIIntegrationUIUtil.getCommonDataPrivacyConcernForModule(module, appName));
					groupedArray.put(moduleJson);
					iter.getAndIncrement();
				});
			} else {
				for (Object feature : featureList) {
					JSONObject jsonObject1 = (JSONObject) feature;
					jsonObject1.put("isSelected", false);
					jsonObject1.put("FEATURECONCERN", AIIntegrationUIUtil.getFeatureConsern(jsonObject1.optString("FEATURENAME")));
					jsonObject1.put("DATAPRIVACYCONCERN", AIIntegrationUIUtil.getFeatureDatAPrivacyConsern(jsonObject1.optString("FEATURENAME"), appName));
					String moduleName = jsonObject1.optString("MODULENAME");
					groupedFeatures.computeIfAbsent(moduleName, k -> new ArrayList<>()).add(jsonObject1);
				}

				AtomicInteger iter = new AtomicInteger();
				groupedFeatures.forEach((module, features) -> {
					JSONObject moduleJson = new JSONObject();
					moduleJson.put("MODULENAME", module);
					moduleJson.put("ITER", iter.get());
					moduleJson.put("FEATURELIST", new JSONArray(features));
					moduleJson.put("MODULECONCERN", AIIntegrationUIUtil.getCommonDataPrivacyConcernForModule(module, appName));
					groupedArray.put(moduleJson);
					iter.getAndIncrement();
				});

			}

			// The flag is true only when some other provider is configured and this one is not.
			// For example, configured {openai} with APPNAME anthropic gives true, and APPNAME
			// openai gives false.
			Set<String> configuredAIProviders = PAMAIConnector.pamAIAccess.getConfiguredAIApps();
			boolean isAIConfiguredAlready = (configuredAIProviders != null && !configuredAIProviders.isEmpty()) && !configuredAIProviders.contains(appName);
			// Takes the first name in the set's iteration order, or "" when nothing is configured.
			String alreadyConfiguredAppName = (configuredAIProviders != null && !configuredAIProviders.isEmpty()) ? configuredAIProviders.iterator().next() : "";
			String alreadyConfiguredAppDisplayName = AIIntegrationUIUtil.getAppDisplayName(alreadyConfiguredAppName);
			String appDisplayName = AIIntegrationUIUtil.getAppDisplayName(appName);
			String privacyLink = AIIntegrationUIUtil.getAIProviderPrivacyLink(appName);
			String termsLink = AIIntegrationUIUtil.getAIProviderTermsLink(appName);

			String[] appDisplayNameArray = { appDisplayName };
			String[] appDisplayNameArrayForAlreadyConfigured = { alreadyConfiguredAppDisplayName };
			// The display name is passed twice, then the terms link, then the privacy link, and
			// the template consumes them in that order.
			String[] privayNoteArray = { appDisplayName, appDisplayName, termsLink, privacyLink };
			// This matches the condition under which appToken holds the message, so it is true
			// exactly when a token is stored.
			boolean isAPPTokenEditable = (isConfigured && !appToken.isEmpty());

			// The same model array is sent under both selectedModelName and modelNames.
			menuDetails.put("selectedModelName", modelNames);
			menuDetails.put("appDisplayNameArray", appDisplayNameArray);
			menuDetails.put("isAIConfiguredAlready", isAIConfiguredAlready);
			menuDetails.put("alreadyConfiguredAppName", alreadyConfiguredAppName);
			menuDetails.put("appDisplayNameArrayForAlreadyConfigured", appDisplayNameArrayForAlreadyConfigured);
			menuDetails.put("privayNoteArray", privayNoteArray);
			menuDetails.put("APPNAME", appName);
			// isEnabled is sent as the string "true" or "false", while isEditable and isEdit carry
			// the same value as booleans.
			menuDetails.put("isEnabled", Boolean.toString(isConfigured));
			menuDetails.put("isAPPTokenEditable", isAPPTokenEditable);
			menuDetails.put("isEditable", isConfigured);
			menuDetails.put("isEdit", isConfigured);
			menuDetails.put("appToken", appToken);
			menuDetails.put("modelNames", modelNames);
			menuDetails.put("aiFeatureList", groupedArray);
			menuDetails.put("aiCategory", aiCategory);
			// This is false both for cloud vendors and for custom names whose category resolved to
			// "null".
			menuDetails.put("isLocalLLM", aiCategory.equals("SELF_HOSTED"));
			menuDetails.put("isOthersVendor", "Others".equals(appName));
			menuDetails.put("localLLMModelName", localLLMModelName);
			menuDetails.put("customVendorName", aIDetails.optString("CUSTOMVENDORNAME", ""));
			menuDetails.put("baseURL", baseURL);
			menuDetails.put("pmpcp", pmpcp);
			menuDetails.put("templateName", "components/AIIntegrationsForm");
			menuDetails.put("layoutName", "components/ai-integration-form");
		}
		return menuDetails;
	}
}
