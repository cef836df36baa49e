// Stand-in for com.adventnet.passtrix.adapters.ColumnFunctionConstants, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.adapters;

public class ColumnFunctionConstants {
    // The JSON attribute-name argument of the JSON_* column functions, as a quoted SQL string literal (quotes doubled).
    /** The JSON functions of the query layer bind the attribute name as a value, so it goes in as it is. */
    public static String encodeJsonAttributeName(String attributeName) {
        return attributeName;
    }
}
