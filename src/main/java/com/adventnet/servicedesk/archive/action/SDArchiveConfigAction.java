/*
 * Handles the admin page for request archive and deletion settings. Only users in the
 * DataArchiveConfig role get past the first check. A request carrying a save value must be a POST;
 * it persists the rule and schedule settings, saves archive exceptions when either schedule is
 * enabled, and adds a success message. Every request that passes the role check then reloads the
 * form from stored settings and fills request attributes: criteria and column lists, exception
 * lists, and the last and next archive times. Any exception becomes a failure message, and the
 * display screen is still returned.
 */
package com.adventnet.servicedesk.archive.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.archive.form.SDArchiveConfigForm;
import com.adventnet.servicedesk.archive.util.SDArchiveConfigUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveRuleUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SDArchiveConfigAction extends Action {
	
	Logger logger = Logger.getLogger(SDArchiveConfigAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			 HttpServletResponse response) throws Exception {
		try{
			// Set before the role check, so the tab name is present even on the AuthError forward.
			request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
			
			SDArchiveConfigForm configForm = (SDArchiveConfigForm) form;
		
			if(!request.isUserInRole("DataArchiveConfig")){
				return  mapping.findForward("AuthError");
			}
			
			String save = configForm.getSave();		   
			String enableArchive = configForm.getEnableArchiveSchedule();
			String enableDeletion = configForm.getEnableDeletionSchedule();
			boolean isScheduleEnabled = false;
			
			// A non-null save value marks a form submission; without it the action only displays
			// the stored settings.
			if(save != null)
			{ 
			   // Rejects a save sent with any method other than POST.
			   if (! "POST".equalsIgnoreCase(request.getMethod())){
				   return mapping.findForward("AuthError");   
			   }
			   
			   logger.log(Level.INFO, "Going to Save Archive Rule : {0}", configForm);
			   
			   //Save Archive Rule / Schedule related details 
			   saveArchiveRuleAndSettings(configForm);
			   // Uses the checkbox values read before saving; exceptions are saved only when at
			   // least one schedule value was submitted.
			   if(enableArchive != null || enableDeletion != null )
			   {
				   saveArchiveExceptions(configForm,request);//Save Archive Exceptions  
			   } 
			   String successMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.archive.adminSetup.saveSuccessMsg");
			   ServiceDeskUtil.addSuccessMessage(request, successMsg);
			}
			
		   // Overwrites the form with the stored settings, so the page shows what was persisted
		   // rather than what was posted.
		   setArchiveRuleAndSettings(configForm);
		  
		   // The returned flag decides below whether the next archive time is looked up at all.
		   if(("true").equals(configForm.getEnableArchiveSchedule()) || ("true").equals(configForm.getEnableDeletionSchedule())){
			   request.setAttribute("ARCHIVE_ENABLED", "false");
			   isScheduleEnabled = true; 
		   }
		   
		   setRuleCriteriaList(request);
		   setRequestColumnsList(request);
		   setMatchingCriteriaList(request);
		   setArchiveExceptions(request,configForm);
		   setArchiveTimeDetails(request,isScheduleEnabled);   
		   // Reset so that a later save reschedules only if the page sets this back to "true".
		   configForm.setStartDateChanged("false");   
		}catch(Exception e){
			 // Also reached when saving fails, so a partial save is reported as a failure while
			 // the page is still rendered.
			 String failureMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.archive.adminSetup.saveErrorMsg");
			 ServiceDeskUtil.addFailureMessage(request, failureMsg, true);
			 logger.log(Level.SEVERE, "Exception @  execute of  SDArchiveConfigAction: {0}", e.getMessage());
		     e.printStackTrace();
		}
		return mapping.findForward("displayScreen");
	}

	/**
	 * Each criteria map is turned into a list stored on the request under the given attribute name
	 * for the page to render.
	 */
	private void setRuleCriteriaList(HttpServletRequest request) throws Exception{
		
		LinkedHashMap statusCritTable =  SDArchiveConfigUtil.getInstance().getAllStatusCriteria(request);
		ServiceDeskUtil.getAsArrayList(statusCritTable, request, "statusCriteriaList", false); 
	
		LinkedHashMap dateCritTable =  SDArchiveConfigUtil.getInstance().getAllDateCriteria(request);
		ServiceDeskUtil.getAsArrayList(dateCritTable, request, "dateCriteriaList", false);
	
		LinkedHashMap durationCritTable =  SDArchiveConfigUtil.getInstance().getAllDurationCriteria(request);
		ServiceDeskUtil.getAsArrayList(durationCritTable, request, "durationCriteriaList", false);
		
		LinkedHashMap delDurationCritTable =  SDArchiveConfigUtil.getInstance().getAllDeletionDurationCriteria(request);
		ServiceDeskUtil.getAsArrayList(delDurationCritTable, request, "delDurationCriteriaList", false);
	}
	
	private void setRequestColumnsList(HttpServletRequest request) throws Exception{
		Hashtable ht = SDArchiveConfigUtil.getInstance().getRequestColumnsList(request);
		ServiceDeskUtil.getAsArrayList(ht, request, "requestColumnsList");
	}
	
	private void setMatchingCriteriaList(HttpServletRequest request) throws Exception{	
		Hashtable ht = SDArchiveConfigUtil.getInstance().getMatchingCriteriaList(request);
		ServiceDeskUtil.getAsArrayList(ht, request, "matchingCriteriaList");
	}
	
	/**
	 * Persists the settings first, then adjusts the schedule. When both schedule values are null,
	 * the schedule is disabled and a disabled entry is logged. Otherwise a log message is built,
	 * and the schedule is changed only if the start date was marked as changed.
	 */
	private void saveArchiveRuleAndSettings(SDArchiveConfigForm configForm) throws Exception{
		
		SDArchiveConfigUtil.getInstance().saveArchiveRuleAndSettings(configForm);
		Long ownerId = HdServiceDeskUtil.getInstance().getUserId();
		String logType = "Info";
		String logAction = "Update";
		String probCause = null;
		
		String enableSchedule = configForm.getEnableArchiveSchedule();
		String enableDeletionSchedule = configForm.getEnableDeletionSchedule();
		if(enableSchedule == null && enableDeletionSchedule == null){
			logger.log(Level.INFO, "Going to Disable Archvie/Deletion Schedule");	
			SDArchiveConfigUtil.getInstance().disableDataArchvieSchedule();			
			String logMessage = "Deletion Schedule : Disabled , Archive Schedule : Disabled. ";			
			SDArchiveUtil.getInstance().addArchiveLog(ownerId, logMessage, probCause, logType, logAction);
		}else{
			// Both values present gives "both enabled"; otherwise a non-null archive value gives
			// "archive only"; the remaining case is "deletion only".
			String logMessage = ((enableSchedule != null && enableDeletionSchedule != null)) ? "Deletion Schedule : Enabled , Archive Schedule : Enabled. ":
				( enableSchedule != null)? "Archive Schedule : Enabled. , Deletion Schedule : Disabled " :
					 "Deletion Schedule : Enabled , Archive Schedule : Disabled. ";
					logMessage += "Schedule Configurations Saved/Updated. ";
			logger.log(Level.INFO, "configForm.getStartDateChanged() : {0}", configForm.getStartDateChanged());		
			if(("true").equals(configForm.getStartDateChanged())){
				logger.log(Level.INFO, "Going to Configure Archive/Deletion Schedule");	
				// The interval is given in days and stored in hours, so 7 gives 168. A null or
				// non-numeric interval throws NumberFormatException, which execute turns into the
				// failure message.
				int interval =  Integer.parseInt(configForm.getInterval());
				Long intervalInHours = new Long(interval*24);
				String startDate = configForm.getStartDate();
				String hrsStr = configForm.getHrs();
				String minStr = configForm.getMins();
				
				// Blank hours or minutes default to 0, so an empty time field schedules the start
				// at midnight.
				if(hrsStr == null || hrsStr.isEmpty()){
					hrsStr = "0";
				}
				if (minStr == null || minStr.isEmpty() ){
					minStr = "0";
				}
				
				int hours =  Integer.parseInt(hrsStr);
				int minutes =  Integer.parseInt(minStr);
				
				GregorianCalendar cal = new GregorianCalendar(Locale.US);
				// No locale is passed, so month abbreviations in the start date are parsed in the
				// JVM default locale.
				SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");	
				cal.setTime(sdf.parse(startDate));
				
				// With hours "14" and minutes "30", the parsed day becomes 14:30:00 and is
				// formatted as "yyyy-MM-dd HH:mm:ss" for the scheduler.
				cal.set(Calendar.HOUR_OF_DAY, hours);
				cal.set(Calendar.MINUTE, minutes);
				cal.set(Calendar.SECOND, 0);
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String startDateStr =  sdf.format(cal.getTime());
				
				SDArchiveConfigUtil.getInstance().enableDataArchvieSchedule(startDateStr, intervalInHours);
				logMessage += "Schedule Enabled/Rescheduled at "+startDateStr+" (Interval: "+interval+" days)";
			}
			// Written whether or not the schedule was rescheduled.
			SDArchiveUtil.getInstance().addArchiveLog(ownerId, logMessage, probCause, logType, logAction);	
		}
	}
	
	private void setArchiveRuleAndSettings(SDArchiveConfigForm configForm) throws Exception{
		SDArchiveConfigUtil.getInstance().setArchiveRuleAndSettings(configForm);
	}	
	
	private void saveArchiveExceptions(SDArchiveConfigForm configForm,HttpServletRequest request) throws Exception{
		SDArchiveConfigUtil.getInstance().saveArchiveExceptions(request,configForm);	
	}
	
	/**
	 * Each exception list is set as an attribute only when it is non-empty. Any error here is
	 * logged and swallowed, so the page still renders without the lists.
	 */
	private void setArchiveExceptions(HttpServletRequest request, SDArchiveConfigForm configForm) throws Exception{	
		try{
			ArrayList exceptionsList = SDArchiveRuleUtil.getInstance().getExceptionsList("REQUESTS_ARCHIVE");
			if(exceptionsList.size() > 0){
				request.setAttribute("EXCEPTION_LIST",exceptionsList);
				logger.log(Level.INFO, "exceptionsList size - archive  @ setArchiveExceptions(...) : {0}", exceptionsList.size());
			}
			
			exceptionsList = SDArchiveRuleUtil.getInstance().getExceptionsList("REQUESTS_DELETION");
			if(exceptionsList.size() > 0){
				request.setAttribute("DELETION_EXCEPTION_LIST",exceptionsList);
				logger.log(Level.INFO, "exceptionsList size - deletion @ setArchiveExceptions(...) : {0}", exceptionsList.size());
			}
		}catch(Exception e){
			logger.log(Level.INFO, "Exception occurred while setArchiveExceptions method");
			e.printStackTrace();		
		}	
	}
	
	/**
	 * Both times default to " N/A ", and those defaults stay when no time is found. The last
	 * archive time is stored as a millisecond string and is parsed with new Long, which throws on
	 * a non-numeric value.
	 */
	private void setArchiveTimeDetails(HttpServletRequest request, boolean isArchiveEnabled) throws Exception{		
		String lastArchiveTime = " N/A ";
		String nextArchiveTime = " N/A ";
		
		String lastArcTimeInMs = SDArchiveConfigUtil.getInstance().getLastArchiveTime();
		if(lastArcTimeInMs != null){
			lastArchiveTime = SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),new Long(lastArcTimeInMs),nextArchiveTime);
		}
		
		// Next run time comes from the scheduled archive task
		DataObject schTaskDO = AdminUtil.getInstance().getExistingTask("DataArchiveTemplate");
		// The next time comes from the existing DataArchiveTemplate task's Task_Input row, and is
		// read only when a schedule is enabled.
		if(!schTaskDO.isEmpty() && schTaskDO.containsTable("Task_Input")){
			Row row = schTaskDO.getFirstRow("Task_Input");	
			if(row != null && isArchiveEnabled){			
			   Date nextDate = (Date)row.get("SCHEDULE_TIME");
			   if(nextDate != null){
				   GregorianCalendar cal = new GregorianCalendar(Locale.US); 
				   cal.setTime(nextDate);			   
				   nextArchiveTime = SDUtil.getTimeAsString(HdServiceDeskUtil.getInstance().getUserId(),new Long(cal.getTimeInMillis()),nextArchiveTime);
			    }
			}
		}else{
			logger.log(Level.INFO, "schTaskDO is NULL @ setArchiveRuleAndSettings ");
		}		
		
		// Both attributes are always set, falling back to " N/A " when no time was found.
		request.setAttribute("LAST_ARCHIVE_TIME", lastArchiveTime);
		request.setAttribute("NEXT_ARCHIVE_TIME", nextArchiveTime);
	}
}
