/*
 * Looks up which modules each task template is attached to, and deletes the task dependency rows
 * tied to templates. getTaskTemplateDO builds one query over TaskTemplateDetails, joining the
 * table of every entity that both uses and descends from the task_template entity.
 * getAssociatedModulesMap reads the resulting DataObject, and getAssociatedModules narrows it to a
 * single id. The static entity field is resolved once and serves as the parent for every join. The
 * array form of deleteTemplateDependencies first turns template ids into MAPPINGID values through
 * getAssociationIds, then removes Temp_TaskDependencies rows that reference them.
 */
package com.calvodex.sdpod.v3api.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.TaskTemplateHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TaskTemplateUtil {

    public static final String TASKINDEX       = "TASKINDEX";
    public static final String TEMPLATEID      = "TEMPLATEID";
    public static final String MAPPINGID       = "MAPPINGID";
    public static final String GENERAL         = "general";
    public static final String ID              = "id";
    public static final String TEMPLATE_SUFFIX = "_template";

    /**
     * Resolved once when the class loads; getTaskTemplateDO and getAssociatedModulesMap both use
     * it to find child entities.
     */
    private static Entity entity = Entity.getByName("task_template");
    private static TaskTemplateUtil instance;

    /**
     * Creates the instance on first call and returns that same object afterwards; the class has no
     * instance fields, so the instance carries no state.
     */
    public static TaskTemplateUtil getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new TaskTemplateUtil();
        return instance;
    }

    public static DataObject getTaskTemplateDO (List<Long> ids) throws DataAccessException, SDPAPIException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        // Keeps only entities that reference task_template and are also its descendants, so the
        // query joins only template-child tables.
        List<Entity> childEntities = entity.getEntitiesThatUseMe().stream().filter(ent -> ent.isDescendantOf(entity)).collect(Collectors.toList());
        selectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", TEMPLATEID));
        for(Entity childEntity: childEntities) {
            // QueryConstructor picks the foreign key between the template table and this child's
            // table, and that key drives the join added next.
            ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(entity.getIdentifierField().getTableName(), childEntity.getIdentifierField().getTableName());
            QueryConstructor.addJoin(selectQuery, childEntity.getIdentifierField().getTableName(), foreignKeyDefinition, true);
            // Every selected child entity's handler must be a TaskTemplateHandler, otherwise this
            // cast throws ClassCastException and the whole query fails.
            TaskTemplateHandler childEntityHandler = (TaskTemplateHandler) childEntity.getHandlerInstance();
            Field parentField                      = EntityFields.getFieldByName(childEntity, childEntityHandler.getParentTemplateFieldName(null));
            selectQuery.addSelectColumn(Column.getColumn(childEntity.getIdentifierField().getTableName(), childEntity.getIdentifierField().getColumnName()));
            selectQuery.addSelectColumn(Column.getColumn(childEntity.getIdentifierField().getTableName(), TEMPLATEID));
            // The parent template column is selected so that callers can read a child row's link
            // back to its parent template from the returned DataObject.
            selectQuery.addSelectColumn(Column.getColumn(childEntity.getIdentifierField().getTableName(), parentField.getColumnName()));
            if(childEntity.getName().equals("project_task_template")){
                selectQuery.addSelectColumn(Column.getColumn(childEntity.getIdentifierField().getTableName(), "MILESTONETEMPLATEID"));//to find milestone associated with milestone task
            }
        }
        // Restricts the rows to the requested template ids; a null list throws here at toArray.
        selectQuery.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails",TEMPLATEID), ids.toArray(), 8));
        return DataAccessUtil.getInstance().get(selectQuery);
    }

    /**
     * Maps each found template id to module names built from the child entity names by removing
     * "_task", so a linked project_task_template row adds "project_template". Ids with no
     * TaskTemplateDetails row are left out of the map.
     */
    public static Map<Long, List<String>> getAssociatedModulesMap(List<Long> ids) throws Exception {
        Map<Long, List<String>> idAssociationMap = new HashMap<>();
        List<Entity> childEntities = entity.getEntitiesThatUseMe().stream().filter(ent -> ent.isDescendantOf(entity)).collect(Collectors.toList());
        DataObject dataObject = getTaskTemplateDO(ids);

        Iterator<Row> rows = dataObject.getRows("TaskTemplateDetails");
        while (rows.hasNext()) {
            Row row = rows.next();
            Long id = (Long) row.get(TEMPLATEID);
            // Gives every found template an entry before the child check, so a template with no
            // links maps to an empty list rather than being absent.
            idAssociationMap.computeIfAbsent(id, k -> new ArrayList<>());

            for (Entity childEntity : childEntities) {
                // Fetches the row of this child table that belongs to the current template row; a
                // null result means that entity does not use the template.
                Row mappingRow = dataObject.getRow(childEntity.getIdentifierField().getTableName(), row);
                if(mappingRow != null){
                    //to get module name for module task
                    idAssociationMap.get(id).add((childEntity.getName()).replace("_task",""));
                }
            }
        }

        return idAssociationMap;
    }

    public static List<String> getAssociatedModules(Long taskTemplateId) throws Exception {
        Map<Long, List<String>> idAssociationMap = getAssociatedModulesMap(Collections.singletonList(taskTemplateId));
        // Returns null when the id matched no TaskTemplateDetails row.
        return idAssociationMap.get(taskTemplateId);
    }

    /**
     * Removes the dependency rows in which the id appears as either the parent TASKID or the
     * CHILD_TASKID, so links in both directions are cleared.
     */
    public void deleteTemplateDependencies(Long taskTemplateId) throws Exception{
        Criteria crit1 = new Criteria(Column.getColumn("Temp_TaskDependencies", "CHILD_TASKID"), taskTemplateId, 0);
        Criteria crit2 = new Criteria(Column.getColumn("Temp_TaskDependencies", "TASKID"), taskTemplateId, 0);
        ResourcesUtil.getInstance().delete(crit1.or(crit2));
    }


    /**
     * Unlike the single-id form, this one matches dependency rows by the MAPPINGID values of the
     * request and project template mappings, not by the template ids themselves.
     */
    public void deleteTemplateDependencies(Long[] taskIds) throws Exception {
        List<Long> ids = new ArrayList<>();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskTemplateDetails"));
        selectQuery.addSelectColumn(Column.getColumn("TaskTemplateDetails", TEMPLATEID));
        selectQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", MAPPINGID));
        selectQuery.addSelectColumn(Column.getColumn("ProjectTaskTemplate", MAPPINGID));
        selectQuery.addJoin(new Join("TaskTemplateDetails", "RequestTaskTemplate",
                                     new String[]{TEMPLATEID}, new String[]{TEMPLATEID}, 1));
        selectQuery.addJoin(new Join("TaskTemplateDetails", "ProjectTaskTemplate",
                                     new String[]{TEMPLATEID}, new String[]{TEMPLATEID}, 1));
        selectQuery.setCriteria(new Criteria(Column.getColumn("TaskTemplateDetails", TEMPLATEID), taskIds, 8));
        DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
        ids.addAll(getAssociationIds(dob, "ProjectTaskTemplate"));
        ids.addAll(getAssociationIds(dob, "RequestTaskTemplate"));
        // Skips the delete when no mapping ids were found.
        if(!ids.isEmpty()){
            Criteria childCrit = new Criteria(Column.getColumn("Temp_TaskDependencies", "CHILD_TASKID"), ids.toArray(), 8);
            Criteria parentCrit = new Criteria(Column.getColumn("Temp_TaskDependencies", "TASKID"), ids.toArray(), 8);
            ResourcesUtil.getInstance().delete(childCrit.or(parentCrit));
        }
    }

    /**
     * Collects MAPPINGID from every row of the named table, and returns an empty list when the
     * table has no rows in the DataObject.
     */
    private List<Long> getAssociationIds(DataObject dob, String table) throws DataAccessException {
        Iterator<Row> iter = dob.getRows(table);
        List<Long> ids = new ArrayList<>();
        while(iter.hasNext()){
            Row row = iter.next();
            ids.add(row.getLong(MAPPINGID));
        }
        return ids;
    }

}
