/*
 * Builds the JSON model the client renders for several agent-related views, choosing a branch by
 * the view name from the ViewContext and filling formDetails with template and layout names plus
 * view data. For the self-service privilege elevation account views it reads the resource's sync
 * type. For Windows it assembles account types, saved and domain accounts, allowed applications
 * and shared domain resources; for Linux it gathers local accounts and command groups split into
 * mapped and unmapped ones. The application and agent management views only get layout keys,
 * request parameters or stored application details. Unrecognized view names yield an empty object.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPNotificationUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.controller.FormController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.pam.PAMConnector;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.Row;
import com.calvodex.amp.utils.CommandControlUtils;
import com.calvodex.pam360.privilegeelevation.SSPELinuxDBUtil;
import com.calvodex.pam360.privilegeelevation.SSPrivilegeElevationUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentViewController extends DefaultViewController {
	
    private static final Logger LOGGER = Logger.getLogger(FormController.class.getName());
	
	private static Hashtable<String, String> mspCriteriaDetails = new Hashtable<>();

	/**
	 * Updates the view model of the given view context.
	 * 
	 * @param viewCtx which is a View Context Instance
	 */

	public void updateViewModel(ViewContext viewCtx) throws Exception{
		super.updateViewModel(viewCtx);

	}
	 
	/**
	 * 
	 * This method is used to get eventual model in the viewcontext and
	 * add additional parameters to model, returned as JSON Object to the client view.
	 * 
	 * @param viewContext: which is a ViewContext Instance
	 * 
	 * @return JSONObject that contains the details of the object
	 * 
	 */

	public JSONObject getModelAsJSON(ViewContext viewContext) throws Exception{
		HttpServletRequest request = viewContext.getRequest();
		String viewName = viewContext.getModel().getViewName();
		// The caller's user ID is used only to look up the Windows domain resources shared with
		// that user.
		Long userId = PersistenceHandler.getUserId(request);

		JSONObject formDetails = new JSONObject();
		// The CSRF cookie value is passed only into the ManageApplicationListDetailsView model, as
		// pmpcp.
		String pmpcp = SecurityUtil.getCSRFCookie(request);

		JSONObject additionalData = new JSONObject();
		String[] resIds = new String[0];
		String[] agentIds = new String[0];
		String demoClass = "";
		if (ClientUtil.isDemo) {
			demoClass = " disable disabled";
		}
		// These three view names share one builder; the layout that results depends on the
		// resource's sync type, not on the view name.
		if(("SSPEAccountSelect").equals(viewName) || ("SSPEAccountSelectForAccount").equals(viewName) || ("SSPEAccountSelectLinux").equals(viewName)){
			String resourceId = request.getParameter("RESOURCEID");
			String accountId  = request.getParameter("ACCOUNTID");
			boolean isAccountLevel  =  false;
			// An ACCOUNTID parameter switches to account level, which only the Linux branch uses
			// for its mappings, exclusions and ID/LEVEL keys.
			if(accountId != null)
			{
				isAccountLevel = true;
			}
			formDetails.put("templateName" ,"components/subForm");
			
			// Parsed outside any try, so a missing or non-numeric RESOURCEID propagates as an
			// exception to the caller of this method.
			Long resourceIdLongValue = Long.parseLong(resourceId);
			Long accountIdLongValue = -1L;
			String currentAccount = null;
			if(isAccountLevel)
			{
				accountIdLongValue = Long.parseLong(accountId);
				String[] accountNames =  PersistenceHandler.getAccountName(PersistenceHandler.getPasswordId(accountIdLongValue));
				// currentAccount is the first name returned for the account, or null when none is
				// found; the Linux branch uses it to leave that account out of the local list.
				currentAccount =  (accountNames.length != 0) ? accountNames[0] : null ;
			}
			String syncType = PersistenceHandler.getSyncType(resourceIdLongValue);
			// Sync types other than windows, windowsdomain and linux add nothing beyond
			// templateName.
			if("windows".equalsIgnoreCase(syncType) || "windowsdomain".equalsIgnoreCase(syncType))
			{
				formDetails.put("layoutName" ,"components/addSspeAccount");
				formDetails.put("buttonText",I18NUserUtil.getMsg("jsp.importusers.RadiusHome.Configure"));
				
				JSONObject selectedAccountJSON = PAMConnector.pamAccess.getResElevationAccountID(Long.parseLong(resourceId));
				// Defaults apply when no elevation account is saved: domain type, no account name
				// and -1 as domain resource, and the button keeps the Configure text.
				Long selectedDomainResourceID = -1L;
				String selectedAccountType = "DOMAIN";
				String selectedAccountName = null;
				JSONArray allowedListArray = new JSONArray();
				try {
					// A successful lookup means a configuration exists, so its saved type, account
					// and domain resource replace the defaults and the button reads Update.
					if(selectedAccountJSON.has("IS_SUCCESS") && (boolean)selectedAccountJSON.get("IS_SUCCESS"))
					{
						if(selectedAccountJSON.has("ACCOUNTYPE"))
						{
							selectedAccountType = (String)selectedAccountJSON.get("ACCOUNTYPE");
						}
						if(selectedAccountJSON.has("ACCOUNTID"))
						{
							selectedAccountName = PMPUtils.getAccountName((Long)selectedAccountJSON.get("ACCOUNTID"));
						}
						if(selectedAccountJSON.has("DOMAINRESOURCEID"))
						{
							selectedDomainResourceID = (Long)selectedAccountJSON.get("DOMAINRESOURCEID");
						}
						formDetails.put("buttonText",I18NUserUtil.getMsg("mc.components.Update"));

					}
		
					// If anything in this try throws, the error is only logged and the allowed
					// list stays an empty array.
					ArrayList<JSONObject> allowedFileList = SSPrivilegeElevationUtil.getApplicationDetailswithResourceMappingStatus(Long.parseLong(resourceId));
					allowedListArray = new JSONArray(allowedFileList);
				}
				catch(Exception ex){
					LOGGER.severe("Exception in SSPEAccountSelect" + ex);
				}
		
				//Account Type , This value is used in Model on UI
					JSONArray accountTypes = new JSONArray();
				JSONObject domainAccountType = new JSONObject();
				domainAccountType.put("VALUE", I18NUserUtil.getMsg("java.agent.sspe.domainaccount"));
				domainAccountType.put("TYPE", "sspedomainaccount");
				// Exactly one of the two entries is marked selected: domain when the saved type is
				// DOMAIN, local for any other value.
				domainAccountType.put("ISSELECTED", ("DOMAIN".equals(selectedAccountType) ==  true));
				accountTypes.put(domainAccountType);
				JSONObject localAccountType = new JSONObject();
				localAccountType.put("VALUE", I18NUserUtil.getMsg("java.agent.sspe.localaccount"));
				localAccountType.put("TYPE", "sspelocalaccount");
				localAccountType.put("ISSELECTED", !("DOMAIN".equals(selectedAccountType) ==  true));
				accountTypes.put(localAccountType);
				
				formDetails.put("ACCOUNTTYPES", accountTypes);
		
				//Allowed file List is used to show the files in Model used in privilege elevation
				formDetails.put("ALLOWEDFILELIST", allowedListArray);
		
				//User Account List are the accounts saved
				ArrayList<String> userAccounts = PersistenceHandler.getUserAccounts(resourceId);
				// Null or empty names among the resource's accounts are skipped; the entry
				// matching the saved account name is marked selected.
				JSONArray sspeuseraccounts = new JSONArray();
				for(String account:userAccounts){
					if(account!=null && !account.isEmpty()){
						JSONObject sspeUserAccount = new JSONObject();
						sspeUserAccount.put("ACCOUNTNAME", account);		
                        sspeUserAccount.put("ISSELECTED", account.equals(selectedAccountName) ==  true);
						sspeuseraccounts.put(sspeUserAccount);
					}
				}
				//Domain user accounts 
				JSONArray domainSSPEUserAccounts = new JSONArray();
				// For DOMAIN the account list is reloaded from the selected domain resource, whose
				// ID is -1 when nothing is saved; only this case fills SSPEDomainUserAccounts.
				if("DOMAIN".equals(selectedAccountType))
				{
					userAccounts = PersistenceHandler.getUserAccounts(selectedDomainResourceID);

					formDetails.put("UserAccountStyle","display:none");
					formDetails.put("DomainAccountStyle","display:inline");
					for(String account:userAccounts){
						if(account!=null && !account.isEmpty()){
							JSONObject domainSSPEUserAccount = new JSONObject();
							domainSSPEUserAccount.put("ACCOUNTNAME", account);		
							domainSSPEUserAccount.put("ISSELECTED", account.equals(selectedAccountName) ==  true);
							domainSSPEUserAccounts.put(domainSSPEUserAccount);
						}
					}
				}
				else if("LOCAL".equals(selectedAccountType))
				{
					// Only LOCAL shows the user account block; DOMAIN and any other type show the
					// domain block instead.
					formDetails.put("UserAccountStyle","display:inline");
					formDetails.put("DomainAccountStyle","display:none");
				}
				else
				{
					formDetails.put("UserAccountStyle","display:none");
					formDetails.put("DomainAccountStyle","display:inline");

				}			
				formDetails.put("RESOURCEID", resourceId);

				formDetails.put("SSPEUserAccounts",sspeuseraccounts);
				formDetails.put("SSPEDomainUserAccounts",domainSSPEUserAccounts);
		
				//Domain resources list
				Hashtable sharedResourceTable = PMPNotificationUtils.getSharedResourceName(userId,request);
				Hashtable windowsDomainResourceTypeSharedResourceName = ResourceUtils.getResTypeSharedResourceName(sharedResourceTable,"WindowsDomain");
				Set winkeys = windowsDomainResourceTypeSharedResourceName.keySet();
				int winsize = winkeys.size();
				// The loop count is the key count divided by four, e.g. 12 keys give indices 0 to
				// 2 for the resName and resId lookups; integer division drops any remainder.
				int winiSize = winsize/4;
					
				JSONArray sspeDomainResources = new JSONArray();
				for(int i=0 ; i<winiSize;i++) 
				{	
					String win_resName = (String)windowsDomainResourceTypeSharedResourceName.get("resName" + i);
					Long win_resId = (Long)windowsDomainResourceTypeSharedResourceName.get("resId" + i);
					JSONObject domainResource  = null;
					// Entries with a blank name, no ID, or the ID of the resource being configured
					// are skipped; IsSelected marks the saved domain resource.
					if(win_resName != null && !"".equals(win_resName.trim()))
					{
						if(win_resId != null  && !win_resId.equals(resourceIdLongValue))
						{
							domainResource = new JSONObject();
							domainResource.put("ResourceName",win_resName);
							domainResource.put("ResourceID",win_resId);
							boolean isSelected = (win_resId.longValue() == selectedDomainResourceID.longValue());
							domainResource.put("IsSelected",isSelected);
						}
					}
					if(domainResource != null)
					{
						sspeDomainResources.put(domainResource);
					}
				}
				formDetails.put("SSPEDomainResources",sspeDomainResources);
			}
			else if("linux".equalsIgnoreCase(syncType))
			{
				formDetails.put("layoutName" ,"components/add-sspe-for-linux");
				formDetails.put("buttonText",I18NUserUtil.getMsg("jsp.importusers.RadiusHome.Configure"));
				
				Long selectedSspeResourceId = -1l;
				String selectedAccountType = "LOCAL";
				String selectedAccountName = null;
				// Linux defaults mean no saved account (-1 IDs, null name), in which case
				// selectedAccountName and selectedAccountId are left out of the model.
				Long selectedSspeAccountId = -1L;
				JSONObject selectedAccountJSON = new JSONObject();
				try
				{
					JSONArray allCommandGroups = new JSONArray();
					List<Long> selectedCommandGroupIds = new ArrayList<Long>();

					JSONObject commandsGroupJSON = CommandControlUtils.getAllCommandsGroup();
					// Command groups stay empty unless the lookup reports isSuccess and includes
					// commandsGroup.
					if(commandsGroupJSON.has("isSuccess") && commandsGroupJSON.getBoolean("isSuccess") && commandsGroupJSON.has("commandsGroup"))
					{
						allCommandGroups =  (JSONArray) commandsGroupJSON.get("commandsGroup");
					}
					// Resource level reads the mappings and the saved account for RESOURCEID;
					// account level reads them for ACCOUNTID instead.
					if(!isAccountLevel)
					{
						selectedCommandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForResource(resourceIdLongValue);
						selectedAccountJSON = PAMConnector.pamAccess.getResElevationAccountID(Long.parseLong(resourceId));
					}
					else
					{
						selectedCommandGroupIds = SSPELinuxDBUtil.getMappedCommandGroupIdsForAccount(accountIdLongValue);
						selectedAccountJSON = SSPELinuxDBUtil.getSelectedSSPEAccountForAccount(accountId);

					}
					// A successful lookup switches the button to Update even when no ACCOUNTID
					// comes back.
					if(selectedAccountJSON.has("IS_SUCCESS") && (boolean)selectedAccountJSON.get("IS_SUCCESS"))
					{
						 if(selectedAccountJSON.has("ACCOUNTID"))
						{
						 selectedSspeAccountId =  (Long)selectedAccountJSON.get("ACCOUNTID");
						 
						 selectedAccountName = PMPUtils.getAccountName(selectedSspeAccountId);
						}
						formDetails.put("buttonText",I18NUserUtil.getMsg("mc.components.Update"));
					}
					ArrayList<JSONObject> allCommandGroupsList = new ArrayList<>();
					for(int i = 0 ; i<allCommandGroups.length() ; i++)
					{
						allCommandGroupsList.add( (JSONObject)allCommandGroups.get(i));
					}
					// Every group starts as non-associated, and a group whose commandGroupId is in
					// the mapped list moves to associated, e.g. groups 1, 2, 3 with mapping [2]
					// give associated [2] and non-associated [1, 3]. The remove call takes out the
					// same object instance read from the full list.
					ArrayList<JSONObject> nonAssociatedCommandGroups = new ArrayList<>(allCommandGroupsList);
					ArrayList<JSONObject> associatedCommandGroups = new ArrayList<>();
					for(JSONObject jsonObject : allCommandGroupsList)
					{
						if(jsonObject.has("commandGroupId") && (selectedCommandGroupIds.contains(jsonObject.getLong("commandGroupId"))))
						{
							nonAssociatedCommandGroups.remove(jsonObject);
							associatedCommandGroups.add(jsonObject);
						}
					}
					
					if(selectedAccountName != null)
					{
						formDetails.put("selectedAccountName", selectedAccountName);
						formDetails.put("selectedAccountId", selectedSspeAccountId);
					}
					// Local user accounts, leaving out the selected SSPE account and, at account level, the current account
					String finalSelectedAccountName = selectedAccountName; 
					boolean finalIsAccountLevel = isAccountLevel;
					String finalCurrentAccount = currentAccount;
					
					// The saved SSPE account is excluded only when one exists; the account being
					// configured is excluded only at account level and only when its name is
					// known.
					Predicate<Row> removeSelectedAccountPredicate = row -> finalSelectedAccountName == null || !finalSelectedAccountName.equals(row.getString("LOGINNAME"));
					Predicate<Row> removeCurrentAccountPredicate = row ->  (!finalIsAccountLevel || finalCurrentAccount == null || !finalCurrentAccount.equals(row.getString("LOGINNAME")));

					
					// requireNonNull throws when the resource has no account data object, which
					// the catch below logs, leaving the remaining keys of this model unset.
					JSONArray localAccountsJSONArray = Objects.requireNonNull(PersistenceHandler.getUserAccountDO(resourceIdLongValue))
							.getRowsAsStream("Ptrx_Account")
							.filter(removeSelectedAccountPredicate)
							.filter(removeCurrentAccountPredicate)
							.map(row -> 
								new JSONObject().
									put("accountId", row.getLong("ACCOUNTID")).
									put("accountName", row.getString("LOGINNAME"))
							)
							.collect(Collector.of(JSONArray::new, JSONArray::put, JSONArray::put));
					
					formDetails.put("localAccounts",new JSONArray(localAccountsJSONArray));
					formDetails.put("associatedCommandGroups", new JSONArray(associatedCommandGroups));
					formDetails.put("nonAssociatedCommandGroups", new JSONArray(nonAssociatedCommandGroups));
					// ID and LEVEL tell the form which entity the settings belong to; RESOURCEID
					// is added only at account level because ID already holds it at resource
					// level.
					if(isAccountLevel){
						formDetails.put("ID", accountId);
						formDetails.put("LEVEL", "ACCOUNT");
						formDetails.put("RESOURCEID", resourceId);
					}else{
						formDetails.put("ID", resourceId);
						formDetails.put("LEVEL", "RESOURCE");
					}
				}
				catch(Exception ex){
					// Any failure in this block is only logged, so the view may get a model with
					// some keys missing.
					LOGGER.severe("Exception in SSPEAccountSelect - Linux" + ex);
				}
			}
			
	}
	else if("ManageApplicationListDetailsView".equals(viewName)) {
		formDetails.put("layoutName", "components/ManageApplicationListDetails");
	    formDetails.put("viewTitle", I18NUserUtil.getMsg("java.admin.admin.Commands"));
		formDetails.put("pmpcp", pmpcp);
		formDetails.put("templateName", "components/subForm");
		formDetails.put("ISPAM",FeatureEditionMapper.isPAM());
	}
	else if("addApplicationDetails".equals(viewName)){
		// The add, edit and delete views share one layout, and the addApplicationDetails or
		// deleteApplicationDetails flag tells it which form to show.
		formDetails.put("addApplicationDetails", true);
		formDetails.put("templateName", "components/subForm");
		formDetails.put("layoutName", "add-application-details-template");
	}
	else if("EditApplicationData".equals(viewName)){
		String appID = request.getParameter("APPID");
		// All keys of the stored application details are copied into the model before appID and
		// the form flags are set, so those later keys win on a name clash.
		JSONObject json = SSPrivilegeElevationUtil.getApplicationDetails(appID);
		 Iterator it = json.keys();
		    while (it.hasNext()) {
		        String key = (String) it.next();
		        formDetails.put(key, json.get(key));
		    }
		
		formDetails.put("appID", appID);
		formDetails.put("addApplicationDetails", true);
		formDetails.put("templateName", "components/subForm");
		formDetails.put("layoutName", "add-application-details-template");
	}
	else if("deleteApplicationDetails".equals(viewName)){
		// All APPID values are read, so several applications can be passed for deletion at once.
		String []appID = AuthorizationUtil.getParameterValues(request, "APPID");
		formDetails.put("appID",appID);
		formDetails.put("deleteApplicationDetails", true);
		formDetails.put("templateName", "components/subForm");
		formDetails.put("layoutName", "add-application-details-template");
	}
	else if("ManageZTAgents".equals(viewName)){
		formDetails.put("templateName", "components/subForm");
		formDetails.put("layoutName","components/ManageZTAgentsLayout");
		formDetails.put("helpText",I18NUtil.getMsg("java.agent.ManageAgents.HelpText"));
		formDetails.put("title",I18NUtil.getMsg("java.adminTab.Manage_ZT_Agents"));
	}
	return formDetails;


}

}
