/*
 * Handles the email-settings form: it can test the incoming mail connection and report the
 * outcome, and then it either starts or stops scheduled mail fetching. To start fetching, it makes
 * sure a schedule named MailFetchingSchedule runs the MailFetchingTemplate task every
 * MAILFETCHINTERVAL of the incoming mail server. It creates the Schedule, Scheduled_Task and
 * Periodic rows when the schedule is missing, or brings the stored period in line when it exists,
 * and then enables the schedule's critical task input. To stop fetching, it disables that input
 * and leaves the rows in place. Each start or stop attempt goes to the system log, and every path
 * forwards to ConfigureEmail.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.FetchStatusForm;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FetchStatusAction extends Action {
   
    Logger logger=Logger.getLogger(FetchStatusAction.class.getName());
   
    public ActionForward execute(ActionMapping mapping , ActionForm form , HttpServletRequest request , HttpServletResponse response)throws Exception{

            logger.log(Level.INFO,"FSA Into the Fetchstatus action...");
	    FetchStatusForm fsf = (FetchStatusForm)form;
      
	    logger.log(Level.INFO,"Inside submit value");
	    String submitValue = fsf.getSubmit();
	    String connect = fsf.getConnect();
	  
	    logger.log(Level.INFO,"connect value : "+connect);
	    
	    boolean isStop = true;
	    String userName = HdServiceDeskUtil.getInstance().getLoginName();
	    // Holds the audit text written to the system log and logger for whichever branch runs.
	    StringBuffer delBuf = new StringBuffer();
	    
	    // The connection test does not depend on the submit value, so one request can both test
	    // the connection and start or stop fetching.
	    if(connect != null && connect.equals("Try Connection")){
	    	// A connresult of 1 means success; each negative code below has its own message, and
	    	// any other code leaves tryConnection unset. This call is outside the try, so its
	    	// exceptions propagate instead of becoming a failure message.
	    	int conRes = (Integer) MailUtilities.getInstance().tryFolderConnection(true).get("connresult");
	    	if(conRes != 1){
				if(conRes == -10) {
					request.setAttribute("tryConnection", "Error getting configuration values from database" );
				}else if(conRes == -20) {
					request.setAttribute("tryConnection", "Error getting store instance using protocol" );
				}else if(conRes == -30) {
					request.setAttribute("tryConnection", "Error connecting to store using the given details" );
				}else if(conRes == -31) {
					request.setAttribute("tryConnection", "Authentication Failed using the given username and password" );
				}else if(conRes == -32) {
					request.setAttribute("tryConnection", "Host unknown or not reachable. Try IP if needed" );
				}else if(conRes == -40) {
					request.setAttribute("tryConnection", "Error getting the mailbox on the store.  Check the following : \n \ta) The mailbox can be opened in READ/WRITE mode");
				}
			}else{
				request.setAttribute("tryConnection", "Connection Successful." );
			}
	    }
	    
	    // isStop starts as true, so a null submit value or one equal to the localized stop label
	    // stops fetching; any other non-null label starts or resumes it.
	    if(submitValue != null && !submitValue.equals(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.email.stopfetch"))){
	    	isStop = false;
	    }
	    try{
	    	
	    	if(!isStop){//Start/Resume mail fetching
	    		delBuf.append("User:"+userName+" trying to start mail fetching\n");
	    		HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings",delBuf.toString(),"",2,2);
	    		logger.log(Level.INFO,"Trying to start mail fetching by "+userName+":::: "+delBuf.toString());

                // The server's MAILFETCHINTERVAL becomes the Periodic TIME_PERIOD, both when the
                // schedule is created and when it is synced.
                DataObject serverDO = MailUtilities.getInstance().getIncomingMailServerDetails();
                Long schedule = (Long)serverDO.getFirstValue("IncomingMailServer", "MAILFETCHINTERVAL");

                //check for preodic schedule
                Criteria schCri = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), "MailFetchingSchedule",0);
                DataObject schDO = DataAccessUtil.getInstance().get("Schedule", schCri);
                logger.log(Level.INFO, "scheduler do::"+schDO);

                // An empty result means no schedule exists under this name, so the full set of
                // rows is built and added in one DataObject.
                if(schDO.isEmpty()){
                	//delete old schedule tasks
                    CalendarScheduler.deleteSchedule("MailFetchingSchedule");

                    logger.log(Level.INFO,"Going to add preodic schedule task : ");
                    DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
                    Row sRow = new Row("Schedule");
                    sRow.set("SCHEDULE_NAME", "MailFetchingSchedule");
                    dObject.addRow(sRow);
                    // Finds the task to run by its TASK_NAME, MailFetchingTemplate, which is the
                    // same template name passed when the input is enabled below.
                    Long woTemplateID = (Long) DBUtilities.getInstance().getResultObject("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "MailFetchingTemplate", 0), "TASK_ID");
                    Row scheduledWorkflowRow = new Row("Scheduled_Task");
                    // Scheduled_Task and Periodic both take SCHEDULE_ID from the new Schedule row,
                    // which links the three rows added together.
                    scheduledWorkflowRow.set("SCHEDULE_ID", sRow.get("SCHEDULE_ID"));
                    scheduledWorkflowRow.set("TASK_ID", woTemplateID);
                    scheduledWorkflowRow.set("OFFSET_MS",500);
                    scheduledWorkflowRow.set("TRANSACTION_TIME",18000);
                    dObject.addRow(scheduledWorkflowRow);
                    Row periodicRow = new Row("Periodic");
                    periodicRow.set("SCHEDULE_ID",sRow.get("SCHEDULE_ID"));
                    periodicRow.set("TIME_PERIOD",schedule);
                    dObject.addRow(periodicRow);
                    logger.log(Level.FINE,"Going to add schedule period : {0} ",dObject);

                    // The rows have to be stored before enableCriticalTaskInputForSchedule is
                    // called, because that call looks up the schedule by name.
                    ResourcesUtil.getInstance().add( dObject );
                    //enable the schedule's critical task input
                    CalendarScheduler.enableCriticalTaskInputForSchedule("MailFetchingSchedule", "MailFetchingTemplate");
                }
                else {
                    // For an existing schedule, the code finds its Periodic row through the
                    // SCHEDULE_ID of the first Schedule row.
                    DataObject periodicDO = DataAccessUtil.getInstance().get("Periodic",new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"),schDO.getFirstRow("Schedule").get("SCHEDULE_ID") ,0));
                    if(!periodicDO.isEmpty()){
                        Row periodicRow = periodicDO.getRow("Periodic");
                        // The period is written only when it differs. For example, a stored 300000
                        // and a configured 300000 cause no update. If no Periodic row exists,
                        // nothing is changed, but the input is still enabled.
                        if( !(schedule.equals(periodicRow.get("TIME_PERIOD"))) ){
                            periodicRow.set("TIME_PERIOD", schedule);
                            periodicDO.updateRow(periodicRow);
                            ResourcesUtil.getInstance().update(periodicDO);
                        }
                    }
                    CalendarScheduler.enableCriticalTaskInputForSchedule("MailFetchingSchedule", "MailFetchingTemplate");
                }
	    	}
	    	else{
	    		delBuf.append("User:"+userName+" trying to stop mail fetching\n");
	    		HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings",delBuf.toString(),"",2,2);
	    		logger.log(Level.INFO,"Trying to stop mail fetching by "+userName+":::: "+delBuf.toString());
	    		// Stopping only disables the critical task input, and the Schedule rows stay, so a
	    		// later start takes the existing-schedule branch.
	    		CalendarScheduler.disableCriticalTaskInputForSchedule("MailFetchingSchedule");

	    	}
	    }
	    catch( Exception e ){
                // Any error from the start or stop steps is logged and shown as a localized
                // failure message instead of being thrown, so the page still forwards to
                // ConfigureEmail.
                logger.log(Level.SEVERE,"Exception occurred while updating MailFetching ",e);
                HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Email Settings","Exception occurred while updating MailFetching",e.toString(),1,2);
                HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.email.fetchstatus.failure"), true); 
           } 
          
            return mapping.findForward("ConfigureEmail");
    }
}
