// Stand-in for com.calvodex.pmp.adsf.PMPCutomHttpServletRequestWrapper, the host server's request wrapper: the request with a replaced parameter map.
package com.calvodex.pmp.adsf;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class PMPCutomHttpServletRequestWrapper extends HttpServletRequestWrapper {
    private final Map<String, String[]> parameters;

    public PMPCutomHttpServletRequestWrapper(HttpServletRequest request, Map<String, String[]> parameters) {
        super(request);
        this.parameters = parameters;
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) { return parameters.get(name); }

    @Override
    public Map<String, String[]> getParameterMap() { return Collections.unmodifiableMap(parameters); }

    @Override
    public Enumeration<String> getParameterNames() { return Collections.enumeration(parameters.keySet()); }
}
