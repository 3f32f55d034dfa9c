/*
 * Stores parent-to-child task dependencies for several modules (requests, problems, changes,
 * projects, milestones and their templates) and turns them into a JSON graph for a dependency map
 * view. The request entry points (commonExecute, markDependencyApi, deleteDependencyApi) check
 * permission and that the tasks belong to the entity. They then add or delete rows in
 * Task_Dependencies, or in Temp_TaskDependencies for template modules. Adding a dependency runs a
 * cycle check over the entity's dependency rows, and adding or deleting can trigger a child task
 * once none of its parents is still uncompleted. The map is built in three steps: load parent and
 * dependent maps, give each node a column index by dependency depth, then emit nodes column by
 * column. Task nodes are keyed "T"+id, milestone nodes "M"+id, and the root entity node is "0".
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MileStoneForm;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.tasks.TaskAssocentityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A lazily created singleton reached through getInstance; its only instance field is the change
 * utility, so the one instance is shared by all callers.
 */
public class TaskDependencyUtils
{
	private static Logger logger = Logger.getLogger(TaskDependencyUtils.class.getName());
	/**
	 * Holds the single instance; it is assigned only inside getInstance.
	 */
	private static TaskDependencyUtils taskDependencyUtils = null;
	private ChangeManagementUtil cmUtil = ChangeManagementUtil.getInstance();
	/**
	 * Static, but assigned only inside getInstance, so any code that uses it relies on getInstance
	 * having run at least once before.
	 */
	private static MessageUtil messageUtil = null;
	/**
	 * Synchronized so that concurrent first calls create only one instance and set messageUtil
	 * once.
	 */
	public static synchronized TaskDependencyUtils getInstance()
	{
		if (taskDependencyUtils == null)
		{
			taskDependencyUtils = new TaskDependencyUtils();
			messageUtil = MessageUtil.getInstance();
		}
		return taskDependencyUtils;
	}
	
	/**
	 * Decides whether the current user may act on the entity named by the "module" and "entityid"
	 * request parameters. projectMap needs view permission, plus project-level edit permission
	 * when the submit action adds or deletes a dependency. milestone loads the milestone to pass
	 * its owner and project ids. Both template map modules need the SDAdmin role. Any other module
	 * needs edit permission on that entity.
	 */
	private static Boolean authenticationChecks(SDRequestWrapper request) throws Exception {
		Boolean userPermitted=false;
		// new Long throws NumberFormatException when entityid is missing or not numeric, so the
		// exception reaches the caller before any permission check runs.
		Long entityid = new Long(request.getParameter("entityid"));
		String module = request.getParameter("module");
		if("projectMap".equals(module)){
			userPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", entityid, null, null);
			String submit = request.getParameter("submitaction");
			if(userPermitted && ("AddTaskDependency".equals(submit) || "DeleteTaskDependency".equals(submit))){
				// The entity id is passed both as the entity and as the last argument, which for
				// milestones carries the project id.
				userPermitted = TaskScopeUtils.getInstance().isAllowedToEditTask("project", entityid, (Long)null, (Long)null, entityid);
			}
		}else if("milestone".equals(module)){
			MileStoneForm form = MileStoneUtil.getInstance().getMileStoneDetails(entityid);
			// The milestone form is dereferenced directly, so the milestone must exist.
			userPermitted = TaskScopeUtils.getInstance().isAllowedToEditTask(module, entityid, form.getOwnerid(), null, null, form.getProjectid());
		}else if("projectTemplateMap".equals(module) || "milestone_template_task".equals(module)){
			userPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
		}else{
			userPermitted = TaskScopeUtils.getInstance().isAllowedToEditTask(module, entityid, (Long)null, (Long)null, null);
		}
		return userPermitted;
	}
	
	/**
	 * Returns the forward name. It is "AuthError" when permission fails or when a task given for
	 * deletion is not under the entity, and "ViewDependencyMap" otherwise, with the rebuilt map
	 * set as the DependencyMapJSON attribute. Add failures are reported through messageUtil and
	 * still fall through to rebuild the map. Delete failures are not caught here and leave the
	 * method.
	 */
	public static String commonExecute(SDRequestWrapper request) throws Exception
	{
		String forward = "ViewDependencyMap";
		String submit = request.getParameter("submitaction");
		String module = request.getParameter("module");
		String entityid = request.getParameter("entityid");
		Boolean userPermitted = authenticationChecks(request);
		if(!userPermitted){
			forward="AuthError";
			return forward;
		}
		if("AddTaskDependency".equals(submit))
		{
			try
			{
				Long parentTaskId = new Long(request.getParameter("parent_taskid"));
				Long childTaskId = new Long(request.getParameter("child_taskid"));
				Long entityId = new Long(entityid);
				// Both endpoints must appear among the entity's task nodes. isTaskUnderEntity runs
				// the full task-detail query on each call, so this check runs it twice.
				if(!getInstance().isTaskUnderEntity(parentTaskId, module, entityId) || !getInstance().isTaskUnderEntity(childTaskId, module, entityId))
				{
					// Thrown inside the try, so the catch below turns it into a request message
					// and the map is still rebuilt.
					throw messageUtil.constructSDException("sdp.task.markdependencies.error");
				}
				getInstance().addTaskDepandencies(parentTaskId,childTaskId,module,entityId);
			}
			catch(Exception e)
			{
				messageUtil.handleServiceDeskException(request,e);
				e.printStackTrace();
			}
		}
		else if("DeleteTaskDependency".equals(submit))
		{
			// This branch has no try, so a bad id, or a pair with no dependency in either
			// direction, makes the exception leave commonExecute.
			Long parentTaskId = new Long(request.getParameter("parent_taskid"));
			Long childTaskId = new Long(request.getParameter("child_taskid"));
			Long entityId = new Long(entityid);
			if(!getInstance().isTaskUnderEntity(parentTaskId, module, entityId) || !getInstance().isTaskUnderEntity(childTaskId, module, entityId))
			{
				forward="AuthError";
				return forward;
			}
			getInstance().deleteTaskDepandencies(parentTaskId,childTaskId,module);
		}
		// The map is rebuilt on every path that reaches here: after an add, after a delete, or
		// when no action was submitted.
		JSONObject json =  getInstance().getTaskDependencyMapJSON(module,new Long(entityid));
		String base_task = request.getParameter("base_taskid");
		// A digits-only base_taskid is added to parentNodes so the view treats it as a parent.
		// Example: "['T5']" with base 7 becomes "['T5','T7']", and "[]" becomes "['T7']".
		if(base_task!=null && (!base_task.equals("")) && base_task.matches("\\d+"))
		{
			String parentNodes = (String)json.get("parentNodes");
			// Drops the closing bracket, adds a comma only when the list is not empty, then
			// appends the quoted node and the bracket again.
			parentNodes=parentNodes.substring(0,(parentNodes.length()-1))+("[]".equals(parentNodes)?"":",")+"'T"+base_task+"']";
			json.put("parentNodes", parentNodes);
		}	
		
		request.setAttribute("DependencyMapJSON",json);
		return forward;		
	}	
	
	/**
	 * parent_tasks and child_tasks are JSON arrays of objects with an "id". Each listed parent
	 * becomes a parent of baseTask, and each listed child becomes a child of baseTask. Ids not
	 * under the entity are dropped with a warning. The first exception stops the remaining work
	 * and appends an error message, but dependencies added before it stay stored. The success
	 * message appears only if at least one dependency was added.
	 */
	public void markDependencyApi(SDRequestWrapper request, Long baseTask, String module, Long associatedEntityId) throws Exception
	{
		int successCount = 0;
		try
		{
			String parentTasks = request.getParameter("parent_tasks");
			String childTasks = request.getParameter("child_tasks");
			
			ArrayList<String> parentTaskArray = convertToIdArray(parentTasks);
			ArrayList<String> childTaskArray = convertToIdArray(childTasks);
					
			// && binds tighter than ||, so each list is checked on its own against the limit of
			// 100, and a null list never exceeds it.
			if (parentTaskArray != null && parentTaskArray.size() > 100 || childTaskArray != null && childTaskArray.size() > 100) {
				throw messageUtil.constructSDException("sdp.dependency.marking.limit.exceeded.exception");
			}
			
			if (parentTaskArray != null) {
				// Reassigned to the filtered list; checkTasksUnderModule edits and returns the
				// same list object.
				parentTaskArray = checkTasksUnderModule(request, parentTaskArray, module, associatedEntityId);
				for(String parentTask : parentTaskArray) {
					// addTaskDepandencies returns true or throws, so the first failing pair jumps
					// straight to the catch.
					if (addTaskDepandencies(new Long(parentTask),baseTask,module,associatedEntityId))
					{
						successCount++;
					}
				}
			}
			
			if (childTaskArray != null) {
				childTaskArray = checkTasksUnderModule(request, childTaskArray, module, associatedEntityId);
				for(String childTask : childTaskArray)
				{
					if (addTaskDepandencies(baseTask, new Long(childTask),module,associatedEntityId))
					{
						successCount++;
					}
				}
			}
			
			if(successCount>0)
			{
				messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.dependency.marking.success"));
			}
		}
		catch(Exception e)
		{
			messageUtil.handleServiceDeskException(request,e);
			e.printStackTrace();
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error","sdp.task.markdependencies.error")); //No I18N
		}
	} 
	
	/**
	 * baseTask is paired with each listed id in both loops. deleteTaskDepandencies removes the
	 * edge in whichever direction it exists, so a parent and a child list behave the same. No
	 * entity-membership check is done here. The first pair with no dependency throws into the
	 * catch, so deletions made before it stay done and the success message is not added.
	 */
	public void deleteDependencyApi(SDRequestWrapper request, Long baseTask, String module) throws Exception
	{
		try
		{
			String parentTasks = request.getParameter("parent_tasks");
			String childTasks = request.getParameter("child_tasks");
			
			ArrayList<String> parentTaskArray = convertToIdArray(parentTasks);
			ArrayList<String> childTaskArray = convertToIdArray(childTasks);

			if (parentTaskArray != null) {
				for(String parentTask : parentTaskArray) {
					deleteTaskDepandencies(baseTask,new Long(parentTask),module);
				}
			}
			
			if (childTaskArray != null) {
				for(String childTask : childTaskArray) {
					deleteTaskDepandencies(baseTask, new Long(childTask),module);
				}
			}
			
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success","sdp.dependency.delete.success"));

		}catch(Exception e)
		{
			messageUtil.handleServiceDeskException(request,e);
			e.printStackTrace();
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error","sdp.dependency.delete.error")); //No I18N
		}
	}
	
	/**
	 * Fetches the ids of all tasks (or task templates) linked to associatedEntityId in the
	 * module's association table. It removes from ids every entry not among them and adds one
	 * warning listing the rejected ids. getTaskTableDetailsForModule supplies the table name at
	 * index 0 and the entity column at index 1.
	 */
	public ArrayList checkTasksUnderModule (SDRequestWrapper request, ArrayList<String> ids, String module, Long associatedEntityId) throws Exception {
		String[] tableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
		ArrayList<String> taskIdList = new ArrayList<String>();
		SelectQueryImpl subSQL = new SelectQueryImpl(new Table(tableDetails[0]));
		subSQL.addSelectColumn(Column.getColumn(tableDetails[0], tableDetails[1]));
		String colName = "TASKID";
		// Template modules keep the task template id in TEMPLATEID instead of TASKID.
		if ("req_template_task".equals(module) || "milestone_template_task".equals(module)) { //NO I18N
			colName = "TEMPLATEID";
		}
		subSQL.addSelectColumn(Column.getColumn(tableDetails[0], colName));
		Criteria crit = new Criteria(Column.getColumn(tableDetails[0],tableDetails[1]),associatedEntityId,QueryConstants.EQUAL);
		// For "project", only tasks with a null MILESTONEID count, that is, tasks attached to the
		// project itself and not to one of its milestones.
		if ("project".equals(module)) { //No I18N
			crit=crit.and(new Criteria(Column.getColumn(tableDetails[0],"MILESTONEID"),null,QueryConstants.EQUAL));
		}
		subSQL.setCriteria(crit);
		DataObject dob=DataAccessUtil.getInstance().get(subSQL);

		Iterator itr=dob.getRows(tableDetails[0]);
		while(itr.hasNext())
		{
			Row row=(Row)itr.next();
			// Ids are compared as strings, so an input like "04" does not match task 4 and is
			// treated as invalid; a null id never matches either.
			taskIdList.add(row.get(colName).toString());
		}
		ArrayList<String> invalidIds = new ArrayList<String>();
		StringBuilder invalidIdsString = new StringBuilder();
		for (Iterator iter = ids.iterator(); iter.hasNext();) {
			String id = (String) iter.next();
			if (taskIdList.contains(id) == false) {
				invalidIds.add(id);
				// Each rejected id is followed by a comma, so the warning text ends with one, e.g.
				// "9,".
				invalidIdsString.append(id).append(",");
			}
		}
		if (invalidIds.size() > 0) {
			messageUtil.appendMessageForm(request,messageUtil.constructMSGForm("warning", "sdp.dependency.invalid.ids.warning", new Object[]{invalidIdsString})); //No I18N
		}
		// removeAll drops every occurrence of each rejected id. Example: ids ["4","9","9"] against
		// tasks {4,5} returns ["4"].
		ids.removeAll(invalidIds);
		return ids;
	}   
	
	/**
	 * Adds the edge parentTask to dependTask. It throws instead of returning false when a
	 * completed child would get an uncompleted parent, when the edge would close a cycle or repeat
	 * an existing direct child, or when the insert fails. It writes history for non-template
	 * modules. It may then trigger the child: a completed parent does not block it, so the child
	 * starts if it has no other uncompleted parent.
	 */
	public Boolean addTaskDepandencies(Long parentTask, Long dependTask, String module, Long entityid)throws Exception 
	{
		boolean isSuccessful = false;
		boolean fromTemplate = "req_template_task".equals(module) || "milestone_template_task".equals(module);// NO I18N

		boolean isCompletedChildTask = TaskUtils.getInstance().isCompletedTask(dependTask, fromTemplate);
		boolean isCompletedParentTask = TaskUtils.getInstance().isCompletedTask(parentTask, fromTemplate);

		// Example: a completed child with an open parent is refused, while a completed parent with
		// an open child is allowed and may trigger the child below.
		if (isCompletedChildTask && !isCompletedParentTask) {
			throw messageUtil.constructSDException("sdp.tasks.parentchild.cannotmark.infomsg"); //No i18N
		}

		// With "Dependents" the check collects every ancestor of parentTask plus its direct
		// children. Example: with A→B and B→C, adding C→A fails because A is an ancestor of C, and
		// adding A→B again fails because B is already a direct child.
		ArrayList failedDepends = checkTaskCyclicDependency(parentTask,module,new Object[]{dependTask},"Dependents",entityid);
		if(failedDepends.size() > 0)
		{	
			throw messageUtil.constructSDException("sdp.task.markdependencies.error");
		}	
		else
		{
			try
			{
				DataObject dob = ResourcesUtil.getInstance().constructDataObject();
				String dependencyTable = getDependencyTableForModule(module);
				Row row = new Row(dependencyTable);
				row.set("TASKID",parentTask);
				row.set("CHILD_TASKID",dependTask);
				dob.addRow(row);
				// Adds a new row with only the two ids, using the table chosen for the module.
				ResourcesUtil.getInstance().add(dob);
				
				if (!fromTemplate) {
					HistoryUtil.getInstance().markDependencyHistory(parentTask, dependTask, module, "ADD"); //No I18N
				}

				// At this point the new parent is completed, so only the child's other parents can
				// keep it waiting; the new row is already stored when the check runs.
				if (!fromTemplate && isCompletedParentTask && !isCompletedChildTask) {
					if (!hasUnCompletedParentTask(dependTask, false)) {
						TaskUtils.getInstance().triggerTask(dependTask, System.currentTimeMillis(), true);
					}
				}
				
			}
			catch(Exception e)
			{
				// Any failure in the insert, history or trigger step is replaced by the generic
				// mark-dependencies error, so the original cause is not passed on.
				throw messageUtil.constructSDException("sdp.task.markdependencies.error");
			}			
					
			isSuccessful=true;
		}
		return isSuccessful;
	}
	
	/**
	 * Removes the dependency between the two tasks in whichever direction it exists, and throws a
	 * bare Exception when neither direction exists. It then finds which task was the child and,
	 * for non-template modules, triggers that child when it is not completed, still has a parent,
	 * and none of its remaining parents is uncompleted. Example: deleting A→B where B's other
	 * parent C is completed triggers B.
	 */
	public void deleteTaskDepandencies(Long baseTask, Long dependTask, String module) throws Exception 
	{
		String dependencyTable = getDependencyTableForModule(module);

		if (!isTaskDependencyExists(baseTask, dependTask, dependencyTable)
				&& !isTaskDependencyExists(dependTask, baseTask, dependencyTable)) {
			throw new Exception();
		}
		// If baseTask→dependTask exists, dependTask is the child; otherwise the earlier check
		// proves dependTask→baseTask exists and baseTask is the child.
		Long childTaskID = isTaskDependencyExists(baseTask, dependTask, dependencyTable) ? dependTask : baseTask;

		Criteria delCrit = new Criteria(Column.getColumn(dependencyTable,"TASKID"),baseTask,QueryConstants.EQUAL);
		delCrit = delCrit.and(new Criteria(Column.getColumn(dependencyTable,"CHILD_TASKID"),dependTask,QueryConstants.EQUAL));

		Criteria delCrit1 = new Criteria(Column.getColumn(dependencyTable,"CHILD_TASKID"),baseTask,QueryConstants.EQUAL);
		delCrit1 = delCrit1.and(new Criteria(Column.getColumn(dependencyTable,"TASKID"),dependTask,QueryConstants.EQUAL));
		// One delete with both directions OR'ed, so a pair stored both ways loses both rows.
		ResourcesUtil.getInstance().delete(delCrit.or(delCrit1));
		
		boolean fromTemplate = "req_template_task".equals(module) || "milestone_template_task".equals(module); //NO I18N

		boolean isCompletedChild = TaskUtils.getInstance().isCompletedTask(childTaskID, fromTemplate);

		// A child with no parent left is not triggered here; hasParentTask always reads
		// Task_Dependencies, which is why it is guarded by !fromTemplate.
		if (!fromTemplate && !isCompletedChild && hasParentTask(childTaskID)) {
			if (!hasUnCompletedParentTask(childTaskID, false)) {
				TaskUtils.getInstance().triggerTask(childTaskID, System.currentTimeMillis(), true);
			}
		}

		if (!fromTemplate) {
			HistoryUtil.getInstance().markDependencyHistory(baseTask, dependTask, module, "DELETE"); // NO I18N
		}

	}
	
	/**
	 * Checks whether "T"+taskId appears as the node id (position 1) of any row of the entity's
	 * full task-detail list.
	 */
	private boolean isTaskUnderEntity(Long taskId, String module, Long entityId) throws Exception
	{
		ArrayList allTaskDetails = getTaskDependencyForModule(entityId, module);
		for (int i = 0; i < allTaskDetails.size(); i++) {
			if (("T" + taskId).equals(((ArrayList) allTaskDetails.get(i)).get(1))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the query that selects the entity's task or template ids, then lets
	 * getDependencyTaskDetails turn it into detail rows. projectMap reuses the project association
	 * table without the MILESTONEID filter, so milestone tasks are included and later placed under
	 * their milestone. projectTemplateMap uses ProjectTemplateTask keyed by PROJECTTEMPLATEID.
	 */
	private ArrayList getTaskDependencyForModule(Long entityId,String module) throws Exception
	{	
		String[] tableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
		if("projectMap".equals(module)){
			tableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule("project");
		}
		if("projectTemplateMap".equals(module)){
			tableDetails = new String[]{"ProjectTemplateTask","PROJECTTEMPLATEID"};
		}
		
		SelectQueryImpl subSQL = new SelectQueryImpl(new Table(tableDetails[0]));
		String colName = "TASKID";
		if ("req_template_task".equals(module) || "milestone_template_task".equals(module) || "projectTemplateMap".equals(module)) {
			colName = "TEMPLATEID"; 
		}
		subSQL.addSelectColumn(Column.getColumn(tableDetails[0], colName));
		Criteria crit = new Criteria(Column.getColumn(tableDetails[0],tableDetails[1]),entityId,QueryConstants.EQUAL);

		if ("project".equals(module)) {
			crit=crit.and(new Criteria(Column.getColumn(tableDetails[0],"MILESTONEID"),null,QueryConstants.EQUAL)); //No I18N
		}
		subSQL.setCriteria(crit);
		
		return getDependencyTaskDetails(subSQL, module);
	}

	/**
	 * Returns one list per task with nine positions that getTaskToMapJSON reads by index. The
	 * positions are: 0 from-node ("0" or "M"+milestone), 1 "T"+id, 2 title, 3 owner id, 4
	 * scheduled end ("" for templates), 5 status, 6 priority, 7 description, 8 marked technician.
	 * Changing the order here must be matched there.
	 */
	private ArrayList getDependencyTaskDetails(SelectQueryImpl subSQL, String module) throws Exception {
		ArrayList allTaskDetails = new ArrayList();
		SelectQueryImpl sql = null;
		// Wraps subSQL as a subquery for the IN filters of the request template, milestone
		// template and default branches; projectMap and projectTemplateMap extend subSQL directly
		// instead.
		DerivedColumn column = new DerivedColumn("TEMPLATEID",subSQL); // NO I18N
		if ("req_template_task".equals(module)) {
			sql = new SelectQueryImpl(new Table("TaskTemplateDetails"));

			// The inner join keeps only templates linked to a request template; no columns are
			// read from the joined table.
			sql.addJoin(new Join("TaskTemplateDetails", "RequestTemplateTask",new String[] { "TEMPLATEID" },new String[] { "TEMPLATEID" }, Join.INNER_JOIN));

			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TITLE"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "OWNERID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "DESCRIPTION"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "STATUSID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "PRIORITYID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "MARKEDTECHNICIAN"));
			sql.addSortColumn(new SortColumn("TaskTemplateDetails", "TASKINDEX", true));
			sql.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"),column, QueryConstants.IN)); // NO I18N
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			Iterator itr = dob.getRows("TaskTemplateDetails");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				ArrayList task = new ArrayList();
				task.add("0");
				task.add("T"+row.get("TEMPLATEID"));
				task.add(row.get("TITLE"));
				task.add(row.get("OWNERID"));
				task.add("");
				task.add(row.get("STATUSID"));
				task.add(row.get("PRIORITYID"));
				task.add(row.get("DESCRIPTION"));
				task.add(row.get("MARKEDTECHNICIAN"));
				allTaskDetails.add(task);
			}
		}
		else if ("milestone_template_task".equals(module)) {
			sql = new SelectQueryImpl(new Table("TaskTemplateDetails"));

			sql.addJoin(new Join("TaskTemplateDetails","ProjectTemplateTask",new String[] { "TEMPLATEID" },new String[] { "TEMPLATEID" }, Join.INNER_JOIN));

			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TITLE"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "OWNERID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "DESCRIPTION"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "STATUSID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "PRIORITYID"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "MARKEDTECHNICIAN"));
			sql.addSortColumn(new SortColumn("TaskTemplateDetails", "TASKINDEX", true));
			sql.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"),column, QueryConstants.IN)); // NO I18N
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			Iterator itr = dob.getRows("TaskTemplateDetails");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				ArrayList task = new ArrayList();
				task.add("0");
				task.add("T"+row.get("TEMPLATEID"));
				task.add(row.get("TITLE"));
				task.add(row.get("OWNERID"));
				task.add("");
				task.add(row.get("STATUSID"));
				task.add(row.get("PRIORITYID"));
				task.add(row.get("DESCRIPTION"));
				task.add(row.get("MARKEDTECHNICIAN"));
				allTaskDetails.add(task);
			}

		}
		else if ("projectTemplateMap".equals(module)) {
			// subSQL itself is extended with a left join, so each ProjectTemplateTask row is kept.
			// Rows are read from TaskTemplateDetails, though, so a link without a detail row
			// yields no node.
			sql = subSQL;
			sql.addJoin(new Join("ProjectTemplateTask","TaskTemplateDetails",new String[] { "TEMPLATEID" },new String[] { "TEMPLATEID" }, Join.LEFT_JOIN));
			sql.addSelectColumn(Column.getColumn("ProjectTemplateTask", "*"));
			sql.addSelectColumn(Column.getColumn("TaskTemplateDetails", "*"));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			Iterator itr = dob.getRows("TaskTemplateDetails");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				ArrayList task = new ArrayList();
				Criteria crit = new Criteria(Column.getColumn("ProjectTemplateTask", "TEMPLATEID"),row.get("TEMPLATEID"),QueryConstants.EQUAL);
				// Looks up the milestone template of this task within the fetched DataObject; null
				// places the task directly under the root "0".
				Long milestoneid = (Long) dob.getValue("ProjectTemplateTask", "MILESTONETEMPLATEID", crit);
				if(milestoneid==null){
					task.add("0");
				}else{
					task.add("M"+milestoneid);
				}
				task.add("T"+row.get("TEMPLATEID"));
				task.add(row.get("TITLE"));
				task.add(row.get("OWNERID"));
				task.add("");
				task.add(row.get("STATUSID"));
				task.add(row.get("PRIORITYID"));
				task.add(row.get("DESCRIPTION"));
				task.add(row.get("MARKEDTECHNICIAN"));
				allTaskDetails.add(task);
			}

		}
		else {
			if ("projectMap".equals(module)) {
				sql = subSQL;
				// Same idea for projects: extend the id query with TaskDetails so each task's
				// MILESTONEID can be read from TaskToProjects below.
				sql.addJoin(new Join("TaskToProjects", "TaskDetails",new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN));
				sql.addSelectColumn(Column.getColumn("TaskToProjects", "*"));
			} else {
				sql = new SelectQueryImpl(new Table("TaskDetails"));

				sql.setCriteria(new Criteria(Column.getColumn("TaskDetails","TASKID"),column, QueryConstants.IN));
			}

			// Descriptions live in a separate table; the left join keeps tasks without one, and
			// the value read per task below is then null.
			sql.addJoin(new Join("TaskDetails", "TaskDescription",new String[] { "TASKID" }, new String[] { "TASKID" }, Join.LEFT_JOIN));

			sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			sql.addSelectColumn(Column.getColumn("TaskDetails", "TITLE"));
			sql.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
			sql.addSelectColumn(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"));
			sql.addSelectColumn(Column.getColumn("TaskDetails", "STATUSID"));
			sql.addSelectColumn(Column.getColumn("TaskDetails", "PRIORITYID"));
			sql.addSelectColumn(Column.getColumn("TaskDetails", "MARKEDTECHNICIAN"));
			sql.addSelectColumn(Column.getColumn("TaskDescription", "TASKID"));
			sql.addSelectColumn(Column.getColumn("TaskDescription", "DESCRIPTION")); 
			// TASKINDEX order sets the list order and therefore the relId numbering, but columns
			// in the final map are ordered by node key.
			sql.addSortColumn(new SortColumn("TaskDetails", "TASKINDEX", true));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			Iterator itr = dob.getRows("TaskDetails");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				ArrayList task = new ArrayList();
				if ("projectMap".equals(module)) {
					Criteria crit = new Criteria(Column.getColumn("TaskToProjects", "TASKID"), row.get("TASKID"),QueryConstants.EQUAL);
					// Read from the same result by task id; a null milestone places the task under
					// the root.
					Long milestoneid = (Long) dob.getValue("TaskToProjects","MILESTONEID", crit);
					if (milestoneid == null) {
						task.add("0");
					} 
					else {
						task.add("M" + milestoneid);
					}
				} 
				else {
					task.add("0");
				}
				task.add("T"+row.get("TASKID"));
				task.add(row.get("TITLE"));
				task.add(row.get("OWNERID"));
				task.add(row.get("SCHEDULEDENDTIME"));
				task.add(row.get("STATUSID"));
				task.add(row.get("PRIORITYID"));
				Criteria crit = new Criteria(Column.getColumn("TaskDescription", "TASKID"), row.get("TASKID"),QueryConstants.EQUAL);
				task.add(dob.getValue("TaskDescription","DESCRIPTION", crit));  //NO I18N
				task.add(row.get("MARKEDTECHNICIAN"));
				allTaskDetails.add(task);
			}
		}
		return allTaskDetails;
	}
	
	/**
	 * Returns the dependency rows whose parent (TASKID) is one of the entity's tasks, or one of
	 * its template ids for template modules. Only the dependency table's columns are selected. For
	 * "project", only parents with a null MILESTONEID are used. The cycle check and the map
	 * builder both work on this DataObject in memory.
	 */
	private DataObject getTaskDependencyDO(String module,Long enityid) throws Exception
	{
		String dependencyTable = getDependencyTableForModule(module);
		
		String[] tableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule(module);
		
		if("projectMap".equals(module)){
			tableDetails = TaskAssocentityUtil.getInstance().getTaskTableDetailsForModule("project");
		}
		if("projectTemplateMap".equals(module)){
			tableDetails = new String[]{"ProjectTemplateTask","PROJECTTEMPLATEID"};
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableDetails[0]));
		Join join = null;
		if(module.equals("milestone_template_task") || module.equals("req_template_task") || module.equals("projectTemplateMap")){
			join = new Join(tableDetails[0],dependencyTable,new String[] {"TEMPLATEID"},new String[]{"TASKID"},Join.INNER_JOIN);
		}else{
			join = new Join(tableDetails[0],dependencyTable,new String[] {"TASKID"},new String[]{"TASKID"},Join.INNER_JOIN);
		}
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn(dependencyTable,"*"));
		
		Criteria crit = new Criteria(Column.getColumn(tableDetails[0],tableDetails[1]),enityid,QueryConstants.EQUAL);
		if ("project".equals(module)) {
			crit=crit.and(new Criteria(Column.getColumn(tableDetails[0],"MILESTONEID"),null,QueryConstants.EQUAL));
		}
		sql.setCriteria(crit);
		return DataAccessUtil.getInstance().get(sql);	
	}
	
	/**
	 * Returns the subset of dependIds that already appear in the walked set. For "Dependents" the
	 * set holds every ancestor of taskid plus its direct children; "DependsOn" swaps the columns,
	 * giving every descendant plus its direct parents. Ids are matched with equals, so they must
	 * be Long to match the stored Long values.
	 */
	private ArrayList checkTaskCyclicDependency(Long taskid, String module, Object[] dependIds,String dependType,Long assocEnitity) throws Exception
	{
		String tableName = getDependencyTableForModule(module);
		String[] columnDetails = {tableName,"CHILD_TASKID","TASKID"};
		if(dependType.equals("DependsOn"))
		{
			columnDetails = new String[] {tableName,"TASKID","CHILD_TASKID"};
		}
		DataObject dob=getTaskDependencyDO(module,assocEnitity);
		ArrayList taskHierarchy = new ArrayList();
		ArrayList faliedDepends = new ArrayList();
		//get all the dependencies of taskids
		getDepndencyHierarchy(taskid,taskHierarchy,columnDetails,dob);
		
		// Adds the direct neighbours on the other side, which catches a duplicate of an existing
		// edge as well as a cycle.
		Criteria crit=new Criteria(Column.getColumn(columnDetails[0],columnDetails[2]),taskid,QueryConstants.EQUAL);
		Iterator itr=dob.getRows(columnDetails[0],crit);
		while(itr.hasNext())
		{
			Row row=(Row)itr.next();
			if(!taskHierarchy.contains(row.get(columnDetails[1])))
			{
				taskHierarchy.add((Long)row.get(columnDetails[1]));
			}
		}
		for(int i=0;i<dependIds.length;i++)
		{
			if(taskHierarchy.contains(dependIds[i])){
				faliedDepends.add(dependIds[i]);
			}
		}
		
		return faliedDepends;
	}
	
	/**
	 * Depth-first walk over the in-memory rows: it finds rows whose column at index 1 equals
	 * taskid and adds the id found at index 2. The contains check keeps each id once and stops the
	 * recursion from looping on a cycle; list lookup makes large graphs quadratic.
	 */
	private void getDepndencyHierarchy(Long taskid,ArrayList dependencyList,String[] columnDetails,DataObject dob)throws Exception
	{
		Criteria crit=new Criteria(Column.getColumn(columnDetails[0],columnDetails[1]),taskid,QueryConstants.EQUAL);
		Iterator itr=dob.getRows(columnDetails[0],crit);
		while(itr.hasNext())
		{
			Row row=(Row)itr.next();
			Object temptaskid=row.get(columnDetails[2]);
			if(!dependencyList.contains(temptaskid))
			{
				dependencyList.add((Long)temptaskid);
				getDepndencyHierarchy((Long)temptaskid,dependencyList,columnDetails,dob);
			}
		}
	}
	/*   Builds the node JSON of every task of the given module entity and sets each node's initial index to 1 *
	 *   @param task_mapJSON: HashMap containing nodeid and associated json data *
	 *   @param nodeIndexMap: map containing taskid and node index *
	 *   @return the next relId to be used *
	 */
	private int getTaskToMapJSON(String module,Long entity_id,HashMap task_mapJSON,TreeMap nodeIndexMap) throws Exception
	{
		// relIds start at 0 and rise by one per task in list order; milestones and extra parent
		// copies continue numbering from the returned value.
		int relId=0;
		ArrayList allTaskDetails=getTaskDependencyForModule(entity_id,module); 						
		for(int i=0;i<allTaskDetails.size();i++)
		{									
			ArrayList task=(ArrayList)allTaskDetails.get(i);			
			JSONObject json=new JSONObject();
			// id, name and fromId come from positions 1, 2 and 0 of the detail row; fromId is the
			// root "0" or a milestone node.
			json.put("id",task.get(1)+"");
			json.put("name",task.get(2)+"");			
			json.put("fromId", task.get(0)+"");			
			JSONObject data_json=new JSONObject();
			data_json.put("canview","true");
			data_json.put("ciType","Task");
			data_json.put("relation","");
			data_json.put("relId",relId++ +"");
			data_json.put("relTypeId", "1");

			data_json.put("status",task.get(5)+"");
			data_json.put("priority",task.get(6)+"");
			String dispOwner = "";
			// A marked technician, when set, is shown as the owner instead of the owner id and
			// flags the node as marked.
			if(task.get(8) != null){
				data_json.put("marked","true");
				dispOwner = CommonUtil.getInstance().getDispUserName((Long)task.get(8));
			}else{
				dispOwner = CommonUtil.getInstance().getDispUserName((Long)task.get(3));
			}
			data_json.put("owner",dispOwner);
			// Description is cut to 100 characters by trimStrLength.
			data_json.put("t_desc",CommonUtil.getInstance().trimStrLength((task.get(7)+""),100));
			data_json.put("scheduleend",task.get(4));			
			
			json.put("data",data_json);
			task_mapJSON.put(task.get(1),json);
			// Every task starts in column 1; setDep_TaskIndex later raises dependents, so it must
			// run after this method or these resets would undo it.
			nodeIndexMap.put(task.get(1), 1L);
		}
		return relId;
	}
	/**
	 * Loads the entity's dependency rows and fills both maps from them.
	 */
	private void loadDep_ParentTaskMap(HashMap depMap, HashMap parentMap,String module,Long entityid) throws Exception
	{
		DataObject dob=getTaskDependencyDO(module,entityid);
		String dependencyTable = getDependencyTableForModule(module);
		loadDep_ParentTaskMap(dob,depMap,parentMap,dependencyTable);
	}
	/**
	 * Fills depMap (parent node to list of child nodes) and parentMap (child node to list of
	 * parent nodes), both keyed "T"+id. Example: rows (1,2) and (1,3) give depMap {T1:[T2,T3]} and
	 * parentMap {T2:[T1], T3:[T1]}. Lists are appended to as they are, without removing
	 * duplicates.
	 */
	private void loadDep_ParentTaskMap(DataObject dob, HashMap depMap, HashMap parentMap,String dependencyTable) throws Exception
	{
		Iterator itr=dob.getRows(dependencyTable);
		while(itr.hasNext())
		{
			Row row=(Row)itr.next();
			String parentid="T"+row.get("TASKID");
			String depid="T"+row.get("CHILD_TASKID");
			if(depMap.get(parentid)!=null){
				ArrayList arrayList=(ArrayList)depMap.get(parentid);				
				arrayList.add(depid);
			}
			else{
				ArrayList arrayList=new ArrayList();
				arrayList.add(depid);
				depMap.put(parentid,arrayList);
			}
			
			if(parentMap.get(depid)!=null){
				ArrayList arrayList=(ArrayList)parentMap.get(depid);
				arrayList.add(parentid);
			}
			else{
				ArrayList arrayList=new ArrayList();				
				arrayList.add(parentid);
				parentMap.put(depid,arrayList);				
			}
		}
	}
	/**
	 * Lays out the final node list. Milestone nodes come first. Then, for each column from 1 to
	 * max, every node with that index is visited in TreeMap key order. Column-1 nodes are added
	 * once under their own fromId. A node with parents is added once per parent, with fromId set
	 * to that parent and a new relId. maxHeight is the largest node count in one column, and
	 * maxWidth is the column count.
	 */
	private JSONObject getDependencyMapJson(TreeMap nodeIndexMap, HashMap depMap, HashMap parentMap, int relId,HashMap task_mapJSON,String module,Long entityid) throws Exception
	{
		//get Parents of nodes 		
		ArrayList parentNodes=new ArrayList();		
		ArrayList finalJsonArray=new ArrayList();
		ArrayList nodeOrder=new ArrayList();
		Long maxHeight=0L;
		// "MAX" is read and then removed, so the remaining keys are node ids only and taskNodeList
		// does not contain it.
		int max=((Long)nodeIndexMap.get("MAX")).intValue();
		nodeIndexMap.remove("MAX");
		if("projectMap".equals(module)){
			relId=loadMileStoneDetails(entityid,finalJsonArray,parentNodes,relId);
		}
		if("projectTemplateMap".equals(module)){
			relId=loadMileStoneTemplateDetails(entityid,finalJsonArray,parentNodes,relId);
		}
		for(int i=1;i<=max;i++)
		{
			Iterator itr2=nodeIndexMap.keySet().iterator();
			
			Long height=0L;
			while(itr2.hasNext())
			{				
				   Object obj=itr2.next();				  				   
				   if(i==((Long)nodeIndexMap.get(obj)).intValue())
				   {				       
				       height++;	
				       if(maxHeight<height) maxHeight=height;
				       // Records placement order; the parent copies below are emitted in reverse
				       // of this order, so the most recently placed parent comes first.
				       nodeOrder.add(obj+"");
				       
				       if(i==1){
				    	   JSONObject json = (JSONObject)task_mapJSON.get(obj);
				    	   // Copies by serialising and parsing again, so later copies can change
				    	   // fromId and relId without touching the template in task_mapJSON.
				    	   JSONObject newJson = new JSONObject(json.toString());
				    	   finalJsonArray.add(newJson);
				    	   
				       }
				       if(depMap.get(obj)!=null) 
				       {
							// Any node with dependents is listed as a parent node, quoted for the
							// view.
							parentNodes.add("'"+obj+"'");
				       }
				       if(parentMap.get(obj)!=null)
				       {
					   		ArrayList parentArray=(ArrayList)parentMap.get(obj);
					   		HashMap tempHash=new HashMap();
					   		for(int j=0;j<parentArray.size();j++)
					   		{
					   			Object parent=parentArray.get(j);
					   			JSONObject json = (JSONObject)task_mapJSON.get(obj);
					   			JSONObject newJson = new JSONObject(json.toString());
					   			newJson.put("fromId",parent+"");//No I18N
					   			JSONObject dataJson=newJson.optJSONObject("data");//No I18N
					   			dataJson.put("relId",relId++ +"");//No I18N
					   			tempHash.put(parent+"",newJson);
					   		}
					   		for(int j=nodeOrder.size()-1;j>=0;j--)
					   		{
					   			Object nodeid=nodeOrder.get(j);					   			
					   			if(tempHash.get(nodeid)!=null)
					   			{
					   				finalJsonArray.add(tempHash.get(nodeid));
					   			}
					   		}
				       }					   
				   }				   
			}			
		}
		JSONObject responseObj = new JSONObject();		
		responseObj.put("0",finalJsonArray);
		responseObj.put("STATUS","success");
		JSONObject retJSON=new JSONObject();
		retJSON.put("responseObj",responseObj);
		// ArrayList.toString joins with ", ", e.g. "['M3', 'T5']", while taskNodeList below is
		// built without spaces.
		retJSON.put("parentNodes",parentNodes+"");		
		retJSON.put("parentMap",new JSONObject(parentMap));
		retJSON.put("dependentsMap",new JSONObject(depMap));
		retJSON.put("maxHeight",maxHeight);
		retJSON.put("maxWidth",max);	
		retJSON.put("taskNodeList",convertArrayListToString(new ArrayList(nodeIndexMap.keySet())));
		return retJSON;
	}
	/**
	 * Quotes each element and joins them with commas, e.g. ["T1","T2"] gives "['T1','T2']"; an
	 * empty list gives "[]".
	 */
	private String convertArrayListToString(ArrayList array ) throws Exception
	{
		String returnStr="[";
		if(array.size()<=0) return "[]";
		for(int i=0;i<array.size();i++)
		{
			returnStr+="'"+array.get(i)+"',";
		}
		return returnStr.substring(0,(returnStr.length()-1))+"]";
	}
	
	//returns parentNodes,parentMap,dependentsMap,maxHeight,maxWidth
	public JSONObject getTaskDependencyMapJSON(String module,Long entityid) throws Exception
	{
		HashMap depMap=new HashMap(); //dependents
		HashMap parentMap=new HashMap(); //parents
		//load dependent and parentTask Map		
		loadDep_ParentTaskMap(depMap,parentMap,module,entityid);
		//Get the max level index of dependency of each node
		TreeMap nodeIndexMap=new TreeMap();
		// "MAX" shares the TreeMap with node keys and holds the highest column index, starting at
		// 1; getDependencyMapJson removes it before reading nodes.
		nodeIndexMap.put("MAX",new Long("1"));
		HashMap task_mapJSON=new HashMap();
		// Must follow map loading and come before the index pass: it resets every task to column
		// 1, and the loop below then raises dependents.
		int maxRelId=getTaskToMapJSON(module,entityid,task_mapJSON,nodeIndexMap);
		//get MAX column height and node Index	
		Iterator itr1=depMap.keySet().iterator();
		while(itr1.hasNext())
		{
			Object obj=itr1.next();			
			// Each key of depMap starts its own walk; nodes reached from several parents keep the
			// largest index seen.
			setDep_TaskIndex(obj,nodeIndexMap,depMap);						
		}
		JSONObject returnJson=getDependencyMapJson(nodeIndexMap,depMap,parentMap,maxRelId,task_mapJSON,module,entityid);
		// Adds the status and priority lookups after layout, so they sit beside the graph fields
		// in the same object.
		loadStatusPriorityJSON(returnJson,module);
		// The root node is always "0", which matches the fromId of top-level tasks and milestones.
		returnJson.put("rootNode",constructRootNode(module,entityid));
		return returnJson;
	}
	/**
	 * Adds lookup tables the view uses for status and priority names and colours. entityStatus and
	 * its closed status depend on the module: task statuses for request and problem, project
	 * statuses for milestone and project variants, stage definitions for change. For template task
	 * modules both stay null, and JSONObject.put with null leaves those keys out.
	 */
	private void loadStatusPriorityJSON(JSONObject returnJson,String module)throws Exception
	{
		JSONObject priorityMap = new JSONObject(WorkOrderUtil.getInstance().priorityDefinition(null, true));	
		JSONObject priorityColor = new JSONObject(TaskUtils.getInstance().getStatusPriorityColorMap("priority")); //No I18N
		JSONObject taskStatus = new JSONObject(WorkOrderUtil.getInstance().statusDefinition(null, true));
		JSONObject taskStatusColor = new JSONObject(TaskUtils.getInstance().getStatusPriorityColorMap("status")); //No I18N
		JSONObject projectStatusColor = new JSONObject(TaskUtils.getInstance().getStatusPriorityColorMap("projectstatus")); //No I18N
		Long entityCloasedStatus = null;
		JSONObject entityStatus = null;
		if("request".equals(module) || "problem".equals(module)) { //No I18N
			entityStatus = taskStatus;
			entityCloasedStatus = HdServiceDeskUtil.getInstance().getStatusID("Closed"); //No I18N
		}
		if("milestone".equals(module) || "project".equals(module) || "projectMap".equals(module) || "projectTemplateMap".equals(module)) { //No I18N
			entityStatus = new JSONObject(ProjectConfigUtil.getInstance().getProjectStatus(Boolean.valueOf(true)));
			entityCloasedStatus = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
		}
		if("change".equals(module)) { //No I18N
			entityStatus = new JSONObject(ChangeAdminUtil.getInstance().getAllStageDefinition());
			entityCloasedStatus = ProjectConfigUtil.getInstance().getProjectStatusID("Closed"); //No I18N
		}
		returnJson.put("priorityMap",priorityMap);
		returnJson.put("priorityColor",priorityColor);
		returnJson.put("taskStatus",taskStatus);
		returnJson.put("taskStatusColor",taskStatusColor);
		returnJson.put("projectStatusColor",projectStatusColor);
		returnJson.put("entityStatus",entityStatus);
		returnJson.put("entityCloasedStatus",entityCloasedStatus); //No I18N
		returnJson.put("taskCompletedStatuses",CommonUtil.getInstance().getCompletedStatusIDs("tasks"));
	}
	/**
	 * Longest-path layering: each dependent gets at least its parent's index plus one, and MAX
	 * follows the highest index. Example: with A→B, B→C and A→C, A=1, B=2, C=3, and MAX ends at 3.
	 * The recursion keeps no visited set, so it ends only on a graph without cycles;
	 * addTaskDepandencies refuses edges that close one.
	 */
	private void setDep_TaskIndex(Object obj,TreeMap nodeIndexMap, HashMap depMap) throws Exception
	{
		Long index=(Long)nodeIndexMap.get(obj); 
		if(index==null)
		{
			index=new Long("1");
			nodeIndexMap.put(obj,index);								
		}
		if(depMap.get(obj)!=null)
		{
			ArrayList array=(ArrayList)depMap.get(obj);							
			for(int i=0;i<array.size();i++){
				Long tempIndex=(Long)nodeIndexMap.get(array.get(i));
				if(tempIndex==null || tempIndex<(index+1))
				{
					nodeIndexMap.put(array.get(i),new Long(index+1));	
					long max=(Long)nodeIndexMap.get("MAX");
					if(max<(index+1)) nodeIndexMap.put("MAX",new Long(index+1));
				}
				// The walk continues into dependents even when their index was not raised, so
				// shared subgraphs are visited again.
				if(depMap.get(array.get(i))!=null)
				{
					setDep_TaskIndex(array.get(i),nodeIndexMap,depMap);	
				}
			}
		}
	}
	
	/**
	 * Builds the single root node "0" for the entity. It uses the column layout from
	 * getEntityDetailsForRootJson; change data comes from the change utility instead of a query.
	 * Request status, priority and owner come from WorkOrderStates through a left join. Template
	 * task modules get only an id, a name and an empty scheduled end.
	 */
	private JSONObject constructRootNode(String entity, Long entityid) throws Exception
	{
		String[] entityDetails=getEntityDetailsForRootJson(entity); 
		DataObject dob=null;
		Map changeEntityData = null;
		if(entity.equals("change")) { //No I18N 
			changeEntityData = cmUtil.getTrimmedChangeDetailsForProject(entityid);
		}
		else {
			SelectQueryImpl sql=new SelectQueryImpl(new Table(entityDetails[0]));
			sql.addSelectColumn(Column.getColumn(entityDetails[0],entityDetails[1]));			
			sql.addSelectColumn(Column.getColumn(entityDetails[0],entityDetails[2]));
			// Template task entries have only four items, so indexes 4 to 7 are never read for
			// them.
			if(!"req_template_task".equals(entity) && !"milestone_template_task".equals(entity)){
				sql.addSelectColumn(Column.getColumn(entityDetails[0],entityDetails[4]));
			}
			if("request".equals(entity)){
				sql.addJoin(new Join("WorkOrder","WorkOrderStates",new String[]{"WORKORDERID"},new String[]{"WORKORDERID"},Join.LEFT_JOIN));
				// Selecting the join key lets the DataObject hold the WorkOrderStates row so
				// getFirstValue can read it below.
				sql.addSelectColumn(Column.getColumn("WorkOrderStates","WORKORDERID"));//used for criteria to get status,priority and owner details
				sql.addSelectColumn(Column.getColumn("WorkOrderStates",entityDetails[5]));
				sql.addSelectColumn(Column.getColumn("WorkOrderStates",entityDetails[6]));
				sql.addSelectColumn(Column.getColumn("WorkOrderStates",entityDetails[7]));
			}else if(!"req_template_task".equals(entity) && !"milestone_template_task".equals(entity)){
				sql.addSelectColumn(Column.getColumn(entityDetails[0],entityDetails[5]));
				sql.addSelectColumn(Column.getColumn(entityDetails[0],entityDetails[6]));
				sql.addSelectColumn(Column.getColumn(entityDetails[0],entityDetails[7]));
			}
			sql.setCriteria(new Criteria(Column.getColumn(entityDetails[0],entityDetails[1]),entityid,QueryConstants.EQUAL));
			dob=DataAccessUtil.getInstance().get(sql);
		}
		JSONObject json=new JSONObject();
		json.put("id","0");
		if("change".equals(entity)){
			json.put("name",changeEntityData.get("TITLE"));
		}else{
			// getFirstValue reads the first fetched row, which is the only one because the filter
			// is on the entity's key column.
			json.put("name",dob.getFirstValue(entityDetails[0],entityDetails[2]));
		}
		json.put("fromId","root");//No I18N
		JSONObject data_json=new JSONObject();
		data_json.put("canview","true");
		// Both map modules show the root as a project.
		if("projectMap".equals(entity) || "projectTemplateMap".equals(entity)) {//No I18N
			data_json.put("ciType","project");
		} else {
			data_json.put("ciType",entity);
		}
		data_json.put("imageIcon",entityDetails[3]);		
		data_json.put("relation","parent");
		data_json.put("relId","root");//No I18N
		data_json.put("relTypeId","_0");//No I18N
		if("req_template_task".equals(entity) || "milestone_template_task".equals(entity) || "projectTemplateMap".equals(entity)){
			data_json.put("scheduleend", "");//No I18N
		}else if("change".equals(entity)){
			data_json.put("scheduleend", changeEntityData.get("SCHEDULEDENDTIME")+"");//No I18N
		}else{
			data_json.put("scheduleend",dob.getFirstValue(entityDetails[0],entityDetails[4])+"");//No I18N
		}
		
		if("request".equals(entity)){
			data_json.put("status",dob.getFirstValue("WorkOrderStates", entityDetails[5])+"");//No I18N
			data_json.put("priority",dob.getFirstValue("WorkOrderStates", entityDetails[6])+"");//No I18N				
			data_json.put("owner",CommonUtil.getInstance().getDispUserName((Long)dob.getFirstValue("WorkOrderStates", entityDetails[7])));
		}else if("change".equals(entity)){
			data_json.put("status",changeEntityData.get("WFSTAGEID")+"");//No I18N
			data_json.put("priority",changeEntityData.get("PRIORITYID")+"");//No I18N				
			Long techId = (Long)changeEntityData.get("TECHNICIANID"); //No I18N
			String techName = CommonUtil.getInstance().getDispUserName(techId);
			data_json.put("owner",techName);
		}else if("req_template_task".equals(entity) || "milestone_template_task".equals(entity)){
		}else{
			data_json.put("status",dob.getFirstValue(entityDetails[0], entityDetails[5])+"");//No I18N
			data_json.put("priority",dob.getFirstValue(entityDetails[0], entityDetails[6])+"");//No I18N				
			data_json.put("owner",CommonUtil.getInstance().getDispUserName((Long)dob.getFirstValue(entityDetails[0], entityDetails[7])));
		}
		json.put("data", data_json);
		JSONObject rootJson=new JSONObject();
		ArrayList array=new ArrayList();
		array.add(json);		
		rootJson.put("root",array);
		logger.log(Level.FINE, "constructroorNode(): returning the rootjson  "+rootJson);
		return rootJson;
	}
	
	/**
	 * Adds one node per milestone of the project, ordered by scheduled start and then id. Each
	 * node is a child of the root "0", has the id "M"+id and is listed in parentNodes. relIds
	 * continue from the given value and the next free one is returned. The columns at indexes 4 to
	 * 7 come from the milestone entry of getEntityDetailsForRootJson.
	 */
	private int loadMileStoneDetails(Long entityid,ArrayList finalJsonArray,ArrayList parentNodes,int relId) throws Exception
	{		
		String[] entityDetails=getEntityDetailsForRootJson("milestone"); //No I18N
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("MileStoneDetails"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails","MILESTONEID"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails","TITLE"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails","SCHEDULEDENDTIME"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails","STATUSID"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails","PRIORITYID"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails","OWNERID"));
		sql.addSortColumn(new SortColumn("MileStoneDetails","SCHEDULEDSTARTTIME",true));
		sql.addSortColumn(new SortColumn("MileStoneDetails","MILESTONEID",true));
		sql.setCriteria(new Criteria(Column.getColumn("MileStoneDetails","PROJECTID"),entityid,QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob.containsTable("MileStoneDetails"))
		{
			Iterator itr = dob.getRows("MileStoneDetails");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				JSONObject json=new JSONObject();				
				parentNodes.add("'M"+row.get("MILESTONEID")+"'");
				json.put("id","M"+row.get("MILESTONEID"));
				json.put("name",row.get("TITLE"));
				json.put("fromId","0");//No I18N
				JSONObject data_json=new JSONObject();
				data_json.put("canview","true");
				data_json.put("ciType","milestone");
				data_json.put("imageIcon",entityDetails[3]);		
				data_json.put("relation","");
				data_json.put("relId",relId++ +"");//No I18N
				data_json.put("relTypeId","1");//No I18N
				data_json.put("scheduleend",row.get(entityDetails[4]));
				data_json.put("owner",CommonUtil.getInstance().getDispUserName((Long)row.get(entityDetails[7])));
				data_json.put("status",row.get(entityDetails[5])+"");
				data_json.put("priority",row.get(entityDetails[6])+"");
				json.put("data", data_json);				
				finalJsonArray.add(new JSONObject(json.toString()));
			}
		}
		return relId;
	}
	/**
	 * Template version of the milestone loader: nodes come from MilestoneTemplate rows of the
	 * project template, with a fixed icon and an empty scheduled end. Status and priority are read
	 * through indexes 5 and 6 of the projectTemplateMap entry.
	 */
	private int loadMileStoneTemplateDetails(Long entityid,ArrayList finalJsonArray,ArrayList parentNodes,int relId) throws Exception
	{
		String[] entityDetails=getEntityDetailsForRootJson("projectTemplateMap");			
		SelectQueryImpl sql = new SelectQueryImpl(new Table("MilestoneTemplate"));
		sql.addSelectColumn(Column.getColumn("MilestoneTemplate","MILESTONETEMPLATEID"));
		sql.addSelectColumn(Column.getColumn("MilestoneTemplate","TITLE"));
		sql.addSelectColumn(Column.getColumn("MilestoneTemplate","STATUSID"));
		sql.addSelectColumn(Column.getColumn("MilestoneTemplate","PRIORITYID"));
		sql.addSortColumn(new SortColumn("MilestoneTemplate","MILESTONETEMPLATEID",true));
		sql.setCriteria(new Criteria(Column.getColumn("MilestoneTemplate","PROJECTTEMPLATEID"),entityid,QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(dob.containsTable("MilestoneTemplate"))
		{
			Iterator itr = dob.getRows("MilestoneTemplate");
			while(itr.hasNext())
			{
				Row row = (Row)itr.next();
				JSONObject json=new JSONObject();				
				parentNodes.add("'M"+row.get("MILESTONETEMPLATEID")+"'");
				json.put("id","M"+row.get("MILESTONETEMPLATEID"));
				json.put("name",row.get("TITLE"));
				json.put("fromId","0");//No I18N
				JSONObject data_json=new JSONObject();
				data_json.put("canview","true");
				data_json.put("ciType","milestone");
				data_json.put("imageIcon","../images/milestone-icon-cmdb.png");		
				data_json.put("relation","");
				data_json.put("relId",relId++ +"");//No I18N
				data_json.put("relTypeId","1");//No I18N
				data_json.put("scheduleend","");
				data_json.put("owner",CommonUtil.getInstance().getDispUserName((Long)row.get(entityDetails[7])));
				data_json.put("status",row.get(entityDetails[5])+"");
				data_json.put("priority",row.get(entityDetails[6])+"");
				json.put("data", data_json);				
				finalJsonArray.add(new JSONObject(json.toString()));
			}
		}
		return relId;
	}
	/**
	 * Builds a new map on each call and returns the entry for the module, or null for a module not
	 * listed. The two template task entries hold only the first four fields.
	 */
	public String[] getEntityDetailsForRootJson(String module)throws Exception
	{
		HashMap map=new HashMap(); //tablename,SelectColumnid,SelectColumn2,imageicon,scheduledendtime,status,priority,owner
		map.put("request", new String[] {"WorkOrder","WORKORDERID","TITLE","../images/requesticon-cmdb.png","DUEBYTIME","STATUSID","PRIORITYID","OWNERID"}); //No i18N
		map.put("problem", new String[] {"Problem","PROBLEMID","TITLE","../images/requesticon-cmdb.png","DUEBYTIME","STATUSID","PRIORITYID","OWNERID"}); //No i18N
		map.put("change", new String[] {"ChangeDetails","CHANGEID","TITLE","../images/requesticon-cmdb.png","SCHEDULEDENDTIME","STAGEID","PRIORITYID","TECHNICIANID"}); //No I18N
		map.put("project", new String[] {"ProjectDetails","PROJECTID","TITLE","../images/requesticon-cmdb.png","SCHEDULEDENDTIME","STATUSID","PRIORITYID","OWNERID"}); //No i18N
		map.put("projectMap", new String[] {"ProjectDetails","PROJECTID","TITLE","../images/project-icon-cmdb.png","SCHEDULEDENDTIME","STATUSID","PRIORITYID","OWNERID"}); //No i18N
		map.put("projectTemplateMap", new String[] {"ProjectTemplate","PROJECTTEMPLATEID","TITLE","../images/project-icon-cmdb.png","CREATEDTIME","STATUSID","PRIORITYID","CREATEDBY"}); //No i18N
		map.put("milestone", new String[] {"MileStoneDetails","MILESTONEID","TITLE","../images/milestone-icon-cmdb.png","SCHEDULEDENDTIME","STATUSID","PRIORITYID","OWNERID"}); //No i18N
		map.put("req_template_task", new String[] {"RequestTemplate_List","TEMPLATEID","TEMPLATENAME","../images/requesticon-cmdb.png"}); //No i18N
		map.put("milestone_template_task", new String[] {"MilestoneTemplate","MILESTONETEMPLATEID","TITLE","../images/milestone-icon-cmdb.png"}); //No i18N
		return (String[]) map.get(module);
	}
	
	/**
	 * Template modules, including the project template map, use Temp_TaskDependencies; every other
	 * module uses Task_Dependencies.
	 */
	private String getDependencyTableForModule(String module) throws Exception {
		if ("req_template_task".equals(module) || "milestone_template_task".equals(module)
				|| "projectTemplateMap".equals(module)) {
			return "Temp_TaskDependencies"; //No I18N
		} 
		return "Task_Dependencies"; //No I18N
	}
	/**
	 * Maps each task id (as a string) of the request to its title trimmed to 50 characters;
	 * returns null for a null id and an empty object when the request has no tasks.
	 */
	public JSONObject getRequestTasksToMarkDependency(Long requestid) throws Exception
	{
		if(requestid==null)
		{
			return null;
		}
		JSONObject returnMap=new JSONObject();
		SelectQuery sql=new SelectQueryImpl(new Table("TaskDetails"));
		sql.addJoin(new Join("TaskDetails","WorkOrderToTaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},Join.INNER_JOIN));
		sql.addSelectColumn(Column.getColumn("TaskDetails","TASKID"));
		sql.addSelectColumn(Column.getColumn("TaskDetails","TITLE"));
		sql.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails","WORKORDERID"),requestid,QueryConstants.EQUAL));
		DataObject dob=DataAccessUtil.getInstance().get(sql);
		if(dob.containsTable("TaskDetails"))
		{
			Iterator iter=dob.getRows("TaskDetails");
			while(iter.hasNext())
			{
				Row row=(Row)iter.next();
				returnMap.put(row.get("TASKID").toString(),CommonUtil.getInstance().trimStrLength(row.get("TITLE").toString(),50));
			}
		}
		return returnMap;
	}
	/**
	 * Used to get the status of the dependency tasks, based on the taskID and the criteria having the status condition
	 * @param depTaskID
	 * @param criteriaColumnName
	 * @param taskStatusCriteria
	 * @param fromTemplate
	 * @return
	 * @throws Exception
	 */
	private DataObject getDependencyTasksStatusDOB(Long depTaskID, String criteriaColumnName, Criteria taskStatusCriteria, boolean fromTemplate) throws Exception{
		String baseTableName = fromTemplate ? "TaskTemplateDetails" : "TaskDetails";
		String depTableName = fromTemplate ? "Temp_TaskDependencies" : "Task_Dependencies";
		String primaryColName = fromTemplate ? "TEMPLATEID" : "TASKID";
		// The direction follows the filter column: filtering on CHILD_TASKID joins on TASKID and
		// yields the parents' status, and filtering on TASKID yields the children's. The status
		// criteria applies to the joined base table.
		String joinColumnName = "CHILD_TASKID".equals(criteriaColumnName) ? "TASKID" : "CHILD_TASKID";
		
		SelectQuery taskDependencyQuery = new SelectQueryImpl(Table.getTable(depTableName));
		taskDependencyQuery.addSelectColumn(Column.getColumn(depTableName, "*")); //No I18N
		taskDependencyQuery.addJoin(new Join(depTableName, baseTableName, new String[]{joinColumnName}, new String[]{primaryColName}, Join.LEFT_JOIN));
		taskDependencyQuery.addSelectColumn(Column.getColumn(baseTableName, primaryColName));
		taskDependencyQuery.addSelectColumn(Column.getColumn(baseTableName, "STATUSID")); //No I18N
		Criteria dependencyCriteria = new Criteria(Column.getColumn(depTableName, criteriaColumnName), depTaskID, QueryConstants.EQUAL);
		if (taskStatusCriteria != null){
			dependencyCriteria = dependencyCriteria.and(taskStatusCriteria);
		}
		taskDependencyQuery.setCriteria(dependencyCriteria);
		return DataAccessUtil.getInstance().get(taskDependencyQuery);
	}
	
	/**
	 * Used to check whether a task can be completed. A task cannot be completed if it has any unclosed parent task.
	 * @param childTaskForm
	 * @param fromTemplate
	 * @return
	 * @throws Exception
	 */
	public Boolean hasUnCompletedParentTask(TaskDetailsForm childTaskForm, boolean fromTemplate) 
			throws Exception {
		
		Boolean hasUnCompletedTask = hasUnCompletedParentTask(childTaskForm.getTaskID(), fromTemplate);
		// Only adds a warning to the form; the form's status is left for the caller to handle.
		if(hasUnCompletedTask) {
			childTaskForm.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning", "sdp.tasks.close.parentnotclosed.infomsg")); //No I18N
		}
		return hasUnCompletedTask;
	
	}
	
	/**
	 * Used to check whether a task can be completed. A task cannot be completed if it has any unclosed parent task.
	 * @param childTaskID
	 * @param fromTemplate
	 * @return
	 * @throws Exception
	 */
	public Boolean hasUnCompletedParentTask(Long childTaskID, boolean fromTemplate) 
			throws Exception {
		
		// A null id means no parent and returns false. Otherwise, any base-table row left after
		// the join and the pending criteria means at least one parent is not completed.
		if(childTaskID != null){
			String baseTableName = fromTemplate ? "TaskTemplateDetails" : "TaskDetails";
			Criteria pendingCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, false, baseTableName);      
			DataObject notClosedParentDOB = getDependencyTasksStatusDOB(childTaskID, "CHILD_TASKID",pendingCriteria,fromTemplate); //No I18N
			return notClosedParentDOB.containsTable(baseTableName);
		}
		return false;
	}
	/**
	 * Used to check whether completed task can be reopened. A completed task cannot be reopened if it has any closed child task
	 * @param prevForm
	 * @param currentForm
	 * @throws Exception
	 */
	public void handleTaskReOpen(TaskDetailsForm prevForm, TaskDetailsForm currentForm) throws Exception{
		// Does not itself check that the status change is a reopen. Whenever a completed child
		// exists, it warns and puts the previous status back on the current form.
		Boolean hasCompletedChild = hasCompletedChildTask(currentForm.getTaskID(), false);
		if(hasCompletedChild) {	
			currentForm.appendStatusMSG(MessageUtil.getInstance().constructMSGForm("warning", "sdp.tasks.reopen.childcompleted.infomsg")); //No I18N
			currentForm.setStatusID(prevForm.getStatusID());
		}
	}
	/**
	 * Gets if the parent task has any closed child tasks. A parent task cannot be reopened if it has any closed child task
	 * @param parentTaskID
	 * @param fromTemplate
	 * @return 
	 * @throws Exception
	 */
	public Boolean hasCompletedChildTask(Long parentTaskID, boolean fromTemplate) throws Exception {
		// Same pattern as the parent check, with the criteria flag set to select completed
		// children; a null id returns false.
		if(parentTaskID != null){
			String baseTableName = fromTemplate ? "TaskTemplateDetails" : "TaskDetails";
			Criteria completedCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(true, false, baseTableName);      
			DataObject completedChildDOB = getDependencyTasksStatusDOB(parentTaskID, "TASKID", completedCriteria, fromTemplate);
			return completedChildDOB.containsTable(baseTableName);
		}
		return false;
	}
	/**
	 * Gets if a task has any parent task(s)
	 * @param childTaskID
	 * @return
	 * @throws Exception
	 */
	public Boolean hasParentTask(Long childTaskID) throws Exception{
		// Always reads Task_Dependencies, so template dependencies are never seen here.
		if(childTaskID!=null ) {
			Criteria crit = new Criteria(Column.getColumn("Task_Dependencies","CHILD_TASKID"),childTaskID,QueryConstants.EQUAL);
			DataObject dob = DataAccessUtil.getInstance().get("Task_Dependencies", crit);
			return dob.containsTable("Task_Dependencies");
		}
		return false;
	}
	/**
	 * Triggers each child using one shared timestamp. For "deleteTask", a child left with no
	 * parent is triggered only if the deleted parent had been triggered. In every other case each
	 * child is triggered, whatever the state of its other parents.
	 */
	public void triggerChildTasks(ArrayList childTaskIDs, String parentAction, TaskDetailsForm parentForm) throws Exception{
		if(childTaskIDs!=null && childTaskIDs.size() > 0) {
			boolean canTriggerTask = true;
			Long currentTime = System.currentTimeMillis();
			for(Object childTaskID : childTaskIDs){
				canTriggerTask = true;
				if("deleteTask".equals(parentAction) && !hasParentTask((Long)childTaskID)){
					canTriggerTask = parentForm.isTaskTriggered();
				}
				if(canTriggerTask == true){
					TaskUtils.getInstance().triggerTask((Long) childTaskID, currentTime, true);  
				}
			}
		}
	}	
	
	/**
	 * Checks one direction only (parent to child); a null on either side returns false.
	 */
	private boolean isTaskDependencyExists(Long parentTaskID, Long childTaskID, String dependencyTable) throws Exception{
		if(parentTaskID != null && childTaskID != null){
			Criteria crit = new Criteria(Column.getColumn(dependencyTable, "TASKID"), parentTaskID, QueryConstants.EQUAL);
			crit = crit.and(new Criteria(Column.getColumn(dependencyTable, "CHILD_TASKID"), childTaskID, QueryConstants.EQUAL));
			DataObject dob = DataAccessUtil.getInstance().get(dependencyTable, crit);
			return dob.containsTable(dependencyTable);
		}
		return false;
	}
	
	/**
	 * new Long throws NumberFormatException on any non-numeric entry.
	 */
	public ArrayList sortTaskIDsFromParentToChild(String[] taskIds) throws Exception{
		ArrayList taskIDs = new ArrayList();
		for(int i=0; i<taskIds.length; i++){
			taskIDs.add(new Long(taskIds[i]));
		}
		return sortTaskIDsFromParentToChild(taskIDs);
	}
	
	/**
	 * Loads every Task_Dependencies row with a given id at either end, applies the same layering
	 * as the map, and orders the ids by column. Example: ids [3,1,2] with 1→2 and 2→3 give T1=1,
	 * T2=2, T3=3, so the result is [1,2,3].
	 */
	public ArrayList sortTaskIDsFromParentToChild(ArrayList taskIDs) throws Exception{
		HashMap depMap = new HashMap();
		HashMap parentMap = new HashMap();
		Criteria crit = new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskIDs.toArray(), QueryConstants.IN);
		crit = crit.or(new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), taskIDs.toArray(), QueryConstants.IN));
		DataObject dob = DataAccessUtil.getInstance().get("Task_Dependencies", crit);
		loadDep_ParentTaskMap(dob, depMap, parentMap, "Task_Dependencies");
		
		TreeMap nodeIndexMap = new TreeMap();
		nodeIndexMap.put("MAX", new Long("1"));
		Iterator iter = depMap.keySet().iterator();
		while(iter.hasNext()){
			setDep_TaskIndex(iter.next(), nodeIndexMap, depMap);
		}
		return getSortedTaskIDs(taskIDs, nodeIndexMap);
	}
	
	/**
	 * Emits ids column by column; within a column, keys follow TreeMap string order, so "T10"
	 * comes before "T2". Ids with no dependency row are not in the map and are appended last in
	 * their input order. Example: [7,1,2] with 1→2 gives [1,2,7]. The passed list is changed by
	 * removeAll.
	 */
	private ArrayList getSortedTaskIDs(ArrayList taskIDs, Map nodeIndexMap) throws Exception{
		ArrayList sortedList = new ArrayList();
		Long max = (Long)nodeIndexMap.get("MAX");
		Long index = 1L;
        nodeIndexMap.remove("MAX");
        for(;index<max+1; index++ ){
        	Iterator iter = nodeIndexMap.keySet().iterator();
	        while(iter.hasNext()){
	        	String key = iter.next().toString();
				Long value = (Long)nodeIndexMap.get(key);
				if(index.equals(value)){
					// Keys carry the "T" prefix, so the first character is cut before comparing
					// with the Long ids; nodes outside the requested ids are skipped.
					if(taskIDs.contains(new Long(key.substring(1, key.length())))){
						sortedList.add(new Long(key.substring(1, key.length())));
					}
				}
			}
        }
        taskIDs.removeAll(sortedList);
        sortedList.addAll(taskIDs);
      return sortedList;
	}
	
	/** Function to get the criteria, to fetch the dependent & non-dependent tasks of a module
	 * 
	 * @param moduleDetails    -   Stores the table and column names of the entityType from which the tasks are  being fetched (e.g. projectTaskID, TaskToProjects, PROJECTID)
	 * @param moduleID         -   ID of the module for which the tasks have to be fetched
	 * @return                 -   The criteria for fetching the tasks to this module - (non-dependent tasks to this module)
	 * @throws Exception
	 */
	public Criteria getNonDependentTasksCriteria(String[] moduleDetails, Long moduleID) throws Exception{
		// Tasks of the module entity that are no task's child anywhere in Task_Dependencies; the
		// subquery is not limited to this entity.
		Criteria crit = new Criteria(Column.getColumn(moduleDetails[0], moduleDetails[1]), moduleID, QueryConstants.EQUAL);
		crit = crit.and (new Criteria (Column.getColumn(moduleDetails[0], "TASKID"), getChildTaskSubQuery("Task_Dependencies"), QueryConstants.NOT_IN));  
		return crit;   
		
	}
	
	/** Function to get the criteria, to fetch the non-dependent tasks of a module
	 * 
	 * @param taskIDs          -   Array of the taskIDs belonging to this module (TaskDetails)
	 * @return                 -   The criteria for fetching the tasks to this module - (non-dependent tasks to this module)
	 * @throws Exception
	 */
	public Criteria getNonDependentTasksCriteria(String[] taskIDs) throws Exception{
		// Same filter, applied to the given task ids instead of a module entity.
		Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIDs, QueryConstants.IN);
		crit = crit.and (new Criteria (Column.getColumn("TaskDetails", "TASKID"), getChildTaskSubQuery("Task_Dependencies"), QueryConstants.NOT_IN));  
		return crit;   
		
	}
	
	/** Function to create the sub-query selecting the child tasks of a dependency table
	 * 
	 * @param dependencyTableName   - the dependency table for which the sub-query is to be fetched ('Task_Dependencies' or 'Temp_TaskDependencies')
	 * @return                      - derived column
	 * @throws Exception
	 */
	public DerivedColumn getChildTaskSubQuery(String dependencyTableName) throws Exception{
		// Selects every CHILD_TASKID of the table with no filter, for use in the NOT IN criteria
		// above.
		SelectQuery nonDepSubQuery = new SelectQueryImpl(Table.getTable(dependencyTableName));
		nonDepSubQuery.addSelectColumn(Column.getColumn(dependencyTableName, "CHILD_TASKID"));
		return new DerivedColumn("CHILD_TASKID", nonDepSubQuery); 
	}
	
	/**
	 * Function to get a HashMap of the parent tasks of an array of child tasks
	 * @param childTaskIDs         -  the array of the child taskIDs from which the parent tasks are to be fetched
	 * @return  HashMap            -  child taskID as the key and parent taskIDs array as value
	 * @throws Exception
	 */
	public HashMap getChild_ParentsMap(ArrayList childTaskIDs) throws Exception{
		// Returns null for a null or empty list. Otherwise, children with no parent are left out.
		// Example: children [2,5] with rows 1→2 and 3→2 give {"2":[1,3]}.
		HashMap child_ParentsMap = new HashMap();
		if(childTaskIDs != null && childTaskIDs.size() != 0){
			final String tableName = "Task_Dependencies";
			Criteria crit = new Criteria(Column.getColumn(tableName, "CHILD_TASKID"), childTaskIDs.toArray() , QueryConstants.IN );
			DataObject dob = DataAccessUtil.getInstance().get(tableName, crit);
			if(dob.containsTable(tableName)){
				for(Object taskID : childTaskIDs){
					Iterator iter = dob.getRows(tableName, new Criteria(Column.getColumn(tableName, "CHILD_TASKID"), taskID, QueryConstants.EQUAL));
					ArrayList parentsList = new  ArrayList();
					while(iter.hasNext()){
						Row row = (Row) iter.next();
						parentsList.add(row.get("TASKID"));
					}
					if(parentsList.size() > 0){
						child_ParentsMap.put(taskID.toString(),parentsList);
					}
			 }
		   }
			return child_ParentsMap;
		}else{
			return null; 
		}
	}
	
	/**
	 * Function to get the taskIDs and it's dependent tasks map as a JSONObject, which is returned for the filtered tasks
	 * @param taskIDArray
	 * @return taskIDMapJson   - the JSONObject containing the mappings of taskIDs to their dependent tasks
	 * @throws Exception
	 */
	public JSONObject getTaskDependenciesForFilteredTasks(String[] taskIDArray) throws Exception{
		// Only digits-only entries are converted; they are packed at the front in input order,
		// while the array keeps the full input length.
		Long[] taskIDArrayInLong = new Long[taskIDArray.length];
		int idCount=0;
		for(int i=0; i<taskIDArray.length; i++){
			if(taskIDArray[i].matches("\\d+")){
				taskIDArrayInLong[idCount] = new Long(taskIDArray[i]);
				idCount++;
			}
		}
		return getDependentTasks(taskIDArrayInLong);
	}
	
	/** 
	 * Function to get a JSONObject of the dependent tasks for a task
	 * @param   taskIDArray   - an array of the the taskIDs for which the dependent tasks are to be fetched
	 * @return  taskIDMapJson - The JSONObject containing the taskID, as a mapping to it's dependent tasks   
	 * @throws Exception
	 */
	private JSONObject getDependentTasks(Long [] taskIDArray) throws Exception{
		// JSONObject.append collects children into an array per parent key. Rows match when a
		// given id is at either end, so parents outside the given set also become keys. Example:
		// ids [2] with rows 1→2 and 2→4 give {"1":[2],"2":[4]}.
		JSONObject taskIDMapJson = new JSONObject();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Task_Dependencies"));
		sql.addSelectColumn(Column.getColumn("Task_Dependencies", "*"));
		Criteria crit = new Criteria(Column.getColumn("Task_Dependencies","TASKID"), taskIDArray, QueryConstants.IN);
		crit = crit.or(new Criteria(Column.getColumn("Task_Dependencies","CHILD_TASKID"), taskIDArray, QueryConstants.IN));
		sql.setCriteria(crit);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		Iterator iter = dob.getRows("Task_Dependencies");
		while(iter.hasNext()){
			Row row = (Row) iter.next();
			taskIDMapJson.append(row.get("TASKID").toString(), row.get("CHILD_TASKID"));
		}
		return taskIDMapJson;
	}
	/**
	 * Wraps each element as {"id": value}, the same shape convertToIdArray reads.
	 */
	public JSONArray createTaskTemplateObjectArray(JSONArray jarray) throws Exception{
		JSONArray taskTemplateObjectArray = new JSONArray();
		for(int i=0;i<jarray.length();i++)
		{
			JSONObject taskTemplateObject= new JSONObject();
			taskTemplateObject.put("id",jarray.get(i));
			taskTemplateObjectArray.put(taskTemplateObject);
		}
		return taskTemplateObjectArray;
	}
	/**
	 * Direct children only; the string id is used directly as the criteria value.
	 */
	public JSONArray getChildrenForTask(String taskId, String module) throws Exception{
		JSONArray children = new JSONArray();
		String tableName = getDependencyTableForModule(module);
		Criteria crit = new Criteria(Column.getColumn(tableName, "TASKID"),taskId, QueryConstants.EQUAL);
		DataObject dob = DataAccessUtil.getInstance().get(tableName,crit);
		if (dob.containsTable(tableName)) {
			final Iterator iter = dob.getRows(tableName);
			while (iter.hasNext()) {
				final Row row = (Row) iter.next();
				children.put(row.get("CHILD_TASKID"));
			}
		}
		return children;
	}
	/**
	 * Direct parents only, read from the table the module maps to.
	 */
	public JSONArray getParentsForTask(String taskId, String module) throws Exception{
		JSONArray parents = new JSONArray();
		String tableName = getDependencyTableForModule(module);
		Criteria crit = new Criteria(Column.getColumn(tableName, "CHILD_TASKID"),taskId, QueryConstants.EQUAL);
		DataObject dob = DataAccessUtil.getInstance().get(tableName,crit);
		if (dob.containsTable(tableName)) {
			final Iterator iter = dob.getRows(tableName);
			while (iter.hasNext()) {
				final Row row = (Row) iter.next();
				parents.put(row.get("TASKID"));
			}
		}
		return parents;
	}
	/**
	 * Returns null when the input is null or not a JSON array. Each element must be a JSON object,
	 * or the cast throws. Example: '[{"id":5},{"x":1}]' gives ["5", null]. The null entry later
	 * fails the membership check in checkTasksUnderModule and is reported as "null,".
	 */
	public ArrayList<String> convertToIdArray(String array) throws Exception
	{
		JSONArray jarray = null;
		try
		{
			jarray = new JSONArray(array);
		}
		catch(Exception e)
		{
			// not a JSON array; treated as no ids below
		}
		if(jarray==null)return null;
		int len = jarray.length();
		ArrayList<String> list = new ArrayList<String>();
		for(int i = 0;i < len;i++)
		{
			list.add( ((JSONObject)jarray.get(i) ).has("id") ?  ((JSONObject)jarray.get(i) ).get("id").toString() : null ); //If there is no "id", return null. If passed TaskID, gets invalid.
		}
		return list;
	}
 
}
