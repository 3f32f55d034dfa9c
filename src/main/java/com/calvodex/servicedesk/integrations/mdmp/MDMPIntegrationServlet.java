/*
 * Handles GET and POST alike by reading a JSON "data" parameter and always writing a JSON object
 * back. Only an sdpAction of "integrationDetails" (any case) fills it, putting the logged-in
 * user's integration details under "mdmResponseJSON". Any other or missing action returns "{}".
 */
package com.calvodex.servicedesk.integrations.mdmp;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.servlet.ActionExecutorServlet;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MDMPIntegrationServlet extends ActionExecutorServlet{
    

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        processRequest(request, response);
    }

    @Override
     protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
         processRequest(request, response);
     }
        
    private void processRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject resultJson = new JSONObject();
        String data = request.getParameter("data");
        // A missing parameter is treated as "{}". Text that is not valid JSON makes the JSONObject
        // constructor throw before anything is written.
        JSONObject dataJson = new JSONObject(data != null ? data : "{}");
        String sdpAction = dataJson.optString("sdpAction", null);
        if(sdpAction!=null && sdpAction.equalsIgnoreCase("integrationDetails"))
        {
            try {
                Long loggedUserID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
                JSONObject mdmResponseJSON = MDMSDPUtil.getInstance().getMDMPIntegrationDetails(loggedUserID );
                resultJson.put("mdmResponseJSON", mdmResponseJSON);
            } catch (Exception ex) {
                Logger.getLogger(MDMPIntegrationServlet.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        response.getWriter().print(resultJson.toString());
        response.getWriter().close();
    }
	
}
