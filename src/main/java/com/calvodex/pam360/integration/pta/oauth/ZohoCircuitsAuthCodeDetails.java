/*
 * Mutable holder pairing an authorization code with its grant type; the token class reads both
 * getters to fill the grant_type and code fields of its token exchange request.
 */
package com.calvodex.pam360.integration.pta.oauth;

public final class ZohoCircuitsAuthCodeDetails{
	private String authCodeValue;
	private String grantType;
	public ZohoCircuitsAuthCodeDetails(String authCodeValue,String grantType) {
		super();
		this.authCodeValue = authCodeValue;
		this.grantType=grantType;
	}
	public String getAuthCodeValue() {
		return authCodeValue;
	}
	public void setAuthCodeValue(String authCodeValue) {
		this.authCodeValue = authCodeValue;
	}
	public String getGrantType() {
		return grantType;
	}
	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}
	
}
