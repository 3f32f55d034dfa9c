package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.workflow.signal.Signal;

import java.util.Optional;

import org.json.JSONObject;

/**
 * A handler of an entity that a workflow runs on: it tells the workflow at which API path an
 * operation on one of its entities is made.
 */
public interface WorkFlowInstanceHandler {

	enum ENTITY_OPERATION_TYPE {
		METAINFO
	}

	/**
	 * The API path of the operation on the bean (the entity's list when the bean has no id),
	 * under its parent's path when it has one.
	 */
	String getAPIURLPath(ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean, String parentEntityPluralName);

	/**
	 * Whether a change of one of its entities is the signal a flow's wait waits for (the
	 * subscription's details as additional data); empty when the handler does not tell.
	 */
	default Optional<Boolean> checkSignalMatch(Signal signal, EntityEvent event, JSONObject additionalData) {
		return Optional.empty();
	}
}
