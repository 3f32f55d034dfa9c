/*
 * Adds request-specific steps to rule-action validation and then hands each case back to the
 * parent validator. validateFieldUpdateActions reads the "site" entry of a rule action's field
 * updates and stores the chosen site and a presence flag on the WFActionTransientObject obtained
 * for the API request. validateFieldValue later reads that object to append a site search filter
 * to the lookup href of technician and group fields. Whether the parent rule is a business rule is
 * read from the current bean of the parent request; that decides how group values, notification
 * activity and notification templates are handled.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.util.QueueUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TimerStageBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WFActionTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestRuleActionValidator extends RuleActionValidator{

    public RequestRuleActionValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Technician and group values may be rewritten before the parent check: a numeric group id can
	 * become a group name, and the lookup href in metaObject can gain a site filter. The possibly
	 * changed fieldName, fieldValue and fld are what reach the parent validator.
	 */
	public void validateFieldValue(String fieldName, Entity fieldModuleEntity, Entity moduleEntity, Object fieldValue, Field fld, JSONObject metaObject, Map<String, Object> valueMap, JSONObject fieldConfigJSON, String ruleErrMsgType) throws Exception {
        if ("technician".equals(fieldName) || "group".equals(fieldName)) {
            WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // Only a sub-request has a parent; its current bean tells which kind of rule or timer
            // stage this action belongs to.
            APIRequest parentRequest = APIContext.getAPIRequest() != null && APIContext.getAPIRequest().isSubRequest() ? ((APIRequest.SubApiRequest)APIContext.getAPIRequest()).getParentRequest() : null;
            boolean validateGroupByName = true;
            EntityBeanObject currentRuleBean =  parentRequest != null && parentRequest.inputData != null ? parentRequest.inputData.getCurrentBeanObject() : null;
            if (currentRuleBean != null) {
                // With no current bean the name lookup stays on; for a WFRuleBean it is on only
                // when the rule type is business_rules; for a TimerStageBean it is on; for any
                // other bean it is off.
                validateGroupByName = currentRuleBean instanceof WFRuleBean ? "business_rules".equals(((WFRuleBean)currentRuleBean).getRuleType()) : currentRuleBean instanceof TimerStageBean;
            }
            // Example: a group value of "12" whose queue name is found becomes that name,
            // fieldName becomes "group.name" and fld becomes the referenced entity's "name" field.
            // A null or empty name leaves the value as the id.
            if (validateGroupByName && "group".equals(fieldName) && fieldValue != null) {
                try {
                    Long groupID = Long.parseLong(fieldValue.toString());
                    String groupName = QueueUtil.getInstance().getQueueName(groupID);
                    if (groupName != null && groupName.length() > 0) {
                        fieldValue = groupName;
                        fieldName = "group.name";
                        fld = fld.getRefEntity().getFieldByName("name");
                    }
                }
                catch (NumberFormatException e) {
                    // value is not a group id; validate it as given
                }
            }
            // The site filter applies only when the action's field updates contained a site entry,
            // as recorded by validateFieldUpdateActions.
            if (transObj != null && transObj.isSiteInFieldUpdateAction()) {
                Object actionSiteId = transObj != null ? transObj.getRuleActionSiteId() : null;
                String href = metaObject.optString("href");
                if (href != null && !"".equals(href)) {
                    JSONObject searchField = new JSONObject();
                    searchField.put("field", "site");
                    // A technician lookup with no chosen site searches for site -1, while a group
                    // lookup with no site searches for a JSON null site.
                    if ((JSONObject.NULL.equals(actionSiteId) || actionSiteId == null) && "technician".equals(fieldName)) {
                        searchField.put("value", -1L);
                    } else {
                        searchField.put("value", actionSiteId == null ? JSONObject.NULL : actionSiteId);
                    }
                    searchField.put("condition", "is");
                    searchField.put("logical_operator", "and");
                    // Technicians are matched on their associated_sites rather than a single site
                    // field, so the field key is replaced after the value has been set.
                    if ("technician".equals(fieldName)) {
                        searchField.put("field", "associated_sites");
                    }
                    JSONObject listInfo = new JSONObject();
                    listInfo.put("list_info", new JSONObject().put("search_criteria", searchField));
                    // The criteria object is serialised into the query string, e.g. href +
                    // "?input_data={"list_info":{"search_criteria":{"field":"site","value":...,"condition":"is","logical_operator":"and"}}}",
                    // and written back into metaObject.
                    href = href + "?input_data=" + listInfo;
                    metaObject.put("href", href);
                }
            }
        }
        super.validateFieldValue(fieldName, fieldModuleEntity, moduleEntity, fieldValue, fld, metaObject, valueMap, fieldConfigJSON, ruleErrMsgType);
    }

    /**
     * For sub-requests, records on the transient object which site the field updates set, before
     * the parent validation runs.
     */
    public void validateFieldUpdateActions(WFActionBean bean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception {
        if (apiRequest.isSubRequest()) {
            ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
            if (bean.getFieldUpdateActions() != null) {
                Object ruleActionSiteId = null;
                if (bean.getFieldUpdateActions() != null) {
                    Boolean isSiteAvailable = false;
                    JSONArray fieldActionsArr = bean.getFieldUpdateActions();
                    // The first "site" entry with a usable value decides the site; entries with a
                    // null value or a "$(...)" placeholder are skipped and the search goes on.
                    for (int j = 0; j < fieldActionsArr.length(); ++j) {
                        // Each array element must already be an EntityBeanObject, otherwise the
                        // cast fails; an element with no "name" makes getString throw.
                        EntityBeanObject fieldActionBean = (EntityBeanObject)fieldActionsArr.getJSONObject(j);
                        String fieldName = fieldActionBean.getString("name");
                        if (!fieldName.equals("site")) continue;
                        isSiteAvailable = true;
                        Object fieldValue = fieldActionBean.opt("value");
                        if (fieldValue == null) continue;
                        if (String.valueOf(fieldValue).startsWith("$(") && String.valueOf(fieldValue).endsWith(")")) continue;
                        ruleActionSiteId = fieldValue;
                        // A value of "-1" marks the site entry as present but without a concrete
                        // site, so the stored id is null.
                        if (String.valueOf(fieldValue).equals("-1")) {
                            ruleActionSiteId = null;
                        }
                        break;
                    }
                    // These values are written even when no site entry was found, which resets the
                    // site to null and the flag to false for this request.
                    WFActionTransientObject transObj = WorkFlowRuleUtil.getWFActionTransientObjFromAPIRequest(apiRequest);
                    transObj.setRuleActionSiteId(ruleActionSiteId);
                    transObj.setIsSiteInFieldUpdateAction(isSiteAvailable.booleanValue());
                }
            }
        }
        super.validateFieldUpdateActions(bean, diff, apiRequest);
    }

    /**
     * Skips the parent notification validation for an inactive notification on a business rule, so
     * such actions are accepted without those checks; timer-stage actions and non-sub-requests
     * always reach the parent.
     */
    public void validateNotificationAction(WFActionBean bean, Map<String, FieldDiff> diff, APIRequest apiRequest, String checkBeanKey) throws Exception {
        if (bean != null && bean.has("is_active")) {
            WFNotificationBean notificationAction = bean.getNotificationAction(checkBeanKey);
            if (notificationAction != null && apiRequest != null && apiRequest.isSubRequest()) {
                APIRequest parentRequest = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
                if (!apiRequest.entity.getName().equals("request_timer_stage_action")) {
                    // The current bean of the parent request is cast to WFRuleBean, so this branch
                    // expects a rule bean whenever one is present.
                    WFRuleBean currentRuleBean = parentRequest != null && parentRequest.inputData != null ? (WFRuleBean)parentRequest.inputData.getCurrentBeanObject() : null;
                    if (currentRuleBean != null) {
                        String ruleType = currentRuleBean.getRuleType();
                        if (ruleType != null && "business_rules".equals(ruleType) && !bean.getIsActive()) {
                            return;
                        }
                    }
                }
            }
        }
        super.validateNotificationAction(bean, diff, apiRequest, checkBeanKey);
    }

    /**
     * For a business-rule notification that names a template id, the id is checked by
     * RequestWorkFlowRuleUtil instead of the parent validator; every other case, including a
     * business rule without a template id, uses the parent check.
     */
    protected void validateNotificationTemplate(Map<String, FieldDiff> diff, APIRequest apiRequest, WFNotificationBean notificationAction, WFActionBean bean, String checkBeanKey) throws Exception {
        Boolean isBusinessRule = false;
        if (apiRequest != null && apiRequest.isSubRequest() && !apiRequest.entity.getName().equals("request_timer_stage_action")) {
            APIRequest parentRequest = ((APIRequest.SubApiRequest)apiRequest).getParentRequest();
            WFRuleBean currentRuleBean = parentRequest != null && parentRequest.inputData != null ? (WFRuleBean)parentRequest.inputData.getCurrentBeanObject() : null;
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
            super.validateNotificationTemplate(diff, apiRequest, notificationAction, bean, checkBeanKey);
        }
    }
}
