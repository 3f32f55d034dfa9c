package com.calvodex.sdpod.v3api.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a listener's bulkInitiationEvent or bulkCompletionEvent for one event type. The framework
 * calls such a method only for the event types it is marked for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Repeatable(ListenerEvents.class)
public @interface ListenerEvent {
	EventType eventType();

	PolicyType policyType() default PolicyType.ALL;
}
