/*
 * Handles the reminder screen for adding, editing, viewing, deleting and closing or reopening
 * reminder tasks, each stored as a TaskTable row owned by the current user. A reminder can be
 * linked to a request, problem or change through a mapping row. When a reminder has a non-zero
 * remind-before value, a one-time calendar schedule is created for it. A TaskScheduleReminder row
 * records that schedule's INSTANCE_ID, which delete and edit use to find the old schedule and
 * remove it along with any sub-schedules chained through Composite rows.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.ReminderForm;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action that chooses one operation per request from the delRem, ischeck and remId
 * parameters and the submitted button label, in that order of precedence.
 */
public class ReminderAction extends Action
{

	private static Logger logger = Logger.getLogger(ReminderAction.class.getName());

	/**
	 * Returns a forward name such as "success", "operationresult" or "AuthError", with request
	 * attributes that tell the result page what to refresh. Returns null when a submit value
	 * matches neither the add nor the update label.
	 */
	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		ReminderForm remForm = (ReminderForm)form;
		String sub      = remForm.getSubmit();
		// Both labels come from the user's resource bundle with the HTML apostrophe entity turned
		// into a plain quote, so that they can be compared with the submitted button text.
		String AddButton = (ResourcesUtil.getInstance()).getResourceBundle(request).getString("sdp.home.reminderDisplay.add").replaceAll("&#39;","'");
		String EditButton = (ResourcesUtil.getInstance()).getResourceBundle(request).getString("sdp.common.update").replaceAll("&#39;","'");
		String remId = request.getParameter("remId");
		String delRem   = request.getParameter("delRem");
		String woId = request.getParameter("woId");
		String probId = request.getParameter("PROBLEMID");
		String chnId = request.getParameter("CHANGEID");
		String ischeck =request.getParameter("ischeck");
		// Used in the schedule name, so each schedule is tied to the acting user.
		String ownerId= HdServiceDeskUtil.getInstance().getUserId().toString();
		Criteria cr1 = null;
		String userType=HdServiceDeskUtil.getInstance().getUserType();

                // Requester users are refused every operation here, before any parameter is read
                // further.
                if(userType.equals("Requester")){
                   return mapping.findForward("AuthError");
                }
		if(remId!=null)
		{
			// new Long throws NumberFormatException when remId is not numeric. cr1 is reused below
			// as the TaskTable key for delete, status change, fetch and update.
			cr1     = new Criteria(Column.getColumn("TaskTable","TASKID"),new Long(remId),QueryConstants.EQUAL);
			logger.log(Level.FINE, "Criteria {0}" + cr1);
			// Delete, status toggle and update also require that the task row belongs to the
			// current user. If no row matches both TASKID and USERID, AuthError is returned.
			if(delRem!=null || ischeck!=null || EditButton.equals(sub))
			{
				Criteria ownCr = cr1.and(new Criteria(Column.getColumn("TaskTable","USERID"),HdServiceDeskUtil.getInstance().getUserId(),QueryConstants.EQUAL));
				if(DataAccessUtil.getInstance().get("TaskTable",ownCr).isEmpty())
				{
					return mapping.findForward("AuthError");
				}
			}
		}
		if(delRem!=null)
		{
			// The calendar schedule tied to the reminder is removed before the task row is
			// deleted, while its TaskScheduleReminder link can still be read.
			Criteria cr3 = new Criteria(Column.getColumn("TaskScheduleReminder", "TASKID"), new Long(remId), QueryConstants.EQUAL);
			DataObject remObj1 = DataAccessUtil.getInstance().get("TaskScheduleReminder",cr3);
			Row remRow1 = remObj1.getRow("TaskScheduleReminder");
			if(remRow1!=null) {
				String insId1 = remRow1.get("INSTANCE_ID").toString();
				if(insId1!=null)
				{
					deleteExistingCalendarSchedules(getScheduleID(insId1));
				} 
			}
			// Deletes the TaskTable row matched by cr1. A false result stops here with Failure and
			// no refresh hints.
			boolean isDel    = DBUtilities.getInstance().deleteRecord(cr1);
			if(isDel != true)
			{
				request.setAttribute("operationRes","Failure");
				return mapping.findForward("operationresult");
			}
			request.setAttribute("operationRes","success");	
			// The "from" page chooses how the result page refreshes: the reminder list view, the
			// header frame, a submit indicator, or by default just closing.
			String from = request.getParameter("from");
			if("AllReminders".equals(from)){
				request.setAttribute("refreshView","ShowRemindersList");
			}
			else if("Global".equals(from)){
				request.setAttribute("frameName","SDPHeaderFrame");
				request.setAttribute("frameURL","/jsp/Reminder.jsp");
			}
			else if("Common".equals(from)){
				request.setAttribute("submitIndicator","yes");
			}
			else{
				request.setAttribute("justClose","yes");
			}
			return mapping.findForward("operationresult");

		}
		// Only "Yes" (mark Closed) and "No" (reopen as Open) are handled here. Any other value, or
		// a missing remId, falls through to the form logic below.
		if(ischeck!=null && (ischeck.equals("Yes") || ischeck.equals("No")))
		{
			if(remId!=null){
			Hashtable htt = new Hashtable();
			if(ischeck.equals("Yes")){
				htt.put("STATUSID",ReminderAPIUtil.getInstance().getStatusId("Closed"));
			}
			else{
				htt.put("STATUSID",ReminderAPIUtil.getInstance().getStatusId("Open"));
			}
			boolean updatedRow = DBUtilities.getInstance().updateColumnStatus("TaskTable", htt, cr1);
			if(updatedRow!=true){
				request.setAttribute("operationRes","Failure");
			}
			else{
				request.setAttribute("operationRes","success");
			}
			return mapping.findForward("operationresult");
			}
		}
		// With no submit value the form is being opened. Given a remId, it is filled from the
		// stored task. Otherwise defaults are set: 11:00 and remind-before 0.
		if(sub==null)
		{

			if(remId!=null)
			{
				DataObject dObj = WorkOrderUtil.getInstance().getTaskDetails(new Long(remId));
				
				// An empty result means no task has this id, and a "Does not exist" result is
				// shown instead of the form.
				if(dObj.isEmpty())
				{
					request.setAttribute("operationName", "Reminder");
				        request.setAttribute("operationRes", "Does not exist");
				        return mapping.findForward("operationresult");
				}
				
				Row taskRow = dObj.getRow("TaskTable");
				 
                                Long workId = null;
                                Long proId = null;

                                Long changeId = null;
                                // A task is shown with at most one parent. Work order is checked
                                // first, then problem, then change.
                                if(dObj.containsTable("WorkOrderToTaskTable")){
                                   Row woRow = dObj.getRow("WorkOrderToTaskTable");
                                   workId = (Long)woRow.get("WORKORDERID");
                                }
                                else if(dObj.containsTable("ProblemToTaskTable")){
                                   proId = (Long)dObj.getFirstValue("ProblemToTaskTable","PROBLEMID");
                                   request.setAttribute("PROBLEMID",proId);
                                }
				else if(dObj.containsTable("ChangeDetailsToTaskTable")){
                                   changeId = (Long)dObj.getFirstValue("ChangeDetailsToTaskTable","CHANGEID");
                                   request.setAttribute("CHANGEID",changeId);
                                }
				String remTxt = (String)taskRow.get("TASKTEXT");
				String taskState = ReminderAPIUtil.getInstance().getStatusName((Long)taskRow.get("STATUSID"));
				Long   theDate = (Long)taskRow.get("TASKDATE");

				DateTime.longdateToString(theDate,"dd MMM yyyy,HH:mm:ss");
				String  timeStr   = DateTime.longdateToString(theDate,"HH:mm ");
				String theDate2 = taskRow.get("REMINDBEFORE").toString();
				// Date1 holds the raw long date as text, while Time1 holds its formatted HH:mm
				// part.
				remForm.setDate1(theDate+"");
				remForm.setTime1(timeStr);
				remForm.setRemText(remTxt);
				remForm.setTaskState(taskState);
				remForm.setDate2(theDate2);
				if(workId!=null)
				{
				  request.setAttribute("WORKORDERID",workId);
				}
				
			}
			else
			{
				remForm.setTime1("11:00");
				remForm.setDate2("0");
			}
			return mapping.findForward("success");
		}
		else if(sub.equals(AddButton) || sub.equals(EditButton))
		{
			String remDate     = remForm.getDate1();
			remForm.getTime1();
			String remText     = remForm.getRemText();
			String remDate2    = remForm.getDate2();
			// The reminder fires remind-before units earlier than the task date. For example, a
			// date value of 10,000,000 and remDate2 "3,600,000" give 6,400,000, and that instant's
			// hour and minute become the schedule time.
			Long   longDate    = new Long(DateTime.dateInLong(remDate));
            Long remday = new Long (remDate2);
			Long remday1 = longDate-remday;
			Date dateObj = new Date(remday1);
			// Calendar uses the default time zone and locale, so hrs and mins are local wall-clock
			// values. cal is also passed on to give the schedule its day, month and year.
			java.util.Calendar cal = Calendar.getInstance();
			cal.setTime(dateObj);
			int hrs = cal.get(Calendar.HOUR_OF_DAY);
			int mins = cal.get(Calendar.MINUTE);
            logger.log(Level.INFO, "Hrs : {0}, Mins : {1}, Month : {2}, Year : {3}", new Object[]{hrs, mins,cal.get(cal.MONTH),cal.get(cal.YEAR)});
			Long   userId      = HdServiceDeskUtil.getInstance().getUserId();
			String taskState   = remForm.getTaskState();


			// Collects the column values shared by add and update. The update path passes this map
			// straight to updateColumnStatus.
			Hashtable htt = new Hashtable();
			htt.put("TASKDATE",longDate);
			htt.put("TASKTEXT",remText);
			htt.put("USERID",userId);
			if(!remDate.equals("0")){
					htt.put("REMINDBEFORE",new Long(remDate2));
			}
			// A new reminder with no state defaults to Open. Otherwise the state name from the
			// form is turned into its status id.
			if(taskState==null){
				htt.put("STATUSID",ReminderAPIUtil.getInstance().getStatusId("Open"));
			}
			else{
				htt.put("STATUSID",ReminderAPIUtil.getInstance().getStatusId(taskState));
			}

			request.setAttribute("operationName","Add Reminder");

			if(sub.equals(AddButton))
			{
                DataObject taskTableObj = (ResourcesUtil.getInstance()).constructDataObject();

                // The new task row and any mapping rows go into one DataObject, so a single add
                // call stores them together. Each mapping row's TASKID is read from the task row
                // before that add.
                Row taskTableRow    = new Row("TaskTable");
				taskTableRow.set("TASKDATE", htt.get("TASKDATE"));
				taskTableRow.set("TASKTEXT", htt.get("TASKTEXT"));

				taskTableRow.set("USERID", htt.get("USERID"));
				taskTableRow.set("STATUSID", htt.get("STATUSID"));

				taskTableRow.set("REMINDBEFORE", htt.get("REMINDBEFORE"));
				taskTableRow.set("MODULE","General");
				taskTableObj.addRow(taskTableRow);

				// Each parent parameter adds its own mapping row and overwrites MODULEID. When
				// several are present, the order request, problem, change decides the final
				// MODULEID.
				if(woId!=null)
				{
			          Row mappingRow = new Row("WorkOrderToTaskTable");
				  mappingRow.set("TASKID", taskTableRow.get("TASKID"));
				  mappingRow.set("WORKORDERID", new Long(woId));
				
				  taskTableRow.set("MODULEID",SDModuleUtil.getEntityID("request"));
				  taskTableObj.addRow(mappingRow);

				  taskTableObj.updateRow(taskTableRow);
				}

				if(probId!=null) {
					Row mappingRow       = new Row("ProblemToTaskTable");
					mappingRow.set("TASKID",taskTableRow.get("TASKID"));
					mappingRow.set("PROBLEMID",new Long(probId));
					taskTableRow.set("MODULEID",SDModuleUtil.getEntityID("problem"));
					taskTableObj.addRow(mappingRow);
					taskTableObj.updateRow(taskTableRow);
				}

				if(chnId!=null)
				{
					// A change link fails with an exception when the change module is off. This
					// happens before anything is added, so no row is saved.
					if(!HdServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))
		                        {
		                                throw new Exception("License Error : Change module is not enabled");
		                        }

					Row mappingRow = new Row("ChangeDetailsToTaskTable");
					mappingRow.set("TASKID",taskTableRow.get("TASKID"));
					mappingRow.set("CHANGEID",new Long(chnId));
					taskTableRow.set("MODULEID",SDModuleUtil.getEntityID("change"));
					taskTableObj.addRow(mappingRow);
					taskTableObj.updateRow(taskTableRow);
				}
				// Failures in the add or in schedule creation are caught here. They turn the
				// already-set success result into Failure.
				try
				{
					logger.log(Level.FINE, "TaskObj" + taskTableObj);
					(ResourcesUtil.getInstance()).add(taskTableObj);
					request.setAttribute("operationRes","success");

		            String from = request.getParameter("from");
					String widget=request.getParameter("widget");
        	            	    if("AllReminders".equals(from)){
						request.setAttribute("refreshView","ShowRemindersList");
 					}
        	            	    else if("Global".equals(from)){
						request.setAttribute("frameName","SDPHeaderFrame");
						request.setAttribute("frameURL","/jsp/Reminder.jsp");
					}
					else if("Common".equals(from)){
                               			request.setAttribute("submitIndicator","yes");
                        		}
					else if("Calendar".equals(from)) {
						request.setAttribute("reloadParent","yes");
					}
	                                else{
	                                        request.setAttribute("justClose","yes");
	                                }
					// A remind-before value of "0" means no calendar schedule is created.
					if(!"0".equals(remDate2)){
						eventReminder(taskTableObj,ownerId,cal,new Integer(hrs),new Integer(mins));
					}
					if(widget!=null)
						request.setAttribute("reloadWidget",widget);
				}catch(Exception exp)
				{
					exp.printStackTrace();
					request.setAttribute("operationRes","Failure");
				}
			}
			else if(sub.equals(EditButton))
			{
				 // On update, any existing schedule for the task is deleted first, so that an edit
				 // does not leave an earlier schedule in place.
				 Criteria cr2 = new Criteria(Column.getColumn("TaskScheduleReminder", "TASKID"), new Long(remId), QueryConstants.EQUAL);
				 DataObject remObj = DataAccessUtil.getInstance().get("TaskScheduleReminder",cr2);
				 Row remRow = remObj.getRow("TaskScheduleReminder");
				 if(remRow!=null) {
					String insId = remRow.get("INSTANCE_ID").toString();
					if(insId!=null)
					{
						deleteExistingCalendarSchedules(getScheduleID(insId));
					}
				 }

				// The schedule is built from the row as fetched before the column update below.
				// Only its TASKID and TASKTEXT are read.
				DataObject taskTableObj = DataAccessUtil.getInstance().get("TaskTable",cr1);
				if(!"0".equals(remDate2)){
					eventReminder(taskTableObj,ownerId,cal,new Integer(hrs),new Integer(mins));
				}
				// Updates the TaskTable row matched by cr1, whose ownership was checked earlier.
				// The Global refresh here adds NewAddition=true to the frame URL.
				boolean updatedRow = DBUtilities.getInstance().updateColumnStatus("TaskTable", htt, cr1);
				if(updatedRow == true)
				{
						request.setAttribute("operationRes","success");

						String from = request.getParameter("from");
					            if("AllReminders".equals(from)){
				                		request.setAttribute("refreshView","ShowRemindersList");
                        				}
				                        else if("Global".equals(from)){
            	        		                request.setAttribute("frameName","SDPHeaderFrame");
                        	        		    request.setAttribute("frameURL","/jsp/Reminder.jsp?NewAddition=true");
		                        		    }
						else if("Common".equals(from)){
							request.setAttribute("submitIndicator","yes");
						}
						else{
							 request.setAttribute("justClose","yes");
						}
				}
				else
				{
					 request.setAttribute("operationRes","Failure");
				}
			}
			return mapping.findForward("operationresult");
		}
		return null;
	}
	
	
	/**
	 * Creates a one-time schedule named taskId_ownerId, for example "501_7" for task 501 and user
	 * 7. It then stores a TaskScheduleReminder row linking the task to the schedule's INSTANCE_ID,
	 * which getScheduleID later uses to find the schedule again.
	 */
	public void eventReminder(DataObject taskTableObj,String ownerId,Calendar cal,Integer remHours2,Integer remMinutes2) throws Exception
	{
			Row taskRow = taskTableObj.getRow("TaskTable");
			String taskId=taskRow.get("TASKID").toString();
			String description=(String)taskRow.get("TASKTEXT");
			String scheduleName=taskId+"_"+ownerId;
			Integer remHours=new Integer(remHours2.intValue());
			Integer remMinutes=new Integer(remMinutes2.intValue());
			
			DataObject schRem = scheduleEventOnce(scheduleName, remHours, remMinutes, cal);
			// The schedule result is expected to hold a Task_Input row. Its INSTANCE_ID identifies
			// the scheduled run.
			Row schRow = schRem.getRow("Task_Input");
			String instanceId = schRow.get("INSTANCE_ID").toString();
				
			DataObject taskSchRemObj = (ResourcesUtil.getInstance()).constructDataObject();
			Row taskSchRemRow    = new Row("TaskScheduleReminder");
			taskSchRemRow.set("TASKID",new Long(taskId));
			taskSchRemRow.set("INSTANCE_ID",new Long(instanceId));
			taskSchRemObj.addRow(taskSchRemRow);
			(ResourcesUtil.getInstance()).add(taskSchRemObj);
	}
	/**
	 * Builds the properties for a schedule of type "Once" running the ScheduledReminderTemplate
	 * workflow at the given hour and minute, on the day held by cal.
	 */
	private DataObject scheduleEventOnce(String scheduleName, Integer hours, Integer minutes, Calendar cal){
			Properties prop = new Properties(); 
			prop.put("workflowName", "ScheduledReminderTemplate");
			prop.put("scheduleName", scheduleName);
			prop.put("scheduleType", "Once");


			Integer date = new Integer(cal.get(Calendar.DATE));
			// Calendar.MONTH is zero-based, so January is passed as "0".
			Integer mon = new Integer(cal.get(Calendar.MONTH));
			Integer year = new Integer(cal.get(Calendar.YEAR));
		
		
			prop.put("timeOfDay",CalendarScheduler.getConvertedTime(hours,minutes));
			prop.put("dateOfMonth",date.toString());
			prop.put("monthOfYear",mon.toString());
			prop.put("yearOfDecade",year.toString());
		
			CalendarScheduler scheduler = new CalendarScheduler();
			return scheduler.addSchedule(prop);
}

	/**
	 * Deletes a schedule and every sub-schedule reached through Composite rows with a single IN
	 * query. For example, if 10 is composite of 11 and 12, and 11 is composite of 13 and 14, the
	 * ids 10, 11, 12, 13 and 14 are deleted.
	 */
	public static void deleteExistingCalendarSchedules(Long schedule_id) throws Exception {
		
		Vector v = new Vector();
		v.add(schedule_id);
		
		// collect the sub-schedules of composite schedules along the chain
		Long[] tmp = null;
		// The walk goes down only through the first sub-schedule of each composite. The second one
		// is collected but not expanded. It stops when getScheduleIDs finds no Composite row.
		while((tmp = getScheduleIDs(schedule_id)) != null) {
			v.add(tmp[0]);
			v.add(tmp[1]);
			schedule_id = tmp[0];
		}
		
		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), v.toArray(), QueryConstants.IN);
		(ResourcesUtil.getInstance()).delete(c);
		
	}
	
	/**
	 * Looks up the SCHEDULE_ID of the Task_Input row with this INSTANCE_ID. Returns null when no
	 * such row exists, and the first row when several match.
	 */
	public static Long getScheduleID(String instance_id) throws Exception {
		Long sc_id = null;
		
		Column column = Column.getColumn("Task_Input","INSTANCE_ID");
		Criteria cri = new Criteria(column,instance_id,QueryConstants.EQUAL);
		DataObject dObject = DataAccessUtil.getInstance().get("Task_Input",cri);
		
		if (dObject.containsTable("Task_Input")) {
			Iterator it = dObject.getRows("Task_Input");
			if(it.hasNext()) {
				Row userRow = (Row)it.next();
				sc_id = (Long)userRow.get("SCHEDULE_ID");
			} else {
				return null;
			}
		} else {
			return null;
		}
		return sc_id;
	}

	/**
	 * Returns the two sub-schedule ids of the first Composite row for sc_id, or null when the
	 * schedule is not composite. This null ends the chain walk in deleteExistingCalendarSchedules.
	 */
	public static Long[] getScheduleIDs(Long sc_id) throws Exception {
		Long[] l = new Long[2]; 
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Composite"));
		Column column = Column.getColumn("Composite","SCHEDULE_ID");
		Criteria cri = new Criteria(column,sc_id,QueryConstants.EQUAL);
		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("Composite", "*"));
		DataObject dObject = DataAccessUtil.getInstance().get(sql);
		
		if (dObject.containsTable("Composite")) {
			Iterator it = dObject.getRows("Composite");
			if(it.hasNext()) {
				Row userRow = (Row)it.next();
				l[0] = (Long)userRow.get("SUB_SCHEDULE_ID1");
				l[1] = (Long)userRow.get("SUB_SCHEDULE_ID2");
				return l;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
