/*
 * Lists the request events a workflow can react to, each tied to the entity operation that
 * triggers it. Only MOVED_TO_TRASH also carries a convenience operation name, which tells it apart
 * from a plain DELETE.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Stack;

public enum RequestWorkFlowEvent implements WorkFlowEvent {
	
	CREATED(EntityOperation.ADD),
	EDITED(EntityOperation.UPDATE),
	DELETED(EntityOperation.DELETE),
	MOVED_TO_TRASH(EntityOperation.DELETE,"move_to_trash"),
	REPLY_RECEIVED(EntityOperation.ADD),
	APPROVAL_APPROVED(EntityOperation.UPDATE),
	APPROVAL_REJECTED(EntityOperation.UPDATE);
	
	private EntityOperation entityOperation= null;
	private String convenienceOperationName = null;
	
    RequestWorkFlowEvent(EntityOperation entityOperation){
        this.entityOperation = entityOperation;
    }
    
    RequestWorkFlowEvent(EntityOperation entityOperation,String convenienceOperationName){
        this.entityOperation = entityOperation;
        this.convenienceOperationName = convenienceOperationName;
    }
    
    /**
     * Upper-cases the input before valueOf; an unknown name throws IllegalArgumentException, and
     * null throws NullPointerException.
     */
    public static WorkFlowEvent getValueForString(String value) {
    	return valueOf(value.toUpperCase());
    }

	@Override
	public Stack<String> getModuleInfoForEvent() {
		// Builds a new one-element stack on each call through an anonymous subclass initializer.
		Stack<String> stack = new Stack<String>() {{
		    push("request");
		}};
		return stack;
	}

	@Override
	public String getWorkFlowEventAsString() {
		return this.toString();
	}

	@Override
	public EntityOperation getEntityOperation() {
		return entityOperation;
	}
	
	@Override
	public String getConvenienceOperationName() {
		return convenienceOperationName;
	}
}
