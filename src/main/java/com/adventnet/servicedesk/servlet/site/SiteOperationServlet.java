/*
 * Handles site operations over HTTP for callers who authenticate with username and password
 * parameters, replying in XML through APIUtil. Missing or empty credentials are refused before PAM
 * is contacted. After a successful login, the handler is chosen by license type, and only
 * SDSiteAdmin or SDAdmin callers reach it. A finally block logs the session out whether the
 * operation succeeds or throws. Every path ends by rendering either a map of OPERATIONSTATUS and
 * MESSAGE or the handler's own map.
 */
package com.adventnet.servicedesk.servlet.site;

import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles requests for the site related operations and responds
 * in XML format.
 */
public class SiteOperationServlet extends HttpServlet {
  private static Logger logger = Logger.getLogger(SiteOperationServlet.class.getName());

  /**
   * This is used for getting the processed output of site handler and generate
   * the output in XML format.
   * 
   * @param request
   * @param response
   * @throws javax.servlet.ServletException
   * @throws java.io.IOException
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    doPost(request, response);
  }
  /**
   * This is used for getting the processed output of site handler and generate
   * the output in XML format.
   * 
   * @param request
   * @param response
   * @throws javax.servlet.ServletException
   * @throws java.io.IOException
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    LinkedHashMap hashOutput = new LinkedHashMap();
    try {
      logger.log(Level.FINE,"Inside SiteOperationServlet doPost()");
      String commandStr = request.getParameter("operation");
      String userName = request.getParameter("username");
      String password = request.getParameter("password");
      // The log line records the username and operation but not the password.
      logger.log(Level.INFO,"************Authentication details : " + userName + "," + commandStr);
      // A null or empty username or password gives the same generic reply, and PAM is never
      // called.
      if ((userName != null) && (!userName.equals(""))) {
        if ((password != null) && (!password.equals(""))) {
          Long sessionId = null;
          // On login failure the reply explains the cause and the method returns before entering
          // the try whose finally logs out. No logout is attempted for a failed login.
          try {   	  
	    	  com.adventnet.authentication.PAM.login(userName, password,"AdventNetServiceDesk",request);  
		  }catch(Exception ex){
			  ex.printStackTrace();
	    	  APIUtil.getInstance().analyzeLoginFailureRootCause(request,hashOutput);
	    	  APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);
		  	  return;
		  }	        

            // Once login has succeeded, this finally ties logout to every outcome, including
            // exceptions from the handler.
            try {
            // Only a null operation is rejected here. Empty or unknown values are passed to the
            // handler.
            if (commandStr != null) {
              SiteHandler siteHandler = null;
              // MSP licenses load MSPSiteHandler by reflection. If loading fails, the error is
              // logged and siteHandler stays null, and the outer catch then reports an authorised
              // call as a generic failure.
              if(ServiceDeskUtil.getInstance().isMSPLicense()){
                try{
                  siteHandler = (SiteHandler)Class.forName("com.adventnet.servicedesk.servlet.site.MSPSiteHandler").newInstance();
                }catch(Exception e){
                  logger.log(Level.SEVERE,"Could not load class com.adventnet.servicedesk.servlet.site.MSPSiteHandler");
                }
              }else{
                siteHandler = new SiteHandler();
              }
              // The role check comes before the handler call, so a caller with neither SDSiteAdmin
              // nor SDAdmin never reaches it. The handler object is still built first.
              if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") 
              	&& !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) 
              {
                hashOutput.put("OPERATIONSTATUS", "Failure");
                hashOutput.put("MESSAGE", "User doesn't have enough permission");
              } else {
                // The handler's map replaces the empty one and is rendered as it is.
                hashOutput = siteHandler.handleSiteOperation(request);
              }          
            } else {
              hashOutput.put("OPERATIONSTATUS", "Failure");
              hashOutput.put("MESSAGE", "Invalid operation : " + commandStr);
            }
            } finally {
            com.adventnet.authentication.Credential c = com.adventnet.authentication.util.AuthUtil.getUserCredential();
			sessionId = c.getSessionId();
			com.adventnet.authentication.PAM.logout(sessionId);
            }
        } else {
          hashOutput.put("OPERATIONSTATUS", "Failure");
          hashOutput.put("MESSAGE", "Invalid username or password");
        }
      } else {
        hashOutput.put("OPERATIONSTATUS", "Failure");
        hashOutput.put("MESSAGE", "Invalid username or password");
      }

      // Rendering errors are logged and printed but not rethrown.
      try {
        APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);
      } catch (Exception e) {
        System.out.println("Exception occured while performing XML response : "+e);
        logger.log(Level.SEVERE, "Exception occured while generating XML response : "+e.getMessage());
        e.printStackTrace();
      }
    } catch (Exception e) {
      logger.log(Level.SEVERE,"Exception : "+e);
      e.printStackTrace();
      // A fresh map drops any partial keys, so the reply carries only the generic failure message
      // and not the exception text.
      hashOutput = new LinkedHashMap();
      hashOutput.put("OPERATIONSTATUS", "Failure");
      hashOutput.put("MESSAGE", "Exception occured while processing the request");
      try {
        APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);
      } catch (Exception ex) {
        logger.log(Level.SEVERE, "Exception occured while generating XML response : "+ex.getMessage());
      }
    }
  }
}
