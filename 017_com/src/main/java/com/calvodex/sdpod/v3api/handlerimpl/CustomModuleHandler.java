/*
 * Keeps report modules in step with custom modules as they are created, edited and deleted, on top
 * of the cached entity handling it extends. On create, convertToDO adds a report module under each
 * report of the parent module. It then maps the new entity to one report it made. Edit renames,
 * and delete removes, every report module found for the entity. It also narrows the values offered
 * for a module's fields to those of its own category.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomModuleHandler extends CachedEntityHandler {

	public CustomModuleHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The base DO must be built first, because the mapping row added below reads ENTITY_ID
		// from its EntityDefinition row.
		DataObject dob = super.convertToDO(apiRequest);
		EntityBeanObject ebo = apiRequest.inputData.getCurrentBeanObject();
		Long catId = ebo.getEntityBeanObject("category").getId();
		EntityBeanObject categoryBean = SDPAPIUtil.getEntityBeanObject("entity_category", catId);
		// The category supplies the table holding the module's own fields. Its template entity
		// supplies the main table and key column that the report joins on.
		String tableName = categoryBean.getString("current_table");
		Entity templateEntity = Entity.getByName(categoryBean.getString("template_entity"));
		Field templateIdField = templateEntity.getIdentifierField();
		String mainTable = templateIdField.getTableName();
		String mainColumn = templateIdField.getColumnName();
		String name = ebo.getString("display_name");
		// Null when the module has no parent, and then no report module is made.
		List<Long> parentReportIds = !ebo.isNull("parent") ? CustomModuleUtil.getReportIdForModule(ebo.getEntityBeanObject("parent").getId()) : null;
		// Report modules are created only for modules that cannot be referred to.
		if(!ebo.getBoolean("can_be_referred")) {
			Long reportId = null;
			if(parentReportIds != null && !parentReportIds.isEmpty()) {
				for(Long parentReportId : parentReportIds) {
					reportId = ReportAPI.getInstance().addReportModule(name, parentReportId, name, mainTable, mainTable, "NIL", "LEFT","Tabular Reports");

					// Left join from the main table to the category table. For example, main table
					// A with key ID and category table B give the condition A.ID=B.INSTANCE_ID.
					Long map2submodule = ReportAPI.getInstance().addSubModule(reportId,"Report_" + reportId + " Additional Fields",tableName,tableName ,mainTable + "." + mainColumn + "=" +tableName+".INSTANCE_ID" , "LEFT");
					Long subModuleId = ReportAPI.getInstance().getSubModuleID(reportId,null);
					// Exposes the category table's INSTANCE_ID as custom.id in the sub-module just
					// made.
					ReportAPI.getInstance().addReportColumnDetails(subModuleId,"INSTANCE_ID", null,"custom.id" , null , false , false , map2submodule , Long.class.getName() , 999L ,false, null);
					CustomModuleUtil.addTemplateEntityReportColumns(templateEntity, reportId);
				}
			}

			// reportId holds the report made on the last loop pass, so with several parent reports
			// only that one is mapped. It stays null when no parent report was found, and then no
			// row is added.
			if(reportId != null) {
				Row mappingRow = new Row("EntityReportModule");
				mappingRow.set("ENTITY_ID", dob.getFirstValue("EntityDefinition","ENTITY_ID"));
				mappingRow.set("REPORT_ID", (Long)reportId);
				dob.addRow(mappingRow);
			}
		}
		return dob;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		EntityBeanObject entityJSON = apiRequest.inputData.getCurrentBeanObject();
		Field field = entity.getFieldByName("display_name");
		// Read from dobj after super has applied the edit, so the reports take the new display
		// name.
		String displayName = (String)dobj.getFirstValue(field.getTableName(), field.getColumnName());
		// Every report module linked to this entity is renamed, and an empty list changes nothing.
		List<Long> reportIds = CustomModuleUtil.getReportIdForModule(entityJSON.getId());
		for(Long reportId : reportIds) {
			ReportAPI.getInstance().updateReportModuleName(reportId, displayName);
		}
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON)
			throws DataAccessException, Exception {
		super.handleDelete(entityDO, apiRequest, entityJSON);
		// Runs after the base delete, and each report module found for the entity id is removed.
		List<Long> reportIds = CustomModuleUtil.getReportIdForModule(entityJSON.getId());
		for(Long reportId : reportIds) {
			ReportAPI.getInstance().deleteReportModule(reportId);
		}
	}
	
	public boolean isSubReqErrorMsgNeeded() {
		return true;
	}


	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
			Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest)
					throws Exception {
		Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);
		// Only the fields reference is narrowed, to column aliases of the module's own category.
		// catId is null when there is no request.
		if(referringField.getName().equals("fields")) {
			Long catId = apiRequest != null ? apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject("category").getId() : null;
			// comparator 0 = EQUAL
			Criteria catCrit = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), catId, 0);
			crit = SDPAPIUtil.mergeCriteria(crit, catCrit);
			
		}
		return crit;
	}
	
	
}
