package com.calvodex.sdpod.v3api.workflow.event;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;

import java.util.List;
import java.util.Optional;

/**
 * Tells a module's workflow events: those an operation on an entity sets off, and the event a
 * rule names. Each module's factory is named in its workflow settings ("event_factory").
 */
public abstract class WorkFlowEventFactory {

	protected final String module;

	public WorkFlowEventFactory(String module) {
		this.module = module;
	}

	/**
	 * The events of an operation on the entity (its data before and after), given its convenience
	 * operation, the internal event that made it and the listener's event.
	 */
	public abstract Optional<List<WorkFlowEvent>> getDefaultWorkFlowEventsForOperation(EntityDOHolder bindings, EntityOperation operation, String convenienceOpName,
			WorkFlowConfig.WorkFlowType workFlowType, Optional<EntityInternalEvent> entityInternalEvent, Optional<EntityEvent> entityEvent);

	/**
	 * The event a rule names; empty for a name the module does not know.
	 */
	public abstract Optional<WorkFlowEvent> getWorkFlowEventForString(String workFlowEventStr, WorkFlowConfig.WorkFlowType workFlowType);

	/**
	 * The event factory of the module's workflow settings; empty when they name none.
	 */
	public static Optional<WorkFlowEventFactory> getInstance(WorkFlowConfig workFlowConfig) throws Exception {
		Class<?> factoryClass = workFlowConfig == null ? null : workFlowConfig.getConfiguredClass("event_factory");
		if (factoryClass == null) {
			return Optional.empty();
		}
		return Optional.of((WorkFlowEventFactory) factoryClass.getConstructor(String.class).newInstance(workFlowConfig.getEntityName()));
	}
}
