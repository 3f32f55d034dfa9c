/*
 * Adjusts request rule actions. After the base transform, actions that are not reusable lose
 * "name". Display lookups for fields that reference another entity set a flag on the request's
 * workflow transient object. In list output, SLA actions are filled with the full SLA action read
 * by an internal GET, while every other type goes to the base list transform.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.WFRuleTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;

import java.util.Map;

import org.json.JSONObject;

public class RequestRuleActionTransformer extends RuleActionTransformer
{

	public RequestRuleActionTransformer(Entity entity)
	{
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)
	throws Exception
	{
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		WFActionBean actionBean = (WFActionBean) entityJSON;
		if(!actionBean.getIsReusabe())
		{
			actionBean.remove("name");
		}
	}
	
	@Override
	protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity, Entity ruleModuleEntity) throws Exception{
		if(field.getRefEntity() != null) { // if the action field has dependent ref Entity, disable the in-built transformFieldValue,
			// Hence, set invokedFromWorkFlowForTransformValue flag to true
			WFRuleTransientObject wfRuleTransientObject=WorkFlowRuleUtil.getWFRuleTransientObjFromAPIRequest(APIContext.getAPIRequest());
			// Without a transient object on the request no flag is set, and the base lookup runs
			// unchanged.
			if (wfRuleTransientObject != null) {
				wfRuleTransientObject.setInvokedFromWorkFlowForTransformValue(true);
			}
		}
		return super.getDisplayValue(field, inputFieldName, fieldValue, moduleEntity, ruleModuleEntity);
	}
	
	@Override
	public void transformActionsGetList(WFActionBean actionBean, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, Entity moduleEntity, Entity ruleModuleEntity) throws Exception
	{
		WorkFlowConfig.ActionType currentType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType()); 
		if(currentType.equals(WorkFlowConfig.ActionType.SET_SLA))
		{
			// Internal GET on the "wfslaaction" entity, using the ID held in the action's
			// "set_sla" object.
			InternalAPICallDetail.InternalAPICallResult result=InternalAPICallDetail.InternalAPICallBuilder.getBuilderForGetAPI(Entity.getByName("wfslaaction"), actionBean.getJSONObject("set_sla").getLong("id")).buildAndInvoke();
			// If the call fails, the action keeps its original "set_sla" value, and SLA actions
			// never reach the base list transform.
			if(result.isAPICallSuccessfull())
				actionBean.setSetSLAAction((JSONObject)result.getOutputData());
		}
		else
			super.transformActionsGetList(actionBean, listInfo, additionalInfo, navInfo, moduleEntity, ruleModuleEntity);
	}
}
