// Stand-in for com.adventnet.client.view.web.HttpReqWrapper, the host web client's request built from a path and maps, not served by any registry: only the members this module calls.
package com.adventnet.client.view.web;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/** A request with no connection behind it: the given path, parameters (values as text) and attributes, the thread's user; anything else throws. */
public class HttpReqWrapper extends HttpServletRequestWrapper {

    private final String path;
    private final Map<String, String[]> parameters = new LinkedHashMap<>();
    private final Map<String, Object> attributes;

    public HttpReqWrapper(String path, HashMap parameters, HashMap attributes) {
        super((HttpServletRequest) Proxy.newProxyInstance(HttpReqWrapper.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
                (proxy, method, args) -> {
                    throw new UnsupportedOperationException("HttpReqWrapper." + method.getName());
                }));
        this.path = path;
        for (Object key : parameters.keySet()) {
            Object value = parameters.get(key);
            this.parameters.put(String.valueOf(key), value == null ? null
                    : value instanceof String[] ? (String[]) value : new String[] {String.valueOf(value)});
        }
        this.attributes = new HashMap<>(attributes);
    }

    @Override
    public String getServletPath() {
        return path;
    }

    @Override
    public String getRequestURI() {
        return path;
    }

    /** The user this thread works for (the host's thread credential), as a request without a login has no other. */
    @Override
    public String getRemoteUser() {
        Credential credential = AuthUtil.getUserCredential();
        return credential == null ? null : credential.getLoginName();
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        return values == null || values.length == 0 ? null : values[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }
}
