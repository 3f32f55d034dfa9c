/*
 * Imports one parsed record as an entity through the v3 API, resolving its request path, its own
 * identity and its reference fields before adding it. The Vector-based processEntity builds a path
 * from the mapped parent columns, checks that every navigation level has a parent id, then hands
 * off to the path-based processEntity. Identity resolution goes through the ImportIDMappings
 * table, which links an id from the import file (INPUTID) to the id created in the system
 * (CREATEDID) per module, and falls back to a search on the entity's unique fields. Most failures
 * come back as JSON with a Failed status, or as null, instead of as exceptions, and the userId set
 * at construction is attached to every API request built here.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ImportData {

    Long userId;
    int importAction;
    JSONObject inputData;
    private static final Logger LOGGER = Logger.getLogger(ImportData.class.getName());

    /**
     * import_action defaults to 1 when the key is missing or empty; a non-numeric value makes
     * Integer.parseInt throw here.
     */
    public ImportData(Long userId, JSONObject inputData) {
        this.inputData = inputData;
        String imact = this.inputData.optString("import_action");
        this.userId = userId;
        this.importAction = !imact.isEmpty() ? Integer.parseInt(imact) : 1;
    }

    /**
     * Any exception while building the request path, such as an unparsable parent id column,
     * yields the Parent details are invalid response. A null path, which getReqPathForImport
     * returns only for the project entity, skips the navigation check.
     */
    public JSONObject processEntity(String entity, JSONObject inputJSON, Properties mappings, Vector data, Object impHistoryId) throws SDPAPIException {
        String reqPath = null;
        try {
            reqPath = getReqPathForImport(entity, inputJSON, mappings, data);
        } catch (Exception e) {
            return getInvalidJSONResponse();
        }

        if (reqPath != null) {
            if (!validateNavigationInfo(SDPAPIUtil.getNavigationInfo(reqPath))) {
                return getInvalidJSONResponse();
            }
        }
        return processEntity(entity, inputJSON, reqPath, impHistoryId);
    }

    /**
     * Resolves the target id in two steps: first a stored mapping for the file's id, then a search
     * by unique fields. Only a hit from the search is recorded as a new mapping. Any exception is
     * logged and null is returned.
     */
    public JSONObject processEntity(String entityName, JSONObject inputJSON, String reqPath, Object impHistoryId) {
        try {
            Long refId = null;
            List<Field> fields;
            Entity entity = Entity.getByName(entityName);
            fields = EntityFields.getFields(entity);
            // The id from the file is only looked up as an input id here and is never used
            // directly as a system id.
            refId = checkReferenceAndReturnId(inputJSON.opt("id"), entityName);//To validate id in db
            if (refId == null) {
                refId = checkEntityAlreadyExists(entityName, inputJSON);//To find an existing entity by its unique fields
                if (refId != null) {
                    addReferenceToDB(refId, inputJSON.optLong("id"), entityName, impHistoryId);
                }
            }

            // Rewrites single-valued reference fields to id objects before the add call; a result
            // carrying mandatory_field_error is returned as it is instead of being added.
            inputJSON = replaceReferenceEntityValues(fields, inputJSON, reqPath, impHistoryId);
            if (inputJSON.has("mandatory_field_error")) {
                return inputJSON;
            }
            JSONObject resultJSON = addOrEditEntity(entityName, inputJSON, reqPath, refId, impHistoryId);
            return resultJSON;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while procressing entity" + ex);
        }
        return null;
    }

    /**
     * Looks up the first mapping row, ordered by MAPPINGID, for this input id and module, and
     * returns its CREATEDID only if validateId accepts it. An id that fails validation has its
     * mappings for the module deleted and the lookup is repeated, so stale rows are dropped until
     * a valid one is found or none remain. Errors return null.
     */
    Long checkReferenceAndReturnId(Object refId, String entityName) {
        try {
            SelectQuery sq = new SelectQueryImpl(new Table("ImportIDMappings"));
            Criteria c = new Criteria(Column.getColumn("ImportIDMappings", "INPUTID"), refId, QueryConstants.EQUAL);
            Criteria c1 = new Criteria(Column.getColumn("ImportIDMappings", "MODULE"), entityName, QueryConstants.EQUAL);
            sq.setCriteria(c.and(c1));
            sq.addSelectColumn(Column.getColumn("ImportIDMappings", "*"));
            sq.setRange(new Range(0, 1));
            sq.addSortColumn(new SortColumn(Column.getColumn("ImportIDMappings", "MAPPINGID"), true));
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            if (!dobj.containsTable("ImportIDMappings")) {
                return null;
            }
            Long sdpOdId = (Long) dobj.getFirstValue("ImportIDMappings", "CREATEDID");
            if(validateId(sdpOdId, entityName)){                
                return sdpOdId;
            } else {
                deleteReferenceFromDB(sdpOdId, entityName);  //Delete the reference if not valid
                return checkReferenceAndReturnId(refId, entityName);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while getting reference data" + ex);
        }
        return null;
    }
    
    /**
     * Builds an empty UPDATE request for the id and runs only request validation; nothing is
     * handled or saved. Only an SDPAPIException marks the id invalid; other exceptions, and
     * handlers that are not an EntityHandler, count as valid.
     */
    boolean validateId(Long id, String entityName){
            try {
                Entity entity = Entity.getByName(entityName);
                APIHandler refHandler = entity.getHandlerInstance();
                if (refHandler instanceof EntityHandler) {
                    JSONObject tempInputJSON = new JSONObject();
                    InputData inputData = new InputData(tempInputJSON, entity, id);
                    APIRequest apiRequest = APIRequest.getInstance(inputData, null, false, EntityOperation.UPDATE);
                    apiRequest.requestPolicy.isImport = true;
                    apiRequest.userId = userId;
                    APIRequest.validateRequest(apiRequest); //Validation failed if id is not valid                    
                }
            } catch (SDPAPIException e) {
                return false; //Validation fails if exception occurs
            } catch (Exception ex) {
                LOGGER.log(Level.INFO, "exception while getting validating id" + ex);
            }
        return true;
    }
    
    /**
     * Deletes every mapping with this CREATEDID and module, not just the row that was read; data
     * access errors are logged and swallowed.
     */
    void deleteReferenceFromDB(Long refId, String entityName) throws Exception {
        try {
            Criteria c1 = new Criteria(Column.getColumn("ImportIDMappings", "CREATEDID"), refId, QueryConstants.EQUAL);
            c1 = c1.and(new Criteria(Column.getColumn("ImportIDMappings", "MODULE"), entityName, QueryConstants.EQUAL));
            DataAccessUtil.getInstance().delete(c1);
        } catch (DataAccessException e) {
            LOGGER.log(Level.SEVERE, "Unable to clear reference", e);
        }
    }

    /**
     * Searches for an existing record by one unique field: name if it is among the unique fields,
     * otherwise the first unique field whose input value is non-empty and not the text null, and
     * name again if none has one. Returns null when the entity has no unique fields, nothing
     * matches, the lookup throws, or the found id fails validateId.
     */
    private Long checkEntityAlreadyExists(String entityName, JSONObject inputJSON) {
        String fieldName = "name";
        Entity refTemp = Entity.getByName(entityName);
        List<Field> fields = EntityFields.getUniqueFields(refTemp);

        if (fields.isEmpty()) {
            return null;
        }
        if (!fields.contains(EntityFields.getFieldByName(refTemp, fieldName))) {
            for (Field field : fields) {
                String tempFieldName = field.getName();
                if (!inputJSON.optString(tempFieldName).isEmpty() && !"null".equals(inputJSON.optString(tempFieldName))) {
                    fieldName = tempFieldName;
                    break;
                }
            }
        }
        try {
            String tableName = refTemp.getFieldByName(fieldName).getTableName();
            String columnName = refTemp.getFieldByName(fieldName).getColumnName();
            SelectQuery sq = new SelectQueryImpl(new Table(tableName));
            Criteria c = new Criteria(Column.getColumn(tableName, columnName), inputJSON.opt(fieldName), QueryConstants.EQUAL);
            sq.setCriteria(c);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            DataObject dobj = DataAccessUtil.getInstance().get(sq);
            if (!dobj.containsTable(tableName)) {
                return null;
            }
            // Only the first matching row is used when several records share the value.
            Long sdpOdId = (Long) dobj.getFirstValue(tableName, refTemp.getFieldByName("id").getColumnName());
            if (!validateId(sdpOdId, entityName)) {
                return null;
            }
            return sdpOdId;
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while checking the reference data" + ex);
        }
        return null;
    }

    /**
     * Records that the input id refId produced odId in this module for the given import; insert
     * failures are only logged and the import carries on.
     */
    void addReferenceToDB(Long odId, Object refId, String entityName, Object impHistoryId) {
        try {
            DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
            Row r = new Row("ImportIDMappings");
            r.set("IMPORTID", impHistoryId);
            r.set("CREATEDID", odId);
            r.set("INPUTID", refId);
            r.set("MODULE", entityName);
            dobj.addRow(r);
            DataAccessUtil.getInstance().add(dobj);
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "exception while adding reference to db" + e);
        }
    }

    private JSONObject deleteEntity(String entityName, JSONObject inputJSON, NavigationInfo navInfo, Long entityId) {
        JSONObject resultObj = new JSONObject();
        try {
            Entity entity = Entity.getByName(entityName);
            APIHandler refHandler = entity.getHandlerInstance();
            if (refHandler instanceof EntityHandler) {
                InputData inputData = new InputData(inputJSON, entity, entityId);
                APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, true, EntityOperation.DELETE, true, userId);
                apiRequest.requestPolicy.skipAuthorization = true;
                APIContext.setAPIrequest(apiRequest);
                try {
                    APIRequest.validateRequest(apiRequest);
                    ((EntityHandler) refHandler).handleAPICall(apiRequest);
                    APIResult result = new APIResult(apiRequest.er);
                    resultObj.put("result", result.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status"));
                    if (result.getFinalHttpStatusCode(EntityOperation.DELETE) != 200 && result.getFinalHttpStatusCode(EntityOperation.DELETE) != 201) {
                        resultObj.put("status", "Failed");
                        resultObj.put("result", result.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status").get("messages"));
                    } else {
                        resultObj.put("status", "Deleted");
                        resultObj.put("result", entity.getName() + " deleted successfully");
                    }
                } finally {
                    APIContext.removeAPIRequest();
                }
            }
        } catch (SDPAPIException e) {
            return getInvalidJSONResponse();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while adding entity" + ex);
        }
        return resultObj;
    }

    /**
     * Handles only non-collection fields that reference another entity and hold a JSON object in
     * the input. The id comes from a stored mapping of the nested id, else from a name search,
     * else from addRefEntity, and the field is replaced with just that id; e.g. a site value
     * {"name": "Main"} found as 12 becomes {"id": 12}. If no id results, the field is removed from
     * the input.
     */
    private JSONObject replaceReferenceEntityValues(List<Field> fields, JSONObject inputJSON, String reqPath, Object impHistoryId) throws SDPAPIException {
        for (Field field : fields) {
            String fieldName = field.getName();
            if ((field.getRefEntity() != null) && (!field.isCollection()) && inputJSON.has(fieldName) && (inputJSON.optJSONObject(fieldName) != null)) {

                JSONObject refTempJSON = inputJSON.optJSONObject(fieldName);
                Long refEntityId = null;

                if (refTempJSON.has("id")) {
                    refEntityId = checkReferenceAndReturnId(refTempJSON.opt("id"), field.getRefEntityName());
                }
                // Name search is skipped for a field that names an entity in the request path; a
                // null path always allows it.
                if((refEntityId == null)&&((reqPath == null) || (reqPath != null && !(SDPAPIUtil.getNavigationInfo(reqPath).isEntityInPath(fieldName))))){
                    refEntityId = getRefEntityId(field.getRefEntityName(), refTempJSON, inputJSON);
                }
                
                if (refEntityId == null) {
                    refEntityId = addRefEntity(field.getRefEntityName(), refTempJSON.optString("name"), impHistoryId);
                    if (refEntityId != null) {
                        JSONObject tempRefJSON = new JSONObject();
                        tempRefJSON.put("id", refEntityId);
                        inputJSON.put(field.getName(), tempRefJSON);
                    } else {
                        inputJSON.remove(field.getName());
                    }
                } else {
                    JSONObject tempRefJSON = new JSONObject();
                    tempRefJSON.put("id", refEntityId);
                    inputJSON.put(field.getName(), tempRefJSON);
                }
            }
        }
        return inputJSON;
    }

    /**
     * Searches the referenced entity for a record whose name equals the trimmed name value; for
     * user, a status criterion on RESIGNED is combined with it. Only a DefaultEntityHandler can be
     * searched; any other handler returns null, as do no match and any exception.
     */
    private Long getRefEntityId(String entityName, JSONObject refJSON, JSONObject inputJSON) {
        JSONObject search;
        String fieldName = "name";
        Entity refEntity = Entity.getByName(entityName);

        String value = refJSON.optString(fieldName).trim();

        search = RuleParser.getCriteriaObject(fieldName, value, 0);
        if ("user".equals(refEntity.getName())) {
            JSONObject staObject = RuleParser.getCriteriaObject("status", "RESIGNED", 1);
            // The delimiter passed to combine is AND without surrounding spaces.
            String delimiter = " AND ".trim();
            RuleParser.combine(search, staObject, delimiter);
        }

        Rule rule = new Rule.Builder()
                .withExpression(RuleParser.fromJSONObject(search))
                .build();

        EntityBeanObject eob;
        try {
            APIHandler handler = refEntity.getHandlerInstance();
            if (!(handler instanceof DefaultEntityHandler)) {
                return null;
            }
            eob = ((DefaultEntityHandler) handler).searchAndGet(rule);

            if (eob == null) {
                return null;
            }
            return eob.getLong("id");
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while getting ref entity id" + ex);
        }
        return null;
    }

    private Long addRefEntity(String entityName, String value, Object impHistoryId) {
        return null;
    }

    /**
     * Adds the record through the add API. On a 200 or 201 status it returns Added with the new
     * entityID, the referenceID taken from the input id (or the new id when the input has none),
     * the entity name and operation Add; any other status returns Failed with the API's
     * response_status.
     */
    private JSONObject addEntity(String entityName, JSONObject inputJSON, String reqPath, boolean addRefToDB, Object impHistoryId) {
        JSONObject resultObj = new JSONObject();
        try {
            Entity entity = Entity.getByName(entityName);
            Field createdByField = EntityFields.getFieldByName(entity, "created_by");
            // An explicit null created_by is filled with the importing user; a missing key is left
            // alone.
            if (createdByField != null && inputJSON.has("created_by") && inputJSON.isNull("created_by")) {
                inputJSON.put("created_by", new JSONObject().put("id", userId));
            }
            // The copy without id is what gets sent, so the file's own id is not passed to the
            // API, while inputJSON keeps it for the mapping below.
            JSONObject tempInputJSON = new JSONObject(inputJSON.toString());
            tempInputJSON.remove("id");
            APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(entityName, reqPath, tempInputJSON, userId, true, false, true, false, null, true);
            APIResult result = new APIResult(apiRequest.er);
            JSONObject response = result.getResultJSON(EntityOperation.ADD);
            if (result.getFinalHttpStatusCode(EntityOperation.ADD) != 200 && result.getFinalHttpStatusCode(EntityOperation.ADD) != 201) {
                resultObj.put("status", "Failed");
                resultObj.put("response_status", response.optJSONObject("response_status"));
            } else {
                resultObj.put("status", "Added");
                Long entityID = 0l;
                // project_task responses hold the record under task rather than under the entity
                // name, and the id there is read as a string.
                if ("project_task".equals(entityName)) {
                    entityID = Long.parseLong((String) response.getJSONObject("task").get("id"));
                } else {
                    entityID = Long.parseLong((String) response.getJSONObject(entityName).get("id"));
                }
                Long referenceID = null;

                if (inputJSON.has("id")) {
                    referenceID = Long.parseLong(inputJSON.getString("id"));
                } else {
                    referenceID = entityID;
                }
                // Mappings are skipped when addOrEditEntity passes false, which it does for
                // Admin-group entities.
                if (addRefToDB) {
                    addReferenceToDB(entityID, referenceID, entityName, impHistoryId);
                }
                resultObj.put("entityID", entityID);
                resultObj.put("referenceID", referenceID);
                resultObj.put("entity", entityName);
                resultObj.put("operation", "Add");
            }
        } catch (SDPAPIException e) {
            return getInvalidJSONResponse();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "exception while adding entity" + ex);
        }
        return resultObj;
    }

    /**
     * Entities in the Admin group are added without an ImportIDMappings row; every other entity
     * gets one on success.
     */
    private JSONObject addOrEditEntity(String entityName, JSONObject inputJSON, String reqPath, Long refId, Object impHistoryId) {
        JSONObject resultObj = null;
        Entity entity = Entity.getByName(entityName);
        boolean addToDb = true;
        if (entity.getEntityGroup() != null && entity.getEntityGroup().equals("Admin")) {
            addToDb = false;
        }
        resultObj = addEntity(entityName, inputJSON, reqPath, addToDb, impHistoryId);
        return resultObj;
    }

    /**
     * The mandatory_field_error key is what processEntity checks to stop before adding.
     */
    private JSONObject getInvalidJSONResponse() {
        JSONObject manFieldCheck = new JSONObject();
        manFieldCheck.put("status", "Failed");
        manFieldCheck.put("mandatory_field_error", "Parent details are invalid");
        return manFieldCheck;
    }

    /**
     * Checks the outermost ancestor first by recursing through the grandparent info; the path is
     * valid only when every level has a parent id.
     */
    public boolean validateNavigationInfo(NavigationInfo navInfo) {
        if (navInfo.getGrandParentInfo() != null) {
            if (!validateNavigationInfo(navInfo.getGrandParentInfo())) {
                return false;
            }
        }
        if (navInfo.getParentId() == null) {
            return false;
        }
        return true;
    }

    /**
     * Builds /<parent plural name>/<id>/<field name>; e.g. parent id 42 and a parent field named
     * comments give /<plural>/42/comments. If the parent has no such field, the field is null and
     * this throws, which processEntity turns into the invalid-parent response.
     */
    private String constructReqPath(String parentEntityName, Long parentEntityID, String currentEntityName) {
        Entity parentEntity = Entity.getByName(parentEntityName);
        Field field = EntityFields.getFieldByName(parentEntity, currentEntityName);
        return "/" + parentEntity.getPluralName() + "/" + parentEntityID + "/" + field.getName();
    }

    /**
     * Returns -1 for a null milestone id or when no MileStoneDetails row exists, so the task path
     * then contains /projects/-1/.
     */
    private Long getParentProjectID(Long milestoneID) throws Exception {
        if (milestoneID == null) {
            return -1L;
        }
        Criteria crit = new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), milestoneID, QueryConstants.EQUAL);
        DataObject dob = DataAccessUtil.getInstance().get("MileStoneDetails", crit);
        return dob.containsTable("MileStoneDetails") ? ((Long) dob.getFirstValue("MileStoneDetails", "PROJECTID")) : -1L;
    }

    /**
     * Reads the parent entity name and id from the row, using the column positions in the
     * parent_entity and parent_entity_id mappings; a missing mapping is -1 and disables that
     * column. The parent id is translated through ImportIDMappings and falls back to the raw file
     * id.
     */
    private String getReqPathForImport(String entity, JSONObject inputJSON, Properties mappings, Vector data) throws Exception {
        String reqPath = null;
        String parentEntityName = null;
        Long parentEntityId = null;
        int parentEntityPos = Integer.parseInt(mappings.getProperty("parent_entity", "-1"));
        int parentEntityIdPos = Integer.parseInt(mappings.getProperty("parent_entity_id", "-1"));
        if (parentEntityPos >= 0 && data.size() > parentEntityPos) {
            parentEntityName = data.elementAt(parentEntityPos).toString();
            parentEntityName = parentEntityName.toLowerCase();
        }
        if (parentEntityIdPos >= 0 && data.size() > parentEntityIdPos) {
            // A non-numeric parent id cell throws NumberFormatException, which the caller turns
            // into the invalid-parent response.
            parentEntityId = Long.valueOf(data.elementAt(parentEntityIdPos).toString());
        }
        Long moduleId = null;
        if (parentEntityName != null) {

            moduleId = checkReferenceAndReturnId(parentEntityId, parentEntityName);
            if (moduleId == null) {
                moduleId = parentEntityId;
            }
            // E.g. a project_task under milestone 7, mapped to 100 in project 3, gets
            // /projects/3/milestones/100/tasks; under a project whose resolved id is 5 it gets
            // /projects/5/tasks.
            if (entity.equals("project_task")) {
                if ("milestone".equals(parentEntityName)) {
                    Long projectID = -1L;
                    try {
                        projectID = getParentProjectID(moduleId);
                    } catch (Exception e) {
                        LOGGER.log(Level.FINE, "Unable to get associated Project ID");
                    }
                    reqPath = "/projects/" + projectID + "/milestones/" + moduleId + "/tasks";
                } else if ("project".equals(parentEntityName)) {
                    reqPath = "/projects/" + moduleId + "/tasks";
                }
            } else if (entity.equalsIgnoreCase("comment")) {
                reqPath = constructReqPath(parentEntityName, moduleId, "comments");
            } else if (entity.equalsIgnoreCase("worklog")) {
                reqPath = constructReqPath(parentEntityName, moduleId, "worklogs");
            }
        }
        // Milestones take their project from the name of the project object in the input, parsed
        // as a number, not from the parent columns, and the project key is removed once it is in
        // the path.
        if ("milestone".equalsIgnoreCase(entity)) {
            Long projectID = Long.parseLong((String) inputJSON.getJSONObject("project").get("name"));
            inputJSON.remove("project");
            moduleId = checkReferenceAndReturnId(projectID, "project");
            if (moduleId == null) {
                moduleId = projectID;
            }
            reqPath = "/projects/" + moduleId + "/milestones";
        }
        // Every entity except project must end with a path, so for example a comment or worklog
        // row without parent columns throws here.
        if ((!"project".equals(entity)) && reqPath == null) {
            throw new Exception();
        }
        return reqPath;
    }
}
