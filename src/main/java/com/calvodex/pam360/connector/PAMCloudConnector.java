/*
 * Exposes one shared app gateway connector through a public static field.
 */
package com.calvodex.pam360.connector;

public class PAMCloudConnector { 
	public static AppGatewayConnector pamAccess = new AppGatewayConnector();
}
