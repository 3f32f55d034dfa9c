/*
 * Creates, loads, edits and deletes scheduled report deliveries for the report scheduling page,
 * based on the request mode. handleSchedule reads four report permissions and passes them to
 * handleOperations, which routes on the mode string. A save runs saveDetails, then
 * handleCalendarScheduling, then one of the scheduleReport* builders, which passes Properties to
 * CalendarScheduler.addSchedule; saveReportSchedule then writes a ReportScheduleTask row keyed by
 * the INSTANCE_ID of the new Task_Input row. Loading for edit goes the other way: Task_Input gives
 * the schedule id, the Composite chain gives every linked schedule, and the Calendar and Periodic
 * rows fill the form. Times are converted from the user's zone when saved (flag true) and back
 * when loaded (flag false), except for monthly schedules.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.reports.form.ReportSchedulerForm;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportRequestScheduler 
{
  /**
   * Used only for the notification-disabled messages and for failures while parsing the report id
   * during delete.
   */
  private static Logger logger = Logger.getLogger(ReportRequestScheduler.class.getName());
  /**
   * Looks up the view, create, modify and delete report permissions for this request and returns
   * what handleOperations returns. Null means the response body has already been written, as in
   * save and delete.
   */
  public String handleSchedule(String mode,String forward,Long userId,Long instanceId,
                               HttpServletRequest req,HttpServletResponse res,ReportSchedulerForm rhf)
                               throws Exception
  {
  	  SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
	  Boolean canView = sdAuthUtil.isUserPermitted(req,"ViewReports");
      Boolean canCreate = sdAuthUtil.isUserPermitted(req,"CreateReports");
      Boolean canModify  = sdAuthUtil.isUserPermitted(req,"ModifyReports");
      Boolean canDelete = sdAuthUtil.isUserPermitted(req,"DeleteReports");
  	
      // The forward received here is returned unchanged by any branch that does not set its own.
      forward = handleOperations(mode,forward,userId,instanceId,req,res,rhf,
                                 canView,canCreate,canModify,canDelete);
      
      if(forward == null)
          return null; 
          
      return forward;
  } 
    
  /**
   * Routes on mode. "edit" and "new" return "schedule_page". "update" replaces an existing
   * schedule. "save" and "delete" write a plain-text body and return null. Every one of these
   * branches also needs canView to be true, so without view permission any mode falls to the final
   * else, which returns "failure".
   */
  public String handleOperations(String mode,String forward,Long userId,Long instanceId,
                               HttpServletRequest req,HttpServletResponse res,ReportSchedulerForm rhf,
                               Boolean canView,Boolean canCreate,Boolean canModify,Boolean canDelete)
                               throws Exception
  {
   	  Long report_Id = null;  
      Long folder_Id = null;
      HashMap hashFolderNames = null;
      Object folder_Name = null;
      Object report_Name = null;
     
      // Computed once because both the edit/new branch and the fallback branch report a missing
      // outgoing mail server.
      boolean isOutgoingMailConfigured = ServiceDeskUtil.getInstance().isOutgoingMailConfigured();
      
      // The form's report name field holds the numeric report id. The name and folder looked up
      // here appear only in the audit log text, and a non-numeric value makes Long.parseLong throw
      // NumberFormatException.
      if(rhf.getReportName()!=null)
      {
        report_Id = Long.parseLong(rhf.getReportName());     
        HashMap hashReport = ReportUtil.getInstance().getReportInformation(report_Id);
        report_Name = hashReport.get("REPORT_NAME");
         
        // Reports without a FOLDER_ID leave folder_Id and folder_Name null, and the log text then
        // shows "null" for them.
        if(hashReport.get("FOLDER_ID") != null)
        {
          folder_Id = (Long)hashReport.get("FOLDER_ID");
          hashFolderNames = CustomReportUtil.getInstance().getFolderNames(folder_Id);
          folder_Name = hashFolderNames.get(folder_Id.toString());
        }      
      }
      
      // Prepares the schedule page. In edit mode it also loads the stored task row and calendar
      // settings, so the form opens with the existing values.
      if(("edit".equals(mode) || "new".equals(mode)) && canView)  
      {
          Long folderId = null;
          if(req.getParameter("folder_id") != null){
        	  folderId = new Long(req.getParameter("folder_id"));
          }

          // Folder details are fetched with no folder filter, so the page gets the user's full
          // report tree.
          req.setAttribute("report_home_view",
                           CustomReportUtil.getInstance().getReportFolderDetails(null,null,userId));
          
          if("edit".equals(mode))
          {
            req.setAttribute("instance_id",instanceId);
            setReportDetails(req,instanceId);
            getScheduleDetails(rhf,instanceId);
          }
          
          // A missing mail server does not block the page. A localized error text is set and the
          // page still renders.
          if(!isOutgoingMailConfigured)
          {
              req.setAttribute("error", ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.common.mail.serverErr"));
          }
          
          // Only a new schedule preselects the report passed in the request.
          if(req.getParameter("report_id") != null && "new".equals(mode)){
        	  req.setAttribute("selectedreport_id",req.getParameter("report_id"));
          }        
          
          forward = "schedule_page";		  		  
      }
      else if("update".equals(mode) && canView)  
      {
			System.out.println("Inside deletting..."+instanceId);
            // Editing is allowed to holders of the modify permission and to the schedule's owner,
            // as decided by isScheduleAccessible. An unknown instance gives an empty details map,
            // which only a permission holder can pass.
            if(instanceId!=null && isScheduleAccessible(getScheduleReportDetails(instanceId),userId,canModify))
            {
            	  HashMap details = getScheduleReportDetails(instanceId);

                  // The old schedule chain must be removed before a new one is created, because an
                  // edit creates a new calendar schedule and instance instead of changing the old
                  // one.
                  deleteExistingCalendarSchedules(getScheduleID(instanceId));
                  // The schedule is saved under the stored owner id, not the editing user, so an
                  // edit by another user keeps the original owner. The returned instance id
                  // differs from the old one, so the log records both.
                  Long instance = saveDetails(rhf,(Long)details.get("ownerid"),instanceId);
                  
                  // The owner is mailed only when the template's ISENABLED flag is true. This call
                  // passes true as the first flag, and the delete branch passes false.
                  Boolean isent = NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification").getFirstRow("NotificationContent").getBoolean("ISENABLED");
                  if(isent) {
                	  ReportUtil.getInstance().sendMailNotification(details,true,false,userId); 
                  }else {
                	  logger.log(Level.INFO, "SDAdmin has configured as not to send mail. Hence Technician is not notified");
                  }
                  // The trailing numbers are shared with the other audit calls: edit ends in 3?
                  // No: edit uses 2, 2, add uses 2, 1 and delete uses 2, 3.
                  ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Schedule Reports", 
		   				"Report schedule edited \nOld InstanceID: "+instanceId+"\nNew InstanceID: "+instance+
		   			"\nReport ID: "+rhf.getReportName()+"\nReport Name: "+report_Name+"\nFolder ID: "+folder_Id+"\nFolder Name: "+folder_Name+"\nOwner Id: "+details.get("ownerid"), 
		   				"Edit initiated", 2, 2);
            }    
      }
      else if("save".equals(mode) && canView)  
      {
          // Any failure while saving is printed, then sent to the client through showErrorMessage.
          // Returning null stops the caller from forwarding over the response that has already
          // been written.
          Long instance = null;
          System.out.println("Entering saving.....");
          try
          {
              // The current user becomes the owner. A non-null instanceId makes saveDetails delete
              // that instance's schedule chain first.
              instance = saveDetails(rhf,userId,instanceId);
              
              ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Schedule Reports", 
		   				"Report schedule added \nInstanceID: "+instance+"\nReport ID: "+report_Id+"\nReport Name: "+report_Name+"\nFolder ID: "+folder_Id+"\nFolder Name: "+folder_Name, 
		   				"New Schedule initiated", 2, 1);
          }
          catch(Exception e)
          {
              e.printStackTrace();
              ReportUtil.getInstance().showErrorMessage(res,e);      
              return null;
          }

          // The client reads this plain-text body as the result, so no forward is returned.
          PrintWriter pout = res.getWriter();
          pout.print("Schedule information saved successfully!!!");
          pout.close(); 
         
          return null;
      }
      else if("delete".equals(mode) && canView)  
      {
    	  // The response body is the text "true" or "false". It becomes true only when the access
    	  // check, deletion, notification and audit log all finish, because any exception is
    	  // caught and leaves false.
    	  Boolean deleted = new Boolean(false);
       
          
          try
          {
            if(instanceId != null && isScheduleAccessible(getScheduleReportDetails(instanceId),userId,canDelete))
            {
            	HashMap details = getScheduleReportDetails(instanceId);
                // Report name and folder are read before the delete, because getScheduleName reads
                // the Schedule row that deleteExistingCalendarSchedules removes.
                String scheduleName = getScheduleName(getScheduleID(instanceId));
                HashMap hashReport = null;
                if(scheduleName != null){
	            		
                	try{
                		String[] scheduleSplit = scheduleName.split("_");
                		// Schedule names are built in saveDetails as
                		// userId_type_reportId_timestamp, so index 2 is the report id. For a name
                		// starting "5_Daily_301_", the id is 301. If parsing fails, report_Id
                		// keeps the value taken from the form.
                		report_Id = Long.parseLong(scheduleSplit[2]);
                	}
                	catch(Exception e){
                		logger.log(Level.SEVERE,"Exception while splitting the report name to obtain the id"+e);
                	}
                	
                	// Runs even when the split failed, using whatever report_Id holds at that
                	// point.
                	hashReport	= ReportUtil.getInstance().getReportInformation(report_Id);
                	report_Name = hashReport.get("REPORT_NAME");
                }
                if(hashReport != null && hashReport.get("FOLDER_ID") != null)
                {
                  folder_Id = (Long)hashReport.get("FOLDER_ID");
                  hashFolderNames = CustomReportUtil.getInstance().getFolderNames(folder_Id);
                  folder_Name = hashFolderNames.get(folder_Id.toString());
                }
            	// The Task_Input lookup is repeated here. The schedule and its composite
            	// sub-schedules are removed in one delete.
            	deleteExistingCalendarSchedules(getScheduleID(instanceId));
            	Boolean isent = NotificationFactory.getInstance().getNotificationDetails("Report_EditDelete_Notification").getFirstRow("NotificationContent").getBoolean("ISENABLED");
            	  if(isent) {
            		  ReportUtil.getInstance().sendMailNotification(details,false,false,userId);
            	  }else {
            		  logger.log(Level.INFO, "SDAdmin has configured as not to send mail. Hence Technician is not notified");
            	  }
            	ServiceDeskUtil.getInstance().populateSystemLog("Reports", "Schedule Reports", 
		   				"Report schedule deleted \nInstanceID: "+instanceId+"\nReport ID: "+report_Id+"\nReport Name: "+report_Name+"\nFolder ID: "+folder_Id+"\nFolder Name: "+folder_Name+"\nOwner Id: "+details.get("ownerid"), 
		   				"Delete initiated", 2, 3);
            	// Set only after every earlier step has succeeded, so a partial failure still
            	// reports false.
            	deleted = new Boolean(true);
            }
          }
          catch(Exception e)
          {
              e.printStackTrace();
          }

          PrintWriter pout = res.getWriter();
          pout.print(deleted);
          pout.close(); 

          return null;
      }
     
      else
      {
    	// Here the error attribute is the flag "true", not the localized message set by the
    	// edit/new branch.
    	if(!isOutgoingMailConfigured){
  		   req.setAttribute("error","true");
  		}
    	
    	req.removeAttribute("model");
    	  // Without view permission, the user's report properties are cleared, the folder tree is
    	  // rebuilt and "failure" is returned. With view permission and an unhandled mode, control
    	  // falls through and the incoming forward is returned.
    	  if(!canView)
  	      {
  	    	ReportUtil.getInstance().clearUserProperties(userId);
  	  	    req.setAttribute("folder_names",CustomReportUtil.getInstance().getFolderNames(userId,true));
  	  	    
  	  	    Long folderId = null;
  	          if(req.getParameter("folder_id") != null){
  	        	  folderId = new Long(req.getParameter("folder_id"));
  	          }
  	  	    req.setAttribute("report_home_view",
  											CustomReportUtil.getInstance().getReportFolderDetails(null,folderId,userId));
  	        return "failure";
  	      }
      }
      
      return forward;
  }
 
  /**
   * Grants access when the permission flag is Boolean.TRUE; a null flag counts as false. Otherwise
   * access needs a non-null user whose id equals the map's "ownerid". For example, user 7 with
   * ownerid 7 passes, while an empty map from an unknown instance fails.
   */
  private boolean isScheduleAccessible(HashMap details,Long userId,Boolean hasPermission)
  {
      if(Boolean.TRUE.equals(hasPermission))
      {
          return true;
      }
      return userId != null && details != null && userId.equals(details.get("ownerid"));
  }
 
  /**
   * Returns the SCHEDULE_NAME of the first matching Schedule row, or null when the id has no row.
   */
  private String getScheduleName(Long scheduleID) throws Exception
  {
      String scheduleName = null;
      SelectQuery sq = new SelectQueryImpl(new Table("Schedule"));
      sq.addSelectColumn(new Column("Schedule","SCHEDULE_NAME"));
      sq.addSelectColumn(new Column("Schedule","SCHEDULE_ID"));
      Criteria c = new Criteria(new Column("Schedule","SCHEDULE_ID"),scheduleID, QueryConstants.EQUAL);        
      sq.setCriteria(c);
    
      DataObject dObject = ResourcesUtil.getInstance().get(sq);
      LinkedHashMap list = new LinkedHashMap();
      if(dObject.containsTable("Schedule"))
      {
          Iterator it = dObject.getRows("Schedule");   
          if(it.hasNext())
          { 
              Row userRow = (Row)it.next();             
              scheduleName = (String)userRow.get("SCHEDULE_NAME");
          }
      }
      return scheduleName;
  }
  
  /**
   * Collects the root schedule id and, for each Composite row, both sub-schedule ids. It then
   * follows SUB_SCHEDULE_ID1 as the next root. For example, root 10 with composite (11,12), and 11
   * with composite (13,14), deletes 10, 11, 12, 13 and 14 in one IN criteria.
   */
  private void deleteExistingCalendarSchedules(Long scheduleID) throws Exception
  {
      Vector v = new Vector();
      v.add(scheduleID);
      Long[] tmp = null;
      // The loop ends when getScheduleIDs returns null, meaning the current id has no Composite
      // row.
      while((tmp=getScheduleIDs(scheduleID)) != null)
      {
          v.add(tmp[0]);v.add(tmp[1]);
          scheduleID = tmp[0];
      }
      
      Criteria c = new Criteria(new Column("Schedule","SCHEDULE_ID"), v.toArray(), QueryConstants.IN);
      ResourcesUtil.getInstance().delete(c);
  }
  
  /**
   * Returns the first Composite row's two sub-schedule ids as a two-element array, or null when
   * there is none. Callers rely on null to stop walking the chain.
   */
  public Long[] getScheduleIDs(Long scheduleID) throws Exception
  {
      Long l[] = new Long[2];
     
      SelectQueryImpl sql = new SelectQueryImpl(new Table("Composite"));
     
      Column column = new Column("Composite","SCHEDULE_ID");
      Criteria cri = new Criteria(column,scheduleID,QueryConstants.EQUAL);
      sql.setCriteria(cri);
      sql.addSelectColumn(new Column("Composite","*"));
      DataObject dObject = ResourcesUtil.getInstance().get(sql);
      
      if(dObject.containsTable("Composite"))
      {
          Iterator it = dObject.getRows("Composite");
          if(it.hasNext())
          {
              Row userRow = (Row)it.next();
              l[0] = (Long)userRow.get("SUB_SCHEDULE_ID1");
              l[1] = (Long)userRow.get("SUB_SCHEDULE_ID2");
              return l;
          }
      }
      
      return null;
  }

  /**
   * Task_Input links a task instance to its schedule. The method returns null when the instance
   * has no row.
   */
  private Long getScheduleID(Long instanceId) throws Exception
  {
      Long scheduleID = null;
   
      Column column = new Column("Task_Input","INSTANCE_ID");
      Criteria cri = new Criteria(column,instanceId,QueryConstants.EQUAL);
      DataObject dObject = ResourcesUtil.getInstance().get("Task_Input",cri);
   
      if (dObject.containsTable("Task_Input"))
      {
          Iterator it = dObject.getRows("Task_Input");
          if (it.hasNext())
          {
              Row userRow= (Row) it.next();
              scheduleID = (Long)userRow.get("SCHEDULE_ID");
          }
      }
      return scheduleID;
  }
 
  /**
   * Does nothing and returns null when the form has no report id. Otherwise it removes any
   * existing schedule for instanceId, builds a unique schedule name and schedules the report. The
   * returned value is the new task instance id.
   */
  private Long saveDetails(ReportSchedulerForm ssf,Long userId,Long instanceId) throws Exception
  { 
      Long instance = null;
      String reportId = ssf.getReportName();
      
      if(reportId!=null)
      {   
          if(instanceId!=null)
          {
              deleteExistingCalendarSchedules(getScheduleID(instanceId));
          }
         
          String schType = ssf.getScheduleType();
          
          // Reports whose REPORTTYPE_ID is 2 are scheduled with isTransactionRequired false, and
          // every other type with true.
          String reportTypeId = DBUtilities.getInstance().getResultObject("CustomReport_Details", new Criteria(Column.getColumn("CustomReport_Details", "REPORTID"), reportId, QueryConstants.EQUAL), "REPORTTYPE_ID").toString();
          Boolean isTransactionRequired = Boolean.TRUE;
          if("2".equalsIgnoreCase(reportTypeId)){
        	  isTransactionRequired = Boolean.FALSE;
          }
          SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_hh_mm_s");
          // The underscore-separated layout matters, because the delete branch recovers the report
          // id from field index 2 of this name.
          String scheduleName = userId+"_"+schType+"_"+reportId+"_"+df.format(new Date(System.currentTimeMillis()));
          System.out.println( " schType = "+schType);
          instance = handleCalendarScheduling(scheduleName,schType,ssf,userId,isTransactionRequired);
      }
      return instance;
  }
  
  /**
   * Builds the schedule for the chosen type and then writes the task row. For Once, Daily and
   * Weekly, the entered time is first converted from the user's zone (last argument true), and the
   * converted values are written back into the form. An unknown type, or a null result from
   * addSchedule, raises "Unable to save schedule".
   */
  private Long handleCalendarScheduling(String scheduleName,String schType,ReportSchedulerForm ssf,
                                        Long userId,Boolean isTransactionRequired)
                                        throws Exception
  {
      Long instance = null;
      DataObject dObj = null;
      
      // Once and Daily get back a date string in yyyy-MM-dd, which is reformatted to dd-MM-yyyy
      // before the CalendarScheduler day, month and year helpers split it.
      if(schType.equals("Once"))
      {
          HashMap modifiedDate = ReportUtil.getInstance().convertTimeForZone(ssf.getOnceDate(),ssf.getOnceHours(),ssf.getOnceMinutes(),userId,true);
          GregorianCalendar modifiedTime = (GregorianCalendar)modifiedDate.get("modifiedtime");
          
          ssf.setOnceHours(modifiedTime.get(Calendar.HOUR_OF_DAY));
          ssf.setOnceMinutes(modifiedTime.get(Calendar.MINUTE));
          ssf.setOnceDate((String)modifiedDate.get("modifieddate"));

          Integer hours = ssf.getOnceHours();
          Integer minutes = ssf.getOnceMinutes();
          String date = ssf.getOnceDate();
        
          date = (String)modifiedDate.get("modifieddate");
          // The date string is parsed as yyyy-MM-dd into epoch milliseconds and then formatted
          // again as dd-MM-yyyy.
          Long dateL = new Long(DateTime.dateInLong(date,"yyyy-MM-dd"));
          date = DateTime.longdateToString(dateL.longValue(),"dd-MM-yyyy");
          
        
          dObj = scheduleReportOnce(scheduleName,hours,minutes,date,isTransactionRequired);
      }
      else if(schType.equals("Daily"))
      {
          HashMap modifiedDate = ReportUtil.getInstance().convertTimeForZone(ssf.getDailyDate(),ssf.getDailyHours(),ssf.getDailyMinutes(),userId,true);
          GregorianCalendar modifiedTime = (GregorianCalendar)modifiedDate.get("modifiedtime");
          
          ssf.setDailyHours(modifiedTime.get(Calendar.HOUR_OF_DAY));
          ssf.setDailyMinutes(modifiedTime.get(Calendar.MINUTE));
          ssf.setDailyDate((String)modifiedDate.get("modifieddate"));

          Integer hours = ssf.getDailyHours();
          Integer minutes = ssf.getDailyMinutes();
          String date = ssf.getDailyDate();
          
          Long dateL = new Long(DateTime.dateInLong(date,"yyyy-MM-dd"));
          date = DateTime.longdateToString(dateL.longValue(),"dd-MM-yyyy");
          
         
          dObj = scheduleReportDaily(scheduleName,hours,minutes,date,isTransactionRequired);
      }
      else if(schType.equals("Weekly"))
      { 
    	  // The weekly conversion returns both a converted time and a replacement list of selected
    	  // days, and both are stored back into the form before scheduling.
    	  HashMap convertedWeeklyTime =  ReportUtil.getInstance().convertTimeForWeeklySchedule(ssf.getWeeklyHours(), ssf.getWeeklyMinutes(),ssf.getSelectedDays(),userId, true);
    	  GregorianCalendar modifiedTime = (GregorianCalendar)convertedWeeklyTime.get("modifiedtime");
    	 
    	  ssf.setWeeklyHours(modifiedTime.get(Calendar.HOUR_OF_DAY));
    	  ssf.setWeeklyMinutes(modifiedTime.get(Calendar.MINUTE));
    	  ssf.setSelectedDays((String[])convertedWeeklyTime.get("modifieddays"));
        
          Integer hours = ssf.getWeeklyHours();
          Integer minutes = ssf.getWeeklyMinutes();
          String[] daysOfWeek = ssf.getSelectedDays();
        
          dObj = scheduleReportWeekly(scheduleName,hours,minutes,daysOfWeek,isTransactionRequired);
      }
      else if(schType.equals("Monthly"))
      {   
          // Monthly schedules use the entered hours and minutes without zone conversion, which
          // matches setMonthlyDetails, which also reads them back unconverted.
          Integer hours = ssf.getMonthlyHours();
          Integer minutes = ssf.getMonthlyMinutes();
          String[] months = ssf.getSelectedMonths();
        
          String monthlyPerform = ssf.getWeekOrDay();
          String dayOfWeek = null;
          String dayOfMonth = null;
          System.out.println("The Monthly Perform : "+monthlyPerform);     
          // "WeekDay" supplies a day of week and "Day" supplies a day of month. Any other value
          // leaves both null, and scheduleReportMonthly then adds neither key.
          if(monthlyPerform.equals("WeekDay"))
          {
              dayOfWeek = ssf.getDayOfWeek();
          }          
          else if(monthlyPerform.equals("Day"))
          {
              dayOfMonth = ssf.getDayOfMonth();         
          }
          dObj = scheduleReportMonthly(scheduleName,hours,minutes,monthlyPerform,months,dayOfWeek,dayOfMonth,isTransactionRequired);
      }
      // Only a successful addSchedule result produces the ReportScheduleTask row.
      if(dObj!=null)
      {
          instance = saveReportSchedule(dObj,userId,ssf.getReportName(),ssf.getTo(),ssf.getSubject(),
                                        ssf.getMessage(),scheduleName,ssf.getFormat(),ssf.getAccount(),ssf.getSite());
      }  
      else
      {
          throw new Exception("Unable to save schedule");
      }
      return instance;
  }
 
  /**
   * Describes a one-time run of the ScheduledReportTemplate workflow. timeOfDay comes from
   * CalendarScheduler.getConvertedTime, and the dd-MM-yyyy date is split into day, month and year
   * properties.
   */
  private DataObject scheduleReportOnce(String scheduleName,Integer hours,Integer minutes,String date,Boolean isTransactionRequired)
  {           
      Properties prop = new Properties();
      prop.put("workflowName","ScheduledReportTemplate");
      prop.put("scheduleName",scheduleName);
      prop.put("scheduleType","Once");
      prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hours,minutes));
      prop.put("dateOfMonth",CalendarScheduler.getDayOfDate(date));
      prop.put("monthOfYear",CalendarScheduler.getMonthOfDate(date));
      prop.put("yearOfDecade",CalendarScheduler.getYearOfDate(date));
      prop.put("isTransactionRequired", isTransactionRequired);
      
      CalendarScheduler scheduler = new CalendarScheduler();
      
      return scheduler.addSchedule(prop);
  }
    
  /**
   * Uses the same keys as the one-time schedule except scheduleType. The date here gives the day
   * the daily repetition starts from.
   */
  private DataObject scheduleReportDaily(String scheduleName,Integer hours,Integer minutes,String date,Boolean isTransactionRequired)
  {
      
      Properties prop = new Properties();
      prop.put("workflowName","ScheduledReportTemplate");
      prop.put("scheduleType","Daily");
      prop.put("scheduleName",scheduleName);
      prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hours,minutes));          
      prop.put("dateOfMonth",CalendarScheduler.getDayOfDate(date));
      prop.put("monthOfYear",CalendarScheduler.getMonthOfDate(date));
      prop.put("yearOfDecade",CalendarScheduler.getYearOfDate(date));
      prop.put("isTransactionRequired", isTransactionRequired);
      
      CalendarScheduler scheduler = new CalendarScheduler();
      
      return scheduler.addSchedule(prop);
  }
      
  /**
   * Weekly schedules carry a time and a list of days but no date. daysOfWeek must be non-null,
   * because its length drives the copy loop.
   */
  private DataObject scheduleReportWeekly(String scheduleName,Integer hours,Integer minutes,String[] daysOfWeek,Boolean isTransactionRequired)
  {
      Properties prop = new Properties();
      prop.put("workflowName","ScheduledReportTemplate");
      prop.put("scheduleType","Weekly");
      prop.put("scheduleName",scheduleName);
      prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hours,minutes));
      prop.put("isTransactionRequired", isTransactionRequired);
      
      // The selected days are copied from the array into an ArrayList for the daysOfWeek property.
      ArrayList daysOfWeekList = new ArrayList();
    
      for(int i=0;i<daysOfWeek.length;i++)
      {
          daysOfWeekList.add(daysOfWeek[i]);
      }
    
      prop.put("daysOfWeek",daysOfWeekList);
      
      CalendarScheduler scheduler = new CalendarScheduler();
      
      return scheduler.addSchedule(prop);
  }
      
  /**
   * Monthly schedules carry the selected months as an ArrayList, plus either dayOfWeek or
   * dateOfMonth depending on dayType.
   */
  private DataObject scheduleReportMonthly(String scheduleName,Integer hours,Integer minutes,String dayType,String[] months,String dayOfWeek,String dayOfMonth,Boolean isTransactionRequired)
  {
      Properties prop = new Properties();
      prop.put("workflowName","ScheduledReportTemplate");
      prop.put("scheduleType","Monthly");
      prop.put("isTransactionRequired", isTransactionRequired);
      prop.put("scheduleName",scheduleName);
      prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hours,minutes));
        
      ArrayList monthsList = new ArrayList();
        
      for(int i=0;i<months.length;i++)
      {
          monthsList.add(months[i]);
      }
      
      prop.put("monthsList",monthsList);
    
      // The property key depends on dayType, so the scheduler sees only one of the two day rules.
      if(dayType.equals("WeekDay"))
      {
          prop.put("dayOfWeek",dayOfWeek);
      }
      else if(dayType.equals("Day"))
      {
          prop.put("dateOfMonth",dayOfMonth);
      }
    
      CalendarScheduler scheduler = new CalendarScheduler();
      
      return scheduler.addSchedule(prop);
  }
  
  /**
   * Reads the first Task_Input row of the DataObject returned by addSchedule. That row's
   * INSTANCE_ID keys the new ReportScheduleTask row and is returned; the method returns null when
   * there is no Task_Input row. reportId must be numeric for new Long to succeed.
   */
  protected Long saveReportSchedule(DataObject spTaskInput,Long userId,String reportId,String mailId,String subject,String message,String scheduleName,String format,String accountId,String site)
  throws Exception
  { 
      String tableName = "ReportScheduleTask";  
      
      Long instance = null;
     
      // A result without a Task_Input table writes nothing, and the method returns null.
      if(spTaskInput.containsTable("Task_Input"))
      {
          Iterator it = spTaskInput.getRows("Task_Input"); 
          if(it.hasNext())
          {		  
              Row userRow = (Row)it.next();						
		       
              Row rst = new Row(tableName);
			  rst.set("INSTANCE_ID",(Long)userRow.get("INSTANCE_ID"));
			  instance = (Long)userRow.get("INSTANCE_ID");	  
              
			  rst.set("REPORTID",new Long(reportId));               
              rst.set("SCHEDULENAME",scheduleName);      
              rst.set("MAILID",mailId);              
              rst.set("OWNERID",userId);      
              // A null message is stored as an empty string and a null subject as "[no subject]",
              // so the mail fields are never null.
              rst.set("MESSAGE",message == null ? "" : message);
              rst.set("SUBJECT",subject == null ? "[no subject]" : subject); 
              rst.set("REPORT_TYPE",format); 
              
              DataObject DO = ResourcesUtil.getInstance().constructDataObject();
              DO.addRow(rst);
              ResourcesUtil.getInstance().add(DO);
          }
      }
      return instance;
  }
  
  /**
   * Loads the task row for the instance and exposes it to the page as "schedule_general_info".
   * Nothing is set when the instance has no row.
   */
  protected void setReportDetails(HttpServletRequest req,Long instanceId) throws Exception
  {
      String tableName = "ReportScheduleTask";
      SelectQueryImpl sql = new SelectQueryImpl(new Table(tableName));
     
      sql.addSelectColumn(new Column(tableName,"TASKID"));   
      sql.addSelectColumn(new Column(tableName,"INSTANCE_ID"));    
      sql.addSelectColumn(new Column(tableName,"SCHEDULENAME"));        
      sql.addSelectColumn(new Column(tableName,"REPORTID"));                 
      sql.addSelectColumn(new Column(tableName,"MAILID")); 
      sql.addSelectColumn(new Column(tableName,"SUBJECT"));
      sql.addSelectColumn(new Column(tableName,"MESSAGE"));        
      sql.addSelectColumn(new Column(tableName,"REPORT_TYPE"));
    
      Column column = new Column(tableName,"INSTANCE_ID");
      Criteria cri = new Criteria(column,instanceId,QueryConstants.EQUAL);
      
      sql.setCriteria(cri);
      DataObject dObject = ResourcesUtil.getInstance().get(sql);
    
      if(dObject.containsTable(tableName))
      {
          Iterator it = dObject.getRows(tableName);   
          if(it.hasNext())
          { 
              Row userRow = (Row)it.next();
              if(userRow!=null)
                  req.setAttribute("schedule_general_info",userRow);
          }
      }
  }
      
  /**
   * Calendar settings are read first and periodic settings second, so an enabled periodic schedule
   * overrides the type chosen from the calendar rows.
   */
  private void getScheduleDetails(ReportSchedulerForm rhf,Long instanceId) throws Exception
  {
      Long scheduleId = getScheduleID(instanceId);
      getCalendarDetails(rhf,scheduleId);
      getPeriodicDetails(rhf,scheduleId);
  }
    
  /**
   * Acts only when the schedule has a Periodic row. The type becomes "Periodic" only if
   * CalendarScheduler reports the schedule as enabled, but the interval is copied into the form
   * either way.
   */
  private void getPeriodicDetails(ReportSchedulerForm ssf,Long scheduleID) throws Exception
  {
      DataObject periodicDo = getPeriodicDO(scheduleID);
      if(!periodicDo.isEmpty())
      {
          Row periodicRow = periodicDo.getFirstRow("Periodic");
          if(CalendarScheduler.isScheduleEnabled(getScheduleName(scheduleID)))
          {
              ssf.setScheduleType("Periodic");
          }
          
          Long interval = (Long)periodicRow.get("TIME_PERIOD");
          if(interval.toString() != null)
          {
              long inter = interval;
              // TIME_PERIOD is divided by 24 with integer division. For example, 48 becomes "2"
              // and 36 becomes "1".
              inter = inter/24;
              ssf.setScheduleInterval(new Long(inter).toString());
          }
      }
  }
    
  /**
   * Joins Schedule to Periodic on SCHEDULE_ID with an inner join, so the result is empty when the
   * schedule has no Periodic row.
   */
  private DataObject getPeriodicDO(Long scheduleID) throws Exception
  {
      String table0 = "Schedule";
      String table1 = "Periodic";
     
      SelectQuery sq = new SelectQueryImpl(new Table(table0));
      sq.addSelectColumn(new Column(table0,"*"));
      sq.addSelectColumn(new Column(table1,"*"));
    
      Criteria c = new Criteria(new Column(table0,"SCHEDULE_ID"), scheduleID,QueryConstants.EQUAL);        
    
      sq.setCriteria(c);
    
      String[] base = new String[]{"SCHEDULE_ID"};
      // The same SCHEDULE_ID column name is used on both sides of the join.
      Join j0 = new Join(table0,table1,base,base,Join.INNER_JOIN);
       
      sq.addJoin(j0);
    
      DataObject periodicDO = ResourcesUtil.getInstance().get(sq);
      return periodicDO;
  }
  
  private void getCalendarDetails(ReportSchedulerForm rhf,Long scheduleID) throws Exception
  {
	  System.out.println("getCalendarDetails");
      DataObject calendarDo = getCalendarDO(scheduleID);
      getConfiguredScheduleDetails(rhf,calendarDo);
  }
  
  /**
   * Walks the Composite chain in the same way as deleteExistingCalendarSchedules, then fetches the
   * Calendar rows of every collected schedule. A weekly or monthly schedule can return several
   * rows, one per day or month.
   */
  private DataObject getCalendarDO(Long scheduleID) throws Exception
  {
      Vector v = new Vector();
      v.add(scheduleID);
      Long[] tmp = null;
      
      // Each Composite row adds both sub-schedule ids, and the first one becomes the next id to
      // look up.
      while((tmp=getScheduleIDs(scheduleID)) != null)
      {
          v.add(tmp[0]);v.add(tmp[1]);
          scheduleID = tmp[0];
      }
      
      String table0 = "Schedule";
      String table1 = "Calendar";
      
      SelectQuery sq = new SelectQueryImpl(new Table(table0));
      sq.addSelectColumn(new Column(table0,"*"));
      sq.addSelectColumn(new Column(table1,"*"));
     
      Criteria c = new Criteria(new Column(table0,"SCHEDULE_ID"), v.toArray(), QueryConstants.IN);        
     
      sq.setCriteria(c);
      
      String[] base = new String[]{"SCHEDULE_ID"};
      Join j0 = new Join(table0,table1,base,base,Join.INNER_JOIN);
      
      sq.addJoin(j0);
      System.out.println("QUERY = "+RelationalAPI.getInstance().getSelectSQL(sq));
      return ResourcesUtil.getInstance().get(sq);
  }
  /**
   * The type is chosen from the first Calendar row, and the form is left untouched when there is
   * none. REPEAT_FREQUENCY values other than Daily, Weekly, Monthly and Yearly are treated as
   * Once.
   */
  private void getConfiguredScheduleDetails(ReportSchedulerForm form,DataObject calendarDO) throws Exception
  {
	  System.out.println("getConfiguredScheduleDetails");
      Iterator it = calendarDO.getRows("Calendar");
     
      if(it.hasNext())
      {
          Row calendarRow = (Row)it.next();
          String repeat_frequency = (String) calendarRow.get("REPEAT_FREQUENCY");
          System.out.println("repeat_frequency = "+repeat_frequency);
          
          if(repeat_frequency.equalsIgnoreCase("Daily"))
          {
              form.setScheduleType("Daily");
              setDailyDetails(form, calendarDO);
          }
          else if(repeat_frequency.equalsIgnoreCase("Weekly"))
          {
              // A weekly-frequency row with MONTH_OF_YEAR -1 is a plain weekly schedule. Any other
              // month value marks a monthly schedule stored with weekly frequency, so it is loaded
              // through setMonthlyDetails.
              String testString = ((Integer)calendarRow.get("MONTH_OF_YEAR")).toString();
              if(testString.equals("-1"))
              {
                  form.setScheduleType("Weekly");
                  setWeeklyDetails(form,calendarDO);
              }
              else
              {
                  form.setScheduleType("Monthly");
                  setMonthlyDetails(form,calendarDO);
              }
          }
          else if(repeat_frequency.equalsIgnoreCase("Monthly") || 
                  repeat_frequency.equalsIgnoreCase("Yearly"))
          {
              form.setScheduleType("Monthly");
              setMonthlyDetails(form,calendarDO);
          }
          else
          {
              form.setScheduleType("Once");	
              setOnceDetails(form, calendarDO);
          }
      }
  }
  /**
   * Rebuilds the one-time date and time from the Calendar row, converted back into the current
   * user's zone (last argument false). It returns an empty string on success or an error text on
   * any exception, and the caller ignores the value.
   */
  private String setOnceDetails(ReportSchedulerForm ssf,DataObject calendarDO) 
  {
	  try{
		  Long userId = ServiceDeskUtil.getInstance().getUserId();
		  Row calendarRow=calendarDO.getRow("Calendar");
		  // TIME_OF_DAY holds seconds since midnight.
		  long time_Of_Day=Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
		  String date = getDateInReqFormat(calendarRow);

		  // For example, 52200 seconds gives h = 52200 / 3600 = 14 and m = (52200 % 3600) / 60 =
		  // 30.
		  int h=(int)time_Of_Day/3600;
		  int m=(int)(time_Of_Day%3600)/60;
		  Integer hour=new Integer(h);
		  Integer min=new Integer(m);
		  HashMap modifiedDate = ReportUtil.getInstance().convertTimeForZone(date,hour,min,userId,false);
		  GregorianCalendar modifiedTime = (GregorianCalendar)modifiedDate.get("modifiedtime");

		  date = (String)modifiedDate.get("modifieddate");
		  ssf.setOnceDate(date);
		  ssf.setOnceHours(modifiedTime.get(Calendar.HOUR_OF_DAY));
		  ssf.setOnceMinutes(modifiedTime.get(Calendar.MINUTE));

		  return "";
	  } catch(Exception ex){
		  return "Error occurred while trying to add schedule";
	  }
  }
  /**
   * Builds a yyyy-MM-dd string from the Calendar row and pads single-digit days and months with a
   * leading zero. For example, day 7 becomes "07".
   */
  private static String getDateInReqFormat(Row calendarRow) throws Exception{
	    String day=calendarRow.get("DATE_OF_MONTH").toString();
	    if(day.length()==1)
	    {
	    	day="0"+day;
	    }
	    Integer monthInt = ((Integer)calendarRow.get("MONTH_OF_YEAR"));
	    // MONTH_OF_YEAR is zero-based here, so stored 2 becomes "3" and then "03".
	    String month=monthInt+1+"";
	    if(month.length()==1)
	    {
	    	month="0"+month;
	    }
	    String year=calendarRow.get("YEAR_OF_DECADE").toString();
	    String date=year+"-"+month+"-"+day;
	    return date;
  }
  /**
   * Same steps as setOnceDetails, but the result goes into the daily fields. The date is the
   * stored start date in the user's zone.
   */
  private String setDailyDetails(ReportSchedulerForm ssf,DataObject calendarDO)  {
	  try{
		  Long userId = ServiceDeskUtil.getInstance().getUserId();
		  Row calendarRow = calendarDO.getRow("Calendar");
		  long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
		  String date = getDateInReqFormat(calendarRow);

		  int h = (int)time_Of_Day/3600;
		  int m = (int)(time_Of_Day%3600)/60;
		  Integer hour = new Integer(h);
		  Integer min = new Integer(m);

		  HashMap modifiedDate = ReportUtil.getInstance().convertTimeForZone(date,hour,min,userId,false);
		  GregorianCalendar modifiedTime = (GregorianCalendar)modifiedDate.get("modifiedtime");
		  date = (String)modifiedDate.get("modifieddate");
	      
		  ssf.setDailyDate(date);
		  ssf.setDailyHours(modifiedTime.get(Calendar.HOUR_OF_DAY));
		  ssf.setDailyMinutes(modifiedTime.get(Calendar.MINUTE));

		  return "";
	  } catch(Exception ex){
		  return "Error occurred while trying to add schedule";
	  }
  }
  /**
   * Each Calendar row contributes one DAY_OF_WEEK, and the time comes from the first row. Unused
   * slots of the seven-element array stay null. The days and time are converted back to the user's
   * zone together, and exactly seven rows also set the every-day flag.
   */
  private String setWeeklyDetails(ReportSchedulerForm ssf,DataObject calendarDO) {
	  System.out.println("Calling setWeeklyDetails");
	  try{
		  Long userId = ServiceDeskUtil.getInstance().getUserId();
		  String[] daysOfWeek = new  String[7];
		  Iterator iterator = calendarDO.getRows("Calendar");
		  Row calendarRow = (Row)iterator.next();
		  long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
		  int count = 0;
		  // The first row is read before the loop because it also supplies TIME_OF_DAY.
		  daysOfWeek[0] = ((Integer)calendarRow.get("DAY_OF_WEEK")).toString();

		  count++;
		  while(iterator.hasNext()){
			  calendarRow = (Row)iterator.next();
			  daysOfWeek[count] = ((Integer)calendarRow.get("DAY_OF_WEEK")).toString();
			  count++;
		  }

		  int h = (int)time_Of_Day/3600;
		  int m = (int)(time_Of_Day%3600)/60;
		  Integer hour = new Integer(h);
		  Integer min = new Integer(m);

		  HashMap modifiedWeeklyMap = ReportUtil.getInstance().convertTimeForWeeklySchedule(hour,min,daysOfWeek,userId,false);
		  GregorianCalendar servertime = (GregorianCalendar)modifiedWeeklyMap.get("modifiedtime");
		  String[] modifiedDaysOfWeek = (String[])modifiedWeeklyMap.get("modifieddays");

		  ssf.setWeeklyHours(servertime.get(Calendar.HOUR_OF_DAY));
		  ssf.setWeeklyMinutes(servertime.get(Calendar.MINUTE));
		  ssf.setSelectedDays(modifiedDaysOfWeek);
        
		  // Seven day rows mean every weekday was selected.
		  if (count == 7)
		  {
			  ssf.setEveryDay(true);
		  }

		  return "";
	  } catch(Exception ex){
		  return "Error occurred while trying to add schedule";
	  }
  }
  /**
   * Each Calendar row contributes one selected month, and the first row supplies the time and the
   * day rule. A DAY_OF_WEEK other than -1 selects "WeekDay"; otherwise a DATE_OF_MONTH other than
   * -1 selects "Day". Monthly times are not zone-converted, to match the save path.
   */
  private String setMonthlyDetails(ReportSchedulerForm ssf,DataObject calendarDO) {
	  System.out.println("Calling setMonthlyDetails");
	  try{
		  String[] selectedMonths = new String[12];
		  Iterator allMonthsIterator=calendarDO.getRows("Calendar");
		  Row calendarRow = (Row)allMonthsIterator.next();
		  long time_Of_Day = Long.parseLong(calendarRow.get("TIME_OF_DAY").toString());
		  Integer dayOfWeek =(Integer)calendarRow.get("DAY_OF_WEEK");
		  Integer dayOfMonth =(Integer)calendarRow.get("DATE_OF_MONTH");
		  // A null or -1 value means the rule is not used for that row.
		  if((dayOfWeek != null)&&(dayOfWeek.intValue() != -1)){
			  ssf.setWeekOrDay("WeekDay");
			  ssf.setDayOfWeek(dayOfWeek.toString());
		  } else if((dayOfMonth != null)&&(dayOfMonth.intValue() != -1)){
			  ssf.setWeekOrDay("Day");
			  Boolean useReverseDate=false;
			  // Looks for any row whose MONTH_OF_YEAR is not 1, and reads its USE_DATE_IN_REVERSE
			  // flag. useReverseDate stays false if every row has month 1.
			  Iterator nonFebMonths=calendarDO.getRows("Calendar",new Criteria(new Column("Calendar","MONTH_OF_YEAR"),new Integer(1),QueryConstants.NOT_EQUAL));
			  Row nonFebMonth=null;
			  if(nonFebMonths.hasNext()){
				  nonFebMonth=(Row)nonFebMonths.next();
				  useReverseDate=(Boolean)nonFebMonth.get("USE_DATE_IN_REVERSE");
			  }
			  // A reversed date on a month other than 1 restores day "31".
			  if(useReverseDate.booleanValue()){
				  ssf.setDayOfMonth("31");
			  } else if(((Boolean)calendarRow.get("USE_DATE_IN_REVERSE")).booleanValue() && !allMonthsIterator.hasNext()){
				  ssf.setDayOfMonth("29");
			  } else if(((Boolean)calendarRow.get("USE_DATE_IN_REVERSE")).booleanValue()){
				  ssf.setDayOfMonth(nonFebMonth.get("DATE_OF_MONTH").toString());
			  } else{
					  ssf.setDayOfMonth(dayOfMonth.toString());
			  }
		  }       
		  // The first month comes from the row already read. The loop continues on the same
		  // iterator for the remaining months.
		  int count = 0;
		  selectedMonths[0] = ((Integer)calendarRow.get("MONTH_OF_YEAR")).toString();
		  count++;
		  while(allMonthsIterator.hasNext())
		  {
			  calendarRow = (Row)allMonthsIterator.next();
			  selectedMonths[count] = ((Integer)calendarRow.get("MONTH_OF_YEAR")).toString();
			  count++;
		  }
		  int h = (int)time_Of_Day/3600;
		  int m = (int)(time_Of_Day%3600)/60;
		  Integer hour = new Integer(h);
		  Integer min = new Integer(m);
		  ssf.setMonthlyHours(hour);
		  ssf.setMonthlyMinutes(min);
		  ssf.setSelectedMonths(selectedMonths);

		  // Twelve month rows mean every month was selected.
		  if(count == 12){
			  ssf.setEveryMonth(true);
		  }
		  return "";
	  } catch(Exception ex){
		  return "Error occurred while trying to add schedule";
	  }
  }  
  
  /**
   * Returns ownerid, subject, message and report_name for the instance, taken from a DataObject
   * cached as "ScheduleReportsDO" and tied to the ReportScheduleTask table. If no row matches, the
   * map is empty, and if several match, the last one's values remain.
   */
  public HashMap getScheduleReportDetails(Long instanceId) throws Exception 
  {
		HashMap hashMap = new HashMap();
		List tableName = new ArrayList(1);
		tableName.add("ReportScheduleTask");
		// On a cache miss, the list is built with the schedule query for the current user id and
		// then cached, so later calls reuse it until the cache entry is dropped.
		DataObject scheduleReportsList = (DataObject)CacheManager.getCacheRepository().getFromCache("ScheduleReportsDO", tableName, true);
		if( scheduleReportsList == null ) {
			SelectQueryImpl sql = ReportUtil.getInstance().getScheduleSelectQuery(ServiceDeskUtil.getInstance().getUserId());
			scheduleReportsList = DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("ScheduleReportsDO",scheduleReportsList,tableName);
		} 
		// Filtering runs in memory over the cached DataObject, not as a new database query.
		Criteria cri = new Criteria(Column.getColumn("ReportScheduleTask", "INSTANCE_ID"), instanceId,QueryConstants.EQUAL);
		Iterator schTaskItr = scheduleReportsList.getRows("ReportScheduleTask",cri);
			
		// The report name is found by matching the task's REPORTID against the
		// CustomReport_Details rows held in the same cached DataObject.
		while(schTaskItr.hasNext()){
			Row row = (Row)schTaskItr.next();
			hashMap.put("ownerid", row.getLong("OWNERID"));
			hashMap.put("subject", row.getString("SUBJECT"));
			hashMap.put("message", row.getString("MESSAGE"));
			
			Criteria cri1 = new Criteria(Column.getColumn("CustomReport_Details","REPORTID"),row.getLong("REPORTID"),QueryConstants.EQUAL);
			Iterator reportItr = scheduleReportsList.getRows("CustomReport_Details",cri1);
			if(reportItr.hasNext()){
				Row row1 = (Row)reportItr.next();
				hashMap.put("report_name", row1.getString("REPORT_NAME"));
			}
		}
		return hashMap;
	}
}
