/*
 * Runs the periodic SLA escalation and unpicked-queue checks over WorkOrder rows, in two flavours
 * keyed by the SLA and FR_SLA constants, which track the DUEBYTIME and FR_DUETIME columns
 * respectively. checkForRequestOverDue first flags newly overdue requests and writes history rows.
 * If escalation is enabled globally, it then loads requests before and after their due time whose
 * SLA has matching escalation levels, and hands them to workOnDO and workOnOverDueWO. Those walk
 * each active SLAEscalation level, work out when the level falls due, and act only when that
 * moment lies inside the current schedule period: they apply the level's field changes and send a
 * notification. Requests whose highest level has been handled get ISESCALATED set, so getBaseQuery
 * skips them on later runs. checkForUnpickedQueueRequest separately notifies queue technicians
 * about ownerless requests waiting in a queue, and SLA ID lists and maximum levels are memoised
 * through CacheUtil.
 */
package com.adventnet.servicedesk.helpdesk.sla.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Singleton obtained through getInstance. The two public check methods are the entry points a
 * scheduler is expected to call; the remaining public methods also accept DataObjects prepared
 * elsewhere.
 */
public class SLAEscalation {

    /**
     * Lazily created by getInstance and then reused for every later call.
     */
    private static SLAEscalation slaEscalation = null;
    private Logger logger = Logger.getLogger(SLAEscalation.class.getName());
    /**
     * Holds the IDs returned by the most recent sendNotification call. sendEscalationNotification
     * replaces it on each call, which is why that method is synchronized.
     */
    private Vector notificationIDs = new Vector();
    /**
     * Schedule name passed to getSchedulePeriodDO to look up how often this escalation job runs;
     * getScheduledPeriod turns that into the millisecond window.
     */
    private String slaEscalationSchedule = "SLAEscalationSchedule";

    /**
     * Used both as the type key passed between methods and, in the work methods, as the matching
     * ESCALATION_TYPE value stored in SLAEscalation rows.
     */
    private static final String SLA = "SLA";
    private static final String FR_SLA = "FR_SLA";
    
    /**
     * Stays -1 until getInstance resolves the "System" user. It is then used as the acting user on
     * the history rows written by markOverDueWO.
     */
    private static long systemUserId = -1;
    
    /** Creates a new instance of SLAEscalation */
    private SLAEscalation() {
    	logger.log(Level.INFO, "SLAEscalation instantiated");
    }

    /**
     * The user lookup happens only when the instance is first created. If it throws, the stack
     * trace is printed, the instance is still returned, and systemUserId keeps -1 for the life of
     * the class.
     */
    public static SLAEscalation getInstance() {
        if (slaEscalation == null) {
            slaEscalation = new SLAEscalation();
            try{
            	systemUserId = ServiceDeskUtil.getInstance().getUserID("System", true);
			}catch(Exception ex){
				ex.printStackTrace();
			}
        }
        return slaEscalation;
    }

    /**
     * Each stage sits in its own try block, so a failure while fetching or processing one set is
     * logged to the error log and the next stage still runs. For example, a failing FR_SLA overdue
     * fetch does not stop the before-due processing that already happened.
     */
    public void checkForRequestOverDue() {
        long startTime = System.currentTimeMillis();
        logger.log(Level.INFO, "**************************");
        logger.log(Level.INFO, "* SLA Escalation Started *");
        logger.log(Level.INFO, "**************************");
        logger.log(Level.INFO, "Start Time : {0}", new Date(startTime));
        
        // Overdue flagging runs before the global enable check, so ISOVERDUE, IS_FR_OVERDUE and
        // the violation history are maintained even when escalation itself is switched off.
        markOverDueWO(SLA);
        markOverDueWO(FR_SLA);
        
        // When escalation is disabled the method returns here, so neither the before-due nor the
        // overdue escalation levels are processed and the end-time log lines are not written.
        if(!isEscalationEnabled()) {
            logger.log(Level.INFO, "SLA Escalation is disabled globally. So exiting the process");
            logger.log(Level.INFO, "***********************************************************");
            return;
        }

       	DataObject befDO = null;
		DataObject befFrDO = null;
        // Both fetches share one try block: if the SLA fetch throws, befFrDO is never assigned and
        // the FR_SLA set is also skipped for this run.
        try {
           befDO = getBefDO(SLA);
           befFrDO = getBefDO(FR_SLA);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to get the  requests.", e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
            } catch (Exception se) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to get the requests.", se);
            }
        }
        // getBefDO returns null when no SLA has an escalate-before level for that type, so each
        // DataObject is checked for null and emptiness on its own before being handed to workOnDO
        // with the schedule window enabled.
        try {
            if((befDO != null && !befDO.isEmpty()) || (befFrDO!=null && !befFrDO.isEmpty())) {
                logger.log(Level.FINE, " SLA Escalation enabled for open requests.........");
                if(befDO != null && !befDO.isEmpty()) {
               		workOnDO(befDO, true, SLA);
                }
                if(befFrDO != null && !befFrDO.isEmpty()) {
                	workOnDO(befFrDO, true, FR_SLA);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to work on the over due requests.", e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
            } catch (Exception se) {
                logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to work on the over due requests.", se);
            }
        }

		// Second pass over requests that are already past their due time. It uses the
		// escalate-after SLA list and the overdue criteria, independently of the before-due pass
		// above.
		DataObject overDueWODO = null;
		DataObject overDueFrWODO = null;
		try {
		   overDueWODO = getOverDueWO(SLA);
		   overDueFrWODO = getOverDueWO(FR_SLA);
		} catch (Exception e) {
		    logger.log(Level.SEVERE, "Exception while trying to get the over due requests.", e);
		    try {
		        HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
		    } catch (Exception se) {
		        logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to get the over due requests.", se);
		    }
		}
		try {
		    if((overDueWODO != null && !overDueWODO.isEmpty()) || (overDueFrWODO != null && !overDueFrWODO.isEmpty())) {
		        logger.log(Level.FINE, " SLA Escalation enabled.");
		        if(overDueWODO != null && !overDueWODO.isEmpty()){
		            workOnOverDueWO(overDueWODO, true, SLA);
		        }
		        if(overDueFrWODO != null && !overDueFrWODO.isEmpty()){
		            workOnOverDueWO(overDueFrWODO, true, FR_SLA);
		        }
		    }
		} catch (Exception e) {
		    logger.log(Level.SEVERE, "Exception while trying to work on the over due requests.", e);
		    try {
		        HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
		    } catch (Exception se) {
		        logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to work on the over due requests.", se);
		    }
		}		
		// The elapsed time logged below covers overdue flagging plus both escalation passes.
		long endTime = System.currentTimeMillis();
		logger.log(Level.INFO, "End Time : {0}", new Date(endTime));
		logger.log(Level.INFO, "SLA Processing time : {0} ms", (endTime - startTime));
		logger.log(Level.INFO, "******************************");
		logger.log(Level.INFO, "** SLA Escalation Completed **");
		logger.log(Level.INFO, "******************************");
    }
    
    /**
     * Builds the overdue candidate set for one type. If the cached escalate-after SLA list is
     * empty, it returns null instead of running a query, and the caller treats null as nothing to
     * do.
     */
    private DataObject getOverDueWO (String type) throws Exception {
        ArrayList slaAfter = getSLAWithEscalateType(type,false);
        if(slaAfter.isEmpty()) {
        	logger.log(Level.INFO, "No SLAs configured for {0}. Skipping the process", type);
            return null;
        }

        // Passing true keeps out requests already marked ISESCALATED, so a request whose final
        // level was handled is not escalated again.
        SelectQuery sq = getBaseQuery(true);
        Criteria crit = sq.getCriteria();

        crit = crit.and (getOverDueCriteria(type));
        sq.setCriteria(crit);
        
	    // Restricts the result to work orders whose SLAID is among the SLAs that actually have an
	    // escalate-after level of this type. This set replaces the criteria assigned just above
	    // with the combined criteria.
	    Criteria slaSelCrit = new Criteria(Column.getColumn("WorkOrder", "SLAID"), slaAfter.toArray(), 8);
	    sq.setCriteria(crit.and(slaSelCrit));

        logger.log(Level.FINE, "Select Query used to fetch the OverDue WO DO {0}", sq);
        
        DataObject doWO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, " OverDue DO is {0}", doWO);
        
        return doWO;
    }

    /**
     * Mirror of getOverDueWO for requests still before their due time: it uses the escalate-before
     * SLA list and getBefCriteria, and returns null when no SLA has such a level.
     */
    private DataObject getBefDO (String type) throws Exception {
		ArrayList slaBef = getSLAWithEscalateType(type,true);
        if(slaBef.isEmpty()){
        	logger.log(Level.INFO, "No SLAs configured for {0}. Skipping the process", type);
            return null;
        }
        
        
        SelectQuery sq = getBaseQuery(true);
        Criteria crit = sq.getCriteria();

        // getBefCriteria compares the due column of the chosen type with the current time. For
        // FR_SLA it also constrains RESPONDEDTIME.
        crit = crit.and(getBefCriteria(type));
        
	    Criteria slaSelCrit = new Criteria(Column.getColumn("WorkOrder", "SLAID"), slaBef.toArray(), 8);
	    sq.setCriteria(crit.and(slaSelCrit));

        logger.log(Level.FINE, "Select Query used to fetch the DO {0}", sq);
        
        DataObject doWO = DataAccessUtil.getInstance().get(sq);
        logger.log(Level.FINE, " WO DO is {0}", doWO);
        
        return doWO;
    }

    /**
     * The current time is read afresh on every call, so the query reflects the moment it is built.
     * The work methods later compare each row against their own current time again.
     */
    private Criteria getBefCriteria (String type) throws Exception {
        Long currentTime = new Long(System.currentTimeMillis());
		Criteria c1 = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), currentTime , 4 );
		// For FR_SLA, the DUEBYTIME criterion built above is discarded and replaced by the
		// FR_DUETIME comparison combined with a RESPONDEDTIME check against 0.
		if(type.equals(FR_SLA)){
			c1 = new Criteria(Column.getColumn("WorkOrder", "FR_DUETIME"), currentTime , 4 );
			Criteria c2 = new Criteria(Column.getColumn("WorkOrder", "RESPONDEDTIME"), 0 , 6 );
			c1 = c1.and(c2);
    	}
	    logger.log(Level.FINE," getBefCriteria {0}",c1);
	    return c1;
    }
    
    /**
     * Shared by getOverDueWO and markOverDueWO, so both select the same overdue rows for a given
     * type. columnName switches to FR_DUETIME only for FR_SLA.
     */
    private Criteria getOverDueCriteria (String type) throws Exception {
		String columnName = "DUEBYTIME";
    	if(type.equals(FR_SLA)){
    		columnName = "FR_DUETIME";
    	}
    	Long currentTime = new Long(System.currentTimeMillis());
        // The due column is compared with the current time and also against 0 in a second
        // condition on the same column; both must hold.
        Criteria c1 = new Criteria(Column.getColumn("WorkOrder", columnName), currentTime , 6 );
        Criteria c3 = new Criteria(Column.getColumn("WorkOrder", columnName), 0 , 5);
        c1 = c1.and(c3);
		// FR_SLA rows must additionally pass the RESPONDEDTIME check, matching the extra condition
		// in getBefCriteria.
		if(type.equals(FR_SLA)) {
			Criteria c2 = new Criteria(Column.getColumn("WorkOrder", "RESPONDEDTIME"), 0 , 6);
			c1 = c1.and(c2);
		}
		 return c1;
    }
    
	/**
	 * Flags each overdue, not-yet-flagged request of the given type and records one history row
	 * per request in the same DataObject update. Any exception is logged and recorded in the error
	 * log instead of being thrown, so checkForRequestOverDue always continues.
	 */
	public void markOverDueWO (String type) {
		try {
			// false means already escalated requests are still included: being escalated does not
			// prevent a request from being marked overdue.
			SelectQuery sq = getBaseQuery(false);
			Criteria crit = sq.getCriteria();
			crit = crit.and (getOverDueCriteria(type));

            // Only rows whose overdue flag for this type is still false are picked, so each
            // request is flagged, and gets its violation history row, just once per flag.
            Criteria overCrit  = new Criteria(Column.getColumn("WorkOrderStates", "ISOVERDUE"), Boolean.FALSE, 0);
	    	if(type.equals(FR_SLA)){
	    		overCrit = new Criteria(Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE"), Boolean.FALSE, 0);
	    	}
	    	crit = crit.and(overCrit);
			sq.setCriteria(crit);

			logger.log(Level.FINE, "Query used for getting overdue workorders for sla {1} is {0}", new Object[]{sq,type});

			DataObject overDueWODO = DataAccessUtil.getInstance().get(sq);
			ArrayList list = new ArrayList();
			// The rows are read from WorkOrderStates because that table holds the flag being
			// updated; WORKORDERID is taken from the same row.
			Iterator it = overDueWODO.getRows("WorkOrderStates");
			while(it.hasNext()) {
		    	Row wosRow = (Row)it.next();
		    	Row historyRow = null;
		    	if(type.equals(SLA)){
		    		wosRow.set("ISOVERDUE", Boolean.TRUE);
					// The history row uses systemUserId as the acting user, which is -1 if
					// getInstance could not resolve the "System" user. In this class markOverDueWO
					// is called only with SLA and FR_SLA, so one of the two branches always builds
					// historyRow.
					historyRow = WorkOrderUtil.getInstance().createHistoryRow((Long)wosRow.get("WORKORDERID"),systemUserId,"SLA_VIOLATION");	
		    	} else 	if(type.equals(FR_SLA)){
		    		wosRow.set("IS_FR_OVERDUE", Boolean.TRUE);
					historyRow = WorkOrderUtil.getInstance().createHistoryRow((Long)wosRow.get("WORKORDERID"),systemUserId,"FR_SLA_VIOLATION");	
		    	}
		    	// The state change and the new history row are collected in the same DataObject,
		    	// so the single update below persists both for every flagged request.
		    	overDueWODO.updateRow(wosRow);
		    	overDueWODO.addRow(historyRow);
		    	list.add(wosRow.get("WORKORDERID"));
			}
			// The update runs even when no row matched; the list logged afterwards then is empty.
			ResourcesUtil.getInstance().update(overDueWODO);
			logger.log(Level.INFO, "List of WorkOrders that are marked as Overdue are {0}", list);
		} catch (Exception e) {
	    	logger.log(Level.SEVERE, " Exception while trying to mark over due requests as ISOVERDUE true.", e);
	    	try {
				HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
	    	} catch (Exception se) {
				logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to mark over due requests.", se);
	    	}
		}
    }
    
    /**
     *  workOnOverDueWO method is to work on each work order which is over due. For every
     * active escalation level of the work order's SLA that falls due within the scheduled
     * period, it applies the level's SLA actions and sends an escalation notification.
     * At the end it marks as escalated those work orders whose maximum configured level
     * has been handled.
	 * @param overDueWODO is the DataObject which contains the overdue work order details.
	 * @throws java.lang.Exception
	 */
    public void workOnOverDueWO(DataObject overDueWODO, boolean bol , String type) throws Exception {

        logger.log(Level.INFO, " Inside workOnOverDueWO ");
        // With bol true, the window is the job's schedule period, so each level is acted on in
        // only the run whose window contains its due moment. With bol false, the window is
        // Long.MAX_VALUE, so any level whose moment has already passed qualifies.
        long scheduledPeriod = 0;
        if(bol){
            scheduledPeriod = getScheduledPeriod();
        } else {
            scheduledPeriod = Long.MAX_VALUE;
        }

        // Maps SLAID to the highest active level configured for it, and is used below to detect
        // when a work order has reached its last level.
        HashMap slaLevels = getSLAConfiguredLevels();
        DataObject escalateDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();
        // Filled with work order IDs whose maximum level has been handled or passed. They are
        // marked ISESCALATED in one update after the loop.
        ArrayList escCompWOs = new ArrayList();                 //WorkOrdersIDs for which max of sla levels was performed
        String columnName = "DUEBYTIME";
        String module = "Request";
        String escalationType = "SLA";
        
    	// FR_SLA switches the due column, the notification module name and the ESCALATION_TYPE
    	// filter together; the three must stay in step.
    	if(type.equals(FR_SLA)){
    		columnName = "FR_DUETIME";
    		module = "Request_FR";
			escalationType = "FR_SLA";
    	}
        // Read once per call. Any value other than "false", compared case-insensitively and
        // including null when the config row is missing, enables the operational-hours calculation
        // below.
        String escNotifyConf = getSLAEscNotificationType();
        Iterator it1 = overDueWODO.getRows("WorkOrder");

        while(it1.hasNext()) {
            
            logger.log(Level.INFO,"Checking for each overdue workorder");
            Row woRow = (Row)it1.next();
            Long woID = (Long)woRow.get("WORKORDERID");
            Long slaID = (Long)woRow.get("SLAID");
            Long siteID = (Long)woRow.get("SITEID");//used in Operational hours
            // Passed on to getSLADetails and setSlaActionsToWorkOrder; a null value here would
            // fail when it is unboxed to boolean in setSlaActionsToWorkOrder.
            Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            if(slaID != null) {
                    
                long dueByTime = ((Long)woRow.get(columnName)).longValue();
                long currentTime = System.currentTimeMillis();
                logger.log(Level.FINE, " woID {0}", woID);
                logger.log(Level.FINE, " dueByTime {0}, dbt in date format {1}", new Object[]{dueByTime,new Date(dueByTime)});
                logger.log(Level.FINE, " currentTime {0} currentTime in date format {1}", new Object[]{currentTime,new Date(currentTime)});
                // Recheck against this row's own current time, since the query was built earlier;
                // only rows already at or past due are escalated here.
                if(currentTime >= dueByTime) {
                    try {
                        Criteria crit = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, 0);
                        Criteria crit1 = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), escalationType, 0);
                        Criteria crit2 = new Criteria(Column.getColumn("SLAEscalation", "STATUS"), Boolean.TRUE, 0);
                         
                        Criteria crit3 = crit.and(crit1).and(crit2);
                        // Only active levels of this work order's SLA and of the current
                        // escalation type are used. The rows come from the SLA escalation
                        // DataObject loaded once per call.
                        Iterator it = escalateDO.getRows("SLAEscalation", crit3);
                        while(it.hasNext()) {
                            Row row = (Row)it.next();
                            Long escalateToID = (Long)row.get("ESCALATETOID");
                            Long escAfterDays = (Long)row.get("ESCAFTERDAYS");
                            Long escAfterHrs = (Long)row.get("ESCAFTERHOURS");
                            Long escAfterMins = (Long)row.get("ESCAFTERMINUTES");
                            String esc_Type = (String)row.get("ESCALATION_TYPE");
                            Long escLevel = (Long) row.get("LEVEL");
                            logger.log(Level.INFO, "SLA level in progress is {0}", escLevel);
                            HashMap escalateHashMap = new HashMap();
                            escalateHashMap.put("escAfterDays", escAfterDays);
                            escalateHashMap.put("escAfterHrs", escAfterHrs);
                            escalateHashMap.put("escAfterMins", escAfterMins);
                            // Offsets are combined into milliseconds. For example, 1 day, 2 hours
                            // and 30 minutes gives (86400 + 7200 + 1800) × 1000 = 95,400,000 ms,
                            // and a level set to -2 hours gives -7,200,000 ms.
                            long escalateAfterConfigured = (((((escAfterDays.longValue() * 24 * 60 * 60) + ((escAfterHrs.longValue() * 60 * 60)) + (escAfterMins.longValue() * 60)) * 1000)));
                            logger.log(Level.FINE, " escAfterDays {0}\n escAfterHrs {1}\n escAfterMins {2}\n WorkOrderID {3}", new Object[]{escAfterDays, escAfterHrs, escAfterMins, woID});
                            logger.log(Level.FINE, " slaID :{0} ,\n currentTime in DF: {1},\n escalateAfterConfigured: {2},\n woID: {3}", new Object[]{slaID, new Date(currentTime), escalateAfterConfigured, woID});
                            // -1 is the result kept when getSLADetails returns null. That value
                            // fails both the window check and the delta > 0 test below, so such a
                            // level is skipped on this run.
                            long deltaTime = -1;
                            /** here if escalateAfterConfigured >=0 then calculate the OperationalHour notification time*/
                            if(escalateAfterConfigured >= 0 && !"false".equalsIgnoreCase(escNotifyConf)) {
                                // This path treats zero and positive offsets in operational time:
                                // getSLAEscalationNotificationTime takes the offsets, the due
                                // time, the site and the SLA's 24-hour, holiday and weekend
                                // switches, and returns the absolute notification moment.
                                HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteID, escalationType, null, isCatalogTemplate);
                                if(slaDetails != null) {
                                    boolean isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                                    boolean overRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                                    boolean overRideWeekend = (Boolean) slaDetails.get("ISWeekendEnableSLA");
                                    logger.log(Level.FINE, " slaDetails {0}, isOverRideOH {1}",new Object[]{slaDetails, isOverRideOH});
                                    long escalateAfterWithDBT = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, dueByTime, siteID, isOverRideOH, overRideHolidays, overRideWeekend);
                                    // deltaTime is how long ago the notification moment was. A
                                    // negative value means the level is not yet due.
                                    deltaTime = currentTime - escalateAfterWithDBT;
                                    logger.log(Level.FINE, " currentTime: {0}, dueByTime {1}, escalateAfterWithDBT in date format: {2} for woID: {3} for slaType: {4} and escLevel: {5} , deltaTime:{6}", new Object[]{new Date(currentTime), new Date(dueByTime), new Date(escalateAfterWithDBT), woID, esc_Type, escLevel, deltaTime});
                                }else{
                                    logger.log(Level.INFO,"SLAID :{0} do not present under the specified site: {1} are set in woid {2} with slaType{3}", new Object[]{slaID, siteID, woID, esc_Type});
                                }
                            } else {
                                logger.log(Level.FINE, " inside escalateAfterConfigured with -ve values {0} ", escalateAfterConfigured);
                                // Fallback in plain clock time, used for negative offsets or when
                                // operational hours are turned off. For example, due at 10:00 with
                                // a +30 min offset, checked at 10:40, gives a deltaTime of 600,000
                                // ms.
                                deltaTime = currentTime - (dueByTime + escalateAfterConfigured);
                                logger.log(Level.FINE, " currentTime: {0}, dueByTime {1}, escalateBeforeWithDBT in date format: {2} for woID: {3} for slaType: {4} and escLevel: {5} , deltaTime:{6}", new Object[]{new Date(currentTime), new Date(dueByTime), new Date((dueByTime + escalateAfterConfigured)), woID, esc_Type, escLevel, deltaTime});
                            }
                            
                            // Looked up per level but identical for all levels of this SLA; it is
                            // null when the SLA has no active level in the cached map.
                            Long maxLevel = (Long)slaLevels.get(slaID);
                            
                            //check for scheduled period.
                            if(deltaTime <= scheduledPeriod && deltaTime>=0l){
                                // A level is acted on when its moment fell inside the last
                                // scheduledPeriod milliseconds, 0 included. For example, with a 15
                                // min period a delta of 600,000 ms qualifies, but 1,200,000 ms
                                // does not. The SLA field actions are applied before the
                                // notification is sent.
                                setSlaActionsToWorkOrder(woID, (Long) woRow.get("TEMPLATEID"), (Long) row.get("ESCALATIONID"), dueByTime, siteID, isCatalogTemplate);
                                if(escalateToID != null){
                                    logger.log(Level.INFO, " workOnOverDueWO Sending SLA Escalation in the proper Operational Hours for {0}", woID);
                                    // The notification is sent only when the level names a
                                    // recipient. The field actions above are applied in either
                                    // case.
                                    sendEscalationNotification(module, woID, escalateToID, escLevel);
                                }else{
                                	logger.log(Level.INFO, "Unable to send SLAEscalation notification as escalateTOID is null");
                                }
                                
                                if((escLevel == maxLevel) && !type.equals(FR_SLA)){
                                    // Only plain SLA escalations are ever marked complete; FR_SLA
                                    // processing never adds to escCompWOs, so it never sets
                                    // ISESCALATED.
                                    escCompWOs.add(woID);
                                }
                            } else if((escLevel == maxLevel) && (deltaTime > 0) && !type.equals(FR_SLA)){
                                // Reached when the final level's moment is older than the window,
                                // for example a delta of 2,400,000 ms against a 15 min period. The
                                // request is then marked escalated without repeating the level's
                                // actions.
                                escCompWOs.add(woID);
                            }
                        }
                    } catch (ServiceDeskException ex) {
                        // A ServiceDeskException stops the remaining levels of this work order
                        // only; the outer loop goes on with the next work order.
                        logger.log(Level.SEVERE,"ServiceDeskException occured for "+woID+". EXCEPTION : "+ex);
                        int statusCode = ex.getErrorCode();
                        // For error code 80_000 the exception's result object carries REASON and
                        // ACTION_INFO, which are written to the system log as a denied SLA action
                        // for this work order.
                        if(statusCode == 80_000) {
                            String negateComments = (String) ex.getResultObj().getAttribute("REASON");
                            String actionDetails = (String) ex.getResultObj().getAttribute("ACTION_INFO");
                            String msg = "Negate action : Applying SLA with SLAID : "+slaID+" for WorkOrderID : "+woID+", is denied by System. Reason : "+negateComments;
                            logger.log(Level.INFO,msg);
                            ServiceDeskUtil.getInstance().populateSystemLog("Request","SLA Escalation",msg,actionDetails,1,2);
                        }
                    } catch (DataAccessException dae) {
                        dae.printStackTrace();
                    }
                }
            }
        }
        // Runs once after all rows, and is skipped internally when the list is empty. A work order
        // can be listed more than once if several level rows match its maximum.
        setEscalatedForWorkOrders(escCompWOs);
    }
    
    /**
     * workOnDO method is to work on each work order which is still within its due time.
     * For every active escalation level of the work order's SLA that falls due within the
     * scheduled period, it applies the level's SLA actions and sends an escalation
     * notification. At the end it marks as escalated those work orders whose maximum
     * configured level has been handled.
     * @param overDueWODO is the DataObject which contains the pending work order details.
     *
     */
    private void workOnDO(DataObject overDueWODO , boolean bol, String type) throws Exception {
        logger.log(Level.INFO," Inside workOnDO ");
        // Same window rule as in workOnOverDueWO: the schedule period when bol is true, and
        // Long.MAX_VALUE otherwise.
        long scheduledPeriod = 0;
        if(bol){
            scheduledPeriod = getScheduledPeriod();
        } else {
            scheduledPeriod = Long.MAX_VALUE;
        }
      
        // The maximum-level map and the escalation DataObject are loaded once per call and shared
        // across all rows.
        HashMap slaLevels = getSLAConfiguredLevels();
        DataObject escalateDO = HdServiceDeskUtil.getInstance().getSLAEscalationDO();
        ArrayList escCompWOs = new ArrayList();                 //WorkOrdersIDs for which max of sla levels was performed
        String columnName = "DUEBYTIME";
        String module = "Request";
        String escalationType = "SLA";
        if(type.equals(FR_SLA)){
			columnName = "FR_DUETIME";
			module = "Request_FR";
			escalationType = "FR_SLA";
		}
		// As in workOnOverDueWO, anything but "false" turns on the operational-hours path, but
		// here only for strictly positive offsets.
		String escNotifyConf = getSLAEscNotificationType();
        Iterator it1 = overDueWODO.getRows("WorkOrder");
        
        while(it1.hasNext()) {
            logger.log(Level.INFO,"Checking for each WorkOrder");
            Row woRow = (Row)it1.next();
            Long woID = (Long)woRow.get("WORKORDERID");
            Long slaID = (Long)woRow.get("SLAID");
            Long siteID = (Long)woRow.get("SITEID");//used in Operational hours
            Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");
            if(slaID != null) {
                    
                long dueByTime = ((Long)woRow.get(columnName)).longValue();
                long currentTime = System.currentTimeMillis();
                logger.log(Level.FINE, " woID {0}", woID);
                logger.log(Level.FINE, " dueByTime {0} in dateFormat {1}", new Object[]{dueByTime,new Date(dueByTime)});
                logger.log(Level.FINE, " currentTime {0} in dateFormat {1}", new Object[]{currentTime , new Date(currentTime)});
                // Only rows not yet past their due time are handled here; a row exactly at due
                // time passes this check and also the one in workOnOverDueWO.
                if(currentTime <= dueByTime) {
                    try {
                        Criteria crit = new Criteria(Column.getColumn("SLAEscalation", "SLAID"), slaID, 0);
                        Criteria crit1 = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), escalationType, 0);
                        Criteria crit2 = new Criteria(Column.getColumn("SLAEscalation", "STATUS"), Boolean.TRUE, 0);
                         
                        Criteria crit3 = crit.and(crit1).and(crit2);
                        Iterator it = escalateDO.getRows("SLAEscalation", crit3);
                        while(it.hasNext()) {
                            Row row = (Row)it.next();
                            String escType = (String)row.get("ESCALATION_TYPE");
                            Long escalateToID = (Long)row.get("ESCALATETOID");
                            Long escAfterDays = (Long)row.get("ESCAFTERDAYS");
                            Long escAfterHrs = (Long)row.get("ESCAFTERHOURS");
                            Long escAfterMins = (Long)row.get("ESCAFTERMINUTES");
                            Long escLevel = (Long) row.get("LEVEL");
                            logger.log(Level.INFO, "Processing for SLA Level {0} ", new Object[]{escLevel});
                            HashMap escalateHashMap = new HashMap();
                            escalateHashMap.put("escAfterDays", escAfterDays);
                            escalateHashMap.put("escAfterHrs", escAfterHrs);
                            escalateHashMap.put("escAfterMins", escAfterMins);
                            long escalateAfterConfigured = (((((escAfterDays.longValue() * 24 * 60 * 60) + ((escAfterHrs.longValue() * 60 * 60)) + (escAfterMins.longValue() * 60)) * 1000)));
                            logger.log(Level.FINE, " escAfterDays {0}\n escAfterHrs {1}\n escAfterMins {2}\n WorkOrderID {3}", new Object[]{escAfterDays, escAfterHrs, escAfterMins, woID});
                            logger.log(Level.FINE, " slaID {0}\n currentTime {1}\n escalateAfterConfigured {2}\n WorkOrderID {3}", new Object[]{slaID, currentTime, escalateAfterConfigured, woID});
                            // -1 is kept when getSLADetails returns null, and it fails both the
                            // window check and the delta < 0 test below, so the level is skipped.
                            long deltaTime = -1;
                            /** here if escalateAfterConfigured > 0 then calculate the OperationalHour notification time*/
                            if(escalateAfterConfigured > 0 && !"false".equalsIgnoreCase(escNotifyConf)){
                                // The operational-hours notification moment is taken from the same
                                // helper as in the overdue path, but deltaTime below has the
                                // opposite sign.
                                HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID, siteID, escalationType, null, isCatalogTemplate);
                                if(slaDetails != null) {
                                    boolean isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                                    boolean overRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                                    boolean overRideWeekend = (Boolean) slaDetails.get("ISWeekendEnableSLA");
                                    logger.log(Level.FINE, " slaDetails {0}, isOverRideOH {1}",new Object[]{ slaDetails, isOverRideOH});
                                    long escalateAfterWithDBT = WorkOrderTimerUtil.getInstance().getSLAEscalationNotificationTime(escalateHashMap, dueByTime, siteID, isOverRideOH, overRideHolidays, overRideWeekend);
                                    // Here deltaTime is the time remaining until the notification
                                    // moment, so a level is due when that remaining time fits
                                    // inside the window.
                                    deltaTime = escalateAfterWithDBT - currentTime;
                                    logger.log(Level.FINE, " currentTime: {0}, dueByTime: {1}, escalateAfterWithDBT in date format: {2} for woID: {3} for slaType: {4} and escLevel: {5} , deltaTime:{6}", new Object[]{new Date(currentTime), new Date(dueByTime), new Date(escalateAfterWithDBT), woID, escType, escLevel, deltaTime});
                            }else{
                                    logger.log(Level.FINE, "SLAID :{0} do not present under the specified site: {1} are set in woid {2} with slaType{3}", new Object[]{slaID, siteID, woID, escType});
                            }
                        }else {
                                logger.log(Level.FINE, " workOnDO Inside escalateAfter <0 ");
                                // Plain clock time for zero or negative offsets. For example, due
                                // in 3 hours with a -2 hour offset gives 10,800,000 - 7,200,000 =
                                // 3,600,000 ms until the notification.
                                deltaTime = dueByTime + escalateAfterConfigured - currentTime;
                                logger.log(Level.FINE, " currentTime: {0}, dueByTime {1}, escalateBeforeWithDBT in date format: {2} for woID: {3} for slaType: {4} and escLevel: {5} , deltaTime:{6}", new Object[]{new Date(currentTime), new Date(dueByTime), new Date((dueByTime + escalateAfterConfigured)), woID, escType, escLevel, deltaTime});
                            }
                            // null when the SLA has no active level in the cached map; the level
                            // checks below compare escLevel against it with ==.
                            Long maxLevel = (Long)slaLevels.get(slaID);
                            
                            //check for scheduled period.
                            if(deltaTime <= scheduledPeriod && deltaTime >= 0l){
                                // Acts when the notification moment lies between now and the end
                                // of the window. For example, with a 2 hour schedule period,
                                // 3,600,000 ms remaining qualifies but 9,000,000 ms waits for a
                                // later run.
                                setSlaActionsToWorkOrder(woID, (Long) woRow.get("TEMPLATEID"), (Long) row.get("ESCALATIONID"), dueByTime, siteID, isCatalogTemplate);

                                if(escalateToID != null){
                                    logger.log(Level.INFO, " workOnDO Sending SLA Escalation in the proper Operational Hours for WO {0}", woID);
                                    sendEscalationNotification(module, woID, escalateToID, escLevel);
                                }else{
                                	logger.log(Level.INFO, "Unable to send SLAEscalation notification as escalateTOID is null");
                                }
                                // As in the overdue path, FR_SLA work orders are never collected
                                // for the ISESCALATED update.
                                if((escLevel == maxLevel) && !type.equals(FR_SLA)){
                                    escCompWOs.add(woID);
                                }
                            } else if ((escLevel == maxLevel) && deltaTime < 0 && !type.equals(FR_SLA)){
                                // A negative delta at the final level means its moment has already
                                // passed, so the request is recorded as fully escalated without
                                // acting again.
                                escCompWOs.add(woID);
                            }
                        }
                    } catch (ServiceDeskException ex) {
                        // Only the failing work order loses its remaining levels; the loop
                        // continues with the next row.
                        logger.log(Level.SEVERE,"ServiceDeskException occured for"+woID+". EXCEPTION : "+ex);
                        int statusCode = ex.getErrorCode();
                        if(statusCode == 80_000) {
                            String negateComments = (String) ex.getResultObj().getAttribute("REASON");
                            String actionDetails = (String) ex.getResultObj().getAttribute("ACTION_INFO");
                            String msg = "Negate action : Applying SLA with SLAID : "+slaID+" for WorkOrderID : "+woID+", is denied by System. Reason : "+negateComments;
                            logger.log(Level.INFO,msg);
                            ServiceDeskUtil.getInstance().populateSystemLog("Request","SLA Escalation",msg,actionDetails,1,2);
                        }
                    } catch (DataAccessException dae) {
                        dae.printStackTrace();
                    }
                }
            }
        }
        // Marks the collected plain-SLA work orders escalated so later runs exclude them through
        // getBaseQuery.
        setEscalatedForWorkOrders(escCompWOs);
    }
    
    /**
     * Reads the IN_OPERATIONAL_HOURS parameter of the SLA_ESC_NOTIFICATION category from the
     * cached global config. It returns null when the row is missing or any exception occurs.
     */
    private String getSLAEscNotificationType() {
    	String value = null;
    	try {
	        DataObject globalConfigDO			= ServiceDeskUtil.getInstance().getGlobalConfigCache();
			Criteria critGC						= new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"SLA_ESC_NOTIFICATION",0);
			critGC								= critGC.and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"IN_OPERATIONAL_HOURS",0));
			Row r								= globalConfigDO.getRow("GlobalConfig",critGC);
			logger.log(Level.FINE, "GlobalConfigDO {0}",globalConfigDO);
			logger.log(Level.FINE, "gcCriteria1 {0}",critGC);
			logger.log(Level.FINE, "Row value {0}", r);
			if(r != null){
				value = (String) r.get("PARAMVALUE");
				logger.log(Level.INFO, "getSLAEscNotificationType : SLAESC Notification to sent in operational hr enabled {0}",value);
			}
    	}catch(Exception ion) {
    		logger.log(Level.INFO, " Problem in getting the SLAEsc Notification type from the Globalconfig Table {0}", ion);
    	}
		return value;
    }
    
    /**
     * Synchronized because it rewrites the shared notificationIDs field before reading it back for
     * the NotifyWO update.
     */
    private synchronized void sendEscalationNotification(String module, Long woID, Long escalateToID, Long escLevel) {
        logger.log(Level.INFO, "inside sendEscalationNotification .... calledd....");
        // Reset before sending, so if sendNotification throws, the empty Vector is what gets
        // passed to the NotifyWO update below.
        notificationIDs = new Vector();
        try {
            // The module name ("Request" or "Request_FR") together with escLevel selects which
            // escalation notification is sent, and escalateToID is passed as the recipient.
            notificationIDs = NotificationFactory.getInstance().sendNotification(module, woID, escalateToID, escLevel);
            logger.log(Level.INFO, " notificationIDS vector.. {0}", notificationIDs);
        } catch (Exception e) {
            String msg = "Exception while trying to send escalation notification for request " + woID;
            logger.log(Level.SEVERE, msg, e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
            } catch (Exception se) {
                String msg1 = "Exception while trying to populateErrorLog, for Exception while trying to send escalation notification for request " + woID;
                logger.log(Level.SEVERE, msg1, se);
            }
        }

        try {
            logger.log(Level.FINE, "Updating the notifywo with REQESCALATION");
            // Records the sent notifications against the work order under REQESCALATION. It runs
            // even after a failed send, in its own try block, so either failure is logged
            // separately.
            HdServiceDeskUtil.getInstance().populateNotifyWOForVector(notificationIDs, woID, "REQESCALATION", true);
        } catch (Exception e) {
            String msg = "Exception while trying to log details about escalation notification for request " + woID;
            logger.log(Level.SEVERE, msg, e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
            } catch (Exception se) {
                String msg1 = "Exception while trying to populateErrorLog, for Exception while trying to log details about escalation notification for request " + woID;
                logger.log(Level.SEVERE, msg1, se);
            }
        }
    }
	/**
	 * This method for Getting Scheduled Time Period  for the SLAEscalationTemplate.
	 * in the which the SLA Escalation of work orders are to be operated.
	 * @return long value
	 */  
	private long getScheduledPeriod() {
		// Stays 0 when the schedule is empty, the unit is neither Minutes nor Hours, or the lookup
		// fails. The work methods then accept only a deltaTime of exactly 0.
		long period = 0;
		try {
            DataObject doObject =  HdServiceDeskUtil.getInstance().getSchedulePeriodDO(slaEscalationSchedule);
            logger.log(Level.FINE, " doObject {0}",doObject);
            // Only the first Periodic row is read, for both the unit and the length.
            if(!doObject.isEmpty())
			{
				String unitOfTime = (String) doObject.getFirstValue("Periodic", "UNIT_OF_TIME");
				long timePeriod = ((Long)doObject.getFirstValue("Periodic", "TIME_PERIOD")).longValue();
				logger.log(Level.FINE, " unitOfTime {0}",unitOfTime);
				logger.log(Level.FINE, " timePeriod {0}",timePeriod);
				if(unitOfTime.equalsIgnoreCase("Minutes"))
				{
					// Minutes to milliseconds: for example, 15 becomes 15 × 60 × 1000 = 900,000
					// ms.
					period = timePeriod * 60 ;
					period = period * 1000;
				}
				else if(unitOfTime.equalsIgnoreCase("Hours"))
				{
					// Hours to milliseconds: for example, 2 becomes 2 × 3600 × 1000 = 7,200,000
					// ms.
					period = timePeriod * 60 * 60 ;
					period = period * 1000;
				}
			}
        } catch(Exception e) {
               logger.log(Level.SEVERE, " Exception while trying to get schedule time period for SLAEscalationTemplate ");
        }
		logger.log(Level.FINE, " period {0}",period);
		return period;
	}
    
    

    /**
     *  checkForUnpickedQueueRequest method is to check whether the workorder is
     * in queue for a certain perioid of time along with the notification.
     */
    public void checkForUnpickedQueueRequest() {

        // Logged as a raw epoch value at the start; the end time is logged the same way at FINE
        // level.
        long currTime = System.currentTimeMillis();
		logger.log(Level.INFO, " Inside checkForUnpickedQueueRequest start time {0}",currTime);
		DataObject unpickedWODO = null;
		try {
			// The whole check is skipped unless the EMail_Tech_On_UnpickedReqInQ notification is
			// enabled; a failure while reading that setting also skips it.
			boolean enableUnpicked = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_UnpickedReqInQ");
			if(!enableUnpicked) {
				logger.log(Level.SEVERE, "Global Group notification is not enabled.  Hence not checking in group.");
				return;
			}
		} catch (Exception e) {
	        logger.log(Level.SEVERE, "Exception while fetching global group notification enabled check. Hence group notification check is not done.", e);
	        return;
		}
		// Fetch and processing are in separate try blocks. A failed fetch leaves unpickedWODO
		// null, so the processing stage does nothing.
		try {
            unpickedWODO = getUnpickedWO();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to get the unpicked requests.", e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
            } catch (Exception se) {
            	logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to get the unpicked requests.", se);
            }
        }
        try {
            if(unpickedWODO != null && !unpickedWODO.isEmpty()) {
                logger.log(Level.FINE, " Unpicked Queue Request Escalation enabled.");
                workOnUnpickedWO(unpickedWODO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to work on the unpicked requests.", e);
            try {
                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
            } catch (Exception se) {
            	logger.log(Level.SEVERE, "Exception while trying to populateErrorLog, for Exception thrown while trying to work on the unpicked requests.", se);
            }
        }
        
		logger.log(Level.FINE, " checkForUnpickedQueueRequest end time {0}",System.currentTimeMillis());	
    }
    
	

	private DataObject getUnpickedWO() throws Exception {
		
        // Candidate query: parent work orders that still have a queue entry, read with their state
        // and queue columns for workOnUnpickedWO.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String [] joinCol1 = {"WORKORDERID"};
        String [] joinCol2 = {"WORKORDERID"};
        // WorkOrderStates is joined so that getUnpickedCriteria can filter on STATUSID and
        // OWNERID.
        Join j = new Join("WorkOrder","WorkOrderStates",joinCol1,joinCol2,2);
        sq.addJoin(j);
        sq.addSelectColumn(Column.getColumn("WorkOrder","*"));
        sq.addSelectColumn(Column.getColumn("WorkOrderStates","*"));
        
		String[] joinCol21 = { "WORKORDERID" };
		String[] joinCol22 = { "THD_WOID" };
		// The WorkOrder_Threaded join is added but none of its columns is selected or filtered
		// here.
		Join j2 = new Join("WorkOrder", "WorkOrder_Threaded", joinCol21, joinCol22, 1);
		sq.addJoin(j2);
		
		String[] joinCol31 = { "WORKORDERID" };
		String[] joinCol32 = { "WORKORDERID" };
		// Its columns are selected because workOnUnpickedWO iterates the WorkOrder_Queue rows and
		// reads QUEUEID and CREATEDTIME from them.
		Join j3 = new Join("WorkOrder", "WorkOrder_Queue", joinCol31, joinCol32, 2);
		sq.addJoin(j3);
		sq.addSelectColumn(Column.getColumn("WorkOrder_Queue", "*"));
		
		// Only parent work orders are considered, as in getBaseQuery.
		Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE,
		0);
        sq.setCriteria(crit.and(getUnpickedCriteria()));
		DataObject doWO = null;
    	doWO = DataAccessUtil.getInstance().get(sq);
    	logger.log(Level.FINE," getUnpickedWO {0}",doWO);
    	return doWO;
	}
	
	private Criteria getUnpickedCriteria() throws Exception
    {
        // Builds the status part from the cached status definitions instead of a join: each
        // pending status that does not stop the clock becomes one STATUSID condition.
        DataObject statusDefDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        Criteria criteria = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),Boolean.TRUE,0);
    	Criteria criteria1 = new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK"),Boolean.FALSE,0);
		criteria = criteria.and(criteria1);
		// The criteria variable is reused: after being used for this row filter it is cleared and
		// then rebuilt as an OR of one STATUSID condition per matching status.
		Iterator it = statusDefDO.getRows("StatusDefinition",criteria);
		// Cleared so the loop below can tell its first status, which starts the chain, from later
		// ones, which are ORed on.
		criteria = null;
		while(it.hasNext())
		{
			Row row = (Row) it.next();
			Object statusID = row.get("STATUSID");
			Criteria c1 = new Criteria(Column.getColumn("WorkOrderStates","STATUSID"),(Long)statusID, 0);
			if(criteria != null)
			{
				criteria = criteria.or(c1);
			}
			else
			{
				criteria = c1;
			}
		}
		logger.log(Level.FINE," OpenStatusCriteria {0}",criteria);
		
		// Queue entries are compared by CREATEDTIME against the current time, must not be flagged
		// ISESCALATED, and the work order must have no owner (OWNERID null).
		Long currentTime = new Long(System.currentTimeMillis());
        Criteria c1 = new Criteria(Column.getColumn("WorkOrder_Queue","CREATEDTIME"), currentTime , 6);
		Criteria c2 = new Criteria(Column.getColumn("WorkOrder_Queue","ISESCALATED"),Boolean.FALSE, 0);
		Criteria c3 = new Criteria(Column.getColumn("WorkOrderStates","OWNERID"),null, 0);
        criteria = criteria.and(c1);
		criteria = criteria.and(c2);
		criteria = criteria.and(c3);            
        logger.log(Level.FINE," getUnpickedCriteria {0}",criteria);
        return criteria;
    }
    
    /**
     *  workOnUnpickedWO method is to work on each work order which is waiting unpicked
     * in an active queue. It gets the unpicked request escalation records of the queue
     * and, once the notification time has been reached, notifies the queue technicians.
	 * @param unpickedWODO is the DataObject which contains the unpicked work order details.
	 * @throws java.lang.Exception
	 */
    public void workOnUnpickedWO(DataObject unpickedWODO) throws Exception {

        logger.log(Level.INFO, " Inside workOnUnpickedWO ");
                 
        // Works on queue rows rather than WorkOrder rows, so a work order with several queue
        // entries is checked once per entry.
        Iterator it1 = unpickedWODO.getRows("WorkOrder_Queue");

        while(it1.hasNext()) {
            Row woRow = (Row)it1.next();
            Long woID = (Long)woRow.get("WORKORDERID");
            Long qID = (Long)woRow.get("QUEUEID");
           // Inactive queues and rows without a queue are skipped.
           if(qID != null && QueueUtil.getInstance().isActiveGroup(qID)) {

                long qCreateTime = ((Long)woRow.get("CREATEDTIME")).longValue();
                long currentTime = System.currentTimeMillis();
                // Recheck with this row's own clock reading; rows whose queue creation time is
                // still in the future are ignored.
                if(currentTime >= qCreateTime) {
                    try {
						// Loads this queue's unpicked-request escalation rules (category
						// NOTIFY_UNPICK_REQ_IN_QUEUE), one query per queue row.
						SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("QueueEscalation"));
						sq.addSelectColumn(Column.getColumn("QueueEscalation","*"));
						Criteria qcriteria = new Criteria(Column.getColumn("QueueEscalation", "QUEUEID"), qID,0);
						Criteria qcategory_crit = new Criteria(Column.getColumn("QueueEscalation", "CATEGORY"),"NOTIFY_UNPICK_REQ_IN_QUEUE", 0);
						qcriteria = qcriteria.and(qcategory_crit);
						sq.setCriteria(qcriteria);
						DataObject escalateDO = DataAccessUtil.getInstance().get(sq);
						logger.log(Level.FINE,"escalateDO {0}",escalateDO);

						Iterator it = escalateDO.getRows("QueueEscalation");
                        while(it.hasNext()) {
                            Row row = (Row)it.next();
                            Long escalateToID = (Long)row.get("ESCALATETOID");
                            Long escAfterDays = (Long)row.get("ESCAFTERDAYS");
                            Long escAfterHrs = (Long)row.get("ESCAFTERHOURS");
                            Long escAfterMins = (Long)row.get("ESCAFTERMINUTES");
                            // Offsets are combined into milliseconds in int arithmetic before
                            // widening; the result appears only in the log line below.
                            long escalateAfter = (((((escAfterDays.intValue() * 24 * 60 * 60) + ((escAfterHrs.intValue() * 60 * 60)) + (escAfterMins.intValue() * 60)) * 1000)));

							Criteria sitecri = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), qID, 0);
							// The site of the queue comes from QueueDefinition and lets the
							// notification time be computed for that site.
							Long siteID = (Long) DBUtilities.getInstance().getResultObject("QueueDefinition", sitecri, "SITEID");
							// The notification moment is computed from the full escalation
							// DataObject and the queue creation time, not from the current rule
							// row.
							Long NotifyTime = WorkOrderUtil.getInstance().getUnpickNotificationTime(escalateDO, qCreateTime, siteID);
							logger.log(Level.FINE, " qCreateTime {0} qID {1} currentTime {2} escalateAfter {3} WorkOrderID {4} NotifyTime:{5}",new Object[]{qCreateTime, qID, currentTime, escalateAfter, woID, NotifyTime});
		                    
                            // Rules without an ESCALATETOID send nothing.
                            if(escalateToID != null){
			                   // Technicians are notified once the computed moment has been
			                   // reached; a delta of 0 counts.
			                   long deltaTime = currentTime - NotifyTime;
			                   if(deltaTime >= 0l){
			                        try {
	                                    logger.log(Level.FINE, "Going to notify for workorder id {0}", woID);
	                                    // Each rule row that qualifies triggers its own call for
	                                    // the same work order; a failure is logged and the loop
	                                    // carries on.
	                                    QueueUtil.getInstance().notifyQueueTechnicians( woID, "UnpickedQueueReqTechNotify_E-Mail");                                             
	                                } catch (Exception e) {
			                            String msg = "Exception while trying to send unpicked escalation notification for request " + woID;
			                            logger.log(Level.SEVERE, msg, e);
			                            try {
			                                HdServiceDeskUtil.getInstance().populateErrorLog("Helpdesk", e.getMessage(), "");
			                            } catch (Exception se) {
			                                String msg1 = "Exception while trying to populateErrorLog, for Exception while trying to send unpicked escalation notification for request " + woID;
			                                logger.log(Level.SEVERE, msg1, se);
			                            }
			                        }
			                   }
                            }
                    }
					} catch (DataAccessException dae) {
					}
				}
			}
		}
	}

    /**
     * Shared base for the SLA queries: parent work orders joined to WorkOrderStates, in a pending
     * status that does not stop the clock. Callers add their own due-time and SLA criteria on top.
     */
    private SelectQuery getBaseQuery(boolean considerEscalated) throws Exception
    {
    	SelectQuery sq = new SelectQueryImpl(Table.getTable("WorkOrder"));
        String [] joinCol1 = {"WORKORDERID"};
        String [] joinCol2 = {"WORKORDERID"};
        sq.addJoin(new Join("WorkOrder", "WorkOrderStates", joinCol1, joinCol2, 2));

        // These are the WorkOrder columns the work methods read from each row, including both due
        // columns, so one query shape serves both types.
        sq.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "FR_DUETIME"));
        sq.addSelectColumn(Column.getColumn("WorkOrder", "RESPONDEDTIME"));
        sq.addSelectColumn(Column.getColumn("WorkOrder","SITEID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder","SLAID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
        sq.addSelectColumn(Column.getColumn("WorkOrder","IS_CATALOG_TEMPLATE"));
        sq.addSelectColumn(Column.getColumn("WorkOrder","TEMPLATEID"));

        sq.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
        // Under an MSP license all WorkOrderStates columns are selected; otherwise only
        // WORKORDERID is.
        if(ServiceDeskUtil.getInstance().isMSPLicense()){
        	sq.addSelectColumn(Column.getColumn("WorkOrderStates", "*"));
        }

        Criteria crit = new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), Boolean.TRUE, 0);
        // True for the escalation fetches, so fully escalated requests drop out; markOverDueWO
        // passes false.
        if(considerEscalated) {
            Criteria isEscCrit = new Criteria(Column.getColumn("WorkOrderStates", "ISESCALATED"), Boolean.FALSE, 0);
            crit = crit.and(isEscCrit);
        }
        
        // Open statuses are taken from the cached status definitions: pending and not stopping the
        // clock. They are matched as a STATUSID list instead of a join.
        DataObject statusDefDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
        ArrayList openStates = new ArrayList();
        Criteria pendCrit = new Criteria(Column.getColumn("StatusDefinition","ISPENDING"),Boolean.TRUE,0);
        Criteria stopCrit = new Criteria(Column.getColumn("StatusDefinition","STATUSSTOPCLOCK"),Boolean.FALSE,0);
        pendCrit = pendCrit.and(stopCrit);        
        Iterator itr = statusDefDO.getRows("StatusDefinition", pendCrit);
        while(itr.hasNext()) {
            Row row = (Row)itr.next();
            openStates.add(row.get("STATUSID"));
        }
        Criteria statusCrit = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), openStates.toArray(), 8);
        crit = crit.and(statusCrit);
        sq.setCriteria(crit);
        logger.log(Level.FINE,"Base query for fetching WorkOrders is : {0}",sq);
        return sq;
    }

    /**
     * Returns false when the default config is empty, has no DefaultConfigValue table, or the read
     * fails. Otherwise it uses the first ENABLESLAESC value.
     */
    private boolean isEscalationEnabled()
    {
        boolean enableSLAEsc = false;
        try
        {
            DataObject defConfigDO = HdServiceDeskUtil.getInstance().getDefaultConfigDO();
            if(!defConfigDO.isEmpty() && defConfigDO.containsTable("DefaultConfigValue"))
            {
                enableSLAEsc = (Boolean) defConfigDO.getFirstValue("DefaultConfigValue", "ENABLESLAESC");
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.INFO, "Error while checking whether SLA escalation is enabled or not.");
        }
		return enableSLAEsc;
	}

    /**
     * Returns the distinct SLA IDs that have at least one active level of the given type, split by
     * the before and after offset condition. The list is cached per key.
     */
    private ArrayList getSLAWithEscalateType(String slaType,boolean isEscBefore ) throws Exception {

	    // Keys combine direction and type; for example, before with FR_SLA gives
	    // SLA_ESCALATE_BEFORE_FR_SLA, so the four combinations are cached separately.
	    String cacheKey = "SLA_ESCALATE_AFTER";
	    if(isEscBefore){
	    	 cacheKey = "SLA_ESCALATE_BEFORE";
	    }
	    cacheKey = cacheKey + "_" +slaType; 
        logger.log(Level.FINE,"Fetching the SLAs for which {0} is configured", cacheKey);
	    // The cached list object itself is returned, so callers must not modify it.
	    ArrayList slaList =  (ArrayList) CacheUtil.getFromCache(cacheKey);
       if(slaList == null) {
        	slaList = new ArrayList();
            
            // ESCALATIONID is added to the cloned query on top of SLAID.
            SelectQuery sql = getSLAWithEscalateTypeSQL(slaType,isEscBefore);
            sql.addSelectColumn(Column.getColumn("SLAEscalation", "ESCALATIONID"));
            
            DataObject beforeSLA = DataAccessUtil.getInstance().get(sql);
            logger.log(Level.FINE, "SLA Before DO : "+beforeSLA);
            
            Iterator iter =  beforeSLA.getRows("SLAEscalation");
            while(iter.hasNext()) {
                Row slaRow = (Row)iter.next();
                Long slaId = (Long)slaRow.get("SLAID");
                // Several levels of one SLA yield several rows, so duplicates are dropped. For
                // example, rows for SLA 5, 5 and 7 give the list [5, 7].
                if(!slaList.contains(slaId))
                {
                    slaList.add(slaId);
                }
            }
            
            ArrayList tableNames = new ArrayList();
            tableNames.add("SLAEscalation");
            // Registered against the SLAEscalation table name together with the key.
            CacheUtil.addToCache(cacheKey, slaList, tableNames);
        }
        logger.log(Level.FINE,"SLA IDs for Key {0} : {1} ", new Object[]{cacheKey, slaList});
        return slaList;
    }
    
    /**
     * Active rows of the given ESCALATION_TYPE, with a condition on the three offset columns; it
     * is returned as a clone.
     */
    private SelectQuery getSLAWithEscalateTypeSQL(String slaType, boolean isEscBefore) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SLAEscalation"));
        sql.addSelectColumn(Column.getColumn("SLAEscalation", "SLAID"));
        Criteria statusCrit = new Criteria(Column.getColumn("SLAEscalation", "STATUS"), Boolean.TRUE, 0);
        Criteria typeCrit  = new Criteria(Column.getColumn("SLAEscalation", "ESCALATION_TYPE"), slaType, 0);
        statusCrit = statusCrit.and(typeCrit);
        
        // The before and after branches differ only in the comparison against 0 applied to each
        // offset column. The three are ORed, so one matching column is enough to qualify the row.
        Criteria timeCrit  = null;
        if(isEscBefore) {
            timeCrit = new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERDAYS"), 0, 6);
            timeCrit = timeCrit.or(new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERHOURS"), 0, 6));
            timeCrit = timeCrit.or(new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERMINUTES"), 0, 6));
        } else {
            timeCrit = new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERDAYS"), 0, 5);
            timeCrit = timeCrit.or(new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERHOURS"), 0, 5));
            timeCrit = timeCrit.or(new Criteria(Column.getColumn("SLAEscalation", "ESCAFTERMINUTES"), 0, 5));
        }
        sql.setCriteria(statusCrit.and(timeCrit));
        
        return (SelectQuery)sql.clone();
    }
    
    private HashMap getSLAConfiguredLevels() throws Exception
    {
    	// Cached under SLA_ESCALATION_LEVELS; it is built once from the escalation DataObject when
    	// absent.
    	HashMap slaToLevel  = (HashMap) CacheUtil.getFromCache("SLA_ESCALATION_LEVELS");
    	if(slaToLevel == null)
    	{
	        DataObject escalateDO		= HdServiceDeskUtil.getInstance().getSLAEscalationDO();
	        Criteria crit2				= new Criteria(Column.getColumn("SLAEscalation", "STATUS"), Boolean.TRUE, 0);
	        //Get the Maximum Configured Level for every SLA
	        slaToLevel = new HashMap();
			Iterator it = escalateDO.getRows("SLAEscalation", crit2);
			while(it.hasNext())
			{
			    Row escRow  = (Row)it.next();
			    Long level = (Long)escRow.get("LEVEL");
			    Long slaId = (Long)escRow.get("SLAID");
			    // Keeps the largest LEVEL seen per SLA. For example, active levels 1, 3 and 2 for
			    // one SLA leave 3 in the map.
			    Long preLevel = (Long)slaToLevel.get(slaId);
			    if(preLevel == null ) {
			        slaToLevel.put(slaId, level);
			    }
			    else {
			        if(level > preLevel) {
			            slaToLevel.put(slaId, level);
			        }
			    }
			}
            ArrayList tableNames = new ArrayList();
            tableNames.add("SLAEscalation");
			logger.log(Level.INFO, "SLA Configured Level Map : "+slaToLevel);
            // Registered against the SLAEscalation table, like the SLA ID lists.
            CacheUtil.addToCache("SLA_ESCALATION_LEVELS", slaToLevel, tableNames);
    	}
	        return slaToLevel;
    }

    private void setEscalatedForWorkOrders (ArrayList woList) throws Exception
    {
        logger.log(Level.FINE, "In setEscalatedForWorkOrders with WorkOrders {0}", woList);
        // An empty list skips the update entirely.
        if(woList.size() > 0) {
            // A single bulk update sets ISESCALATED to true for every listed WORKORDERID.
            UpdateQueryImpl uql = new UpdateQueryImpl("WorkOrderStates");
            uql.setUpdateColumn("ISESCALATED", Boolean.TRUE);
			Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woList.toArray(), 8);
            uql.setCriteria(crit);
            logger.log(Level.FINE, "Update query for marking IsEscalated is {0}", uql);
            ResourcesUtil.getInstance().update(uql);
        } else {
            logger.log(Level.FINE, "woList passed is empty. No workorder to update");
        }
        logger.log(Level.INFO, "Exiting setEscalatedForWorkOrders");
    }
    
    
    /**
     * setSlaActionsToWorkOrder method updates the work order with the respective sla fields.
     * @param woId is the unique work order ID provided.
     * @param templateID is the request template of the work order
     * @param escalationId is the unique escalationId id
     * @param duebytime is the time of work order should be done .
     * @param siteID is the unique site of work order
     * @param isCatalogTemplate used to Check weither  the request template is a catalog  template or not.
     * @throws java.lang.Exception
      **/
    
    private void setSlaActionsToWorkOrder(Long woId, Long templateID, Long escalationId, Long duebytime, Long siteID, boolean isCatalogTemplate) throws Exception{
        // The actions for one escalation level are stored in SLA_WOStates keyed by ESCALATIONID;
        // only the first row's values are used.
        Criteria slaWoStateCrit = new Criteria(Column.getColumn("SLA_WOStates", "ESCALATIONID"), escalationId, 0);
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("SLA_WOStates"));
        sqi.addSelectColumn(Column.getColumn("SLA_WOStates","*"));
        sqi.setCriteria(slaWoStateCrit);
        // The set of fields the request template allows SLA actions to change. A field is applied
        // below only if its name is in this set.
        HashSet woFields = RequestOperationUtil.getInstance().getSLAActionFieldsForTemplate(templateID, isCatalogTemplate);
        DataObject slaWoStateDo = DataAccessUtil.getInstance().get(sqi);
        // When the query returns nothing for this level, no action is taken.
        if(slaWoStateDo.containsTable("SLA_WOStates")){
            Object groupId = slaWoStateDo.getFirstValue("SLA_WOStates", "QUEUEID");
            Object technicianId  = slaWoStateDo.getFirstValue("SLA_WOStates", "TECHNICIANID");
            Object priorityId = slaWoStateDo.getFirstValue("SLA_WOStates", "PRIORITYID");
            Object levelId = slaWoStateDo.getFirstValue("SLA_WOStates", "LEVELID");
            Long ownerid = null;
            // Catalog templates get extra checks: approval gating of the technician, and remapping
            // of the queue and technician to the work order's site.
            if(isCatalogTemplate){
            	Boolean approveEnabled = false;
            	if(ServiceDeskUtil.getInstance().isMSPLicense()){
                	Long accountId   = MSPFactory.getAccountUtil().getAccountForSite(siteID);
                	approveEnabled = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateID, null, accountId);
        		}else{
        			approveEnabled = ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateID, null);
        		}
            	// When assign-after-approval is on, the technician action is dropped unless the
            	// work order's approval status is the Approved status.
            	if(approveEnabled){
            		if(!ApprovalUtil.getInstance().getApprStatusId("Approved").equals(ApprovalUtil.getInstance().getApprovalStatus(woId))) {
    	                technicianId = null; 
    	            }	
            	}
            	// Without a site, the configured queue and technician are used as stored.
            	if(siteID != null){
            	    if(groupId != null){
            		    String groupName = QueueUtil.getInstance().getQueueName((Long)groupId, null);
	                    // The queue is remapped by name: the site's queue that has the same name
	                    // as the configured one replaces it.
	                    groupId = QueueUtil.getInstance().getQueueID(groupName, siteID);
	                    // getQueueID may yield the text "null" when no such queue exists in the
	                    // site; that is turned into no queue action.
	                    if ("null".equals(groupId)){
	                    	groupId = null;
	                    }
                    }
	                // A technician not in the site's technician map is dropped.
	                if(technicianId != null && !((ServiceDeskUtil.getInstance().getTechniciansForSite(siteID)).containsKey(technicianId))){
                		technicianId = null;
                	}
                }
            }
            // The configured technician is passed with the due time to getBackupTechnician, and
            // its result, not the configured ID, becomes the owner to assign.
            if(technicianId != null) {
                ownerid =  WorkOrderUtil.getInstance().getBackupTechnician( duebytime, (Long)technicianId );
            }
            // The form is built and the request updated only if the template allows some SLA
            // action field and at least one action value remains.
            if((woFields.size() > 0) && (groupId != null || ownerid != null || priorityId != null || levelId != null)){
                WorkOrderForm wof = new WorkOrderForm();
                wof.setWorkOrderID(woId.toString());
                wof.setSpotEdit(true);
                // Group and technician are set together so they stay consistent: a group that does
                // not include the technician is written as "0".
                if(groupId != null && woFields.contains("GROUPID")){
                    if(ownerid != null && woFields.contains("TECHNICIANID")){
                        if(WorkOrderUtil.getInstance().checkGroupTechMap(groupId.toString(), ownerid.toString())){
                            wof.setGroup(groupId.toString());
                        }else{
                            wof.setGroup("0");
                        }
                        wof.setTechnician(ownerid.toString());
                    }
                    else{
                        // With only a group action, the current owner is kept if they belong to
                        // the new group, and cleared to "0" otherwise.
                        Object oldTechId = WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "OWNERID", woId, "WORKORDERID");
                        if(oldTechId != null){
                            wof.setGroup(groupId.toString());
                            if((WorkOrderUtil.getInstance()).checkGroupTechMap((groupId.toString()), oldTechId.toString())){
                                wof.setTechnician(oldTechId.toString());
                            }else{
                                wof.setTechnician("0");
                            }
                        }else{
                            wof.setGroup(groupId.toString());
                            wof.setTechnician("0");
                        }
                    }
                }
                else if(ownerid != null && woFields.contains("TECHNICIANID")){
                    // With only a technician action, the existing queue is kept if it contains the
                    // new technician and cleared to "0" if not. With no queue, the group is left
                    // unset.
                    Object oldGroupId = WorkOrderUtil.getInstance().getRequestValue("WorkOrder_Queue", "QUEUEID", woId, "WORKORDERID");
                    if(oldGroupId != null){
                        if(WorkOrderUtil.getInstance().checkGroupTechMap(oldGroupId.toString(), ownerid.toString())){
                            wof.setGroup(oldGroupId.toString());
                        }else{
                            wof.setGroup("0");
                        }
                    }
                    wof.setTechnician(ownerid.toString());
                }
                // Priority and level are applied only when their IDs still exist in the current
                // definition maps.
                if(priorityId != null && woFields.contains("PRIORITYID")){
                    Map priorityMap = WorkOrderUtil.getInstance().priorityDefinition();
                    if(priorityMap.containsKey(priorityId)){
                        wof.setPriority(priorityId.toString());
                    }
                }
                if(levelId != null && woFields.contains("LEVELID")){
                    Map levelMap = WorkOrderUtil.getInstance().levelDefinition();
                    if(levelMap.containsKey(levelId)){
                        wof.setLevel(levelId.toString());
                    }
                }
                
                // Applies all collected changes as a spot edit with no servlet request; the
                // returned flag is only logged.
                Boolean updateRequest= WorkOrderUtil.getInstance().updateRequest(woId.toString(), wof,(HttpServletRequest)null,Boolean.FALSE);
                logger.log(Level.INFO, "Actions associated to this SLA Escalation is performed successfully,Request is updated : {0}",updateRequest);
            } else {
                logger.log(Level.INFO, "there is No Action associated to this SLA Escalation ");
            }
        }
    }
}
