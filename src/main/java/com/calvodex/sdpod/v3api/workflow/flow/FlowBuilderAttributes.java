package com.calvodex.sdpod.v3api.workflow.flow;

/**
 * The keys of the attributes that the flow builder keeps for its parts (Flow_Statement_Attribute
 * ATTRIBUTE_KEY): a status statement's state is kept under state_value, as the status (a JSON
 * object with its id and name) that the request takes there.
 */
public class FlowBuilderAttributes
{
	public enum FLOW_STATEMENT_ATTRIBUTES
	{
		state_value
	}
}
