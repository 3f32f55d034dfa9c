/*
 * On GET, records "Admin" as the logged-in user's tab in the shared ServiceDeskUtil.userTabMap,
 * then forwards to the Ember index page. Failures are printed and become a 500 if nothing has been
 * committed yet.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;

public class EmberServlet extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            ServiceDeskUtil.userTabMap.put(ServiceDeskUtil.getInstance().getLoggedInUserID(request), "Admin");
            request.getRequestDispatcher("/ember/index.jsp").forward(request, response);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // sendError on a committed response would throw IllegalStateException, hence the
                // check.
                if (!response.isCommitted()) {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
}
