package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.TaskTemplateForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.history.util.HistoryUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Helpers that mark, delete and copy dependencies between task templates and between the tasks
 * created from them.
 */
public class TemplateTaskDependencyUtils {
    private static Logger logger = Logger.getLogger(TemplateTaskDependencyUtils.class.getName());

    //singleton instance.
    private static TemplateTaskDependencyUtils templateTaskDependencyUtils = null;
    
    private static MessageUtil messageUtil = null;

    /**
     * Lazily creates the shared instance; messageUtil is assigned only here, together with the
     * first instance.
     */
    public static synchronized TemplateTaskDependencyUtils getInstance()
    {
        if (templateTaskDependencyUtils == null) {
            templateTaskDependencyUtils = new TemplateTaskDependencyUtils();
            messageUtil = MessageUtil.getInstance();
        }
        return templateTaskDependencyUtils;
    }

    /**
     * Called when a user marks a template task as dependency.
     * 
     * @param request the request object which is required to add additional data to the response
     * @throws Exception if it fails to mark dependency between the templates
     */
    public void markDependency(SDRequestWrapper request) throws Exception{
        // Any failure, including the permission check, is reported onto the request through
        // messageUtil and is not rethrown.
        try{
            ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
            // A missing or non-numeric templateId fails here and is reported by the catch below.
            final Long baseTask = new Long(request.getParameter("templateId"));
            TaskTemplateForm form = TemplateTaskUtils.getInstance().getTaskTemplateDetails(baseTask);
            markDependency(request, form, baseTask);
        }
        catch(Exception e){
            messageUtil.handleServiceDeskException(request, e);
            e.printStackTrace();
        }
    }
    /**
     * Called when a marking dependency between task templates.
     * 
     * @param request the request object which is required to add additional data to the response
     * @param form the baseTaskTemplate form for which dependency needs to be marked
     * @param baseTask the id of the baseTaskTemplate
     * @throws Exception if it fails to mark dependency between the templates
     */
    public void markDependency(SDRequestWrapper request, TaskTemplateForm form, Long baseTask)throws Exception{
        String entity = form.getAssocEntity();
        Long associatedEntityId = form.getAssociatedEntityId();
        // Only templates associated with a request or a milestone may carry dependencies.
        if(!entity.equals("request") && !entity.equals("milestone")){
            throw messageUtil.constructSDException("sdp.task.template.dependency.marking.associatedentity.notallowed");
        }
        String templateModule = entity.equals("request") ? "req_template_task" : "milestone_template_task";
        TaskDependencyUtils.getInstance().markDependencyApi(request, baseTask, templateModule, associatedEntityId);
        // The form is reloaded after marking so the request attribute shows the new dependency.
        form = TemplateTaskUtils.getInstance().getTaskTemplateDetails(baseTask);
        request.setAttribute("TaskTemplateForm", form);
    }
    
    /**
     * Called when a deleting dependency between templates.
     * 
     * @param request the request object which is required to add additional data to the response
     * @throws Exception if it fails to delete dependency between the templates
     */
    public void deleteDependency(SDRequestWrapper request) throws Exception{
        try{
            ProjectPermissionUtil.getInstance().checkTemplateAdminPermission();
            Long baseTask = new Long(request.getParameter("templateId"));
            TaskTemplateForm form = TemplateTaskUtils.getInstance().getTaskTemplateDetails(baseTask);
            String entity = form.getAssocEntity();
            // The same entity rule as for marking applies to deletion.
            if(!entity.equals("request") && !entity.equals("milestone")){
                throw messageUtil.constructSDException("sdp.task.template.dependency.marking.associatedentity.notallowed");
            }
            String templateModule = entity.equals("request") ? "req_template_task" : "milestone_template_task";
            TaskDependencyUtils.getInstance().deleteDependencyApi(request, baseTask, templateModule);
            form = TemplateTaskUtils.getInstance().getTaskTemplateDetails(baseTask);
            request.setAttribute("TaskTemplateForm", form);
        }
        catch(Exception e){
            messageUtil.handleServiceDeskException(request, e);
            e.printStackTrace();
        }
    }
    
    /**
     * Called when copying task dependencies between tasks while creating request and project/milestone templates, tasks.
     * 
     * @param tempidToTaskid mapping of tasktemplateId to taskId/templateId
     * @param templateMapTable which stores task dependencies between tasktemplates
     * @param dependencyTable which stores actual task dependencies.
     * @param module the module the dependencies are copied for; "template" skips the completion check and history
     * @return false if a dependency was skipped because its child task is completed while its parent task is not, true otherwise
     * @throws Exception
     */
    public Boolean replicateTaskDependencies(HashMap tempidToTaskid ,String templateMapTable, String dependencyTable, String module) throws Exception{
    	// This entry is removed from the caller's map before its keys are used as query values, so
    	// the caller's map no longer holds it afterwards.
    	HashMap taskIdToFormMap = (HashMap)tempidToTaskid.remove("taskIdToFormMap");
        SelectQueryImpl sql = new SelectQueryImpl(new Table(templateMapTable));
        sql.addSelectColumn(Column.getColumn(templateMapTable,"*"));
        // Only dependency rows whose parent TASKID is one of the map's keys are read; the child
        // may be outside the map.
        sql.setCriteria(new Criteria(Column.getColumn(templateMapTable,"TASKID"),tempidToTaskid.keySet().toArray(),QueryConstants.IN));
        DataObject dob = DataAccessUtil.getInstance().get(sql); 
        Boolean dependencyCreated = true;
        // With no matching rows nothing is written and the result stays true.
        if(dob.containsTable(templateMapTable)){
            //map dependencies to tasks
            DataObject dob1 = ResourcesUtil.getInstance().constructDataObject();
            Iterator itr = dob.getRows(templateMapTable);
            Boolean addHistory = false;
            Long parentid = null;
            Long childid = null;
            while(itr.hasNext()){
                Row row = (Row) itr.next();
                // Map values are the new ids; a child outside the map gives a null childid, and
                // that row is skipped below.
                parentid = ((Long) tempidToTaskid.get((Long) row.get("TASKID")));
                childid = ((Long) tempidToTaskid.get((Long) row.get("CHILD_TASKID")));
                
                if(!module.equals("template")){
                	List completedTaskIDs = TaskUtils.getInstance().getCompletedTasks(new ArrayList<Long>(tempidToTaskid.values()));
                	// A completed child under a parent that is not completed is not linked, and
                	// the whole call then returns false.
                	if(completedTaskIDs.contains(childid) && !completedTaskIDs.contains(parentid)){
                		dependencyCreated = false;
                		continue;
                	}
                }
                
                if(parentid == null || childid == null){
                    continue;
                }
                Row row1 = new Row(dependencyTable);
                row1.set("TASKID", parentid);
                row1.set("CHILD_TASKID",childid);
                dob1.addRow(row1);
                // History is recorded only for non-template modules.
                if(!module.equals("template")){
                    addHistory = true;
                }
            }
            
            //update to DB
            if(!dob1.isEmpty()){
                // The stored data object replaces dob1, and the history loop reads its rows.
                dob1 =  ResourcesUtil.getInstance().add(dob1);
            }
            if(addHistory){
            	Iterator iterator = dob1.getRows(dependencyTable);
            	while(iterator.hasNext()){
            		Row row = (Row) iterator.next();
            		// With the form map, history is built from task forms; otherwise it is built
            		// from the raw ids.
            		if(taskIdToFormMap != null){
            			HistoryUtil.getInstance().markDependencyHistory((TaskDetailsForm)taskIdToFormMap.get(row.get("TASKID")), (TaskDetailsForm)taskIdToFormMap.get(row.get("CHILD_TASKID")), module, "ADD");
                    }
                    else{
                    	HistoryUtil.getInstance().markDependencyHistory((Long)row.get("TASKID"), (Long)row.get("CHILD_TASKID"), module, "ADD");
                    }
            	}
            }
        }
        return dependencyCreated;
    }
}
