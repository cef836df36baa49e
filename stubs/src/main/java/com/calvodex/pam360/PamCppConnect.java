// Stand-in for the module's native Windows local-group library (com.calvodex.pam360.PamCppConnect), which no registry serves and this machine cannot run:
// each host's local groups and members are kept in memory; the credentials are taken as given.
package com.calvodex.pam360;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PamCppConnect {

    /** host (lower case) -> group name (case-insensitive) -> member names */
    private static final Map<String, Map<String, List<String>>> HOSTS = new HashMap<>();

    /** A host seen for the first time holds the Windows built-in groups, with the logging-in account in Administrators. */
    private static Map<String, List<String>> groupsOf(String dnsName, String userName) {
        return HOSTS.computeIfAbsent(dnsName.toLowerCase(), h -> {
            Map<String, List<String>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            String login = userName.substring(userName.lastIndexOf('\\') + 1);
            groups.put("Administrators", new ArrayList<>(List.of(login)));
            groups.put("Users", new ArrayList<>());
            groups.put("Remote Desktop Users", new ArrayList<>());
            groups.put("Backup Operators", new ArrayList<>());
            return groups;
        });
    }

    public static synchronized Hashtable<String, List<String>> getAllLocalGroupsWithUsers(String dnsName, String userName, String password) {
        Hashtable<String, List<String>> result = new Hashtable<>();
        groupsOf(dnsName, userName).forEach((group, members) -> result.put(group, new ArrayList<>(members)));
        return result;
    }

    /**
     * Adds (isAdd) or removes accountName in each comma-separated group. Per group: [done, already]:
     * [1,0] changed, [1,1] already a member on add or held before elevation on remove (left in place),
     * [0,0] no such group, or not a member on remove (Windows refuses to remove a non-member).
     */
    public static synchronized Hashtable<String, List<Integer>> userToLocalGroup(String dnsName, String userName, String password,
            String accountName, String groups, boolean isAdd, String alreadyAvailableGroups, Boolean isSSL) {
        Map<String, List<String>> hostGroups = groupsOf(dnsName, userName);
        List<String> keep = Arrays.asList(alreadyAvailableGroups == null ? new String[0] : alreadyAvailableGroups.split(","));
        Hashtable<String, List<Integer>> result = new Hashtable<>();
        for (String group : groups.split(",")) {
            if (group.isEmpty()) {
                continue;
            }
            List<String> members = hostGroups.get(group);
            if (members == null) {
                result.put(group, List.of(0, 0));
                continue;
            }
            boolean member = members.stream().anyMatch(accountName::equalsIgnoreCase);
            if (isAdd) {
                if (!member) {
                    members.add(accountName);
                }
                result.put(group, List.of(1, member ? 1 : 0));
            } else if (keep.contains(group)) {
                result.put(group, List.of(1, 1));
            } else {
                members.removeIf(accountName::equalsIgnoreCase);
                result.put(group, List.of(member ? 1 : 0, 0));
            }
        }
        return result;
    }
}
