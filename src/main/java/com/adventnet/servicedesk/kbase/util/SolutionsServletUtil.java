/*
 * A servlet that saves and returns one user's knowledge-base preferences, dispatching on the
 * "command" request parameter through a name-to-code map. POST handles all three codes and stores
 * selected topics, search fields or the preferred topic; GET handles only codes 2 and 3 and writes
 * the stored search fields or preferred topic back as plain text. Search fields go to user
 * preferences when there is a user id and to the HTTP session otherwise, and getSearchFields reads
 * from the same two places.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SolutionsServletUtil extends HttpServlet {
	private static Logger logger = Logger.getLogger(SolutionsServletUtil.class.getName());
	/**
	 * Filled only in init, which the servlet container runs before any request.
	 */
	private Map queries;

	public SolutionsServletUtil() {

	}

	public void init() throws ServletException {
		super.init();
		
		queries=new HashMap();
		queries.put("setSelectedTopics",1);
		queries.put("setSearchFields",2);
		queries.put("setPerferedTopics",3);
	}
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
			
			String commandStr =  request.getParameter("command");
			logger.log(Level.INFO,"in CmClientUtilServlet doGet command: "+commandStr);
			// An unknown or missing command finds no code, so nothing is written and the body
			// stays empty.
			Object test =queries.get(commandStr);
			response.setCharacterEncoding("UTF-8");
			if(test != null) {
				// The stored values are Integers, so parsing their text gives back the same
				// number.
				int testCase=Integer.parseInt(test.toString());
				logger.log(Level.FINE,"testCase is "+testCase);
				switch (testCase)
				{

				// Code 1 has no GET case, so a GET for setSelectedTopics does nothing.
				case 2:
					getSearchFields(request,response);
					break;
				case 3:
					getPerferedTopics(request,response);
					break;
					
				}
			}
		} catch (Exception e) {
			// On GET a failure is only logged and the response status is left as it was.
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception occurred.",e);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		try {
					
			String commandStr =  request.getParameter("command");
			logger.log(Level.INFO,"in CmClientUtilServlet doPost command: "+commandStr);
			Object test =queries.get(commandStr);
			response.setCharacterEncoding("UTF-8");
			if(test != null) {
				int testCase=Integer.parseInt(test.toString());
				logger.log(Level.FINE,"testCase is "+testCase);
				switch (testCase)
				{
				case 1:
					setSelectedTopics(request,response);
					break;
				case 2:
					setSearchFields(request,response);
					break;
				case 3:
					setPerferedTopics(request,response);
					break;
					
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception occurred.",e);
			// On POST a failure is reported to the client as a 500 status.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	private void setSelectedTopics(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Stored exactly as sent, including null when the parameter is absent.
		String selectedTopicsId = request.getParameter("selectedTopicsIDs");
		ServiceDeskUtil.getInstance().setUserPreference(request, "SelectedTopicsId", selectedTopicsId);
	}
	
	private void setSearchFields(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String searchFields = request.getParameter("search_fields");
		// Without a user id the value lives only in the session, so it is lost when the session
		// ends.
		if(ServiceDeskUtil.getInstance().getUserId()!=null) {
			ServiceDeskUtil.getInstance().setUserPreference(request, "Solution_Search_Fields", searchFields);
		}
		else {
			request.getSession().setAttribute("Solution_Search_Fields",searchFields);
		}
	}
	
	private void getSearchFields(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String searchFields =null;
		// Reads the preference by account id only to test whether one exists; when there is no
		// user or no stored value, it falls back to the session attribute.
		if(ServiceDeskUtil.getInstance().getUserId()!=null && ServiceDeskUtil.getInstance().getUserPreference(ServiceDeskUtil.getInstance().getAccountId().longValue(), "Solution_Search_Fields")!=null) {
			searchFields = ServiceDeskUtil.getInstance().getUserPreference(request, "Solution_Search_Fields");
		}
		else {
			searchFields = (String)request.getSession().getAttribute("Solution_Search_Fields");
		}
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		// When nothing is stored, print writes the text "null".
		out.print(searchFields);
		out.close();
	}
	
	private void setPerferedTopics(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String perferedTopicId = request.getParameter("perfered_topic_id");
		// "-1" clears the preference by storing null. A missing parameter makes equals throw, and
		// doPost turns that into a 500.
		if(perferedTopicId.equals("-1")) {
			ServiceDeskUtil.getInstance().setUserPreference(request, "PerferedTopicId", null);
		}
		else {
			ServiceDeskUtil.getInstance().setUserPreference(request, "PerferedTopicId", perferedTopicId);
		}
	}
	
	private void getPerferedTopics(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String perferedTopicId = ServiceDeskUtil.getInstance().getUserPreference(request,"PerferedTopicId");
		response.setContentType("text/plain");
		PrintWriter out = response.getWriter();
		// Writes "null" when no preferred topic has been saved.
		out.print(perferedTopicId);
		out.close();
	}
	
}
