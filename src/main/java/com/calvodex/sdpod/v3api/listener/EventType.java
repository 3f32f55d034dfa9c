package com.calvodex.sdpod.v3api.listener;

/**
 * What happened to an entity. MARKED_AS_DELETED is a delete that only flags the row; OPERATION
 * is any convenience operation.
 */
public enum EventType {
	ADD, UPDATE, DELETE, MARKED_AS_DELETED, OPERATION
}
