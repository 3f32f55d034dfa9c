/*
 * Serves workflow rule actions through the default entity handler. On a read it keeps only the
 * sub-object that matches the action type prefix (script, negate or notification). For a
 * notification action, it swaps in the full notification fetched with a nested
 * wfnotificationaction GET. On add and edit it writes history into a lifecycle transient object.
 * For a sub request, that object comes from the rule request two levels up, and history is skipped
 * when the object says so. Each history entry reuses the transition and rule details already
 * stored on that object.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleTransientObject;
import com.calvodex.sdpod.v3api.utils.lifecycle.LifeCycleUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WFActionHandler extends DefaultEntityHandler
{
	public WFActionHandler(Entity entity)
	{
		super(entity);
	}
	private static Logger logger = Logger.getLogger(WFActionHandler.class.getName());
	
    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
    	WFActionBean beanObj = (WFActionBean) super.convertToJSON(apiRequest,dobj);
    	String actionType = beanObj.getActionType();
    	// The type is matched by prefix, and each branch removes the two sub-objects that do not
    	// apply. A type with none of these prefixes keeps all three sub-objects.
    	if(actionType.startsWith("script"))
    	{
    		beanObj.remove("notification_action");
    		beanObj.remove("negate_action");
    		EntityBeanObject scriptAction = (EntityBeanObject)beanObj.getScriptAction();
    		if(scriptAction != null)
    		{
    			scriptAction.remove("action_id");
    		}
    	}
    	else if(actionType.startsWith("negate"))
    	{
    		beanObj.remove("notification_action");
    		beanObj.remove("script_action");
    		EntityBeanObject negateAction = (EntityBeanObject)beanObj.getNegateAction();
    		if(negateAction != null)
    		{
    			negateAction.remove("action_id");
    		}
    	}
    	else if(actionType.startsWith("notification"))
    	{
    		beanObj.remove("negate_action");
    		beanObj.remove("script_action");
    		//get apiHandler for wfnotificationaction
    		WFNotificationBean notificationAction = beanObj.getNotificationAction();
    		if(notificationAction != null)
    		{
    			Long notificationId = notificationAction.getId();
    		
    			// The stored notification holds only its id. A nested GET through the
    			// wfnotificationaction handler loads the full bean, which then replaces the
    			// embedded one.
    			APIHandler handler = EntityLocator.getEntityHandler(Entity.getByName("wfnotificationaction"));
    			APIRequest apiReq  = APIRequest.getInstance(new InputData(null,Entity.getByName("wfnotificationaction"),notificationId), null, true, EntityOperation.GET);
    			handler.handleAPICall(apiReq);
    			JSONObject responseObj = apiReq.er.getResultJSON(EntityOperation.GET);
    			WFNotificationBean notifyBeanObj = (WFNotificationBean)responseObj.getJSONObject("wfnotificationaction");
    			beanObj.setNotificationAction(notifyBeanObj);
    			
    		}
    	}
    	return beanObj;
    }
    
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo, DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
    	
    	APIRequest apiReq = APIContext.getAPIRequest();
		LifeCycleTransientObject lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(apiReq);
		// for a sub request, history is kept on the transient object of the rule request two levels up
		if(apiReq instanceof APIRequest.SubApiRequest)
		{
			APIRequest ruleActionReq = ((APIRequest.SubApiRequest)APIContext.getAPIRequest()).getParentRequest();
			APIRequest ruleRequest = ((APIRequest.SubApiRequest)ruleActionReq).getParentRequest();
			lifeCycleTransObj = LifeCycleUtil.getLifeCycleTransientObject(ruleRequest);
		}
		
		// When the chosen transient object asks to skip history, nothing is recorded and null is
		// returned.
		Boolean skipHistory = lifeCycleTransObj.getSkipHistory();
		
		if(!skipHistory)
		{
			JSONObject detailsJson = new JSONObject();
			JSONObject actionJson = new JSONObject();
			WFActionBean newActionBean = (WFActionBean)newBean;
			
			
			
			// The transition and rule parts are copied from details already on the transient
			// object, which places the action entry within its rule and transition.
			if(lifeCycleTransObj.getDetailsJson() != null)
			{
				detailsJson.put("transition", lifeCycleTransObj.getDetailsJson().optJSONObject("transition"));
				detailsJson.put("rule", lifeCycleTransObj.getDetailsJson().optJSONObject("rule"));
			}
			
			actionJson.put("type",newActionBean.getActionType());
			// An add records the sub-object that matches the type. An edit records only a
			// non-empty diff, and its details then carry no "action" part. The method always
			// returns null.
			if(operation == "add")
			{
				getActionDetailsForAddHistory(actionJson, newBean);
				detailsJson.put("action",actionJson);
				LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"ACTION ADDED",null,detailsJson);
			}
			else if(operation == "edit")
			{
				WFActionBean oldActionBean = (WFActionBean)oldBean;
				List<FieldDiff> diffObj = getActionDiffForUpdateHistory(actionJson,oldActionBean,newActionBean, newdo, olddo);
				if(diffObj != null && !diffObj.isEmpty())
				{
					LifeCycleUtil.addHistoryInTransientObject(lifeCycleTransObj,"ACTION UPDATED",diffObj,detailsJson);
				}
			}
		}

		return null;
	}
    
    /**
     * The type must match exactly here, unlike the prefix test in convertToJSON. getJSONObject
     * throws if the bean lacks the matching key, and an unknown type adds nothing.
     */
    private void getActionDetailsForAddHistory(JSONObject actionJson, JSONObject newBean)
	{
		if(actionJson != null && actionJson.has("type"))
		{
			String type = actionJson.getString("type");
			
			if(type.equals("script"))
			{
				actionJson.put("script_action", newBean.getJSONObject("script_action"));
			}
			else if(type.equals("negate"))
			{
				actionJson.put("negate_action", newBean.getJSONObject("negate_action"));
			}
			else if(type.equals("notification"))
			{
				actionJson.put("notification_action", newBean.getJSONObject("notification_action"));
			}
		}
	}
	
	/**
	 * For script and negate actions, the diff compares the data objects, and an empty result gives
	 * null. For notification actions, EntityBeanUtil compares the two notification beans field by
	 * field. A non-null map is returned as a list, which may be empty and is then treated by the
	 * caller as no change.
	 */
	private List<FieldDiff> getActionDiffForUpdateHistory(JSONObject actionJson, WFActionBean oldBean, WFActionBean newBean, DataObject newdo, DataObject olddo) throws Exception
	{
		if(actionJson != null && actionJson.has("type"))
		{
			String type = actionJson.getString("type");
			
			if(type.equals("script") || type.equals("negate"))
			{
				List<FieldDiff> historyDiffValues = getDiff(olddo, newdo);

    			if(historyDiffValues != null && !historyDiffValues.isEmpty())
    			{
    				return historyDiffValues;
    			}
			}
			else if(type.equals("notification"))
			{
				WFNotificationBean oldNotifyBean = oldBean.getNotificationAction();
				WFNotificationBean newNotifyBean = newBean.getNotificationAction();
				
				Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldNotifyBean, newNotifyBean);
				if(diff != null)
				{
					return new ArrayList<FieldDiff>(diff.values());
				}
			}
		}
		return null;
	}
}
