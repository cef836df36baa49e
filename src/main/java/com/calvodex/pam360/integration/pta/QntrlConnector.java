/*
 * Wraps the HTTP calls the integration makes to the remote blueprint and integration APIs,
 * covering org and integration setup, bridge modules, credentials and bridge commands. Each static
 * operation builds a URL from QNTRL_URL, often with an org name or IDs read from QntrlDataCache,
 * adds the qntrl_new_app_version header, and passes the request to getQntrlResponse on the shared
 * QNTRLCONNECTOR instance. That method attaches a freshly fetched access token. When the cache
 * holds a bridgeURL, it tunnels the call through that bridge as a POST. Every call blocks, throws
 * on a non-2xx status, and returns the body as a JSON object.
 */
package com.calvodex.pam360.integration.pta;

import com.adventnet.passtrix.oauthexternal.OAuthBearerToken;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsAuthCodeDetails;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsBearerToken;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class QntrlConnector {
    
    /**
     * One client is shared by all calls so connections are pooled. It allows up to 120 seconds
     * between reads of a response, while connect and write timeouts keep OkHttp defaults.
     */
    private static final OkHttpClient HTTPCLIENT = new OkHttpClient.Builder()
            .readTimeout(120, TimeUnit.SECONDS)
            .build();

    private static final Logger LOGGER = Logger.getLogger(QntrlConnector.class.getName());

    /**
     * Resolved once when the class initializes and not re-read afterwards.
     */
    private static final String QNTRL_URL = ZohoCircuitIntegrationUtils.getQntrlAPIDomain();
    
    /**
     * Static singleton through which the static helpers reach getQntrlResponse and the cache.
     * Building it runs QntrlDataCache.getInstance, so loading this class can trigger the database
     * read that fills the cache.
     */
    private static final QntrlConnector QNTRLCONNECTOR = new QntrlConnector();

    /**
     * Credential types created by createAllTypeCredentials, in declaration order. Each pairs the
     * code sent as the type form field with the text sent as the name field.
     */
    private static enum Credential {

        APIKEY("1", "PAMCredential_APIKey"),

        JDBC("2", "PAMCredential_JDBC"),

        SSH("4", "PAMCredential_SSH"),

        POWERSHELL("5", "PAMCredential_Powershell"),

        ACTIVEDIRECTORY("6", "PAMCredential_AD"),

        BASIC("7", "PAMCredential_Basic");

        private final String type;

        private final String name;

        private Credential(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getType() {
            return this.type;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * Process-wide cache whose bridgeURL, orgName, integrationId and workspaceId entries steer
     * routing and URL building below.
     */
    private QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
    
    /**
     * Sends one request and returns the response body as a JSON object. url and method must be
     * non-null, while headers and body may be null.
     */
    public JSONObject getQntrlResponse(String url, String method, Headers headers, RequestBody body) throws Exception {
        if (url == null) {
            throw new IllegalArgumentException("Invalid URL");
        }
        if (method == null) {
            throw new IllegalArgumentException("Invalid Method");
        }
        OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject> zohoCircuitToken = ZohoCircuitsBearerToken
                .getToken();
        String accessToken = zohoCircuitToken.getAccessToken().getTokenValue();

        // A cached bridgeURL switches every call into bridge mode, where the real target and verb
        // are carried as query parameters to the bridge endpoint.
        boolean isOffline = qntrlDataCache.has("bridgeURL");
        if(isOffline){
            String bridgeURL = qntrlDataCache.getString("bridgeURL");
            bridgeURL += QNTRLConstants.QNTRL_BRIDGE_ENDPOINT;

            HttpUrl.Builder urlBuilder = HttpUrl.parse(bridgeURL)
                    .newBuilder();
            
            HttpUrl qntrlURL = HttpUrl.parse(url);
            // The target's own query is stripped from _url. Its parameters, including each
            // repeated value in order, are copied onto the bridge URL below, so they arrive as
            // top-level parameters beside _url and _method.
            HttpUrl qntrlBaseURL = qntrlURL.newBuilder().query(null).build();
            urlBuilder.addQueryParameter("_url", qntrlBaseURL.toString());
            urlBuilder.addQueryParameter("_method", method.toLowerCase());

            for (String name : qntrlURL.queryParameterNames()) {
                for (String value : qntrlURL.queryParameterValues(name)) {
                    urlBuilder.addQueryParameter(name, value);
                }
            }

            url = urlBuilder.build().toString();
            // Bridge calls always go out as POST, and OkHttp rejects a POST without a body. GET or
            // DELETE calls that pass a null body therefore get an empty form body here.
            if(body == null){
                body = new FormBody.Builder().build();
            }
        }
        
        // Caller headers are kept and Authorization is appended. In direct mode the given method
        // and body pass through unchanged, so OkHttp rejects a body on GET or a missing body on
        // POST.
        Request.Builder requestBuilder = new Request.Builder().url(url)
                .headers(headers != null ? headers : new Headers.Builder().build())
                .method(isOffline?"POST":method, body).addHeader("Authorization", "Zoho-oauthtoken " + accessToken);
        Request request = requestBuilder.build();

        // try-with-resources closes the response and releases its connection even when the status
        // check throws.
        try (Response response = HTTPCLIENT.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            // The body is read before the status check so that an error's text can be placed in
            // the exception message.
            String responseString = responseBody != null ? responseBody.string() : "";

            if(!response.isSuccessful()){
                throw new IOException("Unexpected HTTP response: " +
                response.code() + " " + response.message()+" "+responseString);
            }
            // A success body that is empty or is not a JSON object makes the JSONObject
            // constructor throw JSONException.
            JSONObject responseJson = new JSONObject(responseString);
            return responseJson;
        }

    }
    
    /**
     * Always routes through the cached bridge. The full url, query included, becomes _url, and the
     * lowercased method becomes _method. Unlike bridge mode in getQntrlResponse, the request keeps
     * the caller's method and body, so the body must suit that method. A bridgeURL entry is
     * required, and without one getString throws JSONException.
     */
    public JSONObject getBridgeResponse(String url, String method, Headers headers, RequestBody body) throws Exception {
        
        if (url == null) {
            throw new IllegalArgumentException("Invalid URL");
        } 
        if (method == null) {
            throw new IllegalArgumentException("Invalid Method");
        }

        OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject> zohoCircuitToken = ZohoCircuitsBearerToken
                .getToken();
        String accessToken = zohoCircuitToken.getAccessToken().getTokenValue();

        String bridgeURL = qntrlDataCache.getString("bridgeURL");
        bridgeURL += QNTRLConstants.QNTRL_BRIDGE_ENDPOINT;

        HttpUrl.Builder urlBuilder = HttpUrl.parse(bridgeURL)
                .newBuilder();

        urlBuilder.addQueryParameter("_url", url);
        urlBuilder.addQueryParameter("_method", method.toLowerCase());

        bridgeURL = urlBuilder.build().toString();

        Request.Builder requestBuilder = new Request.Builder().url(bridgeURL)
                .headers(headers != null ? headers : new Headers.Builder().build())
                .method(method, body).addHeader("Authorization", "Zoho-oauthtoken " + accessToken);
        Request request = requestBuilder.build();

        try (Response response = HTTPCLIENT.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            String responseString = responseBody != null ? responseBody.string() : "";

            if(!response.isSuccessful()){
                throw new IOException("Unexpected HTTP response: " +
                response.code() + " " + response.message()+" "+responseString);
            }
            JSONObject responseJson = new JSONObject(responseString);
            return responseJson;
        }
    }

    /**
     * Creates an organization from four required form fields, which FormBody form-encodes. The
     * call uses the same routing as every other request.
     */
    public static JSONObject createOrg(String orgName, String orgSize, String industry, String contactNumber)
            throws Exception {
        if (orgName == null) {
            throw new IllegalArgumentException("orgName cannot be null");
        }
        if (orgSize == null) {
            throw new IllegalArgumentException("orgSize cannot be null");
        }
        if (industry == null) {
            throw new IllegalArgumentException("industry cannot be null");
        }
        if (contactNumber == null) {
            throw new IllegalArgumentException("contactNumber cannot be null");
        }

        String url = QNTRL_URL + "/blueprint/api/org/createorgforonprem";
        Headers headers = new Headers.Builder().add("Content-Type", "application/x-www-form-urlencoded")
                .add("X-ZOHO-SERVICE", "PAM360").add("qntrl_new_app_version", "true")
                .build();

        RequestBody formBody = new FormBody.Builder()
                .add("org_name", orgName)
                .add("org_size", orgSize)
                .add("industry", industry)
                .add("contact_number", contactNumber)
                .build();

        JSONObject responseJson = QNTRLCONNECTOR.getQntrlResponse(url, "POST", headers, formBody);
        return responseJson;
    }

    /**
     * Creates an integration under the cached orgName. It sends a multipart form with a fixed
     * service_zid, private visibility and an empty JSON environment, and integrationName must be
     * non-null.
     */
    public static JSONObject createIntegration(String integrationName)
            throws Exception {
        if (integrationName == null) {
            throw new IllegalArgumentException("integrationName cannot be null");
        }

        String orgName = QNTRLCONNECTOR.qntrlDataCache.getString("orgName");
        String url = QNTRL_URL + "/qntrl/api/v2/" + orgName + "/integrations";

        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("service_zid", "7")
                .addFormDataPart("name", integrationName)
                .addFormDataPart("visibility", "private")
                .addFormDataPart("environment", "{}")
                .build();

        Headers headers = new Headers.Builder().add("X-ZOHO-SERVICE", "PAM360").add("qntrl_new_app_version", "true")
                .build();

        JSONObject responseJson = QNTRLCONNECTOR.getQntrlResponse(url, "POST", headers, body);
        return responseJson;
    }

    /**
     * Deletes the integration whose ID is cached as integrationId, under the cached orgName. Both
     * keys must be present or getString throws, and the DELETE carries an empty application/json
     * body.
     */
    public static JSONObject deleteIntegration()
            throws Exception {

        String orgName = QNTRLCONNECTOR.qntrlDataCache.getString("orgName");
        String integrationId = QNTRLCONNECTOR.qntrlDataCache.getString("integrationId");

        String url = QNTRL_URL + "/qntrl/api/v2/" + orgName + "/integrations/" + integrationId;

        MediaType mediaType = MediaType.parse("application/json");
        RequestBody body = RequestBody.create(mediaType, "");

        Headers headers = new Headers.Builder().add("Content-Type", "application/json").add("qntrl_new_app_version","true")
                .build();

        JSONObject responseJson = QNTRLCONNECTOR.getQntrlResponse(url, "DELETE", headers, body);
        return responseJson;
    }

    /**
     * Uploads a module file from filePath as the multipart part named file, with filename fileName
     * and type application/octet-stream, together with its metadata fields. OkHttp reads the file
     * only when it writes the request, so a missing file fails during the call rather than here.
     */
    public static JSONObject createModule(String orgName, String moduleName, String moduleType, String mainClass,
            String description, String filePath, String fileName, String workspace) throws Exception {
        if (orgName == null) {
            throw new IllegalArgumentException("orgName cannot be null");
        }
        if (moduleName == null) {
            throw new IllegalArgumentException("moduleName cannot be null");
        }
        if (moduleType == null) {
            throw new IllegalArgumentException("moduleType cannot be null");
        }
        if (mainClass == null) {
            throw new IllegalArgumentException("mainClass cannot be null");
        }
        if (description == null) {
            throw new IllegalArgumentException("description cannot be null");
        }
        if (filePath == null) {
            throw new IllegalArgumentException("filePath cannot be null");
        }
        if (fileName == null) {
            throw new IllegalArgumentException("fileName cannot be null");
        }

        String url = QNTRL_URL + "/blueprint/api/" + orgName + "/bridgemodule/create";

        MediaType mediaType = MediaType.parse("application/octet-stream");
        File file = new File(filePath);

        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("modulename", moduleName)
                .addFormDataPart("moduletype", moduleType)
                .addFormDataPart("mainclass", mainClass)
                .addFormDataPart("description", description)
                .addFormDataPart("workspace", workspace)
                .addFormDataPart("file", fileName, RequestBody.create(mediaType, file))
                .build();

        Headers headers = new Headers.Builder().add("qntrl_new_app_version","true")
                .build();

        JSONObject responseJson = QNTRLCONNECTOR.getQntrlResponse(url, "POST", headers, body);
        return responseJson;

    }

    public static JSONObject addModulesToBridge(String orgName, String bridgeId, Set<String> moduleIds)throws Exception {
        
        if (orgName == null) {
            throw new IllegalArgumentException("orgName cannot be null");
        }
        if (moduleIds == null) {
            throw new IllegalArgumentException("moduleIds cannot be null");
        }
        if (bridgeId == null) {
            throw new IllegalArgumentException("bridgeId cannot be null");
        }

        String url = QNTRL_URL + "/blueprint/api/" + orgName + "/bridge/"+ bridgeId;

        // Module IDs are sent as one JSON array string in the modules part, ordered by the set's
        // iteration. For example, {"11","12"} gives ["11","12"] in some order, and an empty set
        // gives [].
        JSONArray jsonArray = new JSONArray();
        for(String module: moduleIds){
            jsonArray.put(module);
        }
        String modulesJsonArray = jsonArray.toString();
        
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("modules", modulesJsonArray).build();

        Headers headers = new Headers.Builder().add("qntrl_new_app_version","true").build();

        JSONObject responseJson = QNTRLCONNECTOR.getQntrlResponse(url,"POST",headers,body);

        return responseJson;
    }

    /**
     * Fetches bridge details for the org, filtered by the workspace query parameter. It is a GET
     * with a null body, which bridge mode turns into a POST with an empty form.
     */
    public static JSONObject getBridgeInfo(String orgName, String workspaceId) throws Exception{
    
        if (orgName == null) {
            throw new IllegalArgumentException("orgName cannot be null");
        }

        HttpUrl.Builder urlBuilder = HttpUrl.parse(QNTRL_URL + "/blueprint/api/" + orgName + "/bridge")
                .newBuilder();
        
        urlBuilder.addQueryParameter("workspace", workspaceId);
        String url = urlBuilder.build().toString();
        
        Headers headers = new Headers.Builder().add("qntrl_new_app_version","true").build();
        JSONObject responseJson = QNTRLCONNECTOR.getQntrlResponse(url, "GET", headers, null);
        return responseJson;

    } 

    /**
     * Lists the bridge modules available to a workspace, and both arguments must be non-null.
     */
    public static JSONObject getDefaultModules(String orgName, String workspaceId) throws Exception{
    
        if (orgName == null) {
            throw new IllegalArgumentException("orgName cannot be null");
        }
        if (workspaceId == null) {
            throw new IllegalArgumentException("workspaceId cannot be null");
        }

        HttpUrl.Builder urlBuilder = HttpUrl.parse(QNTRL_URL + "/blueprint/api/" + orgName + "/bridge/modules")
                .newBuilder();

        urlBuilder.addQueryParameter("workspace", workspaceId);
        String url = urlBuilder.build().toString();
        
        Headers headers = new Headers.Builder().add("qntrl_new_app_version","true").build();
        JSONObject responseJson = QNTRLCONNECTOR.getQntrlResponse(url, "GET", headers, null);
        return responseJson;
    }

    /**
     * Creates one credential per Credential constant, which means six POSTs in declaration order,
     * all tied to credentialModuleId. An exception stops the loop, so earlier credentials stay
     * created and later ones are not created.
     */
    public static void createAllTypeCredentials(String workspace, String credentialModuleId, String orgName) throws Exception {
        for (Credential credential : Credential.values()) {
            JSONObject credentialResponse = createCredential(credential.getName(), credential.getType(),
                    credentialModuleId, workspace, orgName);
            
            LOGGER.finest("credential creation response ".concat(credentialResponse.toString()));

            LOGGER.log(Level.FINEST, credentialResponse.toString());
        }
    }

    /**
     * Builds the form body by plain concatenation, with fixed access_type and is_midserver values.
     * The values are not form-encoded, so they must not contain characters such as & or = that
     * would split fields.
     */
    public static JSONObject createCredential(String credentialName, String type, String credentialModuleId, String workspace, String orgName) throws Exception{
        String url = QNTRL_URL + "/blueprint/api/" + orgName + "/credential";

        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
        RequestBody body = RequestBody.create(mediaType,
                "type=" + type + "&name=" + credentialName + "&access_type=2&is_midserver=0" + "&credential_module="
                        + credentialModuleId + "&workspace=" + workspace);
        Headers headers = new Headers.Builder().add("Content-Type", "application/x-www-form-urlencoded")
                .add("qntrl_new_app_version","true").build();

        JSONObject responseJson = QNTRLCONNECTOR.getQntrlResponse(url, "POST", headers, body);

        return responseJson;
    }
    
    /**
     * Deactivates a bridge by posting is_active=false with the workspace. The response is
     * discarded, but a non-2xx status still throws.
     */
    public static void disableBridge(String orgName, String workspaceId, String bridgeId) throws Exception{
        if (orgName == null) {
            throw new IllegalArgumentException("orgName cannot be null");
        }
        if (workspaceId == null) {
            throw new IllegalArgumentException("orgSize cannot be null");
        }

        HttpUrl.Builder urlBuilder = HttpUrl.parse(QNTRL_URL + "/blueprint/api/" + orgName + "/bridge/"+ bridgeId)
                .newBuilder();

        String url = urlBuilder.build().toString();
        if (url == null) {
            throw new IllegalArgumentException("Invalid URL");
        }

        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("is_active", "false").addFormDataPart("workspace", workspaceId).build();

        Headers headers = new Headers.Builder().add("qntrl_new_app_version", "true").build();

        QNTRLCONNECTOR.getQntrlResponse(url, "POST", headers, body);
    }


    /**
     * Sends the command as a query parameter on a POST. The empty form body is needed because
     * OkHttp requires a body for POST.
     */
    public static JSONObject executeCommandForBridge(String orgName, String bridgeId, String command) throws Exception{
        HttpUrl.Builder urlBuilder = HttpUrl.parse(QNTRL_URL + "/blueprint/api/" + orgName + "/bridge/execute_command/"+ bridgeId).newBuilder();

        urlBuilder.addQueryParameter("command", command);
        String url = urlBuilder.build().toString();
        RequestBody body = new FormBody.Builder().build();
        Headers headers = new Headers.Builder().add("qntrl_new_app_version", "true").build();

        JSONObject responseJson = QNTRLCONNECTOR.getQntrlResponse(url, "POST", headers, body);
        return responseJson;
    }

    /**
     * Sends a DELETE with no headers or body. In bridge mode the null body becomes an empty form,
     * and the verb travels as _method=delete.
     */
    public static JSONObject deleteQntrlBridge(String orgName, String bridgeId) throws Exception{
        HttpUrl.Builder urlBuilder = HttpUrl.parse(QNTRL_URL + "/blueprint/api/" + orgName + "/bridge/"+ bridgeId).newBuilder();
        String url = urlBuilder.build().toString();
        JSONObject responseJson = QNTRLCONNECTOR.getQntrlResponse(url, "DELETE", null, null);
        return responseJson;
    }
    /**
     * Asks the given bridge to update by posting the fixed command bridge_update_request as a
     * multipart field. The bridgeId is concatenated into the path.
     */
    public static void upgradeQntrlBridge(String orgName, String workspaceId,  String accessToken, Long bridgeId) throws Exception{
        if (orgName == null) {
            throw new IllegalArgumentException("orgName cannot be null");
        }
        if (workspaceId == null) {
            throw new IllegalArgumentException("orgSize cannot be null");
        }
        if (accessToken == null) {
            throw new IllegalArgumentException("accessToken cannot be null");
        }

        String url = QNTRL_URL + "/blueprint/api/" + orgName + "/bridge/execute_command/"+ bridgeId;

        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("command", "bridge_update_request").build();

        Headers headers = new Headers.Builder().add("qntrl_new_app_version", "true").build();

        QNTRLCONNECTOR.getQntrlResponse(url, "POST", headers, body);
    }

    /**
     * Uploads a new file version for moduleId under the cached orgName, with deploy=true. As in
     * createModule, the file is read only when the request is sent.
     */
    public static JSONObject addCustomModuleVersion(Long moduleId, String fileName, String filePath) throws Exception{
        if (moduleId == null) {
            throw new IllegalArgumentException("moduleId cannot be null");
        }
        if (fileName == null) {
            throw new IllegalArgumentException("fileName cannot be null");
        }
        if (filePath == null) {
            throw new IllegalArgumentException("filePath cannot be null");
        }

        String orgName = QNTRLCONNECTOR.qntrlDataCache.getString("orgName");

        String url = QNTRL_URL + "/blueprint/api/" + orgName + "/bridgemodule/addVersion/" + moduleId;

        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName,
                        RequestBody.create(MediaType.parse("application/octet-stream"), new File(filePath)))
                .addFormDataPart("deploy", "true").build();
        Headers headers = new Headers.Builder().add("qntrl_new_app_version", "true").build();

        JSONObject responseJson = QNTRLCONNECTOR.getQntrlResponse(url, "POST", headers, body);
        return responseJson;

    }

    /**
     * Re-syncs a custom module by posting its ID, name, main class, description and file with the
     * cached workspaceId to autoSyncCustomModule under the cached orgName. moduleId must be
     * non-null because toString is called on it.
     */
    public static void updateCustomModule(String bridgeURL, Long moduleId, String fileName, String filePath, String moduleName, String mainClass, String description) throws Exception{
        if (bridgeURL == null) {
            throw new IllegalArgumentException("bridgeURL cannot be null");
        }
        
        String orgName = QNTRLCONNECTOR.qntrlDataCache.getString("orgName");
        String workspaceId = QNTRLCONNECTOR.qntrlDataCache.getString("workspaceId");
        
        String url = QNTRL_URL + "/blueprint/api/" + orgName + "/bridgemodule/autoSyncCustomModule";

        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("moduleid", moduleId.toString())
                .addFormDataPart("modulename", moduleName)
                .addFormDataPart("mainclass", mainClass)
                .addFormDataPart("description", description)
                .addFormDataPart("file", fileName,
                RequestBody.create(MediaType.parse("application/octet-stream"), new File(filePath)))
                .addFormDataPart("workspace", workspaceId)
                .build();
        
        Headers headers = new Headers.Builder().add("qntrl_new_app_version", "true").build();

        QNTRLCONNECTOR.getQntrlResponse(url, "POST", headers, body);
        
    }
}
