/*
 * Defines the features a custom module can turn on. Each constant is bound once, at class load, to
 * a FeatureDefinition row that supplies its id, display name, description, default configuration
 * and config-field metadata. Constants override the lifecycle hooks
 * (validateAndPreProcessConfiguration, preProcess, postDB, handleTrash, isFieldInUsage) to set up
 * or tear down feature data, such as operation definitions, mapping tables, search index rows or
 * workflow automation; the base hooks do nothing or run generic configuration checks. enable and
 * handleDependency walk the static dependency maps, so enabling one feature appends entity_feature
 * beans for the features it needs to the same array.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.ApiFieldPropertyConstants;
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridge;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;
import com.calvodex.servicedesk.v3api.entity.SDFeature;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.DynamicMetaDataUtil;
import com.calvodex.servicedesk.v3api.utils.SDModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.zrmeinteg.sdputils.ZRUDFHandler;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.BidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each constant is built with two values: isInternal, which skips configuration validation and
 * transformation, and the custom entity types it may be enabled on, where null means no
 * restriction in enable but rejection in validation.
 */
public enum SDFeatureEnum {

	/**
	 * UDF and TRANSLATION are internal, so validation returns before their null supported-type
	 * list is ever checked.
	 */
	UDF(true, null),
	TRANSLATION(true, null),
	WORKFLOW(false, Arrays.asList(CustomEntityType.WEB_TAB)) {
		// Runs before the database write: an ADD of this feature turns on automation for the
		// module and a DELETE turns it off; any other operation does nothing beyond the base hook.
		@Override
		public void preProcess(EntityEvent event) throws Exception {
			super.preProcess(event);
			// The bridge implementation is loaded by class name on every call, so this class does
			// not need it at compile time.
			WorkFlowInternalBridge wfBridge = (WorkFlowInternalBridge) Class.forName("com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridgeImpl").newInstance();
			if (EntityOperation.ADD.equals(event.request.operation)) {
				wfBridge.enableAutomation(event);
			}
			else if (EntityOperation.DELETE.equals(event.request.operation)) {
				wfBridge.disableAutomation(event);
			}
		}
		// Builds a comma-separated list of i18n labels and puts it into the tooltip text; for
		// example, a module that is not a web tab gets only the pre-hook and post-hook labels,
		// while a web tab also gets the timer action and workflow labels. It reads the entity id
		// from the current API request, so it needs an API request in context.
		public String getDescription(){
			StringBuilder toolTipString = new StringBuilder();
			toolTipString.append(SDPAPIUtil.getI18NString("custom.pre_hook")).append(", ");
			toolTipString.append(SDPAPIUtil.getI18NString("custom.post_hook"));
			if(CustomEntityType.WEB_TAB.equals(SDModuleUtil.getModuleDetails(APIContext.getAPIRequest().entityId).getCustomEntityType())) {
				toolTipString.append(", ").append(SDPAPIUtil.getI18NString("timer.action"));
				toolTipString.append(", ").append(SDPAPIUtil.getI18NString("common.workflow.label"));
			}
			return SDPAPIUtil.getI18NString("cm.automation.tooltip" , new Object[]{toolTipString.toString()});
		}
		@Override
		public void postDB(EntityEvent event) throws Exception {
			// The workflow tables are dropped only after the delete has reached the database,
			// which comes after preProcess has already disabled automation for the same event.
			super.postDB(event);
			if(EntityOperation.DELETE.equals(event.request.operation)) {
				WorkFlowInternalBridge wfBridge = (WorkFlowInternalBridge) Class.forName("com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridgeImpl").newInstance();
				wfBridge.dropWorkflowTables(event);
			}
		}
		@Override
		protected boolean isFieldInUsage(String fieldName, String moduleName) throws Exception {
			// Usage is decided entirely by the workflow bridge.
			WorkFlowInternalBridge wfBridge = (WorkFlowInternalBridge) Class.forName("com.calvodex.sdpod.v3api.workflow.WorkFlowInternalBridgeImpl").newInstance();
			return wfBridge.checkFieldUsage(fieldName, moduleName);
		}
	},
	IMPORT(false, Arrays.asList(CustomEntityType.WEB_TAB)) {
		@Override
		public void validateAndPreProcessConfiguration(APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
			// When a configuration is supplied but import_types is missing, null or empty, all
			// five import types are filled in before the generic validation runs on the updated
			// configuration. A missing configuration is left for the base method to fill from
			// defaults.
			if(!(currentBean.isNull("configuration"))){
				JSONObject job = new JSONObject(currentBean.optString("configuration"));
				if(job.isNull("import_types") || job.getJSONArray("import_types").isEmpty()) {
					JSONArray jArray = new JSONArray();
					jArray.put("add");
					jArray.put("update");
					jArray.put("addAndUpdate");
					jArray.put("deleteAndAdd");
					jArray.put("ignoreDuplicate");
					job.put("import_types", jArray);
					currentBean.put("configuration", job);
				}
			}
			super.validateAndPreProcessConfiguration(apiRequest, currentBean);
		}

		@Override
		public void postDB(EntityEvent event) throws Exception {
			APIRequest request = event.request;
			// The navigation parent is the custom module, so adding this feature registers an
			// import post operation on it and deleting the feature removes that operation.
			if (request.operation.equals(EntityOperation.ADD)) {
				SDModuleUtil.insertOperationDefinition(request.navigationInfo.getParentId(), "import", "import", "post", null, null, null, true, false, false, true);
			}
			else if(request.operation.equals(EntityOperation.DELETE)) {
				Long customModuleId = request.navigationInfo.getParentId();
				SDModuleUtil.deleteOperationDefinition(customModuleId, new String[]{"import"});
			}
		}
	},
	CUSTOM_VIEWS(false, Arrays.asList(CustomEntityType.WEB_TAB)),
	LUCENE(false, Arrays.asList(CustomEntityType.WEB_TAB)){
		@Override
		public void handleTrash(SDModule module, Long id, boolean moveToTrash) throws Exception {
			// Moving a record to trash removes its search index row, keyed by the identifier
			// column; restoring it looks up the search module by the lower-cased table name and
			// indexes the record again.
			Field field = EntityFields.getIdentifierField(module);
			if(moveToTrash){
				LuceneIndexUtil.getInstance().deleteIndexRow(new Long[]{id}, field.getTableName(), field.getColumnName());
			}
			else{
				Long searchModuleId = LuceneIndexUtil.getInstance().getModuleId(field.getTableName().toLowerCase(), field.getTableName());
				LuceneIndexUtil.getInstance().handleIndexRecord(searchModuleId, id, 1l);
			}
		}
	},
	NONLOGIN(false, Arrays.asList(CustomEntityType.WEB_TAB)) {
		@Override
		public void validateAndPreProcessConfiguration (APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
			// Generic validation runs first, so the non-login primary field is set only on a
			// configuration that has passed the checks.
			super.validateAndPreProcessConfiguration(apiRequest, currentBean);
			NonLoginAPIUtil.updatePrimaryFieldAsNonLoginField(apiRequest, currentBean);
		}

		@Override
		protected boolean isFieldInUsage(String fieldName, String moduleName) {
			// Reports a field as used when any entry in the module's non_login_filters has a
			// "field" equal to the name, ignoring case; for example, a filter {"field":"Status"}
			// makes "status" in use. Filters without "field" are skipped.
			SDModule module = SDModuleUtil.getModuleDetails(moduleName);
			if (module != null && module.isFeatureEnabled(NONLOGIN.name().toLowerCase())) {
				SDFeature nonLoginFeature = module.getFeatureMap().get(NONLOGIN.name().toLowerCase());
				if (nonLoginFeature.getConfigurations().has("non_login_filters")) {
					JSONArray nonLoginFilters = nonLoginFeature.getConfigurations().getJSONArray("non_login_filters");
					for (int i = 0; i < nonLoginFilters.length(); i++) {
						JSONObject filter = nonLoginFilters.getJSONObject(i);
						if (filter.has("field") && filter.getString("field").equalsIgnoreCase(fieldName)) {
							return true;
						}
					}
				}
			}
			return false;
		}
	},
	TRASH(false, Arrays.asList(CustomEntityType.WEB_TAB)) {
		@Override
		public void postDB(EntityEvent event) throws Exception {
			APIRequest request = event.request;
			// Adding trash registers a delete-method trash operation and a put-method restore
			// operation for the module; deleting it removes both.
			if (request.operation.equals(EntityOperation.ADD)) {
				SDModuleUtil.insertOperationDefinition(request.navigationInfo.getParentId(), "trash", null, "delete", null, null, null, false, true, false, true);
				SDModuleUtil.insertOperationDefinition(request.navigationInfo.getParentId(), "restore", null, "put", null, null, null, false, true, false, true);
			}
			else if(request.operation.equals(EntityOperation.DELETE)) {
				Long customModuleId = request.navigationInfo.getParentId();
				SDModuleUtil.deleteOperationDefinition(customModuleId, new String[]{"restore","trash"});
				// After the operations are removed, deleted_time is set back to null on every
				// module row where it is set, and then on the tables of the module's standalone
				// sub-entities.
				SDModule sdmodule = SDModuleUtil.getModuleDetails(customModuleId);
				if (sdmodule != null) {
					Field deletedTimeField = sdmodule.getFieldByName("deleted_time");
					UpdateQuery updateQuery = new UpdateQueryImpl(deletedTimeField.getTableName());
					updateQuery.setUpdateColumn(deletedTimeField.getColumnName(), null);
					updateQuery.setCriteria(new Criteria(new Column(deletedTimeField.getTableName(), deletedTimeField.getColumnName()), null, QueryConstants.NOT_EQUAL));
					DataAccessUtil.getInstance().update(updateQuery);

					List<Field> standaloneCrudFields = EntityFields.getStandaloneCrudFields(sdmodule);
					for (Field subEntityField : standaloneCrudFields) {
						String subEntityFieldTable = subEntityField.getTableName();
						// A sub-entity whose table has no definition is skipped, since no update
						// can run against it.
						if (MetaDataUtil.getTableDefinitionByName(subEntityFieldTable) == null) {
							continue;
						}
						Field deletedField = EntityFields.getFieldByName(subEntityField.getRefEntity(), "deleted_time");
						Field idField = EntityFields.getIdentifierField(subEntityField.getRefEntity());
						if (deletedField != null) {
							// This update sets deleted_time to null through a left join from the
							// sub-entity identifier table to the field's table and carries no
							// criteria.
							updateQuery = new UpdateQueryImpl(deletedField.getTableName());
							updateQuery.setUpdateColumn(deletedField.getColumnName(), null);
							Join join1 = new Join(idField.getTableName(), subEntityField.getTableName(), new String[]{idField.getColumnName()}, new String[]{subEntityField.getColumnName()}, Join.LEFT_JOIN);
							updateQuery.addJoin(join1);
							DataAccessUtil.getInstance().update(updateQuery);
						}
					}
				}
			}
		}
	},
	AUTO_DELETE(false, Arrays.asList(CustomEntityType.WEB_TAB)),
	PRE_HOOK(true, Arrays.asList(CustomEntityType.WEB_TAB)),
	POST_HOOK(true, Arrays.asList(CustomEntityType.WEB_TAB)),
	REPORT(false, Arrays.asList(CustomEntityType.WEB_TAB)) {
		@Override
		public void handleTrash(SDModule module, Long id, boolean moveToTrash) throws Exception {
			// Only the move to trash is passed on, keyed by the module's plural display name and
			// the record id; restoring does nothing here.
			if (moveToTrash) {
				ZRUDFHandler zRUDFHandler = ZRUDFHandler.getInstance();
				zRUDFHandler.addDeleteRecord(module.getDisplayPluralName(),id);
			}
		}
	},
	CUSTOM_FUNCTION(false, Arrays.asList(CustomEntityType.WEB_TAB)) {
		@Override
		public void postDB(EntityEvent event) throws Exception{
			APIRequest request = event.request;
			// On delete, removes the operation definitions that reach this module's custom
			// functions through OperationAttributes and CustomFunctionDetails.
			if (request.operation.equals(EntityOperation.DELETE)) {
				DeleteQuery deleteQuery = new DeleteQueryImpl("OperationDefinition");
				deleteQuery.addJoin(new Join("OperationDefinition","OperationAttributes",new String[]{"OPERATION_ID"},new String[]{"OPERATION_ID"},Join.LEFT_JOIN));
				deleteQuery.addJoin(new Join("OperationAttributes","CustomFunctionDetails",new String[]{"CUSTOM_FUNCTION_ID"},new String[]{"FUNCTIONID"},Join.LEFT_JOIN));
				deleteQuery.setCriteria(new Criteria(new Column("CustomFunctionDetails","MODULE_ID"),request.navigationInfo.getParentId(),QueryConstants.EQUAL));
				DataAccessUtil.getInstance().delete(deleteQuery);
			}
		}
	},
	TAG(false, Arrays.asList(CustomEntityType.WEB_TAB)) {
		@Override
		public void validateAndPreProcessConfiguration(APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
			// Only ADD does work here, and the base validation is not called. It creates a mapping
			// table between the module's identifier table and Tags, then adds a non-removable
			// multi-select "tags" field mapped to that table and saves both in one data object.
			if(EntityOperation.ADD.equals(apiRequest.operation)){
				Long customModuleId = apiRequest.navigationInfo.getParentId();
				SDModule sdmodule = SDModuleUtil.getModuleDetails(customModuleId);

				String tableName = DynamicMetaDataUtil.getMappingTableName(DynamicMetaDataUtil.TABLE_PREFIX.SUB_ENTITY_MAP);
				DynamicMetaDataUtil.createMappingTable(tableName,sdmodule.getIdentifierField().getTableName(),"Tags",sdmodule.getIdentifierField().getColumnName(),"TAGID");

				Map<ApiFieldPropertyConstants, Object> fieldProperties = new HashMap<>();
				fieldProperties.put(ApiFieldPropertyConstants.DISPLAY_TYPE,"MultiSelect");
				fieldProperties.put(ApiFieldPropertyConstants.ADD_REFERENCE_ENTITY,"before");
				// The tuple property string is passed to the field mapping unchanged.
				fieldProperties.put(ApiFieldPropertyConstants.TUPLE_PROPERTIES,"{\"limit\":\"10\"}");
				fieldProperties.put(ApiFieldPropertyConstants.ENTITY,SDModuleUtil.getEntityID("tag"));
				fieldProperties.put(ApiFieldPropertyConstants.NAME,"tags");
				fieldProperties.put(ApiFieldPropertyConstants.DISPLAY_NAME,"sdp.header.tags");
				fieldProperties.put(ApiFieldPropertyConstants.FORM_FIELD, false);
				fieldProperties.put(ApiFieldPropertyConstants.IS_REMOVABLE, false);
				fieldProperties.put(ApiFieldPropertyConstants.COLLECTION, true);
				fieldProperties.put(ApiFieldPropertyConstants.LISTVIEW_DEFAULT, false);

				DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
				SDModuleUtil.addFieldAndMapping(dobj,customModuleId,sdmodule.getCategoryId(),fieldProperties,tableName,"TAGID",null);
				DataAccessUtil.getInstance().add(dobj);
			}
		}
		@Override
		public void postDB(EntityEvent event) throws Exception{
			// On delete, the mapping table is found through the module's "tags" field, its
			// ColumnAliases rows are removed, and only then is the table dropped.
			if(EntityOperation.DELETE.equals(event.request.operation)){
				Long customModuleId = event.request.navigationInfo.getParentId();
				SDModule sdmodule = SDModuleUtil.getModuleDetails(customModuleId);
				String mappingTableName = sdmodule.getFieldByName("tags").getTableName();
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),mappingTableName,QueryConstants.EQUAL));
				DynamicMetaDataUtil.dropTable(mappingTableName);
			}

		}
	},
	/**
	 * These internal features take no configuration; WORKFLOW pulls them all in as dependencies.
	 */
	SIMPLE_TIMERS(true, Arrays.asList(CustomEntityType.WEB_TAB)),
	PRE_RULE(true, Arrays.asList(CustomEntityType.WEB_TAB)),
	POST_RULE(true, Arrays.asList(CustomEntityType.WEB_TAB)),
	TIMER_ACTION(true, Arrays.asList(CustomEntityType.WEB_TAB)),
	TIMER_ACTION_PRE_RULE(true,Arrays.asList(CustomEntityType.WEB_TAB)),
	TIMER_ACTION_POST_RULE(true,Arrays.asList(CustomEntityType.WEB_TAB)),
	FLOW_BUILDER(true, Arrays.asList(CustomEntityType.WEB_TAB));
	static {
		// Runs before DEPENDENCIES, SUB_ENTITY_DEPENDENCIES and LOGGER are initialized, because
		// static code runs in source order, so it must not use them. Each constant reads its
		// FeatureDefinition row by its lower-cased name, for example CUSTOM_VIEWS reads the row
		// named "custom_views".
		SDFeatureEnum[] sdfes = SDFeatureEnum.values();
		for(SDFeatureEnum feature : sdfes){
			try{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("FeatureDefinition"));
				selectQuery.addSelectColumn(Column.getColumn("FeatureDefinition", "FEATURE_ID"));
				selectQuery.addSelectColumn(Column.getColumn("FeatureDefinition", "DISPLAY_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("FeatureDefinition", "DESCRIPTION"));
				selectQuery.addSelectColumn(Column.getColumn("FeatureDefinition", "CONFIGURATIONS"));
				selectQuery.setCriteria(new Criteria(Column.getColumn("FeatureDefinition", "NAME"), feature.name().toLowerCase(), QueryConstants.EQUAL));
				DataObject dobj = DataAccessUtil.getInstance().get(selectQuery);
				Row r = dobj.getFirstRow("FeatureDefinition");
				feature.displayName = r.getString("DISPLAY_NAME");
				feature.description = r.getString("DESCRIPTION");
				feature.featureId = r.getLong("FEATURE_ID").toString();
				feature.defaultConfigJSON = r.get("CONFIGURATIONS") != null ? new JSONObject(r.get("CONFIGURATIONS").toString()) : null;
				feature.setFeatureFieldMap(ConfigurationMetaUtil.getFeatureConfigFieldMap(feature.name().toLowerCase()));
			} catch(Exception e){
				// Any failure, including a feature with no row, is rethrown unchecked, which makes
				// class initialization of the enum fail.
				throw new RuntimeException(e);
			}
		}
	}
	/**
	 * displayName, description, featureId and defaultConfigJSON are filled only by the static
	 * loader, from the FeatureDefinition row.
	 */
	private String displayName;
	private String description;
	private String featureId;
	private final boolean isInternal;
	private final List<CustomEntityType> supportedModules;
	/**
	 * Config field metadata keyed by field name; a null or empty map means the feature has no
	 * configuration to validate or transform.
	 */
	private Map<String, ConfigField> featureFieldMap;
	/**
	 * Stays null when the row's CONFIGURATIONS column is null, in which case defaulted
	 * configurations come out empty.
	 */
	private JSONObject defaultConfigJSON = null;

	/**
	 * Maps a feature to the features that are enabled along with it; only WORKFLOW has an entry,
	 * so the recursion through enable ends after one level.
	 */
	private static final Map<SDFeatureEnum, SDFeatureEnum[]> DEPENDENCIES = new HashMap<>();
	/**
	 * Maps a feature to the sub-entities that are enabled along with it.
	 */
	private static final Map<SDFeatureEnum, SDSubEntityEnum[]> SUB_ENTITY_DEPENDENCIES = new HashMap<>();
	private static final Logger LOGGER = Logger.getLogger(SDFeatureEnum.class.getName());
	static {
		DEPENDENCIES.put(WORKFLOW, new SDFeatureEnum[]{PRE_HOOK, POST_HOOK, CUSTOM_FUNCTION, SIMPLE_TIMERS, FLOW_BUILDER, TIMER_ACTION, PRE_RULE, POST_RULE, TIMER_ACTION_PRE_RULE, TIMER_ACTION_POST_RULE});
		SUB_ENTITY_DEPENDENCIES.put(SIMPLE_TIMERS, new SDSubEntityEnum[] {SDSubEntityEnum.SCHEDULED_TIMER});
	}

	private SDFeatureEnum(boolean isInternal, List<CustomEntityType> supportedModules){
		this.isInternal = isInternal;
		this.supportedModules = supportedModules;
	}

	//Validates SDFeatureEnum and constructs the configuration as json and puts it in the entity json
	public void validateAndPreProcessConfiguration(APIRequest apiRequest, EntityBeanObject currentBean) throws Exception{
		// An absent or empty configuration string is treated the same as an empty JSON object.
		String configJSONStr = currentBean.optString("configuration");
		JSONObject configJSON = (configJSONStr != null && !configJSONStr.isEmpty()) ? new JSONObject(configJSONStr) : null;
		Map<String, ConfigField> configFieldMap = this.featureFieldMap;
		EntityBeanObject moduleBean = apiRequest.navigationInfo.getParentBean();
		// Internal features and features without config fields return before the supported-type
		// check, so they are accepted on any module.
		if(this.isInternal || configFieldMap == null || configFieldMap.isEmpty()){
			return;
		}

		// The parent bean must carry entity_type; a type outside the supported list, or a null
		// list, is rejected as an unsupported feature.
		if(this.supportedModules == null || !(this.supportedModules.contains((CustomEntityType.valueOf(moduleBean.getString("entity_type").toUpperCase()))))){
			throw new SDPAPIException(APICodes.CodeEnum.UNSUPPORTED_FEATURE.getCode());
		}

		if(configJSON == null || configJSON.isEmpty())
		{
			// Only non-internal fields that also appear in the default configuration are copied;
			// for example, defaults {"a":1,"b":2} with only "a" non-internal give {"a":1}.
			JSONObject defaultConfig = new JSONObject();
			for(String field : configFieldMap.keySet()){
				ConfigField fieldConfig = configFieldMap.get(field);
				if(fieldConfig != null && !fieldConfig.isInternal()){
					if(this.defaultConfigJSON != null && this.defaultConfigJSON.has(fieldConfig.getName())){
						defaultConfig.put(fieldConfig.getName(), this.defaultConfigJSON.get(fieldConfig.getName()));
					}
				}
			}
			currentBean.put("configuration", defaultConfig);
		}
		else{
			try{
				Long id = moduleBean.getId();
				Iterator fieldItr = configJSON.keySet().iterator();

				// Only submitted keys that map to non-internal config fields are validated; other
				// keys stay in the stored configuration unchecked.
				while(fieldItr.hasNext()){
					String field = (String) fieldItr.next();
					ConfigField fieldConfig = configFieldMap.get(field);
					if(fieldConfig != null && !fieldConfig.isInternal()){
						ConfigurationMetaUtil.validateField(configJSON,fieldConfig,id, configFieldMap);
					}
				}
				currentBean.put("configuration", configJSON);
			} catch(Exception e){
				throw e;
			}
		}
	}

	public void handleDependency(EntityBeanObject currentBean, JSONArray featureArray) throws Exception {
		// Dependent features are appended first, then the sub-entities listed for this feature,
		// using the sub_entities array of the current request's input bean, so an API request must
		// be in context.
		SDFeatureEnum.updateDependencies(this, currentBean, featureArray);
		Long entityId= currentBean.getId();
		SDFeatureEnum.updateSubEntityDependencies(this,entityId,APIContext.getAPIRequest().inputData.getCurrentBeanObject().optJSONArray("sub_entities"));
	}

	/**
	 * Hook called before the database write; the base does nothing.
	 */
	public void preProcess(EntityEvent event) throws Exception{

	}
	
	/**
	 * Hook for moving a record to trash (true) or restoring it (false); the base does nothing.
	 */
	public void handleTrash(SDModule module, Long id, boolean moveToTrash) throws Exception{
		
	}

	/**
	 * Hook called after the database write; the base does nothing.
	 */
	public void postDB(EntityEvent event) throws Exception{

	}

	//Checks if the given field is being used in a particular feature
	protected boolean isFieldInUsage(String fieldName, String moduleName) throws Exception {
		return false;
	}

	public static Optional<EnumSet<SDFeatureEnum>> getFeatureWithFieldUsage(String fieldName, SDModule module) {
		// Returns empty when the module has no feature map or no feature reports the field;
		// otherwise the set of features that use it.
		if(module.getFeatureMap() == null) {
			return Optional.empty();
		}
		EnumSet<SDFeatureEnum> resultFeature = EnumSet.noneOf(SDFeatureEnum.class);
		for (String featureName : module.getFeatureMap().keySet()) {
			// Each feature map key must name a constant once upper-cased; otherwise valueOf throws
			// outside the try below.
			SDFeatureEnum sdFeatureEnum = SDFeatureEnum.valueOf(featureName.toUpperCase());
			try {
				if (sdFeatureEnum.isFieldInUsage(fieldName, module.getName())) {
					resultFeature.add(sdFeatureEnum);
				}
			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Error while checking field usage", exception);
				// A feature whose check fails is still counted as using the field, after logging.
				resultFeature.add(sdFeatureEnum);
			}
		}
		if(resultFeature.isEmpty()){
			return Optional.empty();
		}
		return Optional.of(resultFeature);
	}
	
	public void enable(EntityBeanObject currentBean, JSONArray featureArray) throws Exception {
		// Dependencies are handled first, so their beans enter the array before this feature's
		// bean.
		handleDependency(currentBean, featureArray);
		try {
			if(!isFeaturePresent(featureArray)) {
				Long entityId= currentBean.getId();
				SDModule entity = null;
				CustomEntityType customEntityType = null;
				// With no id the module is new, so its type comes from the bean's entity_type
				// instead of the stored module.
				if(entityId != null) {
					entity = SDModuleUtil.getModuleDetails(entityId);
					customEntityType = entity.getCustomEntityType();
				} else {
					customEntityType = CustomEntityType.valueOf(currentBean.getString("entity_type").toUpperCase());
				}
				BidiMap<Long, String> featureMap = SDConfigurationUtil.getFeatureNameMap();
				Long dependencyFeatureId = featureMap.getKey(this.name().toLowerCase());
				JSONObject featureObj = new JSONObject().put("feature", new JSONObject().put("id", dependencyFeatureId));
				EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName("entity_feature"),featureObj);
				// When the existing module already has this feature, its mapping id is put on the
				// bean, so the bean refers to the existing mapping rather than describing a new
				// one.
				if(entity != null && entity.getFeatureMap().containsKey(this.name().toLowerCase())) {
					bean.setId(entity.getFeatureMap().get(this.name().toLowerCase()).getMappingId());
				}
				// A null supported list lets the bean be added for any entity type.
				if(this.supportedModules == null || (this.supportedModules != null && this.supportedModules.contains(customEntityType))) {
					featureArray.put(bean);
				}
			}
		} catch (Exception e) {
			// Checked exceptions after dependency handling are wrapped as unchecked ones.
			throw new RuntimeException(e);
		}
	}

	private boolean isFeaturePresent(JSONArray featureArray) {
		// Matches on either id or name; an entry without an id gives optLong 0, compared as "0".
		// For example, WORKFLOW matches {"feature":{"name":"workflow"}}. Each entry must hold a
		// "feature" object, or getJSONObject throws.
		for (int i = 0; i < featureArray.length(); i++) {
			JSONObject featureJson = featureArray.getJSONObject(i).getJSONObject("feature");
			if(this.getFeatureId().equals(String.valueOf(featureJson.optLong("id")))) {
				return true;
			}
			if(this.name().equalsIgnoreCase(featureJson.optString("name").toUpperCase())) {
				return true;
			}
		}
		return false;
	}

	private static void updateDependencies(SDFeatureEnum hook, EntityBeanObject currentBean, JSONArray featureArray) throws Exception{
		// Each dependency is enabled against the same bean and array, so duplicates are filtered
		// by isFeaturePresent.
		if(DEPENDENCIES.get(hook) != null){
			for(SDFeatureEnum dependency : DEPENDENCIES.get(hook)){
				dependency.enable(currentBean, featureArray);
			}
		}
	}

	private static void  updateSubEntityDependencies(SDFeatureEnum hook,Long entityId, JSONArray subEntityArray) throws Exception {
		if (SUB_ENTITY_DEPENDENCIES.get(hook) != null) {
			for (SDSubEntityEnum dependency : SUB_ENTITY_DEPENDENCIES.get(hook)) {
				// The second argument to the sub-entity enable is always null here.
				dependency.enable(entityId, null, subEntityArray);
			}
		}
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDescription() {
		return description;
	}

	public String getFeatureId(){
		return this.featureId;
	}

	public Map<String, ConfigField> getFeatureFieldMap() {
		return this.featureFieldMap;
	}

	public void setFeatureFieldMap(Map<String, ConfigField> featureFieldMap) {
		this.featureFieldMap = featureFieldMap;
	}

	public boolean isInternal(){
		return this.isInternal;
	}

	public List<CustomEntityType> getSupportedModules() { return this.supportedModules; }

	public SDFeatureEnum[] getDependentFeatures(){
		// Returns null for any feature without an entry in DEPENDENCIES.
		return DEPENDENCIES.get(this);
	}

	public boolean isDependentInternalFeature(){
		// True when any feature lists this one as a dependency; for example PRE_HOOK gives true
		// and WORKFLOW gives false.
		return DEPENDENCIES.values().stream().anyMatch(dependencies -> Arrays.asList(dependencies).contains(this));
	}

	public void transformEntityJSON(EntityBeanObject entityJSON, Long moduleId) throws Exception{
		// Skipped outside an API request and for internal requests, so internal callers see the
		// stored configuration unchanged.
		if(APIContext.getAPIRequest() == null || APIContext.getAPIRequest().isInternalReq) {
			return;
		}
		if(entityJSON.isNull("configuration") || entityJSON.optString("configuration").isEmpty()){
			return;
		}
		// The configuration must be a JSON object at this point, or getJSONObject throws.
		JSONObject configJSON = entityJSON.getJSONObject("configuration");
		Map<String, ConfigField> configFieldMap = this.featureFieldMap;
		if(this.isInternal || configFieldMap == null || configFieldMap.isEmpty()){
			return;
		}

		// Unlike validation, every config field is transformed, internal ones included.
		for(String field : configFieldMap.keySet()){
			ConfigField fieldConfig = configFieldMap.get(field);
			ConfigurationMetaUtil.transformField(configJSON, fieldConfig, moduleId, configFieldMap);
		}
	}


}
