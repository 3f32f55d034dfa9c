/*
 * Backs up instance-level data as JSON files under the folder named by the thread-local
 * INSTANCE_LEVEL_BACKUP_RESTORE_PATH value, one entity at a time. The entity's configured API type
 * picks the route. Paged list API calls write page files. Get-all walks record IDs, fetches each
 * record and its URL-based sub entities. DB-table entities are queried as DataObjects in batches
 * and serialized. Every fetched record is cleaned field by field: unwanted fields are dropped,
 * nested reference entities are recursed into, and attachments and inline images are copied into
 * the backup folder. Static state is shared by all handler instances: record IDs of parent-caching
 * entities, which child entities read, and collected UVH rows. Subclasses change behaviour through
 * the protected hooks at the end.
 */
package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.xml.DVHandlerTemplate;
import com.adventnet.persistence.xml.DynamicValueHandler;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main class representing ExportInstanceAPIHandler for the Instance Level Backup/Restore.
 * Entities which need extra handling extend this class.
 */
public class ExportInstanceAPIHandler {

    /**
     * Log records go to the logger named after ExportInstanceInitializer, so they appear with that
     * class's output.
     */
    private static final Logger LOGGER = Logger.getLogger(ExportInstanceInitializer.class.getName());

    /**
     * API entity name to the record IDs exported so far; filled only for entities flagged for
     * parent ID caching and read by handleParentDependenciesEntities, so a parent must be backed
     * up before its children. Being static, it is shared by every handler instance and subclass.
     */
    private static HashMap<String, Set<Long>> exportedEntityIds = new HashMap<>();
    /**
     * Static map handed to the ExportImportUtil metadata remove and add helpers below, so both
     * calls work on the same state.
     */
    private static Map<String, Object> specialHandlingObject = new HashMap<>();

    /**
     * Static collector of UVH rows found while exporting records; every handler instance adds to
     * this one DataObject and nothing here clears it.
     */
    protected static DataObject UVHValueDObj = new WritableDataObject();
    ExportImportUtil exportImportUtil = ExportImportUtil.getInstance();

    // Used This method while exporting the Instance Level data. This mehtod will
    // initiate the backup JSON generation.
    public void backupEntityData(String entityName) throws Exception {
        // The finally block runs afterEntityBackup even when a step throws; the catch rethrows the
        // exception unchanged, so callers still see the failure.
        try {

            // Root backup folder for this thread; each entity writes beneath it, in its own
            // subfolder for the list route.
            final String backupPath = (String) MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH");

            LOGGER.log(java.util.logging.Level.INFO, " ***** Going to backup the entity :: " + entityName + " ***** ");
            InstanceEntity instanceEntity = InstanceEntity.getEntity(entityName);
            // Runs before the type dispatch and is paired with afterEntityBackup in the finally
            // block.
            beforeEntityBackup();
            // API types are compared case-insensitively. A type matching none of the four branches
            // writes nothing, though the hooks and the completion log still run.
            if("get_list".equalsIgnoreCase(instanceEntity.getAPIType())){
                final String entityBackUpPath = backupPath + File.separator + entityName;
                // Template list_info: page size ROW_COUNT_VALUE, total count requested, and
                // records sorted by id. Each run below gets its own copy via toMap, so merged
                // extra criteria do not leak between runs.
                JSONObject baseListInfoObj = new JSONObject().put("row_count", ExportImportUtil.ROW_COUNT_VALUE)
                        .put("get_total_count", Boolean.TRUE).put("sort_field", "id");

                // Each configured extra list_info object produces a separate run of pages, for
                // example one run per filter.
                if (!instanceEntity.getExtraEntityListInfoJSON().isEmpty()) {
                    for (final Object additionalInfoObj : instanceEntity.getExtraEntityListInfoJSON()) {
                        JSONObject inputJSON = new JSONObject().put("list_info",
                                new JSONObject(baseListInfoObj.toMap()));
                        exportImportUtil.mergeJSONObjForInternalAPICall(inputJSON, (JSONObject) additionalInfoObj);
                        // Child entities run once per exported parent ID rather than once overall.
                        if (instanceEntity.getParentEntity() != null) {
                            handleParentDependenciesEntities(entityName, entityBackUpPath, inputJSON);
                        } else {
                            // A null apiURL makes the paging method use the entity's own API path
                            // and plural response key.
                            backupEntityData(entityName, entityBackUpPath, inputJSON, null, null);
                        }
                    }
                } else {
                    JSONObject inputJSON = new JSONObject().put("list_info",
                            new JSONObject(baseListInfoObj.toMap()));
                    // With no extra list_info the entity is paged once, with the plain template.
                    backupEntityData(entityName, entityBackUpPath, inputJSON, null, null);
                }
    
            } else if ("get_all".equalsIgnoreCase(instanceEntity.getAPIType())) {

                // Get-all entities start from the entity's own API path with no parent and no
                // extra sub-entity info.
                getEntityIdsForGetAllEntities(entityName, null,
                        instanceEntity.getAPIEntityObj().getPath(), null);
            }
            else if("do".equalsIgnoreCase(instanceEntity.getAPIType())) {
                // Bypasses the API and reads the entity's tables directly.
                backupEntityDObjAsJSONObj(entityName, backupPath);
            }
            else if("SPECIAL_OPERATION".equalsIgnoreCase(instanceEntity.getAPIType())) {
                // The default hook does nothing, so a special-operation entity writes files only
                // when a subclass overrides it.
                backupModuleSpecialOperation(entityName);
            }
            LOGGER.log(java.util.logging.Level.INFO,
                    " *** Backup completed successfully for the entity :: " + entityName + " *** ");
        } catch (Exception ex) {
            throw ex;
        } finally {
            afterEntityBackup();
        }
    }

    // Used to perfrom the backup for all the related entities of the
    // dependicenties of the Parent entities.
    private void handleParentDependenciesEntities(final String entityName, String entityBackUpPath,
            JSONObject inputJSON) throws Exception {

        // Parent Entity Name
        String parentEntityName = InstanceEntity.getEntity(entityName).getParentEntity();

        // If the parent entity has exported nothing yet, an empty set is stored and the loop below
        // makes no calls, so this child produces no files.
        Set<Long> parentEntityIdsList = exportedEntityIds.computeIfAbsent(parentEntityName, k -> new HashSet<>());

        for (Long parentEntityId : parentEntityIdsList) {

            // The merged list_info must contain a search_criteria array; getJSONArray throws a
            // JSONException when it is missing.
            JSONArray searchCriteriaList = inputJSON.getJSONObject("list_info")
                    .getJSONArray("search_criteria");

            // Only the first criterion that has a values key is rewritten to hold the current
            // parent ID. The same inputJSON object is reused, so each pass overwrites the previous
            // parent's value.
            for (int j = 0; j < searchCriteriaList.length(); j++) {

                JSONObject searchCriteria = searchCriteriaList.getJSONObject(j);

                if (searchCriteria.has("values")) {
                    searchCriteria.put("values",
                            new JSONArray().put(parentEntityId));
                    break;
                }
            }
            // The separator is appended to each page file name to keep parents apart; for parent
            // entity request and ID 42 it is "-request_42".
            backupEntityData(entityName, entityBackUpPath, inputJSON,
                    "-" + parentEntityName + "_" + parentEntityId, null);
        }
    }

    // Entry Method used to Get the Entity Data Using the List API and write
    // the Data to the
    // JSON Files and generate the Backup.
    private void backupEntityData(final String entityName, String entityBackUpPath, JSONObject inputJSON,
            String parentNameSeparator, String apiURL) throws Exception {

        // apiURL is null for top-level entities. It is a sub-entity URL when called from the
        // get-all route, and then the entity, path and response key all come from parsing that
        // URL.
        final URIParseResult parseResult = apiURL == null ? null : EntityLocator.getURIParseResult(apiURL);

        InstanceEntity instanceEntity = apiURL == null ? InstanceEntity.getEntity(entityName)
                : InstanceEntity.getEntity(parseResult.entity.getName());

        Entity apiEntityObj = apiURL == null ? instanceEntity.getAPIEntityObj()
                : EntityLocator.getURIParseResult(apiURL).entity;

        String apiURLString = apiURL == null ? apiEntityObj.getPath() : apiURL;

        // For a sub-entity URL, records sit under the navigation field's name rather than the
        // entity's plural name.
        String responseKey = apiURL == null ? apiEntityObj.getPluralName()
                : EntityLocator.getURIParseResult(apiURLString).navigationInfo.getRefField().getName();

        // No end condition in the header: the loop stops on a failed call (return) or on a page
        // with zero rows (break). start_index is 1-based.
        for (int startIndex = 1;; startIndex += ExportImportUtil.ROW_COUNT_VALUE) {
            inputJSON.getJSONObject("list_info").put("start_index", startIndex);

            APIRequest apiRequest = SDPAPIUtil.invokeListAPICall(apiEntityObj.getName(), inputJSON,
                    null, apiURLString, apiEntityObj.getPluralName(), MDHThreadLocal.getUserId(),
                    Boolean.TRUE, Boolean.FALSE, null, null, null, Boolean.TRUE, Boolean.FALSE);

            // A failed call abandons the remaining pages of this run; the list_info reset after
            // the loop is not reached on this path.
            if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
                LOGGER.log(java.util.logging.Level.INFO,
                        " :: Getting entity details for the entity :: " + apiEntityObj.getName());
                return;
            }
            final JSONObject fetchedResultantJSON = apiRequest.er
                            .getResultJSON(EntityOperation.GET);

            // row_count in the response is the number of records on this page, so zero means the
            // previous page was the last.
            int fetchRowsCount = fetchedResultantJSON.getJSONObject("list_info")
                    .optInt("row_count");
                    
            // No records found for the get_list API call. Hence ignoring the file write JSON into files.
            if (fetchRowsCount == 0) {
                break;
            }

            // Builds the page file name from the newest file already in the folder. With a page
            // size of 100: an empty or missing folder gives "task1_100.json". The next page reads
            // 100 from "task1_100" and writes "task100_200.json", then "task200_300.json". Every
            // file in the folder must follow this scheme. A name without ".json" makes substring
            // throw. A non-numeric tail after the last underscore makes Integer.valueOf throw.
            int lastRowCountValue = 1;
            File folder = new File(entityBackUpPath);
            File[] files = folder.listFiles();

            if (files != null && files.length > 0) {

                Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
                String fileName = files[0].getName();
                String baseName = fileName.substring(0, fileName.indexOf(".json"));
                // With a parent suffix, the text after the last hyphen is cut first:
                // "task1_100-request_42" becomes "task1_100". Numbering therefore continues across
                // parents that share the folder.
                if (parentNameSeparator != null && baseName.lastIndexOf('-') != -1) {
                    baseName = baseName.substring(0, baseName.lastIndexOf('-'));
                }
                int lastIndex = baseName.lastIndexOf('_');
                if (lastIndex != -1) {
                    lastRowCountValue = Integer
                            .valueOf(baseName.substring(lastIndex + 1));
                }
            }
            // entityBackUpPath holds the folder; the file name is appended temporarily and trimmed
            // off again after the write.
            entityBackUpPath += (File.separator + entityName)
                + (lastRowCountValue) + "_"
                + ((lastRowCountValue == 1 ? 0 : lastRowCountValue) +
                    ExportImportUtil.ROW_COUNT_VALUE);

            if(parentNameSeparator != null) {
                entityBackUpPath += parentNameSeparator;
            }
            entityBackUpPath += ".json";
            File file = new File(entityBackUpPath);

            // The record array is cleaned in place, and hooks may remove records, before it is
            // written. FileUtils.write creates missing parent folders.
            FileUtils.write(file, processFetchedResultantJSONArrayForBackup(instanceEntity, null,
                    fetchedResultantJSON.getJSONArray(responseKey)).toString(),
                    StandardCharsets.UTF_8);

            // Cuts back to the folder path so the next page builds its name from the folder again.
            entityBackUpPath = entityBackUpPath.substring(0,
                    entityBackUpPath.lastIndexOf(File.separator));

            // Clears these paging keys from the request's list_info if present, so only
            // start_index and row_count drive the next request.
            inputJSON.getJSONObject("list_info").remove("has_more_rows");
            inputJSON.getJSONObject("list_info").remove("page");
            inputJSON.getJSONObject("list_info").remove("_total_count");
            inputJSON.getJSONObject("list_info").put("start_index",
                    startIndex + ExportImportUtil.ROW_COUNT_VALUE);
            inputJSON.getJSONObject("list_info").put("row_count",
                    ExportImportUtil.ROW_COUNT_VALUE);
        }
        // Resets list_info after the last page. handleParentDependenciesEntities passes the same
        // object for the next parent, which must start again without a stale start_index.
        inputJSON.getJSONObject("list_info").remove("has_more_rows");
        inputJSON.getJSONObject("list_info").remove("page");
        inputJSON.getJSONObject("list_info").remove("_total_count");
        inputJSON.getJSONObject("list_info").remove("start_index");
        inputJSON.getJSONObject("list_info").put("row_count",
                ExportImportUtil.ROW_COUNT_VALUE);
    }

    /**
     * Cleans every record of a fetched array in place and returns the same array. Top-level
     * records (no parent) also feed UVH collection and the preInvokeForEntityJSON hook. Nested
     * records, reached from handleReferEntityField, skip both but still register IDs when caching
     * is flagged.
     */
    final protected JSONArray processFetchedResultantJSONArrayForBackup(InstanceEntity instanceEntity,
            InstanceEntity parentInstanceEntity, final JSONArray fetchedResultantJSONArray) throws Exception {

        // The API entity name keys exportedEntityIds; with a null name no IDs are recorded.
        final String entityName = instanceEntity.getAPIEntityName();

        // Iterating over the Fetched resultant JSONArray.
        Iterator<Object> iterator = fetchedResultantJSONArray.iterator();

        while (iterator.hasNext()) {

            JSONObject entityJSON = (JSONObject) iterator.next();

            if (entityName != null && instanceEntity.getIsParentIdCachingNeeded()) {

                // Each record must carry an "id" convertible to long, or getLong throws.
                exportedEntityIds.computeIfAbsent(entityName, k -> new HashSet<>())
                        .add(entityJSON.getLong("id"));
            }

            // Collects the UVH Values of the Entity if it exists.
            if (instanceEntity != null && parentInstanceEntity == null) {
                backUpUVHValues(instanceEntity, entityJSON);
            }

            // A hook returning true drops the record from the array, and so from the written file.
            // The iterator's remove keeps the loop position correct.
            if (parentInstanceEntity == null && preInvokeForEntityJSON(instanceEntity, entityJSON)) {
                iterator.remove();
                continue;
            }

            processFetchedResultantJSONForBackup(instanceEntity, parentInstanceEntity, entityJSON);
        }
        return fetchedResultantJSONArray;
    }

    /**
     * Returns ConfFile rows inner-joined with their UVHValues rows, built once and then served
     * from the common cache under UVHVALUES_DOBJ. Because the join is inner, only conf files that
     * have UVH values are loaded.
     */
    public DataObject getUVHValueCache() throws Exception {
        Object cacheRepositoryObj = CacheManager.getCacheRepository();
        SDPCacheRepositoryImpl cacheRepository = (SDPCacheRepositoryImpl) cacheRepositoryObj;
        DataObject dObj = (DataObject) cacheRepository.getFromCommonCache("UVHVALUES_DOBJ", null, false);

        if (dObj == null) {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ConfFile"));
            sql.addSelectColumn(Column.getColumn("ConfFile", "URL"));
            sql.addSelectColumn(Column.getColumn("ConfFile", "FILEID"));
            sql.addSelectColumn(Column.getColumn("UVHValues", "UVHID"));
            sql.addSelectColumn(Column.getColumn("UVHValues", "PATTERN"));
            sql.addSelectColumn(Column.getColumn("UVHValues", "GENVALUES"));
            sql.addSelectColumn(Column.getColumn("UVHValues", "FILEID"));
            sql.addSelectColumn(Column.getColumn("UVHValues", "TABLE_NAME"));
            sql.addJoin(new Join("ConfFile", "UVHValues", new String[] { "FILEID" }, new String[] { "FILEID" }, Join.INNER_JOIN));
            // In a multi-helpdesk setup, rows are limited to conf files that either have no
            // helpdesk mapping or map to the current helpdesk. They are also filtered by whether
            // the URL matches the dynamic_config_files pattern.
            if (MDHSettings.getInstance().isMDHSetup()) {
                sql.addJoin(new Join("ConfFile", "ConfFileToHelpdesk", new String[] { "FILEID" },
                        new String[] { "CONFFILEID" }, Join.LEFT_JOIN));
                // With the left join, a null comparison value picks conf files that have no
                // ConfFileToHelpdesk row.
                Criteria cri = new Criteria(Column.getColumn("ConfFileToHelpdesk", "HELPDESKID"), null, QueryConstants.EQUAL);
                cri = cri.or(new Criteria(Column.getColumn("ConfFileToHelpdesk", "HELPDESKID"),
                        MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL));
                Criteria helpdeskCriteria = new Criteria(Column.getColumn("ConfFile", "URL"),
                        "*dynamic_config_files*", QueryConstants.LIKE, false);
                // The IT helpdesk takes the opposite set: conf files whose URL does not match the
                // dynamic_config_files pattern.
                if (MDHSettings.getInstance().isITHelpdesk()) {
                    helpdeskCriteria = new Criteria(Column.getColumn("ConfFile", "URL"), "*dynamic_config_files*", QueryConstants.NOT_LIKE,
                            false);
                }
                cri = cri.and(helpdeskCriteria);
                sql.setCriteria(cri);
            }
            dObj = DataAccess.get(sql);
            // Later calls reuse this cached result instead of querying again.
            cacheRepository.addToCommonCache("UVHVALUES_DOBJ", dObj, null);
        }
        return dObj;
    }

    /**
     * Collects UVH data for a top-level record using its entity's identifier table and the record
     * id. Entities without an identifier field contribute nothing. The id is parsed from its
     * string form, so numeric and string ids both work.
     */
    private void backUpUVHValues(final InstanceEntity instanceEntity, JSONObject fetchedResultantJSON)
            throws Exception {

        Field identifierField = instanceEntity.getAPIEntityObj().getIdentifierField();
        if (identifierField == null) {
            return;
        }
        backUpUVHData(identifierField.getTableName(),
                Long.parseLong(fetchedResultantJSON.get("id").toString()));
    }

    /**
     * Looks up the UVH row whose generated value equals the primary key for this table and copies
     * it into UVHValueDObj. The copy stores the conf file's URL in the FILEID column in place of
     * the numeric file ID.
     */
    private void backUpUVHData(String tableName, Long pkColumnValue) throws Exception {

        DataObject dObj = getUVHValueCache();
        Criteria cri = new Criteria(new Column("UVHValues", "GENVALUES"), pkColumnValue, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(new Column("UVHValues", "TABLE_NAME"), tableName, QueryConstants.EQUAL, false));
        // getRow returns a single matching row; when none matches, nothing is recorded.
        Row rowObj = dObj.getRow("UVHValues", cri);

        if (rowObj != null) {
            cri = new Criteria(new Column("ConfFile", "FILEID"), rowObj.get("FILEID"), QueryConstants.EQUAL);
            // The inner join used to build the cache means every cached UVHValues row has its
            // ConfFile row present.
            Row confFileRowObj = dObj.getRow("ConfFile", cri);
            Row uvhRowObj = new Row("UVHValues");
            uvhRowObj.set("FILEID", confFileRowObj.get("URL"));
            uvhRowObj.set("PATTERN", rowObj.get("PATTERN"));
            uvhRowObj.set("TABLE_NAME", rowObj.get("TABLE_NAME"));
            uvhRowObj.set("GENVALUES", rowObj.get("GENVALUES"));
            UVHValueDObj.addRow(uvhRowObj);
        }
    }

    // Performs the major operation for the each entity Object
    final protected void processFetchedResultantJSONForBackup(InstanceEntity instanceEntity,
            InstanceEntity parentInstanceEntity, final JSONObject fetchedResultantJSON) throws Exception {

        // Iterating over each field of the entity.
        for (Field field : instanceEntity.getAPIEntityObj().getFields()) {

            // Walks the entity's metadata fields, not the JSON keys, so keys without a metadata
            // field stay untouched. Fields that fail isFieldRequired are removed. The rest are
            // handled by the first matching case: reference or nested, html, UDF holder, datetime,
            // or the system user id. Then the subclass hook sees each kept field, except a
            // replaced system user id.
            String fieldName = field.getName();

            if (!fetchedResultantJSON.keySet().contains(fieldName)) {
                continue;
            }

            // Removing a key here is safe because the loop iterates the metadata fields rather
            // than the JSON's key set.
            if (!isFieldRequired(instanceEntity, parentInstanceEntity, field, fetchedResultantJSON)) {
                fetchedResultantJSON.remove(fieldName);
                continue;
            }

            if (field.isStandaloneCRUD() || field.isAddRefEntityEnabled() || field.getRefEntity() != null) {
                handleReferEntityField(instanceEntity, field, fetchedResultantJSON);
            } else if ("html".equalsIgnoreCase(field.getType())) {
                // The html value is stored back unchanged; handleHTMLField copies the inline
                // images it refers to.
                fetchedResultantJSON.put(fieldName, handleHTMLField(fetchedResultantJSON.optString(fieldName)));
            } else if (field.isUDFFieldHolder()) {
                handleUDFFields(fetchedResultantJSON.getJSONObject(fieldName));
            } else if ("datetime".equalsIgnoreCase(field.getType())) {
                // The datetime object keeps its other keys and loses display_value. It must be a
                // JSON object here, since a null datetime was already removed by isFieldRequired.
                fetchedResultantJSON.getJSONObject(fieldName).remove("display_value");
            } else if ("id".equalsIgnoreCase(fieldName) && parentInstanceEntity != null
                    && ("user".equalsIgnoreCase(instanceEntity.getAPIEntityName())
                            || "orguser".equalsIgnoreCase(instanceEntity.getAPIEntityName()))
                    && MDHUsers.getInstance().getSystemUser() == fetchedResultantJSON.getLong(fieldName)) {
                // Inside a nested user or orguser object, the system user's numeric id becomes the
                // literal text "System".
                fetchedResultantJSON.put(fieldName, "System");
                continue;
            }
            modifyEntityJSONFieldValue(instanceEntity, parentInstanceEntity, fieldName,
                    fetchedResultantJSON);
        }
    }

    /**
     * Decides whether a field is kept. A null field or a field without an entity is always kept.
     * Null, read-only or excluded fields are dropped unless listed in the included read-only
     * fields. Null datetimes are always dropped. Nested entities that differ from their parent may
     * also lose their id and their configured excluded reference fields.
     */
    private boolean isFieldRequired(InstanceEntity instanceEntity, InstanceEntity parentInstanceEntity,
            Field field, JSONObject fetchedResultantJSON) throws Exception {

        if (field == null || field.getEntity() == null) {
            return true;
        }
        String fieldName = field.getName();

        // Null, read-only and excluded fields are skipped unless the field is explicitly included.
        if ((fetchedResultantJSON.isNull(fieldName) || field.isReadOnly()
                || instanceEntity.getexcludedEntityFields().contains(fieldName))
                && !instanceEntity.getIncludedEntityReadOnlyFields().contains(fieldName)) {
            return false;
        }

        // Applies even to included fields: an included null datetime passes the check above but is
        // removed here.
        if (fetchedResultantJSON.isNull(fieldName) && "datetime".equalsIgnoreCase(field.getType())) {
            return false;
        }

        // Field Backup Check For the Nested Entity Fields
        if (parentInstanceEntity != null && !(instanceEntity.getAPIEntityName()
                .equalsIgnoreCase(parentInstanceEntity.getAPIEntityName()))) {

            // For example, a nested site object under a request loses its "id" unless that site
            // configuration sets includeReferenceEntityId.
            if ("id".equalsIgnoreCase(fieldName) && !instanceEntity.includeReferenceEntityId()) {
                return false;
            }
            if (instanceEntity.getExcludedReferenceEntityFields().contains(fieldName)) {
                return false;
            }
        }
        return true;
    }

    // Used to iterate over the refer Entity fields/ Nested Entity fields and
    // perform the specified deletion as per the
    // given configuration
    private void handleReferEntityField(InstanceEntity instanceEntity, Field field,
            JSONObject fetchedResultantJSON) throws JSONException, Exception {

        // Handles reference and nested fields by value shape. Objects are recursed into as
        // entities or treated as UDF holders. Arrays are copied as attachments or recursed into as
        // entity arrays. Other values are left as they are.
        String fieldName = field.getName();

        // && binds tighter than ||: the field is processed when references are not excluded and
        // the value is not null, or whenever the field is in the included list. An included null
        // value enters this branch but matches neither shape below, so it stays in the JSON.
        if (!instanceEntity.isReferEntityExclude() && !fetchedResultantJSON.isNull(fieldName) || instanceEntity.getIncludedEntityReadOnlyFields().contains(fieldName)) {

            Object fieldValue = fetchedResultantJSON.get(fieldName);
            // Empty objects and arrays are removed unless the field is in the included list.
            if (!instanceEntity.getIncludedEntityReadOnlyFields().contains(fieldName) && (fieldValue instanceof JSONObject && ((JSONObject) fieldValue).isEmpty()
                    || fieldValue instanceof JSONArray && ((JSONArray) fieldValue).isEmpty())) {
                fetchedResultantJSON.remove(fieldName);
                return;
            }

            if (fieldValue instanceof JSONObject) {

                if (field.isUDFFieldHolder()) {
                    handleUDFFields(fetchedResultantJSON.getJSONObject(fieldName));
                } else {
                    // The nested object is processed with this entity as its parent, so the nested
                    // field rules in isFieldRequired apply to it.
                    processFetchedResultantJSONForBackup(
                            InstanceEntity
                                    .getEntity(field.getRefEntity().getName()),
                            instanceEntity, (JSONObject) fieldValue);
                }

            } else if (fieldValue instanceof JSONArray) {

                // Arrays of the attachment entity are copied to the backup folder, and entries
                // whose file cannot be copied are dropped.
                if ("attachment".equalsIgnoreCase(field.getRefEntity().getName())) {
                    handleAttachments(fetchedResultantJSON.getJSONArray(fieldName));
                } else {
                    // A nested array goes through the array processor with a parent set. UVH
                    // collection and the pre-invoke hook are skipped, but IDs are still cached
                    // when the nested entity is flagged.
                    processFetchedResultantJSONArrayForBackup(
                            InstanceEntity
                                    .getEntity(field.getRefEntity().getName()),
                            instanceEntity, (JSONArray) fieldValue);
                }
            }

        } else {
            fetchedResultantJSON.remove(fieldName);
        }
    }

    /**
     * Backs up a table-defined entity from the database. The first table in its configured list is
     * the identifier table. The main query joins all listed tables and keeps only rows whose
     * identifier primary key is IN the subquery's key list. Batches are made by changing the
     * subquery's range or criteria after it is placed in that IN criterion.
     */
    private void backupEntityDObjAsJSONObj(final String backupEntityName, final String backupPath) throws Exception {

        InstanceEntity instanceLevelEntity = InstanceEntity.getEntity(backupEntityName);
        String identifierTableName = (String) instanceLevelEntity.getTableListForDObj().get(0);
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable(identifierTableName));
        subQuery.addSelectColumn(
                Column.getColumn(identifierTableName, exportImportUtil.getPKUVHColumnName(identifierTableName)));
        // Restricts the subquery's key list to the current helpdesk's data.
        MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);

        DerivedColumn column = new DerivedColumn(identifierTableName, subQuery);

        SelectQuery selectQuery = SDPMetaDataUtil.getSelectQueryWithSelectColumns(null,
                instanceLevelEntity.getTableListForDObj(), null);

        // The hook sees the query before the IN and helpdesk criteria are added, and any criteria
        // it sets are ANDed with the IN condition.
        alterSelectQuery(selectQuery);

        if (selectQuery.getCriteria() != null) {
            selectQuery.setCriteria(selectQuery.getCriteria().and(new Criteria(
                    Column.getColumn(identifierTableName, exportImportUtil.getPKUVHColumnName(identifierTableName)),
                    column, QueryConstants.IN)));
        } else {
            selectQuery.setCriteria(new Criteria(
                    Column.getColumn(identifierTableName, exportImportUtil.getPKUVHColumnName(identifierTableName)),
                    column, QueryConstants.IN));
        }
        MDHSettings.getInstance().updateHelpdeskCriteria(selectQuery);

        // The choice depends on the active database server. MSSQL walks primary key ranges; every
        // other server pages the subquery with a Range.
        if (!"mssql".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())) {

            // For databases other than MSSQL
            int startIndex = 1;
            // Batch size 100; the file names below are derived from it.
            int numOfRows = 100;
            Long identifierTableBackupRowCount = 0L;

            // Fetching and exporting the data's in the
            // batches of 100 records from identifier table as per the query created above.
            while (Boolean.TRUE) {

                // Range takes a 1-based start and a count, so batches begin at 1, 101, 201 and so
                // on.
                subQuery.setRange(new Range(startIndex, numOfRows));

                LOGGER.log(java.util.logging.Level.INFO, (" Entity Name : " + instanceLevelEntity.getAPIEntityName()
                        + " Select Query for PSSQL :: " + RelationalAPI.getInstance().getSelectSQL(selectQuery)));
                // Reads the main query, whose IN criterion now reflects the current batch range.
                DataObject backUpDObj = MDHSettings.getInstance().getAllHelpdeskData(selectQuery);

                // The first empty batch ends the export of this entity.
                if (backUpDObj.isEmpty()) {
                    break;
                }
                identifierTableBackupRowCount += backUpDObj.size(identifierTableName);
                Path entityPath = Paths.get(backupPath, backupEntityName);

                Files.createDirectories(entityPath);

                // The name comes from the batch bounds, not from the rows returned: the second
                // batch of entity X is "X101_200.json" even when fewer rows came back.
                String fileName = String.format("%s%d_%d%s", backupEntityName, startIndex, startIndex + numOfRows - 1,
                        ".json");
                Path filePath = entityPath.resolve(fileName);

                String jsonContent = convertDObjIntoJsonArray(selectQuery, backUpDObj).toString();

                // Write the JSON content to the file
                FileUtils.write(filePath.toFile(), jsonContent, StandardCharsets.UTF_8);

                startIndex += numOfRows;
            }
            LOGGER.log(java.util.logging.Level.INFO, (" :: Identifier Table Name :: " + identifierTableName
                    + " :: Total fetched Identifier table rows :: " + identifierTableBackupRowCount));
        } else {

            // For an MDH-managed table, each primary key range allowed for the current helpdesk is
            // walked separately, from its start up to its largest existing key.
            if (MDHSettings.getInstance().isMDHSetup() && MDHSettings.getInstance().isMDHTableForInstanceLevelBackupRestore(identifierTableName)) {

                for (Map.Entry<Long, Long> entry : MDHSettings.getInstance().getAllowedRange(MDHThreadLocal.getHelpdesk())
                        .entrySet()) {

                    Long startSequence = entry.getKey();
                    Long endSequence = entry.getValue();

                    Long startPrimeKeyValue = startSequence;
                    // Finds the largest key inside this range only, so empty ranges yield null and
                    // are skipped.
                    Long maxPrimeKeyValue = getMaxPrimeColumnValue(identifierTableName, startSequence, endSequence);

                    /*
                     * If there is no Max ID record found simply skipping this range.
                     */
                    LOGGER.log(java.util.logging.Level.INFO,
                            (" :: Identifier Table Name :: " + identifierTableName
                                    + " :: Maximum Prime Column Value for the table :: " + maxPrimeKeyValue));

                    if (maxPrimeKeyValue == null) {
                        continue;
                    }

                    backupEntityDObjAsJSONObjForMSSQL(backupEntityName, identifierTableName, startPrimeKeyValue,
                            maxPrimeKeyValue, selectQuery, subQuery,
                            instanceLevelEntity, backupPath);
                }
            } else {

                // Outside MDH-managed tables, keys are walked from 1 up to the table's largest
                // key.
                Long startPrimeKeyValue = Long.valueOf(1);
                Long maxPrimeKeyValue = getMaxPrimeColumnValue(identifierTableName, null, null);

                /*
                 * If there is no Max ID record found simply returning to the calling method.
                 */
                LOGGER.log(java.util.logging.Level.INFO,
                        (" :: Identifier Table Name :: " + identifierTableName
                                + " :: Maximum Prime Column Value for the table :: " + maxPrimeKeyValue));

                if (maxPrimeKeyValue == null) {
                    return;
                }
                backupEntityDObjAsJSONObjForMSSQL(backupEntityName, identifierTableName, startPrimeKeyValue,
                        maxPrimeKeyValue, selectQuery, subQuery,
                        instanceLevelEntity, backupPath);
            }
        }
    }

    /**
     * Steps through primary keys in windows of 100, [start, start + 99], until start passes the
     * maximum. Empty windows write no file but still advance. For a start of 1 and a maximum of
     * 250 the windows are 1-100, 101-200 and 201-300, the last covering 250.
     */
    private void backupEntityDObjAsJSONObjForMSSQL(final String backupEntityName, final String identifierTableName,
            Long startPrimeKeyValue, Long maxPrimeKeyValue, SelectQuery selectQuery, SelectQuery subQuery,
            InstanceEntity instanceLevelEntity, final String backupPath) throws Exception {
        // For MSSQL
        Long identifierTableBackupRowCount = 0L;

        // Fetching in batches of 100 primary key values up to the maximum value
        while (startPrimeKeyValue <= maxPrimeKeyValue) {

            // Replaces the subquery's criteria with this window's BETWEEN bounds, which are
            // inclusive at both ends.
            subQuery.setCriteria(new Criteria(
                    Column.getColumn(identifierTableName, exportImportUtil.getPKUVHColumnName(identifierTableName)),
                    new Long[] { startPrimeKeyValue, (startPrimeKeyValue + 100) - 1 }, QueryConstants.BETWEEN));

            LOGGER.log(java.util.logging.Level.INFO, (" Entity Name : " + instanceLevelEntity.getAPIEntityName()
                    + " Select Query for MSSQL : " + RelationalAPI.getInstance().getSelectSQL(selectQuery)));

            // The helpdesk criterion was already added to the main query before this method was
            // called.
            DataObject backUpDObj = DataAccess.get(selectQuery);
            if (backUpDObj.isEmpty()) {
                startPrimeKeyValue += 100;
                continue;
            }

            Path entityPath = Paths.get(backupPath, backupEntityName);
            Files.createDirectories(entityPath);

            // Named by the key window, for example "X101_200.json", whatever rows fall inside it.
            String fileName = String.format("%s%d_%d%s", backupEntityName, startPrimeKeyValue,
                    startPrimeKeyValue + 100 - 1, ".json");
            Path filePath = entityPath.resolve(fileName);

            String jsonContent = convertDObjIntoJsonArray(selectQuery, backUpDObj).toString();

            // Write the JSON content to the file
            FileUtils.write(filePath.toFile(), jsonContent, StandardCharsets.UTF_8);

            startPrimeKeyValue += 100;
            identifierTableBackupRowCount += backUpDObj.size(identifierTableName);
        }

        LOGGER.log(java.util.logging.Level.INFO, (" :: Identifier Table Name :: " + identifierTableName
                + " :: Total fetched Identifier table rows :: " + identifierTableBackupRowCount));
    }

    /**
     * Turns each identifier-table row into one JSON element. UVH data is collected for its key,
     * and a per-record DataObject is built from the row and the other tables' rows. The
     * postInvokeForEntityDO hook runs, dynamic values are resolved, and the DataObject is
     * serialized with PersistenceUtil.
     */
    private JSONArray convertDObjIntoJsonArray(SelectQuery selectQuery, DataObject backUpDObj) throws Exception {

        // The identifier table is taken from the first table of the query.
        String identifierTableName = ((Table) selectQuery.getTableList().get(0)).getTableName();

        Iterator<Row> identifierTableIterator = backUpDObj.getRows(identifierTableName);

        // The identifier table is removed from this list below, leaving only the other tables
        // passed to getDataObject.
        List<String> childTableNames = backUpDObj.getTableNames();

        // Remove the Identifier table name which in set of table columns.
        childTableNames.removeIf(tableName -> tableName.equals(identifierTableName));

        JSONArray entityDObjAsJsonArray = new JSONArray();

        while (identifierTableIterator.hasNext()) {

            Row identifierRow = identifierTableIterator.next();

            // UVH collection happens only when the identifier table has a primary key UVH column
            // name.
            if (exportImportUtil.getPKUVHColumnName(identifierTableName) != null) {

                // Collects the UVH Values of the Entity if it exists.
                backUpUVHData(identifierTableName,
                        identifierRow.getLong(exportImportUtil.getPKUVHColumnName(identifierTableName)));
            }
            
            DataObject entityDObj = backUpDObj.getDataObject(childTableNames, identifierRow);
            // The hook runs before dynamic value resolution, so rows it adds or changes are
            // resolved too.
            postInvokeForEntityDO(entityDObj);
            handleDynamicValuesForDObj(entityDObj);
            entityDObjAsJsonArray.put(PersistenceUtil.serializeAsJson(entityDObj));
        }
        return entityDObjAsJsonArray;
    }

    /**
     * Replaces numeric column values that have a registered dynamic value handler with the
     * handler's attribute value. Values stay numeric in several cases. The referred table is
     * AaaUser. The column is RequestTemplate_Fields.SITEID. The handler returns null. The referred
     * row, or the column's foreign key master row, is already in the same DataObject.
     */
    private void handleDynamicValuesForDObj(final DataObject backUpDObj) throws Exception {

        for (Object tableNameObj : backUpDObj.getTableNames()) {

            Iterator<Row> iterator = backUpDObj.getRows(tableNameObj.toString());
            while (iterator.hasNext()) {

                Row rowObj = iterator.next();
                for (Object columnNameObj : rowObj.getColumns()) {

                    Object dvhTemplateObj = DynamicValueHandlerRepositry
                            .getDVHandlerTemplate(tableNameObj.toString(),
                                    columnNameObj.toString());
                    Object columnValue = rowObj.get(columnNameObj.toString());

                    // Only numeric, non-null values with a handler template are candidates; all
                    // other columns are left as they are.
                    if (columnValue != null && columnValue instanceof Number && dvhTemplateObj != null) {
                        DVHandlerTemplate dvhTemplate = (DVHandlerTemplate) dvhTemplateObj;
                        DynamicValueHandler handler = dvhTemplate.getDynamicValueHandler();

                        if (handler == null) {
                            continue;
                        }
                        // The handler is given the whole DataObject before its attribute value is
                        // requested.
                        handler.set(backUpDObj);
                        Properties properties = dvhTemplate.getConfiguredAttributes();

                        if (properties != null) {

                            // Skip user references and request template site IDs
                            if ("AaaUser".equalsIgnoreCase(properties.getProperty("referred-table")) ||
                            (
                                    "RequestTemplate_Fields".equalsIgnoreCase(tableNameObj.toString()) &&
                                    "SITEID".equalsIgnoreCase(columnNameObj.toString())
                            )) {
                                continue;
                            }

                            Object dvhValue = null;
                            Criteria criteria = new Criteria(
                                    new Column(properties.getProperty("referred-table"),
                                            properties.getProperty("referred-column")),
                                    columnValue, QueryConstants.EQUAL);
                            // Skip if referred data is already available in the existing DataObject
                            if (backUpDObj.getRow(properties.getProperty("referred-table"),
                                    criteria) == null) {
                                // A second check through the column's foreign key uses the first
                                // referenced column of the first foreign key that contains this
                                // column.
                                ForeignKeyDefinition fkd = getFkDefinitionForColumn(tableNameObj.toString(),
                                        columnNameObj.toString());
                                if (fkd != null) {
                                    criteria = new Criteria(
                                            Column.getColumn(fkd.getMasterTableName(),
                                                    (String) fkd.getFkRefColumns().get(0)),
                                            columnValue, QueryConstants.EQUAL);
                                    if (backUpDObj.getRow(fkd.getMasterTableName(), criteria) != null) {
                                        continue;
                                    }
                                }
                                dvhValue = handler.getAttributeValue(tableNameObj.toString(),
                                        columnNameObj.toString(), properties, columnValue);
                                // A null handler result leaves the original numeric value in the
                                // row.
                                if (dvhValue != null) {
                                    rowObj.set(columnNameObj.toString(), dvhValue);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the first foreign key of the table whose child columns include the column, or null
     * when none does or the table has no foreign key list.
     */
    private ForeignKeyDefinition getFkDefinitionForColumn(final String tableName, final String columnName)
            throws MetaDataException {
        List<ForeignKeyDefinition> foreignKeyDefinitions = MetaDataUtil.getTableDefinitionByName(tableName)
                .getForeignKeyList();
        if (foreignKeyDefinitions != null) {
            for (ForeignKeyDefinition fkd : foreignKeyDefinitions) {
                if (fkd.childColumnNames().contains(columnName)) {
                    return fkd;
                }
            }
        }
        return null;
    }

    /**
     * Backs up a get-all entity: pages through its IDs via the list API, requesting only the id
     * field, and handles each ID in fetchGetAllEntitiesData.
     */
    final protected void getEntityIdsForGetAllEntities(String entityName, String parentEntityName, String apiURLForGetAll,
            Object subEntityAdditionalINFO) throws Exception {

        final InstanceEntity instanceEntity = InstanceEntity.getEntity(entityName);
        String apiEntityName = instanceEntity.getAPIEntityName();
        // The backup folder is the root plus the API URL; when the configured entity name differs
        // from its API entity name, the root plus the entity name is used instead.
        String instanceBackupPath = MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH") + apiURLForGetAll;

        if (!apiEntityName.equalsIgnoreCase(entityName)) {
            instanceBackupPath = MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH") + File.separator
                    + entityName;
        }

        JSONObject baseListInfo = new JSONObject()
                .put("row_count", ExportImportUtil.ROW_COUNT_VALUE)
                .put("get_total_count", Boolean.TRUE)
                .put("start_index", 1)
                .put("sort_field", "id")
                .put("fields_required", new JSONArray().put("id"));

        // Sub-entity info passed by a parent takes priority over the entity's own extra list info.
        // Each element gets a fresh copy of the base list_info and a separate fetch run. The
        // argument must be a JSONArray for this cast.
        if (subEntityAdditionalINFO != null) {
            for (final Object subEntityAdditionalINFOObj : (JSONArray) subEntityAdditionalINFO) {
                JSONObject listInfoObj = new JSONObject(baseListInfo.toMap());
                exportImportUtil.mergeJSONObjForInternalAPICall(listInfoObj, subEntityAdditionalINFOObj);
                fetchGetAllEntitiesData(entityName, parentEntityName, apiURLForGetAll, listInfoObj, instanceBackupPath);
            }
        } else if (!instanceEntity.getExtraEntityListInfoJSON().isEmpty()) {
            for (final Object additionalInfoObject : instanceEntity.getExtraEntityListInfoJSON()) {
                JSONObject listInfoObj = new JSONObject(baseListInfo.toMap());
                exportImportUtil.mergeJSONObjForInternalAPICall(listInfoObj, additionalInfoObject);
                fetchGetAllEntitiesData(entityName, parentEntityName, apiURLForGetAll, listInfoObj, instanceBackupPath);
            }
        } else {
            JSONObject listInfoObj = new JSONObject(baseListInfo.toMap());
            fetchGetAllEntitiesData(entityName, parentEntityName, apiURLForGetAll, listInfoObj, instanceBackupPath);
        }
    }

    /**
     * Pages through the IDs at apiURLForGetAll. For each ID it fetches the full record and first
     * backs up the configured URL-based sub entities beneath it, recursing. It then cleans the
     * record and writes it to <folder>/<id>/<id>.json.
     */
    private void fetchGetAllEntitiesData(String entityName, String parentEntityName, String apiURLForGetAll,
            JSONObject listInfoObj, String instanceBackupPath) throws Exception {

        int startIndex = listInfoObj.getInt("start_index");

        InternalAPICallDetail.InternalAPICallResult apiCallResult = null;
        boolean hasMoreRows = Boolean.TRUE;
        InstanceEntity instanceEntity = InstanceEntity.getEntity(entityName);
        String apiEntityName = instanceEntity.getAPIEntityName();

        while (hasMoreRows) {

            // listInfoObj is sent again on each page with only start_index changed.
            listInfoObj.put("start_index", startIndex);

            apiCallResult = InternalAPICallDetail.InternalAPICallBuilder
                    .getBuilderForGetListAPI(instanceEntity.getAPIEntityObj(), listInfoObj)
                    .setAPIURL(apiURLForGetAll)
                    .setSkipAuthorization(Boolean.FALSE)
                    .setSkipBasicValidation(Boolean.TRUE)
                    .setSkipSecurityValidation(Boolean.FALSE)
                    .setFromClient(Boolean.TRUE)
                    .buildAndInvoke();

            if (apiCallResult.isAPICallSuccessfull()) {

                // Output data is expected to be an array of JSONObject, each holding at least an
                // "id".
                for (JSONObject getListEntityJSON : (JSONObject[]) apiCallResult.getOutputData()) {

                    Long entityID = getListEntityJSON.getLong("id");

                    LOGGER.log(java.util.logging.Level.FINE,
                            " :: URL Based entity ID going to process :: " + entityID + " :: Entity Name :: " + instanceEntity.getAPIEntityName());

                    InternalAPICallDetail.InternalAPICallResult getEntityAPIResult = InternalAPICallDetail.InternalAPICallBuilder
                                .getBuilderForGetAPI(Entity.getByName(apiEntityName), entityID)
                                .setAPIURL(apiURLForGetAll + "/" + entityID)
                                .setSkipAuthorization(Boolean.FALSE)
                                .setSkipBasicValidation(Boolean.TRUE)
                                .setSkipSecurityValidation(Boolean.FALSE)
                                .buildAndInvoke();

                    if (getEntityAPIResult.isAPICallSuccessfull()) {

                        // Sub entities are processed before the parent record's own file is
                        // written.
                        for (int i = 0; i < instanceEntity.getURLBasedSubEntities().length(); i++) {

                            JSONObject subEntityJSON = instanceEntity.getURLBasedSubEntities().getJSONObject(i);

                            for (String subEntityName : subEntityJSON.keySet()) {

                                Field fieldObj = EntityFields.getFieldByName(Entity.getByName(apiEntityName), subEntityName);
                                // For example, a base URL "/problems", ID 12 and field "tasks"
                                // give "/problems/12/tasks".
                                String subEntityURL = apiURLForGetAll + "/" + entityID + "/" + fieldObj.getName();
                                URIParseResult uriParserObj = EntityLocator.getURIParseResult(subEntityURL);
                                InstanceEntity subEntity = InstanceEntity.getEntity(uriParserObj.entity.getName());

                                LOGGER.log(java.util.logging.Level.INFO,
                                        " ::!!! URL Based child entity going to process!!! :: " + uriParserObj.entity.getName() +
                                        " :: parent entity :: " + entityName + "  :: URL :: " + subEntityURL);

                                Object additionalInfoJSON = null;
                                String operationType = null;

                                if (subEntityJSON.getJSONObject(subEntityName).has("extraListInfoForFetchingEntity")) {
                                    additionalInfoJSON = subEntityJSON.getJSONObject(subEntityName)
                                            .get("extraListInfoForFetchingEntity");
                                }
                                if (subEntityJSON.getJSONObject(subEntityName).has("operation_type")) {
                                    operationType = subEntityJSON.getJSONObject(subEntityName).getString("operation_type");
                                }

                                ExportInstanceAPIHandler exportInstanceAPIHandler = null;
                                // When the sub entity's configuration names a different handler
                                // class, an instance of that class is created from this package
                                // with its no-argument constructor, so that class's hook overrides
                                // apply to the sub entity.
                                if (!instanceEntity.getBackupHandlerClass().equalsIgnoreCase(subEntity.getBackupHandlerClass())) {
                                    Class<?> classObj = Class.forName("com.calvodex.servicedesk.optoop.handlers." + subEntity.getBackupHandlerClass());
                                    Constructor<?> constructor = classObj.getDeclaredConstructor();
                                    exportInstanceAPIHandler = (ExportInstanceAPIHandler) constructor.newInstance();
                                }
                                // Sub entities marked get_list are paged by the list route into
                                // <folder>/<id>/<field>. Any other value, including a missing
                                // operation_type, recurses through the get-all route with this
                                // entity as parent.
                                if ("get_list".equalsIgnoreCase(operationType)) {
                                    JSONObject baseListInfoObj = new JSONObject()
                                            .put("row_count", ExportImportUtil.ROW_COUNT_VALUE)
                                            .put("get_total_count", Boolean.TRUE)
                                            .put("sort_field", "id");
                                    exportImportUtil.mergeJSONObjForInternalAPICall(baseListInfoObj, additionalInfoJSON);
                                    JSONObject inputJSON = new JSONObject().put("list_info",
                                            new JSONObject(baseListInfoObj.toMap()));
                                    
                                    // Sub-entity list pages are kept under the parent record's ID
                                    // folder and named by the sub-entity key.
                                    String backupFilePath = instanceBackupPath + File.separator + entityID + File.separator + fieldObj.getName();

                                    if (exportInstanceAPIHandler != null) {
                                        exportInstanceAPIHandler.backupEntityData(subEntityName, backupFilePath, inputJSON, null, subEntityURL);
                                    } else {
                                        backupEntityData(subEntityName, backupFilePath, inputJSON, null, subEntityURL);
                                    }
                                } else if (exportInstanceAPIHandler != null) {
                                    exportInstanceAPIHandler.getEntityIdsForGetAllEntities(uriParserObj.entity.getName(),
                                            entityName, subEntityURL,
                                            additionalInfoJSON);
                                } else {
                                    getEntityIdsForGetAllEntities(uriParserObj.entity.getName(), entityName, subEntityURL,
                                            additionalInfoJSON);
                                }
                            }
                        }

                        // Works on a copy of the fetched data, made via toMap.
                        JSONObject fetchedEntityJSON = new JSONObject(
                                ((JSONObject) getEntityAPIResult.getApiResult().er.getData()).toMap());

                        if (!fetchedEntityJSON.isEmpty()) {

                            // The hook's return value is not used on this path, so the record is
                            // written even when the hook returns true.
                            preInvokeForEntityJSON(instanceEntity, fetchedEntityJSON);
                            // Processed as a top-level record. UVH values are not collected for
                            // get-all records, because that happens only in the array method.
                            processFetchedResultantJSONForBackup(instanceEntity, null, fetchedEntityJSON);
                            String entityFilePath = instanceBackupPath + File.separator + entityID + File.separator
                                    + entityID + ".json";
                            File file = new File(entityFilePath);
                            FileUtils.write(file, fetchedEntityJSON.toString(), StandardCharsets.UTF_8);
                        }
                    } else {
                        LOGGER.log(java.util.logging.Level.INFO,
                                " !!! Failed !!! in fetched the ID's for entity in getEntityIdsForGetAllEntities :: "
                                        + apiEntityName + " :: entity URL :: " + apiURLForGetAll);
                        LOGGER.log(java.util.logging.Level.INFO,
                                " !!! Failed !!! API RESPONSE  :: " + getEntityAPIResult.getOutputData());
                        // This value is overwritten from the list response once the page's IDs are
                        // done, so a failed GET for one ID does not stop the paging.
                        hasMoreRows = Boolean.FALSE;
                    }
                }
                startIndex += ExportImportUtil.ROW_COUNT_VALUE;
                // The next page is fetched only while the list response reports has_more_rows;
                // getBoolean throws if the key is absent.
                hasMoreRows = apiCallResult.getResultJSON().getJSONObject("list_info").getBoolean("has_more_rows");
                continue;
            }
            LOGGER.log(java.util.logging.Level.INFO,
                    " !!! Failed !!! in fetched the ID's for entity in getEntityIdsForGetAllEntities :: " + apiEntityName +
                            " :: entity URL :: " + apiURLForGetAll);

            LOGGER.log(java.util.logging.Level.INFO,
                    " !!! Failed !!! API RESPONSE  :: " + apiCallResult.getOutputData());

            // A failed list call ends the paging for this run.
            hasMoreRows = Boolean.FALSE;
        }
    }

    // Copies each attachment into the backup folder and drops the ones whose file is missing.
    final protected void handleAttachments(JSONArray attachmentDetailsArray) throws Exception {

        // Elements whose attachment file could not be copied are removed from the array in place.
        Iterator<Object> iterator = attachmentDetailsArray.iterator();

        while (iterator.hasNext()) {
            JSONObject attachmentJSONObject = (JSONObject) iterator.next();
            Boolean hasAttachment = handleAttachments(attachmentJSONObject);
            if (!hasAttachment) {
                iterator.remove();
            }
        }
    }

    /**
     * Copies the uploaded attachment file into the backup folder.
     *
     * @param attachmentJSON Attachment object containing details of the attachment
     *                       to be copied.
     * @return Boolean indicating whether the attachment was successfully copied
     *         or not.
     * @throws Exception if there is an error reading the attachment details.
     */
    final protected Boolean handleAttachments(JSONObject attachmentJSON) throws Exception {

        // Copies one attachment's uploaded file to a folder derived from its content URL, then
        // trims the JSON down to id, relative path, content_url, filename and, when present,
        // module. For "/api/v3/requests/5/attachments/9/_download" the relative path is
        // "requests/5/attachments/9".
        final String attachmentURL = attachmentJSON.getString("content_url");
        String attachmentFilePath = RegExUtils.replaceAll(attachmentURL, "/api/v3/|/_download", "");

        final String instanceBackupPath = MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH") + File.separator + attachmentFilePath;
        final Long attachmentID = attachmentJSON.getLong("id");
        File file = null;
        try {

            // The file is a temporary copy obtained by attachment ID; the finally block deletes it
            // whether or not the copy succeeds.
            file = AttachmentAPIUtil.getInstance().getUploadedTmpFile(attachmentID);

            Path newFilePath = Paths.get(instanceBackupPath, file.getName());

            Files.createDirectories(newFilePath.getParent());

            // Copy the file to the backup path from the source
            Files.copy(file.toPath(), newFilePath, StandardCopyOption.REPLACE_EXISTING);

            String module = attachmentJSON.optString("module", null);
            // Every other key of the attachment object is dropped, so the written JSON carries
            // only what is put back below.
            attachmentJSON.clear();
            attachmentJSON.put("id", attachmentID).put("attachmentFilePath", attachmentFilePath)
                    .put("content_url", attachmentURL)
                    .put("filename", file.getName());
            if (module != null) {
                attachmentJSON.put("module", module);
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            // Any failure, including a missing file, is logged and reported as false, and callers
            // then drop or null out the attachment.
            LOGGER.log(Level.SEVERE, String.format(":: Attachment file not found, Skipping this file attachment ::  [%s]", attachmentURL), e);
            return Boolean.FALSE;
        } finally {
            if (file != null) {
                if (!AttachmentAPIUtil.getInstance().deleteTmpFile(file)) {
                    LOGGER.log(java.util.logging.Level.INFO,
                            " ::!!! Attachment temp file detetion failed !!! :: " + file.getAbsolutePath());
                }
            }
        }
    }

    // Used to iterate over the UDF fields of the entity and do the required
    // deletion.
    final protected void handleUDFFields(JSONObject udfFieldJSON) throws JSONException, Exception {

        // Cleans each UDF value in place. Plain object values lose their "id". Attachment objects,
        // recognised by attached_by or attached_on, are copied to the backup folder and set to
        // null when copying fails. Multi-select arrays have "id" removed from every element, and
        // each element must be a JSON object. Scalar values are left as they are.
        for (String udfFieldName : udfFieldJSON.keySet()) {

            if (udfFieldJSON.get(udfFieldName) instanceof JSONObject) {

                if (udfFieldJSON.isNull(udfFieldName) || (!udfFieldJSON.getJSONObject(udfFieldName).has("attached_by")
                        && !udfFieldJSON.getJSONObject(udfFieldName).has("attached_on"))) {

                    // Removing the ID of the field value when it is not an attachment.
                    udfFieldJSON.getJSONObject(udfFieldName).remove("id");
                } else {
                    boolean hasAttachment = handleAttachments(udfFieldJSON.getJSONObject(udfFieldName));
                    if (!hasAttachment) {
                        // Replacing the value of an existing key does not change the key set being
                        // iterated.
                        udfFieldJSON.put(udfFieldName, JSONObject.NULL);
                    }
                }
            } else if (udfFieldJSON.get(udfFieldName) instanceof JSONArray) {

                JSONArray multiSelect = udfFieldJSON.getJSONArray(udfFieldName);

                // Iterating over multiselect JSON and removing the ID.
                for (int i = 0; i < multiSelect.length(); i++) {
                    multiSelect.getJSONObject(i).remove("id");
                }
            }
        }
    }

    /**
     * This method handles the processing of HTML fields by backing up the inline
     * images referred in the content.
     *
     * @param htmlContent The HTML field from the entity being processed.
     * @return The HTML content.
     * @throws Exception If an error occurs during HTML field processing.
     */
    final protected String handleHTMLField(String htmlContent) throws Exception {

        // Returns the HTML unchanged; its only effect is copying the inline images it refers to.
        handleInlineImages(htmlContent);
        return htmlContent;
    }

    /**
     * Extracts and processes inline images based on URLs and folder paths within
     * the provided HTML content.
     *
     * @param htmlContent The HTML content containing inline image URLs and folder
     *                    paths.
     */
    final protected void handleInlineImages(String htmlContent) {

        // Use regex to find URLs and folder paths
        Matcher matcher = ExportImportUtil.INLINE_IMAGE_URL_PATTERN.matcher(htmlContent);

        // Iterate through the matches
        while (matcher.find()) {
            // Read for every match and outside the try, so a missing backup path is not swallowed
            // by the catch below. Each match gives an image URL (group 1) and a media ID (group
            // 2). The image is copied to the backup root plus the URL without its leading
            // "/api/v3".
            final String backupPath = MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH").toString();
            String inlineURL = matcher.group(1);
            String replaceInlineURL = inlineURL.replaceFirst("^/api/v3", "");
            String backupDirectoryPath = backupPath + replaceInlineURL;
            try {
                // Parse the media ID from the second captured group
                Long inlineMediaID = Long.valueOf(matcher.group(2));

                // Retrieve the media bean object based on the media ID
                EntityBeanObject beanObject = InlineImageUtil.getInstance().getMediaBean(inlineMediaID);

                /*
                Construct the full path of the inline image file
                 */
                Path serverHomeDirectory = Paths.get(ServiceDeskUtil.getInstance().getServerHomeDir()).normalize();
                String serverDirectory = serverHomeDirectory.toString();
                String beanObjectPath = Paths.get(beanObject.getString("path")).toString();
                // The media path is relative. A leading ".." plus separator is stripped before
                // resolving it under the server home, so "../inline/a.png" becomes
                // <serverHome>/inline/a.png. On Windows the backslash separator is escaped for the
                // regex.
                String normalizedBeanObjectPath = beanObjectPath.replaceFirst("^\\.\\."+ (File.separator.equals("\\") ? "\\\\" : File.separator) , "");
                Path inlineImagePath = Paths.get(serverDirectory, normalizedBeanObjectPath);

                // Check if the file exists
                if (Files.exists(inlineImagePath)) {
                    Path destinationDir = Paths.get(backupDirectoryPath);
                    Path destinationPath = destinationDir.resolve(inlineImagePath.getFileName());
                    Files.createDirectories(destinationDir);
                    Files.copy(inlineImagePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    // A missing image file is only logged; the HTML still refers to it.
                    LOGGER.log(java.util.logging.Level.INFO,
                            String.format("!!! INLINE IMAGE NOT FOUND FOR THE API URL :: [%s] !!!", inlineURL));
                }
            } catch (Exception e) {
                // Errors are caught per match, so one bad image URL does not stop the others from
                // being copied.
                LOGGER.log(java.util.logging.Level.SEVERE, String.format("!!! ERROR WHILE FETCHING INLINE IMAGE API URL :: [%s] !!!", inlineURL), e);
            }
        }
    }

    final protected static Map<String, Object> getSpecialHandlingObject() {
        return specialHandlingObject;
    }

    /**
     * Removes the columns not in the allowed list from the dynamic table's metadata, recording
     * state in the shared special-handling map.
     */
    final protected void removeColumnDetailsFromMetaDataForExport(String dynamicTableName,
            List<String> columnAllowedInBackupList) throws MetaDataException {
        ExportImportUtil.getInstance().removeColumnDetailsFromMetaData(dynamicTableName, columnAllowedInBackupList,
                getSpecialHandlingObject());
    }

    /**
     * Adds column details back to the metadata from the same shared special-handling map used by
     * the remove helper.
     */
    final protected void addColumnDetailsToMetaDataForExport() throws MetaDataException {
        ExportImportUtil.getInstance().addColumnDetailsToMetaData(getSpecialHandlingObject());
    }

    /**
     * Returns the largest primary key of the table, optionally within an inclusive start and end
     * range, or null when the result has no row for the table. Both bounds must be non-null for
     * the range to apply.
     */
    private Long getMaxPrimeColumnValue(String identifierTableName, Long startSequence, Long endSequence)
            throws Exception {

        Long maxPrimeColumnValue = null;

        String pkColumnName = exportImportUtil.getPKUVHColumnName(identifierTableName);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(identifierTableName));

        // The MAX column is aliased to the primary key's own name, so the result row can be read
        // back by that name below.
        Column column = Column.getColumn(identifierTableName, pkColumnName).maximum();
        column.setTableAlias(identifierTableName);
        column.setColumnName(pkColumnName);
        column.setColumnAlias(pkColumnName);

        /*
         * Setting the select column function as a Max Function in the Select
         * Query.
         */
        selectQuery.addSelectColumn(column);

        if (startSequence != null && endSequence != null) {
            Criteria criteria = new Criteria(Column.getColumn(identifierTableName, pkColumnName), new Long[] {startSequence, endSequence}, QueryConstants.BETWEEN);
            selectQuery.setCriteria(criteria);
        }

        // Runs through the multi-helpdesk data accessor, so the maximum reflects the data it
        // returns for the current helpdesk.
        DataObject dataObject = MDHSettings.getInstance().getAllHelpdeskData(selectQuery);

        if (dataObject.containsTable(identifierTableName)) {
            // If the data is exists. Setting the value for the local varibale.
            maxPrimeColumnValue = dataObject.getFirstRow(identifierTableName).getLong(pkColumnName);
        }

        return maxPrimeColumnValue;
    }

    // Used to add the required conditions to the Entity JSON
    protected Boolean preInvokeForEntityJSON(final InstanceEntity instanceBREntity,
            JSONObject fetchedResultantJSON) throws Exception {
        // The default keeps every record; returning true drops it from a list page, but the
        // get-all route ignores the result.
        return Boolean.FALSE;
    }

    // Used to remove/replace values of a feild to specific Entity as per the
    // requirements.
    protected void modifyEntityJSONFieldValue(final InstanceEntity instanceBREntity,
            final InstanceEntity parentInstanceBREntity, final String fieldName,
            JSONObject fetchedResultantJSON) throws Exception {

    }

    /**
     * Called once per serialized record DataObject, before dynamic values are resolved.
     */
    protected void postInvokeForEntityDO(final DataObject entityDO) throws Exception {

    }

    /**
     * Called before the IN and helpdesk criteria are added, so criteria set here are combined with
     * them by AND.
     */
    protected void alterSelectQuery(SelectQuery selectQuery) {

    }

    /**
     * Called on every backupEntityData call, before the API type dispatch.
     */
    protected void beforeEntityBackup() {

    }

    /**
     * Called from the finally block, so it runs even when the backup fails.
     */
    protected void afterEntityBackup() {

    }

    /**
     * Only route taken for SPECIAL_OPERATION entities; the default writes nothing.
     */
    protected void backupModuleSpecialOperation(final String entityName) throws Exception {

    }

}
