/*
 * Manages task templates for requests and turns them into real tasks on requests, problems,
 * changes, projects and milestones. Form-mapping tables let SDFormUtil move values between HTTP
 * parameters, form beans and TaskTemplateDetails/RequestTemplateTask rows for the add, view and
 * update paths. createTaskFromTemplateDO is the central creation loop: addTasksFromTaskTemplates,
 * createReq_TempTaskToRequest and checkAdd_DeleteReq_TempTasks all feed it template ids and read
 * back a failure map or a template-id-to-task-id map. That map then drives WO_Template_Tasks
 * bookkeeping and the copying of template dependencies through
 * replicateReqTemplateTaskDependencies. Shared state is limited to the lazily created singleton
 * and the MessageUtil it caches.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.ReqTaskTemplateForm;
import com.adventnet.servicedesk.setup.form.TaskTemplateDetailsForm;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class TemplateTaskUtils {
	
	private static Logger logger = Logger.getLogger(TemplateTaskUtils.class
			.getName());
	/**
	 * Lazily created singleton; getInstance is synchronized so only one instance and one cached
	 * MessageUtil are made.
	 */
	private static TemplateTaskUtils templateTaskUtils = null;
	/**
	 * Set only inside getInstance, so appendClosingRulesStatusMessage depends on the instance
	 * having been obtained through getInstance first.
	 */
	private static MessageUtil messageUtil = null;
	public static synchronized TemplateTaskUtils getInstance(){
		if(templateTaskUtils == null){
			templateTaskUtils = new TemplateTaskUtils();
			messageUtil = MessageUtil.getInstance();
		}
		return templateTaskUtils;
	}
	/**
	 * The join links TaskTemplateDetails.TEMPLATEID to RequestTemplateTask.TASKID, so a
	 * request-template task's TASKID is the TEMPLATEID of its detail row; both tables' columns are
	 * selected so one DataObject can fill a ReqTaskTemplateForm.
	 */
	public SelectQueryImpl getReqTemp_TaskSelectQuery() throws Exception
	{
		SelectQueryImpl reqTemp_TaskQuery=new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
		reqTemp_TaskQuery.addJoin(new Join("TaskTemplateDetails","RequestTemplateTask", new String[]
		{"TEMPLATEID"}, new String[]{"TASKID"}, 2));
		reqTemp_TaskQuery.addSelectColumn(Column.getColumn("RequestTemplateTask", "*"));
		reqTemp_TaskQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
		return reqTemp_TaskQuery;
	}

	/**
	 * Fills the form from request parameters, gives it the next task index, totals the estimated
	 * effort in minutes, then converts the form to rows and persists them; the returned DataObject
	 * is the one the add call hands back.
	 */
	public DataObject addReqTemp_Task(HttpServletRequest request, ReqTaskTemplateForm form) throws Exception
	{
    	SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, new SDRequestWrapper(request), getReqTemp_TaskhtmlTOJForm() );
    	TaskIndexUtils.getInstance().getNewTempTaskIndex(form);
    calculateTemplateTaskEstimation(form);
	DataObject dob = SDFormUtil.getInstance().loadFormToDO(form,getReqTemp_TaskDBTOJForm() );
	dob=ResourcesUtil.getInstance().add(dob);
	return dob;
	}

/**
 * Loads the joined detail and request-template rows for one task id and copies their columns into
 * a fresh form through getReqTemp_TaskDBTOJForm.
 */
public ReqTaskTemplateForm viewReqTemp_Task(Long tasktemplateid) throws Exception
{
	ReqTaskTemplateForm form = new ReqTaskTemplateForm();
	SelectQueryImpl sql = getReqTemp_TaskSelectQuery();
	sql.setCriteria(new Criteria(Column.getColumn("RequestTemplateTask", "TASKID"),tasktemplateid,0));
	DataObject dob = DataAccessUtil.getInstance().get(sql);
	SDFormUtil.getInstance().updateDOTOForm(dob,form, getReqTemp_TaskDBTOJForm());
	return form;
}

/**
 * The stored rows are read before the form is built so handleStatusChangeRestirctions can compare
 * the submitted status with the saved one; the form itself comes only from request parameters.
 */
public DataObject updateReqTemp_Task(HttpServletRequest request,Long tasktemplateid) throws Exception
{
	SelectQueryImpl sql = getReqTemp_TaskSelectQuery();
	sql.setCriteria(new Criteria(Column.getColumn("RequestTemplateTask", "TASKID"),tasktemplateid,0));
	DataObject dob = DataAccessUtil.getInstance().get(sql);
	ReqTaskTemplateForm form = new ReqTaskTemplateForm();
	SDFormUtil.getInstance().loadEntityhtmlTOJForm(form, new SDRequestWrapper(request), getReqTemp_TaskhtmlTOJForm() );
	calculateTemplateTaskEstimation(form);
	// May reset the form's status to the stored value; the update below still runs, so other
	// edited fields are saved even when the status change is refused.
	handleStatusChangeRestirctions(request,form,dob);
	dob = SDFormUtil.getInstance().updateFormToDO(dob, form, getReqTemp_TaskDBTOJForm());
	dob = ResourcesUtil.getInstance().update(dob);
	return dob;
}
/**
 * Keeps dependency order for template tasks. Completing a task is refused while a parent is not
 * completed, and reopening a completed task is refused while a child is completed. In both cases
 * the form status is put back to the stored STATUSID and an error message is queued on the request
 * instead of throwing.
 */
private void handleStatusChangeRestirctions(
HttpServletRequest request, 
ReqTaskTemplateForm form, 
DataObject dob)
throws Exception{
	Long tasktemplateid =  form.getTemplateid();
	if(TaskUtils.getInstance().isCompletedTask(form.getStatusid())){//changing the status to completed 
	if(TaskDependencyUtils.getInstance().hasUnCompletedParentTask(tasktemplateid, true)){//=>check the parent status 
		//if not closed ==> prevent the status change 
		Row tempTaskRow = dob.getFirstRow("TaskTemplateDetails");
		form.setStatusid(tempTaskRow.get("STATUSID"));
		MessageUtil.getInstance().setErorrMessageForm(new SDRequestWrapper(request),MessageUtil.getInstance().constructMSGForm("error", "sdp.tasks.close.parentnotclosed.infomsg"));
	}
	}else{//changing the status from completed 
	Row  tempTaskRow= dob.getFirstRow("TaskTemplateDetails");
	// Reached only when the new status is not a completed one, so this detects a reopen: the
	// stored row must be completed for the child check to apply.
	if(TaskUtils.getInstance().isCompletedTask((Long) tempTaskRow.get("STATUSID"))){
	if(TaskDependencyUtils.getInstance().hasCompletedChildTask(tasktemplateid, true)){//=>check the child status 
		//if completed ==> prevent the status change 
		form.setStatusid(tempTaskRow.get("STATUSID"));
		MessageUtil.getInstance().setErorrMessageForm(new SDRequestWrapper(request),MessageUtil.getInstance().constructMSGForm("error", "sdp.tasks.reopen.childcompleted.infomsg"));
		}
			}
		
		}
}

/**
 * Removes rows matched on RequestTemplateTask.TASKID through the persistence layer; the task's
 * TaskTemplateDetails row is not touched here.
 */
public void deleteReqTemp_Task(Long tasktemplateid) throws Exception
{
	Criteria crit = new Criteria(Column.getColumn("RequestTemplateTask", "TASKID"),tasktemplateid,0);
	ResourcesUtil.getInstance().getPersistenceRemote().delete(crit);
}

	/**
	 * Copies only the descriptive fields; module, associated entity, project and site are left for
	 * the caller to set, as createTaskFromTemplateDO does right after.
	 */
	public TaskDetailsForm loadTemplateToTaskForm(TaskTemplateDetailsForm tempForm) throws Exception{
	TaskDetailsForm taskForm = new TaskDetailsForm();
	
	taskForm.setGroupID(tempForm.getGroupid());
	taskForm.setOwnerID(tempForm.getOwnerid());
	taskForm.setTaskType(tempForm.getTasktypeid());
	taskForm.setTitle(tempForm.getTitle());
	taskForm.setDescription(tempForm.getDescription());
	taskForm.setStatusID(tempForm.getStatusid());
	taskForm.setAdditionalCost(tempForm.getAddtional_cost());
	taskForm.setPriority(tempForm.getPriorityid());
	taskForm.setComments(tempForm.getComments());
	taskForm.setSiteVisit(tempForm.getSiteVisit());
	taskForm.setEstimatedEffortDays(tempForm.getEstimatedEffortDays());
	taskForm.setEstimatedEffortHours(tempForm.getEstimatedEffortHours());
	taskForm.setEstimatedEffortMinutes(tempForm.getEstimatedEffortMinutes());
	taskForm.setEstimatedEffort(tempForm.getEstimatedEffort());	
	taskForm.setMarkedGroupID(tempForm.getMarkedGroupID());
	taskForm.setMarkedTechnicianID(tempForm.getMarkedTechnicianID());
	return taskForm;
}
	
/**
 * Reads a standalone task template (TaskTemplateDetails joined to TaskTemplate) by TEMPLATEID and
 * maps it with getTaskTemplateDBTOJForm.
 */
public TaskTemplateForm viewTaskTemplate_Task(Long tasktemplateid) throws Exception
{
	TaskTemplateForm form = new TaskTemplateForm();
	SelectQueryImpl sql = getTaskTemplateSelectQuery();
	sql.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"),tasktemplateid,0));
	DataObject dob = DataAccessUtil.getInstance().get(sql);
	SDFormUtil.getInstance().updateDOTOForm(dob,form, getTaskTemplateDBTOJForm());
	return form;
}


public SelectQueryImpl getTaskTemplateSelectQuery() throws Exception{
	SelectQueryImpl tasktemplateDetailsQuery=new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
	tasktemplateDetailsQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
	tasktemplateDetailsQuery.addJoin(new Join("TaskTemplateDetails","TaskTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 2));
	tasktemplateDetailsQuery.addSelectColumn(Column.getColumn("TaskTemplate", "*"));
	return tasktemplateDetailsQuery;
}

/**
 * Reads idList (comma separated template ids), ITEMID, MODULE and projectid from the request.
 * Exactly one result message is posted: general failures win over closing-rule failures, which win
 * over success.
 */
public void addTasksFromTaskTemplates(HttpServletRequest request) throws Exception{
	
	Boolean ispermitted = true;
	String idList = request.getParameter("idList");
	Object [] templateids = idList.split(",");
	String assocentity = request.getParameter("ITEMID");
	String module = request.getParameter("MODULE");
	String projectid = request.getParameter("projectid");
	if(templateids==null || templateids.length < 1 ){
		logger.log(Level.WARNING,"Task Id list is null. No tasks Add, hence Returning.");
		return;
	}
	// ITEMID is parsed as a number for every module, even though project and milestone then check
	// permission against projectid instead.
	Long tempEntityid = new Long(assocentity);
	if("milestone".equals(module) || "project".equals(module)  ){
		tempEntityid = new Long(projectid);
	}

	ispermitted = TaskScopeUtils.getInstance().isAllowedToAddTask(module, tempEntityid);
	if(!ispermitted){
		throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
	}else{
		// projectid is passed through so project and milestone tasks get it; no tempToTask map is
		// needed because no WO_Template_Tasks rows are written on this path.
		Map failedMap = createTaskFromTemplateDO(templateids, assocentity, module, projectid, null) ;
		if(failedMap.get("generalFailure") != null){//list of tasks that failed due to unknown reasons 
			HdServiceDeskUtil.addFailureMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tasktemplate.addbulktasks.failure")+"--"+(((List)failedMap.get("generalFailure")).toString()),true);
		}else if( failedMap.get("failedToComplete") != null){//closing rules failure
			appendClosingRulesStatusMessage((List)failedMap.get("failedToComplete"),new SDRequestWrapper(request));	
		}else {//success of everything
			HdServiceDeskUtil.addSuccessMessage(request,ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.tasktemplate.addbulktasks.success"));	
		}
	}
}

/**
 * Collects the template task ids stored for a scheduled request in SWorkOrderTasks and creates
 * those tasks on the work order; nothing happens when the scheduled request has no stored tasks.
 */
public void createScheduleRequestTasks(String woid, Long sReqId, Long reqTemplateID) throws Exception{
	DataObject swoDO = DataAccessUtil.getInstance().get("SWorkOrderTasks", new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), sReqId, 0));
	if(swoDO.containsTable("SWorkOrderTasks")){
		ArrayList selectedSRTasks = new ArrayList();
		Iterator sttRows = swoDO.getRows("SWorkOrderTasks");
		while(sttRows.hasNext()){
			Row swoRow = (Row)sttRows.next();
			Long templateTaskID = (Long)swoRow.get("TASKTEMPLATEID");
			selectedSRTasks.add(templateTaskID);
		}
		createReq_TempTaskToRequest(woid, selectedSRTasks, reqTemplateID);
	}
}

/**
 * Returns "success" unless dependencies could not all be copied on a first-time creation, in which
 * case it returns "dependencyCreationFailed". tempToTask collects template id to new task id for
 * every task created here and becomes the WO_Template_Tasks rows written at the end.
 */
public String createReq_TempTaskToRequest(String woid, ArrayList reqTempTaskIds, Long reqTemplateID) throws Exception{
	String returnTo = "success";
	logger.log(Level.INFO, "reqTempTaskIds--->" + reqTempTaskIds);
	if(reqTempTaskIds != null && reqTempTaskIds.size() > 0){
		DataObject tempTaskDO = DataAccessUtil.getInstance().get("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woid, 0));
		HashMap tempToTask = new HashMap();
		ArrayList<Long> templateTaskList = new ArrayList<Long>();
		logger.log(Level.FINE, "Tasks for templateID : {0}", reqTemplateID);
		// All template task ids of the request template are needed by the diff path to tell which
		// existing tasks belong to this template.
		DataObject templateTaskDO = getTemplateTasks(reqTemplateID.toString());
		if(templateTaskDO.containsTable("TaskTemplateDetails")){
			Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
			while(iter.hasNext()){
				templateTaskList.add((Long)((Row)iter.next()).get("TEMPLATEID"));
			}
		}
		// Existing WO_Template_Tasks rows mean tasks were already created for this work order, so
		// only the difference is applied; otherwise every selected template becomes a task and
		// template dependencies are copied.
		if(tempTaskDO.containsTable("WO_Template_Tasks")){
			checkAdd_DeleteReq_TempTasks(tempTaskDO, tempToTask, reqTempTaskIds, woid, templateTaskList, reqTemplateID);
		}else{
			createTaskFromTemplateDO(reqTempTaskIds.toArray(), woid, "request", null, tempToTask);
			// Dependencies are copied only on the first creation; tasks added later through the
			// diff path get no dependency rows here.
			if(!replicateReqTemplateTaskDependencies(tempToTask, "Task_Dependencies", new Long(woid), reqTemplateID)){
				returnTo = "dependencyCreationFailed";
			}
			DataObject templateDO = DataAccessUtil.getInstance().get("RequestTemplateTask", new Criteria(Column.getColumn("RequestTemplateTask", "TASKID"), reqTempTaskIds.toArray(), 8));
			TreeMap indexMap = new TreeMap();
			Iterator itr = templateDO.getRows("RequestTemplateTask");
			while(itr.hasNext()){
				Row row = (Row)itr.next();
				indexMap.put(row.get("TASKINDEX"), (Long)row.get("TASKID"));
			}
			//comma separated ids of the created tasks, in template task order
			String str = "";
			itr = indexMap.keySet().iterator();
			while(itr.hasNext()){
				Long taskid = (Long)indexMap.get(itr.next());
				if(tempToTask.get(taskid) == null){
					continue;
				}
				str = str + "," + tempToTask.get(taskid);
			}
			if(str.length() > 0){
				str = str.substring(1);
			}
		}
		// In the diff path tempToTask holds only newly added tasks, so mapping rows are inserted
		// only for them and existing rows are kept.
		Set tempList = tempToTask.keySet();
		if(tempList != null && tempList.size() > 0){
			Iterator tempItr = tempList.iterator();
			DataObject dob1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
			while(tempItr.hasNext()){
				Object val = tempItr.next();
				Row row = new Row("WO_Template_Tasks");
				row.set("WORKORDERID", woid);
				row.set("WO_TEMPLATEID", reqTemplateID);
				row.set("TEMPLATE_TASKID", val);
				row.set("TASKID", tempToTask.get(val));
				dob1.addRow(row);
			}
			ResourcesUtil.getInstance().add(dob1);
		}
		return returnTo;
	}
	return returnTo;
}

/**
 * Applies a selection change to a work order. Example: template tasks {1,2,3}, selected {1,3},
 * already mapped {1,2}: deleteList is {2}, kept because 2 is mapped, so the task made from 2 is
 * deleted; addList is {1,3} minus {1,2} = {3}, so only template 3 becomes a new task.
 */
private void checkAdd_DeleteReq_TempTasks(DataObject tempTaskDO,HashMap tempToTask,ArrayList reqTempTaskIds,String woid,ArrayList templateTaskIdList,Long reqTemplateID) throws Exception{
	ArrayList<Long> tempTasks=new ArrayList<Long>();
	Iterator tempRows=tempTaskDO.getRows("WO_Template_Tasks");
	while(tempRows.hasNext()){
		Row tempRow=(Row)tempRows.next();
		tempTasks.add((Long)tempRow.get("TEMPLATE_TASKID"));
	}
	
	ArrayList<Long> deleteList=new ArrayList<Long>(templateTaskIdList);
	// Starting from the template's own task list means mapped tasks whose template is no longer
	// part of this request template are never selected for deletion.
	deleteList.removeAll(reqTempTaskIds);
	
	ArrayList<Long> deleteListFinal=new ArrayList<Long>(deleteList);

	logger.log(Level.FINE, "Values in deleteListFinal list: {0}",deleteListFinal);
	
	// Only templates that actually have a task on this work order can be deleted; unselected but
	// never-created templates drop out here.
	deleteListFinal.retainAll(tempTasks);
	
	//addList
	ArrayList<Long> addList=new ArrayList<Long>(reqTempTaskIds);
	
	logger.log(Level.FINE, "Values in Add list list: {0}",addList.toString());

	addList.removeAll(tempTasks);
	logger.log(Level.INFO, "addList{0}", addList);

	if( addList.size() > 0){
		createTaskFromTemplateDO( addList.toArray(), woid, "request", null, tempToTask);
	}
	if( deleteListFinal.size() > 0 ){
		Criteria delCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"),deleteListFinal.toArray(),8);
		Iterator itr = tempTaskDO.getRows("WO_Template_Tasks",delCrit);
		while(itr.hasNext()){
			Row row = (Row) itr.next();
			// Each linked task is deleted before its mapping rows, since the TASKID is read from
			// those rows.
			TaskUtils.getInstance().deleteTask((Long)row.get("TASKID"));
		}
		 // The mapping rows are removed with the same criteria used to pick the tasks above.
		 ResourcesUtil.getInstance().getPersistenceRemote().delete(delCrit);
	}
	

}
/**
 * Deletes every task linked to the work order through the given template; on any failure the error
 * is logged with the work order id and rethrown to the caller.
 */
public void deleteWOTemplateTasks(String woid,String templateID) throws Exception {
	try{
		Criteria cr = new Criteria(Column.getColumn("WO_Template_Tasks","WORKORDERID"),new Long(woid),0);
		cr = cr.and(new Criteria(Column.getColumn("WO_Template_Tasks","WO_TEMPLATEID"),new Long(templateID),0));
		DataObject dataobj = DataAccessUtil.getInstance().get("WO_Template_Tasks", cr);
		if( ! dataobj.isEmpty()  && dataobj.containsTable("WO_Template_Tasks")){
			Iterator iter = dataobj.getRows("WO_Template_Tasks");
			while(iter.hasNext()){
				Row taskRow = (Row)iter.next();
				TaskUtils.getInstance().deleteTask( (Long) taskRow.get("TASKID")  );
				logger.log(Level.FINE, " Workoder task associated to the template are deleted");
			}
		}
	}catch(Exception dt){
			logger.log(Level.SEVERE, "Exception occurred while deleting tasks for workorder {0}", woid);
	
	throw dt;
	}
}
/**
 * Public form without project id or template-to-task map, for modules that need neither.
 */
public Map createTaskFromTemplateDO(Object[] templateids,String assocentity,String module) throws Exception{
	return createTaskFromTemplateDO(templateids,assocentity,module,null,null);
}
/**
 * Fetches all template rows in one query, then builds one task per id. A failure on one id is
 * caught so the remaining ids are still processed. The returned map has "generalFailure" with the
 * failed template ids and "failedToComplete" with the created task ids whose closing rules
 * reported a status message; each key is present only when its list is non-empty, so an empty map
 * means full success.
 */
private Map createTaskFromTemplateDO(Object[] templateids,String assocentity,String module,String projectid,HashMap tempToTask) throws Exception{
	DataObject dob = getTemplateTaskListDO(templateids) ;
	Map failedTaskIDsMap = new HashMap();
	DataObject trimmedDO =  null;
	List failedList = new ArrayList();
	ArrayList tableList = new ArrayList();
	tableList.add("TaskTemplateDetails");
	Long current = System.currentTimeMillis();
	List tasksFailedToComplete = new ArrayList();
	for(int i=0;i<templateids.length;i++){
		
		try{
			
		// The id "-1" is skipped without creating a task or recording a failure.
		if(!templateids[i].equals("-1")){		
			Criteria tempCrit = new Criteria( Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), templateids[i], 0);
			Row tempRow = dob.getRow("TaskTemplateDetails", tempCrit);
			// Cuts out a DataObject holding just this template's row so updateDOTOForm maps one
			// template, not the whole batch.
			trimmedDO = dob.getDataObject(tableList,tempRow);
			TaskTemplateDetailsForm tempForm = new TaskTemplateDetailsForm();
			SDFormUtil.getInstance().updateDOTOForm(trimmedDO, tempForm, getTemp_TaskDetailsDBTOJForm());
			TaskDetailsForm taskForm = loadTemplateToTaskForm(tempForm);
			taskForm.setModule(module);
			taskForm.setAssocentity(assocentity);
			if("milestone".equals(module) || "project".equals(module)  ){
				taskForm.setProjectid(projectid);
			}
			if("request".equals(module) || "problem".equals(module) || "change".equals(module)  ){
				// Only request, problem and change entities carry a SITEID, which the new task
				// inherits from its parent entity.
				taskForm.setSiteid(getEntitySiteid(module, new Long(assocentity)));
			}
			
			taskForm = TaskUtils.getInstance().addTaskPrePostHandlings(taskForm);
			if(taskForm.getStatusMSG()!= null ){
					// A non-null status message after the pre/post handling means the task was
					// created but its completion rules were not met; the task id is still recorded
					// in tempToTask below.
					tasksFailedToComplete.add(taskForm.getTaskID());
			}
			
			TaskAssocentityUtil.getInstance().completeParentRequest(taskForm);
			
			if((tempToTask!=null)){
				// Template ids may arrive as strings from a split parameter or as Longs, so the
				// key is normalised through toString into a Long.
				tempToTask.put(new Long(templateids[i].toString()),taskForm.getTaskID());
			}
			
		}
		}catch(Exception e){
			e.printStackTrace();
			failedList.add( templateids[i] );
			logger.log(Level.WARNING, "Failure while creating task from task template with templateid--"+templateids[i] );
		}
	}
	if(failedList.size() > 0){
		failedTaskIDsMap.put("generalFailure", failedList);
	}
	if( tasksFailedToComplete.size() > 0 ){
		failedTaskIDsMap.put("failedToComplete", tasksFailedToComplete);
	}
	
	return failedTaskIDsMap;
}



/**
 * Builds a warning listing the mandatory closing fields; the list's brackets are turned into
 * parentheses, so "[Title, Owner]" becomes "(Title, Owner)". The failed task ids fill the first
 * placeholder and the field list is passed as a parameter. The "from" request parameter picks the
 * project/milestone set of fields.
 */
protected void appendClosingRulesStatusMessage( List mandatoryFailedList, SDRequestWrapper request) throws Exception{
	boolean fromProject = "project".equals(request.getParameter("from")) || "milestone".equals(request.getParameter("from"));
	List fieldsList = (ArrayList) TaskClosingRulesUtil.getInstance().getMandatoryFieldsI18NedValues(null,fromProject );
	String fieldsString = fieldsList.toString();
	fieldsString = fieldsString.replace("[", "(");
	fieldsString = fieldsString.replace("]", ")");
	ArrayList params = new ArrayList();
	params.add(fieldsString);
	String[] taskStr = { mandatoryFailedList.toString() };
	messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("warning","sdp.task.complete.mandatory.notfullfilled", taskStr, params));
	}

/**
 * Copies template dependencies onto the new ids given in tempidToTaskid, writing into
 * dependencyTable; it serves both request tasks (Task_Dependencies) and template copies
 * (Temp_TaskDependencies). Returns false when at least one dependency was dropped.
 */
private Boolean replicateReqTemplateTaskDependencies(HashMap tempidToTaskid,String dependencyTable,Long workorderID, Long reqTemplateID) throws Exception{
	SelectQueryImpl sql = new SelectQueryImpl(new Table("Temp_TaskDependencies"));
	sql.addSelectColumn(Column.getColumn("Temp_TaskDependencies", "*"));
	sql.setCriteria(new Criteria(Column.getColumn("Temp_TaskDependencies","TASKID"),tempidToTaskid.keySet().toArray(),8));
	// Completion state is read for the new tasks so a dependency can be refused if it would make a
	// completed child depend on an unfinished parent.
	List completedTaskIDs = TaskUtils.getInstance().getCompletedTasks( new ArrayList( tempidToTaskid.values() ) );
	DataObject dob = DataAccessUtil.getInstance().get(sql);
	Boolean dependencyCreated = true ;
	if(dob.containsTable("Temp_TaskDependencies")){
		Row row;
		DataObject dob1 = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
		for(Iterator itr = dob.getRows("Temp_TaskDependencies");itr.hasNext();){
			row = (Row)itr.next();
			Long parentid=null;
			Long childid=null;
			parentid = (Long) tempidToTaskid.get((Long)row.get("TASKID"));
			childid = (Long) tempidToTaskid.get((Long)row.get("CHILD_TASKID"));
			TaskUtils.getInstance().isCompletedTask(childid,false); 
			// Such a dependency is skipped and the result flagged false, but the other
			// dependencies are still written.
			if(completedTaskIDs.contains(childid) && !completedTaskIDs.contains(parentid)  ){
				dependencyCreated = false ;
			}else if(parentid!=null && childid!=null){
			Row row1=new Row(dependencyTable);
			row1.set("TASKID",parentid);
			row1.set("CHILD_TASKID",childid);
			dob1.addRow(row1);
			//Adding the history entry
			if("Task_Dependencies".equals(dependencyTable)){
				HistoryUtil.getInstance().markDependencyHistory(parentid, childid, "request", "ADD");
			}
			}
			
		}
		if(!dob1.isEmpty()){
		   ResourcesUtil.getInstance().add(dob1);
		}
	}
	// After dependencies exist, the request's tasks are triggered only when the request template
	// has its create trigger flag set.
	if(isTriggerTaskEnabled(reqTemplateID,"create")){
		TaskUtils.getInstance().triggerModuleTasks(new Long(workorderID), "request", new SDRequestWrapper(new HashMap()),false);
	}
	
	return dependencyCreated;
}

/**
 * One query for all ids so createTaskFromTemplateDO can pick rows out of memory instead of
 * querying per template.
 */
private DataObject getTemplateTaskListDO(Object[] templateids) throws Exception
{
	SelectQueryImpl temp_TaskQuery=new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
	temp_TaskQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
	temp_TaskQuery.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"),templateids,8));
	DataObject dob=DataAccessUtil.getInstance().get(temp_TaskQuery);
	return dob;
}

/**
 * Replaces the scheduled request's template task list: all existing SWorkOrderTasks rows are
 * deleted first, so an empty array just clears the list.
 */
public void mapReqTempTaskToSRequest(Long sreqid, Object[] temptaskids) throws Exception
{
	Criteria delCrit = new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"),sreqid,0);
	//Code To Del All the Tasks Before Adding 
	ResourcesUtil.getInstance().getPersistenceRemote().delete(delCrit);
	DataObject dob = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
	for( int i= 0 ; i < temptaskids.length ; i++){
		Row row = new Row("SWorkOrderTasks");
		row.set("SWORKORDERID", sreqid);
		row.set("TASKTEMPLATEID", temptaskids[i]);
		dob.addRow(row );
	}
	if(temptaskids.length>0)
	   ResourcesUtil.getInstance().add(dob);
}

/**
 * Maps HTML parameter names to form properties; a LinkedHashMap keeps the two template-level
 * entries first, while the shared entries follow in Hashtable order.
 */
public Map getTaskTemplatehtmlTOJForm() throws Exception
{
	Map htmlTOJForm = new LinkedHashMap(); 
	htmlTOJForm.put("inActive","Inactive");
	htmlTOJForm.put("tempName","Templatename");
	htmlTOJForm.putAll(getTemp_TaskDetailshtmlTOJForm());
	return htmlTOJForm;
}

/**
 * Keys are "Table:COLUMN" pairs for SDFormUtil; the extra uvhFKList and uvhPKColumn entries ride
 * along in the same table and pair TaskTemplate.TEMPLATEID with TaskTemplateDetails.TEMPLATEID.
 */
public Hashtable getTaskTemplateDBTOJForm() throws Exception
{
	Hashtable dbToJForm = new Hashtable();
	dbToJForm.put("TaskTemplate:INACTIVE","Inactive");
	dbToJForm.put("TaskTemplate:TEMPLATENAME","Templatename");
	dbToJForm.putAll(getTemp_TaskDetailsDBTOJForm());
	dbToJForm.put("uvhFKList", new String[]{"TaskTemplate:TEMPLATEID"} );
	dbToJForm.put("uvhPKColumn", "TaskTemplateDetails:TEMPLATEID");
	
	return dbToJForm;
}

public Map getReqTemp_TaskhtmlTOJForm() throws Exception
{
	Map htmlTOJForm = new LinkedHashMap(); 
	htmlTOJForm.put("reqtemplateid","Reqtemplateid"); 
	htmlTOJForm.put("taskindex","Taskindex"); 
	htmlTOJForm.putAll(getTemp_TaskDetailshtmlTOJForm());
	return htmlTOJForm;
}

/**
 * Same layout as getTaskTemplateDBTOJForm but pairs RequestTemplateTask.TASKID with
 * TaskTemplateDetails.TEMPLATEID, matching the join in getReqTemp_TaskSelectQuery.
 */
public Hashtable getReqTemp_TaskDBTOJForm() throws Exception
{
	Hashtable dbToJForm = new Hashtable();
	dbToJForm.put("RequestTemplateTask:REQTEMPLATEID","Reqtemplateid"); 
	dbToJForm.put("RequestTemplateTask:TASKINDEX","Taskindex"); 
	dbToJForm.putAll(getTemp_TaskDetailsDBTOJForm());
	dbToJForm.put("uvhFKList", new String[]{"RequestTemplateTask:TASKID"} );
	dbToJForm.put("uvhPKColumn", "TaskTemplateDetails:TEMPLATEID");
	return dbToJForm;
}

/**
 * Shared column-to-property table for task detail fields; the property names must match those in
 * getTemp_TaskDetailshtmlTOJForm so both mappings fill the same form fields.
 */
private Hashtable getTemp_TaskDetailsDBTOJForm() throws Exception
{
	Hashtable dbToJForm = new Hashtable();
	dbToJForm.put("TaskTemplateDetails:OWNERID","Ownerid");
	dbToJForm.put("TaskTemplateDetails:CREATEDTIME","Createdtime");
	dbToJForm.put("TaskTemplateDetails:CREATEDBY","Createdby");
	dbToJForm.put("TaskTemplateDetails:TEMPLATEID","Templateid"); 
	dbToJForm.put("TaskTemplateDetails:TASKTYPEID","Tasktypeid"); 
	dbToJForm.put("TaskTemplateDetails:TITLE","Title"); 
	dbToJForm.put("TaskTemplateDetails:DESCRIPTION","Description");
	dbToJForm.put("TaskTemplateDetails:STATUSID","Statusid");
	dbToJForm.put("TaskTemplateDetails:GROUPID","Groupid");
	dbToJForm.put("TaskTemplateDetails:ADDTIONAL_COST","Addtional_cost");
	dbToJForm.put("TaskTemplateDetails:PRIORITYID","Priorityid");
	dbToJForm.put("TaskTemplateDetails:COMMENTS","Comments");
	dbToJForm.put("TaskTemplateDetails:ISSITEVISIT","SiteVisit");
	dbToJForm.put("TaskTemplateDetails:ESTIMATEDEFFORTDAYS","EstimatedEffortDays");
	dbToJForm.put("TaskTemplateDetails:ESTIMATEDEFFORTHOURS","EstimatedEffortHours");
	dbToJForm.put("TaskTemplateDetails:ESTIMATEDEFFORTMINUTES","EstimatedEffortMinutes");
	dbToJForm.put("TaskTemplateDetails:ESTIMATEDEFFORT","EstimatedEffort");
	dbToJForm.put("TaskTemplateDetails:MARKEDGROUP","MarkedGroupID");
	dbToJForm.put("TaskTemplateDetails:MARKEDTECHNICIAN","MarkedTechnicianID");
	return dbToJForm;
}

/**
 * HTML names differ from the DB side, e.g. "MarkedOwnerID" fills MarkedTechnicianID.
 */
private Hashtable getTemp_TaskDetailshtmlTOJForm() throws Exception
{
	Hashtable htmlTOJForm = new Hashtable(); 
	htmlTOJForm.put("tempOwner","Ownerid"); 
	htmlTOJForm.put("createdtime","Createdtime");
	htmlTOJForm.put("createdby","Createdby");
	htmlTOJForm.put("tempId","Templateid");
	htmlTOJForm.put("taskType","Tasktypeid");
	htmlTOJForm.put("tempTitle","Title");
	htmlTOJForm.put("tempDescription","Description");
	htmlTOJForm.put("tempStatus","Statusid");
	htmlTOJForm.put("tempGroup","Groupid");
	htmlTOJForm.put("taskAddtionalCost","Addtional_cost");
	htmlTOJForm.put("taskPriority","Priorityid");
	htmlTOJForm.put("tempComments","Comments");
	htmlTOJForm.put("siteVisit","SiteVisit");
	htmlTOJForm.put("Estimated_Effort_Days","EstimatedEffortDays");
	htmlTOJForm.put("Estimated_Effort_Hours","EstimatedEffortHours");
	htmlTOJForm.put("Estimated_Effort_Minutes","EstimatedEffortMinutes");
	htmlTOJForm.put("EstimatedEffort","EstimatedEffort");
	htmlTOJForm.put("MarkedGroupID","MarkedGroupID");
	htmlTOJForm.put("MarkedOwnerID","MarkedTechnicianID");
	return htmlTOJForm;
}

	/**
	 * Returns all task templates of one request template, ordered by TASKINDEX through
	 * getTaskSelectQueryForWOTemplate.
	 */
	public DataObject getTemplateTasks(String templateid) throws Exception
	{
		SelectQuery sql = getTaskSelectQueryForWOTemplate(templateid);
		return DataAccessUtil.getInstance().get(sql);
	}
    /**
     * Returns the TEMPLATEID of each task in TASKINDEX order as strings; an empty array when the
     * template has no tasks.
     */
    public String[] getTemplateTasksAsString(String templateid) throws Exception
    {
    	DataObject templateTaskDO = getTemplateTasks(templateid);
    	Iterator iter =  templateTaskDO.getRows("TaskTemplateDetails");
		ArrayList taskList = new ArrayList(); 
		while(iter.hasNext() ){
			Row taskRow = (Row)iter.next();
			taskList.add( String.valueOf( (Long)taskRow.get("TEMPLATEID") ) );
		}
    	String [] taskIds = (String[]) new String[taskList.size()];
    	taskIds = (String[]) taskList.toArray(taskIds);
    	return taskIds;
    }
    /**
     * Criteria on REQTEMPLATEID restricts results to one request template and the ascending sort
     * on TASKINDEX gives template order; templateID must parse as a Long.
     */
    public SelectQuery getTaskSelectQueryForWOTemplate(String templateID) throws Exception{
 SelectQueryImpl sqImpl = new  SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
		
		Join join1 = new Join("TaskTemplateDetails","RequestTemplateTask",new String [] { "TEMPLATEID" },new String [] { "TASKID" }, 1 );
		sqImpl.addJoin(join1);
		sqImpl.addSelectColumn(Column.getColumn("TaskTemplateDetails","*"));
		sqImpl.addSelectColumn(Column.getColumn("RequestTemplateTask","*"));
		Criteria c = new Criteria(Column.getColumn("RequestTemplateTask", "REQTEMPLATEID"),new Long(templateID),0);
		sqImpl.setCriteria(c) ;
		SortColumn sc = new SortColumn(Column.getColumn("RequestTemplateTask", "TASKINDEX"),true);
		sqImpl.addSortColumn(sc);
		
		return sqImpl;
     

}
    
    
	/**
	 * Duplicates every task of the source request template under the destination. The form carries
	 * the task index, so order is kept; dependencies are copied afterwards using the old-to-new
	 * TEMPLATEID map.
	 */
	public void copyTemplateTasks(Long srcTempId,Long destTempId) throws Exception
	{
    	DataObject dob = getTemplateTasks(srcTempId.toString());
    	Iterator itr = dob.getRows("RequestTemplateTask");
    	Criteria crit = null;
    	DataObject tempDO = null;
    	ReqTaskTemplateForm form = null;
    	DataObject newDO = null;
    	HashMap oldTaskTONewTask = new HashMap();
    	while( itr.hasNext() ){
    		Row row = (Row) itr.next();
    		Object taskid = row.get("TASKID");
    		// The detail row is found through the join rule: its TEMPLATEID equals the
    		// request-template row's TASKID.
    		Row row1 = dob.getRow("TaskTemplateDetails", new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), taskid,0) );
    		tempDO = ResourcesUtil.getInstance().getPersistenceRemote().constructDataObject();
    		tempDO.addRow(row);
    		tempDO.addRow(row1);
    		form = new ReqTaskTemplateForm();
    		SDFormUtil.getInstance().updateDOTOForm(tempDO, form, getReqTemp_TaskDBTOJForm());
    		// Only the owning request template changes; loadFormToDO then builds new rows and add
    		// assigns fresh ids.
    		form.setReqtemplateid(destTempId);
    		newDO = SDFormUtil.getInstance().loadFormToDO(form, getReqTemp_TaskDBTOJForm());
    		newDO=ResourcesUtil.getInstance().add(newDO);
			// The new TEMPLATEID is read back from the persisted DataObject to key the dependency
			// copy.
			Object value =newDO.getValue("TaskTemplateDetails",  "TEMPLATEID", (Criteria) null)  ; 
    		oldTaskTONewTask.put(taskid,value );
    	}
    	// Null work order and template ids are passed because this copies template-to-template
    	// dependencies, with no request involved.
    	replicateReqTemplateTaskDependencies(oldTaskTONewTask,"Temp_TaskDependencies",null,null);
	}
	/**
	 * Looks up the SITEID of a request, problem or change by its id; returns null when no row
	 * exists for that id.
	 */
	private Long getEntitySiteid(String entity, Long entityid) throws Exception{
		HashMap map = new HashMap();
		map.put("request", new String[]{"WorkOrder","WORKORDERID" });
		map.put("problem", new String[]{"Problem","PROBLEMID" });
		map.put("change", new String[]{"ChangeDetails","CHANGEID" });
		String [] tableDetails = (String []) map.get(entity);
		SelectQueryImpl sql=new SelectQueryImpl(new Table(tableDetails[0]));
		sql.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
		sql.addSelectColumn(Column.getColumn(tableDetails[0], "SITEID"));
		sql.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), entityid, 0));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		
		if(dob.containsTable(tableDetails[0])){
			return (Long)dob.getValue(tableDetails[0], "SITEID",(Criteria) null);	
		}
		return null;
	}
	/**
	 * Stores the total effort in minutes. Null minutes count as 0, and null or zero hours and days
	 * add nothing. Example: 1 day, 2 hours, 30 minutes gives 30 + 2*60 + 1*24*60 = 1590.
	 */
	public void calculateTemplateTaskEstimation(TaskTemplateDetailsForm formObj)throws Exception{
		Long estimatedMins = formObj.getEstimatedEffortMinutes();
		Long estimatedHours = formObj.getEstimatedEffortHours();
		Long estimatedDays = formObj.getEstimatedEffortDays();
		if(estimatedMins == null){
			estimatedMins = 0L;
		}
		if(estimatedHours!= null &&  !"0".equals(estimatedHours.toString())  ){
			estimatedMins = estimatedMins + (estimatedHours * 60L);
		}
		if(estimatedDays != null && !"0".equals(estimatedDays.toString()) ){
			estimatedMins = estimatedMins + (estimatedDays * 24L * 60L);
		}
		
		formObj.setEstimatedEffort(estimatedMins);
	}
    /**
     * Updates the trigger task flags of a request template from the request parameters.
     * @param request
     * @throws Exception
     */
    public void updateRequestTemplateTriggerTasks(SDRequestWrapper request) throws Exception{
        // Any failure, such as a missing or non-numeric reqTempID, is logged and swallowed, so the
        // caller gets no exception and nothing is updated.
        try{
            Long reqTempID = new Long(request.getParameter("reqTempID"));
            // Boolean.parseBoolean gives false for a missing parameter or any value other than
            // "true", ignoring case.
            boolean triggerWhenCreate = Boolean.parseBoolean(request.getParameter("triggerWhenCreate"));
            boolean triggerWhenApprove = Boolean.parseBoolean(request.getParameter("triggerWhenApprove"));
            updateRequestTemplateTriggerTasks(reqTempID, triggerWhenCreate, triggerWhenApprove);
        }catch(Exception e){
            logger.log(Level.WARNING,"Error while updating trigger tasks of Request template - "+request.getParameter("reqTempID"));
            e.printStackTrace();
        }
    }

    /**
     * Updates both trigger flags in one statement on the RequestTemplate_List row with the given
     * TEMPLATEID.
     */
    public void updateRequestTemplateTriggerTasks(Long reqTemplateID,boolean triggerWhenCreate, boolean triggerWhenApprove) throws Exception{
        UpdateQuery updateQuery = new UpdateQueryImpl("RequestTemplate_List");
        updateQuery.setUpdateColumn("TRIGGERTASKONCREATE", triggerWhenCreate);
        updateQuery.setUpdateColumn("TRIGGERTASKONAPPROVE", triggerWhenApprove);
        updateQuery.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),reqTemplateID,0));
        DataAccessUtil.getInstance().update(updateQuery);
    }

    /**
     * Returns null when the template row is missing, otherwise a map with the keys
     * "triggerWhenCreate" and "trigggerWhenApprove", spelled exactly as isTriggerTaskEnabled reads
     * them.
     */
    public HashMap getReqTemplateTriggerTasks(Long reqTemplateID) throws Exception{
        HashMap returnMap = null;
        Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTemplateID,0);
        DataObject dob = DataAccessUtil.getInstance().get("RequestTemplate_List", crit);
        if(dob.containsTable("RequestTemplate_List")){
            returnMap = new HashMap();
            Row row = dob.getFirstRow("RequestTemplate_List");
            returnMap.put("triggerWhenCreate", row.get("TRIGGERTASKONCREATE"));
            returnMap.put("trigggerWhenApprove", row.get("TRIGGERTASKONAPPROVE"));
        }
        return returnMap;
    }

    /**
     * The action "create" reads the create flag and any other action reads the approve flag; a
     * missing template row yields false.
     */
    public boolean isTriggerTaskEnabled(Long reqTemplateID,String action) throws Exception{
        HashMap triggerTasksMap = getReqTemplateTriggerTasks(reqTemplateID);
        if(triggerTasksMap != null){
            action = "create".equals(action) ? "triggerWhenCreate" : "trigggerWhenApprove";
            return Boolean.parseBoolean(triggerTasksMap.get(action).toString());
        }
        return false;
    }
}
