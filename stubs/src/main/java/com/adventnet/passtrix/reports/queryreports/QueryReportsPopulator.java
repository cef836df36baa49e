// Stand-in for com.adventnet.passtrix.reports.queryreports.QueryReportsPopulator, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.reports.queryreports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.passtrix.reports.CustomReportDetails;
import com.adventnet.passtrix.reports.QueryReportUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class QueryReportsPopulator {

    /** Whether report titles are stored as i18n keys; the host sets it before populating. */
    public static boolean isI18n = false;

    public static void populateReportsFromModuleHandler(HashMap<Long, CustomReportDetails> reports, String reportType) {
        for (Map.Entry<Long, CustomReportDetails> e : reports.entrySet()) {
            save(e.getKey(), e.getValue());
        }
    }

    /**
     * Stores a report in Ptrx_QueryReports with its PostgreSQL text, tokens replaced (this server runs on PostgreSQL):
     * under reportId (replacing an earlier definition), or with a new id when reportId is null and no report has its title.
     */
    public static void save(Long reportId, CustomReportDetails crd) {
        String sql = reportId == null
                ? "INSERT INTO Ptrx_QueryReports (CATEGORY, TITLE, DESCRIPTION, QUERY, COLUMNS) SELECT ?, ?, ?, ?, ? WHERE NOT EXISTS (SELECT 1 FROM Ptrx_QueryReports WHERE TITLE = ?)"
                : "INSERT INTO Ptrx_QueryReports (CATEGORY, TITLE, DESCRIPTION, QUERY, COLUMNS, REPORTID) VALUES (?, ?, ?, ?, ?, ?) ON CONFLICT (REPORTID) DO UPDATE SET CATEGORY = EXCLUDED.CATEGORY,"
                        + " TITLE = EXCLUDED.TITLE, DESCRIPTION = EXCLUDED.DESCRIPTION, QUERY = EXCLUDED.QUERY, COLUMNS = EXCLUDED.COLUMNS";
        try {
            RelationalAPI.getInstance().executeUpdate(sql, Arrays.asList(crd.getCategory(), crd.getTitle(), crd.getDescription(),
                    QueryReportUtils.replaceQueryPlaceholdersWithSQLExpressions(crd.getPgsqlQuery()), new JSONArray(crd.getColumns()).toString(),
                    reportId == null ? crd.getTitle() : reportId));
        } catch (SQLException e) {
            throw new IllegalStateException("query report " + crd.getTitle(), e);
        }
    }
}
