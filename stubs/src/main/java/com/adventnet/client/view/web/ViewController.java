// Stand-in for the host web client's view controller interface (com.adventnet.client.view.web.ViewController), not served by any registry.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface ViewController {

    void processPreRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response, String path) throws Exception;

    void processPostRendering(ViewContext viewCtx, HttpServletRequest request, HttpServletResponse response) throws Exception;
}
