/*
 * Serves the sensor web API through one servlet. The RequestType parameter picks one of three
 * SensorRequestHandler methods, and that method writes the response itself. Any exception, from
 * dispatch or from a handler, is logged and turned into a JSON error reply with status 500.
 */
package com.calvodex.pam360.agent.sensor;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SensorWebApiServlet extends HttpServlet
{
    private static final Logger LOGGER = Logger.getLogger(SensorWebApiServlet.class.getName());

    /**
     * Any exception from handleRequest is passed to handleException, which answers status 500 with
     * {"status": false, "message"} instead of propagating to the container.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try {
            handleRequest(request, response);
        } catch(Exception e) {
            handleException(e, request, response);
        }
    }

    /**
     * A missing RequestType makes the switch on a null String throw NullPointerException, which
     * service turns into the 500 reply. An unrecognised value matches no case, so nothing is
     * written and the container's default response goes out.
     */
    private void handleRequest(HttpServletRequest request, HttpServletResponse response)
    {
        String requestType = request.getParameter("RequestType");
        switch(requestType) {
            case "getSessionMetaInfo":
                SensorRequestHandler.handleGetSessionMetaInfo(request, response);
                break;
            case "getSessions":
                SensorRequestHandler.handleGetSessions(request, response);
                break;
            case "getSessionEvents":
                SensorRequestHandler.handleGetSessionEvents(request, response);
                break;
        }
    }

    /**
     * Logs the full exception at SEVERE, but the client only sees the fixed message, for example
     * {"status":false,"message":"unable to handle the request"}.
     */
    private void handleException(Exception e, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        LOGGER.log(Level.SEVERE, "[sensor] request failed", e);
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("application/json");
        response.getWriter().print(new JSONObject().put("status", false).put("message", "unable to handle the request"));
    }
}
