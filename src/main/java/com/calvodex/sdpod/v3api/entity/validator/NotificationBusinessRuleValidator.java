/*
 * Extends workflow rule validation for notification business rules by checking each action after
 * the inherited action checks pass. For every field-update action it collects the target field
 * names into a set and reads the rule's event names. A rule fired on the "sent_by_user" event is
 * rejected unless its field update targets is_public and nothing else.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationBusinessRuleValidator extends WFRuleValidator {
	public NotificationBusinessRuleValidator(Entity entity) {
		super(entity);
	}

    @Override
    protected void validateActionsArray(Map<String, FieldDiff> diff, WFRuleBean currentWFRuleBean, APIRequest apiRequest, JSONArray actions, RuleConfig ruleConfig) throws Exception {
        // The inherited checks run first, so the loop below only sees actions that already passed
        // the general validation.
        super.validateActionsArray(diff, currentWFRuleBean, apiRequest, actions, ruleConfig);
        if (actions != null) {
            int actionsLen = actions.length();
            for (int i=0; i<actionsLen; i++) {
                WFActionBean actionBean = (WFActionBean) actions.getJSONObject(i);
                // Actions with no type or a JSON-null type are skipped.
                if (actionBean != null && !JSONObject.NULL.equals(actionBean.getActionType())) {
                    WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType
                                                                                          .getValueForString(actionBean.getActionType());
                    if (actionType == WorkFlowConfig.ActionType.FIELD_UPDATE) {
                        JSONArray fieldUpdateActions = actionBean.getFieldUpdateActions();
                        // A set is used so that repeated updates of the same field count once in
                        // the size check.
                        HashSet<String> fieldNames = new HashSet<>();
                        int fieldUpdateActionsSize = fieldUpdateActions.length();
                        for (int itr = 0; itr<fieldUpdateActionsSize; itr++) {
                            fieldNames.add(fieldUpdateActions.getJSONObject(itr).optString("name"));
                        }
                        ArrayList<String> EventNameList = WorkFlowRuleUtil.getEventNamesAsList(currentWFRuleBean.getEvents());
                        // rules fired on "sent by user" may only update the is_public field
                        if (EventNameList.contains("sent_by_user")
                            && (!fieldNames.contains("is_public") || fieldNames.size() > 1)) {
                            // Example: {is_public} passes; {is_public, status} fails because its
                            // size is 2; {status} and an empty set fail because is_public is
                            // absent.
                            throw new SDPAPIException("sdp.admin.rules.fieldupdated.delectaction.warning", SDPAPIUtil
                                                                         .getI18NString("notification.sent.by.user"), 4001, "notification_business_rules");
                        }
                    }
                }
            }
        }
    }
}
