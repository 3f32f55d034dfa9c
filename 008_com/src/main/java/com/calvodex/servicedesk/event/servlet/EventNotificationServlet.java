/*
 * Serves event notifications to users who hold the SDAdmin permission when the product is not
 * rebranded, and redirects anyone else to the auth error page. The action parameter picks the
 * work, and each branch passes the current user's ID to the EventNotificationUtil singleton and
 * writes any result as plain text. GET fetches notifications, marks one read, clears the new flag,
 * resolves a notification's link and returns a count. POST saves proxy details before fetching
 * notifications through eventProxy. Any exception is logged and answered with a 500 while the
 * response is still uncommitted.
 */
package com.calvodex.servicedesk.event.servlet;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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

/**
 * Servlet to handle ajax call that would fetch Event Notifications
 *
 */
public class EventNotificationServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(EventNotificationServlet.class.getName());

    /**
     * Does nothing.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // An unknown or missing action matches no branch and leaves the response empty with the
        // default status.
        try {
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && SDDataManager.getInstance().isRebranded() == false) {
                // The ID comes from ServiceDeskUtil rather than from a request parameter, so every
                // action works on the current user's notifications.
                Long technicianID = ServiceDeskUtil.getInstance().getUserId();
                String action = request.getParameter("action");
                if ("getEventInfo".equals(action)) {
                    JSONObject customizedJSON = EventNotificationUtil.getInstance().eventOverall(technicianID, request);
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(customizedJSON);
                } else if ("resetReadStatus".equals(action)) {
                    String linkToRedirect = null;
                    // A missing or non-numeric ID makes parseLong throw, and the catch below logs
                    // it and answers 500.
                    Long recordID = Long.parseLong(request.getParameter("ID"));
                    String headerID = request.getParameter("headerID");
                    // parseBoolean gives true only for "true" in any letter case, so a missing
                    // isRead counts as unread and triggers the reset, while a missing hasLink
                    // skips the link lookup.
                    Boolean isRead = Boolean.parseBoolean(request.getParameter("isRead"));
                    Boolean hasLink = Boolean.parseBoolean(request.getParameter("hasLink"));
                    if (!isRead) {
                        EventNotificationUtil.getInstance().resetReadStatus(recordID, technicianID);
                    }
                    if (hasLink) {
                        linkToRedirect = EventNotificationUtil.getInstance().fetchLink(recordID, headerID, technicianID);
                        // The separator depends on whether the link already has a query string:
                        // "/x?id=4" becomes "/x?id=4&fromModule=eventNotification", while "/x"
                        // becomes "/x?fromModule=eventNotification".
                        if (linkToRedirect.contains("?")) {
                            linkToRedirect = linkToRedirect + "&fromModule=eventNotification";
                        } else {
                            linkToRedirect = linkToRedirect + "?fromModule=eventNotification";
                        }
                        String didValCache = (String) CacheUtil.getFromCache("DID");
                        // The cached DID value is appended with "&" in every case, which holds
                        // because the step above always leaves a query string in the link.
                        if ((didValCache != null) && (!"".equals(didValCache))) {
                            linkToRedirect = linkToRedirect + "&didValue=" + didValCache;
                        }
                    }
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    // When hasLink is false the link stays null, and print writes the text "null",
                    // which the caller receives in place of a URL.
                    out.print(linkToRedirect);
                } else if ("resetIsNewStatus".equals(action)) {
                    EventNotificationUtil.getInstance().resetIsNewStatus(technicianID);
                } else if ("fetchCount".equals(action)) {
                    int count = EventNotificationUtil.getInstance().getCount(technicianID);
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(count);
                }
            } else {
                // The redirect path starts at the server root, not relative to this servlet's
                // path.
                response.sendRedirect("/AuthError.jsp");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception thrown in the method doGet", e);
            // sendError throws IllegalStateException once the response is committed, so after
            // output has been flushed the failure is only logged.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            if (ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "SDAdmin") && SDDataManager.getInstance().isRebranded() == false) {
                Long technicianID = ServiceDeskUtil.getInstance().getUserId();
                String action = request.getParameter("action");
                if ("getEventInfo".equals(action)) {
                    SDRequestWrapper sdrequest = new SDRequestWrapper(request);
                    // Proxy settings are saved from the wrapped request first, and eventProxy then
                    // receives the raw request rather than the wrapper.
                    ProxySettingsUtil.getInstance().addUpdateProxyDetails(sdrequest);
                    JSONObject customizedJSON = EventNotificationUtil.getInstance().eventProxy(technicianID, request);
                    response.setContentType("text/plain;charset=UTF-8");
                    PrintWriter out = response.getWriter();
                    // The JSONObject is written in its toString JSON form.
                    out.print(customizedJSON);
                }
            } else {
                response.sendRedirect("/AuthError.jsp");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception thrown in the method doPost", e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "Servlet for Event Notifications and Announcements";
    }// </editor-fold>

}
