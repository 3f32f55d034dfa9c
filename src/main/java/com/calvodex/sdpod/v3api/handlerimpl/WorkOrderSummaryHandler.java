/*
 * Computes per-work-order summary counters for the summary API: tasks, checklists, dependencies,
 * purchase orders and requests, notes, linked requests and worklogs. For bulk calls, getSummary
 * first batch-loads task, checklist and dependency data for all IDs and stores it as transient
 * values on the current APIRequest. The per-ID lookups read those maps and query a single ID only
 * when a map is absent, then cache that result under the same key. getSummaryData filters each
 * requested field by user type, module, role and feature flag before resolving it through
 * getSummaryInfo. getFieldsToReturn decides which fields are requested at all.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.workorder.util.WorkOrderAuthorizationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderSummaryHandler extends SummaryAPIHandler {

    private static Logger logger = Logger.getLogger(WorkOrderSummaryHandler.class.getName());

    /**
     * When the client names required fields, getFieldsToReturn keeps only names in this list, in
     * bulk and non-bulk calls alike.
     */
    private static List<String> supportedFieldsForBulkOperation = Arrays.asList("task_pending_count", "task_completed_count", "task_total_count", "my_task_pending_count", "my_task_completed_count", "has_pending_dependency", "checklists_completed_count", "checklists_pending_count", "checklists_total_count");

    public WorkOrderSummaryHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Only GET permission on the parent work order is required, since a summary only reads
        // data.
        info.parentOpertionToCheck = EntityOperation.GET;
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }

    @Override
    public APIResult getSummary(APIRequest request) throws Exception {

        InputData inputData = request.inputData;
        Long[] ids = null;

        // In the bulk path, a call not marked fromClient fails with 4002. Missing list info or
        // required field names fail with 4001, because the preload needs the field names to decide
        // what to fetch.
        if(request.isBulkOperation()) {

            ids = inputData.getEntityIDs();
            if(!request.requestPolicy.fromClient) {
                throw new SDPAPIException(4002);
            }

            ListInfo listInfo = inputData.getListInfo();
            if(listInfo == null || listInfo.getRequiredFields() == null) {
                throw new SDPAPIException(4001);
            }

            List<String> summaryFieldNames = listInfo.getRequiredFields();

            // The preload runs before delegating to the superclass, so any getSummaryData calls
            // within this request read the shared maps instead of querying once per ID.
            fetchBulkDataFromDB(ids, summaryFieldNames);
        }

        return super.getSummary(request);
    }

    /**
     * Each of the three data groups is queried at most once, and only when at least one of its
     * field names was requested. For example, asking only for checklists_total_count loads the
     * checklist map and nothing else. The array is copied into a list because the utility methods
     * take lists.
     */
    private void fetchBulkDataFromDB(Long[] ids, List<String> summaryFieldNames) throws Exception {
        ArrayList<Long> requestIdArr = new ArrayList<>(ids.length);
        for(Long id : ids) {
            requestIdArr.add(id);
        }

        APIRequest apiRequest = APIContext.getAPIRequest();

        // Either dependency field triggers the batch dependency load.
        if(summaryFieldNames.contains("dependency_count") || summaryFieldNames.contains(("has_pending_dependency"))) {
            HashMap depRequestHash = RequestDependencyUtil.getInstance().getDependencyReqDetails(requestIdArr);
            apiRequest.setTransientValue("depRequestHash", depRequestHash);
        }

        if(summaryFieldNames.contains("task_pending_count") || summaryFieldNames.contains("task_completed_count") || summaryFieldNames.contains("task_total_count") || summaryFieldNames.contains("my_task_pending_count") || summaryFieldNames.contains("my_task_completed_count")) {
            HashMap tasksHash = WorkOrderUtil.getInstance().getTasksForRequests(requestIdArr);
            apiRequest.setTransientValue("tasksHash", tasksHash);
        }

        if(summaryFieldNames.contains("checklists_completed_count") || summaryFieldNames.contains("checklists_pending_count") || summaryFieldNames.contains("checklists_total_count")) {
            HashMap checklistsHash = ChecklistUtil.getChecklistsForRequest(requestIdArr);
            apiRequest.setTransientValue("checklistsHash", checklistsHash);
        }
    }

    public JSONObject getSummaryData(Long woID,  NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {

        // An empty field list returns an empty object without loading the work order.
        if(requiredFields.size() == 0) {
            return new JSONObject();
        }

        // The work order is loaded once per call and shared by every field resolved below.
        DataObject personalityDO = WorkOrderAuthorizationUtil.getInstance().validateAndGetWorkorderDO(woID,false);
        JSONObject returnJson = new JSONObject();
        Boolean isTechnician = HdServiceDeskUtil.getInstance().isTechnician();
        // The requester-visible list is built once per work order, not once per field.
        List requesterFields = getRequesterFields(woID);
        for(Field field : requiredFields) {
            String fieldName = field.getName();

            if (!isTechnician && !requesterFields.contains(fieldName)) { // if the user is requester, then only certain fields are visible to them
                continue;
            }

            // A purchase count is dropped in any of these cases: the Purchase module is off,
            // hasEntity reports no IS_CATALOG_TEMPLATE for this work order, or the user lacks the
            // role for that specific count. ViewPurchaseOrder governs purchase_order_count and
            // ViewPR governs purchase_request_count, so a user with only ViewPR still gets
            // purchase_request_count.
            if (("purchase_order_count".equals(fieldName) || "purchase_request_count".equals(fieldName)) && (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase") || !RequestSummaryUtil.getInstance().hasEntity("IS_CATALOG_TEMPLATE",personalityDO,"WorkOrder") || ("purchase_order_count".equals(fieldName) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewPurchaseOrder")) || ("purchase_request_count".equals(fieldName) && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewPR")))) {
                continue;
            }
            // With the checklist feature off, all three checklist counts are omitted from the
            // result entirely rather than reported as zero.
            if(!FeatureConfigurator.IS_CHECKLIST_ENABLED && ("checklists_pending_count".equals(fieldName) || "checklists_completed_count".equals(fieldName) || "checklists_total_count".equals(fieldName))) {
                continue;
            }

            // The value can be JSONObject.NULL when resolution fails or the field name has no
            // branch in getSummaryInfo.
            returnJson.put(field.getName(), getSummaryInfo(woID, fieldName, personalityDO, isTechnician));
        }
        // In bulk calls, each summary object carries its work order id so the client can match the
        // results.
        if(APIContext.getAPIRequest().isBulkOperation()) {
            returnJson.put("id", woID);
        }
        return returnJson;
    }

    /**
     * From the uses below, the array holds pending, completed, my-pending and my-completed counts
     * at indexes 0 to 3. Once the map is set, it is reused for the rest of the request and never
     * refetched. An ID with no entry in the map yields null, which callers turn into 0.
     */
    private Long[] getTasksForID(Long woID) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap tasksHash = (HashMap) apiRequest.getTransientValue("tasksHash");

        if(tasksHash == null) {
            ArrayList requestIdArr = new ArrayList();
            requestIdArr.add(woID);
            tasksHash = WorkOrderUtil.getInstance().getTasksForRequests(requestIdArr);
            apiRequest.setTransientValue("tasksHash", tasksHash);
        }

        if(tasksHash.containsKey(woID)) {
            return (Long[]) tasksHash.get(woID);
        }

        return  null;
    }

    /**
     * The same lazy-cache rule as for tasks applies here. Each map value is a JSONObject read
     * through its pending, completed and all keys.
     */
    private JSONObject getChecklistsForID(Long woID) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        HashMap checklistsHash = (HashMap) apiRequest.getTransientValue("checklistsHash");

        if(checklistsHash == null) {
            ArrayList requestIdArr = new ArrayList();
            requestIdArr.add(woID);
            checklistsHash = ChecklistUtil.getChecklistsForRequest(requestIdArr);
            apiRequest.setTransientValue("checklistsHash", checklistsHash);
        }

        if(checklistsHash.containsKey(woID)) {
            return (JSONObject) checklistsHash.get(woID);
        }

        return  null;
    }

    /**
     * Dispatches on the field name. Any exception is logged and the method returns
     * JSONObject.NULL, and a name no branch handles also falls through to JSONObject.NULL.
     */
    private Object getSummaryInfo(Long woID, String fieldName, DataObject personalityDO, Boolean isTechnician) {
        try {
            if("task_pending_count".equals(fieldName)){
                Long tasksPendingCount = 0l;
                Long[] tasks = getTasksForID(woID);
                if(tasks != null) {
                    tasksPendingCount = tasks[0];
                }

                return tasksPendingCount;
            }else if("task_completed_count".equals(fieldName)){
                Long tasksCompletedCount = 0l;
                Long[] tasks = getTasksForID(woID);
                if(tasks != null) {
                    tasksCompletedCount = tasks[1];
                }

                return tasksCompletedCount;
            }else if("task_total_count".equals(fieldName)){
                Long tasksTotalCount = 0l;
                Long[] tasks = getTasksForID(woID);
                if(tasks != null) {
                    // The total is the sum of pending and completed: 3 pending and 5 completed
                    // gives 8.
                    tasksTotalCount = tasks[0] + tasks[1];
                }

                return tasksTotalCount;
            }
            else if("task_total_count".equals(fieldName)){
                Long tasksTotalCount = 0l;
                Long[] tasks = getTasksForID(woID);
                if(tasks != null) {
                    tasksTotalCount = tasks[0] + tasks[1];
                }

                return tasksTotalCount;
            }else if("my_task_pending_count".equals(fieldName)){
                Long myTasksPendingCount = 0l;
                Long[] tasks = getTasksForID(woID);
                if(tasks != null) {
                    myTasksPendingCount = tasks[2];
                }

                return myTasksPendingCount;
            }else if("my_task_completed_count".equals(fieldName)){
                Long myTasksCompletedCount = 0l;
                Long[] tasks = getTasksForID(woID);
                if(tasks != null) {
                    myTasksCompletedCount = tasks[3];
                }

                return myTasksCompletedCount;
            }
            else if("purchase_order_count".equals(fieldName)){
               return RequestSummaryUtil.getInstance().getAssociatedPOCount(woID);
            }
            else if("purchase_request_count".equals(fieldName)){
                return RequestSummaryUtil.getInstance().getAssociatedPRCount(woID);
            }
            else if("dependency_count".equals(fieldName)){
                return RequestSummaryUtil.getInstance().getDependencyCount(woID,personalityDO);
            }
            else if("has_pending_dependency".equals(fieldName)){
                APIRequest apiRequest = APIContext.getAPIRequest();
                HashMap depRequestHash = (HashMap) apiRequest.getTransientValue("depRequestHash");
                if(depRequestHash == null) {
                    ArrayList requestIdArr = new ArrayList();
                    requestIdArr.add(woID);
                    depRequestHash = RequestDependencyUtil.getInstance().getDependencyReqDetails(requestIdArr);
                    apiRequest.setTransientValue("depRequestHash", depRequestHash);
                }

                // A work order missing from the dependency map reports false instead of null.
                Boolean hasPendingDepRequests = (Boolean) depRequestHash.get(woID);
                hasPendingDepRequests = hasPendingDepRequests == null ? false : hasPendingDepRequests.booleanValue();
                return hasPendingDepRequests;
            }
            else if("note_count".equals(fieldName)){
                return RequestSummaryUtil.getInstance().getAssociatedNotesCount(woID,isTechnician);
            }
            else if("link_request_count".equals(fieldName)){
                return RequestSummaryUtil.getInstance().getLinkedRequestCount(woID,personalityDO);
            }else if("checklists_pending_count".equals(fieldName)){
                Long checklistsPendingCount = 0l;
                JSONObject jObj = getChecklistsForID(woID);
                if(jObj != null) {
                    // getLong throws if the key is absent; the catch below then turns the field
                    // into JSONObject.NULL.
                    checklistsPendingCount = jObj.getLong("pending");
                }

                return checklistsPendingCount;
            }else if("checklists_completed_count".equals(fieldName)){
                Long checklistsCompletedCount = 0l;
                JSONObject jObj = getChecklistsForID(woID);
                if(jObj != null) {
                    checklistsCompletedCount = jObj.getLong("completed");
                }

                return checklistsCompletedCount;
            }else if("checklists_total_count".equals(fieldName)){
                Long checklistsTotalCount = 0l;
                JSONObject jObj = getChecklistsForID(woID);
                if(jObj != null) {
                   checklistsTotalCount = jObj.getLong("all");
                }

                return checklistsTotalCount;
            }
            // The worklog count comes back as text and is returned as a String with its
            // parentheses stripped: "(4)" becomes "4". With the flag off, the field resolves to
            // JSONObject.NULL.
            if(FeatureConfigurator.IS_WORKLOG_COUNT_ENABLED && "worklog_count".equals(fieldName)){
            	String worklog_count = WorkLogUtil.getInstance().getWorklogCnt(woID, "request");
            	worklog_count = worklog_count.replace("(","");
            	worklog_count = worklog_count.replace(")","");
            	return worklog_count.trim();
            }

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting request summary data. Message ---> " + e.getMessage());
            e.printStackTrace();
        }
        return JSONObject.NULL;
    }
    
    /**
     * Requesters can always see note_count. They see the three overall task counts only when
     * canRequesterViewTasks allows it, and if that check throws, only note_count remains.
     */
    private ArrayList getRequesterFields(Long woId) {
        ArrayList requesterFields = new ArrayList();
        requesterFields.add("note_count");
        try {
            if(TaskScopeUtils.getInstance().canRequesterViewTasks(woId)) {
                requesterFields.add("task_total_count");
                requesterFields.add("task_completed_count");
                requesterFields.add("task_pending_count");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception while getting can Requester View Tasks",ex);
        }
        return requesterFields;
    }

    /**
     * With list info, the result follows the requested order and keeps only names that are both
     * supported and known to the entity; null field names yield an empty list. Without list info,
     * every entity field is returned, except that has_pending_dependency is left out unless the
     * call is bulk.
     */
    protected List<Field> getFieldsToReturn(ListInfo listInfo){
        Boolean isBulkOperation = APIContext.getAPIRequest().isBulkOperation();
        List<Field> summaryFields = new ArrayList<Field>();
        if (listInfo != null) {
            List<String> summaryFieldNames = listInfo.getRequiredFields();
            if(summaryFieldNames != null) {
                for(String fieldName : summaryFieldNames) {

                    if(supportedFieldsForBulkOperation.contains(fieldName)) {
                        Field field = EntityFields.getFieldByName(entity, fieldName);
                        if (field != null)
                            summaryFields.add(field);

                    }
                }
            }
        } else {
            if (summaryFields.isEmpty()) {
                for (Field field : EntityFields.getFields(entity)) {
                    // has_pending_dependency field is returned only in bulk operation
                    if(isBulkOperation || !field.getName().equals("has_pending_dependency")) {
                        summaryFields.add(field);
                    }
                }
            }
        }

        return summaryFields;
    }
}
