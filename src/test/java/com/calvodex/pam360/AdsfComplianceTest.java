/*
 * Calls the host's /ADSFRequest endpoint as the compliance product would, authenticated with user
 * 1's API token, and checks report data, paging, date filtering and background exports. Requests
 * are JSON strings built by hand. data sends getComplianceData, and report wraps one named report
 * with the shared DATE range. export starts an export, polls GET_STATUS until it completes, and
 * unzips the returned body. Because the database is shared with other tests, expected counts are
 * mostly read back with SQL at assertion time rather than fixed.
 */
package com.calvodex.pam360;

import static com.calvodex.pam360.TestServer.insert;
import static com.calvodex.pam360.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.onpremise.export.DefaultExportStatusUpdater;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.pam360.adsf.compliance.ComplianceExportManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The log-management product's compliance data and export, through the host's integration endpoint (/ADSFRequest) as the product calls it. */
class AdsfComplianceTest {
    /**
     * A date range from epoch zero to a fixed end, spliced into request JSON as a fragment, so
     * callers supply the commas around it.
     */
    private static final String DATE = "\"DATE\": {\"startDate\": 0, \"endDate\": 4102444800000}";

    /**
     * The token of user 1 is read from the database on every call and sent as the AUTHTOKEN
     * header. operation, userName=admin and the URL-encoded request go as a form body. The
     * response is kept as raw bytes because exports return a zip.
     */
    private static HttpResponse<byte[]> adsf(String operation, String request) throws Exception {
        String token = (String) sql("SELECT AUTHTOKEN FROM Ptrx_UserAPIToken WHERE USER_ID = 1").get(0).get("AUTHTOKEN");
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.port() + "/ADSFRequest")).header("AUTHTOKEN", token)
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("operation=" + operation + "&userName=admin&request="
                        + URLEncoder.encode(request, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static JSONObject data(String request) throws Exception {
        // Decodes the response as UTF-8 and parses it as one JSON object.
        return new JSONObject(new String(adsf("getComplianceData", request).body(), StandardCharsets.UTF_8));
    }

    /**
     * more must be empty or begin with ", ", because it is appended straight after DATE and before
     * the closing brace. REPORT_NAME is always "r".
     */
    private static JSONObject report(String name, String more) throws Exception {
        return data("{\"REPORT_NAME\": \"r\", \"PRODUCT_REPORT_NAME\": \"" + name + "\", " + DATE + more + "}");
    }

    /**
     * The query must name its single count column N. The Number cast accepts whatever integer type
     * the driver returns.
     */
    private static long count(String query) throws Exception {
        return ((Number) sql(query).get(0).get("N")).longValue();
    }

    /**
     * Upserts three purge settings, so the Audit Purge Settings report always has exactly three
     * rows with known values, whatever other tests stored.
     */
    private static void purgeSettings() throws Exception {
        for (String[] s : new String[][] {{"RESOURCE_AUDIT_PURGE", "90 days"}, {"USER_AUDIT_PURGE", "180 days"}, {"TASK_AUDIT_PURGE", "30 days"}}) {
            sql("INSERT INTO Ptrx_Configuration VALUES (?, ?) ON CONFLICT (CONFKEY) DO UPDATE SET CONFVALUE = EXCLUDED.CONFVALUE", s[0], s[1]);
        }
    }

    @Test
    void criteriaAndTheGroupsReportCountsForGraphAndOverview() throws Exception {
        purgeSettings();
        // With no criteria configured, CRITERIA_NAME comes back as JSON null.
        assertTrue(data("{\"GET_CRITERIA\": true}").getJSONObject("REPORT_CRITERIA").isNull("CRITERIA_NAME"));
        // %s is replaced by the request flag, so the same five-report list is sent once for graph
        // format and once for overview data.
        String list = "{\"GROUP_ID\": 1, " + DATE + ", \"%s\": true, \"REPORT_LIST\": [{\"PRODUCT_REPORT_NAME\": \"Audit Purge Settings\"}, {\"PRODUCT_REPORT_NAME\": \"Resources by Type\"},"
                + " {\"PRODUCT_REPORT_NAME\": \"Task Automation Audit\"}, {\"PRODUCT_REPORT_NAME\": \"User Details\"}, {\"PRODUCT_REPORT_NAME\": \"No Such Report\"}]}";
        // Expected counts in list order: three purge rows, distinct operating systems with
        // members, circuit audit rows where user 1 is user or owner, all logins, and zero for the
        // unknown report. The unknown name yields a zero entry rather than failing the request.
        long[] expected = {3, count("SELECT COUNT(DISTINCT OSID) AS N FROM Ptrx_ResourceSystemMembers"), count("SELECT COUNT(*) AS N FROM PAM_CircuitAudit WHERE USERID = 1 OR OWNERID = 1"),
            count("SELECT COUNT(*) AS N FROM AaaLogin"), 0};
        for (String kind : new String[] {"IS_GRAPH_FORMAT_REQUIRED", "GET_EXPORT_OVERVIEW_DATA"}) {
            JSONObject answer = data(String.format(list, kind));
            assertTrue(answer.getBoolean("DATA_EXISTS"));
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i], answer.getJSONArray("RESPONSE_DATA").getJSONObject(i).getLong("COUNT"), kind + " " + i);
            }
        }
    }

    @Test
    void auditPurgeRowsArePagedFromStartFromOne() throws Exception {
        purgeSettings();
        // STARTFROM counts from one, so start 2 with limit 5 over 3 rows returns rows 2 and 3,
        // while COUNT stays the total of 3.
        JSONObject page = report("Audit Purge Settings", ", \"STARTFROM\": 2, \"LIMIT\": 5");
        assertEquals(3, page.getInt("COUNT"));
        assertEquals(2, page.getJSONArray("ROWS").length());
        JSONObject all = report("Audit Purge Settings", ", \"STARTFROM\": 1, \"LIMIT\": 3");
        Map<String, String> rows = new HashMap<>();
        all.getJSONArray("ROWS").forEach(o -> rows.put(((JSONObject) o).getString("ComplianceTableData_AUDIT_TYPE"), ((JSONObject) o).getString("ComplianceTableData_PURGED_ON")));
        assertEquals(Map.of("Resource Audit", "90 days", "User Audit", "180 days", "Task Audit", "30 days"), rows);
        // With neither STARTFROM nor LIMIT, no rows come back.
        assertEquals(0, report("Audit Purge Settings", "").getJSONArray("ROWS").length());
    }

    @Test
    void chartRowsAndGraphDataComeFromTheChartViewsDataSet() throws Exception {
        // A unique OS with two member resources gives its row a known count of 2.
        String os = "os-" + UUID.randomUUID();
        long osId = insert("Ptrx_ResourceSystem", "OSID", "OPERATINGSYSTEM", os);
        for (int i = 0; i < 2; i++) {
            insert("Ptrx_ResourceSystemMembers", "RESOURCEID", "RESOURCEID", insert("Ptrx_Resource", "RESOURCEID", "RESOURCENAME", os + i), "OSID", osId);
        }
        JSONObject graph = report("Resources by Type", ", \"GET_GRAPH_DATA\": true");
        assertTrue(graph.getBoolean("DATA_EXISTS"));
        // The graph data must equal, as JSON, a count per OS taken directly in SQL with FIELD and
        // COUNT names and sorted by name. The report must therefore match both the counts and the
        // order.
        assertTrue(graph.getJSONArray("RESPONSE_DATA").similar(new JSONArray(sql("SELECT s.OPERATINGSYSTEM AS \"FIELD\", COUNT(*) AS \"COUNT\" FROM Ptrx_ResourceSystemMembers m"
                + " JOIN Ptrx_ResourceSystem s ON s.OSID = m.OSID GROUP BY s.OPERATINGSYSTEM ORDER BY 1"))));
        JSONArray rows = report("Resources by Type", "").getJSONArray("ROWS");
        // The table form lists the new OS with its count of 2 as an integer.
        assertTrue(rows.toList().contains(Map.of("ComplianceTableData_RESOURCE_TYPE", os, "ComplianceTableData_COUNT", 2)));
    }

    @Test
    void tableRowsArePagedThroughTheTableView() throws Exception {
        String circuit = "circuit-" + UUID.randomUUID();
        for (int i = 0; i < 3; i++) {
            // Timestamps are the DATE end and 1 and 2 ms before it. They are the latest rows in
            // range, and the assertions expect one of them first, newest first.
            insert("PAM_CircuitAudit", "CIRCUITAUDITID", "CIRCUITNAME", circuit, "USERID", 1L, "USERNAME", "admin", "TIMESTAMP", new java.sql.Timestamp(4102444800000L - i));
        }
        long total = count("SELECT COUNT(*) AS N FROM PAM_CircuitAudit WHERE USERID = 1 OR OWNERID = 1");
        JSONObject first = report("Task Automation Audit", ", \"STARTFROM\": 1, \"LIMIT\": 2");
        assertEquals(total, first.getLong("COUNT"));
        assertEquals(2, first.getJSONArray("ROWS").length());
        assertEquals(circuit, first.getJSONArray("ROWS").getJSONObject(0).getString("ComplianceTableData_CIRCUIT_NAME"));
        assertEquals("admin", first.getJSONArray("ROWS").getJSONObject(0).getString("ComplianceTableData_USER_NAME"));
        // Starting at the row number equal to the total leaves exactly the last row; with a total
        // of 7, start 7 and limit 2 return row 7 only.
        assertEquals(1, report("Task Automation Audit", ", \"STARTFROM\": " + total + ", \"LIMIT\": 2").getJSONArray("ROWS").length());
    }

    @Test
    void aTableReportKeepsTheRowsOfItsDateRange() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 3; i++) {
            insert("PAM_CircuitAudit", "CIRCUITAUDITID", "CIRCUITNAME", "run" + i, "USERID", 1L, "USERNAME", "admin", "TIMESTAMP", new java.sql.Timestamp(now));
        }
        String tasks = "{\"REPORT_NAME\": \"Tasks\", \"PRODUCT_REPORT_NAME\": \"Task Automation Audit\", \"DATE\": {\"startDate\": %d, \"endDate\": %d}, \"STARTFROM\": 1, \"LIMIT\": 10}";
        // A one-day range from epoch zero holds none of the rows stamped now, so COUNT and rows
        // are both zero. A range of one second on each side of now counts exactly the three.
        JSONObject in1970 = data(String.format(tasks, 0, 86400000));
        assertEquals(0, in1970.getLong("COUNT"));
        assertEquals(0, in1970.getJSONArray("ROWS").length());
        assertEquals(3, data(String.format(tasks, now - 1000, now + 1000)).getLong("COUNT"));
    }

    @Test
    void userDetailsListLocalAndImportedUsers() throws Exception {
        String name = "u-" + UUID.randomUUID();
        // This login carries a DOMAINNAME, and its expected full name is first and last name
        // joined by a space.
        insert("AaaLogin", "LOGIN_ID", "USER_ID", insert("AaaUser", "USER_ID", "FIRST_NAME", "Imported", "LAST_NAME", "User"), "NAME", name, "DOMAINNAME", "corp");
        long users = count("SELECT COUNT(*) AS N FROM AaaLogin");
        // The limit equals the total, so one page holds every login.
        JSONObject all = report("User Details", ", \"STARTFROM\": 1, \"LIMIT\": " + users);
        assertEquals(users, all.getLong("COUNT"));
        assertTrue(all.getJSONArray("ROWS").toList().contains(Map.of("ComplianceTableData_USER_NAME", name, "ComplianceTableData_FULL_NAME", "Imported User")));
        // The graph form of this report is a single entry whose COUNT is the number of logins.
        assertEquals(users, report("User Details", ", \"GET_GRAPH_DATA\": true").getJSONArray("RESPONSE_DATA").getJSONObject(0).getLong("COUNT"));
    }

    @Test
    void exportWritesTheReportsInTheBackgroundAndStreamsTheirZip() throws Exception {
        purgeSettings();
        String name = "u-" + UUID.randomUUID();
        // The last name contains a comma, so the CSV must quote the whole full name.
        insert("AaaLogin", "LOGIN_ID", "USER_ID", insert("AaaUser", "USER_ID", "FIRST_NAME", "Ann", "LAST_NAME", "Smith, Jr."), "NAME", name, "DOMAINNAME", "corp");
        // Distinct export ids 201 and 202 keep the two exports' statuses and files apart.
        Map<String, String> csv = export(201, "csv"), pdf = export(202, "pdf");
        // Purge and Users lines end in \n, while the Tasks header ends in \r\n, so each check
        // matches the line ending that report writes.
        assertTrue(csv.get("Purge.csv").startsWith("Audit Type,Purged on\n"));
        assertTrue(csv.get("Purge.csv").contains("Resource Audit,90 days\n"));
        assertTrue(csv.get("Tasks.csv").startsWith("PAMCIRCUITID,CIRCUITNAME,TIMESTAMP,USERNAME,EXECUTIONID\r\n"));
        assertTrue(csv.get("Users.csv").contains("admin,admin\n"));
        assertTrue(csv.get("Users.csv").contains("\"Ann Smith, Jr.\"," + name + "\n"));
        // All four reports come back as PDF files, each starting with the PDF signature.
        assertEquals(4, pdf.size());
        pdf.values().forEach(file -> assertTrue(file.startsWith("%PDF-"), file));
        // Once the zip is served, the export's working directory for id 201 under server.dir no
        // longer exists.
        assertFalse(new File(System.getProperty("server.dir"), "reports/201").exists());
    }

    @Test
    void anExportNamingAnUnknownReportEndsFailed() throws Exception {
        // The export is started and its status read at once; the unknown report leaves it FAILED
        // in both the header and the JSON body, with zero exported.
        adsf("exportComplianceData", "{\"EXPORT_ID\": 205, \"EXPORT_OPERATION\": \"EXPORT_REPORT\", \"FORMAT\": \"csv\", \"REPORT_LIST\": [{\"REPORT_NAME\": \"r\", \"PRODUCT_REPORT_NAME\": \"No Such Report\"}]}");
        HttpResponse<byte[]> status = adsf("exportComplianceData", "{\"EXPORT_ID\": 205, \"EXPORT_OPERATION\": \"GET_STATUS\"}");
        assertEquals("FAILED", status.headers().firstValue("EXPORT_STATUS").orElse(null));
        assertTrue(new JSONObject(new String(status.body(), StandardCharsets.UTF_8)).similar(new JSONObject().put("export_status", "FAILED").put("EXPORTED_COUNT", 0)));
    }

    private static Map<String, String> export(long id, String format) throws Exception {
        // The four reports with display names that become the file names inside the zip, such as
        // Purge.csv.
        String reports = "[{\"REPORT_NAME\": \"Purge\", \"PRODUCT_REPORT_NAME\": \"Audit Purge Settings\"}, {\"REPORT_NAME\": \"Types\", \"PRODUCT_REPORT_NAME\": \"Resources by Type\"},"
                + " {\"REPORT_NAME\": \"Tasks\", \"PRODUCT_REPORT_NAME\": \"Task Automation Audit\"}, {\"REPORT_NAME\": \"Users\", \"PRODUCT_REPORT_NAME\": \"User Details\"}]";
        adsf("exportComplianceData", "{\"EXPORT_ID\": " + id + ", \"EXPORT_OPERATION\": \"EXPORT_REPORT\", \"FORMAT\": \"" + format + "\", " + DATE + ", \"REPORT_LIST\": " + reports + "}");
        HttpResponse<byte[]> status;
        // Sleeps 100 ms before each poll, with no limit on tries, until the EXPORT_STATUS header
        // reads COMPLETED; that last response's body is the zip.
        do {
            Thread.sleep(100);
            status = adsf("exportComplianceData", "{\"EXPORT_ID\": " + id + ", \"EXPORT_OPERATION\": \"GET_STATUS\"}");
        } while (!"COMPLETED".equals(status.headers().firstValue("EXPORT_STATUS").orElse(null)));
        // The attachment name is the id plus _COMPLIANCE_REPORT_EXPORT.zip, for example
        // 201_COMPLIANCE_REPORT_EXPORT.zip.
        assertEquals(id + "_COMPLIANCE_REPORT_EXPORT.zip", status.headers().firstValue("Content-Disposition").get().replace("attachment;filename=", ""));
        Map<String, String> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(status.body()))) {
            // Entries are decoded as ISO-8859-1, which maps each byte to one char, so binary PDF
            // content survives for the prefix check.
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                files.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        return files;
    }

    @Test
    void statusOfARunningExportAndOfAnExportWithNoFiles() throws Exception {
        // Status entries are registered directly, with no export run. An EXPORTING entry reports
        // RUNNING; a COMPLETED entry that never wrote files reports FAILED. Both report
        // EXPORTED_COUNT 0.
        for (Object[] s : new Object[][] {{203L, ExportStatusUpdater.EXPORT_STATUS.EXPORTING, "RUNNING"}, {204L, ExportStatusUpdater.EXPORT_STATUS.COMPLETED, "FAILED"}}) {
            // Each updater is built from a JSON object that only sets the export type to csv.
            ExportStatusUpdater updater = new DefaultExportStatusUpdater(new JSONObject().put("EXPORT_TYPE", "csv"));
            updater.setExportId((Long) s[0]);
            updater.setExportName("r");
            updater.setExportStatus((ExportStatusUpdater.EXPORT_STATUS) s[1]);
            ComplianceExportManager.addExportMapping(updater);
            HttpResponse<byte[]> status = adsf("exportComplianceData", "{\"EXPORT_ID\": " + s[0] + ", \"EXPORT_OPERATION\": \"GET_STATUS\"}");
            assertEquals(s[2], status.headers().firstValue("EXPORT_STATUS").orElse(null));
            assertTrue(new JSONObject(new String(status.body(), StandardCharsets.UTF_8)).similar(new JSONObject().put("export_status", s[2]).put("EXPORTED_COUNT", 0)));
        }
    }
}
