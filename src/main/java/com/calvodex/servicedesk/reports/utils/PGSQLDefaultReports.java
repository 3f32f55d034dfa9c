/*
 * Builds the SQL text for a set of service desk reports: technician and group KPIs, SLA counts by
 * group and priority or by impact, monthly created and completed totals, resolution-time and
 * creation-hour bands, and the age of pending requests. Each method returns a query string and
 * runs nothing itself. Only the year-and-month report consults outside state, through MDHSettings,
 * to choose how its text ends. Date-bounded queries carry the bare words fromDate and toDate
 * inside the SQL where the lower and upper bounds of a time column go. Times are stored as numbers
 * on a millisecond scale, so they are divided by 1000 wherever they become dates.
 */
package com.calvodex.servicedesk.reports.utils;

import com.calvodex.mdh.MDHSettings;

import java.util.logging.Logger;

/**
 * Implements DefaultReportsInterface by returning one query per report. No connection, parameters
 * or result handling live here. The quoted aliases in each SELECT name the result columns, so
 * renaming one changes the column name the result set reports.
 */
public class PGSQLDefaultReports implements DefaultReportsInterface
{
    String fromDate = null;
    String toDate = null;
    private static Logger logger = Logger.getLogger(PGSQLDefaultReports.class.getName());


    /**
     * Returns one row per technician for work orders whose THD_WOID equals their own WORKORDERID
     * and whose CREATEDTIME lies between fromDate and toDate inclusive. The outer FROM picks
     * owners (wos0.OWNERID) of such work orders that have a first name. Grouping by both first
     * name and OWNERID keeps two technicians with the same first name in separate rows. Each
     * column is a correlated subquery that repeats the same THD_WOID and date filters and ties
     * back to the row through wos0.OWNERID.
     */
    @Override
    public String getKPIReportsOnTechnician()
    {
        // Inside the subqueries, the tests on std.STATUSNAME and wos.OWNERID reject the NULL rows
        // a LEFT JOIN leaves, so those joins act as inner joins: a work order with no state row or
        // no status definition is never counted. Closed within SLA means ISOVERDUE '0', and
        // exceeding means '1'. The percentages divide integer counts, so 2 within SLA out of 3
        // closed gives 200 / 3 = 66, not 66.7. The CASE returns 0 when the owner has no closed
        // calls. The within-SLA divisor is that same closed count, so that division never meets
        // zero.
        String sqlString = "SELECT au.FIRST_NAME \"Technician\", "

                //Total Number of calls created
                + "(SELECT COUNT(wo4.WORKORDERID) FROM Workorder_Threaded wot4 "
                + "INNER JOIN workorder wo4 ON wo4.WORKORDERID=wot4.WORKORDERID "
        + "LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID "
        + "  WHERE (wot4.THD_WOID=wot4.WORKORDERID) AND wo4.CREATEDTIME >= "+"fromDate AND wo4.CREATEDTIME <= "+"toDate AND wos4.OWNERID=(wos0.OWNERID)) "
                +"\"Total Number of calls created\","
                //Total Closed Calls
                + "(SELECT COUNT(wo.WORKORDERID) FROM WorkOrder_Threaded wot INNER JOIN WorkOrder wo ON wot.WORKORDERID=wo.WORKORDERID "
        + "LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
        + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  "
        + "WHERE   std.STATUSNAME = 'Closed' AND (wot.THD_WOID=wot.WORKORDERID) AND wo.CREATEDTIME >= "+"fromDate AND wo.CREATEDTIME <= "+"toDate AND wos.OWNERID=(wos0.OWNERID))"
        +"\"Total Closed Calls\", "
                //No: of calls Closed within SLA
                + "(SELECT COUNT(wo3.WORKORDERID) FROM WorkOrder_Threaded wot3 INNER JOIN WorkOrder wo3 ON wot3.WORKORDERID=wo3.WORKORDERID "
                + "LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
                + "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID   "
                + "WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '0' AND wo3.CREATEDTIME >= "+"fromDate AND wo3.CREATEDTIME <= "+"toDate AND wot3.THD_WOID=wot3.WORKORDERID  AND wos3.OWNERID=(wos0.OWNERID))"
                + " \"No: of calls Closed within SLA\", "
                //No of calls Closed exceeding SLA
                +"(SELECT COUNT(wo3.WORKORDERID)  "
                + "FROM WorkOrder_Threaded wot3 INNER JOIN WorkOrder wo3 ON wot3.WORKORDERID=wo3.WORKORDERID "
                + "LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
                + "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID   "
                + "   WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' AND wot3.THD_WOID=wot3.WORKORDERID  AND wo3.CREATEDTIME >= "+"fromDate AND wo3.CREATEDTIME <= "+"toDate AND wos3.OWNERID=(wos0.OWNERID)) "
                + "\"No of calls Closed exceeding SLA\","

                //% of calls created & completed within sla
                + "CASE WHEN "
                + "(SELECT COUNT(wo.WORKORDERID) "
                + "FROM WorkOrder_Threaded wot INNER JOIN WorkOrder wo ON wot.WORKORDERID=wo.WORKORDERID "
                + "LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
                + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  "
                + "WHERE   std.STATUSNAME = 'Closed' AND (wot.THD_WOID=wot.WORKORDERID) AND wo.CREATEDTIME >= "+"fromDate AND wo.CREATEDTIME <= "+"toDate AND wos.OWNERID=(wos0.OWNERID)) >0 THEN "

                + " (SELECT count(wo.workorderid) "
                + "FROM WorkOrder_Threaded wot INNER JOIN WorkOrder wo ON wot.WORKORDERID=wo.WORKORDERID "
                + "LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
                + "LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID    WHERE  ( std.STATUSNAME = 'Closed') and wot.THD_WOID=wot.WORKORDERID and wo.CREATEDTIME >= "+"fromDate AND wo.CREATEDTIME <= "+"toDate AND wos.OWNERID=(wos0.OWNERID) and wos.ISOVERDUE = '0'  ) * 100"
                + " / (select count(wo4.workorderid)"
                + " from workorder_threaded wot4 "
                + "INNER JOIN workorder wo4 on wo4.workorderid=wot4.workorderid "
                + "left join workorderstates wos4 on wos4.workorderid=wo4.workorderid  "
                +"LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID   "
                + "WHERE (wot4.THD_WOID=wot4.WORKORDERID) and wo4.CREATEDTIME >= "+"fromDate AND wo4.CREATEDTIME <= "+"toDate and wos4.OWNERID=(wos0.OWNERID) and  std4.STATUSNAME = 'Closed') "
                +"ELSE 0 END "
                + "\"% of calls created & completed within sla\", "

                //%of calls  created and completed exceeding SLA
                +"CASE WHEN "
                +"(SELECT COUNT(wo.WORKORDERID) "
                +"FROM WorkOrder_Threaded wot INNER JOIN WorkOrder wo ON wot.WORKORDERID=wo.WORKORDERID "
                +"LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
                +"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
                +"WHERE   std.STATUSNAME = 'Closed' AND (wot.THD_WOID=wot.WORKORDERID) AND wo.CREATEDTIME >= "+"fromDate AND wo.CREATEDTIME <= "+"toDate AND wos.OWNERID=(wos0.OWNERID)) >0 THEN "

                +"(SELECT count(wo3.WORKORDERID)  "
                +"FROM WorkOrder_Threaded wot3 INNER JOIN WorkOrder wo3 ON wot3.WORKORDERID=wo3.WORKORDERID "
                +"LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
                +"LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID  "
                +"WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1'  and wot3.THD_WOID=wot3.WORKORDERID and wo3.CREATEDTIME >= "+"fromDate AND wo3.CREATEDTIME <= "+"toDate and wos3.OWNERID=(wos0.OWNERID)) * 100"
                +" / (select count(wo4.workorderid)"
                +" from workorder_threaded wot4 "
                +"INNER JOIN workorder wo4 on wo4.workorderid=wot4.workorderid "
                +"left join workorderstates wos4 on wos4.workorderid=wo4.workorderid "
                +"WHERE  wos4.statusid=3 AND (wot4.THD_WOID=wot4.WORKORDERID) and wo4.CREATEDTIME >= "+"fromDate AND wo4.CREATEDTIME <= "+"toDate and wos4.OWNERID=(wos0.OWNERID)) "
                +"ELSE 0 END "
                +"\"%of calls  created and completed exceeding SLA\" "
                +"FROM WorkOrder_Threaded wot2 INNER JOIN WorkOrder wo2 ON wot2.WORKORDERID=wo2.WORKORDERID "
                +"LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid "
                +"LEFT JOIN AaaUser au ON au.user_id=wos0.ownerid  "
                +"WHERE (wot2.THD_WOID=wot2.WORKORDERID)  "
                +"AND wos0.OWNERID IS NOT NULL  and wo2.CREATEDTIME >= "+"fromDate AND wo2.CREATEDTIME <= "+"toDate and au.FIRST_NAME is not null  GROUP BY au.first_name,wos0.OWNERID";

        // The same text comes back on every call, since nothing in this method depends on instance
        // state or on any argument.
        return sqlString;

    }

    /**
     * Returns one row per technician and group. The outer query joins each work order in the
     * inclusive CREATEDTIME window to its owner and queue, then groups by queue name, first name,
     * OWNERID and QUEUEID. A work order with two WorkOrder_Queue rows therefore counts in both
     * groups. Each subquery repeats the window with the bare words fromDate and toDate, so
     * changing the range means changing every one of them.
     */
    @Override
    public String getKPIReportsOnGroupAndTechnician()
    {
        // Counts here correlate on both wos0.OWNERID and woq2.QUEUEID, and they do not filter on
        // thread id, so every work order counts, not only thread heads. The CASE test counts the
        // technician's closed calls in the current queue, as the divisor does, so a group with
        // none gives 0. NULLIF turns a zero divisor into NULL instead of
        // raising a division error. The null checks in the outer WHERE drop rows that lack an
        // owner, a first name or a queue name, so those left joins behave as inner joins.
        String sqlString = "SELECT au.FIRST_NAME \"Technician\", qd2.QUEUENAME \"Group\",  "
                //Total Number of calls created
                + "(SELECT COUNT(wo4.WORKORDERID) FROM workorder wo4  "
                +"LEFT JOIN WorkOrderStates wos4 ON wos4.WORKORDERID=wo4.WORKORDERID   "
                +"LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID "
                +"LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID "
                +"WHERE  wo4.CREATEDTIME >= "+"fromDate AND wo4.CREATEDTIME <= "+"toDate AND wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID)) "
                +"\"Total Number of calls created\","
                //Total Closed Calls

                + "(SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo  "
                +" LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
                +"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
                +"LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID "
                +"LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID  "
                +" WHERE   std.STATUSNAME = 'Closed' AND  wo.CREATEDTIME >= "+"fromDate AND wo.CREATEDTIME <= "+"toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID) )"
                +"\"Total Closed Calls\", "

                //No: of calls Closed within SLA
                + "(SELECT COUNT(wo3.WORKORDERID) FROM WorkOrder wo3 "
                +"LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
                +"LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID "
                +"LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "
                +"LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID   "
                +" WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '0' AND wo3.CREATEDTIME >= "+"fromDate AND wo3.CREATEDTIME <= "+"toDate AND "
                + " wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) "
                + "\"No: of calls Closed within SLA\", "
                //No of calls Closed exceeding SLA
                +"(SELECT COUNT(wo3.WORKORDERID)  "
                +"FROM WorkOrder wo3 "
                +"LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
                +"LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID "
                +" LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "
                +"LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID   "
                +" WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1' AND "
                +" wo3.CREATEDTIME >= "+"fromDate AND wo3.CREATEDTIME <= "+"toDate AND wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) "
                + "\"No of calls Closed exceeding SLA\","

                //% of calls created & completed within sla

                + "CASE WHEN (SELECT COUNT(wo.WORKORDERID) FROM WorkOrder wo  "
                +"LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
                +"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
                +"LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID "
                +" WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= "+"fromDate AND wo.CREATEDTIME <= "+"toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID)) >0 THEN  "
                +"(SELECT count(wo.workorderid) FROM WorkOrder wo "
                +"LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
                +"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID  "
                +"LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID "
                +"LEFT JOIN QueueDefinition qd ON woq.QUEUEID=qd.QUEUEID   "
                +" WHERE  ( std.STATUSNAME = 'Closed') and wo.CREATEDTIME >= "+"fromDate AND wo.CREATEDTIME <= "+"toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID) "
                + " and wos.ISOVERDUE = '0'  ) * 100"
                +" / NULLIF((select count(wo4.workorderid) "
                +"from workorder wo4 "
                +"left join workorderstates wos4 on wos4.workorderid=wo4.workorderid  "
                +"LEFT JOIN StatusDefinition std4 ON wos4.STATUSID=std4.STATUSID "
                +"LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID "
                +"LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID   "
                + "  WHERE wo4.CREATEDTIME >= "+"fromDate AND wo4.CREATEDTIME <= "+"toDate and wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID) and  std4.STATUSNAME = 'Closed'),0) "
                +"ELSE 0 END "
                + "\"% of calls created & completed within sla\", "

                //%of calls  created and completed exceeding SLA
                +"CASE WHEN "
                +"(SELECT COUNT(wo.WORKORDERID) "
                +"FROM WorkOrder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID "
                +"LEFT JOIN StatusDefinition std ON wos.STATUSID=std.STATUSID "
                +"LEFT JOIN WorkOrder_Queue woq ON wo.WORKORDERID=woq.WORKORDERID "
                +"WHERE   std.STATUSNAME = 'Closed' AND wo.CREATEDTIME >= "+"fromDate AND wo.CREATEDTIME <= "+"toDate AND wos.OWNERID=(wos0.OWNERID) AND woq.QUEUEID=(woq2.QUEUEID)) >0 THEN "
                + "(SELECT count(wo3.WORKORDERID)  "
                +"FROM WorkOrder wo3 LEFT JOIN WorkOrderStates wos3 ON wo3.WORKORDERID=wos3.WORKORDERID "
                + "LEFT JOIN StatusDefinition std3 ON wos3.STATUSID=std3.STATUSID "
                + "LEFT JOIN WorkOrder_Queue woq3 ON wo3.WORKORDERID=woq3.WORKORDERID "
                +"LEFT JOIN QueueDefinition qd3 ON woq3.QUEUEID=qd3.QUEUEID     "
                +"WHERE   std3.STATUSNAME = 'Closed'  AND wos3.ISOVERDUE = '1'  and wo3.CREATEDTIME >= "+"fromDate AND wo3.CREATEDTIME <= "+"toDate and wos3.OWNERID=(wos0.OWNERID) AND woq3.QUEUEID=(woq2.QUEUEID)) * 100"
                +" / NULLIF((select count(wo4.workorderid)"
                +" from workorder wo4 "
                +"left join workorderstates wos4 on wos4.workorderid=wo4.workorderid "
                +"LEFT JOIN WorkOrder_Queue woq4 ON wo4.WORKORDERID=woq4.WORKORDERID "
                +"LEFT JOIN QueueDefinition qd4 ON woq4.QUEUEID=qd4.QUEUEID     "
                +"WHERE  wos4.statusid=3 AND  wo4.CREATEDTIME >= "+"fromDate AND wo4.CREATEDTIME <= "+"toDate and wos4.OWNERID=(wos0.OWNERID) AND woq4.QUEUEID=(woq2.QUEUEID))"
                + ",0) ELSE 0 END "
                +"\"%of calls  created and completed exceeding SLA\" "
                +"FROM WorkOrder wo2  "
                +"LEFT JOIN WorkOrderStates wos0 ON wos0.workorderid=wo2.workorderid "
                +"LEFT JOIN AaaUser au ON au.user_id=wos0.ownerid  "
                + "LEFT JOIN WorkOrder_Queue woq2 ON wo2.WORKORDERID=woq2.WORKORDERID "
                +"LEFT JOIN QueueDefinition qd2 ON woq2.QUEUEID=qd2.QUEUEID  "
                + " WHERE  wos0.OWNERID IS NOT NULL  and wo2.CREATEDTIME >= "+"fromDate AND wo2.CREATEDTIME <= "+"toDate and au.FIRST_NAME is not null and qd2.QUEUENAME is not null  "
                +"GROUP BY qd2.QUEUENAME ,au.first_name,wos0.OWNERID, woq2.QUEUEID";

        // Percent columns divide integer counts, so 1 of 3 closed calls within SLA yields 100 / 3
        // = 33. A group that has a technician's calls but none closed shows 0 in both percent
        // columns.
        return sqlString;
    }

    /**
     * Builds one row per queue and priority from four grouped subqueries joined on QUEUEID and
     * PRIORITYID. Inbound counts work orders created in the window. The completed and SLA tables
     * count work orders whose COMPLETEDTIME falls in it, so a work order created before fromDate
     * but completed inside the window adds to Completed without adding to Inbound. Only pairs
     * present in InboundTable get a row, because InboundTable is the preserved side of the RIGHT
     * JOIN and the left side of every later LEFT JOIN.
     */
    @Override
    public String getKPIReportsOnGroupTechnicianAndPriority()
    {
        // Divisions are integer, so 3 violated out of 8 completed gives 300 / 8 = 37. A grouped
        // row always has a count of at least 1, and a missing completed row leaves COMPLETED NULL,
        // so the percentage becomes NULL rather than dividing by zero. Join equality never matches
        // NULL. Work orders with no queue or no priority, grouped under a NULL key, therefore get
        // an Inbound count but NULL in every other column. An inbound queue id with no definition
        // still shows, with a NULL group name.
        String sqlString = "SELECT QueueDefinition.QUEUENAME \"Groups\","
                +"PriorityDefinition.PRIORITYNAME \"Priority\", "
                +"InboundTable.INBOUND \"Inbound\","
                +"CompletedTable.COMPLETED \"Completed\", "
                +"SlaViolatedTable.SLA_VIOLATED \"SLA Violated Count\" ,"
                +"( (SlaViolatedTable.SLA_VIOLATED*100)/CompletedTable.COMPLETED )  "
                +"\"SLA Violated %\" ,"
                +"SlaNotViolatedTable.SLA_NOT_VIOLATED \"SLA Not Violated\","
                +"( (SlaNotViolatedTable.SLA_NOT_VIOLATED*100)/CompletedTable.COMPLETED )  "
                +"\"% SLA Not Violated\"  "


                +"FROM QueueDefinition "

                //Inbound
                +" RIGHT JOIN "
                +"( SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) INBOUND FROM WorkOrder "
        +" LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                +"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID "
                +"WHERE  WorkOrder.CREATEDTIME >= "
                +"fromDate AND WorkOrder.CREATEDTIME <= "
                +"toDate "
                +"GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID "
                +") AS InboundTable "


                //Completed
                +"ON InboundTable.QUEUEID = QueueDefinition.QUEUEID "
                +"LEFT JOIN"
                +"( SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) COMPLETED FROM WorkOrder "
                +"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                +"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID "
                +"WHERE WorkOrder.COMPLETEDTIME >= "
                +"fromDate AND WorkOrder.COMPLETEDTIME <= "
                +"toDate "
                +"GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID "
                +") AS CompletedTable "
                +"ON InboundTable.QUEUEID = CompletedTable.QUEUEID "
                +"AND InboundTable.PRIORITYID = CompletedTable.PRIORITYID "
                //SLA Violated
                +"LEFT JOIN "
                +"( SELECT WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID, COUNT(WorkOrder.WORKORDERID) SLA_VIOLATED FROM WorkOrder "
                +"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                +"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID "
                +"WHERE WorkOrder.COMPLETEDTIME >= "
                +"fromDate AND WorkOrder.COMPLETEDTIME <= "
                +"toDate  "
                +"AND  WorkOrderStates.ISOVERDUE = true "
                +"GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID "
                +") AS SlaViolatedTable "
                +"ON InboundTable.QUEUEID = SlaViolatedTable.QUEUEID "
                +" AND InboundTable.PRIORITYID = SlaViolatedTable.PRIORITYID "
                //SLA Not violated
                +"LEFT JOIN ("
                +"SELECT WorkOrder_Queue.QUEUEID,"
                +"WorkOrderStates.PRIORITYID,"
                +"COUNT(WorkOrder.WORKORDERID) SLA_NOT_VIOLATED FROM WorkOrder "
                +"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                +"LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID=WorkOrder_Queue.WORKORDERID "
                + "WHERE "
                +" WorkOrder.COMPLETEDTIME >= "
                +"fromDate AND WorkOrder.COMPLETEDTIME <= "
                +"toDate "
                +"AND WorkOrderStates.ISOVERDUE = false "
                +"GROUP BY WorkOrder_Queue.QUEUEID, WorkOrderStates.PRIORITYID "
                +") AS SlaNotViolatedTable "
                +"ON InboundTable.QUEUEID = SlaNotViolatedTable.QUEUEID "
                +"AND InboundTable.PRIORITYID = SlaNotViolatedTable.PRIORITYID "

                +"LEFT JOIN PriorityDefinition ON InboundTable.PRIORITYID = PriorityDefinition.PRIORITYID \n" +
                "ORDER BY InboundTable.QUEUEID, InboundTable.PRIORITYID";	//No I18N
        // Rows sort by queue id and then by priority id, not by the names shown. In ascending
        // order PostgreSQL places NULL ids last, so the no-queue rows close the list.
        return sqlString;

    }

    /**
     * Counts work orders created in each calendar month, with the number completed in that same
     * month beside it.
     */
    @Override
    public String getCountofRequestCreatedAndCompletedByYearAndMonth()
    {
        // The outer query groups by the year and the month name of CREATEDTIME. In the Completed
        // subquery, max(...) over the group's creation times only serves to read back the group's
        // year and month, since every row in the group shares them. The subquery then counts work
        // orders with COMPLETEDTIME above 0 completed in that month, with no other date limit. A
        // March row thus counts requests created in March and, separately, requests completed in
        // March whatever their creation date. The 'Month' format pads names to a fixed width, and
        // both sides use it, so they still compare equal.
        String sqlString = "select to_char(from_unixtime(wo.CREATEDTIME/1000),'YYYY') \"Year\", to_char(from_unixtime(wo.CREATEDTIME/1000),'Month') \"Month\" , count(wo.workorderid) created,"+
                "(SELECT count(wo_comp.workorderid) from workorder wo_comp where wo_comp.completedtime>0"+
                " and to_char(from_unixtime(wo_comp.COMPLETEDTIME/1000),'YYYY')=to_char(max(from_unixtime"+
                "(wo.CREATEDTIME/1000)),'YYYY') AND  to_char(from_unixtime(wo_comp.COMPLETEDTIME/1000),'Month')="+
                " to_char(max(from_unixtime(wo.CREATEDTIME/1000)),'Month')) \"Completed\""+
                " FROM workorder wo LEFT JOIN WorkOrderStates wos ON wo.WORKORDERID=wos.WORKORDERID LEFT JOIN StatusDefinition std"+
                " ON wos.STATUSID=std.STATUSID ";
        // Asked on each call rather than stored, so the branch follows the setting as it stands
        // when the query is built.
        boolean isMDHSetup = MDHSettings.getInstance().isMDHSetup(); //MDH setups are not limited to the last year.
        // Each branch appends the whole tail, because the other branch's WHERE has to come before
        // GROUP BY. The base text ends in a space, so a tail that starts with a keyword joins
        // without running words together.
        if(isMDHSetup){
            // ORDER BY 1 sorts by the year text. Within a year, min(wo.CREATEDTIME) puts the
            // months in calendar order, whereas sorting on the month name would place April before
            // January.
            sqlString += " group by to_char(from_unixtime(wo.CREATEDTIME/1000),'YYYY'),to_char(from_unixtime(wo.CREATEDTIME/1000),'Month')\n" +
                    "ORDER BY 1, min(wo.CREATEDTIME)";
        }
        else
        {
            // Subtracting the interval from CURRENT_DATE gives midnight at the start of the same
            // date one year ago, and the strict > keeps only work orders created after it. The
            // completed counts are not limited this way, so the oldest month shown can include
            // completions of requests created before the window.
            sqlString+= "where from_unixtime(wo.CREATEDTIME/1000) > CURRENT_DATE-INTERVAL '1 YEAR'   "+
            "group by to_char(from_unixtime(wo.CREATEDTIME/1000),'YYYY'),to_char(from_unixtime(wo.CREATEDTIME/1000),'Month')\n" +
                    "ORDER BY 1, min(wo.CREATEDTIME)";
        }

        // The two forms differ only in that one-year filter. The grouping and ordering are the
        // same text in both.
        return sqlString;
    }

    /**
     * Counts completed work orders per group by how long each took from creation to completion,
     * for requests created between fromDate and toDate inclusive.
     */
    @Override
    public String getClosedWithinRangeByGroup()
    {
        // Durations are in milliseconds. Dividing by 60*60*1000*1.0 makes the hours decimal, so 90
        // minutes gives 1.5 rather than 1. Each bucket takes values above its lower bound up to
        // and including its upper bound, and the buckets meet without gaps, so each positive
        // duration lands in exactly one and they add up to Total. The 1-2 days bucket mixes units:
        // above 24 hours and at most 2 days. So 30 hours (1.25 days) counts there, and 72 hours
        // counts in 2-5 days. A duration of 0 or less counts in no bucket and not in Total.
        String sqlString = "SELECT "
                + " QueueDefinition.QUEUENAME \"Group\", "
                + " sum(CASE WHEN  (WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME) > 0 THEN 1 ELSE 0 END) \"Total\", "
                + " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0))> 0 AND  ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 1 THEN 1 ELSE 0 END) \"< 1 hr\", "
                + " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 1 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 4  THEN 1 ELSE 0 END ) \"1-4 hrs\","
                + " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 4 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 8  THEN 1 ELSE 0 END ) \"4-8 hrs\","
                + " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 8 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 12  THEN 1 ELSE 0 END ) \"8-12 hrs\","
                + " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 12 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) <= 24  THEN 1 ELSE 0 END ) \"12-24 hrs\","
                + " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(60*60*1000*1.0)) > 24 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 2  THEN 1 ELSE 0 END ) \"1-2 days\","
                + " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 2 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 5  THEN 1 ELSE 0 END ) \"2-5 days\","
                + " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 5 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 10  THEN 1 ELSE 0 END ) \"5-10 days\","
                + " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 10 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 20  THEN 1 ELSE 0 END ) \"10-20 days\","
                + " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 20 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 30  THEN 1 ELSE 0 END ) \"20-30 days\","
                + " sum(CASE WHEN ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) > 30 AND ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) <= 45  THEN 1 ELSE 0 END ) \"30-45 days\","
                + " sum(CASE WHEN  ((WORKORDER.COMPLETEDTIME - WORKORDER.CREATEDTIME)/(24*60*60*1000*1.0)) >45 THEN 1 ELSE 0 END) \"45+ days\""
                + " FROM WorkOrder "
                + "    LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID = WorkOrderStates.WORKORDERID "
                + " LEFT JOIN WorkOrder_Queue ON WorkOrder.WORKORDERID = WorkOrder_Queue.WORKORDERID  "
                + " LEFT JOIN QueueDefinition ON WorkOrder_Queue.QUEUEID = QueueDefinition.QUEUEID "
                + " WHERE  WorkOrder.COMPLETEDTIME>0 AND WorkOrder.CREATEDTIME >=" + "fromDate   AND  WorkOrder.CREATEDTIME <=" +"toDate "
                + " GROUP BY QueueDefinition.QUEUENAME \n" +
                "ORDER BY 1 asc"; //No i18N
        // Grouping is by queue name alone. Work orders without a queue form one row with a NULL
        // name, which the ascending sort places last, and two queues sharing a name merge into one
        // row. COMPLETEDTIME above 0 is what keeps unfinished requests out of every column.
        return sqlString;
    }

    /**
     * Returns, per month name, how many work orders were created in each three-hour band of the
     * day. The band is read from CREATEDTIME divided by 1000, and no status or group filter
     * applies.
     */
    @Override
    public String getRequestCreatedbyHour()
    {
        // Buckets use HOUR() of the creation time. Each takes hours above its lower bound (the
        // first also takes hour 0) up to and including its upper one, so hour 3 counts under
        // "0:0 to 3:0 hrs" and hour 4 under
        // "3:00 to 6:00 hrs". No date range is applied. Rows group by month name alone, so the
        // same month of different years adds into one row.
        String sqlString = "select to_char(from_unixtime(wo.CREATEDTIME/1000),'Month') \"Month\","
        +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>=0 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 3 THEN 1 ELSE 0 END) \"0:0 to 3:0 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>3 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 6 THEN 1 ELSE 0 END) \"3:00 to 6:00 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>6 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 9 THEN 1 ELSE 0 END) \"6:00 to 9:00 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>9 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 12 THEN 1 ELSE 0 END) \"9:00 to 12:00 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>12 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 15 THEN 1 ELSE 0 END) \"12:00 to 15:00 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>15 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 18 THEN 1 ELSE 0 END) \"15:00 to 18:00 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>18 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 21 THEN 1 ELSE 0 END) \"18:00 to 21:00 hrs\","
                +"sum(CASE WHEN  HOUR(from_unixtime(wo.CREATEDTIME/1000))>21 AND   HOUR(from_unixtime(wo.CREATEDTIME/1000)) <= 24 THEN 1 ELSE 0 END) \"21:00 to 24:00 hrs\" "
                +"from workorder wo "
                +"group by to_char(from_unixtime(wo.CREATEDTIME/1000),'Month') \n" +
                "order by to_char(from_unixtime(wo.CREATEDTIME/1000),'Month')"; //No I18N
        // Rows sort on the padded month-name text, so they run alphabetically: April, August,
        // December and onward, with January after February.
        return sqlString;
    }

    /**
     * Gives one row per impact, with status counts, SLA counts and two kinds of percentage. All
     * counts cover work orders created between fromDate and toDate inclusive; the KPI-by-priority
     * report instead uses COMPLETEDTIME for its completed counts.
     */
    @Override
    public String getRequestCountinStatusByImpact()
    {
        // Each subquery groups by IMPACTID under its own condition. Closed is any status with
        // ISPENDING false. Open is ISPENDING true with STATUSSTOPCLOCK false, and On Hold is
        // ISPENDING true with STATUSSTOPCLOCK true. Resolved matches the status name, and Awaiting
        // User Response matches NOTIFICATIONSTATUS 'TECH_REPLY'. The SLA pair splits on ISOVERDUE.
        // Only impact ids with a created request appear, and an id with no rows for a condition
        // gets NULL there, not 0. Closed Percentage divides by Inbound in integers, so 5 of 12
        // gives 500 / 12 = 41.
        String sqlString = "SELECT ImpactDefinition.NAME \"Impact\","
                +"InProgressTable.INPROGRESS \"Open\","
                +"OnHoldTable.ONHOLD \"On Hold\","
                +"ResolvedTable.RESOLVED \"Resolved\","
                +"    CompletedTable.COMPLETED \"Closed\","
                +"PendingTable.PENDINGRESPONSE \"Awaiting User Response\","
                +"    InboundTable.INBOUND \"TotalCount\","
                +"    ( (CompletedTable.COMPLETED*100)/InboundTable.INBOUND)  \"Closed Percentage\","
                +"SlaViolatedTable.SLA_VIOLATED \"SLA Violated Count\" ,"
                +"( (SlaViolatedTable.SLA_VIOLATED*100)/CompletedTable.COMPLETED )  "
                +"\"SLA Violated %\" ,"
                +"SlaNotViolatedTable.SLA_NOT_VIOLATED \"SLA Not Violated\","
                +"( (SlaNotViolatedTable.SLA_NOT_VIOLATED*100)/CompletedTable.COMPLETED )  "
                +"\"% SLA Not Violated\"  "	//No I18N

                +"    FROM ImpactDefinition "

                //Inbound
                +" RIGHT JOIN "
                +"( SELECT  WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) INBOUND FROM WorkOrder "
                +" LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                +" WHERE  WorkOrder.CREATEDTIME >= "
                +"fromDate AND WorkOrder.CREATEDTIME <= "
                +"toDate "
                +"GROUP BY  WorkOrderStates.IMPACTID "
                +") AS InboundTable "
                +"ON  InboundTable.IMPACTID = ImpactDefinition.IMPACTID "


                //COMPLETED
                +"LEFT JOIN( SELECT  "
                +"WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) COMPLETED FROM WorkOrder "
                +" LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                +" LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "
        		+"WHERE  WorkOrder.CREATEDTIME >= "
                +"fromDate AND WorkOrder.CREATEDTIME <= "
                + "toDate AND "
                + "STATUSDEFINITION.ISPENDING= false "
                + "GROUP BY WorkOrderStates.IMPACTID "
        		+") AS CompletedTable "
        		+"ON InboundTable.IMPACTID = CompletedTable.IMPACTID "

                //In Progress
                +"LEFT JOIN( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) INPROGRESS FROM WorkOrder "
                +" LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                +" LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "
        		+"WHERE  WorkOrder.CREATEDTIME >= "
        		+"fromDate AND WorkOrder.CREATEDTIME <= "
        		+"toDate AND "
                +"STATUSDEFINITION.ISPENDING=true AND STATUSDEFINITION.STATUSSTOPCLOCK=false "
                +"GROUP BY WorkOrderStates.IMPACTID "
        		+") "
        		+"AS InProgressTable "
        		+"ON InboundTable.IMPACTID = InProgressTable.IMPACTID "

        		//On Hold
                +"LEFT JOIN( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) ONHOLD FROM WorkOrder "
                +" LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
            	+" LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "
        		+"WHERE  WorkOrder.CREATEDTIME >= "
        		+"fromDate AND WorkOrder.CREATEDTIME <= "
        		+"toDate AND "
                +"STATUSDEFINITION.ISPENDING=true AND STATUSDEFINITION.STATUSSTOPCLOCK=true "
        		+"GROUP BY WorkOrderStates.IMPACTID "
        		+") "
        		+"AS OnHoldTable "
        		+"ON InboundTable.IMPACTID = OnHoldTable.IMPACTID "

        		//Resolved
                +"LEFT JOIN( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) RESOLVED FROM WorkOrder "
                +" LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
            	+" LEFT JOIN STATUSDEFINITION ON STATUSDEFINITION.STATUSID=WorkOrderStates.STATUSID "
        		+"WHERE  WorkOrder.CREATEDTIME >= "
        		+"fromDate AND WorkOrder.CREATEDTIME <= "
        		+"toDate AND "
                +"STATUSDEFINITION.STATUSNAME = 'Resolved' "
        		+"GROUP BY WorkOrderStates.IMPACTID "
        		+") "
        		+"AS ResolvedTable "
        		+"ON InboundTable.IMPACTID = ResolvedTable.IMPACTID "

                +"LEFT JOIN( SELECT WorkOrderStates.IMPACTID, COUNT(WorkOrder.WORKORDERID) PENDINGRESPONSE FROM WorkOrder "
                +" LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                +" WHERE  WorkOrder.CREATEDTIME >= "
                +"fromDate AND WorkOrder.CREATEDTIME <= "
        		+"toDate AND "
                +"WorkOrderStates.NOTIFICATIONSTATUS='TECH_REPLY' "
                +"GROUP BY WorkOrderStates.IMPACTID "
        		+") "
        		+"AS PendingTable "
        		+"ON InboundTable.IMPACTID = PendingTable.IMPACTID "

        		//SLA Violated
                +"LEFT JOIN"
                +"(SELECT WorkOrderStates.IMPACTID,COUNT(WorkOrder.WORKORDERID) SLA_VIOLATED "
                +"FROM WorkOrder "
                +"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                +"WHERE WorkOrder.CREATEDTIME >= "
                +"fromDate AND WorkOrder.CREATEDTIME <= "
                +"toDate AND "
                +"WorkOrderStates.ISOVERDUE = true "
                +"GROUP BY WorkOrderStates.IMPACTID ) "
                +"AS SlaViolatedTable ON InboundTable.IMPACTID = SlaViolatedTable.IMPACTID "

                //SLA Not Violated
                +"LEFT JOIN"
                +"(SELECT WorkOrderStates.IMPACTID,COUNT(WorkOrder.WORKORDERID) SLA_NOT_VIOLATED "
                +"FROM WorkOrder "
                +"LEFT JOIN WorkOrderStates ON WorkOrder.WORKORDERID=WorkOrderStates.WORKORDERID "
                +"WHERE WorkOrder.CREATEDTIME >= "
                +"fromDate AND WorkOrder.CREATEDTIME <= "
                +"toDate AND "
                +"WorkOrderStates.ISOVERDUE = false "
                +"GROUP BY WorkOrderStates.IMPACTID ) "
                +"AS SlaNotViolatedTable ON InboundTable.IMPACTID = SlaNotViolatedTable.IMPACTID  \n" +
                "ORDER BY  InboundTable.IMPACTID ";	//No I18N

        // Rows sort by IMPACTID. Work orders with no state row or no impact fall into a NULL-id
        // group, which sorts last. Since NULL keys never match in the joins, that group shows its
        // Inbound count and NULL everywhere else.
        return sqlString;
    }

    /**
     * Ages each pending request, meaning one whose status has ISPENDING true, from its creation to
     * now(), and counts it into day bands per queue name. No date window applies, so every pending
     * request counts however old it is.
     */
    @Override
    public String getPendingRequestAgeByGroup()
    {
        // DATE_PART('day', ...) takes the day field of the interval and drops the hours. A request
        // 2 days 23 hours old counts as 2 and lands in 0 - 2 Days, while one 3 days 1 hour old
        // lands in 2 - 5 Days. The bands meet without gaps, so each request counts in one band and
        // the bands add to Total Pending Count. COUNT skips the NULL from ELSE NULL, which makes
        // each CASE count only its own band. The INNER JOIN leaves out work orders with no state
        // row.
        String sqlString = "SELECT QUEUEDEFINITION.QUEUENAME," +
                "COUNT(WORKORDER.WORKORDERID) \"Total Pending Count\"," +
                "COUNT(CASE WHEN DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) \"0 - 2 Days\"," +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) \"2 - 5 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) \"5 - 10 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) \"10 - 15 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) \"15 - 30 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 THEN 1 ELSE NULL END) \"More than 30 Days\" " +
                "FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID " +
                "LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID " +
                "LEFT JOIN WORKORDER_QUEUE ON WORKORDER.WORKORDERID = WORKORDER_QUEUE.WORKORDERID " +
                "LEFT JOIN QUEUEDEFINITION ON WORKORDER_QUEUE.QUEUEID=QUEUEDEFINITION.QUEUEID " +
                "WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=true) " +
                "GROUP BY QUEUEDEFINITION.QUEUENAME \n" +
                "ORDER BY QUEUEDEFINITION.QUEUENAME"; //No I18N

        // Requests with no queue form a row with a NULL name, which sorts last, and queues that
        // share a name merge into one row.
        return sqlString;
    }

    /**
     * Uses the same day banding and pending filter as the group report, but groups by the category
     * recorded on the work order's state row.
     */
    @Override
    public String getPendingRequestAgeByCategory()
    {
        // A request with no CATEGORYID, or with one that has no definition, counts under a NULL
        // category name and sorts last. Categories that share a name merge into one row.
        String sqlString = "SELECT CATEGORYDEFINITION.CATEGORYNAME," +
                "COUNT(WORKORDER.WORKORDERID) \"Total Pending Count\"," +
                "COUNT(CASE WHEN DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) \"0 - 2 Days\"," +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) \"2 - 5 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) \"5 - 10 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) \"10 - 15 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) \"15 - 30 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 THEN 1 ELSE NULL END) \"More than 30 Days\" " +
                "FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID " +
                "LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID " +
                "LEFT JOIN CATEGORYDEFINITION ON WORKORDERSTATES.CATEGORYID=CATEGORYDEFINITION.CATEGORYID " +
                "WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=true) " +
                "GROUP BY CATEGORYDEFINITION.CATEGORYNAME \n" +
                "ORDER BY CATEGORYDEFINITION.CATEGORYNAME"; //No I18N

        return sqlString;
    }

    /**
     * Uses the same day banding and pending filter, grouped by the first name of the technician
     * who owns each request.
     */
    @Override
    public String getPendingRequestAgeByTechnician()
    {
        // Grouping by FIRST_NAME alone merges technicians who share a first name, unlike the KPI
        // reports, which also group by OWNERID. Unassigned requests and owners with no first name
        // fall together into one NULL row.
        String sqlString = "SELECT AAAUSER.FIRST_NAME," +
                "COUNT(WORKORDER.WORKORDERID) \"Total Pending Count\"," +
                "COUNT(CASE WHEN DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 2 THEN 1 ELSE NULL END) \"0 - 2 Days\"," +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 5 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 2 THEN 1 ELSE NULL END) \"2 - 5 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 10 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 5 THEN 1 ELSE NULL END) \"5 - 10 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 15 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 10 THEN 1 ELSE NULL END) \"10 - 15 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) <= 30 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 15 THEN 1 ELSE NULL END) \"15 - 30 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000)) > 30 THEN 1 ELSE NULL END) \"More than 30 Days\" " +
                "FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID " +
                "LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID " +
                "LEFT JOIN AAAUSER ON WORKORDERSTATES.OWNERID=AAAUSER.USER_ID " +
                "WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=true) " +
                "GROUP BY AAAUSER.FIRST_NAME \n" +
                "ORDER BY AAAUSER.FIRST_NAME"; //No I18N

        return sqlString;
    }

    /**
     * Uses the same day banding and pending filter, grouped by the priority name on each request's
     * state row.
     */
    @Override
    public String getPendingRequestAgeByPriority()
    {
        // Requests with no PRIORITYID land in a row with a NULL name. now() is fixed at the start
        // of the transaction, so every band in one run measures age against the same instant.
        String sqlString = "SELECT PRIORITYDEFINITION.PRIORITYNAME," +
                "COUNT(WORKORDER.WORKORDERID) \"Total Pending Count\"," +
                "COUNT(CASE WHEN DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 2 THEN 1 ELSE NULL END) \"0 - 2 Days\"," +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 5 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 2 THEN 1 ELSE NULL END) \"2 - 5 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 10 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 5 THEN 1 ELSE NULL END) \"5 - 10 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 15 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 10 THEN 1 ELSE NULL END) \"10 - 15 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  <= 30 and DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 15 THEN 1 ELSE NULL END) \"15 - 30 Days\", " +
                "COUNT(CASE when DATE_PART('day', now() - FROM_UNIXTIME(WORKORDER.CREATEDTIME/1000))  > 30 THEN 1 ELSE NULL END) \"More than 30 Days\" " +
                "FROM WORKORDER INNER JOIN WORKORDERSTATES on WORKORDERSTATES.WORKORDERID = WORKORDER.WORKORDERID " +
                "LEFT JOIN STATUSDEFINITION on STATUSDEFINITION.STATUSID = WORKORDERSTATES.STATUSID " +
                "LEFT JOIN PRIORITYDEFINITION ON WORKORDERSTATES.PRIORITYID=PRIORITYDEFINITION.PRIORITYID " +
                "WHERE WORKORDERSTATES.STATUSID IN ( Select STATUSID from StatusDefinition where ISPENDING=true) " +
                "GROUP BY PRIORITYDEFINITION.PRIORITYNAME \n" +
                "ORDER BY PRIORITYDEFINITION.PRIORITYNAME"; //No I18N

        // Rows come back in alphabetical order of priority name, with the NULL-named row last.
        return sqlString;
    }

}
