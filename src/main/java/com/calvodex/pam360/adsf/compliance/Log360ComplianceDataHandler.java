/*
 * Serves compliance report requests from a parent product. For each requested report it looks up a
 * layout mapping in the database and builds the collector class that mapping names, then returns
 * counts, returns report data, or queues an export. getComplianceTable supplies the joined query
 * behind every lookup. addParameterInRequest rewrites the request parameters from the DATE block
 * and the stored query parameters before a collector or exporter sees them. Exports take two kinds
 * of call: an EXPORT_REPORT call registers one status updater per report with
 * ComplianceExportManager and queues the work. Later GET_STATUS calls with the same EXPORT_ID poll
 * those updaters until every one is finished, then zip and stream the files and delete the export
 * folder.
 */
package com.calvodex.pam360.adsf.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.PMPCodeViolationCheck;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.onpremise.export.DefaultExportStatusUpdater;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;
import com.calvodex.pmp.adsf.PMPCutomHttpServletRequestWrapper;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Log360ComplianceDataHandler {

    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * A pool requested with size argument 5; being static, it is shared by every request, so
     * export tasks from all callers queue on this one service.
     */
    private static ExecutorService exporterExecutorService = PasstrixliteUtil.getThreadsApi().getExecutorService(5, "Log360_Compliance_Exporter");

    /**
     * The request shape is chosen by keys in the "request" JSON, checked in this order:
     * GET_CRITERIA true, then GROUP_ID with REPORT_LIST, then REPORT_NAME. With no "request"
     * parameter, or after a logged exception, whatever responseJSON holds is still written, at
     * minimum "{}".
     */
    public static void getReportData(ClientRequestHandler clientRequestHandler) throws Exception {
        JSONObject responseJSON = new JSONObject();
        boolean isDataExist = false;
        String requestParameter = clientRequestHandler.getRequestParameter("request");
        try {
            if (requestParameter != null) {
                JSONObject requestJSON = new JSONObject(requestParameter);
                if (requestJSON.has("GET_CRITERIA") && requestJSON.getBoolean("GET_CRITERIA")) {
                    // The criteria reply is always {"REPORT_CRITERIA":{"CRITERIA_NAME":null}}.
                    responseJSON.put("REPORT_CRITERIA", new JSONObject().put("CRITERIA_NAME", JSONObject.NULL));
                } else if (requestJSON.has("GROUP_ID") && requestJSON.has("REPORT_LIST")) {
                    JSONArray details = new JSONArray();
                    JSONArray reportList = requestJSON.getJSONArray("REPORT_LIST");
                    for (int i = 0; i < reportList.length(); i++) {
                        // Each entry is echoed back with COUNT added. If an entry is not a JSON
                        // object, the cast throws and ends the loop, and the catch below leaves
                        // RESPONSE_DATA out of the reply.
                        JSONObject report = (JSONObject) reportList.get(i);
                        JSONObject result = new JSONObject();
                        // A fresh query is built per report because setCriteria replaces the
                        // criteria on the query object.
                        SelectQuery selectQuery = getComplianceTable();
                        // Reports are matched on PRODUCT_REPORT_NAME, not on REPORT_NAME.
                        selectQuery.setCriteria(new Criteria(Column.getColumn("Log360LayoutMapping", "REPORTNAME"), report.getString("PRODUCT_REPORT_NAME"), 0));
                        DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                        if (!dataObject.isEmpty()) {
                            Row complianceMapping = dataObject.getRow("Log360LayoutMapping");
                            // A mapping with no collector class produces no data, so this report's
                            // COUNT becomes 0.
                            if (complianceMapping.getString("DATAHANDLER_CLASS") != null) {
                                WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
                                // The class is resolved through WhitelistedReflectionHandler with
                                // ComplianceDataCollector given as the expected type; the cast on
                                // the next line requires the class to be of that type.
                                Class classToInvoke = whitelistedReflectionHandler.forName(complianceMapping.getString("DATAHANDLER_CLASS").trim(), "", "com.calvodex.pam360.adsf.compliance.ComplianceDataCollector");
                                ComplianceDataCollector complianceDataCollector = (ComplianceDataCollector) classToInvoke.newInstance();
                                // The handler is reassigned, so each report wraps the request
                                // already wrapped for the previous one. Later reports therefore
                                // still see parameters set for earlier reports unless they set the
                                // same name again.
                                clientRequestHandler = addParameterInRequest(clientRequestHandler, dataObject);
                                complianceDataCollector.getReportData(clientRequestHandler, result, dataObject);
                            }
                        }
                        // A collector that puts no COUNT into result is counted as 0. Example:
                        // counts 0, 0 and 5 make DATA_EXISTS true, and counts all 0 leave it
                        // false.
                        Long count = result.has("COUNT") ? result.getLong("COUNT") : 0L;
                        if (!isDataExist && count != 0L) {
                            isDataExist = true;
                        }
                        report.put("COUNT", count);
                        details.put(report);
                    }
                    responseJSON.put("RESPONSE_DATA", details);
                    responseJSON.put("DATA_EXISTS", isDataExist);
                } else if (requestJSON.has("REPORT_NAME")) {
                    SelectQuery selectQuery = getComplianceTable();
                    selectQuery.setCriteria(new Criteria(Column.getColumn("Log360LayoutMapping", "REPORTNAME"), requestJSON.getString("PRODUCT_REPORT_NAME"), 0));
                    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                    if (!dataObject.isEmpty()) {
                        Row complianceMapping = dataObject.getRow("Log360LayoutMapping");
                        WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
                        // A null DATAHANDLER_CLASS makes trim() throw. The catch logs it, and the
                        // response stays as it was.
                        Class classToInvoke = whitelistedReflectionHandler.forName(complianceMapping.getString("DATAHANDLER_CLASS").trim(), "", "com.calvodex.pam360.adsf.compliance.ComplianceDataCollector");
                        ComplianceDataCollector complianceDataCollector = (ComplianceDataCollector) classToInvoke.newInstance();
                        clientRequestHandler = addParameterInRequest(clientRequestHandler, dataObject);
                        // Here the collector writes straight into responseJSON, so its keys form
                        // the whole reply.
                        complianceDataCollector.getReportData(clientRequestHandler, responseJSON, dataObject);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception Occurs while getting getReportData", e);
        }
        clientRequestHandler.writeResponse(responseJSON.toString());
    }

    /**
     * On a finished export the body is the zip file. Otherwise the client reads the EXPORT_STATUS
     * header and the status reply {export_status, EXPORTED_COUNT}.
     */
    public static void exportData(ClientRequestHandler clientRequestHandler) {
        // Read from the servlet request directly. With no "request" parameter the method writes
        // nothing at all.
        String requestParameter = clientRequestHandler.getRequest().getParameter("request");
        JSONObject responseData = new JSONObject();
        if (requestParameter != null) {
            try {
                ExportStatusUpdater exportStatusUpdater;
                JSONObject requestJSON = new JSONObject(requestParameter);
                // Both operations need EXPORT_ID. A missing one throws, is logged by the outer
                // catch, and no reply is written.
                long reportExportId = requestJSON.getLong("EXPORT_ID");
                // Any unrecognised operation falls into the default label and runs as an export.
                String exportOperation = requestJSON.optString("EXPORT_OPERATION", "EXPORT_REPORT");
                ArrayList<File> filesList = new ArrayList<>();
                switch (exportOperation) {
                    case "EXPORT_REPORT":
                    default:
                        if (requestJSON.has("REPORT_LIST") &&  requestJSON.has("EXPORT_ID")) {
                            JSONArray reportArray = requestJSON.optJSONArray("REPORT_LIST");
                            logger.log(Level.INFO, "Log360 Compliance Export Initiated");
                            for (int i = 0; i < reportArray.length(); i++) {
                                // Each report gets its own updater. All of them carry the same
                                // EXPORT_ID and folder path, and FORMAT is required by
                                // updateExportStatus.
                                exportStatusUpdater = updateExportStatus(requestJSON);
                                try {
                                    JSONObject reportObject = reportArray.getJSONObject(i);
                                    // The name becomes a file name inside the export folder, so
                                    // "/" is replaced. Example: "PCI/DSS Summary" becomes "PCI_DSS
                                    // Summary".
                                    exportStatusUpdater.setExportName(reportObject.getString("REPORT_NAME").replace("/", "_"));
                                    // The updater is registered before the lookup. A report that
                                    // then fails still appears in GET_STATUS as FAILED, so it
                                    // cannot leave polling stuck on RUNNING.
                                    ComplianceExportManager.addExportMapping(exportStatusUpdater);
                                    SelectQuery selectQuery = getComplianceTable();
                                    selectQuery.setCriteria(new Criteria(Column.getColumn("Log360LayoutMapping", "REPORTNAME"), reportObject.getString("PRODUCT_REPORT_NAME"), 0));
                                    DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
                                    clientRequestHandler = addParameterInRequest(clientRequestHandler, dataObject);
                                    if (!dataObject.isEmpty()) {
                                        ComplianceExportInitialize exportInitializer = new ComplianceExportInitialize(dataObject, exportStatusUpdater, clientRequestHandler);
                                        // Work runs on the shared pool, so this call returns
                                        // before any file exists. EXPORT_REPORT leaves
                                        // responseData empty, so no JSON is written for it.
                                        exporterExecutorService.execute(exportInitializer);
                                    } else {
                                        ComplianceExportManager.updateExportStatus(exportStatusUpdater, ExportStatusUpdater.EXPORT_STATUS.FAILED);
                                    }
                                } catch (Exception e) {
                                    // The catch is per report, so one bad entry marks only itself
                                    // FAILED and the loop carries on with the rest.
                                    ComplianceExportManager.updateExportStatus(exportStatusUpdater, ExportStatusUpdater.EXPORT_STATUS.FAILED);
                                }
                            }
                            logger.log(Level.INFO, "Log360 Compliance Export Completed");
                        }
                        break;
                    case "GET_STATUS":
                        logger.log(Level.FINE, "Log360 Compliance - Getting Export Status");
                        List<ExportStatusUpdater> exportStatusUpdaters = ComplianceExportManager.getExportDetails(reportExportId);
                        boolean isExportCompleted = true;
                        // These three statuses count as finished; any other status means the
                        // export is still in progress.
                        Set<ExportStatusUpdater.EXPORT_STATUS> EXPORT_COMPLETE_STATUSES = EnumSet.of(ExportStatusUpdater.EXPORT_STATUS.COMPLETED, ExportStatusUpdater.EXPORT_STATUS.FAILED, ExportStatusUpdater.EXPORT_STATUS.STOPPED);
                        if (exportStatusUpdaters != null) {
                            for (ExportStatusUpdater exportStatusUpdaterDetails : exportStatusUpdaters) {
                                // The scan stops at the first unfinished updater, so filesList
                                // holds only files from entries before it. Example: COMPLETED,
                                // then an unfinished one, then COMPLETED gives EXPORTED_COUNT 1.
                                if (!EXPORT_COMPLETE_STATUSES.contains(exportStatusUpdaterDetails.getExportStatus())) {
                                    isExportCompleted = false;
                                    break;
                                }
                                // Force-stopped or failed reports and reports with no folder are
                                // left out of the zip.
                                if (!exportStatusUpdaterDetails.isForceStop() && exportStatusUpdaterDetails.getExportStatus() != ExportStatusUpdater.EXPORT_STATUS.FAILED && exportStatusUpdaterDetails.getFilePath() != null) {
                                    // The expected file path is folder + separator + export name +
                                    // "." + type, matching the name set at export time.
                                    filesList.add(new File(exportStatusUpdaterDetails.getFilePath() + File.separator + exportStatusUpdaterDetails.getExportName() + "." + exportStatusUpdaterDetails.getType()));
                                }
                            }
                            if (isExportCompleted) {
                                logger.log(Level.FINE, "Log360 Compliance - Export Completed");
                                HttpServletResponse response = clientRequestHandler.getResponse();
                                // COMPLETED is set first and is replaced by FAILED below when
                                // there are no files.
                                response.setHeader("EXPORT_STATUS", "COMPLETED");
                                // With no files, the reply is FAILED and no zip is built.
                                if (filesList.size() == 0) {
                                    responseData.put("export_status", ExportStatusUpdater.EXPORT_STATUS.FAILED);
                                    responseData.put("EXPORTED_COUNT", 0);
                                    response.setHeader("EXPORT_STATUS", "FAILED");
                                    // This break leaves the switch, so the FAILED JSON is written
                                    // by the check after it.
                                    break;
                                }
                                String fileName = reportExportId + "_COMPLIANCE_REPORT_EXPORT.zip";
                                // All updaters share the folder built from the same EXPORT_ID, so
                                // the first one supplies the zip location. Example: EXPORT_ID 42
                                // gives "42_COMPLIANCE_REPORT_EXPORT.zip" in reports/42.
                                exportStatusUpdater = exportStatusUpdaters.get(0);
                                File zipFolder = new File(exportStatusUpdater.getFilePath());
                                List<String> includeFileList = new ArrayList<>();
                                for (File file : filesList) {
                                    // Paths are rebuilt from bare file names under the first
                                    // updater's folder.
                                    includeFileList.add(exportStatusUpdater.getFilePath() + File.separator + file.getName());
                                }
                                SevenZipUtils.zip(zipFolder, fileName, zipFolder, false, false, includeFileList, null, null, (String) null);
                                String fileLocation = exportStatusUpdater.getFilePath() + File.separator + fileName;
                                // If the path check fails, the bare Exception is logged by the
                                // outer catch. The EXPORT_STATUS header already says COMPLETED,
                                // but no body is sent.
                                if (!PMPCodeViolationCheck.isFileAccessAllowed(exportStatusUpdater.getFilePath(), fileLocation, false, false)) {
                                    throw new Exception();
                                }
                                File file = new File(fileLocation);
                                // If the zip was not produced, nothing is streamed and
                                // responseData stays empty, so the reply has headers only.
                                if (file.exists()) {
                                    response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(file.getName(), "UTF-8"));
                                    response.setHeader("FILE_TYPE", FilenameUtils.getExtension(file.getName()));
                                    // The MIME type comes from the servlet context by file name;
                                    // an unknown type falls back to application/octet-stream.
                                    ServletContext context = clientRequestHandler.getRequest().getSession().getServletContext();
                                    String mimeType = context.getMimeType(file.getAbsolutePath());
                                    response.setHeader("REPORT_FILEPATH", file.getAbsolutePath());
                                    if (mimeType == null) {
                                        response.setContentType("application/octet-stream");
                                    } else {
                                        response.setContentType(mimeType);
                                    }
                                    response.setContentLength((int) file.length());
                                    ServletOutputStream stream = null;
                                    FileInputStream inStream = null;
                                    try {
                                        try {
                                            stream = response.getOutputStream();
                                            inStream = new FileInputStream(file);
                                            // The zip is copied to the response in 4 KB chunks.
                                            byte[] buffer = new byte[4096];
                                            int bytesRead;
                                            while ((bytesRead = inStream.read(buffer)) != -1) {
                                                stream.write(buffer, 0, bytesRead);
                                            }
                                        } finally {
                                            if (stream != null) {
                                                try {
                                                    stream.close();
                                                } catch (IOException e) {
                                                    logger.log(Level.SEVERE, "Exception while exporting", e);
                                                }
                                            }
                                            if (inStream != null) {
                                                try {
                                                    inStream.close();
                                                } catch (IOException e) {
                                                    logger.log(Level.SEVERE, "Exception while exporting", e);
                                                }
                                            }
                                            // Because this is in the finally block, the whole
                                            // export folder, with the report files and the zip, is
                                            // deleted whether or not the copy succeeded.
                                            FileUtil.deleteDir(new File(exportStatusUpdater.getFilePath()));
                                        }
                                    } catch (IOException e) {
                                        logger.log(Level.SEVERE, "Exception while exporting", e);
                                    }
                                }
                            } else {
                                logger.log(Level.FINE, "Log360 Compliance - Export Running");
                                // RUNNING replies report how many finished files were counted
                                // before the first unfinished updater.
                                responseData.put("export_status", "RUNNING");
                                responseData.put("EXPORTED_COUNT", filesList.size());
                                clientRequestHandler.getResponse().setHeader("EXPORT_STATUS", responseData.getString("export_status"));
                            }
                        } else {
                            // With no updaters for this EXPORT_ID, only a client-sent CANCELLING
                            // or STOPPED is echoed back with count 0. Any other value leaves
                            // responseData empty, and nothing is written.
                            String exportStatus = requestJSON.optString("EXPORT_STATUS", "");
                            if (exportStatus.equals("CANCELLING") || exportStatus.equals("STOPPED")) {
                                if (exportStatus.equals("CANCELLING")) {
                                    logger.log(Level.INFO, "Export Cancelling initiated Export ID :");
                                    responseData.put("export_status", exportStatus);
                                    responseData.put("EXPORTED_COUNT", 0);
                                } else {
                                    logger.log(Level.INFO, "Export Stopped since  timeout Reached Export ID :");
                                    responseData.put("export_status", exportStatus);
                                    responseData.put("EXPORTED_COUNT", 0);
                                }
                            }
                        }
                        break;
                }
                // An empty responseData means an export request or a streamed zip. In both cases
                // no JSON is written, so the zip body is never followed by text.
                if (!responseData.isEmpty()) {
                    clientRequestHandler.writeResponse(responseData.toString());
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while processing exportData", e);
            }
        }
    }

    /**
     * Builds an unregistered updater whose EXPORT_TYPE comes from FORMAT and whose folder is
     * server.dir/reports/<EXPORT_ID>. Example: EXPORT_ID 42 gives server.dir/reports/42. FORMAT or
     * EXPORT_ID missing throws.
     */
    private static ExportStatusUpdater updateExportStatus(JSONObject requestJSON) {
        JSONObject exportDetails = new JSONObject();
        exportDetails.put("EXPORT_TYPE", requestJSON.getString("FORMAT"));
        ExportStatusUpdater exportStatusUpdater = new DefaultExportStatusUpdater(exportDetails);
        exportStatusUpdater.setExportId(requestJSON.getLong("EXPORT_ID"));
        exportStatusUpdater.setCreatedTime(System.currentTimeMillis());
        exportStatusUpdater.setFilePath(PasstrixliteUtil.getSystemProperty("server.dir") + File.separator + "reports" + File.separator + requestJSON.getLong("EXPORT_ID"));
        return exportStatusUpdater;
    }

    /**
     * Wraps the request in a copy of its parameters, changed in this order: DATE-derived
     * START_DATE and END_DATE, then each stored row for the report, then PARENT_PRODUCT_REQUEST. A
     * later step overwrites an earlier one with the same name. The "request" parameter must parse
     * as JSON, or this throws.
     */
    public static ClientRequestHandler addParameterInRequest(ClientRequestHandler clientRequestHandler, DataObject dataObject) throws Exception {
         HttpServletRequest request = clientRequestHandler.getRequest();
        JSONObject requestJSON = new JSONObject(clientRequestHandler.getRequestParameter("request"));
        // The servlet parameter map is read-only, so changes go into a copy that backs the
        // wrapper.
        Map<String, String[]> modifiedParameters = new HashMap<>(request.getParameterMap());
        if (requestJSON.has("DATE")) {
            JSONObject dateJSON = requestJSON.getJSONObject("DATE");
            Date startDate = new Date(dateJSON.getLong("startDate"));
            Date endDate = new Date(dateJSON.getLong("endDate"));
            // Epoch milliseconds are formatted in the server's default time zone. Example:
            // startDate 0 in a UTC zone gives "1970-01-01 00:00:00".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            modifiedParameters.put("START_DATE", new String[]{dateFormat.format(startDate)});
            modifiedParameters.put("END_DATE", new String[]{dateFormat.format(endDate)});
        }
        // Rows come from the Log360ReportQueryParams join. Stored values override any DATE-derived
        // START_DATE or END_DATE, and among rows with the same PARAM_NAME the last one wins.
        Iterator reportParameters = dataObject.getRows("Log360ReportQueryParams");
        if (reportParameters.hasNext()) {
            while (reportParameters.hasNext()) {
                Row reportParameter = (Row) reportParameters.next();
                if ("START_DATE".equals(reportParameter.getString("PARAM_NAME"))) {
                    Calendar calendar = Calendar.getInstance();
                    // For START_DATE, PARAM_VALUE is a number of days back from now. Example: "7"
                    // gives midnight seven days before today. A non-numeric value throws
                    // NumberFormatException.
                    calendar.add(Calendar.DATE, -Integer.parseInt(reportParameter.getString("PARAM_VALUE")));
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    String date = dateFormat.format(calendar.getTime());
                    // Only the day is kept: " 00:00:00" is appended and the text is handed to
                    // getDateFromString, whose result is stored as a string.
                    modifiedParameters.put(reportParameter.getString("PARAM_NAME"), new String[]{com.calvodex.pmp.adsf.CommonUtil.getDateFromString(date + " 00:00:00").toString()});
                } else {
                    // Other values are first looked up with I18NUtil.getMsg and then escaped for
                    // SQL before being stored as single-valued parameters.
                    modifiedParameters.put(reportParameter.getString("PARAM_NAME"), new String[]{ClientUtil.checkAndEscapeSQLValueString(I18NUtil.getMsg(reportParameter.getString("PARAM_VALUE")))});
                }
            }
        }
        // Set last, so no stored row can override it.
        modifiedParameters.put("PARENT_PRODUCT_REQUEST", new String[]{String.valueOf(true)});
        PMPCutomHttpServletRequestWrapper newRequest = new PMPCutomHttpServletRequestWrapper(request, modifiedParameters);
        return new ClientRequestHandler(newRequest, clientRequestHandler.getResponse());
    }

    /**
     * Starts from ViewConfiguration, joins Log360LayoutMapping on VIEWNAME_NO, then joins column
     * details and query parameters to the mapping on REPORT_ID, and selects every column. Callers
     * add the REPORTNAME criteria themselves, and getRow on the result returns the mapping row.
     */
    public static SelectQuery getComplianceTable() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ViewConfiguration"));
        selectQuery.addJoin(new Join(Table.getTable("ViewConfiguration"), Table.getTable("Log360LayoutMapping"), new String[]{"VIEWNAME_NO"}, new String[]{"VIEWNAME_NO"}, 1));
        selectQuery.addJoin(new Join(Table.getTable("Log360LayoutMapping"), Table.getTable("Log360LayoutColumnDetails"), new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
        selectQuery.addJoin(new Join(Table.getTable("Log360LayoutMapping"), Table.getTable("Log360ReportQueryParams"), new String[]{"REPORT_ID"}, new String[]{"REPORT_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        return selectQuery;
    }
}
