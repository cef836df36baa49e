/*
 * Builds the JSON action-menu arrays for a resource and for one of its accounts, starting from the
 * parent class's base lists and inserting extra entries at fixed indexes. Each entry is a
 * JSONObject whose keys (title, url, action, emberAction, width, category, roleName, class,
 * tooltip handlers) drive the client menu. A disabled entry carries class "disable" and a Tip
 * tooltip instead of a url. Both public builders read request parameters, insert
 * vulnerability-scanner, download, privilege-elevation and secret-mapping entries through
 * addToPosition, then run Kubernetes filters and finally checkRoleNameAndExcludeMenu, so every
 * insertion shifts the indexes that later insertions see.
 */
package com.calvodex.pam360;

import com.adventnet.passtrix.HomeTabViewUtils;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.remote.EphemeralUtils;
import com.adventnet.passtrix.role.Roles;
import com.adventnet.passtrix.utils.ExternalIntegrationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.pam360.containerplatforms.kubernetes.utils.KubernetesUtils;
import com.calvodex.pam360.utils.VulnerabilityScannerIntegrationUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reached through getInstance; apart from the static logger and the cached instance it holds no
 * state, so all results depend only on the request and persistence lookups.
 */
public class PAMTabViewUtils extends HomeTabViewUtils {
	private static final Logger LOGGER = Logger.getLogger(PAMTabViewUtils.class.getName());
	
	private PAMTabViewUtils() {}
	
	private static PAMTabViewUtils instance = null;
	/**
	 * Creates the single instance on the first call and returns that same object on every later
	 * call.
	 */
	public static PAMTabViewUtils getInstance() {
		if(instance==null) {
			instance = new PAMTabViewUtils();
		}
		return instance;
	}
	/**
	 * Extends the parent's resource menu with an InsightVM entry at index 7 and a
	 * privilege-elevation entry at index 3, then drops Kubernetes-hidden titles and applies the
	 * role filter last, so role checks also see the inserted entries.
	 */
	public JSONArray getResourceMenuHomeTab(HttpServletRequest request)throws JSONException,Exception{
		JSONArray resourceActionsArray= super.getResourceMenuHomeTab(request);
		JSONObject resourceActionDetails=new JSONObject();
		String accessType=null;
		// On MSSQL a present SAT parameter is normalised through getAccessType, otherwise
		// PTRX_ATYPE is used raw; every other database normalises PTRX_ATYPE.
		if(PersistenceHandler.isMSSQL){	
			if(request.getParameter("SAT")!=null)
			{
				accessType=request.getParameter("SAT");
				accessType=getAccessType(accessType);
			}
			else
			accessType=request.getParameter("PTRX_ATYPE");	
		}
		else if (PersistenceHandler.isPGSQL){ 
			accessType=getAccessType(request.getParameter("PTRX_ATYPE"));
		}
		else{
			accessType=getAccessType(request.getParameter("PTRX_ATYPE"));
		}
		// A missing or non-numeric resource id makes parseLong throw, so the whole menu request
		// fails before anything is built.
		Long resourceId = Long.parseLong(request.getParameter(iPTRX_RID));
		String osType = request.getParameter(iPTRX_OSTYPE);
		Long osID = PersistenceHandler.getOsId(osType);
		String resourceURL = request.getParameter(iPTRX_RURL);
		String dnsName = PersistenceHandler.getDNSName(resourceId);
		String syncType=ResourceUtils.getSyncType(osType);
		String sysName = PersistenceHandler.getResourceName(resourceId);
		// A null resource URL is replaced by an empty string so later string use never meets null.
		if(resourceURL == null){
			resourceURL = "";
		}
		// The InsightVM and privilege-elevation entries are added only when ClientUtil.isSlave is
		// false; otherwise the parent menu passes straight to the Kubernetes filter.
		if(!ClientUtil.isSlave) {
			JSONObject nexposeDetails = ExternalIntegrationUtil.getIntegrationAppDetailsAsJson("InsightVM");
			resourceActionDetails.put("pmpqaattr", "InsightVM");
			// With no InsightVM integration configured, the entry is still shown, but disabled,
			// with a tooltip asking to enable the integration.
			if(nexposeDetails == null){
				resourceActionDetails.put("roleName",Roles.FeatureRole.get("Vulnerability_Integration").roleName);
				resourceActionDetails.put("title", I18NUserUtil.getMsg("java.NexposeTable.Credential"));
				resourceActionDetails.put("onMouseOverMethod","Tip('"+I18NUserUtil.getMsg("java.Enable_Nexpose_Integration")+"',this);");
				resourceActionDetails.put("onMouseOutMethod","UnTip(this);");
				resourceActionDetails.put("category", "accessControl");
				resourceActionDetails.put("class","disable");
				addToPosition(7, resourceActionDetails, resourceActionsArray);
				resourceActionDetails=new JSONObject();
			}else{
				resourceActionDetails.put("roleName",Roles.FeatureRole.get("Vulnerability_Integration").roleName);
				resourceActionDetails.put("title", I18NUserUtil.getMsg("java.NexposeTable.Credential"));
				JSONObject isMappingPresent = VulnerabilityScannerIntegrationUtil.isMappingPresent(osID);
				// A null mapping for this OS id gives a disabled entry; otherwise the url carries
				// OSID, RESOURCEID and the mapping's nexposeService id as SERVICEID.
				if(isMappingPresent == null){
					resourceActionDetails.put("onMouseOverMethod","Tip('"+I18NUserUtil.getMsg("java.Create_Nexpose_Mapping")+"',this);");
					resourceActionDetails.put("onMouseOutMethod","UnTip(this);");
					resourceActionDetails.put("category", "accessControl");
					resourceActionDetails.put("class","disable");
					addToPosition(7, resourceActionDetails, resourceActionsArray);
					resourceActionDetails=new JSONObject();
				}else{
					resourceActionDetails.put("url", "/createNexposeAccountMapping.ec?OSID="+osID+"&RESOURCEID="+resourceId+"&SERVICEID="+isMappingPresent.getLong("nexposeService"));
					resourceActionDetails.put("action", "invokeMenuAction");
					resourceActionDetails.put("emberAction", "showUserActionInDialog");
					resourceActionDetails.put("width", "600");
					resourceActionDetails.put("category", "accessControl");
					addToPosition(7, resourceActionDetails, resourceActionsArray);
					resourceActionDetails=new JSONObject();
				}
			}
			// Linux resources are checked against the Linux elevation role instead of the remote
			// password-reset role; every other sync type keeps the password-reset role.
			boolean requestUserInRole = request.isUserInRole("PasswordReset_Remote");
			if("linux".equalsIgnoreCase(syncType)) {
				requestUserInRole = request.isUserInRole("SelfServicePrivilegeElevationForLinux");
			}
			resourceActionDetails = new JSONObject();
			if(requestUserInRole){
				boolean disableConfigureSSPE=false;
				// Only windows, windowsdomain and linux sync types (case-insensitive) get an
				// active entry; any other type gets a disabled entry with an unsupported tooltip.
				if(!"windows".equalsIgnoreCase(syncType) && !"windowsdomain".equalsIgnoreCase(syncType) && !"linux".equalsIgnoreCase(syncType)){
					disableConfigureSSPE = true;
				}
				if(!disableConfigureSSPE){
					String url = "/SSPEAccountSelect.ec?RESOURCEID="+resourceId;
					resourceActionDetails.put("title", I18NUserUtil.getMsg("java.role.self_service_privilege_elevation"));
					resourceActionDetails.put("pmpqaattr", "ConfigPassReset");
					resourceActionDetails.put("category", "editResource");
					if("linux".equalsIgnoreCase(syncType)){
						url= "/SSPEAccountSelectLinux.ec?RESOURCEID="+resourceId;
						resourceActionDetails.put("roleName",Roles.FeatureRole.get("SelfServicePrivilegeElevationForLinux").roleName);
					}else{
						resourceActionDetails.put("roleName",Roles.FeatureRole.get("PasswordReset_Remote").roleName);
					}
					// A null or empty DNS name turns the entry into a disabled one with a DNS
					// tooltip, even for a supported sync type.
					if(dnsName!=null && !dnsName.isEmpty()){					
						resourceActionDetails.put("dialogTitle", I18NUserUtil.getMsg("jsp.resources.CreateResource.Configure_Privilege_Accounts_fullform") + " - " + PasstrixliteUtil.encodeHTML(sysName));					
						resourceActionDetails.put("url", url);
						resourceActionDetails.put("action", "invokeMenuAction");
						resourceActionDetails.put("emberAction", "showUserActionInDialog");
						resourceActionDetails.put("width", "720");
					}else{
						resourceActionDetails.put("onMouseOverMethod","Tip('"+I18NUserUtil.getMsg("jsp.resources.CreateResource.SSPE_not_supported_due_to_dns",2)+"',this);");
						resourceActionDetails.put("onMouseOutMethod","UnTip(this);");
						resourceActionDetails.put("class","disable");
					}
				}else{
					resourceActionDetails.put("title", I18NUserUtil.getMsg("jsp.resources.CreateResource.Configure_Privilege_Accounts"));
					resourceActionDetails.put("pmpqaattr", "ConfigPassReset");
					resourceActionDetails.put("onMouseOverMethod","Tip('"+I18NUserUtil.getMsg("jsp.resources.CreateResource.SSPE_not_supported",2)+"',this);");
					resourceActionDetails.put("onMouseOutMethod","UnTip(this);");
					resourceActionDetails.put("class","disable");
				}
			}
			// Runs whether or not the role check passed; without the role the object inserted at
			// index 3 is the empty one created above.
			addToPosition(3, resourceActionDetails, resourceActionsArray);
		}
		// Filtering runs after all insertions so a hidden title is removed wherever it ended up in
		// the array.
		resourceActionsArray = handleKubeResourceActions(osType, resourceActionsArray);
		return checkRoleNameAndExcludeMenu(resourceActionsArray, request);		
	}
		
	// Inserts the entry at pos (clamped to the array length), shifting later entries one place right.
	public void addToPosition(int pos, JSONObject resourceActionDetails, JSONArray resourceActionsArray){
		if(pos > resourceActionsArray.length()){
			pos = resourceActionsArray.length();
		}
		// Walking from the end downwards copies each element before its source slot is
		// overwritten; going upwards would duplicate one element across the tail.
		for(int position=resourceActionsArray.length();position>pos;position--){
			resourceActionsArray.put(position, resourceActionsArray.get(position-1));
		}
		resourceActionsArray.put(pos,resourceActionDetails);
	}
	/**
	 * Builds the account menu from the parent list taken without role checks, inserts the download
	 * and privilege-elevation entries, adds Kubernetes secret mapping and adjustments, then
	 * filters hidden titles and applies the role check last.
	 */
	public JSONArray getResourceActionsMenuJson(HttpServletRequest request) throws JSONException,Exception
	{
		String dnsName = request.getParameter(iPTRX_DNSN);
		String sysName = request.getParameter(iPTRX_RNAME);
		String osType = request.getParameter(iPTRX_OSTYPE);
		Long userID = PersistenceHandler.getUserId(request);
		String menuItemName = request.getParameter("menuItemName");
		String syncType=ResourceUtils.getSyncType(osType);
		String isConnActions = request.getParameter("isConnActions");
		
		JSONArray accountActionsArray=HomeTabViewUtils.getResourceActionsMenuJsonExcludeRoleCheck(request);
		JSONObject accountActionDetails=new JSONObject();
		String accessType = null;
		// Unlike the resource menu, databases other than MSSQL and PGSQL use PTRX_ATYPE here
		// without passing it through getAccessType.
		if(PersistenceHandler.isMSSQL)
		 {	
			if(request.getParameter(PAMTabViewUtils.iSAT)!=null)
			{
				accessType=request.getParameter(iSAT);
				accessType=getAccessType(accessType);
			}
			else
					accessType=request.getParameter("PTRX_ATYPE");		
		}	
		else if (PersistenceHandler.isPGSQL)
		{
			
				accessType=request.getParameter("PTRX_ATYPE");
				accessType=getAccessType(accessType);			
		}
		else
		{        
				accessType=request.getParameter(PAMTabViewUtils.iPTRX_ATYPE);        
		}
		Long resourceId = Long.parseLong(request.getParameter(iPTRX_RID));
		// A missing account id defaults to 0, which is then used for the name lookup and the
		// download and secret-mapping urls.
		Long accountId = Long.parseLong(request.getParameter(iPTRX_AID) != null ? request.getParameter(iPTRX_AID) : "0");
		String[] accountNames= PersistenceHandler.getAccountName(PersistenceHandler.getPasswordId(accountId));
		// When no account name is found, the localized not-available message is used, which only
		// appears in the Linux dialog title.
		String accountName = accountNames != null ? accountNames[0] : I18NUtil.getMsg("java.AddAccountAction.NA");
		String serverName = ClientUtil.getServerName();
		String serverPort = ClientUtil.getServerPort();
		// The download and elevation entries are skipped whenever isConnActions has any non-empty
		// value; the Kubernetes steps below still run.
		if(isConnActions == null || "".equals(isConnActions)) {
			if(!ClientUtil.isSlave())
			{
				accountActionDetails.put("roleName", Roles.FeatureRole.get("AllUsers").roleName);
				accountActionDetails.put("title", I18NUserUtil.getMsg("java.admin.Download.Account.Details"));
				// The download url carries this server's name and port from ClientUtil along with
				// the resource and account ids; it is inserted at index 4.
				accountActionDetails.put("url", "/AccountDetailsDownloadDialog.ec?RESOURCEID="+resourceId+"&ACCOUNTID="+accountId+"&SERVERNAME="+serverName+"&SERVERPORT="+serverPort);
				accountActionDetails.put("action", "invokeMenuAction");
				accountActionDetails.put("emberAction", "showUserActionInDialog");
				accountActionDetails.put("width", "400");
				accountActionDetails.put("category","copyPasscard");
				addToPosition(4, accountActionDetails, accountActionsArray);
				accountActionDetails = new JSONObject();
			}
			if("ResourceActionsPasswordViewItem".equals(menuItemName)){
				boolean requestUserInRole = request.isUserInRole("PasswordReset_Remote");
				if("linux".equalsIgnoreCase(syncType)) {
					requestUserInRole = request.isUserInRole("SelfServicePrivilegeElevationForLinux");
				}
				// Beyond the role, the caller needs access type equal to their own user id as
				// text, "owned" or "complete"; for user 42, access type "42" passes and "readonly"
				// fails.
				requestUserInRole = requestUserInRole && ((accessType!=null && (accessType.equals(userID.toString()) || "owned".equals(accessType) || "complete".equals(accessType))));
				if(requestUserInRole){
					boolean disableConfigureSSPE=false;
					if(!"windows".equalsIgnoreCase(syncType) && !"windowsdomain".equalsIgnoreCase(syncType) && !"linux".equalsIgnoreCase(syncType)){
						disableConfigureSSPE = true;
					}
					if(!disableConfigureSSPE){
						String url = "/SSPEAccountSelect.ec?RESOURCEID="+resourceId;
						accountActionDetails.put("title", I18NUserUtil.getMsg("java.role.self_service_privilege_elevation"));
						accountActionDetails.put("pmpqaattr", "ConfigSPPE");
						accountActionDetails.put("category", "editResource");
						// Linux switches both the url and the required role; windows and
						// windowsdomain share the SSPEAccountSelect page with the password-reset
						// role.
						if(!"linux".equalsIgnoreCase(syncType)){
							accountActionDetails.put("roleName",Roles.FeatureRole.get("PasswordReset_Remote").roleName);
						}else{
							url= "/SSPEAccountSelectLinux.ec?RESOURCEID="+resourceId;
							accountActionDetails.put("roleName",Roles.FeatureRole.get("SelfServicePrivilegeElevationForLinux").roleName);
						}
						// Active only with a non-empty DNS name, which here comes from the request
						// parameter rather than a persistence lookup.
						if(dnsName!=null && !dnsName.isEmpty()){					
							accountActionDetails.put("dialogTitle", I18NUserUtil.getMsg("jsp.resources.CreateResource.Configure_Privilege_Accounts_fullform") + " - " + PasstrixliteUtil.encodeHTML(sysName));					
							accountActionDetails.put("url", url);
							accountActionDetails.put("action", "invokeMenuAction");
							accountActionDetails.put("emberAction", "showUserActionInDialog");
							accountActionDetails.put("width", "720");
						}else{
							accountActionDetails.put("onMouseOverMethod","Tip('"+I18NUserUtil.getMsg("jsp.resources.CreateResource.SSPE_not_supported_due_to_dns",2)+"',this);");
							accountActionDetails.put("onMouseOutMethod","UnTip(this);");
							accountActionDetails.put("class","disable");
						}
					}else{
						accountActionDetails.put("title", I18NUserUtil.getMsg("jsp.resources.CreateResource.Configure_Privilege_Accounts"));
						accountActionDetails.put("pmpqaattr", "ConfigPassReset");
						accountActionDetails.put("onMouseOverMethod","Tip('"+I18NUserUtil.getMsg("jsp.resources.CreateResource.SSPE_not_supported",2)+"',this);");
						accountActionDetails.put("onMouseOutMethod","UnTip(this);");
						accountActionDetails.put("class","disable");
						accountActionDetails = new JSONObject();
					}
				}
				// Inserted at index 3 after the download entry at 4, so the download entry moves
				// to index 5.
				addToPosition(3, accountActionDetails, accountActionsArray);
			}else if("AccountActionsPasswordViewItem".equals(menuItemName)){
				// An ephemeral account returns a one-entry array holding only a disabled notice,
				// skipping the download entry, the Kubernetes steps and the role filter.
				boolean isEphemeralAccount = EphemeralUtils.isAccountEphemeral(accountId);
				if(isEphemeralAccount){
					accountActionDetails.put("title", I18NUserUtil.getMsg("java.ephemeral.menu.action"));
					accountActionDetails.put("class","disable");
					return new JSONArray().put(accountActionDetails);
				}
				// The account-level entry depends only on the Linux elevation role, so Windows
				// accounts always reach the disabled branch when the role and access checks pass.
				boolean requestUserInRole = request.isUserInRole("SelfServicePrivilegeElevationForLinux");
				requestUserInRole = requestUserInRole && ((accessType!=null && (accessType.equals(userID.toString()) || "owned".equals(accessType) || "complete".equals(accessType))));
				if(requestUserInRole){
					boolean disableConfigureSSPE=false;
					if(!"linux".equalsIgnoreCase(syncType)){
						disableConfigureSSPE = true;
					}
					if(!disableConfigureSSPE){
						// The account-level url adds ACCOUNTID so the dialog targets this one
						// account rather than the whole resource.
						String url = "/SSPEAccountSelectForAccount.ec?RESOURCEID="+resourceId+"&ACCOUNTID="+accountId;
						accountActionDetails.put("title", I18NUserUtil.getMsg("java.role.self_service_privilege_elevation"));
						accountActionDetails.put("category", "editResource");
						accountActionDetails.put("roleName",Roles.FeatureRole.get("SelfServicePrivilegeElevationForLinux").roleName);
						if(dnsName!=null && !dnsName.isEmpty()){					
							// The dialog title joins resource and account name with a backslash
							// before HTML-encoding, so neither name can inject markup.
							accountActionDetails.put("dialogTitle", I18NUserUtil.getMsg("jsp.resources.CreateResource.Configure_Privilege_Accounts_fullform") + " - " + PasstrixliteUtil.encodeHTML(sysName + "\\" + accountName));					
							accountActionDetails.put("url", url);
							accountActionDetails.put("action", "invokeMenuAction");
							accountActionDetails.put("emberAction", "showUserActionInDialog");
							accountActionDetails.put("width", "720");
						}else{
							accountActionDetails.put("onMouseOverMethod","Tip('"+I18NUserUtil.getMsg("jsp.resources.CreateResource.SSPE_not_supported_due_to_dns",2)+"',this);");
							accountActionDetails.put("onMouseOutMethod","UnTip(this);");
							accountActionDetails.put("class","disable");
						}
					}else{
						accountActionDetails.put("title", I18NUserUtil.getMsg("jsp.resources.CreateResource.Configure_Privilege_Accounts"));
						accountActionDetails.put("onMouseOverMethod","Tip('"+I18NUserUtil.getMsg("jsp.resources.CreateResource.SSPE_not_supported",2)+"',this);");
						accountActionDetails.put("onMouseOutMethod","UnTip(this);");
						accountActionDetails.put("class","disable");
						accountActionDetails = new JSONObject();
					}						
				}
				addToPosition(3, accountActionDetails, accountActionsArray);
			}
		}
		// Mapping is added before the Kubernetes filters so those filters and the role check also
		// see it.
		addKubernetesSecretsMapping(osType, accountActionsArray, resourceId, accountId);
		loadKubernetesChanges(osType, accountActionsArray, menuItemName, accessType);
		// Returns a new filtered array for Kubernetes; callers must use the returned value, as the
		// original array keeps the hidden entries.
		accountActionsArray = handleKubeAccountActions(osType, accountActionsArray);
		return checkRoleNameAndExcludeMenu(accountActionsArray, request);
	}
	
	/**
	 * Applies Kubernetes-only changes for menus outside the listed ones; any exception, including
	 * one from a null access type, is logged and the array is left as modified so far.
	 */
	private static void loadKubernetesChanges(String osType, JSONArray accountActionsArray, String menuItemName, String accessType) {
		try {		
			if("Kubernetes".equals(osType)) {
				JSONObject accountActionDetails = new JSONObject();
				List<String> menuItemNames = Arrays.asList("ResourceActionsPasswordViewItem","sshPrivateKeyMenuItem","ConnectionActionsMenuItem","ConnectionActionsPasswordViewItem");
				// The listed menu items are left untouched; only other menus get the append and
				// history relabel.
				if(!menuItemNames.contains(menuItemName) ) {
					if(accessType.equals("readonly") || accessType.equals("0")) {
						accountActionsArray.put(accountActionDetails);
						accountActionDetails = new JSONObject();
					}
					// Relabels the password history entry for Kubernetes menus, whatever the
					// access type.
					updateHistoryLabelName(accountActionsArray);
				}
			}
		}catch(Exception exce) {
			LOGGER.log(Level.SEVERE,"Exception in loadKubernetesChanges" , exce);
		}
}

	/**
	 * Adds a secret-association entry at index 12 for non-Kubernetes resources on a non-slave
	 * server; any exception is logged and the menu is returned without it.
	 */
	private void addKubernetesSecretsMapping(String osType, JSONArray accountActionsArray, Long resourceId, Long accountId) {
		try {
			if(!ClientUtil.isSlaveServer()) {
				JSONObject accountActionDetails = new JSONObject();
				if(!"Kubernetes".equals(osType)) {
					accountActionDetails.put("roleName", Roles.FeatureRole.get("Secret_Association").roleName);
					accountActionDetails.put("title", I18NUserUtil.getMsg("java.role.language.category.Container_Platforms_K8s_Secret_Association"));
					accountActionDetails.put("url", "/AddSecretMapping.ec?resourceId="+resourceId+"&accountId="+accountId);
					accountActionDetails.put("width", "900");
					accountActionDetails.put("category", "accessControl");
					// With no Kubernetes cluster present the entry is disabled with a tooltip and
					// has no action, so clicking does nothing even though the url is set.
					if(!KubernetesUtils.isAnyClusterPresent()) {
						accountActionDetails.put("class","disable");
						accountActionDetails.put("onMouseOverMethod","Tip('"+I18NUserUtil.getMsg("java.admin.Integrations.Container_Platforms.Kubernetes_Enable_Integration")+"',this);");
						accountActionDetails.put("onMouseOutMethod","UnTip(this);");
					}
					else {
						accountActionDetails.put("action", "invokeMenuAction");
						accountActionDetails.put("emberAction", "showUserActionInDialog");
					}
					// Index 12 is clamped by addToPosition, so on a shorter array the entry is
					// appended at the end.
					addToPosition(12, accountActionDetails, accountActionsArray);
					accountActionDetails = new JSONObject();
				}
			}
		} catch(Exception ex) {
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
		}
	}
	
	/**
	 * Matching is by the localized display text, built by concatenating the password and history
	 * messages, so it only works in the same locale the parent used for that title.
	 */
	private static void updateHistoryLabelName(JSONArray accountActionsArray) throws Exception {
		for(Object array : accountActionsArray) {
			// Every element must be a JSONObject; anything else throws ClassCastException, which
			// loadKubernetesChanges catches and logs.
			JSONObject accountAction = (JSONObject)array;
			if(!accountAction.has("title")) {
				continue;
			}
			String titleKey = accountAction.getString("title");
			String labelName = I18NUserUtil.getMsg("java.ChartController.Password") + I18NUserUtil.getMsg("java.GeneralTransformer._History");
			if(titleKey.equals(labelName)) {
				labelName = I18NUserUtil.getMsg("java.admin.integrations.Container_Platforms_Kubernetes.Secret_History") + I18NUserUtil.getMsg("java.GeneralTransformer._History");
				accountAction.put("title", labelName);
				// Only the first matching entry is renamed; later entries with the same title are
				// left unchanged.
				break;
			}
		}
	}
	
	/**
	 * For Kubernetes (case-insensitive) returns a new array without the copy, move, add and edit
	 * account entries; other OS types get the original array unchanged.
	 */
	private static JSONArray handleKubeAccountActions(String osType, JSONArray accountActionsArray) {
		JSONArray accountActionsArrayCopy = new JSONArray();
		if("Kubernetes".equalsIgnoreCase(osType)) {
			for(Object array : accountActionsArray) {
				JSONObject accountAction = (JSONObject)array;
				// Entries without a title are never copied, so the Kubernetes result drops them as
				// well as the hidden ones.
				if(accountAction.has("title")) {
					String titleKey = accountAction.getString("title");
					try {
						// The hide list is rebuilt for every entry; if a message lookup throws,
						// that entry is logged and omitted.
						ArrayList hideList = new ArrayList(Arrays.asList(I18NUserUtil.getMsg("pmp.mid.Copy_Account"),I18NUserUtil.getMsg("pmp.mid.Move_Account"),I18NUserUtil.getMsg("pmp.vct.sAdd_Accounts"),I18NUserUtil.getMsg("java.GeneralTransformer.Edit_Account")));
						if(!hideList.contains(titleKey))
							accountActionsArrayCopy.put(accountAction);
					}catch(Exception ex){
						LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
					}
				}
			}
			return accountActionsArrayCopy;
		}
		return accountActionsArray;
	}
	
	/**
	 * Same filtering as for accounts but hides only the add-accounts entry, and likewise drops
	 * untitled entries and any entry whose lookup throws.
	 */
	private static JSONArray handleKubeResourceActions(String osType, JSONArray resourceActionsArray) {
		JSONArray resourceActionsArrayCopy = new JSONArray();
		if("Kubernetes".equalsIgnoreCase(osType)) {
			for(Object array : resourceActionsArray) {
				JSONObject accountAction = (JSONObject)array;
				if(accountAction.has("title")) {
					String titleKey = accountAction.getString("title");
					try {
						ArrayList hideList = new ArrayList(Arrays.asList(I18NUserUtil.getMsg("pmp.vct.sAdd_Accounts")));
						if(!hideList.contains(titleKey))
							resourceActionsArrayCopy.put(accountAction);
					}catch(Exception ex){
						LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
					}
				}
			}
			return resourceActionsArrayCopy;
		}
		return resourceActionsArray;
	}
}
