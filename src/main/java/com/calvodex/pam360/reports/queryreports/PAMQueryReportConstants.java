/*
 * Holds the SQL text behind the product's query reports as static strings, one per report, which
 * other code reads and runs; nothing here executes a query. Most strings are complete SELECT
 * statements whose quoted column aliases become report headings. Several carry %NAME% tokens such
 * as %USERAUDIT%, %CURRENTDATE-30CONCAT% or %GREATERTHAN%, which are not SQL and must be replaced
 * before the text reaches a database. Some reports come as PGSQL and MSSQL pairs that differ in
 * date arithmetic, boolean literals and row limiting. A few strings are built when the class is
 * initialized, either from localized audit operation names fetched through
 * CustomReportUtils.getI18nMsg or by filling a shared template with String.format, and their text
 * is fixed from then on.
 */
package com.calvodex.pam360.reports.queryreports;

import com.adventnet.passtrix.reports.CustomReportUtils;

/**
 * The class has no methods and no instance state; every member is a static field. Fields made only
 * of string literals are compile-time constants that javac copies into the classes that read them,
 * so editing one means recompiling those classes. Fields that call getI18nMsg or String.format are
 * instead computed once, in declaration order, when the class is first initialized.
 */
public class PAMQueryReportConstants {

    /**
     * Lists, for each local account, the commands it may run through an elevation mapping and the
     * privileged account they run as. The derived table accountelevation starts from
     * PAM_SSPEAccountElevationAccount, follows the local account's command groups to their member
     * commands, and joins PTRX_ACCOUNT on accountid_privileged to get the Run As login. The outer
     * query joins PTRX_ACCOUNT a second time, on accountid_local, for the Account Name and its
     * resource. Rows multiply: one elevation row and a group of three commands give three rows,
     * and two elevation rows give six. Every join is inner, so an account with no command group
     * drops out.
     */
    public static final String COMMANDGROUPASSOCIATEDWITHACCOUNTS = "SELECT  " +
            "PTRX_RESOURCE.RESOURCENAME AS \"Resource Name\", " +
            "PTRX_ACCOUNT.LOGINNAME AS \"Account Name\", " +
            "accountelevation.loginname as \"Run As\", " +
            "accountelevation.COMMAND_NAME AS \"Command Name\", " +
            "accountelevation.COMMAND AS \"Command\", " +
            "accountelevation.DESCRIPTION AS \"Description\" from " +
            "(select PAM_SSPEAccountElevationAccount.accountid_local, AMP_SSH_COMMANDS.command_name, AMP_SSH_COMMANDS.command, ptrx_account.loginname, AMP_SSH_COMMANDS.description from PAM_SSPEAccountElevationAccount " +
            "inner join PAM_SSPEAccountCommandGroup on PAM_SSPEAccountCommandGroup.account_id=PAM_SSPEAccountElevationAccount.accountid_local " +
            "inner join AMP_COMMANDS_GROUP_MEMBERS on AMP_COMMANDS_GROUP_MEMBERS.command_group_id=PAM_SSPEAccountCommandGroup.command_group_id " +
            "inner join AMP_SSH_COMMANDS on AMP_SSH_COMMANDS.command_id=AMP_COMMANDS_GROUP_MEMBERS.command_id " +
            "inner join ptrx_account on PAM_SSPEAccountElevationAccount.accountid_privileged=PTRX_ACCOUNT.ACCOUNTID) as accountelevation "+
            "inner join PTRX_ACCOUNT on accountelevation.accountid_local=PTRX_ACCOUNT.ACCOUNTID " +
            "inner join PTRX_RESOURCE on PTRX_RESOURCE.RESOURCEID=PTRX_ACCOUNT.RESOURCEID order by Ptrx_Resource.resourcename";



    /**
     * Resource-level version of the elevation report. PAM_SSPEResourceCommandGroup and
     * PAM_RESELEVATIONACCOUNTS are both joined on the resource id alone, so every elevation
     * account of a resource is paired with every command of every group assigned there. For
     * example, two Run As accounts and one group of four commands give eight rows. Resources that
     * lack either an elevation account or a command group are left out by the inner joins.
     */
    public static final String COMMANDGROUPASSOCIATEDWITHRESORCES = "SELECT "+
            "PTRX_RESOURCE.RESOURCENAME AS \"Resource Name\", " +
             "PTRX_ACCOUNT.LOGINNAME AS \"Run As\", " +
            "AMP_SSH_COMMANDS.COMMAND_NAME AS \"Command Name\", " +
            "AMP_SSH_COMMANDS.COMMAND AS \"Command\", " +
            "AMP_SSH_COMMANDS.DESCRIPTION AS \"Description\" " +
            "FROM PTRX_RESOURCE " +
            "INNER JOIN PAM_SSPEResourceCommandGroup ON PTRX_RESOURCE.RESOURCEID = PAM_SSPEResourceCommandGroup.RESOURCE_ID " +
            "INNER JOIN PAM_RESELEVATIONACCOUNTS ON PAM_SSPEResourceCommandGroup.RESOURCE_ID = PAM_RESELEVATIONACCOUNTS.RESOURCEID  " +
            "INNER JOIN PTRX_ACCOUNT ON PTRX_ACCOUNT.ACCOUNTID = PAM_RESELEVATIONACCOUNTS.ACCOUNTID "+
            "INNER JOIN AMP_COMMANDS_GROUP_MEMBERS ON PAM_SSPEResourceCommandGroup.COMMAND_GROUP_ID = AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID " +
            "INNER JOIN AMP_SSH_COMMANDS ON AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID order by Ptrx_Resource.resourcename";

    /**
     * Lists unauthorized command executions from the user audit, newest first, over a window whose
     * ends are the %CURRENTDATE-5CONCAT% and %CURRENTDATECONCAT% tokens; BETWEEN includes both
     * ends. The operation name is fetched with getI18nMsg when the class is initialized and
     * compared with LIKE. When that text holds no % or _, the LIKE acts as an exact match, so rows
     * count only if OPERATION_TYPE equals the looked-up text. The inner select renames
     * OPERATION_TYPE to OPERATIONTYPE so that the outer select can expose it under an upper-case
     * heading.
     */
    public static final String UNAUTHORIZEDCOMMANDEXECUTION = "select RESOURCENAME as \"RESOURCENAME\",LOGINNAME as \"ACCOUNTNAME\","
    + "IPADDRESS as \"IPADDRESS\",LASTACCESSEDTIME AS \"LASTACCESSEDTIME\",OPERATIONTYPE as \"OPERATIONTYPE\",REASON as \"REASON\" from "
    + "( select RESOURCENAME,REASON,LOGINNAME,IPADDRESS,LASTACCESSEDTIME,Ptrx_AuditConfiguration.OPERATION_TYPE AS OPERATIONTYPE " +
    "from Ptrx_UserAudit " +
    "INNER JOIN Ptrx_AuditConfiguration on  Ptrx_AuditConfiguration.CONF_ID=Ptrx_UserAudit.OPERATIONTYPE " +
    "where Ptrx_AuditConfiguration.OPERATION_TYPE like '"+ CustomReportUtils.getI18nMsg(false, "java.AuditConstants.unauthorizedCommandExecuted",null)+
    "' AND LASTACCESSEDTIME between %CURRENTDATE-5CONCAT% AND %CURRENTDATECONCAT% ) as Audit "+
    "ORDER BY LASTACCESSEDTIME Desc";
    /**
     * Full catalogue of SSH commands with no filter or join, so a command that belongs to no group
     * still appears; rows are sorted by COMMAND_NAME.
     */
    public static final String ALL_SSH_COMMANDS = "SELECT "+
            "COMMAND_NAME AS \"Command Name\", " +
            "COMMAND AS \"Command\", " +
            "DESCRIPTION AS \"Description\" " +
            "FROM AMP_SSH_COMMANDS order by COMMAND_NAME";

    /**
     * Lists every command group, sorted by name, with an Auditing column derived in SQL. Only the
     * exact string 'true' in AUDIT_COMMAND_EXECUTION shows Enabled; any other value, NULL
     * included, shows Disabled.
     */
    public static final String ALL_COMMAND_GROUPS = "SELECT "+
            "COMMAND_GROUP_NAME AS \"Command Group Name\", " +
            "DESCRIPTION AS \"Description\", " +
            "CASE WHEN AUDIT_COMMAND_EXECUTION = 'true' THEN 'Enabled' ELSE 'Disabled' END AS \"Auditing\" " +
            "FROM AMP_COMMANDS_GROUP order by COMMAND_GROUP_NAME";

    /**
     * Lists commands in the command group named exactly 'File System', found by walking from each
     * command through the group-members link table to its group. The WHERE pins one group name, so
     * every row has the same COMMAND_GROUP_NAME, and the ORDER BY on that column leaves the
     * relative order of the commands to the database. Because the name is a literal in the query,
     * renaming the group in the data makes this report empty.
     */
    public static final String FILE_SYSTEM_COMMAND_GROUP = "SELECT " +
            "AMP_COMMANDS_GROUP.COMMAND_GROUP_NAME AS \"Command Group Name\", " +
            "AMP_SSH_COMMANDS.COMMAND_NAME AS \"Command Name\", " +
            "AMP_SSH_COMMANDS.COMMAND AS \"Command\", " +
            "AMP_SSH_COMMANDS.DESCRIPTION AS \"Description\" " +
            "FROM AMP_SSH_COMMANDS " +
            "INNER JOIN AMP_COMMANDS_GROUP_MEMBERS ON AMP_SSH_COMMANDS.COMMAND_ID = AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID " +
            "INNER JOIN AMP_COMMANDS_GROUP ON AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID = AMP_COMMANDS_GROUP.COMMAND_GROUP_ID " +
            "WHERE AMP_COMMANDS_GROUP.COMMAND_GROUP_NAME = 'File System' order by AMP_COMMANDS_GROUP.COMMAND_GROUP_NAME";


    /**
     * Lists the commands reachable from each account through AMP_ACCOUNT_COMMAND_GROUP_MAPPING, a
     * different source from the elevation tables used by COMMANDGROUPASSOCIATEDWITHACCOUNTS. The
     * chain runs account, resource, mapping, group members, command. Nothing removes duplicates,
     * so an account mapped to two groups that share one command lists that command twice, once per
     * group.
     */
    public static final String COMMANDS_ASSOCIATED_WITH_ACCOUNTS = "SELECT " +
            "PTRX_RESOURCE.RESOURCENAME AS \"Resource Name\", " +
            "PTRX_ACCOUNT.LOGINNAME AS \"Account Name\", " +
            "AMP_SSH_COMMANDS.COMMAND_NAME AS \"Command Name\", " +
            "AMP_SSH_COMMANDS.COMMAND AS \"Command\", " +
            "AMP_SSH_COMMANDS.DESCRIPTION AS \"Description\" " +
            "FROM PTRX_ACCOUNT " +
            "INNER JOIN PTRX_RESOURCE ON PTRX_ACCOUNT.RESOURCEID = PTRX_RESOURCE.RESOURCEID " +
            "INNER JOIN AMP_ACCOUNT_COMMAND_GROUP_MAPPING ON PTRX_ACCOUNT.ACCOUNTID = AMP_ACCOUNT_COMMAND_GROUP_MAPPING.ACCOUNT_ID " +
            "INNER JOIN AMP_COMMANDS_GROUP_MEMBERS ON AMP_ACCOUNT_COMMAND_GROUP_MAPPING.COMMAND_GROUP_ID = AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID " +
            "INNER JOIN AMP_SSH_COMMANDS ON AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID order by Ptrx_Resource.resourcename";



    /**
     * Same chain as COMMANDS_ASSOCIATED_WITH_ACCOUNTS, but it starts at the resource and uses
     * AMP_RESOURCE_COMMAND_GROUP_MAPPING, so only groups mapped directly to a resource count.
     * Groups mapped to the resource's accounts or to a resource group do not show up here. Rows
     * are sorted by resource name, and the order of commands within one resource is left to the
     * database.
     */
    public static final String COMMANDS_ASSOCIATED_WITH_RESOURCES = "SELECT " +
            "PTRX_RESOURCE.RESOURCENAME AS \"Resource Name\", " +
            "AMP_SSH_COMMANDS.COMMAND_NAME AS \"Command Name\", " +
            "AMP_SSH_COMMANDS.COMMAND AS \"Command\", " +
            "AMP_SSH_COMMANDS.DESCRIPTION AS \"Description\" " +
            "FROM PTRX_RESOURCE " +
            "INNER JOIN AMP_RESOURCE_COMMAND_GROUP_MAPPING ON PTRX_RESOURCE.RESOURCEID = AMP_RESOURCE_COMMAND_GROUP_MAPPING.RESOURCE_ID " +
            "INNER JOIN AMP_COMMANDS_GROUP_MEMBERS ON AMP_RESOURCE_COMMAND_GROUP_MAPPING.COMMAND_GROUP_ID = AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID " +
            "INNER JOIN AMP_SSH_COMMANDS ON AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID order by Ptrx_Resource.resourcename";


    /**
     * Resource-group counterpart, joining PTRX_RESOURCEGROUP.GROUPID to
     * AMP_RES_GROUP_COMMAND_GROUP_MAPPING.GROUP_ID. The member resources of a group are not
     * expanded, so each row names the group rather than a resource. A resource group with no
     * mapped command group, or mapped only to empty groups, is absent.
     */
    public static final String COMMANDS_ASSOCIATED_WITH_RESOURCE_GROUPS = "SELECT " +
            "PTRX_RESOURCEGROUP.GROUPNAME AS \"Resource Group Name\", " +
            "AMP_SSH_COMMANDS.COMMAND_NAME AS \"Command Name\", " +
            "AMP_SSH_COMMANDS.COMMAND AS \"Command\", " +
            "AMP_SSH_COMMANDS.DESCRIPTION AS \"Description\" " +
            "FROM PTRX_RESOURCEGROUP " +
            "INNER JOIN AMP_RES_GROUP_COMMAND_GROUP_MAPPING ON PTRX_RESOURCEGROUP.GROUPID = AMP_RES_GROUP_COMMAND_GROUP_MAPPING.GROUP_ID " +
            "INNER JOIN AMP_COMMANDS_GROUP_MEMBERS ON AMP_RES_GROUP_COMMAND_GROUP_MAPPING.COMMAND_GROUP_ID = AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID " +
            "INNER JOIN AMP_SSH_COMMANDS ON AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID order by PTRX_RESOURCEGROUP.GROUPNAME";

    /**
     * Identical to COMMANDS_ASSOCIATED_WITH_ACCOUNTS apart from a filter on LOGINNAME = 'root', so
     * it shows accounts with that login on any resource. Whether other capitalisations of the name
     * also match depends on the database collation, not on this text.
     */
    public static final String COMMAND_ASSOCIATED_WITH_ACCOUNT_NAME_ROOT = "SELECT " +
            "PTRX_RESOURCE.RESOURCENAME AS \"Resource Name\", " +
            "PTRX_ACCOUNT.LOGINNAME AS \"Account Name\", " +
            "AMP_SSH_COMMANDS.COMMAND_NAME AS \"Command Name\", " +
            "AMP_SSH_COMMANDS.COMMAND AS \"Command\", " +
            "AMP_SSH_COMMANDS.DESCRIPTION AS \"Description\" " +
            "FROM PTRX_ACCOUNT " +
            "INNER JOIN PTRX_RESOURCE ON PTRX_ACCOUNT.RESOURCEID = PTRX_RESOURCE.RESOURCEID " +
            "INNER JOIN AMP_ACCOUNT_COMMAND_GROUP_MAPPING ON PTRX_ACCOUNT.ACCOUNTID = AMP_ACCOUNT_COMMAND_GROUP_MAPPING.ACCOUNT_ID " +
            "INNER JOIN AMP_COMMANDS_GROUP_MEMBERS ON AMP_ACCOUNT_COMMAND_GROUP_MAPPING.COMMAND_GROUP_ID = AMP_COMMANDS_GROUP_MEMBERS.COMMAND_GROUP_ID " +
            "INNER JOIN AMP_SSH_COMMANDS ON AMP_COMMANDS_GROUP_MEMBERS.COMMAND_ID = AMP_SSH_COMMANDS.COMMAND_ID WHERE PTRX_ACCOUNT.LOGINNAME = 'root' order by Ptrx_Resource.resourcename";

    /**
     * Splits a localized audit reason template around its literal {0} placeholder; the braces are
     * escaped because split takes a regular expression. For a template of the form
     * prefix{0}suffix, index 0 holds the prefix and index 1 the suffix, and
     * SSH_COMMAND_EXECUTIONS_LAST_30_DAYS strips both from each REASON. This field must stay above
     * that constant, because Java rejects a simple-name forward reference to a non-constant static
     * field in an initializer. If the template has no {0}, or nothing after it, split returns one
     * element and reading index 1 throws during class initialization. Reassigning this field later
     * does not change the constant, which has already been built.
     */
    static String[] tempStr = CustomReportUtils.getI18nMsg(false,"amp.audit.operation_type.ssh_session.command_control.command_executed_reason",null).split("\\{0\\}");
    /**
     * Rebuilds the commands run in the last 30 days from the user audit; rows are sorted oldest
     * first. The Command column strips the template prefix and then the suffix from REASON with
     * two nested replace calls, so prefix + "ls -l" + suffix yields "ls -l"; a prefix or suffix
     * that also occurs inside the command text is removed there too. Rows are grouped by
     * LASTACCESSEDTIME, and each other column is an independent max. Two audits with the same
     * timestamp therefore merge into one row whose fields may come from different audits. Columns
     * are qualified as Ptrx_UserAudit while the FROM uses %USERAUDIT%, so the replacement must
     * expose that name.
     */
    public static final String SSH_COMMAND_EXECUTIONS_LAST_30_DAYS = "select max(Ptrx_UserAudit.RESOURCENAME)  as \"Resource Name\", "
            + "max(Ptrx_UserAudit.LOGINNAME) as \"Account Name\" , max(Ptrx_UserAudit.OPERATEDBY) as \"User Name\", "
            + "replace(replace(max(Ptrx_UserAudit.REASON), '"+tempStr[0]+"', ''), '"+tempStr[1]+"', '') as \"Command\", "
            + "max(Ptrx_UserAudit.LASTACCESSEDTIME) as \"Time Stamp\" from %USERAUDIT% " +
            "inner join  Ptrx_AuditConfiguration on Ptrx_AuditConfiguration.CONF_ID = Ptrx_UserAudit.OPERATIONTYPE " +
            "WHERE Ptrx_AuditConfiguration.OPERATION_TYPE like '"+ CustomReportUtils.getI18nMsg(false,"amp.audit.operation_type.ssh_session.command_control.command_executed",null) +"' " +
            "and (Ptrx_UserAudit.LASTACCESSEDTIME %GREATERTHAN%  %CURRENTDATE-30CONCAT%) " +
            "GROUP by Ptrx_UserAudit.LASTACCESSEDTIME order by Ptrx_UserAudit.LASTACCESSEDTIME";

    /**
     * Lists the sessions that contain at least one executed-command audit. The subquery collects
     * the PARENT_AUDIT_ID of every command-executed row, and the outer query returns the audit
     * rows whose AUDITID is in that set. A session with ten commands therefore appears once, and
     * command rows with a NULL parent match nothing. Both the outer WHERE and the inner join name
     * Ptrx_UserAudit, so %USERAUDIT% must resolve to something addressable by that name. No date
     * window or ORDER BY applies.
     */
    public static final String LIST_OF_SESSIONS_WITH_COMMANDS_AUDIT = "select RESOURCENAME AS \"Resource Name\",LOGINNAME AS \"User Account\",OPERATEDBY AS \"Operated By\",IPADDRESS AS \"IP Address\",LASTACCESSEDTIME AS \"Accessed Time\" from "
        +"%USERAUDIT% where  Ptrx_UserAudit.AUDITID in (select Ptrx_UserAudit.PARENT_AUDIT_ID from %USERAUDIT% " +
            "inner join  Ptrx_AuditConfiguration on Ptrx_AuditConfiguration.CONF_ID = Ptrx_UserAudit.OPERATIONTYPE " +
            "WHERE Ptrx_AuditConfiguration.OPERATION_TYPE like '"+ CustomReportUtils.getI18nMsg(false,"amp.audit.operation_type.ssh_session.command_control.command_executed",null) +"')";

    /**
     * Counts zero-trust violations per account and resource within the last 30 days, reading
     * Ptrx_UserAudit directly rather than through the %USERAUDIT% token. Grouping uses LOGINNAME
     * and RESOURCENAME together. An account that violated three times on one resource and once on
     * another gives two rows, with counts 3 and 1, and max(LASTACCESSEDTIME) gives the latest time
     * for each pair. The operation is matched against the localized name fetched at class
     * initialization, and the 30-day boundary and its comparison are tokens. Rows are sorted by
     * account name only.
     */
    public static final String COUNT_ZT_VIOLATION_MADE_ON_USER_ACCOUNT_30DAYS = "select Ptrx_UserAudit.LOGINNAME  as \"Account Name\"," +
                                "Ptrx_UserAudit.RESOURCENAME  as \"Resource Name\" , count(Ptrx_UserAudit.LOGINNAME) as \"Count\"  ," +
                               "max(Ptrx_UserAudit.LASTACCESSEDTIME) as \"Recently Violated On\" " +
                               "from Ptrx_UserAudit inner join  Ptrx_AuditConfiguration on Ptrx_AuditConfiguration.CONF_ID = Ptrx_UserAudit.OPERATIONTYPE " +
                               "WHERE Ptrx_AuditConfiguration.OPERATION_TYPE like '"+ CustomReportUtils.getI18nMsg(false,"java.AuditConstants.ZeroTrustViolation",null) +"' " +
                               "and (Ptrx_UserAudit.LASTACCESSEDTIME %GREATERTHAN%  %CURRENTDATE-30CONCAT%) " +
                               "GROUP by Ptrx_UserAudit.LOGINNAME, Ptrx_UserAudit.RESOURCENAME order by Ptrx_UserAudit.LOGINNAME";

    /**
     * Lists each user's agents with their trust score and a computed Status, in the PGSQL form.
     * The current time in epoch milliseconds is EXTRACT(EPOCH FROM NOW()) * 1000, and
     * LASTUPDATETIME is subtracted from it, so that column must hold epoch milliseconds as well.
     * Reading the tokens as the comparisons they name: when SCHEDULETIME (in seconds, hence the
     * *1000) exceeds 1800, a ping within twice that interval counts as Active, so 3600 allows
     * 7,200,000 ms. At 1800 or below, the window is a fixed 1,800,000 ms. A NULL SCHEDULETIME
     * falls to ELSE and shows Inactive. Ports are joined by user, so two agents and two port rows
     * give four rows.
     */
    public static final String USERS_WITH_ZT_AGENTS_PGSQL = "select aaalogin.name as \"User Name\", ptrx_agentinfo.agent_name  as \"Agent Name\"," +
            "PTRX_USERTRUSTSCORE.score as \"Score\"," +
            "CASE WHEN Ptrx_UserAgentPort.SCHEDULETIME %GREATERTHAN% 1800" +
            " THEN CASE WHEN ((EXTRACT(EPOCH FROM NOW()) * 1000)-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% Ptrx_UserAgentPort.SCHEDULETIME*2*1000 " +
            "THEN 'Active' ELSE 'Inactive' end " +
            "WHEN Ptrx_UserAgentPort.SCHEDULETIME %LESSTHANEQUAL% 1800" +
            " then CASE WHEN ((EXTRACT(EPOCH FROM NOW()) * 1000)-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% 30*60*1000 " +
            "THEN 'Active' ELSE 'Inactive' END ELSE 'Inactive' END AS \"Status\" " +
            " FROM Ptrx_AgentInfo " +
            "inner join ptrx_useragentauthtokenmapping on ptrx_useragentauthtokenmapping.agent_id = ptrx_agentinfo.agent_id " +
            "inner join aaalogin on  aaalogin.user_id= ptrx_useragentauthtokenmapping.user_id " +
            "inner join PTRX_USERTRUSTSCORE on PTRX_USERTRUSTSCORE.user_id  = ptrx_useragentauthtokenmapping.user_id  inner join ptrx_agentpingstatus on ptrx_agentpingstatus.agent_id =Ptrx_agentinfo.agent_id  " +
            "inner join ptrx_useragentport on ptrx_useragentport.userid =ptrx_useragentauthtokenmapping.user_id order by aaalogin.name";
    /**
     * MSSQL form of USERS_WITH_ZT_AGENTS_PGSQL with the same thresholds. The current epoch
     * milliseconds come from DATEDIFF_BIG(MILLISECOND, '1970-01-01 00:00:00.000',
     * SYSUTCDATETIME()), which works in UTC and returns the 64-bit value that a millisecond count
     * since 1970 needs. The status alias is the bare STATUS rather than the quoted "Status", so
     * its heading differs from the PGSQL form. A change to the activity rule must be made in both
     * strings and in the two resource agent queries that repeat it.
     */
    public static final String USERS_WITH_ZT_AGENTS_MSSQL = "select aaalogin.name as \"User Name\", ptrx_agentinfo.agent_name  as \"Agent Name\"," +
            "PTRX_USERTRUSTSCORE.score as \"Score\", " +
            "CASE WHEN Ptrx_UserAgentPort.SCHEDULETIME %GREATERTHAN% 1800" +
            " THEN CASE WHEN (DATEDIFF_BIG(MILLISECOND,'1970-01-01 00:00:00.000',SYSUTCDATETIME())-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% Ptrx_UserAgentPort.SCHEDULETIME*2*1000 THEN 'Active' ELSE 'Inactive' END " +
            "WHEN Ptrx_UserAgentPort.SCHEDULETIME %LESSTHANEQUAL% 1800" +
            " THEN CASE WHEN (DATEDIFF_BIG(MILLISECOND,'1970-01-01 00:00:00.000',SYSUTCDATETIME())-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% 30*60*1000 " +
            "THEN 'Active' ELSE 'Inactive' END ELSE 'Inactive' END AS STATUS " +
            "FROM Ptrx_AgentInfo " +
            "inner join ptrx_useragentauthtokenmapping on ptrx_useragentauthtokenmapping.agent_id = ptrx_agentinfo.agent_id " +
            "inner join aaalogin on  aaalogin.user_id= ptrx_useragentauthtokenmapping.user_id " +
            "inner join PTRX_USERTRUSTSCORE on PTRX_USERTRUSTSCORE.user_id  = ptrx_useragentauthtokenmapping.user_id  " +
            "inner join ptrx_agentpingstatus on ptrx_agentpingstatus.agent_id =Ptrx_agentinfo.agent_id  " +
            "inner join ptrx_useragentport on ptrx_useragentport.userid =ptrx_useragentauthtokenmapping.user_id order by aaalogin.name";
    /**
     * Lists the agents of users whose last ping is more than 30 days old, in the PGSQL form, and
     * shows the ping time as a timestamp. lastupdatetime/1000 turns epoch milliseconds into
     * seconds for to_timestamp. With an integer column the division truncates, so
     * 1,700,000,123,456 becomes 1,700,000,123 and the milliseconds are lost. OS Type shows 'Linux'
     * only when agent_type is 3 and 'Windows' for every other value, NULL included. An agent with
     * no ping status row is excluded by the inner join rather than reported as stale.
     */
    public static final String USERS_WITH_ZT_AGENT_NOT_ACCESSED_IN_30DAYS_PGSQL = "select aaalogin.name as \"User Name\" , ptrx_agentinfo.agent_name as \"Agent Name\", "
            + "to_timestamp(ptrx_agentpingstatus.lastupdatetime/1000) as \"Last Updated Time\"," +
        "PTRX_USERTRUSTSCORE.score as \"Score\",case when ptrx_agentinfo.agent_type=3 then  'Linux' else 'Windows' end as \"OS Type\" " +
            " from ptrx_agentinfo " +
            "inner join ptrx_agentpingstatus  on ptrx_agentpingstatus.agent_id =ptrx_agentinfo.agent_id " +
            "inner join ptrx_useragentauthtokenmapping on ptrx_useragentauthtokenmapping.agent_id = ptrx_agentinfo.agent_id " +
            "inner join aaalogin on  aaalogin.user_id= ptrx_useragentauthtokenmapping.user_id  " +
                      "inner join PTRX_USERTRUSTSCORE on PTRX_USERTRUSTSCORE.user_id  = ptrx_useragentauthtokenmapping.user_id  " +
            "where  (to_timestamp(lastupdatetime/1000) %LESSTHAN% %CURRENTDATE-30CONCAT% )" +
            " order by aaalogin.name";
    /**
     * MSSQL form, which converts epoch milliseconds in two steps because DATEADD takes an int
     * amount and a millisecond count since 1970 exceeds the int range. Whole minutes
     * (LASTUPDATETIME / 60000) are added to '19700101', and the leftover milliseconds
     * (LASTUPDATETIME % 60000) are added on top; 1,700,000,123,456 gives 28,333,335 minutes and
     * 23,456 ms. The WHERE clause repeats the same expression, so the two must change together.
     * The heading 'Last updated Time' differs in case from the PGSQL one, and OS Type uses a
     * single-quoted alias.
     */
    public static final String USERS_WITH_ZT_AGENT_NOT_ACCESSED_IN_30DAYS_MSSQL = "select aaalogin.name as \"User Name\", ptrx_agentinfo.agent_name as \"Agent Name\", DATEADD(MILLISECOND, Ptrx_AgentPingStatus.LASTUPDATETIME % 60000, " +
        "DATEADD(MINUTE, Ptrx_AgentPingStatus.LASTUPDATETIME / 60000, '19700101')) as \"Last updated Time\",PTRX_USERTRUSTSCORE.score as \"Score\",case when ptrx_agentinfo.agent_type=3 then  'Linux' else 'Windows' end as 'OS Type' " +
            " from ptrx_agentinfo " +
            "inner join ptrx_agentpingstatus  on ptrx_agentpingstatus.agent_id =ptrx_agentinfo.agent_id " +
            "inner join ptrx_useragentauthtokenmapping on ptrx_useragentauthtokenmapping.agent_id = ptrx_agentinfo.agent_id " +
            "inner join aaalogin on  aaalogin.user_id= ptrx_useragentauthtokenmapping.user_id  " +
            "inner join PTRX_USERTRUSTSCORE on PTRX_USERTRUSTSCORE.user_id  = ptrx_useragentauthtokenmapping.user_id  " +
            "where (DATEADD(MILLISECOND, Ptrx_AgentPingStatus.LASTUPDATETIME % 60000, " +
        "DATEADD(MINUTE, Ptrx_AgentPingStatus.LASTUPDATETIME / 60000, '19700101')) %LESSTHAN% %CURRENTDATE-30CONCAT% )" +
            "  order by aaalogin.name";
    /**
     * Lists agents with zero trust enabled on resources, in the PGSQL form. It uses the same
     * Active rule as the user agent reports but reads SCHEDULETIME from Ptrx_ResourceAgentPort.
     * Ptrx_Resource is the only LEFT JOIN, so an agent whose auth token row has no matching
     * resource still appears with an empty Resource Name. An agent missing an owner mapping,
     * token, ping status or port row is dropped. The enabled flag is compared with the
     * %BOOLEAN_TRUE% token, and with no ORDER BY the row order is up to the database.
     */
    public static final String RESOURCES_WITH_ZT_AGENT_CONFIGURED_PGSQL = "SELECT Ptrx_Resource.RESOURCENAME AS \"Resource Name\" ," +
            "Ptrx_AgentInfo.IPADDRESS AS \"DNS Name / IP Address\"," +
            "Ptrx_AgentInfo.ostype  AS \"OS Type\","+
            "CASE WHEN Ptrx_ResourceAgentPort.SCHEDULETIME %GREATERTHAN% 1800" +
            " THEN CASE WHEN ((EXTRACT(EPOCH FROM NOW()) * 1000)-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% Ptrx_ResourceAgentPort.SCHEDULETIME*2*1000 " +
            "THEN 'Active' ELSE 'Inactive' end " +
            "WHEN Ptrx_ResourceAgentPort.SCHEDULETIME %LESSTHANEQUAL% 1800" +
            " then CASE WHEN ((EXTRACT(EPOCH FROM NOW()) * 1000)-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% 30*60*1000 " +
            "THEN 'Active' ELSE 'Inactive' END ELSE 'Inactive' END AS \"Status\" " +
            "FROM Ptrx_AgentOwnerMapping " +
            "INNER JOIN Ptrx_AgentInfo ON Ptrx_AgentOwnerMapping.AGENT_ID=Ptrx_AgentInfo.AGENT_ID  " +
            "INNER JOIN Ptrx_AgentAuthTokenMapping ON Ptrx_AgentAuthTokenMapping.AGENT_ID=Ptrx_AgentInfo.AGENT_ID  " +
            "INNER JOIN Ptrx_AgentPingStatus ON Ptrx_AgentPingStatus.AGENT_ID=Ptrx_AgentInfo.AGENT_ID  " +
            "INNER JOIN Ptrx_ResourceAgentPort ON Ptrx_ResourceAgentPort.AGENT_ID=Ptrx_AgentInfo.AGENT_ID  " +
            "LEFT JOIN Ptrx_Resource ON Ptrx_Resource.RESOURCEID=Ptrx_AgentAuthTokenMapping.RESOURCEID " +
            "where Ptrx_AgentInfo.is_zt_enabled=%BOOLEAN_TRUE%";


    /**
     * MSSQL form of RESOURCES_WITH_ZT_AGENT_CONFIGURED_PGSQL. It writes the enabled test as
     * is_zt_enabled=1, takes the current epoch milliseconds from DATEDIFF_BIG against
     * SYSUTCDATETIME(), and sorts by agent IP address. The heading 'DNS Name / IP Address' uses a
     * single-quoted alias, and the status column comes out as STATUS. Worked case: a SCHEDULETIME
     * of 900 is at most 1800, so the fixed 1,800,000 ms window applies, and an agent last seen 40
     * minutes ago is Inactive.
     */
    public static final String RESOURCES_WITH_ZT_AGENT_CONFIGURED_MSSQL = "SELECT Ptrx_Resource.RESOURCENAME AS \"Resource Name\" ," +
            "Ptrx_AgentInfo.IPADDRESS AS 'DNS Name / IP Address'," +
            "Ptrx_AgentInfo.ostype  AS \"OS Type\"," +
            "CASE "+
            "   WHEN Ptrx_ResourceAgentPort.SCHEDULETIME %GREATERTHAN% 1800" +
            " THEN CASE WHEN (DATEDIFF_BIG(MILLISECOND,'1970-01-01 00:00:00.000',SYSUTCDATETIME())-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% Ptrx_ResourceAgentPort.SCHEDULETIME*2*1000 THEN 'Active' ELSE 'Inactive' END " +
            "WHEN Ptrx_ResourceAgentPort.SCHEDULETIME %LESSTHANEQUAL% 1800" +
            " THEN CASE WHEN (DATEDIFF_BIG(MILLISECOND,'1970-01-01 00:00:00.000',SYSUTCDATETIME())-Ptrx_AgentPingStatus.LASTUPDATETIME) %LESSTHAN% 30*60*1000 " +
            "THEN 'Active' ELSE 'Inactive' END ELSE 'Inactive' END AS STATUS "+
            " FROM Ptrx_AgentOwnerMapping " +
            "INNER JOIN Ptrx_AgentInfo ON Ptrx_AgentOwnerMapping.AGENT_ID=Ptrx_AgentInfo.AGENT_ID  " +
            "INNER JOIN Ptrx_AgentAuthTokenMapping ON Ptrx_AgentAuthTokenMapping.AGENT_ID=Ptrx_AgentInfo.AGENT_ID  " +
            "INNER JOIN Ptrx_AgentPingStatus ON Ptrx_AgentPingStatus.AGENT_ID=Ptrx_AgentInfo.AGENT_ID  " +
            "INNER JOIN Ptrx_ResourceAgentPort ON Ptrx_ResourceAgentPort.AGENT_ID=Ptrx_AgentInfo.AGENT_ID  " +
            "LEFT JOIN Ptrx_Resource ON Ptrx_Resource.RESOURCEID=Ptrx_AgentAuthTokenMapping.RESOURCEID " +
            "where Ptrx_AgentInfo.is_zt_enabled=1 order by Ptrx_AgentInfo.IPADDRESS";

    /**
     * Lists users whose trust score is between 0 and 30, with the time the score was last updated,
     * sorted by login name. BETWEEN includes both ends, so 0 and 30 land here while 31 goes to
     * USER_TRUST_SCORE_RANGE_31_60. A NULL score, or one outside 0 to 100, appears in none of the
     * three user reports. Only score rows with a matching aaalogin user appear, because the join
     * is inner.
     */
    public static final String USER_TRUST_SCORE_RANGE_0_30 = "select aaalogin.name as \"User Name\", ptrx_usertrustscore.score as \"Score\", "
            + "ptrx_usertrustscore.last_update_time as \"Last Updated Time\" from ptrx_usertrustscore inner join aaalogin on aaalogin.user_id =ptrx_usertrustscore.user_id where "
            + "ptrx_usertrustscore.score  between  0 and 30" +
            " order by aaalogin.name";
    /**
     * Middle band, 31 to 60 inclusive. Together with the 0 to 30 and 61 to 100 bands, it places
     * every integer score from 0 to 100 in exactly one user report, so changing a bound here means
     * changing the neighbouring constants to match.
     */
    public static final String USER_TRUST_SCORE_RANGE_31_60 = "select aaalogin.name as \"User Name\", ptrx_usertrustscore.score as \"Score\", "
        + "ptrx_usertrustscore.last_update_time as \"Last Updated Time\" from ptrx_usertrustscore inner join aaalogin on aaalogin.user_id =ptrx_usertrustscore.user_id where "
            + "ptrx_usertrustscore.score  between  31 and 60 " +
        "order by aaalogin.name";

    /**
     * Top band, 61 to 100 inclusive; a score of 60 belongs to the middle band, while 61 and 100
     * land here.
     */
    public static final String USER_TRUST_SCORE_RANGE_61_100 = "select aaalogin.name as \"User Name\", ptrx_usertrustscore.score as \"Score\", "
        + "ptrx_usertrustscore.last_update_time as \"Last Updated Time\" from ptrx_usertrustscore inner join aaalogin on aaalogin.user_id =ptrx_usertrustscore.user_id where "
            + "ptrx_usertrustscore.score  between  61 and 100 order by aaalogin.name";


    /**
     * Resource counterpart of USER_TRUST_SCORE_RANGE_0_30. It reads ptrx_devicetrustscore and
     * joins ptrx_resource on resource_id; the 0 to 30 band is inclusive, and resources with no
     * device score row do not appear.
     */
    public static final String RESOURCE_TRUST_SCORE_RANGE_0_30 = "select ptrx_resource.resourcename as \"Resource Name\", ptrx_devicetrustscore.score as \"Score\", "
            + "ptrx_devicetrustscore.last_update_time as \"Last Updated Time\" from ptrx_devicetrustscore inner join ptrx_resource on ptrx_resource.resourceid  =ptrx_devicetrustscore.resource_id "
            + " where "
            + "ptrx_devicetrustscore.score  between  0 and 30 order by Ptrx_Resource.resourcename";
    /**
     * Resource score band 31 to 60 inclusive, sorted by resource name. It must stay in step with
     * the 0 to 30 and 61 to 100 resource bands so that each integer score lands in exactly one
     * report.
     */
    public static final String RESOURCE_TRUST_SCORE_RANGE_31_60 = "select ptrx_resource.resourcename as \"Resource Name\", ptrx_devicetrustscore.score as \"Score\", "
            + "ptrx_devicetrustscore.last_update_time as \"Last Updated Time\" from ptrx_devicetrustscore inner join ptrx_resource on ptrx_resource.resourceid  =ptrx_devicetrustscore.resource_id "
            + " where "
            + "ptrx_devicetrustscore.score  between  31 and 60 " +
        "order by Ptrx_Resource.resourcename";

    /**
     * Resource score band 61 to 100 inclusive; a device score of 61 appears here, while 60 appears
     * in RESOURCE_TRUST_SCORE_RANGE_31_60.
     */
    public static final String RESOURCE_TRUST_SCORE_RANGE_61_100 = "select ptrx_resource.resourcename as \"Resource Name\", ptrx_devicetrustscore.score as \"Score\", "
            + "ptrx_devicetrustscore.last_update_time as \"Last Updated Time\" from ptrx_devicetrustscore inner join ptrx_resource on ptrx_resource.resourceid  =ptrx_devicetrustscore.resource_id "
            + " where "
            + "ptrx_devicetrustscore.score  between  61 and 100 order by Ptrx_Resource.resourcename";
    //CIEM REPORTS
    // All critical risk
   public static final String CIEM_CRITICAL_RISK = "SELECT ciem_cloud_accounts.account_name as  \"Account Name\", ciem_aws_risk_active.entity_type as  \"Identity Type\"," +
       "CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\", t1.arn AS \"ARN\", t1.services AS \"Services\",t1.resources AS \"Resources\"" +
            " FROM ciem_aws_risk_active " +
            "INNER JOIN ciem_cloud_accounts ON ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid " +
            "INNER join((select ciem_aws_iam_user.uid as \"uid\",ciem_aws_iam_user.arn, ciem_aws_iam_user.services, ciem_aws_iam_user.resources from ciem_aws_iam_user inner join ciem_aws_risk_active on  " +
            "ciem_aws_iam_user.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='USER') union " +
            "(select ciem_aws_iam_group.uid ,ciem_aws_iam_group.arn, ciem_aws_iam_group.services, ciem_aws_iam_group.resources from ciem_aws_iam_group inner join ciem_aws_risk_active on  " +
            "ciem_aws_iam_group.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='GROUP') union " +
            "(select ciem_aws_iam_role.uid ,ciem_aws_iam_role.arn, ciem_aws_iam_role.services, ''as resources from ciem_aws_iam_role inner join ciem_aws_risk_active on  " +
            "ciem_aws_iam_role.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='ROLE') ) as t1 on t1.uid=ciem_aws_risk_active.entity_uid " +
            " GROUP BY ciem_cloud_accounts.account_name, ciem_aws_risk_active.entity_type,t1.arn, t1.services ,t1.resources,ciem_aws_risk_active.entity_name " +
            "HAVING SUM(percentage)"+ "%GREATERTHAN%" + "5 ORDER BY t1.services DESC;";
    // All High risk
    public static final String CIEM_HIGH_RISK = "SELECT ciem_cloud_accounts.account_name as  \"Account Name\", ciem_aws_risk_active.entity_type as  \"Identity Type\"," +
        "CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\", t1.arn AS \"ARN\", t1.services AS \"Services\",t1.resources AS \"Resources\"" +
        " FROM ciem_aws_risk_active " +
        "INNER JOIN ciem_cloud_accounts ON ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid " +
        "INNER join((select ciem_aws_iam_user.uid as \"uid\",ciem_aws_iam_user.arn, ciem_aws_iam_user.services, ciem_aws_iam_user.resources from ciem_aws_iam_user inner join ciem_aws_risk_active on  " +
        "ciem_aws_iam_user.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='USER') union " +
        "(select ciem_aws_iam_group.uid ,ciem_aws_iam_group.arn, ciem_aws_iam_group.services, ciem_aws_iam_group.resources from ciem_aws_iam_group inner join ciem_aws_risk_active on  " +
        "ciem_aws_iam_group.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='GROUP') union " +
        "(select ciem_aws_iam_role.uid ,ciem_aws_iam_role.arn, ciem_aws_iam_role.services, ''as resources from ciem_aws_iam_role inner join ciem_aws_risk_active on  " +
        "ciem_aws_iam_role.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='ROLE') ) as t1 on t1.uid=ciem_aws_risk_active.entity_uid " +
        " GROUP BY ciem_cloud_accounts.account_name, ciem_aws_risk_active.entity_type,t1.arn, t1.services ,t1.resources,ciem_aws_risk_active.entity_name " +
        "HAVING SUM(percentage)" +  " = " + "3 OR SUM(percentage)" + " = " + "4 OR SUM(percentage)" + " = " +"5 ORDER BY t1.services DESC;";
    // All Medium risk
    public static final String CIEM_MEDIUM_RISK = "SELECT ciem_cloud_accounts.account_name as  \"Account Name\", ciem_aws_risk_active.entity_type as  \"Identity Type\"," +
        "CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\", t1.arn AS \"ARN\", t1.services AS \"Services\",t1.resources AS \"Resources\"" +
        " FROM ciem_aws_risk_active " +
        "INNER JOIN ciem_cloud_accounts ON ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid " +
        "INNER join((select ciem_aws_iam_user.uid as \"uid\",ciem_aws_iam_user.arn, ciem_aws_iam_user.services, ciem_aws_iam_user.resources from ciem_aws_iam_user inner join ciem_aws_risk_active on  " +
        "ciem_aws_iam_user.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='USER') union " +
        "(select ciem_aws_iam_group.uid ,ciem_aws_iam_group.arn, ciem_aws_iam_group.services, ciem_aws_iam_group.resources from ciem_aws_iam_group inner join ciem_aws_risk_active on  " +
        "ciem_aws_iam_group.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='GROUP') union " +
        "(select ciem_aws_iam_role.uid ,ciem_aws_iam_role.arn, ciem_aws_iam_role.services, ''as resources from ciem_aws_iam_role inner join ciem_aws_risk_active on  " +
        "ciem_aws_iam_role.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='ROLE') ) as t1 on t1.uid=ciem_aws_risk_active.entity_uid " +
        " GROUP BY ciem_cloud_accounts.account_name, ciem_aws_risk_active.entity_type,t1.arn, t1.services ,t1.resources,ciem_aws_risk_active.entity_name " +
        "HAVING SUM(percentage)" + " = " +"2" + " ORDER BY t1.services DESC;";
    // All Low risk
    public static final String CIEM_LOW_RISK = "SELECT ciem_cloud_accounts.account_name as  \"Account Name\", ciem_aws_risk_active.entity_type as  \"Identity Type\"," +
        "CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\", t1.arn AS \"ARN\", t1.services AS \"Services\",t1.resources AS \"Resources\"" +
        " FROM ciem_aws_risk_active " +
        "INNER JOIN ciem_cloud_accounts ON ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid " +
        "INNER join((select ciem_aws_iam_user.uid as \"uid\",ciem_aws_iam_user.arn, ciem_aws_iam_user.services, ciem_aws_iam_user.resources from ciem_aws_iam_user inner join ciem_aws_risk_active on  " +
        "ciem_aws_iam_user.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='USER') union " +
        "(select ciem_aws_iam_group.uid ,ciem_aws_iam_group.arn, ciem_aws_iam_group.services, ciem_aws_iam_group.resources from ciem_aws_iam_group inner join ciem_aws_risk_active on  " +
        "ciem_aws_iam_group.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='GROUP') union " +
        "(select ciem_aws_iam_role.uid ,ciem_aws_iam_role.arn, ciem_aws_iam_role.services, ''as resources from ciem_aws_iam_role inner join ciem_aws_risk_active on  " +
        "ciem_aws_iam_role.uid=ciem_aws_risk_active.entity_uid where  ciem_aws_risk_active.entity_type='ROLE') ) as t1 on t1.uid=ciem_aws_risk_active.entity_uid " +
        " GROUP BY ciem_cloud_accounts.account_name, ciem_aws_risk_active.entity_type,t1.arn, t1.services ,t1.resources,ciem_aws_risk_active.entity_name " +
        "HAVING SUM(percentage)" + " = " +"1" + " ORDER BY t1.services DESC;";

    // getting users who has all risks"
    public static final String CIEM_USER_ALL_RISK = "select ciem_cloud_accounts.account_name as \"Account Name\",CIEM_AWS_RISK_ACTIVE.entity_type as \"Identity Type\",CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\",CIEM_AWS_IAM_USER.ARN as \"ARN\",CIEM_AWS_IAM_USER.SERVICES as\"Services\",CIEM_AWS_IAM_USER.RESOURCES as \"Resources\" " +
            "from CIEM_AWS_RISK_ACTIVE " +
            "inner join ciem_cloud_accounts on CIEM_AWS_RISK_ACTIVE.aws_auth_uid = ciem_cloud_accounts.uid  " +
            "inner JOIN  ciem_aws_iam_user ON  CIEM_AWS_RISK_ACTIVE.entity_uid = ciem_aws_iam_user.uid " +
            "WHERE CIEM_AWS_RISK_ACTIVE.risk_name  IN ('Inactive User','No MFA','Non-Rotated Password','Excessive Privileges','Non-Rotated Access Key','Shadow Admin') group by CIEM_AWS_RISK_ACTIVE.aws_auth_uid,CIEM_AWS_RISK_ACTIVE.entity_type,CIEM_AWS_RISK_ACTIVE.entity_name " +
            ",CIEM_AWS_IAM_USER.ARN,CIEM_AWS_IAM_USER.SERVICES,CIEM_AWS_IAM_USER.RESOURCES,CIEM_AWS_IAM_USER.uid,ciem_cloud_accounts.account_name,CIEM_AWS_IAM_USER.SERVICES,CIEM_AWS_IAM_USER.RESOURCES HAVING COUNT(DISTINCT CIEM_AWS_RISK_ACTIVE.risk_name) = 6 " +
            "order by ciem_cloud_accounts.account_name;";

    // getting roles who has all risks"
    public static final String CIEM_ROLE_ALL_RISK = "select ciem_cloud_accounts.account_name as \"Account Name\",CIEM_AWS_RISK_ACTIVE.entity_type as \"Identity Type\",CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\" , CIEM_AWS_IAM_ROLE.arn  as \"ARN\",'' as\"Services\",''as \"Resources\" " +
            " from CIEM_AWS_RISK_ACTIVE inner join ciem_cloud_accounts on CIEM_AWS_RISK_ACTIVE.aws_auth_uid = ciem_cloud_accounts.uid " +
            "inner JOIN  CIEM_AWS_IAM_ROLE ON  CIEM_AWS_RISK_ACTIVE.entity_uid = CIEM_AWS_IAM_ROLE.uid " +
            "WHERE  CIEM_AWS_RISK_ACTIVE.risk_name  IN ('Inactive Role', 'Shadow Admin', 'Excessive Privileges')  " +
            "AND CIEM_AWS_RISK_ACTIVE.entity_type = 'ROLE' GROUP BY CIEM_AWS_RISK_ACTIVE.aws_auth_uid, CIEM_AWS_RISK_ACTIVE.entity_type,CIEM_AWS_IAM_ROLE.arn, CIEM_AWS_IAM_ROLE.uid,ciem_cloud_accounts.account_name,CIEM_AWS_RISK_ACTIVE.entity_name HAVING COUNT(DISTINCT CIEM_AWS_RISK_ACTIVE.risk_name) = 3 " +
            "order by ciem_cloud_accounts.account_name";

    // getting Groups who has all risks"
    public static final String CIEM_GROUP_ALL_RISK = "select ciem_cloud_accounts.account_name as \"Account Name\",CIEM_AWS_RISK_ACTIVE.entity_type as \"Identity Type\",CIEM_AWS_RISK_ACTIVE.entity_name as  \"Identity Name\" , ciem_aws_iam_group.arn  as \"ARN\",ciem_aws_iam_group.services  as\"Services\",ciem_aws_iam_group.resources  as \"Resources\" from CIEM_AWS_RISK_ACTIVE " +
            "inner join ciem_cloud_accounts on CIEM_AWS_RISK_ACTIVE.aws_auth_uid = ciem_cloud_accounts.uid " +
            "inner JOIN  ciem_aws_iam_group ON  CIEM_AWS_RISK_ACTIVE.entity_uid = ciem_aws_iam_group.uid  " +
            "WHERE  CIEM_AWS_RISK_ACTIVE.risk_name  IN ('Shadow Admin')  AND CIEM_AWS_RISK_ACTIVE.entity_type = 'GROUP' " +
            "GROUP BY CIEM_AWS_RISK_ACTIVE.aws_auth_uid,CIEM_AWS_RISK_ACTIVE.entity_name , CIEM_AWS_RISK_ACTIVE.entity_type,ciem_aws_iam_group.arn, ciem_aws_iam_group.uid,ciem_cloud_accounts.account_name,ciem_aws_iam_group.SERVICES, ciem_aws_iam_group.RESOURCES HAVING COUNT(DISTINCT CIEM_AWS_RISK_ACTIVE.risk_name) = 1 " +
            "order by ciem_cloud_accounts.account_name;";

    // getting Entities who are not enabled mfa"
    public static final String CIEM_NOMFA_ENTITIES = "select t1.account_name as \"Account Name\",t1.entity_type as \"Identity Type\",t1.entity_name  as \"Identity Name\" ,t1.arn as \"ARN\",t1.services as\"Services\",t1.resources as \"Resources\" " +
            "from((select ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,ciem_aws_iam_user.arn ,ciem_aws_iam_user.services ,ciem_aws_iam_user.resources,ciem_aws_risk_active.entity_name from ciem_aws_risk_active " +
            "inner join ciem_cloud_accounts on ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid  " +
            "inner join  ciem_aws_iam_user on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_user.uid where  CIEM_AWS_RISK_ACTIVE.risk_type " +
            " = 'MFA' and CIEM_AWS_RISK_ACTIVE.entity_type ='USER') union all " +
            "(select ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,ciem_aws_iam_group.arn as \"ARN\",ciem_aws_iam_group.services ,ciem_aws_iam_group.resources,ciem_aws_risk_active.entity_name  from ciem_aws_risk_active " +
            "inner join ciem_cloud_accounts on ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid " +
            "inner join  ciem_aws_iam_group on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_group.uid where  CIEM_AWS_RISK_ACTIVE.risk_type " +
            " = 'MFA' and CIEM_AWS_RISK_ACTIVE.entity_type ='GROUP') union all " +
            "(select  ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type, ciem_aws_iam_role.arn ,'' as\"Services\",''as \"Resources\",ciem_aws_risk_active.entity_name from ciem_aws_risk_active " +
            "inner join ciem_cloud_accounts on ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid " +
            "inner join  ciem_aws_iam_role on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_role.uid where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'MFA' " +
            "and CIEM_AWS_RISK_ACTIVE.entity_type ='ROLE')) as t1 " +
            "GROUP BY t1.account_name, t1.entity_type, t1.entity_name, t1.arn, t1.services, t1.resources " +
            "ORDER BY t1.account_name;";
    // getting Entities with passwordage"
    public static final String CIEM_PASSWORDAGE_ENTITIES = "select t1.account_name as \"Account Name\",t1.entity_type as \"Identity Type\" ,t1.entity_name  as \"Identity Name\",t1.arn as \"ARN\",t1.services as\"Services\",t1.resources as \"Resources\" from(" +
            "(select ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,ciem_aws_iam_user.arn ,ciem_aws_iam_user.services ,ciem_aws_iam_user.resources,ciem_aws_risk_active.entity_name  from ciem_aws_risk_active " +
            "inner join ciem_cloud_accounts on ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid  " +
            "inner join  ciem_aws_iam_user on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_user.uid where  CIEM_AWS_RISK_ACTIVE.risk_type " +
            " = 'PASSWORD' and CIEM_AWS_RISK_ACTIVE.entity_type ='USER') union all " +
            "(select ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,ciem_aws_iam_group.arn as \"ARN\",ciem_aws_iam_group.services ,ciem_aws_iam_group.resources,ciem_aws_risk_active.entity_name  from ciem_aws_risk_active " +
            "inner join ciem_cloud_accounts on ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid " +
            "inner join  ciem_aws_iam_group on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_group.uid where  CIEM_AWS_RISK_ACTIVE.risk_type " +
            " = 'PASSWORD' and CIEM_AWS_RISK_ACTIVE.entity_type ='GROUP') union all " +
            "(select  ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type, ciem_aws_iam_role.arn ,'' as\"Services\",''as \"Resources\",ciem_aws_risk_active.entity_name from ciem_aws_risk_active " +
            "inner join ciem_cloud_accounts on ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid " +
            "inner join  ciem_aws_iam_role on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_role.uid where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'PASSWORD' " +
            "and CIEM_AWS_RISK_ACTIVE.entity_type ='ROLE')) as t1 " +
            "GROUP BY t1.account_name, t1.entity_type, t1.entity_name, t1.arn, t1.services, t1.resources " +
            "ORDER BY t1.account_name;";

    // getting Entities which has inactive access key"
    public static final String CIEM_ACCESSKEY_ENTITIES = "";

    // getting Entities which has Excessive privilages"
    public static final String CIEM_EXCESSIVE_PREVILEGES_ENTITIES = "";

    // getting Entities which has Shadow Admin"
    public static final String CIEM_SHADOW_ADMIN_ENTITIES = "select t1.account_name as \"Account Name\",t1.entity_type as \"Identity Type\" ,t1.entity_name  as \"Identity Name\",t1.arn as \"ARN\",t1.services as\"Services\",t1.resources as \"Resources\"  from(" +
            "(select ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,ciem_aws_iam_user.arn ,ciem_aws_iam_user.services ,ciem_aws_iam_user.resources,ciem_aws_risk_active.entity_name  from ciem_aws_risk_active " +
            "inner join ciem_cloud_accounts on ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid  " +
            "inner join  ciem_aws_iam_user on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_user.uid where  CIEM_AWS_RISK_ACTIVE.risk_type " +
            " = 'Privilege' and CIEM_AWS_RISK_ACTIVE.entity_type ='USER') union all " +
            "(select ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,ciem_aws_iam_group.arn as \"ARN\",ciem_aws_iam_group.services ,ciem_aws_iam_group.resources,ciem_aws_risk_active.entity_name from ciem_aws_risk_active " +
            "inner join ciem_cloud_accounts on ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid " +
            "inner join  ciem_aws_iam_group on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_group.uid where  CIEM_AWS_RISK_ACTIVE.risk_type " +
            " = 'Privilege' and CIEM_AWS_RISK_ACTIVE.entity_type ='GROUP') union all " +
            "(select  ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type, ciem_aws_iam_role.arn ,'' as\"Services\",''as \"Resources\",ciem_aws_risk_active.entity_name from ciem_aws_risk_active " +
            "inner join ciem_cloud_accounts on ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid " +
            "inner join  ciem_aws_iam_role on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_role.uid where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'Privilege' " +
            "and CIEM_AWS_RISK_ACTIVE.entity_type ='ROLE')) as t1 order by t1.entity_type";

    // getting Entities which are Inactive"
    public static final String CIEM_INACTIVE_ENTITIES = "select t1.account_name as \"Account Name\",t1.entity_type as \"Identity Type\" ,t1.entity_name  as \"Identity Name\",t1.arn as \"ARN\" ,t1.services as\"Services\",t1.resources as \"Resources\"  from(" +
            "(select ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,ciem_aws_iam_user.arn ,ciem_aws_iam_user.services ,ciem_aws_iam_user.resources ,ciem_aws_risk_active.entity_name  from ciem_aws_risk_active " +
            "inner join ciem_cloud_accounts on ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid  " +
            "inner join  ciem_aws_iam_user on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_user.uid where  CIEM_AWS_RISK_ACTIVE.risk_type " +
            " = 'Inactive' and CIEM_AWS_RISK_ACTIVE.entity_type ='USER') union all " +
            "(select ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type,ciem_aws_iam_group.arn as \"ARN\",ciem_aws_iam_group.services ,ciem_aws_iam_group.resources ,ciem_aws_risk_active.entity_name from ciem_aws_risk_active " +
            "inner join ciem_cloud_accounts on ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid " +
            "inner join  ciem_aws_iam_group on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_group.uid where  CIEM_AWS_RISK_ACTIVE.risk_type " +
            " = 'Inactive' and CIEM_AWS_RISK_ACTIVE.entity_type ='GROUP') union all " +
            "(select  ciem_cloud_accounts.account_name ,ciem_aws_risk_active.entity_type, ciem_aws_iam_role.arn ,'' as\"Services\",''as \"Resources\",ciem_aws_risk_active.entity_name from ciem_aws_risk_active " +
            "inner join ciem_cloud_accounts on ciem_aws_risk_active.aws_auth_uid = ciem_cloud_accounts.uid " +
            "inner join  ciem_aws_iam_role on  ciem_aws_risk_active.entity_uid = ciem_aws_iam_role.uid where  CIEM_AWS_RISK_ACTIVE.risk_type  = 'Inactive' " +
            "and CIEM_AWS_RISK_ACTIVE.entity_type ='ROLE')) as t1 order by t1.entity_type";

    // getting Cloud accounts which are paused during Sync"
    public static final String CIEM_SYNC_PAUSE_ACCOUNTS = "select ciem_cloud_accounts.account_name as \"Account Name\" ,ciem_cloud_accounts.sync_status as \"Event Retrieval Status\" from ciem_cloud_accounts  where sync_status=" +
            "'paused'" +" order by ciem_cloud_accounts.account_name;";

    // getting Cloud accounts which are failed during Sync"
    public static final String CIEM_SYNC_FAILED_ACCOUNTS = "select ciem_cloud_accounts.account_name as \"Account Name\" ,ciem_cloud_accounts.sync_status as \"Event Retrieval Status\" from ciem_cloud_accounts  where sync_status=" +
            "'failed'" +" order by ciem_cloud_accounts.account_name;";



    /**
     * Lists users whose remote connect access is enabled, in the PGSQL form. Two subqueries decide
     * membership: the user needs at least one row in PAM_USERSREMOTECONNECTACCESSDETAILS and no
     * row with ENABLED=false. So rows (true) qualify, while rows (true, false) and no rows at all
     * do not. Roles are translated through Ptrx_LanguageMapping limited to LANGUAGEID=1, which
     * keeps each role from repeating once per language row. A user with two roles or two contact
     * records still yields one row per combination. The full name comes from the %FULLNAMECONCAT%
     * token.
     */
    public static final String USERS_REMOTE_CONNECT_ACCESS_ENABLED_PGSQL = "select AaaLogin.NAME as \"User Name\",%FULLNAMECONCAT% as \"Full Name\","+
            "Ptrx_LanguageMapping.TRANSLATEDLANGUAGE as \"Role\",'Enabled' as \"Remote Connect Access\",AaaContactInfo.EMAILID as \"MailId\",AaaContactInfo.LANDLINE as \"Landline No\" from "+
            "AaaUser inner join AaaLogin on AaaUser.USER_ID=AaaLogin.USER_ID "+
            "inner join  AaaAccount on AaaAccount.LOGIN_ID=AaaLogin.LOGIN_ID "+
            "inner join AaaAuthorizedRole on AaaAccount.ACCOUNT_ID=AaaAuthorizedRole.ACCOUNT_ID "+
            "inner join AaaRole on AaaAuthorizedRole.ROLE_ID=AaaRole.ROLE_ID "+
            "INNER JOIN Ptrx_LanguageMapping ON AaaRole.NAME=Ptrx_LanguageMapping.BASELANGUAGE "+
            "INNER JOIN AaaUserContactInfo on AaaUserContactInfo.USER_ID=AaaLogin.USER_ID "+
            "inner join AaaContactInfo on AaaUserContactInfo.CONTACTINFO_ID=AaaContactInfo.CONTACTINFO_ID "+
            "where AaaUser.USER_ID not in (select PAM_USERSREMOTECONNECTACCESSDETAILS.USER_ID from PAM_USERSREMOTECONNECTACCESSDETAILS  "+
            "where PAM_USERSREMOTECONNECTACCESSDETAILS.ENABLED=false ) "+
            "AND AaaUser.USER_ID in (select PAM_USERSREMOTECONNECTACCESSDETAILS.USER_ID from PAM_USERSREMOTECONNECTACCESSDETAILS ) "+
            "AND Ptrx_LanguageMapping.LANGUAGEID=1 "+
            "ORDER BY AaaLogin.NAME ";


    /**
     * MSSQL form of USERS_REMOTE_CONNECT_ACCESS_ENABLED_PGSQL with the same membership rule. It
     * writes the flag test as ENABLED=0 because T-SQL has no true or false literal. It puts the
     * LANGUAGEID filter first, which does not change the result. The column order matches the
     * PGSQL form, with Remote Connect Access as the fourth column.
     */
    public static final String USERS_REMOTE_CONNECT_ACCESS_ENABLED_MSSQL = "select AaaLogin.NAME as \"User Name\",%FULLNAMECONCAT% as \"Full Name\","+
            "Ptrx_LanguageMapping.TRANSLATEDLANGUAGE as \"Role\",'Enabled' as \"Remote Connect Access\",AaaContactInfo.EMAILID as \"MailId\",AaaContactInfo.LANDLINE as \"Landline No\" from "+
            "AaaUser "+
            "inner join AaaLogin on AaaUser.USER_ID=AaaLogin.USER_ID "+
            "inner join  AaaAccount on AaaAccount.LOGIN_ID=AaaLogin.LOGIN_ID "+
            "inner join AaaAuthorizedRole on AaaAccount.ACCOUNT_ID=AaaAuthorizedRole.ACCOUNT_ID "+
            "inner join AaaRole on AaaAuthorizedRole.ROLE_ID=AaaRole.ROLE_ID "+
            "INNER JOIN Ptrx_LanguageMapping ON AaaRole.NAME=Ptrx_LanguageMapping.BASELANGUAGE "+
            "INNER JOIN AaaUserContactInfo on AaaUserContactInfo.USER_ID=AaaLogin.USER_ID "+
            "inner join AaaContactInfo on AaaUserContactInfo.CONTACTINFO_ID=AaaContactInfo.CONTACTINFO_ID "+
            "where  Ptrx_LanguageMapping.LANGUAGEID=1 "+
            "AND AaaUser.USER_ID not in (select PAM_USERSREMOTECONNECTACCESSDETAILS.USER_ID from PAM_USERSREMOTECONNECTACCESSDETAILS  "+
                         "where PAM_USERSREMOTECONNECTACCESSDETAILS.ENABLED=0) "+
                "AND AaaUser.USER_ID in (select PAM_USERSREMOTECONNECTACCESSDETAILS.USER_ID from PAM_USERSREMOTECONNECTACCESSDETAILS ) "+
                "ORDER BY AaaLogin.NAME ";

    /**
     * Lists users whose remote connect access is disabled, in the PGSQL form. The only membership
     * test is that the user has no row with ENABLED=true. A user with no details row at all is
     * therefore listed here, while a user with rows (true, false) matches neither this report nor
     * the enabled one. Unlike the enabled queries, Remote Connect Access is the third column and
     * Role the fourth, so code that reads columns by position must treat the two reports
     * differently.
     */
    public static final String USERS_REMOTE_CONNECT_ACCESS_DISABLED_PGSQL = "select AaaLogin.NAME as \"User Name\",%FULLNAMECONCAT% as \"Full Name\",'Disabled' as \"Remote Connect Access\","
                + "Ptrx_LanguageMapping.TRANSLATEDLANGUAGE as \"Role\",AaaContactInfo.EMAILID as \"MailId\",AaaContactInfo.LANDLINE as \"Landline No\" from "
                +	"AaaUser "
                +        	"inner join AaaLogin on AaaUser.USER_ID=AaaLogin.USER_ID "
                +        	"inner join  AaaAccount on AaaAccount.LOGIN_ID=AaaLogin.LOGIN_ID "
                +        	"inner join AaaAuthorizedRole on AaaAccount.ACCOUNT_ID=AaaAuthorizedRole.ACCOUNT_ID "
                +       	 	"inner join AaaRole on AaaAuthorizedRole.ROLE_ID=AaaRole.ROLE_ID "
                +        	"INNER JOIN Ptrx_LanguageMapping ON AaaRole.NAME=Ptrx_LanguageMapping.BASELANGUAGE "
                +        	"INNER JOIN AaaUserContactInfo on AaaUserContactInfo.USER_ID=AaaLogin.USER_ID "
                +        	"inner join AaaContactInfo on AaaUserContactInfo.CONTACTINFO_ID=AaaContactInfo.CONTACTINFO_ID "
                +		"where  Ptrx_LanguageMapping.LANGUAGEID=1  "
                +		"AND AaaUser.USER_ID not in (select PAM_USERSREMOTECONNECTACCESSDETAILS.USER_ID from PAM_USERSREMOTECONNECTACCESSDETAILS  "
                +                         "where PAM_USERSREMOTECONNECTACCESSDETAILS.ENABLED=true ) "
                +       	 "ORDER BY AaaLogin.NAME" ;

    /**
     * MSSQL form of USERS_REMOTE_CONNECT_ACCESS_DISABLED_PGSQL, testing ENABLED=1 in place of
     * true. It keeps the same rule that users with no details row count as disabled, and the same
     * column order as the PGSQL disabled report.
     */
    public static final String USERS_REMOTE_CONNECT_ACCESS_DISABLED_MSSQL = "select AaaLogin.NAME as \"User Name\",%FULLNAMECONCAT% as \"Full Name\",'Disabled' as \"Remote Connect Access\","
                    + "Ptrx_LanguageMapping.TRANSLATEDLANGUAGE as \"Role\",AaaContactInfo.EMAILID as \"MailId\",AaaContactInfo.LANDLINE as \"Landline No\" from "
                    + "AaaUser  "
                    +             "inner join AaaLogin on AaaUser.USER_ID=AaaLogin.USER_ID "
                    +             "inner join  AaaAccount on AaaAccount.LOGIN_ID=AaaLogin.LOGIN_ID "
                    +             "inner join AaaAuthorizedRole on AaaAccount.ACCOUNT_ID=AaaAuthorizedRole.ACCOUNT_ID "
                    +             "inner join AaaRole on AaaAuthorizedRole.ROLE_ID=AaaRole.ROLE_ID "
                    +             "INNER JOIN Ptrx_LanguageMapping ON AaaRole.NAME=Ptrx_LanguageMapping.BASELANGUAGE "
                    +             "INNER JOIN AaaUserContactInfo on AaaUserContactInfo.USER_ID=AaaLogin.USER_ID "
                    +             "inner join AaaContactInfo on AaaUserContactInfo.CONTACTINFO_ID=AaaContactInfo.CONTACTINFO_ID "
                    +  		"where  Ptrx_LanguageMapping.LANGUAGEID=1 "
                    + 			"AND AaaUser.USER_ID not in (select PAM_USERSREMOTECONNECTACCESSDETAILS.USER_ID from PAM_USERSREMOTECONNECTACCESSDETAILS  "
                    +                         "where PAM_USERSREMOTECONNECTACCESSDETAILS.ENABLED=1) "
                    +             "ORDER BY AaaLogin.NAME" ;

    /**
     * Lists RDP recordings made through remote connect, in the PGSQL form. The derived table
     * RecordedSession joins the user audit to recorded session info through tokens used as both
     * table and alias. It left joins PTRX_SSHMESSAGE, which can repeat an audit once per message;
     * the GROUP BY leaves MSGID out, so those copies collapse back to one row. Session End Time is
     * the first child audit of type 'Session Ended', taken with FETCH FIRST 1 ROWS ONLY. It is
     * NULL when no such child exists, and with several children no ORDER BY fixes which one is
     * taken. Client Type shows Unknown for any code the CASE does not list, such as 18.
     */
    public static final String REMOTE_CONNECT_RDP_RECORDINGS = "select RESOURCENAME AS \"Resource Name\",LOGINNAME AS \"User Account\",OPERATEDBY AS \"Operated By\",IPADDRESS AS \"IP Address\",LUSER AS \"User Name\",REASON AS \"Reason\",CASE WHEN TYPE = 'RC_RDP' THEN 'RDP - Remote Connect' WHEN TYPE = 'RC_SSH' THEN 'SSH - Remote Connect' ELSE TYPE END AS \"Session Protocol\",TO_CHAR(LASTACCESSEDTIME, 'Mon DD,YYYY HH12:MI AM') AS \"Session Start Time\", TO_CHAR((SELECT ua.LASTACCESSEDTIME FROM %USERAUDIT% ua WHERE ua.PARENT_AUDIT_ID = RecordedSession.AUDITID AND ua.OPERATIONTYPE IN (SELECT CONF_ID from Ptrx_AuditConfiguration where OPERATION_TYPE='Session Ended') FETCH FIRST 1 ROWS ONLY), 'Mon DD,YYYY HH12:MI AM') AS \"Session End Time\",HELPDESKREQUESTID AS \"Ticket ID\",( CASE WHEN MIN(clienttype) = 1 THEN 'Web Client' WHEN MIN(clienttype) = 2 THEN 'Mobile Application' WHEN MIN(clienttype) = 3 THEN 'API Access' WHEN MIN(clienttype) = 4 THEN 'Chrome Add-on' WHEN MIN(clienttype) = 5 THEN 'Firefox Add-on' WHEN MIN(clienttype) = 6 THEN 'IE Add-on' WHEN MIN(clienttype) = 7 THEN 'SDP Application' WHEN MIN(clienttype) = 8 THEN 'ServiceNow Application' WHEN MIN(clienttype) = 9 THEN 'Jenkins Application' WHEN MIN(clienttype) = 10 THEN 'Ansible Application' WHEN MIN(clienttype) = 11 THEN 'Chef Application' WHEN MIN(clienttype) = 12 THEN 'Puppet Application' WHEN MIN(clienttype) = 13 THEN 'Android' WHEN MIN(clienttype) = 14 THEN 'iOS' WHEN MIN(clienttype) = 15 THEN 'ADMP Application' WHEN MIN(clienttype) = 16 THEN 'Automation Anywhere' WHEN MIN(clienttype) = 17 THEN 'Log360 UEBA App' WHEN MIN(clienttype) = 19 THEN 'Remote Connect ' ELSE 'Unknown' END ) as \"Client Type\" from (select %USERAUDIT%.AUDITID AS AUDITID, RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,MSGID,DNSNAME,CLIENTTYPE from %USERAUDIT% AS %USERAUDIT% inner join %RECORDEDSESSIONINFO% AS %RECORDEDSESSIONINFO% on %USERAUDIT%.AUDITID=%RECORDEDSESSIONINFO%.AUDITID left join PTRX_SSHMESSAGE ON PTRX_SSHMESSAGE.AUDITID=%USERAUDIT%.AUDITID) AS RecordedSession WHERE LENGTH!='-1' AND (1 = 1) AND ( TYPE LIKE '%RC_RDP%' ) GROUP BY AUDITID,RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,DNSNAME,CLIENTTYPE order by RESOURCENAME";

    /**
     * MSSQL form of REMOTE_CONNECT_RDP_RECORDINGS. TOP 1 replaces FETCH FIRST 1 ROWS ONLY, and
     * FORMAT with 'MMM dd,yyyy hh:mm tt' replaces TO_CHAR with 'Mon DD,YYYY HH12:MI AM'; both give
     * a short month name, day, year and 12-hour time. LENGTH!='-1' drops recordings whose LENGTH
     * is -1, and (1 = 1) is always true. In TYPE LIKE '%RC_RDP%' the underscore matches any single
     * character, so the test is slightly wider than the literal text.
     */
    public static final String REMOTE_CONNECT_RDP_RECORDINGS_MSSQL = "select RESOURCENAME AS \"Resource Name\",LOGINNAME AS \"User Account\",OPERATEDBY AS \"Operated By\",IPADDRESS AS \"IP Address\",LUSER AS \"User Name\",REASON AS \"Reason\",CASE WHEN TYPE = 'RC_RDP' THEN 'RDP - Remote Connect' WHEN TYPE = 'RC_SSH' THEN 'SSH - Remote Connect' ELSE TYPE END AS \"Session Protocol\",FORMAT(LASTACCESSEDTIME, 'MMM dd,yyyy hh:mm tt') AS \"Session Start Time\",FORMAT((SELECT TOP 1 ua.LASTACCESSEDTIME FROM %USERAUDIT% ua WHERE ua.PARENT_AUDIT_ID = RecordedSession.AUDITID AND ua.OPERATIONTYPE IN (SELECT CONF_ID FROM Ptrx_AuditConfiguration WHERE OPERATION_TYPE = 'Session Ended')), 'MMM dd,yyyy hh:mm tt') AS \"Session End Time\",HELPDESKREQUESTID AS \"Ticket ID\", ( CASE WHEN MIN(clienttype) = 1 THEN 'Web Client' WHEN MIN(clienttype) = 2 THEN 'Mobile Application' WHEN MIN(clienttype) = 3 THEN 'API Access' WHEN MIN(clienttype) = 4 THEN 'Chrome Add-on' WHEN MIN(clienttype) = 5 THEN 'Firefox Add-on' WHEN MIN(clienttype) = 6 THEN 'IE Add-on' WHEN MIN(clienttype) = 7 THEN 'SDP Application' WHEN MIN(clienttype) = 8 THEN 'ServiceNow Application' WHEN MIN(clienttype) = 9 THEN 'Jenkins Application' WHEN MIN(clienttype) = 10 THEN 'Ansible Application' WHEN MIN(clienttype) = 11 THEN 'Chef Application' WHEN MIN(clienttype) = 12 THEN 'Puppet Application' WHEN MIN(clienttype) = 13 THEN 'Android' WHEN MIN(clienttype) = 14 THEN 'iOS' WHEN MIN(clienttype) = 15 THEN 'ADMP Application' WHEN MIN(clienttype) = 16 THEN 'Automation Anywhere' WHEN MIN(clienttype) = 17 THEN 'Log360 UEBA App' WHEN MIN(clienttype) = 19 THEN 'Remote Connect ' ELSE 'Unknown' END ) as \"Client Type\" from (select %USERAUDIT%.AUDITID AS AUDITID, RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,MSGID,DNSNAME,CLIENTTYPE from %USERAUDIT% AS %USERAUDIT% inner join %RECORDEDSESSIONINFO% AS %RECORDEDSESSIONINFO% on %USERAUDIT%.AUDITID=%RECORDEDSESSIONINFO%.AUDITID left join PTRX_SSHMESSAGE ON PTRX_SSHMESSAGE.AUDITID=%USERAUDIT%.AUDITID) AS RecordedSession WHERE LENGTH!='-1' AND (1 = 1) AND ( TYPE LIKE '%RC_RDP%' ) GROUP BY AUDITID,RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,DNSNAME,CLIENTTYPE order by RESOURCENAME";

    /**
     * Lists SSH remote connect sessions, in the PGSQL form. It is REMOTE_CONNECT_RDP_RECORDINGS
     * with the TYPE filter changed to '%RC_SSH%', so a change to the Session Protocol CASE, the
     * end time lookup or the client type mapping must be copied to all four recording queries. A
     * TYPE of exactly 'RC_SSH' shows as SSH - Remote Connect, and any other TYPE that matches the
     * pattern is shown as stored.
     */
    public static final String REMOTE_CONNECT_SSH_SESSIONS = "select RESOURCENAME AS \"Resource Name\",LOGINNAME AS \"User Account\",OPERATEDBY AS \"Operated By\",IPADDRESS AS \"IP Address\",LUSER AS \"User Name\",REASON AS \"Reason\",CASE WHEN TYPE = 'RC_RDP' THEN 'RDP - Remote Connect' WHEN TYPE = 'RC_SSH' THEN 'SSH - Remote Connect' ELSE TYPE END AS \"Session Protocol\",TO_CHAR(LASTACCESSEDTIME, 'Mon DD,YYYY HH12:MI AM') AS \"Session Start Time\", TO_CHAR((SELECT ua.LASTACCESSEDTIME FROM %USERAUDIT% ua WHERE ua.PARENT_AUDIT_ID = RecordedSession.AUDITID AND ua.OPERATIONTYPE IN (SELECT CONF_ID from Ptrx_AuditConfiguration where OPERATION_TYPE='Session Ended') FETCH FIRST 1 ROWS ONLY), 'Mon DD,YYYY HH12:MI AM') AS \"Session End Time\",HELPDESKREQUESTID AS \"Ticket ID\",( CASE WHEN MIN(clienttype) = 1 THEN 'Web Client' WHEN MIN(clienttype) = 2 THEN 'Mobile Application' WHEN MIN(clienttype) = 3 THEN 'API Access' WHEN MIN(clienttype) = 4 THEN 'Chrome Add-on' WHEN MIN(clienttype) = 5 THEN 'Firefox Add-on' WHEN MIN(clienttype) = 6 THEN 'IE Add-on' WHEN MIN(clienttype) = 7 THEN 'SDP Application' WHEN MIN(clienttype) = 8 THEN 'ServiceNow Application' WHEN MIN(clienttype) = 9 THEN 'Jenkins Application' WHEN MIN(clienttype) = 10 THEN 'Ansible Application' WHEN MIN(clienttype) = 11 THEN 'Chef Application' WHEN MIN(clienttype) = 12 THEN 'Puppet Application' WHEN MIN(clienttype) = 13 THEN 'Android' WHEN MIN(clienttype) = 14 THEN 'iOS' WHEN MIN(clienttype) = 15 THEN 'ADMP Application' WHEN MIN(clienttype) = 16 THEN 'Automation Anywhere' WHEN MIN(clienttype) = 17 THEN 'Log360 UEBA App' WHEN MIN(clienttype) = 19 THEN 'Remote Connect ' ELSE 'Unknown' END ) as \"Client Type\" from (select %USERAUDIT%.AUDITID AS AUDITID, RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,MSGID,DNSNAME,CLIENTTYPE from %USERAUDIT% AS %USERAUDIT% inner join %RECORDEDSESSIONINFO% AS %RECORDEDSESSIONINFO% on %USERAUDIT%.AUDITID=%RECORDEDSESSIONINFO%.AUDITID left join PTRX_SSHMESSAGE ON PTRX_SSHMESSAGE.AUDITID=%USERAUDIT%.AUDITID) AS RecordedSession WHERE LENGTH!='-1' AND (1 = 1) AND ( TYPE LIKE '%RC_SSH%' ) GROUP BY AUDITID,RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,DNSNAME,CLIENTTYPE order by RESOURCENAME";

    /**
     * MSSQL form of REMOTE_CONNECT_SSH_SESSIONS, differing only in TOP 1 and FORMAT. When no
     * 'Session Ended' child exists, FORMAT receives NULL and the Session End Time cell is empty.
     */
    public static final String REMOTE_CONNECT_SSH_SESSIONS_MSSQL = "select RESOURCENAME AS \"Resource Name\",LOGINNAME AS \"User Account\",OPERATEDBY AS \"Operated By\",IPADDRESS AS \"IP Address\",LUSER AS \"User Name\",REASON AS \"Reason\",CASE WHEN TYPE = 'RC_RDP' THEN 'RDP - Remote Connect' WHEN TYPE = 'RC_SSH' THEN 'SSH - Remote Connect' ELSE TYPE END AS \"Session Protocol\",FORMAT(LASTACCESSEDTIME, 'MMM dd,yyyy hh:mm tt') AS \"Session Start Time\",FORMAT((SELECT TOP 1 ua.LASTACCESSEDTIME FROM %USERAUDIT% ua WHERE ua.PARENT_AUDIT_ID = RecordedSession.AUDITID AND ua.OPERATIONTYPE IN (SELECT CONF_ID FROM Ptrx_AuditConfiguration WHERE OPERATION_TYPE = 'Session Ended')), 'MMM dd,yyyy hh:mm tt') AS \"Session End Time\",HELPDESKREQUESTID AS \"Ticket ID\", ( CASE WHEN MIN(clienttype) = 1 THEN 'Web Client' WHEN MIN(clienttype) = 2 THEN 'Mobile Application' WHEN MIN(clienttype) = 3 THEN 'API Access' WHEN MIN(clienttype) = 4 THEN 'Chrome Add-on' WHEN MIN(clienttype) = 5 THEN 'Firefox Add-on' WHEN MIN(clienttype) = 6 THEN 'IE Add-on' WHEN MIN(clienttype) = 7 THEN 'SDP Application' WHEN MIN(clienttype) = 8 THEN 'ServiceNow Application' WHEN MIN(clienttype) = 9 THEN 'Jenkins Application' WHEN MIN(clienttype) = 10 THEN 'Ansible Application' WHEN MIN(clienttype) = 11 THEN 'Chef Application' WHEN MIN(clienttype) = 12 THEN 'Puppet Application' WHEN MIN(clienttype) = 13 THEN 'Android' WHEN MIN(clienttype) = 14 THEN 'iOS' WHEN MIN(clienttype) = 15 THEN 'ADMP Application' WHEN MIN(clienttype) = 16 THEN 'Automation Anywhere' WHEN MIN(clienttype) = 17 THEN 'Log360 UEBA App' WHEN MIN(clienttype) = 19 THEN 'Remote Connect ' ELSE 'Unknown' END ) as \"Client Type\" from (select %USERAUDIT%.AUDITID AS AUDITID, RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,MSGID,DNSNAME,CLIENTTYPE from %USERAUDIT% AS %USERAUDIT% inner join %RECORDEDSESSIONINFO% AS %RECORDEDSESSIONINFO% on %USERAUDIT%.AUDITID=%RECORDEDSESSIONINFO%.AUDITID left join PTRX_SSHMESSAGE ON PTRX_SSHMESSAGE.AUDITID=%USERAUDIT%.AUDITID) AS RecordedSession WHERE LENGTH!='-1' AND (1 = 1) AND ( TYPE LIKE '%RC_SSH%' ) GROUP BY AUDITID,RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,DNSNAME,CLIENTTYPE order by RESOURCENAME";





    // Resources of the types supported by each application connection
    private static final String APPLICATION_RESOURCES_QUERY_TEMPLATE = "SELECT "
			+ "resourcename AS \"Resource Name\", "
			+ "operatingsystem AS \"Resource Type\", "
			+ "resourcedesc AS \"Description\" "
			+ "FROM ptrx_resource "
			+ "INNER JOIN ptrx_resourcesystemmembers ON ptrx_resource.resourceid = ptrx_resourcesystemmembers.resourceid "
			+ "INNER JOIN ptrx_resourcesystem ON ptrx_resourcesystemmembers.osid = ptrx_resourcesystem.osid "
			+ "WHERE ptrx_resourcesystem.osid IN (SELECT pam_resourcetypesforapp.resource_type FROM pam_resourcetypesforapp INNER JOIN pam_applicationconnection ON pam_resourcetypesforapp.appid = pam_applicationconnection.appid WHERE pam_applicationconnection.app_name = '%s')";

    /**
     * Fills the private template's single %s with an application name. The result lists resources
     * whose OS id appears among the resource types registered in pam_resourcetypesforapp for that
     * application. String.format runs once at class initialization, and any literal % added to the
     * template must be written %%, or the call throws during initialization. The name sits between
     * quotes and must equal pam_applicationconnection.app_name exactly. A name with no match
     * yields an empty report rather than an error.
     */
    public static final String APPLICATION_RESOURCES_DBEAVER = String.format(APPLICATION_RESOURCES_QUERY_TEMPLATE,
            "DBeaver");

    /**
     * Same template filled with another application name. The name contains spaces and is matched
     * with = inside the quoted literal, so its spacing and capitalisation must equal the stored
     * app_name.
     */
    public static final String APPLICATION_RESOURCES_MYSQL = String.format(APPLICATION_RESOURCES_QUERY_TEMPLATE,
            "My Sql Workbench");

    /**
     * Same template. Resources appear only if their OS id is listed in pam_resourcetypesforapp
     * under the application row carrying this name, so an application with no type rows gives an
     * empty report.
     */
    public static final String APPLICATION_RESOURCES_SAP = String.format(APPLICATION_RESOURCES_QUERY_TEMPLATE,
            "SAP Logon GUI");

    /**
     * Same pattern. A resource that belongs to several systems registered for this application
     * appears once per system row, because nothing deduplicates the join with
     * ptrx_resourcesystemmembers.
     */
    public static final String APPLICATION_RESOURCES_SSMS = String.format(APPLICATION_RESOURCES_QUERY_TEMPLATE,
            "SQL Server Management Studio");

    /**
     * Same pattern for another application. The query has no ORDER BY, so the row order is
     * whatever the database returns.
     */
    public static final String APPLICATION_RESOURCES_TOAD = String.format(APPLICATION_RESOURCES_QUERY_TEMPLATE,
            "Toad for Oracle");

    /**
     * Same template. Each row shows a resource's name, operating system and description, so
     * resources of one type are listed one by one rather than grouped or counted.
     */
    public static final String APPLICATION_RESOURCES_WINSCP = String.format(APPLICATION_RESOURCES_QUERY_TEMPLATE,
            "WinSCP");

    /**
     * Same template for another application name. If two applications register the same resource
     * type, both of their reports list the same resources.
     */
    public static final String APPLICATION_RESOURCES_ORACLE = String.format(APPLICATION_RESOURCES_QUERY_TEMPLATE,
            "Oracle SQL Developer");

    /**
     * Last of the prefilled queries. Another application needs one more String.format call with
     * its stored app_name, evaluated at class initialization like the others.
     */
    public static final String APPLICATION_RESOURCES_PLSQL = String.format(APPLICATION_RESOURCES_QUERY_TEMPLATE,
            "PLSQL Developer");

}
