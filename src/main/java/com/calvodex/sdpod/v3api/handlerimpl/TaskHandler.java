/*
 * Serves the API for tasks that sit under requests, changes, problems, projects and milestones, on
 * top of the default entity handler. isAuthorized gets owner, group, parent and operation details
 * from TaskUtil and applies rules per parent and per operation. handleOperation handles the
 * trigger, organize and close operations before passing control to the default edit or the default
 * handling. The history methods decide whether a task change is recorded on the task itself, how
 * it is passed up to the parent, and which operation and column names it uses; project and
 * milestone parents use the ProjectHistory tables instead. List and metadata methods choose which
 * fields are shown, add the estimated effort columns and sorting, and limit queries to one parent.
 * getEntityDO saves the task's owner and group as transient request values, which other code on
 * the same request can read.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatusBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.project.util.ProjectHistoryUtils;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskHandler extends DefaultEntityHandler {

    /**
     * Passes the entity to the superclass and then runs the static loader for the import exclusion
     * list, so the loader runs again for each new handler instance.
     */
    public TaskHandler(Entity entity) {
        super(entity);
        loadUnimportableImportFields();
    }

    /**
     * Field names that import metadata leaves out: includeFieldInMetainfo returns false for any
     * name in this list when the request's "for" value is "import". The list is static, so all
     * handler instances share it.
     */
    private static ArrayList<String> unImportableTaskFields = new ArrayList<>();

    private static void loadUnimportableImportFields() {
    }

    /**
     * Reads owner, group, parent name, parent id, navigation and operation from the map that
     * TaskUtil builds, and applies the parent rules before the scope checks for each operation.
     * ADD and DELETE return their scope result directly, while GET and UPDATE can still reach the
     * owner or group fallback below.
     */
    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        HashMap<String, Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest, authInfo, entity, eob);
        // Owner and group may be missing from the map; a null here means the fallback below has no
        // owner or group to match against.
        Long taskOwner = map.get("ownerId") != null ? (Long) map.get("ownerId") : null;
        Long taskGroup = map.get("groupId") != null ? (Long) map.get("groupId") : null;
        String parentName = (String) map.get("parentName");
        NavigationInfo navigationInfo = (NavigationInfo) map.get("navigationInfo");
        Long parentId = (Long) map.get("parentId");
        EntityOperation operation = (EntityOperation) map.get("operation");
        // Non-technicians are refused any access to tasks under a problem, before any scope check
        // runs.
        if ("problem".equals(parentName) && !ServiceDeskUtil.getInstance().isTechnician()) {
            return false;
        }
        if (parentName.equals("request")) {
            if (!ServiceDeskUtil.getInstance().isTechnician()) {
                // A requester may only list the tasks of a request. The call must be a list call,
                // and the requester scope check must pass for the request id taken from the URL
                // path; every other requester call on request tasks is refused.
                return (authInfo != null && authInfo.isGetList && TaskScopeUtils.getInstance().canRequesterViewTasks(navigationInfo.getEntityIdInPath(parentName)));
            } else {
                // For technicians, any operation other than GET is refused when the request's
                // is_active_request value in the database is false. The tasks of such a request
                // can still be read but not changed.
                if (!operation.equals(EntityOperation.GET) && !(Boolean) SDPAPIUtil.getFieldValueFromDB(parentName, parentId, "is_active_request")) { //No I18N
                    return false;
                }
            }
        }
        boolean permission = false;
        // GET needs the right to view the parent. UPDATE needs both view and edit rights, and the
        // edit check gets the task's group and owner.
        switch (operation) {
            case GET:
                permission = TaskScopeUtils.userAllowedToViewEntity(parentName, parentId);
                break;
            case ADD:
                return TaskScopeUtils.getInstance().isAllowedToAddTask(parentName, parentId);
            case UPDATE:
                permission = (TaskScopeUtils.userAllowedToViewEntity(parentName, parentId) && TaskScopeUtils.getInstance().isAllowedToEditTask(parentName, parentId, null, taskGroup, taskOwner, null));
                break;
            case DELETE:
                return TaskScopeUtils.getInstance().isAllowedToDeleteTask(parentName, parentId, null, taskGroup, taskOwner, null);
        }
        // When the GET or UPDATE check fails under a request, change or problem, the user may
        // still act on their own task. For example, with group 5 and no owner, access depends on
        // whether the user is one of group 5's queue technicians. With owner 12, only user 12
        // passes, even if a group is set.
        if (!permission && (parentName.equals("request") || parentName.equals("change") || parentName.equals("problem"))) {
            if (taskGroup != null && taskOwner == null) {
                return HdServiceDeskUtil.getInstance().getQueueTechnicians(taskGroup.toString()).get(apiRequest.userId) != null;
            } else {
                return apiRequest.userId.equals(taskOwner);
            }
        }
        return permission;
    }

    /**
     * Returns true exactly when the navigation carries grandparent information.
     */
    protected boolean isGrandparentMappingNeeded(NavigationInfo navigationInfo) {
        return navigationInfo.getGrandParentInfo() != null;
    }

    /**
     * Wraps the task's partial data in a JSON object keyed by the entity's name, for use as extra
     * history information.
     */
    @Override
    protected JSONObject getAdditionalInfoForHistory(Long entityId) throws Exception {
        JSONObject additionalInfo = new JSONObject();
        return additionalInfo.put(entity.getName(), getPartialData(entityId));
    }

    /**
     * Records the task's own history through the superclass only when the parent is neither a
     * project nor a milestone and TaskUtil does not ask to skip it. Otherwise nothing is stored
     * here, but the diff is still built and returned.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        boolean handleHistory = true;
        if (info != null) {
            String parent = info.getParentEntity().getName();
            handleHistory = !"project".equals(parent) && !"milestone".equals(parent);//No I18N
        }
        if (TaskUtil.getInstance().isHistoryTobeSkipped(entity, operation, olddo, newdo)) {
            handleHistory = false;
        }
        // TaskUtil may rename the operation after comparing the old and new beans, so the name
        // recorded can differ from the one passed in.
        operation = TaskUtil.getInstance().checkAssignOrPickup(operation, newBean, oldBean, newdo);
        if (handleHistory) {
            return super.addHistoryForOperation(id, operation, desc, newdo, olddo, info, oldBean, newBean);
        }
        // The returned diff joins the filtered database column changes from getDiff with the HTML
        // field changes found by comparing the beans.
        List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);
        getDiffForHtmlField(oldBean, newBean, historyDiffValues);
        return historyDiffValues;
    }


    /**
     * Runs only when the parent entity keeps both its own history and sub-entity history. Add and
     * delete go to addHistoryForChildOperation on any DefaultEntityHandler parent. All other
     * operations are recorded only for project or milestone parents, through
     * addHistoryForChildUpdate on a PreDefaultEntityHandler.
     */
    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        if (info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
            // Copies the caller's map into a new LinkedHashMap before adding the task's id. The
            // map passed in is left unchanged and the copy keeps its insertion order.
            if (!entityIDMap.containsKey(entity)) {
                Map tmp = new LinkedHashMap<>();
                tmp.putAll(entityIDMap);
                entityIDMap = tmp;
                entityIDMap.put(entity.getName(), (Long) id);
            }
            EntityBeanObject oldBean = null;
            // The old bean comes from the request's auth info and stays null when the request has
            // none.
            if (APIContext.getAPIRequest().authInfo != null) {
                oldBean = APIContext.getAPIRequest().authInfo.oldBean;
            }
            operation = TaskUtil.getInstance().checkAssignOrPickup(operation, APIContext.getAPIRequest().inputData.getCurrentBeanObject(), oldBean, childDO);
            String transfomedOperationName = getOperationNameForHistory(entity, operation, entityIDMap);
            APIHandler handler = info.getParentEntity().getHandlerInstance();
            // History for tasks under a milestone goes to the project handler, so those changes
            // are recorded on the project.
            if ("milestone".equals(info.getParentEntity().toString())) {//No I18N
                handler = Entity.getByName("project").getHandlerInstance();//No I18N
            }
            if (operation.equals("add") || operation.equals("delete")) {//No I18N
                if (handler instanceof DefaultEntityHandler) {
                    ((DefaultEntityHandler) handler).addHistoryForChildOperation(info.getParentId(), entity, transfomedOperationName, desc, partialObj, childDO, entityIDMap);
                }
            } else {
                if (handler instanceof PreDefaultEntityHandler && ("project".equals(info.getParentEntity().getName()) || "milestone".equals(info.getParentEntity().getName()))) {//No I18N
                    ((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(info.getParentId(), entity, transfomedOperationName, desc, historyDiffValues, childDO, entityIDMap, null);
                }
            }
        }
    }

    /**
     * Builds the history operation key from the entity name. For a worklog whose map has a
     * "request_task" key, the transformed operation X becomes X + "task" + "worklog". For an
     * attachment, "add" becomes "ADD_TaskAttachment" when the map has a task key; with no task key
     * the original "add" is returned unchanged.
     */
    @Override
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
        String entityName = entityObj.getName();
        String operationName = operation;
        // Matches any entity name that contains "task", such as request_task or change_task.
        if (entityName.contains("task")) {//No I18N
            operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            operationName = operationName + "task";//No I18N
        } else if ("attachment".equals(entityName)) {//No I18N
            operation = operation.contains("add") ? "ADD" : "DELETE";//No I18N
            if (entityIDMap.containsKey("request_task") || entityIDMap.containsKey("change_task") || entityIDMap.containsKey("problem_task") || entityIDMap.containsKey("task")) {//No I18N
                operationName = operation + "_TaskAttachment";//No I18N
            }
        } else if ("worklog".equals(entityName)) {//No I18N
            operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            Set<String> entities = entityIDMap.keySet();
            for (String name : entities) {
                if (name.contains("task")) {//No I18N
                    operationName = operationName + "task";//No I18N
                    break;
                }
            }
            operationName = operationName + "worklog";//No I18N
        } else if ("comment".equals(entityName)) {//No I18N
            operationName = TaskUtil.getInstance().transformOperationNameForHistory(operation, entityIDMap);
            // The "task" part is added only when the map holds this handler's own entity name.
            if (entityIDMap.containsKey(entity.getName())) {
                operationName = operationName + "task";//No I18N
            }
            operationName = operationName + "Comment";//No I18N
        }
        return operationName;
    }

    /**
     * Maps a field to the column label stored in the history diff. Task columns are translated by
     * TaskUtil, ATTACHMENTNAME becomes FileName, content becomes Comments, and worklog columns are
     * title-cased, for example "TIMESPENT" becomes "Timespent".
     */
    public String getColumnNameForHistoryDiff(Field field) {
        String entityName = field.getEntity().getName();
        String columnName = field.getColumnName();
        if (entityName.contains("task")) {//No I18N
            columnName = TaskUtil.getInstance().getTaskAttributeToKey(columnName);
        } else if ("attachment".equals(entityName)) {//No I18N
            if ("ATTACHMENTNAME".equals(columnName)) {//No I18N
                columnName = "FileName";//No I18N
            }
        } else if ("worklog".equals(entityName)) {//No I18N
            columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
        } else if ("comment".equals(entityName) && field.getName().equals("content")) {//No I18N
            columnName = "Comments";//No I18N
        }
        return columnName;
    }

    /**
     * Removes the id from worklog and attachment partial objects. A worklog's time_spent is also
     * replaced by WorklogUtil's display string, so the history shows readable time. A null partial
     * object gives an empty list without calling the superclass.
     */
    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        if (partialObj != null) {
            if ("worklog".equals(entityObj.getName())) {//No I18N
                partialObj.remove("id");//No I18N
                Long timeSpentValue = (Long) partialObj.opt("time_spent");//No I18N
                partialObj.put("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, entityObj.getFieldByName("time_spent")));
            } else if ("attachment".equals(partialObj.getEntityOrRelationName())) {//No I18N
                partialObj.remove("id");//No I18N
            }
            return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
        }
        return new ArrayList<>();
    }

    /**
     * When estimated_effort is requested, the hours, minutes and days columns are added to the
     * query as well.
     */
    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        super.addSelectColumnsToSelectQuery(query, input);
        List<String> neededFields = input.getRequiredFields();
        if (neededFields != null && neededFields.contains("estimated_effort")) {//No I18N
            addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "hours"));//No I18N
            addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "minutes"));//No I18N
            addColumnInSelectQuery(query, EntityFields.getFieldByName(entity, "days"));//No I18N

        }
    }

    /**
     * Applies only to the allowed_values operation on owner, marked_owner, group or marked_group.
     * The navigation is first moved up to the grandparent, so the criteria are built against that
     * level. In all other cases the criteria are returned unchanged.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        String fieldName = referringField.getName();
        String operationName = apiRequest.convenienceOperationName;
        if (operationName != null && operationName.equals("allowed_values")) {
            navigationInfo = navigationInfo.getGrandParentInfo();
            if ("owner".equals(fieldName) || "marked_owner".equals(fieldName)) {
                return TaskUtil.getInstance().getCriteriaForOwner(cri, referringEntityId, referringField, apiRequest, navigationInfo, true, null);
            } else if ("group".equals(fieldName) || "marked_group".equals(fieldName)) {
                return TaskUtil.getInstance().getCriteriaForGroup(cri, apiRequest, navigationInfo, null);
            }
        }
        return cri;
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        JSONObject inputJson = inputData.getInputJSON();
        if (inputJson != null) {
            // The "for" value selects the mode: list_view_filter returns its own answer, import
            // can exclude fields, and any other value falls through to the default list.
            String forStr = inputJson.optString("for");
            if ("list_view_filter".equals(forStr)) {//No I18N
                // An exception from the site check is ignored, so the code carries on to the
                // return below, which always includes site.
                try {
                    if (field.getName().equals("site") && !ServiceDeskUtil.getInstance().isSiteEnabled()) { //No I18N
                        return false;
                    }
                } catch (Exception ex) {
                    // ignore
                }

                List exceptions = Arrays.asList(new String[]{"request", "problem", "project", "milestone", "change", "id", "email_before", "index", "estimated_effort_days", "estimated_effort_hours", "estimated_effort_minutes", "comments", "worklogs", "escalated", "overdue", "due_by_time", "link", "description"}); //No I18N
                // In list-view-filter mode, site is always included at this point. Other fields
                // need the superclass's approval and must not be in the exceptions list. This
                // branch returns here, so the default removal list below is never applied to it.
                return field.getName().equals("site") || (super.includeFieldInMetainfo(field, inputData, parentInfo) && !exceptions.contains(field.getName()));
            } else if ("import".equals(forStr)) {//No I18N
                if (unImportableTaskFields.contains(field.getName())) {
                    return false;
                }
            }
        }
        // The default hidden fields, adjusted by parent. A project parent also hides index and
        // group but shows milestone. A milestone parent also hides group. With no parent, index is
        // hidden while associated_entity and link are shown.
        ArrayList removeFromMetaInfo = new ArrayList<>(Arrays.asList(new String[]{"request", "problem", "project", "milestone", "change", "site", "marked_group", "marked_owner", "overdue", "email_before", "associated_entity", "link", "template", "comments", "comment", "estimated_effort_hours", "due_by_time", "estimated_effort_minutes", "estimated_effort_days", "created_date", "task_type", "estimated_effort_ms"}));
        if (parentInfo != null) {
            String viewName = parentInfo.getParentEntity().getName();
            if (viewName != null) {
                if ("project".equals(viewName)) {//No I18N
                    removeFromMetaInfo.add("index");//No I18N
                    removeFromMetaInfo.add("group");//No I18N
                    removeFromMetaInfo.remove("milestone");//No I18N
                } else if ("milestone".equals(viewName)) {//No I18N
                    removeFromMetaInfo.add("group");//No I18N
                }
            }
        } else {
            removeFromMetaInfo.add("index");//No I18N
            removeFromMetaInfo.remove("associated_entity");//No I18N
            removeFromMetaInfo.remove("link");//No I18N
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo) && !removeFromMetaInfo.contains(field.getName());
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        String convenienceOperationName = apiRequest.convenienceOperationName;
        NavigationInfo navigationInfo = apiRequest.navigationInfo;
        String parentEntityName = navigationInfo != null ? navigationInfo.getParentEntity().getName() : null;
        TaskUtil taskUtil = TaskUtil.getInstance();
        // Operation names are honoured only on UPDATE; in every other case the switch runs on ""
        // and matches no case.
        switch (convenienceOperationName != null && apiRequest.operation.equals(EntityOperation.UPDATE) ? convenienceOperationName : "") {
            case "trigger":
                // After the trigger, control breaks to the edit below, which runs with the
                // request's current input.
                taskUtil.triggerTask(apiRequest, getInputIds(apiRequest));
                break;//No I18N
            case "organize":
                // Organize is refused with error 4002 when there is no parent, the parent is a
                // project, or authorization fails. On success it returns the organize result and
                // skips the edit.
                if (parentEntityName == null || parentEntityName.equalsIgnoreCase("project") || !isAuthorized(apiRequest.authInfo, null, apiRequest.inputData.getCurrentBeanObject(), apiRequest)) {
                    throw new SDPAPIException(4002);
                }
                return taskUtil.organizeTask(apiRequest);
            case "close":
                // Close replaces the request input with the status that the "$(closed_status)"
                // placeholder resolves to, for the same ids. The edit below then applies that
                // status.
                StatusBean statusBean = (StatusBean) ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue("$(closed_status)", apiRequest.entity.getFieldByName("status"), EntityOperation.UPDATE);//NO I18N
                JSONObject taskInputData = new JSONObject().put("status", statusBean);
                apiRequest.inputData = new InputData(taskInputData, apiRequest.entity, getInputIds(apiRequest), false);
        }
        // Any operation name on an UPDATE, including names not listed above, ends in a plain edit
        // whose result is built from apiRequest.er with internal fields removed.
        if (convenienceOperationName != null && apiRequest.operation.equals(EntityOperation.UPDATE)) {
            super.edit(apiRequest);
            APIResult apiResult = new APIResult(apiRequest.er);
            apiResult.removeInternalFields(apiRequest.entity);
            return apiResult;
        }
        return super.handleOperation(apiRequest);
    }

    /**
     * Marks percentage_completion as neither searchable nor sortable, and estimated_effort as not
     * searchable. Because org.json get throws JSONException for a missing key, both fields must be
     * present. link is read with optJSONObject and changed only when present.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metaInfo = super.getMetaInfoFor(apiRequest);
        JSONObject fields = (JSONObject) metaInfo.get("fields");
        JSONObject percentage_completion = (JSONObject) fields.get("percentage_completion");
        JSONObject link = fields.optJSONObject("link");
        JSONObject estimated_effort = (JSONObject) fields.get("estimated_effort");
        percentage_completion = percentage_completion.put("searchable", false);
        percentage_completion = percentage_completion.put("sortable", false);
        estimated_effort = estimated_effort.put("searchable", false);
        if (link != null) {
            link = link.put("searchable", false);
            link = link.put("sortable", false);
            fields.put("link", link);
        }
        fields.put("percentage_completion", percentage_completion);
        fields.put("estimated_effort", estimated_effort);
        return metaInfo;
    }

    /**
     * Project and milestone parents use the ProjectHistory and ProjectHistoryDiff tables; for any
     * other parent, or no navigation, null is returned.
     */
    protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) {
        if (navigationInfo != null && (navigationInfo.getParentEntity().getName().equals("project") || navigationInfo.getParentEntity().getName().equals("milestone"))) {
            Map<String, String> historyTablesMap = new HashMap();
            historyTablesMap.put("historyDiffTable", "ProjectHistoryDiff");//No I18N
            historyTablesMap.put("historyTable", "ProjectHistory");//No I18N
            return historyTablesMap;
        }
        return null;
    }

    /**
     * For project or milestone parents, starts a query from ProjectHistory, left-joined to its
     * diff rows on HISTORYID and to the task's identifier table through the entity's history
     * foreign key column. The left joins keep history rows that have no diffs.
     */
    @Override
    protected SelectQuery buildHistorySelectQuery(List<String> tableList, NavigationInfo navigationInfo) throws Exception {
        if (navigationInfo != null && (navigationInfo.getParentEntity().getName().equals("project") || navigationInfo.getParentEntity().getName().equals("milestone"))) {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("ProjectHistory"));//No I18N
            Join join1 = new Join("ProjectHistory", "ProjectHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN);//No I18N
            Field field = EntityFields.getIdentifierField(entity);
            Join join2 = new Join("ProjectHistory", field.getTableName(), new String[]{entity.getHistoryFKCol()}, new String[]{field.getColumnName()}, Join.LEFT_JOIN);//No I18N
            selectQuery.addJoin(join1);
            selectQuery.addJoin(join2);
            return selectQuery;
        }
        return super.buildHistorySelectQuery(tableList, navigationInfo);
    }

    /**
     * Passes non-null diff JSON to ProjectHistoryUtils, with the entity's name, to convert its
     * field names; null is returned as it is.
     */
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        if (histDiff != null) {
            return ProjectHistoryUtils.getInstance().convertHistoryDiffFieldNames(histDiff, entity.getName());
        }
        return histDiff;
    }

    /**
     * Does nothing for a null id. Attachment history is skipped when the current request is a
     * sub-request of an ADD, such as attachments sent while the task is created. Otherwise the
     * parent name comes from the grandparent if there is one, and project or milestone parents
     * record through the project handler.
     */
    @Override
    protected void addHistoryForChildOperation(Long id, Entity childEntity, String operation, String desc, EntityBeanObject childObject, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if (id != null) {
            if ("attachment".equals(childEntity.getName())) {
                APIRequest apiRequest = APIContext.getAPIRequest();
                if (apiRequest.isSubRequest() && ((APIRequest.SubApiRequest) apiRequest).getParentRequest().operation.equals(EntityOperation.ADD)) {
                    return;
                }
                NavigationInfo navigationInfo = apiRequest.navigationInfo;
                String parentName = null;
                if (navigationInfo != null && navigationInfo.getGrandParentInfo() != null) {
                    parentName = navigationInfo.getGrandParentInfo().getParentEntity().getName();
                } else {
                    parentName = navigationInfo.getParentEntity().getName();
                }
                if ("project".equals(parentName) || "milestone".equals(parentName)) {//No I18N
                    ProjectHandler handler = (ProjectHandler) Entity.getByName("project").getHandlerInstance();//No I18N
                    handler.addHistoryForChildOperation(id, childEntity, operation, desc, childObject, childDO, entityIDMap);
                } else {
                    super.addHistoryForChildOperation(id, childEntity, operation, desc, childObject, childDO, entityIDMap);
                }
            } else {
                // Removes the id from non-attachment child objects before the superclass records
                // them.
                childObject.remove("id");//No I18N
                super.addHistoryForChildOperation(id, childEntity, operation, desc, childObject, childDO, entityIDMap);
            }
        }
    }

    /**
     * Drops diffs with no name, RemindBefore, DueByTime, and the field named by the transient
     * value "removeFieldForAssignMark". If that value is unset, String.valueOf gives "null", so
     * only a column literally named "null" would match it. At most one estimated-effort diff from
     * TaskUtil is then added.
     */
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception {
        List<FieldDiff> diffList = super.getDiff(olddo, newdo);
        diffList.removeIf((FieldDiff diff) -> {
            String fieldOrColName = diff.getFieldOrColName();
            String fieldName = String.valueOf(APIContext.getAPIRequest().getTransientValue("removeFieldForAssignMark")); //No I18N
            return fieldOrColName == null || fieldOrColName.equals("RemindBefore") || fieldOrColName.equals("DueByTime") || fieldOrColName.equals(fieldName); //No I18N
        });
        FieldDiff estimatedEffortDiff = TaskUtil.getInstance().getEstimatedEffortDiff(olddo, newdo);
        if (estimatedEffortDiff != null) {
            diffList.add(estimatedEffortDiff);
        }
        return diffList;
    }

    /**
     * When the navigation has a ref field, moves the history object stored under the entity's name
     * to the ref field's singular name.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception {
        NavigationInfo navigationInfo = APIContext.getNavigationInfo();
        if (navigationInfo != null && navigationInfo.getRefField() != null && historyJson.optJSONObject(entity.getName()) != null) {
            historyJson.put(navigationInfo.getRefField().getSingularFieldName(), historyJson.remove(entity.getName()));

        }
        return historyJson;
    }


    /**
     * Sorting changes only when a sort is given. estimated_effort sorts directly on
     * TaskDetails.ESTIMATEDEFFORT; other fields use the superclass sort. ProjectUtil adds a
     * second-level sort in both cases.
     */
    @Override
    protected void handleSortField(ListInfo input, SelectQuery query) throws Exception {
        if (input.getSortField() != null || input.getSortFields() != null) {
            if (input.getSortField() != null && input.getSortField().equals("estimated_effort")) {
                query.addSortColumn(new SortColumn("TaskDetails", "ESTIMATEDEFFORT", input.isAscending()));//No I18N
            } else {
                super.handleSortField(input, query);
            }
            ProjectUtil.getInstance().addSecondLevelSort(entity, query);
        }
    }

    /**
     * For a non-empty result, saves the task's OWNERID and GROUPID from its TaskDetails row as the
     * transient values OwnerId and GroupId on the current request.
     */
    @Override
    public DataObject getEntityDO(Long id) throws Exception {
        DataObject dataObject = super.getEntityDO(id);
        if (!dataObject.isEmpty()) {
            Row taskRow = dataObject.getRow("TaskDetails");
            APIContext.getAPIRequest().setTransientValue("OwnerId", taskRow.get("OWNERID"));
            APIContext.getAPIRequest().setTransientValue("GroupId", taskRow.get("GROUPID"));
        }
        return dataObject;
    }

    /**
     * Replaces any existing criteria on the query. The new criteria require MODULE to equal the
     * parent's name and the parent column to equal the parent id; for example, a change with id 42
     * gives MODULE = 'change' AND the change column = 42. The task entity needs a field named
     * after the parent.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        NavigationInfo navigationInfo = apiRequest.navigationInfo;

        String parentEntity = navigationInfo.getParentEntity().getName();
        Field parentField = entity.getFieldByName(parentEntity);

        Criteria criteria = new Criteria(Column.getColumn("TaskDetails", "MODULE"), parentEntity, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn(parentField.getTableName(), parentField.getColumnName()), navigationInfo.getParentId(), QueryConstants.EQUAL));
        query.setCriteria(criteria);
    }

    /**
     * Returns null when there is no select query; otherwise builds the criteria from the rule
     * against that query.
     */
    public Criteria getRuleAsCriteria(Rule rule, SelectQuery sq) throws Exception {
        if (sq != null) {
            return getCriteria(rule, sq);
        }
        return null;
    }

    @Override
    public long getTotalCount(SelectQuery qry) throws SDPAPIException {
        return super.getTotalCount(qry);
    }

    /**
     * Compares each HTML field's old and new string values. When they differ, empty strings become
     * null, so a change from "" to "x" is recorded as null to "x", under the column name from
     * getColumnNameForHistoryDiff.
     */
    @Override
    protected void getDiffForHtmlField(EntityBeanObject oldBean, EntityBeanObject newBean, List<FieldDiff> diffForHistory) throws Exception {
        if (oldBean != null && newBean != null && EntityFields.hasHtmlFields(entity)) {
            List<Field> fields = EntityFields.getHtmlFields(entity);
            for (Field field : fields) {
                String oldVal = oldBean.optString(field);
                String newVal = newBean.optString(field);
                if (!oldVal.equals(newVal)) {
                    oldVal = oldVal.equals("") ? null : oldVal;
                    newVal = newVal.equals("") ? null : newVal;
                    diffForHistory.add(new FieldDiff(getColumnNameForHistoryDiff(field), oldVal, newVal));
                }
            }
        }
    }

    /**
     * The module argument is ignored, and the filter criteria are always built for "task".
     */
    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy, String module) throws SDPAPIException {
        return super.getCriteriaForFilter(filterBy, "task");
    }

}
