/*
 * Connects the server to a remote workflow service through QntrlConnector and its on-premise
 * bridges, and keeps the local tables for circuits, shares, schedules, bridge details and check-in
 * or check-out circuit mappings in step. Setup runs in order: performPostOAuthOperations creates
 * the remote org and integration and caches their ids in QntrlDataCache, createCustomModules
 * builds the module zips and uploads them, and performPostBridgeOperations registers a bridge,
 * issues it an API key and records it. Later calls read orgName, workspaceId, regionCode and
 * bridgeURL back from that cache and send remote requests through a bridge's proxy path. Calls
 * arriving from a bridge are checked against stored host names, and the remaining methods are
 * static reads and writes on the PAM_* tables through PersistenceHandler.
 */
package com.calvodex.pam360.integration.pta.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.mobileapi.PMPAPIException;
import com.adventnet.passtrix.mobileapi.PMPAPIUtil;
import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.adventnet.passtrix.oauthexternal.OAuthBearerToken;
import com.adventnet.passtrix.oauthexternal.PMPIntegrationClientApp;
import com.adventnet.passtrix.pam.PAMConnector;
import com.adventnet.passtrix.security.PMPCodeViolationCheck;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.calvodex.pam360.PAMAuditConstants;
import com.calvodex.pam360.elevation.DomainJITUtils;
import com.calvodex.pam360.integration.pta.QntrlConnector;
import com.calvodex.pam360.integration.pta.QntrlDataCache;
import com.calvodex.pam360.integration.pta.Region;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsApp;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsAuthCodeDetails;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsBearerToken;
import com.calvodex.passtrix.framework.crypto.PasstrixCryptoUtil;
import com.calvodex.passtrix.framework.factory.PasstrixAPIFactory;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state of its own. The values shared between calls live in QntrlDataCache under the keys
 * orgId, orgName, zsoid, zuid, workspaceId, workspaceName, integratedServiceId, serviceId,
 * restModuleId, credModuleId and bridgeURL, all written here. regionCode is also kept there but is
 * only read in this class.
 */
public class ZohoCircuitIntegrationUtils {

	private static final Logger LOGGER = Logger.getLogger(ZohoCircuitIntegrationUtils.class.getName());

	/* After the successful OAuth request,
	 * PAM360 creates a new org for itself and
	 * a new integration to the workspaceId created in Qntrl */
	public static void performPostOAuthOperations(OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject> zohoCircuitToken,
			Long appId, String loginUser, String ipAddress) throws Exception 
	{
		// A null token is rejected before any remote org is created, so no half-finished setup is
		// left behind; the token is not read again after this check.
		if(zohoCircuitToken == null)	{
			throw new NullPointerException("OAuth Token object in null");
		}

		// Input values for new org creation
		String orgName = getNewOrgName();
		// These fixed values are passed straight to QntrlConnector.createOrg as the org size,
		// industry id and contact number of the new org.
		String orgSize = "2";
		String industryId = "11";
		String contactNumber = "9999999999";

		//Create a new org and a new integration in it
		String integrationName = "pam_integration";
		JSONObject otherDetails = new JSONObject();

		QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();

		// The org is created and its ids cached before createIntegration is called. otherDetails
		// keeps growing, so the second updateCache call carries the org fields again together with
		// the workspace fields.
		JSONObject createOrgResponse = QntrlConnector.createOrg(orgName, orgSize, industryId, contactNumber);
		LOGGER.finest("Qntrl org creation API response: " + createOrgResponse);
		// getString and getLong throw a JSONException when a key is missing, so a response without
		// org_id, zsoid or zuid stops setup before anything is cached.
		String orgId = createOrgResponse.getString("org_id");
		Long zsoid = createOrgResponse.getLong("zsoid");
		Long zuid = createOrgResponse.getLong("zuid");
		otherDetails.put("orgId", orgId);
		otherDetails.put("orgName", orgName);
		otherDetails.put("zsoid", zsoid);
		otherDetails.put("zuid", zuid);
		qntrlDataCache.updateCache(otherDetails);

		JSONObject integrationResponse = QntrlConnector.createIntegration(integrationName);
		LOGGER.finest("Qntrl integration creation API response: " + integrationResponse);
		// The workspace id and name sit under data.workspace and the service ids directly under
		// data. workspaceId is what later calls read back from the cache to address the workspace.
		String workspaceId = integrationResponse.getJSONObject("data").getJSONObject("workspace").getString("id");
		String workspaceName = integrationResponse.getJSONObject("data").getJSONObject("workspace").getString("name");
		Integer integratedServiceId = integrationResponse.getJSONObject("data").getInt("integrated_service_zid");
		Integer serviceId = integrationResponse.getJSONObject("data").getInt("id");
		otherDetails.put("workspaceId", workspaceId);
		otherDetails.put("workspaceName", workspaceName);
		otherDetails.put("integratedServiceId", integratedServiceId);
		otherDetails.put("serviceId", serviceId);
		qntrlDataCache.updateCache(otherDetails);
		// The OAuth app is marked with status true only after both remote objects are created and
		// cached; an exception in any step above skips this update.
		OAuthAppUtils.updateOAuthAppDetailsStatus(appId, true);
	}

	//Generates a random organisation name between 0 to 10000 for the new organisation creation
	private static String getNewOrgName() {
		int min = 0;
		int max = 10000;

		SecureRandom secureRandom = new SecureRandom();
		// nextInt(bound) returns 0 to bound - 1, so a bound of max - min + 1 = 10001 plus min
		// gives 0 to 10000 inclusive; for example 4213 yields pamintegration_dev_4213. The name is
		// random and is not checked for uniqueness here.
		int randomNum = secureRandom.nextInt((max - min) + 1) + min;

		String orgName = "pamintegration_dev_"+ randomNum;
		return orgName;
	}

	//Get the bridge URL of the bridge marked as primary
	public static String getPrimaryBridgeURL() throws Exception {
		// Only rows whose ISPRIMARYBRIDGE matches true are fetched, and the first of them supplies
		// the URL.
		DataObject bridgeDetailsObject = PersistenceHandler.getObjects("PAM_CircuitBridgeDetails", new Criteria(new Column("PAM_CircuitBridgeDetails", "ISPRIMARYBRIDGE"), true, 0));
		// An empty result carries no table, which is how a missing row is detected here and in the
		// other lookups of this class.
		if(bridgeDetailsObject.containsTable("PAM_CircuitBridgeDetails")) {
			Row bridgeDetailsRow = bridgeDetailsObject.getFirstRow("PAM_CircuitBridgeDetails");
			String bridgeURL = bridgeDetailsRow.getString("BRIDGEURL");
			LOGGER.log(Level.FINEST,"Primary Bridge URL is {0}",bridgeURL);
			return bridgeURL;
		}
		else {
			throw new Exception("Primary bridge is not present.");
		}
	}

	//Checks if a bridge is configued in PAM360.
	public static boolean isBridgeConfigured() {

		try {
			// Any failure, including the missing-primary exception thrown by getPrimaryBridgeURL,
			// counts as not configured, as does a null or empty stored URL.
			String bridgeURL = ZohoCircuitIntegrationUtils.getPrimaryBridgeURL();
			if(bridgeURL == null || bridgeURL.isEmpty()) {
				return false;
			}
		}
		catch(Exception exception) {
			LOGGER.log(Level.INFO,"Exception when getting bridgeURL in isBridgeConfigured: {0}",exception.getMessage());
			return false;
		}

		return true;

	}

	//Add entry for circuit share in the table "PAM_CircuitUserShare" in PAM360
	public static void circuitUserShare(long circuitId, Long userId , Long shareByUserId) throws Exception{ // NO OUTPUT

		// circuitId is a primitive long and cannot be null, so only the two Long arguments need
		// checking.
		if(userId == null)
		{
			throw new IllegalArgumentException("userId cannot be null");
		}
		if(shareByUserId == null)
		{
			throw new IllegalArgumentException("shareByUserId cannot be null");
		}
		Criteria shareCriteria = new Criteria(new Column("PAM_CircuitUserShare", "PAMCIRCUITID"), circuitId, 0);
		shareCriteria = shareCriteria.and(new Criteria(new Column("PAM_CircuitUserShare", "SHAREDTO"), userId, 0));
		// The existing share for this circuit and user is deleted before the new row is added, so
		// sharing the same circuit with the same user twice leaves one row whose SHAREDBY is the
		// latest sharer.
		PersistenceHandler.delete(shareCriteria);
		DataObject share = PersistenceHandler.getNewDO();
		Row circuitShareRow = new Row("PAM_CircuitUserShare");
		circuitShareRow.set("SHAREDBY", shareByUserId);
		circuitShareRow.set("PAMCIRCUITID", circuitId);
		circuitShareRow.set("SHAREDTO", userId);
		// ACCESSTYPE is always written as shared by this method; ownership is kept in OWNERID of
		// PAM_ZohoCircuits, which isCircuitAccessible checks alongside SHAREDTO.
		circuitShareRow.set("ACCESSTYPE", "shared");
		share.addRow(circuitShareRow);
		PersistenceHandler.update(share);

	}

	//Fetch the owner of the circuit passed as argument
	public static long getCircuitOwnerId(String circuitId) throws DataAccessException { 
		// Each matching row overwrites owner, so if several rows share a CIRCUITID the last one
		// read decides the result.
		if(circuitId == null)
		{
			throw new IllegalArgumentException("circuitId cannot be null");
		}
		Table baseTable = new Table("PAM_ZohoCircuits");
		SelectQuery query;
		query = new SelectQueryImpl(baseTable);
		Column confColumn = new Column("PAM_ZohoCircuits", "*");
		query.addSelectColumn(confColumn);
		Column col = new Column("PAM_ZohoCircuits", "CIRCUITID");
		Criteria crit = new Criteria(col, (Object)(circuitId), 0);
		query.setCriteria(crit);
		DataObject resourceDO = PersistenceHandler.persistence.get(query);
		Iterator iter = resourceDO.getRows("PAM_ZohoCircuits");
		Long owner = null;
		while (iter.hasNext() ) {
			Row row = (Row)iter.next();
			owner = (Long)row.get("OWNERID");
		}
		return owner;
	}

	//Fetch the name of the owner of the circuit passed as argument
	public static String getCircuitOwner(String circuitId) throws Exception {
		if(circuitId == null) {
			throw new IllegalArgumentException("circuitId cannot be null");
		}
		Table baseTable = new Table("PAM_ZohoCircuits");
		SelectQuery query = new SelectQueryImpl(baseTable);
		Column confColumn = new Column("PAM_ZohoCircuits", "*");
		query.addSelectColumn(confColumn);
		// The AaaLogin join on OWNERID and USER_ID supplies the owner's login NAME; when no login
		// row comes back the method throws rather than returning null.
		query.addJoin(new Join("PAM_ZohoCircuits","AaaLogin",new String[]{"OWNERID"},new String[]{"USER_ID"},2));
		query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		Column col = new Column("PAM_ZohoCircuits", "CIRCUITID");
		Criteria crit = new Criteria(col, (Object)(circuitId), 0);
		query.setCriteria(crit);
		DataObject circuitDO = PersistenceHandler.persistence.get(query);
		if(circuitDO.containsTable("AaaLogin")) {
			Row userRow = circuitDO.getFirstRow("AaaLogin");
			String owner = userRow.getString("NAME");
			return owner;
		}
		else {
			throw new Exception("No owner found for this process");
		}
	}

	//To revoke the circuitShare for particular circuitId and shared user  
	public static void circuitUserShareRevoke(Long pamCircuitId, Long userId) throws Exception{ 

		if(pamCircuitId == null)
		{
			throw new IllegalArgumentException("pamCircuitId cannot be null");
		}
		if(userId == null)
		{
			throw new IllegalArgumentException("userId cannot be null");
		}
		// Uses the same PAMCIRCUITID and SHAREDTO pair that circuitUserShare replaces, so it
		// removes the row that method writes for that circuit and user.
		Criteria shareCriteria = new Criteria(new Column("PAM_CircuitUserShare", "PAMCIRCUITID"), pamCircuitId, 0);
		shareCriteria = shareCriteria.and(new Criteria(new Column("PAM_CircuitUserShare", "SHAREDTO"), userId, 0));
		PersistenceHandler.delete(shareCriteria);

	}

	//Generates a new API key for the Qntrl integration of the given bridge
	public static String createNewQntrlIntegAPIToken(Long bridgeId) throws Exception {
		// The plain key is returned to the caller to hand to the bridge, while
		// addAPIKeyToIntegrationDetails stores the value produced by getAPIEncryptedAuthToken with
		// a salt. USERID is fixed at 1 and the app name at QNTRL.
		String authToken = PMPAPIUtil.generateAPIKey(); // NO I18N
		//Store API Key in PTA integration details
		addAPIKeyToIntegrationDetails(authToken,1L,"QNTRL",bridgeId);
		return authToken;

	}

	//Get the list of bridges in the organization and compare with the bridge URL to return the appropriate bridge details
	public static JSONObject getBridgeDataCurrentBridge(JSONObject bridgeInfo, String bridgeURL) throws Exception {
		// new URL throws MalformedURLException for an unparseable bridge URL before the list is
		// scanned.
		URL url = new URL(bridgeURL);
		JSONArray bridgeList = bridgeInfo.getJSONArray("bridge_list");
		for(int i = 0; i < bridgeList.length(); i++) {
			JSONObject bridge = bridgeList.getJSONObject(i);
			if(bridge.has("extra_data")) {
				JSONObject extraData = bridge.getJSONObject("extra_data");
				if (extraData.has("host_name")) {
					String hostName = extraData.getString("host_name");
					// getInt throws when port is absent, and url.getPort() is -1 when the URL
					// names no port, which then has to equal the reported port. Host names are
					// compared trimmed and ignoring case; for example host_name " Bridge1 " with
					// port 9443 matches a URL whose host is bridge1 and whose port is 9443.
					Integer port = extraData.getInt("port");
					String bridgeUrlHost = url.getHost();
					if(hostName.trim().equalsIgnoreCase(bridgeUrlHost.trim())&& port!=null && port.intValue() == url.getPort()) {
						return bridge; 
					}
				}
			}
		}

		// Reaching this point means no listed bridge matched both host and port.
		throw new Exception("bridge not found");		
	}

	//Create custom module and credential module
	public static void createCustomModules(String loginUser , String ipAddress , String bridgeURL) throws Exception{

		OAuthAppUtils.getAppIdFromName("ZohoCircuits").longValue();
		// API call (full API - add module (REST API/credential) of qntrl)
		JSONObject qntrlDataTemp = new JSONObject();
		QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
		// orgName and workspaceId come from the cache filled by performPostOAuthOperations, so
		// this method depends on that setup step having run.
		String workspaceId = qntrlDataCache.getString("workspaceId");
		String orgName = qntrlDataCache.getString("orgName");

		String qntrlDir = PasstrixliteUtil.getSystemProperty("server.dir") + File.separator + "qntrl";
		String credentialModuleJarFilePath = qntrlDir + File.separator + "QntrlCredential.jar"; 
		String customModuleJarFilePath = qntrlDir + File.separator + "QntrlProxy.jar";
		String customModuleFilePath = qntrlDir + File.separator + "QntrlProxy.zip";
		String appPropertiesFilePath = qntrlDir + File.separator + "application.properties";
		String credentialModuleFilePath = qntrlDir + File.separator + "QntrlCredential.zip";
		// Each build step skips its work when its output already exists: createZipWithJar keeps an
		// existing zip, createAppPropertiesFile keeps an existing properties file and addFileToJar
		// keeps a jar that already holds the entry. The credential jar gets application.properties
		// before it is zipped, so its zip carries the server URL.
		createZipWithJar(qntrlDir,customModuleFilePath,customModuleJarFilePath,"QntrlProxy.jar");
		createAppPropertiesFile(qntrlDir,appPropertiesFilePath);
		addFileToJar(qntrlDir,credentialModuleJarFilePath,appPropertiesFilePath,"application.properties");
		createZipWithJar(qntrlDir,credentialModuleFilePath,credentialModuleJarFilePath,"QntrlCredential.jar");

		//create custom module(PAMRestApi)
		if(!qntrlDataCache.has("restModuleId")) {
			JSONObject customModuleInfo = QntrlConnector.createModule(orgName, "PAMProxy", "3", "com.qntrl.bridge.module.rest.RestServiceConfiguration", "PAM REST Module", customModuleFilePath, "QntrlProxy.zip", workspaceId);
			LOGGER.finest("Custom module creation info" + customModuleInfo);
			String restModuleId = customModuleInfo.getString("moduleid");
			qntrlDataTemp.put("restModuleId", restModuleId);
			qntrlDataCache.updateCache(qntrlDataTemp);
		}

		//create credential module (PAMVault)
		if(!qntrlDataCache.has("credModuleId")) {
			JSONObject credentialModuleInfo = QntrlConnector.createModule(orgName, "PAMVault", "4", "com.qntrl.bridge.module.credential.PAMVault", "Credential Module", credentialModuleFilePath, "QntrlCredential.zip", workspaceId);
			LOGGER.finest("Creation module creation info" + credentialModuleInfo);
			String credModuleId = credentialModuleInfo.getString("moduleid");
			qntrlDataTemp.put("credModuleId", credModuleId);
			qntrlDataCache.updateCache(qntrlDataTemp);
			// Credentials are created only in the branch that creates the credential module, so a
			// rerun with credModuleId cached does not create them again.
			QntrlConnector.createAllTypeCredentials(workspaceId,credModuleId,orgName);
		}

		// The bridge registered from here is always the primary one, and orgName and workspaceId
		// are passed on for the direct remote bridge lookup.
		performPostBridgeOperations(loginUser,ipAddress,bridgeURL,orgName, workspaceId, true);


	}

	//create bridge mapping in the table "PAM_CircuitBridgeDetails"
	public static void performPostBridgeOperations(String loginUser, String ipAddress, String bridgeURL, String orgName, String workspaceId, boolean isPrimary) throws Exception {

		QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
		JSONObject bridgeInfo = null; //get bridgeInfo
		// A primary bridge is looked up directly through QntrlConnector, while a secondary one
		// goes through getBridgeInfoPostIntegration, which routes via the bridgeURL cached for the
		// primary; a secondary bridge can therefore be added only after a primary has been
		// registered.
		if(isPrimary) {
			bridgeInfo = QntrlConnector.getBridgeInfo(orgName,workspaceId);
		}
		else {
			bridgeInfo = ZohoCircuitIntegrationUtils.getBridgeInfoPostIntegration();
		}

		LOGGER.finest("bridgeInfo : ".concat(bridgeInfo.toString()));

		// Throws "bridge not found" when no listed bridge has the same host and port as bridgeURL,
		// before any key is created.
		JSONObject bridgeData = getBridgeDataCurrentBridge(bridgeInfo, bridgeURL);

		String bridgeId = bridgeData.getString("id");
		String hostOS = bridgeData.getJSONObject("extra_data").getString("host_os");
		String version = bridgeData.getString("version");
		String dnsName = bridgeData.getJSONObject("extra_data").getString("host_name");
		// Create new API token for QNTRL integration
		String authToken = createNewQntrlIntegAPIToken(Long.parseLong(bridgeId));
		//Send API Key to the Qntrl Bridge
		JSONObject credentialResponse = sendAPIKeyToBridge(authToken,bridgeURL);
		// The id the bridge returns for the stored credential is kept as CREDENTIALID, which
		// regenerateAPIKey later appends to the credential path to address the same credential.
		Long credentialId = credentialResponse.getJSONObject("data").getLong("id");

		// Only the keys of the default-modules response are used, as the set of module ids
		// attached to the bridge.
		JSONObject defaultModulesResponse = QntrlConnector.getDefaultModules(orgName,workspaceId);
		Set<String> moduleIds = defaultModulesResponse.keySet();
		QntrlConnector.addModulesToBridge(orgName, bridgeId, moduleIds);

		Long userId = PersistenceHandler.getUserId(loginUser);
		DataObject bridgeDetails = PersistenceHandler.getNewDO();
		Row bridgeDetailsRow = new Row("PAM_CircuitBridgeDetails");
		bridgeDetailsRow.set("BRIDGEID", bridgeId);
		bridgeDetailsRow.set("CREDENTIALID", credentialId);
		bridgeDetailsRow.set("ISPRIMARYBRIDGE", isPrimary);
		bridgeDetailsRow.set("BRIDGEURL", bridgeURL);
		bridgeDetailsRow.set("ADDEDBY", userId);
		bridgeDetailsRow.set("HOSTOS", hostOS);
		bridgeDetailsRow.set("VERSION", version);
		// DNSNAMES starts as the host name the bridge reported; checkHostNameForAPICallsFromQntrl
		// compares callers against it, and allowBridgeHostnames can replace or clear it later.
		bridgeDetailsRow.set("DNSNAMES", dnsName);
		bridgeDetails.addRow(bridgeDetailsRow);

		PersistenceHandler.update(bridgeDetails);
		// Only a primary bridge's URL goes into the cache, where getBridgeInfoPostIntegration
		// reads it for later remote calls.
		if(isPrimary) {
			JSONObject updateBridgeURLJSON = new JSONObject();
			updateBridgeURLJSON.put("bridgeURL", bridgeURL);
			qntrlDataCache.updateCache(updateBridgeURLJSON);
		}
		PersistenceHandler.resourceAudit(bridgeURL,null,loginUser, ipAddress, PAMAuditConstants.registeredBridge);


	}

	//To get the list of all Circuits owned by the owner for the schedule window
	public static JSONArray getAllOwnedCircuitNames(Long ownerId) throws Exception {
		// Returns an empty array, not null, when the owner has no circuits; each element carries
		// circuitName and pamCircuitId.
		DataObject dataObj = PersistenceHandler.getObjects("PAM_ZohoCircuits", new Criteria((Column.getColumn("PAM_ZohoCircuits", "OWNERID")), ownerId, 0));
		JSONArray jsonArray=new JSONArray();
		if(dataObj.containsTable("PAM_ZohoCircuits")) {
			Iterator iterator=dataObj.getRows("PAM_ZohoCircuits");
			while(iterator.hasNext())
			{
				Row row=(Row)iterator.next();
				JSONObject processObject = new JSONObject();
				processObject.put("circuitName",row.getString("CIRCUITNAME"));
				processObject.put("pamCircuitId",(Long)row.get("PAMCIRCUITID"));
				jsonArray.put(processObject);
			}
		}
		return jsonArray;
	}

	//Checks if the schedule is created for a circuit passed as argument by querying on the table "PAM_ZohoCircuitsScheduleTask" for a circuitName
	public static Long checkScheduleCreated(String circuitName) throws Exception {
		if(circuitName == null)
		{
			throw new IllegalArgumentException("circuitName cannot be null");
		}
		// SCHEDULECIRCUIT_TYPE holds the circuit name, which updateCircuitNameAndDesc rewrites on
		// rename, so a lookup by the current name finds the schedule. Only the first matching row
		// is used, and null means no schedule exists.
		Criteria criteria = new Criteria(new Column("PAM_ZohoCircuitsScheduleTask", "SCHEDULECIRCUIT_TYPE"), circuitName, 0);
		DataObject dataObj = PersistenceHandler.getObjects("PAM_ZohoCircuitsScheduleTask", criteria);
		if (dataObj.containsTable("PAM_ZohoCircuitsScheduleTask")) {
			Iterator iterator = dataObj.getRows("PAM_ZohoCircuitsScheduleTask");
			if (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				return row.getLong("PAMCIRCUITID");
			}
		}
		return null;
	}

	//To get the pamCircuitId by circuitName
	public static Long getCircuitIdBySchCircuitName(String circuitName) throws Exception {
		if(circuitName == null)
		{
			throw new IllegalArgumentException("circuitName cannot be null");
		}
		// Matches CIRCUITNAME in the circuits table itself, so it finds circuits with or without a
		// schedule; if names repeat, the first row read decides the result.
		Criteria criteria = new Criteria(new Column("PAM_ZohoCircuits", "CIRCUITNAME"), circuitName, 0);
		DataObject dataObj = PersistenceHandler.getObjects("PAM_ZohoCircuits", criteria);
		if (dataObj.containsTable("PAM_ZohoCircuits")) {
			Iterator iterator = dataObj.getRows("PAM_ZohoCircuits");
			if (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				return (Long)row.get("PAMCIRCUITID");
			}
		}
		return null;
	}

	//Returns true if no circuit is present in the table "PAM_ZohoCircuits"
	public static boolean checkZohoCircuitsList() throws Exception { 
		// A null criteria fetches the whole table; the table is absent from the result only when
		// it has no rows, which is why true here means the list is empty.
		DataObject dataObj = PersistenceHandler.getObjects("PAM_ZohoCircuits", null);	
		if (dataObj.containsTable("PAM_ZohoCircuits")) {
			return false;
		}
		return true;
	}


	//gets the dataObject of the pamCircuitId passed as argument
	private static DataObject getCircuitDataObject(Long pamCircuitId) throws Exception {

		if(pamCircuitId == null)
		{
			throw new IllegalArgumentException("pamCiruitId and circuitId cannot be null");
		}
		Criteria criteria = new Criteria(new Column("PAM_ZohoCircuits", "PAMCIRCUITID"), pamCircuitId, 0);
		DataObject circuitObject = PersistenceHandler.getObjects("PAM_ZohoCircuits", criteria);
		return circuitObject;

	}

	//gets the scheduleName of the provided pamCircuitId's circuit
	public static String getCircuitScheduleName(Long pamCircuitId) throws Exception {

		DataObject circuitObject = ZohoCircuitIntegrationUtils.getCircuitDataObject(pamCircuitId);
		// The circuit must exist. The name is built from the stored name and remote id, so name
		// Reset and id 88 give Reset#88#Privileged_Process_Schedule.
		Row circuitRow = circuitObject.getFirstRow("PAM_ZohoCircuits");
		String circuitName = circuitRow.getString("CIRCUITNAME");
		String circuitId = circuitRow.getString("CIRCUITID");
		String schName = circuitName + "#" + circuitId + "#Privileged_Process_Schedule";
		return schName;

	}

	//gets the scheduleName of the provided circuitId's circuit
	public static String getCircuitScheduleName(String circuitName, String circuitId) throws Exception {
		// Same format as the overload above but from given values, which lets
		// updateCircuitNameAndDesc build the name for a new circuit name before renaming the
		// scheduler entry.
		String schName = circuitName + "#" + circuitId + "#Privileged_Process_Schedule";
		return schName;

	}

	//delete circuit Schedule details entry in the table "PAM_CircuitExecutionInput"
	public static JSONObject deleteZohoCircuitsScheduleDetails(String ipAddress, Long pamCircuitId, Long loginUserId)throws Exception // SIDE EFFECT :I
	{
		if(pamCircuitId == null)
		{
			throw new IllegalArgumentException("pamCircuitId cannot be null");
		}
		JSONObject responseJson = new JSONObject();
		// Both names are read before the try block, so an unknown pamCircuitId throws to the
		// caller instead of producing a failure response. processName is the stored
		// SCHEDULECIRCUIT_TYPE and is null when no schedule task row exists.
		String scheduleName = getCircuitScheduleName(pamCircuitId);
		String processName = getCircuitScheduleTypeName(pamCircuitId);
		try 
		{
			// The scheduler entry is removed by its composed name first and the saved execution
			// input afterwards; a failure in any step inside the try returns IS_SUCCESS false with
			// the failure message instead of throwing.
			PasstrixAPIFactory.getSchedulerAPI().deleteScheduleBySchName(scheduleName, false, 0);
			DataObject executionInput = PersistenceHandler.getObjects("PAM_CircuitExecutionInput", "PAMCIRCUITID", pamCircuitId);
			if(executionInput.containsTable("PAM_CircuitExecutionInput")) {
				// Only the first input row for the circuit is removed.
				Row row = executionInput.getFirstRow("PAM_CircuitExecutionInput");
				executionInput.deleteRow(row);
				PersistenceHandler.update(executionInput);

			}
			responseJson.put("IS_SUCCESS", true);
			responseJson.put("MESSAGE", I18NUserUtil.getMsg("jsp.xmlhttp.AjaxResponse.Schedule_deleted_successfully", new Object[0]));
			String resAudName = processName;
			String userName=PMPUtils.getUserAuditName(loginUserId);
			// The audit resource name is the schedule type name with " (Schedule)" appended.
			resAudName = resAudName + " (Schedule)"; 
			PersistenceHandler.resourceAudit(resAudName, I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, AuditConstants.scheduleDeleted,I18NUtil.getMsg("java.pta.priv.process.column.name")+" "+AuditConstants.scheduleDeleted);
		}
		catch(Exception e)
		{
			LOGGER.log(Level.INFO, "Exception when deleteZohoCircuitsScheduleDetails");
			responseJson.put("IS_SUCCESS", false);
			responseJson.put("MESSAGE", I18NUserUtil.getMsg("java.pta.Schedule_deleted_Failed.toast.fail", new Object[0]));
		}
		return responseJson;
	}


	//Add new circuit det in the table "PAM_ZohoCircuits" in PAM360
	public static void addNewCircuit(String circuitId, String circuitName, Long ownerId, String description) throws Exception{ // SIDE EFFECT : I

		// Every field is required, including the description, so a circuit without one has to be
		// added with an empty string rather than null.
		if(circuitId == null)
		{
			throw new IllegalArgumentException("circuitId cannot be null");
		}
		if(circuitName == null)
		{
			throw new IllegalArgumentException("circuitName cannot be null");
		}
		if(ownerId == null)
		{
			throw new IllegalArgumentException("ownerId cannot be null");
		}
		if(description == null)
		{
			throw new IllegalArgumentException("description cannot be null");
		}
		DataObject circuitDO = PersistenceHandler.getNewDO();
		Row circuitRow = new Row("PAM_ZohoCircuits");
		circuitRow.set("OWNERID", ownerId);
		circuitRow.set("CIRCUITID", circuitId);
		circuitRow.set("CIRCUITNAME", circuitName);
		circuitRow.set("DESCRIPTION", description);
		// New circuits start with ISSCHEDULED false.
		circuitRow.set("ISSCHEDULED", false);
		circuitDO.addRow(circuitRow);
		PersistenceHandler.update(circuitDO);

	}
	//update circuit name and desc of existing entry in the table "PAM_ZohoCircuits" in PAM360		
	public static void updateCircuitNameAndDesc(String circuitId, String circuitName, String description) throws Exception { // SIDE EFFECT:I
		if(circuitId == null)
		{
			throw new IllegalArgumentException("circuitId cannot be null");
		}
		if(circuitName == null)
		{
			throw new IllegalArgumentException("circuitName cannot be null");
		}
		if(description == null)
		{
			throw new IllegalArgumentException("description cannot be null");
		}
		// The first matching circuit row is changed and saved before the schedule rows are looked
		// at, and ISSCHEDULED is reset to false on every rename.
		DataObject circuitDO = PersistenceHandler.getObjects("PAM_ZohoCircuits", new Criteria(new Column("PAM_ZohoCircuits", "CIRCUITID"), circuitId, 0));
		Row circuitRow = circuitDO.getFirstRow("PAM_ZohoCircuits");
		circuitRow.getLong("PAMCIRCUITID");
		circuitRow.set("CIRCUITID", circuitId);
		circuitRow.set("CIRCUITNAME", circuitName);
		circuitRow.set("DESCRIPTION", description);
		circuitRow.set("ISSCHEDULED", false);
		circuitDO.updateRow(circuitRow);
		PersistenceHandler.update(circuitDO);


		// One query gathers the circuit, its schedule task, execution input, schedule display
		// name, language mapping and schedule user mapping, linked through PAMCIRCUITID,
		// TASKINSTANCE_ID with INSTANCEID, and DISPLAYNAME with BASELANGUAGE, so every stored copy
		// of the circuit name can be rewritten together.
		Table circuitsTable = Table.getTable("PAM_ZohoCircuits");
		SelectQuery circuitScheduleQuery = new SelectQueryImpl(circuitsTable);
		circuitScheduleQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "CIRCUITID"));
		circuitScheduleQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "PAMCIRCUITID"));

		Join circuitsscheduleJoin = new Join("PAM_ZohoCircuits", "PAM_ZohoCircuitsScheduleTask",
				new String[] { "PAMCIRCUITID" }, new String[] { "PAMCIRCUITID" }, 2);
		circuitScheduleQuery.addJoin(circuitsscheduleJoin);
		circuitScheduleQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "PAMCIRCUITID"));
		circuitScheduleQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "TASKINSTANCE_ID"));

		Join scheduleExecutionInputJoin = new Join("PAM_ZohoCircuitsScheduleTask", "PAM_CircuitExecutionInput",
				new String[] { "PAMCIRCUITID" }, new String[] { "PAMCIRCUITID" }, 2);
		circuitScheduleQuery.addJoin(scheduleExecutionInputJoin);
		circuitScheduleQuery.addSelectColumn(Column.getColumn("PAM_CircuitExecutionInput", "PAMCIRCUITID"));
		circuitScheduleQuery.addSelectColumn(Column.getColumn("PAM_CircuitExecutionInput", "EXECUTIONNAME"));

		Join scheduleDisplayNameJoin = new Join("PAM_ZohoCircuitsScheduleTask", "Ptrx_ScheduleDisplayName",
				new String[] { "TASKINSTANCE_ID" }, new String[] { "INSTANCEID" }, 2);
		circuitScheduleQuery.addJoin(scheduleDisplayNameJoin);
		circuitScheduleQuery.addSelectColumn(Column.getColumn("Ptrx_ScheduleDisplayName", "INSTANCEID"));
		circuitScheduleQuery.addSelectColumn(Column.getColumn("Ptrx_ScheduleDisplayName", "DISPLAYNAME"));

		Join languageMappingJoin = new Join("Ptrx_ScheduleDisplayName", "Ptrx_LanguageMapping",
				new String[] { "DISPLAYNAME" }, new String[] { "BASELANGUAGE" }, 2);
		circuitScheduleQuery.addJoin(languageMappingJoin);
		circuitScheduleQuery.addSelectColumn(Column.getColumn("Ptrx_LanguageMapping", "LANGUAGEID"));
		circuitScheduleQuery.addSelectColumn(Column.getColumn("Ptrx_LanguageMapping", "BASELANGUAGE"));
		circuitScheduleQuery.addSelectColumn(Column.getColumn("Ptrx_LanguageMapping", "TRANSLATEDLANGUAGE"));

		Join userMappingJoin = new Join("Ptrx_ScheduleDisplayName", "Ptrx_ScheduleUserMapping",
				new String[] { "INSTANCEID" }, new String[] { "INSTANCEID" }, 2);
		circuitScheduleQuery.addJoin(userMappingJoin);
		circuitScheduleQuery.addSelectColumn(Column.getColumn("Ptrx_ScheduleUserMapping", "INSTANCEID"));
		circuitScheduleQuery.addSelectColumn(Column.getColumn("Ptrx_ScheduleUserMapping", "SCHEDULEKEY"));

		Criteria circuitIdCriteria = new Criteria(Column.getColumn("PAM_ZohoCircuits", "CIRCUITID"), circuitId, 0);
		circuitScheduleQuery.setCriteria(circuitIdCriteria);
		DataObject circuitScheduleDO = PersistenceHandler.persistence.get(circuitScheduleQuery);

		// When a schedule task row is present, a row is expected in each of the other joined
		// tables as well, since each is read with getFirstRow and changed without a further check.
		if (circuitScheduleDO.containsTable("PAM_ZohoCircuitsScheduleTask")) {

			Row circuitScheduleRow = circuitScheduleDO.getFirstRow("PAM_ZohoCircuitsScheduleTask");
			Long instanceID = circuitScheduleRow.getLong("TASKINSTANCE_ID");
			circuitScheduleRow.set("SCHEDULECIRCUIT_TYPE", circuitName);

			Row circuitInputRow = circuitScheduleDO.getFirstRow("PAM_CircuitExecutionInput");
			circuitInputRow.set("EXECUTIONNAME", circuitName);
			String scheduleName = ZohoCircuitIntegrationUtils.getCircuitScheduleName(circuitName, circuitId);
			// The old scheduler name is fetched by instance id rather than rebuilt, because the
			// circuit row already holds the new name and rebuilding would give the new name
			// instead of the one the scheduler knows. This rename takes effect at once, before the
			// row changes below are saved.
			PasstrixAPIFactory.getSchedulerAPI().updateScheduleName(
					PasstrixAPIFactory.getSchedulerAPI().getScheduleNameByInstanceId(instanceID), scheduleName);

			Row scheduleDisplayRow = circuitScheduleDO.getFirstRow("Ptrx_ScheduleDisplayName");
			scheduleDisplayRow.set("DISPLAYNAME", circuitName);

			Row languageMappingRow = circuitScheduleDO.getFirstRow("Ptrx_LanguageMapping");
			languageMappingRow.set("BASELANGUAGE", circuitName);
			languageMappingRow.set("TRANSLATEDLANGUAGE", circuitName);

			Row userMappingRow = circuitScheduleDO.getFirstRow("Ptrx_ScheduleUserMapping");
			userMappingRow.set("SCHEDULEKEY", circuitName);

			circuitScheduleDO.updateRow(circuitScheduleRow);
			circuitScheduleDO.updateRow(circuitInputRow);
			circuitScheduleDO.updateRow(scheduleDisplayRow);
			circuitScheduleDO.updateRow(languageMappingRow);
			circuitScheduleDO.updateRow(userMappingRow);
		}
		// Runs even when no schedule exists; in that case no row in the data object has been
		// changed.
		PersistenceHandler.update(circuitScheduleDO);

	}

	//Deletes the circuit entry from the table "PAM_ZohoCircuits" in PAM360 by providing the "circuitID"
	public static void deleteCircuit(String circuitId) throws Exception { // SIDE EFFECT: I
		if(circuitId == null)
		{
			throw new IllegalArgumentException("circuitId cannot be null");
		}
		Criteria circuitCriteria = new Criteria(new Column("PAM_ZohoCircuits", "CIRCUITID"), circuitId, 0);
		// Removal is by the remote CIRCUITID, so every row carrying that id is deleted.
		PersistenceHandler.delete(circuitCriteria);

	}

	//Fetch the owner of the circuit passed as argument
	public static Long getCircuitOwnerId(Long pamCircuitId) throws DataAccessException { 
		// Returns null when no circuit has this PAMCIRCUITID; with several rows the last one read
		// wins.
		if(pamCircuitId == null)
		{
			throw new IllegalArgumentException("pamCircuitId cannot be null");
		}
		Table baseTable = new Table("PAM_ZohoCircuits");
		SelectQuery query;
		query = new SelectQueryImpl(baseTable);
		Column confColumn = new Column("PAM_ZohoCircuits", "*");
		query.addSelectColumn(confColumn);
		Column col = new Column("PAM_ZohoCircuits", "PAMCIRCUITID");
		Criteria crit = new Criteria(col, (Object)(pamCircuitId), 0);
		query.setCriteria(crit);
		DataObject resourceDO = PersistenceHandler.persistence.get(query);
		Iterator iter = resourceDO.getRows("PAM_ZohoCircuits");
		Long owner = null;
		while (iter.hasNext() ) {
			Row row = (Row)iter.next();
			owner = (Long)row.get("OWNERID");
		}
		return owner;
	}

	/**
	 * Returns null rather than throwing when the id is unknown.
	 */
	public static String getCircuitName(Long pamCircuitId) throws Exception {

		if (pamCircuitId == null)
		{
			throw new IllegalArgumentException("pamCircuitId cannot be null");
		}
		Criteria criteria = new Criteria(new Column("PAM_ZohoCircuits", "PAMCIRCUITID"), pamCircuitId, 0);
		DataObject dataObj = PersistenceHandler.getObjects("PAM_ZohoCircuits", criteria);
		if (dataObj.containsTable("PAM_ZohoCircuits")) {
			Iterator iterator = dataObj.getRows("PAM_ZohoCircuits");
			if (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				return row.getString("CIRCUITNAME");
			}
		}
		return null;
	}

	//If app.properties is not a created create it and add the "PAM Server URL"
	public static void createAppPropertiesFile( String qntrlDir ,String appPropertiesFilePath) throws Exception {
		if(appPropertiesFilePath == null)
		{
			throw new IllegalArgumentException("appPropertiesFilePath cannot be null");
		}
		Properties prop = new Properties();
		// An existing file is left as it is, so a changed server URL is not picked up here;
		// updateAppProperties is what rewrites the value.
		if(doesFileExist(appPropertiesFilePath)) {
			LOGGER.finest("application.properties is already present");
			return;
		}
		// pam360.server.url is the only key written, and Properties.store adds the given text as a
		// comment line at the top of the file.
		try (FileOutputStream output = new FileOutputStream(appPropertiesFilePath)) {
			String pam360Url = getPAM360URL();
			prop.setProperty("pam360.server.url",pam360Url);
			prop.store(output, "PAM360 Server URL");
		}
	}

	//Fetch the PAM360 URL from DB
	public static String getPAM360URL() {
		String pam360Url = PersistenceHandler.getAccessURL();
		if(MSPUtil.isMSPEnabled && pam360Url != null)
		{
			pam360Url = pam360Url.substring(0, pam360Url.lastIndexOf('/'));
		}
		if(pam360Url == null ) {
			// With nothing stored, the URL is built from https, the server name and the client
			// port.
			pam360Url = "https://" + PasstrixliteUtil.getServerName() + ":" + ClientUtil.getServerPort();
		}
		return pam360Url;
	}

	public static String createZipWithJar(String parentDirectory, String zipFilePath, String jarFilePath , String filePathInZip) throws Exception
	{

		// An existing zip is returned unchanged without checking its content, which is why
		// updateAppPropertiesInJar deletes the zip before calling this method.
		if( doesFileExist(zipFilePath) ){
			LOGGER.finest(zipFilePath+" file is already present");
			return zipFilePath;
		}

		// A missing jar is reported as FileNotFoundException before any zip is opened, so no empty
		// zip is left behind.
		if (!doesFileExist(jarFilePath)) {
			throw new FileNotFoundException(jarFilePath+ " file not found");	
		}

		// The zip gets a single entry named filePathInZip holding the jar bytes;
		// try-with-resources finishes and closes the zip even if the copy throws.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFilePath));) {
			addFileToZip(out, jarFilePath ,filePathInZip);
		}

		return zipFilePath;
	}


	public static void addFileToZip(ZipOutputStream out, String sourcePath, String destinationPath) throws IOException {
		if (out == null) {
			throw new IllegalArgumentException("ZipOutputStream must not be null");
		}
		if (sourcePath == null || sourcePath.isEmpty()) {
			throw new IllegalArgumentException("Source path must not be null or empty");
		}
		if (destinationPath == null || destinationPath.isEmpty()) {
			throw new IllegalArgumentException("Destination path must not be null or empty");
		}

		// The caller owns out and closes it; this method only opens, writes and closes one entry,
		// so several files can go into one stream through repeated calls.
		FileInputStream fileInputStream = null;
		try {
			// Create an input stream for the source file
			fileInputStream = new FileInputStream(sourcePath);	

			// Create a new zip entry
			out.putNextEntry(new ZipEntry(destinationPath));
			// Transfer bytes from the source file to the zip file
			byte[] buf = new byte[1024];
			int len;
			// Copies the source in 1024-byte chunks until the end of the file.
			while ((len = fileInputStream.read(buf)) > 0) {
				out.write(buf, 0, len);
			}

			// Close the zip entry
			out.closeEntry();
			// Close the input stream (zip output stream will be closed by the caller)
			fileInputStream.close();
		} catch (IOException e) {
			throw e;
		} finally {
			// Ensure that the input stream is closed in case of an exception
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}
	}

	public static void addAPIKeyToIntegrationDetails(String authToken, Long userId, String appName, Long bridgeId) throws Exception {

		String reason = null;
		Row ptaIntegRow = null;

		// Rows are searched under the app name QNTRL, and each row's OTHER_APP_DETAILS JSON names
		// the bridge it belongs to, so each bridge keeps its own token row.
		Criteria crit = new Criteria(new Column("Ptrx_IntegrationAppDetails", "APPNAME"), "QNTRL", 0);
		DataObject bridgeDO = PersistenceHandler.getObjects("Ptrx_IntegrationAppDetails", crit);

		if (bridgeDO.containsTable("Ptrx_IntegrationAppDetails")) { 
			Iterator bridgeIterator = bridgeDO.getRows("Ptrx_IntegrationAppDetails"); 
			while (bridgeIterator.hasNext()) 
			{ 

				Row bridgeRow = (Row) bridgeIterator.next(); 
				InputStream jsonInputStream = (InputStream) bridgeRow.get("OTHER_APP_DETAILS");

				// The blob is read through safeToByteArray with a size limit before being parsed
				// as JSON.
				String bridgeJSONString = IOUtils.toString(PasstrixCryptoUtil.safeToByteArray((InputStream)jsonInputStream, 4111111L));
				JSONObject extraParam = new JSONObject(bridgeJSONString); 
				// A row whose JSON is empty is skipped; getLong throws if a non-empty JSON lacks
				// BRIDGEID.
				if (extraParam != null && !extraParam.isEmpty()) { Long savedBridgeId = extraParam.getLong("BRIDGEID");
				// Long.equals is used, so a null bridgeId never matches an existing row and always
				// leads to a new one.
				if (savedBridgeId.equals(bridgeId)) { 
					// The token, salt, app name and user are overwritten in place, so regenerating
					// a key for a bridge replaces its old value instead of adding a second row.
					bridgeRow.set("APPTOKEN", PMPAPIUtil.getAPIEncryptedAuthToken(authToken, "SHA-512")); 
					bridgeRow.set("SALT", PMPAPIUtil.getDBSaltValue()); 
					bridgeRow.set("APPNAME", appName); 
					bridgeRow.set("USERID", userId); 
					bridgeDO.updateRow(bridgeRow); 
					reason = I18NUserUtil.getMsg("java.AuditConstants.Reason_External_Integration_Enabled", new String[] {appName}); 
					break; 
				}
				}

			} 
		} 
		// reason also serves as a found flag: it stays null only when no row for this bridge was
		// updated, and then a new row is built with OTHER_APP_DETAILS set to the bytes of the JSON
		// {"BRIDGEID": bridgeId}.
		if (reason == null) 
		{ 
			bridgeDO = PersistenceHandler.getNewDO(); 
			ptaIntegRow = new Row("Ptrx_IntegrationAppDetails"); // NO I18N
			ptaIntegRow.set("APPTOKEN", PMPAPIUtil.getAPIEncryptedAuthToken(authToken, "SHA-512")); // NO I18N
			ptaIntegRow.set("SALT", PMPAPIUtil.getDBSaltValue()); // NO I18N 
			ptaIntegRow.set("APPNAME", appName); // NO I18N 
			ptaIntegRow.set("USERID", userId); // NO I18N
			JSONObject bridgeDetails = new JSONObject();
			bridgeDetails.put("BRIDGEID", bridgeId);
			ptaIntegRow.set("OTHER_APP_DETAILS", bridgeDetails.toString().getBytes());
			bridgeDO.addRow(ptaIntegRow); 
			UniqueValueHolder authTokenAppId = (UniqueValueHolder) ptaIntegRow.get("APPID"); 
			Long value = (Long) authTokenAppId.getValue(); reason = I18NUserUtil.getMsg("java.AuditConstants.Reason_External_Integration_Enabled",
					new String[] { appName }); 
		} 
		// Both branches above set reason, so the data object is written in either case.
		if (reason != null) 
			PersistenceHandler.update(bridgeDO);


	}

	//returns the password of the account mapped to the given process, resource and account name
	public static String checkAndGetProcessMappedPassword(String resourceName, String accountName, String circuitId) throws Exception{ // NO I18N

		String password=null;
		// The mapping table is joined to circuits, resources and accounts so a single query can
		// match the remote circuit id, the resource name and the account login name together.
		SelectQuery circuitMappingQuery = new SelectQueryImpl(Table.getTable("PAM_ResourceCircuitMapping")); // NO I18N
		circuitMappingQuery.addSelectColumn(Column.getColumn("PAM_ResourceCircuitMapping", "CIRCUITMAPPINGID")); // NO I18N
		circuitMappingQuery.addSelectColumn(Column.getColumn("PAM_ResourceCircuitMapping", "PAMCIRCUITID")); // NO I18N
		circuitMappingQuery.addSelectColumn(Column.getColumn("PAM_ResourceCircuitMapping", "ACCOUNTID")); // NO I18N
		circuitMappingQuery.addSelectColumn(Column.getColumn("PAM_ResourceCircuitMapping", "RESOURCEID")); // NO I18N

		circuitMappingQuery.addJoin(new Join("PAM_ResourceCircuitMapping", "PAM_ZohoCircuits", new String[] { "PAMCIRCUITID" }, // NO I18N
				new String[] { "PAMCIRCUITID" }, 2)); // NO I18N
		circuitMappingQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "PAMCIRCUITID")); // NO I18N
		circuitMappingQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "CIRCUITID")); // NO I18N

		circuitMappingQuery.addJoin(new Join("PAM_ResourceCircuitMapping", "Ptrx_Resource", new String[] { "RESOURCEID" }, // NO I18N
				new String[] { "RESOURCEID" }, 2)); // NO I18N
		circuitMappingQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCEID")); // NO I18N
		circuitMappingQuery.addSelectColumn(Column.getColumn("Ptrx_Resource", "RESOURCENAME")); // NO I18N

		circuitMappingQuery.addJoin(new Join("PAM_ResourceCircuitMapping", "Ptrx_Account", new String[] { "ACCOUNTID" }, // NO I18N
				new String[] { "ACCOUNTID" }, 2)); // NO I18N
		circuitMappingQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "ACCOUNTID")); // NO I18N
		circuitMappingQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "LOGINNAME")); // NO I18N
		circuitMappingQuery.addSelectColumn(Column.getColumn("Ptrx_Account", "PASSWDID")); // NO I18N

		Criteria circuitPasswordCriteria=new Criteria(Column.getColumn("PAM_ZohoCircuits", "CIRCUITID"), circuitId,0); // NO I18N
		circuitPasswordCriteria=circuitPasswordCriteria.and(new Criteria(Column.getColumn("Ptrx_Resource", "RESOURCENAME"), resourceName,0)); // NO I18N
		circuitPasswordCriteria=circuitPasswordCriteria.and(new Criteria(Column.getColumn("Ptrx_Account", "LOGINNAME"), accountName,0)); // NO I18N  
		circuitMappingQuery.setCriteria(circuitPasswordCriteria);
		DataObject resProcessMapDO = PersistenceHandler.persistence.get(circuitMappingQuery);
		// Only the first matching account is used, and its PASSWDID is resolved through
		// PersistenceHandler.getPassword.
		if(resProcessMapDO.containsTable("Ptrx_Account")) { // NO I18N
			Row resProcessMapRow = resProcessMapDO.getFirstRow("Ptrx_Account"); // NO I18N
			Long passwdId = resProcessMapRow.getLong("PASSWDID"); // NO I18N
			password= PersistenceHandler.getPassword(passwdId);
		}	
		// A missing mapping and an empty stored password both end in the same exception.
		if(password==null || password.isEmpty()) {
			throw new Exception("The given account and resource are not associated with the process or they do not exit");
		}
		else 
		{
			return password;
		}

	}

	/**
	 * Same lookup as the PAMCIRCUITID overload below, keyed by the remote CIRCUITID instead.
	 */
	public static Row getCircuitDetails(String circuitId) throws DataAccessException { 
		if(circuitId == null)
		{
			throw new IllegalArgumentException("circuitId cannot be null");
		}
		Table baseTable = new Table("PAM_ZohoCircuits");
		SelectQuery query;
		query = new SelectQueryImpl(baseTable);
		Column confColumn = new Column("PAM_ZohoCircuits", "*");
		query.addSelectColumn(confColumn);
		Column col = new Column("PAM_ZohoCircuits", "CIRCUITID");
		Criteria crit = new Criteria(col, (Object)(circuitId), 0);
		query.setCriteria(crit);
		DataObject circuitDO = PersistenceHandler.persistence.get(query);
		Row circuitRow = circuitDO.getFirstRow("PAM_ZohoCircuits");
		return circuitRow;
	}

	/**
	 * executeCircuitForSchedule and addPrivilegeByCircuit use this overload and read CIRCUITID,
	 * CIRCUITNAME and OWNERID from the returned row.
	 */
	public static Row getCircuitDetails(Long pamCircuitId) throws DataAccessException { 
		if(pamCircuitId == null)
		{
			throw new IllegalArgumentException("pamCircuitId cannot be null");
		}
		Table baseTable = new Table("PAM_ZohoCircuits");
		SelectQuery query;
		query = new SelectQueryImpl(baseTable);
		Column confColumn = new Column("PAM_ZohoCircuits", "*");
		query.addSelectColumn(confColumn);
		Column col = new Column("PAM_ZohoCircuits", "PAMCIRCUITID");
		Criteria crit = new Criteria(col, (Object)(pamCircuitId), 0);
		query.setCriteria(crit);
		DataObject circuitDO = PersistenceHandler.persistence.get(query);
		Row circuitRow = circuitDO.getFirstRow("PAM_ZohoCircuits");
		return circuitRow;
	}

	/**
	 * Adds one mapping row without looking for an existing one; isAccountUsedForPTA,
	 * isResourceUsedForPTA, filterPTAResourceIds and checkAndGetProcessMappedPassword read these
	 * rows.
	 */
	public static void storeCircuitResourceMapping(Long resourceId, Long accountId, Long pamCircuitId) throws Exception { // Function for storing resourceMapping in PTA
		String reason = null;
		Row ptaIntegRow = null;
		DataObject dataObj = PersistenceHandler.getNewDO(); 
		ptaIntegRow = new Row("PAM_ResourceCircuitMapping");
		ptaIntegRow.set("PAMCIRCUITID", pamCircuitId);
		ptaIntegRow.set("RESOURCEID", resourceId);
		ptaIntegRow.set("ACCOUNTID", accountId);
		dataObj.addRow(ptaIntegRow);
		PersistenceHandler.update(dataObj);


	}

	/**
	 * Throws rather than returning null when the remote id is unknown, so
	 * getCircuitScheduleTypeName(String) fails the same way.
	 */
	public static Long getPAMCircuitId(String circuitId) throws Exception { // To get pamCircuitId for a given circuitId

		if(circuitId == null)
		{
			throw new IllegalArgumentException("pamCircuitId cannot be null");
		}

		Criteria criteria = new Criteria(new Column("PAM_ZohoCircuits", "CIRCUITID"), circuitId, 0);
		DataObject dataObj = PersistenceHandler.getObjects("PAM_ZohoCircuits", criteria);
		if(dataObj.containsTable("PAM_ZohoCircuits"))
		{
			Row circuitRow = dataObj.getFirstRow("PAM_ZohoCircuits");
			return circuitRow.getLong("PAMCIRCUITID");
		}
		throw new Exception("Exception in getPAMCircuitId, No pamCircuitId found for given circuitId");
	}

	/**
	 * Circuit names are matched as given; if several circuits share a name, the first row supplies
	 * the id.
	 */
	public static Long getPAMCircuitIdFromName(String circuitName) throws Exception { // To get pamCircuitId for a given circuitName

		if(circuitName == null)
		{
			throw new IllegalArgumentException("pamCircuitName cannot be null");
		}

		Criteria criteria = new Criteria(new Column("PAM_ZohoCircuits", "CIRCUITNAME"), circuitName, 0);
		DataObject dataObj = PersistenceHandler.getObjects("PAM_ZohoCircuits", criteria);
		if(dataObj.containsTable("PAM_ZohoCircuits"))
		{
			Row circuitRow = dataObj.getFirstRow("PAM_ZohoCircuits");
			return circuitRow.getLong("PAMCIRCUITID");
		}
		throw new Exception("Exception in getPAMCircuitId, No pamCircuitId found for given circuitId");
	}	

	/**
	 * Delegates with isScheduled false, so the row is stored with EXECUTIONTYPE 1.
	 */
	public static void auditPTAActions(Long pamCircuitId, String executionId, String circuitName, Long userId, Long ownerId, String userName) { // storing Audit Data in DB
		auditPTAActions(pamCircuitId,executionId,circuitName,userId,ownerId,userName,false);
	}

	//stores an audit entry for an execution of a privileged process
	public static void auditPTAActions(Long pamCircuitId, String executionId, String circuitName, Long userId, Long ownerId, String userName, boolean isScheduled) {
		try {
			Row ptaAuditRow = null;
			DataObject dataObj = PersistenceHandler.getNewDO(); 
			ptaAuditRow = new Row("PAM_CircuitAudit"); // NO I18N
			ptaAuditRow.set("PAMCIRCUITID", pamCircuitId); // NO I18N
			ptaAuditRow.set("EXECUTIONID", executionId); // NO I18N
			ptaAuditRow.set("CIRCUITNAME", circuitName); // NO I18N
			ptaAuditRow.set("USERID", userId); // NO I18N
			ptaAuditRow.set("OWNERID", ownerId); // NO I18N
			ptaAuditRow.set("USERNAME", userName); // NO I18N    
			// Scheduled runs are recorded with EXECUTIONTYPE 2 and all others with 1. TIMESTAMP is
			// the current time, which getLastExecutionId orders by.
			if(isScheduled) {
				ptaAuditRow.set("EXECUTIONTYPE", 2); // NO I18N    
			}else {
				ptaAuditRow.set("EXECUTIONTYPE", 1); // NO I18N    
			}
			Long currentTime = System.currentTimeMillis();
			ptaAuditRow.set("TIMESTAMP", new Timestamp(currentTime)); // NO I18N 
			dataObj.addRow(ptaAuditRow);
			PersistenceHandler.update(dataObj);
		}catch (Exception e) {
		}

	}

	public static JSONObject sendAPIKeyToBridge(String pamAPIKey, String bridgeURL) throws Exception {

		OkHttpClient client = new OkHttpClient().newBuilder()
				.readTimeout(120, TimeUnit.SECONDS)
				.build();
		// The form asks the bridge to store the key as a credential named pam_api_key, sent in a
		// header parameter called token; the type value is passed through as given.
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("name", "pam_api_key")
				.addFormDataPart("type", "1")
				.addFormDataPart("api_key", pamAPIKey)
				.addFormDataPart("append_type", "header")
				.addFormDataPart("param_name", "token")
				.build();
		Request request = new Request.Builder()
				.url(bridgeURL+"/account/api/credential")
				.addHeader("X-SERVICE-NAME", "PAM360")
				.method("POST", body)
				.build();

		// The body is read once and reused for both the error text and the JSON. A non-success
		// status throws IOException carrying code, message and body, and an empty body makes new
		// JSONObject throw.
		try(Response response = client.newCall(request).execute()) {
			ResponseBody responseBody = response.body();
			String responseString = (responseBody != null) ? responseBody.string() : "";
			if(!response.isSuccessful())
			{
				IOException exception = new IOException("Unexpected HTTP response: " + response.code() + " " + response.message()+ " " + responseString); // NO I18N
				LOGGER.log(Level.SEVERE, "Exception occured in sendAPIKeyToBridge");
				throw exception;
			}
			return new JSONObject(responseString);
		}

	}

	//To get the pamCircuitId from TaskInstance ID 
	public static Long getPAMCircuitIdFromInstanceId(Long instanceId) throws Exception {
		// Maps a scheduler task instance back to its circuit, and throws when the instance has no
		// row in PAM_ZohoCircuitsScheduleTask.
		Criteria criteria = new Criteria(new Column("PAM_ZohoCircuitsScheduleTask", "TASKINSTANCE_ID"), instanceId, 0);
		DataObject dataObj = PersistenceHandler.getObjects("PAM_ZohoCircuitsScheduleTask", criteria);
		if (dataObj.containsTable("PAM_ZohoCircuitsScheduleTask")) 
		{
			Row circuitScheduleRow = dataObj.getFirstRow("PAM_ZohoCircuitsScheduleTask");
			Long pamCircuitId = circuitScheduleRow.getLong("PAMCIRCUITID");
			return pamCircuitId;
		}
		throw new Exception("No pamCircuitId for instanceId: "+instanceId); 
	}

	// Get ExecutionInputJSONString from the pamCircuitId in Table "PAM_CircuitExecutionInput"  from PAM360 
	public static String getExecutionInputJSONString(Long pamCircuitId) throws Exception { 
		DataObject executionInputDO = PersistenceHandler.getObjects("PAM_CircuitExecutionInput", new Criteria((Column.getColumn("PAM_CircuitExecutionInput", "PAMCIRCUITID")), pamCircuitId, 0));
		if(executionInputDO.containsTable("PAM_CircuitExecutionInput")) 
		{
			Row executionInputRow = executionInputDO.getFirstRow("PAM_CircuitExecutionInput");
			InputStream jsonInputStream = (InputStream) executionInputRow.get("JSON_COLUMN");
			// The JSON_COLUMN blob is read with a size limit. Parsing throws for text that is not
			// a JSON object, and the original string, not a re-serialised one, is returned.
			String inputJSONString = IOUtils.toString(PasstrixCryptoUtil.safeToByteArray((InputStream)jsonInputStream, 4111111L));
			// Validates that the stored input is a JSON object
			new JSONObject(inputJSONString);
			return inputJSONString;
		}
		throw new Exception("no inputJSON for pamCircuitId: "+pamCircuitId); 
	}

	//adding file in Jar
	public static void addFileToJar(String dirPath, String jarPath, String filePath,String entryName) throws Exception {

		File tempJarFile = null;
		try {
			// isFileInJar opens the jar, so a missing jar throws here. An entry already present
			// makes the call a no-op, which keeps reruns from adding a second entry of the same
			// name that JarOutputStream would refuse.
			if(isFileInJar(jarPath, entryName))
			{
				LOGGER.finest(entryName+ " is already present inside "+jarPath);
				return;
			}
			// The temporary jar is created inside dirPath so the later rename stays within the
			// same directory, and PMPCodeViolationCheck must accept the path or a
			// SecurityException stops the rebuild.
			tempJarFile = File.createTempFile("tempJar", ".jar",new File(dirPath));
			if (!PMPCodeViolationCheck.isFileAccessAllowed(dirPath, tempJarFile.getAbsolutePath(), false)) {
				throw new SecurityException("Untrusted temp file location.");
			}
			try (JarFile jarFile = new JarFile(jarPath);
					FileOutputStream fos = new FileOutputStream(tempJarFile);
					JarOutputStream jos = new JarOutputStream(fos)) 
			{
				byte[] buffer = new byte[1024];

				// Copy all entries from the original JAR file.
				Enumeration<JarEntry> enums = jarFile.entries();
				while (enums.hasMoreElements()) {
					JarEntry jarEntry = enums.nextElement();
					InputStream inputStream = jarFile.getInputStream(jarEntry);
					// A new entry is built from the name alone, so size and compression fields of
					// the source entry are not carried into the new stream.
					JarEntry newEntry = new JarEntry(jarEntry.getName());
					jos.putNextEntry(newEntry);
					int bytesRead;
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						jos.write(buffer, 0, bytesRead);
					}
					inputStream.close();
					jos.closeEntry();
				}

				// Add the file to the new JAR file.
				try (FileInputStream fis = new FileInputStream(filePath)) {
					jos.putNextEntry(new JarEntry(entryName));
					int bytesRead;
					while ((bytesRead = fis.read(buffer)) != -1) {
						jos.write(buffer, 0, bytesRead);
					}
					jos.closeEntry();
				}
			} 
			// Delete the original JAR file and rename the temporary JAR file to the original JAR file.
			Files.deleteIfExists(new File(jarPath).toPath());
			if (!tempJarFile.renameTo(new File(jarPath))) {
				LOGGER.log(Level.INFO, "Could not replace the original JAR file");
			}
		} finally {
			if (tempJarFile != null) {
				// deleteOnExit also covers the case where an exception leaves the temporary file
				// behind.
				tempJarFile.deleteOnExit();
			}
		}
	}

	/**
	 * Returns an empty list, not null, when the owner has no circuits.
	 */
	public static ArrayList<Long> getAllOwnedCircuitIds(Long ownerId) throws Exception {
		DataObject dataObj = PersistenceHandler.getObjects("PAM_ZohoCircuits", new Criteria((Column.getColumn("PAM_ZohoCircuits", "OWNERID")), ownerId, 0));
		ArrayList<Long> ownedCircuitIds = new ArrayList<>();
		if(dataObj.containsTable("PAM_ZohoCircuits"))
		{	Iterator iterator=dataObj.getRows("PAM_ZohoCircuits");
		while(iterator.hasNext())
		{
			Row row = (Row)iterator.next();
			ownedCircuitIds.add((Long)row.getLong("PAMCIRCUITID"));
		}
		}
		return ownedCircuitIds;
	}

	//Check if any account is mapped in the DB table "PAM_ResourceCircuitMapping" by the provide accountId
	public static boolean isAccountUsedForPTA(Long accountId) throws Exception {
		// True as soon as one mapping row uses the account, whichever circuit it belongs to.
		Criteria accountCriteria = new Criteria(Column.getColumn("PAM_ResourceCircuitMapping", "ACCOUNTID"), accountId, 0);
		DataObject accountProcessMapObject = PersistenceHandler.getObjects("PAM_ResourceCircuitMapping", accountCriteria);
		if (accountProcessMapObject.containsTable("PAM_ResourceCircuitMapping")) {
			Iterator iterator = accountProcessMapObject.getRows("PAM_ResourceCircuitMapping");
			if (iterator.hasNext()) {
				return true;
			}
		}
		return false;
	}

	//Check if any resource is mapped in the DB table "PAM_ResourceCircuitMapping" by the provide resourceId
	public static boolean isResourceUsedForPTA(Long resourceId) throws Exception {
		Criteria accountCriteria = new Criteria(Column.getColumn("PAM_ResourceCircuitMapping", "RESOURCEID"), resourceId, 0);
		DataObject accountProcessMapObject = PersistenceHandler.getObjects("PAM_ResourceCircuitMapping", accountCriteria);
		if (accountProcessMapObject.containsTable("PAM_ResourceCircuitMapping")) {
			Iterator iterator = accountProcessMapObject.getRows("PAM_ResourceCircuitMapping");
			if (iterator.hasNext()) {
				return true;
			}
		}
		return false;
	}

	//Returning the provided resource Ids that are mapped in the DB table "PAM_ResourceCircuitMapping"
	public static Long[] filterPTAResourceIds(Long[] resourceId) throws Exception{
		Long[] ptaResourceIds=new Long[0];
		// The criteria takes the whole id array as its value. The set drops repeats, so an id
		// mapped to several circuits appears once, and the output order follows the HashSet rather
		// than the input; no match gives an empty array.
		DataObject resourceProcessMapObject = PersistenceHandler.getObjects("PAM_ResourceCircuitMapping", new Criteria((Column.getColumn("PAM_ResourceCircuitMapping", "RESOURCEID")), resourceId, 8));
		int size = resourceProcessMapObject.size("PAM_ResourceCircuitMapping");
		if (size > 0) {
			Set<Long> uniqueResourceIds = new HashSet<>();
			Iterator<Row> itr= resourceProcessMapObject.getRows("PAM_ResourceCircuitMapping");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				uniqueResourceIds.add((Long) row.get("RESOURCEID"));
			}
			ptaResourceIds = uniqueResourceIds.toArray(new Long[0]);
		}
		return ptaResourceIds;
	}

	//returns last execution id for the pamCircuitId provided by fetching the timestamp from DB table "PAM_CircuitAudit" and executionId corresponding to highest timestamp
	public static String getLastExecutionId(Long pamCircuitid) {
		try {
			SelectQuery processSnapshotQuery = new SelectQueryImpl(new Table("PAM_CircuitAudit")); 
			processSnapshotQuery.addSelectColumn(new Column("PAM_CircuitAudit","CIRCUITAUDITID"));
			processSnapshotQuery.addSelectColumn(new Column("PAM_CircuitAudit","PAMCIRCUITID"));
			processSnapshotQuery.addSelectColumn(new Column("PAM_CircuitAudit","CIRCUITNAME"));
			processSnapshotQuery.addSelectColumn(new Column("PAM_CircuitAudit","TIMESTAMP"));
			processSnapshotQuery.addSelectColumn(new Column("PAM_CircuitAudit","EXECUTIONID"));
			// Rows are ordered by TIMESTAMP and the first row's EXECUTIONID is returned; the SQL
			// string is built only for the log line.
			SortColumn timestampColumn = new SortColumn(new Column("PAM_CircuitAudit", "TIMESTAMP"), false);
			processSnapshotQuery.addSortColumn(timestampColumn);

			Criteria pamCircuitidCriteria =  new Criteria(Column.getColumn("PAM_CircuitAudit","PAMCIRCUITID"), pamCircuitid, 0);
			processSnapshotQuery.setCriteria(pamCircuitidCriteria);
			String sqlString = RelationalAPI.getInstance().getSelectSQL(processSnapshotQuery);
			LOGGER.finest("getLastExecutionQuery: " + sqlString);
			DataObject descOrderedProcessExecObject = PersistenceHandler.persistence.get(processSnapshotQuery);
			if (descOrderedProcessExecObject.containsTable("PAM_CircuitAudit")) {
				Row lastExecutionRow = descOrderedProcessExecObject.getFirstRow("PAM_CircuitAudit");
				String executionId = lastExecutionRow.getString("EXECUTIONID");
				return executionId;
			}
		}catch(Exception exception) {
			// Any failure is logged and turned into null, the same result as a circuit with no
			// audited runs.
			LOGGER.info(exception.getMessage());
		}
		return null;
	}

	//Returns CircuitId for the given pamCircuitId
	public static String getCircuitIdFromPamCircuitId(Long pamCircuitId) throws Exception {

		if (pamCircuitId == null)
		{
			throw new IllegalArgumentException("pamCircuitId cannot be null");
		}
		Criteria criteria = new Criteria(new Column("PAM_ZohoCircuits", "PAMCIRCUITID"), pamCircuitId, 0);
		DataObject dataObj = PersistenceHandler.getObjects("PAM_ZohoCircuits", criteria);
		if (dataObj.containsTable("PAM_ZohoCircuits")) {
			Row circuitRow = dataObj.getFirstRow("PAM_ZohoCircuits");
			return circuitRow.getString("CIRCUITID");
		}throw new Exception("Exception in getCircuitIdFromPamCircuitId, No circuitId found for given pamCircuitId");
	}

	//checks whether file is present in jar or not
	public static boolean isFileInJar(String jarFilePath, String filePathInJar) throws Exception {
		// Opens the jar only to look up the entry and closes it again; a missing or unreadable jar
		// throws instead of returning false.
		try (JarFile jarFile = new JarFile(new File(jarFilePath))) {
			JarEntry entry = jarFile.getJarEntry(filePathInJar);
			return entry != null;
		}
	}

	//checks whether the provided path is an existing regular file
	public static boolean doesFileExist(String filePath) {
		Path path = Paths.get(filePath);
		// A directory at the path counts as missing, since only regular files return true.
		if ( Files.exists(path) && Files.isRegularFile(path) ) {
			return true;
		}
		return false;
	}

	//Checks whether the user owns any circuit in the table "PAM_ZohoCircuits"
	public static boolean isPTAOwner(Long userId) {
		// A null user throws, while query failures are logged and reported as false.
		if(userId == null)
		{
			throw new IllegalArgumentException("userId cannot be null");
		}
		Table baseTable = new Table("PAM_ZohoCircuits");
		SelectQuery query;
		query = new SelectQueryImpl(baseTable);
		Column confColumn = new Column("PAM_ZohoCircuits", "*");
		query.addSelectColumn(confColumn);
		Column col = new Column("PAM_ZohoCircuits", "OWNERID");
		Criteria crit = new Criteria(col, (Object)(userId), 0);
		query.setCriteria(crit);
		DataObject circuitDO;
		try {
			circuitDO = PersistenceHandler.persistence.get(query);
			if(!circuitDO.containsTable("PAM_ZohoCircuits")) {
				return false;
			}
		} 
		catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage(), exception);
			return false;
		}
		return true;
	}

	//Checks whether the bridge provided is primary or not by providing the bridgeId
	public static boolean isPrimaryBridge(String bridgeId) {
		// Unknown ids and any query failure both give false.
		try {
			DataObject bridgeDO = PersistenceHandler.getObjects("PAM_CircuitBridgeDetails", new Criteria((Column.getColumn("PAM_CircuitBridgeDetails", "BRIDGEID")), bridgeId, 0));
			if (bridgeDO.containsTable("PAM_CircuitBridgeDetails")) 
			{
				Row bridgeRow = bridgeDO.getFirstRow("PAM_CircuitBridgeDetails");
				boolean isPrimary = bridgeRow.getBoolean("ISPRIMARYBRIDGE");
				return isPrimary;
			}
			else
			{
				LOGGER.log(Level.INFO, "No bridge found for the given Id");
				return false;
			}
		}
		catch (Exception exception)
		{
			LOGGER.log(Level.INFO, exception.getMessage(), exception);
			return false;
		}
	}

	//regenerate the API Key 
	public static void regenerateAPIKey(String orgName, String workspaceId, String accessToken, Long bridgeId, String bridgeURL , Long credentialId) throws Exception { 

		if(orgName == null)
		{
			throw new IllegalArgumentException("orgName cannot be null");
		}
		if(workspaceId == null)
		{
			throw new IllegalArgumentException("orgSize cannot be null");
		}
		if(accessToken == null)
		{
			throw new IllegalArgumentException("accessToken cannot be null");
		}
		// The new key replaces the stored value for this bridge before the bridge is told; if the
		// POST then fails, the stored key and the bridge's copy differ until the call is repeated.
		String authToken = createNewQntrlIntegAPIToken(bridgeId);
		RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
				.addFormDataPart("name", "pam_api_key")
				.addFormDataPart("type", "1")
				.addFormDataPart("api_key", authToken)
				.addFormDataPart("append_type", "header")
				.addFormDataPart("param_name", "token")
				.build();
		Request request = new Request.Builder()
				.url(bridgeURL+"/account/api/credential"+"/"+credentialId)
				.addHeader("X-SERVICE-NAME", "PAM360")
				.method("POST", body)
				.build();
		OkHttpClient client = new OkHttpClient().newBuilder()
				.readTimeout(120, TimeUnit.SECONDS)
				.build();

		// Only a non-success status is acted on; its body is read into the exception message.
		try (Response response = client.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				IOException exception = new IOException("Unexpected HTTP response: " + response.code() + " " + response.message()+" "+response.body().string()); // NO I18N
				LOGGER.log(Level.SEVERE, "Exception occured in regenerateAPIKey");
				throw exception;
			}
		}
	}

	//Fetches the Bridge details which is mapped  with the bridgeId from "PAM_CircuitBridgeDetails" details 
	public static JSONObject getBridgeDetails(Long bridgeId) throws Exception {
		// BRIDGEURL and CREDENTIALID returned here are the two values regenerateAPIKey needs for a
		// bridge; an unknown id throws.
		JSONObject bridgeDetails = new JSONObject();
		DataObject bridgeDO = PersistenceHandler.getObjects("PAM_CircuitBridgeDetails", new Criteria(Column.getColumn("PAM_CircuitBridgeDetails", "BRIDGEID"), bridgeId, 0));
		if (bridgeDO.containsTable("PAM_CircuitBridgeDetails")) {
			Row bridgeRow = bridgeDO.getFirstRow("PAM_CircuitBridgeDetails");
			bridgeDetails.put("BRIDGEURL", (String)bridgeRow.get("BRIDGEURL"));
			bridgeDetails.put("CREDENTIALID", (Long)bridgeRow.get("CREDENTIALID"));
			bridgeDetails.put("VERSION", bridgeRow.getString("VERSION"));
			return bridgeDetails;
		}
		else
		{
			throw new Exception("Given Bridge Id is not present ");
		}

	}	

	//Marks the given bridge as primary and all others as non primary in "PAM_CircuitBridgeDetails"
	public static void setBridgeAsPrimary(Long bridgeId, String bridgeURL) throws Exception {

		// Every bridge row is rewritten in one update: the matching id is set true and all others
		// false, so one call both promotes the new bridge and demotes the old one, and a null
		// bridgeId marks none. The cached bridgeURL is then replaced with the given URL for later
		// proxied calls.
		DataObject bridgeDO = PersistenceHandler.getObjects("PAM_CircuitBridgeDetails", null);
		Iterator bridgeIterator = bridgeDO.getRows("PAM_CircuitBridgeDetails");
		while(bridgeIterator.hasNext())
		{
			Row bridgeRow = (Row)bridgeIterator.next();
			Long rowbridgeId = (Long) bridgeRow.get("BRIDGEID");
			if (rowbridgeId.equals(bridgeId)) {
				bridgeRow.set("ISPRIMARYBRIDGE", true); 
				bridgeDO.updateRow(bridgeRow); 
			}
			else {
				bridgeRow.set("ISPRIMARYBRIDGE", false); 
				bridgeDO.updateRow(bridgeRow); 
			}

		}
		PersistenceHandler.update(bridgeDO);
		QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
		JSONObject updateBridgeURLJSON = new JSONObject();
		updateBridgeURLJSON.put("bridgeURL", bridgeURL);
		qntrlDataCache.updateCache(updateBridgeURLJSON);
	}

	//To update the PAM360 URL in the credential module of every bridge
	public static void updatePAMURLInBridge(String orgName,String workspaceId, String pamURL, String ipAddress , String loggedinuser ) throws Exception {

		DataObject bridgeDO = PersistenceHandler.getObjects("PAM_CircuitBridgeDetails", null);
		Iterator bridgeIter = bridgeDO.getRows("PAM_CircuitBridgeDetails");

		//variable part for every bridges
		String fileName = "QntrlCredential.zip";
		String credentialModuleFilePath = PasstrixliteUtil.getSystemProperty("server.dir") + File.separator + "qntrl" + File.separator + fileName; // to update the server url

		// The local properties file, credential jar and zip are rebuilt with the new URL before
		// any bridge is contacted, so every bridge receives the same new zip.
		updateAppPropertiesInJar(pamURL);

		HashMap<Long,Long> bridgeIdCredentialModuleIdMap = new HashMap<>();
		// The remote bridge list maps each bridge id to the id of its PAMVault module; the local
		// rows then supply each bridge's URL.
		JSONObject bridgeInfo = ZohoCircuitIntegrationUtils.getBridgeInfoPostIntegration();
		JSONArray bridgeList = bridgeInfo.getJSONArray("bridge_list");
		for(int bIter = 0;bIter<bridgeList.length();bIter++) {
			JSONObject bridge = bridgeList.getJSONObject(bIter);
			Long bridgeId = bridge.getLong("id");
			JSONArray modules = bridge.getJSONArray("modules");
			for(int mIter = 0;mIter<modules.length();mIter++) {
				JSONObject module = modules.getJSONObject(mIter);
				if("PAMVault".equals(module.get("name"))) {
					bridgeIdCredentialModuleIdMap.put(bridgeId, module.getLong("id"));
				}
			}
		}
		while(bridgeIter.hasNext())
		{
			Row bridgeRow = (Row)bridgeIter.next();
			String bridgeURL = (String) bridgeRow.get("BRIDGEURL");
			Long bridgeId = (Long) bridgeRow.get("BRIDGEID");

			// Each bridge's credential module is replaced with the rebuilt zip, and one audit
			// entry is written per bridge, named by its host.
			QntrlConnector.updateCustomModule(bridgeURL, bridgeIdCredentialModuleIdMap.get(bridgeId), fileName, credentialModuleFilePath,"PAMVault", "com.qntrl.bridge.module.credential.PAMVault", "Credential Module");

			URL url = new URL(bridgeURL);
			String hostname = url.getHost();
			PersistenceHandler.resourceAudit(hostname + "(Bridge)", I18NUserUtil.getMsg("java.AddAccountAction.NA", new Object[0]), loggedinuser, ipAddress, I18NUserUtil.getMsg("java.pta.updateURL.success.operation.audit", new Object[0]));
		}


	}

	private static void updateAppPropertiesInJar(String pamURL) throws Exception {
		String qntrlDir = PasstrixliteUtil.getSystemProperty("server.dir") + File.separator + "qntrl";
		String appPropertiesFilePath = qntrlDir + File.separator + "application.properties";
		String credentialModuleJarFilePath = qntrlDir + File.separator + "QntrlCredential.jar" ;
		String credentialModuleFilePath = qntrlDir + File.separator + "QntrlCredential.zip" ;

		updateAppProperties(appPropertiesFilePath,pamURL);
		updateQntrlCredentialJar(appPropertiesFilePath,credentialModuleJarFilePath);
		File originalZipFile = new File(credentialModuleFilePath);

		// createZipWithJar keeps an existing zip, so the old one has to be deleted first; if
		// deletion fails the method throws before a stale zip could be reused.
		if (!originalZipFile.delete()) {
			throw new IOException("Failed to replace the original ZIP file.");
		}

		createZipWithJar(qntrlDir,credentialModuleFilePath,credentialModuleJarFilePath,"QntrlCredential.jar");
	}

	private static void updateQntrlCredentialJar(String appPropertiesFilePath ,String credentialModuleJarFilePath) throws IOException {
		String fileToReplacePath = "application.properties";  

		String qntrlDir = PasstrixliteUtil.getSystemProperty("server.dir") + File.separator + "qntrl";
		// The temporary jar is made in the qntrl directory and marked for deletion on exit at
		// once; the access check must pass before anything is written to it.
		File tempJarFile = File.createTempFile("tempJar", ".jar",new File(qntrlDir));
		tempJarFile.deleteOnExit();
		if (!PMPCodeViolationCheck.isFileAccessAllowed(qntrlDir, tempJarFile.getAbsolutePath(),false)) {
			throw new SecurityException("Untrusted temp file location.");
		}

		try (JarFile jarFile = new JarFile(credentialModuleJarFilePath); JarOutputStream jarOutputStream = new JarOutputStream(new FileOutputStream(tempJarFile))) 
		{
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) { 
				JarEntry entry = entries.nextElement(); 
				// The old application.properties entry is skipped and the new file appended after
				// the loop, since a second entry with the same name would be refused by
				// JarOutputStream.
				if (entry.getName().equals(fileToReplacePath)) { 
					continue;
				} 
				jarOutputStream.putNextEntry(new JarEntry(entry.getName())); 
				try (InputStream inputStream = jarFile.getInputStream(entry)) { copyStream(inputStream, jarOutputStream); } 
				jarOutputStream.closeEntry(); 
			} 
			JarEntry newEntry = new JarEntry(fileToReplacePath); jarOutputStream.putNextEntry(newEntry); 
			try (InputStream replacementStream = new FileInputStream(appPropertiesFilePath)) { copyStream(replacementStream, jarOutputStream); } 
			jarOutputStream.closeEntry();
		}
		File originalJarFile = new File(credentialModuleJarFilePath); 
		// The original is deleted and the temporary file renamed into its place; either step
		// failing throws IOException.
		if (!originalJarFile.delete() || !tempJarFile.renameTo(originalJarFile)) {
			throw new IOException("Failed to replace the original JAR file."); 
		}

	}

	/**
	 * Copies in 1024-byte chunks until the end of input and leaves both streams open, so the
	 * caller can close the jar entry.
	 */
	private static void copyStream(InputStream inputStream, OutputStream out) throws IOException { byte[] buffer = new byte[1024];
	int bytesRead;
	while ((bytesRead = inputStream.read(buffer)) != -1) { out.write(buffer, 0, bytesRead);
	}
	}

	/**
	 * The existing file is loaded first so other keys survive; only pam360.server.url is replaced
	 * before the whole file is rewritten, and a missing file throws FileNotFoundException.
	 */
	private static void updateAppProperties(String appPropertiesFilePath, String pamURL) throws Exception {
		String key = "pam360.server.url";

		Properties properties = new Properties();

		try (FileInputStream input = new FileInputStream(appPropertiesFilePath)) {
			properties.load(input);
		} 
		properties.setProperty(key, pamURL);

		try (FileOutputStream output = new FileOutputStream(appPropertiesFilePath)) {
			properties.store(output, "PAM360 Server URL");
		}
	}

	/**
	 * Returns only the host part of the stored URL, without scheme or port.
	 */
	public static String getBridgeHost(Long bridgeId) throws Exception { //get bridge's hostName by providing bridgeId from the table "PAM_CircuitBridgeDetails"

		DataObject bridgeDO = PersistenceHandler.getObjects("PAM_CircuitBridgeDetails", new Criteria(Column.getColumn("PAM_CircuitBridgeDetails", "BRIDGEID"), bridgeId, 0));
		Row bridgeRow = bridgeDO.getFirstRow("PAM_CircuitBridgeDetails");
		String bridgeURL = (String)bridgeRow.get("BRIDGEURL");
		URL url = new URL(bridgeURL);
		String hostname = url.getHost();
		return hostname;

	}
	//to set or modify dnsNames allowed of bridge by providing bridgeId in the table "PAM_CircuitBridgeDetails"
	public static void allowBridgeHostnames(String hostNamesCSV, String bridgeId) throws Exception{
		// An invalid or empty CSV leaves dnsName empty, which clears the stored list;
		// checkHostNameForAPICallsFromQntrl then falls back to resolving the bridge's own host.
		String dnsName = "";
		boolean checkIp = true;

		// Name resolution is on unless the system property qntrl.checkip is exactly false.
		if ("false".equals(PasstrixliteUtil.getSystemProperty("qntrl.checkip")))
			checkIp = false;

		if (StringUtil.isValid(hostNamesCSV))
		{
			// Splitting on commas into a LinkedHashSet drops repeats but keeps order, so a,b,a
			// gives two names and only more than three distinct names are refused.
			LinkedHashSet<String> dnsArray = new LinkedHashSet<String>(Arrays.asList(hostNamesCSV.split(",")));

			if (dnsArray.size() > 3)
				throw new Exception(I18NUserUtil.getMsg("java.APIUser.Hostname_Allowed_Count", (Object[])new Object[] { Integer.valueOf(3) }));

			Iterator dnsIterator = dnsArray.iterator();
			StringBuilder builder = new StringBuilder();

			while (dnsIterator.hasNext())
			{
				String dns = (String)dnsIterator.next();

				if (checkIp)
				{
					// With checking on, each name must resolve through InetAddress.getByName or
					// UnknownHostException aborts the whole update; the stored value is what
					// ClientUtil.getRemoteHost returns for the resolved address.
					InetAddress address = InetAddress.getByName(dns);
					dns = ClientUtil.getRemoteHost(address.getHostAddress());
				}

				// Names are joined with commas and no spaces, the form validateHostnameApp splits
				// on.
				if (builder.length() == 0)
				{
					builder.append(dns);
				}
				else
				{
					builder.append(",");
					builder.append(dns);
				}
			}

			dnsName = String.valueOf(builder);
		}	
		// The first row for the bridge is updated; the id is passed as a string to the criteria.
		DataObject bridgeDO = PersistenceHandler.getObjects("PAM_CircuitBridgeDetails", new Criteria(Column.getColumn("PAM_CircuitBridgeDetails", "BRIDGEID"), bridgeId, 0));
		Row bridgeRow = bridgeDO.getFirstRow("PAM_CircuitBridgeDetails");
		bridgeRow.set("DNSNAMES", dnsName);
		bridgeDO.updateRow(bridgeRow);
		PersistenceHandler.update(bridgeDO);		
	}

	//disables the privileged process schedules and the PTA integration in the DB
	public static void disablePTAIntegration() throws Exception {
		SelectQuery ptaSchedulesQuery = new SelectQueryImpl(Table.getTable("PAM_ZohoCircuitsScheduleTask"));
		ptaSchedulesQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "TASKINSTANCE_ID"));
		ptaSchedulesQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "PAMCIRCUITID"));
		RelationalAPI.getInstance().getSelectSQL(ptaSchedulesQuery);
		DataObject ptaScheduelsDO = PersistenceHandler.persistence.get(ptaSchedulesQuery);
		Iterator scheduleIterator = ptaScheduelsDO.getRows("PAM_ZohoCircuitsScheduleTask");
		while(scheduleIterator.hasNext()) {
			Row scheduleRow = (Row)scheduleIterator.next();
			PasstrixAPIFactory.getSchedulerAPI();
			Long taskInstanceId = scheduleRow.getLong("TASKINSTANCE_ID");
			// Each scheduled circuit's task instance gets an admin status update through the
			// scheduler before the integration row is switched off.
			PasstrixAPIFactory.getSchedulerAPI().updateAdminStatus(null, taskInstanceId , 4, null);
		}
		// The ZohoCircuits row in Ptrx_IntegAppDetails is expected to exist, since its first row
		// is changed without a check.
		DataObject integDO = PersistenceHandler.getObjects("Ptrx_IntegAppDetails", new Criteria(Column.getColumn("Ptrx_IntegAppDetails", "APPNAME"), "ZohoCircuits", 0));
		Row integRow = integDO.getFirstRow("Ptrx_IntegAppDetails");
		integRow.set("ENABLED", false);
		integDO.updateRow(integRow);
		PersistenceHandler.update(integDO);		
	}

	/**
	 * Returns the raw DNSNAMES CSV, which may be null or empty; checkHostNameForAPICallsFromQntrl
	 * treats both as no list.
	 */
	public static String getBridgeAllowedHostNames(Long bridgeId) throws Exception {
		DataObject bridgeDO = PersistenceHandler.getObjects("PAM_CircuitBridgeDetails", new Criteria(Column.getColumn("PAM_CircuitBridgeDetails", "BRIDGEID"), bridgeId, 0));
		Row bridgeRow = bridgeDO.getFirstRow("PAM_CircuitBridgeDetails");
		String dnsNames = (String)bridgeRow.get("DNSNAMES");
		return dnsNames;
	}

	//enables the PTA integration in the table "Ptrx_IntegAppDetails"
	public static void enablePTAIntegration() throws Exception {
		// Only the ENABLED flag is set; the schedules changed by disablePTAIntegration are not
		// touched here.
		DataObject integDO = PersistenceHandler.getObjects("Ptrx_IntegAppDetails", new Criteria(Column.getColumn("Ptrx_IntegAppDetails", "APPNAME"), "ZohoCircuits", 0));
		Row integRow = integDO.getFirstRow("Ptrx_IntegAppDetails");
		integRow.set("ENABLED", true);
		integDO.updateRow(integRow);
		PersistenceHandler.update(integDO);
	}

	/**
	 * Same lookup as getBridgeAllowedHostNames but takes the id as a string, which must parse as a
	 * long.
	 */
	public static String getBridgeHostNameCSV(String bridgeId) throws Exception {
		Long bridgeIdLong = Long.parseLong(bridgeId);
		DataObject bridgeDO = PersistenceHandler.getObjects("PAM_CircuitBridgeDetails", new Criteria(Column.getColumn("PAM_CircuitBridgeDetails", "BRIDGEID"), bridgeIdLong, 0));
		Row bridgeRow = bridgeDO.getFirstRow("PAM_CircuitBridgeDetails");
		String hostnameCSV = (String)bridgeRow.get("DNSNAMES");
		return hostnameCSV;
	}

	public static String getAccountsDomainForRegionCode(String regionCode) {
		// The region code is mapped through Region to the accounts domain of that region.
		Region region = Region.getRegionFromCode(regionCode);
		return region.getAccountsDomain();
	}

	//getting app details by providing appId from the table "Ptrx_IntegAppDetails"
	public static PMPIntegrationClientApp getAppDetails(Long appId){
		try {
			// Returns null when no app has the id or when any step fails, including decryption of
			// CLIENTSECRET; a found row always becomes a ZohoCircuitsApp, whatever its APPNAME.
			DataObject integAppDO = PersistenceHandler.getObjects("Ptrx_IntegAppDetails", new Criteria(new Column("Ptrx_IntegAppDetails", "APPID"), appId, 0));
			if(!integAppDO.containsTable("Ptrx_IntegAppDetails")) {
				return null;
			}
			Row integRow = integAppDO.getFirstRow("Ptrx_IntegAppDetails");
			String appName =(String) integRow.get("APPNAME");
			String clientId =(String) integRow.get("CLIENTID");
			String clientSecret =PMPAPI.getInstance().getPMPED().decryptPassword((String) integRow.get("CLIENTSECRET"));
			return new ZohoCircuitsApp(clientId, clientSecret, appName , appId);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, exception.getMessage());
			return null;
		}
	}

	public static PMPIntegrationClientApp getAppDetails(String appName) {
		try {
			DataObject integAppDO = PersistenceHandler.getObjects("Ptrx_IntegAppDetails", new Criteria(new Column("Ptrx_IntegAppDetails", "APPNAME"), appName, 0));
			if(!integAppDO.containsTable("Ptrx_IntegAppDetails")) {
				return null;
			}
			Row integRow = integAppDO.getFirstRow("Ptrx_IntegAppDetails");
			String clientId =(String) integRow.get("CLIENTID");
			String clientSecret =PMPAPI.getInstance().getPMPED().decryptPassword((String) integRow.get("CLIENTSECRET"));
			Long appId = (Long) integRow.getLong("APPID");
			// Only ZohoCircuits is accepted; any other name throws inside the try and so also ends
			// as null.
			switch(appName) {
			case "ZohoCircuits":
				return new ZohoCircuitsApp(clientId,clientSecret , appName , appId);
			default:
				throw new Exception("Invalid appName");
			}
		}
		catch (Exception exception) {
			LOGGER.log(Level.SEVERE, exception.getMessage());
			return null;
		}
	}

	//Fetches the access token value of the Zoho Circuits OAuth token
	public static String getQntrlAccessTokenValue() throws Exception {
		// The token comes from ZohoCircuitsBearerToken.getToken, and only its access token value
		// is returned, for use in the Zoho-oauthtoken authorization header.
		OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject> zohoCircuitToken = ZohoCircuitsBearerToken.getToken();
		String accessToken = zohoCircuitToken.getAccessToken().getTokenValue();
		return accessToken;
	}
	//adding PTA module in the DB table "Ptrx_IntegModule"
	public static void addPTAModule() { 
		try
		{
			// Inserts one PTA row; any failure is logged at INFO and not passed on.
			DataObject integModuleDO = PersistenceHandler.getNewDO();
			Row integModuleRow = new Row("Ptrx_IntegModule");
			integModuleRow.set("MODULENAME", "PTA");
			integModuleDO.addRow(integModuleRow);
			PersistenceHandler.update(integModuleDO);
		} catch(Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage(), exception);
		}
	}

	//the Circuit is accessible to Logged In User or not 
	public static boolean isCircuitAccessible(Long pamCircuitId, Long loggedInUserId) throws DataAccessException  {
		// The inner query picks the distinct id of this circuit where the user is the owner or
		// appears as SHAREDTO in a share row. The outer query joins circuits to that derived table
		// and to AaaLogin on the owner, and any resulting row means access.
		SelectQuery circuitIdQuery = new SelectQueryImpl(Table.getTable("PAM_ZohoCircuits"));   
		circuitIdQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "PAMCIRCUITID"));
		circuitIdQuery.addJoin(new Join("PAM_ZohoCircuits", "PAM_CircuitUserShare", new String[]{"PAMCIRCUITID"}, new String[]{"PAMCIRCUITID"}, 1));

		Criteria userCriteria = new Criteria(new Column("PAM_ZohoCircuits", "OWNERID"), loggedInUserId, 0);
		userCriteria = userCriteria.or(new Criteria(new Column("PAM_CircuitUserShare", "SHAREDTO"), loggedInUserId, 0));
		Criteria circuitCriteria = new Criteria(new Column("PAM_ZohoCircuits", "PAMCIRCUITID"), pamCircuitId, 0);
		circuitCriteria = circuitCriteria.and(userCriteria);

		circuitIdQuery.setCriteria(circuitCriteria);
		circuitIdQuery.setDistinct(true);

		DerivedTable derivedTable = new DerivedTable("CIRCUITIDTABLE", circuitIdQuery);
		SelectQuery circuitDisplayQuery = new SelectQueryImpl(Table.getTable("PAM_ZohoCircuits"));
		circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "PAMCIRCUITID"));
		circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "OWNERID"));
		circuitDisplayQuery.addJoin(new Join(Table.getTable("PAM_ZohoCircuits"), derivedTable, new String[]{"PAMCIRCUITID"}, new String[]{"PAMCIRCUITID"}, 2));
		circuitDisplayQuery.addJoin(new Join(Table.getTable("PAM_ZohoCircuits"), Table.getTable("AaaLogin"), new String[]{"OWNERID"}, new String[]{"USER_ID"}, 2));
		circuitDisplayQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		circuitDisplayQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		DataObject circuitDO = PersistenceHandler.persistence.get(circuitDisplayQuery);
		if(circuitDO.containsTable("PAM_ZohoCircuits")) { 
			return true;
		}
		else {
			return false; 
		}
	}

	//getting the schedule circuit type schedule name
	public static String getCircuitScheduleTypeName(String circuitId) throws Exception {
		// Throws through getPAMCircuitId when the remote id is unknown, instead of returning null.
		Long pamCircuitId = getPAMCircuitId(circuitId);
		return getCircuitScheduleTypeName(pamCircuitId);
	}

	//fetching the schedule circuit type from the table "PAM_ZohoCircuitsScheduleTask"
	public static String getCircuitScheduleTypeName(Long pamCircuitId) throws Exception {
		// Returns null when the circuit has no schedule task; otherwise the first row's
		// SCHEDULECIRCUIT_TYPE, which holds the circuit name.
		SelectQuery autoQuery = new SelectQueryImpl(Table.getTable("PAM_ZohoCircuitsScheduleTask"));
		autoQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "PAMCIRCUITID"));
		autoQuery.setCriteria(new Criteria(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "PAMCIRCUITID"), pamCircuitId, 0));
		autoQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuitsScheduleTask", "SCHEDULECIRCUIT_TYPE"));
		DataObject dataObj1 = PersistenceHandler.persistence.get(autoQuery);
		if(dataObj1.containsTable("PAM_ZohoCircuitsScheduleTask")) {
			Iterator iterator = dataObj1.getRows("PAM_ZohoCircuitsScheduleTask");
			if(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				return row.getString("SCHEDULECIRCUIT_TYPE");
			}
		}
		return null;
	}

	//Verifies that an API call from Qntrl comes from an allowed or the mapped bridge host
	public static void checkHostNameForAPICallsFromQntrl(DataObject appTokenDO, String remoteHost) throws Exception {
		// appTokenDO is expected to hold the Ptrx_IntegrationAppDetails row whose
		// OTHER_APP_DETAILS JSON, written by addAPIKeyToIntegrationDetails, names the bridge the
		// token was issued to.
		InputStream jsonInputStream = (InputStream) appTokenDO.getFirstValue("Ptrx_IntegrationAppDetails", "OTHER_APP_DETAILS");
		String jsonString = IOUtils.toString(PasstrixCryptoUtil.safeToByteArray((InputStream)jsonInputStream, 4111111L));
		JSONObject extraParam = new JSONObject(jsonString);
		Long bridgeId = extraParam.getLong("BRIDGEID");
		String bridgeAllowedNames = getBridgeAllowedHostNames(bridgeId);
		// With no allowed-name list, the caller must come from the IP address the bridge's host
		// resolves to, compared as strings.
		if(bridgeAllowedNames == null || bridgeAllowedNames.isEmpty()) {
			String hostName = PAMConnector.pamAccess.getBridgeHost(bridgeId);
			InetAddress bridgeAddress = InetAddress.getByName(hostName);
			String resolvedIPAddress = bridgeAddress.getHostAddress();
			if(!resolvedIPAddress.equals(remoteHost)) {
				LOGGER.log(Level.INFO, "API call is not from mapped bridge host.");
				throw new PMPAPIException("API call is not from mapped bridge host.");
			}
		}
		else {
			// With a list, validateHostnameApp decides, and the remote host goes in as its first
			// argument.
			boolean bridgeHostValid = validateHostnameApp(remoteHost,bridgeAllowedNames);
			if(!bridgeHostValid) {
				LOGGER.log(Level.INFO, "API call is not from allowed bridge host.");
				throw new PMPAPIException("API call is not from allowed bridge host.");
			}
		}
	}

	public static boolean validateHostnameApp(String resolvedHostName, String userHostName) throws Exception 
	{
		LOGGER.log(Level.FINEST, "Resolved hostname : {0}", resolvedHostName); //No I18N
		LOGGER.log(Level.FINEST, "User hostname : {0}", userHostName); //No I18N
		boolean ipFlag = false;
		if (userHostName != null && resolvedHostName != null && (userHostName.equalsIgnoreCase(resolvedHostName))) 
		{
			ipFlag = true;
		} 
		else 
		{
			InetAddress dnsIp = null;
			InetAddress remoteIp = null;
			// Resolving the caller sits outside the per-entry try, so an unresolvable caller
			// throws UnknownHostException, while an entry that fails to resolve is logged and the
			// next one tried.
			remoteIp = InetAddress.getByName(resolvedHostName);
			String dns[] = userHostName.split(",");

			for (int i = 0; i < dns.length; i++) 
			{
				userHostName = dns[i];
				try 
				{
					dnsIp = InetAddress.getByName(userHostName);
					if ((userHostName != null && userHostName.equalsIgnoreCase(resolvedHostName))
							|| (dnsIp != null && remoteIp != null
							&& (dnsIp.equals(remoteIp) || remoteIp.isLoopbackAddress() && dnsIp.isLoopbackAddress())))
					{
						ipFlag = true; // NO I18N
						break;
					}
				} catch (Exception ex) 
				{
					LOGGER.log(Level.INFO, ex.getMessage());
				}
			}
		}

		return ipFlag;
	}

	/**
	 * Runs as the circuit's owner, who is both executing user and owner, with the NA message as
	 * address and reason and the saved execution input; the nine-argument overload marks the run
	 * as scheduled.
	 */
	public static void executeCircuitForSchedule(Long pamCircuitId) throws Exception {
		Row circuitRow =  getCircuitDetails(pamCircuitId);
		String circuitId = circuitRow.getString("CIRCUITID");
		String circuitName= circuitRow.getString("CIRCUITNAME");
		Long userId = circuitRow.getLong("OWNERID");
		String loginUser = PersistenceHandler.getUserName(userId);
		String inputJSON = getExecutionInputJSONString(pamCircuitId);
		executeCircuit(pamCircuitId,circuitId,circuitName,inputJSON,userId,userId,loginUser, I18NUserUtil.getI18NMsg("java.AddAccountAction.NA", new Object[0]), I18NUserUtil.getI18NMsg("java.AddAccountAction.NA", new Object[0]));
	}

	public static void executeCircuit(Long pamCircuitId,String circuitId,String circuitName,String inputJSON,Long executingUserId,Long ownerId,String loginUser,String ipAddress,String reason) throws Exception {
		// Supplies isScheduled true, so runs through this overload are audited with EXECUTIONTYPE
		// 2.
		executeCircuit(pamCircuitId,circuitId,circuitName,inputJSON,executingUserId,ownerId,loginUser,ipAddress,reason,true);
	}

	public static void executeCircuit(Long pamCircuitId,String circuitId,String circuitName,String inputJSON,Long executingUserId,Long ownerId,String loginUser,String ipAddress,String reason,boolean isScheduled) throws Exception {

		QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance(); 
		String workspaceId = qntrlDataCache.getString("workspaceId");
		String orgName = qntrlDataCache.getString("orgName");

		String accessToken = ZohoCircuitIntegrationUtils.getQntrlAccessTokenValue();
		String bridgeURL = PAMConnector.pamAccess.getPrimaryBridgeURL();
		// The call goes to the primary bridge's proxy endpoint: _url names the remote executions
		// API and _method tells the proxy to POST it. For orgName org1, workspaceId 7 and
		// circuitId 99 the target path is /qntrl/api/v2/org1/7/circuits/99/executions on the
		// cached region's API domain. addQueryParameter percent-encodes inputJSON, braces and
		// quotes included.
		HttpUrl.Builder urlBuilder = HttpUrl.parse(bridgeURL+"/rest/api_v1/circuits").newBuilder();
		urlBuilder.addQueryParameter("_url",getQntrlAPIDomain() + "/qntrl/api/v2/" + orgName + "/" + workspaceId + "/circuits/" + circuitId + "/executions");
		urlBuilder.addQueryParameter("_method", "post");
		urlBuilder.addQueryParameter("input", inputJSON);
		String urlWithParams = urlBuilder.build().toString();
		OkHttpClient client = new OkHttpClient().newBuilder()
				.readTimeout(120, TimeUnit.SECONDS)
				.build();
		MediaType mediaType = MediaType.parse("text/plain");
		// The body is empty; all data travels in the query parameters.
		RequestBody body = RequestBody.create(mediaType, "");
		Request request = new Request.Builder()
				.url(urlWithParams)
				.method("POST", body)
				.addHeader("Authorization", "Zoho-oauthtoken "+ accessToken)
				.addHeader("qntrl-new-app-version", "true")
				.build();

		Response response = client.newCall(request).execute();

		// A success writes a resource audit and then a PAM_CircuitAudit row with the execution id
		// from data.id. A non-success status is audited as failed and logged but does not throw by
		// itself; only a body that is not a JSON object throws.
		if (response.isSuccessful()) {
			PersistenceHandler.resourceAudit(circuitName+"(Privileged Process)", null, loginUser, ipAddress, PAMAuditConstants.executedPrivilegedProcess, reason);

			String responseBody = response.body().string();
			JSONObject responseJSON = new JSONObject(responseBody);
			String executionId = responseJSON.getJSONObject("data").getString("id");
			auditPTAActions(pamCircuitId,executionId,circuitName,executingUserId,ownerId,loginUser,isScheduled);
		} else {
			PersistenceHandler.resourceAudit(circuitName+"(Privileged Process)",null,loginUser, ipAddress, PAMAuditConstants.executePrivilegedProcessFailed, reason);

			String responseBody = response.body().string();
			new JSONObject(responseBody);
			LOGGER.finest("circuit execution response: "+responseBody);
		}
	}

	public static String getQntrlAPIDomain() {
		// The API domain follows the regionCode held in the cache.
		QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
		String regionCode = qntrlDataCache.getString("regionCode");
		Region region = Region.getRegionFromCode(regionCode);
		return region.getApiEndPointDomain();
	}

	public static boolean checkAccountCircuitOwnerAssociation(String accountName, String resourceName, String circuitId) throws Exception {
		// Looks up the owner by remote circuit id, then the accounts on the named resource that
		// the owner can reach; true when any returned value equals accountName exactly.
		Long ownerId = getCircuitOwnerId(circuitId);
		JSONObject accountObj = ResourceUtils.getAllAccessibleAccountDetailsFromResourceName(resourceName,ownerId);
		for(String key: accountObj.keySet()) {
			if(accountObj.get(key).equals(accountName)) {
				return true;
			}
		}
		return false;
	}


	public static boolean checkOwnership(String circuitId,Long ownerId) throws Exception {

		// The circuit is expected to exist, and a null ownerId never counts as the owner.
		Criteria circuitCriteria = new Criteria(Column.getColumn("PAM_ZohoCircuits", "CIRCUITID"), circuitId, 0);
		DataObject circuitDO = PersistenceHandler.getObjects("PAM_ZohoCircuits", circuitCriteria);
		Row circuitRow = circuitDO.getFirstRow("PAM_ZohoCircuits");
		Long circuitOwnerId = circuitRow.getLong("OWNERID");
		return ownerId != null && ownerId.equals(circuitOwnerId);
	}

	public static boolean isExistingBridge(String bridgeId) throws Exception {

		// The string id must parse as a long; true means a local bridge row already exists for it.
		Long bridgeIdLong = Long.parseLong(bridgeId);
		Criteria bridgeIdCriteria = new Criteria(Column.getColumn("PAM_CircuitBridgeDetails", "BRIDGEID"), bridgeIdLong, 0);
		DataObject bridgeObject = PersistenceHandler.getObjects("PAM_CircuitBridgeDetails", bridgeIdCriteria);
		if(bridgeObject.containsTable("PAM_CircuitBridgeDetails"))
		{
			return true;
		}
		return false;
	}

	public static JSONObject getBridgeInfoPostIntegration() throws Exception {
		// The cached bridgeURL has to be set, by performPostBridgeOperations for a primary bridge
		// or by setBridgeAsPrimary, because the request is sent to that bridge's proxy path.
		String accessToken = ZohoCircuitIntegrationUtils.getQntrlAccessTokenValue() ;
		QntrlDataCache qntrlDataCache = QntrlDataCache.getInstance();
		String workspaceId = qntrlDataCache.getString("workspaceId");
		String orgName = qntrlDataCache.getString("orgName");
		String bridgeURL = qntrlDataCache.getString("bridgeURL");
		bridgeURL = bridgeURL + "/rest/api_v1/circuits";
		HttpUrl.Builder urlBuilder = HttpUrl.parse(bridgeURL).newBuilder();

		String qntrlURL = getQntrlAPIDomain();
		// The bridge list endpoint is built from the region's API domain and orgName and passed as
		// _url, with workspace and _method get as further parameters, so the proxy performs a GET
		// while this side sends a POST with an empty form body.
		HttpUrl.Builder bridgeInfoURLBuilder = HttpUrl.parse(qntrlURL + "/blueprint/api/" + orgName + "/bridge").newBuilder();
		urlBuilder.addQueryParameter("workspace",workspaceId);
		String bridgeInfoURL = bridgeInfoURLBuilder.build().toString();
		urlBuilder.addQueryParameter("_url", bridgeInfoURL);
		urlBuilder.addQueryParameter("_method", "get");
		String url = urlBuilder.build().toString();

		Headers headers = new Headers.Builder()
				.add("Content-Type", "application/x-www-form-urlencoded")
				.add("X-ZOHO-SERVICE", "PAM360")
				.add("qntrl_new_app_version","true")
				.add("Authorization","Zoho-oauthtoken "+accessToken)
				.build();

		RequestBody body = new FormBody.Builder()
				.build();

		Request.Builder requestBuilder = new Request.Builder()
				.url(url)
				.headers(headers != null ? headers : new Headers.Builder().build())
				.method("POST", body);
		Request request = requestBuilder.build();

		OkHttpClient client = new OkHttpClient.Builder().build();

		try(Response response = client.newCall(request).execute()) {
			ResponseBody responseBody = response.body();
			String responseString = (responseBody != null) ? responseBody.string() : "";
			// A non-success status throws with code, message and body. Callers read bridge_list
			// and each bridge's id, modules and extra_data from the returned object.
			if(!response.isSuccessful()) {
				throw	new IOException("Unexpected HTTP response: " + response.code() + " " + response.message()+ " " + responseString);					
			}
			JSONObject responseObject = new JSONObject(responseString);
			return responseObject;
		}

	}

	public static void addCircuitDetailsForAccessMapping(Long passwdId, Long userId,Long checkInCircuitId,Long checkOutCircuitId, Long loginUserId) {
		LOGGER.log(Level.FINEST, "Adding Circuit Details for Access Mapping");
		try {
			Long accountId = ResourceUtils.getAccountId(passwdId);
			Long accessControlId = AccessControlUtils.getAccessControlId(accountId);
			// The request id ties the approval row to this account's password and user; one row
			// per request is kept, inserted when absent and updated otherwise.
			Long requestId = AccessControlUtils.getPasswdReqID(passwdId, userId);

			Criteria criteria = new Criteria(Column.getColumn("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL","REQUESTID"),requestId,0);
			DataObject dataObj = PersistenceHandler.getObjects("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL",criteria);

			if(!dataObj.containsTable("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL")) {
				// For a new row, accessibility is judged against the account's access-control
				// mapping; for an existing row, against that request's mapping. In both cases a
				// changed circuit must be owned by loginUserId, and a refused check writes
				// nothing.
				if(isCircuitAccessibleForUser(checkInCircuitId,checkOutCircuitId,loginUserId,null,accessControlId,true,null)) {
					Row row = new Row("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL");
					row.set("REQUESTID", requestId);
					row.set("CHECKOUTCIRCUITID", checkOutCircuitId);
					row.set("CHECKINCIRCUITID", checkInCircuitId);
					dataObj.addRow(row);
					PersistenceHandler.persistence.update(dataObj);
				}
			}
			else {
				if(isCircuitAccessibleForUser(checkInCircuitId,checkOutCircuitId,loginUserId,requestId,null,true,null)) {
					Row requestRow = dataObj.getFirstRow("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL");	
					requestRow.set("CHECKOUTCIRCUITID", checkOutCircuitId);
					requestRow.set("CHECKINCIRCUITID", checkInCircuitId);
					dataObj.updateRow(requestRow);
					PersistenceHandler.persistence.update(dataObj);
				}
			}
		}
		catch(Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage(), exception);
		}
	}

	//Returns the circuits owned by the user as pamCircuitId to circuitName, or null if there are none
	public static JSONObject getOwnedCircuits(Long userId) throws Exception {

		// Keys are PAMCIRCUITID values as strings, which is why the access checks call toString
		// before has; the result is null, not empty, when the query returns no circuit.
		SelectQuery circuitDisplayQuery = new SelectQueryImpl(Table.getTable("PAM_ZohoCircuits"));
		circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "PAMCIRCUITID"));
		circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "CIRCUITID"));
		circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "DESCRIPTION"));
		circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "ISSCHEDULED"));
		circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "OWNERID"));
		circuitDisplayQuery.addSelectColumn(Column.getColumn("PAM_ZohoCircuits", "CIRCUITNAME"));
		circuitDisplayQuery.addJoin(new Join(Table.getTable("PAM_ZohoCircuits"), Table.getTable("AaaLogin"), new String[]{"OWNERID"}, new String[]{"USER_ID"}, 2));
		circuitDisplayQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		circuitDisplayQuery.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
		circuitDisplayQuery.setCriteria(new Criteria(Column.getColumn("PAM_ZohoCircuits", "OWNERID"), userId, 0));
		DataObject circuitDO = PersistenceHandler.persistence.get(circuitDisplayQuery);
		JSONObject circuitJSON = null;
		if(circuitDO.containsTable("PAM_ZohoCircuits")) {
			circuitJSON = new JSONObject();
			Iterator iterator =  circuitDO.getRows("PAM_ZohoCircuits");
			while(iterator.hasNext()) {
				Row row = (Row)iterator.next();
				circuitJSON.put(row.get("PAMCIRCUITID").toString(),row.getString("CIRCUITNAME"));
			}
		}
		return circuitJSON;
	}

	public static JSONObject getCircuitDetailsForApprovalMapping(Long passwordId, Long userId ) {
		try {
			// The release table links the approval row to a password and user;
			// getCircuitDetailsForApproval uses only the first matching approval row.
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL"));
			Join join = new Join("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL", "Ptrx_RequestRelease", new String[] { "REQUESTID" }, new String[] { "REQUESTID" }, 2);
			selectQuery.addJoin(join);
			selectQuery.addSelectColumn(Column.getColumn("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL", "REQUESTID"));
			selectQuery.addSelectColumn(Column.getColumn("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL", "CHECKINCIRCUITID"));
			selectQuery.addSelectColumn(Column.getColumn("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL", "CHECKOUTCIRCUITID"));

			Criteria criteria = new Criteria(new Column("Ptrx_RequestRelease", "PASSWDID"), passwordId, 0);
			Criteria criteria1 = new Criteria(new Column("Ptrx_RequestRelease", "USER_ID"), userId, 0);
			criteria=criteria.and(criteria1);
			selectQuery.setCriteria(criteria);
			DataObject dataObj = PersistenceHandler.persistence.get(selectQuery);
			return getCircuitDetailsForApproval(dataObj);
		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage(),exception);
			return null;
		}
	}


	/**
	 * Names and owners come from getCircuitOwnerList under CircuitName_<id> and Owner_<id>; each
	 * name is also given JavaScript-encoded, and owner labels are the localized owner prefix plus
	 * the encoded owner name. A returned object always has isCircuitEdit true, and null means no
	 * approval row.
	 */
	public static JSONObject getCircuitDetailsForApproval(DataObject dataObject) throws Exception {
		if(dataObject.containsTable("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL")) {
			Row requestRow = dataObject.getFirstRow("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL");
			JSONObject circuitDetails = new JSONObject();
			Long checkOutCircuitId = requestRow.getLong("CHECKOUTCIRCUITID");	
			Long checkInCircuitId = requestRow.getLong("CHECKINCIRCUITID");	
			circuitDetails.put("CHECKOUTCIRCUITID",checkOutCircuitId);
			circuitDetails.put("CHECKINCIRCUITID",checkInCircuitId);
			JSONObject object2 = getCircuitOwnerList(new Long[] {checkInCircuitId,checkOutCircuitId});

			circuitDetails.put("CHECKOUTCIRCUITNAME",object2.get("CircuitName_"+checkOutCircuitId));
			circuitDetails.put("ENCODECHECKOUTCIRCUITNAME",PasstrixliteUtil.encodeJavaScript((String)object2.get("CircuitName_"+checkOutCircuitId)));

			circuitDetails.put("CHECKINCIRCUITNAME",object2.get("CircuitName_"+checkInCircuitId));
			circuitDetails.put("ENCODECHECKINCIRCUITNAME",PasstrixliteUtil.encodeJavaScript((String)object2.get("CircuitName_"+checkInCircuitId)));

			circuitDetails.put("CHECKINCIRCUITOWNERNAME",I18NUserUtil.getMsg("jsp.adminTab.LocalPolicy.JIT_permission_circuits.owner",new Object[0])+" "+PasstrixliteUtil.encodeJavaScript((String)object2.get("Owner_"+checkInCircuitId)));
			circuitDetails.put("CHECKOUTCIRCUITOWNERNAME",I18NUserUtil.getMsg("jsp.adminTab.LocalPolicy.JIT_permission_circuits.owner",new Object[0])+" "+PasstrixliteUtil.encodeJavaScript((String)object2.get("Owner_"+checkOutCircuitId)));
			circuitDetails.put("isCircuitEdit", true);

			return circuitDetails;

		}
		else {
			return null;
		}
	}

	public static JSONObject getCircuitDetailsForApprovalMapping(Long requestId ) {
		try {
			Criteria criteria = new Criteria(new Column("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL","REQUESTID"),requestId,0);
			// Reads the approval row by request id alone; returns null when there is none or when
			// any lookup fails.
			DataObject dataObj = PersistenceHandler.persistence.get("PAM_CIRCUIT_PRIVILEGE_ACCESS_APPROVAL",criteria);
			return getCircuitDetailsForApproval(dataObj);

		} catch (Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage(), exception);
			return null;
		}
	}

	public static void addCircuitDetailsForAccessControl(Long accessControlId,Long oldAccessControlId, Long checkInCircuitId , Long checkOutCircuitId, Long userID,boolean status,JSONObject oldAccessControlIdObject) {
		try {
			// Accessibility is judged against the old access control's data, so unchanged circuits
			// pass. When allowed, the row for accessControlId is updated if present or inserted
			// otherwise, with IS_ENABLED set to status.
			if(isCircuitAccessibleForUser(checkInCircuitId,checkOutCircuitId,userID,null,oldAccessControlId,false,oldAccessControlIdObject)) {
				Criteria criteria = new Criteria(new Column("PAM_CIRCUIT_PRIVILEGE_ACCESS_CONTROL","ACCESSCONTROL_ID"),accessControlId,0);
				DataObject dataObj = PersistenceHandler.getObjects("PAM_CIRCUIT_PRIVILEGE_ACCESS_CONTROL",criteria);

				if(dataObj.containsTable("PAM_CIRCUIT_PRIVILEGE_ACCESS_CONTROL")) {
					Row row = dataObj.getFirstRow("PAM_CIRCUIT_PRIVILEGE_ACCESS_CONTROL");
					row.set("ACCESSCONTROL_ID", accessControlId);
					row.set("CHECKINCIRCUITID", checkInCircuitId);
					row.set("CHECKOUTCIRCUITID", checkOutCircuitId);
					row.set("IS_ENABLED", status);
					dataObj.updateRow(row);
					PersistenceHandler.update(dataObj);
				}
				else {
					Row row = new Row("PAM_CIRCUIT_PRIVILEGE_ACCESS_CONTROL");
					row.set("ACCESSCONTROL_ID", accessControlId);
					row.set("CHECKOUTCIRCUITID", checkOutCircuitId);
					row.set("CHECKINCIRCUITID", checkInCircuitId);
					row.set("IS_ENABLED", status);
					dataObj.addRow(row);
					PersistenceHandler.update(dataObj);
				}
			}
			else {
				LOGGER.log(Level.FINEST,"User does not have access to the circuit");
			}
		}
		catch(Exception exception) {
			LOGGER.log(Level.INFO, exception.getMessage(), exception);
		}

	}

	//A circuit that is unchanged from the existing mapping stays allowed; a newly chosen circuit must be owned by the user
	public static boolean isCircuitAccessibleForUser(Long checkInCircuitId, Long checkOutCircuitId, Long userId,Long requestId,Long accessControlId,boolean isRequestFlow, JSONObject oldAccessControlData) throws Exception {


		JSONObject userOwnedCircuits = getOwnedCircuits(userId);
		// In the edit flow, an id equal to the old one passes without an ownership check and a
		// changed id must be owned; for old check-in 5 and check-out 6 and new 5 and 9, the result
		// is true only if the user owns 9. A null oldAccessControlData falls through to the final
		// check.
		if(!isRequestFlow) { // Accesscontrol edit flow
			if(oldAccessControlData != null) {
				boolean isAccessible = true;

				if(!(oldAccessControlData.get("CHECKINCIRCUITID").equals(checkInCircuitId))) {
					isAccessible = checkCircuitAccessibleForUser(checkInCircuitId,userOwnedCircuits);
				}

				if(!(oldAccessControlData.get("CHECKOUTCIRCUITID").equals(checkOutCircuitId))) {
					isAccessible = isAccessible && checkCircuitAccessibleForUser(checkOutCircuitId,userOwnedCircuits);
				}
				return isAccessible;
			}
		}
		else { // request flow
			// In the request flow, an id passes when it equals the one in either the
			// access-control mapping or the request mapping; only an id matching neither needs
			// ownership.
			JSONObject accessControlDetails = getCircuitDetailsForAccessControl(accessControlId);
			JSONObject accessMappingDetails = getCircuitDetailsForApprovalMapping(requestId);

			if(accessControlDetails != null || accessMappingDetails != null) {
				boolean isAccessible = true;
				// && binds tighter than ||, so the test reads as not (control mapping matches or
				// request mapping matches).
				if(!(accessControlDetails != null && accessControlDetails.get("CHECKINCIRCUITID").equals(checkInCircuitId) || (accessMappingDetails != null && accessMappingDetails.get("CHECKINCIRCUITID").equals(checkInCircuitId)))) {
					isAccessible = checkCircuitAccessibleForUser(checkInCircuitId,userOwnedCircuits);
				}
				if(!(accessControlDetails != null && accessControlDetails.get("CHECKOUTCIRCUITID").equals(checkOutCircuitId) || (accessMappingDetails != null && accessMappingDetails.get("CHECKOUTCIRCUITID").equals(checkOutCircuitId)))) {
					isAccessible = isAccessible && checkCircuitAccessibleForUser(checkOutCircuitId,userOwnedCircuits);
				}
				return isAccessible;
			}
		}

		// With no earlier mapping, both ids must be non-null and owned by the user.
		if((userOwnedCircuits != null && checkInCircuitId != null && userOwnedCircuits.has(checkInCircuitId.toString()) && checkOutCircuitId != null && userOwnedCircuits.has(checkOutCircuitId.toString()))){
			return true;
		}
		return false;
	}

	/**
	 * object is the map from getOwnedCircuits, keyed by the id as a string; a null id is never
	 * accessible.
	 */
	public static boolean checkCircuitAccessibleForUser(Long checkInCircuitId, JSONObject object) throws Exception {
		if((checkInCircuitId != null && object.has(checkInCircuitId.toString()))){
			return true;
		}
		return false;
	}

	public static JSONObject getCircuitDetailsForAccessControl(Long accessControlId) {
		return getCircuitDetailsForAccessControl(accessControlId, false);
	}

	public static JSONObject getCircuitDetailsForAccessControl(Long accessControlId, boolean isEnabledStatus) {
		try {
			Criteria accessControlCriteria = new Criteria(new Column("PAM_CIRCUIT_PRIVILEGE_ACCESS_CONTROL", "ACCESSCONTROL_ID"), accessControlId, 0);
			// With isEnabledStatus true only enabled rows match; with false IS_ENABLED is not
			// filtered at all, so disabled rows are returned too.
			accessControlCriteria = isEnabledStatus ? accessControlCriteria.and(new Criteria(new Column("PAM_CIRCUIT_PRIVILEGE_ACCESS_CONTROL", "IS_ENABLED"), Boolean.valueOf(isEnabledStatus), 0)) : accessControlCriteria;
			DataObject accessControlDataObject = PersistenceHandler.getObjects("PAM_CIRCUIT_PRIVILEGE_ACCESS_CONTROL", accessControlCriteria);

			if (!accessControlDataObject.containsTable("PAM_CIRCUIT_PRIVILEGE_ACCESS_CONTROL")) {
				return null;
			}

			Row accessControlRow = accessControlDataObject.getFirstRow("PAM_CIRCUIT_PRIVILEGE_ACCESS_CONTROL");
			JSONObject circuitDetailsJson = new JSONObject();

			Long checkOutCircuitId = accessControlRow.getLong("CHECKOUTCIRCUITID");
			Long checkInCircuitId = accessControlRow.getLong("CHECKINCIRCUITID");
			circuitDetailsJson.put("CHECKOUTCIRCUITID", checkOutCircuitId);
			circuitDetailsJson.put("CHECKINCIRCUITID", checkInCircuitId);
			// STATUS carries IS_ENABLED as stored; names and owner labels are built the same way
			// as in getCircuitDetailsForApproval.
			circuitDetailsJson.put("STATUS", accessControlRow.get("IS_ENABLED"));

			JSONObject circuitOwnerDetailsJson = getCircuitOwnerList(new Long[] {checkInCircuitId, checkOutCircuitId});
			circuitDetailsJson.put("CHECKOUTCIRCUITNAME", circuitOwnerDetailsJson.get("CircuitName_" + checkOutCircuitId));
			circuitDetailsJson.put("ENCODECHECKOUTCIRCUITNAME",PasstrixliteUtil.encodeJavaScript((String)circuitOwnerDetailsJson.get("CircuitName_" + checkOutCircuitId)));

			circuitDetailsJson.put("CHECKINCIRCUITNAME", circuitOwnerDetailsJson.get("CircuitName_" + checkInCircuitId));
			circuitDetailsJson.put("ENCODECHECKINCIRCUITNAME",PasstrixliteUtil.encodeJavaScript((String)circuitOwnerDetailsJson.get("CircuitName_" + checkInCircuitId)));

			circuitDetailsJson.put("CHECKINCIRCUITOWNERNAME", I18NUserUtil.getMsg("jsp.adminTab.LocalPolicy.JIT_permission_circuits.owner", new Object[0]) + " " + PasstrixliteUtil.encodeJavaScript((String) circuitOwnerDetailsJson.get("Owner_" + checkInCircuitId)));
			circuitDetailsJson.put("CHECKOUTCIRCUITOWNERNAME", I18NUserUtil.getMsg("jsp.adminTab.LocalPolicy.JIT_permission_circuits.owner", new Object[0]) + " " + PasstrixliteUtil.encodeJavaScript((String) circuitOwnerDetailsJson.get("Owner_" + checkOutCircuitId)));
			circuitDetailsJson.put("isCircuitEdit", true);

			return circuitDetailsJson;
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, ex.getMessage(), ex);
		}
		return null;
	}

	//Runs the check-in or check-out circuit mapped to the request or access control for the given account
	public static void addPrivilegeByCircuit(Long userId1, long accountId, long resourceId, long accessControlId, Long requestId,boolean isCheckIn) {

		// The request's own approval mapping wins; only when there is none is the enabled
		// access-control mapping used, and with neither nothing runs.
		JSONObject object = ZohoCircuitIntegrationUtils.getCircuitDetailsForApprovalMapping(requestId);
		object = object == null?ZohoCircuitIntegrationUtils.getCircuitDetailsForAccessControl(Long.valueOf(accessControlId), true):object;
		if(object != null) {
			Long checkInCircuitId = object.getLong("CHECKINCIRCUITID");
			Long checkOutCircuitId = object.getLong("CHECKOUTCIRCUITID");
			// isCheckIn picks the check-in circuit, otherwise the check-out circuit, from the
			// chosen mapping.
			Long pamCircuitId = isCheckIn? checkInCircuitId:checkOutCircuitId;
			Row circuitRow=null;
			try {
				circuitRow = ZohoCircuitIntegrationUtils.getCircuitDetails(pamCircuitId);
				String circuitId =circuitRow.getString("CIRCUITID");
				String circuitName= circuitRow.getString("CIRCUITNAME");
				Long userId = circuitRow.getLong("OWNERID");
				String reason = isCheckIn?I18NUserUtil.getMsg("jsp.adminTab.LocalPolicy.JIT_permission_circuits.checkin_audit_reason",new String[] {circuitName}):I18NUserUtil.getMsg("jsp.adminTab.LocalPolicy.JIT_permission_circuits.checkout_audit_reason",new String[] {circuitName});
				JSONObject circuitInput=new JSONObject();
				// The first list element is the admin account name and the second its password.
				List<String> adminDetails = DomainJITUtils.getRemotePasswordResetAccount(resourceId);
				String adminAccountName = adminDetails.get(0);
				String adminPassword = adminDetails.get(1);
				String dnsName = ResourceUtils.getDNSName(resourceId);
				// A name without a backslash is qualified with the resource's DNS name, so svc on
				// host1 becomes host1\svc; a name already holding a backslash is used as given.
				if(!adminAccountName.contains("\\")) {
					adminAccountName = dnsName + "\\" + adminAccountName;
				}
				// These four keys form the circuit input: the admin account and password, the
				// target machine, and the name of the account this request is for.
				circuitInput.put("adminAccountName", adminAccountName);
				circuitInput.put("adminPassword", adminPassword);
				circuitInput.put("TargetMachine", dnsName);
				circuitInput.put("UserName", PMPUtils.getAccountName(Long.valueOf(accountId)));
				// Runs as the circuit's owner with isScheduled false, so PAM_CircuitAudit records
				// EXECUTIONTYPE 1; any failure is logged at INFO and not rethrown.
				ZohoCircuitIntegrationUtils.executeCircuit(pamCircuitId,circuitId,circuitName,circuitInput.toString(),userId,userId,I18NUserUtil.getI18NMsg("java.AddAccountAction.NA",new Object[0]),I18NUserUtil.getI18NMsg("java.AddAccountAction.NA",new Object[0]),reason,false);	
			} catch (Exception e) {
				LOGGER.log(Level.INFO, e.getMessage(), e);
			}
		}
	}

	//Returns the circuit names and owner names of the given circuits keyed by "CircuitName_" and "Owner_" with the pamCircuitId
	public static JSONObject getCircuitOwnerList(Long[] pamCircuitId) throws DataAccessException{ 

		if(pamCircuitId == null) {
			throw new IllegalArgumentException("pamCircuitId cannot be null");
		}
		Table baseTable = new Table("PAM_ZohoCircuits");
		SelectQuery query;
		query = new SelectQueryImpl(baseTable);
		Column confColumn = new Column("PAM_ZohoCircuits", "*");
		query.addSelectColumn(confColumn);
		Column col = new Column("PAM_ZohoCircuits", "PAMCIRCUITID");
		// The criteria takes the whole id array as its value. For ids 3 and 4 the result holds
		// CircuitName_3, Owner_3, CircuitName_4 and Owner_4; ids with no circuit row get no keys,
		// and null is returned when none is found.
		Criteria crit = new Criteria(col, (Object)(pamCircuitId), 8);
		query.setCriteria(crit);
		query.addJoin(new Join("PAM_ZohoCircuits", "AaaLogin", new String[]{"OWNERID"}, new String[]{"USER_ID"}, 2));
		query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));

		DataObject resourceDO = PersistenceHandler.persistence.get(query);
		if(resourceDO.containsTable("PAM_ZohoCircuits")) {			
			JSONObject owner = new JSONObject();
			Iterator iterator = resourceDO.getRows("PAM_ZohoCircuits");
			while (iterator.hasNext() ) {
				Row row = (Row)iterator.next();
				Long circuitId = (Long)row.get("PAMCIRCUITID");
				owner.put("CircuitName_"+circuitId, row.get("CIRCUITNAME"));
				// The owner's NAME is found by picking, from the fetched AaaLogin rows, the one
				// whose USER_ID equals this circuit's OWNERID.
				row = resourceDO.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"),row.get("OWNERID"), 0));
				owner.put("Owner_"+circuitId, row.get("NAME"));

			}
			return owner;

		}
		return null;
	}
	public static void updateQntrlProxyJar() throws Exception {

		DataObject bridgeDO = PersistenceHandler.getObjects("PAM_CircuitBridgeDetails", null);

		// With no local bridge rows nothing is done, not even the remote bridge lookup.
		if (bridgeDO.containsTable("PAM_CircuitBridgeDetails")) {
			Iterator bridgeIter = bridgeDO.getRows("PAM_CircuitBridgeDetails");

			String fileName = "QntrlProxy.zip";
			String proxyModuleFilePath = PasstrixliteUtil.getSystemProperty("server.dir") + File.separator + "qntrl"
					+ File.separator + fileName;

			// The remote list maps each bridge to its PAMProxy module id; a local bridge whose
			// module is missing is skipped with a warning.
			HashMap<Long, Long> bridgeIdProxyModuleIdMap = new HashMap<>();
			JSONObject bridgeInfo = ZohoCircuitIntegrationUtils.getBridgeInfoPostIntegration();
			JSONArray bridgeList = bridgeInfo.getJSONArray("bridge_list");
			for (int bIter = 0; bIter < bridgeList.length(); bIter++) {
				JSONObject bridge = bridgeList.getJSONObject(bIter);
				Long bridgeId = bridge.getLong("id");
				JSONArray modules = bridge.getJSONArray("modules");
				for (int mIter = 0; mIter < modules.length(); mIter++) {
					JSONObject module = modules.getJSONObject(mIter);
					if ("PAMProxy".equals(module.get("name"))) {
						bridgeIdProxyModuleIdMap.put(bridgeId, module.getLong("id"));
					}
				}
			}
			while (bridgeIter.hasNext()) {
				Row bridgeRow = (Row) bridgeIter.next();
				String bridgeURL = (String) bridgeRow.get("BRIDGEURL");
				Long bridgeId = (Long) bridgeRow.get("BRIDGEID");

				Long proxyModuleId = bridgeIdProxyModuleIdMap.get(bridgeId);
				if (proxyModuleId == null) {
					LOGGER.log(Level.WARNING, "No PAMProxy module found for bridge {0}; skipping proxy module update", bridgeId);
					continue;
				}

				try {
					// The existing QntrlProxy.zip is uploaded as a new module version first; if
					// that throws, updateCustomModule is tried through the bridge's URL, and an
					// exception from that fallback ends the loop for the remaining bridges.
					QntrlConnector.addCustomModuleVersion(proxyModuleId, fileName, proxyModuleFilePath);
				} catch (Exception addVersionException) {
					LOGGER.log(Level.WARNING, "addVersion failed for bridge " + bridgeId + "; falling back to autoSyncCustomModule", addVersionException);
					QntrlConnector.updateCustomModule(bridgeURL, proxyModuleId, fileName, proxyModuleFilePath,
							"PAMProxy", "com.qntrl.bridge.module.rest.RestServiceConfiguration", "PAM REST Module");
				}
			}
		}
	}

}
