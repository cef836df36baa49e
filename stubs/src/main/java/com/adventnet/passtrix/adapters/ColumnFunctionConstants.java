// Stand-in for com.adventnet.passtrix.adapters.ColumnFunctionConstants, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.adapters;

public class ColumnFunctionConstants {
    // The JSON attribute-name argument of the JSON_* column functions, as a quoted SQL string literal (quotes doubled).
    public static String encodeJsonAttributeName(String attributeName) {
        return "'" + attributeName.replace("'", "''") + "'";
    }
}
