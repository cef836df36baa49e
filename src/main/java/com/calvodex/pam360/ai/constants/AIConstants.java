/*
 * Shared string constants for the AI integration code: vendor keys paired with display names,
 * lower-case field keys, deployment type values, and the feature and module names that the UI
 * utility matches in its switch statements. These values are compared with String.equals or a
 * String switch, so case and spelling must match exactly.
 */
package com.calvodex.pam360.ai.constants;

/**
 * Interface fields are implicitly public, static and final. Each one here is set from a literal,
 * so each is a compile-time constant that can be used as a case label in a String switch.
 */
public interface AIConstants {

    String MESSAGE = "MESSAGE";
    
    String IS_SUCCESS = "IS_SUCCESS";
    
    String USERNAME = "userName";

    String USERID = "userId";

    String DOMAIN_NAME = "domainName";

    /**
     * getAppDisplayName compares a vendor key with these key constants and returns the paired
     * display-name constant. Several keys here have no branch there, including some that do have a
     * display-name constant, so those keys come back unchanged.
     */
    String OPENAI = "openai";
    
    String OPENAIDISPLAYNAME = "OpenAI";
    
    String AZURE_OAI = "azure_oai";

    String AZUREOPENAIDISPLAYNAME = "Azure OpenAI";

    String ANTHROPIC = "anthropic";
    
    String ANTHROPICDISPLAYNAME = "Anthropic";

    String GOOGLE_PALM = "google_palm";
    
    String GOOGLE_AI = "google_ai";
    
    String GOOGLE_AIDISPLAYNAME = "Google AI";
    
    String COHERE = "cohere";
    
    String COHEREDISPLAYNAME = "Cohere";
    
    String GOOGLE_VERTEX = "google_vertex";
    
    String ZIA = "zia";

    String DEEPSEEK = "deepseek";

    String DEEPSEEKDISPLAYNAME = "DeepSeek";
    
    String SILICONFLOW = "siliconflow";
    
    String SILICONFLOWDISPLAYNAME = "SiliconFlow";
    
    String PHI3 = "phi3";
    
    String PHI3DISPLAYNAME = "Phi-3";
    
    String MISTRAL = "mistral";
    
    String MISTRALDISPLAYNAME = "Mistral AI";
    
    String LLAMA3 = "llama3";
    
    String LLAMA3DISPLAYNAME = "LLAMA 3";
    
    String QWEN = "qwen";
    
    String QWENDISPLAYNAME = "Qwen";
    
    String CLOUDLLM = "CLOUD_VENDOR";
    
    String LOCALLLM = "SELF_HOSTED";
    
    /**
     * OTHERS is the vendor key for which getAppDisplayName reads a stored custom vendor name. It
     * falls back to SELFHOSTEDLLM when that name is empty or the lookup throws.
     */
    String OTHERS = "Others";

    String SELFHOSTEDLLM = "Self-Hosted LLM";
    
    String ZOHO_ANALYTICS = "zoho_analytics";

    String PURPOSE = "purpose";

    String PLATFORMAIDOMAINSPACE = "PlatformAIDomainSpace";

    String ZOHO_KEY_TYPE = "zoho_key";

    String TEXT = "text";

    String ENDPOINT = "endpoint";

    String AI_VENDOR = "ai_vendor";

    String MODEL_ID = "model_id";

    String MODEL = "model";

    String TEMPERATURE = "temperature";

    String TOP_P = "top_p";

    String TOP_K = "top_k";

    String MAX_TOKENS = "max_tokens";

    String VARIATIONS = "variations";

    String ORGANIZATION_ID = "organization_id";

    String ACCESS_TOKEN = "access_token";

    String SERVICE_ORG_TYPE = "service_org_type";

    String CREATED_TIME = "created_time";

    String UPDATED_TIME = "updated_time";

    String SERVICE_ORG_ID = "service_org_id";

    String CONTENT = "content";

    String ROLE = "role";

    String CONTEXT = "context";

    String ROUTE = "route";

    String INTEGRATED_SERVICE = "integrated_service";

    String CREDITS = "credits";

    String USAGE = "usage";

    String CATEGORY = "category";

    String NAME = "name";

    String START_TIME = "start_time";

    String MESSAGES = "messages";

    String SERVICE = "service";

    String TOKEN = "token";

    String AIID = "id";

    String ZUID = "zuid";

    String API_KEY = "api_key";

    String IS_BYOK = "is_byok";

    String STATUS = "status";

    String SUCCESS = "success";

    String EXPIRE_TIME = "expire_time";

    String SERVICE_NAME = "service_name";

    String DAY = "day";

    String USER = "user";

    String VALUE = "value";

    String REQUESTED_TIME = "requested_time";

    String BASE_MODEL = "base_model";

    String PARAMETERS = "parameters";

    String TOKEN_ID = "token_id";
    
    String RESPONSE = "response";

    String RESULTS = "results";
    
    String STREAM_CHUNK = "stream.chunk";
    
    String INPUT_TEXT = "input_text";
    
    String OUTPUT_TEXT = "output_text";

    /**
     * These five feature names are case labels in getFeatureConsern and
     * getFeatureDatAPrivacyConsern. getConstructFeatureConsernInfo writes the same text as literal
     * headings, so editing a value here leaves those headings unchanged.
     */
    String POLICY_SUGGESTION = "Policy Suggestion";

    String POLICY_REMEDIATION_SUMMARY = "Policy Remediation Summary";

    String SSH_SESSION_SUMMARY = "Recorded Legacy SSH Session Summary";
    
    String TELNET_SESSION_SUMMARY = "Recorded Telnet Session Summary";
    
    String WIN_EVENTS_SESSION_SUMMARY = "Recorded Windows Events Session Summary";

    /**
     * Module names matched by getCommonDataPrivacyConcernForModule: CIEM yields an empty string,
     * and REMOTESESSIONS yields the session summary terms.
     */
    String CIEM = "Cloud Entitlements";

    String REMOTESESSIONS = "Remote Sessions";

}
