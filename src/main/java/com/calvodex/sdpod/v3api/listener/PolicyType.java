package com.calvodex.sdpod.v3api.listener;

/**
 * Which requests a listener's bulk events run for: ALL runs for single and bulk requests alike.
 */
public enum PolicyType {
	ALL, BULK, SINGLE
}
