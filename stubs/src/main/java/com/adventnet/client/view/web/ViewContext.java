// Stand-in for com.adventnet.client.view.web.ViewContext, the host web client's per-request view state, not served by any registry: only the members this module calls.
package com.adventnet.client.view.web;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.mfw.WebClientServlet;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ViewContext {

    private final ViewModel model;
    private final HttpServletRequest request;
    private final Map<String, Object> stateParameters = new HashMap<>();
    private final Map<String, Object> transientState = new HashMap<>();
    private Object viewModel;

    public ViewContext(ViewModel model, HttpServletRequest request) {
        this.model = model;
        this.request = request;
    }

    /** The context of a view registered in conf/module.json for this request, over a new instance of its controller. */
    public static ViewContext getViewContext(String viewName, HttpServletRequest request) throws Exception {
        JSONObject view = WebClientServlet.view(viewName);
        if (view == null) {
            throw new IllegalArgumentException("No view " + viewName);
        }
        return new ViewContext(new ViewModel(viewName, (ViewController) WebClientUtil.createInstance(view.getString("controller"))), request);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public ViewModel getModel() {
        return model;
    }

    public String getUniqueId() {
        return model.getViewName();
    }

    public void setStateParameter(String name, Object value) {
        stateParameters.put(name, value);
    }

    /** A state parameter set on this context, else the request parameter of that name. */
    public Object getURLStateParameter(String name) {
        return stateParameters.containsKey(name) ? stateParameters.get(name) : request.getParameter(name);
    }

    public Object getTransientState(String name) {
        return transientState.get(name);
    }

    public void setTransientState(String name, Object value) {
        transientState.put(name, value);
    }

    public void setViewModel(Object viewModel) {
        this.viewModel = viewModel;
    }

    /** The model the controller built (e.g. a TableViewModel); when absent and asked to create, the controller's updateViewModel builds it. */
    public Object getViewModel(boolean create) throws Exception {
        if (viewModel == null && create) {
            ((DefaultViewController) model.getController()).updateViewModel(this);
        }
        return viewModel;
    }

    @Override
    public String toString() {
        return getUniqueId();
    }
}
