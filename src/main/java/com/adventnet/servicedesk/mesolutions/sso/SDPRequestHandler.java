/*
 * Serves two HTTP queries chosen by the action parameter: validating a single-sign-on ticket and
 * reporting product version details. POST goes through the same dispatch as GET, which calls one
 * private handler per action. Ticket results are written as a Java properties stream and version
 * details as a small XML document.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SDPRequestHandler extends HttpServlet
{
	private static Logger logger = Logger.getLogger( SDPRequestHandler.class.getName());


	public void init( ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
			doGet(req, res);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
		// The comparison is made on the literal, so a missing action parameter falls through both
		// branches and leaves the response empty.
		String action = req.getParameter("action");
		if("validateticket".equals(action)){
			handleValidateTicket(req, res);
		}else if("getVersionDetails".equals(action)){
			getVersionDetails(req, res);
		}
	}

	private void handleValidateTicket(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		try{
			String ticket = req.getParameter("ticket");
			Properties credential = SDPAuthenticationUtil.getInstance().validateTicket(ticket);
			ServletOutputStream out = res.getOutputStream();
			// The result is serialized in Properties text format with a header comment. If
			// validation throws or returns null, the exception is logged and nothing is written to
			// the response.
			credential.store(out, "Ticket validation result");
		}catch(Exception e){
			logger.log(Level.SEVERE,"handleValidateTicket() Exception  ",e);
		}
	}
	
	private void getVersionDetails(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		try{
			SDDataManager sdm = SDDataManager.getInstance();
			String productName = sdm.getProductName(req);
			String productVersion = sdm.getReleaseNumber();
			String buildNumber = sdm.getBuildNumber();
			
			logger.log(Level.SEVERE,"getVersionDetails() invoked ");
			
			// The content type must be set before getWriter is called so that the writer's
			// character encoding follows it.
			res.setContentType("text/xml");
			PrintWriter out = res.getWriter();
			out.print("<SDPVersionDetails>");
			out.print("<productName>"+productName+"</productName>");
			out.print("<productVersion>"+productVersion+"</productVersion>");
			out.print("<buildnumber>"+buildNumber+"</buildnumber>");
                        out.print("<isMSP>"+ServiceDeskUtil.getInstance().isMSPLicense()+"</isMSP>");
			out.print("</SDPVersionDetails>");
			out.close();
						
		}catch(Exception e){
			logger.log(Level.WARNING,"getVersionDetails() Exception ",e);
			// On failure the reply keeps the same root element but carries only a buildnumber of
			// Error, so a caller can detect the failure from that field alone.
			PrintWriter out = res.getWriter();
			out.print("<SDPVersionDetails>");
			out.print("<buildnumber>Error</buildnumber>");
			out.print("</SDPVersionDetails>");
			out.close();
		}
	}

}
