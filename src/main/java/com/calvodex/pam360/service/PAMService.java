/*
 * Service lifecycle hook whose start method does the product's startup work; create, destroy and
 * stop only log. start applies PAMUtil.changeObjects and stops there in cloud mode. Otherwise it
 * runs the cold- and warm-start tasks on servers that are not read-only, and rethrows their
 * failures so startup fails. It then sets protocol, bind address and port properties, and builds
 * the client URL. It initializes the websocket manager, writes the URL to conf/webclient.conf,
 * sets up the HTTPS gateway and opens the web client. Failures in that later block are printed and
 * do not stop startup.
 */
package com.calvodex.pam360.service;

import com.adventnet.mfw.Starter;
import com.adventnet.mfw.service.Service;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.client.controller.LicenseController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.service.PassTrixService;
import com.adventnet.passtrix.utils.PMPLicenseUtil;
import com.adventnet.passtrix.utils.StandAloneUtils;
import com.adventnet.passtrix.websocket.utils.PMPWebSocketManager;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.proxyServer.constants.GatewayResponseContent;
import com.calvodex.amp.proxyServer.provider.InterceptorProvider;
import com.calvodex.pam360.connector.PAMAIConnector;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;
import com.calvodex.pam360.utils.PAMUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PAMService implements Service {

	private static Logger out = Logger.getLogger(PAMService.class.getName());

	@Override
    public void create(DataObject dobj) throws Exception {
		out.log(Level.INFO, "Entering PAMService CreateService ");
	}

	@Override
    public void destroy() throws Exception {
		out.log(Level.INFO, "Entering PAMService DestroyService ");
	}

	@Override
    public void start() throws Exception {
		
		out.log(Level.INFO, "Entering PAMService StartService ");
		PAMUtil.changeObjects();
		
		// In cloud mode none of the cold/warm start, URL, websocket or gateway steps run.
		if(StandAloneUtils.IS_CLOUD) {
			return;
		}
		
		try {
			// Read-only servers skip only the cold and warm start; the URL and web client steps
			// below still run.
			if(!ClientUtil.isROServer) {
				coldStart();
				warmStart();
			}
		} catch (Exception ex) {
			out.log(Level.SEVERE,PassTrixService.stackTraceToString(ex));
			// Only the message is carried on; the full stack trace was logged just above.
			throw new Exception(ex.getMessage());
		}
		FileOutputStream fos= null;
		// The host is lowercased: server name MyHost with port 8282 gives scheme https, host
		// myhost, port 8282 and a trailing slash.
		String clientURL = "https://" +  ClientUtil.SERVERNAME.toLowerCase() + ":" + ClientUtil.SERVERPORT + "/";
		
		Configuration.setProperty("connect.protocol", "https");
		Configuration.setProperty("bindaddress", ClientUtil.SERVERNAME.toLowerCase());
		System.setProperty("http.port", ClientUtil.SERVERPORT);
		if(MSPUtil.isMSPEnabled) {
			// The organization login path is appended after the trailing slash.
			clientURL +=OrganizationUtil.getInstance().getOrgLoginUrl(MSPUtil.getMSPOrgId());
		}
		 
		try {
			
			PMPWebSocketManager listner = new PMPWebSocketManager();
			listner.initialize();
			System.setProperty("clientURL", clientURL);
            // The file is overwritten on each start and holds only the URL bytes, in the platform
            // default charset.
            fos= new FileOutputStream(new File(PasstrixliteUtil.getSystemProperty("server.home") + File.separator + "conf" + File.separator + "webclient.conf"));
            byte[] b=clientURL.getBytes();
            fos.write(b);
            fos.close();
			// The gateway setup shares this try with openWebClient, so an exception here also
			// skips opening the web client.
			doHttpsGatewayTasksOnStart();
			Starter.openWebClient();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closes the stream if an exception struck before the explicit close above.
			try {
				if(fos!=null) {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
    }

	private void doHttpsGatewayTasksOnStart() throws Exception {
		// Gateway setup is skipped on read-only servers, demo installs and free licenses.
		if (ClientUtil.isROServer() || ClientUtil.isDemo || PMPLicenseUtil.isFreeLicense(PMPLicenseUtil.getLicenseUserType())) {
			return;
		}
		// The interceptor, keystore, truststore and default gateway config are set up before the
		// jump servers are initialized, and response content comes last.
		InterceptorProvider.initializeInterceptor();
		HttpJumpServerUtil.createHttpsKeyStore();
		HttpJumpServerUtil.createHttpsTrustStore();
		HttpJumpServerUtil.populateJumpServerConfigWithDefaultValue(true);
		initializeJumpServer();
		GatewayResponseContent.initialize();
	}

	@Override
	public void stop() throws Exception
	{
	
		out.log(Level.INFO, "Entering PAMService StopService ");
	}

	private void coldStart() {
		out.log(Level.INFO, "PAMService.coldStart -> Initalizing COLD Start...");
		ZohoCircuitIntegrationUtils.addPTAModule();
		// The AI defaults are populated only on a cold start, while addPTAModule runs on every
		// start of a server that is not read-only.
		if(PersistenceInitializer.isColdStart()) {
			PAMAIConnector.pamAIAccess.populateAIDefaultModels();
			PAMAIConnector.pamAIAccess.populatePAMFeatureList();
			PAMAIConnector.pamAIAccess.populatePAMAIDefaultFeaturePrompt();
		}

    	
    }

    private void warmStart() {
    	out.log(Level.INFO, "PAMService.warmStart -> Initalizing WARM Start...");
		String oldEditionFromDB = LicenseController.getEditionFromDB();
		byte oldEditionNumber = FeatureEditionMapper.getEditionNumber(oldEditionFromDB);
		byte currentEditionNumber = FeatureEditionMapper.getCurrentEdition();
		// Editions are compared by their numbers; license-based operations run only when the
		// stored edition differs from the current one.
		if(oldEditionNumber != currentEditionNumber) {
			licenseBasedOperations();
			
		}
	}
    
    private void licenseBasedOperations() {
    	//To Implement license based operations
		
	}

    private static void initializeJumpServer()
	{
				
		// equalsIgnoreCase accepts any case of "true", and a null setting compares as false, so
		// the jump servers stay uninitialized.
		if("true".equalsIgnoreCase(PMPUtils.getConfiguration("HTTPS_GATEWAYSERVER_STATUS"))) {
			HttpJumpServerUtil.getInstance().initJumpServers();
		}
	}
}
