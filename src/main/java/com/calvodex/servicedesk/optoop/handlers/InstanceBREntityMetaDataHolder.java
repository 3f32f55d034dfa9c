/*
 * Loads backup/restore entity metadata from conf/Helpdesk/instanceBackUpRestore.json under
 * SERVER_HOME into a singleton map from configuration name to InstanceEntity. While loading, it
 * also builds a static index from identifier table name to entity name. init (or setInstance) must
 * run before any lookup, and a failed init leaves the singleton null. InstanceEntity.getEntity
 * first passes a key through an optional thread-local alias map; names missing from the file get
 * default metadata, which is then cached.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstanceBREntityMetaDataHolder {

	/**
	 * Null until init or setInstance runs, and null again after a failed init.
	 */
	private static InstanceBREntityMetaDataHolder entityMetaDataHolder = null;
	private Map<String, InstanceEntity> entityNameMap;

	protected static void init() {
		entityMetaDataHolder = createInstanceBREntityMetaDataHolderFromFile();
	}

	private InstanceBREntityMetaDataHolder(final Map<String, InstanceEntity> instanceBREntity) {
		entityNameMap = instanceBREntity;
	}

	/**
	 * Installs a holder directly without reading the file; all later getEntity lookups use it.
	 */
	protected static void setInstance(final InstanceBREntityMetaDataHolder instance) {
		entityMetaDataHolder = instance;
	}

	protected static InstanceBREntityMetaDataHolder getInstance() {
		return entityMetaDataHolder;
	}

	protected InstanceEntity getEntity(final String key) {
		if (entityNameMap.containsKey(key)) {
			return entityNameMap.get(key);
		}
		// Entities missing from the configuration get default metadata and are cached
		InstanceEntity entity = new InstanceEntity();
		// Empty JSON gives all defaults: false flags, empty lists, the ExportInstanceAPIHandler
		// and ImportInstanceAPIHandler handler names, and an API entity only if Entity.getByName
		// knows the key.
		InstanceEntity.loadEntity(key, entity, new JSONObject());
		// Stored in the singleton's map, so a repeat call for the same key returns this same
		// object.
		entityMetaDataHolder.entityNameMap.put(key, entity);
		return entity;
	}

	private static InstanceBREntityMetaDataHolder createInstanceBREntityMetaDataHolderFromFile() {
		try {
			// Any exception is printed and yields null, so after a failed init getInstance returns
			// null.
			final JSONObject json = APIFrameworkUtil.getJSONObjectFromFile(new File(ExportImportUtil.SERVER_HOME + File.separator + "conf" + File.separator + "Helpdesk" + File.separator + "instanceBackUpRestore.json"));
			// The table index must be reset before entities load, because loadEntity writes into
			// it.
			InstanceEntity.initializeIdentifierTableVsEntityMap();
			final Map<String, InstanceEntity> entityMap = new HashMap<>();
			// Each top-level key is one entity, and its value must be a JSON object.
			for (final String jsonKey : json.keySet()) {
				final InstanceEntity entity = new InstanceEntity();
				InstanceEntity.loadEntity(jsonKey, entity, json.getJSONObject(jsonKey));
				entityMap.put(jsonKey, entity);
			}
			return new InstanceBREntityMetaDataHolder(entityMap);
		} catch (final IOException e) {
			e.printStackTrace();
			return null;
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Metadata for one backup/restore entity, filled only by loadEntity. The getters return the
	 * stored lists and arrays themselves.
	 */
	protected static class InstanceEntity {
		private String instanceEntityName;
		private String APItype;
		private String parentEntity;
		private Boolean isReferenceEntityExcluded;
		private Boolean isEntityDeletionProtected;
		private Boolean isOrgAdminOperationEnabledEntity;
		private Boolean isImportSupportedEntity;
		private Boolean includeReferenceEntityId;
		private Boolean isParentIdCachingNeeded;
		private Boolean checkDataExistence;
		private Boolean isSkippedForSameInstanceRestoration;
		private List<Object> excludedEntityFields;
		private List<Object> excludedReferenceEntityFields;
		private List<Object> includedEntityReadOnlyFields;
		private List<Object> entitySearchFields;
		private JSONArray urlBasedSubEntities;
		private JSONArray extraListInfoForFetchingEntity;
		private String backupHandlerClass;
		private String restoreHandlerClass;
		private String entityName;
		private List<Object> tableListForDObj;
		private Entity apiEntityObj;
		private String i18NDisplayName;
		/**
		 * Shared by all entities: maps a table name to one entity name, or to a List of names once
		 * a second entity claims the same table.
		 */
		private static HashMap<String, Object> identifierTableVsEntityName = null;

		protected String getAPIType() {
			return APItype;
		}

		protected String getParentEntity() {
			return parentEntity;
		}

		protected Boolean isReferEntityExclude() {
			return isReferenceEntityExcluded;
		}

		protected Boolean getIsEntityDeletionProtected() {
			return isEntityDeletionProtected;
		}

		protected Boolean getIsOrgAdminOperationEnabledEntity() {
			return isOrgAdminOperationEnabledEntity;
		}

		protected Boolean getIsImportSupportedEntity() {
			return isImportSupportedEntity;
		}

		protected Boolean includeReferenceEntityId() {
			return includeReferenceEntityId;
		}

		protected Boolean getIsParentIdCachingNeeded() {
			return isParentIdCachingNeeded;
		}

		protected Boolean getIsSkippedForSameInstanceRestoration() {
			return isSkippedForSameInstanceRestoration;
		}

		protected List<Object> getexcludedEntityFields() {
			return excludedEntityFields;
		}

		protected List<Object> getExcludedReferenceEntityFields() {
			return excludedReferenceEntityFields;
		}

		protected List<Object> getIncludedEntityReadOnlyFields() {
			return includedEntityReadOnlyFields;
		}

		protected List<Object> getEntitySearchFields() {
			return entitySearchFields;
		}

		protected JSONArray getURLBasedSubEntities() {
			return urlBasedSubEntities;
		}

		protected JSONArray getExtraEntityListInfoJSON() {
			return extraListInfoForFetchingEntity;
		}

		protected static void initialize() {
			InstanceBREntityMetaDataHolder.init();
		}

		protected String getBackupHandlerClass() {
			return backupHandlerClass;
		}

		protected String getRestoreHandlerClass() {
			return restoreHandlerClass;
		}

		protected String getAPIEntityName() {
			return entityName;
		}

		protected Entity getAPIEntityObj() {
			return apiEntityObj;
		}

		protected List<Object> getTableListForDObj() {
			return tableListForDObj;
		}

		protected Boolean validateDataExistence() {
			return checkDataExistence;
		}

		protected static HashMap<String, Object> getTableNameVsEntity() {
			return identifierTableVsEntityName;
		}

		protected String getInstanceEntityName() {
			return instanceEntityName;
		}

		protected String geti18NDisplayName() {
			return i18NDisplayName;
		}

		protected static void initializeIdentifierTableVsEntityMap() {
			identifierTableVsEntityName = new HashMap<>();
		}

		/**
		 * Copies each optional configuration key into a field, falling back to false, empty
		 * collections, null or the default handler class names. Some keys differ from the field
		 * names, such as operation_type for APItype, tableList, dataExistence and
		 * relatedParentEnity.
		 */
		private static void loadEntity(final String entityName, final InstanceEntity entity, final JSONObject entityJson) {
			entity.excludedReferenceEntityFields = entityJson.has("excludedReferenceEntityFields") ? entityJson.getJSONArray("excludedReferenceEntityFields").toList() : new ArrayList<>();
			entity.APItype = entityJson.has("operation_type") ? entityJson.getString("operation_type") : null;
			entity.tableListForDObj = entityJson.has("tableList") ? entityJson.getJSONArray("tableList").toList() : new ArrayList<>();
			entity.checkDataExistence = entityJson.has("dataExistence") ? entityJson.getBoolean("dataExistence") : Boolean.FALSE;
			entity.isReferenceEntityExcluded = entityJson.has("isReferenceEntityExcluded") ? entityJson.getBoolean("isReferenceEntityExcluded") : Boolean.FALSE;
			entity.excludedEntityFields = entityJson.has("excludedEntityFields") ? entityJson.getJSONArray("excludedEntityFields").toList() : new ArrayList<>();
			entity.includedEntityReadOnlyFields = entityJson.has("includedEntityReadOnlyFields") ? entityJson.getJSONArray("includedEntityReadOnlyFields").toList() : new ArrayList<>();
			entity.extraListInfoForFetchingEntity = entityJson.has("extraListInfoForFetchingEntity") ? entityJson.getJSONArray("extraListInfoForFetchingEntity") : new JSONArray();
			entity.entitySearchFields = entityJson.has("entitySearchFields") ? entityJson.getJSONArray("entitySearchFields").toList() : new ArrayList<>();
			entity.isEntityDeletionProtected = entityJson.has("isEntityDeletionProtected") ? entityJson.getBoolean("isEntityDeletionProtected") : Boolean.FALSE;
			entity.isOrgAdminOperationEnabledEntity = entityJson.has("isOrgAdminOperationEnabledEntity") ? entityJson.getBoolean("isOrgAdminOperationEnabledEntity") : Boolean.FALSE;
			entity.isImportSupportedEntity = entityJson.has("isImportSupportedEntity") ? entityJson.getBoolean("isImportSupportedEntity") : Boolean.FALSE;
			entity.includeReferenceEntityId = entityJson.has("includeReferenceEntityId") ? entityJson.getBoolean("includeReferenceEntityId") : Boolean.FALSE;
			entity.isParentIdCachingNeeded = entityJson.has("isParentIdCachingNeeded") ? entityJson.getBoolean("isParentIdCachingNeeded") : Boolean.FALSE;
			entity.isSkippedForSameInstanceRestoration = entityJson.has("isSkippedForSameInstanceRestoration") ? entityJson.getBoolean("isSkippedForSameInstanceRestoration") : Boolean.FALSE;
			entity.urlBasedSubEntities = entityJson.has("urlBasedSubEntities") ? entityJson.getJSONArray("urlBasedSubEntities") : new JSONArray();
			entity.parentEntity = entityJson.has("relatedParentEnity") ? entityJson.getString("relatedParentEnity") : null;
			entity.backupHandlerClass = entityJson.has("backuphandler") ? entityJson.getString("backuphandler") : "ExportInstanceAPIHandler";
			entity.restoreHandlerClass = entityJson.has("restorehandler") ? entityJson.getString("restorehandler") : "ImportInstanceAPIHandler";
			// The API entity name is the explicit "entity" value if present, else the
			// configuration key when Entity.getByName recognizes it, else null.
			entity.entityName = entityJson.has("entity") ? entityJson.getString("entity") : (Entity.getByName(entityName) != null) ? entityName : null;
			entity.apiEntityObj = Entity.getByName(entity.entityName);
			entity.instanceEntityName = entityName;
			entity.i18NDisplayName = entityJson.optString("i18NDisplayName", null);
			// identifierTable may be one table name or an array of names. Without it, the API
			// entity's identifier-field table is put directly into the index, replacing any
			// earlier entry for that table. With neither, nothing is recorded.
			if (entityJson.has("identifierTable")) {
				addIdentifierTableVsEntity(entityName, entityJson.get("identifierTable"));
			} else if (entity.apiEntityObj != null) {
				identifierTableVsEntityName.put(entity.apiEntityObj.getIdentifierField().getTableName(), entityName);
			}
		}

		// A table shared by several entities maps to a list of entity names
		@SuppressWarnings("unchecked")
		private static void addIdentifierTableVsEntity(final String entityName, final Object identifierTableObj) {
			// Entities a and then b naming table T leave T mapped first to "a" and then to ["a",
			// "b"]; a third entity appends to that list. Values other than a string or JSON array
			// are ignored.
			if (identifierTableObj instanceof String) {
				final String identifierTableName = (String) identifierTableObj;
				if (identifierTableVsEntityName.containsKey(identifierTableName)) {
					final Object perviousEntityValue = identifierTableVsEntityName.get(identifierTableName);
					if (perviousEntityValue instanceof List) {
						((List<String>) perviousEntityValue).add(entityName);
					} else {
						final List<String> entityList = new ArrayList<>();
						entityList.add((String) perviousEntityValue);
						entityList.add(entityName);
						identifierTableVsEntityName.put(identifierTableName, entityList);
					}
				} else {
					identifierTableVsEntityName.put(identifierTableName, entityName);
				}
			} else if (identifierTableObj instanceof JSONArray) {
				final JSONArray identifierTables = (JSONArray) identifierTableObj;
				// Each table in the array gets the same string-or-list treatment as a single name.
				for (int i = 0; i < identifierTables.length(); i++) {
					final String identifierTableName = identifierTables.getString(i);
					if (identifierTableVsEntityName.containsKey(identifierTableName)) {
						final Object perviousEntityValue = identifierTableVsEntityName.get(identifierTableName);
						if (perviousEntityValue instanceof List) {
							((List<String>) perviousEntityValue).add(entityName);
						} else {
							final List<String> entityList = new ArrayList<>();
							entityList.add((String) perviousEntityValue);
							entityList.add(entityName);
							identifierTableVsEntityName.put(identifierTableName, entityList);
						}
					} else {
						identifierTableVsEntityName.put(identifierTableName, entityName);
					}
				}
			}
		}

		/**
		 * If the thread-local map APIEntity_VS_BackupRestoreEntity maps key K to V, the entity for
		 * configuration name V is returned instead of K. Either way, the lookup needs a loaded
		 * singleton.
		 */
		@SuppressWarnings("unchecked")
		protected static InstanceEntity getEntity(final String key) {
			if (MDHThreadLocal.getAdditionalInfo("APIEntity_VS_BackupRestoreEntity") != null && ((HashMap<String, String>) MDHThreadLocal.getAdditionalInfo("APIEntity_VS_BackupRestoreEntity")).get(key) != null) {
				return InstanceBREntityMetaDataHolder.getInstance().getEntity(((HashMap<String, String>) MDHThreadLocal.getAdditionalInfo("APIEntity_VS_BackupRestoreEntity")).get(key).toString());
			}
			return InstanceBREntityMetaDataHolder.getInstance().getEntity(key);
		}
	}
}
