/*
 * Describes the six task events a task custom action can be triggered on, for the action
 * configuration screens. getOperationsInfo turns each table entry into a JSON object holding its
 * code name and three localized strings. Unlike the project version, it makes no permission or
 * module check. The other overrides return null or empty values, and getInstance hands out one
 * shared instance.
 */
package com.calvodex.servicedesk.actionplugin.config;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskCustomTriggerImpl extends  CustomTriggerConfig{
	
	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static TaskCustomTriggerImpl taskCustomTriggerImpl =  null;
	
	public static TaskCustomTriggerImpl getInstance() throws Exception
    {
		if(taskCustomTriggerImpl == null)
        {
			taskCustomTriggerImpl = new TaskCustomTriggerImpl();
        }
        return taskCustomTriggerImpl;
    }

	/**
	 * Keys must stay contiguous from 1, because getOperationsInfo reads them by index up to
	 * size(). A gap would give a null entry and a NullPointerException when it is read.
	 */
	private HashMap getTaskOperationsMap() throws Exception {
        HashMap map = new HashMap();
        map.put(1, new String[] { "TASK_CREATE","task", "created" });
        map.put(2, new String[] { "TASK_EDIT","task", "edited" });
        map.put(3, new String[] { "TASK_BOTH","task", "createdoredited" });
        map.put(4, new String[] { "TASK_DELETED","task", "deleted" });
        map.put(5, new String[] { "TASK_TRIGGERED","task", "triggered" });
        map.put(6, new String[] { "TASK_SCHEDULED","task", "schedulechanged" });
        
        return map;
    }

	@Override
	public JSONObject getOperationHoursDetails() throws Exception {
		JSONObject operValues = new JSONObject();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        JSONObject executeAnytime = new JSONObject();
        executeAnytime.put("selectvalue", bnd.getString("sdp.admin.brule.timetoexecute.anytime"));
        executeAnytime.put("tooltip", bnd.getString("sdp.request.externalaction.autoaction.timetoexecute.anytime.tooltip"));
        operValues.put("1", executeAnytime);
		return operValues;
	}


	@Override
	public JSONArray getOperationsInfo() throws Exception {
        JSONArray triggerActionInfo = new JSONArray();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        HashMap triggerActions = getTaskOperationsMap();
        for (int i =1 ; i <= triggerActions.size(); i++) {
        		JSONObject obj = new JSONObject();
            // For i = 4 this is TASK_DELETED, giving the resource keys
            // sdp.task.executeaction.deleted.toolTip, sdp.task.executeaction.deleted.lvname and
            // sdp.task.executeaction.deleted.
            String[] triggerInfo = (String[])triggerActions.get(i);
            obj.put("sname", triggerInfo[0]);
			obj.put("tooltip", bnd.getString("sdp."+triggerInfo[1]+".executeaction."+triggerInfo[2]+".toolTip"));
            obj.put("lvname", bnd.getString("sdp."+triggerInfo[1]+".executeaction."+triggerInfo[2]+".lvname"));
			obj.put("selectname", bnd.getString("sdp."+triggerInfo[1]+".executeaction."+triggerInfo[2]));
			triggerActionInfo.put(obj);
		}
        
        return triggerActionInfo;
	}

	@Override
	public String getSelectValue(Criteria crit) {
		return null;
	}

	@Override
	public Vector getCriteriaDisplayValues(int fieldID, Vector values) throws Exception {
		return new Vector();
	}

	@Override
	public void validateCriteria(JSONArray catArr) throws Exception {
		
	}

	@Override
	public Map getValuesForGivenField(int selValInt) throws Exception {
		return new HashMap();
	}

	@Override
	public JSONObject getAutoActionChangeCritValues(String isEdit) throws Exception {
		return new JSONObject();
	}

	@Override
	public SelectQueryImpl createSelectQuery() throws Exception {
		return null;
	}

	@Override
	public HashMap getColumnInfo(int fieldID, String values) throws Exception {
		return new HashMap();
	}
	
	
}
