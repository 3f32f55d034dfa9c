package com.calvodex.servicedesk.dashboard.query.util;

import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Calendar;

/**
 * The queries of the managed service providers' edition's dashboard widgets (MSPHdDashBoardUtil):
 * the revenue of the requests' contracts (WorkOrderToCost), the worklogs' costs and hours
 * (ChargesTable; a worklog is billable unless NoBillRequestCharges says it is not), the bills of a
 * contract (BillHistory), over the period that the widget's type names (this_week, last_week,
 * this_month, last_month, this_quarter, last_quarter, this_year, last_year). The rows of a year are
 * (year, month, values…), those of any other period (week of the year, values…), as the widgets
 * read them; times are in hours.
 */
public class MSPHdDashBoardQueryUtil
{
	private static MSPHdDashBoardQueryUtil queryUtil = null;

	/** The widgets that rank technicians or services show this many. */
	private static final int TOP_COUNT = 5;

	private static final double HOUR = 3600000d;

	public static synchronized MSPHdDashBoardQueryUtil getInstance()
	{
		if (queryUtil == null)
		{
			queryUtil = new MSPHdDashBoardQueryUtil();
		}
		return queryUtil;
	}

	/** The requests' contract revenue per month or week. */
	public SelectQuery getRevenueSQL(String type) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToCost"));
		Column time = Column.getColumn("WorkOrderToCost", "CREATEDTIME");
		addPeriod(query, time, type);
		query.addSelectColumn(Column.getColumn("WorkOrderToCost", "COST").summation());
		return query;
	}

	/** The worklogs' cost per month or week. */
	public SelectQuery getWorklogCostSQL(String type) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChargesTable"));
		addPeriod(query, Column.getColumn("ChargesTable", "TS_STARTTIME"), type);
		query.addSelectColumn(Column.getColumn("ChargesTable", "TOTAL_CHARGE").summation());
		return query;
	}

	/** The technicians who logged the most hours in the period: (technician, hours). */
	public SelectQuery getTopTechSQL(String type) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChargesTable"));
		Column technician = Column.getColumn("ChargesTable", "TECHNICIANID");
		return getTopHoursSQL(query, technician, type);
	}

	/** The services whose requests took the most hours in the period: (service, hours). */
	public SelectQuery getTopServicesSQL(String type) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChargesTable"));
		query.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("WorkOrderToCharge", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
		return getTopHoursSQL(query, Column.getColumn("WorkOrder", "SERVICEID"), type);
	}

	/** The requests' contract revenue of the period, in whole units: (revenue). */
	public SelectQuery getTotalContractRevenueSQL(String type) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToCost"));
		query.setCriteria(getPeriodCriteria(Column.getColumn("WorkOrderToCost", "CREATEDTIME"), type));
		query.addSelectColumn(Column.createFunction("CAST", Column.getColumn("WorkOrderToCost", "COST").summation(), "BIGINT"));
		return query;
	}

	/** The number of technicians: (count). */
	public SelectQuery getTechAssocSQL(String type) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskCrew"));
		query.addSelectColumn(Column.getColumn("HelpDeskCrew", "TECHNICIANID").count());
		return query;
	}

	/** The billable hours logged in the period, in whole hours: (hours). */
	public SelectQuery getBilledHoursSQL(String type) throws Exception
	{
		SelectQuery query = getWorklogSQL(type);
		query.setCriteria(query.getCriteria().and(getBillableCriteria()));
		query.addSelectColumn(Column.createFunction("CAST", hours(Column.getColumn("ChargesTable", "TIMESPENT").summation()), "BIGINT"));
		return query;
	}

	/** The bills of the contract, by date (BillHistory rows). */
	public SelectQuery getContractRevenueSQL(String contract) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("BillHistory"));
		query.addSelectColumn(Column.getColumn("BillHistory", "*"));
		query.setCriteria(new Criteria(Column.getColumn("BillHistory", "CONTRACTID"), Long.valueOf(contract), QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("BillHistory", "BILLDATE"), true));
		return query;
	}

	/** The billable and non-billable hours per month or week. */
	public SelectQuery getTimeSpentSQL(String type) throws Exception
	{
		SelectQuery query = getWorklogSQL(type);
		addPeriod(query, Column.getColumn("ChargesTable", "TS_STARTTIME"), type);
		addBillableHours(query);
		return query;
	}

	/** The billable and non-billable hours of each technician in the period: (technician, billable, non-billable). */
	public SelectQuery getTechTimeSpentSQL(String type) throws Exception
	{
		SelectQuery query = getWorklogSQL(type);
		Column technician = Column.getColumn("ChargesTable", "TECHNICIANID");
		query.addSelectColumn(technician);
		query.addGroupByColumn(technician);
		addBillableHours(query);
		return query;
	}

	/**
	 * The hours logged on service requests (requests of a catalog template) and on incidents, per
	 * month or week: (period…, hours, is a service request).
	 */
	public SelectQuery getReqSerTimeSpentSQL(String type) throws Exception
	{
		SelectQuery query = getWorklogSQL(type);
		query.addJoin(new Join("WorkOrderToCharge", "WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.INNER_JOIN));
		addPeriod(query, Column.getColumn("ChargesTable", "TS_STARTTIME"), type);
		query.addSelectColumn(hours(Column.getColumn("ChargesTable", "TIMESPENT").summation()));
		CaseExpression serviceRequest = new CaseExpression("ISSERVICEREQUEST");
		serviceRequest.addWhen(new Criteria(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"), Boolean.TRUE, QueryConstants.EQUAL), Boolean.TRUE);
		serviceRequest.elseVal(Boolean.FALSE);
		query.addSelectColumn(serviceRequest);
		query.addGroupByColumn(Column.getColumn(null, "ISSERVICEREQUEST"));
		return query;
	}

	/** The worklogs of requests (ChargesTable, WorkOrderToCharge) started in the period, with whether each is billable. */
	private SelectQuery getWorklogSQL(String type) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChargesTable"));
		query.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("ChargesTable", "NoBillRequestCharges", new String[] {"CHARGEID"}, new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
		query.setCriteria(getPeriodCriteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), type));
		return query;
	}

	/** Billable: no NoBillRequestCharges row, or one that does not say it is not. */
	private Criteria getBillableCriteria()
	{
		Column billable = Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG");
		return new Criteria(billable, null, QueryConstants.EQUAL).or(new Criteria(billable, Boolean.TRUE, QueryConstants.EQUAL));
	}

	/** The sums of the billable and of the non-billable worklogs' hours. */
	private void addBillableHours(SelectQuery query)
	{
		Column timeSpent = Column.getColumn("ChargesTable", "TIMESPENT");
		CaseExpression billable = new CaseExpression("BILLABLETIME");
		billable.addWhen(getBillableCriteria(), timeSpent);
		billable.elseVal(0L);
		CaseExpression nonBillable = new CaseExpression("NONBILLABLETIME");
		nonBillable.addWhen(getBillableCriteria(), 0L);
		nonBillable.elseVal(timeSpent);
		query.addSelectColumn(hours(billable.summation()));
		query.addSelectColumn(hours(nonBillable.summation()));
	}

	/** The hours logged in the period per key (a technician, a service), the most first. */
	private SelectQuery getTopHoursSQL(SelectQuery query, Column key, String type) throws Exception
	{
		Criteria period = getPeriodCriteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), type);
		query.setCriteria(query.getCriteria() == null ? period : query.getCriteria().and(period));
		Column hours = hours(Column.getColumn("ChargesTable", "TIMESPENT").summation());
		query.addSelectColumn(key);
		query.addSelectColumn(hours);
		query.addGroupByColumn(key);
		query.addSortColumn(new SortColumn(hours, false));
		query.setRange(new Range(0, TOP_COUNT));
		return query;
	}

	private Column hours(Column milliseconds)
	{
		return Column.createOperation(Operation.operationType.DIVIDE, milliseconds, HOUR);
	}

	/** The period's columns (year and month, or week of the year) first in the row, grouped by (by their names), of the rows in the period. */
	private void addPeriod(SelectQuery query, Column time, String type) throws Exception
	{
		String[] parts = type.contains("year") ? new String[] {"yyyy", "mm"} : new String[] {"IW"};
		for (String part : parts)
		{
			Column column = Column.createFunction("CAST", Column.createFunction("LONG_TO_DATE", time, part), "INTEGER");
			column.setColumnAlias("PERIOD_" + part);
			query.addSelectColumn(column);
			query.addGroupByColumn(Column.getColumn(null, "PERIOD_" + part));
		}
		Criteria period = getPeriodCriteria(time, type);
		query.setCriteria(query.getCriteria() == null ? period : query.getCriteria().and(period));
	}

	/** The time is in the period: from its start (the week's on the week start day of the settings) to the next one's. */
	private Criteria getPeriodCriteria(Column time, String type) throws Exception
	{
		Calendar from = Calendar.getInstance();
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
		int field;
		int length = 1;
		if (type.contains("week"))
		{
			from.setFirstDayOfWeek(Integer.parseInt(ServiceDeskUtil.getInstance().getWeekStartDay()) + 1);
			from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
			field = Calendar.WEEK_OF_YEAR;
		}
		else if (type.contains("month"))
		{
			from.set(Calendar.DAY_OF_MONTH, 1);
			field = Calendar.MONTH;
		}
		else if (type.contains("quarter"))
		{
			from.set(Calendar.DAY_OF_MONTH, 1);
			from.set(Calendar.MONTH, from.get(Calendar.MONTH) / 3 * 3);
			field = Calendar.MONTH;
			length = 3;
		}
		else
		{
			from.set(Calendar.DAY_OF_YEAR, 1);
			field = Calendar.YEAR;
		}
		if (type.startsWith("last"))
		{
			from.add(field, -length);
		}
		Calendar to = (Calendar) from.clone();
		to.add(field, length);
		return new Criteria(time, from.getTimeInMillis(), QueryConstants.GREATER_EQUAL).and(new Criteria(time, to.getTimeInMillis(), QueryConstants.LESS_THAN));
	}
}
