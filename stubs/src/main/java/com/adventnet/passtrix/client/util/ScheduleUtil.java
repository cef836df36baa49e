// Stand-in for com.adventnet.passtrix.client.util.ScheduleUtil, a class of the host server that no registry serves: only the members this module calls.
package com.adventnet.passtrix.client.util;

import com.calvodex.passtrix.framework.scheduler.ScheduleContext;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.servlet.http.HttpServletRequest;

public class ScheduleUtil {

    private ScheduleContext scheduleContext;

    /**
     * The schedule the host's schedule form describes: scheduleType "Hourly" (every hourlyInterval hours from hourlyStartDate MM/dd/yyyy,
     * default today, at hrs:min) or "Monthly" (on dayOfMonth at hrs:min). Its first time is the first such time from now; a missing or
     * malformed field throws.
     */
    public ScheduleContext constructScheduleContext(HttpServletRequest request) {
        ScheduleContext context = new ScheduleContext();
        boolean hourly = "Hourly".equals(request.getParameter("scheduleType"));
        int interval = hourly ? Integer.parseInt(request.getParameter("hourlyInterval")) : 1;
        String start = request.getParameter("hourlyStartDate");
        LocalDate date = !hourly ? LocalDate.now().withDayOfMonth(Integer.parseInt(request.getParameter("dayOfMonth")))
                : start == null || start.isEmpty() ? LocalDate.now() : LocalDate.parse(start, DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        LocalDateTime time = date.atTime(Integer.parseInt(request.getParameter("hrs")), Integer.parseInt(request.getParameter("min")));
        while (interval > 0 && time.isBefore(LocalDateTime.now())) {
            time = hourly ? time.plusHours(interval) : time.plusMonths(1);
        }
        context.setScheduleType(hourly ? "Hourly" : "Monthly");
        context.setRepeatFrequency(hourly ? "HOURLY" : "MONTHLY");
        context.setSkipFrequency(interval - 1);
        context.setDayOfMonth(hourly ? null : date.getDayOfMonth());
        context.setScheduleTime(Timestamp.valueOf(time));
        return context;
    }

    public void setScheduleContext(ScheduleContext scheduleContext) {
        this.scheduleContext = scheduleContext;
    }
}
