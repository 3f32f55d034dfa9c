package com.adventnet.servicedesk.reports.utils;

/**
 * A stored query report (QueryReport row): its query, the column that takes the parameter, the
 * header column, icon and title.
 */
public class QueryReport
{
	public String QUERYID = null;
	public String QUERY = null;
	public String PARAMCOLUMN = null;
	public String HEADERCOLUMN = null;
	public String ICON_FILE = null;
	public String TITLE = null;
}
