/*
 * Serves one registry entity through the API framework on top of PreDefaultEntityHandler, adding
 * record history, dynamic (additional) field definitions, criteria building and a set of named
 * convenience operations. On a write, addHistoryForOperation diffs the old and new DataObjects
 * into FieldDiff entries, appends history and history-diff rows to the new DataObject, and returns
 * the differences that handOnHistoryToParent hands to the parent entity's handler for its own
 * history. handleHistoryGet reads that history back in two queries: first a page of distinct
 * history ids, then the full rows for those ids. Dynamic fields are read from ColumnAliases rows,
 * turned into DynamicField objects and cached per entity and holder. The historyColumns and
 * historyDiffColumns maps filled in the constructor translate the API's history keys to table
 * columns for writing, searching and sorting, and a static map loaded on first use drives
 * recent-item updates.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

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
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.FileResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicEntity;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.AbstractEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.operation.Operation;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.ConditionalOperator;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.LogicalOperator;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.SDPersonalityUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.authentication.util.SDAuthUtil;
import com.calvodex.servicedesk.common.ImageUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.imports.DefaultImportAgent;
import com.calvodex.servicedesk.imports.ImportAgent;
import com.calvodex.servicedesk.imports.ImportConstants;
import com.calvodex.servicedesk.imports.ImportFileReader;
import com.calvodex.servicedesk.imports.ImportFileValidationUtil;
import com.calvodex.servicedesk.imports.ImportUtil;
import com.calvodex.servicedesk.imports.ProcessMappedFields;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.ExportUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default entity handler.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler {
	
	/**
	 * Modules whose filter_by is resolved through saved custom filters in getCriteriaForFilter;
	 * for any other module name that method returns null and the caller falls back to no filter
	 * criteria.
	 */
	private static final List<String> CUSTOMFILTERMODULES = new ArrayList<String>(Arrays.asList("project","task","change","release"));
	
	/**
	 * Maps the API keys of a history difference (field, old_value, new_value and their encrypted
	 * twins) to the columns of the entity's history-diff table. fillHistoryDiffRow uses it to
	 * write diff rows and getHistoryFilterCriteria uses it to turn search fields into columns.
	 */
	protected Map<String,String> historyDiffColumns;
	
	/**
	 * Both column maps get the same column names for every entity; a subclass that keeps its
	 * history in differently named columns can replace entries after this constructor has run,
	 * since the maps are instance fields.
	 */
	public DefaultEntityHandler(Entity entity) {
		super(entity);
		// historyColumns is inherited; a fresh map is assigned here so each handler instance owns
		// its own and changes made by one subclass do not reach another handler's map.
		this.historyColumns = new HashMap<>();
		this.historyColumns.put("id", "HISTORYID");
		this.historyColumns.put("operation", "OPERATION");
		this.historyColumns.put("time", "OPERATIONTIME");
		this.historyColumns.put("by", "OPERATIONOWNERID");
		
		this.historyDiffColumns = new HashMap<>();
		this.historyDiffColumns.put("field", "COLUMNNAME");
		this.historyDiffColumns.put("old_value", "PREV_VALUE");
		this.historyDiffColumns.put("new_value", "CURRENT_VALUE");
		this.historyDiffColumns.put("old_encrypted_value", "PREV_ENCRYPTED_VALUE");
		this.historyDiffColumns.put("new_encrypted_value", "CURRENT_ENCRYPTED_VALUE");
	}

	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception
	{
		// The base conversion builds the DataObject from the request; the steps below only add a
		// grandparent mapping on top of it.
		DataObject entityDO = super.convertToDO(apiRequest);

		// With the default isGrandparentMappingNeeded returning false this block never runs; it
		// only takes effect in a handler that overrides that hook and the request arrives through
		// a parent.
		if(apiRequest.navigationInfo!=null && isGrandparentMappingNeeded(apiRequest.navigationInfo)){
			NavigationInfo parentNaviInfo = apiRequest.navigationInfo.getGrandParentInfo();
			Field referringField = apiRequest.navigationInfo.getRefField();
			Row row = null;
			String gpMappingTable = null ;
			String parrentMappingTable = referringField.getTableName();
			Long gpEntityId = parentNaviInfo.getParentId();
			Entity gpEntity = parentNaviInfo.getParentEntity();
			// The relationship field linking this entity to the grandparent decides which mapping
			// table and column hold the grandparent's id; with no such field nothing is added.
			Field gpReferringField = EntityFields.getRelationshipField(entity, gpEntity);
			if(gpReferringField!=null){
				gpMappingTable = gpReferringField.getTableName();
				// When the parent's and grandparent's mapping live in the same table and the
				// DataObject already holds that table, the grandparent id is written into the
				// existing first row, so one mapping row carries both links. Otherwise a separate
				// row of the grandparent mapping table is added as a child row.
				if(parrentMappingTable.equals(gpMappingTable) && entityDO.containsTable(gpMappingTable)){
					row = entityDO.getFirstRow(gpMappingTable);
					row.set(gpReferringField.getColumnName(), gpEntityId);
					entityDO.updateRow(row);
				}
				else{
					row = new Row(gpMappingTable);
					row.set(gpReferringField.getColumnName(), gpEntityId);
					SDPersonalityUtil.addChildRowIntoDO(entityDO,row);
				}
			}
		}
		return entityDO;
	}
	
	protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo) {
		return false;
	}
	
	/**
	 * Writes a system-log entry only for entities that enable it; the operation is turned into an
	 * action code and the texts come from getSysLogInfo.
	 */
	protected void populateSystemLog(EntityBeanObject resultJSON,EntityOperation operation, Map<String,FieldDiff> fieldDiff) 
	{
		if(entity.isSysLogEnabled()){
			int action = 0;
			// ADD becomes 1, UPDATE 2, DELETE 3, and any other operation 0, so an operation
			// outside these three is still logged, with action 0.
			switch(operation)
			{
			case ADD: action = 1; break;
			case UPDATE: action = 2; break;
			case DELETE: action = 3; break;
			default:
				action = 0;
				break;
			}
			
			// getSysLogInfo is expected to return the keys module, sub_module, message and cause;
			// a missing key simply passes null for that part.
			HashMap<String,String> sysLogInfo = getSysLogInfo(resultJSON,operation,fieldDiff);
			
			String module = sysLogInfo.get("module");
			String subModule = sysLogInfo.get("sub_module");
			String message = sysLogInfo.get("message");
			String cause = sysLogInfo.get("cause");
			
			ErrorLogUtil.getInstance().populateSystemLog(module, subModule, message, cause, 2, action);
		}
	}
	
	 /**
	  * For each selectable dynamic field inside a UDF holder, asks the handler of the field's
	  * referred entity (or of the "option" entity when it refers to none) for the allowed values
	  * and adds them to the response under the holder's name. Non-holder fields and non-selectable
	  * dynamic fields are skipped.
	  */
	 protected void fillUDFAllowedValues(Field udfHolder, EntityOrRelationshipResponse er, ListInfo info) throws Exception
	  {
	    if (udfHolder.isUDFFieldHolder()) {
	      APIRequest apiRequest = APIContext.getAPIRequest();
	      DefaultEntityHandler handler = null;
	      Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(udfHolder);
	      for (Map.Entry<String, Field> udfEntry : udfFields.entrySet()) {
	        Field udfField = udfEntry.getValue();
	        if (udfField.isSelectable()) {
	          // A selectable dynamic field with no referred entity keeps its choices as options,
	          // so the "option" entity's handler supplies them.
	          if (udfField.getRefEntity() == null) {
	            Entity optionEntity = Entity.getByName("option");
	            handler = (DefaultEntityHandler)optionEntity.getHandlerInstance();
	          }
	          else {
	            handler = (DefaultEntityHandler)udfField.getRefEntity().getHandlerInstance();
	          }
	          // Each field gets a ListInfo rebuilt from a serialized copy of the request's
	          // list_info JSON, so the calls for different fields do not share one ListInfo
	          // object.
	          String listInfoStr = info.getListInfo().toString();
	          ListInfo newListInfo = new ListInfo(null, new JSONObject(listInfoStr));
	          AllowedValues allowedValues = handler.getAllowedValues(apiRequest.entity, udfField, apiRequest.entityId, null, null, newListInfo);
	          // A null result means no allowed values for that field, and nothing is added for it.
	          if (allowedValues != null) {
	            er.addAllowedValues(udfField.getName(), allowedValues, udfHolder.getName());
	          }
	        }
	      }
	    }
	  }
	 
	 @Override
	 protected APIResult getAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId,Long referredEntityId, Object currentValue, APIRequest apiRequest)	throws Exception
	 {
	   // A dynamic selectable field that refers to no entity is served by the "option" entity's
	   // handler; every other field goes through the inherited lookup.
	   Entity referredEntity = referringField.getRefEntity();
	   if ((referredEntity == null) && (referringField.isDynamicField()) && (referringField.isSelectable())) {
	     referredEntity = Entity.getByName("option");
	     DefaultEntityHandler handler = (DefaultEntityHandler)referredEntity.getHandlerInstance();
	     return handler.getAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
	   }
	   return super.getAllowedValue(referringEntity, referringField, referringEntityId, referredEntityId, currentValue, apiRequest);
	 }
	 
	
	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception{
		
		Map<String, Field> fields = null;
		// The cache key joins entity name and holder name, so holder "udf_fields" of entity
		// "asset" is cached as "asset_udf_fields", and every handler of that entity shares the
		// entry.
		String cachekey = udfHolder.getEntity().getName() + "_" + udfHolder.getName();
		fields = (LinkedHashMap<String, Field>) CacheUtil.getFromCache(cachekey);
			
		// On a cache miss the fields are read from one of three sources: the modules of a dynamic
		// entity, the module of a built-in entity that has a module detail, or the per-table UDF
		// data otherwise.
		if(fields == null){
			// tableList names the tables the cache entry is tied to; it starts with ColumnAliases
			// and is extended or replaced per branch.
			List<String> tableList = new ArrayList<String>(2);
			tableList.add("ColumnAliases");
			if(entity.isDynamicEntity()){
				tableList.add("LAYOUTFIELDMAPPING");
				Long subModuleId = ((DynamicEntity) entity).getSubModuleId(); 
				List<Long> moduleIds = new ArrayList<>();
				// A sub-module brings in its ancestor modules followed by itself; without one only
				// the entity's own module id is used.
				if(subModuleId != null){
					moduleIds.addAll(CustomModuleUtil.getParentModules(subModuleId));
					moduleIds.add(subModuleId);
				}else{ 
					moduleIds.add(((DynamicEntity) entity).getModuleId()); 
				}
				
				// An entity with a parent entity also sees the fields of the parent's module and
				// that module's ancestors, so fields defined higher up the module tree apply here
				// too.
				if(entity.getParentEntityName() != null){
					Long parentEntId = CustomModuleUtil.getModuleDetails(entity.getParentEntityName()).getId();
					moduleIds.addAll(CustomModuleUtil.getParentModules(parentEntId));
					moduleIds.add(parentEntId);
				}
				
				fields = getDynamicFields(udfHolder,moduleIds);
			}
			else{
				String udfModuleName = udfHolder.getUdfModuleName();
				SDModuleDetail sdModuleDetail = CustomModuleUtil.getModuleDetails(entity.getName());
				if(sdModuleDetail != null){
					// When the holder names its own UDF module, that module's fields are read
					// instead of those of the entity's module.
					if(udfModuleName != null){
						sdModuleDetail = CustomModuleUtil.getModuleDetails(udfModuleName);
					}
					
					// For a built-in entity the entry is tied to all tables of the "udf_field"
					// entity rather than the list built so far.
					tableList = Entity.getByName("udf_field").getAllTables();
					
					List<Long> moduleIds  = new ArrayList<>();
					moduleIds.add(sdModuleDetail.getId());
					// The module comes first in the id list and its ancestors after it; order of
					// ids does not change the query, which matches any of them.
					List<Long> parentIds = CustomModuleUtil.getParentModules(sdModuleDetail.getId());
					if(!parentIds.isEmpty()){
						moduleIds.addAll(parentIds);
					}
					fields = getDynamicFields(udfHolder,moduleIds);
				}
				else{ //mdh
					// The holder's UDF module name is turned into a table name by MDHSettings, and
					// the picklist table is added to the tables the entry is tied to.
					udfModuleName = MDHSettings.getInstance().getDynamicTableName(udfModuleName);
					tableList.add("UDF_PickListValues");
					fields = getDynamicFieldsForTable(udfHolder,udfModuleName);
				}
			}
			
			// The map is stored under the key with its table list, so the next call for the same
			// entity and holder skips the queries above.
			CacheUtil.addToCache(cachekey,fields,tableList);
		}
		return fields;
	}
	
	/**
	 * The active additional fields of a module category (ColumnAliases of that CATEGORY_ID), for
	 * a category whose modules share their fields.
	 */
	protected Map<String, Field> getDynamicFields(Field udfHolder, Long categoryId) throws Exception{
		Map<String, Field> fields = new LinkedHashMap<>();
		// Matches the given category, UDF columns only and active ones only; rows come back in the
		// order the data layer returns them and keep that order in the LinkedHashMap.
		Criteria cond = new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL);
		cond = cond.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
		cond = cond.and(new Criteria(Column.getColumn("ColumnAliases", "INACTIVE"), false, QueryConstants.EQUAL));
		Iterator udfRows = DataAccessUtil.getInstance().get("ColumnAliases", cond).getRows("ColumnAliases");
		while(udfRows.hasNext()){
			Field f = getDynamicField(udfHolder, (Row) udfRows.next());
			// Keys are the API names of the built fields, so a later row with the same name
			// replaces an earlier one.
			fields.put(f.getName(), f);
		}
		return fields;
	}

	protected Map<String, Field> getDynamicFields(Field udfHolder, List<Long> moduleIds) throws Exception{
		
		Map<String, Field> fields = new LinkedHashMap<>();
		// The sub query selects the FIELD_ID of every EntityFieldMapping row whose ENTITY_ID is
		// one of the module ids, so a field mapped to any module of the list is included; for ids
		// [5, 2] a field mapped only to module 2 still appears.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
		subQuery.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));

		
		Criteria crit = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), moduleIds.toArray(), QueryConstants.IN);
		
		subQuery.setCriteria(crit);
		DerivedColumn dc = new DerivedColumn("FIELD_ID", subQuery);
		
		// The outer criteria keep ColumnAliases rows whose id is among those mapped fields and
		// that are UDF and not inactive.
		Criteria cond = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), dc, QueryConstants.IN);
		
		cond = cond.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), true, QueryConstants.EQUAL));
		cond = cond.and(new Criteria(Column.getColumn("ColumnAliases", "INACTIVE"), false, QueryConstants.EQUAL));
		
		DataObject udfDob = DataAccessUtil.getInstance().get("ColumnAliases",cond);
		Iterator udfRows = udfDob.getRows("ColumnAliases");
		while(udfRows.hasNext()){
			
				Row udfRow = (Row) udfRows.next();
				Field f= getDynamicField(udfHolder,udfRow);
				
				// Fields are keyed by name in row order; a name that repeats across modules keeps
				// the last row read.
				fields.put(f.getName(), f);
			
		}
		
		return fields;
	}
	
	private Field getDynamicField(Field udfHolder, Row udfRow) throws Exception{
		
		// Builds the JSON description a DynamicField is made from; fieldJson holds type, name,
		// mapping and reference details, and constraints collects validation limits that are
		// attached at the end.
		JSONObject fieldJson = new JSONObject();
		JSONObject constraints = new JSONObject();

		Long id = (Long)udfRow.getLong("COLUMNALIASESID");
		String fieldType = (String)(udfRow.getString("FIELD_TYPE"));
		Long categoryId = (Long)udfRow.getLong("CATEGORY_ID");
		Long refEntId = (Long)udfRow.getLong("REFERENCE_ENTITY_ID");
		CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
		String defaultValue = (String)udfRow.get("DEFAULT_VALUE");
		String tableName = (String)udfRow.getString("TABLENAME");
		String columnName = (String)udfRow.getString("COLUMNNAME");
		// The type starts as the custom type's API type; branches below may overwrite it with
		// REFERED_FIELD or MULTI_SELECT.
		fieldJson.put("type", cusFieldType.getApiType());		
		fieldJson.put("display_name", udfRow.getString("ALIASNAME"));
		fieldJson.put("default", defaultValue);
		// Every selectable custom type is marked selectable here; the attachment branch later sets
		// it back to false.
		if(cusFieldType.isSelectable()){
		    fieldJson.put("selectable", Boolean.TRUE);
		}
		// Rows without a category use a generated name, the custom type's API name plus "_" plus
		// the row id (an API name x with id 12 gives x_12), and map to their table and column
		// directly.
		if(categoryId == null){
			fieldJson.put("name", cusFieldType.getApiName() +"_"+id);
			// A holder with a template table stores its values there, so that table replaces the
			// row's TABLENAME in the mapping.
			if(udfHolder.getUdfTemplateTableName()!=null){
				tableName = udfHolder.getUdfTemplateTableName();
			}
			fieldJson.put("relational_mapping", tableName+"."+columnName);
		}
		else{
			fieldJson.put("name", udfRow.get("API_NAME"));
			JSONObject additionalInfo = new JSONObject();
			JSONObject categoryObj = null;
			String category = null;
			try {
				 // The category's partial data is put under additional_info.category; any failure
				 // to read it is logged and raised as error 4004 so the field is not built
				 // half-described.
				 categoryObj = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("entity_category"), categoryId);
				 additionalInfo.put("category", categoryObj);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,e.getMessage(),e);
				throw new SDPAPIException(4004);
			}
		    // The category name drives the template-table lookup and the per-category
		    // configuration read further down.
		    category = categoryObj.getString("name");
			if(udfHolder.getUdfTemplateTableName() != null){
				// For a holder with a template table, the mapping's table part is looked up in the
				// category's map from UDF tables to template tables, keyed by the row's TABLENAME.
				Map<String, String> udfTableVsTemplateTableMap = AdditionalFieldUtil.getUDFTableVsTemplateTableMap(category, entity.getName());
				fieldJson.put("relational_mapping", udfTableVsTemplateTableMap.get(tableName)+"."+columnName);
			}
			else{
				fieldJson.put("relational_mapping", tableName+"."+columnName);
			}
			// An attachment field refers to the entity named by REFERENCE_ENTITY_ID, is not
			// selectable, has its referenced record added after the owner and is deleted with it.
			if(cusFieldType == CustomModuleConstants.CustomFieldType.ATTACHMENT)
			{
				String refEntName = CustomModuleUtil.getEntityName(refEntId);
				fieldJson.put("entity", refEntName);
				fieldJson.put("selectable", false);
				fieldJson.put("add_reference_entity", "after");
				fieldJson.put("delete", "cascade");
			}
			else if(cusFieldType.isSelectable() && (refEntId != null ) ) //selectable udf
			{
			    String refEntName = CustomModuleUtil.getEntityName(refEntId);
			    fieldJson.put("entity", refEntName);
			    fieldJson.put("type", FieldType.REFERED_FIELD.name());
				if( udfRow.get("CRITERIA_JSON")!=null) {
				    Entity referEntity = Entity.getByName(refEntName);
				    String criteria = udfRow.getString("CRITERIA_JSON");
				    Rule rule;
				    // Text wrapped in braces is read as a single rule object; anything else is
				    // read as an array of rules.
				    if(criteria.startsWith("{") &&criteria.endsWith("}")) {
				    	JSONObject criteriaJSON = new JSONObject(criteria);
				    	EntityRuleValidator validator = new EntityRuleValidator(referEntity,null);
				    	rule = RuleParser.getRule(criteriaJSON, validator);

				    }
				    else {
				    	JSONArray criteriaJSON = new JSONArray(criteria);
				    	EntityRuleValidator validator = new EntityRuleValidator(referEntity,null);
				    	rule = RuleParser.getRule(criteriaJSON, validator);
				    }
				    // The rule is turned into criteria against the referred entity with a
				    // converter holding an EntityDOHolder without any record, so the criteria do
				    // not depend on the record being edited.
				    fieldJson.put("criteria", rule.getAsCriteria(new AbstractEntityHandler.EntityCriteriaRuleConvertor(this, referEntity, null, new EntityDOHolder(referEntity, null, null))));
				}
			}
			
			else if(cusFieldType.isSelectable() ) //selectable minihook
			{
			    if(udfRow.get("REFERENCE_COLUMN_ID")!=null)
			    {
			    	fieldJson.put("refer_field_id", udfRow.getLong("REFERENCE_COLUMN_ID"));
			    }
			    JSONObject defaultOption = null;
			    // A default is kept only when it parses as JSON with a non-zero id; '{"id":7}' is
			    // kept, while '{"id":0}', '{"name":"x"}' (optLong gives 0) or text that is not
			    // JSON remove the default.
			    if(!StringUtils.isEmpty(defaultValue))
			    {
			    	try
			    	{
			    		defaultOption = new JSONObject(defaultValue);
			    	    if(defaultOption.optLong("id") == 0) {
			    	    	defaultOption = null;
			    	    	fieldJson.remove("default");
			    	    }
			    	}
			    	catch (Exception exception) {
						fieldJson.remove("default");
					}
			    }
			    // In categories that save selectable values as text, multi-select and check-box
			    // fields become MULTI_SELECT, and a single-select default is replaced by the
			    // option's name, so {"id":7} becomes option 7's name; if that lookup fails the
			    // default is dropped.
			    if(AdditionalFieldUtil.saveSelectableValueAsText(category)) {
			    	if ((cusFieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT) || (cusFieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX)) {
			    		fieldJson.put("type", FieldType.MULTI_SELECT.name());
			    	}else if(defaultOption != null) {
			    		try {
							JSONObject jsonObject = APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("option"),defaultOption.getLong("id"));
							fieldJson.put("default", jsonObject.getString("name"));
						}
			    		catch (Exception exception) {
			    			fieldJson.remove("default");
						}
			    	}
			    	
			    	
				}
			    else {
			    	fieldJson.put("type", FieldType.REFERED_FIELD.name());
			    	fieldJson.put("entity", "option");
			    	
				}
			}
			// This runs after all branches, so a MULTI_SELECT type set above stays only when no
			// "entity" key was added.
			if(fieldJson.has("entity")) { // fields with a referenced entity are reference fields
				fieldJson.put("type", FieldType.REFERED_FIELD.name());
			}
			// Multi-select and check-box fields hold several values, so they are marked as
			// collections whichever branch ran.
			if ((cusFieldType == CustomModuleConstants.CustomFieldType.MULTI_SELECT) || (cusFieldType == CustomModuleConstants.CustomFieldType.CHECK_BOX)) {
				fieldJson.put("collection", Boolean.TRUE);
			}
		    // Types without a pattern leave regexPattern null; putting null into an org.json
		    // object removes the key, so no "regex" entry appears for them.
		    String regexPattern = null;
		    if(cusFieldType == CustomModuleConstants.CustomFieldType.EMAIL) {
				// Email pattern: one word character, then word characters or - . + ' /, an "@", a
				// domain part, and a final dot with 2 to 22 letters optionally followed by up to
				// two two-letter parts.
				regexPattern = "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$"; //No I18N
			}
			else if(cusFieldType == CustomModuleConstants.CustomFieldType.PERCENT) {
				// Percent pattern: optional sign, up to four digits and an optional point with one
				// or two digits, so "12.5" and "-100.25" match but "12345" and "1.234" do not.
				regexPattern = "^[-+]?[0-9]{0,4}(\\.[0-9]{1,2})?$"; //No I18N
			}
			else if(cusFieldType == CustomModuleConstants.CustomFieldType.DECIMAL) {
				// Decimal pattern: optional sign, up to thirteen digits before the point and one
				// or more digits after it when a point is present.
				regexPattern = "^[-+]?[0-9]{0,13}(\\.[0-9]+)?"; //No I18N
			}
			else if(cusFieldType == CustomModuleConstants.CustomFieldType.BOOLEAN) {
				regexPattern = "true|false"; //No I18N
			}
			else if(cusFieldType == CustomModuleConstants.CustomFieldType.PHONE) {
				regexPattern = "^([0-9A-Za-z\\-\\(\\)\\ \\+])+$"; //No I18N
			}
			else if(cusFieldType == CustomModuleConstants.CustomFieldType.SINGLE_LINE) {
				// Single-line and multi-line fields take their maximum length from the category's
				// configuration, stored as a string.
				constraints.put("max-len", AdditionalFieldUtil.getConfig(category, "sline_char_limit").toString());
			}
			else if(cusFieldType == CustomModuleConstants.CustomFieldType.MULTI_LINE) {
				constraints.put("max-len", AdditionalFieldUtil.getConfig(category, "mline_char_limit").toString());				
			}
			constraints.put("regex", regexPattern);
			// CONFIG_JSON is passed through as raw text; only a positive "precision" becomes a
			// constraint, so {"precision":2} gives max-precision 2 while a missing or zero
			// precision adds nothing.
			String additionalAttributes = udfRow.getString("CONFIG_JSON");
		    if(!StringUtils.isEmpty(additionalAttributes)) {
		    	fieldJson.put("additional_attributes", additionalAttributes);
    	    	JSONObject additionalAttributesObj = new JSONObject(additionalAttributes);
    	    	if(additionalAttributesObj.optInt("precision")>0) {
    	    		constraints.put("max-precision", additionalAttributesObj.getInt("precision"));
    	    	}
    	    }
		    fieldJson.put("additional_info", additionalInfo);

		}
		
		//common constraints
		if(udfRow.getBoolean("ONLY_NUMERIC")) {
			constraints.put("only-num", true);
		}
		int fixedLength = (Integer)udfRow.get("FIXED_LENGTH");
		if(fixedLength > 0) {
			constraints.put("fixed-len", fixedLength);
		}
		fieldJson.put("constraints", constraints);
		
		
		// The field keeps its holder, the JSON built above, the ColumnAliases id and the raw
		// FIELD_TYPE text.
		return new DynamicField(udfHolder,fieldJson,null,id,fieldType);
	}
	
	protected LinkedHashMap<String, Field> getDynamicFieldsForTable(Field udfHolder,String udfTableName) throws Exception {
	    LinkedHashMap<String, Field> dynamicFields= new LinkedHashMap<String, Field>();
	    // Reads the UDF definitions of one table; a DataObject without ColumnAliases rows yields
	    // an empty map.
	    DataObject dob = ServiceDeskUtil.getInstance().getUDFDO(udfTableName);
	    if (dob.containsTable("ColumnAliases")) {
	      Iterator<Row> udfRows = dob.getRows("ColumnAliases");
	      while (udfRows.hasNext()) {
	        Row row = udfRows.next();
	        Long id = (Long)row.get("COLUMNALIASESID");
	        String fieldType = (String)row.get("FIELD_TYPE");
	        CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(fieldType);
	        // The key is the API name when the row has one, else the custom type's API name plus
	        // "_" plus the id, the same rule getDynamicField uses to name rows without a category.
	        String name = row.get("API_NAME") != null ? (String)row.get("API_NAME") : (cusFieldType.getApiName() + "_" + id);
	        dynamicFields.put(name, getDynamicField(udfHolder, row));
	      }
	    }
	    return dynamicFields;
	  }
	
	protected Object getNameForReferEntity(Object val, Field fld) throws Exception {
	    Object value=val;
	    // User and technician references keep their id; any other referenced entity's value is
	    // replaced by the "name" of its partial data, and stays the id when that data has no name.
	    if(!("user".equals(fld.getRefEntityName()) || "technician".equals(fld.getRefEntityName()))){
	      JSONObject json = SDPAPIUtil.getRefEntityPartialData(fld.getRefEntity(), (Long)value);
	      if(json.has("name")){
	        value = json.get("name");
	      }
	    }
	    return value;
	  }
	
	/**
	 * @param olddo: DO before operation
	 * @param newdo: DO after operation
	 * @return List<FieldDiff> holding the diff value list 
	 * @throws Exception
	 */
	public List<FieldDiff> getFieldDifference(DataObject olddo, DataObject newdo) throws Exception {
		
	    // Delegates to getDiff, so a subclass that overrides getDiff changes this result as well.
	    return getDiff(olddo, newdo);
	}
	
	protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
	    // Returns an empty list unless both DataObjects are present; the caller treats the list as
	    // the changes to record.
	    List<FieldDiff> historyDiffValues = new ArrayList<>();

		if (newdo != null && olddo != null)  
		{
			List<Field> list = EntityFields.getFields(entity);
			for (Field field : list) 
			{
			  // Plain fields are compared one value each: collections, placeholder columns, HTML
			  // fields (handled by getDiffForHtmlField) and internal fields are left to the
			  // branches below or skipped.
			  if (!field.isCollection() && !field.isDummyColumn() && !field.isHtml() && !field.isInternal()){
				Object oldVal = null;
				// A table missing from a DataObject counts as a null value, so a table present
				// only in the new DataObject shows up as a change from null.
				if(olddo.containsTable(field.getTableName())){
				  oldVal = olddo.getFirstValue(field.getTableName(), field.getColumnName());
				  // Reference ids are turned into names before comparing, so the recorded old and
				  // new values are names; ids 4 and 9 are recorded as the names of records 4 and
				  // 9.
				  if (oldVal != null && JSONObject.NULL != oldVal && field.getRefEntityName() != null) {
				    oldVal = getNameForReferEntity(oldVal, field);
				  }
				}
				
				Object newVal = null;
				if(newdo.containsTable(field.getTableName())){					
					newVal = newdo.getFirstValue(field.getTableName(), field.getColumnName());
					if (newVal != null && JSONObject.NULL != newVal && field.getRefEntityName() != null) {
		              newVal = getNameForReferEntity(newVal, field);
		            }
				}
				
				String fieldOrColName = null;
				// valueDiffers decides whether the two values count as different for this field;
				// only then is a FieldDiff added, named by getColumnNameForHistoryDiff.
				if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) 
				{
				  fieldOrColName = getColumnNameForHistoryDiff(field);

				  historyDiffValues.add(new FieldDiff(fieldOrColName, oldVal, newVal));
				}
			  }
			  else{
				// udf values in history diff
				if(field.isUDFFieldHolder()){
				  Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);
				  for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) { 
					Field udfField = fieldEntry.getValue();
					Object oldVal = null;
					if(olddo.containsTable(udfField.getTableName())){
					  oldVal = olddo.getFirstValue(udfField.getTableName(), udfField.getColumnName());
					}
					Object newVal = null;
					if(newdo.containsTable(udfField.getTableName())){		
						newVal = newdo.getFirstValue(udfField.getTableName(), udfField.getColumnName());
					}
					String fieldOrColName = null;
					if (APIFrameworkUtil.valueDiffers(oldVal, newVal, field)) 
					{
					  fieldOrColName = getColumnNameForHistoryDiff(udfField);
					  historyDiffValues.add(new FieldDiff(fieldOrColName, oldVal, newVal));
					}
				  }
				}  
				else if (field.isCollection() && !field.isStandaloneCRUD() && !field.isDummyColumn() && !field.isInternal()) 
				{
				  String tableName = field.getTableName();
				  String columnName = field.getColumnName();
				  ArrayList oldList = new ArrayList();
				  ArrayList newList = new ArrayList();
				  Row row;
				  Iterator oldIter = olddo.getRows(tableName);
				  while(oldIter.hasNext()){
					row = (Row)oldIter.next();
					oldList.add(row.get(columnName));
				  }
				  Iterator newIter = newdo.getRows(tableName);
				  while(newIter.hasNext()){
					row = (Row)newIter.next();
					newList.add(row.get(columnName));
				  }
				  String fieldOrColName = null;
				  fieldOrColName = getColumnNameForHistoryDiff(field);
				  
				  for(Object temp: oldList){
					if(!newList.contains(temp)){
					  historyDiffValues.add(new FieldDiff(fieldOrColName, temp, null));
					}
				  }
				
				  for(Object temp: newList){
					if(!oldList.contains(temp)){
					  historyDiffValues.add(new FieldDiff(fieldOrColName, null, temp));
					}
				  }
				}
			  }
				
			}
		}
		return historyDiffValues;
	}
	
	/**
	 * To get HTML content diff for both old and new bean object .
	 * @param oldBean
	 * @param newBean
	 * @param diffForHistory
	 * @throws Exception
	 */
	protected void getDiffForHtmlField(EntityBeanObject oldBean, DataObject olddo, EntityBeanObject newBean, DataObject newdo, List<FieldDiff> diffForHistory) throws Exception {
		// The DataObjects are not used by default; the bean-only overload does the work, and an
		// override can use the rows instead.
		getDiffForHtmlField(oldBean, newBean, diffForHistory);
	}

	protected void getDiffForHtmlField(EntityBeanObject oldBean,EntityBeanObject newBean,List<FieldDiff> diffForHistory) throws Exception{
		// HTML fields are compared as text; optString turns a missing value into an empty string,
		// so a field that goes from absent to "<p>x</p>" is recorded while absent to empty is not.
		if ( oldBean != null && newBean != null && EntityFields.hasHtmlFields(entity)) {
			List<Field> fields = EntityFields.getHtmlFields(entity);
			for (Field field : fields) {
				String oldVal = oldBean.optString(field);
				String newVal = newBean.optString(field);
				if(!oldVal.equals(newVal)){
					diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
				}
			}
		}
	}
	
	/**
     * If entity.isFieldNameInHistoryDiff() returns true, it will return field name else column name from Field.
     *     
     * @param field
     * @return String - field or column depends on entity.isFieldNameInHistoryDiff().
     */
    protected String getColumnNameForHistoryDiff(Field field){
        
        // The entity chooses whether differences carry API field names or database column names;
        // fillHistoryDiffRow later looks fields up by that same name.
        if(entity.isFieldNameInHistoryDiff()){
            return field.getName();
        }else{
            return field.getColumnName();
        }
    }
	
	/*
	 * Maintains history for an entity operation. Override fillHistoryDiffRow and fillHistoryRow to add custom
	 * behaviour for populating history diff and history table respectively.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean,EntityBeanObject newBean) throws Exception {
		
		// The user recorded as the operation owner is the logged-in user from the API context.
		Long userId = APIContext.getLoggedInUserId();
		String historyTable = entity.getHistoryTable();
		String hisdiff = entity.getHistoryDiffTable();

		List<FieldDiff> historyDiffValues = null;
		// Differences are computed for every operation but delete, and only when this entity or
		// the parent it was reached through keeps history; otherwise the list stays null.
		if(!operation.equals("delete") && (entity.isHistoryNeeded() || (info!=null && info.getParentEntity().isHistoryNeeded()))) 
		{
			// Plain, UDF and collection differences come first and HTML differences are appended
			// to the same list.
			historyDiffValues = getDiff(olddo, newdo);
			getDiffForHtmlField(oldBean, newBean, historyDiffValues);
		}
		
		// Rows are written only when this entity itself keeps history and there is a new
		// DataObject to carry them.
		if (entity.isHistoryNeeded() && newdo != null) 
		{
			Row row = null;
			Map<String, Long> entityIDMap = APIFrameworkUtil.getEntityIDMap(info);
			
			/*
			 * If operation is edit and history differ list is empty history will not be added in the database.
			 */
			if(!operation.equals("edit") || !historyDiffValues.isEmpty()) {
				row = new Row(historyTable);
				// The history row gets its operation name from getOperationNameForHistory, then
				// the foreign-key column pointing at this record.
				fillHistoryRow(row, getOperationNameForHistory(entity, operation, entityIDMap), userId, desc, newdo, null, entityIDMap, null);
				row.set(entity.getHistoryFKCol(), id);
				// The row is added to newdo rather than written here, so it is stored with the
				// rest of newdo; the diff rows are linked to it through its history id.
				newdo.addRow(row);
				if(hisdiff != null){
					fillHistoryDiffRow(entity, historyDiffValues, hisdiff, newdo, olddo, row);
				}
			}
		}
		// The returned list, null for delete or when no history is kept, is what
		// handOnHistoryToParent passes to the parent.
		return historyDiffValues;
	}

	/**
	 * A sub-entity's operation also goes into its parent's history when the parent keeps one, with
	 * the changes that addHistoryForOperation returned.
	 */
	@Override
	protected void handOnHistoryToParent(Object id, String operation, DataObject newdo, DataObject olddo, NavigationInfo info, List<FieldDiff> historyDiffValues) throws Exception {
		// A delete has no new DataObject, so the old one supplies the child's fields.
		DataObject childDO = newdo != null ? newdo : olddo;
		// The parent records the operation only when the request came through a parent with an id
		// and that parent keeps history.
		if (info != null && info.getParentEntity() != null && info.getParentId() != null && info.getParentEntity().isHistoryNeeded() && childDO != null) {
			// Additional info is only looked up for a Long id; any other id type passes null.
			propagateHistoryToParent(id, operation, null, childDO, info, historyDiffValues, getPartialFieldsForParentHistory(childDO), APIFrameworkUtil.getEntityIDMap(info), id instanceof Long ? getAdditionalInfoForHistory((Long) id) : null);
		}
	}

	/**
	 * The entity's partial fields, as the rows of dataObject hold them, that the parent's history
	 * names the sub-entity by.
	 */
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject dataObject) throws Exception {
		EntityBeanObject partialObj = new EntityBeanObject();
		// Fields without a table, or whose table the DataObject lacks, are skipped, and null
		// values are left out of the result.
		for (Field field : EntityFields.getPartialFields(entity)) {
			if (field.getTableName() == null || !dataObject.containsTable(field.getTableName())) {
				continue;
			}
			Object value = dataObject.getFirstValue(field.getTableName(), field.getColumnName());
			if (value != null) {
				partialObj.put(field.getName(), value);
			}
		}
		return partialObj;
	}

	/**
	 * Hands the operation to the parent's handler, which records it in the parent's history: an
	 * edit with its differences, an add or delete with the partial fields.
	 */
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		APIHandler parentHandler = info.getParentEntity().getHandlerInstance();
		// Only a parent served by a handler of this kind can record child history; any other
		// handler is left alone.
		if (!(parentHandler instanceof DefaultEntityHandler)) {
			return;
		}
		DefaultEntityHandler parent = (DefaultEntityHandler) parentHandler;
		// An edit reaches the parent only when it changed something and then carries its
		// differences; add and delete carry the child's partial fields instead.
		if (operation.equals("edit")) {
			if (historyDiffValues != null && !historyDiffValues.isEmpty()) {
				parent.addHistoryForChildUpdate(info.getParentId(), entity, operation, desc, historyDiffValues, childDO, entityIDMap, additionalInfo);
			}
		} else {
			parent.addHistoryForChildOperation(info.getParentId(), entity, operation, desc, partialObj, childDO, entityIDMap);
		}
	}
	
	/**
	 * Returns history diff values of type {@link FieldDiff}.
	 * @param childEntity
	 * @param partialObj
	 * @param childDO
	 * @return
	 * @throws JSONException 
	 * @throws Exception
	 */
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception
	{
		List<FieldDiff> historyDiffValues = new ArrayList<>();
		
		// Each partial field becomes a difference with no old value and the field's value as new
		// value, so {"name":"X","status":4} gives two entries, with status replaced by the name of
		// record 4.
		Iterator<?> iterator = partialObj.keys();
		while(iterator.hasNext()) 
		{
			String key = (String) iterator.next();
			Object value = partialObj.get(key);
			// The keys are field names of the child entity, so each key is expected to name a
			// field of it.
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
	 * Maintains history for sub-entity operations. Override fillHistoryDiffRow and fillHistoryRow to implement
	 * custom behaviour to populate history diff and history meta details respectively.
	 */
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO,Map<String,Long> entityIDMap) throws Exception 
	{
		// The child's partial object is turned into new-value differences whatever the operation,
		// then recorded under the operation name that getOperationNameForHistory gives for the
		// child.
		String childOprName = getOperationNameForHistory(childEntity, operation, entityIDMap); // for sub-entity
		List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);
		
		addHistoryForChildEntity(childEntity, childOprName, desc, differingValues, childDO,entityIDMap);
	}
	
	/**
	 * Maintains history for sub-entity 'update' operation. Override fillHistoryDiffRow and fillHistoryRow to implement
	 * custom behaviour to populate history diff and history meta details respectively.
	 */
	protected void addHistoryForChildUpdate(Long parentId, Entity childEntity, String operation, String desc, List<FieldDiff> differingValues, DataObject newdo,Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		// An update already has its differences, so only the operation name is derived before
		// recording.
		String childOprName = getOperationNameForHistory(childEntity, operation, entityIDMap); // for sub-entity
		addHistoryForChildEntity(childEntity, childOprName, desc, differingValues, newdo,entityIDMap);
	}
	
	/**
	 * Additional fields on Child Entity to be populated in history
	 * @param operation
	 * @param childEntityName
	 * @param entityIDMap
	 * @return JSONObject
	 */
	protected JSONObject fillFKMappingsForChildHistory(String operation, String childEntityName,Map<String,Long> entityIDMap){
		// Ties a child's history row to this record: the entity's history foreign-key column gets
		// this entity's id from entityIDMap, so for parent record 15 the column is set to 15.
		JSONObject additionalInfo = new JSONObject();
		additionalInfo.put(entity.getHistoryFKCol(), entityIDMap.get(entity.getName()));
		return additionalInfo;
	}
	
	/**
	 * Method to record operations against child entity
	 * @param childEntity
	 * @param operationName
	 * @param desc
	 * @param differingValues
	 * @throws DataAccessException
	 */
	private void addHistoryForChildEntity(Entity childEntity, String operationName, String desc, List<FieldDiff> differingValues, DataObject newdo,Map<String,Long> entityIDMap) throws DataAccessException, Exception
	{	
		// Nothing is recorded unless this entity keeps history and also keeps history for its
		// sub-entities.
		if(!entity.isHistoryNeeded() || !entity.isSubEntityHistoryNeeded()) {
			return;
		}
		String historyTable = entity.getHistoryTable();
		String diffTable = entity.getHistoryDiffTable();
		
		if (historyTable == null) {
			return;
		}
		/****** Add History row ******/
		Row historyRow = new Row(historyTable);
		// The history row is filled with the child operation's name and the foreign-key mapping,
		// and added to the child's DataObject.
		fillHistoryRow(historyRow, operationName, APIContext.getLoggedInUserId(), desc, newdo, null,entityIDMap,fillFKMappingsForChildHistory(operationName, childEntity.getName(), entityIDMap));
		newdo.addRow(historyRow);
						
		/****** Add History Diff row ******/
		if (diffTable != null) 
		{
			// Diff rows are built with no old DataObject, so in the add/delete path the old value
			// is read from the child's own rows.
			fillHistoryDiffRow(childEntity, differingValues, diffTable, newdo, null, historyRow);
		}
		
		// update DO
		if(!differingValues.isEmpty()) {
			DataAccessUtil.getInstance().update(newdo);
		}
	}
	
	/**
	 * Override this method to enable history diffrow for 'add' and 'delete' operations.
	 * @return
	 */
	/**
	 * Whether the entity's additional fields are the module fields of the newer flow (their
	 * options kept per field) rather than a table's own columns.
	 */
	protected boolean isNewUDFFlow() {
		return false;
	}

	/**
	 * With the default false, fillHistoryDiffRow writes no special add/delete row and records the
	 * difference list instead, like an edit.
	 */
	protected boolean isHistoryDiffRowNeededForAddDeleteOper()
	{
		return false;
	}
	
	/**
	 * To retrieve the name field value for addition and deletion of an entity
	 * @param entityObj
	 * @param dataObject
	 * @param historyDiffValues
	 * @return
	 * @throws Exception
	 */
	protected String getNameFieldValueForEntity(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception
	{
		// Delegates to getPrimaryFieldValue, so both hooks can be overridden separately.
		return getPrimaryFieldValue(entityObj, dataObject, historyDiffValues);
	}

	/**
	 * The value that names an added or deleted entity in the history (the handlers' name for
	 * getNameFieldValueForEntity's step).
	 */
	protected String getPrimaryFieldValue(Entity entityObj, DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception
	{
		// The field that names the entity, as the handler tells it ("name", else "title", by default).
		Field field = getPrimaryField(entityObj);
		
		// Reads the first row of the naming field's table and returns its column as text.
		Row newRow = dataObject.getRow(field.getTableName());
		return (String) newRow.get(field.getColumnName());
	}
	
	/**
	 * To get column name value for addition and deletion of an entity
	 * @param entityObj
	 * @return
	 */
	protected String getColNameValueForHisDiffAddDelOper(Entity entityObj) {
		// For this entity the diff's field is the entity's name; for a child entity it is the name
		// of the field the navigation refers through.
		if (entity.equals(entityObj)) {
			return entity.getName();
		}
		
		NavigationInfo navigationInfo = APIContext.getNavigationInfo();
		return navigationInfo.getRefField().getName();
	}
	
	protected void fillHistoryDiffRow(Entity entityObj,List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception
	{
		// The operation is read from the history row, so fillHistoryRow must have set it first.
		String operation = (String) historyRow.get(historyColumns.get("operation"));
		// Only operations whose name holds no "edit", and only when the hook allows it, get the
		// single add/delete diff row; everything else falls to the per-difference loop.
		if (!operation.toLowerCase().contains("edit") && isHistoryDiffRowNeededForAddDeleteOper()) {
			Row historyDiffRow = new Row(hisDiff);
			historyDiffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
			// An add records the entity's naming value as the new value; the check is
			// case-sensitive on "add".
			if (operation.contains("add")) {
				historyDiffRow.set(historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
				historyDiffRow.set(historyDiffColumns.get("new_value"), getNameFieldValueForEntity(entityObj, newDO, historyDiffValues));
			} else {
				// A delete without an old DataObject records the naming value as the old value,
				// read from the new DataObject.
				if (oldDO == null) {
					historyDiffRow.set(historyDiffColumns.get("field"), getColNameValueForHisDiffAddDelOper(entityObj));
					historyDiffRow.set(historyDiffColumns.get("old_value"), getNameFieldValueForEntity(entityObj, newDO, historyDiffValues));
				} else {
					// With an old DataObject the delete is recorded as a change of the inactive
					// field from its old value to the inactive value, and the history row's
					// operation is rewritten to "edit".
					Field inactiveField = APIFrameworkUtil.getInactiveField(entityObj);
					Row rowToBeDeleted = oldDO.getRow(inactiveField.getTableName());

					historyDiffRow.set(historyDiffColumns.get("field"), inactiveField.getName());
					historyDiffRow.set(historyDiffColumns.get("old_value"), rowToBeDeleted.get(inactiveField.getColumnName()));
					historyDiffRow.set(historyDiffColumns.get("new_value"), APIFrameworkUtil.getInactiveValueForField(inactiveField.getName()));

					historyRow.set(historyColumns.get("operation"), "edit");
				}
			}
			newDO.addRow(historyDiffRow);
		} 
		else if (historyDiffValues != null) // To add update history
		{
			// One diff row per difference, all pointing at the same history id.
			for (FieldDiff fieldDiff : historyDiffValues) {
				Row diffRow = new Row(hisDiff);

				Object oldVal = fieldDiff.getOldValue();
				Object newVal = fieldDiff.getNewValue();
				boolean isSCHARField = false;
				// Fields are looked up by the recorded name; when no field has that name the
				// values go to the plain columns as they are.
				Field field = EntityFields.getFieldByName(entityObj, fieldDiff.getFieldOrColName());
				if (field != null) {
					// Password fields never store their values; both sides are replaced by the
					// same mask text.
					if ("password".equals(field.getType())) {
						oldVal = "xxxxxxx";
						newVal = "xxxxxxx";
					} else if (field.getColumnName() != null) {
						Column column = Column.getColumn(field.getTableName(), field.getColumnName());
						// Values of SCHAR columns go to the encrypted old/new columns instead of
						// the plain ones.
						if ("SCHAR".equals(column.getDataType())) {
							isSCHARField = true;
						}
					}
				}
				// A null side leaves its column unset, so an added value has only a new value and
				// a removed one only an old value.
				if (oldVal != null) {
					diffRow.set(isSCHARField ? historyDiffColumns.get("old_encrypted_value") : historyDiffColumns.get("old_value"), oldVal);
				}
				if (newVal != null) {
					diffRow.set(isSCHARField ? historyDiffColumns.get("new_encrypted_value") : historyDiffColumns.get("new_value"), newVal);
				}

				diffRow.set(historyDiffColumns.get("field"), fieldDiff.getFieldOrColName());
				diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));

				newDO.addRow(diffRow);
			}
		}

	}
	
	/**
	 * Override this method to customize the behaviour of history row.
	 * @param r
	 * @param operation
	 * @param userId
	 * @param desc
	 * @param currentOrChildEntityDO
	 * @param partialChildObj
	 * @throws Exception
	 */
	protected void fillHistoryRow(Row r, String operation, Long userId, String desc, DataObject currentOrChildEntityDO, EntityBeanObject partialChildObj,Map<String,Long> entityIDMap, JSONObject additionalInfo) throws Exception
	{
		// Operation, owner and time are always set; the time comes from getOperTimeForHistory.
		r.set(historyColumns.get("operation"), operation);
		r.set(historyColumns.get("by"), userId);
		r.set(historyColumns.get("time"), getOperTimeForHistory());
		
		// additionalInfo keys are column names of the history table and are set as they are; keys
		// whose value is null are skipped.
		if(additionalInfo!=null){
			Iterator<?> additionalValues = additionalInfo.keySet().iterator();
			while (additionalValues.hasNext()) {
				String key = (String) additionalValues.next();
				Object value = additionalInfo.opt(key);
				if ( value!= null) {
					r.set(key , value);
				}
			}
		}
		if(desc!=null) {
			r.set("DESCRIPTION",desc);
		}
	}
	
	/**
	 * Override this to add additional details for an entity history.
	 * @param entityObj
	 * @param operationName
	 * @return
	 */
	protected String getOperationNameForHistory(Entity entityObj, String operationName, Map<String,Long> entityIDMap) {
		return operationName;
	}
	
	/**
	 * The text a history entry shows for its operation (the operation name as the history row
	 * holds it, with the entry's rows); the name itself by default.
	 */
	protected String transformOperationName(String operationName, DataObject data) {
		return operationName;
	}

	/**
	 * The value the record (refEntityId) of the referring entity holds now for the field that
	 * refers to this entity; null when there is no record or no value.
	 */
	protected Object getCurrentValueInDb(Entity referEntity, Field referringField, Long refEntityId) throws Exception {
		// Returns null for a missing id, entity or field, for collection fields and for fields
		// kept in no table.
		if (refEntityId == null || referEntity == null || referringField == null || referringField.isCollection() || referringField.getTableName() == null) {
			return null;
		}
		Field idField = EntityFields.getIdentifierField(referEntity);
		// Selects the field's column from the field's table, matching the referring entity's
		// identifier column name against the given id; no row gives null.
		SelectQuery query = new SelectQueryImpl(Table.getTable(referringField.getTableName()));
		query.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()));
		query.setCriteria(new Criteria(Column.getColumn(referringField.getTableName(), idField.getColumnName()), refEntityId, QueryConstants.EQUAL));
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		return dobj.containsTable(referringField.getTableName()) ? dobj.getFirstValue(referringField.getTableName(), referringField.getColumnName()) : null;
	}

	/**
	 * The criteria that limit the allowed values of a field that depends on another reference
	 * field of the input; none by default.
	 */
	protected Criteria getRefEntityCriteriaForAllowedValues(JSONObject input, Field refEntityField, Field dependantField) throws Exception {
		return null;
	}

	/**
	 * Override this method to provide custom history tables
	 * @return
	 */
	protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {
		return null;
	}
	
	protected ListResponse handleHistoryGet(ListInfo input, Long entityId, NavigationInfo navigationInfo) {
		EntityMessages messages = new EntityMessages();
		ListResponse response = null;

		try {
			// A dynamic entity's history is only served for one record; a request without an id is
			// rejected.
			if (entity.isDynamicEntity() && entityId == null) {
				throw new SDPAPIException("sdp.api.errormessage.operation.notsupported", 4007);
			}

			Field field = EntityFields.getIdentifierField(entity);
			String historyTable = null, hisDiff = null;

			// A handler that supplies its own history tables for this navigation overrides the
			// entity's tables.
			Map<String, String> historyTablesMap = getHistoryTables(navigationInfo);
			if (historyTablesMap != null) {
				historyTable = historyTablesMap.get("historyTable");
				hisDiff = historyTablesMap.get("historyDiffTable");
			} else {
				historyTable = entity.getHistoryTable();
				hisDiff = entity.getHistoryDiffTable();
			}
			
			List<String> tableList = new ArrayList<>();
			tableList.add(historyTable);
			// The diff table joins the query only when the entity has one.
			if(hisDiff != null && !hisDiff.isEmpty())
				tableList.add(hisDiff);
			
			// The first query selects only distinct history ids so the page and the sort apply to
			// history entries, not to their diff rows.
			SelectQuery histIdQuery = SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList);
			histIdQuery.addSelectColumn(Column.getColumn(historyTable, historyColumns.get("id")).distinct());
			
			Criteria criteria = null;
			// With an id only that record's history is read; without one, every record's history
			// is searched.
			if(entityId != null)
				criteria = new Criteria(Column.getColumn(historyTable, entity.getHistoryFKCol()), entityId, QueryConstants.EQUAL);
			
			Criteria historySearchCriteria = getHistoryFilterCriteria(input, entityId, navigationInfo);
			
			criteria = SDPAPIUtil.mergeCriteria(criteria, historySearchCriteria);
			
			Criteria scopeCriteria = getHistoryScopeCriteria(navigationInfo);
			criteria = SDPAPIUtil.mergeCriteria(criteria, scopeCriteria);

			if(criteria != null)
				histIdQuery.setCriteria(criteria);
			
			// The range's size is treated as one row beyond the page: when the entries built equal
			// it, the last one is dropped and more rows are reported; with size 11 and 11 entries,
			// 10 are returned with hasMoreRows true.
			Range range = getRange(input,true);
			histIdQuery.setRange(range);
			
			// Sort columns are added to the select list as well, since getHistorySortColumn adds
			// each one it returns.
			List<SortColumn> sortColumns = getHistorySortColumn(input, histIdQuery);
			histIdQuery.addSortColumns(sortColumns);
			
			List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(histIdQuery,false);
			Iterator<Object[]> idRows = resultObj.iterator();

			// No matching history returns an empty list without running the second query.
			if(resultObj.size()==0){
				return new ListResponse("history", new JSONArray(), input, messages, 0, false);
			}
			
			// Ids are read through their text form so any numeric type from the database becomes a
			// Long.
			Long histIds[] = new Long[resultObj.size()];
			int i=0;
			while(idRows.hasNext()){
				histIds[i++] = Long.parseLong(String.valueOf(idRows.next()[0]));				
			}
			 
			Criteria histIDSCriteria = new Criteria(Column.getColumn(historyTable, historyColumns.get("id")), histIds, QueryConstants.IN);
			// The identifier's table joins the second query so the entries can be tied back to
			// their records.
			if(field.getTableName() !=null)
			tableList.add(field.getTableName());
			SelectQuery histDiffQuery = buildHistorySelectQuery(tableList,navigationInfo);

			histDiffQuery.addSelectColumn(Column.getColumn(historyTable, "*")); //No I18N
			if(hisDiff!=null && !"".equals(hisDiff))
				histDiffQuery.addSelectColumn(Column.getColumn(hisDiff, "*")); //No I18N
			
			modifyHistoryQuery(histDiffQuery);
			List<Field> partialFields = null;
			
			// For every entity except "admin", the tables of its partial fields are joined with
			// their primary key selected, so the entries can show the records they belong to.
			if(!entity.getName().equals("admin"))
			{
				partialFields = EntityFields.getPartialFields(entity);
				for (Field pField : partialFields) {
					if(pField.getTableName() != null)
					{
						// A table not yet in the query is joined through a foreign key chosen from
						// the tables already present.
						if (!histDiffQuery.getTableList().contains(Table.getTable(pField.getTableName()))) {
							List<Table> selectedTableList = histDiffQuery.getTableList();
							List<String> selectQueryTableNames = new ArrayList<>(selectedTableList.size());
							selectedTableList.forEach(table->selectQueryTableNames.add(table.getTableName()));
							ForeignKeyDefinition foreignKeyDefinition = QueryConstructor.getSuitableFK(selectQueryTableNames, pField.getTableName());
							
							QueryConstructor.addJoin(histDiffQuery, pField.getTableName(), foreignKeyDefinition, true);
							TableDefinition partialFieldTableDefinition = MetaDataUtil.getTableDefinitionByName(pField.getTableName());
							PrimaryKeyDefinition partialFieldTablePK = partialFieldTableDefinition.getPrimaryKey();
							histDiffQuery.addSelectColumn(Column.getColumn(pField.getTableName(), (String) partialFieldTablePK.getColumnList().get(0)));
						}
						histDiffQuery.addSelectColumn(Column.getColumn(pField.getTableName(), pField.getColumnName()));
					}	
				}
			}
			
			// The second query keeps its own criteria and adds the page's ids, then sorts in the
			// same order as the first.
			Criteria origCriteria = histDiffQuery.getCriteria(); 
			origCriteria = SDPAPIUtil.mergeCriteria(origCriteria, histIDSCriteria);
			
			if(origCriteria != null)
				histDiffQuery.setCriteria(origCriteria);
			histDiffQuery.addSortColumns(sortColumns);
			
			DataObject dob = DataAccessUtil.getInstance().get(histDiffQuery);
			DataObject historyDiffDO = null;
			// When there is a diff table the same DataObject supplies both history and diff rows.
			if(hisDiff!=null && !"".equals(hisDiff))
				historyDiffDO = dob;
							
			JSONArray list = getHistoryJSON(dob, historyTable, hisDiff, historyDiffDO, entityId, partialFields);
			
			try {
				int limit = range.getNumberOfObjects();
				int historyRowCount = list.length();
				boolean hasMoreRows = false;
				if (historyRowCount == limit) {
					hasMoreRows = true;
					list.remove(historyRowCount - 1 ); // remove the record which is beyond the limit
					historyRowCount--;
				}
				response = new ListResponse("history", list, input, messages, historyRowCount, hasMoreRows);
				// The total count, when requested, counts distinct history ids with the first
				// query's criteria.
				if(input.getTotalCount())
				{
					long total =  getTotalCount(histIdQuery,Column.getColumn(historyTable, historyColumns.get("id")).distinct());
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
	
	
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		return null;
	}
	
	public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        Criteria historySearchCriteria = null;
        
        // Runs only when the list has a search rule; search_criteria may be one object or an
        // array, and one object is wrapped in an array.
        if (input.getSearchRule() != null) {
          int queryConditionValue;
          Object value;
          JSONArray searchCriteria = new JSONArray();
          Object search = input.getListInfo().get("search_criteria");
          if ((search instanceof JSONArray)) {
            searchCriteria = (JSONArray)search;
          }
          else {
            JSONObject jsonObject = (JSONObject)search;
            searchCriteria = new JSONArray();
            searchCriteria.put(jsonObject);
          }

          for (int index = 0; index < searchCriteria.length(); index++)
          {
        	  String columnName;
              JSONObject jsonObject = searchCriteria.getJSONObject(index);
              String fieldName = jsonObject.getString("field");
              Column column = null;
              // History keys search the history table, diff keys the diff table, and "value"
              // searches old and new values at once; any other field is rejected with error 4001.
              if (historyColumns.get(fieldName) != null)
              {
                columnName = historyColumns.get(fieldName);
                column = new Column(entity.getHistoryTable(), columnName);
              }
              else if (historyDiffColumns.get(fieldName) != null)
              {
                columnName = historyDiffColumns.get(fieldName);
                column = new Column(entity.getHistoryDiffTable(), columnName);
              }
              else
              {
                if (!"value".equals(fieldName)) {
                    throw new SDPAPIException(4001, "list_info.search_criteria");
                }
                columnName = "VALUE";
              }
            
              if (columnName != null) {
                Criteria criteria = null;
                String condition = jsonObject.getString("condition");
                value = null;
                queryConditionValue = 0;
                // Conditions map to comparator numbers: is 0, is not 1, like 2, contains 12, in 8,
                // between 14; in and between take their "values" array, and any other condition is
                // rejected.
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
                
                // Other conditions take "value", except field "by", which always takes its
                // "values" array and is matched with IN whatever the condition.
                if(value == null){
                	if("by".equals(fieldName)){
                		value = convertJsonArrayToObjectArray(jsonObject.getJSONArray("values"));
                	}
                	else{
                		value = jsonObject.getString("value");
                	}
                }
                if (column != null) {
                	if(fieldName.equals("by")){
                		criteria = new Criteria(column, value, QueryConstants.IN);
                	}
                	else{
                		criteria = new Criteria(column, value, queryConditionValue);
                	}
                /*
                 * The below code is required to search in both encrypted and not encrypted column to extract data
                 * with respect to history diff table.
                 * */
                Row historyDiffRow = new Row(entity.getHistoryDiffTable());
                if (columnName.equals("PREV_VALUE") && historyDiffRow.getColumns().contains("PREV_ENCRYPTED_VALUE")) {
                	Criteria prevEncryptedValueCriteria = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "PREV_ENCRYPTED_VALUE"), value, queryConditionValue);
                	criteria = criteria.or(prevEncryptedValueCriteria);
                } else if (columnName.equals("CURRENT_VALUE") && historyDiffRow.getColumns().contains("CURRENT_ENCRYPTED_VALUE")) {
                	Criteria newEncryptedValueCriteria = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "CURRENT_ENCRYPTED_VALUE"), value, queryConditionValue);
                	criteria = criteria.or(newEncryptedValueCriteria);
                }
                } else {
                  // A "value" search matches either old or new value, plus both encrypted columns
                  // when the table has both.
                  Criteria prevValCrit = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "PREV_VALUE"), value, queryConditionValue);
                  Criteria currValCrit = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "CURRENT_VALUE"), value, queryConditionValue);
                  Row historyDiffRow = new Row(entity.getHistoryDiffTable());
                  if (historyDiffRow.getColumns().contains("PREV_ENCRYPTED_VALUE") && historyDiffRow.getColumns().contains("CURRENT_ENCRYPTED_VALUE")) {
                	  Criteria prevEncryptValCrit = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "PREV_ENCRYPTED_VALUE"), value, queryConditionValue);
                	  Criteria currEncryptValCrit = new Criteria(Column.getColumn(entity.getHistoryDiffTable(), "CURRENT_ENCRYPTED_VALUE"), value, queryConditionValue);
                	  criteria = prevValCrit.or(currValCrit).or(prevEncryptValCrit).or(currEncryptValCrit);
                  } else {
                	  criteria = prevValCrit.or(currValCrit);
                  }
                }
                
                // The first entry starts the criteria and later ones join by their own
                // logical_operator; so operation is edit followed by value contains x with "and"
                // gives OPERATION match AND any value column containing x. An entry whose operator
                // is neither "and" nor "or" is left out.
                if (historySearchCriteria == null) {
                  historySearchCriteria = criteria;
                }
                else if (jsonObject.getString("logical_operator").equals("and")) {
                  historySearchCriteria = historySearchCriteria.and(criteria);
                }
                else if (jsonObject.getString("logical_operator").equals("or")) {
                  historySearchCriteria = historySearchCriteria.or(criteria);
                }
              }
          }
        }
        return historySearchCriteria;
      }

	protected List<SortColumn> getHistorySortColumn(ListInfo listInfo, SelectQuery selectQuery) throws Exception {
	    
	    List<SortColumn> sortColumns = new ArrayList<>();

	    JSONArray sortFieldsArray = new JSONArray();
	    boolean isSortByTimeAdded = false;

	    // sort_fields wins over sort_field; a single sort_field becomes one entry with the list's
	    // ascending flag.
	    if (listInfo.getSortFields() != null) {
	        sortFieldsArray = listInfo.getSortFields();
	    } 
	    else if (listInfo.getSortField() != null) {
	        JSONObject sortFieldObj = new JSONObject();
	        sortFieldObj.put("field", listInfo.getSortField());
	        sortFieldObj.put("order", listInfo.isAscending()? "asc" : "desc");
	        sortFieldsArray.put(sortFieldObj);
	    }

	    for (int index = 0; index < sortFieldsArray.length(); index++) {
	        JSONObject sortFieldObj = sortFieldsArray.getJSONObject(index);
	        String sortField = sortFieldObj.getString("field");
	        
	        // Only history keys can be sorted on; anything else raises error 4001 for
	        // list_info.sort_field.
	        if (sortField.equals("time")) {
	            isSortByTimeAdded = true;
	        } else if (historyColumns.get(sortField) == null) {
	            throw new SDPAPIException(4001,"list_info.sort_field");
	        }
	        
	        String sortOrder = sortFieldObj.optString("order");
	        // "asc" or a missing order sorts ascending, any other order descending.
	        SortColumn sortColumn = new SortColumn(Column.getColumn(entity.getHistoryTable(), historyColumns.get(sortField)), sortOrder.equals("asc") || sortOrder.isEmpty());
	        sortColumns.add(sortColumn);
	        selectQuery.addSelectColumn(sortColumn.getColumn());
	    }
	    
	    // Time descending is appended when time was not requested, so sort_field "by" descending
	    // gives owner descending, then time descending.
	    if (!isSortByTimeAdded) {
	        SortColumn sortColumn = new SortColumn(Column.getColumn(entity.getHistoryTable(), historyColumns.get("time")), false);
	        sortColumns.add(sortColumn);
	        selectQuery.addSelectColumn(sortColumn.getColumn());
	    }

	    return sortColumns;
	}
	
	/**
	 * Creates SelectQuery for entity history
	 * @param tableList
	 * @param navigationInfo: could be null
	 * @return SelectQuery
	 * @throws Exception
	 */
	protected SelectQuery buildHistorySelectQuery(List<String> tableList,NavigationInfo navigationInfo) throws Exception {
		// Builds a query joining the given tables with no select columns; a handler can override
		// it to join tables that depend on the navigation.
		return SDPMetaDataUtil.getSelectQueryWithoutSelectColumns(tableList) ;
	}
	
	/**
	 * Helps in adding encrypted history diff fields.
	 * @param historyDiffRowData
	 * @param prevVal: when both values are null, the values are read from the encrypted columns.
	 * @param currVal
	 * @return
	 * @throws Exception
	 */
	protected Object transformHistoryDiffRow(Row historyDiffRowData, String op, String uiColumn, Object prevVal, Object currVal, boolean isDBColEncrypted) throws Exception{		
		// When both plain values are null and the row's table has both encrypted columns, the
		// values are taken from the encrypted columns before the common transformation runs.
		if(prevVal == null && currVal == null && historyDiffRowData.getColumns().containsAll(Arrays.asList("PREV_ENCRYPTED_VALUE", "CURRENT_ENCRYPTED_VALUE"))) {
			prevVal = historyDiffRowData.get("PREV_ENCRYPTED_VALUE");
			currVal = historyDiffRowData.get("CURRENT_ENCRYPTED_VALUE");
		}
		return transformHistoryDiffRow(op,uiColumn,prevVal,currVal,isDBColEncrypted);
	}
	
	@Override
	protected JSONObject getJSONForDiffRow(String fieldOrColName, Object curVal, Object prevVal) throws Exception
	{
		// Every diff entry built by the inherited code gets its field name replaced by a field
		// object.
		JSONObject histDiffRow = super.getJSONForDiffRow(fieldOrColName, curVal, prevVal);
		return transformHistoryDiffJson(histDiffRow);
	}
	
	/**
	 * To replace the field/column names to field objects which has name and display name.
	 * @param histDiff
	 * @return
	 * @throws Exception
	 */
	protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception
	{
		JSONObject fieldObject = new JSONObject();
		// Entity fields show their display name translated through getI18NString, dynamic fields
		// show theirs as stored, and unknown names get only a name.
		String fieldName = histDiff.getString("field");
		Field field = EntityFields.getFieldByName(entity, fieldName);
		if (field == null) {
			field = APIFrameworkUtil.getDynamicField(fieldName, entity);
			if (field != null) {
				fieldObject.put("display_name", field.getDisplay_name());
			}
		} else if (field.getDisplay_name() != null) {
			fieldObject.put("display_name", SDPAPIUtil.getI18NString(field.getDisplay_name()));
		}
		fieldObject.put("name", fieldName);
		histDiff.put("field", fieldObject);
		return histDiff;
	}
	
	private Object[] convertJsonArrayToObjectArray(JSONArray jsonArray){
        // Values go through BaseType; an object is reduced to its "id" string, so [{"id":"5"}, 7]
        // becomes ["5", 7].
        Object[] objArray = new Object[jsonArray.length()];
        for(int index=0 ; index < jsonArray.length() ; index ++){
        	Object value = BaseType.getBaseType(jsonArray.get(index)).getValue();
			if(value instanceof JSONObject){
				objArray[index] = ((JSONObject) value).getString("id");
			}
			else{
				objArray[index] = value;
			}
        }
        return objArray;
    }
	
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception 
	{
	  Column criCol;
	  // During an API request the field's own table and column are used; outside one,
	  // getCriteriaColumnForField chooses the column.
	  if (APIContext.getAPIRequest() != null) {
	    criCol = Column.getColumn(field.getTableName(), field.getColumnName());
	  }
	  else {
	    criCol = getCriteriaColumnForField(field);
	  }
	  
	  Entity refEntity = field.getRefEntity();
	  

		// val as Criteria is matched against the identifier of the referred entity
		if (val instanceof Criteria && (refEntity != null && field.isCollection() == false)) {

			Field idField = EntityFields.getIdentifierField(refEntity);
			SelectQuery sq = getSubQueryForRefEntity(refEntity);
			sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
			sq.setCriteria((Criteria) val);
			// Each sub query here gets the MDH helpdesk criteria added before it is wrapped into a
			// derived column.
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);				
			DerivedColumn derivedCol = new DerivedColumn(idField.getColumnName(), sq);
			Criteria crit = new Criteria(criCol, derivedCol, comparator);
			
			return crit;
		}
		else if(field.isDynamicField() && field.isCollection()){
			
			// A dynamic collection field matches records through its own table: the sub query
			// selects the template table's key (or the identifier column) of rows whose field
			// column matches, and the outer criteria keep identifiers IN that set.
			Field udfHolder = ((DynamicField) field).getUdfHolder();
			Field idField = EntityFields.getIdentifierField(entity);
			String fieldTable = field.getTableName();
			String fieldColumn = field.getColumnName();
			
			
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable(fieldTable));
			subQuery.addSelectColumn(Column.getColumn(fieldTable, udfHolder.getUdfTemplateTablePK() != null ? udfHolder.getUdfTemplateTablePK() : idField.getColumnName()));
			
			// Criteria as value first select the referred entity's ids that satisfy them, and the
			// field column is compared with those ids.
			if(val instanceof Criteria && refEntity != null){
				Field refEntityIdentifierField = refEntity.getIdentifierField();
				SelectQuery refEntitySubQuery = new SelectQueryImpl(Table.getTable(refEntityIdentifierField.getTableName()));
				refEntitySubQuery.addSelectColumn(Column.getColumn(refEntityIdentifierField.getTableName(), refEntityIdentifierField.getColumnName()));
				refEntitySubQuery.setCriteria((Criteria) val);
				MDHSettings.getInstance().updateHelpdeskCriteria(refEntitySubQuery);				
				DerivedColumn derivedColumn = new DerivedColumn(refEntityIdentifierField.getColumnName(), refEntitySubQuery);
				subQuery.setCriteria(new Criteria(Column.getColumn(fieldTable, fieldColumn), derivedColumn, comparator));
			}
			else{
				subQuery.setCriteria(new Criteria(Column.getColumn(fieldTable, fieldColumn), val, comparator));
			}
			
			
			MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
			DerivedColumn dc = new DerivedColumn(idField.getColumnName(), subQuery);
			return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, QueryConstants.IN);
			
		}
		
		// collection of referred entities: match through a sub query on the relationship table
		else if (refEntity != null && field.isCollection()) 
		{

			Field idField = EntityFields.getIdentifierField(entity);	
			Field refEntityIDField = EntityFields.getIdentifierField(refEntity);

			String refEntityTable = refEntityIDField.getTableName();
			String refColumn = getReferringColumnName(field);				
			String fieldTable = field.getTableName();
			
			SelectQuery sq;
			int mainQueryComparator = 8;
			// Fields stored in a relationship table separate from the referred entity's table go
			// through that relationship table; otherwise the referred entity's own table is
			// queried.
			if(!fieldTable.equals(refEntityTable))
			{
				String relationshipTable = field.getTableName();
				
				sq = new SelectQueryImpl(Table.getTable(relationshipTable));
				sq.addSelectColumn(Column.getColumn(relationshipTable, refColumn));
			
				if(val instanceof Criteria)
				{
					Criteria origCrit = (Criteria)val;
					String colName = origCrit.getColumn().getColumnName();
					Field criteriaField = EntityFields.getFieldByColumnName(refEntity, colName);
					
					// Criteria on any column other than the referred identifier go through two
					// levels: referred ids matching the criteria, then relationship rows holding
					// those ids, and the outer criteria keep identifiers IN that result.
					if(criteriaField == null || criteriaField.getName().equals(refEntityIDField.getName()) == false)
					{
						sq = getSubQueryForRefEntity(refEntity);
						sq.setRange(null);
						sq.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()));
						if(val instanceof Criteria)
						{
							sq.setCriteria((Criteria)val);
						}
						else
						{
							sq.setCriteria(new Criteria(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()), val, comparator));
						}	
						
						MDHSettings.getInstance().updateHelpdeskCriteria(sq);
						DerivedColumn derivedCol = new DerivedColumn(field.getColumnName(), sq);
						Criteria crit = new Criteria(criCol, derivedCol, QueryConstants.IN);
						
						sq = new SelectQueryImpl(Table.getTable(field.getTableName()));
						sq.addSelectColumn(Column.getColumn(field.getTableName(), refColumn));
						sq.setRange(null);
						
						if(val == null) {
							Criteria crit2 = new Criteria(criCol, null, QueryConstants.EQUAL);
							sq.setCriteria(crit.or(crit2));
						} else {
							sq.setCriteria(crit);
						}
						
						MDHSettings.getInstance().updateHelpdeskCriteria(sq);
						DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);
						return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, QueryConstants.IN);
					}
					// Criteria on the referred identifier itself are applied straight to the
					// relationship table's column.
					sq.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), origCrit.getValue(), origCrit.getComparator()));
				}
				else if(val == null)
				{
					// With no value, comparator 0 or 8 switch the outer comparison to 9 and any
					// other to 8, against all referring ids of an unfiltered relationship table.
					mainQueryComparator = (comparator == 0 || comparator == 8) ? 9 : 8;
				}
								
				else
				{
					SelectQuery subQuery = new SelectQueryImpl(Table.getTable(relationshipTable));
					subQuery.addSelectColumn(Column.getColumn(relationshipTable, refColumn));
					// A single value is wrapped into an array and matched with IN; comparator 0
					// becomes 8 and 1 becomes 9, so value 5 with comparator 0 keeps referring ids
					// among those whose rows hold 5.
					subQuery.setCriteria(new Criteria(Column.getColumn(relationshipTable, field.getColumnName()), val.getClass().isArray() ? val : new Object[] {val}, QueryConstants.IN));
					
					MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
					DerivedColumn derivedColumn = new DerivedColumn(refColumn, subQuery);
					
					if (comparator == 0)
						comparator = 8;
					else if (comparator == 1)
						comparator = 9;
					
					sq.setCriteria(new Criteria(Column.getColumn(relationshipTable, refColumn), derivedColumn, comparator));
				}
				
			}
			else
			{
				// When the field's table is the referred entity's own table, that table is
				// filtered by the value or criteria and its referring column is selected.
				sq = getSubQueryForRefEntity(refEntity);
				sq.setRange(null);
				
				if(val instanceof Criteria)
				{
					sq.setCriteria((Criteria)val);
				}
				else
				{
					sq.setCriteria(new Criteria(Column.getColumn(refEntityIDField.getTableName(), refEntityIDField.getColumnName()), val, comparator));
				}
				
				sq.addSelectColumn(Column.getColumn(refEntityIDField.getTableName(), refColumn));
			}
			
			MDHSettings.getInstance().updateHelpdeskCriteria(sq);
			DerivedColumn dc = new DerivedColumn(idField.getColumnName(), sq);
			return new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), dc, mainQueryComparator);
		} 
		else 
		{	
					
			// The fourth argument false is passed with every plain comparison made here.
			Criteria crit = new Criteria(criCol,val,comparator,false);
			// Comparators 1 and 9 on a nullable field also match null values, unless the value is
			// an array that contains null.
			if(!checkForNullValue(val)){
				if( (val != null) && field.isNullable() && ((comparator == 1) || (comparator == 9)))
				{
					
					crit = crit.or(new Criteria(criCol,null,QueryConstants.EQUAL));
				}
			}			
			
			// getAddtionalCriteria gets the last word on plain field criteria.
			return getAddtionalCriteria(crit,field);
		}
	}
	
	/**
	 * True only for an array holding a null element; a plain null or any other value gives false.
	 */
	private boolean checkForNullValue(Object obj){
		if(obj instanceof Object[]){
			for (Object arr: (Object[])obj) {
				if(arr == null){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * The criteria concerning field will have this column added in it.
	 * @param field
	 * @return Column
	 */
	/**
	 * Runs after a media file (an image) of one of the entity's records is written; an entity that
	 * keeps its media elsewhere moves it here. Nothing to do by default.
	 */
	public void mediaPostDBOperation(com.calvodex.sdpod.v3api.listener.EntityEvent event, Long entityId) throws Exception {
	}

	/**
	 * What the parent's history of an operation on this sub-entity's record carries besides the
	 * differences; none by default.
	 */
	protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception {
		return null;
	}

	/**
	 * A record of an entity that keeps a "deleted" flag and that a field of the registry still
	 * refers to stays, marked deleted (markAsDeleted ran before), instead of being removed.
	 */
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		// A record whose entity has a "deleted" field and that some field still refers to is kept;
		// the base delete is skipped.
		if (entity.getFieldByName("deleted") != null && isReferred(entityJSON.getId())) {
			return;
		}
		super.handleDelete(entityDO, apiRequest, entityJSON);
	}

	/**
	 * Whether a field of another entity (or of this one) refers to the record, by this entity or by another of the same
	 * table (a request's group, an entity "group", is a support group's row).
	 */
	protected boolean isReferred(Long id) throws Exception {
		// Fields whose referred entity keeps its identifier in this entity's identifier table
		// count, so another entity on the same table is covered too; placeholder and table-less
		// fields are skipped.
		String table = getIdentifier().getTableName();
		for (Entity user : Entity.getAllEntities()) {
			for (Field field : user.getFields()) {
				Entity referred = Entity.getFromRegistry(field.getRefEntityName());
				Field key = referred == null ? null : referred.getIdentifierField();
				if (key != null && table.equals(key.getTableName()) && field.getTableName() != null && !field.isDummyColumn()) {
					SelectQuery query = new SelectQueryImpl(Table.getTable(field.getTableName()));
					query.addSelectColumn(Column.getColumn(field.getTableName(), field.getColumnName()));
					query.setCriteria(new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), id, QueryConstants.EQUAL));
					// Each candidate field costs one query limited to one row, and the scan stops
					// at the first field that holds the id.
					query.setRange(new Range(1, 1));
					if (com.adventnet.persistence.DataAccess.get(query).containsTable(field.getTableName())) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Joins the entity that the field refers to (under the field's name) to the query and selects
	 * the columns of its partial fields. IllegalArgumentException when the field's table is not in
	 * the query.
	 */
	protected void addPartialDataColumnsForRefEntity(SelectQuery query, Entity refEntity, Field field) {
		// The field's table must already be in the query, otherwise the join below would have
		// nothing to attach to.
		if (!query.getTableList().contains(Table.getTable(field.getTableName()))) {
			throw new IllegalArgumentException("The table " + field.getTableName() + " of " + field.getName() + " is not in the query");
		}
		Field refIdentifier = refEntity.getIdentifierField();
		// The join uses the field's name as table alias, so two fields referring to the same
		// entity get separate joins; a left join keeps rows with no reference.
		String alias = field.getName();
		if (!query.getTableList().contains(Table.getTable(refIdentifier.getTableName(), alias))) {
			query.addJoin(new Join(Table.getTable(field.getTableName()), Table.getTable(refIdentifier.getTableName(), alias), new String[]{field.getColumnName()}, new String[]{refIdentifier.getColumnName()}, Join.LEFT_JOIN));
		}
		for (Field partialField : EntityFields.getPartialFields(refEntity)) {
			// Only partial fields stored in the referred identifier's table are selected through
			// the alias.
			if (refIdentifier.getTableName().equals(partialField.getTableName()) && !partialField.isDummyColumn() && !partialField.isCollection()) {
				query.addSelectColumn(Column.getColumn(alias, partialField.getColumnName()));
			}
		}
	}

	protected Column getCriteriaColumnForField(Field field){
		// Outside an API request getCriteriaForField asks this method for the column; a handler
		// can override it to compare another column.
		return  Column.getColumn(field.getTableName(), field.getColumnName());
	}
	
	/**
	 * The partial object of the entity read whole: its id and its partial fields.
	 */
	protected EntityBeanObject getPartialDataFromEntityJSON(Long id, EntityBeanObject eob) throws Exception {
		EntityBeanObject partialData = entity.getNewBeanObject();
		// The result is marked partial and carries only the id plus those partial fields present
		// in the full object.
		partialData.setPartialObject(true);
		partialData.setId(id);
		for (Field field : EntityFields.getPartialFields(entity)) {
			if (eob.has(field.getName())) {
				partialData.put(field.getName(), eob.get(field.getName()));
			}
		}
		return partialData;
	}

	/**
	 * The query the partial objects are read by: the entity's table with those of its partial fields, no columns
	 * selected yet.
	 */
	protected SelectQuery getSelectQueryForPartialData() throws Exception {
		return getSelectQueryForPartialData(null, null, null);
	}

	/**
	 * The query the partial objects are read by for a reference from the referring entity's field; the same for
	 * every referrer by default.
	 */
	protected SelectQuery getSelectQueryForPartialData(Entity referringEntity, Field referringField, List<String> partialFieldsRequired) throws Exception {
		List<String> tables = new ArrayList<>();
		// The identifier's table comes first and each other table once; placeholder, collection
		// and table-less fields add nothing. The parameters are not used by default.
		tables.add(getIdentifier().getTableName());
		for (Field field : EntityFields.getPartialFields(entity)) {
			if (!field.isDummyColumn() && !field.isCollection() && field.getTableName() != null && !tables.contains(field.getTableName())) {
				tables.add(field.getTableName());
			}
		}
		return getSelectQueryWithoutSelectColumns(tables);
	}

	/**
	 * The column a field is read from, selected under the field's name; null for a field kept in no column.
	 */
	protected Column getColumn(Field field) {
		// Placeholder, collection and incompletely mapped fields have no single column to read, so
		// null is returned.
		if (field.isDummyColumn() || field.isCollection() || field.getTableName() == null || field.getColumnName() == null) {
			return null;
		}
		Column column = Column.getColumn(field.getTableName(), field.getColumnName());
		column.setColumnAlias(field.getName());
		return column;
	}

	/**
	 * The list's filter_by, as getCriteriaForFilter gives it: criteria, or a criterion or an array of them on
	 * this entity's fields.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
		// No list info or no filter_by object means no filter criteria.
		JSONObject filterBy = input == null ? null : input.getListInfo().optJSONObject("filter_by");
		if (filterBy == null) {
			return null;
		}
		Object criteriaObj = getCriteriaForFilter(filterBy, entity.getName());
		// Criteria from getCriteriaForFilter are used as they are; a JSON object or array is
		// parsed into a rule against this entity's fields.
		if (criteriaObj == null || criteriaObj instanceof Criteria) {
			return (Criteria) criteriaObj;
		}
		JSONArray criteriaJSON = criteriaObj instanceof JSONArray ? (JSONArray) criteriaObj : new JSONArray().put(criteriaObj);
		try {
			Rule rule = RuleParser.getRule(criteriaJSON, new EntityRuleValidator(entity, null));
			return rule.getAsCriteria(new AbstractEntityHandler.EntityCriteriaRuleConvertor(this, entity, sq, null));
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			throw new SDPAPIException(4001, "list_info.filter_by");
		}
	}

	/**
	 * Override this method to apply filter criteria for modules having custom filters.
	 * @param filterBy: filter or name of the filter.
	 * @return criteria object
	 * @throws SDPAPIException
	 */
	protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
		Object criteriaObj = null;
		// Only modules listed in CUSTOMFILTERMODULES resolve filters here; for the rest null is
		// returned.
		if(CUSTOMFILTERMODULES.contains(module)) {
			try {
				LinkedHashMap<String,String> filtersMap = (LinkedHashMap<String, String>) CustomFilterUtil.getInstance().getFilterAsMap(module);
				if (filterBy != null) {
					Long filterId = null;
					// The filter is chosen by id or by name; a trashable entity's trash filter
					// name returns the trash criteria at once.
					if (filterBy.has("id")) { 
						filterId = filterBy.getLong("id");
					} else if (filterBy.has("name")) {
						// The trash filter name of a trashable entity returns the trash's criteria.
						if(isTrashable() && filterBy.optString("name").equals(getTrashFilterName())) {
							return getCriteriaForTrashEntities(false);
						}
						filterId = Long.parseLong(CustomFilterUtil.getInstance().getFilterIDFromName(module, filterBy.getString("name")));
					}
					
					// The id must be one of the module's filters; id 0 matches with no criteria,
					// and any other id uses its saved criteria array when non-empty, else the
					// dynamic criteria built from the filter.
					if (filterId != null && filtersMap.containsKey(filterId.toString())) {
						if (filterId != 0) {
							JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("list_view_filter"), filterId);
							if (partialData != null) {
								JSONArray tempCri = partialData.optJSONArray("criteria");
								if(tempCri!=null && tempCri.length() >0){
									criteriaObj = tempCri;
								}
								else{
									criteriaObj = CustomFilterUtil.getInstance().getDynamicFilterCriteria(partialData, module);
								}
							}
						}
					} else {
						throw new SDPAPIException(4001, "list_info.filter_by");
					}
				}
			}
			catch (Exception e) {
				throw new SDPAPIException(4001, "list_info.filter_by");
			}
		}
		return criteriaObj;
	}
	
	/**
	 * Override this method for meta list which should be fetched from optimised cache rather than general MetainfoCache entity.
	 * @return
	 */
	protected List<String> getTableListForMetaInfoCache(String module) {
		// By default the metadata entry is tied to all tables of the "udf_field" entity.
		return Entity.getByName("udf_field").getAllTables();
	}
	
	/**
	 * Criteria: where thisEntity.referringField is referringEntity.referringField and 
	 * entityFilter(other than current value) and valueFilter
	 * Query: selectID from referringEntity where criteria
	 * 
	 * Used to generate Select Query for Allowed values (Dropdowns). Generates SelectQuery for obtaining entity list for allowed values (Dropdowns). 
	 * It uses <code>getSelectQueryForAllowedValues(Entity, Field, Long, Object, APIRequest)</code> method for fetching the select query along with the query builder criteria and applies propagated criteria to it.
	 * @param referringEntity: Entity for which referring field is a field
	 * @param referringField: Field in referring entity, referring the current entity
	 * @param referringEntityId: Id of the entity in Url which refers to the instance of current entity	
	 * @param thisEntityData: could be null
	 * @param currentValueInDB: could be null
	 * @param apiRequest: APIrequest object
	 * @return SelectQuery: Query containing propagated criteria from this entity.
	 */
	public final SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest) throws Exception
	{
		/*
		 * The data is not needed for the base query here, so null is passed instead of the data.
		 */
		SelectQuery query = getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, null, apiRequest);
		// The propagated criteria replace the base query's criteria entirely.
		Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest, query);
		query.setCriteria(criteria);
		return query;
	}
	
	/**
	 * Handles propagation of allowed values criteria from the child(current) entity.
	 * @param referringEntity
	 * @param referringField
	 * @param referringEntityId
	 * @param thisEntityData
	 * @param currentValueInDB
	 * @param apiRequest
	 * @param query
	 * @return
	 * @throws Exception
	 */
	protected final Criteria propagateAllowedValuesCriteria(Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, APIRequest apiRequest, SelectQuery query) throws Exception
	{
		@SuppressWarnings("unchecked")
		ArrayList<Join> joins = null, joinsInQuery = null;
		// A snapshot of the query's joins is taken before the hooks run; the joins list is handed
		// to them so they can add joins needed by their criteria.
		if(query != null) {
			joins = (ArrayList<Join>) query.getJoins();
			joinsInQuery = new ArrayList<>(joins); 
		}			
		
		Criteria allowedValuesCriteria = null;
		
		// A collection field passes its data as a JSONArray and current values as a list; a single
		// field passes a JSONObject and a Long.
		if(referringField.isCollection())
		{
			allowedValuesCriteria = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONArray) thisEntityData, (ArrayList<Long>) currentValueInDB, apiRequest);
		}
		else
		{
			allowedValuesCriteria = getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, (JSONObject) thisEntityData, (Long) currentValueInDB, apiRequest);
		}
		
		Criteria criteria = getBaseCriteriaForAllowedValues(allowedValuesCriteria, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);

		// The referring entity's handler can adjust the criteria when it is of this kind.
		APIHandler handler = referringEntity.getHandlerInstance();
		if(handler instanceof DefaultEntityHandler)
		{
			criteria = ((DefaultEntityHandler) handler).modifyCriteriaForReferEntityAllowedValues(criteria, entity, referringEntityId, referringField, thisEntityData, currentValueInDB, joins, apiRequest);
		}
		
		if(query != null)
		{
			// Joins not in the snapshot are those the hooks added, and only these are passed to
			// addJoin on the query.
			joins.removeAll(joinsInQuery);
			
			for(Join join : joins)
			{
				query.addJoin(join);
			}
		}
		
		return criteria;
	}
	
	@Override
	public Criteria getCriteriaForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, Long currentValueInDB, APIRequest apiRequest) throws Exception
	{
		return super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
	}

	/**
	 * Override this method to add criteria to the base allowed values criteria provided by referring entity
	 * @param crit
	 * @param referringEntity
	 * @param referringField
	 * @param referringEntityId
	 * @param thisEntityData
	 * @param currentValueInDB
	 * @param apiRequest
	 * @return
	 * @throws Exception
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
	{
		// A single current value becomes a one-element list (42 becomes [42]) and an array of data
		// is reduced to its first object, so the older hook keeps its signature.
		ArrayList<Long> currentValue = currentValueInDB != null ? (currentValueInDB instanceof ArrayList) ? (ArrayList<Long>) currentValueInDB : new ArrayList<>(Arrays.asList((Long) currentValueInDB)) : null;
		JSONObject thisEntityJSON = (thisEntityData != null) ? (thisEntityData instanceof JSONArray) ? ((JSONArray) thisEntityData).getJSONObject(0) : (JSONObject) thisEntityData : null;

		return getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValue, apiRequest) ;
	}
	/**
	 * Override this method to add criteria to the base allowed values criteria provided by referring entity
	 * @param crit: Base criteria provided by referring entity
	 * @param referringEntity: Entity for which referring field is a field
	 * @param referringField: Field in referring entity, referring the current entity
	 * @param referringEntityId: Id of the entity in Url which refers to the instance of current entity	
	 * @param thisEntityJSON: current entity JSONObject
	 * @param currentValueInDB: Current value of the referring field in the current entity instance
	 * @param apiRequest: APIrequest object
	 */
	@Deprecated
	protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		return crit;
	}

	/**
	 * Override this method if from the current entity instance reference entity instance is not directly associated.
	 * If any other joins are needed then add it to join parameter.
	 * If this entity does not directly refer the entity for which allowed values is needed and if criteria needs to be propagated
	 * then add the criteria for refEntity using the entity IDs list present in currentValueInDB parameter.
	 * For adding criteria it is mandatory to add all the table JOINs to the criteria using the <code>getDerivedColumn</code> method.
	 * @param baseCrit: Criteria propagated from this entity where joins are already added.
	 * @param referEnt: Entity for which criteria is asked for allowed values.
	 * @param id: current value in current entity
	 * @param referringField: The field which refers to the current value: could be null.
	 * @param referEntData: JSONObject of current entity which has referringField as field 
	 * @param currentValueInDB: list of current values in the referring field
	 * @param joins: Join list for adding criteria
	 * @param apiRequest
	 * @return criteria
	 * @throws Exception
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		// Same normalizing as for the base criteria: a Long becomes a one-element list and only
		// the first object of an array is passed on.
		ArrayList<Long> currentValue = currentValueInDB != null ? (currentValueInDB instanceof ArrayList) ? (ArrayList<Long>) currentValueInDB : new ArrayList<>(Arrays.asList((Long) currentValueInDB)) : null;
		JSONObject referEntJSON = (referEntData != null) ? (referEntData instanceof JSONArray) ? ((JSONArray) referEntData).getJSONObject(0) : (JSONObject) referEntData : null;
 
		return modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValue, apiRequest);
	}
	
	/**
	 * @deprecated JSONArray is supported
	 */
	@Deprecated
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception 
	{
		return baseCrit;
	}
	
	protected String validateAndTransformSearchString(String value, Field field) throws SDPAPIException {
		// For long, sequence_number and int fields the text must be numeric and at most 19
		// characters; "12a" raises error 4001 naming the field, "123" passes unchanged, and other
		// types pass as they are.
		boolean isNumeric = NumberUtils.isNumber(value);
		if(field.getType() != null && (field.getType().equals("long") || field.getType().equals("sequence_number") || field.getType().equals("int")) && (value.length()>19 || !isNumeric)) {
			throw new SDPAPIException(4001,field.getName());
		}
		return value;
	}
	
	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
		
		// An entity's history (/<entities>/<id>/_history), for an entity whose registry names the
		// history operation, to a user its roles and the handler allow.
		if(apiRequest.convenienceOperationName.equals("history") && apiRequest.operation == EntityOperation.GET) {
			// History needs a "history" operation in the registry and a history table; roles on
			// that operation are checked along with the usual authorization.
			Operation oper = SDPAPIUtil.getEntityOperation(entity, "history");
			if(oper == null || entity.getHistoryTable() == null) {
				throw new SDPAPIException(4007);
			}
			AuthInfo info = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, apiRequest.navigationInfo, apiRequest.convenienceOperationName, true);
			apiRequest.authInfo = info;
			JSONArray roles = oper.getRoles()!=null && !oper.getRoles().isEmpty() ? new JSONArray(oper.getRoles()) : null;
			if(!isAuthorized(info, roles, null, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			return new APIResult(handleHistoryGet(getListInfo(apiRequest), apiRequest.entityId, apiRequest.navigationInfo));
		}
		
		if(apiRequest.convenienceOperationName.equals("export")) {
			
			// Export is allowed where listing is allowed: it uses the get_list operation's roles
			// and the list query with its criteria.
			Operation oper = SDPAPIUtil.getEntityOperation(entity, "get_list");
			if(oper == null) {
				throw new SDPAPIException(4007);
			}
			NavigationInfo navInfo = apiRequest.navigationInfo;
			navInfo = modifyNavigationInfo(null, navInfo);
			AuthInfo info = SDPAPIUtil.getAuthInfoForCustomOperation(entity, EntityOperation.GET, navInfo, apiRequest.convenienceOperationName, true); 
			apiRequest.authInfo = info;
			// The request is marked as coming from the client before authorization and the list
			// query run.
			apiRequest.requestPolicy.fromClient = true;
			JSONArray roles = oper.getRoles()!=null && !oper.getRoles().isEmpty() ? new JSONArray(oper.getRoles()) : null;
			if(!isAuthorized(info, roles, null, apiRequest)) {
				throw new SDPAPIException(4002);
			}
			
			ListInfo input = getListInfo(apiRequest);
			SelectQuery query = getSelectQueryForList(input, apiRequest, navInfo);
			
			JSONObject exportJson = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().optJSONObject("export") : null;
			FileResponse fr = ExportUtil.export(entity, query, apiRequest.userId, exportJson);
			return new APIResult(fr);
		}
		
		if(apiRequest.convenienceOperationName.equals("images")) {
			
			if(apiRequest.operation == EntityOperation.GET) {
				/*
				 The key is encrypted from the string, entityName,entityId,userId,expiry(to system nano time),NavigationInfo as string
				*/
				Map inputParams =	apiRequest.inputData.getParams();
				String key =((String[])inputParams.get("key"))[0];
				
				String paramValue =SDPAPIUtil.decrypt(key);
				String[] params = paramValue.split(",");
				if (params.length < 4) 
				 {
				   throw new SDPAPIException(4001);
				 }
				
				 Long expiryTime = 0l;
				 Long userIdInParam = null;
				 String entityInParam = null;
				 Long entityIdInParam = null;
				 NavigationInfo navInfoInParam = null;
				 NavigationInfo navigationInfo = apiRequest.navigationInfo;
				 
				 // Empty parts are skipped and keep their defaults, so an empty expiry stays 0 and
				 // the key counts as expired; a sixth part is rejected.
				 for (int i =0 ; i< params.length ; i++)
				{
					String value =params[i];
					if(!StringUtils.isEmpty(value))
					{
						switch(i) {
						
						case 0 : entityInParam = value;
							    break;
						case 1 : entityIdInParam = Long.parseLong(value);
							    break;
						case 2 : userIdInParam = Long.parseLong(value);
							    break;
						case 3 : expiryTime = Long.parseLong(value);
							     break;
						case 4 : navInfoInParam = SDPAPIUtil.getNavigationInfo(value);
							     break;
						default :throw new SDPAPIException(4001);
						     
						}

					}
				}

				boolean isAuthorized = false;
				// The expiry is compared with System.nanoTime, and the key only counts for the
				// entity and id named in the URL.
				boolean isValidKey = expiryTime > System.nanoTime();
				
				if(entity.getName().equals(entityInParam) && apiRequest.entityId.equals(entityIdInParam)) {

        				if(isValidKey) {
        					// An unexpired key naming a user only serves that user; a key without
        					// a user serves anyone.
        					if(userIdInParam!=null) {
        						isAuthorized = userIdInParam.equals(MDHThreadLocal.getUserId());
							}else {
								isAuthorized = true;
							}
        				}
        				else if( SDAuthUtil.getUserCredential() != null ) {
        					LOGGER.log(Level.INFO, "image key is not valid so calling isAuthorized...");
							if(navInfoInParam != null) {
								apiRequest.navigationInfo = navInfoInParam;
							}
							AuthInfo authInfo = new AuthInfo(entity,EntityOperation.GET);
							authInfo.parentInfo = apiRequest.navigationInfo;
							authInfo.referringField = apiRequest.navigationInfo != null ? apiRequest.navigationInfo.getRefField() : null;
							apiRequest.authInfo = authInfo;
							EntityBeanObject entityBeanObject = EntityBeanUtil.getTempObject(entity, apiRequest.entityId);
							isAuthorized = isAuthorized(authInfo, (JSONArray) null, entityBeanObject, apiRequest);
        				}
        			}

				if(!isAuthorized) {
					throw new SDPAPIException(4002);
				}
				// The image is served with the request's own navigation captured before any
				// replacement from the key.
				return InlineImageUtil.getInstance().getImageResponse(apiRequest.convenienceOperationParam, entity, apiRequest.entityId, navigationInfo);
			}else if(apiRequest.operation == EntityOperation.ADD) {
				
				// An upload needs at least one file; with an entity id it is authorized as an
				// update of that record, without one as an add.
				if(apiRequest.inputData.getFileList() == null || apiRequest.inputData.getFileList().size() == 0) {
					throw new SDPAPIException(4001);
				}
				EntityOperation entityOperation = apiRequest.entityId == null ? EntityOperation.ADD : EntityOperation.UPDATE;
				AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, entityOperation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false); 
				apiRequest.authInfo = authInfo;
				EntityBeanObject entityBeanObject = null;
				if(apiRequest.entityId != null) entityBeanObject = EntityBeanUtil.getTempObject(entity, apiRequest.entityId);
				if(!isAuthorized(authInfo, (JSONArray) null, entityBeanObject, apiRequest)) {
					throw new SDPAPIException(4002);
				}
				return new APIResult(InlineImageUtil.getInstance().uploadImagesToTempFolder(apiRequest));
			}
		}
		
		else if("upload".equals(apiRequest.convenienceOperationName)) {
			// Upload to an existing record reads it and authorizes as an update; the file is
			// validated before the attachments are handled.
			AuthInfo authInfo = SDPAPIUtil.getAuthInfoForCustomOperation(entity, apiRequest.operation, apiRequest.navigationInfo, apiRequest.convenienceOperationName, false);
		    EntityBeanObject entityJSON = null; 
			if(apiRequest.entityId != null) {
				entityJSON = get(apiRequest.entityId);
			    authInfo.originalEntityOperation = EntityOperation.UPDATE;
			}
		    if(!isAuthorized(authInfo, (JSONArray) null, entityJSON, apiRequest)) {
		    	throw new SDPAPIException(4002);
		    }
		    InputData inputdata = apiRequest.inputData;
		    NavigationInfo navigationInfo = apiRequest.navigationInfo;
		    // An ADD upload drops any entity id from the input so the attachment is not tied to an
		    // existing record.
		    if( inputdata.getEntityId() != null && apiRequest.operation.equals(EntityOperation.ADD)) {
		    	inputdata.setEntityId(null);
		    }
		    ImportFileValidationUtil.getInstance().validateImportUploadFile(apiRequest);
		    return AttachmentUtil.getInstance().handleAttachments(inputdata, navigationInfo, entity);
		}
		
		if(apiRequest.convenienceOperationName.equals("import")) 
		{
			JSONObject inputData = apiRequest.inputData.getInputJSON();
			// The import result is set on the request's response object; handleImport returns null
			// after an unexpected failure.
			JSONObject importResult = handleImport(inputData);
			apiRequest.er.setData(importResult);
			return new APIResult(apiRequest.er);
		}
		
		return super.handleOperation(apiRequest);
	}
	
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		return SDPAPIUtil.validateLicenseForEntity(entity.getName());
	}
	
	/**
	 * To apply client timezone and country code
	 * @param historyJson
	 * @param rowData
	 * @return
	 * @throws Exception
	 */
	protected JSONObject transformHistoryJson(JSONObject historyJson,Row rowData) throws Exception
	{
		// The stored time value is replaced by the client's date-time object.
		if(historyJson!=null && historyJson.getJSONObject("time")!=null && historyJson.getJSONObject("time").get("value")!=null)
		{
			historyJson.put("time", SDPAPIUtil.getClientDateTimeObj(historyJson.getJSONObject("time").get("value")));
		}
		// An entry without a description shows its operation as the handler names it.
		if(historyJson!=null && !historyJson.has("description") && historyJson.has("operation"))
		{
			// Called with no rows, so transformOperationName can only work from the name; a
			// description is added only when the text differs from the operation.
			String operationText = transformOperationName(historyJson.getString("operation"), null);
			if(operationText != null && !operationText.equals(historyJson.getString("operation")))
			{
				historyJson.put("description", operationText);
			}
		}
		return historyJson;
	}
	
	/**
	 * Updates the images in HTML Content and Image Field to Permanent representation.
	 * @param entityJSON
	 * @param dobj
	 * @param apiRequest
	 * @throws Exception
	 */
	/**
	 * The inline images of the entity's HTML fields made permanent (handleHTMLContent); a handler
	 * that keeps them elsewhere overrides it.
	 */
	protected void processInlineMediaFiles(EntityBeanObject entityJSON, Long entityId, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception {
		handleHTMLContent(entityJSON, dobj, apiRequest);
	}

	@SuppressWarnings("unchecked")
	protected void handleHTMLContent(EntityBeanObject entityJSON, DataObject dobj, APIRequest apiRequest) throws Exception {
		Field identifierField = EntityFields.getIdentifierField(entity);
		JSONObject images  = entityJSON.optJSONObject("images");
		Long id = (Long) dobj.getFirstValue(identifierField.getTableName(), identifierField.getColumnName());
		if(images != null && images != JSONObject.NULL) { //Image and its fields are identified through "images" when images are to be handled
			String[] fieldNames  = JSONObject.getNames(images);
			if(fieldNames != null){
				for(String name: fieldNames){ //Multi_line Fields
					String content = null;
					JSONArray imageArray = null;
					Field field = EntityFields.getFieldByName(entity, name);
					if(field != null){
						content = entityJSON.optString(field.getName());
						imageArray = images.getJSONArray(field.getName());
					}
					else if(name.contains(".")){ //Multi_line Fields inside UDF or group
						String[] keys = name.split("\\.");
						field = EntityFields.getFieldByName(entity, keys[0]);
						if(field.isUDFFieldHolder()){ //Multi_line Fields inside UDF
							JSONObject udfHolderData = entityJSON.optJSONObject(field.getName());
							field = UDFValueHandler.getDynamicField(field, keys[1]);
							if(field != null){
								CustomModuleConstants.CustomFieldType customFieldType = CustomModuleConstants.CustomFieldType.getFieldType(((DynamicField)field).getUdf_type());
								if(customFieldType.equals(CustomModuleConstants.CustomFieldType.HTML)){
									if(udfHolderData != null){
										content = udfHolderData.optString(field.getName());
										imageArray = images.getJSONArray(name);
									}
								}
							}
						}
						else if(field.isGroupHolder()){ //Multi_line Fields inside group
							field = EntityFields.getFieldByName(entity, keys[1]);
							if(field.getGroup() != null && !entityJSON.isNull(field.getGroup())){
								content = entityJSON.getJSONObject(field.getGroup()).optString(field.getName());
								imageArray = images.getJSONArray(field.getGroup() + "." + field.getName());
							}
						}
					}
					// Content is rewritten only for HTML fields with non-empty text and at least
					// one image listed for them.
					if(!StringUtils.isEmpty(content) && imageArray != null && imageArray.length()>0 && field.isHtml()){ 
						content = InlineImageUtil.getInstance().updateImageURLInData(content, entity, id, field, apiRequest.navigationInfo, imageArray, true);
						dobj.set(field.getTableName(), field.getColumnName(), content);
						if(apiRequest.operation.equals(EntityOperation.ADD)) {
							DataAccessUtil.getInstance().update(dobj);
						}
						entityJSON.put(field.getName(), content); 
					}
				}
			}
		}
		
		List<Field> imageFields  = EntityFields.getImageFields(entity);
		for(Field field : imageFields) {
			String fieldName = field.getName();
			JSONArray imageArray = null;
			// On ADD a null image field and an empty image list are skipped.
			if(apiRequest.operation == EntityOperation.ADD && entityJSON.isNull(field)) {
			    continue;
			}
			// A single image value is wrapped into a one-element array so both kinds are handled
			// alike.
			if(field.isCollection()) {
			    imageArray = entityJSON.optJSONArray(fieldName);
			}
			else
			{
			    imageArray = new JSONArray();
			    if(!entityJSON.isNull(fieldName)) //if it is not null
			    {
			    	imageArray.put(new JSONObject(entityJSON.opt(fieldName).toString()));
			    }
			}
			if(apiRequest.operation == EntityOperation.ADD && imageArray.length()==0) { //empty content
			    continue;
			}
			List<String> imagesToRetain = new ArrayList<>();
			JSONArray oldImageArray = null;
			// On UPDATE images already present keep their place: old [a,b] and new [b,c] retain b,
			// move c from the temporary folder and leave a to be deleted.
			if(apiRequest.operation == EntityOperation.UPDATE && apiRequest.authInfo != null && apiRequest.authInfo.oldBean != null && !apiRequest.authInfo.oldBean.isNull(fieldName)) {
			    if(field.isCollection()) {
			        oldImageArray = apiRequest.authInfo.oldBean.getJSONArray(fieldName);
			    }
			    else
			    {
			        oldImageArray = new JSONArray();
			        oldImageArray.put(new JSONObject(apiRequest.authInfo.oldBean.get(fieldName).toString()));
			    }
			    for(int i=0; i < imageArray.length(); i++) { //this will check whether name is present in the old image and it will return images to be deleted 
			        String imgName = imageArray.getJSONObject(i).getString("name");
			        for(Iterator iter = oldImageArray.iterator(); iter.hasNext();) {
				        JSONObject oldImgObj = (JSONObject) iter.next();
				        String oldImgName = oldImgObj.getString("name");
				        if(imgName.equals(oldImgName)) {
				            iter.remove(); // the remaining old image will be deleted
				            imagesToRetain.add(oldImgName); // this will be retained. Need not to move again from temp
				            break;
			            }
				    }
			    }
			}
			
			for(Iterator iter = imageArray.iterator(); iter.hasNext();) {
			    JSONObject imgObj = (JSONObject) iter.next(); 
			    String imgName = imgObj.getString("name");
                if(!imagesToRetain.contains(imgName)) {
                    // An image that fails to move is dropped from the saved value; content-url is
                    // removed from each saved image object.
                    boolean isImageMoved = InlineImageUtil.getInstance().moveImgToPermanentFolder(entity, id, field, apiRequest.navigationInfo, imgName, true);
                    if(!isImageMoved){
                        iter.remove(); 
                        continue;
                    }
                }
                imgObj.remove("content-url");
			}
			
			if(oldImageArray != null && oldImageArray.length()>0) {
			    for(int i = 0; i < oldImageArray.length(); i++) {
			        String fileName = oldImageArray.getJSONObject(i).getString("name");
			        // Each removed image is deleted with its resized copies, named like
			        // "a_100x100.png" for "a.png" and each dimension of the module's upload
			        // settings.
			        String filePath = SDDataManager.getInstance().getRootDir() + "inlineimages" + InlineImageUtil.getInstance().constructFilePath(apiRequest.navigationInfo, apiRequest.entity, apiRequest.entityId, "");
		            InlineImageUtil.getInstance().deleteFile(filePath+fileName);
		            // the image could be resized and its resized image in permanent location should be deleted
		            ImageUtil.UploadEntity uploadEntity = ImageUtil.UploadEntity.getModule(entity.getName());
		            if(uploadEntity != null) {
		                String[] array = fileName.split("\\.");
		                for(int d = 0; uploadEntity.dimensions != null && d < uploadEntity.dimensions.length ; d++) {
	                        int width = uploadEntity.dimensions[d].width,
	                                height = uploadEntity.dimensions[d].height;
	                        InlineImageUtil.getInstance().deleteFile(filePath+array[0]+"_"+width+"x"+height+"."+array[1]);
	                    }
		            }
			    }
			}
			// A collection saves the array and a single field its first object, null when the
			// array ended empty.
			Object valueToSave = field.isCollection() ? imageArray : imageArray.opt(0); 
			dobj.set(field.getTableName(), field.getColumnName(), valueToSave);
			if(apiRequest.operation.equals(EntityOperation.ADD))
			{
				DataAccessUtil.getInstance().update(dobj);
			}
			entityJSON.put(fieldName, valueToSave); 
		}
	}
	
	/**
	 * Deletes the HTML Content.
	 * @param id
	 * @param apiRequest
	 * @throws Exception
	 */
	protected void deleteHTMLContent(Long id, APIRequest apiRequest) throws Exception{
		InlineImageUtil.getInstance().deleteHTMLContent(apiRequest.navigationInfo, entity, id);
	}
	
	
	/**
	 * Entity name to recent-item settings: the field used as title, the link prefix the id is
	 * appended to, the module name and, for requests only, an image entry.
	 */
	private static HashMap<String, HashMap<String,String>> recentItemConfig = new HashMap<>();
	
	private void loadRecentItemConfig()
	{
		HashMap<String, String> reqMap = new HashMap<>();
		reqMap.put("title_field", "subject");
		reqMap.put("url", "WorkOrder.do?woMode=viewWO&woID=");
		reqMap.put("module_name", "Request");
		reqMap.put("image", "");
		recentItemConfig.put("request", reqMap);
		
		HashMap<String, String> solMap = new HashMap<>();
		solMap.put("title_field", "title");
		solMap.put("url", "AddSolution.do?submitaction=viewsolution&solID=");
		solMap.put("module_name", "Solution");
		recentItemConfig.put("solution", solMap);
		
		HashMap<String, String> prbMap = new HashMap<>();
		prbMap.put("title_field", "title");
		prbMap.put("url", "ProblemDetails.cc?PROBLEMID=");
		prbMap.put("module_name", "Problem");
		recentItemConfig.put("problem", prbMap);
		
		HashMap<String, String> cngMap = new HashMap<>();
		cngMap.put("title_field", "title");
		cngMap.put("url", "ChangeDetails.do?CHANGEID=");
		cngMap.put("module_name", "Change");
		recentItemConfig.put("change", cngMap);
		
		HashMap<String, String> relMap = new HashMap<>();
		relMap.put("title_field", "title");
		relMap.put("url", "ui/releases?mode=detail&entity_id=");
		relMap.put("module_name", "Release");
		recentItemConfig.put("release", relMap);
		
		HashMap<String, String> prjMap = new HashMap<>();
		prjMap.put("title_field", "title");
		prjMap.put("url", "ProjectAction.do?submitaction=ViewProject&projectid=");
		prjMap.put("module_name", "Project");
		recentItemConfig.put("project", prjMap);
		
		HashMap<String, String> poMap = new HashMap<>();
		poMap.put("title_field", "title");
		poMap.put("url", "PurchaseOrder.do?module=view&sectionLoad=false&poID=");
		poMap.put("module_name", "PurchaseOrder");
		recentItemConfig.put("purchase_order", poMap);
		
		HashMap<String, String> prMap = new HashMap<>();
		prMap.put("title_field", "title");
		prMap.put("url", "PurchaseRequest.do?task=viewPR&sectionLoad=false&requestId=");
		prMap.put("module_name", "PurchaseRequest");
		recentItemConfig.put("purchase_request", prMap);
		
		HashMap<String, String> conMap = new HashMap<>();
		conMap.put("title_field", "title");
		conMap.put("url", "ContractDef.do?contractMode=viewContract&contractID=");
		conMap.put("module_name", "Contract");
		recentItemConfig.put("contract", conMap);
		
		HashMap<String, String> astMap = new HashMap<>();
		astMap.put("title_field", "name");
		astMap.put("url", "ViewWSDetails.do?wsId=");
		astMap.put("module_name", "Asset");
		recentItemConfig.put("asset", astMap);
		
		HashMap<String, String> wsMap = new HashMap<>();
		wsMap.put("title_field", "name");
		wsMap.put("url", "ViewWSDetails.do?wsId=");
		wsMap.put("module_name", "Workstation");
		recentItemConfig.put("workstation", wsMap);
		
		HashMap<String, String> ciMap = new HashMap<>();
		ciMap.put("title_field", "name");
		ciMap.put("url", "ViewCIDetails.do?ciId=");
		ciMap.put("module_name", "CI");
		recentItemConfig.put("ci", ciMap);
		
		HashMap<String, String> uciMap = new HashMap<>();
		uciMap.put("title_field", "name");
		uciMap.put("url", "ViewCIDetails.do?ciId=");
		uciMap.put("module_name", "CMDBUser");
		recentItemConfig.put("user_ci", uciMap);
		
		HashMap<String, String> usrMap = new HashMap<>();
		usrMap.put("title_field", "name");
		usrMap.put("url", "SetUpWizard.do?forwardTo=requester&isUser=true&viewType=detail&userId=");
		usrMap.put("module_name", "AdminUser");
		recentItemConfig.put("user", usrMap);
		
		HashMap<String, String> techMap = new HashMap<>();
		techMap.put("title_field", "name");
		techMap.put("url", "SetUpWizard.do?forwardTo=technician&isUser=false&viewType=detail&userId=");
		techMap.put("module_name", "AdminUser");
		recentItemConfig.put("technician", techMap);
	}
	
	public void handleRecentItem(APIRequest apiRequest,EntityBeanObject ebo) throws Exception
	{
		// The load runs under the class lock so concurrent first calls fill the map once.
		synchronized (DefaultEntityHandler.class) {
			if(recentItemConfig.isEmpty()) loadRecentItemConfig();
		}

		// Entities without an entry are not tracked; for the rest the title comes from the
		// configured field and the link is the prefix followed by the id.
		if(recentItemConfig.containsKey(entity.getName()))
		{
			HashMap<String, String> riConf = recentItemConfig.get(entity.getName());
			
			Long entityId = ebo.getId();
			String title = ebo.getString(riConf.get("title_field"));
			String module = riConf.get("module_name");
			String image = riConf.get("image");
			String url = riConf.get("url")+entityId.toString();
			
			ServiceDeskUtil.getInstance().updateRecentItems2Call(entityId, module, apiRequest.userId, url, title, image);
		}
	}
	
	@Override
	protected JSONObject getUserObject(DataObject dobj, Long userId) throws Exception
	{
		try
		{
			// The owner is shown as a user's partial data; when that lookup fails with an API
			// error the inherited object is used.
			Entity userEntity = Entity.getByName("user");
			return APIFrameworkUtil.getRefEntityPartialData(userEntity, userId);
		}
		catch(SDPAPIException e)
		{
			return super.getUserObject(dobj, userId);
		}
	}
	
	/**
	 * Fetches the referred entity instance for allowed value, applying the propagated allowed values criteria.
	 * Throws a permission error when the instance exists but is not allowed.
	 */
	public DataObject getEntityDOForAllowedValue(Entity referringEntity, Field referringField, Long referringEntityId,Long referredEntityId, Object currentValueInDB, APIRequest apiRequest) throws Exception {

		// The entity-get query's id criteria are merged with the propagated allowed-values
		// criteria.
		SelectQuery query = getSelectQueryForEntityGet(referredEntityId);
		Criteria idCriteria = query.getCriteria();
		Criteria criteria = propagateAllowedValuesCriteria(referringEntity, referringField, referringEntityId,null,currentValueInDB, apiRequest, query);
		
		query.setCriteria(APIFrameworkUtil.mergeCriteria(idCriteria, criteria));
		
		DataObject dobj = DataAccessUtil.getInstance().get(query);
		
		// An empty result is retried with the id criteria alone: still empty gives error 4007,
		// found gives error 4002.
		if(dobj.isEmpty())	//If this is a access issue we have to throw 403 instead of 404.
		{					
			query.setCriteria(idCriteria);
			
			dobj = DataAccessUtil.getInstance().get(query);
			if(dobj.isEmpty())
			{
				throw new SDPAPIException(4007);
			}
            else{
                throw new SDPAPIException(4002);
            }
		}
		
		// Collection fields are filled only for entities without a personality name.
		if(entity.getPersonalityName() == null){
		    fillDOForCollectionFields(dobj, referredEntityId);
		}

		return dobj;
	}
	
	protected Criteria getSearchCriteriaForRefEntity(Field originalField, Entity refEntity,
	    ListInfo.SearchInput searchInput) throws Exception {
	  // Each key of the referred-entity search becomes one criterion and all are joined with AND;
	  // a null search object matches records whose field is null.
	  JSONObject refEntityJson = searchInput.getRefEntitySearch();
	  if ((refEntityJson != null) && (refEntityJson != JSONObject.NULL)) {
	    Criteria tmpcrit1;
	    Criteria crit = null;
	    Iterator<?> keys = refEntityJson.keys();
	    Field refEntityIdField = EntityFields.getIdentifierField(refEntity);
	    while (keys.hasNext()) {
	      Criteria tmpcrit = null;
	      String refEntityFieldName = (String)keys.next();
	      String value = null;
	      if (!refEntityJson.isNull(refEntityFieldName)) {
	        value = refEntityJson.optString(refEntityFieldName);
	      }
	      // The referred identifier compares the field's own column directly with the value.
	      if (refEntityFieldName.equals(refEntityIdField.getName())) {
			Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
	        tmpcrit = new Criteria(column, value, QueryConstants.EQUAL);
	      }
	      else {
	        Field field = EntityFields.getFieldByName(refEntity, refEntityFieldName);
	        Column col = Column.getColumn(field.getTableName(), field.getColumnName());
	        // Any other key selects referred ids whose field contains the value (string fields) or
	        // equals it, so {"name":"net"} keeps records referring to one whose name contains
	        // "net".
	        SelectQuery query = new SelectQueryImpl(Table.getTable(refEntityIdField.getTableName()));
	        query.addSelectColumn(Column.getColumn(refEntityIdField.getTableName(), refEntityIdField.getColumnName()));
	
	        if (value != null) {
	          value = validateAndTransformSearchString(value.toString(), field);
	        }
	        if (value != null && field.isStringInDB()) {
	          tmpcrit1 = new Criteria(col, value, QueryConstants.CONTAINS, false);
	        }
	        else {
	          tmpcrit1 = new Criteria(col, value, QueryConstants.EQUAL);
	        }
	        query.setCriteria(tmpcrit1);
	        if (!refEntityIdField.getTableName().equals(field.getTableName())) {
	 
	          // When the searched field lives in another table, its foreign keys are joined,
	          // taking either table as master depending on which one the key names as master.
	          Iterator<ForeignKeyDefinition> foreignKeys = MetaDataUtil.getForeignKeys(refEntityIdField.getTableName(), field.getTableName()).iterator();
	          while (foreignKeys.hasNext()) {
	            ForeignKeyDefinition fkd = foreignKeys.next();
	            String[] fkref = new String[fkd.getFkRefColumns().size()];
	            String[] fk = new String[fkd.getFkColumns().size()];
	            Join join = null;
	            if (refEntityIdField.getTableName().equals(fkd.getMasterTableName())) {
	              join = new Join(fkd.getMasterTableName(), fkd.getSlaveTableName(), (String[])fkd.getFkRefColumns().toArray(fkref), (String[])fkd.getFkColumns().toArray(fk), Join.INNER_JOIN);
	            }
	            else if (field.getTableName().equals(fkd.getMasterTableName())) {
	              join = new Join(fkd.getSlaveTableName(), fkd.getMasterTableName(), (String[])fkd.getFkColumns().toArray(fk), (String[])fkd.getFkRefColumns().toArray(fkref), Join.INNER_JOIN);
	            }
	            if (join != null) {
	              query.addJoin(join);
	            }
	          }
	        }
	        MDHSettings.getInstance().updateHelpdeskCriteria(query);
	        DerivedColumn derivedCol = new DerivedColumn(refEntityIdField.getTableName(), query);
	        tmpcrit = new Criteria(Column.getColumn(originalField.getTableName(), originalField.getColumnName()), derivedCol, QueryConstants.IN);
	      }
	      if (crit == null) {
	        crit = tmpcrit;
	      }
	      else {
	        crit = crit.and(tmpcrit);
	      }
	    }
	    return crit;
	  }

		//If refEntJson is null, then by passing no criteria, it will search for null value
		Column column = Column.getColumn(originalField.getTableName(), originalField.getColumnName());
		return new Criteria(column, null, QueryConstants.EQUAL);
	}
	
	@Override
	protected Column getFunctionalColumn(Field field,String fun){
    	// The plain column carries the field name as alias; a function only changes it for
    	// date-time fields, and other field types are handled by the inherited method.
    	Column toRet = Column.getColumn(field.getTableName(), field.getColumnName(),field.getName());
    	if(fun != null){
    		if(field.getFieldType() == FieldType.DATETIME){
    			// Each function formats the stored time with a LONG_TO_DATE function; "count"
    			// counts years with "-" for missing ones, and an unknown name groups by year.
    			if(fun.equals("day")){ //No I18N
        			toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet,"dd",new Function.ReservedParameter("dd")}); //No I18N
					toRet.setType(Types.BIGINT);
        		}
        		else if(fun.equals("date")){ //No I18N
        			toRet = Column.createFunction("LONG_TO_DATE_2", new Object[]{toRet,"dd/MM/yyyy"}); //No I18N
	            	toRet.setType(Types.CHAR);
        		}
        		else if(fun.equals("dayname")){ //No I18N
            		toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet,"D",new Function.ReservedParameter("dw")}); //No I18N
            		toRet.setType(Types.CHAR);
            	}
        		else if(fun.equals("month")){ //No I18N
            		toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet,"mm",new Function.ReservedParameter("mm")}); //No I18N
            		toRet.setType(Types.BIGINT);
            	}
        		else if(fun.equals("year")){ //No I18N
            		toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet,"yyyy",new Function.ReservedParameter("yyyy")}); //No I18N
            		toRet.setType(Types.BIGINT);
            	}
        		else if(fun.equals("hour")){ //No I18N
        			toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet,"hh24",new Function.ReservedParameter("hh")}); //No I18N
            		toRet.setType(Types.CHAR);
            	}
        		else if(fun.equals("week")){ //No I18N
        			toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet,"IW",new Function.ReservedParameter("isoww")}); //No I18N
            		toRet.setType(Types.CHAR);
            	}
        		else if(fun.equalsIgnoreCase("count")){
        			toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet,"yyyy",new Function.ReservedParameter("yyyy")}); //No I18N
                	toRet = Column.createFunction("COALESCE2", new Object[]{toRet,"-"}); //No I18N
        			toRet = Column.createFunction("COUNT", new Object[]{toRet}); //No I18N
	            	toRet.setType(Types.CHAR);
	            	
        		}else{ //Default to group on year
        			toRet = Column.createFunction("LONG_TO_DATE", new Object[]{toRet,"yyyy",new Function.ReservedParameter("yyyy")}); //No I18N
	            	toRet.setType(Types.CHAR);
        		}
        		String holderName = null;
            	if(field.isDynamicField()) {
            		holderName = ((DynamicField)field).getUdfHolder().getName();
            	}
            	// The alias is "field:function", or "holder.field:function" for a dynamic field,
            	// so "created_time" with "month" gives "created_time:month".
            	if(holderName == null) {
            		toRet.setColumnAlias(field.getName()+":"+fun);
            	}
            	else {
            		toRet.setColumnAlias(holderName+"."+field.getName()+":"+fun);
            	}
    		}
    		else{
    			toRet = super.getFunctionalColumn(field, fun);
    		}
    	}
		return toRet;
    }
	
	/**
	 * The link to a record (to a field of it, when named) that its mails and notifications carry;
	 * a handler whose records have a page of their own gives that. The record's path by default.
	 */
	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
		// Record 15 links to the entity's path followed by "/15"; the field name and the record
		// object are not used by default.
		return entity.getPath() + "/" + id;
	}

	public JSONObject handleImport(JSONObject inputData){
		JSONObject importStatus = null;
		try {
			// The attachment id comes from attachment_id and must be accessible for this entity's
			// module before anything is read.
			Long attachmentID = Long.valueOf(inputData.optString("attachment_id"));
			// Access to the attachment is checked against the module it was uploaded for (this entity).
			if(!ImportUtil.getInstance().hasAccessToAttachment(attachmentID, entity.getName()))
			{
				throw new SDPAPIException(4002);
			}
			
			ArrayList<Long> attachmentIdList = new ArrayList<Long>();
			attachmentIdList.add(attachmentID);

			Row row = AttachmentUtil.getInstance().getSDeskAttachmentAsDO(attachmentIdList).getFirstRow("SDeskAttachment");

			String fileName = row.getString("ATTACHMENTNAME");
			String filePath = AttachmentUtil.getInstance().getAbsolutePath(row.getString("ATTACHMENTPATH"));
			
			// A password-protected attachment is unpacked first; the returned flag tells the
			// finally block to delete the unpacked file.
			Boolean isSecureFileExist = AttachmentUtil.getInstance().unzipPasswordProtectedAttachment(filePath, row.getLong("AUTHENTICATIONID"));
		
			InputStream in = null;
			try {
			in = new FileInputStream(filePath);
			// The rows go through the agent that the module's import settings name (conf/import_config.json).
			String module = entity.getName();
			Object agentClass = ImportUtil.getConfig(module, ImportConstants.AGENT);
			// The agent class from the module's import configuration is built by reflection
			// through its String constructor; with none configured the default agent is used.
			ImportAgent agent = agentClass == null ? new DefaultImportAgent(module) : (ImportAgent) Class.forName(agentClass.toString()).getConstructor(String.class).newInstance(module);
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			inputData.put(ImportConstants.IMPORT_MODULE, module);
			agent.initialise(inputData, userId);
			ProcessMappedFields mappedFields = new ProcessMappedFields(inputData, userId, agent);
			// The reader is chosen by file_format, and sheet_no picks the sheet, 0 when missing.
			ImportFileReader reader = ImportUtil.getInstance().getReader(in, ImportUtil.FileType.valueOf(inputData.optString("file_format")), inputData.has("sheet_no") ? Integer.parseInt(inputData.optString("sheet_no")) : 0);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("message", new JSONObject().put("status", "started"));
			// An import history row is created with status started; its first column value serves
			// as the history id, and the final status is written back to IMPORTSTATUS after the
			// import.
			DataObject reqHoldDO =ImportUtil.getInstance().createImportHistory(inputData.optString("entity"), userId, fileName, jsonObject);
			Object impHistoryID = reqHoldDO.getFirstValue("ImportHistory", 1);
			importStatus = mappedFields.importDataFromFile((Long) impHistoryID, reader, new ArrayList<String>(Arrays.asList(module)));
			reader.close();
			Row r = reqHoldDO.getRow("ImportHistory");
			r.set("IMPORTSTATUS",importStatus);
			reqHoldDO.updateRow(r);
			DataAccessUtil.getInstance().update(reqHoldDO);
			} finally {
				// The stream is closed and the unpacked copy is deleted however the import ends.
				if(in != null) {
					in.close();
				}
				if(isSecureFileExist) {
					AttachmentUtil.getInstance().deleteAttachmentFile(filePath);
				}
			}
		} catch (FileNotFoundException ex) {
			importStatus = new JSONObject();
			importStatus.put("status","fileNotFound");
		} catch (Exception ex) {
			 String str = "Unexpected error has occurred.";
			 LOGGER.log(Level.SEVERE,str, ex);
		}
		return importStatus;
	}
	
	/**
	 * Override this method to extract the referred fields from the given expression.
	 * For extracting the fields the method variable <code>fields</code> can be used.
	 * 
	 * @param expression - the expression from which the fields need to be extracted.
	 * @param fields - list of fields.
	 */
	protected void extractFieldsFromExpression(Expression expression,List<Field> fields) {
		
		ConditionalOperator conditionalOperator = null;

		// Walks the rule tree: the right operand is taken at this level when it is a condition and
		// walked otherwise, and the left operand is always walked first, so (a=1 AND b=2) OR c=3
		// yields [a, b, c].
		if(expression instanceof LogicalOperator) 
		{
			LogicalOperator logicalOperator = (LogicalOperator) expression;
			if(logicalOperator.getRightOperand() instanceof ConditionalOperator){
				conditionalOperator = (ConditionalOperator)logicalOperator.getRightOperand();
			}
			else{
				extractFieldsFromExpression(logicalOperator.getRightOperand(), fields);
			}
			extractFieldsFromExpression(logicalOperator.getLeftOperand(), fields);
		}
		else if(expression instanceof ConditionalOperator)
		{
			conditionalOperator = (ConditionalOperator)expression;
		}
		
		if(conditionalOperator != null)
		{
			Variable v = (Variable)conditionalOperator.getLeftOperand();
			// A dotted variable such as "udf_fields.x" adds only the field named before the dot;
			// each field is added once.
			if(v.getName().contains("."))
			{
				Field field = entity.getFieldByName(v.getName().substring(0,v.getName().indexOf(".")));
				if(!fields.contains(field)) fields.add(field);
			}
			else{
				Field field = entity.getFieldByName(v.getName());
				if(!fields.contains(field)) fields.add(field);
				
			}
		}
	}
	
	@Override
	protected Criteria getGlobalSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
		
		Criteria criteria = null;
		
		// An entity registered as a search module is matched by the ids the search index returns
		// for the global search string; otherwise, or with no search string, the inherited
		// criteria apply.
		if(input != null && input.getGlobalSearchString() != null && !"".equals(input.getGlobalSearchString())) {
			String entityName = entity.getName();
			LuceneIndexUtil luceneIndexUtil = LuceneIndexUtil.getInstance();
			DataObject obj = luceneIndexUtil.getSearchModules();
			Criteria crit = new Criteria(Column.getColumn("SearchModule", "NAME"), entityName, QueryConstants.EQUAL);
			Iterator<Row> itr = obj.getRows("SearchModule", crit);
			if(itr.hasNext()) {
				Field identifierField = entity.getIdentifierField();
				List<Long> ids = luceneIndexUtil.search(luceneIndexUtil.getSearchModuleID(entityName), input.getGlobalSearchString());
				Column col = Column.getColumn(identifierField.getTableName(), identifierField.getColumnName());
				criteria = new Criteria(col, ids.toArray(), QueryConstants.IN);
				return criteria;
			}
		}
		return super.getGlobalSearchCriteria(input, query);
	}
	
}
