// Stand-in for the host's web client servlet (no registry serves it): serves the module's registered views and table views at /<ViewName>.ec,
// menus at /menu/<MenuName> and actions at /<Action>.do, from the "views", "tables", "menus" and "actions" of conf/module.json.
package com.adventnet.mfw;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.client.view.web.DefaultViewController;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.client.view.web.ViewModel;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberFilterSqlViewController;
import com.adventnet.passtrix.client.controller.pmpcontroller.PMPEmberTableController;
import com.adventnet.passtrix.menuhandler.PMPEmberMenuHandler;
import com.zoho.mickeyclient.action.Action;
import com.zoho.mickeyclient.action.ActionContext;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebClientServlet extends HttpServlet {
    private static JSONObject registration;

    private static synchronized JSONObject registered(String kind) throws Exception {
        if (registration == null) {
            registration = new JSONObject(Starter.resource("conf/module.json"));
        }
        JSONObject entries = registration.optJSONObject(kind);
        return entries == null ? new JSONObject() : entries;
    }

    /** A registered view as {"controller": class}, or a table view's registration (controller by default the base of its "sql" or "table"); null if neither. */
    public static JSONObject view(String name) throws Exception {
        String controller = registered("views").optString(name, null);
        JSONObject table = registered("tables").optJSONObject(name);
        if (controller == null && table != null && !table.has("controller")) {
            table.put("controller", (table.has("sql") ? PMPEmberFilterSqlViewController.class : PMPEmberTableController.class).getName());
        }
        return controller != null ? new JSONObject().put("controller", controller) : table;
    }

    /** A registered menu: the items its handler keeps (handleMenuItem 1), each its extra options with menuItemId; null if not registered. */
    public static JSONObject menu(String name, ViewContext viewCtx, TransformerContext transformerCtx) throws Exception {
        JSONObject menu = registered("menus").optJSONObject(name);
        if (menu == null) {
            return null;
        }
        PMPEmberMenuHandler handler = (PMPEmberMenuHandler) WebClientUtil.createInstance(menu.getString("handler"));
        handler.initMenuHandler(viewCtx);
        JSONArray items = new JSONArray();
        for (Object id : menu.getJSONArray("items")) {
            if (handler.handleMenuItem((String) id, viewCtx, transformerCtx) == 1) {
                items.put(handler.getExtraOptions((String) id, viewCtx, transformerCtx).put("menuItemId", id));
            }
        }
        return new JSONObject().put("items", items).put("attributes", handler.getRenderingAttrForMenu(viewCtx, transformerCtx));
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getServletPath() + Objects.toString(request.getPathInfo(), "");
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            JSONObject json = null;
            if (path.startsWith("/menu/")) {
                ViewContext viewCtx = new ViewContext(new ViewModel(name, null), request);
                json = menu(name, viewCtx, new TransformerContext(viewCtx));
            } else if (path.endsWith(".do")) {
                Object action = registered("actions").opt(name.substring(0, name.length() - 3));
                if (action != null) {
                    JSONObject a = action instanceof JSONObject ? (JSONObject) action : new JSONObject().put("class", action);
                    ((Action) WebClientUtil.createInstance(a.getString("class"))).execute(new ActionContext(a.optString("method", null)), request, response);
                    return;
                }
            } else if (view(name = name.substring(0, name.length() - 3)) != null) {
                ViewContext viewCtx = ViewContext.getViewContext(name, request);
                DefaultViewController controller = (DefaultViewController) viewCtx.getModel().getController();
                controller.updateViewModel(viewCtx);
                json = controller.getModelAsJSON(viewCtx);
            }
            if (json == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(json.toString());
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
