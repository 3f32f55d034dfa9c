/*
 * Handles the service desk's Ajax calls for Zoho Reports uploads by dispatching on the action
 * request parameter to one of three branches: instant upload, saving the upload schedule, or
 * saving the retention policy. Each branch works through the shared singletons ZRDataUploadUtil
 * and ZRConfigurationController. A user id must be resolved before any branch runs, and every
 * reply is a localized message written as UTF-8 text/xml.
 */
package com.calvodex.servicedesk.zreports.servlet;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.zreports.controller.ZRConfigurationController;
import com.calvodex.servicedesk.zreports.form.ZRConfigurationDefForm;
import com.calvodex.servicedesk.zreports.utils.ZRDataUploadUtil;

import java.io.PrintWriter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Servlet is used to schedule data upload from SDP to zoho reports.
 * Also to save the retention policy for old data in zoho reports.
 * Instant upload to create snap shot of SDP data to Zoho reports.
 * 
 *
 */

public class ZRAJaxServlet extends HttpServlet{
    
	private static Logger logger  ;
	   
    static{
        logger = Logger.getLogger(ZRAJaxServlet.class.getName());
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        // If the bundle lookup throws, bnd stays null and any later getString call throws too, so
        // control ends in the outer catch with no reply written.
        ResourceBundle bnd = null;
        logger.log(Level.INFO," ZRAJaxServlet's doPost called ... ");
        try{
        	bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			}catch(Exception e){
			e.printStackTrace();
		}
        try{            
        	
        	ZRDataUploadUtil zrDataUtil = ZRDataUploadUtil.getInstance();
        	ZRConfigurationController zrController = ZRConfigurationController.getInstance();
            String action = request.getParameter("action");
            
            // A user id of -1 triggers a credential reload from the request; if the reload fails,
            // the session is invalidated and the method returns before the content type or any
            // body is set.
            if( ServiceDeskUtil.getInstance().getUserId() == -1L) {
                if(!ServiceDeskUtil.getInstance().reloadCredentials(request)) {
                    logger.log(Level.SEVERE,"AjaxFilter - unable to reload user credential - NOT proceeding further");     
                    request.getSession().invalidate();
                    return;
                }
            }
            
            logger.log(Level.INFO,"ZRAjaxServlet - post reload - loggeduserid is " + ServiceDeskUtil.getInstance().getUserId());
            
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            
            PrintWriter out = response.getWriter();
            
            // The action is trimmed before matching; a null or unmatched action writes nothing.
            if(action != null && action.trim().equals("zrUploadNow")) {
            	try{
            		/**
            		 * To upload immediate data to Zoho Reports tool from SDP data.
            		 */
            		logger.log(Level.INFO, "ZRAjaxServlet >> zrUploadNow");
            		
            		// An upload starts only while the controller's status string is not Running,
            		// compared ignoring case; the reply is the literal Running followed by the
            		// util's message.
            		if(zrController != null && !zrController.isZRToolRunning().equalsIgnoreCase("Running")){
            			String message = zrDataUtil.invokeInstantSyncRegularUpload(bnd);
            			out.print("Running"+message);
            		}else{  /* Zoho reports data uploading is already running.
            		 */
            			out.print(bnd.getString("sdp.admin.zreports.uploadnow.already.running"));
            		}
            		out.close();
            	}catch(Exception e){
            		String message = bnd.getString("sdp.admin.zreports.uploadnow.exception");
            		// The exception text is appended to the localized message in the system log,
            		// while the client receives only the localized message.
            		ServiceDeskUtil.getInstance().populateSystemLog("ZReports", "Zreports_Integ", message+e.getMessage(), "INFO",
            				2, 4);
            		out.print(message);
            		out.close();
            		e.printStackTrace();
            	}
            }
            else if(action != null && action.trim().equals("zrSaveScheduleInfo")){
            	/** To save the scheduling info from SDP to Zoho reports tool.
            	 * It will Schedule data uploading daily at particular time
            	 * or daily after few hours repeatedly.
            	 */
            	try{
            		logger.log(Level.INFO, "ZRAjaxServlet >> zrSaveScheduleInfo");
            		// A fresh form carries just the three schedule fields, and the same form is
            		// stored as configuration before the schedule is rebuilt from it.
            		ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();
            		zrConfigForm.setEveryDayType( request.getParameter("everyDayType"));
            		zrConfigForm.setEveryDayTime(request.getParameter("everyDayTime"));
            		zrConfigForm.setEveryDayHour( request.getParameter("everyDayHour"));
                
            		logger.log(Level.INFO, "Storing ZR schedule info in Zoho reports configuraiton Table");
            		zrDataUtil.saveZRConfigDetails(zrConfigForm);
                
            		logger.log(Level.INFO, "Rescheduling the Zoho reports modified data population schedule");
            		zrDataUtil.saveZRSchedule(zrConfigForm);
    			
            		// The reply reflects only the request parameters, not what was saved: type
            		// Repeat with an hour other than None, or type At with a time other than None,
            		// yields the saved message. Anything else, such as At with time None or a
            		// missing type, yields the disabled message.
            		if("Repeat".equalsIgnoreCase(request.getParameter("everyDayType")) && !"None".equalsIgnoreCase(request.getParameter("everyDayHour"))){
            			out.print(bnd.getString("sdp.admin.zreports.schedule.saved.success"));
            		}
            		else if("At".equalsIgnoreCase(request.getParameter("everyDayType")) && !"None".equalsIgnoreCase(request.getParameter("everyDayTime"))){
            			out.print(bnd.getString("sdp.admin.zreports.schedule.saved.success"));
            		}
            		else{
            			out.print(bnd.getString("sdp.admin.zreports.schedule.disabled.success.messsage"));
            		}
            		out.close();
            	}catch(Exception e){
            		String message = bnd.getString("sdp.admin.zreports.schedule.notsaved.exception");
            		ServiceDeskUtil.getInstance().populateSystemLog("ZReports", "Zreports_Integ", message+e.getMessage(), "INFO",
            				2, 4);
            		out.print(message);
            		out.close();
    				e.printStackTrace();
            	}
            }
            else if(action != null && action.trim().equals("zrSaveRetentionPolicy")){
            	/**
            	 * Saves the retention policy month and reschedules the retention policy schedule.
            	 */
                
            	try{
            		logger.log(Level.INFO, "ZRAjaxServlet >> zrSaveRetentionScheduleInfo");
            		// Only the month is set here, so the saved configuration and the retention
            		// schedule both come from that single value, and success is reported once both
            		// calls return.
            		ZRConfigurationDefForm zrConfigForm = new ZRConfigurationDefForm();
            		zrConfigForm.setRetentionPolicyMonth(request.getParameter("month"));
                
            		logger.log(Level.INFO, "Storing ZR Retention schedule info in Zoho reports configuraiton Table");
            		zrDataUtil.saveZRConfigDetails(zrConfigForm);

            		logger.log(Level.INFO,"Rescheduling the Retention policy schedule info");
            		zrDataUtil.saveZRRetentionSchedule(zrConfigForm);
            		out.print(bnd.getString("sdp.admin.zreports.schedule.saved.success"));
            		out.close();
            	}catch(Exception e){
            		String message = bnd.getString("sdp.admin.zreports.schedule.notsaved.exception");
            		ServiceDeskUtil.getInstance().populateSystemLog("ZReports", "Zreports_Integ", message+e.getMessage(), "INFO",
            				2, 4);
            		out.print(message);
            		out.close();
            		e.printStackTrace();
            	}
            }
        }catch(Exception e){
            // Failures outside the branch handlers, including reading a message from a null
            // bundle, are only printed, so the client receives no body.
            e.printStackTrace();
        }
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response){
        // GET requests are handled the same way as POST, so every action works by either method.
        doPost(request,response);
    }
    
}
