/*
 * Validates changes and their sub-entities on add and update. After the base checks, it finds the
 * change template: from the bean for a change, or from the parent change JSON for sub-entities. It
 * then rejects supplied fields the template does not allow and runs the per-stage validators for
 * the stages listed in the request's USER_GIVEN_STAGES transient. Field validation first runs
 * every stage validator over the diff. It then strips blank picklist UDFs from the diff and nulls
 * blank ones in the bean, and only then hands over to the base field validation. Reference-id
 * filling keeps a copied change's assets out of the base step.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.ChangeWorkflowUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.changes.validator.CMCommonValidator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class ChangeValidator extends DefaultEntityValidator {

    /**
     * Maps stage names to validators and is fetched once when the validator is built; validate()
     * falls back to the common validator for stage names not in it.
     */
    private final java.util.HashMap<String, CMBaseValidator> stageValidatorMap = ChangeODAPIUtil.getInstance().getStageValidators();
    private static final Logger LOGGER = Logger.getLogger(ChangeValidator.class.getName());
    public ChangeValidator(Entity entity) throws Exception {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception
    {
        // Skipping basic validation returns true before even the base checks run.
        if (apiRequest.requestPolicy.skipBasicValidation) {
            return true;
        }
        Boolean isValidated = super.validate(diff, currentBean,apiRequest);
        if(!isValidated){
            return false;
        }
        // Template and stage checks run only for an ADD, or for an UPDATE that changed at least
        // one field; otherwise the base result is returned.
        if (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && diff.size() > 0))
        {
            ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
            Long templateId = null;
            String entityName = apiRequest.entity.getName();
            // For sub-entities of a change, sub-requests stop here with true, and the template id
            // comes from the parent change's JSON rather than from the bean.
            if(!entityName.equals("change")){
                if(apiRequest.isSubRequest()) return true;
                JSONObject changeJson = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
                templateId = changeJson.optJSONObject("template").getLong("id");
            }
            else{
                templateId = currentBean.optJSONObject("template").optLong("id");
            }

            HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
            validateFields(diff, currentBean, apiRequest, templateProperties);
            // Stages named by the user are checked in list order, each with its own validator or
            // the common one; the first false stops the loop and becomes the result.
            ArrayList stageList = (ArrayList) apiRequest.getTransientValue("USER_GIVEN_STAGES");
            if(stageList!=null){
                Iterator stageListItr = stageList.iterator();
                while (stageListItr.hasNext()) {
                    String stageName = (String) stageListItr.next();
                    CMBaseValidator stageInstance = stageValidatorMap.getOrDefault(stageName, CMCommonValidator.getInstance());
                    isValidated = stageInstance.validateUserGivenData(diff, currentBean, apiRequest);
                    if(!isValidated){
                        break;
                    }
                }
            }
        }
        return isValidated;
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        // Re-fetched here, so this method uses a fresh map rather than the one cached in the
        // field.
        HashMap<String, CMBaseValidator> stageValidatorMap = ChangeODAPIUtil.getInstance().getStageValidators();
        Set<String> diffSet = null;
        if(diff != null) {
            // Every stage validator checks the diff, whatever stages the request touches.
            Iterator validatorItr = stageValidatorMap.keySet().iterator();
            while (validatorItr.hasNext()){
                String stageName = (String) validatorItr.next();
                CMBaseValidator validatorInstance = stageValidatorMap.get(stageName);
                validatorInstance.doFieldsValidation(diff, apiRequest, currentBean);
            }

            // Picklist UDFs set to an empty string are dropped from the diff, so {udf_pick_1: ""}
            // no longer counts as a change when the base field validation runs.
            diffSet = diff.keySet().stream()
                    .filter(s -> s.startsWith("udf_pick"))
                    .collect(Collectors.toSet());
            if (!diffSet.isEmpty()){
                validateAndRemoveUDfPickFromDiff(diff,diffSet);
            }
        }
        // blank udf_pick values in the current bean are replaced with JSONObject.NULL
        JSONObject udfFieldsObj = null;
        if (currentBean != null && !currentBean.isNull("udf_fields")) {
            udfFieldsObj = currentBean.getJSONObject("udf_fields");
        }
        if (udfFieldsObj != null) {
            diffSet = udfFieldsObj.keySet().stream().filter(s -> s.startsWith("udf_pick")).collect(Collectors.toSet());
            if (!diffSet.isEmpty()) {
                modifyUDfPickFromCurrentBean(udfFieldsObj, diffSet);
            }
        }
        return super.doFieldValidation(diff, apiRequest, currentBean);
    }

    /**
     * Only values equal to the empty string are rewritten; the parameter is the bean's udf_fields
     * object, changed in place.
     */
    private void modifyUDfPickFromCurrentBean(JSONObject diff, Set<String> diffSet) throws Exception {

        for(String pickField : diffSet){
            if(diff.get(pickField).equals("")){
                diff.put(pickField, JSONObject.NULL);
            }
        }
    }

    private void validateAndRemoveUDfPickFromDiff(Map<String, FieldDiff> diff, Set<String> diffSet) throws Exception {

            for(String field : diffSet){
                if(diff.get(field).getNewValue().equals("")){
                    diff.remove(field);
                }
            }
    }

    /**
     * Builds the set of fields the user supplied and checks it against the template. For a change
     * this is the changed keys on UPDATE or all bean keys on ADD, minus images. Role and downtime
     * sub-entities contribute the single name "roles" or "downtimes".
     */
    private void validateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
        Set fieldsList = (Set) templateProperties.get("FIELDS");
        Set rolesList = (Set) templateProperties.get("ROLES");

        String entityName = apiRequest.entity.getName();

        Set<String> userFields = new HashSet<>();

        if(entityName.equals("change")){
            if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                userFields.addAll(diff.keySet());
            }
            else {
                userFields.addAll(currentBean.keySet());
            }
            userFields.remove("images");
        } else if (entityName.equals("change_to_change_role")) {
            userFields.add("roles");
        } else if (entityName.equals("downtime")) {
            userFields.add("downtimes");
        }

        // udf_fields is replaced by its individual keys, so each custom field is checked on its
        // own.
        if(userFields.contains("udf_fields")){
            JSONObject udfValue = currentBean.optJSONObject("udf_fields");
            userFields.remove("udf_fields");
            if (udfValue != null) {
                userFields.addAll(udfValue.keySet());
            }
        }

        // With workflow-driven stages on a new change, each non-common stage whose fields overlap
        // the supplied ones must take part in the workflow; otherwise a 4002 error names the first
        // such field in the stage's list.
        if (entityName.equals("change") && apiRequest.operation.equals(EntityOperation.ADD) && !userFields.isEmpty()) {
            if (ChangeWorkflowUtil.getInstance().isWFDrivenStageEnabled(currentBean)) {
                HashMap stageMap = (HashMap) templateProperties.get("STAGE_DEFINITION");
                HashMap stageWiseList = (HashMap) templateProperties.get("STAGE_WISE_FIELDS");
                for (Object key : stageMap.keySet()) {
                    String stageName = (String) key;
                    if (!stageName.equals("common")) {
                        ArrayList stageF = (ArrayList) stageWiseList.get(stageName);
                        // Copied so that removing the Release schedule fields does not alter the
                        // template's own list; those two fields never make the Release stage count
                        // as touched.
                        ArrayList stageFields = new ArrayList<>(stageF);
                        if (stageName.equals("Release")) {
                            stageFields.removeAll(Arrays.asList("release_scheduled_start", "release_scheduled_end"));
                        }
                        if (!Collections.disjoint(stageFields, userFields)) {
                            if (!ChangeWorkflowUtil.getInstance().isStageParticipating(null, stageName, currentBean)) {

                                String errorField = null;
                                for (Object element : stageFields) {
                                    if (userFields.contains(element)) {
                                        errorField = (String) element;
                                        break;
                                    }
                                }
                                throw new SDPAPIException(SDPAPIUtil.getI18NString("change.invalid.field.msg"), 4002, errorField);
                            }
                        }
                    }
                }
            }

        }
        // Fields outside the template are accepted when their field group is itself listed in the
        // template and contains them. Example: supplied {title, udf_pick_3} against template
        // {title, G}, with udf_pick_3 in group G, gives no error. Without G, a 4011 error lists
        // udf_pick_3.
        if(!fieldsList.containsAll(userFields)){
            userFields.removeAll(fieldsList);
            Iterator remanin = userFields.iterator();
            Map<String, ArrayList<Field>> groupFields = EntityFields.getGroupFieldsWithGroupName(Entity.getByName("change"));
            while (remanin.hasNext()){
                String s = (String) remanin.next();
                Field ss_ = EntityFields.getFieldByName(Entity.getByName("change"),s);
                if(ss_!=null) {
                    String groupName = ss_.getGroup();
                    ArrayList grList = groupFields.get(groupName);
                    if(grList!=null && grList.contains(ss_) && fieldsList.contains(groupName)  ){
                        userFields.remove(s);
                    }
                }


            }
            // Under an MSP license the account field is accepted whatever the template lists.
            if (ServiceDeskUtil.isMSPLicense()) {
                userFields.remove("account");
            }
            if(userFields.size() > 0){
                throw new SDPAPIException(4011, "Fields not in template"+userFields);
            }
        }
    }

    /**
     * When COPY_CHANGE is set, the assets are taken out of the new bean for the base reference-id
     * filling and put back afterwards, so that step leaves them untouched.
     */
    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception
    {
        CMCommonValidator.getInstance().preProcessBeanForRefEntityID(oldBean,newBean,apiRequest);
        Object assets = null;
        if(apiRequest.getTransientValue("COPY_CHANGE") != null){
            assets = newBean.remove("assets");
        }
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
        if(assets != null){
            newBean.put("assets", assets);
        }
    }

    /**
     * Left empty, so no UDF default values are filled in for changes.
     */
    @Override
    public void fillUdfDefaultValues(EntityBeanObject bean) {

    }
}
