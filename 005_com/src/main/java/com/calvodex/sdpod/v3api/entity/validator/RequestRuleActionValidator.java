/*
 * Adjusts the generic rule-action validation for request rules. Question fields under resources
 * are checked against the service catalog, and technician and group lookup hrefs are narrowed to
 * the site an action runs in. Some business-rule and site-copy cases skip or replace the parent's
 * checks. validateFieldUpdateActions works out a site id from a business rule's field updates or
 * its group and stores it on the request's action transient object. validateFieldValue later reads
 * that id back with getBRActionSiteId, falling back to the lifecycle field-update site. Each
 * override ends in, or falls through to, the parent method unless it returns early or throws.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFActionTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class RequestRuleActionValidator extends RuleActionValidator {

    public RequestRuleActionValidator(Entity entity) {
        super(entity);
    }

    /**
     * Resolves a resources.* name to the shared resources field and meta when its second segment
     * names a catalog question. For example, resources.qstn_12 takes the text after the last
     * underscore, 12, as the question id. Any other resources.* name, an unknown question or a
     * lookup failure yields null, and names outside resources go to the parent.
     */
    @Override
    public Pair<Field, JSONObject> isValidField(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta, Map<String, Object> validatedFieldMap) {
        if (currentName.startsWith("resources.")) {
            String[] tokens = currentName.split("\\.");
            String questionKey = tokens[1];
            if (questionKey.startsWith("qstn")) {
                String questionIdStr = questionKey.substring(questionKey.lastIndexOf("_") + 1);
                // A non-numeric suffix makes Long.valueOf throw NumberFormatException here, before
                // the try, so it is not turned into a null result.
                Long questionId = Long.valueOf(questionIdStr);
                try {
                    if (!ServiceCatalogUtil.getInstance().isValidQuestion(questionId)) {
                        return null;
                    }

                    // Every question maps to the single resources field and its meta entry rather
                    // than to a field of its own.
                    Field field = EntityFields.getFieldByName(fieldEntity, "resources");
                    JSONObject metaObject = fieldMeta.getJSONObject("resources");

                    return Pair.of(field, metaObject);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return null;
        }

        return super.isValidField(currentName, fieldName, fieldEntity, fieldMeta, validatedFieldMap);
    }

    /**
     * For a three-part resources name, the third part is split on underscores and its second piece
     * picks the question kind. For example, resources.x.qstn_choice_42 gives id 42, and the value
     * is parsed as an option id that must load for that question; a text kind skips the check.
     * Technician and group values get their href rewritten with a site filter, and every path then
     * runs the parent validation.
     */
    @Override
    public void validateFieldValue(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap) throws Exception {
        if (fieldName.startsWith("resources.")) {
            String[] tokens = fieldName.split("\\.");
            if (tokens.length == 3) {
                String[] questionKeys = tokens[2].split("_");
                if (!"text".equals(questionKeys[1])) {
                    String questionIdStr = questionKeys[2];
                    Long questionId = Long.valueOf(questionIdStr);
                    // fieldValue must be a String holding a number; the cast and parse sit outside
                    // the try, so other values throw their own exceptions instead of the 4001
                    // error.
                    Long optionId = Long.valueOf((String) fieldValue);

                    try {
                        ServiceCatalogUtil.getInstance().getQuestionOptionData(questionId, optionId);
                    } catch (Exception ex) {
                        // Any exception from the option lookup is reported as a 4001 error on the
                        // value.
                        throw new SDPAPIException(4001, "field_update." + "value");
                    }
                }
            }
        } else if ("technician".equals(fieldName) || "group".equals(fieldName)) {
            //update href for agent and group field with site site_id
            WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
            LifeCycleTransientObject lcTransObj = LifeCycleUtil.getLifeCycleTransientObject(APIContext.getAPIRequest());
            // A business-rule action transient object takes precedence over the lifecycle one. The
            // lifecycle site is used only when no action object exists and its Optional holds a
            // value, so the get() on the next line always finds one.
            if (transObj != null || (lcTransObj != null && lcTransObj.getReqFieldUpdateSite().isPresent())) {
                Object actionSiteId = (transObj != null) ? transObj.getBRActionSiteId() : lcTransObj.getReqFieldUpdateSite().get();
                String href = metaObject.optString("href");
                // optString gives an empty string for a missing href, and then no filter is added.
                if (href != null && !"".equals(href)) {
                    JSONObject searchField = new JSONObject();
                    searchField.put("field", "site");
                    // With no site, technicians are filtered by site -1 while groups are filtered
                    // by a JSON null site; for example, a null id gives value -1 for technician
                    // and null for group.
                    if ((JSONObject.NULL.equals(actionSiteId) || actionSiteId == null) && "technician".equals(fieldName)) {
                        searchField.put("value", -1L);
                    } else {
                        searchField.put("value", (actionSiteId == null) ? JSONObject.NULL : actionSiteId);
                    }
                    searchField.put("condition", "is");
                    searchField.put("logical_operator", "and");
                    // Technicians are matched through their associated sites, so the site field
                    // key set above is replaced for them.
                    if ("technician".equals(fieldName)) {
                        searchField.put("field", "associated_sites");
                    }
                    JSONObject listInfo = new JSONObject();
                    listInfo.put("list_info", new JSONObject().put("search_criteria", searchField));
                    // The criteria object is appended as its JSON text after input_data and
                    // written back into metaObject, so the parent call below receives the filtered
                    // href.
                    href += "?input_data=" + listInfo;
                    metaObject.put("href", href);
                }
            }
        }
        super.validateFieldValue(fieldName, moduleEntity, fieldValue, f, metaObject, validatedFieldMap);
    }

    /**
     * For a field-update action inside a business rule, picks the site the action applies to and
     * stores it for validateFieldValue to read. Scanning stops at the first site update whose
     * value is not a $(...) placeholder, and -1 there means no site. Only when no site update
     * exists at all does the rule's group site id serve, e.g. group.site.id 5 gives 5. If site
     * updates exist but all are placeholders, the id stays null.
     */
    @Override
    public void validateFieldUpdateActions(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        if (apiRequest.isSubRequest()) {
            APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
            // The rule being saved is read from the parent request's input, since each action
            // arrives as a sub-request of it.
            WFRuleBean currentRuleBean = (parentRequest != null && parentRequest.inputData != null) ? (WFRuleBean) parentRequest.inputData.getCurrentBeanObject() : null;
            if (currentRuleBean != null) {
                String ruleType = currentRuleBean.getRuleType();
                if (ruleType != null && "business_rules".equals(ruleType) && actionBean.getFieldUpdateActions() != null) {
                    Object actionSiteId = null;
                    if (actionBean.getFieldUpdateActions() != null) {
                        Boolean isSiteAvailable = false;
                        JSONArray fieldActionsArr = actionBean.getFieldUpdateActions();
                        for (int j = 0; j < fieldActionsArr.length(); j++) {
                            EntityBeanObject fieldActionBean = (EntityBeanObject) fieldActionsArr.getJSONObject(j);
                            String fieldName = fieldActionBean.getString("name");
                            if (fieldName.equals("site")) {
                                isSiteAvailable = true;
                                Object fieldValue = fieldActionBean.opt("value");
                                // A value is skipped only when it both starts with $( and ends
                                // with ), so $(x) is skipped while a plain 12 is taken.
                                if(fieldValue != null && (!String.valueOf(fieldValue).startsWith("$(") || !String.valueOf(fieldValue).endsWith(")"))) {
                                    actionSiteId = fieldValue;
                                    if(String.valueOf(fieldValue).equals("-1")) {
                                        actionSiteId = null;
                                    }
                                    break;
                                }
                            }
                        }
                        if (!isSiteAvailable) {
                            JSONObject groupObject = currentRuleBean.optJSONObject("group");
                            // org.json treats a Java null as equal to JSONObject.NULL, so a
                            // missing group leaves actionSiteId null and a missing site falls into
                            // the else branch.
                            if (!JSONObject.NULL.equals(groupObject)) {
                                JSONObject siteObj = groupObject.optJSONObject("site");
                                if (!JSONObject.NULL.equals(siteObj) && siteObj.has("id") && siteObj.opt("id") != null) {
                                    actionSiteId = siteObj.opt("id");
                                } else {
                                    actionSiteId = null;
                                }
                            }
                        }
                        WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
                        transObj.setBRActionSiteId(actionSiteId);
                    }
                }
            }
        }
        super.validateFieldUpdateActions(actionBean, diff, apiRequest);
    }

    /**
     * When the parent rule is being copied to another site and the new action carries a custom
     * function action, the method returns without the parent's validation and pre-processing. All
     * other cases go to the parent.
     */
    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        //actions of a rule copied across sites that carry a custom function action skip the default validation
        APIRequest apiRequest = APIContext.getAPIRequest();
        if (apiRequest != null && apiRequest.isSubRequest()) {
            APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
            if (parentRequest != null) {
                WFRuleTransientObject wfruleTransObj = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(parentRequest);
                if (wfruleTransObj != null && wfruleTransObj.getIsFromCopySite()) {
                    WFActionBean actionBean = (WFActionBean) newBean;
                    if (actionBean != null && actionBean.getCustomFunctionAction() != null) {
                        return;
                    }
                }
            }
        }
        super.validateAndPreProcess(oldBean, newBean);
    }

    /**
     * A business rule's notification action that is given with is_active set to false skips the
     * parent notification validation. The check applies only when is_active is present in the
     * bean, a notification action exists and the call is a sub-request.
     */
    @Override
    public void validateNotificationAction(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        //validating whether the particular action is enable or not
        if(actionBean != null && actionBean.has("is_active")) {
            WFNotificationBean notificationAction = actionBean.getNotificationAction();
            if (notificationAction != null && apiRequest != null && apiRequest.isSubRequest()) {
                APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
                WFRuleBean currentRuleBean = (parentRequest != null && parentRequest.inputData != null) ? (WFRuleBean) parentRequest.inputData.getCurrentBeanObject() : null;
                if (currentRuleBean != null) {
                    String ruleType = currentRuleBean.getRuleType();
                    if (ruleType != null && "business_rules".equals(ruleType) && !actionBean.getIsActive()) {
                        return;
                    }
                }
            }
        }
        super.validateNotificationAction(actionBean, diff, apiRequest);
    }

    /**
     * Business-rule notifications whose template has an id are checked by the request
     * business-rule template validation instead of the parent's. A null notificationAction leaves
     * isBusinessRule false, so the parent handles it and the getters below are not reached on
     * null.
     */
    @Override
    protected void validateNotificationTemplate(Map<String, FieldDiff> diff, APIRequest apiRequest, WFNotificationBean notificationAction) throws Exception {
        //business rule notification templates are validated against the request module
        Boolean isBusinessRule = false;
        if (apiRequest != null && apiRequest.isSubRequest()) {
            APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
            WFRuleBean currentRuleBean = (parentRequest != null && parentRequest.inputData != null) ? (WFRuleBean) parentRequest.inputData.getCurrentBeanObject() : null;
            if (currentRuleBean != null) {
                String ruleType = currentRuleBean.getRuleType();
                if (ruleType != null && "business_rules".equals(ruleType) && notificationAction != null) {
                    isBusinessRule = true;
                }
            }
        }
        if (isBusinessRule && notificationAction.getNotificationTemplate() != null && notificationAction.getNotificationTemplate().has("id")) {
            RequestWorkFlowRuleUtil.getInstance().validateRequestBRNotificationTemplate(notificationAction.getNotificationTemplate().getLong("id"));
        } else {
            super.validateNotificationTemplate(diff, apiRequest, notificationAction);
        }
    }
}
