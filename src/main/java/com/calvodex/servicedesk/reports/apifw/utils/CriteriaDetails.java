/*
 * Plain serializable holder for one filter condition, whose fields are set directly.
 */
package com.calvodex.servicedesk.reports.apifw.utils;

import java.io.Serializable;

public class CriteriaDetails implements Serializable {
	
	public String columnName;
	public Integer criteriaID;
	public String criteriaName;
	public Object value;
	public String matchType;

}
