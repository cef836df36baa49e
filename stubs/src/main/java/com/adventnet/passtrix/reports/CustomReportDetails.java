// Stand-in for com.adventnet.passtrix.reports.CustomReportDetails, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.reports;

/** One query report's definition: its SQL for PostgreSQL and MS SQL, category, title, description and column headers. */
public class CustomReportDetails {

    private final String pgsqlQuery, mssqlQuery, category, title, description;
    private final String[] columns;

    public CustomReportDetails(String pgsqlQuery, String mssqlQuery, String category, String title, String description, String[] columns) {
        this.pgsqlQuery = pgsqlQuery;
        this.mssqlQuery = mssqlQuery;
        this.category = category;
        this.title = title;
        this.description = description;
        this.columns = columns;
    }

    public String getPgsqlQuery() { return pgsqlQuery; }
    public String getMssqlQuery() { return mssqlQuery; }
    public String getCategory() { return category; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String[] getColumns() { return columns; }
}
