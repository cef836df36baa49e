/*
 * Runs a dashboard sync through AnalyticPlusIntegrationUtil in the background and logs any
 * exception at SEVERE instead of letting it escape the thread.
 */
package com.calvodex.pam360.runnable;

import com.adventnet.passtrix.fw.thread.DefaultPMPRunnable;
import com.calvodex.pam360.integration.AnalyticPlusIntegrationUtil;
import com.calvodex.passtrix.framework.Threads.PMPJSON;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncAnalyticsPlusJob extends DefaultPMPRunnable {
    private static final Logger LOGGER = Logger.getLogger(SyncAnalyticsPlusJob.class.getName());
    public SyncAnalyticsPlusJob() {
        // run reads no properties, so an empty PMPJSON is enough.
        super(new PMPJSON());
    }


    @Override
    public void run() {
        try {
            LOGGER.log(Level.FINEST,"Going to start Analytics Plus report sync thread");
            AnalyticPlusIntegrationUtil.syncDashBoardsFromAnalyticsPlus();
        } catch (Exception ex)  {
            LOGGER.log(Level.SEVERE,"Exception in   syncAnalyticsPlusDashboardInThread  : " +ex.getMessage(), ex);
        }
    }
}
