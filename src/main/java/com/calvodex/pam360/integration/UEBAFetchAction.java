/*
 * Exposes an action method that reads a UEBA audit query from URL-encoded request parameters,
 * delegates it to UEBAFetchUtil.getAudit and prints the JSON string that comes back straight to
 * the response.
 */
package com.calvodex.pam360.integration;

import com.zoho.mickeyclient.action.Action;
import com.zoho.mickeyclient.action.ActionForward;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UEBAFetchAction extends Action {

    private static final Logger LOG = Logger.getLogger(UEBAFetchAction.class.getName());

    /**
     * volatile lets the double-checked locking in getInstance hand a fully built instance to other
     * threads.
     */
    private static volatile UEBAFetchAction instance = null;

    public static UEBAFetchAction getInstance() {
        if (instance == null) {
            synchronized (UEBAFetchAction.class) {
                if (instance == null) {
                    instance = new UEBAFetchAction();
                }
            }
        }
        return instance;
    }

    /**
     * Every parameter is URL-decoded before it is parsed. A missing or non-numeric startTime,
     * endTime or similar value throws, is logged and leaves the response body empty. The method
     * returns null in every case because the reply is written directly.
     */
    public ActionForward fetchEventsForUEBA(HttpServletRequest request, HttpServletResponse response) {
        try {
            long startTime = Long.parseLong(URLDecoder.decode(request.getParameter("startTime"), "UTF-8"));
            long endTime = Long.parseLong(URLDecoder.decode(request.getParameter("endTime"), "UTF-8"));
            String audiType = URLDecoder.decode(request.getParameter("auditType"), "UTF-8");
            boolean isCount = Boolean.parseBoolean(URLDecoder.decode(request.getParameter("isCount"), "UTF-8"));
            String userAudit = UEBAFetchUtil.getAudit(request, audiType, startTime, endTime, isCount);
            response.setContentType("application/json;charset=utf-8");
            PrintWriter out = response.getWriter();
            out.println(userAudit);
        } catch (Exception ex) {
            LOG.severe("Exception in fetchEventsForUEBA : " + ex.getStackTrace());
            ex.printStackTrace();
        }
        return null;
    }
}
