/*
 * Maps a request operation to the workflow events it raises, and parses event names back into
 * events. For ADD and UPDATE, an internal event such as an approval or a reply takes precedence.
 * When none applies, ADD yields CREATED, and UPDATE yields EDITED, or CREATED when the
 * service-request flag changed between the old and new entity. DELETE yields MOVED_TO_TRASH or
 * DELETED depending on the convenience operation name. Requests never contribute events for a
 * parent module.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class RequestWorkFlowEventFactory extends WorkFlowEventFactory {
    public RequestWorkFlowEventFactory(String module) {
        super(module);
    }
    @Override
    public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation, String convenienceOpName, WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent){
        List<WorkFlowEvent> workFlowEvents = new ArrayList<>();
        switch (operation){
            case ADD:
                if(entityInternalEvent.isPresent()) {
                    // Assumes any internal event passed in is a
                    // WorkOrderAPIUtil.INTERNAL_OPERATIONS; any other type throws
                    // ClassCastException.
                    WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOp = (WorkOrderAPIUtil.INTERNAL_OPERATIONS)entityInternalEvent.get();
                    switch (internalOp) {
                        case APPROVAL_ACTION:
                            workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_APPROVED);
                            break;
                        case APPROVAL_DENIAL:
                            workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_REJECTED);
                            break;
                    }
                }
                // Covers both a missing internal event and one with no matching case, for example
                // REPLY_TO_REQUEST during ADD.
                if(workFlowEvents.isEmpty()) {
                    workFlowEvents.add(RequestWorkFlowEvent.CREATED);
                }
                break;
            case UPDATE:
                if(entityInternalEvent.isPresent()) {
                    WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOp = (WorkOrderAPIUtil.INTERNAL_OPERATIONS)entityInternalEvent.get();
                    switch (internalOp) {
                        case APPROVAL_ACTION:
                            workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_APPROVED);
                            break;
                        case APPROVAL_DENIAL:
                            workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_REJECTED);
                            break;
                        case REPLY_TO_REQUEST:
                            workFlowEvents.add(RequestWorkFlowEvent.REPLY_RECEIVED);
                            break;
                    }
                }
                // Without bindings or an old entity, the update is treated as a plain EDITED.
                if(workFlowEvents.isEmpty()) {
                    // A change of the service request flag counts as a newly created request
                    if (!(bindings != null && bindings.getOldEntityObject() != null
                            && ((WorkOrder) bindings.getOldEntityObject()).getIsServiceRequest() != ((WorkOrder) bindings.getNewEntityObject()).getIsServiceRequest()))
                        workFlowEvents.add(RequestWorkFlowEvent.EDITED);
                    else {
                        workFlowEvents.add(RequestWorkFlowEvent.CREATED);
                        // This break leaves the outer switch early, with the same effect as the
                        // one below.
                        break;
                    }
                }
                break;
            case DELETE:
                // Case-insensitive match against the enum name; a null convenience name simply
                // falls to DELETED.
                if(PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH.toString().equalsIgnoreCase(convenienceOpName)) {
                    workFlowEvents.add(RequestWorkFlowEvent.MOVED_TO_TRASH);
                }
                else {
                    workFlowEvents.add(RequestWorkFlowEvent.DELETED);
                }
                break;
        }
        // Always present; for an operation outside these three cases the list is empty.
        return Optional.of(workFlowEvents);
    }

    @Override
    public Optional<List<WorkFlowEvent>> getWorkFlowEventsForParentModule(WorkFlowExecutionIO workFlowExecutionIO, EntityOperation operation, String convenienceOpName, WorkFlowConfig.WorkFlowType workFlowType, NavigationInfo navInfo) {
        // Request events are never raised on behalf of a parent module.
        return Optional.empty();
    }

    @Override
    public Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType) {
        try{
            // Unknown names become an empty Optional, but a null string is not caught, because
            // toUpperCase throws NullPointerException.
            return Optional.ofNullable(RequestWorkFlowEvent.getValueForString(workFlowEventStr));
        }catch(IllegalArgumentException e){
            return Optional.empty();
        }

    }
}
