/*
 * Maps an operation on a request, together with an optional internal event and a convenience
 * operation name, to the list of workflow events to fire. It also parses event names back into
 * events. The list is always wrapped in Optional.of. It is empty only for operations that have no
 * case here, such as GET. ADD and UPDATE prefer internal approval or reply events and otherwise
 * fall back to CREATED, or to EDITED for an update. DELETE and restore from trash are chosen by
 * the convenience name. ADD can return two events, an internal one plus IMPORTED.
 */
package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class RequestWorkFlowEventFactory extends WorkFlowEventFactory {
    public RequestWorkFlowEventFactory(String module) {
        super(module);
    }

    public Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation,String convenienceOpName, WorkFlowConfig.WorkFlowType workFlowType, Optional<com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent> entityInternalEvent, Optional<EntityEvent> entityEvent) {
        List<WorkFlowEvent> workFlowEvents=new ArrayList<>();
        switch (operation){
            case ADD:{
                // Internal events of any other type are ignored. An internal operation with no
                // case here adds nothing, so the request falls back to CREATED unless it is an
                // import.
                if(entityInternalEvent.isPresent() && (entityInternalEvent.get() instanceof WorkOrderAPIUtil.INTERNAL_OPERATIONS)){
                    WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOp = (WorkOrderAPIUtil.INTERNAL_OPERATIONS) entityInternalEvent.get();
                    switch (internalOp){
                        case APPROVAL_ACTION:{
                           workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_APPROVED);
                           break;
                        }
                        case APPROVAL_DENIAL:{
                            workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_REJECTED);
                            break;
                        }
                        case REPLY_TO_REQUEST:{
                            workFlowEvents.add(RequestWorkFlowEvent.REPLY_RECEIVED);
                            break;
                        }
                    }
                }
                // A retrospective import adds IMPORTED next to any approval or reply event.
                // Because the list is then non-empty, CREATED is not added.
                if (APIContext.getAPIRequest().requestPolicy.isRetrospectiveImport) {
                    workFlowEvents.add(RequestWorkFlowEvent.IMPORTED);
                }
                if(workFlowEvents.isEmpty()) {
                    workFlowEvents.add(RequestWorkFlowEvent.CREATED);
                }
                break;
             }
            case UPDATE:{
                // The restore name is matched case-insensitively against the enum's name. A null
                // convenience name never matches, so normal update handling runs.
                if(!PreDefaultEntityHandler.DefaultOperations.RESTORE_FROM_TRASH.toString().equalsIgnoreCase(convenienceOpName)) {
                    if (entityInternalEvent.isPresent() && (entityInternalEvent.get() instanceof WorkOrderAPIUtil.INTERNAL_OPERATIONS)) {
                        WorkOrderAPIUtil.INTERNAL_OPERATIONS internalOp = (WorkOrderAPIUtil.INTERNAL_OPERATIONS) entityInternalEvent.get();
                        // REPLY_TO_REQUEST has no case on update, so it ends up as EDITED or
                        // CREATED below.
                        switch (internalOp) {
                            case APPROVAL_ACTION: {
                                workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_APPROVED);
                                break;
                            }
                            case APPROVAL_DENIAL: {
                                workFlowEvents.add(RequestWorkFlowEvent.APPROVAL_REJECTED);
                                break;
                            }
                        }
                    }
                    if (workFlowEvents.isEmpty()) {
                        // An update that changes the service-request flag is fired as CREATED. For
                        // example, old false and new true gives CREATED. Missing bindings or a
                        // missing old object are treated as EDITED.
                        if (bindings == null || bindings.getOldEntityObject() == null || ((WorkOrder) bindings.getOldEntityObject()).getIsServiceRequest() == ((WorkOrder) bindings.getNewEntityObject()).getIsServiceRequest()) {
                            workFlowEvents.add(RequestWorkFlowEvent.EDITED);
                        } else {
                            workFlowEvents.add(RequestWorkFlowEvent.CREATED);
                        }
                    }
                }
                else{
                    workFlowEvents.add(RequestWorkFlowEvent.RESTORE_FROM_TRASH);
                }
                break;
             }
            case DELETE:{
                // Any convenience name other than move to trash, including null, gives DELETED.
                if(PreDefaultEntityHandler.DefaultOperations.MOVE_TO_TRASH.toString().equalsIgnoreCase(convenienceOpName)){
                    workFlowEvents.add(RequestWorkFlowEvent.MOVED_TO_TRASH);
                }
                else{
                    workFlowEvents.add(RequestWorkFlowEvent.DELETED);
                }
                break;
            }
        }
        return Optional.of(workFlowEvents);
    }

    /**
     * An unknown name returns empty instead of throwing. A null string is not covered by this,
     * because toUpperCase throws NullPointerException, which is not caught.
     */
    public Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType) {
        try {
            return Optional.ofNullable(RequestWorkFlowEvent.getValueForString(workFlowEventStr));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
