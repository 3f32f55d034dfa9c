/*
 * Applies change-stage rules to tasks that belong to a change, on top of the generic task API
 * handler. isAuthorized finds the parent change bean and the task's stage, then checks the user's
 * per-stage view or edit permission. If that fails, it falls back to the task's owner or group.
 * getStageJson picks that stage from the first source available, which can be a stage that
 * getLinks saved in the request transient "CHANGE_TASK_STAGE". List queries are limited to stages
 * the user may view, and refer-entity choices for stages to those the user may edit. The history
 * hooks add the stage and task details and rename assignment fields when changes are recorded on
 * the parent change.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeTaskHandler extends TaskHandler{
    private static final Logger LOGGER = Logger.getLogger(ChangeHandler.class.getName());
    private static ChangeODAPIUtil chgODUtil = null;
    /**
     * This map is static and is overwritten by every constructor call, so all instances share the
     * last map loaded.
     */
    private static HashMap<String, CMBaseHandler> stageHandlerMap = null;
    private static AccessTheChange acChange;
    static {
        // A failure here is only logged and leaves both utility fields null.
        try {
            chgODUtil = ChangeODAPIUtil.getInstance();
            acChange = AccessTheChange.getInstance();
        }  catch (Exception ex)  {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
        }
    }

    public ChangeTaskHandler(Entity entity) throws Exception {
        super(entity);
        stageHandlerMap = chgODUtil.getStageHandlers();
    }

    @Override
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        JSONArray links = new JSONArray();
        // Detail views use the base links unchanged; only list views get the stage rules below.
        if (!forListView) {    
            links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
        } else {
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            // Non-empty input with neither change_stage nor operations_required matches this
            // branch but builds no links, so it returns an empty array.
            if(inputData != null && inputData.length() != 0 && (inputData.opt("change_stage") != null || inputData.opt("operations_required") == null)) {
                if(inputData != null && inputData.opt("change_stage") != null) {
                    List<Long> editPermittedStageIds = acChange.getEditPermittedStageIds(apiRequest.navigationInfo.getParentId(), apiRequest.userId);
                    JSONObject stage_data = (JSONObject)inputData.get("change_stage");
                    // Links are built only for stages the user may edit
                    if(stage_data == null || editPermittedStageIds.contains(stage_data.get("id")) || editPermittedStageIds.contains(Long.valueOf(stage_data.get("id").toString()))) {
                        JSONObject stageJson = ChangeAdminODAPIUtil.getInstance().getStage(stage_data.getLong("id")).getJSONObject("change_stage");
                        // The full stage JSON is saved so that getStageJson and isAuthorized,
                        // called while the links are built, use this stage.
                        apiRequest.setTransientValue("CHANGE_TASK_STAGE", stageJson);
                        links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
                    }
                }
            } else {
                // With no input, or with operations_required but no change_stage, only the "add"
                // link is asked for.
                includeList = new LinkedList<>();
                includeList.add("add");
                links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
            }
        }
        return links;
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // Requests whose policy skips authorization pass without any stage check.
        if(apiRequest.requestPolicy.skipAuthorization) {
            return true;
        }
        // Metainfo needs only the base check; if that fails, the stage checks below still run.
        if("metainfo".equals(apiRequest.convenienceOperationName) && super.isAuthorized(authInfo, definedRoles, eob, apiRequest)) {
            return true;
        }
        LOGGER.log(Level.INFO,"ChangeTaskHandler Is Authorized called ");
        EntityOperation operation = apiRequest.operation;
        JSONObject changeBean = null;
        NavigationInfo parentInfo = null;
        // The change is either the direct parent or the grandparent, such as a sub-entity of a
        // change task.
        if(apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity().getName().equals("change")){
            parentInfo = apiRequest.navigationInfo;
        } else if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName().equals("change")) {
            parentInfo = apiRequest.navigationInfo.getGrandParentInfo();
        }
        // An already loaded parent bean is reused. Otherwise the change is fetched and stored on
        // the navigation info marked as complete, so later calls in the same request skip the
        // fetch.
        if(parentInfo != null && !parentInfo.getParentBean().isPartialObject()) {
            changeBean = parentInfo.getParentBean();
            chgODUtil.getParentChangeJSON(apiRequest, (EntityBeanObject) changeBean, Boolean.FALSE);
        } else {
            changeBean = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
            if(parentInfo != null) {
                parentInfo.setParentBean((EntityBeanObject) changeBean);
                parentInfo.getParentBean().setPartialObject(Boolean.FALSE);
            }
        }
        boolean isAuthorized = true;
        //LIST VIEW
        if("true".equals(apiRequest.getTransientValue("fromListViewFilter"))) {
            return acChange.toAccessChangeModule();
        }
        JSONObject stageJson = getStageJson(authInfo, apiRequest, eob);
        Long stageId;
        if(stageJson == null) {
            // Adding a change task with no stage uses the change's current stage, and it is
            // written into the bean so the new task is stored with it.
            if(EntityOperation.ADD.equals(operation) && apiRequest.entity.getName().equals("change_task") && eob != null){
                stageJson = changeBean.getJSONObject("stage");
                eob.put("stage", stageJson);
                stageId = stageJson.getLong("id");
            } else {
                // -1 marks an unknown stage and is used as the permission key "-1" below.
                stageId = -1l;
            }
        } else {
            stageId = stageJson.getLong("id");
        }
        // Adding, updating or deleting a change task with an unknown stage is denied, except for
        // convenience operations or link building.
        if(apiRequest.entity.getName().equals("change_task") && (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation) || EntityOperation.DELETE.equals(operation)) && stageId == -1l && apiRequest.convenienceOperationName == null && !authInfo.isFromLinks()){
            return false;
        }
        // Permissions are keyed by the stage id as a string; for example, stage 7 is read from key
        // "7".
        JSONObject stagePerm = chgODUtil.getUIPermissionsForAllStages(changeBean.getLong("id"), apiRequest.userId).getJSONObject(String.valueOf(stageId));
        // Comments need only view; any other entity needs view for GET and edit for every other
        // operation.
        if(apiRequest.entity.getName().equals("comment")){
            isAuthorized = isAuthorized && stagePerm.getBoolean("view");
        } else {
            isAuthorized = isAuthorized && stagePerm.getBoolean(EntityOperation.GET.equals(operation) ? "view": "edit");
        }
        // Organize, delete and granted link requests are decided by the stage permission alone,
        // without the base role check.
        if("organize".equals(apiRequest.convenienceOperationName) || operation.equals(EntityOperation.DELETE) || (isAuthorized && ("_links".equals(apiRequest.convenienceOperationName) || authInfo.isFromLinks())) ) {
            return isAuthorized;
        }
        isAuthorized = isAuthorized && super.isAuthorized(authInfo, definedRoles, eob, apiRequest);
        // For checking all tasks associated groups and owner and showing accordingly
        if(!isAuthorized ) {
            LOGGER.log(Level.INFO,"Basic auth is false, so checking for group and owner for the task ");
            HashMap<String, Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest, authInfo, entity, eob);
            Long taskOwner = map.get("ownerId") != null ? (Long) map.get("ownerId") : null;
            Long taskGroup = map.get("groupId") != null ? (Long) map.get("groupId") : null;
            boolean isTaskAssociated = Boolean.FALSE;
            // For a group-only task, the user must be one of the group queue's technicians.
            // Otherwise the user must be the owner, and a task with no owner never matches.
            if(taskGroup != null && taskOwner == null) {
                isTaskAssociated = HdServiceDeskUtil.getInstance().getQueueTechnicians(taskGroup.toString()).get(apiRequest.userId) == null ? false : true;
            } else {
                isTaskAssociated = apiRequest.userId.equals(taskOwner);
            }
            if (apiRequest.operation.equals(EntityOperation.GET)) {
                return isTaskAssociated;
            } else {
                // Changes other than reads also need a known stage that the change has not yet
                // moved past.
                return isTaskAssociated && stageJson != null && !chgODUtil.isStageCrossed((EntityBeanObject) changeBean, stageJson.getString("internal_name"));
            }
        } else {
            return isAuthorized;
        }
    }

    private JSONObject getStageJson(AuthInfo authInfo, APIRequest apiRequest, EntityBeanObject eob) throws Exception {
        EntityOperation operation = apiRequest.operation;
        apiRequest.entity.getName();
        // Sources are tried in order and the first match wins: the new bean on add, the stored
        // bean on update or delete, the stage saved by getLinks, the task bean, a parent change
        // task, and finally the task loaded by entityId.
        if (EntityOperation.ADD.equals(operation) && apiRequest.entity.getName().equals("change_task") && !authInfo.isFromLinks() && apiRequest.convenienceOperationName == null) {
            return eob.optJSONObject("stage");
        } else if (authInfo != null && authInfo.oldBean != null && ( EntityOperation.UPDATE.equals(operation) || EntityOperation.DELETE.equals(operation))) {
            return authInfo.oldBean.getJSONObject("stage");
        } else if (apiRequest.getTransientValue("CHANGE_TASK_STAGE") != null) {
            return (JSONObject) apiRequest.getTransientValue("CHANGE_TASK_STAGE");
        } else if(eob != null && eob instanceof TaskBean) {
            return eob.optJSONObject("stage");
        } else if(apiRequest.convenienceOperationName == null && apiRequest.navigationInfo.getParentBean() != null && apiRequest.navigationInfo.getParentEntity() != null && apiRequest.navigationInfo.getParentEntity().getName().equals("change_task")){ //NO I18N
            return apiRequest.navigationInfo.getParentBean().optJSONObject("stage");
        } else if((apiRequest.entityId != null) && apiRequest.entity.getName().equals("change_task")) {
            return SDPAPIUtil.getEntityBeanObject("change_task", apiRequest.entityId).getJSONObject("stage");
        } else {
            return null;
        }
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        // Each stage is checked for view permission against the parent change. A check that throws
        // is printed and counts as not viewable.
        JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
        JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
        EntityBeanObject obj = (EntityBeanObject) parentChangeJson;
        obj.merge(parentChangeJson);
        boolean viewPermission = false;
        ArrayList<Long> viewableStages = new ArrayList<>();
        for(int i =0; i<stages.length(); i++) {
            JSONObject stageJSON = stages.getJSONObject(i);
            viewPermission = false;
            HashMap nonLogin = (HashMap)apiRequest.getTransientValue("nonLogin");
                try{
                    viewPermission = acChange.authorizeUserOperation(stageJSON, obj, "view", nonLogin, false);
                }catch (Exception e){
                    e.printStackTrace();
                }
                
            if(viewPermission){
                viewableStages.add(stageJSON.getLong("id"));
            }
        }
        // When no stage is viewable, a stage criterion that matches no task is added.
        Criteria stageCriteria = new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"), null, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"), null, QueryConstants.NOT_EQUAL));
        if(viewableStages.size() > 0){
            // For example, if the user may view stages 1 and 3 out of 1, 2 and 3, only tasks with
            // STAGEID IN (1, 3) are listed.
            stageCriteria = new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"),viewableStages.toArray(),QueryConstants.IN);
        }
        Criteria criteria = query.getCriteria();
        // The stage criteria are ANDed onto any criteria the base scoping already set, so both
        // apply.
        criteria = criteria!=null?criteria.and(stageCriteria):stageCriteria;
        query.setCriteria(criteria);
    }

    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newDO)throws Exception{
        EntityBeanObject eob =  super.getPartialFieldsForParentHistory(newDO);
        // The stage id from the task's change link row is added so parent history can show the
        // stage.
        if(newDO.containsTable("ChangeToTaskDetails")){
            Long changeStageID = (Long)newDO.getFirstRow("ChangeToTaskDetails").get("STAGEID");
            eob.put("stage", changeStageID);
        }
        return eob;
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field)throws Exception {
        // The value must be a number as text; when the referenced entity has a name, the name
        // replaces the id in history.
        JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), Long.parseLong(value.toString()));
        if(partialData.has("name")) {
            value = partialData.get("name");
        }
 	    return value;
    }

    @Override
    public String getColumnNameForHistoryDiff(Field field){
        // The stage field keeps its own name, "stage", as the history column instead of the base
        // mapping.
        if(field.getName().equals("stage")){
            return field.getName();
        }
        return super.getColumnNameForHistoryDiff(field);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues,EntityBeanObject partialObj,  Map<String, Long> entityIDMap, JSONObject additionalInfo ) throws Exception {
        super.propagateHistoryToParent(id, operation, desc,childDO, info,historyDiffValues, partialObj, entityIDMap, additionalInfo);
        // Assign operations get an extra parent history entry after the base propagation.
        if(operation.equals("assign"))
        {
            APIHandler handler=info.getParentEntity().getHandlerInstance();
            List<FieldDiff> newHistoryDiffValues=new ArrayList<FieldDiff>() ;
            for(FieldDiff hisDiffValue:historyDiffValues){
                    String fieldName = hisDiffValue.getFieldOrColName();
                    // Owner and group column names become the API field names task_owner and
                    // group; any other field keeps its name.
                    if (fieldName.equals("OwnerID"))
                    {                    
                    fieldName="task_owner";
                    }
                    else if(fieldName.equals("GroupID"))
                        fieldName="group";
                    newHistoryDiffValues.add(new FieldDiff(fieldName, hisDiffValue.getOldValue(), hisDiffValue.getNewValue()));
                
                }
            // This needs childDO to contain both a TaskDetails row and a ChangeToTaskDetails row.
            Row row=childDO.getFirstRow("TaskDetails");
            Long Id=(Long) row.get("TASKID");
            String name=(String) row.get("TITLE");
            row=childDO.getFirstRow("ChangeToTaskDetails");
            Long  stageId=(Long) row.get("STAGEID");
            // Stage, title and task id are added as new-only values (old value null) so the parent
            // entry identifies the task.
            if(stageId!=null)
            newHistoryDiffValues.add(new FieldDiff("STAGEID",  null, stageId));
            if(name!=null)
            newHistoryDiffValues.add(new FieldDiff("title",  null, name));
             if(Id!=null)
            newHistoryDiffValues.add(new FieldDiff("TaskID",  null, Id));
            ((PreDefaultEntityHandler) handler).addHistoryForChildUpdate(info.getParentId(), entity, entity.getName()+"_"+operation, desc , newHistoryDiffValues,childDO ,entityIDMap, null );    
        }
    } 


    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // With authorization skipped, the incoming criteria are returned without the base or stage
        // changes.
        if(apiRequest.requestPolicy.skipAuthorization) {
            return cri;
        }
        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // When a stage is being chosen, only stages the user may edit are offered; this is ANDed
        // with any base criteria.
        if(referEnt.getName().equals("change_stage")){
            Criteria stageCri = chgODUtil.getStageCriteriaForReferedEntityAllowedValues(apiRequest, "edit");
            criteria = (criteria == null) ? stageCri : criteria.and(stageCri);
        }
        return criteria;
    }
}
