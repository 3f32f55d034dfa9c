/*
 * A servlet that reads the "action" request parameter and runs one of five handlers: ticket
 * validation, version details, plugin server sync, remote session summary recording and license
 * update. POST requests take the same path as GET. Most handlers answer with a small hand-built
 * XML body. Ticket validation instead writes a Properties listing, and the sync handler writes no
 * body. addRdsSummary stores a summary and then calls updateWorkOrderToRDSSummary to link it to a
 * work order. A missing or unmatched action returns without writing anything.
 */
package com.adventnet.servicedesk.mesolutions.sso;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.DCUtil;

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

public class SDPRequestHandler extends HttpServlet{
	
	 /**
	  * Static logger used by every handler in this servlet for diagnostics.
	  */
	 private static Logger logger = Logger.getLogger(SDPRequestHandler.class.getName());    
		    public void init(ServletConfig config) throws ServletException
		    {
		        super.init(config);

		    }
		    public void doPost( HttpServletRequest req, HttpServletResponse res ) throws ServletException, java.io.IOException
		    {
		        // Delegating keeps one dispatch table, so a new action only needs a branch in
		        // doGet to work for both verbs.
		        doGet( req, res );

		    }
		    public void doGet( HttpServletRequest req, HttpServletResponse res ) throws ServletException, java.io.IOException
		    {
		        String action = req.getParameter("action");
		        // A missing action ends the request with an empty response, and any value not
		        // matched below (the comparison is case-sensitive) does the same.
		        if(action == null)
		        {
		        	return;
		        }
		        
		        if(action.equals("validateticket"))
		        {
		        	handleValidateTicket(req, res);
		        }
		        else if(action.equals("getVersionDetails"))
			    {
			    	getVersionDetails(req, res);
			    }
		        else if(action.equals("syncServerInfo"))
			    {
			    	syncPluginServerInfoToDC(req, res);
			    }
		        else if(action.equals("addRdsSummary"))
			    {
			    	addRdsSummary(req, res);
			    }
		        else if(action.equals("updateDCLicense"))
			    {
			    	updateDCLicense(req, res);
			    }
		        
		    }
		    
		    private void updateDCLicense(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		    	String license = request.getParameter("license");
		    	// The license is rejected when it is null, the literal text "null" in any case, or
		    	// empty; in that case no body is written at all.
		    	if(license != null && !(license.equalsIgnoreCase("null")) && (!license.equals("")))
		    	{
			    	DCUtil.getInstance().updateDCLicense(license);
					// Success is reported only after updateDCLicense returns, and any exception it
					// throws propagates out of the servlet instead of producing a Failed reply.
					response.setContentType("text/xml");
					PrintWriter out = response.getWriter();
					out.print("<DCUpdateStatus>");
					out.print("<Result>Success</Result>");
					out.print("</DCUpdateStatus>");
					out.close();
		    	}
			}
		    
		    private void addRdsSummary(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		    	try 
		    	{
			    	String wsIdStr = request.getParameter("wsIdStr");
			        String startTime = request.getParameter("startTime");
			        String endTime = request.getParameter("endTime");
			        String clientIP = request.getParameter("clientIP");
			        String userId= request.getParameter("userId");
			        Properties rdsSummaryProps = new Properties();
			        // Properties is a Hashtable, so a missing endTime, wsIdStr, clientIP or userId
			        // makes put throw, which lands in the catch and yields Failed. A missing
			        // startTime instead goes through String.valueOf and is stored as the text
			        // "null".
			        rdsSummaryProps.put("ENDTIME", endTime);
			        rdsSummaryProps.put("STARTTIME", String.valueOf(startTime));
			        rdsSummaryProps.put("wsIdStr", wsIdStr);
			        rdsSummaryProps.put("clientIP", clientIP);
			        rdsSummaryProps.put("userId", userId);
			        DataObject  rdsDO = AssetUtil.getInstance().addRDSSummary(rdsSummaryProps,true);
			        String workOrderId = request.getParameter("workOrderId");
			        // Linking the summary to a work order swallows its own errors, so the reply
			        // below still says Success even if that link was not stored.
			        updateWorkOrderToRDSSummary(workOrderId,rdsDO);
			        response.setContentType("text/xml");
					PrintWriter out = response.getWriter();
					out.print("<DCUpdateStatus>");
					out.print("<Result>Success</Result>");
					out.print("</DCUpdateStatus>");
					out.close();
		    	}
		    	catch(Exception e)
		    	{
		    		// Any failure while reading parameters, adding the summary or writing the
		    		// reply is answered with the same XML shape carrying Failed.
		    		e.printStackTrace();
		    		response.setContentType("text/xml");
					PrintWriter out = response.getWriter();
					out.print("<DCUpdateStatus>");
					out.print("<Result>Failed</Result>");
					out.print("</DCUpdateStatus>");
					out.close();
		    	}
			}

			private void syncPluginServerInfoToDC(HttpServletRequest req,
						HttpServletResponse res) {
					try
					{
						// Order matters: the server info is stored and the plugin flags are
						// recorded before the config URL is built and sent. The URL gains
						// "&isPlugInMode=true", so getServerConfigURL must already hold a query
						// string.
						DCUtil.getInstance().updateDCServerInfo(req,res);
						DCUtil.addOrUpdateDCPluginOption("true");
						ServiceDeskUtil.addOrUpdateGlobalConfig("DESKTOPCENTRAL", "DC_MDM_PLUGIN_MODE", "true");
						StringBuffer url = DCUtil.getInstance().getServerConfigURL();
						url.append("&isPlugInMode=");
						url.append("true");
						logger.log(Level.WARNING, "syncPluginServerInfoToDC()  url : "+url.toString());
						DCUtil.getInstance().updateSDPServerConfigToDC(url);
					}
					catch(Exception e)
					{
						e.printStackTrace();
						// On failure only the status becomes 500; on success the status stays at
						// its default and neither path writes a body.
						res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
			}


			private void updateWorkOrderToRDSSummary(String workOrderId, DataObject rdsDO) {
				try
				{
					// The link is written only when a work order id was given and the summary
					// DataObject has rows; otherwise nothing happens.
					if(workOrderId != null && rdsDO != null && !rdsDO.isEmpty())
					{
						DataObject WOToRDSSummaryDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
						Row rdsSummaryRow = rdsDO.getRow("RdsSummary");
						Row WOToRDSSummary = new Row("WOToRDSSummary");
						WOToRDSSummary.set("SUMMARYID", rdsSummaryRow.get("SUMMARYID"));
						// A non-numeric workOrderId makes new Long throw NumberFormatException,
						// which the catch below only logs.
						WOToRDSSummary.set("WORKORDERID", new Long(workOrderId));
						WOToRDSSummaryDO.addRow(WOToRDSSummary);
						DataAccessUtil.getInstance().add(WOToRDSSummaryDO);
						logger.log(Level.WARNING,"updateWorkOrderToRDSSummary()  Sucessfully added WORKORDERID {0}  SUMMARYID {1} ",new Object[]{workOrderId,rdsSummaryRow.get("SUMMARYID")});
					}
				}
				catch(Exception e)
				{
					logger.log(Level.WARNING,"updateWorkOrderToRDSSummary() Exception ",e);
				}
			}

			private void handleValidateTicket(HttpServletRequest req,  
					HttpServletResponse res) throws ServletException, java.io.IOException
		    {
		    	String ticket = req.getParameter("ticket");
		    	// The validation result is sent in the java.util.Properties text format, headed by
		    	// the comment line given to store.
		    	Properties credential = SDPAuthenticationUtil.getInstance().validateTicket(ticket);
		    	 ServletOutputStream out = res.getOutputStream();
			        credential.store(out,"Ticket validation result");
		    }
		    
		   
		    private void getVersionDetails(HttpServletRequest req,  
		    		HttpServletResponse res) throws ServletException, java.io.IOException
		    {
		    	try
		    	{
			    	SDDataManager sdm = SDDataManager.getInstance();
			    	// The values are concatenated into the XML as they are, without escaping, and
			    	// isMSP is printed as true or false.
			    	String productName = sdm.getProductName(req);
			    	String productVersion = sdm.getReleaseNumber();
			    	String buildNumber = sdm.getBuildNumber();
				       logger.log(Level.SEVERE,"getVersionDetails() invoked ");
				        res.setContentType("text/xml");
				        PrintWriter out = res.getWriter();
				        out.print("<SDPVersionDetails>");
				        out.print("<productName>"+productName+"</productName>");
				        out.print("<productVersion>"+productVersion+"</productVersion>");
				        out.print("<buildnumber>"+buildNumber+"</buildnumber>");
				        out.print("<isMSP>"+ServiceDeskUtil.getInstance().isMSPLicense()+"</isMSP>");
				        out.print("</SDPVersionDetails>");
				        out.close();
		    	}
		    	catch(Exception e)
		    	{
		    		logger.log(Level.WARNING,"getVersionDetails() Exception ",e);
		    		// The error reply holds only buildnumber set to Error and does not set a
		    		// content type.
		    		PrintWriter out = res.getWriter();
			        out.print("<SDPVersionDetails>");
			        out.print("<buildnumber>Error</buildnumber>");
			        out.print("</SDPVersionDetails>");
			        out.close();
		    	}
		    }
}
