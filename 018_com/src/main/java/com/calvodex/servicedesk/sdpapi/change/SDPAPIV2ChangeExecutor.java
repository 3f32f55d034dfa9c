/*
 * Describes the change module to the shared V2 executor as three lookup tables: each client
 * attribute's type, client attribute names to server parameter names, and the reverse. Each getter
 * builds a new HashMap on every call, so a caller may change a returned map without affecting
 * later calls. The two name maps are exact inverses over 26 entries, so a field added to one needs
 * the swapped pair in the other. The type map covers a slightly different set: it lists id and
 * pre_approved, which have no server name, and omits assets and services_affected, which do.
 */
package com.calvodex.servicedesk.sdpapi.change;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.executor.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.framework.form.SDPAPIForm;

import java.util.HashMap;

/**
 * Holds no state of its own; the operation name and technician ID go straight to the superclass.
 */
public class SDPAPIV2ChangeExecutor extends SDPAPIV2ModuleExecutor
{

	public SDPAPIV2ChangeExecutor(String operationName, Long technicianID)
	{
		super(operationName, technicianID);
	}

	public Object performOperation(SDPAPIForm sdpApiForm) throws SDPAPIException, Exception
	{
		return null;
	}

	@Override
	public HashMap<String, String> getFieldTypeMap() throws Exception
	{
		// Keys are the lowercase client attribute names; values are either plain type names such
		// as Integer, Boolean, String and DateTime or entity-style names such as
		// Helpdesk_Priority.
		HashMap<String, String> attributesType = new HashMap<String, String>();
		
		// id is typed here but has no entry in either name map, so these tables never translate it
		// to a server parameter.
		attributesType.put("id", "Integer");
		attributesType.put("title", "String");
		attributesType.put("template", "Helpdesk_ChangeTemplate");
		attributesType.put("workflow", "Helpdesk_ChangeWorkflow");
		attributesType.put("emergency", "Boolean");
		attributesType.put("retrospective", "Boolean");
		// pre_approved likewise has only a type and no server name.
		attributesType.put("pre_approved", "Boolean");
		attributesType.put("stage", "Helpdesk_ChangeStage");
		attributesType.put("status", "Helpdesk_ChangeStatus");
		attributesType.put("comments", "String");
		attributesType.put("description", "String");
		attributesType.put("reason_for_change", "Helpdesk_ReasonForChange");
		attributesType.put("site", "Helpdesk_Site");
		attributesType.put("group", "Support_Group");
		attributesType.put("category", "Helpdesk_Category");
		attributesType.put("subcategory", "Helpdesk_Subcategory");
		attributesType.put("item", "Helpdesk_Item");
		attributesType.put("priority", "Helpdesk_Priority");
		attributesType.put("urgency", "Helpdesk_Urgency");
		attributesType.put("risk", "Helpdesk_ChangeRisk");
		attributesType.put("impact", "Helpdesk_Impact");
		attributesType.put("type", "Helpdesk_ChangeType");
		// The four timestamp attributes are typed DateTime and map to the server parameters ending
		// in TIME.
		attributesType.put("scheduled_start_on", "DateTime");
		attributesType.put("scheduled_end_on", "DateTime");
		attributesType.put("created_on", "DateTime");
		attributesType.put("completed_on", "DateTime");
		
		return attributesType;
	}

	@Override
	public HashMap<String, String> getClientToServerParamMappings()
	{
		// Keys are client attribute names and values the uppercase server parameter names; most
		// gain an ID suffix, e.g. priority becomes PRIORITYID, while flags gain an IS prefix, e.g.
		// emergency becomes ISEMERGENCY.
		HashMap<String, String> clientToServerParamMap = new HashMap<String, String>();
		
		clientToServerParamMap.put("title", "TITLE");//NO I18N
		clientToServerParamMap.put("template", "TEMPLATEID");//NO I18N
		clientToServerParamMap.put("workflow", "WORKFLOWID");//NO I18N
		clientToServerParamMap.put("emergency", "ISEMERGENCY");//NO I18N
		clientToServerParamMap.put("retrospective", "ISRETROSPECTIVE");//NO I18N
		// stage and status carry a WF prefix, and comments goes to STATUSCOMMENTS rather than a
		// parameter of the same name.
		clientToServerParamMap.put("stage", "WFSTAGEID");//NO I18N
		clientToServerParamMap.put("status", "WFSTATUSID");//NO I18N
		clientToServerParamMap.put("comments", "STATUSCOMMENTS");//NO I18N
		clientToServerParamMap.put("description", "DESCRIPTION");//NO I18N
		clientToServerParamMap.put("reason_for_change", "REASONFORCHANGEID");//NO I18N
		clientToServerParamMap.put("site", "SITEID");//NO I18N
		clientToServerParamMap.put("group", "GROUPID");//NO I18N
		clientToServerParamMap.put("category", "CATEGORYID");//NO I18N
		clientToServerParamMap.put("subcategory", "SUBCATEGORYID");//NO I18N
		clientToServerParamMap.put("item", "ITEMID");//NO I18N
		clientToServerParamMap.put("priority", "PRIORITYID");//NO I18N
		clientToServerParamMap.put("urgency", "URGENCYID");//NO I18N
		clientToServerParamMap.put("risk", "RISKID");//NO I18N
		clientToServerParamMap.put("impact", "IMPACTID");//NO I18N
		clientToServerParamMap.put("type", "CHANGETYPEID");//NO I18N
		// assets and services_affected appear in both name maps but have no entry in
		// getFieldTypeMap.
		clientToServerParamMap.put("assets", "ASSETID");//NO I18N
		clientToServerParamMap.put("services_affected", "SERVICEID");//NO I18N
		clientToServerParamMap.put("scheduled_start_on", "SCHEDULEDSTARTTIME");//NO I18N
		clientToServerParamMap.put("scheduled_end_on", "SCHEDULEDENDTIME");//NO I18N
		clientToServerParamMap.put("created_on", "CREATEDTIME");//NO I18N
		clientToServerParamMap.put("completed_on", "COMPLETEDTIME");//NO I18N
		return clientToServerParamMap;
	}
	
	/**
	 * Builds the reverse of getClientToServerParamMappings, turning server parameter names back
	 * into client attribute names.
	 */
	public HashMap<String, String> getServerToClientParamMappings()
	{
		HashMap<String, String> serverToClientParamMap = new HashMap<String, String>();
		
		serverToClientParamMap.put("TITLE", "title");//NO I18N
		serverToClientParamMap.put("TEMPLATEID", "template");//NO I18N
		serverToClientParamMap.put("WORKFLOWID", "workflow");//NO I18N
		serverToClientParamMap.put("ISEMERGENCY", "emergency");//NO I18N
		serverToClientParamMap.put("ISRETROSPECTIVE", "retrospective");//NO I18N
		// Entry order differs from the forward map, which has no effect since a HashMap keeps no
		// order; only the key-value pairs must match.
		serverToClientParamMap.put("DESCRIPTION", "description");//NO I18N
		serverToClientParamMap.put("WFSTAGEID", "stage");//NO I18N
		serverToClientParamMap.put("WFSTATUSID", "status");//NO I18N
		serverToClientParamMap.put("STATUSCOMMENTS", "comments");//NO I18N
		serverToClientParamMap.put("REASONFORCHANGEID", "reason_for_change");//NO I18N
		serverToClientParamMap.put("SITEID", "site");//NO I18N
		serverToClientParamMap.put("GROUPID", "group");//NO I18N
		serverToClientParamMap.put("CATEGORYID", "category");//NO I18N
		serverToClientParamMap.put("SUBCATEGORYID", "subcategory");//NO I18N
		serverToClientParamMap.put("ITEMID", "item");//NO I18N
		serverToClientParamMap.put("PRIORITYID", "priority");//NO I18N
		serverToClientParamMap.put("URGENCYID", "urgency");//NO I18N
		serverToClientParamMap.put("RISKID", "risk");//NO I18N
		serverToClientParamMap.put("IMPACTID", "impact");//NO I18N
		serverToClientParamMap.put("CHANGETYPEID", "type");//NO I18N
		serverToClientParamMap.put("ASSETID", "assets");//NO I18N
		serverToClientParamMap.put("SERVICEID", "services_affected");//NO I18N
		serverToClientParamMap.put("SCHEDULEDSTARTTIME", "scheduled_start_on");//NO I18N
		serverToClientParamMap.put("SCHEDULEDENDTIME", "scheduled_end_on");//NO I18N
		serverToClientParamMap.put("CREATEDTIME", "created_on");//NO I18N
		serverToClientParamMap.put("COMPLETEDTIME", "completed_on");//NO I18N
		
		return serverToClientParamMap;
	}

}
