// Stand-in for com.adventnet.passtrix.reports.QueryReportUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.reports;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.reports.queryreports.QueryReportsPopulator;

public class QueryReportUtils {

    /** The report tokens and their PostgreSQL expressions. */
    private static final String[][] PLACEHOLDERS = {{"%GREATERTHAN%", ">"}, {"%LESSTHAN%", "<"}, {"%LESSTHANEQUAL%", "<="},
            {"%CURRENTDATE-30CONCAT%", "CURRENT_TIMESTAMP - INTERVAL '30 days'"}, {"%CURRENTDATE-5CONCAT%", "CURRENT_TIMESTAMP - INTERVAL '5 days'"},
            {"%CURRENTDATECONCAT%", "CURRENT_TIMESTAMP"}, {"%BOOLEAN_TRUE%", "true"}, {"%FULLNAMECONCAT%", "CONCAT_WS(' ', FIRST_NAME, MIDDLE_NAME, LAST_NAME)"},
            {"%USERAUDIT%", MSPUtil.getAuditTableName()}, {"%RECORDEDSESSIONINFO%", MSPUtil.getRecordedSessionTableName()}};

    public static CustomReportDetails qrCreateCustomReportDetails(String pgsqlQuery, String mssqlQuery, String category, String title, String description, String[] columns) {
        return new CustomReportDetails(pgsqlQuery, mssqlQuery, category, title, description, columns);
    }

    public static CustomReportDetails qrCreateCustomReportDetails(String query, String category, String title, String description, String[] columns) {
        return new CustomReportDetails(query, query, category, title, description, columns);
    }

    public static String replaceQueryPlaceholdersWithSQLExpressions(String query) {
        for (String[] p : PLACEHOLDERS) {
            query = query.replace(p[0], p[1]);
        }
        return query;
    }

    /** Adds the report (with a new id) to the host's query reports unless one of that title is there. */
    public static void queryReportCreateMickeyView(CustomReportDetails crd, boolean a, boolean b, boolean isI18N, boolean c) {
        QueryReportsPopulator.save(null, crd);
    }
}
