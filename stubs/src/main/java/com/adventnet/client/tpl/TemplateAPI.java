// Stand-in for com.adventnet.client.tpl.TemplateAPI, the host web client's template helper, not served by any registry: only the members this module calls.
package com.adventnet.client.tpl;

public class TemplateAPI {

    /** The search text as a view's SQL template takes it: this web client expands no template variables in it, so it stays as given. */
    public static String getEscapedSearchString(String value) {
        return value;
    }
}
