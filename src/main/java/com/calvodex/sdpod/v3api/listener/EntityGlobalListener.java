package com.calvodex.sdpod.v3api.listener;

/**
 * Told, after the write, of the adds, updates and deletes of every entity: the registry's top-level
 * "global_listeners" (Entity.getListeners adds them to each entity's own).
 */
public interface EntityGlobalListener extends EntityListener {

	void listen(EntityEvent event);

	@Override
	default void afterDBEvent(EntityEvent event) throws Exception {
		listen(event);
	}
}
