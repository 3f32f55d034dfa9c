/*
 * Adds notes to a request from a script's return data. Each JSONObject in INPUT_DATA is brought
 * under the request_note key, its description is HTML-cleaned, and it is posted through the
 * internal add API for /requests/{id}/notes as the workflow invoker user. Failures are recorded on
 * the dispatcher rather than thrown.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.adventnet.servicedesk.common.StringUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WFLogger;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.Optional;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestNoteActionDispatcher extends AbstractActionDispatcher
{
	private static final WFLogger WF_LOGGER = WFLogger.getLogger(RequestNoteActionDispatcher.class.getSimpleName()); 
	/**
	 * Kept as its own Optional so fireAction can read workFlowInvokerUserID from the IO object
	 * given to the constructor.
	 */
	protected Optional<WorkFlowExecutionIO> workFlowExecutionIO= Optional.empty();
	JSONObject inputData=null;
	ExternalActionExecutorData executorData=null;
	public RequestNoteActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputData, ExternalActionExecutorData executorData) 
	{
		// No ActionDetail exists for script-driven notes, so null is passed and the note data
		// comes from inputData instead.
		super(workFlowExecutionIO, null);
		this.workFlowExecutionIO=Optional.of(workFlowExecutionIO);
		this.inputData=inputData;
		this.executorData=executorData;
	}
	
	public void fireAction(EntityDOHolder entityDOHolder) throws Exception
	{
		WorkOrder woBean = (WorkOrder) entityDOHolder.getNewEntityObject();
		try{
		JSONArray noteInput=this.inputData.getJSONArray("INPUT_DATA");
		String apiUrl="/requests/"+woBean.getId()+"/notes";
		WF_LOGGER.log(Level.INFO, "Script - Note Action for workorder id : {0}",new Object[]{woBean.getId()});
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(apiUrl);
			for (int i = 0; i < noteInput.length(); i++) {
				// Elements that are not JSON objects are skipped without any failure being
				// recorded.
				if(noteInput.get(i) instanceof JSONObject)
				{
	            JSONObject inputJSON=noteInput.getJSONObject(i);
	            // An element with neither key adds a failure and the loop moves on to the next
	            // element.
	            if(!inputJSON.has("request_note") && !inputJSON.has("note")){
	            	String errorMsg="Invalid Data provided for input to add notes through script";
	            	WF_LOGGER.log(Level.INFO, "Error occurred while adding notes to workorder : {0} . Reason : {1}",new Object[]{woBean.getId(), errorMsg});
	            	addActionFailure(errorMsg);
				}
				else{
					// The short note key is moved under request_note, so input such as
					// {"note":{"description":"x"}} is sent as
					// {"request_note":{"description":"x"}}.
					if(!JSONObject.NULL.equals(inputJSON)&&inputJSON.has("note")){
						inputJSON.put("request_note", inputJSON.optJSONObject("note"));
						inputJSON.remove("note");
					}
					JSONObject noteObj=inputJSON.getJSONObject("request_note");
					// getString throws when description is absent, which ends the loop through the
					// outer catch.
					noteObj.put("description", StringUtil.getInstance().getCleanHTML(noteObj.getString("description")));
					if(!JSONObject.NULL.equals(inputJSON))
					{
					// One API call per note, made for the invoker user ID with security validation
					// left on.
					InternalAPICallDetail.InternalAPICallResult callResult = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForAddAPI(Entity.getByName("request_note"), inputJSON).setAPIURL(apiUrl).setUserId(this.workFlowExecutionIO.get().workFlowInvokerUserID).setSkipSecurityValidation(false).setNavInfo(navInfo).buildAndInvoke();
					if(!callResult.isAPICallSuccessfull())
			        {
						// The API error result is turned into JSON text and kept as the failure
						// message.
						String errorMsg=callResult.getApiResult().er.getResultJSON(EntityOperation.GET).toString();
			        	WF_LOGGER.log(Level.INFO, "Error occurred while adding notes to workorder : {0} . Reason : {1}",new Object[]{woBean.getId(), errorMsg});
			        	addActionFailure(errorMsg);
			        }
					}
					else
					{
						String errorMsg="Input data is empty for adding notes via script";
						WF_LOGGER.log(Level.INFO, "Error occurred while adding notes to workorder : {0} . Reason : {1}",new Object[]{woBean.getId(), errorMsg});
						addActionFailure(errorMsg);
					}
				}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, such as missing INPUT_DATA or description, stops the remaining notes
			// and adds a single failure with its message.
			WF_LOGGER.log(Level.SEVERE, "Exception occurred while adding notes to Workorder : {0} . Exception: {1}", new Object[]{woBean.getId(), e});
			addActionFailure(e.getMessage());
		}
	}
	
}
