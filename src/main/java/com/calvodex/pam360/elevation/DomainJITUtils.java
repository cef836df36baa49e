package com.calvodex.pam360.elevation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.fw.string.StringUtil;
import com.adventnet.passtrix.pam.PAMConnector;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainJITUtils {

    private static Logger log = Logger.getLogger(DomainJITUtils.class.getName());

    public static JSONObject getJITGroupsViewData(HttpServletRequest request) {
        JSONObject modalJson = new JSONObject();
        try {
            String currentlyLoggedInUserId = String.valueOf(PersistenceHandler.getUserId(request));
            Long res = Long.valueOf(request.getParameter("RESOURCEID"));
            String jitUISelectedGroupString = request.getParameter("jitSelectedGroups");
            String filter = request.getParameter("SEARCH");
            if (containsSpecialChar(filter)) {
                log.log(Level.SEVERE, "Used Special Characters in JIT Search Filter - " + filter + " Id - " + currentlyLoggedInUserId);
            }
            JSONArray jitUISelectedGroups = new JSONArray(jitUISelectedGroupString);
            boolean isFilterEmpty = filter.isEmpty();
            JSONObject obj = DomainJITCore.getADGroupsList(jitUISelectedGroups, res, (filter + (isFilterEmpty ? "" : "*")));
            JSONArray groupsArray = new JSONArray();
            if (obj != null && obj.has("groups")) {
                groupsArray = new JSONArray(obj.get("groups").toString());
            }
            modalJson.put("adgroups", groupsArray);

        } catch (Exception ex) {
            log.log(Level.FINEST, ex.getMessage(), ex);

        }
        return modalJson;
    }

    private static String escapeLdapFilterValue(String value) {
        StringBuilder escaped = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\u0000':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public static JSONArray getJITSelectedGroups(Long groupListId) {
        JSONArray result = new JSONArray();

        try {

            DataObject dob = PersistenceHandler.getObjects("PAM_JIT_SelectedGroups", "GROUPLIST_ID", groupListId);
            if (dob.containsTable("PAM_JIT_SelectedGroups")) {
                for (Iterator iterator = dob.getRows("PAM_JIT_SelectedGroups"); iterator.hasNext();) {
                    JSONObject json = new JSONObject();
                    Row row = (Row) iterator.next();
                    json.put("name", (String) row.get("GROUPNAME"));
                    json.put("dn", (String) row.get("GROUPDN"));
                    json.put("guid", (String) row.get("GUID"));
                    result.put(json);
                }
            }

        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return result;
    }

    public static String getJITSelectedGroupsGuid(Long groupListId) {
        StringBuilder result = new StringBuilder();

        try {

            DataObject dob = PersistenceHandler.getObjects("PAM_JIT_SelectedGroups", "GROUPLIST_ID", groupListId);
            if (dob.containsTable("PAM_JIT_SelectedGroups")) {
                for (Iterator iter = dob.getRows("PAM_JIT_SelectedGroups"); iter.hasNext();) {
                    Row row = (Row) iter.next();
                    String name = (String) row.get("GUID");
                    result.append(name).append(",");
                }
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }

        if (result.length() > 0) { // Check if there is any data
            result.setLength(result.length() - 1); // Remove last comma
        }

        return result.toString();
    }

    public static Long getJITActiveSessionId(Long accountId) {
        Long sessionId = -1L;
        try {
            DataObject dob = PersistenceHandler.getObjects("PAM_JIT_ActiveSessions", "ACCOUNTID", accountId);
            if (dob.containsTable("PAM_JIT_ActiveSessions")) {
                Row row = dob.getFirstRow("PAM_JIT_ActiveSessions");
                sessionId = (Long) row.get("JITACTIVESESSIONID");
            }

        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return sessionId;
    }

    public static String getJITActiveSelectedGroupsGuid(Long activeSessionId) {
        StringBuilder result = new StringBuilder();

        try {

            DataObject dob = PersistenceHandler.getObjects("PAM_JIT_ActiveSelectedGroups", "JITACTIVESESSIONID", activeSessionId);
            if (dob.containsTable("PAM_JIT_ActiveSelectedGroups")) {
                for (Iterator iter = dob.getRows("PAM_JIT_ActiveSelectedGroups"); iter.hasNext();) {
                    Row row = (Row) iter.next();
                    String name = (String) row.get("GUID");
                    result.append(name).append(",");
                }
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }

        if (result.length() > 0) { // Check if there is any data
            result.setLength(result.length() - 1); // Remove last comma
        }

        return result.toString();
    }

    public static Long getJITSelectedGroupListId(Long accessControlId) {
        Long groupListId = -1L;
        try {
            DataObject dob = PersistenceHandler.getObjects("PAM_JIT_GroupList_Mapping", "ACCESSCONTROL_ID", accessControlId);
            Row dataRow = null;
            if (dob.containsTable("PAM_JIT_GroupList_Mapping")) {
                dataRow = dob.getFirstRow("PAM_JIT_GroupList_Mapping");
                groupListId = (Long) dataRow.get("GROUPLIST_ID");
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return groupListId;
    }

    public static String getJITGroupNameFromSelectedGroups(String guids) {

        StringBuilder name = new StringBuilder();
        String[] guidsArray = guids.split(",");
        for (String guid : guidsArray) {
            try {
                DataObject dob = PersistenceHandler.getObjects("PAM_JIT_SelectedGroups", "GUID", guid);
                if (dob.containsTable("PAM_JIT_SelectedGroups")) {
                    Row row = dob.getRow("PAM_JIT_SelectedGroups");
                    name.append((String) row.get("GROUPNAME")).append(",");
                }

            } catch (Exception ex) {
                log.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }

        if (name.length() > 0) { // Check if there is any data
            name.setLength(name.length() - 1); // Remove last comma
        }

        return name.toString();
    }

    public static String getJITGroupNameFromActiveSelectedGroups(String guids) {

        StringBuilder name = new StringBuilder();
        String[] guidsArray = guids.split(",");
        for (String guid : guidsArray) {
            try {
                DataObject dob = PersistenceHandler.getObjects("PAM_JIT_ActiveSelectedGroups", "GUID", guid);
                if (dob.containsTable("PAM_JIT_ActiveSelectedGroups")) {
                    Row row = dob.getRow("PAM_JIT_ActiveSelectedGroups");
                    name.append((String) row.get("GROUPNAME")).append(",");
                }

            } catch (Exception ex) {
                log.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }

        if (name.length() > 0) { // Check if there is any data
            name.setLength(name.length() - 1); // Remove last comma
        }

        return name.toString();
    }

    public static Long generateJITSelectedGroupListId(Long oldAccessControlId, Long newAccessControlId) throws Exception {

        DataObject dob = PersistenceHandler.getObjects("PAM_JIT_GroupList_Mapping", "ACCESSCONTROL_ID", oldAccessControlId);
        Row dataRow = null;
        if (dob.containsTable("PAM_JIT_GroupList_Mapping")) {
            dataRow = dob.getFirstRow("PAM_JIT_GroupList_Mapping");
            dataRow.set("ACCESSCONTROL_ID", newAccessControlId);
            dob.updateRow(dataRow);
            PersistenceHandler.update(dob);
        } else {
            dataRow = new Row("PAM_JIT_GroupList_Mapping");
            dataRow.set("ACCESSCONTROL_ID", newAccessControlId);
            dob.addRow(dataRow);
            PersistenceHandler.update(dob);

        }
        dataRow = dob.getFirstRow("PAM_JIT_GroupList_Mapping");
        Long groupListId = (Long) dataRow.get("GROUPLIST_ID");
        return groupListId;
    }

    public static void addJITSelectedGroupInDB(String jitSelectedGroups, Long groupListId) {
        JSONArray existingGroups = getJITSelectedGroups(groupListId);
        JSONArray newGroupsArray = new JSONArray(jitSelectedGroups);
        JSONArray removals = new JSONArray(existingGroups);
        removals = removeMatchingObjects(removals, newGroupsArray);
        newGroupsArray = removeMatchingObjects(newGroupsArray, existingGroups);
        removeJITSelectedGroups(removals, groupListId);
        addJITSelectedGroups(newGroupsArray, groupListId);

    }

    private static JSONArray removeMatchingObjects(JSONArray array1, JSONArray array2) {
        // Create a Set to store string representations of objects from array2
        Set<String> array2Set = new HashSet<>();
        for (int j = 0; j < array2.length(); j++) {
            JSONObject obj2 = array2.getJSONObject(j);
            array2Set.add(obj2.toString());
        }

        // Create a new JSONArray to store non-matching objects from array1
        JSONArray resultArray = new JSONArray();
        for (int i = 0; i < array1.length(); i++) {
            JSONObject obj1 = array1.getJSONObject(i);
            if (!array2Set.contains(obj1.toString())) { // Check if object is not in array2Set
                resultArray.put(obj1); // Add non-matching object to resultArray
            }
        }

        return resultArray;
    }

    public static Long addJITActiveSessions(Long accountId, Long resourceId) {
        Long activeSessionId = -1L;
        try {
            Row row = null;
            DataObject dob = PersistenceHandler.getObjects("PAM_JIT_ActiveSessions", "ACCOUNTID", accountId);
            if (dob.containsTable("PAM_JIT_ActiveSessions")) {
                row = dob.getFirstRow("PAM_JIT_ActiveSessions");
                row.set("DOMAIN_NAME", PersistenceHandler.getResourceDomain(resourceId));
                row.set("ACCOUNTID", accountId);
                row.set("ACCOUNTNAME", PMPUtils.getAccountName(accountId));
                dob.updateRow(row);
            } else {
                row = new Row("PAM_JIT_ActiveSessions");
                row.set("DOMAIN_NAME", PersistenceHandler.getResourceDomain(resourceId));
                row.set("ACCOUNTID", accountId);
                row.set("ACCOUNTNAME", PMPUtils.getAccountName(accountId));
                dob.addRow(row);
            }
            PersistenceHandler.update(dob);
            // form got updated now fetch activesessionid
            row = dob.getFirstRow("PAM_JIT_ActiveSessions");
            activeSessionId = (Long) row.get("JITACTIVESESSIONID");
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return activeSessionId;
    }

    public static void removeJITActiveSessions(Long accountId) {
        try {
            Criteria delCri = new Criteria(new Column("PAM_JIT_ActiveSessions", "ACCOUNTID"), accountId, 0);
            DataObject dob = PersistenceHandler.getObjects("PAM_JIT_ActiveSessions", delCri);
            if (dob.containsTable("PAM_JIT_ActiveSessions")) {
                dob.deleteRows("PAM_JIT_ActiveSessions", (Criteria) null);
                PersistenceHandler.persistence.update(dob);
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }

    }

    public static void addJITSelectedGroups(JSONArray groups, Long groupListId) {

        try {
            DataObject dob = PersistenceHandler.getObjects("PAM_JIT_SelectedGroups", "GROUPLIST_ID", groupListId);
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                Row dataRow = new Row("PAM_JIT_SelectedGroups");
                dataRow.set("GROUPLIST_ID", groupListId);
                dataRow.set("GROUPNAME", group.get("name"));
                dataRow.set("GROUPDN", group.get("dn"));
                dataRow.set("GUID", group.get("guid"));
                dob.addRow(dataRow);
            }
            PersistenceHandler.update(dob);
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public static void removeJITSelectedGroups(JSONArray removalGroups, Long groupListId) {

        try {

            String[] guids = new String[removalGroups.length()];

            // Populate the guids array with guid values from removalGroups
            for (int i = 0; i < removalGroups.length(); i++) {
                JSONObject obj = removalGroups.getJSONObject(i);
                guids[i] = obj.getString("guid");
            }
            Criteria delCri = new Criteria(new Column("PAM_JIT_SelectedGroups", "GUID"), guids, 8);
            delCri = delCri.and(new Criteria(new Column("PAM_JIT_SelectedGroups", "GROUPLIST_ID"), groupListId, 0));
            DataObject dob = PersistenceHandler.getObjects("PAM_JIT_SelectedGroups", delCri);
            if (dob.containsTable("PAM_JIT_SelectedGroups")) {
                dob.deleteRows("PAM_JIT_SelectedGroups", (Criteria) null);
                PersistenceHandler.persistence.update(dob);
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }

    }

    public static void addJITActiveSelectedGroups(ArrayList groups, Long activeSessionId) {
        try {
            DataObject dob = PersistenceHandler.getObjects("PAM_JIT_ActiveSelectedGroups", "JITACTIVESESSIONID", activeSessionId);
            for (Object group : groups) {
                Row dataRow = new Row("PAM_JIT_ActiveSelectedGroups");
                dataRow.set("GROUPNAME", getJITGroupNameFromSelectedGroups((String)group));
                dataRow.set("GUID", group);
                dataRow.set("JITACTIVESESSIONID", activeSessionId);
                dob.addRow(dataRow);
            }
            PersistenceHandler.update(dob);
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public static String getJITConfigurationType(Long accessControlId) {
        String productName = "";
        try {
            DataObject dob = PersistenceHandler.getObjects("PAM_JIT_Product_Mapping", "ACCESSCONTROL_ID", accessControlId);
            Row dataRow = null;
            if (dob.containsTable("PAM_JIT_Product_Mapping")) {
                dataRow = dob.getFirstRow("PAM_JIT_Product_Mapping");
                productName = (String) dataRow.get("PRODUCT_NAME");
            }
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return productName;
    }

    public static void updateJITProductMappingTable(Long oldAccesscontrolID, Long newAccesscontrolId, String productName) {
        try {
            DataObject dob = PersistenceHandler.getObjects("PAM_JIT_Product_Mapping", "ACCESSCONTROL_ID", oldAccesscontrolID);
            Row dataRow = null;
            if (dob.containsTable("PAM_JIT_Product_Mapping")) {
                dataRow = dob.getFirstRow("PAM_JIT_Product_Mapping");
                dataRow.set("ACCESSCONTROL_ID", newAccesscontrolId);
                dataRow.set("PRODUCT_NAME", productName);
                dob.updateRow(dataRow);
            } else {
                dataRow = new Row("PAM_JIT_Product_Mapping");
                dataRow.set("ACCESSCONTROL_ID", newAccesscontrolId);
                dataRow.set("PRODUCT_NAME", productName);
                dob.addRow(dataRow);
            }
            PersistenceHandler.update(dob);
        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public static List<String> getRemotePasswordResetAccount(Long resourceId) {
        try {

            Long accountId = ResourceUtils.isWinPasswordSyncConfigured(resourceId);
            Long passwordId = PersistenceHandler.getPasswordId(accountId);
            String password = PersistenceHandler.getPassword(passwordId);
            if (accountId == null || password == null) {
                return null;
            }

            String domainName = PMPUtils.getDomainName(ResourceUtils.getResourceIdFromAccountId(accountId));
            String accountName = PMPUtils.getAccountName(accountId);
            if (StringUtil.isValid(domainName)) {
                accountName = domainName + "\\" + accountName;
            }

            return Arrays.asList(accountName, password, domainName);

        } catch (Exception ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
            return null;
        }
    }

    public static boolean isDomainJITConfigured(Long accessControlId) {
        try {
            DataObject dob = PersistenceHandler.getObjects("PAM_ADMP_FeaturesList", "ACCESSCONTROL_ID", accessControlId);
            if (dob.isEmpty()) {
                return false;
            }
            Row row = dob.getFirstRow("PAM_ADMP_FeaturesList");
            Boolean isElevationEnabled = (Boolean) row.get("GROUPELEVATION");
            return isElevationEnabled;
        } catch (Exception ex) {
            log.log(Level.SEVERE, "DomainJITUtils Exception - {0}", ex.getMessage());
            return false;

        }
    }

    public static String getCommonGroupforElevation(String selectedGroups, String memberMachineGroups) {
        // Remove spaces after commas in the selectedGroups
        selectedGroups = selectedGroups.replace(", ", ",");
        // Convert comma-separated strings to sets
        Set<String> set1 = new HashSet<>(Arrays.asList(selectedGroups.split(",")));
        Set<String> set2 = new HashSet<>(Arrays.asList(memberMachineGroups.split(",")));
        // Find common elements between sets
        set1.retainAll(set2);
        // Join common elements into a comma-separated string
        return String.join(",", set1);
    }

    public static void addADGroupElevationActions(Long resourceId, Long accountId, Long userId, Long memberMachineResId) throws Exception {

        Criteria criteria = new Criteria(new Column("Ptrx_RequestRelease", "PASSWDID"), ResourceUtils.getPasswdId(accountId), 0);
        criteria = criteria.and(new Criteria(new Column("Ptrx_RequestRelease", "USER_ID"), userId, 0));
        DataObject dataObj = PersistenceHandler.getObjects("Ptrx_RequestRelease", criteria);
        Row row;
        Long approvedUserId;
        Iterator objRows = dataObj.getRows("Ptrx_RequestRelease");

        log.log(Level.INFO, "RDPAction.java inside addADMPGroupElevationActions functions");
        if (objRows.hasNext()) {
            row = (Row) objRows.next();
            approvedUserId = (Long) row.get("APRROVEDUSERID");
            long accesscontrolId = AccessControlUtils.getAccessControlId(accountId);
            String jitConfigurationType = PAMConnector.pamAccess.getJITConfigurationType(accesscontrolId);
            if (jitConfigurationType.isEmpty()) {
                jitConfigurationType = PAMConnector.pamAccess.isADMPConfigured() ? "ADMP" : "PAM";
                PAMConnector.pamAccess.updateJITProductMappingTable(accesscontrolId, accesscontrolId, jitConfigurationType);
            }
            boolean isElevatePartialGroups = "true".equalsIgnoreCase(PasstrixliteUtil.getSystemProperty("ADMP.elevate.groups.in.connection", "false"));
            if ("PAM".equalsIgnoreCase(jitConfigurationType) && PAMConnector.pamAccess.isDomainJITConfigured(accesscontrolId) && isElevatePartialGroups) {
                PAMConnector.pamAccess.elevateAccount(resourceId, accountId, accesscontrolId, memberMachineResId);
            } else {
                PAMConnector.pamAccess.addADMPActions(approvedUserId, resourceId, accountId, accesscontrolId, memberMachineResId);
            }
        }
    }

    public static void handleAccessRevokeFailure(Long accessControlId, String jitConfiguration, String failedGroups, String elevatedAccountName) throws Exception {
        String userName = "";
        String emailContent = "";
        String emailSubject = I18NUtil.getMsg("java.AccessPolicy.JIT_Revoke_Failure_EmailSubject");
        ArrayList<String> mailIds = new ArrayList<>();
        ArrayList<String> mailUserIds = AccessControlUtils.getAccessControlAdmins(accessControlId, true);
        for (String userId : mailUserIds) {
            userName = PersistenceHandler.getUserName(Long.valueOf(userId));
            // Each mail is personalised, so send it only to the current admin
            mailIds.clear();
            mailIds.add(PersistenceHandler.getEmail(Long.valueOf(userId)));
            if ("PAM".equals(jitConfiguration)) {
                emailContent = String.format(I18NUtil.getMsg("java.AccessPolicy.JIT_Revoke_Failure_EmailContent"), userName, elevatedAccountName, failedGroups);
            } else if ("ADMP".equals(jitConfiguration)) {
                emailContent = String.format(I18NUtil.getMsg("java.AccessPolicy.JIT_ADMP_Revoke_Failure_EmailContent"), userName, elevatedAccountName);
            }
            ClientUtil.sendMail(mailIds.toArray(new String[0]), emailSubject, emailContent, null, "text/html;charset=UTF-8", true);
        }
    }

    public static boolean containsSpecialChar(String word) {
        try {
            char[] specialChars = {'\\', '#', '+', '<', '>', ',', ';', '"', '=', '*', '(', ')', '.', '&', '-', '_',
                '[', ']', '`', '~', '|', '@', '$', '%', '^', '?',
                ':', '{', '}', '!', '\''
            };

            for (char c : word.toCharArray()) {
                for (char specialChar : specialChars) {
                    if (c == specialChar) {
                        return true;
                    }
                }
            }

            return false;

        } catch (Exception ex) {
            log.log(Level.SEVERE, "containsSpecialChar Exception - {0}", ex.getMessage());
            return true;

        }
    }
}
