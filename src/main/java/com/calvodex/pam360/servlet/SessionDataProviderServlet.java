/*
 * Forwards a session-activity query for the ELA product through the connector's REST call and
 * writes the JSON reply back to the caller. REQUEST_PARAMS, SESSION_ID, the request type, the
 * logged-in user's profile timezone and, when no REQUEST_TYPE is sent, the product URL are merged
 * into one JSON object. That object is passed as the "request" property of a
 * GET_SESSION_ACTIVITY_INFO call. An "isElaIntegrated" request is answered locally with
 * integration flags and returns before any of that, and POST is handled exactly like GET.
 */
package com.calvodex.pam360.servlet;

import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.integrations.ads.ADSFConnector;
import com.adventnet.passtrix.integrations.ads.ADSIntegrationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SessionDataProviderServlet extends HttpServlet{

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			Properties parameters=new Properties();
			// REQUEST_PARAMS must be a JSON object string; a malformed value throws here and lands
			// in the catch below, so nothing is written to the response.
			JSONObject params=request.getParameterMap().containsKey("REQUEST_PARAMS")?new JSONObject(request.getParameter("REQUEST_PARAMS")):new JSONObject();
			// SESSION_ID is put after the parsed object is built, so it overrides any SESSION_ID
			// key carried inside REQUEST_PARAMS.
			if(request.getParameterMap().containsKey("SESSION_ID")){
				params.put("SESSION_ID", request.getParameter("SESSION_ID"));
			}

			if(request.getParameter("REQUEST_TYPE")!=null) {

				// The request-type comparisons ignore case, but the original casing is what gets
				// forwarded in REQUEST_TYPE.
				if("getData".equalsIgnoreCase(request.getParameter("REQUEST_TYPE"))) {
					params.put("REQUEST_TYPE", request.getParameter("REQUEST_TYPE"));
					params.put("TYPE", request.getParameter("TYPE"));
					response.setContentType("application/json");

				}
				else if("isElaIntegrated".equalsIgnoreCase(request.getParameter("REQUEST_TYPE"))){
						JSONObject responseObj = new JSONObject();
						// The reply always carries isIntegrated; isReachable is added only when
						// the product is integrated, because the connection test needs its URL.
						if(ADSFConnector.meoneAccess.isProductIntegrated("CalvoDex EventLog Analyzer")) {
							responseObj.put("isIntegrated", true);
							responseObj.put("isReachable", ADSFConnector.meoneAccess.testConnection(ADSFConnector.meoneAccess.getProductURL("CalvoDex EventLog Analyzer")));
						}
						else {
							responseObj.put("isIntegrated", false);
						}
						response.getWriter().write(responseObj.toString());
						return;
				}
			}
			else {
				// Only a request with no REQUEST_TYPE at all gets PRODUCT_URL; a type other than
				// the two named ones falls through with neither addition.
				params.put("PRODUCT_URL", ADSFConnector.meoneAccess.getProductURL("CalvoDex EventLog Analyzer"));
			}

			Long userId=MSPUtil.getLoggedInUserId();
			DataObject dataObj= PersistenceHandler.getObjects("AaaUserProfile", "USER_ID",userId);
			Row row=null;
			// The timezone is added only when a profile row exists for the user; otherwise the key
			// is simply absent from the forwarded request.
			if(dataObj.containsTable("AaaUserProfile")){
				row= dataObj.getFirstRow("AaaUserProfile");
				params.put("timezone", row.get("TIMEZONE"));
			}

			parameters.setProperty("request", params.toString());
			JSONObject productDetails=ADSIntegrationUtil.getProductDetailsFromADSF("ELA");

			// The cast assumes PRODUCT_ID is stored as a Long; any other type throws and ends in
			// the catch below.
			String jsonResp=ADSFConnector.meoneAccess.getRESTAPIresponse((Long)productDetails.get("PRODUCT_ID"),"GET_SESSION_ACTIVITY_INFO", parameters);
			response.setContentType("application/json;charset=UTF-8");
			PrintWriter out = response.getWriter();

			out.write(jsonResp);
			out.flush();
			out.close();
		}
		catch(Exception e) {
			// Every failure is only printed, so the client receives whatever was written before
			// the exception, often an empty body.
			e.printStackTrace();
		}
	}

	/**
	 * Delegating means POST accepts the same parameters and produces the same output as GET.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		doGet(request, response);
	}
}
