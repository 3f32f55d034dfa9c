package com.calvodex.servicedesk.reports.utils;

/**
 * The SQL of the default reports, one implementation for each database (DefaultReports picks it).
 */
public interface DefaultReportsInterface {

	public String getKPIReportsOnTechnician();

	public String getKPIReportsOnGroupAndTechnician();

	public String getKPIReportsOnGroupTechnicianAndPriority();

	public String getCountofRequestCreatedAndCompletedByYearAndMonth();

	public String getClosedWithinRangeByGroup();

	public String getRequestCreatedbyHour();

	public String getRequestCountinStatusByImpact();

	public String getPendingRequestAgeByGroup();

	public String getPendingRequestAgeByCategory();

	public String getPendingRequestAgeByTechnician();

	public String getPendingRequestAgeByPriority();
}
