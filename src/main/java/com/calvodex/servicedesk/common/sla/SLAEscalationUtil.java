/*
 * Runs a scheduled pass that sends SLA escalations for a module once they fall due and flags them
 * as sent. For the "Change" module, performEscalation first tidies the pipeline and marks overdue
 * changes through the shared ChangeManagementUtil. It then loads the due pipeline rows with
 * getEscalationsInPipelineToBeEscalated, sends or just collects their ids, and writes ALREADYSENT
 * back in one update. The constructor sets the static cmUtil, so getInstance must be called before
 * performEscalation is used. The pipeline table for a module comes from escPipelineTableNames,
 * which SLAUtil reads as well.
 */
package com.calvodex.servicedesk.common.sla;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.servicedesk.common.ReadOnlyMap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SLAEscalationUtil {
    
    /**
     * Created on the first getInstance call and handed out on every later call.
     */
    private static SLAEscalationUtil slaEscalationUtil = null;
    
    /**
     * Static and assigned in the constructor, so it stays null until the first getInstance call
     * succeeds.
     */
    private static ChangeManagementUtil cmUtil = null;
    
    /**
     * Maps a module name to the table that holds its pending escalations; the one key is "Change",
     * in that exact case, and SLAUtil uses the same map to add and delete pipeline rows.
     */
    public static ReadOnlyMap<String, String> escPipelineTableNames;
    
    static {
        // Built once when the class loads and wrapped in ReadOnlyMap.
        HashMap<String, String> hm = new HashMap<String, String>();
        hm.put("Change", "ChangeSLAEscPipeline");
        escPipelineTableNames = new ReadOnlyMap<String, String>(hm);
    }
    
    private Logger logger = Logger.getLogger(SLAEscalationUtil.class.getName());
    
    /**
     * If ChangeManagementUtil.getInstance throws, the exception reaches getInstance before the
     * field is assigned, so the next call tries again.
     */
    private SLAEscalationUtil() throws Exception {
        cmUtil = ChangeManagementUtil.getInstance();
    }
    
    public static SLAEscalationUtil getInstance() throws Exception {
        // Lazy creation: the first call builds the instance and later calls return it.
        if(slaEscalationUtil == null) {
            slaEscalationUtil = new SLAEscalationUtil();
        }
        return slaEscalationUtil;
    }
    
    /**
     * Gets all the rows from the pipeline of the module whose escalation are already due or over, but still not yet mailed.
     * @param module - module
     * @param currentTime - currentTime
     * @return DataObject - containing rows whose escalation are to be mailed now.
     * @throws Exception 
     */
    private DataObject getEscalationsInPipelineToBeEscalated(String module, Long currentTime) throws Exception {
        logger.log(Level.INFO, "SLAEscalationUtil.getEscalationsInPipelineToBeEscalated() :: module : " + module + ", currentTime : " + currentTime);
        // The table is resolved from the module name, so the query below runs against that
        // module's pipeline table.
        String escPipelineTable = escPipelineTableNames.get(module);
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable(escPipelineTable));
            // Selects every column, so the returned rows carry ID, ALREADYSENT and the other
            // fields that performEscalation later updates.
            sq.addSelectColumn(Column.getColumn(escPipelineTable, "*"));
            // comparator 0 : equal
            Criteria critNotAlreadySent = new Criteria(Column.getColumn(escPipelineTable, "ALREADYSENT"), false, QueryConstants.EQUAL);
            // comparator 7 : less than
            Criteria critEscTime = new Criteria(Column.getColumn(escPipelineTable, "ESCALATIONTIME"), currentTime, QueryConstants.LESS_THAN);
            // A row is due only when it is not yet sent and its ESCALATIONTIME is strictly earlier
            // than currentTime; a row whose time equals currentTime waits for the next run.
            sq.setCriteria(critNotAlreadySent.and(critEscTime));
            logger.log(Level.FINE, "SLAEscalationUtil.getEscalationsInPipelineToBeEscalated() :: Query for getting pipeline rows : " + RelationalAPI.getInstance().getSelectSQL(sq));
            return DataAccessUtil.getInstance().get(sq);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while getting " + module + " escalations in pipeline : ");
            e.printStackTrace();
            // The exception is logged and rethrown, so performEscalation's catch ends the run
            // before any row is marked.
            throw e;
        }
    }
    
    public void performEscalation(String module) {
        // One timestamp serves the overdue marking, the due-row cutoff and the duration logged at
        // the end, so every step of a run agrees on "now".
        Long currentTime = System.currentTimeMillis();
        
        logger.log(Level.INFO, "*********************************** Change SLA Escalation Started *****************************");
        logger.log(Level.INFO, "SLAEscalationUtil.performEscalation() start Time : " + new Date(currentTime));
        logger.log(Level.INFO, "SLAEscalationUtil.performEscalation() :: module : " + module);
        DataObject escPipelineObj = null;
        String escPipelineTable = escPipelineTableNames.get(module);
        try {
            // The housekeeping for changes runs even when outgoing mail is not configured.
            if(module.equalsIgnoreCase("Change")) {
                // Closed changes are cleared from the pipeline before the overdue check and before
                // the due rows are read, so their escalations are not picked up.
                cmUtil.clearClosedChangesFromPipeline();
                cmUtil.checkAndMarkOverdueForAllChanges(currentTime);
            }
            
            // Without outgoing mail nothing is read or marked, so due rows stay unsent and are
            // picked up by a later run once mail is set up.
            if(HdServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                List<Long> escIdsNotified = null;
                if(module.equalsIgnoreCase("Change")) {
                    // Boolean.parseBoolean yields true only for "true" in any case; a missing
                    // (null) or other value turns escalation off.
                    boolean escalationGloballyEnabled = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "CHANGE_SLA_ALL_ESC"));
                    logger.log(Level.INFO, "SLAEscalationUtil.performEscalation() :: escalationGloballyEnabled : " + escalationGloballyEnabled);
                    escPipelineObj = getEscalationsInPipelineToBeEscalated(module, currentTime);
                    logger.log(Level.INFO, "SLAEscalationUtil.performEscalation() :: escPipelineObj: " + escPipelineObj);
                    // When escalation is turned off, the ids of all due rows are gathered without
                    // sending anything, so they are still marked as sent and are not mailed after
                    // escalation is turned back on.
                    if(!escalationGloballyEnabled) {
                        escIdsNotified = new ArrayList<>();
                        Iterator<Row> escRowItr = escPipelineObj.getRows(escPipelineTable);
                        while (escRowItr.hasNext()) {
                            escIdsNotified.add((Long)escRowItr.next().get("ID"));
                        }
                    } else {
                        // With escalation on, only the ids that sendAllEscalationNotifications
                        // returns are marked; any row it leaves out stays due for the next run.
                        escIdsNotified = cmUtil.sendAllEscalationNotifications(escPipelineObj);
                    }
                }
                
                logger.log(Level.INFO, "Updating DB for " + module + ". SLA Escalation mails sent successfully for escalation ids: " + escIdsNotified);
                // The list stays null for a module other than "Change", and it can be empty when
                // nothing is due; in both cases no database write happens.
                if(escIdsNotified!=null&&escIdsNotified.size()>0) {
                    for(Long id : escIdsNotified) {
                        // The row is looked up by ID within the rows already fetched, not with a
                        // new query.
                        Row rowSLA = escPipelineObj.getRow(escPipelineTable, new Criteria(Column.getColumn(escPipelineTable, "ID"), id, QueryConstants.EQUAL));
                        rowSLA.set("ALREADYSENT", true);
                        escPipelineObj.updateRow(rowSLA);
                    }
                    logger.log(Level.INFO, ""+escPipelineObj);
                    // All the ALREADYSENT changes are written in a single update call.
                    escPipelineObj = DataAccessUtil.getInstance().update(escPipelineObj);
                }
            } else {
                logger.log(Level.INFO, "SLAEscalationUtil.performEscalation() : Out going mail server is not configured. So, not attempting to send escalation mails.");
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "Exception while performing " + module + " SLA escalation : ");
            e.printStackTrace();
        }
        
        // Duration is the gap in milliseconds between now and the timestamp taken at the start of
        // the run.
        logger.log(Level.INFO, "SLAEscalationUtil.performEscalation() end time : " + new Date(System.currentTimeMillis()) + " , duration of SLAEscalationUtil.performEscalation() : " + (System.currentTimeMillis()-currentTime) + " millisec.");
        logger.log(Level.INFO, "*********************************** Change SLA Escalation End *****************************");
    }
    
    
}
