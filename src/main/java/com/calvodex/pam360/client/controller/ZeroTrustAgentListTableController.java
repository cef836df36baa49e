/*
 * Builds the raw SQL for a table of user-type agents by joining agent info, the owning login, ping
 * status and port schedule rows, and adds a computed online STATUS column. getSQLString puts
 * together the select list, the status expression and the joins. It then appends the clauses from
 * getSearchCriteria, a usage-type filter, the criteria from AddUserGroupController.getMSPCriteria,
 * and an optional Status or OsType filter taken from the SELFILTER parameter. The ${pgsqlQuote}
 * and ${TIME} placeholders stay in the text until the very end, when they are replaced by a double
 * quote or nothing, and by the current epoch milliseconds. The static fields choose the quoting
 * and the AND operator once, from the PersistenceHandler database flags, when the class loads.
 */
package com.calvodex.pam360.client.controller;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.tpl.TemplateAPI;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.agent.AgentUtil;
import com.adventnet.passtrix.client.controller.AddUserGroupController;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberFilterSqlViewController;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ZeroTrustAgentListTableController extends PMPEmberFilterSqlViewController {

	private static Logger log = Logger.getLogger(ZeroTrustAgentListTableController.class.getName());
    /**
     * Quote placed around LIKE patterns: a single quote on PostgreSQL or SQL Server, a double
     * quote otherwise.
     */
    private static String quoteBasedOnDB = (PersistenceHandler.isPGSQL || PersistenceHandler.isMSSQL) ? "'" : "\"";
    /**
     * Joins the WHERE clauses; the symbolic && form is used only when neither the PostgreSQL nor
     * the SQL Server flag is set.
     */
    private static String dbAnd = (PersistenceHandler.isPGSQL || PersistenceHandler.isMSSQL) ? " AND " : " && ";

    /**
     * Select list shared by both database branches. Every alias is wrapped in ${pgsqlQuote}, so it
     * becomes a quoted identifier on PostgreSQL and a bare name elsewhere. The comma before the
     * status expression is added by getSQLString.
     */
    private static String allAgentsQuery = "SELECT Ptrx_AgentInfo.AGENT_ID AS ${pgsqlQuote}AGENT_ID${pgsqlQuote},"
            + "aaalogin.name AS ${pgsqlQuote}ASSOCIATED_USER${pgsqlQuote}," + "Ptrx_AgentInfo.IPADDRESS AS ${pgsqlQuote}IPADDRESS${pgsqlQuote},"
            + "Ptrx_AgentInfo.AGENT_NAME AS ${pgsqlQuote}AGENT_NAME${pgsqlQuote}," + "Ptrx_AgentInfo.USER_NAME AS ${pgsqlQuote}USER_NAME${pgsqlQuote}, "
            + "Ptrx_AgentInfo.AGENT_VERSION AS ${pgsqlQuote}VERSION${pgsqlQuote}," + "Ptrx_AgentInfo.AGENT_TYPE AS ${pgsqlQuote}AGENT_TYPE${pgsqlQuote}," + "PTRX_AGENTINFO.IS_ZT_ENABLED AS ${pgsqlQuote}IS_ZT_ENABLED${pgsqlQuote},"
            + "PTRX_AGENTINFO.IS_SSPE_ENABLED AS ${pgsqlQuote}IS_SSPE_ENABLED${pgsqlQuote},"
            + "PTRX_AGENTINFO.IS_PASSWORD_RESET_ENABLED AS ${pgsqlQuote}IS_PASSWORD_RESET_ENABLED${pgsqlQuote},"
            + "Ptrx_AgentInfo.OSTYPE AS ${pgsqlQuote}OSTYPE${pgsqlQuote}," + "ptrx_agentpingstatus.LASTUPDATETIME "
            + " AS ${pgsqlQuote}LASTUPDATETIME${pgsqlQuote}," + "Ptrx_AgentInfo.IS_DISASSOCIATED AS ${pgsqlQuote}IS_DISASSOCIATED${pgsqlQuote} " + " ";
    
    /**
     * PostgreSQL status: an agent is online (1) when its last ping is newer than twice its
     * schedule interval, if that interval is over 1800 seconds, and newer than 30 minutes
     * otherwise. Example: SCHEDULETIME 3600 gives a 7,200,000 ms window, while SCHEDULETIME 600
     * gives 1,800,000 ms.
     */
    private static String statusQueryPgsql = " CASE WHEN PTRX_USERAGENTPORT.SCHEDULETIME > 1800 " + "THEN CASE WHEN ((EXTRACT(EPOCH FROM (SELECT NOW())) * 1000)"+ "-Ptrx_AgentPingStatus.LASTUPDATETIME) < "+ "PTRX_USERAGENTPORT.SCHEDULETIME*2*1000 "  +"THEN 1 ELSE 0 END " + "WHEN PTRX_USERAGENTPORT.SCHEDULETIME <= 1800 "
                + "THEN CASE WHEN ((EXTRACT(EPOCH FROM (SELECT NOW())) * 1000)" + "-Ptrx_AgentPingStatus.LASTUPDATETIME) < "
                + "30*60*1000 THEN 1 ELSE 0 END " + "ELSE 0 END AS ${pgsqlQuote}STATUS${pgsqlQuote}";
        

    /**
     * The status used on databases other than PostgreSQL applies a fixed 30-minute window against
     * ${TIME}, which getSQLString fills from the Java clock in milliseconds, not from the database
     * clock.
     */
    private static String statusQueryMssql = " CASE WHEN (${TIME}-Ptrx_AgentPingStatus.LASTUPDATETIME) < 30*60*1000 THEN 1 ELSE 0 end AS STATUS ";

    /**
     * All joins are inner, so an agent is listed only when it has a token mapping, a ping status
     * row, a port row and a matching login.
     */
    private static String tableCriteria = "FROM Ptrx_AgentInfo " + "INNER JOIN ptrx_useragentauthtokenmapping "
            + "ON ptrx_useragentauthtokenmapping.AGENT_ID=Ptrx_AgentInfo.AGENT_ID " + "INNER JOIN ptrx_agentpingstatus "
            + "ON ptrx_agentpingstatus.AGENT_ID=Ptrx_AgentInfo.AGENT_ID "
            + "INNER JOIN PTRX_USERAGENTPORT "
            + "ON Ptrx_AgentInfo.AGENT_ID=PTRX_USERAGENTPORT.AGENT_ID "
            + "INNER JOIN aaalogin " + "ON aaalogin.user_id=ptrx_useragentauthtokenmapping.user_id ";


	private static Logger logger = Logger.getLogger(ZeroTrustAgentListTableController.class.getName());

    /**
     * Reads SEARCH_COLUMN and SEARCH_VALUE from URL state, falling back to the request, and turns
     * them into LIKE clauses. Returns "(1 = 1)" when either is absent or no clause was built, so
     * the caller can always append the result after WHERE.
     */
    public String getSearchCriteria(ViewContext viewCtx) {
        String searchColumns = (String) viewCtx.getURLStateParameter("SEARCH_COLUMN");
        if (searchColumns == null) {
            searchColumns = viewCtx.getRequest().getParameter("SEARCH_COLUMN");
        }
        String searchValues = (String) viewCtx.getURLStateParameter("SEARCH_VALUE");
        if (searchValues == null) {
            searchValues = viewCtx.getRequest().getParameter("SEARCH_VALUE");
        }

        if ((searchColumns != null) && (searchValues != null)) {
            String[] columnNames = searchColumns.split(",");
            // The -1 limit keeps trailing empty values so that values stay paired with columns by
            // index; for example "a," splits to ["a",""].
            String[] columnValues = searchValues.split(",", -1);
            int colSize = columnNames.length;
            StringBuilder criteriaString = new StringBuilder();
            for (int count = 0; count < colSize; count++) {
                // A column name with anything other than letters, digits, space, underscore or dot
                // never reaches the SQL. Instead an audit entry is written with the login name and
                // remote host, and if auditing throws, only a log line is written.
                if (!columnNames[count].matches("^[A-Za-z0-9 _.]+$")) {
                    try {
                        HttpServletRequest request = viewCtx.getRequest();
                        String ipAddress = ClientUtil.getRemoteHost(request);
                        String userName = AuthUtil.getUserCredential().getLoginName();
                        PersistenceHandler.userAudit(userName, "N/A", ipAddress, AuditConstants.harmfulContentEntered, I18NUtil.getMsg("java.AddAccountAction.PMP_detected_harmful_content_in") + columnNames[count]);
                    } catch (Exception exp) {
                        logger.log(Level.INFO, "Tried to do Unauthorized Access in columnname: {0}", new Object[]{columnNames[count]});
                    }
                } else {
                    // The value is wrapped as %value% for a substring match, then passed through
                    // both escape helpers before it is placed between quoteBasedOnDB characters.
                    String valueMatch = "%" + columnValues[count] + "%";

                    // A separator is added only before one of the four recognized columns and only
                    // once a clause exists. A name that passes the pattern but is not one of the
                    // four appends nothing.
                    if (criteriaString.length() > 0 && columnNames[count].matches("ASSOCIATED_USER|USER_NAME|IPADDRESS|OSTYPE")) {
                        if ((PersistenceHandler.isMSSQL) || (PersistenceHandler.isPGSQL)) {
                            criteriaString.append(" AND ");
                        } else {
                            criteriaString.append(" && ");
                        }
                    }

                    String colName = columnNames[count];
                    valueMatch = ClientUtil.escapeSpecialCharacters(valueMatch);
                    valueMatch = TemplateAPI.getEscapedSearchString(valueMatch);
                    if ("ASSOCIATED_USER".equals(colName)) {
                        criteriaString.append(" AAALOGIN.name ").append(" LIKE " + quoteBasedOnDB).append(valueMatch).append(quoteBasedOnDB);
                    }
                     if ("USER_NAME".equals(colName)) {
                        criteriaString.append(" Ptrx_AgentInfo.USER_NAME ").append(" LIKE " + quoteBasedOnDB).append(valueMatch).append(quoteBasedOnDB);
                    }
                    if ("IPADDRESS".equals(colName)) {
                        criteriaString.append(" Ptrx_AgentInfo.IPADDRESS ").append(" LIKE " + quoteBasedOnDB).append(valueMatch).append(quoteBasedOnDB);
                    }
                    if ("OSTYPE".equals(colName)) {
                        criteriaString.append(" Ptrx_AgentInfo.OSTYPE ").append(" LIKE " + quoteBasedOnDB).append(valueMatch).append(quoteBasedOnDB);
                    }
                }
            }

            // Both search parameters are cleared from view state once they have been read, whether
            // or not any clause was built.
            viewCtx.setStateParameter("SEARCH_COLUMN", null);
            viewCtx.setStateParameter("SEARCH_VALUE", null);
            return criteriaString.length() > 0 ? criteriaString.toString() : "(1 = 1)";
        }
        return "(1 = 1)";
    }

    @Override
    public String getSQLString(ViewContext viewCtx) throws Exception {
        HttpServletRequest request = viewCtx.getRequest();
        String sqlString = super.getSQLString(viewCtx);
        String searchCriteria = getSearchCriteria(viewCtx);
        viewCtx.getModel().getViewName();
        String mspCriteria = AddUserGroupController.getMSPCriteria("MSPCRITERIA_PTRXAGENTID");

        PersistenceHandler.getUserId(request);
        if (PersistenceHandler.isPGSQL) {
            sqlString = allAgentsQuery + "," + statusQueryPgsql + " " + tableCriteria;
        } else {
            sqlString = allAgentsQuery + "," + statusQueryMssql + " " + tableCriteria;
        }
        sqlString = sqlString.replace("AND", dbAnd);
        // SELFILTER is split on a space into a column and a value, such as "Status Active" or
        // "OsType linux". The default "ALLAGENT" yields a single token, so no filter is added.
        String filterName = (request.getParameter("SELFILTER") == null) ? "ALLAGENT" : request.getParameter("SELFILTER");
        sqlString = sqlString + " WHERE " + searchCriteria;
        sqlString = sqlString + dbAnd + "Ptrx_agentinfo.agent_usage_type = 'USER' ";
        sqlString += dbAnd + mspCriteria;
        if (filterName != null) {
            String[] filterList = filterName.split(" ");
            if (filterList.length > 1) {
                String filterCol = filterList[0];
                String filterVal = filterList[1];
                if ("Status".equals(filterCol)) {
                    String statusValue = "Active".equals(filterVal) ? "1" : "0";
                    // The Status filter wraps the whole query as a derived table so that the
                    // computed STATUS alias can be filtered. Any value other than "Active" selects
                    // offline rows (0).
                    sqlString = "SELECT * FROM (" + sqlString + ") AS ${pgsqlQuote}DUMMY_SEL${pgsqlQuote} WHERE ${pgsqlQuote}STATUS${pgsqlQuote}=" + statusValue;
                } else if ("OsType".equals(filterCol)) {
                    // Three tokens select entry 1 of AgentUtil.agentSupportedSyncTypes, "linux" in
                    // any case selects entry 2, and anything else selects entry 0. OSTYPE is then
                    // matched with LIKE, without wildcards.
                    if (filterList.length == 3) {
                        filterVal = AgentUtil.agentSupportedSyncTypes[1];
                    } else if ("linux".equalsIgnoreCase(filterList[1])) {
                        filterVal = AgentUtil.agentSupportedSyncTypes[2];
                    } else {
                        filterVal = AgentUtil.agentSupportedSyncTypes[0];
                    }
                    sqlString += dbAnd + "(Ptrx_AgentInfo.OSTYPE LIKE " + quoteBasedOnDB + filterVal + quoteBasedOnDB + ")";
                }
        }
        }
        // Placeholders are replaced after the filter step so that the markers added by the Status
        // wrapper are covered too.
        if (PersistenceHandler.isPGSQL) {
            sqlString = sqlString.replaceAll("\\$\\{pgsqlQuote\\}", "\"");
        } else {
            sqlString = sqlString.replaceAll("\\$\\{pgsqlQuote\\}", "");
        }
        // ${TIME} appears only in the non-PostgreSQL status expression; on PostgreSQL this
        // replacement finds nothing to change.
        String time = Long.toString(System.currentTimeMillis());
        sqlString = sqlString.replaceAll("\\$\\{TIME\\}", time);
        return sqlString;
    }
}
