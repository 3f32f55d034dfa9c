/*
 * Converts between task templates and real tasks for project templates and milestones, and lists a
 * milestone's task templates as JSON. createTaskFromTemplate reads how a project template's task
 * templates split into project-level and per-milestone groups, creates tasks for each group, turns
 * the collected failure lists into warnings, and copies dependencies among the milestone tasks.
 * createTemplateFromTask goes the other way: it saves each task under an entity as a new template
 * and, for milestones, copies their dependencies into the template dependency table. messageUtil
 * is set only inside getInstance, so instances must come from getInstance before any method that
 * reports messages.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateTaskProjectUtils {
    private static Logger logger = Logger.getLogger(TemplateTaskProjectUtils.class.getName());

    //singleton instance.
    private static TemplateTaskProjectUtils templateTaskProjectUtils=null;
    
    /**
     * Stays null until the first getInstance call, which creates the singleton and assigns it.
     */
    private static MessageUtil messageUtil = null;

    /**
     * Synchronized so that concurrent first calls create exactly one instance and set messageUtil
     * once.
     */
    public static synchronized TemplateTaskProjectUtils getInstance()
    {
        if (templateTaskProjectUtils == null) {
        	templateTaskProjectUtils = new TemplateTaskProjectUtils();
            messageUtil = MessageUtil.getInstance();
        }
        return templateTaskProjectUtils;
    }

    /**
     * Copies effort, text, priority, index, type, cost and site-visit fields from the task. The
     * status is always the ID looked up for "Open", whatever the task's own status, and the
     * association comes from the parameters, not from the task. The template ID stays unset until
     * addTaskTemplateToDB stores the form.
     */
    private TaskTemplateForm loadTaskTemplateForm(TaskDetailsForm task, Long entityTemplateId, String entity) throws Exception{
    	TaskTemplateForm taskTemplateForm = new TaskTemplateForm();
    	taskTemplateForm.setStatusid(HdServiceDeskUtil.getInstance().getStatusID("Open"));
    	taskTemplateForm.setEstimatedEffortDays(task.getEstimatedEffortDays());
    	taskTemplateForm.setEstimatedEffortHours(task.getEstimatedEffortHours());
    	taskTemplateForm.setEstimatedEffortMinutes(task.getEstimatedEffortMinutes());
    	taskTemplateForm.setEstimatedEffort(task.getEstimatedEffort());
    	taskTemplateForm.setDescription(task.getDescription());
    	taskTemplateForm.setTitle(task.getTitle());
    	taskTemplateForm.setPriorityid(task.getPriority());
    	taskTemplateForm.setAssocEntity(entity);
    	taskTemplateForm.setAssociatedEntityId(entityTemplateId);
    	taskTemplateForm.setTaskindex(task.getTaskIndex());
    	taskTemplateForm.setTasktypeid(task.getTaskType());
    	taskTemplateForm.setAddtional_cost(task.getAdditionalCost());
    	taskTemplateForm.setSiteVisit(task.getSiteVisit());
    	return taskTemplateForm;
    }
    
    public JSONArray addTaskTemplatesForOverView(Long projectTemplateId, Long milestoneTemplateId) throws Exception{
    	JSONArray taskTemplateArray = new JSONArray();
    	SelectQueryImpl taskTemplateSelectQuery = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
    	taskTemplateSelectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID", "TemplateId"));
        taskTemplateSelectQuery.addJoin(new Join("TaskTemplateDetails", "ProjectTemplateTask", new String[] {"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
        taskTemplateSelectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TITLE"));
        taskTemplateSelectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "DESCRIPTION"));
        taskTemplateSelectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "PRIORITYID"));
        // The filter is on columns of the left-joined ProjectTemplateTask table, so a template row
        // is returned only if its link row matches both the project template and the milestone
        // template IDs.
        Criteria cr = new Criteria(Column.getColumn("ProjectTemplateTask", "PROJECTTEMPLATEID"), projectTemplateId, QueryConstants.EQUAL);
        cr = cr.and(new Criteria(Column.getColumn("ProjectTemplateTask", "MILESTONETEMPLATEID"), milestoneTemplateId, QueryConstants.EQUAL));
        taskTemplateSelectQuery.setCriteria(cr);
        DataObject dob = DataAccessUtil.getInstance().get(taskTemplateSelectQuery);
        if(dob.containsTable("TaskTemplateDetails")) {
        	Iterator itr = dob.getRows("TaskTemplateDetails");
        	while(itr.hasNext())
        	{
        		Row row = (Row)itr.next();
        		JSONObject taskTrimmedJson = new JSONObject();
        		taskTrimmedJson.put("id", row.get("TEMPLATEID"));
        		// Missing title or description become empty strings, and a missing priority
        		// becomes JSONObject.NULL, so each of the four keys is present in every element.
        		taskTrimmedJson.put("title", row.get("TITLE") == null ? "" : row.get("TITLE"));
        		taskTrimmedJson.put("description", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"));
        		taskTrimmedJson.put("priority", row.get("PRIORITYID") == null ? JSONObject.NULL : row.get("PRIORITYID"));
        		taskTemplateArray.put(taskTrimmedJson);
        	}
        }
    	return taskTemplateArray;
    }
    
    /**
     * milestoneTemplateIdMap must map each milestone template ID used by the project template to
     * the ID of the milestone already created for it. Its value, as a string, is the parent entity
     * of that milestone's tasks. A missing key ends the run in the catch block below.
     */
    public void createTaskFromTemplate(SDRequestWrapper request, Long projectTemplateId, Long projectid, HashMap milestoneTemplateIdMap) throws Exception {
    	
    	HashMap<String, Object> assocTaskMap = getProjectTemplateAssociatedData(projectTemplateId);
    	ArrayList assocProjTasks = (ArrayList)assocTaskMap.get("assocProjTasks");
    	ArrayList<Long> assocMilestones = (ArrayList)assocTaskMap.get("assocMilestones");
    	HashMap assocMilestoneTasksMap = (HashMap)assocTaskMap.get("assocMilestoneTasks");
        HashMap templateToTask = new HashMap();
        HashMap templateToTaskMilestones = new HashMap();
        
        try {
            // First, create all the project specific tasks (which does not have any milestone associated)
            Map failedMap = TemplateTaskReqUtils.getInstance().createTaskFromTemplateDO(assocProjTasks.toArray(),projectid.toString(), "project", projectid.toString(), templateToTask);
            
            // Collects failure lists across all milestones, so each warning key is reported once,
            // with every milestone's entries together.
            Map failedMapMilestones = new HashMap();
            
            // Now let's go through all the associated milestones there are in the project, create tasks under each milestones
            for(Long milestoneTemplateId : assocMilestones) {
            	// Never null here, because getProjectTemplateAssociatedData creates a list for
            	// every milestone it adds to assocMilestones.
            	ArrayList assocMilestoneTasks = (ArrayList)assocMilestoneTasksMap.get(milestoneTemplateId);
            	
            	// All milestones write into the shared templateToTaskMilestones, so by the end of
            	// the loop it maps every milestone task template to its new task.
            	Map milestoneFailedMap = TemplateTaskReqUtils.getInstance().createTaskFromTemplateDO(assocMilestoneTasks.toArray(), milestoneTemplateIdMap.get(milestoneTemplateId).toString(), "milestone", projectid.toString(), templateToTaskMilestones);
            	mergeFailures(failedMapMilestones, milestoneFailedMap, "generalFailure");
            	mergeFailures(failedMapMilestones, milestoneFailedMap, "failedToComplete");
            }
            
            if (failedMap.get("generalFailure") != null) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.task.template.set.warningmessage", new Object[]{((List)failedMap.get("generalFailure")).toString()}));
            }
            if (failedMapMilestones.get("generalFailure") != null) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.task.template.set.warningmessage", new Object[]{((List)failedMapMilestones.get("generalFailure")).toString()}));
            }
            
            if (failedMap.get("failedToComplete") != null) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.task.template.notcompleted.warningmessage", new Object[]{((List)failedMap.get("failedToComplete")).toString()}));
            }
            if (failedMapMilestones.get("failedToComplete") != null) {
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.task.template.notcompleted.warningmessage", new Object[]{((List)failedMapMilestones.get("failedToComplete")).toString()}));
            }
            
            
            // The merged map is used only for the success message. The dependency copy below gets
            // the milestone-only map, so only dependencies between milestone tasks are created.
            // replicateTaskDependencies also takes out any "taskIdToFormMap" entry from the map it
            // receives, and its false result is not checked here.
            templateToTask.putAll(templateToTaskMilestones);
            
	    	// copy dependencies between tasks.
            TemplateTaskDependencyUtils.getInstance().replicateTaskDependencies(templateToTaskMilestones,"Temp_TaskDependencies","Task_Dependencies","milestone");
            
            // The success message lists the IDs of all created tasks, and it appears only when at
            // least one template produced a task.
            if(templateToTask.keySet().size()>0){
                messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("success", "sdp.task.template.set.successmessage", new Object[]{Arrays.toString(templateToTask.values().toArray())}));
            }
        }
        catch(Exception e) {
            // Any failure, including a missing milestone mapping, is reported on the request
            // rather than rethrown. Warnings appended before the failure remain, and a generic
            // warning is added with a null argument.
            messageUtil.handleServiceDeskException(request, e);
            e.printStackTrace();
            messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("warning", "sdp.task.template.set.warningmessage", new Object[]{null}));
        }
    }
    
   
    /**
     * Creates one template per TaskToProjects row and records the old task ID against the new
     * template ID. That map then drives the dependency copy from Task_Dependencies to
     * Temp_TaskDependencies. Module "template" skips the completion check and history.
     */
    public void createTemplateFromTask(Long entityId, Long entityTemplateId, String entity)throws Exception {
    	HashMap<Long, Long> taskIdToTempId = new HashMap<Long, Long>();
    	List tableNames = new ArrayList();
        tableNames.add("TaskDetails");
        tableNames.add("TaskDescription");
        tableNames.add("TaskToProjects");
        DataObject dob = TaskUtils.getInstance().getTasksUnderEntity(entity, entityId);
        
        // No TaskToProjects table means the entity has no tasks, so nothing is created.
        if(!dob.containsTable("TaskToProjects")){
            return;
        }
        Iterator iter = dob.getRows("TaskToProjects");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String taskId = row.get("TASKID").toString();
            // Narrows the combined result to this task's rows in the three listed tables before
            // building its form.
            DataObject taskDO = dob.getDataObject(tableNames, row);
            TaskDetailsForm form = TaskUtils.getInstance().getTaskDetails(new Long(taskId), taskDO, Boolean.valueOf(false));
            TaskTemplateForm taskTemplate = loadTaskTemplateForm(form, entityTemplateId, entity);
            taskTemplate = TemplateTaskUtils.getInstance().addTaskTemplateToDB(taskTemplate);
            taskIdToTempId.put(new Long(taskId), taskTemplate.getTemplateid());
        }
        // Only milestone templates keep dependencies. A dependency is dropped when either of its
        // tasks is missing from the map.
        if(entity.equals("milestone")){
            TemplateTaskDependencyUtils.getInstance().replicateTaskDependencies(taskIdToTempId,"Task_Dependencies","Temp_TaskDependencies","template");
        }
    }

    /**
     * True when at least one MilestoneTemplate row has the given ID.
     */
    public Boolean isMilestoneTemplateIdExits(Long milestoneTemplateId) throws Exception {
    	Criteria crit = new Criteria(Column.getColumn("MilestoneTemplate", "MILESTONETEMPLATEID"), milestoneTemplateId, QueryConstants.EQUAL);
    	DataObject dob = DataAccessUtil.getInstance().get("MilestoneTemplate", crit);
    	return dob.containsTable("MilestoneTemplate");
	}
    
    /**
     * Splits the project template's task links by MILESTONETEMPLATEID. For example, rows
     * (T1,null), (T2,M1), (T3,M1), (T4,M2) give assocProjTasks [T1], assocMilestones [M1, M2] and
     * assocMilestoneTasks {M1: [T2, T3], M2: [T4]}. Milestones keep their first-seen order and
     * appear once each. Project-level IDs are not de-duplicated.
     */
    private HashMap<String, Object> getProjectTemplateAssociatedData(Long projectTemplateId) throws Exception {
    	HashMap<String, Object> assocTaskMap = new HashMap<String, Object>();
		ArrayList<Long> assocProjTasks = new ArrayList();
		ArrayList<Long> assocMilestones = new ArrayList();
        HashMap<Long, ArrayList<Long>> assocMilestoneTasks = new HashMap();
		
		SelectQueryImpl taskTemplateQuery = TemplateTaskUtils.getInstance().getTaskTemplateSelectQuery();
		taskTemplateQuery.setCriteria(new Criteria(Column.getColumn("ProjectTemplateTask", "PROJECTTEMPLATEID"), projectTemplateId, QueryConstants.EQUAL));
		DataObject dob = DataAccessUtil.getInstance().get(taskTemplateQuery);
		if(dob.containsTable("ProjectTemplateTask")){
            Iterator iter = dob.getRows("ProjectTemplateTask");
            while (iter.hasNext()) {
                Row row = (Row)iter.next();
                
                if(row.get("MILESTONETEMPLATEID") == null) {
                	assocProjTasks.add((Long)row.get("TEMPLATEID"));
                }
                else {
                	if(!assocMilestones.contains((Long)row.get("MILESTONETEMPLATEID"))) {
                		assocMilestones.add((Long)row.get("MILESTONETEMPLATEID"));
                	}
                	addTaskTemplateToMilestoneMap(assocMilestoneTasks, (Long)row.get("MILESTONETEMPLATEID"), (Long)row.get("TEMPLATEID"));
                }
            }
        }
		
		assocTaskMap.put("assocProjTasks", assocProjTasks);
		assocTaskMap.put("assocMilestones", assocMilestones);
		assocTaskMap.put("assocMilestoneTasks", assocMilestoneTasks);
		return assocTaskMap;
	}
    
    /**
     * Concatenates the two lists into a new list and stores it under the key, leaving both input
     * lists untouched. For example, target [a] and source [b, c] give [a, b, c]. A null source or
     * missing key leaves the target unchanged, so no warning is raised for that key.
     */
    private void mergeFailures(Map target, Map source, String key) {
    	if (source == null || source.get(key) == null) {
    		return;
    	}
    	List merged = new ArrayList();
    	if (target.get(key) != null) {
    		merged.addAll((List) target.get(key));
    	}
    	merged.addAll((List) source.get(key));
    	target.put(key, merged);
    }

    /**
     * Gets or creates the milestone's list, then adds the task template only if it is not already
     * there, so each milestone's list holds distinct IDs.
     */
    private void addTaskTemplateToMilestoneMap(HashMap assocMilestoneTasks, Long milestoneTemplateId, Long taskTemplateId) {
    	ArrayList<Long> ar = (ArrayList<Long>)assocMilestoneTasks.get(milestoneTemplateId);
		if(ar == null) {
			ar = new ArrayList<Long>(); 
			assocMilestoneTasks.put(milestoneTemplateId, ar);
		}
		if(!ar.contains(taskTemplateId)) {
			ar.add(taskTemplateId);
		}
		assocMilestoneTasks.put(milestoneTemplateId, ar);
    }

}
