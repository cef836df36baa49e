/*
 * Builds the set of Zero Trust query reports, with ids 1600 to 1609, and collects them into one
 * static map keyed by report id. Each entry pairs its SQL with the "Zero Trust" category, a
 * localized title and description, and the column headers the result is shown under. Most entries
 * carry two variants of the same query, PostgreSQL-style first and SQL Server-style second, while
 * 1603 passes a single constant. Both public entry points, populateReports and getReportsHashMap,
 * call constructReports first. constructReports then feeds every entry through mapReportDetails
 * into the shared ZERO_TRUST map, so the map is rebuilt from scratch on each call.
 */
package com.calvodex.pam360.reports.queryreports;

import com.adventnet.passtrix.reports.CustomReportDetails;
import com.adventnet.passtrix.reports.CustomReportUtils;
import com.adventnet.passtrix.reports.QueryReportHandler;
import com.adventnet.passtrix.reports.QueryReportUtils;
import com.adventnet.passtrix.reports.queryreports.QueryReportsPopulator;

import java.util.HashMap;

/**
 * Holds no instance state; every instance reads and writes the same static map, so which instance
 * registers a report makes no difference.
 */
public class ZeroTrust implements QueryReportHandler {

	/**
	 * Stays null until constructReports runs, so anything that reads it or calls mapReportDetails
	 * before that sees null or throws a NullPointerException.
	 */
	protected static HashMap<Long, CustomReportDetails> ZERO_TRUST = null;

	/**
	 * First id of this module's block; mapReportDetails accepts ids from this value up to 199
	 * above it, that is 1600 through 1799.
	 */
	public static final Long ZERO_TRUST_REPORT_START_ID = 1600L;

	/**
	 * Registers ten reports in id order; the ids are literals, so a new report needs an unused id
	 * inside the 1600–1799 block or it is silently dropped.
	 */
	public void constructReports() {
		// Replaces rather than clears the map, so a map handed out by an earlier getReportsHashMap
		// call keeps its old entries and is no longer the one being filled.
		ZERO_TRUST = new HashMap<>();
		// A fresh instance is enough here because mapReportDetails writes into the static map, not
		// into per-instance state.
		QueryReportHandler object = new ZeroTrust();
		// Lists users with their agent, trust score and a computed status. The status uses the
		// agent's last ping time, in epoch milliseconds, and the schedule time in seconds. Above
		// 1800 s the agent counts as Active if it pinged within twice the schedule, else within a
		// fixed 30*60*1000 ms. Example: a schedule of 3600 gives a window of 3600*2*1000 =
		// 7,200,000 ms, while 600 gives 1,800,000 ms. A null schedule matches neither branch and
		// falls through to 'Inactive'. The SQL Server variant gets "now" from DATEDIFF_BIG against
		// 1970-01-01 with SYSUTCDATETIME, in place of EXTRACT(EPOCH FROM NOW()).
		object.mapReportDetails(1600L, QueryReportUtils.qrCreateCustomReportDetails("select aaalogin.name as \"User Name\", ptrx_agentinfo.agent_name  as \"Agent Name\",PTRX_USERTRUSTSCORE.score as \"Score\","+
	            "CASE WHEN Ptrx_UserAgentPort.SCHEDULETIME %GREATERTHAN% 1800 THEN CASE WHEN ((EXTRACT(EPOCH FROM NOW()) * 1000)-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% Ptrx_UserAgentPort.SCHEDULETIME*2*1000 THEN 'Active' ELSE 'Inactive' end "+
	            "WHEN Ptrx_UserAgentPort.SCHEDULETIME %LESSTHANEQUAL% 1800 then CASE WHEN ((EXTRACT(EPOCH FROM NOW()) * 1000)-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% 30*60*1000 THEN 'Active' ELSE 'Inactive' END ELSE 'Inactive' END AS \"Status\" "
	            +" FROM Ptrx_AgentInfo inner join ptrx_useragentauthtokenmapping on ptrx_useragentauthtokenmapping.agent_id = ptrx_agentinfo.agent_id inner join aaalogin on "+
	            " aaalogin.user_id= ptrx_useragentauthtokenmapping.user_id inner join PTRX_USERTRUSTSCORE on PTRX_USERTRUSTSCORE.user_id  = ptrx_useragentauthtokenmapping.user_id "+
	            " inner join ptrx_agentpingstatus on ptrx_agentpingstatus.agent_id =Ptrx_agentinfo.agent_id "+
	            " inner join ptrx_useragentport on ptrx_useragentport.userid =ptrx_useragentauthtokenmapping.user_id order by aaalogin.name",

				"select aaalogin.name as \"User Name\", ptrx_agentinfo.agent_name  as \"Agent Name\",PTRX_USERTRUSTSCORE.score as \"Score\", "+
						"CASE "+ 
						"WHEN Ptrx_UserAgentPort.SCHEDULETIME %GREATERTHAN% 1800 THEN "+ 
						"CASE "+ 
						"WHEN (DATEDIFF_BIG(MILLISECOND,'1970-01-01 00:00:00.000',SYSUTCDATETIME())-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% Ptrx_UserAgentPort.SCHEDULETIME*2*1000 THEN "+ 
						"'Active' "+ 
						"ELSE "+ 
						"'Inactive' "+ 
						"END "+ 
						"WHEN Ptrx_UserAgentPort.SCHEDULETIME %LESSTHANEQUAL% 1800 THEN "+
						"CASE "+ 
						"WHEN (DATEDIFF_BIG(MILLISECOND,'1970-01-01 00:00:00.000',SYSUTCDATETIME())-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% 30*60*1000 THEN "+ 
						"'Active' "+ 
						"ELSE "+ 
						"'Inactive' "+ 
						"END "+ 
						"ELSE "+ 
						"'Inactive' "+ 
						"END "+ 
						"AS STATUS "+ 
						"FROM Ptrx_AgentInfo inner join ptrx_useragentauthtokenmapping on ptrx_useragentauthtokenmapping.agent_id = ptrx_agentinfo.agent_id inner join aaalogin on "+
	            " aaalogin.user_id= ptrx_useragentauthtokenmapping.user_id inner join PTRX_USERTRUSTSCORE on PTRX_USERTRUSTSCORE.user_id  = ptrx_useragentauthtokenmapping.user_id "+
	            " inner join ptrx_agentpingstatus on ptrx_agentpingstatus.agent_id =Ptrx_agentinfo.agent_id "+
	            " inner join ptrx_useragentport on ptrx_useragentport.userid =ptrx_useragentauthtokenmapping.user_id order by aaalogin.name",


						"Zero Trust", CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.users_with_zt_agents", null),
						CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.users_with_zt_agents_desc", null),new String[] {"User Name","Agent Name","Score","Status"}));

		// Lists users whose agent's last ping is older than the %CURRENTDATE-30CONCAT% bound, with
		// the ping time turned into a timestamp and agent_type 3 shown as Linux and any other
		// value as Windows. PostgreSQL divides the epoch milliseconds by 1000 for to_timestamp.
		// SQL Server's DATEADD takes an int amount, so the value is split into whole minutes plus
		// leftover milliseconds. Example: 90,000 ms becomes 1 minute plus 30,000 ms. The same
		// expression is repeated in the WHERE clause.
		object.mapReportDetails(1601L, QueryReportUtils.qrCreateCustomReportDetails("select aaalogin.name as \"User Name\" , ptrx_agentinfo.agent_name as \"Agent Name\", to_timestamp(ptrx_agentpingstatus.lastupdatetime/1000) as \"Last Updated Time\","+
	            "PTRX_USERTRUSTSCORE.score as \"Score\",case when ptrx_agentinfo.agent_type=3 then  'Linux' else 'Windows' end as \"OS Type\"  from ptrx_agentinfo inner join ptrx_agentpingstatus  on ptrx_agentpingstatus.agent_id =ptrx_agentinfo.agent_id "+ 
	            "inner join ptrx_useragentauthtokenmapping on ptrx_useragentauthtokenmapping.agent_id = ptrx_agentinfo.agent_id inner join aaalogin on "+
	            " aaalogin.user_id= ptrx_useragentauthtokenmapping.user_id  inner join PTRX_USERTRUSTSCORE on PTRX_USERTRUSTSCORE.user_id  = ptrx_useragentauthtokenmapping.user_id "+
	            " where  (to_timestamp(lastupdatetime/1000) %LESSTHAN% %CURRENTDATE-30CONCAT% ) order by aaalogin.name",

				"select aaalogin.name as \"User Name\", ptrx_agentinfo.agent_name as \"Agent Name\", "+ 
						"DATEADD"+ 
						"("+ 
						"MILLISECOND, "+ 
						"Ptrx_AgentPingStatus.LASTUPDATETIME % 60000, "+ 
						"DATEADD"+ 
						"("+ 
						"MINUTE, "+ 
						"Ptrx_AgentPingStatus.LASTUPDATETIME / 60000, "+ 
						"'19700101'"+ 
						")"+ 
						") "+ 
						"as \"Last updated Time\","+
						"PTRX_USERTRUSTSCORE.score as \"Score\","+
						"case when ptrx_agentinfo.agent_type=3 then  'Linux' else 'Windows' end as 'OS Type'  from ptrx_agentinfo inner join ptrx_agentpingstatus  on ptrx_agentpingstatus.agent_id =ptrx_agentinfo.agent_id "+ 
						"inner join ptrx_useragentauthtokenmapping on ptrx_useragentauthtokenmapping.agent_id = ptrx_agentinfo.agent_id inner join aaalogin on "+ 
						" aaalogin.user_id= ptrx_useragentauthtokenmapping.user_id  inner join PTRX_USERTRUSTSCORE on PTRX_USERTRUSTSCORE.user_id  = ptrx_useragentauthtokenmapping.user_id "+ 
						" where (DATEADD(MILLISECOND, Ptrx_AgentPingStatus.LASTUPDATETIME % 60000, DATEADD(MINUTE, Ptrx_AgentPingStatus.LASTUPDATETIME / 60000, '19700101')) %LESSTHAN% %CURRENTDATE-30CONCAT% ) "+ 
						" order by aaalogin.name",

						"Zero Trust", CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.users_with_zt_agents_not_accessed_in_30_days", null),
						CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.users_with_zt_agents_not_accessed_in_30_days_desc", null),new String[] {"User Name","Agent Name","Last Updated Time","Score","OS Type"}));

		// Lists Zero Trust enabled agents from the resource side, with the same Active/Inactive
		// rule as report 1600 but driven by the resource agent port's schedule time. The LEFT JOIN
		// to Ptrx_Resource keeps agents whose token mapping has no matching resource, with a null
		// Resource Name. Every other join is inner, so an agent without owner mapping, ping status
		// or port row is left out.
		object.mapReportDetails(1602L, QueryReportUtils.qrCreateCustomReportDetails("SELECT Ptrx_Resource.RESOURCENAME AS \"Resource Name\" ,Ptrx_AgentInfo.IPADDRESS AS \"DNS Name / IP Address\",Ptrx_AgentInfo.ostype  AS \"OS Type\","+
	            "CASE WHEN Ptrx_ResourceAgentPort.SCHEDULETIME %GREATERTHAN% 1800 THEN CASE WHEN ((EXTRACT(EPOCH FROM NOW()) * 1000)-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% Ptrx_ResourceAgentPort.SCHEDULETIME*2*1000 THEN 'Active' ELSE 'Inactive' end "+
	            "WHEN Ptrx_ResourceAgentPort.SCHEDULETIME %LESSTHANEQUAL% 1800 then CASE WHEN ((EXTRACT(EPOCH FROM NOW()) * 1000)-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% 30*60*1000 THEN 'Active' ELSE 'Inactive' END ELSE 'Inactive' END AS \"Status\" "+
	            "FROM Ptrx_AgentOwnerMapping INNER JOIN Ptrx_AgentInfo ON Ptrx_AgentOwnerMapping.AGENT_ID=Ptrx_AgentInfo.AGENT_ID "+ 
	            " INNER JOIN Ptrx_AgentAuthTokenMapping ON Ptrx_AgentAuthTokenMapping.AGENT_ID=Ptrx_AgentInfo.AGENT_ID "+ 
	            " INNER JOIN Ptrx_AgentPingStatus ON Ptrx_AgentPingStatus.AGENT_ID=Ptrx_AgentInfo.AGENT_ID "+ 
	            " INNER JOIN Ptrx_ResourceAgentPort ON Ptrx_ResourceAgentPort.AGENT_ID=Ptrx_AgentInfo.AGENT_ID "+ 
	            " LEFT JOIN Ptrx_Resource ON Ptrx_Resource.RESOURCEID=Ptrx_AgentAuthTokenMapping.RESOURCEID where Ptrx_AgentInfo.is_zt_enabled=%BOOLEAN_TRUE%",

					"SELECT Ptrx_Resource.RESOURCENAME AS \"Resource Name\" ,Ptrx_AgentInfo.IPADDRESS AS 'DNS Name / IP Address',Ptrx_AgentInfo.ostype  AS \"OS Type\","+ 
					"CASE "+ 
					"   WHEN Ptrx_ResourceAgentPort.SCHEDULETIME %GREATERTHAN% 1800 THEN "+ 
					"CASE "+ 
					"WHEN (DATEDIFF_BIG(MILLISECOND,'1970-01-01 00:00:00.000',SYSUTCDATETIME())-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% Ptrx_ResourceAgentPort.SCHEDULETIME*2*1000 THEN "+ 
					"'Active' "+ 
					"ELSE "+ 
					"'Inactive' "+ 
					"END "+ 
					"WHEN Ptrx_ResourceAgentPort.SCHEDULETIME %LESSTHANEQUAL% 1800 THEN "+ 
					"CASE "+ 
					"WHEN (DATEDIFF_BIG(MILLISECOND,'1970-01-01 00:00:00.000',SYSUTCDATETIME())-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% 30*60*1000 THEN "+ 
					"'Active' "+ 
					"ELSE "+ 
					"'Inactive' "+ 
					"END "+ 
					"ELSE "+ 
					"'Inactive' "+ 
					"END "+ 
					"AS STATUS  "+
					"FROM Ptrx_AgentOwnerMapping INNER JOIN Ptrx_AgentInfo ON Ptrx_AgentOwnerMapping.AGENT_ID=Ptrx_AgentInfo.AGENT_ID "+ 
					" INNER JOIN Ptrx_AgentAuthTokenMapping ON Ptrx_AgentAuthTokenMapping.AGENT_ID=Ptrx_AgentInfo.AGENT_ID "+ 
					" INNER JOIN Ptrx_AgentPingStatus ON Ptrx_AgentPingStatus.AGENT_ID=Ptrx_AgentInfo.AGENT_ID "+ 
					" INNER JOIN Ptrx_ResourceAgentPort ON Ptrx_ResourceAgentPort.AGENT_ID=Ptrx_AgentInfo.AGENT_ID "+ 
					" LEFT JOIN Ptrx_Resource ON Ptrx_Resource.RESOURCEID=Ptrx_AgentAuthTokenMapping.RESOURCEID where Ptrx_AgentInfo.is_zt_enabled=1 order by Ptrx_AgentInfo.IPADDRESS",

						"Zero Trust", CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.resources_with_zt_agents", null),
						CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.resources_with_zt_agents_desc", null),new String[] {"Resource Name","DNS Name / IP Address","OS Type","Status"}));

		// Uses one query constant instead of a pair; its four header names must line up with the
		// columns that constant returns.
		object.mapReportDetails(1603L, QueryReportUtils.qrCreateCustomReportDetails(PAMQueryReportConstants.COUNT_ZT_VIOLATION_MADE_ON_USER_ACCOUNT_30DAYS,
				"Zero Trust", CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.count_zt_violation_on_account", null),
				CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.count_zt_violation_on_account_desc", null),new String[] {"Account Name","Resource Name","Count","Recently Violated On"}));
		
				// Resources whose device trust score falls from 0 to 30; BETWEEN includes both
				// ends, so a score of exactly 30 lands here and 31 lands in report 1605.
				object.mapReportDetails(1604L, QueryReportUtils.qrCreateCustomReportDetails("select ptrx_resource.resourcename as \"Resource Name\", ptrx_devicetrustscore.score as \"Score\", ptrx_devicetrustscore.last_update_time as \"Last Updated Time\" from ptrx_devicetrustscore " + 
						"inner join ptrx_resource on ptrx_resource.resourceid  =ptrx_devicetrustscore.resource_id  where ptrx_devicetrustscore.score  between  0 and 30 order by Ptrx_Resource.resourcename",

						"Zero Trust", CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.resource_trust_score_between_0_30", null),
								CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.resource_trust_score_between_0_30", null),new String[] {"Resource Name", "Score", "Last Updated Time"}));
		
				// Middle band of device trust scores, 31 to 60 inclusive, ordered by resource name
				// like the other two bands.
				object.mapReportDetails(1605L, QueryReportUtils.qrCreateCustomReportDetails("select ptrx_resource.resourcename as \"Resource Name\", ptrx_devicetrustscore.score as \"Score\", ptrx_devicetrustscore.last_update_time as \"Last Updated Time\" from ptrx_devicetrustscore " + 
						"inner join ptrx_resource on ptrx_resource.resourceid  =ptrx_devicetrustscore.resource_id  where ptrx_devicetrustscore.score  between  31 and 60 order by Ptrx_Resource.resourcename",

						"Zero Trust", CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.resource_trust_score_between_31_60", null),
						CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.resource_trust_score_between_31_60", null),new String[] {"Resource Name", "Score", "Last Updated Time"}));
		
				// Top band of device trust scores, 61 to 100 inclusive; a score outside 0 to 100
				// appears in none of the three device reports.
				object.mapReportDetails(1606L, QueryReportUtils.qrCreateCustomReportDetails("select ptrx_resource.resourcename as \"Resource Name\", ptrx_devicetrustscore.score as \"Score\", ptrx_devicetrustscore.last_update_time as \"Last Updated Time\" from ptrx_devicetrustscore " + 
						"inner join ptrx_resource on ptrx_resource.resourceid  =ptrx_devicetrustscore.resource_id  where ptrx_devicetrustscore.score  between  61 and 100 order by Ptrx_Resource.resourcename",

						"Zero Trust", CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.resource_trust_score_between_61_100", null),
						CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.resource_trust_score_between_61_100", null),new String[] {"Resource Name", "Score", "Last Updated Time"}));
		
				// User trust score counterpart of report 1604, joining aaalogin on user id, so a
				// score row without a login row is left out.
				object.mapReportDetails(1607L, QueryReportUtils.qrCreateCustomReportDetails("select aaalogin.name as \"User Name\", ptrx_usertrustscore.score as \"Score\", ptrx_usertrustscore.last_update_time as \"Last Updated Time\" from ptrx_usertrustscore " + 
						"inner join aaalogin on aaalogin.user_id =ptrx_usertrustscore.user_id where ptrx_usertrustscore.score  between  0 and 30 order by aaalogin.name",

						"Zero Trust", CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.user_trust_score_between_0_30", null),
						CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.user_trust_score_between_0_30", null),new String[] {"User Name", "Score", "Last Updated Time"}));
		
				// User trust scores from 31 to 60 inclusive, sorted by login name.
				object.mapReportDetails(1608L, QueryReportUtils.qrCreateCustomReportDetails("select aaalogin.name as \"User Name\", ptrx_usertrustscore.score as \"Score\", ptrx_usertrustscore.last_update_time as \"Last Updated Time\" from ptrx_usertrustscore " + 
						"inner join aaalogin on aaalogin.user_id =ptrx_usertrustscore.user_id where ptrx_usertrustscore.score  between  31 and 60 order by aaalogin.name",

						"Zero Trust", CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.user_trust_score_between_31_60", null),
						CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.user_trust_score_between_31_60", null),new String[] {"User Name", "Score", "Last Updated Time"}));
		
				// User trust scores from 61 to 100 inclusive; together with 1607 and 1608 this
				// covers 0 to 100 with no id overlap.
				object.mapReportDetails(1609L, QueryReportUtils.qrCreateCustomReportDetails("select aaalogin.name as \"User Name\", ptrx_usertrustscore.score as \"Score\", ptrx_usertrustscore.last_update_time as \"Last Updated Time\" from ptrx_usertrustscore " + 
						"inner join aaalogin on aaalogin.user_id =ptrx_usertrustscore.user_id where ptrx_usertrustscore.score  between  61 and 100 order by aaalogin.name",

						"Zero Trust", CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.user_trust_score_between_61_100", null),
						CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.ZeroTrust.user_trust_score_between_61_100", null),new String[] {"User Name", "Score", "Last Updated Time"}));

	}
	
	/**
	 * Example: 1609 is stored, while 1800 fails the upper bound and is ignored without any error.
	 * Comparing reportId unboxes it, so a null id throws a NullPointerException.
	 */
	@Override
	public void mapReportDetails(Long reportId, CustomReportDetails crd) {
		// only ids within this module's block of 200 are registered
		if(reportId >= ZERO_TRUST_REPORT_START_ID && reportId < ZERO_TRUST_REPORT_START_ID + 200L) {
			// A repeated id overwrites the earlier entry, so the last registration for an id wins.
			ZERO_TRUST.put(reportId,crd);
		}
	}

	/**
	 * Rebuilds the map and hands it to QueryReportsPopulator under the "QueryReport" label;
	 * constructReports must run first or the static map could still be null.
	 */
	public void populateReports() {
		constructReports();
		// Passes the static map itself, not a copy, so a later constructReports leaves this
		// argument holding the older map.
		QueryReportsPopulator.populateReportsFromModuleHandler(ZERO_TRUST, "QueryReport");
	}

	/**
	 * Rebuilds on every call, so each caller gets a fresh map, and all earlier maps are left
	 * detached from the field.
	 */
	public HashMap<Long, CustomReportDetails> getReportsHashMap(){
		constructReports();
		// Returns the live static map; changes the caller makes to it stay in ZERO_TRUST until the
		// next rebuild replaces it.
		return ZERO_TRUST;
	}

}
