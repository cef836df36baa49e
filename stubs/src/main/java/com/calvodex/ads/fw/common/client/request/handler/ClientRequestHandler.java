// Stand-in for com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler, the maker's ADS framework request holder: only the members this module calls.
package com.calvodex.ads.fw.common.client.request.handler;

import com.calvodex.ads.fw.common.response.ResponseType;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClientRequestHandler {
    private final HttpServletRequest request;
    private final HttpServletResponse response;

    public ClientRequestHandler(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getRequest() { return request; }
    public HttpServletResponse getResponse() { return response; }

    public String getRequestParameter(String name) {
        return request.getParameter(name);
    }

    public void setContentType(ResponseType type) {
        response.setContentType(type.getMimeType());
    }

    /** Writes the body as UTF-8 text. */
    public void writeResponse(String body) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(body);
    }
}
