package com.calvodex.sdpod.v3api.workflow.event;

/**
 * An event of an entity that workflows are set off by (created, updated, a convenience
 * operation, ...).
 */
public interface WorkFlowEvent {

	/**
	 * The convenience operation the event is, or null.
	 */
	String getConvenienceOperationName();
}
