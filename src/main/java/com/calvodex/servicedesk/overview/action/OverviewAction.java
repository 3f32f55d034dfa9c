/*
 * Struts action that chooses which overview page to show: success, data or failure. First, when
 * the ISFIRSTLOGIN config value is "true" and the product is not rebranded, it calls
 * diffSDUserPersPopulator. Errors in that step are only logged. Next, if the overview is enabled
 * and the session has no productOverviewJSON yet, it returns the data forward so the JSON gets
 * built; the no-action GET of OverviewServlet stores that attribute. Once the JSON is present, it
 * returns success and clears the first-login status.
 */
package com.calvodex.servicedesk.overview.action;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.overview.OverviewUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class OverviewAction extends Action
{
    private static final String SUCCESS = "success";
    private static final String FAILURE = "failure";
    private static final String DATA = "data";
    private static Logger logger = Logger.getLogger(OverviewAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String isFirsLoginFromGC = null;
        
        try { 
            // Kept inside its own try, so a failure here never stops the page from being chosen
            // below.
            isFirsLoginFromGC = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISFIRSTLOGIN", "Server_StartUp");

            if ("true".equals(isFirsLoginFromGC) && !SDDataManager.getInstance().isRebranded())
            {
                EventNotificationUtil.getInstance().diffSDUserPersPopulator();
            }
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception in obtaining the value of isFirstLogin parameter in the method execute: {0}",e.getMessage());
        }
       
        // This lookup sits outside the try above, so an exception here propagates out of execute.
        String toShowProductOverview = GlobalConfigUtil.getInstance().getGlobalConfigValue("toShowProductOverview", "Product_Overview");

        if ("true".equals(toShowProductOverview) && !SDDataManager.getInstance().isRebranded())
        {
            HttpSession session = request.getSession(true);
            JSONObject productOverviewJSON = (JSONObject)session.getAttribute("productOverviewJSON");

            if (productOverviewJSON == null)
            {
                // A new ActionForward is built from the configured path and redirect flag, so
                // appending a query string changes only this copy and not the mapping's shared
                // forward.
                ActionForward dataForwardObject=new ActionForward(mapping.findForward(DATA).getPath(), mapping.findForward(DATA).getRedirect());
                StringBuilder path =new StringBuilder(dataForwardObject.getPath());
                String isFirstLogin = request.getParameter("isFirstLogin");
                
                if("true".equals(isFirstLogin))
                {
                    // A data path P becomes P?isFirstLogin=true. Without the flag, the configured
                    // forward is returned unchanged.
                    path.append("?isFirstLogin=true");
                    dataForwardObject.setPath(path.toString());
                    return dataForwardObject;
                    
                }
                return mapping.findForward(DATA);
            }
            
            request.setAttribute("tabName",ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
            // Runs only on the success path, so the first-login state is cleared only once the
            // overview JSON exists.
            OverviewUtil.resetFirstLoginStatus(request);
            return mapping.findForward(SUCCESS);
        }
        else
        {
            return mapping.findForward(FAILURE);
        }
    }
}
