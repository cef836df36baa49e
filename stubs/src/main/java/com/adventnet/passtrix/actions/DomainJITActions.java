// Stand-in for com.adventnet.passtrix.actions.DomainJITActions, the host's native directory connector, which no registry serves: the domain's
// groups and members are kept in the database (Directory_Group, Directory_GroupMember); credentials are taken as given. The gateway's
// DomainJITTask does the same work (AGTaskDispatcher).
package com.adventnet.passtrix.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.pam360.PamCppConnect;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainJITActions {
    private final JSONObject task;

    public DomainJITActions(JSONObject taskData) {
        this.task = taskData;
    }

    /** Runs the task's operation on the domain of data.dnsName ("LDAP://host"): {result:{groups (JSON text), approxSize} or {groupsStatus:[{groupGUID, status}]}}. */
    public JSONObject executeNativeConnector() throws DataAccessException {
        JSONObject data = task.getJSONObject("data"), result = new JSONObject();
        String operation = task.getString("operationName");
        DataObject domain = PersistenceHandler.getObjects("Directory_Group", "DOMAINDNS", data.getString("dnsName").replaceFirst("^LDAP://", ""), false);
        JSONArray groups = new JSONArray();
        if ("group-listAllUserGroups".equals(operation)) {
            Pattern name = namePattern(data.getString("criteria"));
            domain.getRowsAsStream("Directory_Group").filter(g -> name.matcher(g.getString("NAME")).matches()).forEach(g -> groups.put(new JSONObject()
                    .put("name", g.get("NAME")).put("distinguishedName", g.get("DN")).put("guid", g.get("GUID")).put("ou", g.get("OU"))));
            result.put("groups", groups.toString()).put("approxSize", groups.length());
        } else if ("group-addUserToGroups".equals(operation) || "group-removeUserFromGroups".equals(operation)) {
            String account = data.getString("accountName");
            for (String guid : data.getString("groupGUID").split(",")) {
                Row group = domain.getRow("Directory_Group", new Criteria(Column.getColumn("Directory_Group", "GUID"), guid, 0));
                boolean done = group != null;
                if (done) {
                    Criteria member = new Criteria(Column.getColumn("Directory_GroupMember", "GUID"), guid, 0)
                            .and(new Criteria(Column.getColumn("Directory_GroupMember", "MEMBER"), account, 0, false));
                    boolean isMember = PersistenceHandler.getObjects("Directory_GroupMember", member).containsTable("Directory_GroupMember");
                    if (operation.startsWith("group-add") && !isMember) {
                        Row row = new Row("Directory_GroupMember");
                        row.set("GUID", guid);
                        row.set("MEMBER", account);
                        DataObject dobj = PersistenceHandler.getNewDO();
                        dobj.addRow(row);
                        PersistenceHandler.update(dobj);
                    } else if (operation.startsWith("group-remove")) {
                        done = isMember && PersistenceHandler.delete(member) > 0;
                    }
                }
                groups.put(new JSONObject().put("groupGUID", guid).put("status", done ? "SUCCESS" : "FAILED"));
            }
            result.put("groupsStatus", groups);
        } else if ("group-listDomainGroupsInWindowsLocalGroup".equals(operation)) {
            // the domain's groups that are members of a local group of the member machine (as "name" or "DOMAIN\name")
            String prefix = data.getString("domainName") + "\\";
            PamCppConnect.getAllLocalGroupsWithUsers(data.getString("resourceName"), data.getString("userName"), data.optString("password")).values().stream()
                    .flatMap(List::stream).map(m -> m.regionMatches(true, 0, prefix, 0, prefix.length()) ? m.substring(prefix.length()) : m).distinct()
                    .forEach(m -> domain.getRowsAsStream("Directory_Group").filter(g -> g.getString("NAME").equalsIgnoreCase(m))
                            .forEach(g -> groups.put(new JSONObject().put("name", g.get("NAME")).put("guid", g.get("GUID")))));
            result.put("groups", groups.toString());
        } else {
            throw new IllegalArgumentException("Unknown directory operation " + operation);
        }
        return new JSONObject().put("result", result);
    }

    /** The (name=...) assertion of an LDAP filter as a case-insensitive pattern: * any run, \XX an escaped character. */
    private static Pattern namePattern(String filter) {
        Matcher m = Pattern.compile("\\(name=((?:\\\\\\p{XDigit}{2}|[^\\\\()])*)\\)").matcher(filter);
        if (!m.find()) {
            throw new IllegalArgumentException("Bad search filter " + filter);
        }
        StringBuilder regex = new StringBuilder();
        Matcher part = Pattern.compile("\\\\(\\p{XDigit}{2})|\\*|[^\\\\*]+").matcher(m.group(1));
        while (part.find()) {
            regex.append(part.group(1) != null ? Pattern.quote(String.valueOf((char) Integer.parseInt(part.group(1), 16)))
                    : "*".equals(part.group()) ? ".*" : Pattern.quote(part.group()));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
}
