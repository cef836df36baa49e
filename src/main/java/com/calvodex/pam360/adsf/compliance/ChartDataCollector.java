/*
 * Turns the dataset produced by a chart view into compliance report output: aggregated graph
 * points, paged table rows, a record count or an export grid. getCompleteReportData runs the view
 * for the requested date range and reads back a flat Hashtable whose keys join a column name with
 * a record index. Both public data methods walk the layout column rows of the DataObject to
 * rebuild records from those keys. They derive the record count from the map size divided by the
 * number of layout columns.
 */
package com.calvodex.pam360.adsf.compliance;

import com.adventnet.passtrix.client.controller.ChartController;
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

public class ChartDataCollector implements ComplianceDataCollector{ // No OI18N
    
    private static Logger logger                                        = Logger.getLogger(ChartDataCollector.class.getName()); // No OI18N
    /**
     * Class name of the table CSV renderer; ClientTableDataCollector returns it for most of its
     * views, while this collector returns null.
     */
    static final String CSV_EXPORT_CLASS                                = "com.adventnet.client.components.table.csv.TableCSVRenderer"; // No OI18N
    
    @Override
    public String getCSVExportClass(DataObject ver){
        return null;
    }
    
    @Override
    public void getReportData(ClientRequestHandler requestHandler,JSONObject responseJSON,DataObject ver){
                requestHandler.getRequest();
                String params                                           = requestHandler.getRequestParameter("request"); // No OI18N
                // Parsed outside the try, so invalid request JSON propagates to the caller.
                JSONObject requestJSON                                  = new JSONObject(params);
                try{
                        Iterator lrs                                    = ver.getRows("Log360LayoutColumnDetails"); // No OI18N
                        Row sRow                                        = ver.getRow("Log360LayoutMapping"); // No OI18N
                        // The view runs before any branch is chosen, so even a count-only request
                        // builds the full dataset.
                        Hashtable osCMap                                = getCompleteReportData(requestHandler,requestJSON,ver);
                        int colSize                                     = 0;
                        // The rows are only counted here; colSize is the divisor that turns map
                        // entries into records. Zero layout columns make the division below throw,
                        // which the catch logs.
                        while(lrs.hasNext()){
                          lrs.next();  
                          colSize++;
                        }
                        
                        if(!requestJSON.optBoolean("IS_GRAPH_FORMAT_REQUIRED") && !requestJSON.optBoolean("GET_EXPORT_OVERVIEW_DATA")){ // No I18N
                                    if(requestJSON.optBoolean("GET_GRAPH_DATA")){ // No I18N
                                        JSONArray datas = new JSONArray();
                                            // The map must hold one entry per layout column per
                                            // record: 12 entries and 3 columns give records 0 to
                                            // 3.
                                            for(int i=0; i<osCMap.size()/colSize; i++){
                                                boolean dataExists = false;
                                                for(int idx = 0; idx < datas.length(); idx++){
                                                    JSONObject obj = datas.getJSONObject(idx);
                                                    // Records sharing a value in the aggregation column
                                                    // named by Log360LayoutMapping are merged into one
                                                    // FIELD entry with a summed COUNT. For example,
                                                    // values A, B, A with counts 2, 1, 3 yield A 5 and B
                                                    // 1, in first-seen order.
                                                    if(obj.getString("FIELD").equals(osCMap.get(sRow.getString("AGGREGATION_COLUMN_NAME")+i))){ // No I18N
                                                        dataExists = true;
                                                        // The per-record COUNT entry is cast to Long; any
                                                        // other type throws and the whole response is
                                                        // abandoned in the catch.
                                                        obj.put("COUNT",(obj.getLong("COUNT") + (Long)osCMap.get("COUNT"+i))); // No I18N
                                                    }
                                                }
                                                if(!dataExists){ // No I18N
                                                    JSONObject data = new JSONObject();
                                                    data.put("FIELD",osCMap.get(sRow.getString("AGGREGATION_COLUMN_NAME")+i)); // No OI18N
                                                    data.put("COUNT", osCMap.get("COUNT"+i)); // No OI18N
                                                    datas.put(data);
                                                }
                                            }
                                        responseJSON.put("RESPONSE_DATA",datas); // No I18N
                                        responseJSON.put("DATA_EXISTS",datas.length() > 0); // No OI18N
                                    }else{
                                        JSONArray data = new JSONArray();                  
                                        for(int i=0; i<osCMap.size()/colSize; i++){
                                                  JSONObject objs = new JSONObject();
                                                  Iterator lrs1 = ver.getRows("Log360LayoutColumnDetails"); // No OI18N
                                                  while(lrs1.hasNext()){
                                                      Row lr = (Row)lrs1.next();
                                                      // Output keys use the column alias, while values are
                                                      // looked up by column name plus record index. A
                                                      // missing value leaves that key out, since org.json
                                                      // drops a put with null.
                                                      objs.put("ComplianceTableData_"+lr.getString("COLUMNALIASNAME"),osCMap.get(lr.getString("COLUMNNAME")+i)); // No OI18N
                                                  }

                                              data.put(objs);

                                        }
                                        responseJSON.put("ROWS",data); // No OI18N
                                        responseJSON.put("COUNT", data.length()); // No OI18N
                                    }
                        }else{
                                // Graph format and export overview requests receive only the
                                // record count.
                                responseJSON.put("COUNT",osCMap.size()/colSize); // No OI18N
                        }
            }catch(Exception e){
                logger.log(Level.SEVERE,"Exception occurs while collecting data in ChartDataCollector for request "+requestJSON.toString(),e); // No OI18N
            }
   }
        
    /**
     * THis method should collect the entire requestJSON for the specified input
     */
    @Override
    public JSONObject getExportReportData(ClientRequestHandler requestHandler,JSONObject requestJSON,DataObject ver) throws Exception {
        JSONObject result                                               = new JSONObject();
        Hashtable osCMap                                                = getCompleteReportData(requestHandler,requestJSON,ver);
        JSONArray column                                                = new JSONArray();
        Iterator lrs                                                    = ver.getRows("Log360LayoutColumnDetails"); // No OI18N
        while(lrs.hasNext()){
            Row lr = (Row)lrs.next();
            column.put(lr.getString("COLUMNALIASNAME")); // No OI18N
        }
        result.put("COLUMNS",column); // No OI18N	
        JSONArray rowSet                                                = new JSONArray();
        // Each row is an array in the same layout order as COLUMNS, so headers and values line up
        // only because both loops walk the same layout rows.
        for(int j=0; j<osCMap.size()/column.length(); j++){
                JSONArray datas                                         = new JSONArray();
                Iterator lrs1                                           = ver.getRows("Log360LayoutColumnDetails"); // No OI18N
                while(lrs1.hasNext()){
                    Row lr = (Row)lrs1.next();
                    datas.put(osCMap.get(lr.getString("COLUMNNAME")+j)); // No OI18N
                }
             rowSet.put(datas);
        }
        result.put("ROWS",rowSet); // No OI18N 
        return result;
    }
    
    /**
     * The range is read from DATE.startDate and DATE.endDate as epoch milliseconds; a missing
     * field throws.
     */
    private Hashtable getCompleteReportData (ClientRequestHandler requestHandler,JSONObject requestJSON,DataObject ver)throws Exception{
        HttpServletRequest request                                      = requestHandler.getRequest();
        Row sRow                                                        = ver.getRow("ViewConfiguration"); // No OI18N
        String viewName                                                 = sRow.getString("VIEWNAME"); // No OI18N
        JSONObject obj                                                  = requestJSON.getJSONObject("DATE"); // No OI18N
        Date sDate                                                      = new Date(obj.getLong("startDate")); // No OI18N
        Date eDate                                                      = new Date(obj.getLong("endDate")); // No OI18N
        ChartController chartCont                                        = new ChartController();
        chartCont.setParentProductStatus(true);
        // The range must be set before getViewData, which leaves its result on the request as the
        // OSDATASET attribute instead of returning it. The cast expects that attribute to be a
        // Hashtable.
        chartCont.setDate(sDate,eDate);
        chartCont.getViewData(viewName,request);
        return (Hashtable)request.getAttribute("OSDATASET"); // No OI18N
    }
    
}
