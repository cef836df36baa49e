// Stand-in for the host server's thread framework API (returned by PasstrixAPIFactory.getThreadsApi): plain JDK executors.
package com.calvodex.passtrix.framework.Threads;

import com.adventnet.passtrix.fw.thread.DefaultPMPRunnable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadsAPI {
    private static final ThreadsAPI INSTANCE = new ThreadsAPI();
    private final ExecutorService jobExecutor = getExecutorService(10, "PMPJob");

    public static ThreadsAPI getInstance() {
        return INSTANCE;
    }

    public ExecutorService getExecutorService(int threads, String name) {
        AtomicInteger count = new AtomicInteger();
        return Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** Runs the job in the background; the host's job id/queue argument is not used by this stand-in. */
    public void postNewJob(DefaultPMPRunnable job, Long queueId) {
        jobExecutor.execute(job);
    }
}
