/*
 * Runs one file import. importDataFromFile reads a header line and then each data row from an
 * ImportFileReader, and calls processEntity once per listed entity for every row. processEntity
 * has the ImportAgent map the row to JSON and picks add, update, delete-then-add or skip from the
 * client's import_action. It then checks permission and calls the SDPAPIUtil add, update or delete
 * API. Each outcome goes to the Results or Failed Records sheet of a workbook built by the agent,
 * and per-operation counters feed the returned status. Permission answers are cached in the three
 * id maps and reused for every row this instance handles.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.loadbalancer.AELoadbalancerUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONObject;

public class ProcessMappedFields {

    /**
     * Client request. The keys read from it are import_module, import_entity, import_action,
     * mappings, and the optional parentEntity and parentEntityId.
     */
    private JSONObject inputFromClient;
    protected Logger logger;
    private ImportAgent importAgent;
    private Entity entity;
    private String module;
    private Boolean skipAuthorization;
    private Long userId;
    private Boolean skipBasicValidation;
    private Boolean fromClient;
    private Boolean isImport;
    private Boolean validationNeeded;
    private Boolean trackKeys;
    /**
     * Permission answers keyed by parent id, or by the record id when there is no request path,
     * with one map per operation. isAuthorizedForEntityOperation fills them, and they are never
     * cleared.
     */
    protected HashMap<Long, Boolean> idToPermissionsMapForAdd;
    protected HashMap<Long, Boolean> idToPermissionsMapForUpdate;
    protected HashMap<Long, Boolean> idToPermissionsMapForDelete;
    /**
     * Set only when load balancing is enabled. It is used to register the results directory for
     * syncing to secondary servers.
     */
    private AeSdpBridgeInterface sdpBridge = null;

    public ProcessMappedFields(JSONObject identifiers, Long partitionId, ImportAgent importAgent) throws Exception {
        logger = Logger.getLogger(ProcessMappedFields.class.getName());
        // These flags are passed unchanged to every SDPAPIUtil call. With skipAuthorization on,
        // permission is instead checked by isAuthorizedForEntityOperation before each call.
        skipAuthorization = true;
        skipBasicValidation = false;
        fromClient = false;
        isImport = true;
        validationNeeded = true;
        trackKeys = true;
        idToPermissionsMapForAdd = new HashMap<>();
        idToPermissionsMapForUpdate = new HashMap<>();
        idToPermissionsMapForDelete = new HashMap<>();
        this.inputFromClient = identifiers;
        // The module name becomes a directory segment of the results path, so it is passed through
        // removeDirectoryTraversalChars first.
        this.module = SecurityUtil.getInstance().removeDirectoryTraversalChars(identifiers.optString(ImportConstants.IMPORT_MODULE));
        this.importAgent = importAgent;
        this.entity = Entity.getByName(identifiers.optString("import_entity"));
        // The partitionId argument is kept as userId. processEntity later passes it to the API
        // calls as their partition id.
        this.userId = partitionId;
    }

    /**
     * The reader's first line is taken as the header, and its cells are the column names used by
     * later cell lookups and by both result sheets. Returns status plus a message object in which
     * every count is a string.
     */
    public JSONObject importDataFromFile(Long impHistoryId, ImportFileReader fileReader, ArrayList<String> entityList) throws Exception {
        Vector headerVector = new Vector();
        headerVector.addAll(fileReader.getAllFieldsInLine());
        // This millisecond timestamp names the run's results folder. It is also returned as
        // results.
        String resultName = Long.toString(System.currentTimeMillis());
        // A helpdesk id of -1 maps to the folder esm_dir; any other id is its own folder name. The
        // full path is server.dir/ImportResults/<folder>/<module>/<timestamp>.
        String path = (MDHThreadLocal.getHelpdesk().longValue() == -1L) ? "esm_dir" : MDHThreadLocal.getHelpdesk().toString();
        File resultsDir = new File(System.getProperty("server.dir") + File.separator + "ImportResults" + File.separator + path + File.separator + this.module + File.separator + resultName);
        resultsDir.mkdirs();
        // With load balancing on, the whole ImportResults tree is registered for watching and
        // secondaries are told to register the new folder. A failure here is only printed, and the
        // import carries on.
        if (AELoadbalancerUtil.getInstance().isEnabled()) {
            try {
                sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                Path pathToRegisterInWatchDirectory = new File(System.getProperty("server.dir") + File.separator + "ImportResults").toPath();
                sdpBridge.registerAll(pathToRegisterInWatchDirectory);
                sdpBridge.addFileSyncEntryForAllSecondary(resultsDir.toString(), "REGISTER_DIRECTORY", false, false);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // The agent creates both sheets, and they are fetched below by the same two names.
        WritableWorkbook wworkbook = this.importAgent.createResultsFile(headerVector, resultsDir, entityList, "Results", "Failed Records");
        WritableSheet resultWorkbook = wworkbook.getSheet("Results");
        WritableSheet failedSheet = wworkbook.getSheet("Failed Records");
        Vector impDataVector = null;
        Long failureCount = Long.valueOf(0L);
        Long emptyRows = Long.valueOf(0L);
        Long totalRecords = Long.valueOf(0L);
        Long totalAddedRecords = Long.valueOf(0L);
        Long updatedRecords = Long.valueOf(0L);
        Long ignoredRecords = Long.valueOf(0L);
        Long deletedAddRecords = Long.valueOf(0L);
        Long totalAffectedRecords = Long.valueOf(0L);
        Long newRecordsThatHaveBeenIgnored = Long.valueOf(0L);
        // The outer loop lets a failure inside the row loop be logged and skipped with continue.
        // The method leaves the loop only by returning after end of file, or by throwing from the
        // workbook write.
        while (true) {
            try {
                while (true) {
                    impDataVector = null;
                    try {
                        impDataVector = fileReader.getAllFieldsInLine();
                    } catch (EOFException fileIO) {
                        break;
                    } catch (Exception e) {
                        totalRecords = Long.valueOf(totalRecords.longValue() + 1L);
                        impDataVector = new Vector();
                        impDataVector.add("Unable to parse the row " + totalRecords + "from file");
                        this.importAgent.insertFailedData(headerVector, impDataVector, "exception while fetching data", failedSheet);
                        failureCount = Long.valueOf(failureCount.longValue() + 1L);
                        continue;
                    }
                    totalRecords = Long.valueOf(totalRecords.longValue() + 1L);
                    // Rows whose cells are all empty strings only raise totalRecords and
                    // emptyRows.
                    if (isEmptyRow(impDataVector)) {
                        emptyRows = Long.valueOf(emptyRows.longValue() + 1L);
                        continue;
                    }
                    // Each non-empty row is imported once per entity in entityList. For example,
                    // 10 rows and 2 entities make 20 processEntity calls and give
                    // totalAffectedRecords 20.
                    for (int i = 0; i < entityList.size(); i++) {
                        Boolean isSuccess = true;
                        JSONObject result = processEntity(Entity.getByName(entityList.get(i)), impHistoryId, this.userId, headerVector, impDataVector);
                        totalAffectedRecords = Long.valueOf(totalAffectedRecords.longValue() + 1L);
                        // The operation label from processEntity decides which counter grows. Only
                        // ImportFailed sends the row to Failed Records with the result's error
                        // text; every other outcome is written to Results.
                        switch (result.optString("operation")) {
                            case "ImportFailed":
                                isSuccess = false;
                                failureCount = Long.valueOf(failureCount.longValue() + 1L);
                                break;
                            case "IgnoreDuplicate":
                                ignoredRecords = Long.valueOf(ignoredRecords.longValue() + 1L);
                                break;
                            case "IgnoreNew":
                                newRecordsThatHaveBeenIgnored = Long.valueOf(newRecordsThatHaveBeenIgnored.longValue() + 1L);
                                break;
                            case "Delete And Add":
                                deletedAddRecords = Long.valueOf(deletedAddRecords.longValue() + 1L);
                                break;
                            case "ADD":
                                totalAddedRecords = Long.valueOf(totalAddedRecords.longValue() + 1L);
                                break;
                            case "Update":
                                updatedRecords = Long.valueOf(updatedRecords.longValue() + 1L);
                                break;
                            default:
                                break;
                        }
                        if (isSuccess.booleanValue()) {
                            this.importAgent.insertResults(headerVector, impDataVector, result, resultWorkbook);
                            continue;
                        }
                        this.importAgent.insertFailedData(headerVector, impDataVector, result.getString("error"), failedSheet);
                    }
                }
            } catch (Exception e) {
                this.logger.log(Level.SEVERE, "Error trace..", e);
                // impDataVector here is the row being handled when the exception hit.
                this.importAgent.insertFailedData(headerVector, impDataVector, "error occurred during input data construction ", failedSheet);
                failureCount = Long.valueOf(failureCount.longValue() + 1L);
                // record the faulty row and go on reading the rest of the file
                continue;
            }
            // The workbook is closed even when writing fails, and a write failure propagates to
            // the caller.
            try {
                wworkbook.write();
            } finally {
                wworkbook.close();
            }
            // Example: 20 affected and 3 failed gives success 17 and partial_success. No failures
            // gives success. Failures with no successful results gives failure.
            Long successCount = Long.valueOf(totalAffectedRecords.longValue() - failureCount.longValue());
            String status = "";
            if (failureCount.longValue() > 0L && successCount.longValue() > 0L) {
                status = "partial_success";
            } else if (failureCount.longValue() > 0L) {
                status = "failure";
            } else {
                status = "success";
            }
            JSONObject resultObject = new JSONObject();
            resultObject.put("results", resultName);
            resultObject.put("total_records", Long.toString(totalAffectedRecords.longValue()));
            resultObject.put("success", Long.toString(successCount.longValue()));
            resultObject.put("failed", Long.toString(failureCount.longValue()));
            resultObject.put("added", Long.toString(totalAddedRecords.longValue()));
            resultObject.put("deleteAndAdded", Long.toString(deletedAddRecords.longValue()));
            resultObject.put("updated", Long.toString(updatedRecords.longValue()));
            resultObject.put("ignored", Long.toString(ignoredRecords.longValue()));
            resultObject.put("ignoredNew", Long.toString(newRecordsThatHaveBeenIgnored.longValue()));
            JSONObject finalObject = new JSONObject();
            finalObject.put("status", status);
            finalObject.put("message", resultObject);
            return finalObject;
        }
    }

    /**
     * True only when every cell equals the empty string. A zero-length row counts as empty, while
     * a null cell counts as content.
     */
    private boolean isEmptyRow(Vector impDataVector) {
        boolean INVALID = true;
        for (int cnt = 0; cnt < impDataVector.size(); cnt++) {
            if (!"".equals(impDataVector.get(cnt))) {
                INVALID = false;
                break;
            }
        }
        return INVALID;
    }

    /**
     * Never throws. Every problem becomes an ImportFailed result carrying an error message, and
     * success results carry entityID, referenceID, entity and operation.
     */
    private JSONObject processEntity(Entity entity, Long impHistoryId, Long partitionId, Vector headerVector, Vector impDataVector) {
        try {
            // The agent is told the current entity before any of the agent calls that follow.
            this.importAgent.setEntity(entity);
            String impAct = this.inputFromClient.optString("import_action");
            int importAction = 1;
            if (!"".equals(impAct)) {
                // A non-numeric import_action throws NumberFormatException. The outermost catch
                // turns it into a failed row.
                importAction = Integer.parseInt(impAct);
            }
            Properties colMap = null;
            String parentEntity = null;
            Long parentId = null;
            Boolean isSubEntity = Boolean.valueOf(ImportUtil.getInstance().isSubEntity(this.module, entity.getName()));
            // For sub-entities, a non-empty parentEntity or parentEntityId in the request wins.
            // Otherwise each value is read from the row cell mapped to parent_entity or
            // parent_entity_id.
            if (isSubEntity.booleanValue()) {
                colMap = convertJsonToColMap((JSONObject) this.inputFromClient.get("mappings"));
                parentEntity = this.inputFromClient.optString("parentEntity").equals("") ? ImportUtil.getInstance().getCellValueFromRow(headerVector, colMap.getProperty("parent_entity"), impDataVector) : this.inputFromClient.optString("parentEntity");
                String parentID = this.inputFromClient.optString("parentEntityId").equals("") ? ImportUtil.getInstance().getCellValueFromRow(headerVector, colMap.getProperty("parent_entity_id"), impDataVector) : this.inputFromClient.optString("parentEntityId");
                // A parent id that is present but not a number fails the row with Invalid Parent
                // ID. A null id leaves parentId null.
                if (parentID != null)
                    try {
                        parentId = Long.valueOf(Long.parseLong(parentID));
                    } catch (Exception e) {
                        return getImportFailureResult("Invalid Parent ID");
                    }
            }
            String reqPath = null;
            // The field mappings come from mappings.<entity> and the default values from
            // mappings.<entity>_default_values. An absent object gives empty Properties.
            Properties templateFields = convertJsonToColMap(this.inputFromClient.optJSONObject("mappings").optJSONObject(entity.getName()));
            Properties defaultMappings = convertJsonToColMap(this.inputFromClient.optJSONObject("mappings").optJSONObject(entity.getName() + "_default_values"));
            try {
                // A sub-entity with no request path fails as invalid parent details, and so does
                // any exception while building the path.
                reqPath = this.importAgent.getReqPathForImport(entity, parentEntity, parentId, templateFields, headerVector, impDataVector);
                if (isSubEntity.booleanValue() && reqPath == null)
                    return getImportFailureResult("Parent details are invalid");
            } catch (Exception e) {
                return getImportFailureResult("Parent details are invalid");
            }
            JSONObject input_data = this.importAgent.getInputData(parentEntity, parentId, entity, templateFields, headerVector, impDataVector, reqPath);
            // entityID is the existing record the agent matches, or null when nothing matches.
            // refEntityId is the row's own id, which optLong gives as 0 when absent.
            Long entityID = this.importAgent.getEntityId(entity, input_data, impHistoryId);
            Long refEntityId = Long.valueOf(input_data.optLong("id"));
            EntityOperation entityOperation = null;
            // With a match, action 5 stops here as IgnoreDuplicate; with no match, action 2 stops
            // as IgnoreNew. Example: action 2 with entityID 57 goes on to update, while action 2
            // with null ends here.
            if (importAction == 5 && entityID != null) {
                return getImportSuccessResult(entityID, refEntityId, entity.getName(), "IgnoreDuplicate");
            }
            if (importAction == 2 && entityID == null)
                return getImportSuccessResult(entityID, refEntityId, entity.getName(), "IgnoreNew");
            try {
                Boolean addReferenceToDB = Boolean.valueOf(false);
                String operation = "ADD";
                // Delete-and-add first removes the matched record under its own DELETE permission
                // check. A failed delete ends the row; otherwise the agent runs its post-delete
                // work and the add below recreates the record.
                if (importAction == 4 && entityID != null) {
                    entityOperation = EntityOperation.DELETE;
                    operation = "Delete And Add";
                    if (!isAuthorizedForEntityOperation(entityID, reqPath, entityOperation, input_data))
                        return getImportFailureResult("user is unauthorized to " + entityOperation + " " + entity.getName());
                    APIRequest apiRequest = SDPAPIUtil.invokeDeleteAPI(entity.getName(), entityID, reqPath, partitionId, Boolean.valueOf(this.skipAuthorization), Boolean.valueOf(this.skipBasicValidation), Boolean.valueOf(this.fromClient), null);
                    APIResult apiResult = new APIResult(apiRequest.er);
                    JSONObject deleteResult = getImportResult(apiResult, entityOperation, input_data, entity.getName(), addReferenceToDB.booleanValue(), impHistoryId, operation);
                    if (deleteResult.optString("operation") == "ImportFailed")
                        return deleteResult;
                    this.importAgent.postDeleteOperations(refEntityId, entityID, entity.getName());
                }
                // Update happens only for actions 2 and 3 with a match. Every other path adds a
                // new record, including action 1 with a match and action 4 after its delete.
                boolean update = (entityID != null && (importAction == 3 || importAction == 2));
                if (update) {
                    entityOperation = EntityOperation.UPDATE;
                    operation = "Update";
                } else {
                    entityOperation = EntityOperation.ADD;
                    // Added records are linked to this import history through addReferenceToDB,
                    // except entities in the Admin group.
                    addReferenceToDB = Boolean.valueOf(true);
                    if (entity.getEntityGroup() != null && entity.getEntityGroup().equals("Admin"))
                        addReferenceToDB = Boolean.valueOf(false);
                }
                // This check runs after any delete, so delete-and-add needs both DELETE and ADD
                // permission.
                if (!isAuthorizedForEntityOperation(entityID, reqPath, entityOperation, input_data))
                    return getImportFailureResult("user is unauthorized to " + entityOperation + " " + entity.getName());
                // The agent may reshape the JSON and apply defaultMappings before the API call.
                // The unmodified input_data is still what getImportResult reads the reference id
                // from.
                JSONObject tempInputJSON = this.importAgent.preProcessDataBeforeImport(entity.getName(), input_data, entityOperation, entityID, defaultMappings);
                APIRequest apires = null;
                // The add and update calls take the same flags, plus the agent's
                // retrospective-import setting.
                if (update) {
                    apires = SDPAPIUtil.invokeUpdateAPI(entity.getName(), entityID, reqPath, tempInputJSON, partitionId, Boolean.valueOf(this.skipAuthorization), Boolean.valueOf(this.skipBasicValidation), Boolean.valueOf(this.trackKeys), Boolean.valueOf(this.fromClient), null, Boolean.valueOf(this.isImport), Boolean.valueOf(this.importAgent.isRetrospectiveImport()), Boolean.valueOf(this.validationNeeded));
                } else {
                    apires = SDPAPIUtil.invokeAddAPI(entity.getName(), reqPath, tempInputJSON, partitionId, Boolean.valueOf(this.skipAuthorization), Boolean.valueOf(this.skipBasicValidation), Boolean.valueOf(this.trackKeys), Boolean.valueOf(this.fromClient), null, Boolean.valueOf(this.isImport), Boolean.valueOf(this.importAgent.isRetrospectiveImport()), Boolean.valueOf(this.validationNeeded));
                }
                APIResult apiResult = new APIResult(apires.er);
                return getImportResult(apiResult, entityOperation, input_data, entity.getName(), addReferenceToDB.booleanValue(), impHistoryId, operation);
            } catch (SDPAPIException e) {
                if (e.getMessage() != null)
                    return getImportFailureResult(e.getMessage());
                return getImportFailureResult("Parent details are invalid");
            } catch (Exception e) {
                if (e.getMessage() != null)
                    return getImportFailureResult(e.getMessage());
                return getImportFailureResult("exception while performing " + entityOperation);
            }
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                return getImportFailureResult(ex.getMessage());
            return getImportFailureResult("error due to invalid data ");
        }
    }

    /**
     * Agents without dynamic roles pass every check. Otherwise the agent's answer is cached per
     * operation under a parent id, so rows that share a parent are checked only once per
     * operation.
     */
    private boolean isAuthorizedForEntityOperation(Long entityID, String reqPath, EntityOperation entityOperation, JSONObject input_data) throws Exception {
        if (!this.importAgent.getHasDynamicRolesForEntityOperations())
            return true;
        Long parentID;
        // With no request path, the record id is the key. Otherwise the third segment of the path
        // is used: for /parent/42/child, split gives empty, parent, 42, child, so the key is 42.
        if (reqPath == null) {
            parentID = entityID;
        } else {
            parentID = Long.valueOf(reqPath.split("/")[2]);
        }
        // An add with neither path nor record would have a null key. It is never read from or
        // written to the cache and is asked of the agent every time.
        boolean standAloneEntityAdd = (reqPath == null && entityID == null);
        if (!standAloneEntityAdd && entityOperation == EntityOperation.ADD && this.idToPermissionsMapForAdd.containsKey(parentID))
            return this.idToPermissionsMapForAdd.get(parentID).booleanValue();
        if (entityOperation == EntityOperation.UPDATE && this.idToPermissionsMapForUpdate.containsKey(parentID))
            return this.idToPermissionsMapForUpdate.get(parentID).booleanValue();
        if (entityOperation == EntityOperation.DELETE && this.idToPermissionsMapForDelete.containsKey(parentID))
            return this.idToPermissionsMapForDelete.get(parentID).booleanValue();
        Boolean isAuthorized = this.importAgent.isAuthorizedForEntityOperation(entityOperation, parentID, entityID, input_data);
        if (!standAloneEntityAdd && entityOperation == EntityOperation.ADD) {
            this.idToPermissionsMapForAdd.put(parentID, isAuthorized);
        } else if (entityOperation == EntityOperation.UPDATE) {
            this.idToPermissionsMapForUpdate.put(parentID, isAuthorized);
        } else if (entityOperation == EntityOperation.DELETE) {
            this.idToPermissionsMapForDelete.put(parentID, isAuthorized);
        }
        return isAuthorized.booleanValue();
    }

    /**
     * Any status other than 200 or 201 fails the row, with the response_status JSON text as its
     * message. A successful DELETE returns an empty object, which processEntity treats as not
     * failed.
     */
    private JSONObject getImportResult(APIResult apiResult, EntityOperation entityOperation, JSONObject inputJSON, String entityName, boolean addRefToDB, Long impHistoryId, String operation) {
        JSONObject responseJSON = apiResult.getResultJSON(entityOperation);
        if (apiResult.getFinalHttpStatusCode(entityOperation) != 200 && apiResult.getFinalHttpStatusCode(entityOperation) != 201)
            return getImportFailureResult(responseJSON.optJSONObject("response_status").toString());
        if (entityOperation == EntityOperation.DELETE)
            return new JSONObject();
        // Once response_status is removed, the first key left is read as the record holder, and
        // its id string is parsed into recordId.
        responseJSON.remove("response_status");
        Long recordId = Long.valueOf(Long.parseLong((String) responseJSON.getJSONObject(responseJSON.keys().next()).get("id")));
        Long referenceID = Long.valueOf(0L);
        // referenceID is the id from the input row when present, and otherwise the new record's
        // own id.
        if (inputJSON.has("id")) {
            referenceID = Long.valueOf(inputJSON.getLong("id"));
        } else {
            referenceID = recordId;
        }
        if (addRefToDB) {
            // For option, the stored reference uses the entity or relation name from the ADD
            // result bean instead of the literal option.
            if ("option".equals(entityName))
                entityName = ((EntityBeanObject) (apiResult.getResultJSON(EntityOperation.ADD)).get("option")).getEntityOrRelationName();
            ImportUtil.getInstance().addReferenceToDB(recordId, referenceID, entityName, impHistoryId);
        }
        return getImportSuccessResult(recordId, referenceID, entityName, operation);
    }

    private JSONObject getImportSuccessResult(Long recordId, Long referenceID, String entityName, String status) {
        JSONObject output = new JSONObject();
        output.put("entityID", recordId);
        output.put("referenceID", referenceID);
        output.put("entity", entityName);
        output.put("operation", status);
        return output;
    }

    /**
     * Failure results carry only operation and error. importDataFromFile writes the error text to
     * Failed Records.
     */
    private JSONObject getImportFailureResult(String errorMsg) {
        JSONObject output = new JSONObject();
        output.put("operation", "ImportFailed");
        output.put("error", errorMsg);
        return output;
    }

    /**
     * A null object gives empty Properties. Each value is stored through String.valueOf, so
     * numbers and nested objects are kept as their text.
     */
    private Properties convertJsonToColMap(JSONObject columnsMap) {
        Properties p = new Properties();
        if (columnsMap != null) {
            Iterator it = columnsMap.keys();
            while (it.hasNext()) {
                String key = it.next().toString();
                p.setProperty(key, String.valueOf(columnsMap.get(key)));
            }
        }
        return p;
    }
}
