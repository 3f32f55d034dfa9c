/*
 * Admin handler for dependencies between task templates, nested under a request, problem or
 * project template, or under a milestone template. Every call needs a parent context. The
 * dependency row is built only from the ids of the referenced templates. Queries are scoped
 * through the parent's task template mapping table, and both history propagation and mapping rows
 * are turned off.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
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

public class TaskTemplateDependencyHandler extends AdminEntityHandler {

	public TaskTemplateDependencyHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Calls made without a parent context fail with error 4007 before the admin role check
		// runs.
		if (info.parentInfo == null) {
			throw new SDPAPIException(4007);
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// A single row is built from the current input. Each reference field that has a non-null
		// value stores the referenced bean's id, and every other column is left unset.
		EntityBeanObject inputJSON = (EntityBeanObject)apiRequest.inputData.getCurrentBeanObject();
		List<Field> entityFields = EntityFields.getFields(entity);
		Row r = new Row(entity.getIdentifierField().getTableName());
		entityFields.forEach((Field field) -> {
			if (field.getRefEntity() != null && !inputJSON.isNull(field)) {
				r.set(field.getColumnName(), inputJSON.getEntityBeanObject(field).getId());
			}
		});
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		dataObject.addRow(r);
		return dataObject;
	}

	public Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) {
		return null;
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) {
		NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		
		if(navigationInfo != null) {
			Entity parentEntity = navigationInfo.getParentEntity();
			Long parentID = navigationInfo.getParentId();
			// request_template maps to REQTEMPLATEID and problem_template maps to
			// PROBLEM_TEMPLATE_ID. Any other parent falls to PROJECTTEMPLATEID.
			String identifierColumn = "request_template".equals(parentEntity.getName()) ? "REQTEMPLATEID":"problem_template".equals(parentEntity.getName()) ? "PROBLEM_TEMPLATE_ID" : "PROJECTTEMPLATEID";
			String mappingTable = parentEntity.getFieldByName("task_templates").getTableName();
			
			// On a milestone template path, the filter is on ProjectTaskTemplate by the request's
			// own parent id rather than on the mapping table's template column.
			if(apiRequest.reqPath.contains("milestone_template")) {
				query.setCriteria(new Criteria(Column.getColumn("ProjectTaskTemplate", "MILESTONETEMPLATEID"), apiRequest.navigationInfo.getParentId(), 0));
			}
			else {
			query.setCriteria(new Criteria(Column.getColumn(mappingTable, identifierColumn), parentID, 0));
			}
			// Both branches join the dependency's TASKID to the mapping table's MAPPINGID, so the
			// filter above applies to the parent side of each dependency.
			query.addJoin(new Join("Temp_TaskDependencies", mappingTable, new String[]{"TASKID"}, new String[]{"MAPPINGID"}, 1));
		}
	}
	
	@Override
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
			NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) {
		// No history is propagated to the parent
	}
	
	/**
	 * No mapping rows are added for this sub-entity.
	 */
	public void addMappingRowsForSubEntity(NavigationInfo navigationInfo, Entity entity, DataObject entityDO, Object idValue, EntityOperation ep) throws Exception {
		// Nothing to do
	}
	
}
