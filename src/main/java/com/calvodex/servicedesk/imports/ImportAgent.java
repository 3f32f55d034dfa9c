/*
 * Declares the steps a module's import runs through for each row: setup, mapping cells to JSON,
 * resolving the row's record and its references, pre-processing before the API call,
 * authorisation, and writing result sheets. initialise must come first, because implementations
 * keep the client input and user for the later calls.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONObject;

public interface ImportAgent {

    void initialise(JSONObject inputFromClient, Long userId) throws Exception;

    String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId) throws Exception;

    void constructInputJsonFromMappings(JSONObject inputJSON, String cellValue, Field field) throws Exception;

    void constructUDFInputJsonFromMappings(JSONObject udfInputJSON, String cellValue, DynamicField field);

    Long getEntityId(Entity entity, JSONObject inputJSON, Long impHistoryId);

    JSONObject getRuleToSearchEntity(Entity entity, JSONObject inputJSON);

    Long getRefEntityId(Entity referEntity, JSONObject referEntityJSON, String reqPath) throws Exception;

    Long createRefEntityAndGetId(Entity referEntity, JSONObject referEntityJSON) throws Exception;

    JSONObject getRuleToSearchReferEntity(Entity referEntity, JSONObject referEntityJSON) throws Exception;

    Map<String, String> getReferEntityUniqueFieldMap() throws Exception;

    JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, String reqPath, Long entityID) throws Exception;

    LinkedHashMap<String, String> finaliseEntitiesListForUser(Map<String, String> userAllowedEntities);

    Boolean isAuthorizedToViewImportWizard() throws Exception;

    Boolean isAuthorizedForEntityOperation(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception;

    /**
     * Returns an empty list by default; together with the default below, this makes
     * DefaultImportAgent allow every operation unless an override returns roles.
     */
    default ArrayList getActualRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        return new ArrayList();
    }

    /**
     * Returns an empty list by default; isAuthorizedForEntityOperation compares it with the user's
     * actual roles.
     */
    default ArrayList getAllowedRolesOrPermissionsForCUD(EntityOperation entityOperation, Long parentId, Long entityId, JSONObject inputData) throws Exception {
        return new ArrayList();
    }

    Boolean getHasDynamicRolesForEntityOperations();

    void setHasDynamicRolesForEntityOperations(Boolean hasDynamicRolesForEntityOperations);

    /**
     * The form without a parent; DefaultImportAgent forwards it to the seven-argument form with
     * nulls.
     */
    JSONObject getInputData(Entity entity, Properties mappings, Vector headers, Vector rowData) throws Exception;

    /**
     * The members ProcessMappedFields calls as it imports each row of the file for an entity.
     */
    void setEntity(Entity entity);

    WritableWorkbook createResultsFile(Vector headers, File resultsDir, ArrayList<String> entityList, String resultsSheetName, String failedSheetName);

    void insertFailedData(Vector headers, Vector rowData, String errorMessage, WritableSheet failedSheet);

    void insertResults(Vector headers, Vector rowData, JSONObject result, WritableSheet resultSheet);

    /**
     * Row-aware form of the path lookup, so an agent can pick the parent from the row itself.
     */
    String getReqPathForImport(Entity entity, String parentEntityName, Long parentEntityId, Properties entityMappings, Vector headers, Vector rowData) throws Exception;

    JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception;

    JSONObject preProcessDataBeforeImport(String entityName, JSONObject inputData, EntityOperation operation, Long entityID, Properties entityDefaultValueMappings) throws Exception;

    /**
     * Called after a row's record is deleted so that it can be added again.
     */
    void postDeleteOperations(Long refEntityId, Long entityId, String entityName) throws Exception;

    Boolean isRetrospectiveImport();
}
