/*
 * Keeps report modules in step with module entities after they are written. After an add, it
 * builds a report module over the category template's main table, filtered to the new module's
 * rows, with a sub-module joining the additional-fields table and one report column per field,
 * then maps module to report in EntityReportModule. After an update it renames the report and
 * drops or adds columns for fields whose ids left or joined the field list. After a delete it
 * stores the module's field ids on the request, deletes their ColumnAliases rows and then the
 * report module.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.EntityCategoryConfigHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.reports.utils.ReportAPI;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleListener implements EntityListener {

	private static final Logger LOGGER = Logger.getLogger(ModuleListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		EventType type = event.getType();
		// Event types other than ADD, UPDATE and DELETE fall through and do nothing.
		switch (type) {
			case ADD:
				doAddOperations(event);
				break;
			case UPDATE:
				doUpdateOperations(event);
				break;
			case DELETE:
				// The field ids must be stored on the request first, because deleteFields reads
				// them from there.
				setFieldsToBeDeleted(event);
				deleteFields(event);
				doDeleteOperations(event);
				break;
		}
	}

	/**
	 * Does nothing unless hasReportModule finds a "module" field on the category's template
	 * entity.
	 */
	private void doAddOperations(EntityEvent event) throws Exception {
		EntityBeanObject ebo = event.new_beanobj;
		if (!hasReportModule(ebo)) {
			return;
		}
		Long catId = ebo.getEntityBeanObject("category").getId();
		EntityBeanObject categoryBean = SDPAPIUtil.getEntityBeanObject("entity_category", catId);
		// The category config supplies current_table, the table that holds the additional fields;
		// the template's identifier field gives the main table and the join column.
		EntityBeanObject configBean = ((EntityCategoryConfigHandler) Entity.getByName("entity_category_config").getHandlerInstance()).getEntityCategoryConfigBean(catId);
		String tableName = configBean.getString("current_table");
		Entity templateEntity = Entity.getByName(categoryBean.getString("template_entity"));
		Field templateIdField = templateEntity.getIdentifierField();
		String mainTable = templateIdField.getTableName();
		String mainColumn = templateIdField.getColumnName();

		String name = ebo.getString("display_name");
		// A module without a parent module gets a report module of its own at the top (-1).
		Long parentReportId = ebo.isNull("parent") ? Long.valueOf(-1L) : CustomModuleUtil.getReportIdForModule(ebo.getEntityBeanObject("parent").getId()).get(0);
		Long moduleId = ebo.getId();
		// For main table T, module column M and module id 5, this gives "(T.M = 5)", so the report
		// only sees that module's rows.
		String crit = "(" + mainTable + "." + templateEntity.getFieldByName("module").getColumnName() + " = " + moduleId + ")";

		Long reportId = ReportAPI.getInstance().addReportModule(name, parentReportId, name, mainTable, mainTable, crit, "LEFT", "Tabular Reports");
		// The sub-module name "Report_<id> Additional Fields" must match the lookup in
		// doUpdateOperations. It joins on the shared id column, such as T.ID=ADDL.ID.
		Long addlFieldsSubModule = ReportAPI.getInstance().addSubModule(reportId, "Report_" + reportId + " Additional Fields", tableName, tableName, mainTable + "." + mainColumn + "=" + tableName + "." + mainColumn, "LEFT");

		// Passing null looks up the report's base sub-module. Every non-UDF column is added under
		// it.
		Long subModuleId = ReportAPI.getInstance().getSubModuleID(reportId, null);
		ReportAPI.getInstance().addReportColumnDetails(subModuleId, mainColumn, null, templateIdField.getDisplayKey(), null, false, false, addlFieldsSubModule, Long.class.getName(), 1L, false, null);

		addModuleFieldsToReportColumns(templateEntity, ebo.getJSONArray("fields"), reportId, subModuleId, addlFieldsSubModule);

		DataObject dob = DataAccessUtil.getInstance().constructDataObject();
		Row mappingRow = new Row("EntityReportModule");
		mappingRow.set("ENTITY_ID", moduleId);
		mappingRow.set("REPORT_ID", reportId);
		dob.addRow(mappingRow);
		ResourcesUtil.getInstance().add(dob);
	}

	/**
	 * Order ids run from 1. The identifier column takes 1, then each field gets the next ids. A
	 * failure is logged and the remaining fields are skipped, without undoing the report module
	 * already added.
	 */
	private void addModuleFieldsToReportColumns(Entity templateEntity, JSONArray jsonArray, Long reportModuleId, Long baseSubModuleId, Long addlSubModuleId) {
		try {
			Long orderId = 1L;
			int len = jsonArray.length();
			Field idField = EntityFields.getIdentifierField(templateEntity);
			ReportAPI.getInstance().addReportColumnDetails(baseSubModuleId, idField.getColumnName(), null, idField.getDisplayKey(), null, false, true, -1L, Long.class.getName(), orderId++, false, null);
			for(int i = 0; i < len; i++) {
				EntityBeanObject udfEbo = (EntityBeanObject) jsonArray.getJSONObject(i);
				// The flags are set on the clone that is passed on, not on the element of the
				// event's array.
				EntityBeanObject udfBean = (EntityBeanObject) udfEbo.clone();
				udfBean.setNotFilled(true);
				udfBean.setPartialObject(true);
				// The returned id is the last one used; the increment then moves past it. A
				// skipped field still uses up one id, so gaps can appear.
				orderId = addReportColumnsForEntityBean(udfBean, templateEntity, orderId, reportModuleId, baseSubModuleId, addlSubModuleId);
				orderId++;
			}
		} catch (Exception e){
			LOGGER.severe("Template entity fields Report column creation failed");
			e.printStackTrace();
		}
	}

	/**
	 * Returns the last order id used. For a plain field at order 2 it returns 2. A field with a
	 * reference uses 2 for the referenced name column and 3 for its own column, and returns 3.
	 */
	private Long addReportColumnsForEntityBean(EntityBeanObject udfBean, Entity templateEntity, Long orderId, Long reportModuleId, Long baseSubModuleId, Long addlSubModuleId) throws Exception{
		CustomModuleConstants.CustomFieldType fieldType = CustomModuleConstants.CustomFieldType.getFieldType(udfBean.getString("field_type"));
		if (!udfBean.getBoolean("is_udf")) {
			Field field = EntityFields.getFieldByName(templateEntity ,udfBean.getString("name"));
			// UDF holders, standalone CRUD, collection and internal fields get no column. Neither
			// does "module", which the report criteria already filter on.
			if(!field.isUDFFieldHolder() && !field.isStandaloneCRUD() && !field.isCollection() && !field.isInternal() && !field.getName().equals("module")){
				String reportType = CustomModuleUtil.getReportDataType(field.getFieldType());
				Long map2SubModule = -1L;
				if (field.getRefEntityName() != null) {
					map2SubModule = addReportColumnForReferEntity(reportModuleId, field.getDisplayKey(), field.getTableName(), field.getColumnName(), field.getRefEntity(), orderId++);
				}
				// Referenced fields pass false as the display flag, so the referenced entity's
				// name column is what shows.
				ReportAPI.getInstance().addReportColumnDetails(baseSubModuleId, field.getColumnName(), null, field.getDisplayKey(), null, false, field.getRefEntityName() == null, map2SubModule, reportType, orderId, false, null);
			}
		} else {
			Boolean displayStatus = true;
			Long map2SubModule = -1L;
			if (fieldType == CustomModuleConstants.CustomFieldType.PICK_LIST || fieldType == CustomModuleConstants.CustomFieldType.RADIO) {
				// A pick list or radio field with no reference entity refers to the "option"
				// entity.
				Entity refEnt = !udfBean.isNull("reference_entity") ? Entity.getByName(udfBean.getJSONObject("reference_entity").getString("name")) : Entity.getByName("option");
				map2SubModule = addReportColumnForReferEntity(reportModuleId, udfBean.getString("display_name"), udfBean.getString("table_name"), udfBean.getString("column_name"), refEnt, orderId++);
				displayStatus = false;
			}
			// The custom type's API type, upper-cased, must name a FieldType constant. Types
			// without an API type are treated as REFERED_FIELD.
			FieldType type = fieldType.getApiType() != null ? FieldType.valueOf(fieldType.getApiType().toUpperCase()) : FieldType.REFERED_FIELD;
			String reportType = CustomModuleUtil.getReportDataType(type);
			// UDF columns go under the additional-fields sub-module, not the base one.
			ReportAPI.getInstance().addReportColumnDetails(addlSubModuleId, udfBean.getString("column_name"), null, udfBean.getString("display_name"), null, false, displayStatus, map2SubModule, reportType, orderId, false, null);
		}
		return orderId;
	}

	/**
	 * The alias is made unique per referring column, so one reference table can be joined several
	 * times. For table R and column C it is R_C, joined by "<table>.C=R_C.<id>". The sub-module
	 * name "Report_<id>_C" is the one doUpdateOperations deletes.
	 */
	private Long addReportColumnForReferEntity(Long reportModuleId, String displayName, String tableName, String columnName, Entity refEnt, Long orderId) throws Exception{
		String refTable = refEnt.getIdentifierField().getTableName();
		String refTableAlias = refTable + "_" + columnName;
		String refIdColumn = refEnt.getIdentifierField().getColumnName();
		String refColumn = refEnt.getFieldByName("name").getColumnName();
		String criteria = tableName + "." + columnName + "=" + refTableAlias + "." + refIdColumn;
		Long map2submodule = ReportAPI.getInstance().addSubModule(reportModuleId, "Report_" + reportModuleId + "_" + columnName, refTable, refTableAlias, criteria, "LEFT");
		// Shows the reference entity's "name" column as a string under the field's display name.
		ReportAPI.getInstance().addReportColumnDetails(map2submodule, refColumn, null, displayName, null, false, true, -1L, String.class.getName(), orderId, false, null);
		return map2submodule;
	}

	private void doUpdateOperations(EntityEvent event) throws Exception {
		Map<String, FieldDiff> diffValues = event.differingValues;
		if(diffValues != null && hasReportModule(event.new_beanobj)){
			EntityBeanObject entityJSON = event.new_beanobj;
			// Only the first report id mapped to the module is used.
			Long reportId = CustomModuleUtil.getReportIdForModule(entityJSON.getId()).get(0);
			if(diffValues.containsKey("display_name")){
				String displayName = entityJSON.getString("display_name");
				ReportAPI.getInstance().updateReportModuleName(reportId, displayName);
			}
			if(diffValues.containsKey("fields")){
				FieldDiff diff = diffValues.get("fields");
				JSONArray oldArray = (JSONArray)diff.getOldValue();
				JSONArray newArray = (JSONArray)diff.getNewValue();
				// Fields are matched by "id" only. With old ids [1,2] and new [2,3], [1] is
				// deleted and [3] is added, and changes to field 2 are ignored.
				JSONArray deletedArray = getDiffArray(oldArray, newArray);
				JSONArray addedArray = getDiffArray(newArray, oldArray);

				Long baseSubModuleId = ReportAPI.getInstance().getSubModuleID(reportId, null);
				Long addlSubModuleId = ReportAPI.getInstance().getSubModuleID(reportId, "Report_" + reportId + " Additional Fields");

				for(int i=0; i<deletedArray.length(); i++){
					EntityBeanObject fieldBean = (EntityBeanObject)deletedArray.getJSONObject(i);
					fieldBean.setNotFilled(true);
					fieldBean.setPartialObject(true);
					CustomModuleConstants.CustomFieldType type = CustomModuleConstants.CustomFieldType.getFieldType(fieldBean.getString("field_type"));
					String columnName = fieldBean.getString("column_name");
					// Pick list and radio fields also own a joined sub-module, which is removed
					// with their column.
					if (type == CustomModuleConstants.CustomFieldType.PICK_LIST || type == CustomModuleConstants.CustomFieldType.RADIO) {
						ReportAPI.getInstance().deleteSubmodule(reportId, "Report_" + reportId + "_" + columnName);
					}
					ReportAPI.getInstance().deleteColumnDetails(fieldBean.getBoolean("is_udf") ? addlSubModuleId : baseSubModuleId, columnName);
				}

				// New columns continue after the highest order id already in the report.
				Long orderId = ReportAPI.getInstance().getMaximumOrderIdForModule(reportId);
				orderId++;
				EntityBeanObject categoryBean = entityJSON.getEntityBeanObject("category");
				Entity templateEntity = Entity.getByName(categoryBean.getString("template_entity"));
				for(int i=0; i<addedArray.length(); i++){
					EntityBeanObject udfBean = (EntityBeanObject)addedArray.getJSONObject(i);
					udfBean.setNotFilled(true);
					udfBean.setPartialObject(true);
					orderId = addReportColumnsForEntityBean(udfBean, templateEntity, orderId, reportId, baseSubModuleId, addlSubModuleId);
					orderId++;
				}
			}
		}
	}

	/**
	 * Returns the elements of array1 whose "id" appears nowhere in array2, checking each pair by a
	 * linear scan.
	 */
	private JSONArray getDiffArray(JSONArray array1, JSONArray array2){
		JSONArray diffArray = new JSONArray();
		for(int index=0; index<array1.length(); index++){
			JSONObject bean = array1.getJSONObject(index);
			boolean isInNewArray = isIDInArray(bean.getLong("id"), array2);
			if(!isInNewArray){
				diffArray.put(bean);
			}
		}
		return diffArray;
	}

	private boolean isIDInArray(Long oldId, JSONArray newArray){
		for(int newIndex=0 ; newIndex<newArray.length(); newIndex++){
			Long newId = newArray.getJSONObject(newIndex).getLong("id");
			if(oldId.equals(newId)){
				return true;
			}
		}
		return false;
	}

	private void doDeleteOperations(EntityEvent event) throws Exception {
		if(event.isDeleteSuccess() && hasReportModule(event.old_ro_beanobj)) {
			// The report module is found by the deleted module's display name, read from the
			// pre-delete bean.
			ReportAPI.getInstance().deleteReportModule(ReportAPI.getInstance().getModuleID(event.old_ro_beanobj.getString("display_name")));
		}
	}

	/**
	 * The fields of the deleted module that go with it (FIELD_IDS_TO_DELETE of the request): all
	 * its fields by default.
	 */
	protected void setFieldsToBeDeleted(EntityEvent event) throws Exception {
		List<Long> fieldIds = new ArrayList<>();
		// A missing bean or missing field list still stores an empty list, which deleteFields then
		// ignores.
		JSONArray fields = event.old_ro_beanobj == null ? null : event.old_ro_beanobj.optJSONArray("fields");
		if (fields != null) {
			for (int i = 0; i < fields.length(); i++) {
				fieldIds.add(fields.getJSONObject(i).getLong("id"));
			}
		}
		event.request.setTransientValue("FIELD_IDS_TO_DELETE", fieldIds);
	}

	private void deleteFields(EntityEvent event) throws Exception {
		List<Long> fieldIds = (List<Long>) event.request.getTransientValue("FIELD_IDS_TO_DELETE");
		// Nothing is deleted if the module delete failed. Otherwise every ColumnAliases row whose
		// id is among the stored field ids is removed.
		if (event.isDeleteSuccess() && fieldIds != null && !fieldIds.isEmpty()) {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), fieldIds.toArray(), QueryConstants.IN));
		}
	}

	/**
	 * Whether the module has a report module: its category's records are kept in one table with
	 * their module (the template entity's "module" field), as the custom modules' are; the
	 * associations' records are kept in a table of each association, without a report module.
	 */
	private boolean hasReportModule(EntityBeanObject module) throws Exception {
		EntityBeanObject category = module == null ? null : module.getEntityBeanObject("category");
		if (category == null || category.getId() == null) {
			return false;
		}
		EntityBeanObject categoryBean = SDPAPIUtil.getEntityBeanObject("entity_category", category.getId());
		// A category bean or template name that cannot be found also means there is no report
		// module.
		Entity templateEntity = categoryBean == null ? null : Entity.getByName(categoryBean.optString("template_entity", null));
		return templateEntity != null && templateEntity.getFieldByName("module") != null;
	}
}
