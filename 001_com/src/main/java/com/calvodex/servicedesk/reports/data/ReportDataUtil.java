package com.calvodex.servicedesk.reports.data;

import com.adventnet.servicedesk.reports.utils.CustomReportUtil;

import java.util.HashMap;

/**
 * The reports' data: folders, saved reports and their columns' links, as CustomReportUtil reads
 * them, and the links of the API modules' columns.
 */
public class ReportDataUtil extends CustomReportUtil
{
	private static ReportDataUtil reportDataUtil = null;

	public static ReportDataUtil getInstance()
	{
		if (reportDataUtil == null) {
			reportDataUtil = new ReportDataUtil();
		}
		return reportDataUtil;
	}

	/**
	 * The report columns with a hyperlink of the API modules: lower cased table name to lower
	 * cased column name to HREFID.
	 */
	public HashMap<String, HashMap<String, Long>> getApiFieldsHREFMap() throws Exception
	{
		return getHREFMap(true);
	}

	/**
	 * The URL configured for a hyperlink of an API module's column; null when none is.
	 */
	public String getApiColumnLinkURL(Long hrefId) throws Exception
	{
		return getLinkURL(hrefId);
	}
}
