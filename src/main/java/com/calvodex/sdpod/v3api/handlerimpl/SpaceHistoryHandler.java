/*
 * Lists the history of spaces. The static block maps the API field names id, by, time, operation
 * and description to history table columns, and stores them read-only in
 * defaultHistoryFieldProperties when the class is initialized. The select columns match the parent
 * handler's, except that HISTORYDIFFID is removed.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Handler for sub api of type <code>space_histories</code>.
 */
public class SpaceHistoryHandler extends DefaultHistoryHandler {
	
	static {

		Map<String, String> map = new HashMap<String, String>(4);
		map.put("id", "HISTORYID");
		map.put("by", "OPERATIONOWNERID");
		map.put("time", "OPERATIONTIME");
		map.put("operation", "OPERATION");
		map.put("description", "DESCRIPTION");
		defaultHistoryFieldProperties = Collections.unmodifiableMap(map);
	}
	public SpaceHistoryHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
		super.addSelectColumnsToSelectQuery(query, input);
		// The column is removed after the parent has added its columns, so this step must follow
		// the super call.
		query.removeSelectColumn(new Column("CustomModuleSpaceHistoryDiff", "HISTORYDIFFID"));
	}

}
