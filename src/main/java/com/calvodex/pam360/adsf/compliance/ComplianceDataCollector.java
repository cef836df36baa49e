package com.calvodex.pam360.adsf.compliance;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;

import org.json.JSONObject;

/**
 * One implementation per compliance report kind. getReportData writes its result into the given
 * responseJSON. getExportReportData returns an object with COLUMNS and ROWS. getCSVExportClass may
 * return null.
 */
public interface ComplianceDataCollector {
    
    /**
     * This method should return the corresponding CSV Export class name for the chart / table
     * @params DataObject :the service dao object.
     */
    public String getCSVExportClass(DataObject ver);
    
    /**
     * This method should collect the required report data for the specified input
     * @params ClientRequestHandler : the clientrequesthandler obj
     * @params JSONObject : the responseJSON
     * @params DataObject :the service dao object.
     */
    public void getReportData(ClientRequestHandler requestHandler,JSONObject responseJSON,DataObject ver);
    
    /**
     * THis method should collect the entire requestJSON for the specified input
     * @params ClientRequestHandler : the clientrequesthandler obj
     * @params JSONObject : the responseJSON
     * @params DataObject :the service dao object.
     */
    public JSONObject getExportReportData(ClientRequestHandler requestHandler,JSONObject responseJSON,DataObject ver) throws Exception;
}
