/*
 * Handles dependency links between task templates, which can only be reached under a parent. A
 * write builds a single row from the input's reference fields. The parent handler's mapping-row,
 * history and relationship hooks are overridden here to do nothing. A read returns dependencies
 * that touch the parent task template, or, for other parents, any task template mapped to that
 * parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskTemplateDependencyHandler extends AdminEntityHandler{

	public TaskTemplateDependencyHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo authInfo, JSONArray roleNames, EntityBeanObject currentBeanObject, APIRequest currentRequest) throws Exception {
		// A call with no parent info is rejected with 4007 before the parent's role checks run.
		if(authInfo.parentInfo == null) {
			throw new SDPAPIException(4007);
		}
		return super.isAuthorized(authInfo, roleNames, currentBeanObject, currentRequest);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
		List<Field> entityFields = EntityFields.getFields(entity);
		// The row targets the table of the entity's identifier field.
		Row row = new Row(entity.getIdentifierField().getTableName());
		entityFields.forEach(field -> {
			// Only reference fields that are non-null in the input are written, each as the
			// referenced object's id. For example, a field pointing to a template with id 5 sets
			// its column to 5, and all other columns stay unset.
			if(field.getRefEntity() != null && !inputJSON.isNull(field)) {
				row.set(field.getColumnName(), inputJSON.getEntityBeanObject(field).getId());
			} 
		});
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(row);
		
		return dataObject;
	}
	
	
	/**
	 * With this left empty, adding a dependency under a parent writes no extra mapping rows.
	 */
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
		return;
	}
	
	/**
	 * Dependency changes record no history on the parent.
	 */
	protected void propagateHistoryToParent(Object entityID, String module, String operation,  DataObject dobj, NavigationInfo navInfo, List<FieldDiff> fieldDiffs, EntityBeanObject partialObj, Map<String, Long> lookupValueMap, JSONObject updatedFieldObjects) {
		return;
	}
	
	/**
	 * Returning null adds no relationship criteria here; reads are scoped in
	 * applyScopingRulesForSelectQuery instead.
	 */
	protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) {
		return null ;
	}

	/**
	 * This sets the query's criteria outright, replacing any already there. Without navigation
	 * info the query is left as it is.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) {
		
		NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		if(navigationInfo != null) {
			Entity parentEntity = navigationInfo.getParentEntity();
			Long parentID = navigationInfo.getParentId(); 
			// Under a task template parent, a dependency matches when the parent is on either side
			// of it.
			if(parentEntity.isDescendantOf(Entity.getByName("task_template"))) {
				Criteria crit = new Criteria(new Column("Temp_TaskDependencies","CHILD_TASKID"), parentID, QueryConstants.EQUAL);
				crit = crit.or(new Criteria(new Column("Temp_TaskDependencies","TASKID"), parentID, QueryConstants.EQUAL));
				query.setCriteria(crit);
			}
			else {
				// For any other parent, its task_templates field names the mapping table. A
				// subquery selects MAPPINGID values for the parent id, and a dependency matches
				// when either of its task ids is among them.
				String identifierColumn = parentEntity.getIdentifierField().getColumnName();
				String mappingTable = parentEntity.getFieldByName("task_templates").getTableName();
				SelectQuery subQuery = new SelectQueryImpl(Table.getTable(mappingTable));
				subQuery.addSelectColumn(Column.getColumn(mappingTable, "MAPPINGID"));
				subQuery.setCriteria(new Criteria(Column.getColumn(mappingTable, identifierColumn),parentID,QueryConstants.EQUAL));
				DerivedColumn derivedCol = new DerivedColumn("Temp_TaskDependencies", subQuery);
				Criteria crit1 = new Criteria(Column.getColumn("Temp_TaskDependencies","TASKID"), derivedCol,QueryConstants.IN);
				Criteria crit2 = new Criteria(Column.getColumn("Temp_TaskDependencies","CHILD_TASKID"), derivedCol,QueryConstants.IN);
				query.setCriteria(crit1.or(crit2));
			}
		}
	}
}
