/*
 * Builds the self-service privilege elevation query reports, numbered 1400 to 1402, into a static
 * map and hands them to QueryReportsPopulator. It follows the same pattern as SSHCommandControl:
 * constructReports replaces the map, then fills it through mapReportDetails, which accepts only
 * IDs from 1400 up to 1599. populateReports and getReportsHashMap each rebuild the map before
 * using it.
 */
package com.calvodex.pam360.reports.queryreports;

import com.adventnet.passtrix.reports.CustomReportDetails;
import com.adventnet.passtrix.reports.CustomReportUtils;
import com.adventnet.passtrix.reports.QueryReportHandler;
import com.adventnet.passtrix.reports.QueryReportUtils;
import com.adventnet.passtrix.reports.queryreports.QueryReportsPopulator;

import java.util.HashMap;

public class SelfServicePrivilege implements QueryReportHandler {

	/**
	 * Shared by every instance; it is null until constructReports runs.
	 */
	protected static HashMap<Long, CustomReportDetails> self_Service_Privilege = null;
	/**
	 * Starts right after the SSH Command Control block (1200 to 1399), so the two blocks do not
	 * overlap.
	 */
	public static final Long SELF_SERVICE_PRIVILEGE_REPORT_START_ID = 1400L;

	/**
	 * Has no state of its own; everything lives in the static map.
	 */
	public SelfServicePrivilege() {
	}
	// Construct Query Reports Specific to Self Service Privilege Elevation
	public void constructReports()
	{
		// Each call starts from an empty map, so duplicate or stale entries from earlier calls
		// never carry over.
		self_Service_Privilege = new HashMap<Long, CustomReportDetails>();
		// A fresh instance can fill the map because the map is static.
		QueryReportHandler object = new SelfServicePrivilege();
		
//		(1400-1402)
		object.mapReportDetails(1400L, QueryReportUtils.qrCreateCustomReportDetails("SELECT  PTRX_RESOURCE.RESOURCENAME AS \"Resource Name\", PTRX_ACCOUNT.LOGINNAME AS \"Account Name\", accountelevation.loginname as \"Run As\", accountelevation.COMMAND_NAME AS \"Command Name\", accountelevation.COMMAND AS \"Command\", accountelevation.DESCRIPTION AS \"Description\" from (select PAM_SSPEAccountElevationAccount.accountid_local, AMP_SSH_COMMANDS.command_name, AMP_SSH_COMMANDS.command, ptrx_account.loginname, AMP_SSH_COMMANDS.description from PAM_SSPEAccountElevationAccount inner join PAM_SSPEAccountCommandGroup on PAM_SSPEAccountCommandGroup.account_id=PAM_SSPEAccountElevationAccount.accountid_local inner join AMP_COMMANDS_GROUP_MEMBERS on AMP_COMMANDS_GROUP_MEMBERS.command_group_id=PAM_SSPEAccountCommandGroup.command_group_id inner join AMP_SSH_COMMANDS on AMP_SSH_COMMANDS.command_id=AMP_COMMANDS_GROUP_MEMBERS.command_id inner join ptrx_account on PAM_SSPEAccountElevationAccount.accountid_privileged=PTRX_ACCOUNT.ACCOUNTID) as accountelevation inner join PTRX_ACCOUNT on accountelevation.accountid_local=PTRX_ACCOUNT.ACCOUNTID inner join PTRX_RESOURCE on PTRX_RESOURCE.RESOURCEID=PTRX_ACCOUNT.RESOURCEID order by Ptrx_Resource.resourcename",
				PAM360QReportConstants.SELF_SERVICE_PRIVILEGE_ELEVATION, 
				CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.SSPE.command_group_associate_account", null),
				CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.SSPE.command_group_associate_account_desc", null),
				new String[] {"Resource Name","Account Name","Run As","Command Name","Command"}));
		
		// The account behind Run As comes from the resource's elevation accounts, so every
		// elevation account of a resource is paired with every command in that resource's command
		// groups.
		object.mapReportDetails(1401L, QueryReportUtils.qrCreateCustomReportDetails("SELECT PTRX_RESOURCE.RESOURCENAME AS \"Resource Name\", PTRX_ACCOUNT.LOGINNAME AS \"Run As\", AMP_SSH_COMMANDS.COMMAND_NAME AS \"Command Name\", AMP_SSH_COMMANDS.COMMAND AS \"Command\", AMP_SSH_COMMANDS.DESCRIPTION AS \"Description\" FROM PTRX_RESOURCE INNER JOIN PAM_SSPEResourceCommandGroup ON PTRX_RESOURCE.RESOURCEID = PAM_SSPEResourceCommandGroup.RESOURCE_ID INNER JOIN PAM_RESELEVATIONACCOUNTS ON PAM_SSPEResourceCommandGroup.RESOURCE_ID = PAM_RESELEVATIONACCOUNTS.RESOURCEID  INNER JOIN PTRX_ACCOUNT ON PTRX_ACCOUNT.ACCOUNTID = PAM_RESELEVATIONACCOUNTS.ACCOUNTID INNER JOIN AMP_COMMANDS_GROUP_MEMBERS ON PAM_SSPEResourceCommandGroup.COMMAND_GROUP_ID = AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID INNER JOIN AMP_SSH_COMMANDS ON AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID order by Ptrx_Resource.resourcename",
				PAM360QReportConstants.SELF_SERVICE_PRIVILEGE_ELEVATION, 
				CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.SSPE.command_group_associate_resource", null),
				CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.SSPE.command_group_associate_resource_desc", null),
				new String[] {"Resource Name","Run As","Command Name","Command"}));
		
		
		// The SQL is taken from PAMQueryReportConstants, and these headers use raw upper-case
		// names instead of friendly labels.
		object.mapReportDetails(1402L, QueryReportUtils.qrCreateCustomReportDetails(PAMQueryReportConstants.UNAUTHORIZEDCOMMANDEXECUTION,
				PAM360QReportConstants.SELF_SERVICE_PRIVILEGE_ELEVATION, 
				CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.SSPE.unauthorized_command_execution", null),
				CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.SSPE.unauthorized_command_execution_desc", null),
				new String[] {"RESOURCENAME","ACCOUNTNAME","IPADDRESS","LASTACCESSEDTIME","OPERATIONTYPE","REASON"}));
		
		
	}
	 
	/**
	 * Keeps only IDs from 1400 up to, but not including, 1600; others are dropped without notice.
	 */
	@Override
	public void mapReportDetails(Long reportId, CustomReportDetails crd) {
		// A null reportId fails on unboxing, and calling this before constructReports fails on the
		// null map.
		if ((reportId >= SELF_SERVICE_PRIVILEGE_REPORT_START_ID) && (reportId < (SELF_SERVICE_PRIVILEGE_REPORT_START_ID + 200))) {
			self_Service_Privilege.put(reportId, crd);
		}
	}

	/**
	 * Builds the reports first, so the populator always receives the full set, 1400 to 1402.
	 */
	public void populateReports() {
		constructReports();
		QueryReportsPopulator.populateReportsFromModuleHandler(self_Service_Privilege, "QueryReport");
	}

	/**
	 * Gives callers the live map just built, not a copy.
	 */
	public HashMap<Long, CustomReportDetails> getReportsHashMap() {
		constructReports();
		return self_Service_Privilege;
	}

}
