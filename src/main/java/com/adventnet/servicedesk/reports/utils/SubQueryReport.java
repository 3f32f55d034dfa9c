package com.adventnet.servicedesk.reports.utils;

/**
 * A sub query of a query report (SubQueryReport row): its query, title, the column it maps to and
 * its grouping and order.
 */
public class SubQueryReport
{
	public String SUBQUERYID = null;
	public String QUERYID = null;
	public String QUERY = null;
	public String MAP2 = null;
	public String TITLE = null;
	public String GROUPBY = null;
	public String ORDERBY = null;
}
