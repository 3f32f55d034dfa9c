package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * How a list is asked for: the "list_info" of the input. Keys: start_index (from 1), row_count,
 * sort_field and sort_order ("asc"/"desc") or sort_fields ([{"field","order"}]), get_total_count,
 * fields_required, search_fields ({"field": value}), search_criteria (see RuleParser),
 * filter_by ({"name": ...}), search (a text searched in all the entity's text fields) and
 * group_by.
 */
public class ListInfo {

	public static final int DEFAULT_ROW_COUNT = 10;
	public static final int MAX_ROW_COUNT = 100;

	private final JSONObject listInfo;
	private final Entity entity;
	private Rule searchRule;
	private AllowedValuesInfo allowedValuesInfo;
	private boolean hasMoreRows;
	private Long totalCountValue;

	public ListInfo() {
		this(null, new JSONObject());
	}

	public ListInfo(JSONObject listInfo) {
		this(null, listInfo);
	}

	public ListInfo(int startIndex, int rowCount) {
		this(null, new JSONObject().put("start_index", startIndex).put("row_count", rowCount));
	}

	public ListInfo(Entity entity, JSONObject listInfo) {
		this.entity = entity;
		this.listInfo = listInfo == null ? new JSONObject() : listInfo;
	}

	/**
	 * The list_info as given (changes through the setters stand in it).
	 */
	public JSONObject getListInfo() {
		return listInfo;
	}

	public Entity getEntity() {
		return entity;
	}

	public int getStartIndex() {
		return Math.max(1, listInfo.optInt("start_index", 1));
	}

	public void setStartIndex(int startIndex) {
		listInfo.put("start_index", startIndex);
	}

	/**
	 * row_count, 10 when not given, at most 100.
	 */
	public int getRowCount() {
		int rowCount = listInfo.optInt("row_count", DEFAULT_ROW_COUNT);
		return rowCount <= 0 ? DEFAULT_ROW_COUNT : Math.min(rowCount, MAX_ROW_COUNT);
	}

	public void setRowCount(int rowCount) {
		listInfo.put("row_count", rowCount);
	}

	public String getSortField() {
		return listInfo.optString("sort_field", null);
	}

	public void setSortField(String sortField) {
		if (sortField == null) {
			listInfo.remove("sort_field");
		} else {
			listInfo.put("sort_field", sortField);
		}
	}

	public boolean isAscending() {
		return !"desc".equalsIgnoreCase(listInfo.optString("sort_order", "asc"));
	}

	public void setAscending(boolean ascending) {
		listInfo.put("sort_order", ascending ? "asc" : "desc");
	}

	public void setAscending(Boolean ascending) {
		setAscending(!Boolean.FALSE.equals(ascending));
	}

	public JSONArray getSortFields() {
		return listInfo.optJSONArray("sort_fields");
	}

	public void setSortFields(JSONArray sortFields) {
		if (sortFields == null) {
			listInfo.remove("sort_fields");
		} else {
			listInfo.put("sort_fields", sortFields);
		}
	}

	/**
	 * {"sort_field": ..., "sort_order": ...}; null when no sort field is given.
	 */
	public JSONObject getSortJSON() {
		if (getSortField() == null) {
			return null;
		}
		return new JSONObject().put("sort_field", getSortField()).put("sort_order", isAscending() ? "asc" : "desc");
	}

	/**
	 * Whether the total count is asked for.
	 */
	public boolean getTotalCount() {
		return listInfo.optBoolean("get_total_count");
	}

	public void setTotalCount(int totalCount) {
		this.totalCountValue = (long) totalCount;
	}

	public void setTotalCount(Long totalCount) {
		this.totalCountValue = totalCount;
	}

	public Long getTotalCountValue() {
		return totalCountValue;
	}

	public boolean hasMoreRows() {
		return hasMoreRows;
	}

	public void setHasMoreRows(boolean hasMoreRows) {
		this.hasMoreRows = hasMoreRows;
	}

	/**
	 * The fields asked for; null when all the list's default fields are.
	 */
	public List<String> getRequiredFields() {
		JSONArray fields = listInfo.optJSONArray("fields_required");
		if (fields == null) {
			return null;
		}
		List<String> list = new ArrayList<>();
		for (int i = 0; i < fields.length(); i++) {
			list.add(fields.getString(i));
		}
		return list;
	}

	public void setFieldsRequired(List<String> fieldsRequired) {
		listInfo.put("fields_required", new JSONArray(fieldsRequired));
	}

	public List<String> getGroupByFields() {
		JSONArray fields = listInfo.optJSONArray("group_by");
		if (fields == null) {
			return null;
		}
		List<String> list = new ArrayList<>();
		for (int i = 0; i < fields.length(); i++) {
			list.add(fields.getString(i));
		}
		return list;
	}

	/**
	 * filter_by as text; a filter given only as its name stands as {"name": ...}.
	 */
	public String getFilterBy() {
		Object filterBy = listInfo.opt("filter_by");
		if (filterBy == null || filterBy == JSONObject.NULL) {
			return null;
		}
		if (filterBy instanceof JSONObject) {
			return filterBy.toString();
		}
		return new JSONObject().put("name", filterBy.toString()).toString();
	}

	public String getFilterName() {
		Object filterBy = listInfo.opt("filter_by");
		if (filterBy instanceof JSONObject) {
			return ((JSONObject) filterBy).optString("name", null);
		}
		return filterBy == null || filterBy == JSONObject.NULL ? null : filterBy.toString();
	}

	public void setFilterName(String filterName) {
		listInfo.put("filter_by", new JSONObject().put("name", filterName));
	}

	public String getGlobalSearchString() {
		return listInfo.optString("search", null);
	}

	public Object getSearchCriteria() {
		return listInfo.opt("search_criteria");
	}

	public Rule getSearchRule() {
		return searchRule;
	}

	public void setSearchRule(Rule searchRule) {
		this.searchRule = searchRule;
	}

	/**
	 * The search_fields, one per field; null when none are given (as its callers test).
	 */
	public List<SearchInput> getSearchInput() {
		JSONObject searchFields = listInfo.optJSONObject("search_fields");
		if (searchFields == null) {
			return null;
		}
		List<SearchInput> inputs = new ArrayList<>();
		for (String fieldName : searchFields.keySet()) {
			Object value = searchFields.get(fieldName);
			inputs.add(new SearchInput(fieldName, value instanceof JSONObject ? null : value, value instanceof JSONObject ? (JSONObject) value : null));
		}
		return inputs;
	}

	public AllowedValuesInfo getAllowedValuesInfo() {
		return allowedValuesInfo;
	}

	public void setAllowedValuesInfo(AllowedValuesInfo allowedValuesInfo) {
		this.allowedValuesInfo = allowedValuesInfo;
	}

	@Override
	public String toString() {
		return listInfo.toString();
	}

	/**
	 * One of the search_fields: a value, or for a reference field an object of the referred
	 * entity's values.
	 */
	public static class SearchInput {

		private final String fieldName;
		private final Object fieldValue;
		private final JSONObject refEntitySearch;

		public SearchInput(String fieldName, Object fieldValue, JSONObject refEntitySearch) {
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
			this.refEntitySearch = refEntitySearch;
		}

		public String getFieldName() {
			return fieldName;
		}

		/** The value as text (a search field's value is given as text); null when none. */
		public String getFieldValue() {
			return fieldValue == null ? null : fieldValue.toString();
		}

		public JSONObject getRefEntitySearch() {
			return refEntitySearch;
		}
	}

	/**
	 * For a list of allowed values: the field (of the referring entity) they are for.
	 */
	public static class AllowedValuesInfo {

		private final Entity referringEntity;
		private final Field referringField;
		private final Long referringEntityId;

		public AllowedValuesInfo(Entity referringEntity, Field referringField, Long referringEntityId) {
			this.referringEntity = referringEntity;
			this.referringField = referringField;
			this.referringEntityId = referringEntityId;
		}

		public Entity getReferringEntity() {
			return referringEntity;
		}

		public Field getReferringField() {
			return referringField;
		}

		public Long getReferringEntityId() {
			return referringEntityId;
		}
	}
}
