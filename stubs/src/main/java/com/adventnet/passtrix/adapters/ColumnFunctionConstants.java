// Stand-in for com.adventnet.passtrix.adapters.ColumnFunctionConstants, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.adapters;

public class ColumnFunctionConstants {
    // The JSON attribute-name argument of the JSON_* column functions: a value the query writes as a parameter or literal.
    public static String encodeJsonAttributeName(String attributeName) {
        return attributeName;
    }
}
