/*
 * Builds a fixed set of eleven SQL report definitions over cloud accounts and their AWS IAM users,
 * groups and roles, and registers them with the query-report framework. constructReports puts a
 * fresh map in the shared static field. It then builds each report from its SQL text, the "Cloud
 * Entitlements" category, a localized title and description, and a column header list, and files
 * it through mapReportDetails under a literal id. populateReports and getReportsHashMap both
 * rebuild the map before using it, so neither depends on an earlier call. Calling mapReportDetails
 * before any constructReports call finds the static map still null and fails.
 */
package com.calvodex.pam360.reports.queryreports;

import com.adventnet.passtrix.reports.CustomReportDetails;
import com.adventnet.passtrix.reports.CustomReportUtils;
import com.adventnet.passtrix.reports.QueryReportHandler;
import com.adventnet.passtrix.reports.QueryReportUtils;
import com.adventnet.passtrix.reports.queryreports.QueryReportsPopulator;

import java.util.HashMap;

/**
 * Holds no per-instance state: the map is static, so every instance reads and writes the same set
 * of reports.
 */
public class CloudEntitlementsReports implements QueryReportHandler {
    /**
     * Lower bound of the id window that mapReportDetails accepts. The report ids below are
     * literals rather than offsets from this value, so raising it moves the window without moving
     * them: at 1805, ids 1800 to 1804 would be dropped.
     */
    public static final Long CIEM_REPORT_START_ID = Long.valueOf(1800);
    /**
     * Stays null until constructReports runs, and each run replaces it with a new map. A map
     * returned earlier by getReportsHashMap keeps its old contents and is no longer the one this
     * field points to.
     */
    protected static HashMap<Long, CustomReportDetails> ciem_reports = null;

    /**
     * Rebuilds every report from scratch on each call, so titles and descriptions are looked up
     * again with the current QueryReportsPopulator.isI18n value. Ids used are 1800 to 1805 and
     * 1807 to 1811; each is put into the map once.
     */
    public void constructReports() {
        ciem_reports = new HashMap<Long, CustomReportDetails>();
		// A separate instance is enough to register reports because mapReportDetails writes to the
		// static map this method has just assigned.
		final QueryReportHandler qrHandler = new CloudEntitlementsReports();


		// Scores each identity by adding the percentage of all its active risk rows and keeps sums
		// above 5. The comparison is written as the %GREATERTHAN% token inside the SQL text,
		// unlike the literal operators in the next three queries. The t1 branches join the risk
		// table, so an identity with several risks repeats there. UNION (not UNION ALL) collapses
		// those copies to one row per identity before the outer join adds one row per risk.
		// Example: a user with two risks of percentage 3 gives 2 rows, then 1 row, then sum 6,
		// which passes. Without the collapse it would sum 12.
		String query1 = "SELECT ciem_cloud_accounts.account_name as  \"Account Name\", ciem_aws_risk_active.entity_type as  \"Identity Type\","
						+ "CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\", t1.arn AS \"ARN\", t1.services AS \"Services\","
						+ "t1.resources AS \"Resources\" FROM ciem_aws_risk_active INNER JOIN ciem_cloud_accounts ON "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid INNER join((select ciem_aws_iam_user.uid "
						+ "as \"uid\",ciem_aws_iam_user.arn, ciem_aws_iam_user.services, ciem_aws_iam_user.resources "
						+ "from ciem_aws_iam_user inner join ciem_aws_risk_active on  ciem_aws_iam_user.uid=ciem_aws_risk_active.entity_uid "
						+ "where  ciem_aws_risk_active.entity_type='USER') union (select ciem_aws_iam_group.uid ,ciem_aws_iam_group.arn, "
						+ "ciem_aws_iam_group.services, ciem_aws_iam_group.resources from ciem_aws_iam_group inner join "
						+ "ciem_aws_risk_active on  ciem_aws_iam_group.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='GROUP') "
						+ "union (select ciem_aws_iam_role.uid ,ciem_aws_iam_role.arn, "
						+ "ciem_aws_iam_role.services, ''as resources from ciem_aws_iam_role inner join "
						+ "ciem_aws_risk_active on  ciem_aws_iam_role.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='ROLE') ) as t1 "
						+ "on t1.uid=ciem_aws_risk_active.entity_uid  GROUP BY ciem_cloud_accounts.account_name, ciem_aws_risk_active.entity_type,"
						+ "t1.arn, t1.services ,t1.resources,ciem_aws_risk_active.entity_name HAVING SUM(percentage)%GREATERTHAN%5 ORDER BY t1.services DESC;";

		// Column headers are given in the same order as the SELECT aliases. Title and description
		// come from the i18n keys, with null passed as the third argument.
		CustomReportDetails rDetails1 = QueryReportUtils.qrCreateCustomReportDetails(query1, "Cloud Entitlements"
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.critical.risk", null)
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.critical.risk_dec", null)
				,new String[]{"Account Name", "Identity Type", "Identity Name", "ARN", "Services","Resources"});
		// Uses the same value as CIEM_REPORT_START_ID, so this id sits at the lower edge of the
		// accepted window.
		qrHandler.mapReportDetails(Long.valueOf(1800), rDetails1);

		// Same scoring query as the first report, but it keeps only sums of exactly 3, 4 or 5.
		// Together with the reports below it, the sums split into bands: above 5, 3 to 5, exactly
		// 2 and exactly 1. An identity whose sum is 0 appears in none of them.
		String query = "SELECT ciem_cloud_accounts.account_name as  \"Account Name\", ciem_aws_risk_active.entity_type as  \"Identity Type\","
						+ "CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\", t1.arn AS \"ARN\", t1.services AS \"Services\","
						+ "t1.resources AS \"Resources\" FROM ciem_aws_risk_active INNER JOIN ciem_cloud_accounts ON "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid INNER join((select ciem_aws_iam_user.uid "
						+ "as \"uid\",ciem_aws_iam_user.arn, ciem_aws_iam_user.services, ciem_aws_iam_user.resources "
						+ "from ciem_aws_iam_user inner join ciem_aws_risk_active on  ciem_aws_iam_user.uid=ciem_aws_risk_active.entity_uid "
						+ "where  ciem_aws_risk_active.entity_type='USER') union (select ciem_aws_iam_group.uid ,ciem_aws_iam_group.arn, "
						+ "ciem_aws_iam_group.services, ciem_aws_iam_group.resources from ciem_aws_iam_group inner join "
						+ "ciem_aws_risk_active on  ciem_aws_iam_group.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='GROUP') "
						+ "union (select ciem_aws_iam_role.uid ,ciem_aws_iam_role.arn, "
						+ "ciem_aws_iam_role.services, ''as resources from ciem_aws_iam_role inner join "
						+ "ciem_aws_risk_active on  ciem_aws_iam_role.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='ROLE') ) as t1 "
						+ "on t1.uid=ciem_aws_risk_active.entity_uid  GROUP BY ciem_cloud_accounts.account_name, ciem_aws_risk_active.entity_type,"
						+ "t1.arn, t1.services ,t1.resources,ciem_aws_risk_active.entity_name HAVING SUM(percentage) = 3 OR SUM(percentage) = 4 OR SUM(percentage) = 5 ORDER BY t1.services DESC;";

		CustomReportDetails rDetails2 = QueryReportUtils.qrCreateCustomReportDetails(query, "Cloud Entitlements"
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.high.risk", null)
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.high.risk_dec", null)
				,new String[]{"Account Name", "Identity Type", "Identity Name", "ARN", "Services","Resources"});
		qrHandler.mapReportDetails(Long.valueOf(1801), rDetails2);

		// Same scoring query, keeping only identities whose percentage sum is exactly 2. Example:
		// a single risk of 2, or two risks of 1 each, lands here.
		String query3 = "SELECT ciem_cloud_accounts.account_name as  \"Account Name\", ciem_aws_risk_active.entity_type as  \"Identity Type\","
						+ "CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\", t1.arn AS \"ARN\", t1.services AS \"Services\","
						+ "t1.resources AS \"Resources\" FROM ciem_aws_risk_active INNER JOIN ciem_cloud_accounts ON "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid INNER join((select ciem_aws_iam_user.uid "
						+ "as \"uid\",ciem_aws_iam_user.arn, ciem_aws_iam_user.services, ciem_aws_iam_user.resources "
						+ "from ciem_aws_iam_user inner join ciem_aws_risk_active on  ciem_aws_iam_user.uid=ciem_aws_risk_active.entity_uid "
						+ "where  ciem_aws_risk_active.entity_type='USER') union (select ciem_aws_iam_group.uid ,ciem_aws_iam_group.arn, "
						+ "ciem_aws_iam_group.services, ciem_aws_iam_group.resources from ciem_aws_iam_group inner join "
						+ "ciem_aws_risk_active on  ciem_aws_iam_group.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='GROUP') "
						+ "union (select ciem_aws_iam_role.uid ,ciem_aws_iam_role.arn, "
						+ "ciem_aws_iam_role.services, ''as resources from ciem_aws_iam_role inner join "
						+ "ciem_aws_risk_active on  ciem_aws_iam_role.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='ROLE') ) as t1 "
						+ "on t1.uid=ciem_aws_risk_active.entity_uid  GROUP BY ciem_cloud_accounts.account_name, ciem_aws_risk_active.entity_type,"
						+ "t1.arn, t1.services ,t1.resources,ciem_aws_risk_active.entity_name HAVING SUM(percentage) = 2 ORDER BY t1.services DESC;";

		CustomReportDetails rDetails3 = QueryReportUtils.qrCreateCustomReportDetails(query3, "Cloud Entitlements"
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.medium.risk", null)
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.medium.risk_dec", null)
				,new String[]{"Account Name", "Identity Type", "Identity Name", "ARN", "Services","Resources"});
		qrHandler.mapReportDetails(Long.valueOf(1802), rDetails3);

		// Same scoring query, keeping only identities whose percentage sum is exactly 1, which is
		// the lowest nonzero band.
		String query4 = "SELECT ciem_cloud_accounts.account_name as  \"Account Name\", ciem_aws_risk_active.entity_type as  \"Identity Type\","
						+ "CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\", t1.arn AS \"ARN\", t1.services AS \"Services\","
						+ "t1.resources AS \"Resources\" FROM ciem_aws_risk_active INNER JOIN ciem_cloud_accounts ON "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid INNER join((select ciem_aws_iam_user.uid "
						+ "as \"uid\",ciem_aws_iam_user.arn, ciem_aws_iam_user.services, ciem_aws_iam_user.resources "
						+ "from ciem_aws_iam_user inner join ciem_aws_risk_active on  ciem_aws_iam_user.uid=ciem_aws_risk_active.entity_uid "
						+ "where  ciem_aws_risk_active.entity_type='USER') union (select ciem_aws_iam_group.uid ,ciem_aws_iam_group.arn, "
						+ "ciem_aws_iam_group.services, ciem_aws_iam_group.resources from ciem_aws_iam_group inner join "
						+ "ciem_aws_risk_active on  ciem_aws_iam_group.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='GROUP') "
						+ "union (select ciem_aws_iam_role.uid ,ciem_aws_iam_role.arn, "
						+ "ciem_aws_iam_role.services, ''as resources from ciem_aws_iam_role inner join "
						+ "ciem_aws_risk_active on  ciem_aws_iam_role.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='ROLE') ) as t1 "
						+ "on t1.uid=ciem_aws_risk_active.entity_uid  GROUP BY ciem_cloud_accounts.account_name, ciem_aws_risk_active.entity_type,"
						+ "t1.arn, t1.services ,t1.resources,ciem_aws_risk_active.entity_name HAVING SUM(percentage) = 1 ORDER BY t1.services DESC;";

		CustomReportDetails rDetails4 = QueryReportUtils.qrCreateCustomReportDetails(query4, "Cloud Entitlements"
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.low.risk", null)
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.low.risk_dec", null)
				,new String[]{"Account Name", "Identity Type", "Identity Name", "ARN", "Services","Resources"});
		qrHandler.mapReportDetails(Long.valueOf(1803), rDetails4);

		// Lists users that have every one of the six named risks. The WHERE clause admits only
		// those six names, so COUNT(DISTINCT risk_name) = 6 means all are present. Example: a user
		// with 'No MFA' twice plus four other names counts 5 and is excluded. No entity_type
		// filter is needed for the user restriction because the inner join keeps only rows whose
		// entity_uid matches a user uid.
		String query2 = "select ciem_cloud_accounts.account_name as \"Account Name\"," 
						+ "CIEM_AWS_RISK_ACTIVE.entity_type as \"Identity Type\"," 
						+ "CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\","
						+ "CIEM_AWS_IAM_USER.ARN as \"ARN\",CIEM_AWS_IAM_USER.SERVICES as"
						+ "\"Services\"," 
						+ "CIEM_AWS_IAM_USER.RESOURCES as \"Resources\" "
						+ "from CIEM_AWS_RISK_ACTIVE inner join ciem_cloud_accounts on "
						+ "CIEM_AWS_RISK_ACTIVE.aws_auth_uid = ciem_cloud_accounts.uid  inner JOIN  ciem_aws_iam_user "
						+ "ON  CIEM_AWS_RISK_ACTIVE.entity_uid = ciem_aws_iam_user.uid WHERE "
						+ "CIEM_AWS_RISK_ACTIVE.risk_name  IN ('Inactive User','No MFA','Non-Rotated Password',"
						+ "'Excessive Privileges','Non-Rotated Access Key','Shadow Admin') group by CIEM_AWS_RISK_ACTIVE.aws_auth_uid,CIEM_AWS_RISK_ACTIVE.entity_type,"
						+ "CIEM_AWS_RISK_ACTIVE.entity_name " 
						+ ",CIEM_AWS_IAM_USER.ARN,CIEM_AWS_IAM_USER.SERVICES,CIEM_AWS_IAM_USER.RESOURCES,"
						+ "CIEM_AWS_IAM_USER.uid,ciem_cloud_accounts.account_name,CIEM_AWS_IAM_USER.SERVICES,CIEM_AWS_IAM_USER.RESOURCES HAVING COUNT(DISTINCT CIEM_AWS_RISK_ACTIVE.risk_name) = 6 order by ciem_cloud_accounts.account_name;";

		CustomReportDetails rDetails5 = QueryReportUtils.qrCreateCustomReportDetails(query2, "Cloud Entitlements"
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.users.all.risk", null)
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.users.all.risk_dec", null)
				,new String[]{"Account Name", "Identity Name", "Identity Type", "ARN","Services","Resources"});
		qrHandler.mapReportDetails(Long.valueOf(1804), rDetails5);

		// Lists roles that carry all three named risks. It uses the same distinct-count test as
		// the user query, but with 3. Services and Resources are returned as empty strings so the
		// result has the same six-column shape as the other identity reports.
		String query5 = "select ciem_cloud_accounts.account_name as \"Account Name\","
						+ "CIEM_AWS_RISK_ACTIVE.entity_type as \"Identity Type\","
						+ "CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\" , "
						+ "CIEM_AWS_IAM_ROLE.arn  as \"ARN\",'' as\"Services\",''as \"Resources\"  "
						+ "from CIEM_AWS_RISK_ACTIVE inner join ciem_cloud_accounts on "
						+ "CIEM_AWS_RISK_ACTIVE.aws_auth_uid = ciem_cloud_accounts.uid "
						+ "inner JOIN  CIEM_AWS_IAM_ROLE "
						+ "ON  CIEM_AWS_RISK_ACTIVE.entity_uid = CIEM_AWS_IAM_ROLE.uid WHERE  CIEM_AWS_RISK_ACTIVE.risk_name  IN"
						+ " ('Inactive Role', 'Shadow Admin', 'Excessive Privileges')  AND CIEM_AWS_RISK_ACTIVE.entity_type = 'ROLE' GROUP BY"
						+ " CIEM_AWS_RISK_ACTIVE.aws_auth_uid, CIEM_AWS_RISK_ACTIVE.entity_type,CIEM_AWS_IAM_ROLE.arn, CIEM_AWS_IAM_ROLE.uid,ciem_cloud_accounts.account_name,"
						+ "CIEM_AWS_RISK_ACTIVE.entity_name HAVING COUNT(DISTINCT CIEM_AWS_RISK_ACTIVE.risk_name) = 3 order by ciem_cloud_accounts.account_name";

		CustomReportDetails rDetails6 = QueryReportUtils.qrCreateCustomReportDetails(query5, "Cloud Entitlements"
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.roles.all.risk", null)
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.roles.all.risk_dec", null)
				,new String[]{"Account Name", "Identity Name", "Identity Type", "ARN","Services","Resources"});
		qrHandler.mapReportDetails(Long.valueOf(1805), rDetails6);

		
		// Collects identities that have a risk row with risk_type 'MFA' from the user, group and
		// role tables. The role branch returns empty strings for Services and Resources because
		// every UNION branch needs the same number of columns. UNION ALL keeps repeated rows, and
		// the outer GROUP BY on all six output columns then reduces them to one row per identity.
		String query7 = "select t1.account_name as \"Account Name\",t1.entity_type as \"Identity Type\","
						+ "t1.entity_name  as \"Identity Name\" ,t1.arn as \"ARN\",t1.services as"
						+ "\"Services\",t1.resources as \"Resources\" "
						+ "from("
						+ "(select "
						+ "ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,ciem_aws_iam_user.arn ,"
						+ "ciem_aws_iam_user.services ,ciem_aws_iam_user.resources,ciem_aws_risk_active.entity_name "
						+ "from ciem_aws_risk_active inner join ciem_cloud_accounts on "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid "
						+ " inner join  ciem_aws_iam_user on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_user.uid"
						+ " where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'MFA' and CIEM_AWS_RISK_ACTIVE.entity_type ='USER') "
						+ "union all "
						+ "(select "
						+ "ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,"
						+ "ciem_aws_iam_group.arn as \"ARN\",ciem_aws_iam_group.services ,ciem_aws_iam_group.resources,ciem_aws_risk_active.entity_name "
						+ " from ciem_aws_risk_active inner join ciem_cloud_accounts on "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid"
						+ " inner join  ciem_aws_iam_group on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_group.uid"
						+ " where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'MFA' and CIEM_AWS_RISK_ACTIVE.entity_type ='GROUP') "
						+ "union all "
						+ "(select "
						+ " ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,"
						+ " ciem_aws_iam_role.arn ,'' as\"Services\",''as \"Resources\",ciem_aws_risk_active.entity_name "
						+ "from ciem_aws_risk_active inner join ciem_cloud_accounts on "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid "
						+ "inner join  ciem_aws_iam_role on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_role.uid"
						+ " where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'MFA' and CIEM_AWS_RISK_ACTIVE.entity_type ='ROLE')"
						+ ") as t1 "
						+ "GROUP BY t1.account_name, t1.entity_type, t1.entity_name, t1.arn, t1.services, t1.resources "
						+ "ORDER BY t1.account_name;";

		CustomReportDetails rDetails7 = QueryReportUtils.qrCreateCustomReportDetails(query7, "Cloud Entitlements"
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.nomfa.entities", null)
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.nomfa.entities_dec", null)
				,new String[]{"Account Name", "Identity Type", "Identity Name","ARN", "Services","Resources"});
		qrHandler.mapReportDetails(Long.valueOf(1807), rDetails7);

		// Same three-branch shape as the MFA report, filtered on risk_type 'PASSWORD'. Its outer
		// GROUP BY likewise leaves one row per identity.
		String query8 = "select t1.account_name as \"Account Name\",t1.entity_type as \"Identity Type\" ,t1.entity_name  as"
						+ " \"Identity Name\",t1.arn as \"ARN\",t1.services as"
						+ "\"Services\",t1.resources as \"Resources\" "
						+ "from("
						+ "(select "
						+ "ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,ciem_aws_iam_user.arn ,"
						+ "ciem_aws_iam_user.services ,ciem_aws_iam_user.resources,ciem_aws_risk_active.entity_name "
						+ " from ciem_aws_risk_active inner join ciem_cloud_accounts on "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid "
						+ " inner join  ciem_aws_iam_user on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_user.uid"
						+ " where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'PASSWORD' and CIEM_AWS_RISK_ACTIVE.entity_type ='USER') "
						+ "union all "
						+ "(select "
						+ "ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,"
						+ "ciem_aws_iam_group.arn as \"ARN\",ciem_aws_iam_group.services ,ciem_aws_iam_group.resources,"
						+ "ciem_aws_risk_active.entity_name "
						+ " from ciem_aws_risk_active inner join ciem_cloud_accounts on "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid"
						+ " inner join  ciem_aws_iam_group on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_group.uid"
						+ " where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'PASSWORD' and CIEM_AWS_RISK_ACTIVE.entity_type ='GROUP') "
						+ "union all "
						+ "(select "
						+ " ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,"
						+ " ciem_aws_iam_role.arn ,'' as\"Services\",''as \"Resources\",ciem_aws_risk_active.entity_name"
						+ " from ciem_aws_risk_active inner join ciem_cloud_accounts on "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid "
						+ "inner join  ciem_aws_iam_role on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_role.uid"
						+ " where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'PASSWORD' and CIEM_AWS_RISK_ACTIVE.entity_type ='ROLE')"
						+ ") as t1 "
						+ "GROUP BY t1.account_name, t1.entity_type, t1.entity_name, t1.arn, t1.services, t1.resources "
						+ "ORDER BY t1.account_name;";

		CustomReportDetails rDetails8 = QueryReportUtils.qrCreateCustomReportDetails(query8, "Cloud Entitlements"
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.password.entities", null)
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.password.entities_dec", null)
				,new String[]{"Account Name", "Identity Type", "Identity Name", "ARN","Services", "Resources"});
		qrHandler.mapReportDetails(Long.valueOf(1808), rDetails8);

		// Same three-branch shape, filtered on risk_type 'Privilege'. It has no outer GROUP BY, so
		// an identity with two such risk rows is listed twice. Rows are ordered by identity type
		// rather than by account name.
		String query9 = "select t1.account_name as \"Account Name\",t1.entity_type as \"Identity Type\" ,t1.entity_name  as"
						+ " \"Identity Name\",t1.arn as \"ARN\",t1.services as"
						+ "\"Services\",t1.resources as \"Resources\" "
						+ " from("
						+ "(select "
						+ "ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,ciem_aws_iam_user.arn ,"
						+ "ciem_aws_iam_user.services ,ciem_aws_iam_user.resources,ciem_aws_risk_active.entity_name "
						+ " from ciem_aws_risk_active inner join ciem_cloud_accounts on "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid "
						+ " inner join  ciem_aws_iam_user on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_user.uid"
						+ " where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'Privilege' and CIEM_AWS_RISK_ACTIVE.entity_type ='USER') "
						+ "union all "
						+ "(select "
						+ "ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,"
						+ "ciem_aws_iam_group.arn as \"ARN\",ciem_aws_iam_group.services ,ciem_aws_iam_group.resources,"
						+ "ciem_aws_risk_active.entity_name"
						+ " from ciem_aws_risk_active inner join ciem_cloud_accounts on "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid"
						+ " inner join  ciem_aws_iam_group on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_group.uid"
						+ " where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'Privilege' and CIEM_AWS_RISK_ACTIVE.entity_type ='GROUP') "
						+ "union all "
						+ "(select "
						+ " ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,"
						+ " ciem_aws_iam_role.arn ,'' as\"Services\",''as \"Resources\",ciem_aws_risk_active.entity_name"
						+ " from ciem_aws_risk_active inner join ciem_cloud_accounts on "
						+ "ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid "
						+ "inner join  ciem_aws_iam_role on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_role.uid"
						+ " where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'Privilege' and CIEM_AWS_RISK_ACTIVE.entity_type ='ROLE')"
						+ ") as t1 "
						+ "order by t1.entity_type";

		CustomReportDetails rDetails9 = QueryReportUtils.qrCreateCustomReportDetails(query9, "Cloud Entitlements"
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.shadowadmin.entities", null)
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.shadowadmin.entities_dec", null)
				,new String[]{"Account Name", "Identity Type", "Identity Name", "ARN","Services", "Resources"});
		qrHandler.mapReportDetails(Long.valueOf(1809), rDetails9);

		// Reads only the account table and lists accounts whose sync_status is exactly 'paused'.
		// The status value is returned as the second column.
		String query10 = "select ciem_cloud_accounts.account_name as \"Account Name\" ,"
						+ "ciem_cloud_accounts.sync_status as \"Event Retrieval Status\""
						+ " from ciem_cloud_accounts "
						+ " where sync_status='paused' "
						+ "order by ciem_cloud_accounts.account_name;";

		// This report has two headers, not six, matching the two selected columns.
		CustomReportDetails rDetails10 = QueryReportUtils.qrCreateCustomReportDetails(query10, "Cloud Entitlements"
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.paused.accounts", null)
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.paused.accounts_dec", null)
				,new String[]{"Account Name", "Event Retrieval Status"});
		qrHandler.mapReportDetails(Long.valueOf(1810), rDetails10);

		// Same as the paused-accounts report but matches sync_status 'failed'.
		String query11 = "select ciem_cloud_accounts.account_name as \"Account Name\" ,"
						+ "ciem_cloud_accounts.sync_status as \"Event Retrieval Status\""
						+ " from ciem_cloud_accounts "
						+ " where sync_status='failed' "
						+ "order by ciem_cloud_accounts.account_name;";
		CustomReportDetails rDetails11 = QueryReportUtils.qrCreateCustomReportDetails(query11, "Cloud Entitlements"
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.failed.accounts", null)
				,CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.ciem.failed.accounts_dec", null)
				,new String[]{"Account Name", "Event Retrieval Status"});
		qrHandler.mapReportDetails(Long.valueOf(1811), rDetails11);
    }

    // Only report ids within the CIEM range (start id to start id + 200) are kept.
    @Override
    public void mapReportDetails(Long reportId, CustomReportDetails reportDetails) {
		// Both ends are inclusive, and the sum is computed as a long, so the window is 1800 to
		// 2000: 2000 is kept and 2001 is silently ignored. Comparing with <= unboxes reportId, so
		// a null id throws NullPointerException. An id already present is overwritten by put.
		if(CIEM_REPORT_START_ID <= reportId && reportId <= CIEM_REPORT_START_ID + 200){
			ciem_reports.put(reportId, reportDetails);
		}
	}

    /**
     * Always rebuilds before handing over, so the populator receives the full current set under
     * the "QueryReport" type.
     */
    public void populateReports() {
        constructReports();
		QueryReportsPopulator.populateReportsFromModuleHandler(ciem_reports, "QueryReport");
    }

	 /**
	  * Returns the shared static map itself, not a copy, after rebuilding it. Changes a caller
	  * makes show up in this class until the next rebuild replaces the map.
	  */
	 public HashMap<Long, CustomReportDetails> getReportsHashMap() {
		constructReports();
		return ciem_reports;
	}
}
