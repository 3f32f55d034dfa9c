/*
 * Builds one paged, sorted list of pending requests and tasks for the current user, called
 * activities. getActivityList first normalises the caller's list_info with validateInputData. It
 * then builds one select per module with getSelectQueryForModule and addDefaultJoinsToSelectQuery,
 * and narrows each with search, filter, scope and account criteria. The two selects are unioned,
 * sorted and ranged so that only ids and module types come back. Those ids are re-read as full
 * JSON through getRequestsData and getTasksData, keyed "<module>_<id>", and put back in union
 * order. The static lookup maps turn API field names into table and column pairs that both query
 * building and sorting rely on.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.TaskHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkOrderHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rule.RuleParserException;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance from getInstance may be this class or a subclass registered under
 * "ACTIVITIES_UTIL", so non-static methods such as getMSPmoduleAccountCriteria can be overridden
 * there.
 */
public class ActivitiesUtil {

    private static Logger logger                = Logger.getLogger(ActivitiesUtil.class.getName());

    public static final String REQUEST          = "request";
    public static final String TASK             = "task";
    public static final String ID               = "id";
    /**
     * Alias of the computed column that carries the module name in each select; the union reader
     * takes it back as result column 2.
     */
    public static final String TYPE             = "TYPE";
    public static final String MODULE           = "entity_module";
    /**
     * Field names from here to SCHEDULED_END_TIME are the API-level sort and search names.
     * Module-owned ones are prefixed with "<module>_" to find their columns in SORTCOLUMNDETAILS
     * and FIELDCOLUMNDETAILS.
     */
    public static final String PRIORITY         = "priority";
    public static final String STATUS           = "status";
    public static final String GROUP            = "group";
    public static final String TECHNICIAN       = "technician";
    public static final String CREATED_TIME     = "created_time";
    public static final String DUE_BY_TIME      = "due_by_time";
    public static final String SCHEDULED_START_TIME = "scheduled_start_time";
    public static final String SCHEDULED_END_TIME = "scheduled_end_time";
    public static final String MODULE_FIELDS_REQUIRED = "module_fields_required";
    /**
     * Upper limit for row_count in validateInputData. It is also the row_count of the follow-up
     * list calls: one page yields at most row_count ids per module, so a single call of this size
     * covers them.
     */
    public static final int    MAX_ALLOWED_ROWS = 25;
    /**
     * The three accepted values of filter_by.name; getFilterCriteria builds the matching owner and
     * group conditions for each.
     */
    public static final String MY_PENDING_ACTIVITIES = "my_pending";
    public static final String MY_PENDING_GROUP_UNASSIGNED_ACTIVITIES = "my_pending_group_unassigned";
    public static final String MY_GROUP_PENDING_ACTIVITIES = "my_group_pending";
    public static final String NAME = "name";

    /**
     * Maps a module to {base table, primary key column}. That column is selected under the alias
     * "id" and becomes the union's first column.
     */
    private static final Map MODULETABLELIST;
    /**
     * Keys are either "<module>_<field>" for date columns on the module's own table, or a bare
     * field name for values that live in a joined definition table. Example: "task_due_by_time"
     * gives TaskDetails.DUEBYTIME, and "priority" gives PriorityDefinition.PRIORITYNAME.
     */
    public static final Map SORTCOLUMNDETAILS;
    /**
     * Maps "<module>_<field>" to the column in the module's own tables that holds the referenced
     * id. getFilterCriteria filters on it, and getSelectQueryForModule uses it as the left side of
     * sort joins.
     */
    public static final Map FIELDCOLUMNDETAILS;
    /**
     * Maps a common field to the definition table and key column that the FIELDCOLUMNDETAILS
     * column joins to, e.g. priority to PriorityDefinition.PRIORITYID.
     */
    public static final Map COMMONJOINTABLELIST;

    static {
        HashMap tempModuleTableList = new HashMap();
        tempModuleTableList.put(REQUEST,new String[]{"WorkOrder","WORKORDERID"});
        tempModuleTableList.put(TASK,new String[]{"TaskDetails","TASKID"});
        // Each map is wrapped once and the temporary HashMap is not referenced afterwards, so the
        // lookup tables stay fixed after class initialisation.
        MODULETABLELIST = Collections.unmodifiableMap(tempModuleTableList);

        HashMap tempsortcolumndetails = new HashMap();
        tempsortcolumndetails.put("request_created_time",new String[]{"WorkOrder","CREATEDTIME"});
        tempsortcolumndetails.put("request_due_by_time",new String[]{"WorkOrder","DUEBYTIME"});
        tempsortcolumndetails.put("request_scheduled_start_time",new String[]{"WorkOrder","SCHEDULEDSTARTTIME"});
        tempsortcolumndetails.put("request_scheduled_end_time",new String[]{"WorkOrder","SCHEDULEDENDTIME"});
        tempsortcolumndetails.put("task_created_time",new String[]{"TaskDetails","CREATEDDATE"});
        tempsortcolumndetails.put("task_due_by_time",new String[]{"TaskDetails","DUEBYTIME"});
        tempsortcolumndetails.put("task_scheduled_start_time",new String[]{"TaskDetails","SCHEDULEDSTARTTIME"});
        tempsortcolumndetails.put("task_scheduled_end_time",new String[]{"TaskDetails","SCHEDULEDENDTIME"});
        tempsortcolumndetails.put("priority",new String[]{"PriorityDefinition","PRIORITYNAME"});
        tempsortcolumndetails.put("status",new String[]{"StatusDefinition","STATUSNAME"});
        tempsortcolumndetails.put("group",new String[]{"QueueDefinition","QUEUENAME"});
        tempsortcolumndetails.put("technician",new String[]{"AaaUser","FIRST_NAME"});
        SORTCOLUMNDETAILS = Collections.unmodifiableMap(tempsortcolumndetails);

        HashMap tempfieldcolumndetails = new HashMap();
        tempfieldcolumndetails.put("request_technician",new String[]{"WorkOrderStates","OWNERID"});
        tempfieldcolumndetails.put("request_status",new String[]{"WorkOrderStates","STATUSID"});
        tempfieldcolumndetails.put("request_group",new String[]{"WorkOrder_Queue","QUEUEID"});
        tempfieldcolumndetails.put("request_priority",new String[]{"WorkOrderStates","PRIORITYID"});
        tempfieldcolumndetails.put("task_technician",new String[]{"TaskDetails","OWNERID"});
        tempfieldcolumndetails.put("task_status",new String[]{"TaskDetails","STATUSID"});
        tempfieldcolumndetails.put("task_group",new String[]{"TaskDetails","GROUPID"});
        tempfieldcolumndetails.put("task_priority",new String[]{"TaskDetails","PRIORITYID"});
        FIELDCOLUMNDETAILS = Collections.unmodifiableMap(tempfieldcolumndetails);

        HashMap tempcommonjointablelist = new HashMap();
        tempcommonjointablelist.put("priority",new String[]{"PriorityDefinition","PRIORITYID"});
        tempcommonjointablelist.put("status",new String[]{"StatusDefinition","STATUSID"});
        tempcommonjointablelist.put("group",new String[]{"QueueDefinition","QUEUEID"});
        tempcommonjointablelist.put("technician",new String[]{"AaaUser","USER_ID"});
        COMMONJOINTABLELIST = Collections.unmodifiableMap(tempcommonjointablelist);
    }

    /**
     * Lazy holder: its static block runs on the first call to getInstance, guarded by JVM
     * class-initialisation locking. If the lookup throws, the error is logged and instance stays
     * null, so getInstance returns null.
     */
    private static class ObjectHolder {

       public static ActivitiesUtil instance = null;
       static 
       {
           try {
                 ServiceDeskUtil.getInstance();
                 // A registered implementation takes precedence; the plain class is the fallback
                 // when the registry returns null.
                 instance = (ActivitiesUtil)ServiceDeskUtil.getUtilClassInstance("ACTIVITIES_UTIL",null);
                 if(instance == null){
                     instance = new ActivitiesUtil();
                 }
               } 
           catch(Exception e)
           {
               logger.log(Level.SEVERE, "Unable to instantiate class for ActivitiesUtil:", e);
           }
       }
    }

    public static ActivitiesUtil getInstance()
    {
       return ObjectHolder.instance;
    }

    /**
     * Returns a select whose columns come in a fixed order: id, TYPE, then an optional sort column
     * aliased with sortByField. Both module selects must follow this order so that they can be
     * unioned. module must be a MODULETABLELIST key, or tableDetails is null and indexing it
     * throws. Example: ("task", "due_by_time") selects TaskDetails.TASKID, the TYPE value and
     * TaskDetails.DUEBYTIME aliased "due_by_time".
     */
    public SelectQueryImpl getSelectQueryForModule(String module, String sortByField) throws Exception{
        String[] tableDetails = (String[])MODULETABLELIST.get(module);
        SelectQueryImpl moduleQuery = new SelectQueryImpl(Table.getTable(tableDetails[0]));
        moduleQuery.addSelectColumn(Column.getColumn(tableDetails[0],tableDetails[1],ID));
        // The module string is the function's argument, so each row carries "REQUEST" or "TASK";
        // getActivityList lower-cases it again to build "<module>_<id>" keys.
        Column woType = Column.createFunction("UPPER", new Object[]{module});
        woType.setColumnAlias(TYPE);
        woType.setDataType("CHAR");
        moduleQuery.addSelectColumn(woType);
        // Default joins come before any sort join, because a sort join may start from a joined
        // table such as WorkOrderStates.
        addDefaultJoinsToSelectQuery(module, moduleQuery);
        // Sorting by id needs no extra column, because id is already selected first.
        if(sortByField != null && !sortByField.equalsIgnoreCase(ID)){
            String sortField = module+"_"+sortByField;//NO I18N
            String[] sortColumnInfo = (String[])SORTCOLUMNDETAILS.get(sortField);

            if(sortColumnInfo != null){
                moduleQuery.addSelectColumn(Column.getColumn(sortColumnInfo[0],sortColumnInfo[1],sortByField));
            }
            else if(COMMONJOINTABLELIST.containsKey(sortByField)){// for common columns which are join tables
                String[] commonTableDetails = (String[])COMMONJOINTABLELIST.get(sortByField);
                String[] entitySortTableDetails = (String[])FIELDCOLUMNDETAILS.get(sortField);
                sortColumnInfo = (String[])SORTCOLUMNDETAILS.get(sortByField);
                Join sortJoin = new Join(entitySortTableDetails[0],commonTableDetails[0],new String[] { entitySortTableDetails[1] },new String[] { commonTableDetails[1] }, Join.LEFT_JOIN);
                moduleQuery.addJoin(sortJoin);
                moduleQuery.addSelectColumn(Column.getColumn(sortColumnInfo[0],sortColumnInfo[1],sortByField));
            }
        }
        return moduleQuery;
    }

    /**
     * Fetches full request JSON for the given ids with one internal list API call, using an "in"
     * search on id. Each record is tagged with entity_module "request" and stored under
     * "request_<id>", the same key format the union reader builds. Ids the API does not return are
     * simply missing from the map, and getActivityList then skips them.
     */
    public HashMap getRequestsData(ArrayList<Long> requestId, JSONArray fieldsReq, Boolean fromClient) throws Exception {
        JSONObject listInfo = new JSONObject();
        JSONObject searchRule = new JSONObject();
        searchRule.put("field", "id");
        searchRule.put("values", requestId.toArray());
        searchRule.put("condition", "in");
        listInfo.put("row_count", MAX_ALLOWED_ROWS);
        // A null or empty fieldsReq leaves fields_required out, so the list API applies its own
        // default field set.
        if(fieldsReq != null && fieldsReq.length() > 0) {
            listInfo.put("fields_required", fieldsReq);
        }
        JSONObject[] woJsonArray = null;
        listInfo.put("search_criteria", searchRule);
        APIRequest newRequest = SDPAPIUtil.invokeListAPICall(REQUEST, new JSONObject().put("list_info", listInfo), null, null, null, null, Boolean.valueOf(false), Boolean.valueOf(true), null, null, null, Boolean.valueOf(false));
        if(newRequest.result != null){
            newRequest.result.removeInternalFields(newRequest.entity);
        }
        // A null data payload is treated as an empty array, which yields an empty map.
        woJsonArray = newRequest.er.getData() != null ? (JSONObject[])newRequest.er.getData() : new JSONObject[]{};
        HashMap dataMap = new HashMap();
        for(int i=0;i<woJsonArray.length;i++){
            JSONObject woJson = woJsonArray[i];
            woJson.put(MODULE, REQUEST);
            dataMap.put(REQUEST+"_"+woJson.get(ID), woJson);//NO I18N
        }
        return dataMap;
    }

    /**
     * Same steps as getRequestsData, but against the task list API; records are tagged "task" and
     * keyed "task_<id>".
     */
    public HashMap getTasksData(ArrayList<Long> taskIds, JSONArray fieldsReq, Boolean fromClient) throws Exception {
        JSONObject listInfo = new JSONObject();
        JSONObject searchRule = new JSONObject();
        searchRule.put("field", "id");
        searchRule.put("values", taskIds.toArray());
        searchRule.put("condition", "in");
        if(fieldsReq != null && fieldsReq.length() > 0) {
            listInfo.put("fields_required", fieldsReq);
        }
        listInfo.put("row_count", MAX_ALLOWED_ROWS);
        JSONObject[] taskJsonArray = null;
        listInfo.put("search_criteria", searchRule);
        APIRequest newRequest = SDPAPIUtil.invokeListAPICall(TASK, new JSONObject().put("list_info", listInfo), null, null, null, null, Boolean.valueOf(false), Boolean.valueOf(true), null, null, null, Boolean.valueOf(false));
        if(newRequest.result != null){
            newRequest.result.removeInternalFields(newRequest.entity);
        }
        taskJsonArray = newRequest.er.getData() != null ? (JSONObject[])newRequest.er.getData() : new JSONObject[]{};
        HashMap dataMap = new HashMap();
        for(int i=0;i<taskJsonArray.length;i++){
            JSONObject taskJson = taskJsonArray[i];
            taskJson.put(MODULE, TASK);
            dataMap.put(TASK+"_"+taskJson.get(ID), taskJson);//NO I18N
        }
        return dataMap;
    }

    /**
     * Normalises listinfo in place, and throws before any query is built. An empty sort field
     * becomes created_time descending, while a sort field outside getAllowedSortFields gives 4001
     * "sort_field". row_count 0 becomes 10, and anything above 25 gives 4001 "row_count". A
     * missing filter_by becomes my_pending. Otherwise its "name" is lower-cased and must be one of
     * the three filters. A null listinfo is left untouched.
     */
    public void validateInputData(ListInfo listinfo) throws Exception {
        if(listinfo != null){
            String sortByField = listinfo.getSortField();
            int startIndex = listinfo.getStartIndex();
            int numOfObjects = listinfo.getRowCount();
            if(sortByField == null || sortByField.trim().equals("")) {
                listinfo.setSortField(CREATED_TIME);
                listinfo.setAscending(Boolean.FALSE);
            }
            else {
                if(!getAllowedSortFields().contains(sortByField)){//No i18n
                    throw new SDPAPIException(4001, "sort_field");
                }
            }
            if(numOfObjects == 0){
                listinfo.setRowCount(10);
            }
            else if(numOfObjects > MAX_ALLOWED_ROWS){
                throw new SDPAPIException(4001, "row_count");
            }

            Set allowedFilters = new HashSet();
            //Loading filter_by check if present in allowed filters 
            if(listinfo.getFilterBy() == null){
                listinfo.setFilterName(MY_PENDING_ACTIVITIES);
            }
            else {
                JSONObject filterJson = new JSONObject(listinfo.getFilterBy());
                // optString returns an empty string when "name" is absent; that value is not a
                // known filter, so the call fails with 4001.
                String viewName = filterJson.optString(NAME);
                if(viewName != null)
                    viewName = viewName.toLowerCase();

                if(!getActivitiesFilters().contains(viewName)){
                    throw new SDPAPIException(4001, "filter_by");
                }
                // Group-based filters are refused with 4002 for users who have restricted request
                // access together with the ViewScopedReq role; my_pending is always allowed.
                if(!MY_PENDING_ACTIVITIES.equals(viewName)){
                    if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewScopedReq"))
                    {
                        throw new SDPAPIException(4002, "filter_by");
                    }
                }
                listinfo.setFilterName(viewName);
            }
        }
    }

    /**
     * Each call returns a new list; callers only test membership, so order does not matter.
     */
    public static ArrayList getAllowedSortFields() {
        ArrayList allowedSortFields = new ArrayList();
        allowedSortFields.add(CREATED_TIME);
        allowedSortFields.add(DUE_BY_TIME);
        allowedSortFields.add(SCHEDULED_START_TIME);
        allowedSortFields.add(SCHEDULED_END_TIME);
        allowedSortFields.add(PRIORITY);
        allowedSortFields.add(GROUP);
        allowedSortFields.add(STATUS);
        allowedSortFields.add(TECHNICIAN);
        return allowedSortFields;
    }

    /**
     * These names are rejected in search criteria even when they appear in the allowed set. The
     * check is made on the first dotted segment of the field.
     */
    public static ArrayList getNonSupportedSearchFields() {
        ArrayList nonSupportedSearchFields = new ArrayList();
        nonSupportedSearchFields.add("description");//No i18N
        nonSupportedSearchFields.add("resolution");//No i18N
        return nonSupportedSearchFields;
    }

    /**
     * A search that uses only these names is a common search; getActivityList applies it to both
     * the request and the task query.
     */
    public static HashSet getAllowedCommonSearchFields() {
        HashSet allowedSearchFields = new HashSet();
        allowedSearchFields.add(PRIORITY);
        allowedSearchFields.add(STATUS);
        allowedSearchFields.add(GROUP);
        allowedSearchFields.add(TECHNICIAN);
        allowedSearchFields.add(CREATED_TIME);
        allowedSearchFields.add(DUE_BY_TIME);
        allowedSearchFields.add(SCHEDULED_START_TIME);
        allowedSearchFields.add(SCHEDULED_END_TIME);
        return allowedSearchFields;
    }

    public static ArrayList getActivitiesFilters() {
        ArrayList activitiesFilters = new ArrayList();
        activitiesFilters.add(MY_PENDING_ACTIVITIES);
        activitiesFilters.add(MY_PENDING_GROUP_UNASSIGNED_ACTIVITIES);
        activitiesFilters.add(MY_GROUP_PENDING_ACTIVITIES);
        return activitiesFilters;
    }

    /**
     * Splits "module.field" entries into per-module lists, matching the prefix case-insensitively
     * and keeping everything after the first dot. Example: ["request.subject",
     * "Task.udf_fields.udf_char1", "owner"] gives request ["subject"], task
     * ["udf_fields.udf_char1"] and drops "owner". Both keys are always present, possibly as empty
     * arrays, which the fetch methods treat as no field list.
     */
    public JSONObject getModuleBasedFieldsRequired(List<String> fieldsRequired) throws Exception {
        JSONObject returnJson = new JSONObject();
        JSONArray requestFieldsReq = new JSONArray();
        JSONArray taskFieldsReq = new JSONArray();
        if(fieldsRequired != null && fieldsRequired.size() > 0){
            for(String field:fieldsRequired){
                String[] moduleField = field.split("\\.");//No i18N
                if(moduleField[0].equalsIgnoreCase(REQUEST)){
                    requestFieldsReq.put(field.substring(field.indexOf(".")+1, field.length()));//No i18N
                }
                if(moduleField[0].equalsIgnoreCase(TASK)){
                    taskFieldsReq.put(field.substring(field.indexOf(".")+1, field.length()));//No i18N
                }
            }
        }
        returnJson.put(REQUEST, requestFieldsReq);
        returnJson.put(TASK, taskFieldsReq);
        return returnJson;
    }

    /**
     * Every branch ANDs a pending-status condition on the module's status table, looked up through
     * "<module>_status". my_pending means the owner is the current user. my_group_pending uses the
     * queue criteria for the user's groups. my_pending_group_unassigned means (owner is the user)
     * OR (in the user's groups AND owner equals null). Any other name returns null.
     */
    public Criteria getFilterCriteria(String module, String filterBy) throws Exception{
        Criteria filterCriteria = null;
        String statusField = module+"_"+"status";//No i18N
        String[] statusDetails = (String[])FIELDCOLUMNDETAILS.get(statusField);
        // Only the table name, WorkOrderStates or TaskDetails, is passed; the column is not.
        Criteria pendingCriteria = HdSelectQueryUtil.getInstance().getStatusCriteria("pending", statusDetails[0]);//No i18N
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if(MY_PENDING_ACTIVITIES.equalsIgnoreCase(filterBy)){
            String ownerField = module+"_"+TECHNICIAN;
            String[] ownerDetails = (String[])FIELDCOLUMNDETAILS.get(ownerField);
            filterCriteria = new Criteria(Column.getColumn(ownerDetails[0], ownerDetails[1]), userId, QueryConstants.EQUAL);
            filterCriteria = filterCriteria.and(pendingCriteria);
        }
        else if(MY_GROUP_PENDING_ACTIVITIES.equalsIgnoreCase(filterBy)){
            String groupField = module+"_"+GROUP;
            String[] groupDetails = (String[])FIELDCOLUMNDETAILS.get(groupField);
            filterCriteria = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, groupDetails[0], groupDetails[1]);
            filterCriteria = filterCriteria.and(pendingCriteria);
        }
        else if(MY_PENDING_GROUP_UNASSIGNED_ACTIVITIES.equalsIgnoreCase(filterBy)){
            String ownerField = module+"_"+TECHNICIAN;
            String[] ownerDetails = (String[])FIELDCOLUMNDETAILS.get(ownerField);
            filterCriteria = new Criteria(Column.getColumn(ownerDetails[0], ownerDetails[1]), userId, QueryConstants.EQUAL);//My pending requests
            String groupField = module+"_"+GROUP;
            String[] groupDetails = (String[])FIELDCOLUMNDETAILS.get(groupField);
            Criteria groupUnAssignedCriteria = HdSelectQueryUtil.getInstance().getQueueCriteria(userId, groupDetails[0], groupDetails[1]);
            groupUnAssignedCriteria = groupUnAssignedCriteria.and(new Criteria(Column.getColumn(ownerDetails[0], ownerDetails[1]), null, QueryConstants.EQUAL));
            // Parenthesised as (mine OR group-unassigned) AND pending, so the pending condition
            // covers both branches.
            filterCriteria = filterCriteria.or(groupUnAssignedCriteria);
            filterCriteria = filterCriteria.and(pendingCriteria);
        }
        return filterCriteria;
    }

    /**
     * For requests, the inner join to WorkOrderStates provides the owner, status and priority
     * columns named in FIELDCOLUMNDETAILS. The left join to WorkOrder_Queue keeps requests that
     * have no queue. Requests match the module name case-insensitively, while tasks need the exact
     * "task".
     */
    public void addDefaultJoinsToSelectQuery(String module, SelectQueryImpl sql) throws Exception{
        if(REQUEST.equalsIgnoreCase(module)){
            Join statesJoin = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN);//No i18N
            sql.addJoin(statesJoin);
            Join queueJoin = new Join("WorkOrder", "WorkOrder_Queue", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN);//No i18N
            sql.addJoin(queueJoin);
        }
        else if(TASK.equals(module)){
            Join projectTasksJoin = new Join("TaskDetails","TaskToProjects",new String[] { "TASKID" },new String[] { "TASKID" }, Join.LEFT_JOIN);//No i18N
            sql.addJoin(projectTasksJoin);
        }
    }

    /**
     * Flow: validate list_info, then classify and parse any search_criteria. Next, build and
     * constrain the request and task selects, then union, sort and range them for ids only. The
     * records are fetched per module and reordered to the union order. Validation and search-parse
     * errors are thrown. Any exception inside the main try is recorded in the EntityMessages and
     * returns an empty list instead.
     */
    public ListResponse getActivityList(JSONObject inputJson, Boolean fromClient) throws Exception {
        ListResponse response = null;
        APIResult result = null;
        EntityMessages em = new EntityMessages();
        ListInfo listInfo = null;
        String sortByField = CREATED_TIME;
        String filterBy = MY_PENDING_ACTIVITIES;
        int startIndex = 1;
        int row_count = 10;
        int numOfObjects = 0;
        Boolean isSortAscending = Boolean.FALSE;
        Boolean hasMoreRows = Boolean.FALSE;
        Boolean getTotalCount = Boolean.FALSE;
        Boolean commonSearch = Boolean.FALSE;
        Boolean requestSpecificSearch = Boolean.FALSE;
        Boolean taskSpecificSearch = Boolean.FALSE;
        WorkOrderHandler reqHandler = null;
        TaskHandler taskHandler = null;
        Rule rule = null;
        JSONObject fieldsRequired = new JSONObject();

        JSONObject listObj = null;
        if (inputJson != null)
        {
            if(inputJson.has("list_info"))
            {
                listObj = inputJson.optJSONObject("list_info");
            }
        }

        listInfo = new ListInfo(null, listObj);
        if(listInfo != null){
            validateInputData(listInfo);
            sortByField = listInfo.getSortField();
            isSortAscending = listInfo.isAscending();
            startIndex = listInfo.getStartIndex();
            row_count = listInfo.getRowCount();
            filterBy = listInfo.getFilterName();
            getTotalCount = listInfo.getTotalCount();
            fieldsRequired = getModuleBasedFieldsRequired(listInfo.getRequiredFields());
            // A search is either entirely common or entirely specific to one module. If it is
            // specific to both modules, or to neither, the call is rejected with 4001. The rule is
            // parsed against the request entity unless the search is task-specific.
            if (listObj != null && listObj.has("search_criteria"))
            {
                Object searchObj = listObj.get("search_criteria");
                commonSearch = checkSearchField(searchObj, null, Boolean.TRUE);
                Entity entity = Entity.getByName(REQUEST);
                if(!commonSearch){
                    requestSpecificSearch = checkSearchField(searchObj,REQUEST,Boolean.FALSE);
                    taskSpecificSearch = checkSearchField(searchObj,TASK,Boolean.FALSE);
                    if(requestSpecificSearch && taskSpecificSearch){
                        logger.log(Level.INFO, "Both Request and Task fields are given in search criteria");

                        throw new SDPAPIException(4001, "list_info.search_criteria");
                    }
                    if(!requestSpecificSearch && !taskSpecificSearch){
                        logger.log(Level.INFO, "Search field is not valid");

                        throw new SDPAPIException(4001, "list_info.search_criteria");
                    }
                    if(taskSpecificSearch){
                        entity = Entity.getByName(TASK);
                    }
                }

                try{
                    if (searchObj != null) 
                    {
                        if (searchObj instanceof JSONObject) {
                            rule = RuleParser.getRule((JSONObject)searchObj, new EntityRuleValidator(entity, null));
                        }
                        else if (searchObj instanceof JSONArray) {
                            rule = RuleParser.getRule((JSONArray)searchObj, new EntityRuleValidator(entity, null));
                        }
                    }
                }
                catch(RuleParserException rpe){
                    throw new SDPAPIException(4001, "list_info.search_criteria");
                }
            }
        }
        try
        {
            SelectQueryImpl requestQuery = getSelectQueryForModule(REQUEST, sortByField);
            // Request rows always start with WorkOrder.ISPARENT = true; the search, filter, scope
            // and account conditions are ANDed onto it.
            Criteria requestCriteria = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL);//No i18N

            if (rule != null) 
            {
                Criteria search_Criteria = null;
                // For a task-specific search, the request side is pinned to WORKORDERID -1, so the
                // union yields only task rows as long as no request has that id.
                if(commonSearch || requestSpecificSearch){
                    reqHandler = (WorkOrderHandler)EntityLocator.getEntityHandler(Entity.getByName(REQUEST));
                    search_Criteria = reqHandler.getRuleAsCriteria(rule, requestQuery);
                }
                else{
                    search_Criteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), Long.valueOf(-1L), QueryConstants.EQUAL);//No i18N
                }
            	requestCriteria = (search_Criteria != null) ? requestCriteria.and(search_Criteria) : requestCriteria;
            }
            Criteria requestFilterCriteria = getFilterCriteria(REQUEST, filterBy);
            requestCriteria = requestCriteria.and(requestFilterCriteria);

            //Request based scope apply
            Criteria requestScopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria("WorkOrder", "WorkOrderStates", "WorkOrder_Queue");

            if (requestScopeCriteria != null) {
                requestCriteria = requestCriteria.and(requestScopeCriteria);
            }

            if(ServiceDeskUtil.isMSPLicense()){
                Criteria mspAccountCriteria = getMSPmoduleAccountCriteria(REQUEST);
                if(mspAccountCriteria != null) {
                    requestCriteria = requestCriteria == null ? mspAccountCriteria: requestCriteria.and(mspAccountCriteria);
                }
            }
            
            // updateHelpdeskCriteria is called only after setCriteria, so it works on the fully
            // assembled request criteria.
            requestQuery.setCriteria(requestCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(requestQuery);

            SelectQueryImpl taskQuery = getSelectQueryForModule(TASK, sortByField);
            // Unlike requests, tasks have no base condition, so each later condition is either
            // adopted or ANDed depending on whether taskCriteria is still null.
            Criteria taskCriteria = null;

            if (rule != null) 
            {
                Criteria search_Criteria = null;
                if(commonSearch || taskSpecificSearch){
                    taskHandler = (TaskHandler)EntityLocator.getEntityHandler(Entity.getByName(TASK));
                    search_Criteria = taskHandler.getRuleAsCriteria(rule, taskQuery);
                }
                else{
                    // The mirror of the request case: a request-specific search pins the task side
                    // to TASKID -1.
                    search_Criteria = new Criteria(Column.getColumn("TaskDetails","TASKID"), Long.valueOf(-1L), QueryConstants.EQUAL);//No i18N
                }
                if(search_Criteria != null){
                    taskCriteria = search_Criteria;
                }
            }
            Criteria taskFilterCriteria = getFilterCriteria(TASK, filterBy);
            taskCriteria = taskCriteria == null ? taskFilterCriteria: taskCriteria.and(taskFilterCriteria);
            Criteria taskScopeCriteria = TaskScopeUtils.getInstance().getTaskListCriteria("HomeAllTasks", null, null);
            if(taskScopeCriteria != null){
                taskCriteria = taskCriteria == null ? taskScopeCriteria: taskCriteria.and(taskScopeCriteria);
            }

            // Account criteria come from getMSPmoduleAccountCriteria, which returns null in this
            // class, so the step only adds a condition when a subclass supplies one.
            if(ServiceDeskUtil.isMSPLicense()){
                Criteria mspAccountCriteria = getMSPmoduleAccountCriteria(TASK);
                if(mspAccountCriteria != null) {
                    taskCriteria = taskCriteria == null ? mspAccountCriteria: taskCriteria.and(mspAccountCriteria);
                }
            }
            taskQuery.setCriteria(taskCriteria);
            MDHSettings.getInstance().updateHelpdeskCriteria(taskQuery);

            UnionQueryImpl impl = new UnionQueryImpl(requestQuery, taskQuery, true);
            // The union sort column reuses the alias sortByField that both selects carry. Date
            // fields resolve through the request key, e.g. "request_due_by_time" gives
            // WorkOrder.DUEBYTIME. Join-backed fields such as "status" resolve to the definition
            // table column instead.
            String[] tableDetails = (String[])SORTCOLUMNDETAILS.get(REQUEST+"_"+sortByField);
            if(COMMONJOINTABLELIST.containsKey(sortByField)){// for common columns which are join tables
                tableDetails = (String[])SORTCOLUMNDETAILS.get(sortByField);
            }
            ((UnionQuery)impl).addSortColumn(new SortColumn(Column.getColumn(tableDetails[0],tableDetails[1],sortByField), isSortAscending.booleanValue()));
            ((UnionQuery)impl).setRange(new Range(startIndex,row_count+1));
            logger.log(Level.FINE, "Union query : {0}", RelationalAPI.getInstance().getSelectSQL(impl));//No i18N
            
            // Each entry is "<module>_<id>", e.g. "request_42"
            ArrayList<String> combinedData = (ArrayList)SDQueryExecutor.execQuery(impl, new SDQueryExecutor.ResultSetTransformer<ArrayList<String>>() {
                public ArrayList<String> transform(ResultSet data) throws SQLException {
                     ArrayList<String> combinedDataList = new ArrayList<>();
                     String type;
                     while(data.next()){
                        type = data.getString(2);
                        combinedDataList.add(type.toLowerCase()+"_"+Long.valueOf(data.getLong(1)));
                     }
                     return combinedDataList;
                }
            });
            ArrayList<Long> woList=new ArrayList<Long>();
            ArrayList<Long> taskList=new ArrayList<Long>();
            if (combinedData!=null && combinedData.size()>0)
            {
	            for (int i=0;i<combinedData.size();i++)
	            {
	            	if(i>=row_count){hasMoreRows=Boolean.TRUE;break;}
	            	// Neither module name contains "_", so "request_42" splits into ["request",
	            	// "42"] and value[1] is always the id.
	            	String value[]=combinedData.get(i).split("_");
	            	String type = value[0];
	            	Long id=new Long(value[1]);                                                                           
	            	if(type.equalsIgnoreCase(REQUEST)){
	                        woList.add(id);                    
	                } 
	                else if(type.equalsIgnoreCase(TASK)) {
	                        taskList.add(id);
	                }
	                numOfObjects++;
	            }
            }
            
            HashMap dataMap = new HashMap();
            if(woList.size() > 0){
                dataMap.putAll(getRequestsData(woList, fieldsRequired.optJSONArray(REQUEST), fromClient));
            }
            if(taskList.size() > 0){
                dataMap.putAll(getTasksData(taskList, fieldsRequired.optJSONArray(TASK), fromClient));
            }
            JSONArray activitiesData = new JSONArray();
            // Only the first numOfObjects keys are used, which is at most row_count, so the extra
            // look-ahead row is never output. The union's order is kept, and keys with no fetched
            // record are skipped.
            for(int i=0;i< numOfObjects;i++){
                String key = combinedData.get(i);
                if(dataMap.containsKey(key)){
                    JSONObject obj = (JSONObject)dataMap.get(key);
                    activitiesData.put(obj);
                }
            }
            // The count passed is the number of records actually fetched, which can be lower than
            // the number of union rows.
            response = new ListResponse("activities", activitiesData, listInfo, em, dataMap.size(), hasMoreRows.booleanValue());
            // Total count is the sum of the two module totals from each handler over the same
            // constrained queries. Handlers are looked up here only if the search step did not
            // already load them.
            if(getTotalCount.booleanValue()){
                reqHandler = reqHandler == null? (WorkOrderHandler)EntityLocator.getEntityHandler(Entity.getByName(REQUEST)) : reqHandler;
                long reqCount = reqHandler.getTotalCount(requestQuery);

                taskHandler = taskHandler == null? (TaskHandler)EntityLocator.getEntityHandler(Entity.getByName(TASK)) : taskHandler;
                long taskCount = taskHandler.getTotalCount(taskQuery);

                response.setTotalCount(reqCount + taskCount);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            em.addFailure(ex);
            response = new ListResponse("activities", new JSONArray(), listInfo, em, 0, Boolean.FALSE.booleanValue());
        }
        return response;
    }

    /**
     * In common mode the names are checked against getAllowedCommonSearchFields; otherwise they
     * are checked against every field name of the given entity. A single object is judged on its
     * own. An array passes only if every element passes, and an empty array returns false because
     * entitySpecificSearch is never set. Any other type also returns false.
     */
    private boolean checkSearchField(Object searchObj, String entity,Boolean checkIsCommonField) throws Exception {
        boolean entitySpecificSearch = false;
        Map<String, Field> fieldMap = null;
        Set allowedFields = null;
        if(checkIsCommonField){
            allowedFields = getAllowedCommonSearchFields();
        }
        else{
            fieldMap = EntityFields.getFieldMap(Entity.getByName(entity));
            allowedFields = fieldMap.keySet();
        }
        if (searchObj instanceof JSONObject) {
            return checkIsAllowedField((JSONObject)searchObj, allowedFields, entity);
        }
        else if (searchObj instanceof JSONArray) {
            for(int i=0;i<((JSONArray)searchObj).length();i++){
                JSONObject search = ((JSONArray)searchObj).optJSONObject(i);
                entitySpecificSearch = checkIsAllowedField(search,allowedFields, entity);
                if(!entitySpecificSearch){
                    return false;
                }
            }
        }
        return entitySpecificSearch;
    }

    /**
     * A criterion with no non-empty "field" passes without any check, and its children are not
     * examined either. For a field, UDF multiselect names are rejected. In entity mode a
     * "udf_fields.udf_x" name must exist among the entity's UDFs, and names with more than two
     * dotted segments are rejected. The first segment must not be description or resolution and
     * must be in allowedFields. Example: "udf_fields.udf_char1" in common mode fails because
     * "udf_fields" is not a common field.
     */
    private boolean checkIsAllowedField(JSONObject searchObj,Set allowedFields,String entity) throws Exception{
        if(searchObj!=null && searchObj!=JSONObject.NULL && searchObj.has("field") && !searchObj.isNull("field") && !"".equals(searchObj.optString("field")) ){//No i18n
            String field = searchObj.optString("field");//No i18n
            String[] groupFields = field.split("\\.");//No i18n
            if("udf_fields".equals(groupFields[0]) && groupFields.length == 2){//No i18n
                if(groupFields[1] != null && groupFields[1].startsWith("udf_")){//No i18n
                    if(groupFields[1].startsWith("udf_multiselect_")){// Multiselect not supported for activities
                        return false;
                    }
                    if(entity != null){//Check specific entity fields
                        Field holder = EntityFields.getFieldByName(Entity.getByName(entity),"udf_fields");//No i18n
                        Field udfField = UDFValueHandler.getDynamicField(holder, groupFields[1]);
                        if(udfField == null){//Not found field in entity udf field list
                            return false;
                        }
                    }
                }
            }
            if(groupFields.length > 2){
                return false;
            }
            if(getNonSupportedSearchFields().contains(groupFields[0])){
                return false;
            }
            if(!allowedFields.contains(groupFields[0])){
                return false;
            }
            // Children go through the same checks one level deep; their own children are not
            // inspected. A null child is skipped. A child without "field" makes getString throw a
            // JSONException, which the caller propagates.
            JSONArray children = searchObj.optJSONArray("children");//No i18N
            if(children != null && children.length()>0){
            	for(int i=0;i<children.length();i++){
                    JSONObject child = children.optJSONObject(i);
                    if(child != null){
                        field = child.getString("field");//No i18N
                        groupFields = field.split("\\.");//No i18N
                        if("udf_fields".equals(groupFields[0]) && groupFields.length == 2){//No i18n
                            if(groupFields[1] != null && groupFields[1].startsWith("udf_")){//No i18n
                                if(groupFields[1].startsWith("udf_multiselect_")){
                                    return false;
                                }
                                if(entity != null){//Check specific entity fields
                                    Field holder = EntityFields.getFieldByName(Entity.getByName(entity),"udf_fields");//No i18n
                                    Field udfField = UDFValueHandler.getDynamicField(holder, groupFields[1]);
                                    if(udfField == null){//Not found field in entity udf field list
                                        return false;
                                    }
                                }
                            }
                        }
                        if(groupFields.length > 2){
                            return false;
                        }
                        if(getNonSupportedSearchFields().contains(groupFields[0])){
                            return false;
                        }
                        if(!allowedFields.contains(groupFields[0])){
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
    
    /**
     * Returns no account condition here, and getActivityList skips a null result. A subclass
     * obtained through getInstance can return a per-module account restriction.
     */
    public Criteria getMSPmoduleAccountCriteria(String module) throws Exception {
    	return null;
    }

}
