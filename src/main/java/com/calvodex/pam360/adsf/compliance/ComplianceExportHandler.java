/*
 * Writes one compliance report export to a file under the server's reports directory and records
 * its progress in the shared status map of ComplianceExportManager. export installs the caller's
 * credential from request parameters, runs view pre-rendering and checks that the target file may
 * be written. It then renders either a PDF from a rebuilt parameter map or a CSV through the data
 * collector class named in the report's layout mapping row, and finishes with post-rendering.
 * Status moves to EXPORTING and then COMPLETED, or to FAILED on a refused path or any exception;
 * toCSVValue quotes single CSV cells.
 */
package com.calvodex.pam360.adsf.compliance;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.client.components.table.csv.TableCSVRenderer;
import com.adventnet.client.util.pdf.PDFUtil;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.HttpReqWrapper;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.security.PMPCodeViolationCheck;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.authorization.authtoken.ADSAuthTokenHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.util.WhitelistedReflectionHandler;
import com.calvodex.ads.fw.onpremise.export.ExportStatusUpdater;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComplianceExportHandler {

	private static Logger logger = Logger.getLogger(ComplianceExportHandler.class.getName());

	public void export(DataObject dataObject, ExportStatusUpdater exportStatusUpdater,
			ClientRequestHandler clientRequestHandler) throws Exception {
		FileOutputStream fileOut = null;
		try {
			String userName = clientRequestHandler.getRequest().getParameter("userName");
			String domainName = clientRequestHandler.getRequest().getParameter("domainName");
			String serviceName = clientRequestHandler.getRequest().getParameter("serviceName");

			// The credential is built from the userName, serviceName and domainName parameters and
			// is set only when none is present or the current user id differs from its account id,
			// so an existing credential for the same user is left in place.
			Credential credential = ADSAuthTokenHandler.getADSAuthTokenInterface().constructCredential(userName, serviceName, domainName);
			if (!credential.isEmpty()) {
				if (!PasstrixliteUtil.isCredentialAvailable() || !PasstrixliteUtil.getUserId().equals(credential.getAccountId())) {
					AuthUtil.setUserCredential(credential);
				}
			}

			logger.log(Level.FINE, "Export Started for report {0}", new Object[]{exportStatusUpdater.getExportName()});
			HttpServletRequest request = clientRequestHandler.getRequest();
			JSONObject requestJSON = new JSONObject(request.getParameter("request"));
			Row viewConfiguration = dataObject.getRow("ViewConfiguration");
			String viewName = viewConfiguration.getString("VIEWNAME");
			// The name joins the export name and the FORMAT field, e.g. export "audit" with FORMAT
			// "csv" gives "audit.csv".
			String fileName = exportStatusUpdater.getExportName() + "." + requestJSON.getString("FORMAT");
			ViewContext viewCtx = ViewContext.getViewContext(viewName, request);
			viewCtx.getModel().getController().processPreRendering(viewCtx, request, clientRequestHandler.getResponse(), null);
			String workingDir=PasstrixliteUtil.getSystemProperty("server.dir");
			// Each EXPORT_ID gets its own folder, server.dir/reports/<EXPORT_ID>, and mkdirs
			// creates any missing parents.
			String tmpDirPath = workingDir+File.separator + "reports" + File.separator + requestJSON.getLong("EXPORT_ID");
			if (!new File(tmpDirPath).isDirectory()) {
				new File(tmpDirPath).mkdirs();
			}
			String fileNameWithPath = tmpDirPath + File.separator + fileName;
			// The access check runs before the stream opens, so a refused path returns with status
			// FAILED and the finally block finds fileOut still null.
			if (!PMPCodeViolationCheck.isFileAccessAllowed(tmpDirPath, fileNameWithPath, false)) {
				ComplianceExportManager.updateExportStatus(exportStatusUpdater, ExportStatusUpdater.EXPORT_STATUS.FAILED);
				logger.log(Level.SEVERE,
						"Export Failed : Incorrect path or correct access permission for file absent",
						new Object[]{exportStatusUpdater.getExportName()});
				return;
			}
			fileOut = new FileOutputStream(fileNameWithPath);
			// EXPORTING is set only once the output file is open.
			ComplianceExportManager.updateExportStatus(exportStatusUpdater, ExportStatusUpdater.EXPORT_STATUS.EXPORTING);
			// FORMAT is compared ignoring case, and any value other than PDF takes the CSV branch.
			if ("PDF".equalsIgnoreCase(requestJSON.getString("FORMAT"))) {
				// The PDF is rendered against a wrapper request built from this map: the user id,
				// every parameter named by a Log360ReportQueryParams row with its value copied
				// from the live request, and then the date range and PARENT_PRODUCT_REQUEST.
				HashMap parameterMap = new HashMap();
				parameterMap.put("userId", PersistenceHandler.getUserId(request.getParameter("userName")));
				Iterator iterator = dataObject.getRows("Log360ReportQueryParams");
				while (iterator.hasNext()) {
					Row reportParameter = (Row) iterator.next();
					parameterMap.put(reportParameter.getString("PARAM_NAME"),
							request.getParameter(reportParameter.getString("PARAM_NAME")));
				}
				parameterMap.put("START_DATE",request.getParameter("START_DATE"));
				parameterMap.put("END_DATE",request.getParameter("END_DATE"));
				parameterMap.put("PARENT_PRODUCT_REQUEST",request.getParameter("PARENT_PRODUCT_REQUEST"));
				HttpReqWrapper requestWrapper = new HttpReqWrapper("/", parameterMap, new HashMap());
				PDFUtil.generatePDF(viewName, requestWrapper, fileOut);

			} else {
				Row complianceReportMapping = dataObject.getRow("Log360LayoutMapping");
				WhitelistedReflectionHandler whitelistedReflectionHandler = new WhitelistedReflectionHandler();
				// The class named in DATAHANDLER_CLASS is loaded through the whitelist handler,
				// with ComplianceDataCollector as the expected type, and newInstance needs a
				// no-argument constructor.
				Class<?> dataHandlerClass = whitelistedReflectionHandler.forName(complianceReportMapping.getString("DATAHANDLER_CLASS"),"","com.calvodex.pam360.adsf.compliance.ComplianceDataCollector");
				ComplianceDataCollector complianceDataCollector = (ComplianceDataCollector) dataHandlerClass.newInstance();
				// A null CSV export class means the collector supplies the data itself as a
				// COLUMNS array for the header line and a ROWS array of row arrays.
				if (complianceDataCollector.getCSVExportClass(dataObject) == null) {
					JSONObject details = complianceDataCollector.getExportReportData(clientRequestHandler, requestJSON,dataObject);
					StringBuilder stringBuilder = new StringBuilder();
					// Commas go only between cells, so columns ["User","Host"] give the line
					// "User,Host" followed by a newline.
					for (int k = 0; k < details.getJSONArray("COLUMNS").length(); k++) {
						stringBuilder.append(toCSVValue(details.getJSONArray("COLUMNS").get(k)));
						if (details.getJSONArray("COLUMNS").length() - 1 != k) {
							stringBuilder.append(",");
						}
					}
					stringBuilder.append("\n");
					// With no rows, a localized no-data message follows the header in place of
					// data lines.
					if(details.getJSONArray("ROWS").length()==0) {
						stringBuilder.append(I18NUserUtil.getMsg("java.GraphUtil.No_Data_Found", new Object[0]));
					}
					for (int j = 0; j < details.getJSONArray("ROWS").length(); j++) {
						JSONArray row = details.getJSONArray("ROWS").getJSONArray(j);
						for (int k = 0; k < row.length(); k++) {
							stringBuilder.append(toCSVValue(row.get(k)));
							if (row.length() - 1 != k) {
								stringBuilder.append(",");
							}
						}
						stringBuilder.append("\n");
					}
					fileOut.write(stringBuilder.toString().getBytes("UTF-8"));
				} else if ("com.adventnet.client.components.table.csv.TableCSVRenderer"
						.equals(complianceDataCollector.getCSVExportClass(dataObject))) {
					TableCSVRenderer csvRenderer = (TableCSVRenderer) WebClientUtil
							.createInstance("com.adventnet.client.components.table.csv.TableCSVRenderer");
					csvRenderer.generateCSVInOutputStream(viewCtx.toString(), clientRequestHandler.getRequest(),
							fileOut);
				}
			}

			// Post-rendering pairs with the pre-rendering call made before the file was opened.
			viewCtx.getModel().getController().processPostRendering(viewCtx, request, clientRequestHandler.getResponse());
			ComplianceExportManager.updateExportStatus(exportStatusUpdater, ExportStatusUpdater.EXPORT_STATUS.COMPLETED);
			logger.log(Level.FINE, "Export Completed for report {0}", new Object[]{exportStatusUpdater.getExportName()});
		} catch (Exception e) {
			// Any failure is logged and turned into status FAILED rather than rethrown, so callers
			// learn of it only through the status map.
			ComplianceExportManager.updateExportStatus(exportStatusUpdater, ExportStatusUpdater.EXPORT_STATUS.FAILED);
			logger.log(Level.SEVERE, "Export Failed : Export Name - {0} report",
					new Object[]{exportStatusUpdater.getExportName()});
		} finally {
			// Closing in finally releases the file on success, on failure and after the early
			// return.
			if (fileOut != null) {
				fileOut.close();
			}
		}
	}

	/**
	 * String.valueOf turns null into "null". A cell is quoted only when it holds a comma, a quote,
	 * CR or LF, and inner quotes are doubled, e.g. He said "hi", ok becomes "He said ""hi"", ok".
	 */
	private static String toCSVValue(Object value) {
		String text = String.valueOf(value);
		if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
			return "\"" + text.replace("\"", "\"\"") + "\"";
		}
		return text;
	}

}
