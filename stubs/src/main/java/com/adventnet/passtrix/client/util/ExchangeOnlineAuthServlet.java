// Stand-in for the host's start of the Exchange Online mail authorization (its mail-server settings), which no registry serves:
// keeps a fresh state in the web session (MSGRAPHAPISTATE) and, the sign-in service not being rebuilt, sends the browser straight
// back to /pam360redirect/AzureOAuth with a fresh code and that state. GET /ExchangeOnlineAuth.
package com.adventnet.passtrix.client.util;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExchangeOnlineAuthServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String state = UUID.randomUUID().toString();
        req.getSession().setAttribute("MSGRAPHAPISTATE", state);
        resp.sendRedirect("/pam360redirect/AzureOAuth?code=" + UUID.randomUUID() + "&state=" + state);
    }
}
