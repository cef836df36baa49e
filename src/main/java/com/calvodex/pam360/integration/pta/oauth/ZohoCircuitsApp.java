/*
 * Holds the OAuth client credentials, app name and numeric app id, and works out the redirect URL
 * once in the constructor. The redirect URL is the PAM360 base URL with a fixed redirect path
 * appended. The getters return these stored values to code that consumes the
 * PMPIntegrationClientApp interface, and the no-argument constructor leaves every field null.
 */
package com.calvodex.pam360.integration.pta.oauth;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.oauthexternal.PMPIntegrationClientApp;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;

public class ZohoCircuitsApp implements PMPIntegrationClientApp {

	private String clientId, clientSecret, appName, redirectURL;

	private Long appId;

	public ZohoCircuitsApp() {
		super();
	}
	
	public ZohoCircuitsApp(String clientId, String clientSecret, String appName , Long appId) {
		super();
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.appName = appName;
		this.appId=appId;
		AuthUtil.getLocalHostName();
		ClientUtil.getServerPort();
		String serverUrl = ZohoCircuitIntegrationUtils.getPAM360URL();
		serverUrl+= "/pam360redirect/ZohoCircuits";
		this.redirectURL = serverUrl;
	}

	@Override
	public String getAppName() {
		
		return appName;
	}

	@Override
	public String getClientId() {
		
		return clientId;
	}

	@Override
	public String getClientSecret() {
		
		return clientSecret;
	}

	@Override
	public String getRedirectURL() {
		
		return redirectURL;
	}

	@Override
	public Long getAppId() {
		return appId;
	}
}
