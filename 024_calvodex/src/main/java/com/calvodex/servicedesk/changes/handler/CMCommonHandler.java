/*
 * Supplies the change-module behaviour shared by every workflow stage behind the CMBaseHandler
 * hooks: convenience operations (permissions, properties, copy, assign, pickup, notification
 * templates), authorization checks, field scoping, metadata enrichment and history handling. The
 * static block resolves the shared utility singletons once, and most methods read them through the
 * static fields. History flows two ways. getDiffForAddingHistory and addhistoryDiffForRoles shape
 * the raw diffs stored when a change is saved. transformHistoryOperation and transformHistoryDiff
 * later rewrite stored entries for display by renaming fields, labelling them and resolving ids
 * into referenced records. fetchStatusJSONForAuth resolves the requested status first and hands
 * its result to isStatusActionAuthorized.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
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
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;
import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.util.CopyChangeUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.RegExUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CMCommonHandler implements CMBaseHandler {
    /**
     * Single instance, created lazily by getInstance; the constructor is private, so callers go
     * through that method.
     */
    private static CMCommonHandler commonHandler;
    /**
     * Utility singletons filled by the static block below. If one lookup throws, that field and
     * those after it in the block stay null, and only the error message is logged.
     */
    private static AccessTheChange cmAcc;
    private static ChangeODAPIUtil chgODUtil;
    private static DataAccessUtil dataAcc;
    private static ChangeAdminODAPIUtil chgAdminODUtil;
    private static ChangeTemplateODAPIUtil chgTpltUtil;
    private static CopyChangeUtil copychgUtil;

    private static final Logger LOGGER = Logger.getLogger(CMCommonHandler.class.getName());

    static {
        try {
            cmAcc = AccessTheChange.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
            dataAcc = DataAccessUtil.getInstance();
            chgAdminODUtil = ChangeAdminODAPIUtil.getInstance();
            chgTpltUtil = ChangeTemplateODAPIUtil.getInstance();
            copychgUtil = CopyChangeUtil.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE,"Error getting instance of utils", ex.getMessage());
        }
    }

    private CMCommonHandler(){};

    /**
     * Builds the handler on the first call and returns the stored instance on later calls.
     */
    public static CMCommonHandler getInstance() {
        if(commonHandler == null){
            commonHandler = new CMCommonHandler();
        }
        return commonHandler;
    }

    /**
     * Routes a convenience operation by its name. get_permissions and notification_templates first
     * require the user to be associated with the change, otherwise error 4002 is thrown. copy
     * requires the CreateChanges role. get_properties, assign and pickup run without a check here.
     * A name matching none of the branches falls through and returns null.
     */
    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest, String convenienceOperation) throws Exception {
        APIResult apiResult = null;
        LOGGER.log(Level.INFO,"Handling Convenience Operation: {0}",convenienceOperation);
        if (convenienceOperation.equals("get_permissions") || convenienceOperation.equals("notification_templates")) {
            if (cmAcc.isUserAssociatedToChange(apiRequest.entityId, apiRequest.userId)) {
                if (convenienceOperation.equals("get_permissions")) {
                    apiResult = handleGetPermissionsOperation(apiRequest);
                }else if(convenienceOperation.equals("notification_templates")){
                    apiResult = getNotificationTemplates(apiRequest);
                }
            }
            else {
                throw new SDPAPIException(4002);
            }
        }else if(convenienceOperation.equals("get_properties")){
            // get_properties answers in one change response with the Submission stage edit flag,
            // the RFC edit flag, the ids of roles whose mappings are invalid, and the module
            // configuration.
            EntityMessages em = new EntityMessages();
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("change");
            JSONObject permissionObj = new JSONObject();
            Long stageId = ChangeAdminUtil.getInstance().getStageId("Submission");
            String changeId = String.valueOf(apiRequest.entityId);
            HashMap<String, Hashtable> permMap = (HashMap<String, Hashtable>)AccessTheChange.getInstance().getUIPermissionsForChange(null,null,null,changeId, stageId, apiRequest.userId);
            Set<Long> invalidRoles=getInvalidChangeRoles(Long.parseLong(changeId));
            // The edit flag comes from the MAIN section of the UI permission map. An RFC edit
            // grant overrides it, so a user denied edit in MAIN but allowed RFC edit still gets
            // Submission_edit true.
            Boolean editPermission=(Boolean) permMap.get("MAIN").get("edit");
            Boolean RFCEdit = AccessTheChange.getInstance().toAllowRFCEdit(apiRequest.userId, apiRequest.entityId);
            if(RFCEdit){
                editPermission = Boolean.TRUE;
            }
            permissionObj.put("Submission_edit",editPermission);
            permissionObj.put("hasRFCEdit",RFCEdit);
            permissionObj.put("invalidRoles",invalidRoles);
            permissionObj.put("moduleConfigs",chgODUtil.getAllChangeConfigs());
            er.setData(permissionObj);
            er.addMessages(em);
            return new APIResult(er);
        }else if(convenienceOperation.equals("copy")){
            // Copy is refused with 4002 unless the current user holds CreateChanges; the copy
            // itself is delegated to CopyChangeUtil.
            if(!(ServiceDeskUtil.getInstance().isUserContainsRole("CreateChanges"))){
                throw new SDPAPIException(4002);
            }
            apiResult = copychgUtil.handleCopyChange(apiRequest);
        }else if("assign".equals(convenienceOperation)){
            apiResult = handleAssignOperation(apiRequest);
        }else if("pickup".equals(convenienceOperation)){
            apiResult = handlePickupOperation(apiRequest);
        }
        return apiResult;
    }

    /**
     * Assigns changes through a bulk update: the nested change object of the request body carries
     * the new values, and the request's entity ids choose the target changes. The result held by
     * the request that the bulk update returns is passed back.
     */
    private APIResult handleAssignOperation(APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO,"Handling Assign Operation");
        JSONObject changeJson = apiRequest.inputData.getInputJSON();
        JSONObject inputJSON = changeJson.optJSONObject("change");
        Long[] ids = apiRequest.inputData.getEntityIDs();
        APIRequest apiRed = handleAssignAndPickupOperation(apiRequest, ids, inputJSON, Boolean.FALSE);
        return apiRed.result;
    }

    /**
     * Picks up changes for the caller. It builds an update body that only sets change_owner to the
     * logged-in user, e.g. {change_owner:{id:42}} for user 42, then sends it through the same bulk
     * update path as assign with the pickup flag set.
     */
    private APIResult handlePickupOperation(APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO,"Handling Pickup Operation");
        JSONObject inputJSON = new JSONObject();
        JSONObject user = new JSONObject();
        user.put("id", APIContext.getLoggedInUserId());
        inputJSON.put("change_owner", user);
        Long[] ids = apiRequest.inputData.getEntityIDs();
        APIRequest apiRed = handleAssignAndPickupOperation(apiRequest, ids, inputJSON, Boolean.TRUE);
        return apiRed.result;
    }

    /**
     * Shared path for assign and pickup. Only pickup gets a transient map carrying
     * IS_CHANGE_PICKUP_OPERATION; assign passes null, so code reading that flag during the bulk
     * update can tell the two apart.
     */
    private APIRequest handleAssignAndPickupOperation(APIRequest apiRequest, Long[] ids, JSONObject inputJSON, Boolean isPickup) throws Exception{
        HashMap transientObj = null;
        if(Boolean.TRUE.equals(isPickup)){
            transientObj = new HashMap();
            transientObj.put("IS_CHANGE_PICKUP_OPERATION", Boolean.TRUE);
        }
        APIRequest apiRed = SDPAPIUtil.invokeBulkUpdateAPI("change", ids,null, inputJSON, null, false, false, false, false, transientObj, false, Boolean.FALSE);
        return apiRed;
    }

    /**
     * Returns the per-stage UI permissions of the request's user on the request's change, wrapped
     * in a get_permissions response.
     */
    private APIResult handleGetPermissionsOperation(APIRequest apiRequest) throws Exception {
        Long changeId = apiRequest.entityId;
        Long userId = apiRequest.userId;
        JSONObject permResult = cmAcc.getUIPermissionsForAllStages(changeId,userId);
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_permissions");
        er.setData(permResult);
        return new APIResult(er);
    }

    /**
     * No list scoping is applied at the common level; the hook is left empty.
     */
    @Override
    public void scopeListData(APIRequest apiRequest, JSONObject stageJSON, JSONObject obj) throws Exception {

    }

    /**
     * Runs two checks. For a single-record request on the Approval stage, the change is loaded if
     * no bean was passed, and its workflow must include the Approval stage or an error is thrown.
     * For an update touching roles, change_manager, change_owner or change_requester, the outcome
     * depends on the RoleEditConfig setting. All other requests pass with true.
     */
    @Override
    public Boolean isAuthorized(AuthInfo info, JSONObject stageJSON, Map<String, FieldDiff> diffObject, EntityBeanObject eob,
            APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO,"Common Handler isAuthorized() called.");
        Long changeId = eob != null ? eob.getId() : null;
        apiRequest.entity.getName();
            EntityOperation operation = apiRequest.operation;
            if (!info.isGetList && stageJSON != null && !stageJSON.isEmpty() && stageJSON.optString("internal_name") != null && stageJSON.getString("internal_name").equals("Approval")) {
                if(eob == null) {
                    eob = (EntityBeanObject) ChangeODAPIUtil.getInstance().getParentChangeJSON(apiRequest, null, Boolean.TRUE);
                }
                if(!ChangeWorkflowUtil.getInstance().isStageParticipating(Long.valueOf(eob.getLong("id")), "Approval")){
                    throw new SDPAPIException(SDPAPIUtil.getI18NString("stage.status.operation.notallowed", new Object[] {SDPAPIUtil.getI18NString("sdp.admin.change.stage")}), 4002);
                }
            }
            // With AllowOnlySuperUsersToEditChangeRoles set to true (case ignored), the global
            // edit check decides alone. Otherwise the user needs edit on the common permission
            // block, stored under key -1 of the all-stages permission object.
            if (operation.equals(EntityOperation.UPDATE) && diffObject != null && (diffObject.containsKey("roles") || diffObject.containsKey("change_manager") || diffObject.containsKey("change_owner") || diffObject.containsKey("change_requester"))) {
                String value = ChangeODAPIUtil.getInstance().getChangeConfigParamValue("RoleEditConfig", "AllowOnlySuperUsersToEditChangeRoles");
                if("true".equalsIgnoreCase(value)){
                    return cmAcc.toAllowGlobalEdit(apiRequest.userId, changeId, null, null);
                }
                JSONObject permissions = cmAcc.getUIPermissionsForAllStages(changeId, apiRequest.userId);
                boolean commonEditPermission = ((JSONObject) permissions.get("-1")).optBoolean("edit");
                if (!commonEditPermission) {
                    return false;
                }
            }

        return true;
    }

    /**
     * Hides the fields a stage contributes when the user may not view that stage. View is granted
     * only when the permission check passes and the stage takes part in the change's workflow. Any
     * exception during these checks is logged and treated as no view permission.
     */
    @Override
    public void scopeEntityData(JSONObject stageJSON, APIRequest apiRequest, Long changeId, JSONObject obj) throws Exception {
        LOGGER.log(Level.INFO,"Scoping Entity data for stage: common handler");
        Boolean viewPermission = false;
        try {
            viewPermission = cmAcc.isUserHasSpecificPermission((String)apiRequest.getTransientValue("NON_LOGIN_KEY"), changeId, stageJSON.optLong("id"), APIContext.getLoggedInUserId(), "view");
            if (viewPermission) {
                if (!ChangeWorkflowUtil.getInstance().isStageParticipating(changeId, stageJSON.getString("internal_name"), obj)) {
                    viewPermission = false;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"No permission for stage: {0} ",new Object[] {stageJSON.getString("internal_name")});
            LOGGER.log(Level.SEVERE,"Exception occurred at scopeEntityData() :: ",e);
        }
        // Field names come from the change's template for this stage. Names starting with udf live
        // inside the nested udf_fields object and are removed there; others are removed from the
        // top level. For example, impact_details is dropped from obj, while udf_char1 is dropped
        // from obj.udf_fields.
        if (!viewPermission) {
            Long templateId = obj.optJSONObject("template").optLong("id");
            ArrayList planFields = ChangeTemplateODAPIUtil.getInstance().getTemplateStageWiseFields(stageJSON, templateId);
            Iterator fieldsItr = planFields.iterator();
            while (fieldsItr.hasNext()) {
                String field = (String) fieldsItr.next();
                if (!field.startsWith("udf")) {
                    obj.remove(field);
                } else {
                    JSONObject udf_fields = obj.optJSONObject("udf_fields");
                    udf_fields.remove(field);
                    obj.put("udf_fields", udf_fields);
                }
            }
        }
    }

    /**
     * Only role mapping rows of change_to_change_role get custom history here; other sub-entities
     * get nothing from this handler.
     */
    @Override
    public void addHistoryForChangeSubEntities(String entityName, String operationName, String operationNameForHistory,
            DataObject historyDO, DataObject newdo, List<FieldDiff> differingValues) throws Exception {
            if(entityName.equals("change_to_change_role")) {
                LOGGER.log(Level.INFO, "Adding history for change_to_change_role");
                addhistoryDiffForRoles(differingValues, historyDO, operationName);
            }
    }

    /**
     * No extra history is written for child operations at the common level.
     */
    @Override
    public void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String,Long> entityIDMap) throws Exception {

    }

    /**
     * Turns the column diffs of one role mapping row into a single history row. ROLEID supplies
     * the role. A non-null USERID or GROUPID supplies the member and chooses the ROLEID_ or
     * ROLEID_GRP_ prefix. A non-null LABELID uses UserAdminUtil.ALL_TECH_ID as the member under
     * ROLEID_. If several match, the last one in the list wins. Example: ROLEID 12 and GROUPID 7
     * on an add give field ROLEID_GRP_12 with old value null and new value 7.
     */
    public void addhistoryDiffForRoles(List<FieldDiff> differingValues, DataObject historyDO, String operationName) throws Exception{
        String roleName = null;
        String userId = null;
        String oldValue = null;
        String newValue = null;
        String roleId = null;
        for (int index = 0; index < differingValues.size(); index++) {
            FieldDiff diff = differingValues.get(index);
            String fieldName = diff.getFieldOrColName();

            if (fieldName.equals("ROLEID")) {
                roleId = diff.getNewValue().toString();
            } else if (((fieldName.equals("USERID")) || (fieldName.equals("GROUPID"))) && (diff.getNewValue() != JSONObject.NULL)) {
                userId = diff.getNewValue().toString();
                roleName = fieldName.equals("USERID") ? "ROLEID_" : "ROLEID_GRP_";
            } else if ((fieldName.equals("LABELID")) && (diff.getNewValue() != JSONObject.NULL)) {
                userId = UserAdminUtil.ALL_TECH_ID.toString();
                roleName = "ROLEID_";
            }
        }
        // An operation name containing add records the member as the new value; any other
        // operation records it as the old value.
        if(operationName.contains("add")) {
            newValue = userId;
        }else{
            oldValue = userId;
        }
        // The ROLEID_ prefixed name built here is what modifyRolesForHistoryDiff later parses back
        // into a role id, so the two must stay in step. The history data object is then written
        // through DataAccessUtil.
        ChangeODAPIUtil.getInstance().addHistoryDiffRow(roleName + roleId, oldValue, newValue, historyDO);
        dataAcc.add(historyDO);
    }

    /**
     * Adjusts the change metadata in place. The workflow context only unlocks approval_status and
     * emergency. Every other context fills role labels and lookups and, for list_view_filter,
     * reshapes fields for filtering. The later steps, which drop fields of disabled modules and
     * adjust list views, run in every context.
     */
    @Override
    public void addAdditionalDataInMetaInfo(APIRequest apiRequest, JSONObject metainfo) throws Exception {
        JSONObject fields = metainfo.getJSONObject("fields");
        JSONObject subEntities = metainfo.getJSONObject("sub_entities");
        JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        if ("workflow".equals(apiRequest.inputData.getContextParam())) {
            fields.getJSONObject("approval_status").remove("read_only");
            fields.getJSONObject("emergency").remove("read_only");
        } else {
        // The three built-in role fields take their user_type and display name from the matching
        // role records, so a role's configured name shows here.
        JSONArray cmCoCrJsons = chgAdminODUtil.getChangeRoleFromNames(new JSONArray().put("ChangeRequester").put("ChangeOwner").put("ChangeManager"));
            for (int index = 0; index < cmCoCrJsons.length(); index++) {
                JSONObject role = cmCoCrJsons.getJSONObject(index);
            String roleInternalName = role.getString("internal_name");
                if (roleInternalName.equals("ChangeManager")) {
                fields.getJSONObject("change_manager").put("user_type", role.get("user_type")).put("display_name", role.get("name"));
                }
                if (roleInternalName.equals("ChangeOwner")) {
                fields.getJSONObject("change_owner").put("user_type", role.get("user_type")).put("display_name", role.get("name"));
                }
                if (roleInternalName.equals("ChangeRequester")) {
                fields.getJSONObject("change_requester").put("user_type", role.get("user_type")).put("display_name", role.get("name"));
                }
            }

            // Role sub-entity fields are built when there is no input JSON, or when the request is
            // not a list view filter and the metadata has a roles sub-entity.
            if(inputJSON == null || (!"list_view_filter".equals(inputJSON.optString("for")) && subEntities.has("roles"))) {
                addRolesInMetaInfo(metainfo, apiRequest);
            }
            // For list view filters, role sub-fields get plain labels with role single-valued. The
            // descriptive sub-entities present as multi-line strings, and updated_by inside them
            // points at the descriptive_fields lookup.
            if(inputJSON != null && "list_view_filter".equals(inputJSON.optString("for"))){
                if(subEntities.has("roles")) {
                    JSONObject roleFields = subEntities.getJSONObject("roles").getJSONObject("fields");
                    roleFields.put("role", ((JSONObject) roleFields.get("role")).put("display_name", "Role name").put("multiple", Boolean.FALSE));
                    roleFields.put("user", ((JSONObject) roleFields.get("user")).put("display_name", "User"));
                    roleFields.put("group", ((JSONObject) roleFields.get("group")).put("display_name", "Group"));
                }
                List<String> descriptiveFieldsToMove = Arrays.asList(new String[]{"review_details", "roll_out_plan", "back_out_plan", "checklist", "close_details", "impact_details", "uat_description", "release_description"});
                for (String fieldName : descriptiveFieldsToMove) {
                    if (!subEntities.has(fieldName)) {
                        continue;
                    }
                    JSONObject fieldMeta = subEntities.getJSONObject(fieldName);
                    fieldMeta.put("type","string");
                    fieldMeta.put("display_type", "Multi Line");
                    JSONObject nestedFields = fieldMeta.optJSONObject("fields");
                    if (nestedFields != null) {
                        JSONObject updatedBy = nestedFields.optJSONObject("updated_by");
                        if (updatedBy != null) {
                            updatedBy.put("href", "/changes/descriptive_fields/updated_by");
                        }
                    }
                }
                // Custom fields are relabelled with the localised additional fields text.
                fields.getJSONObject("udf_fields").put("display_name", SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.scriptpopup.additionalFields"));
            }
        }

        // Because && binds tighter than ||, a null input JSON enters this block without the
        // back_out_plan check. Otherwise the request must be neither a list view filter nor a
        // list_view context, and must have back_out_plan. Each of the eight descriptive
        // sub-entities then gets a single description field built from change_descriptive_field.
        if(inputJSON == null  || (!"list_view_filter".equals(inputJSON.optString("for")) && !"list_view".equals(apiRequest.inputData.getContextParam())) && subEntities.has("back_out_plan")) {
            Field descField = Entity.getByName("change_descriptive_field").getFieldByName("description");
            JSONObject descFieldAttrs = getFieldAttrs(descField);
            subEntities.getJSONObject("back_out_plan").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
            subEntities.getJSONObject("roll_out_plan").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
            subEntities.getJSONObject("impact_details").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
            subEntities.getJSONObject("checklist").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
            subEntities.getJSONObject("review_details").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
            subEntities.getJSONObject("close_details").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
            subEntities.getJSONObject("uat_description").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
            subEntities.getJSONObject("release_description").put("fields", new JSONObject().put(descField.getName(), descFieldAttrs));
        }
        // Fields tied to the Assets, CMDB and Problem modules are removed when the module is
        // disabled; problems is also dropped from sub_entities.
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")){
            fields.remove("assets");
        }

        if(!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")){
            fields.remove("configuration_items");
        }

        if(!ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule")){
            fields.remove("problems");
            subEntities.remove("problems");
        }

        // In list views, date custom fields whose display_type is Date/Time Field are shown as
        // Date/Time; only keys starting with udf_date are checked.
        if(inputJSON != null && "list_view".equals(inputJSON.optString("for")) && fields.has("udf_fields")){
            JSONObject udfFields = fields.getJSONObject("udf_fields");
            if(udfFields.has("fields")) {
                JSONObject udfFieldsObj = udfFields.getJSONObject("fields");
                Iterator<String> keys = udfFieldsObj.keys();
                while (keys.hasNext()) {
                    String fieldName = keys.next();
                    if (fieldName.startsWith("udf_date")) {
                        JSONObject udfField = udfFieldsObj.getJSONObject(fieldName);
                        if (udfField.has("display_type") && "Date/Time Field".equals(udfField.getString("display_type"))) {
                            udfField.put("display_type", "Date/Time");
                        }
                    }
                }
            }
        }

        // For list view filters, the association sub-entities and Release are removed from the
        // metadata.
        if(inputJSON != null && "list_view_filter".equals(inputJSON.optString("for"))){
            subEntities.remove("problems");
            subEntities.remove("projects");
            subEntities.remove("initiated_requests");
            subEntities.remove("arc_initiated_requests");
            subEntities.remove("initiated_by_requests");
            subEntities.remove("arc_initiated_by_requests");
            subEntities.remove("Release");
        }
    }


    /**
     * No custom attributes are added; callers receive null.
     */
    @Override
    public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest) {
        return null;
    }

    /**
     * The allowed-values criteria are returned as given.
     */
    @Override
    public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,
            Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    /**
     * The list of non-editable fields passes through unchanged.
     */
    @Override
    public JSONArray getNonEditableFields(Long eid, EntityBeanObject eob, String oper, JSONArray nonEditableFields) {
        return nonEditableFields;
    }

    /**
     * Builds the three attributes the descriptive sub-entity metadata needs: display name, display
     * type and type.
     */
    private JSONObject getFieldAttrs(Field field){
        JSONObject fieldInfo = new JSONObject();
        fieldInfo.put("display_name",field.getDisplayValue());
        fieldInfo.put("display_type",field.getDisplayType());
        fieldInfo.put("type",field.getType());
        return fieldInfo;
    }

    /**
     * Builds one lookup field per change role, keyed by the role id as a string, and stores them
     * as the fields of the roles sub-entity. The role JSON objects returned by getAllRoles are
     * filled in place rather than copied. Owner, requester and manager take one user each; every
     * other role is multi-select.
     */
    private void addRolesInMetaInfo(JSONObject metainfo, APIRequest apiRequest) throws Exception {
        JSONArray allChgRoles = chgAdminODUtil.getAllRoles();
        List<String> coCrCm = Arrays.asList(new String[]{"ChangeOwner", "ChangeRequester", "ChangeManager"});
        String fieldPath = APIFrameworkUtil.getPath(apiRequest.navigationInfo, apiRequest.entity, apiRequest.inputData.getEntityId(), apiRequest.firstTokenInPath);
        JSONObject roleFields = new JSONObject();
        for (int i = 0; i < allChgRoles.length(); i++) {
            JSONObject chgRole = allChgRoles.getJSONObject(i);
            JSONObject roleField = chgRole;
            long roleId = chgRole.getLong("id");
            String userType = chgRole.getString("user_type");
            String internalName = chgRole.optString("internal_name");
            if(coCrCm.contains(internalName)){
                roleField.put("display_type","Pick List");
                roleField.put("multiple", Boolean.FALSE);
            }else{
                roleField.put("display_type","MultiSelect");
                roleField.put("multiple", Boolean.TRUE);
            }
            roleField.put("display_name",chgRole.getString("name"));
            roleField.put("type","lookup");
            // user_type picks the lookup endpoint. COTECH and TECH use change_owner (COTECH also
            // depends on group), ALL uses change_requester, SDCM uses change_manager, and SUPGRP
            // uses group. A role with another user_type gets no href or lookup_entity. The href is
            // the request's path followed by the lookup name, e.g. the path plus change_owner.
            switch (userType) {
                case "COTECH":{
                    roleField.put("placeholder", SDPAPIUtil.getI18NString("sdp.change.bulkoperation.selecttechnician"));
                    roleField.put("href",fieldPath+"change_owner");
                    roleField.put("lookup_entity", "change_owner");
                    roleField.put("depends_on", new JSONArray().put("site").put("group"));
                    break;
                }
                case "TECH":{
                    roleField.put("placeholder", SDPAPIUtil.getI18NString("sdp.change.bulkoperation.selecttechnician"));
                    roleField.put("href",fieldPath+"change_owner");
                    roleField.put("lookup_entity", "change_owner");
                    roleField.put("depends_on", new JSONArray().put("site"));
                    break;
                }
                case "ALL":{
                    roleField.put("placeholder", SDPAPIUtil.getI18NString("release.select.user"));
                    roleField.put("href",fieldPath+"change_requester");
                    roleField.put("lookup_entity", "change_requester");
                    break;
                }
                case "SDCM":{
                    roleField.put("placeholder", SDPAPIUtil.getI18NString("sdp.change.bulkoperation.selecttechnician"));
                    roleField.put("href",fieldPath+"change_manager");
                    roleField.put("lookup_entity", "change_manager");
                    break;
                }
                case "SUPGRP":{
                    roleField.put("placeholder", SDPAPIUtil.getI18NString("sdp.edit.request.chooseQueue"));
                    roleField.put("href",fieldPath+"group");
                    roleField.put("lookup_entity", "group");
                    break;
                }
            }
            roleFields.put(String.valueOf(roleId), roleField);
        }
        metainfo.getJSONObject("sub_entities").getJSONObject("roles").put("fields", roleFields);
    }

    /**
     * Rewrites each stored history diff entry for display by passing it through every modifier in
     * turn. Order matters: a modifier can rename field.name, for instance Ts_endtime to end_time,
     * and later modifiers then see the new name.
     */
    @Override
    public void transformHistoryDiff(JSONArray diff, Row historyRow) throws Exception {
        for(int i=0; i<diff.length(); i++){
            JSONObject diffJSON = diff.getJSONObject(i);
            modifyRolesForHistoryDiff(diffJSON);
            modifyApprovalDataForHistoryDiff(diffJSON);
            modifyDowntimeDataForHistoryDiff(diffJSON, historyRow);
            modifyAttachmentDataForHistoryDiff(diffJSON);
            modifySLADataForHistoryDiff(diffJSON);
            modifyAssociationDataForHistoryDiff(diffJSON);
            modifyTaskWorklogDataForHistoryDiff(diffJSON);
            modifyNotesDataForHistoryDiff(diffJSON);
            modifyNotificationDataForHistoryDiff(diffJSON);
            modifyCTDataForHistoryDiff(diffJSON, historyRow);
            // modifyChangeDataForHistoryDiff may remove the entry. After a removal the slot holds
            // the next entry, or nothing if it was the last, so the identity test differs and i
            // steps back. The loop increment then lands on the entry that moved into this slot.
            // Example: with [a, short_description, c], i=1 removes the middle entry, i becomes 0,
            // and c is handled next at index 1.
            modifyChangeDataForHistoryDiff(diffJSON, i, diff);
            if (diff.opt(i) != diffJSON) {
                i--;
            }
            modifyCloseDataForHistoryDiff(diffJSON);
            // steps the index back when the entry was removed
            i = modifyWorklogDataForHistoryDiff(diffJSON, i, diff);
        }
    }

    /**
     * Renames a Close code entry to the change's closure_code field, localises its label, and
     * resolves both values to closure code records.
     */
    private void modifyCloseDataForHistoryDiff(JSONObject diffJSON) throws Exception {
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        if(fieldName.equals("Close code")) {
            Field closureCodeField = EntityFields.getFieldByName(Entity.getByName("change"), "closure_code");
            field.put("name",closureCodeField.getName());
            field.put("display_name", SDPAPIUtil.getI18NString(closureCodeField.getDisplayValue()));
            chgODUtil.setReferEntityForHistoryDiff(diffJSON, "current_value", diffJSON.optString("current_value"), closureCodeField.getRefEntity());
            chgODUtil.setReferEntityForHistoryDiff(diffJSON, "previous_value", diffJSON.optString("previous_value"), closureCodeField.getRefEntity());
        }
    }

    /**
     * Replaces the operation string with an object holding name and display_name. The name is
     * adjusted first, so the stored name and the display lookup both use the adjusted operation.
     */
    @Override
    public void transformHistoryOperation(JSONObject historyJson, Row historyRow) throws Exception {
        transformHistoryOperationName(historyJson);
        JSONObject operationJSON = new JSONObject();
        operationJSON.put("name", historyJson.getString("operation"));
        String operationDisplayName = getOperationDisplayName(historyJson.getString("operation"));
        operationJSON.put("display_name", operationDisplayName);
        historyJson.put("operation", operationJSON);
    }

    /**
     * Only the first diff entry is checked. When its field is notes, the operation becomes
     * change_note_ plus the lower-cased operation, e.g. ADD becomes change_note_add. An empty diff
     * or a null first field leaves the operation alone.
     */
    public void transformHistoryOperationName(JSONObject historyJson) throws Exception {
        JSONArray diffArray = historyJson.getJSONArray("diff");
        if (diffArray.length() > 0 && !diffArray.getJSONObject(0).isNull("field")){
            String field = diffArray.getJSONObject(0).getJSONObject("field").getString("name");
            if(field.equals("notes")) {
                historyJson.put("operation", "change_note_"+historyJson.getString("operation").toLowerCase());
            }
        }
    }


    /**
     * Looks up the operation in CHANGE_HISTORY_OPERATIONS_I18N_MAP. Two keys mean a message whose
     * single argument is the localised second key, and one key is localised directly. A missing
     * entry or any other size returns the operation itself.
     */
    private String getOperationDisplayName(String operation) {
        List<String> i18nArray = ChangeAPIConstants.CHANGE_HISTORY_OPERATIONS_I18N_MAP.getOrDefault(operation, Collections.emptyList());
        if(i18nArray.size() == 2){
            return SDPAPIUtil.getI18NString(i18nArray.get(0),new String[] {SDPAPIUtil.getI18NString(i18nArray.get(1))});
        }else if(i18nArray.size() == 1){
            return SDPAPIUtil.getI18NString(i18nArray.get(0));
        }else{
            return operation;
        }
    }

    /**
     * Only subject and sent_time entries get labels here; anything else returns unchanged. Labels
     * come from the current user's resource bundle.
     */
    private void modifyNotificationDataForHistoryDiff(JSONObject diffJSON) throws Exception{
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        String displayName = null;
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        switch (fieldName) {
            case "subject":
                displayName = bnd.getString("sdp.admin.testmail.subject");
                break;
            case "sent_time":
                displayName = bnd.getString("sdp.change.notification.senttime");
                break;
            default:
                return;
        }
        field.put("display_name", displayName);
    }

    /**
     * Labels task and worklog entries and converts some of their values. Names not listed return
     * without a label change.
     */
    private void modifyTaskWorklogDataForHistoryDiff(JSONObject diffJSON) throws Exception {
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        String displayName = null;
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        switch (fieldName) {
            case "tasks":
                displayName = bnd.getString("sdp.task.taskid");
                // A task stored as an object is reduced to its id as a string; only current_value
                // is converted.
                if (diffJSON.get("current_value") instanceof JSONObject) {
                    Long taskId = diffJSON.getJSONObject("current_value").getLong("id");
                    diffJSON.put("current_value", taskId.toString());
                }
                break;
            case "task_owner": {
                Field referredField = Entity.getByName("change_task").getFieldByName("owner");
                displayName = referredField.getDisplayValue();
                break;
            }
            case "Inc_nonoper_hours":
                displayName = bnd.getString("sdp.request.details.worklog.includenonoperatinalhours");
                break;
            case "Total_charge":
                displayName = bnd.getString("sdp.timeentry.totalcharges");
                break;
            case "Tech_charge":
                displayName = bnd.getString("sdp.timeentry.techcharges");
                break;
            case "Other_charge":
                displayName = bnd.getString("sdp.timeentry.othercharges");
                break;
            case "Worklogtypeid":
                displayName = bnd.getString("sdp.requests.common.worklogtype");
                break;
            case "Ts_endtime":
            // Start and end times are renamed to the worklog field names. Each non-null value,
            // read as a long, is converted to the display text of the worklog field type.
            case "Ts_starttime": {
                String fieldname = fieldName.equals("Ts_endtime") ? "end_time" : "start_time";
                displayName = fieldName.equals("Ts_endtime") ? bnd.getString("sdp.admin.operatinghours.workingtime.endtime") : bnd.getString("sdp.admin.operatinghours.workingtime.starttime");
                field.put("name", fieldname);
                Field wlField = EntityFields.getFieldByName(Entity.getByName("worklog"), fieldname);
                if(!diffJSON.isNull("previous_value")){
                    diffJSON.put("previous_value",EntityFields.getFieldByName(Entity.getByName("worklog"), fieldname).getFieldType().getValueToDisplay(diffJSON.getLong("previous_value"),wlField));
                }
                if(!diffJSON.isNull("current_value")){
                    diffJSON.put("current_value", EntityFields.getFieldByName(Entity.getByName("worklog"), fieldname).getFieldType().getValueToDisplay(diffJSON.getLong("current_value"), wlField));
                }
                break;
            }
            case "Chargeid":
                displayName = bnd.getString("sdp.requests.respondedtime.worklog.worklogid");
                break;
            case "Technicianid":
            // Technician ids and owner values are resolved as references of the worklog owner
            // field; optLong yields 0 for a missing or non-numeric value.
            case "owner": {
                Field referredField = Entity.getByName("worklog").getFieldByName("owner");
                Entity referEntity = referredField.getRefEntity();
                displayName = referredField.getDisplayValue();
                chgODUtil.setReferEntityForHistoryDiff(diffJSON, "current_value", diffJSON.optLong("current_value"), referEntity);
                chgODUtil.setReferEntityForHistoryDiff(diffJSON, "previous_value", diffJSON.optLong("previous_value"), referEntity);
                break;
            }
            default:
                return;
        }
        field.put("display_name", displayName);
    }

    /**
     * Note text entries, under notes_description or note, share the common note label.
     */
    private void modifyNotesDataForHistoryDiff(JSONObject diffJSON) throws Exception {
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if (fieldName.equals("notes_description") || fieldName.equals("note")) {
            field.put("display_name", bnd.getString("sdp.common.note"));
        }
    }

    /**
     * When the user may not view cost per hour, Total_charge and Tech_charge entries are dropped.
     * The index is then returned decremented, so the caller's loop revisits the slot that now
     * holds the next entry. Otherwise the index is returned unchanged.
     */
    private int modifyWorklogDataForHistoryDiff(JSONObject diffJSON, int diffIndex, JSONArray diff) throws Exception {
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        switch (fieldName) {
            case "Total_charge":
            case "Tech_charge":
                if(!CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
                    diff.remove(diffIndex);
                    diffIndex--;
                }
                break;
        }
        return diffIndex;
    }

    /**
     * short_description entries are removed from the array outright, which transformHistoryDiff
     * detects by identity. copied_change_id, added by getDiffForAddingHistory for copies, gets the
     * copied-change label with an empty argument.
     */
    private void modifyChangeDataForHistoryDiff(JSONObject diffJSON, int diffIndex, JSONArray diff) throws Exception {
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        switch (fieldName) {
            case "short_description":
                diff.remove(diffIndex);
                break;
            case "copied_change_id":
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                field.put("display_name", bnd.getString("change.copied.ID",new Object[] {""}));
                break;
        }
    }

    /**
     * Labels trigger entries and HTML-decodes their current value when present; previous_value is
     * left as stored. Trigger_Result is labelled as a message for ACTION_TRIGGER_RESULT rows and
     * as an action name for ACTION_TRIGGER_INVOCATION rows. With any other OPERATION it keeps its
     * label.
     */
    private void modifyCTDataForHistoryDiff(JSONObject diffJSON, Row historyRow) throws Exception {
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if(fieldName.equals("Trigger_Result") && historyRow.get("OPERATION").equals("ACTION_TRIGGER_RESULT")) {
            field.put("display_name", bnd.getString("common.message"));
            if(!diffJSON.isNull("current_value")){
                diffJSON.put("current_value", XSSEncoder.getInstance().decodeHTML(diffJSON.getString("current_value")));
            }
        }else if(fieldName.equals("Trigger_Result") && historyRow.get("OPERATION").equals("ACTION_TRIGGER_INVOCATION")) {
            field.put("display_name", bnd.getString("common.action.name"));
            if(!diffJSON.isNull("current_value")){
                diffJSON.put("current_value", XSSEncoder.getInstance().decodeHTML(diffJSON.getString("current_value")));
            }
        }else if(fieldName.equals("Trigger_Name")) {
            field.put("display_name", bnd.getString("common.action.name"));
            if(!diffJSON.isNull("current_value")){
                diffJSON.put("current_value", XSSEncoder.getInstance().decodeHTML(diffJSON.getString("current_value")));
            }
        }else if(fieldName.equals("Trigger_Response")) {
            field.put("display_name", bnd.getString("common.result"));
            if(!diffJSON.isNull("current_value")){
                diffJSON.put("current_value", XSSEncoder.getInstance().decodeHTML(diffJSON.getString("current_value")));
            }
        }

    }

    /**
     * Labels association entries. For projects, object values on either side are reduced to their
     * id as a string. Since get is used, both current_value and previous_value keys must exist in
     * the entry.
     */
    private void modifyAssociationDataForHistoryDiff(JSONObject diffJSON) throws Exception {
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if (fieldName.equals("projects")) {
            field.put("display_name", bnd.getString("common.project"));
            Long projectId = null;
            if (diffJSON.get("current_value") instanceof JSONObject) {
                projectId = diffJSON.getJSONObject("current_value").getLong("id");
                diffJSON.put("current_value", projectId.toString());
            }
            if (diffJSON.get("previous_value") instanceof JSONObject) {
                projectId = diffJSON.getJSONObject("previous_value").getLong("id");
                diffJSON.put("previous_value", projectId.toString());
            }
        } else if (fieldName.equals("RELEASEID")) {
            field.put("display_name", bnd.getString("common.release"));
        } else if (fieldName.equals("Incident")) {
            field.put("display_name", bnd.getString("common.request"));
        }else if (fieldName.equals("problems")) {
            field.put("display_name", bnd.getString("sdp.problem.problem"));
        }
    }

    /**
     * Runs both values through the entity's transformer for the given field. A failed transform of
     * previous_value is ignored and the stored value kept, and a JSON null current_value is not
     * transformed. Each finally block writes the value back, so the write happens even when the
     * catch returns. A null or JSON null result falls back to the original value or JSON null.
     */
    private void modifyDataForHistoryDiff(JSONObject diffJSON, Entity hisEntity, Field hisField) throws Exception {
        // A null field, as for entries that have a label but no backing field, leaves the values
        // untouched.
        if(hisField == null){
            return;
        }
        EntityTransformer dtTransformer = hisEntity.getTransformer();
        Object value = null;
        Object prevVal = diffJSON.get("previous_value");
        Object curVal = diffJSON.get("current_value");
        try {
            value = dtTransformer.getTransformedValue(hisField, prevVal, null);
        } catch (Exception e){
        } finally {
            diffJSON.put("previous_value", value != null && value != JSONObject.NULL ? value : (prevVal == null) ? JSONObject.NULL : prevVal);
        }
        try {
            if(curVal == JSONObject.NULL){
                value = JSONObject.NULL;
            }else{
                value = dtTransformer.getTransformedValue(hisField, curVal, null);
            }
        } catch (Exception e){
            return;
        }
        finally {
            diffJSON.put("current_value", value != null && value != JSONObject.NULL ? value : (curVal == null) ? JSONObject.NULL : curVal);
        }
    }

    /**
     * Labels SLA and schedule entries with the change field's display name and transforms their
     * values through the change entity. Any name containing SLA_ESC_NOTIF is treated as an
     * escalation notice on the sla field.
     */
    private void modifySLADataForHistoryDiff(JSONObject diffJSON) throws Exception {
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        Entity chgEntity = Entity.getByName("change");
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Field slaField = null;
        String displayName = null;
        if (fieldName.contains("SLA_ESC_NOTIF")) {
            slaField = EntityFields.getFieldByName(chgEntity, "sla");
            displayName = bnd.getString("sdp.change.sla.escalatedNotificationHistory", new Object[] {""});
        } else {
            switch (fieldName) {
                case "sla":
                    slaField = EntityFields.getFieldByName(chgEntity, "sla");
                    displayName = slaField.getDisplayValue();
                    break;
                case "sla_violation":
                    slaField = EntityFields.getFieldByName(chgEntity, "sla_violation");
                    displayName = slaField.getDisplayValue();
                    break;
                case "scheduled_start_time":
                    slaField = EntityFields.getFieldByName(chgEntity, "scheduled_start_time");
                    displayName = slaField.getDisplayValue();
                    break;
                case "scheduled_end_time":
                    slaField = EntityFields.getFieldByName(chgEntity, "scheduled_end_time");
                    displayName = slaField.getDisplayValue();
                    break;
                default:
                    return;
            }
        }
        field.put("display_name", displayName);
        modifyDataForHistoryDiff(diffJSON, chgEntity, slaField);
    }

    /**
     * Maps each attachment column of the change to the descriptive field it belongs to. The uat
     * and release entries have only a label and no field, so modifyDataForHistoryDiff leaves their
     * values as stored. The note entry appends the attachment word to the notes label.
     */
    private void modifyAttachmentDataForHistoryDiff(JSONObject diffJSON) throws Exception {
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        Entity chgEntity = Entity.getByName("change");
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Field attachField = null;
        String displayName = null;
        switch (fieldName) {
            case "ATT_Change_IMPACTDESC":
                attachField = EntityFields.getFieldByName(chgEntity, "impact_details");
                displayName = attachField.getDisplayValue();
                break;
            case "ATT_Change_ROLLOUTPLAN":
                attachField = EntityFields.getFieldByName(chgEntity, "roll_out_plan");
                displayName = attachField.getDisplayValue();
                break;
            case "ATT_Change_BACKOUTPLAN":
                attachField = EntityFields.getFieldByName(chgEntity, "back_out_plan");
                displayName = attachField.getDisplayValue();
                break;
            case "ATT_Change_CHECKLIST":
                attachField = EntityFields.getFieldByName(chgEntity, "checklist");
                displayName = attachField.getDisplayValue();
                break;
            case "ATT_Change_Note":
                attachField = EntityFields.getFieldByName(chgEntity, "notes");
                displayName = attachField.getDisplayValue() + " " + bnd.getString("common.attachment");
                break;
            case "ATT_Change_uat_issues":
                displayName = bnd.getString("sdp.change.uat_issues");
                break;
            case "ATT_Change_uat_testplan":
                displayName = bnd.getString("sdp.change.uat_testplan");
                break;
            case "ATT_Change_release_issues":
                displayName = bnd.getString("sdp.change.release_issues");
                break;
            case "ATT_Change_REVIEW":
                attachField = EntityFields.getFieldByName(chgEntity, "review_details");
                displayName = attachField.getDisplayValue();
                break;
            case "ATT_Change_CLOSEDESC":
                attachField = EntityFields.getFieldByName(chgEntity, "close_details");
                displayName = attachField.getDisplayValue();
                break;
            case "ATT_Change_Details":
                attachField = EntityFields.getFieldByColumnName(chgEntity,"ATTACHMENTID");
                displayName = attachField.getDisplayValue();
                break;
            default:
                return;
        }
        field.put("display_name", displayName);
        modifyDataForHistoryDiff(diffJSON, chgEntity, attachField);

    }

    /**
     * Maps downtime history columns to change_downtime fields, labels them, and transforms their
     * values. DT_ and DEPLOYMENT_ names for the same time map to the same deployment field.
     */
    private void modifyDowntimeDataForHistoryDiff(JSONObject diffJSON, Row historyRow) throws Exception {
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        Entity dtEntity = Entity.getByName("change_downtime");
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Field dtField = null;
        String displayName = null;
        switch(fieldName){
            case "DT_DESC":
                dtField = EntityFields.getFieldByName(dtEntity, "description");
                displayName = bnd.getString("sdp.change.deployment.details");
                break;
            case "DT_TYPE":
                dtField = EntityFields.getFieldByName(dtEntity, "downtime_type");
                displayName = dtField.getDisplayValue();
                break;
            case "DOWNTIME_STARTTIME":
                dtField = EntityFields.getFieldByName(dtEntity, "downtime_scheduled_start");
                displayName = dtField.getDisplayValue();
                break;
            case "DOWNTIME_ENDTIME":
                dtField = EntityFields.getFieldByName(dtEntity, "downtime_scheduled_end");
                displayName = dtField.getDisplayValue();
                break;
            case "DOWNTIME_ACTUALSTARTTIME":
                dtField = EntityFields.getFieldByName(dtEntity, "downtime_actual_start");
                displayName = dtField.getDisplayValue();
                break;
            case "DOWNTIME_ACTUALENDTIME":
                dtField = EntityFields.getFieldByName(dtEntity, "downtime_actual_end");
                displayName = dtField.getDisplayValue();
                break;
            case "DT_STARTTIME":
            case "DEPLOYMENT_STARTTIME":
                dtField = EntityFields.getFieldByName(dtEntity, "deployment_scheduled_start");
                displayName = dtField.getDisplayValue();
                break;
            case "DT_ENDTIME":
            case "DEPLOYMENT_ENDTIME":
                dtField = EntityFields.getFieldByName(dtEntity, "deployment_scheduled_end");
                displayName = dtField.getDisplayValue();
                break;
            case "DT_ACTUALSTARTTIME":
            case "DEPLOYMENT_ACTUALSTARTTIME":
                dtField = EntityFields.getFieldByName(dtEntity, "deployment_actual_start");
                displayName = dtField.getDisplayValue();
                break;
            case "DT_ACTUALENDTIME":
            case "DEPLOYMENT_ACTUALENDTIME":
                dtField = EntityFields.getFieldByName(dtEntity, "deployment_actual_end");
                displayName = dtField.getDisplayValue();
                break;
            // A deleted description entry takes its previous value from the DESCRIPTION column of
            // the history row; with no field set, no transform follows.
            case "DT_DESC_DEL":
                displayName = bnd.getString("sdp.change.deployment.details");
                String desc = historyRow.getString("DESCRIPTION");
                diffJSON.put("previous_value",desc);
                break;
            // Service and CI columns hold id lists, which are expanded into arrays of referenced
            // records.
            case "DOWNTIME_SERVICES":
                displayName = bnd.getString("sdp.itil.common.serviceaffected");
                Entity referEntity = Entity.getByName("service_category");
                setDowntimeCollectionFieldsInHistoryDiff(diffJSON, "previous_value", referEntity);
                setDowntimeCollectionFieldsInHistoryDiff(diffJSON, "current_value", referEntity);
                break;
            case "DOWNTIME_CIINVOLVED":
                displayName = bnd.getString("common.association.configuration_items");
                Entity refEntity = Entity.getByName("ci");
                setDowntimeCollectionFieldsInHistoryDiff(diffJSON, "current_value", refEntity);
                setDowntimeCollectionFieldsInHistoryDiff(diffJSON, "previous_value", refEntity);
                break;
            case "DOWNTIME_PATCHVERSION":
                dtField = EntityFields.getFieldByName(dtEntity, "patch_version");
                displayName = dtField.getDisplayValue();
                break;
            case "DOWNTIME_ISDOWNTIME":
                dtField = EntityFields.getFieldByName(dtEntity, "is_downtime");
                displayName = dtField.getDisplayValue();
                break;
            case "DT_ID":
                dtField = EntityFields.getFieldByName(dtEntity, "id");
                displayName = dtField.getDisplayValue();
                break;
            default:
                return;
        }
        field.put("display_name", displayName);
        modifyDataForHistoryDiff(diffJSON, dtEntity, dtField);
    }

    /**
     * STAGEID and approver entries are labelled from the referring field, and both values are
     * resolved to referenced records; approver objects are first cut down to their id. Other
     * approval columns only get labels, and unknown names return untouched.
     */
    private void modifyApprovalDataForHistoryDiff(JSONObject diffJSON) throws Exception {
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        if (fieldName.equals("STAGEID") || (fieldName.equals("approver"))) {
            Entity referEntity = null;
            switch (fieldName) {
                case "STAGEID":
                    Field referredField = Entity.getByName("change_approval_level").getFieldByName("stage");
                    referEntity = referredField.getRefEntity();
                    field.put("display_name", referredField.getDisplayValue());
                    break;
                case "approver":
                    referredField = Entity.getByName("approval").getFieldByName("approver");
                    referEntity = referredField.getRefEntity();
                    field.put("display_name", referredField.getDisplayValue());
                    if (!diffJSON.isNull("current_value") && diffJSON.get("current_value") instanceof JSONObject) {
                        diffJSON.put("current_value", diffJSON.getJSONObject("current_value").getString("id"));
                    }
                    if (!diffJSON.isNull("previous_value") && diffJSON.get("previous_value") instanceof JSONObject) {
                        diffJSON.put("previous_value", diffJSON.getJSONObject("previous_value").getString("id"));
                    }
                    break;
            }
            chgODUtil.setReferEntityForHistoryDiff(diffJSON, "current_value", diffJSON.optString("current_value"), referEntity);
            chgODUtil.setReferEntityForHistoryDiff(diffJSON, "previous_value", diffJSON.optString("previous_value"), referEntity);
        } else {
            String displayName = null;
            SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
            switch (fieldName) {
                case "level_name":
                case "approval_level":
                    displayName = Entity.getByName("approval_level").getFieldByName("name").getDisplayValue();
                    break;
                case "level_id":
                    displayName = bnd.getString("common.approvallevel");
                    break;
                case "status_id":
                    displayName = Entity.getByName("approval_level").getFieldByName("status").getDisplayValue();
                    break;
                case "EntityID":
                    displayName = bnd.getString("sdp.module.singularname.change");
                    break;
                case "APPROVAL_MAIL_CONTENT":
                    displayName = bnd.getString("zia.approval.mailcontent");
                    break;
                case "ZIA_PREDICTED_AS":
                    displayName = bnd.getString("zia.approval.predictedas");
                    break;
                case "USER_VERIFIED_AS":
                    displayName = bnd.getString("zia.approval.verifiedas");
                    break;
                case "USER_VERIFIED_ACTION":
                    displayName = bnd.getString("zia.approval.verifiedaction");
                    break;
                default:
                    return;
            }
            field.put("display_name", displayName);
        }
    }

    /**
     * Labels role entries with the role's name. The three built-in role fields look the role up by
     * internal name. A ROLEID_ field carries the role id after its last underscore, e.g.
     * ROLEID_GRP_12 gives role 12. A name containing ROLEID_GRP_ is resolved against support
     * groups; others are resolved against users.
     */
    private void modifyRolesForHistoryDiff(JSONObject diffJSON) throws Exception {
        JSONObject field = diffJSON.getJSONObject("field");
        String fieldName = field.getString("name");
        JSONObject roleJSON = null;
        if("change_owner".equals(fieldName)) {
            roleJSON = chgAdminODUtil.getChangeRoleFromNames(new JSONArray().put("ChangeOwner")).getJSONObject(0);
        } else if("change_requester".equals(fieldName)) {
            roleJSON = chgAdminODUtil.getChangeRoleFromNames(new JSONArray().put("ChangeRequester")).getJSONObject(0);
        } else if ("change_manager".equals(fieldName)) {
            roleJSON =  chgAdminODUtil.getChangeRoleFromNames(new JSONArray().put("ChangeManager")).getJSONObject(0);
        } else if(fieldName.startsWith("ROLEID_")) {
            Long roleId = Long.parseLong(fieldName.substring(fieldName.lastIndexOf("_")+1));
            roleJSON = chgAdminODUtil.getChangeRolesThroAPI(roleId).getJSONObject("change_role");
            // For the SDSharedRole, a value of the string -1 is shown as All Technicians.
            // previous_value is checked first, and only one side is replaced; the other keeps its
            // raw value with no lookup.
            if(roleJSON.getString("internal_name").equals("SDSharedRole") && (diffJSON.get("previous_value").equals("-1") || diffJSON.get("current_value").equals("-1"))){
                if(diffJSON.get("previous_value").equals("-1")){
                    diffJSON.put("previous_value","All Technicians");
                }else if(diffJSON.get("current_value").equals("-1")){
                    diffJSON.put("current_value","All Technicians");
                }
            }else {
                Entity referEntity = fieldName.contains("ROLEID_GRP_") ? Entity.getByName("support_group") : Entity.getByName("user");
                setRoleValueArrayInDiff(diffJSON, "current_value", referEntity);
                setRoleValueArrayInDiff(diffJSON, "previous_value", referEntity);
            }
        }
        if(roleJSON != null) {
            String displayName = roleJSON.getString("name");
            field.put("display_name", displayName);
        }
    }

    /**
     * Parses a stored id list such as [3, 5]. Brackets are stripped, the text is split on commas,
     * blanks are skipped, and the rest are parsed as longs, giving ids 3 and 5 whose partial
     * records replace the value. A missing or empty value is left as is; a non-numeric element
     * throws NumberFormatException.
     */
    private void setDowntimeCollectionFieldsInHistoryDiff(JSONObject diffJSON, String key, Entity referEntity) throws Exception {
        String value = diffJSON.optString(key);
        if(value.equals("")){
            return;
        }
        value = RegExUtils.replaceAll(value,"[\\[\\]]","");
        String[] stringElements = value.split(",");
        Long[] idArray = Arrays.stream(stringElements).filter(e -> !e.trim().isEmpty()).map(e -> Long.parseLong(e.trim())).toArray(Long[]::new);
        JSONArray valuesArr = APIFrameworkUtil.getRefEntityPartialData(referEntity, idArray);
        diffJSON.put(key,valuesArr);
    }

    /**
     * Resolves a comma-separated id value into partial records but keeps only the first one, so 7
     * becomes the record for 7. Elements are not trimmed before parsing, and a missing key is
     * skipped.
     */
    private void setRoleValueArrayInDiff(JSONObject diffJSON, String key, Entity referEntity) throws Exception {
        String value = diffJSON.optString(key);
        if(value.equals("")){
            return;
        }
        Long[] idArray = Arrays.stream(value.split(",")).map(Long::valueOf).toArray(Long[]::new);
        JSONArray roleUsers = APIFrameworkUtil.getRefEntityPartialData(referEntity, idArray);
        diffJSON.put(key,roleUsers.get(0));
    }

    /**
     * Filters and extends the diffs stored when a change is saved. NOTESPRESENT diffs are always
     * dropped. On ADD, a diff with a null old value is appended for each of stage, status, sla and
     * sla_violation that has a value in the new data object. id is appended only for a copy, with
     * the source change id as its old value, followed by a copied_change_id diff.
     */
    @Override
    public List<FieldDiff> getDiffForAddingHistory(List<FieldDiff> diffForHistory, DataObject olddo, DataObject newdo) throws Exception {
        diffForHistory.removeIf(diff -> diff.getFieldOrColName().equals("NOTESPRESENT"));
        APIRequest apiRequest = APIContext.getAPIRequest();
        Long copyChangeID = chgODUtil.getCopyChangeID(apiRequest);
        if(apiRequest.operation.equals(EntityOperation.ADD)) {
            for(String field : new String[] {"id", "stage","status", "sla", "sla_violation"}){
                Field stageField = EntityFields.getFieldByName(Entity.getByName("change"), field);
                Object oldValue = null;
                Object newValue = newdo.getFirstValue(stageField.getTableName(),stageField.getColumnName());
                if(field.equals("id")){
                    if(copyChangeID == null){
                        continue;
                    }
                    oldValue = copyChangeID;
                }
                if(newValue != null){
                    FieldDiff fieldDiff = new FieldDiff(stageField.getColumnName(),oldValue,newValue);
                    diffForHistory.add(fieldDiff);
                }
            }
            if(copyChangeID != null){
                FieldDiff fieldDiff = new FieldDiff("copied_change_id",null, copyChangeID);
                diffForHistory.add(fieldDiff);
            }
        }
        return diffForHistory;
    }

    /**
     * With an operation parameter, the parameter is parsed as a template id and that template is
     * rendered for the change. Without one, the request body's notification_template must carry
     * module and type, and the matching templates are returned; otherwise error 4012 names both
     * keys. A non-numeric parameter throws NumberFormatException.
     */
    private APIResult getNotificationTemplates(APIRequest apiRequest) throws Exception{
        Long changeID = apiRequest.entityId;
        EntityMessages em = new EntityMessages();
        Long notifyTempID = apiRequest.convenienceOperationParam != null ? Long.valueOf(Long.parseLong(apiRequest.convenienceOperationParam)) : null;
        EntityOrRelationshipResponse entityResponse = new EntityOrRelationshipResponse("notification_templates");
        if(notifyTempID != null){
            JSONObject notifyTemplateJson = new JSONObject();
            notifyTemplateJson = getChangeNotificationContent(changeID,notifyTempID, apiRequest.userId); 
            entityResponse.setData(notifyTemplateJson);
        }else{
            JSONObject input_data = apiRequest.inputData.getInputJSON() != null ? apiRequest.inputData.getInputJSON().getJSONObject("notification_template") : null;
            if(!(input_data == null || !input_data.has("module") || !input_data.has("type"))) {
                JSONObject[] notifyTemplateArr = NotificationV3APIUtil.getInstance().getNotificationJSON(input_data.optString("module"), input_data.optString("type"));
                entityResponse.setData(notifyTemplateArr);
            } else {
                throw new SDPAPIException(4012, Arrays.asList("module", "type"));
            }
        }
        entityResponse.addMessages(em);
        return new APIResult(entityResponse);
    }

    /**
     * Reads the template's subject and content, and fails with 4001 when no subject exists. The
     * mail is then composed for this change and user under the Change module; only SUBJECT and
     * DESCRIPTION of the result are returned.
     */
    private JSONObject getChangeNotificationContent(Long changeID, Long notifyTempID, Long userID) throws Exception{
        String subject = NotificationStringParser.getInstance().getSubjectConfiguration(notifyTempID);
        if(subject == null) {
            throw new SDPAPIException(4001, "notification_template");
        }
        String content = NotificationStringParser.getInstance().getContentConfiguration(notifyTempID);
        HashMap<String,String> mailContent = cmAcc.composeGeneralNotificationMail("Change", null, changeID, userID, subject, content);
        return new JSONObject().put("subject",mailContent.get("SUBJECT")).put("description", mailContent.get("DESCRIPTION"));
    }

    /**
     * Resolves the status a request sets, so isStatusActionAuthorized can judge it. It runs only
     * for ADD, or for UPDATE whose diff touches stage, status or comment; every other case returns
     * null. The status details found are also stored as the USER_GIVEN_STATUSINFO transient value.
     */
    public JSONObject fetchStatusJSONForAuth(EntityBeanObject eob, Map<String, FieldDiff> diffObject, APIRequest apiRequest) throws Exception {
        JSONObject statusJSON = null;
        EntityOperation operation = apiRequest.operation;
        if(EntityOperation.ADD.equals(operation) || (EntityOperation.UPDATE.equals(operation) && (diffObject.containsKey("stage") || diffObject.containsKey("status") || diffObject.containsKey("comment")))) {
            // An ADD without a stage takes the template's default stage and status, writing them
            // into the bean.
            if(eob.isNull("stage") && EntityOperation.ADD.equals(operation)){
                JSONObject templateJSON = chgTpltUtil.getTemplateJson(null, apiRequest);
                JSONObject defaultValues = templateJSON.optJSONObject("change_template").optJSONObject("change");
                eob.putOpt("stage",defaultValues.getJSONObject("stage"));
                eob.putOpt("status",defaultValues.getJSONObject("status"));
            }
            JSONObject userStage = eob.optJSONObject("stage");
            JSONObject userStatus = eob.optJSONObject("status");
            if(userStatus == null) {
                throw new SDPAPIException(4012, "status");
            }
            // optLong gives 0 for a status without an id, which sends it through name lookup. The
            // stage is resolved first and attached to the status, so a status named, for example,
            // Approved is looked up within that stage. The resolved ids are written back into the
            // bean's objects.
            Long userGivenStatusId = userStatus.optLong("id");
            if(userGivenStatusId == 0L){
                if(userStage == null) {
                    throw new SDPAPIException(4001, "status");
                }
                Long userGivenStageId = userStage.optLong("id");
                if(userGivenStageId == 0L) {
                    userGivenStageId = APIFrameworkUtil.checkAllowedValueAndGetId(Entity.getByName("change"), EntityFields.getFieldByName(Entity.getByName("change"), "stage"), null, userStage,null);
                    userStage.put("id", userGivenStageId);
                }
                userStatus.put("stage",new JSONObject().put("id",userGivenStageId));
                userGivenStatusId = APIFrameworkUtil.checkAllowedValueAndGetId(Entity.getByName("change"), EntityFields.getFieldByName(Entity.getByName("change"), "status"), null, userStatus,null);
                userStatus.put("id",userGivenStatusId);
            }
            statusJSON = chgAdminODUtil.getChangeStatus(userGivenStatusId);
            apiRequest.setTransientValue("USER_GIVEN_STATUSINFO", statusJSON);
        }
        return statusJSON;
    }

    /**
     * Decides whether the status from fetchStatusJSONForAuth may be applied. On ADD, a prominent
     * status needs the SDChangeManager role unless ToAllowProminentStatus is true. On UPDATE, a
     * prominent status needs approve rights on its stage, and any other status needs edit rights
     * on its stage or on the Submission stage. Other operations, and ADD with a non-prominent
     * status, return true. A null statusJSON counts as not prominent, with no stage.
     */
    public Boolean isStatusActionAuthorized(EntityBeanObject eob, JSONObject statusJSON) throws Exception {
        EntityOperation operation = APIContext.getAPIRequest().operation;
        JSONObject subStage = ChangeAdminODAPIUtil.getInstance().getChangeStagesFromInternalNames("Submission").getJSONObject(0);
        JSONObject stageInfo = (statusJSON != null && !statusJSON.isNull("stage")) ? statusJSON.optJSONObject("stage") : null;
        Boolean isProminentAction = statusJSON != null && statusJSON.optBoolean("prominent");
        if(EntityOperation.ADD.equals(operation)) {
            if(isProminentAction) {
                if(!"true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("ChangeCreation", "ToAllowProminentStatus"))) {
                    return ServiceDeskUtil.getInstance().isUserContainsRole("SDChangeManager");
                }
            }
        } else if(EntityOperation.UPDATE.equals(operation)){
            if(isProminentAction) {
                return cmAcc.authorizeUserOperation(stageInfo, eob, "approve", false);
            }
            return (cmAcc.authorizeUserOperation(stageInfo, eob, "edit", false) || cmAcc.authorizeUserOperation(subStage, eob, "edit", false));
        }
        LOGGER.log(Level.INFO,"Status Action authorized");
        return true;
    }

    /**
     * Collects the ids of roles whose mappings on this change are invalid, using the change's role
     * members and its template's roles. A shallow copy of the member map is passed to the check,
     * and any exception is rethrown wrapped in RuntimeException.
     */
    private Set<Long> getInvalidChangeRoles(Long changeId) throws Exception{
        Long templateId = null;
        Set<Long> invalidRoleIds = null;
        try {
            HashMap<Long, ArrayList> roleVsUsers = AccessTheChange.getInstance().getChangeRoles(changeId);
            templateId = AccessTheChange.getInstance().getTemplateIdForGivenChange(changeId);
            HashMap<Long, ArrayList> idVsRoles = AccessTheChange.getInstance().getAllChangeRolesWithType(templateId, false,roleVsUsers);
            HashMap<Long, ArrayList> modifiedRoleVsUsers = new HashMap<>(roleVsUsers);
            invalidRoleIds = AccessTheChange.getInstance().getRolesWithInvalidMappings(changeId,modifiedRoleVsUsers,idVsRoles);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return invalidRoleIds;
    }
}
