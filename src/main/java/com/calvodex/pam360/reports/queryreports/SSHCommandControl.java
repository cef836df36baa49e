/*
 * Builds the SSH Command Control query reports, numbered 1200 to 1208, and hands them to
 * QueryReportsPopulator. constructReports replaces the static map SSH_Command_Control with a new
 * one, then fills it through mapReportDetails, which keeps only IDs from 1200 up to 1399.
 * populateReports and getReportsHashMap each rebuild the map first, so every call works from a
 * fresh set of reports. The map is static, so each instance reads and writes the same one, and
 * constructReports must run before mapReportDetails is used.
 */
package com.calvodex.pam360.reports.queryreports;

import com.adventnet.passtrix.reports.CustomReportDetails;
import com.adventnet.passtrix.reports.CustomReportUtils;
import com.adventnet.passtrix.reports.QueryReportHandler;
import com.adventnet.passtrix.reports.QueryReportUtils;
import com.adventnet.passtrix.reports.queryreports.QueryReportsPopulator;

import java.util.HashMap;

/*
 * This class is responsible for creating customized reports related to the SSH Command Control module
 */
public class SSHCommandControl implements QueryReportHandler{
	
	// Utility Fields
	protected static HashMap<Long, CustomReportDetails> SSH_Command_Control = null;
	/**
	 * First ID of this module's block; mapReportDetails accepts IDs from here up to, but not
	 * including, this value plus 200.
	 */
	public static final Long SSH_COMMAND_REPORT_START_ID = 1200L;

	/**
	 * Needs no state of its own; all report data lives in the static map.
	 */
	public SSHCommandControl() {

	}

	// Construct Query Reports Specific to SSH Command Control
		public void constructReports()
		{
			// A new map is assigned on every call, so reports from an earlier call are dropped
			// instead of merged, and a map returned earlier by getReportsHashMap is left as it
			// was.
			SSH_Command_Control = new HashMap<Long, CustomReportDetails>();
			// A second instance is enough here because mapReportDetails writes to the static map
			// just assigned above.
			QueryReportHandler object = new SSHCommandControl();
			
			// (1200 - 1208)
			
			object.mapReportDetails(1200L, QueryReportUtils.qrCreateCustomReportDetails("SELECT COMMAND_NAME AS \"Command Name\", COMMAND AS \"Command\", DESCRIPTION AS \"Description\" FROM AMP_SSH_COMMANDS order by COMMAND_NAME",
					PAM360QReportConstants.SSH_COMMAND, 
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.title.all_ssh_command", null),
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.description.all_ssh_command", null),
					new String[] {"Command Name", "Command", "Description"}));
			
			// The CASE turns AUDIT_COMMAND_EXECUTION into a label: 'true' becomes Enabled, and any
			// other value, NULL included, becomes Disabled.
			object.mapReportDetails(1201L, QueryReportUtils.qrCreateCustomReportDetails("SELECT COMMAND_GROUP_NAME AS \"Command Group Name\", DESCRIPTION AS \"Description\", CASE WHEN AUDIT_COMMAND_EXECUTION = 'true' THEN 'Enabled' ELSE 'Disabled' END AS \"Auditing\" FROM AMP_COMMANDS_GROUP order by COMMAND_GROUP_NAME",
					PAM360QReportConstants.SSH_COMMAND, 
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.title.all_command_group", null),
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.description.all_command_group", null),
					new String[] {"Command Group Name", "Description", "Auditing"}));
			
			// The filter keeps only the group named 'File System', so the ORDER BY on the group
			// name changes nothing, and commands of other groups never show up.
			object.mapReportDetails(1202L, QueryReportUtils.qrCreateCustomReportDetails("SELECT AMP_COMMANDS_GROUP.COMMAND_GROUP_NAME AS \"Command Group Name\", AMP_SSH_COMMANDS.COMMAND_NAME AS \"Command Name\", AMP_SSH_COMMANDS.COMMAND AS \"Command\", AMP_SSH_COMMANDS.DESCRIPTION AS \"Description\" FROM AMP_SSH_COMMANDS INNER JOIN AMP_COMMANDS_GROUP_MEMBERS ON AMP_SSH_COMMANDS.COMMAND_ID = AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID INNER JOIN AMP_COMMANDS_GROUP ON AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID = AMP_COMMANDS_GROUP.COMMAND_GROUP_ID WHERE AMP_COMMANDS_GROUP.COMMAND_GROUP_NAME = 'File System' order by AMP_COMMANDS_GROUP.COMMAND_GROUP_NAME",
					PAM360QReportConstants.SSH_COMMAND, 
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.title.commands_of_file_system_group", null),
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.description.commands_of_file_system_group", null),
					new String[] {"Command Group Name", "Command Name", "Command", "Description"}));

			// Walks from account to resource, then through the account's command group mappings
			// and group members, to every command; an account mapped to two groups holding the
			// same command gives two rows.
			object.mapReportDetails(1203L, QueryReportUtils.qrCreateCustomReportDetails("SELECT PTRX_RESOURCE.RESOURCENAME AS \"Resource Name\", PTRX_ACCOUNT.LOGINNAME AS \"Account Name\", AMP_SSH_COMMANDS.COMMAND_NAME AS \"Command Name\", AMP_SSH_COMMANDS.COMMAND AS \"Command\", AMP_SSH_COMMANDS.DESCRIPTION AS \"Description\" FROM PTRX_ACCOUNT INNER JOIN PTRX_RESOURCE ON PTRX_ACCOUNT.RESOURCEID = PTRX_RESOURCE.RESOURCEID INNER JOIN AMP_ACCOUNT_COMMAND_GROUP_MAPPING ON PTRX_ACCOUNT.ACCOUNTID = AMP_ACCOUNT_COMMAND_GROUP_MAPPING.ACCOUNT_ID INNER JOIN AMP_COMMANDS_GROUP_MEMBERS ON AMP_ACCOUNT_COMMAND_GROUP_MAPPING.COMMAND_GROUP_ID = AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID INNER JOIN AMP_SSH_COMMANDS ON AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID order by Ptrx_Resource.resourcename",
					PAM360QReportConstants.SSH_COMMAND, 
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.title.commands_associated_to_accounts", null),
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.description.commands_associated_to_accounts", null),
					new String[] {"Resource Name", "Account Name", "Command Name", "Command", "Description"}));
			
			// Same chain as the account report, but it starts from resource-level command group
			// mappings, so no account column exists.
			object.mapReportDetails(1204L, QueryReportUtils.qrCreateCustomReportDetails("SELECT PTRX_RESOURCE.RESOURCENAME AS \"Resource Name\", AMP_SSH_COMMANDS.COMMAND_NAME AS \"Command Name\", AMP_SSH_COMMANDS.COMMAND AS \"Command\", AMP_SSH_COMMANDS.DESCRIPTION AS \"Description\" FROM PTRX_RESOURCE INNER JOIN AMP_RESOURCE_COMMAND_GROUP_MAPPING ON PTRX_RESOURCE.RESOURCEID = AMP_RESOURCE_COMMAND_GROUP_MAPPING.RESOURCE_ID INNER JOIN AMP_COMMANDS_GROUP_MEMBERS ON AMP_RESOURCE_COMMAND_GROUP_MAPPING.COMMAND_GROUP_ID = AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID INNER JOIN AMP_SSH_COMMANDS ON AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID order by Ptrx_Resource.resourcename",
					PAM360QReportConstants.SSH_COMMAND, 
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.title.commands_associated_to_resource", null),
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.description.commands_associated_to_resource", null),
					new String[] {"Resource Name", "Command Name", "Command", "Description"}));
			
			// Starts from resource groups and is sorted by group name instead of resource name.
			object.mapReportDetails(1205L, QueryReportUtils.qrCreateCustomReportDetails("SELECT PTRX_RESOURCEGROUP.GROUPNAME AS \"Resource Group Name\", AMP_SSH_COMMANDS.COMMAND_NAME AS \"Command Name\", AMP_SSH_COMMANDS.COMMAND AS \"Command\", AMP_SSH_COMMANDS.DESCRIPTION AS \"Description\" FROM PTRX_RESOURCEGROUP INNER JOIN AMP_RES_GROUP_COMMAND_GROUP_MAPPING ON PTRX_RESOURCEGROUP.GROUPID = AMP_RES_GROUP_COMMAND_GROUP_MAPPING.GROUP_ID INNER JOIN AMP_COMMANDS_GROUP_MEMBERS ON AMP_RES_GROUP_COMMAND_GROUP_MAPPING.COMMAND_GROUP_ID = AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID INNER JOIN AMP_SSH_COMMANDS ON AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID order by PTRX_RESOURCEGROUP.GROUPNAME",
					PAM360QReportConstants.SSH_COMMAND, 
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.title.commands_associated_to_resource_group", null),
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.description.commands_associated_to_resource_group", null),
					new String[] {"Resource Group Name", "Command Name", "Command", "Description"}));
			
			// Same joins as report 1203, limited to accounts whose login name is exactly 'root'.
			object.mapReportDetails(1206L, QueryReportUtils.qrCreateCustomReportDetails("SELECT PTRX_RESOURCE.RESOURCENAME AS \"Resource Name\", PTRX_ACCOUNT.LOGINNAME AS \"Account Name\", AMP_SSH_COMMANDS.COMMAND_NAME AS \"Command Name\", AMP_SSH_COMMANDS.COMMAND AS \"Command\", AMP_SSH_COMMANDS.DESCRIPTION AS \"Description\" FROM PTRX_ACCOUNT INNER JOIN PTRX_RESOURCE ON PTRX_ACCOUNT.RESOURCEID = PTRX_RESOURCE.RESOURCEID INNER JOIN AMP_ACCOUNT_COMMAND_GROUP_MAPPING ON PTRX_ACCOUNT.ACCOUNTID = AMP_ACCOUNT_COMMAND_GROUP_MAPPING.ACCOUNT_ID INNER JOIN AMP_COMMANDS_GROUP_MEMBERS ON AMP_ACCOUNT_COMMAND_GROUP_MAPPING.COMMAND_GROUP_ID = AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID INNER JOIN AMP_SSH_COMMANDS ON AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID WHERE PTRX_ACCOUNT.LOGINNAME = 'root' order by Ptrx_Resource.resourcename",
					PAM360QReportConstants.SSH_COMMAND, 
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.title.commands_associated_to_account_root", null),
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.description.commands_associated_to_account_root", null),
					new String[] {"Resource Name","Account Name", "Command Name", "Command", "Description"}));


			// The SQL comes from PAMQueryReportConstants; the header array has to match the
			// columns that query returns, in order.
			object.mapReportDetails(1207L, QueryReportUtils.qrCreateCustomReportDetails(PAMQueryReportConstants.SSH_COMMAND_EXECUTIONS_LAST_30_DAYS,
					PAM360QReportConstants.SSH_COMMAND, 
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.title.commands_executed_in_ssh", null),
					CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.description.commands_executed_in_ssh", null),
					new String[] {"Resource Name", "Account Name", "User Name", "Command","Time Stamp"}));

      // Like 1207, the SQL text comes from PAMQueryReportConstants, and its five headers must
      // match that query's columns.
      object.mapReportDetails(1208L, QueryReportUtils.qrCreateCustomReportDetails(PAMQueryReportConstants.LIST_OF_SESSIONS_WITH_COMMANDS_AUDIT, PAM360QReportConstants.SSH_COMMAND, CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.title.session_with_command_executed_audit", null), CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.command_control.query_report.description.session_with_command_executed_audit", null), new String[] {"Resource Name", "User Account", "Operated By","IP Address", "Accessed Time"}));
			
		}

		/**
		 * Any ID outside the block is dropped without an error; for example 1208 is stored but
		 * 1400 is not. An existing ID is overwritten by a later call.
		 */
		@Override
		public void mapReportDetails(Long reportId, CustomReportDetails crd) {
			// reportId is unboxed here, so a null ID throws NullPointerException; the upper bound
			// is 1200 + 200 = 1400, exclusive.
			if ((reportId >= SSH_COMMAND_REPORT_START_ID) && (reportId < (SSH_COMMAND_REPORT_START_ID + 200))) {
				// Throws NullPointerException if constructReports has not yet assigned the map.
				SSH_Command_Control.put(reportId, crd);
			}
		}
		
		/**
		 * Rebuilds the reports, then passes the whole map to the populator under the "QueryReport"
		 * type.
		 */
		public void populateReports() {
			constructReports();
			// Receives the static map just filled, so the populator sees exactly reports 1200 to
			// 1208.
			QueryReportsPopulator.populateReportsFromModuleHandler(SSH_Command_Control,"QueryReport");
		}
		
		/**
		 * Returns the live static map, not a copy; a later constructReports call replaces the
		 * field but leaves this returned map alone.
		 */
		public HashMap<Long, CustomReportDetails> getReportsHashMap(){
			constructReports();
			return SSH_Command_Control;
		}

}
