package com.calvodex.sdpod.v3api.bean;

/**
 * A timer of a module's workflows.
 */
public class TimerBean extends DynamicEntityBean {

	/**
	 * Whether the timer is a simple timer (one tied to templates) rather than a rule's.
	 */
	public boolean isSimpleTimer() {
		return optBoolean("is_simple_timer");
	}
}
