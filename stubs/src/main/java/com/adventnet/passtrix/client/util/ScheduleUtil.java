// Stand-in for com.adventnet.passtrix.client.util.ScheduleUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.util;

import com.calvodex.passtrix.framework.scheduler.ScheduleContext;

import javax.servlet.http.HttpServletRequest;

public class ScheduleUtil {

    private ScheduleContext scheduleContext;

    public ScheduleContext constructScheduleContext(HttpServletRequest request) {
        throw new UnsupportedOperationException("ScheduleUtil.constructScheduleContext");
    }

    public void setScheduleContext(ScheduleContext scheduleContext) {
        this.scheduleContext = scheduleContext;
    }
}
