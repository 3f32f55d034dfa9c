/*
 * Extends the shared additional-field handler with two extra checks and a sync step. The name
 * check also rejects an alias that already has a ColumnAliases row in the field's table. Add and
 * update init reject a default value longer than 250 characters. Each successful add, update or
 * delete of a column alias is followed by the matching add, update or delete of a custom filter
 * metadata entry. That entry is keyed by "udf_fields.<api name>_<column alias id>", and when the
 * filter step fails the whole operation reports failure.
 */
package com.calvodex.servicedesk.additionalfields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterMetaDataUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomFieldType;

import java.util.Arrays;

public class CommonAdditionalFieldHandler extends AdditionalFieldHandler{
	

	public CommonAdditionalFieldHandler(AdditionalFieldDetails udfObject,String entity_name) {
		super(udfObject,entity_name);
	}

	@Override
	public boolean isUdfNameAvailable(){
		// The duplicate-alias lookup runs only after the base checks pass, so a base failure keeps
		// its own response.
		if(super.isUdfNameAvailable())
		{
			try
			{
				/*Validating the column alias. Not allowed if the udf entry already exists. Since aliasname and tablename for an UDF is unique.*/
				DataObject udfDob = ServiceDeskUtil.getInstance().getUDFDO(udfTableObj.getTableNameForUDF());
				Criteria crit = new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), udfFieldObj.getAliasname(), QueryConstants.EQUAL,false);
				// Any row with this alias in the field's UDF data object means the name is taken.
				Row udfRow= udfDob.getRow("ColumnAliases", crit);
				if(udfRow!=null)
				{
					setResponseObj("sdp.admin.udf.aliasname.duplicate.msg", "Error", null, null);
					return false;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Any lookup failure counts as unavailable, with a generic error response instead
				// of the duplicate message.
				setResponseObj("sdp.admin.udf.unexpected.error", "Error", null, null);
				return false;
			}
			return true;
		}
		return false;
	}
	
	@Override
	protected void initAddUdf()
	{
		super.initAddUdf();
		// The base init runs first; this check can then turn a successful init into a failure. The
		// message arguments name the default-value field and the 250 limit.
		if(udfFieldObj.getDefaultValue().length() > 250) {
			setResponseObj("sdp.admin.udf.field.length.msg", "Error", Arrays.asList(new String[]{"sdp.admin.customfields.default" , "250"}) ,null);
			setInitSuccessful(false);
		}
	}
	protected int maxUDFCount()
	{
		// The limit is read as a string per entity and parsed, so a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(CommonUtil.getMaxUDFCount(getEntity_Name()));
	}
	@Override
	protected void initUpdateUdf() {
		super.initUpdateUdf();
		if(udfFieldObj.getDefaultValue().length() > 250) {
			setResponseObj("sdp.admin.udf.field.length.msg", "Error", Arrays.asList(new String[]{"sdp.admin.customfields.default" , "250"}) ,null);
			setInitSuccessful(false);
		}
	}
	
	@Override
	public boolean addColumnAliasesEntry()
	{
		boolean isSuccess = super.addColumnAliasesEntry();
		
		/* Add UDF to Filter Criteria */
		if(isSuccess) {
			// The filter entry is written only after the alias row is stored.
			CustomFieldType fieldType = CustomFieldType.getFieldType(udfFieldObj.getFieldtype());
			String referEntity = "";
			
			String tableName = udfTableObj.getTableNameForUDF();
			String columnName = udfFieldObj.getColumnname();

			// The reference entity is chosen by field type: "ReferEntity_Time" for date-time,
			// "udf#<table>#<column>" for pick lists and multi-selects (table T with column C gives
			// "udf#T#C"), and an empty string for all other types.
			if(fieldType == CustomFieldType.DATE_TIME) {
				referEntity = "ReferEntity_Time";
			}
			else if(fieldType == CustomFieldType.PICK_LIST || fieldType == CustomFieldType.MULTI_SELECT) {
				referEntity = "udf#" +tableName+ "#" +columnName;
			}
			 
			String apiFieldName = "udf_fields." + fieldType.getApiName()+ "_" + udfFieldObj.getColumnAliasesId();
			// The filter result replaces isSuccess, so a stored alias whose filter entry fails
			// still returns false. The column reference is "table:column".
			isSuccess = CustomFilterMetaDataUtil.getInstance().addNewCustomMetaDataEntry(getEntity_Name(), apiFieldName, udfFieldObj.getAliasname(), tableName +":"+ columnName , referEntity, getEntityTypeForFilter(udfFieldObj.getFieldtype()));
		}
		
		return isSuccess;
	}
	
	/**
	 * Maps the raw field type string to a filter value type, defaulting to "text".
	 */
	private String getEntityTypeForFilter(String fieldType) {
		String entityType = "text";
		
		// These are substring tests checked in order, so a type containing "Numeric" maps to
		// "long" before the other checks run. Pick List and MultiSelect need exact matches.
		if(fieldType.contains("Numeric")) {
			entityType = "long";
		}else if(fieldType.contains("Decimal")) {
			entityType = "double";
		}else if(fieldType.contains("Date/Time")) {
			entityType = "date";
		}else if(fieldType.equals("Pick List") || fieldType.equals("MultiSelect")) {
			entityType = "select";
		}
		
		return entityType;
	}
	
	@Override
	protected boolean updateColumnAliasesEntry()
	{
		boolean isSuccess = super.updateColumnAliasesEntry();
		if(isSuccess) {
			CustomFieldType fieldType = CustomFieldType.getFieldType(udfFieldObj.getFieldtype());
			 
			String apiFieldName = "udf_fields." + fieldType.getApiName()+ "_" + udfFieldObj.getColumnAliasesId();
			// Only the display alias is pushed to the filter entry, which is found by the same api
			// field name as when it was added.
			isSuccess = CustomFilterMetaDataUtil.getInstance().updateCustomMetaDataEntry(getEntity_Name(), apiFieldName, udfFieldObj.getAliasname());
		}
		
		return isSuccess;
	}

	@Override
	protected boolean deleteColumnAliasesEntry() {
		boolean isSuccess = super.deleteColumnAliasesEntry();
		if(isSuccess) {
			CustomFieldType fieldType = CustomFieldType.getFieldType(udfFieldObj.getFieldtype());
			 
			String apiFieldName = "udf_fields." + fieldType.getApiName()+ "_" + udfFieldObj.getColumnAliasesId();
			// The api field name is rebuilt from the field type and column alias id, so both must
			// match the values used on add.
			isSuccess = CustomFilterMetaDataUtil.getInstance().deleteCustomMetaDataEntry(getEntity_Name(), apiFieldName);
		}
		
		return isSuccess;
	}
}
