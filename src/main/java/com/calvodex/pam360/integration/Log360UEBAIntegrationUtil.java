/*
 * Keeps and serves the UEBA anomaly report links stored as TYPE 2 rows in PAM_Log360UEBA_Reports.
 * updateLog360UEBAUrlforReports rebuilds the table from two fixed parallel lists plus a given host
 * and port. The two readers return those rows ordered by REPORTID, with IDs prefixed
 * "Log360UEBA_". Errors are logged and end in an empty list, null or no change.
 */
package com.calvodex.pam360.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class Log360UEBAIntegrationUtil {

    /**
     * Paired by position with ANOMALY_REPORTS_NAMES: "pam360_resource" goes with "Resource
     * Anomaly" and "pam360_user" with "User Anomaly", so both lists must keep the same order and
     * length.
     */
    private static final ArrayList<String> ANOMALY_REPORTS_VALUES = new ArrayList<String>(Arrays.asList("pam360_resource", "pam360_user"));
    private static final ArrayList<String> ANOMALY_REPORTS_NAMES = new ArrayList<String>(Arrays.asList("Resource Anomaly", "User Anomaly"));
    /**
     * Fragment path placed between host:port and each report value.
     */
    private static final String STATIC_URL = "/index.html#/reportmax/";
    private static Logger logger = Logger.getLogger(Log360UEBAIntegrationUtil.class.getName());

    /**
     * Method for Get Log360UEBA Anomaly Report details
     */
    public static ArrayList<JSONObject> getLog360UEBAReportDetailsDetails() {
        
        ArrayList<JSONObject> reportDetailsArray = new ArrayList<>();
        
        try {
            
            SelectQuery selectQuery = new SelectQueryImpl(new Table("PAM_Log360UEBA_Reports"));
            selectQuery.addSelectColumn(new Column("PAM_Log360UEBA_Reports", "*"));
            // TYPE 2 selects the UEBA report rows.
            selectQuery.setCriteria(new Criteria(new Column("PAM_Log360UEBA_Reports", "TYPE"), Integer.valueOf(2), 0));
            selectQuery.addSortColumn(new SortColumn("PAM_Log360UEBA_Reports", "REPORTID", true));

            DataObject reportObj = PersistenceHandler.persistence.get(selectQuery);
            // No matching rows leaves the table out of the result and the list empty.
            if (reportObj.containsTable("PAM_Log360UEBA_Reports")) {
                Iterator it = reportObj.getRows("PAM_Log360UEBA_Reports");

                while (it.hasNext()) {
                    Row reportRow = (Row) it.next();
                    JSONObject reportDetails = new JSONObject();
                    // The prefix turns the numeric key into a string ID, e.g. REPORTID 5 becomes
                    // "Log360UEBA_5"; getDefaultLog360UEBAReportId uses the same format, so the
                    // default ID matches a list entry.
                    String reportID = "Log360UEBA_" + reportRow.get("REPORTID");
                    reportDetails.put("ID", reportID);
                    reportDetails.put("NAME", (String) reportRow.get("NAME"));
                    reportDetails.put("URL", (String) reportRow.get("URL"));
                    reportDetailsArray.add(reportDetails);
                }
            }
        } 
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getLog360UEBADetailsDetails : " + ex.getMessage(), ex);
        }
        return reportDetailsArray;
    }

    /**
     * Method to get the first Report from UEBAs reports to display
     */
    public static String getDefaultLog360UEBAReportId() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("PAM_Log360UEBA_Reports"));
            selectQuery.addSelectColumn(new Column("PAM_Log360UEBA_Reports", "*"));
            selectQuery.setCriteria(new Criteria(new Column("PAM_Log360UEBA_Reports", "TYPE"), Integer.valueOf(2), 0));
            selectQuery.addSortColumn(new SortColumn("PAM_Log360UEBA_Reports", "REPORTID", true));

            DataObject reportObj = PersistenceHandler.persistence.get(selectQuery);
            // Null when no UEBA report rows are stored.
            if (!reportObj.containsTable("PAM_Log360UEBA_Reports")) {
                return null;
            }

            Row reportRow = reportObj.getFirstRow("PAM_Log360UEBA_Reports");
            String reportID = "Log360UEBA_" + reportRow.get("REPORTID");

            return reportID;
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in getDefaultLog360UEBAReportId : " + ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * Method to replace the stored UEBA anomaly reports with report URLs built from the given host and port
     *
     * @param adsfHostname
     * @param adsfPort
     */
    public static void updateLog360UEBAUrlforReports(String adsfHostname, String adsfPort) {
        
        try {
            //To Remove the UEBA reports on Disable or refresh 
            DeleteQuery deleteQuery = new DeleteQueryImpl("PAM_Log360UEBA_Reports");
            PersistenceHandler.persistence.delete(deleteQuery);

            DataObject reportObj = PersistenceHandler.getNewDO();
            
            Iterator reportNameItr = ANOMALY_REPORTS_NAMES.iterator();
            Iterator reportUrlItr = ANOMALY_REPORTS_VALUES.iterator();

            // Iteration stops at the shorter list, so with the two fixed lists exactly two rows
            // are built.
            while (reportNameItr.hasNext() && reportUrlItr.hasNext()) {
                String reportName = (String) reportNameItr.next(); 
                String reportUrl = (String) reportUrlItr.next(); 
                StringBuilder fullReportUrl = new StringBuilder();
                fullReportUrl.append("https://");
                fullReportUrl.append(adsfHostname);
                fullReportUrl.append(":");
                fullReportUrl.append(adsfPort);
                fullReportUrl.append(STATIC_URL);
                fullReportUrl.append(reportUrl);
                
                Row reportRow = new Row("PAM_Log360UEBA_Reports");
                reportRow.set("TYPE", 2);
                reportRow.set("NAME", reportName);
                reportRow.set("URL", fullReportUrl.toString());
                reportObj.addRow(reportRow);
            }

            // One update inserts all the built rows together.
            PersistenceHandler.persistence.update(reportObj);

        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception in updateUEBAIntegrationDetails : " + ex.getMessage(), ex);
        }
    }
    

}
