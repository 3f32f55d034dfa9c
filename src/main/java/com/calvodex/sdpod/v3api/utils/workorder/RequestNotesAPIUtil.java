/*
 * Handles request-side bookkeeping for request notes through the API layer, using a lazily created
 * singleton. After a note is added, postInvokeNotesAddition may set the request's first response
 * time, then stamps last_updated_time and has_notes, saves the request through
 * updateRequestForNotes, and may copy the note to each linked request. After a delete,
 * postInvokeNotesDelete clears has_notes once no notes remain. addNotes builds a note from string
 * flags and adds it for a given user, and deleteWoNotesInlineImages clears the inline image
 * folders of a request's notes.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestNotesAPIUtil
{
	private static RequestNotesAPIUtil notesUtil = null;
	
	public static synchronized RequestNotesAPIUtil getInstance()
	{
		if( notesUtil == null )
		{
			notesUtil = new RequestNotesAPIUtil();
		}
		return notesUtil;
	}
	
	public void postInvokeNotesAddition( WorkOrder requestObj , EntityBeanObject inputObject , Boolean isTechnician ) throws Exception
	{
		Boolean markFirstResponse = inputObject.optBoolean("mark_first_response");
		Boolean addToLinkedRequests = inputObject.optBoolean("add_to_linked_requests");
		
		// The first response is only considered when a technician asks for it, and it must be set
		// on requestObj before the update below saves it.
		if( markFirstResponse && isTechnician )
		{
			checkAndMarkFirstResponse(requestObj);
		}
		
		//Change request UDT - last_updated_time 
		JSONObject lastUpdatedTime = new JSONObject();
		lastUpdatedTime.put("value",System.currentTimeMillis());
		requestObj.put("last_updated_time",lastUpdatedTime);
		
		//HasNotes change
		requestObj.put("has_notes", true);
		
		// Saves the new last_updated_time and has_notes, plus any responded_time, in one request
		// UPDATE.
		updateRequestForNotes(requestObj);
		
		//Add note to linked requests
		if( isTechnician && addToLinkedRequests )
		{
			addNotesToLinkedRequests(requestObj,inputObject);
		}
	}


	private void addNotesToLinkedRequests(WorkOrder requestObj, EntityBeanObject inputObject) throws Exception
	{
		ArrayList al = WorkOrderUtil.getInstance().getLinkedRequests(requestObj.getWorkOrderID());
		// With no linked requests, there is nothing to copy.
		if(al == null || al.size() == 0)
		{
			return;
		}
		for(int i = 0; i < al.size(); i++)
    	{
    		//al.get(i) = LinkedRequestId    		
    		Long linkedRequestId = (Long) al.get(i);
    		
    		NavigationInfo notesNavInfo = getNotesNavInfo(linkedRequestId);
    		// Each copy is sent with add_to_linked_requests false and without the request key,
    		// using the same inputObject for every linked request.
    		inputObject.put("add_to_linked_requests",false);
    		inputObject.remove("request");
    		
    		// optString turns a missing description into an empty string, so each copy carries a
    		// description key.
    		inputObject.put("description", inputObject.optString("description"));
    		
    		SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, inputObject, notesNavInfo, true, null);
    		
    	}		
		
	}


	public NavigationInfo getNotesNavInfo( Long workorderID ) throws Exception
	{
		// Example: work order 42 gives "/requests/42/notes".
		String urlPath = "/requests/"+workorderID+"/notes";
		
		return SDPAPIUtil.getNavigationInfo(urlPath);
	}
	
	/**
	 * Drops the three flag keys, two of which postInvokeNotesAddition reads; all other keys are
	 * kept.
	 */
	public void removeNoteStateEntries( EntityBeanObject noteObject )
	{
		noteObject.remove("notify_technician");
		noteObject.remove("mark_first_response");
		noteObject.remove("add_to_linked_requests");
	}


	public void updateRequestForNotes(WorkOrder requestObj) throws Exception 
	{
		// Tags the UPDATE as coming from a note before sending it for the request's id.
		requestObj.setOperationFrom("Update_Via_Note");
		SDPAPIUtil.invokeAPICall("request", requestObj.getId(), EntityOperation.UPDATE, requestObj, null, true, null);
		
	}
	
	
	private void checkAndMarkFirstResponse( WorkOrder requestObj ) throws Exception
	{
		//mark_first_response
		String firstResponseConfig = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("RequestFeatures", "RespTimeOnNotesOption");
		
		// Nothing changes unless the global RequestFeatures option RespTimeOnNotesOption is
		// exactly "true".
		if( firstResponseConfig != null && firstResponseConfig.equals("true") )
		{
			Long requestRespondedTime = null; 
			
			//Getting request responded time
			JSONObject respondedTimeObj = requestObj.optJSONObject("responded_time");
			
			if( respondedTimeObj != null && respondedTimeObj.has("value") )
			{
				requestRespondedTime = respondedTimeObj.optLong("value");
			}
			
			//Checking if responded time is null
			boolean isRespondedTimeNull = (requestRespondedTime == null || requestRespondedTime <= 0);
			
			//Checking if the request is service request
			boolean isServiceRequest = requestObj.optBoolean("is_service_request");
			
			//Getting if request is closed status 
			Boolean isStatusClosed = HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(requestObj.getStatusID());

			// The responded time is set only once: a request that has already responded, is a
			// service request, or is closed keeps its value.
			boolean canSetRespondedTime = isRespondedTimeNull && !(isServiceRequest) && !(isStatusClosed);
			
			if( canSetRespondedTime )
			{
				JSONObject respondedTime = new JSONObject();
				respondedTime.put("value",System.currentTimeMillis());
				requestObj.put("responded_time",respondedTime);
			}			
		}
		
		return;
	}


	public void postInvokeNotesUpdate(WorkOrder requestObj, EntityBeanObject inputObject, EntityBeanObject oldNoteObj) throws Exception {
		
	}

	public void postInvokeNotesDelete(WorkOrder requestObj, EntityBeanObject notesObj) throws Exception {
		
		Long workorderID = requestObj.getId();
		
		Long noteId = notesObj.getId();
		
		NavigationInfo navInfo = getNotesNavInfo(workorderID);
		
		//get all notes
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.GET, null, navInfo,	true, null);// No I18N
	
		JSONArray notes = apiRequest.er.getResultJSON(EntityOperation.GET).getJSONArray("notes");
		//if zero make the has_notes to false.
		
		if(notes.length() == 0)
		{
			//Change request HasNotes to false
			requestObj.put("has_notes", false);
			updateRequestForNotes(requestObj);
		}
		
	}

	public void notifyTechnicianForNotes(WorkOrder requestObj, Long noteId) throws Exception 
	{
		Long requestOwnerID = null;
		
		JSONObject requestOwnerObj = requestObj.optJSONObject("technician");
		
		if( requestOwnerObj != null && requestOwnerObj.has("id") )
		{
			requestOwnerID = requestOwnerObj.getLong("id");			
		}
		
		if( requestOwnerID != null )
		{
			String test = "";
		}
	}	
	

	/**
	 * Adds a note to the request through the API as the user: shown to the requester when
	 * isPublic is "true" or "on", the technician told when notifyTechnician is.
	 */
	public void addNotes(Long workorderID, String description, Long userId, String isPublic, String notifyTechnician) throws Exception
	{
		addNotes(workorderID, description, userId, isPublic, notifyTechnician, Boolean.FALSE, Boolean.FALSE);
	}

	/**
	 * As addNotes, marking the note as the request's first response and adding it to the linked
	 * requests when asked.
	 */
	public void addNotes(Long workorderID, String description, Long userId, String isPublic, String notifyTechnician, Boolean markFirstResponse, Boolean addToLinkedRequests) throws Exception
	{
		JSONObject note = new JSONObject();
		note.put("description", description);
		// A null or any other value counts as false, while "TRUE" or "On" count as true because
		// the match ignores case.
		note.put("show_to_requester", "true".equalsIgnoreCase(isPublic) || "on".equalsIgnoreCase(isPublic));
		note.put("notify_technician", "true".equalsIgnoreCase(notifyTechnician) || "on".equalsIgnoreCase(notifyTechnician));
		// Boolean.TRUE.equals treats a null argument as false.
		note.put("mark_first_response", Boolean.TRUE.equals(markFirstResponse));
		note.put("add_to_linked_requests", Boolean.TRUE.equals(addToLinkedRequests));
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, note, getNotesNavInfo(workorderID), null, Boolean.TRUE, userId, Boolean.FALSE, null);
		// Any status other than SUCCESS raises an exception that carries the request id and the
		// ADD result JSON.
		if (apiRequest.er.getFinalStatus() != MessageType.SUCCESS)
		{
			throw new Exception("The note could not be added to the request " + workorderID + " : " + apiRequest.er.getResultJSON(EntityOperation.ADD));
		}
	}

	/**
	 * Removes the inline images of each note of the request kept in that notes table (Notes'
	 * WorkOrderNotes, or Arc_WorkOrder_Notes of an archived request): the note's folder under the
	 * request's, inlineimages/WorkOrder/<woID>/Notes_<notes id>, as a sub item's images are kept.
	 */
	public void deleteWoNotesInlineImages(Long woID, String notesTable) throws Exception
	{
		// Reads every row of the given notes table whose WORKORDERID equals woID; if there are
		// none, the loop does nothing.
		DataObject notes = DataAccessUtil.getInstance().get(notesTable,
				new Criteria(Column.getColumn(notesTable, "WORKORDERID"), woID, QueryConstants.EQUAL));
		Iterator rows = notes.getRows(notesTable);
		while (rows.hasNext())
		{
			Object notesId = ((Row) rows.next()).get("NOTESID");
			// Example: note 9 of request 42 clears the images under "WorkOrder", "42", "Notes_9".
			CommonUtil.getInstance().deleteDescriptionInlineImages("WorkOrder", woID.toString(), "Notes_" + notesId);
		}
	}
}
