package com.calvodex.sdpod.v3api.listener;

/**
 * Told of an entity's adds, updates and deletes: beforeDBEvent once the input is validated and
 * before it is written (a listener may still change the new bean or refuse by throwing),
 * afterDBEvent once it is written, in the same transaction. A bulk call also tells
 * bulkInitiationEvent before its first entity and bulkCompletionEvent after its last, if the
 * listener marks them with ListenerEvent for the event type.
 */
public interface EntityListener {

	default void beforeDBEvent(EntityEvent event) throws Exception {
	}

	default void afterDBEvent(EntityEvent event) throws Exception {
	}

	default void bulkInitiationEvent(EntityEvent event) throws Exception {
	}

	default void bulkCompletionEvent(EntityEvent event) throws Exception {
	}

	/**
	 * Whether the user is told when a delete of the entity fails; the listeners of the entities
	 * whose deletes tell it answer true.
	 */
	default boolean isNotificationNeededForDeleteFailure() {
		return false;
	}
}
