/*
 * Builds and queries task templates and their module mappings, deletes their dependency rows, and
 * turns existing project tasks into templates. getAssociatedModulesMap reads the DataObject from
 * getTaskTemplateDO, which joins TaskTemplateDetails to every child template table of the static
 * task_template entity. createTemplateFromTasks creates one template per task and fills
 * caller-owned maps and lists. associateTaskTemplates then reads those maps to add
 * project_task_template links, so it must run after them. The instance methods keep no state of
 * their own, and every change is made through the API or delete calls.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.TaskTemplateBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.TaskTemplateHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class TaskTemplateUtil {

    public static final String TASKINDEX = "TASKINDEX";
    public static final String TEMPLATEID = "TEMPLATEID";
    public static final String MAPPINGID = "MAPPINGID";
    public static final String GENERAL = "general";
    public static final String ID = "id";
    public static final String TEMPLATE_SUFFIX = "_template";

    /**
     * Resolved once at class load; both static query methods find their child template entities
     * from this entity.
     */
    private static Entity entity = Entity.getByName("task_template");

    private static TaskTemplateUtil instance;

    /**
     * Lazily creates the shared instance on the first call and returns that same object
     * afterwards.
     */
    public static TaskTemplateUtil getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new TaskTemplateUtil();
        return instance;
    }

    /**
     * Selects TEMPLATEID plus, for each child template entity, its identifier, TEMPLATEID and
     * parent-template columns, joined onto TaskTemplateDetails, for all given template ids.
     */
    public static DataObject getTaskTemplateDO(List<Long> ids) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));

        // Keeps only entities that reference task_template and also descend from it; these are the
        // child mapping tables that get joined.
        List<Entity> childEntities = entity.getEntitiesThatUseMe()
                .stream()
                .filter(ent -> ent.isDescendantOf(entity))
                .collect(Collectors.toList());

        selectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"));
        for (Entity childEntity : childEntities) {
            // Picks the foreign key between the parent and child tables and adds one join per
            // child table, so each template row can be matched to its mapping rows.
            ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(entity.getIdentifierField().getTableName(), childEntity.getIdentifierField().getTableName());
            QueryConstructor.addJoin(selectQuery, childEntity.getIdentifierField().getTableName(), foreignKeyDefinition, true);

            // Assumes every child entity's handler is a TaskTemplateHandler; any other handler
            // type makes this cast throw.
            TaskTemplateHandler childEntityHandler = (TaskTemplateHandler) childEntity.getHandlerInstance();
            Field parentField = EntityFields.getFieldByName(childEntity, childEntityHandler.getParentTemplateFieldName(null));

            selectQuery.addSelectColumn(Column.getColumn(childEntity.getIdentifierField().getTableName(), childEntity.getIdentifierField().getColumnName()));
            selectQuery.addSelectColumn(Column.getColumn(childEntity.getIdentifierField().getTableName(), "TEMPLATEID"));
            selectQuery.addSelectColumn(Column.getColumn(childEntity.getIdentifierField().getTableName(), parentField.getColumnName()));
            // Only the project mapping carries a milestone template column, so it alone also
            // selects MILESTONETEMPLATEID.
            if (childEntity.getName().equals("project_task_template")) {
                selectQuery.addSelectColumn(Column.getColumn(childEntity.getIdentifierField().getTableName(), "MILESTONETEMPLATEID"));
            }
        }
        selectQuery.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), ids.toArray(), QueryConstants.IN));
        return DataAccessUtil.getInstance().get(selectQuery);
    }

    /**
     * Maps each template id to the names of the child entities it is mapped to, by walking the
     * joined DataObject.
     */
    public static Map<Long, List<String>> getAssociatedModulesMap(List<Long> ids) throws Exception {
        Map<Long, List<String>> idAssociationMap = new HashMap<>();
        List<Entity> childEntities = entity.getEntitiesThatUseMe()
                .stream()
                .filter(ent -> ent.isDescendantOf(entity))
                .collect(Collectors.toList());


        DataObject dataObject = getTaskTemplateDO(ids);
        Iterator<Row> rows = dataObject.getRows("TaskTemplateDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            Long id = (Long) row.get("TEMPLATEID");
            // Each template found gets an entry, even an empty list, so callers can tell "no
            // associations" apart from an id that was not found.
            idAssociationMap.computeIfAbsent(id, k -> new ArrayList<>());
            for (Entity childEntity : childEntities) {
                // Gets the child row joined to this template row; it is null when the template has
                // no mapping in that child table.
                Row mappingRow = dataObject.getRow(childEntity.getIdentifierField().getTableName(), row);
                if (mappingRow != null) {
                    // Strips "_task" from the entity name, e.g. "project_task_template" becomes
                    // "project_template".
                    idAssociationMap.get(id).add(childEntity.getName().replace("_task", ""));
                }
            }
        }
        return idAssociationMap;
    }

    /**
     * Returns null when the id matches no TaskTemplateDetails row, because the map then has no key
     * for it.
     */
    public static List<String> getAssociatedModules(Long taskTemplateId) throws Exception {
        Map<Long, List<String>> idAssociationMap = getAssociatedModulesMap(Collections.singletonList(taskTemplateId));
        return idAssociationMap.get(taskTemplateId);
    }

    // Delete Task template dependencies (If any)
    public void deleteTemplateDependencies(Long taskTemplateId) throws Exception {
        // Matches the id against both sides of a dependency row, so a row is removed whether the
        // id is the child or the parent.
        Criteria crit1 = new Criteria(Column.getColumn("Temp_TaskDependencies", "CHILD_TASKID"), taskTemplateId, QueryConstants.EQUAL);
        Criteria crit2 = new Criteria(Column.getColumn("Temp_TaskDependencies", "TASKID"), taskTemplateId, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(crit1.or(crit2));
    }

    /**
     * Unlike the single-id overload, this one first turns template ids into their request and
     * project MAPPINGIDs and deletes dependencies by those ids.
     */
    public void deleteTemplateDependencies(Long[] taskIds) throws Exception {
        List<Long> ids = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        selectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"));
        selectQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "MAPPINGID"));
        selectQuery.addSelectColumn(Column.getColumn("ProjectTaskTemplate", "MAPPINGID"));
        // Left joins keep templates that are mapped in only one table, or in none, in the result.
        selectQuery.addJoin(new Join("TaskTemplateDetails", "RequestTaskTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("TaskTemplateDetails", "ProjectTaskTemplate", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
        selectQuery.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", "TEMPLATEID"), taskIds, QueryConstants.IN));
        DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
        ids.addAll(getAssociationIds(dob, "ProjectTaskTemplate"));
        ids.addAll(getAssociationIds(dob, "RequestTaskTemplate"));
        // Skips the delete when no mapping rows were found, so no IN criteria with an empty value
        // list is ever built.
        if (!ids.isEmpty()) {
            Criteria childCrit = new Criteria(Column.getColumn("Temp_TaskDependencies", "CHILD_TASKID"), ids.toArray(), QueryConstants.IN);
            Criteria parentCrit = new Criteria(Column.getColumn("Temp_TaskDependencies", "TASKID"), ids.toArray(), QueryConstants.IN);
            ResourcesUtil.getInstance().delete(childCrit.or(parentCrit));
        }
    }

    /**
     * Collects the MAPPINGID of every row of the given table in the DataObject; an absent table or
     * no rows gives an empty list.
     */
    private List<Long> getAssociationIds(DataObject dob, String table) throws DataAccessException {
        Iterator<Row> iter = dob.getRows(table);
        List<Long> ids = new ArrayList<>();
        while (iter.hasNext()) {
            Row row = iter.next();
            ids.add(row.getLong(MAPPINGID));
        }
        return ids;
    }

    /**
     * Adds a project_task_template for each task template, linked either to its milestone template
     * or to the project template, and stores task template id to new mapping id in the
     * caller-owned association map.
     */
    public void associateTaskTemplates(HashMap<Long, Long> taskAndTemplateMapping, HashMap<Long, Long> milestoneAndTemplateMapping, HashMap<Long, List<Long>> milestoneAndTaskMapping, List<Long> projectTaskIds, Long projectId, HashMap<Long,Long> association) throws Exception {
        if (milestoneAndTemplateMapping != null) {
            for (Long milestoneId : milestoneAndTemplateMapping.keySet()) {
                // Milestones with no tasks recorded by createTemplateFromTasks are skipped.
                List<Long> taskIds = milestoneAndTaskMapping.get(milestoneId);
                if (taskIds != null) {
                    for (Long taskId : taskIds) {
                        JSONObject input_data = new JSONObject();
                        input_data.put("milestone_template", new JSONObject().put(ID, milestoneAndTemplateMapping.get(milestoneId)));
                        input_data.put("task_template", new JSONObject().put(ID, taskAndTemplateMapping.get(taskId)));
                        APIRequest taskTemplate = SDPAPIUtil.invokeAddAPI("project_task_template", "/project_task_templates", input_data, ServiceDeskUtil.getInstance().getUserId(), false, true, false, false, null, false, false);
                        // A failed add is skipped without error, so that template has no entry in
                        // association.
                        if (SDPAPIUtil.isAPICallSuccessfull(taskTemplate)) {
                            association.put(taskAndTemplateMapping.get(taskId),((TaskTemplateBean) taskTemplate.er.getData()).getId());
                        }
                    }
                }
            }
        }
        // Tasks with no milestone are linked straight to the project template, whose id is passed
        // in as projectId.
        if (projectTaskIds != null) {
            for (Long taskId : projectTaskIds) {
                JSONObject input_data = new JSONObject();
                input_data.put("project_template", new JSONObject().put(ID, projectId));
                input_data.put("task_template", new JSONObject().put(ID, taskAndTemplateMapping.get(taskId)));
                APIRequest taskTemplate = SDPAPIUtil.invokeAddAPI("project_task_template", "/project_task_templates", input_data, ServiceDeskUtil.getInstance().getUserId(), false, true, false, false, null, false, false);
                if (SDPAPIUtil.isAPICallSuccessfull(taskTemplate)) {
                    association.put(taskAndTemplateMapping.get(taskId),((TaskTemplateBean) taskTemplate.er.getData()).getId());
                }
            }
        }
    }

    /**
     * For each task in the GET response, creates a task template from its fields, renames it, and
     * records the task in the maps and list that associateTaskTemplates later reads.
     */
    public void createTemplateFromTasks(APIRequest taskResponse, HashMap<Long, Long> taskAndTemplateMapping, HashMap<Long, List<Long>> milestoneAndTaskMapping, List<Long> projectTaskIds) throws Exception {
        for (Object task : taskResponse.er.getResultJSON(EntityOperation.GET).getJSONArray("tasks")) {
            TaskBean bean = (TaskBean) task;
            Long taskId = bean.getId();
            // Tasks without a milestone get a null milestoneId and are grouped under the null key
            // of milestoneAndTaskMapping.
            Long milestoneId = bean.opt("milestone") != null ? Long.valueOf(bean.getJSONObject("milestone").getLong(ID)) : null;
            // The underscore prefix becomes part of the final name: a template with id 42 created
            // from title "Setup" is first named "_Setup" and then renamed "42_Setup".
            String name = "_" + bean.get("title");
            JSONObject estimatedEffort = bean.getJSONObject("estimated_effort");
            // The display_value is removed before the field list strips estimated_effort from the
            // bean; the cleaned object is put back below.
            estimatedEffort.remove("display_value");
            // These fields are removed so they are not sent to the add call; the cleaned
            // estimated_effort is put back afterwards.
            String[] fields = new String[]{"template", "percentage_completion", "email_before", "project", "overdue", "actual_end_time", ID, "actual_start_time", "created_time", "index", "technician", "created_by", "due_by_time", "scheduled_end_time", "site", "is_escalated", "milestone", "scheduled_start_time", "status", "estimated_effort"};
            for (String field : fields) {
                bean.remove(field);
            }
            bean.put("name", name).put("associated_entity", "project").put("estimated_effort", estimatedEffort);
            APIRequest taskTemplate = SDPAPIUtil.invokeAddAPI("task_template", "/task_templates", bean, ServiceDeskUtil.getInstance().getUserId(), false, true, false, false, null, false, false);
            // The first failure ends the whole loop, so later tasks get no template while earlier
            // ones stay recorded in the maps.
            if (!SDPAPIUtil.isAPICallSuccessfull(taskTemplate)) {
                return;
            }
            // Recorded before the rename, so if the rename fails the task has a template mapping
            // but is left out of projectTaskIds and milestoneAndTaskMapping.
            taskAndTemplateMapping.put(taskId, ((TaskTemplateBean) taskTemplate.er.getData()).getId());
            JSONObject task_template = new JSONObject();
            task_template.put("name", ((TaskTemplateBean) taskTemplate.er.getData()).getString(ID) + ((TaskTemplateBean) taskTemplate.er.getData()).getString("name"));
            taskTemplate = SDPAPIUtil.invokeUpdateAPI("task_template",((TaskTemplateBean) taskTemplate.er.getData()).getLong(ID), "/task_templates", task_template, ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, false);
            if (!SDPAPIUtil.isAPICallSuccessfull(taskTemplate)) {
                return;
            }
            // When both collections are non-null, the task is added to both of them.
            if (projectTaskIds != null) {
                projectTaskIds.add(taskId);
            }
            if (milestoneAndTaskMapping != null) {
                // Builds the milestone's task list on first use and puts it back in the map, so a
                // later task with the same milestone appends to that list.
                List<Long> taskIds = milestoneAndTaskMapping.get(milestoneId);
                if (taskIds == null) {
                    taskIds = new ArrayList<>();
                }
                taskIds.add(taskId);
                milestoneAndTaskMapping.put(milestoneId, taskIds);
            }
        }
    }
}
