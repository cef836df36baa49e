/*
 * Builds the data and HTML text for an AI vendor integration view: card classes, URLs and button
 * IDs per vendor, human-readable vendor names, provider terms and privacy links, and consent text
 * per feature or per module. getAllStyleUrlId pulls together getAppDisplayName and
 * getConstructFeatureConsernInfo, which in turn escapes the display name through escapeHtml. The
 * two terms-of-use builders first ask the link lookups for a terms and a privacy link and wrap any
 * non-empty result in an anchor. All methods are static and keep no state of their own besides the
 * logger. They read ClientUtil.isDemo, I18NUserUtil messages and, for the Others vendor, stored
 * app detail from PAMAIConnector.
 */
package com.calvodex.pam360.ai.utils;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.calvodex.pam360.ai.constants.AIConstants;
import com.calvodex.pam360.connector.PAMAIConnector;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AIIntegrationUIUtil {
	private static Logger logger = Logger.getLogger(AIIntegrationUIUtil.class.getName());

	/**
	 * Returns the JSON for one vendor card, or null if anything in the build throws. isEnabled
	 * swaps the two buttons: when enabled, the enable button gets "hide" and the edit button gets
	 * demoClass; when disabled, the reverse. For example, isEnabled false in demo mode gives
	 * MAIN_CLASS "ci_integ configure", ENABLE_CLASS " disable disabled" and EDIT_CLASS "hide".
	 */
	public static JSONObject getAllStyleUrlId(boolean isEnabled, String appName) {
		try {
			// Empty outside demo mode, so the visible button gets no extra class. In demo mode the
			// value starts with a space and holds two class names.
			String demoClass = "";
			if (ClientUtil.isDemo) {
				demoClass = " disable disabled";
			}
			JSONObject styleId = new JSONObject().put("ID", appName)
					.put("MAIN_CLASS", isEnabled ? "ci_integ enabled" : "ci_integ configure")
					.put("ENABLE_CLASS", isEnabled ? "hide" : demoClass)
					.put("EDIT_CLASS", isEnabled ? demoClass : "hide")
					.put("OPENURL", "/AIIntegrationDialogView.ec?" + "APPNAME" + "=" + appName)
					.put("CLOSEURL",
							"/AIIntegrationDisableDialogView.ec?" + "APPNAME" + "=" + appName)
					.put("ENABLE_BTN", appName + "Enable").put("EDIT_BTN", appName + "Edit")
					.put("DISABLE_BTN", appName + "Disable")
					.put("CONCERN_INFO", getConstructFeatureConsernInfo(appName))
					.put("TITLE", getAppDisplayName(appName));
			return styleId;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting common styles for AI Integration view");
			// Callers receive null on failure, not an empty JSONObject, and must check for it
			// before reading keys.
			return null;
		}
	}

	/**
	 * Matches the key with case-sensitive equals against each vendor key that has a display name
	 * and returns the first match. A key with no branch, such as "abc", comes back as "abc". A
	 * null appName throws NullPointerException at the first equals call.
	 */
	public static String getAppDisplayName(String appName) {
		if (appName.equals(AIConstants.OPENAI)) {
			return AIConstants.OPENAIDISPLAYNAME;
		} else if (appName.equals(AIConstants.AZURE_OAI)) {
			return AIConstants.AZUREOPENAIDISPLAYNAME;
		} else if (appName.equals(AIConstants.ANTHROPIC)) {
			return AIConstants.ANTHROPICDISPLAYNAME;
		} else if (appName.equals(AIConstants.SILICONFLOW)) {
			return AIConstants.SILICONFLOWDISPLAYNAME;
		}  else if (appName.equals(AIConstants.DEEPSEEK)) {
			return AIConstants.DEEPSEEKDISPLAYNAME;
		}  else if (appName.equals(AIConstants.GOOGLE_AI)) {
			return AIConstants.GOOGLE_AIDISPLAYNAME;
		}  else if (appName.equals(AIConstants.QWEN)) {
			return AIConstants.QWENDISPLAYNAME;
		}  else if (appName.equals(AIConstants.LLAMA3)) {
			return AIConstants.LLAMA3DISPLAYNAME;
		}  else if (appName.equals(AIConstants.MISTRAL)) {
			return AIConstants.MISTRALDISPLAYNAME;
		}  else if (appName.equals(AIConstants.PHI3)) {
			return AIConstants.PHI3DISPLAYNAME;
		}
		// Self-hosted vendors may carry a user-defined display name
		if (appName.equals(AIConstants.OTHERS)) {
			try{
				// If this lookup throws, or returns null so that optString throws, the catch below
				// still yields the self-hosted fallback name. The caller never sees the exception.
				JSONObject othersDetail = PAMAIConnector.pamAIAccess.getAIAppDetailAsJson(appName);
				String customVendorName = othersDetail.optString("CUSTOMVENDORNAME", "");
				// optString with a default gives "" when CUSTOMVENDORNAME is missing, so a missing
				// key and a stored empty value both lead to "Self-Hosted LLM".
				if (customVendorName.isEmpty()) {
					return AIConstants.SELFHOSTEDLLM;
				}
				return customVendorName;
			} catch (Exception e) {
				// Logged at FINE, so the failure shows only when that level is enabled for this
				// logger.
				logger.log(Level.FINE, "Could not resolve custom vendor name for Others");
				return AIConstants.SELFHOSTEDLLM;
			}
			
		}
		// Any key not handled above, including a null from none of the branches, is returned
		// unchanged as its own display name.
		return appName;
	}

	/**
	 * Six vendor keys have a privacy link. Every other key gives an empty string, which the terms
	 * builders test with isEmpty to print plain "privacy policy" text instead of an anchor.
	 */
	public static String getAIProviderPrivacyLink(String appName) {
		if(appName.equals(AIConstants.OPENAI)){
			return "https://openai.com/policies/privacy-policy/";
		} else if (appName.equals(AIConstants.AZURE_OAI)) {
			return "https://www.microsoft.com/en-us/privacy/privacystatement";
		} else if (appName.equals(AIConstants.ANTHROPIC)) {
			return "https://www.anthropic.com/legal/privacy";
		} else if (appName.equals(AIConstants.SILICONFLOW)) {
			return "https://docs.siliconflow.com/en/legals/privacy-policy";
		} else if (appName.equals(AIConstants.DEEPSEEK)) {
			return "https://cdn.deepseek.com/policies/en-US/deepseek-privacy-policy.html";
		} else if (appName.equals(AIConstants.GOOGLE_AI)) {
			return "https://policies.google.com/privacy";
		}
		return "";
	}

	/**
	 * Covers the same six vendor keys as getAIProviderPrivacyLink. A vendor listed in only one of
	 * the two methods would get an anchor for one phrase and plain text for the other.
	 */
	public static String getAIProviderTermsLink(String appName) {
		if(appName.equals(AIConstants.OPENAI)){
			return "https://openai.com/policies/terms-of-use/";
		} else if (appName.equals(AIConstants.AZURE_OAI)) {
			return "https://www.microsoft.com/en-us/legal/terms-of-use";
		} else if (appName.equals(AIConstants.ANTHROPIC)) {
			return "https://www.anthropic.com/legal/consumer-terms";
		} else if (appName.equals(AIConstants.SILICONFLOW)) {
			return "https://docs.siliconflow.com/en/legals/terms-of-service";
		} else if (appName.equals(AIConstants.DEEPSEEK)) {
			return "https://cdn.deepseek.com/policies/en-US/deepseek-terms-of-use.html";
		} else if (appName.equals(AIConstants.GOOGLE_AI)) {
			return "https://policies.google.com/terms";
		}
		return "";
	}

	/**
	 * Builds one HTML block: a localized privacy note that receives the display name twice,
	 * followed by five bold-headed sections in a fixed order. The display name is HTML-escaped
	 * before insertion, because for Others it can be stored CUSTOMVENDORNAME text. Any exception
	 * from the message lookups propagates to the caller.
	 */
	public static String getConstructFeatureConsernInfo(String appName) throws Exception {
		String featureConsern = "";
		String appDisplayName = escapeHtml(AIIntegrationUIUtil.getAppDisplayName(appName));
		// The Telnet section reuses the SSH message key, matching getFeatureConsern. The bold
		// headings are literal copies of the AIConstants feature names, not references to them.
		featureConsern = I18NUserUtil.getMsg("jsp.openAi.PrivacyNote_4", appDisplayName, appDisplayName)
				+ "<br><br><b>Policy Suggestion :</b> <br>"
				+ I18NUserUtil.getMsg("jsp.openai.ciem.policysuggestionconcern")
				+ " <br><br> <b>Policy Remediation Summary :</b> <br>"
				+ I18NUserUtil.getMsg("jsp.openai.ciem.policysummaryconcern")
				+ " <br><br> <b>Recorded Legacy SSH Session Summary :</b> <br>"
				+ I18NUserUtil.getMsg("jsp.openai.remotesession.sshsummaryconcern")
				+ " <br><br> <b>Recorded Telnet Session Summary :</b> <br>"
				+ I18NUserUtil.getMsg("jsp.openai.remotesession.sshsummaryconcern")
				+ " <br><br> <b>Recorded Windows Events Session Summary :</b> <br>"
				+ I18NUserUtil.getMsg("java.audit.sensor.win.events.summary.concern");
		return featureConsern;
	}

	/**
	 * Characters are replaced in a single pass, so an ampersand produced by an earlier replacement
	 * is never escaped again. For example, "A&B<x>" becomes "A&amp;B&lt;x&gt;". A null input gives
	 * an empty string.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		// Iterates UTF-16 chars. Both halves of a surrogate pair fall to the default branch, so
		// characters outside the basic plane pass through intact.
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Maps a feature name to its localized concern message, or "" for a name that matches no case.
	 * A null featureName throws NullPointerException, as any String switch does.
	 */
	public static String getFeatureConsern(String featureName) throws Exception {
		String featureConsern = "";
		switch (featureName) {
			case AIConstants.POLICY_SUGGESTION:
				featureConsern = I18NUserUtil.getMsg("jsp.openai.ciem.policysuggestionconcern");
				break;
			case AIConstants.POLICY_REMEDIATION_SUMMARY:
				featureConsern = I18NUserUtil.getMsg("jsp.openai.ciem.policysummaryconcern");
				break;
			case AIConstants.SSH_SESSION_SUMMARY:
				featureConsern = I18NUserUtil.getMsg("jsp.openai.remotesession.sshsummaryconcern");
				break;
			case AIConstants.TELNET_SESSION_SUMMARY:
				// Telnet shares the SSH message key, so both session types show identical concern
				// text.
				featureConsern = I18NUserUtil.getMsg("jsp.openai.remotesession.sshsummaryconcern");
				break;
			case AIConstants.WIN_EVENTS_SESSION_SUMMARY:
				featureConsern = I18NUserUtil.getMsg("java.audit.sensor.win.events.summary.concern");
				break;
			default:
				break;
		}
		return featureConsern;
	}


	/**
	 * Returns full terms-of-use HTML for Policy Suggestion and Policy Remediation Summary. The
	 * three session summary features and any unknown name return "". The terms and privacy anchors
	 * are built before the switch, even for names that use neither. With a vendor that has both
	 * links, each phrase becomes an anchor opening in a new tab. With an unlisted vendor, both
	 * stay plain text.
	 */
	public static String getFeatureDatAPrivacyConsern(String featureName,String appName) throws Exception {
		String featureConsern = "";
		String termsLink = getAIProviderTermsLink(appName);
		String privacyLink = getAIProviderPrivacyLink(appName);
		// rel="noopener noreferrer" goes with target="_blank", so the opened page gets no handle
		// to this window and no referrer.
		String termsAnchor = (!termsLink.isEmpty()) ? 
        "<a rel=\"noopener noreferrer\" href=\"" + termsLink + "\" target=\"_blank\">terms and conditions</a>": "terms and conditions";
		String privacyAnchor = (!privacyLink.isEmpty()) ? 
        "<a rel=\"noopener noreferrer\" href=\"" + privacyLink + "\" target=\"_blank\">privacy policy</a>" : "privacy policy";
		// featureName must match a constant exactly. A null value throws NullPointerException,
		// while a different spelling falls to default and yields "".
		switch (featureName) {
			case AIConstants.POLICY_SUGGESTION:
				// termsAnchor and privacyAnchor are spliced into the first Data Sharing item. This
				// is the only vendor-specific part of the text.
				featureConsern =	
				"<h4><b>AI Terms of Use - Policy Suggestion in PAM360</b></h4>" +
				"<p>Policy Suggestion in PAM360 enables you or users in your organization to analyze the existing permissions assigned to a cloud identity and suggest a refined policy by flagging any excessive privilege risks. By enabling or using Policy Suggestion, you acknowledge and agree to the following terms:</p>" +
				"<ol type=\"1\">" +
				"<li>" +
				"<p><b>Data Sharing:</b></p>" +
				" <ol type=\"a\">" +
				 "<li>When users click on \"Policy Suggestion\", the existing permissions assigned to the identity and identity's usage patterns will be transmitted to your account with the relevant third-party AI provider. Such data will be processed by the relevant third-party AI provider in accordance to their " + termsAnchor + ", and " + privacyAnchor + ".</li>" +
				 "<li>You understand that this data, including any personal or sensitive information, will be transmitted to your account with the relevant third-party AI providers without masking. You shall ensure that appropriate configurations including with respect to training are set-up in your account with such third-party AI provider.</li>" +
				 "</ol>" +
				"</li>" +
				"<li>" +
				"<p><b>Accuracy and Suitability:</b></p>" +
				"<ol type=\"a\">" +
				"<li>The AI-generated output may not always be correct or reliable. This feature is provided for informational or assistive purposes, and may make mistakes.</li>" +
				"<li>You should exercise your own judgment and expertise when using AI-generated suggestions, and not rely solely on it for critical decisions.</li>" +
				"</ol>" +
				"</li>" +
				"<li>" +
				"<p><b>Limitation of Liability:</b></p>" +
				"<ol type=\"a\">" +
				"<li>Zoho makes no guarantees regarding the performance, quality, or suitability of this feature or the output suggested.</li>" +
				"<li>To the fullest extent allowed by law, Zoho disclaims liability for any damages or losses arising from your usage of this feature.</li>" +
				"</ol>" +
				"</li>" +
				"<li>" +
				"<p><b>User Responsibility:</b></p>" +
				"<ol type=\"a\">" +
				"<li>You remain responsible for how your users utilize, share and act upon the AI-generated suggestions.</li>" +
				"<li>It is your responsibility to ensure that the suggested policy is verified or validated before using them for any purposes, including any decision-making.</li>" +
				"<li>You are responsible for informing your users that they are interacting with AI, and complying with applicable laws including AI governance laws.</li>" +
				"</ol>" +
				"</li>" +
				"<li>" +
				"<p><b>Feedback:</b></p>" +
				"<p>If you provide any feedback, suggestions, or comments regarding Policy Suggestion, you grant Zoho a perpetual, irrevocable, worldwide, royalty-free license to use, reproduce, modify, and incorporate such feedback into any of our products and services without restriction or compensation to you.</p>" +
				"</li>" +
				"<li>" +
				"<p><b>Modification and Termination:</b></p>" +
				"<p>Zoho reserves the right to modify these terms at any time. We also reserve the right to suspend or terminate your access to Policy Suggestion at any time, for any reason, including for violation of these terms.</p>" +
				"</li>" +
				"</ol>" +
				"<p>By using Policy Suggestion in PAM360, you indicate that you have read and understood these terms and agree to be bound by them.</p>";
				break;
			case AIConstants.POLICY_REMEDIATION_SUMMARY:
				// Same structure as the Policy Suggestion text, with summary-specific wording in
				// the Accuracy and User Responsibility items.
				featureConsern = "<h4><b>AI Terms of Use - Policy Summary in PAM360</b></h4>"+ 
				"<p>Policy Summary in PAM360 enables you or users in your organization to summarize the difference between your existing policies applicable to an identity and the new policy for the identity recommended by PAM360, before such new policy is implemented. By enabling or using Policy Summary, you acknowledge and agree to the following terms:</p>"+ 
				"<ol type=\"1\">"+ 
				"<li>"+ 
				"<p><b>Data Sharing:</b></p>"+
				"<ol type=\"a\">"+
				"<li>When users click on \"Summarise Policy\", the existing policy assigned to an identity and the new draft policy for the identity will be transmitted to your account with the relevant third-party AI provider. Such data will be processed by the relevant third-party AI provider in accordance to their " + termsAnchor + ", and " + privacyAnchor + ".</li>"+
				"<li>You understand that this data, including any personal or sensitive information, will be transmitted to your account with the relevant third-party AI providers without masking. You shall ensure that appropriate configurations including with respect to training are set-up in your account with such third-party AI provider.</li>"+
				"</ol>"+
				"</li>"+
				"<li>"+
				"<p><b>Accuracy and Suitability:</b></p>"+
				"<ol type=\"a\">"+
				"<li>The AI-generated output may not always be correct or reliable. This feature is provided for informational or assistive purposes, and may make mistakes.</li>"+
				"<li>You understand that the summary generated may omit details, misinterpret nuance, or fail to capture all key points. You should exercise your own judgment and expertise when using this feature.</li>"+
				"</ol>"+
				"</li>"+
				"<li>"+
				"<p><b>Limitation of Liability:</b></p>"+
				"<ol type=\"a\">"+
				"<li>Zoho makes no guarantees regarding the performance, quality, or suitability of this feature or its output.</li>"+
				"<li>To the fullest extent allowed by law, Zoho disclaims liability for any damages or losses arising from your usage of this feature.</li>"+
				"</ol>"+
				"</li>"+
				"<li>"+
				"<p><b>User Responsibility:</b></p>"+
				"<ol type=\"a\">"+
				"<li>You remain responsible for how your users utilize, share and act upon the AI-generated content.</li>"+
				"<li>It is your responsibility to ensure that the generated summary is verified or validated before using them for any purposes, including any decision-making.</li>"+
				"<li>You are responsible for informing your users that they are interacting with AI, and complying with applicable laws including AI governance laws.</li>"+
				"</ol>"+
				"</li>"+
				"<li>"+
				"<p><b>Feedback:</b></p>"+
				"<p>If you provide any feedback, suggestions, or comments regarding Policy Summary, you grant Zoho a perpetual, irrevocable, worldwide, royalty-free license to use, reproduce, modify, and incorporate such feedback into any of our products and services without restriction or compensation to you.</p>"+
				"</li>"+
				"<li>"+
				"<p><b>Modification and Termination:</b></p>"+
				"<p>Zoho reserves the right to modify these terms at any time. We also reserve the right to suspend or terminate your access to Policy Summary at any time, for any reason, including for violation of these terms.</p>"+
				"</li>"+
				"</ol>"+
				"<p>By using Policy Summary in PAM360, you indicate that you have read and understood these terms and agree to be bound by them.</p>";
				break;
			case AIConstants.SSH_SESSION_SUMMARY:
				
				break;
			case AIConstants.TELNET_SESSION_SUMMARY:
				
				break;
			case AIConstants.WIN_EVENTS_SESSION_SUMMARY:
				
				break;
			default:
				break;
		}
		return featureConsern;
	}


	/**
	 * Returns module-level terms HTML: REMOTESESSIONS gets the Session Summary text, while CIEM
	 * and any other name get "". Unlike getFeatureDatAPrivacyConsern it declares no checked
	 * exception. A null appName throws NullPointerException inside the link lookups, and a null
	 * moduleName throws at the switch.
	 */
	public static String getCommonDataPrivacyConcernForModule(String moduleName, String appName) {
		
		String termsLink = getAIProviderTermsLink(appName);
		String privacyLink = getAIProviderPrivacyLink(appName);
		String termsAnchor = (!termsLink.isEmpty())
				? "<a rel=\"noopener noreferrer\" href=\"" + termsLink + "\" target=\"_blank\">terms and conditions</a>"
				: "terms and conditions";
		String privacyAnchor = (!privacyLink.isEmpty())
				? "<a rel=\"noopener noreferrer\" href=\"" + privacyLink + "\" target=\"_blank\">privacy policy</a>"
				: "privacy policy";
		switch (moduleName) {
			// CIEM returns an empty string from this method, even though the anchors above have
			// already been built.
			case AIConstants.CIEM:
				return "";
			case AIConstants.REMOTESESSIONS:
				// The anchors appear once, in the first Data Sharing item. The session data listed
				// there is plain text and does not depend on appName.
				return "<h4><b>AI Terms of Use - Session Summary in PAM360</b></h4>" +
				"<p>Session Summary in PAM360 enables you or users in your organization to summarise all the actions performed by the user during a recorded privileged remote session. By enabling or using Session Summary, you acknowledge and agree to the following:</p>" +
				"<ol type=\"1\">" +
				"<li>" +
				"<p><b>Data Sharing:</b></p>" +
				"<ol type=\"a\">" +
				"<li>When users click on \"Session Summary\", the relevant session logs such as username, IP address, session timestamps, and user actions (format of actions may vary depending upon the type of session involved such as RDP Sessions, SSH Sessions, or Telnet Session) will be transmitted to your account with the relevant third-party AI provider. Such data will be processed by the relevant third-party AI provider in accordance to their " + termsAnchor + ", and " + privacyAnchor + ".</li>"+
				"<li>You understand that this data, including any personal or sensitive information, will be transmitted to your account with the relevant third-party AI providers without masking. You shall ensure that appropriate configurations including with respect to training are set-up in your account with such third-party AI provider.</li>" +
				"</ol>" +
				"</li>" +
				"<li>" +
				"<p><b>Accuracy and Suitability:</b></p>" +
				"<ol type=\"a\">" +
				"<li>The AI-generated output may not always be correct or reliable. This feature is provided for informational or assistive purposes, and may make mistakes.</li>" +
				"<li>You understand that the summary generated may omit details, misinterpret nuance, or fail to capture all key points. You should exercise your own judgment and expertise when using this feature.</li>" +
				"</ol>" +
				"</li>" +
				"<li>" +
				"<p><b>Limitation of Liability:</b></p>" +
				"<ol type=\"a\">" +
				"<li>Zoho makes no guarantees regarding the performance, quality, or suitability of this feature or the output generated.</li>" +
				"<li>To the fullest extent allowed by law, Zoho disclaims liability for any damages or losses arising from your usage of this feature.</li>" +
				"</ol>" +
				"</li>" +
				"<li>" +
				"<p><b>User Responsibility:</b></p>" +
				"<ol type=\"a\">" +
				"<li>You remain responsible for how your users utilize Session Summary and what data they share with the third-party AI providers.</li>" +
				"<li>It is your responsibility to ensure that any summary generated is verified or validated before using them for any purposes, including any decision-making.</li>" +
				"<li>You are responsible for informing your users that they are interacting with AI, and complying with applicable laws including AI governance laws.</li>" +
				"</ol>" +
				"</li>" +
				"<li>" +
				"<p><b>Feedback:</b></p>" +
				"<p>If you provide any feedback, suggestions, or comments regarding Session Summary, you grant Zoho a perpetual, irrevocable, worldwide, royalty-free license to use, reproduce, modify, and incorporate such feedback into any of our products and services without restriction or compensation to you.</p>" +
				"</li>" +
				"<li>" +
				"<p><b>Modification and Termination:</b></p>" +
				"<p>Zoho reserves the right to modify these terms at any time. We also reserve the right to suspend or terminate your access to Session Summary at any time, for any reason, including for violation of these terms.</p>" +
				"</li>" +
				"</ol>" +
				"<p>By using Session Summary in PAM360, you indicate that you have read and understood these terms and agree to be bound by them.</p>";
			default:
				return "";
		}
	}
}
