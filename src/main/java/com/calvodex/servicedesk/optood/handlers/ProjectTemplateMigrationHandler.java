/*
 * Adapts the default migration for project templates. It counts records through the parent class
 * and, when any exist, stores a starting key above the highest task ID. It gathers the task
 * templates that sit directly under the current project template and turns text "null" values in
 * user-defined fields into JSON nulls. It also supplies fixed rename, field-module and safe-string
 * lists. The key stored by getTotalCount is kept on entityDetails and passed to the
 * milestone_template sub-entity in getSubEntityIdList, but only if getTotalCount has already set
 * it.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The Class ProjectTemplateMigrationHandler.
 */
public class ProjectTemplateMigrationHandler extends DefaultEntityMigrationHandler 
{
	
	private static Logger logger=Logger.getLogger(ProjectTemplateMigrationHandler.class.getName());
	
    /**
     * Instantiates a new project template migration handler.
     */
    public ProjectTemplateMigrationHandler ()
    {
    	logger.log(Level.INFO,"ProjectTemplateMigrationHandler instantiated");
    }

	/**
	 * Gets the total count.
	 * 
	 * @return the total count
	 * @throws Exception
	 *             the exception
	 */
	public Long getTotalCount() throws Exception 
	{
		// When the parent reports no records, the task key lookup is skipped and the stored key is
		// left untouched.
		Long totalCount = super.getTotalCount();
		if (totalCount > 0L) 
		{
			Long maxID = 0L;
			SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
			taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			// Sorting TASKID in descending order and limiting the range to one row fetches only
			// the highest task ID.
			taskQuery.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false));
			Range range = new Range(1, 1);
			taskQuery.setRange(range);
			DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
			if (dob.containsTable("TaskDetails")) 
			{
				Row row = dob.getFirstRow("TaskDetails");
				// Example: a highest TASKID of 5200 gives 6200. If TaskDetails has no rows, maxID
				// stays 0 and 0 is still stored.
				maxID = (Long) row.get("TASKID") + 1000L;
			}
			entityDetails.setTaskTempKeyValue(maxID);
		}
		return totalCount;
	}


	/**
	 * Gets the sub entity id list.
	 * 
	 * @param subEntityDetails
	 *            the sub entity details
	 * @return the sub entity id list
	 * @throws Exception
	 *             the exception
	 */
	public ArrayList<Long> getSubEntityIdList (EntityDetailsForm subEntityDetails) throws Exception 
	{
		if ("task_template".equals(subEntityDetails.getEntityName())) 
		{
			// Task templates are selected by the current project template's key, so entityDetails
			// must already point at that record.
			Long primaryKeyValue = entityDetails.getPrimaryKeyValue();
			Long templateID;
			ArrayList<Long> subEntityIdList = new ArrayList<Long>();
			String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
			String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
			// Both definitions take the form table:column. A definition with no colon makes
			// indexOf return -1, and substring then throws.
			int index = primaryKeyDefinition.indexOf(":");
			String tableName = primaryKeyDefinition.substring(0, index);
			String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());
			int fIndex = foreignKeyDefinition.indexOf(":");
			String foreignEntityName = foreignKeyDefinition.substring(0, fIndex);
			String foreignKeyColumn = foreignKeyDefinition.substring(fIndex + 1, foreignKeyDefinition.length());
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			// comparator 0: equal
			Criteria c = new Criteria(Column.getColumn(tableName, foreignKeyColumn),primaryKeyValue,QueryConstants.EQUAL);
			// Only tasks with a null MILESTONETEMPLATEID are taken, so tasks placed under a
			// milestone template are left out of this list.
			c = c.and(new Criteria(Column.getColumn(tableName, "MILESTONETEMPLATEID"), null,QueryConstants.EQUAL));
			sql.setCriteria(c);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if (dob.containsTable(tableName)) 
			{
				Iterator iter = dob.getRows(tableName);
				Map<Long, Long> taskTemplateMap = new HashMap<Long, Long>();
				while (iter.hasNext()) 
				{
					Row row = (Row) iter.next();
					templateID = (Long) row.get("TEMPLATEID");
					subEntityIdList.add(templateID);
					// The map links each TEMPLATEID to the row's primary key column value and is
					// stored on the sub-entity form under TaskTemplateMap. When no rows match, no
					// map is set and an empty list is returned.
					taskTemplateMap.put(templateID, (Long) row.get(primaryKeyColumn));
				}
				subEntityDetails.setTransientValue("TaskTemplateMap",taskTemplateMap);
			}
			return subEntityIdList;
		}
		else if (("milestone_template".equals(subEntityDetails.getEntityName())) && (entityDetails.getTaskTempKeyValue() != null)) 
		{
			// Milestone templates get the task key stored by getTotalCount. Every other entity,
			// and milestone templates when no key was set, go to the parent lookup unchanged.
			subEntityDetails.setTaskTempKeyValue(entityDetails.getTaskTempKeyValue());
		}
		return super.getSubEntityIdList(subEntityDetails);
	}

	/**
	 * Gets the transformed entity data.
	 * 
	 * @param entityData
	 *            the entity data
	 * @return the transformed entity data
	 * @throws Exception
	 *             the exception
	 */
	public JSONObject getTransformedEntityData (JSONObject entityData) throws Exception 
	{
		// The parent transform runs first, and its result must hold an object under entityName,
		// since get throws if the key is missing.
		entityData = super.getTransformedEntityData(entityData);
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		if (entityJSON.has("udf_fields")) 
		{
			JSONObject udf_fields = (JSONObject) entityJSON.get("udf_fields");
			Iterator<String> keys = udf_fields.keys();
			while (keys.hasNext()) 
			{
				String key = keys.next();
				Object value = udf_fields.get(key);
				// Only the exact string "null" is replaced with JSONObject.NULL; empty strings and
				// all other values stay as they are.
				if ("null".equals(value)) 
				{
					udf_fields.put(key,JSONObject.NULL);
				}
			}
		}
		return entityData;
	}

	/**
	 * Gets the OP to OD attribute map.
	 * 
	 * @return the OP to OD attribute map
	 * @throws Exception
	 *             the exception
	 */
	public Map<String, String> getOPtoODAtrributeMap () throws Exception {
		Map<String, String> renamedAttributes = new HashMap<String, String>();
		// The source attribute type is renamed to project_type, and no other attribute is renamed.
		renamedAttributes.put("type", "project_type");
		return renamedAttributes;
	}
	
	/**
	 * Gets the UDF module map.
	 * 
	 * @return the udf module map
	 */
	@SuppressWarnings("rawtypes")
	public Map getUdfModuleMap () throws Exception 
	{
		// A raw map with fixed entries naming the UDF entity, table pattern and module used for
		// projects.
		Map udfModuleMap = new HashMap();
		udfModuleMap.put("entity_name", "project_udf_fields");
		udfModuleMap.put("tablename", "Project_Fields*");
		udfModuleMap.put("module", "PROJECT");
		return udfModuleMap;
	}
	
	/**
	 * Getting title and name fields from ODSDPSafeStrFields
	 * 
	 * @return List of fields name
	 * @throws Exception
	 */
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		// Only title and name are listed as safe-string fields for this entity.
		ArrayList<String> list = new ArrayList<String>();
		list.add("title");
		list.add("name");
		return list; 
	}

}
