/*
 * Builds the text of SQL Server report queries over the service-desk request tables and returns
 * each one as a string for the caller to run. Each getter is independent: it assigns a literal to
 * a local variable and returns it, so calls can come in any order and can repeat. Range-bounded
 * queries carry the bare tokens fromDate and toDate where the bounds go. The monthly, hourly and
 * ageing queries turn the CREATEDTIME and COMPLETEDTIME millisecond values into dates themselves.
 * Rows are keyed by technician, group, priority, impact, category or calendar period, with counts,
 * SLA splits and integer percentages as columns.
 */
package com.calvodex.servicedesk.reports.utils;

import java.util.logging.Logger;

/**
 * Implements DefaultReportsInterface using T-SQL functions such as DATEPART, DATEADD, DATEDIFF,
 * GETUTCDATE and NULLIF. Output columns are labelled with single-quoted aliases, which SQL Server
 * accepts as column names.
 */
public class MSSQLDefaultReports implements DefaultReportsInterface {

	String fromDate = null;
	String toDate = null;

	private static Logger logger = Logger.getLogger(MSSQLDefaultReports.class.getName());

	/**
	 * Yields one row per technician who owns at least one request created in the range. Each row
	 * has seven columns: calls created, calls closed, closed within SLA, closed beyond SLA, and
	 * two integer percentages. Every figure is a scalar subquery correlated on the outer
	 * wos0.OWNERID, so each technician's counts are computed on their own. The outer join to
	 * AaaUser only supplies the name and decides which rows appear.
	 */
	@Override
	public String getKPIReportsOnTechnician() {
		// Every subquery, like the outer query, keeps only WorkOrder_Threaded rows whose THD_WOID
		// equals their WORKORDERID. Within SLA means a Closed status with ISOVERDUE '0'; exceeding
		// means ISOVERDUE '1'. Percentages use integer arithmetic: 2 within SLA out of 3 closed
		// gives 2*100/3 = 66. The first CASE divides by the same closed count its guard tests, so
		// a technician with nothing closed gets 0 rather than a divide-by-zero error. The second
		// CASE's divisor filters on STATUSID 3 directly, without StatusDefinition. Grouping by
		// OWNERID as well as first name keeps technicians who share a first name on separate rows.
		String sql = "SELECT au.FIRST_NAME 'Technician'," +
				" (SELECT COUNT(wo4.WORKORDERID) FROM Workorder_Threaded wot4" +
				" INNER JOIN workorder wo4 ON wo4.WORKORDERID=wot4.WORKORDERID" +
				" LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID" +
				"   WHERE (wot4.THD_WOID=wot4.WORKORDERID) AND wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate AND wos4.OWNERID=(wos0.OWNERID)" +
				")" +
				" 'Total Number of calls created'," +
				"(SELECT COUNT(wo.WORKORDERID)" +
				" FROM WorkOrder_Threaded wot INNER JOIN WorkOrder wo ON wot.WORKORDERID=wo.WORKORDERID" +
				" LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID" +
				" LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID " +
				" WHERE " +
				"  std.STATUSNAME = 'Closed' AND (wot.THD_WOID=wot.WORKORDERID) AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)" +
				")" +
				"'Total Closed Calls'," +
				" (SELECT COUNT(wo3.WORKORDERID) " +
				"FROM WorkOrder_Threaded wot3 INNER JOIN WorkOrder wo3 ON wot3.WORKORDERID=wo3.WORKORDERID" +
				" LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID" +
				" LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID " +
				"  WHERE " +
				"  std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '0' AND wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND wot3.THD_WOID=wot3.WORKORDERID  AND wos3.OWNERID=(wos0.OWNERID))" +
				" 'No: of calls Closed within SLA'," +
				" (SELECT COUNT(wo3.WORKORDERID) " +
				" FROM WorkOrder_Threaded wot3 INNER JOIN WorkOrder wo3 ON wot3.WORKORDERID=wo3.WORKORDERID" +
				" LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID" +
				" LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID " +
				"     WHERE " +
				"  std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' AND wot3.THD_WOID=wot3.WORKORDERID  AND wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND wos3.OWNERID=(wos0.OWNERID)" +
				") 'No of calls Closed exceeding SLA'," +
				"CASE " +
				"WHEN " +
				"(SELECT COUNT(wo.WORKORDERID)" +
				" FROM WorkOrder_Threaded wot INNER JOIN WorkOrder wo ON wot.WORKORDERID=wo.WORKORDERID" +
				" LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID" +
				" LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID " +
				" WHERE " +
				"  std.STATUSNAME = 'Closed' AND (wot.THD_WOID=wot.WORKORDERID) AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)" +
				") >0 " +
				"THEN " +
				" (SELECT count(wo.workorderid)" +
				" FROM WorkOrder_Threaded wot INNER JOIN WorkOrder wo ON wot.WORKORDERID=wo.WORKORDERID" +
				" LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID" +
				" LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID " +
				"   WHERE " +
				" ( std.STATUSNAME = 'Closed')" +
				" and wot.THD_WOID=wot.WORKORDERID and wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) and wos.ISOVERDUE = '0' " +
				" ) * 100 / (select count(wo4.workorderid)" +
				" from workorder_threaded wot4 INNER JOIN workorder wo4 on wo4.workorderid=wot4.workorderid" +
				" left join workorderstates wos4 on wos4.workorderid=wo4.workorderid " +
				" LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID " +
				"  WHERE " +
				"(wot4.THD_WOID=wot4.WORKORDERID) and wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) and " +
				" std4.STATUSNAME = 'Closed') " +
				"ELSE " +
				"0 END" +
				" '% of calls created & completed within sla'," +
				" CASE " +
				"WHEN " +
				"(SELECT COUNT(wo.WORKORDERID)" +
				" FROM WorkOrder_Threaded wot INNER JOIN WorkOrder wo ON wot.WORKORDERID=wo.WORKORDERID" +
				" LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID" +
				" LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID" +
				" WHERE " +
				"  std.STATUSNAME = 'Closed' AND (wot.THD_WOID=wot.WORKORDERID) AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)" +
				") >0 " +
				"THEN (SELECT count(wo3.WORKORDERID)  " +
				"FROM WorkOrder_Threaded wot3 INNER JOIN WorkOrder wo3 ON wot3.WORKORDERID=wo3.WORKORDERID" +
				" LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID" +
				" LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID " +
				" WHERE " +
				"  std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' " +
				" and wot3.THD_WOID=wot3.WORKORDERID and wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate and wos3.OWNERID=(wos0.OWNERID)" +
				") * 100" +
				" / (select count(wo4.workorderid) from workorder_threaded wot4 INNER JOIN workorder wo4 on wo4.workorderid=wot4.workorderid" +
				" left join workorderstates wos4 on wos4.workorderid=wo4.workorderid" +
				" WHERE " +
				" wos4.statusid=3" +
				" AND " +
				"(wot4.THD_WOID=wot4.WORKORDERID) and wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID)" +
				") " +
				"ELSE 0 END" +
				" '%of calls  created and completed exceeding SLA'" +
				" FROM WorkOrder_Threaded wot2 INNER JOIN WorkOrder wo2 ON wot2.WORKORDERID=wo2.WORKORDERID" +
				" LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid" +
				" LEFT JOIN AaaUser au ON au.user_id=wos0.ownerid" +
				"  WHERE " +
				"(wot2.THD_WOID=wot2.WORKORDERID)  AND wos0.OWNERID IS NOT NULL  and wo2.CREATEDTIME >= fromDate AND wo2.CREATEDTIME <= toDate and au.FIRST_NAME is not null  GROUP BY au.first_name,wos0.OWNERID";
		// The string goes back exactly as written, with fromDate and toDate still present as bare
		// identifiers; this method substitutes nothing for them.
		return sql;
	}

	/**
	 * Per technician-and-group form of the KPI query, giving one row per owner and queue pair with
	 * the same seven columns. Each count subquery is correlated on both wos0.OWNERID and
	 * woq2.QUEUEID. None of these subqueries uses WorkOrder_Threaded, so every work order linked
	 * to the queue is counted, with no THD_WOID condition.
	 */
	@Override
	public String getKPIReportsOnGroupAndTechnician() {
		// Both percentage guards test the owner's closed count across all queues, while the
		// divisors count only the current queue. The guard can therefore pass with a zero divisor.
		// For example, a technician with 4 closed requests in queue A and none in queue B still
		// reaches THEN on the B row. NULLIF(divisor,0) turns that zero into NULL, so the division
		// yields NULL instead of an error. A non-zero divisor gives integer division, e.g. 3*100/4
		// = 75. The outer WHERE needs a non-null first name and queue name, so requests without a
		// queue produce no row.
		String sql = "SELECT au.FIRST_NAME 'Technician'," +
				" qd2.QUEUENAME \"Group\"," +
				"  (SELECT COUNT(wo4.WORKORDERID) FROM workorder wo4" +
				"  LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID " +
				"  LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID WHERE " +
				" wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate AND wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID)" +
				")" +
				" 'Total Number of calls created'," +
				"(SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo" +
				"   LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID " +
				"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID " +
				"LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID" +
				"   WHERE " +
				"  std.STATUSNAME = 'Closed' AND  wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID)" +
				" )" +
				"'Total Closed Calls'," +
				" (SELECT COUNT(wo3.WORKORDERID) FROM WorkOrder wo3" +
				" LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID" +
				" LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID" +
				" LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID " +
				"   WHERE " +
				"  std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '0' AND wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND" +
				"  wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)" +
				")" +
				" 'No: of calls Closed within SLA'," +
				" (SELECT COUNT(wo3.WORKORDERID) " +
				" FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID " +
				"LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID " +
				" LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID " +
				"   WHERE " +
				"  std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' AND  wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)" +
				") 'No of calls Closed exceeding SLA'," +
				"CASE WHEN" +
				" (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo " +
				" LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID " +
				"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID " +
				" WHERE " +
				"  std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)" +
				") >0 THEN " +
				" (SELECT count(wo.workorderid) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID" +
				" LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID " +
				" LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID" +
				"    WHERE " +
				" ( std.STATUSNAME = 'Closed') and " +
				"wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID)" +
				" " +
				" and wos.ISOVERDUE = '0' " +
				" ) * 100 / NULLIF((select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid" +
				" " +
				" LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID " +
				"LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID " +
				"    WHERE " +
				"wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID) and" +
				"  std4.STATUSNAME = 'Closed'),0)" +
				" ELSE 0 END" +
				" '% of calls created & completed within sla'," +
				" CASE WHEN" +
				" (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID " +
				"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE " +
				"  std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)" +
				") >0 THEN" +
				" (SELECT count(wo3.WORKORDERID)  " +
				"FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID " +
				"LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID " +
				"LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID" +
				"     WHERE " +
				"  std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' " +
				" and wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate and wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)" +
				") * 100 / NULLIF" +
				"((select count(wo4.workorderid)" +
				" from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID" +
				"     WHERE " +
				" wos4.statusid=3 " +
				"AND " +
				" wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID))" +
				",0) ELSE 0 END" +
				" '%of calls  created and completed exceeding SLA'" +
				" FROM WorkOrder wo2 " +
				" LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid" +
				" LEFT JOIN AaaUser au ON au.user_id=wos0.ownerid " +
				" LEFT JOIN WorkOrder_Queue woq2 ON wo2.WORKORDERID=woq2.WORKORDERID LEFT JOIN QueueDefinition qd2 ON woq2.QUEUEID=qd2.QUEUEID " +
				"  WHERE" +
				"  wos0.OWNERID IS NOT NULL " +
				" and wo2.CREATEDTIME >= fromDate AND wo2.CREATEDTIME <= toDate and au.FIRST_NAME is not null and qd2.QUEUENAME is not null " +
				" GROUP BY qd2.QUEUENAME ,au.first_name,wos0.OWNERID, woq2.QUEUEID";
		return sql;
	}

	/**
	 * Yields one row per queue and priority pair that has requests created in the range. Columns
	 * are the inbound count, the completed count, SLA violated and not-violated counts, and two
	 * integer percentages taken over the completed count.
	 */
	@Override
	public String getKPIReportsOnGroupTechnicianAndPriority(){

		// InboundTable filters on CREATEDTIME, but the completed and SLA subqueries filter on
		// COMPLETEDTIME. A request created before the range but completed inside it therefore
		// counts as completed without counting as inbound. InboundTable drives the rows, so a pair
		// with completions but no inbound requests is not shown. The other tables join on QUEUEID
		// and PRIORITYID by equality, so a pair missing from them, or with a NULL key, gets NULL
		// counts. NULL then carries through the percentage. The RIGHT JOIN keeps inbound pairs
		// with no matching QueueDefinition row, giving them a NULL group name. Example: 3 violated
		// of 7 completed gives 300/7 = 42.
		String sql					=	"SELECT QueueDefinition.QUEUENAME 'Group',PriorityDefinition.PRIORITYNAME 'Priority', InboundTable.INBOUND 'Inbound',CompletedTable.COMPLETED 'Completed', SlaViolatedTable.SLA_VIOLATED 'SLA Violated Count' ,( (SlaViolatedTable.SLA_VIOLATED*100)/CompletedTable.COMPLETED )  'SLA Violated %' ,SlaNotViolatedTable.SLA_NOT_VIOLATED 'SLA Not Violated',( (SlaNotViolatedTable.SLA_NOT_VIOLATED*100)/CompletedTable.COMPLETED )  '% SLA Not Violated' " +
				"  FROM QueueDefinition " +
				" RIGHT JOIN ( SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) 'INBOUND' FROM WorkOrder " +
				" LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID" +
				" WHERE " +
				" WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID" +
				" ) AS InboundTable ON InboundTable.QUEUEID = QueueDefinition.QUEUEID " +
				"LEFT JOIN( SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) 'COMPLETED' FROM WorkOrder " +
				"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID " +
				"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID " +
				"WHERE" +
				" WorkOrder.COMPLETEDTIME >= fromDate AND WorkOrder.COMPLETEDTIME <= toDate GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID " +
				") AS CompletedTable ON InboundTable.QUEUEID = CompletedTable.QUEUEID AND InboundTable.PRIORITYID = CompletedTable.PRIORITYID " +
				"LEFT JOIN ( SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) 'SLA_VIOLATED' FROM WorkOrder " +
				"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID " +
				"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID " +
				"WHERE " +
				"WorkOrder.COMPLETEDTIME >= fromDate AND WorkOrder.COMPLETEDTIME <= toDate  AND" +
				"  WorkOrderStates.ISOVERDUE = 1 GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID ) AS SlaViolatedTable ON InboundTable.QUEUEID = SlaViolatedTable.QUEUEID " +
				" AND InboundTable.PRIORITYID = SlaViolatedTable.PRIORITYID " +
				"LEFT JOIN (SELECT WorkOrder_Queue.QUEUEID," +
				"WorkOrderStates.PRIORITYID," +
				"COUNT(WorkOrder.WORKORDERID)" +
				" 'SLA_NOT_VIOLATED' FROM WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID" +
				" LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID " +
				"WHERE " +
				" WorkOrder.COMPLETEDTIME >= fromDate AND WorkOrder.COMPLETEDTIME <= toDate AND WorkOrderStates.ISOVERDUE = 0 GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID )" +
				" AS SlaNotViolatedTable ON InboundTable.QUEUEID = SlaNotViolatedTable.QUEUEID AND InboundTable.PRIORITYID = SlaNotViolatedTable.PRIORITYID LEFT JOIN PriorityDefinition ON InboundTable.PRIORITYID = PriorityDefinition.PRIORITYID " +
				"\n" +
				"ORDER BY InboundTable.QUEUEID, InboundTable.PRIORITYID";

		return sql;

	}
	/**
	 * Yields, for each year and month in which requests were created during the past year, the
	 * number created and the number completed in that same month.
	 */
	@Override
	public String getCountofRequestCreatedAndCompletedByYearAndMonth(){

		// CREATEDTIME/1000 turns milliseconds into whole seconds, which DATEADD adds to
		// 1970-01-01. datediff(s, GETUTCDATE(), getdate()) then adds the server's current UTC
		// offset to every timestamp. For example, 86,400,000 ms becomes 1970-01-02 00:00, or 01:00
		// on a server one hour ahead. Completed is a correlated subquery that matches
		// COMPLETEDTIME's year and month to the group's and skips COMPLETEDTIME 0. It is not
		// bounded by the one-year WHERE, which compares without the offset. A month with
		// completions but no creations has no row. ORDER BY 1,2 sorts by year, then month number.
		String sql					=	"select DATEPART(yy,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) Year, " +
				"DATEPART(m,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) " +
				" 'Month' ," +
				" count(wo.workorderid) 'created'," +
				"(SELECT count(workorderid) from workorder wo_comp where wo_comp.completedtime>0 and " +
				"DATEPART(yy,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo_comp.COMPLETEDTIME/1000),'1970-01-01 00:00:00'))" +
				"=DATEPART(yy,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) AND " +
				" DATEPART(mm,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo_comp.COMPLETEDTIME/1000),'1970-01-01 00:00:00'))" +
				"= DATEPART(mm,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')))" +
				" 'Completed' FROM" +
				" workorder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID" +
				" where DATEADD(s,wo.CREATEDTIME/1000,'01-01-1970') > DATEADD(year,-1,GETDATE()) " +
				" group by DATEPART(yy,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')),DATEPART(mm,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) \n" +
				"ORDER BY 1,2";
		return sql;

	}

	/**
	 * Yields one row per queue name for requests created in the range that have a COMPLETEDTIME.
	 * Each row counts those requests in twelve duration bands, from up to one hour to over 45
	 * days, plus a Total of those with a positive duration.
	 */
	@Override
	public String getClosedWithinRangeByGroup(){
		// Duration is COMPLETEDTIME minus CREATEDTIME in milliseconds, divided by 3,600,000 for
		// hours or 86,400,000 for days. The *1.0 makes the divisor decimal so fractions survive:
		// 5,400,000 ms is 1.5 h and lands in '1-4 hrs', where integer division would give 1 and '<
		// 1 hr'. Bands are open below and closed above, and the hour bands meet the day bands at
		// 24 h. Each positive duration therefore falls in exactly one band, and the bands add up
		// to Total. Zero or negative durations appear in no column. Requests without a queue form
		// a NULL group, which ORDER BY 1 asc puts first.
		String sql						=	 "SELECT  QueueDefinition.QUEUENAME 'Group',  sum(CASE WHEN  (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME) > 0 THEN 1 ELSE 0 END) 'Total',  sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0))> 0 AND  ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 1 THEN 1 ELSE 0 END) '< 1 hr',  sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 1 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 4  THEN 1 ELSE 0 END ) '1-4 hrs', sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 4 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 8  THEN 1 ELSE 0 END ) '4-8 hrs', sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 8 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 12  THEN 1 ELSE 0 END ) '8-12 hrs', sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 12 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 24  THEN 1 ELSE 0 END ) '12-24 hrs', sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 24 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 2  THEN 1 ELSE 0 END ) '1-2 days', sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 2 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 5  THEN 1 ELSE 0 END ) '2-5 days', sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 5 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 10  THEN 1 ELSE 0 END ) '5-10 days', sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 10 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 20  THEN 1 ELSE 0 END ) '10-20 days', sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 20 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 30  THEN 1 ELSE 0 END ) '20-30 days', sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 30 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 45  THEN 1 ELSE 0 END ) '30-45 days', sum(CASE WHEN  ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) >45 THEN 1 ELSE 0 END) '45+ days' FROM WorkOrder    " +
				" LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID  " +
				"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID   " +
				"LEFT JOIN QueueDefinition ON WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID  " +
				"WHERE  WorkOrder.COMPLETEDTIME>0 AND WorkOrder.CREATEDTIME >=fromDate   " +
				"AND  WorkOrder.CREATEDTIME <=toDate  " +
				"GROUP BY QueueDefinition.QUEUENAME \n" +
				"ORDER BY 1 asc";
		return sql;

	}

	/**
	 * Counts requests per month name in eight three-hour bands of creation hour. Times are shifted
	 * by the same server UTC offset as the monthly query. Grouping uses DATENAME(mm), the month's
	 * name alone, so the same month of different years merges into one row. There is no date
	 * filter, so every workorder row is counted, and with no ORDER BY the row order is left to the
	 * server.
	 */
	@Override
	public String getRequestCreatedbyHour(){
		// DATEPART(hh) yields 0 to 23, and each band takes hours above its lower bound up to and
		// including its upper one, except the first, which also takes hour 0. Hour 3 is therefore
		// counted under '0:00 to 3:00 hrs'.
		String sql						=	 "select DATENAME(mm,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) 'Month'," +
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>=0 " +
				"AND  DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 3 THEN 1 ELSE 0 END) '0:00 to 3:00 hrs'," +
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>3 " +
				"AND  DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 6 THEN 1 ELSE 0 END) '3:00 to 6:00 hrs'," +
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>6 " +
				"AND  DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 9 THEN 1 ELSE 0 END) '6:00 to 9:00 hrs'," +
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>9 " +
				"AND  DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 12 " +
				"THEN 1 ELSE 0 END) '9:00 to 12:00 hrs'," +
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>12 " +
				"AND  DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 15 " +
				"THEN 1 ELSE 0 END) '12:00 to 15:00 hrs'," +
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>15 " +
				"AND  DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 18 THEN 1 ELSE 0 END) '15:00 to 18:00 hrs'," +
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>18 " +
				"AND  DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 21 " +
				"THEN 1 ELSE 0 END) '18:00 to 21:00 hrs'," +
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>21 " +
				"AND  DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 24 " +
				"THEN 1 ELSE 0 END) '21:00 to 24:00 hrs' " +
				"from workorder wo group by DATENAME(mm,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) ";
		return sql;

	}

	/**
	 * Yields one row per impact value among requests created in the range, split by status class.
	 * Closed counts states whose StatusDefinition has ISPENDING 0. Open has ISPENDING 1 and
	 * STATUSSTOPCLOCK 0. On Hold has ISPENDING 1 and STATUSSTOPCLOCK 1. Resolved matches the
	 * status name 'Resolved'. Awaiting User Response matches NOTIFICATIONSTATUS 'TECH_REPLY'.
	 * Closed, Open and On Hold cannot overlap, since their flag tests exclude one another.
	 */
	@Override
	public String getRequestCountinStatusByImpact(){
		// Every subquery filters on CREATEDTIME and joins back on IMPACTID alone. An impact with
		// no requests in a class therefore shows NULL there, not 0, and any percentage built on a
		// NULL count is NULL. Percentages use integer division: 5 closed of 8 created gives 500/8
		// = 62 for 'Closed %'. The SLA counts take every request created in the range, whatever
		// its status. Rows sort by IMPACTID, and requests without an impact group under NULL.
		String sql					=	"SELECT ImpactDefinition.NAME 'Impact',InProgressTable.INPROGRESS 'Open',OnHoldTable.ONHOLD 'On Hold',ResolvedTable.RESOLVED 'Resolved',    CompletedTable.COMPLETED 'Closed',PendingTable.PENDINGRESPONSE 'Awaiting User Response',    InboundTable.INBOUND 'TotalCount',    " +
				"( (CompletedTable.COMPLETED*100)/InboundTable.INBOUND)  'Closed %',SlaViolatedTable.SLA_VIOLATED 'SLA Violated Count' ,( (SlaViolatedTable.SLA_VIOLATED*100)/CompletedTable.COMPLETED )  'SLA Violated %' ,SlaNotViolatedTable.SLA_NOT_VIOLATED 'SLA Not Violated',( (SlaNotViolatedTable.SLA_NOT_VIOLATED*100)/CompletedTable.COMPLETED )  '% SLA Not Violated'      " +
				"FROM ImpactDefinition  " +
				"RIGHT JOIN ( " +
				"SELECT  WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'INBOUND' " +
				"FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  " +
				"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate " +
				"GROUP BY  WorkOrderStates.IMPACTID ) AS InboundTable ON  InboundTable.IMPACTID = ImpactDefinition.IMPACTID " +
				"LEFT JOIN( " +
				"SELECT  WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'COMPLETED' " +
				"FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID " +
				"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND STATUSDEFINITION.ISPENDING=0 " +
				"GROUP BY WorkOrderStates.IMPACTID ) AS CompletedTable ON InboundTable.IMPACTID = CompletedTable.IMPACTID " +
				"LEFT JOIN( " +
				"SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'INPROGRESS' " +
				"FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID " +
				"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND STATUSDEFINITION.ISPENDING=1 AND STATUSDEFINITION.STATUSSTOPCLOCK=0 " +
				"GROUP BY WorkOrderStates.IMPACTID ) AS InProgressTable ON InboundTable.IMPACTID = InProgressTable.IMPACTID " +
				"LEFT JOIN( " +
				"SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'ONHOLD' " +
				"FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID " +
				"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND STATUSDEFINITION.ISPENDING=1 AND STATUSDEFINITION.STATUSSTOPCLOCK=1 " +
				"GROUP BY WorkOrderStates.IMPACTID ) AS OnHoldTable ON InboundTable.IMPACTID = OnHoldTable.IMPACTID " +
				"LEFT JOIN( " +
				"SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'RESOLVED' " +
				"FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID " +
				"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND STATUSDEFINITION.STATUSNAME = 'Resolved' " +
				"GROUP BY WorkOrderStates.IMPACTID ) AS ResolvedTable ON InboundTable.IMPACTID = ResolvedTable.IMPACTID " +
				"LEFT JOIN( " +
				"SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'PENDINGRESPONSE' " +
				"FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID " +
				" WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND WorkOrderStates.NOTIFICATIONSTATUS='TECH_REPLY' " +
				"GROUP BY WorkOrderStates.IMPACTID ) AS PendingTable ON InboundTable.IMPACTID = PendingTable.IMPACTID " +
				"LEFT JOIN(" +
				"SELECT WorkOrderStates.IMPACTID," +
				"COUNT(WorkOrder.WORKORDERID) 'SLA_VIOLATED' " +
				"FROM WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID " +
				"WHERE " +
				"WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND " +
				"WorkOrderStates.ISOVERDUE = 1 GROUP BY WorkOrderStates.IMPACTID ) AS SlaViolatedTable ON InboundTable.IMPACTID = SlaViolatedTable.IMPACTID " +
				"LEFT JOIN(SELECT WorkOrderStates.IMPACTID," +
				"COUNT(WorkOrder.WORKORDERID) 'SLA_NOT_VIOLATED' FROM WorkOrder " +
				"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID " +
				"WHERE " +
				"WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND " +
				"WorkOrderStates.ISOVERDUE = 0 " +
				"GROUP BY WorkOrderStates.IMPACTID ) AS SlaNotViolatedTable ON InboundTable.IMPACTID = SlaNotViolatedTable.IMPACTID " +
				"\n" +
				"ORDER BY  InboundTable.IMPACTID ";
		// As in the other getters, the text is returned unchanged, and the ORDER BY follows a
		// newline joined into the string.
		return sql;
	}

	/**
	 * Ages every request whose current STATUSID belongs to a StatusDefinition row with ISPENDING
	 * 1, grouped by queue name. There is no date range filter, so the report reflects the current
	 * pending backlog.
	 */
	@Override
	public String getPendingRequestAgeByGroup(){
		// Age is DATEDIFF(day, creation, getDate()), which counts midnights crossed rather than
		// full 24-hour spans. A request created at 23:00 and checked at 01:00 the next day is 1
		// day old. Creation is CREATEDTIME/1000 seconds after 1970, with no UTC offset added. The
		// bands 0–2, 3–5, 6–10, 11–15, 16–30 and over 30 days are disjoint and cover every
		// whole-day count. For requests with a CREATEDTIME they therefore add up to 'Total Pending
		// Count'. COUNT ignores the NULL from ELSE NULL. Unqueued requests form a NULL-named
		// group, sorted first.
		String sql					=	"SELECT QUEUEDEFINITION.QUEUENAME,COUNT(WORKORDER.WORKORDERID) 'Total Pending Count',COUNT(CASE WHEN DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 2 THEN 1 ELSE NULL END) '0 - 2 Days',COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 5 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 2 THEN 1 ELSE NULL END) '2 - 5 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 10 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 5 THEN 1 ELSE NULL END) '5 - 10 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 15 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 10 THEN 1 ELSE NULL END) '10 - 15 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 30 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 15 THEN 1 ELSE NULL END) '15 - 30 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 30 THEN 1 ELSE NULL END) 'More than 30 Days' FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID LEFT JOIN WORKORDER_QUEUE ON WORKORDER.WORKORDERID = WORKORDER_QUEUE.WORKORDERID LEFT JOIN QUEUEDEFINITION ON WORKORDER_QUEUE.QUEUEID=QUEUEDEFINITION.QUEUEID WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=1) GROUP BY QUEUEDEFINITION.QUEUENAME \n" +
				"ORDER BY QUEUEDEFINITION.QUEUENAME";
		return sql;
	}

	/**
	 * Uses the same pending filter and age bands as the queue version, grouped by category. The
	 * category is reached through WORKORDERSTATES.CATEGORYID, not through the work order itself.
	 */
	@Override
	public String getPendingRequestAgeByCategory(){
		// Grouping is by CATEGORYNAME, not CATEGORYID, so category rows sharing a name merge into
		// one line. Requests with no matching CATEGORYDEFINITION row fall into a NULL-named row,
		// which sorts first.
		String sql					= 	"SELECT CATEGORYDEFINITION.CATEGORYNAME,COUNT(WORKORDER.WORKORDERID) 'Total Pending Count',COUNT(CASE WHEN DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 2 THEN 1 ELSE NULL END) '0 - 2 Days',COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 5 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 2 THEN 1 ELSE NULL END) '2 - 5 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 10 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 5 THEN 1 ELSE NULL END) '5 - 10 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 15 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 10 THEN 1 ELSE NULL END) '10 - 15 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 30 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 15 THEN 1 ELSE NULL END) '15 - 30 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 30 THEN 1 ELSE NULL END) 'More than 30 Days' FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID LEFT JOIN CATEGORYDEFINITION ON WORKORDERSTATES.CATEGORYID=CATEGORYDEFINITION.CATEGORYID WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=1) GROUP BY CATEGORYDEFINITION.CATEGORYNAME \n" +
				"ORDER BY CATEGORYDEFINITION.CATEGORYNAME";
		return sql;
	}

	/**
	 * Uses the same pending filter and age bands, grouped by the owning technician through
	 * WORKORDERSTATES.OWNERID = AAAUSER.USER_ID.
	 */
	@Override
	public String getPendingRequestAgeByTechnician(){
		// Grouping is by FIRST_NAME alone, unlike the KPI queries that also group by OWNERID, so
		// technicians who share a first name are added together here. Unassigned requests, or
		// owners with no AAAUSER row, form a NULL-named row.
		String sql					=	"SELECT AAAUSER.FIRST_NAME,COUNT(WORKORDER.WORKORDERID) 'Total Pending Count',COUNT(CASE WHEN DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 2 THEN 1 ELSE NULL END) '0 - 2 Days',COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 5 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 2 THEN 1 ELSE NULL END) '2 - 5 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 10 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 5 THEN 1 ELSE NULL END) '5 - 10 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 15 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 10 THEN 1 ELSE NULL END) '10 - 15 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 30 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 15 THEN 1 ELSE NULL END) '15 - 30 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 30 THEN 1 ELSE NULL END) 'More than 30 Days' FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID LEFT JOIN AAAUSER ON WORKORDERSTATES.OWNERID=AAAUSER.USER_ID WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=1) GROUP BY AAAUSER.FIRST_NAME \n" +
				"ORDER BY AAAUSER.FIRST_NAME";
		return sql;
	}

	/**
	 * Uses the same pending filter and age bands, grouped by priority through
	 * WORKORDERSTATES.PRIORITYID.
	 */
	@Override
	public String getPendingRequestAgeByPriority(){
		// Rows are grouped and sorted by PRIORITYNAME, so the order is alphabetical by name, not
		// by PRIORITYID. Requests with no priority, or an unmatched PRIORITYID, are counted
		// together in a NULL-named row that sorts first.
		String sql					=	"SELECT PRIORITYDEFINITION.PRIORITYNAME,COUNT(WORKORDER.WORKORDERID) 'Total Pending Count',COUNT(CASE WHEN DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 2 THEN 1 ELSE NULL END) '0 - 2 Days',COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 5 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 2 THEN 1 ELSE NULL END) '2 - 5 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 10 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 5 THEN 1 ELSE NULL END) '5 - 10 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 15 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 10 THEN 1 ELSE NULL END) '10 - 15 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 30 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 15 THEN 1 ELSE NULL END) '15 - 30 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 30 THEN 1 ELSE NULL END) 'More than 30 Days' FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID LEFT JOIN PRIORITYDEFINITION ON WORKORDERSTATES.PRIORITYID=PRIORITYDEFINITION.PRIORITYID WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=1) GROUP BY PRIORITYDEFINITION.PRIORITYNAME \n" +
				"ORDER BY PRIORITYDEFINITION.PRIORITYNAME";
		return sql;
	}
}
