/*
 * Builds the backup-technician list query for one month. The month comes from the request's
 * "month" and "year" parameters, or from the current date when they are absent. The start and end
 * instants are computed as whole-second epoch milliseconds and passed to LeaveUtil. The view title
 * is the product name.
 */
package com.calvodex.servicedesk.helpdesk.calendar.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.LeaveUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Logger;

public class BackupTechListViewController extends SDTableRetrieverAction {
	private static Logger logger = Logger.getLogger(BackupTechListViewController.class.getName());

	@Override
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {

		int[] daysInMonths_m = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		GregorianCalendar monthCal = new GregorianCalendar();

		int month = monthCal.get(Calendar.MONTH);
		int year = monthCal.get(Calendar.YEAR);
		if(viewCtx.getRequest().getParameter("month") != null){
			// The "month" parameter is 0-based like Calendar.MONTH, so 0 is January; a non-numeric
			// value throws NumberFormatException out of the method.
			month = new Integer(viewCtx.getRequest().getParameter("month"));
		}
		if(viewCtx.getRequest().getParameter("year") != null){
			year = new Integer(viewCtx.getRequest().getParameter("year"));
		}

		monthCal.set(year, month, 1, 0, 0, 0);
		long monthStartDate = monthCal.getTimeInMillis() / 1000;
		// set() leaves the current millisecond field unchanged, so dividing and multiplying by
		// 1000 drops it; for example, 1700000000123 becomes 1700000000000.
		monthStartDate = monthStartDate * 1000;

		if(monthCal.isLeapYear(year)){
			daysInMonths_m[1] = 29;
		}	

		// A month outside 0 to 11 throws ArrayIndexOutOfBoundsException here; the end instant is
		// midnight at the start of the last day, for example the 29th for month 1 of 2024.
		monthCal.set(year, month, daysInMonths_m[month], 0, 0, 0);
		long monthEndDate = monthCal.getTimeInMillis() / 1000;
		monthEndDate = monthEndDate * 1000;

		return LeaveUtil.getInstance().getBackupTechListSelectQuery(monthStartDate, monthEndDate);
	}

	public String getTitle(ViewContext vc) {
		SDDataManager datamanager = SDDataManager.getInstance();
		return datamanager.getProductName();
	}
}
