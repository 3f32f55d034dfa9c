/*
 * Handles change entity events. Before a save, an added change is filled from its template's
 * Submission-stage defaults. Site, group, category, subcategory, item, owner and manager values
 * that fail validation are then dropped. On every event the approval status and short description
 * are recomputed. After a save, the manager, owner and requester are compared with the previous
 * record, and added or removed users, keyed by role ID, go to the notification utilities.
 * addDetailsInDO applies SLA rules to the change data object from the submitted input keys. All
 * helpers share utility singletons loaded once in a static block.
 */
package com.calvodex.servicedesk.changes.listener;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMSubmissionValidator;
import com.calvodex.servicedesk.setup.util.CSIUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMSubmissionListener extends CMBaseListener {

    /**
     * Utility singletons fetched once in the static block below; if one getInstance call there
     * throws, the message is logged and that field and every later one stay null.
     */
    private static AccessTheChange cmAcc;
    private static ChangeAdminODAPIUtil chgAdminOD;
    private static ChangeAdminUtil chgAdminUtil;
    private static ChangeTemplateODAPIUtil chgTpltOD;
    private static ServiceDeskUtil servUtil;
    private static ChangeManagementUtil chgMngUtil;
    private static ChangeODAPIUtil chgODUtil;
    private static CMSubmissionListener cmSubmissionListener = null;

    /**
     * Log records go under the CMSubmissionValidator class name, so filter on that name to find
     * this listener's messages.
     */
    private static Logger logger = Logger.getLogger(CMSubmissionValidator.class.getName());

    static {
        try {
            cmAcc = AccessTheChange.getInstance();
            chgAdminOD = ChangeAdminODAPIUtil.getInstance();
            chgAdminUtil = ChangeAdminUtil.getInstance();
            chgTpltOD = ChangeTemplateODAPIUtil.getInstance();
            servUtil =ServiceDeskUtil.getInstance();
            chgMngUtil = ChangeManagementUtil.getInstance();
            chgODUtil= ChangeODAPIUtil.getInstance();
        }catch(Exception ex) {
            logger.log(Level.SEVERE,"Error getting instance of utils"+ex.getMessage());
        }
    }

    private CMSubmissionListener() { }

    public static CMSubmissionListener getInstance() {
        if(cmSubmissionListener==null) {
            cmSubmissionListener = new CMSubmissionListener();
        }
        return cmSubmissionListener;
    }

    /**
     * Defaults and validation run only for ADD, while the approval flag and short description are
     * recomputed for every event type. Defaults are merged first so the CSI, site/group and
     * manager checks also see template values, and the approval flag reads stage and status after
     * they are filled in.
     */
    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception {
        logger.log(Level.INFO,"Before DB Event Called");
        if(event.getType().equals(EventType.ADD)){
            populateDefaultValues(event.request,event.new_beanobj);
            validateDefaultCSIAndRemove(event.new_beanobj);
            validateDefaultSGTAndRemove(event.new_beanobj);
            validateDefaultChangeManager(event.new_beanobj);
        }
        setApprovalStatusFlag(event.differingValues, event.new_beanobj);
        updateShortDescription(event.new_beanobj);
    }

    /**
     * Picks the approval status from the stage and status. It is Approved in the Approval stage
     * with that stage's approved status, and Denied in the Approval stage with the Rejected
     * status. Otherwise it is Approved when the change type is pre-approved, and Pending Approval
     * in the Submission, Planning or Approval stage. In any other stage the starting value is
     * kept. The chosen id is merged into the bean as approval_status.id.
     */
    @SuppressWarnings("rawtypes")
    private void setApprovalStatusFlag(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
        JSONObject stageJSON = chgAdminOD.getStage(null);
        JSONArray stageArray = stageJSON.optJSONArray("change_stages");
        Long appStg=null;
        Long submnId = null;
        Long plngId = null;
        // Stage names are matched case-insensitively against internal_name; a stage missing from
        // the list leaves its ID null.
        for(int k=0;k<stageArray.length();k++) {
            JSONObject stageObject = stageArray.optJSONObject(k);
            String name = stageObject.optString("internal_name");
            if("Approval".equalsIgnoreCase(name)) {
                appStg = stageObject.optLong("id");
            } else if("Submission".equalsIgnoreCase(name)) {
                submnId = stageObject.optLong("id");
            } else if("Planning".equalsIgnoreCase(name)) {
                plngId = stageObject.optLong("id");
            }
        }
        // Both status IDs are looked up within the Approval stage only, so a matching status in
        // another stage does not count as approved or rejected.
        Long appSts = chgAdminUtil.getApprovedStatusId(appStg);
        Long rejSts = chgAdminUtil.getStatusId(appStg,"Rejected");
        Long stgId = currentBean.optJSONObject("stage").optLong("id");
        Long stsId = currentBean.optJSONObject("status").optLong("id");
        Long pendingApproval = MultiLevelApprovalUtil.getApprStatusId("Pending Approval");
        Long approvedStatus = MultiLevelApprovalUtil.getApprStatusId("Approved");
        Long deniedStatus = MultiLevelApprovalUtil.getApprStatusId("Denied");
        // Starting value: the bean's current approval status, or Pending Approval when the field
        // is null or absent.
        Long approvalStatusId = currentBean.isNull("approval_status")?pendingApproval:currentBean.getJSONObject("approval_status").getLong("id");
        // Example: if the Approval stage has id 3 and its approved status id 7, a bean with stage
        // 3 and status 7 becomes Approved, whatever its earlier approval status.
        if(stgId != null && stsId != null && appStg.equals(stgId) && appSts.equals(stsId)){
            approvalStatusId = approvedStatus;
        } else if (stgId != null && stsId != null && appStg.equals(stgId) && rejSts.equals(stsId)) {
            approvalStatusId = deniedStatus;
        } else {
            // Pre-approved change types override the stage-based Pending Approval rule.
            Long changeTypeId = currentBean.optJSONObject("change_type")!=null? currentBean.optJSONObject("change_type").optLong("id") : null;
            logger.log(Level.INFO, "updateApprovalDetails() :: changeTypeId : "+ changeTypeId);
            if(changeTypeId != null && ChangeManagementUtil.isChangePreApproved(changeTypeId)) {
                approvalStatusId = approvedStatus;
            } else {
                logger.log(Level.INFO, "The current Stage: "+ stgId);
                if(stgId.equals(submnId) || stgId.equals(plngId) || stgId.equals(appStg)) {
                    approvalStatusId = pendingApproval;
                }
            }
        }
        logger.log(Level.INFO, "updateApprovalDetails() :: approval status set as : "+ approvalStatusId);
        // Builds {"approval_status":{"id":...}} so only the id is merged into the bean.
        JSONObject approval_status = new JSONObject();
        JSONObject approvalStatusIdJSON = new JSONObject();
        approvalStatusIdJSON.put("id",approvalStatusId);
        approval_status.put("approval_status",approvalStatusIdJSON);
        currentBean.merge(approval_status);
    }

    /**
     * Reads the request's template, where change_template.change holds default field values and
     * change_template.workflow the workflow, and adds the workflow when the input has none. For
     * each field the template lists under its Submission stage, the default is copied only when
     * the input lacks that field. UDF defaults follow, limited to the same field list.
     */
    private HashMap populateDefaultValues(APIRequest apiRequest, EntityBeanObject newBean) throws Exception {
        logger.log(Level.INFO,"Populating Default Values from template");
        JSONObject templateJSON = chgODUtil.getTemplateTransientValue(null, apiRequest);
        JSONObject defaultValues = templateJSON.optJSONObject("change_template").optJSONObject("change");
        JSONObject change_wf = templateJSON.optJSONObject("change_template").optJSONObject("workflow");
        HashMap dependencyStages = new HashMap();
        if(!newBean.has("workflow")){
            JSONObject wfJSON = new JSONObject();
            wfJSON.put("workflow", change_wf);
            newBean.merge(wfJSON);
        }
        Long templateId = newBean.optJSONObject("template").optLong("id");
        HashMap templateProperties = chgTpltOD.getTemplateProperties(templateId);
        // STAGE_WISE_FIELDS maps a stage name to the list of field names belonging to that stage;
        // only the Submission list is used here.
        HashMap stageWiseFields = (HashMap) templateProperties.get("STAGE_WISE_FIELDS");
        ArrayList fields = (ArrayList) stageWiseFields.get("Submission");
        Iterator defaultValuesIterator = fields.iterator();
        while(defaultValuesIterator.hasNext()){
            String field = (String) defaultValuesIterator.next();
            // Fields the user sent are never overwritten by template defaults.
            if(!newBean.has(field)){
                setDefaultValues(apiRequest,field, newBean, defaultValues);
            }
        }
        setDefaultValuesForUDF("udf_fields", newBean, defaultValues,fields);
        return dependencyStages;
    }

    /**
     * Copies one template default into the bean and returns true. It returns false when the
     * default is null or absent, or when a site or group default is outside the allowed sets. It
     * also returns false when the value fits no branch: an empty array, the roles array, or the
     * udf_fields object.
     */
    private Boolean setDefaultValues(APIRequest apiRequest, String field, EntityBeanObject newBean, JSONObject defaultValues) throws Exception{
        if(!defaultValues.isNull(field)){
            if(field.equals("site") || field.equals("group")){
                // ALLOWED_SG_VALUES, when set on the request, is a two-element array holding the
                // allowed site IDs first and the allowed group IDs second. When it is absent, site
                // and group defaults are copied without this check.
                Object []sgArray = (Object[]) apiRequest.getTransientValue("ALLOWED_SG_VALUES");
                if(sgArray != null){
                    Set <Long> siteSet = (Set<Long>) sgArray[0];
                    Set <Long> queueSet = (Set<Long>) sgArray[1];
                    Long id = defaultValues.getJSONObject(field).getLong("id");
                    boolean sgValid = field.equals("site") ? siteSet.contains(id) : queueSet.contains(id);
                    if(!sgValid){
                        return false;
                    }
                }
            }
            // Object defaults such as {"id":5,"name":"High"} are reduced to {"id":5} before
            // merging, so only the reference id reaches the bean.
            if(defaultValues.opt(field) instanceof JSONObject && !"udf_fields".equalsIgnoreCase(field)) {
                JSONObject tempJSON = new JSONObject();
                JSONObject value = defaultValues.optJSONObject(field);
                JSONObject id = new JSONObject();
                id.put("id",value.opt("id"));
                tempJSON.put(field, id);
                newBean.merge(tempJSON);
                return true;
            }
            else if(defaultValues.opt(field) instanceof JSONArray && defaultValues.optJSONArray(field).length() > 0 && !"roles".equalsIgnoreCase(field)) {
                JSONArray fieldsArray = defaultValues.optJSONArray(field);
                JSONObject tempJSON = new JSONObject();
                tempJSON.put(field,fieldsArray);
                newBean.merge(tempJSON);
                return true;
            }else if(!(defaultValues.opt(field) instanceof JSONObject) && !(defaultValues.opt(field) instanceof JSONArray) ){
                Object value = defaultValues.opt(field);
                JSONObject tempJSON = new JSONObject();
                tempJSON.put(field,value);
                newBean.merge(tempJSON);
                return true;
            }
        }
        return false;
    }


    /**
     * Adds each non-null UDF default whose key is in allowedFields and not already in the input's
     * udf_fields, then merges the combined object back. Example: defaults {a:1,b:2}, allowed
     * [a,b], input {b:9} gives {b:9,a:1}. Returns the bean's UDF object, which is null when the
     * template has no UDF defaults and the input none.
     */
    public JSONObject setDefaultValuesForUDF(String field, EntityBeanObject newBean, JSONObject defaultValues ,ArrayList allowedFields) throws SDPAPIException {
        JSONObject tempJSON = new JSONObject();
        JSONObject value = defaultValues.optJSONObject(field);
        JSONObject newBean_UDF = newBean.optJSONObject("udf_fields");
        if(value!=null && value.length()>0){
            Iterator<String> udffields = value.keys();
            if(newBean_UDF == null)	{
                newBean_UDF = new JSONObject();
            }
            while(udffields.hasNext()){
                String key = udffields.next();
                if(!value.isNull(key)  && allowedFields.contains(key) && !newBean_UDF.has(key)){
                    newBean_UDF.put(key, value.opt(key));
                }
            }
            tempJSON.put(field, newBean_UDF);
            newBean.merge(tempJSON);
        }
        return newBean_UDF;
    }
    /**
     * For a non-empty description, stores the result of getUnHTMLTrimmedString with a limit of 245
     * as short_description. A missing or empty description leaves any existing short_description
     * untouched.
     */
    private void updateShortDescription(EntityBeanObject newBean) {
        if(newBean.has("description")) {
            String desc = newBean.optString("description");
            if (!desc.equals("")) {
                String trimmedDesc = StringUtil.getInstance().getUnHTMLTrimmedString(desc, 245);
                newBean.putOpt("short_description", trimmedDesc);
            }
        }
    }

    /**
     * Only notification work happens here; the bean is not changed.
     */
    @Override
    public void afterDBEvent(EntityEvent event) throws Exception {
        logger.log(Level.INFO,"After DB Event Called");
        notifyCMCOCR(event);
    }

    /**
     * Collects role changes for manager, owner and requester, each keyed by that role's ID. It
     * then makes one call for all additions and one for all removals, passing the change id and
     * the CHANGE_DO data object stored on the request. With no role change, neither notifier is
     * called.
     */
    @SuppressWarnings("rawtypes")
    private void notifyCMCOCR(EntityEvent event) throws Exception {
        HashMap<Long, ArrayList> addedUserList = new HashMap();
        HashMap<Long, ArrayList> removedUserList = new HashMap();
        constructUsersList(event, "change_manager", "ChangeManager", addedUserList, removedUserList);
        constructUsersList(event, "change_owner", "ChangeOwner", addedUserList, removedUserList);
        constructUsersList(event, "change_requester", "ChangeRequester", addedUserList, removedUserList);
        DataObject changeDO = (DataObject) event.request.getTransientValue("CHANGE_DO");
        if(addedUserList.size()>0) {
            chgMngUtil.notifyRoles(addedUserList, event.new_beanobj.getId(), changeDO);
        }
        if(removedUserList.size()>0) {
            chgMngUtil.notifyRemovedUsers(removedUserList, event.new_beanobj.getId(), changeDO);
        }
    }

    /**
     * A role is recorded on ADD when the field holds a user, and on UPDATE when the field appears
     * in differingValues. If the new bean has no user, the old record's user is listed as removed;
     * otherwise the new user is listed as added. When a user is replaced, only the new one is
     * listed. Each role maps to a one-element list.
     */
    @SuppressWarnings("rawtypes")
    private void constructUsersList(EntityEvent event, String fieldName, String internalName, HashMap<Long, ArrayList> addedUserList, HashMap<Long, ArrayList> removedUserList) throws Exception {
        EntityBeanObject newBeanObj = event.new_beanobj;
        JSONObject userJSON = newBeanObj.optJSONObject(fieldName);
        EntityOperation operation = event.request.operation;
        ArrayList users = new ArrayList();
        // Record the user as added or removed for the role
        if((userJSON != null && operation == EntityOperation.ADD) || (operation == EntityOperation.UPDATE && event.differingValues.containsKey(fieldName))) {
            Long roleID = cmAcc.getRoleID(internalName);
            if(userJSON == null) {
                // When user deletion happen
                userJSON = event.old_ro_beanobj.optJSONObject(fieldName);
                users.add(userJSON.getLong("id"));
                removedUserList.put(roleID,users);
            } else {
                users.add(userJSON.getLong("id"));
                addedUserList.put(roleID, users);
            }
        }
    }

    /**
     * Checks category, subcategory and item as a chain. A subcategory that fails validation
     * against the category, with the validator returning null or another id, is removed together
     * with the item. A remaining item is then checked against category and subcategory and removed
     * if it fails. The category itself is never removed.
     */
    private void validateDefaultCSIAndRemove(EntityBeanObject bean) throws Exception {
        JSONObject catJSON = bean.optJSONObject("category");
        JSONObject subCatJSON = bean.optJSONObject("subcategory");
        Long catId = catJSON!=null ? catJSON.getLong("id"):null;
        Long subCatId = subCatJSON!=null ? subCatJSON.getLong("id"):null;
        CSIUtil csiUtil = CSIUtil.getInstance();
        if(subCatJSON!=null) {
            Long returnedID = csiUtil.validateAndGetSubCategoryIdForAPI(subCatJSON, catId, null);
            if(returnedID==null || !returnedID.equals(subCatId) ){
                bean.remove("subcategory");
                bean.remove("item");
            }
        }
        JSONObject itemJSON = bean.optJSONObject("item");
        if(itemJSON!=null) {
            Long returnedId = csiUtil.validateAndGetItemIdForAPI(itemJSON, catId, subCatId, null);
            if(returnedId==null || !returnedId.equals(itemJSON.getLong("id"))) {
                bean.remove("item");
            }
        }
    }

    /**
     * On UPDATE, works out which kind of input changed and passes that to applySLAForChange, along
     * with the current SLAID from the ChangeDetails row. On any other operation every flag is true
     * and no current SLA is passed.
     */
    public void applySLA(DataObject changeDO, EntityBeanObject userInput) throws Exception{

        logger.log(Level.INFO,"Applying SLA.");
        Set tobeVerfiedSet = userInput.keySet();
        Set SLAFields = new HashSet();
        SLAFields.add("impact");
        SLAFields.add("risk");
        SLAFields.add("category");
        SLAFields.add("change_type");
        SLAFields.add("services");
        // The operation comes from the current request in APIContext, not from a parameter.
        if(EntityOperation.UPDATE.equals(APIContext.getAPIRequest().operation)){
            if(tobeVerfiedSet.contains("template")){
                Long templateID = userInput.optJSONObject("template").optLong("id");
                ChangeTemplateUtil TemplateUtil = ChangeTemplateUtil.getInstance();
                // A template counts as an SLA field only when it is an emergency template.
                if(TemplateUtil.isEmergencyTemplate(templateID.toString())){
                    SLAFields.add("template");
                }
            }
            Boolean hasSLAFieldsChanged = false;
            Boolean hasSSTChanged = false;
            Boolean hasSETChanged = false;
            Boolean hasSiteChanged = false;
            // The checks form an else-if chain, so at most one flag is set, in priority order: SLA
            // fields, scheduled start, scheduled end, site. Input with risk and
            // scheduled_start_time therefore sets only hasSLAFieldsChanged.
            if(!(Collections.disjoint(tobeVerfiedSet,SLAFields))){
                hasSLAFieldsChanged = true;
            }else if(tobeVerfiedSet.contains("scheduled_start_time")){
                hasSSTChanged = true;
            }else if(tobeVerfiedSet.contains("scheduled_end_time")){
                hasSETChanged = true;
            }else if(tobeVerfiedSet.contains("site")){
                hasSiteChanged = true;
            }
            Row changeRow = changeDO.getRow("ChangeDetails");
            // SLAID is read through toString, so any stored numeric type works; a missing row or
            // SLAID gives null.
            Long currentSLA = changeRow!=null && changeRow.get("SLAID")!=null ? new Long(changeRow.get("SLAID").toString()):null;
            ChangeManagementUtil.getInstance().applySLAForChange(changeDO,hasSLAFieldsChanged,hasSSTChanged,hasSETChanged,hasSiteChanged,currentSLA,true);
        }else{
            ChangeManagementUtil.getInstance().applySLAForChange(changeDO,true,true,true,true,null ,true);
        }
    }

    /**
     * Removes the group when validateSG throws for the site and group. It then removes the change
     * owner if validateAndGetTechIdForAPI returns null for the site and the remaining group, which
     * is null once the group is dropped.
     */
    private void validateDefaultSGTAndRemove( EntityBeanObject bean) throws Exception {
        JSONObject siteJSON = bean.optJSONObject("site");
        JSONObject groupJSON = bean.optJSONObject("group");
        JSONObject coJSON = bean.optJSONObject("change_owner");
        Long siteId = siteJSON!=null? siteJSON.getLong("id") : null;
        Long groupId = groupJSON!=null? groupJSON.getLong("id") : null;
        try{
            chgODUtil.validateSG(siteId, groupJSON);
        }catch(Exception ex){
            bean.remove("group");
            groupId = null;
        }
        if(coJSON!=null && HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(coJSON, siteId, groupId, null)==null){
            bean.remove("change_owner");
        }
    }

    /**
     * Runs only under an MSP license, dropping the change manager when validateAndGetTechIdForAPI
     * returns null for the bean's site. siteJSON is dereferenced directly, so the bean is expected
     * to hold a site here.
     */
    protected void validateDefaultChangeManager(EntityBeanObject bean)throws Exception {
        if(ServiceDeskUtil.isMSPLicense()){
            JSONObject chg_Mgr_JSON = bean.optJSONObject("change_manager");
            JSONObject siteJSON = bean.optJSONObject("site");
            Long siteId = siteJSON.getLong("id");
            if(chg_Mgr_JSON!=null && HdUserAdminUtil.getInstance().validateAndGetTechIdForAPI(chg_Mgr_JSON, siteId, null, null)==null){
                bean.remove("change_manager");
            }
        }
    }

    /**
     * Applies SLA rules to the data object, using the request's current bean as the set of
     * submitted keys.
     */
    @Override
    public void addDetailsInDO(DataObject dobject, APIRequest request)
            throws Exception {
        applySLA(dobject, request.inputData.getCurrentBeanObject());

    }

}
