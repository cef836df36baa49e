// Stand-in for com.calvodex.passtrix.framework.factory.PasstrixAPIFactory, the host server's API factory: only the members this module calls.
package com.calvodex.passtrix.framework.factory;

import com.calvodex.passtrix.framework.Threads.ThreadsAPI;
import com.calvodex.passtrix.framework.scheduler.SchedulerAPI;

public class PasstrixAPIFactory {
    private static final SchedulerAPI SCHEDULER = new SchedulerAPI();

    public static ThreadsAPI getThreadsApi() {
        return ThreadsAPI.getInstance();
    }

    public static SchedulerAPI getSchedulerAPI() {
        return SCHEDULER;
    }
}
