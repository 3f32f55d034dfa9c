/*
 * Describes the change module to the custom-trigger configuration: when a trigger can fire, which
 * change fields its criteria may use, their labels and values, and the column each field maps to.
 * A numeric field ID links the methods. getAutoActionChangeCritValues offers IDs as keys,
 * getSelectValue turns a criterion's column back into its ID, and getColumnInfo turns an ID into a
 * column and a type. getCriteriaDisplayValues and getValuesForGivenField resolve values, but only
 * for IDs 101, 102 and 103. Labels come from a resource bundle built for the current user's
 * locale. Callers share one instance through getInstance.
 */
package com.calvodex.servicedesk.actionplugin.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.actionplugin.CustomTriggerConfig;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.db.CMQueryUtil;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeCustomTriggerImpl extends CustomTriggerConfig
{
	private static ChangeCustomTriggerImpl changeImpl = null;
	private String sites = null;
	/**
	 * Creates the instance on first call and returns that same object afterwards.
	 */
	public static ChangeCustomTriggerImpl getInstance() throws Exception{	
		if(changeImpl == null){
			changeImpl = new ChangeCustomTriggerImpl();
		}
		return changeImpl;
	}
	/**
	 * Offers a single timing choice, keyed "1", with its label and tooltip.
	 */
	public JSONObject getOperationHoursDetails() throws Exception{
		JSONObject operValues=new JSONObject();
		Long userID = ((HdServiceDeskUtil.getInstance()).getUserId());
		Locale locale = (ResourcesUtil.getInstance()).getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		 JSONObject  operValues_Any= new JSONObject();
		 operValues_Any.put("selectvalue",bnd.getString("sdp.admin.brule.timetoexecute.anytime"));
		 operValues_Any.put("tooltip",bnd.getString("sdp.request.externalaction.autoaction.timetoexecute.anytime.tooltip"));
		 operValues.put("1",operValues_Any);
		return operValues;
	}
	/**
	 * Lists the three trigger points in this order: create, edit, and both. Each has an internal
	 * sname plus localized tooltip, list-view and dropdown labels.
	 */
	public JSONArray getOperationsInfo() throws Exception{
		JSONArray triggerInfo=new JSONArray();
		Long userID = ((HdServiceDeskUtil.getInstance()).getUserId());
		Locale locale = (ResourcesUtil.getInstance()).getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		JSONObject trigger_CreateInfo=new JSONObject();
	    trigger_CreateInfo.put("sname","CHANGE_CREATE");
		trigger_CreateInfo.put("tooltip",bnd.getString("sdp.change.executeaction.created.toolTip"));
		trigger_CreateInfo.put("lvname",bnd.getString("sdp.admin.brule.whentoexec.created"));
		trigger_CreateInfo.put("selectname",bnd.getString("sdp.change.executeaction.created"));
		triggerInfo.put(trigger_CreateInfo);
		JSONObject trigger_EditInfo=new JSONObject();
	    trigger_EditInfo.put("sname","CHANGE_EDIT");
	    trigger_EditInfo.put("tooltip",bnd.getString("sdp.change.executeaction.edited.toolTip"));
	    trigger_EditInfo.put("lvname",bnd.getString("sdp.admin.brule.whentoexec.edited"));
	    trigger_EditInfo.put("selectname",bnd.getString("sdp.change.executeaction.edited"));
	    triggerInfo.put(trigger_EditInfo);
		JSONObject trigger_BothInfo=new JSONObject();
		trigger_BothInfo.put("sname","CHANGE_BOTH");
	    trigger_BothInfo.put("tooltip",bnd.getString("sdp.change.executeaction.both.toolTip"));
	    trigger_BothInfo.put("lvname",bnd.getString("sdp.admin.brule.whentoexec.createdandedited"));
	    trigger_BothInfo.put("selectname",bnd.getString("sdp.change.executeaction.both"));
		triggerInfo.put(trigger_BothInfo);
		return triggerInfo;
	}

	/**
	 * Maps a criterion's column name to the same ID that getColumnInfo takes, so CATEGORYID gives
	 * "10" and getColumnInfo(10, …) gives CATEGORYID back. Any other column gives null.
	 */
	public String getSelectValue(Criteria crit)
	{
		String returnVal=null;
		String columnName=crit.getColumn().getColumnName();
		if(columnName.equals("CHANGETYPEID")){
			  returnVal = "101";
			  return returnVal;
		}
		if(columnName.equals("ISEMERGENCY")){
			returnVal = "102";
			return returnVal;
		}
		if(columnName.equals("CATEGORYID")){
			returnVal = "10";
			return returnVal;
		}
		if(columnName.equals("TEMPLATEID")){
			returnVal = "103";
			return returnVal;
		}
		if(columnName.equals("SITEID")){
			returnVal = "54";
			return returnVal;
		}
		  if(columnName.equals("SERVICEID")){
			  returnVal = "55";
			  return returnVal;
		}
		return returnVal;
	}

	/**
	 * Turns stored criterion values into display names. For ID 102, "true" and "false" are each
	 * matched and added true first, whatever their order in values. Any other ID, including 10, 54
	 * and 55, gives an empty vector.
	 */
	public Vector getCriteriaDisplayValues(int fieldID,Vector values) throws Exception
	{
		Vector valueVec=new Vector();
		Long userID = ((HdServiceDeskUtil.getInstance()).getUserId());
		Locale locale = (ResourcesUtil.getInstance()).getLocale(userID);
		SDResourceBundle bundle = new SDResourceBundle(locale);
		switch(fieldID)
		{
			case 101 	 : 	valueVec = (DBUtilities.getInstance()).getResultVector("ChangeTypeDefinition",null,"CHANGETYPEID","NAME",values);
							break;
			case 102 	 :  if(values.contains("true")) {
				  				valueVec.add(bundle.getString("sdp.common.true"));
							}
							if(values.contains("false")) {
				  				valueVec.add(bundle.getString("sdp.common.false"));
							}
							break;
			case 103	:   valueVec = (DBUtilities.getInstance()).getResultVector("ChangeTemplate",null,"TEMPLATEID","NAME",values);
							break;
		}
		return valueVec;
	}

	/**
	 * Returns a map with "criteria", the field's label, and "values", its choices. For 101 and 103
	 * the choices are the active change types or templates, read with a null argument. For an ID
	 * outside 101 to 103, the label is null and the values map is empty.
	 */
	public Map getValuesForGivenField(int selValInt) throws Exception
	{
		String criteria = null;
		org.json.JSONObject critObj = new org.json.JSONObject();
		Map hash = new HashMap();
		Long userID = ((HdServiceDeskUtil.getInstance()).getUserId());
		Locale locale = (ResourcesUtil.getInstance()).getLocale(userID);
		SDResourceBundle bundle = new SDResourceBundle(locale);
		if(selValInt == 101)
		{
			criteria = bundle.getString("sdp.home.globalview.changetype");
			ChangeAdminUtil changeAdminUtil = ChangeAdminUtil.getInstance();
			hash = (ChangeAdminUtil.getActiveChangeTypeDefinition((Long)null));
		}
		else if(selValInt == 102)
		{
			criteria = bundle.getString("sdp.change.rfc.emergency");
			hash.put(Boolean.TRUE, "True");
			hash.put(Boolean.FALSE, "False");
		}
		else if(selValInt == 103)
		{
			criteria = bundle.getString("sdp.common.changetemplate");
			hash =  ChangeTemplateUtil.getInstance().getActiveTemplates((Long)null);
		}
		Map changeCrit = new HashMap();
		changeCrit.put("criteria",criteria);
		changeCrit.put("values", hash);
		return changeCrit;
	}

	/**
	 * Builds the ID-to-label map for the criteria field picker.
	 */
	public org.json.JSONObject getAutoActionChangeCritValues(String isEdit) throws Exception  
	{
		Long userID = ((HdServiceDeskUtil.getInstance()).getUserId());
		Locale locale = (ResourcesUtil.getInstance()).getLocale(userID);
		SDResourceBundle bnd = new SDResourceBundle(locale);
		org.json.JSONObject critObj=new org.json.JSONObject();				
		critObj.put("101",bnd.getString("sdp.home.globalview.changetype"));
		critObj.put("102",bnd.getString("sdp.change.rfc.emergency"));
		critObj.put("10",bnd.getString("sdp.admin.leftpanel.helpdesk.category"));
		critObj.put("103",bnd.getString("sdp.common.changetemplate"));
		// Site ("54") is offered when sites are enabled, or when isEdit is "ForEdit" in any case.
		// If sites are enabled, isEdit is not read at all, so a null isEdit only throws when sites
		// are disabled.
		if((ServiceDeskUtil.getInstance()).isSiteEnabled() ||isEdit.equalsIgnoreCase("ForEdit") ){
			 critObj.put("54",bnd.getString("sdp.requests.common.site"));
		} 
		critObj.put("55",bnd.getString("sdp.itil.common.serviceaffected"));
		return critObj;
	}
	@Override
	public SelectQueryImpl createSelectQuery() throws Exception {
		return (CMQueryUtil.getInstance()).getChangeTriggerQuery();
	}

	/**
	 * Gives the column and value type that a criterion with this field ID is matched against. An
	 * unknown ID leaves both entries null.
	 */
	@Override
	public HashMap getColumnInfo(int fieldID, String values) {
		Column column=null; String type=null;
		HashMap result = new HashMap();
		switch(fieldID)
		{
		case 101:
			column = Column.getColumn("ChangeDetails", "CHANGETYPEID");
			type = "int";
			break;
			case 102:
				column = Column.getColumn("ChangeDetails", "ISEMERGENCY");
				type = "Boolean";
				break;
			// ISEMERGENCY above is the only "Boolean" field; every other field is typed "int".
			case 103:
				column = Column.getColumn("ChangeDetails", "TEMPLATEID");
				type = "int";
				break;
			case 10:
				column = Column.getColumn("ChangeDetails", "CATEGORYID");
				type = "int";
				break;
			case 54:
				column = Column.getColumn("ChangeDetails", "SITEID");
				type = "int";
				break;
		  case 55:
				// Service is the one field taken from ChangeToService rather than ChangeDetails.
				column = Column.getColumn("ChangeToService", "SERVICEID");
				type = "int";
				break;
		}
		result.put("column", column);
		result.put("type", type);
		return result;
	}

	/**
	 * A change trigger's criteria are taken as the rule builder gives them, as the task and project
	 * triggers take theirs: there is nothing more to check.
	 */
	public void validateCriteria(org.json.JSONArray criteriaJSON) throws Exception
	{
	}
}
