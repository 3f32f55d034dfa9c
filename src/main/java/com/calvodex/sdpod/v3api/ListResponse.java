package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of a list: the rows under the list's name, and "list_info" with how the page was cut
 * (start_index, row_count, has_more_rows, sort, and total_count when asked for).
 */
public class ListResponse extends EntityOrRelationshipResponse {

	private final JSONArray list;
	private final ListInfo listInfo;
	private final int rowCount;
	private final boolean hasMoreRows;
	private Long totalCount;

	public ListResponse(String listName, JSONArray list, ListInfo listInfo, EntityMessages messages, int rowCount, Boolean hasMoreRows) {
		super(listName);
		this.list = list == null ? new JSONArray() : list;
		this.listInfo = listInfo;
		this.rowCount = rowCount;
		this.hasMoreRows = Boolean.TRUE.equals(hasMoreRows);
		if (messages != null) {
			addMessages(messages);
		}
	}

	public void setTotalCount(long totalCount) {
		this.totalCount = totalCount;
	}

	public JSONArray getList() {
		return list;
	}

	public ListInfo getListInfo() {
		return listInfo;
	}

	/**
	 * The rows as a JSONObject[], as callers of a list read them.
	 */
	@Override
	public Object getData() {
		JSONObject[] rows = new JSONObject[list.length()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.optJSONObject(i);
		}
		return rows;
	}

	@Override
	public JSONObject getResultJSON(EntityOperation operation) {
		JSONObject result = new JSONObject();
		result.put(entityOrRelationshipName, list);
		JSONObject info = new JSONObject();
		if (listInfo != null) {
			info.put("start_index", listInfo.getStartIndex());
			info.put("sort_field", listInfo.getSortField());
			info.put("sort_order", listInfo.isAscending() ? "asc" : "desc");
			if (listInfo.getSearchCriteria() != null) {
				info.put("search_criteria", listInfo.getSearchCriteria());
			}
			if (listInfo.getListInfo().has("get_total_count")) {
				info.put("get_total_count", listInfo.getTotalCount());
			}
		}
		info.put("row_count", rowCount);
		info.put("has_more_rows", hasMoreRows);
		if (totalCount != null) {
			info.put("total_count", totalCount);
		}
		result.put("list_info", info);
		if (allowedValues != null) {
			result.put("allowed_values", allowedValues);
		}
		putResponseStatus(result, true);
		return result;
	}
}
