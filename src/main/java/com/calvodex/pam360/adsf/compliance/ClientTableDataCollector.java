/*
 * Reads compliance reports backed by a client table view and renders each cell through the table's
 * transformers. The result is reshaped for paged table requests, count requests and full exports.
 * getReportData can rewrite the request with a date range, then positions the view context through
 * its state parameters and builds the TableViewModel. getResponseData walks that model into one
 * JSON object per row, keyed by column property name. The callers map those property names to
 * output keys through the Log360LayoutColumnDetails rows, so layout column names must match the
 * table's property names.
 */
package com.calvodex.pam360.adsf.compliance;

import com.adventnet.beans.rangenavigator.NavigationModel;
import com.adventnet.client.components.table.web.TableIterator;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.ROPersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.pmp.adsf.PMPCutomHttpServletRequestWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientTableDataCollector implements ComplianceDataCollector{ // No OI18N
    
    private static Logger logger                                        = Logger.getLogger("ADSLogger"); // No OI18N
    
    /**
     * Two named views return null so no renderer is offered for them; every other view uses the
     * table CSV renderer. Any lookup error also yields null.
     */
    @Override
    public String getCSVExportClass(DataObject ver){
        try{
          if("PassIntegrityReport".equals(ver.getRow("ViewConfiguration").getString("VIEWNAME")) || "PolicyExpiry".equals(ver.getRow("ViewConfiguration").getString("VIEWNAME"))){  // No OI18N
              return null;
          }
          return ChartDataCollector.CSV_EXPORT_CLASS;
        }
        catch(Exception e){
          logger.log(Level.SEVERE,"Exception occurs in getCSVExportClass",e); // No OI18N
        }
    return null;
    }

    @Override
    public void getReportData(ClientRequestHandler requestHandler,JSONObject responseJSON,DataObject ver){
                HttpServletRequest request                               = requestHandler.getRequest();
                String params                                           = requestHandler.getRequestParameter("request"); // No OI18N
                JSONObject requestJSON                                  = new JSONObject(params);
                try{
                       // A DATE range has its epoch millisecond bounds formatted in the JVM
                       // default time zone and added as START_DATE and END_DATE parameters. The
                       // parameter map is copied because a servlet request's own map cannot be
                       // changed. Both the handler and the request are replaced so the view
                       // context below reads the wrapped request.
                       if(requestJSON.has("DATE")){ // No OI18N
                          JSONObject dateObj                            = requestJSON.getJSONObject("DATE"); // No OI18N
                          Date sDate                                    = new Date(dateObj.getLong("startDate")); // No OI18N
                          Date eDate                                    = new Date(dateObj.getLong("endDate")); // No OI18N
                          Map<String, String[]> reqMap = new HashMap(request.getParameterMap());
                          SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // No I18N
                          reqMap.put("START_DATE", new String[]{df.format(sDate)});
                          reqMap.put("END_DATE", new String[]{df.format(eDate)});
                          PMPCutomHttpServletRequestWrapper wrapper        = new PMPCutomHttpServletRequestWrapper(request,reqMap);
                          requestHandler                                = new ClientRequestHandler(wrapper , requestHandler.getResponse());
                          request                                       = requestHandler.getRequest();
                        }
                        Row sRow                                        = ver.getRow("ViewConfiguration"); // No OI18N
                        Row logRow                                      = ver.getRow("Log360LayoutMapping"); // No OI18N
                        String uniqueId                                 = sRow.getString("VIEWNAME"); // No OI18N
                        // The view context is keyed by the view name from ViewConfiguration and
                        // bound to the possibly wrapped request.
                        ViewContext vctx                                = ViewContext.getViewContext(uniqueId, request);
                        TableViewModel tvm                              = null;

                    // Any of the three flags selects a one-row fetch from the first record, which
                    // is enough for the navigation model to report the total count.
                    if(requestJSON.optBoolean("GET_GRAPH_DATA") || requestJSON.optBoolean("IS_GRAPH_FORMAT_REQUIRED") || requestJSON.optBoolean("GET_EXPORT_OVERVIEW_DATA")){ // No I18N
                            vctx.setStateParameter("_FI","1"); // No OI18N
                            vctx.setStateParameter("_PL","1"); // No OI18N
                            vctx.setStateParameter("_PN","1"); // No OI18N
                            tvm   = (TableViewModel)vctx.getViewModel(true);
                            if(tvm!=null){
                                JSONArray responseData                  = new JSONArray();
                                if(requestJSON.optBoolean("IS_GRAPH_FORMAT_REQUIRED") || requestJSON.optBoolean("GET_EXPORT_OVERVIEW_DATA")){ // No I18N
                                    NavigationModel model                   = (NavigationModel)tvm.getTableModel();
                                    responseJSON.put("COUNT",model.getTotalRecordsCount()); // No OI18N
                                }
                            }
                    }else{
                                // The window comes from STARTFROM and LIMIT. The third state value
                                // is startFrom/limit + 1 in long division, so STARTFROM 21 and
                                // LIMIT 10 give 3. A LIMIT of 0 throws on that division and is
                                // only logged.
                                Long startFrom                          = requestJSON.optLong("STARTFROM"); // No OI18N
                                Long limit                              = requestJSON.optLong("LIMIT",-1); // No OI18N
                                vctx.setStateParameter("_FI",String.valueOf(startFrom)); // No OI18N
                                vctx.setStateParameter("_PL",String.valueOf(limit)); // No OI18N
                                vctx.setStateParameter("_PN",String.valueOf((startFrom/limit)+1)); // No OI18N
                                
                                tvm                                     = (TableViewModel)vctx.getViewModel(true);
                                if(tvm!=null){
                                    JSONArray responseData                  = new JSONArray();
                                    getResponseData(ver,responseData, tvm);
                                    JSONArray datas                         = new JSONArray();
                                    // Each rendered row is reshaped into ComplianceTableData_ keys
                                    // by column alias; optString turns a missing column into an
                                    // empty string rather than an absent key.
                                    for(int i=0;i<responseData.length();i++){
                                        JSONObject objs = new JSONObject();
                                            Iterator lrs1 = ver.getRows("Log360LayoutColumnDetails"); // No OI18N
                                            while(lrs1.hasNext()){
                                                Row lr = (Row)lrs1.next();
                                                objs.put("ComplianceTableData_"+lr.getString("COLUMNALIASNAME"), responseData.getJSONObject(i).optString(lr.getString("COLUMNNAME"))); // No OI18N
                                            }
                                        
                                        datas.put(objs);
                                    }
                                    responseJSON.put("ROWS",datas); // No OI18N
                                    NavigationModel model                   = (NavigationModel)tvm.getTableModel();
                                    // COUNT is the total across all pages, taken from the
                                    // navigation model, not the number of rows returned.
                                    responseJSON.put("COUNT",model.getTotalRecordsCount()); // No OI18N
                                }
                       }
            }catch(Exception e){
                // Errors are logged, and the response keeps whatever was put before the failure.
                logger.log(Level.SEVERE,"Exception occurs while collecting data in ClientTableDataCollector",e); // No OI18N
 
            }
        }
    
    /**
     * THis method should collect the entire requestJSON for the specified input
     */
    @Override
    public JSONObject getExportReportData(ClientRequestHandler requestHandler,JSONObject responseJSON,DataObject ver) throws Exception {
        // Export uses the incoming request as is, without the DATE rewrite done in getReportData.
        // It asks for all rows by setting the second state value to -1, and exceptions propagate
        // to the caller.
        Row sRow                                                        = ver.getRow("ViewConfiguration"); // No OI18N
        String uniqueId                                                 = sRow.getString("VIEWNAME"); // No OI18N
        ViewContext vctx                                                = ViewContext.getViewContext(uniqueId, requestHandler.getRequest());
        vctx.setStateParameter("_FI","1"); // No OI18N
        vctx.setStateParameter("_PL","-1"); // No OI18N
        vctx.setStateParameter("_PN","1"); // No OI18N
        TableViewModel tvm                                              = (TableViewModel)vctx.getViewModel(true);
        JSONArray responseData                                          = new JSONArray();
        if(tvm!=null){
            JSONArray column = new JSONArray();
            Iterator lrs1 = ver.getRows("Log360LayoutColumnDetails"); // No OI18N
            while(lrs1.hasNext()){
                Row lr = (Row)lrs1.next();
                column.put(lr.getString("COLUMNALIASNAME")); // No OI18N
            }
            getResponseData(ver,responseData, tvm);
            JSONArray datas                                             = new JSONArray();
            for(int i=0;i<responseData.length();i++){
                JSONArray objs = new JSONArray();
                 // Values are written in the same layout order as COLUMNS, so each row array lines
                 // up with its headers.
                 lrs1 = ver.getRows("Log360LayoutColumnDetails"); // No OI18N
                 while(lrs1.hasNext()){
                    Row lr = (Row)lrs1.next(); 
                    objs.put(responseData.getJSONObject(i).optString(lr.getString("COLUMNNAME"))); // No OI18N
                }
                
                datas.put(objs);
            }
            responseJSON.put("COLUMNS", column); // No OI18N
            responseJSON.put("ROWS", datas); // No OI18N
        }
     // The caller's JSON object is filled and returned; when no view model is built it comes back
     // without COLUMNS or ROWS.
     return responseJSON;
    }
    
    /**
     * Appends to responseData one object per table row, mapping each column's property name to its
     * rendered value.
     */
    private void getResponseData(DataObject ver,JSONArray responseData, TableViewModel tvm) throws Exception {
        TableTransformerContext tableTransformerContext                 = tvm.getTableTransformerContext();
        TableIterator tableIterator                                     = tvm.getNewTableIterator();
        while(tableIterator.nextRow()){
            // Resets the column cursor so nextColumn starts again at the first column of the new
            // row.
            tableIterator.setCurrentColumn(-1);
            JSONObject columnData = new JSONObject();
            while(tableIterator.nextColumn()){
                // The same transformer context serves both cell and header, so the cell's rendered
                // attributes are read before the context is switched to the header below.
                tableIterator.initTransCtxForCurrentCell("Cell"); // No I18N
                HashMap props = tableTransformerContext.getRenderedAttributes();   //props may  have VALUE,ICON
                Object value                                            = props.get("VALUE"); // No OI18N
                // Falls back from VALUE to ACTUAL_VALUE to TRIMMED_VALUE whenever the current
                // value is null or blank, so TRIMMED_VALUE is kept even when it is blank.
                if(value==null || "".equals(value.toString().trim())){
                    value                                               = props.get("ACTUAL_VALUE"); // No OI18N
                }
                if(value==null || "".equals(value.toString().trim())){
                    value                                               = props.get("TRIMMED_VALUE"); // No OI18N
                }
                // Cells that render only an icon become the string true or false, depending on
                // whether the icon name contains applicable. Icons named admin.png leave the value
                // null.
                if(value==null && props.get("ICON") != null && !props.get("ICON").toString().equals("") && !props.get("ICON").toString().contains("admin.png")){ // No OI18N
                    value                                               = props.get("ICON").toString().contains("applicable")?"true":"false"; // No OI18N
                }
                tableIterator.initTransCtxForCurrentCell("Header"); // No OI18N
                String header                                           = tableTransformerContext.getPropertyName().toString();
                if("TIMEFRAME".equals(header)){
                    // The assert is checked only when the JVM runs with assertions enabled. Markup
                    // tags are then stripped so only the time frame text remains.
                    assert value != null;
                    value                                               = value.toString().replaceAll("<[^>]*>", ""); // No OI18N
                }else if("status".equals(header)){ // No OI18N
                    String orgValue                                     = value.toString().replaceAll("<[^>]*>", ""); // No OI18N
                    // Status cells carrying a script call are resolved on the server. The text
                    // between the last opening and the first closing parenthesis is split on
                    // commas, and its second element is parsed as the resource id, so f(a,42)
                    // yields 42. Any expired password counted for that resource gives a
                    // certificate or password expiry message, depending on the resource type, and
                    // otherwise Valid.
                    if(orgValue.contains("setTimeout")){ // No OI18N
                        long resourceid                                 = Long.parseLong(orgValue.substring(orgValue.lastIndexOf("("), orgValue.indexOf(")")).split(",")[1]); // No OI18N
                        boolean isCertificatType                        = ROPersistenceHandler.isCertificateType(resourceid);
                        int noOfPass                                    = ResourceUtils.getResExpiredPasswords(resourceid);
                        value                                           = isCertificatType?((noOfPass!=0)?I18NUserUtil.getMsg("jsp.xmlhttp.AjaxResponse.certificate_expired",new Object[0]):I18NUserUtil.getMsg("java.ReportUtil.Valid",new Object[0])):((noOfPass!=0)?I18NUserUtil.getMsg("jsp.xmlhttp.AjaxResponse.password_expired",new Object[0]):I18NUserUtil.getMsg("java.ReportUtil.Valid",new Object[0]));
                    }
                }
                // org.json does not store a null value, so that column is absent from the row and
                // is later read back as an empty string by optString.
                columnData.put(header, value);
            }
            responseData.put(columnData);
        }
    }
}
