/*
 * Describes change records for the second-version API framework. It lists the fields returned by
 * default, gives each field a type name, and maps field names both ways between the client's
 * lower-case names and the server's upper-case column names. The two name maps hold the same 26
 * pairs, each the reverse of the other, so an entry added to one must be added to the other. The
 * default field list and the type map cover the same 26 names, while the name maps leave out id
 * and pre_approved and add assets and services_affected.
 */
package com.calvodex.servicedesk.sdpapi.change;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.HashMap;

public class SDPAPIV2ChangeExecutor extends SDPAPIV2ModuleExecutor{
    /**
     * sub class specific constructor
     * @param apiForm
     */
    public SDPAPIV2ChangeExecutor(SDPAPIForm apiForm) {
        // Hands the request form to the superclass, which holds it for the framework.
        super(apiForm);
    }
    
    @Override
    public Object performOperation() throws SDPAPIException, Exception {
         return null;
    }
    
    @Override
    public String[] getDefaultFields() {
        // Every name here has an entry in getFieldTypeMap, and every name except id and
        // pre_approved has an entry in both name maps.
        String[] defaultFields = {"id" ,"title" ,"template" ,"workflow" ,"emergency" ,"retrospective" , "pre_approved" , 
            "stage" ,"status" ,"comments" ,"description" ,"reason_for_change" ,"site" ,"group" ,"category" ,"subcategory" ,"item" ,"priority" ,
            "urgency" ,"risk" ,"impact" ,"type" ,"scheduled_start_on" ,"scheduled_end_on" ,"created_on" , "completed_on"};

        return defaultFields;
    }
    
    @Override
    public HashMap<String, String> getFieldTypeMap() throws Exception {
        // A new map is built on each call, so a caller may change the returned map without
        // affecting later calls.
        HashMap<String, String> attributesType = new HashMap<String, String>();
        // The id field is typed here but has no entry in either name map.
        attributesType.put("id" , "Integer");
        attributesType.put( "title" , "String" );
        // Fields typed with the ReferEntity_ prefix map to server columns ending in ID, such as
        // template to TEMPLATEID.
        attributesType.put( "template" , "ReferEntity_ChangeTemplate" );
        attributesType.put( "workflow" ,"ReferEntity_ChangeWorkflow" );
        attributesType.put( "emergency" , "Boolean" );
        attributesType.put( "retrospective" , "Boolean" );
        attributesType.put( "pre_approved" , "Boolean" );
        attributesType.put( "stage" , "ReferEntity_ChangeStage" );
        attributesType.put("status" , "ReferEntity_ChangeStatus" );
        attributesType.put("comments" , "String" );
        attributesType.put("description" , "String" );
        attributesType.put("reason_for_change" , "ReferEntity_ReasonForChange" );
        attributesType.put("site" , "ReferEntity_Site" );
        attributesType.put("group" , "ReferEntity_SupportGroup" );
        attributesType.put("category" , "ReferEntity_Category" );
        attributesType.put("subcategory" , "ReferEntity_Subcategory" );
        attributesType.put("item" , "ReferEntity_Item" );
        attributesType.put("priority" , "ReferEntity_Priority" );
        attributesType.put("urgency" , "ReferEntity_Urgency" );
        attributesType.put("risk" , "ReferEntity_ChangeRisk" );
        attributesType.put("impact" , "ReferEntity_Impact" );
        attributesType.put("type" , "ReferEntity_ChangeType" );
        // For example, scheduled_start_on is typed DateTime, maps to SCHEDULEDSTARTTIME on the way
        // in and back to scheduled_start_on on the way out.
        attributesType.put("scheduled_start_on" , "DateTime" );
        attributesType.put("scheduled_end_on" , "DateTime" );
        attributesType.put("created_on" , "DateTime" );
        attributesType.put("completed_on" , "DateTime" );

        return attributesType;
    }
    
    @Override
    public HashMap<String, String> getClientToServerParamMappings()
    {
        // Also built fresh on each call; a client field missing here, such as pre_approved, has no
        // server name in this map.
        HashMap<String, String> clientToServerParamMap = new HashMap<String, String>();
        clientToServerParamMap.put("title" ,"TITLE");
        clientToServerParamMap.put("template" ,"TEMPLATEID");
        clientToServerParamMap.put("workflow" ,"WORKFLOWID");
        clientToServerParamMap.put("emergency" ,"ISEMERGENCY");
        clientToServerParamMap.put("retrospective" ,"ISRETROSPECTIVE");
        clientToServerParamMap.put("stage" ,"WFSTAGEID");
        clientToServerParamMap.put("status" ,"WFSTATUSID");
        clientToServerParamMap.put("comments" ,"STATUSCOMMENTS");
        clientToServerParamMap.put("description" ,"DESCRIPTION");
        clientToServerParamMap.put("reason_for_change" ,"REASONFORCHANGEID");
        clientToServerParamMap.put("site" ,"SITEID");
        clientToServerParamMap.put("group" ,"GROUPID");
        clientToServerParamMap.put("category" ,"CATEGORYID");
        clientToServerParamMap.put("subcategory" ,"SUBCATEGORYID");
        clientToServerParamMap.put("item" ,"ITEMID");
        clientToServerParamMap.put("priority" ,"PRIORITYID");
        clientToServerParamMap.put("urgency" ,"URGENCYID");
        clientToServerParamMap.put("risk" ,"RISKID");
        clientToServerParamMap.put("impact" ,"IMPACTID");
        clientToServerParamMap.put("type" ,"CHANGETYPEID");
        // These two fields are mapped although neither the default field list nor the type map
        // contains them.
        clientToServerParamMap.put("assets" ,"ASSETID");
        clientToServerParamMap.put("services_affected" ,"SERVICEID");
        clientToServerParamMap.put("scheduled_start_on" , "SCHEDULEDSTARTTIME");
        clientToServerParamMap.put("scheduled_end_on" , "SCHEDULEDENDTIME");
        clientToServerParamMap.put("created_on" , "CREATEDTIME");
        clientToServerParamMap.put("completed_on" , "COMPLETEDTIME");
        return clientToServerParamMap;
    }
    
    public HashMap<String, String> getServerToClientParamMappings() 
	{
		// The exact reverse of getClientToServerParamMappings: every pair there appears here with
		// key and value swapped, such as TITLE back to title.
		HashMap<String, String> serverToClientParamMap = new HashMap<String, String>();
        serverToClientParamMap.put("TITLE", "title");
        serverToClientParamMap.put("TEMPLATEID" , "template");
        serverToClientParamMap.put("WORKFLOWID" , "workflow");
        serverToClientParamMap.put("ISEMERGENCY" , "emergency");
        serverToClientParamMap.put("ISRETROSPECTIVE" , "retrospective");

        serverToClientParamMap.put("DESCRIPTION" , "description");
        serverToClientParamMap.put("WFSTAGEID" ,"stage");
        serverToClientParamMap.put("WFSTATUSID" ,"status");
        serverToClientParamMap.put("STATUSCOMMENTS" ,"comments");
        serverToClientParamMap.put("REASONFORCHANGEID" ,"reason_for_change");
        serverToClientParamMap.put("SITEID" ,"site");
        serverToClientParamMap.put("GROUPID" ,"group");
        serverToClientParamMap.put("CATEGORYID" ,"category");
        serverToClientParamMap.put("SUBCATEGORYID" ,"subcategory");
        serverToClientParamMap.put("ITEMID" ,"item");
        serverToClientParamMap.put("PRIORITYID" ,"priority");
        serverToClientParamMap.put("URGENCYID" ,"urgency");
        serverToClientParamMap.put("RISKID" ,"risk");
        serverToClientParamMap.put("IMPACTID" ,"impact");
        serverToClientParamMap.put("CHANGETYPEID" ,"type");
        serverToClientParamMap.put("ASSETID" ,"assets");
        serverToClientParamMap.put("SERVICEID" ,"services_affected");
        serverToClientParamMap.put("SCHEDULEDSTARTTIME" , "scheduled_start_on");
        serverToClientParamMap.put("SCHEDULEDENDTIME" , "scheduled_end_on");
        serverToClientParamMap.put("CREATEDTIME" , "created_on");
        serverToClientParamMap.put("COMPLETEDTIME" , "completed_on");
     // Returns 26 entries, the same count as the client-to-server map, since no server column is
     // shared by two client fields.
     return serverToClientParamMap;
  }
    
}
