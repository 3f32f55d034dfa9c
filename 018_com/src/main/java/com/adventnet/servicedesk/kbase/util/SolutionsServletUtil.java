package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p> This servlet acts as an intermediator between
 * the solutions client and server to fetch information
 * from server.
 *
 */
public class SolutionsServletUtil extends HttpServlet
{
	private static Logger logger = Logger.getLogger(SolutionsServletUtil.class.getName());

	private Map queries;


	/**
     * It puts the supported commands in a map
     * which is later used in doPost to pick the handler
     * based on the command string.
     * @throws ServletException
     */
    @Override
    public void init() throws ServletException
    {
        super.init();
        // Command names map to case numbers in the doPost switch, so a new command needs both an
        // entry here and a matching case.
        this.queries = new HashMap();

        this.queries.put("setSelectedTopics", Integer.valueOf(1));
    }

    /**
     * <p>To invoke post method
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // GET requests are handled exactly like POST.
        doPost(request, response);
    }

    /**
     * <p>To receive request and process it
     *
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        try
        {
            String commandStr = request.getParameter("command");
            logger.log(Level.INFO,"in CmClientUtilServlet doPost command: "+commandStr);
            // A missing or unknown command finds no entry, and the request ends with no handler
            // run.
            Object test = this.queries.get(commandStr);
            // Set before any handler writes, so the response uses UTF-8.
            response.setCharacterEncoding("UTF-8");
            if (test != null)
            {
                int testCase = Integer.parseInt(test.toString());
                logger.log(Level.FINE,"testCase is "+testCase);
                switch (testCase)
                {
                    case 1 :
                        setSelectedTopics(request, response);
                        break;
                } //end switch

            }
        } catch (Exception e) {
        	e.printStackTrace();
            logger.log(Level.SEVERE,"Exception occurred.",e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * <p> To save the user's selected topic ids as a user preference
     * @param request <code>HttpServletRequest</code> request from client.
     * @param response <code>HttpServletResponse</code> response to be sent to client.
     * @exception Exception if any
     */
    private void setSelectedTopics(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String selectedTopicsId = request.getParameter("selectedTopicsIDs");
        // The parameter is stored as received under SelectedTopicsId, including null when it is
        // absent.
        ServiceDeskUtil.getInstance().setUserPreference(request, "SelectedTopicsId", selectedTopicsId);
	}

}
