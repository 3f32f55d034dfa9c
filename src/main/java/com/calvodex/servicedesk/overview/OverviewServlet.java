/*
 * Backs the product overview screen for administrators, over both GET and POST. Both handlers
 * first require three things: the SDAdmin permission, the global config value
 * toShowProductOverview equal to "true", and a product that is not rebranded. If any check fails,
 * the request is redirected to /AuthError.jsp. A GET with no action builds the overview JSON and
 * stores it in the session under productOverviewJSON, which OverviewAction reads, then redirects
 * to /Overview.do. Any other GET action writes a JSON answer as plain text. POST saves the
 * overview form, or proxy settings, and writes a numeric status back as text.
 */
package com.calvodex.servicedesk.overview;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.setup.util.ProxySettingsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OverviewServlet extends HttpServlet
{
    private static Logger logger = Logger.getLogger(OverviewServlet.class.getName());

    protected void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {

    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
             // Read again on each request, so a config change takes effect without a restart.
             String toShowProductOverview = GlobalConfigUtil.getInstance().getGlobalConfigValue("toShowProductOverview", "Product_Overview");

             if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && toShowProductOverview.equals("true") && !SDDataManager.getInstance().isRebranded())
            {

                // The session is created if absent, because the no-action branch needs somewhere
                // to store the overview JSON.
                HttpSession session = request.getSession(true);

                String action = request.getParameter("action");

                if (action == null)
                {
                    JSONObject productOverviewJSON = OverviewUtil.getOverviewJSON();
                    // OverviewAction sends the user back here when this attribute is missing, so
                    // it must be set before the redirect below.
                    session.setAttribute("productOverviewJSON", productOverviewJSON);
                    String isFirstLogin = request.getParameter("isFirstLogin");

                    // Only the exact value "true" is passed on. Any other value, or a missing
                    // parameter, gives a plain /Overview.do redirect.
                    if ("true".equals(isFirstLogin))
                    {
                        response.sendRedirect("/Overview.do?isFirstLogin=true");
                    }
                    else
                    {
                        response.sendRedirect("/Overview.do");
                    }
                }
                else if ("getLicenseInformation".equals(action))
                {
                    // An unknown action value falls through every branch, and the response is left
                    // empty.
                    JSONObject licenseInfo = OverviewUtil.getLicenseInfoJSON(request);
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(licenseInfo);
                }
                else if ("getRecentQueries".equals(action))
                {
                    String postedFlag = request.getParameter("postedFlag");
                    // Exact match only: "true" gives true, while "TRUE", any other text, or a
                    // missing parameter gives false.
                    Boolean postedFlagBoolean = "true".equals(postedFlag);
                    JSONArray recentQueries = OverviewUtil.getRecentQueries(postedFlagBoolean);
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    logger.log(Level.INFO,recentQueries.toString());
                    out.print(recentQueries);

                }
                else if ("getUserEmailID".equals(action))
                {
                    // Looks up the business e-mail of the current user, taking the ID from
                    // ServiceDeskUtil rather than from the request.
                    String businessEmail = ServiceDeskUtil.getInstance().getUserEMailID(ServiceDeskUtil.getInstance().getUserId());

                    // A missing e-mail is sent as an empty string, so the USERBUSINESSEMAIL key is
                    // always present in the reply.
                    if (businessEmail == null)
                    {
                        businessEmail = "";
                    }

                    JSONObject businessEmailJSON = new JSONObject();
                    businessEmailJSON.put("USERBUSINESSEMAIL", businessEmail);
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(businessEmailJSON);
                }
            }
            else
            {
                response.sendRedirect("/AuthError.jsp");
            }
        }
        catch(JSONException j)
        {
            // Only logged. No error status is sent, so the client may get an empty or partial
            // body.
            logger.log(Level.SEVERE,"Exception in creation of the JSONObject businessEmailJSON within the method doGet: {0}",j.getMessage());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,"Exception in checking if the user has the required permissions or obtaining the value of toShowProductOverview from the GlobalConfig table within the method doGet: {0}",e.getMessage());
            // After a redirect or written output the response is committed, and sendError would
            // then throw IllegalStateException, so it is skipped.
            if (!response.isCommitted())
            {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
    
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            String toShowProductOverview = GlobalConfigUtil.getInstance().getGlobalConfigValue("toShowProductOverview", "Product_Overview");

            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && toShowProductOverview.equals("true") && !SDDataManager.getInstance().isRebranded())
            {
                // Stays 0 when the action is neither "store" nor "proxy", or when the proxy branch
                // fails. The client then receives "0".
                int status = 0;
                String action = request.getParameter("action");

                if ("store".equals(action))
                {
                    String businessEmail = request.getParameter("businessEmail");
                    String requestMessage = request.getParameter("requestMessage");

                    // The free-text message is passed through getCleanHTML before it is stored;
                    // the other two fields are stored as received.
                    requestMessage = StringUtil.getInstance().getCleanHTML(requestMessage);

                    String modulesInterestedIn = request.getParameter("modulesInterestedIn");
                    // The form data is stored before postToCreator runs.
                    OverviewUtil.addOverviewFormData(businessEmail, requestMessage, modulesInterestedIn);

                    status = OverviewUtil.postToCreator();
                }
                else if ("proxy".equals(action))
                {
                    // ProxySettingsUtil takes the wrapped request, and it reads the proxy fields
                    // from there.
                    SDRequestWrapper sdrequest = new SDRequestWrapper(request);

                    // A failure while saving proxy settings or posting is logged here, and status
                    // stays 0. The code below still writes a normal "0" reply rather than an
                    // error.
                    try
                    {
                        ProxySettingsUtil.getInstance().addUpdateProxyDetails(sdrequest);
                        status = OverviewUtil.postToCreatorViaProxy();
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.SEVERE,"Exception in adding/updating the proxy settings within the method doPost: {0}", e.getMessage());
                    }
                }

                logger.log(Level.FINE,"Internet Connectivity Status: {0}",status);
                response.setContentType("text/plain");
                // The int becomes text, so a status of 1 is written as "1".
                response.getWriter().write(status + "");
            }
            else
            {
                response.sendRedirect("/AuthError.jsp");
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in checking if the user has the required permissions or obtaining the value of toShowProductOverview from the GlobalConfig table within the method doPost: {0}",e.getMessage());
            if (!response.isCommitted())
            {
                response.setContentType("text/plain");
                // Uses the same "0" body as a failed post, so the client sees a single failure
                // value.
                response.getWriter().write("0");
            }
        }
    }
    
    @Override
    public String getServletInfo()
    {
        return "Servlet for Product Overview within Application";
    }

}
