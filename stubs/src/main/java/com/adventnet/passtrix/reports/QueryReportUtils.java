// Stand-in for com.adventnet.passtrix.reports.QueryReportUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.reports;

public class QueryReportUtils {

    public static CustomReportDetails qrCreateCustomReportDetails(String pgsqlQuery, String mssqlQuery, String category, String title, String description, String[] columns) {
        return new CustomReportDetails(pgsqlQuery, mssqlQuery, category, title, description, columns);
    }

    public static CustomReportDetails qrCreateCustomReportDetails(String query, String category, String title, String description, String[] columns) {
        return new CustomReportDetails(query, query, category, title, description, columns);
    }

    public static String replaceQueryPlaceholdersWithSQLExpressions(String query) {
        throw new UnsupportedOperationException("QueryReportUtils.replaceQueryPlaceholdersWithSQLExpressions");
    }

    public static void queryReportCreateMickeyView(CustomReportDetails crd, boolean a, boolean b, boolean isI18N, boolean c) {
        throw new UnsupportedOperationException("QueryReportUtils.queryReportCreateMickeyView");
    }
}
