// Stand-in for com.adventnet.client.view.web.DefaultViewController, the host web client's base view controller, not served by any registry: only the members this module calls or overrides.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DefaultViewController implements ViewController {

    /** Prepares the view's model before rendering; the base has nothing to prepare. */
    public void updateViewModel(ViewContext viewCtx) throws Exception {
    }

    /** The view's model as JSON; views that the module serves override it. */
    public JSONObject getModelAsJSON(ViewContext viewCtx) throws Exception {
        throw new UnsupportedOperationException("DefaultViewController.getModelAsJSON");
    }

    @Override
    public void processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String path) throws Exception {
        updateViewModel(viewCtx);
    }

    @Override
    public void processPostRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response) throws Exception {
    }
}
