/*
 * Records administrative configuration changes as audit history. A header row, per-field diff rows
 * and an optional JSON snapshot are collected in one DataObject and handed to a storage helper.
 * The DataObject entry point computes field differences through the entity's handler, then calls
 * the list-based overload, which builds the rows and uses fillHistoryDiffRow for the diffs. For
 * tables outside the entity model, getFieldDiffForNonEntities diffs rows through a JSON mapping
 * such as the one getJsonForGlobalConfig builds. Callers and steps share state through paraMap
 * keys such as module, operation, entityId, entity and dataObject.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminAuditHistoryUtil {

	/**
	 * Single shared instance, created by getInstance on its first call.
	 */
	private static AdminAuditHistoryUtil adminAuditHistoryUtil = null;
	private static final Logger LOGGER = Logger.getLogger(AdminAuditHistoryUtil.class.getName());

	public static AdminAuditHistoryUtil getInstance() {
		if (adminAuditHistoryUtil == null) {
			adminAuditHistoryUtil = new AdminAuditHistoryUtil();
		}
		return adminAuditHistoryUtil;
	}

	

	/**
	 * Requires paraMap to hold a String "module" naming an Entity whose handler is a
	 * DefaultEntityHandler, and a String "operation". It computes the diff from oldDo to newDo and
	 * optionally takes a snapshot. It then adds "dataObject" and "entity" to paraMap before
	 * delegating.
	 */
	public void populateAdminAuditHistory(DataObject newDo, DataObject oldDo, Map<String,Object> paraMap) throws Exception {
		try {
			Entity entity = Entity.getByName((String) paraMap.get("module"));
			DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) entity.getHandlerInstance();
			List<FieldDiff> historyDiffValues = defaultEntityHandler.getFieldDifference(oldDo, newDo);
			EntityBeanObject entityJson = null;
			InputData inputData = new InputData(entity, new ListInfo());
			try {
				// The snapshot is read with a GET APIRequest set in APIContext. The finally block
				// removes that request even when get throws, so it is not left set after this
				// method.
				APIRequest apiRequest = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);
				APIContext.setAPIrequest(apiRequest);
				DefaultEntityHandler handler = (DefaultEntityHandler) entity.getHandlerInstance();

				// Full JSON snapshot is taken only when requested through captureFullJsonValue
				if (paraMap.get("captureFullJsonValue") != null && (boolean) paraMap.get("captureFullJsonValue")) {
					// Operations whose name contains "add" take the snapshot from newDo; all
					// others take it from oldDo.
					if (((String) paraMap.get("operation")).contains("add")) {
						entityJson = handler.get((Long) paraMap.get("entityId"), newDo);
					} else {
						entityJson = handler.get((Long) paraMap.get("entityId"), oldDo);
					}
				}
			} finally {
				APIContext.removeAPIRequest();
			}
			// fillHistoryDiffRow later reads the name field from this DataObject, so add
			// operations point it at the new data and all other operations at the old data.
			paraMap.put("dataObject", ((String) paraMap.get("operation")).contains("add") ? newDo : oldDo);
			paraMap.put("entity", entity);
			populateAdminAuditHistory(historyDiffValues, entityJson, paraMap);
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Unexpected error occurred in populating admin audit history", exception);
			throw exception;
		}
	}

	/**
	 *
	 * Anonymize the PII fields in the history of the given entity
	 *
	 * @param entity entity to be queried for
	 * @param id     entityId
	 * @param replacementString the string with which the old value will be anonymized with.
	 * 				for ex: ***anonymous***
	 * @throws Exception
	 */
	public void anonymizePIIFields(Entity entity, Long id, String replacementString) throws Exception {
		// An entity without PII fields needs no query or update.
		List<Field> piiFields = EntityFields.getPIIFields(entity);
		if (!piiFields.isEmpty()) {
			List<String> piiFieldNames = new ArrayList<>();
			for (Field field : piiFields) {
				piiFieldNames.add(field.getName());
			}
			// Joins diff rows to their history header so the filter can use ENTITYID and ENTITY
			// from the header and COLUMNNAME from the diff table.
			SelectQuery historySelectQuery = new SelectQueryImpl(Table.getTable(entity.getHistoryTable()));
			Join join = new Join(entity.getHistoryTable(), entity.getHistoryDiffTable(), new String[] { "HISTORYID" },
					new String[] { "HISTORYID" }, Join.LEFT_JOIN);
			historySelectQuery.addJoin(join);
			historySelectQuery.addSelectColumn(Column.getColumn(entity.getHistoryDiffTable(), "*"));

			Criteria entityIdCriteria = new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITYID"), id,
					QueryConstants.EQUAL);
			Criteria entityCriteria = new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"),
					entity.getName(), QueryConstants.EQUAL);
			Criteria piiFieldCriteria = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "COLUMNNAME"),
					piiFieldNames.toArray(), QueryConstants.IN);
			historySelectQuery.setCriteria(entityIdCriteria.and(entityCriteria).and(piiFieldCriteria));

			DataObject dataObject = DataAccessUtil.getInstance().get(historySelectQuery);
			Iterator iterator = dataObject.getRows(entity.getHistoryDiffTable());
			while (iterator.hasNext()) {
				Row row = (Row) iterator.next();
				// Only non-null columns are overwritten, so values that were never recorded stay
				// null instead of becoming the replacement text.
				if (row.get("PREV_VALUE") != null) {
					row.set("PREV_VALUE", replacementString);
				}
				if (row.get("CURRENT_VALUE") != null) {
					row.set("CURRENT_VALUE", replacementString);
				}
				if (row.get("PREV_ENCRYPTED_VALUE") != null) {
					row.set("PREV_ENCRYPTED_VALUE", replacementString);
				}
				if (row.get("CURRENT_ENCRYPTED_VALUE") != null) {
					row.set("CURRENT_ENCRYPTED_VALUE", replacementString);
				}
				dataObject.updateRow(row);
			}
			// All changed rows are written in one update of the DataObject.
			DataAccessUtil.getInstance().update(dataObject);
		}
	}

	/**
	 * Builds one AdminAuditHistory row from paraMap and request data, then adds diff rows and an
	 * optional JSON row linked by its HISTORYID. The whole DataObject goes to MDHSettings or to
	 * ResourcesUtil.
	 */
	public void populateAdminAuditHistory(List<FieldDiff> historyDiffValues, EntityBeanObject entityJson,
			Map<String,Object> paraMap) throws Exception {
		try {
			String module = (String) paraMap.get("module");
			DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
			Row historyRow = new Row("AdminAuditHistory");
			historyRow.set("OPERATION", paraMap.get("operation"));
			// The owner is paraMap's userId if set, else the current user id, else 1; for example,
			// a call with no userId and no current user records owner 1.
			historyRow.set("OPERATIONOWNERID", paraMap.get("userId")!=null?paraMap.get("userId"):(ServiceDeskUtil.getInstance().getUserId()==null?1l:ServiceDeskUtil.getInstance().getUserId()));
			historyRow.set("OPERATIONTIME", getCurrentDateTime());
			historyRow.set("ENTITY", module);
			historyRow.set("ENTITYID", paraMap.get("entityId"));
			historyRow.set("COMMENT", paraMap.get("comment"));
			if(paraMap.containsKey("moduleName"))
			{
				historyRow.set("MODULE", paraMap.get("moduleName"));
			}
			// IPADDRESS and USERAGENT are set only when a current servlet request exists.
			HttpServletRequest httpServletRequest = SecurityUtil.getCurrentRequest();
			if (httpServletRequest != null) {
				historyRow.set("IPADDRESS", httpServletRequest.getRemoteAddr());
				historyRow.set("USERAGENT",
						httpServletRequest.getHeader("USER-AGENT"));
			}

			dataObject.addRow(historyRow);
			/*
			 * Populate admin audit diff history so that this can be viewed in config
			 * history. For edit the field differences are filled, for add/delete a single
			 * record is filled from the name field or the paraMap values
			 */
			if (historyDiffValues != null) {
				// When paraMap lacks entity or dataObject, null is passed, and fillHistoryDiffRow
				// then falls back to paraMap's currentValue and previousValue.
				fillHistoryDiffRow((Entity) paraMap.get("entity"), historyDiffValues, "AdminAuditHistoryDiff",
						dataObject, (DataObject) paraMap.get("dataObject"), historyRow, paraMap);
			}

			// Full JSON snapshot is stored only when requested through captureFullJsonValue
			if (paraMap.get("captureFullJsonValue") != null && (boolean) paraMap.get("captureFullJsonValue")) {
				if (entityJson != null) {
					Row historyJsonRow = new Row("AdminAuditHistoryJson");
					historyJsonRow.set("JSONVALUE", entityJson);
					historyJsonRow.set("HISTORYID", historyRow.get("HISTORYID"));
					dataObject.addRow(historyJsonRow);
				}
			}

			// Common data goes to MDHSettings, everything else to ResourcesUtil
			if((MDHThreadLocal.getAdditionalInfo("isCommonNotification") != null && MDHThreadLocal.getAdditionalInfo("isCommonNotification").equals("true")) || (paraMap.get("isCommonData") != null && !Boolean.FALSE.equals(paraMap.get("isCommonData")))) // For MDH
			{
				MDHSettings.getInstance().addAllHelpdeskData(dataObject);
			}
			else
			{
				ResourcesUtil.getInstance().add(dataObject);
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE, "Unexpected error occurred in populating admin audit history", exception);
			throw exception;
		}
	}

	/**
	 * Adds diff rows to newDO for the given header row. Operations without "edit" in their name
	 * get exactly one summary row, and edit operations get one row per FieldDiff.
	 */
	public void fillHistoryDiffRow(Entity entity, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO,
			DataObject oldDO, Row historyRow, Map<String,Object> paraMap) throws Exception {
		String module = (String) historyRow.get("ENTITY");
		String operation = (String) historyRow.get("OPERATION");

		if (!operation.contains("edit")) {
			Row historyDiffRow = new Row(hisDiff);
			historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
			String nameFieldValue = null;
			if(entity != null){
				Field nameField = EntityFields.getFieldByName(entity, "name");
				// The name comes from the first row of the name field's table in oldDO. Through
				// the DataObject overload, oldDO is paraMap's dataObject, which holds the new data
				// for adds.
				if(nameField != null && oldDO != null){
					Row newRow = (Row)oldDO.getRow(nameField.getTableName());
					nameFieldValue = (String)newRow.get(nameField.getColumnName());
				}
			}
			// For an add, the row names the module as its column and shows the record's name, or
			// paraMap's currentValue when no name is found.
			if (operation.contains("add")) {
				historyDiffRow.set("COLUMNNAME", module);
				historyDiffRow.set("CURRENT_VALUE", nameFieldValue!=null?nameFieldValue:paraMap.get("currentValue"));
			} 
			else {
				
				String deletedColumnValue = (String) paraMap.get("deletedColumnName");
				// A plain delete records the record's name, or previousValue, as the previous
				// value. With deletedColumnName set, the row is recorded against that column
				// instead, and the header operation becomes edit.
				if (deletedColumnValue == null) {
					historyDiffRow.set("COLUMNNAME", module);
					historyDiffRow.set("PREV_VALUE", nameFieldValue!=null?nameFieldValue:paraMap.get("previousValue"));
				} else {
					historyDiffRow.set("COLUMNNAME", deletedColumnValue);
					// This changes the header row already added to the caller's DataObject, so the
					// stored OPERATION becomes edit.
					historyRow.set("OPERATION", ("edit"));
					historyDiffRow.set("PREV_VALUE", paraMap.get("previousValue"));
				}
				historyDiffRow.set("CURRENT_VALUE", paraMap.get("currentValue"));
			}
			newDO.addRow(historyDiffRow);
		} else if (historyDiffValues != null && !historyDiffValues.isEmpty()) {
			for (FieldDiff fieldDiff : historyDiffValues) {
				Row diffRow = new Row(hisDiff);
				Object oldVal = fieldDiff.getOldValue();
				Object newVal = fieldDiff.getNewValue();

				boolean isSCHARField = false;
				Field field = null;

				if (entity != null) {
					field = EntityFields.getFieldByName(entity, fieldDiff.getFieldOrColName());
					if (field != null) {

						// Password fields keep only the column name; both values are dropped
						// before writing.
						if (field.getType() != null && field.getType().equals("password")) {
							oldVal = null;
							newVal = null;
						} else {
							Column column = Column.getColumn(field.getTableName(), field.getColumnName());
							// Fields backed by an SCHAR column have their values written to the
							// encrypted value columns instead.
							if ("SCHAR".equals(column.getDataType())) {//NO I18N
								isSCHARField = true;
							}
						}
					}
				}

				// A null side is left unset, so an added value has no PREV_VALUE and a cleared one
				// has no CURRENT_VALUE.
				if (oldVal != null) {
					diffRow.set(isSCHARField ? "PREV_ENCRYPTED_VALUE" : "PREV_VALUE", oldVal);// No I18N
				}
				if (newVal != null) {
					diffRow.set(isSCHARField ? "CURRENT_ENCRYPTED_VALUE" : "CURRENT_VALUE", newVal);// No I18N
				}

				diffRow.set("COLUMNNAME", fieldDiff.getFieldOrColName());
				diffRow.set("HISTORYID", historyRow.get("HISTORYID"));
				newDO.addRow(diffRow);
			}
		}
	}

	public long getCurrentDateTime() {
		final Date currentTime = new Date();
		return currentTime.getTime();
	}

	/**
	 * historyMapping maps a table name to an array of specs. Each spec has optional identifiers
	 * (column to value, ANDed into one criteria) and targets (column to history field name). For
	 * each spec whose row is found in the diff, every target column whose string form differs
	 * between oldDo and newDo becomes a FieldDiff.
	 */
	public static ArrayList<FieldDiff> getFieldDiffForNonEntities(DataObject oldDo, DataObject newDo, JSONObject historyMapping) throws DataAccessException {
		// When oldDo is null or empty, every row of newDo counts as changed, so the row lookup
		// uses newDo itself.
		DataObject diffDo = (oldDo != null) && !oldDo.isEmpty() ? oldDo.diff(newDo) : newDo;
		ArrayList<FieldDiff> fieldDiffs = new ArrayList<>();

		for (String tableName : historyMapping.keySet()) {
			if (diffDo.containsTable(tableName)) {
				JSONArray fields = (JSONArray) historyMapping.get(tableName);
				for (Object obj : fields) {
					JSONObject field = (JSONObject) obj;

					JSONObject identifiers = field.optJSONObject("identifiers");
					Criteria finalCriteria = null;
					Row row;
					if (identifiers != null) {
						for (String columnName : identifiers.keySet()) {
							Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), identifiers.getString(columnName), QueryConstants.EQUAL);

							if (finalCriteria == null) {
								finalCriteria = criteria;
							} else {
								finalCriteria = finalCriteria.and(criteria);
							}
						}

						row = diffDo.getRow(tableName, finalCriteria);
					} else {
						row = diffDo.getFirstRow(tableName);
					}

					if (row != null) {
						JSONObject targets = field.getJSONObject("targets");

						for (String columnName : targets.keySet()) {
							Row oldRow = (oldDo != null) && !oldDo.isEmpty() ? (finalCriteria != null ? oldDo.getRow(tableName, finalCriteria) : oldDo.getFirstRow(tableName)) : null;
							// Values are compared through String.valueOf. With no old row, the old
							// side is null, so a new value of 5 gives a diff from null to "5". Two
							// null columns both become "null" and produce no diff.
							String oldValue = oldRow != null ? String.valueOf(oldRow.get(columnName)) : null;
							String newValue = String.valueOf((finalCriteria != null ? newDo.getRow(tableName, finalCriteria) : newDo.getFirstRow(tableName)).get(columnName));
							if (!Objects.equals(oldValue, newValue)) {
								String historyFieldName = targets.getString(columnName);
								fieldDiffs.add(new FieldDiff(historyFieldName, oldValue, newValue));
							}
						}
					}
				}
			}
		}
		return fieldDiffs;
	}

	/**
	 * Turns a map of field name to a [category, parameter] array into a GlobalConfig history
	 * mapping. For {"f": ["C","P"]} it yields one spec with identifiers CATEGORY C and PARAMETER
	 * P, and target PARAMVALUE named f.
	 */
	public static JSONObject getJsonForGlobalConfig(JSONObject gcFields)
	{
		JSONObject historyMapping = new JSONObject();
		JSONArray fields = new JSONArray();
		for (String fieldName : gcFields.keySet()) {
			JSONObject field = new JSONObject();

			JSONObject identifiers = new JSONObject();
			identifiers.put("CATEGORY", ((JSONArray) gcFields.get(fieldName)).get(0));
			identifiers.put("PARAMETER", ((JSONArray) gcFields.get(fieldName)).get(1));
			field.put("identifiers", identifiers);

			JSONObject targets = new JSONObject();
			targets.put("PARAMVALUE", fieldName);
			field.put("targets", targets);
			fields.put(field);
		}
		historyMapping.put("GlobalConfig", fields);
		return historyMapping;
	}
	
	public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, String current_value)
	{
		// Same as the full overload with no entity and a null isCommonData, so storage goes to
		// ResourcesUtil unless the thread flag is set.
		return getParamMapForAdminAudit(operation, module, entityId, current_value, null, null);
	}

	public static HashMap<String, Object> getParamMapForAdminAudit(String operation, String module, Long entityId, String current_value, String entity, Boolean isCommonData)
	{
		HashMap<String, Object>paramMap = new HashMap<>();
		paramMap.put("entityId", entityId);
		paramMap.put("module", module == null ? "" : module);
		paramMap.put("operation", operation);
		// current_value is kept only for operations containing "add"; otherwise it is ignored.
		if (operation.contains("add")) {
			paramMap.put("currentValue", current_value);
		}
		if(entity != null){
			Entity entityModule = Entity.getByName(entity);
			paramMap.put("entity",entityModule);
		}
		paramMap.put("isCommonData", isCommonData);
		return paramMap;
	}

	/**
	 * Each diff whose new value is exactly "true" or "false" is replaced in place by a copy with a
	 * null old value. The list keeps its size and order, and only the new value gets written; for
	 * example, false to true becomes null to true.
	 */
	public static void removeOldValuesForBooleanData(ArrayList<FieldDiff> fieldDiffs){
		for(int i=0;i<fieldDiffs.size();i++){
			if("true".equals(fieldDiffs.get(i).getNewValue())||"false".equals(fieldDiffs.get(i).getNewValue())){
				FieldDiff fieldDiff = fieldDiffs.remove(i);
				fieldDiffs.add(i,new FieldDiff(fieldDiff.getFieldOrColName(),null, fieldDiff.getNewValue()));
			}
		}
	}

}
