/*
 * Creates and maintains tasks built from task templates attached to request templates, and reads a
 * request template's trigger flags, form fields, additional fields, resources and questions. A
 * request gets its tasks through createReq_TempTaskToRequest: the first time it builds every
 * selected template task, and when WO_Template_Tasks rows already exist for the work order it adds
 * newly selected tasks and deletes deselected ones. Each run records template-task-to-task pairs
 * in WO_Template_Tasks. createTaskFromTemplateDO turns each template row into a TaskDetailsForm
 * through loadTemplateToTaskForm and hands it to TaskUtils, filling a shared map from template id
 * to task id that the caller then uses for dependencies and link rows. Scheduled requests reach
 * the same path through their SWorkOrderTasks rows.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.TaskTemplateDetailsForm;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TemplateTaskReqUtils {
	
	private static Logger logger = Logger.getLogger(TemplateTaskReqUtils.class.getName());
	/**
	 * The single shared instance, created on the first getInstance call.
	 */
	private static TemplateTaskReqUtils templateTaskReqUtils=null;
	/**
	 * Assigned only inside getInstance, so appendClosingRulesStatusMessage needs the instance to
	 * have been obtained through getInstance at least once.
	 */
	private static MessageUtil messageUtil = null;
	
	/**
	 * Synchronized so that concurrent first calls create one instance and set messageUtil once.
	 */
	public static synchronized TemplateTaskReqUtils getInstance() {
		if (templateTaskReqUtils == null) {
			templateTaskReqUtils = new TemplateTaskReqUtils();
			messageUtil = MessageUtil.getInstance();
		}
		return templateTaskReqUtils;
	}
	
	/*
	 * Load task template details to task form
	 */
	public TaskDetailsForm loadTemplateToTaskForm(TaskTemplateDetailsForm tempForm) throws Exception{
		// Starts from the form TaskUtils supplies and copies the template's values onto it as they
		// are, with no conversion or defaulting.
		TaskDetailsForm taskForm = TaskUtils.getInstance().getTaskDetailsForm();
		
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
		// Both the separate day, hour and minute parts and the combined estimate are copied;
		// nothing here recomputes one from the others.
		taskForm.setEstimatedEffort(tempForm.getEstimatedEffort());
		taskForm.setMarkedGroupID(tempForm.getMarkedGroupID());
		taskForm.setMarkedTechnicianID(tempForm.getMarkedTechnicianID());
		
		return taskForm;
		
	}
	
	/**
	 * Returns "success" or "dependencyCreationFailed". reqTempTaskIds are the template task ids
	 * selected for work order woid. A null list returns "success" at once and changes nothing.
	 */
	public String createReq_TempTaskToRequest(String woid, ArrayList reqTempTaskIds, Long reqTemplateID) throws Exception {
	    String returnTo="success";
	    logger.log(Level.INFO,"reqTempTaskIds--->"+reqTempTaskIds);
	    if(reqTempTaskIds == null) {
			return returnTo;
		}
	    // The existing link rows for this work order decide between a first load and an
	    // incremental update.
	    DataObject tempTaskDO = DataAccessUtil.getInstance().get("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), woid, QueryConstants.EQUAL));
	    HashMap tempToTask = new HashMap();
	    ArrayList<Long> templateTaskList = new ArrayList<Long>();
	    logger.log(Level.FINE,"Tasks for templateID : {0}",reqTemplateID);
	    // templateTaskList collects every task template id currently on the request template, in
	    // TASKINDEX order, so that the update branch can tell which tasks were deselected.
	    DataObject templateTaskDO = getTemplateTasks(reqTemplateID.toString());
	    if(templateTaskDO.containsTable("TaskTemplateDetails")){
	    	Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
			while(iter.hasNext()) {
				templateTaskList.add((Long) ((Row)iter.next()).get("TEMPLATEID"));
			}	
	    }
	    // On this branch only the differences are applied, no dependencies are replicated, and the
	    // result stays "success".
	    if (tempTaskDO.containsTable("WO_Template_Tasks")) { // if task template is already present
		checkAdd_DeleteReq_TempTasks(tempTaskDO, tempToTask, reqTempTaskIds, woid, templateTaskList, reqTemplateID);
	    }
	    else { // for template loading the first time
		// First load: every selected id is built, and tempToTask receives template id to new task
		// id plus a "taskIdToFormMap" entry.
		createTaskFromTemplateDO(reqTempTaskIds.toArray(), woid, "request", null, tempToTask);
		// Replication may also trigger the work order's tasks when the template's create flag is
		// set. A false result changes only the returned string; tasks already created stay.
		if(!replicateReqTemplateTaskDependencies(tempToTask, "Task_Dependencies", new Long(woid), reqTemplateID, "request")) {	//Checking the dependency creation status
			returnTo = "dependencyCreationFailed";
		}
		DataObject templateDO = DataAccessUtil.getInstance().get("RequestTemplateTask",
				new Criteria(Column.getColumn("RequestTemplateTask", "TEMPLATEID"),
						 reqTempTaskIds.toArray(), QueryConstants.IN));
		templateDO.addJoin(new Join("TaskTemplateDetails", "RequestTemplateTask", 
				new String[] { "TEMPLATEID" },
				new String[] { "TEMPLATEID" },
				Join.INNER_JOIN));
		
	    }
	    // Drops the "taskIdToFormMap" entry added by createTaskFromTemplateDO so that only Long
	    // template ids remain as keys, each becoming one link row below.
	    tempToTask.remove("taskIdToFormMap");
	    Set tempList = tempToTask.keySet();
	    // When no task was created, for example because every id failed or was already linked, no
	    // rows are written.
	    if (tempList !=null && tempList.size() >0){
	    	Iterator tempItr = tempList.iterator();
	    	DataObject dob1 = ResourcesUtil.getInstance().constructDataObject();
	    	while(tempItr.hasNext()) {
	    			Object val = tempItr.next(); 
				    // Example: tempToTask {301→5001, 302→5002} gives two rows, each carrying woid,
				    // reqTemplateID, the template task id and its new task id.
				    Row row = new Row("WO_Template_Tasks");
				    row.set("WORKORDERID",woid);
					row.set("WO_TEMPLATEID",reqTemplateID);
					row.set("TEMPLATE_TASKID",val);
					row.set("TASKID",tempToTask.get(val));
					dob1.addRow(row);
	    		} 
	    		ResourcesUtil.getInstance().add(dob1);
	    }
	    return returnTo;
	}
	
	/*
	 * Created task from the task template
	 */
	public Map createTaskFromTemplateDO(Object[] templateids,String assocentity,String module) throws Exception{
		return createTaskFromTemplateDO(templateids,assocentity,module,null,null);
	}
	
	/**
	 * Returns a map of failures: "generalFailure" lists template ids whose creation threw, and
	 * "failedToComplete" lists ids of tasks whose form came back with a status message. The map is
	 * empty when everything succeeds. A non-null tempToTask also receives template id to task id
	 * and a "taskIdToFormMap" entry.
	 */
	public Map createTaskFromTemplateDO(Object[] templateids,String assocentity,String module, String projectid, HashMap tempToTask) throws Exception{
		// One IN query loads every template row up front, and each loop pass then picks its own
		// row by criteria.
		DataObject dob = getTemplateTaskListDO(templateids);
		Map failedTaskIDsMap = new HashMap();
		DataObject trimmedDO = null;
		List failedList = new ArrayList();
		ArrayList tableList = new ArrayList();
		tableList.add("TaskTemplateDetails");
		Long time = System.currentTimeMillis();
		List tasksFailedToComplete = new ArrayList();
		HashMap taskFormsMap = new HashMap();
		// Each id is handled in its own try, so a failing template is logged and recorded without
		// stopping the rest.
		for(int i=0;i<templateids.length;i++){
			try{
				// Entries equal to the string "-1" are skipped without creating a task or a
				// failure entry.
				if(!templateids[i].equals("-1")){
					Criteria tempCrit = new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"),templateids[i],QueryConstants.EQUAL);
					Row tempRow = dob.getRow("TaskTemplateDetails", tempCrit);
					// Narrows the DataObject to this template's TaskTemplateDetails row so that
					// the form is filled from that row alone.
					trimmedDO = dob.getDataObject(tableList,tempRow);
					TaskTemplateForm tempForm = new TaskTemplateForm();
					SDFormUtil.getInstance().updateDOTOForm(trimmedDO, tempForm, TemplateTaskUtils.getInstance().getTaskTemplateDBTOJForm());
					
					TaskDetailsForm taskForm = loadTemplateToTaskForm(tempForm);
					taskForm.setModule(module);
					taskForm.setAssocentity(assocentity);
					// A project id is set only for milestone or project. A site is looked up only
					// for request, problem or change, from the owning entity, with assocentity
					// parsed as a Long.
					if("milestone".equals(module) || "project".equals(module)){//When adding template task for milestone / project
						taskForm.setProjectid(projectid);
					}
					if("request".equals(module) || "problem".equals(module) || "change".equals(module)){//While creating tasks from template for request / problem / change 
						taskForm.setSiteid(getEntitySiteid(module,new Long(assocentity)));
					}
					/*
					 * Adding the task through the pre/post handlings, then completing the parent request.
					 * Tasks returned with a status message are reported as failed to complete.
					 */
					taskForm = TaskUtils.getInstance().addTaskPrePostHandlings(taskForm);
					
					// A status message marks the task as failed to complete, yet it is still
					// mapped and still passed to completeParentRequest.
					if(taskForm.getStatusMSG() != null){
						tasksFailedToComplete.add(taskForm.getTaskID());
					}
					TaskAssocentityUtil.getInstance().completeParentRequest(taskForm);
					if(tempToTask != null){
						// Keys are built through toString and then Long, so String and Long inputs
						// give the same Long key, matching TEMPLATE_TASKID values.
						tempToTask.put(new Long(templateids[i].toString()), taskForm.getTaskID());
						taskFormsMap.put(taskForm.getTaskID(),taskForm);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				failedList.add(templateids[i]);
				logger.log(Level.WARNING, "Failure while creating task from task template with templateid--"+templateids[i]);
			}
		}
		// Put even when empty, so callers can rely on the key being present after this call.
		if(tempToTask != null){
			tempToTask.put("taskIdToFormMap", taskFormsMap);
		}
		if(failedList.size() > 0){
			failedTaskIDsMap.put("generalFailure",failedList);
		}
		if(tasksFailedToComplete.size() > 0){
			failedTaskIDsMap.put("failedToComplete",tasksFailedToComplete);
		}
		return failedTaskIDsMap;
		
	}
	
	/**
	 * Copies each task template of the source request template into a new TaskTemplateDetails row
	 * tied to destTempId, then replicates the dependencies among the copies.
	 */
	public void copyTemplateTasks(Long srcTempId,Long destTempId) throws Exception{
		DataObject dob = getTemplateTasks(srcTempId.toString());
		Iterator itr = dob.getRows("RequestTemplateTask");
		Criteria crit = null;
		DataObject tempDO = null;
		TaskTemplateForm form = null;
		DataObject newDO = null;
		HashMap oldTaskTONewTask = new HashMap();
		while(itr.hasNext()){
			Row row = (Row)itr.next();
			Object taskid = row.get("TEMPLATEID");
			// The detail row matching this link row; tempDO holds both rows so that updateDOTOForm
			// can fill the form from them.
			Row row1 = dob.getRow("TaskTemplateDetails",new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), taskid, QueryConstants.EQUAL));
			Row reqTempTask = new Row("RequestTemplateTask");
			tempDO = ResourcesUtil.getInstance().constructDataObject();
			tempDO.addRow(row);
			tempDO.addRow(row1);
			form = new TaskTemplateForm();
			SDFormUtil.getInstance().updateDOTOForm(tempDO, form, TemplateTaskUtils.getInstance().getTaskTemplateDBTOJForm());
			form.setAssociatedEntityId(destTempId);
			form.setAssocEntity("request");
			newDO = SDFormUtil.getInstance().loadFormToDO(form, TemplateTaskUtils.getInstance().getTaskTemplateDBTOJForm());
			reqTempTask.set("REQTEMPLATEID",destTempId);
			// The link row takes the TEMPLATEID held by newDO before saving, while the old-to-new
			// map below records the value read back after ResourcesUtil.add returns.
			reqTempTask.set("TEMPLATEID",newDO.getFirstValue("TaskTemplateDetails","TEMPLATEID"));
			newDO.addRow(reqTempTask);
			newDO = ResourcesUtil.getInstance().add(newDO);
			oldTaskTONewTask.put(taskid,newDO.getValue("TaskTemplateDetails","TEMPLATEID",(Criteria) null));
		}
		// Template copies pass null work order and template ids and the "template" module, and
		// write their dependencies to Temp_TaskDependencies.
		replicateReqTemplateTaskDependencies(oldTaskTONewTask, "Temp_TaskDependencies", null, null, "template");
	}
	
	/*
	 * Replicate the tasks dependencies for the Request Task - Template
	 */
	private Boolean replicateReqTemplateTaskDependencies(HashMap tempidToTaskid,String dependencyTable,Long workorderID, Long reqTemplateID, String module) throws Exception {
	    Boolean dependencyCreated = TemplateTaskDependencyUtils.getInstance().replicateTaskDependencies(tempidToTaskid, "Temp_TaskDependencies",dependencyTable,module);
		//need to trigger tasks if the trigger is enabled
		if(isTriggerTaskEnabled(reqTemplateID, "create")){
		    // workorderID is unboxed here, so it must be non-null whenever the trigger check
		    // passes.
		    TaskUtils.getInstance().triggerModuleTasks(new Long(workorderID.longValue()), "request", new SDRequestWrapper(new HashMap()),false);
		}
		return dependencyCreated;
	}
	
	/*
	 * Return boolean value for whether the tasks are trigged when the action happens
	 */
	public boolean isTriggerTaskEnabled(Long reqTemplateID, String action) throws Exception{
		HashMap triggerTasksMap = getReqTemplateTriggerTasks(reqTemplateID);
		if(triggerTasksMap != null) {
			action = "create".equals(action) ? "triggerWhenCreate" : "trigggerWhenApprove";//If not for create, then the action in any case will be approval - so need not specify approve explicitly.
			// The stored value goes through toString and parseBoolean, so only text equal to
			// "true", ignoring case, gives true.
			return Boolean.parseBoolean(triggerTasksMap.get(action).toString());
		}
		return false;
	}
	
	/*
	 * Return Value for whether the tasks are trigged when CREATE or APPROVAL
	 */
	public HashMap getReqTemplateTriggerTasks(Long reqTemplateID) throws Exception{
		HashMap returnMap = null;
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTemplateID, QueryConstants.EQUAL);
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
	  * entity must be "request", "problem" or "change"; any other value leaves tableDetails null
	  * and the next line throws. Returns null when the entity row is not found.
	  */
	 private  Long getEntitySiteid(String entity,Long entityid) throws Exception{
		  HashMap map = new HashMap();
		  map.put("request", new String[] {"WorkOrder", "WORKORDERID" });
		  map.put("problem", new String[] {"Problem", "PROBLEMID" });
		  map.put("change", new String[] {"ChangeDetails", "CHANGEID"}); 
		
		  String[] tableDetails = (String[]) map.get(entity);
		  SelectQueryImpl sql = new SelectQueryImpl(new Table(tableDetails[0]));
		  sql.addSelectColumn(Column.getColumn(tableDetails[0],tableDetails[1]));
		  sql.addSelectColumn(Column.getColumn(tableDetails[0],"SITEID"));
		  sql.setCriteria(new Criteria(Column.getColumn(tableDetails[0],tableDetails[1]),entityid,QueryConstants.EQUAL));
		  DataObject dob = DataAccessUtil.getInstance().get(sql);
		  if(dob.containsTable(tableDetails[0])){
			  return (Long)dob.getValue(tableDetails[0], "SITEID",(Criteria) null);
		  }
		  return null;
	  }
	 
	 /**
	  * Example: template tasks [1,2,3], selected [1,3], already linked [1,2]. deleteList is [2],
	  * and retaining only linked ids keeps [2], so task 2 is deleted; addList is [1,3] minus
	  * [1,2], which is [3], so one task is created.
	  */
	 private void checkAdd_DeleteReq_TempTasks(DataObject tempTaskDO, HashMap tempToTask, ArrayList reqTempTaskIds, String woid, ArrayList templateTaskIdList, Long reqTemplateID) throws Exception{
	     ArrayList<Long> tempTasks = new ArrayList<Long>();
		 Iterator tempRows = tempTaskDO.getRows("WO_Template_Tasks");
		 while (tempRows.hasNext()) {
			Row tempRow =(Row) tempRows.next();
			tempTasks.add((Long) tempRow.get("TEMPLATE_TASKID")); 
		 }
		 ArrayList<Long> deleteList = new ArrayList<Long>(templateTaskIdList);
		 // The set operations compare elements with equals, so the selected ids must be Long
		 // values for them to match the template ids.
		 deleteList.removeAll(reqTempTaskIds);
		 ArrayList<Long> deleteListFinal = new ArrayList<Long>(deleteList);
		logger.log(Level.FINE, "Values in deleteListFinal list: {0}", deleteListFinal);
		 deleteListFinal.retainAll(tempTasks); // values that are in template but not in request - forms tasks that are to be deleted
		 ArrayList<Long> addList = new ArrayList<Long>(reqTempTaskIds);
		 logger.log(Level.FINE, "Values in Add list list: {0}", addList.toString());
		 addList.removeAll(tempTasks); // values that are in request but have no task yet - forms tasks that are to be added
		 logger.log(Level.INFO,"addList{0}", addList);
			 if(addList.size()>0){
				 // Tasks created here land in tempToTask, and the caller writes their link rows.
				 createTaskFromTemplateDO(addList.toArray(), woid, "request",null, tempToTask);
			 }
			 if(deleteListFinal.size() >0){
			     Criteria delCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), deleteListFinal.toArray(), QueryConstants.IN);
			     Iterator itr = tempTaskDO.getRows("WO_Template_Tasks", delCrit);
			     while (itr.hasNext()) {
				Row row = (Row)itr.next();
				// Each linked task is deleted first; the link rows for those template ids on this
				// work order are then removed in one delete.
				TaskUtils.getInstance().deleteTask((Long)row.get("TASKID"));
			     }
			     ResourcesUtil.getInstance().delete(delCrit.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), new Long(woid), QueryConstants.EQUAL)));
			 }
	}
	 
	 /**
	  * Deletes each task linked to the work order for this template. The code here deletes only
	  * the tasks, not the WO_Template_Tasks rows.
	  */
	 public void deleteWOTemplateTasks(String woid, String templateID) throws Exception {
		try {
			// woid and templateID are parsed as Long, so a non-numeric value throws; the error is
			// logged and rethrown.
			Criteria cr = new Criteria (Column.getColumn("WO_Template_Tasks", "WORKORDERID"),new Long(woid) , QueryConstants.EQUAL);
			cr = cr.and (new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"),new Long(templateID),QueryConstants.EQUAL));
			DataObject dataobj = DataAccessUtil.getInstance().get("WO_Template_Tasks", cr);
			if (!dataobj.isEmpty() && dataobj.containsTable("WO_Template_Tasks")) {
				Iterator iter = dataobj.getRows("WO_Template_Tasks");
				while(iter.hasNext()) {
					Row taskRow =(Row)iter.next();
					TaskUtils.getInstance().deleteTask((Long) taskRow.get("TASKID") ) ;
					logger.log(Level.FINE , " Workoder task associated to the template are deleted");
				}
			}
		}
		catch (Exception dt) {
			logger.log(Level.SEVERE , "Exception occurred while deleting tasks for workorder {0}",woid);
			throw dt;

		}
	 }

	/*
	 * If mandatory fields fails for all tasks, append the message according to modules and field name
	*/
	protected void appendClosingRulesStatusMessage(List mandatoryFailedList,SDRequestWrapper request) throws Exception{
		boolean fromProject=false;
		// An entity of project or milestone selects the project set of mandatory fields.
		if("project".equals(request.getParameter("entity")) || "milestone".equals(request.getParameter("entity"))){
			fromProject=true;
		}
		List fieldsList = (ArrayList) TaskClosingRulesUtil.getInstance().getMandatoryFieldsI18NedValues(null, fromProject);
		String fieldsString = fieldsList.toString();
		fieldsString = fieldsString.replace("[", "(");
		fieldsString = fieldsString.replace("]", ")");
		ArrayList params = new ArrayList();
		params.add(fieldsString);
		String taskStr[] = {mandatoryFailedList.toString()};
		messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("warning", "sdp.task.complete.mandatory.notfullfilled",taskStr,params));
	
	 }
	
	/**
	 * Reads the template task ids stored for scheduled request sReqId and runs them through
	 * createReq_TempTaskToRequest; when no rows exist nothing is done.
	 */
	public void createScheduleRequestTasks(String woid, Long sReqId, Long reqTemplateID) throws Exception{
		DataObject swoDO = DataAccessUtil.getInstance().get("SWorkOrderTasks", new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), sReqId, QueryConstants.EQUAL));
		if(swoDO.containsTable("SWorkOrderTasks")) {
			ArrayList selectedSRTasks = new ArrayList();
			Iterator sttRows = swoDO.getRows("SWorkOrderTasks");
			while(sttRows.hasNext()) {
				Row swoRow = (Row) sttRows.next();
				Long templateTaskID = (Long) swoRow.get("TASKTEMPLATEID");
				selectedSRTasks.add(templateTaskID);
			}
			createReq_TempTaskToRequest(woid, selectedSRTasks,  reqTemplateID);
		}
	}
	
	/**
	 * templateid is parsed as a Long inside the query.
	 */
	public DataObject getTemplateTasks(String templateid) throws Exception{
		SelectQuery sql =  getTaskSelectQueryForWOTemplate(templateid);
		return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Returns template ids as strings, in TASKINDEX order.
	 */
	public String[] getTemplateTasksAsString(String templateid) throws Exception{
		DataObject templateTaskDO = getTemplateTasks(templateid);
		Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
		ArrayList<String> taskList = new ArrayList<String>();
		while(iter.hasNext()) {
			Row taskRow = (Row)iter.next(); 
			taskList.add(String.valueOf(((Long) taskRow.get("TEMPLATEID"))));
		}
		String[] taskIds = new String[taskList.size()];
		taskIds = taskList.toArray(taskIds);
		return taskIds;
	}
	
	/**
	 * Although the join is a left join, the criteria on RequestTemplateTask.REQTEMPLATEID keep
	 * only template tasks linked to this request template, sorted ascending by TASKINDEX.
	 */
	public SelectQuery getTaskSelectQueryForWOTemplate(String templateID) throws Exception {
		 SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));

		 Join join1 = new Join("TaskTemplateDetails", "RequestTemplateTask",
				 new String[] { "TEMPLATEID"  },
				 new String[]{"TEMPLATEID"},
				 Join.LEFT_JOIN);

		 sqImpl.addJoin(join1);

		 sqImpl.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
		 sqImpl.addSelectColumn(Column.getColumn("RequestTemplateTask", "*"));

		 Criteria c = new Criteria(Column.getColumn("RequestTemplateTask", "REQTEMPLATEID"), new Long(templateID), QueryConstants.EQUAL);

		 sqImpl.setCriteria(c);
		 SortColumn sc = new SortColumn(Column.getColumn("TaskTemplateDetails", "TASKINDEX"),true);
		 sqImpl.addSortColumn(sc); 
		 return sqImpl;
	}
	
	private DataObject getTemplateTaskListDO(Object[] templateids)
			throws Exception {
		SelectQueryImpl temp_TaskQuery = new SelectQueryImpl(Table
				.getTable("TaskTemplateDetails"));
		temp_TaskQuery.addSelectColumn(Column
				.getColumn("TaskTemplateDetails", "*"));
		temp_TaskQuery.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails",
				"TEMPLATEID"), templateids, QueryConstants.IN));
		DataObject dob = DataAccessUtil.getInstance().get(temp_TaskQuery);
		return dob;
	}
	
	/**
	 * Replaces the scheduled request's selection: every existing row is deleted, then one row is
	 * inserted per id. An empty array leaves it with no rows.
	 */
	public void mapReqTempTaskToSRequest(Long sreqid, Object[] temptaskids) throws Exception {
		Criteria delCrit = new Criteria(Column.getColumn("SWorkOrderTasks", "SWORKORDERID"), sreqid, QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(delCrit);
		DataObject dob = ResourcesUtil.getInstance().constructDataObject();
		for(int i=0;i<temptaskids.length;i++) {
			Row row = new Row("SWorkOrderTasks");
			row.set("SWORKORDERID", sreqid);
			row.set("TASKTEMPLATEID", temptaskids[i]);
			dob.addRow(row);			
		}
		if(temptaskids.length > 0) {
			ResourcesUtil.getInstance().add(dob);
		}
	}
	 
	/** Whether the request template exists and is not deleted. */
	public boolean CheckActiveRequestTemplate(Long reqTemplateID) throws Exception {
		DataObject dob = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTemplateID, QueryConstants.EQUAL));
		return dob.containsTable("RequestTemplate_List") && !Boolean.TRUE.equals(dob.getFirstRow("RequestTemplate_List").get("ISDELETED"));
	}

	/** The request template's form fields (Form_Customizer of "WorkOrder_" and its name): field name to its id. */
	private HashMap<String, Long> getFormFields(Long reqTemplateID) throws Exception {
		HashMap<String, Long> fields = new HashMap<String, Long>();
		DataObject dob = DataAccessUtil.getInstance().get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), reqTemplateID, QueryConstants.EQUAL));
		if (dob.containsTable("RequestTemplate_List")) {
			String formName = "WorkOrder_" + dob.getFirstRow("RequestTemplate_List").get("TEMPLATENAME");
			Iterator rows = DataAccessUtil.getInstance().get("Form_Customizer", new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formName, QueryConstants.EQUAL)).getRows("Form_Customizer");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				fields.put(((String) row.get("FIELD_NAME")).toLowerCase(), (Long) row.get("CUSTOMIZER_ID"));
			}
		}
		return fields;
	}

	/** The request's active additional fields on the template's form (named there by their lowercased display name). */
	private List<Row> getTemplateUdfRows(HashMap<String, Long> formFields) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("ColumnAliases", "INACTIVE"), false, QueryConstants.EQUAL));
		List<Row> udfRows = new ArrayList<Row>();
		Iterator rows = DataAccessUtil.getInstance().get("ColumnAliases", crit).getRows("ColumnAliases");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (row.get("ALIASNAME") != null && formFields.containsKey(((String) row.get("ALIASNAME")).toLowerCase())) {
				udfRows.add(row);
			}
		}
		return udfRows;
	}

	/** The template's system fields: lowercased field name to its id (the template's additional fields left out). */
	public HashMap<String, Long> getSystemFieldsMap(Long reqTemplateID) throws Exception {
		HashMap<String, Long> formFields = getFormFields(reqTemplateID);
		for (Row udfRow : getTemplateUdfRows(formFields)) {
			formFields.remove(((String) udfRow.get("ALIASNAME")).toLowerCase());
		}
		return formFields;
	}

	/** The template's additional fields: id to API name (e.g. udf_sline_301). */
	public HashMap<Long, String> getUdfFieldsMap(Long reqTemplateID) throws Exception {
		HashMap<Long, String> udfFields = new HashMap<Long, String>();
		for (Row udfRow : getTemplateUdfRows(getFormFields(reqTemplateID))) {
			Long id = (Long) udfRow.get("COLUMNALIASESID");
			// The API name is the field type's API name, an underscore and the alias id.
			udfFields.put(id, CustomModuleConstants.CustomFieldType.getFieldType((String) udfRow.get("FIELD_TYPE")).getApiName() + "_" + id);
		}
		return udfFields;
	}

	/** The template's resources (CatalogResource of the template, not deleted): resource id to its question ids. */
	public HashMap<Long, ArrayList> getResourceMap(Long reqTemplateID) throws Exception {
		HashMap<Long, ArrayList> resources = new HashMap<Long, ArrayList>();
		Criteria crit = new Criteria(Column.getColumn("CatalogResource", "SERVICEID"), reqTemplateID, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("CatalogResource", "ISDELETED"), false, QueryConstants.EQUAL));
		Iterator rows = DataAccessUtil.getInstance().get("CatalogResource", crit).getRows("CatalogResource");
		while (rows.hasNext()) {
			Long resourceId = (Long) ((Row) rows.next()).get("UID");
			ArrayList<Long> questions = new ArrayList<Long>();
			Iterator questionRows = DataAccessUtil.getInstance().get("Resource_Question", new Criteria(Column.getColumn("Resource_Question", "CatResID"), resourceId, QueryConstants.EQUAL)).getRows("Resource_Question");
			while (questionRows.hasNext()) {
				questions.add((Long) ((Row) questionRows.next()).get("QUESTIONID"));
			}
			resources.put(resourceId, questions);
		}
		return resources;
	}

	/** The questions not deleted: id to type. */
	public HashMap<Long, String> getQuestionsMap() throws Exception {
		HashMap<Long, String> questions = new HashMap<Long, String>();
		Iterator rows = DataAccessUtil.getInstance().get("Questions", new Criteria(Column.getColumn("Questions", "ISDELETED"), false, QueryConstants.EQUAL)).getRows("Questions");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			questions.put((Long) row.get("QUESTIONID"), (String) row.get("TYPE"));
		}
		return questions;
	}
}
