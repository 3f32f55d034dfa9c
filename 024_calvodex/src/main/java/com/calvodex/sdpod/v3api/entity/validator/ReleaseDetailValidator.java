/*
 * Validates a release, or a release-to-role link, before it is saved, and fills some release
 * defaults from the chosen template. validate runs the parent template checks, copies workflow and
 * site from template data, rejects fields outside the template, and for a release runs
 * mandatory-field, closure-rule and default-field checks followed by each user-given stage's
 * validator. It reads shared request state set earlier: the transient values
 * RELEASE_TEMPLATE_PROPERTIES and USER_GIVEN_STAGES, and stage validators keyed by stage internal
 * name. Defaults are written onto currentBean before the checks, so the checks see them.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.release.utils.ReleaseAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.release.validator.ReleaseBaseValidator;
import com.calvodex.servicedesk.utils.TechSiteMappingUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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

    public ReleaseDetailValidator(Entity entity) {
        super(entity);
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {

        EntityOperation operation = apiRequest.operation;
        // Parent validation runs first; on failure this returns false before any default is
        // written to the bean.
        boolean isValidated = super.validate(diff, currentBean, apiRequest);
        String entityName = apiRequest.entity.getName();
        if (!isValidated) {
            return false;
        }

        // A release_to_release_role sent as a sub-request is accepted here without template or
        // stage checks.
        if(entityName.equals("release_to_release_role") && apiRequest.isSubRequest()){
            return true;
        }

        // Template data prepared earlier in the request; the code below reads its keys
        // RELEASE_TEMPLATE_ASSOCIATED_FIELDS, DEFAULT_TEMPLATE_VALUES_FIELDS and
        // LAYOUT_WISE_MANDATORY_FIELDS.
        HashMap templateProperties = (HashMap) apiRequest.getTransientValue("RELEASE_TEMPLATE_PROPERTIES");

        // Only on add, and only when the caller gave no workflow, is the template's associated
        // workflow used, so a caller's own workflow is kept.
        if (operation == EntityOperation.ADD && !currentBean.has("workflow")) {
            currentBean.put("workflow", ((JSONObject) templateProperties.get("RELEASE_TEMPLATE_ASSOCIATED_FIELDS")).get("workflow"));
        }

        setSiteIfNotPresent(apiRequest, currentBean, templateProperties);

        // Stage internal names given by the caller; null when none were given, which skips the
        // per-stage checks below.
        ArrayList userGivenStageList = (ArrayList) apiRequest.getTransientValue("USER_GIVEN_STAGES");


        LinkedHashMap<String, ReleaseBaseValidator> validatorInstances = ReleaseAPIUtil.getInstance().getStageValidators();

        // Runs for every operation and both entity names, so a field outside the template fails
        // with 4011 before any mandatory check.
        validateTemplateFields(diff, currentBean, apiRequest, templateProperties);

        // An update whose diff is empty skips all release checks below, as does any entity other
        // than release.
        if ((operation == EntityOperation.ADD || (operation == EntityOperation.UPDATE && diff.size() > 0)) && entityName.equals("release")) {

            // Order matters: handleClosureRuleViolation may merge template stage and status onto
            // the bean on add, and validateRelDefaultFields then checks the stage/status pair and
            // fills the site.
            checkMandatoryFields(diff, currentBean, apiRequest, templateProperties, userGivenStageList, validatorInstances);
            handleClosureRuleViolation(diff, currentBean, apiRequest, templateProperties, validatorInstances);
            validateRelDefaultFields(diff, currentBean, apiRequest);

            if (userGivenStageList != null) {
                for (Object o : userGivenStageList) {

                    String stageName = (String) o;
                    // Each stage name is looked up in the map from ReleaseAPIUtil; that stage's
                    // validator throws to reject the request.
                    ReleaseBaseValidator stageInstance = validatorInstances.get(stageName);
                    stageInstance.validate(diff, currentBean, apiRequest, templateProperties);
                }
            }
        } else if (entityName.equals("release_to_release_role") && userGivenStageList != null) {
            // For a role link only the first stage in the list is validated.
            ReleaseBaseValidator stageInstance = validatorInstances.get(userGivenStageList.get(0));
            stageInstance.validate(diff, currentBean, apiRequest, templateProperties);
        }

        // Always true at this point, since a failed parent validation returned earlier.
        return isValidated;
    }

    /**
     * Checks template and workflow edits, the stage/status pair, and that a site is set. A null
     * diff counts as every field edited, so the emergency check runs; the permission checks below
     * need a non-null diff.
     */
    private void validateRelDefaultFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean,
                                          APIRequest apiRequest) throws Exception {
        EntityBeanObject oldBean = null;
        if (apiRequest.authInfo != null) {
            oldBean = apiRequest.authInfo.oldBean;
        }

        boolean isValueEdited = diff == null || diff.containsKey("template") || diff.containsKey("workflow");

        if (isValueEdited) {

            if (!currentBean.isNull("template") && !currentBean.isNull("workflow")) {
                EntityBeanObject workflow = currentBean.getEntityBeanObject("workflow");

                EntityBeanObject template = currentBean.getEntityBeanObject("template");

                // An emergency template needs a workflow whose type is emergency, compared
                // ignoring case; a missing type fails too.
                if (template.optBoolean("is_emergency") && !"emergency".equalsIgnoreCase(workflow.optString("type"))) {
                    throw new SDPAPIException("api.common.template.error.emergencywf", 4001, "workflow");
                }
            }
        }

        if (diff != null && (diff.containsKey("workflow") || diff.containsKey("template"))) {

            // Keeps which of the two fields were sent so the error names them, e.g. a diff holding
            // only template gives [template].
            List<String> fieldsProvided = Stream.of("workflow", "template")
                    .filter(diff::containsKey)
                    .collect(Collectors.toList());

            // Permission is judged against the stored release from authInfo; oldBean stays null
            // when authInfo is absent.
            if (!ReleaseAuthUtil.getInstance().canEditStage(oldBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName(), apiRequest.userId)) {
                throw new SDPAPIException("api.validation.unauthorised", 4021, fieldsProvided);
            }

            // Once the release has passed submission, changing the template is allowed only to a
            // super user whose request also sets the stage to submission; otherwise it fails with
            // 4001.
            if (diff.containsKey("template") && ReleaseUtil.getInstance().isStageCrossed(oldBean, ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName())) {

                if (!ReleaseAuthUtil.getInstance().isSuperUser(oldBean, apiRequest.userId)
                        || !currentBean.has("stage")
                        || !currentBean.optJSONObject("stage").optString("internal_name").equals(ReleaseAdminUtil.ReleaseStages.SUBMISSION.getInternalName())) {
                    throw new SDPAPIException("api.release.validation.crossedstage.edit_failure", 4001, fieldsProvided);
                }
            }
        }

        ReleaseUtil.getInstance().validateReleaseStageStatus(diff, currentBean);
        // With no site yet, the default site is used; a technician must be mapped to it, else the
        // site is reported mandatory with 4012.
        if (!currentBean.has("site") || currentBean.isNull("site")) {
            if (ServiceDeskUtil.getInstance().isTechnicianCheck(APIContext.getAPIRequest().userId)) {
                if (TechSiteMappingUtil.getInstance().validateSiteTech(ServiceDeskUtil.getInstance().getDefaultSiteId(), APIContext.getAPIRequest().userId)) {
                    currentBean.put("site", EntityBeanObject.getNewBeanObject(Entity.getByName("site")).put("id", ServiceDeskUtil.getInstance().getDefaultSiteId()));
                } else {
                    throw new SDPAPIException("api.validation.mandatory", 4012, "site");
                }
            } else {
                currentBean.put("site", EntityBeanObject.getNewBeanObject(Entity.getByName("site")).put("id", ServiceDeskUtil.getInstance().getDefaultSiteId()));
            }
        }
    }

    public void fillUdfDefaultValues(EntityBeanObject bean) {
    }

    /**
     * Collects mandatory fields left empty, first the general comment and then each user-given
     * stage's fields, and throws one 4012 error naming them all. The transient flag
     * skip_mandatory_validation set to true bypasses the whole check.
     */
    private void checkMandatoryFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest,
                                      HashMap templateProperties, ArrayList userGivenStageList, LinkedHashMap<String, ReleaseBaseValidator> validatorInstances) throws Exception {
        if (apiRequest.getTransientValue("skip_mandatory_validation") != null && (Boolean) apiRequest.getTransientValue("skip_mandatory_validation")) {
            return;
        }

        HashSet<String> violatedFields = new HashSet<>();

        StringBuilder errMsg = new StringBuilder();
        List fields = new ArrayList<>();
        EntityOperation operation = apiRequest.operation;
        // Template defaults can excuse a missing field only on add; on update an empty object is
        // used, so no field is excused.
        JSONObject templateDefaultJSON = operation.equals(EntityOperation.ADD) ? ((JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS")) : new JSONObject();

        // The comment rule applies on add, or on update when stage or status is in the diff.
        if ((operation.equals(EntityOperation.ADD) || (operation.equals(EntityOperation.UPDATE) && diff != null && (diff.containsKey("stage") || diff.containsKey("status"))))) {
            HashMap templateMandatoryObj = (HashMap) templateProperties.get("LAYOUT_WISE_MANDATORY_FIELDS");
            HashSet stagemandatoryFields = (HashSet) templateMandatoryObj.get("general");
            // A comment that is null or the empty string counts as missing unless the template
            // supplies a default comment.
            if (stagemandatoryFields.contains("comment") && (currentBean.isNull("comment") || "".equals(currentBean.optString("comment"))) && templateDefaultJSON.isNull("comment")) {
                throw new SDPAPIException("api.validation.mandatory", 4012, "comment");
            }

        }

        if (userGivenStageList != null) {

            for (Object o : userGivenStageList) {

                String stageName = (String) o;
                ReleaseBaseValidator stageInstance = validatorInstances.get(stageName);
                // Each stage returns its own set, replacing the previous stage's.
                violatedFields = stageInstance.getMandatoryViolatedFields(stageName, currentBean, apiRequest, templateProperties, templateDefaultJSON);

                if (!violatedFields.isEmpty()) {
                    JSONArray roles = ReleaseAdminUtil.getInstance().getAllReleaseRoles();
                    JSONArray defaultRoles = new JSONArray();
                    if (!templateDefaultJSON.isEmpty() && templateDefaultJSON.has("roles")) {
                        defaultRoles = (JSONArray) templateDefaultJSON.get("roles");
                    }

                    // Filter out mandatory roles which have default values in the template.
                    for (int i = 0; i < roles.length(); i++) {
                        JSONObject role = roles.getJSONObject(i);
                        String roleName = role.getString("internal_name");
                        // Violated roles appear as keys such as roles.5 for role id 5, while the
                        // error reports a role by its internal name.
                        String roleId = "roles." + role.getLong("id");

                        if (violatedFields.contains(roleId)) {
                            boolean defaultGiven = false;

                            for (int j = 0; j < defaultRoles.length(); j++) {
                                JSONObject defaultRole = defaultRoles.getJSONObject(j).getJSONObject("role");
                                // A role that has a default in the template is dropped from the
                                // violations.
                                if (defaultRole.get("internal_name").equals(roleName)) {
                                    violatedFields.remove(roleId);
                                    defaultGiven = true;
                                    break;
                                }
                            }

                            // A role without a default is reported by its internal name rather
                            // than its roles key.
                            if (!defaultGiven) {
                                fields.add(roleName);
                                violatedFields.remove(roleId);
                            }
                        }
                    }

                    // Only non-role fields remain in the set at this point.
                    fields.addAll(violatedFields);
                    errMsg.append(stageName).append(":").append(violatedFields.toString());
                }
            }
        }

        if (!fields.isEmpty()) {
            throw new SDPAPIException("api.validation.mandatory", 4012, fields);
        }
    }

    /**
     * Rejects fields the template does not allow; their display names for the release entity go
     * into the message and into the 4011 error's field list.
     */
    private void validateTemplateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
        Set<String> fieldlist = ReleaseAdminUtil.getInstance().getFieldsNotInTemplate(diff, currentBean, templateProperties, apiRequest);

        if (!fieldlist.isEmpty()) {
            fieldlist = new HashSet<>(ReleaseAPIUtil.getInstance().getFieldDisplayNames(new JSONArray(fieldlist), Entity.getByName("release")));

            throw new SDPAPIException(SDResourceBundle.getDefaultLocaleResourceBundle().getString("api.validation.common.fieldnotintemplate", new Object[]{fieldlist}), 4011, new ArrayList(fieldlist));

        }
    }

    /**
     * On add, first fills stage and status from template defaults, then checks closure-rule
     * mandatory fields for the stage being closed, throwing one 4003 error that lists the
     * violating fields from every checked stage.
     */
    private void handleClosureRuleViolation(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest,
                                            HashMap templateProperties, LinkedHashMap<String, ReleaseBaseValidator> validatorInstances) throws Exception {

        // Defaults are merged only when the request is not from the client UI: not fromClient, no
        // Referer, or a Referer on the API documentation page. Fields already on the bean are
        // kept.
        if (apiRequest.operation == EntityOperation.ADD && (!apiRequest.requestPolicy.fromClient || apiRequest.getTransientValue("Referer") == null || apiRequest.getTransientValue("Referer").toString().contains("/ui/api_documentation"))) {
            JSONObject defaultValueJSON = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
            for (Object fieldObj : ReleaseConstants.STAGE_STATUS_FIELDS) {
                String field = (String) fieldObj;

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

            HashSet<String> violatedFields = new HashSet<>();
            String errMsg = "";
            List fields = new ArrayList<>();
            JSONObject stageJSON;
            String stageInternalName;

            HashMap StagewiseClosureFields = ReleaseAdminUtil.getInstance().getStageWiseClosureMandateFields();
            HashMap fieldsVSDisplayNameMap = ReleaseAdminUtil.getInstance().getClosureFieldDisplayNameFromCache();

            for (int i = 0; i < stagesToCheck.length(); i++) {

                stageJSON = stagesToCheck.getJSONObject(i);
                stageInternalName = stageJSON.optString("internal_name");
                ReleaseBaseValidator stageInstance = validatorInstances.get(stageInternalName);

                violatedFields = stageInstance.checkForClosureRuleViolation(stageInternalName, currentBean, templateProperties, apiRequest, StagewiseClosureFields);

                if (!violatedFields.isEmpty()) {
                    // UI requests with a Referer outside the API documentation page get display
                    // names from the cached map; other callers get raw field names.
                    if (apiRequest.requestPolicy.fromClient && apiRequest.getTransientValue("Referer") != null && !apiRequest.getTransientValue("Referer").toString().contains("/ui/api_documentation")) {
                        ArrayList tempList = new ArrayList();
                        for (String fieldname : violatedFields) {
                            tempList.add((String) (fieldsVSDisplayNameMap.get(fieldname)));
                        }
                        // LinkedHashSet keeps the display names in violation order and drops
                        // duplicates.
                        violatedFields = new LinkedHashSet(tempList);
                    }
                    fields.addAll(violatedFields);
                    // When several stages violate, the message carries the name of the last one.
                    errMsg = stageJSON.optString("name");
                }

            }

            if (!fields.isEmpty()) {
                throw new SDPAPIException("api.admin.closurerule.error.ruleviolated", errMsg, 4003, fields);
            }
        }
    }

    /**
     * Returns the new stage as a one-element array when the new status type is one of the
     * completed, success or failed types, so closure rules are checked only when a release is
     * being closed. An update that changes neither stage nor status, or has a null diff, returns
     * an empty array.
     */
    public JSONArray getStagesForClosureRuleViolation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) {
        JSONArray stagesToCheck = new JSONArray();

        if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            if (diff == null || (!diff.containsKey("stage") && !diff.containsKey("status"))) {
                return stagesToCheck;
            }
        }
        EntityBeanObject newStage = (EntityBeanObject) currentBean.getEntityBeanObject("stage");
        EntityBeanObject newStatus = (EntityBeanObject) currentBean.getEntityBeanObject("status");
        if (Arrays.asList(ReleaseConstants.COMPLETED_SUCCESS_FAILED_STATUS_TYPES).contains(newStatus.optString("status_type"))) {
            stagesToCheck.put(newStage);
        }

        return stagesToCheck;
    }

    /**
     * Only on add with no site, picks the template's site or the default site. A technician not
     * mapped to that site leaves it unset; on the release path validateRelDefaultFields then falls
     * back to the default site or fails.
     */
    private void setSiteIfNotPresent(APIRequest apiRequest, EntityBeanObject currentBean, HashMap templateProperties) throws Exception {
        if (apiRequest != null && apiRequest.operation == EntityOperation.ADD && (!currentBean.has("site") || currentBean.isNull("site"))) {

            Long siteId = getSiteId(templateProperties);

            if (ServiceDeskUtil.getInstance().isTechnicianCheck(APIContext.getAPIRequest().userId)) {
                if (TechSiteMappingUtil.getInstance().validateSiteTech(siteId, APIContext.getAPIRequest().userId)) {
                    currentBean.put("site", EntityBeanObject.getNewBeanObject(Entity.getByName("site")).put("id", siteId));
                }
            } else {
                currentBean.put("site", EntityBeanObject.getNewBeanObject(Entity.getByName("site")).put("id", siteId));
            }
        }
    }

    /**
     * Get site ID from template properties if available, otherwise use default site
     */
    private Long getSiteId(HashMap templateProperties) throws Exception {
        // Any exception while reading the template is logged and the default site is returned, as
        // it is when the template has no site object or its id is null.
        try {
            if (templateProperties != null) {
                JSONObject defaultTemplateValues = (JSONObject) templateProperties.get("DEFAULT_TEMPLATE_VALUES_FIELDS");
                if (defaultTemplateValues != null && defaultTemplateValues.has("site")) {
                    Object siteObj = defaultTemplateValues.get("site");
                    if (siteObj instanceof JSONObject) {
                        JSONObject templateSite = (JSONObject) siteObj;
                        if (!templateSite.isNull("id")) {
                            Long siteId = templateSite.optLong("id");
                            LOGGER.log(Level.FINE, "Found site in template: {0}", siteId);
                            return siteId;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "Error getting site from template, using base site: {0}", ex.getMessage());
            // Fall through to default site
        }
        return ServiceDeskUtil.getInstance().getDefaultSiteId();
    }
}
