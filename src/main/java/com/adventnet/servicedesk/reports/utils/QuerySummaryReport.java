package com.adventnet.servicedesk.reports.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The summary report of the audit and history reports, whose main and sub-reports are stored
 * queries (QueryReport, SubQueryReport) rather than columns of a module: the columns are those
 * the queries give, keyed by their ids, and each sub-report has its own title and columns.
 */
public class QuerySummaryReport extends SummaryReport {

	private final HashMap<String, String> subReportTitles = new HashMap<String, String>();
	private HashMap subReportColDetails = new HashMap();

	public QuerySummaryReport(Locale locale, HashMap col_details, Long userId) throws Exception {
		super(null, locale, col_details, userId);
	}

	/** The stored sub-queries (SubQueryReport), for their titles. */
	public void setSubReportDetails(ArrayList subQueries) {
		for (Object subQuery : subQueries) {
			SubQueryReport sqr = (SubQueryReport) subQuery;
			subReportTitles.put(sqr.SUBQUERYID, sqr.TITLE);
		}
	}

	/** Each sub-query's column ids, by sub-query id. */
	public void setSubReportColDetails(HashMap subReportColDetails) {
		this.subReportColDetails = subReportColDetails;
	}

	@Override
	protected List getSubReportColumnIds(Object subReportId) {
		List columns = (List) subReportColDetails.get(subReportId);
		return columns == null ? new ArrayList() : columns;
	}

	@Override
	protected String getSubReportTitle(Object subReportId) {
		String title = subReportTitles.get(subReportId);
		return title == null ? " " : title;
	}
}
