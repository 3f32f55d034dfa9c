/*
 * Exposes technician management over HTTP. Init picks a handler once by license type. Each request
 * gets a PAM login from its username and password parameters, then a role check per operation,
 * then an XML reply via APIUtil. The loggedIn flag records a successful login, so the finally
 * block logs out only in that case. The reply is rendered after logout and outside the main try,
 * so every request that gets past login reaches a single render call. A failed login writes its
 * own reply and returns with loggedIn still false.
 */
package com.adventnet.servicedesk.servlet.technician;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PAM;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.servlet.util.UserOperationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class handles requests for the technician related operations and
 * responds in XML format.
 */
public class TechnicianOperationServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger(TechnicianOperationServlet.class.getName());
    /**
     * This field is set once in init and shared by all requests, and its class depends on the
     * license seen at startup.
     */
    TechnicianHandler techHandler = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
      // A failure while loading or building the handler becomes a ServletException, so the servlet
      // fails to initialise rather than serving requests.
      try{
        if(ServiceDeskUtil.getInstance().isMSPLicense()){
          techHandler = (TechnicianHandler)Class.forName("com.adventnet.servicedesk.servlet.technician.MSPTechnicianHandler").newInstance();
        }else{
          techHandler = new TechnicianHandler();
        }
      }catch(Exception ex){
        throw new ServletException(ex.getMessage());
      }
    }
	/**
	 * This is used for getting the processed output of technician handler and
	 * generate the output in XML format.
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
	 * This is used for getting the processed output of technician handler and
	 * generate the output in XML format.
	 * 
	 * @param request
	 * @param response
	 * @throws javax.servlet.ServletException
	 * @throws java.io.IOException
	 */

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		LinkedHashMap hashOutput = new LinkedHashMap();
		// The finally block uses this flag to decide whether to call logout.
		boolean loggedIn = false;
		try {
			logger.log(Level.INFO,"In TechnicianOperationServlet servlet's doPost()");
			
			String userName = request.getParameter("username");
        
			String password = request.getParameter("password");
			
				 try{
					// The username is lowercased before login, so "Tech1" and "tech1" sign in as
					// the same account. A null username throws here and is handled like any other
					// login failure.
					com.adventnet.authentication.PAM.login(userName.toLowerCase(), password,"AdventNetServiceDesk",request);  			
					loggedIn = true;
				 }
				catch(Exception ex){
					ex.printStackTrace();
					APIUtil.getInstance().analyzeLoginFailureRootCause(request,hashOutput);
					APIUtil.getInstance().generateXMLOutput(request, response, hashOutput);
					return;
				}
			String userType = "SDCrew";
			String operation = request.getParameter("operation");
			
    
			// The trim comes after the empty check, so a blank value reaches the last else and
			// gets "Invalid operation".
			if ((operation != null) && (!operation.equals(""))) {
				operation = operation.trim();
				// Add, update and delete each require SDAdmin, or SDSiteAdmin while sites are
				// enabled. Add and update share handleTechnician.
				if (operation.equalsIgnoreCase("AddTechnician")) {
					logger.log(Level.INFO,"**********License allowed to add Technician**********");
					// Exceptions from the role check or the handler are caught inside this branch.
					// The reply therefore says "Exception Occured." rather than the outer catch's
					// message with the exception text.
					try {
  
						if((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) || (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && ServiceDeskUtil.getInstance().isSiteEnabled())){
							hashOutput = techHandler.handleTechnician(request); 
						}else{
							hashOutput.put("OPERATIONSTATUS", "Failure");
                            hashOutput.put("MESSAGE", "User doesn't have the privilege to Add Technician");
		                    logger.log(Level.SEVERE,"User doesn't have the privilege to Add Technician");
                                      						
						}
					} 
    
					catch (Exception e) {
						hashOutput.put("OPERATIONSTATUS", "Failure");
						hashOutput.put("MESSAGE", "Exception Occured.");
						logger.log(Level.SEVERE,"Exception occured while checking the user role to add : ", e);
						e.printStackTrace();
					}
				} else if (operation.equalsIgnoreCase("UpdateTechnician")) {
					try {
						if((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) || (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && ServiceDeskUtil.getInstance().isSiteEnabled())){
							hashOutput = techHandler.handleTechnician(request); 
						}else{
							hashOutput.put("OPERATIONSTATUS", "Failure");
							hashOutput.put("MESSAGE", "User doesn't have the privilege to Modify Technician");
		                    logger.log(Level.SEVERE,"User doesn't have the privilege to Update Technician");
						}
					} catch (Exception e) {
						hashOutput.put("OPERATIONSTATUS", "Failure");
						hashOutput.put("MESSAGE", "Exception Occured.");
						logger.log(Level.SEVERE,"Exception occured while checking the user role to Update : "+e);
						e.printStackTrace();
					}
				} else if (operation.equalsIgnoreCase("changePassword")) {
					// This servlet checks no role before calling handlePasswordChange.
					hashOutput = UserOperationUtil.getInstance().handlePasswordChange(request); 				
				} else if (operation.equalsIgnoreCase("DeleteTechnician")) {
  
					if((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) || (ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && ServiceDeskUtil.getInstance().isSiteEnabled())){
						// Passes true here, whereas the requester servlet passes false to the same
						// routine.
						hashOutput = UserOperationUtil.getInstance().handleDeleteUser(request,true);
					} else {
						hashOutput.put("OPERATIONSTATUS", "Failure");
						hashOutput.put("MESSAGE", "User doesn't have the privilege to delete Technician");
	                    logger.log(Level.SEVERE,"User doesn't have the privilege to delete Technician");
					}
				} else {
					hashOutput.put("OPERATIONSTATUS", "Failure");
					hashOutput.put("MESSAGE", "Invalid operation "+operation);
				}
			} else {
				// This reply sets only MESSAGE, with no OPERATIONSTATUS key.
				hashOutput.put("MESSAGE", "operation cannot be empty");
		    }
			
		} catch (Exception e) {
                        logger.log(Level.SEVERE,"Exception occurred.",e);
                        hashOutput.put("OPERATIONSTATUS", "Failure");
			hashOutput.put("MESSAGE", "Error in performin the operation "+e);
			e.printStackTrace();
		} finally {
			// A logout failure overwrites status and message in the map, so even a successful
			// operation is then reported as a failure.
			if (loggedIn) {
				try {
					Credential c = AuthUtil.getUserCredential();
					Long sessionId = c.getSessionId();
					PAM.logout(sessionId);
				} catch (Exception e) {
					logger.log(Level.SEVERE,"Exception occurred.",e);
					hashOutput.put("OPERATIONSTATUS", "Failure");
					hashOutput.put("MESSAGE", "Error in performin the operation "+e);
					e.printStackTrace();
				}
			}
		}
  
		// The reply is rendered after logout, on every path except a failed login, which has
		// already replied.
		try {
			APIUtil.getInstance().generateXMLOutput(request, response,hashOutput);
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception while generating XML response : "+e);
			e.printStackTrace();
		}
	}
}
