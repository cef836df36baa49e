/*
 * Keeps the integration's JSON settings in memory as a lazily built singleton, loaded once from
 * the OTHER column of the Ptrx_IntegAppDetails row selected by APPNAME. Readers look up values by
 * key. updateCache merges new keys, writes the whole JSON back to that row, and swaps the
 * in-memory data only after the write succeeds.
 */
package com.calvodex.pam360.integration.pta;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class QntrlDataCache {

    private static final Logger LOGGER = Logger.getLogger(QntrlDataCache.class.getName());
    
    private JSONObject qntrlData;
    
    private static QntrlDataCache cacheInstance;

    /**
     * If the table is missing from the result, or the query or JSON parse fails, qntrlData stays
     * null. The instance is still cached with no retry, so lookups fail until updateCache supplies
     * data.
     */
    private QntrlDataCache(){
        try {

            DataObject integAppDO = PersistenceHandler.getObjects("Ptrx_IntegAppDetails",
                    new Criteria(new Column("Ptrx_IntegAppDetails", "APPNAME"), "ZohoCircuits", 0));

                if (integAppDO.containsTable("Ptrx_IntegAppDetails")) {
                    Row integRow = integAppDO.getFirstRow("Ptrx_IntegAppDetails");
        
                    String other = integRow.getString("OTHER");
                    this.qntrlData = new JSONObject(other);
                }
                else {
                    LOGGER.log(Level.INFO, "Other details are not present ".concat("ZohoCircuits"));
                }
        }
        catch (Exception exception) {
             LOGGER.log(Level.SEVERE, "Failed get other details from OAuth App ");
        }
    }
    
    public static synchronized QntrlDataCache getInstance(){
        if (cacheInstance == null) {
            cacheInstance = new QntrlDataCache();
        }
        return cacheInstance;
    }

    /**
     * Merges newQntrlData over a copy of the current data, so new values win on shared keys and
     * other keys are kept. For example, {orgName:a, workspaceId:1} merged with {orgName:b} stores
     * {orgName:b, workspaceId:1}. With no current data, the given object is stored as is and not
     * copied.
     */
    public synchronized void updateCache(JSONObject newQntrlData){
        JSONObject updatedQntrlData = null;
        if(this.qntrlData==null){
            updatedQntrlData = newQntrlData;
        }
        else{

            updatedQntrlData = new JSONObject(this.qntrlData.toString());
            
            for(String key: newQntrlData.keySet()){
                updatedQntrlData.put(key, newQntrlData.get(key));
            }
        }
        
        try {
            UpdateQuery update = new UpdateQueryImpl("Ptrx_IntegAppDetails");
            update.setCriteria(
                new Criteria(new Column("Ptrx_IntegAppDetails", "APPNAME"), "ZohoCircuits", 0));
            update.setUpdateColumn("OTHER", updatedQntrlData.toString());
        
            PersistenceHandler.persistence.update(update);
            // Assigned only after the update succeeds, so on a database error the in-memory data
            // stays unchanged and the error is only logged.
            this.qntrlData = updatedQntrlData;
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Failed to update other details of OAuth App ", exception);
        }
    }  

    public Object get(String key) {
        return this.qntrlData.get(key);
    }

    /**
     * Throws JSONException when the key is missing.
     */
    public String getString(String key) {
        return this.qntrlData.getString(key);
    }

    public boolean has(String key) {
        return this.qntrlData.has(key);
    }

    /**
     * Returns a deep copy made by reserializing, so callers can change it without affecting the
     * cache.
     */
    public JSONObject getQntrlDataCopy() {
        return new JSONObject(this.qntrlData.toString());
    }   
}
