/*
 * Runs scheduled SLA escalation over open parent work orders, plus a separate check for requests
 * left unpicked in a queue. checkForRequestOverDue first flags work orders whose resolution or
 * first-response due time has passed. Then, if escalation is enabled, it loads unescalated work
 * orders whose SLA has escalation levels. For each level whose trigger time falls inside the
 * current scheduling window, it applies that level's reassignment actions and sends a
 * notification. Work orders whose top level has fired or passed are marked ISESCALATED so later
 * runs skip them. SLA lists and top levels are cached against the SLAEscalation table.
 */
package com.adventnet.servicedesk.helpdesk.sla.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Single shared worker reached through getInstance; every pass works on database rows and caches,
 * so the instance holds only the logger, the schedule name and the most recent notification IDs.
 */
public class SLAEscalation
{
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static SLAEscalation slaEscalation=null;
    private Logger logger=  Logger.getLogger(SLAEscalation.class.getName());
    /**
     * Replaced on every sendEscalationNotification call with the IDs returned by the notification
     * factory, then handed to populateNotifyWOForVector; it is only written inside that
     * synchronized method.
     */
    private Vector notificationIDs= new Vector();
    /**
     * Schedule name passed to getSchedulePeriodDO; its Periodic row sets the width of the
     * escalation window used by both escalation passes.
     */
    private String slaEscalationSchedule="SLAEscalationSchedule";
    /**
     * Resolution SLA: selects DUEBYTIME, the "Request" notification module and the "SLA"
     * escalation type.
     */
    private static final String SLA = "SLA";
    /**
     * First-response SLA: selects FR_DUETIME, the "Request_FR" module and the "FR_SLA" escalation
     * type, and adds an unanswered (RESPONDEDTIME <= 0) condition to the queries.
     */
    private static final String FR_SLA = "FR_SLA";

    /**
     * Private so that instances only come from getInstance.
     */
    private SLAEscalation()
    {
        this.logger.log(Level.INFO,"SLAEscalation instantiated");
    }

    /**
     * Lazily builds the instance on first use and returns the same object on each later call.
     */
    public static SLAEscalation getInstance() {
        if (SLAEscalation.slaEscalation == null) {
            SLAEscalation.slaEscalation = new SLAEscalation();
        }
        return SLAEscalation.slaEscalation;
    }

    /**
     * Entry point of one escalation run, in four phases: mark overdue, load and process before-due
     * escalations, then load and process after-due escalations. Each load and each processing step
     * has its own try/catch that logs and writes to the helpdesk error log, so a failure in one
     * phase does not stop the next.
     */
    public void checkForRequestOverDue()
    {
        long startTime = System.currentTimeMillis();
        this.logger.log(Level.INFO, "**************************");
        this.logger.log(Level.INFO, "* SLA Escalation Started *");
        this.logger.log(Level.INFO, "**************************");
        this.logger.log(Level.INFO, "Start Time : {0}", new Date(startTime));

        // Overdue flags are set before the global switch is read, so ISOVERDUE and IS_FR_OVERDUE
        // stay current even when escalation is turned off.
        this.markOverDueWO(SLA);
        this.markOverDueWO(FR_SLA);

        // When ENABLESLAESC is false, missing or unreadable, the run ends here with only the
        // overdue flags updated.
        if (!isEscalationEnabled())
        {
            this.logger.log(Level.INFO, "SLA Escalation is disabled globally. So exiting the process");
            this.logger.log(Level.INFO, "***********************************************************");
            return;
        }

        // Null means either no SLA has levels of that kind or the load failed; both cases skip
        // processing for that type.
        DataObject befDO = null;
        DataObject befFrDO = null;
        // If the SLA load throws, the FR load on the next line never runs, so befFrDO stays null
        // and neither before-due set is processed in this run.
        try{
            befDO = getBefDO(SLA);
            befFrDO = getBefDO(FR_SLA);
        }catch(Exception e){
            this.logger.log(Level.SEVERE,"Exception while trying to get the  requests.",e);
            try {
                    HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk",e.getMessage(),"");
            }catch(Exception se){
                this.logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to get the requests.",se);
            }
        }
        try{
            // Passing true makes workOnDO use the configured schedule period as the window, so
            // each trigger time is caught by only the run that precedes it.
            if((befDO!=null && !befDO.isEmpty()) || (befFrDO!=null && !befFrDO.isEmpty()) ){
                this.logger.log(Level.FINE," SLA Escalation enabled for open requests.........");
                if(befDO!=null && !befDO.isEmpty()){
                    workOnDO(befDO, true, SLA);
                }
                if(befFrDO!=null && !befFrDO.isEmpty()){
                    workOnDO(befFrDO, true, FR_SLA);
                }
            }
        }catch(Exception e){
            this.logger.log(Level.SEVERE,"Exception while trying to work on the over due requests.",e);
            try {
                    HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk",e.getMessage(),"");
            }catch(Exception se){
                this.logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to work on the over due requests.",se);
            }
        }


        // Same pattern for work orders already past their due time; these are processed even if
        // the before-due phase failed.
        DataObject overDueWODO = null;
        DataObject overDueFrWODO = null;
        try{
            overDueWODO = getOverDueWO(SLA);
            overDueFrWODO = getOverDueWO(FR_SLA);
        }catch(Exception e){
            this.logger.log(Level.SEVERE,"Exception while trying to get the over due requests.",e);
            try {
                    HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk",e.getMessage(),"");
            }catch(Exception se){
                this.logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to get the over due requests.",se);
            }
        }
        try{

            // workOnOverDueWO also gets true here, so after-due triggers are limited to the
            // schedule window as well.
            if((overDueWODO!=null && !overDueWODO.isEmpty()) || (overDueFrWODO!=null && !overDueFrWODO.isEmpty())){
                this.logger.log(Level.FINE," SLA Escalation enabled.");
                if(overDueWODO!=null && !overDueWODO.isEmpty()){
                    workOnOverDueWO(overDueWODO, true, SLA);
                }
                if(overDueFrWODO!=null && !overDueFrWODO.isEmpty()){
                    workOnOverDueWO(overDueFrWODO, true, FR_SLA);
                }
            }
        }catch(Exception e){
            this.logger.log(Level.SEVERE,"Exception while trying to work on the over due requests.",e);
            try {
                    HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk",e.getMessage(),"");
            }catch(Exception se){
                this.logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to work on the over due requests.",se);
            }
        }
        // Wall-clock duration of the whole run, logged for monitoring.
        long endTime = System.currentTimeMillis();
        this.logger.log(Level.INFO,"End Time : {0}",new Date(endTime));
        this.logger.log(Level.INFO,"SLA Processing time : {0} ms",(endTime-startTime));

        this.logger.log(Level.INFO,"******************************");
        this.logger.log(Level.INFO,"** SLA Escalation Completed **");
        this.logger.log(Level.INFO,"******************************");
    }

    /**
     * Loads open, unescalated parent work orders that are past due for the given type and whose
     * SLA has at least one active level with a positive offset. Returns null, without querying,
     * when no SLA has such a level.
     */
    private DataObject getOverDueWO(String type) throws Exception
    {
        // false selects the after-due list, cached under the key SLA_ESCALATE_AFTER_<type>.
        ArrayList slaAfter = getSLAWithEscalateType(type, false);
        if(slaAfter.isEmpty()){
            this.logger.log(Level.INFO,"No SLAs configured for {0}. Skipping the process", new Object[]{type} );
            return null;
        }
        // true restricts the base query to work orders whose ISESCALATED is false.
        SelectQuery sq = getBaseQuery(true); 
        Criteria crit = sq.getCriteria();
        crit = crit.and(getOverDueCriteria(type));
        sq.setCriteria(crit);
        // Narrows the result to work orders whose SLAID is one of the SLAs found above.
        Criteria slaSelCrit= new Criteria(Column.getColumn("WorkOrder","SLAID"),slaAfter.toArray(),QueryConstants.IN);
        sq.setCriteria(crit.and(slaSelCrit));

        this.logger.log(Level.FINE,"Select Query used to fetch the OverDue WO DO {0}",new Object [] {sq});

        DataObject doWO = DataAccessUtil.getInstance().get(sq);
        this.logger.log(Level.FINE," OverDue DO is {0}",doWO);
        return doWO;
    }

    /**
     * Loads open, unescalated parent work orders that are not yet due for the given type and whose
     * SLA has an active level with a zero or negative offset component. Returns null when no SLA
     * qualifies.
     */
    private DataObject getBefDO(String type) throws Exception
    {
        // true selects the before-due list, cached under SLA_ESCALATE_BEFORE_<type>.
        ArrayList slaBef = getSLAWithEscalateType(type, true);
        if(slaBef.isEmpty()){
            this.logger.log(Level.INFO,"No SLAs configured for {0}. Skipping the process", new Object[]{type} );
            return null;
        }
        SelectQuery sq=null; 
        sq = getBaseQuery(true);
        Criteria crit = sq.getCriteria();
        crit = crit.and(getBefCriteria(type));
        // Restricts to SLAs from the before-due list, the same way getOverDueWO does.
        Criteria slaSelCrit= new Criteria(Column.getColumn("WorkOrder","SLAID"),slaBef.toArray(),QueryConstants.IN);
        sq.setCriteria(crit.and(slaSelCrit));
        this.logger.log(Level.FINE,"Select Query used to fetch the DO {0}",new Object [] {sq});

        DataObject doWO = DataAccessUtil.getInstance().get(sq);
        this.logger.log(Level.FINE," WO DO is {0}",doWO);

        return doWO;
    }

    /**
     * Builds the "not yet due" condition against the current time. For SLA it is DUEBYTIME >= now.
     * For FR_SLA the DUEBYTIME condition is replaced by FR_DUETIME >= now together with
     * RESPONDEDTIME <= 0, so answered requests drop out.
     */
    private Criteria getBefCriteria(String type) throws Exception
    {
        Long currentTime = new Long(System.currentTimeMillis());
        // Default for the resolution SLA; it is discarded on the next branch for FR_SLA.
        Criteria c1 = new Criteria(Column.getColumn("WorkOrder","DUEBYTIME"), currentTime, QueryConstants.GREATER_EQUAL);
        if(type.equals(FR_SLA)){
            c1 = new Criteria(Column.getColumn("WorkOrder","FR_DUETIME"), currentTime, QueryConstants.GREATER_EQUAL);
            // A RESPONDEDTIME of zero or less means the request has not been answered yet, so
            // first-response escalation still applies.
            Criteria c2 = new Criteria(Column.getColumn("WorkOrder","RESPONDEDTIME"), new Integer(0), QueryConstants.LESS_EQUAL);
            c1 = c1.and(c2);

        }
        this.logger.log(Level.FINE," getBefCriteria {0}",c1);
        return c1;
    }

    /**
     * Builds the "already due" condition: the due column is at or before now and greater than
     * zero, so rows with a zero due time (no due time computed) are excluded. FR_SLA also requires
     * RESPONDEDTIME <= 0.
     */
    private Criteria getOverDueCriteria(String type) throws Exception
    {
        String columnName = "DUEBYTIME";
        if(type.equals(FR_SLA)){
            columnName = "FR_DUETIME";
        }
        Long currentTime = new Long(System.currentTimeMillis());
        // Example: with now = 1,000,000 and FR_DUETIME = 999,000, the row matches; with FR_DUETIME
        // = 0 the next condition rejects it.
        Criteria c1 = new Criteria(Column.getColumn("WorkOrder",columnName), currentTime, QueryConstants.LESS_EQUAL);
        Criteria c3 = new Criteria(Column.getColumn("WorkOrder",columnName), new Integer(0), QueryConstants.GREATER_THAN);
        c1 = c1.and(c3);
        if(type.equals(FR_SLA)){
            Criteria c2 = new Criteria(Column.getColumn("WorkOrder","RESPONDEDTIME"), new Integer(0), QueryConstants.LESS_EQUAL);
            c1 = c1.and(c2);

        }
        return c1;
    }

    /**
     * Sets ISOVERDUE (SLA) or IS_FR_OVERDUE (FR_SLA) to true on open parent work orders that are
     * past due and not yet flagged. All updated rows are written in one persistence call. Every
     * exception is logged and written to the error log instead of being thrown, so
     * checkForRequestOverDue always continues.
     */
    public void markOverDueWO(String type) {
        try {
            // false keeps already-escalated work orders in scope, because the overdue flag is
            // independent of escalation.
            SelectQuery sq = getBaseQuery(false);
            Criteria crit = sq.getCriteria();
            crit = crit.and(getOverDueCriteria(type));

            // Only rows still flagged false are loaded, so a work order is updated once, and later
            // runs find nothing new for it.
            Criteria overCrit = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.FALSE, QueryConstants.EQUAL);
            
            if(type.equals(FR_SLA)){
                overCrit = new Criteria(Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE"), Boolean.FALSE, QueryConstants.EQUAL);
            }
            crit = crit.and(overCrit);
            sq.setCriteria(crit);
            this.logger.log(Level.FINE, "Query used for getting overdue workorders for sla {1} is {0}", new Object[]{sq, type});
            DataObject overDueWODO = DataAccessUtil.getInstance().get(sq);

            ArrayList list = new ArrayList();
            // The rows to change are the WorkOrderStates rows joined in by the base query; each
            // updated ID is collected only for the log line below.
            Iterator it = overDueWODO.getRows("WorkOrderStates");
            while (it.hasNext()) {
                Row wosRow = (Row) it.next();
                if(type.equals(SLA)){
                    wosRow.set("ISOVERDUE", Boolean.TRUE);
                }else if(type.equals(FR_SLA)){
                    wosRow.set("IS_FR_OVERDUE", Boolean.TRUE);
                }
                
                overDueWODO.updateRow(wosRow);
                list.add(wosRow.get("WORKORDERID"));
            }
            // One update of the whole DataObject persists every modified row together; an empty
            // result is passed through as well.
            ResourcesUtil.getInstance().getPersistenceRemote().update(overDueWODO);
            this.logger.log(Level.INFO, "List of WorkOrders that are marked as Overdue are {0}", new Object[]{list});

        } catch (Exception e) {
            this.logger.log(Level.SEVERE, " Exception while trying to mark over due requests as ISOVERDUE true.", e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
            } catch (Exception se) {
                this.logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to mark over due requests.", se);
            }
        }
    }


    /**
     * Handles escalation levels for work orders already past due. For each work order with an SLA,
     * it walks the SLA's active levels of the matching type and computes deltaTime, the time since
     * the level's trigger. It fires the level when 0 <= deltaTime <= window. Only
     * DataAccessException is caught per work order; any other exception stops the loop and skips
     * the final ISESCALATED update.
     */
    public void workOnOverDueWO(DataObject overDueWODO, boolean bol, String type) throws Exception
    {
        this.logger.log(Level.INFO," Inside workOnOverDueWO ");
        long scheduledPeriod=0L;
        // true uses the schedule period as the window; false makes the window unbounded, so every
        // trigger already reached would fire.
        if(bol)
            scheduledPeriod= getScheduledPeriod();
        else
            scheduledPeriod=Long.MAX_VALUE;
        // Map of SLAID to highest active LEVEL, used to tell whether a level is the last one.
        HashMap slaLevels= getSLAConfiguredLevels();
        long escalateAfterConfigured;
        long currentTime,dueByTime;


        // Active SLAEscalation rows are filtered in memory for each work order instead of being
        // queried again.
        DataObject escalateDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();

        // Collects work orders whose top level is reached; it is written in one update after the
        // loop and may contain repeats, which the IN list tolerates.
        ArrayList escCompWOs= new ArrayList();
        String columnName = "DUEBYTIME";
        String module = "Request";
        String escalationType = "SLA";
        if(type.equals(FR_SLA)){
            columnName = "FR_DUETIME";
            module = "Request_FR";
            escalationType = "FR_SLA";
        }

        // Read once per pass; only the text "false" (any case) disables the operational-hours
        // calculation below.
        String escNotifyConf=getSLAEscNotificationType();
        Iterator it1=overDueWODO.getRows("WorkOrder");
        while(it1.hasNext()){
            this.logger.log(Level.INFO,"Checking for each overdue workorder");
            Row woRow = (Row)it1.next();
            Long woID = (Long)woRow.get("WORKORDERID");
            Long slaID = (Long)woRow.get("SLAID");
            Long siteID = (Long) woRow.get("SITEID");
            Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");
            // Work orders without an SLA are skipped entirely.
            if(slaID != null){
                dueByTime = ((Long)woRow.get(columnName)).longValue();
                currentTime = System.currentTimeMillis();
                this.logger.log(Level.FINE," woID {0}",woID);
                this.logger.log(Level.FINE," dueByTime {0}, dbt in date format {1}" ,new Object[]{dueByTime, new Date(dueByTime)});
                this.logger.log(Level.FINE," currentTime {0} currentTime in date format {1}",new Object[]{currentTime,new Date(currentTime)});

                // Rechecked with a fresh clock, because the query result can age while earlier
                // work orders are processed.
                if(currentTime >= dueByTime){
                    try{
                        // Matches escalation rows for this SLA, for this escalation type only, and
                        // only those whose STATUS is true.
                        Criteria crit= new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, QueryConstants.EQUAL);
                    	Criteria crit1= new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), escalationType, QueryConstants.EQUAL);
                    	Criteria crit2= new Criteria(Column.getColumn("SLAEscalation", "STATUS"), Boolean.TRUE, QueryConstants.EQUAL);

                        Criteria crit3 = crit.and(crit1).and(crit2);
                        Iterator it=escalateDO.getRows("SLAEscalation", crit3);
                        while(it.hasNext()){
                            Row row=(Row)it.next();
                            Long escalateToID= (Long)row.get("ESCALATETOID");
                            Long escAfterDays= (Long)row.get("ESCAFTERDAYS");
                            Long escAfterHrs= (Long)row.get("ESCAFTERHOURS");
                            Long escAfterMins= (Long)row.get("ESCAFTERMINUTES");
                            String escType = (String)row.get("ESCALATION_TYPE");
                            Long escLevel = (Long)row.get("LEVEL");
                            this.logger.log(Level.INFO,"SLA level in progress is {0}", new Object[]{escLevel});
                            HashMap escalateHashMap = new HashMap();
                            escalateHashMap.put("escAfterDays", escAfterDays);
                            escalateHashMap.put("escAfterHrs", escAfterHrs);
                            escalateHashMap.put("escAfterMins", escAfterMins);
                            // Converts the level offset to milliseconds. Example: 1 day, 2 hours,
                            // 30 minutes gives (86,400 + 7,200 + 1,800) * 1000 = 95,400,000; a
                            // before-due offset of -1 hour gives -3,600,000.
                            escalateAfterConfigured=(((escAfterDays.longValue()*24*60*60) + (escAfterHrs.longValue()*60*60)+(escAfterMins.longValue()*60))) * 1000;

                            // Stays -1 when the SLA details are missing, which matches neither the
                            // firing test nor the deltaTime > 0 test below, so the level is
                            // ignored for this work order.
                            long deltaTime = -1;
                            this.logger.log(Level.FINE," escAfterDays {0}\n escAfterHrs {1}\n escAfterMins {2}\n WorkOrderID {3}"
                                    ,new Object[]{escAfterDays,escAfterHrs,escAfterMins,woID});
                            this.logger.log(Level.FINE," slaID :{0} ,\n currentTime in DF: {1},\n escalateAfterConfigured: {2},\n woID: {3}"
                            		,new Object[]{slaID,new Date(currentTime),escalateAfterConfigured, woID});
                            // Zero or positive offsets normally go through the operational-hours
                            // calculation; negative offsets, or the "false" setting, use plain
                            // clock arithmetic in the else branch.
                            if (escalateAfterConfigured >= 0L && !"false".equalsIgnoreCase(escNotifyConf)) {            
                				// SLA details for this site and type; null means the SLA is not
                				// available for the work order's site, and the level is skipped.
                				HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteID, escalationType, null, isCatalogTemplate);
                				if(slaDetails != null){
                					// IS24HourSLA set means the trigger time ignores operational
                					// hours.
                					boolean isOverRideOH = (boolean)slaDetails.get("IS24HourSLA");
                                    this.logger.log(Level.FINE," slaDetails {0}, isOverRideOH {1}",new Object[]{slaDetails, isOverRideOH});
                                    // Trigger time derived from the due time and the offset map,
                                    // counted within the site's operational hours unless the SLA
                                    // runs round the clock.
                                    long escalateAfterWithDBT = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, dueByTime, siteID, isOverRideOH);
                                    // Positive once the trigger time has passed. Example: trigger
                                    // at 10:00, run at 10:05 gives 300,000 ms.
                                    deltaTime = currentTime - escalateAfterWithDBT;
                                    this.logger.log(Level.FINE," currentTime: {0}, dueByTime {1}, escalateAfterWithDBT in date format: {2} for woID: {3} for slaType: {4} and escLevel: {5} , deltaTime:{6}", new Object[]{new Date(currentTime),new Date(dueByTime),new Date(escalateAfterWithDBT),woID, escType,escLevel, deltaTime});  
                				}else{
                    					this.logger.log(Level.INFO, "SLAID :{0} do not present under the specified site: {1} are set in woid {2} with slaType{3}", new Object[]{slaID,siteID,woID,escType});  
                				}
                            }else{
                            	this.logger.log(Level.FINE," inside escalateAfterConfigured with -ve values {0} ", escalateAfterConfigured );  
                             	// Plain arithmetic: due time plus offset. Example: due 09:00 with
                             	// an offset of 0 under the "false" setting, run at 09:10, gives
                             	// deltaTime 600,000.
                             	deltaTime = currentTime - (dueByTime + escalateAfterConfigured);
                              this.logger.log(Level.FINE," currentTime: {0}, dueByTime {1}, escalateBeforeWithDBT in date format: {2} for woID: {3} for slaType: {4} and escLevel: {5} , deltaTime:{6}", new Object[]{new Date(currentTime),new Date(dueByTime),new Date(dueByTime + escalateAfterConfigured),woID, escType,escLevel, deltaTime});
                            }
                              Long maxLevel = (Long)slaLevels.get(slaID);
                              // Example with a 15-minute period (900,000 ms): trigger 10:00 and
                              // run 10:05 fires; a run at 10:20 gives 1,200,000 and does not fire
                              // again. With runs spaced by the period, each trigger falls into
                              // about one run's window.
                              if (deltaTime <= scheduledPeriod && deltaTime >= 0) {
                                  // Applies the reassignment, priority and level actions of this
                                  // escalation row before the notification, so the notification is
                                  // built from the updated request.
                                  setSlaActionsToWorkOrder(woID, (Long)row.get("ESCALATIONID"), dueByTime);
                                  // A level without an escalation target still applies its actions
                                  // but sends nothing.
                                  if(escalateToID!=null){
                                      this.logger.log(Level.INFO," workOnOverDueWO Sending SLA Escalation in the proper Operational Hours for {0}",new Object[]{woID});
                                      sendEscalationNotification(module, woID, escalateToID);
                                  }else{
                                      this.logger.log(Level.INFO,"Unable to send SLAEscalation notification as escalateTOID is null");
                                  }
                                  // Only the resolution SLA feeds the ISESCALATED list;
                                  // first-response levels never mark a work order as escalated.
                                  if(escLevel==maxLevel && !type.equals(FR_SLA)){
                                      escCompWOs.add(woID);
                                  }
                              } else {
                                  // A top level whose trigger is already past the window is also
                                  // recorded, so a missed top level still ends escalation for the
                                  // work order.
                                  if ((escLevel==maxLevel) && (deltaTime > 0) && !type.equals(FR_SLA)) {
                                      escCompWOs.add(woID);
                                  }
                              }

                        }// for SLAEsc Level <-> it
                    }catch(DataAccessException dae){
                        // A data access failure affects only the current work order; processing
                        // continues with the next one.
                        dae.printStackTrace();
                    }
                }// check for dueByTime vs currentTime
            }// if slaID != null

        }
        // Marks the collected work orders so the base query excludes them from later runs.
        this.setEscalatedForWorkOrders(escCompWOs);

    }

    /**
     * Handles escalation levels for work orders not yet due. It uses the same level walk as
     * workOnOverDueWO, but deltaTime is the time until the trigger, so a level fires in the run
     * that comes at most one window before its trigger time. Levels whose trigger has already
     * passed (deltaTime < 0) do not fire here.
     */
    private void workOnDO(DataObject overDueWODO, boolean bol, String type) throws Exception 
    {
        this.logger.log(Level.INFO," Inside workOnDO ");
        long scheduledPeriod=0L;

        // true uses the schedule period as the look-ahead window; false makes it unbounded.
        if(bol)
            scheduledPeriod= getScheduledPeriod();
        else
            scheduledPeriod=Long.MAX_VALUE;

        // Highest active level per SLA, shared with the after-due pass through the cache.
        HashMap slaLevels= getSLAConfiguredLevels();
        long escalateAfterConfigured;
        long currentTime,dueByTime;

        DataObject escalateDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();

        ArrayList escCompWOs= new ArrayList();

        String columnName = "DUEBYTIME";
        String module = "Request";
        String escalationType = "SLA";
        if(type.equals(FR_SLA)){
            columnName = "FR_DUETIME";
            module = "Request_FR";
            escalationType = "FR_SLA";
        }

        // Same operational-hours switch as in workOnOverDueWO.
        String escNotifyConf=getSLAEscNotificationType();

        // The parameter holds the not-yet-due set from getBefDO, despite its name.
        Iterator it1=overDueWODO.getRows("WorkOrder");
        while(it1.hasNext()){
            this.logger.log(Level.INFO,"Checking for each WorkOrder");
            Row woRow = (Row)it1.next();
            Long woID = (Long)woRow.get("WORKORDERID");
            Long slaID = (Long)woRow.get("SLAID");
            Long siteID = (Long)woRow.get("SITEID");
            Boolean isCatalogTemplate = (Boolean)woRow.get("IS_CATALOG_TEMPLATE");

            // Work orders with no SLA are ignored.
            if(slaID != null){
                dueByTime = ((Long)woRow.get(columnName)).longValue();
                currentTime = System.currentTimeMillis();
                this.logger.log(Level.FINE," woID {0}",woID);
                this.logger.log(Level.FINE," dueByTime {0} in dateFormat {1}",new Object[]{dueByTime,new Date(dueByTime)});
                this.logger.log(Level.FINE," currentTime {0} in dateFormat {1}",new Object[]{currentTime,new Date(currentTime)});

                // Only work orders still before their due time are handled here; later ones are
                // left to workOnOverDueWO.
                if(currentTime <= dueByTime){
                    try{
                        Criteria crit= new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, QueryConstants.EQUAL);
                    	Criteria crit1= new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), escalationType, QueryConstants.EQUAL);
                    	Criteria crit2= new Criteria(Column.getColumn("SLAEscalation", "STATUS"), Boolean.TRUE, QueryConstants.EQUAL);

                        Criteria crit3 = crit.and(crit1).and(crit2);
                        // Every active level of this SLA and type is checked, including positive
                        // ones, and the deltaTime test decides whether one fires now.
                        Iterator it=escalateDO.getRows("SLAEscalation", crit3);
                        while(it.hasNext()){
                            Row row=(Row)it.next();
                            String escType = (String)row.get("ESCALATION_TYPE");
                            Long escalateToID= (Long)row.get("ESCALATETOID");
                            Long escAfterDays= (Long)row.get("ESCAFTERDAYS");
                            Long escAfterHrs= (Long)row.get("ESCAFTERHOURS");
                            Long escAfterMins= (Long)row.get("ESCAFTERMINUTES");
                            Long escLevel = (Long)row.get("LEVEL");
                            
                            this.logger.log(Level.INFO,"Processing for SLA Level {0} ", new Object[]{escLevel});
                            HashMap escalateHashMap = new HashMap();
                            escalateHashMap.put("escAfterDays", escAfterDays);
                            escalateHashMap.put("escAfterHrs", escAfterHrs);
                            escalateHashMap.put("escAfterMins", escAfterMins);
                            // Same millisecond conversion as in workOnOverDueWO; a before-due
                            // level such as -30 minutes gives -1,800,000.
                            escalateAfterConfigured=(((escAfterDays.longValue()*24*60*60) + (escAfterHrs.longValue()*60*60)+(escAfterMins.longValue()*60))) * 1000;
                            long deltaTime = -1;
                            this.logger.log(Level.FINE," escAfterDays {0}\n escAfterHrs {1}\n escAfterMins {2}\n WorkOrderID {3}"
                                    ,new Object[]{escAfterDays,escAfterHrs,escAfterMins,woID});
                            this.logger.log(Level.FINE," slaID {0}\n currentTime {1}\n escalateAfterConfigured {2}\n WorkOrderID {3}"
                                    ,new Object[]{slaID,currentTime,escalateAfterConfigured, woID});
                            // Unlike workOnOverDueWO, a zero offset here takes the
                            // plain-arithmetic branch, because the test is > 0.
                            if(escalateAfterConfigured > 0L && !"false".equalsIgnoreCase(escNotifyConf)){
                					HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteID, escalationType, null, isCatalogTemplate);
                					if(slaDetails != null){                						
                						boolean isOverRideOH = (boolean)slaDetails.get("IS24HourSLA");
                                        this.logger.log(Level.FINE," slaDetails {0}, isOverRideOH {1}",new Object[]{slaDetails, isOverRideOH});
                                        // Trigger time counted within the site's operational hours
                                        // unless the SLA runs round the clock.
                                        long escalateAfterWithDBT = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, dueByTime, siteID, isOverRideOH);
                                        // Time remaining until the trigger; negative once the
                                        // trigger has passed.
                                        deltaTime = escalateAfterWithDBT - currentTime;
                                        this.logger.log(Level.FINE," currentTime: {0}, dueByTime: {1}, escalateAfterWithDBT in date format: {2} for woID: {3} for slaType: {4} and escLevel: {5} , deltaTime:{6}", new Object[]{new Date(currentTime),new Date(dueByTime),new Date(escalateAfterWithDBT),woID, escType,escLevel,deltaTime});
                					}else{
                							this.logger.log(Level.FINE, "SLAID :{0} do not present under the specified site: {1} are set in woid {2} with slaType{3}", new Object[]{slaID,siteID,woID,escType});
                					}
                            }else{
                                    this.logger.log(Level.FINE," workOnDO Inside escalateAfter <0 ");
                                    // Example: due 12:00, offset -30 minutes, trigger 11:30; a run
                                    // at 11:20 gives 600,000 ms, which is within a 15-minute
                                    // window, so the level fires; a run at 11:05 gives 1,500,000
                                    // and waits.
                                    deltaTime = (dueByTime + escalateAfterConfigured) - currentTime;
                                    this.logger.log(Level.FINE," currentTime: {0}, dueByTime {1}, escalateBeforeWithDBT in date format: {2} for woID: {3} for slaType: {4} and escLevel: {5} , deltaTime:{6}", new Object[]{new Date(currentTime),new Date(dueByTime),new Date(dueByTime + escalateAfterConfigured),woID, escType,escLevel, deltaTime});
                            }
                            Long maxLevel=(Long)slaLevels.get(slaID);
                            // Fires when the trigger lies between now and now plus the window, so
                            // the notification can go out up to one period early but is never late
                            // for a run that happens before the trigger.
                            if (deltaTime <= scheduledPeriod && deltaTime >= 0) {
                                // Applies the configured actions for this escalation row to the
                                // work order.
                                setSlaActionsToWorkOrder(woID, (Long)row.get("ESCALATIONID"), dueByTime);
                                if(escalateToID!=null){
                                    this.logger.log(Level.INFO," workOnDO Sending SLA Escalation in the proper Operational Hours for WO {0}",new Object[]{woID});
                                    sendEscalationNotification(module, woID, escalateToID);
                                }else{
                                    this.logger.log(Level.INFO,"Unable to send SLAEscalation notification as escalateTOID is null");
                                }
                                if(escLevel==maxLevel && !type.equals(FR_SLA)){
                                    escCompWOs.add(woID);
                                }
                            }else {
                                // A top level whose trigger has already passed is marked escalated
                                // without firing, for the resolution SLA only.
                                if ((escLevel==maxLevel) && (deltaTime < 0) && !type.equals(FR_SLA)) {
                                    escCompWOs.add(woID);
                                }
                            }
                        }// for SLAEscLevel <-> it
                    }catch(DataAccessException dae){
                        // Only the current work order is abandoned on a data access failure.
                        dae.printStackTrace();
                    }

                }// if dueByTime Vs currentTime
            } // if slaID != null
        } // for all the dueWO <-> it1
        // Marks top-level work orders in one update so the next run's base query excludes them.
        this.setEscalatedForWorkOrders(escCompWOs);

    }

    /**
     * Returns PARAMVALUE from the cached GlobalConfig row SLA_ESC_NOTIFICATION /
     * IN_OPERATIONAL_HOURS. Returns null when the row is absent or the lookup fails, and callers
     * treat null like any value other than "false".
     */
    private String getSLAEscNotificationType(){
        String value=null;
        try{
            DataObject globalConfigDO= ServiceDeskUtil.getInstance().getGlobalConfigCache();
            // Both CATEGORY and PARAMETER must match; the first matching row is used.
            Criteria critGC = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SLA_ESC_NOTIFICATION", QueryConstants.EQUAL);
            critGC = critGC.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IN_OPERATIONAL_HOURS", QueryConstants.EQUAL));
            Row r = globalConfigDO.getRow("GlobalConfig",critGC);
            this.logger.log(Level.FINE,"GlobalConfigDO {0}",globalConfigDO);
            this.logger.log(Level.FINE,"gcCriteria1 {0}",critGC);
            this.logger.log( Level.FINE,"Row value {0}",r);
            if(r!= null ){
                value = (String)r.get("PARAMVALUE");
                this.logger.log( Level.INFO,"getSLAEscNotificationType : SLAESC Notification to sent in operational hr enabled {0}",value);
            }
        }catch(Exception ion){
            this.logger.log(Level.INFO, " Problem in getting the SLAEsc Notification type from the Globalconfig Table {0}" ,ion);
        }
        return value;
    }

    /**
     * Sends one escalation notification and then records it against the work order as
     * REQESCALATION. The two steps have separate error handling, so the record step still runs
     * after a failed send, with an empty ID vector. Synchronized because both steps share the
     * notificationIDs field.
     */
    private synchronized void sendEscalationNotification(String module,Long woID,Long escalateToID)
    {
        this.logger.log( Level.INFO, "inside sendEscalationNotification .... calledd....");
        // Reset first so that a failed send does not leave the previous work order's IDs to be
        // recorded against this one.
        this.notificationIDs=new Vector();
        try{
            this.notificationIDs=NotificationFactory.getInstance().sendNotification(module, woID, escalateToID);
            this.logger.log(Level.FINE," notificationIDS vector.. {0}",this.notificationIDs);
        }catch(Exception e){
            String msg="Exception while trying to send escalation notification for request ";
            this.logger.log(Level.SEVERE,msg + woID,e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk",e.getMessage(),"");
            }catch(Exception se){
                String msg1="Exception while trying to populateErrorLog, for Exception while trying to send escalation notification for request ";
                this.logger.log(Level.SEVERE,msg1+woID,se);
            }
        }
        try{
            this.logger.log(Level.FINE,"Updating the notifywo with REQESCALATION");
            // true is passed through to the helper along with the REQESCALATION tag.
            HdServiceDeskUtil.getInstance().populateNotifyWOForVector(this.notificationIDs, woID,"REQESCALATION", true);
        }catch(Exception e){
            String msg="Exception while trying to log details about escalation notification for request ";
            this.logger.log(Level.SEVERE,msg+woID,e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk",e.getMessage(),"");
            }catch(Exception se){
                String msg1="Exception while trying to populateErrorLog, for Exception while trying to log details about escalation notification for request ";
                this.logger.log(Level.SEVERE,msg1+woID,se);
            }
        }
    }

    /**
     * Reads the escalation schedule's Periodic row and converts TIME_PERIOD to milliseconds. Only
     * "Minutes" and "Hours" (any case) are recognised; another unit, an empty DataObject or an
     * exception gives 0, and then a level fires only when deltaTime is exactly 0.
     */
    private long getScheduledPeriod()
    {
        long period=0;
        try{

            DataObject doObject= HdServiceDeskUtil.getInstance().getSchedulePeriodDO(this.slaEscalationSchedule);
            this.logger.log( Level.FINE, " doObject {0}",doObject);
            if(!doObject.isEmpty()){
                String unitOfTime= (String)doObject.getFirstValue("Periodic", "UNIT_OF_TIME");
                long timePeriod= ((Long)doObject.getFirstValue("Periodic", "TIME_PERIOD")).longValue();
                this.logger.log( Level.FINE," unitOfTime {0}",unitOfTime);
                this.logger.log( Level.FINE," timePeriod {0}",timePeriod);
                // Example: 15 Minutes gives 15 * 60 * 1000 = 900,000 ms.
                if(unitOfTime.equalsIgnoreCase("Minutes")){
                    period= timePeriod * 60L * 1000L;
                }else if(unitOfTime.equalsIgnoreCase("Hours")){
                    // Example: 2 Hours gives 2 * 3,600,000 = 7,200,000 ms.
                    period = timePeriod * 60L * 60L * 1000L;
                }
            }
        }catch(Exception e){
            this.logger.log(Level.SEVERE," Exception while trying to get schedule time period for SLAEscalationTemplate ");
        }
        this.logger.log( Level.FINE," period {0}" ,period);
        return period;
    }

    /**
     * Separate entry point that notifies queue technicians about requests sitting in a queue
     * without an owner. It runs only when the EMail_Tech_On_UnpickedReqInQ notification is
     * enabled, and returns early if that check throws. Load and processing failures are logged and
     * written to the error log, not thrown.
     */
    public void checkForUnpickedQueueRequest()
    {
        long currTime = System.currentTimeMillis();
        this.logger.log(Level.INFO," Inside checkForUnpickedQueueRequest start time {0}",currTime);
        DataObject unpickedWODO=null;
        try{ // checks whether Global Group notification is enabled or not
            // The global notification switch gates the whole check, independent of any per-queue
            // escalation rows.
            boolean enableUnpicked = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_UnpickedReqInQ");
            if(!enableUnpicked){
                this.logger.log(Level.SEVERE,"Global Group notification is not enabled.  Hence not checking in group." );
                return;
            }
        }catch(Exception e){
            // group notification enabled check is erred
            this.logger.log(Level.SEVERE,"Exception while fetching global group notification enabled check. Hence group notification check is not done.",e);
            return;
        }
        // A failed load leaves unpickedWODO null, so the processing step below is skipped.
        try{
            unpickedWODO = this.getUnpickedWO();
        }catch(Exception e){
            this.logger.log(Level.SEVERE,"Exception while trying to get the unpicked requests.",e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk",e.getMessage(),"");
            }catch(Exception se){
                this.logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to get the unpicked requests.",se);
            }
        }

        try{
            if(unpickedWODO!=null && !unpickedWODO.isEmpty() ){
                this.logger.log( Level.FINE, " Unpicked Queue Request Escalation enabled.");
                this.workOnUnpickedWO(unpickedWODO);
            }
        }catch(Exception e){
            this.logger.log(Level.SEVERE,"Exception while trying to work on the unpicked requests.",e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk",e.getMessage(),"");
            }catch(Exception se){
                this.logger.log(Level.SEVERE,"Exception while trying to populateErrorLog, for Exception thrown while trying to work on the unpicked requests.",se);
            }
        }
        this.logger.log( Level.FINE," checkForUnpickedQueueRequest end time {0}",System.currentTimeMillis());

    }

    /**
     * Loads open parent work orders that sit in a queue, have no owner and are not
     * queue-escalated. It returns every column of WorkOrder, WorkOrderStates and WorkOrder_Queue,
     * because workOnUnpickedWO reads the queue row's QUEUEID and CREATEDTIME.
     */
    private DataObject getUnpickedWO() throws Exception
    {
        SelectQuery sq= (SelectQuery)new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinCol1={"WORKORDERID"};
        String[] joinCol2={"WORKORDERID"};
        // Inner join: only work orders that have a state row are returned.
        Join j= new Join("WorkOrder","WorkOrderStates",joinCol1,joinCol2,Join.INNER_JOIN);
        sq.addJoin(j);
        sq.addSelectColumn(Column.getColumn("WorkOrder","*"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates","*"));
        String[] joinCol21 = {"WORKORDERID"};
        String[] joinCol22 = {"THD_WOID"};
        // Left join to WorkOrder_Threaded, so work orders without a thread row are kept.
        Join j2= new Join("WorkOrder","WorkOrder_Threaded",joinCol21,joinCol22,Join.LEFT_JOIN);
        sq.addJoin(j2);
        String[] joinCol31={"WORKORDERID"};
        String[] joinCol32={"WORKORDERID"};
        // Inner join: work orders not placed in any queue are dropped.
        Join j3 = new Join("WorkOrder","WorkOrder_Queue",joinCol31,joinCol32,Join.INNER_JOIN);
        sq.addJoin(j3);
        sq.addSelectColumn(Column.getColumn("WorkOrder_Queue","*"));
        Criteria crit= new Criteria(Column.getColumn("WorkOrder","ISPARENT"), Boolean.TRUE ,QueryConstants.EQUAL);

        // Parent work orders only, combined with the status, queue and owner conditions below.
        sq.setCriteria(crit.and(getUnpickedCriteria()));
        DataObject doWO=null;
        doWO = DataAccessUtil.getInstance().get(sq);
        this.logger.log( Level.FINE, " getUnpickedWO {0}",doWO);
        return doWO  ;
    }

    /**
     * Builds an OR of WorkOrderStates.STATUSID over every status defined as pending and not
     * stopping the clock. It then ANDs in a queue creation time at or before now, a queue
     * ISESCALATED of false, and a null OWNERID.
     */
    private Criteria getUnpickedCriteria() throws Exception 
    {
        DataObject statusDefDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria criteria= new Criteria(Column.getColumn("StatusDefinition","ISPENDING"), Boolean.TRUE ,QueryConstants.EQUAL);
        Criteria criteria1= new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK"), Boolean.FALSE ,QueryConstants.EQUAL);
        criteria = criteria.and(criteria1);
        // Statuses are taken from the cached StatusDefinition DataObject rather than a database
        // join.
        Iterator it = statusDefDO.getRows("StatusDefinition",criteria);
        criteria=null;

        // Example: open statuses 1 and 2 produce STATUSID = 1 OR STATUSID = 2.
        while(it.hasNext()){
            Row row = (Row)it.next();
            Object statusID = row.get("STATUSID");
            Criteria c1= new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),(Long)statusID,QueryConstants.EQUAL);
            if(criteria!=null){
                criteria=criteria.or(c1);
            }else{
                criteria=c1;
            }
        }
        this.logger.log( Level.FINE," OpenStatusCriteria {0}",criteria);
        Long currentTime = new Long(System.currentTimeMillis());
        Criteria c1 = new Criteria(Column.getColumn("WorkOrder_Queue","CREATEDTIME"), currentTime, QueryConstants.LESS_EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("WorkOrder_Queue","ISESCALATED"), Boolean.FALSE, QueryConstants.EQUAL);
        // A null OWNERID marks the request as not yet picked by a technician.
        Criteria c3 = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"), null, QueryConstants.EQUAL);

        criteria = criteria.and(c1);
        criteria = criteria.and(c2);
        criteria = criteria.and(c3);

        this.logger.log( Level.FINE," getUnpickedCriteria {0}" ,criteria);
        return criteria;
    }

    /**
     * For each queue entry, looks up the queue's NOTIFY_UNPICK_REQ_IN_QUEUE escalation rows and
     * notifies the queue's technicians once the computed notify time has been reached. Failures to
     * notify are logged per work order; a DataAccessException ends the check for that work order
     * only.
     */
    public void workOnUnpickedWO(DataObject unpickedWODO) throws Exception
    {
        this.logger.log(Level.INFO," Inside workOnUnpickedWO ");
        long qCreateTime,currentTime;
        SelectQueryImpl sq;

        // Iterates the WorkOrder_Queue rows, so a work order appears once per queue row.
        Iterator it1=unpickedWODO.getRows("WorkOrder_Queue");
        while(it1.hasNext()){
            Row woRow = (Row)it1.next();
            Long woID = (Long)woRow.get("WORKORDERID");
            Long qID = (Long)woRow.get("QUEUEID");
            // Entries without a queue ID are skipped.
            if(qID != null){
                qCreateTime = ((Long)woRow.get("CREATEDTIME")).longValue();
                currentTime = System.currentTimeMillis();
                // Guards against queue creation times set in the future.
                if(currentTime >= qCreateTime){
                    try{
                        sq=new SelectQueryImpl(Table.getTable("QueueEscalation"));
                        sq.addSelectColumn(Column.getColumn("QueueEscalation","*"));
                        Criteria qcriteria = new Criteria(Column.getColumn("QueueEscalation","QUEUEID"), qID, QueryConstants.EQUAL);
                        // Only escalation rows of this notification category are considered for
                        // the queue.
                        Criteria qcategory_crit = new Criteria(Column.getColumn("QueueEscalation","CATEGORY"), "NOTIFY_UNPICK_REQ_IN_QUEUE", QueryConstants.EQUAL);
                        qcriteria = qcriteria.and(qcategory_crit);
                        sq.setCriteria(qcriteria);
                        DataObject escalateDO= DataAccessUtil.getInstance().get(sq);
                        this.logger.log(Level.FINE, "escalateDO {0}",escalateDO);
                        Iterator it=escalateDO.getRows("QueueEscalation");
                        while(it.hasNext()){
                            Row row=(Row)it.next();
                            Long escalateToID= (Long)row.get("ESCALATETOID");
                            Long escAfterDays= (Long)row.get("ESCAFTERDAYS");
                            Long escAfterHrs= (Long)row.get("ESCAFTERHOURS");
                            Long escAfterMins= (Long)row.get("ESCAFTERMINUTES");
                            // Offset in milliseconds built from int values; it is used only in the
                            // log line below.
                            long escalateAfter=(((escAfterDays.intValue()*24*60*60)+(escAfterHrs.intValue()*60*60)+(escAfterMins.intValue()*60))) * 1000;
                            Criteria sitecri = new Criteria(Column.getColumn("QueueDefinition","QUEUEID"), qID, QueryConstants.EQUAL);
                            // The queue's site, read from QueueDefinition, so the notify time
                            // follows that site's schedule.
                            Long siteID = (Long)DBUtilities.getInstance().getResultObject("QueueDefinition",sitecri,"SITEID");
                            // Notify time computed from the full escalation DataObject, the queue
                            // creation time and the site.
                            Long NotifyTime = WorkOrderUtil.getInstance().getUnpickNotificationTime(escalateDO, qCreateTime, siteID);
                            this.logger.log(Level.FINE," qCreateTime {0} qID {1} currentTime {2} escalateAfter {3} WorkOrderID {4} NotifyTime:{5}",new Object[]{qCreateTime,qID,currentTime,escalateAfter,woID,NotifyTime});
                            // Rows without an escalation target are skipped, even when their time
                            // has come.
                            if(escalateToID!=null){
                                long deltaTime = currentTime-NotifyTime;
                                // Unlike the SLA passes there is no upper bound, so the
                                // notification is sent whenever the notify time has been reached.
                                if(deltaTime >= 0L) {
                                    try{ 
                                    	this.logger.log(Level.FINE, "Going to notify for workorder id {0}", woID);
                                        // Sends the unpicked-request email template to the
                                        // technicians of the work order's queue.
                                        QueueUtil.getInstance().notifyQueueTechnicians(woID,"UnpickedQueueReqTechNotify_E-Mail");
                                    }catch(Exception e){
                                        String msg = "Exception while trying to send unpicked escalation notification for request ";
                                        this.logger.log(Level.SEVERE,msg+woID,e);
                                        try {
                                            HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk",e.getMessage(),"");
                                        }catch(Exception se){
                                            String msg1 = "Exception while trying to populateErrorLog, for Exception while trying to send unpicked escalation notification for request ";
                                            this.logger.log(Level.SEVERE,msg1+woID,se);
                                        }
                                    }
                                }

                            }

                        }// for escalateDO <-> it
                    }catch(DataAccessException dae){
                        // Logged with the work order ID; the loop continues with the next queue
                        // entry.
                        this.logger.log(Level.SEVERE,"Exception while trying to check unpicked queue escalation for request "+woID,dae);
                    }
                } // if current>=qCreateTime
            } // if qID != null 

        } // for unpickedWODO <-> it1

    }
    
    /**
     * Shared base query for the SLA passes: parent work orders joined to WorkOrderStates,
     * restricted to statuses that are pending and do not stop the clock. With considerEscalated
     * set, it also requires ISESCALATED to be false. The selected WorkOrder columns are exactly
     * the ones the escalation loops read.
     */
    private SelectQuery getBaseQuery(boolean considerEscalated) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String[] joinCol1 = {"WORKORDERID"};
        String[] joinCol2 = {"WORKORDERID"};

        // Inner join so that only work orders with a state row are considered; markOverDueWO
        // updates rows of this joined table.
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", joinCol1, joinCol2, Join.INNER_JOIN));

        // Both due columns are selected so the same query serves the SLA and FR_SLA types.
        sq.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "FR_DUETIME"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "RESPONDEDTIME"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        
        // ISPARENT CRITERIA
        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, QueryConstants.EQUAL);
        // markOverDueWO passes false, because overdue flags must be set even for work orders that
        // have finished escalating.
        if(considerEscalated){
            Criteria isEscCrit = new Criteria(Column.getColumn("WorkOrderStates", "ISESCALATED"), Boolean.FALSE, QueryConstants.EQUAL);
            crit = crit.and(isEscCrit);
        }
        
        // OPEN STATUS CRITERIA
        DataObject statusDefDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        // IDs of statuses that are pending and do not stop the clock, read from the cached status
        // definitions.
        ArrayList openStates = new ArrayList();
        Criteria pendCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, QueryConstants.EQUAL);
        Criteria stopCrit = new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, QueryConstants.EQUAL);
        pendCrit = pendCrit.and(stopCrit);
        Iterator itr = statusDefDO.getRows("StatusDefinition",pendCrit);
        while(itr.hasNext()) {
            Row row = (Row) itr.next();
            openStates.add(row.get("STATUSID"));
        }
       
        // Work orders in any other status, such as closed or on-hold statuses, are excluded.
        Criteria statusCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), openStates.toArray(),QueryConstants.IN);
        crit = crit.and(statusCrit);
        sq.setCriteria(crit);
        this.logger.log(Level.FINE, "Base query for fetching WorkOrders is : {0}",new Object[]{sq});
        return sq;
    }
    
    /**
     * Reads ENABLESLAESC from the first DefaultConfigValue row. Returns false when the config is
     * empty, lacks that table, or the lookup throws.
     */
    private boolean isEscalationEnabled(){
        boolean enableSLAEsc = false;
        try{
            DataObject defConfigDO = HdServiceDeskUtil.getInstance().getDefaultConfigDO();
            if(!defConfigDO.isEmpty() && defConfigDO.containsTable("DefaultConfigValue")){
                enableSLAEsc = (Boolean)defConfigDO.getFirstValue("DefaultConfigValue", "ENABLESLAESC");
            }
        } catch (Exception ex){
            this.logger.log(Level.INFO, "Error while checking whether SLA escalation is enabled or not.");
        }
        return enableSLAEsc;
    }
    
    /**
     * Returns a map from SLAID to the highest LEVEL among active escalation rows of both types. It
     * is built once and cached under SLA_ESCALATION_LEVELS against the SLAEscalation table.
     * Example: active levels 1, 3 and 2 for one SLA give 3.
     */
    private HashMap getSLAConfiguredLevels() throws Exception{
    	HashMap slaToLevel = (HashMap) CacheUtil.getFromCache("SLA_ESCALATION_LEVELS");
    	// Built only on a cache miss; later calls reuse the cached map.
    	if(slaToLevel == null) {
    		DataObject escalateDO= HdServiceDeskUtil.getInstance().getSLAEscalationDO();
            Criteria crit2= new Criteria(Column.getColumn("SLAEscalation", "STATUS"), Boolean.TRUE, QueryConstants.EQUAL);
            Row escRow;
            Long level, preLevel, slaId;
            slaToLevel = new HashMap();
            Iterator it = escalateDO.getRows("SLAEscalation", crit2);
            while(it.hasNext()){
            	escRow = (Row) it.next();
            	level = (Long) escRow.get("LEVEL");
            	slaId = (Long) escRow.get("SLAID");
            	// First level seen for an SLA is stored directly; later ones replace it only when
            	// higher.
            	preLevel = (Long) slaToLevel.get(slaId);
            	if(preLevel == null) {
            		slaToLevel.put(slaId, level);
                } else {
                	if(level > preLevel) {
                		slaToLevel.put(slaId, level);
                	}
                }
            }
            ArrayList tableNames = new ArrayList();
            tableNames.add("SLAEscalation");
            this.logger.log(Level.INFO, "SLA Configured Level Map : "+ slaToLevel);
            // Registered with SLAEscalation as its table, so the entry is tied to that table's
            // data.
            CacheUtil.addToCache("SLA_ESCALATION_LEVELS", slaToLevel,tableNames);
    	}
    	return slaToLevel;
    }

    /**
     * Returns the distinct SLA IDs that have an active escalation row of the given type in the
     * before-due or after-due group. The list, including an empty one, is cached per key, so a
     * type with no such SLA keeps skipping the database until the cache entry changes.
     */
    private ArrayList getSLAWithEscalateType(String slaType, boolean isEscBefore) throws Exception {
    	String cacheKey = "SLA_ESCALATE_AFTER";
    	if(isEscBefore) {
    		cacheKey = "SLA_ESCALATE_BEFORE";
    	}
    	// Example keys: SLA_ESCALATE_BEFORE_SLA, SLA_ESCALATE_AFTER_FR_SLA.
    	cacheKey+="_"+slaType;
    	this.logger.log(Level.FINE, "Fetching the SLAs for which {0} is configured",new Object[]{cacheKey});
    	ArrayList slaList = (ArrayList)CacheUtil.getFromCache(cacheKey);
    	if(slaList == null) {
    		slaList = new ArrayList();
    		SelectQuery sql = getSLAWithEscalateTypeSQL(slaType, isEscBefore) ;
	    	// ESCALATIONID is selected as well; the loop below still keeps only SLAID, without
	    	// repeats.
	    	sql.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATIONID"));
	    	DataObject beforeSLA = DataAccessUtil.getInstance().get(sql);
	    	this.logger.log(Level.FINE, "SLA Before DO : "+ beforeSLA);
	    	Iterator iter = beforeSLA.getRows("SLAEscalation");
	    	Row slaRow;
	    	Long slaId;
	    	while(iter.hasNext()){
	    		slaRow = (Row)iter.next();
	    		slaId = (Long) slaRow.get("SLAID");
	    		// An SLA with several matching levels is listed once.
	    		if(!slaList.contains(slaId)) {
	    			slaList.add(slaId);
	    		}
	    	}
	    	ArrayList tableNames = new ArrayList();
	    	tableNames.add("SLAEscalation");
	    	CacheUtil.addToCache(cacheKey,slaList,tableNames);
    	}
    	this.logger.log(Level.FINE, "SLA IDs for Key {0} : {1} ",new Object[]{cacheKey, slaList}); 
    	return slaList;
    }
    
    /**
     * Query for active SLAEscalation rows of one type. Before-due matches rows where any of days,
     * hours or minutes is zero or less; after-due matches rows where any is positive. A row such
     * as 0 days 2 hours therefore matches both groups.
     */
    private SelectQuery getSLAWithEscalateTypeSQL(String slaType, boolean isEscBefore) throws Exception {
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SLAEscalation"));
    	sql.addSelectColumn(Column.getColumn("SLAEscalation", "SLAID"));
    	// Inactive escalation rows never make an SLA eligible.
    	Criteria statusCrit = new Criteria(Column.getColumn("SLAEscalation", "STATUS"), Boolean.TRUE, QueryConstants.EQUAL);
    	Criteria typeCrit = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), slaType, QueryConstants.EQUAL);
    	statusCrit = statusCrit.and(typeCrit);
    	Criteria timeCrit = null;
    	if(isEscBefore) {
    		timeCrit = new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERDAYS"), Integer.valueOf(0), QueryConstants.LESS_EQUAL);
        	timeCrit = timeCrit.or(new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERHOURS"), Integer.valueOf(0), QueryConstants.LESS_EQUAL));
        	timeCrit = timeCrit.or(new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERMINUTES"), Integer.valueOf(0), QueryConstants.LESS_EQUAL));
    	} else {
    		// OR of the three components: one positive part is enough to count as after-due.
    		timeCrit = new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERDAYS"), Integer.valueOf(0), QueryConstants.GREATER_THAN);
        	timeCrit = timeCrit.or(new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERHOURS"), Integer.valueOf(0), QueryConstants.GREATER_THAN));
        	timeCrit = timeCrit.or(new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERMINUTES"), Integer.valueOf(0), QueryConstants.GREATER_THAN));
    	}
    	sql.setCriteria(statusCrit.and(timeCrit));
    	// The caller receives a clone and adds a select column to it.
    	return (SelectQuery) sql.clone() ;
    }

    /**
     * Sets ISESCALATED to true for all listed work orders in one update query; an empty list
     * issues no update.
     */
    private void setEscalatedForWorkOrders(ArrayList woList) throws Exception {
    	 	this.logger.log(Level.FINE, "In setEscalatedForWorkOrders with WorkOrders {0}",new Object[]{woList});    	 	 	
    	 	if(woList.size() > 0) {
		    	UpdateQueryImpl uql = new UpdateQueryImpl("WorkOrderStates");
		    	uql.setUpdateColumn("ISESCALATED", Boolean.TRUE);
		    	// IN over the collected IDs; repeated IDs in the list are harmless.
		    	Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woList.toArray(), QueryConstants.IN);
		    	uql.setCriteria(crit);
		    	this.logger.log(Level.FINE, "Update query for marking IsEscalated is {0}",new Object[]{uql});
		    	ResourcesUtil.getInstance().getPersistenceRemote().update(uql);
    	 	} else {
    	 		this.logger.log(Level.FINE, "woList passed is empty. No workorder to update");
    	 	}
    	 	this.logger.log(Level.INFO, "Exiting setEscalatedForWorkOrders");
    }

    /**
     * Applies the reassignment, priority and level actions stored in SLA_WOStates for one
     * escalation to the work order, then saves them through a spot-edit update. Only the first
     * SLA_WOStates row is used. When none of group, backup technician, priority and level is set,
     * nothing is updated.
     */
    private void setSlaActionsToWorkOrder(Long woId, Long escalationId, Long duebytime) throws Exception{
    	Criteria slaWoStateCrit = new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationId, QueryConstants.EQUAL);
    	SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLA_WOStates"));
    	sqi.addSelectColumn(Column.getColumn("SLA_WOStates", "*"));
    	sqi.setCriteria(slaWoStateCrit);
    	// Action settings stored for this escalation level.
    	DataObject slaWoStateDo = DataAccessUtil.getInstance().get(sqi);
    	if(slaWoStateDo.containsTable("SLA_WOStates")){
        	Object groupId = slaWoStateDo.getFirstValue("SLA_WOStates", "QUEUEID");
        	Object technicianId = slaWoStateDo.getFirstValue("SLA_WOStates", "TECHNICIANID");
        	Object priorityId = slaWoStateDo.getFirstValue("SLA_WOStates", "PRIORITYID");
        	Object levelId = slaWoStateDo.getFirstValue("SLA_WOStates", "LEVELID");
        	Long ownerid = null;
        	if(technicianId!=null){
           	 // The configured technician is swapped for the backup technician resolved for the due
           	 // time; a null result is treated as no technician.
           	 ownerid = WorkOrderUtil.getInstance().getBackupTechnician(duebytime, (Long)technicianId);
        	}
	       	 // Example: only a technician is configured, but no backup is resolved; all four
	       	 // values are null, so the request is left unchanged.
	       	 if(groupId==null && ownerid==null && priorityId==null && levelId==null){
	       		 this.logger.log(Level.INFO, "there is No Action associated to this SLA Escalation ");
	       	 }else{
	       		 // Only fields set on the form are meant to change; setSpotEdit marks a partial
	       		 // edit of the existing request.
	       		 WorkOrderForm wof = new WorkOrderForm();
                 wof.setWorkOrderID(woId.toString());
                 wof.setSpotEdit(true);
            	if(groupId!=null){
            		// Group and technician both configured: the technician is always set, and the
            		// group is kept only if the technician belongs to it, otherwise "0" is sent
            		// for the group.
            		if(ownerid!=null){
							if(WorkOrderUtil.getInstance().checkGroupTechMap(groupId.toString(), ownerid.toString())){
								wof.setGroup(groupId.toString());
							}else{
								wof.setGroup("0");
							}
							wof.setTechnician(ownerid.toString());
            		}else{
            			// Group only: the current owner is kept when they belong to the new group,
            			// otherwise "0" is sent for the technician.
            			Object oldTechId = WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates","OWNERID",woId,"WORKORDERID");
            			if(oldTechId!=null){
            				wof.setGroup(groupId.toString());
            				if(WorkOrderUtil.getInstance().checkGroupTechMap(groupId.toString(), oldTechId.toString())){
            					wof.setTechnician(oldTechId.toString());
            				}else{
            					wof.setTechnician("0");
            				}
            			}else{
            				// Group only and no current owner: the group is set with "0" for the
            				// technician.
            				wof.setGroup(groupId.toString());
            				wof.setTechnician("0");
            			}
            		}
            	}else{
            		// Technician only: the current queue is kept if the technician belongs to it,
            		// otherwise "0"; with no current queue, no group is set.
            		if(ownerid!=null){
            			Object oldGroupId = WorkOrderUtil.getInstance().getRequestValue("WorkOrder_Queue","QUEUEID",woId,"WORKORDERID");
            			if(oldGroupId!=null){
							if(WorkOrderUtil.getInstance().checkGroupTechMap(oldGroupId.toString(), ownerid.toString())){
								wof.setGroup(oldGroupId.toString());
							}else{
								wof.setGroup("0");
							}
            			}
            			wof.setTechnician(ownerid.toString());
            		}
            	}
            	// A priority is applied only if it exists in the priority definitions.
            	if(priorityId!=null){
            		Map priorityMap = WorkOrderUtil.getInstance().priorityDefinition();
            		if(priorityMap.containsKey(priorityId)){
            			wof.setPriority(priorityId.toString());
            		}
            	}
            	// A level is applied only if it exists in the level definitions.
            	if(levelId!=null){
            		Map levelMap = WorkOrderUtil.getInstance().levelDefinition();
            		if(levelMap.containsKey(levelId)){
            			wof.setLevel(levelId.toString());
            		}
            	}
            	// Saved with no servlet request; the returned flag is only logged.
            	Boolean updateRequest = WorkOrderUtil.getInstance().updateRequest(woId.toString(), wof, (HttpServletRequest) null, false);
            	this.logger.log(Level.INFO, "Actions associated to this SLA Escalation is performed successfully,Request is updated : {0}", updateRequest);
	       	 }
    	}
    }
}
