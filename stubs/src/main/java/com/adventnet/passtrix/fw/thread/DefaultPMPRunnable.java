// Stand-in for com.adventnet.passtrix.fw.thread.DefaultPMPRunnable, the host server's base for background jobs (no registry serves it):
// the job's properties and priority, and run() for the subclass.
package com.adventnet.passtrix.fw.thread;

import com.calvodex.passtrix.framework.Threads.PMPJSON;
import com.calvodex.passtrix.framework.Threads.PMPRunnablePriority;

public abstract class DefaultPMPRunnable implements Runnable {
    protected PMPJSON properties;
    private PMPRunnablePriority priority;

    protected DefaultPMPRunnable(PMPJSON properties) {
        this.properties = properties;
    }

    public PMPRunnablePriority getPriority() {
        return priority;
    }

    public void setPriority(PMPRunnablePriority priority) {
        this.priority = priority;
    }
}
