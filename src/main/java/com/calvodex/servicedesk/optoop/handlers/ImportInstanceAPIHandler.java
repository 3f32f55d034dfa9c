package com.calvodex.servicedesk.optoop.handlers;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.DVHandlerTemplate;
import com.adventnet.persistence.xml.DynamicValueHandler;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPMetaDataUtil;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.CRUDAPICallBuilder;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallBuilder;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail.InternalAPICallResult;
import com.calvodex.servicedesk.optoop.handlers.InstanceBREntityMetaDataHolder.InstanceEntity;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import javax.transaction.TransactionManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Central orchestrator for instance-level import/restore of entities to the target instance.
 *
 * <p>
 * This handler drives restoration entity-by-entity based on entity type (API / DO / SPECIAL_OPERATION):
 *
 * <ul>
 *   <li><b>API</b>: restores via REST API calls (list-based and relationship-based entities).</li>
 *   <li><b>DO</b>: restores via persistence DataObject copy into target DB.</li>
 *   <li><b>SPECIAL_OPERATION</b>: executes custom update operations.</li>
 * </ul>
 *
 * <p>Key responsibilities:
 * <ul>
 *   <li>Maintain cross-entity id mapping (old vs new ids) and update the matching UVH values.</li>
 *   <li>Handle FK remapping during restore (including UVH/DVH fields, UDF fields, user references).</li>
 *   <li>Handle special child/subdirectory entities (URL-based and operation-type mapped).</li>
 *   <li>Support optional deletion of prepopulated target entity data.</li>
 * </ul>
 *
 * <p>Subclasses can override specific hooks for module-specific behaviour.
 */
public class ImportInstanceAPIHandler {


	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ImportInstanceInitializer.class.getName());

	
	/** Old vs new ids. */
	private static HashMap<String, HashMap<Long, Long>> oldVsNewIdForRestoringEntity = new HashMap<>();
	
	/** Helper map for special handling across steps. */
	private static Map<String, Object> specialHandlingObject = new HashMap<>();
	
	
	
	/** Flag: similar/unique id restoration mode. */
	protected static Boolean isSimilarSetupRestoration = Boolean.FALSE;
	/** Flag: backup/restore in the same SQL server. */
	protected static Boolean isBackupRestoreInSameSQLServer = Boolean.TRUE;
	
	
	
	/** DataObject for UVH values load. */
	protected static DataObject UVHValueDObj = new WritableDataObject();
	
	
	
	/** Summary array for restore responses. */
	protected static JSONArray responseSummaryJSONArray = new JSONArray();
	/** Failure response object for reporting. */
	protected static JSONObject instanceRestoreFailureResponse = new JSONObject();
	
	
	
	/**
	 * Pattern to identify numeric named subdirectories (used for URL/child segments like parent IDs).
	 */
	private static final Pattern ENTITY_SUB_DIRECTORY_ENDS_WITH_DIGIT_PATTERN = Pattern.compile("\\d+$");
	
	
	
	/**
	 * Pattern to strip a trailing "/<digits>" segment from an API URL.
	 */
	private static final Pattern ENTITY_SUB_DIRECTORY_ENDS_WITH_DIGIT_PATTERN_WITH_SLASH = Pattern.compile("/\\d+$");
	
	
	
	/**
	 * Pattern to strip a trailing "/<string>" segment from an API URL.
	 */
	private static final Pattern ENTITY_SUB_DIRECTORY_ENDS_WITH_STRING_PATTERN = Pattern.compile("/[^/]+$");
	
	
	
	/**
	 * Restore a single entity based on backup file(s) and configured API type.
	 *
	 * @param entityName internal entity name used by backup directories.
	 * @throws Exception If restore fails.
	 */
	public void restoreData(String entityName) throws Exception {
		
		LOGGER.log(Level.INFO, " :: Entity going to restore :: " + entityName);
		List<TupleProperty>	tupleProperties = null;
		InstanceEntity instanceEntity = InstanceEntity.getEntity(entityName);
		String apiEntityName = instanceEntity.getAPIEntityName();
		try
		{
			// The entity's tuple properties are taken off the shared Entity for the whole restore.
			// They are put back in finally, even if the restore throws. Any code reading that list
			// during the restore sees it empty.
			if(apiEntityName != null && Entity.getByName(apiEntityName).getTuplePropertyList() != null && !(Entity.getByName(apiEntityName).getTuplePropertyList()).isEmpty())
			{
				tupleProperties = new ArrayList<TupleProperty>(Entity.getByName(apiEntityName).getTuplePropertyList());
				Entity.getByName(apiEntityName).getTuplePropertyList().clear();
			}
			beforeEntityRestore();
			
			if("get_all".equalsIgnoreCase(instanceEntity.getAPIType())) 
			{											
				// Prepopulated records are deleted only when no search fields are set and the
				// entity is not protected. With search fields, existing records are matched
				// instead.
				if(instanceEntity.getEntitySearchFields().size()<=0 && !instanceEntity.getIsEntityDeletionProtected())
				{
					deletePrePopulatedEntityData(entityName);
				}
				// The entity path is appended without a separator, so it is expected to start with
				// one.
				File entityDirectory = new File(MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH")+Entity.getByName(apiEntityName).getPath());
				// Any deletion above has already happened even if there is no backup directory.
				if(!entityDirectory.exists() || entityDirectory.listFiles().length == 0)
				{
					LOGGER.log(Level.INFO, " ::!!! Module entity directory not found !!! :: " + entityName);
					return;
				}
				handleGetAllEntities(instanceEntity, null, Entity.getByName(apiEntityName).getPath(), entityDirectory, Boolean.TRUE);
			}
			else if("SPECIAL_OPERATION".equalsIgnoreCase(instanceEntity.getAPIType())) {
				invokeUpdateAPIForEntity(entityName);
			}
			else if("get_list".equalsIgnoreCase(instanceEntity.getAPIType())) {
				if(instanceEntity.getEntitySearchFields().size()<=0 && !instanceEntity.getIsEntityDeletionProtected())
				{
					deletePrePopulatedEntityData(entityName);
				}
				handleGetListEntities(entityName, null, null);
			}
			else if("do".equalsIgnoreCase(instanceEntity.getAPIType())) {
				processEntityDObjForRestore(entityName);
			}
			LOGGER.log(Level.INFO, " :: Restore operation has been completed fro entity :: " + entityName);
			LOGGER.log(Level.INFO, " :: OLD VS NEW ID'S at the end :: " + oldVsNewIdForRestoringEntity);
		}
		catch(Exception e) {
			// The error is rethrown. The finally block still restores the tuple properties and
			// runs afterEntityRestore.
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// Puts back the tuple properties set aside above. This relies on Entity.getByName
			// returning the same list object each time.
			if(tupleProperties != null) {
				Entity.getByName(apiEntityName).getTuplePropertyList().addAll(tupleProperties);
			}
			afterEntityRestore();
		}
	}
	
	/**
	 * Handle restore for list-based entities (non-hierarchical files order).
	 *
	 * @param entityName internal entity name.
	 * @param backupDirectoryPath optional backup directory override.
	 * @param apiURL optional URL-based parent path.
	 * @throws Exception If restore fails.
	 */
	private void handleGetListEntities(String entityName, String backupDirectoryPath, String apiURL) throws Exception 
	{
		InstanceEntity instanceEntity = InstanceEntity.getEntity(entityName);
		File entityDirectory = new File(backupDirectoryPath != null ? backupDirectoryPath : 
			(MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH")+File.separator+entityName));
		if(!entityDirectory.exists() || entityDirectory.listFiles().length == 0)
		{
			LOGGER.log(Level.INFO, " ::!!! Module entity directory not found for handleGetListEntities !!! :: " + entityName);
			return;
		}
		
		File[] backupFiles = entityDirectory.listFiles();
       
		// Store files with their range numbers
		TreeMap<Integer, File> rangeMap = new TreeMap<>();

		// Parse filenames to extract range numbers
		for (File file : backupFiles) 
		{
			Integer startNumber = extractStartNumber(file.getName());
			// Files sharing a start number collide, and the later one in listFiles order replaces
			// the earlier.
			if (startNumber != null) {
				rangeMap.put(startNumber, file);
			}
		}
		
		
		 // Process files in ascending order
		for (File entityJSONFile : rangeMap.values())
		{
			// Files are read in ascending start number, so lower ranges are added first.
			JSONArray sourceInstanceJSONArray = new JSONArray(FileUtils.readFileToString(entityJSONFile,StandardCharsets.UTF_8));
			LOGGER.log(Level.INFO, " :: Restoring entity JSON ARRAY :: " + sourceInstanceJSONArray);
			for(Object sourceRecordObj : sourceInstanceJSONArray) {
				JSONArray recordJSONArray = new JSONArray().put(sourceRecordObj);
				reconstructJSONArray(instanceEntity, null, recordJSONArray, apiURL);
				restoreEntityDataInTargetInstance(instanceEntity, recordJSONArray, apiURL);
			}
		}
	}
	 
	/**
	 * Returns the number captured by the first group of RANGE_PATTERN, or null for names that
	 * don't match. The number must fit in an int.
	 */
	private static Integer extractStartNumber(String filename)
	{
		Matcher matcher = ExportImportUtil.RANGE_PATTERN.matcher(filename);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));  // Convert start number to Integer
        }
        return null;  // Ignore files without valid range
    }
	/**
	 * Recursively handles backup directory structure for GET_ALL entities.
	 * Entity files are restored and numeric named subdirectories are processed immediately by recursion.
	 * NON-numeric subdirectories are treated as CHILD/URL-BASED sub-entities and processed later,
	 * after the parent entity JSON is restored and parent ID is known.
	 *
	 * @param instanceEntity         current entity meta
	 * @param parentInstanceEntity   parent entity (may be null)
	 * @param apiURLPath             API URL path built so far
	 * @param entityDirectory        Entity directory path
	 * @param filesToBeSorted        whether the directory files are sorted numerically before processing
	 * @throws Exception If any.
	 */
	private void handleGetAllEntities(InstanceEntity instanceEntity, InstanceEntity parentInstanceEntity, String apiURLPath,
			File entityDirectory, Boolean filesToBeSorted) throws Exception 
	{
		JSONObject restoreJSONObject 			= null;
		Long sourceEntityID 					= null;
		Long targetInstanceEntityId 			= null;
		List<File> subEntityDirectory = new ArrayList<File>();
		
		File dirFiles[] = entityDirectory.listFiles();
		
		// Numeric names sort by value and all other names share Long.MAX_VALUE. For example,
		// ["12", "3", "notes"] becomes ["3", "12", "notes"]. Object parallelSort is stable, so
		// entries with equal keys keep their listFiles order.
		if(filesToBeSorted) {
			// Sort files: Numeric-named files first, then non-numeric.
			Arrays.parallelSort(dirFiles, Comparator.comparingLong(file -> {
				try {
					return Long.parseUnsignedLong(file.getName());
				} catch (NumberFormatException e) {
					return Long.MAX_VALUE;  // Non-numeric files go last
				}
			}));
		}	

		for(File entityFile : dirFiles)
		{
			if(entityFile.isDirectory())
			{
				if(ImportInstanceInitializer.MODULEHANDLINGENTITYDIRECTORYLIST.contains(entityFile.getName())) {
					continue;
				}
				//Entity restoring as per URL and numeric named subdirectory and process immediately 
				if(ENTITY_SUB_DIRECTORY_ENDS_WITH_DIGIT_PATTERN.matcher(entityFile.getName()).matches()) {
					// A numeric subdirectory holds more records of the same entity. Its files are
					// taken in listFiles order, without sorting.
					handleGetAllEntities(instanceEntity, null, apiURLPath, entityFile, Boolean.FALSE);
					// The recursive call cannot change this String. This line drops a trailing
					// "/<id>" appended by an earlier entity file in this directory before the next
					// entry is handled. For example, "/x/981" becomes "/x".
					apiURLPath = RegExUtils.replaceAll(apiURLPath, ENTITY_SUB_DIRECTORY_ENDS_WITH_DIGIT_PATTERN_WITH_SLASH, "");
				}
				else { //Non - Numeric named sub directory
					subEntityDirectory.add(entityFile);
				}
			}
			else 
			{
				restoreJSONObject = new JSONObject(FileUtils.readFileToString(entityFile,StandardCharsets.UTF_8));
				if(searchEntityInRestorationSetup(instanceEntity, restoreJSONObject))
				{
					apiURLPath = apiURLPath + "/" + oldVsNewIdForRestoringEntity.get(instanceEntity.getAPIEntityName()).get(restoreJSONObject.getLong("id"));
					continue;
				}
				preInvokeForEntityJSON(instanceEntity, restoreJSONObject);
				reconstructRestoreJSON(instanceEntity, null, restoreJSONObject, apiURLPath);
				// The "id" key must be present here. It is read before the add removes it from the
				// record.
				sourceEntityID = restoreJSONObject.getLong("id");
				targetInstanceEntityId = restoringEntity(instanceEntity, restoreJSONObject, apiURLPath);
				if(targetInstanceEntityId == null)
				{	
					LOGGER.log(Level.INFO, " ::!!! URL Based Entity adding failed !!! :: " +instanceEntity.getAPIEntityName()+ " :: old Entity ID :: " + sourceEntityID);
					LOGGER.log(Level.INFO, " ::!!! Skipping all child entities mapped to this parent entity !!! :: ");
					// A failed parent add ends this directory. Remaining files are not read and
					// child directories are dropped. The post hook below still runs, with a null
					// target id.
					subEntityDirectory.clear();
					break;
				}
				else {
					// Child directories processed later build their URLs under the new parent id.
					// For example, "/x" becomes "/x/981".
					apiURLPath = apiURLPath + "/" + targetInstanceEntityId;
				}
			}
		}
		//URL based entities processing 
		if(subEntityDirectory.size() > 0)
		{
			
			for(File subEntityDirectoryName : subEntityDirectory)
			{
				// Appends the child directory name, e.g. "/x/981" + "/child". The parsed URL
				// decides which entity the child directory restores.
				apiURLPath = apiURLPath + "/" + subEntityDirectoryName.getName();
				URIParseResult uriParserObj = EntityLocator.getURIParseResult(apiURLPath);
				InstanceEntity subEntity = InstanceEntity.getEntity(uriParserObj.entity.getName());
				ImportInstanceAPIHandler importInstanceAPIHandler = null;
				String operationType = null;
				
				// The first configured sub-entity object that has this directory name as a key
				// wins. With no "operation_type", the directory is restored recursively as
				// get_all.
				for(int i=0; i < instanceEntity.getURLBasedSubEntities().length(); i++) {
					JSONObject subEntityJSON = instanceEntity.getURLBasedSubEntities().getJSONObject(i);
					if(subEntityJSON.keySet().contains(subEntityDirectoryName.getName())) {
						if(subEntityJSON.getJSONObject(subEntityDirectoryName.getName()).has("operation_type")) {
							operationType = subEntityJSON.getJSONObject(subEntityDirectoryName.getName()).getString("operation_type");
						}
						break;
					}
				}
				
				// A child whose handler class differs is restored by a fresh instance of that
				// class. The class must live in this package and have a no-argument constructor.
				// The id maps and special-handling data are static, so both instances share them.
				if(!instanceEntity.getRestoreHandlerClass().equalsIgnoreCase(subEntity.getRestoreHandlerClass())) {
					Class<?> classObj 		= Class.forName("com.calvodex.servicedesk.optoop.handlers."+subEntity.getRestoreHandlerClass());
					Constructor<?> constructor = classObj.getDeclaredConstructor();
					importInstanceAPIHandler = (ImportInstanceAPIHandler) constructor.newInstance();
				}
				
				// Sub entities are restored as a list or recursively, using the sub entity's own handler when it differs
				if("get_list".equalsIgnoreCase(operationType)) {
					if(importInstanceAPIHandler != null) {
						importInstanceAPIHandler.handleGetListEntities(subEntity.getInstanceEntityName(), subEntityDirectoryName.getAbsolutePath(), apiURLPath);
					}
					else {
						handleGetListEntities(subEntity.getInstanceEntityName(), subEntityDirectoryName.getAbsolutePath(), apiURLPath);
					}
				}
				else {
					if(importInstanceAPIHandler != null) {
						importInstanceAPIHandler.handleGetAllEntities(subEntity, instanceEntity, apiURLPath, subEntityDirectoryName, Boolean.TRUE);
					}
					else 
					{
						handleGetAllEntities(subEntity, instanceEntity, apiURLPath, subEntityDirectoryName, Boolean.TRUE);
					}
				}
				// Removes the child name again, so the next child directory is appended to the
				// parent path rather than to this one.
				apiURLPath = RegExUtils.replaceAll(apiURLPath, ENTITY_SUB_DIRECTORY_ENDS_WITH_STRING_PATTERN, "");
			}
			subEntityDirectory.clear();
		}
		// After the parent entity and its sub entities are added, run the post operation for the parent entity
		if(sourceEntityID != null)
		{
			// sourceEntityID and restoreJSONObject hold the last entity file restored in this
			// directory. Records matched by search never set them, so if every file matched, this
			// hook does not run.
			postInvokeForEntityWithSubEntitiesAdded(instanceEntity, sourceEntityID, targetInstanceEntityId, restoreJSONObject);
		}
	}

	/**
	 * Reconstruct a JSON array backup for restore (removing import-blocked/special rows and UDF/HTML handling).
	 *
	 * @param instanceEntity the instance-entity metadata for the current JSON array. Used for entity-specific
	 *                       transformations and handler dispatch.
	 * @param parentInstanceEntity the parent instance-entity reference (nullable). When provided, field rewiring
	 *                             logic can treat IDs as nested references.
	 * @param sourceInstanceJSONArray the source instance JSONArray loaded from backup. The implementation normalizes
	 *                        and rewrites this array in-place before restore.
	 * @param apiURLPath the apiURLPath.
	 */
	protected final void reconstructJSONArray(InstanceEntity instanceEntity, InstanceEntity parentInstanceEntity,JSONArray sourceInstanceJSONArray, String apiURLPath) {
		
		Iterator<Object> iterator = sourceInstanceJSONArray.iterator();
		while(iterator.hasNext()) 	
		{
			JSONObject sourceEntityJSONObject = (JSONObject)iterator.next();
			// Only top-level records go through the hook. A true result drops the record.
			if(parentInstanceEntity == null && preInvokeForEntityJSON(instanceEntity, sourceEntityJSONObject)) {
				iterator.remove();
				continue;
			}
			
			reconstructRestoreJSON(instanceEntity, parentInstanceEntity, sourceEntityJSONObject, apiURLPath);
			// A record left empty by reconstruction is dropped rather than sent as an empty add.
			if(sourceEntityJSONObject.isEmpty()) {
				iterator.remove();
			}
		}
	}
	
	/**
	 * Reconstruct a single record JSON for restore (IDs remap, html inline image conversion, udf handling etc.).
	 *
	 * @param instanceEntity the instance-entity metadata for the current JSON record being reconstructed.
	 * @param parentInstanceEntity nullable parent instance-entity. Useful for nested objects where field values
	 *                             are IDs of the parent.
	 * @param entityJSON JSONObject representing one backup record. Implementations rewrite this object's fields
	 *                   in-place so it matches target-instance semantics before API/DO restore.
	 * @param apiURLPath relative API path (for inline HTML image handling) used when uploading inline assets.
	 */
	protected final void reconstructRestoreJSON(InstanceEntity instanceEntity, InstanceEntity parentInstanceEntity, JSONObject entityJSON,
			String apiURLPath) {
		
		Entity apiEntityObj = instanceEntity.getAPIEntityObj();
		Entity parentAPIEntityObj = parentInstanceEntity != null ? parentInstanceEntity.getAPIEntityObj() : null;
		
		for(Field field : apiEntityObj.getFields() ) {
			String fieldName = field.getName();
			if(!entityJSON.has(fieldName)) {
				continue;
			}
			// A deleted or inactive record is created active, and its source id is queued so
			// children can still be added under it. This needs an "id" key in the record.
			if(("deleted".equalsIgnoreCase(fieldName) || "inactive".equalsIgnoreCase(fieldName)) && entityJSON.optBoolean(fieldName,false)){
				Long entityID = entityJSON.getLong("id");
				storeInactiveEntityIdsForDelete(instanceEntity, fieldName, entityID);
				entityJSON.put(fieldName, Boolean.FALSE);
			}
			else if("html".equalsIgnoreCase(field.getType())) {
				entityJSON.put(fieldName, handleHTMLField(instanceEntity, entityJSON.getString(fieldName), apiURLPath));
			}
			else if(field.isUDFFieldHolder()) {
				handleUDFFields(entityJSON.getJSONObject(fieldName), apiURLPath);
			}
			if (modifyEntityJSONFieldValue(fieldName, instanceEntity, parentInstanceEntity, entityJSON, apiURLPath)) {
				continue;
			}
			if(field.isAddRefEntityEnabled() || field.isStandaloneCRUD() || field.getRefEntity() != null ) {
				
				if(!entityJSON.isNull(fieldName)) {
					Entity refEntityObj = field.getRefEntity();
					// Technician references are resolved through the orguser map. Escalation roles
					// of group_escalation are resolved through group_role.
					if("technician".equalsIgnoreCase(refEntityObj.getName())) {
						refEntityObj = Entity.getByName("orguser");
					}
					else if("group_escalation".equalsIgnoreCase(instanceEntity.getAPIEntityName()) && "escalation_roles".equalsIgnoreCase(fieldName)) {
						refEntityObj = Entity.getByName("group_role");
					}
					else if("attachment".equalsIgnoreCase(refEntityObj.getName())) {
						// Attachments are removed from the request body and queued. They are
						// uploaded only after the owning record is added. The field must hold a
						// JSONArray.
						if(!entityJSON.isNull(fieldName)) {
							handleAttachments((JSONArray)entityJSON.remove(fieldName));
						}
						continue;
					}
					
					// Nested objects and arrays are rebuilt with this entity as their parent. That
					// is what makes their "id" fields get remapped below.
					if(entityJSON.get(fieldName) instanceof JSONObject) {
						reconstructRestoreJSON(InstanceEntity.getEntity(refEntityObj.getName()), instanceEntity, entityJSON.getJSONObject(fieldName), apiURLPath);
					}
					else if(entityJSON.get(fieldName) instanceof JSONArray) {
						reconstructJSONArray(InstanceEntity.getEntity(refEntityObj.getName()), instanceEntity, entityJSON.getJSONArray(fieldName), apiURLPath);
					}
				}
			}
			else if("id".equalsIgnoreCase(fieldName) && parentInstanceEntity != null) {
				
				// The literal "System" id of a nested user is replaced with the target's system
				// user.
				if(("orguser".equalsIgnoreCase(apiEntityObj.getName()) || "user".equalsIgnoreCase(apiEntityObj.getName())) && entityJSON.get(fieldName) instanceof String && "System".equalsIgnoreCase(entityJSON.getString(fieldName)))
				{
					try {
						entityJSON.put(fieldName, MDHUsers.getInstance().getSystemUser());
						continue;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// A user nested under a non-user entity is always looked up in the orguser map,
				// even when its entity is "user". If the id is unmapped, org.json put with a null
				// value removes the key.
				boolean isUserEntity = "orguser".equalsIgnoreCase(parentAPIEntityObj.getName()) ||  "user".equalsIgnoreCase(parentAPIEntityObj.getName()) ? Boolean.TRUE : Boolean.FALSE;
				if(!isUserEntity && ("orguser".equalsIgnoreCase(apiEntityObj.getName()) || "user".equalsIgnoreCase(apiEntityObj.getName())))
				{
					entityJSON.put(fieldName, getTargetEntityIdForSourceEntityId(InstanceEntity.getEntity("orguser"), entityJSON.getLong(fieldName)));
				}
				else 
				{
					// Other nested ids are remapped. An unmapped positive id is removed, while
					// zero or negative ids are sent unchanged; for example, 0 stays 0.
					Long sourceSetupId = entityJSON.getLong(fieldName);
					Long targetSetupId = getTargetEntityIdForSourceEntityId(instanceEntity, sourceSetupId);
					if(targetSetupId != null)
					{
						entityJSON.put(fieldName, targetSetupId);
					}
					else if(sourceSetupId > 0l)
					{
						entityJSON.remove(fieldName);
					}
				}
			}
		}
	}
	
	/**
	 * Store entity IDs of deleted/inactive entities in {@link #getSpecialHandlingObject()} so that the
	 * inactive state can be handled later.
	 * <ul>
	 *   <li>If <b>deleted</b> is encountered: store under <i>delete_to_make_inactive_&lt;apiEntityName&gt;</i></li>
	 *   <li>Otherwise (e.g. <b>inactive</b>): store under <i>update_to_make_inactive_&lt;apiEntityName&gt;</i></li>
	 * </ul>
	 *
	 * @param instanceEntity the instance-entity metadata providing the API entity name.
	 * @param fieldName a fieldName.
	 * @param entityID a entityID.
	 */
	protected void storeInactiveEntityIdsForDelete(InstanceEntity instanceEntity,String fieldName,Long entityID) {
		String entityInactiveKey = "deleted".equalsIgnoreCase(fieldName) ? "delete_to_make_inactive_" + instanceEntity.getAPIEntityName() : 
																			"update_to_make_inactive_" + instanceEntity.getAPIEntityName();
		if(!getSpecialHandlingObject().containsKey(entityInactiveKey)) {
			List<Long> inactiveEntityId = new ArrayList<Long>();
			inactiveEntityId.add(entityID);
			getSpecialHandlingObject().put(entityInactiveKey, inactiveEntityId);
		}
		else {
			((List<Long>) getSpecialHandlingObject().get(entityInactiveKey)).add(entityID);
		}
	}

	/**
	 * Stores attachments to perform after entity creation.
	 */
	protected final void handleAttachments(JSONArray attachmentArray) {
		
		// The first queued array is stored by reference. Later batches are appended into that same
		// array, which the first caller passed in.
		if(!getSpecialHandlingObject().containsKey("handle_attachments")) {
			getSpecialHandlingObject().put("handle_attachments", attachmentArray);
		}
		else {
			attachmentArray.forEach(attachementObj -> ((JSONArray)getSpecialHandlingObject().get("handle_attachments")).put(attachementObj));
		}		
	}
	protected final JSONArray handleAttachments(Long entityID, String apiURL, JSONArray attchmentArray) {
		JSONArray attachmentJSONResponseArray = new JSONArray();
		for(int i=0; i < attchmentArray.length(); i++)
		{
			// For example, apiURL "/x" and id 42 give "/x/42/attachments".
			String attachmentURL = apiURL + "/" + entityID + "/attachments";
			Object attachmentResponseObj = handleAttachments(entityID, attachmentURL, attchmentArray.getJSONObject(i));
			if(attachmentResponseObj != null) {
				attachmentJSONResponseArray.put(attachmentResponseObj);
			}
		}
		return attachmentJSONResponseArray;
	}
	
	protected final Object handleAttachments(Long entityID,String apiURL, JSONObject attachmentJSON) {
		try
		{
			String attachmentFilePath = MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH")+
											File.separator+attachmentJSON.getString("attachmentFilePath")
											+File.separator+attachmentJSON.getString("filename");
			
			File attachmentFile = new File(attachmentFilePath);
			File restoreBaseDirectory = new File(String.valueOf(MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH")));
			// The canonical path must stay under the restore base and the file must exist.
			// Otherwise the JSON is cleared, so callers see it as empty, and null is returned.
			if(!isWithinDirectory(restoreBaseDirectory, attachmentFile) || !attachmentFile.exists())
			{
				LOGGER.log(Level.INFO, " ::: !!!! Respective attachment file is not available at the path ::: " + attachmentFilePath);
				attachmentJSON.clear();
				return null;
			}
			
			URIParseResult uriParserObj = EntityLocator.getURIParseResult(apiURL);
			Entity attachementEntity = null;
			Field attachmentField = null;
			
			
			// A URL with a convenience operation, such as an upload URL, names the field itself.
			// Otherwise the parent and field come from the path stored with the attachment.
			if(uriParserObj.convenienceOperationParam != null) {
				attachementEntity = uriParserObj.entity;
				attachmentField = EntityFields.getFieldByName(uriParserObj.entity, uriParserObj.convenienceOperationParam);
			}
			else
			{
				uriParserObj = EntityLocator.getURIParseResult(attachmentJSON.getString("attachmentFilePath"));
				attachementEntity = uriParserObj.navigationInfo.getParentEntity();
				attachmentField = uriParserObj.navigationInfo.getRefField();
			}
			
			EntityOrRelationshipResponse er = AttachmentAPIUtil.getInstance().handleAttachments(attachmentFile, null, uriParserObj.navigationInfo, 
								attachementEntity, entityID, attachmentField, MDHThreadLocal.getUserId(),null);
		
			return er.getData();
		}
		catch(Exception e) {
			// Any failure is logged, the JSON is cleared and null is returned. The exception never
			// reaches the caller.
			attachmentJSON.clear();
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * Sequentially restore a list of entity JSON records into the target instance via API.
	 *
	 * @param instanceEntity the instance-entity metadata describing the current entity layer being restored.
	 * @param sourceInstanceJSONArray a sourceInstanceJSONArray.
	 * @param apiURL the apiURL.
	 * @throws Exception if restore fails.
	 */
	private void restoreEntityDataInTargetInstance(InstanceEntity instanceEntity,JSONArray sourceInstanceJSONArray,String apiURL) throws Exception
	{
		for(int i=0; i<sourceInstanceJSONArray.length(); i++)
		{
			JSONObject sourceInstanceJsonObj = sourceInstanceJSONArray.getJSONObject(i);
			if(searchEntityInRestorationSetup(instanceEntity, sourceInstanceJsonObj))
			{
				continue;
			}
			// A failed add returns null, and the loop continues with the next record.
			restoringEntity(instanceEntity, sourceInstanceJsonObj, apiURL);
		}	
	}
	
	/**
	 * Checks whether an equivalent entity already exists in target instance (by search fields).
	 * If found, it maps IDs and performs post search operation.
	 *
	 * @param instanceEntity the instance-entity metadata describing the current entity layer being processed.
	 * @param restoreJSON a restoreJSON.
	 * @return true if already present, else false.
	 * @throws Exception if validation fails.
	 */
	private boolean searchEntityInRestorationSetup(InstanceEntity instanceEntity, JSONObject restoreJSON) throws Exception
	{
		Entity entity = instanceEntity.getAPIEntityObj();
		if(instanceEntity.getEntitySearchFields().size() <= 0)
		{
			return false;
		}
		
		Long oldEntityID = restoreJSON.getLong("id"), newEntityID;
		APIRequest apiRequest;
		JSONObject searchJSON = constructSearchJSON(instanceEntity, restoreJSON);
		if(searchJSON == null)
		{
			return false;
		}
		
		Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
		try
		{
			// In an MDH setup, org-admin entities are searched with no helpdesk and with
			// validation skipped. The finally block restores the caller's helpdesk and flags on
			// every path.
			if(instanceEntity.getIsOrgAdminOperationEnabledEntity() && MDHSettings.getInstance().isMDHSetup())
			{
				MDHThreadLocal.setHelpdeskId(null);
				MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
				MDHThreadLocal.setUserSkipValidation(Boolean.TRUE);
			}
			apiRequest = SDPAPIUtil.invokeListAPICall(entity.getName(), searchJSON, null,
					entity.getPath(), entity.getPluralName(), MDHThreadLocal.getUserId(), Boolean.TRUE, Boolean.FALSE, null,
					null, null, Boolean.TRUE, Boolean.FALSE);
			JSONObject fetchedResultantJSON = apiRequest.er.getResultJSON(EntityOperation.GET);
			int fetchRowsCount = fetchedResultantJSON.getJSONObject("list_info").optInt("row_count");
			
			// Resets the context before the reactivation update. updateEntity sets its own
			// org-admin context.
			if(instanceEntity.getIsOrgAdminOperationEnabledEntity() && MDHSettings.getInstance().isMDHSetup())
			{
				MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
				MDHThreadLocal.setUserSkipValidation(Boolean.FALSE);
				MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
			}
			
			// Only exactly one match reuses an existing record. Zero or several matches fall
			// through to false, and the record is added as new.
			if(fetchRowsCount == 1)
			{
				newEntityID = (fetchedResultantJSON.getJSONArray(entity.getPluralName())).getJSONObject(0).getLong("id");
				addOldVsNewIdForEntity(instanceEntity.getAPIEntityName(),oldEntityID,newEntityID, Boolean.FALSE);
				JSONObject makeAsActiveJSON = new JSONObject();
				if((fetchedResultantJSON.getJSONArray(entity.getPluralName())).getJSONObject(0).optBoolean("deleted", false))
				{
					// A matched deleted record is made active now so its children can be restored
					// under it. Its target id is queued to be handled as inactive afterwards.
					makeAsActiveJSON.put("deleted", Boolean.FALSE);
					// Make the deleted entity active before its child entities are restored
					storeInactiveEntityIdsForDelete(instanceEntity,"deleted",newEntityID);
					updateEntity(entity, newEntityID, makeAsActiveJSON, instanceEntity.getIsOrgAdminOperationEnabledEntity(), null);
					
				}
				else if((fetchedResultantJSON.getJSONArray(entity.getPluralName())).getJSONObject(0).optBoolean("inactive", false))
				{
					// The same applies to a matched inactive record: it is reactivated now and its
					// target id is queued.
					makeAsActiveJSON.put("inactive", Boolean.FALSE);
					// Make the inactive entity active before its child entities are restored
					storeInactiveEntityIdsForDelete(instanceEntity,"inactive",newEntityID);
					updateEntity(entity, newEntityID, makeAsActiveJSON, instanceEntity.getIsOrgAdminOperationEnabledEntity(), null);
				}
				postEntitySearchOperation(instanceEntity, oldEntityID, newEntityID);
				return true;
			}
		}
		finally
		{
			if(instanceEntity.getIsOrgAdminOperationEnabledEntity() && MDHSettings.getInstance().isMDHSetup())
			{
				MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
				MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
				MDHThreadLocal.setUserSkipValidation(Boolean.FALSE);
			}
		}
		return false;
	}
	
	/**
	 * Restore a single entity record via Add API and remap old id to new id.
	 *
	 * @param instanceEntity the instance-entity metadata describing the current entity layer being processed.
	 * @param restoreJSON a restoreJSON.
	 * @param apiURL the apiURL.
	 * @return new entity id in target instance, or null if adding failed.
	 * @throws Exception if add fails.
	 */
	private Long restoringEntity(InstanceEntity instanceEntity, JSONObject restoreJSON, String apiURL) throws Exception
	{
		InternalAPICallResult internalAPICallResult;
		URIParseResult uriParserObj=null;
		CRUDAPICallBuilder addAPICallBuilder;
		Entity entityObj = instanceEntity.getAPIEntityObj();	
		if("orguser".equalsIgnoreCase(instanceEntity.getInstanceEntityName()) && !MDHSettings.getInstance().isMDHSetup())	// Non-MDH setups restore "orguser" data through the "user" entity
		{
			entityObj = Entity.getByName("user");
		}
		JSONObject fetchedEntityJSON = null;
		Long targetInstanceEntityId = null, sourceInstanceEntityId = null;
		
		// The source id is taken out so the add request does not carry it. A missing or null id
		// leaves the source id null for mapping and failure reports.
		if (!restoreJSON.isNull("id")) {
			sourceInstanceEntityId = Long.valueOf(restoreJSON.remove("id").toString());
		}
		Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
		try 
		{
			if (instanceEntity.getIsOrgAdminOperationEnabledEntity() && MDHSettings.getInstance().isMDHSetup()) 
			{
				MDHThreadLocal.loadHelpdeskDetails(-1 * currentHelpdeskID); // For org admin operations the helpdesk ID is loaded as negative
				MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
				MDHThreadLocal.setUserSkipValidation(Boolean.TRUE);
			}
			addAPICallBuilder = InternalAPICallBuilder.getBuilderForAddAPI(entityObj, restoreJSON)
					.setUserId(MDHThreadLocal.getUserId()).setSkipAuthorization(Boolean.TRUE)
					.setSkipBasicValidation(Boolean.TRUE).setSkipSecurityValidation(Boolean.TRUE);
			if (apiURL != null) {
				addAPICallBuilder.setAPIURL(apiURL);
				uriParserObj = EntityLocator.getURIParseResult(apiURL);
				if (uriParserObj.navigationInfo != null) {
					addAPICallBuilder.setNavInfo(uriParserObj.navigationInfo);
				}
			}
			if (instanceEntity.getIsImportSupportedEntity()) {
				addAPICallBuilder.setIsImport(Boolean.TRUE);
			}
			addAPICallBuilder.setTrackKeys(Boolean.TRUE);
			preInvokeForAPIAdd(addAPICallBuilder, sourceInstanceEntityId, restoreJSON, apiURL);
			internalAPICallResult = addAPICallBuilder.buildAndInvoke();
			// A failed add is counted, recorded under its source id and passed to the hook. Null
			// is returned rather than thrown, so callers go on with the next record.
			if (!internalAPICallResult.isAPICallSuccessfull()) {
				JSONObject resultJson = internalAPICallResult.getResultJSON();
				handleRestoreSummaryResponse(instanceEntity, "failure");
				handleAPIAddFailure(instanceEntity, sourceInstanceEntityId, resultJson);
				handleEntityAddFailed(instanceEntity, sourceInstanceEntityId);
				LOGGER.log(Level.INFO, " :: Entity adding failed for the entity :: " + entityObj.getName() + " :: old ID :: " + sourceInstanceEntityId + " :: Failure API response :: " + resultJson);
				// Drops attachments queued while reconstructing this record, so they are not
				// attached to the next record that gets added.
				getSpecialHandlingObject().remove("handle_attachments");
				return null;
			}
			// Resets the org-admin context before the post-add hooks, so they run in the normal
			// helpdesk context. The finally block repeats the reset.
			if (instanceEntity.getIsOrgAdminOperationEnabledEntity() && MDHSettings.getInstance().isMDHSetup()) {
				MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
				MDHThreadLocal.setUserSkipValidation(Boolean.FALSE);
				MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskID);

			}
			handleRestoreSummaryResponse(instanceEntity, "success");
			fetchedEntityJSON = (JSONObject) internalAPICallResult.getApiResult().er.getData();
			targetInstanceEntityId = fetchedEntityJSON.getLong("id");
			// Entities not marked includeReferenceEntityId are added without an old-to-new
			// mapping. Later references to them resolve to null.
			if (instanceEntity.includeReferenceEntityId()) {
				addOldVsNewIdForEntity(instanceEntity.getAPIEntityName(), sourceInstanceEntityId, targetInstanceEntityId, Boolean.FALSE);
			}
			if(getSpecialHandlingObject().containsKey("handle_attachments"))
			{
				JSONArray attachementArray = (JSONArray)getSpecialHandlingObject().remove("handle_attachments");
				handleAttachments(targetInstanceEntityId, apiURL != null ? apiURL : entityObj.getPath(), attachementArray);
			}
			// The fetched entity JSON is passed as restoreJSONObject and the request body as
			// inputJSONObject. The UDF map therefore runs from the name sent to the name the
			// target returned.
			commonSpeicalHandlingAfterEntityAdd(entityObj, sourceInstanceEntityId, targetInstanceEntityId, apiURL, fetchedEntityJSON, restoreJSON);	
			postInvokeForEntityJSON(instanceEntity, sourceInstanceEntityId, targetInstanceEntityId, apiURL, fetchedEntityJSON);
		}
		finally
		{
			if(instanceEntity.getIsOrgAdminOperationEnabledEntity() && MDHSettings.getInstance().isMDHSetup())
			{
				MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
				MDHThreadLocal.setUserSkipValidation(Boolean.FALSE);
				MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskID);
			}
		}
		return targetInstanceEntityId;
	}


	/**
	 * Handle add failures by logging a failure entry in {@link #instanceRestoreFailureResponse}.
	 *
	 * @param instanceEntity the instance-entity metadata for the up layer.
	 * @param sourceInstanceEntityId a sourceInstanceEntityId.
	 * @param apiFailureResponse a apiFailureResponse.
	 */
	private void handleAPIAddFailure(InstanceEntity instanceEntity,Long sourceInstanceEntityId, JSONObject apiFailureResponse) {
		String instanceEntityName = instanceEntity.getInstanceEntityName();
		// The same keying applies here: entity name, then source id as a string, with later
		// entries replacing earlier ones.
		if(!instanceRestoreFailureResponse.has(instanceEntityName)) {
			instanceRestoreFailureResponse.put(instanceEntityName, new JSONObject().put(String.valueOf(sourceInstanceEntityId), apiFailureResponse));
		}
		else {
			instanceRestoreFailureResponse.getJSONObject(instanceEntityName).put(String.valueOf(sourceInstanceEntityId), apiFailureResponse);
		}
	}
	
	/**
	 * Update summary counters for restore success/failure by entity.
	 *
	 * @param instanceEntity the instance-entity metadata for the up layer.
	 * @param status a status.
	 */
	private void handleRestoreSummaryResponse(InstanceEntity instanceEntity,String status) 
	{
		String instanceEntityName = instanceEntity.getInstanceEntityName();
		 Optional<JSONObject> matchingEntity = IntStream.range(0, responseSummaryJSONArray.length())
	                .mapToObj(responseSummaryJSONArray::getJSONObject)
	                .filter(obj -> instanceEntityName.equalsIgnoreCase(obj.optString("ENTITY_NAME", "")))
	                .findFirst();
		
		// Check if the entity exists
		if (matchingEntity.isPresent()) 
		{
			  JSONObject obj = matchingEntity.get();

			  // Total count increment
			  Long totalCount = obj.getLong("TOTAL_COUNT");
			  // The first call creates the entry with counts of 1 or 0; later calls increment them
			  // here. Entity names match case-insensitively.
			  obj.put("TOTAL_COUNT", totalCount+1l);

			  // Success/Failure count increment
			  if ("success".equalsIgnoreCase(status)) 
			  {
				  Long successCount = obj.getLong("SUCCESS_COUNT");
				  obj.put("SUCCESS_COUNT", successCount+1l);
			  }
			  else 
			  {
				  Long failureCount = obj.getLong("FAILURE_COUNT");
				  obj.put("FAILURE_COUNT", failureCount+1l);
			  }
		}
		else {  // If the entity does not exist, create a new entry
			responseSummaryJSONArray.put(new JSONObject()
		            .put("ENTITY_NAME", instanceEntityName)
		            .put("TOTAL_COUNT", 1l)
		            .put("SUCCESS_COUNT", "success".equalsIgnoreCase(status) ? 1l : 0l)
		            .put("FAILURE_COUNT", "success".equalsIgnoreCase(status) ? 0l : 1l));
		}
	}
	
	/**
	 * Common hook after entity add to store required metadata (e.g., UDF field rename mapping).
	 *
	 * @param entityObj a entityObj.
	 * @param sourceInstanceEntityId a sourceInstanceEntityId.
	 * @param targetInstanceEntityId a targetInstanceEntityId.
	 * @param apiURL the apiURL.
	 * @param restoreJSONObject a restoreJSONObject.
	 * @param inputJSONObject a inputJSONObject.
	 */
	private void commonSpeicalHandlingAfterEntityAdd(Entity entityObj,Long sourceInstanceEntityId, Long targetInstanceEntityId, String apiURL, JSONObject restoreJSONObject, JSONObject inputJSONObject) 
	{
		if("udf_field".equalsIgnoreCase(entityObj.getName())) {
			if(getSpecialHandlingObject().containsKey("UDF_FIELDS_OLD_VS_NEW_API_NAME")) {
				((Map<String, String>)getSpecialHandlingObject().get("UDF_FIELDS_OLD_VS_NEW_API_NAME")).put(inputJSONObject.getString("name"), restoreJSONObject.getString("name"));
			}
			else {
				Map<String, String> oldVsNewAPIName = new HashMap<String, String>();
				oldVsNewAPIName.put(inputJSONObject.getString("name"), restoreJSONObject.getString("name"));
				getSpecialHandlingObject().put("UDF_FIELDS_OLD_VS_NEW_API_NAME", oldVsNewAPIName);
			}
		}
	}

	/**
	 * Deletes prepopulated records of the given entity from the target instance.
	 * <p>
	 * A base list_info requesting only the "id" field is built. If extra list_info JSONs are configured for the
	 * entity, each one is merged into a copy of the base input and a delete pass is run for it; otherwise a
	 * single delete pass is run with the base input.
	 *
	 * @param restoreEntityName internal entity name used to resolve the {@code InstanceEntity} metadata.
	 * @throws Exception if fetching or deleting the records fails.
	 */
	protected final void deletePrePopulatedEntityData(String restoreEntityName) throws Exception 
	{
		InstanceEntity instanceEntity = InstanceEntity.getEntity(restoreEntityName);
		Entity entityObj = Entity.getByName(instanceEntity.getAPIEntityName());
		
		JSONObject listInfoObj = new JSONObject()
									.put("row_count", ExportImportUtil.ROW_COUNT_VALUE)
									.put("get_total_count", Boolean.TRUE)
									.put("start_index", 1)
									.put("fields_required", new JSONArray().put("id"));
		if(!instanceEntity.getExtraEntityListInfoJSON().isEmpty()) {
			for(Object additionalInfoObj : instanceEntity.getExtraEntityListInfoJSON()) {
				// Each pass gets its own copy of list_info, because deleteEntityData edits it
				// between pages.
				JSONObject inputJSON = new JSONObject().put("list_info", new JSONObject(listInfoObj.toMap()));
				ExportImportUtil.getInstance().mergeJSONObjForInternalAPICall(inputJSON, (JSONObject) additionalInfoObj);
				deleteEntityData(entityObj, inputJSON);
			}
		}
		else {
			JSONObject inputJSON = new JSONObject().put("list_info", new JSONObject(listInfoObj.toMap()));
			deleteEntityData(entityObj, inputJSON);
		}
	}


	/**
	 * Deletes the records of the given entity from the target instance in a fetch-and-delete loop.
	 * <p>
	 * Each pass fetches a page of IDs through the list API using {@code inputJSON}, deletes them with a bulk
	 * internal DELETE API call and repeats until the list returns no rows. The loop stops on a list or delete
	 * failure, or when every deletion response carries the internal failure status code 4005.
	 *
	 * @param entityObj the entity whose records are deleted.
	 * @param inputJSON the list API input containing list_info.
	 * @throws Exception if an API call or a hook fails.
	 */
	private void deleteEntityData(Entity entityObj, JSONObject inputJSON) throws Exception
	{
		APIRequest apiRequest;
		List<Long> entityIdsToBeDeleted = new ArrayList<Long>();
		
		while(Boolean.TRUE)
		{
			apiRequest = SDPAPIUtil.invokeListAPICall(entityObj.getName(), inputJSON, null,
					entityObj.getPath(), entityObj.getPluralName(), MDHThreadLocal.getUserId(), Boolean.TRUE, Boolean.FALSE, null,
					null, null, Boolean.TRUE, Boolean.FALSE);
			JSONObject fetchedResultantJSON 	= apiRequest.er.getResultJSON(EntityOperation.GET);
			if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) 
			{
				LOGGER.log(Level.INFO, " :: !!! Warning !!! Error while fetching entity IDs for the entity:: !!! Warning !!! "+entityObj.getName());
				LOGGER.log(Level.INFO, " :: Failure message :: " + fetchedResultantJSON);
				break;
			}
			// An empty page ends the loop normally. A response without list_info also ends it.
			if(!fetchedResultantJSON.has("list_info") || fetchedResultantJSON.getJSONObject("list_info").optInt("row_count") == 0) {
				break;
			}
			JSONArray resultArray = fetchedResultantJSON.getJSONArray(entityObj.getPluralName());
			for(int i=0; i< resultArray.length(); i++) {
				entityIdsToBeDeleted.add(resultArray.getJSONObject(i).getLong("id"));
			}
			preinvokeForEntityDelete(entityIdsToBeDeleted);
			InternalAPICallResult apiCallResult = InternalAPICallBuilder.getBuilderForBulkAPI(entityObj,EntityOperation.DELETE,entityIdsToBeDeleted.toArray(new Long[0]), null)
																.setUserId(MDHThreadLocal.getUserId())
																.setSkipAuthorization(Boolean.TRUE)
																.setSkipBasicValidation(Boolean.TRUE)
																.setFromClient(Boolean.FALSE)
																.buildAndInvoke();
			JSONObject resultantJSON = apiCallResult.getResultJSON();
			if(!apiCallResult.isAPICallSuccessfull()) 
			{
				LOGGER.log(Level.INFO, " !!! WARNING !!! Bulk deletion for the entity :: "+entityObj.getName()+" :: was not sucessfull IDs deleted are !!! " +Arrays.toString(entityIdsToBeDeleted.toArray(new Long[0])));
				LOGGER.log(Level.INFO, " !!! Delete failed response !!! "+resultantJSON);
				break;
			}
			else 
			{
				// The loop stops only when every status carries 4005. One entry without messages,
				// or with another code, counts as progress and the loop goes on. An empty
				// response_status also counts as progress.
				boolean isDeletionFailedInternally = Boolean.FALSE;
				JSONArray deletedResultantJSON = resultantJSON.getJSONArray("response_status");
				for(int i=0; i < deletedResultantJSON.length(); i++)
				{
					if(!deletedResultantJSON.getJSONObject(i).has("messages"))
					{
						isDeletionFailedInternally = Boolean.FALSE;
						break;
					}
					if(deletedResultantJSON.getJSONObject(i).getJSONArray("messages").getJSONObject(0).getLong("status_code")==4005l)
					{
						isDeletionFailedInternally = Boolean.TRUE;
					}
					else //PARTIAL SUCCESS MESSAGE
					{
						isDeletionFailedInternally = Boolean.FALSE;
						break;
					}
				}
				if(isDeletionFailedInternally)
				{
					LOGGER.log(Level.INFO, " :: Bulk deletion for the entity :: " + entityObj.getName() + " :: was not sucessfull due to internal failure :: " + deletedResultantJSON);
					return;
				}
				LOGGER.log(Level.INFO, " :: Bulk deletion for the entity :: " + entityObj.getName() + " :: was sucessfull IDs deleted are :: " + Arrays.toString(entityIdsToBeDeleted.toArray(new Long[0])));
				// Clears the ids so the next pass sends only newly fetched ones.
				entityIdsToBeDeleted.clear(); //to remove the already delete ids from the input-list
			}
			// Resets list_info to the base paging. start_index stays 1, so each pass reads the
			// first page again. The loop advances only because that page's rows were deleted.
			inputJSON.getJSONObject("list_info").remove("has_more_rows");
			inputJSON.getJSONObject("list_info").remove("page");
			inputJSON.getJSONObject("list_info").remove("total_count");
			inputJSON.getJSONObject("list_info").put("row_count", ExportImportUtil.ROW_COUNT_VALUE);
		}
	}
	
	/**
	 * Construct a list API search JSON using configured entity search fields from the current JSON record.
	 *
	 * @param instanceEntity the instance-entity metadata providing configured entitySearchFields.
	 * @param entityJSON a entityJSON.
	 * @return search JSON or null if no useful search fields.
	 */
	private JSONObject constructSearchJSON(InstanceEntity instanceEntity, JSONObject entityJSON)
	{
		JSONObject searchJSON = new JSONObject();
		boolean isAnySeachFieldValueFound = false;
		searchJSON.put("list_info", new JSONObject());
		// Up to 100 matches are fetched, but any count other than one is treated as no match.
		searchJSON.getJSONObject("list_info").put("row_count", 100);
		searchJSON.getJSONObject("list_info").put("get_total_count", Boolean.TRUE);
		searchJSON.getJSONObject("list_info").put("start_index", 1);
		searchJSON.getJSONObject("list_info").put("search_criteria", new JSONArray());

		List<Object> searchFieldsList = instanceEntity.getEntitySearchFields();	

		for(int i=0; i < searchFieldsList.size(); i++)
		{
			Object seachFieldValue = getSearchFieldValue(searchFieldsList.get(i).toString(), entityJSON);
			// Null and empty values are left out, and the remaining conditions are ANDed. If every
			// field is left out, null is returned and the record is added without a search.
			if(seachFieldValue != null && !seachFieldValue.toString().isEmpty())
			{
				isAnySeachFieldValueFound = true;
				searchJSON.getJSONObject("list_info").getJSONArray("search_criteria").put(new JSONObject().put("condition", "is")
																													.put("logical_operator", "AND")
																													.put("field", searchFieldsList.get(i))
																													.put("value", seachFieldValue)
						);
			}
		}

		if(isAnySeachFieldValueFound)
		{
			return searchJSON;
		}
		return null;
	}


	/**
	 * Resolve a search field value from a restore JSON payload; supports nested object traversal.
	 *
	 * @param searchField a searchField.
	 * @param entityJSON a entityJSON.
	 * @return resolved value or null if not found.
	 */
	private Object getSearchFieldValue(String searchField,JSONObject entityJSON)
	{
		String searchFields[]=searchField.split("\\.");
	
		if(entityJSON.keySet().contains(searchFields[0]))
		{
			if(searchFields.length > 1 && entityJSON.get(searchFields[0]) instanceof JSONObject) {
				// A field like "a.id" is replaced by the target id mapped for entity "a", so the
				// search compares target ids. An unmapped id gives null, and the field is dropped
				// from the search.
				if("id".equals(searchFields[1])) 
				{
					// Search with the target instance ID mapped to the source ID
					Long oldID = entityJSON.getJSONObject(searchFields[0]).getLong(searchFields[1]);
					InstanceEntity instanceEntity = InstanceEntity.getEntity(searchFields[0]);
					Long newID = getTargetEntityIdForSourceEntityId(instanceEntity, oldID);
					return newID;
				}
				else {
					// Other dotted paths descend one level and use only the second segment.
					return getSearchFieldValue(searchFields[1], entityJSON.getJSONObject(searchFields[0]));
				}
			}
			if(!entityJSON.isNull(searchFields[0])) {
				return (entityJSON.get(searchFields[0]));
			}
		}
		return null;

	}
	
	/**
	 * Update an existing entity record in the target instance (used for inactive marking or special handling).
	 *
	 * @param entityObj a entityObj.
	 * @param entityID a entityID.
	 * @param updateJSON a updateJSON.
	 * @param isOrgadminOperation a isOrgadminOperation.
	 * @param apiURL the apiURL.
	 * @return updated entity JSON or null.
	 */
	protected final JSONObject updateEntity(Entity entityObj, Long entityID, JSONObject updateJSON, Boolean isOrgadminOperation, String apiURL)
	{
		Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
		try 
		{
			if(isOrgadminOperation && MDHSettings.getInstance().isMDHSetup())
			{
				MDHThreadLocal.setHelpdeskId(null);	
				MDHThreadLocal.setOrgAdminOperation(Boolean.TRUE);
				MDHThreadLocal.setUserSkipValidation(Boolean.TRUE); 
			}
			CRUDAPICallBuilder updateAPICallBuilder = InternalAPICallBuilder.getBuilderForUpdateAPI(entityObj, entityID, updateJSON)
																.setSkipAuthorization(Boolean.TRUE)
																.setSkipBasicValidation(Boolean.TRUE)
																.setSkipSecurityValidation(Boolean.TRUE);
			if(apiURL != null)
			{
				updateAPICallBuilder.setAPIURL(apiURL);
			}
			InternalAPICallResult internalAPICallResult = updateAPICallBuilder.buildAndInvoke();
			JSONObject updatedENtityJSON = (JSONObject) internalAPICallResult.getApiResult().er.getData(); 
			// Falls back to the result JSON when the response carries no data, so the failure log
			// still has content.
			if(updatedENtityJSON == null) {
				updatedENtityJSON = internalAPICallResult.getApiResult().getResultJSON(EntityOperation.UPDATE);
			}
			if(internalAPICallResult.isAPICallSuccessfull())
			{
				return updatedENtityJSON;
			}
			LOGGER.log(Level.INFO, " :: Entity updating failed :: " + updatedENtityJSON);
			
		} catch (Exception e) {
			// Errors are logged and swallowed. Callers only ever see null.
			e.printStackTrace();
		}
		finally
		{
			if(isOrgadminOperation && MDHSettings.getInstance().isMDHSetup())
			{
				MDHThreadLocal.setHelpdeskId(currentHelpdeskID);	
				MDHThreadLocal.setOrgAdminOperation(Boolean.FALSE);
				MDHThreadLocal.setUserSkipValidation(Boolean.FALSE); 
			}
		}
		return null;
	}
	
	/**
	 * Store mapping of old id -> new id for the specified entity, and update UVH values in helpdesk UVHValues table.
	 *
	 * @param entityName a entityName.
	 * @param oldEntityID a oldEntityID.
	 * @param newEntityID a newEntityID.
	 * @param skipUVH whether the UVHValues update is skipped.
	 * @throws Exception if mapping fails.
	 */
	protected final void addOldVsNewIdForEntity(String entityName,Long oldEntityID,Long newEntityID, Boolean skipUVH) throws Exception
	{
		// The mapping is stored before any UVH check. It exists even when the entity has no
		// identifier field or skipUVH is set.
		oldVsNewIdForRestoringEntity.computeIfAbsent(entityName, k -> new HashMap<>()).put(oldEntityID, newEntityID);
		Field identifierField = Entity.getByName(entityName).getIdentifierField();
		if(identifierField == null || skipUVH) {
			return;
		}
		Criteria cri = new Criteria(Column.getColumn("UVHValues", "TABLE_NAME"), identifierField.getTableName(), QueryConstants.EQUAL);

		cri = cri.and(new Criteria(Column.getColumn("UVHValues","GENVALUES"), oldEntityID, QueryConstants.EQUAL));

		// Only UVHValues rows already loaded into UVHValueDObj are considered. They are matched by
		// table name and the old id.
		Row rowObj = UVHValueDObj.getRow("UVHValues", cri);

		if(rowObj!=null) 
		{
			String fileName =  (String) rowObj.get("FILEID");
			// FILEID must contain "/conf/<dir>/". For example, "a/conf/m/x/y.xml" gives basePath
			// "a/conf/m" and xmlFileName "/y.xml".
			int confIndex = fileName.indexOf("/conf/") + "/conf/".length();
	        int nextSlashIndex = fileName.indexOf('/', confIndex);
	        String basePath = fileName.substring(0, nextSlashIndex);    
	        String xmlFileName = fileName.substring(fileName.lastIndexOf('/'));  

	        // An IT helpdesk uses "a/conf/m/y.xml". Others use
	        // "a/conf/m/dynamic_config_files/<helpdesk id>/y.xml".
	        if(MDHSettings.getInstance().isITHelpdesk()) {
	        	fileName = basePath + xmlFileName;
	        }
	        else {
	        	fileName = basePath + "/dynamic_config_files/" + MDHThreadLocal.getHelpdesk() + xmlFileName; 
	        }
			
			// Sets GENVALUES to the new id on every row that matches this pattern and table and
			// whose FILEID belongs to the ConfFile at the rebuilt URL.
			UpdateQuery uQuery = new UpdateQueryImpl("UVHValues");
			cri = new Criteria(Column.getColumn("UVHValues", "PATTERN"), (String) rowObj.get("PATTERN"), QueryConstants.EQUAL);
			
			
			SelectQueryImpl conffileSubQuery = new SelectQueryImpl(Table.getTable("ConfFile"));
			conffileSubQuery.addSelectColumn(Column.getColumn("ConfFile", "FILEID"));
			conffileSubQuery.setCriteria(new Criteria(Column.getColumn("ConfFile", "URL"), fileName, QueryConstants.EQUAL));
			DerivedColumn column = new DerivedColumn("FILEID", conffileSubQuery);
			
			cri = cri.and(Column.getColumn("UVHValues", "FILEID"), column, QueryConstants.EQUAL);
			cri = cri.and(Column.getColumn("UVHValues","TABLE_NAME"), identifierField.getTableName(), QueryConstants.EQUAL);
			uQuery.setCriteria(cri);
			
			uQuery.setUpdateColumn("GENVALUES", newEntityID);
			DataAccess.update(uQuery);

		}
	}
	
	/**
	 * A static map shared by every handler instance for data carried across steps. Keys used here
	 * include "handle_attachments", "UDF_FIELDS_OLD_VS_NEW_API_NAME" and the inactive-id keys.
	 */
	protected final static Map<String, Object> getSpecialHandlingObject() {
		return specialHandlingObject;
	}
	

	
	/**
	 * Restore entity data using DataObject (DO) copy for entities marked as DO-based restore.
	 *
	 * @param instanceEntityName a instanceEntityName.
	 * @throws Exception if restore fails.
	 */
	private void processEntityDObjForRestore(String instanceEntityName) throws Exception {

		File entityDirectory = new File(MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH")+File.separator+ instanceEntityName);
		if(!entityDirectory.exists() || entityDirectory.listFiles().length == 0)
		{
			LOGGER.log(Level.INFO, " ::!!! Module entity directory not found !!! :: " + instanceEntityName);
			return;
		}
		DataObject dObject;
		InstanceEntity instanceEntity = InstanceEntity.getEntity(instanceEntityName);
		LOGGER.log(Level.INFO, " :: DO restore operation for the API entity :: " + instanceEntity.getAPIEntityName());
		
		// The first table in the DO table list is the identifier table. Its PK column supplies the
		// ids that get mapped.
		String identifierTable = (String) instanceEntity.getTableListForDObj().get(0);
		String pkColumnName = ExportImportUtil.getInstance().getPKUVHColumnName(identifierTable);
		// Prepopulated rows are deleted before any record is read. The existence check below can
		// only match rows not removed here.
		deletePrePopulatedEntitiesForDObjOperation(instanceEntityName);
		
		for(File entityJSONFile : entityDirectory.listFiles()){
			JSONArray backupJSONArray = new JSONArray(FileUtils.readFileToString(entityJSONFile,StandardCharsets.UTF_8));
			for(int i=0; i<backupJSONArray.length();i++)
			{
				dObject = PersistenceUtil.deserializeJson(backupJSONArray.getJSONObject(i), Boolean.TRUE);
				handleDVHAndFKIdColumns(dObject);
				speicalHandlingBackupDataObject(dObject);
				// With existence checks on, a record is skipped when an equal row exists and
				// canAddExistingEntityDObj returns false.
				if(instanceEntity.validateDataExistence())
				{
					if(!isTargetInstancePKValueMapped(identifierTable, dObject, pkColumnName))
					{
						restoreEntityDObj(instanceEntity,dObject, pkColumnName);
					}
				}
				else
				{
					restoreEntityDObj(instanceEntity,dObject, pkColumnName);
				}
			}
		}
	}

	/**
	 * Delete prepopulated target entity rows for DO-based restore, limited to tables enabled for instance level backup restore.
	 *
	 * @param instanceEntityName a instanceEntityName.
	 * @throws Exception on DB errors.
	 */
	private void deletePrePopulatedEntitiesForDObjOperation(String instanceEntityName) throws Exception {
		
		InstanceEntity instanceEntity = InstanceEntity.getEntity(instanceEntityName);
		
		// Runs only for DO entities that have no search fields and are not deletion-protected.
		if("do".equalsIgnoreCase(instanceEntity.getAPIType()) && instanceEntity.getEntitySearchFields().size()<=0 && !instanceEntity.getIsEntityDeletionProtected())
		{
			SelectQuery selectQuery = SDPMetaDataUtil.getSelectQueryWithSelectColumns(null, instanceEntity.getTableListForDObj(), null);
			modifyQueryForPrePopulatedEntities(selectQuery);
			DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
			
			preInvokeForDeletingDObjEntities(dataObject);
			List<Object> tableList = PersistenceUtil.sortTables(dataObject.getTableNames());
			// Tables are walked in reverse sortTables order, so child rows are deleted before the
			// rows they refer to.
			for(int i=tableList.size()-1;i>=0;i--)
			{
				String tableName = tableList.get(i).toString();
				// Only tables enabled for instance level backup restore are cleared. Rows of other
				// tables stay.
				if(MDHSettings.getInstance().isMDHTableForInstanceLevelBackupRestore(tableName) && dataObject.containsTable(tableName))
				{
					Iterator<Row> iterator = dataObject.getRows(tableName);
					while(iterator.hasNext())
					{
						Row row = iterator.next();
						SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.delete(row);
					}
				}
			}
		}
	}
	
	/**
	 * Find FK definition that includes given column in its FK columns list.
	 *
	 * @param tableName a tableName.
	 * @param columnName a columnName.
	 * @return foreign key definition or null.
	 * @throws MetaDataException if metadata read fails.
	 */
	protected ForeignKeyDefinition getFkDefinitionForColumn(String tableName, String columnName) throws MetaDataException {
		// Returns the first FK whose columns include this column. Callers read only its first
		// referenced column.
		List<ForeignKeyDefinition> foreignKeyDefinitions = MetaDataUtil.getTableDefinitionByName(tableName).getForeignKeyList();
		if(foreignKeyDefinitions != null) {
			for(ForeignKeyDefinition foreignKeyDefinition : foreignKeyDefinitions) {
				if(foreignKeyDefinition.getFkColumns().contains(columnName)) {
					return foreignKeyDefinition;
				}
			}
		}
		return null;
	}
	
	/**
	 * Check whether the current source PK is already mapped in target instance using unique keys.
	 * <p>
	 * If found, mapping is added into {@link #oldVsNewIdForRestoringEntity} and post search operation is executed.
     *
	 * @param identifierTable a identifierTable.
	 * @param dataObject a dataObject.
	 * @param pkColumnName a pkColumnName.
	 * @return true if existing, else false.
	 * @throws Exception on lookup errors.
	 */
	private Boolean isTargetInstancePKValueMapped(String identifierTable, DataObject dataObject, String pkColumnName) throws Exception
    {
		Criteria criteria = null;
		Long sourceInstancePKId = null;
		List<UniqueKeyDefinition> uniqueKeyDefinitions =  MetaDataUtil.getTableDefinitionByName(identifierTable).getUniqueKeys();
		// All columns of all unique keys are ANDed into one criteria. Values are read from the
		// first identifier row.
		for(UniqueKeyDefinition uniqueKeyDefinition : uniqueKeyDefinitions) {
			Row identifierRow = dataObject.getFirstRow(identifierTable);
			sourceInstancePKId = identifierRow.getLong(pkColumnName);
			for(String ukColumnName : uniqueKeyDefinition.getColumns()){
				Object criteriaValue = identifierRow.get(ukColumnName);
				if(criteriaValue!=null) {
					// HELPDESKID is left out of the match. Elsewhere it is overwritten with the
					// current helpdesk.
					if("HELPDESKID".equalsIgnoreCase(ukColumnName)) {
						continue;
					}
					ColumnDefinition columnDefinition = MetaDataUtil.getTableDefinitionByName(identifierTable).getColumnDefinitionByName(ukColumnName);
					boolean isFkAvailable = Boolean.FALSE;
					// A BIGINT column that is the first child column of an FK is replaced with the
					// mapped target id of its master entity.
					if("BIGINT".equalsIgnoreCase(columnDefinition.getDataType())) {
						List<ForeignKeyDefinition> fkList = MetaDataUtil.getTableDefinitionByName(identifierTable).getForeignKeyList();
						labelA:
						for(ForeignKeyDefinition foreignKeyDefinition : fkList) {
							if(foreignKeyDefinition.childColumnNames().get(0).equalsIgnoreCase(ukColumnName)) {
								isFkAvailable = Boolean.TRUE;
								String masterTableName = foreignKeyDefinition.getMasterTableName();
								String instanceEntityName = getEntityForIdentifierTable(masterTableName);
								if(instanceEntityName != null) {
									InstanceEntity instanceEntity = InstanceEntity.getEntity(instanceEntityName);
									criteriaValue = getTargetEntityIdForSourceEntityId(instanceEntity, (Long)criteriaValue);
								}
								else {
									// When no entity maps to the master table, the value is kept
									// only if the column has a DVH template. Otherwise it becomes
									// null and the column is left out below.
									if(DynamicValueHandlerRepositry.getDVHandlerTemplate(identifierTable,ukColumnName)==null) {
										criteriaValue = null;
									}
								}
								break labelA;
							}
						}
					}
					
					if (isFkAvailable && criteriaValue==null) {
						LOGGER.log(Level.SEVERE, " :: FK value for the master table is not present in any restored entities and no DVH handling is available for the table :: "
								+ identifierTable + " :: for unique column :: " + ukColumnName + " :: column value :: " + identifierRow.get(ukColumnName));
						continue;
					}
				}
				if(criteria == null)
				{
					criteria = new Criteria(Column.getColumn(identifierTable, ukColumnName), criteriaValue, QueryConstants.EQUAL);
				}
				else
				{
					criteria = criteria.and(new Criteria(Column.getColumn(identifierTable, ukColumnName), criteriaValue, QueryConstants.EQUAL));
				}
			}
		}

		DataObject targetInstanceDObj = DataAccessUtil.getInstance().get(QueryConstructor.get(identifierTable, criteria));
		if (targetInstanceDObj.containsTable(identifierTable)) 
		{
			String entityName = getEntityForIdentifierTable(identifierTable);//It is mapped to an entity and handled as an entity
			String apiEntityName = InstanceEntity.getEntity(entityName).getAPIEntityName();
			Long targetInstancePKId = targetInstanceDObj.getFirstRow(identifierTable).getLong(pkColumnName);
			// The mapping is recorded whenever a match is found, even if the record is then added
			// anyway. A later add replaces it.
			addOldVsNewIdForEntity(apiEntityName, sourceInstancePKId, targetInstancePKId, Boolean.FALSE);
			postEntitySearchOperation(InstanceEntity.getEntity(entityName), sourceInstancePKId, targetInstancePKId);
			// A true result from this hook means the record is still added as new.
			if(!canAddExistingEntityDObj(entityName, sourceInstancePKId, targetInstancePKId,dataObject))
			{
				LOGGER.log(Level.INFO, " ::  Already populated entity ids :: " + sourceInstancePKId + " : " + targetInstancePKId);
				return true;
			}
		}
		return false;
    }

	/**
	 * This method ensures that restored data object rows correctly reference valid parent records
	 * during DataObject based restore operations. Since IDs often differ between source and target
	 * instances, this method adjusts or replaces FK values and resolves dynamic values (DVH) so
	 * that rows do not violate referential integrity.
	 *
	 * <p>
	 * It walks through every table and row in DataObject and performs the following actions:
	 * </p>
	 *
	 * <ul>
	 *     <li><b>DVH Handling:</b>
	 *         If a column's value is a string and a {@code DynamicValueHandler} is configured,
	 *         the actual value is fetched from the handler (excluding AaaUser-based DVH refs).</li>
	 *
	 *     <li><b>FK Validation & Remapping:</b>
	 *         For numeric columns having FK definitions:
	 *         <ul>
	 *             <li>If the parent row exists in the DataObject → keep the value as is.</li>
	 *             <li>If not, try module-specific handling via {@code specialHandlingFKColumns()}.</li>
	 *             <li>If still not handled, map using {@code getTargetEntityIdForSourceEntityId()}.</li>
	 *             <li>If the master table maps to no entity and the column is nullable → set the FK value to null.</li>
	 *         </ul>
	 *     </li>
	 *
	 *     <li><b>HELPDESKID Auto-fix:</b>
	 *         If an {@code HELPDESKID} column exists, it is replaced with the current helpdesk ID.</li>
	 * </ul>
	 *
	 * @param dObject The DataObject that may contain references requiring DVH and FK correction.
	 * @throws Exception If FK lookup or DVH resolution fails.
	 */
	private void handleDVHAndFKIdColumns(DataObject dObject) throws Exception
	{
		String tableName;
		Object dvhTemplateObj = null;
		DVHandlerTemplate dvhTemplate =  null;
		DynamicValueHandler handler  =  null;
		Properties properties  =  null;
		
		List tableList = dObject.getTableNames();
		for (int k=0; k< tableList.size(); k++) {
			Row row;
			tableName = (String) tableList.get(k);
			// Dynamic tables are rebuilt into their target table first. The rows below are then
			// read under the target name.
			if(isDynamicTable(tableName))
			{
				reconstructDynamicTableRow(tableName, dObject);
				tableName = getDynamicTableName(tableName);
			}
			Iterator<Row> iterator = dObject.getRows(tableName);
			while(iterator.hasNext()) 
			{
				row = iterator.next();

				for(Object columnNameObj: row.getColumns()) 
				{
					String columnName = (String)columnNameObj;
					Object columnValue = row.get(columnName);

					if(columnValue==null) {
						continue;
					}

					// HELPDESKID is always set to the current helpdesk.
					if ("HELPDESKID".equalsIgnoreCase(columnName)) {
						row.set(columnName, MDHThreadLocal.getHelpdesk());
					}
					else if (columnValue instanceof String) 
					{
						dvhTemplateObj = DynamicValueHandlerRepositry.getDVHandlerTemplate(tableName, columnName);
						if(dvhTemplateObj!=null) {
							dvhTemplate = (DVHandlerTemplate) dvhTemplateObj;
							handler = dvhTemplate.getDynamicValueHandler();
							if(handler!=null) {
								handler.set(dObject);
								properties = dvhTemplate.getConfiguredAttributes();
								// DVH values are resolved only when configured attributes exist
								// and do not refer to AaaUser. Otherwise the string value is kept.
								if(properties!=null && !"AaaUser".equalsIgnoreCase(properties.getProperty("referred-table"))) {
									Object dvhValue = handler.getColumnValue(tableName, columnName, properties, columnValue.toString());
									row.set(columnName, dvhValue);
								}
							}
						}
					}
					else if(columnValue instanceof Number)
					{
						/**
						 * Check if the column FK present in the DataObject restore set if not we have to process and get the updated ID for the parent entity ID
						 */
						ForeignKeyDefinition foreignKeyDefinition = getFkDefinitionForColumn(tableName, columnName);
						if(foreignKeyDefinition != null) 
						{
							// An FK whose parent row is in this same DataObject is left alone.
							// constructDObjForTargetInstance relinks it.
							if(dObject.containsTable(foreignKeyDefinition.getMasterTableName()))
							{
								Criteria parentCriteria = new Criteria(Column.getColumn(foreignKeyDefinition.getMasterTableName(), foreignKeyDefinition.getFkRefColumns().get(0)), columnValue, QueryConstants.EQUAL);
								if(dObject.getRow(foreignKeyDefinition.getMasterTableName(), parentCriteria) != null)
								{
									continue;
								}
							}

							// A true hook result means the hook has already settled this column.
							if(specialHandlingFKColumns(tableName, columnName, foreignKeyDefinition, row)) 
							{
								continue;
							}
							
							String parentEntityName = getEntityForIdentifierTable(foreignKeyDefinition.getMasterTableName());
							// An unmapped parent id keeps its source value. The numeric value must
							// be a Long.
							if(parentEntityName != null) 
							{
								Long targetSetupId = getTargetEntityIdForSourceEntityId(InstanceEntity.getEntity(parentEntityName), (Long)columnValue);
								if(targetSetupId != null)
								{
									row.set(columnName, targetSetupId);
								}
							}
							else { 
								// When no entity maps to the master table, nullable columns are
								// set to null. Non-nullable columns keep the source value.
								ColumnDefinition columnDefinition = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName);
								if(columnDefinition.isNullable()) {
									row.set(columnName, null);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * This method is used for dynamic tables we have to take the target instance table definition and copy the data from source to the target object based on that
	 * Source instance rows should be deleted to support insertion of data
	 * 
	 * @param sourceDynamicTableName source instance table name to process for dynamic tables and the source instance data from the respective table
	 * @param dObject contains the data for restore operation
	 * @throws DataAccessException
	 */
	private void reconstructDynamicTableRow(String sourceDynamicTableName, DataObject dObject) throws DataAccessException 
	{
		// A true hook result skips the default rebuild.
		if(moduleHandlingDynamicTableRow(sourceDynamicTableName, dObject)) 
		{
			return;
		}
		String targetDynamicTableName 				= getDynamicTableName(sourceDynamicTableName);
		Iterator<Row> iterator 						= dObject.getRows(sourceDynamicTableName);
		Row sourceDynamicRow						= null;
		Row targetDynamicRow						= null;
		while(iterator.hasNext())
		{
			sourceDynamicRow						= iterator.next();
			// The new row takes the target table's columns. Source columns missing there are
			// dropped.
			targetDynamicRow						= new Row(targetDynamicTableName);
			for(Object sourceColumnObj : sourceDynamicRow.getColumns())
			{
				if(targetDynamicRow.getColumns().contains(sourceColumnObj)) {  //We are adding the data only if the column exists in the target so no match columns will skipped
					targetDynamicRow.set(sourceColumnObj.toString(), sourceDynamicRow.get(sourceColumnObj.toString()));
				}
			}
			// Each source row is replaced by its rebuilt copy.
			dObject.deleteRowIgnoreFK(sourceDynamicRow);
			dObject.addRow(targetDynamicRow);
		}
	}

	/**
	 * Restore a single identifier-based entity record via DO restore.
	 * It builds a target DataObject copy, adds rows to target DB, computes new PK id, and records old/new mapping.
	 *
	 * @param instanceEntity the instance-entity metadata describing the current entity layer being processed.
	 * @param dataObject a dataObject.
	 * @param pkColumnName a pkColumnName.
	 * @throws Exception if restore fails.
	 */
	private void restoreEntityDObj(InstanceEntity instanceEntity, DataObject dataObject, String pkColumnName) throws Exception
	{
		// Built outside the transaction, so an exception here is thrown before any rollback
		// handling.
		DataObject restoreDObj = constructDObjForTargetInstance(dataObject);
		String apiEntityName = instanceEntity.getAPIEntityName();
		TransactionManager transactionManager = null;
		Long sourceInstancePKId = null, targetInstancePKId = null;
		try 
		{
			transactionManager = ResourcesUtil.getInstance().getUserTransaction();
			transactionManager.begin();
			String identifierTable = (String) instanceEntity.getTableListForDObj().get(0);
			sourceInstancePKId = dataObject.getFirstRow(identifierTable).getLong(pkColumnName);
			DataObject targetInstanceDObj = ResourcesUtil.getInstance().add(restoreDObj);
			// The hook runs after the insert and before commit, inside the same transaction.
			preInvokeForEntityDObj(instanceEntity, restoreDObj);
			transactionManager.commit();
			
			// The mapping and success count are recorded only after commit.
			targetInstancePKId = targetInstanceDObj.getFirstRow(identifierTable).getLong(pkColumnName);
			addOldVsNewIdForEntity(apiEntityName,sourceInstancePKId,targetInstancePKId, Boolean.FALSE);	
			handleRestoreSummaryResponse(instanceEntity, "success");
			LOGGER.log(Level.INFO, " :: Entity DO for the entity  :: "+apiEntityName+" :: Old ID :: "+sourceInstancePKId +" :: Inserted sucussfully with the new ID :: " + targetInstancePKId);
		}
		catch (Exception e) 
		{
			LOGGER.log(Level.INFO, " :: !!! Entity DO adding failed for the entity !!! :: "+apiEntityName);
			LOGGER.log(Level.INFO, " :: !!! Failed Backup DataObject !!! :: "+dataObject);
			LOGGER.log(Level.INFO, " :: !!! Failed Restoring DataObject !!! :: "+restoreDObj);
			// The failure is reported with a null source id if it happens before the id is read.
			handleEntityAddFailed(instanceEntity, sourceInstancePKId);
			handleRestoreSummaryResponse(instanceEntity, "failure");
			handleRestoreFailureResponse(instanceEntity,sourceInstancePKId);
			e.printStackTrace();
			// Rolls back only a transaction that is still active. The original error is rethrown,
			// which ends the restore of this entity.
			if (transactionManager != null) 
			{
				try {
					if(transactionManager.getStatus() == javax.transaction.Status.STATUS_ACTIVE)
					{
						transactionManager.rollback();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
					throw e1;
				}
			}
			throw e;
		}
	}

	/**
	 * Record a failure response structure for DO restore failures.
	 *
	 * @param instanceEntity the instance-entity metadata describing the current entity layer being processed.
	 * @param sourceInstancePKId a sourceInstancePKId.
	 */
	private void handleRestoreFailureResponse(InstanceEntity instanceEntity,Long sourceInstancePKId) 
	{
		String instanceEntityName = instanceEntity.getInstanceEntityName();
		JSONObject responseObject = new JSONObject()
							.put("response_status", new JSONObject().put("messages", new JSONArray().put(new JSONObject().put("status_code", 4004)
																																.put("message", SDPAPIUtil.getI18NString("sdp.api.internalerror")))));
		// Failures are keyed by entity name, then by source id as a string. A null id becomes
		// "null", and a later failure with the same key replaces the earlier one.
		if(!instanceRestoreFailureResponse.has(instanceEntityName)) {
			instanceRestoreFailureResponse.put(instanceEntityName, new JSONObject().put(String.valueOf(sourceInstancePKId), responseObject));
		}
		else {
			instanceRestoreFailureResponse.getJSONObject(instanceEntityName).put(String.valueOf(sourceInstancePKId), responseObject);
		}
	}

	/**
	 * This method is used to update rows properly based on their type and on parent entity's mapping.
	 * <p> Ensures FK handling – fixes FK references in rows to point to the correct parent row in memory.
	 * PK columns are not copied; the source PK value is mapped to the new row's PK value for later FK lookups.
	 * HELPDESKID columns are set to the current helpdesk ID.
	 * Copies other values as-is.
	 *
	 * @param dataObject The input DataObject containing rows that need to be prepared for the target.
	 * @return A new DataObject containing the rows adjusted for the target instance, with FK and PK values corrected.
	 * @throws DataAccessException If there is an issue accessing rows or updating values in the DataObject.
	 * @throws MetaDataException   If columns or table metadata cannot be retrieved for processing FK/PK relationships.
	 * <p>
	 * This method walks through each row of each table in the sorted table order and rebuilds it with appropriate FK and PK remapping.
	 * It uses a helper method {@code getFkDefinitionForColumn()} to determine if a column is a foreign key
	 * and updates it to the newly generated PK from its referenced parent table.
	 */
	protected final DataObject constructDObjForTargetInstance(DataObject dataObject) throws DataAccessException, MetaDataException
	{
		Row sourceInstanceRowObj, targetInstanceRowObj;
		DataObject restoreDObjForTargetInstance = new WritableDataObject();
		
		HashMap<String,HashMap<String,HashMap<Object,Object>>> UVHMap= new HashMap<>();
		// Tables must arrive parents first, in the order sortTables gives. A parent's PK map has
		// to be filled before any child row looks up its FK column in it.
		for(Object tableObject : PersistenceUtil.sortTables(dataObject.getTableNames())) 
		{
			String tableName=(String) tableObject;
			String pkColumnName = ExportImportUtil.getInstance().getPKUVHColumnName(tableName);
			Iterator<Row> iterator = dataObject.getRows(tableName);
			while(iterator.hasNext()) 
			{
				sourceInstanceRowObj = iterator.next(); 
				targetInstanceRowObj = new Row(tableName);
				
				for(Object columnNameObject : sourceInstanceRowObj.getColumns()) 
				{
					String columnName = (String) columnNameObject;
					if(sourceInstanceRowObj.get(columnName) == null) {
						continue;
					}
					else if("HELPDESKID".equalsIgnoreCase(columnName)) {
						targetInstanceRowObj.set(columnName, MDHThreadLocal.getHelpdesk());
					}
					else if(columnName.equalsIgnoreCase(pkColumnName)) 
					{
						// Maps the source PK to whatever the new target row already holds in its
						// PK column. The source PK itself is never set on the target row. Child
						// rows read this map further down to swap a source FK value for the
						// parent's target-row value.
						if(!(UVHMap.containsKey(tableName)))
						{
							HashMap<Object,Object> oldIdVsUvhValuemap = new HashMap<>();
							oldIdVsUvhValuemap.put(sourceInstanceRowObj.get(columnName),  targetInstanceRowObj.get(columnName));
							
							HashMap<String, HashMap<Object, Object>> columnNameVsUvhMapping = new HashMap<>();
							columnNameVsUvhMapping.put(columnName,oldIdVsUvhValuemap);
							UVHMap.put(tableName, columnNameVsUvhMapping);
						}
						else //TABLE PRESENT
						{
							// Each table tracks a single PK column, so the inner map created above
							// for this table is the one for this column.
							UVHMap.get(tableName).get(columnName).put(sourceInstanceRowObj.get(columnName),  targetInstanceRowObj.get(columnName));
						}
					}
					else
					{
						/**
						 * We are first adding the source instance value as it is in the target instance row then update the value if needed for the FK columns
						 */
						targetInstanceRowObj.set(columnName, sourceInstanceRowObj.get(columnName));
						ForeignKeyDefinition foreignKeyDefinition = getFkDefinitionForColumn(tableName, columnName);
						if (foreignKeyDefinition != null) 
						{
							String parentTable = foreignKeyDefinition.getMasterTableName();
							String parentColumnName = foreignKeyDefinition.getFkRefColumns().get(0);

							// An FK whose source value has no entry in the parent map keeps the
							// source value copied above.
							if (UVHMap.containsKey(parentTable)) {
								if (UVHMap.get(parentTable).containsKey(parentColumnName)) {
									Object targetInstanceNewPkValue = UVHMap.get(parentTable).get(parentColumnName).get(sourceInstanceRowObj.get(columnName));
									if (targetInstanceNewPkValue != null) {
										targetInstanceRowObj.set(columnName, targetInstanceNewPkValue);
									}
								}
							} 
							else if (restoreDObjForTargetInstance.containsTable(parentTable)) {
								// The parent table may have no PK map but already hold built rows.
								// In that case the FK is pointed at the first parent row, so every
								// child in this DataObject links to that one row.
								Row parentRow = restoreDObjForTargetInstance.getFirstRow(parentTable);
								targetInstanceRowObj.set(columnName, parentRow.get(parentColumnName));
							}
							modifyEntityDObjColumnValue(parentTable, tableName, columnName, targetInstanceRowObj, sourceInstanceRowObj);
						}
					}
				}
				preInvokeForConstructTargetRow(tableName, targetInstanceRowObj,sourceInstanceRowObj);
				restoreDObjForTargetInstance.addRow(targetInstanceRowObj);
			}
		}
		return restoreDObjForTargetInstance;
	}
	
	/**
	 * This method will handle the UDF field replacing its old API name value with the new API name
	 * @param udfJSON
	 * @param apiURLPath
	 */
	private void handleUDFFields(JSONObject udfJSON, String apiURLPath) {
		JSONObject newUDFJSON = new JSONObject();
		String newUdfApiName;
		for(String oldUdfApiName : udfJSON.keySet()) {
			// Needs the UDF name map, which is filled as udf_field records are added. udf_field
			// must therefore be restored before entities that carry UDFs. UDF keys with no mapping
			// are dropped.
			newUdfApiName = getSpecialHandlingObject().containsKey("UDF_FIELDS_OLD_VS_NEW_API_NAME") ? ((Map<String, String>)getSpecialHandlingObject().get("UDF_FIELDS_OLD_VS_NEW_API_NAME")).get(oldUdfApiName) : null;
			if(newUdfApiName != null) {	
				// An attachment UDF is uploaded to apiURLPath + "/upload/<new name>" and replaced
				// by {"id": ...}. A failed upload sets the field to null.
				if(!udfJSON.isNull(oldUdfApiName) && udfJSON.get(oldUdfApiName) instanceof JSONObject && udfJSON.getJSONObject(oldUdfApiName).has("attachmentFilePath")) {
					JSONObject attachmentJSONObj = udfJSON.getJSONObject(oldUdfApiName);
					String contetntURl = apiURLPath+"/upload/"+newUdfApiName;
					attachmentJSONObj.put("content_url", contetntURl);
					Object attachmentResponse = handleAttachments(null, contetntURl, attachmentJSONObj);
					if(attachmentResponse == null) {
						newUDFJSON.put(newUdfApiName, JSONObject.NULL);
						continue;
					}
					attachmentJSONObj.clear();
					attachmentJSONObj.put("id", ((JSONObject)attachmentResponse).get("id"));
				}
				newUDFJSON.put(newUdfApiName, udfJSON.get(oldUdfApiName));
			}
		}
		
		// The object is rebuilt in place, so the enclosing record keeps the same object.
		udfJSON.clear();
		for(String key : newUDFJSON.keySet()) {
			udfJSON.put(key, newUDFJSON.get(key));
		}
	}
	
	/**
	 * This method handles an HTML field value: embedded inline images are uploaded to the target instance and
	 * their URLs replaced, and user mentions are remapped unless restoring to a similar setup.
	 * 
	 * @param instanceEntity
	 * @param description
	 * @param apiURLPath
	 */
	protected final String handleHTMLField(InstanceEntity instanceEntity, String description, String apiURLPath) 
	{
		// Inline images are handled before mentions. Mentions are left unchanged in similar-setup
		// restores.
		description = handleInlineImages(instanceEntity, description, apiURLPath);
		if(!isSimilarSetupRestoration)
		{
			description = handleUserMention(instanceEntity, description, apiURLPath);
		}
		return description;
	}
	
	/**
	 * Replace old user-mention IDs in HTML with the corresponding new IDs from the target instance.
	 *
	 * @param instanceEntity the instance-entity metadata.
	 * @param description a description.
	 * @param apiURLPath the apiURLPath.
	 * @return updated description.
	 */
	private String handleUserMention(InstanceEntity instanceEntity, String description, String apiURLPath) {
		
		Matcher matcher = ExportImportUtil.MENTION_USER_ID_PATTERN.matcher(description);
		StringBuilder modifiedHTMLBuffer = new StringBuilder();
		
		// Each mention id is replaced with the mapped orguser id. The mention type is kept.
		while(matcher.find()) {
			Long oldUserID = Long.parseLong(matcher.group(1));
			Long newUserID = getTargetEntityIdForSourceEntityId(InstanceEntity.getEntity("orguser"), oldUserID);
			if(newUserID == null) {
				continue;
			}
			String mentionType = matcher.group(2);
			matcher.appendReplacement(modifiedHTMLBuffer, Matcher.quoteReplacement("mention=\"" + newUserID + "\" mention-type=\"" + mentionType + "\""));
		}
		matcher.appendTail(modifiedHTMLBuffer);
		
		return modifiedHTMLBuffer.toString();
	}

	/**
	 * Detect inline <img src="..."> URLs pointing to backup content, upload them to target instance, and rewrite HTML to new
	 * content URL.
	 *
	 * @param instanceEntity the instance-entity metadata describing the current entity layer being processed.
	 * @param description a description.
	 * @param apiURLPath the apiURLPath.
	 * @return updated description.
	 */
	protected final String handleInlineImages(InstanceEntity instanceEntity,String description, String apiURLPath) 
	{
		Matcher matcher 						= ExportImportUtil.INLINE_IMAGE_URL_PATTERN.matcher(description);
		StringBuffer modifiedHTMBuffer 			= new StringBuffer();
		
		while(matcher.find()) {
			
			String inlineURL 					= matcher.group(1);
			// For example, "/api/v3/a/b" is read from the backup base plus "/a/b".
			String replacedInlineURL 			= inlineURL.replaceFirst("^/api/v3", "");
			
			String backupDirectoryPath 			= MDHThreadLocal.getAdditionalInfo("INSTANCE_LEVEL_BACKUP_RESTORE_PATH").toString();
			String inlineDirectoryPath 			= backupDirectoryPath+replacedInlineURL;
			
			File inlineFileDirectory 			= new File(inlineDirectoryPath);
			// Images that resolve outside the backup base, or are missing, stay unchanged in the
			// HTML.
			if(!isWithinDirectory(new File(backupDirectoryPath), inlineFileDirectory) || !inlineFileDirectory.exists())
			{
				LOGGER.log(Level.INFO, " ::: !!!! Respective inline file directory is not available at the path ::: " + inlineDirectoryPath);
				continue;
			}
			// Only the first file listed in the image directory is uploaded.
			File inlineImageFile 				= inlineFileDirectory.listFiles()[0];
			try 
			{
				String inlineImageUploadingEntityURL = null;
				// When the URL's entity is also its navigation parent, the last segment is dropped
				// before upload.
				if(EntityLocator.getURIParseResult(apiURLPath).navigationInfo != null && EntityLocator.getURIParseResult(apiURLPath).entity.getName().equalsIgnoreCase(EntityLocator.getURIParseResult(apiURLPath).navigationInfo.getParentEntity().getName()) ) {
					inlineImageUploadingEntityURL = apiURLPath.substring(0, apiURLPath.lastIndexOf("/"));
				}
				else 
				{
					inlineImageUploadingEntityURL = apiURLPath;
				}
				// A trailing "/<digits>" is removed and "/images" appended. For example, "/x/12"
				// becomes "/x/images".
				EntityOrRelationshipResponse entityOrRelationshipResponse 	= InlineImageUtil.getInstance().uploadImage(RegExUtils.replaceAll(inlineImageUploadingEntityURL, ENTITY_SUB_DIRECTORY_ENDS_WITH_DIGIT_PATTERN_WITH_SLASH, "")+"/images",
																		inlineImageFile, MDHThreadLocal.getUserId());
				// With no upload data, or on an exception, the original tag stays, because
				// appendTail copies unreplaced text.
				if(entityOrRelationshipResponse.getData() != null) {
					String uploadedInlineURL 									= ((JSONObject)entityOrRelationshipResponse.getData()).getString("content-url");
					matcher.appendReplacement(modifiedHTMBuffer, "<img src=\"" + uploadedInlineURL + "\"");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		matcher.appendTail(modifiedHTMBuffer);
		
		return modifiedHTMBuffer.toString();
	}
	
	/**
	 * Checks whether the given file resolves to a location inside the given base directory.
	 */
	private static boolean isWithinDirectory(File baseDirectory, File file) {
		try {
			// Canonical paths resolve ".." and symbolic links. An IOException counts as outside
			// the base.
			return file.getCanonicalFile().toPath().startsWith(baseDirectory.getCanonicalFile().toPath());
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	protected final void removeColumnDetailsFromMetaDataForImport(String dynamicTableName, List<String> columnAllowedInRestoreList) throws MetaDataException
	{
		ExportImportUtil.getInstance().removeColumnDetailsFromMetaData(dynamicTableName, columnAllowedInRestoreList, getSpecialHandlingObject());
	}
	
	protected final void addColumnDetailsToMetaDataForImport() throws MetaDataException
	{
		ExportImportUtil.getInstance().addColumnDetailsToMetaData(getSpecialHandlingObject());
	}

	protected final static Long getTargetEntityIdForSourceEntityId(InstanceEntity instanceEntity ,Long sourceEntityId) {
		String apiEntityName = instanceEntity.getAPIEntityName();
		// In a similar-setup restore, entities marked as skipped keep their source id. Otherwise
		// the id comes from the map, or null if unmapped.
		if(instanceEntity.getIsSkippedForSameInstanceRestoration() && isSimilarSetupRestoration) {
			return sourceEntityId;
		}
		else if(oldVsNewIdForRestoringEntity.containsKey(apiEntityName)) {
			return oldVsNewIdForRestoringEntity.get(apiEntityName).get(sourceEntityId);
		}
		return null;
	}
	
	/**
	 * Clears only the id map. The special-handling map, summary and failure responses are kept.
	 */
	protected final static void clearSourceVsTargetIdMap() {
		oldVsNewIdForRestoringEntity.clear();
	}
	
	protected final static String getEntityForIdentifierTable(String identifierTable) {
		Object entityObject = InstanceEntity.getTableNameVsEntity().get(identifierTable);
		// A table maps to one entity name or to a list of them. From a list, the first entity that
		// already has mappings is used; if none has, null is returned.
		if(entityObject instanceof String) {
			return (String) entityObject;
		}
		else if(entityObject instanceof List) {
			List<String> entityList = (List<String>) entityObject;
			for(String entityName : entityList) {
				if(oldVsNewIdForRestoringEntity.containsKey(entityName)) {
					return entityName;
				}
			}
		}
		return null;
	}
	
	protected void beforeEntityRestore() throws Exception {
	}

	protected void afterEntityRestore() 
	{
	}
	
	protected void preInvokeForEntityDObj (InstanceEntity instanceEntity, DataObject targetInstanceDObj) throws Exception
	{
	}
	
	protected void modifyEntityDObjColumnValue(String parentTableName, String childTableName, String columnName, 
			Row targetInstanceRowObj, Row sourceInstanceRowObj) throws DataAccessException
	{
	}
	
	/**
	 * On the list path, true drops the record, and only top-level records are passed. On the
	 * get_all path the return value is ignored.
	 */
	protected boolean preInvokeForEntityJSON (InstanceEntity instanceEntity, JSONObject backupEntityJSON) {
		return Boolean.FALSE;
	}
	
	protected void postInvokeForEntityJSON (InstanceEntity instanceEntity, Long sourceInstanceEntityId,Long targetInstanceEntityId,
			String apiURL, JSONObject fetchedEntityJSON) 
	{
	}
	
	/**
	 * True skips reference and id handling for this field.
	 */
	protected boolean modifyEntityJSONFieldValue(String fieldName, InstanceEntity instanceEntity, InstanceEntity parentInstanceEntity, JSONObject entityJSON, String apiURLPath)
	{
		return false;
	}
	
	protected void invokeUpdateAPIForEntity(String updateOperationaName) throws Exception
	{
	}
	
	protected void postEntitySearchOperation(InstanceEntity instanceEntity,Long oldEntityID, Long newEntityID) {
	}
	
	protected void preInvokeForAPIAdd(CRUDAPICallBuilder addAPICallBuilder, Long sourceInstanceEntityId, JSONObject restoreJSON, String apiURL) throws Exception {
	}
	
	protected void postInvokeForEntityWithSubEntitiesAdded(InstanceEntity instanceEntity, Long sourceEntityID, Long targetInstanceEntityId, 
			JSONObject restoreJSONObject) throws Exception
	{
	}
	
	/**
	 * True makes a matched DO record be added anyway. False reuses the existing match.
	 */
	protected boolean canAddExistingEntityDObj(String entityName,Long sourceInstancePKId, Long targetInstancePKId,DataObject dataObject) throws DataAccessException
	{
		return Boolean.FALSE;
	}
	
	protected void preInvokeForDeletingDObjEntities(DataObject dataObject) throws Exception
	{
	}
	
	/**
	 * Receives the mutable id list right before the bulk delete. Changes to it go into the
	 * request.
	 */
	protected void preinvokeForEntityDelete(List<Long> entityIdsToBeDeleted) throws Exception
	{
	}
	
	protected void modifyQueryForPrePopulatedEntities(SelectQuery selectQuery) {
	}
	
	protected boolean moduleHandlingDynamicTableRow(String sourceDynamicTableName, DataObject dObject) {
		return Boolean.FALSE;
	}
	
	protected void preInvokeForConstructTargetRow(String tableName, Row targetInstanceRowObj, Row sourceInstanceRowObj) {
	}
	
	/**
	 * By default the source name is kept, and it is used as the table to read rebuilt rows from.
	 */
	protected String getDynamicTableName(String sourceDynamicTableName) {
		return sourceDynamicTableName;
	}
	
	protected boolean isDynamicTable(String tableName) throws DataAccessException, Exception {
		return Boolean.FALSE;
	}
	
	protected boolean specialHandlingFKColumns(String tableName, String columnName, ForeignKeyDefinition foreignKeyDefinition, Row sourceInstanceRow) throws Exception {
		return Boolean.FALSE;
	}
	
	protected void speicalHandlingBackupDataObject(DataObject dObject) throws Exception {
		
	}
	
	protected void handleEntityAddFailed(InstanceEntity instanceEntity, Long sourceInstanceEntityId) throws Exception {
		
	}
	
}
