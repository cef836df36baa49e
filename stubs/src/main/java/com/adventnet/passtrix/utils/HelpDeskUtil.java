// Stand-in for com.adventnet.passtrix.utils.HelpDeskUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.utils;

public class HelpDeskUtil {

    /** Compares a ticket or password value with another, ignoring case: matchType equals, not equals, contains, not contains, starts with or ends with. */
    public static boolean checkValid(String value, String matchType, String compareTo) {
        String v = value.toLowerCase(), c = compareTo.toLowerCase();
        switch (matchType.replaceAll("[\\s_]", "").toLowerCase()) {
            case "equals": return v.equals(c);
            case "notequals": return !v.equals(c);
            case "contains": return v.contains(c);
            case "notcontains": return !v.contains(c);
            case "startswith": return v.startsWith(c);
            case "endswith": return v.endsWith(c);
            default: throw new IllegalArgumentException("Unknown match type " + matchType);
        }
    }
}
