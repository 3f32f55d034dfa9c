/*
 * Lists the request workflow events, each tied to the entity operation that raises it. Move to
 * trash and restore from trash also carry a convenience operation name, which separates them from
 * a plain delete or update. Lookup by text upper-cases the input before matching a constant name,
 * so an unknown name throws IllegalArgumentException. Every event reports a module stack that
 * holds only "request".
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;

import java.util.Stack;

public enum RequestWorkFlowEvent implements WorkFlowEvent {
    CREATED(EntityOperation.ADD),
    EDITED(EntityOperation.UPDATE),
    DELETED(EntityOperation.DELETE),
    MOVED_TO_TRASH(EntityOperation.DELETE, "move_to_trash"),
    REPLY_RECEIVED(EntityOperation.ADD),
    APPROVAL_APPROVED(EntityOperation.UPDATE),
    APPROVAL_REJECTED(EntityOperation.UPDATE),
    RESTORE_FROM_TRASH(EntityOperation.UPDATE,"restore_from_trash"),
    IMPORTED(EntityOperation.ADD);

    private EntityOperation entityOperation=null;
    /**
     * This stays null for events built with the one-argument constructor.
     */
    private String convenienceOperationName=null;

    private RequestWorkFlowEvent(EntityOperation entityOperation){
        this.entityOperation=entityOperation;
    }
    private RequestWorkFlowEvent(EntityOperation entityOperation,String convenienceOperationName){
        this.entityOperation=entityOperation;
        this.convenienceOperationName = convenienceOperationName;
    }

    public static WorkFlowEvent getValueForString(String value) {
        return Enum.valueOf(RequestWorkFlowEvent.class, value.toUpperCase());
    }

    @Override
    public Stack<String> getModuleInfoForEvent() {
        // An anonymous Stack subclass filled by an instance initializer. A new stack is built on
        // each call, so no two callers share one.
        Stack<String> stack = new Stack<String>() {{
            push("request");
        }};
        return stack;
    }

    public String getWorkFlowEventAsString() {
        return this.toString();
    }
    
    public EntityOperation getEntityOperation(){
        return entityOperation;
    }
    
    @Override
    public String getConvenienceOperationName(){
        return convenienceOperationName;
    }
}
