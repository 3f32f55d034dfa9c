/*
 * Builds SQL Server report queries over service-desk work orders and returns each one as a fixed
 * string; no method runs a query, reads input or depends on another method, so they can be called
 * in any order. Most reports follow one pattern. Epoch-millisecond CREATEDTIME or COMPLETEDTIME
 * values are converted to dates or compared as numbers, and work orders are joined to their state
 * row and then to status, queue, priority, impact, category or user tables. Counts are then taken
 * per group, often in duration or age buckets. Several queries contain the bare words fromDate and
 * toDate where the range bounds belong, and those words stay in the returned text as written.
 */
package com.calvodex.servicedesk.reports.utils;

import java.util.logging.Logger;

/**
 * Each method overrides the interface and returns T-SQL text; the dialect shows in DATEPART,
 * DATENAME, DATEADD, DATEDIFF, GETUTCDATE, getdate and the single-quoted column aliases that
 * become report headings.
 */
public class MSSQLDefaultReports implements DefaultReportsInterface {
	
	String fromDate = null;
	String toDate = null;

	private static Logger logger = Logger.getLogger(MSSQLDefaultReports.class.getName());

	
	/**
	 * Returns one row per technician with calls created, calls closed, calls closed within SLA and
	 * calls closed past SLA, plus two percentages. The outer query only decides which technicians
	 * appear: owners of at least one work order created in the range who have a non-null first
	 * name. Every column is a correlated subquery that recounts work orders for that row's owner,
	 * wos0.OWNERID, over the same creation range.
	 */
	@Override
	public String getKPIReportsOnTechnician(){
		// Closed means the status named Closed; within SLA is ISOVERDUE '0' and past SLA is
		// ISOVERDUE '1'. The first percentage divides closed-within-SLA by all closed calls using
		// integer COUNT values, so 2 of 3 gives 200 / 3 = 66. When the technician has no closed
		// calls, the CASE returns 0 instead. The second percentage is guarded by the same count of
		// calls closed by name, but its divisor picks state rows by status id rather than by
		// status name.
		String sqlString="SELECT au.FIRST_NAME 'Technician', "+
				"(SELECT COUNT(wo4.WORKORDERID) "+
				"FROM workorder wo4 "+
				"LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID   "+ 
				"WHERE  wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate AND wos4.OWNERID=(wos0.OWNERID)) 'Total Number of calls created',"+
				"(SELECT COUNT(wo.WORKORDERID) "+
				"FROM  WorkOrder wo "+
				"LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "+
				"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "+
				" WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID))'Total Closed Calls',"+
				" (SELECT COUNT(wo3.WORKORDERID) FROM  WorkOrder wo3 "+
				"LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "+
				"LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID  "+
				" WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '0' AND wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate  "+
				"AND wos3.OWNERID=(wos0.OWNERID)) 'No: of calls Closed within SLA', "+
				"(SELECT COUNT(wo3.WORKORDERID)  FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "+
				"LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID "+
				"     WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1'  AND wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate "+
				"AND wos3.OWNERID=(wos0.OWNERID)) 'No of calls Closed exceeding SLA',"+
				"CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "+
				"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "+
				" WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)) >0 "+
				"THEN  (SELECT count(wo.workorderid) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "+
				"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "+ 
				"   WHERE  ( std.STATUSNAME = 'Closed') and wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) and "+
				"wos.ISOVERDUE = '0'  ) * 100 / (select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid  "+
				"LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID   WHERE wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate "+
				"and wos4.OWNERID=(wos0.OWNERID) and  std4.STATUSNAME = 'Closed') "+
				"ELSE 0 END '% of calls created & completed within sla', "+
				"CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "+
				"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate "+
				"AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)) >0 THEN (SELECT count(wo3.WORKORDERID)  FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 "+
				"ON wo3.WORKORDERID=wos3.WORKORDERID LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID  WHERE   std3.STATUSNAME = 'Closed'  "+
				"AND wos3.ISOVERDUE = '1'  and wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate "+
				"and wos3.OWNERID=(wos0.OWNERID)) * 100 / (select count(wo4.workorderid) "+
				"from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid "+
				"WHERE  wos4.statusid=3 and wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID)) ELSE 0 END '%of calls  created and completed exceeding SLA' "+
				"FROM WorkOrder wo2 LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid "+
				"LEFT JOIN AaaUser au ON au.user_id=wos0.ownerid  WHERE wos0.OWNERID IS NOT NULL  "+
				"and wo2.CREATEDTIME >= fromDate AND wo2.CREATEDTIME <= toDate and au.FIRST_NAME is not null  GROUP BY au.first_name,wos0.OWNERID";
		// Grouping by both first name and owner id keeps two technicians who share a first name on
		// separate rows.
		return sqlString;
	}
	
	/**
	 * Gives the same counts as the per-technician report, split further by queue. The outer query
	 * joins WorkOrder_Queue and QueueDefinition and drops rows without a queue name. Each subquery
	 * adds woq.QUEUEID = woq2.QUEUEID, so it counts only that technician's calls in that one
	 * queue. For example, 1 call within SLA out of 4 closed gives 100 / 4 = 25.
	 */
	@Override
	public String getKPIReportsOnGroupAndTechnician() {
		// The CASE guards and the divisors both count the technician's closed calls in this
		// queue, so a queue without any gives 0. NULLIF(...,0) keeps a zero divisor from raising
		// a divide-by-zero error.
		String sqlString="SELECT au.FIRST_NAME 'Technician', qd2.QUEUENAME \"Group\",  "+
				"(SELECT COUNT(wo4.WORKORDERID) FROM workorder wo4  "+
				"LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID   "+ 
				"LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID "+
				"LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID "+
				"WHERE  wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate AND wos4.OWNERID=(wos0.OWNERID) "+
				"AND woq4.QUEUEID=(woq2.QUEUEID)) 'Total Number of calls created',"+
				"(SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo   "+
				"LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "+
				"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "+
				"LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID "+
				"LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID   "+
				"WHERE   std.STATUSNAME = 'Closed' AND  wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)"+
				" AND woq.QUEUEID=(woq2.QUEUEID) )'Total Closed Calls', (SELECT COUNT(wo3.WORKORDERID) FROM WorkOrder wo3 "+
				"LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "+
				"LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID "+
				"LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "+
				"LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID    "+
				"WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '0' AND wo3.CREATEDTIME >= fromDate "+
				"AND wo3.CREATEDTIME <= toDate AND  wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) 'No: of calls Closed within SLA', "+
				"(SELECT COUNT(wo3.WORKORDERID)  FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "+
				"LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID  "+ 
				"LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "+
				"LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID    "+
				"WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' AND "+ 
				" wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) "+
				"'No of calls Closed exceeding SLA',"+
				"CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo  LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "+
				"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID WHERE "+  
				"  std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID)) >0 THEN  "+
				"(SELECT count(wo.workorderid) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "+
				"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  "+
				"LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID "+
				"LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID    "+
				"WHERE  ( std.STATUSNAME = 'Closed') and wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate "+
				"AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID)  and "+ 
				"wos.ISOVERDUE = '0'  ) * 100 / NULLIF((select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 "+
				"on wos4.workorderid=wo4.workorderid  LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID "+
				"LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID "+
				"LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID     "+
				"WHERE wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) "+
				"AND woq4.QUEUEID=(woq2.QUEUEID) and  std4.STATUSNAME = 'Closed'),0) "+
				"ELSE 0 END '% of calls created & completed within sla', "+
				"CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo "+
				"LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID WHERE "+  
				"  std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID)) >0 "+
				"THEN (SELECT count(wo3.WORKORDERID)  FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "+
				"LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID "+
				"LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "+
				"LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID     "+
				"WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1'  and wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate "+
				"and wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) * 100 / NULLIF((select count(wo4.workorderid) from workorder wo4 "+
				"left join workorderstates wos4 on wos4.workorderid=wo4.workorderid LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID " +
				"LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID     " +
				"WHERE  wos4.statusid=3 AND  wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate "+
				"and wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID)),0) ELSE 0 END '%of calls  created and completed exceeding SLA' "+
				"FROM WorkOrder wo2  LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid "+
				"LEFT JOIN AaaUser au ON au.user_id=wos0.ownerid  LEFT JOIN WorkOrder_Queue woq2 ON wo2.WORKORDERID=woq2.WORKORDERID "+
				"LEFT JOIN QueueDefinition qd2 ON woq2.QUEUEID=qd2.QUEUEID   WHERE  wos0.OWNERID IS NOT NULL  "+
				"and wo2.CREATEDTIME >= fromDate AND wo2.CREATEDTIME <= toDate and au.FIRST_NAME is not null and qd2.QUEUENAME is not null  "+
				"GROUP BY qd2.QUEUENAME ,au.first_name,wos0.OWNERID, woq2.QUEUEID";
		// A technician working in three queues yields three rows. A work order linked to several
		// queue rows is counted once under each queue it joins.
		return sqlString;
	}

	/**
	 * Reports per queue and priority. Inbound counts work orders created in the range, while
	 * completed, violated and not-violated count work orders whose COMPLETEDTIME falls in the
	 * range, so one row can mix two different sets of work orders. InboundTable drives the rows
	 * through the RIGHT JOIN. The other derived tables attach by matching both queue id and
	 * priority id, and give NULL where nothing matched.
	 */
	@Override
	public String getKPIReportsOnGroupTechnicianAndPriority() {
		// The percentages divide by CompletedTable.COMPLETED using integer COUNT values, so 3
		// violated out of 8 completed gives 300 / 8 = 37; a NULL completed count makes the
		// percentage NULL. A work order with no queue row still lands in InboundTable with a NULL
		// queue id. Because NULL never equals NULL in a join condition, that row's group name and
		// all its other counts stay NULL.
		String sqlString="SELECT QueueDefinition.QUEUENAME 'Group',PriorityDefinition.PRIORITYNAME 'Priority', InboundTable.INBOUND 'Inbound',CompletedTable.COMPLETED 'Completed', "+
				"SlaViolatedTable.SLA_VIOLATED 'SLA Violated Count' ,( (SlaViolatedTable.SLA_VIOLATED*100)/CompletedTable.COMPLETED )  'SLA Violated %' ,SlaNotViolatedTable.SLA_NOT_VIOLATED 'SLA Not Violated',"+
				"( (SlaNotViolatedTable.SLA_NOT_VIOLATED*100)/CompletedTable.COMPLETED )  '% SLA Not Violated'   "+
				"FROM QueueDefinition  "+ 
				"RIGHT JOIN ( "+
				"SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) 'INBOUND' "+
				"FROM WorkOrder  "+
				"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "+
				"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID "+
				"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID "+ 
				") AS InboundTable ON InboundTable.QUEUEID = QueueDefinition.QUEUEID "+
				"LEFT JOIN( SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) 'COMPLETED' "+
				"FROM WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "+
				"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID "+
				"WHERE WorkOrder.COMPLETEDTIME >= fromDate AND WorkOrder.COMPLETEDTIME <= toDate GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID "+
				") AS CompletedTable ON InboundTable.QUEUEID = CompletedTable.QUEUEID AND InboundTable.PRIORITYID = CompletedTable.PRIORITYID "+
				"LEFT JOIN ( SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) 'SLA_VIOLATED' "+
				"FROM WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "+
				"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID "+
				"WHERE WorkOrder.COMPLETEDTIME >= fromDate AND WorkOrder.COMPLETEDTIME <= toDate "+ 
				" AND  WorkOrderStates.ISOVERDUE = 1 GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID "+
				") AS SlaViolatedTable ON InboundTable.QUEUEID = SlaViolatedTable.QUEUEID  AND InboundTable.PRIORITYID = SlaViolatedTable.PRIORITYID "+
				"LEFT JOIN (SELECT WorkOrder_Queue.QUEUEID,WorkOrderStates.PRIORITYID,COUNT(WorkOrder.WORKORDERID) 'SLA_NOT_VIOLATED' "+ 
				"FROM WorkOrder "+
				"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "+
				"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID "+
				"WHERE  WorkOrder.COMPLETEDTIME >= fromDate AND WorkOrder.COMPLETEDTIME <= toDate "+
				"AND WorkOrderStates.ISOVERDUE = 0 GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID "+
				") AS SlaNotViolatedTable ON InboundTable.QUEUEID = SlaNotViolatedTable.QUEUEID AND InboundTable.PRIORITYID = SlaNotViolatedTable.PRIORITYID "+
				"LEFT JOIN PriorityDefinition ON InboundTable.PRIORITYID = PriorityDefinition.PRIORITYID "+
				"\nORDER BY InboundTable.QUEUEID, InboundTable.PRIORITYID";
		// Rows are ordered by queue id and then priority id, not by the displayed names.
		return sqlString;
	}

	/**
	 * Counts, for each local year and month in roughly the last twelve months, how many work
	 * orders were created and how many were completed. Times are stored as milliseconds since
	 * 1970-01-01, so each is divided by 1000 and added as seconds to that date. The result is then
	 * shifted by datediff(s, GETUTCDATE(), getdate()), the server's current offset from UTC. For
	 * example, with an offset of 19800 seconds, a CREATEDTIME of 86400000 becomes 86400 + 19800
	 * seconds after the epoch, which is 1970-01-02 05:30.
	 */
	@Override
	public String getCountofRequestCreatedAndCompletedByYearAndMonth() {
		// The Completed column is a correlated subquery over the whole workorder table. It counts
		// every work order with COMPLETEDTIME above 0 whose local completion year and month equal
		// the group's creation year and month, and it is not bound by the one-year filter on the
		// outer rows. A month with completions but no creations has no row at all. The datepart
		// names m and mm both mean month, so the selected Month matches the grouped expression.
		String sqlString="select DATEPART(yy,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) Year, "+
				"DATEPART(m,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))  'Month' , "+
				"count(wo.workorderid) 'created',"+
				"(SELECT count(workorderid) from workorder wo_comp where wo_comp.completedtime>0 "+		
				"and DATEPART(yy,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo_comp.COMPLETEDTIME/1000),'1970-01-01 00:00:00'))=DATEPART(yy,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) "+
				"AND  DATEPART(mm,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo_comp.COMPLETEDTIME/1000),'1970-01-01 00:00:00'))= DATEPART(mm,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))) "+
				"'Completed' "+
				"FROM workorder wo "+
				"LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "+
				"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "+
				"where DATEADD(s,wo.CREATEDTIME/1000,'01-01-1970') > DATEADD(year,-1,GETDATE())  "+
				"group by DATEPART(yy,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')),DATEPART(mm,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) "+
				"\nORDER BY 1,2";
		// The one-year cut-off in the WHERE clause converts CREATEDTIME without the UTC-offset
		// shift used in the grouped columns. ORDER BY 1,2 sorts by the numeric year and then by
		// month number.
		return sqlString;
	}

	/**
	 * Counts completed work orders created in the range, per queue name, bucketed by the time from
	 * creation to completion. The millisecond difference is divided by 3600000.0 to get hours, or
	 * by 86400000.0 to get days. The * 1.0 makes the division decimal, so 5400000 ms is 1.5 hours
	 * and falls in '1-4 hrs'; with integer division it would truncate to 1 and land in '< 1 hr'.
	 */
	@Override
	public String getClosedWithinRangeByGroup() {
		// Each bucket excludes its lower bound and includes its upper bound: exactly 1 hour counts
		// as '< 1 hr' and exactly 4 hours as '1-4 hrs'. The '1-2 days' bucket tests for more than
		// 24 hours and at most 2 days, which bridges the hour and day units; 3 days, or 259200000
		// ms, gives 3.0 and lands in '2-5 days'. A work order completed at the exact time it was
		// created has a zero difference and counts in no column, not even Total.
		String sqlString="SELECT  QueueDefinition.QUEUENAME 'Group',  "+
				"sum(CASE WHEN  (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME) > 0 THEN 1 ELSE 0 END) 'Total',  "+ 
				"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0))> 0 AND  ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 1 THEN 1 ELSE 0 END) '< 1 hr',  "+
				"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 1 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 4  THEN 1 ELSE 0 END ) '1-4 hrs', "+
				"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 4 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 8  THEN 1 ELSE 0 END ) '4-8 hrs', "+ 
				"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 8 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 12  THEN 1 ELSE 0 END ) '8-12 hrs', "+
				"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 12 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 24  THEN 1 ELSE 0 END ) '12-24 hrs', "+
				"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 24 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 2  THEN 1 ELSE 0 END ) '1-2 days', "+
				"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 2 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 5  THEN 1 ELSE 0 END ) '2-5 days', "+
				"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 5 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 10  THEN 1 ELSE 0 END ) '5-10 days', "+
				"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 10 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 20  THEN 1 ELSE 0 END ) '10-20 days', "+
				"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 20 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 30  THEN 1 ELSE 0 END ) '20-30 days', "+
				"sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 30 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 45  THEN 1 ELSE 0 END ) '30-45 days', "+
				"sum(CASE WHEN  ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) >45 THEN 1 ELSE 0 END) '45+ days' "+
				"FROM WorkOrder     "+
				"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID  "+ 
				"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID   "+
				"LEFT JOIN QueueDefinition ON WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID  "+
				"WHERE  WorkOrder.COMPLETEDTIME>0 AND WorkOrder.CREATEDTIME >=fromDate   "+ 
				"AND  WorkOrder.CREATEDTIME <=toDate  GROUP BY QueueDefinition.QUEUENAME "+
				"\nORDER BY 1 asc";
		// Work orders with no queue share one NULL group row, which ORDER BY 1 asc puts first
		// because SQL Server sorts NULL lowest.
		return sqlString;
	}

	/**
	 * Counts work orders per local month name, split into three-hour bands of local creation hour,
	 * using the same epoch and UTC-offset conversion as the year-and-month report. There is no
	 * date filter, and the grouping is by DATENAME month alone, so every March in the table,
	 * whatever its year, adds to the same row.
	 */
	@Override
	public String getRequestCreatedbyHour() {
		// DATEPART(hh, ...) yields 0 to 23. The first band includes hours 0 through 3, and each
		// later band takes the next three hours, excluding its lower bound. A work order created
		// at 03:45 has hour 3 and counts in '0:00 to 3:00 hrs'; one created at 04:10 counts in
		// '3:00 to 6:00 hrs'. The last band, above 21 and up to 24, can only receive hours 22 and
		// 23.
		String sqlString="select DATENAME(mm,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) 'Month',"+
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>=0 AND  "+
				"DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 3 THEN 1 ELSE 0 END) '0:00 to 3:00 hrs',"+
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>3 AND  "+
				"DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 6 THEN 1 ELSE 0 END) '3:00 to 6:00 hrs',"+
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>6 AND  "+
				"DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 9 THEN 1 ELSE 0 END) '6:00 to 9:00 hrs',"+
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>9 AND  "+
				"DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 12 THEN 1 ELSE 0 END) '9:00 to 12:00 hrs',"+
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>12 AND  "+
				"DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 15 THEN 1 ELSE 0 END) '12:00 to 15:00 hrs',"+
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>15 AND  "+
				"DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 18 THEN 1 ELSE 0 END) '15:00 to 18:00 hrs',"+
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>18 AND  "+
				"DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 21 THEN 1 ELSE 0 END) '18:00 to 21:00 hrs',"+
				"sum(CASE WHEN DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00'))>21 AND  "+
				"DATEPART(hh,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) <= 24 THEN 1 ELSE 0 END) '21:00 to 24:00 hrs' "+
				"from workorder wo group by DATENAME(mm,dateadd(s,datediff(s,GETUTCDATE() ,getdate()) + (wo.CREATEDTIME/1000),'1970-01-01 00:00:00')) ";
		// There is no ORDER BY, so the month rows come back in whatever order the server produces.
		return sqlString;
	}

	/**
	 * Summarises work orders created in the range per impact: totals, a count per status family,
	 * and SLA counts with percentages. InboundTable, the count of all created work orders per
	 * IMPACTID, drives the rows through the RIGHT JOIN. Every other derived table is a separate
	 * count over the same range that attaches by IMPACTID and leaves NULL where it has no match.
	 */
	@Override
	public String getRequestCountinStatusByImpact() {
		// Closed counts statuses with ISPENDING 0. Open needs ISPENDING 1 with STATUSSTOPCLOCK 0,
		// and On Hold needs ISPENDING 1 with STATUSSTOPCLOCK 1. Resolved matches on the status
		// name. Awaiting User Response counts NOTIFICATIONSTATUS TECH_REPLY whatever the status,
		// so it can overlap the other columns. Percentages use integer COUNT values, so 7 closed
		// out of 9 inbound gives 700 / 9 = 77. SLA counts here filter on CREATEDTIME across all
		// statuses, whereas the group-and-priority report filters on COMPLETEDTIME.
		String sqlString="SELECT ImpactDefinition.NAME 'Impact',InProgressTable.INPROGRESS 'Open',OnHoldTable.ONHOLD 'On Hold',ResolvedTable.RESOLVED 'Resolved',    "+
				"CompletedTable.COMPLETED 'Closed',PendingTable.PENDINGRESPONSE 'Awaiting User Response',    "+
				"InboundTable.INBOUND 'TotalCount',    ( (CompletedTable.COMPLETED*100)/InboundTable.INBOUND)  'Closed %',"+
				"SlaViolatedTable.SLA_VIOLATED 'SLA Violated Count' ,( (SlaViolatedTable.SLA_VIOLATED*100)/CompletedTable.COMPLETED )  "+
				"'SLA Violated %' ,SlaNotViolatedTable.SLA_NOT_VIOLATED 'SLA Not Violated',( (SlaNotViolatedTable.SLA_NOT_VIOLATED*100)/CompletedTable.COMPLETED )  "+
				"'% SLA Not Violated'      FROM ImpactDefinition  RIGHT JOIN ( SELECT  WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'INBOUND' FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "+
				"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate GROUP BY  WorkOrderStates.IMPACTID "+
				") AS InboundTable ON  InboundTable.IMPACTID = ImpactDefinition.IMPACTID "+
				"LEFT JOIN( SELECT  WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'COMPLETED' FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "+
				"LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID WHERE  WorkOrder.CREATEDTIME >= fromDate AND "+
				"WorkOrder.CREATEDTIME <= toDate AND STATUSDEFINITION.ISPENDING=0 GROUP BY WorkOrderStates.IMPACTID "+
				") AS CompletedTable ON InboundTable.IMPACTID = CompletedTable.IMPACTID "+
				"LEFT JOIN( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'INPROGRESS' FROM WorkOrder  LEFT JOIN WorkOrderStates "+
				"ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "+
				"LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "+
				"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND STATUSDEFINITION.ISPENDING=1 AND "+
				"STATUSDEFINITION.STATUSSTOPCLOCK=0 GROUP BY WorkOrderStates.IMPACTID "+
				") AS InProgressTable ON InboundTable.IMPACTID = InProgressTable.IMPACTID "+
				"LEFT JOIN( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'ONHOLD' FROM WorkOrder  LEFT JOIN WorkOrderStates "+
				"ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "+
				"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND STATUSDEFINITION.ISPENDING=1 AND STATUSDEFINITION.STATUSSTOPCLOCK=1 "+ 
				"GROUP BY WorkOrderStates.IMPACTID "+
				") AS OnHoldTable ON InboundTable.IMPACTID = OnHoldTable.IMPACTID "+
				"LEFT JOIN( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'RESOLVED' FROM WorkOrder  LEFT JOIN WorkOrderStates "+
				"ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "+
				"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND STATUSDEFINITION.STATUSNAME = 'Resolved' "+ 
				"GROUP BY WorkOrderStates.IMPACTID ) AS ResolvedTable ON InboundTable.IMPACTID = ResolvedTable.IMPACTID "+
				"LEFT JOIN( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'PENDINGRESPONSE' FROM WorkOrder  LEFT JOIN WorkOrderStates "+
				"ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "+
				"WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND WorkOrderStates.NOTIFICATIONSTATUS='TECH_REPLY' "+ 
				"GROUP BY WorkOrderStates.IMPACTID ) AS PendingTable ON InboundTable.IMPACTID = PendingTable.IMPACTID "+
				"LEFT JOIN(SELECT WorkOrderStates.IMPACTID,COUNT(WorkOrder.WORKORDERID) 'SLA_VIOLATED' FROM WorkOrder "+
				"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID WHERE WorkOrder.CREATEDTIME >= fromDate "+
				"AND WorkOrder.CREATEDTIME <= toDate AND WorkOrderStates.ISOVERDUE = 1 GROUP BY WorkOrderStates.IMPACTID "+
				") AS SlaViolatedTable ON InboundTable.IMPACTID = SlaViolatedTable.IMPACTID "+
				"LEFT JOIN(SELECT WorkOrderStates.IMPACTID,COUNT(WorkOrder.WORKORDERID) 'SLA_NOT_VIOLATED' FROM WorkOrder LEFT JOIN WorkOrderStates "+
				"ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID WHERE WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate "+ 
				"AND WorkOrderStates.ISOVERDUE = 0 GROUP BY WorkOrderStates.IMPACTID "+
				") AS SlaNotViolatedTable ON InboundTable.IMPACTID = SlaNotViolatedTable.IMPACTID "+ 
				"\nORDER BY  InboundTable.IMPACTID ";
		// Work orders without an impact form one row with a NULL name, and all its other columns
		// stay NULL because the joins compare IMPACTID with = and NULL never matches NULL. Rows
		// are ordered by impact id.
		return sqlString;
				
	}

	/**
	 * Counts work orders that are still pending, meaning their status has ISPENDING 1, per queue
	 * name, with age buckets measured from creation to now. The INNER JOIN drops work orders that
	 * have no WORKORDERSTATES row. The STATUSDEFINITION join adds no filter, since the status test
	 * runs through the IN subquery.
	 */
	@Override
	public String getPendingRequestAgeByGroup() {
		// Age is DATEDIFF(day, ...), which counts midnight boundaries crossed, so a work order
		// created late yesterday is 1 day old. Creation time becomes a date as seconds after
		// 1970-01-01 with no UTC shift and is then compared with local getDate(). COUNT over CASE
		// ... ELSE NULL counts only the matching rows, because COUNT skips NULL. The first bucket
		// covers 0 to 2 days inclusive; each later bucket excludes its lower bound and includes
		// its upper bound. So 4 days and exactly 5 days both count in '2 - 5 Days', and 31 days
		// counts in 'More than 30 Days'.
		String sqlString="SELECT QUEUEDEFINITION.QUEUENAME,COUNT(WORKORDER.WORKORDERID) 'Total Pending Count',"+
				"COUNT(CASE WHEN DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 2 THEN 1 ELSE NULL END) '0 - 2 Days',"+
				"COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 5 and "+
				"DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 2 THEN 1 ELSE NULL END) '2 - 5 Days', "+
				"COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 10 and "+
				"DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 5 THEN 1 ELSE NULL END) '5 - 10 Days', "+
				"COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 15 and "+
				"DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 10 THEN 1 ELSE NULL END) '10 - 15 Days', "+
				"COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 30 and "+
				"DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 15 THEN 1 ELSE NULL END) '15 - 30 Days', "+
				"COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 30 THEN 1 ELSE NULL END) 'More than 30 Days' "+
				"FROM WORKORDER "+
				"INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID "+
				"LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID "+
				"LEFT JOIN WORKORDER_QUEUE ON WORKORDER.WORKORDERID = WORKORDER_QUEUE.WORKORDERID "+
				"LEFT JOIN QUEUEDEFINITION ON WORKORDER_QUEUE.QUEUEID=QUEUEDEFINITION.QUEUEID "+
				"WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=1)"+
				" GROUP BY QUEUEDEFINITION.QUEUENAME "+
				"\nORDER BY QUEUEDEFINITION.QUEUENAME";
		// Work orders with no queue fall into a NULL QUEUENAME row, and a work order on several
		// queues is counted under each of them.
		return sqlString;
	}

	/**
	 * Uses the same pending-age buckets as the per-queue report, grouped instead by the category
	 * on the work order's state row. Work orders without a category collect in a NULL CATEGORYNAME
	 * row.
	 */
	@Override
	public String getPendingRequestAgeByCategory() {
		// The bucket expressions are identical across all four pending-age reports, so the reports
		// stay comparable only if a change to the bands is made in each of them.
		String sqlString="SELECT CATEGORYDEFINITION.CATEGORYNAME,COUNT(WORKORDER.WORKORDERID) 'Total Pending Count',"+
				"COUNT(CASE WHEN DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 2 THEN 1 ELSE NULL END) '0 - 2 Days',"+
				"COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 5 and "+
				"DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 2 THEN 1 ELSE NULL END) '2 - 5 Days', "+
				"COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 10 and "+
				"DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 5 THEN 1 ELSE NULL END) '5 - 10 Days', "+
				"COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 15 and "+
				"DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 10 THEN 1 ELSE NULL END) '10 - 15 Days', "+
				"COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 30 and "+
				"DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 15 THEN 1 ELSE NULL END) '15 - 30 Days', "+
				"COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 30 THEN 1 ELSE NULL END) 'More than 30 Days' "+
				"FROM WORKORDER "+
				"INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID "+
				"LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID "+
				"LEFT JOIN CATEGORYDEFINITION ON WORKORDERSTATES.CATEGORYID=CATEGORYDEFINITION.CATEGORYID "+
				"WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=1) GROUP BY CATEGORYDEFINITION.CATEGORYNAME "+
				"\nORDER BY CATEGORYDEFINITION.CATEGORYNAME";
		return sqlString;
	}

	/**
	 * Uses the same pending-age buckets, grouped by the first name of the owner on the state row.
	 * Grouping is by FIRST_NAME alone, unlike the KPI reports that also group by owner id. Two
	 * owners who share a first name are therefore merged into one row, and unassigned work orders
	 * form a NULL row.
	 */
	@Override
	public String getPendingRequestAgeByTechnician() {
		String sqlString="SELECT AAAUSER.FIRST_NAME,COUNT(WORKORDER.WORKORDERID) 'Total Pending Count',COUNT(CASE WHEN DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 2 THEN 1 ELSE NULL END) "+
				"'0 - 2 Days',COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 5 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, "+
				"'01-01-1970 00:00:00'), getDate()) > 2 THEN 1 ELSE NULL END) '2 - 5 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 10 and "+
				"DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 5 THEN 1 ELSE NULL END) '5 - 10 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 15 and "+
				"DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 10 THEN 1 ELSE NULL END) '10 - 15 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), "+
				"getDate()) <= 30 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 15 THEN 1 ELSE NULL END) '15 - 30 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), "+
				"getDate()) > 30 THEN 1 ELSE NULL END) 'More than 30 Days' FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID "+
				"LEFT JOIN AAAUSER ON WORKORDERSTATES.OWNERID=AAAUSER.USER_ID WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=1) GROUP BY AAAUSER.FIRST_NAME \nORDER BY AAAUSER.FIRST_NAME";
		return sqlString;
	}

	/**
	 * Uses the same pending-age buckets, grouped by priority name through PRIORITYID on the state
	 * row and sorted by name. Pending work orders without a priority are counted under a NULL
	 * name.
	 */
	@Override 
	public String getPendingRequestAgeByPriority() {
		String sqlString="SELECT PRIORITYDEFINITION.PRIORITYNAME,COUNT(WORKORDER.WORKORDERID) 'Total Pending Count',COUNT(CASE WHEN DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 2 THEN 1 ELSE NULL END) "+
				"'0 - 2 Days',COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 5 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), "+
				"getDate()) > 2 THEN 1 ELSE NULL END) '2 - 5 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 10 and "+
				"DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 5 THEN 1 ELSE NULL END) '5 - 10 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), "+
				"getDate()) <= 15 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 10 THEN 1 ELSE NULL END) '10 - 15 Days', COUNT(CASE when DATEDIFF(day, "+
				"DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) <= 30 and DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 15 THEN 1 ELSE NULL END) "+
				"'15 - 30 Days', COUNT(CASE when DATEDIFF(day, DATEADD(s, WORKORDER.CREATEDTIME/1000, '01-01-1970 00:00:00'), getDate()) > 30 THEN 1 ELSE NULL END) 'More than 30 Days' FROM WORKORDER INNER JOIN "+
				"WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID LEFT JOIN "+
				"PRIORITYDEFINITION ON WORKORDERSTATES.PRIORITYID=PRIORITYDEFINITION.PRIORITYID WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=1) "+
				"GROUP BY PRIORITYDEFINITION.PRIORITYNAME \nORDER BY PRIORITYDEFINITION.PRIORITYNAME";
		return sqlString;
	}	

	
}
