/*
 * Validates release and release_to_release_role API requests once the parent template validator
 * has passed them, reporting each failure by throwing SDPAPIException with an error key and code.
 * The template-field check runs for every request that gets past the parent, except role
 * sub-requests. For a release add, or a release update with a non-empty diff, it then runs the
 * per-stage mandatory-field check, the closure-rule check, the template, workflow and stage-status
 * checks and each given stage's own validator, in that order. For a role request only the first
 * given stage's validator runs. Stage validators come from a map keyed by stage internal name,
 * while template properties and the stage list are read from transient values that must already be
 * set on the request.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.sdpod.release.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.release.validator.ReleaseBaseValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReleaseDetailValidator extends TemplatingEntityValidator {

    private static final Logger LOGGER = Logger.getLogger(ReleaseDetailValidator.class.getName());

    public ReleaseDetailValidator(Entity e) {
        super(e);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        EntityOperation operation = apiRequest.operation;

        // The parent check runs first; when it returns false, none of the release-specific checks
        // run.
        boolean isValidated = super.validate(diff, currentBean, apiRequest);
        String entityName = apiRequest.entity.getName();

        if (!isValidated) {
            return false;
        }

        // Role sub-requests return here, so they also skip the template-field check below.
        if (entityName.equals("release_to_release_role") && apiRequest.isSubRequest()) {
            return true;
        }

        HashMap templateProperties = (HashMap) apiRequest.getTransientValue("RELEASE_TEMPLATE_PROPERTIES");
        ArrayList userGivenStageList = (ArrayList) apiRequest.getTransientValue("USER_GIVEN_STAGES");

        LinkedHashMap<String, ReleaseBaseValidator> validatorInstances = ReleaseAPIUtil.getInstance().getStageValidators();

        ReleaseBaseValidator stageInstance;

        // This check runs for every operation and both entity names, before the branch picks the
        // stage-level checks.
        validateTemplateFields(diff, currentBean, apiRequest, templateProperties);
        //while add we should also content to all stages while update we should content to given stage
        if ((operation == EntityOperation.ADD || ((operation == EntityOperation.UPDATE) && diff.size() > 0)) && entityName.equals("release")) {
            /*mandatory fields validation*/
            checkMandatoryFields(diff, currentBean, apiRequest, templateProperties, userGivenStageList, validatorInstances);

            /*closure rule validation*/
            handleClosureRuleViolation(diff, currentBean, apiRequest, templateProperties, validatorInstances);

            // Runs after the closure-rule step, which on an add can merge template default stage
            // and status values into currentBean, so the checks here see those merged values.
            validateRelDefaultFields(diff, currentBean, apiRequest);

            // A null stage list skips only this per-stage pass; checkMandatoryFields has already
            // iterated the list.
            if (userGivenStageList != null) {
                for (Object o : userGivenStageList) {
                    String stageName = (String) o;
                    stageInstance = validatorInstances.get(stageName);
                    stageInstance.validate(diff, currentBean, apiRequest, templateProperties);
                }
            }
        } else if (entityName.equals("release_to_release_role")) {
            // Only the first stage in the given list is validated for role requests.
            stageInstance = validatorInstances.get(userGivenStageList.get(0));
            stageInstance.validate(diff, currentBean, apiRequest, templateProperties);
        }

        // At this point the value is always true, because a false parent result returned earlier;
        // failures here surface as exceptions.
        return isValidated;
    }

    private void validateRelDefaultFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        EntityBeanObject oldBean = apiRequest.authInfo != null ? apiRequest.authInfo.oldBean : null;
        // A null diff is treated as if both fields were edited. For example, if the diff holds
        // template, the template has is_emergency true and the workflow type is "standard", the
        // code throws on the workflow field with code 4001.
        boolean isValueEdited = diff == null || diff.containsKey("template") || diff.containsKey("workflow");
        if(isValueEdited && !currentBean.isNull("template") && !currentBean.isNull("workflow")){
            // emergency release & workflow validation
            EntityBeanObject workflow = currentBean.getEntityBeanObject("workflow");
            EntityBeanObject template = currentBean.getEntityBeanObject("template");
            if (template.optBoolean("is_emergency")) {
                if (!"emergency".equalsIgnoreCase(workflow.optString("type"))) {
                    throw new SDPAPIException("api.common.template.error.emergencywf", 4001, "workflow");
                }
            }
        }
        // Permission checks need the diff to name workflow or template explicitly, so a null diff
        // skips them.
        if(diff != null && (diff.containsKey("workflow") || diff.containsKey("template"))){
            // Keeps only the provided fields, in workflow-then-template order; a diff with only
            // template gives ["template"] as the error field list.
            List<String> fieldsProvided = Stream.of(new String[]{"workflow", "template"}).filter(diff::containsKey).collect(Collectors.toList());
            if(!ReleaseAuthUtil.getInstance().canEditStage(oldBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), apiRequest.userId)){
                throw new SDPAPIException("api.validation.unauthorised", 4020, fieldsProvided);
            }
            // Once the submission stage is crossed, an edit passes only for a super user whose
            // bean's stage internal name is still the submission stage; a missing stage or any
            // other stage throws.
            if(ReleaseUtil.getInstance().isStageCrossed(oldBean,ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName())){
                if(!ReleaseAuthUtil.getInstance().isSuperUser(oldBean, apiRequest.userId) ||
                        (!currentBean.has("stage") || !currentBean.optJSONObject("stage").optString("internal_name").equals(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName()))) {
                    throw new SDPAPIException("api.release.validation.crossedstage.edit_failure", 4001, fieldsProvided);
                }
            }
        }
        // Runs whether or not the diff is null or touches template or workflow.
        ReleaseUtil.getInstance().validateReleaseStageStatus(diff, currentBean);
    }

    public void fillUdfDefaultValues(EntityBeanObject bean) {

    }

    /**
     * Checks mandatory fields. A comment is checked on add or on a stage or status change, then
     * every given stage reports its own missing fields, and a single exception lists all of them.
     */
    private void checkMandatoryFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties, ArrayList userGivenStageList, LinkedHashMap<String, ReleaseBaseValidator> validatorInstances) throws Exception {
        // The transient flag must be a Boolean when it is present; true skips all mandatory
        // checks.
        if (apiRequest.getTransientValue("skip_mandatory_validation") != null && (boolean) apiRequest.getTransientValue("skip_mandatory_validation")) {
            return;
        }
        Set<String> violatedFields = new HashSet<>();
        StringBuilder errMsg = new StringBuilder();
        List fields = new ArrayList<>();
        EntityOperation operation = apiRequest.operation;

        // On add, a template default counts as a supplied value. On update the empty JSON means
        // only values in the bean itself count.
        JSONObject templateDefaultJSON = operation.equals(EntityOperation.ADD) ? (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS") : new JSONObject();

        ReleaseBaseValidator stageInstance;

        if (operation.equals(EntityOperation.ADD) || (operation.equals(EntityOperation.UPDATE) && diff != null && (diff.containsKey("stage") || diff.containsKey("status")))) {
            HashMap templateMandatoryObj = (HashMap) templateProperties.get("LAYOUT_WISE_MANDATORY_FIELDS");
            Set stagemandatoryFields = (HashSet) templateMandatoryObj.get("general");
            if (stagemandatoryFields.contains("comment")) {
                // An empty string counts as missing. For example, a mandatory comment of "" with
                // no template default throws on comment with code 4012.
                if ((currentBean.isNull("comment") || "".equals(currentBean.optString("comment")))
                        && templateDefaultJSON.isNull("comment")) {
                    throw new SDPAPIException("api.validation.mandatory", 4012, "comment");
                }
            }
        }

        // Violations are collected across all stages before throwing, so one error names every
        // stage's missing fields.
        for (Object name : userGivenStageList) {
            String stageName = (String) name;
            stageInstance = validatorInstances.get(stageName);
            violatedFields = stageInstance.getMandatoryViolatedFields(stageName, currentBean, apiRequest, templateProperties, templateDefaultJSON);
            if (!violatedFields.isEmpty()) {
                fields.addAll(violatedFields);
                errMsg.append(stageName).append(":").append(violatedFields.toString());
            }
        }
        if (!fields.isEmpty()) {
            throw new SDPAPIException("api.validation.mandatory", 4012, fields);
        }
    }

    private void validateTemplateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
        // The fields that the template does not allow are turned into display names, so both the
        // message and the error field list use display names, under code 4011.
        Set<String> fieldlist = ReleaseAdminUtil.getInstance().getFieldsNotInTemplate(diff, currentBean, templateProperties, apiRequest);
        if (!fieldlist.isEmpty()) {
            fieldlist = new HashSet<>(ReleaseAPIUtil.getInstance().getFieldDisplayNames(new JSONArray(fieldlist), Entity.getByName("release")));
            throw new SDPAPIException(SDResourceBundle.getDefaultLocaleResourceBundle().getString("api.validation.common.fieldnotintemplate", new Object[]{fieldlist}), 4011, new ArrayList<>(fieldlist));
        }
    }

    private void handleClosureRuleViolation(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties, LinkedHashMap<String, ReleaseBaseValidator> validatorInstances) throws Exception {
        // On add, requests that are not from the client, have no Referer, or have a Referer
        // containing forwardTo=apidoc get template defaults for stage and status fields before the
        // closure check.
        if (apiRequest.operation == EntityOperation.ADD && (!apiRequest.requestPolicy.fromClient || apiRequest.getTransientValue("Referer") == null
                || apiRequest.getTransientValue("Referer").toString().contains("forwardTo=apidoc"))) {
            //to fetch default values from template and to check for closure rule violation
            JSONObject defaultValueJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");

            Iterator relDefFields = ReleaseConstants.STAGE_STATUS_FIELDS.iterator();
            while (relDefFields.hasNext()) {
                String field = (String) relDefFields.next();
                // Copies a default only when the bean lacks the field, so values the caller
                // supplied are never overwritten.
                if (!currentBean.has(field) && defaultValueJSON.has(field)) {
                    JSONObject tempJSON = new JSONObject();
                    tempJSON.put(field, defaultValueJSON.opt(field));
                    currentBean.merge(tempJSON);
                }
            }
        }
        JSONArray stagesToCheck = getStagesForClosureRuleViolation(diff, apiRequest, currentBean);
        LOGGER.log(Level.FINE, "stage to be checked for release module :{0}", stagesToCheck.toString());

        if (stagesToCheck.length() > 0) {
            Set<String> violatedFields = new HashSet<>();
            String errMsg = "";
            List fields = new ArrayList<>();
            ReleaseBaseValidator stageInstance;
            HashMap StagewiseClosureFields = ReleaseAdminUtil.getInstance().getStageWiseClosureMandateFields();
            HashMap fieldsVSDisplayNameMap = ReleaseAdminUtil.getInstance().getClosureFieldDisplayNameFromCache();
            for (int i = 0; i < stagesToCheck.length(); i++) {
                JSONObject stageJSON = stagesToCheck.getJSONObject(i);
                String stageInternalName = stageJSON.optString("internal_name");
                stageInstance = validatorInstances.get(stageInternalName);
                violatedFields = stageInstance.checkForClosureRuleViolation(stageInternalName, currentBean, templateProperties, apiRequest, StagewiseClosureFields);
                if (!violatedFields.isEmpty()) {
                    // For client requests with a non-apidoc Referer, internal field names are
                    // swapped for display names from the cached map before they are reported.
                    if (apiRequest.requestPolicy.fromClient && apiRequest.getTransientValue("Referer") != null
                            && !apiRequest.getTransientValue("Referer").toString().contains("forwardTo=apidoc")) {
                        ArrayList tempList = new ArrayList();
                        for (String fieldname : violatedFields) {
                            tempList.add((String) fieldsVSDisplayNameMap.get(fieldname));
                        }
                        violatedFields = new LinkedHashSet<>(tempList);
                    }
                    fields.addAll(violatedFields);
                    // When several stages fail, the message carries the name of the last one
                    // checked, while fields holds the fields from all of them.
                    errMsg = stageJSON.optString("name");
                }
            }
            if (!fields.isEmpty()) {
                throw new SDPAPIException("api.admin.closurerule.error.ruleviolated", errMsg, 4003, fields);
            }
        }
    }

    /**
     * Returns the stages whose closure rules apply. An update that changes neither stage nor
     * status returns an empty array. Otherwise the result holds the bean's stage if its status
     * type is completed, success or failed, and is empty if not, so there is at most one entry.
     */
    public JSONArray getStagesForClosureRuleViolation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) {
        JSONArray stagesToCheck = new JSONArray();

        if (apiRequest.operation.equals(EntityOperation.UPDATE) && (diff == null || (!diff.containsKey("stage") && !diff.containsKey("status")))) {
            return stagesToCheck;
        }

        EntityBeanObject newStage = currentBean.getEntityBeanObject("stage");
        EntityBeanObject newStatus = currentBean.getEntityBeanObject("status");

        /*  checking for completed and failed status types and put the stage to stagesToCheck */
        if (Arrays.asList(ReleaseConstants.COMPLETED_SUCCESS_FAILED_STATUS_TYPES).contains(newStatus.optString("status_type"))) {
            stagesToCheck.put(newStage);
        }
        return stagesToCheck;
    }
}
