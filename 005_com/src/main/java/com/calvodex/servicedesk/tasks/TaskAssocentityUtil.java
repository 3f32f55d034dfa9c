/*
 * Links tasks to the record they belong to (request, problem, change, project, milestone, release
 * or a task template) and closes a parent request once its tasks are done. Each module name maps
 * to a pair of link table and foreign-key column. The setter, getter and query builder use that
 * pair to read or write the link row inside a DataObject that also holds the task's TaskDetails
 * row. resetTaskToModuleAsssociation checks whether a change of association is allowed, takes a
 * new task index, drops task dependencies and then rewrites the link row through
 * setTaskToModuleAsssociation. completeParentRequest checks the task state and a global setting
 * before handing off to completeRequest.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskDetailsForm;
import com.adventnet.servicedesk.tasks.TaskIndexUtils;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskUtils;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;

import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class TaskAssocentityUtil 
{
	
	private static Logger logger = Logger.getLogger(TaskAssocentityUtil.class.getName());
	/**
	 * Shared instance, created lazily by getInstance; messageUtil is filled in the same locked
	 * block, so it is set once getInstance has been called.
	 */
	private static TaskAssocentityUtil taskAssocUtil = null;
	private static MessageUtil messageUtil = null;
	
	/**
	 * Both fields are assigned under the class lock, so concurrent first callers all get the same
	 * instance.
	 */
	public static TaskAssocentityUtil getInstance(){
		synchronized (TaskAssocentityUtil.class) {
			if(taskAssocUtil == null){
				taskAssocUtil = new TaskAssocentityUtil ();
				messageUtil = MessageUtil.getInstance();
			}
		}
		return taskAssocUtil;
	}
	
	/**
	 * Goes on only when the task is completed, belongs to a request, the CLOSEPARENTREQUEST
	 * setting in the Task category is the string "true", and all tasks of that request are
	 * complete with the request still pending; completeRequest then gives the result. Any
	 * exception in these steps is logged and turns into false.
	 */
	public Boolean completeParentRequest(TaskDetailsForm taskForm) throws Exception
	{
	    if(!taskForm.isCompleted())	//Check the status of the given task should be completed
	    {
	        return false;
	    }
		// check if global configureation is true then get request status and call edit status status
		// check caontion before call completeRequest
		if("request".equals(taskForm.getModule()))	//No I18N
		{
			try {
				if(!"true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEPARENTREQUEST","Task")))//No I18N
				{
					return false;
				}
				taskForm.setSkipCompletionStatus(true);
				if(TaskNotifyUtil.getInstance().checkAsscoEntityAllTaskCompletion(taskForm))
				{
					// Defaults to pending, so a request whose status cannot be read is still
					// closed.
					Boolean isPending = true;
					String prevStatus = WorkOrderUtil.getInstance().getWorkOrderStatus(taskForm.getAssocentity().toString());
					if(prevStatus != null){
						isPending = HdServiceDeskUtil.getInstance().getIsPending(new Long(prevStatus));
					}
					if(isPending){
						return completeRequest(taskForm.getAssocentity(), "sdp.tasks.parentrequest.closedescription");
					}	
				}
			}
			catch (Exception e) 
			{
				logger.log(Level.INFO, "Exception while updating request status" + e);//No I18N
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Targets Closed when the CLOSEREQUESTSTATUS setting equals the Closed status ID, and Resolved
	 * for any other value; the update runs as the system user with closeDescription as the update
	 * reason. Returns true only on a SUCCESS operation_status. A FAILED result is written to the
	 * system log and gives false, and a null requestID gives false at once.
	 */
	public Boolean completeRequest(Long requestID,String closeDescription) throws Exception
	{
		if(requestID != null){
			// new Long parses the setting text, so a missing or non-numeric value throws
			// NumberFormatException to the caller.
			Long requestStatusID = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEREQUESTSTATUS","Task"));//No I18N
            Long systemUserID = HdServiceDeskUtil.getInstance().getSystemUser();
			JSONObject invokeAPI_output = null;
			WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
			woBean.setUpdateReason(closeDescription);
			if(requestStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {//No I18N
				invokeAPI_output = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(requestID, systemUserID, HdServiceDeskUtil.getInstance().getStatusID("Closed"), woBean, true, null, WorkOrderAPIUtil.INTERNAL_OPERATIONS.TASK_REQUEST_CLOSE);//No I18N
			} else {
				invokeAPI_output = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(requestID, systemUserID, HdServiceDeskUtil.getInstance().getStatusID("Resolved"), woBean, true, null, WorkOrderAPIUtil.INTERNAL_OPERATIONS.TASK_REQUEST_CLOSE);//No I18N
			}
	        if(invokeAPI_output.has("operation_status") && invokeAPI_output.getString("operation_status").equalsIgnoreCase(MessageType.SUCCESS.name())){	//No I18N
	    		return true;
	        }else if(invokeAPI_output.has("operation_status") && invokeAPI_output.getString("operation_status").equalsIgnoreCase(MessageType.FAILED.name())){//No I18N
	        	String message= "Cannot complete request. ";//No I18N
				// Status codes 4012 and 4003 are logged as unfilled mandatory fields; other
				// failures use the API's own message text when present.
				if(invokeAPI_output.has("status_code") && (invokeAPI_output.get("status_code").equals(4012)||invokeAPI_output.get("status_code").equals(4003))){//No I18N
					message += "Mandatory fields are not filled";//No I18N
				}else if(invokeAPI_output.has("message")){//No I18N
					message += invokeAPI_output.getString("message");//No I18N
				}
				message += "\nReason to complete : All the associated tasks are closed";//No I18N
				ServiceDeskUtil.getInstance().populateSystemLog("REQUEST", "-", message, "-", 2, 2);//No I18N
	        }
		}
		return false;
	}
	
	/**
	 * Applies a change of association from prevForm to updatedForm into dob, which must hold the
	 * task's TaskDetails row. It returns false when nothing changed or the user may not associate
	 * with the new target, and throws when the move is not allowed. It returns true after the link
	 * row is rewritten.
	 */
	public Boolean resetTaskToModuleAsssociation(TaskDetailsForm prevForm,TaskDetailsForm updatedForm,DataObject dob) throws Exception
    {
		Boolean isMilestoneAssociation = "milestone".equals(updatedForm.getModule()) &&  "milestone".equals(prevForm.getModule());
		
		// With a changed module, or a milestone-to-milestone move, only moves inside one project
		// pass: milestone to milestone of the same project, milestone to its project, or project
		// to one of its milestones. Example: previous project 10 and a new milestone whose parent
		// is project 10 makes projToMile true; a parent of 11 throws.
		if(isMilestoneAssociation || (!prevForm.getModule().equals(updatedForm.getModule())) ) {
			Long preProjectID = (Long) prevForm.getProjectid();
			Long currentProjectID = (Long) updatedForm.getProjectid();
			if("milestone".equals(updatedForm.getModule())) {
				// Replaces the submitted project ID with the milestone's parent project, so the
				// comparisons below use the milestone's real owner.
				updatedForm.setProjectid(MileStoneUtil.getInstance().getParentProjectID((Long)updatedForm.getAssocentity()),true);
				currentProjectID = (Long) updatedForm.getProjectid();
			}
			Boolean mileToProj = "milestone".equals(prevForm.getModule()) && "project".equals(updatedForm.getModule()) && currentProjectID != null && currentProjectID.equals(preProjectID);
			Boolean projToMile = "project".equals(prevForm.getModule()) && "milestone".equals(updatedForm.getModule()) && currentProjectID.equals(preProjectID);
			Boolean isMilestoneUnderSameProject = preProjectID != null && currentProjectID != null && currentProjectID.equals(preProjectID);
			if(!((isMilestoneAssociation && isMilestoneUnderSameProject)) && !mileToProj && !projToMile){
				throw messageUtil.constructSDException("sdp.api.task.association.change.failed");
			}
		}
		
		Boolean isMileProjTask = ("milestone".equals(prevForm.getModule()) && "project".equals(updatedForm.getModule())) || ("project".equals(prevForm.getModule()) && "milestone".equals(updatedForm.getModule()));
		
		// For every other pairing, this throws unless module, associated entity and project ID are
		// all unchanged, so a task on a request, problem, change or release keeps its record.
		if(!isMilestoneAssociation && !isMileProjTask) {
			boolean sameAssociation = prevForm.getModule().equals(updatedForm.getModule());
			if(!(sameAssociation && Objects.equals(prevForm.getAssocentity(), updatedForm.getAssocentity())) || (!sameAssociation || !Objects.equals(prevForm.getProjectid(), updatedForm.getProjectid()))){
				throw messageUtil.constructSDException("sdp.api.task.association.change.failed");
			}
		}
		
		// A new non-null entity or a new module counts as a change. If the scope check vetoes it,
		// the form and the MODULE column in dob are put back and nothing else is written.
		if((updatedForm.getAssocentity() != null && !updatedForm.getAssocentity().equals(prevForm.getAssocentity())) || (!updatedForm.getModule().equals(prevForm.getModule())))
		{
		    if(!TaskScopeUtils.getInstance().userAllowedToAssociate(updatedForm, "associate")) //No I18N
	    	{
		    	updatedForm.setModule(prevForm.getModule());
				updatedForm.setAssocentity(prevForm.getAssocentity());
				dob.set("TaskDetails", "MODULE", updatedForm.getModule());
				return false;
	    	}
		    updatedForm.setIsAssociationChanged(true);
		}
		if(!updatedForm.getIsAssociationChanged()) //Nothing to reset if association is not changed
		{
			return false;
		}
		TaskIndexUtils.getInstance().getNewTaskIndex(updatedForm);//to fetch new taskindex for the changed association
		dob.set("TaskDetails", "TASKINDEX", updatedForm.getTaskIndex());//No I18N
		getTaskToModuleTableDetails(prevForm.getModule());
		
		//Remove all dependencies if module association is changed
		TaskUtils.getInstance().removeTaskDependenciesForTask(updatedForm.getTaskID());
		
		// Project and milestone share TaskToProjects, so a move between them updates the existing
		// link row in place.
		setTaskToModuleAsssociation(updatedForm,dob);
		return true;
    }  
	
	/**
	 * Maps a module name to its link table and the column holding the associated record's ID; any
	 * other name returns null. Project and milestone differ only in the column.
	 */
	public String[] getTaskToModuleTableDetails(String module) throws Exception
	{
		HashMap map = new HashMap();
    	map.put("request", new String[]{"WorkOrderToTaskDetails" , "WORKORDERID"});//No I18N
		map.put("problem", new String[]{"ProblemToTaskDetails" , "PROBLEMID"});//No I18N
		map.put("change", new String[]{"ChangeToTaskDetails" , "CHANGEID"});//No I18N
		map.put("project", new String[]{"TaskToProjects" , "PROJECTID"});//No I18N
		map.put("milestone", new String[]{"TaskToProjects" , "MILESTONEID"});//No I18N
		map.put("release", new String[]{"ReleaseToTasks" , "RELEASEID"});//No I18N
		return (String[]) map.get(module);
	}
	
	/**
	 * Writes the form's associated entity into the module's link row in dob. It updates that row
	 * if dob already has the table, otherwise it adds one keyed by the TASKID of dob's TaskDetails
	 * row. A milestone also stores its project ID, while a project clears MILESTONEID. An unknown
	 * module leaves dob untouched.
	 */
	public void setTaskToModuleAsssociation(TaskDetailsForm form,DataObject dob) throws Exception
	{
		String[] tableDetails = getInstance().getTaskToModuleTableDetails(form.getModule());
		Row row = null;
		Boolean isNewRow = false;
		if(tableDetails != null)
		{
			if(dob.containsTable(tableDetails[0]))
			{
				// Takes the first row of that table, so dob should hold only this task's link row.
				row = dob.getRow(tableDetails[0]);
			}
			else
			{
				row = new Row(tableDetails[0]);
				row.set("TASKID",dob.getRow("TaskDetails").get("TASKID"));
				isNewRow = true;
			}
			row.set(tableDetails[1], form.getAssocentity());
			if("milestone".equals(form.getModule())) {
				row.set("PROJECTID", form.getProjectid());
			}else if ("project".equals(form.getModule())) {
				row.set("MILESTONEID", (Long)null);
			}
			if(isNewRow)
			{
				dob.addRow(row);
			}
			else
			{
				dob.updateRow(row);
			}
		}
	}
	
	/**
	 * Reverse of the setter: fills the form's associated entity from dob's link row, and for
	 * project or milestone also its project ID. Fields stay as they were when dob lacks the table
	 * or the module is unknown.
	 */
	public void getTaskToModuleAsssociation(TaskDetailsForm form,DataObject dob) throws Exception
	{
		String[] tableDetails = getInstance().getTaskToModuleTableDetails(form.getModule());
		if(tableDetails != null)
		{
			if(dob.containsTable(tableDetails[0]))
			{
				form.setAssocentity(dob.getRow(tableDetails[0]).get(tableDetails[1]));
			}
			if(dob.containsTable(tableDetails[0]) && ("milestone".equals(form.getModule()) || ("project".equals(form.getModule()))))//No I18N
			{
				form.setProjectid(dob.getRow(tableDetails[0]).get("PROJECTID"),true);
			}
		}
	}
	
	/**
	 * Builds a query over the module's link table, inner-joined to TaskDetails on TASKID and
	 * limited to rows whose link column equals entityId. For example, "milestone" with id 5
	 * selects TaskToProjects rows with MILESTONEID 5. No select columns are added here, and
	 * modules outside the map give null.
	 */
	public SelectQueryImpl getTaskModuleBaseSQL(Long entityId,String module) throws Exception
	{
		HashMap map = new HashMap();
    	map.put("request", new String[]{"WorkOrderToTaskDetails" , "WORKORDERID"});//No I18N
		map.put("problem", new String[]{"ProblemToTaskDetails" , "PROBLEMID"});//No I18N
		map.put("change", new String[]{"ChangeToTaskDetails" , "CHANGEID"});//No I18N
		map.put("release", new String[]{"ReleaseToTasks" , "RELEASEID"});//No I18N
		map.put("project", new String[]{"TaskToProjects" , "PROJECTID"});//No I18N
		map.put("milestone", new String[]{"TaskToProjects" , "MILESTONEID"});//No I18N
		String[] tableDetails = (String[]) map.get(module);
		if(tableDetails != null)
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableDetails[0]));
			sql.addJoin(new Join(tableDetails[0],"TaskDetails",new String[]{"TASKID"},new String[]{"TASKID"}, Join.INNER_JOIN));//No I18N
			Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityId, QueryConstants.EQUAL);
			sql.setCriteria(crit);
			return sql;
		}
		return null;
	}
	
	/**
	 * Same lookup as getTaskToModuleTableDetails plus the three template task kinds, but without
	 * release, so "release" returns null here.
	 */
	public String[] getTaskTableDetailsForModule(String module) throws Exception
	{
		HashMap map = new HashMap();
    	map.put("request", new String[]{"WorkOrderToTaskDetails" , "WORKORDERID"});//No I18N
		map.put("problem", new String[]{"ProblemToTaskDetails" , "PROBLEMID"});//No I18N
		map.put("change", new String[]{"ChangeToTaskDetails" , "CHANGEID"});//No I18N
		map.put("project", new String[]{"TaskToProjects" , "PROJECTID"});//No I18N
		map.put("milestone", new String[]{"TaskToProjects" , "MILESTONEID"});//No I18N
		map.put("req_template_task", new String[]{"RequestTaskTemplate" , "REQTEMPLATEID"});//No I18N
		map.put("milestone_template_task", new String[]{"ProjectTaskTemplate" , "MILESTONETEMPLATEID"});//No I18N
		map.put("project_template_task", new String[]{"ProjectTaskTemplate" , "PROJECTTEMPLATEID"});//No I18N
		return (String[]) map.get(module);
	}
	
}
