package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Stack;

/**
 * An event of an entity that workflows are set off by (created, updated, a convenience
 * operation, ...); a rule names the events it runs on.
 */
public interface WorkFlowEvent {

	/**
	 * The convenience operation the event is, or null.
	 */
	String getConvenienceOperationName();

	/**
	 * The modules the event belongs to, the entity's own on top.
	 */
	Stack<String> getModuleInfoForEvent();

	/**
	 * The event's name as rules give it.
	 */
	String getWorkFlowEventAsString();

	/**
	 * The operation on the entity the event comes with.
	 */
	EntityOperation getEntityOperation();
}
