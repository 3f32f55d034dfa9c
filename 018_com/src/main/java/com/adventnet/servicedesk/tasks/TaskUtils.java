/*
 * Handles task requests from the web layer: creating, viewing, updating, deleting, closing,
 * assigning and starting tasks, plus the lookups and derived values they share. Request parameters
 * are copied onto a TaskDetailsForm through the HTML-to-form map. The form is written to and read
 * back from a DataObject through the database-to-form map, so both maps must use the same form
 * property names. Adding and updating each run a fixed sequence: checks and derived values
 * (estimation, scheduled end, overdue flag, escaped description) before the write, then comments,
 * history and notifications after it. Request-facing methods catch failures, report them through
 * the message utility and return a view name, while the Long-keyed variants throw. getInstance
 * sets up the singleton and the shared message utility together, and must run before any method
 * that uses messageUtil.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.GanttUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.tasks.TaskCommentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TaskUtils 
{
    private static Logger logger = Logger.getLogger(TaskUtils.class.getName());
    /**
     * Both fields are filled only inside getInstance. messageUtil stays null until that first
     * call, so an instance made with the public constructor cannot report messages unless
     * getInstance has already run somewhere.
     */
    private static TaskUtils taskUtils= null;
    private static MessageUtil messageUtil=null;    
    public TaskUtils() 
    {
    }
    /**
     * Synchronized so that concurrent first calls create one instance and assign messageUtil once.
     */
    public static synchronized TaskUtils getInstance()
    {
        if (taskUtils == null) 
        {
            taskUtils = new TaskUtils();
            messageUtil = MessageUtil.getInstance();
        }
        return taskUtils;
    }

    /**
     * Keys are request parameter names and values are TaskDetailsForm property names. A
     * LinkedHashMap keeps them in insertion order for the loader, and each call builds a new map,
     * so a caller can change its copy. Some names differ between the two sides, such as REMDATE to
     * RemindBefore and MarkedOwnerID to MarkedTechnicianID. The last three entries carry the
     * parallel attachment arrays that addTaskAttachments later joins.
     */
    public Map getTaskhtmlTOJForm() throws Exception
    {
        Map htmlTOJForm = new LinkedHashMap();
        htmlTOJForm.put("perOfCompletion", "PerOfCompletion");
        htmlTOJForm.put("Task_ACTUALENDTIME", "ActualEndTime");
        htmlTOJForm.put("Task_SCHEDULEDENDTIME", "SchedEndTime");
        htmlTOJForm.put("taskAddtionalCost", "AdditionalCost");
        htmlTOJForm.put("REMDATE", "RemindBefore");
        htmlTOJForm.put("TASKID", "TaskID");
        htmlTOJForm.put("Task_SCHEDULEDSTARTTIME", "SchedStartTime");
        htmlTOJForm.put("TITLE", "Title");
        htmlTOJForm.put("Task_ACTUALSTARTTIME", "ActualStartTime");
        htmlTOJForm.put("module", "Module");
        htmlTOJForm.put("STATUSID", "StatusID");
        htmlTOJForm.put("taskPriority", "Priority");
        htmlTOJForm.put("GROUPID", "GroupID");
        htmlTOJForm.put("OWNERID", "OwnerID");
        htmlTOJForm.put("taskType", "TaskType");
        htmlTOJForm.put("taskindex", "TaskIndex");
        htmlTOJForm.put("DESCRIPTION", "Description");
        htmlTOJForm.put("associatedEntityID", "Assocentity");
        htmlTOJForm.put("COMMENTS", "Comments");
        htmlTOJForm.put("CREATEDBY", "CreatedBy");
        htmlTOJForm.put("CREATEDDATE", "CreatedDate");
        htmlTOJForm.put("siteVisit", "SiteVisit");
        htmlTOJForm.put("Estimated_Effort_Days","EstimatedEffortDays");
        htmlTOJForm.put("Estimated_Effort_Hours","EstimatedEffortHours");
        htmlTOJForm.put("Estimated_Effort_Minutes","EstimatedEffortMinutes");
        htmlTOJForm.put("EstimatedEffort","EstimatedEffort");
        htmlTOJForm.put("MarkedGroupID","MarkedGroupID");
        htmlTOJForm.put("MarkedOwnerID","MarkedTechnicianID");
        htmlTOJForm.put("attach", "AttachmentsNames");
        htmlTOJForm.put("attSize", "AttachmentsSizes");
        htmlTOJForm.put("att_desc", "AttachmentsDescription");
        return htmlTOJForm;
    }
    /**
     * Keys are "Table:COLUMN" names from TaskDetails and TaskDescription, and values are form
     * properties. Columns of the association tables joined in getTaskSelectQuery are not listed
     * here; the module link is handled separately through TaskAssocentityUtil. Hashtable rejects
     * null keys and values, so every entry must be non-null.
     */
    public Hashtable getTaskDBTOJForm() throws Exception 
    {
        Hashtable dbToJForm = new Hashtable();
        dbToJForm.put("TaskDetails:PER_OF_COMPLETION", "PerOfCompletion");
        dbToJForm.put("TaskDetails:ACTUALENDTIME", "ActualEndTime");
        dbToJForm.put("TaskDetails:SCHEDULEDENDTIME", "SchedEndTime");
        dbToJForm.put("TaskDetails:ADDTIONAL_COST", "AdditionalCost");
        dbToJForm.put("TaskDetails:REMINDBEFORE", "RemindBefore");
        dbToJForm.put("TaskDetails:TASKID", "TaskID");
        dbToJForm.put("TaskDetails:SCHEDULEDSTARTTIME", "SchedStartTime");
        dbToJForm.put("TaskDetails:TITLE", "Title");
        dbToJForm.put("TaskDetails:ACTUALSTARTTIME", "ActualStartTime");
        dbToJForm.put("TaskDetails:MODULE", "Module");
        dbToJForm.put("TaskDetails:STATUSID", "StatusID");
        dbToJForm.put("TaskDetails:PRIORITYID", "Priority");
        dbToJForm.put("TaskDetails:SITEID", "Siteid");
        dbToJForm.put("TaskDetails:GROUPID", "GroupID");
        dbToJForm.put("TaskDetails:OWNERID", "OwnerID");
        dbToJForm.put("TaskDetails:TASKTYPEID", "TaskType");
        dbToJForm.put("TaskDetails:TASKINDEX", "TaskIndex");
        dbToJForm.put("TaskDetails:CREATEDBY", "CreatedBy");
        dbToJForm.put("TaskDetails:CREATEDDATE", "CreatedDate");
        dbToJForm.put("TaskDetails:ISSITEVISIT", "SiteVisit");
        dbToJForm.put("TaskDetails:ISESCALATED","IsEscalated" );
        dbToJForm.put("TaskDetails:ISOVERDUE","IsOverDue" );
        dbToJForm.put("TaskDetails:MARKEDGROUP","MarkedGroupID" );
        dbToJForm.put("TaskDetails:MARKEDTECHNICIAN","MarkedTechnicianID" );
        dbToJForm.put("TaskDetails:ESTIMATEDEFFORTDAYS","EstimatedEffortDays");
        dbToJForm.put("TaskDetails:ESTIMATEDEFFORTHOURS","EstimatedEffortHours");
        dbToJForm.put("TaskDetails:ESTIMATEDEFFORTMINUTES","EstimatedEffortMinutes");
        dbToJForm.put("TaskDetails:ESTIMATEDEFFORT","EstimatedEffort");
        dbToJForm.put("TaskDescription:DESCRIPTION", "Description");
         // Unlike every other entry, this value is a String array, so code that reads the map must
         // not cast every value to String. The two uvh entries name TaskDescription:TASKID and
         // TaskDetails:TASKID rather than form properties.
         dbToJForm.put("uvhFKList", new String[]{"TaskDescription:TASKID"});
        dbToJForm.put("uvhPKColumn", "TaskDetails:TASKID");
        return dbToJForm;
    }
    
    /**
     * Dispatches on the submitaction parameter and returns a forward name. Any unrecognised action
     * keeps the default "TaskList". The "from" parameter then remaps the result: problem or
     * request callers turn TaskList into TaskWorkLogList, gantt turns TaskList into
     * RefreshGanttBar, and gantt_Inline forces RefreshGanttBar whatever the action returned.
     * Example: from=gantt with a successful updateTask returns "ViewTask", which is kept, but with
     * from=gantt_Inline the same call returns "RefreshGanttBar".
     */
    public static String commonExecute(SDRequestWrapper request) throws Exception
    {
    	String returnTo = "TaskList";
    	String submit = request.getParameter("submitaction");
    	String from=request.getParameter("from");
    	
    	if("AddTask".equals(submit) || "SaveAndAddNew".equals(submit))
    	{
    		returnTo = TaskUtils.getInstance().addTask(request);    	    
    	}
    	else if("viewTask".equals(request.getParameter("submitaction")) || "editTask".equals(request.getParameter("submitaction")))
    	{
    		returnTo = TaskUtils.getInstance().viewTask(request);
    	}    	
    	else if("updateTask".equals(submit))
    	{
    		returnTo = TaskUtils.getInstance().updateTask(request);			    	
    	}
    	else if("updateTaskList".equals(submit))
    	{
    		// The view name returned by updateTask (ViewTask on success) is discarded, so this
    		// action always goes back to the list.
    		TaskUtils.getInstance().updateTask(request);
    		returnTo = "TaskList";    		
    	}
    	else if("deleteTask".equals(submit) || "deleteTaskDetails".equals(submit))
    	{
    		returnTo = TaskUtils.getInstance().deleteTask(request);
    	}
    	else if("closeTask".equals(submit))
    	{    		
    		returnTo = TaskUtils.getInstance().closeTask(request);    		
    	}    	
    	else if("viewComments".equals(submit))
    	{
    		returnTo = TaskCommentUtil.getInstance().viewTaskComments(request);
    	}
    	else if("addComment".equals(submit))
    	{
    		returnTo = TaskCommentUtil.getInstance().addTaskComment(request);
    	}
    	else if("updateComment".equals(submit))
    	{
    		returnTo = TaskCommentUtil.getInstance().updateTaskComment(request);    		
    	}
    	else if("deleteComment".equals(submit))
    	{
    		returnTo = TaskCommentUtil.getInstance().deleteTaskComment(request);    		
    	}
		else if("TriggerTasks".equals(submit))
		{
			returnTo = TaskUtils.getInstance().triggerTasks(request);
		}
		else if("TriggerAllTasks".equals(submit))
		{
			// This runs outside any try block. A missing or non-numeric associatedEntityID throws
			// NumberFormatException straight to the caller. Scope criteria are applied to the
			// triggered tasks.
			returnTo = TaskUtils.getInstance().triggerModuleTasks(new Long(request.getParameter("associatedEntityID")), request.getParameter("module"),request,true);
		}
		else if("RedirectModule".equals(submit))
		{
			returnTo = "redirectModule";
		}
		else if("NewTask".equals(submit))
		{
			returnTo = "AddTask";
		}
    	
    	// Only the default list view is remapped, so named views such as ViewTask or AddTask pass
    	// through unchanged.
    	if( ("problem".equals(from)||"request".equals(from)) && returnTo.equals("TaskList"))
    	{
    		returnTo="TaskWorkLogList";
    	}
        if("gantt".equals(from) && returnTo.equals("TaskList"))
        {
            returnTo = "RefreshGanttBar";
        }
        if("gantt_Inline".equals(from))
        {
        	returnTo="RefreshGanttBar";
        }
    	return returnTo;
    }
    
    /**
     * Builds a new form from the request, runs the scope and permission checks, inserts the task,
     * then links any parentTask dependencies and adds a success message. Whatever happens, the
     * method returns "TaskList". Failures are logged and turned into request messages instead of
     * being rethrown.
     */
    public String addTask(SDRequestWrapper request) throws Exception
    {
    	TaskDetailsForm form=null;
    	String returnTo="TaskList";
		try
    	{
			 form = new TaskDetailsForm();
			 SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, request, getTaskhtmlTOJForm());
			 // For project and milestone tasks the scopeid parameter is a project ID, and the site
			 // is looked up from that project. For any other module, scopeid is taken as the site
			 // ID itself.
			 if("project".equals(form.getModule()) || "milestone".equals(form.getModule()))
			 {
					 form.setProjectid(request.getParameter("scopeid"));
					 form.setSiteid(ProjectUtil.getInstance().getProjectSiteID(form.getProjectid()));				 
			 }
			 else
			 {				 
				 form.setSiteid(request.getParameter("scopeid"));
			 }
			 // When the user may not associate the task, the messages already on the form are
			 // copied to the request and the method returns without inserting anything.
			 if(!TaskScopeUtils.getInstance().userAllowedToAssociate(form, "create"))
			 {
				 messageUtil.loadMessageFromForm(request, form);
	             return returnTo;
			 }
	    	 // The form is replaced by the one checkPermission_AddTaskToDB returns, which is
	    	 // reloaded after the insert. That is why getTaskID below holds the newly generated
	    	 // ID, which the request-built form did not have.
	    	 form=checkPermission_AddTaskToDB(form);
	    	 
	    	 // When completing the task also completes its parent entity, this attribute tells the
	    	 // view to refresh that entity's details.
	    	 if(TaskAssocentityUtil.getInstance().completeParentRequest(form))
             {
					request.setAttribute("updateWorkorderDetails","true");
			 }
                      	
	    	 // Each parentTask value is parsed as a Long and linked as a parent of the new task. A
	    	 // non-numeric value throws into the catch below after the task row already exists, so
	    	 // the task stays and the parents after that value are not linked.
	    	 if( request.getParameterValues("parentTask")!=null)
	    	 {
	    		String parentTasks[]=(String[])request.getParameterValues("parentTask");
	    		for(String parent:parentTasks)
	    		{
	    			TaskDependencyUtils.getInstance().addTaskDepandencies(new Long(parent), form.getTaskID(),form.getModule(), form.getAssocentity());
	    		}
	    	 }
	    	 
	    	 messageUtil.loadMessageFromForm(request, form);
	    	 messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.tasks.add.successmsg"));
	    	 request.setAttribute("TaskForm",form);	    	
	   	}
	    catch (Exception e){
	    	logger.log(Level.SEVERE, "Error Occuered While Adding Task");
	    	e.printStackTrace();
	    	messageUtil.handleServiceDeskException(request, e);
	    }
	    return returnTo;
    
    }
    /**
     * The permission check runs before any change, and a refusal throws a ServiceDeskException
     * carrying the autherror key. On success the method returns the post-insert form, not the one
     * passed in.
     */
    private TaskDetailsForm checkPermission_AddTaskToDB(TaskDetailsForm form) throws Exception
    {
    	Boolean ispermitted = TaskScopeUtils.getInstance().isAllowedToAddTask(form);
   	 	if(!ispermitted)
   	 	{
		 	throw messageUtil.constructSDException("sdp.common.operation.autherror");	     
	 	}	 
		form = addTaskPrePostHandlings(form);
    	return form;
    }
    /**
     * Adds a task along with the handlings needed before and after the insertion.
     */
    public TaskDetailsForm addTaskPrePostHandlings(TaskDetailsForm taskForm) throws Exception
    {
    	// The order matters. The pre-steps compute fields that loadFormToDO then copies into the
    	// DataObject, and the post-steps need the TASKID that only exists in the DataObject
    	// returned by the add.
    	taskOperationsBeforeAddition(taskForm);
    	DataObject dob = addTaskToDB(taskForm);
    	return taskOperationsAfterAddition(dob, taskForm);
    }
    
    /**
     * For a new task the TaskID is still null, so calculateTaskEstimation never takes its early
     * return and always derives the estimation, possibly setting the scheduled end. isOverDueTask
     * runs last, so it sees the scheduled end and actual end left by the estimation and completion
     * steps.
     */
    private void taskOperationsBeforeAddition(TaskDetailsForm taskForm) throws Exception
    {
    	TaskScopeUtils.getInstance().checkGroupTechCombatibility(taskForm);
    	calculateTaskEstimation(taskForm);
    	TaskClosingRulesUtil.getInstance().handleTaskCompletion(taskForm);
    	TaskIndexUtils.getInstance().getNewTaskIndex(taskForm);
    	replaceTaskDescSpecialCharacters(taskForm);
    	isOverDueTask(taskForm);
    }
    
    /**
     * Attachments and comments are stored against the generated TASKID. The task is then rebuilt
     * from the same DataObject, so no query runs and the scope flag has no effect. History is
     * recorded with a null previous form to mark an add. The input form's status messages are
     * copied over because the rebuilt form starts without them.
     */
    private TaskDetailsForm taskOperationsAfterAddition(DataObject dob, TaskDetailsForm taksForm) throws Exception
    {
    	addTaskAttachments(taksForm, dob);
    	Long taskID = (Long)dob.getFirstValue("TaskDetails","TASKID");
        if (taksForm.getComments()!=null && !"".equals(taksForm.getComments()) )
        {
            CommonUtil.getInstance().addEnityComments("task",taskID , taksForm.getComments());            
        }

        TaskDetailsForm addedTaskform = getTaskDetails(taskID,dob,true);
        taskNotificationAndHistoryHandlings(null, addedTaskform, "ADD");
        List messageList = taksForm.getStatusMSG();
        if(messageList!=null)
        {
			for(int i=0; i < messageList.size(); i++)
			{
				addedTaskform.appendStatusMSG((StatusMessageForm) messageList.get(i));
			}
        }
    	return addedTaskform;
    }
    
    /**
     * The module association rows and reminder rows are added to the same DataObject as the task
     * row, so a single add call inserts all of them. The DataObject that ResourcesUtil returns is
     * the one later steps read TASKID from.
     */
    private DataObject addTaskToDB(TaskDetailsForm taskForm) throws Exception{
    	DataObject dob = SDFormUtil.getInstance().loadFormToDO(taskForm, TaskUtils.getInstance().getTaskDBTOJForm());
    	TaskAssocentityUtil.getInstance().setTaskToModuleAsssociation(taskForm,dob);
    	TaskReminderUtils.getInstance().addTaskReminder(taskForm, dob);
        return ResourcesUtil.getInstance().add(dob);
    }
    
    /**
     * Escapes the description for HTML display, changing the form in place. A null description is
     * left untouched.
     */
    private void replaceTaskDescSpecialCharacters(TaskDetailsForm taskForm) throws Exception
    {
    	if(taskForm.getDescription()==null)
    	{
    		return;
    	}

        // The ampersand is escaped first so that the entities added by the next two replacements
        // are not escaped again. Newlines become <br> only after < and > are escaped, so the
        // inserted tag survives; carriage returns are then dropped. Example: "a<b\r\nc" becomes
        // "a&lt;b<br>c". A second pass over already escaped text would turn "&lt;" into
        // "&amp;lt;".
        taskForm.setDescription(StringUtil.getInstance().replaceSomeString(taskForm.getDescription(), "&", "&amp;"));
        taskForm.setDescription(StringUtil.getInstance().replaceSomeString(taskForm.getDescription(), "<", "&lt;"));
        taskForm.setDescription(StringUtil.getInstance().replaceSomeString(taskForm.getDescription(), ">", "&gt;"));
        taskForm.setDescription(StringUtil.getInstance().replaceSomeString(taskForm.getDescription(), "\n", "<br>"));
        taskForm.setDescription(StringUtil.getInstance().replaceSomeString(taskForm.getDescription(), "\r", ""));
    	
    }
    /**
     * Loads the stored task under scope, then overlays the request parameters onto that same form,
     * so fields absent from the request keep their stored values. The description is escaped only
     * when a non-empty DESCRIPTION parameter arrives, so a stored description that was not resent
     * is not escaped a second time. Success returns "ViewTask"; any failure returns "TaskList"
     * with the error added to the request.
     */
    public String updateTask(SDRequestWrapper request) throws Exception
    {
   	 	String returnTo="TaskList";
   	 	try
   	 	{
    		Long taskid = new Long(request.getParameter("TASKID"));
		    DataObject dob = getTaskDetailsDO(taskid);
		    TaskDetailsForm updatedForm = getTaskDetails(taskid,dob,true);
		    SDFormUtil.getInstance().loadEntityhtmlTOJForm(updatedForm, request, getTaskhtmlTOJForm());
		    if(request.getParameter("DESCRIPTION")!=null && !"".equals(request.getParameter("DESCRIPTION")))
            {
		    	replaceTaskDescSpecialCharacters(updatedForm);
            }
		    // The form has changed but dob has not. updateTaskFormTODB relies on this to rebuild
		    // the previous state from dob.
		    updateTaskFormTODB(updatedForm, dob);
		    if(TaskAssocentityUtil.getInstance().completeParentRequest(updatedForm))
         	{
				request.setAttribute("updateWorkorderDetails","true");			     
			}
         	request.setAttribute("TaskForm", updatedForm);
            messageUtil.loadMessageFromForm(request, updatedForm);
   	 		messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.tasks.thanksMessage"));	
   	 		returnTo = "ViewTask";
   	 	
   	 	}
   	  	catch (Exception e){
   	  		logger.log(Level.SEVERE, "Error Occuered While updating Task" + e);
   	  		e.printStackTrace();
   	  		messageUtil.handleServiceDeskException(request, e);
   	  	}    
	    return returnTo;    
    }
    
    /**
     * Rebuilds the stored state from dob and copies the caller's applyScope onto it, so the
     * editability check uses the same scope rule. It then adjusts updatedForm, writes it into dob,
     * resets the module association and persists the result. The method returns true on success
     * and throws otherwise, so it never returns false. dob must still hold the stored values when
     * this is called.
     */
    public Boolean updateTaskFormTODB(TaskDetailsForm updatedForm ,DataObject dob) throws Exception
    {
    	TaskDetailsForm prevForm = getTaskDetails(updatedForm.getTaskID(),dob,true);
    	prevForm.setApplyScope(updatedForm.getApplyScope());    	
    	if(!prevForm.isTaskEditable())
    	{
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
    	}
    	taskActionsBeforeUpdate(prevForm, updatedForm);	       		    
   	    
		dob = SDFormUtil.getInstance().updateFormToDO(dob, updatedForm, TaskUtils.getInstance().getTaskDBTOJForm());
	    TaskAssocentityUtil.getInstance().resetTaskToModuleAsssociation(prevForm, updatedForm , dob);
	    // Objects.equals treats two nulls as equal. Example: the start stays at 1000 and
	    // remind-before goes from null to 15, so the reminder is re-added. If neither value
	    // changes, the existing reminder rows are left as they are.
	    if( !Objects.equals(prevForm.getSchedStartTime(), updatedForm.getSchedStartTime()) || !Objects.equals(prevForm.getRemindBefore(), updatedForm.getRemindBefore()))
	    {	    	
	    	TaskReminderUtils.getInstance().addTaskReminder(updatedForm,dob);
	    }
	    dob = ResourcesUtil.getInstance().update(dob);
	    taskActionsAfterUpdate(prevForm, updatedForm, dob);
	    return true;
    }
    
    /**
     * The order matters. The escalation reset and overdue check look at the scheduled end as
     * submitted, before calculateTaskEstimation may recompute it. The schedule and estimation
     * change flags must be set before calculateTaskEstimation, because it reads them to decide
     * whether to skip. Status handling runs last and may revert a completion.
     */
    private void taskActionsBeforeUpdate(TaskDetailsForm prevForm, TaskDetailsForm updatedForm) throws Exception
    {
    	TaskScopeUtils.getInstance().checkGroupTechCombatibility(updatedForm);
	    updateTaskAsNonEscalated(prevForm ,updatedForm);
    	isOverDueTask(updatedForm);    	
	    setTaskScheduleUpdates(prevForm ,updatedForm);
	    setTaskEstimationUpdates(prevForm ,updatedForm);
    	calculateTaskEstimation(updatedForm);
    	setTaskStatusUpdates(prevForm ,updatedForm);
    }
    
    /**
     * updatedForm is replaced by a fresh form read from the persisted DataObject. The change flags
     * set before the update are not carried over, so setTaskUpdates recomputes the owner and
     * schedule flags on the new form before history and notifications read them. The replacement
     * is local: the caller still holds the earlier form object.
     */
    private void taskActionsAfterUpdate(TaskDetailsForm prevForm, TaskDetailsForm updatedForm, DataObject dob) throws Exception
    {
        if (updatedForm.getComments()!=null && !"".equals(updatedForm.getComments()) )
        {
              CommonUtil.getInstance().addEnityComments("task",updatedForm.getTaskID() , updatedForm.getComments());         
        }	 
        updatedForm = getTaskDetails(updatedForm.getTaskID(),dob,true);
    	setTaskUpdates(prevForm ,updatedForm);
	    // Only tasks tied to a module entity (not "general") have dependents. When such a task is
	    // complete, each dependent returned by getDependentsToNotify is triggered with the
	    // "closeTask" action.
	    if (!"general".equals(updatedForm.getModule()) && updatedForm.isCompleted())
	    {
	    	DataObject dataObject = TaskNotifyUtil.getInstance().getNotifyDependsDO(updatedForm.getModule(),updatedForm.getAssocentity());
	    	TaskDependencyUtils.getInstance().triggerChildTasks(TaskNotifyUtil.getInstance().getDependentsToNotify(dataObject , updatedForm), "closeTask", updatedForm);
	    }
	    taskNotificationAndHistoryHandlings(prevForm, updatedForm, "UPDATE");
    }
    /**
     * The previous owner is always recorded. IsOwnerChanged is forced false only when the owner is
     * the same (both null, or equal). It is forced true when it is still false and the group moved
     * to a different non-null group. Example: owner 5 to 5 with group 2 to 3 ends as changed.
     * Owner 5 to null leaves the flag as it already was, unless a group change then sets it.
     */
    private void setTaskUpdates(TaskDetailsForm prevForm ,TaskDetailsForm updatedForm) throws Exception
    {
    	Long prevOwner = prevForm.getOwnerID();
   	    Long curOwner = updatedForm.getOwnerID();
	    Long prevGroup = prevForm.getGroupID(); 
	    Long curGroup = updatedForm.getGroupID();
	    updatedForm.setPreviousOwner(prevOwner);
    	if( (curOwner==null && prevOwner ==null) || (curOwner != null && curOwner.equals(prevOwner)) )
	    {
		    updatedForm.setIsOwnerChanged(false);
	    }
	    
	    if(!updatedForm.getIsOwnerChanged() && curGroup!=null && !curGroup.equals(prevGroup))
	    {
	    	updatedForm.setIsOwnerChanged(true);
	    }	    
	    setTaskScheduleUpdates(prevForm ,updatedForm);	    
    }    
    
    /**
     * A value counts as changed when it differs, with null and null treated as equal. Example:
     * start null to 1000 is a change, and 1000 to null is also a change. The flags are only ever
     * set to true here, never cleared, so a flag already true on the form stays true.
     */
    public void setTaskScheduleUpdates(TaskDetailsForm prevForm ,TaskDetailsForm updatedForm) throws Exception
    {
    	Long prevStart = prevForm.getSchedStartTime();
	    Long prevEnd = prevForm.getSchedEndTime();
	    Long curStart = updatedForm.getSchedStartTime();
	    Long curEnd = updatedForm.getSchedEndTime();
	    Boolean startChanged = true;
	    Boolean endChanged = true;
	    if( (prevStart==null && curStart ==null) || (curStart != null && curStart.equals(prevStart)) )
	    {
	    	startChanged = false;	    	    
	    }
	    if( (prevEnd==null && curEnd ==null) || (curEnd != null && curEnd.equals(prevEnd)) )
	    {	    	
	        endChanged = false;
	    }
	    if(startChanged)
	    {
	    	updatedForm.setIsScheduleStartChanged(true);
	    }
	    if(endChanged)
	    {
	    	updatedForm.setIsScheduleEndChanged(true);
	    }
    }
    
    /**
     * IsStatusChanged is cleared only when the status is the same; otherwise its existing value is
     * kept. A completing status the closing rules refuse is reverted. After that, a task that is
     * no longer complete but was complete before goes through reopen handling. A task that is
     * still complete but has an uncompleted parent is reverted instead.
     */
    public void setTaskStatusUpdates(TaskDetailsForm prevForm ,TaskDetailsForm updatedForm) throws Exception
    {
    	Long prevStatus = prevForm.getStatusID();
	    Long curStatus = updatedForm.getStatusID();
	    if( (curStatus==null && prevStatus ==null) || (curStatus != null && curStatus.equals(prevStatus)) )
	    {
	    	updatedForm.setIsStatusChanged(false);
	    }
	    
	    if(updatedForm.getIsStatusChanged())
	    {
	    	// Uses curStatus as captured before any revert, while isCompleted below reads the form
	    	// again and so sees a reverted status.
	    	if(isCompletedTask(curStatus) && !updatedForm.canCompleteTask())
	        {
	    		revertTaskCompletionUpdates(prevForm,updatedForm);
	        }
	    	if(!updatedForm.isCompleted())
	    	{	    		
	    		if(prevForm.isCompleted())
	    		{
	    			TaskDependencyUtils.getInstance().handleTaskReOpen(prevForm, updatedForm);
	    		}
	    	}
	    	else
	    	{
	    		if(TaskDependencyUtils.getInstance().hasUnCompletedParentTask(updatedForm,false))
	    		{
	    			revertTaskCompletionUpdates(prevForm,updatedForm);
	    		}
	    	}
	    }
    }
    /**
     * The status goes back to the previous one, or to the status named "Open" when there is no
     * previous form. The percentage and actual end are restored from the form's own Pre values, so
     * those must have been captured on updatedForm earlier.
     */
    public void revertTaskCompletionUpdates(TaskDetailsForm prevForm ,TaskDetailsForm updatedForm) throws Exception
    {
		updatedForm.setStatusID(prevForm!=null? prevForm.getStatusID():HdServiceDeskUtil.getInstance().getStatusID("Open"));
	    updatedForm.setPerOfCompletion(updatedForm.getPrePerOfCompletion());
	    updatedForm.setActualEndTime(updatedForm.getPreActualEndTime());	        
    }
    
    /**
     * The estimation counts as unchanged only when days, hours and minutes all match, with null
     * and null treated as equal. Example: days 1 to 1 and hours 2 to 3 is a change. Unlike the
     * schedule flags, this method sets the flag in both directions.
     */
    public void setTaskEstimationUpdates(TaskDetailsForm prevForm ,TaskDetailsForm updatedForm) throws Exception
    {
    	Long prevDays = prevForm.getEstimatedEffortDays();
	    Long prevHours = prevForm.getEstimatedEffortHours();
	    Long prevMins = prevForm.getEstimatedEffortMinutes();
	    Long curDays = updatedForm.getEstimatedEffortDays();
	    Long curHours = updatedForm.getEstimatedEffortHours();
	    Long curMins = updatedForm.getEstimatedEffortMinutes();
	    Boolean estimationChanged = true;
	    if( (prevDays==null && curDays ==null) || (curDays != null && curDays.equals(prevDays)) )
	    {
	    	if( (prevHours==null && curHours ==null) || (curHours != null && curHours.equals(prevHours)) )
	        {
	    		 if( (prevMins==null && curMins ==null) || (curMins != null && curMins.equals(prevMins)) )
	    		 {
	    			 estimationChanged = false;
	    		 }
	        }
	    }
	    updatedForm.setIsEstimationChanged(estimationChanged);
    }    
    
    /**
     * The history entity name is the module followed by "task", for example "requesttask" for the
     * request module. A null prevForm marks an add.
     */
    private void taskNotificationAndHistoryHandlings(TaskDetailsForm prevForm, TaskDetailsForm updatedForm, String taskOperation) throws Exception
    {
        HistoryUtil.getInstance().createEntityHistory(prevForm, updatedForm, updatedForm.getModule()+"task",taskOperation,updatedForm.getTaskID()); 
        TaskNotifyUtil.getInstance().triggerTaskNotifications(updatedForm); 
    }    
    
    /**
     * An existing task skips recalculation unless its estimation or scheduled start changed; a new
     * task always recalculates. Only request-module tasks whose request has an SLA read the
     * override flags from that SLA; every other task uses false for all three.
     */
    private void calculateTaskEstimation(TaskDetailsForm taskForm) throws Exception
    {
    	if(taskForm.getTaskID()!=null && !taskForm.getIsEstimationChanged() && !taskForm.getIsScheduleStartChanged())
    	{    		
    		return;    		    		
    	}
    	WorkOrderTimerUtil timerUtil = WorkOrderTimerUtil.getInstance();
    	boolean isOverRideOH = false;
    	boolean isOverRideHolidays = false;//Note: override only for requests
    	boolean isOverRideWeekends = false;
    	HashMap slaDetails = null;
    	if( "request".equals(taskForm.getModule()) )
    	{
    		Long slaID = timerUtil.getWorkOrderSlaID(taskForm.getAssocentity());
    		if(slaID!=null)
    		{
    			boolean isServiceRequest = HdServiceDeskUtil.getInstance().isServiceRequest(taskForm.getAssocentity());
    			slaDetails = timerUtil.getSLADetails(slaID,taskForm.getSiteid(),"SLA", null, isServiceRequest);    			
    		}
    	}
        
        if(slaDetails!=null)
    	{
    		// These casts unbox into primitive booleans, so the SLA map must contain all three
    		// keys. A missing entry throws NullPointerException.
    		isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
    		isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");  
    		isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
    	}
    	applyOperHoursForTaskEstimation(taskForm, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
    
    }
    
    /**
     * Estimation is measured in minutes: minutes plus hours times 60, plus days times the length
     * of an operational day. Example: 2 days, an 8 hour operational day of 28,800,000 ms (480
     * minutes), 1 hour and 30 minutes gives 90 + 2 × 480 = 1050. Minutes and hours are unboxed, so
     * both must be non-null. Days are ignored when the operational details have no
     * dayOperationalTime. The operational day is taken at the scheduled start, or at time 0 when
     * there is no start.
     */
    private void applyOperHoursForTaskEstimation(TaskDetailsForm taskForm, boolean isOverRideOH, boolean isOverRideHolidays, boolean isOverRideWeekends)  throws Exception
    {
    	Long siteid = taskForm.getSiteid();
		TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteid);
		long operStartTime = taskForm.getSchedStartTime()!=null ? taskForm.getSchedStartTime() : 0L;
		HashMap operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, operStartTime, isOverRideOH,siteid);
		Long taskEstimation = taskForm.getEstimatedEffortMinutes() + (taskForm.getEstimatedEffortHours() * 60);
        //Note Below code is for applying OH for estimation
        if( taskForm.getEstimatedEffortDays()!= null && !"0".equals(taskForm.getEstimatedEffortDays().toString()) )
        {
        	if(operationalDetails.get("dayOperationalTime")!=null )
        	{
        		Long days = taskForm.getEstimatedEffortDays();
        		// Integer division drops partial minutes, so 28,830,000 ms gives 480. For a 24x7
        		// day one minute is added, so 86,340,000 ms gives 1439 + 1 = 1440 minutes per day.
        		Long operMinutes = (Long)operationalDetails.get("dayOperationalTime")/60000;
        		if( (Boolean)operationalDetails.get("is24X7") )
        		{
        			operMinutes = operMinutes + 1;
        		}
        		taskEstimation = taskEstimation + (days * operMinutes );
        	}
        }
        taskForm.setEstimatedEffort(taskEstimation);
        setEndTimeBasedOnEstimation(taskForm, operationalDetails, isOverRideHolidays,isOverRideWeekends);
    
    }
    
    private void setEndTimeBasedOnEstimation(TaskDetailsForm taskForm, HashMap operationalDetails, boolean isOverRideHolidays,boolean isOverRideWeekends) throws Exception //Note scheduled end time is derived from the estimation here 
    {
    	boolean calculateEstimation = true;
    	if( taskForm.getEstimatedEffort()== null || "0".equals(taskForm.getEstimatedEffort().toString()) )//Note estimation should not be null or zero
        {
    		 calculateEstimation = false;	
    	}
    	if(taskForm.getSchedStartTime()==null)//Note Start time should not be null
       	{
    		 calculateEstimation = false;
    	}
    	if( taskForm.getIsScheduleEndChanged() || ( taskForm.getTaskID()==null && taskForm.getSchedEndTime()!=null) )//note if end time is changed explicitly or given for a new task, then calculation of end time shouldnt take place
    	{
    		calculateEstimation = false;    		    		
    	}    	
    	if(calculateEstimation)    	
    	{       	
    		WorkOrderTimerUtil timerUtil = WorkOrderTimerUtil.getInstance();
    		// The estimation in minutes is converted to milliseconds for the timer utility, so
    		// 1050 minutes becomes 63,000,000 ms. The end time is counted from the scheduled start
    		// within the site's operational hours, with the holiday and weekend overrides passed
    		// through. For an existing task whose start changed but whose end was not edited, this
    		// replaces the stored end.
    		Long dueByTime = new Long(timerUtil.getEndTimeAfterUpdatingDelta(operationalDetails,taskForm.getSchedStartTime(),taskForm.getSiteid(),(taskForm.getEstimatedEffort()*60)*1000,isOverRideHolidays,isOverRideWeekends));
    		taskForm.setSchedEndTime(dueByTime);//Set the SchedEndtime here
    	}
    }
    
    /**
     * Clears the escalated flag only when both the old and new scheduled ends exist and differ,
     * the new status is pending, and the new end is in the future. Example: an open task whose end
     * moves from yesterday to tomorrow is no longer escalated. Clearing the end does not reset the
     * flag, and this method never sets the flag to true.
     */
    private void updateTaskAsNonEscalated(TaskDetailsForm prevForm ,TaskDetailsForm updatedForm) throws Exception
    {
    	 Boolean scheduleEndChanged = prevForm.getSchedEndTime()!=null && updatedForm.getSchedEndTime()!=null && !prevForm.getSchedEndTime().equals(updatedForm.getSchedEndTime());
    	 Boolean statusNotCompleted = updatedForm.getStatusID()!=null && HdServiceDeskUtil.getInstance().getIsPending(updatedForm.getStatusID());
    	 if( scheduleEndChanged && statusNotCompleted && updatedForm.getSchedEndTime() > System.currentTimeMillis() )
    	 {
    		 updatedForm.setIsEscalated(false); 		
    	 }
    }
        
    /**
     * Sets the form's overdue flag and also returns it, which the mark methods write to the
     * database. Without a scheduled end the task is never overdue. Without an actual end, the
     * current time is used.
     */
    private Boolean isOverDueTask(TaskDetailsForm taskForm) throws Exception
    {
    	Boolean isOverDue = false;
    	Long scheduledEnd = taskForm.getSchedEndTime();
		if(scheduledEnd!= null)
		{
			Long actualEnd = taskForm.getActualEndTime();
			if(actualEnd==null)
			{
				actualEnd = System.currentTimeMillis();
			}
			// Both times are cut to whole minutes before the comparison, so ends in the same
			// minute are not overdue. Example: a scheduled end of 120,000 ms is minute 2. An
			// actual end of 179,999 ms is also minute 2 and not overdue, while 180,000 ms is
			// minute 3 and overdue.
			scheduledEnd = new Long ((long) Math.floor(scheduledEnd/(60*1000)));
    		actualEnd = new Long ((long) Math.floor(actualEnd/(60*1000)));
    		//Overdue when the actual (or current) end is past the scheduled end.
    		if(scheduledEnd < actualEnd)
    		{
    			isOverDue = true;
    		}
		}
		taskForm.setIsOverDue(isOverDue);
    	return isOverDue;    
    }
    
    /**
     * Loads the task under scope. Success returns "ViewTask". A not-found, scope or parse failure
     * returns "TaskError" with the message added to the request.
     */
    public String viewTask(SDRequestWrapper request) throws Exception
    {
   	 	String returnTo="TaskError";
   	 	try
   	 	{
    		Long taskid = new Long(request.getParameter("TASKID"));
    		TaskDetailsForm form = getTaskDetails(new Long(taskid));			
    		request.setAttribute("TaskForm",form);
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.task.viewtask.success"));
   	 		returnTo="ViewTask";
   	 	
   	 	}
   	 	catch (Exception e){
   	 		logger.log(Level.SEVERE, "Error Occuered While loaing view Task" + e);
   	 		e.printStackTrace();
   	 		messageUtil.handleServiceDeskException(request, e);
   	 		
   	 	}    
	    return returnTo;
    
    }
    /**
     * Deletes each selected task on its own, so deletions already done stay done if a later one
     * fails. A ServiceDeskException with a message stops the whole loop through the outer catch,
     * while one with a null message only adds that ID to the failed list. form ends as the last
     * deleted task, whose project ID is exposed to the view. A missing checkbox parameter leaves
     * taskids null, and the resulting NullPointerException is reported through the outer catch.
     */
    public String deleteTask(SDRequestWrapper request) throws Exception
    {
   	 	String returnTo="TaskList";
   	 	try
   	 	{
    		String taskids[] = (String[])request.getParameterValues("checkbox");
    		ArrayList failedList = new ArrayList();
    		ArrayList successList = new ArrayList();
    		TaskDetailsForm form = null; 
            for(int i = 0; i < taskids.length; i++)
            {
                Long taskid = new Long(taskids[i]);
                try
    			{
                    form = deleteTask(taskid);
                    successList.add(taskid);
                }
                catch(ServiceDeskException e)
                {
                    if(e.getMessage()!=null)
                    {
                        throw e;
                    }
                    failedList.add(taskid);
                }                    
            }                
            if(form!=null)
    		{
    			request.setAttribute("projectid",form.getProjectid());
    		}
            if(successList.size()>0)
            {
                String taskStr[] = {successList.toString()};                                    
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.project.task.deletemsg"));
            }
            if(failedList.size()>0)
            {
                String taskStr[] = {failedList.toString()};                                                        
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "sdp.common.operation.autherror", taskStr));
            }               
            request.setAttribute("TaskForm",form);
    	}
   	 	catch (Exception e){
   	 		logger.log(Level.SEVERE, "Error Occuered While deleting Task" + e);
   	 		e.printStackTrace();
   	 		messageUtil.handleServiceDeskException(request, e);
   	 		
   	 	}
    	
  	    return returnTo;
    
    }
    /**
     * The deletability check runs before any change. Dependents and attachment paths are collected
     * before the row is deleted, because both are looked up through this task. Attachment files
     * are removed only after the database delete returns, so a failed delete leaves the files in
     * place. The returned form is the snapshot taken before deletion, and history records it as
     * the deleted task.
     */
    public TaskDetailsForm deleteTask(Long taskid) throws Exception
    {
        TaskDetailsForm form = getTaskDetails(taskid);
        if(!form.isTaskDeletable())
    	{
			throw messageUtil.constructSDException("sdp.common.operation.autherror");
    	}
    	TaskReminderUtils.getInstance().deleteTaskReminder(taskid);
        form.setMarkedToDelete(true);
        ArrayList childTaskIDs = new ArrayList();
        if(!"general".equals(form.getModule()))
        {
            DataObject dob = TaskNotifyUtil.getInstance().getNotifyDependsDO(form.getModule(),form.getAssocentity());
            childTaskIDs = TaskNotifyUtil.getInstance().getDependentsToNotify(dob ,form);
        }
        Criteria delCrit = new Criteria(Column.getColumn("TaskDetails", "TASKID"),taskid,0);
        List attachmentPath = AttachmentUtil.getInstance().getAttachmentsPathList("task",taskid,null);
        ResourcesUtil.getInstance().getPersistenceRemote().delete(delCrit);
        AttachmentUtil.getInstance().deleteAttachments(attachmentPath);
        if(!"general".equals(form.getModule()))
        {
            // Only module-bound tasks have an ordering index to compact after a delete.
            TaskIndexUtils.getInstance().reorderTasksOnDelete(form);
        }
        TaskDependencyUtils.getInstance().triggerChildTasks(childTaskIDs, "deleteTask",form);
        HistoryUtil.getInstance().createEntityHistory(null, form, form.getModule()+"task" , "DELETE" ,form.getTaskID()); 
        return form;            
    }
    
    /**
     * IDs are sorted parent to child so that parents in the same batch close first, and their
     * children then pass the parent-completed check. A null result, meaning the closing rules
     * refused, collects the ID for a closing-rules message. A ServiceDeskException marks the task
     * failed. Any other exception stops the loop and is reported through the outer catch.
     */
    public String closeTask(SDRequestWrapper request) throws Exception
    {
   	 	String returnTo="TaskList";
   	 	try{
   	 		ArrayList taskids = TaskDependencyUtils.getInstance().sortTaskIDsFromParentToChild((String[])request.getParameterValues("checkbox"));
   	 		ArrayList failedList = new ArrayList();
   	 		ArrayList successList = new ArrayList();
   	 		List mandatoryFailedList = new ArrayList();
            TaskDetailsForm updatedForm = null;
            String failureMsgKey = "sdp.common.operation.autherror";
   	 		for(int i=0;i<taskids.size();i++)
   	 		{
   	 			Long taskid = (Long)taskids.get(i);
   	 			try
    			{
                    updatedForm = closeTask(taskid,request);
                    if(updatedForm!=null)
                    {
                        successList.add(taskid);
                    }
                    else
                    {
                        mandatoryFailedList.add(taskid);
                    }
                }
                catch(ServiceDeskException e)
                {	
                	// The key is checked both for Java null and for the literal string "null". The
                	// last failure with a usable key decides the single warning shown for all
                	// failed tasks.
                	if(e.getStatusMessageForm().getMessageKey()!=null && !"null".equals(e.getStatusMessageForm().getMessageKey()))
                	{
                		failureMsgKey = e.getStatusMessageForm().getMessageKey();
                	}
                    failedList.add(taskid);
                }                    
   	 		}
            if(successList.size()>0)
            {
                String taskStr[] = {successList.toString()};                    
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.tasks.thanksMessage",taskStr));
            }
            if(failedList.size()>0)
            {
                String taskStr[] = {failedList.toString()};                            
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", failureMsgKey,taskStr));
            }
            if(mandatoryFailedList.size() > 0)          
            {
                TemplateTaskUtils.getInstance().appendClosingRulesStatusMessage(mandatoryFailedList, request);
            }
   	 	}
   	 	catch (Exception e){
   	 		logger.log(Level.SEVERE, "Error Occuered While closing Task" + e);
   	 		e.printStackTrace();
   	 		messageUtil.handleServiceDeskException(request, e);   	 		
   	 	}
	    return returnTo;
    
    }
    

    /**
     * Throws when any parent task is uncompleted. A task already Closed, or one with no status, is
     * returned without an update and counts as a success. The Closed status is set on the form
     * before the closing rules are consulted. If the rules refuse, null is returned and nothing is
     * persisted.
     */
    public TaskDetailsForm closeTask(Long taskid, SDRequestWrapper request) throws Exception
    {
    	if(!TaskDependencyUtils.getInstance().hasUnCompletedParentTask(taskid, false))
    	{
    		DataObject dob = getTaskDetailsDO(taskid); 
			TaskDetailsForm updatedForm = getTaskDetails(taskid,dob,true);
			if(updatedForm.getStatusID()!=null && !updatedForm.getStatusID().equals(HdServiceDeskUtil.getInstance().getStatusID("Closed")))
			{ 
				updatedForm.setStatusID(HdServiceDeskUtil.getInstance().getStatusID("Closed"));
				if( !TaskClosingRulesUtil.getInstance().canCompleteTask(updatedForm) )
			    {
					return null;
				}
				updateTaskFormTODB(updatedForm, dob);
				if(TaskAssocentityUtil.getInstance().completeParentRequest(updatedForm))
		        {
					request.setAttribute("updateWorkorderDetails","true");
			    }
			}
			return updatedForm;
    	}
    	else
    	{
    		throw messageUtil.constructSDException("sdp.tasks.close.parentnotclosed.infomsg");
    	}
    }
    
    /**
     * There is no catch for each task, so the first failure stops the loop. Assignments made
     * before that failure stay persisted, and the view is always "TaskList".
     */
    public String assignTask(SDRequestWrapper request) throws Exception
    {
   	 	String returnTo="TaskList";
   	 	try{
   	 		String taskids[] = (String[])request.getParameterValues("checkbox");
   	 		Long ownerid = new Long(request.getParameter("ownerid"));
   	 		for(int i=0;i<taskids.length;i++)
   	 		{
   	 			Long taskid = new Long(taskids[i]);
    			assignTask(taskid,ownerid);
   	 		}
   	 	
   	 	}
   	 	catch (Exception e){
   	 		logger.log(Level.SEVERE, "Error Occuered While assigning Task" + e);
   	 		e.printStackTrace();
   	 		messageUtil.handleServiceDeskException(request, e);
   	 		
   	 	}
	    return returnTo;
    
    }
    
    
    /**
     * Goes through the full update path, so editability, scope, history and notifications all
     * apply to a reassignment.
     */
    public void assignTask(Long taskid, Long ownerid) throws Exception
    {
		DataObject dob = getTaskDetailsDO(taskid);
		TaskDetailsForm updatedForm = getTaskDetails(taskid,dob,true);
		updatedForm.setOwnerID(ownerid);
		updateTaskFormTODB(updatedForm, dob);
    }
    
    /**
     * The optional range parameter defaults to 0, and a non-numeric value is reported through the
     * catch. Project and milestone tasks read project task history; every other module reads plain
     * task history. The view-more URL repeats the task ID so the full history can be loaded as a
     * sub-request.
     */
    public String getTaskHistory(HttpServletRequest req) throws Exception
    {
    	String returnTo="TaskList";
    	try
    	{
    		Long taskid = new Long(req.getParameter("TASKID"));
	        int range = 0;
	        if(req.getParameter("range")!=null)
	        {
                range = Integer.parseInt(req.getParameter("range"));
            }
            TaskDetailsForm form=getTaskDetails(taskid);
            HashMap historyMap = null;
            String module=form.getModule();
            if("project".equals(module) || "milestone".equals(module))
            	historyMap = ProjectHistoryUtils.getInstance().getProjectTaskHistoryMap(taskid, req, range);
            else
            	historyMap = ProjectHistoryUtils.getInstance().getTaskHistoryMap(taskid, req, range);
            req.setAttribute("EntityHistoryMap",historyMap);
            req.setAttribute("targetDiv","TaskHistory_DIV");
            req.setAttribute("viewMoreURL","/TaskDefAction.do?submitaction=ViewHistory&TASKID="+taskid+"&SUBREQUEST=true" );
    		
    		returnTo="TaskHistory";
    	}
    	catch(Exception e){
    		logger.log(Level.SEVERE, "Error Occuered While fetching Task history" + e);
   	 		e.printStackTrace();
   	 		messageUtil.handleServiceDeskException(new SDRequestWrapper(req), e);
    	}
    	
    	return returnTo;
    }
    
    /**
     * Removes every dependency row where the task appears in either the TASKID or the CHILD_TASKID
     * column.
     */
    public void removeTaskDependenciesForTask(Long taskid) throws Exception
    {
	    Criteria delCrit = new Criteria(Column.getColumn("Task_Dependencies", "TASKID"),taskid,0);
	    delCrit = delCrit.or(new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"),taskid,0));
	    ResourcesUtil.getInstance().getPersistenceRemote().delete(delCrit);
    }
    /**
     * Each call builds a new query, so callers can set their own criteria. TaskDetails is joined
     * on TASKID to the association and description tables with the same join type, and all their
     * columns are selected, so a single fetch carries everything loadTaskDetails maps.
     */
    public SelectQueryImpl getTaskSelectQuery() throws Exception
    {
        SelectQueryImpl taskQuery =  new SelectQueryImpl(Table.getTable("TaskDetails"));
        taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID","Taskid"));
        taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        taskQuery.addJoin(new Join("TaskDetails","WorkOrderToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},1));
        taskQuery.addSelectColumn(Column.getColumn("WorkOrderToTaskDetails", "*"));
        taskQuery.addJoin(new Join("TaskDetails","ProblemToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},1));
        taskQuery.addSelectColumn(Column.getColumn("ProblemToTaskDetails", "*"));
        taskQuery.addJoin(new Join("TaskDetails","ChangeToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},1));
        taskQuery.addSelectColumn(Column.getColumn("ChangeToTaskDetails", "*"));
        taskQuery.addJoin(new Join("TaskDetails","TaskToProjects",new String[]{"TASKID"},new String[]{"TASKID"},1));
        taskQuery.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
        taskQuery.addJoin(new Join("TaskDetails","TaskDescription",new String[]{"TASKID"},new String[]{"TASKID"},1));
        taskQuery.addSelectColumn(Column.getColumn("TaskDescription", "*"));
        return taskQuery;
    }
     
    public DataObject getTaskDetailsDO(Long taskId) throws Exception
    {
        // Defaults to applying scope criteria.
        return getTaskDetailsDO(taskId, true);
    }
    /**
     * @param taskId
     * @param applyScopeCrit if this is false, scope based criteria will not be applied
     */
    public DataObject getTaskDetailsDO(Long taskId,Boolean applyScopeCrit) throws Exception
    {
        // A task that does not exist throws the not-found error before scope is applied. A task
        // that exists but is out of scope throws the header autherror instead, so the two cases
        // give different messages. When applyScopeCrit is false, the unfiltered DataObject is
        // returned.
        SelectQueryImpl taskDetailsQuery = getTaskSelectQuery();        
        Criteria cr1 = new Criteria(Column.getColumn("TaskDetails","TASKID"),taskId,0);
        taskDetailsQuery.setCriteria(cr1);
        DataObject taskDetailsObj = DataAccessUtil.getInstance().get(taskDetailsQuery);
        if(taskDetailsObj.isEmpty())
        {
        	handleTaskIDException(taskId);
        }
        if(!applyScopeCrit ){
        	return taskDetailsObj;
        }
        taskDetailsObj =  TaskScopeUtils.getInstance().applyTaskDetailsScopeCriteria(taskDetailsObj);
        if(taskDetailsObj.isEmpty() ){
        	throw messageUtil.constructSDException("sdp.common.header.autherror");
        }   
        return taskDetailsObj;
    }
    
    /**
     * Always throws. The ID is logged as a parameter and also attached to the message form, so the
     * user-facing message can show it.
     */
    private void handleTaskIDException(Long taskID) throws Exception
    {
    	logger.log(Level.INFO ,"The task details with task id : {0} does not exist in the application." , taskID);
    	List paramsList = new LinkedList();
    	paramsList.add(taskID.toString());
    	ServiceDeskException sde = new ServiceDeskException("taskid not found");
		sde.setStatusMessageForm(messageUtil.constructMSGForm("error", "sdp.task.taskid.notfound", paramsList));
		throw sde;
    }
    
    /**
     * A narrower form of getTaskSelectQuery that joins only the project link and the description.
     */
    public SelectQueryImpl getProjectTaskDetailsSQL() throws Exception
    {
        SelectQueryImpl taskQuery =  new SelectQueryImpl(Table.getTable("TaskDetails"));
        taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID","Taskid"));
        taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "*"));
        taskQuery.addJoin(new Join("TaskDetails","TaskToProjects",new String[]{"TASKID"},new String[]{"TASKID"},1));
        taskQuery.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
        taskQuery.addJoin(new Join("TaskDetails","TaskDescription",new String[]{"TASKID"},new String[]{"TASKID"},1));
        taskQuery.addSelectColumn(Column.getColumn("TaskDescription", "*"));
        return taskQuery;
    }
    /**
     * Keeps the first element of each value list. The key and value iterators move together over
     * views of the same unchanged map, so each key is paired with its own value. Every value must
     * be a non-empty ArrayList, or the cast or get(0) throws.
     */
    public HashMap getStatusPriorityColorMap(String module) throws Exception
    {
    	HashMap map = GanttUtil.getInstance().getIdColorMap(module);
    	HashMap returnMap = new HashMap();
    	
    	for(Iterator itrKey=map.keySet().iterator(), itrValue=map.values().iterator();itrKey.hasNext();)
		{
    		returnMap.put(itrKey.next(),((ArrayList)itrValue.next()).get(0));
		}
    	return returnMap;
   
    }
    
    public TaskDetailsForm getTaskDetails(Long taskId) throws Exception
    {
    	// Passes a null DataObject, so the task is queried under scope.
    	return getTaskDetails(taskId, null, true);
    }
    
    /**
     * Queries only when dob is null, so applyScopeCriteria has no effect when a DataObject is
     * supplied. Mapped columns are copied first, then the module association fields.
     */
    public void loadTaskDetails(TaskDetailsForm taskForm, Long taskID , boolean applyScopeCriteria , DataObject dob ) throws Exception
    {
    	if(dob==null)
    	{
    		dob = getTaskDetailsDO(taskID,applyScopeCriteria);
    	}
    	SDFormUtil.getInstance().updateDOTOForm( dob, taskForm, TaskUtils.getInstance().getTaskDBTOJForm());
    	TaskAssocentityUtil.getInstance().getTaskToModuleAsssociation(taskForm,dob);
    }
    
    public TaskDetailsForm getTaskDetails(Long taskID , DataObject dob , Boolean applyScopeCrit) throws Exception
    {    	
    	// A new form is created on every call, so flags set on an earlier form for the same task
    	// are not present.
    	TaskDetailsForm form = new TaskDetailsForm();    	
    	loadTaskDetails(form , taskID , applyScopeCrit , dob);
		return form;
    }
    
    /**
    * Returns the difference between the scheduled end date and the actual end date (or the current date if not yet ended).
    */
    public HashMap getTaskDiffDays(Long scheduleEnd, Long actualEnd, HttpServletRequest req) throws Exception
    {
    	// A value of 0 is treated the same as null for both times. isClosed is true only when an
    	// actual end exists, and otherwise the comparison uses the current time. Example:
    	// scheduleEnd set with actualEnd 0 compares against now as still open. Without a scheduled
    	// end, the returned map is empty.
    	HashMap returnMap = new HashMap();
    	Long currentDate=System.currentTimeMillis();
    	String scheduleDiff[]=null;
        Boolean isClosed = false;
        Long end = currentDate;
        if(actualEnd!=null && actualEnd!=0)
        {
        	end=actualEnd;
        	isClosed = true;
        }
        if(scheduleEnd!=null && scheduleEnd!=0)
        {
        	scheduleDiff=CommonUtil.getInstance().constructDayDiffStr(scheduleEnd,end,isClosed, req);
        	returnMap.put("scheduleDiff", scheduleDiff);
        }
        return returnMap;
    }
    
    public UpdateQuery getTakDetailsUpdateQuery(Long taskID) throws Exception
    {
    	// Restricts the update to the single row with this TASKID. Callers add the columns to set.
    	UpdateQuery updateQuery = new UpdateQueryImpl("TaskDetails");
    	updateQuery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"),taskID,0));
    	return updateQuery;
    }

   	/**
   	 * Writes directly to the row, so no history, notification or editability check runs. The
   	 * overdue value comes from the form as passed, and the call also sets the form's own flag.
   	 */
   	public void markTaskAsEscalated(TaskDetailsForm taskForm) throws Exception
    {
   		UpdateQuery updateQuery =  getTakDetailsUpdateQuery(taskForm.getTaskID()); 
		updateQuery.setUpdateColumn("ISESCALATED",true);
    	updateQuery.setUpdateColumn("ISOVERDUE",isOverDueTask(taskForm)); 
		DataAccessUtil.getInstance().update(updateQuery);
    }
    

	/**
	 * Loads without scope criteria, because this is a system update and not a user action. Only
	 * ISOVERDUE is written.
	 */
	public void markTaskAsOverDue(Long taskID) throws Exception
    {
		DataObject taskDOB = TaskUtils.getInstance().getTaskDetailsDO(taskID,false);
		TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(taskID,taskDOB , false);
		UpdateQuery updateQuery =  getTakDetailsUpdateQuery(taskID); 
    	updateQuery.setUpdateColumn("ISOVERDUE",isOverDueTask(taskForm)); 
		DataAccessUtil.getInstance().update(updateQuery);
    }
	
	/**
	 * Selects only the TASKIDs whose named flag column is false, whose scheduled end compares with
	 * the current time under comparator 7, and that match the pending-tasks criteria. The result
	 * is bounded by Range(0,100), so one call may return only part of the matching tasks.
	 */
	public DataObject getTaskEscalateOverDueDOB(String escalateOverDueColumnName) throws Exception
	{
    	Criteria crit = new Criteria( Column.getColumn("TaskDetails", escalateOverDueColumnName) ,  false , 0);
    	Criteria crit1 = new Criteria( Column.getColumn("TaskDetails", "SCHEDULEDENDTIME") ,System.currentTimeMillis(), 7);
    	Criteria criteria = crit.and(crit1);
    	criteria = criteria.and(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true));
    	SelectQuery sql= new SelectQueryImpl(Table.getTable("TaskDetails"));
    	sql.addSelectColumn(Column.getColumn("TaskDetails","TASKID"));
    	sql.setCriteria(criteria);
    	Range taskDataRange = new Range(0,100);
		sql.setRange(taskDataRange);
        return DataAccessUtil.getInstance().get(sql);	
	}
    /**
     * Joins the non-zero parts with labels from the user's locale bundle. When field is non-null,
     * only that part is kept. Example: days 0, hours 2, minutes 0 with a null field gives "2 "
     * followed by the hours label and a space. If every part is null or zero, "-" is returned.
     */
    public String getEstimatedEffortDisplayString(Long estimatedDays,Long estimatedHours,Long estimatedMinutes,String field) throws Exception{
    	
    	String returnStr="";
    	Long userID = ServiceDeskUtil.getInstance().getUserId();
    	Locale userLocale = ResourcesUtil.getInstance().getLocale(userID);
 	    SDResourceBundle bnd = new SDResourceBundle(userLocale);
    	if(estimatedDays!=null && estimatedDays>0 &&(field==null || "days".equals(field))){
        	returnStr=returnStr+estimatedDays.toString()+" "+bnd.getString("sdp.contract.printView.day")+" ";
        }
        if(estimatedHours!=null && estimatedHours>0 && (field==null || "hours".equals(field))){
        	returnStr=returnStr+estimatedHours.toString() +" "+bnd.getString("sdp.common.hrs")+" ";
        }
        if(estimatedMinutes!=null && estimatedMinutes>0 && (field==null || "minutes".equals(field))){
        	returnStr=returnStr+ estimatedMinutes.toString()+" "+bnd.getString("sdp.common.mins");
        }
        if("".equals(returnStr)){
        	returnStr="-";
        }
        return returnStr;
    }
    
    /**
     * Reads the row from the template table or the task table depending on the flag. When no row
     * is found, the task counts as not completed.
     */
    public boolean isCompletedTask(Long taskID,boolean fromTemplate) throws Exception
    {
        String tableName = fromTemplate? "TaskTemplateDetails" : "TaskDetails";
        String primaryColumnName = fromTemplate? "TEMPLATEID" : "TASKID";
        Criteria crit = new Criteria( Column.getColumn(tableName, primaryColumnName) ,  taskID , 0);        
        DataObject dob = DataAccessUtil.getInstance().get(tableName, crit);
        if(dob.containsTable(tableName))
        {
            Row row=dob.getFirstRow(tableName);
            return isCompletedTask((Long)row.get("STATUSID"));
        }
        return false;
    }
    /**
     * Removes from the caller's list, in place, each ID found by the query that combines the ID
     * list with getPendingCompletedTasksCriteria(true, false), then returns that same list.
     * List.remove takes out only the first occurrence, so a duplicated ID keeps its other copies.
     */
    public List getCompletedTasks(List taskIDs) throws Exception
    {
        Criteria crit = new Criteria( Column.getColumn("TaskDetails", "TASKID") ,  taskIDs.toArray() , 8);        
		crit = crit.and(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(true, false));
        DataObject dob = DataAccessUtil.getInstance().get("TaskDetails", crit);
        Row r;
        if(dob.containsTable("TaskDetails"))
        {
            for (Iterator iter = dob.getRows("TaskDetails"); iter.hasNext();) 
            {
                r = (Row) iter.next();
                taskIDs.remove(r.get("TASKID"));
            }
        }
        return taskIDs;
    }
    public Boolean isCompletedTask(TaskDetailsForm taskForm) throws Exception
    {    	
        return isCompletedTask(taskForm.getStatusID());
    }
    
    /**
     * A null status is never completed. When the global TaskCompletionStatus setting is "closed",
     * only the Closed status counts. Otherwise any non-pending status counts. Example: with the
     * setting "closed", a non-pending status other than Closed returns false.
     */
    public Boolean isCompletedTask(Long taskStatus) throws Exception
    {        
    	if(taskStatus==null)
    	{
    		return false;
    	}
    	String closeAsCompleted = GlobalConfigUtil.getInstance().getGlobalConfigValue("TaskCompletionStatus", "Task");
    	if(closeAsCompleted!=null)
    	{    		
    		if("closed".equals(closeAsCompleted))
    		{
    			Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
    			return closedStatusID.equals(taskStatus);
    		}
    	}
    	return !HdServiceDeskUtil.getInstance().getIsPending(taskStatus);    	
    }
    
    /**
     * moduleDetails[0] is used as the association table to read TASKIDs from. The criteria keep
     * only the entity's tasks that are not dependent on others.
     */
    public String triggerModuleTasks(Long entityID,String module,SDRequestWrapper request,boolean applyScope) throws Exception
    {
    	String[] moduleDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
		Criteria crit = TaskDependencyUtils.getInstance().getNonDependentTasksCriteria(moduleDetails,entityID);
		ArrayList taskIDs = getTaskIDsFromCriteria(moduleDetails[0], crit);
		return triggerTasks(request,taskIDs,applyScope);    	
    }
    
    public String triggerTasks(SDRequestWrapper request) throws Exception
    {    	
        // There is no try block here, so a missing checkbox parameter throws to commonExecute.
        String[] taskids = (String[])request.getParameterValues("checkbox");
        Criteria crit = TaskDependencyUtils.getInstance().getNonDependentTasksCriteria(taskids);
        ArrayList taskIDs = getTaskIDsFromCriteria("TaskDetails" , crit);
		ArrayList childTaskIDs = new ArrayList();
		for (String taskID : taskids) {
			childTaskIDs.add(new Long(taskID));
		}
		// What remains are the selected tasks excluded by the non-dependent criteria. They are
		// reported in a warning and are not started.
		childTaskIDs.removeAll(taskIDs);
        if(childTaskIDs.size()>0)
        {
            String taskStr[] = {childTaskIDs.toString()};
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.tasks.startnow.cannotstartchild",taskStr));
        
        }
        return triggerTasks(request,taskIDs,true);
    }
    /**
     * A single timestamp is shared by the whole batch, so every task given a start time gets the
     * same one. A false result from triggerTask is reported as already started.
     */
    public String triggerTasks(SDRequestWrapper request,ArrayList taskIDs,boolean applyScope) throws Exception
    {
   	 	String returnTo="TaskList";
   	 	try
   	 	{
   	 		ArrayList failedList = new ArrayList();
            ArrayList successList = new ArrayList();
   	 		Long currentTime = System.currentTimeMillis();
   	 		for(Object taskID: taskIDs)
            {
                if( triggerTask((Long)taskID,currentTime,applyScope) )
                {
                	successList.add(taskID);
                }
                else
                {
                	failedList.add(taskID);
                }
            }                
            if(successList.size()>0)
            {
                String taskStr[] = {successList.toString()};                    
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.tasks.startnow.started",taskStr));
            }
            if(failedList.size()>0)
            {
                String taskStr[] = {failedList.toString()};                            
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.tasks.startnow.alreadystarted", taskStr));
            }
   	 	}
   	 	catch (Exception e){
   	 		logger.log(Level.SEVERE, "Error Occuered While starting Tasks" + e);
   	 		e.printStackTrace();
   	 		messageUtil.handleServiceDeskException(request, e);
   	 	}
	    return returnTo;
    }
    
    /**
     * Fills a missing scheduled start with startTime, then tries to move the marked group and
     * technician into the real assignment. It returns false without writing only when the start
     * was already set and no marked assignment was moved. Example: start 1000 and owner 7 already
     * present gives false. Otherwise the task is saved through updateTaskFormTODB, with applyScope
     * carried on the form.
     */
    public Boolean triggerTask(Long taskID,Long startTime,boolean applyScope) throws Exception
    {
    	DataObject taskDOB = TaskUtils.getInstance().getTaskDetailsDO(taskID,applyScope);
		TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(taskID,taskDOB,applyScope);		
		taskForm.setApplyScope(applyScope);	
		boolean scheduleUpdated = false;		
    	if (taskForm.getSchedStartTime()==null)
		{
    		taskForm.setSchedStartTime(startTime);
			scheduleUpdated = true;
		}
    	if( !this.assignMarkedGroupTech(taskForm) )
    	{
    		if(!scheduleUpdated)
    		{
    			return false;
    		}    		
    	}    	
    	TaskUtils.getInstance().updateTaskFormTODB(taskForm, taskDOB);
    	return true;
    }
    /**
     * Returns false when an owner already exists, or when a group exists that differs from the
     * marked group. It returns true even when both marked values are null, in which case group and
     * owner end up null.
     */
    public Boolean assignMarkedGroupTech(TaskDetailsForm taskForm) throws Exception
    {
    	if(taskForm.getOwnerID()!=null)
		{
    		return false;			
		}
		if(taskForm.getOwnerID()==null && taskForm.getGroupID()!=null)
		{     			 
		   if(!taskForm.getGroupID().equals(taskForm.getMarkedGroupID()))
		   {
			   return false;
		   }
		}
		//move the marked group and technician to the actual assignment and clear the marked values
		taskForm.setGroupID(taskForm.getMarkedGroupID());
		taskForm.setOwnerID(taskForm.getMarkedTechnicianID());
		taskForm.setMarkedGroupID(null);
		taskForm.setMarkedTechnicianID(null);
		return true;
    }
    /**
     * The table must have a TASKID column. An empty list is returned when no rows match.
     */
    public ArrayList getTaskIDsFromCriteria(String tableName,Criteria crit) throws Exception
    {
        ArrayList taskIDs = new ArrayList();
        DataObject dob = DataAccessUtil.getInstance().get(tableName, crit);
        if(dob.containsTable(tableName))
        {
            Iterator iter = dob.getRows(tableName);
            Row row;
            while(iter.hasNext())
            {
                row = (Row)iter.next();
                taskIDs.add(row.get("TASKID"));
            }            
        }
        return taskIDs;
    }
    public String getTaskEditOwnerListHTML(Long taskID) throws Exception{
    	TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetails(taskID);
    	// The user list depends on the task's module and scope, so it reflects the stored task,
    	// not unsaved edits.
    	Map ownerMap = CommonUtil.getInstance().getTaskUserList(taskForm.getModule() , taskForm.getScopeid());
    	return ProjectConfigUtil.getInstance().getMapAsHtmlOptions(ownerMap);
    }
    
    /**
     * Names and sizes are joined with a trailing comma each, and descriptions with "$##" after
     * each one. Example: names {a.txt, b.pdf} and sizes {10, 20} give "a.txt,b.pdf," and "10,20,".
     * The sizes and description arrays are indexed by the names array, so they must be at least as
     * long. The current user and the generated TASKID are recorded with the files.
     */
    private void addTaskAttachments(TaskDetailsForm taskForm, DataObject taskDOB) throws Exception
    {
        String attachArray[] = taskForm.getAttachmentsNames();
        String attachSize[] = taskForm.getAttachmentsSizes();
        String attachDesc[] = taskForm.getAttachmentsDescription();
        String attachments ="";
        String attSize="";
        String attDesc = "";
        if(attachArray!=null)
        {
        	for(int i=0;i<attachArray.length;i++)
        	{
	            attachments = attachments+attachArray[i]+",";
	            attSize=attSize+attachSize[i]+",";
	            if(attachDesc!=null)
	            {
	            	attDesc=attDesc+attachDesc[i]+"$##";
	            }
        	}
            
        }
        // attachments starts as "" and is never null here. It stays empty when there are no names,
        // and then no attachment call is made.
        if(attachments!=null && !attachments.equals("")){
        AttachmentUtil aUtil=AttachmentUtil.getInstance();
        aUtil.addAttachments(attachments, attSize, "Task", ServiceDeskUtil.getInstance().getUserId(), (Long)taskDOB.getFirstValue("TaskDetails","TASKID") , System.currentTimeMillis(), attDesc);
       
        }
        }
	
}
