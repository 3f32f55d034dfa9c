/*
 * Saves or removes the server connection settings of an associated application for administrators
 * only. The form's operation field selects the path. "save" tests the connection first and stores
 * and logs the settings only when the server answers. "delete" removes the stored details and
 * clears the form. Both operations write a single-quoted, JSON-like reply, with the application
 * name passed through escapeForScript, and return null. Any other operation, or an error outside
 * the inner handlers, ends at the settings page forward.
 */
package com.calvodex.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.form.AssociatedApplicationsForm;
import com.calvodex.servicedesk.utils.OtherMEApplicationsUtil;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OtherMEApplicationsAction extends Action{
	
	private static Logger logger = Logger.getLogger(OtherMEApplicationsAction.class.getName());
	
	/**
	 * Saves or removes the server settings of an associated application.
	 * @param mapping
	 * @param form
	 * @param request
	 * @param response
	 * @return null when a JSON-like status was written, otherwise the settings page forward
	 * @throws Exception
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// The role check comes before any form data is read; users without SDAdmin get the
		// AuthError forward.
		if (!request.isUserInRole("SDAdmin")) {
	            return mapping.findForward("AuthError");
	        }
		SDResourceBundle bnd=new SDResourceBundle(request);
		try {
			request.setAttribute("tabName",bnd.getString("sdp.header.admin"));
			AssociatedApplicationsForm settingsForm = (AssociatedApplicationsForm)form;
			String applicationName = settingsForm.getApplicationName(); //AppName
			String serverName = settingsForm.getServerName(); //main server
			String serverPort = settingsForm.getServerPort(); //port
			String serverProtocol = settingsForm.getServerProtocol(); //protocol
			String operation = settingsForm.getOperation(); //operation based on user action
		    // A null operation throws here; the outer catch logs it, and the request falls through
		    // to the settings page.
		    if(operation.equals("save")){
		    	settingsForm.setSave(null);
		    	PrintWriter out =response.getWriter();
		        response.setContentType("text/html");
		    
		    	// If any of the four settings is null, nothing is printed, and the client receives
		    	// an empty body.
		    	if(applicationName!=null && serverName!=null && serverPort!=null && serverProtocol!=null){
		    		try{
			    		boolean isServerRunning = OtherMEApplicationsUtil.getInstance().testConnection(applicationName,serverName, serverPort, serverProtocol);
			    		// An unreachable server is not an error: nothing is stored, but the reply
			    		// is still status 'success' with isServerRunning:'false'.
			    		if(isServerRunning){
			    			OtherMEApplicationsUtil.getInstance().updateServerInfo(applicationName, serverName, serverPort, serverProtocol);
			    			ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OtherMEApplications", applicationName + " configured for server running at " + serverProtocol + "://" + serverName + ":" + serverPort, " ", 2, 1);
			    		}
			    		out.print("{status:'success',appname:'"+escapeForScript(applicationName)+"',isServerRunning:'"+isServerRunning+"'}");
		    		}
		    		catch(Exception e){
		    			logger.log(Level.SEVERE, "Exception while saving "+applicationName+" server settings : "+e.getMessage());
			    		e.printStackTrace();
			    		// String.valueOf turns a null message into "null", so the checks cannot
			    		// throw. Certificate-path or handshake errors get 'failure-https' to set
			    		// them apart from other failures.
			    		if(String.valueOf(e.getMessage()).indexOf("PKIX")>=0 || String.valueOf(e.getMessage()).indexOf("SSLHandshakeException")>=0){
			    			out.print("{status:'failure-https',appname:'"+escapeForScript(applicationName)+"'}");	
			    		}
			    		else{
			    			out.print("{status:'failure',appname:'"+escapeForScript(applicationName)+"'}");	
			    		}
			    		
		    		}
		    	}
		    	out.close();
			    // Returning null tells Struts that the response is already complete and no page
			    // should be rendered.
			    return null;
		    }
		    else if(operation.equals("delete")){
		    	PrintWriter out =response.getWriter();
		        response.setContentType("text/html");
		        try{
		    		OtherMEApplicationsUtil.getInstance().deleteAssProductDetails(applicationName);
		    		// The form fields are cleared only after the stored details are removed, so a
		    		// failed removal leaves them filled in.
		    		settingsForm.clearAllFileds(true);
		    		out.print("{status:'success', appname:'"+escapeForScript(applicationName)+"'}");
		    		ServiceDeskUtil.getInstance().populateSystemLog("Admin", "OtherMEApplications", applicationName+" integration removed.", " ", 2, 3);
		    	}
		    	catch(Exception e){
		    		logger.log(Level.SEVERE, "Exception while removing "+applicationName+" server settings : "+e.getMessage());
		    		e.printStackTrace();
		    		out.print("{status:'failure',appname:'"+escapeForScript(applicationName)+"'}");	
		    	}
		        out.close();
			    return null;
		    }
		} 
		catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in OtherMEApplications settings : "+e.getMessage());
			e.printStackTrace();
		}
		return mapping.findForward("showAssociatedsApplicationsPage");
	}

	private static String escapeForScript(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				case '&': sb.append("\\u0026"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
