// Stand-in for the host server's integration-framework endpoint (no registry serves it), behind the host's login: /ADSFRequest hands the integrated
// product's request (operation, request, userName, ...) to the module's GetURIResponseAPI; /ADSFDBSync applies one synced row (parameter row, its JSON)
// through the module's sync executor and answers its result.
package com.calvodex.pmp.adsf;

import com.calvodex.pam360.adsf.GetURIResponseAPI;
import com.calvodex.pam360.adsf.PAM360ExecutorImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADSFServlet extends HttpServlet {
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            if ("/ADSFDBSync".equals(request.getServletPath())) {
                response.getWriter().write(new PAM360ExecutorImpl().execute(new JSONObject(request.getParameter("row"))));
            } else {
                GetURIResponseAPI.getInstance().execute(request, response);
            }
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
