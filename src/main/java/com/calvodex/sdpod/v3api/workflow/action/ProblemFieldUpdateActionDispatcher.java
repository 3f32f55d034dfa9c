/*
 * Specialises the field-update dispatcher for problems without adding behaviour; each constructor
 * hands its arguments unchanged to the parent, one taking a built action detail and one building
 * it from script JSON.
 */
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;

import org.json.JSONException;
import org.json.JSONObject;

public class ProblemFieldUpdateActionDispatcher extends FieldUpdateActionDispatcher
{

	public ProblemFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) 
	{
		super(workFlowExecutionIO, actionDetail);
	}
	
	public ProblemFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module,JSONObject inputJSONFromScript) throws JSONException 
	{
		super(workFlowExecutionIO, module, inputJSONFromScript);
	}
	
}
