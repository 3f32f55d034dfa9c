/*
 * Checks an API key and, for the addConfig operation, records a server's name, port and protocol
 * through ApplicationsUtil. Every request first passes KEY to SDPAPIUtil.authenticateTech, and the
 * operation parameter is acted on only after that succeeds. Each reply is a small XML fragment,
 * and GET is handled the same as POST.
 */
package com.calvodex.servicedesk.servlet;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.ApplicationsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DcAEServlet extends HttpServlet{
	
	private static Logger logger = Logger.getLogger(DcAEServlet.class.getName());
	
	public void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		doPost(request,response);
    }
	
	public void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException{
		
		
		String operation = request.getParameter("operation");
		// getParameter reads KEY from either the query string or a form body.
		String key = request.getParameter("KEY");
		
		try {			
			String operationName = null;
			// The key is checked with a null operation name, whatever operation was requested.
			SDPAPIUtil.getInstance().authenticateTech(key, operationName);
		}catch(SDPAPIException sdpEx) {
			// API errors include their error code in the XML reply, while the generic catch below
			// sends a fixed message without one.
			logger.log(Level.SEVERE, "Invalid Key. Aborting operation. Message : "+sdpEx.getMessage());
			
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			out.print("<DCUpdateStatus>");
			out.print("<Result>Failure</Result>");
			out.print("<Message>Invalid Key</Message>");
			out.print("<ErrorCode>"+sdpEx.getErrorCode()+"</ErrorCode>");
			out.print("</DCUpdateStatus>");
			out.close();
			return;
		}
		catch(Exception ex) {
			logger.log(Level.SEVERE, "Error while authenticating key. Aborting operation.", ex);
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			out.print("<DCUpdateStatus>");
			out.print("<Result>Failure</Result>");
			out.print("<Message>Key authentication failed</Message>");
			out.print("</DCUpdateStatus>");
			out.close();
			return;
		}
		
		// validateKey stops once the key check has succeeded and reports Success.
		if(operation != null && operation.equals("validateKey")) {
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			out.print("<DCUpdateStatus>");
			out.print("<Result>Success</Result>");
			out.print("</DCUpdateStatus>");
			out.close();
			return;
		}
		
		try {
			// Any other operation, or none, passes the key check and ends with no body written.
			if (operation != null && operation.equals("addConfig")){
				
				String serverName = request.getParameter("serverName");
				String serverPort =  request.getParameter("serverPort");
				String serverProtocol = request.getParameter("serverProtocol");
				
				// All three parameters are required; if any is missing, the Failure reply is sent
				// and updateProductInfo is not called.
				if(serverName !=null && serverPort!= null && serverProtocol != null){
					
					// Passes a fixed product label and nulls for the last three arguments.
					ApplicationsUtil.getInstance().updateProductInfo(serverName, serverPort, serverProtocol, "DesktopCentral", null, null, null);
					
					response.setContentType("text/xml");
					PrintWriter out = response.getWriter();
					// addConfig replies are a bare Result element, not wrapped in DCUpdateStatus
					// like the key-check replies.
					out.print("<Result>Success</Result>");
					out.close();
				}
				else{
					PrintWriter out = response.getWriter();		
					response.setContentType("text/xml");
					out.print("<Result>Failure</Result>");
					out.print("<Error>Required parameters not passed</Error>");
					out.close(); 
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			response.setContentType("text/xml");
			PrintWriter out = response.getWriter();
			out.print("<Result>Failure</Result>");
			out.print("<Error>Unable to update product info</Error>");
			out.close();
		}
	}
}
