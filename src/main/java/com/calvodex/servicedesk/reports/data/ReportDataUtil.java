package com.calvodex.servicedesk.reports.data;

import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.RowMap;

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
	 * Whether the user may change the folder: he owns it, or he is an administrator.
	 */
	public boolean canModifyFolder(Long folderId, Long userId) throws Exception
	{
		RowMap<String, Object> folder = getReportFolders().get(folderId);
		if (folder == null) {
			return false;
		}
		return (userId != null && userId.equals(folder.get("OWNERID"))) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
	}

	/**
	 * The URL configured for a hyperlink of an API module's column; null when none is.
	 */
	public String getApiColumnLinkURL(Long hrefId) throws Exception
	{
		return getLinkURL(hrefId);
	}
}
