/*
 * Reports audit purge settings for a compliance view in one of three forms: a paged table, a
 * single count, or a two-column export. Both data methods read the settings table from
 * PMPReportUtils. They keep only the entries whose keys appear in auditPurgeKeysVsValues, which
 * also supplies the localized audit type label. In getReportData the layout column rows in the
 * DataObject decide the keys of each table row, while the export uses two fixed localized headers.
 */
package com.calvodex.pam360.adsf.compliance;

import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPReportUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuditPurgeDataCollector implements ComplianceDataCollector{ // No I18N
        
        private static Logger logger = Logger.getLogger(AuditPurgeDataCollector.class.getName()); // No OI18N
        
        /**
         * Acts as both filter and label source: a purge setting whose key is absent here is left
         * out of every report. Each mapped string is an I18N message key, not display text.
         */
        public JSONObject auditPurgeKeysVsValues = new JSONObject("{\"RESOURCE_AUDIT_PURGE\": \"java.ReportUtil.Resource_Audit\","+  // No Need to I18N
                                                    " \"USER_AUDIT_PURGE\": \"java.PciReportUtil.User_Audit\","+  // No Need to I18N
                                                    "\"TASK_AUDIT_PURGE\": \"java.ReportUtil.Task_Audit\"}"); // No Need to I18N
        
        @Override
        public String getCSVExportClass(DataObject ver){
            return null;
        }
        @Override
        public void getReportData(ClientRequestHandler requestHandler,JSONObject responseJSON,DataObject ver){
                // The request is parsed before the try block, so malformed JSON is thrown to the
                // caller instead of being logged.
                String params                                           = requestHandler.getRequestParameter("request"); // No OI18N
                JSONObject requestJSON                                  = new JSONObject(params);
                try{
                        Hashtable<String,String> auditPurgeSettingsReport = PMPReportUtils.getAuditPurgeSettingReport();
                        // Only a plain table request builds rows; graph format and export overview
                        // requests receive just a COUNT.
                        if(!requestJSON.optBoolean("IS_GRAPH_FORMAT_REQUIRED") && !requestJSON.optBoolean("GET_EXPORT_OVERVIEW_DATA")){ // No I18N
                                  JSONArray data = new JSONArray();
                                  for(Map.Entry<String,String> auditPurge : auditPurgeSettingsReport.entrySet()){
                                          JSONObject objs = new JSONObject();
                                          // Each layout column row adds one key,
                                          // ComplianceTableData_ followed by its alias. The
                                          // AUDIT_TYPE column gets the localized label, and every
                                          // other column gets the raw setting value.
                                          Iterator lrs = ver.getRows("Log360LayoutColumnDetails"); // No OI18N
                                          while(lrs.hasNext()){
                                              Row lr = (Row)lrs.next();
                                              if(auditPurgeKeysVsValues.has(auditPurge.getKey())) {
                                                  objs.put("ComplianceTableData_" + lr.getString("COLUMNALIASNAME"), ("AUDIT_TYPE".equals(lr.getString("COLUMNALIASNAME")))?I18NUserUtil.getMsg(auditPurgeKeysVsValues.getString(auditPurge.getKey()),new Object[0]):auditPurge.getValue()); // No I18N
                                              }
                                          }
                                          // An entry is skipped when its key is unknown or there
                                          // are no layout columns, because the object then stays
                                          // empty.
                                          if(objs.keySet().size() != 0){
                                              data.put(objs);
                                          }
                                  }
                                  JSONArray completeData = new JSONArray();
                                  // STARTFROM is treated as 1-based: with STARTFROM 1, LIMIT 2 and
                                  // three rows, i runs 1 and 2 and copies indexes 0 and 1. When
                                  // LIMIT is absent it defaults to -1, so the upper bound falls
                                  // below startFrom and no row is copied.
                                  int startFrom = requestJSON.optInt("STARTFROM"); // No OI18N
                                  int limit = requestJSON.optInt("LIMIT",-1); // No OI18N
                                  for(int i = startFrom;i<startFrom+limit && i<=data.length();i++){
                                          completeData.put(data.getJSONObject(i-1));
                                  }
                                  responseJSON.put("ROWS",completeData); // No OI18N
                                  // COUNT is the full number of matching settings, not the size of
                                  // the returned page.
                                  responseJSON.put("COUNT",data.length()); // No OI18N
                        }else{
                                // The count here is the number of known audit types in the map,
                                // three, regardless of how many entries the settings report holds.
                                responseJSON.put("COUNT",auditPurgeKeysVsValues.keySet().size()); // No OI18N
                        }
            }catch(Exception e){
                // Errors after parsing are only logged, so the response may hold ROWS without
                // COUNT, or nothing.
                logger.log(Level.SEVERE,"Exception occurs while collecting data in UserDataCollector",e); // No OI18N
            }
        }
        
        /**
         * THis method should collect the entire requestJSON for the specified input
         */
        @Override
        public JSONObject getExportReportData(ClientRequestHandler requestHandler,JSONObject responseJSON,DataObject ver) throws Exception {
                // COLUMNS and ROWS are attached first and filled afterwards through the same array
                // references. A failure midway therefore still returns the headers and rows added
                // so far.
                JSONObject mainJSON = new JSONObject();
                JSONArray columns    = new JSONArray();
                JSONArray rows        = new JSONArray();
                mainJSON.put("COLUMNS",columns); // No OI18N
                mainJSON.put("ROWS",rows); // No OI18N
                try{
                        columns.put(I18NUserUtil.getMsg("java.PciReportUtil.Audit_Type",new Object[0])); // No OI18N
                        columns.put(I18NUserUtil.getMsg("java.PciReportUtil.Purged_on",new Object[0])); // No OI18N
                        Hashtable<String,String> auditPurgeSettingsReport = PMPReportUtils.getAuditPurgeSettingReport();
                        // Rows follow the Hashtable iteration order, which is not defined, and
                        // unknown keys are dropped as in getReportData.
                        for(Map.Entry<String,String> auditPurge : auditPurgeSettingsReport.entrySet()){
                                if(auditPurgeKeysVsValues.has(auditPurge.getKey())) {
                                        JSONArray data = new JSONArray();
                                        data.put(I18NUserUtil.getMsg(auditPurgeKeysVsValues.getString(auditPurge.getKey()),new Object[0]));
                                        data.put(auditPurge.getValue());
                                        rows.put(data);
                                }
                        }
                }catch(Exception e){
                        logger.log(Level.SEVERE,"Exception while exporting report data : ",e); // No OI18N
                }
                return mainJSON;
        }
        
}
