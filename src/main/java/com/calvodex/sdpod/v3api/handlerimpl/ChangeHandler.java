/*
 * Serves the change module and its sub-entities through the generic entity API by overriding
 * DefaultEntityHandler hooks for operation routing, authorization, metadata, links, list filters,
 * history and trash. Most change-specific decisions go to stage handlers (CMBaseHandler) and stage
 * listeners (CMBaseListener), looked up by stage internal name such as "Submission", "Planning",
 * "Release", "Close" or "common". isAuthorized builds a merged bean and the set of fields the user
 * changed, then picks one stage handler or runs stage-wise authorization over the template's
 * per-stage field lists. Steps share state through the request's transient values
 * (USER_GIVEN_STAGES, CHANGE_DO, OLD_CHANGE_DO, FILTER_SELECT_QUERY, IsTrashed_<id> and others),
 * so some hooks depend on earlier hooks having run on the same request.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.TabResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.util.ChangeAPIConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.handler.CMCloseHandler;
import com.calvodex.servicedesk.changes.handler.CMCommonHandler;
import com.calvodex.servicedesk.changes.handler.CMReleaseHandler;
import com.calvodex.servicedesk.changes.handler.CMSubmissionHandler;
import com.calvodex.servicedesk.changes.listener.CMBaseListener;
import com.calvodex.servicedesk.changes.listener.CMCommonListener;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeTrashDeleteUtil;
import com.calvodex.servicedesk.customfilter.module.ChangeModuleCustomFilter;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.utils.SDConfigurationUtil;
import com.calvodex.servicedesk.utils.TechQueueMappingUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves the Entity passed to the constructor; the inherited field entity, used by
 * the history, filter and trash code below, refers to it. Overrides either post-process the base
 * result or replace it for change-specific cases.
 */
public class ChangeHandler extends DefaultEntityHandler {
    private static final Logger LOGGER = Logger.getLogger(ChangeHandler.class.getName());
    /**
     * Shared singletons set once in the static block below; every instance and every request uses
     * the same objects.
     */
    private static AccessTheChange acChange;
    private static ServiceDeskUtil sdUtil;
    private static ChangeODAPIUtil chgODUtil;
    private static ChangeTemplateODAPIUtil chgTpltUtil;
    private static ChangeAdminODAPIUtil chgAdminODUtil;
    /**
     * Instance maps copied from chgODUtil when the handler is constructed; several methods below
     * fetch the stage handlers or listeners again through ChangeODAPIUtil.getInstance() at call
     * time instead of using these fields.
     */
    private final HashMap<String, CMBaseHandler> stageHandlerMap = chgODUtil.getStageHandlers();
    private final HashMap<String, CMBaseListener> stageListenerMap = chgODUtil.getStageListeners();

    /**
     * Runs once when the class loads, which always precedes the field initializers above that read
     * chgODUtil. An exception is logged with its message only and class loading continues.
     */
    static
    {
        try
        {
            acChange = AccessTheChange.getInstance();
            sdUtil = ServiceDeskUtil.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
            chgAdminODUtil = ChangeAdminODAPIUtil.getInstance();
            chgTpltUtil = ChangeTemplateODAPIUtil.getInstance();
        }catch(Exception ex)
        {
            LOGGER.log(Level.SEVERE,"Error getting instance of utils {0}",ex.getMessage());
        }
    }
    public ChangeHandler(Entity entity) throws Exception {
        super(entity);
    }

    /**
     * Handles convenience operations on changes
     * @param apiRequest Change API Request
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {
        // Null for plain CRUD requests; then neither the stage map lookup nor the filter branches
        // match and the request goes to the base handler.
        String convenienceOperation = apiRequest.convenienceOperationName;
        // Maps a convenience operation name to the key of the stage handler that owns it, so
        // stage-specific operations bypass the generic handler entirely.
        HashMap<String,String> convOpToHandlerMap = ChangeODAPIUtil.getStageSpecificConvOps();
        // Stage-specific operations are checked first, then the two custom-filter operations; each
        // of these returns at once and therefore never reaches the user-audit logging below.
        if(convenienceOperation!=null && convOpToHandlerMap.containsKey(convenienceOperation))
        {
            LOGGER.log(Level.INFO, "Handling Convenience Operation: {0}", new Object[]{convenienceOperation});
            String convOpStageHandler = convOpToHandlerMap.get(convenienceOperation);
            // Example: if the map sends an operation to "Close", the Close entry of
            // stageHandlerMap receives the request and the operation name and its APIResult is
            // returned unchanged.
            return stageHandlerMap.get(convOpStageHandler).handleconvenienceOperation(apiRequest, convenienceOperation);
        }
        else if( "set_filter".equals(convenienceOperation) ) {
            return ChangeModuleCustomFilter.handleSetFilterOperation(apiRequest);
        } else if( "get_filter".equals(convenienceOperation) ) {
            return ChangeModuleCustomFilter.handleGetFilterOperation(apiRequest);
        }
        // Every other operation, including plain add, edit, get and delete, runs through the base
        // implementation before the optional audit step.
        APIResult apiResult=super.handleOperation(apiRequest);
        // Rebuilt on each call as an anonymous HashSet subclass; only these four convenience
        // operations are written to the user audit log.
        HashSet<String> forUserAudit = new HashSet<String>()
        {{
            add("move_to_trash");//NO I18N
            add("restore_from_trash");//NO I18N
            add("pickup");//NO I18N
            add("assign");//NO I18N
        }};
        // One audit entry per entity message whose final status is not FAILED; for example a bulk
        // trash of three changes where one fails writes two entries, each with the change id as
        // module_id.
        if(forUserAudit.contains(apiRequest.convenienceOperationName)){
            for(EntityMessages resp : apiResult.er.getMessages()){
                if(resp.getFinalStatus() != MessageType.FAILED){
                    JSONObject userAudit = new JSONObject();
                    userAudit.put("action", apiRequest.convenienceOperationName);
                    userAudit.put("module", "change");
                    userAudit.put("module_id",resp.getEntityId());
                    UserAuditUtil.getInstance().addUserAuditLogs(userAudit, null);
                }
            }
        }
        return apiResult;
    }

    protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
        // Metadata is refused with error 4002 before anything is built when the user has no access
        // to the change module.
        if(!AccessTheChange.getInstance().toAccessChangeModule()){
            throw new SDPAPIException(4002);
        }
        JSONObject metadataJson = new JSONObject();
        // Starts from the module's custom view feature configuration and clears entities_to_share
        // before nesting it.
        JSONObject obj = SDConfigurationUtil.getFeatureConfigurations("change", "custom_views");
        obj.put("entities_to_share", new JSONArray()); //No I18N
        // Produces module_details.features.custom_views with configuration holding the object
        // above and feature.name set to custom_views; modifyCustomViewConfigurationsForModule then
        // adjusts this JSON in place.
        metadataJson.put("module_details", new JSONObject().put("features", new JSONObject().put("custom_views", new JSONObject().put("configuration", obj).put("feature", new JSONObject().put("name", "custom_views")))));
        CustomFilterUtil.getInstance().modifyCustomViewConfigurationsForModule(apiRequest, metadataJson);
        JSONArray links = new JSONArray();
        Long entityID = apiRequest.entityId;
        // The response is wrapped in a TabResponse before getLinks runs, because getLinks builds
        // link objects through apiRequest.er.getLinkAsObject.
        apiRequest.er = new TabResponse(apiRequest, apiRequest.er);
        // Without an entity id, list-view links are produced with no bean; with an id, a temporary
        // bean for that change is loaded so per-record links can be checked against it.
        if(entityID==null){
            links = getLinks(null, apiRequest, null, true,null);
        }
        else{
            links = getLinks(entityID, apiRequest, EntityBeanUtil.getTempObject(apiRequest.entity, entityID), false,null);
        }
        metadataJson.put("_links",links);
        return metadataJson;
    }

    @Override
    protected AllowedValues fillAllowedValueForField(InputData inputData, Long id, Entity entity, Field field, EntityOrRelationshipResponse er, EntityBeanObject thisEntityJSON) throws SDPAPIException {
        // Delegates unchanged to the base implementation.
        return super.fillAllowedValueForField(inputData, id, entity, field, er, thisEntityJSON);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        String entityName = apiRequest.entity.getName();
        LOGGER.log(Level.INFO, "Change Handler Is Authorized called >>> Entity Name: {0}", new Object[]{entityName}); //NO I18N
        // Policy flags that skip authorization, basic validation or mark an import allow
        // everything; the metainfo and allowed-values operations are allowed only when the user
        // can access the change module at all.
        if(apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation || apiRequest.requestPolicy.isImport ||
                (("metainfo".equals(apiRequest.convenienceOperationName) || "allowed_values".equals(apiRequest.convenienceOperationName) || "allowed_values_for_fields".equals(apiRequest.convenienceOperationName) || "udf_allowed_values".equals(apiRequest.convenienceOperationName)) && acChange.toAccessChangeModule())) {
            return true;
        }
        // Sub-requests and the copy-change flow, marked by FROM_COPY_CHANGE in the thread-local,
        // are allowed without the checks below.
        if(apiRequest.isSubRequest() || MDHThreadLocal.getAdditionalInfo("FROM_COPY_CHANGE") != null) {
            return true;
        }
        // Called for its effect on the request and bean before the base role check; its return
        // value is not used here.
        chgODUtil.getParentChangeJSON(apiRequest,eob,Boolean.FALSE);
        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        // When building links, handleLinks decides using only the base result, so the acChange
        // API-operation check on the next statement is not applied on that path.
        if(info.isFromLinks()){
            return handleLinks(info,eob,apiRequest,isAuthorized);
        }
        // Both the generic role check and the change-access check must pass before any stage-level
        // decision is made.
        isAuthorized = isAuthorized && acChange.isAuthorizedForAPIOperation(info,eob,apiRequest);
        // The _links and history operations stop after the generic and access checks; every other
        // operation continues into the entity-specific branches.
        if(isAuthorized && (!"_links".equals(apiRequest.convenienceOperationName) && !"history".equals(apiRequest.convenienceOperationName)) ){
            EntityOperation operation = apiRequest.operation;
            // oldBean is the stored record before this request, taken from the request's authInfo
            // when present; for ADD it is normally absent.
            EntityBeanObject oldBean = (apiRequest.authInfo != null) ? apiRequest.authInfo.oldBean : null;
            EntityBeanObject mergedChangeBean = null;
            // userGivenFields and diffObject start empty or null and are filled per branch;
            // performStageWiseAuthorisation later uses them to pick which stages must approve.
            Set<String> userGivenFields = new HashSet<>();
            Map<String,FieldDiff> diffObject = null;
            Long templateId;
            if(entityName.equals("change")){
                // A permanent DELETE not sent as move_to_trash is rejected with 4017 while
                // deleted_time is still null, so only a change already in the trash can be deleted
                // outright.
                if(operation.equals(EntityOperation.DELETE) && !"move_to_trash".equals(apiRequest.convenienceOperationName) && eob.isNull("deleted_time"))
                {
                    throw new SDPAPIException(4017);
                }
                // Reading a trashed change (deleted_time set) additionally needs the ViewChanges
                // role.
                if(operation.equals(EntityOperation.GET) && eob!=null && !eob.isNull("deleted_time") && !apiRequest.isUserInRole("ViewChanges")){
                    return false;
                }
                // GET, DELETE and restore from trash need no stage check once the generic checks
                // above have passed.
                if( operation.equals( EntityOperation.GET )
                        || operation.equals( EntityOperation.DELETE )
                        || PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH.equals(PreDefaultEntityHandler.DefaultOperations.getOperation(apiRequest.convenienceOperationName))
                ) {
                    return true;
                } else if("upload".equals(apiRequest.convenienceOperationName) || "images".equals(apiRequest.convenienceOperationName)) {
                    if(operation.equals(EntityOperation.ADD)) {
                        return true;
                    }
                    mergedChangeBean = eob;
                    userGivenFields.add("attachments");//NO I18N
                    diffObject = new HashMap<>();
                } else if(operation.equals(EntityOperation.UPDATE)) {
                    // The old bean is cloned and made writable before merging the input, so
                    // oldBean stays unchanged for the diff. Example: input changing only title and
                    // impact gives a diff, and thus userGivenFields, with exactly those two keys.
                    mergedChangeBean=(EntityBeanObject)oldBean.clone();
                    mergedChangeBean.markreadonly(false);
                    mergedChangeBean.merge(eob);
                    diffObject = EntityBeanUtil.getDiff(oldBean, mergedChangeBean);
                    userGivenFields = new HashSet<>(diffObject.keySet());
                }
                // The template id is resolved from the input and old beans; for ADD without a
                // workflow, the template's workflow is copied into both the current input bean and
                // eob so later steps see the same value.
                templateId = chgODUtil.setTransientValueTemplate(eob, oldBean, apiRequest);
                if(operation == EntityOperation.ADD && !eob.has("workflow")){
                    JSONObject templateJSON = chgODUtil.getTemplateTransientValue(templateId, apiRequest);
                    JSONObject change = apiRequest.inputData.getCurrentBeanObject();
                    change.put("workflow",templateJSON.optJSONObject("change_template").optJSONObject("workflow"));
                    eob.put("workflow",templateJSON.optJSONObject("change_template").optJSONObject("workflow"));
                }
                // When the request moves the change to a new status, the status action must be
                // allowed by the common handler; a false result denies the request before any
                // stage check.
                JSONObject statusJSON = chgODUtil.fetchStatusJSONForAuth(eob, diffObject, apiRequest);
                JSONObject stageJSON = statusJSON != null ? statusJSON.optJSONObject("stage") : null;
                if(stageJSON != null) {
                    // fails when the target stage has no internal name
                    stageJSON.getString("internal_name");
                    if(!CMCommonHandler.getInstance().isStatusActionAuthorized(eob, statusJSON))
                        return false;
                }
                // ADD marks all eight stages as user-given and returns true without stage-wise
                // checks; outside the copy-change flow the Submission handler first checks whether
                // the user may set assets.
                if(operation.equals(EntityOperation.ADD))
                {
                    ArrayList<String> userGivenStages = new ArrayList<>(Arrays.asList("Submission" ,"common" ,"Planning" ,"Implementation" ,"Review" ,"Close" ,"UAT" ,"Release"));
                    apiRequest.setTransientValue("USER_GIVEN_STAGES", userGivenStages);
                    if (apiRequest.getTransientValue("COPY_CHANGE") == null) {
                        ((CMSubmissionHandler)stageHandlerMap.get("Submission")).isUserAuthorizedToSetAssets(eob, null);
                    }
                    return true;
                }
                else if((userGivenFields.contains("release_scheduled_start") || userGivenFields.contains("release_scheduled_end")))
                {
                    JSONObject planStage = chgAdminODUtil.getChangeStagesFromInternalNames("Planning").getJSONObject(0);//NO I18N
                    JSONObject releaseStage = chgAdminODUtil.getChangeStagesFromInternalNames("Release").getJSONObject(0);//NO I18N
                    boolean isPlanningAuthorised = stageHandlerMap.get("Planning").isAuthorized(info,planStage,diffObject,mergedChangeBean,apiRequest);
                    if(isPlanningAuthorised)
                        return true;
                    boolean isReleaseAuthorised = stageHandlerMap.get("Release").isAuthorized(info,releaseStage,diffObject,mergedChangeBean,apiRequest);
                    if(isReleaseAuthorised)
                        return true;
                    return false;
                }
            }
            else{
                // Sub-entity branch: parent and grandparent entity names are read null-safely from
                // the navigation info, and the parent change bean replaces the merged bean used by
                // the stage handlers.
                String grandParentEntity = (apiRequest.navigationInfo!=null && apiRequest.navigationInfo.getGrandParentInfo()!=null) ? apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName() : null;
                String parentEntity = (apiRequest.navigationInfo!=null && apiRequest.navigationInfo.getParentEntity()!=null) ? apiRequest.navigationInfo.getParentEntity().getName() : null;
                mergedChangeBean =(EntityBeanObject) chgODUtil.getParentChangeJSON(apiRequest,null, Boolean.TRUE);
                // With no parent change found, media and attachment uploads fall back to the
                // CreateChanges role.
                if( mergedChangeBean==null ){
                    if(entityName.equals("media") || (entityName.equals("attachment") && "upload".equals(apiRequest.convenienceOperationName))) {
                        return apiRequest.isUserInRole("CreateChanges");//NO I18N
                    }
                }
                // Reading media always passes, and the user _total_count operation passes for
                // users who can access the change module.
                if(operation.equals(EntityOperation.GET))
                {
                    if( entityName.equals("media") )
                    {
                        return true;
                    }
                    else if( entityName.equals("user") && "_total_count".equals(apiRequest.convenienceOperationName) && acChange.toAccessChangeModule() ){ //NO I18N
                        return true;
                    }
                }
                // For sub-entities the template comes from the parent change, the diff compares
                // the old bean with the current input, and the change field that this sub-entity
                // maps to is treated as the user-given field.
                templateId = mergedChangeBean.getJSONObject("template").getLong("id");
                diffObject = EntityBeanUtil.getDiff(oldBean,apiRequest.inputData.getCurrentBeanObject());
                Map<String,String> entityToFieldMap = ChangeODAPIUtil.getEntityToFieldMap();
                if(entityToFieldMap != null) {
                    userGivenFields.add(entityToFieldMap.get(entityName));
                }

                // Request and problem associations are authorized by the Planning stage alone.
                if(Arrays.asList("request_caused_by_change","request_initiated_change","change_problem_association").contains(entityName))//NO I18N
                {
                    JSONObject planStage = chgAdminODUtil.getChangeStagesFromInternalNames("Planning").getJSONObject(0);//NO I18N
                    return stageHandlerMap.get("Planning").isAuthorized(info,planStage,diffObject,mergedChangeBean,apiRequest);//NO I18N
                }
                else if(entityName.equals("change_project_association"))//NO I18N
                {
                    // Project associations initiated from a project are checked by the Submission
                    // stage; others by the Implementation stage.
                    Boolean initiatedByProject = (Boolean)apiRequest.getTransientValue("IS_PROJECT_INITIATED");
                    if(initiatedByProject){
                        JSONObject submStage = chgAdminODUtil.getChangeStagesFromInternalNames("Submission").getJSONObject(0);//NO I18N
                        return stageHandlerMap.get("Submission").isAuthorized(info,submStage,diffObject,mergedChangeBean,apiRequest);//NO I18N
                    }
                    else{
                        JSONObject planStage = chgAdminODUtil.getChangeStagesFromInternalNames("Implementation").getJSONObject(0);//NO I18N
                        return stageHandlerMap.get("Implementation").isAuthorized(info,planStage,diffObject,mergedChangeBean,apiRequest);//NO I18N
                    }
                }
                else if(entityName.equals("release_change_association")){
                    JSONObject planStage = chgAdminODUtil.getChangeStagesFromInternalNames("Release").getJSONObject(0);//NO I18N
                    return stageHandlerMap.get("Release").isAuthorized(info,planStage,diffObject,mergedChangeBean,apiRequest);//NO I18N
                }
                else if(entityName.equals("change_downtime")) { 
                    return authorizeDowntime(info,apiRequest,eob,mergedChangeBean,oldBean,diffObject);
                }
                else if(entityName.equals("change_note") || entityName.equals("change_task") || "change_task".equals(parentEntity) || "change_task".equals(grandParentEntity))
                {
                    return true;
                }
                else if("change_descriptive_field".equals(parentEntity)||
                    entityName.equals("change_descriptive_field")
                    )
                {
                    return isAuthorized;
                }
                else if("change_descriptive_field".equals(parentEntity)||"change_attachment_field".equals(parentEntity)||
                        entityName.equals("change_descriptive_field")||
                        entityName.equals("change_attachment_field")
                )
                {
                    return isAuthorized;
                }
            }
            // All remaining cases are decided by the stages whose field lists overlap
            // userGivenFields; that call also records USER_GIVEN_STAGES on success.
            isAuthorized = performStageWiseAuthorisation(info,templateId,eob,diffObject,mergedChangeBean,userGivenFields,apiRequest);
            return isAuthorized;
        }
        return isAuthorized;
    }

    private boolean authorizeDowntime(AuthInfo info, APIRequest apiRequest, EntityBeanObject eob, EntityBeanObject mergedChangeBean, EntityBeanObject oldBean, Map<String,FieldDiff> diffObject) throws Exception {
        boolean isAuthorized = false;
        EntityOperation operation = apiRequest.operation;
        LOGGER.log(Level.INFO, " isAuthorization for change downtime::: "); //NO I18N
        // The stage comes from the parent change bean, so a downtime is judged by the stage its
        // change is currently in.
        JSONObject stageJson = mergedChangeBean.getJSONObject("stage");
        String stageName = stageJson.getString("internal_name");
        // Edits and deletes use the stored time type; adds, with no old bean, use the type from
        // the input.
        String downtime_type = (oldBean!=null) ? oldBean.optString("time_type") : ((eob != null) ? eob.optString("time_type") : null);//NO I18N
        // Adding or deleting a downtime is refused while the change is in the Release stage.
        if( (operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.DELETE)) && stageName.equals("Release") ) {//NO I18N
            return false;
        }
        else if(operation.equals(EntityOperation.GET) || (!"SCHEDULED".equals(downtime_type) && (stageName.equals("Planning") || (stageName.equals("Submission") || stageName.equals("Release")))) ) { //NO I18N

            if( downtime_type != null ){
                apiRequest.setTransientValue("DOWNTIME_TIMETYPE",downtime_type);//NO I18N
            }
            // The list-operation flag is taken from the request's authInfo when present, otherwise
            // from the info passed in, and stored for the stage handlers to read.
            AuthInfo authInfo = apiRequest.authInfo!=null ? apiRequest.authInfo : info;
            apiRequest.setTransientValue("IS_GET_LIST_OPERATION",authInfo.isGetList); //NO I18N

            // Planning is asked first; a DELETE refused by Planning ends here, while other
            // operations fall back to Release unless SKIP_RELEASE_AUTH holds the string "true".
            JSONObject downtimeStage=chgAdminODUtil.getChangeStagesFromInternalNames("Planning").getJSONObject(0);
            isAuthorized =  stageHandlerMap.get("Planning").isAuthorized(info,downtimeStage,diffObject,mergedChangeBean,apiRequest); //NO I18N

            if(operation.equals(EntityOperation.DELETE) && !isAuthorized) { //NO I18N
                return false;
            }
            if(!isAuthorized && !"true".equals(apiRequest.getTransientValue("SKIP_RELEASE_AUTH"))){
                downtimeStage=chgAdminODUtil.getChangeStagesFromInternalNames("Release").getJSONObject(0);
                isAuthorized =  stageHandlerMap.get("Release").isAuthorized(info,downtimeStage,diffObject,mergedChangeBean,apiRequest); //NO I18N
            }

            // The stage JSON that granted access, Planning or Release, is recorded as
            // USER_GIVEN_STAGE for later steps of the request.
            if(isAuthorized){
                apiRequest.setTransientValue("USER_GIVEN_STAGE",downtimeStage);//NO I18N
                LOGGER.log(Level.INFO, "USER_GIVEN_STAGE for downtime in auth ::: {0}", new Object[]{downtimeStage});//NO I18N
            }
            return isAuthorized;
        }
        return false;
    }

    /**
     * Collects the fields that are non editable, including those made non editable by each stage
     * @param eid ID for edit
     * @param ebo Input Entity Bean
     * @param oper operation being performed
     * @return JSONArray of non editable fields
     */
    @Override
    protected JSONArray getNonEditableFields(Long eid, EntityBeanObject ebo, String oper){
        // Starts from the base list; each stage handler receives the accumulated array and returns
        // it, possibly extended, so the result is the combination of all stages' restrictions.
        JSONArray nonEditableFields = super.getNonEditableFields(eid,ebo,oper);

        // Making fields non editable based on stages
        HashMap<String, CMBaseHandler> stageHandlerMap = null;
        try {
            // Fetched fresh rather than from the instance field; a failure here is only logged
            // before the map is iterated.
            stageHandlerMap = ChangeODAPIUtil.getInstance().getStageHandlers();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Error getting instance of stage handlers {0}",e.getMessage());
        }
        // Iteration follows HashMap key order, which is not fixed, so handlers must not rely on
        // running before or after one another.
        Iterator handlerItr= stageHandlerMap.keySet().iterator();
        while(handlerItr.hasNext())
        {
            String stageName=(String) handlerItr.next();
            CMBaseHandler handlerInstance = stageHandlerMap.get(stageName);
            nonEditableFields = handlerInstance.getNonEditableFields(eid,ebo,oper,nonEditableFields);
        }
        return nonEditableFields;
    }

    @Override
    protected JSONArray getLinks(Long eid,APIRequest apiRequest, EntityBeanObject changeBean, boolean forListView,List<String> includeList) throws Exception {
        // Base links come first; without an id or for a trashed change no change-specific links
        // are added or removed.
        JSONArray links = super.getLinks(eid, apiRequest, changeBean,forListView,includeList);
        if (eid == null || isTrashedInstance(changeBean)) {
            return links;
        }
        // A POST link to /changes/{id}/_make_announcement is added for users with the
        // AnnouncementConfig or SDAdmin role.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("AnnouncementConfig")  || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
            JSONObject makeAnnouncementObject = apiRequest.er.getLinkAsObject("make_announcement","/"+"changes"+"/"+changeBean.getId()+"/"+"_make_announcement","post");
            links.put(makeAnnouncementObject);
        }
        // Links are walked with an explicit iterator so copy and delete links can be dropped
        // through linkIter.remove without breaking the walk.
        Iterator linkIter = links.iterator();
        while(linkIter.hasNext()){
           JSONObject linkJSON = (JSONObject) linkIter.next();
            // A PUT close_change link is expanded into separate Close_completed and
            // Close_cancelled links pointing at the same href and method.
            if("close_change".equals(linkJSON.optString("name")) && "put".equals(linkJSON.optString("method"))){
              JSONObject closeStatusObject = null;
              Boolean isCompletedStatusPresent = false;
              Boolean isCanceledStatusPresent = false;
              JSONObject closeStageBean = chgAdminODUtil.getChangeStagesFromInternalNames("Close").getJSONObject(0);
              Long closeStageID = closeStageBean.getLong("id");
              String completedStatusInternalName = "Completed";
              String canceledStatsuInternalName = "Canceled";
              // Asks for the statuses of the Close stage whose internal name is Completed or
              // Canceled, using the status list call for this change as the system user.
              JSONArray childCriteria = new JSONArray().put(new JSONObject().put("field", "internal_name").put("condition", "is").put("values", new JSONArray().put(completedStatusInternalName).put(canceledStatsuInternalName)).put("logical_operator",ChangeAPIConstants.AND));
              JSONObject searchCriteria = new JSONObject().put("field", "stage").put("condition", "is").put("value", closeStageID).put("children", childCriteria);
              JSONObject list_info = new JSONObject().put("start_index", 1).put("search_criteria", searchCriteria);
              APIRequest statusApi =  SDPAPIUtil.invokeListAPICall("change_status", list_info, "/changes/"+eid+"/status", ServiceDeskUtil.getInstance().getSystemUser(), true, false);
              JSONArray statusData= statusApi.result.getResultJSON(EntityOperation.GET).getJSONArray("status");
              // The flags record whether each close status is among the statuses returned for this
              // change; an empty result leaves both false and no close link is added.
              if(!statusData.isEmpty()){
                  for(int i =0 ;i<statusData.length();i++){
                      JSONObject statusDetails = statusData.getJSONObject(i);
                      if(statusDetails.getString("internal_name").equals(completedStatusInternalName)){
                          isCompletedStatusPresent = true;
                      }
                      else if (statusDetails.getString("internal_name").equals(canceledStatsuInternalName)){
                          isCanceledStatusPresent = true;
                      }
                  }
              }
              // The status beans are fetched by internal name so their ids can be compared with
              // the change's current status id.
              JSONObject completedStatusResult = chgAdminODUtil.getChangeStatusJsonFromInternalName(completedStatusInternalName,closeStageBean.getLong("id"));
              JSONObject canceledStatusResult = chgAdminODUtil.getChangeStatusJsonFromInternalName(canceledStatsuInternalName,closeStageBean.getLong("id"));
              JSONObject completedStatusBean = completedStatusResult.getJSONArray("change_statuses").getJSONObject(0);
              JSONObject canceledStatusBean = canceledStatusResult.getJSONArray("change_statuses").getJSONObject(0);
              boolean isCloseCompleted = changeBean.getJSONObject("status").getLong("id") == completedStatusBean.getLong("id");
              boolean isCloseCancelled = changeBean.getJSONObject("status").getLong("id") == canceledStatusBean.getLong("id");
              // Completed is offered unless the change is already completed; Cancelled only when
              // it is neither completed nor cancelled. Example: a change already Canceled with
              // Completed available gets only Close_completed.
              if(!isCloseCompleted && isCompletedStatusPresent){
                  closeStatusObject = apiRequest.er.getLinkAsObject("Close_completed",linkJSON.optString("href"),linkJSON.optString("method"));
                  // The label joins the stage name and the status action name, falling back to the
                  // status name; a stage named Close with no action name and a status named
                  // Completed gives "Close - Completed".
                  String displayName = (completedStatusBean.isNull("action_name")) ? completedStatusBean.getString("name") : completedStatusBean.getString("action_name");
                  closeStatusObject.put("display_name",closeStageBean.getString("name")+" - "+displayName);
                  links.put(closeStatusObject);
              }
              if(!isCloseCancelled && !isCloseCompleted && isCanceledStatusPresent){
                  closeStatusObject = apiRequest.er.getLinkAsObject("Close_cancelled",linkJSON.optString("href"),linkJSON.optString("method"));
                  String displayName = (canceledStatusBean.isNull("action_name")) ? canceledStatusBean.getString("name") : canceledStatusBean.getString("action_name");
                  closeStatusObject.put("display_name",closeStageBean.getString("name")+" - "+displayName);
                  links.put(closeStatusObject);
              }
              // Returns as soon as close_change is handled, so the iterator is not advanced after
              // links.put changed the array and links after it are not checked.
              return links;
            } else if(("copy".equals(linkJSON.optString("name")) && "post".equals(linkJSON.optString("method")))
                    || ("delete".equals(linkJSON.optString("method")) && "delete".equals(linkJSON.optString("name")))) {
                // Copy and delete links are removed when the user is limited to associated sites
                // and the change fails the site check, or else limited to queue groups and the
                // change fails the group check.
                if( ServiceDeskUtil.getInstance().isUserContainsRole("ViewAssociatedSiteData") && !AccessTheChange.getInstance().changeAndUserSiteCheck(eid,ServiceDeskUtil.getInstance().getUserId(),null) ) {
                    linkIter.remove();
                }else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewQueueReq") && !AccessTheChange.getInstance().changeAndUserGroupCheck(eid,ServiceDeskUtil.getInstance().getUserId(),null) ){
                    linkIter.remove();
                }
            }
        }
        return links;
    }

    private boolean performStageWiseAuthorisation(AuthInfo info, Long templateId, EntityBeanObject eob, Map<String, FieldDiff> diffObject, EntityBeanObject mergedChangeBean, Set<String> userGivenFields, APIRequest apiRequest) throws Exception {
        ArrayList<String> userGivenStages = new ArrayList<>();
        // Template properties hold STAGE_WISE_FIELDS, mapping a stage name to its field names, and
        // STAGE_DEFINITION, mapping a stage name to its stage JSON.
        HashMap templateProperties = chgTpltUtil.getTemplateProperties(templateId);
        HashMap stageWiseList = (HashMap) templateProperties.get("STAGE_WISE_FIELDS");
        // The three role fields and stage, status and comment are removed from the Submission list
        // and added to the common list, so changes to them are judged by the common stage; the
        // lists from templateProperties are modified in place.
        ArrayList roles=new ArrayList();
        roles.add("change_requester");
        roles.add("change_manager");
        roles.add("change_owner");
        ArrayList stages=new ArrayList();
        stages.add("stage");
        stages.add("status");
        stages.add("comment");
        ArrayList<String> submission=(ArrayList<String>)stageWiseList.get("Submission");
        submission.removeAll(roles);
        submission.removeAll(stages);
        ArrayList<String> common=(ArrayList<String>)stageWiseList.get("common");
        common.addAll(roles);
        common.addAll(stages);
        HashMap stageMap = (HashMap)templateProperties.get("STAGE_DEFINITION");
        // Stages without a dedicated handler use CMCommonHandler; a stage is skipped when no
        // user-given field is in its list, and every stage is skipped when no fields were given.
        for(Object key:stageMap.keySet())
        {
            String stageName=(String)key;
            JSONObject stage=(JSONObject)stageMap.get(stageName);
            CMBaseHandler stageInstance = stageHandlerMap.getOrDefault(stageName, CMCommonHandler.getInstance());
            ArrayList<String> arrayList=(ArrayList)stageWiseList.get(stageName);
            if(userGivenFields==null || userGivenFields.size()<=0 || Collections.disjoint(arrayList,userGivenFields))
            {
                continue;
            }
            // AUTH_SKIPPED_FIELD lets a stage handler pass a field on: it is added to
            // userGivenFields, so later stages listing it get checked, and cleared; that stage is
            // then not recorded as user-given.
            Boolean permission = stageInstance.isAuthorized(info,stage,diffObject,mergedChangeBean, apiRequest);
            String skippedField = (String) apiRequest.getTransientValue("AUTH_SKIPPED_FIELD");
            if(skippedField!=null){
                userGivenFields.add(skippedField);
                apiRequest.setTransientValue("AUTH_SKIPPED_FIELD",null);
            }else{
                userGivenStages.add(stageName);
            }
            // The first refusal returns false and USER_GIVEN_STAGES is not written. Example:
            // fields {a, b}, stage X lists a and grants, stage Y lists b and refuses, so the
            // result is false.
            if(!permission)
                return false;
        }
        apiRequest.setTransientValue("USER_GIVEN_STAGES",userGivenStages);
        return true;
    }

    @Override
    protected List<FieldDiff> getDiff( DataObject olddo, DataObject newdo ) throws Exception {
        // The common stage handler post-processes the base diff before it is used for history.
        List<FieldDiff> diffForHistory =  super.getDiff(olddo, newdo);
        diffForHistory = stageHandlerMap.get("common").getDiffForAddingHistory(diffForHistory, olddo, newdo); //NO I18N
        return diffForHistory;
    }
    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff,
                                      DataObject newDO, DataObject oldDO, Row historyRow) throws Exception{
        // In the copy-change flow the history row is attributed to the original user in
        // ORG_USER_ID, set after the base fill so it replaces the owner written there.
        super.fillHistoryDiffRow(entityObj,historyDiffValues,hisDiff,newDO,oldDO,historyRow);
        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest.getTransientValue("COPY_CHANGE")!=null && apiRequest.getTransientValue("ORG_USER_ID") != null){
            historyRow.set("OPERATIONOWNERID",apiRequest.getTransientValue("ORG_USER_ID"));
        }
        String entityName = entityObj.getName();
        // The Close handler adjusts the new DO for every entity except worklogs, change tasks and
        // approval levels.
        if (!entityName.equals("worklog") && !entityName.equals("change_task") && !entityName.equals("change_approval_level")) { //NO I18N
            ((CMCloseHandler) stageHandlerMap.get("Close")).modifyFilledHistoryDiffRow(newDO); //NO I18N
        }
    }
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity,
                                               String operation, String desc,
                                               EntityBeanObject childObj,
                                               DataObject childDO, Map<String, Long> entityIDMap)
            throws Exception {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // No child history is written while a change is being copied.
        if (chgODUtil.getCopyChangeID(apiRequest) != null) {
            return;
        }
        String childEntityName = childEntity.getName();
        // Tasks, worklogs, notes and notifications use the base history unless approval_link is
        // set, in which case they fall through to the change-specific path below.
        if (childEntityName.equals("change_task") || childEntityName.equals("change_worklog") || childEntityName.equals("change_note") || childEntityName.equals("change_notification")) {//No i18n
            if( apiRequest.getTransientValue("approval_link")==null){    //No i18n
                super.addHistoryForChildOperation(parentId,childEntity,operation,desc,childObj,childDO,entityIDMap);
                return;
            }
        }
        else if(Arrays.asList("change_descriptive_field", "change_attachment_field", "change_to_change_role","attachments").contains(childEntity.getName()) && (apiRequest instanceof APIRequest.SubApiRequest) && ((APIRequest.SubApiRequest)apiRequest).getParentRequest().operation.equals(EntityOperation.ADD)){
            return;
        }
        // For approval levels the change and stage keys are removed from childObj before computing
        // the diff, so they do not appear in the history values.
        if(childEntityName.equals("change_approval_level")){    //No i18n
            childObj.remove("change");
            childObj.remove("stage");
            List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);
            super.addHistoryForChildUpdate(null,Entity.getByName("change_approval_level"),operation,"",differingValues,childDO,entityIDMap,null);    //No i18n
        }
        else{
            // Remaining child entities are routed to addHistoryForChangeSubEntities, which chooses
            // the stage handler that records the entry.
            List<FieldDiff> differingValues = getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO);
            LOGGER.log(Level.INFO, "Adding History for Child Entity: {0}",   new Object[]{childEntity.getName()});
            addHistoryForChangeSubEntities(operation,childEntity.getName(),differingValues,childDO,entityIDMap);
        }
    }
    @Override
    protected void addHistoryForChildUpdate( Long id, Entity childEntity, String operationName,
                                             String desc,
                                             List<FieldDiff> differingValues, DataObject newdo,
                                             Map<String, Long> entityIDMap,JSONObject additionalInfo ) throws Exception {
        String childEntityName = childEntity.getName();
        // Worklogs, notes and tasks use the base child-update history; other children record
        // history only when there is at least one differing value.
        if(childEntityName.equals("change_worklog") || childEntityName.equals("change_note") || childEntityName.equals("change_task"))    //No i18n
        {
            super.addHistoryForChildUpdate(id,childEntity,operationName,desc,differingValues,newdo,entityIDMap,additionalInfo);
        }
        else if( ( differingValues != null ) && !differingValues.isEmpty() )
        {
            addHistoryForChangeSubEntities(operationName, childEntity.getName(), differingValues, newdo, entityIDMap);
        }
    }

    private void addHistoryForChangeSubEntities (
                                                  String operationName,String entityName,
                                                  List<FieldDiff> differingValues, DataObject newdo,
                                                  Map<String,Long> entityIDMap
                                                ) throws Exception
    {
        LOGGER.log(Level.INFO, "Handling History for Child Entity: {0}",   new Object[]{entityName}); //NO I18N
        // operationNameForHistory starts as the incoming operation and is rewritten per entity
        // below; entities not listed return without writing history.
        String operationNameForHistory=operationName;
        CMBaseHandler stageHandler=null;
        DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
        // Role changes are always recorded as UPDATE by the common stage.
        if(entityName.equals("change_to_change_role"))    //No i18n
        {
            operationNameForHistory="UPDATE";    //No i18n
            stageHandler=stageHandlerMap.get("common");    //No i18n
        }
        else if(entityName.equals("change_project_association"))    //No i18n
        {
            stageHandler=stageHandlerMap.get("Implementation");    //No i18n
            // Project associations are named from the operation suffix and the INITIATED_BY
            // column; an operation ending in add with INITIATED_BY "change" gives
            // ADD_parentChangeAssociation, any other operation REMOVE_.
            operationNameForHistory = operationName.endsWith("add") ? "ADD_" : "REMOVE_";    //No i18n
            String initiatedBy = (String)newdo.getFirstValue("ChangeToProjects","INITIATED_BY");    //No i18n
            operationNameForHistory = operationNameForHistory+(initiatedBy.equals("change") ? "parentChangeAssociation" : "parentProjectAssociation");    //No i18n
        }
        else if(entityName.equals("change_downtime"))    //No i18n
        {
            stageHandler=stageHandlerMap.get("Planning");
        }
        else if(entityName.equals("change_descriptive_field") || entityName.equals("change_attachment_field")){    //No i18n
            // Adding a descriptive or attachment field writes no history; edits and deletes are
            // recorded by the stage the change was in before the request, read from
            // authInfo.oldBean.
            if(operationName.contains("add")){  //No i18n
                return;
            }
            JSONObject stageJson = APIContext.getAPIRequest().authInfo.oldBean.getJSONObject("stage");
            String stageName = stageJson.getString("internal_name");    //No i18n
            stageHandler=stageHandlerMap.get(stageName);
        }
        else if( entityName.equals("attachment") )    //No i18n
        {
            // Attachments are recorded by the Submission stage.
            stageHandler=stageHandlerMap.get("Submission");    //No i18n
        }
        else if("change_approval_level".equals(entityName)){
            // Approval levels go straight to the base child-update history with no id and an empty
            // description.
            super.addHistoryForChildUpdate(null,Entity.getByName(entityName),operationName,"",differingValues,newdo,entityIDMap,null);    //No i18n
            return;
        }
        else
        {
            return;
        }
        if(entityName.equals("change_descriptive_field") || entityName.equals("change_attachment_field") || entityName.equals("change_note")){    //No i18n
            // Substring checks normalize the operation: a name containing edit becomes UPDATE,
            // else delete becomes DELETE, else add becomes ADD.
            if(operationName.contains("edit")){    //No i18n
                operationNameForHistory = "UPDATE";    //No i18n
            }
            else if(operationName.contains("delete")){    //No i18n
                operationNameForHistory = "DELETE";    //No i18n
            }
            else if(operationName.contains("add")){    //No i18n
                operationNameForHistory = "ADD";    //No i18n
            }
        }
        // One history row in this entity's history table, attributed to the logged-in user, is
        // filled with foreign-key mappings for the child and handed to the chosen stage handler
        // together with the diff.
        String historyTable = entity.getHistoryTable();
        Long userId = APIContext.getLoggedInUserId();
        Row r = new Row (historyTable);
        fillHistoryRow(r, operationNameForHistory, userId, "",newdo,null,
                entityIDMap, fillFKMappingsForChildHistory(operationName, entityName, entityIDMap));    //No i18n
        historyDO.addRow(r);
        stageHandler.addHistoryForChangeSubEntities(entityName,operationName,operationNameForHistory,historyDO,newdo,differingValues);
    }

    @Override
    protected DataObject convertToDO (APIRequest apiRequest) throws Exception {
        String entityName = apiRequest.entity.getName();
        // For changes, every stage listener adjusts the converted DO, which is then stored as
        // CHANGE_DO for later steps of the request.
        DataObject changeDO = super.convertToDO(apiRequest);
        if(entityName.equals("change")) {
            addDODetails(changeDO,apiRequest);
            apiRequest.setTransientValue("CHANGE_DO",changeDO);
        }
        return changeDO;
    }
    @Override
    public void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        String entityName = apiRequest.entity.getName();
        if(entityName.equals("change")) {
            // The DO is cloned before the base update modifies it, so OLD_CHANGE_DO holds the
            // pre-edit values; moving the clone after super.updateDOForEdit would make both copies
            // equal.
            DataObject oldDO=(DataObject) dobj.clone();
            apiRequest.setTransientValue("OLD_CHANGE_DO",oldDO);
            super.updateDOForEdit(apiRequest, dobj);
            addDODetails(dobj,apiRequest);
            apiRequest.setTransientValue("CHANGE_DO",dobj);
        } else {
            super.updateDOForEdit(apiRequest, dobj);
        }
    }

    private void addDODetails(DataObject dobj,APIRequest apiRequest)throws Exception{
        HashMap<String,CMBaseListener> stageListenerMap =null;
        // Each listener's preConvertToDO receives the same DO in turn; iteration follows HashMap
        // key order.
        stageListenerMap = ChangeODAPIUtil.getInstance().getStageListeners();
        Iterator listenerItr=stageListenerMap.keySet().iterator();
        while(listenerItr.hasNext())
        {
            String stageName = (String) listenerItr.next();
            CMBaseListener listenerInstance = stageListenerMap.get(stageName);
            listenerInstance.preConvertToDO(dobj,apiRequest);
        }
    }
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Applying scoping Rules for GET ALL");
        String entityName = apiRequest.entity.getName();
        // Listing a project's associated changes joins ChangeToProjects and keeps only rows with
        // INITIATED_BY "project", then returns before the site and group restriction.
        if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getRefField().getName().equals("associated_changes")) {
            query.addJoin(new Join("ChangeDetails", "ChangeToProjects", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, Join.LEFT_JOIN));//No i18n
            query.setCriteria(new Criteria(Column.getColumn("ChangeToProjects","INITIATED_BY"),"project",QueryConstants.EQUAL));//NO i18n
            return;
        }
        // Change lists get site and group restriction criteria unless authorization is skipped; no
        // criteria is set when the utility returns null.
        if (entityName.equals("change") && !apiRequest.requestPolicy.skipAuthorization) {//NO I18N
            Criteria changeCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2");
            if (changeCrit != null) { //NO I18N
                query.setCriteria(changeCrit);
            }
        }
    }

    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
        JSONObject metainfo = super.getMetaInfoFor(apiRequest);
        // Skipped for the project-association context; otherwise every stage handler may add its
        // data to the same metainfo object.
        if(!"association_project".equals(apiRequest.inputData.getContextParam())) {//no i18n
            HashMap<String, CMBaseHandler> stageHandlerMap = ChangeODAPIUtil.getInstance().getStageHandlers();
            Iterator handlerItr = stageHandlerMap.keySet().iterator();
            while (handlerItr.hasNext()) {
                String stageName = (String) handlerItr.next();
                CMBaseHandler handlerInstance = stageHandlerMap.get(stageName);
                handlerInstance.addAdditionalDataInMetaInfo(apiRequest, metainfo);
            }
        }
        return metainfo;
    }

    @Override
    protected List<String> getTableListForMetaInfoCache(String module) {
        // A new list is built so the base list is not modified; ChangeRoles is added to the tables
        // the metainfo cache depends on.
        List metainfo_tables = super.getTableListForMetaInfoCache(module);
        List all_tables = new ArrayList();
        all_tables.addAll(metainfo_tables);
        all_tables.add("ChangeRoles");
        return all_tables;
    }

    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
        // A field is a candidate when the base includes it or it is a standalone CRUD sub-entity;
        // each context below narrows or replaces that.
        boolean toInclude = super.includeFieldInMetainfo(field, inputData, parentInfo) || field.isStandaloneCRUD();
        JSONObject inputJSON = inputData.getInputJSON();
        // List and project-association views keep only scalar fields with a column or UDF holder,
        // excluding description; list views then add tasks and problems back whatever the earlier
        // checks said.
        if( "list_view".equals(inputData.getContextParam()) || "association_project".equals(inputData.getContextParam())) {//no i18n
            toInclude = toInclude
                        && !field.isCollection() && !field.isStandaloneCRUD()
                        && (field.getColumnName() != null || field.isUDFFieldHolder())
                        && !field.getName().equals("description");
            if("list_view".equals(inputData.getContextParam())) {
                toInclude = toInclude || field.getName().equals("tasks") || field.getName().equals("problems"); //NO I18N
            }
        } else if( "fafr".equals(inputData.getContextParam()) ) { //NO I18N
            // For the fafr context the decision is replaced entirely by
            // ChangeODAPIUtil.isFieldAllowedForFAFR.
            toInclude = ChangeODAPIUtil.isFieldAllowedForFAFR(field);
        } else if (inputJSON!=null && "list_view_filter".equals(inputJSON.optString("for"))) { //NO I18N
            // List-view filters drop the listed fields and attachment references; a standalone
            // CRUD field is kept only if it is in LIST_VIEW_FILTER_INCLUDED_SUB_ENTITIES.
            toInclude = toInclude
                        && !"downtimes".equals(field.getName())
                        && !"sla".equals(field.getName())
                        && !"notes".equals(field.getName())
                        && !"attachment".equals(field.getRefEntityName())
                        && !"deleted_time".equals(field.getName())
                        && !"tasks".equals(field.getName())
                        && !"comment".equals(field.getName())
                        && (!field.isStandaloneCRUD() || ChangeAPIConstants.LIST_VIEW_FILTER_INCLUDED_SUB_ENTITIES.contains(field.getName()));
        } else if("workflow".equals(inputData.getContextParam())){ //NO I18N
            // In the workflow context these plan and UDF fields keep the base decision; all others
            // also need a display value and must not be one of the excluded system fields.
            boolean isDefaultPlanOrUdf = field.getName().equals("udf_fields") || field.getName().equals("checklist") || field.getName().equals("close_details") || field.getName().equals("review_details") || field.getName().equals("back_out_plan") || field.getName().equals("roll_out_plan") || field.getName().equals("impact_details") || field.getName().equals("uat_description") || field.getName().equals("release_description"); //NO I18N
            if(isDefaultPlanOrUdf){
                return toInclude;
            }
            toInclude = toInclude
                        && !field.isStandaloneCRUD()
                        && field.getDisplayValue()!=null
                        && !field.getName().equals("sla")
                        && !field.getName().equals("workflow")
                        && !field.getName().equals("completed_time")
                        && !field.getName().equals("next_review_on")
                        && !field.getName().equals("sla_violation");
        }

        return toInclude;
    }

    /**
     * Recursively processes a filter criteria JSONObject including its children
     * @param criteriaItem The filter criteria JSONObject to process
     * @param sq select query the criteria is built for
     * @return Criteria object for this filter criteria and all its children
     */
    private Criteria processFilterCriteria(JSONObject criteriaItem,SelectQuery sq) throws Exception
    {
        // A roles.role item is handled by createRolesCriteria, which also consumes its children;
        // any other field is parsed by RuleParser.
        String field = criteriaItem.optString("field", ""); //NO i18n
        Criteria currentCriteria = null;
        if (field.equals("roles.role")) {
            currentCriteria = createRolesCriteria(criteriaItem);
            return currentCriteria;
        }

        // A copy is made via toMap so removing children does not alter the caller's criteria
        // object.
        JSONObject criteriaWithoutChildren = new JSONObject(criteriaItem.toMap());
        criteriaWithoutChildren.remove("children");//No i18n
        RuleValidator ruleValidator = getRuleValidatorInstance(this.entity, (Field) null, (EntityBeanObject) null, "filter_criteria");
        currentCriteria = getCriteria(RuleParser.getRule(criteriaWithoutChildren, ruleValidator),sq);

        JSONArray children = criteriaItem.optJSONArray("children");//NO i18n

        // Children are folded left to right, each using its own logical_operator, default and.
        // Example: item A with children B (or) then C (and) gives ((A or B) and C).
        if (children != null && children.length() > 0) {
            // Process children recursively
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.getJSONObject(i);
                Criteria childCriteria = processFilterCriteria(child,sq);
                if (childCriteria != null) {
                    String childOperator = child.optString("logical_operator", "and"); //NO i18n
                    if (currentCriteria == null) {
                        currentCriteria = childCriteria;
                    } else {
                        if ("or".equals(childOperator)) { //NO i18n
                            currentCriteria = currentCriteria.or(childCriteria);
                        } else {
                            currentCriteria = currentCriteria.and(childCriteria);
                        }
                    }
                }
            }
        }

        return currentCriteria;
    }


    /**
     * Creates a Criteria object for role-based filtering
     * @param rolesItem The role criteria JSONObject
     * @return Criteria object based on role filtering rules
     */
    private Criteria createRolesCriteria(JSONObject rolesItem) throws Exception {
        // The result is ChangeDetails.CHANGEID IN a subquery of CHANGEID from
        // ChangeRoleUserMapping filtered by role, user and group conditions.
        SelectQuery roleSubQuery = new SelectQueryImpl(Table.getTable("ChangeRoleUserMapping"));
        roleSubQuery.addSelectColumn(Column.getColumn("ChangeRoleUserMapping", "CHANGEID"));

        Criteria rolesCriteria = null;

        JSONArray values = rolesItem.optJSONArray("values");//NO i18n

        if (values != null && !values.isEmpty()) {
            // Only the first value sets the role; it may be a plain id, a JSON object, or a string
            // starting with { and ending with } that is parsed first. Example: the string
            // {"id":"5"} yields role id "5".
            Object firstValue = values.get(0);
            if(firstValue instanceof String && ((String) firstValue).startsWith("{") && ((String) firstValue).endsWith("}")){
                firstValue = new JSONObject((String) firstValue);
            }

            String roleId = (firstValue instanceof JSONObject) ?
                    ((JSONObject) firstValue).getString("id") :
                    values.getString(0);

            rolesCriteria = new Criteria(
                    Column.getColumn("ChangeRoleUserMapping", "ROLEID"),
                    roleId, QueryConstants.EQUAL);
        }

        // Process children (these define user/group conditions for the role)
        JSONArray children = rolesItem.optJSONArray("children");//NO i18n
        if (children != null) {
            for (int j = 0; j < children.length(); j++) {
                JSONObject child = children.getJSONObject(j);
                String childField = child.optString("field", ""); //NO i18n
                String childOperator = child.optString("logical_operator", "and"); //NO i18n

                // User ids are collected into an IN condition on USERID; $(logged_in_user) is
                // replaced by the current user's id.
                if (childField.equals("roles.user")) {
                    JSONArray childValues = child.optJSONArray("values");//NO i18n
                    if (childValues != null && childValues.length() > 0) {
                        List<Object> userValuesList = new ArrayList<>();
                        for (int idx = 0; idx < childValues.length(); idx++) {
                            Object valueObj = childValues.get(idx);
                            if(valueObj instanceof String && ((String)valueObj).startsWith("{") && ((String)valueObj).endsWith("}")){ valueObj = new JSONObject((String) valueObj); }//No i18n
                            String userValue = (valueObj instanceof JSONObject) ?
                                    ((JSONObject) valueObj).getString("id") :
                                    childValues.getString(idx);

                            if ("$(logged_in_user)".equals(userValue)) {    //No i18n
                                userValue = APIContext.getLoggedInUserId().toString();
                            }
                            userValuesList.add(userValue);
                        }

                        Criteria userCriteria = new Criteria(
                                Column.getColumn("ChangeRoleUserMapping", "USERID"),
                                userValuesList.toArray(),
                                QueryConstants.IN);

                        rolesCriteria = rolesCriteria == null ? userCriteria
                                : "or".equals(childOperator) ? rolesCriteria.or(userCriteria)
                                : rolesCriteria.and(userCriteria);
                    }
                } else if (childField.equals("roles.group")) { //NO
                    JSONArray childValues = child.optJSONArray("values");//NO i18n
                    if (childValues != null && childValues.length() > 0) {
                        List<Object> groupValuesList = new ArrayList<>();
                        for (int idx = 0; idx < childValues.length(); idx++) {
                            Object valueObj = childValues.get(idx);

                            if(valueObj instanceof String && ((String)valueObj).startsWith("{") && ((String)valueObj).endsWith("}")){ valueObj = new JSONObject((String) valueObj);}//No i18n

                            String groupValue = (valueObj instanceof JSONObject) ?
                                    ((JSONObject) valueObj).getString("id") :
                                    childValues.getString(idx);

                            if("$(my_group)".equals(groupValue)){   //No i18n
                                Long loggedInUserId = APIContext.getLoggedInUserId();
                                ArrayList<Long> userGroupIds = TechQueueMappingUtil.getInstance().getGroupsForTechnician(loggedInUserId);
                                if(userGroupIds != null && !userGroupIds.isEmpty()) {
                                    groupValuesList.addAll(userGroupIds);
                                }
                            }else{
                                groupValuesList.add(groupValue);
                            }
                        }

                        Criteria groupCriteria = new Criteria(
                                Column.getColumn("ChangeRoleUserMapping", "GROUPID"),
                                groupValuesList.toArray(),
                                QueryConstants.IN);

                        rolesCriteria = rolesCriteria == null ? groupCriteria
                                : "or".equals(childOperator) ? rolesCriteria.or(groupCriteria)
                                : rolesCriteria.and(groupCriteria);
                    }
                } else {
                    // Any other child field is processed as an ordinary filter with no select
                    // query and combined with the same operator rules.
                    Criteria childCriteria = processFilterCriteria(child, null);
                    rolesCriteria = rolesCriteria == null ? childCriteria
                            : "or".equals(childOperator) ? rolesCriteria.or(childCriteria)
                            : rolesCriteria.and(childCriteria);
                }
            }
        }

        // With no role value and no children the subquery has no condition, so the criteria
        // matches every change that has any role mapping.
        if (rolesCriteria != null) {
            roleSubQuery.setCriteria(rolesCriteria);
        }

        DerivedColumn column = new DerivedColumn( "CHANGEID" , roleSubQuery);
        return new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), column, QueryConstants.IN);
    }

    @Override
    protected boolean includeChildFields(Field field,Field childfield,InputData inputData) {
        // Extra child fields are only considered for list-view filters, signalled by for =
        // list_view_filter in the input JSON.
        if(inputData!=null && inputData.getInputJSON()!=null && inputData.getInputJSON().has("for")){
            String forParam = inputData.getInputJSON().optString("for");
            if("list_view_filter".equals(forParam)){
                // For reference fields: name of any reference; for roles everything except id,
                // label_id and change; pre_approved on change types; updated_by and description on
                // descriptive fields; inactive on workflows.
                if(field.getRefEntity()!=null){
                    if("name".equalsIgnoreCase(childfield.getName())){
                        return true;
                    }else if("roles".equals(field.getName())){
                        if(!"id".equals(childfield.getName()) && !"label_id".equals(childfield.getName()) && !"change".equals(childfield.getName())) {
                            return true;
                        }
                    }else if ("change_type".equals(field.getRefEntity().getName())) {   //No i18n
                        if ("name".equals(childfield.getName()) || "pre_approved".equals(childfield.getName())) { //NO i18n
                            return true;
                        }
                    } else if("change_descriptive_field".equalsIgnoreCase(field.getRefEntity().getName())) {
                        if("updated_by".equalsIgnoreCase(childfield.getName())) {
                            return true;
                        }
                        if("description".equalsIgnoreCase(childfield.getName())) {
                            return true;
                        }
                    }  else if( "workflow".equals(field.getRefEntity().getName()) ) { //NO I18N
                        if("inactive".equalsIgnoreCase(childfield.getName())) {
                            return true;
                        }
                    }
                }
                // Requester, owner and manager expose the listed user sub-fields, plus is_vipuser
                // when not on an SCP license and is_technician when the child field's entity is
                // not Technician.
                if("change_requester".equals(field.getName()) || "change_owner".equals(field.getName()) ||
                        "change_manager".equals(field.getName())){

                    Set<String> userSubFieldsSet = new HashSet<>(Arrays.asList("employee_id", "email_id", "secondary_emailids", "jobtitle", "cost_per_hour", "department", "site"));
                    if(!ServiceDeskUtil.isSCPLicense()) {
                        userSubFieldsSet.add("is_vipuser");
                    }
                    if(!"Technician".equalsIgnoreCase(childfield.getEntity().getName())){
                        userSubFieldsSet.add("is_technician"); //NO i18n
                    }
                    if(userSubFieldsSet.contains(childfield.getName())){
                        return true;
                    }
                }
            }
        }
        return super.includeChildFields(field, childfield, inputData);
    }

    protected JSONObject getCustomAttributesForField(Field field, boolean includeSubFields, APIRequest apiRequest, NavigationInfo parentInfo){
        // Custom attributes for every metainfo field come from the Submission stage handler.
        return stageHandlerMap.get("Submission").getCustomAttrInMetaInfoFields(field, includeSubFields,apiRequest);
    }        

    @Override
    public void scopeEntityData(APIRequest apiRequest, EntityBeanObject obj){
        // Only the change entity itself is scoped; sub-entities are returned as the base produced
        // them.
        if(apiRequest.entity.getName().equals("change")){
            scopeStageWiseData(apiRequest,obj);
        }
    }

    private void scopeStageWiseData(APIRequest apiRequest,EntityBeanObject obj){
        LOGGER.log(Level.INFO, "Applying field-wise scoping for Change GET");
        try {
            // The system user and the migration flow see every field without stage scoping.
            if(apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()) || Boolean.TRUE.equals(apiRequest.getTransientValue("OPTOOD_MIGRATION_FLOW"))){
                //no scoping for the system user or the migration flow
                return;
            }
            // Each stage with a registered handler may remove or alter fields of obj in place; an
            // exception stops the remaining stages and is only printed.
            JSONArray stages = chgAdminODUtil.getAllStages();
            Long changeId = obj.getId();
            if(changeId!=null){
                for( int k = 0; k < stages.length(); k++ ){
                    JSONObject stageJSON = stages.optJSONObject(k);
                    CMBaseHandler instance = stageHandlerMap.get(stageJSON.get( "internal_name" ));
                    if(instance!=null){
                        instance.scopeEntityData(stageJSON, apiRequest,changeId,obj);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getOperationNameForHistory(Entity entityObj,String operation, Map<String, Long> entityIDMap) {
        String operationNameForHistory = operation;
        String entityName = entityObj.getName();
        // Worklog operation names come from TaskUtil with "worklog" appended; for other entities
        // ADD becomes COPY during a copy-change and CREATE otherwise, and edit becomes UPDATE, all
        // matched case-insensitively.
        if("change_worklog".equals(entityName)){
            operationNameForHistory = TaskUtil.getInstance().transformOperationNameForHistory(operation,entityIDMap);
            return operationNameForHistory + "worklog";
        } else {
            if(operation.equalsIgnoreCase("ADD")){
                operationNameForHistory = chgODUtil.getCopyChangeID(APIContext.getAPIRequest()) != null ? "COPY" : "CREATE";    // No Internationalization
            }
            else if(operation.equalsIgnoreCase("edit")) {
                operationNameForHistory = "UPDATE";    // No Internationalization
            }
        }
        return operationNameForHistory;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues( Criteria baseCrit,
                                                                  Entity referEnt, Long id, Field referringField, Object referEntData,
                                                                  Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)
            throws Exception
    {
        // Each stage handler receives and returns the criteria in turn, so their conditions
        // accumulate before the base applies its own.
        HashMap<String, CMBaseHandler> stageHandlerMap = ChangeODAPIUtil.getInstance().getStageHandlers();
        Iterator handlerItr= stageHandlerMap.keySet().iterator();
        while(handlerItr.hasNext())
        {
            String stageName=(String) handlerItr.next();
            CMBaseHandler handlerInstance = stageHandlerMap.get(stageName);
            baseCrit = handlerInstance.addCriteriaForAllowedValues(baseCrit,referEnt,id,referringField,referEntData,currentValueInDB,joins,apiRequest);
        }
        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt, id,referringField,referEntData,currentValueInDB,joins, apiRequest);
    }

    @Override
    protected void populateSystemLog(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff) {
        // Only deletions of changes reach the system log.
        if(!operation.equals(EntityOperation.DELETE)){
            return;
        }
        LOGGER.log(Level.INFO, "System Log populated for Change {0}", new Object[]{operation.name()});
        super.populateSystemLog(resultJSON, operation, fieldDiff);
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        // The raw value is returned instead of a looked-up name.
        return value;
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRow) throws Exception {
        JSONArray diffArray = historyJson.getJSONArray("diff");//NO I18N
       // The common handler rewrites the diff array and the operation of the history JSON in place
       // before the base transformation.
       stageHandlerMap.get("common").transformHistoryDiff(diffArray, historyRow);//NO I18N
       stageHandlerMap.get("common").transformHistoryOperation(historyJson, historyRow);//NO I18N
        return super.transformHistoryJson(historyJson, historyRow);
    }

    @Override
    public void edit(APIRequest apiRequest) {
        super.edit(apiRequest);
        // After a top-level edit that a workflow also updated, the change is read again and merged
        // into the response data so the caller sees the workflow's updates; a failure is only
        // printed.
        if(!apiRequest.isSubRequest() && apiRequest.getTransientValue("updatedViaWorkflow")!=null && apiRequest.er.getData()!=null && apiRequest.er.getData() instanceof EntityBeanObject){
            try {
                EntityBeanObject resultJSON = get(apiRequest.entityId);
                ((EntityBeanObject) apiRequest.er.getData()).merge(resultJSON);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Since the fields in Worklog history diff is accessed with the capital letters
     */
    @Override
    public String getColumnNameForHistoryDiff(Field field){
        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        // Worklog column names are capitalized; for example TIMESPENT becomes Timespent, the name
        // transformHistoryDiffJson checks. When the entity uses field names in history diffs, the
        // field name is returned instead.
        if(entityName.equals("change_worklog")){
            columnName = columnName.substring(0, 1).toUpperCase() + columnName.substring(1).toLowerCase();
        }
        if(entity.isFieldNameInHistoryDiff()){
            return field.getName();
        }
        return columnName;
    }

    @Override
    protected JSONObject transformHistoryDiffJson(JSONObject histDiff) throws Exception {
        histDiff = super.transformHistoryDiffJson(histDiff);
        JSONObject field = histDiff.getJSONObject("field");
        // Fields without a display name are completed by the common listener; the Timespent field
        // gets a localized label and both values are converted to display text.
        if(field.isNull("display_name")){
            histDiff = CMCommonListener.getInstance().transformHistoryDiffJson(histDiff);
        }
        if(field.getString("name").equals("Timespent")){ //NO I18N
            String prev_value = histDiff.optString("previous_value",null);
            String curr_value = histDiff.optString("current_value",null);
            field.put("display_name",SDPAPIUtil.getI18NString("sdp.requests.requestcost.addnewtime"));
            histDiff.put("previous_value",WorklogUtil.getInstance().translateTimeSpent(prev_value));
            histDiff.put("current_value",WorklogUtil.getInstance().translateTimeSpent(curr_value));
        }
        return histDiff;
    }

    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj,EntityBeanObject partialObj,DataObject childDO) throws JSONException, Exception{
        // Worklog time_spent is replaced by its display string before the base diff; attachments
        // return no diff values.
        if("change_worklog".equals(entityObj.getName())) {
            Long timeSpentValue = (Long) partialObj.opt("time_spent");
            partialObj.putOpt("time_spent", WorklogUtil.getInstance().getTimeSpentDisplayString(timeSpentValue, entityObj.getFieldByName("time_spent")));
        } else if("attachment".equals(entityObj.getName())){ 
            return null;
        } else if("change_note".equals(entityObj.getName())) {
            // A note's history values are built directly with no previous value: its description,
            // its id as NOTESID, and its stage when present.
            ArrayList<FieldDiff> noteList = new ArrayList();
            noteList.add(new FieldDiff("notes_description", null, partialObj.getString("description")));
            noteList.add(new FieldDiff("NOTESID", null, partialObj.getId()));
            if(partialObj.has("stage")) {
                noteList.add(new FieldDiff(EntityFields.getFieldByName(entityObj, "stage").getColumnName(), null, partialObj.get("stage")));
            }
            return noteList;
        }
        return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
    }

    @Override
    protected JSONObject getJSONForDiffRow(String fieldOrColName,Object curVal,Object prevVal ) throws Exception{
        // History names are mapped to column names where a mapping exists; unmapped names pass
        // through unchanged.
        fieldOrColName = chgODUtil.getHistoryNameToColumnNameMap().getOrDefault(fieldOrColName,fieldOrColName);
        return super.getJSONForDiffRow(fieldOrColName,curVal,prevVal);
    }

    protected String[] getFieldsForAllowedValues () {
        // Allowed values for changes return only id and title.
        return new String[]{"id", "title"};
    }

    @Override
    protected Criteria getCriteriaForAllowedValues( Entity referringEntity, Field referringField,
                                                    Long referringEntityId, JSONArray thisEntityData,
                                                    ArrayList<Long> currentValueInDB, APIRequest apiRequest ) throws Exception {
        Criteria criteria = super.getCriteriaForAllowedValues(referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);

        // Only relation entities are refined; the release association delegates to the release
        // handler, and the project association replaces the criteria with the project's change
        // list view for the grandparent project id.
        if (referringEntity.isRelationEntity()) {
            if (referringField.getName().equals("change")) {   //No i18n
                if (apiRequest.navigationInfo.getParentEntity().getName().equals("release_change_association")) {  //No i18n
                    criteria = CMReleaseHandler.getInstance().getCriteriaForAllowedValues(criteria, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, apiRequest);
                } else if (apiRequest.navigationInfo.getParentEntity().getName().equals("change_project_association")) {    //No i18n
                    Long projectID = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
                    criteria = ProjectChangeAssociationUtil.getInstance().getChangeListViewCriteria(projectID,"project");
                }
            }

            //exclude changes already associated with the parent entity from allowed values
            String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();

            // For release, problem and request associations, changes already linked to the same
            // parent are excluded from the choices.
            if (referringField.getName().equals("change") && (parentEntity.equals("release_change_association") || parentEntity.equals("problem_change_association") ||  parentEntity.equals("request_caused_by_change") || parentEntity.equals("request_initiated_change") )) {
                Criteria associationCriteria = null;

                if (parentEntity.equals("release_change_association")) {

                    // Release links exclude changes in close-prominent statuses and changes
                    // already linked to any release whose DELETEDTIME is null.
                    JSONArray closedStatuses = ChangeAdminODAPIUtil.getInstance().getCloseProminentStatusIDS();
                    Long[] closedStatusIds = new Long[closedStatuses.length()];
                    int length = closedStatuses.length();
                    for (int i=0;i<length;i++)
                    {
                        JSONObject statusIdObj = closedStatuses.getJSONObject(i);
                        closedStatusIds[i] = (Long) statusIdObj.getLong("id");
                    }
                    Criteria notClosed = new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"), closedStatusIds, QueryConstants.NOT_IN);
                    SelectQuery subQuery = new SelectQueryImpl(Table.getTable(referringField.getTableName()));
                    subQuery.addJoin(new Join(referringField.getTableName(), "ReleaseDetails", new String[]{"RELEASEID"}, new String[]{"RELEASEID"}, Join.INNER_JOIN)); //NO i18n
                    Criteria trashCrit = new Criteria(Column.getColumn("ReleaseDetails", "DELETEDTIME"), null, QueryConstants.EQUAL);
                    subQuery.setCriteria(trashCrit);
                    subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()), 0);
                    DerivedColumn column = new DerivedColumn(referringField.getColumnName(), subQuery);
                    Criteria noReleaseAssociated = new Criteria(Column.getColumn("ChangeDetails", referringField.getColumnName()), column, QueryConstants.NOT_IN);
                    associationCriteria = notClosed.and(noReleaseAssociated);

                } else if (parentEntity.equals("problem_change_association")) {
                    // Problem links exclude changes already linked to the grandparent problem.
                    SelectQuery subQuery = new SelectQueryImpl(Table.getTable(referringField.getTableName()));
                    subQuery.addJoin(new Join(referringField.getTableName(), "Problem", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, Join.INNER_JOIN)); //NO i18n
                    Long probID = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
                    Criteria associtedCurrProbCrit = new Criteria(Column.getColumn("Problem", "PROBLEMID"), probID, QueryConstants.EQUAL);
                    subQuery.setCriteria(associtedCurrProbCrit);
                    subQuery.addSelectColumn(Column.getColumn(referringField.getTableName(), referringField.getColumnName()), 0);
                    DerivedColumn column = new DerivedColumn(referringField.getColumnName(), subQuery);
                    Criteria notAssocitedCurrProbCrit = new Criteria(Column.getColumn("ChangeDetails", referringField.getColumnName()), column, QueryConstants.NOT_IN);
                    associationCriteria = notAssocitedCurrProbCrit;

                } else if (parentEntity.equals("request_caused_by_change")) {
                    // Both request associations exclude changes already mapped to the grandparent
                    // request, each in its own mapping table.
                    Long requestId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
                    SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("IncidentToChangeMapping"));
                    Criteria currRequestInitiated = new Criteria(Column.getColumn("IncidentToChangeMapping", "WORKORDERID"), requestId, QueryConstants.EQUAL);
                    subQuery2.setCriteria(currRequestInitiated);
                    subQuery2.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "CHANGEID"));
                    DerivedColumn column = new DerivedColumn("CHANGEID", subQuery2);
                    Criteria notInCurrRequestInitiated = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), column, QueryConstants.NOT_IN);
                    associationCriteria = notInCurrRequestInitiated;

                } else if (parentEntity.equals("request_initiated_change")) { //  NO i18n
                    Long requestId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
                    SelectQuery subQuery2 = new SelectQueryImpl(Table.getTable("IncidentCausedByChange"));
                    Criteria currRequestCausedBy = new Criteria(Column.getColumn("IncidentCausedByChange", "WORKORDERID"), requestId, QueryConstants.EQUAL);
                    subQuery2.setCriteria(currRequestCausedBy);
                    subQuery2.addSelectColumn(Column.getColumn("IncidentCausedByChange", "CHANGEID"));
                    DerivedColumn column = new DerivedColumn("CHANGEID", subQuery2);
                    Criteria notInCurrRequestCausedBy = new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), column, QueryConstants.NOT_IN);
                    associationCriteria = notInCurrRequestCausedBy;
                }

                // The exclusion is ANDed with the earlier criteria, and for site-restricted users
                // the site and group restriction is ANDed in front of that.
                criteria = criteria != null ? criteria.and(associationCriteria) : associationCriteria;

                if (ServiceDeskUtil.getInstance().doesUserHaveSiteRestriction()) {  //No i18n
                    criteria = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2").and(criteria);  //NO i18n
                }
            }
        }
        return criteria;
    }

    public boolean isTrashedInstance(EntityBeanObject ebo) {
        // Null beans are never trashed; without a current request the check goes straight to
        // acChange for this id.
        if( ebo == null ){
            return false;
        }
        APIRequest apiRequest = APIContext.getAPIRequest();
        try {
            if (apiRequest == null ) {
                return acChange.isTrashedChange(ebo.getId());
            }
            // The answer is cached per request under IsTrashed_<id>, read from the parent change
            // JSON, the bean's own deleted_time, or a fetched parent change.
            if (apiRequest.getTransientValue("IsTrashed_"+ebo.getId()) == null) {
                boolean isTrashed = false;
                if(ebo.isPartialObject() && apiRequest.getTransientValue("PARENT_CHANGE_JSON")!=null) {
                    isTrashed = !((JSONObject)apiRequest.getTransientValue("PARENT_CHANGE_JSON")).isNull("deleted_time");
                } else if(ebo.has("deleted_time")) {
                    chgODUtil.getParentChangeJSON(apiRequest,ebo,false);
                    isTrashed = !ebo.isNull("deleted_time");
                } else {
                    JSONObject changeBean =chgODUtil.getParentChangeJSON(apiRequest,null, Boolean.TRUE);
                    // In the last case ebo becomes the parent change, so the cache key uses the
                    // parent change id; any exception yields false.
                    ebo = (EntityBeanObject) changeBean;
                    isTrashed = !changeBean.isNull("deleted_time");
                }
                apiRequest.setTransientValue("IsTrashed_"+ebo.getId(), isTrashed);
            }
            return (Boolean) apiRequest.getTransientValue("IsTrashed_" + ebo.getId());
        } catch (Exception e){
            LOGGER.log(Level.SEVERE,"Exception while fetching change istrashed details",e);
            return false;
        }
    }

    /**
     * Used to perform other actions during trash
     */
    @Override
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception {
        // Moving to trash stamps DELETEDTIME with the current time; restoring writes null.
        Long deletedTime = null;
        if(moveToTrash){
            deletedTime = (System.currentTimeMillis());
        }
        JSONObject userInput = request.inputData.getInputJSON();
        for (Long changeId : entityData.keySet()){
            Pair<EntityBeanObject, DataObject> data = entityData.get(changeId);
            DataObject changeDO = data.getValue();
            // The DO is cloned so history can compare the unchanged row with the updated one; the
            // trash utility then runs with the title, the update is written, and reminders are
            // trashed or restored.
            DataObject newDO = (DataObject) changeDO.clone();
            Row changeRow = newDO.getRow("ChangeDetails");
            changeRow.set("DELETEDTIME", deletedTime);
            newDO.updateRow(changeRow);
            addHistoryForOperation(changeId, request.convenienceOperationName, null, newDO, changeDO, request.navigationInfo, null, null);
            ChangeTrashDeleteUtil.getInstance().handleChangeTrashRestore(changeId, request, userInput, moveToTrash, (String) changeRow.get("TITLE"), data.getKey());    //No i18n
            DataAccessUtil.getInstance().update(newDO);
            ReminderAPIUtil.getInstance().trashOrRecoverRemindersAssociatedToModule("change", changeId, moveToTrash);
        }
        // Tasks of all affected changes are handled in one call after the loop, followed by the
        // base trash handling.
        Long[] changeIDs = Arrays.stream((entityData.keySet().toArray())).map(obj->(Long)obj).toArray(Long[]::new);
        TaskUtil.getInstance().handleTrashForTask(changeIDs,entity,moveToTrash);
        super.handleTrash(entityData, entitymesages, request, moveToTrash);
    }

    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        // true keeps only changes with no DELETEDTIME; false keeps only trashed changes.
        if(excludeTrashCriteria){
            return new Criteria(Column.getColumn( "ChangeDetails", "DELETEDTIME"), null, QueryConstants.EQUAL);
        } 
        return new Criteria(Column.getColumn( "ChangeDetails", "DELETEDTIME"), null, QueryConstants.NOT_EQUAL);
    }
    protected boolean isTrashable(){
        return true;
    }
    public String getTrashFilterName(){
        return "trashed_changes";
    }
    private boolean handleLinks(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest, boolean isAuth) throws Exception {
        EntityOperation infoOperation =  info.originalEntityOperation;
        String entityName = apiRequest.entity.getName();
        Long changeId = (eob!=null) ? eob.getId() : null;
        Long userId = apiRequest.userId;
        // Without a change id, an edit link needs the ModifyChanges role and other links keep the
        // base result.
        if(changeId==null){
            return info.operationName.equals("edit")?apiRequest.isUserInRole("ModifyChanges"):isAuth;//NO I18N
        }
        if(!entityName.equals("change")){
            // Sub-entity links are checked against stages: associations use fixed stages, tasks
            // and worklogs pass with the base result, and adding descriptive or attachment fields
            // is refused.
            String[] stagesToCheck = chgODUtil.getStagesToCheckForSubentity(entityName);
            boolean viewPerm = false, editPerm = false;
            if(apiRequest.operation.equals(EntityOperation.ADD) && (entityName.equals("change_descriptive_field") || entityName.equals("change_attachment_field")) ){
                return false;
            } else if(isAuth && Arrays.asList("request_caused_by_change","request_initiated_change","change_problem_association").contains(entityName)) {//NO I18N
                stagesToCheck = new String[]{"Planning"};
            } else if(entityName.equals("release_change_association")) {
                stagesToCheck = new String[]{"Release"};
            } else if(isAuth && entityName.equals("change_project_association")) {
                stagesToCheck = new String[]{"Submission","Implementation"};
            } else if(isAuth && ( entityName.equals("change_task") || entityName.equals("worklog"))) {
                return true;
            }
            if(stagesToCheck != null) {
                JSONArray stageArray= chgAdminODUtil.getChangeStagesFromInternalNames(stagesToCheck);
                // The link is allowed when any of the selected stages authorizes it; with no
                // stages it is refused.
                if(chgODUtil.authorizeStageLinks(info,stageArray,null,eob,apiRequest)) { //NO i18N
                    return true;
                }
            }
            return Boolean.FALSE;
        }
        // Close links ask the Close stage, assign links the common stage; delete, get and restore
        // keep the base result, as does copy for users with CreateChanges.
        if("close_change".equals(info.operationName)){  //NO I18N
            JSONObject stageJSON = chgAdminODUtil.getChangeStagesFromInternalNames("Close").getJSONObject(0);//NO I18N
            return stageHandlerMap.get("Close").isAuthorized(info,stageJSON,null,eob,apiRequest);//NO I18N
        } else if("assign".equals(info.operationName)) {
            return stageHandlerMap.get("common").isAuthorized(info,null,null,eob,apiRequest);//NO I18N
        }
        else if( EntityOperation.DELETE.equals(infoOperation) || EntityOperation.GET.equals(infoOperation) || "restore_from_trash".equals(info.operationName)) {
            return isAuth;
        }
        else if("copy".equals(info.operationName) && apiRequest.isUserInRole("CreateChanges")){//NO
            return isAuth;
        }
        if(EntityOperation.UPDATE.equals(infoOperation)) {
            // Edit links are shown when any stage grants edit permission in the UI permissions;
            // every other case, including copy without CreateChanges, is refused.
            JSONObject permissions = chgODUtil.getUIPermissionsForAllStages(changeId,userId);
            Iterator<String> itr = permissions.keys();
            while(itr.hasNext()){
                JSONObject value = permissions.getJSONObject(itr.next());
                if(value.optBoolean("edit")){
                    return true;
                }
            }
        }
        return false;
    }
    public boolean isAuthorizedForNonLoginAttachment(AuthInfo parentInfo,EntityBeanObject parentBean,APIRequest apiRequest){
        // Attachment access without login is always allowed for changes.
        return true;
    }

    @Override
    public boolean isSubReqErrorMsgNeeded(){
       // Bulk close requests always ask for sub-request error messages.
       if(APIContext.getAPIRequest().getTransientValue("fromChangeBulkClose") != null){//NO I18N
            return true;
        }
        return super.isSubReqErrorMsgNeeded();
    }

    @Override
    protected void processInlineMediaFiles(EntityBeanObject entityJSON, Long entityId, DataObject dobj, APIRequest apiRequest, Map<String, FieldDiff> fieldDiff) throws Exception{
        // During a copy-change the request's user is switched to ORG_USER_ID for inline media
        // processing and set back to the previous user afterwards.
        if(apiRequest.getTransientValue("COPY_CHANGE")!=null){
            Long systemUserId = apiRequest.userId;
            apiRequest.userId = (Long) apiRequest.getTransientValue("ORG_USER_ID");
            super.processInlineMediaFiles(entityJSON,entityId,dobj,apiRequest,fieldDiff);
            apiRequest.userId = systemUserId;
        }
        else{
            super.processInlineMediaFiles(entityJSON,entityId,dobj,apiRequest,fieldDiff);
        }

    }

    @Override
    protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo) throws SDPAPIException {
        APIRequest apiRequest = APIContext.getAPIRequest();
        if( apiRequest != null ) {
            // The select query is saved so getCriteriaForFilter, which receives no query, can
            // build subqueries against it.
            apiRequest.setTransientValue("FILTER_SELECT_QUERY", sq);
        }
        return super.getFilterCriteria(sq, input, navigationInfo);
    }

    @Override
    protected Object getCriteriaForFilter(JSONObject filterBy,String module) throws SDPAPIException{
        SelectQuery selectQuery = null;
        APIRequest apiRequest = APIContext.getAPIRequest();
        if( apiRequest != null ) {
            selectQuery = (SelectQuery) apiRequest.getTransientValue("FILTER_SELECT_QUERY");
        }
        // A filter with id -1 or named problem_cat_change filters by the grandparent problem's
        // category; a null category falls through to the base handling, and a lookup error becomes
        // 4004.
        if((filterBy.has("id")&& filterBy.getLong("id") == -1)||(filterBy.has("name") && new ArrayList<>(Arrays.asList("problem_cat_change")).contains(filterBy.get("name")))) {
            NavigationInfo navigationInfo = APIContext.getAPIRequest().navigationInfo;
            Long parentId = navigationInfo.getGrandParentInfo().getParentId();
            try {
                DataObject problemObj = ResourcesUtil.getInstance().get("Problem",new Criteria(new Column("Problem", "PROBLEMID"),parentId,QueryConstants.EQUAL));//NO i18n
                Long categoryId = (Long)problemObj.getFirstValue("Problem", "CATEGORYID");//No i18n
                if(categoryId != null){
                    JSONObject catObj = new JSONObject().put("field", "category").put("condition", "eq").put("value", categoryId);//No i18n
                    return catObj;
                }
            } catch ( Exception exception ) {
                LOGGER.log(Level.SEVERE,"Error while getting criteria for filter",exception);
                throw new SDPAPIException(4004);
            }
        }
        // Only a JSONArray result is processed; any other base result, including a non-array
        // object, makes this method return null.
        Object filterCriteriaObj = super.getCriteriaForFilter(filterBy, module);
        JSONArray filterCriteria = filterCriteriaObj instanceof JSONArray ? (JSONArray) filterCriteriaObj : null;
        if(filterCriteria==null){
            return filterCriteria;
        }
        Criteria filterCrit = null;
        // Items are folded left to right, each combined with its own logical_operator (default
        // and); the first item's operator is ignored, and checked exceptions are wrapped in
        // RuntimeException.
        for (int i = 0; i < filterCriteria.length(); i++) {
            JSONObject criteriaItem = filterCriteria.getJSONObject(i);
            try{
                Criteria criteria = processFilterCriteria(criteriaItem,selectQuery);
                if (criteria != null) {
                    if (filterCrit == null) {
                        filterCrit = criteria;
                    } else {
                        String operator = criteriaItem.optString("logical_operator", "and"); //NO i18n
                        if ("or".equals(operator)) {
                            filterCrit = filterCrit.or(criteria);
                        } else {
                            filterCrit = filterCrit.and(criteria);
                        }
                    }
                }
            } catch ( Exception e){
                throw new RuntimeException(e);
            }
        }
        return filterCrit;
    }
    @Override
    protected Criteria getSearchCriteria( ListInfo input, SelectQuery sq) throws Exception
    {
        // Without search_criteria the base search applies; a single criteria object is wrapped in
        // an array and combined the same way as filters.
        Object searchCriteriaObj = input.getListInfo().opt("search_criteria");
        if(searchCriteriaObj==null){
            return super.getSearchCriteria(input, sq);
        }

        JSONArray searchCriteria = searchCriteriaObj instanceof JSONArray ? (JSONArray) searchCriteriaObj : new JSONArray().put(searchCriteriaObj);

        Criteria filterCrit = null;
        for (int i = 0; i < searchCriteria.length(); i++) {
            JSONObject criteriaItem = searchCriteria.getJSONObject(i);
            try {
                Criteria criteria = processFilterCriteria(criteriaItem, sq);
                if (criteria != null) {
                    if (filterCrit == null) {
                        filterCrit = criteria;
                    } else {
                        String operator = criteriaItem.optString("logical_operator", "and"); //NO i18n
                        if ("or".equals(operator)) {
                            filterCrit = filterCrit.or(criteria);
                        } else {
                            filterCrit = filterCrit.and(criteria);
                        }
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return filterCrit;
    }

    @Override
    protected String getFieldNameForSearchExpressionInGlobalSearch(Field field, String fieldName) {
        // Descriptive field references are searched on their description sub-field, for example
        // notes becomes notes.description.
        if(field.getRefEntity()!=null && field.getRefEntity().getName().equals("change_descriptive_field")){
            return fieldName+".description";//NO I18N
        }
        return super.getFieldNameForSearchExpressionInGlobalSearch(field, fieldName);
    }
}
