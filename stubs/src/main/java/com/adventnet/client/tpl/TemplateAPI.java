// Stand-in for com.adventnet.client.tpl.TemplateAPI, the host web client's template helper, not served by any registry: only the members this module calls.
package com.adventnet.client.tpl;

public class TemplateAPI {

    /** The search text made safe inside a quoted SQL LIKE literal: single quotes doubled. */
    public static String getEscapedSearchString(String value) {
        return value == null ? null : value.replace("'", "''");
    }
}
