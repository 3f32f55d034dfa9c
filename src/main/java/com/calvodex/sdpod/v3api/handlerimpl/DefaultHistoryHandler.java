package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The handler of an entity's history as a sub-entity of its own (the entity's history rows, each
 * with its changed fields, listed and read): the history fields stand in the history table's
 * columns of defaultHistoryFieldProperties.
 */
public class DefaultHistoryHandler extends DefaultEntityHandler {

	/**
	 * The history fields by name and the history table's columns that hold them; a history
	 * handler of its own kind puts its own.
	 */
	protected static Map<String, String> defaultHistoryFieldProperties;

	static {
		Map<String, String> map = new HashMap<String, String>(4);
		map.put("id", "HISTORYID");
		map.put("by", "OPERATIONOWNERID");
		map.put("time", "OPERATIONTIME");
		map.put("operation", "OPERATION");
		defaultHistoryFieldProperties = Collections.unmodifiableMap(map);
	}

	public DefaultHistoryHandler(Entity entity) {
		super(entity);
		historyColumns.putAll(defaultHistoryFieldProperties);
	}
}
