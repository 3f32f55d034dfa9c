/*
 * Handles the planning stage of a change for the v3 API. It decides whether a caller may act on
 * planning-stage entities, strips fields from a change the caller may not view, writes history
 * rows for downtime, descriptive-field and request or problem association operations, and serves
 * the "_addandassociate" convenience operation. The shared AccessTheChange and ChangeODAPIUtil
 * singletons are fetched once in a static block and used by all calls. Several decisions depend on
 * transient values carried on the APIRequest, such as DOWNTIME_TIMETYPE, IS_GET_LIST_OPERATION and
 * NON_LOGIN_KEY. The remaining interface methods do nothing, return their input unchanged, or
 * return null.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.util.ChangeAssociationUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the static helpers, so one shared instance serves every request.
 */
public class CMPlanningHandler implements CMBaseHandler {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CMPlanningHandler planningHandler;
    private static AccessTheChange cmAcc;
    private static ChangeODAPIUtil chgODUtil;
    private final static Logger LOGGER = Logger.getLogger(CMPlanningHandler.class.getName());

    static {
        // If either lookup throws, the error is only logged, and the field that failed, plus any
        // after it, stays null for the rest of the class's life.
        try {
            cmAcc = AccessTheChange.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils: {0}", ex.getMessage());
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private CMPlanningHandler() {
    }

    public static CMPlanningHandler getInstance() {

        if (planningHandler == null) {
            planningHandler = new CMPlanningHandler();
        }
        return planningHandler;
    }

    @Override
    public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {
        chgODUtil.scopeListData(apiRequest, stageJSON, obj);
    }

    /**
     * Builds the answer in layers, and later rules can overwrite earlier ones. First comes a stage
     * and permission check, then downtime-specific rules, and finally an edit check for request
     * and problem associations. It returns the combined boolean, or throws SDPAPIException 4002
     * when the change has no participating Planning stage.
     */
    @Override
    public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Planning Stage isAuthorized() called.");
        boolean isAuthorized = true;
        // Reading or adding the change itself skips this block, so it starts as authorized.
        // Sub-entities and change updates must pass the stage's view or edit permission.
        if ((!apiRequest.entity.getName().equals("change") || apiRequest.operation.equals(EntityOperation.UPDATE))) {
            
            if(!info.isGetList){
                Long changeId = ChangeODAPIUtil.getInstance().getChangeId(apiRequest);
                // The participation check is skipped for list calls and for change_downtime, so
                // downtime can be reached even when Planning is not part of the change's workflow.
                if (!ChangeWorkflowUtil.getInstance().isStageParticipating(changeId, "Planning") && (!apiRequest.entity.getName().equals("change_downtime"))) {
                        throw new SDPAPIException(SDPAPIUtil.getI18NString("stage.status.operation.notallowed", new Object[]{SDPAPIUtil.getI18NString("sdp.admin.change.stage")}), 4002);
                }
            }

            String permissionToCheck = null;
            // Only GET counts as viewing, so add, update and delete all need edit permission.
            if(apiRequest.operation.equals(EntityOperation.GET)){
                permissionToCheck = "view";
            }else{
                permissionToCheck = "edit";
            }
            boolean withoutCurrentStage = false;
            isAuthorized = AccessTheChange.getInstance().authorizeUserOperation(stageJSON, changeBean, permissionToCheck, withoutCurrentStage);
        }

        String entityName = apiRequest.entity.getName();
        // FOR DOWNTIME
        if (apiRequest.entity.getName().equals("change_downtime")) {

            String downtime_timetype = (String) apiRequest.getTransientValue("DOWNTIME_TIMETYPE");
            // Scheduled downtime keeps the permission result and returns at once. It also flags
            // the request so a later release authorization can be skipped.
            if ("SCHEDULED".equals(downtime_timetype)) {
                apiRequest.setTransientValue("SKIP_RELEASE_AUTH", "true");
                return isAuthorized;
            }
            if (isAuthorized) {
                // Actual downtime times are denied here, though the list and stage checks below
                // still run.
                if ("ACTUAL".equals(downtime_timetype)) {
                    isAuthorized = false;
                }
                // The value is cast and unboxed directly, so this path needs the transient value
                // to be present as a Boolean.
                if ((Boolean) apiRequest.getTransientValue("IS_GET_LIST_OPERATION")) {
                    JSONObject inputJSON = apiRequest.inputData.getInputJSON();
                    LOGGER.log(Level.INFO, "In get input JSON: {0}", inputJSON);
                    // A downtime list is allowed only when the input names the stage "Planning" in
                    // any letter case. For example, stage "planning" passes, "Release" fails, and
                    // a missing or null stage also fails.
                    if (inputJSON != null && !inputJSON.isNull("stage")) {
                        String stageName = inputJSON.getString("stage");
                        if (!"Planning".equalsIgnoreCase(stageName)) {
                            isAuthorized = false;
                        }
                    } else {
                        isAuthorized = false;
                    }
                }
                boolean isStageCrossed = cmAcc.isStageCrossed(changeBean, "Planning");
                String convenienceoperationName = apiRequest.convenienceOperationName;
                // Once Planning is crossed, only GET is allowed. Any convenience operation other
                // than downtime_sync_status is refused whatever the stage, so an UPDATE after
                // Planning has been crossed yields false.
                if ((!apiRequest.operation.equals(EntityOperation.GET) && isStageCrossed) || (convenienceoperationName != null && !convenienceoperationName.equals("downtime_sync_status"))) {
                    isAuthorized = false;
                }
            }
        }
        // For adding or removing request or problem associations, any earlier result is replaced
        // by an edit check made without the current stage.
        if (Arrays.asList("request_caused_by_change", "request_initiated_change", "change_problem_association").contains(entityName) && (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.DELETE))) {
            isAuthorized = cmAcc.authorizeUserOperation(stageJSON, changeBean, "edit", true);
        }
        return isAuthorized;
    }

    /**
     * Only "_addandassociate" is handled. Any other name returns null.
     */
    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperatiton) throws Exception {
        APIResult apiResult = null;
        LOGGER.log(Level.INFO, "Handling Convenience Operation: {0}",convenienceOperatiton);
        if (("_addandassociate".equals(convenienceOperatiton))) {
            apiResult = handleChangeAddAndAssociate(apiRequest);
        }
        return apiResult;
    }
    
    /**
     * Removes the stage's fields from the change JSON unless the user can view the stage and the
     * stage takes part in the change's workflow.
     */
    @Override
    public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {
        LOGGER.log(Level.INFO, "Scoping Entity data for stage: planning");
        Boolean viewPermission = false;
        ArrayList mandatoryFields = new ArrayList();
        try {
            //Returns false if permission throws exception
            viewPermission = cmAcc.isUserHasSpecificPermission((String) apiRequest.getTransientValue("NON_LOGIN_KEY"), changeId, Long.valueOf(stageJSON.optLong("id")), APIContext.getLoggedInUserId(), "view");
            // When this stage does not participate, the stage's fields are still removed. If the
            // user can view a participating Release stage, the two release schedule fields are
            // collected into the list handed to removeFields.
            if (viewPermission && !ChangeWorkflowUtil.getInstance().isStageParticipating(changeId, stageJSON.getString("internal_name"), obj)) {
                viewPermission = false;
                // Unlike the first check, this one passes null for the non-login key.
                Boolean releaseViewPermission = cmAcc.isUserHasSpecificPermission(null, changeId, AccessTheChange.getInstance().getStageId("Release"), APIContext.getLoggedInUserId(), "view");
                if (releaseViewPermission && ChangeWorkflowUtil.getInstance().isStageParticipating(changeId, "Release", obj)) {
                    mandatoryFields.add("release_scheduled_start");
                    mandatoryFields.add("release_scheduled_end");
                }

            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "No permission for stage: {0}", new Object[]{stageJSON.getString("internal_name") });
            LOGGER.log(Level.SEVERE, "Exception occurred at scopeEntityData() : ", e);

        }
        if (!viewPermission) {
            chgODUtil.removeFields(stageJSON, obj, mandatoryFields);
        }
    }

    /**
     * Only attachment children get history here; other child entities record nothing.
     */
    @Override
    public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        if (childEntity.getName().equals("attachment")) {
            chgODUtil.addHistoryForAttachments(null, childDO, entityIDMap, operation);
        }
    }

    /**
     * Downtime history is built and saved here. Descriptive-field history is delegated to
     * chgODUtil, which is given the same history object, and this method adds no save call for it.
     */
    @Override
    public void addHistoryForChangeSubEntities(String entityName, String operationName,String operationNameForHistory, DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception{
        if (entityName.equals("change_downtime")) {
            LOGGER.log(Level.INFO, "Adding History for downtime");
            if(operationNameForHistory.equals("UPDATE") || operationNameForHistory.equals("DELETE")){
                // Update and delete copy the downtime's description into the history row so the
                // entry names the affected downtime.
                historyDO.getRow("ChangeHistory").set("DESCRIPTION", newdo.getFirstValue("Change_DownTimeDetails", "DESCRIPTION"));
            }
            // Appends the downtime id as a diff with no old value. DT_ID maps to itself in
            // addhistoryDiffForDowntime, so every non-delete entry records which downtime changed.
            differingValues.add(new FieldDiff("DT_ID",null,newdo.getFirstValue("Change_DownTimeDetails", "DTID")));
            addhistoryDiffForDowntime(differingValues, historyDO, operationNameForHistory);
            DataAccessUtil.getInstance().add(historyDO);
        } else if (entityName.equals("change_descriptive_field")) {
            LOGGER.log(Level.INFO, "Adding history for change_descriptive_field");
            chgODUtil.addhistoryDiffForDescriptiveFields(differingValues, historyDO, operationName, newdo);
        }

    }

    /**
     * No extra meta-info is added for this stage.
     */
    @Override
    public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {
    }

    /**
     * Adds no custom attributes; callers get null.
     */
    @Override
    public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest) {
        return null;
    }

    /**
     * Allowed-value lookups are not narrowed for this stage; the base criteria are returned
     * unchanged.
     */
    @Override
    public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    /**
     * No fields are added to the non-editable list.
     */
    @Override
    public JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields) {
        return nonEditableFields;
    }

    /**
     * History diffs are left as they are.
     */
    @Override
    public void transformHistoryDiff(JSONArray diffArray, Row historyRow) throws Exception {
    }

    /**
     * Returns null instead of the diff list passed in.
     */
    @Override
    public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) {
        return null;
    }

    /**
     * History operations are left as they are.
     */
    @Override
    public void transformHistoryOperation(JSONObject historyJson, Row historyRow) {

    }

    /**
     * A delete writes a single DT_DESC_DEL row and ignores the diffs. Otherwise each changed
     * column is renamed to its history label, and columns outside this map are dropped. For
     * example, a diff on TYPEID becomes a DT_TYPE row, while a diff on a column not listed here
     * writes nothing.
     */
    public void addhistoryDiffForDowntime(List<FieldDiff> differingValues, DataObject historyDO, String operationName) throws Exception{
        if(operationName.equals("DELETE")){
            ChangeODAPIUtil.getInstance().addHistoryDiffRow("DT_DESC_DEL", null, null, historyDO);
            return;
        }
        HashMap<String,String> downTimeFields = new HashMap<String,String>();
        downTimeFields.put("DESCRIPTION","DT_DESC");
        downTimeFields.put("TYPEID","DT_TYPE");
        downTimeFields.put("DEPLOYMENTSCHEDULEDSTARTTIME","DEPLOYMENT_STARTTIME");
        downTimeFields.put("DEPLOYMENTSCHEDULEDENDTIME","DEPLOYMENT_ENDTIME");
        downTimeFields.put("DEPLOYMENTACTUALSTARTTIME","DEPLOYMENT_ACTUALSTARTTIME");
        downTimeFields.put("DEPLOYMENTACTUALENDTIME","DEPLOYMENT_ACTUALENDTIME");
        downTimeFields.put("STARTTIME","DOWNTIME_STARTTIME");
        downTimeFields.put("ENDTIME","DOWNTIME_ENDTIME");
        downTimeFields.put("ACTUALSTARTTIME","DOWNTIME_ACTUALSTARTTIME");
        downTimeFields.put("ACTUALENDTIME","DOWNTIME_ACTUALENDTIME");
        downTimeFields.put("PATCH_VERSION","DOWNTIME_PATCHVERSION");
        downTimeFields.put("ISDOWNTIME","DOWNTIME_ISDOWNTIME");
        downTimeFields.put("CIID","DOWNTIME_CIINVOLVED");
        downTimeFields.put("SERVICEID","DOWNTIME_SERVICES");
        downTimeFields.put("DT_ID","DT_ID");
        addHistoryDiffRows(downTimeFields, differingValues, historyDO, true);
    }

    /**
     * Writes an ATTACH or DETACH history row on the change and then a user audit log.
     * fromAssocEntity tells where the change id comes from: when true, the change id is read from
     * the input's "change" object and the path's parent id is the associated request or problem.
     * When false, the parent id is the change and the associated id is read from the input.
     */
    public void addHistoryForAssociations(APIRequest apiRequest, boolean isAssociation ,boolean fromAssocEntity) throws Exception {
        LOGGER.log(Level.INFO, "Adding History for Associations");
        JSONObject inputBean = apiRequest.inputData.getCurrentBeanObject();
        Long parentId = apiRequest.navigationInfo.getParentId();
        Long changeId = fromAssocEntity ? inputBean.getJSONObject("change").getLong("id") : parentId.longValue();
        Long userId = apiRequest.userId;
        String operation = isAssociation ? "ATTACH" : "DETACH";
        DataObject historyDO = chgODUtil.initializeHistoryDO(changeId, userId, operation, null);
        String columnName = null;
        String keyName = null;
        Object currValue = parentId;
        // Only the three association entities set a column and key. Any other name leaves both
        // null.
        switch (apiRequest.entity.getName()) {
            case "request_initiated_change":
            case "request_caused_by_change":
                columnName = "Incident";
                keyName = "request";
                break;
            case "change_problem_association":
                columnName = "Problem";
                keyName = "problem";
                break;
        }
        if(!fromAssocEntity){
            currValue = inputBean.getJSONObject(keyName).getLong("id");
        }

        LOGGER.log(Level.INFO, "Column Name for association: {0}", columnName);
        // The row has no old value and the associated id as its new value, under the Incident or
        // Problem column.
        ChangeODAPIUtil.getInstance().addHistoryDiffRow(columnName, null, currValue, historyDO);        
        DataAccessUtil.getInstance().add(historyDO);

	// The audit side follows the path of the current API request taken from APIContext, not the
	// parameter. From a change path, the log is written on the change and names the associated id.
	// Otherwise it is written on the request or problem and names the change. For problems the
	// entity is given as "change" with module "problem"; for requests the entity name is kept with
	// module "request".
	if("changes".equals(APIContext.getAPIRequest().firstTokenInPath)) {
            ChangeAssociationUtil.getInstance().createUserAuditLogs(changeId, apiRequest.entity.getName(), (Long) currValue, isAssociation, "change");
        }else {
            ChangeAssociationUtil.getInstance().createUserAuditLogs( (Long)currValue, "change_problem_association".equals(apiRequest.entity.getName()) ? "change" : apiRequest.entity.getName(), changeId, isAssociation, "change_problem_association".equals(apiRequest.entity.getName()) ? "problem" : "request");
        }
    }

    /**
     * Walks the diffs in order and writes one history row per kept diff. A mapped column is
     * written under its label; an unmapped one is either skipped or written under its raw column
     * name, depending on skipExtras.
     */
    private void addHistoryDiffRows(Map<String, String> fieldNameMappings, List<FieldDiff> differingValues, DataObject historyDO, boolean skipExtras) throws Exception {
        for (int index = 0; index < differingValues.size(); index++) {
            FieldDiff diff = differingValues.get(index);
            String fieldName = diff.getFieldOrColName();
            if (fieldNameMappings.containsKey(fieldName)) {
                fieldName = fieldNameMappings.get(fieldName);
            } else {
                if (skipExtras) {
                    continue;
                }
            }
            diff.getNewValue();

            ChangeODAPIUtil.getInstance().addHistoryDiffRow(fieldName, diff.getOldValue(), diff.getNewValue(), historyDO);
        }
    }

    /**
     * Creates a change from the input's "change" object, then tries to link it to the request
     * whose id is in "associate_to". A failed create returns that create's result at once. After a
     * successful create, the change stays in place even if the link fails or is not attempted, and
     * the response carries a message for both steps.
     */
    private APIResult handleChangeAddAndAssociate(APIRequest apiRequest) throws Exception {
        JSONObject changeInput = apiRequest.inputData.getInputJSON().getJSONObject("change");
        JSONObject associationEntityData = apiRequest.inputData.getInputJSON().getJSONObject("associate_to");
        // Fails early when the target entity is missing from the input
        associationEntityData.getString("entity");
        Long entityId = associationEntityData.getLong("id");
        
        APIRequest addChange = SDPAPIUtil.invokeAddAPI("change", null, changeInput, apiRequest.userId, false, false,
                false, false, null, false, true);
        
        if (addChange.er.getFinalStatus() == MessageType.FAILED) {
            return addChange.result;
        }
        else{
            Long changeId = addChange.er.getResultJSON(EntityOperation.ADD).getJSONObject("change").getLong("id");
            JSONObject userAudit = new JSONObject();
            userAudit.put("action", "add");
            userAudit.put("module", "change");
            // The audit entry records the new change's id under the change module.
            userAudit.put("module_id", changeId);
            UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
            EntityMessages changeAddedMsg = new EntityMessages(changeId);
            changeAddedMsg.addMessageInEnglish(MessageType.SUCCESS, SDPAPIUtil.getI18NString("api.added.success",new String[]{"Change"}));
           
            APIRequest associateChangeApi = null;
            
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("request_initiated_change");
            APIResult result = new APIResult(er);
            EntityMessages associationMsg = new EntityMessages();
            // The link is attempted only for users with the ModifyRequests role. Other users get a
            // failure message with the unauthorized text, next to the success message for the
            // change.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {            
                JSONObject associateChangeInput = new JSONObject().put("change", new JSONObject().put("id", changeId.toString()));
                HashMap transientValue = new HashMap();
                // Passed as a transient value to the association add call.
                transientValue.put("internalRequestInitiatedChange", true);
                associateChangeApi = SDPAPIUtil.invokeAddAPI("request_initiated_change", "/requests/" + entityId + "/request_initiated_change", associateChangeInput, apiRequest.userId, false, false, false, false, transientValue, false, true);
            }
            
            if(associateChangeApi != null){
                if (associateChangeApi.er.getFinalStatus() == MessageType.FAILED) {
                    // The failure text embeds the message string from the first message of the
                    // first entity message block returned by the association call.
                    associationMsg.addMessageInEnglish(MessageType.FAILED, SDPAPIUtil.getI18NString("sdp.change.associate.request.new.failed", new String[]{((Message) ((EntityMessages) associateChangeApi.er.getMessages().get(0)).getMessages().get(0)).getMessageJSON().getString("message")}));
                } else {
                    associationMsg.addMessageInEnglish(MessageType.SUCCESS, SDPAPIUtil.getI18NString("sdp.project.executeaction.chgassociation.lvname"));
                }
                result.er.addMessages(associationMsg);
                // The association call's result is replaced by a request_initiated_change response
                // holding both messages, with its data copied from the association call.
                associateChangeApi.result = result;
                associateChangeApi.result.er.addMessages(changeAddedMsg);
                associateChangeApi.result.er.setData( (JSONObject) associateChangeApi.er.getData());
                return associateChangeApi.result;
            }
            else {
                associationMsg.addMessageInEnglish(MessageType.FAILED, SDPAPIUtil.getI18NString("sdp.change.associate.request.new.failed", new String[]{SDPAPIUtil.getI18NString("sdp.api.unauthorized")}));
                result.er.addMessages(associationMsg);
                result.er.addMessages(changeAddedMsg);
                return result;
            }
        }
    }
    
}
