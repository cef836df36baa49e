/*
 * Sets an app gateway server object's primary HTTP URL to its host name plus this server's port,
 * and its WSS URL to port 1212.
 */
package com.calvodex.pam360.connector;

import com.adventnet.passtrix.client.util.ClientUtil;
import com.calvodex.appgateway.shared.dataobjects.AGServerDetails;

public class AppGatewayConnector {
	
	public void addAppServerDetails(AGServerDetails appGatewayDetails) {
		appGatewayDetails.setRemotePrimaryHostHttpUrl(appGatewayDetails.hostName() + ":" +ClientUtil.getServerPort());
		appGatewayDetails.setRemotePrimaryHostWssUrl(appGatewayDetails.hostName() + ":1212");
	}

}
