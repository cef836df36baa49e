/*
 * Builds twelve query-based report definitions and exposes them as a map keyed by the ids 2000
 * through 2011. The reports cover remote connect access, recorded remote sessions and application
 * resources. constructReports creates a fresh static map and builds each CustomReportDetails
 * through QueryReportUtils, then files each one through mapReportDetails, which accepts only ids
 * in a 200-wide window. Each definition gets two SQL variants, localized title and description
 * text, and column headers. populateReports and getReportsHashMap both rebuild the map first, so
 * every call replaces the previous map with newly built entries. Because the map is a static
 * field, all instances share whatever the most recent constructReports call produced.
 */
package com.calvodex.pam360.reports.queryreports;

import com.adventnet.passtrix.reports.CustomReportDetails;
import com.adventnet.passtrix.reports.CustomReportUtils;
import com.adventnet.passtrix.reports.QueryReportHandler;
import com.adventnet.passtrix.reports.QueryReportUtils;
import com.adventnet.passtrix.reports.queryreports.QueryReportsPopulator;

import java.util.HashMap;

/**
 * Report handler whose ids live in a window that starts at REMOTE_CONNECT_REPORT_START_ID.
 * Instances hold no state of their own, because the only report map is static.
 */
public class RemoteConnect implements QueryReportHandler{

	  /**
	   * Maps each report id to its definition. It is null until the first constructReports call
	   * and is replaced by a new map on every later call. A mapReportDetails call made before any
	   * construction therefore throws NullPointerException for an in-range id.
	   */
	  protected static HashMap<Long, CustomReportDetails> remote_Connect=null;
	  /**
	   * Lower bound of the accepted id window. mapReportDetails accepts ids from this value up to
	   * 199 above it, that is 2000 to 2199.
	   */
	  public static final Long REMOTE_CONNECT_REPORT_START_ID = 2000L;
	  
	  /**
	   * Builds all twelve definitions in a fixed order and stores them under the literal ids 2000
	   * to 2011. Each call starts from an empty map, so running it again yields the same keys with
	   * newly created detail objects. A definition whose id is moved outside 2000–2199 is dropped
	   * by mapReportDetails without any error.
	   */
	  public void constructReports() {
		  
		  
		  // Assigns a new map instead of clearing the old one. A map returned earlier by
		  // getReportsHashMap keeps its old entries and is no longer the one being filled.
		  remote_Connect = new HashMap<Long, CustomReportDetails>();
		  		  
		  // Holds one definition at a time. Each definition is passed to mapReportDetails before
		  // the variable is reassigned, so none is lost.
		  CustomReportDetails crd=null;
		  
		  // This second instance only routes calls through the QueryReportHandler interface.
		  // Because remote_Connect is static, its mapReportDetails writes into the map created
		  // just above.
		  QueryReportHandler object = new RemoteConnect();
		      
		      // Lists users shown with the literal value 'Enabled'. A user qualifies only if they
		      // have at least one access-details row and none of their rows has ENABLED false. For
		      // example, a user with one true and one false row is excluded, and so is a user with
		      // no row at all. The joins through login, account, authorized role and role give one
		      // output row per matching role mapping, and LANGUAGEID=1 limits that join to mapping
		      // rows with that id. The two strings carry the same logic: the first compares
		      // ENABLED with false, the second with 0.
		      crd=QueryReportUtils.qrCreateCustomReportDetails("select AaaLogin.NAME as \"User Name\",%FULLNAMECONCAT% as \"Full Name\",Ptrx_LanguageMapping.TRANSLATEDLANGUAGE as \"Role\",'Enabled' as \"Remote Connect Access\",AaaContactInfo.EMAILID as \"MailId\",AaaContactInfo.LANDLINE as \"Landline No\" from AaaUser " + 
		    		    "inner join AaaLogin on AaaUser.USER_ID=AaaLogin.USER_ID " + 
		    		    "inner join  AaaAccount on AaaAccount.LOGIN_ID=AaaLogin.LOGIN_ID " + 
		    		    "inner join AaaAuthorizedRole on AaaAccount.ACCOUNT_ID=AaaAuthorizedRole.ACCOUNT_ID " + 
		    		    "inner join AaaRole on AaaAuthorizedRole.ROLE_ID=AaaRole.ROLE_ID " + 
		    		    "INNER JOIN Ptrx_LanguageMapping ON AaaRole.NAME=Ptrx_LanguageMapping.BASELANGUAGE "+
		    		    "INNER JOIN AaaUserContactInfo on AaaUserContactInfo.USER_ID=AaaLogin.USER_ID "+
		    		    "inner join AaaContactInfo on AaaUserContactInfo.CONTACTINFO_ID=AaaContactInfo.CONTACTINFO_ID "+
		    		    "where AaaUser.USER_ID not in (select PAM_USERSREMOTECONNECTACCESSDETAILS.USER_ID from PAM_USERSREMOTECONNECTACCESSDETAILS "+
		    		    " where PAM_USERSREMOTECONNECTACCESSDETAILS.ENABLED=false ) AND AaaUser.USER_ID in (select PAM_USERSREMOTECONNECTACCESSDETAILS.USER_ID from PAM_USERSREMOTECONNECTACCESSDETAILS ) AND Ptrx_LanguageMapping.LANGUAGEID=1 "+
		    		    "ORDER BY AaaLogin.NAME ",
				      "select AaaLogin.NAME as \"User Name\",%FULLNAMECONCAT% as \"Full Name\",Ptrx_LanguageMapping.TRANSLATEDLANGUAGE as \"Role\",'Enabled' as \"Remote Connect Access\",AaaContactInfo.EMAILID as \"MailId\",AaaContactInfo.LANDLINE as \"Landline No\" from AaaUser " + 
				    		    "inner join AaaLogin on AaaUser.USER_ID=AaaLogin.USER_ID " + 
				    		    "inner join  AaaAccount on AaaAccount.LOGIN_ID=AaaLogin.LOGIN_ID " + 
				    		    "inner join AaaAuthorizedRole on AaaAccount.ACCOUNT_ID=AaaAuthorizedRole.ACCOUNT_ID " + 
				    		    "inner join AaaRole on AaaAuthorizedRole.ROLE_ID=AaaRole.ROLE_ID " + 
				    		    "INNER JOIN Ptrx_LanguageMapping ON AaaRole.NAME=Ptrx_LanguageMapping.BASELANGUAGE "+
				    		    "INNER JOIN AaaUserContactInfo on AaaUserContactInfo.USER_ID=AaaLogin.USER_ID "+
				    		    "inner join AaaContactInfo on AaaUserContactInfo.CONTACTINFO_ID=AaaContactInfo.CONTACTINFO_ID "+
				    		    "where  Ptrx_LanguageMapping.LANGUAGEID=1 AND AaaUser.USER_ID not in (select PAM_USERSREMOTECONNECTACCESSDETAILS.USER_ID from PAM_USERSREMOTECONNECTACCESSDETAILS "+
				    		    " where PAM_USERSREMOTECONNECTACCESSDETAILS.ENABLED=0) AND AaaUser.USER_ID in (select PAM_USERSREMOTECONNECTACCESSDETAILS.USER_ID from PAM_USERSREMOTECONNECTACCESSDETAILS ) ORDER BY AaaLogin.NAME ",
				     "PAM360 Remote Connect", CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,
				      "java.CustomReportUtils.UsersRemoteConnectAccessEnabled", null),
				      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.CustomReportUtils.UsersRemoteConnectAccessEnabledDesc",
				      null),
				      new String[]{"User Name","Full Name","Role","Remote Connect Access","MailId","Landline No"});
		      // Uses the first id in the window, which equals REMOTE_CONNECT_REPORT_START_ID.
		      object.mapReportDetails(2000L, crd);
		      
		      // Lists users shown as 'Disabled': those with no access row where ENABLED is true,
		      // which includes users with no access row at all. This report and the one above
		      // never overlap, since the enabled report needs at least one row and no false row. A
		      // user holding both a true and a false row meets neither condition and appears in
		      // neither report. The second string compares ENABLED with 1 instead of true.
		      crd=QueryReportUtils.qrCreateCustomReportDetails("select AaaLogin.NAME as \"User Name\",%FULLNAMECONCAT% as \"Full Name\",'Disabled' as \"Remote Connect Access\",Ptrx_LanguageMapping.TRANSLATEDLANGUAGE as \"Role\",AaaContactInfo.EMAILID as \"MailId\",AaaContactInfo.LANDLINE as \"Landline No\" from AaaUser "+
		    		  "inner join AaaLogin on AaaUser.USER_ID=AaaLogin.USER_ID "+
		    		  "inner join  AaaAccount on AaaAccount.LOGIN_ID=AaaLogin.LOGIN_ID "+
		    		  "inner join AaaAuthorizedRole on AaaAccount.ACCOUNT_ID=AaaAuthorizedRole.ACCOUNT_ID "+
		    		  "inner join AaaRole on AaaAuthorizedRole.ROLE_ID=AaaRole.ROLE_ID "+
		    		  "INNER JOIN Ptrx_LanguageMapping ON AaaRole.NAME=Ptrx_LanguageMapping.BASELANGUAGE "+
		    		  "INNER JOIN AaaUserContactInfo on AaaUserContactInfo.USER_ID=AaaLogin.USER_ID "+		    		  
		    		  "inner join AaaContactInfo on AaaUserContactInfo.CONTACTINFO_ID=AaaContactInfo.CONTACTINFO_ID "+
		    		  "where  Ptrx_LanguageMapping.LANGUAGEID=1  AND AaaUser.USER_ID not in (select PAM_USERSREMOTECONNECTACCESSDETAILS.USER_ID from PAM_USERSREMOTECONNECTACCESSDETAILS "+
		    		  " where PAM_USERSREMOTECONNECTACCESSDETAILS.ENABLED=true ) ORDER BY AaaLogin.NAME",
				      "select AaaLogin.NAME as \"User Name\",%FULLNAMECONCAT% as \"Full Name\",'Disabled' as \"Remote Connect Access\",Ptrx_LanguageMapping.TRANSLATEDLANGUAGE as \"Role\",AaaContactInfo.EMAILID as \"MailId\",AaaContactInfo.LANDLINE as \"Landline No\" from AaaUser  " + 
				    		    "inner join AaaLogin on AaaUser.USER_ID=AaaLogin.USER_ID "+
				    		    "inner join  AaaAccount on AaaAccount.LOGIN_ID=AaaLogin.LOGIN_ID "+
				    		    "inner join AaaAuthorizedRole on AaaAccount.ACCOUNT_ID=AaaAuthorizedRole.ACCOUNT_ID "+
				    		    "inner join AaaRole on AaaAuthorizedRole.ROLE_ID=AaaRole.ROLE_ID "+
				    		    "INNER JOIN Ptrx_LanguageMapping ON AaaRole.NAME=Ptrx_LanguageMapping.BASELANGUAGE "+
				    		    "INNER JOIN AaaUserContactInfo on AaaUserContactInfo.USER_ID=AaaLogin.USER_ID "+		    		  
				    		    "inner join AaaContactInfo on AaaUserContactInfo.CONTACTINFO_ID=AaaContactInfo.CONTACTINFO_ID "+
				    		    "where  Ptrx_LanguageMapping.LANGUAGEID=1 AND AaaUser.USER_ID not in (select PAM_USERSREMOTECONNECTACCESSDETAILS.USER_ID from PAM_USERSREMOTECONNECTACCESSDETAILS "+
				    		    " where PAM_USERSREMOTECONNECTACCESSDETAILS.ENABLED=1) ORDER BY AaaLogin.NAME",
				     "PAM360 Remote Connect", CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,
				     "java.CustomReportUtils.UsersRemoteConnectAccessDisabled", null),
				     CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.UsersRemoteConnectDisabledDesc",
				     null),
				      new String[]{"User Name","Full Name","Role","Remote Connect Access","MailId","Landline No"});
		      // Ids must stay unique: HashMap.put overwrites an earlier definition stored under
		      // the same id.
		      object.mapReportDetails(2001L, crd);
		      
		      // Lists recorded sessions whose TYPE matches LIKE '%RC_RDP%'. The inner query joins
		      // the audit table to recorded-session info on AUDITID and left-joins SSH message
		      // rows, which can give several rows per audit entry. The GROUP BY covers every inner
		      // column except MSGID, so those duplicates collapse to one row per audit entry.
		      // LENGTH!='-1' drops rows whose LENGTH equals that string, and (1 = 1) does not
		      // change the result. Placeholder tokens such as %USERAUDIT% and
		      // %RECORDEDSESSIONINFO% stay in the text exactly as written.
		      crd=QueryReportUtils.qrCreateCustomReportDetails("select RESOURCENAME AS \"Resource Name\",LOGINNAME AS \"User Account\",OPERATEDBY AS \"Operated By\",IPADDRESS AS \"IP Address\",LUSER AS \"User Name\",REASON AS \"Reason\",CASE WHEN TYPE = 'RC_RDP' THEN 'RDP - Remote Connect' WHEN TYPE = 'RC_SSH' THEN 'SSH - Remote Connect' ELSE TYPE END AS \"Session Protocol\",TO_CHAR(LASTACCESSEDTIME, 'Mon DD,YYYY HH12:MI AM') AS \"Session Start Time\", TO_CHAR((SELECT ua.LASTACCESSEDTIME FROM %USERAUDIT% ua WHERE ua.PARENT_AUDIT_ID = RecordedSession.AUDITID AND ua.OPERATIONTYPE IN (SELECT CONF_ID from Ptrx_AuditConfiguration where OPERATION_TYPE='Session Ended') FETCH FIRST 1 ROWS ONLY), 'Mon DD,YYYY HH12:MI AM') AS \"Session End Time\",HELPDESKREQUESTID AS \"Ticket ID\",( CASE WHEN MIN(clienttype) = 1 THEN 'Web Client' WHEN MIN(clienttype) = 2 THEN 'Mobile Application' WHEN MIN(clienttype) = 3 THEN 'API Access' WHEN MIN(clienttype) = 4 THEN 'Chrome Add-on' WHEN MIN(clienttype) = 5 THEN 'Firefox Add-on' WHEN MIN(clienttype) = 6 THEN 'IE Add-on' WHEN MIN(clienttype) = 7 THEN 'SDP Application' WHEN MIN(clienttype) = 8 THEN 'ServiceNow Application' WHEN MIN(clienttype) = 9 THEN 'Jenkins Application' WHEN MIN(clienttype) = 10 THEN 'Ansible Application' WHEN MIN(clienttype) = 11 THEN 'Chef Application' WHEN MIN(clienttype) = 12 THEN 'Puppet Application' WHEN MIN(clienttype) = 13 THEN 'Android' WHEN MIN(clienttype) = 14 THEN 'iOS' WHEN MIN(clienttype) = 15 THEN 'ADMP Application' WHEN MIN(clienttype) = 16 THEN 'Automation Anywhere' WHEN MIN(clienttype) = 17 THEN 'Log360 UEBA App' WHEN MIN(clienttype) = 19 THEN 'Remote Connect ' ELSE 'Unknown' END ) as \"Client Type\" "
		      		+"from ("
						+"select %USERAUDIT%.AUDITID AS AUDITID, RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,MSGID,DNSNAME,CLIENTTYPE from %USERAUDIT% "
						+"AS %USERAUDIT% inner join %RECORDEDSESSIONINFO% AS %RECORDEDSESSIONINFO% on %USERAUDIT%.AUDITID=%RECORDEDSESSIONINFO%.AUDITID left join PTRX_SSHMESSAGE ON PTRX_SSHMESSAGE.AUDITID=%USERAUDIT%.AUDITID) "
					+"AS RecordedSession WHERE LENGTH!='-1' AND (1 = 1) AND ( TYPE LIKE '%RC_RDP%' ) GROUP BY AUDITID,RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,DNSNAME,CLIENTTYPE order by RESOURCENAME",
					"select RESOURCENAME AS \"Resource Name\",LOGINNAME AS \"User Account\",OPERATEDBY AS \"Operated By\",IPADDRESS AS \"IP Address\",LUSER AS \"User Name\",REASON AS \"Reason\",CASE WHEN TYPE = 'RC_RDP' THEN 'RDP - Remote Connect' WHEN TYPE = 'RC_SSH' THEN 'SSH - Remote Connect' ELSE TYPE END AS \"Session Protocol\",FORMAT(LASTACCESSEDTIME, 'MMM dd,yyyy hh:mm tt') AS \"Session Start Time\",FORMAT((SELECT TOP 1 ua.LASTACCESSEDTIME FROM %USERAUDIT% ua WHERE ua.PARENT_AUDIT_ID = RecordedSession.AUDITID AND ua.OPERATIONTYPE IN (SELECT CONF_ID FROM Ptrx_AuditConfiguration WHERE OPERATION_TYPE = 'Session Ended')), 'MMM dd,yyyy hh:mm tt') AS \"Session End Time\",HELPDESKREQUESTID AS \"Ticket ID\", ( CASE WHEN MIN(clienttype) = 1 THEN 'Web Client' WHEN MIN(clienttype) = 2 THEN 'Mobile Application' WHEN MIN(clienttype) = 3 THEN 'API Access' WHEN MIN(clienttype) = 4 THEN 'Chrome Add-on' WHEN MIN(clienttype) = 5 THEN 'Firefox Add-on' WHEN MIN(clienttype) = 6 THEN 'IE Add-on' WHEN MIN(clienttype) = 7 THEN 'SDP Application' WHEN MIN(clienttype) = 8 THEN 'ServiceNow Application' WHEN MIN(clienttype) = 9 THEN 'Jenkins Application' WHEN MIN(clienttype) = 10 THEN 'Ansible Application' WHEN MIN(clienttype) = 11 THEN 'Chef Application' WHEN MIN(clienttype) = 12 THEN 'Puppet Application' WHEN MIN(clienttype) = 13 THEN 'Android' WHEN MIN(clienttype) = 14 THEN 'iOS' WHEN MIN(clienttype) = 15 THEN 'ADMP Application' WHEN MIN(clienttype) = 16 THEN 'Automation Anywhere' WHEN MIN(clienttype) = 17 THEN 'Log360 UEBA App' WHEN MIN(clienttype) = 19 THEN 'Remote Connect ' ELSE 'Unknown' END )"
					+" as \"Client Type\" from (select %USERAUDIT%.AUDITID AS AUDITID, RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,MSGID,DNSNAME,CLIENTTYPE from %USERAUDIT% "
					+"AS %USERAUDIT% inner join %RECORDEDSESSIONINFO% AS %RECORDEDSESSIONINFO% on %USERAUDIT%.AUDITID=%RECORDEDSESSIONINFO%.AUDITID left join PTRX_SSHMESSAGE ON PTRX_SSHMESSAGE.AUDITID=%USERAUDIT%.AUDITID) "
					+"AS RecordedSession WHERE LENGTH!='-1' AND (1 = 1) AND ( TYPE LIKE '%RC_RDP%' ) GROUP BY AUDITID,RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,DNSNAME,CLIENTTYPE order by RESOURCENAME",
					"PAM360 Remote Connect",	CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.QueryReport.Recorded_rcSessionRecordingRDP_title",null),CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,
				      "java.QueryReport.Recorded_rcSessionRecordingRDP_info_message", null),new String[] {"Resource Name","User Account","Operated By","IP Address","User Name","Reason","Session Protocol","Session Start Time","Session End Time","Ticket ID","Client Type"});
		      // Stores the RDP session report under 2002, directly after the two access reports.
		      object.mapReportDetails(2002L, crd);
		      
		      // Identical to the RDP report except that the filter is LIKE '%RC_SSH%'. Session End
		      // Time is a correlated lookup of one child audit row, meaning PARENT_AUDIT_ID equals
		      // this AUDITID and the operation type is configured as 'Session Ended'. With no such
		      // row it is NULL; with several, which row is taken is not fixed, since there is no
		      // ORDER BY. Client Type maps MIN(clienttype), which equals the group's single value
		      // because CLIENTTYPE is grouped. For example, 1 gives 'Web Client', 3 gives 'API
		      // Access', and an unlisted value such as 18 gives 'Unknown'.
		      crd=QueryReportUtils.qrCreateCustomReportDetails("select RESOURCENAME AS \"Resource Name\",LOGINNAME AS \"User Account\",OPERATEDBY AS \"Operated By\",IPADDRESS AS \"IP Address\",LUSER AS \"User Name\",REASON AS \"Reason\",CASE WHEN TYPE = 'RC_RDP' THEN 'RDP - Remote Connect' WHEN TYPE = 'RC_SSH' THEN 'SSH - Remote Connect' ELSE TYPE END AS \"Session Protocol\",TO_CHAR(LASTACCESSEDTIME, 'Mon DD,YYYY HH12:MI AM') AS \"Session Start Time\", TO_CHAR((SELECT ua.LASTACCESSEDTIME FROM %USERAUDIT% ua WHERE ua.PARENT_AUDIT_ID = RecordedSession.AUDITID AND ua.OPERATIONTYPE IN (SELECT CONF_ID from Ptrx_AuditConfiguration where OPERATION_TYPE='Session Ended') FETCH FIRST 1 ROWS ONLY), 'Mon DD,YYYY HH12:MI AM') AS \"Session End Time\",HELPDESKREQUESTID AS \"Ticket ID\",( CASE WHEN MIN(clienttype) = 1 THEN 'Web Client' WHEN MIN(clienttype) = 2 THEN 'Mobile Application' WHEN MIN(clienttype) = 3 THEN 'API Access' WHEN MIN(clienttype) = 4 THEN 'Chrome Add-on' WHEN MIN(clienttype) = 5 THEN 'Firefox Add-on' WHEN MIN(clienttype) = 6 THEN 'IE Add-on' WHEN MIN(clienttype) = 7 THEN 'SDP Application' WHEN MIN(clienttype) = 8 THEN 'ServiceNow Application' WHEN MIN(clienttype) = 9 THEN 'Jenkins Application' WHEN MIN(clienttype) = 10 THEN 'Ansible Application' WHEN MIN(clienttype) = 11 THEN 'Chef Application' WHEN MIN(clienttype) = 12 THEN 'Puppet Application' WHEN MIN(clienttype) = 13 THEN 'Android' WHEN MIN(clienttype) = 14 THEN 'iOS' WHEN MIN(clienttype) = 15 THEN 'ADMP Application' WHEN MIN(clienttype) = 16 THEN 'Automation Anywhere' WHEN MIN(clienttype) = 17 THEN 'Log360 UEBA App' WHEN MIN(clienttype) = 19 THEN 'Remote Connect ' ELSE 'Unknown' END ) as \"Client Type\" "
		      		+"from ("
						+"select %USERAUDIT%.AUDITID AS AUDITID, RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,MSGID,DNSNAME,CLIENTTYPE from %USERAUDIT% "
						+"AS %USERAUDIT% inner join %RECORDEDSESSIONINFO% AS %RECORDEDSESSIONINFO% on %USERAUDIT%.AUDITID=%RECORDEDSESSIONINFO%.AUDITID left join PTRX_SSHMESSAGE ON PTRX_SSHMESSAGE.AUDITID=%USERAUDIT%.AUDITID) "
					+"AS RecordedSession WHERE LENGTH!='-1' AND (1 = 1) AND ( TYPE LIKE '%RC_SSH%' ) GROUP BY AUDITID,RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,DNSNAME,CLIENTTYPE order by RESOURCENAME",
					"select RESOURCENAME AS \"Resource Name\",LOGINNAME AS \"User Account\",OPERATEDBY AS \"Operated By\",IPADDRESS AS \"IP Address\",LUSER AS \"User Name\",REASON AS \"Reason\",CASE WHEN TYPE = 'RC_RDP' THEN 'RDP - Remote Connect' WHEN TYPE = 'RC_SSH' THEN 'SSH - Remote Connect' ELSE TYPE END AS \"Session Protocol\",FORMAT(LASTACCESSEDTIME, 'MMM dd,yyyy hh:mm tt') AS \"Session Start Time\",FORMAT((SELECT TOP 1 ua.LASTACCESSEDTIME FROM %USERAUDIT% ua WHERE ua.PARENT_AUDIT_ID = RecordedSession.AUDITID AND ua.OPERATIONTYPE IN (SELECT CONF_ID FROM Ptrx_AuditConfiguration WHERE OPERATION_TYPE = 'Session Ended')), 'MMM dd,yyyy hh:mm tt') AS \"Session End Time\",HELPDESKREQUESTID AS \"Ticket ID\", ( CASE WHEN MIN(clienttype) = 1 THEN 'Web Client' WHEN MIN(clienttype) = 2 THEN 'Mobile Application' WHEN MIN(clienttype) = 3 THEN 'API Access' WHEN MIN(clienttype) = 4 THEN 'Chrome Add-on' WHEN MIN(clienttype) = 5 THEN 'Firefox Add-on' WHEN MIN(clienttype) = 6 THEN 'IE Add-on' WHEN MIN(clienttype) = 7 THEN 'SDP Application' WHEN MIN(clienttype) = 8 THEN 'ServiceNow Application' WHEN MIN(clienttype) = 9 THEN 'Jenkins Application' WHEN MIN(clienttype) = 10 THEN 'Ansible Application' WHEN MIN(clienttype) = 11 THEN 'Chef Application' WHEN MIN(clienttype) = 12 THEN 'Puppet Application' WHEN MIN(clienttype) = 13 THEN 'Android' WHEN MIN(clienttype) = 14 THEN 'iOS' WHEN MIN(clienttype) = 15 THEN 'ADMP Application' WHEN MIN(clienttype) = 16 THEN 'Automation Anywhere' WHEN MIN(clienttype) = 17 THEN 'Log360 UEBA App' WHEN MIN(clienttype) = 19 THEN 'Remote Connect ' ELSE 'Unknown' END )"
					+" as \"Client Type\" from (select %USERAUDIT%.AUDITID AS AUDITID, RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,MSGID,DNSNAME,CLIENTTYPE from %USERAUDIT% "
					+"AS %USERAUDIT% inner join %RECORDEDSESSIONINFO% AS %RECORDEDSESSIONINFO% on %USERAUDIT%.AUDITID=%RECORDEDSESSIONINFO%.AUDITID left join PTRX_SSHMESSAGE ON PTRX_SSHMESSAGE.AUDITID=%USERAUDIT%.AUDITID) "
					+"AS RecordedSession WHERE LENGTH!='-1' AND (1 = 1) AND ( TYPE LIKE '%RC_SSH%' ) GROUP BY AUDITID,RESOURCENAME,LOGINNAME,LUSER,LASTACCESSEDTIME,IPADDRESS,OPERATIONTYPE,REASON,OPERATEDBY,RESOURCEID,ACCOUNTID,LENGTH,TYPE,FILENAME,NUMERICID,SESSIONID,HELPDESKREQUESTID,DNSNAME,CLIENTTYPE order by RESOURCENAME",
					   "PAM360 Remote Connect",	CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n, "java.QueryReport.Recorded_rcSessionRecordingSSH_title",null),CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,
					      "java.QueryReport.Recorded_rcSessionRecordingSSH_info_message", null),new String[] {"Resource Name","User Account","Operated By","IP Address","User Name","Reason","Session Protocol","Session Start Time","Session End Time","Ticket ID","Client Type"});
					// In LIKE, '_' matches any one character. A TYPE that matches the pattern but
					// is not exactly RC_RDP or RC_SSH shows its raw value through the ELSE branch
					// of the Session Protocol CASE.
					object.mapReportDetails(2003L, crd);	
					
					// The eight application-resource reports from here through id 2011 share one
					// shape. The same constant query fills both query arguments, so these reports
					// have no separate second variant. All of them use the three columns Resource
					// Name, Resource Type and Description. Only the query constant and the two
					// message keys differ between them.
					crd=QueryReportUtils.qrCreateCustomReportDetails(PAMQueryReportConstants.APPLICATION_RESOURCES_DBEAVER,
						      PAMQueryReportConstants.APPLICATION_RESOURCES_DBEAVER, "PAM360 Remote Connect", 
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_Dbeaver_Resources",null),
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_Dbeaver_associate", null),
						      new String[] {"Resource Name","Resource Type","Description"});
					// Id 2004 begins the application-resource block. Each later report in the
					// block takes the next consecutive id.
					object.mapReportDetails(2004L, crd);
					
					crd=QueryReportUtils.qrCreateCustomReportDetails(PAMQueryReportConstants.APPLICATION_RESOURCES_MYSQL,
						      PAMQueryReportConstants.APPLICATION_RESOURCES_MYSQL, "PAM360 Remote Connect", 
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_MySql_Resources",null),
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_MySql_associate", null),
						      new String[] {"Resource Name","Resource Type","Description"});
					object.mapReportDetails(2005L, crd);
					
					// Same shape as the two reports above: only the query constant and the message
					// keys change.
					crd=QueryReportUtils.qrCreateCustomReportDetails(PAMQueryReportConstants.APPLICATION_RESOURCES_SAP,
						      PAMQueryReportConstants.APPLICATION_RESOURCES_SAP, "PAM360 Remote Connect", 
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_SAP_Resources",null),
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_SAP_associate", null),
						      new String[] {"Resource Name","Resource Type","Description"});
					object.mapReportDetails(2006L, crd);
					
					crd=QueryReportUtils.qrCreateCustomReportDetails(PAMQueryReportConstants.APPLICATION_RESOURCES_SSMS,
						      PAMQueryReportConstants.APPLICATION_RESOURCES_SSMS, "PAM360 Remote Connect", 
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_SSMS_Resources",null),
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_SSMS_associate", null),
						      new String[] {"Resource Name","Resource Type","Description"});
					object.mapReportDetails(2007L, crd);
					
					crd=QueryReportUtils.qrCreateCustomReportDetails(PAMQueryReportConstants.APPLICATION_RESOURCES_TOAD,
						      PAMQueryReportConstants.APPLICATION_RESOURCES_TOAD, "PAM360 Remote Connect", 
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_Toad_Resources",null),
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_Toad_associate", null),
						      new String[] {"Resource Name","Resource Type","Description"});
					object.mapReportDetails(2008L, crd);
					
					// Any query constant used here must return columns that line up with the three
					// headers given in the array.
					crd=QueryReportUtils.qrCreateCustomReportDetails(PAMQueryReportConstants.APPLICATION_RESOURCES_WINSCP,
						      PAMQueryReportConstants.APPLICATION_RESOURCES_WINSCP, "PAM360 Remote Connect", 
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_WinSCP_Resources",null),
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_WinSCP_associate", null),
						      new String[] {"Resource Name","Resource Type","Description"});
					object.mapReportDetails(2009L, crd);
					
					crd=QueryReportUtils.qrCreateCustomReportDetails(PAMQueryReportConstants.APPLICATION_RESOURCES_ORACLE,
						      PAMQueryReportConstants.APPLICATION_RESOURCES_ORACLE, "PAM360 Remote Connect", 
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_Oracle_Resources",null),
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_Oracle_associate", null),
						      new String[] {"Resource Name","Resource Type","Description"});
					object.mapReportDetails(2010L, crd);
					
					crd=QueryReportUtils.qrCreateCustomReportDetails(PAMQueryReportConstants.APPLICATION_RESOURCES_PLSQL,
						      PAMQueryReportConstants.APPLICATION_RESOURCES_PLSQL, "PAM360 Remote Connect", 
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_PlSQL_Resources",null),
						      CustomReportUtils.getI18nMsg(QueryReportsPopulator.isI18n,"java.CustomReportUtils.Applications_PlSQL_associate", null),
						      new String[] {"Resource Name","Resource Type","Description"});
					// Last id built, 2011. Any new report up to id 2199 is still accepted by
					// mapReportDetails; id 2200 or higher is silently ignored.
					object.mapReportDetails(2011L, crd);
	  }

	  /**
	   * Stores a definition only when its id is in the range from 2000 up to but not including
	   * 2200. Ids outside that range are ignored without an error or a log entry. A null reportId
	   * throws NullPointerException when it is unboxed for the comparison. A null crd is stored as
	   * given, and an existing entry with the same id is overwritten.
	   */
	  @Override
	  public void mapReportDetails(Long reportId, CustomReportDetails crd) {
	    // Both Long operands are unboxed, so the comparison is numeric. For example, 2011 passes
	    // because 2000 <= 2011 < 2200, while 2200 fails the upper bound and is skipped.
	    if (reportId >= REMOTE_CONNECT_REPORT_START_ID && reportId < REMOTE_CONNECT_REPORT_START_ID+200) {
	      remote_Connect.put(reportId, crd);
	    }
	  }
	  
	  /**
	   * Rebuilds the map, then hands it with the "QueryReport" label to QueryReportsPopulator.
	   * Construction has to come first because until then the field is null or still holds an
	   * older map.
	   */
	  public void populateReports() {
	    constructReports();
	    QueryReportsPopulator.populateReportsFromModuleHandler(remote_Connect,"QueryReport");
	  }

	  /**
	   * Rebuilds the map, then returns the static map object itself rather than a copy. Changes a
	   * caller makes are visible through the field until the next construction replaces it.
	   */
	  public HashMap<Long, CustomReportDetails> getReportsHashMap() {
	    constructReports();
	    return remote_Connect;
	  }

}
