package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The time of a request's worklogs as the contract billing counts it: a worklog's span split into the
 * operational hours of the request's site, the non-operational hours of its working days, and its
 * weekend and holiday hours (WorkOrderTimerUtil's working hours with and without each override), and
 * where the next worklog of the request starts.
 */
public class BillingTimerUtil
{
	private static BillingTimerUtil timerUtil = null;

	public static synchronized BillingTimerUtil getInstance()
	{
		if (timerUtil == null) {
			timerUtil = new BillingTimerUtil();
		}
		return timerUtil;
	}

	/**
	 * The hours from startTime to endTime: operHours, nonOperHours, weekendHours and holidayHours, in
	 * milliseconds; all 0 for no span (a time of -1, an end before the start).
	 */
	public HashMap getHours(Long workOrderId, Long startTime, Long endTime, Long chargeId) throws Exception
	{
		long oper = 0L, nonOper = 0L, weekend = 0L, holiday = 0L;
		if (startTime != null && endTime != null && startTime >= 0L && endTime > startTime) {
			Long siteId = MSPDeskUtil.getInstance().getSiteForWorkOrder(workOrderId);
			WorkOrderTimerUtil timer = WorkOrderTimerUtil.getInstance();
			oper = timer.getOperationalHours(startTime, endTime, siteId, false, false, false);
			long workingDays = timer.getOperationalHours(startTime, endTime, siteId, true, false, false);
			nonOper = workingDays - oper;
			holiday = timer.getOperationalHours(startTime, endTime, siteId, true, true, false) - workingDays;
			weekend = timer.getOperationalHours(startTime, endTime, siteId, true, false, true) - workingDays;
		}
		HashMap hours = new HashMap();
		hours.put("operHours", oper);
		hours.put("nonOperHours", nonOper);
		hours.put("weekendHours", weekend);
		hours.put("holidayHours", holiday);
		return hours;
	}

	/**
	 * Where the request's next worklog starts: the latest end of its worklogs other than the charge,
	 * else the request's creation.
	 */
	public Long getLastWorkLogTime(Long workOrderId, Long chargeId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
		query.addJoin(new Join("WorkOrderToCharge", "ChargesTable", new String[] {"CHARGEID"}, new String[] {"CHARGEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
		query.addSelectColumn(Column.getColumn("ChargesTable", "*"));
		Criteria crit = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
		if (chargeId != null) {
			crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), chargeId, QueryConstants.NOT_EQUAL));
		}
		query.setCriteria(crit);
		long last = -1L;
		for (Iterator it = DataAccess.get(query).getRows("ChargesTable"); it.hasNext();) {
			Long end = (Long) ((Row) it.next()).get("TS_ENDTIME");
			if (end != null && end > last) {
				last = end;
			}
		}
		if (last >= 0L) {
			return last;
		}
		Row request = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).getFirstRow("WorkOrder");
		return request == null || request.get("CREATEDTIME") == null ? Long.valueOf(0L) : (Long) request.get("CREATEDTIME");
	}

	/** The SLA of the request; null when it has none. */
	public Long getSLAForWorkorder(Long workOrderId) throws Exception
	{
		DataObject request = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		Row row = request.getFirstRow("WorkOrder");
		return row == null ? null : (Long) row.get("SLAID");
	}
}
