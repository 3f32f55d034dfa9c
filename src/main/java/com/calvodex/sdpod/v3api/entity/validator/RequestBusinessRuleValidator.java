/*
 * Adds request-specific steps to workflow-rule validation. validateAndPreProcess writes the rule's
 * module type into the request's workflow metadata before the base validation, then blocks
 * service_request rules for users without service business-rule access. doFieldValidation stores
 * the field diff on the request's rule transient object, and doNullableCheck later reads it to let
 * an enable/disable update skip the null check on actions. The stored diff only helps
 * doNullableCheck if doFieldValidation ran first in the same request. validateActionsArray forbids
 * mixing script and custom-function actions, and getRuleValidatorInstance builds the criteria
 * validator.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFRuleBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowMetaDetails;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBusinessRuleValidator extends WFRuleValidator
{
    public RequestBusinessRuleValidator(Entity entity) {
        super(entity);
    }
    
    @Override
    public void validateAndPreProcess (EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        // This is null when the request carries no workflow metadata; then the module type is not
        // recorded and only the base validation and access check run.
        WorkFlowMetaDetails metaDetails = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());
        
        // Shared request metadata gets the module type before the base validation runs, so later
        // steps for this request see it.
        if (metaDetails != null) {
            WFRuleBean ruleBean = (WFRuleBean) newBean;
            String moduleType = ruleBean.getModuleType();
            if (moduleType != null) {
                metaDetails.setModuleType(moduleType);

                if ("service_request".equals(moduleType)) {                
                    WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                    // Service-request rules load user-defined fields for the service module.
                    woTransObj.setLoadUdfFor("service");
                }
            }
        }
        
        super.validateAndPreProcess(oldBean, newBean);
        
        // module_type is read from the bean after the base validation, so a bean without
        // module_type passes this check.
        if (!ServiceCatalogUtil.getInstance().isUserHasAccessForServiceBR() && newBean.has("module_type") && "service_request".equals(newBean.getString("module_type"))) {
            throw new SDPAPIException(4002, "module_type");
        }
    }
    
    /**
     * When the request carries workflow metadata, the criteria validator receives it too.
     */
    public RuleValidator getRuleValidatorInstance(Entity entityForRule, EntityBeanObject currentBean) throws SDPAPIException
    {
        // Both returns cast this handler to PreDefaultEntityHandler to find the referred entity
        // for the bean, so the rule entity's handler must be of that type.
        EntityHandler handler = (EntityHandler) entityForRule.getHandlerInstance();
        if (APIContext.getAPIRequest() != null) {
            WorkFlowMetaDetails details = WorkFlowRuleUtil.getWorkFlowMetaDetailsObject(APIContext.getAPIRequest());

            if (details != null) {
                return new RequestWorkFlowCriteriaValidator(((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean), currentBean, details);          
            }
        }
        // Used when there is no API request in context or it has no workflow metadata.
        return new RequestWorkFlowCriteriaValidator(((PreDefaultEntityHandler) handler).getRefferedEntity(currentBean), currentBean);
    }
    
    @Override
    protected void validateActionsArray (Map<String, FieldDiff> diff, WFRuleBean currentWFRuleBean, APIRequest apiRequest, JSONArray actions, RuleConfig ruleConfig) throws Exception
    {
        // Base action checks run first; this only adds the script and custom-function rule.
        super.validateActionsArray(diff, currentWFRuleBean, apiRequest, actions, ruleConfig);
        
        // The flags gather over the whole array, so the clash is found in any order: actions of
        // script, notification and custom_function set both flags and fail.
        Boolean isScriptPresent = Boolean.FALSE;
        Boolean isCFPresent = Boolean.FALSE;

        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                WFActionBean actionBean = (WFActionBean) actions.getJSONObject(i);

                // Actions with no or null action_type are skipped here.
                if (actionBean != null && (actionBean.getActionType() != null && !JSONObject.NULL.equals(actionBean.getActionType()))) {
                    // Any action type other than SCRIPT or CUSTOM_FUNCTION leaves both flags
                    // unchanged.
                    WorkFlowConfig.ActionType actionType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
                    if (actionType == WorkFlowConfig.ActionType.SCRIPT) {
                        isScriptPresent = Boolean.TRUE;
                    }
                    else if (actionType == WorkFlowConfig.ActionType.CUSTOM_FUNCTION) {
                        isCFPresent = Boolean.TRUE;
                    }
                }
            }

            // a rule may not contain both a script and a custom function action
            if (isScriptPresent && isCFPresent) {
                // This check runs only for a non-null actions array; a null array passes it.
                throw new SDPAPIException("sdp.admin.rule.script.customfunction.info", 4001, "actions");
            }
        }
    }
    
    @Override
    public boolean doFieldValidation (Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception
    {
        // The transient object is fetched from apiRequest, and doNullableCheck looks it up again
        // from the API request in context.
        WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(apiRequest);
        // The diff is stored on the request, so doNullableCheck, which does not receive it, can
        // read it.
        ruleTrans.setRuleValidationDiff(diff);
        return super.doFieldValidation(diff, apiRequest, currentBean);
    }
    
    @Override
    protected boolean doNullableCheck (Field field, EntityOperation oper, EntityBeanObject currentBean) throws SDPAPIException
    {
        // Only the actions field on an update with an API request in context can get the
        // exemption; every other field goes straight to the base check.
        if (EntityOperation.UPDATE == oper && "actions".equals(field.getName()) && APIContext.getAPIRequest() != null) {
            WFRuleTransientObject ruleTrans = WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // A null or empty diff, for example when doFieldValidation stored none, falls through
            // to the base check.
            if (ruleTrans.getRuleValidationDiff() != null && !ruleTrans.getRuleValidationDiff().isEmpty()) {
                Map<String, FieldDiff> diff = ruleTrans.getRuleValidationDiff();
                // An update changing at most two fields, one of them is_enabled, passes without
                // the null check on actions, so a rule can be toggled without resending actions.
                if (diff.size() <= 2 && diff.containsKey("is_enabled")) {
                    // Example: a diff of {is_enabled, name} returns true here; {is_enabled, name,
                    // description} has three entries and goes on to the base check.
                    return true;
                }
            }
        }
        return super.doNullableCheck(field, oper, currentBean);
    }
}
