package com.calvodex.sdpod.v3api.listener;

/**
 * The listener of a module's workflow rules (business rules, custom triggers): the write's
 * events are handed to beforeDBProcess and afterDBProcess, which each module's rule listener
 * overrides.
 */
public class WFRuleListener implements EntityListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		beforeDBProcess(event);
	}

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		afterDBProcess(event);
	}

	public void beforeDBProcess(EntityEvent event) throws Exception {
	}

	public void afterDBProcess(EntityEvent event) throws Exception {
	}
}
