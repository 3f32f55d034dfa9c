/*
 * Controls access to a change's submission stage and serves its related operations. isAuthorized
 * allows attachment uploads through stage or global edit rights. For updates, it compares the diff
 * with the template's Submission fields, then falls back to global edit or a roles-only rule, and
 * finally checks template and workflow edits. addCriteriaForAllowedValues narrows the values
 * offered for workflow, change manager, assets and site. The assign and pickup operations run a
 * bulk change update. The remaining overrides add fafr_key meta attributes and note history. The
 * shared utility instances are fetched once in the static block, and getInstance lazily creates
 * the single instance.
 */
package com.calvodex.servicedesk.changes.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CMSubmissionHandler extends CMBaseHandler{

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static CMSubmissionHandler submissionHandler;
    private static final Logger LOGGER = Logger.getLogger(CMSubmissionHandler.class.getName());

    private static ChangeTemplateODAPIUtil chgtpltODUtil;
    private static ChangeODAPIUtil chgODUtil;
    private static AccessTheChange cmAcc;
    private static ServiceDeskUtil sdUtil;

    static {

        // A failure is only logged; any field still unassigned at that point stays null.
        try {
            cmAcc = AccessTheChange.getInstance();
            sdUtil = ServiceDeskUtil.getInstance();
            chgtpltODUtil = ChangeTemplateODAPIUtil.getInstance();
            chgODUtil = ChangeODAPIUtil.getInstance();
        }
        catch(Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils" + ex.getMessage());
        }
    }

    private CMSubmissionHandler(){
    }

    /**
     * A user restricted to his sites ("Restrict site access") sets only assets of his sites (or, with
     * "Resources not in any site", of none); the assets the old change already had are not checked
     * again. Refused with 4002 otherwise.
     */
    public void isUserAuthorizedToSetAssets(EntityBeanObject eob, EntityBeanObject oldBean) throws Exception {
        Object assets = eob.opt("assets");
        // Nothing is checked when assets are absent, not an array, or empty, or when the user
        // lacks the site restriction role.
        if (!(assets instanceof JSONArray) || ((JSONArray) assets).isEmpty() || !ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
            return;
        }
        JSONArray oldAssets = oldBean != null ? oldBean.optJSONArray("assets") : null;
        Set<String> old = new HashSet<>();
        // Old asset ids are stored as strings, whether each entry is an object with an id or a
        // bare value, so either form matches. Example: old [{"id":7}] with new [7, 8] skips 7 and
        // looks up only 8.
        for (int j = 0; oldAssets != null && j < oldAssets.length(); j++) {
            Object oldAsset = oldAssets.get(j);
            old.add(oldAsset instanceof JSONObject ? String.valueOf(((JSONObject) oldAsset).opt("id")) : String.valueOf(oldAsset));
        }
        Vector userSites = ServiceDeskUtil.getInstance().getSites(APIContext.getLoggedInUserId());
        boolean noSiteAllowed = ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
        for (int i = 0; i < ((JSONArray) assets).length(); i++) {
            Object asset = ((JSONArray) assets).get(i);
            Long assetId = asset instanceof JSONObject ? ((JSONObject) asset).getLong("id") : Long.valueOf(asset.toString());
            if (old.contains(String.valueOf(assetId))) {
                continue;
            }
            DataObject resource = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetId, QueryConstants.EQUAL));
            // An asset with no Resources row is treated the same as an asset with no site.
            Object siteId = resource.isEmpty() ? null : resource.getFirstValue("Resources", "SITEID");
            // A site-less asset passes only with the "Resources not in any site" role. Otherwise
            // the site must be in the user's sites, compared both as an object and as a string, so
            // a site 3 matches either 3 or "3" in the Vector.
            if (siteId == null ? !noSiteAllowed : !userSites.contains(siteId) && !userSites.contains(siteId.toString())) {
                throw new SDPAPIException(4002, "assets");
            }
        }
    }

    public static  CMSubmissionHandler getInstance(){
        if(submissionHandler==null){
            submissionHandler = new CMSubmissionHandler();
            return submissionHandler;
        }
        return submissionHandler;
    }
    
    /**
     * Returns true only when the diff keys contain at least one role key, nothing else remains
     * after the role keys are removed, and the user is a super user of the change or holds
     * SDChangeManager. The removal changes the list passed in. Example: [change_owner, title]
     * leaves title and gives false.
     */
    private Boolean isUserAuthorizedToSetRoles(EntityBeanObject changeBean,List diffKeys, APIRequest apiRequest) throws Exception{
        ArrayList<String> roles = new ArrayList<>(Arrays.asList("change_owner","change_manager","change_requester", "roles"));
        boolean isRolesPresent = !Collections.disjoint(roles, diffKeys);
        diffKeys.removeAll(roles);
        if (isRolesPresent && diffKeys.isEmpty() && (cmAcc.isSuperUser(APIContext.getLoggedInUserId().toString(),changeBean.getId().toString(),changeBean) || sdUtil.isUserContainsRole("SDChangeManager", apiRequest.userId))) {
            return true;
        }
        LOGGER.log(Level.INFO, "User not authorized to set roles");
        return false;
    }

    private void isUserAuthorizedToSetWorkflow(EntityBeanObject changeBean,Map<String, FieldDiff> diffObject) throws SDPAPIException, Exception {
        // A workflow change needs global edit rights on the change; without them the update fails
        // with 4001.
        if(diffObject.containsKey("workflow")) {
            if(!cmAcc.toAllowGlobalEdit(APIContext.getLoggedInUserId(),changeBean.getId(),null,changeBean)){
                throw new SDPAPIException(4001, "User does not have permission to edit template");
            }
        }
    }

    private void isUserAuthorizedToSetTemplate(EntityBeanObject changeBean,Map<String, FieldDiff> diffObject) throws Exception {
        // A template change needs the same global edit rights and fails with 4002 on
        // change_template.
        if(diffObject.containsKey("template")) {
            if(!cmAcc.toAllowGlobalEdit(APIContext.getLoggedInUserId(),changeBean.getId(),null,changeBean)){
                throw new SDPAPIException(4002, "change_template");
            }
        }
    }

    @Override
    public Boolean isAuthorized(JSONObject stageJSON, Map<String, FieldDiff> diff, EntityBeanObject changeBean, APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Submission Stage isAuthorized() called.");
        // An attachment request is either an upload convenience call on a change, or any non-GET
        // on an attachment whose parent is a change.
        boolean isChangeAtt = "upload".equals(apiRequest.convenienceOperationName) && "change".equals(apiRequest.entity.getName());
        isChangeAtt = isChangeAtt || (!apiRequest.operation.equals(EntityOperation.GET) && "attachment".equals(apiRequest.entity.getName()) && "change".equals(apiRequest.navigationInfo.getParentEntity().getName()));
        if (isChangeAtt) {
            // Stage edit rights or global edit rights are enough for attachments.
            return cmAcc.authorizeUserOperation(stageJSON, changeBean, "edit", false) || cmAcc.toAllowGlobalEdit(APIContext.getLoggedInUserId(), changeBean.getId(), null, changeBean);
        } else if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            JSONObject templateDetailsJSON = chgODUtil.getTemplateTransientValue(null,apiRequest);
            long templateId = templateDetailsJSON.getJSONObject("change_template").getLong("id");
            HashMap templateProperties = chgtpltODUtil.getTemplateProperties(templateId);
            HashMap stageWiseList = (HashMap) templateProperties.get("STAGE_WISE_FIELDS");
            // Copies the template's Submission field list, so retainAll and remove do not alter
            // the list inside the template properties. Example: fields [title, status,
            // change_owner] with diff {status, change_owner} leave [change_owner].
            List list = new LinkedList<>((List<String>) stageWiseList.get("Submission"));
            list.retainAll(diff.keySet());
            list.remove("status");
            list.remove("comment");
            // An update touching no Submission field other than status and comment is allowed
            // without further checks.
            if(list.isEmpty()){
                return true;
            }
            boolean isAuthorized = cmAcc.authorizeUserOperation(stageJSON, changeBean, "edit", false);
            if (!isAuthorized) {
                boolean globalEdit = cmAcc.toAllowGlobalEdit(APIContext.getLoggedInUserId(), changeBean.getId(), null, changeBean);
                if (!globalEdit) {
                    // Without stage or global edit rights, the roles-only rule decides the outcome
                    // on its own.
                    return isUserAuthorizedToSetRoles(changeBean, list, apiRequest);
                }
            }

            // Reached with stage or global edit rights; the template and workflow checks then
            // throw if the user lacks global edit rights.
            isUserAuthorizedToSetTemplate(changeBean,diff);

            isUserAuthorizedToSetWorkflow(changeBean,diff);
        }
        // Operations that are neither attachments nor updates are allowed.
        return true;
    }

    /**
     * The submission stage hides no fields.
     */
    @Override
    public void scopeEntityData(JSONObject stageJSON,APIRequest apiRequest,Long changeId,JSONObject obj){

    }

    @Override
    public APIResult handleconvenienceOperation(APIRequest apiRequest,String convenienceOperation) throws Exception{
        APIResult apiResult=null;
        LOGGER.log(Level.INFO,"Handling Operation: "+convenienceOperation);
        if("assign".equals(convenienceOperation)){
            apiResult = handleAssignOperation(apiRequest);
        }
        else if("pickup".equals(convenienceOperation)){
            apiResult = handlePickupOperation(apiRequest);
        }

        return apiResult;
    }

    private APIResult handleAssignOperation(APIRequest apiRequest) throws Exception{
        LOGGER.log(Level.INFO, "Handling Assign Operation");
        // Sends the body's "change" object as the bulk update input for every selected change id.
        JSONObject changeJson = apiRequest.inputData.getInputJSON();
        JSONObject inputJSON = changeJson.optJSONObject("change");
        Long[] ids = apiRequest.inputData.getEntityIDs();
        APIRequest apiRed = SDPAPIUtil.invokeBulkUpdateAPI("change", ids, null, inputJSON, null, true, false, false, false, null,false,false);
        return apiRed.result;
    }


    private APIResult handlePickupOperation(APIRequest apiRequest) throws Exception {
        LOGGER.log(Level.INFO, "Handling Pickup Operation");
        // Pickup builds its own input that sets change_owner to the logged-in user on every
        // selected change.
        JSONObject inputJSON = new JSONObject();
        JSONObject user = new JSONObject();
        user.put("id",APIContext.getLoggedInUserId());
        inputJSON.put("change_owner",user);
        Long[] ids = apiRequest.inputData.getEntityIDs();
        APIRequest apiRed = SDPAPIUtil.invokeBulkUpdateAPI("change", ids, null, inputJSON, null, true, false, false, false, null,false,false);
        return apiRed.result;
    }

    @Override
    public Criteria addCriteriaForAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,Object referEntData,Object currentValueInDB,ArrayList<Join> joins,APIRequest apiRequest) throws Exception{
        String name = referringField.getName();
        if("workflow".equals(name)){

            JSONObject templateDetailsJSON = chgODUtil.getTemplateTransientValue(null,apiRequest);
            // With no template details stored on the request, the template counts as non-emergency
            // and workflows are not filtered.
            boolean isEmergency = templateDetailsJSON != null && templateDetailsJSON.optJSONObject("change_template").optBoolean("is_emergency");

            if (isEmergency){
                Criteria wfCriteria = new Criteria(new Column("Workflow","TYPE"),"Emergency",QueryConstants.EQUAL);
                baseCrit = baseCrit.and(wfCriteria);
            }
        }
        else if("change_manager".equals(name)) {
            // Joins accounts to their roles so that only users holding SDChangeManager are offered
            // as change manager.
            joins.add(new Join("AaaAccount", "SDAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.LEFT_JOIN));
            joins.add(new Join("SDAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "SDChangeManager", QueryConstants.EQUAL);
            baseCrit = baseCrit.and(criteria);
        }
        else if("assets".equals(name)){
            // Only CIs whose type has a MAPTO value are offered as assets.
            joins.add(new Join("CI","CIType",new String[] {"CITYPEID"},new String[] {"TYPEID"},Join.LEFT_JOIN));
            joins.add(new Join("CI","Resources",new String[] {"CIID"},new String[] {"CIID"},Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("CIType","MAPTO"), null, QueryConstants.NOT_EQUAL);
            baseCrit = baseCrit!=null?baseCrit.and(criteria):criteria;
            baseCrit = baseCrit.and(criteria);

            // Site-restricted users see CIs in their own sites, plus site-less CIs if they hold
            // "Resources not in any site"; the two conditions are OR'd. If neither condition
            // applies, no site condition is added.
            if (ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
                Criteria ciSiteCriteria = null;
                Vector userSites = ServiceDeskUtil.getInstance().getSites(apiRequest.userId);
                if (userSites.size() > 0) {
                    ciSiteCriteria = new Criteria(Column.getColumn("CI", "SITEID"), userSites.toArray(), QueryConstants.IN);
                }
                if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
                    Criteria notAssocCrit = new Criteria(Column.getColumn("CI", "SITEID"), null, QueryConstants.EQUAL);
                    ciSiteCriteria = ciSiteCriteria != null ? ciSiteCriteria.or(notAssocCrit) : notAssocCrit;
                }

                if (ciSiteCriteria != null) {
                    baseCrit = baseCrit.and(ciSiteCriteria);
                }
            }
        } else if ("site".equals(name) && !apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser()) && sdUtil.isRestrictedAccess("SDP_REQUEST", apiRequest.userId)) {
            joins.add(new Join("SiteDefinition", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, QueryConstants.EQUAL);
            baseCrit = baseCrit.and(criteria);
        }
        return baseCrit;
    }

    @Override
    public JSONObject getCustomAttrInMetaInfoFields(Field field, boolean includeSubFields, APIRequest apiRequest){
        // Fields whose names start with udf use their column name as fafr_key. Other fields use
        // the ChangeODAPIUtil key map, and fields in neither get an empty object.
        JSONObject fieldAttr = new JSONObject();
        String field_name = field.getName();
        if(field_name.startsWith("udf")){
            fieldAttr.put("fafr_key", field.getColumnName());
        }
        else if(chgODUtil.getFafrKeys().containsKey(field_name)) {
            fieldAttr.put("fafr_key", chgODUtil.getFafrKeys().get(field_name));
        }
        return fieldAttr;
    }

    @Override
    public void addHistoryForChangeSubEntities(String entityName,String operationName,String operationNameForHistory,DataObject historyDO,DataObject newdo, List<FieldDiff> differingValues) throws Exception{
        // Only change notes get history here. ADD records the new description, DELETE the removed
        // one, and UPDATE the old and new values of the first diff entry. Any other operation name
        // records a row with both values null.
        if(entityName.equals("change_note")){
            Object currValue = null,preValue = null;
            switch(operationNameForHistory){
                case "ADD":
                    currValue = newdo.getFirstValue("SDPNotes", "DESCRIPTION");
                    break;
                case "DELETE":
                    preValue = newdo.getFirstValue("SDPNotes", "DESCRIPTION");
                    break;
                case "UPDATE":
                    FieldDiff diff = differingValues.get(0);
                    preValue = diff.getOldValue();
                    currValue = diff.getNewValue();
                    break;
            }
            addHistoryDiffRow("Note",preValue,currValue,historyDO);
            DataAccessUtil.getInstance().add(historyDO);
        }
    }

}
