/*
 * Produces MySQL query text for service-desk reports behind DefaultReportsInterface, with one
 * method per report. Each method returns a fixed string literal and reads no instance state, so
 * calls may come in any order and repeated calls give equal strings. The three KPI queries, the
 * closed-within-range query and the status-by-impact query hold the bare tokens fromDate and
 * toDate, which the caller has to replace before execution. The monthly, hourly and pending-age
 * queries hold no tokens. They are bounded by the current date, cover every work order, or select
 * by pending status. Rows are keyed by technician, group, priority, impact, category or month.
 */
package com.calvodex.servicedesk.reports.utils;

import java.util.logging.Logger;

/**
 * Builds MySQL-dialect report queries as plain strings. No method here opens a connection or runs
 * a statement. Every timestamp column is read as epoch milliseconds, which is why each conversion
 * divides by 1000 before FROM_UNIXTIME.
 */
public class MYSQLDefaultReports implements DefaultReportsInterface{
       
    /**
     * Starts as null, and no method here assigns it. Every method builds its SQL from literals
     * alone, so the fromDate token inside several query strings is SQL text, not this field's
     * value.
     */
    String fromDate=null;
    /**
     * Works like fromDate: it is null at construction, no method here writes it, and it is not the
     * source of the toDate token inside the query strings.
     */
    String toDate=null;
    /**
     * Held statically, so every instance shares one Logger. java.util.logging hands back the same
     * Logger object for repeated getLogger calls with this class name while that logger is
     * referenced.
     */
    private static Logger logger = Logger.getLogger(MYSQLDefaultReports.class.getName());//This will generate logs with class name

	/**
	 * Method that get the KPI Reports on Technician
	 * @return
	 */
	
	@Override
	public String getKPIReportsOnTechnician() {
		
		// The words fromDate and toDate stay in the SQL as bare tokens that bound CREATEDTIME
		// inclusively at both ends. This method puts no values in them, so they have to be
		// replaced by millisecond values before MySQL can run the text.
		String sqlString ="SELECT au.FIRST_NAME 'Technician', "
				+ "(SELECT COUNT(wo4.WORKORDERID) FROM workorder wo4 LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID   "
				+ "WHERE  wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate AND wos4.OWNERID=(wos0.OWNERID)) 'Total Number of calls created',"
				+ "(SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
				+ "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  WHERE   std.STATUSNAME = 'Closed' "
				+ "AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID))'Total Closed Calls', "
				+ "(SELECT COUNT(wo3.WORKORDERID) FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
				+ "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID   WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '0' "
				+ "AND wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND wos3.OWNERID=(wos0.OWNERID)) 'No: of calls Closed within SLA', "
				+ "(SELECT COUNT(wo3.WORKORDERID)  FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
				+ "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID      WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1'  "
				+ "AND wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND wos3.OWNERID=(wos0.OWNERID)) 'No of calls Closed exceeding SLA',"
				+ "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
				+ "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate "
				+ "AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)) >0 THEN  (SELECT count(wo.workorderid) FROM WorkOrder wo "
				+ "LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID    "
				+ "WHERE  ( std.STATUSNAME = 'Closed') and wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) "
				+ "and wos.ISOVERDUE = '0'  ) * 100 / (select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 "
				+ "on wos4.workorderid=wo4.workorderid  LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID   WHERE wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) "
				+ "and  std4.STATUSNAME = 'Closed') ELSE 0 END '% of calls created & completed within sla', "
				+ "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
				+ "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE   std.STATUSNAME = 'Closed' "
				+ "AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)) >0 THEN (SELECT count(wo3.WORKORDERID)  "
				+ "FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID  "
				+ "WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1'  and wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate and wos3.OWNERID=(wos0.OWNERID)) "
				+ "* 100 / (select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid WHERE  wos4.statusid=3 "
				+ "AND wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID)) ELSE 0 END '%of calls  created and completed exceeding SLA' "
				+ "FROM WorkOrder wo2 "
				
				+ "LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid "
				+ "LEFT JOIN AaaUser au ON au.user_id=wos0.ownerid  WHERE wos0.OWNERID IS NOT NULL  and wo2.CREATEDTIME >= fromDate AND wo2.CREATEDTIME <= toDate and au.FIRST_NAME is not null  GROUP BY au.first_name,wos0.OWNERID";
		
		
		// The outer FROM joins each work order to its WorkOrderStates row and to its owner in
		// AaaUser. It drops rows with no owner or no FIRST_NAME, then groups on FIRST_NAME plus
		// OWNERID, so two technicians with the same first name still get separate rows. Every
		// column is a scalar subquery correlated on wos0.OWNERID that repeats the same date
		// bounds. Each percentage sits behind a CASE that returns 0 when the owner has no Closed
		// calls, which keeps the divisor from being zero. Example: 8 Closed calls, 6 of them with
		// ISOVERDUE '0', gives 6 * 100 / 8 = 75.0000 in the within-SLA column.
		return sqlString;	
	}

	/**
	 * Method that get the KPI Reports on Group and Technician
	 * @return
	 */
	
	@Override
	public String getKPIReportsOnGroupAndTechnician() {
		
		// This report has the same columns as the technician report, but each count is correlated
		// on both wos0.OWNERID and woq2.QUEUEID, so a technician working in two groups gets one
		// row per group.
		String sqlString = "SELECT au.FIRST_NAME 'Technician', qd2.QUEUENAME 'Group', "
			    + " (SELECT COUNT(wo4.WORKORDERID) FROM workorder wo4 LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID   "
			    + "LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID "
			    + "WHERE wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate AND wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID)) 'Total Number of calls created',"
			    + "(SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
			    + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID "
			    + "LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID   WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate "
			    + "AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID) )'Total Closed Calls', "
			    + "(SELECT COUNT(wo3.WORKORDERID) FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
			    + "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "
			    + "LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID    WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '0' "
			    + "AND wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND  wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) 'No: of calls Closed within SLA', "
			    + "(SELECT COUNT(wo3.WORKORDERID)  FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
			    + "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID  LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "
			    + "LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID    WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' AND  "
			    + "wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) 'No of calls Closed exceeding SLA',"
			    + "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
			    + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID  WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate "
			    + "AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID)) >0 THEN  (SELECT count(wo.workorderid) FROM WorkOrder wo "
			    + "LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  "
			    + "LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID    "
			    + "WHERE  ( std.STATUSNAME = 'Closed') and wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID)  "
			    + "and wos.ISOVERDUE = '0'  ) * 100 / (select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid  "
			    + "LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID "
			    + "LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID     WHERE wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) "
			    + "AND woq4.QUEUEID=(woq2.QUEUEID) and  std4.STATUSNAME = 'Closed') ELSE 0 END '% of calls created & completed within sla', "
			    + "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
			    + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate "
			    + "AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID)) >0 THEN (SELECT count(wo3.WORKORDERID)  FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
			    + "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID LEFT JOIN QueueDefinition qd3 "
			    + "ON woq3.QUEUEID=qd3.QUEUEID     WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1'  and wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate "
			    + "and wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) * 100 / (select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 "
			    + "on wos4.workorderid=wo4.workorderid LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID LEFT JOIN QueueDefinition qd4 "
			    + "ON woq4.QUEUEID=qd4.QUEUEID     WHERE  wos4.statusid=3 and wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) "
			    + "AND woq4.QUEUEID=(woq2.QUEUEID)) ELSE 0 END '%of calls  created and completed "
			    + "exceeding SLA' "
			    + "FROM WorkOrder wo2 "
			    + "LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid "
			    + "LEFT JOIN AaaUser au ON au.user_id=wos0.ownerid  "
			    + "LEFT JOIN WorkOrder_Queue woq2 ON wo2.WORKORDERID=woq2.WORKORDERID "
			    + "LEFT JOIN QueueDefinition qd2 ON woq2.QUEUEID=qd2.QUEUEID   "
			    + "WHERE wos0.OWNERID IS NOT NULL  and wo2.CREATEDTIME >= fromDate AND wo2.CREATEDTIME <= toDate and au.FIRST_NAME is not null and qd2.QUEUENAME is not null  GROUP BY qd2.QUEUENAME ,au.first_name,wos0.OWNERID, woq2.QUEUEID";
		

		
		
		// Adds WorkOrder_Queue and QueueDefinition to the outer join and requires a QUEUENAME, so
		// a work order with no group appears in the technician report but not in this one.
		// Grouping on QUEUEID next to QUEUENAME, and on OWNERID next to FIRST_NAME, keeps rows
		// apart when names repeat. Example: a technician has 10 Closed calls in group A, 7 within
		// SLA, and 4 Closed in group B, 1 within SLA. The report shows two rows, with 70.0000 and
		// 25.0000 in the within-SLA percentage column. If a work order has two WorkOrder_Queue
		// links, it is counted under each group.
		return sqlString;	
	}

	/**
	 * Method that get the KPI Reports on Group,Technician and Priority
	 * @return
	 */
	
	@Override
	public String getKPIReportsOnGroupTechnicianAndPriority() {
		// Rows here are keyed by group and priority, and the technician plays no part. Every count
		// is correlated on wos0.PRIORITYID and woq2.QUEUEID only.
		String sqlString = "SELECT qd2.QUEUENAME 'Group',priorityDef.PRIORITYNAME 'Priority', "
			    + " (SELECT COUNT(wo4.WORKORDERID) FROM workorder wo4 LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID   "
			    + "LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID "
			    + "WHERE  wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate AND wos4.PRIORITYID=(wos0.PRIORITYID) AND woq4.QUEUEID=(woq2.QUEUEID)) 'Total Number of calls created',"
			    + "(SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
			    + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID "
			    + "LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID   WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate "
			    + "AND wo.CREATEDTIME <= toDate AND wos.PRIORITYID=(wos0.PRIORITYID) AND woq.QUEUEID=(woq2.QUEUEID) )'Total Closed Calls', "
			    + "(SELECT COUNT(wo3.WORKORDERID) FROM  WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
			    + "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "
			    + "LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID    WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '0' "
			    + "AND wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate  AND wos3.PRIORITYID=(wos0.PRIORITYID) AND woq3.QUEUEID=(woq2.QUEUEID)) 'No: of calls Closed within SLA', "
			    + "(SELECT COUNT(wo3.WORKORDERID)  FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
			    + "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID  LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "
			    + "LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID    WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' AND  "
			    + "wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND wos3.PRIORITYID=(wos0.PRIORITYID) AND woq3.QUEUEID=(woq2.QUEUEID)) 'No of calls Closed exceeding SLA',"
			    + "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
			    + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate "
			    + "AND wo.CREATEDTIME <= toDate AND wos.PRIORITYID=(wos0.PRIORITYID)) >0 THEN  (SELECT count(wo.workorderid) FROM WorkOrder wo "
			    + "LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  "
			    + "LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID    "
			    + "WHERE  ( std.STATUSNAME = 'Closed') and wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.PRIORITYID=(wos0.PRIORITYID) AND woq.QUEUEID=(woq2.QUEUEID)  "
			    + "and wos.ISOVERDUE = '0'  ) * 100 / (select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid  "
			    + "LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID "
			    + "LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID     WHERE wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.PRIORITYID=(wos0.PRIORITYID) "
			    + "AND woq4.QUEUEID=(woq2.QUEUEID) and  std4.STATUSNAME = 'Closed') ELSE 0 END '% of calls created & completed within sla', "
			    + "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM  WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
			    + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate "
			    + "AND wos.PRIORITYID=(wos0.PRIORITYID)) >0 THEN (SELECT count(wo3.WORKORDERID)  FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
			    + "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID LEFT JOIN QueueDefinition qd3 "
			    + "ON woq3.QUEUEID=qd3.QUEUEID     WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1'  and wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate "
			    + "and wos3.PRIORITYID=(wos0.PRIORITYID) AND woq3.QUEUEID=(woq2.QUEUEID)) * 100 / (select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 "
			    + "on wos4.workorderid=wo4.workorderid LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID LEFT JOIN QueueDefinition qd4 "
			    + "ON woq4.QUEUEID=qd4.QUEUEID     WHERE  wos4.statusid=3 AND  wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.PRIORITYID=(wos0.PRIORITYID) "
			    + "AND woq4.QUEUEID=(woq2.QUEUEID)) ELSE 0 END '%of calls  created and completed "
			    + "exceeding SLA' "
			    + "FROM WorkOrder wo2 "
			    + "LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid "
			    + "LEFT JOIN PRIORITYDEFINITION priorityDef  ON priorityDef.PRIORITYID=wos0.PRIORITYID  "
			    + "LEFT JOIN WorkOrder_Queue woq2 ON wo2.WORKORDERID=woq2.WORKORDERID "
			    + "LEFT JOIN QueueDefinition qd2 ON woq2.QUEUEID=qd2.QUEUEID   "
			    + "WHERE wos0.PRIORITYID IS NOT NULL  and wo2.CREATEDTIME >= fromDate AND wo2.CREATEDTIME <= toDate and priorityDef.PRIORITYNAME is not null and qd2.QUEUENAME is not null  "
			    + "GROUP BY qd2.QUEUENAME ,priorityDef.PRIORITYNAME,wos0.PRIORITYID, woq2.QUEUEID \n"
			    + "ORDER BY qd2.QUEUENAME ,priorityDef.PRIORITYNAME";
		
		
		// Rows come from WorkOrder joined to its priority and its group. Only rows with both a
		// PRIORITYNAME and a QUEUENAME are kept, and they are grouped by those names and their
		// ids. ORDER BY sorts on group name, then on priority name as text, so priorities appear
		// alphabetically rather than by PRIORITYID. The \n before ORDER BY is only whitespace to
		// MySQL. Example: group Network with priority High has 5 Closed calls, 4 of them within
		// SLA. The row shows Total Closed Calls 5 and 4 * 100 / 5 = 80.0000 in the within-SLA
		// percentage column.
		return sqlString;
	}
	
	
	/**
	 * Method that get the Count of Request Created And Completed By Year and Month
	 * @return
	 */
	@Override
	public String getCountofRequestCreatedAndCompletedByYearAndMonth() {
		// This query covers a rolling window. A work order counts only if it was created after
		// midnight of today's date minus one year, so the first month in the result is usually
		// partial.
		String sqlString = "select YEAR(FROM_UNIXTIME(wo.CREATEDTIME/1000)) Year, monthname(from_unixtime(wo.CREATEDTIME/1000))  'Month' , count(wo.workorderid) 'created'," + 
				"(SELECT count(workorderid) from workorder wo_comp where wo_comp.completedtime>0 and from_unixtime(wo.CREATEDTIME/1000) > DATE_SUB( CURDATE( ) ,INTERVAL 1 YEAR ) " + 
				"and YEAR(FROM_UNIXTIME(wo_comp.COMPLETEDTIME/1000))=YEAR(FROM_UNIXTIME(wo.CREATEDTIME/1000)) AND " + 
				" monthname(from_unixtime(wo_comp.COMPLETEDTIME/1000))= monthname(from_unixtime(wo.CREATEDTIME/1000))) 'Completed' " + 
				"FROM workorder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID " + 
				"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID where from_unixtime(wo.CREATEDTIME/1000) > DATE_SUB( CURDATE( ) ,INTERVAL 1 YEAR )  " + 
				"group by YEAR(FROM_UNIXTIME(wo.CREATEDTIME/1000)),monthname(from_unixtime(wo.CREATEDTIME/1000))  \n" + 
				"order by 1 desc";

		// FROM_UNIXTIME returns a datetime in the MySQL session time zone, and that zone decides
		// which year and month a work order falls in. The outer query counts created work orders
		// per year and month name. The Completed column counts work orders whose COMPLETEDTIME
		// lies in the same year and month name, and COMPLETEDTIME > 0 leaves out those not yet
		// completed. Its date condition tests the outer row's CREATEDTIME, so the completed work
		// orders are not limited to the created set. ORDER BY 1 sorts on Year alone, newest first,
		// so the query sets no order among the months of one year.
		return sqlString;
	}

	/**
	 * Method that get the  Closed Within Range By Group
	 * @return
	 */
	@Override
	public String getClosedWithinRangeByGroup() {
		// A duration is COMPLETEDTIME minus CREATEDTIME in milliseconds. Dividing by 60*60*1000
		// gives hours and dividing by 24*60*60*1000 gives days. MySQL's / keeps the fraction, so
		// 90 minutes is 5,400,000 / 3,600,000 = 1.5 and falls in '1-4 hrs'.
		String sqlString = "SELECT  QueueDefinition.QUEUENAME 'Group',  " + 
				"sum(CASE WHEN  (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME) > 0 THEN 1 ELSE 0 END) 'Total', " + 
				" sum(CASE WHEN (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000)>0 AND  (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000) <= 1 THEN 1 ELSE 0 END) '< 1 hr',  " + 
				"sum(CASE WHEN (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000) > 1 AND (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000) <= 4  THEN 1 ELSE 0 END ) '1-4 hrs', " + 
				"sum(CASE WHEN (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000) > 4 AND (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000) <= 8  THEN 1 ELSE 0 END ) '4-8 hrs', " + 
				"sum(CASE WHEN (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000) > 8 AND (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000) <= 12  THEN 1 ELSE 0 END ) '8-12 hrs', " + 
				"sum(CASE WHEN (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000) > 12 AND (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000) <= 24  THEN 1 ELSE 0 END ) '12-24 hrs', " + 
				"sum(CASE WHEN (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000) > 24 AND (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000) <= 2  THEN 1 ELSE 0 END ) '1-2 days', " + 
				"sum(CASE WHEN (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000) > 2 AND (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000) <= 5  THEN 1 ELSE 0 END ) '2-5 days', " + 
				"sum(CASE WHEN (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000) > 5 AND (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000) <= 10  THEN 1 ELSE 0 END ) '5-10 days', " + 
				"sum(CASE WHEN (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000) > 10 AND (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000) <= 20  THEN 1 ELSE 0 END ) '10-20 days', " + 
				"sum(CASE WHEN (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000) > 20 AND (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000) <= 30  THEN 1 ELSE 0 END ) '20-30 days', " + 
				"sum(CASE WHEN (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000) > 30 AND (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000) <= 45  THEN 1 ELSE 0 END ) '30-45 days', " + 
				"sum(CASE WHEN  (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000) >45 THEN 1 ELSE 0 END) '45+ days' " + 
				"FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID  " + 
				"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID   " + 
				"LEFT JOIN QueueDefinition ON WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID  WHERE  WORKORDER.COMPLETEDTIME>0 AND WorkOrder.CREATEDTIME >=fromDate   " + 
				"AND  WorkOrder.CREATEDTIME <=toDate  GROUP BY QueueDefinition.QUEUENAME \n"
				+ "ORDER BY 1 asc";
		
		// Only work orders with COMPLETEDTIME > 0 that were created inside the range are counted.
		// They are grouped by queue name, and work orders in no queue fall under a NULL group,
		// which ASC puts first. Each bucket is open at its lower edge and closed at its upper
		// edge. Exactly 4 hours is 14,400,000 / 3,600,000 = 4.0, which lands in '1-4 hrs', and
		// exactly 1 hour lands in '< 1 hr'. The '1-2 days' bucket mixes units: 36 hours passes 36
		// > 24 hours and 1.5 <= 2 days, so it counts there. A duration of zero or less counts in
		// no bucket and not in Total.
		return sqlString;
	}
	
	/**
	 * Method that get the Request Created by Hour for each month
	 * @return
	 */
	@Override
	public String getRequestCreatedbyHour() {
		// HOUR returns 0 to 23. The first column therefore covers hours 0 through 3, which is four
		// hours, and each later column covers the three hours above its lower bound. The last
		// column only ever sees hours 22 and 23. Example: a work order created at 03:45 has hour 3
		// and counts under '0:0 to 3:0 hrs'.
		String sqlString = "select monthname(from_unixtime(wo.CREATEDTIME/1000)) 'Month',sum(CASE WHEN HOUR(from_unixtime(wo.CREATEDTIME/1000))>=0 AND " + 
				" HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 3 THEN 1 ELSE 0 END) '0:0 to 3:0 hrs',sum(CASE WHEN HOUR(from_unixtime(wo.CREATEDTIME/1000))>3 AND " + 
				" HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 6 THEN 1 ELSE 0 END) '3:00 to 6:00 hrs',sum(CASE WHEN HOUR(from_unixtime(wo.CREATEDTIME/1000))>6 AND " + 
				" HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 9 THEN 1 ELSE 0 END) '6:00 to 9:00 hrs',sum(CASE WHEN HOUR(from_unixtime(wo.CREATEDTIME/1000))>9 AND " + 
				" HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 12 THEN 1 ELSE 0 END) '9:00 to 12:00 hrs',sum(CASE WHEN HOUR(from_unixtime(wo.CREATEDTIME/1000))>12 AND " + 
				" HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 15 THEN 1 ELSE 0 END) '12:00 to 15:00 hrs',sum(CASE WHEN HOUR(from_unixtime(wo.CREATEDTIME/1000))>15 AND " + 
				" HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 18 THEN 1 ELSE 0 END) '15:00 to 18:00 hrs',sum(CASE WHEN HOUR(from_unixtime(wo.CREATEDTIME/1000))>18 AND " + 
				" HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 21 THEN 1 ELSE 0 END) '18:00 to 21:00 hrs',sum(CASE WHEN HOUR(from_unixtime(wo.CREATEDTIME/1000))>21 AND " + 
				" HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 24 THEN 1 ELSE 0 END) '21:00 to 24:00 hrs' " + 
				"from workorder wo group by monthname(from_unixtime(wo.CREATEDTIME/1000)) \n" + 
				"order by month(from_unixtime(wo.CREATEDTIME/1000))";

		// No date bound applies, so all work orders are read, and monthname merges the same month
		// from different years into one row. ORDER BY month(...) puts rows in calendar order,
		// January first, because every work order in a group shares that month number. Each column
		// is a SUM of 1 or 0, and the buckets cover hours 0 to 23 without overlap, so a work order
		// adds to exactly one column. Example: a work order created at 21:30 has HOUR 21, which is
		// > 18 and <= 21, so it counts under '18:00 to 21:00 hrs' and not in the last column.
		return sqlString;
	}

	/**
     * Method to get request count in status by Impact
     * @return
     */
	@Override
	public String getRequestCountinStatusByImpact() {
		
		
		
		
		// InboundTable is the driving set. It is RIGHT JOINed to ImpactDefinition, so every
		// IMPACTID with a work order in the range yields a row. Work orders without an impact show
		// a NULL Impact name.
		String sqlString = "SELECT ImpactDefinition.NAME 'Impact',"
				+ "InProgressTable.INPROGRESS 'Open',"
				+ "OnHoldTable.ONHOLD 'On Hold',"
				+ "ResolvedTable.RESOLVED 'Resolved', "
				+ "   CompletedTable.COMPLETED 'Closed',"
				+ "PendingTable.PENDINGRESPONSE 'Awaiting User Response',"
				+ "   InboundTable.INBOUND 'TotalCount', "
				+ "   ( (CompletedTable.COMPLETED*100)/InboundTable.INBOUND)  'Closed %',"
				+ "SlaViolatedTable.SLA_VIOLATED 'SLA Violated Count' "
				+ ",( (SlaViolatedTable.SLA_VIOLATED/CompletedTable.COMPLETED)*100 )  'SLA Violated %' "
				+ ",SlaNotViolatedTable.SLA_NOT_VIOLATED 'SLA Not Violated'"
				+ ",( (SlaNotViolatedTable.SLA_NOT_VIOLATED/CompletedTable.COMPLETED)*100 )  '% SLA Not Violated' "
				+ "     "
				+ "FROM ImpactDefinition "
				+ " RIGHT JOIN ( "
				+ "SELECT  WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'INBOUND'"
				+ " FROM WorkOrder  "
				+ "LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
				+ " WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate GROUP BY  WorkOrderStates.IMPACTID ) AS InboundTable"
				+ " ON  InboundTable.IMPACTID = ImpactDefinition.IMPACTID "
				+ "LEFT JOIN( SELECT  WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'COMPLETED' "
				+ "FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
				+ " LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID"
				+ " WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate"
				+ " AND STATUSDEFINITION.ISPENDING=0"
				+ " GROUP BY WorkOrderStates.IMPACTID ) AS CompletedTable "
				+ "ON InboundTable.IMPACTID = CompletedTable.IMPACTID "
				+ "LEFT JOIN( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'INPROGRESS' "
				+ "FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
				+ " LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID"
				+ " WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate "
				+ "AND STATUSDEFINITION.ISPENDING=1 AND STATUSDEFINITION.STATUSSTOPCLOCK=0"
				+ " GROUP BY WorkOrderStates.IMPACTID ) AS InProgressTable"
				+ " ON InboundTable.IMPACTID = InProgressTable.IMPACTID "
				+ "LEFT JOIN( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'ONHOLD' "
				+ "FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
				+ " LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID"
				+ " WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate "
				+ "AND STATUSDEFINITION.ISPENDING=1 AND STATUSDEFINITION.STATUSSTOPCLOCK=1"
				+ " GROUP BY WorkOrderStates.IMPACTID ) AS OnHoldTable"
				+ " ON InboundTable.IMPACTID = OnHoldTable.IMPACTID "
				+ "LEFT JOIN( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'RESOLVED' "
				+ "FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
				+ " LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID"
				+ " WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate "
				+ "AND STATUSDEFINITION.STATUSNAME = 'Resolved'"
				+ " GROUP BY WorkOrderStates.IMPACTID ) AS ResolvedTable"
				+ " ON InboundTable.IMPACTID = ResolvedTable.IMPACTID "
				+ "LEFT JOIN( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) 'PENDINGRESPONSE'"
				+ " FROM WorkOrder  "
				+ "LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
				+ " WHERE  WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate "
				+ "AND WorkOrderStates.NOTIFICATIONSTATUS='TECH_REPLY'"
				+ " GROUP BY WorkOrderStates.IMPACTID ) AS PendingTable"
				+ " ON InboundTable.IMPACTID = PendingTable.IMPACTID "
				
				+ "LEFT JOIN(SELECT WorkOrderStates.IMPACTID,COUNT(WorkOrder.WORKORDERID) 'SLA_VIOLATED'"
				+ " FROM WorkOrder "
				+ "LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID"
				+ " WHERE WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate"
				+ " AND WorkOrderStates.ISOVERDUE = 1"
				+ " GROUP BY WorkOrderStates.IMPACTID ) AS SlaViolatedTable"
				+ " ON InboundTable.IMPACTID = SlaViolatedTable.IMPACTID "
				
				+ "LEFT JOIN(SELECT WorkOrderStates.IMPACTID,COUNT(WorkOrder.WORKORDERID) 'SLA_NOT_VIOLATED'"
				+ " FROM WorkOrder "
				+ "LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID"
				+ " WHERE WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate"
				+ " AND WorkOrderStates.ISOVERDUE = 0"
				+ " GROUP BY WorkOrderStates.IMPACTID "
				+ ") AS SlaNotViolatedTable"
				+ " ON InboundTable.IMPACTID = SlaNotViolatedTable.IMPACTID "
				
				
				+ "\n"
				+ "ORDER BY  InboundTable.IMPACTID";
		
		
		
		
		// InboundTable counts every work order in the range per IMPACTID. Each other derived table
		// counts a subset per IMPACTID and is LEFT JOINed on it. An impact with nothing in that
		// subset therefore shows NULL, not 0, and any percentage built on that NULL is also NULL.
		// Open means ISPENDING 1 with STATUSSTOPCLOCK 0, On Hold means ISPENDING 1 with
		// STATUSSTOPCLOCK 1, and Closed means ISPENDING 0. Example: 40 inbound, 30 with ISPENDING
		// 0 and 6 with ISOVERDUE 1 give Closed % of 30 * 100 / 40 = 75.0000 and SLA Violated % of
		// 6 / 30 * 100 = 20.0000. Ascending IMPACTID places the NULL impact first.
		return sqlString;
	}

	/**
	 * Method to get Pending  Request Age By Group 
	 * @return
	 */
	@Override
	public String getPendingRequestAgeByGroup() {
		// Age is DATEDIFF from now(), which counts calendar day boundaries, not 24-hour periods. A
		// work order created at 23:00 yesterday is 1 day old at 01:00 today.
		String sqlString = "SELECT QUEUEDEFINITION.QUEUENAME,COUNT(WORKORDER.WORKORDERID) 'Total Pending Count',COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) '0 - 2 Days',COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) '2 - 5 Days', COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) '5 - 10 Days', COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) '10 - 15 Days', COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) '15 - 30 Days', COUNT(CASE when DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 THEN 1 ELSE NULL END) 'More than 30 Days' FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID LEFT JOIN WORKORDER_QUEUE ON WORKORDER.WORKORDERID = WORKORDER_QUEUE.WORKORDERID LEFT JOIN QUEUEDEFINITION ON QUEUEDEFINITION.QUEUEID=WORKORDER_QUEUE.QUEUEID WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=1) GROUP BY QUEUEDEFINITION.QUEUENAME \n"
				+ "ORDER BY QUEUEDEFINITION.QUEUENAME";

		// A work order is pending when its STATUSID has ISPENDING = 1 in StatusDefinition. No date
		// range applies, and the INNER JOIN leaves out work orders with no WORKORDERSTATES row.
		// Each CASE yields 1 or NULL and COUNT skips NULL, so a column counts only its matches.
		// The buckets are <= 2 days, then (2,5], (5,10], (10,15], (15,30] and > 30, so a work
		// order with a CREATEDTIME lands in exactly one bucket. Example: a work order 3 days old
		// fails <= 2, passes > 2 and <= 5, and counts under '2 - 5 Days'. Work orders with no
		// queue form a NULL-named row.
		return sqlString;
	}

	/**
	 * Method that get the Pending Request Age By Category
	 * @return
	 */
	@Override
	public String getPendingRequestAgeByCategory() {
		// Same age buckets as the group report, keyed by the category on WORKORDERSTATES. Pending
		// work orders without a category form a single NULL-named row.
		String sqlString = "SELECT CATEGORYDEFINITION.CATEGORYNAME,COUNT(WORKORDER.WORKORDERID) 'Total Pending Count',COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) '0 - 2 Days',COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) '2 - 5 Days', COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) '5 - 10 Days', COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) '10 - 15 Days', COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) '15 - 30 Days', COUNT(CASE when DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 THEN 1 ELSE NULL END) 'More than 30 Days' FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID  LEFT JOIN CATEGORYDEFINITION ON WORKORDERSTATES.CATEGORYID=CATEGORYDEFINITION.CATEGORYID WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=1) GROUP BY CATEGORYDEFINITION.CATEGORYNAME \n"
				+ "ORDER BY CATEGORYDEFINITION.CATEGORYNAME";

		// The category is reached through WORKORDERSTATES.CATEGORYID directly, not through a link
		// table as the group report does with WORKORDER_QUEUE. The STATUSDEFINITION join adds no
		// filter, and pending status is chosen only by the IN subquery on ISPENDING = 1. Example:
		// a pending work order in category Hardware created 12 days ago fails <= 10, passes > 10
		// and <= 15, and counts both in Total Pending Count and in '10 - 15 Days'. Rows sort by
		// category name, and the NULL row comes first in ascending order.
		return sqlString;
	}

	/**
	 * Method that get the Pending Request Age By Technician
	 * @return
	 */
	@Override
	public String getPendingRequestAgeByTechnician() {
		// Same age buckets, keyed by the owner's FIRST_NAME. Grouping by the name alone puts
		// technicians who share a first name in one row, and unassigned work orders form a NULL
		// row.
		String sqlString = "SELECT AAAUSER.FIRST_NAME,COUNT(WORKORDER.WORKORDERID) 'Total Pending Count',COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) '0 - 2 Days',COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) '2 - 5 Days', COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) '5 - 10 Days', COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) '10 - 15 Days', COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) '15 - 30 Days', COUNT(CASE when DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 THEN 1 ELSE NULL END) 'More than 30 Days' FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID  LEFT JOIN AAAUSER ON WORKORDERSTATES.OWNERID=AAAUSER.USER_ID WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=1) GROUP BY AAAUSER.FIRST_NAME \n"
				+ "ORDER BY AAAUSER.FIRST_NAME";

		// The owner comes from matching WORKORDERSTATES.OWNERID to AAAUSER.USER_ID through a LEFT
		// JOIN, so an owner id with no AAAUSER match also falls into the NULL-named row. A work
		// order created 31 days ago passes > 30 and counts under 'More than 30 Days'. One created
		// earlier today has a DATEDIFF of 0, which is <= 2, so it counts under '0 - 2 Days'. Rows
		// sort by first name, and the NULL row comes first.
		return sqlString;
	}

	/**
	 * Method that gets the Pending Request Age By Priority
	 * @return
	 */
	@Override
	public String getPendingRequestAgeByPriority() {
		// Same age buckets, keyed by priority name. Work orders without a priority form a single
		// NULL-named row.
		String sqlString = "SELECT PRIORITYDEFINITION.PRIORITYNAME,COUNT(WORKORDER.WORKORDERID) 'Total Pending Count',COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) '0 - 2 Days',COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) '2 - 5 Days', COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) '5 - 10 Days', COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) '10 - 15 Days', COUNT(CASE WHEN DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) '15 - 30 Days', COUNT(CASE when DATEDIFF(now(), FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 THEN 1 ELSE NULL END) 'More than 30 Days' FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID  LEFT JOIN PRIORITYDEFINITION ON WORKORDERSTATES.PRIORITYID=PRIORITYDEFINITION.PRIORITYID WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=1) GROUP BY PRIORITYDEFINITION.PRIORITYNAME \n"
				+ "ORDER BY PRIORITYDEFINITION.PRIORITYNAME";

		// The priority comes from matching WORKORDERSTATES.PRIORITYID to PRIORITYDEFINITION, and
		// rows are ordered by PRIORITYNAME as text, so names sort alphabetically rather than by
		// priority id. DATEDIFF compares now() with the creation datetime from FROM_UNIXTIME, both
		// in the session time zone, and uses only their date parts. Example: a work order created
		// 16 days ago fails <= 15, passes > 15 and <= 30, and counts under '15 - 30 Days'. A
		// PRIORITYID with no PRIORITYDEFINITION match joins the NULL row, which sorts first.
		return sqlString;
	}

	

}
