/*
 * Reads and updates an application connection's stored file path and its set of allowed resource
 * types, writing one audit entry that describes what changed. getAssociatedResourceTypes turns the
 * app's PAM_RESOURCETYPESFORAPP rows into OS names. SaveAppCredentialDetails updates FILE_PATH on
 * the PAM_ApplicationConnection row and, when asked, rewrites the resource-type rows through
 * addAccessableResourceTypes. getResourceTypeforAPPTableName exposes the table and column names as
 * JSON.
 */
package com.calvodex.pam360.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.I18NUserUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ApplicationConnectionUtils {

    /**
     * Yields an empty list when the app has no rows; names appear in the order the rows are
     * iterated, one per row.
     */
    public ArrayList<String> getAssociatedResourceTypes(Long appId) throws Exception{
        DataObject dObj = PersistenceHandler.getObjects("PAM_RESOURCETYPESFORAPP", "APPID", appId);
        ArrayList<String> assosiatedResourceTypes = new ArrayList<String>();
        Long resourceTypeId;
        if (dObj != null && dObj.containsTable("PAM_RESOURCETYPESFORAPP")) {
            for(Iterator iterator = dObj.getRows("PAM_RESOURCETYPESFORAPP");
                    iterator.hasNext();){
                Row row = (Row)iterator.next();
                resourceTypeId = (Long)row.get("RESOURCE_TYPE");
                assosiatedResourceTypes.add(PMPUtils.getOSName(resourceTypeId));
            }
        }
        return assosiatedResourceTypes;
    }

    /**
     * Returns false only when no connection row exists for appId, and true otherwise, even if
     * nothing was changed or audited.
     */
    public boolean SaveAppCredentialDetails(Long appId, String filePath, String[] selectedResourceTypes, String isNewSelected, String userName, String ipAddress) throws Exception {
        Boolean isFilePathModified = false;
        Boolean isResourceTypeModified = false;
        DataObject dObj = PersistenceHandler.getObjects("PAM_ApplicationConnection", "APPID", appId);
        if (dObj != null && dObj.containsTable("PAM_ApplicationConnection")) {
            Row row = dObj.getFirstRow("PAM_ApplicationConnection");
            String appName = (String) row.get("APP_NAME");
            String existingfilePath = (String) row.get("FILE_PATH");
            // A null stored FILE_PATH throws here; a null filePath is unequal to any stored path
            // and is therefore written.
            if (!(existingfilePath.equals(filePath))) {
                row.set("FILE_PATH", filePath);
                dObj.updateRow(row);
                PersistenceHandler.persistence.update(dObj);
                isFilePathModified = true;
            }

            //Updating the accessible resource types only if isNewSelected is "false"
            if ("false".equals(isNewSelected)) {
                // The resource-type flag is set whenever the rewrite runs, whether or not the
                // selection actually differs from the stored rows.
                addAccessableResourceTypes(selectedResourceTypes, appId);
                isResourceTypeModified = true;
            }
            // The branches yield exactly one audit record: ApplicationModified for both changes,
            // FilePathModified carrying the new path for a path change alone, ResourcetypeModified
            // for a type change alone, and none when neither flag is set.
            if (isFilePathModified && isResourceTypeModified) {
                String operation = AuditConstants.applicationDetailsModified;
                String details = I18NUtil.getMsg("java.AuditConstants.ApplicationModified");
                PersistenceHandler.resourceAudit((appName + I18NUserUtil.getMsg("java.AutoLogonHelperController._Application_Connection")), I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, operation, details);
            } else if (isFilePathModified) {
                String operation = AuditConstants.applicationDetailsModified;
                String details = I18NUtil.getMsg(I18NUtil.getDefaultResourceBundle(), "java.AuditConstants.FilePathModified", new String[]{filePath});
                PersistenceHandler.resourceAudit((appName + I18NUserUtil.getMsg("java.AutoLogonHelperController._Application_Connection")), I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, operation, details);
            } else if (isResourceTypeModified) {
                String operation = AuditConstants.applicationDetailsModified;
                String details = I18NUtil.getMsg("java.AuditConstants.ResourcetypeModified");
                PersistenceHandler.resourceAudit((appName + I18NUserUtil.getMsg("java.AutoLogonHelperController._Application_Connection")), I18NUtil.getMsg("java.AddAccountAction.NA"), userName, ipAddress, operation, details);
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Reads only the first array element as a comma-separated list, e.g. {"Linux,Windows"} gives
     * two names and two ids; an empty string still yields one empty name.
     */
    private boolean addAccessableResourceTypes(String selectedResourceTypes[], Long appId) throws Exception {
        String[] selectedResTypes = selectedResourceTypes[0].split(",");
        Long[] selectedResTypesId = new Long[selectedResTypes.length];
        for (int i = 0; i < selectedResTypes.length; i++) {
            selectedResTypesId[i] = PersistenceHandler.getOsId(selectedResTypes[i]);
        }
        DataObject dObj = PersistenceHandler.getObjects("PAM_RESOURCETYPESFORAPP", "APPID", appId);

        // Criteria matching rows whose resource type is not among the selected ones
        Criteria criteria = new Criteria(Column.getColumn("PAM_RESOURCETYPESFORAPP", "RESOURCE_TYPE"),
                selectedResTypesId, 9);
        if (dObj != null) {
            dObj.deleteRows("PAM_RESOURCETYPESFORAPP", criteria);            //Deleting unselected rows
            int index = 0;
            // Surviving rows are overwritten in iteration order with ids taken from the start of
            // the selection. For stored {A,B,C} and selection {B,D}, A and C are deleted, the B
            // row is rewritten with B, and index becomes 1.
            for (Iterator iterator = dObj.getRows("PAM_RESOURCETYPESFORAPP");
                    iterator.hasNext();) {               //Updating remaining rows
                Row row = (Row) iterator.next();
                row.set("RESOURCE_TYPE", selectedResTypesId[index++]);
                dObj.updateRow(row);
            }
            // Continuing the example, index 1 remains, so one new row with D is added; a name
            // repeated in the selection would produce repeated rows.
            while (index < selectedResTypes.length) {                    //Adding New Rows, if extra RES TYPE selected
                Row row = new Row("PAM_RESOURCETYPESFORAPP");
                row.set("APPID", appId);
                row.set("RESOURCE_TYPE", selectedResTypesId[index++]);
                dObj.addRow(row);
            }
            // The deletes, rewrites and additions made to dObj are persisted together by this
            // single update.
            PersistenceHandler.update(dObj);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a fresh object on each call, so a caller changing it cannot affect other callers.
     */
    public static JSONObject getResourceTypeforAPPTableName(){
        JSONObject resTypeJson=new JSONObject();
        resTypeJson.put("Table","PAM_RESOURCETYPESFORAPP");
        resTypeJson.put("resId","RESTYPEID");
        resTypeJson.put("AppID","APPID");
        resTypeJson.put("ResTypeid","RESOURCE_TYPE");
        return resTypeJson;
    }

}
