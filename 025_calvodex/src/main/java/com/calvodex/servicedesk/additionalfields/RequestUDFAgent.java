/*
 * Customizes request additional-field (UDF) behaviour by overriding the hooks of DefaultUDFAgent.
 * Fields in the "resources" field group get their own name lengths, field types, reference
 * entities and storage tables. Other fields get request-specific table choice, foreign-key rules,
 * and limits from the "Request_UDF_Admin_Limits" global config, with a PGSQL_ or MSSQL_ key prefix
 * chosen by the active database server. getUDFTable and isFieldAllowedToDelete store a
 * "skipReportEntries" flag on the current APIRequest, and isReportEntryNeededForReferEntityField
 * reads that flag. Their effect on report entries therefore depends on them running earlier in the
 * same API request.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.utils.workorder.RequestUDFUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes.CodeEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestUDFAgent extends DefaultUDFAgent {

	public RequestUDFAgent(String category) {
		super(category);
	}
	private static Logger logger = Logger.getLogger(RequestUDFAgent.class.getName());

	/**
	 * Resource-group fields allow display names of up to 250 characters, and a 251-character name
	 * throws UDF_DISPLAY_NAME_LENGTH_EXCEEDED with 250 as the message argument. Every other field
	 * group uses the parent's rule.
	 */
	public void validateDisplayName(EntityBeanObject currentBean) throws Exception {
		if(currentBean.has("field_group") && "resources".equals(currentBean.get("field_group"))) {
			if(currentBean.getString("display_name").length() > 250) {
				throw new SDPAPIException(
						ApiInterfaceUtil.getApiInterfaceImpl().getMessageForErrorCode(CodeEnum.UDF_DISPLAY_NAME_LENGTH_EXCEEDED.getCode()),
						new Object[] { 250 }, CodeEnum.UDF_DISPLAY_NAME_LENGTH_EXCEEDED.getCode(),(JSONObject) null);
			}
		} else {
			super.validateDisplayName(currentBean);
		}
	}

	@Override
	public String getColumnDataType(EntityBeanObject udfBean, CustomFieldType fieldType, Boolean saveAsText, String tableName) throws Exception {
		// A selectable field type placed in any table whose name starts with "Arc_" gets a CHAR
		// column. All other cases keep the parent's column type.
		if (tableName.startsWith("Arc_") && fieldType.isSelectable()) {
			return "CHAR";
		}
		return super.getColumnDataType(udfBean, fieldType, saveAsText, tableName);
	}

	/**
	 * Returns true only when the report is not the archived-requests module and the current API
	 * request has not set "skipReportEntries" to true. A missing request or a missing flag counts
	 * as "do not skip". For example, after getUDFTable has chosen a table for a resource field,
	 * the flag is true and this returns false.
	 */
	public boolean isReportEntryNeededForReferEntityField(Long reportId, CustomFieldType customFieldType) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (	!(ReportUtil.getInstance().getModuleIdByName("sdp.archive.arcRequests", true).equals(reportId)) &&
				(apiRequest == null || apiRequest.getTransientValue("skipReportEntries") == null ||
				!(boolean)apiRequest.getTransientValue("skipReportEntries"))) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isFieldAllowedToDelete(EntityBeanObject entityJSON) throws Exception {
		String name = entityJSON.getString("name");
		APIRequest apiRequest = APIContext.getAPIRequest();
		boolean isFieldAllowedToDelete = super.isFieldAllowedToDelete(entityJSON);
		boolean isResourceQuestion = "resources".equals(entityJSON.optString("field_group"));
		if(!isResourceQuestion && isFieldAllowedToDelete) {
			WOTemplateUtil.getInstance().deleteTemplateInfoForRemovedUDFFromAllTemplates(new ArrayList<>(Arrays.asList(entityJSON.getId())), new ArrayList<>(Arrays.asList(entityJSON.optString("field_type"))));
		}
		// The flag is stored even when deletion is refused, so a later report-entry check in the
		// same request skips resource questions.
		apiRequest.setTransientValue("skipReportEntries", isResourceQuestion);
		return isFieldAllowedToDelete;
	}

	@Override
	public void fieldsPostDBOperations(EntityEvent event) {
		// On DELETE, rule details that refer to the removed field's name are cleared. A failure is
		// only printed, so the parent's post-processing below still runs.
		if("DELETE".equals(event.getType().toString())){
			try {
				ArrayList withoutTemplateEntry = new ArrayList(1);
				withoutTemplateEntry.add(event.old_ro_beanobj.get("name").toString());
				WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedFieldsForRule((Criteria) null, withoutTemplateEntry);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.fieldsPostDBOperations(event);
	}

	@Override
	public void fieldsAuthorization(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		super.fieldsAuthorization(info, eob, apiRequest);
		// Checks run only when a field is added. Product and software references are allowed only
		// in the resources group, and the resources group may reference only product or software.
		// For example, a resources field referring to "asset" fails with 4001 on reference_entity,
		// and so does a non-resource field referring to "software".
		if(EntityOperation.ADD == apiRequest.operation) {
			String fieldGroup = eob.optString("field_group");
			EntityBeanObject refEnt = (!eob.isNull("reference_entity")) ? eob.getEntityBeanObject("reference_entity") : null;
			if(refEnt != null) {
				String entityName = refEnt.optString("name");
				if(("product".equalsIgnoreCase(entityName) || "software".equalsIgnoreCase(entityName)) && !("resources".equalsIgnoreCase(fieldGroup))) {
					throw new SDPAPIException(4001, "reference_entity");
				} else if ("resources".equalsIgnoreCase(fieldGroup) && !("product".equalsIgnoreCase(entityName) || "software".equalsIgnoreCase(entityName))) {
					throw new SDPAPIException(4001, "reference_entity");
				}
			}
			String fieldType = eob.optString("field_type");
			// Resource fields are limited to Single Line, CheckBox, Radio and Pick List, matched
			// case-insensitively.
			if("resources".equalsIgnoreCase(fieldGroup) && !("Single Line".equalsIgnoreCase(fieldType) || "CheckBox".equalsIgnoreCase(fieldType) || "Radio".equalsIgnoreCase(fieldType) || "Pick List".equalsIgnoreCase(fieldType))) {
				throw new SDPAPIException(4001, "field_type");
			}
		}
	}

	/**
	 * For resource questions, every resource-question association row of the field is re-ordered
	 * first, and whether any request still uses the question is passed along. A question still in
	 * use is stored as "suspended" instead of the requested status. Fields in other groups go
	 * straight to the parent with the given status.
	 */
	public void markAsDelete(EntityBeanObject entityJSON,String status) throws Exception{
		String fieldGroup = entityJSON.optString("field_group");
		if ("resources".equalsIgnoreCase(fieldGroup)) {
			boolean isQuestionInUse = ServiceCatalogUtil.getInstance().isResourceQuestionUsedInRequest(entityJSON.getString("table_name"), entityJSON.getString("column_name"), entityJSON.getString("field_type"), null);
			Long resQuesAssoId = null, resId = null, questionId = null;
			Integer questionOrder = null, questionColumn = null;
			DataObject dobj = ServiceCatalogUtil.getInstance().getResourceQuestionDOForQuestion(new Long[]{entityJSON.getId()}, false);
			Iterator iter = dobj.getRows("Resource_Question");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				resQuesAssoId = (Long) row.get("UID");
				resId = (Long) row.get("CatResID");
				questionId = (Long) row.get("QUESTIONID");
				questionOrder = (Integer) row.get("QUESTION_ORDER");
				questionColumn = (Integer) row.get("QUESTION_COLUMN");
				ServiceCatalogUtil.getInstance().updateQuestionOrder(resId, questionId, resQuesAssoId, questionOrder, questionColumn, isQuestionInUse, false);
			}
			// The early return keeps the parent from being called a second time with the caller's
			// status.
			if (isQuestionInUse) {
				super.markAsDelete(entityJSON, "suspended");
				return;
			}
		}
		super.markAsDelete(entityJSON, status);
	}

	/**
	 * Maps resource-specific attribute keys to localized labels used when showing display-name
	 * history. Any other key yields null.
	 */
	public String getDisplayNameHistoryDiff(String fieldName) {
		HashMap<String, String> moduleSpecificAttr = new HashMap<>();
		moduleSpecificAttr.put("enable_image", SDResourceBundle.getI18nMsg("common.enable.label", new Object[]{SDResourceBundle.getI18nMsg("common.image")}));
		moduleSpecificAttr.put("enable_cost", SDResourceBundle.getI18nMsg("sdp.scatalog.enable.cost"));
		moduleSpecificAttr.put("additional_attributes.description", SDResourceBundle.getI18nMsg("question.option.properties", new Object[]{SDResourceBundle.getI18nMsg("common.description")}));
		moduleSpecificAttr.put("additional_attributes.cost", SDResourceBundle.getI18nMsg("question.option.properties", new Object[]{SDResourceBundle.getI18nMsg("worklog.cost")}));
		return moduleSpecificAttr.getOrDefault(fieldName, null);
	}

	/**
	 * A resource field is not created in the archive copy of its table. For example, table_name
	 * "T" removes "Arc_T" from the parent's list when that list is not null.
	 */
	public List<String> getExtraTablesForColumnCreation(EntityBeanObject udfBean) {
		List<String> tableList = super.getExtraTablesForColumnCreation(udfBean);
		if(udfBean.has("field_group") && "resources".equals(udfBean.optString("field_group")) && tableList != null) {
			tableList.remove("Arc_"+udfBean.optString("table_name"));
		}
		return tableList;
	}

	@Override
	public JSONArray getSupportedFieldTypes(EntityBeanObject entityBeanObject, String context) {
		JSONArray fieldTypes = super.getSupportedFieldTypes(entityBeanObject, context);
		String slMaxVal = null;
		String mlMaxVal = null;
		String msCbMaxVal = null;
		try {
			// Any server other than mssql uses the PGSQL_ keys.
			String prefix = "PGSQL_";
			String dbServer = ConnectionUtil.getActiveDBServer();
			if("mssql".equalsIgnoreCase(dbServer)){
				prefix = "MSSQL_";
			}
			slMaxVal = GlobalConfigUtil.getInstance().getGlobalConfigValue(prefix+"MAX_SINGLE_LINE", "Request_UDF_Admin_Limits");
			mlMaxVal = GlobalConfigUtil.getInstance().getGlobalConfigValue(prefix+"MAX_MULTI_LINE", "Request_UDF_Admin_Limits");
			msCbMaxVal = GlobalConfigUtil.getInstance().getGlobalConfigValue(prefix+"MAX_MULTISELECT_CHECKBOX", "Request_UDF_Admin_Limits");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to fetch gc value for limits");
			e.printStackTrace();
		}
		// A resources context, taken from either the bean's field group or the context argument,
		// replaces the parent's list entirely with four types. Multi Line and the parent's extra
		// types are not offered.
		if((entityBeanObject != null && "resources".equals(entityBeanObject.optString("field_group"))) || "resources".equals(context)) {
			fieldTypes = new JSONArray();
			fieldTypes.put("Single Line|"+slMaxVal);
			fieldTypes.put("Pick List");
			fieldTypes.put("Radio");
			fieldTypes.put("CheckBox|"+msCbMaxVal);
			return fieldTypes;
		} else {
			// Other contexts keep the parent's order and only add limits. With a configured
			// multi-line limit of 500, "Multi Line" becomes "Multi Line|500", and MultiSelect and
			// CheckBox share one limit.
			JSONArray modifiedFieldTypes = new JSONArray();
			for (int i = 0; i < fieldTypes.length(); i++) {
				String type = fieldTypes.optString(i);
				if("Single Line".equalsIgnoreCase(type)) {
					modifiedFieldTypes.put(type+"|"+slMaxVal);
				} else if("Multi Line".equalsIgnoreCase(type)) {
					modifiedFieldTypes.put(type+"|"+mlMaxVal);
				} else if("MultiSelect".equalsIgnoreCase(type) || "CheckBox".equalsIgnoreCase(type)) {
					modifiedFieldTypes.put(type+"|"+msCbMaxVal);
				} else {
					modifiedFieldTypes.put(type);
				}
			}
			return modifiedFieldTypes;
		}
	}

	@Override
	public int getFKConstraint(String tableName,EntityBeanObject udfBean) throws Exception {
		ArrayList<String> maintenanceTableList = RequestUDFUtil.getInstance().getTablesforConfig("request_maintenance_current_multi_select_tables",true,true);
		maintenanceTableList.addAll(RequestUDFUtil.getInstance().getTablesforConfig("request_maintenance_current_tables",true,true));
		if (maintenanceTableList.contains(tableName)) {
			return (int) AdditionalFieldConstants.FK_CONSTRAINTS.getKey("set_null");
		}
		if (!udfBean.isNull("reference_entity")) {
			EntityBeanObject referenceEntityBean = udfBean.getEntityBeanObject("reference_entity");
			if ("asset".equals(referenceEntityBean.getString("name")) || "vendor".equals(referenceEntityBean.getString("name"))) {
				return (int) AdditionalFieldConstants.FK_CONSTRAINTS.getKey("set_null");
			}
		}
		return super.getFKConstraint(tableName,udfBean);
	}

	@Override
	public int getMaxFieldCount(EntityBeanObject categoryConfigBean, EntityBeanObject udfBean) {
		try {
			String dbServer = ConnectionUtil.getActiveDBServer();
			String prefix = "PGSQL_";
			if("mssql".equalsIgnoreCase(dbServer)){
				prefix = "MSSQL_";
			}
			String maxValue = GlobalConfigUtil.getInstance().getGlobalConfigValue(prefix+"MAX_FIELDS", "Request_UDF_Admin_Limits");
			if (maxValue!=null && !"".equals(maxValue.trim())){
				return Integer.parseInt(maxValue);
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Exception while trying to get max fields for udf fields");
			e.printStackTrace();
		}
		return super.getMaxFieldCount(categoryConfigBean, udfBean);
	}

	@Override
	public int getMaxOptionsAllowedToSelect(CustomFieldType saveObj) {
		try {
			String dbServer = ConnectionUtil.getActiveDBServer();
			String prefix = "PGSQL_";
			if("mssql".equalsIgnoreCase(dbServer)){
				prefix = "MSSQL_";
			}
			String maxValue = GlobalConfigUtil.getInstance().getGlobalConfigValue(prefix+"MAX_SELECTABLE_OPTION_MULTISELECT_CHECKBOX", "Request_UDF_Admin_Limits");
			if (maxValue!=null && !"".equals(maxValue.trim())){
				return Integer.parseInt(maxValue);
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "Exception while trying to get max options to select for udf fields");
			e.printStackTrace();
		}
		return super.getMaxOptionsAllowedToSelect(saveObj);
	}

	/**
	 * Chooses the table for a new field's column. Candidate tables come from the category config,
	 * using multi-select tables for MultiSelect and CheckBox fields. They are filtered by field
	 * kind, and the first candidate still under the category's column limit wins. The choice is
	 * saved as the category's current table, and "skipReportEntries" is set to whether the field
	 * is a resource field. A null bean returns null without any side effect.
	 */
	public String getUDFTable(EntityBeanObject udfBean) throws Exception {
		if (udfBean != null) {
			String tableName = null;
			String fieldTypeStr = udfBean.getString("field_type");
			CustomFieldType fieldType = CustomFieldType.getFieldType(fieldTypeStr);
			boolean isMultiSelect = CustomFieldType.MULTI_SELECT == fieldType || CustomFieldType.CHECK_BOX == fieldType;
			boolean isResourceField = udfBean.has("field_group") && "resources".equals(udfBean.optString("field_group", null));
			boolean isHeavyField = CustomFieldType.MULTI_LINE == fieldType || CustomFieldType.HTML == fieldType;
			EntityBeanObject categoryBean = udfBean.getEntityBeanObject("category");
			JSONArray jsonArray = (JSONArray) AdditionalFieldUtil.getConfig(categoryBean.getString("name"), (isMultiSelect ? "current_multi_select_tables" : "current_tables"));
			ArrayList<String> listViewSpecificTables = RequestUDFUtil.getInstance().getTablesallowedForListView();
			ArrayList<String> tablesToConsider = new ArrayList<String>();
			int tablesCount = jsonArray.length();
			for (int index = 0; index < tablesCount; index++) {
				String currentTable = jsonArray.getString(index);
				// While the migration config "IS_COMPLETED_FOR_PORTAL" is not "true" (it defaults
				// to "true"), Request_Additional_Fields_1 is never a candidate.
				if(!Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED_FOR_PORTAL", "RequestUDFMigration", "true")) && currentTable.equalsIgnoreCase("Request_Additional_Fields_1")){
					continue;
				}
				// Resource fields go only to resource tables, Multi Line and HTML fields go to
				// heavy-field tables, and other fields go only to tables in neither set.
				if (isResourceField && RequestUDFUtil.RESOURCE_TABLES.contains(currentTable)) {
					tablesToConsider.add(currentTable);
				} else if (isHeavyField && RequestUDFUtil.HEAVY_FIELD_TABLES.contains(currentTable)) {
					tablesToConsider.add(currentTable);
				} else if (!isResourceField && !RequestUDFUtil.RESOURCE_TABLES.contains(currentTable) && !isHeavyField && !RequestUDFUtil.HEAVY_FIELD_TABLES.contains(currentTable)) {
					// Pick List and Radio fields with a reference entity are kept out of tables
					// allowed in list views, comparing by dynamic table name.
					if (listViewSpecificTables.contains(MDHSettings.getInstance().getDynamicTableName(currentTable)) && !udfBean.isNull("reference_entity") && (fieldType.equals(CustomFieldType.PICK_LIST) || (fieldType.equals(CustomFieldType.RADIO)))){
						continue;
					}
					tablesToConsider.add(currentTable);
				}
			}
			for (String table : tablesToConsider) {
				TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(MDHSettings.getInstance().getDynamicTableName(table));
				// Candidates are tried in config order against the live column count of the
				// dynamically named table.
				if (!AdditionalFieldUtil.isMaxColumnLimitReached(isMultiSelect, tableDef.columnCount(),
						categoryBean.getInt("max_columns"))) {
					tableName = MDHSettings.getInstance().getDynamicTableName(table);
					break;
				}
			}
			// Error 16000 is raised when no candidate has room, including when filtering left no
			// candidates.
			if (tableName == null) {
				throw new SDPAPIException(16000);
			} else {
				AdditionalFieldUtil.updateCategoryTableName(categoryBean.getId(), tableName, isMultiSelect);
				APIRequest apiRequest = APIContext.getAPIRequest();
				if(apiRequest != null) {
					apiRequest.setTransientValue("skipReportEntries", isResourceField);
				}
			}
			return tableName;
		}
		return null;
	}

	@Override
	public void validateAdditionalAttributes(JSONObject additionalAttributeConfig, JSONObject option) throws Exception {
		JSONObject additionalAttributes = option.optJSONObject("additional_attributes");
		// Cost is checked only when the attribute config declares "cost" and the option supplies
		// one. It needs 1 to 14 integer digits and an optional fraction, so "12.50" passes while
		// "-3", "1e5" and ".5" fail with 4001.
		if(additionalAttributeConfig.has("cost") && additionalAttributes != null && additionalAttributes.optString("cost",null) != null) {
			String cost = additionalAttributes.optString("cost");
			if(cost != null && !cost.matches("^\\d{1,14}(\\.\\d+)?$")){
				throw new SDPAPIException(4001, "additional_attributes.cost");
			}
			if(cost != null) {
				// A valid cost is rewritten in place in the option's attributes, formatted
				// according to global config, before the parent validates the option.
				additionalAttributes.put("cost", CommonUtil.getDoubleAsStringBasedOnGlobalConfig(new Double(cost)));
			}
		}
		super.validateAdditionalAttributes(additionalAttributeConfig, option);
	}

	/**
	 * Resource option names allow up to 250 characters. Other groups use the parent's limit.
	 */
	public void validateOptionNameLength(EntityBeanObject udfBean, String optionName) throws Exception {		
		if("resources".equals(udfBean.optString("field_group", null))) {
			int resourceOptionLimit = 250;
			if(optionName.length() > resourceOptionLimit) {
				throw new SDPAPIException("form.udf.options.char.length", new Object[] { resourceOptionLimit }, 4001, "name");
			}
		} else {
			super.validateOptionNameLength(udfBean, optionName);
		}
	}

	/**
	 * Request fields always have their field group recorded in history.
	 */
	public boolean captureFieldGroupInHistory() {
		return true;
	}
}
