package com.calvodex.pam360.agent.sensor;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SensorWebApiServlet extends HttpServlet
{

    /**
     * Any exception from handleRequest is passed to handleException instead of propagating to the
     * container.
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

    private void handleRequest(HttpServletRequest request, HttpServletResponse response)
    {
        // A missing RequestType yields null, and switching on a null String throws
        // NullPointerException, which service catches. Unrecognised values match no case and write
        // nothing.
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

    private void handleException(Exception e, HttpServletRequest request, HttpServletResponse response)
    {
    }
}
