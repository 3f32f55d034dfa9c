/*
 * Adds or removes the allowed options of a custom field, identified by the COLUMNALIASESID passed
 * as the entity ID. performOperation reaches handlePickListValues, which checks the ID against the
 * cached field definitions, checks the table prefix and the field type, then loads the existing
 * UDF_PickListValues rows for that table and column. The "add" operation appends sanitized,
 * non-duplicate values with rising VALUE_INDEX and caps non-Pick List types by a global config
 * limit. Any other operation deletes the named values, keeping at least one, and renumbers the
 * remaining undeleted rows from 1. A ServiceDeskException becomes an error status and the response
 * is built at once.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.additional_fields;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.servlet.SDPAPIResponseConstructor;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class UDFAllowedValuesExecutor extends SDPAPIV2ModuleExecutor{
	SDResourceBundle bnd;
	private static String syncUDFActions = "Sync";
	private static MessageUtil messageUtil = MessageUtil.getInstance();
	private static Logger logger = Logger.getLogger(UDFAllowedValuesExecutor.class.getName());
	private static UDFAllowedValuesExecutor udf = null;
	/**
	 * Keys are exact field types whose option count is capped; the value names the
	 * MAX_OPTIONS_ALLOWED config entry read when adding, and Pick List has no entry because it is
	 * not capped.
	 */
	public static final Map<String, String> FIELD_TYPE_MAP = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("Radio", "Radio_Additional_Field");
            put("MultiSelect", "Multi_Select_Additional_Field");
            put("CheckBox", "CheckBox_Additional_Field");
        }
    });
	public UDFAllowedValuesExecutor(SDPAPIForm apiForm) throws Exception{
		super(apiForm);
		Long userid = apiForm.getTechnicianID();
		bnd = new SDResourceBundle(userid);
	}
	/**
	 * Creates an instance on the first call and stores it in a static field, so later calls return
	 * that first instance, which is bound to the form it was built with.
	 */
	public UDFAllowedValuesExecutor getInstance() throws Exception{
		if(udf == null){
			udf = new UDFAllowedValuesExecutor(apiForm);
		}
		return udf;
	}


	@Override
	public String[] getDefaultFields() {
		String[] defaultFields = new String[]{};
		return defaultFields;
	}

	@Override
	public Object performOperation() throws Exception {
		SDRequestWrapper requestWrapper = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm); 
		invokeServerLogic(requestWrapper);
		return null;
	}

	public void invokeServerLogic(SDRequestWrapper requestWrapper) throws Exception {
		handlePickListValues(apiForm);
	}

	@Override
	public String getSingularModuleName() throws Exception {
		return "udf__field";
	}

	public List getMandatoryInputFields() throws Exception {
		List mandatoryFields = new ArrayList();
		return mandatoryFields;
	}

	@SuppressWarnings("rawtypes")
	public Map getFieldTypeMap() throws Exception{
		Map attributeToType = new HashMap();
		attributeToType.put("allowed_values", "String_Array"); 
		return attributeToType;
	}

	private void handlePickListValues(SDPAPIForm apiForm) throws Exception{
		String operartion = apiForm.getOperationName();	
		try {
			Long columnAliasId = apiForm.getEntityID();

			Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, QueryConstants.EQUAL);		
			// The ID is looked up in the cached UDF DataObject rather than by a database query.
			DataObject udfDo = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
			DataObject dob = udfDo.getDataObject("ColumnAliases", criteria);

			//confirm that this is an udf id in ColumnAliases table 	
			if(!dob.containsTable("ColumnAliases") || dob.size("ColumnAliases") <= 0){
				throw messageUtil.constructSDException("column.alias.id.not.exists"); 
			}
			//confirm that the tablename is Request fields or Workorder fields else throw exception
			Row columnAliasRow = dob.getFirstRow("ColumnAliases");
			String tableName = (String)columnAliasRow.get("TABLENAME");
			// Only tables starting with one of these four prefixes qualify; any other table gets
			// the same not-exists error as an unknown ID.
			if(!tableName.startsWith("WorkOrder_Fields") && !tableName.startsWith("WorkOrder_Multi_Fields") && !tableName.startsWith("ServiceCatalog_Fields") && !tableName.startsWith("ServiceReq")){
				//invalid ID
				throw messageUtil.constructSDException("column.alias.id.not.exists");
			}
			//get the fieldtype , if the type does not support allowed values then throw exception.
			String columnName = (String)columnAliasRow.get("COLUMNNAME");
			String fieldType = (String)columnAliasRow.get("FIELD_TYPE");
			// Matching is by substring, so any type name containing one of these four words is
			// accepted.
			if(!fieldType.contains("Pick List")  && !fieldType.contains("Radio") && !fieldType.contains("CheckBox") && !fieldType.contains("MultiSelect")){
				throw messageUtil.constructSDException("allowed.values.not.supported");
			}
			//get pick list values
			Criteria pickCrit = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
			pickCrit = pickCrit.and(new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL));

			// Values are read from udf__fields.allowed_values, with each element an object whose
			// name holds the option text.
			JSONArray pickListValues = apiForm.getAPIInputData().optJSONObject("udf__fields").getJSONArray("allowed_values");
			int size = pickListValues.length();

			SelectQuery pickSql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
			pickSql.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
			pickSql.setCriteria(pickCrit);
			DataObject pickDo = DataAccessUtil.getInstance().get(pickSql);
			// The next index is the existing row count plus one. For example, 3 rows give new
			// indexes 4, 5 and so on, and no rows gives 1. This query does not filter on
			// IS_DELETED.
			int currentsize = 1;
			if(pickDo.containsTable("UDF_PickListValues") && pickDo.size("UDF_PickListValues") > 0){
				currentsize = pickDo.size("UDF_PickListValues")+1;
			}
			if(operartion.equalsIgnoreCase("add")){
				// Pick List uses 0 as a placeholder because both cap checks skip it; other types
				// read their limit under the FIELD_TYPE_MAP key for the exact type.
				int size1 = fieldType.equalsIgnoreCase("Pick List") ? 0 : Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_ALLOWED",FIELD_TYPE_MAP.get(fieldType)));
				// A field that is already exactly at its cap is rejected before anything is added.
				if(!fieldType.equalsIgnoreCase("Pick List") && (pickDo.size("UDF_PickListValues") == size1)) {
					throw messageUtil.constructSDException("apicodes.17005"); //reached max allowed values
				}
				for(int i=0; i< size; i++){
					String value = pickListValues.getJSONObject(i).optString("name");
					// Replacing < > characters
					value = value.replace("<", " ");
					value = value.replace(">", " ");
					if(fieldType.equals("MultiSelect") || fieldType.equals("CheckBox")){
						value = value.replace(";", " ");
					}
					value = value.trim();
					if(!value.isEmpty()) {
						Criteria selCrit = pickCrit.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"),value, QueryConstants.EQUAL, Boolean.TRUE.booleanValue()));
						// New rows are added to pickDo, so a value repeated within the same
						// request also matches here and is added only once.
						Row row = pickDo.getRow("UDF_PickListValues",selCrit);
						if(row == null){
							row = new Row("UDF_PickListValues");
							row.set("TABLENAME", tableName);
							row.set("COLUMNNAME", columnName);
							row.set("VALUE", value);
							row.set("VALUE_INDEX", currentsize++);
							pickDo.addRow(row);
						}
					}	
				}	
				// The cap is checked again after adding. For example, with a cap of 5, 4 existing
				// rows and 2 new values, the count becomes 6 and the whole batch is rejected
				// before anything is saved.
				if(!fieldType.equalsIgnoreCase("Pick List") &&  (pickDo.size("UDF_PickListValues")> size1)) {
					throw messageUtil.constructSDException("apicodes.17005");
				}
				// All new rows are saved by this single update.
				ResourcesUtil.getInstance().update(pickDo);
				apiForm.addOperationStatus(apiForm.getEntityID().toString(),messageUtil.constructMSGForm("success", "success"));
			}
			else
			{
				List<String> deleteList = new ArrayList<>();
				for(int i=0; i< size; i++){
					// Delete names are used as given, without the sanitizing applied when adding.
					String value = pickListValues.getJSONObject(i).optString("name");
					deleteList.add(value);
				}
				int size1 = pickDo.size("UDF_PickListValues");
				Criteria selCrit = pickCrit.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"),deleteList.toArray(), QueryConstants.IN, Boolean.TRUE.booleanValue()));
				DataObject do2=pickDo.getDataObject("UDF_PickListValues",selCrit);
				int size2=do2.size("UDF_PickListValues");
				// A request that matches every existing option is rejected. For example, deleting
				// 3 of 3 options fails, while deleting 2 of 3 goes ahead.
				if(size2 == size1) {
					throw messageUtil.constructSDException("field.atleast.one.option"); //atleast one is mandatory
				}
				ResourcesUtil.getInstance().delete(selCrit);
				// The remaining undeleted rows are re-read in VALUE_INDEX order and renumbered
				// from 1 to close gaps. For example, indexes 1, 3, 4 become 1, 2, 3.
				SelectQuery pickSQL = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
				pickSQL.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
				Criteria UDFPickListCriteria = new Criteria(new Column("UDF_PickListValues", "TABLENAME"), tableName, QueryConstants.EQUAL);
				UDFPickListCriteria = UDFPickListCriteria.and(new Criteria(new Column("UDF_PickListValues", "COLUMNNAME"), columnName, QueryConstants.EQUAL));
				UDFPickListCriteria = UDFPickListCriteria.and(new Criteria(new Column("UDF_PickListValues", "IS_DELETED"), false, QueryConstants.EQUAL));
				pickSQL.addSortColumn(new SortColumn("UDF_PickListValues", "VALUE_INDEX", true));        	
				pickSQL.setCriteria(UDFPickListCriteria);
				DataObject pickDO = DataAccessUtil.getInstance().get(pickSQL);
				if (pickDO != null) {
					Iterator pickIter = pickDO.getRows("UDF_PickListValues");  
					int start = 1;
					while(pickIter.hasNext()){
						Row pickRow = (Row) pickIter.next();
						pickRow.set("VALUE_INDEX", start);
						start+=1;
						pickDO.updateRow(pickRow);
					}               
					ResourcesUtil.getInstance().update(pickDO);
				}

				apiForm.addOperationStatus(apiForm.getEntityID().toString(),messageUtil.constructMSGForm("success", "success"));
			}
		} 
		catch (ServiceDeskException e) {
			e.printStackTrace();
			// The exception's message key becomes the error status, and the response is built
			// here; exceptions of other types propagate to the caller.
			apiForm.addOperationStatus(apiForm.getEntityID().toString(),messageUtil.constructMSGForm("error", e.getStatusMessageForm().getMessageKey(), null, null) );
			SDPAPIResponseConstructor.getInstance().invokeResponseConstruction(apiForm);
		}
	}

}
