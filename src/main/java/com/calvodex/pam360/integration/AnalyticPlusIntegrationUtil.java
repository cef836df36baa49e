/*
 * Pulls dashboard metadata from a remote analytics server over HTTPS, mirrors it into the
 * PAM_AnalyticsPlus_Reports table as TYPE 1 rows, and serves those rows back to callers.
 * Connection settings come from getAnalyticsPlusDetails, which each remote call re-reads and which
 * adds a composed "URL" base. syncDashBoardsFromAnalyticsPlus first refreshes the stored DBNAME
 * parameter, then lists owned dashboards, fetches a view URL for each one in that database, and
 * swaps the stored rows. Every remote call goes through getRestApiResposeFromAnalyticsPlus and
 * checks response.error before reading response.result. Failures are logged and become false, null
 * or an empty list rather than being thrown.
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
import com.adventnet.passtrix.ProxyServerUtil;
import com.adventnet.passtrix.utils.ExternalIntegrationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * 
 * Controller class for Analytics Plus integration in DB,Rest GET Call etc
 *
 */
public class AnalyticPlusIntegrationUtil {
	private static Logger logger = Logger.getLogger(AnalyticPlusIntegrationUtil.class.getName());
	
	// Analytics Plus details
	
	public static final String ANALYTICSPLUS_MAILID = "MAILID";
	/**
	 * Keys into the JSON returned by getAnalyticsPlusDetails, naming stored integration
	 * parameters; DBNAME is the one written back by syncDataBaseNameFromAnalyticsPlus.
	 */
	public static final String ANALYTICSPLUS_AUTHTOKEN = "AUTHTOKEN";
	public static final String ANALYTICSPLUS_KEYTOKEN = "KEYTOKEN";
	public static final String ANALYTICSPLUS_DBNAME = "DBNAME";
	public static final String ANALYTICSPLUS_DBID = "DBID";
	public static final String ANALYTICSPLUS_SYNCSTATUS = "SYNCSTATUS";
	public static final String ANALYTICSPLUS_CONNDBINFOID = "CONNDBINFOID";
	public static final String ANALYTICSPLUS_SERVICENAME = "SERVICENAME";


	
	/**
	 * Method get Analytics Plus details from DB, with the server URL added
	 */
	public static JSONObject getAnalyticsPlusDetails() throws Exception {
		// Host and port come from the app details, while mail ID, tokens and database settings
		// come from the stored parameter values.
		JSONObject appDetails = ExternalIntegrationUtil.getIntegrationAppDetailsAsJson("Analytics Plus");
	    JSONObject appParams = ExternalIntegrationUtil.getIntegratedProductParamValues("Analytics Plus");
		if (appParams != null) {
			appParams.put("URL", "https://"+appDetails.get("APPURL")+":"+appDetails.get("APPPORT"));
		}
	    return appParams;
	}
	
	/**
	 * Method to fetch the dashBoards from AnalyticsPlus
	 * This method post a GET request to "https://ap_server/api/{mailID}?ZOHO_ACTION=GETDASHBOARDS&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0"
	 * @return refreshStatus
	 */
	public static boolean syncDashBoardsFromAnalyticsPlus() {

		try {

			JSONObject appDetails = getAnalyticsPlusDetails();

			if (appDetails == null){
				return false;
			}

			// DBNAME is refreshed first because updateAnalyticsPlusDashboardsInDB filters by the
			// stored DBNAME it re-reads; the result is ignored, so a failed refresh leaves the
			// previous name in place.
			syncDataBaseNameFromAnalyticsPlus((String) appDetails.get(ANALYTICSPLUS_DBID));

			// LIST_TYPE=OWNED limits the listing to dashboards owned by the configured account,
			// and the JSON output and error formats let the response be parsed below.
			String urlStr = appDetails.get("URL") + "/api/" + appDetails.get(ANALYTICSPLUS_MAILID) + "?ZOHO_ACTION=GETDASHBOARDS&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&authtoken=" + appDetails.get(ANALYTICSPLUS_AUTHTOKEN) + "&ZOHO_API_VERSION=1.0&LIST_TYPE=OWNED";

			// Null comes back for an HTTP status of 400 or more or for any exception in the
			// request.
			Object responseObject = getRestApiResposeFromAnalyticsPlus(urlStr, true);

			if (responseObject == null) {
				return false;
			}

			org.json.simple.JSONObject responseJson = (org.json.simple.JSONObject) responseObject;
			logger.log(Level.FINEST, "Response from Analytics Plus : " + responseJson);

			//checking error
			responseJson = (org.json.simple.JSONObject) responseJson.get("response");
			if (responseJson.containsKey("error")) {
				return false;
			}

			responseJson = (org.json.simple.JSONObject) responseJson.get("result");
			// Each entry is read later for its dbName, name and id.
			org.json.simple.JSONArray dashboardsArray = (org.json.simple.JSONArray) responseJson.get("dashboards");

			if (!updateAnalyticsPlusDashboardsInDB(dashboardsArray)) {
				return false;
			}
		} catch (Exception e) {
			// Missing keys or unexpected JSON types also land here through the casts and end in
			// false.
			logger.log(Level.SEVERE, "Exception in   getDashBoards : " + e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Method to replace the stored dashboards with those of the configured database
	 * @param dashboardsArray
	 */
	private static boolean updateAnalyticsPlusDashboardsInDB(org.json.simple.JSONArray dashboardsArray) {

		try {

			// Read again so the DBNAME just stored by syncDataBaseNameFromAnalyticsPlus is the one
			// used for filtering.
			JSONObject appDetails = getAnalyticsPlusDetails();

			if (appDetails != null) {
				DataObject dataObj = PersistenceHandler.getNewDO();

				Iterator dashboardsArrayIterator = dashboardsArray.iterator();
				while (dashboardsArrayIterator.hasNext()) {
					org.json.simple.JSONObject dashboardJson = (org.json.simple.JSONObject) dashboardsArrayIterator.next();

					// Only dashboards of the configured database are kept: with DBNAME "Ops", an
					// entry whose dbName is "Ops" is stored and any other is dropped.
					if (appDetails.get(ANALYTICSPLUS_DBNAME).equals(dashboardJson.get("dbName"))) {
						String dashboardName = (String) dashboardJson.get("name");
						// One extra request per kept dashboard; a dashboard whose view URL cannot
						// be fetched is skipped rather than failing the whole sync.
						String dashboardUrl = getDashboardUrlFromAnalyticsPlus(dashboardName);

						if (dashboardUrl != null) {
							Row dashboardRow = new Row("PAM_AnalyticsPlus_Reports");
							dashboardRow.set("APLUS_REPORT_ID", dashboardJson.get("id"));
							// TYPE 1 marks dashboard rows; both readers below filter on this
							// value.
							dashboardRow.set("TYPE", 1);
							dashboardRow.set("NAME", dashboardName);
							dashboardRow.set("URL", dashboardUrl);
							dataObj.addRow(dashboardRow);
						}
					}
				}

				// The old TYPE 1 rows are fetched before the new rows are written, so the delete
				// below removes only the old set and not the rows just added.
				DataObject existingDashBoards = PersistenceHandler.getObjects("PAM_AnalyticsPlus_Reports", new Criteria(new Column("PAM_AnalyticsPlus_Reports", "TYPE"), Integer.valueOf(1), 0));

				// New rows are inserted before the old ones are deleted, so an exception during
				// the insert leaves the previous dashboards in place.
				PersistenceHandler.persistence.update(dataObj);

				// deleteRows only marks the rows in the data object; the following update applies
				// the deletion.
				existingDashBoards.deleteRows("PAM_AnalyticsPlus_Reports", new Criteria(new Column("PAM_AnalyticsPlus_Reports", "TYPE"), Integer.valueOf(1), 0));
				PersistenceHandler.persistence.update(existingDashBoards);
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in   updateDashboardDetailsInDB : " + e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Method for remove Analytics Plus Reports Or Dashboards in DB
	 */
	public static void removeAnalyticsPlusReports() {
		try {
			// A delete query with no criteria removes every row of the table, whatever its TYPE.
			DeleteQuery deleteQuery = new DeleteQueryImpl("PAM_AnalyticsPlus_Reports");
			PersistenceHandler.persistence.delete(deleteQuery);
			
			// The stored integration parameters are removed after the rows; exceptions from either
			// step are only logged, so the caller gets no signal of failure.
			ExternalIntegrationUtil.removeIntegratedProductParamValues("Analytics Plus");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in   removeAnalyticsPlusReports : " + e.getMessage(), e);

		}
	}
	
	/**
	 * Method for Get Analytics Plus Dashboards details
	 */
	public static ArrayList<JSONObject> getAnalyticsPlusDashboardsDetails() {
		
		ArrayList<JSONObject> dashboardDetailsArray = new ArrayList<>();
		
		try {
			
			// Parameters are needed to append the connection id and key token to every dashboard
			// URL.
			JSONObject appDetails = getAnalyticsPlusDetails();
			SelectQuery selectQuery = new SelectQueryImpl(new Table("PAM_AnalyticsPlus_Reports"));
			selectQuery.addSelectColumn(new Column("PAM_AnalyticsPlus_Reports", "*"));
			selectQuery.setCriteria(new Criteria(new Column("PAM_AnalyticsPlus_Reports", "TYPE"), Integer.valueOf(1), 0));
			// Ascending REPORTID order matches the row that getDefaultAnalyticsPlusDashboardId
			// picks as first.
			selectQuery.addSortColumn(new SortColumn("PAM_AnalyticsPlus_Reports", "REPORTID", true));

			DataObject dashBoardObj = PersistenceHandler.persistence.get(selectQuery);
			// The table is absent from the result when no rows matched, which leaves the list
			// empty.
			if (dashBoardObj.containsTable("PAM_AnalyticsPlus_Reports")) {
				Iterator it = dashBoardObj.getRows("PAM_AnalyticsPlus_Reports");

				while (it.hasNext()) {
					Row dashboardRow = (Row) it.next();
					JSONObject dashboardDetails = new JSONObject();
					dashboardDetails.put("ID", (Long) dashboardRow.get("REPORTID"));
					dashboardDetails.put("NAME", (String) dashboardRow.get("NAME"));
					// The stored view URL already carries a query string, so parameters are joined
					// with "&", e.g. "…?x=1" becomes
					// "…?x=1&INTERVAL=120&ANALYTICS_CONNDBINFOID=…&ANALYTICS_KEYTOKEN=…".
					dashboardDetails.put("URL", (String) dashboardRow.get("URL") + "&INTERVAL=120&ANALYTICS_CONNDBINFOID=" + appDetails.get(ANALYTICSPLUS_CONNDBINFOID) + "&ANALYTICS_KEYTOKEN=" + appDetails.get(ANALYTICSPLUS_KEYTOKEN));
					dashboardDetailsArray.add(dashboardDetails);
				}
			}
		} catch (Exception e) {
			// On an exception the entries collected so far are still returned.
			logger.log(Level.SEVERE, "Exception in   getAnalyticsPlusDashboardDetails : " + e.getMessage(), e);
		}
		return dashboardDetailsArray;
	}

	/**
	 * Get the first Dashboard from Analytics Plus to display
	 */
	public static Long getDefaultAnalyticsPlusDashboardId() {
		try {

			SelectQuery selectQuery = new SelectQueryImpl(new Table("PAM_AnalyticsPlus_Reports"));
			selectQuery.addSelectColumn(new Column("PAM_AnalyticsPlus_Reports", "*"));
			selectQuery.setCriteria(new Criteria(new Column("PAM_AnalyticsPlus_Reports", "TYPE"), Integer.valueOf(1), 0));
			// Same query as the list method, so the first row is the lowest REPORTID and matches
			// the first list entry.
			selectQuery.addSortColumn(new SortColumn("PAM_AnalyticsPlus_Reports", "REPORTID", true));

			DataObject dashBoardObj = PersistenceHandler.persistence.get(selectQuery);
			// Null when no dashboard rows are stored.
			if (!dashBoardObj.containsTable("PAM_AnalyticsPlus_Reports")) {
				return null;
			}

			Row dashboardRow = dashBoardObj.getFirstRow("PAM_AnalyticsPlus_Reports");

			return (Long) dashboardRow.get("REPORTID");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in   getDefaultAnalyticsPlusDashboardId : " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Persist DataBase name To DB
	 * @param dbId
	 */
	private static String syncDataBaseNameFromAnalyticsPlus(String dbId) {

		try {

			JSONObject appDetails = getAnalyticsPlusDetails();

			if (appDetails == null){
				return null;
			}

			// GETDATABASENAME resolves the stored database id into the database name used to
			// filter dashboards.
			String urlStr = appDetails.get("URL") + "/api/" + appDetails.get(ANALYTICSPLUS_MAILID) + "?ZOHO_ACTION=GETDATABASENAME&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&ZOHO_API_VERSION=1.0&authtoken=" + appDetails.get(ANALYTICSPLUS_AUTHTOKEN) + "&DBID=" + dbId;

			Object responseObject = getRestApiResposeFromAnalyticsPlus(urlStr, true);

			if (responseObject == null) {
				return null;
			}

			org.json.simple.JSONObject responseJson = (org.json.simple.JSONObject) responseObject;
			logger.log(Level.FINEST, "Response from Analytics Plus : " + responseJson);

			//checking error
			responseJson = (org.json.simple.JSONObject) responseJson.get("response");
			if (responseJson.containsKey("error")) {
				return null;
			}

			responseJson = (org.json.simple.JSONObject) responseJson.get("result");
			// The resolved name replaces the stored DBNAME parameter, which is the only effect
			// callers depend on.
			ExternalIntegrationUtil.updateIntegratedProductParamValue("Analytics Plus", ANALYTICSPLUS_DBNAME, (String)responseJson.get("dbname"), false);

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in   getDashboardNameFromAnalyticsPlus : " + e.getMessage(), e);
			return null;
		}
		// The return value is null on every path; callers use the stored parameter instead.
		return null;
	}

	/**
	 * Method to get the view URL of a dashboard from Analytics Plus
	 *@param dashboardName
	 */
	private static String getDashboardUrlFromAnalyticsPlus(String dashboardName){

		try {

			JSONObject appDetails = getAnalyticsPlusDetails();

			if (appDetails == null){
				return null;
			}

			// Database and dashboard names are URL-encoded because they become path segments, e.g.
			// a name with spaces must not break the URL; the permission flags shape the view URL
			// that is returned.
			String urlStr = appDetails.get("URL") + "/api/" + appDetails.get(ANALYTICSPLUS_MAILID) + "/" + PasstrixliteUtil.encodeURL((String)appDetails.get(ANALYTICSPLUS_DBNAME)) + "/" + PasstrixliteUtil.encodeURL(dashboardName) + "?ZOHO_ACTION=GETVIEWURL&ZOHO_OUTPUT_FORMAT=JSON&ZOHO_ERROR_FORMAT=JSON&authtoken=" + appDetails.get(ANALYTICSPLUS_AUTHTOKEN) + "&ZOHO_API_VERSION=1.0&ZOHO_WITH_PRIVATE_KEY=true&ZOHO_VUD_PERMISSION=true&ZOHO_DRILLDOWN_PERMISSION=true&ZOHO_EXPORT_PERMISSION=true";

			Object responseObject = getRestApiResposeFromAnalyticsPlus(urlStr, true);

			if (responseObject == null) {
				return null;
			}

			org.json.simple.JSONObject responseJson = (org.json.simple.JSONObject) responseObject;
			logger.log(Level.FINEST, "Response from Analytics Plus : " + responseJson);

			//checking error
			responseJson = (org.json.simple.JSONObject) responseJson.get("response");
			if (responseJson.containsKey("error")) {
				return null;
			} else {
				responseJson = (org.json.simple.JSONObject) responseJson.get("result");
				// The view URL is returned as given; null if the result has no "viewurl".
				String dashboardUrl = (String) responseJson.get("viewurl");
				return dashboardUrl;
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in   getDashboardUrlFromAnalyticsPlus : " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Method to send Rest GET request to Analytics Plus
	 */
	private static Object getRestApiResposeFromAnalyticsPlus(String urlStr, boolean isJsonResponse){

		Object responseObject = null;

		try {

			BufferedReader reader = null;
			JSONParser jsonParser = new JSONParser();
			URL url = new URL(urlStr);
			// The connection is obtained through ProxyServerUtil, and getResponseCode below is
			// what sends the request.
			HttpsURLConnection connection = ProxyServerUtil.getHTTPSURLConnection(url);
			connection.setRequestProperty("Accept", "application/json");
			// Only statuses below 400 are read; any other status leaves the result null, which
			// callers treat as failure.
			if(connection.getResponseCode() < 400) { //No I18N
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				if (isJsonResponse) {
					// For a JSON object body the parser yields an org.json.simple.JSONObject,
					// which is the type callers cast to.
					responseObject = jsonParser.parse(reader);
				} else {
					String line = null;
					while((line = reader.readLine()) != null) {
						responseObject += "\r\n" + line;
					}
				}
				reader.close();
			}
		} catch (Exception e) {
			// Network, URL or parse errors are logged and leave the result null.
			logger.log(Level.SEVERE, "Exception in   getRestApiResposeFromAnalyticsPlus : " + e.getMessage(), e);
		}

		return responseObject;
	}
}
