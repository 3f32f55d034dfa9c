/*
 * Holds one sort setting, a column id and an ascending flag; the constructor overwrites both field
 * defaults, so a null flag stays null.
 */
package com.calvodex.servicedesk.reports.utils;

public class OrderDetails {
	private Long columnId = null;
	private Boolean isAscending = Boolean.TRUE;

	public OrderDetails(Long columnId, Boolean isAscending) {
		this.columnId = columnId;
		this.isAscending = isAscending;
	}

	public Long getColumnId(){
		return columnId;
	}

	public Boolean isAscending(){
		return isAscending;
	}
}
