/*
 * Runs entity API operations from inside the server by building APIRequest objects and handing
 * them straight to each entity's APIHandler, without a network round trip. The
 * getAPIResultFormJSON and invokeAPICall overload families each funnel into one full-argument
 * method. getList pages through GET results and wraps each row as a bean. getNavigationInfo parses
 * a URL-style path into a chain of NavigationInfo links, which the ID-map, naming and bean helpers
 * reuse. The remaining helpers read metadata, allowed values, partial records and field display
 * names, and turn API messages into localized text.
 */
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.I18NUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.ManyToManyRelationship;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowSDPODAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(WorkflowSDPODAPIUtil.class.getName());

    /**
     * Copies every entry into a JSONObject, converting both key and value with String.valueOf, so
     * {5→"x"} becomes {"5":"x"} and a null value becomes the text "null".
     */
    public static JSONObject getJSONObject(Map<Long, String> values) {
        JSONObject obj = new JSONObject();
        Iterator iter = values.keySet().iterator();
        while (iter.hasNext()) {
            Object key = iter.next();
            Object value = values.get(key);
            obj.put(String.valueOf(key), String.valueOf(value));
        }
        return obj;
    }

    /**
     * Finds the handler registered for the entity and runs the request through it. The outcome is
     * read back from apiRequest.result, which the handler fills in, so the same request object is
     * both input and output.
     */
    public static APIResult getAPIResultForAPIRequest(Entity entity, APIRequest apiRequest) throws Exception {
        APIHandler handler = EntityLocator.getEntityHandler(entity);
        handler.handleAPICall(apiRequest);
        apiRequest.result.getResultJSON(EntityOperation.ADD);
        return apiRequest.result;
    }

    /**
     * Base form used by most overloads. It picks the InputData constructor from the shape of the
     * input: a JSON array for bulk input, an ID array for multi-record operations, or else a
     * single ID, which may be null. The body is re-parsed from its toString(), so any object whose
     * text is valid JSON is accepted. Authorization is always skipped on this path.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, Long entityIds[], EntityOperation operation, String entityName, Object pJSON, String apiURL, boolean isJSONArray, boolean isImport, Long userid, ListInfo listInfo, boolean trackInputKeys) throws Exception {
        Entity entity = Entity.getByName(entityName);
        InputData inputData;
        if (isJSONArray) {
            inputData = new InputData((pJSON != null) ? new JSONArray(pJSON.toString()
            ) : null, entity, null, trackInputKeys);
        } else if (entityIds != null) {
            inputData = new InputData((pJSON != null) ? new JSONObject(pJSON.toString()
            ) : null, entity, entityIds, trackInputKeys);
        } else {
            inputData = new InputData((pJSON != null) ? new JSONObject(pJSON.toString()
            ) : null, entity, entityId, trackInputKeys);
        }
        if (listInfo != null) {
            inputData.listInfoObj = listInfo;
        }
        NavigationInfo navInfo = getNavigationInfo(apiURL);
        APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, operation, isImport, userid);
        // Every caller of this overload, including getList, bypasses permission checks.
        apiRequest.requestPolicy.skipAuthorization = true;
        APIResult result = getAPIResultForAPIRequest(entity, apiRequest);
        return result;
    }
    /**
     * Full form with transaction and convenience-operation control. Unlike the 11-argument form,
     * it leaves requestPolicy.skipAuthorization at whatever APIRequest.getInstance sets.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, Long entityIds[], EntityOperation operation, String entityName, Object pJSON, String apiURL, boolean isJSONArray, boolean isImport, Long userid, ListInfo listInfo, boolean beginNewTxn,String convenienceOperationName, boolean trackInputKeys) throws Exception {
        Entity entity = Entity.getByName(entityName);
        InputData inputData;
        // A named convenience operation takes priority over the other branches. It always parses
        // the body as a single object and uses only entityId, ignoring isJSONArray, entityIds and
        // trackInputKeys.
        if(convenienceOperationName!=null){
            inputData = InputData.getInputDataForCustomOperation((pJSON != null) ? new JSONObject(pJSON.toString()
                        ) : null, entity, entityId);        
        }else if (isJSONArray) {
            inputData = new InputData((pJSON != null) ? new JSONArray(pJSON.toString()
            ) : null, entity, null, trackInputKeys);
        } else if (entityIds != null) {
            inputData = new InputData((pJSON != null) ? new JSONObject(pJSON.toString()
            ) : null, entity, entityIds, trackInputKeys);
        } else {
            inputData = new InputData((pJSON != null) ? new JSONObject(pJSON.toString()
            ) : null, entity, entityId, trackInputKeys);
        }
        if (listInfo != null) {
            inputData.listInfoObj = listInfo;
        }
        NavigationInfo navInfo = getNavigationInfo(apiURL);
        APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false, operation, isImport, userid);
        // beginNewTxn is only ever switched off here, never forced on, so true keeps the request's
        // own default.
        if(!beginNewTxn)
            apiRequest.beginNewTxn = false;
        apiRequest.convenienceOperationName = convenienceOperationName;
        APIResult result = getAPIResultForAPIRequest(entity, apiRequest);
        return result;
    }

    /**
     * Wraps the raw list_info JSON in a ListInfo and runs in the caller's transaction (beginNewTxn
     * false), with input-key tracking off.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject inputJSON, String apiURL, JSONObject listInfo, String convenienceOperationName) throws Exception {
        ListInfo listinfo = new ListInfo(listInfo);
        return getAPIResultFormJSON(entityId, null, operation, entityName, inputJSON, apiURL, false, false,null, listinfo, false,convenienceOperationName,false);
    }

    /**
     * Fetches every matching record by paging 100 rows at a time. For example, pages start at
     * index 1, then 101, then 201, for as long as list_info.has_more_rows is true. Each row is
     * wrapped as an EntityBeanObject of the named entity and appended to a single array.
     */
    public static JSONArray getList(String entityName, String responseKey, String url, JSONObject searchCriteriaOrFields, String sortField, boolean asc, String[] fieldsRequired, JSONArray groupByFields, Object filterBy) throws Exception {
        JSONArray list = new JSONArray();
        // Start indexes are 1-based. Each later page advances by rowCount, not by the number of
        // rows actually returned.
        Long startIndex = 1L;
        Long rowCount = 100L;
        boolean hasMoreRows = true;
        while (hasMoreRows) {
            JSONObject listInfo = new JSONObject().put("start_index", startIndex).put("row_count", rowCount);
            if (searchCriteriaOrFields != null) {
                    // An object holding both "field" and "condition" is treated as a criteria
                    // tree. Any other object is sent as simple field/value search_fields.
                    if (searchCriteriaOrFields.has("field") && searchCriteriaOrFields.has("condition")) {
                        listInfo.put("search_criteria", searchCriteriaOrFields);
                    } else {
                        listInfo.put("search_fields", searchCriteriaOrFields);
                    }
                }
            if (sortField != null) {
                listInfo.put("sort_field", sortField).put("sort_order", (asc) ? "asc" : "desc");
            }
            if (fieldsRequired!= null) {
                listInfo.put("fields_required", new JSONArray(fieldsRequired));
            }
            if(groupByFields != null){
                listInfo.put("group_by",groupByFields);
            }
            if(filterBy != null){
                listInfo.put("filter_by",filterBy);
            }
            // Goes through the 6-argument overload, so every page is fetched with authorization
            // skipped.
            APIResult result = getAPIResultFormJSON(null, EntityOperation.GET, entityName, null, url, listInfo);
            if (!result.er.getFinalStatus().equals(MessageType.SUCCESS)) {
                // A failure on any page discards the pages already collected and returns null, not
                // a partial list.
                return null;
            }
            // Rows are read from the key given by responseKey. The shorter overloads pass the
            // entity's plural name for it.
            JSONArray currentList = result.er.getResultJSON(EntityOperation.GET).getJSONArray(responseKey);
            for (int i = 0; i < currentList.length(); i++) {
                list.put(EntityBeanObject.getNewBeanObject(Entity.getByName(entityName), currentList.getJSONObject(i)));
            }
            if (result.er.getResultJSON(EntityOperation.GET).getJSONObject("list_info").getBoolean("has_more_rows")) {
                startIndex = startIndex + rowCount;
            } else {
                hasMoreRows = false;
            }
        }
        return list;
    }
    /**
     * Uses the entity's own plural name as the response key and its own path as the URL, with no
     * group_by and no filter_by.
     */
    public static JSONArray getList(String entityName,JSONObject searchCriteriaOrFields, String sortField, boolean asc,String[] fieldsRequired) throws Exception{
        Entity entity = Entity.getByName(entityName);
        return getList(entityName,entity.getPluralName(),entity.getPath(),searchCriteriaOrFields,sortField,asc,fieldsRequired,null,null);
    }
    public static JSONArray getList(String entityName, String responseKey, String url, JSONObject searchCriteriaOrFields, String sortField, boolean asc, String[] fieldsRequired, JSONArray groupByFields) throws Exception{
        return getList(entityName, responseKey, url, searchCriteriaOrFields, sortField, asc, fieldsRequired, groupByFields,null);
    }
    public static JSONArray getList(String entityName, JSONObject searchCriteriaOrFields) throws Exception{
        return getList(entityName,searchCriteriaOrFields,null,true,null);
    }
    public static JSONArray getList(String entityName, String responseKey, String url, JSONObject searchCriteriaOrFields, String sortField, boolean asc) throws Exception{
        return getList(entityName, responseKey, url , searchCriteriaOrFields, sortField, asc, null,null,null);
    }
    public static JSONArray getList(String entityName, String responseKey, String url, JSONObject searchCriteriaOrFields) throws Exception{
        return getList(entityName, responseKey, url , searchCriteriaOrFields, null, true, null,null,null);
    }
    public static JSONArray getList(String entityName, String responseKey, String url) throws Exception{
        return getList(entityName, responseKey, url , null, null, true, null,null,null);
    }
    public static JSONArray getList(String entityName,JSONObject searchCriteriaOrFields, String sortField, boolean asc) throws Exception{
        return getList(entityName,searchCriteriaOrFields,sortField,asc,null);
    }
    public static JSONArray getList(String entityName) throws Exception{
        return getList(entityName,null,null,true,null);
    }
    
    /**
     * Delegates to the 11-argument form, so authorization is skipped and input keys are tracked.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, Object pJSON, String apiURL, boolean isJSONArray, boolean isImport,Long userid, ListInfo listInfo) throws Exception {
        return getAPIResultFormJSON(entityId, null, operation, entityName, pJSON, apiURL, isJSONArray, isImport,userid, listInfo, true);
    }

    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject pJSON, String apiURL) throws Exception {
        return getAPIResultFormJSON(entityId, operation, entityName, pJSON, apiURL, false, false,null, null);
    }

    public static APIResult getAPIResultFormJSON(Long entityId, Long entityIds[], EntityOperation operation, String entityName, JSONObject pJSON, String apiURL) throws Exception {
        return getAPIResultFormJSON(entityId, entityIds, operation, entityName, pJSON, apiURL, false, false,null, null, true);
    }

    /**
     * Routes through the 13-argument form, so authorization is not forced off, unlike the overload
     * just above that lacks beginNewTxn.
     */
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, Object pJSON, String apiURL, boolean isJSONArray, boolean isImport, Long userid, ListInfo listInfo, boolean beginNewTxn) throws Exception {
        return getAPIResultFormJSON(entityId, null, operation, entityName, pJSON, apiURL, isJSONArray, isImport,userid, listInfo, beginNewTxn,null,true);
    }
    public static APIResult getAPIResultFormJSON(Long entityId, Long entityIds[], EntityOperation operation, String entityName, JSONObject pJSON, String apiURL, boolean beginNewTxn) throws Exception {
        return getAPIResultFormJSON(entityId, entityIds, operation, entityName, pJSON, apiURL, false, false,null, null, beginNewTxn,null,true);
    }
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject pJSON, String apiURL, boolean beginNewTxn) throws Exception {
        return getAPIResultFormJSON(entityId, null, operation, entityName, pJSON, apiURL, beginNewTxn);
    }
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject pJSON, String apiURL, JSONObject listinfo) throws Exception {
        ListInfo listInfo = new ListInfo(listinfo);
        return getAPIResultFormJSON(entityId, operation, entityName, pJSON, apiURL, false, false,null, listInfo);
    }
    public static APIResult getAPIResultFormJSON(Long entityId, EntityOperation operation, String entityName, JSONObject pJSON, String apiURL, JSONObject listinfo, boolean beginNewTxn) throws Exception {
        ListInfo listInfo = new ListInfo(listinfo);
        return getAPIResultFormJSON(entityId, operation, entityName, pJSON, apiURL, false, false,null, listInfo,beginNewTxn);
    }
    /**
     * Casts the handler to DefaultEntityHandler, so the reference entity must be served by that
     * handler type.
     */
    public static JSONObject getRefEntityPartialData(Entity refEntity, Long refEntityId) throws Exception {
        APIHandler handler = EntityLocator.getEntityHandler(refEntity);
        JSONObject refEntityPartialData = ((DefaultEntityHandler) handler).getPartialData(refEntityId);
        return refEntityPartialData;
    }

    /**
     * With navigation, the name comes from the referencing field. Without it, the relationship
     * supplies its plural name.
     */
    public static String getPluralName(NavigationInfo navigationInfo, ManyToManyRelationship relationship) {
        if (navigationInfo == null) {
            return relationship.getPluralName();
        }
        return navigationInfo.getRefField().getName();
    }

    /**
     * Strips exactly one trailing lowercase "s", for example "tasks" → "task". A name not ending
     * in "s" is returned unchanged.
     */
    public static String getConvertedSingularName(String name) {
        if (name.endsWith("s")) {
            int len = name.length();
            return name.substring(0, len - 1);
        }
        return name;
    }

    /**
     * Without navigation, an entity that has paths is named after the first path token, made
     * singular, when one is given, and otherwise after its entity name. With navigation, the
     * referencing field decides: its explicit singular name first, then its own name for a UDF
     * holder, then the name of the entity it refers to.
     */
    public static String getSingularName(NavigationInfo navigationInfo, Entity entity, String firstTokenInPath) {
        if (navigationInfo == null) {
            if (entity.getPaths() != null) {
                if (firstTokenInPath != null) {
                    return WorkflowSDPODAPIUtil.getConvertedSingularName(firstTokenInPath);
                }
            }
            return entity.getName();
        }
        Field field = navigationInfo.getRefField();
        if (field.getSingularFieldName() != null) {
            return field.getSingularFieldName();
        }
        if (field.isUDFFieldHolder()) {
            return field.getName();
        }
        return field.getRefEntity().getName();
    }

    /**
     * Same decision order as getSingularName, but returns the path token unchanged and falls back
     * to the entity's or field's plural-style name.
     */
    public static String getPluralName(NavigationInfo navigationInfo, Entity entity, String firstTokenInPath) {
        if (navigationInfo == null) {
            if (entity.getPaths() != null) {
                if (firstTokenInPath != null) {
                    return firstTokenInPath;
                }
            }
            return entity.getPluralName();
        }
        return navigationInfo.getRefField().getName();
    }

    /**
     * Collects parent entity name → ID pairs by walking the request's navigation chain outward.
     * The LinkedHashMap keeps them nearest-parent first.
     */
    public static Map<String, Long> getEntityIDMap(APIRequest apiRequest) {
        LinkedHashMap<String, Long> entityIDMap = new LinkedHashMap<>();
        fillEntityIDMap(apiRequest, entityIDMap, apiRequest.navigationInfo);
        return entityIDMap;
    }

    public static Map<String, Long> getEntityIDMap(NavigationInfo navInfo) {
        LinkedHashMap<String, Long> entityIDMap = new LinkedHashMap<>();
        fillEntityIDMap(null, entityIDMap, navInfo);
        return entityIDMap;
    }

    /**
     * Recurses through getGrandParentInfo until the chain ends in null. Levels without a parent ID
     * add nothing. If two levels share an entity name, the outer ID overwrites the value but keeps
     * the inner position.
     */
    private static Map<String, Long> fillEntityIDMap(APIRequest apiRequest, LinkedHashMap<String, Long> map, NavigationInfo navInfo) {
        if(navInfo==null) {
            return map;
        }
        Entity parentEntity = navInfo.getParentEntity();
        Long parentId = navInfo.getParentId();
        if (parentId != null ) {
            map.put(parentEntity.getName(), parentId);
        }
        return fillEntityIDMap(apiRequest, map, navInfo.getGrandParentInfo());
    }

    /**
     * Parses a path such as "/a/5/b" into a chain. The first token resolves the root entity by its
     * path, a numeric token records the ID of the current entity, and a field token links a new
     * NavigationInfo onto the previous one and moves to the field's referenced entity. For
     * "/a/5/b/7", the result records a's entity with ID 5 and field b. The trailing 7 only resets
     * id and is not stored in the returned chain. A path with no field token returns null.
     */
    public static NavigationInfo getNavigationInfo(String path) {
        if (path == null) {
            return null;
        }
        // Strips one leading slash so the split yields no empty first token. The slash is added
        // back when looking up the root entity.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        String[] tokens = path.split("/");
        Entity curEntity = null;
        Long id = null;
        int len = tokens.length;
        NavigationInfo navInfo = null;
        for (int i = 0; i < len; i++) {
            String token = tokens[i];
            if (i == 0) {
                curEntity = Entity.getByPath("/" + token);
                continue;
            }
            Long tempId = null;
            // Any token that parses as a Long is treated as an ID. Every other token, including
            // one with a decimal point, is treated as a field name.
            try {
                tempId = new Long(token);
            } catch (NumberFormatException nfe) {
            }
            if (tempId != null) {
                id = tempId;
                continue;
            }
            Field field = EntityFields.getFieldByName(curEntity, token);
            // A dynamic entity may expose a sub-entity in place of a field, but only as the token
            // directly after the root. When one is found, it becomes the current entity and no
            // navigation link is added.
            if (field == null && curEntity.isDynamicEntity() && i == 1) {
                Entity entity = ApiInterfaceUtil.getApiInterfaceImpl().getDynamicEntity(token, curEntity);
                if (entity != null) {
                    curEntity = entity;
                    continue;
                }
            }
            navInfo = new NavigationInfo(curEntity, id, field, navInfo);
            curEntity = field.getRefEntity();
            // An ID applies only to the entity just before the next field, so it is cleared once
            // used in a link.
            id = null;
        }
        return navInfo;
    }
    
    /**
     * Probes the names "deleted", "inactive", "active" and "is_active" in that order and returns
     * the first field the entity defines, or null if it has none of them.
     */
    public static Field getInactiveField(Entity entity){
        List<String> deletedFields = Arrays.asList("deleted","inactive","active","is_active");
        Field isDeletedField = null;
        for(String field : deletedFields){
            isDeletedField = EntityFields.getFieldByName(entity, field);
            if(isDeletedField!=null) return isDeletedField;
        }
        return isDeletedField;
    }

    /**
     * Returns FALSE for a field named "active" or "is_active" and TRUE for any other name. Paired
     * with getInactiveField, this gives the value that matches the chosen field's polarity.
     */
    public static Boolean getDeletedFieldColumnValue(Field deletedField) {
        String deletedFieldName = deletedField.getName();
        return (deletedFieldName.equals("active") || deletedFieldName.equals("is_active")) ? Boolean.FALSE : Boolean.TRUE;
    }

    /**
     * Gathers the distinct table names behind the entity's partial fields, in first-seen order.
     * Fields without a table name are skipped.
     */
    public static List<String> getPartialFieldTables(Entity entity) throws SDPAPIException {
        List<String> partialFieldTables = new ArrayList<>();
        List<Field> partialFields = EntityFields.getPartialFields(entity);
        for (Field field : partialFields) {
            String partialFieldTable = field.getTableName();
            if (partialFieldTable != null && !partialFieldTables.contains(partialFieldTable)) {
                partialFieldTables.add(partialFieldTable);
            }
        }
        return partialFieldTables;
    }

    /**
     * Delegates the check to the referenced entity's handler. Any handler that is not a
     * DefaultEntityHandler yields error 4001 naming the field.
     */
    public static Long checkAllowedValueAndGetId(Entity entity, Field field, Long entityId, JSONObject refEntityJSON, Long currentValueInDB) throws Exception {
        APIHandler handler = EntityLocator.getEntityHandler(field.getRefEntity());
        if (handler instanceof DefaultEntityHandler) {
            return ((EntityHandler) handler).checkAllowedValueAndGetID(entity, field, entityId, refEntityJSON, currentValueInDB);
        }
        throw new SDPAPIException(4001, field.getName());
    }

    /**
     * Builds a minimal bean carrying only the referenced ID and runs the same allowed-value check,
     * discarding the returned ID. A null ID passes null JSON. Handlers other than
     * DefaultEntityHandler are silently skipped.
     */
    public static void checkForAllowedValue(Entity entity, Field field, Long entityId, Long refEntityId, Long currentValueInDB) throws Exception {
        Entity refEntity = field.getRefEntity();
        APIHandler handler = EntityLocator.getEntityHandler(refEntity);
        if (handler instanceof DefaultEntityHandler) {
            JSONObject refEntityJSON = null;
            if (refEntityId != null) {
                refEntityJSON = refEntity.getNewBeanObject();
                refEntityJSON.put("id", refEntityId);
            }
            ((EntityHandler) handler).checkAllowedValueAndGetID(entity, field, entityId, refEntityJSON, currentValueInDB);
        }
    }
    
     /**
      * Compares values by their text. "null" in any case, "0", "-" and "" all count as the same
      * empty value, so null versus "0" returns false. Other values must match exactly as strings,
      * so "5" versus "05" counts as different.
      */
     public static boolean valueDiffers(Object first, Object second, Field field) {
        String firstText = String.valueOf(first);
        String secondText = String.valueOf(second);
        if ((firstText.equalsIgnoreCase("null") || firstText.equals("0") || firstText.equals("-") || firstText.isEmpty())
                && (secondText.equalsIgnoreCase("null") || secondText.equals("0") || secondText.equals("-") || secondText.isEmpty())) {
            return false;
        }
        return !firstText.equals(secondText);
    }
     
     /**
      * The invokeAPICall overloads fill in defaults (no convenience operation, no user, trackKeys
      * false) and end in the 10-argument form, which hands everything to SDPAPIUtil.
      */
     public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuthorization, HashMap transientObj) throws Exception {
         return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, null, skipAuthorization, transientObj);
     }
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, Boolean skipAuthorization,Long userId, HashMap transientObj) throws Exception {
        return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, null, skipAuthorization,userId, transientObj);
    }
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String conveinenceOperation, Boolean skipAuthorization, HashMap transientObj) throws Exception {
       return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, conveinenceOperation,skipAuthorization,null, false, transientObj);
    }
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String conveinenceOperation, Boolean skipAuthorization,Long userId, HashMap transientObj) throws Exception {
       return invokeAPICall(entityName, entityID, operationName, inputData, navInfo, conveinenceOperation,skipAuthorization, userId, false, transientObj);
    }
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject inputData, NavigationInfo navInfo, String conveinenceOperation, Boolean skipAuthorization, Long userId, Boolean trackKeys , HashMap transientObj) throws Exception{
        return SDPAPIUtil.invokeAPICall(entityName, entityID, operationName, inputData, navInfo, conveinenceOperation, skipAuthorization, userId, trackKeys ,transientObj);
    }
    /**
     * Runs a GET list request directly on the entity handler. The search rule and the required
     * fields are written into the caller's listInfo object, which is changed in place. The
     * returned request carries the result, and its status is not checked here.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject searchRule, JSONArray fieldsReq, JSONObject listInfo, NavigationInfo navInfo, Boolean skipAuthorization) throws Exception {
        Entity entity = Entity.getByName(entityName);
        EntityHandler eHandler = (EntityHandler) EntityLocator.getEntityHandler(entity);
        APIRequest newAPIRequest = null;
        if(listInfo == null) {
            listInfo = new JSONObject();
        }
        if(searchRule != null) {
            listInfo.put("search_criteria", searchRule);
        }
        if(fieldsReq != null) {
            listInfo.put("fields_required", fieldsReq);
        }
        newAPIRequest = APIRequest.getInstance(new InputData(entity,listInfo), navInfo, true, EntityOperation.GET);
        newAPIRequest.requestPolicy.skipAuthorization = skipAuthorization;
        eHandler.handleAPICall(newAPIRequest);
        return newAPIRequest;
    }
    /**
     * Single- or multi-record request without a body: the list_info JSON becomes the input, and
     * the optional ID and convenience operation are set on top before the handler runs.
     */
    public static APIRequest invokeAPICall(String entityName, Long entityID, EntityOperation operationName, JSONObject listinfo, Entity entity, NavigationInfo navInfo, String conveinenceOperation, String convenienceOperationParam) throws Exception {
        EntityHandler eHandler = (EntityHandler) EntityLocator.getEntityHandler(entity);
        APIRequest newAPIRequest = null;
        listinfo = (listinfo == null) ? new JSONObject() : listinfo;
        InputData ip = new InputData(entity, listinfo);
        if (entityID != null) {
            ip.setEntityId(entityID);
        }
        newAPIRequest = APIRequest.getInstance(ip, navInfo, true, operationName);
        if (conveinenceOperation != null) {
            newAPIRequest.convenienceOperationName = conveinenceOperation;
        }
        if(convenienceOperationParam != null){
            newAPIRequest.convenienceOperationParam = convenienceOperationParam;
        }
        eHandler.handleAPICall(newAPIRequest);
        return newAPIRequest;
    }

    /**
     * Adds a localized message to the response of the request bound to the current context. When
     * no request is bound, nothing happens.
     */
    public static void appendEntityMessages(MessageType messageType, String messageI18NKey) {
        APIRequest apiRequest  = APIContext.getAPIRequest();
        if(apiRequest !=  null) {
            EntityOrRelationshipResponse er = apiRequest.er;
            EntityMessages em = new EntityMessages();
            em.addLocalizedMesasge(messageType, messageI18NKey);
            er.addMessages(em);
            apiRequest.er = er;
        }
    }
    
    /**
     * Reads one record through a GET call. The result object is keyed by the entity name, so
     * optJSONObject yields null when that key is missing.
     */
    public static EntityBeanObject invokeAPIandGetBeanObject(String entityName, Long entityId, NavigationInfo navInfo, Boolean skipAuthorization) throws Exception {
        APIRequest apiRequest = invokeAPICall(entityName, entityId, EntityOperation.GET, null, navInfo, skipAuthorization, null);
        JSONObject resultJSON = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONObject(entityName);
        return EntityBeanObject.getNewBeanObject(Entity.getByName(entityName), resultJSON);
    }
    
    /**
     * Builds the authorization context for a request and also stores it back on the request. For
     * UPDATE, the current record is fetched first, with authorization skipped, and kept as oldBean
     * so checks can see the pre-update state.
     */
    public static AuthInfo ConstructAuthInfoFromAPIRequest(APIRequest apiRequest) throws Exception {
        EntityOperation operation = apiRequest.operation;
        Entity entity = apiRequest.entity;
        AuthInfo authInfo = new AuthInfo(entity, operation);
        authInfo.parentInfo = apiRequest.navigationInfo;
        authInfo.operationName = apiRequest.convenienceOperationName;
        if (operation.equals(EntityOperation.UPDATE)) {
            EntityBeanObject oldBean = invokeAPIandGetBeanObject(entity.getName(), apiRequest.entityId, apiRequest.navigationInfo, true);
            authInfo.oldBean = oldBean;
        }
        apiRequest.authInfo = authInfo;
        return authInfo;
    }

    /**
     * typeFilter is a regular expression that must match the whole type string, for example
     * "lookup|string". Top-level fields are checked first, then the UDF group under
     * udf_fields.fields. A failed metainfo call yields false.
     */
    public static boolean doesFieldExist(Entity entity, String fieldName, String typeFilter) throws Exception {
        APIRequest req = APIRequest.getInstance(new InputData(entity, new JSONObject()), null, true, EntityOperation.GET);
        req.convenienceOperationName = "metainfo";
        EntityLocator.getEntityHandler(entity).handleAPICall(req);
        APIResult result = req.result;
        if (result.er.getFinalStatus() == MessageType.SUCCESS) {
            JSONObject response = result.er.getResultJSON(EntityOperation.GET);
            JSONObject fields = response.getJSONObject("metainfo").getJSONObject("fields");
            if (fields.has(fieldName)) {
                return fields.getJSONObject(fieldName).getString("type").matches(typeFilter);
            } else if (fields.has("udf_fields") && fields.getJSONObject("udf_fields").has("fields")) {
                JSONObject udfs = fields.getJSONObject("udf_fields").getJSONObject("fields");
                return  (udfs.has(fieldName) && udfs.getJSONObject(fieldName).getString("type").matches(typeFilter));
            }
        }
        return false;
    }

    /**
     * Runs the "metainfo" convenience operation and returns its metainfo object, or null when the
     * call does not succeed.
     */
    public static JSONObject getMetaInfo(Entity entity) throws Exception {
        APIRequest req = APIRequest.getInstance(new InputData(entity, new JSONObject()), null, true, EntityOperation.GET);
        req.convenienceOperationName = "metainfo";
        EntityLocator.getEntityHandler(entity).handleAPICall(req);
        APIResult result = req.result;
        if (result.er.getFinalStatus() == MessageType.SUCCESS) {
            return result.er.getResultJSON(EntityOperation.GET).getJSONObject("metainfo");
        }
        return null;
    }


    /**
     * Looks a field up in three places, in order: the top-level fields, the field's group section
     * when the entity declares a group for it, and then the UDF fields. Each call fetches the meta
     * info again.
     */
    public static JSONObject getFieldDetails(Entity entity, String fieldName) throws Exception {
        JSONObject metaInfo = getMetaInfo(entity);
        if (metaInfo != null) {
            JSONObject fields = metaInfo.getJSONObject("fields");
            if (fields.has(fieldName)) {
                return fields.getJSONObject(fieldName);
            }
            
            Field field = entity.getFieldByName(fieldName);
            if (field != null && field.getGroup() != null) {
                return fields.getJSONObject(field.getGroup()).getJSONObject("fields").getJSONObject(fieldName);
            }

            if (fields.has("udf_fields") && fields.getJSONObject("udf_fields").has("fields")) {
                JSONObject udfs = fields.getJSONObject("udf_fields").getJSONObject("fields");
                if (udfs.has(fieldName)) {
                    return udfs.getJSONObject(fieldName);
                }
            }
        }
        return null;
    }

    public static boolean isPickListField(Entity entity, String fieldName) throws Exception {
        JSONObject fieldDetails = getFieldDetails(entity, fieldName);
        if (fieldDetails == null) {
            return false;
        }
        // For UDFs, the display_type must be exactly "picklist" or "string", because matches
        // covers the whole value, or the literal "Pick List". Other fields count as pick lists
        // only when their type is "lookup".
        if (fieldName.startsWith("udf_")) {
            return  fieldDetails.optString("display_type").matches("picklist|string") 
                    || fieldDetails.optString("display_type").equals("Pick List");
        }
        return fieldDetails.optString("type").equals("lookup");
    }

    public static JSONArray getAllowedValuesForField(Entity entity, String fieldName) throws Exception {
        // UDF values come from the udf_field entity, filtered on field_id equal to the UDF name.
        // org.json accepts the unquoted keys and values in this text.
        if (fieldName.startsWith("udf_")) {
            JSONObject listInfo = new JSONObject("\t{"
                    + "\t\tsearch_criteria: {"
                    + "\t\t\tfield: field_id,"
                    + "\t\t\tcondition: eq,"
                    + "\t\t\tvalue: " + fieldName
                    + "\t\t}"
                    + "\t}");
            // The URL is a bare name such as "x_udf_fields". getNavigationInfo prefixes it with
            // "/" to resolve it as a root entity path.
            APIResult result = getAPIResultFormJSON(null, EntityOperation.GET, "udf_field", listInfo, entity.getName() + "_udf_fields");
            JSONObject response = result.er.getResultJSON(EntityOperation.GET);
            if (result.er.getFinalStatus() == MessageType.SUCCESS && response.getJSONArray("udf_fields").length() > 0) {
                JSONArray udfs = response.getJSONArray("udf_fields");
                if (udfs.length() > 0) {
                    JSONObject udf = udfs.getJSONObject(0);
                    if (udf.has("allowed_values")) {
                        JSONArray allowedValues = udf.optJSONArray("allowed_values");
                        return allowedValues;
                    }
                }
            }
        } else {
            // Fields that are not UDFs use the "allowed_values_for_fields" convenience operation,
            // whose result holds one array per field name.
            APIRequest req = APIRequest.getInstance(new InputData(entity, new JSONObject()), null, true, EntityOperation.GET);
            req.convenienceOperationName = "allowed_values_for_fields";
            EntityLocator.getEntityHandler(entity).handleAPICall(req);
            APIResult result = req.result;
            if (result.er.getFinalStatus() == MessageType.SUCCESS) {
                JSONObject response = result.er.getResultJSON(EntityOperation.GET);
                return response.getJSONObject("allowed_values").getJSONArray(fieldName);
            }
        }
        return null;
    }

    /**
     * Asks the referenced entity's handler for the allowed values, passing along the value
     * currently stored, and returns the array under this field's name.
     */
    public static JSONArray getAllowedValuesForField(Entity entity, String fieldName, Long currentValueInDB) throws Exception {
        Field field = EntityFields.getFieldByName(entity, fieldName);
        AllowedValues allowedValues = ((EntityHandler) EntityLocator.getEntityHandler(field.getRefEntity())).getAllowedValues(entity, field, null, null, currentValueInDB, null);
        return allowedValues.getAllowedValuesAsJSON().getJSONArray(fieldName);
    }

    /**
     * Any exception, including an unknown field, is reported as false rather than thrown.
     */
    public static boolean isAllowedValueForField(Entity entity, String fieldName, Long value) {
        try {
            Field field = EntityFields.getFieldByName(entity, fieldName);
            // For a null value, the check asks whether any allowed value matches criteria built on
            // the referenced entity's identifier field, and returns true when at least one row
            // comes back.
            if(value == null) {
                String fieldForCrit = fieldName+"."+field.getRefEntity().getIdentifierField().getName();
                JSONObject crit = RuleParser.getCriteriaObject(fieldForCrit, null,0 );
                ListInfo li = new ListInfo(new JSONObject().put("search_criteria", crit) );
                AllowedValues allowedValues = ((EntityHandler) EntityLocator.getEntityHandler(field.getRefEntity())).getAllowedValues(entity, field, null, null, null, li);
                JSONArray values = allowedValues.getAllowedValuesAsJSON().getJSONArray(fieldName);
                return values.length() >0;
            }
            // For a non-null value, the ID is wrapped as a bean of the referenced entity, and the
            // value is allowed when the handler returns a non-null ID.
            return ((EntityHandler) EntityLocator.getEntityHandler(field.getRefEntity())).checkAllowedValueAndGetID(entity, field, null, SDPAPIUtil.getEntityBeanObject(field.getRefEntity().getName(), value), null)!=null;
        } catch (Exception ex) {
            return false;
        }
    }

    public static EntityBeanObject getUDFDetails(Long udfId) {
        return getEntityBeanObject("udf_field", udfId);
    }

    public static JSONArray getAllowedValuesForUDF(Long udfId, String entityName) throws Exception {
        // For example, ID 12 gives "udf_pick_12".
        String udfName = "udf_pick_" + udfId;
        // Release UDFs are addressed by their name instead of the udf_pick_<id> form
        if("release".equals(entityName)){
            udfName = getUDFDetails(udfId).getString("name");
        }
        return getAllowedValuesForUDF(udfName, entityName);
    }
    /**
     * Lists options under entity-path/udf_fields/name and returns the array keyed by the UDF name.
     * Only one request of 100 rows is made, with no paging. A failed call prints the stack trace
     * and yields null.
     */
    public static JSONArray getAllowedValuesForUDF(String udfName, String entityName) throws Exception {
        String urlPath = Entity.getByName(entityName).getPath()+"/udf_fields/" + udfName;
        JSONObject eob = null;
        try {
            eob = SDPAPIUtil.invokeListAPICall("option", new JSONObject().put("row_count", 100), urlPath, null, true,true).result.getResultJSON(EntityOperation.GET);
        } catch(Exception e) {
            e.printStackTrace();
        }
        if(eob != null) {
            return eob.getJSONArray(udfName);
        }
        return null;
    }

    /**
     * Returns the name of the parent's first field that refers to refEntity, or null. If several
     * fields refer to it, the one returned depends on the map's iteration order.
     */
    public static String getFieldName(Entity parentEntity, Entity refEntity)
    {
        Map<String,Field> fieldMap = EntityFields.getFieldMap(parentEntity);

        for(Field field : fieldMap.values()) {
            if(refEntity.equals(field.getRefEntity())) {
                return field.getName();
            }
        }
        return null;
    }
    public static EntityBeanObject getEntityBeanObject(String entityName,Long entityId){
        return getEntityBeanObject(entityName,entityId,null);
    }
    /**
     * Fetches one record with authorization and basic validation both skipped, optionally acting
     * as the given user. Entities without a path get no navigation info. Any failure or
     * non-success status returns null.
     */
    public static EntityBeanObject getEntityBeanObject(String entityName,Long entityId,Long userId){
        try{
            Entity entity = Entity.getByName(entityName);
            InputData inputData = new InputData(null, entity, entityId);
            NavigationInfo navInfo =  entity.getPath()==null?null:getNavigationInfo(entity.getPath());
            APIRequest apiRequest = APIRequest.getInstance(inputData, navInfo, false,  EntityOperation.GET);
            apiRequest.requestPolicy.skipAuthorization = true;
            apiRequest.requestPolicy.skipBasicValidation = true;
            if(userId!=null){
                apiRequest.userId = userId;
            }
            APIResult result = getAPIResultForAPIRequest(entity, apiRequest);
            if(!result.er.getFinalStatus().equals(MessageType.SUCCESS)){return null;}
            return (EntityBeanObject) result.er.getResultJSON(EntityOperation.GET).getJSONObject(entity.getName());
        }catch(Exception ex){return null;}
    }
    /**
     * Caches partial records in the current request's transient values under a key such as
     * "_x_42", so repeated lookups in one request hit the handler once. A null result is stored
     * too but is fetched again on the next call. Without a bound request there is no caching.
     * Errors return null.
     */
    public static EntityBeanObject getPartialData(String entityName,Long entityId){
        EntityBeanObject eob = null;
        if(APIContext.getAPIRequest()!=null)
            eob = (EntityBeanObject)APIContext.getAPIRequest().getTransientValue("_"+entityName+"_"+entityId);
        if(eob==null){
            try{
                Entity entity = Entity.getByName(entityName);
                DefaultEntityHandler handler = (DefaultEntityHandler)EntityLocator.getEntityHandler(entity);
                eob = handler.getPartialData(entityId);
                if(APIContext.getAPIRequest()!=null)
                    APIContext.getAPIRequest().setTransientValue("_"+entityName+"_"+entityId, eob);
            }catch(Exception ex){eob = null;}
        }
        return eob;
    }
    /**
     * Bulk form with no caching. The handler must be a DefaultEntityHandler, and otherwise the
     * cast fails and null is returned.
     */
    public static JSONArray getPartialData(String entityName,Long[] entityIds){
        try{
            Entity entity = Entity.getByName(entityName);
            DefaultEntityHandler handler = (DefaultEntityHandler)EntityLocator.getEntityHandler(entity);
            return handler.getPartialData(entityIds);
        }catch(Exception ex){return null;}
    }
    
    /**
     * Maps each field name to a readable label: the metadata "name", then "display_name", then the
     * I18N field name, and the raw name when no metadata exists. Any unexpected exception stops
     * the loop, is logged at INFO, and the labels gathered so far are returned.
     */
    public static List<String> getFieldDisplayNames(JSONArray fieldNames, Entity entity) throws Exception {
        List<String> fieldDispNames = new ArrayList<>();
        try {
            for(int i = 0; i< fieldNames.length(); i++) {
                String name = fieldNames.getString(i);
                JSONObject field = getFieldDetails(entity, name);
                String entityName = entity.getName();
                // For change and release entities, an unknown name that parses as a number is
                // treated as a role ID, and that role's name is used instead.
                if(field == null && ("change".equals(entityName) || "release".equals(entityName))) {
                    String roleEntity = "release".equals(entityName) ? "release_role" : "change_role";
                    try
                    {   
                        Long roleId = Long.valueOf(name);
                        EntityBeanObject role = WorkflowSDPODAPIUtil.getPartialData(roleEntity,roleId);
                        if(role != null) {
                            fieldDispNames.add(role.getString("name"));
                            continue;
                        }
                    }
                    catch(Exception e) {}
                }    
                fieldDispNames.add(field == null? name : (field.has("name")? field.getString("name") : (field.has("display_name") ? field.getString("display_name") :I18NUtil.getI18NFieldName(entity.getName(), name))));
            }
        }
        catch(Exception ex) {
            LOGGER.log(Level.INFO, "Exception while getting field display names for the entity: {0}",entity.getName());
        }
        return fieldDispNames;
    }
     
    /**
     * Reads the field names from the message's "fields" array, or from a single "field" entry.
     * With neither, the result is an empty list.
     */
    public static List<String> getMessageFieldDisplayNames(Message msg, Entity entity) throws Exception {
        JSONArray fieldNames = new JSONArray();
        if(msg.getMessageJSON().has("fields")) {
            fieldNames = msg.getMessageJSON().optJSONArray("fields");
        }
        else if(msg.getMessageJSON().has("field")) {
            fieldNames.put(msg.getMessageJSON().optString("field"));
        }
        return getFieldDisplayNames(fieldNames, entity);
    }

    /**
     * A non-blank message text is used as the resource key, with the whole list of field labels
     * passed as one argument when any exist. A blank text falls back to a fixed key chosen by
     * error code: 4001, 4009, 4012 and 4008 are handled. Any other code, or a null message, gives
     * an empty string.
     */
    public static String getMessageAsString(Message msg, Entity entity) throws Exception {
        if(msg != null && msg.getMessageJSON() != null) {
            if(!msg.getMessageJSON().optString("message").trim().isEmpty()) {
                String message = msg.getMessageJSON().optString("message");
                List<String> fields = getMessageFieldDisplayNames(msg, entity);
                if(fields != null && !fields.isEmpty()) {
                    message = SDResourceBundle.getI18nMsg(message,new Object[]{fields});
                }
                return message;
            }
            else {
                if(msg.getErrorCode() == 4001) {
                    return SDResourceBundle.getI18nMsg("sdp.api.errors.invalid_input", new Object[]{getMessageFieldDisplayNames(msg, entity)});
                }
                else if(msg.getErrorCode() == 4009) {
                    return SDResourceBundle.getI18nMsg("sdp.api.errors.non_editable_field", new Object[]{getMessageFieldDisplayNames(msg, entity)});
                }
                else if(msg.getErrorCode() == 4012) {
                    return SDResourceBundle.getI18nMsg("sdp.api.errors.value_not_provided", new Object[]{getMessageFieldDisplayNames(msg, entity)});
                }
                else if(msg.getErrorCode() == 4008) {
                    return SDResourceBundle.getI18nMsg("sdp.api.errors.not_unique", new Object[]{getMessageFieldDisplayNames(msg, entity)});
                }
            }
        }
        return "";
    }
}
