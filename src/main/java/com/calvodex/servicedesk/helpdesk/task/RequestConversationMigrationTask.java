/*
 * Scheduled task that copies notification and conversation descriptions into
 * RequestNotificationToDesc for each helpdesk, unless a GlobalConfig flag says to skip.
 * executeTask reads that flag, then JSON migration details holding a time cutoff and per-helpdesk
 * notification ids. For each helpdesk it calls executeQueryInRange twice: first "active_desc",
 * which copies NotificationToDesc rows, then "conv_desc", which copies conversation descriptions
 * under shifted ids. Each copy walks ids in small batches between bounds read through getMaxID,
 * logging failed batches and carrying on. On reaching its end the task records IS_COMPLETED, even
 * if some helpdesks or batches failed.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestConversationMigrationTask implements Task {

    private Logger logger = Logger.getLogger(RequestConversationMigrationTask.class.getName());

    public void executeTask(TaskContext context) {
        
        try {
            logger.log(Level.INFO, "Conversation Migration schedule started");

            // Selects the GlobalConfig row for category RequestNotificationMigration and parameter
            // CAN_SKIP.
            Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestNotificationMigration", QueryConstants.EQUAL);
            crit       = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CAN_SKIP", QueryConstants.EQUAL));

            DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", crit);
            Row row        = dob.getRow("GlobalConfig");
            
            // With no such row, or any value other than "true", the migration runs.
            if(row != null){
                String value = (String) row.getString("PARAMVALUE");
                if("true".equals(value)){
                    logger.log(Level.INFO, "Not running the schedule as conversation migration didn't happen during patch layer");
                    return;
                }
            }

            String gcValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("Conversation_Migration_Details", "Request_Conversation_Migration");
    
            // A null or blank value skips the copying but still reaches the completion marker
            // below.
            if(gcValue != null && !"".equalsIgnoreCase(gcValue.trim())){
                JSONObject convMigrationDetails = new JSONObject(gcValue);
                if(!convMigrationDetails.isEmpty()){
                    // getLong throws if "descTimePeriod" is absent. The outer catch then only
                    // logs, so IS_COMPLETED is not recorded.
                    Long lastSixMonth = convMigrationDetails.getLong("descTimePeriod");
                    
                    if(lastSixMonth != null){
                        Map<Long,String> helpdeskNames        = MDHSettings.getInstance().getAllHelpdeskNames();
                        helpdeskNames.forEach((helpDeskID, helpDeskName) -> {
                            // optLong gives 0 for a helpdesk with no entry, which makes the
                            // conversation id shift 0 in executeQueryInRange.
                            Long maxNotificationID = convMigrationDetails.optLong(helpDeskID.toString());
                            // A failure is logged and the loop moves on to the next helpdesk. If
                            // the active_desc pass throws, the conv_desc pass for that helpdesk is
                            // skipped.
                            try {
                                executeQueryInRange("active_desc", null, helpDeskID, lastSixMonth);
                                logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table from notificationtodesc is successful");
                                executeQueryInRange("conv_desc", maxNotificationID, helpDeskID, lastSixMonth);
                                logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table from conversationdescription is successful");
                            } catch (Exception ex) {
                                logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table is unsuccessful:", ex);
                            }
                        });
                    }
                }
                
            }
            logger.log(Level.INFO, "Conversation Migration schedule completed");
            // Reached both after migrating and when no details were configured.
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_COMPLETED", "Request_Conversation_Migration", "true");
        }catch (Exception e) {
            logger.log(Level.INFO, "Exception while running RequestConversationMigration: ", e);
        }
    }

    public void executeQueryInRange(String type,Long maxNotificationID, Long helpDeskID,Long lastSixMonth) throws Exception{
            // getMaxID keeps the last row it reads, and the rows come in descending order. This is
            // therefore the helpdesk's lowest start_sequence, or 0 if it has none. Both passes
            // start their batches here.
            Long portalStartSeq = getMaxID("select start_sequence from esmsequenceconfig where helpdeskid="+helpDeskID+" order by start_sequence desc");
            // Conversation ids are shifted by this amount. For example, maxNotificationID 5000 and
            // portalStartSeq 1000 give 4005, so conversation 1000 is inserted as notification id
            // 5005. A null or non-positive value gives 0, meaning no shift.
            Long idToAdd = maxNotificationID != null && maxNotificationID > 0 ? maxNotificationID - portalStartSeq + 5 : 0l;
            // BETWEEN is inclusive, so each batch covers 11 ids, from start to start+10. The next
            // batch starts at start+11, so batches never overlap.
            Long maxRecords=10l;
            if("active_desc".equals(type)){
                Long startCount=portalStartSeq;
                // Upper bound is the highest notification id of this helpdesk dated before the
                // cutoff. If it is below the start, no batch runs.
                Long maxCount = getMaxID("select max(notification.notificationid) from notification inner join notify_workorder on notification.notificationid=notify_workorder.notificationid inner join workorder on workorder.workorderid=notify_workorder.workorderid where workorder.helpdeskid="+helpDeskID+" and notification.notificationdate < "+lastSixMonth);
                logger.log(Level.INFO, "maxcount : {0}", maxCount);
                Boolean isCatched=Boolean.FALSE;
                    // For example, start 1000 and max 1025 give the batches 1000-1010, 1011-1021
                    // and 1022-1032.
                    while(startCount <= maxCount){
                        try{
                            Long endLimit=startCount+maxRecords;
                            // Copies every column with SELECT *, so RequestNotificationToDesc must
                            // have the same column layout as NotificationToDesc.
                            SDQueryExecutor.execUpdate("insert into RequestNotificationToDesc select * from NotificationToDesc where notificationid in (select notification.notificationid from notification inner join notify_workorder on notification.notificationid=notify_workorder.notificationid inner join workorder on workorder.workorderid=notify_workorder.workorderid where workorder.helpdeskid="+helpDeskID+" and notification.notificationdate < "+lastSixMonth+" and notification.notificationid between "+startCount+" and "+endLimit+" )");
                            logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table is successful for range : {0} and {1} ", new Object[]{startCount, startCount+maxRecords});
                        }catch (Exception e) {
                            String errorMsg = "Exception while migrating notification description for start index :"+startCount +" with error : " +e.getMessage();
                            logger.log(Level.INFO, errorMsg);
                            isCatched = Boolean.TRUE;
                            e.printStackTrace();
                        }
                        startCount = startCount+maxRecords+1;
                    }
                    // At most one system log entry per pass and helpdesk, however many batches
                    // failed.
                    if(isCatched){
                        HdServiceDeskUtil.getInstance().populateSystemLog("Request", "Notification", "Exception while trying to migrate notification description. Kindly contact ServiceDeskPlus support.", "", 1, 1);
                    }
            }else if("conv_desc".equals(type)){
                    Long startCount=portalStartSeq;
                    // Upper bound is the highest conversation id of this helpdesk created before
                    // the cutoff.
                    Long maxCount = getMaxID("select max(t1.conversationid) from conversationdescription as t1 inner join conversation as t2  on t2.conversationid = t1.conversationid inner join workorder as t3 on t2.workorderid = t3.workorderid where t2.createdtime < "+lastSixMonth+" and t3.helpdeskid="+helpDeskID);
                    logger.log(Level.INFO, "maxcount : {0}", maxCount);
                    Boolean isCatched=Boolean.FALSE;
                    while(startCount <= maxCount){
                        try{
                            Long endLimit=startCount+maxRecords;
                            // Inserts the shifted id with the description and attachment, filtered
                            // by the same cutoff and helpdesk as the bound above.
                            SDQueryExecutor.execUpdate("insert into RequestNotificationToDesc(notificationid,description,attachmentid) select t1.conversationid+"+idToAdd +",t1.description,t1.attachmentid from conversationdescription as t1 inner join conversation as t2  on t2.conversationid = t1.conversationid inner join workorder as t3 on t2.workorderid = t3.workorderid where t2.createdtime <"+ lastSixMonth +" and t3.helpdeskid="+helpDeskID+" and t1.conversationid between "+startCount+" and "+endLimit);
                            logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table is successful for range : {0} and {1} ", new Object[]{startCount, startCount+maxRecords});
                        }catch (Exception e) {
                            String errorMsg = "Exception while migrating conversation description for start index :"+startCount +" with error : " +e.getMessage();
                            logger.log(Level.INFO, errorMsg);
                            isCatched=Boolean.TRUE;
                            e.printStackTrace();
                        }
                        startCount=startCount+maxRecords+1;
                    }
                    if(isCatched){
                        HdServiceDeskUtil.getInstance().populateSystemLog("Request", "Conversation", "Exception while trying to migrate conversation description. Kindly contact ServiceDeskPlus support.", "", 1, 1);
                    }
            }
    }       
    /**
     * Returns the first column of the last row the query yields, or 0 when there are no rows.
     */
    private Long getMaxID(String queryString)throws Exception{
            Long maxID = (Long) SDQueryExecutor.execQuery(queryString, new SDQueryExecutor.SDDataSetTransformer<Long>() {
            @Override
            public Long transform(DataSet ds) throws SQLException {
                Long max = 0l;
                while(ds.next()){
                    max = ds.getAsLong(1);
                }
                return max;
            }
        });
        return maxID;
    } 

    /**
     * Only logs. executeTask checks no stop signal, so a running migration carries on.
     */
    public void stopTask() {
        logger.log(Level.INFO, "RequestConversationMigration ---> stopTask() called ... ");
    }
}
