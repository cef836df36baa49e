/*
 * Builds the user-details compliance report for a date range. Each entry point parses the JSON
 * "request" parameter and fills two hashtables of user records through PciUserDetails. It then
 * shapes those records as a count, graph points, paged table rows or an export grid. Records are
 * looked up by keys made of a column name followed by the record index. The column names come from
 * the Log360LayoutColumnDetails rows of the supplied DataObject. getReportData picks one of three
 * outputs from flags in the request, while getExportReportData always returns a header list plus
 * rows.
 */
package com.calvodex.pam360.adsf.compliance;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PciUserDetails;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserDataCollector implements ComplianceDataCollector{
    
    /** Logger for this class */
    private static Logger logger = Logger.getLogger(UserDataCollector.class.getName());
    
    @Override
    public String getCSVExportClass(DataObject dataObject) {
        // No CSV export class is named for this report, so callers always get null here.
        return null;
    }


    @Override
    public void getReportData(ClientRequestHandler clientRequestHandler, JSONObject responseJSON, DataObject dataObject) {
        HttpServletRequest request = clientRequestHandler.getRequest();
        String requestParameter = clientRequestHandler.getRequestParameter("request");
        // Parsing happens before the try block, so a malformed request parameter reaches the
        // caller as an exception instead of being logged below.
        JSONObject requestJSON = new JSONObject(requestParameter);
        try {
            // DATE must hold startDate and endDate as epoch milliseconds; if either key is
            // missing, getLong throws and the catch below logs it.
            JSONObject dateJSON = requestJSON.getJSONObject("DATE");
            Date startDate  = new Date(dateJSON.getLong("startDate"));
            Date endDate    = new Date(dateJSON.getLong("endDate"));    
            Row complianceMapping = dataObject.getRow("Log360LayoutMapping");
            // Every later step counts records as size()/2, so each record is taken to fill two
            // entries, keyed by column name plus record index.
            Hashtable userName= new Hashtable();
            Hashtable userImported = new Hashtable ();
            Integer count = 0;
            String viewname = request.getParameter("ViewName");
            // The user id comes from the session here, whereas the export path resolves it from
            // the userName request parameter.
            PciUserDetails pciUserDetails =new PciUserDetails(viewname,"",startDate,endDate,PMPUtils.getUserIdFromSession(request));
            pciUserDetails.getUserDetails(userName, userImported, I18NUserUtil.getMsg("java.PciReportUtil.User_Details", new Object[0]),count);
            if (requestJSON.optBoolean("IS_GRAPH_FORMAT_REQUIRED") || requestJSON.optBoolean("GET_EXPORT_OVERVIEW_DATA")) {
                // Example: 6 entries in userName and 4 in userImported give a COUNT of 3 + 2 = 5
                // records.
                responseJSON.put("COUNT",(userName.size() / 2) + (userImported.size() / 2)); 
            } else if (requestJSON.optBoolean("GET_GRAPH_DATA")) {
                JSONArray details = new JSONArray();
                    // With an aggregation column, there is one point per distinct value of that
                    // column across both tables; otherwise there is a single point named after the
                    // report, holding the total, and it is left out when the total is zero.
                    if(complianceMapping.getString("AGGREGATION_COLUMN_NAME")!= null){
                        getGraphData(details, userName,complianceMapping);
                        getGraphData(details, userImported, complianceMapping);
                    } else if(((userName.size() / 2) + (userImported.size() / 2))!=0){
                        JSONObject detail = new JSONObject();
                        detail.put("FIELD",complianceMapping.getString("REPORTNAME")); 
                        detail.put("COUNT",((userName.size() / 2) + (userImported.size() / 2))); 
                        details.put(detail);
                    }
                responseJSON.put("RESPONSE_DATA",details);
                responseJSON.put("DATA_EXISTS",details.length() > 0);
            }  else {
                JSONArray details = new JSONArray();
                // Rows from userName come first, then rows from userImported, so paging runs
                // across both tables in that order.
                getTableData(details,userName,dataObject,requestJSON);
                getTableData(details,userImported,dataObject,requestJSON);
                JSONArray result = new JSONArray();
                // STARTFROM is read as 1-based, because row i takes details index i-1. Example:
                // STARTFROM 11 and LIMIT 10 with 15 rows give i from 11 to 15, so indices 10 to 14
                // are returned.
                int startIndex = requestJSON.optInt("STARTFROM");
                int limit = requestJSON.optInt("LIMIT",-1);
                for (int i = startIndex; i < (startIndex+limit) && i <= details.length(); i++){
                    result.put(details.getJSONObject(i - 1));
                }
                responseJSON.put("ROWS",result);
                // COUNT is the total before paging, so the client can work out how many pages
                // there are.
                responseJSON.put("COUNT",details.length());  
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown, so responseJSON keeps only what was put
            // into it before the failure.
            logger.log(Level.SEVERE, "Exception occurs while collecting data in UserDataCollector", e);
        }
    }


    @Override
    public JSONObject getExportReportData(ClientRequestHandler clientRequestHandler, JSONObject responseJSON, DataObject dataObject) throws Exception {
        JSONObject responseJson = new JSONObject();
        HttpServletRequest request = clientRequestHandler.getRequest();
        String requestParameter = clientRequestHandler.getRequestParameter("request");
        JSONObject requestJSON = new JSONObject(requestParameter);
        JSONObject dateJSON = requestJSON.getJSONObject("DATE");
        Date startDate  = new Date(dateJSON.getLong("startDate"));
        Date endDate    = new Date(dateJSON.getLong("endDate"));
        Hashtable userName= new Hashtable();
        Hashtable userImported = new Hashtable ();
        Integer count = 0;
        String viewname = request.getParameter("ViewName");
        // The user is resolved from the userName request parameter rather than from the session.
        PciUserDetails pciUserDetails =new PciUserDetails(viewname,"",startDate,endDate,PersistenceHandler.getUserId(request.getParameter("userName")));
        pciUserDetails.getUserDetails(userName, userImported, I18NUserUtil.getMsg("java.PciReportUtil.User_Details", new Object[0]),count);
        JSONArray column = new JSONArray();
        JSONArray rows = new JSONArray();
        responseJson.put("COLUMNS",column);
        responseJson.put("ROWS",rows);
        Row complianceColumnDetail;
        // The header lists every column alias in the order the layout rows are returned.
        Iterator complianceColumn = dataObject.getRows("Log360LayoutColumnDetails");
        while(complianceColumn.hasNext()){
            complianceColumnDetail = (Row) complianceColumn.next();
            column.put (complianceColumnDetail.getString("COLUMNALIASNAME")); //No I18N     
        }
        // Each export row reads only the first two layout rows, so the layout must have at least
        // two. The iterator is fetched again for each record because the previous pass used it up.
        for (int i = 0; i < (userName.size() / 2); i++){
            complianceColumn = dataObject.getRows("Log360LayoutColumnDetails");      
            JSONArray row=new JSONArray();
            complianceColumnDetail = (Row) complianceColumn.next();
            row.put (userName.get(complianceColumnDetail.getString("COLUMNNAME") + (i)));
            complianceColumnDetail = (Row) complianceColumn.next();
            row.put (userName.get(complianceColumnDetail.getString("COLUMNNAME") + (i)));
            rows.put(row);
        }          
        for (int i = 0; i < (userImported.size() / 2); i++){
            complianceColumn = dataObject.getRows("Log360LayoutColumnDetails");      
            JSONArray row=new JSONArray();
            complianceColumnDetail = (Row) complianceColumn.next();
            row.put (userImported.get(complianceColumnDetail.getString("COLUMNNAME") + (i)));
            complianceColumnDetail = (Row) complianceColumn.next();
            row.put (userImported.get(complianceColumnDetail.getString("COLUMNNAME") + (i)));
            rows.put(row);
        }
    return responseJson;
    }
    /**
     * Counts how often each value of the aggregation column occurs and merges the counts into
     * details. Because existing FIELD entries are incremented, calling it for both tables adds up
     * the totals. Example: values A, B, A and then A give [{A,3},{B,1}].
     */
    public void getGraphData(JSONArray details, Hashtable data ,Row complianceMapping) {
        for (int i = 0; i < (data.size() / 2); i++){
            boolean valueUpdated = false;
            for(int j =0;j<details.length();j++){
                JSONObject detail = details.getJSONObject(j);
                if((detail.getString("FIELD")).equals(data.get(complianceMapping.getString("AGGREGATION_COLUMN_NAME") + (i)))){
                    valueUpdated = true;
                    detail.put("COUNT",(detail.getLong("COUNT") + 1));
                }
            }
            if(!valueUpdated){
                JSONObject detail = new JSONObject();
                detail.put("FIELD",data.get(complianceMapping.getString("AGGREGATION_COLUMN_NAME") + (i))); 
                detail.put("COUNT",1L);
                details.put(detail);
            }
        }
    }
    /**
     * Builds one JSON object per record, with a key of "ComplianceTableData_" plus each column
     * alias, whose value is that column's entry for the record index.
     */
    public void getTableData(JSONArray details, Hashtable data ,DataObject dataObject,JSONObject requestJSON)throws Exception {
        Row complianceColumnDetail;
        Iterator complianceColumn;
        for (int i=0; i<(data.size() / 2); i++){
            JSONObject detail = new JSONObject();          
            // The layout rows are fetched again for every record because the iterator from the
            // previous record is already used up.
            complianceColumn = dataObject.getRows("Log360LayoutColumnDetails");  
            while(complianceColumn.hasNext()){
                complianceColumnDetail = (Row) complianceColumn.next();
                detail.put("ComplianceTableData_" + complianceColumnDetail.getString("COLUMNALIASNAME"),data.get(complianceColumnDetail.getString("COLUMNNAME") + (i))); //No I18N
            } 
            details.put(detail);
        }        
    }



}
