/*
 * Adapts the generic workflow rule utility to request tickets. It decides which request fields and
 * dollar variables appear in notifications and rule metadata, and it turns notification
 * placeholders into user ids or e-mail addresses. It also authorizes workflow actions by portal
 * role and converts script and custom-function payloads between the old and new user-defined-field
 * layouts. One shared instance is fetched lazily through getInstance, which asks the base class
 * for its "request" implementation. Most methods read the current call from APIContext and the
 * portal from MDHThreadLocal, and the two methods that switch portals restore both in finally
 * blocks.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.TimerBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.RequestNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.SDPActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.v3api.entity.SDModule;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestWorkFlowRuleUtil extends WorkFlowRuleUtil{
    private static Logger logger = Logger.getLogger(RequestWorkFlowRuleUtil.class.getName());
    
    /**
     * Set lazily by getInstance. It stays null while the base lookup returns nothing for
     * "request", so later calls keep retrying the lookup until one succeeds.
     */
    private static RequestWorkFlowRuleUtil requestWorkFlowRuleUtil=null;
    /**
     * Protected, so outside code obtains the shared object through getInstance instead of
     * constructing it.
     */
    protected RequestWorkFlowRuleUtil(){}
    
    /**
     * Operation names that isRequestSpecificReturnActions treats as request-specific return
     * actions. Double-brace initialization builds an anonymous HashSet subclass filled at class
     * load.
     */
    public static final HashSet<String> REQUEST_RETURN_ACTIONS = new HashSet<String>() {{
        add("ADD_NOTE");
        add("ADD_APPROVAL_STAGE");
        add("SET_APPROVAL_STAGE");
        add("ADD_APPROVAL_LEVEL");
        add("SET_APPROVAL_LEVEL");
        add("ADD_APPROVAL");
        add("SET_APPROVAL");
    }};
    
    /**
     * Builds a new list on each call, so callers may change it freely. The same "incident_request"
     * value is what the system-log helpers below test to print "Incident" rather than "Service".
     */
    public static ArrayList<String> supportedModuleTypes() {
        ArrayList<String> moduleTypeList = new ArrayList<>();
        moduleTypeList.add("incident_request");
        moduleTypeList.add("service_request");
        return moduleTypeList;
    }
    
    /**
     * The cast succeeds only if the base lookup returns an object of this class for "request".
     * When the Optional is empty and no instance was cached earlier, the method returns null.
     */
    public static RequestWorkFlowRuleUtil getInstance() throws Exception {
        if(requestWorkFlowRuleUtil==null){
            Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance("request");
            if(util.isPresent()){
                requestWorkFlowRuleUtil = (RequestWorkFlowRuleUtil) util.get();
            }
        }
        return requestWorkFlowRuleUtil;
    }
    
    /**
     * Exact, case-sensitive membership test, so "add_note" returns false while "ADD_NOTE" returns
     * true.
     */
    public Boolean isRequestSpecificReturnActions(String operationName) {
        return REQUEST_RETURN_ACTIONS.contains(operationName);
    }
    /**
     * Filters fields before the base method turns them into dollar variables. Reference fields
     * pointing to assets or CIs are dropped when the matching module is disabled. service_cost,
     * total_cost, service_sla and editor are kept only when the service catalog is on and the
     * context param is "service" or "workflow.approval_action". After delegation, the last entry
     * of the response array is renamed "${CIs}" for configuration_items.
     */
    @Override
    public void setDollarVarJSONForField(Field field, Field udfFieldHolder, APIRequest request, String xPath, String displayName, EntityOrRelationshipResponse response) throws Exception {
        try {
        // Only reference fields get the module checks; plain fields go straight to the cost/SLA
        // check below.
        if(field.getRefEntity() != null) {
            String refEntityName = field.getRefEntityName();
            // An "asset" reference needs the Assets module and a "ci" reference needs the CMDB
            // module. Any other reference entity passes both tests and falls through to the next
            // check.
            if(!refEntityName.equals("asset") || ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                if(!"ci".equals(refEntityName) || ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                    //continue
                }else {
                    return;
                }
            }else {
                return;
            }
        }
        // These four field names are filtered only while an API request is in context. Without
        // one, the condition is false and they reach the base method unfiltered.
        if(("service_cost".equals(field.getName()) ||
                 "total_cost".equals(field.getName()) ||
                 "service_sla".equals(field.getName()) ||
                 "editor".equals(field.getName())
                ) && 
                APIContext.getAPIRequest() != null){
            // The context param is null when the request has no input data, and a null param
            // always leads to the early return below.
            String forParam = APIContext.getAPIRequest().inputData != null ? APIContext.getAPIRequest().inputData.getContextParam() : null;
            if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() &&
               forParam != null && ("service".equals(forParam) || "workflow.approval_action".equals(forParam))){
                //continue
            }else{
                return;
            }
        }
        }catch (Exception e){e.printStackTrace();}
        super.setDollarVarJSONForField(field, udfFieldHolder, request, xPath, displayName, response);
        // Relies on the base call having appended this field's entry at the end of the response
        // array, which size-1 selects. For example, with three entries, index 2 gets the name
        // "${CIs}".
        if("configuration_items".equals(field.getName()) && response.getData() instanceof JSONObject[]) {
            int size = ((JSONObject[]) response.getData()).length;
            JSONObject data = ((JSONObject[]) response.getData())[size-1];
            data.put("name","${CIs}");
        }
    }

    /**
     * Only dynamic fields or names on the notification whitelist are offered to the base check.
     * Every other field is excluded whatever the base rules would decide.
     */
    @Override
    protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath) throws Exception {
        if(field.isDynamicField() || getFieldsSupportedForNotification().contains(field.getName())) {
            return super.includeFieldAsDollarVariable(field, holder, apiRequest, xPath);
        }
        return false;
    }

    /**
     * Only templates of the "request" module (case-insensitive) require the HelpdeskConfig role.
     * Templates of any other module pass this check unconditionally.
     */
    public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles, NotificationTemplateBean eob, APIRequest apiRequest) throws Exception {
        if("request".equalsIgnoreCase(eob.getModuleName()) && 
           !ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
            return false;
        }
        return true;
    }
    
    /**
     * Managing notification dollar variables for requests needs the HelpdeskConfig role of the
     * current user.
     */
    public boolean isNotificationDollarVariableOperationAuthorized() throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig");
    }
    
    /**
     * Supplies RequestNotificationActionDispatcher as the default class that dispatches
     * notification actions for this module.
     */
    protected Class getDefaultNotificationActionDispatcherClass() {
        return RequestNotificationActionDispatcher.class;
    }

    @Override
    public HashMap<String, String> checkFieldUsageInWorkFlow(String apiName, String fieldName) throws Exception {
        // Request custom fields live under udf_fields, so the name is qualified before the base
        // lookup. For example, "my_field" is searched as "udf_fields.my_field".
        apiName=  "udf_fields."+apiName;
        return super.checkFieldUsageInWorkFlow(apiName, fieldName);
    }
    
    /**
     * Whitelist of request fields usable as notification dollar variables, rebuilt on each call.
     * The base list has 58 names. When isMSPOrSCP holds, "account" is added, giving 59. Under an
     * SCP license, subaccount and product are added and six names are removed, giving 55.
     */
    public static ArrayList<String> getFieldsSupportedForNotification() throws Exception {
        ArrayList<String> fields = new ArrayList<>();
        
        fields.add("id");
        fields.add("subject");
        fields.add("description");
        fields.add("impact_details");
        fields.add("content");
        fields.add("time_elapsed");
        fields.add("email_ids_to_notify");
        fields.add("closure_code");
        fields.add("closure_comments");
        fields.add("impact");
        fields.add("status");
        fields.add("requester");
        fields.add("created_by");
        fields.add("created_time");
        fields.add("responded_time");
        fields.add("due_by_time");
        fields.add("completed_time");
        fields.add("mode");
        fields.add("sla");
        fields.add("department");
        fields.add("site");
        fields.add("template");
        fields.add("first_response_due_by_time");
        
        fields.add("service_category");
        fields.add("resolved_time");
        fields.add("last_updated_time");
        fields.add("is_overdue");
        fields.add("is_first_response_overdue");
        fields.add("is_fcr");
        fields.add("approval_status");
        fields.add("group");
        fields.add("technician");
        fields.add("priority");
        fields.add("level");
        fields.add("category");
        fields.add("subcategory");
        fields.add("item");
        fields.add("urgency");
        fields.add("request_type");
        fields.add("primary_asset");
        fields.add("has_notes");
        fields.add("has_linked_requests");
        fields.add("has_dependency");
        fields.add("is_reopened");
        fields.add("editor");
        fields.add("on_behalf_of");
        fields.add("is_shared");
        fields.add("service_cost");
        fields.add("total_cost");
        fields.add("ola_due_by_time");
        fields.add("scheduled_start_time");
        fields.add("scheduled_end_time");
        fields.add("udf_fields");
        fields.add("repeat_count");
        fields.add("configuration_items");
        fields.add("workflow");
        fields.add("timer_name");
        fields.add("timer_stage_name");
        
        if (ServiceDeskUtil.isMSPOrSCP()) {
            fields.add("account");
            
            if (ServiceDeskUtil.isSCPLicense()) {
                fields.add("subaccount");
                fields.add("product");

                // Each name appears once in the list, so a single remove(Object) drops it
                // completely.
                fields.remove("department");
                fields.remove("site");
                fields.remove("primary_asset");
                fields.remove("service_cost");
                fields.remove("total_cost");
                fields.remove("on_behalf_of");
            }
        }
        
        return fields;
    }
    
    /**
     * email_ids_to_notify values arriving as a JSON array are shown through the user display
     * transformation. Every other field or value shape goes to the base implementation.
     */
    @Override
    public  Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue) throws Exception {
        if ("email_ids_to_notify".equals(field.getName()) && fieldValue instanceof JSONArray) {
            return getTransformedUserDislayValue(field, (JSONArray) fieldValue);
        }
        return super.getDisplayValueForRule(field, inputFieldName, fieldValue);
    }

    /**
     * Deletes the template of a notification action once no WFNotificationAction row still
     * references it. The bean is cast to WFActionBean first, and actions of any other type return
     * without change. A failed delete API call is logged and ends the method. Any exception is
     * logged and swallowed, so callers never see an error from here.
     */
    public void deleteBRNotificationTemplates(EntityBeanObject entityJSON) throws Exception {

        try {
            WFActionBean actionBean =(WFActionBean) entityJSON;
            WorkFlowConfig.ActionType actType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
            if(actionBean == null || !WorkFlowConfig.ActionType.NOTIFICATION.equals(actType)){
                return;
            }
            WFNotificationBean notification = actionBean.getNotificationAction(actType.getActionAPIName());
            if (notification.getNotificationTemplateID() !=null){
                Long templateId = notification.getNotificationTemplateID();
                // Looks for any notification action row still using this content id. If one
                // exists, the shared template is kept.
                Criteria templateCrit = new Criteria(Column.getColumn("WFNotificationAction", "NOTIFICATIONCONTENTID"), templateId, QueryConstants.EQUAL);
                DataObject notifTemplateDO = DataAccessUtil.getInstance().get("WFNotificationAction", templateCrit);
                if(notifTemplateDO == null || !notifTemplateDO.containsTable("WFNotificationAction")) {
                    // Deletion goes through the internal delete API of the notification_template
                    // entity, so that entity's own delete handling runs instead of a raw row
                    // removal.
                    InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForDeleteAPI(Entity.getByName("notification_template"), templateId).buildAndInvoke();
                    if(!result.isAPICallSuccessfull()) {
                        logger.log(Level.SEVERE, "Error ocurred while deleting notification template : {0}", result.getApiResult().er.getMessages());
                        return;
                    }
                    logger.log(Level.INFO, "Notification template :{0} deleted successfully", new Object[]{templateId});
                }

            }
            return;
        }catch(Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while deleting notification template . Exception : {0}", new Object[]{e});
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * Prepares the diff passed to external actions. current_user and current_scheduled_timer are
     * removed from the "new" side first. A DIFF_DATA_FOR_OLD_IMPL transient, when present,
     * overrides the result: with both "new" and "old" it replaces that pair, otherwise each of its
     * keys is copied over diffJSON. The base method then finishes the changes.
     */
    @Override
    protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, JSONObject diffJSON) throws Exception {
       
        if (diffJSON != null && !diffJSON.isNull("new") && diffJSON.getJSONObject("new").has("current_user")) {
           diffJSON.getJSONObject("new").remove("current_user");
        }
        
        if (diffJSON != null && !diffJSON.isNull("new") && diffJSON.getJSONObject("new").has("current_scheduled_timer")) {
           diffJSON.getJSONObject("new").remove("current_scheduled_timer");
        }
  
        JSONObject diff = (JSONObject) APIContext.getAPIRequest().getTransientValue("DIFF_DATA_FOR_OLD_IMPL");
        if(diff != null){
            // When the stored diff has only one of the two sides, the else branch copies all of
            // its top-level keys instead of the pair.
            if(diff.has("new") && diff.has("old")){
            diffJSON.put("new", diff.get("new"));
            diffJSON.put("old", diff.get("old"));
            }
            else{
                diff.keys().forEachRemaining(key -> diffJSON.put(key, diff.get(key)));
            }
        }
        super.modifyDiffJSONforExternalAction(workFlowExecutionIO,bindings, externalAction, diffJSON);       
    }
    
    
    /**
     * Throws SDPAPIException 4001 naming notification_action.notification_template when no
     * NotificationContent row has the given id, and returns normally otherwise. Callers use it
     * purely as a check.
     */
    public void validateRequestBRNotificationTemplate(Long templateId) throws Exception{
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
        sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
        Criteria Dynacrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), templateId, QueryConstants.EQUAL);
        sql.setCriteria(Dynacrit);
        DataObject notificationDO = DataAccessUtil.getInstance().get(sql);
        if (notificationDO != null && !notificationDO.isEmpty()){
            return;
        }else{
            throw new SDPAPIException(4001,"notification_action.notification_template");
        }
    }
    
    /**
     * Passes on only the user-given fields that reference the user or technician entity. Given
     * ["technician", "subject"], only "technician" reaches the base transformation. When none
     * qualify, the base transformation is skipped entirely.
     */
    @Override
    protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject, List<String> userGivenFields) throws Exception {
        List<String> userGivenFieldsForUserEntity = new ArrayList<>();
        for(String fieldName : userGivenFields) {
            // Names that resolve to no field come back null and are skipped by the null test
            // below.
            Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);
            if(field != null && field.getRefEntity() != null && (field.getRefEntity().getName().equals("user") || field.getRefEntity().getName().equals("technician"))) {
                userGivenFieldsForUserEntity.add(fieldName);
            }
        }
        if(!userGivenFieldsForUserEntity.isEmpty()) {
            super.transformPartialDataInJSON(entity, entityBeanObject, userGivenFieldsForUserEntity);
        }
    }

    /**
     * The base removes internal fields first. Date-time values are then handled on the same bean,
     * which must be a WorkOrder for the cast to succeed.
     */
    @Override
    protected void removeInternalFieldsAndModifyJSON(EntityBeanObject eob) throws Exception {
        super.removeInternalFieldsAndModifyJSON(eob);
        WorkOrderAPIUtil.getInstance().handleDateTimeValues((WorkOrder)eob);
    }
    
    /**
     * Service catalog resource-summary variables. includeAdditionalNotificationDollarVariable
     * offers them only while the service catalog module is enabled.
     */
    private static final Set SERVICE_CATALOG_DOLLAR_VARS = new HashSet<String>() {{
        add("${ResourceSummaryWithoutCost}");
        add("${ResourceSummaryWithCost}");
    }};
    
    /**
     * Any name outside the service catalog set is included. If reading the name or the module flag
     * throws, the variable is included as well, so an error shows it rather than hiding it.
     */
    public boolean includeAdditionalNotificationDollarVariable(APIRequest apiRequest, JSONObject dollarVariable) {
        try {
            String name = dollarVariable.getString("name");
            if(!SERVICE_CATALOG_DOLLAR_VARS.contains(name)) {
                return true;
            }
            return ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
        }catch(Exception e) {
            return true;
        }
    }
    
    /**
     * In the approval action context, variables with no backing field are dropped (null is
     * returned), except "${ProductName}". Field-backed variables and every other context go to the
     * base transformation unchanged.
     */
    @Override
    protected JSONObject transformDollarVariableJSON(JSONObject dollarVariable, Field field, Field holder, APIRequest apiRequest, String xPath) {
        InputData inputData = apiRequest.inputData;
        if(field == null && "workflow.approval_action".equals(inputData.getContextParam())) {
            String name = dollarVariable.getString("name");
            if("${ProductName}".equals(name)) {
                return super.transformDollarVariableJSON(dollarVariable, field, holder, apiRequest, xPath);
            }
            return null;
        }
        return super.transformDollarVariableJSON(dollarVariable, field, holder, apiRequest, xPath);
    }
    
    /**
     * Attachment dollar variables are hidden in the approval action context. Elsewhere the base
     * decides.
     */
    @Override
    protected boolean includeAttachementDollarVariable(APIRequest apiRequest, JSONObject json) {
        InputData inputData = apiRequest.inputData;
        if(inputData != null && "workflow.approval_action".equals(inputData.getContextParam())) {
            return false;
        }
        return super.includeAttachementDollarVariable(apiRequest, json);
    }
    
    /**
     * During approval actions, an org role associated with sites resolves to the user assigned to
     * that role for the request's department site. Roles 1 and 2 and roles tied to other entities
     * fall through to the base method. Only the first association is used, so at most one id is
     * returned.
     */
    @Override
    public List<Long> getUserIdsForOrgRole(Long orgRoleId, EntityDOHolder entityDOHolder,WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        
        WorkFlowTransientObject workFlowTransientObject = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if (workFlowTransientObject != null && workFlowTransientObject.isFromApprovalAction() && !orgRoleId.equals(1l) && !orgRoleId.equals(2l)) {
            JSONObject orgRole = RoleUtils.getInstance().getOrgRoleDetails(orgRoleId);
            String entityType = orgRole.getString("associated_entity");
            if (entityType != null && entityType.equals("SITE")) {
                List<Long> userIds = new ArrayList<>();
                EntityBeanObject siteBean = (EntityBeanObject) entityDOHolder.getValue(new Variable("department.site")).getValue();
                // Without a department site, -1 is passed as the site id, so the lookup runs
                // against no real site.
                JSONArray roleArray = RoleUtils.getInstance().getAssociationDetails(siteBean == null ? -1l : siteBean.getId(), orgRole.getLong("id"), null);
                if (roleArray != null && !roleArray.isEmpty()) {
                    JSONObject roleObj = roleArray.getJSONObject(0);
                    JSONObject userJSON = roleObj.getJSONObject("user");
                    userIds.add(userJSON.getLong("id"));
                }
                return userIds;
            }
        }
        return super.getUserIdsForOrgRole(orgRoleId, entityDOHolder, workFlowExecutionIO);
    }
    
    /**
     * Copies the approval stage numbers into the script input under both the level and stage keys,
     * so scripts reading either name see the same value. For example, approvedStage 2 yields
     * approved_level 2 and approved_stage 2. The compatibility conversion then runs as a script
     * input action.
     */
    protected void modifyScriptInputJSON(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData externalActionExecutorData, JSONObject sciptInputJSON) throws Exception {
        if("request".equals(externalActionExecutorData.module)){
            if(externalActionExecutorData.approvedStage != null){
                sciptInputJSON.put("approved_level", externalActionExecutorData.approvedStage);
                sciptInputJSON.put("approved_stage", externalActionExecutorData.approvedStage);
            }
            if(externalActionExecutorData.currentStage != null){
                sciptInputJSON.put("current_level", externalActionExecutorData.currentStage);
                sciptInputJSON.put("current_stage", externalActionExecutorData.currentStage);
            }

        }
        handleBackwardCompatibility(externalActionExecutorData, WorkFlowConfig.ActionType.SCRIPT, null, null, true);
        // parent_module is set only after the compatibility step, which reads it to choose between
        // old-format conversion and reverse conversion. Setting it earlier would change that
        // choice on the first run.
        if(!"request".equals(externalActionExecutorData.getAdditionalProps().get("parent_module"))) {
            externalActionExecutorData.getAdditionalProps().put("parent_module", "request");
        }
    }
    
    /**
     * Fills the approved and current stages from request transient values, which must hold Integer
     * objects for the casts. If no current level was stored and the request has an entity id, the
     * level column of the current approval level row is used.
     */
    protected void modifyExecutorData(ExternalActionExecutorData externalExecutorData) throws Exception {
        externalExecutorData.approvedStage = (Integer) APIContext.getAPIRequest().getTransientValue("approved_level");
        externalExecutorData.currentStage = (Integer) APIContext.getAPIRequest().getTransientValue("current_level");
        if(externalExecutorData.currentStage == null && APIContext.getAPIRequest().entityId != null) {
            Row currentLevelRow = RequestMLAUtil.getInstance().getCurrentApprovalLevelRow(APIContext.getAPIRequest().entityId);
            if(currentLevelRow != null) {
                externalExecutorData.currentStage =  currentLevelRow.getInt("level");
            }
        }
    }
    
    
    /**
     * Service requests take their SLA from the service SLA, and incidents from the request's own
     * SLA id. The Optional is empty when no SLA id exists or when the detail lookup returns null.
     */
    public Optional<HashMap> getSLADetails(EntityBeanObject bean,WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        WorkOrder woBean = (WorkOrder) bean;
        Long slaID = null;
        if(woBean.getIsServiceRequest()){
            if (woBean.getServiceSLA() != null && woBean.getServiceSLA().getSLA() != null) {
                slaID = woBean.getServiceSLA().getSLA().getId();
            }
        }else{
            slaID = woBean.getSLAId();
        }
        if(slaID != null) {
            return Optional.ofNullable(WorkOrderTimerUtil.getInstance().getSLADetails(slaID, woBean.getSiteID(), "SLA", null, woBean.getIsServiceRequest()));
        }
        return Optional.empty();
    }
    
    /**
     * A ticket counts as running when its status is pending and does not stop the clock. On any
     * exception the method answers true, so the ticket is treated as running.
     */
    public boolean isTicketInRunningStatus(EntityDOHolder bindings){
        try {
            WorkOrder woBean = (WorkOrder) bindings.getNewEntityObject();
            Long statusID = woBean.getStatusID();
            return HdServiceDeskUtil.getInstance().getIsPending(statusID) && !HdServiceDeskUtil.getInstance().getStatusStopClock(statusID);
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }
    /**
     * For dynamic selectable fields, like, not like, starts with and ends with conditions are left
     * as given. Every other field or condition goes to the base transformation.
     */
    @Override
    public void transformCriteria(JSONObject criteria,String fieldString,Entity module,Entity ruleModule) throws Exception {
        Field field = getField(WorkFlowRuleUtil.removeParenthesis(fieldString), module, ruleModule);
        String condition = criteria.getString("condition");
        if(field.isDynamicField() &&  field.isSelectable() &&
            (Operation.Conditions.LIKE.getKey().equals(condition) ||
             Operation.Conditions.NOTLIKE.getKey().equals(condition) ||
             Operation.Conditions.SW.getKey().equals(condition) ||
             Operation.Conditions.EW.getKey().equals(condition)
            )
        )
             //Do Not transform
        {

        }else {
            super.transformCriteria(criteria, fieldString, module, ruleModule);
        }
    }
    
    /**
     * Adds portal-based limits on top of the base result for updates and deletes of "sdp_action"
     * actions. Calls with no user or from the system user keep the base answer. A requester of the
     * target portal may not change an action created or last updated by that portal's technicians.
     * A technician without SDAdmin or HelpdeskConfig may not change one created or last updated by
     * another technician.
     */
    @Override
    public Boolean checkActionAuthorization(AuthInfo authInfo, EntityBeanObject actionBean, APIRequest apiRequest) throws Exception {
        Boolean isAuth = super.checkActionAuthorization(authInfo, actionBean, apiRequest);
        if(isAuth && "sdp_action".equalsIgnoreCase(actionBean.getString("type")) && 
            (authInfo.originalEntityOperation == EntityOperation.UPDATE || authInfo.originalEntityOperation == EntityOperation.DELETE)) {
            WFActionBean actBean = (WFActionBean) authInfo.oldBean;
            JSONObject sdpaction = actBean.getSDPAction();
            // The portal comes from the stored (old) bean, so the existing target portal governs
            // the check rather than any value in the update.
            Long portalId = sdpaction.getLong("applies_to_portal");
            if(apiRequest.userId == null || apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
                return isAuth;
            }
            Long createdBy = actBean.getCreatedByID();
            Long lastUpdatedBy = actBean.getLastUpdatedById();
            // The requester test comes first, so a user who is both requester and technician of
            // the portal is judged by the requester rule.
            if(MDHUsers.getInstance().isPortalRequester(apiRequest.userId, portalId)) {
                if((lastUpdatedBy != null && MDHUsers.getInstance().isPortalTechnician(lastUpdatedBy, portalId))
                    || (createdBy != null && MDHUsers.getInstance().isPortalTechnician(createdBy, portalId))) {
                    isAuth = Boolean.FALSE;
                }
                
            }else if(MDHUsers.getInstance().isPortalTechnician(apiRequest.userId, portalId)) {
                // The role checks must run in the target portal, so the thread-local help desk and
                // the API context portal are switched to it. The finally block restores both even
                // if a check throws.
                Long currentPortalID = MDHThreadLocal.getHelpdesk();
                try {
                    if(currentPortalID != portalId) {
                        MDHThreadLocal.setHelpdeskId(portalId);
                        APIContext.storeCurrentPortal(portalId.toString());
                    }
                    Boolean iscurrentUserAdmin = ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin") 
                        || ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig");
                    if(!iscurrentUserAdmin) {
                        if((lastUpdatedBy!= null &&
                            MDHUsers.getInstance().isPortalTechnician(lastUpdatedBy) &&
                            (!apiRequest.userId.equals(lastUpdatedBy)))
                            ||(createdBy!= null &&
                            MDHUsers.getInstance().isPortalTechnician(createdBy) &&
                            (!apiRequest.userId.equals(createdBy)))) {
                            
                                isAuth = Boolean.FALSE;
                            
                        }
                                
                            
                    }
                }finally {
                    MDHThreadLocal.setHelpdeskId(currentPortalID);
                    APIContext.storeCurrentPortal(currentPortalID.toString());
                }
            }
        }
        return isAuth;
    }
    
    @Override
    public void getUserRolesForWFActionAuthorization(ArrayList<String> actionConfigRoles) {
        actionConfigRoles.add("CommonRequestConfig");
        super.getUserRolesForWFActionAuthorization(actionConfigRoles);
    }
    
    /**
     * Timer-driven updates run with the template mandatory-field check and the closing-rule check
     * skipped. The map key is the same one setModuleTransient uses for the work order transient
     * object.
     */
    public HashMap getTransientMapForTimerDuringRulesUpdate(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings) {
        WorkOrderTransientObject obj = new WorkOrderTransientObject();
        obj.setSkipTemplateMandatoryFieldsCheck(true);
        obj.setSkipCheckForClosingRules(true);
        HashMap transientObj = new HashMap();
        transientObj.put("WORKORDER_TRANSIENT_OBJECT", obj);
        return transientObj;
    }

    
  
    /**
     * Turns a placeholder into the user ids to notify. Owner, requester, on-behalf-of, editor,
     * group, shared users, task owners and linked or dependent request owners each add ids from
     * the bean or from lookups. cc_users and email_ids_to_notify add no ids; in e-mail mode they
     * append addresses to the To or CC list of the detail. Approver placeholders are handled after
     * the chain by matching fragments of the name.
     */
    @Override
    public List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail, WorkFlowNotificationActionDispatcher.NotificationAddressType addressType,WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        WorkOrder woBean = (WorkOrder) bean;
        Long entityID = bean.getId();
        WorkFlowConfig.NotificationModeType mode = notificationActionDetail.getNotificationMode();
        List<Long> userIds = new ArrayList();
        
        // The chain compares names case-insensitively, but the later "approvers" fragment checks
        // use contains on the name exactly as stored.
        String placeHolder = HdServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderID, "NAME");
        if ("ticket_owner".equalsIgnoreCase(placeHolder)) {
            Long userId = woBean.getTechnicianID();
            if (userId != null) {
                userIds.add(userId);
            }
        } else if ("requester".equalsIgnoreCase(placeHolder)) {
            Long userId = woBean.getRequesterID();
            if (userId != null) {
                userIds.add(userId);
            }
        } else if ("on_behalf_of".equalsIgnoreCase(placeHolder)) {
            Long userId = woBean.getOBOUserId();
            if (userId != null) {
                userIds.add(userId);
            }
        } else if ("editor".equalsIgnoreCase(placeHolder)) {
            Long userId = woBean.getEditorID();
            if (userId != null) {
                userIds.add(userId);
            }
        } else if ("cc_users".equalsIgnoreCase(placeHolder) || "email_ids_to_notify".equalsIgnoreCase(placeHolder)) {
            if (mode == WorkFlowConfig.NotificationModeType.E_MAIL) {
                String cc_users = null;
                if ("cc_users".equalsIgnoreCase(placeHolder)) {
                    // Duplicates are removed and the entries are joined with commas into one
                    // string.
                    cc_users = WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString((JSONArray) woBean.opt("email_cc"), ",");
                } else {
                    cc_users = WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString((JSONArray) woBean.opt("email_ids_to_notify"), ",");
                }
                if (cc_users != null && !cc_users.trim().equals("")) {
                    String address = null;
                    switch (addressType) {
                        case TO:
                            address = notificationActionDetail.getToAddress();
                            // Appends to any existing list. For example, an existing "A" with
                            // cc_users "B,C" becomes "A,B,C", and a null existing value becomes
                            // just "B,C".
                            address = (address == null) ? cc_users : (address + "," + cc_users);
                            notificationActionDetail.setToAddress(address);
                            break;
                        case CC:
                            address = notificationActionDetail.getCcAddress();
                            address = (address == null) ? cc_users : (address + "," + cc_users);
                            notificationActionDetail.setCCAddress(address);
                            break;
                        // Any other address type leaves the detail unchanged.
                        default:
                            break;
                    }
                }
            }
        } else if ("group_members".equalsIgnoreCase(placeHolder)) {
            Long groupId = woBean.getGroupID();
            if (groupId != null) {
                ArrayList groupUsers = TechQueueMappingUtil.getInstance().getGroupAssociatedTechs(groupId);
                if (groupUsers != null && groupUsers.size() > 0) {
                    Iterator techIds = groupUsers.iterator();
                    while (techIds.hasNext()) {
                        Long userId = (Long) techIds.next();
                        userIds.add(userId);
                    }
                }
            }
        } else if ("shared_requesters".equalsIgnoreCase(placeHolder)) {
            List sharedRequesters = WorkOrderUtil.getInstance().getSharedUsers(entityID, "requesters");
            userIds.addAll(sharedRequesters);
        } else if ("shared_technicians".equalsIgnoreCase(placeHolder)) {
            List sharedTechnicians = WorkOrderUtil.getInstance().getSharedUsers(entityID, "technicians");
            userIds.addAll(sharedTechnicians);
        } else if ("task_owners".equalsIgnoreCase(placeHolder)) {
            List taskOwners = WorkOrderUtil.getInstance().getRequestTaskOwners(entityID);
            userIds.addAll(taskOwners);
        } else if ("linked_to_request_owner".equalsIgnoreCase(placeHolder)) {
            JSONObject linkedRequest = woBean.optJSONObject("linked_to_request");
            // In org.json, JSONObject.NULL.equals(null) is true, so a missing linked_to_request
            // skips this block the same way an explicit JSON null does.
            if (!JSONObject.NULL.equals(linkedRequest)) {
                // optLong returns 0 when the linked request has no id, so the owner lookup then
                // runs for id 0.
                Long linkedWOId = linkedRequest.optJSONObject("request").optLong("id");
                Long linkedReqOwnerId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "OWNERID", linkedWOId, "WORKORDERID");
                if (linkedReqOwnerId != null) {
                    userIds.add(linkedReqOwnerId);
                }
            }
        } else if ("linked_requests_owners".equalsIgnoreCase(placeHolder)) {
            if (woBean.getHasLinkedRequests()) {
                List linkedRequestOwners = WorkOrderUtil.getInstance().getLinkedRequestsOwners(entityID);
                userIds.addAll(linkedRequestOwners);
            }
        } else if ("dependent_requests_owners".equalsIgnoreCase(placeHolder) && woBean.getHasDependency()) {
            ArrayList dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(entityID);
            if (dependsOnRequests != null && dependsOnRequests.size() > 0) {
                Criteria dependetRequestsOwnerCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), dependsOnRequests.toArray(), QueryConstants.IN);
                // Rows without an owner are excluded in the query itself. The null check below is
                // a second guard.
                dependetRequestsOwnerCriteria = dependetRequestsOwnerCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, QueryConstants.NOT_EQUAL));
                DataObject dependentRequestsDO = DataAccessUtil.getInstance().get("WorkOrderStates", dependetRequestsOwnerCriteria);
                if (dependentRequestsDO.containsTable("WorkOrderStates")) {
                    Iterator woIter = dependentRequestsDO.getRows("WorkOrderStates");
                    while (woIter.hasNext()) {
                        Row wosRow = (Row) woIter.next();
                        Long ownerId = (Long) wosRow.get("OWNERID");
                        if (ownerId != null) {
                            userIds.add(ownerId);
                        }
                    }
                }
            }
        }

        // Names containing "approvers" map a status fragment to an id: pending 1, approved 2,
        // denied 3, none 0. getApproverIds combines that id with position fragments. For example,
        // "current" and "pending" at level 2 select undeleted approvers at level 2 with status 1.
        if (placeHolder.contains("approvers")) {
            int statusId=0;
            WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            RequestMLAUtil instance = RequestMLAUtil.getInstance();
            // Approvals and their levels are loaded once and cached in the work order transient
            // object, so several approver placeholders in one call share a single load.
            if (transObj.getApprovalDO() == null) {
                DataObject approvalLevel = instance.getRequestApprovalLevelsDO(entityID, null, true);
                DataObject approvalDO = instance.getRequestApprovalsDO(entityID, null);
                approvalDO.append(approvalLevel);
                transObj.setApprovalDO(approvalDO);
            }
            int levelId = instance.getCurrentLevelValue(entityID);
            if (placeHolder.contains("pending"))
                statusId=1;
            if (placeHolder.contains("approved"))
                statusId=2;
            if (placeHolder.contains("denied"))
                statusId=3;
            // Level 0 means no current approval level, and no approvers are added then.
            if(levelId!=0)
                userIds.addAll(getApproverIds(placeHolder, statusId, levelId,transObj.getApprovalDO()));  
        }
        return userIds;
    }
    
    @Override
    public String getLinkToReplace(String colName, EntityBeanObject entityBeanObject) {
        WorkOrder bean = (WorkOrder) entityBeanObject;
        try {
            String proto = HdServiceDeskUtil.getInstance().getScheme();
            String webAddr = null;
            if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl(bean.getWorkOrderID());
            }
            else {
                webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
            }
            String url = proto + "://" + webAddr;
            if("request_link".equals(colName)) {
                return url + "/WorkOrder.do?woMode=viewWO&woID="+bean.getId()+"&PORTALID="+MDHThreadLocal.getHelpdesk();
            }
            
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return super.getLinkToReplace(colName, entityBeanObject);
        
    }
    /**
     * Maps metadata "for" strings to a workflow type, a module, and the group of request custom
     * fields to include. Constants built with the three-argument constructor use udfType "all".
     * processOperation flags strings ending in "criteria" as criteria metadata and strings ending
     * in "field_update" as field update metadata.
     */
    public enum ForEnum{
        
        INCIDENT_BR_CRITERIA("incident_request_business_rule.criteria","incident", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,"request"),
        INCIDENT_BR_FIELD_UPDATE("incident_request_business_rule.field_update","incident", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,"request"),
        SERVICE_BR_CRITERIA("service_request_business_rule.criteria","service", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,"request"),
        SERVICE_BR_FIELD_UPDATE("service_request_business_rule.field_update","service", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,"request"),
        REQUEST_TIMER_STAGE_FIELD_UPDATE("request_timer_stage.field_update", WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS,"request"),
        REQUEST_CT_CRITERIA("request_custom_trigger.criteria", WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER,"request"),
        REQUEST_TIMER_CRITERIA("request_timer.criteria", WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS,"request"),
        REQUEST_PRE_RULE_CRITERIA("request_pre_rule.criteria", WorkFlowConfig.WorkFlowType.PRE_RULES,"request"),
        REQUEST_PRE_RULE_FIELD_UPDATE("request_pre_rule.field_update", WorkFlowConfig.WorkFlowType.PRE_RULES,"request"),
        REQUEST_POST_RULE_CRITERIA("request_post_rule.criteria", WorkFlowConfig.WorkFlowType.POST_RULES,"request"),
        NOTE_BR_CRITERIA("note_business_rule.criteria", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,"request_note"),
        NOTE_CT_CRITERIA("note_custom_trigger.criteria", WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER,"request_note"),
        NOTIFICATION_BR_CRITERIA("notification_business_rule.criteria", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,"request_notification"),
        NOTIFICATION_CT_CRITERIA("notification_custom_trigger.criteria", WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER,"request_notification"),
        APPROVAL_CT_CRITERIA("approval_custom_trigger.criteria", WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER,"request_approval"),
        APPROVAL_LEVEL_CT_CRITERIA("approval_level_custom_trigger.criteria", WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER,"request_approval_level"),
        FIELD_UPDATE("field_update", WorkFlowConfig.WorkFlowType.PRE_RULES,"request"),
        WORKFLOW_IF_CRITERIA("if.criteria", WorkFlowConfig.WorkFlowType.FLOW_BUILDER,"request"),
        WORKFLOW_WAIT_FOR_CRITERIA("wait_for.criteria", WorkFlowConfig.WorkFlowType.FLOW_BUILDER,"request"),
        WORKFLOW_SWITCH("workflow.switch", WorkFlowConfig.WorkFlowType.FLOW_BUILDER,"request"),
        TRANSITION_BEFORE_CRITERIA("transition.before.criteria", WorkFlowConfig.WorkFlowType.PRE_RULES,"request"),
        TRANSITION_DURING_MANDATORY("transition.during.mandatory", WorkFlowConfig.WorkFlowType.PRE_RULES,"request"),
        TRANSITION_DURING_OPTIONAL("transition.during.optional", WorkFlowConfig.WorkFlowType.PRE_RULES,"request"),
        SDP_ACTION("sdp_action", WorkFlowConfig.WorkFlowType.POST_RULES,"request"),
        ACTION_PROPERTIES("action_properties", WorkFlowConfig.WorkFlowType.POST_RULES,"request");
        /**
         * Lookup table from forStr to constant, filled by the static block below and wrapped as
         * unmodifiable.
         */
        private static final Map<String, ForEnum> FOR_STR_MAP;
        public final String forStr;
        public final String udfType;
        public final String module;
        public final WorkFlowConfig.WorkFlowType workFlowType;

        public Boolean isCriteriaMetaInfo() {
            return isCriteriaMetaInfo;
        }

        public Boolean isFieldUpdateMetaInfo() {
            return isFieldUpdateMetaInfo;
        }

        public Boolean includeIncidentUDF() {
            return udfType.equals("incident") || udfType.equals("all");
        }
        public Boolean includeServiceUDF() {
            return udfType.equals("service") || udfType.equals("all");
        }

        /**
         * True for each of the three udfType values the constants use, so every current constant
         * returns true.
         */
        public Boolean includeAllUDF() {
            return udfType.equals("service") || udfType.equals("all") || udfType.equals("incident");
        }
        /**
         * Called from both constructors. Instance field initializers run before any constructor
         * body, so the FALSE defaults declared below are already in place and the TRUE set here is
         * not overwritten.
         */
        private void processOperation(){
            // For example, "transition.before.criteria" sets the criteria flag,
            // "request_timer_stage.field_update" sets the field update flag, and "sdp_action" sets
            // neither.
            if(this.forStr.endsWith("criteria")){
                this.isCriteriaMetaInfo = Boolean.TRUE;
            }
            else if(this.forStr.endsWith("field_update")){
                this.isFieldUpdateMetaInfo = Boolean.TRUE;
            }
        }
        private Boolean isCriteriaMetaInfo = Boolean.FALSE;
        private Boolean isFieldUpdateMetaInfo = Boolean.FALSE;
        static {
            Map<String, ForEnum> tempMap = new HashMap<>();
            for (ForEnum value : ForEnum.values())
                tempMap.put(value.forStr, value);
            FOR_STR_MAP = Collections.unmodifiableMap(tempMap);
        }


        ForEnum(String forStr, WorkFlowConfig.WorkFlowType workFlowType,String module){
            this.forStr = forStr;
            this.udfType = "all";
            this.workFlowType = workFlowType;
            this.module = module;
            this.processOperation();
        }
        ForEnum(String forStr, String udfType,WorkFlowConfig.WorkFlowType workFlowType,String module){
            this.forStr = forStr;
            this.udfType = udfType;
            this.workFlowType = workFlowType;
            this.module = module;
            this.processOperation();
        }
        /**
         * Returns null for any string not registered by a constant.
         */
        public static ForEnum getValueForString(String forStr){
            return FOR_STR_MAP.getOrDefault(forStr,null);
        }
        
    }
    
    /**
     * Filters the cached approval data in memory. ApprovalLevel rows are picked by their position
     * relative to the current level, then ApprovalDetails rows by those level ids and, unless the
     * name contains "all", by status. Rows marked ISDELETED are skipped. When a name holds several
     * position fragments, the later check wins, so "current" overrides "succeeding", which
     * overrides "preceding".
     */
    @SuppressWarnings("unchecked")
    private List getApproverIds(String placeHolder, int status, int lId, DataObject approvalDO) throws DataAccessException {
        List approverIds = new ArrayList();
        Criteria crit = null;
        if (placeHolder.contains("preceding"))
            crit = new Criteria(Column.getColumn("ApprovalLevel", "level"), lId, QueryConstants.LESS_THAN);
        if (placeHolder.contains("succeeding"))
            crit = new Criteria(Column.getColumn("ApprovalLevel", "level"), lId, QueryConstants.GREATER_THAN);
        if (placeHolder.contains("current"))
            crit = new Criteria(Column.getColumn("ApprovalLevel", "level"), lId, QueryConstants.EQUAL);
        
        Iterator iterator = null;
        ArrayList<Long> approvalLevelIds = new ArrayList<>();
        Row row;
        
        iterator = approvalDO.getRows("ApprovalLevel", crit);
        while (iterator.hasNext()) {
            row = (Row) iterator.next();
            approvalLevelIds.add(row.getLong("id"));
        }
        // No approval level matched the position, so there are no approvers to look up.
        if(approvalLevelIds.size() == 0) {
            return approverIds;
        }
        Long[] approvalIds = approvalLevelIds.toArray(new Long[approvalLevelIds.size()]);
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalIds, QueryConstants.IN);
        if (!placeHolder.contains("all")) {
            Criteria criteria1 = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), status, QueryConstants.EQUAL);
            Criteria criteria2 = criteria.and(criteria1);
            iterator = approvalDO.getRows("ApprovalDetails", criteria2);
        }
        else
        iterator = approvalDO.getRows("ApprovalDetails", criteria);
        while (iterator.hasNext()) {
            row = (Row) iterator.next();
            if (!row.getBoolean("ISDELETED"))
                approverIds.add((Long) row.get("APPROVERID"));
        }
        return approverIds;
    }
    
    /**
     * Overload for callers that are not preparing script input. It delegates with
     * isScriptInputAction false.
     */
    public void handleBackwardCompatibility(ExternalActionExecutorData externalActionExecutorData, WorkFlowConfig.ActionType actionType, JSONObject returnJSON, JSONObject entityJSON) throws Exception{
        handleBackwardCompatibility(externalActionExecutorData, actionType, returnJSON, entityJSON, false);
    }
    
    /**
     * Converts request payloads between the old and new custom-field layouts, but only when the
     * REQUEST_BACKWARD_COMPATIBILITY flag is on and isBackwardCompatibilityRequired agrees.
     * Outgoing data (no returnJSON, or script input) is either converted back to the new layout
     * when flagged, or converted to the old layout together with the diff. Incoming script results
     * have the request entries of UPDATE operations converted to the new layout.
     */
    public void handleBackwardCompatibility(ExternalActionExecutorData externalActionExecutorData, WorkFlowConfig.ActionType actionType, JSONObject returnJSON, JSONObject entityJSON,boolean isScriptInputAction) throws Exception{

        if(!HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("REQUEST_BACKWARD_COMPATIBILITY","IS_REQUIRED" ) ||
           !isBackwardCompatibilityRequired(externalActionExecutorData, actionType, isScriptInputAction, returnJSON)){
            return;
        }
        

        if (returnJSON == null || isScriptInputAction) {
            // Convert_To_New_Format is set by isBackwardCompatibilityRequired. It is consumed and
            // removed here, and parent_module is set to "request" so later checks see the
            // converted state.
            if (externalActionExecutorData != null && externalActionExecutorData.getAdditionalProps().get("Convert_To_New_Format")!=  null) {
                WorkOrderAPIUtil.getInstance().transformToNewUDFFormat(externalActionExecutorData.getDataJSON());
                
                if("request".equals(externalActionExecutorData.module) && externalActionExecutorData.getDiffJSON() != null
                        && externalActionExecutorData.getDiffJSON().has("new") && 
                        externalActionExecutorData.getDiffJSON().get("old") instanceof JSONObject &&
                        !externalActionExecutorData.getDiffJSON().getJSONObject("old").isEmpty()) {
                    handleBackwardCompatibilityForDiff(externalActionExecutorData, true);
                }
                externalActionExecutorData.getAdditionalProps().remove("Convert_To_New_Format");
                externalActionExecutorData.getAdditionalProps().put("parent_module", "request");
                return;
            }

            // Custom functions get the old JSON converted on a new object holding its top-level
            // keys, which is then set back on the executor data.
            if (WorkFlowConfig.ActionType.CUSTOM_FUNCTION.equals(actionType) && externalActionExecutorData != null && externalActionExecutorData.getOldJSON() != null) {
                JSONObject tempOldJSON = new JSONObject();
                externalActionExecutorData.getOldJSON().keySet().forEach(key->{
                    tempOldJSON.put(key, externalActionExecutorData.getOldJSON().opt(key));
                });
                WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(tempOldJSON);
                externalActionExecutorData.setOldJSON(tempOldJSON);
            }
            if (actionType != null && externalActionExecutorData != null)
            {
                JSONObject diffJSON = externalActionExecutorData.getDiffJSON();
                // The diff is converted only when both sides are present and "old" is a non-empty
                // object.
                if ("request".equals(externalActionExecutorData.module) && diffJSON != null && !diffJSON.isEmpty()
                        && diffJSON.has("old") && diffJSON.has("new")
                        && diffJSON.get("old") instanceof JSONObject
                        && !diffJSON.getJSONObject("old").isEmpty())
                {
                    handleBackwardCompatibilityForDiff(externalActionExecutorData, false);
                }
            }
            
            // Without executor data, the given entity JSON is converted instead.
            WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(externalActionExecutorData != null ? externalActionExecutorData.getDataJSON() : entityJSON);

            if (isScriptInputAction) {
                // Marks the executor data as converted. isBackwardCompatibilityRequired requires
                // Bean_Format to be absent for script input, so a repeated call does nothing.
                externalActionExecutorData.getAdditionalProps().put("Bean_Format", "V3");
            }

        } else {
            // Results wrapped in an "output" object are unwrapped before operations are read.
            returnJSON = returnJSON.has("output")&&returnJSON.opt("output") instanceof JSONObject ? returnJSON.getJSONObject("output") : returnJSON;
            if( !returnJSON.isNull("operation")) {
                JSONArray operations = returnJSON.getJSONArray("operation");
                // The loop stops at the first entry that is not a JSON object instead of skipping
                // it; the inner loop below does the same.
                for (int i=0; i<operations.length() && operations.get(i) instanceof JSONObject; i++){
                    Boolean isUpdateAction = operations.getJSONObject(i).has("OPERATIONNAME")&&"UPDATE".equalsIgnoreCase(operations.getJSONObject(i).getString("OPERATIONNAME"));
                    if(isUpdateAction && !operations.getJSONObject(i).isNull("INPUT_DATA")){
                        JSONArray requests = operations.getJSONObject(i).getJSONArray("INPUT_DATA");
                        for(int j =0; !JSONObject.NULL.equals(requests) && j<requests.length() && requests.get(j) instanceof JSONObject; j++){
                            // Only entries carrying a "request" key are converted; other update
                            // inputs are left as they are.
                            if (requests.getJSONObject(j).has("request")) {
                                WorkOrderAPIUtil.getInstance().transformToNewUDFFormat(requests.getJSONObject(j));
                            }
                        }

                    }
                }	

            }
        }
    }
    
    /**
     * For scripts, the answer depends on whether the script file contains the
     * $COMPLETE_V3_0_JSON_FILE marker and on parent_module. Script input with the marker and
     * parent_module other than "request" sets the reverse-conversion flag and returns true. No
     * marker, parent_module "request" and no Bean_Format also returns true. Custom functions need
     * conversion unless on the latest version, and null executor data counts as needing it. Other
     * action types return false.
     */
    public boolean isBackwardCompatibilityRequired(ExternalActionExecutorData externalActionExecutorData, WorkFlowConfig.ActionType actionType, boolean isScriptInputAction,JSONObject returnJSON) throws Exception{
        if(WorkFlowConfig.ActionType.SCRIPT.equals(actionType)) {
            String fileContent = CommonUtil.getInstance().getExecutorFileContent(externalActionExecutorData.scriptName);
            // A missing script file is treated as empty text, which never contains the marker.
            fileContent = fileContent == null ? "" : fileContent;
            boolean isReverseConversionNeeded = isScriptInputAction && fileContent.contains("$COMPLETE_V3_0_JSON_FILE") && !"request".equals(externalActionExecutorData.getAdditionalProps().get("parent_module"));
            if(isReverseConversionNeeded) {
                externalActionExecutorData.getAdditionalProps().put("Convert_To_New_Format", true);
            }
            return (isScriptInputAction || returnJSON != null)
                    && ((!fileContent.contains("$COMPLETE_V3_0_JSON_FILE") && "request".equals(externalActionExecutorData.getAdditionalProps().get("parent_module"))) || isReverseConversionNeeded)
                    && (!isScriptInputAction || null == externalActionExecutorData.getAdditionalProps().get("Bean_Format"));
        }else if(WorkFlowConfig.ActionType.CUSTOM_FUNCTION.equals(actionType)){
            return externalActionExecutorData == null || !CustomFunctionUtil.IsCFLatestVersion(externalActionExecutorData.customFunctionID);
        }
        return false;
    }
    
    /**
     * Finds the request object inside the data, unwrapping approval_level and then request, to
     * read its template. For old-layout conversion the template is attached to both diff sides
     * before converting and removed afterwards. udf_fields, and resources when present on both
     * sides, are dropped when empty on both.
     */
    public void handleBackwardCompatibilityForDiff(ExternalActionExecutorData externalActionExecutorData, boolean convertToNewFormat) throws Exception {
        JSONObject dataJSON = externalActionExecutorData.getDataJSON();
        dataJSON =dataJSON.has("approval_level") && dataJSON.opt("approval_level") instanceof JSONObject ? dataJSON.optJSONObject("approval_level") : dataJSON;
        dataJSON =dataJSON.has("request") && dataJSON.opt("request") instanceof JSONObject ? dataJSON.optJSONObject("request") : dataJSON;
        if(convertToNewFormat) {
            WorkOrderAPIUtil.getInstance().transformToNewUDFFormat(externalActionExecutorData.getDiffJSON().getJSONObject("new"));
            WorkOrderAPIUtil.getInstance().transformToNewUDFFormat(externalActionExecutorData.getDiffJSON().getJSONObject("old"));
        }
        else {
            
            WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(externalActionExecutorData.getDiffJSON().getJSONObject("new").put("template", dataJSON.getJSONObject("template")));
            WorkOrderAPIUtil.getInstance().transformToOldUdfFormat(externalActionExecutorData.getDiffJSON().getJSONObject("old").put("template", dataJSON.getJSONObject("template")));
            
            JSONObject tempDiffJSON = externalActionExecutorData.getDiffJSON();
            if(tempDiffJSON.getJSONObject("new").getJSONObject("udf_fields").isEmpty() && tempDiffJSON.getJSONObject("old").getJSONObject("udf_fields").isEmpty()) {
                tempDiffJSON.getJSONObject("new").remove("udf_fields");
                tempDiffJSON.getJSONObject("old").remove("udf_fields");
            }
            if(tempDiffJSON.getJSONObject("new").has("resources") && tempDiffJSON.getJSONObject("old").has("resources") && tempDiffJSON.getJSONObject("new").getJSONObject("resources").isEmpty() && tempDiffJSON.getJSONObject("old").getJSONObject("resources").isEmpty()) {
                tempDiffJSON.getJSONObject("new").remove("resources");
                tempDiffJSON.getJSONObject("old").remove("resources");
            }
            tempDiffJSON.getJSONObject("new").remove("template");
            tempDiffJSON.getJSONObject("old").remove("template");
        }
    }
    /**
     * Timers other than simple ones are counted by the base method. For simple timers it counts
     * RequestTimerAction rows matching crit. On update, the timer's own rows are excluded so it
     * does not count itself.
     */
    @Override
    public int getTimerActionCount(TimerBean timerBean, APIRequest apiRequest,Criteria crit) throws Exception {

        if(!timerBean.isSimpleTimer()) {
            return super.getTimerActionCount(timerBean, apiRequest, crit);
        }

        if (apiRequest.operation == EntityOperation.UPDATE) {
            Criteria timerIdCriteria = new Criteria(Column.getColumn("RequestTimerAction", "TIMERID"), timerBean.getId(), QueryConstants.NOT_EQUAL);
            crit = crit != null ? crit.and(timerIdCriteria) : timerIdCriteria;
        }

        int timerCount = 0;
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestTimerAction"));
        // The COUNT column is aliased back to TIMERID so the single result row can be read by that
        // name.
        Column col = Column.getColumn("RequestTimerAction", "TIMERID").count();
        col.setColumnName("TIMERID");
        col.setTableAlias("RequestTimerAction");
        query.addSelectColumn(col);
        if (crit != null) {
            query.setCriteria(crit);
        }
        DataObject obj = DataAccessUtil.getInstance().get(query);
        if (obj.containsTable("RequestTimerAction")) {
            timerCount = obj.getRow("RequestTimerAction").getInt("TIMERID");
        }
        return timerCount;
    }
    
    /**
     * After the base sets its transients, a work order transient object marked as an internal API
     * call is stored. It replaces any value the base put under the same key.
     */
    @Override
    public void setModuleTransient(HashMap transientMap, SDPActionDispatcher.SDPInvokeActionDetail sdpInvokeActionDetail) {
        super.setModuleTransient(transientMap, sdpInvokeActionDetail);
        WorkOrderTransientObject workOrderTransientObject = new WorkOrderTransientObject();
        workOrderTransientObject.setIsInternalAPICall(true);
        transientMap.put("WORKORDER_TRANSIENT_OBJECT", workOrderTransientObject);

    }
    
    /**
     * These request fields are never offered as module properties. Any other field is decided by
     * the base implementation.
     */
    @Override
    public boolean includeFieldAsModuleProperty(Field field, Field holder, String xPath) {
        ArrayList<String> restrictedFields = new ArrayList<>();
        restrictedFields.add("associated_solution_ids");
        restrictedFields.add("add_to_linked_requests");
        restrictedFields.add("sla");
        restrictedFields.add("service_sla");
        restrictedFields.add("department");
        restrictedFields.add("primary_asset");
        restrictedFields.add("on_behalf_of");
        restrictedFields.add("maintenance");
        restrictedFields.add("time_elapsed");
        restrictedFields.add("response_time_elapsed");
        restrictedFields.add("resources");
        restrictedFields.add("email_to");
        restrictedFields.add("email_cc");
        restrictedFields.add("total_unassigned_time");
        restrictedFields.add("onhold_time");
        restrictedFields.add("age_after_violation");
        restrictedFields.add("age_after_sla_response_violation");
        if(restrictedFields.contains(field.getName())){
            return false;
        }
        return super.includeFieldAsModuleProperty(field, holder, xPath);
    }
    
    /**
     * In the "transition.before.criteria" context, only the ticket_owner and group_members
     * placeholders are allowed. That list is ANDed with the base criteria, or used alone when the
     * base returns null.
     */
    @Override
    public Criteria getPlaceHolderCriteria() {
        ArrayList<String> allowed_list = new ArrayList<>();
        Criteria criteria =  super.getPlaceHolderCriteria();
        APIRequest apiRequest  = APIContext.getAPIRequest() ;
        if(apiRequest.inputData !=null && "workflow".equals(apiRequest.inputData.getContextParam())){
        Criteria placholderCrit = new Criteria(Column.getColumn("PlaceHolders", "NAME"), allowed_list.toArray(), QueryConstants.IN);
        criteria = (criteria != null) ? criteria.and(placholderCrit) : placholderCrit;
        }
        if(apiRequest.inputData !=null && "transition.before.criteria".equals(apiRequest.inputData.getContextParam())){
            allowed_list.add("ticket_owner");
            allowed_list.add("group_members");
            Criteria placholderCrit = new Criteria(Column.getColumn("PlaceHolders", "NAME"), allowed_list.toArray(), QueryConstants.IN);
            criteria = (criteria != null) ? criteria.and(placholderCrit) : placholderCrit;
        }
        return criteria;
    }
    
    /**
     * Reads the notification content id from approval notification row 1. Returns null when the
     * row is missing or when the lookup throws (logged).
     */
    public Long getGlobalApprovalNotificationTemplate() {
        try {
            Row notificationRow = RequestMLAUtil.getInstance().getApprovalNotificationRow(1);
            if (notificationRow == null) {
                return null;
            }
            return notificationRow.getLong("NOTIFICATIONCONTENTID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
        return null;
    }
    
    /**
     * Module ids of the request's note, notification, approval and approval level sub-modules,
     * always in that order.
     */
    protected Long[] getExtendedModulesForWF() throws Exception {
        Long requestNoteId = WorkFlowRuleUtil.getModuleId("request_note");
        Long requestNotificationId = WorkFlowRuleUtil.getModuleId("request_notification");
        Long requestApprovalId = WorkFlowRuleUtil.getModuleId("request_approval");
        Long requestApprovalLevelId = WorkFlowRuleUtil.getModuleId("request_approval_level");
        Long[] extModules = {requestNoteId, requestNotificationId, requestApprovalId,requestApprovalLevelId};
        return extModules;
    }

    /**
     * Appends ", Type - Incident" for module_type "incident_request" and ", Type - Service" for
     * any other non-empty value. An absent or empty module_type adds nothing.
     */
    protected static void modifySystemLogForWFGroup(EntityBeanObject resultJSON, StringBuffer resultStr, EntityOperation operation, String groupType) {
        if (resultJSON.has("module_type") && !resultJSON.optString("module_type").equals("") && resultJSON.optString("module_type") != null) {
            resultStr.append(", Type - " + ("incident_request".equals(resultJSON.optString("module_type")) ? "Incident" : "Service"));
        }
    }

    private static void modifySystemLogForWFRule(EntityBeanObject resultJSON, StringBuffer resultStr, EntityOperation operation, String ruleType) {
        if (resultJSON.has("module_type") && !resultJSON.optString("module_type").equals("") && resultJSON.optString("module_type") != null) {
            resultStr.append(", Type - " + ("incident_request".equals(resultJSON.optString("module_type")) ? "Incident" : "Service"));
        }
    }

    /**
     * When the site field of an SDP action is being validated and a template id is set, the id is
     * passed to the list call as the transient "sdp_action_template_id". This applies only to a
     * non-system user who is a portal requester.
     */
    public void modifyHrefBuilderForActionValidation(InternalAPICallDetail.GetListAPICallBuilder builder, Field apiField, Field originalField, Object fieldValue, JSONObject metaObject) throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
        if("site".equals(originalField.getName()) && transObj.getTemplateIDForSDPActionOperation() != null &&
           !ServiceDeskUtil.getInstance().isSystemUserInAPI() &&
           MDHUsers.getInstance().isPortalRequester(apiRequest.userId)) {
            builder.setTransientValue("sdp_action_template_id", transObj.getTemplateIDForSDPActionOperation());
        }
    }
    
    /**
     * For add_request, status stays mandatory only for users with HelpdeskConfig, or with all four
     * roles for stop timer, resolve, close and cancel. Otherwise its flag is set false.
     * service_approvers, when present, is always made non-mandatory.
     */
    @Override
    public void setAllowedFieldsForSDPActionOperation(String fieldName, Object fieldValue, Entity fieldModule,WFActionTransientObject actionTransientObject,JSONObject fieldMeta) throws Exception {
        super.setAllowedFieldsForSDPActionOperation(fieldName, fieldValue, fieldModule, actionTransientObject, fieldMeta);
        String sdpActionOperation = actionTransientObject.getSdpActionOperation();
        HashMap<String,Boolean> allowedFieldsVsMandateMap = actionTransientObject.getAllowedFieldsForSDPActionOperation();
        if("add_request".equals(sdpActionOperation)){
            if(allowedFieldsVsMandateMap.containsKey("status") && allowedFieldsVsMandateMap.get("status") &&
               !ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig") &&
               !(ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("DisablingStopTimer") &&
                 ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ResolvingRequest") &&
                 ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ClosingRequest") &&
                 ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("CancelRequest"))){
               allowedFieldsVsMandateMap.put("status", false);
            }
        }
        if(allowedFieldsVsMandateMap.containsKey("service_approvers")) {
            allowedFieldsVsMandateMap.put("service_approvers", false);
        }
    }
    
    /**
     * "imported" may only be combined with "created", and deprecated events must be chosen all
     * alone or not at all. ["created", "imported"] passes, while ["approval_approved", "created"]
     * throws 4001. The "imported" check is case-sensitive, but the deprecated check lowercases
     * names first.
     */
    @Override
    public void validateEvents(ArrayList<String> eventNames, WFRuleBean currentBean) throws SDPAPIException {
        if(eventNames.contains("imported") && !eventNames.stream().allMatch(e -> e.equals("imported") || e.equals("created"))) {
            throw new SDPAPIException("invalid.event.selection.for.imported", 4001,"events");
        }        
        ArrayList<String> deprecatedEvents = new ArrayList<>();
        deprecatedEvents.add("approval_approved");
        deprecatedEvents.add("approval_rejected");
        deprecatedEvents.add("reply_received");

        if(eventNames.stream().map(String::toLowerCase).anyMatch(deprecatedEvents::contains) &&
          !eventNames.stream().map(String::toLowerCase).allMatch(deprecatedEvents::contains)){
            throw new SDPAPIException(4001,"events");
        }
        super.validateEvents(eventNames, currentBean);
    }
    
    /**
     * request and request_task entities default to showing completed and overdue items. For
     * request, showAssociations is also set when the workflow's own module is request. A config
     * from the database is changed in place rather than copied.
     */
    @Override
    public JSONObject getSDPActionEntityDefaultConfig(SDModule moduleDetail, boolean isWebTabCustomModule, Long wfModuleId, JSONObject configFromDB) throws Exception {
        String entityName = moduleDetail.getName();
        if("request".equals(entityName) || "request_task".equals(entityName)) {
            JSONObject config = configFromDB != null ? configFromDB : new JSONObject();
            config.put("showCompleted", true).put("showOverDue", true);
            if("request".equals(entityName)) {
                APIRequest apiRequest = APIContext.getAPIRequest();
            
                if(apiRequest != null && apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {
                    JSONObject inputData = apiRequest.inputData.getInputJSON();
                    if(inputData.has("module") && inputData.getJSONObject("module") != null) {
                        String wfModule = inputData.getJSONObject("module").getString("name");
                        if("request".equals(wfModule)) {
                            config.put("showAssociations", true);
                        }
                    }
                }
            }
            return config;
        }
        return super.getSDPActionEntityDefaultConfig(moduleDetail, isWebTabCustomModule, wfModuleId, configFromDB);
    }
    
    /**
     * In the service desk build, puts the default request template of the target portal on a
     * request operation. The target portal is switched in only when it differs from the current
     * one, and the finally block always restores the source portal.
     */
    public void transformDefaultSDPActionOperation(SDModule sdModule, EntityBeanObject entityOperationJSON) throws Exception {
        if("request".equals(sdModule.getName()) && ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
            Long targetPortalID = APIContext.getAPIRequest().inputData.getInputJSON().getLong("target_portal");
            Long sourcePortalID = MDHThreadLocal.getHelpdesk();
            boolean isOperationForSamePortal = sourcePortalID.equals(targetPortalID);
            try {
                if(!isOperationForSamePortal){
                    MDHThreadLocal.setHelpdeskId(targetPortalID);
                    APIContext.storeCurrentPortal(targetPortalID.toString());
                }
                // The bridge class is loaded by name through reflection and instantiated on each
                // call.
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                Long defaultTemplateID = sdpBridge.getDefaultTemplateID();
                // Technicians always get the default template. Other users get it unless
                // DISABLE_DEFAULT_REQUEST_TEMPLATE is "true" for SSP.
                boolean isDefaultTemplateAvailable = ServiceDeskUtil.getInstance().isTechnician() || !"true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_DEFAULT_REQUEST_TEMPLATE", "SSP"));

                if(defaultTemplateID != null && isDefaultTemplateAvailable) {
                    entityOperationJSON.put("template", new JSONObject().put("id", defaultTemplateID).put("name", "Default Request"));
                }

            } finally {
                MDHThreadLocal.setHelpdeskId(sourcePortalID);
                APIContext.storeCurrentPortal(sourcePortalID.toString());
            }
        }
    }
    
    /**
     * For actions being removed, collects the SLAs used by their SLA-update actions. It
     * bulk-deletes the service template SLA associations of the SLAs no rule still uses. The
     * isFromBR transient marks the call as coming from business rules. Any exception is logged and
     * swallowed.
     */
    public void deleteDependentActions(List<Long> actionIds) {
        try {
        SelectQuery slaQuery = new SelectQueryImpl(Table.getTable("RequestWFSLAUpdateAction"));
        slaQuery.addSelectColumn(Column.getColumn("RequestWFSLAUpdateAction", "*"));
        Criteria slaCrit = new Criteria(Column.getColumn("RequestWFSLAUpdateAction", "ACTIONID"), actionIds.toArray(),QueryConstants.IN);
        slaQuery.setCriteria(slaCrit);
        DataObject slaDO = DataAccessUtil.getInstance().get(slaQuery);
        List<Long> slaIdsToBeRemoved = new ArrayList<>();
        if (slaDO.containsTable("RequestWFSLAUpdateAction")) {
            Iterator itr = slaDO.getRows("RequestWFSLAUpdateAction");
            while (itr.hasNext()) {
                Row slaRow = (Row) itr.next();
                slaIdsToBeRemoved.add(slaRow.getLong("SLAID"));
            }
        }
        if(!slaIdsToBeRemoved.isEmpty()){
            HashMap<Long, Integer> associatedRules = ServiceCatalogUtil.getInstance().getAssociatedRulesCount(slaIdsToBeRemoved);
            slaIdsToBeRemoved.removeAll(associatedRules.keySet());    //SLAs still associated with other rules are kept, not deleted
        }
        
        
        HashMap transientObj = new HashMap();
        transientObj.put("isFromBR", "true");
        
        if(!slaIdsToBeRemoved.isEmpty()){
            SDPAPIUtil.invokeBulkDelete("service_template_sla_association", 
                                        ServiceTemplateUtil.getInstance().getServiceSlaIds(slaIdsToBeRemoved).toArray(new Long[0]), 
                                        null, 
                                        APIContext.getAPIRequest().userId, 
                                        false, 
                                        false, 
                                        false, 
                                        transientObj, 
                                        false);
        }
        }catch (Exception e){
            logger.log(Level.SEVERE,"Exception occurred while deleting dependent actions",e);
        }
    }
    
    /**
     * Only users holding CommonRequestConfig may run SDP action operations. A failed role check
     * also denies access.
     */
    public boolean isAuthorizedForSDPActionOperations()
    {
        try
        {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig"))
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
