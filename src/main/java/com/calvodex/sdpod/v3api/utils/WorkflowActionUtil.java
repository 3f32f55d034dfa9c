/*
 * Static helpers for workflow rules, triggers and their actions across the request, change and
 * release modules. Action types and module lists are read through internal GET API calls and kept
 * in the ADMIN_CONF cache segment, so later calls skip the fetch until the cache entry is gone.
 * Several methods validate or rewrite a rule bean's "actions" array, where each element is a
 * wrapper whose "action" object carries the action's id and type. The edit helpers carry field
 * update action ids from the old rule bean over to the new one. Other methods apply a field update
 * to an entity bean, delete WFFieldUpdate rows through persistence criteria, remap department and
 * group ids in criteria trees for a site, write system log entries, probe a URL and resolve which
 * module an API request's ids belong to.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.WorkflowSDPODAPIUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.utils.CacheConstantsForWF;
import com.calvodex.servicedesk.utils.WFLicenseUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; every member is static, and the collections below are plain mutable
 * HashMap and HashSet instances shared by all callers.
 */
public class WorkflowActionUtil {

    public static Logger logger = Logger.getLogger(WorkflowActionUtil.class.getName());

    public static final String RULE = "BusinessRule";
    public static final String TRIGGER = "Trigger";

    /**
     * Maps the module names used by the service desk to workflow entity names; "release" maps to
     * itself.
     */
    public static final HashMap<String, String> MODULE_ENTITY_MAP = new HashMap<String, String>() {
        private static final long serialVersionUID = 3567999212809985093L;

        {
            put("Requests", "request");
            put("ChangeModule", "change");
            put("release", "release");
        }
    };

    /**
     * For each event, lists the condition codes under which it is matched. Create holds the codes
     * from 1 to 7 with the 1 bit set, update those with the 2 bit and delete those with the 4 bit.
     * A code such as 3 therefore appears under both create and update, and 7 appears under all
     * three.
     */
    public static final HashMap<String, String[]> CACHE_BR_EVENT_CONDITIONS = new HashMap<String, String[]>() {
        private static final long serialVersionUID = 6221981640791478386L;

        {
            put("create", new String[]{"1", "3", "5", "7"});
            put("update", new String[]{"2", "3", "6", "7"});
            put("delete", new String[]{"4", "5", "6", "7"});
        }
    };

    /**
     * Every action type name known to WFAction; the narrower sets below say which of them each
     * kind of automation accepts.
     */
    public static final HashSet<String> WORKFLOWACTIONS = new HashSet<String>() {
        private static final long serialVersionUID = 5518980700788742556L;

        {
            add("Webhook");
            add("FieldUpdate");
            add("Abort");
            add("Notification");
            add("Task");
			add("CustomFunction");
            add("InvokeURL");
        }
    };

    /**
     * Field names treated as references in business rule field updates, written in their API form
     * such as requestType.
     */
    public static final HashSet<String> BRFUREFERENCEFIELDS = new HashSet<String>() {
        private static final long serialVersionUID = -8997300857871556577L;

        {
            add("technician");
            add("group");
            add("category");
            add("subcategory");
            add("item");
            add("status");
            add("impact");
            add("urgency");
            add("priority");
            add("requestType");
            add("level");
            add("mode");
        }
    };

    /**
     * Action types a business rule can carry; Webhook, Task, CustomFunction and InvokeURL are not
     * among them.
     */
    public static final HashSet<String> RULEACTIONS = new HashSet<String>() {
        private static final long serialVersionUID = -8997300857871556577L;

        {
            add("FieldUpdate");
            add("Abort");
            add("Notification");
        }
    };

    /**
     * Action types allowed for triggers.
     */
    public static final HashSet<String> TRIGGERACTIONS = new HashSet<String>() {
        private static final long serialVersionUID = -5876573061258531344L;

        {
            add("Webhook");
            add("Notification");
            add("Task");
        }
    };

    /**
     * Action types offered as menu actions; InvokeURL is the only one.
     */
    public static final HashSet<String> MENUACTIONS = new HashSet<String>() {
        private static final long serialVersionUID = -5876573061258531344L;

        {
            add("InvokeURL");
        }
    };


    /**
     * Pairs each action type name, the key of getActionTypes and the value compared with
     * "type.name" in rule actions, with the entity that stores actions of that type. Both lookups
     * compare exactly and case-sensitively, and they return null when nothing matches. Null input
     * also gives null, since the stored names are never null.
     */
    public enum WFAction {
        
        FIELDUPDATE("FieldUpdate", "wffieldupdate"),

        NOTIFICATION("Notification", "wfnotification"),

        CUSTOMFUNCTION("CustomFunction", "wfcustomfunction"),

        TASK("Task", "wftask"),

        ABORT("Abort", "wfabort"),

        WEBHOOK("Webhook", "wfwebhook"),

        INVOKEURL("InvokeURL", "invokeurl");
			
        private String entity = null;

        private String name = null;

        WFAction(String name, String entity) {

            this.name = name;

            this.entity = entity;
        }

        public String getTypeName() {

            return name;
        }

        public String getEntityName() {

            return entity;
        }
        
        /**
         * Linear scan over the seven constants; "wftask" yields TASK, while "WFTask" yields null.
         */
        public static WFAction getActionByEntity(String entity) {

            for (WFAction action : WFAction.values()) {

                if(action.entity.equals(entity)) {

                    return action;
                }
            }

            return null;
        }

        /**
         * Same scan on the type name: "Webhook" gives WEBHOOK, but "webhook" gives null.
         * getActionTypeName below normalises the case first.
         */
        public static WFAction getActionByType(String type) {

            for (WFAction action : WFAction.values()) {

                if(action.name.equals(type)) {

                    return action;
                }
            }

            return null;
        }
    }

    /**
     * Resolves a type name to its statement type id through the cached map. An unknown name gives
     * null, and so does any name when the types could not be fetched, since getActionTypes then
     * yields an empty map.
     */
    public static Long getActionTypeIdByName(String typeName) {

        return getActionTypes().get(typeName);
    }

    /**
     * Returns true at the first action id seen twice in the rule's actions array. An entry whose
     * "action" is missing or null fails with API error 4001. Entries whose action has no id, or an
     * empty one, are skipped, so actions defined without an id never count as duplicates. For
     * example, ids 5, "", 7, 5 yield true on the fourth entry.
     */
    public static boolean isActionsDuplicated(JSONArray actions) throws JSONException, SDPAPIException {

        ArrayList<String> actionsList = new ArrayList<>();

        for (int i = 0; i < actions.length(); i++) {

            JSONObject rule_actionJson = actions.getJSONObject(i);

            if(rule_actionJson.isNull("action")) {

                throw new SDPAPIException(4001, "actions", new JSONObject().put("cause", "no action reference/definition found in input"));
            }

            String actionId = rule_actionJson.getJSONObject("action").optString("id");

            if(actionId == null || actionId.equals("")) {

                continue;
            }

            // Ids are compared as strings, so a numeric 5 and a string "5" both become "5" and
            // collide.
            if(actionsList.contains(actions.getJSONObject(i).getJSONObject("action").get("id").toString())){

                return true;
            }
            else{

                actionsList.add(actions.getJSONObject(i).getJSONObject("action").get("id").toString());
            }
        }

        return false;
    }

    /**
     * Fetches one record through the entity's own API handler as an internal GET and returns the
     * object under the entity's name key of the result. A non-success status or a missing result
     * ends in a plain Exception naming the entity and id, so callers never receive null.
     */
    public static JSONObject doInternalAPICall(Entity entity, Long id) throws Exception {

        APIHandler handler =  EntityLocator.getEntityHandler(entity);

        InputData data = new InputData(null, entity, id);

        APIRequest request = APIRequest.getInstance(data, null, true, EntityOperation.GET);

        handler.handleAPICall(request);

        JSONObject obj = null;

        if(request.er.getFinalStatus() == MessageType.SUCCESS){

            obj = request.result.er.getResultJSON(request.operation);
        }

        if(obj == null) {

            throw new Exception("Unable to fetch " + entity.getName() + " with id " + id);
        }

        return obj.getJSONObject(entity.getName());
    }

    /**
     * Checks that the "order" values of a rule's actions form a permutation of 1 to the array
     * length. Every entry needs an "order" that parses as an integer within that range. The set of
     * values must also be as large as the array, so a repeated value shows up as a smaller set.
     * For three actions, orders 2, 3, 1 pass; 1, 1, 3 fail because the set holds two values; 0 or
     * 4 fail the range check. A non-numeric order makes parseInt throw instead of returning false.
     */
    public static boolean handleActionsOrder(EntityBeanObject newBeanObject) throws Exception {

        JSONArray newActionsArr = (JSONArray) newBeanObject.get(EntityFields.getFieldByName(Entity.getByName("rule"), "actions"));

        int len = newActionsArr.length();

        Set<Integer> orderHash = new HashSet<>();

        for (int i = 0; i < len; i++) {

            JSONObject ruleActionObj = newActionsArr.getJSONObject(i);

            if(!ruleActionObj.has("order")){

                return false;
            }

            String ruleActionObjOrder = ruleActionObj.getString("order");

            Integer orderToCheck = Integer.parseInt(ruleActionObjOrder);

            if(orderToCheck <= 0 || orderToCheck > len){
                //If order is other than the valid range of 1 to length of the array
                return false;
            }

            orderHash.add(orderToCheck);
        }

        if(orderHash.size() != len) { //Denotes duplication of order

            return false;
        }

        return true;
    }

    /**
     * Maps a type name given in any case to the canonical name used by WFAction, so "WEBHOOK"
     * becomes "Webhook". Field update and abort are not mapped, so those and any unknown name
     * return null, while a null argument throws on the first comparison.
     */
    public static String getActionTypeName(String actionType) {

        if(actionType.equalsIgnoreCase("customfunction")){

            return "CustomFunction";
        }
        
        else if(actionType.equalsIgnoreCase("webhook")){

            return "Webhook";
        }
        
        else if(actionType.equalsIgnoreCase("task")){

            return "Task";
        }
        else if(actionType.equalsIgnoreCase("notification")){

            return "Notification";
        }
        else if(actionType.equalsIgnoreCase("invokeurl")){

            return "InvokeURL";
        }
        else{
            
            return null;
        }
    }

    /**
     * Returns the action types from the statement_type table as a map of type name to type id.
     */
    public static Map<String, Long> getActionTypes() {

        // On a cache hit the stored array is used directly. On a miss, the action types are loaded
        // through an internal GET on statement_type filtered to is_action true, then cached under
        // the Statement_Type name.
        JSONArray typeArr = (JSONArray) CacheUtil.getFromCache("STATEMENT_TYPE_JSONARR", CacheConstantsForWF.CacheSegment.ADMIN_CONF);

        Entity entity = Entity.getByName("statement_type");

        Map<String, Long> types = new HashMap<String, Long>();

        if(typeArr == null) {

            JSONObject listInfo = new JSONObject();

            // Only the first 100 statement types are requested, so rows beyond that never reach
            // the map.
            listInfo.put("start_index", 1);

            listInfo.put("row_count", 100);

            JSONObject search = RuleParser.getCriteriaObject("is_action", true, 0);

            listInfo.put("search_criteria", search);

            InputData inputData = null;

            try {

                // If the input cannot be built, the stack trace is printed and inputData stays
                // null; the request below is still attempted with it.
                inputData = new InputData(entity, listInfo);
            } catch (SDPAPIException e1) {

                e1.printStackTrace();
            }

            try{

                APIRequest req = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);

                req.getAPIHandler().handleAPICall(req);

                if(req.er.getFinalStatus() == MessageType.SUCCESS) {

                    JSONObject resp = req.result.getResultJSON(EntityOperation.GET);

                    typeArr = resp.optJSONArray(entity.getPluralName());

                    CacheUtil.addToCache("STATEMENT_TYPE_JSONARR", typeArr, CacheConstantsForWF.CacheSegment.ADMIN_CONF, Arrays.asList("Statement_Type"));
                }
            }
            catch(Exception e) {

                // Any failure during the fetch returns the empty map without caching anything, so
                // the next call tries again.
                logger.log(Level.SEVERE, "Failure in fetching the statement types", e);

                return types;
            }
        }

        // Builds name-to-id pairs; a later entry with the same name replaces an earlier one.
        if(typeArr != null && typeArr.length() > 0) {

            Field id = EntityFields.getIdentifierField(entity);

            Field name = EntityFields.getFieldByColumnName(entity, "STATEMENTTYPE");

            for(int i = 0; i < typeArr.length(); i++) {

                try {
                    
                    EntityBeanObject typeEbo = EntityBeanObject.getNewBeanObject(entity, (JSONObject) typeArr.get(i));

                    types.put(typeEbo.optString(name), typeEbo.getId());
                } catch (Exception e) {

                    // Falls back to the raw JSON when the bean cannot be built, reading the keys
                    // named after the identifier and STATEMENTTYPE fields. An element that is not
                    // an object is skipped.
                    JSONObject obj = typeArr.optJSONObject(i);

                    if(obj != null) {

                        types.put(obj.getString(name.getName()), obj.getLong(id.getName()));
                    }
                }
            }
        }

        return types;
    }

    /**
     * Fields a field update action may set, keyed by module entity name. Dotted names such as
     * "checklist.description" address one member inside a grouped field, and
     * isFieldUpdateSupportedField matches them as whole strings.
     */
    public static final Map<String, List<String>> FIELDUPDATE_SUPPORTED_FIELDS = new HashMap<String, List<String>>() {

        private static final long serialVersionUID = -5876573061258531344L;

        {   
            put("request", Arrays.asList("urgency", "technician", "subcategory", "status", "request_type", "priority", "mode", "level", "item", "impact", "group", "category", "assets",
            "template", "configuration_items", "service_category"));

            put("change", Arrays.asList("category", "risk", "change_type", "impact", "item", "priority", "reason_for_change", "subcategory", 
            "urgency", "site", "group", "change_owner", "closure_code", "back_out_plan.description", "checklist.description", 
            "close_details.description", "impact_details.description", "release_description.description", 
            "review_details.description", "roll_out_plan.description", "uat_description.description",
            "services", "assets", "configuration_items"));

            put("release", Arrays.asList("category", "risk", "release_type", "impact", "item", "priority", "reason_for_release","subcategory", 
            "urgency","site", "group", "release_engineer", "closure_code", "back_out_plan.description", "checklist.description","close_details.description", "impact_details.description", 
            "roll_out_plan.description",
            "services", "assets", "configuration_items"));
        }
    };

    /**
     * Fields left out of conditions. Only the request module has a list, so a lookup for any other
     * module gives null.
     */
    public static final Map<String, List<String>> EXCLUDE_CONDITION_FIELDS = new HashMap<String, List<String>>() {

        private static final long serialVersionUID = 3567999212809985093L;

        {
            put("request", Arrays.asList("site", "sla", "approval_levels", "attachments", "created_by", "display_id", "drafts", "has_attachments",
                    "has_linked_requests", "has_notes", "impact_details", "is_fcr", "is_escalated", "is_first_response_overdue", 
                    "is_overdue", "is_read", "is_reopened", "is_service_request", "linked_to_request", "notes", "notification_status", "notifications", "recent_item", 
                    "reminders", "tasks", "technician", "time_elapsed", "worklog_timers", "worklogs"));
        }
    };

    public static JSONArray getModulesArray(){

        // Same cache-then-fetch pattern as getActionTypes, for up to 100 workflow modules. Only a
        // non-empty result is cached. When the status is not success or the call fails, the error
        // is logged where it arises and the result may be null, so callers must handle null.
        JSONArray modArr = (JSONArray) CacheUtil.getFromCache("SDPOD_MODULE_JSONARR", CacheConstantsForWF.CacheSegment.ADMIN_CONF);

        if(modArr == null) {

            Entity entity = Entity.getByName("workflow_module");

            JSONObject listInfo = new JSONObject();

            listInfo.put("start_index", 1);

            listInfo.put("row_count", 100);

            InputData inputData = null;

            try {
                
                inputData = new InputData(entity, listInfo);                
            } catch (SDPAPIException e) {
                
                e.printStackTrace();
            }

            try{

                APIRequest req = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);

                req.getAPIHandler().handleAPICall(req);

                if(req.er.getFinalStatus() == MessageType.SUCCESS) {

                    JSONObject resp = req.result.getResultJSON(EntityOperation.GET);

                    modArr = resp.optJSONArray(entity.getPluralName());

                    if(modArr.length() > 0) {

                        CacheUtil.addToCache("SDPOD_MODULE_JSONARR", modArr, CacheConstantsForWF.CacheSegment.ADMIN_CONF, Arrays.asList("SDPOD_Entity"));
                    }
                }
            }
            catch(Exception ex) {

                logger.log(Level.SEVERE, "Failure in fetching the modules array", ex);
            }
        }
        return modArr;
    }

    /**
     * Applies a field update action's "field_update" list of name and value pairs onto the target
     * bean in place, returning false for an empty list and true otherwise. Values arrive as
     * strings. A site of "0" becomes null, datetime values are wrapped as {"value": ...}, and
     * reference fields become objects keyed by the referenced entity's identifier field.
     */
    public static boolean executeFieldUpdateAction(EntityBeanObject eob, EntityBeanObject fieldUpdate) throws Exception {

        JSONArray fields = fieldUpdate.optJSONArray("field_update");

        if(fields.length() == 0) {

            return false;
        }

        boolean CSIPresent = false;

        for (int i = 0; i < fields.length(); i++) {

            String fieldName = fields.getJSONObject(i).optString("name");

            // If any of category, subcategory or item is updated, all three are reset together
            if(fieldName.equals("category") || fieldName.equals("subcategory") || fieldName.equals("item")) {

                CSIPresent = true;

                break;
            }
        }

        // Clearing all three first means that any of category, subcategory or item not named in
        // this update ends up null instead of keeping its old value.
        if(CSIPresent) {

            // Clear the component fields
            eob.put("category", (JSONObject) null);

            eob.put("subcategory", (JSONObject) null);

            eob.put("item", (JSONObject) null);
        } 

        for (int i = 0; i < fields.length(); i++) {

            String fieldName = fields.getJSONObject(i).optString("name");

            // The value starts as a String, and a missing one becomes the empty string.
            Object value = fields.getJSONObject(i).optString("value");

            if(fieldName.equals("site") && value.toString().equals("0")) {

                value = null;
            }

            if(fields.getJSONObject(i).optString("type").equals("datetime")) {

                value = new JSONObject().put("value", value);
            }

            // A dotted name such as "checklist.description" splits into the grouped field and its
            // member; a plain name gives a single token.
            String[] fieldNameTokens = fieldName.split("\\.");

            Field field = EntityFields.getFieldByName(Entity.getByName(eob.getEntityOrRelationName()), fieldNameTokens[0]);

            if(field != null) {

                // For a group holder the field is looked up again by the last token, so the
                // reference check below applies to the member field.
                if(field.isGroupHolder()) {

                    field = EntityFields.getFieldByName(Entity.getByName(eob.getEntityOrRelationName()), fieldNameTokens[fieldNameTokens.length - 1]);
                }

                if(field != null && field.getRefEntityName() != null) {

                    String idField = Entity.getByName(field.getRefEntityName()).getIdentifierField().getName();

                    if(value == null) {

                        value = null;
                    }
                    else if(field.isCollection()) {

                        String[] tokens = ((String) value).split(",");

                        JSONArray valueArr = new JSONArray();

                        for (String id : tokens) {

                            valueArr.put(new JSONObject().put(idField, id));
                        }

                        value = valueArr;
                    }
                    else {

                        // A single reference becomes one object; under the same example "3"
                        // becomes {"id":"3"}.
                        value = new JSONObject().put(idField, value);
                    }
                }
            }

            // For dotted names the parent object is created when it is missing or null, and then
            // only the second token is set, so any further tokens are ignored.
            if(fieldNameTokens.length > 1) {
                
                if(!eob.has(fieldNameTokens[0]) || eob.isNull(fieldNameTokens[0])) {

                    eob.put(fieldNameTokens[0], new JSONObject());
                }

                eob.getJSONObject(fieldNameTokens[0]).put(fieldNameTokens[1], value);
            }
            else {

                eob.put(fieldNameTokens[0], value);
            }
        }

        return true;
    }

    /**
     * Deletes, through the wffieldupdate DELETE API, every field update entry whose name matches
     * the given field key and whose action belongs to the module. Only request, change and release
     * are handled, and any other module does nothing. The search operator codes 12 and 0 are
     * passed to RuleParser as they stand.
     */
    public static void handleUDFDelete (String module, String fieldKey) throws Exception {

        if("change".equals(module) || "request".equals(module) || "release".equals(module)) {

            // The module condition is nested as a child joined with "and", so an entry must meet
            // both conditions.
            JSONObject searchCrit = RuleParser.getCriteriaObject("name", fieldKey, 12)
                .put("children", new JSONArray().put( // added as nested criteria
                    RuleParser.getCriteriaObject("action.module.name", module, 0)
                        .put("logical_operator", "and")));

            JSONArray fieldUpdates = WorkflowSDPODAPIUtil.getList("wffieldupdate", searchCrit);

            if(fieldUpdates != null) {

                for (int i = 0; i < fieldUpdates.length(); i++) {

                    JSONObject fieldUpdate = fieldUpdates.getJSONObject(i);

                    WorkflowSDPODAPIUtil.getAPIResultFormJSON(fieldUpdate.getLong("id"), EntityOperation.DELETE, "wffieldupdate", null, Entity.getByName("wffieldupdate").getPath(), false);
                }
            }
        }
    }

	/**
	 * Looks up a workflow module id by exact name through the API and returns the first match. No
	 * match, an empty array or any error gives null.
	 */
	public static Long getModuleIDByName(String moduleName) {

		try {

			JSONObject crit = RuleParser.getCriteriaObject("name", moduleName, 0);

			JSONObject inputData = new JSONObject().put("list_info", new JSONObject().put("search_criteria", crit));

			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("workflow_module", null, EntityOperation.GET, inputData, null, true, null);

			JSONArray moduleArray = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("workflow_modules");

			return moduleArray.getJSONObject(0).getLong("id");

		} catch (Exception ex) {

			return null;
		}
	}

	/**
	 * Reads the name from the module bean loaded by id; optString gives the empty string when the
	 * name is absent.
	 */
	public static String getModuleNameById(Long modId) {

		EntityBeanObject moduleObject = WorkflowSDPODAPIUtil.getEntityBeanObject("workflow_module", modId);

		return moduleObject.optString("name");
	}

	public static Long getRequestModuleID() {

		return getModuleIDByName("request");
    }
    
    /**
     * ANDs a WorkFlowAction.MODULEID equality onto the query's existing criteria, or sets it when
     * the query has none. A null module id falls back to the request module's id.
     */
    public static void setActionModuleCriteria(SelectQuery query, Long moduleId) {
		
        if (moduleId == null) {
        
            moduleId = getRequestModuleID();
        }

		Criteria modCrit = new Criteria(new Column("WorkFlowAction", "MODULEID"), moduleId, QueryConstants.EQUAL);

		if(query.getCriteria() == null) {

			query.setCriteria(modCrit);
		}
		else {

			query.setCriteria(query.getCriteria().and(modCrit));
		}
    }
    
    /**
     * Lists the workflow modules the current user may target for the given action entity name.
     * Each module is enriched with its entity name, entity plural name and translated display
     * names. Request is always a candidate; change needs change module licensing and the SDAdmin
     * role. Release needs release licensing, SDAdmin and an entity name of wffieldupdate or
     * wfnotification. A fetch failure is logged, and whatever was collected is returned.
     */
    public static JSONArray getSupportedModules(String type) throws Exception{
        Entity modEntity = Entity.getByName("workflow_module");
        JSONArray moduleArr = new JSONArray();
        List<String>  temp = new ArrayList<>();
        temp.add("request");
        if(WFLicenseUtil.isChangeModuleEnabled() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            temp.add("change");
        }
        if( (WFAction.FIELDUPDATE.getEntityName().equals(type) || WFAction.NOTIFICATION.getEntityName().equals(type)) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && WFLicenseUtil.isReleaseModuleEnabled()){
            temp.add("release");
        }
        try{

            APIHandler handler =  EntityLocator.getEntityHandler(modEntity);

            JSONObject listInfo = new JSONObject();

            listInfo.put("start_index", 1);

            listInfo.put("row_count", 100);

            InputData inputData = new InputData(modEntity, listInfo);

            APIRequest req = APIRequest.getInstance(inputData, null, true, EntityOperation.GET);

            handler.handleAPICall(req);

            if(req.er.getFinalStatus().equals(MessageType.SUCCESS)) {

                JSONObject result = req.result.getResultJSON(EntityOperation.GET);

                JSONArray modArr = result.optJSONArray(modEntity.getPluralName());
                               
                if(modArr != null && modArr.length() > 0) {
                	int len = modArr.length();
                	// The candidate list drives the outer loop, so the result always runs request,
                	// then change, then release, whatever order the API returns. Each module must
                	// also pass isModuleSupported.
                	for(String mod : temp){
	                    for (int i = 0; i < len; i++) {

	                        JSONObject module = modArr.optJSONObject(i);

	                        String modName = module.optString("name");
	                        if(WorkflowActionUtil.isModuleSupported(modName) && mod.equals(modName)) {
	                        	
	                            //  fetch the i18ncode and find the translated label of the display name
	                            String singular_module_name_i18nkey = module.getString("display_name");
	                            String singular_disp_name = SDResourceBundle.getI18nMsg(singular_module_name_i18nkey); 
	                            String plural_module_name_i18nkey = module.getString("display_name_plural");
	                            String plural_disp_name = SDResourceBundle.getI18nMsg(plural_module_name_i18nkey); 
	                            
	                            module.put("entity_name", modName);
	                            
	                            Entity module_entity = Entity.getByName(modName);

	                            module.put("entity_plural_name", module_entity.getPluralName());
	                            	                            
	                            module.put("singular_display_name", singular_disp_name);
	                           
	                            module.put("plural_display_name", plural_disp_name);
	                            
	                            moduleArr.put(module);
	                            // The module object was already added and the array holds a
	                            // reference to it, so removing "display_name" afterwards still
	                            // strips it from the returned entry. "display_name_plural" stays.
	                            module.remove("display_name");
	                        }
	                    }
                    }
                }
            }
        }catch (Exception e) {
            logger.log(Level.SEVERE, "Failure in getting Supported Modules: ", e);
        }
        return moduleArr;
    }
    
    /**
     * Accepts either the service desk module name or the entity name, in any case, and reports
     * whether that module is enabled. Release is tied to whether ChangeModule is enabled. Null,
     * empty or unknown names give false.
     */
    public static boolean isModuleSupported(String module) throws Exception {

        boolean toRet = false;

        if(module != null && module.length() > 0) {

            if(module.equalsIgnoreCase("Requests") || module.equalsIgnoreCase("request")) {

                toRet = ServiceDeskUtil.getInstance().isModuleEnabled("Requests");
            }
            else if(module.equalsIgnoreCase("ProblemModule") || module.equalsIgnoreCase("problem")) {

                toRet = ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
            }
            else if(module.equalsIgnoreCase("ChangeModule") || module.equalsIgnoreCase("change")) {

                toRet = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");

            }else if(module.equalsIgnoreCase("ChangeModule") || module.equalsIgnoreCase("release")) {

                toRet = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");

            }else if(module.equalsIgnoreCase("Projects") || module.equalsIgnoreCase("project")) {

                toRet = ServiceDeskUtil.getInstance().isModuleEnabled("Projects");
            }
            else if(module.equalsIgnoreCase("Solutions") || module.equalsIgnoreCase("solution")) {

                toRet = ServiceDeskUtil.getInstance().isModuleEnabled("Solutions");
            }
            else if(module.equalsIgnoreCase("Assets") || module.equalsIgnoreCase("asset")) {

                toRet = ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
            }
            else if(module.equalsIgnoreCase("Purchase") || module.equalsIgnoreCase("purchases")) {

                toRet = ServiceDeskUtil.getInstance().isModuleEnabled("Purchase");
            }
            else if(module.equalsIgnoreCase("Contracts") || module.equalsIgnoreCase("contracts")) {

                toRet = ServiceDeskUtil.getInstance().isModuleEnabled("Contracts");
            }
        }

        return toRet;

    }

    /**
     * A request parameter takes precedence; the view's state parameter is read only when the
     * request has none.
     */
    public static String getParameter(ViewContext viewCtx, String paramName){
		
		String retVal=viewCtx.getRequest().getParameter(paramName);
		
		if(retVal==null){
			
			retVal=(String) viewCtx.getStateParameter(paramName);
		}
		
		return retVal;
    }
    
    /**
     * Counts entries whose action type name equals "FieldUpdate", ignoring case. Entries with no
     * type are not counted, while an entry without an "action" object makes getJSONObject throw.
     */
    public static int getFUActionsCount(JSONArray actionsArr) {

        int count = 0;

        for (int i = 0; i < actionsArr.length(); i++)
        {
            JSONObject action = actionsArr.getJSONObject(i).getJSONObject("action");

            if(action.has("type") &&  action.getJSONObject("type").getString("name").equalsIgnoreCase(WFAction.FIELDUPDATE.getTypeName())){

                count++;
            }
        }

        return count;
    }

    /**
     * Collects the ids of field update actions, expecting each id as a JSON string. Entries
     * without an id are skipped, and the set drops repeats.
     */
    public static HashSet<Long> getFUActionIds(JSONArray actionsArr){
        
        HashSet<Long> actionIDSet = new HashSet<>();

        for (int i = 0; i < actionsArr.length(); i++)
        {
            JSONObject action = actionsArr.getJSONObject(i).getJSONObject("action");

            if(action.has("type") &&  action.getJSONObject("type").getString("name").equalsIgnoreCase(WFAction.FIELDUPDATE.getTypeName())){

                Object actionID = action.opt("id");

                if(actionID != null){

                    actionIDSet.add(Long.parseLong((String)actionID));
                }
            }
        }

        return actionIDSet;
    }

    /**
     * On rule edit, finds the field update action ids present in both the old and the new actions
     * arrays. These are handed to fetchAndSetMapperForCommonFUActions, which rewrites the new
     * array in place.
     */
    public static void handleOldFieldUpdateActionsOnBREdit(Long ruleid, EntityBeanObject oldBeanObject, EntityBeanObject newBeanObject) throws Exception {

        JSONArray oldActionsArr = (JSONArray) oldBeanObject.get(EntityFields.getFieldByName(Entity.getByName("rule"), "actions"));

        JSONArray newActionsArr = (JSONArray) newBeanObject.get(EntityFields.getFieldByName(Entity.getByName("rule"), "actions"));

        HashSet<Long> oldFUIds = getFUActionIds(oldActionsArr);

        HashSet<Long> newFUIds = getFUActionIds(newActionsArr);

        // The clone leaves newFUIds unchanged while common is cut down to the intersection.
        HashSet<Long> common = (HashSet<Long>) newFUIds.clone();

        common.retainAll(oldFUIds);

        fetchAndSetMapperForCommonFUActions(common, oldActionsArr, newActionsArr);
    }

    /**
     * For each shared action id, copies the id of the old wrapper entry, the element around
     * "action", onto the new wrapper that refers to the same action. optLong parses string ids, so
     * "42" and 42 compare equal as Long values. If several wrappers share an action id, only the
     * first match on each side is used.
     */
    private static void fetchAndSetMapperForCommonFUActions(HashSet<Long> common, JSONArray oldActionsArr, JSONArray newActionsArr) {
        
        Iterator<Long> mapperIter = common.iterator();

        while(mapperIter.hasNext()){

            Long actionId = mapperIter.next();

            Object mapID = null;

            for (int i = 0; i < oldActionsArr.length(); i++) {

                JSONObject action = oldActionsArr.getJSONObject(i).getJSONObject("action");

                if (action.has("type") && action.getJSONObject("type").getString("name").equalsIgnoreCase(WFAction.FIELDUPDATE.getTypeName())) {

                    Object actionID = action.optLong("id");

                    if(actionID.equals(actionId))
                    {
                        // optLong gives 0 when the old wrapper has no id, and that 0 is then what
                        // gets copied.
                        mapID = oldActionsArr.getJSONObject(i).optLong("id");

                        break;
                    }
                }
            }

            for (int j = 0; j < newActionsArr.length(); j++) {

                JSONObject action = newActionsArr.getJSONObject(j).getJSONObject("action");

                if (action.has("type") && action.getJSONObject("type").getString("name").equalsIgnoreCase(WFAction.FIELDUPDATE.getTypeName())) {

                    Object actionID = action.optLong("id");

                    if (actionID!= null && actionID.equals(actionId)) {

                        newActionsArr.getJSONObject(j).put("id", mapID);

                        break;
                    }
                }
            }
        }
    }

    /**
     * Rejects with API error 4001 a rule whose actions hold more than one field update; zero or
     * one passes.
     */
    public static void handleSingleFieldUpdateActionRestrictionCheckOnBR(EntityBeanObject newBeanObject) throws SDPAPIException {
   
        JSONArray newActionsArr = (JSONArray) newBeanObject.get(EntityFields.getFieldByName(Entity.getByName("rule"), "actions"));

        int occurrence = getFUActionsCount(newActionsArr);

        if(occurrence > 1) {

            throw new SDPAPIException("Invalid input : actions provided has multiple FIELD UPDATE actions for a BusinessRule which is not supported", 4001, "actions", true);
        }
    }

    /**
     * True when the module's supported list contains either the field's own name or the name as
     * given. This lets a dotted name match even though its resolved member field's name does not.
     * Modules without a list give false.
     */
    public static boolean isFieldUpdateSupportedField(Field field, Entity moduleEnt, String fieldName) {

        List<String> fields = FIELDUPDATE_SUPPORTED_FIELDS.get(moduleEnt.getName());

        if (fields != null && (fields.contains(field.getName()) || fields.contains(fieldName))) {

            return true;
        }

        return false;
    }
    
    /**
     * Writes one Admin system log entry for an add, update, delete or mark-as-deleted of a
     * workflow item and returns true; on any failure it logs and returns false. For module-based
     * items the module id is taken from the old bean when present and from the new one otherwise,
     * and its display name key is translated. For example, subModule "Notification" in a module
     * whose name translates to "Request" gives the sub module "Request Notification". The message
     * then has the form "User: <email> added the Notification 'Name' (id:5)".
     */
    public static boolean generateSystemLogsForCUDoperations(EventType type, String subModule, String entityName, Long entityId, EntityEvent event,boolean isModuleBased) {
		
		try {
			String userEmail = ServiceDeskUtil.getInstance().getUserEMailID(APIContext.getLoggedInUserId());

			String module = "Admin";
				
			String subModuleStr = "";

			String singular_module_name_i18nkey= null;
			if (isModuleBased)
			{
				if (event.old_ro_beanobj != null)
				{
					EntityBeanObject obj = EntityBeanUtil.getTempObject("workflow_module", ((JSONObject)event.old_ro_beanobj.get("module")).getLong("id"));
					obj.setPartialObject(true);
					singular_module_name_i18nkey=(String)obj.opt("display_name");
				}
				else
				{
					EntityBeanObject obj = EntityBeanUtil.getTempObject("workflow_module", ((JSONObject)event.new_beanobj.get("module")).getLong("id"));
					obj.setPartialObject(true);
					singular_module_name_i18nkey=(String)obj.opt("display_name");
				}
			}
			if(singular_module_name_i18nkey!=null)
				subModuleStr=SDResourceBundle.getI18nMsg(singular_module_name_i18nkey); 
			String operationStr = null;
			
			// Operation codes sent to populateSystemLog are 1 for add, 2 for update and 3 for both
			// delete kinds. Any other event type keeps 4 and has no operation word.
			int operation = 4;
			if (type == EventType.ADD) {
				operationStr = "added";
				operation = 1;
			} else if (type == EventType.UPDATE){
				operationStr = "updated";
				operation = 2;
			} else if (type == EventType.DELETE) {
				operationStr = "deleted";
				operation = 3;
			} else if (type == EventType.MARKED_AS_DELETED) {
				operationStr = "marked as deleted";
				operation = 3;
			}
			
			String logMsg = "User: "+ userEmail + " " + operationStr + " the ";
			
			if (subModule.equals("Custom Function")) {
				logMsg = logMsg + "Action: ";
			}
			// Business Rule entries log under the bare sub module name; the others get the module
			// display name in front. When no display name was found, the result starts with a
			// single space.
			if(!subModule.equalsIgnoreCase("Business Rule")){
				subModuleStr = subModuleStr +" "+subModule;
			}else{
				subModuleStr = subModule;
			} 
			logMsg = logMsg + subModule + " '" + entityName + "' (id:" + entityId  + ")";
			HdServiceDeskUtil.getInstance();
			HdServiceDeskUtil.getInstance().populateSystemLog(module, subModuleStr, logMsg, "-", 2, operation);

			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failure in setting system logs: ", e);
		}
		
		return false;
	}

    /**
     * Overload with no module id restriction.
     */
    public static void clearDeletedFieldUpdateActionRows(String module, List<String> deleted, Criteria siteCrit) throws DataAccessException, Exception {
        clearDeletedFieldUpdateActionRows(module,deleted,siteCrit,null);
    }

    /**
     * Deletes WFFieldUpdate rows that set the field named by module to one of the deleted values.
     * It is limited to actions whose statement type is FieldUpdate and, when given, to the site
     * criteria and module id. All of this runs as one delete by criteria, using an IN subquery on
     * action ids. Failures are logged and not rethrown.
     */
    public static void clearDeletedFieldUpdateActionRows(String module, List<String> deleted, Criteria siteCrit, Long moduleId) throws DataAccessException, Exception {
        
        try {
			
			// Maps "requesttype", in any case, to "request_type", the form used in
			// FIELDUPDATE_SUPPORTED_FIELDS.
			if (module.equalsIgnoreCase("requesttype")) {
				
				module = "request_type";
			}
			
			SelectQueryImpl  delsubQuery = new SelectQueryImpl(Table.getTable("WorkFlowAction"));

            delsubQuery.addSelectColumn(Column.getColumn("WorkFlowAction", "WFACTIONID"));

            // The inner join keeps only actions that have a statement type row, which the
            // FieldUpdate criterion then filters on.
            delsubQuery.addJoin(new Join("WorkFlowAction", "Statement_Type", new String[]{"TYPEID"}, new String[]{"STATEMENTTYPEID"}, Join.INNER_JOIN));

            Criteria subQueryCrit = new Criteria(Column.getColumn("Statement_Type", "STATEMENTTYPE"), "FieldUpdate", QueryConstants.EQUAL);
            
            if(siteCrit != null) {

                subQueryCrit = subQueryCrit.and(siteCrit);
            }

            if (moduleId != null) {
                Criteria moduleCri = new Criteria(Column.getColumn("WorkFlowAction", "MODULEID"),moduleId,QueryConstants.EQUAL);
                subQueryCrit = subQueryCrit.and(moduleCri);    
            }

            delsubQuery.setCriteria(subQueryCrit);

            Criteria delCriteria =  new Criteria(Column.getColumn("WFFieldUpdate", "WFACTIONID"), (new DerivedColumn("WFACTIONID", delsubQuery)), QueryConstants.IN);
            
            delCriteria = delCriteria.and(new Criteria(Column.getColumn("WFFieldUpdate", "FIELDNAME"), module, QueryConstants.EQUAL,false));

			delCriteria = delCriteria.and(new Criteria(Column.getColumn("WFFieldUpdate", "FIELDVALUE"), deleted.toArray(), QueryConstants.IN));

            ResourcesUtil.getInstance().getPersistenceLite().delete(delCriteria);
        }
        catch (Exception e) {

            logger.log(Level.SEVERE, "Failure in clearing field update action: ", e);
        }
    }

    /**
     * Deletes every WFFieldUpdate row for actions of the given site whose field name equals
     * ref_module, whatever value it sets and whatever the action type. Failures are only logged.
     */
    public static void clearNonRefferedFieldUpdateActionRowsForSite(String ref_module, Long siteID) throws DataAccessException, Exception {

        try {

            SelectQueryImpl  delsubQuery = new SelectQueryImpl(Table.getTable("WorkFlowAction"));

            delsubQuery.addSelectColumn(Column.getColumn("WorkFlowAction", "WFACTIONID"));

            Criteria siteCrit = new Criteria(Column.getColumn("WorkFlowAction", "SITEID"), siteID, QueryConstants.EQUAL);

            delsubQuery.setCriteria(siteCrit);

            Criteria delCriteria =  new Criteria(Column.getColumn("WFFieldUpdate", "WFACTIONID"), (new DerivedColumn("WFACTIONID", delsubQuery)), QueryConstants.IN);
            
            delCriteria = delCriteria.and(new Criteria(Column.getColumn("WFFieldUpdate", "FIELDNAME"), ref_module, QueryConstants.EQUAL,false));
            
            ResourcesUtil.getInstance().getPersistenceLite().delete(delCriteria);
        }
        catch (Exception e) {

            logger.log(Level.SEVERE, "Failure in clearing field update action for site: ", e);
        }
    }

    /**
     * On rule edit, gives each new field update entry that has no action id the id of the old
     * rule's field update action, so the edited rule keeps referring to the same action. If the
     * old array has several field update entries, the last one wins. Because optLong yields a
     * primitive, oldFuId is set once any old field update entry exists, and it is 0 when that
     * entry had no id.
     */
    public static void handleFieldUpdateIdMappingOnBREdit( EntityBeanObject oldBeanObject,  EntityBeanObject newBeanObject){

        JSONArray oldActionsArr = (JSONArray) oldBeanObject.get(EntityFields.getFieldByName(Entity.getByName("rule"), "actions"));

        Long oldFuId = null;

        for (int i = 0; i < oldActionsArr.length(); i++) {

            JSONObject action = oldActionsArr.getJSONObject(i).getJSONObject("action");

            if (action.has("type") && action.getJSONObject("type").getString("name").equalsIgnoreCase(WFAction.FIELDUPDATE.getTypeName())) {

                Object actionID = action.optLong("id");

                if(actionID != null)
                {
                    oldFuId  = (Long)actionID;
                }
            }
        }

        if(oldFuId != null)
        {
            JSONArray newActionsArr = (JSONArray) newBeanObject.get(EntityFields.getFieldByName(Entity.getByName("rule"), "actions"));

            for (int i = 0; i < newActionsArr.length(); i++) {

                JSONObject action = newActionsArr.getJSONObject(i).getJSONObject("action");

                if (action.has("type") && action.getJSONObject("type").getString("name").equalsIgnoreCase(WFAction.FIELDUPDATE.getTypeName())) {

                    Object actionID = action.opt("id");

                    if(actionID == null){

                        // The id is stored as a string, the form getFUActionIds expects.
                        action.put("id", oldFuId.toString());
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the stored select query for the given id has no criteria, and false
     * for a null id. The id must be a String holding a number, or the cast or the parse throws.
     */
    public static boolean checkNullCriteria(Object queryIdObj) throws DataAccessException {

		if (queryIdObj == null) {
			
			return false;
		}
		
		Long queryId = Long.parseLong((String) queryIdObj);
		
		SelectQuery sq = QueryUtil.getSelectQuery(queryId);
		
		Criteria cri = sq.getCriteria();
		
		if (cri != null) {
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks that a URL answers a GET request, after adding the given query parameters and
	 * headers. Any response other than 404 counts as valid. URLs with an explicit port, and
	 * schemes other than http and https, return false without a message. For a 404 or a URL,
	 * syntax or I/O error, the reason goes into validityJSON under "urlValidationMsg".
	 */
	public static boolean isValidUrl(String url, JSONObject headersJSON, JSONObject paramsJSON, JSONObject validityJSON) {

		URLConnection con = null;
		CloseableHttpResponse resp = null;
		CloseableHttpClient httpclient = null;
		boolean toRet = false;
		try {

			URL urlToCheck = new URL(url);
			URI thisUri = urlToCheck.toURI();

			if(thisUri.getPort() != -1) {

				return false;
			}

			String scheme = thisUri.getScheme();

			if(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") ) {

				URIBuilder uriToCheck = new URIBuilder(thisUri);
				// createSystem builds a client that takes proxy and TLS settings from the system
				// properties.
				httpclient = HttpClients.createSystem();
				if(paramsJSON != null) {
					Iterator paramIterator=paramsJSON.keys();
					while(paramIterator.hasNext()){
						String key=(String)paramIterator.next();
						// Parameter and header values must be strings; any other JSON type makes
						// the cast throw, and that exception is not among those caught here.
						String value=(String)paramsJSON.get(key);
						uriToCheck.addParameter(key, value);
					}
				}
				HttpGet getReq =  new HttpGet(uriToCheck.build());
				getReq.setHeader(new BasicHeader("User-Agent",SDDataManager.getInstance().getProductName()));

				if(headersJSON != null) {
					Iterator headerIterator=headersJSON.keys();
					while(headerIterator.hasNext()){
						String key=(String)headerIterator.next();
						String value=(String) headersJSON.get(key);
						getReq.setHeader(key, value);
					}
				}

				// Connection setup is bounded by 3 seconds and the wait for a pooled connection by
				// 2 seconds; the socket timeout keeps the value from RequestConfig.DEFAULT.
				RequestConfig rc = RequestConfig.copy(RequestConfig.DEFAULT)
				.setConnectTimeout(3000)
				.setConnectionRequestTimeout(2000)
				.build();
				getReq.setConfig(rc);
				resp = httpclient.execute(getReq);

				int statuscode = resp.getStatusLine().getStatusCode();
				if(statuscode==HttpStatus.SC_NOT_FOUND){
					validityJSON.put("urlValidationMsg",resp.getStatusLine().getReasonPhrase());
					return false;
				}
				toRet = true;
			}
		} catch (URISyntaxException exception) {
			validityJSON.put("urlValidationMsg",exception.getMessage());
			toRet = false;
		} catch (MalformedURLException exception) {
			validityJSON.put("urlValidationMsg",exception.getMessage());
			toRet = false;
		} catch (IOException e) {
			validityJSON.put("urlValidationMsg",e.getMessage());
			toRet = false;
		} finally {

			// The finally block releases the response body and the client on every path. A failure
			// while closing makes an otherwise successful check return false.
			try {
				if(resp != null){
					EntityUtils.consume(resp.getEntity());
					resp.close();
				}
				if(httpclient != null){
					httpclient.close();
				}
			} catch (IOException e) {
				toRet = false;
			}
		}

		return toRet;
	}
    	
    /**
     * Finds the department in the target site that has the same name as defDeptId and returns its
     * id, or null when that site has none. With several matches, the first row's id is taken.
     */
    public static Long getEquivalentSiteDepartment(Long defDeptId, Long siteId) throws Exception {

        String deptName = ServiceDeskUtil.getInstance().getDeptName(defDeptId);
        SelectQueryImpl  sql = new SelectQueryImpl( Table.getTable("DepartmentDefinition"));
        sql.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL);
        c1 = c1.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
        sql.setCriteria(c1);
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("DepartmentDefinition")) {

            return (Long) dob.getFirstValue("DepartmentDefinition", "DEPTID");
        }
        return null;
    }

    /**
     * Same name match for groups, using the queue tables.
     */
    public static Long getEquivalentSiteGroup(long defGrpId, Long addedSiteID) throws Exception
	{
        String grpName = QueueUtil.getInstance().getQueueName(defGrpId);
        SelectQueryImpl  sql = new SelectQueryImpl( Table.getTable("QueueDefinition"));
        sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
        Criteria c1 = new Criteria(Column.getColumn("QueueDefinition", "QUEUENAME"), grpName, QueryConstants.EQUAL);
        c1 = c1.and(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), addedSiteID, QueryConstants.EQUAL));
        sql.setCriteria(c1);
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("QueueDefinition"))
		{
            return (Long) dob.getFirstValue("QueueDefinition", "QUEUEID");
        }
        return null;
    }

    /**
     * Rewrites a criteria tree in place for another site. Department and group values are swapped
     * for the ids of same-named entries in that site, and values with no counterpart are dropped.
     * For example, group values [10, 11], where only 10's name exists in the site with id 40,
     * become [{"id":"40"}]. Children are processed recursively, and
     * isCustomSiteDepartmentAssociation is only passed down.
     */
    public static void handleCriteriaCopyForSite(JSONArray criteriaArr, Long addedSiteID, boolean isCustomSiteDepartmentAssociation) throws Exception
	{
        if(criteriaArr!=null && criteriaArr.length()>0)
		{
            JSONObject criteriaObj,valueObj,firstChild = null;
            JSONArray valueArr,childArr;
            Long valueToSet;
            for (int k = 0; k < criteriaArr.length(); k++) 
			{
                criteriaObj = criteriaArr.getJSONObject(k);
                if ((criteriaObj.getString("field").equalsIgnoreCase("department") || criteriaObj.getString("field").equalsIgnoreCase("group")) && criteriaObj.has("values")) {
					
                    valueArr = criteriaObj.getJSONArray("values");
                    
                    for(int l = 0; l < valueArr.length(); l++) {

                        valueObj = valueArr.getJSONObject(l);
                        if(valueObj.has("id")){
                        valueToSet = (criteriaObj.getString("field").equalsIgnoreCase("department")) ? getEquivalentSiteDepartment(valueObj.getLong("id"), addedSiteID) : getEquivalentSiteGroup(valueObj.getLong("id"), addedSiteID);
                        if (valueToSet == null) {
						
                            // JSONArray.remove shifts later values left, so l steps back to
                            // examine the value that moved into this slot.
                            valueArr.remove(l);
                            l--;
                        }
                        else {

                            valueObj.put("id", valueToSet.toString());
                        }
                    }
                    }
                    
                    // A criterion left with no values is taken out of the tree. When it had
                    // children, its first child takes its place, inherits its logical operator or
                    // "AND", and receives the remaining children.
                    if(valueArr.length() <= 0) {

                        firstChild = null;

                        // replace the emptied criteria with its first child and move the remaining children under it
                        if(criteriaObj.has("children") && criteriaObj.getJSONArray("children").length() > 0) {

                            childArr = criteriaObj.getJSONArray("children");

                            firstChild = childArr.getJSONObject(0);

                            firstChild.put("logical_operator", criteriaObj.has("logical_operator") ? criteriaObj.get("logical_operator") : "AND");

                            // accumulate on a missing key stores a single value rather than an
                            // array, so an empty array is put first when there are children to
                            // move.
                            if(!firstChild.has("children") && childArr.length() > 1){

                                firstChild.put("children", new JSONArray());
                            }
							
							for(int i = 1; i < childArr.length(); i++) {
							
								firstChild.accumulate("children", childArr.getJSONObject(i));
							}
                        }
                        
						if(firstChild != null) {
							
							criteriaArr.put(k, firstChild);
						}
						else {
							
							criteriaArr.remove(k);
						}

                        // Stepping k back makes the next pass revisit the same slot. That slot now
                        // holds the promoted child, or the element shifted in after removal, and
                        // it is checked and recursed into like any other.
                        k--;
                        continue;
                    }
                }

                // Children of a kept criterion are handled by recursion for the same site.
                if(criteriaObj.has("children") && criteriaObj.getJSONArray("children").length() > 0) {

                    handleCriteriaCopyForSite(criteriaObj.getJSONArray("children"), addedSiteID, isCustomSiteDepartmentAssociation);
                }
            }
        }
	}
	    
    /**
     * Matches notification types by prefix; null gives false.
     */
    public static boolean isChangeNotification(String notificationType)
    {
        return notificationType != null && notificationType.startsWith("WFNotification_change_");
    }

    public static boolean isReleaseNotification(String notificationType)
    {
        return notificationType != null && notificationType.startsWith("WFNotification_release_");
    }
	
	/**
	 * True when a WorkFlowAction row with this id is marked active; a missing or inactive action
	 * gives false.
	 */
	public static boolean isActionEnabled( Long actionId) throws DataAccessException, Exception {
         Criteria crit = new Criteria(new Column("WorkFlowAction", "WFACTIONID"), actionId, QueryConstants.EQUAL)
         .and(Column.getColumn("WorkFlowAction", "ISACTIVE"), true, QueryConstants.EQUAL);
         DataObject WFActionDObj = ResourcesUtil.getInstance().getPersistenceLite().get("WorkFlowAction", crit);
         if(WFActionDObj.size("WorkFlowAction") > 0)
         {
             return true;
         }
         return false;     
     }

     /**
      * Checks that the ids in an API request exist and, for entities with a module field, returns
      * the module among change, request and release that they all belong to. A bulk request needs
      * every id to be found and one module to hold all of them. Unknown ids, mixed modules or any
      * other module fail with 4001. Returns null when no ids are given or the entity has no module
      * field.
      */
     public static String sanitizeAndGetModuleForOperation(APIRequest apiRequest) throws Exception
     {
        String[] modulesToCheck = new String[]{"change", "request", "release"};
        Field idField = apiRequest.entity.getIdentifierField();
        if(apiRequest.isBulkOperation())
        {
            if(apiRequest.inputData.getEntityIDs() != null && apiRequest.inputData.getEntityIDs().length>0)
            {
                // The IN query returns each matching row once, so a repeated id leaves the row
                // count short of the id count and is rejected.
                Criteria crit = new Criteria(new Column(idField.getTableName(), idField.getColumnName()), apiRequest.inputData.getEntityIDs(), QueryConstants.IN);
                DataObject dataObj = ResourcesUtil.getInstance().getPersistenceLite().get(idField.getTableName(), crit);
                if(dataObj.size(idField.getTableName())<=0 || apiRequest.inputData.getEntityIDs().length != dataObj.size(idField.getTableName()))
                {
                    throw new SDPAPIException(4001, new JSONObject().put("cause", "Invalid ids provided"));
                }
                else if(apiRequest.entity.getFieldByName("module") != null)
                {
                    Field moduleField = apiRequest.entity.getFieldByName("module");
                    String targetModule = null;
                    for (String moduleName : modulesToCheck) {
                        // Modules are tried in the order change, request, release, filtering the
                        // rows of the DataObject already loaded above.
                        DataObject moduleDO = dataObj.getDataObject(idField.getTableName(), new Criteria(new Column(moduleField.getTableName(), moduleField.getColumnName()), WorkflowModuleUtil.getModuleId(moduleName), QueryConstants.EQUAL));
                        if(!moduleDO.isEmpty() && moduleDO.size(idField.getTableName()) > 0 && apiRequest.inputData.getEntityIDs().length == moduleDO.size(idField.getTableName())){
                            targetModule = moduleName;
                            break;
                        }
                    }
                    if (targetModule == null)
                    {
                        throw new SDPAPIException(4001, new JSONObject().put("cause", "Ids provided cannot be a combination of different modules"));
                    }
                    return targetModule;
                }
                
            }
        }
        else
        {
            // A single id only has to exist and belong to one of the three modules.
            if(apiRequest.inputData.getEntityId() != null)
            {
                Criteria crit = new Criteria(new Column(idField.getTableName(), idField.getColumnName()), apiRequest.inputData.getEntityId(), QueryConstants.EQUAL);
                DataObject dataObj = ResourcesUtil.getInstance().getPersistenceLite().get(idField.getTableName(), crit);
                if(dataObj.size(idField.getTableName())<=0)
                {
                    throw new SDPAPIException(4001,new JSONObject().put("cause", "Invalid ids provided"));
                }
                else if(apiRequest.entity.getFieldByName("module") != null)
                {
                    Field moduleField = apiRequest.entity.getFieldByName("module");
                    String targetModule = null;
                    for (String moduleName : modulesToCheck) {
                        DataObject moduleDO = dataObj.getDataObject(idField.getTableName(), new Criteria(new Column(moduleField.getTableName(), moduleField.getColumnName()), WorkflowModuleUtil.getModuleId(moduleName), QueryConstants.EQUAL));
                        if(!moduleDO.isEmpty() && moduleDO.size(idField.getTableName()) > 0){
                            targetModule = moduleName;
                            break;
                        }
                    }
                    if (targetModule == null)
                    {
                        throw new SDPAPIException(4001, new JSONObject().put("cause", "Ids provided cannot be a combination of different modules"));
                    }
                    return targetModule;
                }
                
            }
        }
        return null;
    }
}
