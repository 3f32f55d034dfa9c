/*
 * Extends the default project template migration in three ways: the count also reserves a starting
 * key for generated task templates, the task_template sub-entity is gathered by its own query, and
 * UDF values holding the string "null" become JSON nulls. The reserved key is stored on
 * entityDetails in getTotalCount and copied from there in getSubEntityIdList, so it only reaches
 * milestone_template sub-entities if the count ran first. The remaining overrides return fixed
 * configuration: an attribute rename, the UDF table pattern, the safe string fields and the
 * dependent entity.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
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

import org.json.JSONObject;

public class ProjectTemplateMigrationHandler extends DefaultEntityMigrationHandler{
	
	@Override
	public Long getTotalCount() throws Exception {
		Long totalCount = super.getTotalCount();
		// The key is only computed when there is something to migrate; with a zero count,
		// setTaskTempKeyValue is not called.
		if(totalCount > 0){
			
			Long maxID = 0L;
			
			SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
			taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			// A one-row range sorted on TASKID yields a single TASKID, and adding 1000 turns 4520
			// into 5520. With no TaskDetails rows, maxID stays 0 and 0 is stored.
			Range range = new Range(1,1);
			DataAccessUtil.setRangeWithSort(taskQuery, range, new SortColumn[]{new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false)});
			DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
			
			if(dob.containsTable("TaskDetails")){
				Row row = dob.getFirstRow("TaskDetails");
				maxID=(Long)row.get("TASKID")+1000L;
			}
			
			entityDetails.setTaskTempKeyValue(maxID); //Arbitrary key from which the task template will be generated.
		}
		return totalCount;
	}

	@Override
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails)
			throws Exception {

		if("task_template".equals(subEntityDetails.getEntityName())){
			
			// Children are matched by comparing the foreign key column with the parent's primary
			// key value, and the rows are further filtered on MILESTONETEMPLATEID against null.
			Long primaryKeyValue = entityDetails.getPrimaryKeyValue();

			ArrayList<Long> subEntityIdList = new ArrayList();
	        String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
	        String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
			
	        // Both definitions are table:column strings split at the first colon. The query reads
	        // the primary key's table and filters it by the foreign key's column name.
	        int index = primaryKeyDefinition.indexOf(':');
			String tableName = primaryKeyDefinition.substring(0, index);
			String primaryKeyColumn = primaryKeyDefinition.substring(index + 1, primaryKeyDefinition.length());
			
			int fIndex = foreignKeyDefinition.indexOf(':');
			String foreignTableName = foreignKeyDefinition.substring(0, fIndex);
			String foreignKeyColumn = foreignKeyDefinition.substring(fIndex + 1, foreignKeyDefinition.length());
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
			sql.addSelectColumn(Column.getColumn(tableName, "*"));
			Criteria c = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0); 
			c = c.and(new Criteria(Column.getColumn(tableName,"MILESTONETEMPLATEID"), null, 0 ));
			sql.setCriteria(c);
			
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if(dob.containsTable(tableName)){
				Iterator iter = dob.getRows(tableName);
				// The returned list holds TEMPLATEID values, while the map links each TEMPLATEID
				// to that row's primary key and is kept as the transient TaskTemplateMap for later
				// steps. A repeated TEMPLATEID appears twice in the list but keeps only the last
				// key in the map. With no rows, the map is not set.
				Map<Long, Long> taskTemplateMap = new HashMap();
				while(iter.hasNext()) {
					Row row = (Row) iter.next();
					Long templateID = (Long) row.get("TEMPLATEID");
					subEntityIdList.add(templateID);	
					taskTemplateMap.put(templateID, (Long)row.get(primaryKeyColumn));
				}
				subEntityDetails.setTransientValue("TaskTemplateMap", taskTemplateMap);
			}
			return subEntityIdList;
		
		} else {
			// Milestone templates receive the key reserved in getTotalCount; every other
			// sub-entity goes straight to the default lookup.
			if("milestone_template".equals(subEntityDetails.getEntityName()) && entityDetails.getTaskTempKeyValue() != null){ //Arbitrary key from which the task template will be generated.
				subEntityDetails.setTaskTempKeyValue(entityDetails.getTaskTempKeyValue());
			}
			return super.getSubEntityIdList(subEntityDetails);
		}
		
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData)
			throws Exception {
		
		// The default transformation runs first. Afterwards, only UDF values equal to the string
		// "null" are replaced; values that are already JSONObject.NULL and all other strings are
		// left alone. put only overwrites existing keys, so the key set being iterated does not
		// change size.
		entityData = super.getTransformedEntityData(entityData);
		
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		
		if(entityJSON.has("udf_fields")){
			JSONObject udf_fields= (JSONObject) entityJSON.get("udf_fields");
				
			Iterator<String> keys = udf_fields.keys();
			
			while(keys.hasNext()) {
				String key = keys.next();
				Object value = udf_fields.get(key);
				if("null".equals(value)){
					udf_fields.put(key,JSONObject.NULL );
				}
			}
		}
		
		return entityData;
	}

	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		Map<String, String> renamedAttributes = new HashMap<String, String>();       
		// Only "type" is renamed, to "project_type".
		renamedAttributes.put("type", "project_type");
		return renamedAttributes;
	}

	@Override
	public List<Map<String, String>> getUdfModuleList() throws Exception {
		List <Map<String, String>> udfModuleMap = new ArrayList();
		Map<String,String> udfMap = new HashMap();
		// The table name is passed with its trailing asterisk, exactly as written, to the UDF
		// handling for the PROJECT module.
		udfMap.put("tablename", "Project_Fields*");
		udfMap.put("module", "PROJECT");
		udfModuleMap.add(udfMap);
		return udfModuleMap;
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception {
		ArrayList<String> list = new ArrayList();
		list.add("title");
		list.add("name");
		return list;
	}
	
	@Override
	public List<String> getDependentsList() throws Exception{
		List<String> dependentsList = new ArrayList();
		// project_udf_fields is the only dependent listed.
		dependentsList.add("project_udf_fields");
		return dependentsList;
	}
	
	
}
