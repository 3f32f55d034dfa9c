package com.adventnet.servicedesk.reports.utils;

/**
 * A report column (ReportColumnDetails) with the table of its sub module: names, alias, the name
 * shown and the report data type (RDTDefinition TYPE_NAME).
 */
public class TableColumn
{
	public String tableName = null;
	public String tableAlias = null;
	public String columnName = null;
	public String columnAlias = null;
	public String displayName = null;
	public String apiDisplayName = null;
	public String dataType = null;
}
