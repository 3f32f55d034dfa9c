/*
 * Exposes requester management over HTTP. Each call carries a username and password, is logged in
 * through PAM for the span of the request, has its roles checked for the requested operation, and
 * is delegated to RequesterHandler or UserOperationUtil. Every branch either fills a LinkedHashMap
 * with OPERATIONSTATUS and MESSAGE or takes the handler's own map, and APIUtil renders that map as
 * XML. Role checks run only after login succeeds, and the logout call follows the rendered reply.
 */
package com.adventnet.servicedesk.servlet.requester;

import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.servlet.util.UserOperationUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequesterOperationServlet extends HttpServlet {
	private static Logger logger = Logger.getLogger(RequesterOperationServlet.class.getName());
	  private UserAdminUtil userUtil = UserAdminUtil.getInstance();
	  /**
	   * This instance is shared by every request the container routes to this servlet, and it
	   * serves both AddRequester and UpdateRequester.
	   */
	  RequesterHandler reqrHandle = new RequesterHandler();
	  /**
	   * This instance is shared across requests and serves the changePassword and DeleteRequester
	   * branches.
	   */
	  UserOperationUtil usOpnUtil = new UserOperationUtil();
	  /**
	   * GET is handled exactly like POST, so credentials and operation are read the same way from
	   * query parameters. Exceptions that escape doPost are logged and swallowed here.
	   */
	  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    try {
	      logger.log(Level.INFO,"In RequesterOperationServlet doGet()");
	      doPost(request, response);	      
	    } catch (Exception e) {
	      logger.log(Level.SEVERE, "Exception occurred.", e);
	      e.printStackTrace();
	    }
	  }

	  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	    // Insertion order keeps OPERATIONSTATUS ahead of MESSAGE in the XML. A handler result
	    // replaces this map wholesale.
	    LinkedHashMap hashOutput = new LinkedHashMap();
	    try {
	      logger.log(Level.INFO,"In RequesterOperationServlet servlet's doPost()");
	      String userName = request.getParameter("username");
	      String password = request.getParameter("password");
	      // A failed login writes a reply built by analyzeLoginFailureRootCause and returns at
	      // once. No operation runs and the logout calls below are skipped.
	      try{
	    	  com.adventnet.authentication.PAM.login(userName, password,"AdventNetServiceDesk",request);  
	      }catch(Exception ex){
	    	  ex.printStackTrace();
	    	  APIUtil.getInstance().analyzeLoginFailureRootCause(request,hashOutput);
	    	  APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);
	    	  return;
	      }
	      String operation = request.getParameter("operation");
	      ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
	      UserOperationUtil usOpUtil = UserOperationUtil.getInstance();
	      Long userId = ServiceDeskUtil.getInstance().getUserId();
	      logger.log(Level.INFO,"operation : "+operation);
	      String userType = "SDUser";
	      // Null and empty operations go to the last else. An all-space value passes this check,
	      // trims to empty, matches no name and gets "Invalid operation".
	      if ((operation != null) && (!"".equals(operation))) {
	        operation = operation.trim();
	        // Names match case-insensitively, so "addrequester" selects this branch. Add and
	        // update call the same handleRequester and differ only in the role required:
	        // AddingRequester or EditingRequester.
	        if (operation.equalsIgnoreCase("AddRequester")) {
	          if (ServiceDeskUtil.getInstance().isUserContainsRole("AddingRequester")) {
	            hashOutput = reqrHandle.handleRequester(request);
	          } else {
	            hashOutput.put("OPERATIONSTATUS", "Failure");
	            hashOutput.put("MESSAGE", "User doesn't have the permission to add requester");
	          }
	        } else if (operation.equalsIgnoreCase("UpdateRequester"))  {
	          if (ServiceDeskUtil.getInstance().isUserContainsRole("EditingRequester")) {
	             hashOutput = reqrHandle.handleRequester(request);
	          } else {
	              hashOutput.put("OPERATIONSTATUS", "Failure");
	              hashOutput.put("MESSAGE", "User doesn't have the permission to update requester");
	          }
	        }else if(operation.equalsIgnoreCase("changePassword")){
	        	// Callers holding EditingRequester or SDAdmin go to chngPwdForUser. Everyone else
	        	// falls through to the narrower rules below.
	        	if(ServiceDeskUtil.getInstance().isUserContainsRole("EditingRequester") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
	        		hashOutput = usOpnUtil.chngPwdForUser(request);	        		
	        	}else{
	        		String loginName = request.getParameter("loginName");
	        		// A site admin may change a password only when holding none of
	        		// ViewAssociatedSiteData, ViewScopedReq or ViewQueueReq. Holding any one of
	        		// them denies the change.
	        		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")){
	        			if(!sdUtil.isUserContainsRole("ViewAssociatedSiteData") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq")){
	        				hashOutput = usOpnUtil.handlePasswordChange(request);	        				
	        			}else{
	        				hashOutput.put("OPERATIONSTATUS", "Failure");
	        				hashOutput.put("MESSAGE", "User doesn't have the permission to change the Password.");
	        			}
	        		}else{	        			
	        			// Other callers may change only their own password, because loginName must
	        			// equal the authenticated username ignoring case. For example, "Admin"
	        			// against "admin" passes. A missing loginName throws here and ends in the
	        			// outer catch's failure reply.
	        			if(loginName.equalsIgnoreCase(userName)){
	        				hashOutput = usOpnUtil.handlePasswordChange(request);	        				
	        			}else{
	        				hashOutput.put("OPERATIONSTATUS", "Failure");
	        				hashOutput.put("MESSAGE", "User doesn't have the permission to change the Password.");
	        			}
	        		}
	        	}	        		  
	        }
	         else if (operation.equalsIgnoreCase("DeleteRequester")) {
	          // Deletion needs SDAdmin, or SDSiteAdmin only while sites are enabled. The
	          // technician servlet calls the same handleDeleteUser with true instead of false.
	          if((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) || (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && ServiceDeskUtil.getInstance().isSiteEnabled())){
	            logger.log(Level.INFO,"This User  "+userName+"  has DELETE account PERMISSION");  	             
	            hashOutput = usOpnUtil.handleDeleteUser(request,false);
	          } else {
	            hashOutput.put("OPERATIONSTATUS", "Failure");
	            hashOutput.put("MESSAGE", "User doesn't have the permission to Delete the given requester ");
	          }
	        } else {
	          hashOutput.put("OPERATIONSTATUS", "Failure");
	          // No separator is added, so an operation "Foo" yields "Invalid operationFoo".
	          hashOutput.put("MESSAGE", "Invalid operation" + operation);
	        }
	      } else {
	    	hashOutput.put("OPERATIONSTATUS", "Failure");
	        hashOutput.put("MESSAGE", "operation cannot be Null / Empty");
	      }
	      // A rendering failure is only logged, so the logout below still runs.
	      try {
	        APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);
	      } catch (Exception e) {
	        logger.log(Level.SEVERE, "Exception occurred while generating XML output."+e);
	        e.printStackTrace();
	      }
	      // Ends the session opened by the login above, using the credential AuthUtil returns.
	      com.adventnet.authentication.Credential c = com.adventnet.authentication.util.AuthUtil.getUserCredential();
		  Long sessionId = c.getSessionId();
		  com.adventnet.authentication.PAM.logout(sessionId);
	    } catch (Exception e) {
	    	logger.log(Level.SEVERE, "Exception occurred."+e);
	    	try {
	    		com.adventnet.authentication.Credential c = com.adventnet.authentication.util.AuthUtil.getUserCredential();
	    		com.adventnet.authentication.PAM.logout(c.getSessionId());
	    	} catch (Exception ex) {
	    		logger.log(Level.SEVERE, "Exception occurred during logout.", ex);
	    	}
	    	hashOutput.put("OPERATIONSTATUS", "Failure");
	    	hashOutput.put("MESSAGE", "Error in performin the operation "+e);
	    	e.printStackTrace();
	    	// Errors while rendering this failure reply are only logged.
	    	try {
			      APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);
			    } catch (Exception ex) {
			      logger.log(Level.SEVERE, "Exception occurred.", ex);
			      e.printStackTrace();
			    }	
	
	    }
	  }
}
