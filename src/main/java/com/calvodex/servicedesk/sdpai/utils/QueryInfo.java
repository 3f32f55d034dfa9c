/*
 * Holds optional filter settings for selecting records: a date range, an id range, a duration with
 * its type, a row limit and a sort column, each null until set. The static getQueryInfo fills them
 * from a JSON object; the sort column has no JSON key and is set only through its setter.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.ds.query.SortColumn;

import org.json.JSONObject;

public class QueryInfo
{
	private Long fromDate = null;
	private Long toDate = null;
	private Long fromId = null;
	private Long toId = null;
	private Integer duration = null;
	private String durationType = null;
	private Integer rows = null;
	private SortColumn sortColumn = null;

	public Long getFromDate() {
		return fromDate;
	}
	public void setFromDate(Long fromDate) {
		this.fromDate = fromDate;
	}
	public Long getToDate() {
		return toDate;
	}
	public void setToDate(Long toDate) {
		this.toDate = toDate;
	}
	public Long getFromId() {
		return fromId;
	}
	public void setFromId(Long fromId) {
		this.fromId = fromId;
	}
	public Long getToId() {
		return toId;
	}
	public void setToId(Long toId) {
		this.toId = toId;
	}
	public Integer getDuration() {
		return duration;
	}
	public void setDuration(Integer duration) {
		this.duration = duration;
	}
	public String getDurationType() {
		return durationType;
	}
	public void setDurationType(String durationType) {
		this.durationType = durationType;
	}
	public Integer getRows() {
		return rows;
	}
	public void setRows(Integer rows) {
		this.rows = rows;
	}
	public SortColumn getSortColumn() {
		return sortColumn;
	}
	public void setSortColumn(SortColumn sortColumn) {
		this.sortColumn = sortColumn;
	}

	/**
	 * Builds a QueryInfo from jsonObject, setting only the fields whose keys are present; a null
	 * object yields one with every field null.
	 */
	public static QueryInfo getQueryInfo(JSONObject jsonObject) {
		QueryInfo info = new QueryInfo();
		if(jsonObject != null) {
			if (jsonObject.has("from_date")) {
				// from_date and to_date must be nested objects holding a value field, e.g.
				// {"from_date":{"value":1000}} sets fromDate to 1000; if the key holds anything
				// else, optJSONObject returns null and this call throws NullPointerException.
				info.setFromDate(jsonObject.optJSONObject("from_date").optLong("value"));
			}
			if (jsonObject.has("to_date")) {
				info.setToDate(jsonObject.optJSONObject("to_date").optLong("value"));
			}
			if (jsonObject.has("from_id")) {
				// optLong and optInt return 0 when the value cannot be read as a number, so a
				// present but non-numeric entry becomes 0, not null.
				info.setFromId(jsonObject.optLong("from_id"));
			}
			if (jsonObject.has("to_id")) {
				info.setToId(jsonObject.optLong("to_id"));
			}
			if (jsonObject.has("duration")) {
				info.setDuration(jsonObject.optInt("duration"));
			}
			if (jsonObject.has("duration_type")) {
				info.setDurationType(jsonObject.optString("duration_type"));
			}
			if (jsonObject.has("rows")) {
				info.setRows(jsonObject.optInt("rows"));
			}
		}
		return info;
	}
}
