// Stand-in for com.adventnet.passtrix.reports.CustomReportUtils, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.reports;

import com.adventnet.passtrix.utils.I18NUtil;

public class CustomReportUtils {

    /** With isI18n the key itself is kept (it is resolved when shown); otherwise the message text is returned. */
    public static String getI18nMsg(boolean isI18n, String key, Object[] args) {
        return isI18n ? key : I18NUtil.getMsg(key, args == null ? new Object[0] : args);
    }
}
