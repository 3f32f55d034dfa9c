package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import java.util.Iterator;

/**
 * Builds WO_Assessment rows and their technician, group, status and hold rows for one work order.
 * Rows are built in memory and written together at the end.
 */
public class WOAssessmentUtil {
/*
 * Rebuilds a work order's assessment records from its history (technician, group and status changes).
 */
private void addDataFromHistory(Long woId) throws Exception {
    
            // Rules for the whole method. The work order needs a CREATE history row, and every
            // numeric field read from the diffs must parse. Otherwise an exception is thrown
            // before DataAccess.add, and nothing is written.
            Criteria crit = new Criteria(Column.getColumn("WorkOrderHistory","WORKORDERID"), woId ,0);
            SelectQueryImpl sqi = new SelectQueryImpl(new Table("WorkOrderHistory"));
            // The state and queue tables are fetched in the same query only to supply fallback
            // values when the history holds no technician, group or status change.
            Join join = new Join("WorkOrderHistory","WorkOrderHistoryDiff",new String[]{"HISTORYID"}, new String[]{"HISTORYID"},1);
            sqi.addJoin(join);
            join = new Join("WorkOrderHistory","WorkOrderStates",new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},1);
            sqi.addJoin(join);
            join = new Join("WorkOrderStates","WorkOrder_Queue",new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"},1);
            sqi.addJoin(join);
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistory", "WORKORDERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistory", "OPERATIONTIME"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistory", "OPERATION"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "HISTORYDIFFID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "PREV_VALUE"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "CURRENT_VALUE"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
            sqi.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
            // Rows are sorted by ascending HISTORYID. Each pass below closes the previous segment
            // with the next change, so it depends on changes arriving in this order.
            sqi.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"),true),0);
            sqi.setCriteria(crit);
            DataObject migratedDO = DataAccess.get(sqi);                                                               
            // Operator 0 selects the CREATE row here. Operator 1 further down selects every other
            // history row.
            crit = new Criteria(Column.getColumn("WorkOrderHistory","OPERATION"),"CREATE",0);   
            // getRow returns null when nothing matches, so a work order without a CREATE row fails
            // on the next line.
            Row createdTimeWOHistoryRow = migratedDO.getRow("WorkOrderHistory",crit);
            Long createdTime = (Long)createdTimeWOHistoryRow.get("OPERATIONTIME");
            boolean isFirstStatusEntry = true,isFirstTechEntry = true,isFirstGroupEntry = true;
            crit = new Criteria(Column.getColumn("WorkOrderHistory","OPERATION"),"CREATE",1);   
            Iterator itr = migratedDO.getRows("WorkOrderHistory",crit);
            DataObject assessmentDObj = DataAccess.constructDataObject();
            // This creation-time assessment owns the first technician, group and status segment.
            // Later segments each get their own WO_Assessment row.
            Row wo_assessmentRow=new Row("WO_Assessment");
            wo_assessmentRow.set("WORKORDERID",woId);
            wo_assessmentRow.set("EXECUTEDTIME",createdTime);
            // The row is added before its ASSESSMENTID is read below. Every child row takes its
            // ASSESSMENTID from a row already added to assessmentDObj.
            assessmentDObj.addRow(wo_assessmentRow);
            String prevVal = null, currentVal = null;
            Long historyId = null, operationTime = null , executionTime = null;
            int i=0;
            crit = new Criteria(Column.getColumn("WorkOrderHistory","OPERATION"),"CREATE",1);   
            itr = migratedDO.getRows("WorkOrderHistory",crit);
            // Technician pass. Each OWNERID diff ends the segment of its PREV_VALUE technician.
            // Example: created at T0 with A, then A→B at T1 and B→C at T2. The passes give row A
            // (T0–T1, next B), row B (T1–T2, next C), then an open row C starting at T2.
            while(itr.hasNext()){
                Row updateWOHistoryRow = (Row) itr.next();
                historyId = (Long) updateWOHistoryRow.get("HISTORYID");
                operationTime = (Long) updateWOHistoryRow.get("OPERATIONTIME");
                crit = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"), historyId ,0);   
                crit= crit.and(new Criteria(Column.getColumn("WorkOrderHistoryDiff","COLUMNNAME"),"OWNERID",0));
                Iterator techItr = migratedDO.getRows("WorkOrderHistoryDiff",crit);
                while(techItr.hasNext()){  
                   Row woHistoryDiffRow = (Row) techItr.next();
                   historyId = (Long) woHistoryDiffRow.get("HISTORYID");
                   crit = new Criteria(Column.getColumn("WorkOrderHistory","HISTORYID"), historyId ,0);   
                   Iterator hisItr = migratedDO.getRows("WorkOrderHistory",crit);
                   while(hisItr.hasNext()){  
                       Row operationTimeRow = (Row) hisItr.next();
                       operationTime = (Long) operationTimeRow.get("OPERATIONTIME");
                   }
                   prevVal = (String) woHistoryDiffRow.get("PREV_VALUE");
                   currentVal = (String) woHistoryDiffRow.get("CURRENT_VALUE");
                   // At most one WO_Tech_Info row has a null NEXTTECHNICIANID at any time. This is
                   // the still-open segment, and it is closed before a new one is added.
                   crit = new Criteria(Column.getColumn("WO_Tech_Info","NEXTTECHNICIANID"), null ,0);
                   Row woTechInfoRowForUpdate = assessmentDObj.getRow("WO_Tech_Info", crit);
                   executionTime = operationTime;
                   if(woTechInfoRowForUpdate != null){                  
                       Object assessmentId = woTechInfoRowForUpdate.get("ASSESSMENTID");
                       Long endTime = (Long) woTechInfoRowForUpdate.get("ENDTIME");
                       // The new segment starts where the open one ended, not at this change's
                       // time.
                       executionTime = endTime;
                       crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"), assessmentId ,0);   
                       Row woAssessmentRow = assessmentDObj.getRow("WO_Assessment",crit);
                       Long timeSpentStartTime = (Long) woAssessmentRow.get("EXECUTEDTIME");
                       Long timeSpent = getTimeSpentInMinutes(woId,timeSpentStartTime,executionTime);
                       // PREV_VALUE must be a numeric string. new Integer throws
                       // NumberFormatException on null or non-digit text.
                       woTechInfoRowForUpdate.set("NEXTTECHNICIANID",new Integer(prevVal));
                       woTechInfoRowForUpdate.set("TIMESPENT",timeSpent);
                       assessmentDObj.updateRow(woTechInfoRowForUpdate);
                   }
                   Row woTechInfoRow = new Row("WO_Tech_Info");
                   // The first change attaches to the creation assessment. Its segment runs from
                   // the creation time to this change.
                   if(isFirstTechEntry) {
                        woTechInfoRow.set("ASSESSMENTID",wo_assessmentRow.get("ASSESSMENTID"));
                   }
                   else {
                        Row wo_assessmentTechRow = new Row("WO_Assessment");
                        wo_assessmentTechRow.set("WORKORDERID",woId);
                        wo_assessmentTechRow.set("EXECUTEDTIME",executionTime);
                        assessmentDObj.addRow(wo_assessmentTechRow);
                        woTechInfoRow.set("ASSESSMENTID",wo_assessmentTechRow.get("ASSESSMENTID"));
                    }
                    woTechInfoRow.set("TECHNICIANID",new Integer(prevVal));
                    // ENDTIME is this change's time. NEXTTECHNICIANID stays null until the next
                    // change or the block after the loop closes it.
                    woTechInfoRow.set("ENDTIME",operationTime);
                    assessmentDObj.addRow(woTechInfoRow);
                    isFirstTechEntry = false;
                    i++;
                }
            }
            // After the last change, the open row is closed with that change's CURRENT_VALUE. A
            // final open segment for the current technician is added, with no ENDTIME or
            // TIMESPENT.
            if(isFirstTechEntry == false && i > 0){
                    Long endTime = null;
                    crit = new Criteria(Column.getColumn("WO_Tech_Info","NEXTTECHNICIANID"), null ,0);
                    // The loop always leaves exactly one open row when i > 0, so endTime is set
                    // from it before being used as the next EXECUTEDTIME.
                    Row techRow = assessmentDObj.getRow("WO_Tech_Info", crit);
                    if(techRow != null){
                        Object assessmentId = techRow.get("ASSESSMENTID");
                        endTime = (Long) techRow.get("ENDTIME");
                        crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"), assessmentId ,0);
                        Row assessRow = assessmentDObj.getRow("WO_Assessment", crit);
                        Long executeTime = (Long) assessRow.get("EXECUTEDTIME");
                        techRow.set("NEXTTECHNICIANID",new Long(currentVal));
                        Long timeSpent = getTimeSpentInMinutes(woId,executeTime,endTime);
                        techRow.set("TIMESPENT",timeSpent);
                        assessmentDObj.updateRow(techRow);
                    }
                    Row wo_assessmentTechRow = new Row("WO_Assessment");
                    wo_assessmentTechRow.set("WORKORDERID",woId);
                    wo_assessmentTechRow.set("EXECUTEDTIME",endTime);
                    assessmentDObj.addRow(wo_assessmentTechRow);
                    Row woTechInfoRow = new Row("WO_Tech_Info");
                    woTechInfoRow.set("ASSESSMENTID",wo_assessmentTechRow.get("ASSESSMENTID"));
                    woTechInfoRow.set("TECHNICIANID",new Long(currentVal));
                    assessmentDObj.addRow(woTechInfoRow);       
            }
            else if(i == 0) {
                        crit = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woId ,0);   
                        Iterator woStatesItr = migratedDO.getRows("WorkOrderStates",crit);
                        Long techId = null;
                        while(woStatesItr.hasNext()){
                            Row woStatesRow = (Row) woStatesItr.next();
                            techId = (Long) woStatesRow.get("OWNERID");
                        }
                        Row woTechInfoRow = new Row("WO_Tech_Info");
                        woTechInfoRow.set("ASSESSMENTID",wo_assessmentRow.get("ASSESSMENTID"));
                        woTechInfoRow.set("TECHNICIANID",techId);
                        assessmentDObj.addRow(woTechInfoRow);
            }
            
            // The counters and scratch values are reset because the group pass reuses them. A
            // non-zero i carried over would skip the fallback branch.
            prevVal = null; currentVal = null;
            historyId = null; operationTime = null ; executionTime = null;
            i=0;
            crit = new Criteria(Column.getColumn("WorkOrderHistory","OPERATION"),"CREATE",1);   
            itr = migratedDO.getRows("WorkOrderHistory",crit);
            // Group pass. It has the same segment chaining as the technician pass but uses QUEUEID
            // diffs and WO_Group_Info.
            while(itr.hasNext()){
                Row updateWOHistoryRow = (Row) itr.next();
                historyId = (Long) updateWOHistoryRow.get("HISTORYID");
                operationTime = (Long) updateWOHistoryRow.get("OPERATIONTIME");
                crit = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"), historyId ,0);   
                crit= crit.and(new Criteria(Column.getColumn("WorkOrderHistoryDiff","COLUMNNAME"),"QUEUEID",0));
                Iterator groupItr = migratedDO.getRows("WorkOrderHistoryDiff",crit);
                while(groupItr.hasNext()){  
                   Row woHistoryDiffRow = (Row) groupItr.next();
                   historyId = (Long) woHistoryDiffRow.get("HISTORYID");
                   crit = new Criteria(Column.getColumn("WorkOrderHistory","HISTORYID"), historyId ,0);   
                   prevVal = (String) woHistoryDiffRow.get("PREV_VALUE");
                   currentVal = (String) woHistoryDiffRow.get("CURRENT_VALUE");
                   crit = new Criteria(Column.getColumn("WO_Group_Info","NEXTGROUPID"), null ,0);
                   Row woGroupInfoRowForUpdate = assessmentDObj.getRow("WO_Group_Info", crit);
                   // A later segment's EXECUTEDTIME is the previous segment's ENDTIME. TIMESPENT
                   // below runs from the open segment's start to this change's time.
                   executionTime = operationTime;
                   if(woGroupInfoRowForUpdate != null){                  
                       Object assessmentId = woGroupInfoRowForUpdate.get("ASSESSMENTID");
                       Long endTime = (Long) woGroupInfoRowForUpdate.get("ENDTIME");
                       executionTime = endTime;
                       crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"), assessmentId ,0);   
                       Row woAssessmentRow = assessmentDObj.getRow("WO_Assessment",crit);
                       Long timeSpentStartTime = (Long) woAssessmentRow.get("EXECUTEDTIME");
                       Long timeSpent = getTimeSpentInMinutes(woId,timeSpentStartTime,operationTime);
                       // PREV_VALUE must parse as an integer, or NumberFormatException is thrown.
                       woGroupInfoRowForUpdate.set("NEXTGROUPID",new Integer(prevVal));
                       woGroupInfoRowForUpdate.set("TIMESPENT",timeSpent);
                       assessmentDObj.updateRow(woGroupInfoRowForUpdate);
                   }
                   Row woGroupInfoRow = new Row("WO_Group_Info");
                   if(isFirstGroupEntry) {
                        woGroupInfoRow.set("ASSESSMENTID",wo_assessmentRow.get("ASSESSMENTID"));
                   }
                   else {
                        Row wo_assessmentTechRow = new Row("WO_Assessment");
                        wo_assessmentTechRow.set("WORKORDERID",woId);
                        wo_assessmentTechRow.set("EXECUTEDTIME",executionTime);
                        assessmentDObj.addRow(wo_assessmentTechRow);
                        woGroupInfoRow.set("ASSESSMENTID",wo_assessmentTechRow.get("ASSESSMENTID"));
                    }
                    woGroupInfoRow.set("GROUPID",new Integer(prevVal));
                    woGroupInfoRow.set("ENDTIME",operationTime);
                    assessmentDObj.addRow(woGroupInfoRow);
                    isFirstGroupEntry = false;
                    i++;
                }
            }
            // The last open group row is closed with the final CURRENT_VALUE, and an open segment
            // for the current group follows.
            if(!isFirstGroupEntry && i > 0){
                    Long endTime = null;
                    crit = new Criteria(Column.getColumn("WO_Group_Info","NEXTGROUPID"), null ,0);
                    Row groupRow = assessmentDObj.getRow("WO_Group_Info", crit);
                    if(groupRow != null){
                        Object assessmentId = groupRow.get("ASSESSMENTID");
                        endTime = (Long) groupRow.get("ENDTIME");
                        crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"), assessmentId ,0);
                        Row assessRow = assessmentDObj.getRow("WO_Assessment", crit);
                        Long executeTime = (Long) assessRow.get("EXECUTEDTIME");
                        Long timeSpent = getTimeSpentInMinutes(woId,executeTime,endTime);
                        groupRow.set("NEXTGROUPID",new Long(currentVal));
                        groupRow.set("TIMESPENT",timeSpent);
                        assessmentDObj.updateRow(groupRow);
                    }
                    Row wo_assessmentGroupRow = new Row("WO_Assessment");
                    wo_assessmentGroupRow.set("WORKORDERID",woId);
                    wo_assessmentGroupRow.set("EXECUTEDTIME",endTime);
                    assessmentDObj.addRow(wo_assessmentGroupRow);
                    Row woGroupInfoRow = new Row("WO_Group_Info");
                    woGroupInfoRow.set("ASSESSMENTID",wo_assessmentGroupRow.get("ASSESSMENTID"));
                    woGroupInfoRow.set("GROUPID",new Integer(currentVal));
                    assessmentDObj.addRow(woGroupInfoRow);       
            }
            else if(i == 0) {
                        crit = new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"), woId ,0);   
                        Iterator wo_queueItr = migratedDO.getRows("WorkOrder_Queue",crit);
                        Long queueId = null;
                        while(wo_queueItr.hasNext()){
                            Row woQueueRow = (Row) wo_queueItr.next();
                            queueId = (Long) woQueueRow.get("QUEUEID");
                        }
                        Row woGroupInfoRow = new Row("WO_Group_Info");
                        woGroupInfoRow.set("ASSESSMENTID",wo_assessmentRow.get("ASSESSMENTID"));
                        woGroupInfoRow.set("GROUPID",queueId);
                        assessmentDObj.addRow(woGroupInfoRow);
            }
            
            // Reset for the status pass, which again reuses i and the scratch values.
            prevVal = null; currentVal = null;
            historyId = null; operationTime = null ; executionTime = null;
            i=0;
            crit = new Criteria(Column.getColumn("WorkOrderHistory","OPERATION"),"CREATE",1);   
            Iterator stPItr = migratedDO.getRows("WorkOrderHistory",crit);
            // Status pass. It has the same chaining as above and also opens or closes hold periods
            // depending on the status being entered.
            while(stPItr.hasNext()){
                Row updateWOHistoryRow = (Row) stPItr.next();
                historyId = (Long) updateWOHistoryRow.get("HISTORYID");
                operationTime = (Long) updateWOHistoryRow.get("OPERATIONTIME");
                crit = new Criteria(Column.getColumn("WorkOrderHistoryDiff","HISTORYID"), historyId ,0);   
                crit= crit.and(new Criteria(Column.getColumn("WorkOrderHistoryDiff","COLUMNNAME"),"STATUSID",0));
                Iterator statusItr = migratedDO.getRows("WorkOrderHistoryDiff",crit);
                while(statusItr.hasNext()){  
                   Row woHistoryDiffRow = (Row) statusItr.next();
                   crit = new Criteria(Column.getColumn("WorkOrderHistory","HISTORYID"), historyId ,0);   
                   Iterator hisItr = migratedDO.getRows("WorkOrderHistory",crit);
                   while(hisItr.hasNext()){  
                       Row operationTimeRow = (Row) hisItr.next();
                       operationTime = (Long) operationTimeRow.get("OPERATIONTIME");
                   }
                   historyId = (Long) woHistoryDiffRow.get("HISTORYID");
                   crit = new Criteria(Column.getColumn("WorkOrderHistory","HISTORYID"), historyId ,0);   
                   prevVal = (String) woHistoryDiffRow.get("PREV_VALUE");
                   currentVal = (String) woHistoryDiffRow.get("CURRENT_VALUE");
                   executionTime = operationTime;
                   // The open status segment is the one whose NEXTSTATUSID is still null.
                   crit = new Criteria(Column.getColumn("WO_Status_Info","NEXTSTATUSID"), null ,0);
                   Row woStatusInfoRowForUpdate = assessmentDObj.getRow("WO_Status_Info", crit);
                   if(woStatusInfoRowForUpdate != null){                  
                       Object assessmentId = woStatusInfoRowForUpdate.get("ASSESSMENTID");
                       Long endTime = (Long) woStatusInfoRowForUpdate.get("ENDTIME");
                       executionTime = endTime;
                       crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"), assessmentId ,0);   
                       Row woAssessmentRow = assessmentDObj.getRow("WO_Assessment",crit);
                       Long timeSpentStartTime = (Long) woAssessmentRow.get("EXECUTEDTIME");
                       Long timeSpent = getTimeSpentInMinutes(woId,timeSpentStartTime,operationTime);
                       woStatusInfoRowForUpdate.set("NEXTSTATUSID",new Long(prevVal));
                       woStatusInfoRowForUpdate.set("TIMESPENT",timeSpent);
                       assessmentDObj.updateRow(woStatusInfoRowForUpdate);
                   }   
                   // This row is added only for later changes. On the first change it is
                   // discarded, and the creation assessment is used instead.
                   Row wo_assessmentNewRow = new Row("WO_Assessment");
                   if(isFirstStatusEntry == false) {
                        wo_assessmentNewRow.set("WORKORDERID",woId);
                        wo_assessmentNewRow.set("EXECUTEDTIME",executionTime);
                        assessmentDObj.addRow(wo_assessmentNewRow);
                   }
                   Row woStatusInfoRow = new Row("WO_Status_Info");
                   if(isFirstStatusEntry) {
                        woStatusInfoRow.set("ASSESSMENTID",wo_assessmentRow.get("ASSESSMENTID"));
                   }
                   else {
                        woStatusInfoRow.set("ASSESSMENTID",wo_assessmentNewRow.get("ASSESSMENTID"));
                    }
                    // STATUSID is the status being left. ENDTIME is when it was left.
                    woStatusInfoRow.set("STATUSID",new Long(prevVal));
                    woStatusInfoRow.set("ENDTIME",operationTime);
                    assessmentDObj.addRow(woStatusInfoRow);
                    // CURRENT_VALUE is the status being entered and must parse as a Long. A
                    // pending status that also stops the clock opens technician and group hold
                    // entries at this change's time.
                    boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(new Long(currentVal));
                    boolean isClockStop = HdServiceDeskUtil.getInstance().getStatusStopClock(new Long(currentVal));
                    if(isPending && isClockStop){
                        addEntryToTechTimerStoppedPeriod(assessmentDObj,operationTime);
                        addEntryToGroupTimerStoppedPeriod(assessmentDObj,operationTime);    
                    }
                    else{
                        // Any other status closes the open hold rows, meaning those with a null
                        // HOLD_OFF_TIME, at this change's time.
                        crit = new Criteria(Column.getColumn("Hold_Period_Tech","HOLD_OFF_TIME"), null ,0);
                        Row techTimerStoppedRow = assessmentDObj.getRow("Hold_Period_Tech", crit);
                        crit = new Criteria(Column.getColumn("Hold_Period_Group","HOLD_OFF_TIME"), null ,0);
                        Row groupTimerStoppedRow = assessmentDObj.getRow("Hold_Period_Group", crit);
                        if(techTimerStoppedRow != null){
                            Long timerStoppedTime = (Long)techTimerStoppedRow.get("HOLD_TIME");
                            Long timeSpent = getTimeSpentInMinutes(woId,operationTime,timerStoppedTime);
                            techTimerStoppedRow.set("HOLD_OFF_TIME",operationTime);
                            techTimerStoppedRow.set("HOLD_PERIOD",timeSpent);
                            assessmentDObj.updateRow(techTimerStoppedRow);
                        }
                        if(groupTimerStoppedRow != null){
                            Long timerStoppedTime = (Long)groupTimerStoppedRow.get("HOLD_TIME");
                            Long timeSpent = getTimeSpentInMinutes(woId,operationTime,timerStoppedTime);
                            groupTimerStoppedRow.set("HOLD_OFF_TIME",operationTime);
                            groupTimerStoppedRow.set("HOLD_PERIOD",timeSpent);
                            assessmentDObj.updateRow(groupTimerStoppedRow);
                        }
                    }
                   isFirstStatusEntry = false;
                   i++;
                }
            }
            // The last open status row is closed with the final CURRENT_VALUE, and an open segment
            // for the current status is added.
            if(!isFirstStatusEntry && i > 0){
                    Long endTime = null;
                    crit = new Criteria(Column.getColumn("WO_Status_Info","NEXTSTATUSID"), null ,0);
                    Row statusRow = assessmentDObj.getRow("WO_Status_Info", crit);
                    if(statusRow != null){
                        Object assessmentId = statusRow.get("ASSESSMENTID");
                        endTime = (Long) statusRow.get("ENDTIME");
                        crit = new Criteria(Column.getColumn("WO_Assessment","ASSESSMENTID"), assessmentId ,0);
                        Row assessRow = assessmentDObj.getRow("WO_Assessment", crit);
                        Long executeTime = (Long) assessRow.get("EXECUTEDTIME");
                        Long timeSpent = getTimeSpentInMinutes(woId,executeTime,endTime);
                        statusRow.set("NEXTSTATUSID",new Long(currentVal));
                        statusRow.set("TIMESPENT",timeSpent);
                        assessmentDObj.updateRow(statusRow);
                    }
                    Row wo_assessmentGroupRow = new Row("WO_Assessment");
                    wo_assessmentGroupRow.set("WORKORDERID",woId);
                    wo_assessmentGroupRow.set("EXECUTEDTIME",endTime);
                    assessmentDObj.addRow(wo_assessmentGroupRow);
                    Row woStatusInfoRow = new Row("WO_Status_Info");
                    woStatusInfoRow.set("ASSESSMENTID",wo_assessmentGroupRow.get("ASSESSMENTID"));
                    woStatusInfoRow.set("STATUSID",new Long(currentVal));
                    assessmentDObj.addRow(woStatusInfoRow);       
            }
            else if(i == 0) {
                        crit = new Criteria(Column.getColumn("WorkOrderStates","WORKORDERID"), woId ,0);   
                        Iterator woStatesItr = migratedDO.getRows("WorkOrderStates",crit);
                        Long statusId = null;
                        while(woStatesItr.hasNext()){
                            Row woStatesRow = (Row) woStatesItr.next();
                            statusId = (Long) woStatesRow.get("STATUSID");
                        }
                        Row woTechInfoRow = new Row("WO_Status_Info");
                        woTechInfoRow.set("ASSESSMENTID",wo_assessmentRow.get("ASSESSMENTID"));
                        woTechInfoRow.set("STATUSID",statusId);
                        assessmentDObj.addRow(woTechInfoRow);
            }
    
            // This is the only write. All assessment, segment and hold rows are persisted in one
            // call.
            DataAccess.add(assessmentDObj);
        }
}
