package com.calvodex.servicedesk.reports.utils;

/**
 * The keys of the report layout's elements: the kind of element (ReportColumnHeader,
 * ReportColumnDetails, GroupHeader) and the column it shows, so that an exporter can find the
 * element of a column.
 */
public class ReportExporterConstants
{
	public static final String KEY_SEPARATOR = "__";

	public static String getKey(String elementType, String columnName)
	{
		return elementType + KEY_SEPARATOR + columnName;
	}
}
