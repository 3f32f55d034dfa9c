/*
 * Adds history recording and listing, user-defined field loading, allowed-values queries, search
 * criteria for reference and collection fields, and the export, images and upload operations on
 * top of the inherited entity API handler. On a write, addHistoryForOperation calls getDiff and
 * getDiffForHtmlField to collect FieldDiff entries, then fillHistoryRow and fillHistoryDiffRow add
 * history and diff rows to the same DataObject that the caller saves. On a read, handleHistoryGet
 * runs one query for a page of distinct history ids and a second query for the full rows of those
 * ids. The historyColumns and historyDiffColumns maps link API field names to history columns, and
 * the write, filter and sort code all use them. Many protected methods only return a default value
 * (false, null, the input unchanged) so that subclasses can override them.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.v3api.utils.ExportUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultEntityHandler extends PreDefaultEntityHandler {

	/**
	 * Modules for which getCriteriaForFilter resolves a saved list-view filter; for any other
	 * module it returns null without looking at filterBy.
	 */
	private static final List<String> CUSTOMFILTERMODULES = new ArrayList<String>(Arrays.asList(new String[] { "project", "task", "change" })); 
	/**
	 * Maps the API keys of a history diff entry to columns of the entity's history diff table.
	 * fillHistoryDiffRow uses it to write rows and getHistoryFilterCriteria uses it to search
	 * them; the two encrypted keys receive the values of fields stored in SCHAR columns.
	 */
	protected Map<String, String> historyDiffColumns;

	public DefaultEntityHandler(Entity entity) {
		super(entity);

		// historyColumns is inherited and filled here. getHistoryFilterCriteria resolves search
		// fields through it, and getHistorySortColumn rejects any sort field missing from it
		// except "time".
		historyColumns = new HashMap<>();
		historyColumns.put("id", "HISTORYID");
		historyColumns.put("operation", "OPERATION");
		historyColumns.put("time", "OPERATIONTIME");
		historyColumns.put("by", "OPERATIONOWNERID");

		historyDiffColumns = new HashMap<>();
		historyDiffColumns.put("field", "COLUMNNAME");
		historyDiffColumns.put("old_value", "PREV_VALUE");
		historyDiffColumns.put("new_value", "CURRENT_VALUE");
		historyDiffColumns.put("old_encrypted_value", "PREV_ENCRYPTED_VALUE");
		historyDiffColumns.put("new_encrypted_value", "CURRENT_ENCRYPTED_VALUE");
	}

	/**
	 * Builds the DataObject through the parent handler, then may also write the grandparent's id
	 * into a mapping row. This happens only when a navigation context exists and
	 * isGrandparentMappingNeeded returns true, which the default in this class never does.
	 */
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {

		DataObject entityDO = super.convertToDO(apiRequest);

		if(apiRequest.navigationInfo != null) {
			//add Grand parent mapping
			if(isGrandparentMappingNeeded(apiRequest.navigationInfo)) {

				//get - parent navigation info
				NavigationInfo parentNaviInfo = apiRequest.navigationInfo.getGrandParentInfo();
				//get referring field - to update parent mapping
				Field referringField = apiRequest.navigationInfo.getRefField();
				Row row = null;
				String gpMappingTable = null;
				String parrentMappingTable = referringField.getTableName();
				Long gpEntityId = parentNaviInfo.getParentId();
				Entity gpEntity = parentNaviInfo.getParentEntity();
				// A null result means this entity has no relationship field to the grandparent,
				// and the DataObject is returned without any mapping row.
				Field gpReferringField = EntityFields.getRelationshipField(entity, gpEntity);

				if(gpReferringField != null) {
					gpMappingTable = gpReferringField.getTableName();

					//change the column value if there are any rows in DO.
					if((parrentMappingTable.equals(gpMappingTable)) && (entityDO.containsTable(gpMappingTable))) {
						row = entityDO.getFirstRow(gpMappingTable);
						row.set(gpReferringField.getColumnName(), gpEntityId);
						entityDO.updateRow(row);
					}
					else {
						row = new Row(gpMappingTable);
						row.set(gpReferringField.getColumnName(), gpEntityId);
						SDPersonalityUtil.addChildRowIntoDO(entityDO, row);
					}

				}
			}
		}

		return entityDO;
	}

	/**
	 * Subclass hook for convertToDO; the default false means no grandparent mapping row is ever
	 * added.
	 */
	protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo) {
		return false;
	}

	/**
	 * Writes a system log entry only when the entity has system logging enabled. ADD maps to
	 * action 1, UPDATE to 2 and DELETE to 3, and any other operation keeps 0. getSysLogInfo
	 * supplies the module, sub-module, message and cause strings.
	 */
	protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> diff) {
		if (entity.isSysLogEnabled()) {
			int action = 0;
			switch (operation) {
			case ADD:
				action = 1;
				break;
			case UPDATE:
				action = 2;
				break;
			case DELETE:
				action = 3;
				break;
			default:
				break;
			}
			HashMap<String, String> sysLogInfo = getSysLogInfo(resultJSON, operation, diff);
			String module = sysLogInfo.get("module");
			String subModule = sysLogInfo.get("sub_module");
			String message = sysLogInfo.get("message");
			String cause = sysLogInfo.get("cause");

			ErrorLogUtil.getInstance().populateSystemLog(module, subModule, message, cause, 2,
					action);
		}
	}

	/**
	 * Returns the dynamic fields of a UDF holder field, cached under entity name plus "_" plus
	 * holder name (entity "request" with holder "udf_fields" gives "request_udf_fields"). On a
	 * cache miss the loader is picked by getUDFConfigTable, and the names of the tables read are
	 * stored with the cache entry. If the config table is neither known value, fields stays null
	 * and null is stored and returned.
	 */
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		Map<String, Field> fields = null;

		String cachekey = udfHolder.getEntity().getName() + "_" + udfHolder.getName();

		String module = udfHolder.getUdfModuleName();
		// The holder's module name is mapped through MDHSettings before it selects the config
		// table and before it is used as the ColumnAliases TABLENAME.
		module = MDHSettings.getInstance().getDynamicTableName(module);
		String tableName = getUDFConfigTable(module);
		fields = (LinkedHashMap<String, Field>) CacheUtil.getFromCache(cachekey, null);

		if (fields == null) {
			List<String> tableList = new ArrayList<>(2);

			if (tableName.equals("COLUMNALIASES")) {
				tableList.add("ColumnAliases");
				tableList.add("UDF_PickListValues");

				fields = getDynamicFieldsForTable(udfHolder, module);
			} else if (tableName.equals("CUSTOMMODULES")) {
				tableList.add("TemplateFields");
				tableList.add("CustomFieldDefinition");
				tableList.add("CustomPickListValues");

				fields = getDynamicFieldsForTemplate(udfHolder);
			}

			CacheUtil.addToCache(cachekey, null, fields, tableList);
		}

		return fields;
	}

	/**
	 * Default config source for dynamic fields. Returning "COLUMNALIASES" makes getDynamicFields,
	 * getAllowedValues and getTableListForMetaInfoCache use the alias tables, and "CUSTOMMODULES"
	 * switches all three to template-based custom fields.
	 */
	public String getUDFConfigTable(String module) {
		return "COLUMNALIASES";
	}

	/**
	 * Builds one DynamicField for each ColumnAliases row of the table, in COLUMNNAME order because
	 * getUDFFieldDetails sorts on that column. The field name joins the type's API name and the
	 * row id, so an API name "txt" with id 301 gives "txt_301". The LinkedHashMap keeps that order
	 * for callers.
	 */
	protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder, String udfTableName)
			throws Exception {
		LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap<>();

		DataObject dob = getUDFFieldDetails(udfTableName);

		if (dob.containsTable("ColumnAliases")) {
			Iterator<Row> udfRows = dob.getRows("ColumnAliases");

			while (udfRows.hasNext()) {
				Row row = udfRows.next();

				Long id = (Long) row.get("COLUMNALIASESID");
				String fieldType = (String) row.get("FIELD_TYPE");
				CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
				String name = cusFieldType.getApiName() + "_" + id;

				JSONObject fieldJson = new JSONObject();

				fieldJson.put("name", name);
				fieldJson.put("type", cusFieldType.getApiType());
				fieldJson.put("display_name", (String) row.get("ALIASNAME"));

				String tableName = (String) row.get("TABLENAME");
				String relTable =  tableName;
				String columnName = (String) row.get("COLUMNNAME");

				// When the holder has a template table, the relational mapping points at that
				// table, while the column name still comes from the alias row.
				if(udfHolder.getUdfTemplateTableName() != null)
				{
					relTable = udfHolder.getUdfTemplateTableName();
				}

				fieldJson.put("relational_mapping", relTable + "." + columnName);

				String defVal = (String) row.get("DEFAULT_VALUE");

				if ( (defVal != null) && (!"".equals(defVal)) ) {
					fieldJson.put("default", defVal);
				}

				// Allowed values are not loaded at this point; getAllowedValues fetches them for
				// each request.
				JSONArray allowedValues = null;

				if(cusFieldType.isSelectable()) {
					fieldJson.put("selectable", Boolean.TRUE);
				}

				//constraints
				Integer fixedLength = (Integer) row.get("FIXED_LENGTH");
				JSONObject constraints = new JSONObject();

				if (fixedLength > 0) {
					constraints.put("min-len", fixedLength.toString() );
					constraints.put("max-len", fixedLength.toString() );
				}

				fieldJson.put("constraints", constraints);

				DynamicField field = new DynamicField(udfHolder, fieldJson, allowedValues, id, fieldType);

				dynamicFields.put(name, field);
			}
		}

		return dynamicFields;
	}

	/**
	 * Builds dynamic fields from template field rows for the template named by the holder's UDF
	 * module name, under the fixed "admin" entity group. Each TemplateFields row is paired with
	 * the CustomFieldDefinition row that has the same FIELDID, and that row supplies the type,
	 * display name, mapping and constraints.
	 */
	protected LinkedHashMap<String, Field> getDynamicFieldsForTemplate(Field udfHolder) throws Exception {
		LinkedHashMap<String, Field> dynamicFields = new LinkedHashMap<>();
		String entGroupName = "admin";
		String templateName = udfHolder.getUdfModuleName();

		//get Custom Field - query
		DataObject dob = getDynamicFieldDetails(entGroupName, templateName);

		if (dob.containsTable("TemplateFields")) {
			Iterator<Row> udfRows = dob.getRows("TemplateFields");

			while (udfRows.hasNext()) {
				Row row = udfRows.next();

				Long id = (Long) row.get("FIELDID");
				Criteria rowCrit = new Criteria(Column.getColumn("CustomFieldDefinition", "FIELDID"), row.get("FIELDID"), 0);
				// The definition row is looked up inside the same DataObject that
				// getDynamicFieldDetails loaded, so that query must already have joined it.
				Row fieldRow = dob.getRow("CustomFieldDefinition", rowCrit);
				String fieldType = (String) fieldRow.get("FIELD_TYPE");
				CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
				String name = cusFieldType.getApiName() + "_" + id;

				JSONObject fieldJson = new JSONObject();

				fieldJson.put("name", name);
				fieldJson.put("type", cusFieldType.getApiType());
				fieldJson.put("display_name", (String) fieldRow.get("DISPLAY_NAME"));

				if(cusFieldType == CustomModuleConstants.CustomFieldType.REF_ENTITY)
				{
					//for Ref field - this attribute shud be there..
					fieldJson.put("entity", (String) fieldRow.get("REF_ENTITY"));
				}

				String relMapping = (String) fieldRow.get("RELATIONAL_MAPPING");

				fieldJson.put("relational_mapping", relMapping);

				String fieldDefVal = (String) fieldRow.get("DEFAULT_VALUE");
				String tempDefVal = (String) row.get("DEFAULT_VALUE");


				if ( (fieldDefVal != null) && (!"".equals(fieldDefVal)) ) {
					fieldJson.put("default", fieldDefVal);
				}

				// The template default is written after the field default and so replaces it:
				// field default "Low" with template default "High" gives "High", while an empty
				// template default keeps "Low".
				if ( (tempDefVal != null) && (!"".equals(tempDefVal)) ) {
					fieldJson.put("default", tempDefVal);
				}

				//collection
				fieldJson.put("collection", (Object) fieldRow.get("COLLECTION"));

				//nullable?
				fieldJson.put("nullable", (Object) row.get("MANDATORY"));

				//read only ?
				fieldJson.put("readonly", (Object) row.get("READONLY"));

				JSONArray allowedValues = null;

				if(cusFieldType.isSelectable()) {
					fieldJson.put("selectable", Boolean.TRUE);
				}

				//Putting constraints as json object in field_definition
				String constraintStr = (String) fieldRow.get("CONSTRAINTS");
				// Constraints are stored as JSON text. When the column is null no "constraints"
				// key is written, unlike the alias-table path, which always writes an object.
				if(constraintStr != null) {
					JSONObject constraints = new JSONObject(constraintStr);
					fieldJson.put("constraints", constraints);
				}

				DynamicField field = new DynamicField(udfHolder, fieldJson, allowedValues, id, fieldType);

				dynamicFields.put(name, field);
			}
		}

		return dynamicFields;
	}


	/**
	 * Left-joins the four tables through QueryConstructor and keeps only UDF definitions that are
	 * not deleted and that match the entity group and template display names. The result holds the
	 * TemplateFields and CustomFieldDefinition rows read by getDynamicFieldsForTemplate.
	 */
	public DataObject getDynamicFieldDetails(String entGroupName, String templateName) throws Exception {
		List<String> tableNames = new ArrayList<>(4);
		tableNames.add("CustomFieldDefinition");
		tableNames.add("TemplateFields");
		tableNames.add("TemplateDefinition");
		tableNames.add("EntityDefinition");

		boolean[] isLeftJoins = new boolean[tableNames.size()];
		Arrays.fill(isLeftJoins, true);

		SelectQuery query = QueryConstructor.get(tableNames, isLeftJoins, null);

		Criteria crit = new Criteria(Column.getColumn("CustomFieldDefinition", "IS_UDF"), true, 0);
		crit = crit.and(new Criteria(Column.getColumn("CustomFieldDefinition", "DELETED"), false, 0));
		crit = crit.and(new Criteria(Column.getColumn("EntityDefinition", "DISPLAY_NAME"), entGroupName, 0, false));
		crit = crit.and(new Criteria(Column.getColumn("TemplateDefinition", "DISPLAY_NAME"), templateName, 0, false));

		query.setCriteria(crit);

		return DataAccessUtil.getInstance().get(query);
	}

	/**
	 * Lists pick-list values for a selectable dynamic field, one {"name": VALUE} object per row.
	 * It applies the list's search and range and updates listInfo's row count and has-more flag.
	 * Any exception is logged and swallowed, so a caller can get null or a partly filled array.
	 */
	protected JSONArray getAllowedValues(DynamicField field, ListInfo listInfo) {
		JSONArray allowedValues = null;

		if(field.isSelectable()) {
			try
			{
				DefaultEntityHandler refEntityHandler = (DefaultEntityHandler) field.getEntity().getHandlerInstance();
				String udfConfig = refEntityHandler.getUDFConfigTable(field.getEntity().getName());
				String pickTable;
				Criteria crit;
				// The handler of the field's own entity decides the pick-list table:
				// template-based config matches by FIELDID, while alias config matches by table
				// and column name.
				if("CUSTOMMODULES".equals(udfConfig)){
					pickTable = "CustomPickListValues";
					crit = new Criteria(Column.getColumn(pickTable,"FIELDID"), field.getId(), 0);
				}
				else{
					pickTable = "UDF_PickListValues";
					String tableName = field.getTableName() ;
					// With a template table on the holder, the TABLENAME match uses the holder's
					// UDF module name instead of the field's table.
					if(field.getUdfHolder().getUdfTemplateTableName() != null)
					{
						tableName = field.getUdfHolder().getUdfModuleName();
					}

					crit = new Criteria(Column.getColumn(pickTable,"TABLENAME"), tableName, 0);
					crit = crit.and(new Criteria(Column.getColumn(pickTable,"COLUMNNAME"), field.getColumnName(), 0));
				}
				Criteria searchCrit = getSearchCriteriaForAllowedValues(listInfo, pickTable);
				if(searchCrit != null) {
					crit = crit.and(searchCrit);
				}
				SelectQuery query = QueryConstructor.get(pickTable, crit);

				// getRange comes from the parent handler; the page size it reports is used below
				// to detect more rows.
				Range range = getRange(listInfo, true);

				query.setRange(range);

				DataObject dobj = DataAccessUtil.getInstance().get(query);

				Iterator<Row> iter = dobj.getRows(pickTable);

				allowedValues = new JSONArray();

				while(iter.hasNext()) {
					Row row = iter.next();

					JSONObject allowedValueJSON = new JSONObject();
					allowedValueJSON.put("name", row.get("VALUE"));
					allowedValues.put(allowedValueJSON);
				}

				//adjust hasMoreRows
				int limit = range.getNumberOfObjects();
				int listLength = allowedValues.length();
				boolean hasMoreRows = false;
				if ( listLength == limit ){
					hasMoreRows = true;
					allowedValues.remove(listLength - 1);
					listLength -= 1;
				}
				// Results go back through the caller's listInfo as well as the returned array.
				listInfo.setHasMoreRows(hasMoreRows);
				listInfo.setRowCount(listLength);
			}
			catch (Exception e)
			{
				LOGGER.severe("Error while fetching allowed values for the field : " + field.getName() + "-->" + e.getMessage());
			}

		}

		return allowedValues;
	}

	/**
	 * Only a search on "name" has an effect; it becomes a condition on the pick-list VALUE column
	 * using comparator 12, which getHistoryFilterCriteria maps from "contains". If there are
	 * several "name" inputs, the last one wins. Without parsed search inputs it reads list_info's
	 * raw search_criteria: the first object of an array, then its "value" or else the first entry
	 * of "values". Any other field gives null.
	 */
	private Criteria getSearchCriteriaForAllowedValues (ListInfo listInfo , String pickTable )
	{
		Criteria crit = null;
		if( listInfo != null )
		{
			List<ListInfo.SearchInput> searchInputs = listInfo.getSearchInput();
			if( searchInputs != null )
			{
				for( ListInfo.SearchInput input : searchInputs )
				{
					if( "name".equals(input.getFieldName())) {
						crit = new Criteria(Column.getColumn(pickTable,"VALUE"),input.getFieldValue(), 12, false);
					}
				}
			}
			else
			{
				if(listInfo.getListInfo().has("search_criteria"))
				{
					Object searchObj = listInfo.getListInfo().get("search_criteria");
					JSONObject searchJson = searchObj instanceof JSONArray ? ((JSONArray) searchObj).getJSONObject(0) : (JSONObject) searchObj ;
					if("name".equals(searchJson.getString("field"))) {

						Object value = (searchJson.has("value")) ? (searchJson.get("value")) : searchJson.getJSONArray("values").get(0);

						crit = new Criteria(Column.getColumn(pickTable,"VALUE"),value, 12, false);

					}
				}
			}
		}



		return crit;
	}

	/**
	 * Loads every ColumnAliases column for one table name, sorted by COLUMNNAME ascending;
	 * getDynamicFieldsForTable depends on that order.
	 */
	public DataObject getUDFFieldDetails(String tableName) throws Exception
	{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		SortColumn sc = new SortColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"),true);
		sq.addSortColumn(sc);
		sq.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		Criteria c = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0);
		sq.setCriteria(c);
		return DataAccessUtil.getInstance().get(sq);
	}

	/**
	 * Turns a reference id into a display name for history. User and technician ids are returned
	 * unchanged. For other entities the id is replaced by the partial data's "name", so id 42
	 * becomes "Network" if that is its name, and the id stays as it is when there is no name.
	 */
	protected Object getNameForReferEntity(Object value, Field field) throws Exception {
		if( "user".equals( field.getRefEntityName()) || "technician".equals(field.getRefEntityName())){
			return value;
		}
		JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), (Long) value);
		if(partialData.has("name")) {
			value = partialData.get("name");
		}
		return value;
	}

	public List<FieldDiff> getFieldDifference(DataObject olddo , DataObject newdo ) throws Exception {
		return getDiff(olddo, newdo);
	}

	/**
	 * Compares each field of the entity between the old and new DataObjects and returns one
	 * FieldDiff per change; if either object is null the list is empty. Scalar values of reference
	 * fields are turned into names first, so history stores names rather than ids.
	 */
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {

		List<FieldDiff> historyDiffValues = new ArrayList<>();

		if(newdo != null && olddo != null) {
			List<Field> list = EntityFields.getFields(entity);

			for (Field field : list) {

				// This branch takes the special fields. UDF holders expand into their dynamic
				// fields, and non-standalone collections are compared as sets. Any other special
				// field, such as an HTML field, gets no entry here; getDiffForHtmlField handles
				// HTML.
				if (field.isCollection() || field.isDummyColumn() || field.isHtml() 
						|| field.isInternal()) {
					if (field.isUDFFieldHolder()) {
						Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);
						for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
							Field udfField = fieldEntry.getValue();
							Object oldVal = null;
							if (olddo.containsTable(udfField.getTableName())) {
								oldVal = olddo.getFirstValue(udfField.getTableName(), udfField.getColumnName());
							}

							Object newVal = null;
							if (newdo.containsTable(udfField.getTableName())) {
								newVal = newdo.getFirstValue(udfField.getTableName(), udfField.getColumnName());
							}

							String fieldOrColName = null;

							// The holder field, not the dynamic field, is passed to valueDiffers,
							// and the entry takes the dynamic field's name, such as "txt_301".
							if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {

								fieldOrColName = ((DynamicField) udfField).getName();

								historyDiffValues.add(new FieldDiff(fieldOrColName, oldVal, newVal));

							}
						}

					} else if (field.isCollection() && !field.isStandaloneCRUD() && !field.isDummyColumn() 
							&& !field.isInternal()) {

						String tableName = field.getTableName();
						String columnName = field.getColumnName();

						List oldList = new ArrayList();
						List newList = new ArrayList();

						// Collects the column value of every row in the relationship table on each
						// side. Old [5, 7] and new [7, 9] give two entries: (5 to null) and (null
						// to 9). The check uses contains, so a value repeated on one side but
						// present on the other produces no entry.
						for (Iterator oldIter = olddo.getRows(tableName); oldIter.hasNext();) {

							Row row = (Row) oldIter.next();
							oldList.add(row.get(columnName));

						}

						for (Iterator newIter = newdo.getRows(tableName); newIter.hasNext();) {

							Row row = (Row) newIter.next();
							newList.add(row.get(columnName));
						}

						String fieldOrColName = null;

						if (entity.isFieldNameInHistoryDiff()) {
							fieldOrColName = field.getName();
						} else {
							fieldOrColName = field.getColumnName();
						}

						for (Object temp : oldList) {

							if (!newList.contains(temp)) {
								historyDiffValues.add(new FieldDiff(fieldOrColName, temp, null));

							}
						}

						for (Object temp : newList) {

							if (!oldList.contains(temp)) {
								historyDiffValues.add(new FieldDiff(fieldOrColName, null, temp));

							}
						}

					}
				} else {
					// A missing table on either side counts as null. Null and JSONObject.NULL are
					// not resolved as references, so clearing a reference compares a name against
					// null.
					Object oldVal = null;
					if (olddo.containsTable(field.getTableName())) {

						oldVal = olddo.getFirstValue(field.getTableName(), field.getColumnName());

						if (oldVal != null && JSONObject.NULL != oldVal && field.getRefEntityName() != null) {
							oldVal = getNameForReferEntity(oldVal, field);
						}

					}
					Object newVal = null;
					if (newdo.containsTable(field.getTableName())) {

						newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());

						if (newVal != null && JSONObject.NULL != newVal && field.getRefEntityName() != null) {
							newVal = getNameForReferEntity(newVal, field);
						}
					}

					String fieldOrColName = null;
					if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) {

						fieldOrColName = getColumnNameForHistoryDiff(field);

						historyDiffValues.add(new FieldDiff(fieldOrColName, oldVal, newVal));
					}

				}

			}
		}

		return historyDiffValues;
	}
	/**
	 * Compares the plain text extracted from the HTML of each HTML field, so a change only in
	 * markup adds no entry. The extracted text, not the HTML, is what gets stored. Entries are
	 * appended to the given list, so it must not be null.
	 */
	protected void getDiffForHtmlField(EntityBeanObject oldBean, EntityBeanObject newBean,
			List<FieldDiff> diffForHistory) throws Exception {

		if (oldBean != null && newBean != null && EntityFields.hasHtmlFields(entity)) {
			List<Field> fields = EntityFields.getHtmlFields(entity);

			for (Field field : fields) {
				String oldVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(oldBean.optString(field));
				String newVal = ApiInterfaceUtil.getApiInterfaceImpl().extractTextFromHTML(newBean.optString(field));
				if (!oldVal.equals(newVal)) {
					diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
				}
			}
		}
	}

	/**
	 * Chooses the name a diff entry is stored under: the API field name or the database column
	 * name, depending on the entity setting. fillHistoryDiffRow looks this name up as a field
	 * name.
	 */
	protected String getColumnNameForHistoryDiff(Field field) {

		if (entity.isFieldNameInHistoryDiff()) {

			return field.getName();

		} else {

			return field.getColumnName();
		}
	}

	/**
	 * The diff is computed only for operations other than "delete", and only when this entity or
	 * the navigation parent keeps history. The history row is written only when this entity keeps
	 * history and newdo is not null. Rows are added to newdo and not saved here; the returned list
	 * is null when no diff was computed.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean)
					throws Exception {

		Long userId = APIContext.getLoggedInUserId();

		String historyTable = entity.getHistoryTable();
		String hisdiff = entity.getHistoryDiffTable();

		List<FieldDiff> historyDiffValues = null;

		if (!operation.equals("delete") && ( entity.isHistoryNeeded() || (info != null && info.getParentEntity().isHistoryNeeded()) ) ) {

			historyDiffValues = getDiff(olddo, newdo);

			getDiffForHtmlField(oldBean, newBean, historyDiffValues);
		}

		if (entity.isHistoryNeeded() && newdo != null) {
			Row row = null;
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info); // No I18N
			// Operations other than "edit" always get a history row, even with no differences,
			// while an "edit" that changed nothing is skipped.
			if (!operation.equals("edit") || !historyDiffValues.isEmpty()) {

				row = new Row(historyTable);

				fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap), userId, desc, newdo,
						null, entityIDMap, null);
				// The foreign key to the entity is set after fillHistoryRow, because
				// additionalInfo is null here and does not supply it.
				row.set(entity.getHistoryFKCol(), id);
				newdo.addRow(row);

				if (hisdiff != null) {
					fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, row);
				}
			}
		}
		return historyDiffValues;
	}

	/**
	 * Builds "added" entries from a partial child object: each key becomes a FieldDiff with a null
	 * old value. Reference ids are turned into names. Each key must name a field of the child
	 * entity, because the lookup result is used directly.
	 */
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj,
			DataObject childDO) throws JSONException, Exception {
		List<FieldDiff> historyDiffValues = new ArrayList<>();

		Iterator<?> iterator = partialObj.keys();
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			Object value = partialObj.get(key);
			Field field = childEntity.getFieldByName(key);
			String fieldOrColName = getColumnNameForHistoryDiff(field);

			if (value != null && JSONObject.NULL != value && field.getRefEntityName() != null) {
				value = getNameForReferEntity(value, field);
			}

			historyDiffValues.add(new FieldDiff(fieldOrColName, null, value));
		}

		return historyDiffValues;
	}

	/**
	 * Gets the child operation name from getOperationNameForHistory, builds add-style diffs from
	 * the child object, and writes them through addHistoryForChildEntity on the child DataObject.
	 */
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,
			EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {

		String childOprName = getOperationNameForHistory(childEntity, operation, entityIDMap);

		List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);

		addHistoryForChildEntity(childEntity, childOprName, desc, differingValues, childDO, entityIDMap);

	}

	/**
	 * Same path as addHistoryForChildOperation, but the caller passes the differences already
	 * computed, as for an update.
	 */
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operationName, String desc,
			List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap,
			JSONObject additionalInfo) throws Exception {

		String childOprName = getOperationNameForHistory(childEntity, operationName, entityIDMap);

		addHistoryForChildEntity(childEntity, childOprName, desc, differingValues, newdo, entityIDMap);

	}

	/**
	 * Builds the extra columns for a child history row: this entity's history foreign key column
	 * mapped to this entity's id from entityIDMap. An entity "request" with id 1001 in the map
	 * puts 1001 into that column.
	 */
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName,
			Map<String, Long> entityIDMap) {
		JSONObject additionalInfo = new JSONObject();
		additionalInfo.put(entity.getHistoryFKCol(), entityIDMap.get(entity.getName()));
		return additionalInfo;
	}

	/**
	 * Writes a history row for a child change only when this entity keeps both history and
	 * sub-entity history, and stops silently when no history table is configured. The rows go into
	 * newdo, but this method saves newdo only when there is at least one difference.
	 */
	private void addHistoryForChildEntity(Entity childEntity, String operationName, String desc,
			List<FieldDiff> differingValues, DataObject newdo, Map<String, Long> entityIDMap)
					throws DataAccessException, Exception {
		if (entity.isHistoryNeeded() && entity.isSubEntityHistoryNeeded()) {

			String historyTable = entity.getHistoryTable();
			String diffTable = entity.getHistoryDiffTable();

			if (historyTable == null) {
				return;
			}

			Row historyRow = new Row(historyTable);
			fillHistoryRow(historyRow, operationName, APIContext.getLoggedInUserId(), desc, newdo, null, entityIDMap,
					fillFKMappingsForChildHistory(operationName, childEntity.getName(), entityIDMap));

			newdo.addRow(historyRow);

			if (diffTable != null) {
				fillHistoryDiffRow(childEntity, differingValues, diffTable, newdo, null, historyRow);
			}

			if (!differingValues.isEmpty()) {
				DataAccessUtil.getInstance().update(newdo);
			}
		}
	}

	/**
	 * Subclass hook. When true, add, delete and custom operations get one summary diff row in
	 * fillHistoryDiffRow instead of one row per FieldDiff.
	 */
	protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
		return false;
	}

	/**
	 * Reads the value of the entity's "name" field, or of "title" if there is no "name", from the
	 * first row of that field's table. One of these fields and its row must exist.
	 */
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception {

		Field field = EntityFields.getFieldByName(entityObj, "name");
		if (field == null) {
			field = EntityFields.getFieldByName(entityObj, "title");
		}

		Row newRow = dataObject.getRow(field.getTableName());
		return (String) newRow.get(field.getColumnName());
	}

	/**
	 * Field label for a summary diff row: the entity's own name when it is this handler's entity,
	 * otherwise the navigation's referring field name, as for a child added under a parent.
	 */
	protected String getColNameValueForHisDiffAddDelOper(Entity entityObj) {

		if (entity.equals(entityObj)) {
			return entity.getName();
		}

		NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		return navigationInfo.getRefField().getName();
	}

	/**
	 * Reads the operation back from the history row. When it does not contain "edit" and the hook
	 * allows it, one summary row is written. Otherwise one diff row is written for each FieldDiff;
	 * a null list writes nothing.
	 */
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff,
			DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		String operation = (String) historyRow.get((String) historyColumns.get("operation"));
		if (!operation.toLowerCase().contains("edit") && isHistoryDiffRowNeededForAddDeleteOper()) {

			Row historyDiffRow = new Row(hisDiff);
			historyDiffRow.set((String) historyColumns.get("id"), historyRow.get((String) historyColumns.get("id")));

			// An operation containing "add" records the entity's name as the new value. Without an
			// old DataObject the name is recorded as the old value, for a custom operation.
			// Otherwise a delete is recorded as the inactive field moving from its stored value to
			// the inactive value, and the history row's operation is rewritten to "edit".
			if (operation.contains("add")) {
				historyDiffRow.set(historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
				historyDiffRow.set(historyDiffColumns.get("new_value"),
						getNameFieldValueForEntity(entityObj, newDO, historyDiffValues));
				
			} else if(oldDO == null) {
				
				// FOR Custom Operation
				historyDiffRow.set(historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
				historyDiffRow.set(historyDiffColumns.get("old_value"),
						getNameFieldValueForEntity(entityObj, newDO, historyDiffValues));
				
			} else {
				
				//For DELETE operation
				Field inactiveField = APIFrameworkUtil.getInactiveField(entity);
				Row rowToBeDeleted = oldDO.getRow(inactiveField.getTableName());
				historyDiffRow.set(historyDiffColumns.get("field"), inactiveField.getName());
				historyDiffRow.set(historyDiffColumns.get("old_value"), rowToBeDeleted.get(inactiveField.getColumnName()));
				historyDiffRow.set(historyDiffColumns.get("new_value"), Boolean.valueOf(APIFrameworkUtil.getInactiveValueForField(inactiveField.getName())));
				historyRow.set((String) historyColumns.get("operation"), "edit");
			}

			newDO.addRow(historyDiffRow);

		} else if (historyDiffValues != null) {
			for (FieldDiff fieldDiff : historyDiffValues) {
				Row diffRow = new Row(hisDiff);

				Object oldVal = fieldDiff.getOldValue();
				Object newVal = fieldDiff.getNewValue();
				boolean isSCHARField = false;
				// The stored label is looked up as a field name; if it does not resolve, such as a
				// column name, the values go unchanged into the plain value columns.
				Field field = EntityFields.getFieldByName(entity, fieldDiff.getFieldOrColName());

				if(field != null){
					// Password-type fields store a fixed mask for both values, so their real
					// values never reach the diff table.
					if("password".equals(field.getType())){
						oldVal = "xxxxxxx";
						newVal = "xxxxxxx";
					}else{
						Column column =  Column.getColumn(field.getTableName(), field.getColumnName());
						if ("SCHAR".equals(column.getDataType())) {
							isSCHARField = true;
						}
					}
				}

				// Null values are left unset. Values of SCHAR columns go into the encrypted value
				// columns instead of the plain ones.
				if(oldVal != null) {
					diffRow.set(isSCHARField ? historyDiffColumns.get("old_encrypted_value") : historyDiffColumns.get("old_value"), oldVal);
				}
				if(newVal != null) {
					diffRow.set(isSCHARField ? historyDiffColumns.get("new_encrypted_value") : historyDiffColumns.get("new_value"), newVal);
				}
				diffRow.set(historyDiffColumns.get("field"), fieldDiff.getFieldOrColName());
				// Links the diff row to the history row by copying its id value; both callers add
				// the history row to the DataObject before calling this.
				diffRow.set((String) historyColumns.get("id"), historyRow.get((String) historyColumns.get("id")));

				newDO.addRow(diffRow);

			}

		}
	}

	/**
	 * Sets the operation, acting user, operation time from getOperTimeForHistory and the optional
	 * description on a history row. Each non-null entry of additionalInfo is copied as a column,
	 * which is how child history rows get the parent foreign key.
	 */
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO,
			EntityBeanObject partialChildObj, Map<String, Long> entityIDMap, JSONObject additionalInfo)
					throws Exception {

		r.set((String) historyColumns.get("operation"), operation);

		r.set((String) historyColumns.get("by"), userId);

		r.set((String) historyColumns.get("time"), Long.valueOf(getOperTimeForHistory()));

		// Parent FK field for child operations

		if (additionalInfo != null) {
			Iterator<?> additionalValues = additionalInfo.keySet().iterator();

			while (additionalValues.hasNext()) {
				String key = (String) additionalValues.next();

				Object value = additionalInfo.opt(key);

				if (value != null) {
					r.set(key, value);
				}
			}
		}

		if (desc != null) {
			r.set("DESCRIPTION", desc);
		}
	}

	/**
	 * Subclass hook; by default the stored operation name is the one given.
	 */
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {

		return operation;
	}

	/**
	 * Subclass hook; null makes handleHistoryGet use the entity's own history and diff tables.
	 */
	protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {
		return null;
	}

	/**
	 * Lists history in two queries. The first selects distinct HISTORYIDs with the entity filter,
	 * search, scope, range and sort. The second fetches the history, diff, entity and
	 * partial-field columns for those ids, and getHistoryJSON converts them. An exception before
	 * the response is built gives an empty list with the failure message. An exception during
	 * trimming or counting is only logged, which can leave the response null.
	 */
	protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
		EntityMessages messages = new EntityMessages();

		ListResponse response = null;

		try {
			Field field = EntityFields.getIdentifierField(entity);
			Map<String, String> historyTablesMap = getHistoryTables(navigationInfo);
			String historyTable;
			String hisDiff;

			if (historyTablesMap != null) {
				historyTable = historyTablesMap.get("historyTable");
				hisDiff = historyTablesMap.get("historyDiffTable");
			} else {
				historyTable = entity.getHistoryTable();
				hisDiff = entity.getHistoryDiffTable();
			}

			List<String> tableList = new ArrayList<>();
			tableList.add(historyTable);

			if (hisDiff != null && !hisDiff.isEmpty()) {
				tableList.add(hisDiff);
			}

			// Selecting only distinct ids first makes the range count history entries, not joined
			// diff rows, of which there can be several per entry.
			SelectQuery histIdQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);

			histIdQuery.addSelectColumn(Column.getColumn(historyTable, "HISTORYID").distinct());

			Criteria criteria = null;
			if (entityId != null) {
				criteria = new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId,
						0);
			}

			Criteria historySearchCriteria = getHistoryFilterCriteria(input, entityId, navigationInfo);

			criteria = SDPAPIUtil.mergeCriteria(criteria, historySearchCriteria);

			Criteria scopeCriteria = getHistoryScopeCriteria(navigationInfo);

			criteria = SDPAPIUtil.mergeCriteria(criteria, scopeCriteria);

			if (criteria != null) {
				histIdQuery.setCriteria(criteria);
			}

			Range range = getRange(input, true);
			histIdQuery.setRange(range);

			// getHistorySortColumn also adds the sort columns to this query's select list.
			List<SortColumn> sortColumns = getHistorySortColumn(input, histIdQuery);

			histIdQuery.addSortColumns(sortColumns);

			List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery, false);

			Iterator<Object[]> idRows = resultObj.iterator();

			if (resultObj.size() == 0) {
				return new ListResponse("history", new JSONArray(), input, messages, 0, false);
			}

			Long[] histIds = new Long[resultObj.size()];
			int i = 0;

			while (idRows.hasNext()) {
				// Ids are parsed through their string form, so any numeric type the database
				// returns works.
				histIds[i++] = Long.parseLong(String.valueOf(idRows.next()[0]));
			}

			// Comparator 8 is the code getHistoryFilterCriteria maps from "in"; it limits the
			// second query to the ids of this page.
			Criteria histIDSCriteria = new Criteria(Column.getColumn(historyTable, "HISTORYID"), histIds,
					8);

			// Adds the identifier field's table so the second query can join from history to the
			// entity's own table.
			if (field.getTableName() != null) {
				tableList.add(field.getTableName());
			}

			SelectQuery histDiffQuery = buildHistorySelectQuery(tableList, navigationInfo);

			histDiffQuery.addSelectColumn(Column.getColumn(historyTable, "*"));

			if (hisDiff != null && !"".equals(hisDiff)) {
				histDiffQuery.addSelectColumn(Column.getColumn(hisDiff, "*"));
			}

			modifyHistoryQuery(histDiffQuery);

			List<Field> partialFields = null;

			// For every entity except "admin", each partial field's column is selected. If its
			// table is not yet in the query, it is joined through a foreign key chosen from the
			// tables already present, and the table's first primary key column is selected too.
			if (!entity.getName().equals("admin")) {
				partialFields = EntityFields.getPartialFields(entity);

				for (Field pField : partialFields) {

					if (pField.getTableName() != null) {

						if (!histDiffQuery.getTableList().contains(Table.getTable(pField.getTableName()))) {

							List<Table> selectedTableList = histDiffQuery.getTableList();
							List<String> selectQueryTableNames = new ArrayList<>(selectedTableList.size());

							selectedTableList.forEach(table -> {

								selectQueryTableNames.add(table.getTableName());

							});

							ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(
									selectQueryTableNames,
									pField.getTableName());

							QueryConstructor.addJoin(histDiffQuery, pField.getTableName(), foreignKeyDefinition, true);

							TableDefinition partialFieldTableDefinition = MetaDataUtil
									.getTableDefinitionByName(pField.getTableName());
							PrimaryKeyDefinition partialFieldTablePK = partialFieldTableDefinition.getPrimaryKey();

							histDiffQuery.addSelectColumn(Column.getColumn(pField.getTableName(),
									(String) partialFieldTablePK.getColumnList().get(0)));

						}

						histDiffQuery.addSelectColumn(Column.getColumn(pField.getTableName(), pField.getColumnName()));
					}
				}
			}

			// The id criteria is merged with whatever criteria buildHistorySelectQuery or
			// modifyHistoryQuery set.
			Criteria origCriteria = histDiffQuery.getCriteria();
			origCriteria = SDPAPIUtil.mergeCriteria(origCriteria, histIDSCriteria);
			if (origCriteria != null) {
				histDiffQuery.setCriteria(origCriteria);
			}

			// The same sort is applied again, so rows follow the order of the id page.
			histDiffQuery.addSortColumns( sortColumns );

			DataObject dob = DataAccessUtil.getInstance().get(histDiffQuery);

			DataObject historyDiffDO = null;

			// When there is a diff table, its rows are in the same DataObject, which is passed a
			// second time as the diff source; otherwise null is passed.
			if (hisDiff != null && !"".equals(hisDiff)) {
				historyDiffDO = dob;
			}

			JSONArray list = getHistoryJSON(dob, historyTable, hisDiff, historyDiffDO, entityId, partialFields);

			try {
				LOGGER.info(RelationalAPI.getInstance().getSelectSQL(histIdQuery));

				// adjust hasMoreRows
				int limit = range.getNumberOfObjects();
				int historyRowCount = list.length();
				boolean hasMoreRows = false;
				if (historyRowCount == limit) {
					hasMoreRows = true;
					list.remove(historyRowCount - 1);
					historyRowCount = historyRowCount - 1;
				}
				response = new ListResponse("history", list, input, messages, historyRowCount, hasMoreRows);
				
				// The total count is taken over the id query's distinct HISTORYID, so it counts
				// history entries and not diff rows.
				if (input.getTotalCount() == true) {
					long total = this.getTotalCount(histIdQuery,
							Column.getColumn(historyTable, "HISTORYID").distinct());
					response.setTotalCount(total);
				}
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}

		} catch (Exception ex) {
			response = new ListResponse("history", new JSONArray(), input, messages, 0, false);
			messages.addFailure(ex);
		}
		return response;
	}

	/**
	 * Subclass hook; null adds no scope limit to the history listing.
	 */
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {

		return null;
	}

	/**
	 * Turns list_info search_criteria (one object or an array) into one criteria over the history
	 * tables. A field is looked up first in historyColumns, then in historyDiffColumns, and
	 * "value" searches both value columns; anything else throws 4001. Each entry after the first
	 * joins with "and" or "or" from its logical_operator; another word leaves that entry out, and
	 * a missing key throws.
	 */
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo)
			throws Exception {
		Criteria historySearchCriteria = null;

		if (input.getSearchRule() != null) {
			JSONArray searchCriteria = new JSONArray();

			Object search = input.getListInfo().get("search_criteria");

			if (search instanceof JSONArray) {
				searchCriteria = (JSONArray) search;
			} else {
				JSONObject jsonObject = (JSONObject) search;
				searchCriteria = new JSONArray();
				searchCriteria.put(jsonObject);
			}

			for (int index = 0; index < searchCriteria.length(); index++) {
				JSONObject jsonObject = searchCriteria.getJSONObject(index);

				String fieldName = jsonObject.getString("field");
				Column column = null;
				String columnName;
				if (historyColumns.get(fieldName) != null) {
					columnName = (String) historyColumns.get(fieldName);
					column = new Column(entity.getHistoryTable(), columnName);

				} else if (historyDiffColumns.get(fieldName) != null) {
					columnName = historyDiffColumns.get(fieldName);
					column = new Column(entity.getHistoryDiffTable(), columnName);

				} else if ("value".equals(fieldName)) {
					columnName = "VALUE";
				} else {
					throw new SDPAPIException(4001, "list_info.search_criteria");
				}
				if (columnName != null) {
					Criteria criteria = null;
					String condition = jsonObject.getString("condition");
					int queryConditionValue = 0;
					Object value = null;
					// Condition words map to comparators "is" 0, "is not" 1, "like" 2, "contains"
					// 12, "in" 8 and "between" 14; any other word throws 4001.
					switch (condition) {
					case "is":
						queryConditionValue = 0;
						break;
					case "is not":
						queryConditionValue = 1;
						break;
					case "like":
						queryConditionValue = 2;
						break;
					case "contains":
						queryConditionValue = 12;
						break;

					case "in":

						queryConditionValue = 8;
						value = convertJsonArrayToObjectArray(jsonObject.getJSONArray("values"));
						break;

					case "between":
						queryConditionValue = 14;
						value = convertJsonArrayToObjectArray(jsonObject.getJSONArray("values"));
						break;

					default:
						throw new SDPAPIException(4001, "list_info.search_criteria.condition");
					}
					// "in" and "between" already read the values array. Otherwise "by" also reads
					// the values array, and every other field reads the single string "value".
					if(value == null) {
						if ("by".equals(fieldName)) {
							value = convertJsonArrayToObjectArray(jsonObject.getJSONArray("values"));
						} else {
							value = jsonObject.getString("value");
						}
					}
					
					if(column != null){		// for prev and cur value encrypted
						// A search on "by" always uses comparator 8 against its list of user ids,
						// whatever condition was given.
						if (fieldName.equals("by")) {
							criteria = new Criteria(column, value, 8);
						} else {
							criteria = new Criteria(column, value, queryConditionValue);
						}
						// An empty diff-table Row shows whether the schema has encrypted value
						// columns; if it does, a search on the old or new value also matches the
						// encrypted column.
						Row historyDiffRow = new Row(entity.getHistoryDiffTable());
						if(columnName.equals("PREV_VALUE") && historyDiffRow.getColumns().contains("PREV_ENCRYPTED_VALUE")){
							Criteria prevEncryptedValueCriteria = new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"PREV_ENCRYPTED_VALUE"), value, queryConditionValue);
							criteria = criteria.or(prevEncryptedValueCriteria);
						}else if(columnName.equals("CURRENT_VALUE") && historyDiffRow.getColumns().contains("CURRENT_ENCRYPTED_VALUE")){
							Criteria newEncryptedValueCriteria = new Criteria(Column.getColumn(entity.getHistoryDiffTable(),"CURRENT_ENCRYPTED_VALUE"), value, queryConditionValue);
							criteria = criteria.or(newEncryptedValueCriteria);
						}
					}else{
						// {"field":"value","condition":"contains","value":"High"} matches "High"
						// in the old or new value, and also in both encrypted columns when both
						// exist.
						Criteria prevValCrit = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "PREV_VALUE"), value, queryConditionValue);
						Criteria currValCrit = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "CURRENT_VALUE"), value, queryConditionValue);
						Row historyDiffRow = new Row(entity.getHistoryDiffTable());
						if(historyDiffRow.getColumns().contains("PREV_ENCRYPTED_VALUE") && historyDiffRow.getColumns().contains("CURRENT_ENCRYPTED_VALUE")){
							Criteria prevEncryptValCrit = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "PREV_ENCRYPTED_VALUE"), value, queryConditionValue);
							Criteria currEncryptValCrit = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "CURRENT_ENCRYPTED_VALUE"), value, queryConditionValue);
							criteria = prevValCrit.or(currValCrit).or(prevEncryptValCrit).or(currEncryptValCrit);
						}else{
							criteria = prevValCrit.or(currValCrit);
						}
					}
					if (historySearchCriteria == null) {
						historySearchCriteria = criteria;
					} else {
						if (jsonObject.getString("logical_operator").equals("and")) {
							historySearchCriteria = historySearchCriteria.and(criteria);
						} else if (jsonObject.getString("logical_operator").equals("or")) {
							historySearchCriteria = historySearchCriteria.or(criteria);
						}
					}
				}
			}
		}

		return historySearchCriteria;

	}

	/**
	 * Builds sort columns from sort_fields or from the single sort_field. "time" is always allowed
	 * and other fields must be in historyColumns. An order of "asc" or an empty order sorts
	 * ascending, and anything else descending. Without "time", OPERATIONTIME descending is added
	 * last, so sort_field "operation" desc gives [OPERATION desc, OPERATIONTIME desc].
	 */
	protected List<SortColumn> getHistorySortColumn(ListInfo listInfo, SelectQuery selectQuery) throws Exception {
		List<SortColumn> sortColumns = new ArrayList<SortColumn>();
		JSONArray sortFieldsArray = new JSONArray();

		boolean isSortByTimeAdded = false;
		if (listInfo.getSortFields() != null) {
			sortFieldsArray = listInfo.getSortFields();
		} else if (listInfo.getSortField() != null) {
			JSONObject sortFieldObj = new JSONObject();
			sortFieldObj.put("field", listInfo.getSortField());
			sortFieldObj.put("order", listInfo.isAscending() == true ? "asc" : "desc");
			sortFieldsArray.put(sortFieldObj);
		}

		for (int index = 0; index < sortFieldsArray.length(); index++) {

			JSONObject sortFieldObj = sortFieldsArray.getJSONObject(index);

			String sortField = sortFieldObj.getString("field");

			if (sortField.equals("time")) {

				isSortByTimeAdded = true;

			} else if (historyColumns.get(sortField) == null) {
				throw new SDPAPIException(4001, "list_info.sort_field");
			}

			String sortOrder = sortFieldObj.optString("order");

			SortColumn sortColumn = new SortColumn(Column.getColumn(entity.getHistoryTable(), (String) historyColumns.get(sortField)),(sortOrder.equals("asc") || sortOrder.isEmpty()) ? true : false);

			sortColumns.add(sortColumn);
			selectQuery.addSelectColumn(sortColumn.getColumn());
		}

		if (!isSortByTimeAdded) {
			SortColumn sortColumn = new SortColumn(Column.getColumn(entity.getHistoryTable(), "OPERATIONTIME"),
					false);
			sortColumns.add(sortColumn);
			selectQuery.addSelectColumn(sortColumn.getColumn());
		}

		return sortColumns;
	}

	/**
	 * Subclass hook for the second history query; the default selects from the given tables with
	 * no columns, which handleHistoryGet then adds.
	 */
	protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo)
			throws Exception {

		return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);

	}

	/**
	 * When both plain values are null and the row has both encrypted columns, the encrypted values
	 * are used instead, so SCHAR fields written by fillHistoryDiffRow still show their change.
	 */
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
		if((previousValue==null && currentValue==null) && historyDiffRowData.getColumns().containsAll(Arrays.asList("PREV_ENCRYPTED_VALUE","CURRENT_ENCRYPTED_VALUE"))){
			previousValue = historyDiffRowData.get("PREV_ENCRYPTED_VALUE");
			currentValue = historyDiffRowData.get("CURRENT_ENCRYPTED_VALUE");
		}
		return transformHistoryDiffRow(operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
	}

	/**
	 * Passes the parent handler's diff JSON through transformHistoryDiffJson so the field becomes
	 * an object.
	 */
	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception {

		return transformHistoryDiffJson(super.getJSONForDiffRow(fieldOrColName, curVal, prevVal));

	}


	/**
	 * Replaces the diff's field string with an object: "priority" becomes
	 * {"name":"priority","display_name":<localized label>}. A name that is not a field of the
	 * entity gets only "name".
	 */
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
		String fieldName = histDiff.getString("field");
		Field field = EntityFields.getFieldByName(entity, fieldName);
		JSONObject fieldObject = new JSONObject();
		if(field != null && field.getDisplay_name() != null) {
			fieldObject.put("display_name", SDPAPIUtil.getI18NString(field.getDisplay_name()));
		}
		fieldObject.put("name", fieldName);
		histDiff.put("field", fieldObject);
		return histDiff;
	}

	/**
	 * Unwraps each entry through BaseType, and reduces JSON objects to their "id" string, so
	 * [{"id":"5"}, 7] gives ["5", 7] for use as an IN list.
	 */
	private Object[] convertJsonArrayToObjectArray(JSONArray jsonArray) {

		Object[] objArray = new Object[jsonArray.length()];

		for (int index = 0; index < jsonArray.length(); index++) {

			Object value = BaseType.getBaseType(jsonArray.get(index)).getValue();

			if (value instanceof JSONObject) {
				objArray[index] = ((JSONObject) value).getString("id"); // No I18N
			} else {
				objArray[index] = value;
			}
		}
		return objArray;
	}

	/**
	 * Builds the criteria for one field in one of four shapes: a reference field with a nested
	 * criteria, a dynamic collection, a reference collection, or a plain column. The compared
	 * column comes straight from the field during an API request and from
	 * getCriteriaColumnForField otherwise.
	 */
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		Column criCol;
		if(APIContext.getAPIRequest() != null) {
			criCol = Column.getColumn(field.getTableName(), field.getColumnName());
		} else {
			criCol = getCriteriaColumnForField(field);
		}
		Entity refEntity = field.getRefEntity();
		Field idField;
		// A single reference with a nested criteria becomes a subquery of the reference entity's
		// ids matching that criteria, compared with the field column using the caller's
		// comparator.
		if (val instanceof Criteria && (refEntity != null && !field.isCollection())) {
			idField = EntityFields.getIdentifierField(refEntity);
			SelectQuery sq = getSubQueryForRefEntity(refEntity);
			sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
			sq.setCriteria((Criteria) val);
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);
			DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), sq);
			return new Criteria(criCol, derivedCol, comparator);
		} else if (field.isDynamicField() && field.isCollection()) {
			idField = EntityFields.getIdentifierField(entity);
			String fieldTable = field.getTableName();
			String fieldColumn = field.getColumnName();
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable(fieldTable));
			subQuery.addSelectColumn(Column.getColumn(fieldTable, idField.getColumnName()));
			subQuery.setCriteria(new Criteria(Column.getColumn(fieldTable, fieldColumn), val, comparator));
			MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
			DerivedColumn dc = new DerivedColumn(idField.getColumnName(), subQuery);
			return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc,
					8);
		}

		else if (refEntity != null && field.isCollection()) {
			idField = EntityFields.getIdentifierField(entity);
			Field refEntityIDField = EntityFields.getIdentifierField(refEntity);
			String refEntityTable = refEntityIDField.getTableName();
			String refColumn = getReferringColumnName(field);
			String fieldTable = field.getTableName();
			int mainQueryComparator = 8;

			SelectQuery subQuery = null;
			if (!fieldTable.equals(refEntityTable)) {
				// Criteria for collection
				String relationshipTable = field.getTableName();
				subQuery = new SelectQueryImpl(Table.getTable(relationshipTable));

				subQuery.addSelectColumn(Column.getColumn(relationshipTable, refColumn));

				if (val instanceof Criteria) {
					Criteria origCrit = (Criteria) val;
					String colName = origCrit.getColumn().getColumnName();
					Field criteriaField = EntityFields.getFieldByColumnName(refEntity, colName);

					// A nested criteria on any column other than the reference id takes three
					// levels: reference ids matching it, then relationship rows with those ids,
					// then entity ids of those rows.
					if (criteriaField == null || !criteriaField.getName().equals(refEntityIDField.getName())) {
						subQuery = getSubQueryForRefEntity(refEntity);
						subQuery.setRange(null);
						subQuery.addSelectColumn(
								Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()));
						if (val instanceof Criteria) {
							subQuery.setCriteria((Criteria) val);
						} else {
							subQuery.setCriteria(new Criteria(
									Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()),
									val, comparator));
						}
						 MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
						 
						 DerivedColumn derivedCol = new DerivedColumn(field.getColumnName(), subQuery);
						 
						 Criteria crit = new Criteria(criCol, derivedCol, 8);
						 
						 SelectQuery sq = new SelectQueryImpl(Table.getTable(field.getTableName()));
						 sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
						 sq.setRange(null);
						 if (val == null) {
						 Criteria crit2 = new Criteria(criCol, null, 0);
						 sq.setCriteria(crit.or(crit2));
						 } else {
						 sq.setCriteria(crit);
						 }
						 MDHSettings.getInstance().updateHelpdeskCriteria(sq);
						 DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);
						 return new Criteria(Column.getColumn(idField.getTableName(),
						 idField.getColumnName()), dc, 8);
					}

					// A nested criteria on the reference id itself moves to the relationship
					// table's column, keeping its value and comparator.
					subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()),
							origCrit.getValue(), origCrit.getComparator()));
				} else {

					// A null value leaves the subquery without criteria, so it lists every value
					// of the relationship table; comparator 0 or 8 makes the outer comparator 9,
					// and any other makes it 8.
					if (val == null) {
						mainQueryComparator = comparator == 0 || comparator == 8
								? 9
								: 8;
					} else {
						// A single value is wrapped in an array for an IN-style lookup, so 5
						// becomes [5]. Comparator 0 is then changed to 8 and 1 to 9 for the
						// comparison against that lookup.
						SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable(relationshipTable));
						subQuery2.addSelectColumn(Column.getColumn(relationshipTable, refColumn));
						subQuery2.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()),
								val.getClass().isArray() ? val : new Object[] { val }, 8));
						MDHSettings.getInstance().updateHelpdeskCriteria(subQuery2);
						DerivedColumn derivedColumn = new DerivedColumn(refColumn, subQuery2);
						if (comparator == 0) {
							comparator = 8;
						} else if (comparator == 1) {
							comparator = 9;
						}
						subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, refColumn),
								derivedColumn, comparator));
					}
				}
			} else {
				// When the field's table is the reference entity's table, the subquery runs over
				// the reference entity and selects the referring column directly.
				subQuery = getSubQueryForRefEntity(refEntity);
				subQuery.setRange(null);
				if (val instanceof Criteria) {
					subQuery.setCriteria((Criteria) val);
				} else {
					subQuery.setCriteria(new Criteria(
							Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()), val,
							comparator));

				}
				subQuery.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refColumn));
			}
			
			// Every subquery built in this method passes through
			// MDHSettings.updateHelpdeskCriteria before it is wrapped in a DerivedColumn.
			MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
			DerivedColumn dc = new DerivedColumn(idField.getColumnName(), subQuery);
			return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc,
					mainQueryComparator);

		} else {
			Criteria crit = new Criteria(criCol, val, comparator, false);	// By default case-in-sensitive search

			// For a nullable field with comparator 1 ("is not") or 9, rows whose column is null
			// are also matched, because a plain comparison would leave out empty columns. The
			// result then goes through getAddtionalCriteria.
			if(val != null && field.isNullable()) {
				if(comparator == 1 || comparator == 9) {	// If not is specified, if date fields are empty in db, then the criteria will fail
					crit = crit.or(new Criteria(criCol, null, 0));
				}
			}

			return getAddtionalCriteria(crit, field);
		}
	}

	/**
	 * Subclass hook giving the column that getCriteriaForField compares when there is no API
	 * request in context.
	 */
	protected Column getCriteriaColumnForField(Field field) {
		return Column.getColumn(field.getTableName(), field.getColumnName());
	}

	/**
	 * For a project, task or change module, checks that filterBy's id is one of the module's
	 * filters and returns that filter's criteria. The stored "criteria" array is used when it is
	 * not empty, and otherwise CustomFilterUtil builds dynamic criteria. Id 0 passes the check but
	 * yields null. Any failure, including a missing id, is rethrown as 4001 on
	 * list_info.filter_by.
	 */
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {

		Object criteriaObj = null;

		if (CUSTOMFILTERMODULES.contains(module)) {
			try {
				LinkedHashMap<String, String> filtersMap = (LinkedHashMap<String, String>) CustomFilterUtil
						.getInstance().getFilterAsMap(module);

				if (filterBy != null) {

					Long filterId = filterBy.getLong("id");

					if (!filtersMap.containsKey(filterId.toString())) {

						throw new SDPAPIException(4001, "list_info.filter_by");

					}

					if (filterId != 0) { // filter 0 has no custom criteria, so no criteria is built for it

						JSONObject partialData = SDPAPIUtil
								.getRefEntityPartialData(Entity.getByName("list_view_filter"), filterId);
						JSONArray tempCri = null;
						if (partialData != null) {
							tempCri = partialData.optJSONArray("criteria");
							if (tempCri != null && tempCri.length() > 0) {
								criteriaObj = tempCri;
							} else {
								criteriaObj = CustomFilterUtil.getInstance().getDynamicFilterCriteria(partialData,
										module);
							}
						}

					}
				}
			} catch (Exception e) {
				throw new SDPAPIException(4001, "list_info.filter_by");
			}

		}
		return criteriaObj;
	}

	/**
	 * Gives the tables of the custom_field entity for template-based config and of udf_field
	 * otherwise, using the same config hook as getDynamicFields.
	 */
	protected List<String> getTableListForMetaInfoCache(String module) {

		String udfConfig = getUDFConfigTable(module);

		if ("CUSTOMMODULES".equals(udfConfig)) {
			return Entity.getByName("custom_field").getAllTables();
		} else {
			return Entity.getByName("udf_field").getAllTables();
		}

	}

	/**
	 * Starts from the base allowed-values query and chooses the criteria overload by the field's
	 * shape: a collection passes a JSONArray and a list of ids, any other field a JSONObject and a
	 * Long. The criteria then goes through propagateAllowedValuesCriteria and replaces the query's
	 * criteria.
	 */
	public final SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField,
			Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest)
					throws Exception {
		SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, null, apiRequest);
		Criteria crit = null;
		
		if (referringField.isCollection()) {
			crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray) thisEntityData,
					(ArrayList<Long>) currentValueInDB, apiRequest);
		} else {
			crit = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject) thisEntityData,
					(Long) currentValueInDB, apiRequest);
		}
		Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityData,
				currentValueInDB, apiRequest, query, crit);
		query.setCriteria(criteria);
		return query;
	}

	/**
	 * Passes the criteria through this handler's base hook and then through the referring entity's
	 * handler. Both hooks get the query's join list and may append joins to it. Joins present
	 * beforehand are then removed and the rest are added to the query: [J1] extended to [J1, J2]
	 * adds only J2.
	 */
	private Criteria propagateAllowedValuesCriteria(Entity referringEntity, Field referringField, Long referringEntityId,
			Object thisEntityData, Object currentValueInDB, APIRequest apiRequest, SelectQuery query, Criteria allowedValuesCriteria)
					throws Exception {
		ArrayList<Join> joins = (ArrayList<Join>) query.getJoins();
		ArrayList<Join> joinsInQuery = new ArrayList<Join>(joins);
		Criteria criteria = getBaseCriteriaForAllowedValues(allowedValuesCriteria, referringEntity, referringField,
				referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);

		APIHandler apiHandler = referringEntity.getHandlerInstance();

		// The referring entity's handler gets the last word, receiving this handler's entity as
		// referEnt.
		if (apiHandler instanceof DefaultEntityHandler) {
			criteria = ((DefaultEntityHandler) apiHandler).modifyCriteriaForReferEntityAllowedValues(criteria, entity,
					referringEntityId, referringField, thisEntityData, currentValueInDB, joins, apiRequest);
		}
		// keep only the joins added while building the criteria
		joins.removeAll(joinsInQuery);
		for (Join join : joins) {
			query.addJoin(join);
		}
		return criteria;
	}
	
	/**
	 * Declared final so subclasses change allowed values through the base and modify hooks rather
	 * than here.
	 */
	@Override
	public final Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId,
			JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception {
		return super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
	}

	/**
	 * Normalizes the inputs for the older overload: a single id 7 becomes the list [7], and a
	 * JSONArray becomes its first object.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField,
			Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)
					throws Exception {
		ArrayList<Long> currentValue = currentValueInDB != null ? currentValueInDB instanceof ArrayList ? (ArrayList<Long>) currentValueInDB : new ArrayList<Long>(Arrays.asList((Long) currentValueInDB)) : null;
		JSONObject thisEntityJSON = thisEntityData != null ? thisEntityData instanceof JSONArray ? ((JSONArray) thisEntityData).getJSONObject(0) : (JSONObject) thisEntityData:null;
		return getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValue, apiRequest);
	}
	
	/**
	 * Default base hook: the criteria is returned unchanged.
	 */
	@Deprecated
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField,
			Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest)
					throws Exception {
		return crit;

	}

	/**
	 * Same normalization as getBaseCriteriaForAllowedValues, done for the referring entity's
	 * handler.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
			Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)
					throws Exception {
		ArrayList<Long> currentValue = currentValueInDB != null ? currentValueInDB instanceof ArrayList ? (ArrayList<Long>) currentValueInDB : new ArrayList<Long>(Arrays.asList((Long) currentValueInDB)) : null;
		JSONObject referEntJSON = referEntData != null ? referEntData instanceof JSONArray ? ((JSONArray) referEntData).getJSONObject(0) : (JSONObject) referEntData:null;
		return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValue, apiRequest);
	}
	
	/**
	 * Default modify hook: the base criteria is returned unchanged.
	 */
	@Deprecated
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
			Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest)
					throws Exception {
		return baseCrit;

	}

	/**
	 * For long, sequence_number and int fields, throws 4001 named after the field when the value
	 * is longer than 19 characters or is not numeric as NumberUtils judges it; "12a" fails, while
	 * "1.5" passes this check. Values for other field types come back unchanged.
	 */
	protected String validateAndTransformSearchString(String value, Field field) throws SDPAPIException {
		boolean isNumeric = NumberUtils.isNumber(value);
		if (field.getType() != null && (field.getType().equals("long") || field.getType().equals("sequence_number")
				|| field.getType().equals("int")) && (value.length() > 19 || !isNumeric)) {
			throw new SDPAPIException(4001, field.getName());
		}

		return value;
	}


	/**
	 * Handles the export, images and upload operations here and passes every other operation to
	 * the parent handler. Each branch builds its own AuthInfo and throws 4002 when the caller is
	 * not authorized.
	 */
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		
		// Export requires the entity to define get_list (otherwise 4007) and authorizes as a GET
		// with that operation's roles. It builds the same query a list request would and hands it
		// to ExportUtil with the optional "export" input object.
		if( apiRequest.convenienceOperationName.equals("export")){
			Operation oper = SDPAPIUtil.getEntityOperation(entity, "get_list");
			if(oper == null)
			{
				throw new SDPAPIException(4007);
			}
			NavigationInfo navInfo = apiRequest.navigationInfo;
			navInfo = modifyNavigationInfo(null, navInfo);
			AuthInfo info = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, navInfo, apiRequest.convenienceOperationName, true);
			apiRequest.authInfo = info;
			apiRequest.requestPolicy.fromClient = true;
			//authorize
			JSONArray roles = oper.getRoles() != null && !oper.getRoles().isEmpty() ? new JSONArray(oper.getRoles()) : null;
			if(!isAuthorized(info, roles, null, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			
			ListInfo input = getListInfo(apiRequest);
			SelectQuery query = getSelectQueryForList(input, apiRequest, navInfo);
			JSONObject exportJson= apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().optJSONObject("export"): null;
			FileResponse fr = ExportUtil.export(entity, query, apiRequest.userId, exportJson);
			return new APIResult(fr);
			
		}
		
		if(apiRequest.convenienceOperationName.equals("images"))
		{
			// Images needs 1 to 10 files. With no entity id it authorizes as ADD, otherwise as
			// UPDATE with the id set on the bean, and then stores the files in a temporary folder.
			if (apiRequest.inputData.getFileList() == null || apiRequest.inputData.getFileList().size() == 0) 
			{
				throw new SDPAPIException(4001);
			}
			else if (apiRequest.inputData.getFileList().size() > 10) // limit to 10 images,else throw exception
			{
				throw new SDPAPIException(4402);
			}
			EntityOperation entityOperation = apiRequest.entityId == null ? EntityOperation.ADD : EntityOperation.UPDATE;
			AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, entityOperation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
			apiRequest.authInfo = authInfo;
			EntityBeanObject entityBeanObject = entity.getNewBeanObject();
			if(apiRequest.entityId!=null)
			{
				entityBeanObject.setId(apiRequest.entityId);
			}
			if( !isAuthorized(authInfo, null, entityBeanObject, apiRequest))
			{
				throw new SDPAPIException(4002);
			}
			return new APIResult(InlineImageUtil.getInstance().uploadImagesToTempFolder(apiRequest));
		}
		
		if("upload".equals(apiRequest.convenienceOperationName)) {
			// 1) Authorize - get
			AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity,
					apiRequest.operation, apiRequest.navigationInfo,
					apiRequest.convenienceOperationName, false);

			// if id is present - then it is edit operation, else it is addition operation
			EntityBeanObject entityJSON = null;
			// When an entity id is present, the upload is authorized as an update against the
			// loaded entity; otherwise it is authorized with no entity object.
			if (apiRequest.entityId != null) {

				entityJSON = get(apiRequest.entityId);
				authInfo.originalEntityOperation = EntityOperation.UPDATE;
			}

			// call is authorized
			if (!isAuthorized(authInfo, null, entityJSON, apiRequest)) {
				throw new SDPAPIException(4002);
			}

			InputData inputdata = apiRequest.inputData;
			NavigationInfo navigationInfo = apiRequest.navigationInfo;

			APIResult res = AttachmentUtil.getInstance().handleAttachments(inputdata, navigationInfo, entity);

			return res;
		}

		return super.handleOperation(apiRequest);

	}
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest)
	{
		return SDPAPIUtil.validateLicenseForEntity(entity.getName());
	}

	/**
	 * Replaces the history "time" object with a client-formatted date-time built from its "value".
	 */
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
		if(historyJson != null && historyJson.getJSONObject("time") != null &&  historyJson.getJSONObject("time").get("value") != null) {
			historyJson.put("time", SDPAPIUtil.getClientDateTimeObj(historyJson.getJSONObject("time").get("value")));
		}
		return historyJson;
	}
	
	
	/**
	 * Rewrites inline image references in each HTML field, but only when the bean has that field
	 * with non-blank text and a non-null "images" array. The new content goes into both the
	 * DataObject and the bean. On ADD the DataObject is saved after each field, and a request
	 * built from a template with an id is marked so the image utility can tell it apart.
	 */
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest) throws Exception {
		List<Field> fields = EntityFields.getHtmlFields(entity);

		Field identifierField = EntityFields.getIdentifierField(entity);

		boolean isCreatedFromTemplate = false; 
		if(apiRequest.operation.equals(EntityOperation.ADD) && EntityFields.getFieldByName(entity, "template") != null && (entityJSON.getEntityBeanObject("template") != null && (entityJSON.getEntityBeanObject("template").getId())!= null))
		{
			isCreatedFromTemplate = true;
		}
		
		for (Field field : fields) {

			if (!entityJSON.has(field.getName()) || !entityJSON.has("images") || entityJSON.opt("images") == null || entityJSON.opt("images") == JSONObject.NULL)
				continue;

			String content = entityJSON.optString(field.getName());
			if(content == null || content.trim().equals("")) 
				continue;
			JSONArray imageNames = entityJSON.getJSONArray("images"); // names of the uploaded inline images

			// The entity id is read from the DataObject, so on ADD it must already hold the
			// identifier row.
			Long id = (Long) dobj.getFirstValue(identifierField.getTableName(), identifierField.getColumnName());

			content = InlineImageUtil.getInstance().updateImageURLInData(content, entity, id, apiRequest.navigationInfo, imageNames, true, isCreatedFromTemplate);

			dobj.set(field.getTableName(), field.getColumnName(), content);

			if (apiRequest.operation.equals(EntityOperation.ADD)) {

				DataAccessUtil.getInstance().update(dobj);

			}
			entityJSON.put(field.getName(), content);
		}
	}
	
	protected void deleteHTMLContent(Long id, APIRequest apiRequest) throws Exception {
		InlineImageUtil.getInstance().deleteHTMLContent(apiRequest.navigationInfo, entity, id);
	}
	
	/**
	 * Shared static map from entity name to recent-item settings: title_field, a URL prefix,
	 * module_name and, for requests only, image. handleRecentItem fills it once under the class
	 * lock.
	 */
	private static HashMap<String, HashMap<String, String>> recentItemConfig = new HashMap<>();

	/**
	 * Keys must match entity names, because handleRecentItem looks entries up by entity.getName().
	 * Each URL is a prefix that gets the entity id appended.
	 */
	private void loadRecentItemConfig() {
		
		HashMap<String, String> reqMap = new HashMap<>();
		reqMap.put("title_field", "subject");
		reqMap.put("url", "WorkOrder.do?woMode=viewWO&woID=");
		reqMap.put("module_name", "Request");
		reqMap.put("image", "");
		recentItemConfig.put("request", reqMap); // No I18N

		HashMap<String, String> solMap = new HashMap<>();
		solMap.put("title_field", "title");
		solMap.put("url", "AddSolution.do?submitaction=viewsolution&solID="); // No I18N
		solMap.put("module_name", "Solution"); // No I18N
		recentItemConfig.put("solution", solMap); // No I18N

		HashMap<String, String> prbMap = new HashMap<>();
		prbMap.put("title_field", "title");
		prbMap.put("url", "ProblemDetails.cc?PROBLEMID=");
		prbMap.put("module_name", "Problem");
		recentItemConfig.put("problem", prbMap); // No I18N

		HashMap<String, String> cngMap = new HashMap<>();
		cngMap.put("title_field", "title");
		cngMap.put("url", "ChangeDetails.do?CHANGEID="); // No I18N
		cngMap.put("module_name", "Change"); // No I18N
		recentItemConfig.put("change", cngMap); // No I18N

		HashMap<String, String> prjMap = new HashMap<>();
		prjMap.put("title_field", "title");
		prjMap.put("url", "ProjectAction.do?submitaction=ViewProject&projectid="); // No I18N
		prjMap.put("module_name", "Project"); // No I18N
		recentItemConfig.put("project", prjMap); // No I18N

		HashMap<String, String> poMap = new HashMap<>();
		poMap.put("title_field", "title");
		poMap.put("url", "PurchaseOrder.do?module=view&sectionLoad=false&poID="); // No I18N
		poMap.put("module_name", "PurchaseOrder"); // No I18N
		recentItemConfig.put("purchase_order", poMap); // No I18N

		HashMap<String, String> prMap = new HashMap<>();
		prMap.put("title_field", "title");
		prMap.put("url", "PurchaseRequest.do?task=viewPR&sectionLoad=false&requestId="); // No I18N
		prMap.put("module_name", "PurchaseRequest"); // No I18N
		recentItemConfig.put("purchase_request", prMap); // No I18N

		HashMap<String, String> conMap = new HashMap<>();
		conMap.put("title_field", "title");
		conMap.put("url", "ContractDef.do?contractMode=viewContract&contractID="); // No I18N
		conMap.put("module_name", "Contract"); // No I18N
		recentItemConfig.put("contract", conMap); // No I18N

		HashMap<String, String> astMap = new HashMap<>();
		astMap.put("title_field", "name");
		astMap.put("url", "ViewWSDetails.do?wsId="); // No I18N
		astMap.put("module_name", "Asset"); // No I18N
		recentItemConfig.put("asset", astMap); // No I18N

		HashMap<String, String> wsMap = new HashMap<>();
		wsMap.put("title_field", "name");
		wsMap.put("url", "ViewWSDetails.do?wsId="); // No I18N
		wsMap.put("module_name", "Workstation"); // No I18N
		recentItemConfig.put("workstation", wsMap); // No I18N

		HashMap<String, String> ciMap = new HashMap<>();
		ciMap.put("title_field", "name");
		ciMap.put("url", "ViewCIDetails.do?ciId="); // No I18N
		ciMap.put("module_name", "CI"); // No I18N
		recentItemConfig.put("ci", ciMap); // No I18N

		HashMap<String, String> uciMap = new HashMap<>();
		uciMap.put("title_field", "name");
		uciMap.put("url", "ViewCIDetails.do?ciId="); // No I18N
		uciMap.put("module_name", "CMDBUser"); // No I18N
		recentItemConfig.put("user_ci", uciMap); // No I18N

		HashMap<String, String> usrMap = new HashMap<>();
		usrMap.put("title_field", "name");
		usrMap.put("url", "SetUpWizard.do?forwardTo=requester&isUser=true&viewType=detail&userId="); // No I18N
		usrMap.put("module_name", "AdminUser"); // No I18N
		recentItemConfig.put("user", usrMap); // No I18N

		HashMap<String, String> techMap = new HashMap<>();
		techMap.put("title_field", "name");
		techMap.put("url", "SetUpWizard.do?forwardTo=technician&isUser=false&viewType=detail&userId="); // No I18N
		techMap.put("module_name", "AdminUser"); // No I18N
		recentItemConfig.put("technician", techMap); // No I18N
		
		
	}
	
	/**
	 * Records a recent-item visit only for entities in the config map. The title comes from the
	 * bean field named by title_field and the URL is the prefix plus the id, so id 55 gives prefix
	 * + "55". Entities without an "image" key pass a null image.
	 */
	public void handleRecentItem(APIRequest apiRequest, EntityBeanObject ebo) throws Exception {
		
		synchronized (DefaultEntityHandler.class) {
			if (recentItemConfig.isEmpty()) {
				loadRecentItemConfig();
			}
		}
		
		if(recentItemConfig.containsKey(entity.getName())) {
			
			HashMap<String, String> riConf = recentItemConfig.get(entity.getName());
			Long entityId = ebo.getId();
			String title = ebo.getString(riConf.get("title_field"));
			String module = riConf.get("module_name");
			String image = riConf.get("image");
			String url = riConf.get("url") + entityId.toString();
			
			ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId, url, title, image);

		}
		
	}

	/**
	 * Resolves the user through the user entity's partial data and falls back to the parent
	 * handler's lookup when that throws SDPAPIException.
	 */
	@Override
	protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception{
		try {
			Entity userEntity = Entity.getByName("user");			
			return APIFrameworkUtil.getRefEntityPartialData(userEntity, userId);
		}
		catch(SDPAPIException e) {
			return super.getUserObject(dobj,userId);
		}
	}

	/**
	 * For an allowed_values call under a navigation context, the entity is loaded only if it also
	 * meets the allowed-values criteria. If nothing matches, the id alone is tried: still empty
	 * gives 4007, and found gives 4002 because it exists but is not allowed. Collection fields are
	 * filled only for entities without a personality name; every other call goes to the parent
	 * handler.
	 */
	@Override
	public DataObject getEntityDO(Long id) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (apiRequest != null && apiRequest.convenienceOperationName != null && apiRequest.convenienceOperationName.equals("allowed_values") && apiRequest.navigationInfo != null) {
			SelectQuery query = getSelectQueryForEntityGet(id);

			Criteria idCriteria = query.getCriteria();
			Criteria allowedValuesCriteria = getCriteriaForAllowedValues(apiRequest.navigationInfo.getParentEntity(), apiRequest.navigationInfo.getRefField(), null, null, (Long) null, apiRequest);
			Criteria criteria = propagateAllowedValuesCriteria(apiRequest.navigationInfo.getParentEntity(), apiRequest.navigationInfo.getRefField(), apiRequest.navigationInfo.getParentId(), null, null, apiRequest, query, allowedValuesCriteria);
			query.setCriteria(APIFrameworkUtil.mergeCriteria(idCriteria, criteria)); 

			DataObject dobj = DataAccessUtil.getInstance().get(query);
			if (dobj.isEmpty()) {
				query.setCriteria(idCriteria);
				dobj = DataAccessUtil.getInstance().get(query);
				if (dobj.isEmpty()) {
					throw new SDPAPIException(4007);
				}
				throw new SDPAPIException(4002);
			}

			if ((entity.getPersonalityName() == null)) // DB relationships does not support entities from different
			// personalities
			{
				fillDOForCollectionFields(dobj, id);
			}
			return dobj;
		}

		return super.getEntityDO(id);
	}

	/**
	 * Builds criteria from a search on a reference field's sub-fields. A null search matches a
	 * null reference column. A key that is the reference id compares the column directly; any
	 * other key becomes a subquery of reference ids, "contains" for string fields and equality
	 * otherwise, with the foreign key join when the field is in another table. All keys are
	 * combined with AND.
	 */
	protected Criteria getSearchCriteriaForRefEntity(Field originalField, Entity refEntity, ListInfo.SearchInput searchInput) throws Exception {
		JSONObject refEntityJson = searchInput.getRefEntitySearch();

		if (refEntityJson == null || refEntityJson == JSONObject.NULL) {
			Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
			return new Criteria(column, null, 0);
		}

		Criteria crit = null, tmpcrit = null;
		Iterator keys = refEntityJson.keys();

		Field refEntityIdField = EntityFields.getIdentifierField(refEntity);

		while (keys.hasNext()) {
			tmpcrit = null;
			String refEntityFieldName = (String) keys.next();
			Object value = null;

			// A JSON null becomes a Java null, so that key matches a null value instead of the
			// text "null".
			if (!refEntityJson.isNull(refEntityFieldName)) {
				value = refEntityJson.optString(refEntityFieldName);
			}

			if (refEntityFieldName.equals(refEntityIdField.getName())) {
				Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
				tmpcrit = new Criteria(column, value, 0);
			} else {
				Field field = EntityFields.getFieldByName(refEntity, refEntityFieldName);

				Column col = Column.getColumn(field.getTableName(), field.getColumnName());

				SelectQuery query = new SelectQueryImpl(Table.getTable(refEntityIdField.getTableName()));
				query.addSelectColumn(Column.getColumn(refEntityIdField.getTableName(), refEntityIdField.getColumnName()));
				Criteria tmpcrit1 = null;
				if (value != null) {
					value = validateAndTransformSearchString(value.toString(), field);
				}
				if (value != null && FieldType.STRING.name().equalsIgnoreCase(field.getType())) {
					tmpcrit1 = new Criteria(col, value, 12, false);
				} else {
					tmpcrit1 = new Criteria(col, value, 0);
				}
				query.setCriteria(tmpcrit1);

				if (!refEntityIdField.getTableName().equals(field.getTableName())) {
					Iterator<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(refEntityIdField.getTableName(), field.getTableName()).iterator();
					while (foreignKeys.hasNext()) {
						ForeignKeyDefinition fkd = (ForeignKeyDefinition) foreignKeys.next();
						String[] fkref = new String[fkd.getFkRefColumns().size()];
						String[] fk = new String[fkd.getFkColumns().size()];
						Join join = null;
						// The join direction follows which table is the foreign key's master; a
						// key that links the two tables in neither direction adds no join.
						if (refEntityIdField.getTableName().equals(fkd.getMasterTableName())) {
							join = new Join(fkd.getMasterTableName(), fkd.getSlaveTableName(), (String[]) fkd.getFkRefColumns().toArray(fkref), (String[]) fkd.getFkColumns().toArray(fk), 2);
						} else if (field.getTableName().equals(fkd.getMasterTableName())) {
							join = new Join(fkd.getSlaveTableName(), fkd.getMasterTableName(), (String[]) fkd.getFkColumns().toArray(fk), (String[]) fkd.getFkRefColumns().toArray(fkref), 2);
						}
						if (join != null) {
							query.addJoin(join);
						}
					}
				}

				MDHSettings.getInstance().updateHelpdeskCriteria(query);
				DerivedColumn derivedCol = new DerivedColumn(refEntityIdField.getTableName(), query);
				tmpcrit = new Criteria(Column.getColumn(originalField.getTableName(), originalField.getColumnName()), derivedCol, 8);
			}

			if (crit == null) {
				crit = tmpcrit;
			} else {
				crit = crit.and(tmpcrit);
			}
		}
		return crit;
	}

	/**
	 * For a DATETIME field with a function, wraps the column in LONG_TO_DATE with that function's
	 * format. An unknown function name falls back to the year, and non-date fields go to the
	 * parent handler. The alias is "name:fun", or "holder.name:fun" for dynamic fields, so
	 * "created_time" with "month" gives "created_time:month".
	 */
	@Override
	protected Column getFunctionalColumn(Field field, String fun) {
		Column toRet = Column.getColumn(field.getTableName(), field.getColumnName(), field.getName());
		if (fun != null) {
			if (field.getFieldType() == FieldType.DATETIME) {
				if (fun.equals("day")) {
					toRet = Column.createFunction("LONG_TO_DATE", new Object[] { toRet, "dd", new Function.ReservedParameter("dd") });
					toRet.setType(-5);
				} else if (fun.equals("date")) {
					toRet = Column.createFunction("LONG_TO_DATE_2", new Object[] { toRet, "dd/MM/yyyy" });
					toRet.setType(1);
				} else if (fun.equals("dayname")) {
					toRet = Column.createFunction("LONG_TO_DATE", new Object[] { toRet, "D", new Function.ReservedParameter("dw") });
					toRet.setType(1);
				} else if (fun.equals("month")) {
					toRet = Column.createFunction("LONG_TO_DATE", new Object[] { toRet, "mm", new Function.ReservedParameter("mm") });
					toRet.setType(-5);
				} else if (fun.equals("year")) {
					toRet = Column.createFunction("LONG_TO_DATE", new Object[] { toRet, "yyyy", new Function.ReservedParameter("yyyy") });
					toRet.setType(-5);
				} else if (fun.equals("hour")) {
					toRet = Column.createFunction("LONG_TO_DATE", new Object[] { toRet, "hh24", new Function.ReservedParameter("hh") });
					toRet.setType(1);
				} else if (fun.equals("week")) {
					toRet = Column.createFunction("LONG_TO_DATE", new Object[] { toRet, "IW", new Function.ReservedParameter("isoww") });
					toRet.setType(1);
				}
				else if(fun.equalsIgnoreCase("count")) {	// for Aggregate count functionality
					toRet = Column.createFunction("LONG_TO_DATE",new Object[] {toRet,"yyyy",new Function.ReservedParameter("yyyy")});	// returns only the year
					toRet = Column.createFunction("COALESCE2", new Object[] {toRet,"-"});
					toRet = Column.createFunction("COUNT", new Object[] {toRet});
					toRet.setType(1);
				}
				else {
					toRet = Column.createFunction("LONG_TO_DATE", new Object[] { toRet, "yyyy", new Function.ReservedParameter("yyyy") });
					toRet.setType(1);
				}
				String holderName = null;
				if(field.isDynamicField()) {
					holderName = ((DynamicField)field).getUdfHolder().getName();
				}
				if (holderName == null) {
					toRet.setColumnAlias(field.getName() + ":" + fun);
				} else {
					toRet.setColumnAlias(holderName + "." + field.getName() + ":" + fun);
				}
			} else {
				toRet = super.getFunctionalColumn(field, fun);
			}

		}
		return toRet;
	}



}
