/*
 * Finishes the browser side of the OAuth sign-in for three outside integrations and sends the user
 * back to a page. The servlet takes the extra path of the request and picks a branch: Microsoft
 * mail (Exchange Online), Zoho Circuits/Qntrl, or Box. Each branch trades the returned
 * authorization code for a token or stores it, then calls redirectToServer. That method writes the
 * app name and a success flag into the HTTP session and redirects, so the page the user lands on
 * can read the outcome from the session.
 */
package com.calvodex.pam360.redirect;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.client.util.MailProviderUtils;
import com.adventnet.passtrix.oauthexternal.MSGraphAuthCodeDetails;
import com.adventnet.passtrix.oauthexternal.MSGraphBearerToken;
import com.adventnet.passtrix.oauthexternal.OAuthAppUtils;
import com.adventnet.passtrix.oauthexternal.OAuthBearerToken;
import com.adventnet.passtrix.utils.PMPOfflineUtils;
import com.calvodex.pam360.integration.pta.QntrlDataCache;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsAuthCodeDetails;
import com.calvodex.pam360.integration.pta.oauth.ZohoCircuitsBearerToken;
import com.calvodex.pam360.integration.pta.utils.ZohoCircuitIntegrationUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PAM360RedirectServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(PAM360RedirectServlet.class.getName());
    /**
     * Redirect targets are built by joining the PAM360 base URL with these paths, so the hash
     * fragment after "#" selects the admin view the browser opens.
     */
    private static final String ADMINPATH = "/PassTrixMain.cc#/admin";
    private static final String ADMINMAINPATH = ADMINPATH + "/adminMain";
    private static final String ZOHOCIRCUITSPATH = ADMINPATH + "/ZohoCircuitsConfigureView/nonJSP";
    private static final String EXCHANGEONLINEREDIRECTPATH="/AzureOAuth";
    private static final String ZOHOCIRCUITSREDIRECTPATH="/ZohoCircuits";
    private static final String BOXREDIRECTPATH="/BOX";

    /**
     * GET and POST share one handler, so the provider may return by either method.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        redirectURLMapper(request,response);
    }
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        redirectURLMapper(request, response);
    }
    /**
     * Picks the branch from getPathInfo(), which is the part of the path after the servlet
     * mapping, such as "/BOX"; any other value ends in a ServletException.
     */
    private void redirectURLMapper(HttpServletRequest request, HttpServletResponse response) throws ServletException{
        String redirectPath = request.getPathInfo();
        final String serverUrl = ZohoCircuitIntegrationUtils.getPAM360URL();
        switch(redirectPath){

        case EXCHANGEONLINEREDIRECTPATH: {
            String code = request.getParameter("code");
            String state=request.getParameter("state");
            request.getParameter("session_state");
            JSONObject resultJson = null;
            String serverUrlAzure=serverUrl + ADMINMAINPATH;
            try {
                // Only exchange the code when the OAuth state matches the one stored in the session
                if (!state.equals(PasstrixliteUtil.getSessionDataTypeAttribute(request, "MSGRAPHAPISTATE"))) {
                    // This break sits inside the try, so the finally block still runs and the user
                    // is redirected with a failure flag when the state does not match.
                    break;
                }
                MSGraphAuthCodeDetails authCodeDetails = new MSGraphAuthCodeDetails(code, "authorization_code");
                // The token asks for SMTP send rights plus offline_access, which lets the provider
                // issue a refresh token.
                String[] scopes = {"https://outlook.office.com/SMTP.Send", "offline_access"};
                long mailAppId = OAuthAppUtils.getIntegAppIdForModuleId(MailProviderUtils.getMailModuleId());
                OAuthBearerToken<MSGraphAuthCodeDetails, JSONObject, Void, JSONObject> msGraphToken = new MSGraphBearerToken(scopes, MailProviderUtils.getMailAppDetails(mailAppId));
                resultJson = msGraphToken.getAccessTokenFromCode(authCodeDetails);
            } catch (Exception exception) {
                LOGGER.log(Level.INFO, exception.getMessage(), exception);
            } finally {
                // Success means only that the token reply has an "access_token" key; a thrown
                // exception leaves resultJson null and gives failure.
                redirectToServer(request,response,resultJson!=null && resultJson.has("access_token"),serverUrlAzure,"MicrosoftEO");
            }
            break;
        }
        case ZOHOCIRCUITSREDIRECTPATH: {
            String zccode = request.getParameter("code");
            String serverUrlZC = serverUrl + ZOHOCIRCUITSPATH;
            String error=request.getParameter("error");
            // If the provider sends back an error, the code exchange is skipped and the user
            // returns to the Zoho Circuits view with a failure flag.
            if(error!=null && !error.isEmpty()){
                redirectToServer(request, response,false,serverUrlZC, "ZohoCircuits");
                break;
            }
            String encodedPAMURL="";
            try {
               // Encoding is needed because the local path holds "#" and "/". Left raw,
               // "...PassTrixMain.cc#/admin/..." would end the redirect_to value at "#" and turn
               // the rest into a fragment.
               encodedPAMURL = URLEncoder.encode(serverUrlZC, StandardCharsets.UTF_8.toString());
            } catch (Exception urlException){
                LOGGER.log(Level.INFO, urlException.getMessage(), urlException);
            }
            JSONObject zcresultJson=null;
            // If any step below throws before the URL is replaced, the user goes back to the local
            // Zoho Circuits view instead of Qntrl.
            String zcserverUrl= serverUrlZC;
            try {
                ZohoCircuitsAuthCodeDetails authCodeDetails = new ZohoCircuitsAuthCodeDetails(zccode, "authorization_code");
                long appId = OAuthAppUtils.getAppIdFromName("ZohoCircuits");
                OAuthBearerToken<ZohoCircuitsAuthCodeDetails, JSONObject, Void, JSONObject> zohoCircuitToken= ZohoCircuitsBearerToken.getToken();
                zcresultJson = zohoCircuitToken.getAccessTokenFromCode(authCodeDetails);
                zohoCircuitToken.getAccessToken().getTokenValue();
                String loginUser = PasstrixliteUtil.getUserName(request);
                String ipAddress = ClientUtil.getRemoteHost(request);
                // The post-OAuth steps run with the signed-in user name and the remote host, after
                // the token has been obtained.
                ZohoCircuitIntegrationUtils.performPostOAuthOperations(zohoCircuitToken, appId, loginUser, ipAddress);
                QntrlDataCache qntrlDataCache= QntrlDataCache.getInstance();
                String orgName=qntrlDataCache.getString("orgName");
                // On success the user is sent on to Qntrl's on-premise authorize page for the
                // cached org, with redirect_to pointing back to the local view.
                zcserverUrl=ZohoCircuitIntegrationUtils.getQntrlAPIDomain()+"/blueprint/"+orgName+"/onpremise/authorize?redirect_to="+encodedPAMURL;
            } catch (Exception exception){
                LOGGER.log(Level.INFO, exception.getMessage(), exception);
            }finally {
                redirectToServer(request, response,zcresultJson != null && zcresultJson.has("access_token"), zcserverUrl,"ZohoCircuits");
            }
            break;
        }
        case BOXREDIRECTPATH:
            try {
                String boxAuthCode = request.getParameter("code");
                // Unlike the other branches, Box failures are not swallowed: they are wrapped and
                // thrown as a ServletException, so no redirect happens.
                final boolean result = PMPOfflineUtils.updateBoxNetAuthCode(boxAuthCode, PersistenceHandler.getUserId(request));
                redirectToServer(request, response, result, serverUrl,"BOX");
            } catch (Exception exception){
                throw new ServletException(exception);
            }
            break;
        default:
            throw new ServletException("Invalid Redirect Path");
        }
    }

    /**
     * Redirect errors, such as a response that is already committed, are only logged and never
     * reach the caller.
     */
    private void redirectToServer(final HttpServletRequest request, final HttpServletResponse response, final boolean status, final String serverUrl,String appName){
        try {
            // The appName attribute tells the landing page which of the per-app flags below to
            // read. An app name outside the three cases gets no flag.
            request.getSession().setAttribute("appName", appName);
            switch (appName){
                case "ZohoCircuits" : request.getSession().setAttribute("isSuccessQntrl", status); break;
                case "MicrosoftEO" : request.getSession().setAttribute("isSuccessMSAZure", status); break;
                case "BOX" : request.getSession().setAttribute("isSuccessBox", status); break;
            }
            LOGGER.log(Level.INFO, appName + " configuration: " + (status ? "success" : "failure"));
            response.sendRedirect(serverUrl);
        }catch (final Exception exception){
            LOGGER.log(Level.INFO, exception.getMessage());
        }
    }

}
