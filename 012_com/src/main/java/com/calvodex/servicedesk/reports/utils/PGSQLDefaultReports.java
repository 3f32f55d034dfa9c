/*
 * Builds the PostgreSQL text of the service desk's default reports and returns it without running
 * it, one query per method of DefaultReportsInterface. Each query reads work orders together with
 * their WorkOrderStates row. It joins lookup tables to show technician, group, priority, impact or
 * category names. Created and completed times are epoch milliseconds, divided by 1000 before
 * from_unixtime or by 60*60*1000 to get hours. The KPI, group, priority, impact and closed-range
 * queries bound creation or completion time by the bare words fromDate and toDate, and no method
 * here replaces them. The yearly report is the only one that reads outside state, the MDH setting,
 * which picks between two query texts.
 */
package com.calvodex.servicedesk.reports.utils;

import com.calvodex.mdh.MDHSettings;

import java.util.logging.Logger;

/**
 * No query depends on state held in an instance, so the methods can be called in any order and
 * each call builds a fresh string. Most percentage columns multiply a count by 100 before dividing
 * by another count. PostgreSQL divides counts as integers and truncates, so 2 out of 3 gives 200/3
 * = 66.
 */
public class PGSQLDefaultReports implements DefaultReportsInterface{

    String fromDate = null;
    String toDate = null;
    private static Logger logger = Logger.getLogger(PGSQLDefaultReports.class.getName());
    /**
     * Returns one row for each technician who owns at least one order created in the range and has
     * a non-null first name. Every column is a correlated subquery keyed on that owner, so the
     * outer grouping only chooses which technicians appear and never feeds a count. Closed means a
     * status named 'Closed'. Closed orders are split by ISOVERDUE '0' and '1', so a closed order
     * with a null ISOVERDUE is in Total Closed Calls but in neither split.
     */
    @Override
    public String getKPIReportsOnTechnician() {
        // All subqueries use the same inclusive bounds on CREATEDTIME, so an order closed in the
        // range but created before fromDate is not counted. The within-SLA percentage divides
        // closed-and-not-overdue by the technician's closed count: 7 of 9 gives 700/9 = 77. Each
        // CASE first checks that the closed count is above zero and returns 0 otherwise. The
        // divisor of the exceeding-SLA percentage filters on a fixed status id, not on the status
        // name.
        String sqlString = 
        "SELECT " +
                "au.FIRST_NAME \"Technician\", " +
                "(SELECT COUNT(wo4.WORKORDERID) FROM workorder wo4 " +
                "LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID  " +
                " WHERE  wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate AND wos4.OWNERID=(wos0.OWNERID)) \"Total Number of calls created\"," +
                "(SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID " +
                " WHERE  "+" std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID))\"Total Closed Calls\", " +
                "(SELECT COUNT(wo3.WORKORDERID) FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID  " +
                " WHERE  "+" std3.STATUSNAME = 'Closed' "+" AND wos3.ISOVERDUE = '0' AND wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate "+" AND wos3.OWNERID=(wos0.OWNERID)) \"No: of calls Closed within SLA\", " +
                
                "(SELECT COUNT(wo3.WORKORDERID) "+" FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID "+"    " +
                " WHERE  "+" std3.STATUSNAME = 'Closed' "+" AND wos3.ISOVERDUE = '1' AND  wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND wos3.OWNERID=(wos0.OWNERID)) \"No of calls Closed exceeding SLA\"," +
                "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID " +
                " WHERE  "+" std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)) >0 THEN " +
                " (SELECT count(wo.workorderid) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  "+" "+
                " WHERE "+" ( std.STATUSNAME = 'Closed')"+" and wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)"+" and wos.ISOVERDUE = '0' "+" ) * 100 / (select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid "+" "+
                "LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID   WHERE wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) and "+
                 " std4.STATUSNAME = 'Closed')"+" ELSE 0 END \"% of calls created & completed within sla\", " +

                "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID " +
                "WHERE  "+" std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)) >0 THEN (SELECT count(wo3.WORKORDERID) "+" "+
                "FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID "+" "+
                "WHERE  "+" std3.STATUSNAME = 'Closed' "+" AND wos3.ISOVERDUE = '1' and wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate and wos3.OWNERID=(wos0.OWNERID)) * 100 /" +
                " (select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid WHERE  wos4.statusid=3 AND wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID)) " +
                "ELSE 0 END \"%of calls  created and completed exceeding SLA\" " +


                "FROM WorkOrder wo2 LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid " +
                "LEFT JOIN AaaUser au ON au.user_id=wos0.ownerid "+

                " WHERE wos0.OWNERID IS NOT NULL  and wo2.CREATEDTIME >= fromDate AND wo2.CREATEDTIME <= toDate and au.FIRST_NAME is not null "+" GROUP BY au.first_name,wos0.OWNERID";

        // wos0.OWNERID is in the outer GROUP BY so that the correlated subqueries can refer to it.
        // As a result, two technicians who share a first name still get separate rows.
        return sqlString;
    }

    /**
     * Narrows the technician report to one row for each pair of technician and group. The outer
     * query adds the WorkOrder_Queue link and drops orders whose group has no name. Each count
     * subquery matches both the owner id and the queue id of the outer row. With no ORDER BY, the
     * database chooses the row order.
     */
    @Override
    public String getKPIReportsOnGroupAndTechnician() {
        // The CASE guard in both percentage columns counts the technician's closed orders in every
        // group, while the numerator and divisor count only this group. If the technician has
        // closed orders elsewhere but none here, the guard passes and NULLIF turns the zero
        // divisor into NULL, so the percentage comes back NULL. With 3 closed here and 2 of them
        // on time, the column is 200/3 = 66.
        String sqlString = "SELECT au.FIRST_NAME \"Technician\", "+
        "qd2.QUEUENAME \"Group\", "+
            " (SELECT COUNT(wo4.WORKORDERID) FROM workorder wo4 "+
                " LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID  "+
                " LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID "+
                "LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID "+
                "WHERE  wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate AND wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID)) \"Total Number of calls created\","+
        
            "(SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo "+
                "  LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID "+
                "  WHERE " + "  std.STATUSNAME = 'Closed' AND " +
                " wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID) )\"Total Closed Calls\", "+
            "(SELECT COUNT(wo3.WORKORDERID) FROM WorkOrder wo3 "+

                "LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID "+
                "LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID "+

                "   WHERE  " + " std3.STATUSNAME = 'Closed' "+" AND wos3.ISOVERDUE = '0' AND wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND "+" wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) \"No: of calls Closed within SLA\", "+
            "(SELECT COUNT(wo3.WORKORDERID)  FROM WorkOrder wo3 "+
                "LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID  "+
                "LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID "+
                "   WHERE  " + " std3.STATUSNAME = 'Closed' "+" AND wos3.ISOVERDUE = '1' AND  wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate AND wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) \"No of calls Closed exceeding SLA\","+
        "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo  LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "+
                " WHERE  " + " std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)) >0 THEN  (SELECT count(wo.workorderid) FROM WorkOrder wo "+
                "LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  "+
                "LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID "+
                " " + "  WHERE  ( std.STATUSNAME = 'Closed')" +
                " and wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID) "+" and wos.ISOVERDUE = '0' "+
                " ) * 100 / NULLIF((select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid  "+
                "LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID "+
                "    WHERE wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID) and  std4.STATUSNAME = 'Closed'),0) "+
                "ELSE 0 END \"% of calls created & completed within sla\", "+
                
        "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "+
                "WHERE  " + " std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= fromDate AND wo.CREATEDTIME <= toDate AND wos.OWNERID=(wos0.OWNERID)"+
                ") >0 THEN (SELECT count(wo3.WORKORDERID)  FROM WorkOrder wo3 "+
                "LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID "+
                "LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID "+
                "  " + "  WHERE  " + " std3.STATUSNAME = 'Closed' "+" AND wos3.ISOVERDUE = '1' "+" " +
                "and wo3.CREATEDTIME >= fromDate AND wo3.CREATEDTIME <= toDate and wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) * 100 / NULLIF((select count(wo4.workorderid) from workorder wo4 left join workorderstates wos4 on wos4.workorderid=wo4.workorderid "+
                "LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID "+
                "    WHERE  wos4.statusid=3 AND  wo4.CREATEDTIME >= fromDate AND wo4.CREATEDTIME <= toDate and wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID)),0) "+
                "ELSE 0 END \"%of calls  created and completed exceeding SLA\" "+

                "FROM WorkOrder wo2  LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid " +
                "LEFT JOIN AaaUser au ON au.user_id=wos0.ownerid  LEFT JOIN WorkOrder_Queue woq2 ON wo2.WORKORDERID=woq2.WORKORDERID "+
                "LEFT JOIN QueueDefinition qd2 ON woq2.QUEUEID=qd2.QUEUEID "+
                
                  "  WHERE  wos0.OWNERID IS NOT NULL  and " + "wo2.CREATEDTIME >= fromDate AND wo2.CREATEDTIME <= toDate and au.FIRST_NAME is not null and qd2.QUEUENAME is not null "+
                  " GROUP BY qd2.QUEUENAME ,au.first_name,wos0.OWNERID, woq2.QUEUEID";
        // The grouping key includes woq2.QUEUEID and wos0.OWNERID, which the correlated subqueries
        // reference. Two queues with the same name therefore produce separate rows for one
        // technician.
        return sqlString;
    }

    /**
     * For each pair of group and priority among orders created in the range, reports the inbound
     * count. It adds the completed, overdue and not-overdue counts of orders whose completion time
     * falls in the range. InboundTable decides which rows exist. The RIGHT JOIN keeps a pair even
     * when its queue id has no QueueDefinition row, which leaves Groups null. The other derived
     * tables attach by LEFT JOIN on queue id and priority id.
     */
    @Override
    public String getKPIReportsOnGroupTechnicianAndPriority(){
        // Both percentages divide by COMPLETED, so a pair with no completions in the range has a
        // null COMPLETED and null percentages. SQL equality never matches NULL, so a pair whose
        // queue or priority id is null gets null in every column after Inbound. Completions are
        // not limited to orders created in the range, so Completed can exceed Inbound. Overdue is
        // tested here with true and false, and an order whose ISOVERDUE is null counts as
        // completed but in neither SLA column.
        String sqlString = "SELECT QueueDefinition.QUEUENAME \"Groups\",PriorityDefinition.PRIORITYNAME \"Priority\", InboundTable.INBOUND \"Inbound\","+
            "CompletedTable.COMPLETED \"Completed\", SlaViolatedTable.SLA_VIOLATED \"SLA Violated Count\" ,( (SlaViolatedTable.SLA_VIOLATED*100)/CompletedTable.COMPLETED )  \"SLA Violated %\" ,SlaNotViolatedTable.SLA_NOT_VIOLATED \"SLA Not Violated\",( (SlaNotViolatedTable.SLA_NOT_VIOLATED*100)/CompletedTable.COMPLETED )  \"% SLA Not Violated\"  "
            +
            "FROM QueueDefinition  RIGHT JOIN ( SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) INBOUND "+
            "FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID LEFT JOIN WorkOrder_Queue ON "+
            "WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID WHERE " +
            /*[INBOUND]*/ " WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate "+
             "GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID"
            + " ) AS InboundTable ON InboundTable.QUEUEID = QueueDefinition.QUEUEID "+

            "LEFT JOIN"
            + "( SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) COMPLETED"
            + " FROM WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "+
            "LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID WHERE " +
            /*[COMPLETED]*/ "WorkOrder.COMPLETEDTIME >= fromDate AND WorkOrder.COMPLETEDTIME <= toDate GROUP BY "+
            "WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID"+
            " ) AS CompletedTable ON InboundTable.QUEUEID = CompletedTable.QUEUEID AND InboundTable.PRIORITYID = CompletedTable.PRIORITYID "+


            "LEFT JOIN "
            + "( SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) SLA_VIOLATED"
            + " FROM WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "+
            "LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID WHERE " +
            /*[COMPLETED]*/"WorkOrder.COMPLETEDTIME >= fromDate AND WorkOrder.COMPLETEDTIME <= toDate" + " " +
            " AND  WorkOrderStates.ISOVERDUE = true GROUP BY "+
            "WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID"+
            " ) AS SlaViolatedTable ON InboundTable.QUEUEID = SlaViolatedTable.QUEUEID  "+
            "AND InboundTable.PRIORITYID = SlaViolatedTable.PRIORITYID "+

            "LEFT JOIN ("
            + "SELECT WorkOrder_Queue.QUEUEID,WorkOrderStates.PRIORITYID,COUNT(WorkOrder.WORKORDERID) SLA_NOT_VIOLATED "+
            "FROM WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "+
            "LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID WHERE "+
             " " +  /*[COMPLETED]*/"WorkOrder.COMPLETEDTIME >= fromDate AND WorkOrder.COMPLETEDTIME <= toDate" +
             " AND WorkOrderStates.ISOVERDUE = false GROUP BY "+
            "WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID"+
            " ) AS SlaNotViolatedTable ON InboundTable.QUEUEID = SlaNotViolatedTable.QUEUEID "+
            "AND InboundTable.PRIORITYID = SlaNotViolatedTable.PRIORITYID "+


            "LEFT JOIN PriorityDefinition ON InboundTable.PRIORITYID = PriorityDefinition.PRIORITYID "+

            "\nORDER BY InboundTable.QUEUEID, InboundTable.PRIORITYID";
        // Rows are sorted by queue id and then priority id, not by the names shown.
        return sqlString;
    }

    /**
     * Counts, for each calendar month, the orders created and the orders completed. Without MDH,
     * only orders created after midnight of the same date one year earlier are counted, so up to
     * thirteen month rows can appear, and the first and last of them are partial. The Completed
     * subquery has no such window.
     */
    @Override
    public String getCountofRequestCreatedAndCompletedByYearAndMonth()
    {
        // The 'Month' pattern returns the month name padded with blanks, so the months are
        // ordered by their earliest creation time within a year, not by name. In the
        // Completed subquery, max() over the group's creation times is a timestamp in the group's
        // own year and month. The subquery therefore counts requests completed in that calendar
        // month, whenever they were created. The completedtime>0 test keeps out rows whose
        // completion time is 0. A month with completions but no creations produces no row.
        String sqlString = "select to_char(from_unixtime(wo.CREATEDTIME/1000),'YYYY') \"Year\", to_char(from_unixtime(wo.CREATEDTIME/1000),'Month') \"Month\" , count(wo.workorderid) created,(SELECT count(wo_comp.workorderid) from workorder wo_comp where wo_comp.completedtime>0 and to_char(from_unixtime(wo_comp.COMPLETEDTIME/1000),'YYYY')=to_char(max(from_unixtime(wo.CREATEDTIME/1000)),'YYYY') AND  to_char(from_unixtime(wo_comp.COMPLETEDTIME/1000),'Month')= to_char(max(from_unixtime(wo.CREATEDTIME/1000)),'Month')) \"Completed\" FROM workorder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID " +
        "where from_unixtime(wo.CREATEDTIME/1000) > CURRENT_DATE-INTERVAL '1 YEAR' "+
        "  group by to_char(from_unixtime(wo.CREATEDTIME/1000),'YYYY'),to_char(from_unixtime(wo.CREATEDTIME/1000),'Month')"+"\n"+"ORDER BY 1, min(wo.CREATEDTIME)"
        ;
        // MDH setups report over all requests, without the one-year window
        if (MDHSettings.getInstance().isMDHSetup()) {
            // Repeats the select list, joins, grouping and ordering of the text above and leaves
            // out only the WHERE clause. A column change has to be made in both strings, or the
            // two setups return results of different shape.
            sqlString = "select to_char(from_unixtime(wo.CREATEDTIME/1000),'YYYY') \"Year\", to_char(from_unixtime(wo.CREATEDTIME/1000),'Month') \"Month\" , count(wo.workorderid) created,(SELECT count(wo_comp.workorderid) from workorder wo_comp where wo_comp.completedtime>0 and to_char(from_unixtime(wo_comp.COMPLETEDTIME/1000),'YYYY')=to_char(max(from_unixtime(wo.CREATEDTIME/1000)),'YYYY') AND  to_char(from_unixtime(wo_comp.COMPLETEDTIME/1000),'Month')= to_char(max(from_unixtime(wo.CREATEDTIME/1000)),'Month')) \"Completed\" FROM workorder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
        +" group by to_char(from_unixtime(wo.CREATEDTIME/1000),'YYYY'),to_char(from_unixtime(wo.CREATEDTIME/1000),'Month')"+"\n"+"ORDER BY 1, min(wo.CREATEDTIME)";
        }
        return sqlString;
    }

    /**
     * Spreads orders that were created in the range and have a COMPLETEDTIME above 0 across
     * buckets of resolution time, one row per group name. Elapsed time is COMPLETEDTIME minus
     * CREATEDTIME in milliseconds. The 1.0 factor in each divisor makes the division decimal, so
     * 90 minutes counts as 1.5 hours, not 1. Groups that share a name are pooled into one row.
     * Orders with no group form a null-name row, which the ascending sort puts last.
     */
    @Override
    public String getClosedWithinRangeByGroup() {

        // Each bucket is open at the bottom and closed at the top: exactly 4 hours counts in 1-4
        // hrs, and 4.5 hours counts in 4-8 hrs. The 1-2 days bucket begins above 24 hours but
        // tests its upper limit in days, so 30 hours (1.25 days) falls there and 48 hours is its
        // last value. The buckets cover every positive elapsed time without overlap, so they add
        // up to Total. An order completed at or before its creation time is in neither Total nor
        // any bucket.
        String sqlString = 
        "SELECT " +
        " QueueDefinition.QUEUENAME \"Group\", "+

        " sum(CASE WHEN  (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME) > 0 THEN 1 ELSE 0 END) \"Total\", "+
        
        " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0))> 0 AND "+
        " ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 1 THEN 1 ELSE 0 END) \"< 1 hr\", "+

        " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 1 AND "+
        "((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 4  THEN 1 ELSE 0 END ) \"1-4 hrs\", "+

        "sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 4 AND "+
        "((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 8  THEN 1 ELSE 0 END ) \"4-8 hrs\", "+

        "sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 8 AND "+
        "((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 12  THEN 1 ELSE 0 END ) \"8-12 hrs\", "+

        "sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 12 AND "+
        "((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 24  THEN 1 ELSE 0 END ) \"12-24 hrs\", "+

        "sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 24 AND "+
        "((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 2  THEN 1 ELSE 0 END ) \"1-2 days\", "+

        "sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 2 AND "+
        "((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 5  THEN 1 ELSE 0 END ) \"2-5 days\", "+

        "sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 5 AND "+
        "((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 10  THEN 1 ELSE 0 END ) \"5-10 days\", "+

        "sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 10 AND "+
        "((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 20  THEN 1 ELSE 0 END ) \"10-20 days\", "+

        "sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 20 AND "+
        "((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 30  THEN 1 ELSE 0 END ) \"20-30 days\", "+

        "sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 30 AND "+
        "((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 45  THEN 1 ELSE 0 END ) \"30-45 days\", "+

        "sum(CASE WHEN " +
        " ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) >45 THEN 1 ELSE 0 END) \"45+ days\" "+

        "FROM WorkOrder    "+
        " LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID "+
        " LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID  "+
        " LEFT JOIN QueueDefinition ON WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID "+
        " WHERE "+
        " WorkOrder.COMPLETEDTIME>0 AND WorkOrder.CREATEDTIME >=fromDate  "+
        " AND  WorkOrder.CREATEDTIME <=toDate "+
        " GROUP BY QueueDefinition.QUEUENAME \nORDER BY 1 asc";
        return sqlString;
    }

    /**
     * Counts orders by the three-hour slot of the day in which they were created, with one row per
     * month name. It covers every order in the table, with no date range. Grouping is by month
     * name only, so the same month in different years shares one row; for example, orders from two
     * different Marches are added together.
     */
    @Override
    public String getRequestCreatedbyHour() {
        // Slots are open at the start (the first also takes hour 0) and closed at the end, so hour 3
        // counts in the first column and hour 4 in the second. Hour of day runs 0 to 23, so the last
        // slot covers 22 and 23. Rows sort by month name alphabetically, not by calendar order.
        String sqlString = "select to_char(from_unixtime(wo.CREATEDTIME/1000),'Month') \"Month\"," +
                "sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>=0 "+
                "AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 3 THEN 1 ELSE 0 END) \"0:0 to 3:0 hrs\"," +
                         "sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>3 "+
                "AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 6 THEN 1 ELSE 0 END) \"3:00 to 6:00 hrs\"," +
                         "sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>6 "+
                "AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 9 THEN 1 ELSE 0 END) \"6:00 to 9:00 hrs\"," +
                         "sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>9 "+
                "AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 12 THEN 1 ELSE 0 END) \"9:00 to 12:00 hrs\"," +
                         "sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>12 "+
                "AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 15 THEN 1 ELSE 0 END) \"12:00 to 15:00 hrs\"," +
                         "sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>15 "+
                "AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 18 THEN 1 ELSE 0 END) \"15:00 to 18:00 hrs\"," +
                         "sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>18 "+
                "AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 21 THEN 1 ELSE 0 END) \"18:00 to 21:00 hrs\"," +
                         "sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>21 "+
                "AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 24 THEN 1 ELSE 0 END) \"21:00 to 24:00 hrs\" " +
                "from workorder wo " +
                "group by to_char(from_unixtime(wo.CREATEDTIME/1000),'Month')" + " \n"
                + "order by to_char(from_unixtime(wo.CREATEDTIME/1000),'Month')";
                return sqlString;
    }

    /**
     * Returns one row for each impact found among orders created in the range, with status counts
     * for that same group of orders. Closed counts orders whose status is not pending. Open counts
     * pending statuses that do not stop the clock, and On Hold counts pending statuses that do.
     * Awaiting User Response counts orders whose NOTIFICATIONSTATUS is 'TECH_REPLY'. Every derived
     * table applies the same bounds on creation time.
     */
    @Override
    public String getRequestCountinStatusByImpact() {
        // Closed Percentage is COMPLETED*100/INBOUND, so 45 closed out of 60 gives 75. The SLA
        // percentages divide by the closed count, while the SLA counts include every order created
        // in the range, pending or not. An impact with no closed orders has a null COMPLETED,
        // which makes all three percentages null. Orders with no impact form a row with a null
        // name. In that row only TotalCount is filled, because the LEFT JOIN equalities never
        // match a null IMPACTID.
        String sqlString = 
        "SELECT ImpactDefinition.NAME \"Impact\",InProgressTable.INPROGRESS \"Open\","
        + "OnHoldTable.ONHOLD \"On Hold\",ResolvedTable.RESOLVED \"Resolved\",    CompletedTable.COMPLETED \"Closed\","
                + "PendingTable.PENDINGRESPONSE \"Awaiting User Response\",    InboundTable.INBOUND \"TotalCount\",    "
                + "( (CompletedTable.COMPLETED*100)/InboundTable.INBOUND)  \"Closed Percentage\","
                + "SlaViolatedTable.SLA_VIOLATED \"SLA Violated Count\" ,( (SlaViolatedTable.SLA_VIOLATED*100)/CompletedTable.COMPLETED )  \"SLA Violated %\" ,"
                + "SlaNotViolatedTable.SLA_NOT_VIOLATED \"SLA Not Violated\",( (SlaNotViolatedTable.SLA_NOT_VIOLATED*100)/CompletedTable.COMPLETED )  \"% SLA Not Violated\"      "
                + "FROM ImpactDefinition  RIGHT JOIN ( SELECT  WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) INBOUND FROM WorkOrder  "
                + "LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                + " WHERE "
                +
                /*[INBOUND]*/" WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate "+
                "" + "GROUP BY  WorkOrderStates.IMPACTID"
                + " ) AS InboundTable ON  InboundTable.IMPACTID = ImpactDefinition.IMPACTID "

                + "LEFT JOIN"
                + "( SELECT  WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) COMPLETED "
                + "FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "
                + "LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "
                +"WHERE " +
                /*[COMPLETED]*/ " WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND STATUSDEFINITION.ISPENDING= false "
                + "GROUP BY WorkOrderStates.IMPACTID"
                + " ) AS CompletedTable ON InboundTable.IMPACTID = CompletedTable.IMPACTID "

                + "LEFT JOIN"
                + "( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) INPROGRESS "
                + "FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "
                + "LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "
                + "WHERE " +
                /*[INPROGRESS]*/ " WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND STATUSDEFINITION.ISPENDING=true AND STATUSDEFINITION.STATUSSTOPCLOCK=false " +
                "GROUP BY WorkOrderStates.IMPACTID"
                + " ) AS InProgressTable ON InboundTable.IMPACTID = InProgressTable.IMPACTID "

                + "LEFT JOIN"
                + "( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) ONHOLD "
                + "FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "
                + "LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "
                + "WHERE " +
                /*[ONHOLD]*/ " WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND STATUSDEFINITION.ISPENDING=true AND STATUSDEFINITION.STATUSSTOPCLOCK=true GROUP BY WorkOrderStates.IMPACTID"
                + " ) AS OnHoldTable ON InboundTable.IMPACTID = OnHoldTable.IMPACTID "
            
                + "LEFT JOIN"
                + "( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) RESOLVED "
                + "FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID  "
                + "LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "
                + "WHERE " +
                /*[RESOLVED]*/ " WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND STATUSDEFINITION.ISPENDING=true AND STATUSDEFINITION.STATUSSTOPCLOCK=true"
                + " GROUP BY WorkOrderStates.IMPACTID"
                + " ) AS ResolvedTable ON InboundTable.IMPACTID = ResolvedTable.IMPACTID "
            
            
            
               + "LEFT JOIN"
                + "( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) PENDINGRESPONSE "
                + "FROM WorkOrder  LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                + " WHERE " +
                /*[PENDINGRESPONSE]*/" WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate AND WorkOrderStates.NOTIFICATIONSTATUS='TECH_REPLY' "
                + "GROUP BY WorkOrderStates.IMPACTID"
                + " ) AS PendingTable ON InboundTable.IMPACTID = PendingTable.IMPACTID "


                                 + "LEFT JOIN(SELECT WorkOrderStates.IMPACTID,COUNT(WorkOrder.WORKORDERID) " +
                "SLA_VIOLATED FROM WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=" +
                "WorkOrderStates.WORKORDERID WHERE" +
                /*[SLA_VIOLTED]*/" WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate " +
                "AND WorkOrderStates.ISOVERDUE = true GROUP BY WorkOrderStates.IMPACTID ) AS" +
                " SlaViolatedTable ON InboundTable.IMPACTID = SlaViolatedTable.IMPACTID " +

                "LEFT JOIN(SELECT WorkOrderStates.IMPACTID,COUNT(WorkOrder.WORKORDERID)" +
                " SLA_NOT_VIOLATED FROM WorkOrder LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=" +
                "WorkOrderStates.WORKORDERID " +
                "WHERE " +
                /*[SLA_NOT_VIOLTED]*/"WorkOrder.CREATEDTIME >= fromDate AND WorkOrder.CREATEDTIME <= toDate" +
                " AND WorkOrderStates.ISOVERDUE = false GROUP BY " +
                "WorkOrderStates.IMPACTID ) AS SlaNotViolatedTable ON InboundTable.IMPACTID " +
                "= SlaNotViolatedTable.IMPACTID "
                + " \nORDER BY  InboundTable.IMPACTID ";
        // Rows follow impact id order, not impact name, and the null-impact row comes last.
        return sqlString;
    }

    /**
     * Ages the orders now in any pending status, by group name, with no date range. Age is the day
     * field of now() minus the creation time, which counts whole days and drops the rest. An order
     * opened 2 days and 20 hours ago therefore has age 2 and falls in 0 - 2 Days. The buckets are
     * closed at the top: up to 2, then above 2 to 5, 5 to 10, 10 to 15, 15 to 30, and over 30. For
     * orders with a creation time, the buckets add up to Total Pending Count.
     */
    @Override
    public String getPendingRequestAgeByGroup() {
        // The INNER JOIN leaves out orders that have no WorkOrderStates row. COUNT over a CASE
        // that yields NULL otherwise counts only the rows matching that bucket. Orders with no
        // group appear under a null QUEUENAME, sorted last, and groups with the same name are
        // merged.
        String sqlString ="SELECT QUEUEDEFINITION.QUEUENAME,COUNT(WORKORDER.WORKORDERID) \"Total Pending Count\""+
                ",COUNT(CASE WHEN DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) \"0 - 2 Days\"" +
                         ",COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 and "+
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) \"2 - 5 Days\"," +
                         " COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 and "+
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) \"5 - 10 Days\"," +
                         " COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 and "+
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) \"10 - 15 Days\"," +
                         " COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and "+
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) \"15 - 30 Days\"," +
                         " COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 "+
                "THEN 1 ELSE NULL END) \"More than 30 Days\"" +
                " FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID " +
                "LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID " +
                "LEFT JOIN WORKORDER_QUEUE ON WORKORDER.WORKORDERID = WORKORDER_QUEUE.WORKORDERID " +
                "LEFT JOIN QUEUEDEFINITION ON WORKORDER_QUEUE.QUEUEID=QUEUEDEFINITION.QUEUEID " +
                "WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=true) " +
                "GROUP BY QUEUEDEFINITION.QUEUENAME" + " \n" + "ORDER BY QUEUEDEFINITION.QUEUENAME";
        return sqlString;
    }

    /**
     * Uses the same pending-age buckets and day arithmetic as the group report, but keyed by the
     * category on the order's state row instead of its queue link.
     */
    @Override
    public String getPendingRequestAgeByCategory() {
        // Orders with no category are counted under a null name, which the ORDER BY puts last.
        // Categories that share a name share one row, because only CATEGORYNAME is grouped.
        String sqlString = "SELECT CATEGORYDEFINITION.CATEGORYNAME,COUNT(WORKORDER.WORKORDERID) \"Total Pending Count\"," +
                         "COUNT(CASE WHEN DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) " +
                "\"0 - 2 Days\"," +
                         "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 and "+
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) \"2 - 5 Days\"," +
                         " COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 and "+
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) \"5 - 10 Days\"," +
                         " COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 and "+
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) \"10 - 15 Days\"," +
                         " COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and "+
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) \"15 - 30 Days\"," +
                         " COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 "+
                "THEN 1 ELSE NULL END) \"More than 30 Days\" " +
                                 "FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID " +
                "LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID " +
                         "LEFT JOIN CATEGORYDEFINITION ON WORKORDERSTATES.CATEGORYID=CATEGORYDEFINITION.CATEGORYID " +
                         "WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=true) " +
                         "GROUP BY CATEGORYDEFINITION.CATEGORYNAME" + " \n"+ "ORDER BY CATEGORYDEFINITION.CATEGORYNAME";
        return sqlString;
    }

    /**
     * Uses the same pending-age buckets as the group report, keyed by the first name of the
     * order's owner taken from OWNERID.
     */
    @Override
    public String getPendingRequestAgeByTechnician() {
        // Only FIRST_NAME is grouped, so technicians who share a first name are counted together,
        // unlike the KPI reports, which also group on OWNERID. Pending orders with no owner form
        // one row with a null name.
        String sqlString = "SELECT AAAUSER.FIRST_NAME,COUNT(WORKORDER.WORKORDERID) \"Total Pending Count\",COUNT(CASE WHEN DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) " +
                "\"0 - 2 Days\",COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 " +
                "and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) " +
                "\"2 - 5 Days\", COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 " +
                "" + "and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) " +
                "\"5 - 10 Days\", COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 " +
                "and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) " +
                "\"10 - 15 Days\", COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and " +
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) \"15 - 30 Days\", COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 THEN 1 ELSE NULL END) " +
                "\"More than 30 Days\" FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID LEFT JOIN AAAUSER ON WORKORDERSTATES.OWNERID=AAAUSER.USER_ID WHERE" +
                " WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=true) GROUP BY AAAUSER.FIRST_NAME" + " \n"+ "ORDER BY AAAUSER.FIRST_NAME";
        return sqlString;
    }

    /**
     * Uses the same pending-age buckets as the group report, keyed by the priority on the order's
     * state row.
     */
    @Override
    public String getPendingRequestAgeByPriority(){
        // Rows sort alphabetically by priority name, not by priority id. Pending orders with no
        // priority form a row with a null name, placed last.
        String sqlString = "SELECT PRIORITYDEFINITION.PRIORITYNAME,COUNT(WORKORDER.WORKORDERID) \"Total Pending Count\"," +
                "COUNT(CASE WHEN DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 2 THEN 1 ELSE NULL END) \"0 - 2 Days\"," +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 5 and "+
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 2 THEN 1 ELSE NULL END) \"2 - 5 Days\"," +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 10 and "+
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 5 THEN 1 ELSE NULL END) \"5 - 10 Days\"," +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 15 and "+
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 10 THEN 1 ELSE NULL END) \"10 - 15 Days\"," +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 30 and "+
                "DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 15 THEN 1 ELSE NULL END) \"15 - 30 Days\"," +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 30 "+
                "THEN 1 ELSE NULL END) \"More than 30 Days\" " +
                        "FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID " +
                "LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID " +
                        "LEFT JOIN PRIORITYDEFINITION ON WORKORDERSTATES.PRIORITYID=PRIORITYDEFINITION.PRIORITYID " +
                        "WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=true) " +
                        "GROUP BY PRIORITYDEFINITION.PRIORITYNAME" + " \n"+ "ORDER BY PRIORITYDEFINITION.PRIORITYNAME";
        return sqlString;
    }
}
