/*
 * Manages the OAuth access and refresh tokens through a single lazily created instance.
 * Construction works out the token endpoint from the cached region code and loads both stored
 * tokens by app id. getAccessToken returns the cached access token, first refreshing it when it is
 * due, either against the token endpoint directly or through a bridge URL when the data cache
 * holds one. getAccessTokenFromCode performs the first code exchange and stores both tokens. Each
 * refresh path reads the refresh token back from storage, then replaces and stores only the access
 * token.
 */
package com.calvodex.pam360.integration.pta.oauth;

import com.adventnet.passtrix.oauthexternal.MSGraphBearerToken;
import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.adventnet.passtrix.oauthexternal.OAuthBearerToken;
import com.adventnet.passtrix.oauthexternal.OAuthConstants;
import com.adventnet.passtrix.oauthexternal.TokenDetails;
import com.adventnet.passtrix.pam.PAMConnector;
import com.calvodex.pam360.integration.pta.QntrlDataCache;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ZohoCircuitsBearerToken implements OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject>{
	
	/**
	 * Shared instance; volatile so the double-checked locking in getToken hands other threads a
	 * fully constructed object.
	 */
	private static volatile ZohoCircuitsBearerToken qntrlTokenManager = null;

	/**
	 * Both start as the stored values for the app id; accessToken is replaced by every successful
	 * exchange or refresh, refreshToken only by the code exchange.
	 */
	private TokenDetails accessToken, refreshToken;
	
	private ZohoCircuitsApp zohoCircuitsApp;

	private String zohoCircuitsURL;
	
	private String scope;

	static final String AUTHORIZE_ENDPOINT = "authorize", TOKEN_ENDPOINT = "token";

	private static final Logger LOGGER = Logger.getLogger(MSGraphBearerToken.class.getName());
	
	/**
	 * The token endpoint is the region's accounts domain plus /oauth/v2/token, and the scopes are
	 * joined with spaces, so {"a.read","a.write"} becomes "a.read a.write".
	 */
	private ZohoCircuitsBearerToken(String[] scopes, ZohoCircuitsApp zohoCircuitsApp) throws Exception {
		this.zohoCircuitsApp=zohoCircuitsApp;
		QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
		String regionCode = qntrlDataCache.getString("regionCode");
		String accountsDomain = PAMConnector.pamAccess.getAccountsDomainForRegionCode(regionCode);
		this.zohoCircuitsURL = accountsDomain + "/oauth/v2/token";
		this.scope = String.join(" ", scopes);
		// Unboxing the Long throws NullPointerException if the app has no id.
		long appId = zohoCircuitsApp.getAppId();
		this.accessToken = OAuthAppUtils.getTokenDetails(appId,"access_token");
		this.refreshToken= OAuthAppUtils.getTokenDetails(appId,"refresh_token");
	}
	
	@Override
	public TokenDetails getAccessToken() throws Exception {
		// The refresh runs on the caller's thread before returning; the bridge route is taken
		// whenever the cache has a bridgeURL entry, and either refresh overwrites accessToken
		// before it is returned.
		if (accessToken.shouldRefresh()) {
			QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
			if (qntrlDataCache.has("bridgeURL")) {
				refreshAccessTokenViaBridge(null);	
			}
			else {
				refreshAccessToken(null);
			}
		}
		return accessToken;
	}

	public String getScope() {
		return scope;
	}

	public ZohoCircuitsApp getAppDetails() {
		return this.zohoCircuitsApp;
	}
	
	/**
	 * Creates the instance on first call with the configured scopes and the app details looked up
	 * by name; later calls return the same object. If the constructor throws, the field stays null
	 * and the next call tries again.
	 */
	public static ZohoCircuitsBearerToken getToken() throws Exception {
		if (qntrlTokenManager == null) {
			synchronized (ZohoCircuitsBearerToken.class) {
				if (qntrlTokenManager == null) {
					qntrlTokenManager = new ZohoCircuitsBearerToken(OAuthConstants.CIRCUITS_SCOPES , (ZohoCircuitsApp) ZohoCircuitIntegrationUtils.getAppDetails("ZohoCircuits"));
				}
			}
		}
		return qntrlTokenManager;
	}
	
	@Override
	public JSONObject getAccessTokenFromCode(ZohoCircuitsAuthCodeDetails authCode) throws Exception{
		// Created outside the try so the catch can add status failed and the error message before
		// rethrowing; callers therefore receive only the exception.
		JSONObject OAuthTokenJson = new JSONObject();
		try {
			HttpUrl url = HttpUrl.parse(zohoCircuitsURL).newBuilder().build();
			final FormBody.Builder formBodyBuilder = new FormBody.Builder();
			formBodyBuilder.add("grant_type", authCode.getGrantType());
			formBodyBuilder.add("client_id", zohoCircuitsApp.getClientId());
			formBodyBuilder.add("client_secret", zohoCircuitsApp.getClientSecret());
			formBodyBuilder.add("redirect_uri", zohoCircuitsApp.getRedirectURL());
			formBodyBuilder.add("code", authCode.getAuthCodeValue());
			formBodyBuilder.add("scope", scope);
			OkHttpClient client = new OkHttpClient.Builder().readTimeout(100, TimeUnit.SECONDS).build();
			RequestBody formBody = formBodyBuilder.build();
			Request request = new Request.Builder().url(url).post(formBody).build();
			// The body is parsed as JSON before the status check, so a non-JSON error body raises
			// a JSON parsing exception rather than the response-based one.
			try (Response response = client.newCall(request).execute();) {
				final String responseString = response.body().string();
				OAuthTokenJson = new JSONObject(responseString);
				// responseCode is added before the success check so the thrown message, which is
				// this JSON text, includes the HTTP status.
				OAuthTokenJson.put("responseCode", response.code());
				if(!response.isSuccessful()) {
					throw new Exception(OAuthTokenJson.toString());
				}
				OAuthTokenJson.put("status", "success");
				// The app id is read from the integration app table by app name rather than taken
				// from zohoCircuitsApp.
				Long appId = (Long) OAuthAppUtils.getFirstRowColumnValue("Ptrx_IntegAppDetails","APPNAME",
						"ZohoCircuits", 0, "APPID");
				accessToken = getTokenDetailsFromJSON(OAuthTokenJson, "access_token", appId);
				refreshToken = getTokenDetailsFromJSON(OAuthTokenJson, "refresh_token", appId);

				List<TokenDetails> tokenDetailsList =new ArrayList<>();
				tokenDetailsList.add(accessToken);
				tokenDetailsList.add(refreshToken);
				// Both tokens are stored in one call; the in-memory fields are already replaced,
				// and the stored result only changes the FINEST log message before the success
				// JSON is returned.
				boolean tokensSaved = OAuthAppUtils.storeTokenDetails(tokenDetailsList);
				if (tokensSaved) {
					LOGGER.finest("Qntrl OAuth flow complete");
				} else {
					LOGGER.finest("Qntrl OAuth flow failed");
				}
				return OAuthTokenJson;
			} 
		}
		catch(Exception exception) {
			OAuthTokenJson.put("status","failed");
			OAuthTokenJson.put("error", exception.getLocalizedMessage());
			throw exception;
		}
	}
	
	/**
	 * Stamps the token with the current time and uses the response's expires_in as its life, for
	 * the refresh token too; getString and getLong throw if the key is missing.
	 */
	public TokenDetails getTokenDetailsFromJSON(JSONObject responseObject , String tokenType , Long appId) throws Exception{
		TokenDetails tokenDetails = new TokenDetails();
		tokenDetails.setAppId(appId);
		tokenDetails.setTokenName(tokenType);
		tokenDetails.setStartTime(LocalDateTime.now());
		tokenDetails.setTokenValue(responseObject.getString(tokenType));
		tokenDetails.setTokenLife(responseObject.getLong("expires_in"));
		return tokenDetails;
	}
	
	@Override
	public synchronized JSONObject refreshAccessToken(Void voidObject) throws Exception {
		Long appId = (Long) OAuthAppUtils.getFirstRowColumnValue("Ptrx_IntegAppDetails", "APPNAME", "ZohoCircuits",
				0, "APPID");
		URL url = new URL(this.zohoCircuitsURL);
		OkHttpClient client = new OkHttpClient.Builder().readTimeout(100, TimeUnit.SECONDS).build();
		// The refresh token is read from storage on each refresh rather than from the refreshToken
		// field.
		String refreshToken = OAuthAppUtils.getTokenDetails(appId, "refresh_token").getTokenValue();
		FormBody requestBody = new FormBody.Builder()
				.add("client_id", zohoCircuitsApp.getClientId())
				.add("client_secret", zohoCircuitsApp.getClientSecret())
				.add("refresh_token", refreshToken)
				.add("grant_type", "refresh_token").build();
		Request request = new Request.Builder().url(url).post(requestBody).build();
		try (Response response = client.newCall(request).execute();) {
			String responseBody = response.body().string();
			JSONObject responseJSON = new JSONObject(responseBody);
			if (!response.isSuccessful()) {
				throw new Exception("Token refresh not successful" + responseBody);
			}
			// Only access_token is read from the response and stored; the refreshToken field and
			// the stored refresh token stay as they were.
			accessToken = getTokenDetailsFromJSON(responseJSON, "access_token", appId);
			OAuthAppUtils.storeTokenDetails(accessToken);
			responseJSON.put("responseCode", response.code());
			responseJSON.put("status", "success");
			return responseJSON;
		}
	}
	
	/**
	 * The bridge receives the credentials and refresh token in the form body, with _url naming
	 * the real token endpoint and _method=post. It allows a longer 120-second read timeout.
	 */
	public synchronized JSONObject refreshAccessTokenViaBridge(Void voidObject) throws Exception {
		Long appId = (Long) OAuthAppUtils.getFirstRowColumnValue("Ptrx_IntegAppDetails", "APPNAME", "ZohoCircuits",
				0, "APPID");
		QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
		qntrlDataCache.getString("workspaceId");
		qntrlDataCache.getString("orgName");
		String bridgeURL = qntrlDataCache.getString("bridgeURL");
		bridgeURL = bridgeURL + "/rest/api_v1/circuits";
		String refreshToken = OAuthAppUtils.getTokenDetails(appId, "refresh_token").getTokenValue();

		HttpUrl.Builder urlBuilder = HttpUrl.parse(bridgeURL).newBuilder();
		FormBody requestBody = new FormBody.Builder()
				.add("client_id", zohoCircuitsApp.getClientId())
				.add("client_secret", zohoCircuitsApp.getClientSecret())
				.add("grant_type", "refresh_token")
				.add("refresh_token", refreshToken).build();
		urlBuilder.addQueryParameter("_url", zohoCircuitsURL);
		urlBuilder.addQueryParameter("_method", "post");

		OkHttpClient client = new OkHttpClient().newBuilder().readTimeout(120, TimeUnit.SECONDS).build();

		HttpUrl finalURL = urlBuilder.build();

		Request request = new Request.Builder().url(finalURL).post(requestBody).build();

		// Same success rule as refreshAccessToken: the bridge response's HTTP status decides
		// success, and only the access token is replaced and stored.
		try (Response response = client.newCall(request).execute();) {
			String responseBody = response.body().string();
			JSONObject responseJSON = new JSONObject(responseBody);
			if (!response.isSuccessful()) {
				throw new Exception("Token refresh not successful" + responseBody);
			}
			accessToken = getTokenDetailsFromJSON(responseJSON, "access_token", appId);
			OAuthAppUtils.storeTokenDetails(accessToken);
			responseJSON.put("responseCode", response.code());
			responseJSON.put("status", "success");
			return responseJSON;
		}
	}
}
