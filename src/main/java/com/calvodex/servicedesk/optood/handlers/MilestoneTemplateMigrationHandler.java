/*
 * Collects the child ids of a milestone template for two sub-entities, task templates and task
 * dependencies, and leaves every other sub-entity to the base handler. Each sub-entity's
 * "table:column" primary and foreign key definitions are parsed, and the child rows for the
 * current parent key are read. Lookup maps are stored as transient values on the sub-entity's
 * details for later steps. For dependencies it also stores a starting key value derived from the
 * Task_Dependencies table.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MilestoneTemplateMigrationHandler extends DefaultEntityMigrationHandler {

    @Override
    public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception {
        if("task_template".equals(subEntityDetails.getEntityName()) || "task_dependency".equals(subEntityDetails.getEntityName())) {
			// The parent milestone template's key that both child queries filter on.
			Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
			ArrayList<Long> subEntityIdList = new ArrayList<>();
			String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
			String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();

			// Definitions are split at the first colon, e.g. "T:C" gives table "T" and column "C".
			// A definition without a colon makes substring(0, -1) throw
			// StringIndexOutOfBoundsException.
			int index = primaryKeyDefinition.indexOf(':');
			String tableName = primaryKeyDefinition.substring(0, index);
			String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());
			int fIndex = foreignKeyDefinition.indexOf(':');
			String foreignTable = foreignKeyDefinition.substring(0, fIndex);
			String foreignKeyColumn = foreignKeyDefinition.substring(fIndex + 1, foreignKeyDefinition.length());
			if ("task_template".equals(subEntityDetails.getEntityName())){
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
				sql.addSelectColumn(Column.getColumn(tableName, "*"));
				// Reads every child row whose foreign key column equals the parent key.
				sql.setCriteria(new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, QueryConstants.EQUAL));
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				if(dob.containsTable(tableName)) {
					Iterator iter = dob.getRows(tableName);
					Map<Long,Long> taskTemplateMap = new HashMap<>();
					while(iter.hasNext()) {
						Row row = (Row) iter.next();
						Long templateID = (Long) row.get("TEMPLATEID");
						subEntityIdList.add(templateID);
						// Maps each TEMPLATEID to the row's primary key column value, and the map
						// is stored as "TaskTemplateMap". With no rows the map is never set and an
						// empty list is returned.
						taskTemplateMap.put(templateID, (Long) row.get(primaryKeyColumn));
					}
					subEntityDetails.setTransientValue("TaskTemplateMap", taskTemplateMap);
				}
				return subEntityIdList;
			}
			else if("task_dependency".equals(subEntityDetails.getEntityName())){
				// Dependencies are flagged for bulk handling before their ids are gathered.
				subEntityDetails.setIsBulkOperation(true);
				SelectQueryImpl taskDependencySql = new SelectQueryImpl(Table.getTable(tableName));
				// The inner join keeps only dependency rows linked to a row in the foreign table,
				// and the criteria below further restrict them to that table's MILESTONETEMPLATEID
				// matching the parent key.
				taskDependencySql.addJoin(new Join(tableName, foreignTable, new String[] { primaryKeyColumn }, new String[] { foreignKeyColumn }, Join.INNER_JOIN));
				taskDependencySql.addSelectColumn(Column.getColumn(tableName, "*"));
				taskDependencySql.addSelectColumn(Column.getColumn(foreignTable, foreignKeyColumn));
				taskDependencySql.setCriteria(new Criteria(Column.getColumn(foreignTable, "MILESTONETEMPLATEID"), primaryKeyValue, QueryConstants.EQUAL));
				DataObject taskDepDO = DataAccessUtil.getInstance().get(taskDependencySql);
				if(taskDepDO.containsTable(tableName)) {
					Iterator iter = taskDepDO.getRows(tableName);
					Map<Long,List<Long>> taskDependencyMap = new HashMap<>();
					while(iter.hasNext()) {
						Row depRow = (Row) iter.next();
						Long dependenyIndex = (Long) depRow.get("DEPENDENCY_INDEX");
						List<Long> taskids = new ArrayList<>();
						taskids.add((Long) depRow.get("TASKID"));
						taskids.add((Long) depRow.get("CHILD_TASKID"));
						// Keyed by DEPENDENCY_INDEX to the pair [TASKID, CHILD_TASKID]. A repeated
						// index overwrites the earlier pair in the map, while the id list keeps
						// both entries.
						taskDependencyMap.put(dependenyIndex, taskids);
						subEntityIdList.add(dependenyIndex);
					}
					subEntityDetails.setTransientValue("TaskDependencyMap", taskDependencyMap);

					// Stays 0 when the Task_Dependencies query returns no rows.
					Long taskDepKeyValue = 0L;
					SelectQuery taskDependencyKey = new SelectQueryImpl(Table.getTable("Task_Dependencies"));
					taskDependencyKey.addSelectColumn(Column.getColumn("Task_Dependencies", "DEPENDENCY_INDEX"));
					taskDependencyKey.addSortColumn(new SortColumn(Column.getColumn("Task_Dependencies","DEPENDENCY_INDEX"), false));
					// A one-row range over the sorted Task_Dependencies table yields a single
					// DEPENDENCY_INDEX.
					DataAccessUtil.setRangeWithSort(taskDependencyKey, new Range(1, 1), ( new SortColumn[]{ new SortColumn(Column.getColumn("Task_Dependencies", "TASKID"), false) }));
					DataObject dob = DataAccessUtil.getInstance().get(taskDependencyKey);
					if (dob.containsTable("Task_Dependencies")) {
						Row row = dob.getFirstRow("Task_Dependencies");
						// Offsets that index by 1000, e.g. 250 becomes 1250, and stores it as
						// "TaskDependencyKeyValue". It is only computed when this milestone
						// template has dependency rows.
						taskDepKeyValue = (Long) row.get("DEPENDENCY_INDEX") + 1000;
					}
					subEntityDetails.setTransientValue("TaskDependencyKeyValue",taskDepKeyValue);
				}
				return subEntityIdList;
			}
        }
        // Any other sub-entity name uses the base handler's id lookup.
        return super.getSubEntityIdList(subEntityDetails);
    }

	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList<>();
		list.add("title");
		return list;
	}
}
