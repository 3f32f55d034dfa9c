/*
 * Serves event notifications for the signed-in technician, choosing the work by the "action"
 * parameter and handing it to EventNotificationUtil. GET lists events, resets the read or new
 * flags, resolves a record's link and returns a count; it needs SDAdmin permission and a product
 * that is not rebranded, and other callers are redirected to AuthError. POST stores proxy settings
 * before listing events under the same check, and it separately lets organization admins or
 * SDAdmin role holders mark a record read. Both methods log failures and send a 500 only if the
 * response is not yet committed.
 */
package com.calvodex.servicedesk.event.servlet;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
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

import org.json.JSONObject;

public class EventNotificationServlet extends HttpServlet {
    
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(EventNotificationServlet.class.getName());
    
       protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

    }
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try 
        {
            // Both conditions must hold; a rebranded product gets the AuthError redirect even for
            // admins.
            if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && !SDDataManager.getInstance().isRebranded()) {
                // The current user's ID is the technician key for every action below.
                Long technicianID = ServiceDeskUtil.getInstance().getUserId();
                String action= request.getParameter("action");
                // A missing or unknown action matches no branch, and the reply is an empty
                // response.
                if("getEventInfo".equals(action))
                {
                    JSONObject customizedJSON = EventNotificationUtil.getInstance().eventOverall(technicianID, request);
                    EventNotificationUtil.getInstance().setProxyMsg();
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(customizedJSON);
                }else if("resetReadStatus".equals(action)) {
                    String linkToRedirect=null;
                    // A missing or non-numeric ID throws NumberFormatException, which is handled
                    // by the catch below as a 500.
                    Long recordID = Long.parseLong(request.getParameter("ID"));
                    String headerID = request.getParameter("headerID");
                    // parseBoolean gives true only for "true" in any case, so a missing isRead
                    // counts as unread and triggers the reset.
                    Boolean isRead = Boolean.parseBoolean(request.getParameter("isRead"));
                    Boolean hasLink = Boolean.parseBoolean(request.getParameter("hasLink"));
                    if(!isRead) {
                        EventNotificationUtil.getInstance().resetReadStatus(recordID, technicianID);
                    }
                    if(hasLink) {
                        linkToRedirect=EventNotificationUtil.getInstance().fetchLink(recordID, headerID, technicianID);
                        // fetchLink must return non-null here. For example, "/a?b=1" becomes
                        // "/a?b=1&fromModule=eventNotification" and "/a" becomes
                        // "/a?fromModule=eventNotification".
                        if(linkToRedirect.contains("?")){
                            linkToRedirect+="&fromModule=eventNotification";
                        }
                        else {
                            linkToRedirect+="?fromModule=eventNotification";
                        }
                        // A query string now always exists, so joining the cached DID with '&' is
                        // correct.
                        String didValCache = (String) CacheUtil.getFromCache("DID");
                         if(didValCache != null && !"".equals(didValCache)){
                                  linkToRedirect+="&didValue="+didValCache;
                         }
                    }
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    // When hasLink is false, linkToRedirect stays null and print writes the text
                    // "null".
                    out.print(linkToRedirect);
                }else if("resetIsNewStatus".equals(action))
                {
                    EventNotificationUtil.getInstance().resetIsNewStatus(technicianID);
                }else if("fetchCount".equals(action))
                {
                    int count = EventNotificationUtil.getInstance().getCount(technicianID);
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(count);
                }
            }else{
                response.sendRedirect("/AuthError.jsp");
            }
        }catch(Exception e){ 
            LOGGER.log(Level.SEVERE, "Exception thrown in the method doGet", e);
            // Calling sendError after output has been committed would throw IllegalStateException,
            // so it is skipped once the response has been written.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
      try{
          String action = request.getParameter("action");
          // The user ID is read before any permission check and is also used by the setReadStatus
          // branch.
          Long technicianID = ServiceDeskUtil.getInstance().getUserId();
          if(ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && !SDDataManager.getInstance().isRebranded()){
              if("getEventInfo".equals(action))
                {
                    SDRequestWrapper sdrequest = new SDRequestWrapper(request);
                    // The proxy details posted in this request are stored first; eventProxy then
                    // builds the JSON that is returned.
                    ProxySettingsUtil.getInstance().addUpdateProxyDetails(sdrequest);
                    JSONObject customizedJSON=EventNotificationUtil.getInstance().eventProxy(technicianID, request);
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(customizedJSON);
                    // Without this return, control would reach the setReadStatus check, fail it
                    // and try to redirect after the body was written.
                    return;
                } 
          }
          // This branch uses its own role test that ignores rebranding. Every other action,
          // including getEventInfo without permission, is redirected to AuthError.
          if("setReadStatus".equals(action) && (MDHSettings.getInstance().isOrganizationAdmin() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")))
          {
              Long recordID = Long.parseLong(request.getParameter("ID"));
              // This runs the same reset that GET's resetReadStatus action calls for unread
              // records.
              EventNotificationUtil.getInstance().resetReadStatus(recordID, technicianID);
              response.setContentType("text/plain;charset=UTF-8");
              response.getWriter().print("success");
          }else{
              response.sendRedirect("/AuthError.jsp");
          }
      }catch(Exception e){ 
            LOGGER.log(Level.SEVERE, "Exception thrown in the method doPost", e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
      }
    }

    @Override
    public String getServletInfo() {
        return "Servlet for Event Notifications and Announcements";
    }

}
