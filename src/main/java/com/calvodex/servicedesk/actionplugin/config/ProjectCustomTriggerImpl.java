/*
 * Describes the trigger operations a project custom action can hook into, for the action
 * configuration screens. getOperationsInfo first checks that the user may view projects. It then
 * walks a fixed, 1-based table of project and milestone events and turns each one into a JSON
 * entry holding its code name plus three localized strings. The remaining overrides return null or
 * empty values. One shared instance is handed out by getInstance.
 */
package com.calvodex.servicedesk.actionplugin.config;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectCustomTriggerImpl extends  CustomTriggerConfig{
	/**
	 * Created lazily on the first getInstance call and reused afterwards.
	 */
	private static ProjectCustomTriggerImpl projectCustomTriggerImpl =  null;
	
	public static ProjectCustomTriggerImpl getInstance() throws Exception
    {
		if(projectCustomTriggerImpl == null)
        {
			projectCustomTriggerImpl = new ProjectCustomTriggerImpl();
        }
        return projectCustomTriggerImpl;
    }
	
	/**
	 * Keys run from 1 to 19 with no gaps, which getOperationsInfo relies on when it loops from 1
	 * to size(). Each value holds the code name, the resource prefix (project or milestone) and
	 * the resource suffix. A new entry needs the next free key and matching resource keys.
	 */
	private HashMap getProjectOperationsMap() throws Exception {
		HashMap map = new HashMap();
		map.put(1, new String[] { "PROJECT_CREATE","project", "created" }); 
        map.put(2, new String[] { "PROJECT_EDIT","project", "edited" });  
        map.put(3, new String[] { "PROJECT_BOTH","project", "createdoredited" });
        map.put(4, new String[] { "PROJECT_SCHEDULE","project", "schedulechanged" });
        map.put(5, new String[] { "MEMBER_ADDED","project", "memberadded" });
		map.put(6, new String[] { "MEMBER_DELETED","project", "memberdeleted" });
		map.put(7, new String[] { "COMMENT_ADDED","project", "commentadded" });
		map.put(8, new String[] { "COMMENT_UPDATED","project", "commentupdated" });
		map.put(9, new String[] { "PROJECT_HOURS","project", "projecthours" });
		map.put(10, new String[] { "PROJECT_COST","project", "projectcost" });
		map.put(11, new String[] { "PROJECT_REQ_ASSOCIATION","project", "reqassociation" });
		map.put(12, new String[] { "PROJECT_REQ_DISSOCIATION","project", "reqdissociation" });
		map.put(13, new String[] { "PROJECT_CHG_ASSOCIATION","project","chgassociation" });
		map.put(14, new String[] { "PROJECT_CHG_DISSOCIATION","project", "chgdissociation" });
		
		map.put(15, new String[] { "MILESTONE_CREATE","milestone", "created" });
		map.put(16, new String[] { "MILESTONE_EDIT","milestone", "edited" });
		map.put(17, new String[] { "MILESTONE_BOTH","milestone", "createdoredited" });
		map.put(18, new String[] { "MILESTONE_SCHEDULE","milestone", "schedulechanged" });
		map.put(19, new String[] { "MILESTONE_HOURS","milestone", "milestonehours" });
		
		return map;
	}
	
	@Override
	public JSONObject getOperationHoursDetails() throws Exception {
		JSONObject operValues = new JSONObject();
        // Offers one choice, keyed "1", that lets the action run at any time; its labels are
        // localized for the current user.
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
        HashMap triggerActions = getProjectOperationsMap();
        // The permission check runs before any entry is built, so a user without project access
        // gets an exception instead of a partial list.
        if(!ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
        	throw new Exception("License Error : Project module is not enabled");
        }
        for (int i =1 ; i <= triggerActions.size(); i++) {
        		JSONObject obj = new JSONObject();
        	// change association operations are offered only when the change module is enabled
        	if((i == 13 || i== 14) && !(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule"))) {
        		continue;
        	}
            // For i = 2 the entry is PROJECT_EDIT, so the keys read are
            // sdp.project.executeaction.edited.toolTip, sdp.project.executeaction.edited.lvname
            // and sdp.project.executeaction.edited itself.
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
		// Returns null because project triggers define no criteria fields. The criteria and query
		// methods below likewise return null or empty results, and validateCriteria does nothing.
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
