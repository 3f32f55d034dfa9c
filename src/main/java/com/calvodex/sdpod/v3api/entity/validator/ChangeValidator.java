/*
 * Validates adds and updates of a change, or of its sub-entities, against the change's template
 * and stage rules. validate takes the template id from the bean, or for sub-entities from the
 * parent change, resolves role ids, and checks that every supplied field and role belongs to the
 * template. It then hands status and stage checks to per-stage validators from a map built once in
 * the constructor. Field validation and reference id filling each run a change-specific step
 * before the base class.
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
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.changes.admin.ChangeTemplateODAPIUtil;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;
import com.calvodex.servicedesk.changes.validator.CMCommonValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeValidator extends DefaultEntityValidator {

    /**
     * Stage validators keyed by stage internal name, with the fallback key "common"; field
     * validation looks up "Submission".
     */
    private final HashMap<String, CMBaseValidator> stageValidatorMap;

    public ChangeValidator(Entity entity) throws Exception {
        super(entity);
        this.stageValidatorMap = ChangeODAPIUtil.getInstance().getStageValidators();
    }

    @Override
    public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
        // When the request policy skips basic validation, nothing below runs, including the
        // sub-entity id check.
        if(apiRequest.requestPolicy.skipBasicValidation) {
            return true;
        }
        // This base result is returned unless a status or stage check below replaces it.
        Boolean isValidated = super.validate(diff, currentBean, apiRequest);

        // An update with an empty diff skips the template and stage checks.
        if (apiRequest.operation == EntityOperation.ADD || (apiRequest.operation == EntityOperation.UPDATE && diff.size() > 0)) {
            ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();

            Long templateId = null;
            String entityName = apiRequest.entity.getName();
            // Sub-entities take the template from the parent change, and as a sub-request they
            // pass without further checks.
            if (!entityName.equals("change")) {
                if (apiRequest.isSubRequest()) {
                    return true;
                }
                JSONObject changeJson = chgODUtil.getParentChangeJSON(apiRequest);
                templateId = changeJson.optJSONObject("template").getLong("id");
            } else {
                templateId = currentBean.optJSONObject("template").optLong("id");
            }

            // Role ids must be resolved before validateFields compares them with the template's
            // role ids.
            this.fillChangeRoleIds(currentBean);

            //Validating Fields first
            HashMap templateProperties = ChangeTemplateODAPIUtil.getInstance().getTemplateProperties(templateId);
            this.validateFields(diff, currentBean, apiRequest, templateProperties);

            //Validating Status, if it is Update
            if (EntityOperation.UPDATE.equals(apiRequest.operation) && entityName.equals("change")) {
                CMBaseValidator statusInstance = null;
                JSONObject result = (JSONObject) apiRequest.getTransientValue("USER_GIVEN_STATUSINFO");
                // The caller's status info is kept as a transient request value, and a JSON null
                // stage counts as no stage.
                JSONObject stageInfo = (result != null && !result.isNull("stage")) ? result.optJSONObject("stage") : null;
                if (stageInfo == null) {
                    statusInstance = stageValidatorMap.get("common");
                    statusInstance.checkTemplateMandatory(diff, currentBean, apiRequest, templateProperties, null);
                } else {
                    // An unknown stage falls back to the common validator; only this path runs the
                    // status action check, and a false result ends validation at once.
                    statusInstance = stageValidatorMap.get(stageInfo.getString("internal_name"));
                    if (statusInstance == null) {
                        statusInstance = stageValidatorMap.get("common");
                    }
                    statusInstance.checkTemplateMandatory(diff, currentBean, apiRequest, templateProperties, null);
                    isValidated = statusInstance.validateForStatusAction(diff, currentBean);

                    if (isValidated == false) {
                        return false;
                    }
                }

            }

            // Each stage the caller named is checked in order, and the loop stops at the first
            // failure, leaving isValidated false.
            ArrayList stageList = (ArrayList) apiRequest.getTransientValue("USER_GIVEN_STAGES");
            if (stageList != null) {
                Iterator stageListItr = stageList.iterator();
                while(stageListItr.hasNext()) {
                    String stageName = (String) stageListItr.next();
                    CMBaseValidator stageInstance = stageValidatorMap.get(stageName);
                    isValidated = stageInstance.validateUserGivenData(diff, currentBean, apiRequest);
                    if(!isValidated) {
                        break;
                    }
                }

            }
        }
        // Each of these single-object sub-entities, when present in the bean, must carry an id;
        // otherwise code 4001 names it.
        String[] nonCollectiveSubEntities = {"roll_out_plan", "back_out_plan", "checklist", "impact_details", "close_details", "review_details"};
        for (String sub : nonCollectiveSubEntities) {
            JSONObject currentdescField = currentBean.optJSONObject(sub);
            if (currentdescField != null && !currentdescField.has("id")) {
                throw new SDPAPIException(4001, sub);
            }
        }

        return isValidated;
    }

    /**
     * Sets each role entry's role id to the id resolved through the change_to_change_role role
     * field, stored as a string; a bean without roles is left as is.
     */
    private void fillChangeRoleIds(EntityBeanObject currentBean) throws Exception {
        JSONArray rolesArray = currentBean.optJSONArray("roles");
        if (rolesArray == null) {
            return;
        }
        for (int i = 0; i < rolesArray.length(); i++) {
            JSONObject role = rolesArray.getJSONObject(i).getJSONObject("role");
            Long id = APIFrameworkUtil.checkAllowedValueAndGetId(Entity.getByName("change_to_change_role"), EntityFields.getFieldByName(Entity.getByName("change_to_change_role"), "role"), null, role, null);
            role.put("id", id.toString());
        }
    }

    @Override
    public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
        // The Submission stage's field checks run before the base checks, so their exceptions
        // surface first.
        stageValidatorMap.get("Submission").doFieldsValidation(diff, apiRequest, currentBean);
        return super.doFieldValidation(diff, apiRequest, currentBean);
    }

    /**
     * Throws 4011 unless every field the caller touched is allowed by the template's FIELDS set
     * and every role is in its ROLES set.
     */
    private void validateFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws SDPAPIException {
        Set fieldsList = (Set) templateProperties.get("FIELDS");
        Set rolesList = (Set) templateProperties.get("ROLES");
        String entityName = apiRequest.entity.getName();
        Set userFields = new HashSet();

        // On update only the changed keys count, and on add every bean key counts; a role or
        // downtime sub-entity counts as the field roles or downtimes.
        if (entityName.equals("change")) {
            if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
                userFields.addAll(diff.keySet());
            } else {
                userFields.addAll(currentBean.keySet());
            }
        } else if (entityName.equals("change_to_change_role")) {
            userFields.add("roles");
        } else if (entityName.equals("downtime")) {
            userFields.add("downtimes");
        }

        // UDFs are checked one by one, so the udf_fields container is replaced by its inner keys:
        // {udf_fields:{udf_a:1}} yields udf_a.
        if (userFields.contains("udf_fields")) {
            JSONObject udfValue = currentBean.optJSONObject("udf_fields");
            userFields.remove("udf_fields");
            if (udfValue != null) {
                userFields.addAll(udfValue.keySet());
            }
        }

        if (fieldsList.containsAll(userFields)) {
            // Role checks run only on this branch, where every field is in the template.
            if (userFields.contains("roles")) {
                JSONArray roles = entityName.equals("change_to_change_role") ? new JSONArray().put(currentBean) : currentBean.optJSONArray("roles");
                int i = 0;
                for (; i < roles.length(); i++) {
                    JSONObject s = roles.getJSONObject(i);
                    JSONObject role = s.getJSONObject("role");
                    Object roleID = role.opt("id");
                    // A role outside the template is still accepted when the change had it before
                    // this update, so existing roles can be kept.
                    if (!rolesList.contains(roleID)) {
                        boolean deletedRolePresent = false;
                        if (diff != null && diff.get("roles") != null && diff.get("roles").getOldValue() != null) {
                            JSONArray oldRoleArray = (JSONArray) diff.get("roles").getOldValue();
                            for (int j = 0; j < oldRoleArray.length(); j++) {
                                JSONObject oldRoleJSON = oldRoleArray.getJSONObject(j);
                                JSONObject roleNameJSON = oldRoleJSON.getJSONObject("role");
                                Object oldRoleID = roleNameJSON.get("id");
                                if (oldRoleID.equals(roleID)) {
                                    deletedRolePresent = true;
                                    break;
                                }
                            }
                        }
                        if (!deletedRolePresent) {
                            throw new SDPAPIException(4011, roleID.toString());
                        }
                    }
                }
            }
        } else {
            // A field outside the template is allowed when its group in the change entity is
            // listed in the template by name: with FIELDS {title, grpA} and field f in group grpA,
            // f is dropped from the leftovers.
            userFields.removeAll(fieldsList);
            Iterator remanin = userFields.iterator();
            Map<String, ArrayList<Field>> groupFields = EntityFields.getGroupFieldsWithGroupName(Entity.getByName("change"));
            while (remanin.hasNext()) {
                String s = (String) remanin.next();
                Field ss_ = EntityFields.getFieldByName(Entity.getByName("change"), s);
                if (ss_ != null) {
                    String groupName = ss_.getGroup();
                    ArrayList grList = groupFields.get(groupName);
                    if (grList != null && grList.contains(ss_)) {
                        if (fieldsList.contains(groupName)) {
                            remanin.remove();
                        }
                    }
                }
            }
            // Under an MSP license the account field is never reported as outside the template.
            if (ServiceDeskUtil.isMSPLicense()) {
                userFields.remove("account");
            }
            if (userFields.size() > 0) {
                throw new SDPAPIException(4011, "Fields not in template" + userFields);
            }
        }
    }

    public void fillUdfDefaultValues(EntityBeanObject bean) {
    }

    @Override
    public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
        // Change-specific preprocessing of both beans runs before the base class fills reference
        // ids.
        CMCommonValidator.getInstance().preProcessBeanForRefEntityID(oldBean, newBean, apiRequest);
        super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
    }
}
