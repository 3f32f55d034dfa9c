package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.utils.DynamicColumnUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The additional fields (user defined fields) of a module: a field is a column of the module's
 * field table (WorkOrder_Fields, a service's table, Project_Fields...) with its name and type in
 * ColumnAliases and its options in UDF_PickListValues. The handler of a module
 * (conf/udf_entities.json: its handler, field types, tables and list views) is made for one
 * operation (the details' operation: addUDF, updateUDF, deleteUDF, viewUDF, viewAllUDF), checks it
 * as it is made (init...Udf) and runs it; constructAPIResponse answers the result.
 */
public class AdditionalFieldHandler
{
	private static final Logger LOGGER = Logger.getLogger(AdditionalFieldHandler.class.getName());
	private static JSONObject udfEntities;

	protected AdditionalFieldDetails udfFieldObj;
	protected AdditionalFieldTableDetails udfTableObj;
	protected int maxUDFCount;
	protected int maxMultiSelectUDFCount;
	protected int maxMultiSelectOptions;
	protected int maxCheckBoxOptions;
	protected int maxRadioUDFCount;
	protected int maxRadioOptions;

	private String entity_Name;
	private boolean initSuccessful = true;
	private List allowedFieldTypes = new ArrayList();
	private boolean addListViewEntries = true;
	private boolean deleteListViewEntries = true;
	private boolean toAddReportColumn = true;
	private boolean toDeleteReportColumn = true;
	private JSONObject oldUdfDetails = new JSONObject();
	private JSONObject udfJson;

	public AdditionalFieldHandler()
	{
	}

	public AdditionalFieldHandler(AdditionalFieldDetails udfObject, String entity_name)
	{
		this.udfFieldObj = udfObject;
		this.entity_Name = entity_name;
		init();
	}

	/** Checks the operation the details name before it runs. */
	protected void init()
	{
		String operation = udfFieldObj.getOperation();
		if ("addUDF".equals(operation))
		{
			initAddUdf();
		}
		else if ("updateUDF".equals(operation))
		{
			initUpdateUdf();
		}
		else if ("deleteUDF".equals(operation) || "viewUDF".equals(operation))
		{
			initDeleteUdf();
		}
	}

	// ---- the modules' settings (conf/udf_entities.json)

	static synchronized JSONObject getUdfEntities()
	{
		if (udfEntities == null)
		{
			try
			{
				udfEntities = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("server.home", ".."), "conf/udf_entities.json").toPath()), StandardCharsets.UTF_8));
			}
			catch (Exception ex)
			{
				LOGGER.log(Level.SEVERE, "conf/udf_entities.json not read", ex);
				return new JSONObject();
			}
		}
		return udfEntities;
	}

	/** The module's settings; null for a module that has no additional fields. */
	public static JSONObject getUdfEntityJson(String module)
	{
		return module == null ? null : getUdfEntities().optJSONObject(module.toLowerCase());
	}

	/** The class of the module's handler. */
	public static String getModuleHandler(String module)
	{
		JSONObject entity = getUdfEntityJson(module);
		return entity == null ? null : entity.optString("handler", null);
	}

	public static ArrayList populateListFromJsonArray(JSONArray array)
	{
		ArrayList list = new ArrayList();
		for (int i = 0; array != null && i < array.length(); i++)
		{
			list.add(array.get(i));
		}
		return list;
	}

	protected ArrayList getListViewNamesFromEntityJson()
	{
		JSONObject entity = getUdfEntityJson(entity_Name);
		return entity == null ? new ArrayList() : populateListFromJsonArray(entity.optJSONArray("list_views"));
	}

	// ---- state

	public String getEntity_Name()
	{
		return entity_Name;
	}

	protected void setInitSuccessful(boolean initSuccessful)
	{
		this.initSuccessful = initSuccessful;
	}

	protected boolean getIsInitSuccessful()
	{
		return initSuccessful;
	}

	protected void setResponseObj(String msgKey, String statusType, List params, Object[] concatParams)
	{
		udfFieldObj.setResponseObj(msgKey, statusType, params, concatParams);
	}

	protected void setUDFTableObj(AdditionalFieldTableDetails tableObj)
	{
		this.udfTableObj = tableObj;
	}

	/** The field as it was before the update (aliasName, isCommon, description, defaultValue...). */
	protected JSONObject getOldUdfDetails()
	{
		return oldUdfDetails;
	}

	protected void setAllowedFieldTypes(List allowedFieldTypes)
	{
		this.allowedFieldTypes = allowedFieldTypes;
	}

	protected void setAddListViewEntries(boolean addListViewEntries)
	{
		this.addListViewEntries = addListViewEntries;
	}

	protected void setDeleteListViewEntries(boolean deleteListViewEntries)
	{
		this.deleteListViewEntries = deleteListViewEntries;
	}

	protected void setToAddReportColumn(boolean toAddReportColumn)
	{
		this.toAddReportColumn = toAddReportColumn;
	}

	protected void setToDeleteReportColumn(boolean toDeleteReportColumn)
	{
		this.toDeleteReportColumn = toDeleteReportColumn;
	}

	// ---- the limits (GlobalConfig MAX_ALLOWED_FIELDS of each category)

	private int getLimit(String parameter, String category)
	{
		try
		{
			String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
			return value == null ? 0 : Integer.parseInt(value.trim());
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Limit " + category + " not read", ex);
			return 0;
		}
	}

	private int getOptionsLimit()
	{
		Object limit = AdditionalFieldUtil.getConfig("general", "udf_options_limit");
		return limit instanceof Number ? ((Number) limit).intValue() : 0;
	}

	protected void setMaxCountFromGlobalConfig(String parameter, String category)
	{
		maxUDFCount = getLimit(parameter, category);
	}

	protected void setMaxCountForMultiSelect()
	{
		maxMultiSelectUDFCount = getLimit("MAX_ALLOWED_FIELDS", "Multi_Select_Additional_Field_Count");
		maxMultiSelectOptions = getOptionsLimit();
	}

	/** Check boxes count with the multi-select fields. */
	protected void setMaxCountForCheckBox()
	{
		maxMultiSelectUDFCount = getLimit("MAX_ALLOWED_FIELDS", "Multi_Select_Additional_Field_Count");
		maxCheckBoxOptions = getOptionsLimit();
	}

	protected void setMaxCountForRadio()
	{
		maxRadioUDFCount = getLimit("MAX_ALLOWED_FIELDS", "Radio_Additional_Field_Count");
		maxRadioOptions = getOptionsLimit();
	}

	protected int maxUDFCount()
	{
		return maxUDFCount;
	}

	// ---- the checks

	/** The module's table for a field of its own (the settings' "table"). */
	protected void initGetUDFCount()
	{
		if (udfTableObj == null || udfTableObj.getTableNameForUDF() == null)
		{
			AdditionalFieldTableDetails tableObj = new AdditionalFieldTableDetails();
			JSONObject entity = getUdfEntityJson(entity_Name);
			tableObj.setTableNameForUDF(entity == null ? null : entity.optString("table", null));
			tableObj.setListViewNames(getListViewNamesFromEntityJson());
			setUDFTableObj(tableObj);
		}
	}

	/** The fields of the table by type (Single Line, Pick List, MultiSelect...) and in all (Total). */
	protected JSONObject getUDFCount() throws Exception
	{
		initGetUDFCount();
		JSONObject counts = new JSONObject().put("Total", 0);
		for (String type : new String[] {"Single Line", "Multi Line", "Pick List", "Radio", "MultiSelect", "CheckBox", "Numeric", "Decimal", "Date/Time"})
		{
			counts.put(type, 0);
		}
		Iterator rows = getFieldRows(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), udfTableObj.getTableNameForUDF(), QueryConstants.EQUAL)).getRows("ColumnAliases");
		while (rows.hasNext())
		{
			String type = (String) ((Row) rows.next()).get("FIELD_TYPE");
			counts.put("Total", counts.getInt("Total") + 1);
			if (type != null)
			{
				counts.put(type, counts.optInt(type) + 1);
			}
		}
		return counts;
	}

	protected boolean checkIfMaxCountReached() throws Exception
	{
		if (getUDFCount().getInt("Total") < maxUDFCount())
		{
			return true;
		}
		setResponseObj("sdp.admin.udf.max.limit", "Error", java.util.Arrays.asList(maxUDFCount()), null);
		return false;
	}

	protected boolean checkIfFieldTypeIsAllowed()
	{
		if (allowedFieldTypes.contains(udfFieldObj.getFieldtype()))
		{
			return true;
		}
		setResponseObj("sdp.request.udf.notAllowedType", "Error", java.util.Arrays.asList(udfFieldObj.getFieldtype()), null);
		return false;
	}

	/** A name is given. */
	public boolean isUdfNameAvailable()
	{
		if (udfFieldObj.getAliasname() == null || udfFieldObj.getAliasname().trim().isEmpty())
		{
			setResponseObj("sdp.admin.udf.aliasname.empty.msg", "Error", null, null);
			return false;
		}
		return true;
	}

	protected void initAddUdf()
	{
		try
		{
			if (!udfFieldObj.isValidFormForAdd())
			{
				setInitSuccessful(false);
				return;
			}
			JSONObject entity = getUdfEntityJson(entity_Name);
			setAllowedFieldTypes(populateListFromJsonArray(entity.optJSONArray("allowed_fields")));
			maxUDFCount = getLimit(entity.optString("max_count_parameter", "MAX_ALLOWED_FIELDS"), entity.optString("max_count_category", "Additional_Fields_Count"));
			initGetUDFCount();
			if (!isUdfNameAvailable() || !checkIfFieldTypeIsAllowed() || !checkIfMaxCountReached())
			{
				setInitSuccessful(false);
			}
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Additional field not checked", ex);
			setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
			setInitSuccessful(false);
		}
	}

	/** The stored field of the details' id, loaded as the field before the change. */
	protected void initUpdateUdf()
	{
		if (!loadStoredField())
		{
			return;
		}
		ArrayList updated = udfFieldObj.getUpdatedParams();
		updated.clear();
		if (!oldUdfDetails.getString("aliasName").equals(udfFieldObj.getAliasname()))
		{
			updated.add("aliasName");
			if (!isUdfNameAvailable())
			{
				setInitSuccessful(false);
				return;
			}
		}
		if (!oldUdfDetails.optString("description").equals(udfFieldObj.getDescription() == null ? "" : udfFieldObj.getDescription()))
		{
			updated.add("description");
		}
		if (!oldUdfDetails.optString("defaultValue").equals(udfFieldObj.getDefaultValue()))
		{
			updated.add("defaultValue");
		}
		if (oldUdfDetails.getBoolean("isCommon") != udfFieldObj.isIscommon())
		{
			updated.add("isCommon");
		}
		if (udfFieldObj.getPickListValues() != null)
		{
			updated.add("pickListValues");
		}
	}

	protected void initDeleteUdf()
	{
		loadStoredField();
	}

	private boolean loadStoredField()
	{
		try
		{
			DataObject stored = getFieldRows(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(), QueryConstants.EQUAL));
			if (stored.containsTable("ColumnAliases") && setUDFFromJsontoForm(toStoredJson(stored.getFirstRow("ColumnAliases"))))
			{
				return true;
			}
			setResponseObj("sdp.admin.udf.not.exist.msg", "Error", null, null);
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Additional field " + udfFieldObj.getColumnAliasesId() + " not read", ex);
			setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
		}
		setInitSuccessful(false);
		return false;
	}

	private JSONObject toStoredJson(Row row)
	{
		JSONObject stored = new JSONObject();
		stored.put("aliasName", row.get("ALIASNAME"));
		stored.put("columnName", row.get("COLUMNNAME"));
		stored.put("tableName", row.get("TABLENAME"));
		stored.put("fieldType", row.get("FIELD_TYPE"));
		stored.put("isCommon", Boolean.TRUE.equals(row.get("IS_COMMON")));
		stored.put("isEncrypted", Boolean.TRUE.equals(row.get("IS_ENCRYPTED")));
		stored.put("description", row.get("COLUMNDESC") == null ? "" : row.get("COLUMNDESC"));
		stored.put("defaultValue", row.get("DEFAULT_VALUE") == null ? "" : row.get("DEFAULT_VALUE"));
		stored.put("entityId", row.get("ENTITY_ID") == null ? JSONObject.NULL : row.get("ENTITY_ID"));
		return stored;
	}

	/**
	 * Takes the stored field's column, table and type into the details (an update keeps the
	 * given name, description, default and options); false when the field has no table.
	 */
	protected boolean setUDFFromJsontoForm(JSONObject obj)
	{
		oldUdfDetails = obj;
		String tableName = obj.optString("tableName", null);
		if (tableName == null)
		{
			return false;
		}
		udfFieldObj.setColumnname(obj.getString("columnName"));
		udfFieldObj.setAdminLabel(udfFieldObj.getAdminLabelBasedOnColumn(obj.getString("columnName")));
		udfFieldObj.setFieldtype(obj.getString("fieldType"));
		udfFieldObj.setDatatype(udfFieldObj.getFieldDataType(obj.getString("fieldType")));
		udfFieldObj.setIsEncrypted(obj.getBoolean("isEncrypted"));
		if (!"updateUDF".equals(udfFieldObj.getOperation()))
		{
			udfFieldObj.setAliasname(obj.getString("aliasName"));
			udfFieldObj.setIscommon(obj.getBoolean("isCommon"));
			udfFieldObj.setDescription(obj.optString("description"));
			udfFieldObj.setDefaultValue(obj.optString("defaultValue"));
		}
		if (udfFieldObj.getEntityId() == null && obj.opt("entityId") instanceof Number)
		{
			udfFieldObj.setEntityId(obj.getLong("entityId"));
		}
		AdditionalFieldTableDetails tableObj = new AdditionalFieldTableDetails();
		tableObj.setTableNameForUDF(tableName);
		tableObj.setListViewNames(getListViewNamesFromEntityJson());
		setUDFTableObj(tableObj);
		return true;
	}

	// ---- the operations

	/** The next free column of the table for the field's data type (UDF_CHAR1, UDF_LONG2...). */
	public boolean constructColumnName()
	{
		try
		{
			HashMap columnMap = DynamicColumnUtil.getInstance().checkForAddNewColumn(entity_Name, udfTableObj.getTableNameForUDF(), udfFieldObj.getDatatype(), udfFieldObj.getFieldtype());
			if (!columnMap.containsKey("columnName"))
			{
				return false;
			}
			udfFieldObj.setColumnname((String) columnMap.get("columnName"));
			udfFieldObj.setAdminLabel(udfFieldObj.getAdminLabelBasedOnColumn(udfFieldObj.getColumnname()));
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "No column for the additional field", ex);
			return false;
		}
	}

	private static String getColumnType(String dataType)
	{
		return "LONG".equals(dataType) || "DATE".equals(dataType) ? "BIGINT" : dataType;
	}

	/** The field's column in its table and the related tables, its ColumnAliases row, its options and its list views' columns. */
	public boolean addUDF()
	{
		if (!initSuccessful)
		{
			return false;
		}
		try
		{
			if (!constructColumnName())
			{
				setResponseObj("sdp.admin.udf.max.limit", "Error", java.util.Arrays.asList(maxUDFCount()), null);
				return false;
			}
			String column = udfFieldObj.getColumnname();
			List tables = new ArrayList();
			tables.add(udfTableObj.getTableNameForUDF());
			tables.addAll(udfTableObj.getRelatedTableNames());
			for (Object table : tables)
			{
				try
				{
					DynamicColumnUtil.addColumn((String) table, column, getColumnType(udfFieldObj.getDatatype()), "CHAR".equals(udfFieldObj.getDatatype()) ? udfFieldObj.getLength() : -1);
				}
				catch (Exception ex)
				{
					if (table.equals(udfTableObj.getTableNameForUDF()))
					{
						throw ex;
					}
					LOGGER.log(Level.INFO, "Column " + column + " not added to " + table, ex);
				}
			}
			if (!addColumnAliasesEntry())
			{
				return false;
			}
			savePickListValues();
			if (addListViewEntries)
			{
				for (Object view : udfTableObj.getListViewNames())
				{
					AdditionalFieldUtil.addColumnToViewConfig((String) view, udfTableObj.getTableNameForUDF() + "." + column, udfFieldObj.getAliasname(), true, "DATE".equals(udfFieldObj.getDatatype()), false);
				}
			}
			udfJson = new JSONObject().put("additional_field", getFieldJson(udfFieldObj.getColumnAliasesId()));
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Additional field not added", ex);
			setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
			return false;
		}
	}

	public boolean updateUDF()
	{
		if (!initSuccessful)
		{
			return false;
		}
		try
		{
			if (!updateColumnAliasesEntry())
			{
				return false;
			}
			if (udfFieldObj.getUpdatedParams().contains("pickListValues"))
			{
				deletePickListValues();
				savePickListValues();
			}
			udfJson = new JSONObject().put("additional_field", getFieldJson(udfFieldObj.getColumnAliasesId()));
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Additional field not updated", ex);
			setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
			return false;
		}
	}

	/** The field's ColumnAliases row, options, list views' columns and its column in each table. */
	public boolean deleteUDF()
	{
		if (!initSuccessful)
		{
			return false;
		}
		try
		{
			if (!deleteColumnAliasesEntry())
			{
				return false;
			}
			deletePickListValues();
			if (deleteListViewEntries)
			{
				for (Object view : udfTableObj.getListViewNames())
				{
					AdditionalFieldUtil.deleteColumnInMCView((String) view, udfTableObj.getTableNameForUDF() + "." + udfFieldObj.getColumnname());
				}
			}
			List tables = new ArrayList();
			tables.add(udfTableObj.getTableNameForUDF());
			tables.addAll(udfTableObj.getRelatedTableNames());
			for (Object table : tables)
			{
				try
				{
					DataAccessUtil.getInstance().alterTable(new AlterTableQueryImpl((String) table, udfFieldObj.getColumnname(), AlterOperation.DELETE_COLUMN));
				}
				catch (Exception ex)
				{
					LOGGER.log(Level.INFO, "Column " + udfFieldObj.getColumnname() + " not dropped from " + table, ex);
				}
			}
			udfJson = new JSONObject();
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Additional field not deleted", ex);
			setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
			return false;
		}
	}

	public boolean viewUDF()
	{
		if (!initSuccessful)
		{
			return false;
		}
		try
		{
			udfJson = new JSONObject().put("additional_field", getFieldJson(udfFieldObj.getColumnAliasesId()));
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Additional field not read", ex);
			setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
			return false;
		}
	}

	/** The fields of the module's tables (all the modules' for "general"), in the order they were added. */
	public boolean viewAllUDF()
	{
		try
		{
			Criteria criteria = null;
			ArrayList tables = populateListFromJsonArray(getUdfEntityJson(entity_Name).optJSONArray("tables"));
			if (!tables.isEmpty())
			{
				criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tables.toArray(), QueryConstants.IN);
			}
			JSONArray fields = new JSONArray();
			Iterator rows = getFieldRows(criteria).getRows("ColumnAliases");
			while (rows.hasNext())
			{
				fields.put(toFieldJson((Row) rows.next()));
			}
			udfJson = new JSONObject().put("additional_fields", fields);
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Additional fields not listed", ex);
			setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
			return false;
		}
	}

	/**
	 * The result: status success with the field(s) under UDFJson (none for a delete) and the field's id as entityId,
	 * else status error with the message key of the refusal and its parameters.
	 */
	public JSONObject constructAPIResponse()
	{
		JSONObject response = new JSONObject();
		String messageKey = udfFieldObj.getResponseObj().getMessageKey();
		if (messageKey == null && udfJson != null)
		{
			response.put("status", "success");
			response.put("message", "sdp.admin.udf." + udfFieldObj.getOperation() + ".success");
			response.put("UDFJson", udfJson);
		}
		else
		{
			response.put("status", "error");
			response.put("message", messageKey == null ? "sdp.admin.udf.unexpected.error" : messageKey);
			List params = udfFieldObj.getResponseObj().getParamsList();
			if (params != null)
			{
				response.put("paramList", new JSONArray(params));
			}
		}
		if (udfFieldObj.getColumnAliasesId() != null)
		{
			response.put("entityId", udfFieldObj.getColumnAliasesId().toString());
		}
		return response;
	}

	// ---- the stores

	private DataObject getFieldRows(Criteria criteria) throws Exception
	{
		Criteria udf = new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), Boolean.TRUE, QueryConstants.EQUAL);
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ColumnAliases"));
		query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		query.setCriteria(criteria == null ? udf : udf.and(criteria));
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	private JSONObject getFieldJson(Long columnAliasesId) throws Exception
	{
		DataObject stored = getFieldRows(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, QueryConstants.EQUAL));
		return toFieldJson(stored.getFirstRow("ColumnAliases"));
	}

	/** A field as the v2 API gives it. */
	private JSONObject toFieldJson(Row row) throws Exception
	{
		JSONObject field = new JSONObject();
		field.put("id", row.get("COLUMNALIASESID").toString());
		field.put("name", row.get("ALIASNAME"));
		field.put("field_type", row.get("FIELD_TYPE"));
		field.put("column_name", row.get("COLUMNNAME"));
		field.put("field_key", "udf_fields." + String.valueOf(row.get("COLUMNNAME")).toLowerCase());
		JSONObject module = udfFieldObj.getModuleJSON((String) row.get("TABLENAME"));
		field.put("module", module.getString("module"));
		field.put("sub_module", "null".equals(module.getString("sub_module")) ? JSONObject.NULL : module.getString("sub_module"));
		field.put("description", row.get("COLUMNDESC") == null ? JSONObject.NULL : row.get("COLUMNDESC"));
		field.put("default_value", row.get("DEFAULT_VALUE") == null ? JSONObject.NULL : row.get("DEFAULT_VALUE"));
		field.put("isPII", Boolean.TRUE.equals(row.get("IS_PII")));
		field.put("encrypt_field", Boolean.TRUE.equals(row.get("IS_ENCRYPTED")));
		JSONArray values = new JSONArray();
		Criteria ofField = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), row.get("TABLENAME"), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), row.get("COLUMNNAME"), QueryConstants.EQUAL));
		Iterator options = DataAccessUtil.getInstance().get("UDF_PickListValues", ofField).getRows("UDF_PickListValues");
		while (options.hasNext())
		{
			values.put(((Row) options.next()).get("VALUE"));
		}
		if (values.length() > 0)
		{
			field.put("allowed_values", values);
		}
		return field;
	}

	/** The field's ColumnAliases row; its id goes into the details. */
	public boolean addColumnAliasesEntry()
	{
		try
		{
			DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("ColumnAliases");
			row.set("TABLENAME", udfTableObj.getTableNameForUDF());
			row.set("COLUMNNAME", udfFieldObj.getColumnname());
			row.set("IS_UDF", Boolean.TRUE);
			setFieldValues(row);
			dobj.addRow(row);
			dobj = DataAccessUtil.getInstance().add(dobj);
			udfFieldObj.setColumnAliasesId((Long) dobj.getFirstValue("ColumnAliases", "COLUMNALIASESID"));
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Additional field's row not added", ex);
			setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
			return false;
		}
	}

	private void setFieldValues(Row row)
	{
		row.set("ALIASNAME", udfFieldObj.getAliasname());
		row.set("ADMINLABEL", udfFieldObj.getAdminLabel());
		row.set("FIELD_TYPE", udfFieldObj.getFieldtype());
		row.set("COLUMNDESC", udfFieldObj.getDescription());
		row.set("DEFAULT_VALUE", udfFieldObj.getDefaultValue());
		row.set("IS_COMMON", udfFieldObj.isIscommon());
		row.set("IS_PII", udfFieldObj.getIsPII());
		row.set("IS_ENCRYPTED", udfFieldObj.getIsEncrypted());
		row.set("ONLY_NUMERIC", udfFieldObj.getOnly_numbers());
		row.set("FIXED_LENGTH", udfFieldObj.getLength());
		row.set("ENTITY_ID", udfFieldObj.getEntityId());
	}

	protected boolean updateColumnAliasesEntry()
	{
		try
		{
			DataObject dobj = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(), QueryConstants.EQUAL));
			Row row = dobj.getFirstRow("ColumnAliases");
			int length = udfFieldObj.getLength();
			if (length < 0)
			{
				udfFieldObj.setLength(row.get("FIXED_LENGTH") == null ? -1 : ((Number) row.get("FIXED_LENGTH")).intValue());
			}
			setFieldValues(row);
			dobj.updateRow(row);
			DataAccessUtil.getInstance().update(dobj);
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Additional field's row not updated", ex);
			setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
			return false;
		}
	}

	protected boolean deleteColumnAliasesEntry()
	{
		try
		{
			DeleteQueryImpl delete = new DeleteQueryImpl("ColumnAliases");
			delete.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfFieldObj.getColumnAliasesId(), QueryConstants.EQUAL));
			DataAccessUtil.getInstance().delete(delete);
			return true;
		}
		catch (Exception ex)
		{
			LOGGER.log(Level.WARNING, "Additional field's row not deleted", ex);
			setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
			return false;
		}
	}

	private Criteria pickListCriteria()
	{
		return new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), udfTableObj.getTableNameForUDF(), QueryConstants.EQUAL).and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), udfFieldObj.getColumnname(), QueryConstants.EQUAL));
	}

	private void savePickListValues() throws Exception
	{
		ArrayList values = udfFieldObj.getPickListValues();
		if (values == null || values.isEmpty())
		{
			return;
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		for (int i = 0; i < values.size(); i++)
		{
			Row row = new Row("UDF_PickListValues");
			row.set("TABLENAME", udfTableObj.getTableNameForUDF());
			row.set("COLUMNNAME", udfFieldObj.getColumnname());
			row.set("VALUE", String.valueOf(values.get(i)));
			row.set("VALUE_INDEX", i + 1);
			row.set("FIELD_ID", udfFieldObj.getColumnAliasesId());
			dobj.addRow(row);
		}
		DataAccessUtil.getInstance().add(dobj);
	}

	private void deletePickListValues() throws Exception
	{
		DeleteQueryImpl delete = new DeleteQueryImpl("UDF_PickListValues");
		delete.setCriteria(pickListCriteria());
		DataAccessUtil.getInstance().delete(delete);
	}
}
