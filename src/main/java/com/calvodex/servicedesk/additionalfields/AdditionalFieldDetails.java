package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * An additional field as the v2 API and the admin pages give it (its module, name, type, column,
 * constraints, options...) and the message its handler answers (getResponseObj: a message key
 * once something is refused).
 */
public class AdditionalFieldDetails
{
	private String module;
	private String subModule;
	private String operation;
	private String aliasname;
	private String fieldtype;
	private String datatype;
	private String columnname;
	private String adminLabel;
	private String description;
	private String defaultValue = "";
	private int length = -1;
	private Boolean only_numbers = Boolean.FALSE;
	private ArrayList pickListValues;
	private boolean picklist_sorted;
	private boolean iscommon;
	private Long entityId;
	private Long columnAliasesId;
	private Boolean isPII = Boolean.FALSE;
	private Boolean isEncrypted = Boolean.FALSE;
	private String udfType = "UDF";
	private JSONObject listViewInfo;
	private ArrayList updatedParams = new ArrayList();
	private StatusMessageForm responseObj = new StatusMessageForm();

	public String getModule() { return module; }
	public void setModule(String module) { this.module = module; }
	public String getSubModule() { return subModule; }
	public void setSubModule(String subModule) { this.subModule = subModule; }
	public String getOperation() { return operation; }
	public void setOperation(String operation) { this.operation = operation; }
	public String getAliasname() { return aliasname; }
	public void setAliasname(String aliasname) { this.aliasname = aliasname; }
	public String getFieldtype() { return fieldtype; }
	public void setFieldtype(String fieldtype) { this.fieldtype = fieldtype; }
	public String getDatatype() { return datatype; }
	public void setDatatype(String datatype) { this.datatype = datatype; }
	public String getColumnname() { return columnname; }
	public void setColumnname(String columnname) { this.columnname = columnname; }
	public String getAdminLabel() { return adminLabel; }
	public void setAdminLabel(String adminLabel) { this.adminLabel = adminLabel; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getDefaultValue() { return defaultValue; }
	public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue == null ? "" : defaultValue; }
	public int getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	public Boolean getOnly_numbers() { return only_numbers; }
	public void setOnly_numbers(Boolean only_numbers) { this.only_numbers = only_numbers; }
	public ArrayList getPickListValues() { return pickListValues; }
	public void setPickListValues(ArrayList pickListValues) { this.pickListValues = pickListValues; }
	public boolean isPicklist_sorted() { return picklist_sorted; }
	public void setPicklist_sorted(boolean picklist_sorted) { this.picklist_sorted = picklist_sorted; }
	public boolean isIscommon() { return iscommon; }
	public void setIscommon(boolean iscommon) { this.iscommon = iscommon; }
	public Long getEntityId() { return entityId; }
	public void setEntityId(Long entityId) { this.entityId = entityId; }
	public Long getColumnAliasesId() { return columnAliasesId; }
	public void setColumnAliasesId(Long columnAliasesId) { this.columnAliasesId = columnAliasesId; }
	public Boolean getIsPII() { return isPII; }
	public void setIsPII(Boolean isPII) { this.isPII = Boolean.TRUE.equals(isPII); }
	public Boolean getIsEncrypted() { return isEncrypted; }
	public void setIsEncrypted(Boolean isEncrypted) { this.isEncrypted = Boolean.TRUE.equals(isEncrypted); }
	public String getUDFType() { return udfType; }
	public void setUDFtype(String udfType) { this.udfType = udfType; }
	public JSONObject getListViewInfo() { return listViewInfo; }
	public void setListViewInfo(JSONObject listViewInfo) { this.listViewInfo = listViewInfo; }
	/** The attributes an update changed (aliasName, description, defaultValue, pickListValues...). */
	public ArrayList getUpdatedParams() { return updatedParams; }
	public StatusMessageForm getResponseObj() { return responseObj; }

	/** Records why the field is refused: the message's key, its kind (Error...), its parameters. */
	public void setResponseObj(String msgKey, String statusType, List params, Object[] concatParams)
	{
		responseObj.setMessageKey(msgKey);
		responseObj.setStatusType(statusType);
		responseObj.setParamsList(params == null ? null : new ArrayList(params));
		responseObj.setConcatParams(concatParams);
	}

	/** Nothing in the input was refused. */
	public boolean isValidFormForAdd()
	{
		return responseObj.getMessageKey() == null;
	}

	/** The server's name of a field type the client gives in lower case ("pick list" is "Pick List"); null when unknown. */
	public String convertFieldTypeToServerParam(String fieldType)
	{
		for (String type : new String[] {"Single Line", "Multi Line", "Pick List", "Radio", "MultiSelect", "CheckBox", "Numeric", "Decimal", "Date/Time"})
		{
			if (type.equalsIgnoreCase(fieldType))
			{
				return type;
			}
		}
		return null;
	}

	/** The column's data type of a field type (CHAR, LONG, DATE, DOUBLE); null for an unknown one. */
	public String getFieldDataType(String fieldType)
	{
		if ("Numeric".equals(fieldType))
		{
			return "LONG";
		}
		if ("Date/Time".equals(fieldType))
		{
			return "DATE";
		}
		if ("Decimal".equals(fieldType))
		{
			return "DOUBLE";
		}
		return convertFieldTypeToServerParam(fieldType) == null ? null : "CHAR";
	}

	/** The column's size: the field type's own (250 for a line or an option, 4000 for lines, 19 for numbers and times). */
	public void setMaxSize()
	{
		CustomFieldType type = CustomFieldType.getFieldType(fieldtype);
		length = type == null ? -1 : type.getMaxLength();
	}

	/** The label the admin pages give a column: UDF_CHAR3 is Text3, UDF_LONG2 Numeric2, UDF_DOUBLE1 Decimal1, UDF_DATE4 Date4. */
	public String getAdminLabelBasedOnColumn(String column)
	{
		String[][] labels = {{"UDF_CHAR", "Text"}, {"UDF_LONG", "Numeric"}, {"UDF_DOUBLE", "Decimal"}, {"UDF_DATE", "Date"}};
		for (String[] label : labels)
		{
			if (column.startsWith(label[0]))
			{
				return label[1] + column.substring(label[0].length());
			}
		}
		return column;
	}

	/** The table of the field of that id (ColumnAliases); null when there is none. */
	public String getTableName(Long columnAliasesId) throws Exception
	{
		DataObject dobj = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, QueryConstants.EQUAL));
		return dobj.containsTable("ColumnAliases") ? (String) dobj.getFirstValue("ColumnAliases", "TABLENAME") : null;
	}

	/**
	 * The module and sub-module whose fields stand in the table: a request's (sub-module incident)
	 * or a service's (sub-module service), else the module the table belongs to, with the
	 * sub-module "null".
	 */
	public JSONObject getModuleJSON(String tableName) throws Exception
	{
		JSONObject moduleJson = new JSONObject().put("module", "request").put("sub_module", "null");
		if (tableName.startsWith("WorkOrder_"))
		{
			moduleJson.put("sub_module", "incident");
		}
		else if (tableName.startsWith("ServiceCatalog_") || tableName.startsWith("SC_"))
		{
			moduleJson.put("sub_module", "service");
		}
		else
		{
			JSONObject entities = AdditionalFieldHandler.getUdfEntities();
			for (String module : entities.keySet())
			{
				if (tableName.equalsIgnoreCase(entities.getJSONObject(module).optString("table")))
				{
					moduleJson.put("module", module);
				}
			}
		}
		return moduleJson;
	}
}
